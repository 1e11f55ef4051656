/*
 * Plays a video with an Android MediaPlayer into an OpenGL external-OES texture through a
 * SurfaceTexture. Each instance has its own keeper thread that runs start, stop, seek and release
 * requests in the order they are queued. Public calls such as start, stop, seekto and release
 * queue MPMessage values, which MPKeepThread drains into start1, stop1 and release1; between
 * messages the thread samples the play position and raises completion callbacks. onFrameAvailable
 * and updateTexture count signalled and latched frames under crRelease, so teardown can wait for
 * pending frames. Static counters guarded by crKeep cap the number of keeper threads and space out
 * starts across all instances.
 */
package com.ralroren.mcsvr;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;

import java.util.LinkedList;
import java.util.Queue;

//mediaplayer videotexture
public class MPVideoTexture extends McvVideoTexture implements SurfaceTexture.OnFrameAvailableListener,
        MediaPlayer.OnVideoSizeChangedListener {
    private MediaPlayer mediaPlayer;
    private int mTextureId = 0;
    /**
     * Recreated by each initPlayer and nulled by releaseSurface; onFrameAvailable compares its
     * argument against this field so callbacks from an older texture are ignored.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Set at the start of release and cleared at the end of release1, or directly by release when
     * there is no keeper thread.
     */
    boolean mIsReleasing;
    private boolean mIsSurfaceOk = false;
    private boolean mIsNeedStart = false;
    private String mVideoPath = "";
    private Context context = null;
    /**
     * Set by stop1 and release1 and cleared when start1 begins; start1 and onPrepared1 check it
     * again after their waits so a start that was stopped or released meanwhile is abandoned.
     */
    private boolean m_IsStop = false;
    /**
     * True only after onPrepared1 finishes; start1 re-prepares when false, and setVolume defers
     * the volume while false.
     */
    private boolean playerPrepared;
    private boolean mIsFrameAvailable = false;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Duration in ms read in onPrepared1, with a 3000 ms fallback when the player reports 0; the
     * keeper's cut-time check subtracts from it.
     */
    private int mVideoTime = 0;
    /**
     * 0 means idle and 2 means playing after preparation; isPlaying also accepts 1.
     */
    private int m_IsStart = 0;
    private boolean mIsTexOk = false;
    private boolean mIsRepeat = false;
    private McvVideoListender mMcvVideoListender = null;
    private boolean mIsDead = false;
    private String mName = "";
    McvVideoBox mParent = null;
    /**
     * Applied by onPrepared1 as a seek in ms when positive, before any delayed seek.
     */
    public int mVideoBeginTick = 0;
    public int mVideoEndTick = 0;//结束播放时间
    public int mCutTime2 = 0;//播放期间，去掉时间
    /**
     * Count across all instances of release1 calls in progress, guarded by crKeep; a new keeper
     * thread holds back while it is above zero.
     */
    public static int mReleaseCount = 0;
    /**
     * Guards player and surface teardown and the frame counters; release1 also waits on it and
     * updateTexture notifies it.
     */
    public Object crRelease = new Object();
    public boolean mIsWaitRelease = false;
    /**
     * Static lock for the keeper-thread count, the release count and the start spacing in start1;
     * mKeepThreadCount is raised in start and lowered when a keeper's run ends.
     */
    public static Object crKeep = new Object();
    public static int mKeepThreadCount = 0;

    public MPVideoTexture(Context context, int texid, McvVideoBox parent) {
        super(context, texid, parent);
        this.context = context;
        this.mTextureId = texid;
        mParent = parent;
        // isSyncInstace is static, so turning it off here affects every instance: onPrepared1 then
        // runs on a new thread and start1 skips the start-spacing wait.
        if (McvPlayer.is3128() || McvPlayer.is3566()) {//3128采用异步执行，部分节目或者操作有问题
            isSyncInstace = false;
        }

        // The filter parameters apply to whichever texture is bound, so the external texture is
        // bound first.
        GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texid);
        GlWrapper.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GlWrapper.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);

        initPlayer();
        if (mIsNeedStart) {
            mIsNeedStart = false;
            start();
        }
    }

    //释放数据
    //多个MPVideo同时释放和创建时，如果释放达到一定数量，则阻塞新建，防止出现死锁

    //处理在画绘线程生成，绑定surfaceTexture
    //在播放时如果遇到，释放时，会遇到问题。通过判断处理是否正常，并等待绘线程。确保数据正确
    static boolean isSyncInstace = true;
    /**
     * Disables loop-completion checks, then hands release1 to the keeper thread, or runs it on the
     * caller when there is no keeper. A keeper whose loop has not ticked for over 5 s is judged
     * stuck: a new thread interrupts it and runs release1 itself. The caller then waits up to 20 ×
     * 20 ms = 400 ms on crRunning for the keeper to stop. On timeout it only logs and returns, so
     * the release may still be in progress.
     */
    @Override
    public void release() {// 释放

        mIsReleasing = true;

        mIsNeedCheckComplete = false;
        sa.prt("vmp release " + mName);
        // On the draw thread, latching the pending frames now avoids the 100 ms wait in release1,
        // which could not be satisfied while this thread is the one that must consume them.
        if (g.isInDrawThread()) { //需要等待图象
            checkFrameUpdate();
        }
        if (mMPKeepThread != null) {
            if (mMPKeepThread.isDead()) {//已经被卡死了，恢复线程
                sa.ps("found last kmp dead! release now");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sa.ps("d1");
                        mMPKeepThread.Exit();
                        sa.ps("d2");
                        release1();
                        sa.ps("d3");
                    }
                }).start();
            } else {
                mMPKeepThread.addMsg(MPMessage.mpRelease1);
            }
            // The keeper's run notifies crRunning and clears mMPKeepThread as it exits, which ends
            // this wait early.
            for (int i = 0; i < 20; i++) {
                synchronized (crRunning) {
                    if (mMPKeepThread == null || mMPKeepThread.mIsRunning == false)
                        break;
                    try {
                        crRunning.wait(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (mMPKeepThread != null && mMPKeepThread.mIsRunning) {
                sa.ps("MP RELEASE TIME OUT!");
            }
        } else {
            release1();
            mIsReleasing = false;
        }
        sa.ps("vmp release 2");
    }


    /**
     * Creates a new SurfaceTexture on the given texture on every call but reuses an existing
     * MediaPlayer; mIsSurfaceOk is false only while the surface is being attached.
     */
    private void initPlayer() {// 初始化播放器
        sa.ps("init player");
        surfaceTexture = new SurfaceTexture(mTextureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        mIsSurfaceOk = false;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            sa.ps("mp:" + mediaPlayer);
        }
        Surface ss = new Surface(surfaceTexture);
        mediaPlayer.setSurface(ss);
        ss.release();
        mIsSurfaceOk = true;
    }

    /**
     * Detaches and destroys the surface, then returns the player to its idle state under
     * crRelease. With isWait false, a fresh surface is built so start1 can set a new data source;
     * release1 passes true because the player is released right after.
     */
    private void reset(boolean isWait) {//申请等待执行结完成
        if (mediaPlayer == null) return;
        sa.ps("mp reset 1");
        releaseSurface();
        synchronized (crRelease) {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
            }
        }
        if (isWait == false) {
            initPlayer();
        }
        sa.ps("mp reset 2");
    }

    /**
     * The surface is taken out of the player before the texture is released. Nulling
     * surfaceTexture makes start return false, onFrameAvailable ignore late frames and
     * updateTexture skip updateTexImage.
     */
    private void releaseSurface() {
        synchronized (crRelease) {
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(null);// 先从播放器中取出Surface
            }
            if (surfaceTexture != null) {
                surfaceTexture.setOnFrameAvailableListener(null);
                surfaceTexture.release();// 再对它进行处理
                surfaceTexture = null;
                mIsSurfaceOk = false;
            }
        }
    }

    /**
     * Thread id of the first frame callback; it is only used to log the first frame once.
     */
    int tid1 = 0;
    /**
     * mPutCount counts frames signalled by onFrameAvailable and mGetCount counts frames latched by
     * updateTexture; start1 zeroes both, and their difference is the number of frames still
     * pending.
     */
    int mPutCount = 0;
    int mGetCount = 0;
    /**
     * Time of the last signalled frame; isDead reports a stall when more than 1000 ms pass with no
     * new frame.
     */
    long mLastFrameTick = 0;
    /**
     * Last known play position, returned while the player is not playing; setDataSource clears it.
     */
    private int mLastPosition = 0;

    /**
     * Holds crRelease for the whole teardown. If frames are pending and the caller is not the draw
     * thread, it waits up to 100 ms. That wait gives up crRelease, so updateTexture can latch a
     * frame and notify. mReleaseCount is raised for the duration so new keeper threads hold back.
     * Listeners are removed before stopping, and the stop and release steps are each caught
     * separately, so mediaPlayer is nulled even when they throw.
     */
    public void release1() {
        System.out.println("d9: mp release 1 !" + mName);
        synchronized (crRelease) {
            if (mGetCount < mPutCount) {
                if (g.isDrawThread() == false) {//有图象存在
                    sa.ps("delay relase! found need updatetex!! %d/%d", mGetCount, mPutCount);
                    try {
                        mIsWaitRelease = true;
                        this.crRelease.wait(100);
                        sa.ps("delay end.");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            synchronized (crKeep) {
                mReleaseCount++;
            }
            releaseSurface();
            m_IsStart = 0;
            m_IsStop = true;
            playerPrepared = false;
            if (mediaPlayer != null) {
                // Without this, a late onPrepared could run onPrepared1 and start a player that is
                // being torn down.
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnCompletionListener(null);

                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        // Pauses 50 ms after stopping before the player is reset and released.
                        Thread.sleep(50);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    reset(true);
                    mediaPlayer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mediaPlayer = null;
            }
            synchronized (crKeep) {
                mReleaseCount--;
            }
        }
        System.out.println("d9: mp release 2 !");
        mIsReleasing = false;
    }


    /**
     * Only queues the work: true means mpStart1 was queued, not that playback began. If the
     * current keeper is exiting, it sleeps 30 × 30 ms = 900 ms, then forces that keeper out and
     * drops it. A new keeper is created under crKeep unless six are already live outside RGB mode;
     * in that case, for example, the seventh start returns false.
     */
    @Override
    public boolean start() {//异步启动
        mIsTexOk = false;
        sa.ps("mp video start ! " + mName);
        if ((mTextureId == 0 || surfaceTexture == null)) {
            return false;
        }
        if (mMPKeepThread != null && mMPKeepThread.mIsExiting) {
            sa.ps("d9: found MKP is exiting");
            for (int i = 0; i < 30; i++) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (mMPKeepThread != null) {
                sa.ps("FOUND MKP DEAD ! new a MKP!!!");
                mMPKeepThread.Exit();
                mMPKeepThread = null;
            }
        }
        if (mMPKeepThread == null) {
            synchronized (crKeep) {
                if (mKeepThreadCount != 0) {
                    sa.ps("d9:FOUND OLD MKP !! " + mKeepThreadCount);
                }
                if (g.getMcsvr().isRgbMode() == false && mKeepThreadCount >= 6) {
                    sa.ps("d9:Found too mp player !!!!");
                    return false;
                }
                mKeepThreadCount++;
                sa.ps("d:MKP start " + mKeepThreadCount);
                mMPKeepThread = new MPKeepThread();
                mMPKeepThread.start();
            }
        } else {
            // A non-empty queue is only logged; the start message is still appended below.
            if (mMPKeepThread.m_msglist.size() > 0) {
                System.out.println("ERR MKP MSG!!!!!  ");
            }
        }

        mMPKeepThread.addMsg(MPMessage.mpStart1);
        return true;
    }

    /**
     * mpnull is the value getMsg returns for an empty queue; every other value has a case in
     * procMsg.
     */
    enum MPMessage {
        mpnull,
        mpStart1,
        mpStop1,
        mpSeek1,

        mpRelease1,
        mpExitKeeper,
    }

    /**
     * Runs on the keeper thread. If a start already happened (m_IsStart nonzero), it only resumes
     * when the state is 2 and returns true. Otherwise it spaces starts across instances, resets
     * the player with a new surface, sets the data source, installs the completion, error and
     * prepared listeners, and calls prepareAsync. Playback begins later in onPrepared1.
     */
    private boolean start1() {
        sa.ps("start1");
        mIsTexOk = false;

        if (m_IsStart != 0) {
            sa.ps("It's starting!!! ");
            if (m_IsStart == 2) {// 2为播放状态，1为初始化完毕状态
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                    mediaPlayer.setLooping(mIsRepeat);
                }
            }
            if (mIsRepeat) {
                mIsNeedCheckComplete = true;
            }
            return true;
        }
        m_IsStop = false;

        // Requires a path from setDataSource and a live player.
        if (mVideoPath.length() == 0 || mediaPlayer == null || m_IsStop) {
            sa.ps("FOUND BAD START!");
            return false;
        }
        if (g.getMcsvr().isRgbMode() == false && isSyncInstace) {
            synchronized (crKeep) {
                // Example: with 3 keeper threads dt2 is 150; if the last start of any instance was
                // 100 ms ago, which is under 200, this start waits 150 ms on crKeep, giving up
                // that lock while it waits.
                long dt = sa.GetTickCount() - mLastStartTick;
                long dt2 = 80;
                if (mKeepThreadCount > 4) {
                    dt2 = 250;
                } else if (mKeepThreadCount > 2) {
                    dt2 = 150;
                }
                if (dt < dt2 + 50) {
                    try {
                        long t0 = sa.GetTickCount();
                        crKeep.wait(dt2);
                        sa.ps("wait laststart %dms", sa.GetTickCount() - t0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mLastStartTick = sa.GetTickCount();
            }
        }
        // Checked again because the spacing wait may have let another thread stop or release this
        // player.
        if (m_IsStop) {//页面和场景已经关闭，无效操作
            return false;
        }
        if (mediaPlayer == null) {
            return false;
        }
        // Zeroed because reset(false) below creates a new SurfaceTexture with no frames yet.
        mPutCount = 0;
        mGetCount = 0;
        mediaPlayer.setOnVideoSizeChangedListener(this);
        try {
            sa.ps("d9:set video a");
            // MediaPlayer only accepts setDataSource in its idle state, which reset provides along
            // with a new surface.
            reset(false);
            Uri uri = Uri.parse(mVideoPath);
            mediaPlayer.setDataSource(context, uri);
            sa.ps("d9:set video b");
        } catch (Exception e) {
            e.printStackTrace();
            m_IsStart = 0;
            return false;
        }

        if (playerPrepared == false) {
            try {
                // Notifies the listener first; unless repeating, it clears the state so the next
                // start1 prepares again.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer arg0) {
                        sa.ps("d9: COMPLETED ------");
                        if (mMcvVideoListender != null) {
                            mMcvVideoListender.onCompleted();
                        }
                        if (mIsRepeat) {
                            sa.ps("d9:REPEAT!!!");
                        } else {
                            m_IsStart = 0;
                            playerPrepared = false;
                        }
                    }
                });
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                        sa.ps("d9: ERROR[%d] %s ", i, mName);
                        sa.ps("mp:" + mediaPlayer);
                        m_IsStart = 0;
                        playerPrepared = false;
                        if (mMcvVideoListender != null) {
                            mMcvVideoListender.onError(i);
                        }

                        return true;
                    }
                });
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(final MediaPlayer mediaPlayer) {
                        // Either runs onPrepared1 on the callback thread or on a new thread,
                        // depending on the static platform flag.
                        if (isSyncInstace) {
                            onPrepared1(mediaPlayer);
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    onPrepared1(mediaPlayer);
                                }
                            }).start();
                        }
                    }
                });
                // Returns at once; the prepared listener above fires once preparation finishes.
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                sa.ps("START ERROR");
                e.printStackTrace();
                return false;
            }
        } else {
            mediaPlayer.start();
            mediaPlayer.setLooping(mIsRepeat);
            if (mIsRepeat) {
                mIsNeedCheckComplete = true;
            }
        }
        sa.ps("start1 end");
        return true;
    }

    /**
     * When the player reports stop exec, stop1 runs on the caller thread; otherwise stop is queued
     * to the keeper, and nothing happens if no keeper exists.
     */
    @Override
    public void stop() {
        mIsNeedCheckComplete = false;
        if (g.getPlayer().isStopExec()) {
            stop1();
        } else {
            sa.ps("d9:mp do stop ");
            if (mMPKeepThread != null)
                mMPKeepThread.addMsg(MPMessage.mpStop1);
        }
    }

    /**
     * True only while stop1 runs; isStopping reports it.
     */
    private boolean mIsStopping = false;

    @Override
    public boolean isStopping() {//是否需要等待
        return mIsStopping;
    }

    /*
    有可能结束时，内部帧数据非常多，需要等待绘线程清除。这里需要等待执行
     */
    private void checkFrameUpdate() {
        // On the draw thread with a live surface, it calls updateTexImage once per pending frame
        // without advancing mGetCount; for example, put 5 and get 3 gives two calls. Off the draw
        // thread, and only when a listener is set, it polls up to 30 × 20 ms = 600 ms for
        // updateTexture to catch up, then logs what is left.
        if (mPutCount > mGetCount) {//有数据存在
            sa.ps("d9: Found Frame IsAvaliable !!");
            if (g.isInDrawThread() && surfaceTexture != null) {
                if (mPutCount == mGetCount) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                for (long n = mGetCount; n < mPutCount; n++) {
                    surfaceTexture.updateTexImage();
                }
            } else {
                if (mMcvVideoListender != null) {
                    for (int i = 0; i < 30; i++) {//等待数据被处理
                        if (mPutCount <= mGetCount)
                            break;
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                sa.ps("d9: Frame :" + (mPutCount - mGetCount));
            }
        }
    }

    /**
     * Stops the player if it is playing, then marks it idle, stopped and unprepared so the next
     * start1 prepares from scratch.
     */
    private void stop1() {
        sa.ps("stop1!!");
        mIsStopping = true;
        checkFrameUpdate();
        if (mediaPlayer.isPlaying()) {
            sa.ps("stop1b!!");
            mediaPlayer.stop();
        }
        m_IsStart = 0;

        m_IsStop = true;
        playerPrepared = false;
        mIsStopping = false;
    }

    /**
     * Only stores the path and clears the cached size, duration and position; the player receives
     * the path in start1. It always returns true.
     */
    @Override
    boolean setDataSource(String path) {
        mVideoPath = path;
        mVideoWidth = 0;
        mVideoHeight = 0;
        mVideoTime = 0;
        mLastPosition = 0;

        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer arg0, int arg1, int arg2) {
        sa.ps("video sizechange");
        try {
            if (Build.VERSION.SDK_INT >= 16) {
                mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean isPlaying() {
        return (m_IsStart == 1 || m_IsStart == 2);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (crRelease) {
            if (st == surfaceTexture) {
                if (tid1 == 0) {
                    tid1 = android.os.Process.myTid();
                    System.out.println("mp first av " + mName);
                }
                mPutCount++;
                mIsFrameAvailable = true;
                mLastFrameTick = sa.GetTickCount();
            }
        }
    }

    //在绘线程进行操作
    @Override
    public void updateTexture() {// 渲染线程中绑定SurfaceTexture的结果到外部纹理
        // Latches at most one frame per call even when several are pending; notifying crRelease
        // wakes release1 when it is waiting for frames to drain.
        synchronized (crRelease) {
            if (mGetCount < mPutCount) {
                mGetCount++;
                mIsFrameAvailable = false;
                if (mPutCount <= 5) {
                    sa.ps("update %d/%d", mGetCount, mPutCount);
                }
                if (surfaceTexture != null) {
                    try {
                        surfaceTexture.updateTexImage();
                        mIsTexOk = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        mIsTexOk = false;
                    }
                }
                if (mIsWaitRelease) {
                    this.crRelease.notify();
                }
            }
        }
    }

    @Override
    public int getTextureId() {
        return mTextureId;
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public void setListener(McvVideoListender listener) {
        mMcvVideoListender = listener;
    }

    @Override
    public void setRepeat(boolean isrep) {
        sa.ps("mp: set repeat " + isrep);
        mIsRepeat = isrep;
    }

    @Override
    public boolean isRepeat() {
        return mIsRepeat;
    }

    /**
     * Returns the keeper's cached position rather than querying the player. The cache is refreshed
     * at most once a second, only while playing a non-stream file, so it stays 0 for stream media
     * and without a keeper.
     */
    @Override
    public int getCurrentPosition() {
        if (mMPKeepThread == null)
            return 0;
        return mMPKeepThread.getCurrentPosition();
    }

    /**
     * Reads the player only while it is playing and otherwise returns the last value read, so a
     * paused or stopped player keeps its last position.
     */
    private int getCurrentPosition1() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mLastPosition = mediaPlayer.getCurrentPosition();
            return mLastPosition;
        }
        return mLastPosition;
    }

    /**
     * True when the keeper loop has stalled for over 5 s. It is also true when at least one frame
     * arrived, all signalled frames were latched, and no new frame came for over 1000 ms. It is
     * false when there is no keeper.
     */
    @Override
    public boolean isDead() {
        if (mMPKeepThread == null) return false;
        if (mMPKeepThread.isDead()) {
            return true;
        }
        if (mGetCount >= mPutCount && mPutCount > 0) {//超过1秒没有新帧
            if (sa.GetTickCount() - mLastFrameTick > 1000)
                return true;
        }
        return false;
    }

    /**
     * A volume set before preparation is stored here, and onPrepared1 applies it once the player
     * is ready.
     */
    private float mVolume = 1.0f;
    private boolean mIsNeedSetVolume = false;

    @Override
    public void setVolume(float v) {

        mVolume = v;
        if (mediaPlayer == null || playerPrepared == false) {
            mIsNeedSetVolume = true;
        } else {
            mediaPlayer.setVolume(v, v);
        }
    }

    @Override
    public int getPlayTimeMs() {
        return mVideoTime;
    }

    /**
     * Seek target saved while not playing; values of 0 or less are treated as no pending seek.
     */
    private int mDelaySeek = 0;

    @Override
    public void seekto(int pos) {
        if (mediaPlayer != null) {
            if (isPlaying() == false) {
                sa.ps("d9: delay seek " + pos);
                mDelaySeek = pos;
                if (mMPKeepThread != null)
                    mMPKeepThread.addMsg(MPMessage.mpSeek1);
            } else {
                sa.ps("d9: do seek " + pos);
                mediaPlayer.seekTo(pos);
            }
        } else {
            sa.ps("d9: bad seek! mp is null");
        }
    }


    /**
     * When set before preparation finishes, onPrepared1 skips player.start, so playback stays
     * held.
     */
    boolean mIsPause;

    @Override
    public void pause() {
        mIsPause = true;
        sa.dbg("mp pause1");
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            try {
                sa.dbg("mp pause2");
                mediaPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void resume() {
        mIsPause = false;
        if (mediaPlayer != null) {
            try {
                sa.dbg("mp start2");
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public boolean startExec() {
        start();
        return true;
    }

    @Override
    public boolean isStreamMedia() {
        return sa.isUrlFile(mVideoPath);
    }

    @Override
    public boolean isTexOk() {
        return mIsTexOk;
    }

    @Override
    public boolean isPause() {
        if (mediaPlayer == null) return false;
        return (mediaPlayer.isPlaying() ? false : true);
    }

    @Override
    public int getVideoBeginTick() {
        return mVideoBeginTick;
    }

    @Override
    public void setVideoBeginTick(int vt) {
        mVideoBeginTick = vt;
    }

    @Override
    public boolean isReleasing() {
        return mIsReleasing;
    }

    @Override
    public int getVideoEndTick() {
        return mVideoEndTick;
    }

    @Override
    public void setVideoEndTick(int vt) {
        mVideoEndTick = vt;
    }

    @Override
    public void setCutTime2(int vt) {
        mCutTime2 = vt;
    }

    // 准备完成后开始播放
    private void onPrepared1(MediaPlayer player) {
        // Abandons the start if stop or release happened, both before and after a 50 ms sleep. It
        // reads size and duration, starts unless paused, and sets looping. It seeks to the begin
        // tick and then to any delayed seek, marks the player prepared with state 2, applies a
        // deferred volume and notifies the listener. Any exception is reported as onError(-3).
        sa.ps("d9: PREPARED ------ " + mName);
        sa.ps("mp:" + mediaPlayer);
        sa.ps("mp1:" + player);
        if (m_IsStop) {
            sa.ps("found stop");
            return;
        }
        try {
            mVideoWidth = player.getVideoWidth();
            mVideoHeight = player.getVideoHeight();
            mVideoTime = player.getDuration();
            if (mVideoTime == 0) {
                mVideoTime = 3000;
            }
            Thread.sleep(50);
            if (m_IsStop) {
                return;
            }
            sa.ps("prepare: mp start :" + mName);
            if (mIsPause == false) {
                player.start();
            }
            player.setLooping(mIsRepeat);
            if (mVideoBeginTick > 0) {
                player.seekTo(mVideoBeginTick);
            }
            if (mDelaySeek > 0) {
                player.seekTo(mDelaySeek);
                mDelaySeek = 0;
            }
            if (mIsRepeat) {
                mIsNeedCheckComplete = true;
            }
            playerPrepared = true;
            m_IsStart = 2;
            if (mIsNeedSetVolume) {
                mIsNeedSetVolume = false;
                mediaPlayer.setVolume(mVolume, mVolume);
            }
            if (mMcvVideoListender != null) {
                mMcvVideoListender.onPrepared();
            }
            sa.ps("prepare: mp start end");
        } catch (Exception e) {
            e.printStackTrace();
            if (mMcvVideoListender != null) {
                mMcvVideoListender.onError(-3);
            }
        }
    }

    @Override
    public long getLastUpdatePos() {
        return mLastPosition;
    }

    @Override
    public boolean setSpeed(float speed) {
        return false;
    }


    /**
     * Notified with notifyAll when a keeper thread leaves its loop; release and the watchdog in
     * addMsg wait on it.
     */
    public Object crRunning = new Object();

    /**
     * The loop drains the message queue, checks end-tick, cut-time and loop completion, and
     * samples the position about once a second. It then waits up to 30 ms on the queue, which
     * addMsg notifies to wake it early.
     */
    class MPKeepThread extends Thread {
        /**
         * mIsStop ends the loop; mIsRunning is true from loop entry to exit; mIsExiting is set
         * once release or exit is queued, and start reads it.
         */
        boolean mIsStop = false;
        boolean mIsRunning = false;
        boolean mIsExiting = false;

        public Queue<MPMessage> m_msglist = new LinkedList<MPMessage>(); // 消息列表

        /**
         * Shadows the outer mLastPosition; it holds the once-per-second sample that
         * getCurrentPosition returns.
         */
        private int mLastPosition = 0;

        @Override
        public void run() {
            setName("mpkeeper");

            sa.ps("kmp run " + mName);
            // Waits up to 30 × 30 ms = 900 ms for every release1 in progress, across all
            // instances, to finish before running; it holds this instance's crRelease meanwhile.
            if (mReleaseCount > 0) {//释放过高时，暂停运行
                sa.ps("found MKP releasing !!!");
                synchronized (crRelease) {
                    for (int i = 0; i < 30; i++) {
                        try {
                            Thread.sleep(30);
                            if (mReleaseCount == 0) {
                                sa.ps("ok! wait normal MKP");
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            mLastRunTick = sa.GetTickCount();
            MPMessage m;
            mIsRunning = true;
            // getRunPosCount is the current loop number and rises each time the sampled position
            // goes backwards; lastCount is the loop already reported, so onCompleted fires once
            // per loop.
            int lastCount = 0;
            int totalTime = 0;
            int getRunPosCount = 1;

            while (mIsStop == false) {
                if (m_msglist.size() > 0) {// 执行指令
                    // Drains every queued message before the checks; mpRelease1 and mpExitKeeper
                    // set mIsStop, so the loop breaks right after.
                    while ((m = getMsg()) != MPMessage.mpnull) {
                        procMsg(m);
                    }
                }
                if (mIsStop) {
                    break;
                }

                long now = sa.GetTickCount();
                mLastRunTick = now;
                long dt = now - mLastGetPosTick;
                // The end tick takes precedence over the cut time. Neither check has a once-only
                // guard, so onCompleted fires on every pass, about every 30 ms, while the position
                // stays past the limit.
                if (mVideoEndTick > 0) {
                    if (mediaPlayer != null) {
                        if (getCurrentPosition1() > mVideoEndTick) {
                            sa.ps("d9: found complete at " + mVideoEndTick);
                            if (mMcvVideoListender != null) {
                                mMcvVideoListender.onCompleted();
                            }
                        }
                    }
                } else if (mCutTime2 > 0) {//后section
                    if (mediaPlayer != null) {
                        // Example: with mVideoTime 60000 and mCutTime2 5000, completion is
                        // reported from position 55000 onward.
                        if (getCurrentPosition1() >= mVideoTime - mCutTime2) {
                            sa.ps("d9: found complete2 cut= " + mCutTime2);
                            if (mMcvVideoListender != null) {
                                mMcvVideoListender.onCompleted();
                            }
                        }
                    }
                }
                if (mIsNeedCheckComplete && mediaPlayer != null && totalTime > 0 && totalTime > 0) {//循环状态
                    // Estimates the current position as the last sample plus the time since it was
                    // taken, with a 300 ms margin. Example: totalTime 10000 and a sample of 9000
                    // taken 800 ms ago gives 9800, which is at least 9700, so completion fires.
                    if (mLastPosition + dt >= totalTime - 300) {//有可能总时间不准
                        if (lastCount < getRunPosCount) {
                            sa.ps("d9:[%s] found complete [%d]!", mName, getRunPosCount);
                            if (mMcvVideoListender != null) {
                                mMcvVideoListender.onCompleted();
                            }
                            lastCount = getRunPosCount;
                        }
                    }
                }
                if (m_IsStart == 2 //正在播放
                        && dt > 1000  //大于1秒
                        && isStreamMedia() == false)//非流地址
                {// 记录当前播放位置
                    mLastGetPosTick = now;
                    int pos = getCurrentPosition1();
                    if (mIsNeedCheckComplete) {
                        totalTime = mediaPlayer.getDuration();
                    }
                    // A sample below the previous one, after completion was reported for this
                    // loop, means playback wrapped; the next loop's completion is then allowed.
                    if (lastCount == getRunPosCount && pos < mLastPosition) {
                        getRunPosCount++;
                    }
                    mLastPosition = pos;

                }
                synchronized (m_msglist) {// 同步标识
                    try {
                        // Sleeps at most 30 ms, or less when addMsg notifies the queue.
                        this.m_msglist.wait(30);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            mIsRunning = false;
            synchronized (crRunning) {
                // Only clears the owner's reference if it still points here, since start may
                // already have installed a replacement keeper.
                if (mMPKeepThread == this) {
                    mMPKeepThread = null;//表示线程异常退出
                }
                crRunning.notifyAll();
            }
            synchronized (crKeep) {
                sa.prt("exit keep mp: [%d] %s", mKeepThreadCount, mName);
                mKeepThreadCount--;
            }
        }

        private long mLastGetPosTick = 0;

        /**
         * mpStart1 clears the cached position first; mpRelease1 releases and then ends the loop;
         * mpSeek1 seeks only if playing with a positive target, and seekto then seeks directly
         * because the player is playing.
         */
        public void procMsg(MPMessage msg) {
            switch (msg) {
                case mpStart1:
                    mLastPosition = 0;//清除缓存
                    start1();
                    break;
                case mpStop1:
                    stop1();
                    break;
                case mpRelease1:
                    release1();
                    mIsStop = true;
                    break;
                case mpExitKeeper:
                    mIsStop = true;
                    break;
                case mpSeek1:
                    if (isPlaying() && mDelaySeek > 0) {
                        seekto(mDelaySeek);
                        mDelaySeek = 0;
                    }
                    break;
                default:
                    break;

            }
        }

        /**
         * Returns mpnull instead of null for an empty queue; run loops until it sees that value.
         */
        private MPMessage getMsg() {
            synchronized (m_msglist) {

                if (m_msglist.size() == 0) {
                    return MPMessage.mpnull;
                }
                return m_msglist.poll();
            }
        }

        private long mLastRunTick = 0;

        /**
         * A blocking message such as a long release1 also stops mLastRunTick from advancing, so it
         * counts toward the 5 s limit.
         */
        public boolean isDead() {
            if (mLastRunTick == 0) return false;//从未启动时，返回未被卡死
            if (sa.GetTickCount() - mLastRunTick > 5000) { //5秒未刷新
                return true;
            }
            return false;
        }


        public int getCurrentPosition() {
            return mLastPosition;
        }

        public void Stop() {
            mIsStop = true;
            addMsg(MPMessage.mpExitKeeper);
        }

        /**
         * When the keeper is stalled, the message runs on the caller thread, and release or exit
         * also calls Exit. Otherwise a message equal to the queue head is dropped; for example,
         * with queue [mpStart1, mpStop1], adding mpStart1 is dropped. Release and exit also mark
         * the keeper exiting and start a watchdog, which waits up to 30 × 30 ms = 900 ms and calls
         * Exit if the keeper is still running.
         */
        public void addMsg(MPMessage msg) {
            sa.ps("d9: add msg " + msg.toString());
            if (isDead()) {//线程卡死时，自己执行
                sa.ps("d9: DO CMD IN DEAD " + msg.toString());
                procMsg(msg);
                if (msg == MPMessage.mpRelease1 || msg == MPMessage.mpExitKeeper) {
                    Exit();
                }
                return;
            }
            synchronized (m_msglist) {
                if (m_msglist.size() > 0) {
                    MPMessage lastMsg = m_msglist.peek();
                    if (lastMsg != null && lastMsg == msg) {//连续相同的指令
                        sa.ps("d9:FOUND REPEAT MSG :" + msg.toString());
                        return;
                    }
                }
                m_msglist.offer(msg);
                m_msglist.notify();
            }
            if (msg == MPMessage.mpRelease1//释放或者退出时，如果线程卡死
                    || msg == MPMessage.mpExitKeeper
                    ) {
                mIsExiting = true;
                sa.ps("d9: Check release!!");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sa.ps("d9: Check release  a!! " + mIsRunning);
                        for (int i = 0; i < 30; i++) {
                            if (mIsRunning == false) {
                                break;
                            }
                            synchronized (crRunning) {

                                try {
                                    crRunning.wait(30);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        sa.ps("d9: Check release b " + mIsRunning);
                        if (mIsRunning == true) {
                            sa.prt("Found MPKeeper dead !!!!");
                            Exit();
                        }
                    }
                }).start();
            }
        }

        public void Exit() {
            // Acts on the owner's current keeper, which may be a different thread from this one.
            // Interrupting only wakes its wait or sleep and does not set mIsStop; if it is still
            // running after 30 ms, its queue is cleared.
            if (mMPKeepThread == null) return;
            //如果线程死掉了，终端线程，释放对象
            mMPKeepThread.interrupt();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mIsRunning && m_msglist != null) {
                m_msglist.clear();
            }
            sa.ps("d9: Exit MKP !" + mIsRunning);
        }
    }

    /**
     * Null until the first start; cleared by the keeper as it exits, or by start when it replaces
     * a stuck keeper.
     */
    MPKeepThread mMPKeepThread = null;
    /**
     * Set when a looping start succeeds, and cleared by release and stop; it gates the keeper's
     * loop-completion check and the duration sampling.
     */
    public boolean mIsNeedCheckComplete = false;
    /**
     * Static time of the last spaced start across all instances, written under crKeep in start1.
     */
    static long mLastStartTick = 0;
}

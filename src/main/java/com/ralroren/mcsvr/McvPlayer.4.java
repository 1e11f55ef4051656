package com.ralroren.mcsvr;

import android.content.Context;
import android.opengl.GLES20;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import java.util.ArrayList;

public class McvPlayer implements UDPHelper.IUDPRecvFunc {
    public static McBoxMgr mMcBoxMgr = new McBoxMgr();


    private static ViewGroup mRootView;
    private static SurfaceView mSurfaceView;
    SurfaceHolder mSurfaceHolder;
    SurfaceState mSurfaceState;
    private static boolean mIsSurfaceOk = false;
    private static int mSurfaceWidth, mSurfaceHeight;
    private static boolean mIsNeedResetSurfaceBackColor = false;
    private int mDeviceWidth, mDeviceHeight;
    private int mCanvasWidth, mCanvasHeight;
    private EglCanvas mEglCanvas;
    private EglHelper mEglHelper;
    private EglRender mMcvRender;
    private boolean mIsMcNet, mIsInitMcNet;
    private boolean mIsVsync;
    private McCast mMcCast;
    private int mIsPortrait;
    private boolean mIsDrawAll;
    private McCastSendThread mMcCastSendThread;
    private static McvPlayer s_player = null;
    private Context mContext;
    private ArrayList<Mcv> m_mcvlist;
    private int mTmpCanvasWidth, mTmpCanvasHeight;
    private boolean mIsInitEgl, mIsInitEglCanvas;
    private TexPool mTexPool;
    private TxtTexture mDefaultTxt;
    private TxtTexture mStateTxt;
    private TxtTexture mPanelTxt;
    public YXMgr mYXMgr;
    public SyncCopyMgr mSyncCopyMgr;
    public boolean mIsReleased;
    private boolean mIsStopPlayer;
    Object crDelMcv;
    private Object crFrame;
    ShotThread mShotThread;
    private Tex mRgbShotTex;


    enum TMsgState_SyncFrame {   //网络分布设备时,头与分频设备同步帧命令处理状态
        emMsgFrameNull, emMbrWaitHeadFrame1, emHeadSendFrame1, emHeadWaitMbrFrame1, emMbrSendFrame1,
        emMbrWaitHeadFrame2, emHeadSEndFrame2

    }

    enum SurfaceState {
        surfaceNull, surfaceCreated, surfaceNeedReset, surfaceResized, surfaceDestroy, surfaceOk
    }

    private boolean mIsInitOk;
    String m_headIP;
    protected UDPHelper m_udp;

    private DrawThread mDrawThread;

    private TMsgState_SyncFrame mSyncFrameState;
    private long lasttick2;
    private long mPlayerStartTick;
    Mcv m_tmpMcv;
    private boolean mIsGetSyncPos;
    boolean mIsPauseMcv;
    ArrayList<TGetSyncPos> m_getposlist;
    private static McvBmpPool m_bmppool;
    private static McvTagPool m_tagpool = new McvTagPool();
    private static McvFontPool m_fontpool = null;
    private Tex mTexHardTest;
    private static VSyncThread mVSyncThread;
    private int mFBO, mRenderBuf;
    private int mFBOTexId;
    public int mShotTexId;
    private int m_timeoutCount;
    private int m_isNeedCheckOnline;
    private EglHelper.Color4 mBackColor;
    private TVTexture mTVTexture;
    int mBmpCanvasTexid;
    int mTmpRotTexId;

    public boolean start() {
        int k;
        mPlayerStartTick = sa.GetTickCount();
        sa.dbg("d9: start mp ss1");

        // Adding the SurfaceView to mRootView must happen on the UI thread, so any other caller
        // gets false and nothing is started.
        if (!sa.isInMainThread()) {
            sa.ps("PLAYER NEED START IN MainThread!");
            return false;
        }
        mIsStopPlayer = false;
        // A running draw thread means start() was already called; stop() must run first, because
        // it clears mDrawThread.
        if (mDrawThread != null && mDrawThread.IsRunning())
            return false;
        if (!checkCanvasSize(mCanvasWidth, mCanvasHeight))
            return false;
        // Sets lasttick2 40 s in the past, so any check comparing it against an interval shorter
        // than that passes on the first frame.
        lasttick2 = sa.GetTickCount() - 40 * 1000;
        if (mSurfaceView != null) {
            sa.dbg("found sf ~~~~~~~~~~~~~~~~~~~ %dx%d", mSurfaceWidth, mSurfaceHeight);
            // The existing surface is kept only when it already matches the canvas size exactly;
            // any other size means removing it and adding a fresh SurfaceView.
            if (mSurfaceWidth == mCanvasWidth && mSurfaceHeight == mCanvasHeight) {
                sa.dbg("not new sf");
                k = 0;
            } else {
                k = 1;
                sa.dbg("release sf");
                releaseSurface();
            }
        } else {
            k = 1;
        }
        if (k == 1) {
            mSurfaceView = new SurfaceView(mContext);
            SurfaceHolder holder = mSurfaceView.getHolder();
            holder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    sa.ps("d9:sf create");
                    mSurfaceState = SurfaceState.surfaceCreated;

                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    mSurfaceHolder = holder;
                    sa.ps("d9:init surface [%dx%d]", width, height);
                    mIsSurfaceOk = true;
                    mSurfaceWidth = width;
                    mSurfaceHeight = height;
                    // A change on a surface that was not just created, once a renderer exists, is
                    // a resize. A first change after creation with EGL and its canvas already set
                    // up needs a reset.
                    if (mSurfaceState != SurfaceState.surfaceCreated && mMcvRender != null) {
                        mSurfaceState = SurfaceState.surfaceResized;

                    } else if (mIsInitEgl && mIsInitEglCanvas) {
                        mSurfaceState = SurfaceState.surfaceNeedReset;
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    mIsSurfaceOk = false;
                    mSurfaceState = SurfaceState.surfaceDestroy;
                    sa.ps("--------------?????????????????????????????????????????????");
                }
            });

            mRootView.addView(mSurfaceView);
        }
        // With mIsPortrait 1 the view is shifted right by the width difference: device 1920,
        // canvas 1080 gives x = 840. With mIsPortrait 2 it is shifted down by the height
        // difference. With mIsMcNet set it stays at 0,0.
        int d = 0;
        if (mIsPortrait == 1 && !mIsMcNet)
            d = mDeviceWidth - mCanvasWidth;
        int d2 = 0;
        if (mIsPortrait == 2 && !mIsMcNet)
            d2 = mDeviceHeight - mCanvasHeight;
        sa.ps("d9:surf %dx%d", mCanvasWidth, mCanvasHeight);
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(mCanvasWidth, mCanvasHeight, d, d2);

        mSurfaceView.setLayoutParams(params);
        if (g.isInEditApp())
            if ((mBackColor.getColor() & 0x00ffffff) != 0) {
                mSurfaceView.setBackgroundColor(mBackColor.getColor());
                mIsNeedResetSurfaceBackColor = true;
            }
        mDefaultTxt.init(512, 64);
        mDefaultTxt.setFontsize(24);
        mDefaultTxt.setFontColor(0xffffffff);
        mDefaultTxt.setBackColor(0x40000000);
        mDefaultTxt.setPadLeft(8);
        mStateTxt.init(1024, 64);
        mStateTxt.setFontsize(26);
        mStateTxt.setFontColor(0xffffffff);
        mStateTxt.setBackColor(0xA0000040);
        mStateTxt.setPadLeft(8);
        mPanelTxt.init(512, 64);
        mPanelTxt.setFontsize(22);
        mPanelTxt.setFontColor(0xffffffff);
        mPanelTxt.setBackColor(0xA0600000);
        mPanelTxt.setPadLeft(8);
        mPanelTxt.setWrap(1);
        mPanelTxt.setAutoSize(true, false);
        mSyncFrameState = TMsgState_SyncFrame.emMsgFrameNull;
        mDrawThread = new DrawThread();
        mDrawThread.start();
        mIsPauseMcv = false;

        if (mIsMcNet) {
            mMcCastSendThread = new McCastSendThread();
            mMcCastSendThread.start();
        }
        if (mIsVsync) {
            if (mVSyncThread == null) {
                mVSyncThread = new VSyncThread();
                mVSyncThread.start();
            } else
                mVSyncThread.doresume();
        }
        sa.ps("d9: start mp ss2 " + mIsInitOk);
        // Set last, so stop() is run by release() only after a start() that got this far.
        mIsInitOk = true;

        return true;
    }

    public void releaseMcv(int k) {
        Mcv mcv = m_mcvlist.get(k);
        if (mcv == null)
            return;
        sa.ps("release mcv_" + k);
        // On the draw thread the Mcv is released at once. Any other thread only flags it and waits
        // for the draw thread to do it.
        if (isInDrawThread()) {
            synchronized (m_mcvlist) {
                mcv.release();
                setMcvNull(k);
            }
        } else {
            synchronized (crDelMcv) {
                mcv.setNeedRelease(true);
                try {
                    int n;
                    long startTick = sa.GetTickCount();
                    // Waits at most 200 × 20 ms, about 4 s. On the main thread each pass also runs
                    // the Mcv's main-thread work, so a release that needs the UI thread cannot
                    // stall.
                    for (n = 0; n < 200; n++) {
                        if (sa.isInMainThread())
                            mcv.onRunInMainThread();
                        crDelMcv.wait(20);
                        synchronized (m_mcvlist) {
                            if (m_mcvlist.get(k) == null || m_mcvlist.get(k).isReleased())
                                break;
                        }
                    }
                    if (sa.isInMainThread())
                        onRunInMainThread();
                    long dt = sa.GetTickCount() - startTick;
                    if (dt > 3 * 1000)
                        sa.ps("wait release[%d] timeout%d !!! ", k, dt);
                    // After the wait, an Mcv still not released is released here on the calling
                    // thread, and slot k is cleared in every case.
                    synchronized (m_mcvlist) {
                        if (m_mcvlist.get(k) != null && !m_mcvlist.get(k).isReleased()) {
                            sa.prt("Found Release Timeout 2!! do it");
                            m_mcvlist.get(k).release();
                        }
                        setMcvNull(k);
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }


    //释放播放列表
    public void releaseMcv() {
        sa.prt("MP release Mcv");
        // Command 112 is sent before the list is flagged, and only by the head device.
        if (ishead())
            sendSyncCmd(112, 0);
        boolean flag;
        synchronized (crDelMcv) {
            flag = false;
            for (int k = 0; k < m_mcvlist.size(); k++)
                if (m_mcvlist.get(k) != null && !m_mcvlist.get(k).isReleased()) {
                    if (!m_mcvlist.get(k).isNeedRelease()) {
                        m_mcvlist.get(k).setNeedRelease(true);
                        flag = true;
                    }
                }
        }
        // With no draw thread, or when already on it, nothing else will act on the flags, so they
        // are released directly.
        if (mDrawThread == null) {
            releaseMcv1();
            return;
        }
        if (isInDrawThread()) {
            releaseMcv1();
            return;
        }


        boolean isStarted = false;
        for (int i = 0; i < m_mcvlist.size(); i++)
            if (m_mcvlist.get(i) != null && m_mcvlist.get(i).isStartOk()) {
                isStarted = true;
                break;
            }
        // If no Mcv has started, the draw thread holds nothing for them, so there is no need to
        // wait for it.
        if (!isStarted) {
            releaseMcv1();
            return;
        }

        // Wakes a draw thread that may be blocked on crFrame so it handles the release flags
        // without waiting for its next frame.
        synchronized (crFrame) {
            crFrame.notifyAll();
        }
        sa.prt("MP release Mcv a");
        synchronized (crDelMcv) {
            int n;
            // Polls every 20 ms for up to 200 passes and stops on a pass that marks no further
            // entries. If an entry was still being marked on the last pass, the release is done
            // here instead.
            for (n = 0; n < 200; n++) {
                try {
                    crDelMcv.wait(20);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                synchronized (m_mcvlist) {
                    flag = false;
                    for (int i = 0; i < m_mcvlist.size(); i++)
                        if (m_mcvlist.get(i) != null) {
                            if (sa.isInMainThread())
                                m_mcvlist.get(i).onRunInMainThread();
                            if (!m_mcvlist.get(i).isReleased()) {
                                if (!m_mcvlist.get(i).isNeedRelease()) {
                                    m_mcvlist.get(i).setNeedRelease(true);
                                    flag = true;
                                }
                            }
                        }
                }
                if (!flag)
                    break;

            }
            if (flag) {
                sa.prt("Found Release Timeout !! do it");
                releaseMcv1();
            }
        }
        sa.prt("MP release Mcv b");

    }

    /**
     * Releases and clears only entries flagged for release. Unflagged entries stay in the list.
     */
    private void releaseMcv1() {
        sa.ps("releasemcv1");
        synchronized (m_mcvlist) {
            for (int k = 0; k < m_mcvlist.size(); k++) {
                Mcv mcv = m_mcvlist.get(k);
                if (mcv != null && mcv.isNeedRelease()) {
                    mcv.release();
                    setMcvNull(k);
                }
            }
        }
        m_tmpMcv = null;
    }

    public void stop() {
        System.out.println("------- mcvp stop ! ----------");
        sa.ps("d9:aaa");
        // The stop flag and the Mcv release come before the draw thread is stopped, because the
        // Mcvs are released on that thread while it runs.
        mIsStopPlayer = true;
        releaseMcv();
        if (ishead())
            sendSyncCmd(111, 0);
        System.out.println("d9 stop 2");
        // The VSync thread is static and only paused here. start() resumes the same thread instead
        // of creating a new one.
        if (mIsVsync) {
            if (mVSyncThread != null)
                mVSyncThread.dopause();
        }
        if (mShotThread != null) {
            mShotThread.Stop();
            mShotThread = null;
        }
        if (mDrawThread != null) {
            mDrawThread.Stop();
            mDrawThread = null;
        }
        if (mMcCastSendThread != null) {
            mMcCastSendThread.Stop();
            mMcCastSendThread = null;
        }
        System.out.println("d9: s1");

        closeTest();
        System.out.println("d9: s5");
        if (m_udp != null) {
            m_udp.Stop();
            m_udp = null;
        }

        // Clears the sync and online-check state so the next start() begins from scratch.
        mIsInitOk = false;
        mIsGetSyncPos = false;
        m_getposlist.clear();
        m_isNeedCheckOnline = 0;
        m_timeoutCount = 0;
        m_headIP = "";
        System.out.println("d9: s6");
    }

    /**
     * The view is removed from mRootView only on the main thread. The reference is dropped either
     * way, so the next start() always builds a new SurfaceView.
     */
    public static void releaseSurface() {
        if (mSurfaceView != null) {
            if (sa.isInMainThread()) {
                mSurfaceView.setVisibility(View.INVISIBLE);
                mRootView.removeView(mSurfaceView);
            } else
                sa.ps("EXIT NOT IN MAIN THREAD!!");

            mSurfaceView = null;
            mIsSurfaceOk = false;
        }

    }

    /**
     * Runs as the draw thread ends, while its GL context is still current. Every texture and GL
     * object is freed before freeGL() tears the context down.
     */
    public void onDrawThreadExit() {
        System.out.println("d9: dw exit");

        if (mTexPool != null) {
            mTexPool.release();
            mTexPool = null;
        }

        mEglCanvas.release();

        mDefaultTxt.release();
        mStateTxt.release();
        mPanelTxt.release();
        if (mMcBoxMgr != null)
            mMcBoxMgr.releaseDraw();

        if (mShotTexId != 0) {
            g.getEglHelper().freeTexture(mShotTexId);
            mShotTexId = 0;
        }

        if (mTexHardTest != null) {
            mTexHardTest.release();
            mTexHardTest = null;
        }

        if (mRgbShotTex != null)
            stopRgbShot1();


        if (mTVTexture != null) {
            mTVTexture.release();
            mTVTexture = null;
        }

        if (mYXMgr != null)
            mYXMgr.release();
        if (mBmpCanvasTexid != 0) {
            g.getEglHelper().freeTexture(mBmpCanvasTexid);
            mBmpCanvasTexid = 0;
        }

        if (mTmpRotTexId != 0) {
            g.getEglHelper().freeTexture(mTmpRotTexId);
            mTmpRotTexId = 0;
        }

        System.out.println("d9: dw exit 2");
        // The guard keeps releaseDraw() and freeGL() from running twice.
        if (mIsInitEgl) {
            mIsInitEgl = false;
            mIsInitEglCanvas = false;
            releaseDraw();
            mEglHelper.freeGL();
        }
        System.out.println("d9: dw exit 3");
    }

    public boolean isReleased() {
        return mIsReleased;
    }

    public static void releaseStatic() {
        if (mSurfaceView != null) {
            releaseSurface();

            mIsSurfaceOk = false;
            setKeepSurface(false);
        }

    }

    public void release() {
        mIsReleased = true;
        // Outside the edit app the surface is kept for reuse. Inside it, the surface is removed
        // further down.
        if (!g.isInEditApp())
            setKeepSurface(true);
        sa.prt("MP release a " + toString());
        if (mIsInitOk)
            stop();

        closeMcvShot();

        // These pools are static, so releasing any player clears them for all instances.
        if (m_bmppool != null) {
            m_bmppool.Clear();
            m_bmppool = null;
        }
        if (m_tagpool != null) {
            m_tagpool.Clear();
            m_tagpool = null;
        }
        // The font pool survives a release inside the edit app.
        if (m_fontpool != null)
            if (!g.isInEditApp()) {
                McvFontPool.Clear();
                m_fontpool = null;
            }
        if (mSyncCopyMgr != null)
            mSyncCopyMgr.Stop();
        BufMgr.release();
        if (mMcCast != null) {
            if (McCast.isInitOk()) {
                mIsInitMcNet = false;
                mMcCast.uninitcast();
            }

        }
        if (g.isInEditApp())
            releaseSurface();

        // Only clears the static instance if it still points to this player.
        if (s_player == this)
            s_player = null;
        sa.prt("MP release b");
    }

    //在draw线程释放fbo,fbo纹理
    void freeFBO1() {
        // GL deletes must run on the draw thread that owns the context.
        if (mFBO != 0) {
            GlWrapper.glDeleteFramebuffers(1, new int[]{mFBO}, 0);
        }
        if (mFBOTexId != 0) {
            g.getEglHelper().freeTexture(mFBOTexId);
            mFBOTexId = 0;
        }
        if (mRenderBuf != 0) {
            int[] dat = new int[1];
            dat[0] = mRenderBuf;
            GlWrapper.glDeleteRenderbuffers(1, dat, 0);
            mRenderBuf = 0;
        }
    }

    //在draw线程建立fbo,fbo纹理
    boolean initFBO1() {
        // Size parameters are recomputed when no temporary canvas size is set yet or not
        // everything is drawn.
        if ((mTmpCanvasWidth == 0 || !mIsDrawAll) && !initFBOParam1())
            return false;
        if (mFBO != 0)
            freeFBO1();
        int[] buf = new int[1];
        GlWrapper.glGenFramebuffers(1, buf, 0);
        mFBO = buf[0];
        mFBOTexId = g.getEglHelper().createTextureId();
        GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, mFBOTexId);
        GlWrapper.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mTmpCanvasWidth, mTmpCanvasHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        // When zmode is non-zero, nearest filtering keeps each source pixel sharp instead of
        // blending its neighbours.
        if (mYXMgr.isInitOk() && mYXMgr.mLedSet.zmode != 0) {
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        } else {
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        }
        // On MX1 and McBox the texture repeats at its edges. Elsewhere the edge pixels are
        // clamped.
        if (isMX1() || isMcBox1()) {
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        } else {
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }

        int[] buf1 = new int[1];
        GlWrapper.glGenRenderbuffers(1, buf1, 0);
        mRenderBuf = buf1[0];
        GlWrapper.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mRenderBuf);
        // The depth buffer has the same size as the FBO texture, which is required for both to be
        // attachments of one framebuffer.
        GlWrapper.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, mTmpCanvasWidth, mTmpCanvasHeight);

        GlWrapper.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);

        GlWrapper.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFBO);

        //把renderbuffer作为深度附件关联到GL_FRAMEBUFFER
        GlWrapper.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, mRenderBuf);

        // Binds the default framebuffer again so later drawing goes to the surface unless the FBO
        // is bound on purpose.
        GlWrapper.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // The area buffer is rebuilt only for FBO type 1, and only when its size differs from the
        // new canvas size.
        if (mYXMgr.isInitOk() && mYXMgr.initFboType == 1)
            if (mYXMgr.initWidth != mTmpCanvasWidth || mYXMgr.initHeight != mTmpCanvasHeight)
                mYXMgr.initAreaBuffer(mTmpCanvasWidth, mTmpCanvasHeight, 1);
        return true;
    }
}

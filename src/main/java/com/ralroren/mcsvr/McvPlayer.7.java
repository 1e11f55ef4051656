package com.ralroren.mcsvr;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class McvPlayer implements UDPHelper.IUDPRecvFunc {

    private static boolean mIsSurfaceOk;
    SurfaceHolder mSurfaceHolder;
    SurfaceState mSurfaceState;
    private EglRender mMcvRender;
    private boolean mIsMcNet;
    private int mDviSyncMode;
    sync.TSyncInitState mSyncInitState;
    long m_lastTick;
    long mStartTick;
    TPlayerStateBind m_bindstate;

    int m_RecvMemberSyncCount;

    private int mSendClockCount;
    private long mWaitReplyFrameNo;
    private long mHeadFrameNo;
    long mSyncStartTick;
    private long mWaitBeginFrameNo;
    private int m_timeoutCount;
    private int m_isNeedCheckOnline;
    private Object crFrame;

    enum TMsgState_SyncFrame {
        emMsgFrameNull,
        emMbrWaitHeadFrame1, emHeadSendFrame1, emHeadWaitMbrFrame1, emMbrSendFrame1,
        emMbrWaitHeadFrame2, emHeadSEndFrame2
    }

    enum TPlayerStateBind {
        psbindNull,
        psbinding,
        psbindOk,
        psbindFail_badver,
        psbindFail_baddvi,
        psbindFail_autosize,
        psbindFail_badmcv,
        psbindFail_other
    }

    enum SurfaceState {
        surfaceNull,
        surfaceCreated,
        surfaceNeedReset,
        surfaceResized,
        surfaceDestroy,
        surfaceOk
    }


    private TMsgState_SyncFrame mSyncFrameState;
    private boolean mIsNeedResetSync;
    private int mSyncTimeoutCount;
    private long mLastTick2;

    private boolean mIsNeedResetMcnetSend;
    public static boolean mShowMcnet;
    private long mFrameNo;
    private long mFrameTick;
    private long mLastDraw2FrameNo;
    private long mLastDraw2tick;
    private boolean mIsDrawPreview;
    boolean m_IsNeedReplySync;

    private boolean mIsNeedCopyRect;

    TGtRect mCopySrcRect = new TGtRect();
    TGtRect mCopyDestRect = new TGtRect();
    private boolean mIsDrawAll;
    private boolean mInTmpDraw;
    private int mOEState;

    private boolean mIsEnterBlack;
    private long mEnterBlackTick;
    String m_headIP;


    private boolean mIsNeedResetDviBuf;
    private Object mDrawLock;
    private Object crSwap;
    private int mSwapBoxCount;
    int mSyncSwapCount;
    int mLastDviHead;
    protected long mMcnetFrameNo;
    private int mSyncSwapHeadBoxNo;
    private int mBoxno;
    private sync.TSyncBoxInfo mHeadBoxInfo;
    ArrayList<sync.TSyncBoxInfo> m_syncBoxList;
    int m_curSyncCount;

    private boolean mIsSyncSingle;

    boolean mIsWaitAllMember;
    private boolean mIsStopPlayer;
    private long mLastCheckConnectHeadTick;
    private boolean mIsSendMbrFirstHello;
    private String mSyncStateMess;
    private int msg_IsSyncInitOk;  //0=none 1=start 2,3=init ok 4=rejected
    private int msg_helloerror;

    private LedSet.TLedSet m_ledset;

    sync.TCM_SyncFrame mTCM_syncFrame;
    private boolean mIsRecvHeadSyncFrame;

    private ArrayList<MEVideoTexture> melist;
    Bitmap mBmpMcnet;
    private int mIsNeedInitFBO1;

    boolean CheckSync() {
        ismember();
        if (mSyncInitState == sync.TSyncInitState.emSyncInitOk) {
            return true;
        }
        if (isSyncNull()) {
            mSyncInitState = sync.TSyncInitState.emSyncInitOk;
            m_bindstate = TPlayerStateBind.psbindNull;
            return true;
        }
        // Failure is final. Every later call returns false here until mSyncInitState is changed
        // elsewhere.
        if (mSyncInitState == sync.TSyncInitState.emSyncInitFail) {
            return false;
        }
        if (msg_IsSyncInitOk == 4) {
            mSyncStateMess = "同步被拒绝:" + sync.getHelloErrorMess(msg_helloerror);
            mSyncInitState = sync.TSyncInitState.emSyncInitFail;
            return false;
        }
        // More than 64 boxes fails sync init for good.
        if (m_ledset.SyncBoxCount > 64) {
            mSyncStateMess = sa.en2("盒子应少于", "Box count must less ") + 64;
            mSyncInitState = sync.TSyncInitState.emSyncInitFail;
            return false;
        }
        //-------- INIT_SYNC ---------
        if (msg_IsSyncInitOk == 1) {  //start
            msg_IsSyncInitOk = 0;
            mSyncInitState = sync.TSyncInitState.emSyncWaiting;
            if (ishead()) {
                sa.ps("send sync start!");
                mSyncStartTick = sa.GetTickCount();
                if (mIsMcNet) {
                    sendSyncCmd(106, 1);
                } else {
                    // Without mcnet the head sends three clocks 20 ms apart before start command
                    // 106 with 2. With mcnet it sends 106 with 1.
                    for (int i = 0; i < 3; i++) {
                        sendClock();
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    sendSyncCmd(106, 2);
                }
            }
            return false;
        }
        if (msg_IsSyncInitOk == 2) {  //ok
            msg_IsSyncInitOk = 0;
            mDviSyncMode = 0;
            mSyncInitState = sync.TSyncInitState.emSyncInitOk;
            m_bindstate = TPlayerStateBind.psbindOk;
            if (mFrameNo != 0) {
                clearMsg();
            }
            // Frame counters restart at 0 on both head and members, so they count from the same
            // point.
            mFrameNo = 0;
            mHeadFrameNo = 0;
            clearMsg();

            sa.prt("INIT SN OK ! fno=0");
            if (ismember()) {
                // A member reports init ok to the head with command 131: sub code 1 for message 2,
                // sub code 2 for message 3.
                sendSyncCmd(131, 1, mBoxno, 0, 0, 0, null);
            }
            return true;
        }
        if (msg_IsSyncInitOk == 3) {  //ok
            msg_IsSyncInitOk = 0;
            mIsNeedResetDviBuf = true;
            if (g.getSyncPlayMode() == sync.TSyncPlayMode.emSyncPlayBind) {
                mDviSyncMode = 0;
            } else {
                mDviSyncMode = 0;
            }
            clearMsg();
            mFrameNo = 0;
            mHeadFrameNo = 0;
            mSyncInitState = sync.TSyncInitState.emSyncInitOk;
            m_bindstate = TPlayerStateBind.psbindOk;

            m_lastpacketno = 0;
            count_syncframe = 0;

            sa.ps("INIT OK ! fno=0");
            if (ismember()) {
                sendSyncCmd(131, 2, mBoxno, 0, 0, 0, null);
            }
            return true;
        }
        // In the OE test state nothing is sent until mOEState is set. A value of 1 sends 106 with
        // 2, and any other nonzero value sends 106 with 1.
        if (mSyncInitState == sync.TSyncInitState.emSyncTestOE) {
            if (mOEState != 0) {
                mSyncInitState = sync.TSyncInitState.emSyncWaiting;
                if (mOEState == 1) {
                    sendSyncCmd(106, 2);
                } else {
                    sendSyncCmd(106, 1);
                }
            }
            return false;
        }

        if (ishead()) {
            long tick = sa.GetTickCount();
            // On the head's first pass the box list is rebuilt with the head itself at index 0,
            // and mHeadBoxInfo refers to that entry.
            if (mSyncInitState == sync.TSyncInitState.emSyncInitNull) {
                m_curSyncCount = 0;
                m_syncBoxList.clear();
                sync.TSyncBoxInfo info = new sync.TSyncBoxInfo();
                info.mode = sync.TSyncRole.emSyncHead;
                info.IP = "";
                info.boxno = mBoxno;
                info.checkonline = 2;
                m_syncBoxList.add(info);
                mHeadBoxInfo = m_syncBoxList.get(0);
                m_bindstate = TPlayerStateBind.psbinding;
                mSyncInitState = sync.TSyncInitState.emSyncInitHello;
                // With m_lastTick at 0, the first hello goes out at once for any tick count above
                // 3000. After that hellos repeat every 3 s while the state stays at hello.
                m_lastTick = 0;
            }
            if (mSyncInitState == sync.TSyncInitState.emSyncInitHello) {
                if (tick - m_lastTick > 3000) {
                    m_lastTick = tick;
                    sa.ps("hello 0");
                    sendSyncHello(0);
                }
            }
        }
        if (ismember()) {
            // A member starts only once m_headIP is set. It must not be null here.
            if ((mSyncInitState == sync.TSyncInitState.emSyncInitNull) && (m_headIP.length() > 0)) {
                // The first hello (7) goes out at once. Later ones (6) go out every 6 s, and the
                // first pass only records the time.
                if (!mIsSendMbrFirstHello) {
                    mIsSendMbrFirstHello = true;
                    sendSmSyncHello(7);
                } else {

                    long tick = sa.GetTickCount();
                    if (mLastCheckConnectHeadTick == 0) {
                        mLastCheckConnectHeadTick = tick;
                    } else {
                        if (tick - mLastCheckConnectHeadTick > 6000) {
                            sa.ps("Reconnect head : " + m_headIP);
                            mLastCheckConnectHeadTick = tick;
                            sendSmSyncHello(6);
                        }
                    }
                }
            }
        }
        return false;
    }

    int m_lastpacketno;
    long count_syncframe;

    boolean mIsPauseMcv;
    private boolean mInRgbShot;


    /**
     * The result is true when mFrameNo is 4 or more ahead of mMcnetFrameNo. Example: 10 against 6
     * is true, 10 against 7 is false.
     */
    boolean isNeedWaitSendMcnet() {
        if (mFrameNo < mMcnetFrameNo + 4) {
            return false;
        }
        return true;
    }

    /**
     * This runs once per frame. Without sync it only updates the texture. The head sends frame 1,
     * waits for members, then sends frame 2. A member waits up to 2000 ms for the head's frame,
     * applies it, and, if asked, replies and waits up to 5000 ms for frame 2.
     */
    void SyncFrame() {
        if (isSyncNull()) {
            updateFrameTex();
            return;
        }
        if (ishead()) {
            // A clock is sent on the first frame and on every 20th after it.
            if (mSendClockCount % 20 == 0) {
                sendClock();
            }
            mSendClockCount++;
            procSyncPosMsg();
            checkUpdateTex();
            boolean needReply;
            // Replies are wanted only when not paused and at least one member is listed, since
            // entry 0 is the head.
            if (!mIsPauseMcv && m_syncBoxList.size() > 1) {
                needReply = true;
            } else {
                needReply = false;
            }
            if (m_syncBoxList.size() <= 1 && mFrameNo % 30 == 0) {
                sa.ps("mbr count=0!!!!");
            }
            m_IsNeedReplySync = needReply;
            mSwapBoxCount = 0;
            mSyncSwapCount = 0;
            mWaitReplyFrameNo = mFrameNo;
            m_RecvMemberSyncCount = 0;
            // The state is set under crFrame, the monitor the waits below use. If a reply changes
            // it before the wait starts, the check after sending sees that and the wait is
            // skipped.
            synchronized (crFrame) {
                mSyncFrameState = TMsgState_SyncFrame.emHeadSendFrame1;
            }
            // When replies are expected the frame is sent before the local texture update.
            // Otherwise the update comes first.
            if (needReply) {
                sendSyncFrame(false, true);
                updateFrameTex();
            } else {
                updateFrameTex();
                sendSyncFrame(false, false);
            }
            if (needReply) {
                // wait for the members to answer frame 1
                synchronized (crFrame) {
                    // Waiting happens only if nothing has moved the state on since frame 1 was
                    // sent.
                    if (mSyncFrameState == TMsgState_SyncFrame.emHeadSendFrame1) {
                        mSyncFrameState = TMsgState_SyncFrame.emHeadWaitMbrFrame1;
                        // In wait-all mode the head needs replies from every box but itself, or
                        // from getMinSyncCount() boxes when melist is not empty. It gives up after
                        // 400 ms and resends on each 20 ms wake after 30 ms, at most 4 times.
                        if (mIsWaitAllMember) {
                            long startTick = sa.GetTickCount();
                            int resendCount = 0;
                            while (!mIsStopPlayer) {
                                try {
                                    crFrame.wait(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                long tick = sa.GetTickCount();
                                int needCount = g.getSyncCount() - 1;
                                if (melist.size() > 0) {
                                    needCount = g.getMinSyncCount();
                                }
                                if (m_RecvMemberSyncCount >= needCount) {
                                    break;
                                }
                                long elapsed = tick - startTick;
                                if (elapsed > 400) {
                                    sa.prt("[%d]WAIT MBR TIMEOUT 2=%d", mFrameNo, elapsed);
                                    break;
                                }
                                if (elapsed > 30 && resendCount < 4) {
                                    resendCount++;
                                    sa.ps("send frame again ! " + mFrameNo);
                                    sendSyncFrame(false, needReply);
                                }
                            }
                        } else {
                            // Otherwise halfCount is the integer half of the sync count (5 boxes
                            // gives 2). The loop ends at getMinSyncCount() replies, at halfCount
                            // replies once 50 ms have passed, or at 100 ms in any case. The first
                            // wait is 50 ms and later ones 20 ms. While no reply has come, the
                            // frame is resent on every pass with no cap.
                            int halfCount = g.getSyncCount() / 2;
                            try {
                                long startTick = sa.GetTickCount();
                                int waitMs = 50;
                                while (!mIsStopPlayer) {
                                    crFrame.wait(waitMs);
                                    long tick = sa.GetTickCount();
                                    if (m_RecvMemberSyncCount >= g.getMinSyncCount()) {
                                        break;
                                    }
                                    if (m_RecvMemberSyncCount >= halfCount) {
                                        long elapsed = tick - startTick;
                                        if (elapsed > 50) {
                                            sa.ps("[%d]Wait some mbr =%d/%d timeout=%d", g.getFrameNo(),
                                                    m_RecvMemberSyncCount,
                                                    g.getMinSyncCount(), elapsed);
                                            break;
                                        }
                                    }
                                    long elapsed = tick - startTick;
                                    if (elapsed > 100) {
                                        sa.prt("[%d]WAIT MBR TIMEOUT 2b=%d", mFrameNo, elapsed);
                                        break;
                                    }
                                    if (m_RecvMemberSyncCount == 0) {
                                        sa.ps("send frame again!");
                                        sendSyncFrame(false, needReply);
                                    }
                                    waitMs = 20;
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Only after more than 3 frames in a row short of a full reply set does
                // doCheckMemberOnline() run, and then it runs on each further short frame until a
                // full frame resets the count.
                if (mIsWaitAllMember && !mIsSyncSingle) {
                    if (m_RecvMemberSyncCount < getSyncCount() - 1) {
                        m_timeoutCount++;
                        if (m_timeoutCount > 3) {
                            doCheckMemberOnline();
                        }
                    } else {
                        m_timeoutCount = 0;
                        m_isNeedCheckOnline = 0;
                    }
                }
                // Frame 2 is sent even after a timeout. Members waiting in emMbrWaitHeadFrame2
                // would otherwise sit out their 5000 ms wait.
                synchronized (crFrame) {
                    mSyncFrameState = TMsgState_SyncFrame.emHeadSEndFrame2;
                }
                sendSyncFrame(true, false);
            }
        }
        if (ismember()) {
            // A member in the reset state sends hello 6 at most once per second.
            if (mIsNeedResetSync) {
                long tick = sa.GetTickCount();
                if (tick - mLastTick2 > 1000) {
                    mLastTick2 = tick;
                    sendSmSyncHello(6);
                }
            }
            // wait for the head's frame
            synchronized (crFrame) {
                // A member waits only while the head's frame is not ahead of its own. A wake after
                // more than 1500 ms counts as a timeout, and two in a row set mIsNeedResetSync.
                // Any shorter wake clears the count.
                if (mHeadFrameNo <= mFrameNo) {
                    mSyncFrameState = TMsgState_SyncFrame.emMbrWaitHeadFrame1;
                    try {
                        long startTick = sa.GetTickCount();
                        crFrame.wait(2000);
                        long elapsed = sa.GetTickCount() - startTick;
                        if (elapsed > 1500) {
                            mSyncTimeoutCount++;
                            if (mSyncTimeoutCount >= 2 && !mIsNeedResetSync) {
                                sa.ps("NEED RESET SYNC!!!");
                                mIsNeedResetSync = true;
                            }
                        } else {
                            mSyncTimeoutCount = 0;
                        }
                        if (elapsed > 100) {
                            sa.ps("d9:[%d]MBR WAIT HEAD TIMEOUT = %d headframe=%d ", mFrameNo,
                                    elapsed, mHeadFrameNo);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A received head frame is applied at most once. The flag is cleared under the same
            // lock that guards the frame.
            synchronized (mTCM_syncFrame) {
                if (mIsRecvHeadSyncFrame) {
                    mIsRecvHeadSyncFrame = false;
                    sync.TCM_SyncFrame frame = mTCM_syncFrame;
                    if (frame.frame.FrameNo > mFrameNo + 1) {
                        sa.ps("FOUND  STEP  FRAME !!!!  cur=[%d] new=[%d] ", mFrameNo,
                                frame.frame.FrameNo);
                    }
                    // mFrameNo only moves forward. A gap of more than one frame is logged but
                    // accepted.
                    if (frame.frame.FrameNo > mFrameNo) {
                        mFrameNo = frame.frame.FrameNo;
                    }
                    mFrameTick = frame.frame.FrameTick;
                    mcvSyncFrame(frame);
                }
            }
            updateFrameTex();
            // The flag is cleared before replying, so each request gets a single reply.
            if (m_IsNeedReplySync) {
                m_IsNeedReplySync = false;
                synchronized (crFrame) {
                    mWaitBeginFrameNo = mFrameNo;
                    mSyncFrameState = TMsgState_SyncFrame.emMbrSendFrame1;
                }
                sendSyncFrame(false, false);
                synchronized (crFrame) {
                    if (mSyncFrameState == TMsgState_SyncFrame.emMbrSendFrame1) {
                        mSyncFrameState = TMsgState_SyncFrame.emMbrWaitHeadFrame2;
                        try {
                            long startTick = sa.GetTickCount();
                            crFrame.wait(5000);
                            long elapsed = sa.GetTickCount() - startTick;
                            if (elapsed > 100) {
                                sa.ps("d9:[%d]mbr wait2 head timeout=%d waitno=%d ", mFrameNo,
                                        elapsed, mWaitBeginFrameNo);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * This wakes one member blocked on crFrame in SyncFrame and clears the reset and swap state.
     */
    void clearMbrWait() {
        mIsNeedResetSync = false;
        mSyncTimeoutCount = 0;
        synchronized (crFrame) {
            crFrame.notify();
        }
        synchronized (crSwap) {
            mSyncSwapHeadBoxNo = 0;
            mLastDviHead = 0;
        }
        mIsNeedResetSync = false;
    }


    /**
     * This returns true only in surfaceOk. After a reset it rebinds the EGL main surface, but only
     * when a renderer exists. Other states skip the frame.
     */
    boolean checkSurface() {
        if (mSurfaceState == SurfaceState.surfaceNeedReset) {
            if (mMcvRender != null) {
                getEglHelper().initMainSurface(mSurfaceHolder.getSurface());
            }
            refreshCanvas();
            mSurfaceState = SurfaceState.surfaceOk;
        }
        if (mSurfaceState == SurfaceState.surfaceResized) {
            refreshCanvas();
            mSurfaceState = SurfaceState.surfaceOk;
        }
        if (mSurfaceState == SurfaceState.surfaceOk) {
            return true;
        }
        return false;
    }

    //-----------------------------------------------------------------
    public void onDrawFrame(GL10 gl) {

        if (!checkSurface()) {
            return;
        }
        // The play-lock screen replaces drawing only 15 s after mStartTick. Before that, drawing
        // goes on as normal.
        if (getMcsvr().isPlayLock()) {
            if (sa.GetTickCount() - mStartTick > 15000) {
                drawPlayLock();
                return;
            }
        }


        if (mBmpMcnet != null) {
            if (mInRgbShot) {
                BeginFrame();
                DrawFrame_RgbShot(gl);
                EndFrame();
                procMsg();
                return;
            }
            synchronized (mDrawLock) {
                onDrawBmpMcnet();
            }
            UpdateFrame();
            checkTmpMcv();
            procMsg();
            return;
        }

        // While the surface is not ready, frames and messages are still processed, and a 10 ms
        // sleep keeps the loop from running flat out.
        if (!mIsSurfaceOk) {
            if (mFrameNo % 100 == 0) {
                sa.dbg("found not surface ok!");
            }
            UpdateFrame();
            checkTmpMcv();
            procMsg();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }
        // main draw---------------------------------

        if (mIsNeedInitFBO1 == 1) {
            mIsNeedInitFBO1 = 0;
            initFBOParam1();
            initFBO1();
        } else if (mIsNeedInitFBO1 == 2) {
            mIsNeedInitFBO1 = 0;
            initFBO1();
        }

        if (mIsDrawAll) {
            onDrawFrame_FBO(gl);
        } else {
            onDrawFrame_Std(gl);
        }
        checkTmpMcv();
    }

    public void onDrawFrame_Std(GL10 gl) {
        if (mIsNeedResetMcnetSend) {
            mIsNeedResetMcnetSend = false;
            resetMcnetSend();
        }
        // After 1500 ms in black every frame is skipped with a 50 ms sleep. Before that, drawing
        // continues.
        if (mIsEnterBlack) {
            if (sa.GetTickCount() - mEnterBlackTick > 1500) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }
        }


        // main draw--------------------------------
        mIsDrawPreview = false;
        mInTmpDraw = false;
        synchronized (mDrawLock) {
            onDrawFrameMain(gl);
        }

        // update mcnet draw ----------------------
        if (mIsMcNet) {
            // Before the first synced frame the preview is drawn at most once every 5 s.
            if (mFrameNo == 0) {
                long tick = sa.GetTickCount();
                if (tick - mLastDraw2tick > 5000) {
                    mLastDraw2tick = tick;
                    mIsDrawPreview = true;
                    onDrawFrame2(gl);
                }
            } else {
                // The preview interval is 20 frames, 30 in bind mode, or 2 while mShowMcnet is
                // set.
                int zz = 20;
                if (getSyncPlayMode() == sync.TSyncPlayMode.emSyncPlayBind) {
                    zz = 30;
                }
                if (mShowMcnet) {
                    zz = 2;
                }
                // The mFrameNo < mLastDraw2FrameNo test catches the counter restarting at 0 after
                // a sync re-init. Example: last preview at 40 with zz 20 gives the next at 60.
                if ((mFrameNo < mLastDraw2FrameNo) || ((mFrameNo - mLastDraw2FrameNo) >= zz)) {
                    mLastDraw2FrameNo = mFrameNo;
                    mIsDrawPreview = true;
                    onDrawFrame2(gl);
                }
            }
        } else {
            // The value 1 becomes 2, so one screenshot request draws one preview.
            if (msg_screenshot == 1) {
                msg_screenshot = 2;
                mIsDrawPreview = true;
                onDrawFrame2(gl);
            }
        }

    }

    //---------------------------------------------
    public static int msg_screenshot;

    public void setNeedCopyRectFBO1(TGtRect srcrect, TGtRect destrect) {
        // A null source turns the copy off and leaves the stored rects unchanged.
        if (srcrect == null) {
            mIsNeedCopyRect = false;
            return;
        }
        mIsNeedCopyRect = true;
        mCopySrcRect.set(srcrect);
        mCopyDestRect.set(destrect);
    }



}

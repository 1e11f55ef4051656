package com.ralroren.mcsvr;
import java.util.ArrayList;

public class McvPlayer implements UDPHelper.IUDPRecvFunc {
    private static boolean mIsSurfaceOk;

    private static IMcSvrActivity mcsvr;

    private LedSet.TLedSet m_ledset;

    private int      mBoxno;
    private float    mBright;
    private boolean mIsSyncSingle;
    private boolean mIsMcNet;           // mcNet mode

    private McCast   mMcCast;

    private VideoPlayMode mVideoPlayMode;

    boolean     mIsNoFps;
    private int mDefaultStatePosY; // default printState Y pos

    private float fps;

    TPlayerStateBind m_bindstate;
    protected UDPHelper m_udp;

    private long mFrameNo;
    private long fps_t1;
    private int fps_count;

    private long mPlayerStartTick;

    private long mLastCheckConnectHeadTick;

    String m_headIP;

    int m_synccount;
    int m_curSyncCount;

    long mLastHeadHelloTick;
    private boolean mIsSendMbrFirstHello, mIsNeedResetMcnetSend;
    private boolean mIsRestartPlayerForSync;

    sync.TSyncInitState mSyncInitState;
    ArrayList<sync.TSyncBoxInfo> m_syncBoxList;

    private Object crSwap;
    private Object crVTick;
    private boolean mIsUseSwapDVI;
    long mSyncStartTick;
    private long mSyncSwapVSyncTick;
    private long mSyncSwapFrameNo;
    private String mSyncStateMess;

    static class TDviHead {
        int boxno;
        long vmax, vmin;
    }

    static class TmpSwapData {
        long[] v = new long[64];        // box vsync ticks
        long[] b = new long[64];        // sorted ticks, then shifted by one frame
        int[] a = new int[64];          // -1 while not yet sorted
        int[] oldno = new int[64];
        int[] boxno = new int[64];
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

    public long getPlayerStartTick() {
        return mPlayerStartTick;
    }

    public boolean isSyncInitOk() {
        return mSyncInitState == sync.TSyncInitState.emSyncInitOk;
    }

    void ShowSyncState() {
        if(!g.ishead() && !g.ismember())
            return;
        // A program mismatch is shown before any sync state; the ok state shows nothing.
        if (m_bindstate == TPlayerStateBind.psbindFail_badmcv)
        {
            printState(sa.en2("无法拼接：节目不一致", "Bad program! upload it again."), 8.0F, mDefaultStatePosY);
        } else {
            if (mSyncInitState == sync.TSyncInitState.emSyncInitOk)
            {

            } else if (mSyncInitState == sync.TSyncInitState.emSyncInitFail){
                printState(mSyncStateMess, 8.0F, mDefaultStatePosY);
            } else {
                if(ishead())
                    printState(sa.en2("正准备同步...", "Preparing Sync..."), 8.0F, mDefaultStatePosY);
                if(ismember())
                    printState(sa.en2("正等待同步...", "Wating Sync..."), 8.0F, mDefaultStatePosY);
            }
        }
    }

    void RefreshFPS()
    {
        long now;
        int diff = 5000;
        // fps 0 means no value yet. resetFPS sets it to 0, so after a reset the 1 s interval is
        // used again.
        if(fps == 0)
            diff = 1000;        // shorter interval until the first fps value
        now = sa.GetTickCount();
        fps_count++;
        if(fps_t1 == 0)
            fps_t1 = now;
        else if(now - fps_t1 > diff)
        {
            // E.g. 300 frames over 5000 ms gives 60.0. The first window also counts the call that
            // set fps_t1.
            fps = (float) (fps_count * 1000) / (float)(now - fps_t1);
            if(!mIsNoFps) {
                if(mIsMcNet && mMcCast != null)
                    sa.ps("d9:fps=%.2f  net_fps=%.2f", fps, mMcCast.getsendfps());
                else
                    sa.ps("d9:fps=%.2f", fps);
            }
            fps_t1 = now;
            fps_count = 0;
        }
    }


    int fpsX, fpsY;
    StringEx msgfps = new StringEx();

    void DrawFPS()
    {
        msgfps.format("%d %df m%d", mFrameNo, (int)getFps(), mVideoPlayMode.ordinal());
        printTxt(msgfps, fpsX, fpsY);
    }

    void resetFPS()
    {
        fps = 0;
        fps_t1 = fps_count = 0;
    }

    void senddata(byte[] buf, int len)
    {
        if(m_udp == null)
            return;
        // The head broadcasts to all boxes on port 7770. A member sends only to the head, once its
        // IP is known from a tag 0 hello.
        if (ishead())
        {
            m_udp.broad(7770, buf, len);
        } else if (ismember())
        {
            if(m_headIP.length() > 0)
                m_udp.send(m_headIP, 7770, buf, len);
        }
    }

    void senddata(byte[] buf, int len, String to)
    {
        if(m_udp == null)
            return;
        m_udp.send(to, 7770, buf, len);
    }

    void sendSyncHello(int tag)
    {
        byte[] buf;
        sync.TCM_SyncHello p = mTCM_syncHello;

        p.head.cmd = 7001;
        p.head.len = p.length();

        p.tag = tag;
        p.ver = 2600;
        // A member rejects the hello unless ver, dvimode and autosize equal its own.
        p.dvimode = mIsMcNet ? 0 : 1;      // 0 mcnet  1 dvi
        p.autosize = 0;
        if(m_ledset != null)
            p.autosize = m_ledset.defaultFillMode.ordinal();
        p.bright = mBright;
        p.single = (byte) (mIsSyncSingle ? 1 : 0);

        buf = BufMgr.getSendBuf();
        p.CopyToBuf_C(buf, 0);
        senddata(buf, p.head.len);
    }

    sync.TCM_SyncHello mTCM_syncHello;
    sync.TCM_SyncHello mTCM_syncHello2;

    void onRecvSyncHello(byte[] data, int index, String ip)
    {
        // Starts at 2 because a dvimode mismatch below leaves it unchanged; the head maps tag 2 to
        // psbindFail_baddvi.
        int errtag = 2;		// 0 means accepted, else error tag
        int autosize, dvimode, ver;
        sync.TCM_SyncHello p;

        p = mTCM_syncHello2;
        p.getFromBuf(data, index);
        // Only members answer a head hello; a head seeing tag 2 just logs it.
        if(!ismember()) {
            if(ishead() && p.tag == 2)
            {
                sa.ps("head re hello !");
                return;
            }
            return;
        }
        sa.ps("recv head hello[%d]: %s", p.tag, ip);

        clearMbrWait();

        mLastHeadHelloTick = sa.GetTickCount();
        mLastCheckConnectHeadTick = sa.GetTickCount();

        // Tag 2 is a repeated head hello. The first reply is tag 6, which the head treats as a
        // member reconnect; later replies are 0.
        if(p.tag == 2)
        {
            if(mIsSendMbrFirstHello)
            {
                sendSmSyncHello(0);
            } else
            {
                mIsSendMbrFirstHello = true;
                sendSmSyncHello(6);
            }
        } else if(p.tag == 0)
        {
            m_headIP = ip;

            autosize = 0;
            if(m_ledset != null)
                autosize = m_ledset.defaultFillMode.ordinal();
            dvimode = mIsMcNet ? 0 : 1;
            ver = 2600;
            if(ver != p.ver)
            {
                m_bindstate = TPlayerStateBind.psbindFail_badver;
                errtag = 1;
            } else if(dvimode != p.dvimode)
            {
                m_bindstate = TPlayerStateBind.psbindFail_baddvi;
            } else if(autosize != p.autosize)
            {
                m_bindstate = TPlayerStateBind.psbindFail_autosize;
                errtag = 3;
            } else
            {
                errtag = 0;
            }
            // take the head's settings
            setSyncSingle((p.single & 1) != 0);
            setBright(p.bright);

            if(!mIsSendMbrFirstHello) {
                mIsSendMbrFirstHello = true;
            }
            sendSmSyncHello(errtag);
        } else
        {
            // Any other tag flags the mcNet sender for reset; in DVI mode it does nothing.
            if(mIsMcNet)
                mIsNeedResetMcnetSend = true;
        }
    }

    sync.TSM_SyncHello mTSM_syncHello;
    sync.TSM_SyncHello mTSM_syncHello2;

    private int msg_IsSyncInitOk;
    private int msg_helloerror;

    void sendSmSyncHello(int tag)
    {
        sync.TSM_SyncHello p = mTSM_syncHello;
        byte[] buf;

        p.head.cmd = 7002;
        p.head.len = p.length();
        // Mode 2 is the only mode onRecvSmSyncHello acts on.
        p.mode = 2;
        p.tag = tag;
        p.boxno = mBoxno;

        buf = BufMgr.getSendBuf();
        sa.ps("d9: send sm hello %d to %s", tag, m_headIP);
        p.CopyToBuf_C(buf, 0);
        senddata(buf, p.head.len);
    }

    // index of the box with this IP, or -1
    int findSyncBox(String ip)
    {
        int i, r;
        synchronized (m_syncBoxList) {
            for (i = 0; i < m_syncBoxList.size(); i++) {
                if (m_syncBoxList.get(i).IP.equals(ip))
                {
                    return i;
                }
            }
            r = -1;
        }
        return r;
    }

    void onRecvSmSyncHello(byte[] data, int index, String ip)
    {
        sync.TSM_SyncHello p;
        int i, j;
        boolean b;

        if(!ishead()) return;

        p = mTSM_syncHello2;
        p.getFromBuf(data, index);

        sa.ps("recv sm hello[%d] from %s mode=%d", p.tag, ip, p.mode);

        if(p.mode == 2)
        {
            if(p.tag != 0)
            {
                msg_helloerror = p.tag;
                // Tags 6 and 7 are reconnect notices, not bind errors, so they do not set state 4.
                if((p.tag != 6) && (p.tag != 7))
                    msg_IsSyncInitOk = 4;

                switch (p.tag)
                {
                    case 1:
                        m_bindstate = TPlayerStateBind.psbindFail_badver;
                        break;
                    case 2:
                        m_bindstate = TPlayerStateBind.psbindFail_baddvi;
                        break;
                    case 3:
                        m_bindstate = TPlayerStateBind.psbindFail_autosize;
                        break;
                    case 6:
                    case 7:
                        sa.ps("FOUND MBR Reconnect !! " + ip);
                        long l1 = sa.GetTickCount();

                        b = false;
                        // Tag 7 while synced restarts the player. So does any reconnect more than
                        // 3 s after sync start, outside the hello phase.
                        if(p.tag == 7 && mSyncInitState == sync.TSyncInitState.emSyncInitOk)
                        {
                            sa.ps("found mbr reboot, restart sync ! " + ip);
                            b = true;
                        } else if(mSyncInitState == sync.TSyncInitState.emSyncInitHello)
                        {
                            sa.ps("in hello , continue.");
                        }  else {
                            if(mSyncStartTick != 0) {
                                if (l1 - mSyncStartTick > 3000) {
                                    // member came back more than 3 s after sync start: restart the player
                                    sa.ps("restart!!!");
                                    b = true;
                                }
                            }
                        }
                        if(b)
                        {
                            // The flag lets only one delayed restart be scheduled; later
                            // reconnects only log.
                            if(!mIsRestartPlayerForSync) {
                                sa.ps("need restart MP.");
                                mIsRestartPlayerForSync = true;
                                // Restart runs on its own thread after 3 s, so the receive path
                                // returns at once.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(3000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        mcsvr.restartPlayer();
                                    }
                                }).start();
                            } else
                                sa.ps("already restart player!");
                        }
                        return;
                    default:
                        m_bindstate = TPlayerStateBind.psbindFail_other;
                        break;
                }
                return;
            }

            i = findSyncBox(ip);
            if(i >= 0)
            {
                if(m_syncBoxList.get(i).checkonline != 2) {
                    sa.ps("d9:found mbr idx=%d set online", i);
                    m_syncBoxList.get(i).checkonline = 2;

                    // is all ok ?
                    j = 0;
                    synchronized (m_syncBoxList) {
                        for (i = 0; i < m_syncBoxList.size(); i++) {
                            if (m_syncBoxList.get(i).checkonline == 2) {
                                j++;
                            }
                        }
                    }
                    // Once every expected box reports online, sync command 106 is sent with 1 for
                    // mcNet and 2 for DVI.
                    if(j >= m_synccount)
                    {
                        sa.ps("found mbr all is ok! count=%d", j);

                        setSyncCount(m_syncBoxList.size());
                        if(mIsMcNet)
                        {
                            sendSyncCmd(106, 1);
                        } else {
                            sendSyncCmd(106, 2);
                        }
                    }
                } else {
                    // repeated init-ok report
                    sa.ps("found mbr is sync init ok." + ip);
                }
                return;
            }
            sa.ps("Recv Member to addlist:%s", ip);
            sync.TSyncBoxInfo boxinfo = new sync.TSyncBoxInfo();
            boxinfo.mode = sync.TSyncRole.emSyncMember;
            boxinfo.IP = ip;
            // A box first seen here counts as online at once.
            boxinfo.checkonline = 2;
            boxinfo.boxno = p.boxno;

            m_syncBoxList.add(boxinfo);

            m_curSyncCount++;

            // A box joining after sync is complete is brought in by resending 106 and then, 20 ms
            // later, a sync shot to that box alone.
            if(mSyncInitState == sync.TSyncInitState.emSyncInitOk) {
                sa.ps("reconnect sync.");
                if(mIsMcNet)
                    sendSyncCmd(106, 1);
                else
                    sendSyncCmd(106, 2);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendSyncShot(ip);
            }
            // Reaching the expected count before sync is complete only sets state 1; 106 is not
            // sent here.
            if(m_syncBoxList.size() >= m_synccount)
            {
                setSyncCount(m_syncBoxList.size());
                if(mSyncInitState != sync.TSyncInitState.emSyncInitOk) {
                    if(mIsMcNet)
                        mIsNeedResetMcnetSend = true;
                    sa.ps("sync hello end !");
                    msg_IsSyncInitOk = 1;
                }
            }
        }
    }

    void onRecvSyncFrame(byte[] data, int index, String ip)
    {
        // Frames are dropped until the surface is ready.
        if(!mIsSurfaceOk) return;
        // mTCM_syncFrame is one shared object reparsed for each packet, so parsing and handling
        // stay under its lock.
        synchronized (mTCM_syncFrame) {
            sync.TCM_SyncFrame p;
            p = mTCM_syncFrame;
            p.getFromBuf(data, index);
            // Tag bit 0 set goes to the member path, clear to the head path.
            if ((p.frame.tag & 1) != 0) {
                onRecvSyncFrameMember(p, ip);
            } else {
                onRecvSyncFrameHead(p);
            }
        }
    }

    // for mbr && head to recv syncframe
    sync.TCM_SyncFrame mTCM_syncFrame;

    int mSyncSwapCount;

    // fills r with the box whose vsync spread over one frame is smallest; false if no box ticks
    boolean getDviHeadBoxNo(TDviHead r)
    {
        long dv;
        long maxticks;
        int  max;
        int  i, cnt, sCnt, tmp;
        int  chkNo;                         // boxno
        long t1, gap;

        if(tv == null)
            tv = new TmpSwapData();

        sCnt = 0;
        t1 = sa.GetTickCount();
        for(i = 0; i < m_synccount && i < mSyncBoxVTick.length; i++) {
            if(mSyncBoxVTick[i] != 0) {
                // b and boxno hold every tick twice, so at most 32 ticking boxes fit in the 64
                // entries; one more makes the search give up.
                if(sCnt >= tv.b.length / 2)
                    return false;
                if(t1 - mSyncBoxVTick[i] > 17) {    // tick is older than one frame, move it forward
                    gap = t1 - mSyncBoxVTick[i];
                    // Moves the tick forward by whole 17 ms frames and keeps its phase; e.g.
                    // t1=1000, tick 960: gap 40 is cut to 34, giving 994.
                    tv.v[sCnt] = mSyncBoxVTick[i] + gap - gap % 17;
                    // Box numbers are 1-based, the index + 1 rule of mSyncBoxVTick.
                    tv.oldno[sCnt] = i + 1;
                    sa.ps("d9:[%d]=%d ~", sCnt, tv.v[sCnt]);
                } else {
                    tv.v[sCnt] = mSyncBoxVTick[i];
                    tv.oldno[sCnt]  = i + 1;
                    sa.ps("d9:[%d]=%d ", sCnt, tv.v[sCnt]);
                }
                sCnt++;
            }
        }
        if(sCnt > tv.b.length / 2) return false;
        if(sCnt == 0)
            return false;

        cnt = sCnt;
        for(i = 0; i < cnt; i++) {
            tv.a[i] = -1;		// empty
            tv.b[i] = 0;             // empty
            tv.boxno[i] = 0;
        }

        // sort ticks ascending
        for(cnt = 0; cnt < sCnt; cnt++)
        {
            max = -1;
            maxticks = 0;

            for(i = 0; i < sCnt; i++)
            {
                // a marks entries already taken. Each pass picks the smallest untaken tick, and
                // one is always left, so max is never -1 at the store below.
                if(tv.a[i] < 0)
                {
                    if((max < 0) || (tv.v[i] < maxticks))
                    {
                        max = i;
                        maxticks = tv.v[i];
                    }
                }
            }
            tv.a[max] = 1;
            tv.b[cnt] = maxticks;
            tv.boxno[cnt] = tv.oldno[max];
        }
        // Appends each sorted tick again one frame (17 ms) later, so a window of cnt entries can
        // wrap across the frame boundary; e.g. ticks 0,2,15 become 0,2,15,17,19,32.
        for(i = cnt; i < cnt * 2; i++)
        {
            tv.b[i] = tv.b[i - cnt] + 17;
            tv.boxno[i] = tv.boxno[i - cnt];
        }

        // find min max
        tmp = 0;
        // Window 0 is the starting guess; a later window replaces it only when strictly narrower,
        // so ties keep the earliest.
        chkNo = tv.boxno[cnt - 1];
        dv = tv.b[cnt - 1] - tv.b[0];
        // Window i spans b[i]..b[cnt-1+i]. For 0,2,15 the spreads are 15, 15 and 4, so i=2 wins
        // with vmin 15, vmax 19 and the box whose tick was 2.
        for(i = 1; i < cnt; i++)
        {
            if(tv.b[cnt-1+i] - tv.b[i] < dv)
            {
                tmp = i;
                chkNo = tv.boxno[cnt-1+i];
                dv = tv.b[cnt-1+i] - tv.b[i];
            }
        }
        sa.ps("d9:getdvihead box=%d dv=%d", chkNo, dv);

        r.boxno = chkNo;
        r.vmin = tv.b[tmp];
        r.vmax = tv.b[cnt-1+tmp];
        return true;
    }

    void syncSwap1()
    {
        if(mFrameNo == 0) return;
        if(ismember()) {
            sendSyncSwap(g.getFrameNo(), 1);
            synchronized (crSwap) {
                try {
                    long tick = sa.GetTickCount();
                    // Waits at most 50 ms for a notify on crSwap; more than 48 ms elapsed is
                    // logged as a timeout.
                    crSwap.wait(50);
                    if (sa.GetTickCount() - tick > 48)
                        sa.ps("[%d]mbr wait swap timeout!", g.getFrameNo());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if(ishead())
        {
            synchronized (crSwap) {
                // The head waits only while fewer than the minimum number of swaps have arrived,
                // then sends its own swap with tag 2.
                if (mSyncSwapCount < g.getMinSyncCount()) {
                    try {
                        long tick = sa.GetTickCount();
                        crSwap.wait(50);
                        if (sa.GetTickCount() - tick > 48)
                            sa.ps("[%d]head wait swap timeout!", g.getFrameNo());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            sendSyncSwap(g.getFrameNo(), 2);
        }
    }

    long[] mSyncBoxVTick;		// box_i is 1 ~ count , index is 0 ~ count-1

    TmpSwapData tv;

    // dvimode only .
    void syncSwapDVI()
    {
        // mIsUseSwapDVI gates the timed DVI swap.
        if(mIsUseSwapDVI)
            syncSwapDVI1();
    }

    // dvimode only .
    void syncSwapDVI1()
    {
        long diff;

        if(mFrameNo == 0) return;

        if(ishead() || ismember())
        {
            synchronized (crSwap) {
                // Waits up to 30 ms, and only while the swap for the current frame has not
                // arrived.
                if (mSyncSwapFrameNo < mFrameNo) {
                    try {
                        sa.ps("d9:wait swap");
                        long tick = sa.GetTickCount();
                        crSwap.wait(30);
                        if (sa.GetTickCount() - tick > 20)
                            sa.ps("[%d]wait swap timeout!", g.getFrameNo());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            synchronized (crVTick) {
                diff = sa.GetTickCount() - mSyncSwapVSyncTick;
            }
            // keep the swap away from the edges of the 17 ms frame since the last vsync
            if (diff >= 15 && diff < 19) {
                usleep(4000);
                sa.ps("d9: sleep2");
            } else if (diff >= 0 && diff <= 3) {
                usleep(2000);
            }
        }
    }
}

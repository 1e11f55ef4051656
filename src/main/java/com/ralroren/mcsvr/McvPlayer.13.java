package com.ralroren.mcsvr;

import android.graphics.Typeface;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class McvPlayer implements UDPHelper.IUDPRecvFunc {
    private static McvFontPool m_fontpool = null;
    private static List<FontInfo> fontlist = new ArrayList<>();
    private int mCanvasWidth, mCanvasHeight;             // 画布宽度
    private boolean mIsDebug;                   // 是否显示Debug
    private boolean mIsDebugAni;


    private boolean mIsMcNet;       //该任务是从MCNET远程传来的还是本地的

    private LedSet.TLedSet m_ledset;
    private int mBoxno;
    private float mBright;

    enum TPlayerStateBind {
        psbindNull,
        psbinding,
        psbindOk,
        psbindFail_badver,
        psbindFail_baddvi,
        psbindFail_autosize,
        psbindFail_badmcv,
        psbindFail_other,
    }

    sync.TSyncRole m_syncrole;
    sync.TSyncPlayMode m_syncPlayMode;

    sync.TSyncInitState mSyncInitState;        //是否有同步或单机

    ArrayList<sync.TSyncBoxInfo> m_syncBoxList;

    private ArrayList<Mcv> m_mcvlist;
    protected UDPHelper m_udp;
    private String m_fontDir;  // 字体存放目录
    private int mDefaultStatePosY;

    private VideoPlayMode mVideoPlayMode;

    boolean mIsNoFps;

    TPlayerStateBind m_bindstate;

    private long mFrameNo;

    int fpsX, fpsY;

    private sync.TCM_SyncCmd mTCM_syncCmd;
    private sync.TCM_SyncItemCmd mTCM_syncItemCmd;

    private int mInitDelayMs;
    private float mSendDelayMs;        //同步回放多机数据时，每个机器相比大机要提前的数据

    private long mLastSendClockTick;
    public Queue<McvPlayer.TShowMessage> mMessage;
    private boolean mIsMsgBox;
    private String mMsgBoxMess;

    private long mMsgBoxBeginTick;
    private int mMsgBoxTimeOut;
    private boolean mIsClearCurMess;

    private boolean mIsEnterBlack;
    private long mEnterBlackTick;

    class TShowMessage {
        String msg;
        int timeout;
    }

    private Object crBright;
    private boolean mIsShowFPS;
    private boolean mIsMessVisible;
    TTmpText m_tmpText;

    /**
     * A queued player message, where the meaning of n1..n4, obj, s1 and s2 depends on msg.
     */
    static class TPlayerMsg {
        long beginframeno;
        int msg;
        int n1;
        int n2;
        int n3;
        int n4;
        Object obj;
        String s1;
        String s2;
    }


    /**
     * Handles queued Mcv start/stop, play-mode and shot messages. Every case ends in break, so one
     * message affects only its own case.
     */
    private void procMsg1(TPlayerMsg tmsg) {
        switch (tmsg.msg) {
            case 3001: {
                sa.ps("d9: msg mcv start");
                int winno = tmsg.n1;
                // Only windows 0..15 are accepted.
                if (winno < 0 || winno >= 16) {
                    sa.ps("BAD WINNO " + winno);
                    break;
                }
                int remotestart = tmsg.n2;
                int crc = tmsg.n3;
                String xml = tmsg.s1;
                Mcv mcv = m_mcvlist.get(winno);
                if (mcv != null) {
                    sa.ps("d9: m1");
                    // A slot is kept only when the xml text is identical and the crc is 0 or
                    // matches. Any other case falls through to release and replace it.
                    if (mcv.getMcvXml().equals(xml) && (crc == 0 || crc == mcv.crc)) {
                        // A remote start only marks the already loaded Mcv as started. It is not
                        // restarted.
                        if (remotestart == 1) {
                            sa.ps("d9: m3");
                            mcv.setResState(sync.TSyncResState.stObjStartOk);
                            break;
                        }
                        // The local restart happens only when this box is head or member and the
                        // Mcv is not being released. Otherwise the old Mcv is released and rebuilt
                        // below.
                        if (!mcv.isReleasing() && (g.ishead() || g.ismember())) {
                            sa.ps("[%d]re mcv start!", g.getFrameNo());
                            if (mcv.isStartOk()) {
                                setStopExec(true);
                                mcv.stop();
                                setStopExec(false);
                            }
                            mcv.start();
                            sendSyncSmMcvStart(0, winno);
                            m_bindstate = TPlayerStateBind.psbindOk;
                            break;
                        }
                    }
                    // The screen is locked for 500 ms so the release and reload are not seen on
                    // screen.
                    setLockScreenTmp(true, 500);
                    sa.ps("d9: m5");
                    mcv.release();
                }
                sa.ps("d9: m6");
                mcv = new Mcv();
                mcv.setMcvNo(winno);
                // The slot is swapped under the list lock because other methods iterate m_mcvlist
                // while holding it.
                synchronized (m_mcvlist) {
                    m_mcvlist.set(winno, mcv);
                }
                // A fresh load needs a non-zero crc that matches the loaded Mcv, while reuse above
                // also accepts crc 0. On failure the broken Mcv stays in its slot and its start
                // failure is still reported.
                if (!mcv.LoadMcvFromXml(xml) || crc == 0 || mcv.crc != crc) {
                    sa.ps("m6a: Load Mcv Failed ! " + xml);
                    sendSyncSmMcvStart(-1, winno);
                    mcv.setResState(sync.TSyncResState.stObjStartFail);
                    m_bindstate = TPlayerStateBind.psbindFail_badmcv;
                    break;
                }
                sa.ps("d9: m7");
                mcv.start();
                sendSyncSmMcvStart(0, winno);
                sa.ps("d9: m8");
                m_bindstate = TPlayerStateBind.psbindOk;
                break;
            }

            case 3002: {
                sa.ps("d9: msg mcv stop");
                int winno = tmsg.n1;
                int remote = tmsg.n2;
                int crc = tmsg.n3;
                if (winno < 0 || winno >= 16) {
                    sa.ps("BAD WINNO " + winno);
                    break;
                }
                String mcvxml = tmsg.s1;
                // A stop is applied only while sync is active. Without sync this message is
                // ignored.
                if (!isSyncNull()) {
                    sa.ps("d9: msg mcv stop2");
                    //停止
                    synchronized (m_mcvlist) {
                        Mcv mcv = m_mcvlist.get(winno);
                        if (mcv != null) {
                            mcv.release();
                            setMcvNull(winno);
                        }
                    }
                }
                break;
            }
            case 3003: {
                sync.TSyncPlayMode[] playModes = sync.TSyncPlayMode.values();
                sync.TSyncRole[] roles = sync.TSyncRole.values();
                // The ordinals are range-checked before indexing values(). Otherwise a bad packet
                // would throw ArrayIndexOutOfBoundsException.
                if (tmsg.n1 < 0 || tmsg.n1 >= playModes.length || tmsg.n2 < 0 || tmsg.n2 >= roles.length) {
                    sa.ps("BAD PLAYMODE " + tmsg.n1 + " " + tmsg.n2);
                    break;
                }
                m_syncPlayMode = playModes[tmsg.n1];
                m_syncrole = roles[tmsg.n2];
                // Without sync there is nothing to wait for, so init counts as done at once.
                if (isSyncNull()) {
                    mSyncInitState = sync.TSyncInitState.emSyncInitOk;
                }
                sa.ps("d9: sync change playmode: %s %s", m_syncPlayMode.toString(), m_syncrole.toString());
                if (isheadSame()) {
                    sendSameShot();
                }
                break;
            }
            case 3004: {
                if (ismemberSame()) {
                    procSamePos((sync.TCM_SyncPos) tmsg.obj);
                    break;
                }
                ismember();
                break;
            }
            case 3008: {
                TTmpText text = m_tmpText;
                if (text == null) {
                    break;
                }
                Mcv mcv = createTmpMcvByTmpText(text);
                if (mcv != null) {
                    playMcv(mcv, mcv.m_mcvno);
                }

                break;
            }
            case 3009:
                startRgbShot1(tmsg.n1, tmsg.n2);
                break;
            case 3010:
                stopRgbShot1();
                break;
            default:
                break;
        }

    }

    public void sendSyncCmd(final int cmd, int tag) {
        int n1 = 0;
        // Command 106 carries the video play mode ordinal in n1 and clears every box's sync-start
        // flag so boxes can confirm again.
        if (cmd == 106) {
            n1 = mVideoPlayMode.ordinal();

            synchronized (m_syncBoxList) {
                for (int i = 0; i < m_syncBoxList.size(); i++) {
                    m_syncBoxList.get(i).isSyncStart = false;
                }
            }
        }
        sendSyncCmd(cmd, tag, n1, 0, 0L, 0L, "");
    }

    public void sendSyncCmd(final int cmd, int tag, float f1, float f2) {
        // All overloads share mTCM_syncCmd, and the lock keeps two senders from mixing fields in
        // one packet.
        synchronized (mTCM_syncCmd) {
            mTCM_syncCmd.head.cmd = 7006;
            mTCM_syncCmd.head.len = mTCM_syncCmd.length();
            mTCM_syncCmd.cmd = cmd;
            mTCM_syncCmd.tag = tag;
            mTCM_syncCmd.n1 = 0;
            mTCM_syncCmd.n2 = 0;
            mTCM_syncCmd.n3 = 0;
            mTCM_syncCmd.n4 = 0;
            mTCM_syncCmd.f1 = f1;
            mTCM_syncCmd.f2 = f2;
            mTCM_syncCmd.scmd = "";
            byte[] buf = BufMgr.getSendBuf();
            mTCM_syncCmd.CopyToBuf_C(buf, 0);
            senddata(buf, mTCM_syncCmd.head.len);
        }
    }

    /**
     * This overload only fills the header. The caller's command object is not locked.
     */
    public void sendSyncCmd(sync.TCM_SyncCmd cmd) {
        cmd.head.cmd = 7006;
        cmd.head.len = cmd.length();


        byte[] buf = BufMgr.getSendBuf();
        cmd.CopyToBuf_C(buf, 0);
        senddata(buf, cmd.head.len);
    }

    public void sendSyncCmd(final int cmd, int tag, int n1, int n2, long n3, long n4, String scmd) {
        synchronized (mTCM_syncCmd) {
            mTCM_syncCmd.head.cmd = 7006;
            mTCM_syncCmd.head.len = mTCM_syncCmd.length();
            mTCM_syncCmd.cmd = cmd;
            mTCM_syncCmd.tag = tag;
            mTCM_syncCmd.n1 = n1;
            mTCM_syncCmd.n2 = n2;
            mTCM_syncCmd.n3 = n3;
            mTCM_syncCmd.n4 = n4;
            mTCM_syncCmd.f1 = 0;
            mTCM_syncCmd.f2 = 0;
            mTCM_syncCmd.scmd = scmd;
            byte[] buf = BufMgr.getSendBuf();
            mTCM_syncCmd.CopyToBuf_C(buf, 0);
            senddata(buf, mTCM_syncCmd.head.len);
        }
    }

    public void sendSyncItemCmd(sync.TSyncItem item, final int cmd, int tag, int i1, int i2, long l1, long l2) {
        synchronized (mTCM_syncItemCmd) {
            mTCM_syncItemCmd.head.cmd = 7036;
            mTCM_syncItemCmd.head.len = mTCM_syncItemCmd.length();
            mTCM_syncItemCmd.cmd = cmd;
            mTCM_syncItemCmd.tag = tag;
            mTCM_syncItemCmd.n1 = i1;
            mTCM_syncItemCmd.n2 = i2;
            mTCM_syncItemCmd.n3 = l1;
            mTCM_syncItemCmd.n4 = l2;
            mTCM_syncItemCmd.f1 = 0;
            mTCM_syncItemCmd.f2 = 0;
            mTCM_syncItemCmd.item.copyFrom(item);
            byte[] buf = BufMgr.getSendBuf();
            mTCM_syncItemCmd.CopyToBuf_C(buf, 0);
            senddata(buf, mTCM_syncItemCmd.head.len);
        }
    }

    public void sendSyncMcvStart(int mcvno, String mcvxml, int tag) {
        sendSyncMcvStart(mcvno, mcvxml, tag, null);
    }

    public void sendSyncMcvStart(int mcvno, String mcvxml, int tag, String toip) {
        sa.ps("d9: send mcv start:" + mcvxml);
        sync.TCM_SyncMcvStart cmd = new sync.TCM_SyncMcvStart();
        cmd.head.cmd = 7013;
        cmd.head.len = cmd.length();
        cmd.tag = tag;
        cmd.mcvno = mcvno;
        cmd.mcvxml = mcvxml;
        // Receivers are told to start on the next frame, not the current one.
        cmd.frameno = g.getFrameNo() + 1;
        // The CRC32 is cast to int. Receivers compare it with their own Mcv crc, where 0 means
        // unchecked.
        cmd.crc = (int) McFileUtils.getCrc32(mcvxml);
        byte[] buf = BufMgr.getSendBuf();
        cmd.CopyToBuf_C(buf, 0);
        // With no target IP the start is broadcast through senddata. Otherwise it is unicast to
        // port 7770.
        if (toip == null) {
            senddata(buf, cmd.head.len);
        } else {
            m_udp.send(toip, 7770, buf, cmd.head.len);
        }
    }

    public void sendSyncMcvStop(int mcvno, String mcvxml, int tag) {
        sa.ps("d9: send mcv stop:" + mcvxml);
        sync.TCM_SyncMcvStop cmd = new sync.TCM_SyncMcvStop();
        cmd.head.cmd = 7017;
        cmd.head.len = cmd.length();
        cmd.tag = tag;
        cmd.mcvno = mcvno;
        cmd.mcvxml = mcvxml;
        cmd.crc = (int) McFileUtils.getCrc32(mcvxml);
        byte[] buf = BufMgr.getSendBuf();
        cmd.CopyToBuf_C(buf, 0);
        senddata(buf, cmd.head.len);
    }

    public void sendSyncSmMcvStart(int ret, int mcvno) {
        if (g.ishead()) {
            // The head does not send itself a packet. It counts its own start directly and always
            // as success (ret 0).
            onRecvSmMcvStart(0, mcvno, getBoxno());
        } else {
            sa.ps("d9:[%d]send mcv start end", mFrameNo);
            sync.TSM_SyncMcvStart cmd = new sync.TSM_SyncMcvStart();
            cmd.head.cmd = 7014;
            cmd.head.len = cmd.length();
            cmd.tag = ret;
            cmd.mcvno = mcvno;
            cmd.boxno = getBoxno();
            byte[] buf = BufMgr.getSendBuf();
            cmd.CopyToBuf_C(buf, 0);
            senddata(buf, cmd.head.len);
        }
    }

    public void onRecvSmMcvStart(int ret, int mcvno, int boxno) {
        if (!g.ishead()) {
            return;
        }
        Mcv mcv = findMcv(mcvno);
        if (mcv == null) {
            sa.prt("Found Bad Sync mcvno:" + mcvno);
            return;
        }
        // A single failing box marks the whole Mcv as failed and stops counting.
        if (ret != 0) {
            sa.prt("Found Box%d start mcv failed ! err=%d", boxno, ret);
            mcv.setResState(sync.TSyncResState.stObjStartFail2);
            m_bindstate = TPlayerStateBind.psbindFail_badmcv;
            return;
        }
        int okcount = mcv.incStartCount(boxno);
        sa.ps("d9: recv mcv start ok[%d] okcount=%d", boxno, okcount);
        // Once every synced box has reported a start, the head rebroadcasts the start with tag 1.
        if (okcount >= g.getSyncCount()) {
            m_bindstate = TPlayerStateBind.psbindOk;
            sendSyncMcvStart(mcv.m_mcvno, mcv.getMcvXml(), 1);
        }
    }

    public void checkMcvSyncStart(Mcv mcv) {
        if (!ishead()) {
            return;
        }
        if (mcv.isStartOk() || mcv.isReleasing() || mcv.isReleased()) {
            return;
        }
        long tick = sa.GetTickCount();
        // Resends run at most once per 1000 ms for each Mcv.
        if (tick - mcv.mSyncLastSendTick < 1000) {
            return;
        }
        mcv.mSyncLastSendTick = tick;

        if (mcv.getSyncStartCount() > 0) {      //有返回，
            if (mcv.getSyncStartCount() >= g.getSyncCount()) {
                return;
            }
            // A reply within the last 300 ms means others may still be answering, so no resend is
            // made yet.
            if (tick - mcv.mSyncLastRecvTick < 300) {
                return;
            }
            //  先找空的，再通知
            synchronized (mcv.mSyncStartList) {
                // Only boxes that have not confirmed are re-sent the start, by unicast to their
                // IP.
                for (int i = 0; i < m_syncBoxList.size(); i++) {

                    if (mcv.findStart(m_syncBoxList.get(i).boxno)) {
                        continue;
                    }
                    sa.ps("re sendmcvstart to %s", m_syncBoxList.get(i).IP);
                    sendSyncMcvStart(mcv.winno, mcv.getMcvXml(), 0, m_syncBoxList.get(i).IP);
                }
            }
        } else {
            // With no reply at all, the start is broadcast again, but only once 3000 ms have
            // passed since the first start.
            if (tick - mcv.mSyncStartTick < 3000) {
                return;
            }
            sa.ps("send mcv start0 again!!");
            sendSyncMcvStart(mcv.winno, mcv.getMcvXml(), 0);
        }
    }

    public Mcv findMcv(int mcvno) {
        // Out-of-range numbers give null, and so does an empty slot.
        if (mcvno < 0 || mcvno >= m_mcvlist.size()) {
            return null;
        }
        return m_mcvlist.get(mcvno);
    }

    public int findMcvWin(String mcvName) {
        if (mcvName == null || mcvName.length() == 0) {
            return -1;
        }
        synchronized (m_mcvlist) {
            for (int i = 0; i < m_mcvlist.size(); i++) {
                // Empty slots are skipped and the first window with a matching name wins.
                if (m_mcvlist.get(i) == null || !m_mcvlist.get(i).getMcvName().equals(mcvName)) {
                    continue;
                }
                return i;
            }
        }
        return -1;
    }

    public String getFontDir() {
        return m_fontDir;
    }

    public static McvFontPool getFontPool() {
        return m_fontpool;
    }

    public static void InitFontPool(String path) {
        // An existing pool is cleared before the new one replaces it.
        if (m_fontpool != null) {
            McvFontPool.Clear();
        }
        m_fontpool = new McvFontPool();
        McvFontPool.setFontDir(path);
    }


    public Typeface LoadFont(String fontname, String fontfile) {
        if (getFontPool() != null) {
            Typeface typeface = getFontPool().LoadFont(fontname, fontfile);
            if (typeface != null) {
                return typeface;
            }
        }
        String fn = fontfile;
        // fontfile must not be null. An empty fontfile falls back to "<fontname>.ttf".
        if (fn.length() == 0) {
            fn = fontname + ".ttf";
        }
        //看看路径是否为[:\\]中的一种
        if (fn.indexOf(':') > 0 || fn.indexOf('\\') > 0) {
            fn = McFileUtils.GetFileName(fn);
        }
        String fullfn = m_fontDir + fn;
        if (fontlist == null) {
            fontlist = new ArrayList<>();
        }
        FontInfo fontinfo = null;
        for (int i = 0; i < fontlist.size(); i++) {
            fontinfo = fontlist.get(i);
            // The cache is keyed by the fontfile argument, not by the name derived above.
            if (fontinfo.fontfile.equals(fontfile)) {
                return fontinfo.font;
            }
        }
        if (!McFileUtils.IsExists(fontfile)) {
            return null;
        }

        fontinfo = new FontInfo();
        fontinfo.fontname = fontname;
        fontinfo.fontfile = fontfile;
        fontinfo.font = null;
        try {

            fontinfo.font = Typeface.createFromFile(fontfile);

        } catch (Exception e) {
            ;
        }
        if (fontinfo.font == null) {
            return null;
        }
        fontlist.add(fontinfo);
        return fontinfo.font;
    }


    public void sendSyncInfoTxt(sync.TCM_SyncInfoTxt cmd) {
        byte[] buf = BufMgr.getSendBuf();
        cmd.CopyToBuf_C(buf, 0);
        senddata(buf, cmd.head.len);
    }


    private void initDelayMs(long totalwidth) {
        // mInitDelayMs is 2 when the delay was not computed and 1 when it was.
        if (g.isSyncNull()) {
            mSendDelayMs = 0;
            mInitDelayMs = 2;
            return;
        }
        // mSendDelayMs keeps its previous value on this path and the next one.
        if (m_ledset.boxset == null) { //还没有初始化，请不要调用吧！
            mInitDelayMs = 2;
            return;
        }
        LedSet.TSyncBoxSet bs = g.getBoxSet();
        if (bs == null) {
            mInitDelayMs = 2;
            return;
        }
        // The example bs.left=960, width 1920, totalwidth 3840, height 1080 gives 0.5 * 3.56 ≈
        // 1.78.
        mSendDelayMs = ((float) bs.left / mCanvasWidth) * ((float) totalwidth / mCanvasHeight);      //最左边到整个屏幕的占比

        mInitDelayMs = 1;
    }

    boolean isMcNet() {
        return mIsMcNet;
    }

    void sendSyncSwapWaiting() {
        // Nothing is sent before the first frame, without a socket, or before sync init completes.
        if (mFrameNo != 0 && m_udp != null && isSyncInitOk()) {
            //通知帧同步通知
            if (ishead()) {
                // The head reports its own swap locally through the loopback address.
                onRecvSyncSwapDVI(1, g.getFrameNo(), "127.0.0.1", mBoxno);
            } else if (ismember()) {
                sendSyncSwap(g.getFrameNo(), 1);
            }
        }
    }


    void sendClock() {
        long tick = sa.GetTickCount();
        long lastspeed = System.currentTimeMillis();
        // The first clock packet carries dt 0, since there is no previous tick.
        long dt = (mLastSendClockTick == 0) ? 0 : tick - mLastSendClockTick;
        mLastSendClockTick = tick;
        sendSyncCmd(109, 1, (int) dt, 0, tick, lastspeed, null);
    }

    public void showMsgBox(String msg, int timeout) {
        setKeepSurface(false);
        mMsgBoxMess = msg;
        mMsgBoxTimeOut = timeout;
        mMsgBoxBeginTick = sa.GetTickCount();
        mIsMsgBox = true;
    }

    public void printMess(String mess) {
        printMess(mess, 3000);
    }

    public void printMess(String mess, int timeout) {
        sa.ps("d9::::::::::::::::::::::: prt mess:" + mess);
        setMessVisible(true);
        setKeepSurface(false);
        synchronized (mMessage) {
            // Timeout 0 empties the queue, but the new message is still queued after it.
            if (timeout == 0) {
                clearMess();
            } else {
                // Older messages are dropped down to 5 before adding, so the queue holds at most
                // 6.
                if (mMessage.size() > 5) {
                    sa.ps("d9:::::::::::::::::::::: CLEAR MESS");
                    while (mMessage.size() > 5) {
                        mMessage.poll();
                    }
                }
            }

            TShowMessage m = new TShowMessage();
            m.msg = mess;
            m.timeout = timeout;
            mMessage.offer(m);
        }
    }

    public void clearMess() {
        synchronized (mMessage) {
            mMessage.clear();
            mIsClearCurMess = true;
        }
    }

    public boolean isDebug() {
        return mIsDebug;
    }

    public boolean isDebugAni() {
        return mIsDebugAni;
    }


    public float getBright() {
        // Black mode reports 0 but keeps mBright, so leaving black restores the previous level.
        if (mIsEnterBlack) {
            return 0;
        }

        return mBright;
    }

    public void setBright(float bright) {
        setBright(bright, true);
    }

    public void setBright(float bright, boolean isSend) {
        synchronized (crBright) {
            // Only negatives are clamped. No upper bound is applied here.
            if (bright < 0) {
                bright = 0;
            }

            if (isSend) {
                // The head broadcasts brightness (command 110, value in f1) even when it has not
                // changed.
                if (ishead()) {
                    sendSyncCmd(110, 0, bright, 0);
                }
            }

            if (bright != mBright) {
                mBright = bright;
                // a non-zero brightness leaves black screen mode
                if (mIsEnterBlack && mBright != 0) {
                    mIsEnterBlack = false;
                }

            }
        }
    }

    public void setEnterBlack(boolean isblack) {
        // The entry tick is recorded on both entering and leaving black mode.
        mEnterBlackTick = sa.GetTickCount();
        mIsEnterBlack = isblack;
    }

    public void setDebug(boolean isdebug) {
        mIsDebug = isdebug;
        // Debug mode shifts the default state position down by 60.
        mDefaultStatePosY = mIsDebug ? 60 : 0;
    }

    public void setShowFPS(int fpstype) {
        // Types 0 and 1 leave mIsNoFps unchanged, 2 and 3 set it too, and other values do nothing.
        if (fpstype == 0) {
            mIsShowFPS = false;
        } else if (fpstype == 1) {
            mIsShowFPS = true;
        } else if (fpstype == 2) {
            mIsShowFPS = false;
            mIsNoFps = true;
        } else if (fpstype == 3) {
            mIsShowFPS = true;
            mIsNoFps = false;
        }
    }

    public void setShowFPS(int x, int y) {
        fpsX = x;
        fpsY = y;
    }

    public void setMessVisible(boolean ismessvisible) {
        mIsMessVisible = ismessvisible;
    }


}

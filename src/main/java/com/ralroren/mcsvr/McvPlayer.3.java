package com.ralroren.mcsvr;
import android.graphics.Rect;

/*
 * Player for MCV content on the LED canvas: startup, multicast and UDP setup,
 * canvas sizing and the FBO draw-offset parameters.
 */
public class McvPlayer implements UDPHelper.IUDPRecvFunc {

    public static int MaxCanvasWidth = 4096;
    public static int MaxCanvasHeight = 4096;
    private static IMcSvrActivity mcsvr;
    public int wrapMode;
    public int wrapOutWidth;
    public int wrapOutHeight;
    public YXMgr mYXMgr;
    protected UDPHelper m_udp;
    private static McvPlayer s_player = null;
    private int mConfigWidth;
    private int mConfigHeight;
    private int mCanvasWidth;
    private int mCanvasHeight;
    private int mCanvasWidthAdd;
    private int mCanvasBorder;
    private float mCanvasOffsetX;
    private float mOutOffsetX;
    private int mTmpCanvasWidth;
    private int mTmpCanvasHeight;
    private EglHelper.Color4 mBackColor;
    private LedSet.TSyncBoxSet mBoxSet;
    sync.TSyncInitState mSyncInitState;
    long mSyncStartTick;
    long mStartTick;
    private boolean mIsMcNet;
    private boolean mIsInitMcNet;
    private McCast mMcCast;
    private LedSet.TLedSet m_ledset;
    private int mBoxno;
    private boolean mIsDebugAni;
    private boolean mIsShowFPS;
    boolean mIsOutStepInfo;
    TPlayerStateBind m_bindstate;
    private boolean mIsStopPlayer;
    private boolean mIsDrawAll;
    private TRotParams mRotParams;
    private LedSet.TDrawOffset mDrawAllOffset;
    private SyncBuf mSyncBuf1, mSyncBuf2;
    private int mIsPortrait;
    MotionPara mMotionPara;
    private String mEthIP;
    private boolean mIsMcDebug;
    McvPlayerListender mMcvPlayerListender;
    int mTmpRotTexId;
    private TGtRect mOutRectFBO1;

    public static McvPlayer getPlayer() {
        return s_player;
    }

    /**
     * Zero means unset; start then falls back to the ledset size or 1024x600.
     */
    public void setScreenSize(int w, int h) {
        mConfigWidth = w;
        mConfigHeight = h;
        mCanvasWidth = mConfigWidth;
        mCanvasHeight = mConfigHeight;
    }

    enum TPlayerStateBind {
        psbindNull, psbinding, psbindOk,
        psbindFail_badver, psbindFail_baddvi, psbindFail_autosize,
        psbindFail_badmcv,
        psbindFail_other,
    }

    class TMcCastObj {
        int index;
        long FrameNo;
    }

    protected void initMcCast(String ethip) {
        if (mMcCast == null)
            mMcCast = new McCast();
        sa.prt("MP initnet");
        // mIsInitMcNet becomes true only on success, so every start retries until initialisation
        // works.
        if (McCast.isInitOk() && (0 == mMcCast.initcast(ethip))) {
            initSendFps();
            mIsInitMcNet = true;
            g.initSleep1();
        }
    }

    void initSendFps() {
        int maxfps = mcsvr.getMcnetMaxFps();
        // Card type 2 raises the rate to at least 25. It is a floor, not a fixed 25.
        if (mcsvr.getMcnetCardType() == 2) {
            maxfps = (maxfps > 25) ? maxfps : 25;
            sa.ps("SET MAXFPS 25 for KLT");
        }
        // With nothing configured the rate is 60, or 25 for card type 2.
        if (maxfps <= 0)
            maxfps = 60;
        // A nonzero MX1 motion rate overrides all the rules above.
        if (isMX1() && mMotionPara.maxfps != 0) {
            maxfps = mMotionPara.maxfps;
        }
        sa.ps("MAXFPS=" + maxfps);
        mMcCast.setsendfps(maxfps);
    }

    public void setMcvPlayerListender(McvPlayerListender listender) {
        mMcvPlayerListender = listender;
    }

    public void setBackColor(int color) {
        sa.dbg("set player backcolor %X", color);
        mBackColor.setColor(color);
    }

    public LedSet.TSyncBoxSet getBoxSet() {
        return mBoxSet;
    }

    public boolean start(TSyncSetMode syncmode, LedSet.TLedSet ledset, int boxno, boolean ismcnet,
                         String ethip, boolean fullscreen, int portrait) {
        sa.pid("MAIN");
        sa.ps("d9: start mp ss0");
        mIsStopPlayer = false;
        mStartTick = sa.GetTickCount();
        m_ledset = ledset;
        mBoxno = boxno;
        mIsMcNet = false;
        mSyncStartTick = 0;
        m_bindstate = TPlayerStateBind.psbindNull;
        mIsMcDebug = McFileUtils.IsExists("/sdcard/mcdebug");
        mIsDebugAni = McFileUtils.IsExists("/sdcard/mcdebugani");
        mIsShowFPS = McFileUtils.IsExists("/sdcard/mcfps");
        if (ismcnet) {
            if (!mIsInitMcNet)
                initMcCast(ethip);
            if (mIsInitMcNet)
                mIsMcNet = true;
        }
        mIsDrawAll = false;
        int screen1_width = 0, screen1_height = 0;
        mIsPortrait = 0;

        if (ledset != null) {
            setSyncCount(m_ledset.SyncBoxCount);
            // Box numbers are 1-based; 0 or one past the list size selects no box.
            if (m_ledset.SyncBoxCount > 0 && mBoxno > 0 && mBoxno <= ledset.boxset.size()) {
                mBoxSet = m_ledset.boxset.get(mBoxno - 1);
                if (wrapMode == 0) {
                    if (mYXMgr.mLedSet != null) {
                        screen1_width = mYXMgr.mLedSet.screenwidth;
                        screen1_height = mYXMgr.mLedSet.screenheight;
                    } else {
                        screen1_width = (int) mBoxSet.width;
                        screen1_height = (int) mBoxSet.height;
                    }
                }
            }

            if (syncmode == TSyncSetMode.emSyncSetHead) {
                setSyncRole(sync.TSyncRole.emSyncHead);
            } else if (syncmode == TSyncSetMode.emSyncSetMember) {
                setSyncRole(sync.TSyncRole.emSyncMember);
            } else if (syncmode == TSyncSetMode.emSyncSetAuto) {
                // In auto mode the configured head box becomes head and any other positive box
                // becomes a member. Box 0 has no role.
                if (m_ledset.SyncHeadBoxNo > 0 && mBoxno == m_ledset.SyncHeadBoxNo)
                    setSyncRole(sync.TSyncRole.emSyncHead);
                else if (mBoxno > 0)
                    setSyncRole(sync.TSyncRole.emSyncMember);
                else
                    setSyncRole(sync.TSyncRole.emSyncNull);
            } else
                setSyncRole(sync.TSyncRole.emSyncNull);

            // Only when no size is configured: synced or multi-window setups use the whole wall
            // size instead of the box size.
            if (mConfigWidth == 0) {
                if (!isSyncNull() || m_ledset.wincount > 1) {
                    screen1_width = m_ledset.AllLedWidth;
                    screen1_height = m_ledset.AllLedHeight;
                }
            }
        } else {
            setSyncCount(0);
            setSyncRole(sync.TSyncRole.emSyncNull);
        }

        // Size precedence is box or whole-wall size, then the configured size, then 1024x600.
        if (screen1_width == 0 || screen1_height == 0) {
            screen1_width = mConfigWidth;
            screen1_height = mConfigHeight;
        }
        if (screen1_width == 0 || screen1_height == 0) {
            screen1_width = 1024;
            screen1_height = 600;
        }

        // Each axis is clamped on its own, so an oversized canvas loses its aspect ratio.
        if (!checkCanvasSize(screen1_width, screen1_height)) {
            if (screen1_width > MaxCanvasWidth)
                screen1_width = MaxCanvasWidth;
            if (screen1_height > MaxCanvasHeight)
                screen1_height = MaxCanvasHeight;
        }

        FrameAni.setDisplayFPS(sa.f2n(mcsvr.getDisplayFPS()));
        mCanvasWidth = screen1_width;
        mCanvasHeight = screen1_height;
        mTmpCanvasWidth = 0;
        mTmpCanvasHeight = 0;
        // Cleared on every start; initFBOParam1 may set it again for the per-box path.
        if (mBoxSet != null) {
            mBoxSet.isuseOff2 = false;
        }
        // Portrait swaps width and height in the caller's ledset as well. The temp canvas takes
        // the swapped size, and drawing goes through it with unit scale.
        if (portrait != 0) {
            if (mConfigWidth != 0) {
                screen1_width = mConfigWidth;
                screen1_height = mConfigHeight;
            }
            if (ledset != null) {
                // The wall width must equal the canvas height here, otherwise the swap below
                // yields a wrong wall size.
                if (ledset.AllLedWidth != screen1_height)
                    sa.prt("BAD LEDSET at portrait!");
                ledset.AllLedHeight = screen1_width;
                ledset.AllLedWidth = screen1_height;
            }
            mCanvasWidth = screen1_width;
            mCanvasHeight = screen1_height;
            mTmpCanvasWidth = screen1_height;
            mTmpCanvasHeight = screen1_width;
            mDrawAllOffset.sx = 1;
            mDrawAllOffset.sy = 1;
            mDrawAllOffset.dx = 0;
            mDrawAllOffset.dy = 0;
            if (mBoxSet != null) {
                mDrawAllOffset.dx = -mBoxSet.left;
                mDrawAllOffset.dy = -mBoxSet.top;
            }
            mIsPortrait = portrait;
            mIsDrawAll = true;

        } else if (fullscreen) {
            if (m_ledset.AllLedWidth != 0 && m_ledset.AllLedHeight != 0) {
                initFBOParam1();
                if (mYXMgr.mLedSet != null)
                    mYXMgr.init();
            }
        }
        sa.prt("MP Start [%dx%d] %s", screen1_width, screen1_height, this.toString());

        if (mIsMcNet) {
            boolean isMcv1 = isV1() || is70();
            int w1 = mCanvasWidth;
            // A width that is a multiple of 16 gets 16 extra columns only for v1/70 below 3200,
            // e.g. 1920 becomes 1936. Any other width rounds up to the next multiple of 8 plus a
            // full 8 if already aligned, e.g. 1001 and 1000 both become 1008.
            if ((w1 % 16) == 0) {
                if (isMcv1) {
                    if (w1 < 3200) {
                        mCanvasWidthAdd = 16;
                        mCanvasWidth = w1 + mCanvasWidthAdd;
                        sa.ps("v1 cw=" + mCanvasWidth);
                    }
                }
            } else
                mCanvasWidth = w1 - w1 % 8 + 8;
            // The border is the number of padding columns just added: 16, up to 8, or 0.
            mCanvasBorder = mCanvasWidth - w1;
            // v1 shifts drawing by one pixel: at output when everything goes through the temp
            // canvas, otherwise on the canvas.
            if (isMcv1) {
                if (mIsDrawAll) {
                    sa.ps("v1 cx0");
                    mOutOffsetX = 1;
                } else {
                    mCanvasOffsetX = 1;
                    sa.ps("v1 cx1");
                }
            }
        }
        // Step info forces drawing through a temp canvas of the full canvas size.
        if (mIsOutStepInfo) {
            mTmpCanvasWidth = mCanvasWidth;
            mTmpCanvasHeight = mCanvasHeight;
            mIsDrawAll = true;
        }
        if (m_ledset != null) {
            // Values other than 0, 1 or 2 leave the play mode unchanged.
            if (m_ledset.defaultSyncMode == 0) {
                setSyncPlayMode(sync.TSyncPlayMode.emSyncPlaySelf);
            }
            if (m_ledset.defaultSyncMode == 1) {
                setSyncPlayMode(sync.TSyncPlayMode.emSyncPlaySame);
            }
            if (m_ledset.defaultSyncMode == 2) {
                setSyncPlayMode(sync.TSyncPlayMode.emSyncPlayBind);
            }
        }
        new Rect(0, 0, screen1_width, screen1_height);

        // Without a sync role there is nothing to negotiate, so initialisation counts as done at
        // once.
        if (isSyncNull())
            mSyncInitState = sync.TSyncInitState.emSyncInitOk;
        
        sa.ps("d9: udp=%s  eip=%s",m_udp == null?"null":"1",mEthIP);
        // The UDP helper is created once and only for a sync role, listening on 7770. It is kept
        // across later starts.
        if (m_udp == null && !isSyncNull()) {
            m_udp = new UDPHelper(this, 10000);
            if (mEthIP.length()>0 && mcsvr.is4GModel()) {
                // On 4G models broadcasts go to the .255 address built from the IP head of the
                // Ethernet IP.
                String s = sa.getIPHead(mEthIP) + ".255";
                m_udp.setBroadIP(s);
            }
            m_udp.Listen(7770);
            m_udp.setSendBufSize(131072);
            m_udp.setRecvBufSize(131072);
        }
        boolean bb = start();
        if (!bb)
            return false;
        return bb;
    }

    private void initSyncBuf() {
        // Each SyncBuf gets its own pair of objects indexed 0 and 1; the two buffers share none.
        TMcCastObj[] objs1 = new TMcCastObj[2];
        objs1[0] = new TMcCastObj();
        objs1[0].index = 0;
        objs1[1] = new TMcCastObj();
        objs1[1].index = 1;
        mSyncBuf1 = new SyncBuf(objs1);

        TMcCastObj[] objs2 = new TMcCastObj[2];
        objs2[0] = new TMcCastObj();
        objs2[0].index = 0;
        objs2[1] = new TMcCastObj();
        objs2[1].index = 1;
        mSyncBuf2 = new SyncBuf(objs2);
    }

    boolean initFBOParam1() {
        if (m_ledset == null)
            return false;
        return initFBOParam1(m_ledset.AllLedWidth, m_ledset.AllLedHeight, m_ledset.defaultFillMode);
    }

    boolean initFBOParam1(int outW, int outH, final LedSet.TMcvFillMode fillmode) {

        mTmpCanvasWidth = outW;
        mTmpCanvasHeight = outH;
        // Wrap mode takes its output size from wrapOutWidth/Height when the width is positive.
        // Scale and offset then stay at identity.
        if (isScreenWrapMode()) {
            if (wrapOutWidth > 0) {
                sa.ps("WRAPMODE:  fb1 use configwidth");
                mTmpCanvasWidth = wrapOutWidth;
                mTmpCanvasHeight = wrapOutHeight;
            }
        }
        mDrawAllOffset.sx = 1;
        mDrawAllOffset.sy = 1;
        mDrawAllOffset.dx = 0;
        mDrawAllOffset.dy = 0;
        int bx = MaxCanvasWidth, by = MaxCanvasHeight;
        if (mBoxSet != null)
            mBoxSet.isuseOff2 = false;
        // Full-canvas scaling applies when rotating, when there is no box, or when the output fits
        // the box width. Otherwise the box is drawn at its own size through the second offset set.
        if (isRotScreen() || mBoxSet == null || outW <= mBoxSet.width) {
            if (!isMcBox() && !g.isInEditApp()) {
                // limits of the intermediate canvas: width bx, height by
                bx = 3840;
                by = 1920;
                if (mYXMgr.mLedSet == null) {
                    if (is3588()) {
                        bx = 3840;
                        by = 2160;
                    }else{
                        bx = 1920;
                        by = 1080;
                    }
                }
                sa.ps("----------------------d9:old tmp=%dx%d max=%dx%d----------------",
                        mTmpCanvasWidth, mTmpCanvasHeight,bx,by);
                // Shrinks the width first, then the height, keeping the aspect with truncating
                // integer division. For example, 7680x2160 with bx=3840 becomes 3840x1080. The
                // height step can shrink the width again.
                if (mTmpCanvasWidth>bx){
                    mTmpCanvasHeight = mTmpCanvasHeight*bx/mTmpCanvasWidth;
                    mTmpCanvasWidth = bx;
                }
                if (mTmpCanvasHeight>by) {
                    mTmpCanvasWidth = mTmpCanvasWidth * by / mTmpCanvasHeight;
                    mTmpCanvasHeight = by;
                }
                sa.ps("----------------------d9:aaa tmp=%dx%d----------------",
                        mTmpCanvasWidth, mTmpCanvasHeight);
                if (!isScreenWrapMode()) {
                    // A rotated picture with no fill mode keeps unit scale.
                    if ((mRotParams.angle == 0) || fillmode != LedSet.TMcvFillMode.emFillNull) {
                        // Scale from the output size to the intermediate canvas, e.g. 3840/7680 =
                        // 0.5. With box left 1920, dx = -1920/0.5 = -3840.
                        mDrawAllOffset.sx = (float) mTmpCanvasWidth / outW;
                        mDrawAllOffset.sy = (float) mTmpCanvasHeight / outH;
                    } else {
                        mDrawAllOffset.sx = 1;
                        mDrawAllOffset.sy = 1;
                    }
                    if (mBoxSet != null) {
                        mDrawAllOffset.dx = -mBoxSet.left / mDrawAllOffset.sx;
                        mDrawAllOffset.dy = -mBoxSet.top / mDrawAllOffset.sy;
                    }
                }
            }
        } else {
            mBoxSet.isuseOff2 = true;
            mTmpCanvasWidth = (int) mBoxSet.width;
            mTmpCanvasHeight = (int) mBoxSet.height;
            if (mYXMgr != null && mYXMgr.mLedSet.screenflip != 0) {
                mBoxSet.mcvleft2 = -mBoxSet.left;
                mBoxSet.mcvtop2 = -mBoxSet.top;
                // Flip modes 2 and 3 measure the box top from the bottom edge. For example, with
                // outH 1080, top 100 and height 500, mcvtop2 = -480. Modes 1 and 3 mirror left the
                // same way, so 3 flips both axes.
                if (mYXMgr.mLedSet.screenflip == 2 || mYXMgr.mLedSet.screenflip == 3) {
                    int tmp =outH-(int)mBoxSet.top-(int)mBoxSet.height;
                    mBoxSet.mcvtop2 = -tmp;
                }
                if (mYXMgr.mLedSet.screenflip == 1 || mYXMgr.mLedSet.screenflip == 3) {
                    int tmp =outW-(int)mBoxSet.left-(int)mBoxSet.width;
                    mBoxSet.mcvleft2 = -tmp;
                }
            } else {
                mBoxSet.mcvleft2 = -mBoxSet.left;
                mBoxSet.mcvtop2 = -mBoxSet.top;
            }
        }

        // The temp canvas size may have changed. Resetting the id to 0 stops a later call from
        // freeing the same texture again.
        if (mTmpRotTexId != 0) {
            g.getEglHelper().freeTexture(mTmpRotTexId);
            mTmpRotTexId = 0;
        }
        sa.ps("d9:end param1 %dx%d", mTmpCanvasWidth, mTmpCanvasHeight);
        // A set output rect replaces the scale and offset computed above with rect size over
        // canvas size and the rect origin.
        if (mOutRectFBO1 != null) {
            float w = mOutRectFBO1.width();
            float h = mOutRectFBO1.height();
            mDrawAllOffset.sx = w / mTmpCanvasWidth;
            mDrawAllOffset.sy = h / mTmpCanvasHeight;
            mDrawAllOffset.dx = mOutRectFBO1.left;
            mDrawAllOffset.dy = mOutRectFBO1.top;
        }
        mIsDrawAll = true;
        return true;
    }

    public boolean resetMcnet() {
        if (mMcCast != null && mIsInitMcNet)
            mMcCast.resetmcnet();
        else
            return false;
        return true;
    }

    public static boolean checkCanvasSize(int width, int height) {
        // The limits are inclusive: 4096x4096 passes.
        if (width > MaxCanvasWidth || height > MaxCanvasHeight) {
            sa.prt("ERROR SIZE %dx%d", width, height);
            return false;
        }
        return true;
    }

    public enum TSyncSetMode {
        emSyncSetNull,
        emSyncSetHead,
        emSyncSetMember,
        emSyncSetAuto,
    }

    public interface McvPlayerListender {
        void onDrawFrameEnd();

        void onDrawStart();

        void onDrawExit();
    }

}

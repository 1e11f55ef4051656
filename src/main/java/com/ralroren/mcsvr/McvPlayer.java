package com.ralroren.mcsvr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.ImageReader;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;

// Plays mcv programs on the surface and keeps the state for drawing, frame timing,
// sync with the head box and screen shots.
public class McvPlayer implements UDPHelper.IUDPRecvFunc {
    /**
     * A static final boolean is a compile-time constant, so classes that read it get the value
     * copied in when they are compiled. Changing it means rebuilding those classes too, and code
     * guarded by it is left out while it stays false.
     */
    public final static boolean USESYNC = false;
    /**
     * At one hundred million, this stays far below Integer.MAX_VALUE of 2147483647, so it fits an
     * int.
     */
    static final int MAXPACKNO = 100000000;
    public static final int MAXWARP = 16;
    /**
     * The path is not final, so it can be changed at run time, and every instance sees the same
     * value.
     */
    private static String mcpath = "/sdcard/mcdata";
    /**
     * Unlike the fixed ids below, these two are not final and read 0 until assigned. They cannot
     * serve as case labels in a switch, and a comparison made before assignment matches message 0.
     */
    public static int msg_screenshot;
    public static int msg_mcvshot;
    /**
     * Fixed message ids, all distinct, from 3001 to 3011. They are also compile-time constants
     * copied into their readers. A new id must not reuse any of these values, or two messages
     * could not be told apart.
     */
    public static final int msg_startMcv = 3001;
    public static final int msg_stopMcv = 3002;
    public final static int msg_changePlayMode=3003;
    public final static int msg_syncpos=3004;
    public final static int msg_needRefreshCurMcv=3007;
    public final static int msg_tmptext=3008;
    public final static int msg_startRgbShot=3009;
    public final static int msg_stopRgbShot=3010;
    public final static int msg_setVideoPlayMode=3011;

    /**
     * The codes are not ordered by progress: syncinit_helloFail is 4, above syncinit_InitDviOk, so
     * a range test such as ">= syncinit_InitOk" would also accept a failed hello. Compare these
     * codes for equality only.
     */
    static final int syncinit_Null = 0;
    static final int syncinit_helloEnd = 1;
    static final int syncinit_InitOk = 2;
    static final int syncinit_InitDviOk = 3;
    static final int syncinit_helloFail = 4;

    /**
     * Static state is shared by every McvPlayer in the process. m_tagpool, fontlist and mMcBoxMgr
     * exist from class load, while mcsvr and the other pools stay null until assigned.
     */
    private static IMcSvrActivity mcsvr = null;
    private static McvBmpPool m_bmppool = null;
    private static McvTagPool m_tagpool = new McvTagPool();
    private static McvFontPool m_fontpool=null;

    private static List<FontInfo> fontlist = new ArrayList<>();
    public static McBoxMgr mMcBoxMgr = new McBoxMgr();

    private static ViewGroup mRootView = null;
    private static SurfaceView mSurfaceView = null;
    private static VSyncThread mVSyncThread = null;
    /**
     * These are public and mutable, 4096 by default in each direction, and any class can change
     * them for all players at once.
     */
    public static int MaxCanvasWidth = 4096;
    public static int MaxCanvasHeight = 4096;

    private static int mSurfaceWidth = 0;
    private static int mSurfaceHeight = 0;
    /**
     * Both flags start false, so the surface counts as not ready and not kept until they are set.
     */
    private static boolean mIsKeepLastSurface = false;
    private static boolean mIsSurfaceOk = false;
    private static boolean mIsNeedResetSurfaceBackColor;

    public static boolean mShowMcnet = false;
    private static boolean mHasDrawMcv = false; //当前是否播放了节目
    public static int m_SyncFree = 0;
    public static String m_lastSyncFailMcv = "";
    private static long mKeepSurfaceBeginTick = 0;

    public static int HDMIIN_WINNO=17;
    public static int TMPMCVNO=18;

    /**
     * There is a single static slot for an instance, so assigning another player replaces the
     * earlier reference for every reader.
     */
    private static McvPlayer s_player = null;

    static long mFirstRunTick = 0;

    private EglShaderDraw3DQuadList.Q3DBuffer qbuf;
    int texid_test1;

    private int mConfigWidth;
    private int mConfigHeight;

    interface VsyncListener {
        void onVsync(long tick);
    }

    public static interface ScreenShotListender {
        public boolean onCutShotBmp(Bitmap shotbmp);
    }

    /////////////////////////////////////////////////////////////////////////////
    private int mCanvasWidth;
    private int mCanvasHeight;
    private int mCanvasWidthAdd;  //额外的画布宽 mCanvasWidth+mCanvasWidthAdd
    private int mCanvasBorder=0;
    private float mCanvasOffsetX=0;
    private float mOutOffsetX=0;

    private int mTmpCanvasWidth;
    private int mTmpCanvasHeight;

    private int mFBO;
    private int mFBOTexId;
    private int mRenderBuf;
    private int mFBO2;
    private int mFBO2TexId;
    private int mTmpCanvasWidth2;
    private int mTmpCanvasHeight2;
    private int mFBO3;
    private int mFBO3TexId;
    private int mTmpCanvasWidth3;
    private int mTmpCanvasHeight3;

    private String mVersion;
    private Context mContext = null;

    private int mDeviceWidth;
    private int mDeviceHeight;
    private String ledname;

    private long mac = 0L;
    private String mBoxModel;
    private String mMcBoxModel;
    private int mMcBoxType;
    private int mMcBoxFaceSize = 0;
    private McBoxSize mMcBoxFaceSize3;

    /////////////////////////////////////////////////////////////////////////////
    private boolean mIsInitOk = false;
    private boolean mIsDebug = false;
    private boolean mIsDebugAni = false;

    VsyncListener mVsyncListener = null;

    /**
     * Declaration order fixes ordinal(), so any stored or compared ordinal depends on this order
     * staying as it is.
     */
    static enum SurfaceState {
        surfaceNull,
        surfaceCreated,
        surfaceNeedReset,  //need reset drawthread
        surfaceResized,
        surfaceDestroy,
        surfaceOk
    }
    ;

    SurfaceState mSurfaceState;
    SurfaceHolder mSurfaceHolder;

    private ImageReader mImageReader;
    private EglHelper mEglHelper;
    private EglRender mMcvRender;  //视频到画布的绘制
    private EglCanvas mEglCanvas; //画布
    private McCast mMcCast;
    private McCastSendThread mMcCastSendThread;

    private boolean mIsInitEgl = false;
    private boolean mIsInitEglCanvas=false;
    private DrawThread mDrawThread = null;
    private TexPool mTexPool;

    private EglHelper.Color4 mBackColor;

    private TxtTexture mDefaultTxt;
    private TxtTexture mStateTxt;
    private TxtTexture mPanelTxt;

    private boolean mIsMcNet = false;
    private boolean mIsInitMcNet = false;

    /////////////////////////////////////////////////////////////////////////////
    private boolean mIsVsync = false;
    private int mDviSyncMode = 0; //needSync;1:set camera path and mIsVsync, 2:start mcv,3:reset sync; mode return to 0;
    private boolean mIsSyncSingle = false;

    private LedSet.TLedSet m_ledset;
    private LedSet.TSyncBoxSet mBoxSet;
    private int mBoxno;
    private sync.TSyncBoxInfo mHeadBoxInfo;
    private float mBright;
    private float m_fkVolume;
    sync.TSyncRole m_syncrole;
    sync.TSyncPlayMode m_syncPlayMode;
    sync.TSyncInitState mSyncInitState;
    long mSyncStartTick = 0;
    long m_lastTick = 0;
    long mStartTick = 0;
    int m_synccount = 0;
    int m_curSyncCount;
    ArrayList<sync.TSyncBoxInfo> m_syncBoxList;
    String m_headIP;

    private ArrayList<Mcv> m_mcvlist = null;

    private McvCanvas mMcvCanvas = null;

    protected UDPHelper m_udp = null;

    private Random mRandom;
    private int mHeadTimeClock = 0;
    private long mHeadDeltaTick = 0;
    private long mHeadDeltaMs = 0;
    private long mLastRecvHeadTick = 0;
    private int mHeadClockState = 0;
    private int mHeadTestCount = 0;
    private boolean m_isInEdit = false;
    private String m_fontDir = null;

    public int wrapMode=0;
    public int wrapCount;
    /**
     * Both arrays are null until assigned, independent of wrapMode starting at 0.
     */
    public int []wrapWidth;
    public int []wrapBeginX;
    public int wrapHeight;
    public int wrapOutWidth;
    public int wrapOutHeight;
    boolean m_IsNeedReplySync = false;
    boolean m_IsWait;
    int m_RecvMemberSyncCount;
    boolean mIsIPChanged;
    private int mDefaultStatePosY=0;
    private int mMsgTop=0;
    private VideoPlayMode mVideoPlayMode;
    private boolean mAutoVideoPlayMode=false;
    private boolean mIsMcDebug=false;
    private TRotParams mRotParams;
    private boolean mIsDrawAll=false;
    private LedSet.TDrawOffset mDrawAllOffset;
    private boolean mInTmpDraw=false;
    private int mIsPortrait=0; //0:landscape rotate 0;1:portrait rotate 90 ;2:portrait rotate 270
    public short mSyncGroupId= 0;
    private String cert2;
    public YXMgr mYXMgr;

    boolean mIsWaitAllMember=false;
    boolean mIsNoFps=false;
    boolean mIsPreviewApp=false;

    McvMesh mMesh;
    SimpleTexPool mMeshTexPool;
    Mcv3DLayer.TestFaceListener mTestFaceListener;

    /**
     * There is no initializer, so m_msglist stays null until assigned, as do mMessage, m_mcvlist
     * and the other collection fields declared without one.
     */
    public Queue<TPlayerMsg> m_msglist;
    TPlayerStateBind m_bindstate;
    public SyncCopyMgr mSyncCopyMgr;
    private String cert1;

    McvPlayerListender mMcvPlayerListender=null;
    private long mPlayerStartTick=0;
    Object crDelMcv;
    private boolean mIsStopPlayer=false;
    public boolean mIsReleased=false;

    public static interface McvPlayerListender{
        public void onDrawStart();
        public void onDrawExit();
        public void onDrawFrameEnd();
    }
    /**
     * A plain message record. Unset fields stay 0 or null, so a receiver cannot tell an omitted
     * number from an explicit zero.
     */
    static class TPlayerMsg{
        int msg;
        int n1;
        int n2;
        int n3;
        int n4;
        String s1;
        String s2;
        Object obj;
        long beginframeno;
    }
    static class TRotParams{
        int rotmode=0; //0:null 1:rot 2:quad
        float angle0=0; //first angle
        float angle=0;
        float x0 = 0;
        float y0 = 0;
        float ledx0=0;
        float ledy0=0;
    }
    int imgw1;
    int imgh1;

    static enum VideoPlayMode{
        vmNormal,
        vmDrawFPS,   //实测fps
        vmDrawFPS2,   //实测fps 和视频播放速度基本相同
        vmVideoFPS, //按视频帧率画画面
        vmVideoStep,  //按视频步长画面
    }
    ;

    static class TGetSyncPos{
        int boxno;
        long sendtick;
        String fromIP;
        int state;
    }

    static class TDviHead{
        int boxno;
        long vmax;
        long vmin;

    }
    /**
     * Five arrays of 64 entries each. An index of 64 or more throws
     * ArrayIndexOutOfBoundsException, so one pass over them holds at most 64 entries.
     */
    static class TmpSwapData{
        long[] v = new long[64];
        long[] b = new long[64];
        int[] a = new int[64];
        int[] oldno = new int[64];
        int[] boxno = new int[64];
    }
    TmpSwapData tv;

    /**
     * This is an inner class, not a static one. Each instance keeps a reference to its McvPlayer
     * and can only be created through one, so a shot that is still held keeps the player
     * reachable.
     */
    class TMcvShot {
        int winno;
        int texid;
        int width;
        int height;
        long tick;
        boolean isend;
        /**
         * Each shot allocates its own rectangle, so two shots never share one outRect.
         */
        TGtRect outRect = new TGtRect();
    }

    /**
     * This is also an inner class, tied to its McvPlayer in the same way as TMcvShot.
     */
    class TShowMessage {
        String msg;
        int timeout;
    }

    public static class MotionInfo {
        float x0;
        float y0;
        float outx0;
        float outy0;
        float angle;
    }

    static class MotionPara{
        int type; //0:sin 1:circle 2:other
        int step;
        int col;
        int colwidth;
        int colheight;
        int mode; //0:no frame 1:have frame
        int duration;
        int maxfps;
    }
    MotionPara mMotionPara;
    boolean mIsMotion=false;


    TOutStepInfo mOutStepInfo;
    /**
     * The defaults of 16 for stepnum and 2 for wrapnum apply to every new instance until they are
     * overwritten.
     */
    static class TOutStepInfo{
        TGtRect outRect=new TGtRect();
        Buffer vbuf;
        int facecount;
        int stepnum=16;
        int wrapnum=2;
    }
    int mOutStepNum;
    int mOutWrapNum;
    protected TGtRect mZoomOutRect;
    public boolean mIsZoomOutRect = false;
    boolean mIsOutStepInfo;

    /**
     * Every failure value is declared after psbindOk, so ordinal() > psbindOk.ordinal() picks out
     * exactly the psbindFail_ values. Inserting a value elsewhere in the list breaks that test.
     */
    static enum TPlayerStateBind {
        psbindNull,
        psbinding,
        psbindOk,
        psbindFail_badver,
        psbindFail_baddvi,
        psbindFail_autosize,
        psbindFail_badmcv,
        psbindFail_other,
    }

    static enum TMsgState_SyncFrame {
        emMsgFrameNull,
        emMbrWaitHeadFrame1,
        emHeadSendFrame1,
        emHeadWaitMbrFrame1,
        emMbrSendFrame1,
        emMbrWaitHeadFrame2,
        emHeadSEndFrame2,
    }

    boolean mIsNeedCheckMember;
    long mLastHeadHelloTick;

    String checkfile1;
    int cutcount;
    ByteBuffer m_cutbuf;
    private SyncBuf mSyncBuf2;
    private SyncBuf mSyncBuf1;
    public boolean mIsStepSend;
    public int lastsidx;
    ShotThread mShotThread;
    ScreenShotListender mScreenShotListender;
    private int mDrawThreadId;
    private float mefps;
    private int mDebug1;
    private int mDebug2;
    private TGtRect mTmpRect;
    private TGtRect mTmpRect2;
    Tex tex1;
    int texid1;
    MPVideoTexture mVideoTexture;
    float fkzoom;
    sync.TSyncDataHead head;
    sync.TCM_SyncVideo mTCM_syncVideo;
    sync.TCM_SyncInfoTxt mTCM_syncInfoTxt;
    sync.TCM_SyncVideoME mTCM_syncVideoME;
    sync.TCM_SyncVideoData mRecvVideoData;
    sync.TSM_SyncVideoData mTSM_syncVideoData;
    sync.TCM_SyncSwap mTSM_SyncSwap;
    private Map<Integer, Object> mVideoTextureList;
    private long mDviPutCount;
    private int mIsStartDviSync;
    private Object crDVI;
    private long mLastCheckConnectHeadTick;
    private boolean mIsSendMbrFirstHello;
    private int m_timeoutCount;
    private int m_isNeedCheckOnline;
    private Object crFrame;
    private int mSendClockCount;
    private long mWaitReplyFrameNo;
    private long mHeadFrameNo;
    private long mWaitBeginFrameNo;
    private TMsgState_SyncFrame mSyncFrameState;
    private boolean mIsNeedResetSync;
    private int mSyncTimeoutCount;
    private long mLastTick2;
    private boolean isNotifyCut;
    private Object crCut;
    private Object crMcnetCut;
    private Object crMcnetSend;
    private boolean isNotifySend;
    private boolean mIsNeedResetMcnetSend;
    private long fps_t1;
    private int fps_count;
    private float fps;
    private long mFrameNo;
    private long mFrameTick;
    private boolean mIsWait;
    private long mLastDraw2FrameNo;
    private boolean mIsTestshot;
    private TGtRect mTmpScreenRect;
    private TGtQuad mTmpScreenQuad;
    private boolean mIsHardTest;
    private long mLastDraw2tick;
    private boolean mIsDrawPreview;
    private boolean mIsNeedCopyRect;
    TGtRect mCopySrcRect;
    TGtRect mCopyDestRect;
    private float testangle;
    float m_du;
    TGtRect mTmpSuv;
    TGtRect mTmpSuv1;
    public long d_drawcount;
    public long d_sendcount;
    public long d_put2count;
    public boolean mInSyncDraw;
    public long mFrameNo2;
    private long mEndFrameNo;
    private long mTakeFrameNo;
    private long mTakeFrameCount;
    private long mLastFrameDt;
    private boolean mIsWaitTake;
    private boolean mIsTestOE;
    private long mMinOE;
    private long mMaxOE;
    private int mOE;
    private int mOEState;
    private boolean mIsNeedResetDviBuf;
    private long m_lastSendHelloTick;
    private Object mDrawLock;
    private long mFrameBeginTick;
    private long lasttick2;
    private long lasttick2b;
    private int debug1;
    private boolean mIsDrawMcvShoting;
    private long mPutNo;
    private long mCutNo;
    private long mPutFrameNo;
    private Object crSwap;
    private int mSwapBoxCount;
    private long mVSyncFirstTick;
    private long mVSyncFrameNonos;
    private long mLastVSyncTick;
    private Object crVTick;
    private int mGLErrCount;
    long mDrawFrameNo;
    private boolean mIsUseSwapDVI;
    TDviHead mDviHead;
    private boolean lastdraw;
    private long mLastEndTick;
    private long mLastSwapVSyncTick;
    private boolean mIsRecvSwapStart;
    private long mClearFrameCount;
    private long mStepCount;
    private String mSyncStateMess;
    StringEx msgfps;
    int fpsX;
    int fpsY;
    sync.TCM_SyncHello mTCM_syncHello;
    sync.TCM_SyncHello mTCM_syncHello2;
    sync.TSM_SyncHello mTSM_syncHello;
    private int msg_IsSyncInitOk;
    private int msg_helloerror;
    private long m_lastReconnectTick1;
    private boolean mIsRestartPlayerForSync;
    sync.TSM_SyncHello mTSM_syncHello2;
    sync.TCM_SyncFrame mTCM_syncFrame;
    private boolean mIsGetSyncPos;
    private boolean mIsRecvHeadSyncFrame;
    long count_recvheadframe;
    int m_lastpacketno;
    private long mWaitReplyBeginTick;
    long count_recvmbrframe;
    private byte[] m_sbuf1;
    private sync.TCM_SyncFrame mTSendSyncFrame;
    long count_syncframe;
    long mSyncSwapBeginTick;
    int mSyncSwapCount;
    long[] mSyncBoxVTick;
    int mLastDviHead;
    int mLastDviHeadCount;
    long mLastDviHeadVdt;
    sync.TCM_SyncCmd mTCM_syncCmd2;
    sync.TCM_SyncItemCmd mTCM_syncItemCmd2;
    ArrayList<TGetSyncPos> m_getposlist;
    private long m_lastCheckOnlineTick;
    private int m_checkOnlineTickCount;
    private sync.TCM_SyncMcnet mTCM_syncMcnet;
    protected long mMcnetFrameNo;
    protected long mMcnetFrameStartNo;
    protected int mRecvSyncMcnetCount;
    protected long mSyncMcnetFrameNo;
    protected long mMemberMcnetFrameNo;
    private long mMemberSendEndNo;
    protected Object crMcnet;
    protected Object crMcnetStart;
    protected long mMemberWaitSendFrameNo;
    sync.TCM_SyncMcnet mTCM_syncMcnet2;
    sync.TSM_SyncMcnet mTSMSyncMcnet;
    private long mMemberMcnetCutNo;
    private long mSendHeadBeginTick;
    private sync.TSM_SyncMcnet mTSMSyncMcnet2;
    private boolean mIsLockScreenTmp;
    private long mLockScreenTmpTick;
    private int mLockScreenTmpTimeOut;
    private sync.TCM_SyncCmd mTCM_syncCmd;
    private sync.TCM_SyncItemCmd mTCM_syncItemCmd;
    private int mInitDelayMs;
    private float mSendDelayMs;
    private long mSyncSwapVSyncTick;
    private long mSyncSwapFrameCount;
    private long mSyncSwapFrameStep;
    private long mSyncSwapFrameNo;
    private int mSyncSwapHeadBoxNo;
    private long mSyncSwapHeadBoxTick;
    private long mSyncSwapDviTick;
    private boolean mIsEndFrame;
    private long mLastSendClockTick;
    public Queue<TShowMessage> mMessage;
    private boolean mIsMsgBox;
    private String mMsgBoxMess;
    private long mMsgBoxBeginTick;
    private int mMsgBoxTimeOut;
    private boolean mIsClearCurMess;
    private boolean mIsEnterBlack;
    private long mEnterBlackTick;
    private Object crBright;
    private boolean mIsShowFPS;
    private TShowMessage mCurMess;
    private long mBeginShowMessTick;
    private boolean mIsMessVisible;
    public boolean mIsDisableWrapMode;
    private long mDrawThreadLastTick;
    private int m_randseed;
    Mcv m_tmpMcv;
    TTmpText m_tmpText;
    int m_tmpTxtPlayTime;
    long m_tmpTextBeginTick;
    boolean istestweb;
    boolean mIsPauseMcv;
    private Tex mTexHardTest;
    private TGtRect mRectHardTest;
    private MotionInfo mMotionInfo;
    private boolean mInRgbShot;
    private Tex mRgbShotTex;
    private TGtRect mRectRgbShot;
    Buffer m_testvbuf;
    int m_texttex;
    private int mIsShowYXArea;
    private int testtexid;
    private EglShaderDrawList.QBuffer testqbuf;
    private TVTexture mTVTexture;
    private int mTexPPId;
    private RectF m_rt1;
    private int fboWidth;
    private int fboHeight;
    private int fbo;
    private int fboTexId;
    private Bitmap mShotBmp;
    private int mShotBmpWidth;
    private int mShotBmpHeight;
    private int mIsNeedShotTex;
    public int mShotTexId;
    private int mShotMcvCount;
    int tex_img;
    int tex_wave;
    private ArrayList<MEVideoTexture> melist;
    private String mEthIP;
    private McvSoundBox mSoundBox;
    private int mSountBoxState;
    private boolean mIsStopExec;
    private sync.TCM_SyncSwap mTCM_SyncSwap;
    private float[] m1;
    private float[] m2;
    private float[] m3;
    Txt3D mTxt3D;
    boolean mIsTestTxt3D;
    float ma;
    int texCube;
    long beginFactoryTick;
    ArrayList<TMcvShot> mcvShotList;
    Bitmap mBmpMcnet;
    int mBmpCanvasTexid;
    TGtRect mBmpMcnetRect;
    boolean mBmpMcnetNeedInit;
    boolean mBmpMcnetUpdate;
    boolean mIsShowPageTick;
    boolean mIsHello;
    long mHelloBeginTick;
    private int mIsNeedInitFBO1;
    private McvVideoItem m_voutItem;
    int mTmpRotTexId;
    private TGtRect mOutRectFBO1;
}

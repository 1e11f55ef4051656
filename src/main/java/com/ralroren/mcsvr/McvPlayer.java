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
import android.view.WindowManager;
import java.util.HashMap;
import java.util.LinkedList;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.media.Image;
import android.os.Build;
import java.io.ByteArrayOutputStream;
import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_NEAREST;
import static android.opengl.GLES20.GL_REPEAT;
import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;
import javax.microedition.khronos.opengles.GL10;
import android.graphics.Color;
import android.graphics.Typeface;
import java.io.File;
import java.io.IOException;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

// Plays mcv programs on the surface and keeps the state for drawing, frame timing,
// sync with the head box and screen shots.
public class McvPlayer implements UDPHelper.IUDPRecvFunc {
    public final static boolean USESYNC = false;
    /**
     * Sync frame packet numbers cycle at this same value (sendSyncFrame uses 100*1000*1000), and
     * onRecvSyncFrameHead accepts a drop from above 99999980 to below 20 as that wrap rather than
     * as an old packet.
     */
    static final int MAXPACKNO = 100000000;
    /**
     * Upper bound for wrapCount in setScreenWrapMode; wrapBeginX and wrapWidth have 17 entries, so
     * the end position written at index wrapCount (at most 16) stays in range.
     */
    public static final int MAXWARP = 16;
    /**
     * Root folder of program data. The constructor replaces it with its path argument, and
     * isInMcpath keeps program names received from other boxes inside it.
     */
    private static String mcpath = "/sdcard/mcdata";
    /**
     * Screen-shot request state shared by the main, draw and cut threads: 0 none, 1 requested by
     * doScreenShot, 2 set by the draw thread when it draws the preview canvas whose cut will carry
     * the shot. The cut callback hands the pixels on and resets it to 0.
     */
    public static int msg_screenshot;
    /**
     * Set to 1 by doMcvShot so that the next cut goes to putMcvShot, which turns it into a
     * covering texture, instead of going to the shot thread; the cut callback resets it.
     */
    public static int msg_mcvshot;
    /**
     * Message codes for TPlayerMsg.msg, run by procMsg1. Start and stop messages carry the window
     * number in n1, the tag in n2, the crc in n3 and the program xml in s1.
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
     * Values of msg_IsSyncInitOk. Network handlers write them and CheckSync consumes them on the
     * draw thread: helloEnd, InitOk and InitDviOk are reset to syncinit_Null once handled, while
     * helloFail stays and keeps sync in the failed state.
     */
    static final int syncinit_Null = 0;
    static final int syncinit_helloEnd = 1;
    static final int syncinit_InitOk = 2;
    static final int syncinit_InitDviOk = 3;
    static final int syncinit_helloFail = 4;

    /**
     * Host activity; static so that static helpers such as getMcsvr reach it. Every constructor
     * overwrites it.
     */
    private static IMcSvrActivity mcsvr = null;
    /**
     * Resource pools are static so that they outlive a single player. release() clears them and
     * sets them to null; getTagPool recreates the tag pool on demand and InitBmpPool recreates the
     * bitmap pool.
     */
    private static McvBmpPool m_bmppool = null;
    private static McvTagPool m_tagpool = new McvTagPool();
    private static McvFontPool m_fontpool=null;

    private static List<FontInfo> fontlist = new ArrayList<>();
    public static McBoxMgr mMcBoxMgr = new McBoxMgr();

    /**
     * The root view and the surface view are static so that a later player can reuse a surface of
     * the same size (see start()). releaseSurface removes the view from the root.
     */
    private static ViewGroup mRootView = null;
    private static SurfaceView mSurfaceView = null;
    /**
     * One vsync thread per process: start() resumes an existing one instead of creating another,
     * and stop() only pauses it.
     */
    private static VSyncThread mVSyncThread = null;
    /**
     * Canvas limit enforced by checkCanvasSize and by the clamp in start(); the constructor raises
     * both values to 8192 on devices whose name contains 3588.
     */
    public static int MaxCanvasWidth = 4096;
    public static int MaxCanvasHeight = 4096;

    private static int mSurfaceWidth = 0;
    private static int mSurfaceHeight = 0;
    /**
     * Static so that release() can set it for the next player. BeginFrame clears it at the start
     * of every frame, and EndFrame1 reads it when deciding whether a DVI frame is swapped.
     */
    private static boolean mIsKeepLastSurface = false;
    private static boolean mIsSurfaceOk = false;
    private static boolean mIsNeedResetSurfaceBackColor;

    public static boolean mShowMcnet = false;
    private static boolean mHasDrawMcv = false; //当前是否播放了节目
    public static int m_SyncFree = 0;
    public static String m_lastSyncFailMcv = "";
    private static long mKeepSurfaceBeginTick = 0;

    /**
     * Fixed window slots outside the led set's windows: createTmpMcvByTmpText puts temporary text
     * programs into slot 18.
     */
    public static int HDMIIN_WINNO=17;
    public static int TMPMCVNO=18;

    /**
     * Most recently constructed player. release() clears it only while it still points to the
     * player being released, so a newer player stays reachable.
     */
    private static McvPlayer s_player = null;

    /**
     * Set only by the first constructor in the process, because later ones see it non-zero.
     */
    static long mFirstRunTick = 0;

    private EglShaderDraw3DQuadList.Q3DBuffer qbuf;
    int texid_test1;

    /**
     * Configured screen size from setScreenSize. start() falls back to it when the led set gives
     * no size, portrait mode uses it for the surface, and isScreenWrapMode requires it to be above
     * 200.
     */
    private int mConfigWidth;
    private int mConfigHeight;

    /**
     * Called from doFrame on the vsync thread with the tick of each vsync.
     */
    interface VsyncListener {
        void onVsync(long tick);
    }

    /**
     * Lets a caller take the shot bitmap; the shot thread's listener returns this method's result,
     * and false when no listener is set.
     */
    public static interface ScreenShotListender {
        public boolean onCutShotBmp(Bitmap shotbmp);
    }

    /////////////////////////////////////////////////////////////////////////////
    private int mCanvasWidthAdd;  //额外的画布宽 mCanvasWidth+mCanvasWidthAdd
    /**
     * Columns added to the canvas for network output (new width minus requested width). They are
     * subtracted again when the cut image is handed to McCast.cutscreen.
     */
    private int mCanvasBorder=0;
    /**
     * One-pixel x shifts set by start() for V1 or 70 boxes with network output. McvCanvas receives
     * mCanvasOffsetX when programs draw straight to the surface; mOutOffsetX moves the FBO 1 image
     * when everything is drawn through FBO 1.
     */
    private float mCanvasOffsetX=0;
    private float mOutOffsetX=0;

    /**
     * Size of FBO 1. Zero means programs draw directly to the surface, and getCanvasWidth/Height
     * report this size whenever it is non-zero.
     */
    private int mTmpCanvasWidth;
    private int mTmpCanvasHeight;

    /**
     * FBO 1 with its color texture and its depth render buffer. initFBO1 creates them on the draw
     * thread and freeFBO1 frees them.
     */
    private int mFBO;
    private int mFBOTexId;
    private int mRenderBuf;
    /**
     * FBO 2 receives the YX LED area output; FBO 3 is an extra pass used when the screen is also
     * rotated. initDraw builds both and releaseDraw frees them.
     */
    private int mFBO2;
    private int mFBO2TexId;
    private int mTmpCanvasWidth2;
    private int mTmpCanvasHeight2;
    private int mFBO3;
    private int mFBO3TexId;
    private int mTmpCanvasWidth3;
    private int mTmpCanvasHeight3;
    private Context mContext = null;

    /**
     * Display size read in the constructor, where a 1920x1024 display is treated as 1080 high.
     * start() uses it to place the surface in portrait modes.
     */
    private int mDeviceWidth;
    private int mDeviceHeight;

    private long mac = 0L;
    private String mBoxModel;
    private int mMcBoxType;
    private int mMcBoxFaceSize = 0;

    /////////////////////////////////////////////////////////////////////////////
    private boolean mIsInitOk = false;
    /**
     * Debug mode: drawYX clears with green, the preview warning is not printed, and setDebug moves
     * status text down to y 60.
     */
    private boolean mIsDebug = false;
    private boolean mIsDebugAni = false;

    VsyncListener mVsyncListener = null;

    /**
     * Surface lifecycle. The SurfaceHolder callbacks set it on the main thread, and checkSurface
     * and checkEgl read it on the draw thread.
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
    SurfaceHolder mSurfaceHolder;

    private ImageReader mImageReader;
    private McCast mMcCast;
    private McCastSendThread mMcCastSendThread;

    /**
     * mIsInitEgl means EGL is bound to the on-screen surface; mIsInitEglCanvas means it is bound
     * to the EglCanvas image surface used for cuts. checkEgl sets both, and the draw loop draws
     * only when both are true.
     */
    private boolean mIsInitEgl = false;
    private boolean mIsInitEglCanvas=false;
    private DrawThread mDrawThread = null;
    private TexPool mTexPool;

    /**
     * Network (McCast) output is on. start() sets this only when network output was asked for and
     * McCast initialised.
     */
    private boolean mIsMcNet = false;
    private boolean mIsInitMcNet = false;

    /////////////////////////////////////////////////////////////////////////////
    private int mDviSyncMode = 0; //needSync;1:set camera path and mIsVsync, 2:start mcv,3:reset sync; mode return to 0;
    /**
     * Copied from the head hello's single flag. When set, SyncFrame does not count short replies
     * toward the member online check.
     */
    private boolean mIsSyncSingle = false;

    /**
     * Led layout passed to start(); null means a single screen with no sync role.
     */
    private LedSet.TLedSet m_ledset;
    private LedSet.TSyncBoxSet mBoxSet;
    /**
     * 1-based box number; m_ledset.boxset.get(mBoxno - 1) is this box's area.
     */
    private int mBoxno;
    private sync.TSyncBoxInfo mHeadBoxInfo;
    /**
     * Tick at which the head sent sync start. onRecvSmSyncHello restarts the player when a member
     * reconnects more than 3000 ticks after it.
     */
    long mSyncStartTick = 0;
    long m_lastTick = 0;
    long mStartTick = 0;
    /**
     * Expected number of boxes, this one included. start() takes it from the led set; it is later
     * set to the real list size once members answer, and lowered when members go offline.
     */
    int m_synccount = 0;
    int m_curSyncCount;

    /**
     * Window slots indexed by window or program number. The constructor fills them with 24 nulls.
     * Structural changes take synchronized(m_mcvlist), and the draw thread reads the slots without
     * the lock.
     */
    private ArrayList<Mcv> m_mcvlist = null;

    private McvCanvas mMcvCanvas = null;

    /**
     * Sync channel. start() creates it only for a sync role, and procMsg1 creates it for same mode
     * when it is missing.
     */
    protected UDPHelper m_udp = null;

    private Random mRandom;
    private int mHeadTimeClock = 0;
    /**
     * Head tick minus local tick. It comes from clock commands (with 1 added) and from position
     * packets.
     */
    private long mHeadDeltaTick = 0;
    /**
     * Head wall clock minus local wall clock; getHeadTimeMs adds it to the local clock.
     */
    private long mHeadDeltaMs = 0;
    /**
     * Local tick of the last accepted clock sample; the next sample's interval is checked against
     * it in onRecvSyncCmd.
     */
    private long mLastRecvHeadTick = 0;
    private int mHeadClockState = 0;
    private int mHeadTestCount = 0;
    private boolean m_isInEdit = false;

    /**
     * Wrap layout from setScreenWrapMode: wrapMode + 1 strips, strip i being wrapWidth[i] wide and
     * starting at wrapBeginX[i]. When wrapOutWidth is set, it sizes FBO 1 in initFBOParam1.
     */
    public int wrapMode=0;
    public int wrapCount;
    public int wrapHeight;
    public int wrapOutWidth;
    public int wrapOutHeight;
    /**
     * Head: the current frame asked members to reply. Member: the head's last frame carried tag
     * bit 4, so SyncFrame must answer it and then wait for frame 2.
     */
    boolean m_IsNeedReplySync = false;
    boolean m_IsWait;
    /**
     * Replies to the current head frame. onRecvSyncFrameMember counts them under crFrame and
     * SyncFrame resets them for each frame.
     */
    int m_RecvMemberSyncCount;
    /**
     * Set by onIPChanged under this object's lock; UpdateFrame forwards it to started programs and
     * clears it.
     */
    boolean mIsIPChanged;
    private int mDefaultStatePosY=0;
    private boolean mAutoVideoPlayMode=false;
    private boolean mIsMcDebug=false;
    private boolean mIsDrawAll=false;
    private boolean mInTmpDraw=false;
    private int mIsPortrait=0; //0:landscape rotate 0;1:portrait rotate 90 ;2:portrait rotate 270
    /**
     * Narrowed to short by setSyncGroupId. onRecv1 adds it to sync.SYNC_CRC to form the crc
     * expected in every packet header.
     */
    public short mSyncGroupId= 0;
    /**
     * Turns off fps logging in RefreshFPS. It is set when /sdcard/nofps exists or by
     * setShowFPS(2), and cleared by setShowFPS(3).
     */
    boolean mIsNoFps=false;
    boolean mIsPreviewApp=false;

    McvMesh mMesh;
    SimpleTexPool mMeshTexPool;
    Mcv3DLayer.TestFaceListener mTestFaceListener;
    public SyncCopyMgr mSyncCopyMgr;

    /**
     * Draw thread callbacks: onDrawStart at the end of initDraw, onDrawExit in releaseDraw,
     * onDrawFrameEnd after each DrawFrame.
     */
    McvPlayerListender mMcvPlayerListender=null;
    /**
     * Start tick of the current run; for 5000 ticks after it, EndFrame1 checks hasMcv before
     * deciding to swap.
     */
    private long mPlayerStartTick=0;
    /**
     * Set by stop() and cleared by start(). The draw, cut and send paths check it to leave their
     * waits early.
     */
    private boolean mIsStopPlayer=false;
    public boolean mIsReleased=false;

    public static interface McvPlayerListender{
        public void onDrawStart();
        public void onDrawExit();
        public void onDrawFrameEnd();
    }
    /**
     * Work item queued by addMsg and run on the draw thread by procMsg1. When beginframeno is
     * non-zero, procMsg holds the message until that frame; the meaning of n1..n4, s1, s2 and obj
     * depends on msg.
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
    /**
     * 2D rotation of the FBO 1 image on output, set by setRotParams. isRotScreen counts it only
     * when both angle and rotmode are non-zero, and drawFBO then draws with drawRST around (x0,
     * y0) onto (ledx0, ledy0).
     */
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

    /**
     * The ordinal is sent to members in SyncCmd_Start (n1) and SyncCmd_VideoPlayMode.
     * setVideoPlayMode forces vmNormal for DVI sync.
     */
    static enum VideoPlayMode{
        vmNormal,
        vmDrawFPS,   //实测fps
        vmDrawFPS2,   //实测fps 和视频播放速度基本相同
        vmVideoFPS, //按视频帧率画画面
        vmVideoStep,  //按视频步长画面
    }
    ;

    /**
     * Pending position request from a member, queued by onRecvGetSyncPos; state is 0 not sent, 1
     * sent and waiting, 2 acknowledged.
     */
    static class TGetSyncPos{
        int boxno;
        long sendtick;
        String fromIP;
        int state;
    }

    /**
     * Result of getDviHeadBoxNo: the chosen box and the earliest and latest vsync ticks of the
     * chosen window.
     */
    static class TDviHead{
        int boxno;
        long vmax;
        long vmin;

    }
    /**
     * Scratch arrays for getDviHeadBoxNo, 64 entries each. b and boxno hold the sorted ticks twice
     * over, so at most 32 boxes fit.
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
     * Last image of a window, kept as a texture. On 3128 devices DrawFrame draws it over a window
     * that has not started yet, and checkMcvShotTimeout frees it after 1000 ticks.
     */
    class TMcvShot {
        int winno;
        int texid;
        int width;
        int height;
        long tick;
        boolean isend;
        TGtRect outRect = new TGtRect();
    }

    /**
     * Queued status message for DrawMess; a timeout of 0 keeps it on screen until another message
     * is queued.
     */
    class TShowMessage {
        String msg;
        int timeout;
    }

    /**
     * Filled by mcsvr.getMotionInfo for 3D motion output in drawFBO: rotation angle, source centre
     * (x0, y0) and output centre (outx0, outy0).
     */
    public static class MotionInfo {
        float x0;
        float y0;
        float outx0;
        float outy0;
        float angle;
    }

    /**
     * Set by setMotionMX. isMX1 is true for mode 1 with type 7; col, colwidth, colheight and
     * duration drive the column draw in drawFBO, and maxfps overrides the network send rate in
     * initSendFps.
     */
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


    /**
     * Cached line-reordering mesh for drawOutStepLine, rebuilt whenever the output rect or the
     * step and wrap counts change.
     */
    TOutStepInfo mOutStepInfo;
    static class TOutStepInfo{
        TGtRect outRect=new TGtRect();
        Buffer vbuf;
        int facecount;
        int stepnum=16;
        int wrapnum=2;
    }
    /**
     * Step and wrap counts for line-reordered output, set by setOutStep; the constructor starts
     * them at 16 and 2.
     */
    int mOutStepNum;
    int mOutWrapNum;
    /**
     * Output rect for the edit app's zoom view; drawFBO uses it only when mIsZoomOutRect is set
     * and there is no rotation.
     */
    protected TGtRect mZoomOutRect;
    public boolean mIsZoomOutRect = false;
    boolean mIsOutStepInfo;

    /**
     * Bind state reported by ShowSyncState. Failures come from hello comparisons (version, output
     * mode, fill mode), from a member's program start result, or from other error tags.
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

    /**
     * Handshake state of one sync frame, guarded by crFrame. The head goes SendFrame1,
     * WaitMbrFrame1, SEndFrame2; a member goes WaitHeadFrame1, SendFrame1 (its reply),
     * WaitHeadFrame2.
     */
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
    int cutcount;
    /**
     * Copy of the last cut image as a direct buffer. checkEgl allocates it at canvas size times 4,
     * and the cut handlers grow it when an image is larger.
     */
    ByteBuffer m_cutbuf;
    /**
     * Two-slot buffers of TMcCastObj. mSyncBuf1 pairs the draw thread's swap (put) with the cut
     * callback (take); mSyncBuf2 pairs the cut callback (put) with the send thread (take). Each
     * slot records the frame number of its image.
     */
    private SyncBuf mSyncBuf2;
    private SyncBuf mSyncBuf1;
    /**
     * When set, the cut callbacks skip the pixel copy on odd frames.
     */
    public boolean mIsStepSend;
    public int lastsidx;
    ShotThread mShotThread;
    ScreenShotListender mScreenShotListender;
    private int mDrawThreadId;
    private float mefps;
    private int mDebug1;
    private int mDebug2;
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
    /**
     * Cache from vid to video texture, filled by getVideoTexture and cleared entry by entry by
     * delVideoTexture.
     */
    private Map<Integer, Object> mVideoTextureList;
    private long mDviPutCount;
    private int mIsStartDviSync;
    private Object crDVI;
    private long mLastCheckConnectHeadTick;
    private boolean mIsSendMbrFirstHello;
    private int m_timeoutCount;
    private int m_isNeedCheckOnline;
    /**
     * Lock and wait object for the sync frame handshake. releaseMcv and DrawThread.Stop notify it
     * so that a blocked draw thread moves on.
     */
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
    /**
     * RefreshFPS measuring window: start tick, frames counted so far, and the last computed rate.
     */
    private long fps_t1;
    private int fps_count;
    private float fps;
    /**
     * Frame counter. A head or single box steps it in onDrawFrameMain; a member takes the head's
     * number in SyncFrame.
     */
    private long mFrameNo;
    /**
     * Frame tick. BeginFrame sets it locally except on members, which copy it from the head's
     * frame.
     */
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
    /**
     * Held while a frame is drawn. setDrawMcnet and drawBmpCanvasMcnet take it to change the
     * bitmap between frames, and getDrawLock hands it to other code.
     */
    private Object mDrawLock;
    private long mFrameBeginTick;
    private long lasttick2;
    private long lasttick2b;
    private int debug1;
    private boolean mIsDrawMcvShoting;
    /**
     * Network output counters: images put into mSyncBuf1 at swap time, and images cut. In sync,
     * EndFrame1 waits on crMcnetCut while mPutNo is ahead of mCutNo.
     */
    private long mPutNo;
    private long mCutNo;
    private long mPutFrameNo;
    /**
     * Guards swap state: mSyncSwapCount, mSyncSwapFrameNo, mSyncBoxVTick and the DVI head box
     * numbers.
     */
    private Object crSwap;
    private int mSwapBoxCount;
    private long mVSyncFirstTick;
    private long mVSyncFrameNonos;
    private long mLastVSyncTick;
    /**
     * Guards the vsync timing fields written by doFrame on the vsync thread.
     */
    private Object crVTick;
    private int mGLErrCount;
    long mDrawFrameNo;
    /**
     * Turns the DVI swap sync on in syncSwapDVI and in doFrame.
     */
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
    /**
     * Last swap-waiting tick per box, index boxno - 1, written by onRecvSyncSwapDVI and read by
     * getDviHeadBoxNo and checkDviHead.
     */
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
    /**
     * Status message queue for DrawMess; printMess trims it so that at most 6 entries are queued.
     */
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
    /**
     * Compared in checkTmpMcv as this value times 1000 against a tick difference.
     */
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
    /**
     * 0 idle, 1 after playSound, 2 once UpdateFrame saw the sound list finish and restored program
     * volume.
     */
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
    /**
     * While set by setDrawMcnet, onDrawFrame shows only this bitmap and skips programs.
     */
    Bitmap mBmpMcnet;
    int mBmpCanvasTexid;
    TGtRect mBmpMcnetRect;
    boolean mBmpMcnetNeedInit;
    boolean mBmpMcnetUpdate;
    boolean mIsShowPageTick;
    boolean mIsHello;
    long mHelloBeginTick;
    /**
     * 1 means recompute the FBO 1 parameters and rebuild it, 2 means rebuild only; onDrawFrame
     * consumes the value on the draw thread.
     */
    private int mIsNeedInitFBO1;
    private McvVideoItem m_voutItem;
    int mTmpRotTexId;
    private TGtRect mOutRectFBO1;
	private int mCanvasWidth=1024,mCanvasHeight=600;
	
	private String mVersion="101";

	private String ledname="";
	private String mMcBoxModel = "";
	
	private McBoxSize mMcBoxFaceSize3 = new McBoxSize();

	SurfaceState mSurfaceState=SurfaceState.surfaceNull;

	private EglHelper mEglHelper=new EglHelper();
	private EglRender mMcvRender=new EglRender();
	private EglCanvas mEglCanvas=new EglCanvas();

	private EglHelper.Color4 mBackColor=new EglHelper.Color4(); //背景色

	private TxtTexture mDefaultTxt = new TxtTexture(); //播放器默认文字
	private TxtTexture mStateTxt = new TxtTexture();  //播放器状态文字
	private TxtTexture mPanelTxt = new TxtTexture();

	/**
	 * When true, start() runs or resumes the vsync thread and stop() pauses it.
	 */
	private boolean mIsVsync=true;
	private float mBright=1; //明暗 0--1
	private float m_fkVolume=1;
  	/**
  	 * The role and the play mode are read together: ishead and ismember hold only in bind mode,
  	 * and self or same mode makes isSyncNull true whatever the role.
  	 */
  	sync.TSyncRole m_syncrole = sync.TSyncRole.emSyncNull;
	sync.TSyncPlayMode m_syncPlayMode=sync.TSyncPlayMode.emSyncPlaySelf;  //播放单机模式还是同步播放模式

	sync.TSyncInitState mSyncInitState=sync.TSyncInitState.emSyncInitNull;
	ArrayList<sync.TSyncBoxInfo> m_syncBoxList=new ArrayList<>();			
	String m_headIP = "";  //主机ip地址
	private String m_fontDir="";
	/**
	 * 17 entries: the start of up to MAXWARP strips plus the end position after the last strip.
	 */
	public int wrapBeginX[] = new int[17];
	private int mMsgTop = 8;
	
	private VideoPlayMode mVideoPlayMode=VideoPlayMode.vmNormal;
	private TRotParams mRotParams = new TRotParams();
	private LedSet.TDrawOffset mDrawAllOffset =new LedSet.TDrawOffset(); 
	private String cert2="local";
	private String cert1="/data/";
	
	public YXMgr mYXMgr=new YXMgr();
	
	/**
	 * Chooses SyncFrame's wait for member replies: true waits for all members for up to 400 ticks;
	 * false accepts the minimum count, or half of the boxes after 50 ticks, for up to 100 ticks.
	 */
	boolean mIsWaitAllMember = true;
	public Queue<TPlayerMsg> m_msglist = new LinkedList<>();     //消息队列
	TPlayerStateBind m_bindstate = TPlayerStateBind.psbindNull;
	Object crDelMcv = new Object(); //删除节目锁
	/**
	 * Marker file name under /data/ that makes checkDevice run its check.
	 */
	String checkfile1 = "vdc";
	
	private TGtRect mTmpRect = new TGtRect();

	/**
	 * Builds the player before start() is called. It registers itself as the static player, reads
	 * the display size, fills m_mcvlist with 24 empty slots, and creates the bitmap pool, texture
	 * pool and sync buffers. svr is stored statically and path becomes the program root.
	 */
	public McvPlayer(Context context,ViewGroup rootview,IMcSvrActivity svr,String path){
		//其余成员的初始值
		mTmpRect2 = new TGtRect();
		texid1 = 0;
		mVideoTexture = null;
		fkzoom = 0.0F;
		head = new sync.TSyncDataHead();
		mTCM_syncVideo = new sync.TCM_SyncVideo();
		mTCM_syncInfoTxt = new sync.TCM_SyncInfoTxt();
		mTCM_syncVideoME = new sync.TCM_SyncVideoME();
		mRecvVideoData = new sync.TCM_SyncVideoData();
		mTSM_syncVideoData = new sync.TSM_SyncVideoData();
		mTSM_SyncSwap = new sync.TCM_SyncSwap();
		mVideoTextureList = new HashMap<>();
		mDviPutCount = 0L;
		mIsStartDviSync = 0;
		crDVI = new Object();
		mLastCheckConnectHeadTick = 0L;
		mIsSendMbrFirstHello = false;
		m_timeoutCount = 0;
		m_isNeedCheckOnline = 0;
		crFrame = new Object();
		mSendClockCount = 0;
		mWaitReplyFrameNo = 0L;
		mHeadFrameNo = 0L;
		mWaitBeginFrameNo = 0L;
		mSyncFrameState = TMsgState_SyncFrame.emMsgFrameNull;
		mIsNeedResetSync = false;
		mSyncTimeoutCount = 0;
		mLastTick2 = 0L;
		isNotifyCut = false;
		crCut = new Object();
		crMcnetCut = new Object();
		crMcnetSend = new Object();
		isNotifySend = false;
		mIsNeedResetMcnetSend = false;
		fps_t1 = 0L;
		fps_count = 0;
		fps = 0.0F;
		mFrameNo = 0L;
		mFrameTick = 0L;
		mIsWait = false;
		mLastDraw2FrameNo = 0L;
		mIsTestshot = false;
		mTmpScreenRect = new TGtRect();
		mTmpScreenQuad = new TGtQuad();
		mIsHardTest = false;
		mLastDraw2tick = 0L;
		mIsDrawPreview = false;
		mIsNeedCopyRect = false;
		mCopySrcRect = new TGtRect();
		mCopyDestRect = new TGtRect();
		testangle = 0.0F;
		m_du = 0.0F;
		mTmpSuv = new TGtRect();
		mTmpSuv1 = new TGtRect();
		d_drawcount = 0L;
		d_sendcount = 0L;
		d_put2count = 0L;
		mInSyncDraw = false;
		mFrameNo2 = 0L;
		mEndFrameNo = 0L;
		mTakeFrameNo = 0L;
		mTakeFrameCount = 0L;
		mLastFrameDt = 0L;
		mIsWaitTake = false;
		mIsTestOE = false;
		mMinOE = sync.OE_INVALID;
		mMaxOE = sync.OE_INVALID;
		mOE = 0;
		mOEState = 0;
		mIsNeedResetDviBuf = false;
		m_lastSendHelloTick = 0L;
		mDrawLock = new Object();
		mFrameBeginTick = 0L;
		lasttick2 = 0L;
		lasttick2b = 0L;
		debug1 = 500;
		mIsDrawMcvShoting = false;
		mPutNo = 0L;
		mCutNo = 0L;
		mPutFrameNo = 0L;
		crSwap = new Object();
		mSwapBoxCount = 0;
		mVSyncFirstTick = 0L;
		mVSyncFrameNonos = 0L;
		mLastVSyncTick = 0L;
		crVTick = new Object();
		mGLErrCount = 0;
		mDrawFrameNo = 0L;
		mIsUseSwapDVI = false;
		tv = null;
		mDviHead = new TDviHead();
		lastdraw = false;
		mLastEndTick = 0L;
		mLastSwapVSyncTick = 0L;
		mIsRecvSwapStart = false;
		mClearFrameCount = 0L;
		mStepCount = 0L;
		mSyncStateMess = "";
		msgfps = new StringEx(100);
		fpsX = 4;
		fpsY = 4;
		mTCM_syncHello = new sync.TCM_SyncHello();
		mIsNeedCheckMember = false;
		mLastHeadHelloTick = 0L;
		mTCM_syncHello2 = new sync.TCM_SyncHello();
		mTSM_syncHello = new sync.TSM_SyncHello();
		msg_IsSyncInitOk = syncinit_Null;
		msg_helloerror = 0;
		m_lastReconnectTick1 = 0L;
		mIsRestartPlayerForSync = false;
		mTSM_syncHello2 = new sync.TSM_SyncHello();
		mTCM_syncFrame = new sync.TCM_SyncFrame();
		mIsGetSyncPos = false;
		mIsRecvHeadSyncFrame = false;
		count_recvheadframe = 0L;
		m_lastpacketno = 0;
		mWaitReplyBeginTick = 0L;
		count_recvmbrframe = 0L;
		m_sbuf1 = new byte[2000];
		mTSendSyncFrame = new sync.TCM_SyncFrame();
		count_syncframe = 0L;
		mSyncSwapBeginTick = 0L;
		mSyncSwapCount = 0;
		mSyncBoxVTick = new long[64];
		mLastDviHead = 0;
		mLastDviHeadCount = 0;
		mLastDviHeadVdt = 0L;
		mTCM_syncCmd2 = new sync.TCM_SyncCmd();
		mTCM_syncItemCmd2 = new sync.TCM_SyncItemCmd();
		m_getposlist = new ArrayList<>();
		m_lastCheckOnlineTick = 0L;
		m_checkOnlineTickCount = 0;
		mTCM_syncMcnet = new sync.TCM_SyncMcnet();
		mMcnetFrameNo = 0L;
		mMcnetFrameStartNo = 0L;
		mRecvSyncMcnetCount = 0;
		mSyncMcnetFrameNo = 0L;
		mMemberMcnetFrameNo = 0L;
		mMemberSendEndNo = 0L;
		crMcnet = new Object();
		crMcnetStart = new Object();
		mMemberWaitSendFrameNo = 0L;
		mTCM_syncMcnet2 = new sync.TCM_SyncMcnet();
		mTSMSyncMcnet = new sync.TSM_SyncMcnet();
		mMemberMcnetCutNo = 0L;
		mSendHeadBeginTick = 0L;
		mTSMSyncMcnet2 = new sync.TSM_SyncMcnet();
		mIsLockScreenTmp = false;
		mLockScreenTmpTick = 0L;
		mLockScreenTmpTimeOut = 300;
		mTCM_syncCmd = new sync.TCM_SyncCmd();
		mTCM_syncItemCmd = new sync.TCM_SyncItemCmd();
		mInitDelayMs = 0;
		mSendDelayMs = 0.0F;
		mSyncSwapVSyncTick = 0L;
		mSyncSwapFrameCount = 0L;
		mSyncSwapFrameStep = 1L;
		mSyncSwapFrameNo = 0L;
		mSyncSwapHeadBoxNo = 0;
		mSyncSwapHeadBoxTick = 0L;
		mSyncSwapDviTick = 0L;
		mIsEndFrame = false;
		mLastSendClockTick = 0L;
		mMessage = new LinkedList<>();
		mIsMsgBox = false;
		mMsgBoxMess = "";
		mMsgBoxBeginTick = 0L;
		mMsgBoxTimeOut = 3000;
		mIsClearCurMess = false;
		mIsEnterBlack = false;
		mEnterBlackTick = 0L;
		crBright = new Object();
		mIsShowFPS = false;
		mCurMess = null;
		mBeginShowMessTick = 0L;
		mIsMessVisible = true;
		mIsDisableWrapMode = false;
		mDrawThreadLastTick = 0L;
		m_randseed = 0;
		m_tmpMcv = null;
		m_tmpText = null;
		m_tmpTxtPlayTime = 300;
		m_tmpTextBeginTick = 0L;
		istestweb = false;
		mIsPauseMcv = false;
		mTexHardTest = null;
		mRectHardTest = new TGtRect();
		mIsMotion = false;
		mMotionPara = new MotionPara();
		mMotionInfo = new MotionInfo();
		mInRgbShot = false;
		mRgbShotTex = null;
		mRectRgbShot = new TGtRect();
		m_testvbuf = null;
		m_texttex = 0;
		mIsShowYXArea = 0;
		testtexid = 0;
		testqbuf = null;
		mTVTexture = null;
		mTexPPId = 0;
		m_rt1 = new RectF();
		fboWidth = 640;
		fboHeight = 360;
		fbo = 0;
		fboTexId = 0;
		mShotBmp = null;
		mShotBmpWidth = 0;
		mShotBmpHeight = 0;
		mIsNeedShotTex = 0;
		mShotTexId = 0;
		mShotMcvCount = 0;
		tex_img = 0;
		tex_wave = 0;
		melist = new ArrayList<>();
		mEthIP = "";
		mSoundBox = null;
		mSountBoxState = 0;
		mIsStopExec = false;
		mTCM_SyncSwap = new sync.TCM_SyncSwap();
		m1 = new float[16];
		m2 = new float[16];
		m3 = new float[16];
		mTxt3D = new Txt3D();
		mIsTestTxt3D = false;
		ma = 0.0F;
		texCube = 0;
		beginFactoryTick = 0L;
		mcvShotList = new ArrayList<>();
		mBmpMcnet = null;
		mBmpCanvasTexid = 0;
		mBmpMcnetRect = new TGtRect();
		mBmpMcnetNeedInit = false;
		mBmpMcnetUpdate = false;
		mIsShowPageTick = false;
		mIsHello = false;
		mHelloBeginTick = 0L;
		mIsNeedInitFBO1 = 0;
		m_voutItem = null;
		mTmpRotTexId = 0;
		mOutRectFBO1 = null;
		mOutStepNum = 16;
		mOutWrapNum = 2;
		mIsZoomOutRect = false;
		mZoomOutRect = new TGtRect();

		// Replaces any earlier player here; that player's release() later sees that s_player is no
		// longer itself and leaves it alone.
		s_player=this;
		if(mFirstRunTick==0)
			mFirstRunTick = sa.GetTickCount();
		mContext=context;
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		mDeviceWidth = wm.getDefaultDisplay().getWidth();
		mDeviceHeight = wm.getDefaultDisplay().getHeight();
		if(mDeviceHeight==1024 && mDeviceWidth==1920){
			mDeviceHeight=1080;   //1920x1024 的屏按 1080 高处理
		}
		
		// Devices whose name contains 3588 get an 8192 canvas limit in both directions.
		if(is3588())
		{
			MaxCanvasWidth=MaxCanvasHeight=8192;
		}
		
		mRandom = new Random(sa.GetTickCount());
		
		mRootView = rootview;
		mBoxModel = svr.getBoxModel();
		mSyncCopyMgr = new SyncCopyMgr(this);
		// Slot count of m_mcvlist; every window number used later must be below it.
		int c1=24;
		m_mcvlist = new ArrayList<Mcv>();
		for(int i=0;i<c1;i++)
		{
			m_mcvlist.add(null);
		}
		mcsvr=svr;
		mcpath = path;
		
		g.initSleep1();
		
		InitBmpPool();
				
		mTexPool = new TexPool();
		
		initSyncBuf();

		// A marker file turns off fps logging for this player.
		if(McFileUtils.IsExists("/sdcard/nofps")){
			mIsNoFps = true;
		}

	}
	
	/**
	 * Called from the network, UI and draw threads; the queue is touched only under its own lock.
	 */
	public void addMsg(TPlayerMsg msg){
		synchronized (m_msglist){
			sa.ps("d9: add msg !" + msg.msg);
			m_msglist.offer(msg);
		}
	}
	public TPlayerMsg getMsg(){
		synchronized (m_msglist){
			TPlayerMsg m = m_msglist.poll();
			if(m!=null){
				sa.ps("d9:[%d] get msg :%d", g.getFrameNo(),m.msg);
			}
			return m;
		}
	}

	/**
	 * procMsg peeks, runs the message, then calls freeMsg, so a message that must wait for its
	 * frame stays at the head of the queue.
	 */
	public TPlayerMsg peekMsg(){
		synchronized (m_msglist){
			TPlayerMsg m = m_msglist.peek();
			if(m!=null){
				sa.ps("d9:[%d] peek msg :%d", g.getFrameNo(),m.msg);
			}
			return m;
		}
	}
	/**
	 * Removes the message that peekMsg returned; call it only after that message has been handled.
	 */
	public void freeMsg(){
		synchronized (m_msglist){
			m_msglist.poll();
		}
	}
	public void clearMsg(){
		synchronized (m_msglist){
			m_msglist.clear();
		}
	}


    public static McvPlayer getPlayer() {
        return s_player;
    }

    /**
     * Also resets the canvas size. start() may still replace it from the led set.
     */
    public void setScreenSize(int w, int h) {
        mConfigWidth = w;
        mConfigHeight = h;
        mCanvasWidth = mConfigWidth;
        mCanvasHeight = mConfigHeight;
    }

    class TMcCastObj {
        int index;
        long FrameNo;
    }

    /**
     * mIsInitMcNet is set only when McCast reports itself ready and initcast returns 0; otherwise
     * start() leaves network output off.
     */
    protected void initMcCast(String ethip) {
        if (mMcCast == null)
            mMcCast = new McCast();
        sa.prt("MP initnet");
        if (McCast.isInitOk() && (0 == mMcCast.initcast(ethip))) {
            initSendFps();
            mIsInitMcNet = true;
            g.initSleep1();
        }
    }

    /**
     * Max send rate: card type 2 raises it to at least 25, zero or less falls back to 60, and an
     * MX1 motion maxfps overrides both. Example: configured 20 on card type 2 gives 25; configured
     * 0 gives 60.
     */
    void initSendFps() {
        int maxfps = mcsvr.getMcnetMaxFps();
        if (mcsvr.getMcnetCardType() == 2) {
            maxfps = (maxfps > 25) ? maxfps : 25;
            sa.ps("SET MAXFPS 25 for KLT");
        }
        if (maxfps <= 0)
            maxfps = 60;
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

    /**
     * Sets the sync role, canvas size and draw-all mode from the led set, then calls start().
     * Canvas sources, each replacing the last: this box's area (or the YX screen) when wrap is
     * off, the whole wall when syncing or multi-window without a config size, the config size when
     * still zero, then 1024x600, clamped to the canvas limit. Returns start()'s result.
     */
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
        // Marker files under /sdcard switch debug output, animation debug and the fps display on
        // for this run.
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
            // mBoxno is 1-based. A number outside the box list leaves mBoxSet as it was, and the
            // canvas falls back to later sources.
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
                if (m_ledset.SyncHeadBoxNo > 0 && mBoxno == m_ledset.SyncHeadBoxNo)
                    setSyncRole(sync.TSyncRole.emSyncHead);
                else if (mBoxno > 0)
                    setSyncRole(sync.TSyncRole.emSyncMember);
                else
                    setSyncRole(sync.TSyncRole.emSyncNull);
            } else
                setSyncRole(sync.TSyncRole.emSyncNull);

            // Without a configured size, a sync role or more than one window makes the canvas the
            // whole wall.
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

        if (screen1_width == 0 || screen1_height == 0) {
            screen1_width = mConfigWidth;
            screen1_height = mConfigHeight;
        }
        if (screen1_width == 0 || screen1_height == 0) {
            screen1_width = 1024;
            screen1_height = 600;
        }

        // checkCanvasSize logs the bad size; each side is then clamped separately, so the aspect
        // ratio may change.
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
        if (mBoxSet != null) {
            mBoxSet.isuseOff2 = false;
        }
        // Portrait: the led set's width and height are swapped in place, the surface keeps the
        // screen size, FBO 1 takes the rotated size, and the FBO is drawn unscaled, shifted by
        // minus the box position.
        if (portrait != 0) {
            if (mConfigWidth != 0) {
                screen1_width = mConfigWidth;
                screen1_height = mConfigHeight;
            }
            if (ledset != null) {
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

        } else if (fullscreen && m_ledset != null) {
            // motion with no wall size set takes the screen's own size
            if (mIsMotion && m_ledset.AllLedWidth == 0) {
                m_ledset.AllLedWidth = screen1_width;
                m_ledset.AllLedHeight = screen1_height;
            }
            // A known wall size switches to drawing everything through FBO 1; initFBOParam1 sets
            // its size and scale, and the YX manager is initialised when a YX led set exists.
            if (m_ledset.AllLedWidth != 0 && m_ledset.AllLedHeight != 0) {
                initFBOParam1();
                if (mYXMgr.mLedSet != null)
                    mYXMgr.init();
            }
        }
        sa.prt("MP Start [%dx%d] %s", screen1_width, screen1_height, this.toString());

        // Network output rounds the width so it ends on a multiple of 8. Widths that are not a
        // multiple of 16 become w - w%8 + 8 (1020 → 1024, 1000 → 1008). On V1 or 70 boxes a
        // multiple of 16 under 3200 gets 16 extra columns (1920 → 1936). The difference becomes
        // mCanvasBorder.
        if (mIsMcNet) {
            boolean isMcv1 = isV1() || is70();
            int w1 = mCanvasWidth;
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
            mCanvasBorder = mCanvasWidth - w1;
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
        // Line-reordered output always goes through an FBO of the same size as the canvas.
        if (mIsOutStepInfo) {
            mTmpCanvasWidth = mCanvasWidth;
            mTmpCanvasHeight = mCanvasHeight;
            mIsDrawAll = true;
        }
        // The led set's default sync mode picks the play mode: 0 self, 1 same, 2 bind.
        if (m_ledset != null) {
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

        // Without sync, CheckSync has nothing to wait for, so drawing can begin at once.
        if (isSyncNull())
            mSyncInitState = sync.TSyncInitState.emSyncInitOk;
        
        sa.ps("d9: udp=%s  eip=%s",m_udp == null?"null":"1",mEthIP);
        // The UDP helper is created once and only for a sync role, listening on 7770. It is kept
        // across later starts. It receives whole program-copy packets (32 kB of data each).
        if (m_udp == null && !isSyncNull()) {
            m_udp = new UDPHelper(this, 65536);
            // On 4G models broadcasts go to the .255 address of the ethernet IP's network.
            if (mEthIP.length()>0 && mcsvr.is4GModel()) {
                m_udp.setBroadIP(sa.getIPHead(mEthIP) + ".255");
            }
            m_udp.Listen(sync.SYNC_PORT);
            m_udp.setSendBufSize(131072);
            m_udp.setRecvBufSize(131072);
        }
        boolean bb = start();
        if (!bb)
            return false;
        return bb;
    }

    /**
     * Two slots per buffer, with index 0 and 1; the slot index is what cutscreen and sendframe
     * receive from McCast callers.
     */
    private void initSyncBuf() {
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

    /**
     * Returns false without a led set; otherwise it uses the wall size and the default fill mode.
     */
    boolean initFBOParam1() {
        if (m_ledset == null)
            return false;
        return initFBOParam1(m_ledset.AllLedWidth, m_ledset.AllLedHeight, m_ledset.defaultFillMode);
    }

    /**
     * Sets FBO 1's size and the mapping (scale sx, sy; shift dx, dy in mDrawAllOffset) used to
     * draw it on the screen. When the whole wall is drawn here (rotated output, no box set, or a
     * wall no wider than this box), FBO 1 is the wall shrunk to a size limit. Otherwise FBO 1 is
     * only this box's area and programs are shifted by mcvleft2/mcvtop2. It always sets mIsDrawAll
     * and returns true.
     */
    boolean initFBOParam1(int outW, int outH, final LedSet.TMcvFillMode fillmode) {

        mTmpCanvasWidth = outW;
        mTmpCanvasHeight = outH;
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
        if (isRotScreen() || mBoxSet == null || outW <= mBoxSet.width) {
            // Size limits apply only outside mc boxes and the edit app: 3840x1920 with a YX led
            // set, otherwise 3840x2160 on 3588 devices and 1920x1080 elsewhere.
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
                // Shrinks keeping the aspect ratio, width first then height. Example: a 7680x1080
                // wall with a 1920x1080 limit gives 1920x270.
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
                    // sx and sy are FBO size over wall size (0.25 in the example above); dx and dy
                    // are the negated box position divided by that scale. Rotated output without a
                    // fill mode keeps scale 1.
                    if ((mRotParams.angle == 0) || fillmode != LedSet.TMcvFillMode.emFillNull) {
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
            // FBO 1 covers only this box. With a flipped YX screen the offset is mirrored: flip 1
            // or 3 uses -(wall width - left - width), so a box at left 0, 1920 wide on a 3840 wall
            // gets -1920; flip 2 or 3 does the same vertically.
            mBoxSet.isuseOff2 = true;
            mTmpCanvasWidth = (int) mBoxSet.width;
            mTmpCanvasHeight = (int) mBoxSet.height;
            if (mYXMgr != null && mYXMgr.mLedSet != null && mYXMgr.mLedSet.screenflip != 0) {
                mBoxSet.mcvleft2 = -mBoxSet.left;
                mBoxSet.mcvtop2 = -mBoxSet.top;
                if (mYXMgr.mLedSet.screenflip == 2 || mYXMgr.mLedSet.screenflip == 3) {
                    mBoxSet.mcvtop2 = -(outH-(int)mBoxSet.top-(int)mBoxSet.height);
                }
                if (mYXMgr.mLedSet.screenflip == 1 || mYXMgr.mLedSet.screenflip == 3) {
                    mBoxSet.mcvleft2 = -(outW-(int)mBoxSet.left-(int)mBoxSet.width);
                }
            } else {
                mBoxSet.mcvleft2 = -mBoxSet.left;
                mBoxSet.mcvtop2 = -mBoxSet.top;
            }
        }

        // The rotation scratch texture has FBO 1's size, so it is freed here; checkRotFBO1 or
        // checkCopyRectFBO1 recreate it at the new size.
        if (mTmpRotTexId != 0) {
            g.getEglHelper().freeTexture(mTmpRotTexId);
            mTmpRotTexId = 0;
        }
        sa.ps("d9:end param1 %dx%d", mTmpCanvasWidth, mTmpCanvasHeight);
        // An output rect given through setOutRectFBO1 replaces the computed mapping: scale is rect
        // size over FBO size and the shift is the rect's corner.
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

    /**
     * Logs and returns false when either side is above the current limit.
     */
    public static boolean checkCanvasSize(int width, int height) {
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


    /**
     * Returns false off the main thread, while a draw thread is still running, or when the canvas
     * is over the limit. It reuses the static surface view when its last reported size equals the
     * canvas, and otherwise replaces it. Text textures are configured here, and then the draw
     * thread starts and waits in checkEgl until the surface callbacks report a surface.
     */
    public boolean start() {
        int k;
        mPlayerStartTick = sa.GetTickCount();
        sa.dbg("d9: start mp ss1");

        if (!sa.isInMainThread()) {
            sa.ps("PLAYER NEED START IN MainThread!");
            return false;
        }
        mIsStopPlayer = false;
        if (mDrawThread != null && mDrawThread.IsRunning())
            return false;
        if (!checkCanvasSize(mCanvasWidth, mCanvasHeight))
            return false;
        // Back-dating this tick makes the network preview warning show from the first preview
        // frame (see onDrawFrame_FBO).
        lasttick2 = sa.GetTickCount() - 40 * 1000;
        if (mSurfaceView != null) {
            sa.dbg("found sf ~~~~~~~~~~~~~~~~~~~ %dx%d", mSurfaceWidth, mSurfaceHeight);
            // Same size means the old surface and its EGL binding can stay.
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
            // The callbacks run on the main thread and only set fields; the draw thread acts on
            // them in checkEgl and checkSurface.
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
                    // Any change that is not the first one after creation is a resize. The first
                    // change after creation, with both EGL bindings already up, asks checkSurface
                    // to rebind the main surface.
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
        // Portrait mode 1 places the surface at the right of the display and mode 2 at the bottom,
        // by the leftover width or height; network output keeps it at 0,0.
        int d = 0;
        if (mIsPortrait == 1 && !mIsMcNet)
            d = mDeviceWidth - mCanvasWidth;
        int d2 = 0;
        if (mIsPortrait == 2 && !mIsMcNet)
            d2 = mDeviceHeight - mCanvasHeight;
        sa.ps("d9:surf %dx%d", mCanvasWidth, mCanvasHeight);
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(mCanvasWidth, mCanvasHeight, d, d2);

        mSurfaceView.setLayoutParams(params);
        // In the edit app a non-black background color is shown by the view until EndFrame clears
        // it 16 ms after the first frame.
        if (g.isInEditApp())
            if ((mBackColor.getColor() & 0x00ffffff) != 0) {
                mSurfaceView.setBackgroundColor(mBackColor.getColor());
                mIsNeedResetSurfaceBackColor = true;
            }
        // Three shared text textures: default text, status text (wider, for long status lines) and
        // the wrapping, auto-sized message box panel.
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
        if (mTexPool == null)
            mTexPool = new TexPool();
        mDrawThread = new DrawThread();
        mDrawThread.start();
        mIsPauseMcv = false;

        if (mIsMcNet) {
            mMcCastSendThread = new McCastSendThread();
            mMcCastSendThread.start();
        }
        // The vsync thread is created once and only resumed on later starts.
        if (mIsVsync) {
            if (mVSyncThread == null) {
                mVSyncThread = new VSyncThread();
                mVSyncThread.start();
            } else
                mVSyncThread.doresume();
        }
        sa.ps("d9: start mp ss2 " + mIsInitOk);
        mIsInitOk = true;

        return true;
    }

    /**
     * On the draw thread the program is released at once. From another thread it is only marked;
     * the draw thread's UpdateFrame releases it and notifies crDelMcv. The caller polls every 20
     * ms for up to 200 rounds (about 4 s), running the program's main-thread work meanwhile, and
     * releases it itself if it is still pending.
     */
    public void releaseMcv(int k) {
        Mcv mcv = m_mcvlist.get(k);
        if (mcv == null)
            return;
        sa.ps("release mcv_" + k);
        if (isInDrawThread()) {
            synchronized (m_mcvlist) {
                mcv.release();
                setMcvNull(k);
            }
        } else {
            // wait(20) releases crDelMcv, so UpdateFrame can take it to send notifyAll.
            synchronized (crDelMcv) {
                mcv.setNeedRelease(true);
                try {
                    int n;
                    long startTick = sa.GetTickCount();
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
        // Marks every live program for release and lets the draw thread release them. It releases
        // directly when there is no draw thread, when called on the draw thread, or when no
        // program has started. A head first tells members to stop their programs.
        sa.prt("MP release Mcv");
        if (ishead())
            sendSyncCmd(sync.SyncCmd_StopMcv, 0);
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
        if (mDrawThread == null) {
            releaseMcv1();
            return;
        }
        if (isInDrawThread()) {
            releaseMcv1();
            return;
        }


        // If no program started, the draw loop is not drawing any of them, so releasing here does
        // not race a draw.
        boolean isStarted = false;
        for (int i = 0; i < m_mcvlist.size(); i++)
            if (m_mcvlist.get(i) != null && m_mcvlist.get(i).isStartOk()) {
                isStarted = true;
                break;
            }
        if (!isStarted) {
            releaseMcv1();
            return;
        }

        // Wakes a draw thread blocked in the sync frame wait so that it reaches UpdateFrame and
        // does the release.
        synchronized (crFrame) {
            crFrame.notifyAll();
        }
        sa.prt("MP release Mcv a");
        synchronized (crDelMcv) {
            int n;
            // Polls every 20 ms for up to 200 passes and stops once no entry is left unreleased.
            // If an entry is still unreleased after the last pass, the release is done here
            // instead.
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
                                }
                                flag = true;
                            }
                        }
                }
                if (!flag)
                    break;

            }
            // Programs the draw thread did not release within the polling time are released here.
            if (flag) {
                sa.prt("Found Release Timeout !! do it");
                releaseMcv1();
            }
        }
        sa.prt("MP release Mcv b");

    }

    /**
     * Releases only programs marked for release, under the list lock, and drops the temporary text
     * program reference.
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

    /**
     * Order: release programs (a head also stops members), pause vsync, stop the shot, draw and
     * send threads, close the test video and the UDP channel, then reset sync position state. The
     * surface view stays for the next start().
     */
    public void stop() {
        System.out.println("------- mcvp stop ! ----------");
        sa.ps("d9:aaa");
        mIsStopPlayer = true;
        releaseMcv();
        if (ishead())
            sendSyncCmd(sync.SyncCmd_StopSync, 0);
        System.out.println("d9 stop 2");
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

        mIsInitOk = false;
        mIsGetSyncPos = false;
        m_getposlist.clear();
        m_isNeedCheckOnline = 0;
        m_timeoutCount = 0;
        m_headIP = "";
        System.out.println("d9: s6");
    }

    /**
     * View changes must run on the main thread; called elsewhere, the view is only dropped from
     * the static field and stays in the layout.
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
     * Frees GL objects while the context still exists: pools, canvas, text textures, box manager
     * draw data, shot, test and rotation textures, then releaseDraw and finally EGL itself.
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

    /**
     * Ends this player: stops it if it was started, frees the pools (the font pool only outside
     * the edit app), the sync copier and network output, and in the edit app the surface. Outside
     * the edit app the last image is kept on screen for the next player.
     */
    public void release() {
        mIsReleased = true;
        if (!g.isInEditApp())
            setKeepSurface(true);
        sa.prt("MP release a " + toString());
        if (mIsInitOk)
            stop();

        closeMcvShot();

        if (m_bmppool != null) {
            m_bmppool.Clear();
            m_bmppool = null;
        }
        if (m_tagpool != null) {
            m_tagpool.Clear();
            m_tagpool = null;
        }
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

        if (s_player == this)
            s_player = null;
        sa.prt("MP release b");
    }

    //在draw线程释放fbo,fbo纹理
    void freeFBO1() {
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
        // Parameters are recomputed when FBO 1 has no size or draw-all is off; the method returns
        // false only when that fails because no led set exists.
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

        // YX led sets with a non-zero zmode sample FBO 1 with GL_NEAREST so that neighbouring
        // pixels are not blended; others use GL_LINEAR.
        if (mYXMgr.isInitOk() && mYXMgr.mLedSet.zmode != 0) {
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        } else {
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        }
        // MX1 motion and mc boxes sample with GL_REPEAT, because their output reads across the
        // texture edge; all others clamp to the edge.
        if (isMX1() || isMcBox1()) {
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        } else {
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }

        // A depth render buffer of the same size is attached so that 3D content drawn into FBO 1
        // has depth testing.
        int[] buf1 = new int[1];
        GlWrapper.glGenRenderbuffers(1, buf1, 0);
        mRenderBuf = buf1[0];
        GlWrapper.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mRenderBuf);
        GlWrapper.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, mTmpCanvasWidth, mTmpCanvasHeight);

        GlWrapper.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);

        GlWrapper.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFBO);

        //把renderbuffer作为深度附件关联到GL_FRAMEBUFFER
        GlWrapper.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, mRenderBuf);

        GlWrapper.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // A YX area buffer of type 1 follows FBO 1's size and is rebuilt when that size changed.
        if (mYXMgr.isInitOk() && mYXMgr.initFboType == 1)
            if (mYXMgr.initWidth != mTmpCanvasWidth || mYXMgr.initHeight != mTmpCanvasHeight)
                mYXMgr.initAreaBuffer(mTmpCanvasWidth, mTmpCanvasHeight, 1);
        return true;
    }

	/**
	 * Runs on the draw thread right after the first EGL bind (from checkEgl). It sets up the
	 * renderer, FBO 1 when drawing all, FBO 2 and 3 and the pixel buffers for YX output, then
	 * creates the canvas and calls the start listener.
	 */
	void initDraw() {
        sa.ps("init draw");

        mMcvRender.initRender();
        mMcvRender.setCanvasSize(mCanvasWidth, mCanvasHeight);

        //create pass1 render.
        if( mIsDrawAll )
        {
            initFBO1();

			if (mYXMgr.isInitOk()) {
				//create fbo2 for syncbox buffer
				int[] tmp_fbo = new int[1];
				GlWrapper.glGenFramebuffers(1, tmp_fbo, 0);
				mFBO2 = tmp_fbo[0];    //for rot90,
				mFBO2TexId = g.getEglHelper().createTextureId();

				// Put buffer output: FBO 2 uses the YX put size, or the canvas size when the put
				// right or bottom is 0; zmode 2 samples with GL_NEAREST.
				if( mYXMgr.isUsePutBuffer() ) {
				    //use copy screen buffer to pdata
                    mTmpCanvasWidth2 = (mYXMgr.getPutRight() == 0) ? mCanvasWidth : mYXMgr.getPutRight();
                    mTmpCanvasHeight2 = (mYXMgr.getPutBottom() == 0) ? mCanvasHeight : mYXMgr.getPutBottom();
                    sa.ps("d9: t2=%dx%d", mTmpCanvasWidth, mTmpCanvasHeight);
                    GlWrapper.glBindTexture(GL_TEXTURE_2D, mFBO2TexId);
                    GlWrapper.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA,
                            mTmpCanvasWidth2, mTmpCanvasHeight2, 0, GL_RGBA,
                            GL_UNSIGNED_BYTE, null);
                    if (mYXMgr.mLedSet.zmode == 2) {
                        GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
                        GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
                    } else {
                        GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
                        GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
                    }
                    GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S,GL_CLAMP_TO_EDGE);
                    GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T,GL_CLAMP_TO_EDGE);

                    //for surface to fbo
                    if( isRotScreen() ){
                        // A rotated screen adds FBO 3 at canvas size; drawYX first draws FBO 1
                        // into it and then builds FBO 2 from it.
                        int[] tmp_fbo33 = new int[1];
                        GlWrapper.glGenFramebuffers(1, tmp_fbo33, 0);
                        mFBO3 = tmp_fbo33[0];    //for rot90,
                        mFBO3TexId = g.getEglHelper().createTextureId();

                        mTmpCanvasWidth3 = mCanvasWidth;
                        mTmpCanvasHeight3 = mCanvasHeight;

						GlWrapper.glBindTexture(GL_TEXTURE_2D, mFBO3TexId);
						GlWrapper.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA,
								mTmpCanvasWidth3, mTmpCanvasHeight3, 0, GL_RGBA,
								GL_UNSIGNED_BYTE, null);
						GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
						GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
						GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S,GL_CLAMP_TO_EDGE);
						GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T,GL_CLAMP_TO_EDGE);

                    }
                }
                else if (mMcBoxType == McBoxMgr.BOXTYPE_MCBALL) {
                    // Ball boxes copy FBO 1 into FBO 2 at the same size with GL_REPEAT, so the
                    // horizontal scroll in drawYX wraps around.
                    mTmpCanvasWidth2 = mTmpCanvasWidth;
                    mTmpCanvasHeight2 = mTmpCanvasHeight;
					GlWrapper.glBindTexture(GL_TEXTURE_2D, mFBO2TexId);
					GlWrapper.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA,
							mTmpCanvasWidth2, mTmpCanvasHeight2, 0, GL_RGBA,
							GL_UNSIGNED_BYTE, null);
					GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
					GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
					GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
					GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);

				}


				//create pbo buffer
                if( mTmpCanvasHeight3 > 0 )
				{
                    // Pixel buffer type follows the output: 3 for the rotated pass at canvas size,
                    // 4 for this box's area when FBO 1 holds only that area, otherwise 1 for the
                    // whole wall.
                    mYXMgr.initBuf( mTmpCanvasWidth3,mTmpCanvasHeight3, 3);
                }
                else if( mBoxSet != null && mBoxSet.isuseOff2 == true ) {
                    //use pbo to read backbuf to ledbuffer for Frm2syncbox
                    mYXMgr.mLedSet.arealeft = 0;
                    mYXMgr.mLedSet.areatop = 0;
                    mYXMgr.initBuf( (int)mBoxSet.width,(int)mBoxSet.height,4);
                }
                else {
                    mYXMgr.initBuf( m_ledset.AllLedWidth,m_ledset.AllLedHeight,1);
                }
			}
		}

        mMcvCanvas = new McvCanvas();
        mMcvCanvas.setBorderOffsetX(mCanvasOffsetX);

		if( mMcvPlayerListender != null )
			mMcvPlayerListender.onDrawStart();



		sa.ps("a21 !!!!");
        // When checkDevice fails, everything is drawn through the draw-all path with FBO texture
        // id 0.
        if( !checkDevice() )
        {
            sa.ps("a21a !!!!");
            //no success device,draw all for user.
            mIsDrawAll = true;
            mFBOTexId = 0;
        }

		sa.ps("a21b !!!!");
        // Sync over DVI prepares the send delay at once; network output computes it in the send
        // thread instead.
        if (!isSyncNull() && !mIsMcNet)
            initDelayMs(40);
	}

	//
	void releaseDraw() {
		sa.ps("release draw");

		if( mMcvPlayerListender != null )
			mMcvPlayerListender.onDrawExit();

		if (mMcvCanvas != null) {
			mMcvCanvas.release();
			mMcvCanvas = null;
		}

		freeFBO1();
		if (mFBO2 != 0) {
			int[] tmp_rots = new int[1];
			tmp_rots[0] = mFBO2;
			GlWrapper.glDeleteFramebuffers(1, tmp_rots, 0);
		}

		if (mFBO2TexId != 0) {
			g.getEglHelper().freeTexture(mFBO2TexId);
			mFBO2TexId = 0;
		}

		if (mFBO3 != 0) {
			int[] tmp_rots = new int[1];
			tmp_rots[0] = mFBO3;
			GlWrapper.glDeleteFramebuffers(1, tmp_rots, 0);
		}

		if (mFBO3TexId != 0) {
			g.getEglHelper().freeTexture(mFBO3TexId);
			mFBO3TexId = 0;
		}

		mMcBoxMgr.release();
		mMcvRender.releaseRender();
	}

	boolean checkDevice() {
		int cpuudid1;
		String str = Build.DEVICE;
		// The check runs only when the marker file exists or the first four characters of the
		// device name, packed one per byte into an int, equal the fixed value below.
		boolean ret = McFileUtils.IsExists("/data/" + checkfile1);
		cpuudid1 = 0;
		if (str.length() >= 4) {
			cpuudid1 = (str.charAt(0) << 24) | (str.charAt(1) << 16)
					|  (str.charAt(2) << 8) | (str.charAt(3) << 0);
		}

		if (ret || cpuudid1 == 0x6134302D) {
			String fname = cert1 + cert2 + "/cert";
			if (!McFileUtils.IsExists(fname)) {
				return false;
			}

			// The cert file must hold a decimal number equal to the square of the MAC's low 16
			// bits; a missing file, an unread file or a mismatch makes the device check fail.
			byte[] cbuf = McFileUtils.loadFileToBuf(fname);
			if (cbuf == null) {
				return false;
			}

			int kk1 = Integer.parseInt(new String(cbuf));
			int kk2 = (int)(mcsvr.getMac() & 0xffffL);
			if (kk1 != kk2 * kk2) {
				return false;
			}
		}

		return true;
	}

	//screen cut callback
	void onCutScreen(Image imgshot) {
		// Runs on the image reader thread for each frame of the cut canvas. A stopping player
		// drops the image and resets mSyncBuf1 so no thread stays blocked on it.
		if (mIsStopPlayer) {
			sa.ps("d9:found stop player. cc");
			if (mIsMcNet) {
				if (mSyncBuf1 != null) {
					mSyncBuf1.reset();
				}
			}
			imgshot.close();
			return;
		}

		if (isSyncNull()) {
			onCutScreenSelf(imgshot);
		} else {
			onCutScreenSync(imgshot);
		}
	}

	/**
	 * Sync variant: takes from mSyncBuf1 the frame number the draw thread stored at swap time,
	 * copies the pixels, counts the cut and wakes EndFrame1 waiting on crMcnetCut, serves a
	 * pending screenshot, then passes the copy to McCast through a mSyncBuf2 slot.
	 */
	private void onCutScreenSync(Image imgshot) {
		if (imgshot == null) {
			return;
		}
		// Read before any waiting so that the odd-frame skip uses the frame that was swapped, not
		// one stepped meanwhile.
		long putFrameNo = mPutFrameNo;
		cutcount++;
		sa.GetTickCount();
		int width = imgshot.getWidth();
		int height = imgshot.getHeight();
		Image.Plane[] planes = imgshot.getPlanes();
		ByteBuffer buffer = planes[0].getBuffer();
		int pixelStride = planes[0].getPixelStride();
		int rowStride = planes[0].getRowStride();

		// Without network output the pixels matter only for a pending screenshot.
		if (!mIsMcNet && msg_screenshot == 0) {
			imgshot.close();
			return;
		}

		int limit = buffer.limit();
		// The copy buffer only grows, so a later smaller image reuses it.
		if (m_cutbuf == null || m_cutbuf.limit() < limit) {
			m_cutbuf = ByteBuffer.allocateDirect(limit);
		}

		long castFrameNo;
		if (mIsMcNet) {
			TMcCastObj obj = (TMcCastObj) mSyncBuf1.beginTakeBuf();
			if (mIsStopPlayer) {
				mSyncBuf1.endTakeBuf();
				mSyncBuf1.reset();
				imgshot.close();
				sa.ps("found mp is stoping 1 !!!!!!");
				return;
			}
			castFrameNo = obj.FrameNo;
		} else {
			castFrameNo = 0;
		}

		//step send: skip odd frames
		if (mIsStepSend && putFrameNo % 2 != 0) {
			imgshot.close();
		} else {
			sa.GetTickCount();
			buffer.remaining();
			// through a view from its start: a direct buffer has array() on Android only
			ByteBuffer dst = m_cutbuf.duplicate();
			((Buffer) dst).clear();
			dst.put(buffer);
			sa.GetTickCount();
			imgshot.close();
		}

		if (mIsMcNet) {
			mSyncBuf1.endTakeBuf();
			mCutNo++;
			// Once the cuts catch up with the puts, the draw thread blocked in EndFrame1 may swap
			// the next frame.
			if (mCutNo >= mPutNo && !isSyncNull()) {
				synchronized (crMcnetCut) {
					crMcnetCut.notify();
				}
			}
		}

		if (msg_screenshot != 0) {
			msg_screenshot = 0;
			if (msg_mcvshot == 1) {
				msg_mcvshot = 0;
				// Width passed on is the row stride in pixels, so padding columns are included; a
				// 7680-byte stride with 4-byte pixels gives 1920.
				putMcvShot(m_cutbuf, rowStride / pixelStride, height);
			} else if (mShotThread != null) {
				mShotThread.putScreenShot(m_cutbuf, rowStride / pixelStride, height);
			}
		}

		if (mIsMcNet) {
			sa.GetTickCount();
			TMcCastObj obj = (TMcCastObj) mSyncBuf2.beginPutBuf();
			if (mIsStopPlayer) {
				mSyncBuf2.endPutBuf();
				mSyncBuf2.reset();
				sa.ps("found mp is stoping !!!!!!");
				return;
			}
			obj.FrameNo = castFrameNo;
			// The visible width leaves out mCanvasBorder, while the row length stays the full
			// stride; frame numbers are cut to int.
			mMcCast.cutscreen(m_cutbuf, width - mCanvasBorder, height, rowStride / pixelStride, obj.index,
					(int) mFrameNo, 0);
			sa.GetTickCount();
			mSyncBuf2.endPutBuf();
		}
	}

	/**
	 * Non-sync variant of onCutScreenSync: no cut counter or wake-up, odd frames are judged by
	 * mFrameNo, and the copy time is logged when it exceeds 30 ticks.
	 */
	private void onCutScreenSelf(Image imgshot) {
		if (imgshot == null) {
			return;
		}
		cutcount++;
		int width = imgshot.getWidth();
		int height = imgshot.getHeight();
		Image.Plane[] planes = imgshot.getPlanes();
		ByteBuffer buffer = planes[0].getBuffer();
		int pixelStride = planes[0].getPixelStride();
		int rowStride = planes[0].getRowStride();
		long castFrameNo = 0;

		// With neither network output nor a screenshot request the image is closed and only the
		// McCast handoff below remains.
		if (!mIsMcNet && msg_screenshot == 0) {
			imgshot.close();
		} else {
			int limit = buffer.limit();
			if (m_cutbuf == null || m_cutbuf.limit() < limit) {
				m_cutbuf = ByteBuffer.allocateDirect(limit);
			}

			if (mIsMcNet) {
				TMcCastObj obj = (TMcCastObj) mSyncBuf1.beginTakeBuf();
				if (mIsStopPlayer) {
					mSyncBuf1.endTakeBuf();
					imgshot.close();
					sa.ps("found mp is stoping 1b !!!!!!");
					mSyncBuf1.reset();
					return;
				}
				castFrameNo = obj.FrameNo;
			} else {
				castFrameNo = 0;
			}

			//step send: skip odd frames
			if (mIsStepSend && mFrameNo % 2 != 0) {
				imgshot.close();
			} else {
				long startTick = sa.GetTickCount();
				// through a view from its start: a direct buffer has array() on Android only
				ByteBuffer dst = m_cutbuf.duplicate();
				((Buffer) dst).clear();
				dst.put(buffer);
				long copyTime = sa.GetTickCount() - startTick;
				if (copyTime > 30) {
					sa.ps("copy time: " + copyTime);
				}
				imgshot.close();
			}

			if (mIsMcNet) {
				mSyncBuf1.endTakeBuf();
			}

			if (msg_screenshot != 0) {
				msg_screenshot = 0;
				if (msg_mcvshot == 1) {
					msg_mcvshot = 0;
					putMcvShot(m_cutbuf, rowStride / pixelStride, height);
				} else if (mShotThread != null) {
					mShotThread.putScreenShot(m_cutbuf, rowStride / pixelStride, height);
				}
			}
		}

		if (mIsMcNet) {
			TMcCastObj obj = (TMcCastObj) mSyncBuf2.beginPutBuf();
			if (mIsStopPlayer) {
				mSyncBuf2.endPutBuf();
				mSyncBuf2.reset();
				sa.ps("found mp is stoping b!!!!!!");
				return;
			}
			obj.FrameNo = castFrameNo;
			long startTick = sa.GetTickCount();
			mMcCast.cutscreen(m_cutbuf, width - mCanvasBorder, height, rowStride / pixelStride, obj.index,
					(int) mFrameNo, 0);
			sa.ps("cut time out: " + (sa.GetTickCount() - startTick));
			mSyncBuf2.endPutBuf();
		}
	}

	public void doScreenShot() {
		doScreenShot(0, 0);
	}

	public void doScreenShot(int mShotOutWidth, int mShotOutHeight) {
		sa.GetTickCount();
		// The shot thread starts on first use; later requests are ignored while checkShot reports
		// a shot in progress. Setting msg_screenshot to 1 makes the draw thread draw the preview
		// canvas, whose cut reaches the shot thread.
		if (mShotThread == null) {
			mShotThread = new ShotThread();
			mShotThread.setShotListener(new ShotThread.ShotListener() {
				@Override
				public void onScreenShotEnd(ByteArrayOutputStream shotStream, int width, int height) {
					mcsvr.onScreenShotEnd(shotStream, width, height);
				}

				@Override
				public boolean onCutShotBmp(Bitmap shotBmp) {
					if (mScreenShotListender != null) {
						return mScreenShotListender.onCutShotBmp(shotBmp);
					}
					return false;
				}
			});
			mShotThread.mShotOutWidth = mShotOutWidth;
			mShotThread.mShotOutHeight = mShotOutHeight;
			mShotThread.start();
			msg_screenshot = 1;
		} else if (!mShotThread.checkShot()) {
			mShotThread.mShotOutWidth = mShotOutWidth;
			mShotThread.mShotOutHeight = mShotOutHeight;
			msg_screenshot = 1;
		}
	}

	public ScreenShotListender getScreenShotListender() {
		return mScreenShotListender;
	}

	public void setScreenShotListender(ScreenShotListender mScreenShotListender) {
		this.mScreenShotListender = mScreenShotListender;
	}

	void doScreenshotPng(ByteBuffer argb, int imgw, int imgh, String pngfile) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on a new thread; argb is rewound and read there, so the caller must leave
				// it unchanged until the PNG is written.
				Bitmap bitmap = Bitmap.createBitmap(imgw, imgh, Bitmap.Config.ARGB_8888);
				if (bitmap != null) {
					((Buffer) argb).position(0);
					bitmap.copyPixelsFromBuffer(argb);
					BmpUtils.savePng(bitmap, pngfile);
					bitmap.recycle();
				}
			}
		}).start();
	}

	/**
	 * Returns 0 when both surfaces are bound, -1 to retry later, -2 when EGL init fails and -3 for
	 * an empty canvas; DrawThread.onRun stops on anything other than 0 or -1. Network output binds
	 * EGL first to the cut canvas and DVI output first to the screen; the other surface is added
	 * with setSurface2, and initDraw runs after the first bind.
	 */
	int checkEgl() {
		if( mIsInitEgl && mIsInitEglCanvas)
			return 0;

		if( mCanvasWidth <= 0 || mCanvasHeight <= 0)
			return -3;

		//step 1. check screen cut
		if (!mEglCanvas.isInit()) {
			// The cut canvas is created once at canvas size; each image it produces arrives in
			// onCutScreen.
			mEglCanvas.setEglCanvasListener(new EglCanvas.EglCanvasListener() {
				@Override
				public void onImageAvailable(Image imgshot) {
					onCutScreen(imgshot);
				}
			});
			m_cutbuf  = ByteBuffer.allocateDirect(mCanvasWidth * mCanvasHeight * 4);
			mEglCanvas.init(mCanvasWidth, mCanvasHeight);
		}

		if( mEglCanvas.getSurface() == null ) {
			return -1;
		}

		//step 2. check egl for screen.
		if (!mIsInitEglCanvas) {
			if (mIsMcNet) {
				if( !mEglHelper.initGL(mEglCanvas.getSurface() ) ){
					System.out.println("Init Draw Failed !!");
					return -2;
				}
				mIsInitEglCanvas = true;
				initDraw();
			} else if (mIsInitEgl) {
				mEglHelper.setSurface2(mEglCanvas.getSurface());
				mIsInitEglCanvas = true;
			}
		}

		//step 3: check render surface. for local play
		if( !mIsInitEgl && mIsSurfaceOk) {
			// DVI output makes the screen the main EGL surface; network output has already made
			// the cut canvas main, so the screen is added as the second surface.
			if (!mIsMcNet) {
				if( !mEglHelper.initGL(mSurfaceView.getHolder().getSurface() ) ){
					System.out.println("Init Draw Failed !!");
					return -2;
				}
				mIsInitEgl = true;
				initDraw();
			}
			else if (mIsInitEglCanvas) {
				mEglHelper.setSurface2(mSurfaceView.getHolder().getSurface());
				mIsInitEgl = true;
			}
		}

		//step 4:
		if (mIsInitEgl && mIsInitEglCanvas) {
			sa.dbg("initgl ok ~~~~~~~~~~~~");
			mSurfaceState = SurfaceState.surfaceOk;
			return 0;
		}

		return -1;
	}

	public int getLoadThreadId() {
		if( mTexPool == null )
			return 0;
		return mTexPool.getLoadThreadId();
	}

	public int getDrawThreadId() {
		return this.mDrawThreadId;
	}

	public TexPool getTexPool() {
		return mTexPool;
	}

	public float getFps() {
		return fps;
	}

	public float getNetFps() {
		if( mMcCast == null || !McCast.isInitOk() )
			return 0;

		return mMcCast.getsendfps();
	}

	public float getMeFps() {
		return mefps;
	}

	public void setMefps(float mefps) {
		this.mefps = mefps;
	}

	public void printTxt(String txt) {
		printTxt(txt,0.0f,4.0f);
	}

    public void setMaxFps(float fps) {
        if( mMcCast !=null )
        {
            sa.ps("d9:set maxf  "+fps);
            if( mMcCast.getsendfps() != fps)
                mMcCast.setsendfps(fps);
        }
    }

	public int getDebugValue1() {
		return mDebug1;
	}

	public void setDebugValue1(int val) {
		mDebug1 = val;
	}

	public int getDebugValue2() {
		return mDebug2;
	}

	public void setDebugValue2(int val) {
		mDebug2 = val;
	}

	/**
	 * Draws with the shared default text texture through the renderer, so it belongs inside a
	 * frame on the draw thread.
	 */
	public void printTxt(String txt, float x, float y) {
		mDefaultTxt.setTxt(txt);
		mDefaultTxt.updateTexture();
		mMcvRender.drawTex(mDefaultTxt.getTextureId(), x, y, mDefaultTxt.getOutWidth(), mDefaultTxt.getOutHeight(), 1);
	}

	public void printState(String txt, float x, float y) {
		mStateTxt.setTxt(txt);
		mStateTxt.updateTexture();
		mMcvRender.drawTex(mStateTxt.getTextureId(), x, y, mStateTxt.getOutWidth(), mStateTxt.getOutHeight(), 1);
	}


	public  void printTxt(StringEx s,float x,float y){
		mDefaultTxt.setTxt(s);
		mDefaultTxt.updateTexture();
		mMcvRender.drawTex(mDefaultTxt.getTextureId(), x, y, mDefaultTxt.getOutWidth(), mDefaultTxt.getOutHeight(),1);
	}

	public void printState(String state,float x,float y,int backcolor,int fontcolor){
		// Temporarily swaps the colors of the shared status texture, draws a colored box under the
		// text, then restores the texture's previous colors.
		int oldbackcolor = mStateTxt.getBackColor();
		int oldfontcolor = mStateTxt.getFontColor();

		mStateTxt.setBackColor(backcolor);
		mStateTxt.setFontColor(fontcolor);
		mStateTxt.setTxt(state);
		mStateTxt.updateTexture();
		mTmpRect.set(mStateTxt.getTxtRect());
		mTmpRect.outside(8, 8);
		mTmpRect.move(x, y);
		mMcvRender.drawColor(mTmpRect, backcolor);
		drawTxt(mStateTxt, x, y, 1);
		mStateTxt.setBackColor(oldbackcolor);
		mStateTxt.setFontColor(oldfontcolor);
	}

	public void drawTxt(TxtTexture txt, float x, float y, int bHorMirror){
		mTmpRect.set(txt.getTxtRect());
		mTmpRect.move(x, y);
		mMcvRender.drawRect(txt.getTextureId(), mTmpRect , txt.getSuvRect(), bHorMirror); 
	}


	public  void printState(StringEx state,float x,float y){
		mStateTxt.setTxt(state);
		mStateTxt.updateTexture();
		mMcvRender.drawTex(mStateTxt.getTextureId() , x,y, mStateTxt.getOutWidth(), mStateTxt.getOutHeight(),1);
	}

	private void  DrawMsgBox(){

		if(mIsMsgBox == false){
			return;
		}

		// The box is shown until mMsgBoxTimeOut ticks have passed since showMsgBox, then it turns
		// itself off.
		long tick = sa.GetTickCount();
		if(tick - mMsgBoxBeginTick > mMsgBoxTimeOut){
			mIsMsgBox = false;

			setKeepSurface(false);
			return ;
		}

		DrawMsgBox(mMsgBoxMess,4,4);
	}

	private void  DrawMsgBox(String msg,float x,float y){
		mPanelTxt.setTxt(msg);
		mPanelTxt.updateTexture();
		mMcvRender.drawTex(mPanelTxt.getTextureId(),x,y,mPanelTxt.getOutWidth(),mPanelTxt.getOutHeight(),1);

	}
	
	void closeTest(){
		if(mVideoTexture != null){
			mVideoTexture.release();
		}
	}

	public long getFrameNo(){
	    return mFrameNo;
    }
    public long getFrameTick(){ return  mFrameTick; }

    void  setSyncRole(sync.TSyncRole role){
		m_syncrole = role;
	}

	/**
	 * ishead and ismember need bind play mode; isSyncNull is true without a role or in self or
	 * same mode, so a head in same mode counts as sync null here.
	 */
	boolean ishead() { return m_syncrole == sync.TSyncRole.emSyncHead && m_syncPlayMode == sync.TSyncPlayMode.emSyncPlayBind; }
	boolean ismember() { return  m_syncrole==sync.TSyncRole.emSyncMember && m_syncPlayMode == sync.TSyncPlayMode.emSyncPlayBind; }
	boolean isSyncNull(){ return  m_syncrole==sync.TSyncRole.emSyncNull || m_syncPlayMode == sync.TSyncPlayMode.emSyncPlaySelf || m_syncPlayMode == sync.TSyncPlayMode.emSyncPlaySame; }
	boolean isSyncSame() { return m_syncrole != sync.TSyncRole.emSyncNull && m_syncPlayMode == sync.TSyncPlayMode.emSyncPlaySame;}

	boolean isheadSame(){
		return m_syncrole==sync.TSyncRole.emSyncHead && m_syncPlayMode == sync.TSyncPlayMode.emSyncPlaySame;
	}
	boolean  ismemberSame(){
		return m_syncrole==sync.TSyncRole.emSyncMember && m_syncPlayMode == sync.TSyncPlayMode.emSyncPlaySame
				&& g.getMcsvr().isSameConnectOK();
	}

	sync.TSyncRole getSyncRole(){ return  m_syncrole; }
	sync.TSyncPlayMode getSyncPlayMode() { return  m_syncPlayMode; }
	void  setSyncPlayMode(sync.TSyncPlayMode mode){
		m_syncPlayMode = mode;
}
	int  getSyncCount(){ return  m_synccount; }
	/**
	 * Number of members to wait for, clamped to 1..5: count minus 1, at least 1, and anything
	 * above 4 becomes 5. Example: 8 boxes give 7 and then 5; 2 boxes give 1.
	 */
	int  getMinSyncCount(){
			int rt;
			rt = m_synccount - 1;
			if(rt <= 0) rt = 1;
			if(rt > 4) rt = 5;
			return  rt;
	}
	void setSyncCount(int synccount){ m_synccount = synccount; }
	int  getCurSyncCount(){ return  m_syncBoxList.size(); }

	public McvCanvas getCanvas(){ return  mMcvCanvas; }
	public Context     getContext(){ return  mContext; }
    public EglHelper   getEglHelper(){ return mEglHelper; }
	public static McvBmpPool getBmpPool(){ return  m_bmppool; }
	public static McvTagPool getTagPool(){ if(m_tagpool == null) m_tagpool = new McvTagPool(); return  m_tagpool; }
	public static void InitBmpPool(){
		if(m_bmppool != null){
			m_bmppool.Clear();
		}
		m_bmppool = new McvBmpPool();
	}
	public EglRender getMcvRender(){ return mMcvRender; }
    public LedSet.TLedSet getLedSet(){ return  m_ledset; }
    public int   getBoxno(){ return mBoxno; }
	
	public int getCanvasWidth() {
		// Programs lay out on FBO 1 when it exists, otherwise on the surface.
		if (mTmpCanvasWidth != 0)
			return mTmpCanvasWidth;
		else
			return mCanvasWidth;
	}

	public int getCanvasHeight() {
		if (mTmpCanvasHeight != 0)
			return mTmpCanvasHeight;
		else
			return mCanvasHeight;
	}

    /**
     * UDP receive callback. Any exception from handling one packet is caught and printed here.
     */
    @Override
    public void onRecv(UDPHelper helper, String ip,int port,
                    final byte[] recvbufs, int dwSize) {
        try{
			onRecv1(helper, ip, port, recvbufs, dwSize);
		}catch(Exception ex){
			ex.printStackTrace();
		}
    }
 	public void onRecv1(UDPHelper helper, String ip,int port,
			final byte[] recvbufs, int dwSize){
			TPlayerMsg msg;

		// Packets shorter than 8 bytes are dropped before parsing. Handlers below reuse one packet
		// object per type, so each call overwrites the previous packet's fields.
		if(dwSize < 8)
			return ;

		int nPos = 0;
		nPos = head.getFromBuf(recvbufs, nPos);
		// in same mode only program copies come on this channel
		if(isSyncNull() && !(isSyncSame() && head.cmd >= sync.CM_SyncCopyDir && head.cmd <= sync.SM_SyncCopyFileData))
		{
			return;
		}

		// packets of another sync group carry a different crc
		if(head.crc != mSyncGroupId + sync.SYNC_CRC){
			return ;
		}

		sa.GetTickCount();
		// Dispatch on the header command. Most member-only commands check the role themselves;
		// commands that arrive for a role they do not apply to are ignored.
		switch (head.cmd) {
			case sync.CM_SyncHello: // cm 发现同步
				// The first sender of a hello or a frame becomes the head address when none is
				// known yet; senddata on a member needs it.
				if (m_headIP.length() == 0) {
					m_headIP = ip;
				}
				onRecvSyncHello(recvbufs, nPos, ip);

				break;
			case sync.SM_SyncHello:
				onRecvSmSyncHello(recvbufs, nPos, ip);
				break;
			case sync.CM_SyncFrame:
				if (m_headIP.length() == 0) {
					m_headIP = ip;
				}
				onRecvSyncFrame(recvbufs, nPos, ip);
				break;
			case sync.CM_SyncSwap: {
				// Swap packets go to the network or the DVI handler depending on this box's
				// output.
				sync.TCM_SyncSwap swap = mTSM_SyncSwap;
				swap.getFromBuf(recvbufs, nPos);
				if (isMcNet()) {
					onRecvSyncSwapMcnet(swap.tag, swap.frameno, ip);
				} else {
					onRecvSyncSwapDVI(swap.tag, swap.frameno, ip, swap.boxno);
				}
				break;
			}
			case sync.CM_SyncCmd:
				onRecvSyncCmd(recvbufs, nPos, ip);
				break;
			case sync.CM_GetSyncPos: // get_syncpos syncpos
				onRecvGetSyncPos(recvbufs, nPos, ip);
				break;
			case sync.CM_SyncPos:
				onRecvSyncPos(recvbufs, nPos);
				break;
			case sync.SM_SyncPos:
				onRecvSmSyncPos(recvbufs, nPos, ip);
				break;
			case sync.CM_SyncMcnet:
				onRecvSyncMcnet(recvbufs, nPos);
				break;
			case sync.SM_SyncMcnet:
				onRecvSmSyncMcnet(recvbufs, nPos, ip);
				break;
			case sync.CM_SyncVideo:
			{
				// The vid names a video texture; a tag the texture does not accept, or an unknown
				// vid, leads to the member path below or to the packet being dropped.
				mTCM_syncVideo.getFromBuf(recvbufs, nPos);
				McvVideoTexture texture = getVideoTexture(mTCM_syncVideo.vid);
				if(texture == null || texture.isInvalid(mTCM_syncVideo.tag)){
					if(g.ismember()){
						final int vid =	mTCM_syncVideo.vid;
						final int tag = mTCM_syncVideo.tag & 0xffff;
						// The packet is parsed again into a new object because mTCM_syncVideo is
						// reused by the next packet; the loop below polls 50 times, 30 ms apart,
						// about 1.5 s in all.
						final sync.TCM_SyncVideo sv = new sync.TCM_SyncVideo();
						sv.getFromBuf(recvbufs, nPos);
						// the texture may not exist yet; wait for it off the receive thread
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								McvVideoTexture texture = getVideoTexture(vid);
								sa.ps("d9: NOT FOUND MC %08x tag=%d", vid, tag);
								if(g.ismember()){
									if(MCVideoTexture.IsNeedWait(sv.tag)){
										for(int i = 0 ; i < 50 ;i ++){
											try{
												Thread.sleep(30);
												texture = getVideoTexture(vid);
												if(texture != null && !texture.isInvalid(sv.tag)){
													break;
												}
											}catch (Exception ex){
												ex.printStackTrace();
											}
										}
										sa.ps("d9: sv 2");
									}
								}


								if(texture != null && !texture.isInvalid(sv.tag)){
									sa.ps("d9: sv 3");
									texture.onRecvSyncCmd(sv, ip);
								}
							}
						});
						t.start();
					}else{
						sa.ps("d9: NOT FOUND MC %08x tag=%d from=%s", mTCM_syncVideo.vid, mTCM_syncVideo.tag, ip);
						return ;
					}
				}else{
					texture.onRecvSyncCmd(mTCM_syncVideo, ip);
				}

				break;
			}
			case sync.CM_SyncMcvStart:
			{
				// The start is queued with the head's frame number, so procMsg runs it on that
				// frame (see procMsg).
				msg = new TPlayerMsg();
				sync.TCM_SyncMcvStart mcvstart = new sync.TCM_SyncMcvStart(); mcvstart.getFromBuf(recvbufs, nPos);
				sa.ps("d9:[%d] recv mcvstart %s tag=%d frame=%d", mFrameNo, mcvstart.mcvxml, mcvstart.tag, mcvstart.frameno);
				msg.msg = msg_startMcv;
				msg.n1 = mcvstart.mcvno;
				msg.n2 = mcvstart.tag;
				msg.n3 = mcvstart.crc;
				msg.s1 = mcvstart.mcvxml;
				msg.beginframeno = mcvstart.frameno;
				addMsg(msg);
			}break;
			case sync.SM_SyncMcvStart:
			{
				sync.TSM_SyncMcvStart mcvstart = new sync.TSM_SyncMcvStart(); mcvstart.getFromBuf(recvbufs, nPos);
				sa.ps("d9: recv mcv start end :" + mcvstart.boxno +" " + ip);
				onRecvSmMcvStart(mcvstart.tag, mcvstart.mcvno, mcvstart.boxno);
			}
			break;
			case sync.CM_SyncInfoTxt:
			{
				if (g.ismember()) {
					mTCM_syncInfoTxt.getFromBuf(recvbufs, nPos);
					Mcv mcv = findMcv(mTCM_syncInfoTxt.syncitem.mcvno);
					if (mcv != null) {
						McvObj obj = mcv.findObj(mTCM_syncInfoTxt.syncitem);
						if (obj != null) {
							final McvTextBox txtbox;
							txtbox = (McvTextBox) obj;

							txtbox.mRecvInfoTxt = mTCM_syncInfoTxt.txt;
							// Tag bit 0 says n1 carries a font color; without it the text box's
							// received color is reset to 0.
							if ((mTCM_syncInfoTxt.tag & 0x01) != 0)
								txtbox.mRecvInfoFontColor = mTCM_syncInfoTxt.n1;
							else
								txtbox.mRecvInfoFontColor = 0;

							txtbox.mIsRecvInfoTxt = true;
						}
					}
				}
				break;
			}
			case sync.CM_SyncMcvStop: {
				msg = new TPlayerMsg();
				sync.TCM_SyncMcvStop mcvstop = new sync.TCM_SyncMcvStop(); mcvstop.getFromBuf(recvbufs, nPos);
				sa.ps("d9:recv mcvstop %s", mcvstop.mcvxml);
				msg.msg = msg_stopMcv;
				msg.n1 = mcvstop.mcvno;
				msg.n2 = mcvstop.tag;
				msg.n3 = mcvstop.crc;
				msg.s1 = mcvstop.mcvxml;
				addMsg(msg);
				break;
			}
			// 复制资源管理
			case sync.CM_SyncCopyDir:
				sa.ps("[%d]recv copy dir !!!", g.getFrameNo());
				// Program copy commands are passed to SyncCopyMgr, which owns the copy state.
				mSyncCopyMgr.onRecvSyncCopyDir(recvbufs, nPos, ip);
				break;
			case sync.SM_SyncCopyDir:
				mSyncCopyMgr.onRecvSmSyncCopyDir(recvbufs, nPos);
				break;
			case sync.CM_SyncCopyFileBegin:
				mSyncCopyMgr.onRecvSyncCopyFileBegin(recvbufs, nPos);
				break;
			case sync.SM_SyncCopyFileBegin:
				mSyncCopyMgr.onRecvSmSyncCopyFileBegin(recvbufs, nPos);
				break;
			case sync.CM_SyncCopyFileData:
				mSyncCopyMgr.onRecvSyncCopyFileData(recvbufs, nPos);
				break;
			case sync.SM_SyncCopyFileData:
				mSyncCopyMgr.onRecvSmSyncCopyFileData(recvbufs, nPos);
				break;
			case sync.CM_SyncInfoData:
			{
				if (g.ismember()) {
					onRecvSyncInfoData(recvbufs, nPos);
				}
				break;
			}
				case sync.CM_SyncItemCmd:
				{
					if (g.ismember()) {
						onRecvSyncItemCmd(recvbufs, nPos, ip);
					}
					break;
				}
			case sync.CM_SyncData:
			{
				if (g.ismember()) {
					onRecvSyncData(recvbufs, nPos);
				}
				break;
			}
			case sync.CM_SyncVideoME:
			{
				// ME video packets reach the texture registered under their vid by registerME; an
				// unknown vid is logged and dropped.
				mTCM_syncVideoME.getFromBuf(recvbufs, nPos);
				final int vid = mTCM_syncVideoME.vid;
				final int tag = mTCM_syncVideoME.tag;

				MEVideoTexture texture = FindME(vid);
				if (texture == null) {
					sa.ps("NOT FOUND ME!! vid=%d", vid);
					return;
				}
				texture.onRecvSyncCmd(mTCM_syncVideoME, ip);
				break;
			}
				case sync.CM_SyncVideoData:
				{
					if (g.ismember()) {
						mRecvVideoData.getFromBuf(recvbufs, nPos);
						final MEVideoTexture texture = FindME(mRecvVideoData.vid);
						if (texture != null) {
							texture.onRecvVideoData(mRecvVideoData, ip, recvbufs, nPos);
						}
					}
					break;
				}
				case sync.SM_SyncVideoData:
				{
					if (g.ishead()) {
						mTSM_syncVideoData.getFromBuf(recvbufs, nPos);
						final MEVideoTexture texture = FindME(mTSM_syncVideoData.vid);

						if (texture != null) {
							texture.onRecvMbrVideoState(mTSM_syncVideoData, ip);
						}
					}
					break;
				}
			default:
				break;
		}

		sa.GetTickCount();
	}


	private McvVideoTexture getVideoTexture(int vid){
		// The cache is checked first; otherwise every object of every page of each live program is
		// scanned for the vid, taking the current texture of a notice box or video box. A hit is
		// cached. A match ends the search in that page only, so later pages and programs are still
		// scanned.
		Object otexture = null;
		synchronized (mVideoTextureList){
			 otexture = mVideoTextureList.get(vid);
		}


		if(otexture != null){
			return (McvVideoTexture)otexture;
		}

		McvVideoTexture texture = null;
		synchronized (m_mcvlist) {
			for(int i=0;i < m_mcvlist.size();i++)
			{
				if (m_mcvlist.get(i) == null) continue;
				Mcv mcv = m_mcvlist.get(i);
				if(mcv.isReleasing() || mcv.isReleased()) continue;

				for(int j=0;j<mcv.pagelist.size();j++)
				{
					for(int k=0;k<mcv.pagelist.get(j).objlist.size();k++) {
						if (mcv.pagelist.get(j).objlist.get(k).getVid() == vid) {
							McvObj obj = mcv.pagelist.get(j).objlist.get(k);
							if(obj.objtype.equals("McNoticeBox")){
								texture = ((McvNoticeBox)obj).getCurVideoTexture();

							}else if(obj.objtype.equals("McVideoBox")){
								texture = ((McvVideoBox)obj).getCurVideoTexture();
							}
							break;
						}
					}
				}
			}

			if(texture == null){
				return null;
			}

			synchronized (mVideoTextureList){
				mVideoTextureList.put(vid, texture);
			}

			return texture;
		}
	}

	public void delVideoTexture(int vid){
		synchronized (mVideoTextureList){
			mVideoTextureList.remove(vid);
		}
	}

	public void onRecvSyncPos(byte[] recvbufs,int nPos){

		if (!ismember() && !ismemberSame())
			return;

		// Member side of a position snapshot: records head tick minus local tick at arrival and
		// queues the packet for procMsg1 as msg_syncpos.
		sync.TCM_SyncPos pos = new sync.TCM_SyncPos();
		pos.getFromBuf(recvbufs, nPos);

		TPlayerMsg msg = new TPlayerMsg();
		msg.msg = msg_syncpos;
		msg.obj = pos;

		long tick1 = sa.GetTickCount();
		mHeadDeltaTick = pos.svrtick - tick1;

		addMsg(msg);
	}

	void doResetDrawDVI(){


		try{
			Thread.sleep(80);
		}catch (InterruptedException ex){
			ex.printStackTrace();
		}
		mIsStartDviSync = 1;

	}

    /**
     * Called each frame by onDrawFrameMain; programs are drawn only after it returns true. It
     * turns msg_IsSyncInitOk from the network handlers into mSyncInitState. Head: once all members
     * said hello, it sends clocks and Start; members answer MbrStart, and when all have, the
     * head's own init completes. Member: says hello once the head is known, then asks for a reset
     * every 6000 ticks until started.
     */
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
        if (mSyncInitState == sync.TSyncInitState.emSyncInitFail) {
            return false;
        }
        // A refused hello makes the failure final for this run; ShowSyncState prints the reason.
        if (msg_IsSyncInitOk == syncinit_helloFail) {
            mSyncStateMess = "同步被拒绝:" + sync.getHelloErrorMess(msg_helloerror);
            mSyncInitState = sync.TSyncInitState.emSyncInitFail;
            return false;
        }
        if (m_ledset.SyncBoxCount > LedSet.MAX_SYNCCOUNT) {
            mSyncStateMess = sa.en2("盒子应少于", "Box count must less ") + LedSet.MAX_SYNCCOUNT;
            mSyncInitState = sync.TSyncInitState.emSyncInitFail;
            return false;
        }
        //-------- INIT_SYNC ---------
        if (msg_IsSyncInitOk == syncinit_helloEnd) {  //start
            msg_IsSyncInitOk = syncinit_Null;
            mSyncInitState = sync.TSyncInitState.emSyncWaiting;
            if (ishead()) {
                sa.ps("send sync start!");
                mSyncStartTick = sa.GetTickCount();
                if (mIsMcNet) {
                    sendSyncCmd(sync.SyncCmd_Start, 1);
                } else {
                    // DVI sync sends three clocks 20 ms apart before Start, so members have a
                    // clock sample when they begin; network output sends Start with tag 1 at once.
                    for (int i = 0; i < 3; i++) {
                        sendClock();
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    sendSyncCmd(sync.SyncCmd_Start, 2);
                }
            }
            return false;
        }
        if (msg_IsSyncInitOk == syncinit_InitOk) {  //ok
            msg_IsSyncInitOk = syncinit_Null;
            mDviSyncMode = 0;
            mSyncInitState = sync.TSyncInitState.emSyncInitOk;
            m_bindstate = TPlayerStateBind.psbindOk;
            // Both sides start counting from frame 0, and messages queued for old frame numbers
            // are dropped.
            if (mFrameNo != 0) {
                clearMsg();
            }
            mFrameNo = 0;
            mHeadFrameNo = 0;
            clearMsg();

            sa.prt("INIT SN OK ! fno=0");
            if (ismember()) {
                sendSyncCmd(sync.SyncCmd_MbrStart, 1, mBoxno, 0, 0, 0, null);
            }
            return true;
        }
        // DVI init also asks for a DVI buffer reset and restarts packet numbering, so the member
        // accepts the head's packets from 1 again.
        if (msg_IsSyncInitOk == syncinit_InitDviOk) {  //ok
            msg_IsSyncInitOk = syncinit_Null;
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
                sendSyncCmd(sync.SyncCmd_MbrStart, 2, mBoxno, 0, 0, 0, null);
            }
            return true;
        }
        // After the odd/even vsync test, the result in mOEState picks the Start tag: 1 sends DVI
        // start, anything else network start.
        if (mSyncInitState == sync.TSyncInitState.emSyncTestOE) {
            if (mOEState != 0) {
                mSyncInitState = sync.TSyncInitState.emSyncWaiting;
                if (mOEState == 1) {
                    sendSyncCmd(sync.SyncCmd_Start, 2);
                } else {
                    sendSyncCmd(sync.SyncCmd_Start, 1);
                }
            }
            return false;
        }

        if (ishead()) {
            long tick = sa.GetTickCount();
            // The head starts a fresh box list with itself as the first entry, already online, and
            // begins the hello phase.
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
                m_lastTick = 0;
            }
            if (mSyncInitState == sync.TSyncInitState.emSyncInitHello) {
                // The hello is repeated every 3000 ticks until every member has answered.
                if (tick - m_lastTick > 3000) {
                    m_lastTick = tick;
                    sa.ps("hello 0");
                    sendSyncHello(sync.hello_head_init);
                }
            }
        }
        if (ismember()) {
            if ((mSyncInitState == sync.TSyncInitState.emSyncInitNull) && (m_headIP.length() > 0)) {
                // The member's first hello says it restarted, so a head already running sync
                // restarts the player.
                if (!mIsSendMbrFirstHello) {
                    mIsSendMbrFirstHello = true;
                    sendSmSyncHello(sync.hello_mbr_restarted);
                } else {

                    long tick = sa.GetTickCount();
                    if (mLastCheckConnectHeadTick == 0) {
                        mLastCheckConnectHeadTick = tick;
                    } else {
                        if (tick - mLastCheckConnectHeadTick > 6000) {
                            sa.ps("Reconnect head : " + m_headIP);
                            mLastCheckConnectHeadTick = tick;
                            sendSmSyncHello(sync.hello_mbr_needreset);
                        }
                    }
                }
            }
        }
        return false;
    }


    boolean isNeedWaitSendMcnet() {
        // True when the draw thread is 4 or more frames ahead of the last frame the head announced
        // for sending.
        if (mFrameNo < mMcnetFrameNo + 4) {
            return false;
        }
        return true;
    }

    void SyncFrame() {
        // Per-frame handshake. Head: every 20th frame sends a clock, serves position requests,
        // sends frame 1 (asking for replies when members exist and play is not paused), waits on
        // crFrame for replies with resends, then sends frame 2. Member: waits up to 2000 ms for
        // the head's frame, takes its number, tick and items, updates textures, and when asked
        // replies and waits up to 5000 ms for frame 2.
        if (isSyncNull()) {
            updateFrameTex();
            return;
        }
        if (ishead()) {
            if (mSendClockCount % 20 == 0) {
                sendClock();
            }
            mSendClockCount++;
            procSyncPosMsg();
            checkUpdateTex();
            boolean needReply;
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
            synchronized (crFrame) {
                mSyncFrameState = TMsgState_SyncFrame.emHeadSendFrame1;
            }
            // With replies needed, frame 1 is sent before textures are updated; without them,
            // textures are updated first.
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
                    if (mSyncFrameState == TMsgState_SyncFrame.emHeadSendFrame1) {
                        mSyncFrameState = TMsgState_SyncFrame.emHeadWaitMbrFrame1;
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
                                // With ME videos registered, the wait accepts the smaller minimum
                                // count instead of every member.
                                int needCount = g.getSyncCount() - 1;
                                if (melist.size() > 0) {
                                    needCount = g.getMinSyncCount();
                                }
                                if (m_RecvMemberSyncCount >= needCount) {
                                    break;
                                }
                                long elapsed = tick - startTick;
                                // Gives up after 400 ticks. From 30 ticks on it resends frame 1
                                // once per 20 ms wait, at most 4 times.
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
                            // Ends at the minimum reply count, at half of the boxes once 50 ticks
                            // have passed, or at 100 ticks; frame 1 is resent while nobody has
                            // answered, the first wait lasting 50 ms and later ones 20 ms.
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
                // More than 3 short frames in a row start doCheckMemberOnline, which may drop
                // silent members; one full frame resets the count.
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
                synchronized (crFrame) {
                    mSyncFrameState = TMsgState_SyncFrame.emHeadSEndFrame2;
                }
                sendSyncFrame(true, false);
            }
        }
        if (ismember()) {
            // While a reset is needed, a reset hello goes to the head at most once per 1000 ticks.
            if (mIsNeedResetSync) {
                long tick = sa.GetTickCount();
                if (tick - mLastTick2 > 1000) {
                    mLastTick2 = tick;
                    sendSmSyncHello(sync.hello_mbr_needreset);
                }
            }
            // wait for the head's frame
            synchronized (crFrame) {
                // A member waits only when it has not yet received a frame newer than its own; an
                // already received frame falls through at once.
                if (mHeadFrameNo <= mFrameNo) {
                    mSyncFrameState = TMsgState_SyncFrame.emMbrWaitHeadFrame1;
                    try {
                        long startTick = sa.GetTickCount();
                        crFrame.wait(2000);
                        long elapsed = sa.GetTickCount() - startTick;
                        // Two waits in a row over 1500 ticks make the member ask the head for a
                        // reset.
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
            synchronized (mTCM_syncFrame) {
                if (mIsRecvHeadSyncFrame) {
                    mIsRecvHeadSyncFrame = false;
                    sync.TCM_SyncFrame frame = mTCM_syncFrame;
                    // Frame numbers never go back; a jump of more than one frame is logged and
                    // taken over.
                    if (frame.frame.FrameNo > mFrameNo + 1) {
                        sa.ps("FOUND  STEP  FRAME !!!!  cur=[%d] new=[%d] ", mFrameNo,
                                frame.frame.FrameNo);
                    }
                    if (frame.frame.FrameNo > mFrameNo) {
                        mFrameNo = frame.frame.FrameNo;
                    }
                    mFrameTick = frame.frame.FrameTick;
                    mcvSyncFrame(frame);
                }
            }
            updateFrameTex();
            // The reply tells the head this member reached the frame; the member then waits for
            // frame 2, which onRecvSyncFrameHead signals with tag bit 2.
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

    void clearMbrWait() {
        // Wakes a member blocked in SyncFrame and forgets the chosen DVI head box. It is called
        // when a head hello or a Start arrives.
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


    boolean checkSurface() {
        // Applies surface changes on the draw thread; only surfaceOk lets onDrawFrame draw.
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

        // One pass of the draw loop, in order: surface check, play lock screen (after 15000
        // ticks), bitmap mode, idle while there is no surface, pending FBO 1 rebuild, then the
        // draw-all or the direct path.
        if (!checkSurface()) {
            return;
        }
        // Under play lock, programs are shown for the first 15000 ticks after start, then only the
        // lock screen.
        if (getMcsvr().isPlayLock()) {
            if (sa.GetTickCount() - mStartTick > 15000) {
                drawPlayLock();
                return;
            }
        }


        // Bitmap mode shows only mBmpMcnet, or the RGB shot when that is active, and still updates
        // programs and runs messages.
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

        // Without a surface, programs still update and messages still run, with a 10 ms sleep per
        // pass.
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
        // Direct draw: programs go straight to the surface. In black mode, drawing stops 1500
        // ticks after entering black. Network output draws the preview canvas every 20 frames (30
        // in bind mode, 2 while mShowMcnet is set), or every 5000 ticks before the first frame;
        // DVI output draws it only for a requested shot.
        if (mIsNeedResetMcnetSend) {
            mIsNeedResetMcnetSend = false;
            resetMcnetSend();
        }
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
        // Marks that the current framebuffer is the surface, not FBO 1; EndFrame1 swaps only in
        // that case.
        mInTmpDraw = false;
        synchronized (mDrawLock) {
            onDrawFrameMain(gl);
        }
        // Here the swap (the wait for the display's next frame) runs under mDrawLock, and a monitor
        // is not fair: without a pause a thread waiting for it (the main thread's hard draw, a
        // client) can lose it to the next frame for tens of seconds.
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // update mcnet draw ----------------------
        if (mIsMcNet) {
            if (mFrameNo == 0) {
                long tick = sa.GetTickCount();
                if (tick - mLastDraw2tick > 5000) {
                    mLastDraw2tick = tick;
                    mIsDrawPreview = true;
                    onDrawFrame2(gl);
                }
            } else {
                int zz = 20;
                if (getSyncPlayMode() == sync.TSyncPlayMode.emSyncPlayBind) {
                    zz = 30;
                }
                if (mShowMcnet) {
                    zz = 2;
                }
                // A frame number lower than the last preview (after a sync reset) also triggers a
                // preview.
                if ((mFrameNo < mLastDraw2FrameNo) || ((mFrameNo - mLastDraw2FrameNo) >= zz)) {
                    mLastDraw2FrameNo = mFrameNo;
                    mIsDrawPreview = true;
                    onDrawFrame2(gl);
                }
            }
        } else {
            // A shot request is moved to 2 and the preview canvas drawn, so the next cut carries
            // the requested image.
            if (msg_screenshot == 1) {
                msg_screenshot = 2;
                mIsDrawPreview = true;
                onDrawFrame2(gl);
            }
        }

    }

    //---------------------------------------------

    public void setNeedCopyRectFBO1(TGtRect srcrect, TGtRect destrect) {
        // A null source turns the copy off; otherwise checkCopyRectFBO1 copies srcrect of FBO 1
        // onto destrect every frame.
        if (srcrect == null) {
            mIsNeedCopyRect = false;
            return;
        }
        mIsNeedCopyRect = true;
        mCopySrcRect.set(srcrect);
        mCopyDestRect.set(destrect);
    }




	// //////////////////////////////////////////////////////////////////////////////////////////////

	public void onDrawFrame_FBO(GL10 gl) {
		// Draw-all path: programs draw into FBO 1, post passes (rotation, ball, rect copy) change
		// it, then FBO 1 goes to the screen through YX boards, mc box faces or a plain mapping,
		// and the buffers are swapped with network or DVI sync. The preview canvas follows the
		// same rules as onDrawFrame_Std.
		if (!mIsDrawAll)
			return;
		if (mIsNeedResetMcnetSend) {
			mIsNeedResetMcnetSend = false;
			resetMcnetSend();
		}
		if (mIsEnterBlack) {
			long dt = sa.GetTickCount() - mEnterBlackTick;
			if (dt > 1500) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return;
			}
		}

		// FBO 1 is bound as the target before programs draw, and the canvas size becomes the FBO
		// size.
		mMcvRender.bindFramebuffer(mFBO);
		mMcvRender.bindFramebufferTex(mFBOTexId);
		mMcvRender.setCanvasSize(mTmpCanvasWidth, mTmpCanvasHeight);
		mInTmpDraw = true;
		mIsDrawPreview = false;
		synchronized (mDrawLock) {
			onDrawFrameMain(gl);
		}
		// Post passes run after programs drew and before FBO 1 is copied out.
		checkRotFBO1();
		checkBallFBO1();
		if (mIsNeedCopyRect) {
			checkCopyRectFBO1();
		}

		mMcvRender.setClipRect(null);

		if (!mIsKeepLastSurface) {// 不保留上次
			// mBright is set to 1 while FBO 1 is copied out and restored afterwards; holding
			// crBright makes setBright wait until then.
			synchronized (crBright) {
				float Bright1 = mBright;// 保存
				mBright = 1f;
				// YX output with area view 2 shows FBO 1 plainly; YX output otherwise goes through
				// drawYX.
				if (mYXMgr.isInitOk()) {
					if (mIsShowYXArea == 2) {
						mMcvRender.bindFramebuffer(0);// 切换到屏幕
						drawFBO();
					} else {
						drawYX();
					}
				} else if (mMcBoxMgr.isInitOk()) {
					drawMcBox();
				} else {
					if (g.isInEditApp()) {
						drawEditIcon();
					}
					mMcvRender.bindFramebuffer(0);// 切换到屏幕
					drawFBO();
				}
				mBright = Bright1;
			}

			if (mIsMcNet) {// 网口
				// Without a free slot the frame ends without a swap; on success the slot records
				// this frame for the cut callback.
				TMcCastObj obj = (TMcCastObj) mSyncBuf1.beginPutBuf();
				if (obj == null)
					return;
				syncSwap();
				obj.FrameNo = mFrameNo;
				mPutNo++;
				mEglHelper.swapBuffers();
				mSyncBuf1.endPutBuf();
			} else {// dvi
				// mIsEndFrame tells doFrame on the vsync thread that drawing of this frame has
				// ended.
				mIsEndFrame = true;
				syncSwapDVI();
				mIsEndFrame = false;
				mEglHelper.swapBuffers();
			}
			sa.glerr("se");
		}

		// The preview (second surface) is drawn here after the main swap; the network spacing and
		// the shot handshake match onDrawFrame_Std.
		boolean draw2 = true;
		if (mIsMcNet) {
			int val = 20;
			if (this.getSyncPlayMode() == sync.TSyncPlayMode.emSyncPlayBind) {
				val = 30;
			}
			if (mShowMcnet) {
				val = 2;
			}
			if (mFrameNo - mLastDraw2FrameNo < val)// 每隔val帧输出一张图
				draw2 = false;
			else
				mLastDraw2FrameNo = mFrameNo;
		} else {
			draw2 = msg_screenshot == 1;
			if (draw2)
				msg_screenshot = 2;// 截图完成
		}
		if (draw2) { // 绘制预览图
			mIsDrawPreview = true;
			BeginFrame2();
			if (!isBlack()) {
				synchronized (crBright) {
					float Bright1 = mBright;// 保存
					mBright = 1f;
					if (mMcBoxMgr.isInitOk()) {
						drawMcBox();
					} else if (mYXMgr.isInitOk()) {
						if (mIsShowYXArea == 2) {
							mMcvRender.bindFramebuffer(0);// 切换到屏幕
							drawFBO();
						} else {
							drawYX();
						}
					} else {
						drawFBO();
					}
					mBright = Bright1;
				}
			}
			// The preview warning alternates: while tick - lasttick2 exceeds 10000 it prints;
			// 10000 ticks after that began, lasttick2 is reset, silencing it for the next 10000.
			long tick = sa.GetTickCount();
			if (tick - lasttick2 > 10000L) {
				if (lasttick2b == 0)
					lasttick2b = tick;
				else if (tick - lasttick2b > 10000L) {
					lasttick2 = tick;
					lasttick2b = 0;
				}
				if (mIsMcNet && !mIsDebug) {
					printState(sa.en2("当前是网口输出预览！流畅显示请设置为DVI输出", "Only for preview, For LCD,change setting to DVI outmode"), 0, 5,
							Color.argb(0xc0, 200, 0, 0), Color.WHITE);
				}
			}
			EndFrame2();
		}
	}

	// 是否正在绘制预览图
	boolean isDrawPreview() {
		return mIsDrawPreview;
	}

	void setDrawPreview(boolean b) {
		mIsDrawPreview = b;
	}

	// 绘制屏幕内容
	private void drawTmpScreen() {
		// The rect starts at (dx, dy) and is sx times the FBO width wide; for example sx 0.5 and a
		// 1920 FBO give a 960-wide image.
		mTmpScreenRect.setWH(mDrawAllOffset.dx, mDrawAllOffset.dy, mDrawAllOffset.sx * mTmpCanvasWidth,
				mDrawAllOffset.sy * mTmpCanvasHeight);
		// OpenGL坐标系y向上，需要反取一下，否则图像颠倒
		float y1 = mTmpScreenRect.top;
		float y2 = mTmpScreenRect.bottom;
		mTmpScreenRect.top = y2;
		mTmpScreenRect.bottom = y1;
		mMcvRender.drawRect(mFBOTexId, mTmpScreenRect, null, 0);
	}

	// 是否旋转屏幕：false绘制全屏 true绘制部分
	public boolean isRotScreen() {
		if (mIsMotion)// 3D运动
			return true;
		if (mIsPortrait != 0)// 竖屏
			return true;
		return !(mRotParams.angle == 0 || mRotParams.rotmode == 0);// 2D旋转
	}

	void setRotDu(float f) {
		m_du = f;
		// For ball boxes the rotation offset also goes to the box manager.
		if (McBoxMgr.mcboxtype == McBoxMgr.BOXTYPE_MCBALL) {
			g.getMcBoxMgr().setRotdu(m_du);
		}
	}

	private void drawYX() {
		// YX LED output. First it fills FBO 2: area triangles from FBO 1 (or from FBO 3 after a
		// full-canvas pass when rotated), or for ball boxes a scrolled copy of FBO 1. Then on the
		// screen it draws the card triangles from FBO 2 or FBO 1, the per-board canvas meshes, and
		// the debug board colors.
		if (isBlack()) {
			GlWrapper.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GlWrapper.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			return;
		}
		// black0 paints a black rect over (0,0)-(1,1) of the current target before drawing.
		if (mYXMgr.isInitOk() && mYXMgr.mLedSet.black0) {
			m_rt1.set(0, 0, 1, 1);
			this.getMcvRender().drawColor(m_rt1, Color.BLACK);
		}
		boolean drawrot = false;

		if (mYXMgr.isInitOk()) {
			if (mYXMgr.isUsePutBuffer()) {// 使用putbuffer
				if (mFBO3TexId != 0 && this.isRotScreen()) {// 有白平衡部分
					mMcvRender.bindFramebuffer(mFBO3);
					// 附着纹理
					mMcvRender.bindFramebufferTex(mFBO3TexId);
					mMcvRender.setCanvasSize(mTmpCanvasWidth3, mTmpCanvasHeight3);
					if (isDebug()) {
						GlWrapper.glClearColor(0.0f, 0.5f, 0.0f, 1.0f);
					} else {
						GlWrapper.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
					}
					// 再清除原有缓存
					GlWrapper.glClear(GL10.GL_COLOR_BUFFER_BIT);
					drawFBO();// 绘制白平衡背景
					mMcvRender.bindFramebuffer(mFBO2);// 只有白平衡或灯屏旋转 mFBO2TexId才会旋转
					// 附着纹理
					mMcvRender.bindFramebufferTex(mFBO2TexId);
					mMcvRender.setCanvasSize(mTmpCanvasWidth2, mTmpCanvasHeight2);
					if (isDebug()) {
						GlWrapper.glClearColor(0.0f, 0.5f, 0.0f, 1.0f);
					} else {
						GlWrapper.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
					}
					// 再清除原有缓存
					GlWrapper.glClear(GL10.GL_COLOR_BUFFER_BIT);
					mInTmpDraw = false;
					getMcvRender().drawTrangleList(mFBO3TexId, mYXMgr.getAreaBuffer(), mYXMgr.getAreaVbo(),
							mYXMgr.getAreaTrangleCount(), mTmpCanvasWidth2, mTmpCanvasHeight2, 0, mYXMgr.mLedSet.anx);
					// 绘制区域四边形
					getMcvRender().drawQBuffer(mFBO3TexId, mYXMgr.getAreaQBuffer(), mTmpCanvasWidth2, mTmpCanvasHeight2,
							0, mYXMgr.mLedSet.anx, null);
				} else {// 无白平衡部分 绘制到mFBO2即可
					mMcvRender.bindFramebuffer(mFBO2);
					// 附着纹理
					mMcvRender.bindFramebufferTex(mFBO2TexId);
					mMcvRender.setCanvasSize(mTmpCanvasWidth2, mTmpCanvasHeight2);
					if (isDebug()) {
						GlWrapper.glClearColor(0.0f, 0.5f, 0.0f, 1.0f);
					} else {
						GlWrapper.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
					}
					// 再清除原有缓存
					GlWrapper.glClear(GL10.GL_COLOR_BUFFER_BIT);
					mInTmpDraw = false;
					TGtRect rt2 = null;
					if (mMcBoxType == McBoxMgr.BOXTYPE_MCBALL) {
						rt2 = mTmpSuv1;
						// Only the fractional part of m_du shifts the source, so 2.3 and 0.3 give
						// the same offset.
						float m3_du = m_du;
						rt2.setWH(0, 0, 1, 1);
						rt2.move(m3_du - (int) m3_du, 0);
					}
					getMcvRender().drawTrangleList(mFBOTexId, mYXMgr.getAreaBuffer(), mYXMgr.getAreaVbo(),
							mYXMgr.getAreaTrangleCount(), mTmpCanvasWidth2, mTmpCanvasHeight2, 0, mYXMgr.mLedSet.anx, rt2);
					// 绘制区域四边形
					getMcvRender().drawQBuffer(mFBOTexId, mYXMgr.getAreaQBuffer(), mTmpCanvasWidth2, mTmpCanvasHeight2,
							0, mYXMgr.mLedSet.anx, rt2);
				}
			} else if (mMcBoxType == McBoxMgr.BOXTYPE_MCBALL && mFBO2TexId > 0) {// 非 putbuffer
				// Ball box without a put buffer: FBO 1 is copied into FBO 2 shifted right by the
				// fraction of m_du, which grows by 0.001 each frame, so the ball turns once every
				// 1000 frames.
				mMcvRender.bindFramebuffer(mFBO2);
				// 附着纹理
				mMcvRender.bindFramebufferTex(mFBO2TexId);
				mMcvRender.setCanvasSize(mTmpCanvasWidth2, mTmpCanvasHeight2);
				if (isDebug()) {
					GlWrapper.glClearColor(0.0f, 0.5f, 0.0f, 1.0f);
				} else {
					GlWrapper.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				}
				// 再清除原有缓存
				GlWrapper.glClear(GL10.GL_COLOR_BUFFER_BIT);
				mInTmpDraw = false;
				m_rt1.set(0, 0, mTmpCanvasWidth2, mTmpCanvasHeight2);
				m_du += 0.001f;
				float m3_du = m_du;
				getMcvRender().drawRect(mFBOTexId, m_rt1, null, 0, m3_du - (int) m3_du, 0);
				drawrot = true;
			}

		}

		// The screen is cleared black for YX output and with the background color otherwise, then
		// the canvas returns to screen size.
		mMcvRender.bindFramebuffer(0);// 切换到屏幕
		if (mYXMgr.isInitOk()) {
			if (isDebug())
				GlWrapper.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);// 边框区域颜色
			else
				GlWrapper.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);// 边框区域颜色
		} else
			GlWrapper.glClearColor(mBackColor.r(), mBackColor.g(), mBackColor.b(), 1.0f);// 边框区域颜色
		GlWrapper.glClear(GL10.GL_COLOR_BUFFER_BIT);
		mMcvRender.setCanvasSize(mCanvasWidth, mCanvasHeight);

		mInTmpDraw = false;

		if (mYXMgr.isInitOk()) {
			int texid;
			if (mYXMgr.isUsePutBuffer() || drawrot) {
				// Area view 1 shows FBO 2 itself, flipped vertically, with wrap mode off, and
				// skips the card meshes.
				if (mIsShowYXArea == 1) {// 显示区域颜色
					TGtRect rt = new TGtRect();
					rt.setWH(0, 0, mTmpCanvasWidth2, mTmpCanvasHeight2);
					TGtRect suv = new TGtRect();
					suv.set(0, 1, 1, 0);
					mIsDisableWrapMode = true;
					getMcvRender().drawRect(mFBO2TexId, rt, suv, 0);
					mIsDisableWrapMode = false;
					texid = 0;// 不需要使用灯屏背景
				} else {
					texid = mFBO2TexId;
				}
			} else {
				texid = mFBOTexId;
			}
			// Card triangles map the chosen texture onto each receiving card; boards in canvas
			// mode (ppmode 1) draw their own point mesh on top.
			if (texid > 0) {// 绘制灯屏背景
				this.getMcvRender().drawTrangleList(texid, mYXMgr.getCardBuffer(), mYXMgr.getCardVBO(),
						mYXMgr.getCardTrangleCount(), mCanvasWidth, mCanvasHeight, 0, 1.5f);
				YXBoardInfo.YXBoard bd;
				for (int i = 0; i < mYXMgr.mBoardInfo.boardinfo.size(); i++) {
					bd = mYXMgr.mBoardInfo.boardinfo.get(i);
					if (bd.ppmode == 1) {// 画布方式
						bd = mYXMgr.mBoardInfo.boardinfo.get(i);
						this.getMcvRender().drawTrangleListPP(texid, bd.pptexid, bd.ppwidth, bd.ppheight, bd.ppbuf, 0,
								bd.ppTrangleCount, mCanvasWidth, mCanvasHeight, 0, 0);
					}
				}
			}
			if (mYXMgr.mIsDebugBoard) {
				if (mYXMgr.mDebugBoardData.isNeedRefreshCardBuf) {
					mYXMgr.mDebugBoardData.isNeedRefreshCardBuf = false;
					mYXMgr.initCardBuf();
				}
				this.getMcvRender().drawTrangleListColor(mYXMgr.mDebugBoardData.color, mYXMgr.getDebugBuffer(),
						mYXMgr.getDebugTrangleCount(), mCanvasWidth, mCanvasHeight, 1.5f);
			}
		}

	}

	// 显示图像数据
	private void drawFBO() {
		// Maps FBO 1 to the screen, choosing in order: black, line-reordered output, 3D motion
		// (column draw for MX1, else rotation from motion info), portrait quad, edit-app zoom, 2D
		// rotation, otherwise the plain scaled rect.
		if (isBlack()) {
			GlWrapper.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GlWrapper.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			return;
		}

		GlWrapper.glClearColor(mBackColor.r(), mBackColor.g(), mBackColor.b(), 1.0f);
		GlWrapper.glClear(GL10.GL_COLOR_BUFFER_BIT);

		mMcvRender.setCanvasSize(mCanvasWidth, mCanvasHeight);
		mInTmpDraw = false;

		if (mIsOutStepInfo) {
			mTmpSuv.set(0, 1, 1, 0);
			mTmpRect.set(0, 0, mTmpCanvasWidth, mTmpCanvasHeight);
			drawOutStepLine(mFBOTexId, mTmpRect, mTmpSuv, mOutStepNum, mOutWrapNum);
			return;
		}

		if (mIsMotion) {// 3D运动
			if (isMX1()) {
				if (mMcvRender.m_drawCol == null)
					mMcvRender.initDrawCol(mMotionPara.col, (float) mMotionPara.colwidth / mTmpCanvasWidth, 1f / mMotionPara.col,
							mMotionPara.colwidth, mMotionPara.colheight);
				mTmpScreenRect.setWH(0, 0, mMotionPara.colheight, mMotionPara.col);
				// Column animation phase: tick modulo duration, divided by duration, from 0 up to
				// 1. Duration 0 means 1000. Example: tick 12345 with duration 1000 gives 0.345.
				long tick = sa.GetTickCount() % 100000000;
				float dt;
				int duration = mMotionPara.duration;
				if (duration == 0)
					duration = 1000;// 1s
				dt = tick % duration;
				dt /= duration;
				this.mMcvRender.drawCol(mFBOTexId, mTmpScreenRect, null, 0, dt);
				return;
			} else {
				// Motion info from the host rotates FBO 1 by its angle; the size passed is the FBO
				// size over the draw scale.
				if (this.getMotionInfo(mMotionInfo)) {
					float angle = mMotionInfo.angle;
					this.mMcvRender.drawRST(mFBOTexId, mTmpCanvasWidth, mTmpCanvasHeight, 0, angle, mTmpCanvasWidth
							/ this.mDrawAllOffset.sx, -mTmpCanvasHeight / this.mDrawAllOffset.sy, mMotionInfo.x0, mMotionInfo.y0,
							mMotionInfo.outx0, mMotionInfo.outy0, mTmpScreenQuad.getPoint());
					return;
				}
				sa.ps("get mf fail!!!");
				// 失败
				if (mRotParams.rotmode == 0 || mRotParams.angle == 0) {
					// 绘制全屏
					drawTmpScreen();
					return;
				}
			}
		}
		if (mIsPortrait != 0) {
			if (mIsPortrait == 1) {// 左旋转
				float xsub = -mCanvasWidthAdd + mOutOffsetX;
				// Mode 1 places the FBO turned onto the right side of the canvas, mTmpCanvasHeight
				// wide; mode 2 uses the same area with the corners reversed. xsub removes the
				// added columns and applies the output offset.
				mTmpScreenQuad.set(mCanvasWidth - mTmpCanvasHeight, 0, mCanvasWidth - mTmpCanvasHeight, mTmpCanvasWidth,
						mCanvasWidth, mTmpCanvasWidth, mCanvasWidth, 0);
				mTmpScreenQuad.move(xsub, 0);
			} else if (mIsPortrait == 2) {// 右旋转
				float xsub = -mCanvasWidthAdd + mOutOffsetX;
				mTmpScreenQuad.set(mCanvasWidth, mTmpCanvasWidth, mCanvasWidth, 0, mCanvasWidth - mTmpCanvasHeight, 0,
						mCanvasWidth - mTmpCanvasHeight, mTmpCanvasWidth);
				mTmpScreenQuad.move(xsub, 0);
			} else {
				mTmpScreenQuad.move(mOutOffsetX, 0f);
			}
			mMcvRender.drawQuad(mFBOTexId, mTmpCanvasWidth, mTmpCanvasHeight, mTmpScreenQuad.getPoint(), null, 0, 1, null);
			return;
		} else if (mRotParams.angle == 0 || mRotParams.rotmode == 0) {// 无2D旋转
			// The edit app's zoom view draws FBO 1 into mZoomOutRect instead of the full mapping.
			if (g.isInEditApp() && mIsZoomOutRect) {
				drawFBOZoom();
				return;
			}
		} else {// 2D旋转
			float dts = mOutOffsetX;
			mMcvRender.drawRST(mFBOTexId, mTmpCanvasWidth, mTmpCanvasHeight, 0, mRotParams.angle, mTmpCanvasWidth
					/ mDrawAllOffset.sx, -mTmpCanvasHeight / mDrawAllOffset.sy, mRotParams.x0, mRotParams.y0, mRotParams.ledx0
					+ dts, mRotParams.ledy0, mTmpScreenQuad.getPoint());
			return;
		}

		// 绘制全屏
		// 调整显示的尺寸：整数倍或撑屏
		mTmpScreenRect.setWH(mDrawAllOffset.dx, mDrawAllOffset.dy, mDrawAllOffset.sx * mTmpCanvasWidth,
				mDrawAllOffset.sy * mTmpCanvasHeight);
		// OpenGL坐标系y向上，需要反取一下，否则图像颠倒
		float y1 = mTmpScreenRect.top;
		float y2 = mTmpScreenRect.bottom;
		mTmpScreenRect.top = y2;
		mTmpScreenRect.bottom = y1;

		// dvi_xsub
		mTmpScreenRect.move(mOutOffsetX, 0f);

		// Wrap mode is turned off around the final draw so the renderer does not split the screen
		// image again.
		mIsDisableWrapMode = true;
		// A non-zero screen transform draws with explicit source coordinates (0,0)-(1,1) instead
		// of the default flip.
		if (mYXMgr.getScreenTrans() == 0) {
			mMcvRender.drawRect(mFBOTexId, mTmpScreenRect, null, 0);
		} else {
			mTmpSuv.set(0, 0, 1, 1);
			mMcvRender.drawRect(mFBOTexId, mTmpScreenRect, mTmpSuv, 0);
		}
		mIsDisableWrapMode = false;
	}


	void testMcvToMcv(int texid)
    {  
				TGtRect dst=mTmpRect,src=mTmpRect2;
    			dst.setWH(200,0, 80,80);
    			src.setWH(0, 0,0.3f ,0.3f);
    			g.getPlayer().getMcvRender().drawRect(texid, dst,src,0);		    	   
    }
    
    private void drawMcBox()
    {
    	// Mc box output: the box manager prepares, the screen is bound and cleared with alpha 0,
    	// then FBO 1 is drawn onto the box faces.
    	mMcBoxMgr.prepareDraw();
    	bindFBO0();
    	if (isBlack())
		{
 			GlWrapper.glClearColor(0,0,0,1);
			GlWrapper.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
		}
		else
		{
			GlWrapper.glClearColor(mBackColor.r(),mBackColor.g(),mBackColor.b(),0);
			GlWrapper.glClearDepthf(1);
			GlWrapper.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );	
			mMcBoxMgr.draw(mFBOTexId,mTmpCanvasWidth,mTmpCanvasHeight);			
		}
    	mInTmpDraw = false;  	
    }
    
    int getFBO1()
    {
		return mFBO;    	
    }
    void bindFBO1()
    {
    	// Binding is skipped when FBO 1 is already current; otherwise the framebuffer, its
    	// texture, canvas size, clip and render buffer are set together.
    	if (mFBO == 0) return;
    	if (mMcvRender.getCurFBO() == mFBO) return;
    	mMcvRender.bindFramebuffer(mFBO);
    	mMcvRender.bindFramebufferTex(mFBOTexId);
    	mMcvRender.setCanvasSize(mTmpCanvasWidth,mTmpCanvasHeight);
    	mMcvRender.setClipRect (null);
    	if (mRenderBuf != 0)
    	   GlWrapper.glBindRenderbuffer(GLES20.GL_RENDERBUFFER,mRenderBuf);   
    }
    void bindFBO0()
	{
		// Returns to the screen at canvas size, unbinding FBO 1's render buffer first.
		if (mMcvRender.getCurFBO() == 0) return;
		GlWrapper.glBindRenderbuffer(GLES20.GL_RENDERBUFFER,0);
		mMcvRender.bindFramebuffer(0);
		mMcvRender.setCanvasSize(mCanvasWidth,mCanvasHeight);
		mMcvRender.setClipRect (null);			
	}
    
    public void onDrawFrameMain(GL10 gl)
    {
    	// Body of one frame on the main context. Special modes draw and return: RGB shot, hello
    	// (green for 1000 ticks) and hard test. Otherwise: BeginFrame, and once CheckSync passes,
    	// step the frame (not on members or while paused), UpdateFrame, SyncFrame, procMsg and
    	// DrawFrame; then the sync status, EndFrame (swap) and off-screen program draws.
    	if (!mEglHelper.isCurrentMain())
    	    mEglHelper.setCurrentMain();
    	if (mInRgbShot)
    	{
    		BeginFrame();
    	    DrawFrame_RgbShot(gl);
			EndFrame();
			procMsg();
    		return;
    	}
    	if (mIsHello)
    	{
    		if (sa.GetTickCount()-mHelloBeginTick < 1000)
    		{
	    		BeginFrame();
	    		if (mMcvRender != null)
	    		{
	    			mMcvRender.setClipRect(null);
	    			mMcvRender.drawColor(null, Color.rgb(0,200,0));
	    		}
				EndFrame();
				procMsg();
	    		return ;
    		}
    		else
    			mIsHello = false;
    	}
    	if (mIsHardTest)
    	{
    		BeginFrame();
    		DrawFrame_HardTest(gl);
			EndFrame();
			procMsg();
    		return;
    	}
    	long nowtick1 = sa.GetTickCount();
		BeginFrame();
		if (CheckSync()) {
			// Members take their frame number from the head inside SyncFrame, so they do not step
			// it here.
			if (!ismember() && !mIsPauseMcv)
				mFrameNo++;
			mInSyncDraw = true;
			UpdateFrame();
			
			// A stop during update or sync wait ends the frame without a swap, leaving cleanup to
			// the stopping thread.
			if (mIsStopPlayer) return ;
			SyncFrame();
			if (mIsStopPlayer) return ;
			procMsg();
			DrawFrame(gl);
		} else
			mInSyncDraw = false;
		ShowSyncState();
		
      	if (mIsStopPlayer) return ;
      	
		EndFrame();
		this.mLastFrameDt = sa.GetTickCount()-nowtick1;
		DrawMcvForShot(gl);
	}
    public void onDrawFrame2(GL10 gl)
	{
		// Draws the frame again on the second EGL surface: the screen when network output made the
		// cut canvas main, and the cut canvas in DVI mode, where it serves screenshots.
		BeginFrame2();
		if (!isBlack())
		{
		  if (mIsHardTest)
    		DrawFrame_HardTest(gl);
		  else
			DrawFrame(gl);
		}
		if (!CheckSync()) {
			ShowSyncState();
		}
		long tick = sa.GetTickCount();
		if (tick-lasttick2 > 10000)
		{
			if (lasttick2b == 0) lasttick2b  =tick;
			else
			if (tick - lasttick2b > 10000)
			{lasttick2 = tick;lasttick2b = 0;}
			if (mIsMcNet && !mIsDebug)
				printState(sa.en2("当前是网口输出预览！流畅显示请设置为DVI输出","Only for preview, For LCD,change setting to DVI outmode"),0,5,Color.argb(192,200,0,0),Color.WHITE);
		}
		if (mIsShowFPS)
		     DrawFPS();
		
		EndFrame2();
	}
    void BeginFrame2() {    	
    	// Switches to the second surface only when the main one is current.
    	if (mEglHelper.isCurrentMain()) mEglHelper.setCurrent2();
    	if (isBlack())
		{
			GlWrapper.glClearColor(0,0,0,1);
			GlWrapper.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
		}
		else
		{
			GlWrapper.glClearColor(mBackColor.r(),mBackColor.g(),mBackColor.b(),1);
			GlWrapper.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
		}
}
    void EndFrame2() {	
		mEglHelper.swapBuffers2 ();
	}
    void UpdateFrame() {
    // When the sound ends, volume is set to 0 first so that setVolume's equality check passes and
    // programs are refreshed with the saved value (0.8 → 0 → setVolume(0.8)).
    if (mSountBoxState == 1)
    {			
        if (!isPlayingSound())
        {
        	mSountBoxState = 2;

        	float f = m_fkVolume;
        	m_fkVolume = 0;
        	setVolume(f);
        }
        else
        {
        	McvSoundBox b=mSoundBox;
        	if (b != null)
        	{
        		b.update();
        	}
        	
        }
    }
    boolean isNeedRelease = false;
    // Programs marked from other threads are released here; notifyAll on crDelMcv ends the polling
    // in releaseMcv.
    for (int i = 0; i < m_mcvlist.size(); i++) {
 	   Mcv d3 = m_mcvlist.get(i);
		if (d3 != null && !d3.isReleased() && d3.isNeedRelease())
		{sa.ps("found need release :" + d3.getMcvXml());isNeedRelease = true; break;}
    }
    if (isNeedRelease) {
    	releaseMcv1();
    	synchronized (crDelMcv)
    	{
    		sa.prt("d9:releasemcv1 end");
    		crDelMcv.notifyAll();
    	}
	}
    synchronized (this) {
	    if (mIsIPChanged)
	    {
	    	for (int i = 0; i < m_mcvlist.size(); i++) {
	            Mcv d3 = m_mcvlist.get(i);
	            if (d3 != null) if (d3.isStartOk()) d3.onIPChanged();
	    	}
	    	mIsIPChanged = false;
	    }
    }
   	// Updates started programs, starts those marked to start, and on the head resends starts for
   	// programs members have not confirmed; an exception in one program goes to onMcvError and the
   	// loop goes on.
   	for (int i = 0; i < m_mcvlist.size(); i++) {
		Mcv d3 = m_mcvlist.get(i);
		
		if (d3 != null) {
		  try {
		   if (d3.isStartOk())
		   {
		  // Here the temporary screen lock ends 100 ticks after setLockScreenTmp, whatever timeout
		  // it was given.
		  if (mIsLockScreenTmp) {
		   if (sa.GetTickCount() - mLockScreenTmpTick > 100) mIsLockScreenTmp = false;
	      }
		   (d3).update();		 
		   }
		  if (d3.isNeedStart()) {
				 d3.startSync();
		  } else
		  if (ishead() && !d3.isStartOk()) {
			   checkMcvSyncStart(d3);		
		  }
		  } catch (Exception e) {
		   e.printStackTrace();
		   if (mcsvr != null) mcsvr.onMcvError(d3,-1,e);
		  }
		}
   	}	
    mIsIPChanged = false;
}
    void BeginFrame() {
    	// Clears the bound framebuffer and stamps the frame ticks. Clear color: black in black
    	// mode, transparent for a crossing mc box or for MC100 in the edit app, otherwise the
    	// background color, opaque.
    	long tick = sa.GetTickCount();
    	if (!g.ismember())
    	  mFrameTick = tick;	   
      	mFrameBeginTick = tick;
      	mIsKeepLastSurface = false;
    	if (!mIsKeepLastSurface) {
	    	if (isBlack())
			{
	 			GlWrapper.glClearColor(0,0,0,1);
				GlWrapper.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
			}
			else
			{
				// a crossing mc box needs a fully transparent surface
				if (mMcBoxMgr.isInitOk() && mMcBoxMgr.isCrossFace())
					GlWrapper.glClearColor(0,0,0,0);
				else
				{
					float a=1;
					if (g.isInEditApp() && McBoxMgr.mcboxtype == McBoxMgr.BOXTYPE_MC100)
						a = 0;
					GlWrapper.glClearColor(mBackColor.r(),mBackColor.g(),mBackColor.b(),a);
				}
				GlWrapper.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
			}
    	}
    	else
    	{
    		if (tick-mKeepSurfaceBeginTick > 5000)
    			mIsKeepLastSurface = false;
    	}
    }
    void setDrawMcvShoting(boolean b)
    {
    	mIsDrawMcvShoting = b;
    }
    boolean isDrawMcvShoting()
    {
    	return mIsDrawMcvShoting;
    }
    void DrawFrame(GL10 gl) {	
    	// Depth test is off for 2D program drawing; programs that need depth turn it on
    	// themselves.
    	GlWrapper.glDisable(GLES20.GL_DEPTH_TEST);
		getTexPool().onDrawFrame();
		// A window shot bitmap from putMcvShot is uploaded into mShotTexId here on the draw
		// thread, but not while a shot cut is pending (state 2).
		if (mIsNeedShotTex != 0 && msg_screenshot != 2)
		{
			if (mShotBmp != null && !mShotBmp.isRecycled())
			{
				if (mShotTexId == 0)
				{
					mShotTexId = g.getEglHelper().createTextureId();
					sa.ps("d9: new shot tex " + mShotTexId);
				}
				mShotMcvCount++;
				sa.ps("d9: refresh shot tex!! " + mShotMcvCount);
				g.getEglHelper().createTextureByBmp(mShotBmp, mShotTexId, false, 0);
			}
			mIsNeedShotTex = 0;
		}
		long nowtick = sa.GetTickCount();
		setDrawMcvShoting(false);
		// Programs draw in window order, so higher slots cover lower ones.
		for (int i = 0; i < m_mcvlist.size(); i++) {
 		    Mcv d3 = m_mcvlist.get(i);
 		    
		     if (d3 != null) {
		      try {
		       if (d3.isStartOk())
		       {
		        if (this.mIsKeepLastSurface) this.mIsKeepLastSurface = false;	   
		        if (d3 != null) d3.draw();
		        if (d3.isDemo1()) drawFactoryVer();
		       }
		       else
		       if (!d3.isStartFail2()) {
		                   d3.isStartFail();
		       }
		      } catch (Exception e) {
		        e.printStackTrace();
		        if (mcsvr != null) mcsvr.onMcvError(d3,-2,e);
		      }
		     }
		     // while a window is not yet playing, cover it with its last shot
		     if (is3128())
		     {
		        // Only without sync: a window that is empty, ending, not started, or started less
		        // than 550 ticks ago is covered by its last shot.
		        if (g.isSyncNull() && 
		        		(d3 == null || d3.isWaitMcvEnd() || !d3.isStartOk() || nowtick - d3.beginPlayTick < 550))
		        {
		          TMcvShot s = findMcvShot(i);
		          if (s != null && !s.isend)
		          {
		        	  setDrawMcvShoting(true);
		              getMcvRender().drawRect(s.texid, s.outRect, null, 0);
		          }
		        }
		     }
		}
		// Expired window shots are freed after every frame.
		checkMcvShotTimeout();
		if (mMcvPlayerListender != null) mMcvPlayerListender.onDrawFrameEnd();
    }
    
    void testshot1()
    {
    	if (texid_test1 == 0)
    	{
    		Bitmap bmp=BmpUtils.LoadBmp("/sdcard/shot1.png");
    		texid_test1 = getEglHelper().createTextureByBmp(bmp);
    		bmp.recycle();
    	}
    	if (texid_test1 != 0)
    	{
    		m_rt1.set(0,0,192,192);
    		getMcvRender().drawRect(texid_test1, m_rt1, null, 0);
    	}
    }
    private boolean hasMcv()
    {
    	// True when a live started program has played for more than 200 ticks.
    	synchronized (m_mcvlist) {
    	boolean flag = false;
	    for (int i = 0; i < m_mcvlist.size();i++)
	    {
	        Mcv d3 = m_mcvlist.get(i);
		    if (d3 != null && (!d3.isNeedRelease()) && (!d3.isReleased()) && d3.isStartOk())
		    {
		        if (sa.GetTickCount() - d3.beginPlayTick>200) {flag = true;break;}    
		    }
	    }
	    return flag;
	    }
    }
    void EndFrame(){		
    	// The edit app's view background is cleared once, 16 ms later on the main thread, so the
    	// GL image becomes visible.
    	if (mIsNeedResetSurfaceBackColor)
    	{
    		mIsNeedResetSurfaceBackColor=false;
    		if (mSurfaceView != null)
    			mSurfaceView.postDelayed(new Runnable(){

					@Override
					public void run() {
						mSurfaceView.setBackgroundColor(0);
					}}, 16);
    	}
    	mIsEndFrame = true;
    	EndFrame1();
		mIsEndFrame = false;
   }
    void EndFrame1() {
    	// Draws overlays (page tick, fps, factory text, messages, message box) and then presents.
    	// Network: in sync it waits on crMcnetCut until the previous put was cut, puts this frame
    	// in mSyncBuf1, swaps, and wakes the send thread with mDrawFrameNo. DVI: swaps unless the
    	// surface is kept or held by the temporary lock; 3128 devices always swap.
    	if (isMcBox1() && mIsShowPageTick)
    	{
    		
    		if (m_mcvlist.get(0) != null) {
    			if (m_mcvlist.get(0).getCurPage() != null)
    			{
    				McvPage p=m_mcvlist.get(0).getCurPage();
    				// Page tick display: current page tick modulo the page play time in
    				// milliseconds, on mc boxes when enabled.
    				int millisecond=(int)(p.playtime*1000);
    				printTxt(String.format("%d",p.getCurTick() % millisecond));
    			}
    		}
    	}
    	long lasttick = sa.GetTickCount();
    	
    	if (mIsShowFPS)
     	  DrawFPS();
    	if (mcsvr.isFactoryVer()) drawFactoryVer();
        DrawMess();
    	DrawMsgBox();

    	boolean flag = true;
    	if (mIsMcNet)
    	{
    		// A stopping player presents nothing new: 3128 devices still swap, others only flush.
    		if (mIsStopPlayer)
    		{
    			sa.ps("found stop ,leave draw");
    			if (is3128()) mEglHelper.swapBuffers();
    			else
    				mEglHelper.getGl10().glFlush();
    			return;
    		}
    		// wait until the previously put frame has been cut
    		if (!isSyncNull())
    		{
	    	  synchronized(crMcnetCut)
	    	  {
	    		  if (mPutNo> mCutNo)
	    		  {long t = sa.GetTickCount();
	    		     try {
						crMcnetCut.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					t = sa.GetTickCount() - t;
	    		  }
	    	   }
    		}
    	  if (sa.GetTickCount() - mPlayerStartTick < 5000)
    		  hasMcv();
    	  // Only a surface frame is put and swapped here; FBO 1 frames were already swapped in
    	  // onDrawFrame_FBO.
    	  if (!this.mInTmpDraw)
    	  {
    	  long  tick7=sa.GetTickCount()	  ;	 
    	  TMcCastObj obj=(TMcCastObj)mSyncBuf1.beginPutBuf();	  	
    	  if (obj == null)
    	  {
    		  sa.ps("endframe found null buf");
    		  if (!is3128()) mEglHelper.getGl10().glFlush();
    		  return;
    	  }
    	  syncSwap();    	 		   
    	  long t5=sa.GetTickCount();
    	  obj.FrameNo = mFrameNo;
    	  mPutNo ++;
    	  mEglHelper.swapBuffers();
    	   // GL errors after the swap are counted and logged with frame and swap times; the count
    	   // only grows.
    	   int err=mEglHelper.getGl10().glGetError();
    	   if (err != 0)
    	   {
    		   mGLErrCount ++;
    		   long endtick=sa.GetTickCount();
    		   sa.ps("[%d]gerr[%d] dt_frame=%d dt_swap=%d",mFrameNo,err,endtick-mFrameBeginTick,endtick-tick7);
    		   if (mGLErrCount > 10) mGLErrCount+=1;
    	   }
    	  mSyncBuf1.endPutBuf();
    	  }

    	  // mDrawFrameNo tells sendframe a new frame exists, so it does not wait for one.
    	  synchronized(crMcnetSend)
    	  {
    		  mDrawFrameNo = mFrameNo;
    		  crMcnetSend.notify();
    	  }
    	  
    	  // Before sync drawing starts, each frame is slowed by 20 ms.
    	  if (!mInSyncDraw && !isSyncNull()) try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	else
    	{
    	  long  tick7=sa.GetTickCount()	  ;	  
    	  flag = true;
    	  boolean flag2 = true;
    	  // During the first 5000 ticks mHasDrawMcv records whether any program has been shown
    	  // yet.
    	  if (tick7 - mPlayerStartTick < 5000)
    	  {
    		  flag2 = hasMcv(); 
    		  if (!mHasDrawMcv && flag2) mHasDrawMcv = true;
    	  }
    	  if (!mInTmpDraw)
    	  {
    		  // Swap when (the surface is not kept and a program shows or none has shown yet) or a
    		  // sync role is not yet bound; otherwise only flush, which leaves the last image on
    		  // screen.
    		  if (!((!mIsKeepLastSurface && (flag2 || !mHasDrawMcv)) || 
    				  ((ishead() || ismember()) && this.m_bindstate != TPlayerStateBind.psbindOk )))
    			  flag = false;
    		  
    		  if (mIsLockScreenTmp && tick7 - mLockScreenTmpTick < mLockScreenTmpTimeOut) flag = false;
    		  if (flag != lastdraw) {sa.ps("draw:" + flag); lastdraw = flag;}
	    	  if (is3128()) flag = true;
	    	  if (flag)
	    	  { 
	    		  syncSwapDVI();
	    		  mEglHelper.swapBuffers();
				  long tick = sa.GetTickCount();
				  {int err=mEglHelper.getGl10().glGetError();
				    if (err != 0)
				    {
				       		   mGLErrCount ++;
				       		   long endtick=sa.GetTickCount();
				       		   sa.ps("[%d]gerr [%d] dt_frame=%d dt_swap=%d",mFrameNo,err,endtick-mFrameBeginTick,endtick-tick);
				       		   if (mGLErrCount > 10) mGLErrCount+=1;
				    }
				  }
	    	  }
	    	  else
	    	  {
	    		  mEglHelper.getGl10().glFlush();
	    	  }
	          mEndFrameNo = mFrameNo;
    	  } 
    	}
    	long endTick=sa.GetTickCount();
    	if (mLastEndTick == 0) mLastEndTick = endTick;
    	isMcBox();
    	mLastEndTick = endTick;
    	  
    	if (flag) RefreshFPS();
    }


    public long getPlayerStartTick() {
        return mPlayerStartTick;
    }

    public boolean isSyncInitOk() {
        return mSyncInitState == sync.TSyncInitState.emSyncInitOk;
    }

    void ShowSyncState() {
        // Only sync roles show a state line; a bad program message takes priority over the init
        // state.
        if(!g.ishead() && !g.ismember())
            return;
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
        // Rate over a window of 1000 ticks until the first value, then 5000 ticks. Example: 300
        // frames in 5010 ticks gives 59.88.
        int diff = 5000;
        if(fps == 0)
            diff = 1000;        // shorter interval until the first fps value
        now = sa.GetTickCount();
        fps_count++;
        if(fps_t1 == 0)
            fps_t1 = now;
        else if(now - fps_t1 > diff)
        {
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

    void DrawFPS()
    {
        // Shows frame number, integer fps and the video play mode ordinal.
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
        // The head broadcasts; a member sends only to the head's address and drops packets until
        // that address is known.
        if(m_udp == null)
            return;
        if (ishead())
        {
            m_udp.broad(sync.SYNC_PORT, buf, len);
        } else if (ismember())
        {
            if(m_headIP.length() > 0)
                m_udp.send(m_headIP, sync.SYNC_PORT, buf, len);
        }
    }

    void senddata(byte[] buf, int len, String to)
    {
        if(m_udp == null)
            return;
        m_udp.send(to, sync.SYNC_PORT, buf, len);
    }

    void sendSyncHello(int tag)
    {
        byte[] buf;
        sync.TCM_SyncHello p = mTCM_syncHello;

        // Head hello with version, output mode (0 network, 1 DVI), fill mode ordinal, brightness
        // and single flag; members compare the first three with their own.
        p.head.cmd = sync.CM_SyncHello;
        p.head.len = p.length();

        p.tag = tag;
        p.ver = sync.SYNC_VER;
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

    void onRecvSyncHello(byte[] data, int index, String ip)
    {
        // Member side. hello_head_check asks whether the member is still there; hello_head_init
        // carries the head's settings to compare. Each case answers with sendSmSyncHello; errtag
        // keeps hello_mbr_err2 for an output mode mismatch.
        int errtag = sync.hello_mbr_err2;		// 0 means accepted, else error tag
        int autosize, dvimode, ver;
        sync.TCM_SyncHello p;

        p = mTCM_syncHello2;
        p.getFromBuf(data, index);
        if(!ismember()) {
            if(ishead() && p.tag == sync.hello_head_check)
            {
                sa.ps("head re hello !");
                return;
            }
            return;
        }
        sa.ps("recv head hello[%d]: %s", p.tag, ip);

        // Any head hello wakes a member stuck in SyncFrame and restarts the 6000-tick reconnect
        // timer.
        clearMbrWait();

        mLastHeadHelloTick = sa.GetTickCount();
        mLastCheckConnectHeadTick = sa.GetTickCount();

        if(p.tag == sync.hello_head_check)
        {
            // A check that arrives before the member's first hello is answered with needreset, so
            // the head treats it as a reconnect.
            if(mIsSendMbrFirstHello)
            {
                sendSmSyncHello(sync.hello_mbr_init);
            } else
            {
                mIsSendMbrFirstHello = true;
                sendSmSyncHello(sync.hello_mbr_needreset);
            }
        } else if(p.tag == sync.hello_head_init)
        {
            // An init hello also fixes the head address to its sender.
            m_headIP = ip;

            autosize = 0;
            if(m_ledset != null)
                autosize = m_ledset.defaultFillMode.ordinal();
            dvimode = mIsMcNet ? 0 : 1;
            ver = sync.SYNC_VER;
            if(ver != p.ver)
            {
                m_bindstate = TPlayerStateBind.psbindFail_badver;
                errtag = sync.hello_mbr_err1;
            } else if(dvimode != p.dvimode)
            {
                m_bindstate = TPlayerStateBind.psbindFail_baddvi;
            } else if(autosize != p.autosize)
            {
                m_bindstate = TPlayerStateBind.psbindFail_autosize;
                errtag = sync.hello_mbr_err3;
            } else
            {
                errtag = sync.hello_mbr_init;
            }
            // take the head's settings
            setSyncSingle((p.single & 1) != 0);
            // The member also takes the head's single flag and brightness, even when the settings
            // differ.
            setBright(p.bright);

            if(!mIsSendMbrFirstHello) {
                mIsSendMbrFirstHello = true;
            }
            sendSmSyncHello(errtag);
        } else
        {
            // Other hello tags ask for a reset of the network send state.
            if(mIsMcNet)
                mIsNeedResetMcnetSend = true;
        }
    }

    void sendSmSyncHello(int tag)
    {
        sync.TSM_SyncHello p = mTSM_syncHello;
        byte[] buf;

        p.head.cmd = sync.SM_SyncHello;
        p.head.len = p.length();
        // mode 2 marks the reply as coming from a member; the head checks it before looking at the
        // tag.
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

        // Head side of member hellos. Error tags set the bind failure. needreset and restarted may
        // restart the player 3000 ms later on a new thread, at most once. An init reply marks a
        // known member online (sending Start when all are) or adds a new member; when the list
        // reaches the expected size before init, helloEnd lets CheckSync start.
        if(!ishead()) return;

        p = mTSM_syncHello2;
        p.getFromBuf(data, index);

        sa.ps("recv sm hello[%d] from %s mode=%d", p.tag, ip, p.mode);

        if(p.mode == 2)
        {
            if(p.tag != sync.hello_mbr_init)
            {
                msg_helloerror = p.tag;
                // needreset and restarted are not refusals, so they do not set helloFail.
                if((p.tag != sync.hello_mbr_needreset) && (p.tag != sync.hello_mbr_restarted))
                    msg_IsSyncInitOk = syncinit_helloFail;

                switch (p.tag)
                {
                    case sync.hello_mbr_err1:
                        m_bindstate = TPlayerStateBind.psbindFail_badver;
                        break;
                    case sync.hello_mbr_err2:
                        m_bindstate = TPlayerStateBind.psbindFail_baddvi;
                        break;
                    case sync.hello_mbr_err3:
                        m_bindstate = TPlayerStateBind.psbindFail_autosize;
                        break;
                    case sync.hello_mbr_needreset:
                    case sync.hello_mbr_restarted:
                        sa.ps("FOUND MBR Reconnect !! " + ip);
                        long l1 = sa.GetTickCount();

                        b = false;
                        // A member that rebooted while sync was running, or came back more than
                        // 3000 ticks after start, needs a player restart; one that comes back
                        // during the hello phase does not.
                        if(p.tag == sync.hello_mbr_restarted && mSyncInitState == sync.TSyncInitState.emSyncInitOk)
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
                            // mIsRestartPlayerForSync is not cleared here, so each player instance
                            // restarts at most once this way.
                            if(!mIsRestartPlayerForSync) {
                                sa.ps("need restart MP.");
                                mIsRestartPlayerForSync = true;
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
                // A known member that was marked offline by the online check comes back online
                // here; once the online count reaches the sync count, Start is sent again.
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
                    // The count includes the head, which is always online.
                    if(j >= m_synccount)
                    {
                        sa.ps("found mbr all is ok! count=%d", j);

                        setSyncCount(m_syncBoxList.size());
                        if(mIsMcNet)
                        {
                            sendSyncCmd(sync.SyncCmd_Start, 1);
                        } else {
                            sendSyncCmd(sync.SyncCmd_Start, 2);
                        }
                    }
                } else {
                    // repeated init-ok report
                    sa.ps("found mbr is sync init ok." + ip);
                }
                return;
            }
            // An unknown sender is added as an online member with its box number.
            sa.ps("Recv Member to addlist:%s", ip);
            sync.TSyncBoxInfo boxinfo = new sync.TSyncBoxInfo();
            boxinfo.mode = sync.TSyncRole.emSyncMember;
            boxinfo.IP = ip;
            boxinfo.checkonline = 2;
            boxinfo.boxno = p.boxno;

            m_syncBoxList.add(boxinfo);

            m_curSyncCount++;

            // A member joining running sync gets Start and, 20 ms later, a position snapshot of
            // the running programs.
            if(mSyncInitState == sync.TSyncInitState.emSyncInitOk) {
                sa.ps("reconnect sync.");
                if(mIsMcNet)
                    sendSyncCmd(sync.SyncCmd_Start, 1);
                else
                    sendSyncCmd(sync.SyncCmd_Start, 2);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendSyncShot(ip);
            }
            if(m_syncBoxList.size() >= m_synccount)
            {
                setSyncCount(m_syncBoxList.size());
                if(mSyncInitState != sync.TSyncInitState.emSyncInitOk) {
                    if(mIsMcNet)
                        mIsNeedResetMcnetSend = true;
                    sa.ps("sync hello end !");
                    msg_IsSyncInitOk = syncinit_helloEnd;
                }
            }
        }
    }

    void onRecvSyncFrame(byte[] data, int index, String ip)
    {
        // Frames are ignored until the surface exists.
        if(!mIsSurfaceOk) return;
        synchronized (mTCM_syncFrame) {
            sync.TCM_SyncFrame p;
            p = mTCM_syncFrame;
            p.getFromBuf(data, index);
            // Tag bit 0 marks a member's reply; otherwise the frame comes from the head. The
            // shared packet object stays locked while it is handled, and SyncFrame reads it under
            // the same lock.
            if ((p.frame.tag & 1) != 0) {
                onRecvSyncFrameMember(p, ip);
            } else {
                onRecvSyncFrameHead(p);
            }
        }
    }

    // fills r with the box whose vsync spread over one frame is smallest; false if no box ticks
    boolean getDviHeadBoxNo(TDviHead r)
    {
        long dv;
        long maxticks;
        int  max;
        int  i, cnt, sCnt, tmp;
        int  chkNo;                         // boxno
        long t1, gap;

        // Head-side DVI choice: gathers the last swap-waiting tick of each box, sorts them, and
        // picks the window of box ticks within one 17-tick frame period that has the smallest
        // spread.
        if(tv == null)
            tv = new TmpSwapData();

        sCnt = 0;
        t1 = sa.GetTickCount();
        for(i = 0; i < m_synccount && i < mSyncBoxVTick.length; i++) {
            if(mSyncBoxVTick[i] != 0) {
                if(sCnt >= tv.b.length / 2)
                    return false;
                if(t1 - mSyncBoxVTick[i] > 17) {    // tick is older than one frame, move it forward
                    // Old ticks move forward by whole 17-tick frames: tick 100 seen at 140 gives
                    // gap 40 and becomes 100 + 40 - 6 = 134.
                    gap = t1 - mSyncBoxVTick[i];
                    tv.v[sCnt] = mSyncBoxVTick[i] + gap - gap % 17;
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
        // More than 32 boxes (half of the scratch arrays) or none leaves the choice to the caller.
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
            // Selection sort: each round takes the smallest unused tick and appends it, with its
            // box number, to b and boxno.
            max = -1;
            maxticks = 0;

            for(i = 0; i < sCnt; i++)
            {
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
        // The sorted ticks are repeated 17 later, so a window of cnt consecutive entries covers
        // one frame period wherever it starts.
        for(i = cnt; i < cnt * 2; i++)
        {
            tv.b[i] = tv.b[i - cnt] + 17;
            tv.boxno[i] = tv.boxno[i - cnt];
        }

        // find min max
        tmp = 0;
        // Window i runs from b[i] to b[cnt-1+i]; the box at its end is chosen. Example: boxes 1,
        // 2, 3 at ticks 2, 5, 15 give b = 2,5,15,19,22,32; spreads 13, 14 and 7, so the window
        // from 15 to 22 wins and box 2 (tick 5, repeated as 22) is chosen.
        chkNo = tv.boxno[cnt - 1];
        dv = tv.b[cnt - 1] - tv.b[0];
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
        // Network swap handshake. A member reports waiting and waits up to 50 ms for swap_start;
        // the head waits up to 50 ms for the minimum number of waiting reports, then sends
        // swap_start. Nothing happens on frame 0.
        if(mFrameNo == 0) return;
        if(ismember()) {
            sendSyncSwap(g.getFrameNo(), sync.swap_waiting);
            synchronized (crSwap) {
                try {
                    long tick = sa.GetTickCount();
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

            sendSyncSwap(g.getFrameNo(), sync.swap_start);
        }
    }

    // dvimode only .
    void syncSwapDVI()
    {
        // The DVI swap wait runs only while mIsUseSwapDVI is set.
        if(mIsUseSwapDVI)
            syncSwapDVI1();
    }

    // dvimode only .
    void syncSwapDVI1()
    {
        long diff;

        // Waits up to 30 ms for the swap_start of this frame (swap_start records its frame number
        // in mSyncSwapFrameNo), then shifts the swap away from the vsync edges by 4000 or 2000
        // units of usleep.
        if(mFrameNo == 0) return;

        if(ishead() || ismember())
        {
            synchronized (crSwap) {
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
 
	
	void onRecvSyncFrameHead(sync.TCM_SyncFrame frame) {
		
		// Member side of a head frame. Packet numbers must rise, except for a wrap from above
		// 99999980 to below 20. A frame not newer than ours, while no frame 1 is awaited, is frame
		// 2 (tag bit 2) or a resend, and both wake SyncFrame. A newer frame is stored for
		// SyncFrame, with the reply request taken from tag bit 4.
		if(!ismember())return;
		count_recvheadframe++;
		if(m_lastpacketno != 0 && frame.no < m_lastpacketno) {
			if(m_lastpacketno > 99999980 && frame.no < 20) {
				m_lastpacketno = frame.no;
			}else {
				return;
			}
		}else {
			if(frame.no > m_lastpacketno) m_lastpacketno = frame.no;
		}
		if(frame.frame.FrameNo <= mFrameNo && mSyncFrameState!=TMsgState_SyncFrame.emMbrWaitHeadFrame1){
			if(frame.frame.FrameNo >= mWaitBeginFrameNo || mSyncFrameState==TMsgState_SyncFrame.emMbrWaitHeadFrame2 ) {
				if( (frame.frame.tag&2) != 0) {
					synchronized (crFrame){
						mSyncFrameState = TMsgState_SyncFrame.emHeadSEndFrame2;
						crFrame.notify();
					}
				}else {
					sa.ps1("d9: head repeat sync frame "+frame.frame.FrameNo);
					synchronized (crFrame){
						sa.ps1("notify wait frame.");
						crFrame.notify();
					}
				}
			}
		}else{
			synchronized (crFrame){
				mSyncFrameState = TMsgState_SyncFrame.emHeadSendFrame1;//等待命令后，重发播放命令
				m_IsNeedReplySync = ( frame.frame.tag&4) !=0;
				mIsRecvHeadSyncFrame =true;
				mHeadFrameNo = frame.frame.FrameNo;
				crFrame.notify();
			}
		}
	}
	


	void onRecvSyncFrameMember(sync.TCM_SyncFrame frame, String from) {
		
		// Head side of a member reply: it goes to every program, and it counts toward the current
		// frame when its frame number is not older than the one awaited.
		if(!ishead()){
			return;
		}
		count_recvmbrframe++;
		for(int i=0;i<m_mcvlist.size();i++){
			Mcv mcv = m_mcvlist.get(i);
			if(mcv!=null)mcv.onRecvSyncFrame(frame,from);
		}
		boolean m_IsNeedReplySync = this.m_IsNeedReplySync;
		if(frame.frame.FrameNo >= mWaitReplyFrameNo ){
			synchronized (crFrame) {
				m_RecvMemberSyncCount++;
				if(m_RecvMemberSyncCount==1)mWaitReplyBeginTick=(sa.GetTickCount());
				// Wakes SyncFrame when all members answered or g.isSyncSingleOk accepts the count;
				// a last reply more than 40 ticks after the first is logged.
				if(m_RecvMemberSyncCount >= g.getSyncCount()-1||g.isSyncSingleOk(m_RecvMemberSyncCount) ){
					if(sa.GetTickCount()-mWaitReplyBeginTick > 40) {
						sa.ps("dd:[%d] recv delay  %s",(mFrameNo),from);
					}
					mSyncFrameState = TMsgState_SyncFrame.emMbrSendFrame1;
					crFrame.notify();
				}
			}
		}else{
			sa.ps("head miss mbr[%s] frameno: %d, wait=%d",from,(frame.frame.FrameNo),(mWaitReplyFrameNo));
		}
	}
 

	private Mcv getOnlyOneMcv() {
		// Returns the only filled slot, or null when none or several are filled.
		Mcv mcv = null;int n=0;
		for(int i=0;i<m_mcvlist.size();i++){
			if(m_mcvlist.get(i)!=null){
				n++;
				mcv = (m_mcvlist.get(i));
			}
	 	}
		if(n>1)mcv=null;
		return mcv;
	}

	void sendSyncFrame(boolean isHeadWaitFrame,boolean isHeadReplySync){
		
		sync.TCM_SyncFrame frame;
		// With exactly one program, that program's own frame packet (with its sync items) is sent;
		// otherwise a shared packet collects items from all programs. Tag bits: 1 member reply, 2
		// head frame 2, 4 reply requested. Sync items are cleared after sending, and the packet
		// number cycles within 0..99999999.
		Mcv mcv = getOnlyOneMcv();
		
		if(mcv!=null){
			frame = mcv.mCM_syncFrame;
			frame.frame.itemcount = (mcv.m_syncitemcount);
		}else{
			frame = mTSendSyncFrame ;
			
			for(int i=0;i<m_mcvlist.size();i++){
				if(m_mcvlist.get(i)!=null)
					m_mcvlist.get(i).pushCmSyncFrame(frame);
			}
			
		}
		
	 	byte[] sbuf1 = m_sbuf1;
	 	int len = frame.head.length() + frame.frame.length();
	 	count_syncframe++;

		frame.head.cmd = sync.CM_SyncFrame;
 		frame.frame.FrameNo = mFrameNo;
 		frame.frame.FrameTick = mFrameTick;
 		frame.head.len = len = frame.length();
 		frame.no = (int)(count_syncframe%(100*1000*1000));

		int tag = 0;
 		if(ismember()) tag |= 1;
 		if(isHeadWaitFrame) tag |= 2;
 		if(isHeadReplySync) tag |= 4;
 		
 		frame.frame.tag = tag;
 		len = frame.CopyToBuf_C(sbuf1, 0);
 		frame.head.len = len;
 		
		senddata(sbuf1, frame.head.len);
		for(int i=0;i<m_mcvlist.size();i++){
			Mcv mcv2 = m_mcvlist.get(i);
			if(mcv2!=null)mcv2.clearSyncItem();
		}
	}
	void onRecvSyncSwapMcnet(int tag,long fno,String from) {
		// Head: counts members waiting on this frame's swap and wakes syncSwap1 once there are
		// enough; a wait for another frame is answered with swap_quick. Members wake on
		// swap_start, or on swap_quick for their own frame.
		if(tag==sync.swap_waiting && ishead()) {
			if(fno != g.getFrameNo() ) {
				sa.ps("[%d]d9: found bad swap!  %s frame=%d",(g.getFrameNo()),from,(fno));
				sendSyncSwap(g.getFrameNo(), sync.swap_quick);
				return;
			}
			synchronized (crSwap) {
				mSyncSwapCount++;
				if(mSyncSwapCount==1) {
					mSyncSwapBeginTick = (sa.GetTickCount());
				}
				if(mSyncSwapCount >= g.getMinSyncCount()) {
					if(sa.GetTickCount()-mSyncSwapBeginTick>30) {
						sa.ps("found delay swap !"+from);
					}
					crSwap.notify();
				}
			}
		}
		if(tag==sync.swap_start && ismember() ) {
			synchronized (crSwap) {
				crSwap.notify();
			}
		}

		if(tag==sync.swap_quick && g.getFrameNo()==fno ) {
			sa.ps("d9:[%d]found slowly ,do quick !",(fno));
			synchronized (crSwap) {
				crSwap.notify();
			}
			return;
		}
	}
	
	void onRecvSyncSwapDVI(int tag,long fno,String from,int boxno) {
		sa.ps("d9:recv swap tag=%d fno=%d from=%s", tag,(fno), from);
		// Head: records each box's swap-waiting tick, other boxes one tick earlier than its own,
		// and re-evaluates the DVI head box on its own report. swap_start sets the frame allowed
		// to swap; swap_dvihead names the box that broadcasts swap_start from doFrame.
		if(tag==sync.swap_waiting && ishead() ) {
			if(boxno>0 && boxno<=mSyncBoxVTick.length) {
				synchronized (crSwap) {
					long ttick = sa.GetTickCount();
					if(boxno==mBoxno) {
						mSyncBoxVTick[boxno-1] = ttick;
					}else {
						mSyncBoxVTick[boxno-1] = ttick-1;
					}
					if(boxno==mBoxno)checkDviHead();
				}
			}
		}
		if(tag==sync.swap_start && (ishead() || ismember()) ) {
			synchronized (crSwap) {
				mSyncSwapFrameNo = fno;
				mSyncSwapDviTick = sa.GetTickCount();
				crSwap.notify();
			}
			synchronized (crVTick) {
				mSyncSwapFrameCount = 0;
			}
		}
		if(tag==sync.swap_dvihead) {
			if(mSyncSwapHeadBoxNo != boxno) {
				synchronized (crSwap) {
					sa.ps("set dvihead "+boxno);
					mSyncSwapHeadBoxNo = boxno;
				}
			}
		}
	}
	void checkDviHead() {
		// Chooses the box whose vsync drives the swap. Until every box has reported, this box is
		// the choice and is sent at once. Otherwise the getDviHeadBoxNo box replaces the last
		// choice only when its spread is at least 2 ticks smaller; a choice is sent once it has
		// been made twice in a row and differs from the current head box.
		if(!ishead())return;
		synchronized (crSwap) {
			boolean isOk = false;
			long tnow = sa.GetTickCount();
			int n = 0;
		    for (int i = 0; i < m_synccount; i++){
			    if (mSyncBoxVTick[i] != 0){
		        	n++;
		        }
		    }
		    
		    int mxNext = mLastDviHead;
		    
		    if (n < m_synccount){
		    	mxNext = mBoxno;mLastDviHeadVdt = 17L;isOk = true;
		    }else{
		    	if (getDviHeadBoxNo(mDviHead)){
		    		if (mDviHead.boxno == mLastDviHead){
		    			mLastDviHeadVdt = (mDviHead.vmax - mDviHead.vmin);
		    		}else{
		    			long vdt = mDviHead.vmax - mDviHead.vmin;
		    			if ((vdt >= 0) && (vdt <= mLastDviHeadVdt - 2)){
		    				mxNext = mDviHead.boxno;
		    				mLastDviHeadVdt = vdt;
		    			}
		    		}
		    	}
		    	if (mxNext <= 0){
		    		mxNext = mBoxno;
		    		mLastDviHeadVdt = 17L;
		    	}
		    	mSyncSwapHeadBoxTick = tnow;
		    }
		    if (mxNext != mLastDviHead){
		    	sa.ps("d9: found new dvihead "+mxNext);
		    	mLastDviHead = mxNext;
		    	mLastDviHeadCount = 1;
		    }else{
		    	mLastDviHeadCount++;
		    	if ((mLastDviHeadCount >= 2) && (mxNext != this.mSyncSwapHeadBoxNo))isOk = true;
		    }
		    if (isOk){
		    	sendSyncSwap(g.getFrameNo(), sync.swap_dvihead, mxNext, false);
		    }
		}
	}
	
	void checkUpdateTex() {
		for(int i=0;i<m_mcvlist.size();i++) {
			Mcv mcv = m_mcvlist.get(i);
			if(mcv!=null) {
				if(mcv.isStartOk()) {
					mcv.checkUpdateTex();
				}
			}
			
		}
	}
	void updateFrameTex(){
		// An updateTex error is reported and restarts the player through the host.
		for(int i=0;i<m_mcvlist.size();i++) {
			Mcv mcv = m_mcvlist.get(i);
			if(mcv!=null) {
				if(mcv.isStartOk()) {
					try{
						mcv.updateTex();
					}catch(Exception e){
						sa.ps("Found Error updatetex!!!!");
						e.printStackTrace();
						if(mcsvr!=null){
							mcsvr.onMcvError(mcv, -2, e);
							mcsvr.restartPlayer();
						}
					}
				}
			}
		}
	}
	
	int getHeadTimeClock() {
		return mHeadTimeClock;
		
	}

	void onRecvSyncCmd(byte[] sbuf, int rlen, String from) {
		// Handles SyncCmd packets. Most act only on members; MbrStart and VSync tag 3 act on the
		// head; PlayMcv (tag 0), ChangePlayMode, DefaultMcv and SetPlayList act on any box;
		// StopMcv also acts on the head when tag bit 0 is set.
		sync.TCM_SyncCmd cmd = mTCM_syncCmd2;
		cmd.getFromBuf(sbuf, rlen);
		switch(cmd.cmd){
		case sync.SyncCmd_OpenScreen:
			if(ismember())g.getMcsvr().doOpenScreen();
			else if(ishead())mcsvr.doPlayMcv();//members play only a program the head starts: it starts its own again
			break;
		case sync.SyncCmd_CloseScreen:
			if(ismember())g.getMcsvr().doCloseScreen();
			break;
		case sync.SyncCmd_Reboot:
			if(ismember())g.getMcsvr().doReboot();
			break;
		case sync.SyncCmd_Bright:
			if(ismember())setBright(cmd.f1);
			break;
		case sync.SyncCmd_TimeClock:
			{
				if(ismember())mHeadTimeClock = cmd.n1;
			}
			break;
		case sync.SyncCmd_StopMcv:
			if(ismember() || (cmd.tag&1)!=0){
				sa.prt("recv stop mcv");
				releaseMcv();
			}
			
			break;
		case sync.SyncCmd_StopSync:
			if(ismember())StopSync();
			break;
		case sync.SyncCmd_Clock:
			if(ismember() && cmd.tag==1){
				// The clock gives deltaTick = head tick - local tick + 1. A sample counts only
				// when the head's interval n1 is within 1 tick of the local interval since the
				// last sample: head 400 against local 402 is dropped, and the next sample is
				// compared with this arrival.
				long tnow = sa.GetTickCount();
				long tms = System.currentTimeMillis();
				long deltaTick = cmd.n3 - tnow + 1;
				long deltaMs = cmd.n4 - tms;
				// drop a clock sample whose interval does not match the head's own interval
				if(mLastRecvHeadTick != 0 && Math.abs(cmd.n1 - (tnow - mLastRecvHeadTick)) > 1){
					mLastRecvHeadTick = tnow;
					return;
				}
				mHeadDeltaTick = deltaTick;
				mHeadDeltaMs = deltaMs;
				mHeadClockState = 2;
				mLastRecvHeadTick = tnow;
				mSendClockCount++;
			}
			break;
		// Start on a member: tag 1 completes network init and tag 2 DVI init in CheckSync, and n1
		// carries the video play mode.
		case sync.SyncCmd_Start:
			if(ismember()){
				sa.ps("[%d]recv head sync start! tag=[%d]  st1=%s vm=%d",g.getFrameNo(),cmd.tag,mSyncInitState.toString(),cmd.n1);
				clearMbrWait();
				if(cmd.tag==1){
					msg_IsSyncInitOk = syncinit_InitOk;
				}
				if(cmd.tag==2){
					msg_IsSyncInitOk = syncinit_InitDviOk;
				}
				if(cmd.n1<VideoPlayMode.values().length){
					setVideoPlayMode(VideoPlayMode.values()[cmd.n1]);
				}
			}
			break;
		case sync.SyncCmd_PlayMcv:
			{
				if(cmd.tag==0){
					mcsvr.doPlayMcv();
				}
			}
			break;
		// Marks this member as started, skipping the head's own entry; when every other box has
		// reported, the head's init completes with the same tag.
		case sync.SyncCmd_MbrStart:
			if(ishead()){
				int boxno = cmd.n1;
				boolean isAllReady = true;
				synchronized (m_syncBoxList) {
					for(int i=0;i<m_syncBoxList.size();i++){
						if(m_syncBoxList.get(i).boxno==mBoxno)continue;
						if(m_syncBoxList.get(i).boxno==boxno){
							m_syncBoxList.get(i).isSyncStart = true;
						}else{
							if(!m_syncBoxList.get(i).isSyncStart){
								isAllReady = false;
							}
						}
					}
				}
				if(isAllReady){
					sa.ps("found all mbr start ok!");
					if(cmd.tag==1){
						msg_IsSyncInitOk = syncinit_InitOk;
					}
					if(cmd.tag==2){
						msg_IsSyncInitOk = syncinit_InitDviOk;
					}
				}
			}
			break;
		// canChangeSyncMode 2 locks the play mode; values outside 0..2 are ignored.
		case sync.SyncCmd_ChangePlayMode:
			if(m_ledset!=null&&m_ledset.canChangeSyncMode==2)break;
			switch(cmd.n1){
			case 0:
				setSyncPlayMode(sync.TSyncPlayMode.emSyncPlaySelf);
				break;
			case 1:
				setSyncPlayMode(sync.TSyncPlayMode.emSyncPlaySame);
				break;
			case 2:
				setSyncPlayMode(sync.TSyncPlayMode.emSyncPlayBind);
				break;
			}
			break;
		case sync.SyncCmd_VSync:
			sa.GetTickCount();
			if(ismember()){
				if(cmd.tag==1){
					mIsTestOE=true;
				}
				if(cmd.tag==2){
					mIsTestOE=false;
				}
			}
			if(ishead() ){
				if(cmd.tag==3){
					sync.TSyncBoxInfo box = findSyncBox(cmd.n1);
					if(box!=null){
						// Offset of the member's vsync from the local vsync, modulo 17.
						mOE = (int)(cmd.n3 - mLastVSyncTick)%17;
						synchronized (crVTick) {
							box.lastVSyncTick = (cmd.n3);
						}
					}
				}
			}
			break;
		case sync.SyncCmd_PauseMcv:
			if(ismember()){
				sa.prt("recv pause mcv");
				this.pauseMcv();
			}
			break;
		case sync.SyncCmd_ResumeMcv:
			if(ismember()){
				sa.prt("recv resume mcv");
				this.resumeMcv();
			}
			break;
		case sync.SyncCmd_VideoPlayMode:
			if(ismember()){
				if(cmd.n1<VideoPlayMode.values().length){
					setVideoPlayMode(VideoPlayMode.values()[cmd.n1]);
				}
			}
			break;
		case sync.SyncCmd_DefaultMcv:
		case sync.SyncCmd_SetPlayList:
			mcsvr.onRecvSyncCmd(cmd.cmd, cmd.tag, cmd.n1, cmd.n2, cmd.n3, cmd.n4, cmd.scmd, from);
			break;
		case sync.SyncCmd_MotionData:
			if(ismember()){
				mcsvr.onRecvHeadMotionData(cmd);
			}
			break;
		default:
			break;
		}
	}	
	void onRecvSyncItemCmd(byte[] sbuf, int rlen, String from) {
		sync.TCM_SyncItemCmd cmd = mTCM_syncItemCmd2;
		cmd.getFromBuf(sbuf, rlen);
		Mcv mcv = findMcv(cmd.item.mcvno);
		if(mcv!=null){
			McvObj obj = mcv.findObj(cmd.item);
			if(obj!=null){
				obj.onRecvItemCmd(cmd);
			}
		}
	}
	
	void sendGetSyncPos(){
		// Asks the head for a position snapshot; onRecvGetSyncPos queues it there.
		sync.TCM_GetSyncPos gpos = new sync.TCM_GetSyncPos();
		gpos.head.cmd = sync.CM_GetSyncPos;
		gpos.head.len = gpos.length();
		gpos.tag = 0;
		gpos.boxno = mBoxno;
		byte[] sendbuf = BufMgr.getSendBuf();
		gpos.CopyToBuf_C(sendbuf, 0);
		senddata(sendbuf, gpos.head.len);
	}

	public long getHeadTimeMs(){
		return System.currentTimeMillis() + mHeadDeltaMs;
	}

	void StopSync() {
		// Releases programs and returns the member to the start of the init sequence with frame
		// counters at zero.
		sa.prt("Stop Sync -------------------------------");
		releaseMcv();
		mHeadFrameNo = mFrameNo = 0;
		mSyncInitState = sync.TSyncInitState.emSyncInitNull;	
		clearMsg();
		
			
	}

	
	void onRecvGetSyncPos(byte[] psrc, int ipos, String fromIP) {//收到获取当前状态信息（头机收）
		// Requests are queued and answered on the draw thread by procSyncPosMsg inside SyncFrame.
		if(!this.ishead()){
			return;
		}
		sync.TCM_GetSyncPos  pkg = new sync.TCM_GetSyncPos();
		pkg.getFromBuf(psrc, ipos);	
		synchronized(m_getposlist){
			TGetSyncPos p = new TGetSyncPos();
			p.boxno = pkg.boxno;
			p.fromIP = fromIP;
			m_getposlist.add(p);
		}
	}
	
	/**
	 * Entry states: 0 = not yet sent, 1 = sent and waiting for an ack, 2 = acked. The list is
	 * cleared only once every entry is acked. Each call makes one pass and returns while an
	 * entry still waits, so acks are handled on later frames.
	 */
	void procSyncPosMsg() {//头机发送当前状态（头机发）
		// The snapshot of every started program's position is rebuilt on each call.
		if(m_getposlist.size() == 0){
			return;
		}
		sync.TCM_SyncPos pkg = new sync.TCM_SyncPos();
		pkg.head.cmd = sync.CM_SyncPos;
		pkg.itemlist = new ArrayList<sync.TSyncPosItem>();
		
		for(int i = 0; i < m_mcvlist.size(); i++){
			Mcv mcv = m_mcvlist.get(i);
			if(mcv == null){
				continue;
			}
			if(mcv.isStartOk()){
			mcv.getSyncPos(pkg.itemlist);			
			}
		}
		pkg.itemcount = pkg.itemlist.size();
		pkg.itemsize = sync.TSyncPosItem.length();		
		pkg.head.len = pkg.length();		
		long starttm = sa.GetTickCount();
		// Each pass sends to new requests and resends to waiting ones after 5000 ticks; a pass
		// with nothing sent or waiting sleeps 20 ms, and the loop ends after 30000 ticks.
		for(;;){
			long tick = sa.GetTickCount();
			boolean errflag = false;
			int cnt = 0;
			synchronized(m_getposlist){
				for(int i = 0; i < m_getposlist.size(); i++){
					TGetSyncPos p = m_getposlist.get(i);					
					if(p.state == 0){//首次发送
						p.state = 1;
						errflag = true;
						p.sendtick = tick;
						this.sendSyncPos(pkg, p.fromIP);
					}else if(p.state == 2){//回应
						cnt ++;
						if(cnt >= m_getposlist.size()){
							m_getposlist.clear();
							return;
						}
					}else if(p.state == 1){//等待回应超时
						errflag = true;
						if(tick - p.sendtick > 5000){
							p.sendtick = tick;
							this.sendSyncPos(pkg, p.fromIP);
						}
					}
				}
			}
			if(errflag){
				break;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if(sa.GetTickCount() - starttm > 1000 * 30){//超时
				break;
			}
		}
	}
	
	void sendSyncPos(sync.TCM_SyncPos pkg, String ip){
		// Sent straight to the requesting member, not broadcast.
		byte[] pdst = BufMgr.getSendBuf();	
		pkg.CopyToBuf_C(pdst, 0);			
		m_udp.send(ip, sync.SYNC_PORT, pdst, pkg.head.len);//发送
	}
	
	void onRecvSmSyncPos(byte[] psrc, int ipos, String fromIP) {//收到回复已经收到当前状态（头机收）
		if(!this.ishead()){
			return;
		}
		sync.TSM_SyncPos  pkg = new sync.TSM_SyncPos();
		pkg.getFromBuf(psrc, ipos);	
		// Every request from that IP counts as acknowledged.
		synchronized(m_getposlist){
			for(int i = 0; i < m_getposlist.size(); i++){
				if(m_getposlist.get(i).fromIP.equals(fromIP)){
					m_getposlist.get(i).state = 2;
				}
			}
		}
	}


	void onRecvSamePos(byte[] psrc, int ipos) {//收到开始状态（从机收）
		if(!this.ismember() && !this.ismemberSame()){
			return;
		}
		sync.TCM_SyncPos  pkg = new sync.TCM_SyncPos();
		// Called with a raw buffer, so it parses the header itself before the body.
		ipos = pkg.head.getFromBuf(psrc, ipos);
		pkg.getFromBuf(psrc, ipos);
				
		
		TPlayerMsg msg = new TPlayerMsg();
		msg.msg = msg_syncpos;
		msg.obj = pkg;
		//头机与从机的时差 ，即 头机多少时间的时候，从机也是多少时间　在头机广播和　从机收到的（时差）+ 网络传输时间 
		mHeadDeltaTick = pkg.svrtick - sa.GetTickCount();
		sa.ps("---- recv samepos[%d]", pkg.curframeno);
		this.addMsg(msg);
	}
	
	sync.TSyncBoxInfo findSyncBox(int boxno) {
		for(int i = 0; i < m_syncBoxList.size(); i++){
			if(m_syncBoxList.get(i).boxno == boxno){
				return m_syncBoxList.get(i);				
			}
		}
		return null;
	}
	
	void doCheckMemberOnline(){
		// Runs at most once per 1000 ticks. Rounds 0 to 3 send a check hello, the first also
		// marking members offline; members that answer are set online again in onRecvSmSyncHello.
		// Round 4 removes members still offline (never the head or this box) and shrinks the sync
		// count.
		long tm = sa.GetTickCount();
		if(tm - m_lastCheckOnlineTick > 1000){//检查在线时间间隔
			m_lastCheckOnlineTick = tm;		
			if(m_checkOnlineTickCount > 3){
				synchronized(m_syncBoxList){
					m_checkOnlineTickCount = 0;
					for(int i = m_syncBoxList.size() - 1; i>= 0;i--){
						sync.TSyncBoxInfo info = m_syncBoxList.get(i);
						if(info.mode != sync.TSyncRole.emSyncHead && !(mBoxno > 0 && info.boxno == mBoxno)){
							if(info.checkonline == 2){
								continue;
							}
							m_syncBoxList.remove(i);
							
							String s = String.format("Found Box[%d] offline ! %s curcount=%d", info.boxno, info.IP, m_syncBoxList.size());
							sa.ps(s);
							mcsvr.savelog(s);
						}
					}
					setSyncCount(m_syncBoxList.size());
				}
			}else{
				//设置在线状态
				if(m_checkOnlineTickCount == 0){//开始
					for(int i = 0; i < m_syncBoxList.size();i++){
						if(m_syncBoxList.get(i).mode == sync.TSyncRole.emSyncMember){
							m_syncBoxList.get(i).checkonline = 0;
						}
					}					
				}
				sa.ps("d9: check mbr count=%d,send hello", m_syncBoxList.size() - 1);
				sendSyncHello(sync.hello_head_check);
				m_checkOnlineTickCount ++;
			}
		}
	}
	public void sendSyncMcnet(long frameno, int tag, String fromip) {//头机调用(发送发送多播)
		// The packet object is shared between the send thread and receive handlers, so it is
		// filled and sent under its lock; a null address broadcasts.
		synchronized(mTCM_syncMcnet){
			mTCM_syncMcnet.head.len = mTCM_syncMcnet.length();
			mTCM_syncMcnet.head.cmd = sync.CM_SyncMcnet;
			
			mTCM_syncMcnet.tag = tag;
			mTCM_syncMcnet.frameno = frameno;
			byte[] pdst = BufMgr.getSendBuf();
			mTCM_syncMcnet.CopyToBuf_C(pdst, 0);
			if(fromip == null){
				senddata(pdst, mTCM_syncMcnet.head.len);
			}else{
				senddata(pdst, mTCM_syncMcnet.head.len, fromip);
			}
		}
	}
	public void onRecvSyncMcnet(byte[] psrc, int ipos) {//从机调用(收到发送多播)
		// Member side: a send announcement raises mMcnetFrameNo and wakes sendMember; a start
		// raises mMcnetFrameStartNo and wakes its wait.
		if(!this.ismember()){
			return;
		}		
		sync.TCM_SyncMcnet pkg = mTCM_syncMcnet2;
		pkg.getFromBuf(psrc, ipos);		
		
		if(pkg.tag == sync.mcnet_sync_send){
			synchronized(crMcnet){
				mMcnetFrameNo = pkg.frameno;
				crMcnet.notify();
			}
		}
		if(pkg.tag == sync.mcnet_sync_start){
			synchronized(crMcnetStart){
				mMcnetFrameStartNo = pkg.frameno;
				crMcnetStart.notify();
			}
		}
	}
	public void sendSmSyncMcnet(long frameno, int tag) {//发送回复多播
		sync.TSM_SyncMcnet pkg = mTSMSyncMcnet;
		pkg.head.len = pkg.length();
		pkg.head.cmd = sync.SM_SyncMcnet;	
		pkg.tag = tag;
		pkg.frameno = frameno;
		pkg.boxno = mBoxno;
		byte[] pdst = BufMgr.getSendBuf();
		pkg.CopyToBuf_C(pdst, 0);
		senddata(pdst, pkg.head.len);
	}
	
	public void onRecvSmSyncMcnet(byte[] psrc, int ipos, String fromip) {//头机收到回复发送多播
		// Head side of member mcnet replies: send replies for the current frame are counted, and
		// once there are enough the head broadcasts start and wakes sendHead. A reply for an older
		// frame gets start sent back to that member alone. End replies raise mMemberSendEndNo, and
		// cut reports wake the cut wait.
		if(!this.ishead()){
			return;
		}
		sync.TSM_SyncMcnet pkg = mTSMSyncMcnet2;		
		
		pkg.getFromBuf(psrc, ipos);
			
		if(pkg.tag == sync.mcnet_sync_send){
			synchronized(crMcnet){//notify的话就是要让sendmcv中wake，这个时候才会一直循环重发
				if(pkg.frameno >= mSyncMcnetFrameNo){
					mRecvSyncMcnetCount ++;
					if(mRecvSyncMcnetCount >= g.getSyncCount() - 1 || g.isSyncSingleOk(mRecvSyncMcnetCount)){
						long st = sa.GetTickCount();
						long mLastStartSyncTm = mSendHeadBeginTick;
						sendSyncMcnet(mSyncMcnetFrameNo, sync.mcnet_sync_start, null);		
						
						if(pkg.frameno > mMemberMcnetFrameNo){
							mMemberMcnetFrameNo = pkg.frameno;
						}
						if(mMcCastSendThread != null){
							crMcnet.notify();//主要是要一直循环 直到到开始走起来（告诉成员我要走了）
						}
					}
				}else{
					sendSyncMcnet(pkg.frameno, sync.mcnet_sync_start, fromip);
				}
				
			}
		}
		if(pkg.tag == sync.mcnet_sync_end){
			synchronized(crMcnet){
				if(pkg.frameno > mMemberSendEndNo){
					mMemberSendEndNo = pkg.frameno;
					crMcnet.notify();
				}
			}
		}
		if(pkg.tag == sync.mcnet_sync_cut){
			sa.ps("[%d]recv mbr mcnet cut %d", mFrameNo, pkg.frameno);
			if(pkg.frameno >= mFrameNo){
				synchronized(crMcnetCut){
					mMemberMcnetCutNo = pkg.frameno;
					crMcnetCut.notify();
				}
			}
		}
	}

	public boolean isStartDraw(){
		return mInSyncDraw;
	}
	public void setLockScreenTmp(boolean flag, int timeout) {
		// While locked, EndFrame1 skips the DVI swap for the given timeout.
		sa.dbg("lockscreen:%s tm=%d", ""+flag, timeout);
		if(flag){
			mLockScreenTmpTick = sa.GetTickCount();
			mLockScreenTmpTimeOut = timeout;
		}
		mIsLockScreenTmp = flag;
	}	

	private boolean sendMcvStart(String name, int mcvno) {//有同步机器的情况下播放动画前调用
		if(g.getMcsvr() == null){
			return false;
		}
		// One-item snapshot naming the program at window mcvno, frame taken from g.getFrameNo();
		// mcsvr sends it to same-mode members.
		sync.TCM_SyncPos pkg = new sync.TCM_SyncPos();//开始动画前发送的第一个包的内容
		pkg.setMcvName(mcvno, name);
		
		sync.TSyncPosItem item = new sync.TSyncPosItem();		
		pkg.curframeno = g.getFrameNo();
		
		pkg.itemcount = 1;
		pkg.itemlist = new ArrayList<sync.TSyncPosItem>();
		item.item.type = (byte)sync.TSyncItemType.emMcv.ordinal();
		item.item.objno = 0;
		item.item.itemno = 0;
		item.item.subno = 0;
		
		item.item.pageno = 0;
		item.item.mcvno = (byte)mcvno;
		
		pkg.itemlist.add(item);
		
		sa.ps("send same pos[%d]: type=mcv mcvcount=%d itemcount=%d", 
				pkg.curframeno, pkg.mcvcount, pkg.itemcount);

		return g.getMcsvr().sendSyncPos(pkg);		
	}
	int checkMcvWinNo(Mcv mcv, int winno) {
		// Window choice when 0 is asked: the program's own window when in range; with no window,
		// tag "top" goes above the led set's windows (count + 1), "full" stays 0, and default
		// window mode 1 uses window 1 when windows exist. A non-zero request is returned
		// unchanged.
		if(winno == 0){
			if(mcv.winno > 0 && mcv.winno <= this.m_mcvlist.size()){
				winno = mcv.winno;
			}else if(mcv.winno == 0){
				if(mcv.stag.contains("top")){
					winno = m_ledset.winset.size() + 1;
				}else if(mcv.stag.contains("full")){
					
				}else{
					if(mcsvr.getDefaultWinMode() == 1){
						if(m_ledset != null && m_ledset.winset.size() > 0){
							winno = 1;
						}
					}
				}
			}
		}
		return winno;		
	}
	int checkMcvWinNo(McvInfo info, int winno) {
		// Same choice from the program info, but the program's window must also exist in the led
		// set, and top and default windows need isWinSet.
		if(winno == 0){
			if(info.winno > 0 && info.winno <= this.m_mcvlist.size() && info.winno <= m_ledset.winset.size()){
				winno = info.winno;
			}else if(info.winno == 0){
				if(info.stag.contains("top")){
					if(m_ledset != null && m_ledset.isWinSet()){
						winno = m_ledset.winset.size() + 1;
					}
				}else if(info.stag.contains("full")){
					
				}else{
					if(mcsvr.getDefaultWinMode() == 1){
						if(m_ledset != null && m_ledset.isWinSet()){
							winno = 1;
						}
					}
				}
			}
		}
		return winno;		
	}
	public Mcv playMcv(String xml, int winno){
		// Loads and starts a program in its window slot. It refuses under play lock, for an empty
		// xml, on members, and for a slot beyond the list. A same-mode head announces it first. A
		// program already in the slot is released behind a 500-tick screen lock. The new one
		// starts at once when sync drawing runs, otherwise on the next UpdateFrame.
		if(getMcsvr().isPlayLock()){
			return null;
		}
		if(xml == null || xml.length() == 0){
			return null;
		}
		int wno = winno;
		if(wno < 0){
			wno = 0;
		}
		if(g.ismember()){
			return null;
		}
		if(wno >= m_mcvlist.size()){
			sa.prt("BAD WINNO " + wno);
			return null;
		}
		sa.ps("MP Playmcv: " + xml);
		McvInfo info = Mcv.LoadMcvInfo(xml);
		int mcvno = this.checkMcvWinNo(info, wno);
		Mcv mcv = m_mcvlist.get(mcvno);
		if(g.isheadSame()){
			if(mcv != null){
				mcv.setDisableSyncPos(true);
			}
			sendMcvStart(McFileUtils.getMcvNameByXml(xml), mcvno);//头 一起播放
		}
		Mcv mcv1 = new Mcv();		
	    if(!mcv1.LoadMcvFromXml(xml)){
	    	return null;
	    }
	    mcv1.setMcvNo(mcvno);	    
	    // A full-screen or top program on a windowed layout also marks slots 0, 1 and the top slot
	    // for release.
	    if(winno == 0 && m_ledset != null && m_ledset.isWinSet() && (mcvno==0||mcvno==1||mcvno==m_ledset.winset.size() + 1)){//立即释放全屏的图片
	    	if(m_mcvlist.get(0) != null){
	    		m_mcvlist.get(0).setNeedRelease(true);
	    	}
	    	if(m_mcvlist.get(1) != null){
	    		m_mcvlist.get(1).setNeedRelease(true);
	    	}
	    	if(m_mcvlist.get(m_ledset.winset.size() + 1) != null){
	    		m_mcvlist.get(m_ledset.winset.size() + 1).setNeedRelease(true);
	    	}
	    }
	    if(mcv != null){//已经有动画在播放
	    	setLockScreenTmp(true, 500);
	    	sa.ps("found mcv isplaying,close it !");	
	    	sa.ps(mcv.getMcvXml());
	    	releaseMcv(mcvno);
	    }
	    mIsPauseMcv = false;
	    synchronized(m_mcvlist){
	    	m_mcvlist.set(mcvno, mcv1);
	    }	
		resetFPS();
		if(!isStartDraw()){
			mcv1.setNeedStart(true);
		}else{
			mcv1.startSync();
		}
		return mcv1;	
	}	
	public boolean playMcv(Mcv mcv, int winno){
		// Same as the xml form for an existing program object; when the slot already holds this
		// object it is only restarted.
		if(mcv == null){
			return false;
		}
		if(getMcsvr().isPlayLock()){
			return false;
		}
		if(g.ismember()){
			return false;
		}
		if(winno >= m_mcvlist.size()){
			sa.prt("BAD WINNO " + winno);
			return false;
		}
		int mcvno = this.checkMcvWinNo(mcv, winno);
		sa.ps("MP Play mcv: " + mcv.getMcvXml());		
		Mcv mcv1 = m_mcvlist.get(mcvno);	
		
		if(winno == 0 && m_ledset != null && m_ledset.isWinSet() && (mcvno==0||mcvno==1||mcvno==m_ledset.winset.size() + 1)){//立即释放全屏的图片
	    	if(m_mcvlist.get(0) != null){
	    		m_mcvlist.get(0).setNeedRelease(true);
	    	}
	    	if(m_mcvlist.get(1) != null){
	    		m_mcvlist.get(1).setNeedRelease(true);
	    	}
	    	if(m_mcvlist.get(m_ledset.winset.size() + 1) != null){
	    		m_mcvlist.get(m_ledset.winset.size() + 1).setNeedRelease(true);
	    	}
	    }	
		if(mcv1 != mcv){
			if(mcv1 != null){
		    	setLockScreenTmp(true, 500);
		    	sa.ps("found mcv isplaying,close it !");
		    	sa.ps(mcv.getMcvXml());
		    	releaseMcv(mcvno);
			}
		    mcv.setMcvNo(mcvno);
		    synchronized(m_mcvlist){
		    	m_mcvlist.set(mcvno, mcv);
		    }		    
		}
		mIsPauseMcv = false;
		resetFPS();
		if(!isStartDraw()){
			mcv.setNeedStart(true);
		}else{
			mcv.startSync();
		}
		return true;
	}
	
	private void mcvSyncFrame(sync.TCM_SyncFrame pkg) {		
		if(pkg.frame.itemcount > 0){
			sa.ps("[%d]recv sync head frame itemcount=%d", pkg.frame.FrameNo, pkg.frame.itemcount);
		}
		for(int i = 0; i < m_mcvlist.size(); i++){
			Mcv mcv = m_mcvlist.get(i);
			if(mcv == null){
				continue;
			}
			mcv.onRecvSyncFrame(pkg, m_headIP);
		}
	}
	
	private void procMsg() {
		// Runs queued messages in order on the draw thread. A message with beginframeno stays
		// queued while the frame is 1 to 7 frames before it, and everything behind it waits; a
		// message further ahead or already passed runs now.
		TPlayerMsg msg = this.peekMsg();
		while(msg != null){
			if(msg.beginframeno != 0){
				if(g.getFrameNo() < msg.beginframeno && g.getFrameNo() + 8 > msg.beginframeno){//在8帧内错过打印消息
					sa.ps("[%d]found msg at %d, delay!", g.getFrameNo(), msg.beginframeno);
					return;
				}
			}
			procMsg1(msg);
			freeMsg();
			msg = peekMsg();
		}
		
	}


    private void procMsg1(TPlayerMsg tmsg) {
        // Start: the same program and crc already in the slot with remote tag 1 only marks it
        // started; a head or member restarts it and reports success. Anything else releases the
        // slot and loads the xml fresh; a load failure, crc 0 or a crc mismatch reports -1 and
        // sets the bad program state.
        switch (tmsg.msg) {
            case msg_startMcv: {
                sa.ps("d9: msg mcv start");
                int winno = tmsg.n1;
                if (winno < 0 || winno >= LedSet.MAX_WINCOUNT) {
                    sa.ps("BAD WINNO " + winno);
                    break;
                }
                int remotestart = tmsg.n2;
                int crc = tmsg.n3;
                String xml = tmsg.s1;
                Mcv mcv = m_mcvlist.get(winno);
                if (mcv != null) {
                    sa.ps("d9: m1");
                    if (mcv.getMcvXml().equals(xml) && (crc == 0 || crc == mcv.crc)) {
                        if (remotestart == 1) {
                            sa.ps("d9: m3");
                            mcv.setResState(sync.TSyncResState.stObjStartOk);
                            break;
                        }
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
                    setLockScreenTmp(true, 500);
                    sa.ps("d9: m5");
                    mcv.release();
                }
                sa.ps("d9: m6");
                mcv = new Mcv();
                mcv.setMcvNo(winno);
                synchronized (m_mcvlist) {
                    m_mcvlist.set(winno, mcv);
                }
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

            case msg_stopMcv: {
                sa.ps("d9: msg mcv stop");
                int winno = tmsg.n1;
                int remote = tmsg.n2;
                int crc = tmsg.n3;
                if (winno < 0 || winno >= LedSet.MAX_WINCOUNT) {
                    sa.ps("BAD WINNO " + winno);
                    break;
                }
                String mcvxml = tmsg.s1;
                // Stops from the head apply only in sync; the slot is emptied under the list lock.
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
            case msg_changePlayMode: {
                sync.TSyncPlayMode[] playModes = sync.TSyncPlayMode.values();
                sync.TSyncRole[] roles = sync.TSyncRole.values();
                // Both ordinals are checked before indexing, so a bad packet cannot select an
                // undefined mode or role.
                if (tmsg.n1 < 0 || tmsg.n1 >= playModes.length || tmsg.n2 < 0 || tmsg.n2 >= roles.length) {
                    sa.ps("BAD PLAYMODE " + tmsg.n1 + " " + tmsg.n2);
                    break;
                }
                m_syncPlayMode = playModes[tmsg.n1];
                m_syncrole = roles[tmsg.n2];
                if (isSyncNull()) {
                    mSyncInitState = sync.TSyncInitState.emSyncInitOk;
                }
                sa.ps("d9: sync change playmode: %s %s", m_syncPlayMode.toString(), m_syncrole.toString());
                // A same-mode head pushes a snapshot at once; a same-mode member asks for
                // positions.
                if (isheadSame()) {
                    sendSameShot();
                } else if (isSyncSame()) {
                    sendSameCmd(pt.SameCmd_GetSyncPos); // a member that joins asks for the positions now
                }
                // program copies reach same-mode boxes on the sync channel, as in bind mode
                if (isSyncSame() && m_udp == null) {
                    m_udp = new UDPHelper(this, 65536);
                    m_udp.Listen(sync.SYNC_PORT);
                }
                break;
            }
            case msg_syncpos: {
                if (ismemberSame()) {
                    procSamePos((sync.TCM_SyncPos) tmsg.obj);
                    break;
                }
                ismember();
                break;
            }
            case msg_tmptext: {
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
            case msg_startRgbShot:
                startRgbShot1(tmsg.n1, tmsg.n2);
                break;
            case msg_stopRgbShot:
                stopRgbShot1();
                break;
            default:
                break;
        }

    }

    public void sendSyncCmd(final int cmd, int tag) {
        // For Start, n1 carries the video play mode and every box's start flag is cleared for the
        // following MbrStart round.
        int n1 = 0;
        if (cmd == sync.SyncCmd_Start) {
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
        // The shared command packet is filled and serialized under its lock, so concurrent senders
        // do not mix fields.
        synchronized (mTCM_syncCmd) {
            mTCM_syncCmd.head.cmd = sync.CM_SyncCmd;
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

    public void sendSyncCmd(sync.TCM_SyncCmd cmd) {
        cmd.head.cmd = sync.CM_SyncCmd;
        cmd.head.len = cmd.length();


        byte[] buf = BufMgr.getSendBuf();
        cmd.CopyToBuf_C(buf, 0);
        senddata(buf, cmd.head.len);
    }

    public void sendSyncCmd(final int cmd, int tag, int n1, int n2, long n3, long n4, String scmd) {
        synchronized (mTCM_syncCmd) {
            mTCM_syncCmd.head.cmd = sync.CM_SyncCmd;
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
            mTCM_syncItemCmd.head.cmd = sync.CM_SyncItemCmd;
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
        cmd.head.cmd = sync.CM_SyncMcvStart;
        cmd.head.len = cmd.length();
        cmd.tag = tag;
        cmd.mcvno = mcvno;
        cmd.mcvxml = mcvxml;
        cmd.frameno = g.getFrameNo() + 1;
        // frameno is the next frame, so members start the program on the same frame through
        // procMsg; the receiver compares crc with its loaded program's crc.
        cmd.crc = (int) McFileUtils.getCrc32(mcvxml);
        byte[] buf = BufMgr.getSendBuf();
        cmd.CopyToBuf_C(buf, 0);
        if (toip == null) {
            senddata(buf, cmd.head.len);
        } else {
            m_udp.send(toip, sync.SYNC_PORT, buf, cmd.head.len);
        }
    }

    public void sendSyncMcvStop(int mcvno, String mcvxml, int tag) {
        sa.ps("d9: send mcv stop:" + mcvxml);
        sync.TCM_SyncMcvStop cmd = new sync.TCM_SyncMcvStop();
        cmd.head.cmd = sync.CM_SyncMcvStop;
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
        // A head reports to itself directly instead of over the network.
        if (g.ishead()) {
            onRecvSmMcvStart(0, mcvno, getBoxno());
        } else {
            sa.ps("d9:[%d]send mcv start end", mFrameNo);
            sync.TSM_SyncMcvStart cmd = new sync.TSM_SyncMcvStart();
            cmd.head.cmd = sync.SM_SyncMcvStart;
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
        // Counts boxes that started the program. When the count reaches the sync count, the head
        // sends start with tag 1 so that every box marks it started.
        if (!g.ishead()) {
            return;
        }
        Mcv mcv = findMcv(mcvno);
        if (mcv == null) {
            sa.prt("Found Bad Sync mcvno:" + mcvno);
            return;
        }
        if (ret != 0) {
            sa.prt("Found Box%d start mcv failed ! err=%d", boxno, ret);
            mcv.setResState(sync.TSyncResState.stObjStartFail2);
            m_bindstate = TPlayerStateBind.psbindFail_badmcv;
            return;
        }
        int okcount = mcv.incStartCount(boxno);
        sa.ps("d9: recv mcv start ok[%d] okcount=%d", boxno, okcount);
        if (okcount >= g.getSyncCount()) {
            m_bindstate = TPlayerStateBind.psbindOk;
            sendSyncMcvStart(mcv.m_mcvno, mcv.getMcvXml(), 1);
        }
    }

    public void checkMcvSyncStart(Mcv mcv) {
        // At most once per 1000 ticks. With some answers, it resends to boxes missing from the
        // start list after 300 quiet ticks; with none, it broadcasts again 3000 ticks after the
        // first send.
        if (!ishead()) {
            return;
        }
        if (mcv.isStartOk() || mcv.isReleasing() || mcv.isReleased()) {
            return;
        }
        long tick = sa.GetTickCount();
        if (tick - mcv.mSyncLastSendTick < 1000) {
            return;
        }
        mcv.mSyncLastSendTick = tick;

        if (mcv.getSyncStartCount() > 0) {      //有返回，
            if (mcv.getSyncStartCount() >= g.getSyncCount()) {
                return;
            }
            if (tick - mcv.mSyncLastRecvTick < 300) {
                return;
            }
            //  先找空的，再通知
            synchronized (mcv.mSyncStartList) {
                for (int i = 0; i < m_syncBoxList.size(); i++) {

                    if (mcv.findStart(m_syncBoxList.get(i).boxno)) {
                        continue;
                    }
                    sa.ps("re sendmcvstart to %s", m_syncBoxList.get(i).IP);
                    sendSyncMcvStart(mcv.winno, mcv.getMcvXml(), 0, m_syncBoxList.get(i).IP);
                }
            }
        } else {
            if (tick - mcv.mSyncStartTick < 3000) {
                return;
            }
            sa.ps("send mcv start0 again!!");
            sendSyncMcvStart(mcv.winno, mcv.getMcvXml(), 0);
        }
    }

    public Mcv findMcv(int mcvno) {
        // Out-of-range numbers give null instead of an exception.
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
        if (m_fontpool != null) {
            McvFontPool.Clear();
        }
        m_fontpool = new McvFontPool();
        McvFontPool.setFontDir(path);
    }


    public Typeface LoadFont(String fontname, String fontfile) {
        // Lookup order: font pool, then a local cache keyed by the file as given, then that file,
        // then the file name inside m_fontDir. Windows-style paths keep only the file name, and an
        // empty file name becomes fontname + ".ttf". Failures return null.
        if (getFontPool() != null) {
            Typeface typeface = getFontPool().LoadFont(fontname, fontfile);
            if (typeface != null) {
                return typeface;
            }
        }
        String fn = fontfile;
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
            if (fontinfo.fontfile.equals(fontfile)) {
                return fontinfo.font;
            }
        }
        if (McFileUtils.IsExists(fontfile)) {
            fullfn = fontfile;
        } else if (!McFileUtils.IsExists(fullfn)) {
            return null;
        }

        fontinfo = new FontInfo();
        fontinfo.fontname = fontname;
        fontinfo.fontfile = fontfile;
        fontinfo.font = null;
        try {

            fontinfo.font = Typeface.createFromFile(fullfn);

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
        // State 2 means no delay applies and 1 means it was computed. The delay is the box's left
        // position over canvas width, times totalwidth over canvas height: left 1920, canvas
        // 1920x1080 and totalwidth 40 give 1 × 40/1080 ≈ 0.037.
        if (g.isSyncNull()) {
            mSendDelayMs = 0;
            mInitDelayMs = 2;
            return;
        }
        if (m_ledset.boxset == null) { //还没有初始化，请不要调用吧！
            mInitDelayMs = 2;
            return;
        }
        LedSet.TSyncBoxSet bs = g.getBoxSet();
        if (bs == null) {
            mInitDelayMs = 2;
            return;
        }
        mSendDelayMs = (bs.left / mCanvasWidth) * ((float) totalwidth / mCanvasHeight);      //最左边到整个屏幕的占比

        mInitDelayMs = 1;
    }

    boolean isMcNet() {
        return mIsMcNet;
    }

    void sendSyncSwapWaiting() {
        if (mFrameNo != 0 && m_udp != null && isSyncInitOk()) {
            //通知帧同步通知
            if (ishead()) {
                onRecvSyncSwapDVI(sync.swap_waiting, g.getFrameNo(), "127.0.0.1", mBoxno);
            } else if (ismember()) {
                sendSyncSwap(g.getFrameNo(), sync.swap_waiting);
            }
        }
    }


    void sendClock() {
        // n1 is the interval since the previous clock (0 for the first), n3 the head tick and n4
        // its wall clock; members drop samples whose interval differs.
        long tick = sa.GetTickCount();
        long lastspeed = System.currentTimeMillis();
        long dt = (mLastSendClockTick == 0) ? 0 : tick - mLastSendClockTick;
        mLastSendClockTick = tick;
        sendSyncCmd(sync.SyncCmd_Clock, 1, (int) dt, 0, tick, lastspeed, null);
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
        // A timeout of 0 clears the queue and keeps this message until the next one; otherwise the
        // queue is cut to 5 entries before this one is added.
        sa.ps("d9::::::::::::::::::::::: prt mess:" + mess);
        setMessVisible(true);
        setKeepSurface(false);
        synchronized (mMessage) {
            if (timeout == 0) {
                clearMess();
            } else {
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
        // Black mode reports 0 whatever the stored brightness.
        if (mIsEnterBlack) {
            return 0;
        }

        return mBright;
    }

    public void setBright(float bright) {
        setBright(bright, true);
    }

    public void setBright(float bright, boolean isSend) {
        // Negative values become 0. The head forwards the value to members even when it has not
        // changed, and a non-zero value also leaves black mode.
        synchronized (crBright) {
            if (bright < 0) {
                bright = 0;
            }

            if (isSend) {
                if (ishead()) {
                    sendSyncCmd(sync.SyncCmd_Bright, 0, bright, 0);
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
        // Draw paths stop drawing 1500 ticks after entering black.
        mEnterBlackTick = sa.GetTickCount();
        mIsEnterBlack = isblack;
    }

    public void setDebug(boolean isdebug) {
        mIsDebug = isdebug;
        mDefaultStatePosY = mIsDebug ? 60 : 0;
    }

    public void setShowFPS(int fpstype) {
        // 0 hides, 1 shows, 2 hides and stops logging, 3 shows and logs; other values change
        // nothing.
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



    private static void setKeepSurface(boolean b) {
        // The edit app never keeps the last surface.
        if(g.isInEditApp()) {
            mIsKeepLastSurface = false;
            return;
        }

        if(mIsKeepLastSurface!=b)
            sa.ps("d9: set keepsurface :"+b);
        mIsKeepLastSurface = b;
        if(mIsKeepLastSurface)
            mKeepSurfaceBeginTick = sa.GetTickCount();
    }


    private void DrawMess() {
        //显示消息
        boolean showNextMess=false;
        // Shows the current message until its timeout, then the next one; a timeout-0 message is
        // replaced once another is queued. In black mode the message is drawn at brightness 0.5 by
        // leaving black for this draw only.
        boolean isTmpBlack = false;

        if(mIsClearCurMess) {
            mIsClearCurMess = false;
            mCurMess = null;
            setKeepSurface(false);
        }

        if(mCurMess!=null) {
            long nowTick = sa.GetTickCount();
            int timeout = mCurMess.timeout; //播放时间

            if(mCurMess.timeout==0) {
                if(mMessage.size()>0)
                    showNextMess = true;
            } else if(nowTick-mBeginShowMessTick>timeout) {
                setKeepSurface(false);
                showNextMess=true;
            }
        } else {
            if(mMessage.size()==0)
                return;
            showNextMess = true;
        }

        if(showNextMess) {
            if(mMessage.size()==0) {
                setKeepSurface(false);
                mCurMess = null;
                return;
            }
            synchronized(mMessage) {
                mCurMess = mMessage.poll();
            }
            if(mCurMess==null) {
                setKeepSurface(false);
                return;
            }

            sa.ps("d9:::======================= Next Mess:" + mCurMess.msg);
            mBeginShowMessTick = sa.GetTickCount();
        }

        mStateTxt.setBackColor(Color.argb(40, 0, 0, 80));
        float old_bright=mBright;

        if(mIsEnterBlack) {
            mIsEnterBlack = false;
            isTmpBlack = true;
            mBright = 0.5f;
        }


        if(mCurMess.msg.length()>0) {
            if(isDebug()&&ishead()&&m_syncPlayMode== sync.TSyncPlayMode.emSyncPlayBind)
                printState(mCurMess.msg, 8, mMsgTop);
            else
                printState(mCurMess.msg, 8, mMsgTop);
        }
        if(isTmpBlack) {
            mIsEnterBlack = true;
            mBright=old_bright;
        }
    }


    public static String getMcpath() {
        return mcpath;
    }

    public void setScreenWrapMode(int wrapMode,int wraplen[],int wrapHeight,int mOutWidth,int mOutHeight) {
        this.wrapMode = wrapMode;
        // Strip count is wrapMode + 1, clamped by wraplen's length and MAXWARP. Starts accumulate
        // the widths: 960 and 960 give starts 0 and 960 and end 1920. A height of 0 splits the
        // configured height evenly.
        int splitCount = wrapCount = wrapMode+1;
        if(wrapCount>wraplen.length)
            wrapCount = wraplen.length - 1;
        if(wrapCount>MAXWARP)
            wrapCount = MAXWARP;

        int endx=0;
        for(int i=0;i<wrapCount;i++)
            wrapWidth[i] = 0;
        if(wraplen!=null) {
            int beginx=0;
            for(int i=0;i<wrapCount;i++) {
                wrapBeginX[i] = beginx;
                wrapWidth[i] = wraplen[i];
                beginx += wraplen[i];
            }
            endx = beginx;
        }
        wrapBeginX[wrapCount]=endx;
        if(wrapHeight==0)
            wrapHeight = mConfigHeight/splitCount;
        this.wrapHeight = wrapHeight;

        this.wrapOutWidth = mOutWidth;
        this.wrapOutHeight = mOutHeight;
    }
    public int wrapWidth[]=new int[17];
    public boolean isScreenWrapMode() {
        if(mIsDisableWrapMode)
            return false;
        if(wrapMode == 0|| m_isInEdit)
            return false;

        // Wrap mode counts only with a configured width above 200.
        if(mConfigWidth>200)
            return true;

        return false;
    }

    public boolean isDrawThreadDead(int t) {
        // True when the draw loop has not stamped mDrawThreadLastTick for more than t ticks; false
        // without a draw thread.
        if(mDrawThread==null) return false;
        long dt = sa.GetTickCount() - mDrawThreadLastTick;
        if(dt>t) return true;
        return false;
    }

    public boolean isBlack() {
        return mBright==0||mIsEnterBlack;
    }

    public static IMcSvrActivity getMcsvr() {
        return mcsvr;
    }

    public void setVolume(float v) {
        // An unchanged value is ignored; otherwise every program refreshes its volume.
        if(m_fkVolume==v)
            return;
        m_fkVolume = v;
        for(int i=0;i<m_mcvlist.size();i++) {
            Mcv mcv = m_mcvlist.get(i);
            if(mcv!=null) mcv.refreshVolume();
        }
    }

    public float getVolume() {
        // Returns 0 while a sound plays, muting programs; the sound box itself reads the stored
        // value through getVolume(Object).
        if(isPlayingSound())
            return 0;
        return m_fkVolume;
    }
    public float getVolume(Object player) {
        if(mSoundBox!=null&&player == mSoundBox)
            return m_fkVolume;
        else
            return getVolume();
    }

    public TRotParams getRotParams() {
        return mRotParams;
    }

    public void setRotParams(int rotmode, float angle, float x0, float y0, float ledx0, float ledy0) {
        TRotParams rp = mRotParams;
        rp.rotmode = rotmode;
        rp.angle = angle;
        rp.x0 = x0;
        rp.y0 = y0;
        rp.ledx0 = ledx0;
        rp.ledy0 = ledy0;
    }


    public boolean isDrawAll() {
        return mIsDrawAll;
    }

    public int isPortrait() {
        return mIsPortrait;
    }
    public int getRandSeed() {
        return m_randseed;
    }
    public void setRandSeed(int seed){
        m_randseed = seed;
    }


    public void setSyncPlaySame(sync.TSyncRole m) {
        // Queued so the draw thread switches mode between frames; ignored without a draw thread.
        if(mDrawThread==null)
            return;

        McvPlayer.TPlayerMsg msg = new McvPlayer.TPlayerMsg();
        msg.msg = msg_changePlayMode;
        msg.n1 = sync.TSyncPlayMode.emSyncPlaySame.ordinal();
        msg.n2 = m.ordinal();
        addMsg(msg);
    }

    public int getMcvCount() {
        int count=0;
        for(int i=0;i<m_mcvlist.size();i++) {
            if(m_mcvlist.get(i)!=null)
                count++;
        }
        return count;
    }

    public void sendSameShot() {
        // Snapshot of all started programs' positions with the current tick, plus every program's
        // name, sent through the host.
        if(getMcvCount()==0) return;
        sync.TCM_SyncPos pos = new sync.TCM_SyncPos();
        pos.head.cmd = sync.CM_SyncPos;
        pos.curframeno = mFrameNo;
        pos.itemlist = new ArrayList<sync.TSyncPosItem>();
        for(int i=0;i<LedSet.MAX_WINCOUNT;i++) {
            Mcv mcv = m_mcvlist.get(i);
            if(mcv!=null&&mcv.isStartOk())
                mcv.getSyncPos(pos.itemlist);
        }
        pos.usage |= 0x01;
        pos.svrtick = sa.GetTickCount();
        pos.itemcount = pos.itemlist.size();
        pos.itemsize = sync.TSyncPosItem.length();
        pos.head.len = pos.length();

        //节目名称
        for(int i=0;i<m_mcvlist.size();i++) {
            Mcv mcv = m_mcvlist.get(i);
            if( mcv!=null)
                pos.setMcvName(mcv.m_mcvno,mcv.getMcvName());
        }

        sa.ps("send same shot: type=shot mcvcount=%d itemcount=%d ",pos.mcvcount,pos.itemcount);
        if(mcsvr!=null)
            mcsvr.sendSyncPos(pos);
    }

    public void sendSameCmd(int cmd) {
        if(mcsvr!=null)
            mcsvr.sendSameCmd(cmd);
    }

    //发送pos数据
    public void sendSyncShot(String ip) {
        // Same snapshot as sendSameShot but sent over the sync channel, to one address or
        // broadcast when ip is null.
        if(getMcvCount()==0) return;
        sync.TCM_SyncPos pos = new sync.TCM_SyncPos();
        pos.head.cmd = sync.CM_SyncPos;
        pos.curframeno = mFrameNo;
        pos.itemlist = new ArrayList<sync.TSyncPosItem>();
        for(int i=0;i<LedSet.MAX_WINCOUNT;i++) {
            Mcv mcv = m_mcvlist.get(i);
            if(mcv!=null&&mcv.isStartOk())
                mcv.getSyncPos(pos.itemlist);
        }
        pos.usage |= 0x01;
        pos.svrtick = sa.GetTickCount();
        pos.itemcount = pos.itemlist.size();
        pos.itemsize = sync.TSyncPosItem.length();
        pos.head.len = pos.length();

        //节目名称
        for(int i=0;i<m_mcvlist.size();i++) {
            Mcv mcv = m_mcvlist.get(i);
            if( mcv!=null)
                pos.setMcvName(mcv.m_mcvno,mcv.getMcvName());
        }

        sa.ps("send sync shot: type=shot mcvcount=%d itemcount=%d ",pos.mcvcount,pos.itemcount);
        byte[] buf = BufMgr.getSendBuf();
        pos.CopyToBuf_C(buf, 0);
        if(ip==null)
            m_udp.broad(sync.SYNC_PORT, buf, pos.head.len);
        else
            m_udp.send(ip, sync.SYNC_PORT, buf, pos.head.len);
    }




    boolean procSamePos(sync.TCM_SyncPos pos) {
        // Member in same mode: each program in the snapshot is opened when its slot is empty,
        // holds another name, or crc 1 asks for a replay, but only when mcv.xml exists under the
        // program root; then SamePlay aligns its position.
        if(m_syncPlayMode!=sync.TSyncPlayMode.emSyncPlaySame)  //本地播放和绑定播放 不接收同步命令
            return false;

        sa.ps("d9: recv syncpos[%d] shot=%d mcvcount=%d itemcount=%d",
                pos.curframeno,
                pos.usage,pos.mcvcount,pos.itemcount);
        if(pos.mcvcount==0) return false;

        for(int i=0;i<pos.mcvcount;i++) {
            if(pos.mcvlist1.get(i)==null) continue;

            sync.TSyncPosMcv mcv = pos.mcvlist1.get(i);
            if(mcv.mcvno>=LedSet.MAX_WINCOUNT)
                continue;

            Mcv mcv2 = m_mcvlist.get(mcv.mcvno);
            //mcvno不同或mcvname不同 重新打开
            if(mcv2==null||!mcv2.getMcvName().equals(mcv.mcvname)||mcv.crc ==1) {
                if(mcv.crc==1)
                    sa.ps("replay mcv !");
                String mcvname = getMcpath()+"/"+mcv.mcvname+"/mcv.xml";
                if(!isInMcpath(mcvname)) {
                    sa.ps("invalid mcv name:"+mcv.mcvname);
                    continue;
                }
                if(!McFileUtils.IsExists(mcvname)) {
                    sa.ps("not found mcv:"+mcvname);
                    continue;
                }
                playMcv(mcvname,mcv.mcvno);
                mcsvr.sendEmptyMessage(msg_needRefreshCurMcv);
            }

            mcv2 = m_mcvlist.get(mcv.mcvno);
            if(mcv2!=null)
                mcv2.SamePlay(pos);
        }

        return true;
    }

    static boolean isInMcpath(String path) {
        // Compares canonical paths, and the target must start with root plus separator, so
        // /sdcard/mcdata2/x does not count as inside /sdcard/mcdata.
        try {
            String base = new File(getMcpath()).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public void setSameCmd(int cmd) {
        if(cmd==pt.SameCmd_GetSyncPos)
            sendSameShot();
    }

    public boolean isInDrawThread() {
        // Compares the calling thread's id with the id the draw thread recorded at start.
        if(mDrawThread==null) return false;
        int tid=android.os.Process.myTid();
        if(tid==mDrawThread.mTid)
            return true;
        return false;
    }

    public  String getCurMcv() {
        // One program gives its name as it is; several are joined with |, each cut to 200/count
        // characters when the names total 200 or more. Example: 4 names of 60 characters total
        // 240, so each is cut to 50.
        String ret= "";
        int j=0,n=0;

        // 有效节目的个数及名称总长度
        for(int i=0;i<m_mcvlist.size();i++) {
            Mcv mcv = m_mcvlist.get(i);
            if(mcv==null||mcv.isNeedRelease())
                continue;
            j++;
            n += mcv.getMcvName().length();
            if(j==1)
                ret = mcv.getMcvName();
        }
        if(j<=1)
            return ret;
        int maxlen00 = 200/j;
        StringBuilder sb = new StringBuilder(220);
        j=0;
        for(int i=0;i<m_mcvlist.size();i++) {
            Mcv mcv = m_mcvlist.get(i);
            if(mcv==null||mcv.isNeedRelease())
                continue;
            j++;
            if(j>1)
                sb.append('|');
            if(n<200)
                sb.append(mcv.getMcvName());
            else
                sb.append(mcv.getMcvName().substring(0,Math.min(maxlen00, mcv.getMcvName().length())));
        }
        return sb.toString();
    }


    public void showTmpText(TTmpText txt) {
        m_tmpText = txt;
        McvPlayer.TPlayerMsg msg = new McvPlayer.TPlayerMsg();
        msg.msg = msg_tmptext;
        addMsg(msg);
    }
    private Mcv createTmpMcvByTmpText(TTmpText txt) {
        // Builds a one-page program in slot 18 with one text box. Colors arrive as 0x00BBGGRR and
        // are converted with Color.rgb. Height 0 becomes fontsize × 1.33 × 1.4 (24 → 44). Tag bits
        // 0–2: 1 a strip at the top, 2 a strip at the bottom, across the canvas.
        m_tmpTxtPlayTime = txt.playtimeAll;
        m_tmpTextBeginTick = sa.GetTickCount();
        System.out.println("add tmp text :"+txt.txt);
        Mcv _Mcv = new Mcv();
        _Mcv.setMcvNo(TMPMCVNO);
        _Mcv.setMcvXml(getMcPath() + "/mc100_tmptxt/mcv.xml");
        _Mcv.m_mcvwidth = mCanvasWidth;
        _Mcv.m_mcvheight = mCanvasHeight;

        McvPage page = _Mcv.addpage();
        McvTextBox mcboxObj = new McvTextBox(page, 0);
        page.objlist.add(mcboxObj);
        mcboxObj.objtype = "McTextBox";
        mcboxObj.left = txt.left;
        mcboxObj.top = txt.top;
        mcboxObj.width = txt.width;
        mcboxObj.height = txt.height;
        mcboxObj.fontsize = txt.fontsize;

        if(mcboxObj.height==0)  //高度为0
            mcboxObj.height = (int) (mcboxObj.fontsize*1.33f*1.4f);

        switch(txt.tag & 0x07) {
            case 1: { //top
                mcboxObj.top = 0;
                mcboxObj.left = 0;
                mcboxObj.width = mCanvasWidth;
                break;
            }
            case 2: { //bottom
                mcboxObj.top = mCanvasHeight-mcboxObj.height-0;
                mcboxObj.left = 0;
                mcboxObj.width = mCanvasWidth;
                break;
            }
        }
        //边框
        {
            int clr = txt.bordercolor;
            int r = clr & 0xFF;
            int g = (clr >> 8) & 0xFF;
            int b = (clr >> 16) & 0xFF;
            mcboxObj.borderColor = Color.rgb(r, g, b);
            mcboxObj.borderWidth = txt.borderwidth;
        }

        {
            int clr = txt.fontcolor;
            int r = clr & 0xFF;
            int g = (clr >> 8) & 0xFF;
            int b = (clr >> 16) & 0xFF;
            mcboxObj.fontcolor = Color.rgb(r, g, b);
        }

        mcboxObj.backmode = txt.backmode;

        {
            int clr = txt.backcolor;
            int r = clr & 0xFF;
            int g = (clr >> 8) & 0xFF;
            int b = (clr >> 16) & 0xFF;
            mcboxObj.backcolor = Color.rgb(r, g, b);
        }
        mcboxObj.alignx = txt.alignx;
        mcboxObj.aligny = txt.aligny;
        mcboxObj.playtime = txt.playtime;
        mcboxObj.wrap = txt.wrap;
        mcboxObj.speedLevel = txt.speedLevel;
        mcboxObj.drawmode = 0;

        mcboxObj.animode = TextAni.getAniModeByNameCN(txt.aniMode);

        mcboxObj.resetTxtList(txt.txt);
        m_tmpMcv = _Mcv;
        return _Mcv;
    }
    void checkTmpMcv() {
        // The temporary program is removed once playtimeAll × 1000 ticks have passed since it was
        // created.
        if(m_tmpMcv==null) return;
        long nowtick = sa.GetTickCount();
        long dt = nowtick-m_tmpTextBeginTick;
        if(dt>m_tmpTxtPlayTime*1000) {
            synchronized(m_mcvlist) {
                for(int i=0;i<m_mcvlist.size();i++) {
                    if(m_mcvlist.get(i)==m_tmpMcv) {
                        m_mcvlist.get(i).release();
                        setMcvNull(i);
                        break;
                    }
                }
            }
            m_tmpMcv = null;
        }
    }

    public void onRunInMainThread() {
        if(m_mcvlist==null) return;
        synchronized(m_mcvlist) {
            for(int i=0;i< m_mcvlist.size();i++)
                if(m_mcvlist.get(i)!=null)
                    m_mcvlist.get(i).onRunInMainThread();
        }
    }

    public ViewGroup getRootView()
    {
        return mRootView;
    }

    public void pauseMcv() {
        // A head forwards the pause to members even when already paused.
        if(ishead())
            sendSyncCmd(sync.SyncCmd_PauseMcv,0);

        if(mIsPauseMcv)
            return;
        mIsPauseMcv = true;

        if(m_mcvlist==null) return;

        for(int i=0;i<m_mcvlist.size();i++)
            if(m_mcvlist.get(i)!=null)
                m_mcvlist.get(i).pause();
    }
    public boolean isPauseMcv() {
        return mIsPauseMcv;
    }

    public void resumeMcv() {
        if(ishead())
            sendSyncCmd(sync.SyncCmd_ResumeMcv, 0);

        if(!mIsPauseMcv)
            return;
        mIsPauseMcv = false;

        if(m_mcvlist==null) return;

        for(int i=0;i<m_mcvlist.size();i++)
            if(m_mcvlist.get(i)!=null)
                m_mcvlist.get(i).resume();
    }

    public boolean isSyncSingle() {
        return mIsSyncSingle;
    }

    public void setSyncSingle(boolean syncSingle) {
        mIsSyncSingle = syncSingle;
        if(mIsSyncSingle)
            sa.ps("OPEN SYNC SINGLE");
    }

    public void setSyncGroupId(int groupid) {
        mSyncGroupId = (short)groupid;
    }
    public int getSyncGroupId() {return mSyncGroupId;}


    //获取播控 no:播控的index
    public Mcv getMcv(int no) {
        if(no>=0&&no<m_mcvlist.size())
            ;
        else
            return null;
        return m_mcvlist.get(no);
    }
    public void setHardTest(boolean b) {
        this.mIsHardTest = b;
    }

    public void DrawFrame_HardTest(GL10 gl) {
        // Draws the host's test bitmap, recreating the texture when its size changes; it steps the
        // frame counter itself because the normal path is skipped.
        if(mBmpMcnet!=null) {
            drawBmpCanvasMcnet();
            return;
        }
        Bitmap bmp = mcsvr.getHardTestCanvas();
        if(bmp==null)
            return;

        mFrameNo++;
        setKeepSurface(false);

        if(mTexHardTest!=null) {
            if(mTexHardTest.imgw!=bmp.getWidth() || mTexHardTest.imgh!=bmp.getHeight()) {
                mTexHardTest.release();
                mTexHardTest = null;
            }
        }
        if(mTexHardTest==null) {
            mTexHardTest = new Tex();
            int texid = mEglHelper.createTextureId();
            mTexHardTest.setTexid(texid);
            mTexHardTest.imgw = bmp.getWidth();
            mTexHardTest.imgh = bmp.getHeight();
        }
        if(mTexHardTest.texid==0)
            return;

        mEglHelper.updateTexture(mTexHardTest.texid,bmp);

        mRectHardTest.setWH(0,0,bmp.getWidth(),bmp.getHeight());
        mMcvRender.drawRect(mTexHardTest.texid, mRectHardTest, null, 0);
    }

    public void setMotion(boolean motion) {
        this.mIsMotion = motion;
    }


    public void setMotionMX(int _mode,int _type,int _col,int _colwidth,int _colheight,
                            int _step,int _maxfps,int _duration)
    {
        mMotionPara.mode=_mode;
        mMotionPara.type=_type;
        mMotionPara.colwidth=_colwidth;
        mMotionPara.colheight=_colheight;
        mMotionPara.step=_step;
        mMotionPara.col=_col;
        mMotionPara.maxfps=_maxfps;
        mMotionPara.duration=_duration;
    }
    public boolean isMX1()
    {
        return mMotionPara.mode==1&&mMotionPara.type==7;
    }
    boolean getMotionInfo(MotionInfo mtinfo)
    {
        return mcsvr.getMotionInfo(mtinfo);
    }
    public void setWaitAllMember(boolean iswait){
        mIsWaitAllMember=iswait;
    }

    public int getMsgTop() {
        return mMsgTop;
    }

    public void setMsgTop(int msgTop) {
        mMsgTop = msgTop;
    }

    public static void initGlobal()
    {
        MCVideoTexture.initGlobal();
        MEVideoTexture.initGlobal();
    }
    public static void uninitGlobal()
    {
        if (g.getTVTexture()!=null)
            g.getTVTexture().releaseStatic();
        MEVideoTexture.releaseStatic();
    }

    public String getSyncBoxIP(int infoidx)
    {
        if (infoidx <0||infoidx >= m_syncBoxList.size()) return "";
        return m_syncBoxList.get(infoidx).IP;
    }


    public void testDrawList()
    {
        if (m_testvbuf ==null)
        {
            ArrayList< TGtRect> lr = new ArrayList<>();
            ArrayList< TGtRect> lr1 = new ArrayList<>();
            for (int i=0;i<8;i++) {
                lr.add(new TGtRect());
                lr1.add(new TGtRect());
            }
            lr.get(0).setWH(40,20,300,200);
            lr1.get(0).set(0.2f,0,1,1);
            lr.get(1).setWH(540,20,300,200);
            lr1.get(1).set(0.2f,0,0.5f,1);
            m_testvbuf =  getMcvRender().m_drawList.createVertexBuffer(2, lr,lr1);

            Bitmap b1 = BmpUtils.LoadBmp("/sdcard/test1.bmp");
            if (b1 != null)
                m_texttex = getEglHelper().createTextureByBmp(b1);
        }
        getMcvRender().m_drawList.mShader1.drawTrangleList (
                m_texttex, m_testvbuf, 0, 4,
                getCanvasWidth(),getCanvasHeight(),
                0,0,null,1.0f,-1);
    }

    public void setYXLed(YXBoardInfo board, YXLedSet led)
    {
        mYXMgr.mBoardInfo = board;
        mYXMgr.mLedSet = led;
    }
    public int getIsPortrait(){
        return mIsPortrait;
    }

    public void swapYXArea()
    {
        if (mIsShowYXArea!=1)
            mIsShowYXArea = 1;
        else
            mIsShowYXArea = 0;
    }

    public void swapYXScreen()
    {
        if (mIsShowYXArea!=2)
            mIsShowYXArea =2;
        else
            mIsShowYXArea = 0;
        sa.ps("show yx area:"+ mIsShowYXArea);
    }

    public void testQuad()
    {
        if (testtexid==0){
            testtexid = mEglHelper.createTextureByBmp("/sdcard/road1.bmp");
            if (testtexid==0) return;
        }
        TGtQuad q1=new TGtQuad(),q2=new TGtQuad();
        q1.set( 64,0,192,0, 256,256, 0,256);
        q1.move(100,100);
        q2.set( 0.351f,0.231f, 0.659f,0.229f, 0.994f,0.774f, 0.047f,0.779f);
        getMcvRender().drawQuad3(testtexid, q1.p, q2.p, 0);
    }

    public TVTexture getTVTexture() {
        return mTVTexture;
    }

    public TVTexture initTVTexture()
    {
        if (mTVTexture==null)
        {
            if (is3566())
                mTVTexture = new TVTexture_Rk3566(mContext);
            else
            if (is3588())
                mTVTexture = new TVTexture_Rk3566(mContext);
            else
                mTVTexture = new TVTextureV1(mContext);
        }
        if (!mTVTexture.isStart())
            mTVTexture.doStart();
        return mTVTexture;
    }

    public int getFBO1Width()
    {
        return mTmpCanvasWidth;
    }
    public int getFBO1Height()
    {
        return mTmpCanvasHeight;
    }

    public int getFBOTexId() {
        return mFBOTexId;
    }

    public int getConfigWidth() {
        return mConfigWidth;
    }

    public int getConfigHeight() {
        return mConfigHeight;
    }
    //测试 判断
    public void testPP()
    {
        if (testtexid==0){
            testtexid = mEglHelper.createTextureByBmp("/sdcard/test15_1024.bmp");
            if (testtexid==0) return;
        }
        if (mTexPPId==0)
        {
            Bitmap bmp = BmpUtils.LoadBmp("/sdcard/testPP1_1024.bmp");
            if (bmp==null) return;
            mTexPPId = mEglHelper.createTextureByBmpPoint(bmp,0,false,1);
            if (mTexPPId==0) return;
            sa.ps("c=%08x", bmp.getPixel(0, 200));
            mMcvRender.initDrawPP();
        }

        RectF txt=new RectF(), rt=new RectF();
        txt.set(0,0,300,300);
        mMcvRender.drawColor(txt,0xff0000ff);

        rt.set(0,0,1024,1024);
        mMcvRender.drawPP(testtexid,rt,null,0, mTexPPId,rt);
    }
    void drawTestFPS()
    {
        msgfps.format("%d %d/%df",mFrameNo,(int)getFps(),(int)mMcCast.getsendfps());

        //按设备号决定显示位置
        int txtx=0;
        // Text x position depends on the box number, for boxes 1 to 4.
        switch (mBoxno){
            case 1:txtx=1216;break;
            case 2:txtx=10;break;
            case 3:txtx=1100;break;
            case 4:txtx=10;break;
        }
        printTxt(msgfps,txtx,0);
    }

    void onRecvSyncInfoData( byte[] data,int pos)
    {
        sync.TCM_SyncInfoData si=new sync.TCM_SyncInfoData();
        pos = si.getFromBuf(data,pos);
        sa.ps("recv head ds sync! dtype=%d dname=%s idx=%d",si.datatype,si.s1,si.no);
        if ((si.datatype & 1)!=0)
        {
            Mcv mcv = getMcv(si.syncitem.mcvno);
            if (mcv==null) return;

            McvDataSource ds = mcv.getDatasourceMgr().getDataSource(si.s1);
            if (ds==null) {
                sa.ps("NOT Found DS!! "+si.s1);
                return;
            }
            ds.onRecvSyncInfoData(si, data, pos);
        }

    }

    void onRecvSyncData(byte[]data,int pos)
    {
        sync.TCM_SyncData si=new sync.TCM_SyncData();
        pos = si.getFromBuf(data,pos);
        sa.ps("recv head ds sync! dtype=%d idx=%d",si.datatype,si.no);
        if ((si.datatype &2)!=0)
        {
            Mcv mcv = getMcv(si.syncitem.mcvno);
            if (mcv==null) return;
            McvObj o = mcv.findObj(si.syncitem);
            if (o!=null && o.objtype.equals("McListBox"))
                ((McvListBox)o).m_data.onRecvSyncData(si, data, pos);
        }

    }
    //先画到自建的fbo, 再恢复原fbo并把fbo纹理画出来
    void testFBO()
    {
        EglRender render = g.getPlayer().getMcvRender();
        if (fbo==0)
        {
            int[] fbos=new int[1];
            GlWrapper.glGenFramebuffers(1,fbos,0);
            fbo=fbos[0];
            fboTexId = g.getEglHelper().createTextureId();
            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D,fboTexId);
            GlWrapper.glTexImage2D(GLES20.GL_TEXTURE_2D,0,GLES20.GL_RGBA,fboWidth,fboHeight,0,GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE,null);
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D,0);
        }
        int oldfbo = render.getFramebuffer();
        int oldtexid = render.getFramebufferTexId();
        int oldw = render.mCanvasWidth;
        int oldh = render.mCanvasHeight;
        render.bindFramebuffer(fbo);
        render.bindFramebufferTex(fboTexId);
        render.setCanvasSize(fboWidth,fboHeight);
        GlWrapper.glClearColor(0,0.5f,0,1);
        GlWrapper.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        m_rt1.set(0,0,640,360);
        getCanvas().drawColor(m_rt1,Color.MAGENTA);
        render.bindFramebuffer(oldfbo);
        render.bindFramebufferTex(oldtexid);
        render.setCanvasSize(oldw,oldh);
        m_rt1.set(0,0,640,360);
        getCanvas().drawRect(fboTexId,m_rt1,null,0);
    }
    public void putMcvShot(ByteBuffer datadraw,int width,int height)
    {
        // Copies the cut pixels into mShotBmp (recreated when the size changes) and flags
        // DrawFrame to upload it; skipped while the previous copy has not been uploaded yet.
        if (mIsNeedShotTex!=0) return;
        try{
            if (mShotBmp!=null)
            {
                if (mShotBmpWidth!=width||mShotBmpHeight!=height) {
                    mShotBmp.recycle();
                    mShotBmp=null;
                }
            }
            if (mShotBmp==null) {
                mShotBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                mShotBmpWidth=width;
                mShotBmpHeight=height;
            }
            if (mShotBmp!=null) {
                datadraw.position(0);
                mShotBmp.copyPixelsFromBuffer(datadraw);
            } else return;
        }catch(Exception e){
            e.printStackTrace();
            return;
        }
        mIsNeedShotTex=1;
    }

    public void doMcvShot()
    {
        // Only one window shot is pending at a time; the cut callback clears the flag.
        if (msg_mcvshot==1) return;
        msg_mcvshot=1;
        doScreenShot();
    }

    public void closeMcvShot()
    {
        if (mShotBmp!=null && !mShotBmp.isRecycled())
            mShotBmp.recycle();
        mShotBmp=null;
        msg_mcvshot=0;
    }
    void testWave()
    {
        // -1 means the wave image failed to load, so the test is not tried again.
        if (tex_wave==-1) return;
        if (tex_wave==0)
        {
            tex_img = getEglHelper().createTextureByBmp("/sdcard/test1.jpg");
            tex_wave = getEglHelper().createTextureByBmp("/sdcard/wave1.jpg");
            if (tex_wave==0)
            {
                tex_wave = -1;
                return;
            }
        }
        EglRender render = getMcvRender();

        render.setDrawWave(tex_wave,null,0,0);
        mTmpRect.setWH(0,0,320,240);
        render.drawRect(tex_img, mTmpRect,null,0);
        render.closeDrawWave();
    }

    public Tex getRgbShotTexUnused()
    {
        return mRgbShotTex;
    }

    public void DrawFrame_RgbShot(GL10 gl1)
    {
        // The host's bitmap is locked while its size is read and uploaded; the frame counter is
        // stepped here because the normal path is skipped.
        Bitmap b = mcsvr.getRgbShotCanvas();
        if (b==null) return;
        mFrameNo++;
        setKeepSurface(false);
        if (mRgbShotTex!=null)
        {
            if (mRgbShotTex.imgw!=b.getWidth()||mRgbShotTex.imgh!=b.getHeight()) {
                mRgbShotTex.release();
                mRgbShotTex =null;
            }
        }
        if (mRgbShotTex==null)
        {
            mRgbShotTex = new Tex();
            int texid=mEglHelper.createTextureId();
            mRgbShotTex.setTexid(texid);
            mRgbShotTex.imgw = b.getWidth();
            mRgbShotTex.imgh = b.getHeight();
        }
        if (mRgbShotTex.texid==0) return;
        synchronized(b)
        {
            mRectRgbShot.setWH(0,0,b.getWidth(),b.getHeight());
            mEglHelper.updateTexture(mRgbShotTex.texid,b);
        }
        mMcvRender.drawRect(mRgbShotTex.texid, mRectRgbShot,null,0);
    }



    public void startRgbShot(int w,int h)
    {
        TPlayerMsg msg;
        msg=new TPlayerMsg();
        msg.msg=msg_startRgbShot;
        msg.n1=w;
        msg.n2=h;
        addMsg(msg);
    }

    private void startRgbShot1(int w,int h)
    {
        mInRgbShot=true;
    }

    public void stopRgbShot()
    {
        TPlayerMsg msg;
        msg=new TPlayerMsg();
        msg.msg=msg_stopRgbShot;
        addMsg(msg);
    }
    private void stopRgbShot1()
    {
        sa.ps("stop rgb shot");
        if (mRgbShotTex!=null) {
            mRgbShotTex.release();
            mRgbShotTex = null;
        }
        mInRgbShot=false;
    }

    public String getMcPath(){
        return mcpath;
    }

    public void usleep(int uticks)
    {
        if (mMcCast!=null && McCast.isInitOk())
            mMcCast.usleep(uticks);
        else if (uticks>=1000)
        try{
            Thread.sleep(uticks/1000);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
    }

    public VideoPlayMode getVideoPlayMode()
    {
        return mVideoPlayMode;
    }

    public void setVideoPlayMode(int ordinal)
    {
        if (ordinal<0||ordinal>=VideoPlayMode.values().length) return;
        setVideoPlayMode(VideoPlayMode.values()[ordinal]);
    }
    public void setVideoPlayMode(VideoPlayMode vpm)
    {
        // DVI sync forces vmNormal. A head forwards the mode to members and a same-mode head
        // forwards it through the host; network output re-reads the max fps, and every program is
        // told.
        if (!isSyncNull() && !g.isMcNet())
            vpm = VideoPlayMode.vmNormal;
        if (ishead())
        {
            //通知从屏
            sendSyncCmd(sync.SyncCmd_VideoPlayMode, 0,vpm.ordinal(),0,0,0,null);
        }
        if (isheadSame() && mcsvr!=null) {
            mcsvr.sendSameCmd(pt.SameCmd_VideoPlayMode, vpm.ordinal(), 0);
        }
        mVideoPlayMode=vpm;
        if (isMcNet()) initSendFps();
        this.setDebugValue2(mVideoPlayMode.ordinal());
        synchronized (m_mcvlist) {
            for (int i = 0; i < m_mcvlist.size(); i++) {
                Mcv mcv = m_mcvlist.get(i);
                if (mcv == null) continue;
                mcv.onMcvPlayerEvent(msg_setVideoPlayMode);
            }
        }
    }

    public void registerME(MEVideoTexture tex)
    {
        // The same texture is registered only once; FindME looks textures up by vid.
        synchronized(melist) {
            for (int i=0;i<melist.size();i++)
            {
                if (melist.get(i)==tex) return;
            }
            melist.add(tex);
        }
    }

    public void unregisterME(MEVideoTexture tex)
    {
        synchronized(melist) {
            for (int i=0;i<melist.size();i++)
            {
                if (melist.get(i)==tex) {
                    melist.remove(i);
                    return;
                }
            }
        }
    }

    public MEVideoTexture FindME(int vid)
    {
        synchronized(melist) {
            for (int i=0;i<melist.size();i++)
            {
                if (melist.get(i).getVid()==vid)
                    return melist.get(i);
            }
            return null;
        }
    }

    public void setEthIP(String ip)
    {
        // An empty address is ignored; on 4G models a new address also moves the UDP broadcast
        // address.
        if (ip.length()==0) return;
        if (!ip.equals(mEthIP)){
            mEthIP=ip;
            if (m_udp!=null && mcsvr.is4GModel()) {
                String broadip=sa.getIPHead(mEthIP)+".255";
                m_udp.setBroadIP(broadip);
            }
        }
    }

    public void onIPChanged()
    {
        // Only flags the change; UpdateFrame tells programs on the draw thread.
        synchronized(this) {
            mIsIPChanged=true;
        }
    }

    /**
     * Only V1 and V4 boxes check their programs for HDMI input.
     */
    public boolean isHdmiIn()
    {   if (!isV1()&&!isV4()) return false;
        synchronized(m_mcvlist) {
            for (int i = 0; i < m_mcvlist.size(); i++) {
                if (m_mcvlist.get(i) == null) continue;
                if (m_mcvlist.get(i).isHdmiIn())
                    return true;
            }
        }
        return false;
    }

    public boolean playSound(String fname, boolean stopOther)
    {
        try{
            sa.ps("play sound :"+fname);
            // setVolume(0) refreshes programs, which then read 0 from getVolume while the sound
            // plays; the stored value is put back without a refresh so UpdateFrame can restore it
            // later.
            float v = m_fkVolume;
            setVolume(0);
            m_fkVolume = v;

            if (mSoundBox==null) {
                mSoundBox = new McvSoundBox(null, 0);
                mSoundBox.loopmode=2;
            }
            // stopOther stops and clears the list first; playback starts when the list was cleared
            // or this is its only item.
            synchronized(mSoundBox.soundlist) {
                McvSoundItem item = new McvSoundItem(mSoundBox, 0);
                if (stopOther)
                {
                    if (mSoundBox.soundlist.size()>0){
                        mSoundBox.stop();
                        mSoundBox.soundlist.clear();
                    }
                    mSoundBox.curitemno=-1;
                }
                item.file=fname;
                mSoundBox.soundlist.add(item);
            }
            if (stopOther || mSoundBox.soundlist.size()==1)
                mSoundBox.start();
            mSountBoxState=1;
            sa.ps("d9: soundlist size=%d",mSoundBox.soundlist.size());
        }catch(Exception e){
            e.printStackTrace();
            // Reports false when starting playback threw.
            return false;
        }
        return true;
    }

    public void stopSound()
    {
        if (mSoundBox==null) return;
        mSoundBox.stop();
    }
    public boolean isPlayingSound()
    {
        if (mSoundBox ==null) return false;
        synchronized(mSoundBox.soundlist) {
            for (int i = 0; i < mSoundBox.soundlist.size(); i++) {
                if (mSoundBox.soundlist.get(i).isPlayEnd == 0)
                    return true;
            }
        }
        return false;
    }


    public boolean isMcBox(){return mMcBoxType!=0;}
    public boolean isMcBox1(){return mMcBoxType!=0||mMcBoxMgr.model_box!=null;}

    public boolean isStopExec() {
        return mIsStopExec;
    }
    public void setStopExec(boolean b) {
        mIsStopExec = b;
    }

    public boolean isAutoVideoPlayMode() {
        return mAutoVideoPlayMode;
    }
    public void setAutoVideoPlayMode(boolean a) {
        mAutoVideoPlayMode = a;
    }
    public boolean isV1() {return mBoxModel.equals("V1");}
    public boolean isV4(){return mBoxModel.equals("V4")||mBoxModel.equals("V4k");}
    public boolean is70(){if(mcsvr!=null)return mcsvr.is70();else return false;}
    public boolean isHisi(){return Build.DEVICE.startsWith("Hi");}
    public boolean isRTK(){return Build.DEVICE.startsWith("kylin");}
    public boolean isRK(){return Build.DEVICE.startsWith("rk");}
    public boolean isRK3399(){return mBoxModel.equals("RK3399");}
    public  static boolean is3128(){return Build.DEVICE.indexOf("3128")>=0;}
    public  static boolean is3566(){return Build.DEVICE.indexOf("3566")>=0;}
    public  static boolean is3588(){return Build.DEVICE.indexOf("3588")>=0;}

    public void sendSyncSwap(long frameno, int tag) {sendSyncSwap(frameno,tag,mBoxno,false);}
    public void sendSyncSwap(long frameno, int tag, int boxno, boolean broad) {
        // Nothing is sent without a UDP channel or while the player stops.
        if(m_udp==null||mIsStopPlayer)return;
        synchronized (mTCM_SyncSwap) {
            mTCM_SyncSwap.head.len = mTCM_SyncSwap.length();
            mTCM_SyncSwap.head.cmd = sync.CM_SyncSwap;
            mTCM_SyncSwap.tag = tag;
            mTCM_SyncSwap.boxno = boxno;
            mTCM_SyncSwap.frameno = frameno;
            byte[] buf = BufMgr.getSendBuf();
            mTCM_SyncSwap.CopyToBuf_C(buf, 0);
            if(broad)m_udp.broad(sync.SYNC_PORT,buf,mTCM_SyncSwap.head.len);
            else senddata(buf, mTCM_SyncSwap.head.len);
        }
    }
    public VsyncListener getVsyncListener() {
        return mVsyncListener;
    }
    public void setVsyncListener(VsyncListener v) {
        mVsyncListener = v;
    }
    // Every mSyncSwapFrameStep vsyncs the head box broadcasts a swap for the current frame.
    public void doFrame(long nanotick) {
        // passtms is how long ago the vsync happened, so mLastVSyncTick is the vsync moment. Every
        // mSyncSwapFrameStep vsyncs is a swap step. On other vsyncs this box only reports waiting;
        // on a step, the DVI head box waits 1500 usleep units once if drawing has not ended, then
        // broadcasts swap_start when the frame has ended.
        long passns=System.nanoTime()-nanotick;long tms= sa.GetTickCount();long passtms=passns/1000000;
        boolean issync=false;
        synchronized (crVTick) {
            mLastVSyncTick = tms - passtms;
            mVSyncFrameNonos=nanotick;
            mSyncSwapVSyncTick = tms;mSyncSwapFrameCount++;
            if(mSyncSwapFrameCount>=mSyncSwapFrameStep){mSyncSwapFrameCount=0;issync=true;}
        }
        if(mVSyncFirstTick==0)mVSyncFirstTick=mLastVSyncTick;
        if(mVsyncListener!=null)mVsyncListener.onVsync(mSyncSwapVSyncTick);
        if(!mIsUseSwapDVI)return;
        if(mIsMcNet||mIsStopPlayer)return;
        if(!isSyncInitOk())return;
        if(isSyncNull())return;
        if(!issync){sendSyncSwapWaiting();return;}

        if(mSyncSwapHeadBoxNo>0&&mBoxno==mSyncSwapHeadBoxNo){
            if(!mIsEndFrame){
                sendSyncSwapWaiting();usleep(1500);sa.ps("wait draw swap isend=%d",mIsEndFrame?1:0);}
                else sendSyncSwapWaiting();
        }else sendSyncSwapWaiting();
        boolean sendsw=false;
        synchronized (crSwap) {
            if (mFrameNo > 0 && mSyncSwapHeadBoxNo > 0 && mBoxno == mSyncSwapHeadBoxNo&&mIsEndFrame)sendsw=true;
        }
        if(sendsw){
            sendSyncSwap(g.getFrameNo(),sync.swap_start,mBoxno,true);
        }
    }
    void setMcvNull(int win) {
                // Also drops the box manager's last program reference when it is this program,
                // before emptying the slot.
                synchronized (m_mcvlist)
                {
                    synchronized (mMcBoxMgr){if(mMcBoxMgr.m_lastmcv==m_mcvlist.get(win))mMcBoxMgr.m_lastmcv=null;}
                    m_mcvlist.set(win, null);
                }
    }
    public Object getDrawLock(){return mDrawLock;}
    public void setAppMode(boolean a) {mIsPreviewApp = a;    }
    public int getMcBoxType() {return mMcBoxType;    }
    public void setMcBoxType(int val) {mMcBoxType = val;    }
    public String getMcBoxModel() {    return mMcBoxModel;    }
    public void setMcBoxModel(String s) {mMcBoxModel = s;}
    public McCast getMcCast() {        return mMcCast;    }

    public void drawEditIcon(){
        if(!g.isInEdit())return;
        for(int i=0;i<m_mcvlist.size();i++)if(m_mcvlist.get(i)!=null)m_mcvlist.get(i).drawEditIcon();
    }
    public void test3DQuad() {
        if (testtexid == 0) {
            testtexid = mEglHelper.createTextureByBmp("/sdcard/test1.bmp");
            if (testtexid == 0) return;
        }
        getMcvRender().getCamera().setLook(0,0,3,0,0,0);
        TGt3DQuad q=new TGt3DQuad();
        q.p[0].set(0,2,0);q.p[1].set(2,2,0);q.p[2].set(2,0,0);q.p[3].set(0,0,0);
        getMcvRender().draw3DQuad(testtexid,q.p,null,0,null);
    }
    public void test3DQuadList2() {
        if (testtexid == 0) {
            testtexid = mEglHelper.createTextureByBmp("/sdcard/test3.bmp");
            if (testtexid == 0) return;
        }
        if(qbuf==null)qbuf=getMcvRender().createVertexBufferQ(2);
        ArrayList<TGt3DQuad> quadlist=new ArrayList<TGt3DQuad>();
        quadlist.add(new TGt3DQuad());
        quadlist.add(new TGt3DQuad());
        ArrayList<TGtQuad> quadtextlist=new ArrayList<TGtQuad>();
        quadtextlist.add(new TGtQuad());
        quadtextlist.add(new TGtQuad());
        quadtextlist.get(0).setWH(0,0,1,1);
        quadtextlist.get(1).setWH(0,0,1,1);


        quadlist.get(0).p[0].set(-200,0,-200);
        quadlist.get(0).p[1].set(200,0,-200);
        quadlist.get(0).p[2].set(200,0,200);
        quadlist.get(0).p[3].set(-200,0,200);


        Matrix.orthoM(m2,0,0,getCanvasWidth(),getCanvasHeight(),0,0,2000);
        Matrix.setLookAtM(m3, 0,0,-300,0, 0,0,0, 0f, 0,1);
        Matrix.multiplyMM(m1, 0, m2, 0, m3, 0);
        getMcvRender().updateVertextBufferQ(qbuf,0,1,quadlist,quadtextlist,null);
        getMcvRender().draw3DQuadList(testtexid,qbuf,0,1,0,m1);
    }
    public void test3DQuadList1() {
        if (testtexid == 0) {
            testtexid = mEglHelper.createTextureByBmp("/sdcard/test1.bmp");
            if (testtexid == 0) return;
        }
        if(qbuf==null)qbuf=getMcvRender().createVertexBufferQ(2);
        ArrayList<TGt3DQuad> quadlist=new ArrayList<TGt3DQuad>();
        quadlist.add(new TGt3DQuad());
        quadlist.add(new TGt3DQuad());
        ArrayList<TGtQuad> quadtextlist=new ArrayList<TGtQuad>();
        quadtextlist.add(new TGtQuad());
        quadtextlist.add(new TGtQuad());
        quadtextlist.get(0).setWH(0,0,1,1);
        quadtextlist.get(1).setWH(0,0,1,1);
        quadlist.get(0).p[0].set(0,0,0);
        quadlist.get(0).p[1].set(200,0,0);
        quadlist.get(0).p[2].set(200,200,0);
        quadlist.get(0).p[3].set(0,200,0);
        quadlist.get(1).p[0].set(0,0,0);
        quadlist.get(1).p[1].set(200,0,0);
        quadlist.get(1).p[2].set(200,200,0);
        quadlist.get(1).p[3].set(0,200,0);
        quadlist.get(1).move(300,100,0);
        Matrix.orthoM(m2,0,0,getCanvasWidth(),getCanvasHeight(),0,0,1000);
        Matrix.setLookAtM(m3, 0,0,0,300, 0,0,0, 1f, 1,0);
        Matrix.multiplyMM(m1, 0, m2, 0, m3, 0);
        getMcvRender().updateVertextBufferQ(qbuf,0,2,quadlist,quadtextlist,null);
        getMcvRender().draw3DQuadList(testtexid,qbuf,0,2,0,m1);
    }
    public void test3DQuadList() {
        if (testtexid == 0) {
            testtexid = mEglHelper.createTextureByBmp("/sdcard/test1.bmp");
            if (testtexid == 0) return;
        }
        if(qbuf==null)qbuf=getMcvRender().createVertexBufferQ(2);
        ArrayList<TGt3DQuad> quadlist=new ArrayList<TGt3DQuad>();
        quadlist.add(new TGt3DQuad());
        quadlist.add(new TGt3DQuad());
        ArrayList<TGtQuad> quadtextlist=new ArrayList<TGtQuad>();
        quadtextlist.add(new TGtQuad());
        quadtextlist.add(new TGtQuad());
        quadtextlist.get(0).setWH(0,0,1,1);
        quadtextlist.get(1).setWH(0,0,1,1);
        quadlist.get(0).p[0].set(-200,0,-200);
        quadlist.get(0).p[1].set(200,0,-200);
        quadlist.get(0).p[2].set(200,0,200);
        quadlist.get(0).p[3].set(-200,0,200);
        quadlist.get(1).p[0].set(0,0,0);
        quadlist.get(1).p[1].set(200,0,0);
        quadlist.get(1).p[2].set(200,0,200);
        quadlist.get(1).p[3].set(0,0,200);
        quadlist.get(1).move(300,0,100);
        Matrix.orthoM(m2,0,0,getCanvasWidth(),getCanvasHeight(),0,0,1000);
        Matrix.setLookAtM(m3, 0,0,-300,0, 0,0,0, 0,0f,1);
        Matrix.multiplyMM(m1, 0, m2, 0, m3, 0);
        getMcvRender().updateVertextBufferQ(qbuf,0,2,quadlist,quadtextlist,null);
        getMcvRender().draw3DQuadList(testtexid,qbuf,0,2,0,m1);
    }
    public void testProjRect() {
        if (testtexid == 0) {
            testtexid = mEglHelper.createTextureByBmp("/sdcard/test1.bmp");
            if (testtexid == 0) return;
        }
        getMcvRender().getCamera().setLook(-1,-1,3,0,0,0);
        TGt3DQuad q=new TGt3DQuad();
        q.p[0].set(-1,1,-0);q.p[1].set(1,1,0);q.p[2].set(1,-1,0);q.p[3].set(-1,-1,-0);
        TGtRect r=new TGtRect();r.set(0,0,400,400);
        getMcvRender().drawWallRect(testtexid, r, null, 0, q.p,null,1,null);
    }
    public void testProjRect2() {
        if (testtexid == 0) {
            testtexid = mEglHelper.createTextureByBmp("/sdcard/test1.bmp");
            if (testtexid == 0) return;
        }
        getMcvRender().getCamera().setLook(0,0,3,0,0,0);
        TGt3DQuad q=new TGt3DQuad();
        q.p[0].set(0,1,0);q.p[1].set(1,1,0);q.p[2].set(1,0,0);q.p[3].set(0,0,0);
    }
    public int getMcBoxFaceSize() {
        return mMcBoxFaceSize;
    }
    public McBoxSize getMcBoxFaceSize3() {
        return mMcBoxFaceSize3;
    }
    public void setMcBoxFaceSize(int facesize) {
        mMcBoxFaceSize=facesize;
    }
    public void setMcBoxFaceSize(McBoxSize facesize3) {
        mMcBoxFaceSize3.setsize(facesize3);
    }
    void testTxt3D(){
        String f="/sdcard/test1.m3dt";
        if(mMesh==null){
            if(McFileUtils.IsExists(f)){
                mMesh=new McvMesh();
                mMesh.load(f);
            }else {
                sa.dbg("create test txt3d");
                long tmtick= sa.GetTickCount();
                Bitmap b=BmpUtils.LoadBmp("/sdcard/t4b.bmp");
                if (b==null) {
                    return;
                }
                mTxt3D.setBmp(b);
                if(mTxt3D.calcLine(false,true,0,0)){
                    mTxt3D.calcFace();
                    mMesh=mTxt3D.createMesh(10,Color.rgb(255,200,64),Color.rgb(220,192,192),0.001f,10,1,10,8,0,0);
                    sa.dbg("aa1c");
                }
                sa.dbg("create test txt3dmesh at %d ms", sa.GetTickCount()-tmtick);
            }
        }
        sm.beginGetP();
        if (texCube == 0) {
            Bitmap b=BmpUtils.LoadBmp("/sdcard/sky5b.jpg");
            texCube =g.getPlayer().getEglHelper().createTextureCube1x6(b);
        }
        g.getPlayer().getMcvRender();
        if(mMesh!=null) {
            float[] m=sm.getm1();
            sm.getm2();
            ma+=1;
            sm.matIdentiy(m);
            Matrix.rotateM(m,0,ma,0,1,0);
            TGtPos pl=sm.getP(),pt=sm.getP();
            pl.set(0,0.2f,1);pt.set(0,0,0);
            TGtPos scale=sm.getP();
            scale.set(1,1,1);
            g.getPlayer().getMcvRender().getCamera().setLook(pl.x, pl.y, pl.z, pt.x, pt.y, pt.z);
            g.getPlayer().getMcvRender().drawMesh(0,mMesh,null,0, m,scale, 0.3f,texCube,null, 3,0.95f,1,-1,0);
        }
        sm.endGetP();
    }

    void drawFactoryVer(){
        // The first call starts a 10000-tick delay before the factory text appears.
        if(beginFactoryTick==0){beginFactoryTick= sa.GetTickCount();return;}
        if(sa.GetTickCount()-beginFactoryTick<10*1000)return;
        mcsvr.drawFactoryVerMess();
    }

    void checkMcvShotTimeout(){
        // Shots older than 1000 ticks are freed and removed, iterating backwards so removal keeps
        // indices valid.
        long tick=sa.GetTickCount();
        synchronized (mcvShotList) {
            for (int i = mcvShotList.size() - 1; i >= 0; i--) {
                if (mcvShotList.get(i).texid!=0&&tick - mcvShotList.get(i).tick > 1000) {
                    g.getEglHelper().freeTexture(mcvShotList.get(i).texid);
                    mcvShotList.get(i).texid=0;
                    sa.dbg("remove mcvshot "+mcvShotList.get(i).winno);
                    mcvShotList.remove(i);
                }
            }
        }
    }
    TMcvShot findMcvShot(int winno){
        synchronized (mcvShotList) {
            for (int i = 0; i < mcvShotList.size(); i++)
                if (mcvShotList.get(i).winno==winno) return mcvShotList.get(i);
        }
        return null;
    }
    void DrawMcvForShot(GL10 gl){
        // Lets each started program draw into its own FBO after the main swap; errors go to
        // onMcvError.
        for(int i=0;i<m_mcvlist.size();i++){
            Mcv v;
            v=m_mcvlist.get(i);
            if(v!=null){
                try {
                    if(v.isStartOk())
                    {
                        if(mIsKeepLastSurface){
                            mIsKeepLastSurface=false;
                        }
                        v.drawToFBO();
                    }else if(!v.isStartFail2()) v.isStartFail();
                }catch (Exception e){e.printStackTrace();if(mcsvr!=null)mcsvr.onMcvError(v, -2, e);}
            }}
    }



        public void setMcvShot(int winno, int texid, int width, int height, TGtRect rect) {
                // Replaces a window's shot texture, freeing the old one; the list owns the new
                // texid from then on. An initialised box manager also backs up its current output.
                TMcvShot mcvShot = findMcvShot(winno);
                synchronized (mcvShotList) {
                        if (mcvShot == null) {
                                mcvShot = new TMcvShot();
                                mcvShot.winno = winno;
                                mcvShotList.add(mcvShot);
                        }

                        if (mcvShot.texid != 0) {
                                g.getEglHelper().freeTexture(mcvShot.texid);
                        }
                        sa.ps("set mcvshot " + winno);

                        if (mMcBoxMgr != null) {
                                if (mMcBoxMgr.isInitOk()) {
                                        mMcBoxMgr.last_drawbuf = mMcBoxMgr.drawbuf;
                                        mMcBoxMgr.doBakUserOut();
                                }
                        }

                        mcvShot.texid = texid;
                        mcvShot.width = width;
                        mcvShot.height = height;
                        mcvShot.isend = false;
                        mcvShot.tick = sa.GetTickCount();
                        mcvShot.outRect.set(rect);
                }
        }

        public void setDrawMcnet(Bitmap bmp) {
                // Changed under mDrawLock so the draw thread switches between frames; a new bitmap
                // forces a new texture and an upload.
                synchronized (mDrawLock) {
                        this.mBmpMcnet = bmp;
                        if (this.mBmpMcnet != null) {
                                sa.ps("set draw mcnet start!!");
                                mBmpMcnetNeedInit = true;
                                mBmpMcnetUpdate = true;
                        } else {
                                sa.ps("set draw mcnet end!!");
                        }
                }
        }

        public Bitmap getBmpMcnet() {
                return mBmpMcnet;
        }

        public void setBmpMcnetNeedUpdate() {
                mBmpMcnetUpdate = true;
        }

        void drawBmpCanvasMcnet() {
                // The texture is recreated for each new bitmap and updated under mDrawLock when
                // flagged; V1 and 70 boxes with network output shift the image right by 1.
                if (mBmpMcnet == null) {
                        return;
                }
                if (mBmpMcnetNeedInit) {
                        mBmpMcnetNeedInit = false;
                        if (mBmpCanvasTexid != 0) {
                                g.getEglHelper().freeTexture(mBmpCanvasTexid);
                        }
                        mBmpCanvasTexid = g.getEglHelper().createEmptyTex(mBmpMcnet.getWidth(), mBmpMcnet.getHeight());
                }

                if (mBmpCanvasTexid == 0) {
                        return;
                }

                float ox = 0;
                if ((isV1() || is70()) && mIsMcNet) {
                        ox = 1;
                }

                mBmpMcnetRect.set(ox, 0, mBmpMcnet.getWidth(), mBmpMcnet.getHeight());
                synchronized (mDrawLock) {
                        if (mBmpMcnetUpdate) {
                                sa.ps("d9:update bmp mcnet");

                                float w = 0;
                                float h = 0;

                                if (mCanvasWidth >= mBmpMcnet.getWidth()) {
                                        w = mBmpMcnet.getWidth();
                                        h = mCanvasHeight;
                                } else {
                                        w = mCanvasWidth;
                                        h = mBmpMcnet.getHeight();
                                }

                                g.getEglHelper().updateTexture(mBmpCanvasTexid, mBmpMcnet);
                                mBmpMcnetUpdate = false;
                        }
                }

                getMcvRender().setClipRect(null);
                getMcvRender().drawRect(mBmpCanvasTexid, mBmpMcnetRect, null, 0);
        }

        void onDrawBmpMcnet() {
                // Steps the frame counter, draws the bitmap on the main surface, and with network
                // output also on the second surface.
                if (mBmpMcnet == null) {
                        return;
                }

                mFrameNo++;

                mEglHelper.setCurrentMain();

                BeginFrame();
                drawBmpCanvasMcnet();
                EndFrame();

                if (mIsMcNet) {
                        BeginFrame2();
                        drawBmpCanvasMcnet();
                        EndFrame2();
                }
        }

        float getOutOffsetX() {
                return mOutOffsetX;
        }

        int getCanvasWidthAdd() {
                return mCanvasWidthAdd;
        }

        public void setShowPageTick(boolean bo) {
                mIsShowPageTick = bo;
        }

        public boolean getShowPageTick() {
                return mIsShowPageTick;
        }

        void test2(String cmd) {
        }

        public void doHello() {
                // onDrawFrameMain shows a green screen for 1000 ticks after this call.
                mHelloBeginTick = sa.GetTickCount();
                mIsHello = true;
        }

        public void setNeedInitFBO1(LedSet.TLedSet ledset) {
                // Copies the led set and asks the draw thread to recompute and rebuild FBO 1.
                if (m_ledset == null) {
                        m_ledset = new LedSet.TLedSet();
                }
                m_ledset.copyFrom(ledset);
                mIsNeedInitFBO1 = 1;
        }

        public void setNeedInitFBO1() {
                mIsNeedInitFBO1 = 2;
        }

        public McvVideoItem getVoutItem() {
                return m_voutItem;
        }

        public void setVoutItem(McvVideoItem item) {
                this.m_voutItem = item;
        }

        public void setTestFaceListener(Mcv3DLayer.TestFaceListener listener) {
                this.mTestFaceListener = listener;
        }

        public Mcv3DLayer.TestFaceListener getTestFaceListener() {
                return mTestFaceListener;
        }

        public SimpleTexPool getMeshTexPool() {
                if (mMeshTexPool == null) {
                        mMeshTexPool = new SimpleTexPool();
                }
                return mMeshTexPool;
        }

        public void drawPlayLock() {
                // Draws the lock screen on the main surface, and with network output also on the
                // second one.
                mEglHelper.setCurrentMain();
                BeginFrame();
                drawPlayLock1();
                EndFrame();

                if (mIsMcNet) {
                        BeginFrame2();
                        drawPlayLock1();
                        EndFrame2();
                }
        }

        public void drawPlayLock1() {
                getMcvRender().setClipRect(null);
                getMcvRender().drawColor(null, -12582912);
                printState(sa.en2("\u8bd5\u7528\u671f\u7ed3\u675f\uff01\u8bf7\u8054\u7cfb\u4f9b\u5e94\u5546",
                                "Probation period expired! contact the supplier"), 16.0f, 16.0f, -8388608, -1);
        }

        // Redraws the FBO content rotated by the led set's angle
        void checkRotFBO1() {
                // Copies FBO 1 into mTmpRotTexId, clears FBO 1 to black, and draws the copy
                // rotated by the led set's rot around the FBO centre; bindFBO1 must come first so
                // the copy reads FBO 1.
                if (!mYXMgr.isInitOk()) {
                        return;
                }
                if (mYXMgr.mLedSet == null || mYXMgr.mLedSet.rot == 0) {
                        return;
                }

                if (mTmpRotTexId == 0) {
                        mTmpRotTexId = g.getPlayer().getEglHelper().createEmptyTex(mTmpCanvasWidth, mTmpCanvasHeight, true);
                }
                if (mTmpRotTexId == 0) {
                        return;
                }

                bindFBO1();
                g.getEglHelper().createTexFromFBO(mTmpCanvasWidth, mTmpCanvasHeight, mTmpRotTexId, 0, 0,
                                mTmpCanvasWidth, mTmpCanvasHeight, false, true);

                float rot = mYXMgr.mLedSet.rot;
                m_rt1.set(0, 0, mTmpCanvasWidth, mTmpCanvasHeight);
                mTmpSuv.set(0, 1, 1, 0);
                getMcvRender().drawColor(m_rt1, Color.BLACK);

                float cx = mTmpCanvasWidth / 2;
                float cy = mTmpCanvasHeight / 2;
                getMcvRender().drawRectAngle(mTmpRotTexId, m_rt1, mTmpSuv, 0, rot, 0.5f, 0.5f, cx, cy, 1.0f, 1.0f, 1.0f);
        }

        void checkBallFBO1() {
                // Only for page effect 3 of window 0 under YX output; the box manager draws FBO 1
                // as a ball.
                if (!mYXMgr.isInitOk()) {
                        return;
                }
                if (mMcBoxMgr == null) {
                        return;
                }

                Mcv mcv = m_mcvlist.get(0);
                if (mcv == null) {
                        return;
                }

                McvPage page = mcv.getCurPage();
                if (page == null) {
                        return;
                }
                if (page.effect != 3) {
                        return;
                }

                mMcBoxMgr.drawBall(mFBOTexId, mTmpCanvasWidth, mTmpCanvasHeight, mcv);
        }

        void checkCopyRectFBO1() {
                // Copies a region of FBO 1 through the scratch texture; the source rect in FBO
                // pixels becomes texture coordinates, e.g. x 480 of a 1920-wide FBO gives 0.25.
                if (isMcBox()) {
                        g.getMcBoxMgr().checkCopyRectForYX();
                }
                if (!mIsNeedCopyRect) {
                        return;
                }

                if (mTmpRotTexId == 0) {
                        mTmpRotTexId = g.getPlayer().getEglHelper().createEmptyTex(mTmpCanvasWidth, mTmpCanvasHeight, true);
                }
                if (mTmpRotTexId == 0) {
                        return;
                }

                bindFBO1();
                g.getEglHelper().createTexFromFBO(mTmpCanvasWidth, mTmpCanvasHeight, mTmpRotTexId, 0, 0,
                                mTmpCanvasWidth, mTmpCanvasHeight, false, true);

                // source rect in texture coordinates, flipped vertically
                mTmpSuv.set(mCopySrcRect);
                mTmpSuv.mul(1.0f / mTmpCanvasWidth, 1.0f / mTmpCanvasHeight);
                mTmpSuv.insy1();
                getMcvRender().drawRect(mTmpRotTexId, mCopyDestRect, mTmpSuv, 0);
        }

        public void setOutRectFBO1(TGtRect rect) {
                // null returns to an unscaled mapping; otherwise the rect is kept, and applied now
                // when FBO 1 already has a size or later in initFBOParam1.
                if (rect == null) {
                        mOutRectFBO1 = null;
                        mDrawAllOffset.sx = 1;
                        mDrawAllOffset.sy = 1;
                        mDrawAllOffset.dx = 0;
                        mDrawAllOffset.dy = 0;
                        return;
                }

                if (mOutRectFBO1 == null) {
                        mOutRectFBO1 = new TGtRect();
                }
                mOutRectFBO1.set(rect);

                if (mTmpCanvasWidth == 0) {
                        return;
                }

                float w = rect.width();
                float h = rect.height();
                mDrawAllOffset.sx = w / mTmpCanvasWidth;
                mDrawAllOffset.sy = h / mTmpCanvasHeight;
                mDrawAllOffset.dx = rect.left;
                mDrawAllOffset.dy = rect.top;
        }

        public Bitmap createScreenShot(int width, int height) {
                // Returns null before FBO 1 exists; the output is fitted inside width x height
                // keeping FBO 1's aspect ratio.
                if (getFBOTexId() == 0) {
                        return null;
                }

                int texid = getFBOTexId();
                int w = sa.getFitWidth(getFBO1Width(), getFBO1Height(), width, height);
                int h = sa.getFitHeight(getFBO1Width(), getFBO1Height(), width, height);
                return getEglHelper().saveTextureToBitmap(texid, w, h, false, false);
        }

        void setOutStep(int wrapnum, int stepnum) {
                // Switches drawFBO to line-reordered output with these counts from the next frame.
                sa.ps("player open dazhe: %d %d", wrapnum, stepnum);
                mOutWrapNum = wrapnum;
                mOutStepNum = stepnum;
                mIsOutStepInfo = true;
        }

        // Rebuilds the per-line triangle mesh when the output rect or step layout changes
        void drawOutStepLine(int textureid, TGtRect destRect, TGtRect srcRect, int stepnum, int wrapnum) {
                // Output row hn = i·wn + st·wrapnum + wr takes source row i·wn + wr·stepnum + st,
                // with wn = wrapnum·stepnum, so each block of wn rows is transposed. With stepnum
                // 2 and wrapnum 2, output rows 0, 1, 2, 3 take source rows 0, 2, 1, 3. Each row is
                // two triangles.
                if (destRect == null) {
                        return;
                }

                int h = (int) destRect.height();
                int w = (int) destRect.width();

                // The cached mesh is reused while the rect matches within 0.01 and the counts are
                // unchanged.
                boolean isOk = mOutStepInfo != null && mOutStepInfo.outRect.equals(destRect, 0.01f);
                if (isOk) {
                        if (stepnum != mOutStepInfo.stepnum)
                                isOk = false;
                        else if (wrapnum != mOutStepInfo.wrapnum)
                                isOk = false;
                }

                if (!isOk) {
                        if (mOutStepInfo != null && mOutStepInfo.vbuf != null)
                                mOutStepInfo.vbuf.clear();

                        if (mOutStepInfo == null)
                                mOutStepInfo = new TOutStepInfo();

                        int facecount = h * 2;
                        ArrayList<TGtTrangle> dftlist = new ArrayList<TGtTrangle>();
                        ArrayList<TGtTrangle> suvlist = new ArrayList<TGtTrangle>();
                        TGtTrangle dft0;
                        TGtTrangle suv0;

                        // unith is one source row in texture units; the last block may be partial,
                        // and the loops stop at row h.
                        float unith = srcRect.height() / h;
                        float left = srcRect.left;
                        float right = srcRect.right;

                        float t;

                        int wn = wrapnum * stepnum;//打折的宽度

                        int hn0 = h / wn;
                        if (h % wn != 0)
                                hn0++;

                        int hn;
                        int wr;
                        int st;
                        boolean IsEnd = false;

                        for (int i = 0; i < hn0; i++) {
                                for (st = 0; st < stepnum; st++) {
                                        for (wr = 0; wr < wrapnum; wr++) {
                                                hn = i * wn + st * wrapnum + wr;
                                                if (hn >= h) {
                                                        IsEnd = true;
                                                        break;
                                                }

                                                dft0 = new TGtTrangle();
                                                dft0.set(destRect.right, hn + destRect.top, destRect.left, hn + destRect.top, destRect.left, hn + 1 + destRect.top);
                                                dftlist.add(dft0);

                                                t = (i * wn + wr * stepnum + st) * unith + srcRect.top;

                                                suv0 = new TGtTrangle();
                                                suv0.set(right, t, left, t, left, t + unith);
                                                suvlist.add(suv0);

                                                dft0 = new TGtTrangle();
                                                dft0.set(destRect.right, hn + destRect.top, destRect.left, hn + 1 + destRect.top, destRect.right, hn + 1 + destRect.top);
                                                dftlist.add(dft0);

                                                suv0 = new TGtTrangle();
                                                suv0.set(right, t, left, t + unith, right, t + unith);
                                                suvlist.add(suv0);
                                        }

                                        if (IsEnd)
                                                break;
                                }

                                if (IsEnd)
                                        break;
                        }
                        mOutStepInfo.vbuf = g.getPlayer().getMcvRender().createVertexBufferT(facecount, dftlist, suvlist);
                        mOutStepInfo.facecount = facecount;

                        mOutStepInfo.stepnum = stepnum;
                        mOutStepInfo.wrapnum = wrapnum;
                        mOutStepInfo.outRect.set(destRect);
                }

                getMcvRender().drawTrangleList(textureid, mOutStepInfo.vbuf, 0, mOutStepInfo.facecount, mCanvasWidth, mCanvasHeight, 0, 0);
        }

        static void testStepLine(int height, int stepnum, int wrapnum) {
                // Logs the same row mapping as drawOutStepLine for a given height.
                int i = 0;
                int st, wr;
                int h = height;
                int wn = wrapnum * stepnum;//打折的宽度

                int hn0 = h / wn;

                if (h % wn != 0)
                        hn0++;

                sa.ps("-------test 发送卡打折输出-----------------");

                for (i = 0; i < hn0; i++) {
                        for (st = 0; st < stepnum; st++) {
                                for (wr = 0; wr < wrapnum; wr++) {
                                        sa.ps("[%d]src=%d", i * wn + st * wrapnum + wr, (i * wn + wr * stepnum + st));
                                }
                        }
                }
        }

        public void drawFBOZoom() {
                // Draws FBO 1, flipped vertically, into the zoom rect.
                mTmpSuv.set(0, 1, 1, 0);
                mMcvRender.drawRect(mFBOTexId, mZoomOutRect, mTmpSuv, 0);
        }

        public void setZoomOutRect(TGtRect rect) {
                // null turns zoom off; otherwise drawFBO uses the rect in the edit app.
                if (rect == null) {
                        mIsZoomOutRect = false;
                        return;
                }
                mIsZoomOutRect = true;
                mZoomOutRect.set(rect);
        }

        void ds1(String s) {
        }

        void resetMcnetSend() {
        }

        void syncSwap() {
        }

        /**
         * Description of a temporary text, turned into a program by createTmpMcvByTmpText; colors
         * are 0x00BBGGRR.
         */
        static class TTmpText {
                int tag;
                int playtimeAll;
                int playCountAll;
                int left, top, width, height;
                int borderwidth;
                int bordercolor;
                int fontcolor;
                int backmode;
                int backcolor;
                int alignx;//对齐方式
                int aligny;
                float playtime;//播放时间
                int wrap;//换行模式
                int speedLevel; // 显示速度
                int drawmode;
                String aniMode;// 播放动画
                float fontsize;
                int[] res;
                String txt;

                public void copyFrom(TTmpText from) {
                        this.tag = from.tag;
                        this.playtimeAll = from.playtimeAll;
                        this.left = from.left;
                        this.top = from.top;
                        this.width = from.width;
                        this.height = from.height;
                        this.borderwidth = from.borderwidth;
                        this.bordercolor = from.bordercolor;
                        this.fontsize = from.fontsize;
                        this.fontcolor = from.fontcolor;

                        this.backmode = from.backmode;
                        this.backcolor = from.backcolor;
                        this.alignx = from.alignx;
                        this.aligny = from.aligny;
                        this.playtime = from.playtime;
                        this.wrap = from.wrap;
                        this.speedLevel = from.speedLevel;
                        this.drawmode = from.drawmode;
                        this.res = from.res;
                        this.aniMode = from.aniMode;
                        this.txt = from.txt;
                }
        }

        /**
         * Looper thread that registers a Choreographer frame callback and posts it again after
         * each frame, passing the vsync time to the current player's doFrame. Pause and resume
         * post to its handler so that the callback is added or removed on this thread.
         */
        private class VSyncThread extends Thread implements Choreographer.FrameCallback {

                private Handler mHandler = null;
                private Looper mLooper = null;
                private int mStop = 0;

                @Override
                public void run() {
                        {setName("vs");
                                Looper looper = mLooper;
                        }
                        sa.pid( "vs Thread");
                        // Choreographer.getInstance needs a Looper on the calling thread, so the
                        // Looper is prepared first.
                        Looper.prepare();
                        mLooper = Looper.myLooper();
                        mHandler = new Handler(mLooper);
                        cg = Choreographer.getInstance();
                        sa.pid( "vs1");
                        cg.postFrameCallback(this);
                        Looper.loop();
                        sa.ps("vs exit!!");
                        cg.removeFrameCallback(this);
                        cg = null;
                        if (mHandler != null) {
                                mHandler.removeCallbacksAndMessages(null);
                                mHandler = null;
                        }
                }
        Choreographer cg = null;
        Object crVSync = new Object();

        /**
         * Uses mHandler, which exists only once run() has started.
         */
        public void doresume() {
                sa.ps("resume vs");
                mStop = 0;

                        mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                                if (cg != null) {
                                        sa.ps("resume vs1");
                                        cg.postFrameCallback(VSyncThread.this);
                                }
                        }

                });
        }

        public void dopause() {
                sa.ps("pause vs");
                mStop = 1;
                mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                                if (cg != null) {
                                        sa.ps("pause vs2");
                                        cg.removeFrameCallback(VSyncThread.this);
                                }
                        }
                });
        }

        /**
         * Removes the callback, waits 30 ms, then quits the looper so run() can clean up.
         */
        public void Stop() {
                sa.pid( "vs3");

                if (mLooper != null) {
                        try {

                                mStop = 1;
                                cg.removeFrameCallback(VSyncThread.this);
                                sleep(30);

                                mLooper.quit();

                                mLooper = null;

                        } catch (Exception e) {
                                e.printStackTrace();
                        }
                }
        }

                private long mSendVSyncCount;

                @Override
                public void doFrame(long frameTimeNanos) {
                        // A callback posted before a pause still runs once; mStop keeps it from
                        // being posted again.
                        if (mStop != 0) {
                                sa.ps("vs stop");
                                return;
                        }
                        if (g.getPlayer() != null) {
                                g.getPlayer().doFrame(frameTimeNanos);
                        }

                        if (mStop == 0)
                                cg.postFrameCallback(this);
                }
        }

        void refreshCanvas() {
        }
	
	/**
	 * Network send thread. It takes cut images from mSyncBuf2 and sends them with McCast. Without
	 * sync, before sync drawing, or for frame 0 it sends at once; a head announces each frame and
	 * waits for members (sendHead), and a member waits for the head's announcement (sendMember).
	 * Async mode resends the latest slot continuously.
	 */
	class McCastSendThread extends Thread
	{
		private boolean mIsStop = false;
		private boolean mIsRunning = false;
		private boolean mIsAsyncSend = false;
		private Random mRandom = null;
		private long mLastRecvSendFrameNo = 0;
		private long mSendFrameNo = 0;
		private float mSendDelayMs = 0;
		
		@Override
		public void run()
        {
			TMcCastObj obj = null;
			setName("send");
			sa.pid("SendThread");
			mRandom = new Random(sa.GetTickCount());
        	
        	mIsStop = false;
        	mIsRunning = true;
        	int rdindex=0;
        	boolean hastake = false;
        	int lastusecount = 0;
        	while(!mIsStop)
        	{
        		if(!mIsAsyncSend)
        		{
        			d_sendcount++;
        			
        			obj = (TMcCastObj) mSyncBuf2.beginTakeBuf();
	        		if(obj == null)
	        			continue;
	        		rdindex = obj.index;
	        		
	        		long frameno = obj.FrameNo;
	        		
	        		if(isSyncNull() || !mInSyncDraw || frameno==0)
	        		{
	        			sendframe(rdindex, frameno);
	        			mSyncBuf2.endTakeBuf();
	        			continue;
	        		}
	        		
	        		// A member drops images older than the frame the head has already announced.
	        		if(ismember() && frameno<mMcnetFrameNo){
	        			sa.ps("POST mcnet frame  "+frameno);
	        			mSyncBuf2.endTakeBuf();
	        			continue;
	        		}
	        		
	        		//如果是主机，需要向从机发送同步请求
	        		if(ishead()){
	        			sendHead(rdindex, frameno);
	        		}
	        		
	        		//如果是从机，需要处理数据
	        		if(ismember()){
	        			sendMember(rdindex, frameno);
	        		}
	        		mSyncBuf2.endTakeBuf();
        			continue;
        		}
        		// Async mode keeps a slot taken and resends it until a newer image arrives (the
        		// use count changes); with more than one image waiting, the slot is released at
        		// once.
        		if(!hastake || mSyncBuf2.getUseCount()!=lastusecount)
        		{
        			if(hastake)
        				mSyncBuf2.endTakeBuf();
        			obj = (TMcCastObj) mSyncBuf2.beginTakeBuf();
        		}
        		mMcCast.sendframe(obj.index);
        		if(mSyncBuf2.getUseCount() > 1)
        		{
        			mSyncBuf2.endTakeBuf();
        			hastake = false;
        		}else
        		{
        			lastusecount = mSyncBuf2.getUseCount();
    				hastake = true;
        		}
        	}
        	mIsRunning = false;
        	sa.ps("mcsend thread exit");
        }
		public void Interrupt() {
			mIsStop = true;
			interrupt();
		}
		
		protected void sendHead(final int rdindex, final long sendfno1) {
			
			long sendfno = sendfno1;
			// Announces the frame and waits up to 20 rounds (10 ms, then 5 ms each) for the member
			// replies to reach it, re-announcing at most once per 10 ticks. Then it sends the
			// image, records the frame as sent, and waits up to 300 ms for the members' end
			// reports.
			synchronized(crMcnet){
				mRecvSyncMcnetCount = 0;
				mSyncMcnetFrameNo = sendfno;
			}
			sendSyncMcnet(sendfno, sync.mcnet_sync_send,null);
			long begintm = sa.GetTickCount();
			
			mSendHeadBeginTick = begintm;
			
			long sendfno2 = 0;
			synchronized(crMcnet){
				long sendt = begintm;
				int i = 0;
				for(i=0;i<20 && mMemberMcnetFrameNo<sendfno;i++){
					try {
						crMcnet.wait(i==0?10:5);
						if(mIsStop)
							return;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(mMemberMcnetFrameNo<sendfno){
						if(i>3)
							sa.ps("d9:[%d] send mcnet again %d",g.getFrameNo(), i);
						long sendt2 =sa.GetTickCount();
						if(sendt2-sendt>=10){
							sendt = sendt2;
							sendSyncMcnet(sendfno, sync.mcnet_sync_send,null);
						}
					}
				}
				sendfno2 = mMemberMcnetFrameNo;
			}
			if(mIsStop)
				return;
			if(mMemberMcnetFrameNo < sendfno){
				long dt_sendwait = sa.GetTickCount() - begintm;
				if(dt_sendwait > 100){
					sa.ps("[%d]wait sync send timemout"
							+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!  %d sendno=%d", mFrameNo,dt_sendwait,sendfno);
				}
				if(sendfno2 < sendfno){
					sa.ps("[%d]wait member mcnet ! fno=%d memno=%d",mFrameNo, sendfno,sendfno2);
					try {
						this.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			sendframe(rdindex, sendfno);
			mMcnetFrameNo = sendfno1;
			synchronized(crMcnet){
				if(mMemberSendEndNo<sendfno){
					try {
						long begintm_wait = sa.GetTickCount();
						crMcnet.wait(300);
						long waittm = sa.GetTickCount() - begintm_wait;
						if(waittm>100){
							sa.ps("[%d]send wait mbr timeout %d",sendfno1,waittm);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			sa.GetTickCount();
		}
		protected void sendMember(final int rdindex, final long sendfno) {
			long sendt = sa.GetTickCount();
			long memfno = 0;
			synchronized(crMcnet){
				// Waits up to 500 ms for a head announcement newer than the last one handled.
				if(mMcnetFrameNo<=mLastRecvSendFrameNo){
					try {
						long begintm_wait = sa.GetTickCount();
						crMcnet.wait(500);
						long dttm = sa.GetTickCount() - begintm_wait;
						if(dttm>200)
							sa.ps("d9:[%d]WAIT HEAD SEND TIMEOUT = %d! headsendno=%d lastno=%d", sendfno,
									dttm
									,mMcnetFrameNo,mLastRecvSendFrameNo);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				memfno = mMcnetFrameNo;
			}
			if(mIsStop)
				return;
			int nowindex = rdindex;
			long nowfno = sendfno;
			if(sendfno < memfno)//指定sendframeno已经过时
			{
				// The head is already past this image, so the next queued image is taken instead.
				if(mSyncBuf2.getUseCount()>0){
					TMcCastObj obj1 = (TMcCastObj) mSyncBuf2.getBuf(0);
					obj1 = (TMcCastObj) mSyncBuf2.getBuf(1);
					mSyncBuf2.endTakeBuf();
					TMcCastObj obj2 = (TMcCastObj) mSyncBuf2.beginTakeBuf();
					d_sendcount++;
					nowindex = obj2.index;
					nowfno = obj2.FrameNo;
					sa.ps("do skip to :%d",  nowfno);
				}else{
					sa.ps("do skil failed!!!!");
				}
			}
			// Reports its frame up to 3 times, waiting up to 100 ms each time for the head to
			// announce it; it stops early on inconsistent frame numbers.
			if(nowfno>memfno){
				for(int i=0;i<3;i++){
					if(mFrameNo<mSendFrameNo || mHeadFrameNo<mFrameNo){
						sa.ps("FOUND BAD FRAMENO %d/%d head=%d",mFrameNo, mSendFrameNo,mHeadFrameNo);
						break;
					}
					
					mLastRecvSendFrameNo = memfno;
					
					sendSmSyncMcnet(memfno, sync.mcnet_sync_send);
					synchronized(crMcnet){
						if(mMcnetFrameNo<=nowfno ){
							try {
								long begintm_wait = sa.GetTickCount();
								crMcnet.wait(100);
								long dttm = sa.GetTickCount() - begintm_wait;
								if(dttm>20)
									sa.ps("d9:[%d]wait head send timeout2 ="
											+ "%d! headno=%d headno1=%d", nowfno,
											dttm
											,mMcnetFrameNo,memfno);
								memfno = mMcnetFrameNo;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}else{
							memfno = mMcnetFrameNo;
						}
					}
					if(memfno < nowfno){
						if(mIsStop)
							return;
						continue;
					}
					break;
				}
			}	
			mLastRecvSendFrameNo = memfno;
			sendSmSyncMcnet(memfno, sync.mcnet_sync_send);
			// Waits up to 100 ms for the head's start, then sends the image and reports the end.
			synchronized(crMcnetStart){
				if(mMcnetFrameStartNo<nowfno){
					try {
						long begintm_wait = sa.GetTickCount();
						crMcnetStart.wait(100);
						long dttm = sa.GetTickCount() - begintm_wait;
						if(dttm>80)
							sa.ps("d9:[%d]wait head mcnet2 timeout ="
									+ "%d! headstartno=%d headno1=%d", nowfno,
									dttm
									,mMcnetFrameStartNo,memfno);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			sendframe(nowindex, nowfno);
			sendSmSyncMcnet(nowfno, sync.mcnet_sync_end);
			sendt = sa.GetTickCount();
		}
		
		long lastsendtick2 = 0;
		long lastsendtick1 = 0;
		long lastsendtick3 = 0;
		private int tcount1 = 0;
		private long mLastSendDrawFrameNo = 0;
		private boolean isNotifyed = false;
		/**
		 * When the draw thread has not produced a new frame since the last send, it waits up to 30
		 * ms for one, so the same image is not sent twice in a row unless drawing stalls.
		 */
		protected void sendframe(int rdindex,long fno) {
			float mSendDelayMs = this.mSendDelayMs;
			if(mSendDelayMs>0)
			{
				g.sleep1(mSendDelayMs);
			}

			long ct1 = lastsendtick2;
			lastsendtick2 = sa.GetTickCount();
			lastsendtick1 = ct1;
			final long starttime1 = lastsendtick2;
			long framedt = 0;
			synchronized(crMcnetSend){
				long nowframeno = mDrawFrameNo;
				if(mLastSendDrawFrameNo>0 && nowframeno==mLastSendDrawFrameNo){
					try {
						crMcnetSend.wait(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mLastSendDrawFrameNo = nowframeno;
			}
			mMcCast.sendframe(rdindex);
			long endtime1 = sa.GetTickCount();
			if(lastsendtick3 != 0)
			{
				framedt = endtime1 - lastsendtick3;
			}
			lastsendtick3 = endtime1;
			long dt = endtime1-starttime1;
			if(dt>=10)
				tcount1 = 0;
			if(mInitDelayMs == 0)
			{
				initDelayMs(dt);
			}
			if(framedt > 60 && !mIsMcDebug)
				sa.ps("dd:[%d] --- send end %d senddt=%d framedt=%d",g.getFrameNo(), fno,dt,framedt);
			// Records the sent frame and wakes anyone waiting on crMcnetSend.
			synchronized(crMcnetSend){
				mSendFrameNo = fno;
				crMcnetSend.notify();
			}
		}
		public void setAsyncSend(boolean isasync) {
			mIsAsyncSend = isasync;
		}
		
		private int mInitDelayMs = 0;
		/**
		 * Delay state: 2 when no delay applies, 1 after it is set; the delay set here is 0.
		 */
		private void initDelayMs(long dt) 
		{
			if(g.isSyncNull())
			{
				mSendDelayMs = 0;
				mInitDelayMs = 2;
				return ;
			}
			
			if(m_ledset.boxset == null)
			{
				mInitDelayMs = 2; 
				return;
			}
			
			LedSet.TSyncBoxSet lbox = g.getBoxSet();
			if(lbox == null)
			{
				mInitDelayMs = 2;
				return;
			}
			float w = lbox.left;
			int h = mCanvasHeight;
			
			sa.ps("**********************************3");
			mSendDelayMs = 0;
			sa.ps("delay %f",mSendDelayMs);
			mInitDelayMs = 1;
		}
		/**
		 * Resets mSyncBuf2 and notifies crMcnet so blocked takes and waits return, then interrupts
		 * after 50 ms if the thread still runs.
		 */
		public void Stop() {
			sa.ps("mcsend stop a");
			mIsStop = true;
			if(mSyncBuf2 != null)
				mSyncBuf2.reset();
			synchronized(crMcnet){
				crMcnet.notifyAll();
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(mIsRunning)
				this.interrupt();
			sa.ps("mcsend stop b");
		}
		
	}
	/**
	 * Runs the draw loop. It records its thread id (used by isInDrawThread and the texture pool),
	 * loops checkEgl and onDrawFrame until stopped, then frees GL resources on the same thread. An
	 * exception in the loop is reported and the player restarted.
	 */
	class DrawThread extends Thread
	{
		boolean mIsRunning = false;
		boolean mIsStop = false;
		int mTid = 0;
		private Handler handler = null;
		public void run()
		{
			mDrawThreadLastTick = sa.GetTickCount();
			Exception ex = null;
			setName("draw");
			sa.pid("DrawThread");
			try
			{
				mDrawThreadId = android.os.Process.myTid();
				mTid = mDrawThreadId;
				System.out.println("drawid tid="+android.os.Process.myTid()); 
				mTexPool.start(mTid);
				mIsRunning = true;
				onRun();
			}catch(Exception e)
			{
				ex  = e;
				sa.ps("dw err exit!");
				e.printStackTrace();
			}
			// Cleanup runs even after an exception, so GL objects are freed while the context
			// exists.
			try{
				onDrawThreadExit();
				mIsRunning = false;
			}catch(Exception e)
			{
				sa.ps("dw err exit2!");
				mIsRunning = false;
				e.printStackTrace();
				if(mcsvr != null) mcsvr.saveError(e,"dw err exit2");
			}
			if(ex != null)
			{
				if(mcsvr!=null)
				{
					mcsvr.onMcvError(null, -1, ex);
					mcsvr.restartPlayer();
				}
			}
		}

		public boolean IsRunning()
		{
			return mIsRunning;
		}

		void onRun() {
			int ir = 0;
			while(!mIsStop)
			{
				mDrawThreadLastTick = sa.GetTickCount();
				// Waits 20 ms per retry while the surfaces are not ready; any other error ends the
				// loop.
				if(!mIsInitEgl || !mIsInitEglCanvas)
				{
					ir = checkEgl();
					if(ir == -1)
					{
						try {
							sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}else if(ir != 0)
					{
						sa.prt("ERROR INIT CANVAS "+ir);
						break;
					}
				}
			    onDrawFrame(mEglHelper.getGl10());
			}
			System.out.println("dw exit!");
		}
		
		/**
		 * Sets the stop flag, wakes sync waits, waits up to 200 × 10 ms for the loop to end, then
		 * interrupts it.
		 */
		void Stop()
		{
			mIsStop = true;
			synchronized(crFrame)
			{
				crFrame.notifyAll();
			}
			System.out.println("d9: dw s1");
			for(int i=0;i<200 ;i++ ){
				if(IsRunning())
				{
					try {
						sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else
					break;
			}
			System.out.println("d9: dw s2");
			if(IsRunning()){
				System.out.println("d9: dw s3");
				Interrupt();
			}
			if(m_cutbuf!=null)
				m_cutbuf = null;
		}
		/**
		 * Also interrupts the send thread and the texture pool, and runs the GL cleanup from the
		 * calling thread.
		 */
		private void Interrupt()
		{
			sa.ps("do player Interrupt !!!!!!!!!");
			try{
				this.interrupt();
				if(mMcCastSendThread != null)
					mMcCastSendThread.Interrupt();
				g.getTexPool().Interrupt();
				sleep(30);
				onDrawThreadExit();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
}

package com.ralroren.mcsvr;

import android.content.Context;
import android.graphics.RectF;
import android.media.ImageReader;
import android.view.ViewGroup;
import android.view.WindowManager;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

/**
 * This class receives UDP packets through IUDPRecvFunc. It also holds the canvas, GL, sync and
 * message state for one player. The constructor makes the newest instance the static current
 * player.
 */
public class McvPlayer implements UDPHelper.IUDPRecvFunc{
	
	/**
	 * These limits are static and shared by every player. Once any constructor sees is3588()
	 * return true, they stay at 8192 for the rest of the process.
	 */
	public static int MaxCanvasWidth = 4096,MaxCanvasHeight = 4096;	
	
	private static McvPlayer s_player;
	static long mFirstRunTick = 0;	
	private static ViewGroup mRootView;

	private int mConfigWidth = 0, mConfigHeight = 0;
	ByteBuffer m_cutbuf;

	private static String mcpath="/sdcard/mcdata";
	private static IMcSvrActivity mcsvr;
	/**
	 * This is the default canvas size until a configuration changes it. It must stay within
	 * MaxCanvasWidth and MaxCanvasHeight.
	 */
	private int mCanvasWidth=1024,mCanvasHeight=600;
	private int mCanvasWidthAdd=0;//加宽默认为0

	private int mCanvasBorder=0;
	private float mCanvasOffsetX=0;
	private float mOutOffsetX=0;
	private int mTmpCanvasWidth=0;
	private int mTmpCanvasHeight=0;
	private int mFBO=0;
	private int mFBOTexId=0;
	private int mRenderBuf=0;

	private int mFBO2=0;
	private int mFBO2TexId=0;
	private int mTmpCanvasWidth2=0;
	private int mTmpCanvasHeight2=0;

	private int mFBO3=0;
	private int mFBO3TexId=0;
	private int mTmpCanvasWidth3=0;
	private int mTmpCanvasHeight3=0;
	
	private String mVersion="101";

	private Random mRandom;
	private Context mContext=null;
	private int mDeviceWidth=0,mDeviceHeight=0;

	private String ledname="";
	private long mac=0;
	private String mBoxModel = "A1s";
	private String mMcBoxModel = "";
	private int mMcBoxType = 0;
	private int mMcBoxFaceSize = 0;
	
	private McBoxSize mMcBoxFaceSize3 = new McBoxSize();
	private boolean mIsInitOk=false;
	private boolean mIsDebug=true;
	private boolean mIsDebugAni=false;

	SurfaceState mSurfaceState=SurfaceState.surfaceNull;
	private ImageReader mImageReader =null;

	private EglHelper mEglHelper=new EglHelper();
	private EglRender mMcvRender=new EglRender();
	private EglCanvas mEglCanvas=new EglCanvas();

	private McCast mMcCast=null;
	private McCastSendThread mMcCastSendThread = null;
	private boolean mIsInitEgl=false,mIsInitEglCanvas=false;
	private DrawThread mDrawThread=null;
	private TexPool mTexPool = null;

	private EglHelper.Color4 mBackColor=new EglHelper.Color4(); //背景色

	private TxtTexture mDefaultTxt = new TxtTexture(); //播放器默认文字
	private TxtTexture mStateTxt = new TxtTexture();  //播放器状态文字
	private TxtTexture mPanelTxt = new TxtTexture();

	private boolean mIsMcNet=false;

	private boolean mIsInitMcNet=false;

	private boolean mIsVsync=true;
	private int mDviSyncMode=0;

	private boolean mIsSyncSingle=false;
	private LedSet.TLedSet m_ledset=null;
	private LedSet.TSyncBoxSet mBoxSet=null;
	private int mBoxno=0;
	private sync.TSyncBoxInfo mHeadBoxInfo=null;
	private float mBright=1; //明暗 0--1
	private float m_fkVolume=1;
  	sync.TSyncRole m_syncrole = sync.TSyncRole.emSyncNull;
	sync.TSyncPlayMode m_syncPlayMode=sync.TSyncPlayMode.emSyncPlaySelf;  //播放单机模式还是同步播放模式

	sync.TSyncInitState mSyncInitState=sync.TSyncInitState.emSyncInitNull;

	long mSyncStartTick = 0;
	long m_lastTick=0,mStartTick = 0;
	int m_synccount=0;

	int m_curSyncCount=0;
	ArrayList<sync.TSyncBoxInfo> m_syncBoxList=new ArrayList<>();			
	String m_headIP = "";  //主机ip地址
	
	private ArrayList<Mcv> m_mcvlist = new ArrayList<>();
	private McvCanvas mMcvCanvas=null;

	protected UDPHelper m_udp=null;

	private int mHeadTimeClock=0;//从主机收到的时间
	
	private long mHeadDeltaTick=0,mHeadDeltaMs=0;  //与主机的差异时间
	private long mLastRecvHeadTick=0; //最近收到主机的时间
	private int mHeadClockState=0;
	private int mHeadTestCount=0;
	
	private boolean m_isInEdit=false; //是否处于编辑状态
	private String m_fontDir="";
	public int wrapMode = 0, wrapCount = 0;
	public int wrapWidth[] = new int[16];
	public int wrapBeginX[] = new int[17];
	public int wrapHeight=0;
	public int wrapOutWidth=0;
	public int wrapOutHeight=0;

	private int mDefaultStatePosY = 0;  //默认与底边的多少象素。
	private int mMsgTop = 8;
	
	private VideoPlayMode mVideoPlayMode=VideoPlayMode.vmNormal;
	private boolean mAutoVideoPlayMode=false;

	private boolean mIsMcDebug=false;
	private TRotParams mRotParams = new TRotParams();
	private boolean mIsDrawAll=false;
	private LedSet.TDrawOffset mDrawAllOffset =new LedSet.TDrawOffset(); 
	private boolean mInTmpDraw=false;
	private int mIsPortrait=0;
	public short mSyncGroupId = 0;
	private String cert2="local";
	private String cert1="/data/";
	
	public YXMgr mYXMgr=new YXMgr();
	
	boolean mIsWaitAllMember = true;
	boolean mIsNoFps = false;
	boolean mIsPreviewApp = false;
	public Queue<TPlayerMsg> m_msglist = new LinkedList<>();     //消息队列
	TPlayerStateBind m_bindstate = TPlayerStateBind.psbindNull;
	public SyncCopyMgr mSyncCopyMgr = null;
	McvPlayerListender mMcvPlayerListender = null;
	private long mPlayerStartTick = 0;
	Object crDelMcv = new Object(); //删除节目锁
	private boolean mIsStopPlayer = false;
	public boolean mIsReleased=false;
	String checkfile1 = "vdc";

	int cutcount = 0;

	private SyncBuf mSyncBuf2=null;
	private SyncBuf mSyncBuf1=null;

	public boolean mIsStepSend=false;

	public int lastsidx = 0;

	ShotThread mShotThread = null;
	ScreenShotListender mScreenShotListender = null;

	private int mDrawThreadId = 0;
	private float mefps=0;

	private int mDebug1=0,mDebug2=0;
	
	private TGtRect mTmpRect = new TGtRect();
	Tex tex1=null;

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
		mMinOE = -100L;
		mMaxOE = -100L;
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
		msg_IsSyncInitOk = 0;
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

		// The static instance points at the newest player. It is assigned before the rest of the
		// setup runs, so it can refer to a player whose constructor has not finished.
		s_player=this;
		// The first-run tick is static and set only once per process. Players built later keep the
		// first value.
		if(mFirstRunTick==0)
			mFirstRunTick = sa.GetTickCount();
		mContext=context;
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// These are the default display's dimensions in its current orientation, read once here. A
		// later rotation does not update them.
		mDeviceWidth = wm.getDefaultDisplay().getWidth();
		mDeviceHeight = wm.getDefaultDisplay().getHeight();
		// Only the exact 1920x1024 size is remapped. Every other size keeps the height the display
		// reports.
		if(mDeviceHeight==1024 && mDeviceWidth==1920){
			mDeviceHeight=1080;   //1920x1024 的屏按 1080 高处理
		}
		
		if(is3588())
		{
			MaxCanvasWidth=MaxCanvasHeight=8192;
		}
		
		// The generator is seeded from the tick count, so two runs started at different ticks give
		// different sequences.
		mRandom = new Random(sa.GetTickCount());
		
		mRootView = rootview;
		mBoxModel = svr.getBoxModel();
		mSyncCopyMgr = new SyncCopyMgr(this);
		// The list is pre-filled with 24 null slots, so indices 0 to 23 exist and can be read or
		// replaced by index. Code reading a slot must allow for null.
		int c1=24;
		// This replaces the list from the field initializer, so the slot count is set only here.
		m_mcvlist = new ArrayList<Mcv>();
		for(int i=0;i<c1;i++)
		{
			m_mcvlist.add(null);
		}
		mcsvr=svr;
		// The data path is static, so each new player overwrites it for all code that reads it.
		mcpath = path;
		
		g.initSleep1();
		
		InitBmpPool();
				
		mTexPool = new TexPool();
		
		initSyncBuf();

		// The marker file is checked only during construction. Creating or deleting it afterwards
		// has no effect until a new player is built.
		if(McFileUtils.IsExists("/sdcard/nofps")){
			mIsNoFps = true;
		}

	}
	
	/**
	 * The caller must pass a non-null message, because its msg field is logged before it is
	 * queued.
	 */
	public void addMsg(TPlayerMsg msg){
		// Every queue operation locks the list itself. Code outside this class that touches the
		// public m_msglist must take the same lock.
		synchronized (m_msglist){
			sa.ps("d9: add msg !" + msg.msg);
			m_msglist.offer(msg);
		}
	}
	/**
	 * This removes and returns the head of the queue, or returns null when the queue is empty.
	 */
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
	 * This returns the head without removing it, or null when the queue is empty. A later call to
	 * freeMsg removes whatever is at the head at that moment.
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
	 * This drops the head without returning it, and does nothing when the queue is empty.
	 */
	public void freeMsg(){
		synchronized (m_msglist){
			m_msglist.poll();
		}
	}
	/**
	 * This discards all pending messages, including any that were peeked but not yet freed.
	 */
	public void clearMsg(){
		synchronized (m_msglist){
			m_msglist.clear();
		}
	}

}

package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class Mcv extends McvObj{
	//mcv内部消息
	static class TMcvMsg {
		int arg1;
		int arg2;
		Bundle bd;
		Object obj;
		String s1;
		String s2;
		int what;
	}

	static class TUnitInfo {
		int ani;
		int autoDelete;
		float ddx;
		int endx;
		long lastTick;
		float lastdx;
		String layoutDir;
		int layoutId;
		float left;
		float movePoint;
		int moveStepCount;
		int moveStepFrame;
		float speed;
		float top;
		int unitId;
		int visible;
	}

	public static class TMessageBox {
		public int tag = 0;
		public int state = 0;
		public long beginTick = 0;
		public int timeout = 5000;
		public int width = 400;
		public int height = 200;
		public String title = "";
		public int fontsize = 20;
		public int fontcolor = -1;
		public String title2 = null;
		public int fontsize2 = 16;
		public int fontcolor2 = -1;
		public int backcolor = Color.rgb(220, 128, 0);
		public String backimg = null;
		public Bitmap backbmp = null;
		public int left = 0;
		public int top = 0;
	}

	public enum TPopState {
		ppClosed,
		ppOpened,
		ppNeedOpen,
		ppNeedClose
	}

	public enum TPlayTimeMode {
		pmNormal,
		pmTimeLen,
		pmGlobal,
		pmPopup
	}

	public static final int COPYMODE_CONTEXT = 1;
	public static final int COPYMODE_CONTEXT_BYNAME = 2;
	public static final String DEFAULT_FONTNAME = "\u9ed1\u4f53";
	public static final String EM_LIST = "list,";
	public static final float FONTSCALE = 1.33f;
	public static final int IMGDATA_ARGB = 2;
	public static final int IMGDATA_BMP = 5;
	public static final int IMGDATA_JPG = 3;
	public static final int IMGDATA_PNG = 4;
	public static final int IMGDATA_RGB = 1;

	public static final String Mc_ObjType_Mc3DBox = "Mc3DBox";
	public static final String Mc_ObjType_Mc3DLayer = "Mc3DLayer";
	public static final String Mc_ObjType_Mc3DQuad = "Mc3DQuad";
	public static final String Mc_ObjType_McCameraBox = "McCameraBox";
	public static final String Mc_ObjType_McClockBox = "McClockBox";
	public static final String Mc_ObjType_McGroupBox = "McGroupBox";
	public static final String Mc_ObjType_McImageBox = "McImageBox";
	public static final String Mc_ObjType_McInfoBox = "McInfoBox";
	public static final String Mc_ObjType_McListBox = "McListBox";
	public static final String Mc_ObjType_McNoticeBox = "McNoticeBox";
	public static final String Mc_ObjType_McPage = "McPage";
	public static final String Mc_ObjType_McShapeBox = "McShapeBox";
	public static final String Mc_ObjType_McSoundBox = "McSoundBox";
	public static final String Mc_ObjType_McTextBox = "McTextBox";
	public static final String Mc_ObjType_McTvBox = "McTvBox";
	public static final String Mc_ObjType_McVideoBox = "McVideoBox";
	public static final String Mc_ObjType_Mcv = "Mcv";
	public static final String Mc_ObjType_Obj = "McObj";

	public static final String tag_mx = "mx";

	/**
	 * Index 7 repeats Sunday, so both 0 and 7 map to Sunday.
	 */
	public static final String[] wday = {"\u661f\u671f\u65e5", "\u661f\u671f\u4e00", "\u661f\u671f\u4e8c",
			"\u661f\u671f\u4e09", "\u661f\u671f\u56db", "\u661f\u671f\u4e94", "\u661f\u671f\u516d",
			"\u661f\u671f\u65e5"};
	public static final String[] wday2 = {"\u5468\u65e5", "\u5468\u4e00", "\u5468\u4e8c", "\u5468\u4e09",
			"\u5468\u56db", "\u5468\u4e94", "\u5468\u516d", "\u5468\u65e5"};
	public static final String[] wday3 = {"Sun", "Mon", "Tues", "Wed", "Thur", "Fri", "Sat", "Sun"};
	/**
	 * Index is day of month minus one: day 1 is index 0, day 31 is index 30.
	 */
	public static final String[] mday = {"1st", "2nd", "3rd", "4th", "5th", "6th", "7th", "8th", "9th", "10th", "11th",
			"12th", "13th", "14th", "15th", "16th", "17th", "18th", "19th", "20th", "21st", "22nd", "23rd", "24th",
			"25th", "26th", "27th", "28th", "29th", "30th", "31st"};
	/**
	 * Index 0 is January, through index 11 for December.
	 */
	public static final String[] mname = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sept", "Oct", "Nov",
			"Dec"};

	public static int mSelectBorderColor = Color.rgb(255, 0, 255);
	public static int mSelectFaceColor = Color.rgb(200, 128, 255);
	static Mcv mLoadMcv = null;
	static final int[] a60 = {2, 3, 4, 5, 6};
	static final int[] a30 = {2, 3, 5, 6};
	public static int mAutoNameMaxIdx = 0;

	public boolean isLoopPlaying;
	private boolean mDisableSyncPos;
	boolean mIsPassByTimeMs;
	public int m_mcvheight;
	public int m_mcvwidth;

	public int version = MCV_VERSION;
	public static final int MCV_VERSION = 101;
	
	public String rem = "";
	public String remedit = "";
	public String remtag = "";
	
	public String copystyle = "";
	public int winno = 0;
	public int m_mcvno = 0;//编号

	//=======同步的相关变量
	public int m_syncitemcount = 0;
	public sync.TCM_SyncFrame mCM_syncFrame = null;
	public sync.TSyncItem []m_syncitem = null;//同步项
	public ArrayList<McvPage> pagelist = new ArrayList<McvPage>();//页面列表
	
	//用于跟踪当前播放的时间
	public long beginPlayTick = 0;
	
	public boolean isDisableAutoSize = false;
	public boolean isSwapPageAni = true;//是否允许切换时动画
	public boolean isMcvAni = false;//当前MCV是否正在动画中
	
	public int prevBackColor = -15904826;
	
	public ArrayList<McvVar> varlist = new ArrayList<McvVar>();
	
	public String model = "";
	public String supportModel = "";
	//自动配色标记
	public int mIsAutoCopyFace = 0;
	public int mCopyFaceId = 0;
	public int mFaceTag = 0;
	
	//缩放
	public int scaledefault = 0;
	int scalemode = 0;
	public String scaleedit = "";
	
	//记录来自那个模板
	public String mbname = "";
	public String mbtype = "";
	public String oldmodel = "";
	public int mbver = 0;
	
	public int boxsize = 0;
	public McBoxSize boxsize3 = new McBoxSize();
	
	public boolean mbcrossface = false;
	
	public int needfbo = 0;
	
	public int defaultLookId = 0;//默认观察者
	
	public float zoomfont = 1.0f;
	
	public String keys = "";
	public String frommb = "";
	public int frommbstyle = 0;
	
	//========================================================================================
	//下面是运行时的数据
	//========================================================================================
	private String mcvDir = "";
	private String mcvXml = "";
	private int curpageno = -1;//当前显示的页
    private boolean isMcvEnd = false;
    private int isNeedMcvShot = 0;
    private long mcvEndTick = 0;
    private boolean mIsNeedStart = false;
    private boolean mIsNeedRelease = false;
    
    public int BeforePopupNo = -1;//弹出前的页面
    
    public McvSoundBox m_musicbox = null;//独立声音
    
    public long createTick = 0;

	private McvObj m_selectObj = null;
	boolean m_selectovered = false;//是否曾经选中过的了
	private McvLayer m_selectLayer = null;
	
	public boolean mIsNeedSameSyncPos = false;
	
    LedSet.TDrawOffset m_offset = new LedSet.TDrawOffset();
	
    private boolean mIsReleased = false;
    private boolean mIsReleasing = false;
    public McvDataSourceMgr mMcvDataSourceMgr = new McvDataSourceMgr();
    
    private int mNewPageNo = -1;
    private TSwapState mSwapState = TSwapState.swapNull;
    private long mLastMcvShotTick = 0;
    private long mSwapBeginFrameNo = 0;
    private long mSwapBeginTick = 0;
    private McvPage mShotPage = null;
    private PageAni.PageAniMode mSwapAni = PageAni.PageAniMode.aniPageNull;
    TsInfo mSwapTsInfo = new TsInfo();
	private int mSwapPauseFrame = 5;
    
    TGtRect mTmpRect = new TGtRect();
    TGtRect mTmpSrc = new TGtRect();
    Rect tmpRect = new Rect();
    PointF mTmpPoint = new PointF();
    boolean mIsInit1 = false;
    private TGtQuad mTmpQuad1 = new TGtQuad();
    private TGtQuad mTmpQuad2 = new TGtQuad();
    private TGtQuad mTmpQuad3 = new TGtQuad();
    SimpleMeshPool mMeshPool;//vbo池
    
    private boolean mIsOffset = false;
    private boolean IsGlobalPage = false;//是否有全局页面
    private OnStartedListener mOnStartedListener = null;
    
    public int crc = 0;

    public interface OnStartedListener {
    	void onstart();
    }
    
	static final int msg_UnitLayout = 101;
	static final int msg_UnitAdd = 102;
	static final int msg_UnitDeleteAll = 103;
	static final int msg_UnitDelete = 104;
	static final int msg_UnitClear = 105;
	static final int msg_UnitPos = 106;
	static final int msg_UnitShow = 107;
	static final int msg_UnitMoveToX = 108;//移动到某个位置
	static final int msg_UnitActive = 109;
	
	static final int msg_SetTexts = 20;
	
	static final int msg_setImageBoxData = 21;
	static final int msg_SetTextStyle = 22;
	static final int msg_SetText = 23;
	
	
	
	private int mSyncStartCount = 0;
	
	ArrayList<Integer> mSyncStartList = new ArrayList<Integer>();
	
	long mSyncStartTick = 0;
	long mSyncLastRecvTick = 0;
	long mSyncLastSendTick = 0;
    enum TSwapState{
    	swapNull,
    	swapWaitShot,
    	swapBegin,
    	swapEnd,
    }
    private boolean mIsWaitMcvEnd = false;
    private long mFirstMcvEndTick = 0;
    long mLastMcvEndTick = 0;
    long mMcvTimeLenMs = 0;
    private long mWaitMcvEntTimeOut = 300;
    int mShortTimeCount = 0;

    private boolean mIsShowPage = false;

    public int timertag = 0;
    private sync.TSyncPosMcv mSyncPosMcv = null;
    public TMessageBox msgbox = null;
    private TexCanvas mTexMessageBox = null;
    private boolean mIsNeedInitOffset = false;
    private int mNeedGotoPage = -1;
    private EglFBO mFBO = null;
    private long mShotTexTick = 0;
    LedSet.TDrawOffset mShotOffset = new LedSet.TDrawOffset();

    //单元相关
    ArrayList<Mcv> mUnitMcvList = new ArrayList<Mcv>();
    McvPage mUnitLayoutPage = null;
    int mCurUnitId = 0;
    ArrayList<TUnitInfo> mUnitList = new ArrayList<TUnitInfo>();
    public Queue<TMcvMsg> m_mcvMsgList = new LinkedList<TMcvMsg>();

    private TGtRect mSelectRect = new TGtRect();
    private McBoxMgr.ClickPos mClickPos = new McBoxMgr.ClickPos();
    private boolean mIsLockAniUpdate = false;
    private boolean mIsDiableDraw = false;
    
    @Override
    public void release(){
    	// Set first, so isReleasing() reports true for the whole teardown.
    	mIsReleasing = true;
    	sa.prt("mcv release :" + getMcvXml());
    	if(mTexMessageBox != null){
    		mTexMessageBox.release();
    		mTexMessageBox = null;
    	}
    	// stop() and the page releases hold the lock on this, so they do not overlap other code
    	// synchronized on this mcv.
    	synchronized (this) {    	
    		stop();
    		for(int i = 0; i < pagelist.size(); i++){
    			pagelist.get(i).release();
    		}    		
    	}
  	
    	if(m_musicbox != null) m_musicbox.release();
    	mIsReleased = true;
    	mIsNeedRelease = false;
    	m_isStarted = false;    
    	mSwapTsInfo.release();
    	if(mMeshPool != null){
    		mMeshPool.release();
    		mMeshPool = null;
    	}
    	// The global out effect is reset to 0, 0 when this mcv is released.
    	g.getMcBoxMgr().setOutEffect(0, 0);
    	
    	freeMcvFBO();
    }
    
    public boolean isReleased(){
    	return mIsReleased;
    }
       
    @Override
    public boolean isReleasing(){
    	// True both when a release is requested and while release() is running.
    	return mIsNeedRelease || mIsReleasing;
    }
    
    private long mResumeStateTick = 0;
    private int mResumeState = 0;

    int mSelectFaceId = 0;
    McBoxSize mNewSize = null;
    private boolean mIsTmpResize = false;
    private PointF pp1 = new PointF();
    private PointF pp2 = new PointF();
    private boolean mIsDemo1 = false;
    Map<String, String> newfileForUpload = new HashMap<String, String>();
    
    @Override
    public void update(){
    	// A resume request (state 1) runs resume() once and moves to state 2. The next update
    	// clears it to 0. Checking 2 before 1 keeps the resume from being repeated.
    	if(mResumeState == 2){
    		mResumeState = 0;
    		mResumeStateTick = sa.GetTickCount();
    	}
    	if(mResumeState == 1){
    		mResumeState = 2;
    		mResumeStateTick = sa.GetTickCount();
    		sa.dbg("resume once 2");
    		resume();
    	}else{
    		if(mIsPause) {
    			if(g.isInEdit()) {
    				updateForEditor();
    			}
        		return;
    		}
    	}
    	if(isNeedMcvShot == 1 || isNeedMcvShot == 2){
    		sa.dbg("found needmcvshot " + isNeedMcvShot);
    		// isNeedMcvShot is set to 3 whether or not onMcvEnd asks to wait. That way a shot
    		// request (1 or 2) triggers onMcvEnd only once.
    		mIsWaitMcvEnd = onMcvEnd();
    		if(mIsWaitMcvEnd){
    			sa.ps("d9:wait mcv end");
    			isNeedMcvShot = 3;
    			return;
    		}
    		isNeedMcvShot =3;
    	}
    	if(getCanvas() == null) return;
    	getCanvas().setCurMcv(this);
    	if(mNeedGotoPage >= 0){
    		int np = mNeedGotoPage;
    		// The request is cleared before the call, so a new request made during
    		// gotoPageInDrawThread is kept for the next update.
    		mNeedGotoPage = -1;
    		gotoPageInDrawThread(np);
    	}
    	if(mNewPageNo >= 0){
    		sa.ps("d9: newpage=%d", mNewPageNo);
    		if(mSwapState == TSwapState.swapWaitShot){
    			// A new page starts only once a fresh shot exists: the FBO must have a texture,
    			// and its shot tick must differ from the last used one. Otherwise the page change
    			// is retried on the next update.
    			if(mFBO.getFBOTexId() > 0 && mShotTexTick != mLastMcvShotTick){
    				if(g.ishead() || g.ismember()){
    					// Head and members must not start the new page before the agreed frame
    					// number, so synced players switch on the same frame. A standalone player
    					// just takes the current frame.
    					if(g.getFrameNo() < mSwapBeginFrameNo){//需要比前一帧大
    						sa.ps("d9:[%d] wait swapbeginno =%d", g.getFrameNo(), mSwapBeginFrameNo);
    						return;
    					}
    				}else{
    					mSwapBeginFrameNo = g.getFrameNo();
    				}
    				sa.ps("[%d]: get shot, show page %d", g.getFrameNo(), mNewPageNo);
    				mSwapState = TSwapState.swapBegin;    				
    				mSwapBeginTick = sa.GetTickCount();
    				startPage(mNewPageNo);
    				mNewPageNo = -1;
    			}
    		}
    		if(mSwapState != TSwapState.swapBegin){
    			sa.ps("[%d] curpage=%d next=%d  state=%s", g.getFrameNo(),
    					curpageno, mNewPageNo, mSwapState.toString());
    		}
    		
    		// While a page change is still pending, everything below is skipped. No messages,
    		// sources or pages are updated until the new page starts.
    		if(mNewPageNo >= 0){
    			return;
    		}
    	}
    	
    	//处理消息
    	procMcvMsg();
    	mMcvDataSourceMgr.update();
    	//全局的页面，不区分同步状态
    	for(int i = 0; i < pagelist.size(); i++){
    		if(pagelist.get(i).PlayTimeMode == TPlayTimeMode.pmGlobal){
    			pagelist.get(i).update();
    		}
    	}
    	if(m_musicbox != null) m_musicbox.update();
    	
    	// Waiting for the mcv-end callback is abandoned after mWaitMcvEntTimeOut ms (300) counted
    	// from mFirstMcvEndTick.
    	if(mIsWaitMcvEnd && sa.GetTickCount() - mFirstMcvEndTick > mWaitMcvEntTimeOut) mIsWaitMcvEnd = false;

		if(!mIsWaitMcvEnd){
			// Popups are handled only when unsynced, head or head-same. An opened opaque popup, or
			// one just opened here, stops the rest of the update, so the standard page does not
			// advance behind it.
			if(g.isSyncNull() || g.ishead() || g.isheadSame()){
				boolean isEnable = true;
				for(int i=0; i < pagelist.size(); i++){
					McvPage page = pagelist.get(i);
					if(page.PlayTimeMode == TPlayTimeMode.pmPopup){
						if(page.playstate == TPopState.ppOpened && page.transparent == false) isEnable = false;
						page.update();
						if(page.playstate == TPopState.ppNeedOpen && !page.isPlayCtrl){
							popupPage(page, i);
							isEnable = false;
						}
						if(page.playstate == TPopState.ppNeedClose && !page.isPlayCtrl){
							popdownPage(page);
						}
					}
				}
				if(isEnable == false) return;
			}
			
		}

    	
    	boolean isPageEnd = false;
    	//如果正在等待mcv回调，不走下面流程
    	
    	if(mIsWaitMcvEnd){
    		isPageEnd = false;
    	}else{
    		if(this.curpageno >= 0){
    			McvPage page = pagelist.get(curpageno);
		    	if(page.IsStdPage()){
		    		page.update();
		    		isPageEnd = page.isPlayEnd() && !page.isPlayCtrl;
		    		// A page with an effect is kept while the global out effect is still running.
		    		if(page.effect != 0 && g.getMcBoxMgr().inOutEffect()) isPageEnd = false;
		    	}	    	
    		}else {
    			// With no current page yet, the page counts as ended, so the first update picks a
    			// page to start.
    			isPageEnd = true;//第1次进来为true
    		}
    	}    	
    	
    	// Units are updated before the member return. Members update units but never pick the next
    	// page; that is left to the head.
    	updateUnit();
    	
    	if(g.ismember()){
    		
    		return;
    	}
    		
    	
    	if(g.isInEdit()) isPageEnd = false;//编辑器中不播放下一页
    	
    	if(isPageEnd && !g.ismemberSame()){
    		if(pagelist.size() > 1) sa.dbg("need new page!");
    		int preno = curpageno;
    		int nextno = -1;
    		boolean isEnableSwap = true;
    		if(pagelist.size() == 0) return;
    		if(curpageno >= 0 && !pagelist.get(curpageno).endByAni){
    			int playMcvMinSec = g.getMcsvr().getPlayMcvMinSec();//unit:sec
    			// Minimum play time is in seconds, counted from beginPlayTick. For example, 10
    			// gives 10000 ms before onMcvEnd may run. Pages that end by animation are not
    			// held.
    			if(playMcvMinSec > 0){
    				if(sa.GetTickCount() - beginPlayTick < playMcvMinSec*1000){
    					isEnableSwap = false;
    				}
    			}
    		}
    		
    		if (pagelist.size() == 1 && pagelist.get(0).IsStdPage()){
    			//只有1个页面
    			if(isEnableSwap){
    				// On this player, the first end of the page only requests a shot and returns.
    				// The top of a later update then calls onMcvEnd. Because isNeedMcvShot becomes
    				// 3 after that, this branch is not taken again.
    				if (g.getPlayer().is3128() && isNeedMcvShot == 0 
							&& g.isSyncNull()) {
    					isNeedMcvShot = 1;
    					return;//等待截图
    				}    				
    				mIsWaitMcvEnd = onMcvEnd();
    				if(mIsWaitMcvEnd) return; //等待一下再播放
    			}

				if(pagelist.size() == 0) {
					curpageno = 0;
					return;
				}
    			nextno = 0;
    		}
    		
    		else{	
    			
    			// No standard page after the current one means the list is wrapping around.
    			// onMcvEnd is called only if a standard page exists from index 0.
    			if(FindStdPage(curpageno+1, false) < 0){
    				if(FindStdPage(0, false) >= 0) {   
    					if(isEnableSwap){
    						if (g.getPlayer().is3128() && isNeedMcvShot == 0) {
    							isNeedMcvShot = 1;
    							return;//等待截图
    						}
    						mIsWaitMcvEnd = onMcvEnd();
    						if(mIsWaitMcvEnd) {
    							sa.dbg("d9c2");
    							return;
    						}
    					}

    				}    
    				
    				if(pagelist.size() == 0) return;
    			}
    			
    			nextno = FindStdPage(curpageno+1, true);
    				
    			// Both -1 means no standard page exists at all. Otherwise the search came back to
    			// the current page, and no switch is made.
    			if(nextno == curpageno){
    				if(curpageno == -1){
    					return;
    				}else
    				{
    					nextno = -1;
    				}
    			}
    			sa.ps("d9c3");
    		}			        		
    		
    		if(nextno >= 0 && nextno < pagelist.size()){
    			// A loop-play page (or any page in the editor) that is already current is not
    			// restarted. Only its end-animation flag is cleared. Other pages are always
    			// entered again.
    			if(pagelist.get(nextno).isLoopPlayPage() || g.isInEdit()){
    				if(nextno != preno){
    					sa.ps("next page! cur=" + nextno);
    					gotoPageInDrawThread(nextno);
    					
    				}else{
    					if(this.curpageno >= 0) pagelist.get(curpageno).mIsEndAni = false;
    					curpageno = nextno;
    				}
    				
    			}
    			else gotoPageInDrawThread(nextno);
    		}
    	}
    }
    
    public Mcv(){
    	super();
    	// The inherited mcv field points to this object itself.
    	mcv = this;
    	objtype = Mc_ObjType_Mcv;
    	mCM_syncFrame = new sync.TCM_SyncFrame();
    	// This is the same array as the sync frame's items, so writes to m_syncitem go straight
    	// into mCM_syncFrame.
    	m_syncitem = mCM_syncFrame.frame.item;
    	createTick = sa.GetTickCount();
    	mIsNeedSameSyncPos = true;
    }
}

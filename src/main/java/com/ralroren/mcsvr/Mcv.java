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
import com.ralroren.mcsvr.sync.TSyncItem;
import com.ralroren.mcsvr.sync.TSyncItemType;
import com.ralroren.mcsvr.sync.TSyncPosInfo;
import com.ralroren.mcsvr.sync.TSyncPosItem;
import com.ralroren.mcsvr.sync.TSyncResState;
import android.util.Xml;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import android.graphics.Point;
import android.graphics.RectF;
import java.io.InputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.xmlpull.v1.XmlSerializer;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.MediaPlayer;
import java.util.Date;
import android.graphics.BitmapFactory;
import java.io.File;
import java.nio.ByteBuffer;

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
    	// A resume request (state 1) runs resume() once and moves to state 2. Once 300 ms have
    	// passed, state 2 is cleared to 0 and the mcv is paused again. Checking 2 before 1 keeps
    	// the resume from being repeated.
    	if(mResumeState == 2 && sa.GetTickCount() - mResumeStateTick > 300){
    		mResumeState = 0;
    		mResumeStateTick = sa.GetTickCount();
    		pause();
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

	public int getMcvNo(){
		return m_mcvno;
	}

    /**
     * Switches page from the draw thread. In edit mode the page starts at once with no animation.
     * Otherwise, when animation is on and an FBO exists, the old page is paused (not stopped) and
     * the swap waits for a shot of it.
     */
    public void gotoPageInDrawThread(int pageNo){
        if( g.isInEdit() ) {
            mNewPageNo = -1;
            startPage(pageNo);
            return;
        }
        // Holds the same lock as draw(), so a page switch never interleaves with a frame.
        synchronized (this) {
            sa.ps("d9: goto page " + pageNo);
            // An out-of-range page number leaves no current page, so draw1 draws no standard page.
            if( pageNo < 0 || pageNo >= pagelist.size() ){
                curpageno = -1;
                return;
            }

            if( mFBO == null ) {
                initMcvFBO();
            }
            McvPage pg = pagelist.get(pageNo);
            // If the FBO could not be created, this falls through to an immediate start without
            // animation.
            if( isSwapPageAni && mFBO != null ) {
                if (curpageno >= 0) {
                    mShotPage = pagelist.get(curpageno);
                    {
                        sa.ps( "gotopage:do pause");
                        pagelist.get(curpageno).pause();
                    }
                    mSwapAni = mShotPage.pageAni;
                    if( mSwapAni == PageAni.PageAniMode.aniPageTransFile ){
                        // A transition-file animation with no file name falls back to aniPageNull.
                        if(mShotPage.tsfile != null &&
                                mShotPage.tsfile.length() != 0) {
                            mSwapTsInfo.setTsfile(mShotPage.tsfile);
                        }else{
                            mSwapAni = PageAni.PageAniMode.aniPageNull;
                        }
                    }
                } else {
                    mShotPage = null;
                    mSwapAni = PageAni.PageAniMode.aniPageNull;
                }
                if( g.ishead() ){
                    sa.ps("d9:[%d] send page[%d] sync ", g.getFrameNo(), pg.pageno);
                    pg.sendStartSync(); //整机发送同步
                }
                mSwapTsInfo.reset();

                mNewPageNo = pageNo;
                //截屏
                mLastMcvShotTick = mShotTexTick;
                mSwapState = TSwapState.swapWaitShot;

                // The swap begin frame is set only on head or member devices. Elsewhere it keeps
                // its previous value.
                if( g.ishead() || g.ismember()){
                    mSwapBeginFrameNo = g.getFrameNo() + 3;
                    sa.ps("d9:[%d] wait swap %d",  g.getFrameNo() , mSwapBeginFrameNo);
                }

            }else{
                pg.startSync();
                startPage(pageNo);
            }
        }
    }


    /**
     * Makes pageNo the current page. A loop-play page that is already current is only resumed if
     * paused, never restarted. The previous page is stopped and released unless it is paused with
     * isKeepPause set.
     */
    private void startPage(int pageNo){
        if (pageNo < 0 || pageNo >= pagelist.size() ){
            curpageno = -1;
            return;
        }else if( curpageno == pageNo && pagelist.get(curpageno).isLoopPlayPage() ){
            sa.ps("Found page isplay " + curpageno);
            if( pagelist.get(curpageno).mIsPause){
                sa.ps("Found Page is pause, resume it!");
                pagelist.get(curpageno).resume();
            }
            return;
        }else{
            //停掉之前的页
            //保持暂停的页，不能停止
            if( curpageno >= 0 && curpageno != pageNo ){
                McvPage prePg = pagelist.get(curpageno);
                if( prePg.mIsPause && prePg.isKeepPause ){
                    sa.ps("--------- Keep Pause :" + prePg.Name );
                }else {
                    prePg.stop();
                    prePg.release();
                }
            }
            curpageno = pageNo;
            pagelist.get(curpageno).start();
            return;
        }
    }
	@Override
	public void draw(){
        sa.glerr(101);
        synchronized (this) {
            if( !mIsDiableDraw) {
                draw1();
            }
        }
        sa.glerr(102);
        // State 2 pauses this object once 300 ms have passed since mResumeStateTick, then resets
        // the state to 0.
        if( mResumeState == 2 ){
            long curTick = sa.GetTickCount();
            if( curTick - mResumeStateTick > 300){
                mResumeState = 0;
                mResumeStateTick = sa.GetTickCount();
                pause();
            }
        }
    }
    /**
     * Draw order fixes layering: current standard page, global pages, opened popups, music box,
     * message box, swap animation, then the edit selection on top.
     */
    protected void draw1(){

        if( mIsNeedInitOffset ) {
            mIsNeedInitOffset = false;
            InitOffset();
        }
        // Runs once, on the first draw. Edit-app mode (mcboxtype 0) and needfbo 2 resize FBO1 to
        // the mcv size only when it differs. Any other nonzero needfbo only creates FBO1 if none
        // exists, keeping its current size.
        if( !mIsInit1 ){
            mIsInit1 = true;
            if( g.isInEditApp() && McBoxMgr.mcboxtype ==McBoxMgr.BOXTYPE_MC100 ){
                if( g.getPlayer().getFBO1Width() !=  m_mcvwidth ||
                        g.getPlayer().getFBO1Height() !=  m_mcvheight ) {
                    g.getPlayer().initFBOParam1(m_mcvwidth, m_mcvheight, LedSet.TMcvFillMode.emFillNull);
                    g.getPlayer().initFBO1();
                }
            }else if( needfbo != 0 ){
                sa.ps( "Found need fb1");
                if( needfbo == 2 ){
                    if( g.getPlayer().getFBO1Width() !=  m_mcvwidth ||
                            g.getPlayer().getFBO1Height() !=  m_mcvheight ) {
                        g.getPlayer().initFBOParam1(m_mcvwidth, m_mcvheight, LedSet.TMcvFillMode.emFillNull);
                        g.getPlayer().initFBO1();
                    }
                }else {
                    if (g.getPlayer().getFBO1() == 0 &&
                            !g.getPlayer().initFBO1()) {
                        sa.ps("init fb1 failed!");
                    }
                }
            }
        }

        if( getCanvas() == null )
            return;
        getCanvas().setCurMcv( this );

        //如果当前为页对象，则画当前页
        McvPage curPage = GetCurPage();
        if( curPage != null && curPage.IsStdPage() ){
            curPage.draw();
        }

        // A current page with IsHideGlobal set hides every pmGlobal page.
        if( curPage == null || !curPage.IsHideGlobal ) { //绘制公共页
            for (int i = 0; i < pagelist.size(); i++) {
                if (pagelist.get(i).PlayTimeMode == TPlayTimeMode.pmGlobal ) {
                    pagelist.get(i).draw();
                }
            }
        }

        //绘制弹出页
        for( int i = 0 ; i < pagelist.size(); i ++ ){
            if( pagelist.get(i).PlayTimeMode == TPlayTimeMode.pmPopup && pagelist.get(i).playstate == TPopState.ppOpened ) {
                pagelist.get(i).draw();
            }
        }

        if( m_musicbox != null ) {
            m_musicbox.draw();
        }
        if( msgbox != null ){
            if( msgbox.state == 1 ){
                DrawMessageBox();
            }
        }
        if( mSwapState == TSwapState.swapBegin ){
            PageAni.PageAniMode ani = mSwapAni;
            float per = 0;
            // Swap progress: for the first mSwapPauseFrame frames after mSwapBeginFrameNo, per
            // stays 1 and the old page's shot covers the screen. After that per falls linearly.
            // E.g. with a pause of 5 and 40 frames, di_time 10 gives per = 1 - 10/40 = 0.75, and
            // di_time 40 ends the swap.
            if( (g.getFrameNo() - mSwapBeginFrameNo ) > mSwapPauseFrame ) {
                int max_frame = 40;
                if (mSwapAni == PageAni.PageAniMode.aniPageTransFile) {
                    // A transition file with framecount 0 ends the swap on the first frame past
                    // the pause.
                    max_frame = mSwapTsInfo.framecount;
                }

                if (mSwapAni == PageAni.PageAniMode.aniPageNull) {
                    mSwapState = TSwapState.swapEnd;
                } else {
                    long di_time = g.getFrameNo() - mSwapBeginFrameNo - mSwapPauseFrame;
                    if (di_time >= 0) {
                        if (di_time >= max_frame) {
                            mSwapState = TSwapState.swapEnd;
                            sa.ps("d9: swapend.");
                        } else {
                            per = 1.0f - (int) (di_time % max_frame) / (float) max_frame;
                        }
                    } else {
                        per = 1;
                    }
                }
            }else{
                per = 1;
            }


            // Brightness is forced to full only while the shot is drawn, and the previous value is
            // restored, so the next frame sees the same setting.
            float oldBright = g.getBright();
            g.getPlayer().setBright(1.0f, false);
            drawPageAni(ani, per);
            g.getPlayer().setBright(oldBright, false);
        }


        if( g.isInEdit() ){
            if( m_selectovered && m_selectObj != null  ){
                if( !m_selectObj.objtype.equals("McShapeBox")) {
                    m_selectObj.draw();
                }
            }
            drawSelect();
        }
    }


    /**
     * Draws the old page's shot over the new page. fra 0 draws nothing, and so does a missing FBO
     * texture.
     */
    void drawPageAni(PageAni.PageAniMode ani, float fra){
        if( fra == 0 ){
            return;
        }
        if( mFBO==null || mFBO.getFBOTexId()== 0){
            return;
        }
        getCanvas().setClipRect(null);
        g.getPlayer().getMcvRender().setZEnable(false);

        int texrot = 0;
        if( mSwapAni == PageAni.PageAniMode.aniPageTransFile ){ //"转场文件"
            if( mSwapTsInfo.framecount > 0 ) {
                // curframeno is clamped to the last frame, so extra draws hold the final mask. It
                // then advances by one per call.
                if( mSwapTsInfo.curframeno >= mSwapTsInfo.framecount ){
                    mSwapTsInfo.curframeno = mSwapTsInfo.framecount - 1;
                }
                mSwapTsInfo.calcAuv();
                mSwapTsInfo.curframeno++;
                // indexOf > 0 means a marker at position 0 of the file name is not matched.
                if( mSwapTsInfo.getTsfile().indexOf("[C") > 0 &&
                        mSwapTsInfo.getTsfile().indexOf("[C2]") > 0){ //旋转的转场
                    texrot = 3;
                }
            }
        }

        if( g.getPlayer().isMcBox() ) {
            McBoxModel bmdl = McvPlayer.mMcBoxMgr.model_box;
            McBoxModel mmdl = McvPlayer.mMcBoxMgr.model_mcv;
            for (int j = 0; j < bmdl.faces.size(); j++) {
                McBoxModel.FaceInfo face = bmdl.faces.get(j);
                // Only outer faces whose mcv face has rot 0 are drawn. Each is clipped to its own
                // rectangle in mcv pixels.
                if (face.isOutFace()) {
                    McBoxModel.FaceInfo mface = mmdl.findFace(face.id);
                    if (mface == null || mface.rot != 0) {
                        continue;
                    }
                    McvPlayer.mMcBoxMgr.getMcvRectUV(mface, mTmpSrc);
                    mTmpRect.set(mTmpSrc);
                    mTmpRect.mul(m_mcvwidth, m_mcvheight);
                    getCanvas().setClipRect(mTmpRect);
                    mTmpSrc.insy1();
                    int rot = 0;
                    if (texrot == 3) {
                        mTmpQuad1.set( mTmpRect );
                        if( ani == PageAni.PageAniMode.aniPageTransFile ){ //"转场文件"
                            switch ( mface.id ){
                                case McBoxMgr.FACE_L:
                                    rot = 270;
                                    break;
                                case McBoxMgr.FACE_T:
                                    rot = 180;
                                    break;
                                case McBoxMgr.FACE_D:
                                    rot = 180;
                                    break;
                                case McBoxMgr.FACE_F:
                                    rot = 270;
                                    break;
                            }
                        }
                    }
                    drawPageAni(ani, fra, mTmpRect, mTmpSrc,  rot);

                }
            }
        }else{
            mTmpRect.setWH(0,0,m_mcvwidth, m_mcvheight);
            g.getPlayer().getCanvas().getOutRect(mTmpRect);
            // V runs from 1 at the top to 0 at the bottom, because GL framebuffer texture rows
            // start at the bottom.
            mTmpSrc.set(0, 1, 1, 0);
            drawPageAni(ani, fra, mTmpRect, mTmpSrc, 0);
        }
    }

    //参数 rot : 转场纹理顺时针旋转的角度
    void drawPageAni(PageAni.PageAniMode ani, float fra, TGtRect dstrect, TGtRect srcRect, int rot ){
        int texid = mFBO.getFBOTexId();
        if( !g.getPlayer().isDrawAll(  )){
            dstrect.move(g.getPlayer().getCanvas().getBorderOffsetX() , 0);
        }

        // rate is how far the old page has gone. For example, fra 0.75 on a 1920-wide rect gives
        // rate 0.25, and aniPageMoveLeft shifts it by -480.
        float rate = 1 - fra;

        boolean isDraw = false;

        switch (ani){
            case aniPageNull:
                g.getPlayer().getMcvRender().drawRect(texid, dstrect, srcRect, 0);
                break;
            case aniPageLeft:
                g.getPlayer().getMcvRender().setDrawPage(rate);
                g.getPlayer().getMcvRender().drawRect(texid, dstrect, srcRect, 0);
                g.getPlayer().getMcvRender().closeDrawPage();
                break;
            case aniPageUp:
                g.getPlayer().getMcvRender().setDrawPageUp(rate);
                g.getPlayer().getMcvRender().drawRect(texid, dstrect, srcRect, 0);
                g.getPlayer().getMcvRender().closeDrawPage();
                break;
            case aniPageDanRuDanChu:
                g.getPlayer().getMcvRender().drawRectAlpha(texid,dstrect,srcRect,3,fra);
                break;
            case aniPageMoveLeft:
                dstrect.move(- rate * dstrect.width(), 0);
                g.getPlayer().getMcvRender().drawRect(texid, dstrect, srcRect, 0);
                break;
            case aniPageMoveRight:
                dstrect.move( rate * dstrect.width(), 0);
                g.getPlayer().getMcvRender().drawRect(texid, dstrect, srcRect, 0);
                break;
            case aniPageMoveUp:
                dstrect.move( 0, -rate * dstrect.height());
                g.getPlayer().getMcvRender().drawRect(texid, dstrect, srcRect, 0);
                break;
            case aniPageMoveDown:
                dstrect.move( 0, rate * dstrect.height());
                g.getPlayer().getMcvRender().drawRect(texid, dstrect, srcRect, 0);
                break;
            case aniPageTransFile: //"转场文件"
            {
                isDraw = false;
                if (mSwapTsInfo.getTsfile().length() > 0) {
                    // texid 0 means the mask is not loaded yet. It is created once per loaded
                    // file, and on failure it stays 0 and is retried on the next draw.
                    if (mSwapTsInfo.texid == 0) {
                        String fname = getMediaFile( mSwapTsInfo.getTsfile(),
                                getDir());
                        if( fname.length() > 0 ) {
                            mSwapTsInfo.texid = g.getEglHelper().createTextureByBmp(fname);
                        }
                    }
                    if (mSwapTsInfo.texid > 0) {
                        isDraw = true;
                        if( rot != 0 ){
                            mTmpQuad1.set(dstrect);
                            mTmpQuad2.set(srcRect);
                            mTmpQuad3.set(mSwapTsInfo.auv);
                            mTmpQuad3.RotCW(rot);
                            g.getPlayer().getMcvRender().drawMsk(texid, mTmpQuad1, mTmpQuad2, mSwapTsInfo.texid, mTmpQuad3, 1, true, false);
                        }else {
                            g.getPlayer().getMcvRender().drawMsk(texid, dstrect, srcRect, mSwapTsInfo.texid, mSwapTsInfo.auv, 1, true, false, 3);
                        }
                    }
                }
                // With no usable mask texture, the shot is drawn unmasked so the old page still
                // covers the screen.
                if( !isDraw ){
                    g.getPlayer().getMcvRender().drawRect(texid, dstrect, srcRect, 0);
                }
            }
            break;
            default:
                break;
        }

    }


    @Override
    public void updateTex() {
		for( int i = 0 ; i < pagelist.size(); i ++ ){
			pagelist.get(i).updateTex();
		}
	}

	public McvPage addpage(){
		// The new page's number equals its index in pagelist.
		McvPage p = new McvPage(this, pagelist.size());
		pagelist.add(p);
		return p;
	}
	

	public McvObj findObj(sync.TSyncItem item) {
		if( item.type != sync.TSyncItemType.emMcvObj.ordinal() && 
				item.type != sync.TSyncItemType.emMcvItem.ordinal() && 
				item.type != sync.TSyncItemType.emMcvSubItem.ordinal() ){
			return null;
		}
		// Returns null for wrong item types or page and object numbers past the end of their
		// lists.
		if( item.pageno >= pagelist.size() ){
			return null;
		}
		if( item.objno >= pagelist.get(item.pageno).objlist.size() ){
			return null;
		}
		return pagelist.get(item.pageno).objlist.get(item.objno);
	}
	
	public McvItem findItem(sync.TSyncItem item) {
		if( item.type != sync.TSyncItemType.emMcvItem.ordinal() )
			return null;
		McvObj obj = findObj(item);
		if( obj == null ){
			return null;
		}
		//如果有同步对象，则从同步对象中找
		if( obj.getSyncObj() != null ){
			obj = obj.getSyncObj() ;
		}
		return obj.getItem(item.itemno);
	}
	public McvItem findSubItem(sync.TSyncItem item) {
		if( item.type != sync.TSyncItemType.emMcvSubItem.ordinal() )
			return null;
		McvObj obj = findObj(item);
		if( obj == null ){
			return null;
		}
		//如果有同步对象，则从同步对象中找
		if( obj.getSyncObj() != null ){
			obj = obj.getSyncObj() ;
		}
		McvObj subobj = obj.getSubObj(item.itemno);
		if( subobj == null ){
			return null;
		}
		return subobj.getItem(item.subno);
	}


	/** 查找名称为*的页 */
	public int findPage( String pagename ){
		for( int i = 0 ; i < pagelist.size(); i ++ ){
			if( pagelist.get(i).Name.equals(pagename) ){
				return i;
			}
		}
		for( int i = 0 ; i < pagelist.size(); i ++ ){
			int no = pagelist.get(i).Name.indexOf('(');
			if( no >= 0 ){
				if( pagelist.get(i).Name.substring(0,no).equals(pagename) ){
					return i;
				}
			}
		}
		return -1;
	}

	public void addSyncItem( sync.TSyncItem item ){
		synchronized (this) {
			// Holds at most 128 items. m_syncitem must be allocated with at least that length
			// before the first call, and extra items are logged and dropped.
			if (m_syncitemcount < 128) {
				m_syncitem[m_syncitemcount] = item;
				m_syncitemcount++;
			} else {
				sa.ps("BAD ITEM COUNT !!!!!!");
			}
		}
		sa.ps("d9:add end");
	}

	/**
	 * Items for other mcv numbers are ignored. A member applies the head's states, and a head
	 * collects member states. A device that is both does both.
	 */
	public void onRecvSyncFrame( sync.TCM_SyncFrame frame , String from ){
		if(frame.frame.itemcount == 0 ){
			return;
		}
		synchronized (this){
			//接收到整机帧同步
			if( g.ismember() ){
				for( int i = 0 ; i < frame.frame.itemcount; i ++ ){
					sync.TSyncItem item = frame.frame.item[i];
					if( item.mcvno != m_mcvno ){
						continue;
					}
					sa.ps( "[%d]Recv head sync type=%s objno=%d item =%d sub=%d state=%s " ,
							g.getFrameNo(), item.getTypeName() , item.objno,
							item.itemno, item.subno, item.getStateName());
					setSyncState(item);
				}
			}
			//接收到其他帧同步
			if( g.ishead() ){
				for( int i = 0 ; i < frame.frame.itemcount; i ++ ){
					sync.TSyncItem item = frame.frame.item[i];
					if( item.mcvno != m_mcvno ){
						continue;
					}
					onRecvMemberState(item);
				}
			}
		}
	}

	
	public void setSyncState(TSyncItem item) {
		
		// The type is checked before indexing values(). An unknown type is ignored instead of
		// throwing.
		if (item.type >= TSyncItemType.values().length) {
			return;
		}
		McvItem item0;
		TSyncItemType type = TSyncItemType.values()[item.type];
		switch (type) {
		case emMcv:
			 TSyncResState state = sync.toResState(item.state);
			 if (state == TSyncResState.stObjStart){
				 
			 }
			break;
		case emMcvItem:
			item0 = findItem(item);
			if (item0 != null) {
				if (item.is(TSyncResState.stObjStart)){
					sa.ps("d9: recv item start !!!!!");
					item0.parent.showitem(item.itemno, 0);
				}else {
					item0.setResState(sync.toResState(item.state));
				}
			}
			break;
		case emMcvObj:
			if (sync.toResState(item.state) == TSyncResState.stObjStart){
				sa.ps("d9: recv obj start !!!!!");
				findObj(item).start();
			}
			break;
		case emMcvPage:
			if (sync.toResState(item.state) != TSyncResState.stObjStart){
				break;
			}
			// A popup page opens over the current page. Any other page, including an out-of-range
			// number, closes the popup and switches pages on the draw thread.
			if (item.pageno>=0 && item.pageno < pagelist.size() && pagelist.get(item.pageno).PlayTimeMode == TPlayTimeMode.pmPopup){
				popupPage(pagelist.get(item.pageno), item.pageno);
			}else {
				this.closePopup();
				sa.ps("d9:[%d]recv head gotopage ", g.getFrameNo(),item.pageno);
				this.gotoPageInDrawThread(item.pageno);
			}
			break;
		case emMcvSubItem:
			item0 = findSubItem(item);
			if (item0 != null) {
				if (item.is(TSyncResState.stObjStart)){
					sa.ps("d9: recv subitem start !!!!!");
					item0.parent.showitem(item.subno, 0);
				}else {
					item0.setResState(sync.toResState(item.state));
				}
			}
			break;
		default:
			break;
		}
	}


	public void onRecvMemberState(TSyncItem item) {
		synchronized(this){
		switch (sync.toItemType(item.type)) {
		case emMcv:
			break;
		case emMcvItem:
			McvItem item0 = findItem(item);
			if (item0 == null)
				return;
			// The state is checked before indexing values(). An unknown state returns without
			// touching anything.
			if (item.state >= TSyncResState.values().length)
				return;
			TSyncResState state = TSyncResState.values()[item.state];
			switch (state) {
			case stResBmpOk:
				item0.recvMemberResBmpOk();
				break;
			case stResTexOk:
				item0.recvMemberResTexOk();
				break;
			case stResFail:
				item0.setResState(TSyncResState.stResAllFail);
				break;
			}
			// falls through to the sub item and object handling
		case emMcvSubItem:
			item0 = findSubItem(item);
			if (item0 == null)
				return;
			if (item.state >= TSyncResState.values().length)
				return;
			state = TSyncResState.values()[item.state];
			switch (state) {
			case stResBmpOk:
				item0.recvMemberResBmpOk();
				break;
			case stResTexOk:
				item0.recvMemberResTexOk();
				break;
			case stResFail:
				item0.setResState(TSyncResState.stResAllFail);
				break;
			}
			// falls through to the object handling
		case emMcvObj:
			McvObj obj = findObj(item);
			if (obj == null){
				return;
			}
			// A play-end report only counts for the current page. Late reports from a page already
			// left are ignored.
			if (item.state == TSyncResState.stObjPlayEnd.ordinal() && item.pageno == curpageno){
				obj.setPlayEnd(true);
			}
			break;
		}

		}
	}

	public void clearSyncItem()
	{
		synchronized (this){
			if (m_syncitemcount != 0)
			{
				m_syncitemcount = 0;
			}
		}
	}
	
	
	@Override
	public void checkUpdateTex()  {
		for (int i = 0; i < pagelist.size(); i++) {
			McvPage page = pagelist.get(i);
			for (int j = 0; j < page.objlist.size(); j++) {
				McvObj obj = page.objlist.get(j);
				// An object with a sync counterpart updates the counterpart's texture instead.
				if (obj.getSyncObj() != null) {
					obj = obj.getSyncObj();
				}
				obj.checkUpdateTex();
			}
		}
	}
	
	public String getDir(){
		return mcvDir;
	}

	public String getMcvName(){
		return McFileUtils.getMcvNameByXml(mcvXml);
	}
	public String getMcvXml(){
		return mcvXml;
	}
	public void setMcvXml(String xml){
		mcvXml = xml;
		// The directory is derived from the xml file's path.
		mcvDir = McFileUtils.pather( McFileUtils.GetFilePath(xml) );
	}

	public void setMcvDir(String xml){
		mcvDir = McFileUtils.pather(xml);
	}
	
	/**
	 * Computes the draw offset for this Mcv. It resets to the identity offset first, so an early
	 * false return leaves drawing unshifted and unscaled. It returns true only when the final
	 * offset is not identity.
	 */
	public boolean InitOffset() {
		sa.ps("init offset !!");
		mIsNeedInitOffset = false;
		mIsOffset = false;
		m_offset.set(0, 0, 1, 1);
		
		int AreaWidth = m_mcvwidth;
		int AreaHeight = m_mcvheight;
		
		g.getBoxNo();
		LedSet.TLedSet ledset = McvPlayer.getPlayer().getLedSet();
		LedSet.TSyncBoxSet boxset = g.getBoxSet();
		
		if (ledset==null) {
			return false;
		}
		LedSet.TMcvFillMode fillmode = ledset.defaultFillMode;
		
		if (isDisableAutoSize){
			fillmode = LedSet.TMcvFillMode.emFillNull;
		}
		LedSet.TWinSet win = null;
		
		// m_mcvno is a 1-based index into winset. A value of 0 or less, or one past the list, uses
		// a full-area window instead: all-LED size first, then the box set size, then the canvas
		// size.
		if (ledset.winset==null || m_mcvno <= 0 || ledset.winset.size() < m_mcvno) {
			win = new LedSet.TWinSet();
			if (ledset.AllLedWidth != 0) {
				win.set(0, 0, ledset.AllLedWidth, ledset.AllLedHeight, fillmode);
			} else if (boxset != null) {
				win.set(0, 0, (int) boxset.width, (int) boxset.height, fillmode );
			} else {
				win.set(0, 0, g.getPlayer().getCanvasWidth(),
						g.getPlayer().getCanvasHeight(), fillmode);
			}
		} 
		else {
			win = ledset.winset.get(m_mcvno - 1);
		}
		
		if (win.width==0 || win.height==0){
			return false;
		}
		LedSet.TDrawOffset offset0 = new LedSet.TDrawOffset();
		TGtRect rect = new TGtRect();
		switch (win.fillmode) {
		case emFillNull:
			rect.setWH(left, top, AreaWidth, AreaHeight);
			break;
		case emFillParent:
			rect.setWH(0, 0, win.width, win.height);
			break;
		// Letterbox fit that keeps the aspect ratio. For a 1920x1080 area in a 1000x1000 window,
		// 1920000 > 1080000, so W = 1000 and H is about 562. That gives a top of about 218 and a
		// scale of about 0.52.
		case emFillCenter:
			float W, H;
			if (AreaWidth * win.height > AreaHeight * win.width) {
				W = win.width;
				H = AreaHeight * win.width / AreaWidth;
			} else {
				H = win.height;
				W = AreaWidth * win.height / AreaHeight;
			}
			rect.setWH((win.width - W) / 2, (win.height - H) / 2, W, H);
			break;
		}
		// A zero area width would divide by zero, so the scale stays 1.
		if (AreaWidth == 0) {
			offset0.sx = 1;
			offset0.sy = 1;
		} else {
			if (g.isDrawAll()) {
				if (win.fillmode == LedSet.TMcvFillMode.emFillNull) {
					offset0.sx =  1;
					offset0.sy =  1;
				} else {
					if (boxset != null && boxset.isuseOff2) {
						float W2 = ledset.AllLedWidth;
						float H2 = ledset.AllLedHeight;
						offset0.sx = W2 / AreaWidth;
						offset0.sy = H2 / AreaHeight;
					} else {
						float CW2 = g.getPlayer().getCanvasWidth();
						float CH2 = g.getPlayer().getCanvasHeight();
						offset0.sx = CW2 / AreaWidth;
						offset0.sy = CH2 / AreaHeight;
					}
				}
			} else {
				offset0.sx =  rect.width() / AreaWidth;
				offset0.sy =  rect.height() / AreaHeight;
			}
		}
		
		offset0.dx = rect.left;
		offset0.dy = rect.top;
		
		LedSet.TDrawOffset offset1 = new LedSet.TDrawOffset();
		offset1.sx = 1;
		offset1.sy = 1;
		offset1.dx = win.left;
		offset1.dy = win.top;
		
		if (!g.isMcNet()){
			// A nonzero lock width scales the window by virtual/lock size. For example, virtual
			// 1920 over lock 960 gives 2.
			if (g.getMcsvr().getLockWidth() != 0) {
				offset1.sx = g.getMcsvr().getVirtualWidth()
						/ (float) g.getMcsvr().getLockWidth();
				offset1.sy = g.getMcsvr().getVirtualHeight()
						/ (float) g.getMcsvr().getLockHeight();
			} else {
				offset1.sx = 1;
				offset1.sy = 1;
			}
		}
		
		LedSet.TDrawOffset offset = new LedSet.TDrawOffset();
		// The translation is the fill-rect origin plus the window origin plus the box shift. When
		// not drawing everything, a box without isuseOff2 subtracts its own left/top so each box
		// draws only its own part.
		if (boxset != null && !g.isDrawAll()) {
			if (boxset.isuseOff2) {
				offset.dx = offset0.dx  + win.left
						+ boxset.mcvleft2;
				offset.dy = offset0.dy  + win.top
						+ boxset.mcvtop2;
			} else {
				offset.dx = offset0.dx  + win.left
						- boxset.left;
				offset.dy = offset0.dy  + win.top
						- boxset.top;
			}
			offset.sx = offset0.sx * offset1.sx;
			offset.sy = offset0.sy * offset1.sy;
		} else {
			if (boxset != null && boxset.isuseOff2) {
				offset.dx = offset0.dx  + win.left
						+ boxset.mcvleft2;
				offset.dy = offset0.dy  + win.top
						+ boxset.mcvtop2;
			} else {
				offset.dx = offset0.dx  + win.left;
				offset.dy = offset0.dy  + win.top;
			}
			offset.sx = offset0.sx * offset1.sx;
			offset.sy = offset0.sy * offset1.sy;
		}
		m_offset.set(offset);
		if (offset.dx != 0 || offset.dy != 0 || offset.sx != 1 || offset.sy != 1) {
			mIsOffset = true;
		}
		return mIsOffset;
	}

	public LedSet.TDrawOffset getOffset() {
		return m_offset;
	}
	
	public void setOffset(LedSet.TDrawOffset drawOff){
		if (drawOff != null) {
			m_offset = drawOff;
			mIsOffset = m_offset.isOffset();
		}
		else {
			m_offset = new LedSet.TDrawOffset();
			mIsOffset = false;
		}
	}


	public boolean isOffset() {
		return mIsOffset;
	}
	
	public void setOnStartedListener(OnStartedListener l){
		mOnStartedListener = l;
	}

	/**
	 * Outside the draw thread this only flags the start. The actual start() happens later on the
	 * draw thread.
	 */
	public void startInDrawThread(){
		sa.dbg("start in drawthread");
		if (g.isInDrawThread()){
			start();
		}else {
			// wait for start
			mIsNeedStart = true;
		}
	}
	@Override
	public boolean start() {
		sa.ps("[%d]----------------Mcv Start ---------------------",
				g.getFrameNo());
		EglHelper.isMcvStart = true;
		checkDemo1();
		playpass = 0;

		g.getMcsvr().docmd(9011, 0, 0, null);

		beginPlayTick = sa.GetTickCount();

		m_isStarted = true;
		mIsReleased = false;
		mIsReleasing = false;
		
		mIsNeedStart = false;
		
		// A paused Mcv that resumes successfully returns here and skips box, page and offset
		// setup.
		if (mIsPause) {
			resume();
			if (isStartOk()){
				return true;
			}
		}


		if (isNeedInitMcBox()) {
			if (!initMcBoxMgr(mIsAutoCopyFace, mCopyFaceId, mFaceTag)) {
				sa.ps("INIT MCBOX ERROR");
				return false;
			}
		} else {
			g.getMcBoxMgr().initMC100(g.getPlayer().getLedSet(), getMcv());
		}
		
		mNewPageNo = -1;
		mNeedGotoPage = -1;
		mSwapState = TSwapState.swapNull;

		
		sa.ps(getMcvXml());
		
		// The box manager is already set up at this point. A missing canvas still ends the Mcv and
		// reports failure.
		if (getCanvas() == null) {
			sa.prt("CANVAS NULL !!!!");
			onMcvEnd();
			return false;
		}

		synchronized(this) {
			mIsNeedStart = false;
			isMcvEnd = false;
			isNeedMcvShot = 0;
			beginFrameNo = g.getFrameNo();
			InitOffset();
			this.getCanvas().setCurMcv(this);
			
			if (pagelist.size() > 0) {
				// In edit mode a valid current page is kept so the editor stays where it is.
				// Otherwise playback always restarts from the first standard page found from 0.
				if (g.isInEdit()) {
					if (this.curpageno < 0
							|| this.curpageno >= pagelist.size()) {
						this.curpageno = FindStdPage(0, true);
					}
				} else {
					this.curpageno = FindStdPage(0, true);
				}
				if (curpageno >= 0) this.pagelist.get(curpageno).start();
			}
			
			// Global pages run alongside the current page unless they are play-controlled.
			for (int i = 0; i < pagelist.size(); i++) {
				McvPage p = pagelist.get(i);
				if (p.isPlayCtrl){
					continue;
				}
				if (p.PlayTimeMode == TPlayTimeMode.pmGlobal) {
					IsGlobalPage = true;
					p.start();
				}
			}

			mPlayState = PlayState.mpStarted;

			// Only a non-member plays the music box, and only when it has sounds.
			if (!g.ismember() && m_musicbox != null && m_musicbox.soundlist.size() > 0) {
				m_musicbox.start();
			}
			
			if (g.isSyncNull()){
				setResState(TSyncResState.stObjStartOk);
			}
		}
		
		// The listener is called outside the lock, after the Mcv is fully started.
		if (this.mOnStartedListener != null){
			mOnStartedListener.onstart();
		}

		sa.dbg("mcv start end!");
		return true;

	}

	boolean isNeedInitMcBox(){
		if ( g.getPlayer().isMcBox()){
			return true;
		}
		return false;
	}
	

	boolean initMcBoxMgr(int autocopyface, int copytoface, int facetag) {
		if (!isNeedInitMcBox()) {
			return true;
		}
		
		sa.ps("init boxmgr ! copy=%d,%d", autocopyface, copytoface);
		
		boolean dev = mbcrossface;
		McBoxMgr boxmgr = g.getPlayer().mMcBoxMgr;
		String devModel = "" + g.getPlayer().getMcBoxModel();
		if ( devModel.length()==0){
			devModel = model;
		}
		sa.ps(devModel);
		if (scalemode==McBoxMgr.SCALE_TILE) {
			boxmgr.setTileMode(true,0);
		} else {
			boxmgr.setTileMode(false, 0);
		}

		if (model.length() > 0) {

			if (autocopyface >= 0) {
				boxmgr.setAutoCopyFace(autocopyface, copytoface);
			}

			if (facetag>=0){
				boxmgr.setFaceTag(facetag);
			}

			if (g.isInEditApp()) {
				if (! boxmgr.init(model,devModel, dev, boxmgr.getInitDrawRect(), this) ){
					sa.ps("d9a1");
					return false;
				}
			}else {
				if (! boxmgr.init(model,devModel, dev, null, this) ){
					sa.ps("d9a2");
					return false;
				}
			}
		}
		else {
			boxmgr.setAutoCopyFace(0, 0);
			if (! boxmgr.init(null, devModel, dev, null, this)){
				return false;
			}
		}
		return true;
	}

	@Override
	public void startSync() {
		this.beginPlayTick = sa.GetTickCount();
		this.isNeedMcvShot = 0;
		
		// The head does not call start() here. It marks the start, resets the start count and
		// broadcasts to the other boxes. Without sync, start() runs locally, and the state is set
		// only if it succeeds.
		if (g.ishead()) {
			synchronized(this){
				this.mIsNeedStart = false;
				mSyncStartTick = sa.GetTickCount();
				this.setResState(TSyncResState.stObjStart);
				this.clearStartCount();
			}
			g.getPlayer().sendSyncMcvStart(this.m_mcvno, this.getMcvXml(), 0);
		} 
		else {
			if (g.isSyncNull()){

				if ( this.start())				
					this.setResState(TSyncResState.stObjStartOk);
			}	
		}
		

	}

	@Override
	public void stop() {
		// Music and out effect stop before the lock. m_isStarted is cleared only after the page
		// has stopped.
		mNewPageNo = -1;
		sa.ps("mcv.stop: "+ mcv.toString());
		sa.ps(mcv.getMcvXml());
		if (this.m_musicbox != null) {
			this.m_musicbox.stop();
		}

		g.getMcBoxMgr().setOutEffect(0,0);
		
		synchronized(this) {
			this.stopCurPage();
			this.setResState(TSyncResState.stObjStop);
			this.mPlayState = PlayState.mpStop;
		}
		
		m_isStarted = false;
		
	}
	
	public void stopCurPage() {
		if (curpageno >=0){
			McvPage curpage = pagelist.get(curpageno);
			curpage.stop();
		}
	}
	
	
	//----------------------------------------------
	// sync
	//----------------------------------------------

	@Override
	public void getSyncItem(TSyncItem item) {
		// Each field is cast to a byte, so values above 127 wrap and must fit the sync packet.
		item.type = (byte) TSyncItemType.emMcv.ordinal();
		item.state = (byte) this.resState.ordinal();
		item.mcvno = (byte) this.getMcvNo();
	}

	@Override
	public void getSyncPosInfo(TSyncPosInfo posinfo) {
		posinfo.curno = curpageno;
	}

	@Override
	public void getSyncPos(ArrayList<TSyncPosItem> positemlist) {
		positemlist.add(getSyncPosItem());
		if (curpageno >= 0) {
			McvPage curpage = pagelist.get(curpageno);
			curpage.getSyncPos(positemlist);
		}
	}


	/**
	 * Returns the first match in page order, or null.
	 */
	public McvObj FindObj(int id) {
		for (int i = 0; i < pagelist.size(); i++) {
			McvPage page = pagelist.get(i);
			for (int j = 0; j < page.objlist.size(); j++) {
				if ((pagelist.get(i).objlist.get(j)).id == id) {
					return page.objlist.get(j);
				}
			}
		}
		return null;
	}

	public McvObj FindObj(String objname) {
		if (objname == null || objname.length() == 0)
			return null;

		// With a unit id, names are looked up as "name-<unit>", for example "title-3".
		if (mCurUnitId != 0) {
			objname += "-" + mCurUnitId;
		}

		// With a valid current page, only that page is searched, and its result is returned even
		// when null. All pages are searched only when there is no current page.
		if (curpageno>=0 && curpageno < pagelist.size()) {
			return pagelist.get(curpageno).FindObjByName(objname);
		}
		
		for (int i = 0; i < this.pagelist.size(); i++) {
			McvObj obj = this.pagelist.get(i).FindObjByName(objname);
			if (obj != null)
				return obj;
		}
		return null;
	}
	
	/**
	 * Queues the change rather than applying it here.
	 */
	public void SetMcvText(int objid, String objname, String text, int keepbmp) {
		
		addMcvMsg(msg_SetText,objid,keepbmp,objname,text);
	}
	public boolean setMcvTextInDrawThread(int objid, String objname, String text, int keepbmp) {
		sa.ps("set mcv txt:"+text);
		McvObj obj = null;
		// A positive id is tried first, and the name is the fallback.
		if (objid > 0)
			obj = FindObj(objid);
		if (obj == null && objname != null) {
			obj = FindObj(objname);
		}

		if (obj == null)
			return false; // 未找到

		McvTextBox txtbox = (McvTextBox) obj;
		if (txtbox == null)
			return false;
		boolean needstart = false;
		txtbox.ChangeText(text, keepbmp);
		// A box in draw mode 1 is switched to mode 0 and flagged to restart, so the new text is
		// shown.
		if (txtbox.drawmode == 1) {
			txtbox.setdrawmode0();
			needstart = true;
		}
		if (needstart) {
			txtbox.setNeedStart(true);
		}

		return true;
	}

	/**
	 * Queues the change rather than applying it here.
	 */
	public void SetMcvTxtStyle(int objid, String objname, String text) {
		addMcvMsg(msg_SetTextStyle, objid, 0, objname, text);
	}
	
	public boolean setMcvTextStyleInDrawThread(int objid, String objname, String text)
	{
		sa.ps("set mcv txtstyle:"+text);
		McvObj obj = null;
		if (objid > 0) {
			obj = FindObj(objid);
		}
		if (obj == null && objname != null) {
			obj = FindObj(objname);
		}

		if (obj == null)
			return false; // 未找到

		McvTextBox txtbox = (McvTextBox) obj;
		if (txtbox == null)
			return false;

		setMcvTxtStyle(txtbox, text);
		return true;
	}



	/***************************************************************************************************************
	 * XML
	 ***************************************************************************************************************/

	/***************************************************************************************************************
	 * XML Set
	 ***************************************************************************************************************/

	/**
	 * 局部更新
	 * @param box
	 * @param xml
	 */
	public void setMcvTxtStyle(McvTextBox box, String xml)
	{
		// A value that fails to parse skips all later keys and the restart flag. Keys handled
		// before it stay applied to the box.
		try{
			boolean needStart = false;
			
			// A box in draw mode 1 is switched to mode 0 first and then always flagged to restart,
			// even when the xml has no animation key.
			if (box.drawmode == 1) {
				box.setdrawmode0();
				needStart = true;
			}
			
			String v;
			
			//字体名称
			v = UDPHelper.getValue(xml, "fontname");
			if (v.length()>0) {
				if (v.charAt(0)=='\"' || v.charAt(0)=='\'') {
					//引号
					v = v.substring(1,v.length()-1);
				}
				box.setFontname(v);
			}
			
			//字体颜色
			v = UDPHelper.getValue(xml, "fontcolor");
			if (v.length()>0) {
				box.setFontColor(Color.parseColor(v));
			}
		
			//字体大小
			v = UDPHelper.getValue(xml, "fontsize");
			if (v.length()>0) {
				box.setFontSize(Float.parseFloat(v));
			}
			
			//背景色			
			v = UDPHelper.getValue(xml, "backcolor");
			if (v.length()>0) {
				int cl = Color.parseColor(v);
				// The top byte of the ARGB value picks the back mode. "#80FF0000" gives alpha 0x80
				// and mode 1, "#00FF0000" gives alpha 0 and mode 0, and "#FF0000" gives alpha 255
				// and mode 2 because parseColor makes six-digit colours opaque.
				int alpha = (cl>>24)&0xFF;
				if (alpha==255) {
					box.setBackmode(2);
				}
				else if (alpha==0) {
					box.setBackmode(0);
				}
				else {
					box.setBackmode(1);
				}
				box.setBackColor(cl);
			}
			
			//边框色 		
			v = UDPHelper.getValue(xml, "bordercolor");
			if (v.length()>0) {
				box.setBorderColor(Color.parseColor(v));
			}
			
			//边框宽度 		
			v = UDPHelper.getValue(xml, "borderwidth");
			if (v.length()>0) {
				int borderWidth = Integer.parseInt(v);
				box.setBorderWidth(borderWidth);
			}
			
			//效果参数1 		
			v = UDPHelper.getValue(xml, "anipara1");
			if (v.length()>0) {
				if (v.charAt(0)=='#'){
					box.aniPara1 = Color.parseColor(v);
				}
				else {
					box.aniPara1 = Integer.parseInt(v);
				}
			}
			
			//动画模式 
			v = UDPHelper.getValue(xml, "animode");
			if (v.length()>0) {
				// Anything starting with a digit, or with '-' (which sorts below '9'), is taken as
				// an enum index. An index outside the enum range is ignored and sets no restart.
				// Anything else is looked up by name.
				if (v.charAt(0)<='9') {
					int nAniMode = Integer.parseInt(v);
					if (nAniMode>=0 && nAniMode<TextAni.AniMode.values().length) {
						box.animode = TextAni.AniMode.values()[nAniMode];
						needStart = true;
					}				
				}
				else {
					box.animode = TextAni.getAniModeByNameCN(v);
					needStart = true;
				}
			}
			
			//水平对齐
			v = UDPHelper.getValue(xml, "alignx");
			if (v.length()>0) {
				int nAlignX = Integer.parseInt(v);
				box.setAlignx(nAlignX);
			}
			
			//水平对齐
			v = UDPHelper.getValue(xml, "align");
			// "align" is applied after "alignx", so it wins when both are given.
			if (v.length()>0) {
				int nAlignX = Integer.parseInt(v);
				box.setAlignx(nAlignX);
			}
			
			//开始播放动画!!!!!
			if (needStart) {
				box.setNeedStart(true);
			}
		}
		catch(Exception se)
		{
			se.printStackTrace();
		}
	}

	public void setMcvGridProp(int boxId, String xml)
	{
		McvGrid box = FindGrid(boxId);
		if (box==null) {
			return;
		}
		
		try
		{
			//滚动模式
			String v = UDPHelper.getValue(xml, "scroll");
			if (v.length()>0) {
				box.scrollmode = Integer.parseInt(v);
			}
			
			//新加行特效动画 
			v = UDPHelper.getValue(xml, "appendani");
			if (v.length()>0) {
				box.appendAni = TextAni.getAniModeByNameCN(v);
			}
			
			//新加行特效时长 
			v = UDPHelper.getValue(xml, "appendani_timeout");
			if (v.length()>0) {
				box.appendAni_timeout = Integer.parseInt(v);
			}
			
			//新加行特效参数1 
			v = UDPHelper.getValue(xml, "appendani_para1");
			if (v.length()>0) {
				if (v.charAt(0)=='#') {
					box.appendAni_para1 = Color.parseColor(v);
				}
				else {
					box.appendAni_para1 = Integer.parseInt(v);
				}
			}
		}
		catch (Exception e) {			
			e.printStackTrace();			
		}
	}

	public void setMcvGridRow(int boxId, int rowNo, String xml)
	{
		McvGrid grid = FindGrid(boxId);
		if (grid==null) {
			return;
		}
		// Rows outside 0..getDataRowCount()-1 are ignored.
		if (rowNo<0 || rowNo>=grid.getDataRowCount()) {
			return;
		}
		try
		{			
			//属性
			for (int col=0; col<grid.column; col++)
			{
				McvTextBox box = grid.getTextBox(rowNo, col);				
				if (box==null) {
					continue;
				}
				// setMcvTxtStyle catches its own exceptions, so a bad value still reaches every
				// column of the row.
				setMcvTxtStyle(box,xml);
			}			
		}
		catch (Exception e) {			
			e.printStackTrace();			
		}
	}

	
	/***************************************************************************************************************
	 * XML Load
	 ***************************************************************************************************************/

	/**
	 * 从xml加载到McvInfo中
	 * @param filename
	 */
	public static McvInfo LoadMcvInfo(String filename)
	{
		if (filename==null || filename.length()==0) {
			return null;
		}
		// The XmlUtils.Read* calls take no parser argument, so a whole load runs under the shared
		// XmlUtils lock.
		synchronized(XmlUtils.getLockObj()){
			return LoadMcvInfo1(filename);
		}	
	}
	
	private static McvInfo LoadMcvInfo1(String filename)
	{
		FileInputStream inputStream = null; 
		if (!McFileUtils.IsExists(filename)) {
			return null;
		}
		
		McvInfo pMcvInfo = new McvInfo();
		
		try {
			inputStream =  new FileInputStream(filename);
			
			int eventType;   
	        
			XmlPullParser parser = Xml.newPullParser();
	       
			XmlUtils.setParser(parser);
	        String encoding = "UTF-8";							
	        try 
	        {   
	        	parser.setInput(inputStream, encoding);
	        	eventType = parser.getEventType();
	        	while(eventType != XmlPullParser.END_DOCUMENT)
	        	{
	        		switch(eventType)
	        		{
	                case XmlPullParser.START_DOCUMENT:
	                    break;
	                case XmlPullParser.START_TAG:
	                	{
	                		String tagName = parser.getName();
	                		
	                		// Only "mcv" tags are read. If more than one appears, the last one
	                		// overwrites the earlier values.
	                		if ("mcv".equals(tagName)) 
	                		{
	                			pMcvInfo.Name = XmlUtils.ReadString("name");
	                			pMcvInfo.mcvid = XmlUtils.ReadString("mcvid");
	                			pMcvInfo.version = readInt("version");
	                			
	                			pMcvInfo.ScreenWidth = readInt("screenwidth");
	                			pMcvInfo.ScreenHeight = readInt("screenheight");
	                			pMcvInfo.winno = readInt("winno");
	                			pMcvInfo.model = XmlUtils.ReadString("model");	                			
	                			pMcvInfo.oldmodel = XmlUtils.ReadString("oldmodel");
	                			pMcvInfo.mbname = XmlUtils.ReadString("mbname");
	                			pMcvInfo.mbtype = XmlUtils.ReadString("mbtype");
	                			pMcvInfo.mbver = XmlUtils.ReadInt("mbver");	                			
	                			pMcvInfo.defaultLookId = XmlUtils.ReadInt("defaultLookId");
                			
	                			pMcvInfo.boxsize = XmlUtils.ReadInt("boxsize");
	                			// A zero or absent boxsize defaults to 192 for models starting
	                			// with "B".
	                			if (pMcvInfo.boxsize==0 && pMcvInfo.model.length()>0 && pMcvInfo.model.startsWith("B")) {
	                				pMcvInfo.boxsize = 192; //通用
	                			}
	                			
	                			pMcvInfo.stag = XmlUtils.ReadString("stag");
	                		
	                			pMcvInfo.keys = XmlUtils.ReadString("keys");
                			
	                			pMcvInfo.boxsize3.setsize(XmlUtils.ReadString("boxsize3"), pMcvInfo.model);
                			
	                			pMcvInfo.frommb = XmlUtils.ReadString("frommb");
	                			pMcvInfo.frommbstyle = XmlUtils.ReadInt("frommbstyle"); 
	                		}
			                	
	                		break;
		                }
	                case XmlPullParser.END_TAG:
	                	break;
	        		}
	        		
	        		try {
	        			// An IO error while reading ends the loop. A parse error also ends it. In
	        			// both cases the partly filled info is still returned. Only a missing file
	        			// returns null.
	        			eventType = parser.next();
	        		} 
	        		catch (IOException ie) {
	        			ie.printStackTrace();
	        			break;
	        		}
	        	}//while
	        } 
	        catch (XmlPullParserException xppe) {
	        	xppe.printStackTrace();
	        }
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}	
		
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return pMcvInfo;
	}
	
	
	/**
	 * 从一个xml文件来加载MCV
	 * @param filename
	 */
	public boolean LoadMcvFromXml(String filename)
	{
		// The CRC is taken from the file before it is opened and parsed.
		crc = (int) McFileUtils.getCrc32(filename);
		sa.ps("Load Mcv: %s", filename);
		
		FileInputStream inputStream = null;
		try  {
			inputStream = new FileInputStream(filename);
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			sa.dbg("fail 1");
			return false;
		}
		
		
		boolean result;
		try  
		{
			this.setMcvXml(filename);	
			result = LoadMcvFromXml(inputStream);
			if (!result) {
				sa.dbg("fail 2");
				inputStream.close();
				// mLoadMcv is cleared on every exit path.
				mLoadMcv = null;
				return false;
			}
			inputStream.close();
			inputStream = null;
			// Frame animations are set up only after a successful parse.
			afterLoadFrameAni();
			sa.dbg("load end");
		}
		catch (Exception se) {
			if (inputStream!=null){
				try {
					inputStream.close();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			sa.dbg("fail 3");
			se.printStackTrace();
			
			mLoadMcv = null;
			return false;
		}
		
		mLoadMcv = null; 
		return result;
	}
	
	/**
	 * 装载mcv中的通用参数!
	 * @param object
	 */
	public static void LoadObjDefault(McvObj object)
	{
		object.id = readInt("id");
		object.Name = XmlUtils.ReadString("name");
		object.left = readFloat("left");
		object.top = readFloat("top");
		object.width = readFloat("width");
		object.height = readFloat("height");
		object.rem = XmlUtils.ReadString("rem");
		// destrect, destrange, destcenter and size are applied in this order, and each one present
		// overrides the geometry set before it.
		if (XmlUtils.CheckKey("destrect")) {
			TGtRect rect1 = XmlUtils.ReadRect("destrect",false);
			object.left = rect1.left;
			object.top = rect1.top;
			object.width = rect1.width();
			object.height = rect1.height();
		}
		if (XmlUtils.CheckKey("destrange")) {
			TGtRect rect1 = XmlUtils.ReadRect("destrange",true);
			object.left = rect1.left;
			object.top = rect1.top;
			object.width = rect1.width();
			object.height = rect1.height();
		}	
		if (XmlUtils.CheckKey("destcenter")) {
			TGtRect rect1 =XmlUtils.ReadRect("destcenter",false); 
			// For destcenter, left/top hold the centre and right/bottom hold the size. A centre of
			// (100,50) with size (40,20) gives left 80, top 40, width 40, height 20.
			object.left = rect1.left - rect1.right/2f;
			object.top = rect1.top - rect1.bottom/2f;
			object.width = rect1.right;
			object.height = rect1.bottom;
		}	
		if (XmlUtils.CheckKey("size")) {
			PointF sz = XmlUtils.ReadPointF("size");
			object.width = sz.x;
			object.height = sz.y;
		}
		
		// A missing or non-positive size becomes 8 before it is saved into left0..height0.
		if (object.width<=0) {
			object.width = 8;  
		}
		if (object.height<=0) {
			object.height = 8;
		}
		object.left0 = object.left;
		object.top0 = object.top;
		object.width0 = object.width;
		object.height0 = object.height;
		object.angledir = XmlUtils.ReadInt("angledir");		//屏幕翻转
		object.borderWidth = readBorderWidth();
		object.bordercolorvar = XmlUtils.ReadString("bordercolorvar"); //边框色变量
		// A bordercolorvar names the variable whose value is the colour. Otherwise borderColor is
		// kept as the variable name only if such a variable exists, and the colour is still read
		// from the attribute.
		if (object.bordercolorvar.length()>0) {
			object.borderColor = readColorValue(object.bordercolorvar);
		}
		else {
			String varname = XmlUtils.ReadString("borderColor");
			if (findVarByName(varname)!=null) {
				object.bordercolorvar = varname;
			}
			object.borderColor = readBorderColor();
		}
			
		object.editmode = readString("editmode"); 
		// editmode is kept ending in ';' unless it is empty, so "a" becomes "a;".
		if (object.editmode.length()>0 && !object.editmode.endsWith(";")) {
			object.editmode += ";";
		}
		object.editBindTo = readString("editBindTo");
		object.entertimeMs = readInt("entertime"); //动画耗时
		object.visible = readInt("visible",1);  //是否可见
		
		//数据绑定
		if (XmlUtils.CheckKey("dataname")) { 
			object.dataname = readString("dataname");
		}
		else {
			object.dataname = null; 
		}
		
		if (XmlUtils.CheckKey("datasourceName")) { 
			object.datasourceName = readString("datasourceName");
		}
		else {
			object.datasourceName = null; 
		}

		//组名
		if (XmlUtils.CheckKey("groupname")) { 
			object.groupname = readString("groupname");
		}
		else {
			object.groupname = null; 
		}
		
		object.tilex = readInt("tilex",1);
		object.tiley = readInt("tiley",1);
		object.tilew = readInt("tilew");
		object.tileh = readInt("tileh");
		object.tilemodex  = readInt("tilemodex");
		object.tilemodey  = readInt("tilemodey");
		if (XmlUtils.CheckKey("tilerect")) { 
			object.tilerect = XmlUtils.ReadRect("tilerect",false);
		}
		if (XmlUtils.CheckKey("cutrect")) { 
			object.cutrect = XmlUtils.ReadRect("cutrect",false);
		}
		// cutrange overrides cutrect when both are given.
		if (XmlUtils.CheckKey("cutrange")) { 
			object.cutrect = XmlUtils.ReadRect("cutrange",true);
		}
		
		object.tilering = readInt("tilering");
		// mIsRepeat is true when "repeat" is absent. repeate keeps the raw value from
		// XmlUtils.ReadInt.
		object.mIsRepeat = readInt("repeat",1)!=0; //循环属性
		object.repeate = XmlUtils.ReadInt("repeat"); //循环属性(原有)
		object.proj3d = readInt("proj3d");
		object.proj3d2 = readInt("proj3d2");
		if (XmlUtils.CheckKey("p1")) {			
			object.quad3d = XmlUtils.ReadQuad3D("p");
		}
		if (XmlUtils.CheckKey("quad_forward")) {
			object.quad3d_forward = XmlUtils.ReadInt("quad_forward");
		}
		else {
			// When quad_forward is absent, the key spelled quad_foward is read instead.
			object.quad3d_forward = XmlUtils.ReadInt("quad_foward");
		}		
		object.quad3d_center_gravity = XmlUtils.ReadString("quad_gravity");
		object.quad3d_lighttex = XmlUtils.ReadString("quad_lighttex");
		
		// An explicit zenable wins. Otherwise a loaded quad turns z on, and without one the flag
		// is left as is.
		if (XmlUtils.CheckKey("zenable")) {
			object.isZEnabled = XmlUtils.ReadInt("zenable")!=0;
		}
		else if (object.quad3d!=null){
			object.isZEnabled = true;
		}
		object.setBegintick(readInt("begintick"));
		object.endtick0 = readInt("endtick0");
		object.s_clockbox = readString("clockbox"); //时钟索引
		object.updateItemMode = readInt("updateItemMode"); 
		object.mulcolorvar = XmlUtils.ReadString("mulcolorvar"); 
		// Same precedence as the border colour. Without mulcolorvar or mulcolor, mulcolor is left
		// unchanged.
		if (object.mulcolorvar.length()>0) {
			object.mulcolor = readColorValue(object.mulcolorvar);
		}
		else {
			if (XmlUtils.CheckKey("mulcolor")) {
				String varname = XmlUtils.ReadString("mulcolor");
				if (findVarByName(varname)!=null) {
					object.mulcolorvar = varname;
				}
				object.mulcolor = readColor("mulcolor");
			}
		}

		object.mskmode = XmlUtils.ReadInt("mskmode");
		object.mskobj = XmlUtils.ReadString("mskobj");

		object.isPhysics = XmlUtils.ReadInt("isPhysics");
		object.hitmode = XmlUtils.ReadInt("hitmode");
		
		if (XmlUtils.CheckKey("pos")) {
			object.pos = XmlUtils.ReadGtPos("pos");
		}
		if (XmlUtils.CheckKey("v0")) {
			object.v0 = XmlUtils.ReadGtPos("v0");
		}
		if (XmlUtils.CheckKey("g0")) {
			object.g0 = XmlUtils.ReadGtPos("g0");
		}
		if (XmlUtils.CheckKey("fd")) {
			object.fd = XmlUtils.ReadFloat("fd");
		}
			
		// lightRaidus is read if present, otherwise lightRadius.
		if (XmlUtils.CheckKey("lightRaidus")) {
			object.lightRaidus = XmlUtils.ReadFloat("lightRaidus");
		}
		else {
			object.lightRaidus = XmlUtils.ReadFloat("lightRadius");
		}		
		
		object.lightIntensity = XmlUtils.ReadFloat("lightIntensity");
		object.lightWeight = XmlUtils.ReadFloat("lightWeight",1); 
		object.isshadow = XmlUtils.ReadInt("isshadow");
		
		if (XmlUtils.CheckKey("lightColor")) {
			object.lightColor = readColor("lightColor");
		}
		// A positive light intensity with no colour gets opaque white.
		if (object.lightIntensity>0 && object.lightColor==0) {
			object.lightColor = 0xFFFFFFFF;
		}
		object.brightWeight = XmlUtils.ReadFloat("brightWeight",1); 
		object.stag = XmlUtils.ReadString("stag"); 
		
		String v = XmlUtils.ReadString("layoutPara");
		if (v.length()>0) {
			object.layoutPara = new McvLayoutPara();
			object.layoutPara.set(v);
		}
			
		{
			
			object.path = XmlUtils.ReadString("path");  //路径名	
			
			//路径的起始位置
			object.path_u0 = XmlUtils.ReadFloat("path_u0");  
		
			//轨道的绑定方式
			object.path_binddir = XmlUtils.ReadInt("path_binddir");  
		}		
		
		// Runs last so the client rect uses the final geometry and clipping.
		object.refreshClientRect();
	}

	public static int readSpeedLevel(String key) {
		return readSpeedLevel(key,2);
	}

	public static int readSpeedLevel(String key, int defaultLevel) {
		// The specific key wins and takes the given default. Otherwise the generic speed keys are
		// tried in this order, and if none is present the default is returned (2 for the
		// one-argument form).
		if (XmlUtils.CheckKey(key)) { 
			return readInt(key,defaultLevel);
		}
		else if (XmlUtils.CheckKey("speedlevel")) {
			return readInt("speedlevel");
		}
		else if (XmlUtils.CheckKey("speedLevel")) {
			return readInt("speedLevel");
		}
		else if (XmlUtils.CheckKey("speedLv")) {
			return readInt("speedLv");
		}
		else if (XmlUtils.CheckKey("speedlv")) {
			return readInt("speedlv");
		}
		return defaultLevel;
	}

	/**
	 * @param key
	 * @param valueKey
	 * @param varName
	 */
	public static int readColorVar(String key, String valueKey, TString varName) 
	{
		// A literal value under valueKey wins. Next, the key's text is tried as a variable name,
		// whose value becomes the colour and whose name is stored in varName. Failing both, the
		// key is read as a colour.
		String varvalue = XmlUtils.ReadString(valueKey);
		if (varvalue.length()>0) {
			return readColorValue(varvalue);
		}
		varvalue = XmlUtils.ReadString(key);
		McvVar var = findVarByName(varvalue);
		if (var!=null){
			int cl = readColorValue(var.value);
			if (varName!=null) {
				varName.set(varvalue);
			}
			return cl;
		}
		return XmlUtils.ReadColor(key);
	}

	/**
	 * @param key
	 * @param key2
	 * @param defaultValue
	 * @param varName
	 */
	public static float readFloatVar(String key, String key2, float defaultValue, TString varName) 
	{
		String varvalue = XmlUtils.ReadString(key2);
		if (varvalue.length()>0) {
			float f = readFloatByValue(varvalue,defaultValue,false);
			if (varName!=null) {
				varName.set(varvalue);
			}
			return f;
		}
		varvalue = XmlUtils.ReadString(key);
		McvVar var = findVarByName(varvalue);
		if (var!=null){
			float f = readFloatByValue(varvalue,defaultValue,false);
			if (varName!=null) {
				varName.set(varvalue);
			}
			return f;
		}
		return XmlUtils.ReadFloat(key,defaultValue);
	}
	
	public static int readBorderWidth() {
		// The camelCase key wins over the lower-case one. If neither is present the result is 0.
		if (XmlUtils.CheckKey("borderWidth")) {
			return readInt("borderWidth");
		}
		else if (XmlUtils.CheckKey("borderwidth")) {
			return readInt("borderwidth");
		}
		return 0;
	}

	public static int readBorderColor() 
	{
		if (XmlUtils.CheckKey("borderColor")) {
			return readColor("borderColor");
		}
		else if (XmlUtils.CheckKey("bordercolor")) {
			return readColor("bordercolor");
		}
		return 0;
	}	

	/**
	 * Stored files select an effect by its position in this list (see fonteffect below). Inserting
	 * or reordering constants changes what existing files mean.
	 */
	public enum FE {
		feNull,
		feLunKuo,
		feShadow,
		feLight,
		fe3D,
		feFadeY,
		feFadeX,
		feEmpty,
		feFadeY_LunKuo,
		feFadeY_3D,
		feGold,
		feFillImg
	}

	/**
	 * Loads one obj, musicbox or layout element from the shared XmlUtils parser, which must
	 * already sit on that element's START_TAG. Builds the type named by the objtype attribute,
	 * reads its child elements, and attaches the result to pobj, or to the page's layouts for a
	 * layout. Returns null if there is no parser, the parser is not on a start tag, the tag name
	 * is not accepted, a child obj has no container, or any exception is thrown. An unknown
	 * objtype builds nothing: children are skipped up to the closing tag and null is returned.
	 */
	public static McvObj LoadMcvObj(McvObj pobj, int index) {
		final XmlPullParser parser = XmlUtils.getParser();
		if (parser == null) return null;

		int event;
		try {
			event = parser.getEventType();
		} catch (Exception e) {
			return null;
		}
		// The parser must be on this element's start tag, because the reading loop begins with
		// parser.next().
		if (event != XmlPullParser.START_TAG) return null;

		String sname = parser.getName();
		if (!"obj".equals(sname) 
				&& !"musicbox".equals(sname)
				&& !"layout".equals(sname) ) return null;

		ArrayList<FrameAni> frameaniList = new ArrayList<FrameAni>();
		FrameAni frameobj = null;
		TString tmpv = new TString(null);

		McvVideoBox videoObj = null;
		McvGroupBox groupObj = null;
		McvTextBox textObj = null;
		McvImageBox imageObj = null;
		McvNoticeBox noticeBox = null;
		McvSoundBox soundBox = null;
		McvTvBox tvObj = null;
		McvObj clockObj = null;
		McvShapeBox shapeObj = null;
		McvListBox listObj = null;
		Mcv3DBox m3dObj = null;
		Mcv3DLayer m3dLayer = null;

		McvPage page = null;
		// A page parent is used directly. Any other parent passes on its own parentPage. A null
		// pobj leaves page null.
		if (pobj != null) {
			if (pobj.objtype.equals("McPage")) {
				page = (McvPage) pobj;
			} else {
				page = pobj.parentPage;
			}
		}

		// The current tag name. It is used to tell a group inside a layout from one inside an obj.
		String sparentName = parser.getName();

		McvObj resObj = null;
		//加载对象
		String svtype = readString("objtype");

		if ("McVideoBox".equals(svtype)) {
			resObj = videoObj = new McvVideoBox(page, index);
			videoObj.objtype = svtype;			
			LoadObjDefault(videoObj);			
			videoObj.playtime = readFloat("playtime");
			videoObj.playcount = readInt("playcount");
			//视频旋转角度
			videoObj.angle = readFloat("angle");
			videoObj.setAngle0(videoObj.angle);
			videoObj.align = readInt("align");//video align
			videoObj.resetpagetick = readInt("resetpagetick");
			videoObj.blur = XmlUtils.ReadFloat("blur");
			videoObj.blurmode = XmlUtils.ReadInt("blurmode");
			//是否隐藏
			videoObj.hide = XmlUtils.ReadInt("hide"); 
			videoObj.useMskVideo = XmlUtils.ReadInt("useMskVideo");
			//视频封面
			videoObj.coverimage = XmlUtils.ReadString("coverimage");
			if (XmlUtils.CheckKey("blurrect")) {
				videoObj.blurrect = XmlUtils.ReadRect("blurrect", false);
			}
			// The list is created only if the constructor left it null, so src items can be added
			// to it.
			if (videoObj.videolist == null) videoObj.videolist = new ArrayList<McvVideoItem>();
		} else if ("McTextBox".equals(svtype) || "McInfoBox".equals(svtype)) {
			resObj = textObj = new McvTextBox(page, index);
			textObj.objtype = svtype;
			LoadObjDefault(textObj);
			//播放时间
			textObj.playtime = readFloat("playtime", 5);
			//字体名, 以@开头表示竖排
			textObj.fontname = readString("fontname");
			textObj.fontvertical = 0;
			// A leading '@' marks vertical text and is removed. For example, "@Arial" gives
			// fontname "Arial" with fontvertical 1. An explicit vertical attribute, read next,
			// overrides this.
			if (textObj.fontname.length() > 0 && textObj.fontname.charAt(0) == '@') {
				textObj.fontname = textObj.fontname.substring(1, textObj.fontname.length());
				//竖排
				textObj.fontvertical = 1;
			}

			//是否字体竖排 0/1
			if (XmlUtils.CheckKey("vertical")) {
				textObj.fontvertical = XmlUtils.ReadInt("vertical");
			}
			//字体文件
			textObj.fontfile = readString("fontfile");

			//字体大小
			textObj.fontsize = readFloat("fontsize");

			//旧版字体尺寸参数
			if (XmlUtils.CheckKey("oldfontwidth")) {
				textObj.fontsize_oldwidth = XmlUtils.ReadFloat("oldfontwidth");
				textObj.fontsize_oldheight = XmlUtils.ReadFloat("oldfontheight");
				textObj.fontsize_oldsize = XmlUtils.ReadFloat("oldfontsize");
			}

			textObj.fontsize_mode = XmlUtils.ReadInt("fontsizemode");

			//字体颜色
			textObj.fontcolorvar = XmlUtils.ReadString("fontcolorvar");
			// Colour variable pattern, repeated for the other colours below. A non-empty *var
			// attribute wins and the colour is resolved from it. Otherwise, if the plain
			// attribute's value names a known variable, that name is kept as the variable so the
			// colour can follow it, and readColor resolves the value.
			if (textObj.fontcolorvar.length() > 0) {
				textObj.fontcolor = readColorValue(textObj.fontcolorvar);
			}else {
				String fcv = XmlUtils.ReadString("fontcolor");
				if (findVarByName(fcv) != null) {
					textObj.fontcolorvar = fcv;
				}
				textObj.fontcolor = readColor("fontcolor");
			}

			//背景色
			textObj.backcolorvar = XmlUtils.ReadString("backcolorvar");
			if (textObj.backcolorvar.length() > 0) {
				textObj.backcolor = readColorValue(textObj.backcolorvar);
			}else {
				String bcv = XmlUtils.ReadString("backcolor");
				if (findVarByName(bcv) != null) {
					textObj.backcolorvar = bcv;
				}
				textObj.backcolor = readColor("backcolor");
			}

			//背景模式
			textObj.backmode = readInt("backmode"); 
			textObj.isTxtPageUp = readInt("isTxtPageUp");
			textObj.fontcolorMode = readInt("fontColorMode");

			textObj.txtvar = XmlUtils.ReadString("var");
			if (textObj.txtvar.length() > 0) {
				textObj.txt = readStringByValue(textObj.txtvar);
			}else {
				String s = XmlUtils.ReadString("txt");
				if (findVarByName(s) != null) {
					textObj.txtvar = s;
				}
				//显示文本
				textObj.txt = readString("txt");
			}

			//是否粗体
			textObj.bold = readInt("bold") != 0;
			String satani;
			//动画编辑模式
			int atani1;
			// animode0 is preferred over animodeId, and -1 means the attribute is absent. Any id
			// of 0 or more selects the mode by id. Otherwise the mode is looked up by its name in
			// the animode attribute.
			if (XmlUtils.CheckKey("animode0")) {
				atani1 = readInt("animode0", -1);
			}else {
				atani1 = readInt("animodeId", -1);
			}

			if (atani1 >= 0) {
				textObj.animode = TextAni.getAniModeById(atani1);
			}else {
				satani = readString("animode");
				//逐页显示或多行编辑模式时启用翻页
				if (textObj.isTxtPageUp == 0 && (satani.endsWith("\u9010\u9875\u663e\u793a") || textObj.editmode.indexOf("multline") >= 0)) {
					textObj.isTxtPageUp = 1;                            
				}
				textObj.animode = TextAni.getAniModeByNameCN(satani);
			}

			//保存初始动画模式
			textObj.animode0 = textObj.animode;

			textObj.spara = XmlUtils.ReadString("anipara");
			// A swing text mode with no atype in its parameters gets atype=1 appended. A parameter
			// string that already has atype keeps its own value.
			if (textObj.spara.indexOf("atype=") < 0 
					&& textObj.animode0 == TextAni.AniMode.aniTxtQiuQian) {
				textObj.spara = UDPHelper.putInt(textObj.spara, "atype", 1);
			}
			textObj.aniParaMode = XmlUtils.ReadInt("aniParaMode");
			//绘制模式
			textObj.drawmode = readInt("drawmode");

			//动画速度
			textObj.speedLevel = readSpeedLevel("speedlevel");
			//文本水平对齐
			textObj.alignx = readInt("alignx", 1);
			//文本垂直对齐
			textObj.aligny = readInt("aligny", 1);
			//是否自动折行
			textObj.wrap = readInt("wrap");
			//信息屏参数
			textObj.infotype = readString("infotype");
			textObj.infomask = readString("infomask");
			textObj.infopara1 = readString("infopara1");
			textObj.infopara2 = readString("infopara2");
			textObj.infopara3 = readString("infopara3");
			textObj.infopara4 = readString("infopara4");
			textObj.inforow = readInt("inforow");
			textObj.bindImageBox = readString("bindImageBox");
			textObj.bindImageAni = readString("bindImageAni");

			//角度
			textObj.angle = readFloat("angle"); 
			textObj.setAngle0(textObj.angle);
			//水平缩放
			textObj.scaleX = readFloat("scalex");

			textObj.italic = (readInt("italic") == 1);
			textObj.padleft = readInt("padleft");
			textObj.backimg = readString("backimg");
			//前景图片
			textObj.foreimg = readString("foreimg");

			// At exactly 90 degrees the client rectangle is the box turned about its centre, so
			// width and height swap. For example, left 0, top 0, width 200, height 100 gives (50,
			// -50, 150, 150). Other angles, including 270, leave clientRect as it is. This uses
			// the position and size already loaded above, so it must stay after LoadObjDefault.
			if (textObj.angle == 90) {
				textObj.clientRect = new RectF(
						textObj.left + textObj.width / 2 - textObj.height / 2,
						textObj.top + textObj.height / 2 - textObj.width / 2,
						textObj.left + textObj.width / 2 - textObj.height / 2 + textObj.height ,
						textObj.top + textObj.height / 2 - textObj.width / 2 + textObj.width);
			}
			//文字蒙板
			textObj.textmask = readInt("textmask");
			//混合模式
			textObj.blendmode = readInt("blendmode");
			//边缘效果
			int effect = readInt("fonteffect");


			// An index past the last FE constant leaves fontEffect as it was.
			if (effect < FE.values().length) {
				textObj.fontEffect = FE.values()[effect];
			}
			// IsColorPara is asked for each parameter after fontEffect has been set. Each fepara
			// is then read either as a colour or as a plain int, so this must stay after the
			// fontEffect assignment.
			textObj.fepara1 = (textObj.IsColorPara(1)? readColor("fepara1") : readInt("fepara1"));
			textObj.fepara2 = (textObj.IsColorPara(2)? readColor("fepara2") : readInt("fepara2"));
			textObj.fepara3 = (textObj.IsColorPara(3)? readColor("fepara3") : readInt("fepara3"));
			textObj.fepara4 = (textObj.IsColorPara(4)? readColor("fepara4") : readInt("fepara4"));
			textObj.fepara5 = (textObj.IsColorPara(5)? readColor("fepara5") : readInt("fepara5"));

			if (textObj.txtlist == null) textObj.txtlist = new ArrayList<McvTextItem>();

			textObj.numcolor = readColor("numcolor");
			//数字字体大小
			textObj.numsize = readFloat("numsize");
			textObj.tiptag = readString("tiptag");
			textObj.tipword = readString("tipword");
			textObj.charimg = readString("charimg");

			//抗锯齿开关
			textObj.antialias = readInt("antialias",1);
			textObj.txtimg1 = readString("txtimg1");
			textObj.txtimg2 = readString("txtimg2");
			textObj.backcolors = readString("backcolors");
			textObj.aniPara1 = readColor("aniPara1");

			textObj.fitheight = readInt("fitheight");
			textObj.fitwidth = readInt("fitwidth");

			textObj.scaletxt = readInt("scaletxt");

			//圆形文本参数
			textObj.ring = readInt("ring");
			textObj.ringstep = readInt("ringstep");
			textObj.ringoffset = readInt("ringoffset");

			textObj.strokecolorvar = XmlUtils.ReadString("strokecolorvar");
			if (textObj.strokecolorvar.length() > 0) {
				textObj.strokecolor = readColorValue(textObj.strokecolorvar);
			}else {
				String s = XmlUtils.ReadString("strokecolor");
				if (findVarByName(s) != null) {
					textObj.strokecolorvar = s;
				}
				textObj.strokecolor = readColor("strokecolor");
			}

			textObj.strokewidth = XmlUtils.ReadFloat("strokewidth");
			textObj.shadowcolor = readColor("shadowcolor");
			// tmpv is reused for every variable read: init() before each call, and its value is
			// taken only when isChanged reports that a variable was used.
			textObj.lightcolor = readColorVar("lightcolor", "lightcolorvar", tmpv.init());
			if (tmpv.isChanged) {
				textObj.lightcolorvar = tmpv.getValue();
			}
			textObj.fontstep = readFloat("fontstep");
			textObj.linestep = readFloat("linestep");
			textObj.fontcircle = readInt("fontcircle") != 0;
			textObj.movegroup = XmlUtils.ReadString("movegroup");
			textObj.font_backimg = XmlUtils.ReadString("font_backimg");
			textObj.div = XmlUtils.ReadInt("div");

		} else if ("McImageBox".equals(svtype)) {
			resObj = imageObj = new McvImageBox(page, index);
			imageObj.objtype = svtype;
			LoadObjDefault(imageObj);
			imageObj.playtime = readFloat("playtime", 5);
			int atani2;
			if (XmlUtils.CheckKey("animode0")) {
				atani2 = readInt("animode0", -1);
			}else {
				atani2 = readInt("animodeId", -1);
			}

			if (atani2 >= 0) {
				imageObj.animode = ImageAni.getAniModeById(atani2);
			}else {
				imageObj.animode = ImageAni.getAniModeByNameCN(readString("animode"));
			}

			imageObj.spara = XmlUtils.ReadString("anipara");
			imageObj.fadetime = readFloat("fadetime", 0.5f);
			imageObj.scaletype = readInt("scaletype");
			//动画速度等级
			imageObj.speedLevel = readSpeedLevel("speedLevel");
			//速度缩放,支持变量
			imageObj.speed_scale = readFloatVar("speed_scale", "speed_scale_var", 1, tmpv.init());
			if (tmpv.isChanged) {
				imageObj.speed_scale_var = tmpv.getValue();
			}

			imageObj.blendmode = readInt("blendmode");
			imageObj.imgborder = readString("imgborder");
			imageObj.imgmask = readString("imgmask");

			// Values up to 1 are taken as a fraction, and larger values as a 0 to 255 level. For
			// example, 128 gives about 0.502. A stored 1 is therefore full opacity, not 1/255.
			float imgalpha = readFloat("alpha", 1.0f);
			if (imgalpha <= 1.0) imageObj.alpha = imgalpha;
			else imageObj.alpha = imgalpha / 255;
			imageObj.angle = readFloat("angle");
			imageObj.setAngle0(imageObj.angle);
			imageObj.backcolor = readColor("backcolor");
			imageObj.forecolorvar = XmlUtils.ReadString("forecolorvar");
			if (imageObj.forecolorvar.length() > 0) {
				imageObj.forecolor = readColorValue(imageObj.forecolorvar);
			}else {
				String s = XmlUtils.ReadString("forecolor");
				if (findVarByName(s) != null) {
					imageObj.forecolorvar = s;
				}
				imageObj.forecolor = readColor("forecolor");
			}
			//背景模式
			imageObj.backmode = readInt("backmode");
			imageObj.repeatMode = readInt("repeatMode");
			imageObj.repeatPlayCount = readInt("repeatPlayCount", 1);
			imageObj.repeatDelayTime = readInt("repeatDelayTime");

			imageObj.repeatInvisible = readInt("repeatInvisible") == 1;

			//图片打包数量
			imageObj.packcount = readInt("packcount");
			imageObj.layout = XmlUtils.ReadString("layout");

			//图片源
			imageObj.src = XmlUtils.ReadString("src");
			imageObj.blur = XmlUtils.ReadFloat("blur");
			imageObj.blurmode = XmlUtils.ReadInt("blurmode");
			if (XmlUtils.CheckKey("blurrect")) {
				imageObj.blurrect = XmlUtils.ReadRect("blurrect", false);
			}
			//圆形参数
			imageObj.ring = XmlUtils.ReadInt("ring");
			imageObj.ringstep = readInt("ringstep");
			imageObj.ringoffset = readInt("ringoffset");
			imageObj.matWorldMode = XmlUtils.ReadInt("matWorldMode");

			//共享纹理
			imageObj.sharetex = XmlUtils.ReadInt("sharetex");
			imageObj.movegroup = XmlUtils.ReadString("movegroup");


			if (imageObj.imglist == null) imageObj.imglist = new ArrayList<McvImageItem>();
			resObj = imageObj;
		} else if ("McNoticeBox".equals(svtype)) {
			resObj = noticeBox = new McvNoticeBox(page, index);
			noticeBox.objtype = svtype;
			LoadObjDefault(noticeBox);
			noticeBox.playtime = readFloat("playtime");
			noticeBox.movespeed = readFloat("movespeed",1);
			if (noticeBox.noticelist == null) noticeBox.noticelist = new ArrayList<>();
		} else if ("McSoundBox".equals(svtype)) {
			// Sound boxes skip LoadObjDefault and read only these four attributes.
			resObj = soundBox = new McvSoundBox(page, index);
			soundBox.objtype = svtype;

			soundBox.Name = XmlUtils.ReadString("name");
			soundBox.volume = readFloat("volume", 1.0f);	
			soundBox.playmode = readInt("playmode",0);
			soundBox.resetpagetick = readInt("resetpagetick");

			if (soundBox.soundlist == null) soundBox.soundlist = new ArrayList<>();
		} else if ("McClockBox".equals(svtype)) {
			McvClockBox clock = new McvClockBox(page, index);
			resObj = clock;
			clock.objtype = svtype;
			LoadObjDefault(clock);

			clock.drawtype = readInt("drawtype");
			//缩放类型
			clock.scaletype = readInt("scaletype");
			//表盘背景图
			clock.imgback = readString("imgback");
			//时钟前景图
			clock.imgfore = readString("imgfore");									
			//时钟前景色
			clock.forecolor = readColor("forecolor");
			clock.backcolor = readColor("backcolor");

			//表盘中心颜色
			clock.centercolor = readColor("centercolor");
			clock.styleName = XmlUtils.ReadString("styleName");

			if (XmlUtils.CheckKey("hourcolor")) {
				//时针颜色
				clock.hourcolor = readColorVar("hourcolor", "hourcolor_var", 
						tmpv.init());
				if (tmpv.isChanged) {
					clock.hourcolor_var = tmpv.toString();
				}

				//分针颜色
				clock.mincolor = readColorVar("mincolor", "mincolor_var", 
						tmpv.init());
				if (tmpv.isChanged) {
					clock.mincolor_var = tmpv.toString();
				}

				//秒针颜色
				clock.seccolor = readColorVar("seccolor", "seccolor_var", 
						tmpv.init());
				if (tmpv.isChanged) {
					clock.seccolor_var = tmpv.toString();
				}

			}else {
				//指针颜色
				int curcolor = readColor("curcolor");
				if (curcolor != 0) {
					clock.hourcolor = curcolor;
					clock.mincolor = curcolor;
				}
				clock.seccolor = readColor("seccolor");

			}
			if (clock.drawtype == 0) {
				clock.numcolor = readColor("numcolor");
				clock.tickcolor = readColor("tickcolor");
				clock.tickcolor2 = readColor("tickcolor2");			
				clock.showtick = readInt("showtick", 1);
				clock.shownum = readInt("shownum", 1);
			}else {
				//指针图片
				clock.imghour = readString("imghour");
				clock.imgmin = readString("imgmin");
				clock.imgsec = readString("imgsec");	
				clock.imgcenter = readString("imgcenter");
				clock.backx0 = readFloat("backx0");					
				clock.backy0 = readFloat("backy0");

				clock.secx0 = readFloat("secx0");
				clock.secy0 = readFloat("secy0");

				clock.hourx0 = readFloat("hourx0");
				clock.houry0 = readFloat("houry0");

				clock.minx0 = readFloat("minx0");
				clock.miny0 = readFloat("miny0");

				clock.zone = readInt("zone");
			}//end if drawtype
			//如果指针x0,y0未读到重新从文件名读取
			if (clock.hourx0 == 0 && clock.houry0 == 0) {
				{
					Point pt = sa.readPosByFileName(clock.imghour);
					if (pt != null) {
						clock.hourx0 = pt.x;
						clock.houry0 = pt.y;
					}			
				}
			}
			//如果指针x0,y0未读到重新从文件名读取
			if (clock.minx0 == 0 && clock.miny0 == 0) {
				{
					Point pt = sa.readPosByFileName(clock.imgmin);
					if (pt != null) {
						clock.minx0 = pt.x;
						clock.miny0 = pt.y;
					}
				}
			}
			//如果指针x0,y0未读到重新从文件名读取
			if (clock.secx0 == 0 && clock.secy0 == 0) {
				{
					Point pt = sa.readPosByFileName(clock.imgsec);
					if (pt != null) {
						clock.secx0 = pt.x;
						clock.secy0 = pt.y;
					}
				}
			}

			// Kept so the closing obj tag can attach the clock to pobj.
			clockObj = resObj;
		} else if ("McTvBox".equals(svtype)) {
			resObj = tvObj = new McvTvBox(page, index);
			tvObj.objtype = svtype;
			LoadObjDefault(tvObj);
			tvObj.playmode = readInt("playmode");
			//电视信号源
			tvObj.source = readString("source");
			//TV信号采集
			tvObj.rxwidth = readInt("rxwidth");
			tvObj.rxheight = readInt("rxheight");
			tvObj.srcx1 = readInt("srcx1");
			tvObj.srcy1 = readInt("srcy1");
			tvObj.srcwidth = readInt("srcwidth");
			tvObj.srcheight = readInt("srcheight");
			if (tvObj.srclist == null) tvObj.srclist = new ArrayList<>();
		} else if ("McGroupBox".equals(svtype)) {
			// A group inside a layout is indexed by the page's current layout count, placed at the
			// origin, and defaults backmode to 2. This path needs a non-null page. The position is
			// set before LoadObjDefault runs.
			if (sparentName.equals("layout")) {
				groupObj = new McvGroupBox(page, page.layouts.size());
				groupObj.mIsUseToLayerout = true;									
				groupObj.left = 0;
				groupObj.top = 0;
				groupObj.left0 = 0;
				groupObj.top0 = 0;
				groupObj.backmode = readInt("backmode",2);
			}else {//obj								
				groupObj = new McvGroupBox(page, index);
				groupObj.backmode = readInt("backmode");
			}

			groupObj.dockwin = readString("dockwin");
			groupObj.dockwinId = readInt("dockwinId");

			LoadObjDefault(groupObj);
			groupObj.grouptype = readString("grouptype");
			groupObj.layout = readString("layout");

			readString("backcolor");
			groupObj.backcolorvar = XmlUtils.ReadString("backcolorvar");
			if (groupObj.backcolorvar.length() > 0) {
				groupObj.backcolor = readColorValue(groupObj.backcolorvar);
			}else {
				String s = XmlUtils.ReadString("backcolor");
				if (findVarByName(s) != null) {
					groupObj.backcolorvar = s;
				}
				groupObj.backcolor = readColor("backcolor");
			}

			groupObj.backobj = readString("backobj");
			// Children come only from nested obj elements read below.
			groupObj.objlist.clear();
			groupObj.backimg = readString("backimg");

			resObj = groupObj;
		} else if ("McShapeBox".equals(svtype)) {
			resObj = shapeObj = new McvShapeBox(page, index);
			shapeObj.objtype = svtype;
			LoadObjDefault(shapeObj);

			//背景色,支持变量
			shapeObj.backcolorvar = XmlUtils.ReadString("backcolorvar");
			if (shapeObj.backcolorvar.length() > 0) {
				shapeObj.backcolor = readColorValue(shapeObj.backcolorvar);
			}else {
				String bcv = XmlUtils.ReadString("backcolor");
				if (findVarByName(bcv) != null) {
					shapeObj.backcolorvar = bcv;
				}
				shapeObj.backcolor = readColor("backcolor");
			}
			shapeObj.playtime = XmlUtils.ReadFloat("playtime");
			//混合模式
			shapeObj.blendmode = XmlUtils.ReadInt("blendmode", 1);

			shapeObj.rx = XmlUtils.ReadFloat("rx");
			shapeObj.r = XmlUtils.ReadFloat("r");
			shapeObj.edge = XmlUtils.ReadInt("edge");
			shapeObj.spara = XmlUtils.ReadString("spara");

			// atype=3 is added only to a non-empty parameter string that lacks atype. An empty
			// spara leaves tpara untouched.
			if (shapeObj.spara.length() > 0) {
				if (shapeObj.spara.indexOf("atype=") < 0) {
					shapeObj.spara = UDPHelper.putInt(shapeObj.spara, "atype", 3);                           
				}

				shapeObj.tpara = new AniPara.TParaShape();
				shapeObj.tpara.parse(shapeObj.spara);
			}

			int shape = readInt("shape");

			// Out-of-range shape indexes keep the current shape.
			if (shape >= 0 && shape < McvShapeBox.McvShape.values().length) {
				shapeObj.shape = McvShapeBox.McvShape.values()[shape];
			}

			int atani;

			if (XmlUtils.CheckKey("animode0")) {
				atani = readInt("animode0", -1);
			}else {
				atani = readInt("animodeId", -1);
			}
			if (atani >= 0) {
				shapeObj.animode = ShapeAni.getAniModeById(atani);
			}else {
				shapeObj.animode = ShapeAni.getAniModeByNameCN(readString("animode"));
			}
			String sColors = readString("colors");
			resObj = shapeObj;
			if (sColors.length() > 0) {
				// Comma-separated colour entries. For example, "a,b" gives two colours. An entry
				// that names a variable is kept at the same index in colorsvar, and the other
				// slots stay null.
				String[] clist = sColors.split(",");
				shapeObj.colors = new int[clist.length];
				shapeObj.colorsvar = new String[clist.length];

				for (int k = 0; k < clist.length; k++) {
					shapeObj.colors[k] = readColorValue(clist[k]);
					if (mLoadMcv.findVar(clist[k]) != null) {
						shapeObj.colorsvar[k] = clist[k];
					}
				}
			}
			shapeObj.angle = XmlUtils.ReadFloat("angle");
			shapeObj.setAngle0(shapeObj.angle);
			shapeObj.borderAni = readString("borderAni");
			shapeObj.borderImg = readString("borderImg");
			shapeObj.borderDuration = readInt("borderDuration");
			shapeObj.borderWidth = readBorderWidth();
			shapeObj.borderMoveSpeed = readInt("borderMoveSpeed");
			shapeObj.borderRepeatCount = readInt("borderRepeatCount", 8);

			shapeObj.borderBlendmode = readInt("borderBlendmode");
		} else if ("McListBox".equals(svtype)) {
			resObj = listObj = new McvListBox(page, index);
			listObj.objtype = svtype;
			LoadObjDefault(listObj);
			listObj.backcolor = readColor("backcolor");
			listObj.playtime = XmlUtils.ReadFloat("playtime");
			listObj.pagetimeSec = XmlUtils.ReadFloat("pagetimeSec");
			listObj.linewidth = XmlUtils.ReadInt("linewidth");
			listObj.linecolor = XmlUtils.ReadColor("linecolor");
			listObj.linehide = XmlUtils.ReadInt("linehide") == 1;

			//动画方向
			listObj.dir = XmlUtils.ReadInt("dir");
			//行高
			listObj.rowheight = XmlUtils.ReadInt("rowheight");
			//列宽
			listObj.colwidth = XmlUtils.ReadInt("colwidth");

			//动画效果
			listObj.animode = XmlUtils.ReadInt("animode");
			//动画速度
			listObj.speedLevel = readSpeedLevel("speedLevel");

			listObj.keylistFile = XmlUtils.ReadString("keylistFile");
			listObj.layout = XmlUtils.ReadString("layout");
		} else if ("Mc3DBox".equals(svtype)) {
			resObj = m3dObj = new Mcv3DBox(page, index);
			resObj.objtype = svtype;
			m3dObj.isZEnabled = true; //启用深度
			LoadObjDefault(m3dObj);

			//播放时间
			m3dObj.playtime = XmlUtils.ReadFloat("playtime");			
			//输出视频参数
			m3dObj.outVideoBox = XmlUtils.ReadString("outVideoBox");
			m3dObj.outTexIndex = XmlUtils.ReadInt("outTexIndex");
			int lookmode = readInt("lookmode");
			if (lookmode >= 0 && lookmode < Mcv3DBox.MeshLookMode.values().length) {
				m3dObj.lookmode = Mcv3DBox.MeshLookMode.values()[lookmode];
			}
			m3dObj.eye = XmlUtils.ReadGtPos("eye");
			m3dObj.at = XmlUtils.ReadGtPos("at");
			m3dObj.fov = XmlUtils.ReadFloat("fov");
			m3dObj.dmove = XmlUtils.ReadGtPos("dmove");
			m3dObj.maxwidth = XmlUtils.ReadFloat("maxwidth");
			m3dObj.maxheight = XmlUtils.ReadFloat("maxheight");
			m3dObj.waterMode = XmlUtils.ReadInt("waterMode");

			if (m3dObj.waterMode == 1) {
				m3dObj.mWater1 = new M3DWater1();
				m3dObj.mWater1.texFallFile = XmlUtils.ReadString("texfall");
				m3dObj.mWater1.texTopFile = XmlUtils.ReadString("textop");
				m3dObj.mWater1.texLeftFile = XmlUtils.ReadString("texleft");
				m3dObj.mWater1.texRightFile = XmlUtils.ReadString("texright");
				m3dObj.mWater1.texfallU = XmlUtils.ReadFloat("texfallU",1);
				m3dObj.mWater1.texfallV = XmlUtils.ReadFloat("texfallV",1);
				m3dObj.mWater1.alhpa = readFloat("wateralpha",1);

			}

			m3dObj.waterArea = XmlUtils.ReadRect("waterArea", true);


			m3dObj.meshUseMode = XmlUtils.ReadInt("meshUseMode",0);
			// The file stores 1-based item indexes, so 3 becomes 2 and an absent value (0) becomes
			// -1. The loaded value is copied into both the current and the "0" field.
			m3dObj.meshBlendItemIndex10 = XmlUtils.ReadInt("meshBlendItemIndex1") - 1;
			m3dObj.meshBlendItemIndex1 = m3dObj.meshBlendItemIndex10; 
			m3dObj.meshBlendItemIndex20 = XmlUtils.ReadInt("meshBlendItemIndex2") - 1;
			m3dObj.meshBlendItemIndex2 = m3dObj.meshBlendItemIndex20; 
			m3dObj.meshBlendWeight0 = XmlUtils.ReadFloat("meshBlendWeight");
			m3dObj.meshBlendWeight = m3dObj.meshBlendWeight0;

			m3dObj.matWorldMode = XmlUtils.ReadInt("matWorldMode");

			m3dObj.root3dbox = XmlUtils.ReadString("root3dbox");

		} else if ("Mc3DLayer".equals(svtype)) {
			resObj = m3dLayer = new Mcv3DLayer(page, index);
			LoadObjDefault(m3dLayer);
			m3dLayer.isZEnabled = true; //启用深度
			m3dLayer.backmode = readInt("backmode");

			readString("backcolor");

			m3dLayer.backcolorvar = XmlUtils.ReadString("backcolorvar");
			if (m3dLayer.backcolorvar.length() > 0) {
				m3dLayer.backcolor = readColorValue(m3dLayer.backcolorvar);
			}else {
				String s = XmlUtils.ReadString("backcolor");
				if (findVarByName(s) != null) {
					m3dLayer.backcolorvar = s;
				}
				m3dLayer.backcolor = readColor("backcolor");
			}

			if (XmlUtils.CheckKey("vpos")) {
				m3dLayer.vpos = XmlUtils.ReadGtPos("vpos");
			}
			if (XmlUtils.CheckKey("vsize")) {
				m3dLayer.vsize = XmlUtils.ReadGtPos("vsize");
			}
			m3dLayer.foremode = readInt("foremode");

			m3dLayer.forecolorvar = XmlUtils.ReadString("forecolorvar");
			if (m3dLayer.forecolorvar.length() > 0) {
				m3dLayer.forecolor = readColorValue(m3dLayer.forecolorvar);
			}else {
				String s = XmlUtils.ReadString("forecolor");
				if (findVarByName(s) != null) {
					m3dLayer.forecolorvar = s;
				}
				m3dLayer.forecolor = readColor("forecolor");
			}
			m3dLayer.looklen = XmlUtils.ReadFloat("looklen");
			if (XmlUtils.CheckKey("lookat")) {
				m3dLayer.lookat = XmlUtils.ReadGtPos("lookat");
			}
			if (XmlUtils.CheckKey("eye")) {
				m3dLayer.eye = XmlUtils.ReadGtPos("eye");
			}
			m3dLayer.fov = XmlUtils.ReadFloat("fov");

			if (XmlUtils.CheckKey("camera_pos")) {
				m3dLayer.camera_pos = XmlUtils.ReadGtPos("camera_pos");
			}

			m3dLayer.useCameraLook = XmlUtils.ReadInt("useCameraLook");
			m3dLayer.screen_w = readFloat("screen_w");
			m3dLayer.screen_h = readFloat("screen_h");

			m3dLayer.shadowmode = readInt("shadowmode");
			m3dLayer.shadowstep = XmlUtils.ReadInt("shadowstep",1);

			if (XmlUtils.CheckKey("shadowweight")) {
				m3dLayer.shadowweight = readFloat("shadowweight");
			}
			if (XmlUtils.CheckKey("light_pos")) {
				m3dLayer.sunpos = XmlUtils.ReadGtPos("light_pos");
			}
			if (XmlUtils.CheckKey("light_to")) {
				m3dLayer.sunat = XmlUtils.ReadGtPos("light_to");
			}

			m3dLayer.shadow_bias = XmlUtils.ReadFloat("shadow_bias");
			m3dLayer.blurmode = XmlUtils.ReadInt("blurmode");
			m3dLayer.blur = XmlUtils.ReadFloat("blur");

			// Children come only from nested obj elements read below.
			m3dLayer.objlist.clear();
		}

		// Reads events until this element closes. Child obj, src, frame, frameani, outlist,
		// srclist, data and pack tags are handled as they arrive. The inner loops below stop at
		// the closing src, outlist, srclist or data tag, or at the first start tag they do not
		// expect. That unexpected start tag is consumed there and is not seen again by this loop.
		try {
			
			while ( ((event = parser.next()) != XmlPullParser.END_DOCUMENT)) {
				switch(event){
				case XmlPullParser.START_TAG:{

					// A child obj goes into the 3D layer if there is one, otherwise into the group
					// box. The recursive call attaches the child itself, so its return value is
					// not needed. For any other container type the whole load returns null.
					if ("obj".equals(parser.getName())) {
						//子对象加入3D层或组
						if (m3dLayer != null) {
							LoadMcvObj(m3dLayer, m3dLayer.objlist.size());
						} else {
							if (groupObj == null) {
								sa.ps("LOAD xml ERROR: not found McGroupBox! line:" + parser.getLineNumber());
								return null;
							}
							LoadMcvObj(groupObj, groupObj.objlist.size());
						}

					}else if ("src".equals(parser.getName())) {
						if (videoObj != null) {
							McvVideoItem videoItem = new McvVideoItem(videoObj,videoObj.videolist.size());

							videoItem.file = XmlUtils.ReadString("file");
							// When file names a variable, filevar keeps that name and file gets
							// the resolved value.
							if (findVarByName(videoItem.file) != null) {
								videoItem.filevar = videoItem.file;
								videoItem.file = readString("file");
							}
							videoItem.file2 = readString("file2");
							videoItem.videowidth0 = readInt("videoWidth");
							videoItem.videoheight0 = readInt("videoHeight");
							videoItem.videowidth = videoItem.videowidth0;
							videoItem.videoheight = videoItem.videoheight0;
							videoItem.volume = readFloat("volume");
							videoItem.portrait = readInt("portrait");

							// A suv rectangle wins over u1..v2. The separate coordinates default
							// to the full range 0..1.
							if (XmlUtils.CheckKey("suv")) {
								TGtRect suv = XmlUtils.ReadRect("suv", false);
								videoItem.u1 = suv.left;
								videoItem.v1 = suv.top;
								videoItem.u2 = suv.right;
								videoItem.v2 = suv.bottom;
							} else {
								videoItem.u1 = readFloat("u1", 0);
								videoItem.v1 = readFloat("v1", 0);
								videoItem.u2 = readFloat("u2", 1.0f);
								videoItem.v2 = readFloat("v2", 1.0f);
							}

							videoItem.needplaytime = readInt("needplaytime");
							videoItem.playtime = readFloat("playtime");
							videoItem.alpha0 = readFloat("alpha", 1.0f);
							videoItem.alpha = videoItem.alpha0;
							// A zero playtime falls back to needplaytime, and a zero videoTime
							// falls back to timelen.
							if (videoItem.playtime == 0) {
								videoItem.playtime = videoItem.needplaytime;
							}
							videoItem.videotime = readInt("videoTime");
							if (videoItem.videotime == 0)
								videoItem.videotime = readInt("timelen");

							videoItem.videotype = readInt("videotype");
							//网络地址按视频流播放
							if (videoItem.videotype == 0 &&
									sa.isUrlFile(videoItem.file)) {
								videoItem.videotype = 1;								
							}

							videoItem.scaletype = XmlUtils.ReadInt("scaletype",1);
							videoItem.videoFmt = readString("videoFmt");
							videoItem.audioFmt = readString("audioFmt");
							
							videoItem.videoBeginTick = XmlUtils.ReadInt("videoBeginTick");
							videoItem.videoEndTick = XmlUtils.ReadInt("videoEndTick");
							videoItem.videoOffsetTick = XmlUtils.ReadInt("videoOffsetTick");
							
							videoItem.cuttime2 = XmlUtils.ReadInt("cuttime2");
							videoItem.repeatdelay = XmlUtils.ReadInt("repeatdelay");
							videoItem.delayhide = XmlUtils.ReadInt("delayhide");
							videoItem.addBackColor = XmlUtils.ReadColor("addBackColor");
							videoItem.effect = XmlUtils.ReadInt("effect");
							videoItem.tilecount = readInt("tilecount");
							videoItem.drawtag = XmlUtils.ReadInt("drawtag");
							videoItem.fadein = readFloat("fadein");
							videoItem.fadeout = readFloat("fadeout");
							// A non-zero tilecount replaces the UV range read above. For example,
							// 3 gives u 0..3 and v 0..1.
							if (videoItem.tilecount != 0) {
								videoItem.u1 = 0;
								videoItem.v1 = 0;
								videoItem.u2 = videoItem.tilecount;
								videoItem.v2 = 1.0f;
							}
							// outcount only turns the outrect reader on. The number of outrect
							// elements read is not limited by it. When this loop runs it also
							// consumes the closing src tag.
							int outcount = readInt("outcount");

							if (outcount > 0) {
								videoItem.outlist = new ArrayList<McvVideoItem.TOutRect>();
								boolean oldT = true;
								while (oldT && (event = parser.next()) != XmlPullParser.END_DOCUMENT) {
									switch(event){                            
									case XmlPullParser.START_TAG:{
										if (parser.getName().equals("outrect")) {
											videoItem.outlist.add(readOutRect(videoObj));
										} else {
											oldT=false;
										}//end if 
									}
									break;
									case XmlPullParser.END_TAG:{
										if (parser.getName().equals("src")) {
											oldT=false;
										}                                        
									}//end case parser END_TAG:
									break;
									}//end switch
								}//end while
							} //end outcount

							videoObj.videolist.add(videoItem);

						}else if (imageObj != null && imageObj.packcount == 0) {

							//图片对象
							McvImageItem imgItem = new McvImageItem(imageObj,imageObj.imglist.size());

							//读取变量
							imgItem.filevar = XmlUtils.ReadString("filevar");
							if (imgItem.filevar.length() > 0) {
								imgItem.file = readStringByValue(imgItem.filevar);
							} else {
								String f = XmlUtils.ReadString("file");
								if (findVarByName(f) != null) {
									imgItem.filevar = f;
								}
								imgItem.file = readString("file");
							}

							imgItem.destName = readString("destName");
							//缩放
							imgItem.zoom = readFloat("zoom", 1.0f);
							//图片的宽度和高度
							imgItem.imgw = readInt("width");
							imgItem.imgh = readInt("height");

							imgItem.playtime = readFloat("playtime");

							// The ".png" check is case-sensitive. Such files mark the box
							// transparent and turn blend mode 0 into 1, while an explicit non-zero
							// blend mode is kept.
							if (imgItem.file.endsWith(".png")) {
								imageObj.IsTransparent = true;
								if (imageObj.blendmode == 0)
									imageObj.blendmode = 1;
							}
							//行数
							imgItem.imgrow = readInt("imgrow", 1);

							//图片序号的长度，用0补足
							imgItem.imglen = readInt("imglen", 0);

							imgItem.imgrowheight = readInt("imgrowheight", 0);
							imgItem.layout = readString("layout");
							//打包动画参数
							imgItem.packani = readInt("packani");
							//步长
							imgItem.packani_step = readInt("packani_step",1);
							//间隔 
							imgItem.packani_sleep = XmlUtils.ReadInt("packani_sleep");
							//打包文件名
							imgItem.packani_file = readString("packani_file");
							//旧版本打包模式兼容
							imgItem.packani_mode = readInt("packani_mode");
							// Files below version 101 with bit 1 set in packani_mode also get bit
							// 2, so 1 becomes 3.
							if (imageObj.getMcv().version < 101 && (imgItem.packani_mode & 1) != 0) {
								imgItem.packani_mode |= 2;
							}
							imgItem.imgtype = XmlUtils.ReadString("imgtype");

							imageObj.imglist.add(imgItem);
							// The "list," tag is added to editmode once, when the second item
							// arrives.
							if (imageObj.imglist.size() >= 2) {
								if (imageObj.editmode.indexOf("list,") < 0) {
									imageObj.editmode += "list,";
								}
							}

							sa.dbg("dd1:load item");
							if (XmlUtils.CheckKey("suv")) {

								TGtRect suv = XmlUtils.ReadRect("suv", false);
								imgItem.suv = suv;
								sa.dbg("dd1:load item suv "+suv.toString());
							}									
						} else if (textObj != null) {								
							McvTextItem txtItem = new McvTextItem(textObj,textObj.txtlist.size());

							txtItem.zoom = readFloat("zoom", 1.0f);

							//var for <txt/>
							String sTxt = XmlUtils.ReadString("txt");
							txtItem.txtvar = XmlUtils.ReadString("var");
							//变量支持
							if (txtItem.txtvar.length() > 0) {
								sTxt = readStringByValue(txtItem.txtvar);
							}else {
								if (findVarByName(sTxt) != null) {
									txtItem.txtvar = sTxt;
								}
								sTxt = readStringByValue(sTxt);
							}

							txtItem.setTxt(sTxt);

							//背景图片
							txtItem.img = readString("dat");

							txtItem.imgrow = readInt("imgrow", 1);

							//时间标签
							txtItem.timeTag = readString("timetag");

							//图片序号的长度，用0补足
							txtItem.imglen = readInt("imglen", 0);

							txtItem.imgrowheight = readInt("imgrowheight", 0);

							txtItem.playtime = readFloat("playtime");

							//独立动画
							txtItem.isItemAni = (readInt("isItemAni") == 1);

							if (txtItem.isItemAni) {
								//动画编辑模式
								int atani2;

								atani2	= readInt("animode0",-1);
								if (atani2 >= 0) {
									txtItem.animode = TextAni.getAniModeById(atani2);										
								}
								txtItem.txtimg1 = readString("txtimg1");
								txtItem.txtimg2 = readString("txtimg2");										
								txtItem.aniPara1 = readColor("aniPara1");
							}

							// cutcount sizes xlist and wlist, which are then filled from the
							// comma-separated lists.
							int cutcount = readInt("cutcount");
							if (cutcount > 0) {
								txtItem.xlist = new short[cutcount];
								txtItem.wlist = new short[cutcount];
								txtItem.cuty1 = readInt("cuty1");
								txtItem.cuty2 = readInt("cuty2");
								sa.getnumlist(
										readString("xlist"),
										txtItem.xlist,
										',');
								sa.getnumlist(
										readString("wlist"),
										txtItem.wlist,
										',');
							}

							//独立字体属性
							txtItem.isItemProp = XmlUtils.ReadInt("isItemProp") == 1;
							if (txtItem.isItemProp) {

								txtItem.fontsize = readFloat("fontsize");
								txtItem.fontstep = readFloat("fontstep");
								txtItem.linestep = XmlUtils.ReadFloat("linestep");
								txtItem.fontcolor = readColor("fontcolor");
								txtItem.fontname = XmlUtils.ReadString("fontname");
								txtItem.fontfile = XmlUtils.ReadString("fontfile");
								//背景模式
								txtItem.backmode = XmlUtils.ReadInt("backmode");

								//背景色
								txtItem.backcolor = readColor("backcolor");

								//文本对齐
								txtItem.alignx = XmlUtils.ReadInt("alignx");
								//边缘效果
								txtItem.strokecolor = readColor("strokecolor");
								txtItem.shadowcolor = readColor("shadowcolor");
								txtItem.lightcolor = readColor("lightcolor");
								//字体背景
								txtItem.fillback = XmlUtils.ReadInt("fillback") == 1;
							}

							if (XmlUtils.CheckKey("oldfontwidth")) {
								txtItem.fontsize_oldwidth = XmlUtils.ReadFloat("oldfontwidth");
								txtItem.fontsize_oldheight = XmlUtils.ReadFloat("oldfontheight");
								txtItem.fontsize_oldsize = XmlUtils.ReadFloat("oldfontsize");
							}
							//字体修正模式
							txtItem.fontsize_mode = XmlUtils.ReadInt("fontsizemode");

							//细部动画
							txtItem.isItemAni = (XmlUtils.ReadInt("isItemAni") == 1);

							if (txtItem.isItemAni) {
								//动画编辑模式
								String atani1;
								int atani2;

								atani2	= XmlUtils.ReadInt("animodeId", -1);
								if (atani2 >= 0) {
									txtItem.animode = TextAni.getAniModeById(atani2);										
								} else {
									atani1 = readString("animode");
									txtItem.animode = TextAni.getAniModeByNameCN(atani1); 									
								}

								txtItem.txtimg1 = XmlUtils.ReadString("txtimg1");
								txtItem.txtimg2 = XmlUtils.ReadString("txtimg2");
								txtItem.foreimg = XmlUtils.ReadString("foreimg");
								txtItem.aniPara1 = XmlUtils.ReadInt("aniPara1");

								//动画速度
								txtItem.speedLv = readSpeedLevel("speedLv",2);

								//字体颜色模式
								txtItem.fontcolorMode = XmlUtils.ReadInt("fontcolorMode");	
							}


							//编辑顺序
							txtItem.editorder = XmlUtils.ReadInt("editorder");

							textObj.txtlist.add(txtItem);

						} else if (soundBox != null) {
							//MUSIC
							McvSoundItem soundItem = new McvSoundItem(soundBox,soundBox.soundlist.size());
							soundItem.file = readString("file");
							soundItem.playtime = readFloat("playtime");
							soundBox.soundlist.add(soundItem);
						} //end if 
						else if (noticeBox != null) {
							//提示对象
							McvNoticeItem noticeItem = new McvNoticeItem(noticeBox,noticeBox.noticelist.size());
							//文件名
							noticeItem.file = readString("file");
							noticeItem.zoom = readFloat("zoom", 1.0f);
							//格式
							noticeItem.fmt = parser.getAttributeValue(null, "fmt");							
							noticeItem.imgcount = readInt("count");
							noticeItem.playtime = readFloat("playtime");

							int atani2;
							atani2	= readInt("animodeId", -1);
							if (atani2 >= 0) {
								noticeItem.animode = ImageAni.getAniModeById(atani2);
							} else {
								noticeItem.animode = ImageAni.getAniModeByNameCN(readString("animode"));
							}

							noticeItem.playtime = readFloat("playtime",10.0f);
							noticeItem.backcolor = readColor("backcolor");
							noticeItem.backmode = readInt("backmode");

							noticeItem.srctype = TSrcType.values()[readInt("srctype")];
							noticeItem.speedLevel = readSpeedLevel("speedLevel");
							noticeItem.file2 = readString("file2");														
							noticeItem.volume = readFloat("volume");
							noticeItem.type2 = readInt("type2");
							noticeItem.packcount = readInt("packcount");
							//SUV坐标
							noticeItem.u1 = readFloat("u1", 0.0f);
							noticeItem.v1 = readFloat("v1", 0.0f);
							noticeItem.u2 = readFloat("u2", 1.0f);
							noticeItem.v2 = readFloat("v2", 1.0f);
							noticeItem.srcw = readInt("srcw");
							noticeItem.srch = readInt("srch");
							noticeItem.videoFmt = readString("fmt");
							noticeItem.audioFmt = readString("audioFmt");
							noticeItem.scaletype = readInt("scaletype",1);

							int infocount = readInt("infocount");

							if (noticeItem.srctype == TSrcType.src_img) {
								noticeItem.imglist = new ArrayList<>();

								// Image children are named "pack" when packcount is above 0,
								// otherwise "img". When the loop ends, imgcount is reset to the
								// number of images actually read, replacing the count attribute.
								String stmp = "img";
								if (noticeItem.packcount > 0) {
									stmp = "pack";
								}
								boolean oldT = true;

								while (oldT && (event = parser.next()) != XmlPullParser.END_DOCUMENT) {
									switch(event){                            
									case XmlPullParser.START_TAG:{
										if (stmp.equals(parser.getName())) {											

											McvImageItem imgItem = new McvImageItem(noticeBox, noticeItem.imglist.size());

											imgItem.file = readString("file");
											imgItem.destName = readString("destName");
											imgItem.imgw = readInt("width");
											imgItem.imgh = readInt("height");
											imgItem.scaletype = McvImageBox.getScaleTypeByOldScale(noticeItem.scaletype);
											noticeItem.imglist.add(imgItem);
										} else {
											oldT=false;
											noticeItem.imgcount = noticeItem.imglist.size();
										}
									}//end case parser START_TAG:                            
									break;
									case XmlPullParser.END_TAG:{
										if ("src".equals(parser.getName())) {
											oldT=false;										
											noticeItem.imgcount = noticeItem.imglist.size();
										}
									}//end case parser END_TAG:
									break;
									}//end switch
								}//end while
							} else if (infocount > 0) {
								noticeItem.infolist = new ArrayList<>();

								boolean oldT = true;

								while (oldT && (event = parser.next()) != XmlPullParser.END_DOCUMENT) {
									switch(event){                            
									case XmlPullParser.START_TAG:{
										if ("info".equals(parser.getName())) {

											McvNoticeItem.TImgInfo info = new McvNoticeItem.TImgInfo();
											info.width = readInt("width");
											info.height = readInt("height");
											noticeItem.infolist.add(info);
										} else {
											oldT=false;
										}
									}//end case parser START_TAG:                            
									break;
									case XmlPullParser.END_TAG:{
										if ("src".equals(parser.getName())) {
											oldT=false;										
										}
									}//end case parser END_TAG:
									break;
									}//end switch
								}//end while
							}//end if not video

							noticeBox.noticelist.add(noticeItem);

							//MCV3D ITEM
						} else if (m3dObj != null) {
							Mcv3DItem m3dItem = new Mcv3DItem(m3dObj, m3dObj.meshlist.size());

							m3dItem.srctype = TSrcType.src_mesh;
							m3dItem.meshfile = XmlUtils.ReadString("meshfile");
							if (XmlUtils.CheckKey("cubetexfile")) {
								m3dItem.envfile = XmlUtils.ReadString("cubetexfile");	
							} else {
								m3dItem.envfile = XmlUtils.ReadString("envfile");
							}
							m3dItem.envfile0 = m3dItem.envfile;
							m3dItem.ex = XmlUtils.ReadString("ex");

							// ex always ends with ';'. For example, "a=1" becomes "a=1;" and an
							// empty value becomes ";".
							if (!m3dItem.ex.endsWith(";")) m3dItem.ex  += ";";

							m3dItem.texfile = XmlUtils.ReadString("texfile");

							m3dItem.anifile = XmlUtils.ReadString("anifile");

							m3dItem.anix = XmlUtils.ReadString("anix");
							m3dItem.transparent = XmlUtils.ReadInt("transparent");
							m3dItem.blendmode = XmlUtils.ReadInt("blendmode");					
							m3dItem.meshtype = XmlUtils.ReadInt("meshtype");
							m3dItem.srcinfotype = XmlUtils.ReadInt("srcinfotype");

							m3dItem.srcinfo = XmlUtils.ReadString("srcinfo");
							m3dItem.srcpara = XmlUtils.ReadString("srcpara");
							m3dItem.srcrem = XmlUtils.ReadString("srcrem");

							// autosize defaults to 0 for srcinfotype 3 or 4, and to 1 otherwise.
							if (m3dItem.srcinfotype==3 || m3dItem.srcinfotype == 4) {
								m3dItem.autosize = XmlUtils.ReadInt("autosize",0);
							} else {
								m3dItem.autosize = XmlUtils.ReadInt("autosize",1);
							}

							m3dItem.zoomx = XmlUtils.ReadFloat("zoomx",1);
							m3dItem.zoomy = XmlUtils.ReadFloat("zoomy",1);
							m3dItem.fontsize = readFloat("fontsize");
							m3dItem.fk_zoom = 1.0f;
							m3dItem.kz = XmlUtils.ReadFloat("kz");
							m3dItem.padding = XmlUtils.ReadFloat("padding",0.75f);

							// Reflection defaults to 0.95 when an environment map is set, and to 0
							// otherwise.
							if (m3dItem.envfile.length() > 0) {
								m3dItem.reflect = readFloat("refl", 0.95f);
							} else {
								//默认0
								m3dItem.reflect = readFloat("refl", 0);
							}
							m3dItem.refl0 = readFloat("refl0");
							m3dItem.specular = readFloat("spec",1.0f);
							m3dItem.envlight = XmlUtils.ReadFloat("envlight",0.3f);
							m3dItem.sun_rotz = readFloat("sun_rotz");
							m3dItem.mulcolorvar = XmlUtils.ReadString("mulcolorvar");
							if (m3dItem.mulcolorvar.length() > 0) {
								m3dItem.mulcolor = readColorValue(m3dItem.mulcolorvar);
							} else {
								if (XmlUtils.CheckKey("mulcolor")) {
									String s = XmlUtils.ReadString("mulcolor");
									if (findVarByName(s) != null) {
										m3dItem.mulcolorvar = s;										
									}
									m3dItem.mulcolor = readColor("mulcolor");
								}
							}

							if (XmlUtils.CheckKey("sundir")) {
								m3dItem.sundir =  XmlUtils.ReadGtPos("sundir");												
							}

							m3dItem.tsmode = XmlUtils.ReadInt("tsmode");
							//旧版本兼容
							if (page.getMcv().version <= 100 && (m3dItem.tsmode & 1) != 0) {
								m3dItem.tsmode |= 2;
							}
							m3dItem.tsstep = XmlUtils.ReadInt("tsstep",1);
							m3dItem.tsfile = XmlUtils.ReadString("tsfile");
							//TS2参数
							m3dItem.tsmode2 = XmlUtils.ReadInt("tsmode2");
							m3dItem.tsstep2 = XmlUtils.ReadInt("tsstep2",1);
							m3dItem.tsfile2 = XmlUtils.ReadString("tsfile2");
							if (XmlUtils.CheckKey("tsrange2")) {
								m3dItem.tsrect2 = XmlUtils.ReadRect("tsrange2", true);										
							}
							if (XmlUtils.CheckKey("backcolor2")) {										
								m3dItem.backcolor2 = readColor("backcolor2");										
							}

							m3dItem.editorder = XmlUtils.ReadInt("editorder");

							// Out-of-range animode indexes keep the default. drawmode 0 is derived
							// from animode, so animode must be set before drawmode is read.
							int matmode=XmlUtils.ReadInt("animode");
							if (matmode >= 0 && matmode < Mcv3DBox.M3DBoxAni.values().length) {
								m3dItem.animode0 = Mcv3DBox.M3DBoxAni.values()[matmode];
							}


							m3dItem.animode = m3dItem.animode0;

							m3dItem.speed_roty = XmlUtils.ReadFloat("speed_roty");

							// size1 wins over size, and the two fill different fields.
							if (XmlUtils.CheckKey("size1")) {
								m3dItem.size1 =  XmlUtils.ReadGtPos("size1");										
							}else  if (XmlUtils.CheckKey("size")) {
								m3dItem.size0 =  XmlUtils.ReadGtPos("size");   									
							}

							if (XmlUtils.CheckKey("pos")) {
								m3dItem.pos0 = 	 XmlUtils.ReadGtPos("pos");										
							}

							if (XmlUtils.CheckKey("rot")) {
								m3dItem.rot0 = 	 XmlUtils.ReadGtPos("rot");									
							}
							m3dItem.msize = XmlUtils.ReadFloat("msize");
							m3dItem.mh = XmlUtils.ReadFloat("mh");
							m3dItem.alignx = XmlUtils.ReadInt("alignx",1);
							m3dItem.isdown = XmlUtils.ReadInt("isdown");
							m3dItem.scale = XmlUtils.ReadFloat("scale",1.0f);
							m3dItem.posinit = XmlUtils.ReadInt("posinit");
							m3dItem.colormode = XmlUtils.ReadInt("colormode");
							m3dItem.isShareMesh = XmlUtils.ReadInt("isShareMesh") != 0;
							//组色
							m3dItem.groupcolor1 = readColor("groupcolor1");
							m3dItem.groupcolor2 = readColor("groupcolor2");
							m3dItem.stdmesh = readString("stdmesh");
							m3dItem.anipara = XmlUtils.ReadString("anipara");
							int drawmode = XmlUtils.ReadInt("drawmode");									
							if (drawmode==0) {
								m3dItem.drawmode = Mcv3DBox.getDrawModeByAniMode(m3dItem.animode);
							} else if (drawmode < Mcv3DBox.M3dDrawMode.values().length) {
								m3dItem.drawmode = Mcv3DBox.M3dDrawMode.values()[drawmode]; 
							}

							if (XmlUtils.CheckKey("suv")) {
								m3dItem.suv =  XmlUtils.ReadRect("suv", false);										
							}

							//是否组文本模式
							m3dItem.istxtgroup = XmlUtils.ReadInt("txtgroup") == 1;
							if (m3dItem.istxtgroup) {
								m3dItem.txtgroup.file = XmlUtils.ReadString("txtgroup_file");
								m3dItem.txtgroup.count = XmlUtils.ReadInt("txtgroup_count");
								m3dItem.txtgroup.space = XmlUtils.ReadFloat("txtgroup_space",1);
								int txtani = XmlUtils.ReadInt("txtgroup_ani");
								if (txtani >= 0 && txtani < Mcv3DBox.M3DTxtAni.values().length) {
									m3dItem.txtgroup.ani = Mcv3DBox.M3DTxtAni.values()[txtani];
								} 
								int posmode = XmlUtils.ReadInt("txtgroup_pos");
								if (posmode >= 0 && posmode < Mcv3DBox.M3DTxtPosMode.values().length) {
									m3dItem.txtgroup.pos = Mcv3DBox.M3DTxtPosMode.values()[posmode];
								} 
								m3dItem.txtgroup.meshsize = XmlUtils.ReadGtPos("txtgroup_meshsize");
								m3dItem.txtgroup.outrect = XmlUtils.ReadRect("txtgroup_outrect", false);

								// Sub-meshes are read only when txtgroup_count is above 0.
								if (m3dItem.txtgroup.count > 0) {
									m3dItem.submesh = new ArrayList<>();
									boolean oldT=true;
									while (oldT && (event = parser.next()) != XmlPullParser.END_DOCUMENT) {
										switch(event){                            
										case XmlPullParser.START_TAG:{	
											if ("subitem".equals(parser.getName())) {
												Mcv3DItem.SubMeshItem sub = new Mcv3DItem.SubMeshItem();
												sub.outrect = XmlUtils.ReadRect("outrect",false);
												sub.offset = XmlUtils.ReadGtPos("offset");
												m3dItem.submesh.add(sub);

											} else {
												oldT=false;
											}
										}
										break;
										case XmlPullParser.END_TAG:{
											if ("src".equals(parser.getName())) {
												oldT=false;
											}
										}//end case parser END_TAG:
										break;										
										}
									}//while								
								}											

							} //if istxtgroup

							m3dItem.waterAreaFile = XmlUtils.ReadString("waterAreaFile");		

							//水面线条
							int waterType = XmlUtils.ReadInt("watertype");
							// waterType is reused as the current section: waterline, leftline and
							// rightline start a section, and each following line element is added
							// to it. Lines that come before any section header are dropped.
							if (waterType == 1) {
								m3dItem.water1 = new Txt3D.CreateWater1();

								waterType = 0;

								boolean oldT=true;
								while (oldT && (event = parser.next()) != XmlPullParser.END_DOCUMENT) {
									switch(event){                            
									case XmlPullParser.START_TAG:{
										if ("waterline".equals(parser.getName())) {

											waterType = 1;
											m3dItem.water1.txthv = XmlUtils.ReadFloat("txthv");
										} else if ("leftline".equals(parser.getName())) {
											waterType = 2;
										} else if ("rightline".equals(parser.getName())) {
											waterType = 3;
										} else if ("line".equals(parser.getName())) {
											TGtRect r = XmlUtils.ReadRect("rect", false);	
											if (waterType == 1)											
												m3dItem.water1.waterline.add(r);

											if (waterType == 2)											
												m3dItem.water1.leftline.add(r);

											if (waterType == 3)											
												m3dItem.water1.rightline.add(r);


										} else {
											oldT=false;											
										}
									}
									break;
									case XmlPullParser.END_TAG:{
										if ("src".equals(parser.getName())) {
											oldT=false;											
										}
									}//end case parser END_TAG:
									break;																		
									}
								} //while }

							} //if waterType

							m3dObj.meshlist.add(m3dItem);	

						} else if (tvObj != null) {

							McvSrcTv srcTv = new McvSrcTv();

							String stmp = parser.getAttributeValue(null, "datetype1");
							if (stmp != null) {
								// The presence of datetype1, not its value, sets isUseDateType1.
								srcTv.datetype1 = McvDateType.values()[Integer.parseInt(stmp)] ;
								srcTv.isUseDateType1 = true;
							}							
							srcTv.datetype = parser.getAttributeValue(null, "datetype");
							srcTv.begindate = parser.getAttributeValue(null, "begindate");
							srcTv.begintime = parser.getAttributeValue(null, "begintime");	
							srcTv.endtime = parser.getAttributeValue(null, "endtime");
							srcTv.enddate = parser.getAttributeValue(null, "enddate");
							srcTv.tag = readInt("tag");	

							tvObj.srclist.add(srcTv);
						} 

					} else if ("frame".equals(parser.getName())) {//frame
						// A frame outside a frameani is ignored. frametype 3 uses its own loader.
						if (frameobj != null) {
							if (frameobj.frametype == 3) {
								loadFrame3(frameobj);
							}else {									
								loadFrame(frameobj);
							}

						}
					} else if ("frameani".equals(parser.getName())) {//frameani

						// Every frame animation is tied to this object. All of them are handed
						// over together by setFrameAni when the obj closes.
						frameobj = new FrameAni();
						//记录该轨迹的对象
						if (resObj != null) {
							frameobj.drawobj = resObj;
						}
						frameaniList.add(frameobj);
						//加载默认值
						loadFrameAniDefault(frameobj);
						frameobj.setCtrlmode(FrameAni.LifeCtrlMode.ctrlByDrawObj);

					} else if ("outlist".equals(parser.getName())) {
						if (m3dObj != null) {
							m3dObj.outlist = new ArrayList<>();									
							boolean oldT=true;
							while (oldT && (event = parser.next()) != XmlPullParser.END_DOCUMENT) {
								switch(event){                            
								case XmlPullParser.START_TAG:{
									if ("out".equals(parser.getName())) {
										Mcv3DBox.OutWindow winOut = new Mcv3DBox.OutWindow();
										winOut.outrect = XmlUtils.ReadRect("outrange",true);
										int lookmode = readInt("lookmode");
										if (lookmode >= 0 && lookmode < Mcv3DBox.MeshLookMode.values().length) {
											winOut.lookmode = Mcv3DBox.MeshLookMode.values()[lookmode];
										}
										winOut.eye = XmlUtils.ReadGtPos("eye");
										winOut.at = XmlUtils.ReadGtPos("at");
										m3dObj.outlist.add(winOut);
									} else {
										oldT=false;
									}								
								}//end case parser START_TAG:                            
								break;
								case XmlPullParser.END_TAG:{
									if ("outlist".equals(parser.getName())) {
										oldT=false;										
									}
								}//end case parser END_TAG:
								break;
								}//end switch
							}//end while
						}						
					} else if ("srclist".equals(parser.getName())) {
						//子图列表
						if (listObj != null) {
							boolean oldT=true;
							while (oldT && (event = parser.next()) != XmlPullParser.END_DOCUMENT) {
								switch(event){                            
								case XmlPullParser.START_TAG:{
									if ("src".equals(parser.getName())) {
										listObj.addImage(XmlUtils.ReadString("file"));
									} else {
										oldT=false;
									}
								}//end case parser START_TAG:                            
								break;
								case XmlPullParser.END_TAG:{
									if ("srclist".equals(parser.getName())) {
										oldT=false;
									}
								}//end case parser END_TAG:
								break;
								}//end switch
							}//while
						}//end if

					} else if ("data".equals(parser.getName())) {
						if (listObj != null) {
							listObj.m_data.setDataSourceType(XmlUtils.ReadString("dataSourceType"));
							listObj.m_data.setDataFromType(XmlUtils.ReadString("dataFrom"));
							listObj.keylistFile = XmlUtils.ReadString("dataFile");
							float toSec = XmlUtils.ReadFloat("dataTimeOutSec");
							// Seconds become milliseconds. For example, 2.5 gives 2500.
							listObj.m_data.setDataTimeoutMs((int)(toSec * 1000));

							int dataPara1 = XmlUtils.ReadInt("para1");
							listObj.m_data.setDataPara(dataPara1, 0, XmlUtils.ReadString("para3"));

							int dataCount = XmlUtils.ReadInt("fieldcount");
							if (dataCount > 0) {
								McvListData.TDataField []df = new McvListData.TDataField[dataCount];
								int dataiNDEX=0;
								boolean oldT=true;
								while (oldT && (event = parser.next()) != XmlPullParser.END_DOCUMENT) {
									switch(event){                            
									case XmlPullParser.START_TAG:{
										if ("field".equals(parser.getName())) {
											McvListData.TDataField dataField = new McvListData.TDataField();
											dataField.name = XmlUtils.ReadString("name");
											dataField.fmt = XmlUtils.ReadString("fmt");
											dataField.rem = XmlUtils.ReadString("rem");
											df[dataiNDEX++] = dataField;
										} else {
											oldT=false;
										}
									}//end case parser START_TAG:                            
									break;
									case XmlPullParser.END_TAG:{
										if ("data".equals(parser.getName())) {
											oldT=false;			
										}
									}//end case parser END_TAG:
									break;
									}//end switch
								}//while
								// The number of fields actually read is passed along, not
								// fieldcount.
								listObj.m_data.setDataField(df, dataiNDEX);
							}//end if
						}
					} else if ("pack".equals(parser.getName())) {
						//打包模式
						if (imageObj != null && imageObj.packcount > 0) {
							McvImageItem imgItem = new McvImageItem(imageObj, imageObj.imglist.size());
							imgItem.file = readString("file");
							imgItem.zoom = readFloat("zoom", 1.0f);
							imgItem.imgw = readInt("width");
							imgItem.imgh = readInt("height");

							if (imgItem.file.endsWith(".png")) {
								imageObj.IsTransparent = true;
								if (imageObj.blendmode == 0)
								imageObj.blendmode = 1;
							}

							imageObj.imglist.add(imgItem);
							if (imageObj.imglist.size() >= 2) {
								if (imageObj.editmode.indexOf("list,") < 0) {
									imageObj.editmode += "list,";
								}
							}
						}
					}
				} //end case parser.START_TAG
				break;
				case XmlPullParser.END_TAG:{
					// Nested obj elements are read by recursive calls, and each call returns at
					// its own closing tag. So the first obj end tag that reaches this loop closes
					// the element this call started on.
					if ("obj".equals(parser.getName())) {
                        if (resObj != null) {
                            //绑定帧动画
                            resObj.setFrameAni(frameaniList); 
                        }
						//加入父阶层
						if (pobj != null) {
                          if ("McVideoBox".equals(svtype)) {
                              if (videoObj != null) {
                                  pobj.addChild(videoObj);
                                  videoObj = null;
                              }
                          }else if ("McTextBox".equals(svtype) || "McInfoBox".equals(svtype)) {
                              if (textObj != null) {
                                  // A text box with no items but a non-empty txt gets one item
                                  // from newItem. That item carries the text and its variable
                                  // name.
                                  if (textObj.txtlist.size() == 0
									 && textObj.txt.length() > 0
									  ) {
									  McvTextItem textItem = (McvTextItem)textObj.newItem();
									  textItem.setTxt(textObj.txt);
									  if (textObj.txtvar != null && textObj.txtvar.length() > 0) {
										  textItem.txtvar = textObj.txtvar;
									  }
								  }
                                  pobj.addChild(textObj);
                                  textObj = null;
                              }
                          }else if ("McImageBox".equals(svtype)) {
                              if (imageObj != null) {
								  // An image box with no items but a layout or src gets one item
								  // from newItem. A src that names a variable is resolved, and the
								  // name is kept as filevar.
								  if (imageObj.imglist.size() == 0 && (imageObj.layout.length() > 0 || imageObj.src.length() > 0)) {
									  McvImageItem imgItem = (McvImageItem)imageObj.newItem();
									  imgItem.layout = imageObj.layout;
									  if (findVarByName(imageObj.src) != null) {
										  imgItem.file = readStringByValue(imageObj.src);
										  imgItem.filevar = imageObj.src;
									  }else {
										  imgItem.file = imageObj.src;
									  }
									  if (imgItem.file.endsWith(".png")) {
										  imageObj.IsTransparent = true;
										  if (imageObj.blendmode == 0)
										  imageObj.blendmode = 1;
									  }
								  }
								  pobj.addChild(imageObj);
                                  imageObj = null;
                              }
                          }else if ("McNoticeBox".equals(svtype)) {
                              if (noticeBox != null) {
                                  pobj.addChild(noticeBox);
                                  noticeBox = null;
                              }
                          }else if ("McSoundBox".equals(svtype)) {
                              if (soundBox != null) {
                                  pobj.addChild(soundBox);
                                  soundBox = null;
                              }
                          }else if ("McTvBox".equals(svtype)) {
                              if (tvObj != null) {
                                  pobj.addChild(tvObj);
                                  tvObj = null;
                              }
                          }else if ("McClockBox".equals(svtype)) {
                              if (clockObj != null) {
                                  pobj.addChild(clockObj);
                                  clockObj = null;
                              }
                          }else if ("McGroupBox".equals(svtype)) {
                              if (groupObj != null) {
                                  pobj.addChild(groupObj);
                                  groupObj = null;
                              }
                          }else if ("McShapeBox".equals(svtype)) {
                              if (shapeObj != null) {
                                  pobj.addChild(shapeObj);
                                  shapeObj = null;
                              }
                          }					
                          else if ("McListBox".equals(svtype)) {
                              if (listObj != null) {
                                  pobj.addChild(listObj);
                                  listObj = null;
                              }
                          }else if ("Mc3DBox".equals(svtype)) {
                              if (m3dObj != null) {
                                  pobj.addChild(m3dObj);
                                  m3dObj = null;
                              }
                          } else if ("Mc3DLayer".equals(svtype)) {
                              if (m3dLayer != null) {
                                  pobj.addChild(m3dLayer);
                                  m3dLayer = null;
                              }
                          }							
						}
						// The object has already been attached to pobj above, so callers must not
						// add it again. With a null pobj it is returned unattached.
						return resObj;
					}else if ("layout".equals(parser.getName())) {
						//LAYOUT正常加入parent
						if (groupObj != null && page != null) {
							page.addLayoutObj(groupObj);
							groupObj = null;
						}
						return resObj;
					}else if ("frameani".equals(parser.getName())) {
						frameobj = null;
					}else if ("musicbox".equals(parser.getName())) {
                        // Ends sound items at the closing musicbox tag, so later src tags are not
                        // taken as sound entries.
                        soundBox = null;
                    }
					//end tag
				}
				break;
				}//swtch

			}//while
		} catch (Exception e) {
			sa.ps("XML ERROR line=" + parser.getLineNumber());
			e.printStackTrace();
			return null;
		}
		// Reached only if the document ends before this element's closing tag. The object is then
		// returned without being attached to pobj.
		return resObj;
	}
	/**
	 * One output rectangle of a video item from the current <outrect> tag; videoObj is the video
	 * box it belongs to, or null for the player's video-out map.
	 */
	static McvVideoItem.TOutRect readOutRect(McvVideoBox videoObj) {
		McvVideoItem.TOutRect outrect = new McvVideoItem.TOutRect();

		//OUT OBJ
		TGtRect rOut = new TGtRect();
		//SUV
		TGtRect rSUV =new TGtRect();

		// Destination priority: a destrange rectangle, then
		// quad points p1.., then x1..y2. p1 with two commas
		// (three coordinates, such as "1,2,3") marks a 3D
		// quad.
		if (XmlUtils.CheckKey("destrange")) {
			rOut = XmlUtils.ReadRect("destrange", true);											
		} else if (XmlUtils.CheckKey("p1")) {
			int count1 = sa.countof(XmlUtils.ReadString("p1"), ',');
			//三个坐标值时为3D四边形
			if (count1 == 2) {
				outrect.out3dQuad = XmlUtils.ReadQuad3D("p");
			}else {
				outrect.outquad = XmlUtils.ReadQuad("p");
			}
		} else {
			rOut.left = readFloat("x1");
			rOut.top = readFloat("y1");
			rOut.right = readFloat("x2");
			rOut.bottom = readFloat("y2");
		}

		//影子投影点
		if (XmlUtils.CheckKey("wp1")) {
			outrect.shadowQuad =  XmlUtils.ReadQuad3D("wp");											
		}

		//如果有相对坐标
		if (XmlUtils.CheckKey("suvface")) {
			outrect.suvface = XmlUtils.ReadString("suvface");
		} else  if (XmlUtils.CheckKey("suvp1")) {
			outrect.suvquad = XmlUtils.ReadQuad("suvp");												
		} else if (XmlUtils.CheckKey("suv")) {
			rSUV = XmlUtils.ReadRect("suv", false);
		} else {
			rSUV.left = readFloat("u1");
			rSUV.top = readFloat("v1");
			rSUV.right = readFloat("u2");
			rSUV.bottom = readFloat("v2");
			// When u1..v2 are all zero the source is the whole
			// texture.
			if (rSUV.is0()) rSUV.set(0, 0, 1.0f, 1.0f);
		}
		outrect.out = rOut;
		outrect.suv = rSUV;

		outrect.mskobj = readString("mskobj");

		outrect.mskmode = readInt("mskmode");

		//angle
		outrect.angle = readFloat("angle");
		//mulcolor
		outrect.mulcolor = XmlUtils.ReadColor("mulcolor");
		//取布局参数
		if (XmlUtils.CheckKey("layoutPara")) {
			String layoutPara = XmlUtils.ReadString("layoutPara");
			outrect.layoutPara = new McvLayoutPara();
			outrect.layoutPara.set(layoutPara);
		}
		//是否绑定父窗口
		outrect.isbindParent = XmlUtils.ReadInt("isbindParent");
		// A bound out-rect is set up from the video box's
		// current position (the video-out map has no box).
		if (outrect.isbindParent == 1 && videoObj != null) {
			TGtRect out0 = new TGtRect();
			videoObj.getPos(out0);
			outrect.initOutUV(out0);
		}

		return outrect;
	}

	/** The video-out map file (501): a video item whose output rectangles are its <outrect> tags. */
	static McvVideoItem loadVout(String file) {
		McvVideoItem item = new McvVideoItem(null, 0);
		item.outlist = new ArrayList<McvVideoItem.TOutRect>();
		synchronized (XmlUtils.getLockObj()) {
			try (FileInputStream in = new FileInputStream(file)) {
				XmlPullParser parser = Xml.newPullParser();
				XmlUtils.setParser(parser);
				parser.setInput(in, "UTF-8");
				for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next())
					if (ev == XmlPullParser.START_TAG && parser.getName().equals("outrect"))
						item.outlist.add(readOutRect(null));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return item.outlist.size() > 0 ? item : null;
	}

	public boolean LoadMcvFromXml(InputStream instr) {
		synchronized (XmlUtils.getLockObj()) {
			try {
				return LoadMcvFromXml1(instr);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	private boolean LoadMcvFromXml1(InputStream instr) throws Exception{
		mLoadMcv = this;
		XmlPullParser parser = Xml.newPullParser();
		XmlUtils.setParser(parser);
		parser.setInput(instr, "UTF-8");
		int event = parser.getEventType();
		McvPage cur_page = null;
		McvPath3D cur_path = null;
		McvGroup cur_grp = null;
		McvGrid cur_grid = null;
		boolean bEnd = false;
		varlist.clear();
		String rem_name = "";
		String remedit_name = "";
		String remtag_name = "";
		if(g.getLanguage().length()>0 && (!g.getLanguage().equals("cn"))){
			rem_name = "rem_" + g.getLanguage();			
		}
		if(g.getLanguage().length()>0 && (!g.getLanguage().equals("cn"))){
			remedit_name = "remedit_" + g.getLanguage();			
		}
		if(g.getLanguage().length()>0 && (!g.getLanguage().equals("cn"))){
			remtag_name = "remtag_" + g.getLanguage();			
		}
		while(event!=XmlPullParser.END_DOCUMENT) {
			switch(event) {
			case XmlPullParser.START_TAG:
				if("mcv".equals(parser.getName())) {
					pagelist = new ArrayList<McvPage>();					

					this.Name = XmlUtils.ReadString("name");
					this.version= this.readInt("version");
					this.mcvid= XmlUtils.ReadString("mcvid");
					this.m_mcvwidth = this.readInt("screenwidth");
					this.m_mcvheight = this.readInt("screenheight");
					this.winno = this.readInt("winno");
					this.model = this.readString("model");
					this.oldmodel = this.readString("oldmodel");
					this.supportModel = XmlUtils.ReadString("supportModel");
					this.mIsAutoCopyFace = this.readInt("autocopyface");
					this.mCopyFaceId= this.readInt("copyfaceid");
					this.mFaceTag= this.readInt("facetag");
					this.mbname= XmlUtils.ReadString("mbname");
					this.mbtype= XmlUtils.ReadString("mbtype");
					this.mbver= XmlUtils.ReadInt("mbver");
					this.keys = XmlUtils.ReadString("keys");
					this.stag = XmlUtils.ReadString("stag");
					this.frommb = XmlUtils.ReadString("frommb");
					this.frommbstyle = XmlUtils.ReadInt("frommbstyle");
					this.defaultLookId = XmlUtils.ReadInt("defaultLookId");
					this.zoomfont = XmlUtils.ReadFloat("zoomfont", 1.0f);
					this.needfbo = XmlUtils.ReadInt("dm");
					if (model.equals("TT5") && mbver==0){
						mbver = 2681;
					}
					if (McBoxMgr.getBoxTypeByModel(model)==McBoxMgr.BOXTYPE_MCCNR && mbver==0){
						mbver = 2721;
					}
					this.boxsize = XmlUtils.ReadInt("boxsize");
					if (boxsize == 0 && model.length()>0){
						if ( model.startsWith("B") &&McBoxMgr.getBoxTypeByModel(model)==McBoxMgr.BOXTYPE_MCBOX ) {
							boxsize = 192;
						}
					}
					boxsize3.setsize( XmlUtils.ReadString("boxsize3"), model );
					rem = this.readString("rem");
					if(rem_name.length()>0){
						rem = this.readString(rem_name);
					}
					remedit = this.readString("remedit");
					if(remedit_name.length ()>0){
						remedit = this.readString(remedit_name);
					}
					remtag = this.readString("remtag");
					if(remtag_name.length ()>0){
						remtag = this.readString(remtag_name);
					}
					this.scaledefault = XmlUtils.ReadInt("scaledefault");
					this.scaleedit = XmlUtils.ReadString("scaleedit");
					scalemode = XmlUtils.ReadInt("scalemode");
					this.copystyle = this.readString("copystyle");
					this.editmode = XmlUtils.ReadString("editmode");
				}else if("page".equals(parser.getName())) {
					cur_page = new McvPage(this,pagelist.size());
					cur_page.id = this.readInt("id");
					cur_page.objtype = "McPage";
					cur_page.Name = XmlUtils.ReadString("name");
					int playtimemode = this.readInt("playtimeMode");
					if(XmlUtils.CheckKey("playtimeMode1")){
						playtimemode = this.readInt("playtimeMode1");
					}
					if(playtimemode>=TPlayTimeMode.values().length){
						playtimemode = 0;
					}
					cur_page.PlayTimeMode = TPlayTimeMode.values()[playtimemode];
					cur_page.backcolorvar = XmlUtils.ReadString("backcolorvar");
					if(cur_page.backcolorvar.length()>0){
						cur_page.backcolor = readColorValue(cur_page.backcolorvar);
					}else{
						String colname = XmlUtils.ReadString("backcolor");
						McvVar v = findVarByName(colname);
						if(v!=null){
							cur_page.backcolorvar = colname;
						}
						cur_page.backcolor = readColor("backcolor");
					}//end of other
					cur_page.playtime = readFloat("playtime");
					cur_page.playcount = this.readInt("playcount");
					cur_page.IsHideGlobal = (this.readInt("IsHideGlobal")!=0);
					cur_page.timerMcv = this.readString("timemcv");
					cur_page.timerUsage = this.readInt("timerUsage");
					int transp = this.readInt("transparent");
					cur_page.transparent=false;
					if(transp==0 && cur_page.PlayTimeMode==TPlayTimeMode.pmGlobal){
						cur_page.transparent=true;
					}
					if(transp==1){
						cur_page.transparent=true;
					}
					cur_page.editmode = this.readString("editmode");
					cur_page.borderAni = this.readString("borderAni");
					cur_page.borderImg = this.readString("borderImg");
					cur_page.borderDuration = this.readInt("borderDuration");
					cur_page.borderWidth = this.readBorderWidth();
					cur_page.borderMoveSpeed = this.readFloat("borderMoveSpeed");
					cur_page.borderRepeatCount = this.readInt("borderRepeatCount", 8);
					cur_page.borderBlendmode = this.readInt("borderBlendmode");
					if(cur_page.timelist==null){
						cur_page.timelist=new ArrayList<McvSrcTv>();
					}

					cur_page.isPlayCtrl = this.readInt("isPlayCtrl") != 0;
					cur_page.pageTag = this.readString("pageTag");
					int ipageAni = this.readInt("pageAni");
					if (ipageAni>=PageAni.PageAniMode.values().length){
						ipageAni = 0;
					}
					cur_page.pageAni = PageAni.PageAniMode.values()[ipageAni];
					cur_page.tsfile= XmlUtils.ReadString("tsfile");
					cur_page.effect = XmlUtils.ReadInt("effect");
					cur_page.eff_para = XmlUtils.ReadString("eff_para");
					cur_page.eff_para1 = XmlUtils.ReadInt("eff_para1");
					cur_page.eff_para2 = XmlUtils.ReadInt("eff_para2");
					if(mcv.mbtype.length()>0){
						cur_page.selfloop = XmlUtils.ReadInt("selfloop", 1);
					}else{
						cur_page.selfloop = XmlUtils.ReadInt("selfloop");
					}
					cur_page.endByAni = XmlUtils.ReadInt("endByAni")!=0;
					cur_page.selfTickMode = XmlUtils.ReadInt("selfTickMode");
					cur_page.mIsAutoCopyFace = this.readInt("autocopyface", -1);
					cur_page.mCopyFaceId= this.readInt("copyfaceid", -1);
					cur_page.mFaceTag= this.readInt("facetag", -1);
					cur_page.mLoopFaces=XmlUtils.ReadString("loopface");
					cur_page.mLoopFaceTimeOut = XmlUtils.ReadInt("loopfacetime");
					cur_page.rotT  = XmlUtils.ReadFloat("rotT");
					cur_page.stag=XmlUtils.ReadString("stag");
					cur_page.lightIntensity = XmlUtils.ReadFloat("lightIntensity");
					cur_page.lightWeight = XmlUtils.ReadFloat("lightWeight",1);
					cur_page.isshadow = XmlUtils.ReadInt("isshadow");
					if(XmlUtils.CheckKey("lightColor"))	
						cur_page.lightColor = readColor("lightColor");
					// lit page without a color defaults to white light
					if ( cur_page.lightIntensity>0 && cur_page.lightColor==0) {
						cur_page.lightColor = -1;
					}
				}else if("layout".equals(parser.getName())) {
					if (cur_page != null) {
						LoadMcvObj(cur_page, cur_page.objlist.size());
					}
				}else if("obj".equals(parser.getName())) {
					if (cur_page != null) {
						LoadMcvObj(cur_page, cur_page.objlist.size());
					}
				}else if("var".equals(parser.getName())) {
					McvVar gv = new McvVar();
					gv.name = XmlUtils.ReadString("name");
					gv.type = XmlUtils.ReadString("type");
					gv.value = XmlUtils.ReadString("value");
					gv.rem = XmlUtils.ReadString("rem");
					gv.rem_en = XmlUtils.ReadString("rem_en");
					gv.para_type = readString("restype");
					gv.editorder = XmlUtils.ReadInt("editorder");
					gv.spara = XmlUtils.ReadString("spara");
					if (gv.name.length()>0) {
						varlist.add(gv);
					}
					
					if (gv.type.equals("color")) {
						try{
							gv.colorvalue = Color.parseColor(gv.value);
						}catch(Exception ex){
							sa.ps("VAR ERROR "+gv.name);
						}
						if (gv.spara.indexOf("pick=")>=0) {
							String lb = UDPHelper.getValue(gv.spara, "pick");
							if (lb.length()>0) {
								String fn = getMediaFile(lb, mcvDir);
								if (McFileUtils.IsExists(fn)) {
									Bitmap bmp = BmpUtils.LoadBmp(fn);
									if (bmp != null) {
										gv.colorvalue = bmp.getPixel(0, 0);
										gv.colorvalue = gv.colorvalue|0xff000000;
										gv.value = sa.getColorStr(gv.colorvalue);
										bmp.recycle();
									}
								}
							}
						}
					}
				}
				if ("layerlist".equals(parser.getName())) {
					LoadLayer(cur_page);
				}
				if ("time".equals(parser.getName())) {
					if(cur_page!=null){
						McvSrcTv newoj = new McvSrcTv();
						String t1=parser.getAttributeValue(null, "datetype1");
						if(t1!=null){
							newoj.datetype1 = McvDateType.values()[Integer.parseInt(t1)];
							newoj.isUseDateType1 = true;
						}
						newoj.datetype=parser.getAttributeValue(null, "datetype");
						newoj.begindate=parser.getAttributeValue(null, "begindate");
						newoj.enddate = this.readString("enddate");
						newoj.begintime=parser.getAttributeValue(null, "begintime");
						newoj.endtime=parser.getAttributeValue(null, "endtime");
						newoj.tag = this.readInt("tag");
						cur_page.timelist.add(newoj);
					}
				}else if("group".equals(parser.getName())) {
					if (cur_page != null) {
						if (cur_page.grouplist==null) {
							cur_page.grouplist = new ArrayList<McvGroup>();
						}
						cur_grp = new McvGroup();
						cur_grp.id = this.readInt("id");
						cur_grp.type = McvGroup.TGroupType.values()[this.readInt("type")];
						cur_grp.tag = this.readInt("tag");
						cur_grp.column = this.readInt("column");
						if(XmlUtils.CheckKey("datasourceName")){
							cur_grp.datasourceName =  this.readString("datasourceName");
						}else{
							cur_grp.datasourceName = null;
						}

						if(XmlUtils.CheckKey("groupname")){
							cur_grp.groupname =  this.readString("groupname");
						}else{
							cur_grp.groupname = null;
						}
						cur_page.grouplist.add(cur_grp);
					}					
				}else if("item".equals(parser.getName())) {
					if (cur_grp != null && cur_page!=null) {
						McvObj obj = cur_page.FindObjByName(this.readString("obj"));
						if (obj!=null) {
							if (cur_grp.head == null) 
								cur_grp.head = obj;
							cur_grp.objlist.add(obj);
							obj.group = cur_grp;
						}
					}
				}//end of item
				else if("grid".equals(parser.getName())) {
					if (cur_page != null) {
						if (cur_page.gridlist==null) {
							cur_page.gridlist = new ArrayList<McvGrid>();
						}
						cur_grid = new McvGrid();
						cur_grid.id = this.readInt("id");
						cur_grid.column = this.readInt("column");
						cur_grid.rowcount = this.readInt("rowcount");
						cur_page.gridlist .add(cur_grid);
						if (cur_grid.objlist == null) {
							cur_grid.objlist = new ArrayList<McvObj>();
						}
						for(int ic=0; ic<cur_grid.column*cur_grid.rowcount;ic++) {
							cur_grid.objlist.add(null);
						}
					}					
				}else if("cell".equals(parser.getName())) {
					if (cur_grid != null && cur_page!=null) {
						int r = this.readInt("row");
						int c = this.readInt("col");
						if (r>=0 && c>=0 && r<cur_grid.rowcount && c<cur_grid.column
								&& (long)cur_grid.column*r+c < cur_grid.objlist.size()) {
							McvObj obj = cur_page.FindObjByName(this.readString("obj"));
							if (obj!=null) {
								cur_grid.objlist.set(cur_grid.column*r+c,obj);
								obj.grid = cur_grid;
								obj.row = r;
								obj.col = c;
								if (obj.objtype.equals("McTextBox")) {
									((McvTextBox)obj).drawmode = 0;
								}
							}
						}
					}
				}//end of cell
				else if ("look".equals(parser.getName())){
					if (cur_page!=null) {
						if (cur_page.looks == null) {
							cur_page.looks = new ArrayList<McBoxMgr.McBoxLook>();
							cur_page.looksid = new ArrayList<Integer>();
						}
						McBoxMgr.McBoxLook look = new McBoxMgr.McBoxLook();
						int lookid = XmlUtils.ReadInt("index");
						cur_page.looksid.add(lookid);
						look.eye = XmlUtils.ReadGtPos("eye");
						look.lookat = XmlUtils.ReadGtPos("at");
						look.face = XmlUtils.ReadString("face");
						look.fov = XmlUtils.ReadFloat("fov");
						look.rem = XmlUtils.ReadString("rem");
						cur_page.looks.add(look);
					}
				}
				else if("dataset".equals(parser.getName())) {
					if (cur_page!=null) {
						DataSourceInfo sd = new DataSourceInfo();
						sd.type=XmlUtils.ReadString("type");
						sd.timeoutSec=XmlUtils.ReadFloat("timeoutSec");
						cur_page.m_dataset.add(sd);
					}
				}else if("musicbox".equals(parser.getName())) {
					if (getMusicBox()!=null) {
						closeMusicBox();
					}
					initMusicBox((McvSoundBox)LoadMcvObj(null, 0));
				}else if ("datasource".equals(parser.getName())) {
					String name = XmlUtils.ReadString("name");
					if(getDatasourceMgr().getDataSource(name)!=null){
						sa.ps("ERROR! found datasource already :" + name);
					}else{
						String type = this.readString("type");
						McvDataSource ds = getDatasourceMgr().newDataSource(name, type);
						ds.mType = type;
						ds.mPara1 = this.readString("para1");
						ds.mPara2 = this.readString("para2");
					}
				}else if ("copylist".equals(parser.getName())) {
					if(cur_page!=null){
						if(cur_page.copylist==null){
							cur_page.copylist=new ArrayList<McvCopyRect>();
						}//end of newlist
						for (;;) {
							int etype = parser.next();
							if (etype==XmlPullParser.START_TAG && parser.getName().equals("copy")) {
								McvCopyRect cr = new McvCopyRect();
								if(XmlUtils.CheckKey("destfaceid")){
									cr.destface = XmlUtils.ReadInt("destfaceid");
								}else{
									String sfacename = XmlUtils.ReadString("destface");
									cr.destface = McBoxMgr.getFaceIdByName(sfacename);
								}
								if(XmlUtils.CheckKey("srcrange")){
									cr.srcRect = XmlUtils.ReadRect("srcrange",true);
								}else{
									cr.srcRect = XmlUtils.ReadRect("srcrect",false);
								}
								cr.rot = XmlUtils.ReadInt("rot");
								cur_page.copylist.add(cr);
							}else if(etype==XmlPullParser.START_TAG){
								break;
							}else if(etype==XmlPullParser.END_TAG && "copylist".equals(parser.getName())){
								break;
							}
						}//end of for
					}
				}else if ("path".equals(parser.getName())) {
					cur_path = new McvPath3D();
					cur_path.name = XmlUtils.ReadString("name");
					cur_path.period = XmlUtils.ReadInt("period");
					cur_path.beginTick = this.readInt("begintick");
					cur_path.repeatMode = XmlUtils.ReadInt("repeatMode");
					cur_path.isCW = this.readInt("cw")==1;
					cur_path.toeye = XmlUtils.ReadInt("toeye");
					cur_path.near = XmlUtils.ReadFloat("near");
					cur_path.near_weight = XmlUtils.ReadFloat("near_weight");
					cur_page.pathlist.add(cur_path);
				}else if ("section".equals(parser.getName())) {
					if(cur_path!=null){
						String epara = XmlUtils.ReadString("para");
						String action = XmlUtils.ReadString("action");
						cur_path.add(epara, action);
					}
				}				
				break;
			case XmlPullParser.END_TAG:
				if ("mcv".equals(parser.getName())) {
					bEnd = true;
				}else if ("page".equals(parser.getName())) {
					if (cur_page!=null) {
						pagelist.add(cur_page);
						cur_page = null;
					}
				}else if ("path".equals(parser.getName())) {
					if (cur_path!=null) {
						cur_path = null;
					}
				}
				break;
			}
            if(bEnd)
    			break;
			try{
				event=parser.next();	
			}catch(Exception e){
				sa.ps("xml ERROR line=" + parser.getLineNumber());
				e.printStackTrace();
				break;
			}
		}//end of while
		this.onAfterLoaded();
		XmlUtils.setParser(null);
		System.out.println("-----LoadMcvXml End -------");
		return true;
	}
	@Override
	public void onAfterLoaded() {
		for(int pi=0; pi<this.pagelist.size();pi++) {
			pagelist.get(pi).onAfterLoaded();
		}
	}
	public void clearStartCount() {
		synchronized(this) {
			this.mSyncStartCount=0;
			mSyncLastSendTick=0;
			mSyncStartList.clear();
		}
	}
	public int incStartCount(int facepos) {
		synchronized(this) {
			this.mSyncStartCount++;
			mSyncLastRecvTick = sa.GetTickCount();
			if (!findStart(facepos)) {
				mSyncStartList.add(facepos);
			}
		}		
		return this.mSyncStartCount;
	}
	public boolean findStart(int pos) {
		for(int i=0; i<mSyncStartList.size(); i++) {
			if (mSyncStartList.get(i)==pos) {
				return true;
			}
		}
		return false;
	}
	public int getSyncStartCount() {
		return this.mSyncStartCount;
	}
	public boolean isWaitMcvEnd() {
		return mIsWaitMcvEnd;
	}

	
	public boolean onMcvEnd(){// 返回是否重播一次
		long curtick = sa.GetTickCount();

		if (mLastMcvEndTick != 0)
		{
			// Once two end notices have each come less than 1500 ms after the previous one,
			// mIsPassByTimeMs latches true and is never reset here.
			if (!mIsPassByTimeMs) // 未判定
			{
				// 判定是否按节目时长过滤过于频繁的结束通知
				if (curtick - mLastMcvEndTick <1500)
					mShortTimeCount++;
				if (mShortTimeCount>=2)
				{
					mIsPassByTimeMs = true;
				}
			}
			// After the latch, an end notice that arrives sooner than one program length after the
			// last accepted end is dropped. It does not advance playpass or mLastMcvEndTick. With
			// a 30000 ms length, a notice 800 ms after the last accepted end returns false.
			if (mIsPassByTimeMs && mMcvTimeLenMs > 0 )
			{
				if ( curtick-mLastMcvEndTick < mMcvTimeLenMs )
					return false;
			}				
		}
		mLastMcvEndTick = curtick;

		
		playpass++;
		sa.ps("mcv end! pass=%d", playpass);

		boolean isLoop=true;									
		
		if (!isMcvEnd) {
			mFirstMcvEndTick = curtick;
			// Program length is measured from the start of the first page to the first end notice.
			// For example, beginPlayTick 10000 and a first end at 40000 give 30000 ms.
			mMcvTimeLenMs = mFirstMcvEndTick - beginPlayTick;
			sa.ps("mcv end! timelen=%d", mMcvTimeLenMs);
			isMcvEnd = true;
			if (g.getMcsvr() != null) {
				g.getMcsvr().onMcvEnd(this);
			}								
			isLoop = !g.getMcsvr().isPlayDefaultMcv();
		} else {
			// Later ends replay only within mWaitMcvEntTimeOut (300 ms) of the first end. First
			// end at 40000 and this one at 40200 replays; at 70000 it does not.
			isLoop = !g.getMcsvr().isPlayDefaultMcv() 
					&& (curtick - mFirstMcvEndTick < mWaitMcvEntTimeOut);
		}
		// The counters and end ticks above are already updated before the edit-mode check forces
		// no replay.
		if ( g.isInEditApp() )
			return false;//编辑时不重播

		return isLoop;
	}
	
	public long getMcvEndTick(){
		return mFirstMcvEndTick; //返回 节目第一次播放完毕的时候
	}

    /**
     * In loop mode the search wraps once around the list. With 5 pages and startno 3 it checks 3,
     * 4, 0, 1, 2. startno must not be negative there. Play-control pages and pages whose objlist
     * is null are skipped.
     */
    int FindStdPage(int startno,boolean isLoop){
    	//从某页开始，查找标准页。未找到返回-1
        int no=0,i;
        McvPage pg;
        if (isLoop){
            for(i=startno;i<startno+pagelist.size();i++){
            	no=i%pagelist.size();
                pg=pagelist.get(no);
            	if (pg.isPlayCtrl || pg.objlist==null)
            		continue;
                if (pg.IsStdPage()) return no;
            }
        }
        else
            for(i=startno;i<pagelist.size();i++){
            	no=i;
                pg=pagelist.get(no);
            	if (pg.isPlayCtrl || pg.objlist==null)
            		continue;
                if (pg.IsStdPage()) return no;
            }
            
        return -1;
    }
 
    public McvPage GetCurPage(){
    	if (curpageno>=0 && curpageno<pagelist.size())
            return pagelist.get(curpageno);
        else
            return null;
    }
    
    public int GetPageCount(){
        return pagelist.size();
    }

	public int getPageCount(TPlayTimeMode mode) {
		int count=0;
		for(int i=0;i<pagelist.size();i++){
			if (pagelist.get(i).PlayTimeMode == mode)
				count++;
		}
		return count;
	}
    
    public void closeAllPage(){
    	// The current page is stopped and released only when it is a standard page. Otherwise
    	// curpageno keeps its value.
    	if (curpageno>=0)
    	{
    		McvPage pg0 = pagelist.get(curpageno); 
    		if (pg0.IsStdPage()) {
    			pg0.stop();
    			if (pg0.PlayTimeMode == TPlayTimeMode.pmPopup)
    				pg0.playstate = TPopState.ppClosed;
    			pg0.release();
    			curpageno=-1;
    		}
    	}
    	// 关闭已打开的弹出页
    	for(int i=0;i<pagelist.size();i++){
    		if (pagelist.get(i).PlayTimeMode == TPlayTimeMode.pmPopup
    				&& pagelist.get(i).playstate == TPopState.ppOpened) {
    			pagelist.get(i).stop();
    			pagelist.get(i).release();
    			if (i==curpageno)
    				curpageno=-1;
    		}    			
    	}    	
    }
    
    public boolean showPage(int pg){  // 参数 pg 是页号
    	return showPage(pg, true);
    }
    
    /**
     * In edit mode the page starts at once. Otherwise only mNeedGotoPage is recorded for a later
     * switch. The method always returns true.
     */
    public boolean showPage(int pg, boolean isAddSteps){  // 参数 pg 是页号
     	sa.ps("show page %d", pg);
     	
     	if( g.isInEdit() ){
     		startPage(pg);
     	}
     	else{
     		mNeedGotoPage = pg;
     	}
     	
     	return true;
    }

	/**
	 * A null or empty name counts as the default font.
	 */
	public static boolean IsDefaultFont(String fontName) {
    	return fontName==null || fontName.length()==0 || fontName.equals("黑体") || fontName.equals("微软雅黑") || fontName.equals("DroidSansFallback");
    }	
	

	public void setNeedStart(boolean need)
	{
		// A repeated call with the same value returns early and skips the logging.
		if (need == mIsNeedStart)
			return;

		if (need)
		{
			sa.prt("set need 0");
			synchronized (this) {
				mIsNeedStart = true;
				sa.prt("set need start !!!");
			}
		} 
		else 
		{
			
			synchronized (this) {
				mIsNeedStart = false;
			}
		}		
	}
	public boolean isNeedStart() {
		return mIsNeedStart;
	}

	public boolean isNeedRelease() {
		return mIsNeedRelease;
	}
	
	public void setNeedRelease(boolean need)
	{
		if (need == mIsNeedRelease)
			return;

		if (need)
		{
			sa.ps("set need release:" + getMcvXml());
			synchronized (this) {
				mIsNeedRelease = true;
				sa.prt("set nrelease !!!");
			}
		} 
		else 
		{
			sa.ps("set not need release " + getMcvXml());
			synchronized (this) {
				mIsNeedRelease = false;
			}
		}		
	}


	
	
	@Override
	public void refreshVolume()
	{
		for(int i=0;i<pagelist.size();i++)
		{
			McvPage mcvpage = pagelist.get(i);
			for(int j=0;j<mcvpage.objlist.size();j++)
				mcvpage.objlist.get(j).refreshVolume();
		}
		if (m_musicbox != null)
			m_musicbox.refreshVolume();
	}	


    
    public void SaveObjDefault(McvObj obj){
    	XmlUtils.WriteInt("id", obj.id);  
    	XmlUtils.WriteString("objtype", obj.objtype);
    	XmlUtils.WriteString("name", obj.Name);
    	XmlUtils.WriteString("rem", obj.rem);
    	XmlUtils.WriteFloat("left", obj.left0);
    	XmlUtils.WriteFloat("top", obj.top0);
    	XmlUtils.WriteFloat("width", obj.width0);
    	XmlUtils.WriteFloat("height", obj.height0);
    	XmlUtils.WriteInt("borderWidth", (int)obj.borderWidth);
    	XmlUtils.WriteInt("angledir", obj.angledir);
    	// The border colour is written only for a positive border width. A colour variable name,
    	// when set, is written in place of the literal colour.
    	if (obj.borderWidth>0){
    		if (obj.bordercolorvar.length()>0)
    			XmlUtils.WriteString("borderColor", obj.bordercolorvar);
    		else
    			XmlUtils.WriteColor("borderColor", obj.borderColor);
    	}
    	// Tile fields are written only when tiling is more than 1 in either direction.
    	if (obj.tilex > 1 || obj.tiley > 1) {
        	XmlUtils.WriteInt("tilex", obj.tilex, 1);
        	XmlUtils.WriteInt("tiley", obj.tiley, 1);
        	XmlUtils.WriteInt("tilew", obj.tilew);
        	XmlUtils.WriteInt("tileh", obj.tileh);
        	XmlUtils.WriteInt("tilemodex", obj.tilemodex);
        	XmlUtils.WriteInt("tilemodey", obj.tilemodey);
        	if (obj.tilerect!=null) {
            	XmlUtils.WriteRect("tilerect", obj.tilerect, false);
        	}
    	}    	
    	XmlUtils.WriteInt("tilering", obj.tilering);
    	if (obj.cutrect!=null) {
        	XmlUtils.WriteRect("cutrect", obj.cutrect, false);
    	}    	
    	
    	
    	XmlUtils.WriteString("editmode",obj.editmode);
    	XmlUtils.WriteString("editBindTo", obj.editBindTo);

    	XmlUtils.WriteInt("entertime", obj.entertimeMs);
    	
    	{
    		// 以下各项即使为默认值也要写出
    		boolean backs = XmlUtils.setSaveDefaultValue(true);
    		
	    	// A nonzero repeate is written as is. Otherwise the isRepeat flag is written as 1 or
	    	// 0.
	    	if (obj.repeate!=0)
		    	XmlUtils.WriteInt("repeat", obj.repeate);
	    	else
	    		XmlUtils.WriteInt("repeat", obj.isRepeat()?1:0);
	    	
	    	XmlUtils.WriteInt("proj3d", obj.proj3d);
	    	XmlUtils.WriteInt("proj3d2", obj.proj3d2);
	    	    	
	    	if (obj.visible!=1)
	    		XmlUtils.WriteInt("visible", obj.visible);
	    	
	    	if ( obj.quad3d != null ) {
	    		XmlUtils.WriteQuad3D("p", obj.quad3d);
	    	}
	    	
	    	XmlUtils.WriteInt("quad_forward", obj.quad3d_forward, 0);
	    	
	    	if ( obj.quad3d_center_gravity.length() > 0 ){
	    		XmlUtils.WriteString("quad_gravity", obj.quad3d_center_gravity);
	    	}
	    	
	    	if ( obj.quad3d_lighttex.length() > 0 ){
	    		XmlUtils.WriteString("quad_lighttex", obj.quad3d_lighttex);
	    	}
	    	
	    	// With a quad and Z disabled, zenable=0 is always written. Otherwise it is written
	    	// against a default of 0.
	    	if ( !obj.isZEnabled && obj.quad3d != null ) {
	    		XmlUtils.WriteIntMust("zenable", 0);
	    	}
	    	else {
	    		XmlUtils.WriteInt("zenable", obj.isZEnabled?1:0,0);
	    	}
	    	
	    	XmlUtils.setSaveDefaultValue(backs);
    	}
    	
    	XmlUtils.WriteInt("begintick", obj.getBegintick());
    	XmlUtils.WriteInt("endtick0", obj.endtick0);
    	
    	XmlUtils.WriteString("clockbox",obj.s_clockbox);
    	XmlUtils.WriteInt("updateItemMode",obj.updateItemMode);
    	
    	if (obj.mulcolor!=-1){
    		writeColor("mulcolor",obj.mulcolor);
    	}
    	XmlUtils.WriteString("mulcolorvar", obj.mulcolorvar);
    	
    	XmlUtils.WriteInt("mskmode",obj.mskmode);
    	XmlUtils.WriteString("mskobj",obj.mskobj);
    	
    	XmlUtils.WriteInt("isPhysics",obj.isPhysics);
		XmlUtils.WriteInt("hitmode", obj.hitmode);
    	XmlUtils.WriteGtPos("pos", obj.pos);
    	XmlUtils.WriteGtPos("v0", obj.v0);
    	XmlUtils.WriteGtPos("g0", obj.g0);
    	XmlUtils.WriteFloat("fd", obj.fd);
    	
    	writeColor("lightColor", obj.lightColor);
    	XmlUtils.WriteFloat("lightIntensity", obj.lightIntensity);
    	XmlUtils.WriteFloat("lightWeight", obj.lightWeight,1.0F);
    	XmlUtils.WriteFloat("lightRadius", obj.lightRaidus);
    	XmlUtils.WriteInt("isshadow", obj.isshadow);
    	
    	XmlUtils.WriteFloat("brightWeight", obj.brightWeight,1.0F);

    	XmlUtils.WriteString("stag",obj.stag);
    	
    	if (obj.layoutPara!=null)
    		XmlUtils.WriteString("layoutPara",obj.layoutPara.spara);
    	
    	{
	    	XmlUtils.WriteString("path", obj.path);
	    	XmlUtils.WriteFloat("path_u0", obj.path_u0);
	    	XmlUtils.WriteInt("path_binddir", obj.path_binddir);
    	}
    }
    
    
    /**
     * The end tag must use the same name as the begin tag. Child objects are written nested inside
     * it.
     */
    void SaveGroupBox(McvGroupBox mcv_layout, boolean isLayoutInEdor){
    	if (isLayoutInEdor)
    		XmlUtils.beginTag("layout");
    	else
    		XmlUtils.beginTag("obj");
    	
    	SaveObjDefault(mcv_layout);
    	
    	XmlUtils.WriteColor("backcolor",mcv_layout.backcolor);
    	XmlUtils.WriteString("backcolorvar", mcv_layout.backcolorvar);
    	XmlUtils.WriteIntMust("backmode",mcv_layout.backmode);    	
    	XmlUtils.WriteString("backimg",mcv_layout.backimg);
    	XmlUtils.WriteString("dockwin",mcv_layout.dockwin);
    	XmlUtils.WriteInt("dockwinId",mcv_layout.dockwinId);

        for (int j = 0; j < mcv_layout.objlist.size(); j++) {
        	McvObj obj = mcv_layout.objlist.get(j);
	        SaveObj(obj);
        }
        
        if (isLayoutInEdor)
        	XmlUtils.endTag("layout");
        else
        	XmlUtils.endTag("obj");
    }


	// 按对象类型把对象属性写入 XML
	private void SaveObj(McvObj Obj) {
		// Temporary objects leave no trace in the output, not even an empty obj element.
		if (Obj.mIsTmpObj) //临时对象
			return;

		// McGroupBox gets no obj wrapper from this method, because SaveGroupBox writes that
		// object's own markup. This test must stay identical to the one before the closing tag at
		// the end, or the begin and end tags will no longer pair up.
		if (!Obj.objtype.equals("McGroupBox")) //特例
			XmlUtils.beginTag("obj");

		String objtype = Obj.objtype;

		if ("McVideoBox".equals(objtype)) {
			McvVideoBox mcvBox = (McvVideoBox) Obj;
			SaveObjDefault(mcvBox);
			XmlUtils.WriteFloat("playtime", mcvBox.playtime);
			XmlUtils.WriteInt("playcount", mcvBox.playcount);
			XmlUtils.WriteFloat("angle", mcvBox.angle);
			XmlUtils.WriteInt("resetpagetick", mcvBox.resetpagetick);
			XmlUtils.WriteFloat("blur", mcvBox.blur);
			XmlUtils.WriteInt("blurmode", mcvBox.blurmode);
			XmlUtils.WriteRect("blurrect", mcvBox.blurrect, false);
			XmlUtils.WriteInt("hide", mcvBox.hide);
			XmlUtils.WriteInt("useMskVideo", mcvBox.useMskVideo);
			XmlUtils.WriteString("coverimage", mcvBox.coverimage);
			XmlUtils.WriteInt("align", mcvBox.align);

			if (mcvBox.videolist != null && mcvBox.videolist.size() > 0) {
				for (int i = 0; i < mcvBox.videolist.size(); i++) {
					XmlUtils.beginTag("src");
					McvVideoItem item = mcvBox.videolist.get(i);
					XmlUtils.WriteString("file", item.file);
					XmlUtils.WriteString("filevar", item.filevar);
					XmlUtils.WriteString("file2", item.file2);

					XmlUtils.WriteFloat("volume", item.volume);
					XmlUtils.WriteInt("videoWidth", item.videowidth0);
					XmlUtils.WriteInt("videoHeight", item.videoheight0);
					XmlUtils.WriteInt("needplaytime", item.needplaytime);

					XmlUtils.WriteFloat("playtime", item.playtime);
					XmlUtils.WriteInt("videoTime", item.videotime);
					XmlUtils.WriteInt("scaletype", item.scaletype);
					// The UV range is written only when it differs from the full texture
					// (0,0)-(1,1). For example, u2 = 0.5 with the rest at default still writes all
					// four values.
					if (item.u1 != 0 || item.v1 != 0 || item.u2 != 1 || item.v2 != 1) {
						XmlUtils.WriteFloatMust("u1", item.u1);
						XmlUtils.WriteFloatMust("v1", item.v1);
						XmlUtils.WriteFloatMust("u2", item.u2);
						XmlUtils.WriteFloatMust("v2", item.v2);
					}

					XmlUtils.WriteInt("videotype", item.videotype);
					XmlUtils.WriteInt("scaletype", item.scaletype);
					XmlUtils.WriteString("videoFmt", item.videoFmt);
					XmlUtils.WriteString("audioFmt", item.audioFmt);

					XmlUtils.WriteInt("videoBeginTick", item.videoBeginTick);
					XmlUtils.WriteInt("videoEndTick", item.videoEndTick);
					XmlUtils.WriteInt("videoOffsetTick", item.videoOffsetTick);
					XmlUtils.WriteInt("cuttime2", item.cuttime2);
					XmlUtils.WriteInt("repeatdelay", item.repeatdelay);
					XmlUtils.WriteInt("delayhide", item.delayhide);

					XmlUtils.WriteColor("addBackColor", item.addBackColor);
					XmlUtils.WriteInt("effect", item.effect);
					XmlUtils.WriteFloat("alpha", item.alpha0);
					XmlUtils.WriteInt("drawtag", item.drawtag);

					XmlUtils.WriteFloat("fadein", item.fadein);
					XmlUtils.WriteFloat("fadeout", item.fadeout);
					XmlUtils.WriteInt("tilecount", item.tilecount);
					//输出视频矩形
					if (item.outlist != null && item.outlist.size() > 0) {
						XmlUtils.WriteInt("outcount", item.outlist.size());
						for (int k = 0; k < item.outlist.size(); k++) {
							XmlUtils.beginTag("outrect");

							McvVideoItem.TOutRect rc = item.outlist.get(k);
							// Only one output shape is written per rectangle, in this priority: 3D
							// quad, then 2D quad, then the plain out rectangle.
							if (rc.out3dQuad != null) //3D视频
								XmlUtils.WriteQuad3D("p", rc.out3dQuad);
							else if (rc.outquad != null)
								XmlUtils.WriteQuad("p", rc.outquad);
							else {
								XmlUtils.WriteFloat("x1", rc.out.left);
								XmlUtils.WriteFloat("y1", rc.out.top);
								XmlUtils.WriteFloat("x2", rc.out.right);
								XmlUtils.WriteFloat("y2", rc.out.bottom);
							}
							// The source mapping also has a priority: suvface, then suvquad, then
							// the plain suv rectangle. suvface must be non-null, because its
							// length is read directly.
							if (rc.suvface.length() > 0)
								XmlUtils.WriteString("suvface", rc.suvface);
							else if (rc.suvquad != null) {
								XmlUtils.WriteQuad("suvp", rc.suvquad);
							} else {
								XmlUtils.WriteFloat("u1", rc.suv.left);
								XmlUtils.WriteFloat("v1", rc.suv.top);
								XmlUtils.WriteFloat("u2", rc.suv.right);
								XmlUtils.WriteFloat("v2", rc.suv.bottom);
							}
							//水面中倒影
							if (rc.shadowQuad != null)
								XmlUtils.WriteQuad3D("wp", rc.shadowQuad);

							XmlUtils.WriteFloat("angle", rc.angle);
							XmlUtils.WriteColor("mulcolor", rc.mulcolor);
							XmlUtils.WriteInt("mskmode", rc.mskmode);
							XmlUtils.WriteString("mskobj", rc.mskobj);
							if(rc.layoutPara != null)
								XmlUtils.WriteString("layoutPara", rc.layoutPara.spara);
							XmlUtils.endTagInline("outrect");
						}
						XmlUtils.endTag("src");
					} else {
						XmlUtils.endTagInline("src");
					}
				}
			}
			//videolist end

			//ani list
			if (mcvBox.anilist != null) {
				SaveFrameAni(mcvBox.anilist);
			}
		} else if ("McTextBox".equals(objtype) || "McInfoBox".equals(objtype)) {
			McvTextBox box = (McvTextBox) Obj;
			SaveObjDefault(box);
			// In direct drawing mode, saving also rebuilds the text image. Saving therefore
			// changes the box's state as a side effect.
			if (box.drawmode == 1) //直接绘制模式
				box.refreshTxtImg(true);
			XmlUtils.WriteFloat("playtime", box.playtime);

			// A vertical font is stored with an "@" prefix, added only if it is not already
			// present. For example, "SimSun" with fontvertical 1 is saved as "@SimSun", and
			// "@SimSun" is left as is. fontname must be non-empty when fontvertical is 1.
			if (box.fontvertical == 1 && box.fontname.charAt(0) != '@')
				XmlUtils.WriteString("fontname", "@" + box.fontname);
			else
				XmlUtils.WriteString("fontname", box.fontname);
			XmlUtils.WriteInt("vertical", box.fontvertical);

			XmlUtils.WriteString("fontfile", box.fontfile);
			XmlUtils.WriteFloat("fontsize", box.fontsize);
			writeColor("fontcolor", box.fontcolor);
			writeColor("backcolor", box.backcolor);
			XmlUtils.WriteString("fontcolorvar", box.fontcolorvar);
			XmlUtils.WriteString("backcolorvar", box.backcolorvar);

			XmlUtils.WriteInt("backmode", box.backmode);

			// The animation is stored twice, as its Chinese display name and as a numeric id. The
			// same pairing is used for image, notice and shape animations.
			XmlUtils.WriteString("animode", TextAni.getAniNameCN(box.animode));
			XmlUtils.WriteInt("animodeId", TextAni.getAniIdByMode(box.animode));
			XmlUtils.WriteString("anipara", box.spara);
			XmlUtils.WriteInt("aniParaMode", box.aniParaMode);
			XmlUtils.WriteInt("drawmode", box.drawmode);

			XmlUtils.WriteInt("speedlevel", box.speedLevel);

			XmlUtils.WriteInt("alignx", box.alignx, 1);
			XmlUtils.WriteInt("aligny", box.aligny, 1);
			XmlUtils.WriteInt("padleft", box.padleft);
			XmlUtils.WriteInt("wrap", box.wrap);

			XmlUtils.WriteString("infotype", box.infotype);
			XmlUtils.WriteString("infomask", box.infomask);
			XmlUtils.WriteString("infopara1", box.infopara1);
			XmlUtils.WriteString("infopara2", box.infopara2);
			XmlUtils.WriteString("infopara3", box.infopara3);
			XmlUtils.WriteString("infopara4", box.infopara4);
			XmlUtils.WriteInt("inforow", box.inforow);

			XmlUtils.WriteString("bindImageBox", box.bindImageBox);
			XmlUtils.WriteString("bindImageAni", box.bindImageAni);

			XmlUtils.WriteFloat("angle", box.getAngle0());

			if (box.scaleX != 0)
				XmlUtils.WriteFloat("scalex", box.scaleX);
			if (box.italic)
				XmlUtils.WriteInt("italic", 1);

			XmlUtils.WriteInt("textmask", box.textmask);
			XmlUtils.WriteInt("blendmode", box.blendmode);

			writeColor("numcolor", box.numcolor);
			XmlUtils.WriteFloat("numsize", box.numsize);
			XmlUtils.WriteString("tiptag", box.tiptag);
			XmlUtils.WriteString("tipword", box.tipword);
			XmlUtils.WriteString("charimg", box.charimg);
			XmlUtils.WriteString("backimg", box.backimg);        //背景图片
			XmlUtils.WriteString("foreimg", box.foreimg);

			XmlUtils.WriteInt("bold", box.bold ? 1 : 0);

			XmlUtils.WriteInt("fitheight", box.fitheight);
			XmlUtils.WriteInt("fitwidth", box.fitwidth);
			XmlUtils.WriteInt("scaletxt", box.scaletxt);

			XmlUtils.WriteFloat("fontstep", box.fontstep);
			XmlUtils.WriteFloat("linestep", box.linestep);
			XmlUtils.WriteInt("div", box.div);

			XmlUtils.WriteInt("fontcircle", box.fontcircle ? 1 : 0);
			XmlUtils.WriteInt("ring", box.ring);
			XmlUtils.WriteInt("ringstep", box.ringstep);
			XmlUtils.WriteInt("ringoffset", box.ringoffset);

			XmlUtils.WriteString("backcolors", box.backcolors);
			writeColor("aniPara1", box.aniPara1);

			XmlUtils.WriteString("font_backimg", box.font_backimg);

			XmlUtils.WriteInt("isTxtPageUp", box.isTxtPageUp);        //自动向上翻页
			XmlUtils.WriteString("txtimg1", box.txtimg1);
			XmlUtils.WriteString("txtimg2", box.txtimg2);

			// The five effect parameters are written only when an effect is set. Each one goes out
			// as a color or as an integer under the same attribute name, depending on IsColorPara
			// for that slot. A reader must apply the same test to interpret the value.
			if (box.fontEffect != FE.feNull) {
				XmlUtils.WriteInt("fonteffect", box.fontEffect.ordinal());
				if (box.IsColorPara(1))
					writeColor("fepara1", box.fepara1);
				else
					XmlUtils.WriteInt("fepara1", box.fepara1);

				if (box.IsColorPara(2))
					writeColor("fepara2", box.fepara2);
				else
					XmlUtils.WriteInt("fepara2", box.fepara2);

				if (box.IsColorPara(3))
					writeColor("fepara3", box.fepara3);
				else
					XmlUtils.WriteInt("fepara3", box.fepara3);

				if (box.IsColorPara(4))
					writeColor("fepara4", box.fepara4);
				else
					XmlUtils.WriteInt("fepara4", box.fepara4);

				if (box.IsColorPara(5))
					writeColor("fepara5", box.fepara5);
				else
					XmlUtils.WriteInt("fepara5", box.fepara5);
			}

			XmlUtils.WriteInt("fontColorMode", box.fontcolorMode);
			writeColor("strokecolor", box.strokecolor);
			XmlUtils.WriteFloat("strokewidth", box.strokewidth);
			writeColor("shadowcolor", box.shadowcolor);
			writeColor("lightcolor", box.lightcolor);

			XmlUtils.WriteString("strokecolorvar", box.strokecolorvar);
			XmlUtils.WriteString("lightcolorvar", box.lightcolorvar);

			// The three old font-size values are written together and only when the old width is
			// non-zero. Absence therefore means none was recorded.
			if (box.fontsize_oldwidth != 0) {
				XmlUtils.WriteFloat("oldfontwidth", box.fontsize_oldwidth);
				XmlUtils.WriteFloat("oldfontheight", box.fontsize_oldheight);
				XmlUtils.WriteFloat("oldfontsize", box.fontsize_oldsize);
			}
			XmlUtils.WriteInt("fontsizemode", box.fontsize_mode);

			XmlUtils.WriteString("movegroup", box.movegroup);

			//文字列表
			if (box.txtlist != null && box.txtlist.size() > 0) {
				for (int i = 0; i < box.txtlist.size(); i++) {
					XmlUtils.beginTag("src");
					McvTextItem item = box.txtlist.get(i);
					XmlUtils.WriteFloat("zoom", item.zoom);
					// A text bound to a variable stores the variable name and the current text
					// side by side.
					if (item.txtvar != null && item.txtvar.length() > 0) {
						XmlUtils.WriteString("var", item.txtvar); //元素变量
						XmlUtils.WriteString("txt", item.getTxt());
					} else {
						writeString("txt", item.getTxt());
					}
					XmlUtils.WriteString("dat", item.img);
					XmlUtils.WriteString("timetag", item.timeTag);
					XmlUtils.WriteInt("imgrow", item.imgrow);
					XmlUtils.WriteInt("imglen", item.imglen);
					XmlUtils.WriteInt("imgrowheight", item.imgrowheight);
					XmlUtils.WriteFloat("playtime", item.playtime);
					XmlUtils.WriteInt("editorder", item.editorder);
					// The per-item overrides and their flag are written only when the flag is set.
					// An item without overrides simply lacks isItemProp.
					if (item.isItemProp) {
						XmlUtils.WriteInt("isItemProp", item.isItemProp ? 1 : 0);
						XmlUtils.WriteFloat("fontsize", item.fontsize);
						XmlUtils.WriteFloat("fontstep", item.fontstep);
						XmlUtils.WriteFloat("linestep", item.linestep);
						writeColor("fontcolor", item.fontcolor);
						XmlUtils.WriteString("fontname", item.fontname);
						XmlUtils.WriteString("fontfile", item.fontfile);
						XmlUtils.WriteInt("backmode", item.backmode);
						writeColor("backcolor", item.backcolor);
						XmlUtils.WriteInt("alignx", item.alignx);
						writeColor("strokecolor", item.strokecolor);
						writeColor("shadowcolor", item.shadowcolor);
						writeColor("lightcolor", item.lightcolor);
						XmlUtils.WriteInt("fillback", item.fillback ? 1 : 0);
					}
					if (item.fontsize_oldwidth != 0) {
						XmlUtils.WriteFloat("oldfontwidth", item.fontsize_oldwidth);
						XmlUtils.WriteFloat("oldfontheight", item.fontsize_oldheight);
						XmlUtils.WriteFloat("oldfontsize", item.fontsize_oldsize);
					}
					XmlUtils.WriteInt("fontsizemode", item.fontsize_mode);

					// As with isItemProp, an item without its own animation has no isItemAni
					// attribute and none of the fields below it.
					if (item.isItemAni) {
						XmlUtils.WriteInt("isItemAni", item.isItemAni ? 1 : 0);
						XmlUtils.WriteString("animode", TextAni.getAniNameCN(item.animode));
						XmlUtils.WriteInt("animodeId", TextAni.getAniIdByMode(item.animode));
						XmlUtils.WriteString("txtimg1", item.txtimg1);
						XmlUtils.WriteString("txtimg2", item.txtimg2);
						XmlUtils.WriteString("foreimg", item.foreimg);
						XmlUtils.WriteInt("aniPara1", item.aniPara1);
						XmlUtils.WriteInt("speedLv", item.speedLv);
						XmlUtils.WriteInt("fontcolorMode", item.fontcolorMode);
						if(item.aniPara1!=0)
							writeColor("aniPara1", item.aniPara1);
					}

					// cutcount equals the length of xlist. wlist is written next to it as a
					// parallel list.
					if (item.xlist != null && item.xlist.length > 0) {
						XmlUtils.WriteInt("cutcount", item.xlist.length);
						XmlUtils.WriteString("xlist", sa.getStringArray(item.xlist));
						XmlUtils.WriteString("wlist", sa.getStringArray(item.wlist));
						XmlUtils.WriteInt("cuty1", item.cuty1);
						XmlUtils.WriteInt("cuty2", item.cuty2);
					}
					XmlUtils.endTagInline("src");
				}
			}

			if (box.anilist != null) {
				SaveFrameAni(box.anilist);
			}
		} else if ("McImageBox".equals(objtype)) {
			McvImageBox box = (McvImageBox) Obj;
			SaveObjDefault(box);
			XmlUtils.WriteString("layout", box.layout);
			XmlUtils.WriteFloat("playtime", box.playtime);
			XmlUtils.WriteString("animode", ImageAni.getAniNameCN(box.animode));
			XmlUtils.WriteInt("animodeId", ImageAni.getAniIdByMode(box.animode));
			XmlUtils.WriteString("anipara", box.spara);
			XmlUtils.WriteFloat("fadetime", box.fadetime, 0.5f);
			XmlUtils.WriteInt("scaletype", box.scaletype);
			XmlUtils.WriteInt("speedLevel", box.speedLevel);
			XmlUtils.WriteFloat("speed_scale", box.speed_scale);
			XmlUtils.WriteString("speed_scale_var", box.speed_scale_var);

			XmlUtils.WriteInt("blendmode", box.blendmode);

			XmlUtils.WriteString("imgborder", box.imgborder);
			XmlUtils.WriteString("imgmask", box.imgmask);
			// alpha is stored as an integer from 0 to 255, truncated. For example, 1.0 gives 255
			// and 0.5 gives 127.
			XmlUtils.WriteInt("alpha", (int) (box.alpha * 255), 255);

			XmlUtils.WriteFloat("angle", box.getAngle0());

			if (box.backmode != 0) {
				XmlUtils.WriteInt("backcolor", box.backcolor);
				XmlUtils.WriteInt("backmode", box.backmode);
			}

			XmlUtils.WriteInt("ring", box.ring);
			XmlUtils.WriteInt("ringstep", box.ringstep);
			XmlUtils.WriteInt("ringoffset", box.ringoffset);

			XmlUtils.WriteInt("repeatMode", box.repeatMode);
			XmlUtils.WriteInt("repeatPlayCount", box.repeatPlayCount, 1);
			XmlUtils.WriteInt("repeatDelayTime", box.repeatDelayTime);
			XmlUtils.WriteInt("repeatInvisible", box.repeatInvisible ? 1 : 0);

			XmlUtils.WriteFloat("srcdx", box.m_srcdx);
			XmlUtils.WriteFloat("srcdy", box.m_srcdy);
			XmlUtils.WriteFloat("srcscale", box.m_srcscale, 1);

			writeColor("backcolor", box.backcolor);
			writeColor("forecolor", box.forecolor);
			XmlUtils.WriteString("forecolorvar", box.forecolorvar);

			XmlUtils.WriteFloat("blur", box.blur);
			XmlUtils.WriteInt("blurmode", box.blurmode);
			XmlUtils.WriteRect("blurrect", box.blurrect, false);

			XmlUtils.WriteInt("sharetex", box.sharetex);
			XmlUtils.WriteInt("matWorldMode", box.matWorldMode);
			XmlUtils.WriteString("movegroup", box.movegroup);
			//图片文件列表
			sa.dbg("dd1: save item ");
			if (box.imglist != null && box.imglist.size() > 0) {
				for (int i = 0; i < box.imglist.size(); i++) {
					XmlUtils.beginTag("src");
					McvImageItem item = box.imglist.get(i);
					XmlUtils.WriteString("file", item.file);
					XmlUtils.WriteString("filevar", item.filevar);

					XmlUtils.WriteFloat("zoom", item.zoom);
					XmlUtils.WriteFloat("playtime", item.playtime);
					XmlUtils.WriteString("layout", item.layout);
					if (item.suv != null) {
						sa.dbg("dd1: save item suv " + item.suv.toString());
						XmlUtils.WriteRect("suv", item.suv, false);//纹理采样
					}
					XmlUtils.WriteInt("packani", item.packani);
					// Pack animation details are written only when packani is non-zero.
					// packani_step is omitted when it is 1 or less.
					if (item.packani != 0) //有图片动画
					{
						XmlUtils.WriteInt("packani_mode", item.packani_mode);
						if (item.packani_step > 1)
							XmlUtils.WriteInt("packani_step", item.packani_step);
						XmlUtils.WriteInt("packani_sleep", item.packani_sleep);
						XmlUtils.WriteString("packani_file", item.packani_file);
					}
					XmlUtils.WriteInt("imgrow", item.imgrow);
					XmlUtils.WriteInt("imglen", item.imglen);
					XmlUtils.WriteInt("imgrowheight", item.imgrowheight);
					XmlUtils.WriteString("imgtype", item.imgtype);
					XmlUtils.endTagInline("src");
				}
			}

			//ani list
			if (box.anilist != null) {
				SaveFrameAni(box.anilist);
			}
		} else if ("McNoticeBox".equals(objtype)) {
			McvNoticeBox box = (McvNoticeBox) Obj;
			SaveObjDefault(box);
			XmlUtils.WriteFloat("playtime", box.playtime);
			XmlUtils.WriteFloat("movespeed", box.movespeed);

			if (box.noticelist != null && box.noticelist.size() > 0) {
				for (int i = 0; i < box.noticelist.size(); i++) {
					XmlUtils.beginTag("src");
					McvNoticeItem item = box.noticelist.get(i);
					XmlUtils.WriteString("file", item.file);
					XmlUtils.WriteFloat("zoom", item.zoom);
					XmlUtils.WriteString("fmt", item.fmt);
					XmlUtils.WriteInt("count", item.imgcount);
					XmlUtils.WriteFloat("playtime", item.playtime);

					XmlUtils.WriteString("animode", ImageAni.getAniNameCN(item.animode)); //存中文名称
					XmlUtils.WriteInt("animodeId", ImageAni.getAniIdByMode(item.animode)); //存动画编号

					XmlUtils.WriteFloat("playtime", item.playtime);

					writeColor("backcolor", item.backcolor);
					XmlUtils.WriteInt("backmode", item.backmode);
					// srctype is stored as its enum ordinal, so TSrcType's constant order is part
					// of the format.
					XmlUtils.WriteInt("srctype", item.srctype.ordinal());

					XmlUtils.WriteInt("speedLevel", item.speedLevel);

					XmlUtils.WriteString("file2", item.file2);
					XmlUtils.WriteFloat("volume", item.volume);

					XmlUtils.WriteInt("type2", item.type2);
					XmlUtils.WriteInt("scaletype", item.scaletype, 1);
					if (item.u1 != 0 || item.v1 != 0 || item.u2 != 1 || item.v2 != 1) {
						XmlUtils.WriteFloat("u1", item.u1);
						XmlUtils.WriteFloat("v1", item.v1);
						XmlUtils.WriteFloat("u2", item.u2);
						XmlUtils.WriteFloat("v2", item.v2);
					}

					// img children are written only for image-type notice sources with a non-empty
					// image list.
					if (item.srctype == TSrcType.src_img && item.imglist != null && item.imglist.size() > 0) {
						for (int k = 0; k < item.imglist.size(); k++) {
							XmlUtils.beginTag("img");
							XmlUtils.WriteString("file", item.imglist.get(k).file);
							XmlUtils.endTagInline("img");
						}
					}
					XmlUtils.endTagInline("src");
				}
			}
		} else if ("McSoundBox".equals(objtype)) {
			McvSoundBox box = (McvSoundBox) Obj;
			SaveObjDefault(box);

			XmlUtils.WriteString("name", box.Name);
			XmlUtils.WriteFloat("volume", box.volume);
			XmlUtils.WriteInt("playmode", box.playmode);
			XmlUtils.WriteInt("resetpagetick", box.resetpagetick);

			if (box.soundlist != null && box.soundlist.size() > 0) {
				for (int i = 0; i < box.soundlist.size(); i++) {
					McvSoundItem item = box.soundlist.get(i);

					XmlUtils.beginTag("src");
					XmlUtils.WriteString("file", item.file);
					XmlUtils.WriteFloat("playtime", item.playtime);

					XmlUtils.endTagInline("src");
				}
			}
		} else if ("McClockBox".equals(objtype)) {
			McvClockBox box = (McvClockBox) Obj;
			SaveObjDefault(box);

			XmlUtils.WriteInt("drawtype", box.drawtype);
			XmlUtils.WriteInt("scaletype", box.scaletype);
			XmlUtils.WriteString("imgback", box.imgback);
			XmlUtils.WriteString("imgfore", box.imgfore);

			writeColor("hourcolor", box.hourcolor);
			writeString("hourcolor_var", box.hourcolor_var);
			writeColor("mincolor", box.mincolor);
			writeString("mincolor_var", box.mincolor_var);
			writeColor("seccolor", box.seccolor);
			writeString("seccolor_var", box.seccolor_var);
			writeColor("backcolor", box.backcolor);
			writeColor("forecolor", box.forecolor);
			XmlUtils.WriteString("styleName", box.styleName);

			// Drawtype 0 is drawn by the program and saves colors and tick settings. Any other
			// drawtype is image based and saves hand images and pivot positions instead.
			if (box.drawtype == 0) //程序绘制
			{
				writeColor("numcolor", box.numcolor);
				writeColor("tickcolor", box.tickcolor);
				writeColor("tickcolor2", box.tickcolor2);
				XmlUtils.WriteInt("showtick", box.showtick, 1);
				XmlUtils.WriteInt("shownum", box.shownum, 1);
			} else {
				XmlUtils.WriteString("imghour", box.imghour);
				XmlUtils.WriteString("imgmin", box.imgmin);
				XmlUtils.WriteString("imgsec", box.imgsec);
				XmlUtils.WriteString("imgcenter", box.imgcenter);

				XmlUtils.WriteFloat("backx0", box.backx0);
				XmlUtils.WriteFloat("backy0", box.backy0);
				XmlUtils.WriteFloat("secx0", box.secx0);
				XmlUtils.WriteFloat("secy0", box.secy0);
				XmlUtils.WriteFloat("hourx0", box.hourx0);
				XmlUtils.WriteFloat("houry0", box.houry0);
				XmlUtils.WriteFloat("minx0", box.minx0);
				XmlUtils.WriteFloat("miny0", box.miny0);
			}
			XmlUtils.WriteInt("zone", box.zone);      //时区
		} else if ("McShapeBox".equals(objtype)) {
			McvShapeBox box = (McvShapeBox) Obj;
			SaveObjDefault(box);

			XmlUtils.WriteColor("backcolor", box.backcolor);
			writeString("backcolorvar", box.backcolorvar);
			// Shape and animation are stored as enum ordinals, so the order of those enums is part
			// of the format.
			XmlUtils.WriteInt("shape", box.shape.ordinal());
			XmlUtils.WriteFloat("playtime", box.playtime);
			XmlUtils.WriteInt("animodeId", box.animode.ordinal());
			XmlUtils.WriteInt("blendmode", box.blendmode, 1);
			XmlUtils.WriteString("animode", ShapeAni.getAniNameCN(box.animode));
			WriteColors(box.colors, box.colorsvar);
			XmlUtils.WriteFloat("r", box.r);
			XmlUtils.WriteFloat("rx", box.rx);
			XmlUtils.WriteFloat("angle", box.getAngle0());
			XmlUtils.WriteInt("edge", box.edge);
			XmlUtils.WriteFloat("rx", box.rx);
			XmlUtils.WriteString("spara", box.spara);
			//边框效果参数
			if(box.borderImg != null && box.borderImg.length() > 0) {
				XmlUtils.WriteString("borderAni", box.borderAni);
				XmlUtils.WriteString("borderImg", box.borderImg);
				XmlUtils.WriteInt("borderDuration", box.borderDuration);
				XmlUtils.WriteInt("borderWidth", (int)box.borderWidth);
				XmlUtils.WriteInt("borderMoveSpeed", box.borderMoveSpeed);
				XmlUtils.WriteInt("borderRepeatCount", box.borderRepeatCount);
				XmlUtils.WriteInt("borderBlendmode", box.borderBlendmode);
			}
			if (box.anilist != null) {
				SaveFrameAni(box.anilist);
			}
		} else if ("Mc3DBox".equals(objtype)) {
			Mcv3DBox box = (Mcv3DBox) Obj;
			SaveObjDefault(box);

			XmlUtils.WriteFloat("playtime", box.playtime);
			XmlUtils.WriteInt("lookmode", box.lookmode.ordinal());
			// Camera eye, target and fov are saved only for the two custom look modes. The other
			// modes do not store them.
			if (box.lookmode == Mcv3DBox.MeshLookMode.emLookByCustom || box.lookmode == Mcv3DBox.MeshLookMode.emLookByCustomXZ) {
				XmlUtils.WriteGtPos("eye", box.eye);    //相机位置
				XmlUtils.WriteGtPos("at", box.at);  //相机朝向
				XmlUtils.WriteFloat("fov", box.fov);
			}

			XmlUtils.WriteGtPos("dmove", box.dmove);
			XmlUtils.WriteFloat("maxwidth", box.maxwidth); //最大 宽度
			XmlUtils.WriteFloat("maxheight", box.maxheight);  //最大 高度
			// Blend item indices are saved one-based. An internal index of 0 is written as 1.
			if (box.meshUseMode != 0) {
				XmlUtils.WriteInt("meshUseMode", box.meshUseMode);
				XmlUtils.WriteInt("meshBlendItemIndex1", box.meshBlendItemIndex10+1);
				XmlUtils.WriteInt("meshBlendItemIndex2", box.meshBlendItemIndex20+1);
				XmlUtils.WriteFloat("meshBlendWeight", box.meshBlendWeight0);
			}
			XmlUtils.WriteString("root3dbox", box.root3dbox);
			XmlUtils.WriteInt("matWorldMode", box.matWorldMode);

			XmlUtils.WriteString("outVideoBox", box.outVideoBox);
			XmlUtils.WriteInt("outTexIndex", box.outTexIndex);
			XmlUtils.WriteInt("waterMode", box.waterMode);
			// Water textures are written only in water mode 1. mWater1 must be non-null in that
			// mode.
			if (box.waterMode == 1) {
				XmlUtils.WriteString("texfall", box.mWater1.texFallFile);
				XmlUtils.WriteString("textop", box.mWater1.texTopFile);
				XmlUtils.WriteString("texleft", box.mWater1.texLeftFile);
				XmlUtils.WriteString("texright", box.mWater1.texRightFile);
				XmlUtils.WriteFloat("texfallU", box.mWater1.texfallU);
				XmlUtils.WriteFloat("texfallV", box.mWater1.texfallV);
				XmlUtils.WriteFloat("wateralpha", box.mWater1.alhpa);
				XmlUtils.WriteRect("waterArea", box.waterArea, true);
			}

			// meshlist is iterated without a null check, so a 3D box must always have a list, even
			// an empty one.
			for (int i = 0; i < box.meshlist.size(); i++) {
				Mcv3DItem item = box.meshlist.get(i);
				XmlUtils.beginTag("src");
				XmlUtils.WriteInt("srctype", item.srctype.ordinal());
				XmlUtils.WriteInt("meshtype", item.meshtype);
				XmlUtils.WriteString("meshfile", item.meshfile);
				XmlUtils.WriteString("envfile", item.envfile);
				XmlUtils.WriteString("texfile", item.texfile);
				XmlUtils.WriteString("anifile", item.anifile);
				XmlUtils.WriteString("anix", item.anix);

				XmlUtils.WriteString("ex", item.ex);

				XmlUtils.WriteInt("transparent", item.transparent);

				XmlUtils.WriteInt("blendmode", item.blendmode);

				XmlUtils.WriteInt("animode", item.animode0.ordinal());
				XmlUtils.WriteString("anipara", item.anipara);

				XmlUtils.WriteFloat("speed_roty", item.speed_roty);
				XmlUtils.WriteInt("isdown", item.isdown);
				XmlUtils.WriteInt("isShareMesh", item.isShareMesh ? 1 : 0);

				XmlUtils.WriteFloat("scale", item.scale, 1.0f);

				XmlUtils.WriteInt("posinit", item.posinit);
				XmlUtils.WriteInt("colormode", item.colormode);

				XmlUtils.WriteColor("groupcolor1", item.groupcolor1);
				XmlUtils.WriteColor("groupcolor2", item.groupcolor2);

				writeString("stdmesh", item.stdmesh);

				// For srcinfotype 3 and 4, autosize always goes through WriteInt. For other types
				// it is written only when it is not 1, so absence means 1 there.
				if (item.srcinfotype != 3 && item.srcinfotype != 4) {
					if (item.autosize != 1)
						XmlUtils.WriteIntMust("autosize", item.autosize);
				} else {
					XmlUtils.WriteInt("autosize", item.autosize);
				}
				if (item.zoomx != 1)
					XmlUtils.WriteFloat("zoomx", item.zoomx);
				if (item.zoomy != 1)
					XmlUtils.WriteFloat("zoomy", item.zoomy);

				XmlUtils.WriteFloat("fontsize", item.fontsize);
				XmlUtils.WriteFloat("kz", item.kz);
				XmlUtils.WriteFloatMust("refl", item.reflect);
				XmlUtils.WriteFloatMust("spec", item.specular);
				XmlUtils.WriteFloat("refl0", item.refl0);


				// A mulcolor of -1 (all bits set) is omitted. Likewise, envlight is omitted when
				// it equals 0.3.
				if (item.mulcolor != -1)
					XmlUtils.WriteColor("mulcolor", item.mulcolor);
				XmlUtils.WriteString("mulcolorvar", item.mulcolorvar);

				if (item.envlight != 0.3)
					XmlUtils.WriteFloat("envlight", item.envlight);
				XmlUtils.WriteFloat("sun_rotz", item.sun_rotz);
				XmlUtils.WriteGtPos("sundir", item.sundir);


				XmlUtils.WriteFloat("padding", item.padding);

				// Only one size is stored, size1 taking precedence over size0, each under its own
				// attribute name.
				if (item.size1 != null)
					XmlUtils.WriteGtPos("size1", item.size1);
				else if (item.size0 != null)
					XmlUtils.WriteGtPos("size", item.size0);

				// Zero position and rotation vectors are omitted.
				if (item.pos0 != null && !item.pos0.is0())
					XmlUtils.WriteGtPos("pos", item.pos0);
				if (item.rot0 != null && !item.rot0.is0())
					XmlUtils.WriteGtPos("rot", item.rot0);

				// A full-range texture sample rectangle is omitted.
				if (item.suv != null && !item.suv.is01()) //纹理dat绘制区域
					XmlUtils.WriteRect("suv", item.suv, false);//纹理采样

				XmlUtils.WriteFloat("msize", item.msize);
				XmlUtils.WriteFloat("mh", item.mh);

				XmlUtils.WriteInt("alignx", item.alignx, 1);
				XmlUtils.WriteInt("srcinfotype", item.srcinfotype);
				XmlUtils.WriteString("srcinfo", item.srcinfo);
				XmlUtils.WriteString("srcpara", item.srcpara);
				XmlUtils.WriteString("srcrem", item.srcrem);//备注

				XmlUtils.WriteInt("tsmode", item.tsmode);
				XmlUtils.WriteString("tsfile", item.tsfile);
				// Texture-sequence steps are written only when greater than 1.
				if(item.tsstep>1)
					XmlUtils.WriteInt("tsstep", item.tsstep);

				XmlUtils.WriteInt("tsmode2", item.tsmode2);
				XmlUtils.WriteString("tsfile2", item.tsfile2);
				if(item.tsstep2>1)
					XmlUtils.WriteInt("tsstep2", item.tsstep2);
				XmlUtils.WriteRect("tsrange2", item.tsrect2,true);
				if(item.backcolor2!=0)
					XmlUtils.WriteColor("backcolor2", item.backcolor2);

				// When istxtgroup is set, txtgroup must be non-null. Its enums are stored as
				// ordinals.
				if(item.istxtgroup) {//文字整组显示
					XmlUtils.WriteInt("txtgroup", 1);
					XmlUtils.WriteString("txtgroup_file", item.txtgroup.file);
					XmlUtils.WriteInt("txtgroup_ani", item.txtgroup.ani.ordinal());
					XmlUtils.WriteInt("txtgroup_pos", item.txtgroup.pos.ordinal());
					XmlUtils.WriteInt("txtgroup_count", item.txtgroup.count);
					XmlUtils.WriteGtPos("txtgroup_meshsize", item.txtgroup.meshsize);
					XmlUtils.WriteRect("txtgroup_outrect", item.txtgroup.outrect,false);
					XmlUtils.WriteFloat("txtgroup_space", item.txtgroup.space,1);

					//子网格
					if(item.submesh!=null) {
						for(int k=0; k<item.submesh.size(); k++) {
							XmlUtils.beginTag("subitem");
							Mcv3DItem.SubMeshItem subitem = item.submesh.get(k);
							XmlUtils.WriteRect("outrect", subitem.outrect,false);
							XmlUtils.WriteGtPos("offset", subitem.offset);
							XmlUtils.endTagInline("subitem");
						}
					}
				}
				XmlUtils.WriteString("waterAreaFile", item.waterAreaFile);
				XmlUtils.WriteInt("watertype", item.getWaterType());
				// Each of the three water line groups writes its count first, followed by one line
				// element per rectangle.
				if(item.water1!=null) {
					XmlUtils.beginTag("waterline");
					XmlUtils.WriteInt("linecount", item.water1.waterline.size());
					XmlUtils.WriteFloat("txthv", item.water1.txthv);
					for (int k = 0; k < item.water1.waterline.size(); k++) {
						XmlUtils.beginTag("line");
						XmlUtils.WriteRect("rect", item.water1.waterline.get(k),false);
						XmlUtils.endTagInline("line");
					}
					XmlUtils.endTag("waterline");

					XmlUtils.beginTag("leftline");
					XmlUtils.WriteInt("linecount", item.water1.leftline.size());
					for (int k = 0; k < item.water1.leftline.size(); k++) {
						XmlUtils.beginTag("line");
						XmlUtils.WriteRect("rect", item.water1.leftline.get(k),false);
						XmlUtils.endTagInline("line");
					}
					XmlUtils.endTag("leftline");

					XmlUtils.beginTag("rightline");
					XmlUtils.WriteInt("linecount", item.water1.rightline.size());
					for (int k = 0; k < item.water1.rightline.size(); k++) {
						XmlUtils.beginTag("line");
						XmlUtils.WriteRect("rect", item.water1.rightline.get(k),false);
						XmlUtils.endTagInline("line");
					}
					XmlUtils.endTag("rightline");
				}

				XmlUtils.WriteInt("editorder", item.editorder);

				if (item.submesh != null && item.submesh.size() > 0) {
					XmlUtils.endTag("src");
				} else {
					XmlUtils.endTagInline("src");
				}
				if (box.outlist != null && box.outlist.size() > 0) {
					XmlUtils.beginTag("outlist");
					XmlUtils.WriteInt("outcount", box.outlist.size());
					for (int k = 0; k < box.outlist.size(); k++) {
						XmlUtils.beginTag("out");
						Mcv3DBox.OutWindow subitem = box.outlist.get(k);
						XmlUtils.WriteRect("outrange", subitem.outrect,true);
						XmlUtils.WriteInt("lookmode", subitem.lookmode.ordinal());
						XmlUtils.WriteGtPos("eye", subitem.eye);    //相机位置
						XmlUtils.WriteGtPos("at", subitem.at);
						XmlUtils.endTagInline("out");
					}
					XmlUtils.endTag("outlist");
				}
			}

			if (box.anilist != null) {
				SaveFrameAni(box.anilist);
			}
		} else if ("McGroupBox".equals(objtype)) {
			McvGroupBox vbox = (McvGroupBox) Obj;
			SaveGroupBox(vbox, false);
		} else if ("Mc3DLayer".equals(objtype)) {
			Mcv3DLayer vbox = (Mcv3DLayer) Obj;
			SaveObjDefault(vbox);

			XmlUtils.WriteColor("backcolor", vbox.backcolor);
			XmlUtils.WriteString("backcolorvar", vbox.backcolorvar);

			XmlUtils.WriteInt("backmode", vbox.backmode);
			writeColor("forecolor", vbox.forecolor);
			XmlUtils.WriteString("forecolorvar", vbox.forecolorvar);
			XmlUtils.WriteInt("foremode", vbox.foremode);
			if (vbox.vsize != null && !vbox.vsize.is0())
				XmlUtils.WriteGtPos("vsize", vbox.vsize);
			if (vbox.vpos != null && !vbox.vpos.is0())
				XmlUtils.WriteGtPos("vpos", vbox.vpos);
			XmlUtils.WriteFloat("looklen", vbox.looklen);
			if (vbox.eye != null) {
				XmlUtils.WriteGtPos("lookat", vbox.lookat);
				XmlUtils.WriteGtPos("eye", vbox.eye);    //相机位置
				XmlUtils.WriteFloat("fov", vbox.fov);
				XmlUtils.WriteGtPos("camera_pos", vbox.camera_pos);
			}
			XmlUtils.WriteInt("useCameraLook", vbox.useCameraLook);
			XmlUtils.WriteFloat("screen_w",vbox.screen_w);
			XmlUtils.WriteFloat("screen_h",vbox.screen_h);

			XmlUtils.WriteInt("shadowmode", vbox.shadowmode);
			if (vbox.shadowmode != 0)
				XmlUtils.WriteFloat("shadowweight", vbox.shadowweight);

			XmlUtils.WriteInt("shadowstep", vbox.shadowstep, 1);
			XmlUtils.WriteGtPos("light_pos", vbox.sunpos);
			XmlUtils.WriteGtPos("light_to", vbox.sunat);
			XmlUtils.WriteFloat("shadow_bias", vbox.shadow_bias);
			XmlUtils.WriteFloat("blur", vbox.blur);
			XmlUtils.WriteInt("blurmode", vbox.blurmode);

			// Children are written through SaveObj, so temporary children are skipped and each
			// child nests inside this layer's obj element ahead of the layer's frame animations.
			for (int i = 0; i < vbox.objlist.size(); i++)
				SaveObj(vbox.objlist.get(i));

			if (vbox.anilist != null) {
				SaveFrameAni(vbox.anilist);
			}
		}

		// Mirrors the McGroupBox test at the top, so every obj opened here is closed here. An
		// objtype that matches no branch still produces an empty obj element.
		if (!Obj.objtype.equals("McGroupBox")) //特例
			XmlUtils.endTag("obj");
	}

	
	void WriteColors(int[] colors,String[] remlist) {
		if (colors==null || colors.length<=0) {
			return;
		}
		int i;
		StringBuilder sb = new StringBuilder(1000);
		boolean isrem = true;
		for(i=0;i<colors.length;i++) {
			// A single null remark switches output to the numeric colors. remlist must be at least
			// as long as colors. For example, 0xFF112233 is formatted as "#FF112233" before
			// getColorValue.
			if (remlist[i]==null){
				isrem = false;
			}
			String v = String.format("#%08X", colors[i]);
			v = getColorValue(v);
			sb.append(v);
			sb.append(',');
		}
		// The trailing comma is dropped, so {a,b} is written as "a,b".
		if (!isrem) {
			String rem = sb.toString();
			if (rem.length()>0) {
				rem = rem.substring(0,rem.length()-1);
				XmlUtils.WriteString("colors", rem);	
			}
		}else {
			StringBuilder sb2 = new StringBuilder(1000);
			for(i=0;i<remlist.length;i++) {
				sb2.append(remlist[i]);
				sb2.append(',');
			}
			String rem = sb2.toString();
			rem = rem.substring(0,rem.length()-1);
			XmlUtils.WriteString("colors", rem);
		}
	}
	
	private void Save(OutputStream out, boolean savemusicbox) throws Exception {

		int i, p;
		XmlSerializer serializer = XmlUtils.getXmlWriter();
		serializer.setOutput(out, "UTF-8");
		serializer.startDocument("UTF-8", true);

		// mcv标签
		XmlUtils.beginTag("mcv");

		XmlUtils.WriteString("name", Name);
		XmlUtils.WriteString("format", "mcv");
		XmlUtils.WriteInt("version", 101);
		XmlUtils.WriteString("mcvid", this.mcvid);

		XmlUtils.WriteInt("screenwidth", this.m_mcvwidth);
		XmlUtils.WriteInt("screenheight", this.m_mcvheight);
		XmlUtils.WriteInt("winno", this.winno);
		XmlUtils.WriteString("model", this.model);
		XmlUtils.WriteString("oldmodel", this.oldmodel);
		XmlUtils.WriteString("supportModel", this.supportModel);
		XmlUtils.WriteInt("autocopyface", this.mIsAutoCopyFace, -1);
		XmlUtils.WriteInt("copyfaceid", this.mCopyFaceId);
		XmlUtils.WriteInt("facetag", this.mFaceTag);

		XmlUtils.WriteString("mbname", this.mbname);
		XmlUtils.WriteString("mbtype", this.mbtype);
		XmlUtils.WriteInt("mbver", this.mbver);
		XmlUtils.WriteInt("defaultLookId", this.defaultLookId);
		XmlUtils.WriteFloat("zoomfont", this.zoomfont, 1);

		XmlUtils.WriteInt("boxsize", this.boxsize);
		XmlUtils.WriteString("boxsize3", this.boxsize3.getSizeXml(McBoxMgr.getBoxTypeByModel(this.model)));

		XmlUtils.WriteString("editmode", this.editmode);
		XmlUtils.WriteInt("scalemode", this.scalemode);
		XmlUtils.WriteInt("scaledefault", this.scaledefault);
		XmlUtils.WriteString("scaleedit", this.scaleedit);
		XmlUtils.WriteInt("dm", this.needfbo);
		XmlUtils.WriteString("stag", this.stag);
		XmlUtils.WriteString("keys", this.keys);
        
		XmlUtils.WriteString("frommb", this.frommb);
		XmlUtils.WriteInt("frommbstyle", this.frommbstyle);
        
		if (varlist.size() > 0) {
			XmlUtils.beginTag("define");

			for (i = 0; i < varlist.size(); i++) {
				McvVar v = varlist.get(i);
				XmlUtils.beginTag("var");

				XmlUtils.WriteString("name", v.name);
				XmlUtils.WriteString("type", v.type);
				XmlUtils.WriteString("value", v.value);
				XmlUtils.WriteString("rem", v.rem);
				XmlUtils.WriteString("rem_en", v.rem_en);
				XmlUtils.WriteString("restype", v.para_type);
				XmlUtils.WriteInt("editorder", v.editorder);
				XmlUtils.WriteString("spara", v.spara);

				XmlUtils.endTagInline("var");
			}

			XmlUtils.endTag("define");
		}

		int n = this.pagelist != null ? this.pagelist.size() : 0;
		for (p = 0; p < n; p++) {
			XmlUtils.beginTag("page");
			McvPage page = this.pagelist.get(p);

			XmlUtils.WriteInt("id", page.id);
			XmlUtils.WriteString("objtype", "McPage");
			XmlUtils.WriteString("name", page.Name);
			// Ordinals 4 and up are stored under playtimeMode1. The four modes declared in
			// TPlayTimeMode (0-3) are stored under playtimeMode.
			if(page.PlayTimeMode.ordinal()>=4)
				XmlUtils.WriteInt("playtimeMode1", page.PlayTimeMode.ordinal());
			else
				XmlUtils.WriteInt("playtimeMode", page.PlayTimeMode.ordinal());
			XmlUtils.WriteColor("backcolor", page.backcolor);
			XmlUtils.WriteString("backcolorvar", page.backcolorvar);
			XmlUtils.WriteFloat("playtime", page.playtime);
			XmlUtils.WriteInt("playcount", page.playcount);
			XmlUtils.WriteInt("IsHideGlobal", page.IsHideGlobal ? 1 : 0);
			XmlUtils.WriteString("timemcv", page.timerMcv);
			XmlUtils.WriteInt("timerUsage", page.timerUsage);
			XmlUtils.WriteInt("transparent", page.transparent ? 1 : 0);
			XmlUtils.WriteString("edidmode", page.editmode);
			XmlUtils.WriteInt("pageAni", page.pageAni.ordinal());
			XmlUtils.WriteString("tsfile", page.tsfile);

			XmlUtils.WriteString("borderAni", page.borderAni);
			XmlUtils.WriteString("borderImg", page.borderImg);
			XmlUtils.WriteInt("borderDuration", page.borderDuration);
			XmlUtils.WriteInt("borderWidth", (int)page.borderWidth);
			XmlUtils.WriteFloat("borderMoveSpeed", page.borderMoveSpeed);
			XmlUtils.WriteInt("borderRepeatCount", page.borderRepeatCount);
			XmlUtils.WriteInt("borderBlendmode", page.borderBlendmode);
			
			// begintick, endtick and endtick0 come from this Mcv, not from the page, so every page
			// element carries the same three values. endtick0 always equals endtick.
			XmlUtils.WriteInt("begintick", this.getBegintick());
			XmlUtils.WriteInt("endtick", this.getEndtick());
			XmlUtils.WriteInt("endtick0", this.getEndtick());

			XmlUtils.WriteInt("effect", page.effect);
			XmlUtils.WriteString("eff_para", page.eff_para);
			XmlUtils.WriteInt("eff_para1", page.eff_para1);
			XmlUtils.WriteInt("eff_para2", page.eff_para2);

			XmlUtils.WriteIntMust("selfloop", page.selfloop);
			XmlUtils.WriteInt("selfTickMode", page.selfTickMode);

			XmlUtils.WriteString("editmode", page.editmode);
			XmlUtils.WriteInt("endByAni", page.endByAni?1:0);

            // A negative page mIsAutoCopyFace omits both autocopyface and copyfaceid.
            if(page.mIsAutoCopyFace>=0)
            {
            	XmlUtils.WriteIntMust("autocopyface", page.mIsAutoCopyFace);
            	XmlUtils.WriteIntMust("copyfaceid", page.mCopyFaceId);
            }
			XmlUtils.WriteInt("facetag", page.mFaceTag);
			XmlUtils.WriteString("loopface", page.mLoopFaces);
			XmlUtils.WriteInt("loopfacetime", page.mLoopFaceTimeOut);
			XmlUtils.WriteFloat("rotT", page.rotT);
			XmlUtils.WriteString("stag", page.stag);
			writeColor("lightColor", page.lightColor);
			XmlUtils.WriteFloat("lightIntensity", page.lightIntensity);
			XmlUtils.WriteFloat("lightWeight", page.lightWeight,1.0f);
			
			if (page.layouts.size() > 0) {
				for(i=0;i<page.layouts.size();i++) {
					SaveGroupBox(page.layouts.get(i),true);
				}
			}
			for (i = 0; i < page.objlist.size(); i++) {
				SaveObj(page.objlist.get(i));
			}
			
			SaveLayer(page);
			
			if (page.timelist != null && page.timelist.size() > 0) {
				for (i = 0; i < page.timelist.size(); i++) {
					XmlUtils.beginTag("time");

					McvSrcTv tv = page.timelist.get(i);

					readString("datetype1");
					XmlUtils.WriteInt("datetype1", tv.datetype1.ordinal());
					XmlUtils.WriteString("datetype", tv.datetype);
					XmlUtils.WriteString("begindate", tv.begindate);
					XmlUtils.WriteString("enddate", tv.enddate);
					XmlUtils.WriteString("begintime", tv.begintime);
					XmlUtils.WriteString("endtime", tv.endtime);
					XmlUtils.WriteInt("tag", tv.tag);

					XmlUtils.endTag("time");
				}
			}
			// group标签
			if (page.grouplist != null && page.grouplist.size() > 0) {
				for (i = 0; i < page.grouplist.size(); i++) {
					XmlUtils.beginTag("group");

					McvGroup v = page.grouplist.get(i);
					XmlUtils.WriteInt("id", v.id);
					XmlUtils.WriteInt("type", v.type.ordinal());
					XmlUtils.WriteInt("tag", v.tag);
					int m;
					for (m = 0; m < v.objlist.size(); m++) {
						XmlUtils.beginTag("item");
						XmlUtils.WriteString("obj", v.objlist.get(m).Name);

						XmlUtils.endTag("item");
					}
					XmlUtils.endTag("group");
				}
			}

			// look标签
			if (page.looks != null) {
				for (i = 0; i < page.looks.size(); i++) {
					McBoxMgr.McBoxLook look = page.looks.get(i);
					XmlUtils.beginTag("look");
					// looksid is read with the same index as looks, so it must hold at least as
					// many entries.
					XmlUtils.WriteInt("index", page.looksid.get(i));
					XmlUtils.WriteGtPos("at", look.lookat);
					XmlUtils.WriteGtPos("eye", look.eye);
					XmlUtils.WriteFloat("fov", look.fov);
					XmlUtils.WriteString("face", look.face);
					XmlUtils.WriteString("rem", look.rem);
					XmlUtils.endTagInline("look");
				}
			}

			// Any non-null copylist writes a copylist element, even an empty one. pathlist, by
			// contrast, is written only when it has entries.
			if (page.copylist != null) {
				XmlUtils.beginTag("copylist");
				for (i = 0; i < page.copylist.size(); i++) {
					McvCopyRect cpr = page.copylist.get(i);
					XmlUtils.beginTag("copy");

					XmlUtils.WriteString("destface",
							McBoxMgr.getFaceName(cpr.destface));
					XmlUtils.WriteRect("srcrange", cpr.srcRect, true);
					XmlUtils.WriteInt("rot", cpr.rot);

					XmlUtils.endTagInline("copy");
				}
				XmlUtils.endTag("copylist");
			}

			if (page.pathlist != null && page.pathlist.size() > 0) {
				XmlUtils.beginTag("pathlist");
				for (i = 0; i < page.pathlist.size(); i++) {
					McvPath3D path = page.pathlist.get(i);
					XmlUtils.beginTag("path");
					XmlUtils.WriteString("name", path.name);
					XmlUtils.WriteInt("period", path.period);
					XmlUtils.WriteInt("begintick", (int)path.beginTick);
					XmlUtils.WriteInt("repeatMode", path.repeatMode);
					XmlUtils.WriteInt("cw", path.isCW?1:0);
					XmlUtils.WriteInt("toeye", path.toeye);
					XmlUtils.WriteFloat("near", path.near);
					XmlUtils.WriteFloat("near_weight", path.near_weight);

					for (int j = 0; j < path.pathlist.size(); j++) {
						McvPath3D.PathInfo pi = path.pathlist.get(j);
						XmlUtils.beginTag("section");
						XmlUtils.WriteString("para", pi.spara);
						XmlUtils.WriteString("action", pi.action);
						XmlUtils.endTagInline("section");
					}
					XmlUtils.endTag("path");
				}
				XmlUtils.endTag("pathlist");
			}

			XmlUtils.endTag("page");
		}
		if (savemusicbox) {
			if(getMusicBox()!=null && getMusicBox().getItemCount()>0) {
				XmlUtils.beginTag("musicbox");
				
				McvSoundBox box = getMusicBox();
				SaveObjDefault(box);
				XmlUtils.WriteString("name",box.Name);
				XmlUtils.WriteFloat("volume",box.volume);
				XmlUtils.WriteInt("playmode", box.playmode);
				if (box.soundlist!=null && box.soundlist.size()>0) {
					for(i=0;i<box.soundlist.size();i++) {
						XmlUtils.beginTag("src");
						XmlUtils.WriteString("file",box.soundlist.get(i).file);
						XmlUtils.WriteFloat("playtime", box.soundlist.get(i).playtime);
						XmlUtils.endTagInline("src");
					}
				}
				
				XmlUtils.endTag("musicbox");
			}
		}
		XmlUtils.endTag("mcv");

		serializer.endDocument();
		out.flush();
		// The stream is closed here, so callers get it back closed.
		out.close();
	}

	public boolean Save(String filename, boolean savemusicbox) {
		// A null or empty name saves to mcv.xml in the mcv directory.
		if (filename==null || filename.length()==0) {
			filename = mcvDir + "mcv.xml";
		}
		
		// If beforeSave refuses, the method returns before the file or its folder is touched.
		if(!beforeSave()) {
			return false;
		}
		sa.dbg("save mcv:" + filename);
		
        boolean bRet;
        String folderPath = McFileUtils.GetFilePath(filename);
        // A missing folder is created. If creation fails, the save returns false.
        if (!McFileUtils.IsExists(folderPath) && !McFileUtils.CheckDir(folderPath)) {
        	return false;
        }

		try {
			bRet = true;

			FileOutputStream fout = new FileOutputStream(filename);
			try {
				this.Save(fout, savemusicbox);
			} finally {
				fout.close();
			}
			
			// The stream is already closed by Save(OutputStream). A second close on a
			// FileOutputStream has no effect.
			fout.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			bRet = false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			bRet = false;
		} catch (IOException e) {
			e.printStackTrace();
			bRet = false;
		} catch (Exception e) {
			e.printStackTrace();
			bRet = false;
		}
		return bRet;
	}
	
	/**
	 * 检查第一页的弹出状态
	 */
	public TPopState CheckTimer() {
		if (pagelist == null || pagelist.size() == 0) {
			return TPopState.ppClosed;
		}

		McvPage page = pagelist.get(0);
		if (page.PlayTimeMode != TPlayTimeMode.pmPopup) {
			return TPopState.ppClosed;
		}

		page.checkPlayState(); // 检测是否需要OPen
		TPopState result = page.playstate;
		// ppNeedOpen and ppNeedClose are consumed here and turned into ppOpened and ppClosed. The
		// caller still receives the "need" value, so it sees each transition once.
		if (result == TPopState.ppNeedOpen) {
			// The tag of the time entry that triggered the popup is published in timertag. A null
			// entry gives -1.
			McvSrcTv src = page.timelist.get(page.chktimeIndex);
			if (src == null) {
				timertag = -1;
			} else {
				timertag = src.tag;
			}
			page.playstate = TPopState.ppOpened;
		}
		if (result == TPopState.ppNeedClose) {
			page.playstate = TPopState.ppClosed;
		}

		return result;
	}
	
	static class TMcvTimer {
		String mcv;
		int state;
	}

	/**
	 * 检查timerUsage 与 playTimeMode 如果不需要检查 则跳过
	 */
	public TPopState CheckTimerMcv(TMcvTimer me, boolean IsAnimationDone) 
	{
		// me is reset on every call. state is never set to anything but 0 here.
		me.state = 0;
		me.mcv = null;
		if (pagelist == null || pagelist.size() == 0) {
			return TPopState.ppClosed;
		}

		TPopState res = TPopState.ppClosed;
		for (int pageIndex = 0; pageIndex < pagelist.size(); pageIndex++) {
			McvPage page = pagelist.get(pageIndex);
			// timerUsage 1 is checked on every call. timerUsage 2 is checked only after the
			// animation is done. Any other value skips the page.
			if (page.timerUsage == 1 || (page.timerUsage == 2 && IsAnimationDone)) {
				if (page.PlayTimeMode == TPlayTimeMode.pmPopup) {
					page.checkPlayState(); // 检测是否需要OPen
					TPopState result = page.playstate;
					res = result;
					if (result == TPopState.ppNeedOpen) {
						me.mcv = page.timerMcv;
						page.playstate = TPopState.ppOpened;
						// The scan stops at the first page that needs to open or close, and me.mcv
						// names that page's timer mcv. If no page needs a change, the result is
						// the state of the last popup page checked, or ppClosed if none was
						// checked.
						break;
					}
					else if (result == TPopState.ppNeedClose) {
						me.mcv = page.timerMcv;
						page.playstate = TPopState.ppClosed;
						break;
					}
				}
			}
		}

		return res;
	}

	public boolean IsOverCurPage(McvPage page, int range) {
		// The current page is tested first. Every open popup is tested after it.
		if (curpageno >= 0) {
			if (page.IsOverPage(pagelist.get(curpageno), range)) {
				return true;
			}
		}

		for (int i = 0; i < pagelist.size(); i++) {
			McvPage p = pagelist.get(i);
			if (p.PlayTimeMode == TPlayTimeMode.pmPopup
					&& p.playstate == TPopState.ppOpened) {
				if(page.IsOverPage(p, range)) {
					return true;
				}
			}
		}

		return false;
	}
	
	public void closePopup() {
		for (int i = 0; i < pagelist.size(); i++) {
			McvPage p = pagelist.get(i);
			if (p.PlayTimeMode == TPlayTimeMode.pmPopup
					&& p.playstate == TPopState.ppOpened) {
				// This flag stays set until popdownPage finds no page to restore.
				p.IsStopCheckPop =true;
				p.stop();
				p.release();
				p.setPlayEnd(true);
			}
		}
	}

	/**
	 * 弹出页与当前页重叠时，先停止当前页和已打开的弹出页，再播放弹出页
	 */
	public void popupPage(McvPage page, int timertag) {
		// A popup that overlaps the current page, or an already open popup, by the range 8 is made
		// opaque. Only then are the current standard page and other popups stopped. A popup that
		// does not overlap plays on top of them.
		page.transparent = !IsOverCurPage(page, 8);
		if (!page.transparent) {
			if (curpageno >= 0) {
				McvPage curpage = pagelist.get(curpageno);
				if(curpage.IsStdPage()) {
					curpage.stop();
					curpage.release();
					curpage.setPlayEnd(true);
					// The stopped page's index is kept so popdownPage can restart it. curpageno is
					// -1 while the opaque popup is shown.
					BeforePopupNo = curpageno;
					curpageno = -1;
				}
			}
			// This runs before the new page is marked ppOpened, so the popup being opened is not
			// stopped by this call unless it was already open.
			closePopup();
		}
		
		page.playstate = TPopState.ppOpened;
		// A head player starts pages through startSync. Any other player calls start.
		if (g.ishead()) {
			page.startSync();
		}
		else {
			page.start();
		}
	}

	public void popdownPage(McvPage page) {
		if (page != null) {
			page.stop();
			page.release();
			page.playstate = TPopState.ppClosed;
		}
		if (!page.transparent) {
			if (BeforePopupNo >= 0) {
				curpageno = BeforePopupNo;
				// BeforePopupNo is cleared so a later popdown does not restore the same page
				// twice.
				BeforePopupNo = -1;
			}
			if (curpageno >= 0) {
				McvPage curpage = pagelist.get(curpageno);
				if (g.ishead()) {
					curpage.startSync();
				}
				else {
					curpage.start();
				}
			}
			else {
				// With no page to restore, every popup page is allowed to be checked again.
				// closePopup had set IsStopCheckPop on the ones it stopped.
				for (int i = 0; i < pagelist.size(); i++) {
					McvPage p = pagelist.get(i);
					if (p.PlayTimeMode == TPlayTimeMode.pmPopup) {
						p.IsStopCheckPop =false;
					}
				}
			}
		}
	}

	/**
	 * 同步检验
	 */
	public boolean SamePlay(sync.TCM_SyncPos poss) {
		// Without sync, the method does nothing and returns false. A head-synced player needs no
		// repositioning and returns true.
		if (!g.isSyncSame()) {
			return false;
		}

		if (g.isheadSame()) {
			return true;
		}

		boolean streteched = false;
		// Only the first itemcount entries are used, and never more than the list holds.
		for (int i = 0; i < poss.itemcount && i < poss.itemlist.size(); i++) {
			sync.TSyncPosItem s = poss.itemlist.get(i);

			if (s.item.mcvno != m_mcvno) {
				continue;
			}

			if (s.item.type == sync.TSyncItemType.emMcv.ordinal()) {
				// Moving to a different page stops the current one first. An out-of-range page
				// number stops it without starting another.
				if (curpageno != s.info.curno) {
					stopCurPage();
				}
				 if (s.info.curno >= 0 && s.info.curno < pagelist.size()) {
					 curpageno = s.info.curno;
					 McvPage page = pagelist.get(curpageno);
					 streteched = page.start(poss);
				 }

			} else {
				checkSamePlay(s, poss.isShot(), poss.curframeno);
			}
		}
		
		// This is the result of the last page started, or false if no mcv item matched.
		return streteched;
	}
	
	/**
	 * Built once on first call: mcvno, name and the CRC of mcvXml are taken at that moment, and
	 * later changes to them are not reflected.
	 */
	public sync.TSyncPosMcv getSyncPosMcv(){
		if(mSyncPosMcv==null){
			mSyncPosMcv = new sync.TSyncPosMcv();
			mSyncPosMcv.mcvno=m_mcvno;
			mSyncPosMcv.mcvname=getMcvName(); 
			mSyncPosMcv.crc= (int) McFileUtils.getCrc32(mcvXml);
		}
		return mSyncPosMcv;
	}
	
	public boolean isDisableSyncPos() {
		return mDisableSyncPos;
	}

	public void setDisableSyncPos(boolean disableSyncPos) {
		this.mDisableSyncPos = disableSyncPos;
	}


	/**
	 * Returns false without sending while sync positions are disabled. When a same-position
	 * request is pending, each entry of mcvlist1 with this mcv's number gets crc=1 (members play
	 * the program anew), else 0: packets such as the page tick are reused. The flag is cleared
	 * only if such an entry was found.
	 */
	public boolean sendSyncPos(sync.TCM_SyncPos syncpos){
		if(mDisableSyncPos){
			return false;
		}
		if(syncpos.mcvcount>0){
			for(int  i=0;i<syncpos.mcvlist1.size();i++){
				if(syncpos.mcvlist1.get(i).mcvno==this.m_mcvno){
					syncpos.mcvlist1.get(i).crc=mIsNeedSameSyncPos?1:0;
					mIsNeedSameSyncPos=false;
				}
			}
		}
		return g.getMcsvr().sendSyncPos(syncpos);
	}

	/**
	 * Appends this mcv's m_syncitemcount items to the given frame. If the total would exceed 128,
	 * it returns false and leaves the frame unchanged. For example, 120+10 is rejected, while
	 * 120+8 fills it to exactly 128.
	 */
	public boolean pushCmSyncFrame(sync.TCM_SyncFrame cmSyncFrame){

		if(cmSyncFrame.frame.itemcount+m_syncitemcount>128)
			return false;

		for(int i=0;i<m_syncitemcount;i++){
			cmSyncFrame.frame.item[cmSyncFrame.frame.itemcount++] = mCM_syncFrame.frame.item[i];
		}

		return true;
	}
	
	public void setMcvNo(int mcvno){
		this.m_mcvno= mcvno;
	}
	
	/**
	 * Returns false for a page number outside pagelist or a type ordinal past the enum. A page
	 * tick is applied only when it targets the current page, yet it still counts as handled.
	 */
	boolean checkSamePlay(sync.TSyncPosItem syncpositem,boolean showonly,long ticks){
		if(syncpositem.item.pageno<0|| syncpositem.item.pageno>=pagelist.size())
			return(false);
		if(syncpositem.item.type>= sync.TSyncItemType.values().length)
			return false;
		
		boolean bRet = false ;

		sync.TSyncItemType type = sync.TSyncItemType.values()[syncpositem.item.type];
		sa.ps("d9: chk sync play type=%s page=%d obj=%d item=%d sub=%d position=%d",type.toString(),syncpositem.item.pageno,syncpositem.item.objno
				,syncpositem.item.itemno,syncpositem.item.subno,syncpositem.info.position);
		McvPage page = pagelist.get(syncpositem.item.pageno);
		
		if(type == sync.TSyncItemType.emPageTick){				//-- page tick
			if(syncpositem.item.pageno == curpageno){
				page.setSyncPageTick(syncpositem.info.position);		
			}
			bRet = true;
		}else{
			// A global page is triggered in place. Any other page is shown first, and a page
			// switch or a page without objects ends here with the showPage result.
			if(syncpositem.item.pageno != this.curpageno && !page.IsGlobalPage()){
				if( type == sync.TSyncItemType.emMcvPage){	//-- 换页
					bRet = showPage(syncpositem.item.pageno);				
					return bRet;
				}else if(page.objlist.size() == 0){ //！！！ 新做的mcv,在~page中都是tick模式。
					bRet = showPage(syncpositem.item.pageno);
					return bRet;
				}else{
					showPage(syncpositem.item.pageno);
				}
			}
		}
		//处理具体内容
		if( type == sync.TSyncItemType.emMcvPage){	//-- 换页
			return true;
		}else if(type == sync.TSyncItemType.emMcvObj){	//-- 触发对象
			if(syncpositem.item.objno>=0 && syncpositem.item.objno<page.objlist.size()){
				page.objlist.get(syncpositem.item.objno).start(0,0, 0);
				bRet = true;
			}else{
				bRet = false;
			}
		}else if( type == sync.TSyncItemType.emMcvItem|| type == sync.TSyncItemType.emMcvSubItem) {	//-- 触发子项
			
			if (syncpositem.item.objno >= 0 && syncpositem.item.objno <page.objlist.size()) {
												
				McvObj obj = page.objlist.get(syncpositem.item.objno);				
								
				if( type == sync.TSyncItemType.emMcvItem){	//-- 触发子项
					// Item 0 of an object that has not started means "start the object". This path
					// reports false even though the object was started.
					if(syncpositem.item.itemno==0&&syncpositem.item.subno==0&&obj.getCurItemNo()<0){
						//特殊处理：对象的0项是作为start处理的
						obj.start(0,0,syncpositem.info.position);
						bRet = false;
					}else{
						bRet = obj.showitem(syncpositem.item.itemno,syncpositem.info.position);
					}
				}else{  //-- 触发子项下的步骤
					if(syncpositem.item.itemno==0&&syncpositem.item.subno==0&&obj.getCurItemNo()<0){
						obj.start(0,0,0);
						// After starting, the sub-step 0 is only replayed when a nonzero position
						// must be restored.
						if(syncpositem.info.position>0){
							obj.showsubitem(0, 0,syncpositem.info.position);
						}
					}else{
						bRet = obj.showsubitem(syncpositem.item.itemno,syncpositem.item.subno,syncpositem.info.position);
					}
				}
			}else{
				bRet = false;
			}
		}
		
		
		
		return bRet;
	}
	
	public int findTimerMcv(String timerMcv){
		if(timerMcv == null){
			return -1;
		}
		for(int i=0;i<pagelist.size();i++){
			if(timerMcv.equals(pagelist.get(i).timerMcv)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns true when no page carries this timer name. Otherwise the page's play state is reset
	 * to closed and recomputed, so calling this overwrites playstate.
	 */
	public boolean isTimerOk(String timerMcv){
		if(pagelist == null){
			return true;
		}
		int pageno = findTimerMcv(timerMcv);
		if(pageno < 0){
			return true;
		}
		McvPage page = pagelist.get(pageno);
		page.playstate = TPopState.ppClosed;
		page.checkPlayState();
		return page.playstate == TPopState.ppNeedOpen;
	}
	
	public McvSoundBox createMusicBox(){
		initMusicBox(null);
		return m_musicbox;
	}
	
	/**
	 * Does nothing if a box already exists, so createMusicBox returns the existing one. A
	 * passed-in box is adopted and gets a back-reference and a fresh MediaPlayer.
	 */
	private void initMusicBox(McvSoundBox mcvMusicBox){
		if(m_musicbox == null){
			if(mcvMusicBox == null){
				m_musicbox = new McvSoundBox(null, 0);
			}else{
				m_musicbox = mcvMusicBox;
			}			
			m_musicbox.mcv = this;
			
			m_musicbox.mp0 = new MediaPlayer();
		}
	}
	
	/**
	 * Stop comes before release. Nulling the field lets initMusicBox create a new box later.
	 */
	private void closeMusicBox(){
		if(m_musicbox != null){
			m_musicbox.stop();
			m_musicbox.release();
			m_musicbox = null;
		}
	}
	
	public McvSoundBox getMusicBox(){
		return m_musicbox;
	}
	
	/**
	 * The number lookup is tried only for objno>0, and the name is the fallback. An object that
	 * cannot be found is ignored silently.
	 */
	public void setObjVisible(int objno,String objname,int visible){
		
		McvObj obj = null;
		if(objno>0){
			obj=FindObj(objno);
		}
		if(obj==null&&objname!=null){
			obj=FindObj(objname);
		}
		if(obj==null){
			return;
		}
		obj.visible = visible;
	}
	
	public void setObjPos(int objno,String objname,float posx,float posy,int animode){
	
		McvObj obj = null;
		if(objno>0){
			obj=FindObj(objno);
		}
		if(obj==null&&objname!=null){
			obj=FindObj(objname);
		}
		
		setObjPos(obj,posx,posy,animode);		
		
	}
	/**
	 * With animode<=0 the object jumps at once and any frame animation is dropped. Otherwise
	 * animode is the duration of a two-frame move that keeps its end position. For example, 500
	 * moves from the current left/top at tick 0 to the target at tick 500, counted from the page's
	 * current tick. The size never changes.
	 */
	void setObjPos(McvObj obj,float posx,float posy,int animode){
		if(obj==null){
			return;
		}
		if(animode<=0){
			obj.setFrameAni(null);
			
			obj.setPos(posx,posy,obj.width,obj.height);
		}else{
			ArrayList<FrameAni> framelist = new ArrayList<FrameAni>();
			FrameAni frameani = new FrameAni();
			framelist.add(frameani);
			
			McvImageFrame frame = new McvImageFrame(frameani);		
			frame.tick=0;			
			frame.left=obj.left;
			frame.top=obj.top;
			frame.width=obj.width;
			frame.height=obj.height;
			
			frameani.addFrame(frame);
			
			frame = new McvImageFrame(frameani);
			frame.tick=animode;
			frame.left=posx;
			frame.top=posy;
			frame.width=obj.width;
			frame.height=obj.height;
			
			frameani.addFrame(frame);

			frameani.setRepeat(FrameAni.AniRepeatMode.RepeatOnceKeep);
			frameani.setAniPos(1);
			frameani.setTimeMode(1);
			frameani.setBeginTick(obj.getPage().getCurTick());
			obj.setFrameAni(framelist);
		}
		
	}
	public void setObjMove(int objno,String objname,int offsetx,int offsety,int animode){
		
		McvObj obj = null;
		if(objno>0){
			obj=FindObj(objno);
		}
		if(obj==null&&objname!=null){
			obj=FindObj(objname);
		}
		
		if(obj==null){
			return;
		}
		
		setObjPos(obj,obj.left+offsetx,obj.top+offsety,animode);
	}

	public void setObjSize(int objno,String objname,int width,int height){
		McvObj obj = null;
		if(objno>0){
			obj=FindObj(objno);
		}
		if(obj==null&&objname!=null){
			obj=FindObj(objname);
		}
		if(obj==null){
			return;
		}
		obj.setPos(obj.left,obj.top,width,height);
	}
	
	public void setObjPosEx(int objno,String objname,int left,int top,int width,int height){
		McvObj obj = null;
		if(objno>0){
			obj=FindObj(objno);
		}
		if(obj==null&&objname!=null){
			obj=FindObj(objname);
		}
		if(obj==null){
			return;
		}
		obj.setPos(left,top,width,height);
	}
	
	public synchronized void setGridView(byte[] gridsetbuf,int phase){
		
		
	}
	
	/**
	 * Every page holding a grid with this number is updated, whereas FindGrid returns only the
	 * first.
	 */
	public synchronized void setGridData(int objno,int pageno,String xml){
		
		for(int i=0;i<pagelist.size();i++){
			McvPage page = pagelist.get(i);
			McvGrid grid = page.FindGrid(objno);
			if(grid!=null){
				grid.setGridData(pageno, xml);
			}
		}

	}
	
	public synchronized void setGridClear(int objno){
		
		for(int i=0;i<pagelist.size();i++){
			McvPage page = pagelist.get(i);
			McvGrid grid = page.FindGrid(objno);
			if(grid!=null){
				grid.GridClear();
			}
		}

	}
	
	McvGrid FindGrid(int objno){
		for(int i=0;i<pagelist.size();i++){
			McvPage page = pagelist.get(i);
			McvGrid grid = page.FindGrid(objno);
			if(grid!=null){
				return grid;
			}
		}
		return null;
	}
	
	public synchronized void GridAddRow(int objno,int row,String data){
		
		for(int i=0;i<pagelist.size();i++){
			McvPage page = pagelist.get(i);
			McvGrid grid = page.FindGrid(objno);
			if(grid!=null){
				grid.GridAddRow(objno, row, data);
			}
		}

	}
	
	@Override public void onRunInMainThread() {
		for(int i=0;i<pagelist.size();i++){
			McvPage page = pagelist.get(i);
			page.onRunInMainThread();
		}
	}
	
	/**
	 * The old background bitmap is recycled before it is replaced. This overload takes colours as
	 * given and does not default a zero timeout. Tag, left, top and title2 keep the values from an
	 * earlier call.
	 */
	public synchronized void ShowMessageBox(String title,int timeout,int width,int height,int fontsize,int fontcolor,int backcolor,String backimage){
		
		if(msgbox == null) msgbox = new TMessageBox();
		if(msgbox.backbmp!=null){
			msgbox.backbmp.recycle();
			msgbox.backbmp = null;
		}
		msgbox.title = title;
		msgbox.width = width;
		msgbox.height = height;
		msgbox.fontsize = fontsize;
		msgbox.fontcolor = fontcolor;
		msgbox.backcolor = backcolor;
		msgbox.backimg = backimage;
		if(backimage!=null&&backimage.length()>0){
			String imgfile="";
			// A bare file name is looked up under "<mcpath>/user/". A name with '/' is appended
			// directly to mcpath, then getMediaFile is tried. If neither exists, the back colour
			// is used.
			if(backimage.indexOf('/')<0){
				imgfile = g.getPlayer().getMcpath() + "/user/" +  backimage;
			}else{
				imgfile = g.getPlayer().getMcpath() + backimage;
			}
			if(!McFileUtils.IsExists(imgfile)){
				imgfile = getMediaFile(backimage,"");
				if(!McFileUtils.IsExists(imgfile))
					imgfile = "";
			}		
			if(imgfile.length()>0){
				msgbox.backbmp = BmpUtils.LoadBmp(imgfile);
			}					
		}
		msgbox.timeout = timeout;
		msgbox.beginTick = new Date().getTime();
		msgbox.state = 1;		
	}
	
	public void ShowMessageBox(TMessageBox msgBox){
		if(msgbox == null) msgbox = new TMessageBox();
		if(msgbox.backbmp!=null){
			msgbox.backbmp.recycle();
			msgbox.backbmp = null;
		}
		msgbox.tag = msgBox.tag;
		msgbox.backcolor = DrawUtils.Rgb2Color(msgBox.backcolor);
		msgbox.fontcolor = DrawUtils.Rgb2Color(msgBox.fontcolor);
		msgbox.fontcolor2 = DrawUtils.Rgb2Color(msgBox.fontcolor2);
		msgbox.title = msgBox.title;
		msgbox.title2 = msgBox.title2;
		msgbox.backimg = msgBox.backimg;
		msgbox.fontsize = msgBox.fontsize;
		msgbox.fontsize2 = msgBox.fontsize2;
		msgbox.height = msgBox.height;
		msgbox.width = msgBox.width;
		msgbox.timeout = msgBox.timeout;
		msgbox.left = msgBox.left;
		msgbox.top = msgBox.top;
		String backimage = msgbox.backimg;
		if(backimage!=null&&backimage.length()>0){
			String imgfile="";
			if(backimage.indexOf('/')<0){
				imgfile = g.getPlayer().getMcpath() + "/user/" +  backimage;
			}else{
				imgfile = g.getPlayer().getMcpath() + backimage;
			}
			if(!McFileUtils.IsExists(imgfile)){
				imgfile = getMediaFile(backimage,"");
				if(!McFileUtils.IsExists(imgfile))
					imgfile = "";
			}		
			if(imgfile.length()>0){
				msgbox.backbmp = BmpUtils.LoadBmp(imgfile);
			}					
		}
		// A zero timeout would expire on the first draw, so it becomes 5000 ms.
		if(msgbox.timeout == 0) msgbox.timeout=5000;
		msgbox.beginTick = new Date().getTime();
		msgbox.state = 1;	
	}
	
	/**
	 * Draws at the texture origin. Once the timeout has passed, state becomes 2 and the area is
	 * cleared to transparent, so later calls draw nothing.
	 */
	private void DrawMessageBox(Canvas canvas){
		if(msgbox == null) return;		
		if(msgbox.state!=1) return;
		long time  = new Date().getTime(); 
		
		if(msgbox.beginTick==0) msgbox.beginTick = time;
		
		Rect rect = new Rect();
		
		int left = 0;
		int width = msgbox.width;
		int top = 0;
		int height =msgbox.height;
		rect.set(left, top, left+ width, top + height);
		Paint paint = new Paint();
		if(time - msgbox.beginTick> msgbox.timeout){ 
			msgbox.state = 2;
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));  
			canvas.drawRect(rect, paint);
			return;
		}
		if(msgbox.backbmp!=null){
			canvas.drawBitmap(msgbox.backbmp, null, rect , null);
		}else{
			paint.setColor(msgbox.backcolor);
			canvas.drawRect(rect, paint);
		}
		// Point size times 1.33 gives pixels, for example 20 becomes 26.6.
		paint.setTextSize( 1.33f*msgbox.fontsize);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		float colwidth1 = 0;
		if(msgbox.title.length()==0)
			colwidth1 = 0;
		else
			colwidth1 = paint.measureText(msgbox.title);
		
		float h1 = DrawUtils.getTextHeight(paint);		
		
		if(msgbox.title2==null||msgbox.title2.length()==0){
			float offset = DrawUtils.getTextBaseHeight(paint);
			paint.setColor(msgbox.fontcolor);		
			canvas.drawText(msgbox.title, left+ (width -colwidth1)/2, top + (height-h1)/2 + h1-offset, paint);
		}else{
			paint.setTextSize( 1.33f*msgbox.fontsize2);
			paint.setAntiAlias(true);
			float colwidth2 = 0;
			if(msgbox.title2.length()==0)
				colwidth2 = 0;
			else
				colwidth2 = paint.measureText(msgbox.title2);
			
			float h2 = DrawUtils.getTextHeight(paint);
						
			// Example: h1=30 and h2=24 give edge 9 and block height 63. In a box 200 high the
			// block starts at 68.5, and the second line starts at 68.5+30+9.
			float edge = (h1+h2)/6; //padding
			float h = (h1+h2)+edge;
			float texttop = top + (height-h)/2;
			
			paint.setTextSize( 1.33f*msgbox.fontsize);			
			paint.setColor(msgbox.fontcolor);
			float offset = DrawUtils.getTextOffsetY(paint);
			canvas.drawText(msgbox.title, left+ (width -colwidth1)/2, texttop + offset, paint);
			
			paint.setTextSize( 1.33f*msgbox.fontsize2);			
			paint.setColor(msgbox.fontcolor2);
			offset = DrawUtils.getTextOffsetY(paint);
			canvas.drawText(msgbox.title2, left+ (width -colwidth2)/2, texttop+h1+edge + offset, paint);
		}
	}
	/**
	 * 设置对应名称的image控件的图片资源
	 * @param objName 本地控件的name
	 * @param path 图片资源所在目录(相对于Mcpath)(不含文件名)
	 * @param files 多个文件名通过"|"分隔
	 * @return 找到图片控件时返回true
	 */
	public synchronized boolean setImageBox(String objName,String path,String files){
		McvObj obj = FindObj(objName);
		if(obj == null){
			System.out.println("d9: not found img :"+objName);
			return false;
		}
		if(!obj.objtype.equals("McImageBox")){
			return false;
		}
		McvImageBox img = (McvImageBox) obj;
		if(path.length() == 0 && files.indexOf('/') < 0){
			path = "user";
		}
		
		String[] fs = files.split("\\|");
		// One file replacing the only item is swapped in place without an existence check.
		// Otherwise the list is rebuilt from the files that exist and the box restarts.
		if(img.imglist.size() == 1&&fs.length==1){
			String file = "";
			if(path.length() == 0){
				file = g.getPlayer().getMcpath() + "/" + fs[0];
			}else{
				file = g.getPlayer().getMcpath() + "/" + path +"/"+ fs[0];
			}
			McvImageItem item = (McvImageItem) img.getItem(0);
			item.file = file;
			item.setNeedRefreshTex();
		}else{
			img.Clear();
			for(int i=0;i<fs.length;i++){
				String file = "";
				if(path.length() == 0){
					file = g.getPlayer().getMcpath() + "/" + fs[i];
				}else{
					file = g.getPlayer().getMcpath() + "/" + path +"/"+ fs[i];
				}
				if(!McFileUtils.IsExists(file)) continue;
				McvImageItem item = (McvImageItem) img.newItem();
				item.file = file;
			}
			img.start();
		}
		return true;
	}
	
	
	private void DrawMessageBox(){
			
		if(msgbox == null) return;
		if(msgbox.state!=1) return;
		if(mTexMessageBox == null) mTexMessageBox = new TexCanvas();
		mTexMessageBox.init(msgbox.width, msgbox.height);
		Canvas canvas = mTexMessageBox.getCanvas();
		if(canvas==null){
			return ;
		}
		DrawMessageBox(canvas);
		
		mTexMessageBox.updateTex();
		int texid = mTexMessageBox.getTextureId();
		
		// Tag 0 centres the box in the mcv. For example, an mcv of 1280x720 and a box of 400x200
		// place it at 440,260. Any other tag uses left/top.
		if(msgbox.tag == 0){		
			mTmpRect.setWH((m_mcvwidth - msgbox.width)/2 , (m_mcvheight - msgbox.height)/2, msgbox.width , msgbox.height);
		}else{
			mTmpRect.setWH(msgbox.left, msgbox.top, msgbox.width , msgbox.height);
		}
		
		getCanvas().drawRect(texid, mTmpRect, null, 1);
		
		return;

	}

	@Override
	public void pause(){
		sa.ps("mcv pause");
		mIsPause = true;
		if(m_musicbox!=null){
			m_musicbox.pause();
		}
		for(int i=0;i<pagelist.size();i++){
			McvPage page = pagelist.get(i);
			page.pause();
		}
	}
	
	@Override
	public void resume(){
		// The mIsPause guard keeps a second resume from resuming the sound box and pages again.
		if(!mIsPause){
			sa.ps("mcv need not resume");
			return;
		}
		sa.ps("mcv resume");
		mIsPause = false;
		if(m_musicbox!=null){
			m_musicbox.resume();
		}
		for(int i=0;i<pagelist.size();i++){
			McvPage page = pagelist.get(i);
			page.resume();
		}
	}
	
   

   
	public boolean setImageBoxData(String itemid,int itemno,byte[] bytes,int off,int size,int picw,int pich,int format)
	{
		if (size<=0) return false;
		Bitmap bmp=null;

		 
		if (format==IMGDATA_RGB)  //rgb24
		{
			if (picw ==0 || pich==0) return false;
		    int w = picw,h=pich;
		    if (size<w*h*3) return false;
			int[] pixcolors=new int[w*h];
			int j,i;
			for ( j=0,i=0;j<w*h;j++,i+=3)
			{
			    int color =  (bytes[off+i]&0xff)<<16|(bytes[off+i+1]&0xff)<<8|(bytes[off+i+2]&0xff);
			    pixcolors[j] =  0xff000000 | color;
			}         
            bmp=Bitmap.createBitmap(pixcolors, w,h,Bitmap.Config.ARGB_8888);  
		}

		if (format==IMGDATA_ARGB)  //rgb32
		{
			if (picw ==0 || pich==0) return false;
		    int w = picw,h=pich;
		    if (size<w*h*4) return false;
		    
			int[] pixcolors=new int[w*h];
            bmp=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);  
            bmp.copyPixelsFromBuffer(ByteBuffer.wrap(bytes,off,size));
		}
		
		if ( format==IMGDATA_JPG || format==IMGDATA_PNG || format==IMGDATA_BMP ) //jpeg
		{
			bmp = BitmapFactory.decodeByteArray(bytes, off, size);
			if (bmp != null && (picw != 0))
			{
				if (picw != bmp.getWidth() || pich != bmp.getHeight()) {
					Bitmap rbmp = Bitmap.createScaledBitmap(bmp, picw, pich, true);
					bmp.recycle();
					bmp = rbmp;
				}
			}
		}
		

		if (bmp==null) return false;
		addMcvMsg(msg_setImageBoxData,itemno,0, itemid, bmp);		 
		return true;
	}
	
	public  boolean setImageBoxDataInDrawThread(String itemid,int itemno,Bitmap mPreBmp)
	{
        McvObj curobj=FindObj(itemid);     
        if (curobj == null)
        {
        	System.out.println("d9: not found img :"+itemid);
            return false;
        }
        
        if (curobj.objtype.equals("McImageBox")==false) return false;
        McvImageBox mImageBox=(McvImageBox)curobj;
        if (itemno < 0) return false;
        if (itemno >= mImageBox.imglist.size()) return false;
        if (mImageBox.m_bmplist==null)
        {
        	mImageBox.m_bmplist=new ArrayList<Bitmap>();
        	for (int i=0;i<mImageBox.imglist.size();i++) mImageBox.m_bmplist.add(null);
        }
        
        McvImageItem  curitem=mImageBox.imglist.get(itemno);
        if (itemno >= mImageBox.m_bmplist.size()) mImageBox.m_bmplist.add(mPreBmp);
        else
        {
           Bitmap oldbmp = mImageBox.m_bmplist.get(itemno); 
           if (oldbmp!=null) oldbmp.recycle();
           mImageBox.m_bmplist.set(itemno,mPreBmp);
        }
        curitem.mPreBmp = mPreBmp; 
        curitem.setResState(sync.TSyncResState.stResStart);
        return true;
	}
	
	public synchronized boolean setVideoBox(String itemid,String url,String uuids)
	{
        McvObj curobj=FindObj(itemid);     
        if (curobj == null)
        {
            return false;
        }
        
        if (curobj.objtype.equals("McVideoBox")==false) return false;
        McvVideoBox mVideoBox=(McvVideoBox)curobj;
        mVideoBox.Clear();
        if (url.length()==0) url="user";
        String[] params=uuids.split("\\|");
        String mcpath=g.getPlayer().getMcpath();
	    for (int i=0;i<params.length;i++)
	    {
             String vfile=mcpath+"/"+url+"/"+params[i];
             if (!isInsideDir(mcpath, vfile)) continue;
             if (McFileUtils.IsExists(vfile))
             {
            	 McvVideoItem item = (McvVideoItem)mVideoBox.newItem(); 
                 item.file = vfile;
             }
	    }
	   mVideoBox.start();
	   return true;
	}
	
	private static boolean isInsideDir(String baseDir, String path)
	{
		try
		{
			String base = new File(baseDir + "/").getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	public  void setTexts(int type,String value)
	{

		addMcvMsg(msg_SetTexts,type,0,value,null);

	}
	
	public boolean setTextsInDrawThread(int type,String value)
	{

		String[] itemids=value.split("\\|");
	    for (int i=0;i<itemids.length;i++)
	    {
            int p=itemids[i].indexOf(':');
            if (p>0)
            {
		        String itemid=itemids[i].substring(0,p);
		        String svalue=itemids[i].substring(p+1);
              	McvObj curobj=FindObj(itemid);	           
		        if (curobj == null) continue;		         
		        if (curobj.objtype.equals("McTextBox")==false) continue;		         
		         McvTextBox mTextBox=(McvTextBox)curobj;	           
		         mTextBox.ChangeText(svalue,type);
		         if (mTextBox.drawmode != 0)
		         {		        	
                       mTextBox.setdrawmode0();
                       mTextBox.setNeedStart(true);
		         }
		         
            }
	    }
	    return true;
	}

	public boolean isMcvEnd()
	{
		return isMcvEnd;
	}
	
	public boolean setHdmiIn(boolean isin)
	{
		McvTvBox tvbox=null;
	    if (curpageno>=0) {
	    	tvbox=pagelist.get(curpageno).findTvBox();
	    }
	    if (tvbox==null)
	    {
	    	for (int i=0;i<pagelist.size();i++)
	    	{
	    		if (pagelist.get(i).IsGlobalPage())
	    		{
	    			tvbox=pagelist.get(i).findTvBox();
	    			if (tvbox!=null) break;
	    		}
	    	}
	    }
	     
	    if (tvbox==null) return false;
	    
	    if (isin) tvbox.doStart();
	    else tvbox.dostop();
        return true;
	}

	@Override
	public void setPos(float x,float y,float w,float h)
	{
		super.setPos(x, y, w, h);
		mIsNeedInitOffset=true;
	}
	
	public McvDataSourceMgr getDatasourceMgr()
	{
		return mMcvDataSourceMgr;
	}
	
	@Override
	public void updateDatasource()
	{
		mMcvDataSourceMgr.update();
	}
	
	
	public McvPage getPage(int pageno)
	{
		if (pageno<0) return null;
		if (pageno>=pagelist.size()) return null;
		return pagelist.get(pageno);
	}
	
	
	public int findPageByTag(String pageTag,int pageno)
	{
		return findPageByTag(pageTag,pageno,true,true,true);
	}
	
	public int findPageByTag(String pageTag,int pageno,boolean nextpage_find,boolean playcrtlfind,boolean playtimefind)
	{
		 int pageCount=pagelist.size();
		 if (nextpage_find) pageCount=pageno+pagelist.size();
		 for (int i=pageno;i<pageCount;i++)
		 {
			 int ipageno=i%pagelist.size();
			 McvPage page=pagelist.get(ipageno);
			 if (page.pageTag.indexOf(pageTag)>=0)
			 {
				 if (playcrtlfind && page.isPlayCtrl==false) continue;
				 if (playtimefind && page.PlayTimeMode==TPlayTimeMode.pmPopup)
				 {
					page.checkPlayState();
				    if (page.playstate!=TPopState.ppOpened) continue;
				 }
				 return ipageno;
			 }
		 }
		 return -1;
	}
	
	public int findPageByEmptyTag(int pageno)
	{
		return findPageByEmptyTag(pageno,true,true,true);
	}
	public int findPageByEmptyTag(int pageno,boolean nextpage_find,boolean playcrtlfind,boolean playtimefind)
	{
		 int pageCount=pagelist.size();
		 if (nextpage_find) pageCount=pageno+pagelist.size();
		 for (int i=pageno;i<pageCount;i++)
		 {
			 int ipageno=i%pagelist.size();
			 McvPage page=pagelist.get(ipageno);
			 if (page.isEmptyPageTag())
			 {
				 if (playtimefind && page.PlayTimeMode==TPlayTimeMode.pmPopup)
				 {
					page.checkPlayState();
				    if (page.playstate!=TPopState.ppOpened) continue;
				 }
				 return ipageno;
			 }
		 }
		 return -1;
	}
	
	int getCurPageno()
	{
		return curpageno;
	}
	public void gotoPage(int pageno)
	{
		sa.ps("Set Need Goto Page :"+pageno);
		mNeedGotoPage=pageno;
	}

	public boolean isHdmiIn(){
		for (int i=0;i<pagelist.size();i++)
		{
			if (pagelist.get(i).isStarted()){
				if(pagelist.get(i).findTvBox()!=null){
					return true;
				}
			}
		}
		return false;
	}
	
	 @Override
	 void onMcvPlayerEvent(int event)
    {
 		for (int i=0;i<pagelist.size();i++)
 		{
 			pagelist.get(i).onMcvPlayerEvent(event);
 		}
    }


	void initMcvFBO()
	{
		if (m_mcvwidth>4096 || m_mcvheight >4096) return;
		   if (mFBO!=null) return;   
		   mFBO=new EglFBO();
		   mFBO.setRepeat(true, true);
		   mFBO.initFBO(m_mcvwidth, m_mcvheight);
	}
	
	void initMcvFBO(boolean repeatX,boolean repeatY)
	{
		   if (m_mcvwidth>4096 || m_mcvheight >4096) return;
		   if (mFBO!=null) return;   
		   mFBO=new EglFBO();
		   mFBO.setRepeat(repeatX, repeatY);
		   mFBO.initFBO(m_mcvwidth, m_mcvheight);
	}
	
	void freeMcvFBO()
	{
		if (mFBO==null) return; 
		mFBO.freeFBO(); 
		mFBO=null;
	}
	
	EglFBO getFBO()
	{
		return mFBO;
	}
	
	// 绘制画面到FBO 缓存 [仅绘制播放区的源内容] 
	void drawToFBO()
	{

	   if (g.getPlayer().isDrawPreview()) return;

	   float oldbright = g.getBright();
	   
	   if (mSwapState == TSwapState.swapWaitShot || isNeedMcvShot==1)
	   {
		  if (mFBO==null) {
			  initMcvFBO();
		  }
		  if (mFBO==null) return;
		  
		  
		  mFBO.beginFBO();	  
		  
		  mFBO.clearFBOScreen(1);
		  
		  if (g.getPlayer().isDrawAll())
		  {
			   sa.ps("d9b1:shot draw all");
			  
			   g.getPlayer().setBright(1,false); 
			   if ( g.getMcBoxMgr().model_mcv!=null && McBoxMgr.ZOOM_MODE==0  )
			   {   
				   mTmpRect.set(0,0, mFBO.getFboWidth(), mFBO.getFboHeight());
				   mTmpSrc.set(0,0, m_mcvwidth/(float)g.getPlayer().getFBO1Width(),
						                  m_mcvheight/(float)g.getPlayer().getFBO1Height());
				   mTmpSrc.insy1();   		   
				   
				   sa.ps("d9b2:%s src=%s",mTmpRect,mTmpSrc);
				   g.getPlayer().getMcvRender().drawRect(g.getPlayer().getFBOTexId(), mTmpRect, mTmpSrc, 0);  
			   }
			   else
			   {
				   mTmpRect.set(0,0, mFBO.getFboWidth(), mFBO.getFboHeight());
				   mTmpSrc.set(0f,1f, 1f, 0f);
				   sa.ps("d9b3:%s src=%s",mTmpRect,mTmpSrc);
				   g.getPlayer().getMcvRender().drawRect(g.getPlayer().getFBOTexId(), mTmpRect, mTmpSrc, 0);  
			   }
		  }
		  else
		  {
			   sa.ps("d9b1:shot draw1");
			   float old1=g.getPlayer().getCanvas().getBorderOffsetX();
			   g.getPlayer().getCanvas().setBorderOffsetX(0);
			   
			   mShotOffset.copyFrom(m_offset);
			   m_offset.init();
			   
			   g.getPlayer().setDrawPreview(true);
			   g.getPlayer().setBright(oldbright); 
			   draw1();
			   
			   m_offset.copyFrom(mShotOffset); 
			   g.getPlayer().getCanvas().setBorderOffsetX(old1);
		  }

		   mShotTexTick = sa.GetTickCount(); 
		   
		   sa.ps("mcv draw to fbo end");
		   g.getPlayer().setDrawPreview(false);
		  
     	   if (isNeedMcvShot==1)
     	   {
     		 isNeedMcvShot=2;
     		 int fbotex= mFBO.createTexFromFBO();
    		 TGtRect trt2=new TGtRect();
    		 trt2.set(0,0,m_mcvwidth,m_mcvheight);
    		 getCanvas().getOutRect(trt2);
    		 sa.ps("shot rt2=%s",trt2);
    		 g.getPlayer().setMcvShot(winno, fbotex, mFBO.getFboWidth(), mFBO.getFboHeight(), trt2);
     	   }

		 mFBO.endFBO(); 
	   }  
	   g.getPlayer().setBright(oldbright); 
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------------
	// 以下为 节目单元控制
	//--------------------------------------------------------------------------------------------------------------------------------------
	
	McvPage findUnitLayoutPage(int layoutId)
	{
		//在所有已由LayoutId的页面中查找
		for (int i=0;i<mUnitMcvList.size();i++)
		{
			Mcv curmcv=mUnitMcvList.get(i);
			for (int j=0;j<curmcv.pagelist.size();j++)
			{
				if (curmcv.pagelist.get(j).mLayoutId == layoutId)
				{
					return curmcv.pagelist.get(j);
				}
			}
		}
		return null;
	}
	
	Mcv findUnitLayoutMcv(String mcvfile)
	{
		for (int i=0;i<mUnitMcvList.size();i++)
		{
			Mcv curmcv=mUnitMcvList.get(i);
			if (curmcv.getMcvXml().equals(mcvfile)) //公用mcv文件
			{
				return curmcv;
			}
		}
		return null;
	}

	public void setUnitError(String fmt,Object... args)
	{
		String sError=String.format(fmt,args);
		System.out.println(sError); 
		g.getMcsvr().onMcvUnitError(-1, sError);
	}

	public void setUnitOk(String fmt,Object... args)
	{
		String sError=String.format(fmt,args);
		System.out.println(sError); 
		g.getMcsvr().onMcvUnitError(0, sError);
	}

	void mcUnitLayoutInDrawThread(String layoutDir,String layoutPage,int layoutId)
	{
		if (layoutDir==null || layoutDir.length()==0)
		{
			 setUnitError("unitlayout: 节目名无效");
			 return;
		}
		if (layoutPage==null || layoutPage.length()==0)
		{
			 setUnitError("unitlayout: 节目页名称?");
			 return;
		}
		 if (layoutId == 0) return;
		 		 				
		 McvPage curpage=findUnitLayoutPage(layoutId);
		 if (curpage!=null)
		 {
			 setUnitError("已经有该布局%d，设为当前布局",layoutId);
			 mUnitLayoutPage=curpage;
			 return;
		 }
		 String mcPath=g.getPlayer().getMcPath();
		 String mcvfile=mcPath+"/"+layoutDir+"/mcv.xml";
		 if (!isInsideDir(mcPath, mcvfile) || McFileUtils.IsExists(mcvfile)==false)
		 {
			 setUnitError("没找到unit模板节目："+layoutDir);
			 return;
		 }
		 boolean isnewmcv=false;
		 Mcv curmcv=findUnitLayoutMcv(mcvfile); 
		 if (curmcv==null)
		 {
		   curmcv=new Mcv();			 
		   if (curmcv.LoadMcvFromXml(mcvfile)==false)
		   {
			   setUnitError("load unit mcv failed! "+layoutDir);
			   return; 
		   }
		   isnewmcv=true;
		 }
		 
		 int p=curmcv.findPage(layoutPage);
		 if (p<0)
		 {
			setUnitError("unitlayout: not found page "+layoutPage); 
		    return;
		 }
		 McvPage pp=curmcv.pagelist.get(p);
		 if (pp.mLayoutId != 0 && pp.mLayoutId != layoutId)
		 {
			 setUnitError("found bad unit layoutid ! [%s][%s] oldid=%d newid=%d",layoutDir,layoutPage,pp.mLayoutId,layoutId);
		 }
		 pp.mLayoutId=layoutId;
		 mUnitLayoutPage=pp;
		  
		 if (isnewmcv)
		 {
			 synchronized (mUnitMcvList) {
				 mUnitMcvList.add(curmcv); 
			 }
		 }

		 setUnitOk("mcUnitLayout ok");
	}
	
	TUnitInfo findUnitInfo(int unitId)
	{
		for (int i=0;i<mUnitList.size();i++)
		{
			if (mUnitList.get(i).unitId == unitId)
			{
				return mUnitList.get(i);
			}
		}
		return null;
	}
	
	void mcUnitAddInDrawThread(int layoutId,int unitId)
	{
	    if (pagelist.size() == 0) return;			 
		
		if (unitId==0) 
		{
			 setUnitError("初次添加，必须指定一个有效的unitId");
			 return;
		}
		McvPage curpage = mUnitLayoutPage;
		if (layoutId != 0)
		{
			curpage=findUnitLayoutPage(layoutId);
			if (curpage == null)
			{
				setUnitError("bad layoutId=%d ,not found this layout!",layoutId);
				return;
			}
		}
		 
		if (curpage == null)
		{
			setUnitError("UnitAdd Failed. 没发现当前节目页");
			return; 
		}
		
		TUnitInfo unitInfo=findUnitInfo(unitId);
		if (unitInfo !=null) 
		{
			 mCurUnitId = unitId;
			 setUnitError("已经有该unitId:%d",unitId);
			 return;
		}
		 
		unitInfo = new TUnitInfo();
		unitInfo.unitId = unitId;
		unitInfo.visible = 0;
		   
		unitInfo.layoutId = layoutId;
		unitInfo.layoutDir = curpage.getMcv().mcvDir;
		 
		synchronized (mUnitList) {
			mUnitList.add(unitInfo);  
		}

		pagelist.get(0).mcUnitAdd(curpage, unitId);
		 
		setUnitOk("mcUnitAdd ok");
		 
		mCurUnitId = unitId;		 

	}
	
	void mcUnitPos(int unitId,int x,int y,int ani,int speed)
	{
		if (pagelist.size() == 0) return;	

		McvPage curpage = pagelist.get(0);
		
		if (unitId == 0) unitId = mCurUnitId;

		if (unitId==0)
		{
			 setUnitError("没有找到当前unitId");
			 return;
		}
		TUnitInfo unitInfo=findUnitInfo(unitId);
		if (unitInfo==null) 
		{
			 setUnitError("找不到unitId:%d",unitId);
			 return; 
		}
		unitInfo.left = x;
	    unitInfo.top = y;
				
		setUnitPos(unitInfo,unitInfo.left,unitInfo.top);
		
		setUnitOk("mcUnitPos ok");

	}
	
	void mcUnitShow(int unitId,int visible)
	{
		if (pagelist.size() == 0) return;	

		McvPage curpage = pagelist.get(0);
		 
		if (unitId == 0) unitId = mCurUnitId;

		if (unitId==0)
		{
			 setUnitError("没有找到当前unitId"); 
			 return;
		}
		
		TUnitInfo unitInfo=findUnitInfo(unitId);
		if (unitInfo==null) 
		{
			 setUnitError("找不到unitId:%d",unitId);
			 return; 
		}
		
		unitInfo.visible = visible;		
		pagelist.get(0).mcUnitShow(unitId, visible);
		
		setUnitOk("mcUnitShow ok");
	}

    void mcUnitActive(int unitId)
    {
        if (pagelist.size() == 0) return;	

        McvPage curpage = pagelist.get(0);
		 
        if ( unitId != 0)
        {
			if (findUnitInfo(unitId)==null)
			{
				 setUnitError("找不到unitId:%d",unitId);
				 return; 
			}
        }

        mCurUnitId = unitId;
        setUnitOk("mcUnitActive[%d] ok", unitId);
    }
	 
	void mcUnitDeleteAll()
	{
		 if (pagelist.size() == 0) return;	
		 addMcvMsg(msg_UnitDeleteAll,0);
	}
	
	void mcUnitDeleteAllInDrawThread()
	{
		 if (pagelist.size() == 0) return;	
		 McvPage curpage = pagelist.get(0);
		 synchronized (curpage.objlist)
		 {
			 for (int i = curpage.objlist.size() - 1; i >= 0; i--)
			 {
				if (curpage.objlist.get(i).mUnitId != 0)
				{
					curpage.objlist.get(i).stop();
					curpage.objlist.get(i).release();
					curpage.delObj(i);
				}
			 }
		 }

		 synchronized (mUnitList)
		 {
			 mUnitList.clear(); 
		 }
		 mCurUnitId = 0;
		 setUnitOk("mcUnitDeleteAll ok!");
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------------
	// end 节目单元控制
	//--------------------------------------------------------------------------------------------------------------------------------------
	
	void mcUnitClearLayout()
	{
		synchronized (mUnitMcvList) {
			// Released in reverse order while the list lock is held; the list is emptied
			// afterwards.
			for (int i=mUnitMcvList.size()-1; i>=0; i--)
			{
				mUnitMcvList.get(i).release();
			}
			mUnitMcvList.clear();
		}
		mUnitLayoutPage = null;
	}
	void mcUnitDelete(int uintId)
	{
		// A unitId of 0 means the current unit, and it is an error if there is none.
		if (uintId ==0 ){
			uintId = mCurUnitId;
			if (uintId == 0){
				setUnitError("没有找到当前unitId");
				return;
			}
		}
		if (uintId == mCurUnitId){
			mCurUnitId = 0;
		}
		
		// With no pages, the unit info is left in place and no ok status is reported.
		if (pagelist.size() == 0) return;
		McvPage page = pagelist.get(0);	//获取布局主页
		synchronized(page.objlist){
			// Runs backwards so that delObj(i) does not shift entries still to be visited. Each
			// object is stopped before it is released.
			for (int i=page.objlist.size()-1; i>=0; i--)
			{
				if (page.objlist.get(i).mUnitId == uintId){
					page.objlist.get(i).stop();
					page.objlist.get(i).release();

					page.delObj(i);
				}
			}
		}
		
		TUnitInfo unitInfo = findUnitInfo(uintId);
		if (unitInfo != null){
			synchronized (mUnitList) {
				mUnitList.remove(unitInfo);
			}
		}
		setUnitOk("mcUnitDelete ok!");
	}
	void addMcvMsg(TMcvMsg msg)
	{
		synchronized (m_mcvMsgList) {
			m_mcvMsgList.offer(msg);
		}
	}
	
	void addMcvMsg(int msgId, int arg1)
	{
		addMcvMsg(msgId, arg1, null);
	}
	void addMcvMsg(int msgId, String s1)
	{
		addMcvMsg(msgId, 0, 0, s1, null);
	}
	void addMcvMsg(int msgId, int arg1, int arg2, String s1, String s2)
	{
		synchronized (m_mcvMsgList) {
			TMcvMsg msg = new TMcvMsg();
			msg.what = msgId;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.s1 = s1;
			msg.s2 = s2;
			m_mcvMsgList.offer(msg);
		}
	}
	
	void addMcvMsg(int msgId, int arg1, Object obj)
	{
		synchronized (m_mcvMsgList) {
			TMcvMsg msg = new TMcvMsg();
			msg.what = msgId;
			msg.arg1 = arg1;
			msg.obj = obj;
			m_mcvMsgList.offer(msg);
		}
		
	}
	
	void addMcvMsg(int msgId, int arg1, int arg2, String s1, Object obj)
	{
		synchronized (m_mcvMsgList) {
			TMcvMsg msg = new TMcvMsg();
			msg.what = msgId;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.obj = obj;
			msg.s1 = s1;
			
			m_mcvMsgList.offer(msg);
		}
		
	}
	
	/**
	 * Drains the queue in arrival order until it is empty. The queue lock is held while each
	 * message is handled, so addMcvMsg callers block until that handler returns. Unknown message
	 * ids are dropped.
	 */
	void procMcvMsg()
	{
		for (;;)
		{
			TMcvMsg msg = null;
			synchronized (m_mcvMsgList) {
				if (m_mcvMsgList.isEmpty()) break;
				msg = m_mcvMsgList.poll();
				String mcvRes = "";
				mcvRes = msg.s1;
				switch (msg.what)
				{
				// Ids 101 to 109 read their parameters as key/value pairs from s1; ids 20 to 23
				// use the message fields directly.
				case msg_UnitLayout:	//mcUnitLayout
					String ss = UDPHelper.getValue(mcvRes, "mcv");
					String spage = UDPHelper.getValue(mcvRes, "page");
					int layoutId = UDPHelper.getInt(mcvRes, "layoutId");
					mcUnitLayoutInDrawThread(ss, spage, layoutId);
					break;
				case msg_UnitAdd:	//mcUnitAdd
					int tmplayout = UDPHelper.getInt(mcvRes, "layoutId");
					int tmpunitId = UDPHelper.getInt(mcvRes, "unitId");
					mcUnitAddInDrawThread(tmplayout, tmpunitId);
					break;
				case msg_UnitDeleteAll:	//mcUnitDeleteAll
					mcUnitDeleteAllInDrawThread();
					break;
				case msg_UnitDelete:	//mcUnitDelete
					tmpunitId = UDPHelper.getInt(mcvRes, "unitId");
					mcUnitDelete(tmpunitId);
					break;
				// Units are deleted before their layouts are released.
				case msg_UnitClear:	//清空重来
					mcUnitDeleteAllInDrawThread();	//清空 所有unit
		    		mcUnitClearLayout();	//清空 所有unit布局
					break;
				case msg_UnitPos:	//mcUnitPos
					int unitId = UDPHelper.getInt(mcvRes, "unitId");
					int left = UDPHelper.getInt(mcvRes, "left");
					int top = UDPHelper.getInt(mcvRes, "top");
					int alignX = UDPHelper.getInt(mcvRes, "alignx");
					int alignY = UDPHelper.getInt(mcvRes, "aligny");
					mcUnitPos(unitId, left, top,alignX, alignY);
					break;
				case msg_UnitShow:	//mcUnitShow
					int unitId1 = UDPHelper.getInt(mcvRes, "unitId");
					int visible1 = UDPHelper.getInt(mcvRes, "visible");
					mcUnitShow(unitId1, visible1);
					break;
				case msg_UnitMoveToX:	//mcUnitMoveToX
					int munitId0 = UDPHelper.getInt(mcvRes, "unitId");
					int endx = UDPHelper.getInt(mcvRes, "endx");
					float speed = UDPHelper.getFloat(mcvRes, "speed");
					int autoDelete = UDPHelper.getInt(mcvRes, "autoDelete");
					mcUnitMoveToX(munitId0, endx, speed, autoDelete);
					break;
				case msg_UnitActive:	//mcUnitActive
					mcUnitActive(UDPHelper.getInt(mcvRes, "unitId"));
					break;
				case msg_SetTexts:
					setTextsInDrawThread(msg.arg1, msg.s1);
					break;
				case msg_setImageBoxData:
					setImageBoxDataInDrawThread(msg.s1, msg.arg1, (Bitmap)msg.obj);
					break;
				case msg_SetTextStyle:
					setMcvTextStyleInDrawThread(msg.arg1, msg.s1, msg.s2);
					break;
				case msg_SetText:
					setMcvTextInDrawThread(msg.arg1, msg.s1, msg.s2, msg.arg2);
					break;
				}
			}
		}
	}//end proc

	String getUnitLayoutDirByUnitId(int unitId)
	{
		TUnitInfo unit = findUnitInfo(unitId);
		if (unit == null) return null;
		return unit.layoutDir;
	}
	
	void mcUnitMoveToX(int unitId, int endx, float speed, int autoDelete)
	{
		if (unitId == 0){
			unitId = mCurUnitId;
			if (unitId == 0){
				setUnitError("没有找到当前unitId");
				return;
			}
		}
		TUnitInfo unit = findUnitInfo(unitId);
		if (unit == null){
			setUnitError("找不到unitId:%d", unitId);
			return ;
		}
		if (true)
		{
			unit.movePoint = 0;
			unit.moveStepFrame = 0;
			unit.moveStepCount = 0;
			
			int speed0 = (int)speed;
			// Frame rate fallback: player fps, then McCast send fps, then 60. Any rate of 57 or
			// more is locked to 60.
			float fps = g.getPlayer().getFps();
			if (fps==0 && g.getPlayer().getMcCast() != null)
				fps = g.getPlayer().getMcCast().getsendfps();//获取刷新频率
			if (fps == 0) fps = 60;
			int fps0 = 0;
			if (fps>=57) fps0 = 60;
			else{
				fps0 = (int)fps;
			}
			
			unit.movePoint = 1.0f * speed0 /fps0;
			unit.moveStepFrame = 1;
			sa.ps("move: speed=%d lockfps=%d move=%.2f/%d", speed0,fps0,unit.movePoint, unit.moveStepFrame);
		}
		unit.endx = endx;
		unit.speed = speed;
		unit.autoDelete = autoDelete;
		unit.lastTick = sa.GetTickCount();
		unit.lastdx = 0;
		unit.ddx = 0;
		unit.ani = 1;	//move动画
		
		setUnitOk("unitMove ok speed=%.0f", unit.speed);
		
	}

	void setUnitPos(TUnitInfo unitInfo, float left, float top)
	{
		unitInfo.left = left;
		unitInfo.top = top;
		
		if (pagelist.size() == 0) return;
		int unitId = unitInfo.unitId;
		McvPage page = pagelist.get(0);	//获取布局主页
		for (int i=0; i<page.objlist.size(); i++)
		{
			if (page.objlist.get(i).mUnitId == unitId){
				McvObj obj = page.objlist.get(i);
				// left0 and top0 are the object's offset inside the unit. The unit offset is
				// truncated to int before it is added.
				obj.left = obj.left0 + (int)unitInfo.left;
				obj.top = obj.top0 + (int)unitInfo.top;
				obj.onMove();
			}
		}
	}
	
	void updateUnit()
	{
		if (pagelist.size()==0) return;
		McvPage page = pagelist.get(0);
		
		long tick = sa.GetTickCount();
		synchronized (mUnitList) {
			for (int i=0; i<mUnitList.size(); i++)
			{
				if (mUnitList.get(i).ani == 0) continue;
				
				if (mUnitList.get(i).ani == 1)//Move-X
				{
					TUnitInfo uinfo = mUnitList.get(i);
					if (uinfo.speed==0) continue;
					float speed = uinfo.speed;
					// Step mode: each call moves by movePoint pixels, for example 120 px/s at 30
					// fps gives 4 px. movePoint is 0 only when speed truncates to 0, and then the
					// time-based branch runs.
					if (uinfo.movePoint != 0)	//使用逐步移动
					{
						uinfo.moveStepCount ++;
						if (uinfo.moveStepCount < uinfo.moveStepFrame)
						{
							continue;
						}
						uinfo.moveStepCount = 0;
						float dx = uinfo.movePoint;
						if (uinfo.endx < uinfo.left) { dx = -dx; speed = -speed; }	//反向了
						uinfo.left += dx;
						uinfo.lastTick = tick;
					}
					else
					{
						// Time-based mode: speed is in pixels per second, so 200 px/s over 16 ms
						// gives 3.2 px.
						float dt = tick - uinfo.lastTick;
						if (dt < 0) continue;
	
						if (uinfo.endx > uinfo.left)	//正向
						{
							if (speed < 0) speed = -speed;	//反向了
						}
						else						//反向
						{
							if (speed > 0) speed = -speed;	//反向了
						}
						
						float dx = speed * dt * 0.001f;
						// lastTick is not updated on a skip, so elapsed time builds up. At 50
						// px/s, 16 ms gives 0.8 px and is skipped; the next 32 ms gives 1.6 px.
						if (dx < 1.0f && dx > -1.0f) continue;//太短了
						
						dx += uinfo.ddx;
						// Only whole pixels are applied. For 3.2 px, 3 is added to left and 0.2 is
						// carried in ddx to the next move.
						float dx0 = (int)dx;
						uinfo.ddx = dx - dx0;	//把小数部分的数留下,下次移动时再加上
						uinfo.lastTick = tick;
						uinfo.left += dx0;
					}
					
					// The end test uses the sign of speed, so a unit with speed 0 never ends.
					boolean ended = false;
					if (speed > 0)
					{
						if (uinfo.left >= uinfo.endx)	//结束了
						{
							uinfo.ani = 0;
							ended = true;
						}
					}
					else if (speed < 0)
					{
						if (uinfo.left <= uinfo.endx)	//结束了
						{
							uinfo.ani = 0;
							ended = true;
						}
					}
					// An ended unit with autoDelete 1 is removed, together with its objects. Any
					// other unit is repositioned, including one that has just ended.
					if (ended && uinfo.autoDelete == 1)
					{
						mcUnitDelete(uinfo.unitId);
					}
					else
					{
						setUnitPos(uinfo, uinfo.left, uinfo.top);
					}
				}//end Move-X
			}
		}
	}
	
	public static Mcv NewMcv(int width, int height)
	{
		Mcv mcv = new Mcv();
		mcv.Name = "";
		mcv.m_mcvwidth = width;
		mcv.m_mcvheight = height;
		return mcv;
	}

	public McvPage NewPage()
	{
		// The page number is its index at creation, and the background is opaque black.
		McvPage page = new McvPage(this, pagelist.size());
		page.backcolor = 0xff000000;
		pagelist.add(page);
		return page;
	}
	/**
	 * Only the current page is stopped and released, and curpageno is then reset to -1, meaning no
	 * current page.
	 */
	public synchronized boolean DelPage(int pageno)
	{
		if (pagelist == null) return false;
		if (pageno<0 || pageno>=pagelist.size()) return false;
		
		if (pageno == curpageno)
		{
			McvPage page = pagelist.get(pageno);
			page.stop();
			page.release();
			
			curpageno = -1;
		}
		pagelist.remove(pageno);
		
		return true;
	}
	
	/*
	 * @return 得到节目对象的名称
	 */
	public static String getObjTypeName(String objtype)
	{
		// Type names that are not listed are returned unchanged.
		if (objtype.equals("McTextBox"))
			objtype = sa.en2("文字框", "Text");
		else if (objtype.equals("McImageBox"))
			objtype = sa.en2("图片框", "Image");
		else if (objtype.equals("McVideoBox"))
			objtype = sa.en2("视频框", "Video");
		else if (objtype.equals("McNoticeBox"))
			objtype = sa.en2("文件框", "Media");
		else if (objtype.equals("McInfoBox"))
			objtype = sa.en2("信息框", "Info");
		else if (objtype.equals("McSoundBox"))
			objtype = sa.en2("音乐框", "Music");
		else if (objtype.equals("McShapeBox"))
			objtype = sa.en2("背景框", "Shape");
		else if (objtype.equals("McClockBox"))
			objtype = sa.en2("钟表", "Clock");
		return objtype;
	}
	public String newObjName(String prename)
	{
		// Returns the first unused name from prename1 to prename999. After that it falls back to a
		// counter shared by all instances.
		for (int i=1; i<1000; i++)
		{
			String name = prename + i;
			if (FindObj(name)==null) return name;
		}
		mAutoNameMaxIdx ++;
		return sa.en2("未命名", "Obj") + mAutoNameMaxIdx;
	}

	/*
	 * @return 当前选择的对象
	 */
	public McvObj getSelectObj()
	{
		// A selected layer takes precedence over m_selectObj. A layer that is not an object yields
		// null.
		if (m_selectLayer != null){
			if (m_selectLayer.isObj()){
				return m_selectLayer.obj;
			}
			return null;
		}
		return m_selectObj;
	}
	
	public void setSelectObj(McvObj obj)
	{
		// 锁住刷新任务线程
		synchronized (g.getPlayer().getDrawLock()) {
			m_selectObj = obj;
			m_selectLayer = null;
			if (m_selectObj != null){
				m_selectovered = m_selectObj.isCoveredByOther(8);
			}
			else m_selectovered = false;
		}
	}

	public McvObj FindObjAt(int x, int y)
	{
		return FindObjAt(x, y, false);
	}
	/**
	 * 点击测试，找到鼠标下的对象
	 * @param x
	 * @param y
	 * @return
	 */
	public McvObj FindObjAt(int x, int y, boolean editmode)
	{
		// Pages with pmGlobal are tested first, in list order, and the first hit wins. The current
		// page is tested after them.
		McvObj pobj = null;
		for (int i = 0; i < pagelist.size(); i++) {
			if (pagelist.get(i).PlayTimeMode == TPlayTimeMode.pmGlobal) {
				pobj = pagelist.get(i).FindObjAt(x, y, editmode);
				if (pobj != null) return pobj;
			}
		}
		if (curpageno < 0) return pobj;
		pobj = pagelist.get(curpageno).FindObjAt(x, y, editmode);
		return pobj;
	}

	/**
	 * 绘制当前选择的对象
	 */
	public void drawSelect()
	{
		if (m_selectObj == null)//没有选中对象
		{
			// With no object selected, the selected face, if any, is outlined instead.
			if (mSelectFaceId > 0)	//高亮显示皮肤
			{
				McBoxModel.FaceInfo f = g.getPlayer().mMcBoxMgr.getFaceInMcv(mSelectFaceId);
				if(f==null) return;
				drawBorder(f.mcvRect.left, f.mcvRect.top, f.mcvRect.width(), f.mcvRect.height(), 4, mSelectFaceColor, 0);
				return;
			}
			return;
		}
		
		// Falls back to this Mcv's own bounds. mSelectRect filled here is read by drawEditIcon, so
		// this must run first.
		float x= left, y = top, w = width, h = height;
		if (m_selectObj.getSelectRect(mSelectRect)){//计算位置
			x = mSelectRect.left; 
			y = mSelectRect.top; 
			w = mSelectRect.width(); 
			h = mSelectRect.height();
		}
		
		m_selectObj.drawBorder(x, y, w, h, 4, mSelectBorderColor, 0);	
	}
	
	/**
	 * 绘制编辑规则
	 */
	void drawEditIcon()
	{
		McvObj sobj = m_selectObj;
		if (m_selectLayer != null) {
			if (m_selectLayer.isObj() == false) {
				return;
			}
			sobj = m_selectLayer.obj;
		}
		if (sobj == null) return;
		// Objects with proj3d set get no edit icons.
		if (sobj.proj3d != 0) return;
		
		float zoom = 1;
		if (g.getPlayer().mIsZoomOutRect) {
			// Sizes are divided by the zoom so icons keep their on-screen size. For example, 1920
			// wide shown at 960 gives zoom 0.5 and 192-unit icons.
			zoom = g.getPlayer().mZoomOutRect.width() / m_mcvwidth;
		}
		float iconSize = 96/zoom;
		float editBarSize = 20;
		float dragIconSize = 48 / zoom;
		
		if (sobj.angle == 0){
			float x= mSelectRect.left, y = mSelectRect.top, w = mSelectRect.width(), h = mSelectRect.height();
			boolean showDragDust = true;
			if (g.getPlayer().mMcBoxMgr.getDrawMode() == McBoxMgr.McBoxDrawMode.emPrev)
				showDragDust = false;
			drawRectAtCanvas(McBoxMgr.IconEditType.emMove, x+w, y, iconSize, iconSize, true, true);
			drawRectAtCanvas(McBoxMgr.IconEditType.emSize, x+w, y+h, iconSize, iconSize, false, true);
			// Video boxes get no rotate handle.
			if (sobj.objtype.equals("McVideoBox") == false)
				drawRectAtCanvas(McBoxMgr.IconEditType.emRot, x, y+h, iconSize, iconSize, false, true);
			
			// Drag handles appear only on sides longer than 32. They are inset by editBarSize/10,
			// which is 2.
			if (h>32){
				drawRectAtCanvas(McBoxMgr.IconEditType.emDragTop, x+w/2, y+editBarSize/10, dragIconSize, dragIconSize, false, showDragDust);
				drawRectAtCanvas(McBoxMgr.IconEditType.emDragBottom, x+w/2, y+h-editBarSize/10, dragIconSize, dragIconSize, false, showDragDust);
			}
			if (w>32){
				drawRectAtCanvas(McBoxMgr.IconEditType.emDragRight, x+w-editBarSize/10, y+h/2, dragIconSize, dragIconSize, false, showDragDust);
				drawRectAtCanvas(McBoxMgr.IconEditType.emDragLeft, x+editBarSize/10, y+h/2, dragIconSize, dragIconSize, false, showDragDust);
			}
		}
		else
		{
			TGtQuad qd = new TGtQuad();

			// The corners come from rotating the rect by -angle about its centre. At 90 degrees
			// the icons use corners 0 to 2, otherwise corners 1 to 3.
			qd.setRect(mSelectRect, -sobj.angle, mSelectRect.centerX(), mSelectRect.centerY());
			if (sobj.angle == 90)
			{
				drawRectAtCanvas(McBoxMgr.IconEditType.emMove, qd.p[0].x, qd.p[0].y, iconSize, iconSize, true, true);
				drawRectAtCanvas(McBoxMgr.IconEditType.emSize, qd.p[1].x, qd.p[1].y, iconSize, iconSize, false, true);
				if (sobj.objtype.equals("McVideoBox") == false)
					drawRectAtCanvas(McBoxMgr.IconEditType.emRot, qd.p[2].x, qd.p[2].y, iconSize, iconSize, false, true);
			}
			else
			{
				drawRectAtCanvas(McBoxMgr.IconEditType.emMove, qd.p[1].x, qd.p[1].y, iconSize, iconSize, true, true);
				drawRectAtCanvas(McBoxMgr.IconEditType.emSize, qd.p[2].x, qd.p[2].y, iconSize, iconSize, false, true);
				if (sobj.objtype.equals("McVideoBox") == false)
					drawRectAtCanvas(McBoxMgr.IconEditType.emRot, qd.p[3].x, qd.p[3].y, iconSize, iconSize, false, true);
			}
		}
		
		
		
	}
	
	void drawRectAtCanvas(McBoxMgr.IconEditType type, float x, float y, float w, float h, boolean canmim, boolean edit3dobj)
	{
		McBoxMgr.IconEditTex icon = g.getPlayer().mMcBoxMgr.findIconEdit(type, true);
		int faceid = this.faceid;
		// Face fallback order: this object's face, then the icon's last face, then the editor's
		// face.
		if (faceid == 0){
			faceid = icon.lastfaceid;
			if (faceid == 0){
				faceid = g.getPlayer().mMcBoxMgr.getEditFaceId();
			}
		}

		RectF rect = drawRectAtCanvas(g.getPlayer().mMcBoxMgr.getIconEditTexId(type), x, y, w, h, faceid, canmim, edit3dobj);
		// When nothing was drawn, the icon's drawrect is zeroed.
		if (rect == null){
			icon.drawrect.set(0, 0, 0, 0);
		}
		else{
			icon.drawrect.set(rect);
			icon.lastfaceid = mClickPos.faceid;
			icon.visible = true;
		}
	}	//end drawRectAtCanvas

    /**
     * 以(x,y)换算到画布后的位置为中心，得到一个矩形，并可在画布上绘制
     * @param paintMode 绘制模式
     * @param x
     * @param y
     * @param width 矩形宽度
     * @param height 矩形高度
     * @param posFlag 预览模式下换算位置时使用的标志
     * @param keepCenter 是否将矩形限制在画布范围内
     * @param needDraw 是否绘制该矩形
     * @return 得到的矩形RECT，无法换算时返回null
     */
    RectF drawRectAtCanvas(int paintMode, float x, float y, float width, float height,
                   int posFlag, boolean keepCenter, boolean needDraw){
        // 根据绘制模式来进行绘制转换
        float x1, y1;
        // Mcv mode maps by preview scale plus the draw rect offset. For example, x 100, scale 0.5
        // and left 20 give 70.
        if(g.getPlayer().mMcBoxMgr.getDrawMode() == McBoxMgr.McBoxDrawMode.emMcv){
            float prevScale = g.getPlayer().mMcBoxMgr.getPrevScale();
            TGtRect drawRect = g.getPlayer().mMcBoxMgr.getDrawRect();
            x1 = x * prevScale + drawRect.left;
            y1 = y * prevScale + drawRect.top;
        }else if(g.getPlayer().mMcBoxMgr.getDrawMode() == McBoxMgr.McBoxDrawMode.emPrev){
            // Preview mode delegates the mapping, and a failed mapping yields null.
            boolean result = g.getPlayer().mMcBoxMgr.getPrevPosInMcv(x, y,posFlag, mClickPos);
            if(result == false){
                return null;
            }else{
                x1 = mClickPos.x;
                y1 = mClickPos.y;
            }
        }else {
            // Any other draw mode cannot be mapped.
            return null;
        }
        // The rectangle is centered on the converted point. For example, x1 70 and width 40 give
        // left 50 and right 90.
        mTmpRect.setWH(x1-width/2, y1-height/2, width, height);
        // Clamping keeps the size and moves the rectangle inside the canvas. Right and bottom are
        // checked last, so a rectangle larger than the canvas ends up aligned to the right or
        // bottom edge, with a negative left or top.
        if(keepCenter){
            if(mTmpRect.left<0){ mTmpRect.left=0; mTmpRect.right=mTmpRect.left+width; }
            if(mTmpRect.top<0){ mTmpRect.top=0; mTmpRect.bottom=mTmpRect.top+height; }
            float maxHeight = g.getPlayer().getMcvRender().getCanvasHeight();
            float maxWidth = g.getPlayer().getMcvRender().getCanvasWidth();
            if(mTmpRect.bottom> maxHeight){ mTmpRect.bottom= maxHeight; mTmpRect.top=mTmpRect.bottom-height; }
            if(mTmpRect.right> maxWidth){ mTmpRect.right= maxWidth; mTmpRect.left=mTmpRect.right-width; }
        }
        if(needDraw) {
            g.getPlayer().getMcvRender().drawRect(paintMode, mTmpRect, null, 1);
        }
        // The returned rectangle is the shared mTmpRect field, not a new object. The next call
        // overwrites it, and so does saving an animation with SUV frames. Callers must copy it if
        // they keep it.
        return mTmpRect;
    }
    /**
     * Returns null when nothing is selected; otherwise it returns the shared mSelectRect instance.
     */
    public RectF getSelectRect() {
        if (m_selectObj == null) return null;
        return mSelectRect;
    }

    /**
     * Saves each animation without a layer, so none of them get src or ref. An empty list writes
     * nothing.
     */
    private void SaveFrameAni(ArrayList<FrameAni> list) {
        if (list.size() == 0) return;
        for (int i = 0; i < list.size(); ++i) {
            SaveFrameAni(list.get(i), null);
        }
    }

    // 将帧动画写入xml
    private void SaveFrameAni(FrameAni ani, McvLayer layer) {
        if (ani == null) return;
        XmlUtils.beginTag("frameani");
        if(layer!=null){
            if(layer.obj!=null) XmlUtils.WriteString("src", layer.obj.Name);
            XmlUtils.WriteInt("ref", layer.isReference ? 1 : 0);
        }
        XmlUtils.WriteInt("id", ani.id);
        XmlUtils.WriteInt("begintick", ani.getBeginTick0());
        XmlUtils.WriteInt("endtick", ani.getEndTick0());
        // repeat and playspeed are saved only for an animation outside a group.
        if(ani.anigroup==null) {
            // Enum ordinals are written for repeat and ctrlmode, so reordering either enum changes
            // the meaning of saved files.
            XmlUtils.WriteInt("repeat", ani.getRepeat().ordinal());
            XmlUtils.WriteFloat("playspeed", ani.playspeed);
        }
        // When isXmlCtrlMode is set, ctrlmode is written with WriteIntMust. Otherwise ctrlmode is
        // skipped only for a grouped animation that is controlled by its group.
        if (ani.isXmlCtrlMode) {
            XmlUtils.WriteIntMust("ctrlmode", ani.getCtrlmode().ordinal());
        } else if (!(ani.anigroup!=null && ani.getCtrlmode() == FrameAni.LifeCtrlMode.ctrlByAniGroup)) {
            XmlUtils.WriteInt("ctrlmode", ani.getCtrlmode().ordinal());
        }
        // The period is saved scaled by playspeed and truncated. For example, period0 1000 at
        // playspeed 2 gives 500, and at playspeed 3 it gives 333.
        if(ani.playspeed==1) {
            XmlUtils.WriteInt("period", ani.period0);       //动画时间
        }else{
            XmlUtils.WriteInt("period", (int)(ani.period0/ani.playspeed));       //动画时间
        }
        XmlUtils.WriteInt("faceid", ani.faceid);   //表情标识
        XmlUtils.WriteInt("frametype", ani.frametype);
        XmlUtils.WriteString("anicmd", FrameAni.getAniCmdName(ani.anicmd));           //动画播放完毕执行的命令
        XmlUtils.WriteRect("cutrect", ani.cutrect, false);
        XmlUtils.WriteString("editmode", ani.editmode);
        XmlUtils.WriteFloat("dx", ani.dx);                    //总采样点偏移
        XmlUtils.WriteFloat("dy", ani.dy);
        XmlUtils.WriteString("tick_obj", ani.tick_obj);	        //关联一个计时器，用它代表时间
        XmlUtils.WriteInt("tickmode", ani.tickmode);		    //时间模式
        XmlUtils.WriteInt("vpass", ani.vpass);		    //是否透视
        // A command tick is saved only when a command is set.
        if (ani.anicmd != FrameAni.AniCmd.acNull) {
            int tick = ani.anicmdtick;
            if(ani.anigroup!=null){
                // 换算回分组之前的时间
                tick = (int) (ani.anicmdtick /ani.anigroup.playspeed/ani.anigroup.tickstep - ani.anigroup.dtick);
            }
            if(ani.playspeed!=1) {
                XmlUtils.WriteInt("tick", (int)(tick/ani.playspeed));
            }else{
                XmlUtils.WriteInt("tick", tick);
            }
        }

        XmlUtils.WriteInt("ani_pos", ani.getAniPos());
        XmlUtils.WriteInt("ani_rot", ani.IsAniRot() ? 1 : 0);             //是否有旋转
        XmlUtils.WriteInt("ani_scale", ani.IsAniScale() ? 1 : 0);           //是否有缩放
        XmlUtils.WriteInt("ani_move3d", ani.getMove3D());           //3D移动属性
        XmlUtils.WriteInt("ani_suv", ani.IsSUV() ? 1 : 0);
        XmlUtils.WriteInt("ani_alpha", ani.IsAlpha() ? 1 : 0);
        XmlUtils.WriteInt("ani_fontcolor", ani.IsAniFontColor() ? 1 : 0);
        XmlUtils.WriteInt("ani_backcolor", ani.IsAniBackColor() ? 1 : 0);
        XmlUtils.WriteInt("ani_fontsize", ani.IsAniFontSize() ? 1 : 0);
        XmlUtils.WriteInt("ani_extcolor", ani.isAniExtColor() ? 1 : 0);
        // Becomes true if any frame has objani with atype other than 0 and aid other than 1. Once
        // it is true, every frame with a non-zero atype writes its objani attributes, including
        // frames whose aid is 1.
        boolean hasObjAni0 = false; //是否有对象扩展动画
        for (int i = 0; i < ani.framelist.size(); i++) {
            McvImageFrame frame = ani.getFrame(i);
            if(frame.objani!=null && frame.objani.atype!=McvImageFrame.ATYPE_NULL && frame.objani.aid!=1) hasObjAni0=true;
        }
        // All frame attributes are written while setSaveDefaultValue(true) is in effect. It is set
        // back to false only after the last frame, so the frameani attributes above are written
        // without it.
        XmlUtils.setSaveDefaultValue(true);
        boolean isNeedDestRange = ani.isNeedDestRange();
        // frametype 3 frames are cast to Mcv3DFrame; a frame of any other class here would throw
        // ClassCastException.
        if (ani.frametype == 3) {//3D
            for (int i = 0; i < ani.getFrameCount(); i++) {
                Mcv3DFrame frame = (Mcv3DFrame)ani.getFrame(i);
                XmlUtils.beginTag("frame");
                int tick = frame.tick0;
                // Only srctype 0 has its tick scaled by playspeed and then mapped back through the
                // group with getOldTick.
                if(ani.srctype==0) {
                    if (ani.playspeed != 1) {
                        // This is a compound assignment on an int, so the result is truncated. For
                        // example, tick0 250 at playspeed 2 gives 125, and at playspeed 0.3 it
                        // gives 833. The 2D branch writes tick0 unchanged.
                        tick /= ani.playspeed;
                    }
                    if(ani.anigroup!=null) tick = ani.anigroup.getOldTick(tick);
                }
                XmlUtils.WriteInt("tick", tick);
                if(frame.vtick>=0) XmlUtils.WriteFloatMust("vtick", frame.vtick);
                // Bit 1 of isRange forces destrange even when the animation does not need a
                // destination range.
                if((frame.isRange & McvImageFrame.Msk_DestRange)!=0){
                    sa.setRect(tmpRect, frame.left, frame.top, frame.width, frame.height);
                    XmlUtils.WriteRect("destrange", tmpRect, false);
                }else if (isNeedDestRange) {
                    // With aniPos 2, the range is saved as separate pos and size points instead of
                    // a rect.
                    if (ani.getAniPos() == 2) {
                        XmlUtils.WritePoint("pos", frame.left, frame.top);
                        XmlUtils.WritePoint("size", frame.width, frame.height);
                    } else {
                        sa.setRect(tmpRect, frame.left, frame.top, frame.width, frame.height);
                        XmlUtils.WriteRect("destrange", tmpRect, false);
                    }
                } else {
                    // Without any range, a position is written only when aniPos is 1.
                    if (ani.getAniPos() == 1) {
                        XmlUtils.WritePoint("pos", frame.left, frame.top);
                    }
                }
                if (ani.IsAniRot()) {
                    XmlUtils.WriteFloat("angle", frame.angle);              //旋转角度
                    XmlUtils.WriteInt("angledir", frame.angledir,0);        //旋转方向
                }
                if (ani.IsAlpha()) {
                    XmlUtils.WriteFloat("alpha", frame.alpha);               //透明度
                }
                if(ani.isVolume) {
                    XmlUtils.WriteFloat("volume", frame.volume);               //音量
                }
                if(!frame.visible){
                    XmlUtils.WriteInt("visible", 0);
                }
                if(frame.action!=McvImageFrame.DrawAction.daNull) {
                    XmlUtils.WriteString("action", McvImageFrame.getDrawActionName(frame.action));   //绘制动作
                }
                if (!frame.state0.isNull()) {
                    // Flags are listed in the fixed order keep, hide, reset, cmd, and the trailing
                    // comma is cut off. For example, bits 4 and 8 give "keep,cmd". If none of
                    // these four bits is set, no play attribute is written.
                    String str = "";
                    if(frame.state0.is(4)) str+= "keep,";
                    if(frame.state0.is(1)) str+= "hide,";
                    if(frame.state0.is(2)) str+= "reset,";
                    if(frame.state0.is(8)) str+="cmd,";
                    if(str.length()>0) XmlUtils.WriteString("play", str.substring(0, str.length() - 1));
                }
                XmlUtils.WriteInt("vmode", frame.vmode,0);
                if(frame.vr1!=null) {
                    XmlUtils.WriteRect("vr1", frame.vr1, false);
                }
                if(frame.cutrect!=null) {
                    XmlUtils.WriteRect("cutrange", frame.cutrect, true, true);
                }
                if(frame.lookmode!=0){
                    XmlUtils.WriteInt("lookmode", frame.lookmode);
                }
                if (ani.isMove3D()) {
                    // The 3D transform is written when tmpTag bit 4 is set or the state lacks the
                    // cmd bit (8). Scale is written only when it is not 1, and rotation only when
                    // it is not 0.
                    if((frame.tmpTag&4)!=0 || !frame.state0.is(8)) {
                        XmlUtils.WriteGtPos("pos3", frame.pos);
                        if (!frame.scale.is1()) XmlUtils.WriteGtPos("scale3", frame.scale);
                        if (!frame.rot.is0()) XmlUtils.WriteGtPos("rot3", frame.rot);
                        if(frame.lookmode!=0) {
                            XmlUtils.WriteGtPos("eye", frame.eye);
                            XmlUtils.WriteGtPos("lookat", frame.lookat);
                        }
                    }
                }
                if(frame.cpos!=null){
                    XmlUtils.WriteGtPos("cpos", frame.cpos);
                }
                if (ani.IsAniFontColor()) {
                    // fontcolor is written in both cases; the variable name is added only when it
                    // is non-empty.
                    if (frame.fontcolorvar.length() > 0) {
                        XmlUtils.WriteColor("fontcolor", frame.fontcolor.getColor());
                        XmlUtils.WriteString("fontcolorvar", frame.fontcolorvar);
                    } else {
                        XmlUtils.WriteColor("fontcolor", frame.fontcolor.getColor());
                    }
                }
                if (ani.IsAniBackColor()) {
                    if (frame.backcolorvar.length() > 0) {
                        XmlUtils.WriteColor("backcolor", frame.backcolor.getColor());
                        XmlUtils.WriteString("backcolorvar", frame.backcolorvar);
                    } else {
                        XmlUtils.WriteColor("backcolor", frame.backcolor.getColor());
                    }

                }
                if(ani.isAniExtColor()){
                    XmlUtils.WriteColor("strokecolor", frame.strokecolor.getColor());
                    XmlUtils.WriteColor("shadowcolor", frame.shadowcolor.getColor());
                    XmlUtils.WriteColor("lightcolor", frame.lightcolor.getColor());
                }
                if(frame.meshBlendIndex>=0) {
                    // Saved one-based, so index 0 is written as 1. A negative index means none and
                    // is omitted.
                    XmlUtils.WriteInt("meshBlendIndex", frame.meshBlendIndex+1);
                }
                if(frame.meshBlendWeight>0) {
                    XmlUtils.WriteFloat("meshBlendWeight", frame.meshBlendWeight);
                }
                XmlUtils.WriteFloat("lightIntensity", frame.lightIntensity, 0);
                // progress and binddir belong to the path and are written only when a path is set.
                if(frame.path.length()>0){
                    XmlUtils.WriteString("path", frame.path);
                    XmlUtils.WriteFloat("progress", frame.path_progress, 0);
                    XmlUtils.WriteInt("binddir", frame.path_binddir, 0);
                }
                if(ani.isMsize()) {
                    XmlUtils.WriteFloatMust("scalex", frame.scalex);
                }
                XmlUtils.WriteString("spara", frame.spara);
                if(hasObjAni0 && frame.objani!=null && frame.objani.atype!=McvImageFrame.ATYPE_NULL){
                    XmlUtils.WriteInt("atype", frame.objani.atype);
                    XmlUtils.WriteInt("aid", frame.objani.aid);
                    XmlUtils.WriteString("aname", frame.objani.aname, "");
                    XmlUtils.WriteString("apara", frame.objani.apara, "");
                    XmlUtils.WriteInt("anitimeMs", frame.objani.anitimeMs, 0);
                    XmlUtils.WriteInt("speedlv", frame.objani.speedlv, 2);
                }
                XmlUtils.endTagInline("frame");
            }
        } else {
            for (int i = 0; i < ani.getFrameCount(); i++) {
                McvImageFrame frame = ani.getFrame(i);
                XmlUtils.beginTag("frame");
                XmlUtils.WriteInt("tick", frame.tick0);
                if(frame.vtick>=0) XmlUtils.WriteFloatMust("vtick", frame.vtick);
                // Keeps the aniPos 2 block below from writing pos a second time.
                boolean hasPos=false;   //指示是否写过pos属性
                if((frame.isRange & McvImageFrame.Msk_DestRange)!=0){
                    sa.setRect(tmpRect, frame.left, frame.top, frame.width, frame.height);
                    XmlUtils.WriteRect("destrange", tmpRect, false);
                }else if (isNeedDestRange) {
                    if (ani.getAniPos() == 2) {
                        XmlUtils.WritePoint("pos", frame.left, frame.top);
                        XmlUtils.WritePoint("size", frame.width, frame.height);
                        hasPos=true;
                    } else {
                        sa.setRect(tmpRect, frame.left, frame.top, frame.width, frame.height);
                        XmlUtils.WriteRect("destrange", tmpRect, false);
                    }
                } else {
                    if (ani.getAniPos() == 1) {
                        XmlUtils.WritePoint("pos", frame.left, frame.top);
                        hasPos=true;
                    }
                }
                if (ani.IsAniRot()) {
                    XmlUtils.WriteFloat("angle", frame.angle);              //旋转角度
                    XmlUtils.WriteInt("angledir", frame.angledir, 0);        //旋转方向
                }
                if (ani.IsAlpha()) {
                    XmlUtils.WriteFloat("alpha", frame.alpha);               //透明度
                }
                if(!frame.visible){
                    XmlUtils.WriteInt("visible", 0);
                }
                if(ani.isVolume) {
                    XmlUtils.WriteFloat("volume", frame.volume);               //音量
                }
                if (!frame.state0.isNull()){
                    String str = "";
                    if(frame.state0.is(4)) str+= "keep,";
                    if(frame.state0.is(1)) str+= "hide,";
                    if(frame.state0.is(2)) str+= "reset,";
                    if(frame.state0.is(8)) str+="cmd,";
                    if(str.length()>0) XmlUtils.WriteString("play", str.substring(0, str.length() - 1));
                }
                XmlUtils.WriteInt("vmode", frame.vmode,0);
                if(frame.vr1!=null) {
                    XmlUtils.WriteRect("vr1", frame.vr1, false);
                }
                if(frame.cutrect!=null) {
                    XmlUtils.WriteRect("cutrange", frame.cutrect, true, true);
                }
                if(frame.action!=McvImageFrame.DrawAction.daNull) {
                    // The 2D branch saves the action as ordinal+1, while the 3D branch saves its
                    // name. Reordering DrawAction shifts the saved ids.
                    XmlUtils.WriteInt("action_id", frame.action.ordinal() + 1);   //绘制方式
                }
                // When x,y equal left,top, a single pos is enough. Otherwise x and y are written
                // separately so they keep their own values.
                if (ani.getAniPos() == 2) {
                    if(frame.x==frame.left && frame.y==frame.top) {
                        if (!hasPos) XmlUtils.WritePoint("pos", frame.x, frame.y);
                    }else{
                        XmlUtils.WriteFloat("x", frame.x);
                        XmlUtils.WriteFloat("y", frame.y);
                    }
                    XmlUtils.WriteFloat("scalex", frame.scalex,1);
                    XmlUtils.WriteFloat("scaley", frame.scaley,1);
                }else if (ani.IsAniScale()) {
                    XmlUtils.WriteFloat("scalex", frame.scalex);
                    XmlUtils.WriteFloat("scaley", frame.scaley);
                }
                // srcrange is the normalized suv rect scaled by the drawobj's width0 and height0.
                // It is written only when drawobj exists, while suvrange is always written here.
                // This reuses mTmpRect.
                if (ani.IsSUV() && frame.suv != null) {
                    if(ani.drawobj!=null){
                        mTmpRect.set(frame.suv);
                        mTmpRect.mul(ani.drawobj.width0, ani.drawobj.height0);
                        sa.setRect(tmpRect, mTmpRect);
                        XmlUtils.WriteRect("srcrange", tmpRect, true);
                    }
                    XmlUtils.WriteRect("suvrange", frame.suv, true);
                }
                if(frame.para1 != 0) XmlUtils.WriteFloat("para1", frame.para1);
                if(frame.para2 != 0) XmlUtils.WriteFloat("para2", frame.para2);

                XmlUtils.WriteString("spara", frame.spara);
                XmlUtils.WriteInt("ring", frame.ring, -1);
                XmlUtils.WriteInt("ringtag", frame.ringtag); //环形的标识号
                if(frame.isPosUV) {
                    XmlUtils.WriteFloat("rx", frame.rx);
                    XmlUtils.WriteFloat("ry", frame.ry);
                }
                if(ani.IsAniFontSize()) {
                    XmlUtils.WriteFloat("fontsize", frame.fontsize, 0);
                    XmlUtils.WriteFloat("fontstep", frame.fontstep, 0);
                    XmlUtils.WriteFloat("linestep", frame.linestep, 0);
                }
                if (ani.IsAniFontColor()) {
                    if (frame.fontcolorvar.length() > 0) {
                        XmlUtils.WriteColor("fontcolor", frame.fontcolor.getColor());
                        XmlUtils.WriteString("fontcolorvar", frame.fontcolorvar);
                    } else {
                        XmlUtils.WriteColor("fontcolor", frame.fontcolor.getColor());
                    }
                }
                if (ani.IsAniBackColor()) {
                    if (frame.backcolorvar.length() > 0) {
                        XmlUtils.WriteColor("backcolor", frame.backcolor.getColor());
                        XmlUtils.WriteString("backcolorvar", frame.backcolorvar);
                    } else {
                        XmlUtils.WriteColor("backcolor", frame.backcolor.getColor());
                    }

                }
                if(ani.isAniExtColor()){
                    XmlUtils.WriteColor("strokecolor", frame.strokecolor.getColor());
                    XmlUtils.WriteColor("shadowcolor", frame.shadowcolor.getColor());
                    XmlUtils.WriteColor("lightcolor", frame.lightcolor.getColor());
                }
                if(hasObjAni0 && frame.objani!=null && frame.objani.atype!=McvImageFrame.ATYPE_NULL){
                    XmlUtils.WriteInt("atype", frame.objani.atype);
                    XmlUtils.WriteInt("aid", frame.objani.aid);
                    XmlUtils.WriteString("aname", frame.objani.aname, "");
                    XmlUtils.WriteString("apara", frame.objani.apara, "");
                    XmlUtils.WriteInt("anitimeMs", frame.objani.anitimeMs, 0);
                    XmlUtils.WriteInt("speedlv", frame.objani.speedlv, 2);
                }
                if(frame.imgfile!=null && frame.imgfile.length()>0){
                    XmlUtils.WriteString("imgfile", frame.imgfile);
                }
                if(frame.colors!=null){
                    int [] colors = new int[frame.colors.length];
                    for(int c=0;c<frame.colors.length;c++) colors[c]=frame.colors[c].getColor();
                    WriteColors(colors, frame.colorsvar);
                }
                XmlUtils.endTagInline("frame");
            }
        }
        XmlUtils.setSaveDefaultValue(false);
        XmlUtils.endTag("frameani");
    }

    /**
     * Shorthand for loading with arguments 0, 1, 1.
     */
    static McvImageFrame loadFrame(FrameAni ani) {
        return loadFrame(ani,0,1,1);
    }
    static Mcv3DFrame loadFrame3(FrameAni ani) {
        return loadFrame3(ani, 0, 1, 1);
    }


	/**
	 * Reads one image frame from the current XML element, scales its tick and appends it to ani.
	 * Returns null for a null ani or a rejected tick.
	 */
	static McvImageFrame loadFrame(FrameAni ani, int timeoff, float speed0711, int timemul) {
		if (ani == null)
			return null;

		ani.srctype = 1;

		McvImageFrame frame = new McvImageFrame(ani);

		frame.vmode = readInt("vmode");

		if (XmlUtils.CheckKey("vr1")) {
			frame.vr1 = XmlUtils.ReadRect("vr1", false);
		}

		if (XmlUtils.CheckKey("cutrange")) {
			frame.cutrect = XmlUtils.ReadRect("cutrange", true);
			ani.setCutRect(true);
		} else if (XmlUtils.CheckKey("cutrect")) {
			frame.cutrect = XmlUtils.ReadRect("cutrect", false);
			ani.setCutRect(true);
		}

		// 未指定时与drawobj的初始属性保持一致
		if (!XmlUtils.CheckKey("left") && ani.drawobj != null) {
			frame.left = ani.drawobj.left0;
		} else {
			frame.left = readInt("left");
		}

		if (!XmlUtils.CheckKey("top") && ani.drawobj != null) {
			frame.top = ani.drawobj.top0;
		} else {
			frame.top = readInt("top");
		}

		if (!XmlUtils.CheckKey("width") && ani.drawobj != null) {
			frame.width = ani.drawobj.width0;
		} else {
			frame.width = readInt("width");
		}

		if (!XmlUtils.CheckKey("height") && ani.drawobj != null) {
			frame.height = ani.drawobj.height0;
		} else {
			frame.height = readInt("height");
		}

		frame.angle = readFloat("angle");
		frame.angledir = readInt("angledir");
		frame.imgfile = readString("imgfile");
		frame.x = readFloat("x");
		frame.y = readFloat("y");
		frame.scalex = readFloat("scalex", 1);
		frame.scaley = readFloat("scaley", 1);
		
		if (XmlUtils.CheckKey("vtick")) {
			frame.vtick = XmlUtils.ReadFloat("vtick");
			ani.vtickstate = 1;
		}

		// tick以'+'开头时表示相对上一帧的增量
		String tickStr = readString("tick");
		int tick = sa.atoi(tickStr);
		frame.tick0=tick;
		
		if (ani.playspeed != 1) {
			tick = (int) (tick * ani.playspeed);
		}

		// Scaling happens before a '+' delta is added, and each cast truncates. For example, tick
		// 10, timeoff 5, timemul 2 and speed0711 1.5 give (10+5)*2*1.5 = 45.
		tick = (int) ((tick + timeoff) * timemul * speed0711);
		int lastFrameTick;
		
		if (ani.framelist.size() > 0) {
			lastFrameTick = ani.getLastFrame().tick;
		} else {
			lastFrameTick = 0;
		}

		// A tick starting with '+' is relative: the scaled value is added to the previous frame's
		// tick, or to 0 for the first frame. An absolute tick earlier than the previous frame
		// returns null without adding the frame, but only while frame.vtick is negative.
		if (tickStr.indexOf('+') == 0) {
			tick = tick + lastFrameTick;
		} else {
			if (tick < lastFrameTick && frame.vtick < 0) {
				sa.ps("ani[%d] bad tick %d", ani.id, tick);
				return null;
			}
		}

		frame.tick = tick;

		McvImageFrame.PlayState state = new McvImageFrame.PlayState();
		String playStr = readString("play");
		// Matches are substrings and combine, so "keep,hide" sets both 4 and 1.
		if (playStr.indexOf("keep") >= 0) {
			state.set(McvImageFrame.PlayState.asKeep);
		}
		if (playStr.indexOf("hide") >= 0) {
			state.set(McvImageFrame.PlayState.asHide);
		}
		if (playStr.indexOf("reset") >= 0) {
			state.set(McvImageFrame.PlayState.asReset);
		}
		if (playStr.indexOf("cmd") >= 0) {
			state.set(McvImageFrame.PlayState.asCmd);
		}

		frame.state0.set(state);
		frame.state.set(state);

		state.is(McvImageFrame.PlayState.asReset);

		// pos overrides the left, top, x and y set above, and size below overrides width and
		// height. Either one switches an ani position mode of 0 to 1.
		if (XmlUtils.CheckKey("pos")) {
			int aniflag = ani.getAniPos();
			if (aniflag == 0) {
				aniflag = 1;
				ani.setAniPos(aniflag);
			}
			PointF pPos = XmlUtils.ReadPointF("pos");
			frame.left = pPos.x;
			frame.top = pPos.y;
			frame.x = pPos.x;
			frame.y = pPos.y;
		}

		if (XmlUtils.CheckKey("size")) {
			int aniflag = ani.getAniPos();
			if (aniflag == 0) {
				aniflag = 1;
				ani.setAniPos(aniflag);
			}
			PointF pSize = XmlUtils.ReadPointF("size");
			ani.isAniSize = true;
			frame.width = pSize.x;
			frame.height = pSize.y;
		}

		if (XmlUtils.CheckKey("visible")) {
			frame.visible = readInt("visible") != 0;
		}

		if (XmlUtils.CheckKey("alpha")) {
			frame.alpha = readFloat("alpha");
			ani.setIsAlpha(true);
		} else {
			// Without an alpha key, the alpha carries over from the previous frame.
			if (ani.getLastFrame() != null)
				frame.alpha = ani.getLastFrame().alpha;
		}

		if (XmlUtils.CheckKey("angle")) {
			ani.setAniRot(true);
			frame.angle = readFloat("angle");
		}

		// suvrange takes precedence over srcrange. The isRange bits record which ranges were read:
		// 0x1 destrange, 0x2 suvrange, 0x4 srcrange.
		if (XmlUtils.CheckKey("suvrange")) {
			frame.isRange = frame.isRange | McvImageFrame.Msk_SuvRange;
			TGtRect rect = XmlUtils.ReadRect("suvrange", true);

			if (rect != null) {
				ani.setIsSUV(true);
			}

			frame.suv = rect;
		} else if (XmlUtils.CheckKey("srcrange")) {
			if (ani.drawobj != null) {
				frame.isRange = frame.isRange | McvImageFrame.Msk_SrcRange;
				TGtRect rect = XmlUtils.ReadRect("srcrange", true);
				if (rect != null) {
					ani.setIsSUV(true);
					// Turns a pixel source range into fractions of the drawobj size. Without a
					// drawobj, srcrange is ignored and frame.suv is not assigned.
					rect.mul(1f / ani.drawobj.width, 1f / ani.drawobj.height);
				}
				frame.suv = rect;
			}
		}

		// Read after pos and size, so a destrange overrides the position and size they set.
		if (XmlUtils.CheckKey("destrange")) {
			ani.isAniSize = true;
			frame.isRange = frame.isRange | McvImageFrame.Msk_DestRange;
			TGtRect rect = XmlUtils.ReadRect("destrange", false);
			if (rect != null) {

				if (ani.getAniPos() == 0)
					ani.setAniPos(1);
				frame.setPosWH(rect);
			}
		}

		if (XmlUtils.CheckKey("volume")) {
			frame.volume = readFloat("volume");
			ani.isVolume = true;
		} else if (ani.isVolume) {
			if (ani.getLastFrame() != null) {
				frame.volume = ani.getLastFrame().volume;
			}
		}

		frame.action = McvImageFrame.DrawAction.daNull;
		// action_id是从1开始的DrawAction序号,否则按名称解析action
		if (XmlUtils.CheckKey("action_id")) {
			// action_id is 1-based. A value of 0, or one past the end of DrawAction, leaves
			// daNull.
			int id = readInt("action_id") - 1;
			if (id >= 0 && id < McvImageFrame.DrawAction.values().length) {
				frame.action = McvImageFrame.DrawAction.values()[id];
			}
		} else if (XmlUtils.CheckKey("action")) {
			frame.action = McvImageFrame.getDrawAction(readString("action"));
		}

		frame.para1 = readFloat("para1");
		frame.para2 = readFloat("para2");

		frame.spara = readString("spara");

		if (frame.action == McvImageFrame.DrawAction.daAniPara) // 预先解析spara
		{
			frame.tpara = AniPara.createAniPara(frame.spara);
		}

		frame.ring = XmlUtils.ReadInt("ring", -1);
		frame.ringtag = XmlUtils.ReadInt("ringtag");

		String colorsStr = readString("colors");
		if (colorsStr.length() > 0) {
			String[] varcolors = colorsStr.split(",");
			int n = varcolors.length;
			frame.colors = new TGtColor[n];
			frame.colorsvar = new String[n];

			for (int i = 0; i < n; i++) {
				frame.colors[i] = new TGtColor(readColorValue(varcolors[i]));

				// mLoadMcv must be set before a frame with colors is loaded. A colorsvar entry
				// stays null when its name does not resolve to a variable.
				if (mLoadMcv.findVar(varcolors[i]) != null)
					frame.colorsvar[i] = varcolors[i];
			}
		}

		if (XmlUtils.CheckKey("rx") || XmlUtils.CheckKey("ry")) {
			frame.isPosUV = true;
			frame.rx = readFloat("rx");
			frame.ry = readFloat("ry");
		}


		if (XmlUtils.CheckKey("fontsize")) {
			ani.setAniFontSize(true);
			frame.fontsize = readFloat("fontsize");
			frame.fontstep = readFloat("fontstep");
			frame.linestep = readFloat("linestep");
		}
		
		if (XmlUtils.CheckKey("fontcolor")) {
			ani.setAniFontColor(true);
			frame.fontcolorvar = XmlUtils.ReadString("fontcolorvar");
			if (frame.fontcolorvar.length() > 0) {
				int col = readColorValue(frame.fontcolorvar);
				
				if( frame.fontcolorvar.charAt(0)=='_' ){
					int col2 = readColor("fontcolor");
					// A variable name starting with '_' keeps the variable's RGB and takes the
					// alpha byte from fontcolor. For example, variable 0xFF112233 with fontcolor
					// 0x80FFFFFF gives 0x80112233.
					col = (col & 0xffffff) | (col2 & ~0xffffff);
				}
				
				frame.fontcolor.set(col);
			} else {
				String colorvar = XmlUtils.ReadString("fontcolor");

				if (findVarByName(colorvar) != null)
					frame.fontcolorvar = colorvar;
				frame.fontcolor.set(readColor("fontcolor"));
			}
		}
		if (XmlUtils.CheckKey("backcolor")) { // 文字底色
			ani.setAniBackColor(true);
			frame.backcolorvar = XmlUtils.ReadString("backcolorvar");
			if (frame.backcolorvar.length() > 0) {
				int col = readColorValue(frame.backcolorvar);
				
				if( frame.backcolorvar.charAt(0)=='_' ){
					int col2 = readColor("backcolor");
					// Same merge as for fontcolor: RGB comes from the variable, the alpha byte
					// from backcolor.
					col = (col & 0xffffff) | (col2 & ~0xffffff);
				}
				frame.backcolor.set(col);
			} else {
				String colorvar = XmlUtils.ReadString("backcolor");
				if (findVarByName(colorvar) != null)
					frame.backcolorvar = colorvar;
				frame.backcolor.set(readColor("backcolor"));
			}
		}

		if (XmlUtils.CheckKey("strokecolor") || XmlUtils.CheckKey("lightcolor")) {
			ani.setAniExtColor(true );
			frame.strokecolor.set(readColor("strokecolor"));
			frame.shadowcolor.set(readColor("shadowcolor"));
			frame.lightcolor.set(readColor("lightcolor"));
		}
		



		if( XmlUtils.CheckKey("atype") ){
			frame.objani.atype = readInt("atype" );
			frame.objani.aid = readInt("aid" );
			frame.objani.aname = readString("aname" );
			// An aid of 0 falls back to a lookup by atype and aname.
			if( frame.objani.aid==0 )
				frame.objani.aid = McvImageFrame.getAidByName(frame.objani.atype,frame.objani.aname );
			
			frame.objani.apara = readString("apara" );
			frame.objani.anitimeMs = readInt("anitimeMs" );
			frame.objani.speedlv = readSpeedLevel("speedlv",2 );

			colorsStr = readString("colors");
			if (colorsStr.length() > 0) {
				String[] varcolors = colorsStr.split(",");
				int n = varcolors.length;
				frame.objani.colors = new int[n];


				for (int i = 0; i < n; i++) {
					frame.objani.colors[i] = readColorValue(varcolors[i]);
				}
			}

		}
		// Added last on purpose. While this frame's keys are read, getLastFrame still returns the
		// previous frame, and the tick check, alpha and volume all read from it.
		ani.addFrame(frame);// 放在最后，以便记录最后一帧的所有成员变量

		return frame;
	}
	

	/**
	 * 读取一个3D帧
	 */
	static Mcv3DFrame loadFrame3(FrameAni ani, int timeoff, float speed0711, int timemul) {
		if (ani == null)
			return null;

		ani.srctype = 1;

		Mcv3DFrame frame = new Mcv3DFrame(ani);

		// Paired with endInterCalc in the finally block, so the early null return on a bad tick
		// still closes the calculation.
		XmlUtils.beginInterCalc();

		try {
			// tick0 holds the unscaled tick. Unlike loadFrame, it is read with readInt instead of
			// being parsed from the tick string.
			frame.tick0 = readInt("tick");
			frame.vmode = readInt("vmode");

			if (XmlUtils.CheckKey("vtick")) {
				frame.vtick = XmlUtils.ReadFloat("vtick");
				ani.vtickstate = 1;
			}

			if (XmlUtils.CheckKey("vr1")) {
				frame.vr1 = XmlUtils.ReadRect("vr1", false);
			}

			if (XmlUtils.CheckKey("cutrange")) {
				frame.cutrect = XmlUtils.ReadRect("cutrange", true);
				ani.setCutRect(true);
			} else if (XmlUtils.CheckKey("cutrect")) {
				frame.cutrect = XmlUtils.ReadRect("cutrect", false);
				ani.setCutRect(true);
			}

			String tickStr = readString("tick");
			int tick = sa.atoi(tickStr);

			if (ani.playspeed != 1) {
				tick = (int) (tick * ani.playspeed);
			}

			tick = (int) ((tick + timeoff) * timemul * speed0711);
			int lastFrameTick;

			if (ani.framelist.size() > 0) {
				lastFrameTick = ani.getLastFrame().tick;
			} else {
				lastFrameTick = 0;
			}

			if (tickStr.indexOf('+') == 0) {
				tick = tick + lastFrameTick;
			} else {
				if (tick < lastFrameTick && frame.vtick < 0) {
					sa.ps("ani[%d] bad tick %d", ani.id, tick);
					return null;
				}
			}

			frame.tick = tick;

			McvImageFrame.PlayState state = new McvImageFrame.PlayState();
			String playStr = readString("play");
			if (playStr.indexOf("keep") >= 0) {
				state.set(McvImageFrame.PlayState.asKeep);
			}
			if (playStr.indexOf("hide") >= 0) {
				state.set(McvImageFrame.PlayState.asHide);
			}
			if (playStr.indexOf("reset") >= 0) {
				state.set(McvImageFrame.PlayState.asReset);
			}
			if (playStr.indexOf("cmd") >= 0) {
				state.set(McvImageFrame.PlayState.asCmd);
			}

			frame.state0.set(state);
			frame.state.set(state);
			state.is(McvImageFrame.PlayState.asReset);

			if (XmlUtils.CheckKey("pos")) {
				int aniflag = ani.getAniPos();
				if (aniflag == 0) {
					aniflag = 1;
					ani.setAniPos(aniflag);
				}
				PointF pPos = XmlUtils.ReadPointF("pos");
				frame.left = pPos.x;
				frame.top = pPos.y;
				frame.x = pPos.x;
				frame.y = pPos.y;
			}
			if (XmlUtils.CheckKey("angle")) {
				ani.setAniRot(true);
				frame.angle = readFloat("angle");
			}

			if (XmlUtils.CheckKey("suvrange")) {
				frame.isRange = frame.isRange | McvImageFrame.Msk_SuvRange;
				TGtRect rect = XmlUtils.ReadRect("suvrange", true);

				if (rect != null) {
					ani.setIsSUV(true);
				}

				frame.suv = rect;
			} else if (XmlUtils.CheckKey("srcrange")) {
				if (ani.drawobj != null) {
					frame.isRange = frame.isRange | McvImageFrame.Msk_SrcRange;
					TGtRect rect = XmlUtils.ReadRect("srcrange", true);
					if (rect != null) {
						ani.setIsSUV(true);
						rect.mul(1f / ani.drawobj.width, 1f / ani.drawobj.height);
					}
					frame.suv = rect;
				}
			}

			if (XmlUtils.CheckKey("destrange")) {
				frame.isRange = frame.isRange | McvImageFrame.Msk_DestRange;
				TGtRect rect = XmlUtils.ReadRect("destrange", false);
				if (rect != null) {

					if (ani.getAniPos() == 0)
						ani.setAniPos(1);
					frame.setPosWH(rect);
				}
			}

			if (XmlUtils.CheckKey("visible")) {
				frame.visible = readInt("visible") != 0;
			}

			if (XmlUtils.CheckKey("alpha")) {
				frame.alpha = readFloat("alpha");
				ani.setIsAlpha(true);
			} else {
				if (ani.getLastFrame() != null)
					frame.alpha = ani.getLastFrame().alpha;
			}

			if (XmlUtils.CheckKey("volume")) {
				frame.volume = readFloat("volume");
				ani.isVolume = true;
			} else if (ani.isVolume) {
				if (ani.getLastFrame() != null) {
					frame.volume = ani.getLastFrame().volume;
				}
			}

			if (XmlUtils.CheckKey("action")) {
				frame.action = McvImageFrame.getDrawAction(readString("action"));
			}

			frame.para1 = readFloat("para1");
			frame.para2 = readFloat("para2");
			frame.spara = readString("spara");
			if (frame.action == McvImageFrame.DrawAction.daAniPara) // 预先解析spara
			{
				frame.tpara = AniPara.createAniPara(frame.spara);
			}


			frame.scalex = readFloat("scalex", 1);
			frame.scaley = readFloat("scaley", 1);

			frame.ring = XmlUtils.ReadInt("ring", -1);
			frame.ringtag = XmlUtils.ReadInt("ringtag");
			frame.lookmode = XmlUtils.ReadInt("lookmode");

			if (XmlUtils.CheckKey("pos3")) {
				frame.pos = XmlUtils.ReadGtPos("pos3");
				frame.tmpTag|=4;
			}

			if (XmlUtils.CheckKey("cpos")) {
				frame.cpos = XmlUtils.ReadGtPos("cpos");
			}

			// 兼容cpos 和 cpos3
			if (XmlUtils.CheckKey("cpos3")) {
				// Read after cpos, so cpos3 wins when both keys are present.
				frame.cpos = XmlUtils.ReadGtPos("cpos3");
			}

			if (XmlUtils.CheckKey("scale3")) {
				frame.scale = XmlUtils.ReadGtPos("scale3");
			}
			if (XmlUtils.CheckKey("rot3")) {
				frame.rot = XmlUtils.ReadGtPos("rot3");
			}
			if (XmlUtils.CheckKey("eye")) {
				frame.eye = XmlUtils.ReadGtPos("eye");
			}
			if (XmlUtils.CheckKey("lookat")) {
				frame.lookat = XmlUtils.ReadGtPos("lookat");
			}

			if (XmlUtils.CheckKey("fontcolor")) {
				ani.setAniFontColor(true);
				frame.fontcolorvar = XmlUtils.ReadString("fontcolorvar");
				if (frame.fontcolorvar.length() > 0) {
					int col = readColorValue(frame.fontcolorvar);

					if( frame.fontcolorvar.charAt(0)=='_' ){
						int col2 = readColor("fontcolor");
						col = (col & 0xffffff) | (col2 & ~0xffffff);
					}

					frame.fontcolor.set(col);
				} else {
					String colorvar = XmlUtils.ReadString("fontcolor");

					if (findVarByName(colorvar) != null)
						frame.fontcolorvar = colorvar;
					frame.fontcolor.set(readColor("fontcolor"));
				}
			}

			if (XmlUtils.CheckKey("strokecolor") || XmlUtils.CheckKey("lightcolor")) {
				ani.setAniExtColor(true );
				frame.strokecolor.set(readColor("strokecolor"));
				frame.shadowcolor.set(readColor("shadowcolor"));
				frame.lightcolor.set(readColor("lightcolor"));
			}



			if( XmlUtils.CheckKey("atype") ){
				frame.objani.atype = readInt("atype" );
				frame.objani.aid = readInt("aid" );
				frame.objani.aname = readString("aname" );
				if( frame.objani.aid==0 )
					frame.objani.aid = McvImageFrame.getAidByName(frame.objani.atype,frame.objani.aname );

				frame.objani.apara = readString("apara" );
				frame.objani.anitimeMs = readInt("anitimeMs" );
				frame.objani.speedlv = readSpeedLevel("speedlv",2 );

				String colorsStr = readString("colors");
				if (colorsStr.length() > 0) {
					String[] varcolors = colorsStr.split(",");
					int n = varcolors.length;
					frame.objani.colors = new int[n];


					for (int i = 0; i < n; i++) {
						frame.objani.colors[i] = readColorValue(varcolors[i]);
					}
				}

			}

			frame.meshBlendWeight = XmlUtils.ReadFloat("meshBlendWeight");
			// meshBlendIndex is 1-based in the data and 0-based on the frame.
			frame.meshBlendIndex = XmlUtils.ReadInt("meshBlendIndex")-1;


			if (XmlUtils.CheckKey("lightIntensity")) {
				// tmpTag records which optional keys were present: 1 lightIntensity, 2 progress, 4
				// pos3.
				frame.tmpTag|=1;
				frame.lightIntensity = XmlUtils.ReadFloat("lightIntensity");
			}

			frame.path=XmlUtils.ReadString("path");
			if (XmlUtils.CheckKey("progress")) {
				frame.path_progress = XmlUtils.ReadFloat("progress");
				frame.tmpTag|=2;
			}
			frame.path_binddir = XmlUtils.ReadInt("binddir");



			ani.addFrame(frame);// 放在最后，以便记录最后一帧的所有成员变量

			// The inter tags are copied while the calculation opened by beginInterCalc is still
			// open.
			int interCount = XmlUtils.getInterTagCount();
			if (interCount>0) {
				frame.mInterTags = new ArrayList<>();
				for (int i = 0; i < interCount; i++) {
					frame.mInterTags.add(XmlUtils.getInterTag(i));
				}
			}

		} finally {
			XmlUtils.endInterCalc();
		}

		return frame;
	}	
	

	/**
	 * 设置FrameAni中的默认属性
	 */
	static boolean loadFrameAniDefault( FrameAni ani ){
		if (ani == null)
			return false;

		ani.setCtrlmode(readInt("ctrlmode"));
		ani.setBeginTick(readInt("begintick"));
		ani.setEndTick(readInt("endtick"));

		ani.period0 = readInt("period");

		int repeat = readInt("repeat");

		ani.frametype = readInt("frametype");

		ani.setRepeat(repeat);

		ani.setAniPos(readInt("ani_pos"));
		ani.setAniRot(readInt("ani_rot") == 1);
		ani.setAniScale(readInt("ani_scale") == 1);

		ani.setMove3D(readInt("ani_move3d"));

		ani.faceid = readInt("faceid");

		ani.playspeed = readFloat("playspeed", 1);
		// Must come after playspeed is read. For example, period 1000 with playspeed 0.5 becomes
		// 500.
		ani.period0 = (int)(ani.period0 * ani.playspeed );

		if (XmlUtils.CheckKey("cutrect")) {
			ani.cutrect = XmlUtils.ReadRect("cutrect",false);
			ani.setCutRect(true);
		}
		
		ani.editmode=XmlUtils.ReadString("editmode");
		ani.dx=XmlUtils.ReadFloat("dx");
		ani.dy=XmlUtils.ReadFloat("dy");
		ani.tick_obj=XmlUtils.ReadString("tick_obj");
		ani.tickmode=XmlUtils.ReadInt("tickmode");
		ani.vpass = XmlUtils.ReadInt("vpass");
		
		return true;
	}

	
	void afterLoadFrameAni() {
		// 修正各页的Frame
		for (int i = 0; i < pagelist.size(); i++) {
			pagelist.get(i).afterLoadFrameAni();
		}
	}
	


	/**
	 * A curpageno of -1 (not initialised) falls back to the first page. An index past the end, or
	 * an empty page list, gives null.
	 */
	public McvPage getCurPage() {
		if (curpageno >= pagelist.size())
			return null;
		if (curpageno < 0) {
			if (pagelist.size() == 0)
				return null;
			else
				return pagelist.get(0);
		}

		return pagelist.get(curpageno);
	}
	
	public boolean isNeedUpdate() {
		return !mIsPause;
	}

	public boolean isLockAniUpdate() {
		return mIsLockAniUpdate;
	}

	public void setLockAniUpdate(boolean lock) {
		synchronized (this) {
			mIsLockAniUpdate = lock;
		}
	}

	public void resumeOnce(){
		// Only acts while paused; records the tick and sets state 1.
		if(mIsPause==false)return;
		sa.dbg("mcv resume once!!");
		mResumeStateTick = sa.GetTickCount();
		mResumeState=1;
	};
	public boolean isSelectOvered() {
		return m_selectovered;
	}
	public void setSelectOvered(boolean selected){
		m_selectovered = selected;
	};

	public McvLayer getSelectLayer(){
		return m_selectLayer;
	}
	public void setSelectLayer(McvLayer selected){
		// Setting the same layer keeps the selection; changing it clears the selected object.
		if(m_selectLayer==selected)return;
		if(m_selectLayer!=null){
			m_selectObj = null;
		}
		m_selectLayer=selected;
		if(selected!=null){
			m_selectovered = selected.isCoveredByOther(8);
		}
	}

	public static String getMcvNameByPath(String sPath) { // 由路径名得到媒体名
		String sender = "";
		if (sPath == null)
			return sender;
		if (sPath.endsWith(".xml")) {
			sender = McFileUtils.GetFilePath(sPath);
		} else {
			sender = McFileUtils.unpather(sPath);
		}
		sender = McFileUtils.GetFileName(sender);
		return sender;
	}
	public static String getMcvPathByXml(String sPath) { //从xml文件路径，得到目录路径
		String sender = "";
		if (sPath == null)
			return sender;
		sender=McFileUtils.GetFilePath(sPath);
		sender = McFileUtils.pather(sender);
		return sender;
	}

	public void SaveLayer(McvPage pg) {
		if (pg.layerlist.size() == 0)
			return;
		XmlUtils.beginTag("layerlist");
		// Each group must be written once per save: the first layer that uses it writes the group
		// and all its layers, and later layers of that group are skipped by this flag.
		for (int i = 0; i < pg.anigrouplist.size(); i++) { // 清除所有动画组的已保存标志
			pg.anigrouplist.get(i).isSaved = false;
		}
		for (int i = 0; i < pg.layerlist.size(); i++) {
			McvLayer layer = pg.layerlist.get(i);
			if (layer.ani != null) {
				if (layer.ani.drawobj != null) { // 临时动画的保存需要跳过
					if (layer.ani.drawobj.mIsTmpObj)
						continue;
				}
				if (layer.ani.anigroup != null) {
					if (layer.ani.anigroup.isSaved) //如group已保存，不再保存
						continue;
						
					XmlUtils.beginTag("ani");
					// Set before the layers are written so the outer loop skips every later layer
					// that shares this group.
					layer.ani.anigroup.isSaved = true;
					SaveAniGroup(layer.ani.anigroup);
					// Nests every layer that references this group inside the one "ani" tag, which
					// is how LoadLayer attaches frame animations to the group.
					for (int j = 0; j < pg.layerlist.size(); j++) { // 保存所有引用当前group的pic动画
						McvLayer editlayer = pg.layerlist.get(j);
						if (editlayer.ani != null
								&& editlayer.ani.anigroup == layer.ani.anigroup) {
							SaveFrameAni(editlayer.ani, editlayer);
						}
					}
					XmlUtils.endTag("ani");
				} else {// 单独图片动画保存
					SaveFrameAni(layer.ani,layer);
				}
			} else { // 静态图片保存
				// A layer without obj is still written, with no src.
				if (layer.obj != null) { // 临时图片不保存
					if (layer.obj.mIsTmpObj)
						continue;
				}
				XmlUtils.beginTag("obj");
				XmlUtils.WriteInt("layerid", layer.getId());
				if(layer.obj!=null)XmlUtils.WriteString("src", layer.obj.Name);
				XmlUtils.WriteInt("ref", layer.isReference ? 1 : 0);
				XmlUtils.endTag("obj");
			}
		}
		XmlUtils.endTag("layerlist");
	}
	public static void SaveAniGroup(AniGroup ani) {
		XmlUtils.WriteString("name", ani.name);
		XmlUtils.WriteInt("begintick", ani.aniBeginTick);
		// Inverse of the load scaling aniT = (T + dt) * playspeed * tickstep, so the file keeps the
		// unscaled tick; e.g. aniT 360, playspeed 1.5, tickstep 2, dt 20 gives T 100.
		XmlUtils.WriteInt("T",
				(int) (ani.aniT / (ani.playspeed * ani.tickstep)) - ani.dtick);
		XmlUtils.WriteInt("faceid", ani.faceid);
		XmlUtils.WriteString("face", ani.face);
		XmlUtils.WriteInt("repeat", ani.repeat);
		XmlUtils.WriteFloat("playspeed", ani.playspeed);
		XmlUtils.WriteString("rem", ani.rem);
		XmlUtils.WriteInt("tickstep", ani.tickstep);
		XmlUtils.WriteInt("dt", ani.dtick);
		XmlUtils.WriteInt("keeplast", ani.keeplast);
		XmlUtils.WriteString("editmode", ani.editmode);
		XmlUtils.WriteFloat("dx", ani.dx);
		XmlUtils.WriteFloat("dy", ani.dy);
	}
	public static boolean LoadLayer(McvPage pg){
		if(pg==null)return false;
		McvLayer layer=null;
		FrameAni ani=null;
		AniGroup aniGroup=null;
		boolean loadOver=false;
		XmlPullParser parser = XmlUtils.getParser();
		if(parser==null)return false;
		int event=0;
		try{
			event=parser.getEventType();
		}catch(Exception e){
			return false;
		}
		// 没有内容
		if (event != XmlPullParser.START_TAG) {
			return false;
		}
		pg.layerlist.clear(); // 清空layerlist

		pg.anigrouplist.clear();
		
		int layerid=0;
		String name="";
		while ((event != XmlPullParser.END_DOCUMENT)) {
			try{
				switch (event) {
				case XmlPullParser.START_TAG: { // 获取标签开始
					// Skips the loadOver check on purpose; the loop then runs until the matching
					// layerlist END_TAG or END_DOCUMENT.
					if (parser.getName().equals("layerlist")) {
						event=parser.next();
						continue;
					} else if (parser.getName().equals("ani")) { // 动画组
						aniGroup = new AniGroup();
						aniGroup.faceid = readInt("faceid");
						aniGroup.editmode = readString("editmode");
						aniGroup.repeat = readInt("repeat");
						aniGroup.playspeed = readFloat("playspeed", 1);
						aniGroup.tickstep = readInt("tickstep", 1);
						aniGroup.dtick = readInt("dt");
						aniGroup.keeplast = readInt("keeplast");
	
						if (XmlUtils.CheckKey("cutrange")) {
							aniGroup.cutrect = XmlUtils.ReadRect("cutrange", true);
						} else if (XmlUtils.CheckKey("cutrect")) {
							aniGroup.cutrect = XmlUtils.ReadRect("cutrect", false);
						}
						int T1 = readInt("T");
						// time
						if (aniGroup.dtick + T1 > 0) {
							T1 += aniGroup.dtick;
						} else {
							sa.ps("xml ERROR: bad T,dt line="+parser.getLineNumber());
						}
						aniGroup.dx = readFloat("dx");
						aniGroup.dy = readFloat("dy");
	
						aniGroup.aniT0 = T1;
						aniGroup.aniT = (int) (T1 * aniGroup.playspeed * aniGroup.tickstep);
						pg.anigrouplist.add(aniGroup);
					} else if (parser.getName().equals("obj")) { // 静态对象层
						layerid = readInt("layerid");
						layer = new McvLayer(pg, layerid);
						pg.layerlist.add(layer); // 增加到layerlist中
						// indexofLayer is the layer's position in layerlist, in file order.
						layer.indexofLayer = pg.layerlist.size() - 1;
						name = XmlUtils.ReadString("src");
						layer.src=name;
						if(name.length()>0){
							layer.obj = pg.FindObjByName(name);
						}
						layer.isReference = readInt("isReference") != 0;
					} else if (parser.getName().equals("frameani")) { // 帧动画
						layerid = readInt("layerid");
						layer = new McvLayer(pg, layerid);
						pg.layerlist.add(layer); // 增加到layerlist中
						layer.indexofLayer = pg.layerlist.size() - 1;
						name = XmlUtils.ReadString("src");
						if(name.length()>0){
							layer.obj = pg.FindObjByName(name);
						}
						layer.src=name;
						layer.isReference = readInt("isReference") != 0;
	
						ani = new FrameAni();
						ani.id = XmlUtils.ReadInt("id");
						ani.xmlline=parser.getLineNumber();
						
						layer.ani = ani;
	
						ani.drawobj= layer.obj;
						loadFrameAniDefault(ani);
						ani.isXmlCtrlMode = XmlUtils.CheckKey("ctrlmode");
						// aniGroup stays set until its END_TAG, so only frameani tags nested in an
						// ani tag join the group.
						if (aniGroup != null) {
							// A ctrlmode given in the XML wins over control by the group.
							if (ani.isXmlCtrlMode==false)
								ani.ctrlmode = FrameAni.LifeCtrlMode.ctrlByAniGroup;
	
							ani.ticktype = FrameAni.FrameTickType.pageTick; // 跟随页面走
							ani.anigroup = aniGroup;
							ani.setRepeat((aniGroup.repeat != 0 ? FrameAni.AniRepeatMode.RepeatLoop : FrameAni.AniRepeatMode.RepeatOnceHide));
							ani.faceid = aniGroup.faceid;
	
							// The layer's own editmode wins; the group's is only a fallback when
							// it is empty.
							if (ani.editmode.length() == 0) {
								ani.editmode = aniGroup.editmode;
							}
						}
						if (XmlUtils.CheckKey("anicmd")) {
							ani.setAnicmd(XmlUtils.ReadString("anicmd"));
							int cmdTick = 0;
							// cmdtick takes precedence over tick.
							if (XmlUtils.CheckKey("cmdtick")) {
								cmdTick = XmlUtils.ReadInt("cmdtick");
							} else {
								cmdTick = XmlUtils.ReadInt("tick");
							}
							ani.anicmdtick0 = cmdTick;
							if (aniGroup != null) {
								// Scaled like the group time; e.g. cmdtick 10, dt 5, tickstep 2,
								// playspeed 1.5 gives 45.
								cmdTick = (cmdTick + aniGroup.dtick) * aniGroup.tickstep;
								cmdTick = (int) (cmdTick * aniGroup.playspeed);
							}
							if (ani.playspeed != 1) {
								cmdTick = (int) (cmdTick * ani.playspeed);
							}
							ani.anicmdtick = cmdTick;
						}
					} else if ((parser.getName().equals("frame")) && (ani != null)) {
						if (ani.frametype == 3) {
							if (aniGroup != null) {
								loadFrame3(ani,aniGroup.dtick, aniGroup.playspeed, aniGroup.tickstep);
							} else {
								loadFrame3(ani);
							}
						} else {
							if (aniGroup != null) {
								loadFrame(ani, aniGroup.dtick, aniGroup.playspeed, aniGroup.tickstep);
							} else {
								loadFrame(ani);
							}
						}
					}
	
				}
				break;
				case XmlPullParser.END_TAG: { // 获取标签结束
					if (parser.getName().equals("layerlist")) { // 层列表结束
						loadOver=true;
						// Only leaves the switch; the loadOver check below ends the loop.
						break;
					} else if (parser.getName().equals("ani")) {
						aniGroup = null;
					} else if (parser.getName().equals("frameani")) {
						// Runs once the frame animation is complete; clearing ani afterwards makes
						// stray frame tags be ignored.
						if(ani!=null&&ani.drawobj!=null){
							ani.drawobj.checkFrameAni(ani,null);
						}
						ani = null;
					}
	
				}
				break;
				}
				if(loadOver)break;
				event = parser.next();
			}catch(Exception e){
				// The lists were already cleared, so a failure leaves the page partly loaded.
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	McvVar findVar(String sVarName){
		for(int i=0;i<this.varlist.size();i++){
			if(this.varlist.get(i).name.equals(sVarName))return this.varlist.get(i);
		}
		return null;
	}
	static int readColor(String sKey){
		if(sKey==null||sKey.length()==0)return 0;
		return readColorValue(XmlUtils.ReadString(sKey));
	}
	static int readColorValue(String sv){
		if(sv.length()==0)return 0;
		int sender=0;
		// '#' is a literal color; '$name' or a bare name is looked up in the variables of the Mcv
		// being loaded.
		if(sv.charAt(0)!='#'){//不是以＃开头的，需要从定义的变量中得到
			if(mLoadMcv==null||mLoadMcv.varlist.size()==0){
				return 0;
			}
			McvVar var=null;
			if(sv.charAt(0)=='$'){
				var=mLoadMcv.findVar(sv.substring(1));
			}else{
				var=mLoadMcv.findVar(sv);
			}
			if(var==null){
				return 0;
			}
			sv=var.value;
		}
		// A value Color.parseColor rejects yields 0.
		try{
			sender=Color.parseColor(sv);
		}catch(Exception e){
		}
		return sender;
	}
	String getColorValue(String sv){
		if(sv.length()==0)return sv;
		if (mLoadMcv == null||mLoadMcv.varlist.size()==0) {
			return sv;
		}else {
			McvVar var = null;
			if (sv.charAt(0) == '$') {
				var = mLoadMcv.findVar(sv.substring(1));
			} else {
				var = mLoadMcv.findVar(sv);
			}
			if(var==null)return sv;
			for (int i = 0; i < this.varlist.size(); i++) {
				if (this.varlist.get(i).type.equals("color")) {
					if (this.varlist.get(i).value.equals(sv)) {
						return this.varlist.get(i).name;
					}
				}
			}
		}
		return sv;
	}
	void writeColor(String tag, int n) {
		if (varlist.size() == 0)
			XmlUtils.WriteColor(tag,n);
		else {
			boolean toload = false;
			for (int i = 0; i < this.varlist.size(); i++) {
				if (this.varlist.get(i).type.equals("color")) {
					// The first color variable with the same value is written by name, so
					// readColorValue resolves it back on load.
					if (this.varlist.get(i).colorvalue == n) {
						XmlUtils.WriteString(tag, this.varlist.get(i).name);
						toload = true;
						break;
					}
				}
			}
			if (!toload) {
				XmlUtils.WriteColor(tag,n);
			}
		}
	}
	public static McvVar findVarByName(String sName){
		if(sName==null||sName.length()==0)return null;
		if(sName.charAt(0)=='$')
				sName=sName.substring(1);
		// A {} part naming a known variable returns null so the caller expands the expression
		// instead.
		int b1=sName.indexOf('{', 0);
		if(b1>=0&&b1>=0){
			int b2=sName.indexOf('}', b1);
			if(b2>=0){
				McvVar v2=findVarByName(sName.substring(b1+1, b2));//查看{}内的变量是否存在
				if(v2!=null){
					return null;//需要特殊变量表达式处理的
				}
			}
		}
		// An [n] or [n-m] suffix is removed before the lookup.
		int a1=sName.indexOf('[');
		if(a1>=0){
			int a2=sName.indexOf(']');
			int b=sName.indexOf('-',a1);
			if(a2>=0){
				try{
					int a_from=0;
					if(b<0){
						a_from = Integer.parseInt(sName.substring(a1+1,a2));
					}else{
						a_from = Integer.parseInt(sName.substring(a1+1,b));
						int a_to=Integer.parseInt(sName.substring(b+1, a2));
					}
				}catch(Exception e){
				}
			}
			sName=sName.substring(0,a1);
		}
		McvVar var=null;
		if(mLoadMcv!=null){
			var=mLoadMcv.findVar(sName);
		}
		return var;
	}

	public McvVar findVar_PlaySpeed() {
		if(this.varlist==null)return null;
		for (int i = 0; i < this.varlist.size(); i++) {
			if (this.varlist.get(i).isPlaySpeed()) {
				return this.varlist.get(i);
			}
		}
		return null;
	}

	/**
	 * Every play-speed variable is updated and passed to all pages; the result is always null.
	 */
	public McvVar setSpeedVar(float playspeed) {
		if(this.varlist==null)return null;
		String svalue=sa.f2s(playspeed,2);
		for (int i = 0; i < this.varlist.size(); i++) {
			if (this.varlist.get(i).isPlaySpeed()) {
				this.varlist.get(i).value=svalue;
				//更新所有动画播放
				for(int j=0;j<this.pagelist.size();j++){
					this.pagelist.get(j).refreshSpeedVar(this.varlist.get(i).name,playspeed);
				}
			}
		}
		return null;
	}

	static String readString(String sK){
		if(sK==null||sK.length()==0)return "";
		return readStringByValue(XmlUtils.ReadString(sK));
	}
	static String readStringVarExpr(String sV){
		int b1=sV.indexOf('{', 0);
		if(b1<0)return null;
		String sv=sV;
		int b2;
		boolean recycle=false;
		// 在原字符串中查找{}，替换结果写入sv
		for (; b1 >= 0; b1 = sV.indexOf('{', b2)) {
			b2 = sV.indexOf('}', b1);
			if(b2<0)break;
			String svar=sV.substring(b1+1,b2);
			McvVar v2 = findVarByName(svar);
			if (v2 != null) {
				sv=sv.replace("{"+svar+"}", v2.value);
				recycle=true;
			}
		}
		// null means no {} part was resolved.
		if(recycle==false)return null;
		return sv;
	}
	static String readStringByValue(String sV){
		// With no variables the text is returned as written, including any '$'.
		if(mLoadMcv==null||mLoadMcv.varlist.size()==0)return sV;
		if(sV.length()==0)return sV;
		String sv="";
		String _varname=sV;
		McvVar var=null;
		if(sV.charAt(0)=='$'){
			_varname=sV.substring(1);
		}
// 可能是包含链接变量{xxx}
		String svvar=readStringVarExpr(_varname);
		if(svvar!=null){
			return svvar;
		}
		int a1=_varname.indexOf('[');
		int a_from=-1,a_to=-1;
		if(a1>=0){
			int a2=_varname.indexOf(']');
			int b=_varname.indexOf('-',a1);
			if(a2>=0){
				try{
					if(b<0){
						a_from = Integer.parseInt(_varname.substring(a1+1,a2));
					}else{
						a_from = Integer.parseInt(_varname.substring(a1+1,b));
						a_to=Integer.parseInt(_varname.substring(b+1, a2));
					}
				}catch(Exception e){
				}
			}
			_varname=_varname.substring(0,a1);
		}
		var=mLoadMcv.findVar(_varname);
		// Only these variable types are resolved; any other name is returned as written.
		if(var!=null&&(var.type.equals("txt")||var.type.equals("name")||var.type.equals("image")||var.type.equals("video"))){
			sv=var.value;
			if (sv != null) {
				// A variable whose value holds {} parts is marked isExpr and returned expanded,
				// without the [] selection.
				String expr_value = readStringVarExpr(sv);
				if (expr_value != null) {
					var.isExpr = true;
					return expr_value;
				}
			}
			// [] positions are 1-based and inclusive; for "hello", [2] gives "e" and [2-4] gives
			// "ell". A start out of range gives the whole value.
			if(sv!=null&&a_from>0&&a_from<=sv.length()){
				if(a_to<=0){
					sv=sv.substring(a_from-1,a_from+1-1);
				}else{
					sv=sv.substring(a_from-1,a_to+1-1);
				}
			}else{
				sv=var.value;
			}
		}else{
			sv=sV;
		}
		return sv;
	}
	void writeString(String tag,String n){
		// A null or empty value writes nothing.
		if(n==null||n.length()==0)return ;
		if(varlist.size()==0)
			XmlUtils.WriteString(tag, n);
		else{
			boolean toload=false;
			if(n!=null){
				for(int i=0;i<this.varlist.size();i++){
					if(this.varlist.get(i).type.equals("txt")){
						if (this.varlist.get(i).equasvalue(n)) {
							XmlUtils.WriteString(tag, this.varlist.get(i).name);
							toload = true;
							break;
						}
					}
				}
			}
			if(!toload){
				XmlUtils.WriteString(tag, n);
			}
		}
	}
	static int readInt(String key_name){
		return readInt(key_name,0);
	}
	static int readInt(String key_name,int default_value){
		if(key_name==null||key_name.length()==0)return default_value;
		String sv=XmlUtils.ReadString(key_name);
		if(sv.length()==0)return default_value;
		// Digits, '-' and '.' sort below 'A', so plain numbers skip the variable lookup.
		if(sv.charAt(0)=='$'||sv.charAt(0)>='A'){//可能是变量名，需要查找该变量实际数字
			if(mLoadMcv==null||mLoadMcv.varlist.size()==0)return default_value;
			McvVar var=null;
			if(sv.charAt(0)=='$'){
				var=mLoadMcv.findVar(sv.substring(1));
			}else{
				var=mLoadMcv.findVar(sv);
			}
			if(var==null){
				return default_value;
			}
			sv=var.value;
		}
		try{
			// The '.' test needs a digit before it: ".5" goes to parseInt, fails and returns the
			// default.
			if(sv.indexOf('.')>0){//是浮点型
				default_value=sa.f2n(Float.parseFloat(sv));
			}else{
				default_value=Integer.parseInt(sv);
			}
		}catch(Exception e){
		}
		return default_value;
	}
	static float readFloat(String key_name){
		return readFloat(key_name,0);
	}
	static float readFloat(String key_name,float default_value){
		if(key_name==null||key_name.length()==0)return default_value;
		return readFloatByValue(XmlUtils.ReadString(key_name),default_value,false);
	}
	static float readFloatByValue(String sv,float default_value,boolean bExp){
		if(sv.length()==0)return default_value;
		if(bExp){
			char op=0;
			int opos=-1;
			// Only the first operator splits the text; e.g. "10/4" gives 2.5, and "-3" gives 0 -
			// 3.
			for(int i=0;i<sv.length();i++){
				char ch=sv.charAt(i);
				if(ch=='+'||ch=='-'||ch=='/'||ch=='*'){
					opos=i;
					op=ch;
					break;
				}
			}
			if(opos>=0){
				String sv1=sv.substring(0,opos);
				String sv2=sv.substring(opos+1);
				float f1=readFloatByValue(sv1,0,false);
				float f2=readFloatByValue(sv2,0,false);
				// Division by zero, like an unknown operator, returns the default.
				if(op=='/'&&f2!=0)return f1/f2;
				if(op=='*')return f1*f2;
				if(op=='-')return f1-f2;
				if(op=='+')return f1+f2;
				return default_value;
			}
		}
		if(sv.charAt(0)=='$'||sv.charAt(0)>='A'){//可能是变量名，需要查找该变量实际数字
			if(mLoadMcv==null||mLoadMcv.varlist.size()==0)return default_value;
			McvVar var=null;
			if(sv.charAt(0)=='$'){
				var=mLoadMcv.findVar(sv.substring(1));
			}else{
				var=mLoadMcv.findVar(sv);
			}
			if(var==null){
				return default_value;
			}
			sv=var.value;
		}
		try{
			default_value=Float.parseFloat(sv);
		}catch(Exception e){
		}
		return default_value;
	}

	/**
	 * Returns null on an empty string. A lead '$' or any char from 'A' up lets each of the three
	 * comma-separated parts go through readFloatByValue. Otherwise they must be plain numbers, and
	 * Float.parseFloat throws on bad text. With fewer than two commas, the new TGtPos is returned
	 * as created.
	 */
	static TGtPos readPos(String s) {
		if(s.length()==0)
			return null;
		TGtPos ret = new TGtPos();
		int i1, i2;
		if(s.charAt(0)=='$'||s.charAt(0)>='A') {// 可使用$前缀
			i1 = s.indexOf(',');
			i2 = s.indexOf(',', i1+1);
			if(i1>=0&&i2>=0) {
				String s1 = s.substring(0, i1).trim();
				String s2 = s.substring(i1+1, i2).trim();
				String s3 = s.substring(i2+1).trim();
				ret.x = readFloatByValue(s1, 0.f, true);
				ret.y = readFloatByValue(s2, 0.f, true);
				ret.z = readFloatByValue(s3, 0.f, true);
			}
		} else {
			i1 = s.indexOf(',');
			i2 = s.indexOf(',', i1+1);
			if(i1>=0&&i2>=0) {
				ret.x = Float.parseFloat(s.substring(0, i1));
				ret.y = Float.parseFloat(s.substring(i1+1, i2));
				ret.z = Float.parseFloat(s.substring(i2+1));
			}
		}
		return ret;
	}
	
	public void setSelectFace(int facdid) {
		mSelectFaceId = facdid;
	}

	public int getSelectFaceId() {
		return mSelectFaceId;
	}
	
	public void setVideoRgb(int vobjid,String vobjname,int rgb) {
		McvObj vobj = null;
		if(vobjid>0)
			vobj = FindObj(vobjid);
		if(vobj==null&&vobjname!=null)
			vobj = FindObj(vobjname);
		if(vobj==null)
			return;
		vobj.setMulColor(rgb);
	}// setVideoRgb


	public void setTmpResize(boolean b) {
		mIsTmpResize = b;
	}// setTmpResize

	public boolean isTmpResize() {
		return mIsTmpResize;
	}

	public boolean Resize(int width, int height, String pagepara0,
			McBoxModel mcv_model_mcv) {
		McBoxSize newbox =
				mcv_model_mcv == null ? null : mcv_model_mcv.face_size3;
		// If the new box equals the current one, nothing is resized. If it is similar and the
		// model is the same, mNewSize stays null, so resizeObjBySize3 returns false and objects
		// keep their box coordinates.
		if(newbox != null) {
			if(this.boxsize3 != null) {
				if(this.boxsize3.equals(newbox)) {
					// 无需转换
					return true;
				}
				// 如果相似无需转换
				if(!this.model.equals(mcv_model_mcv.model) || !this.boxsize3.isSimilar(newbox)) {
					// Set before the pages are resized and cleared at the end, so size3 conversion
					// is only active during this call.
					mNewSize = newbox;// 需要转换
				}
			}
		}else if(this.m_mcvwidth == width && this.m_mcvheight == height) {
			return true;
		}

		for(int i = 0; i < pagelist.size(); i++) {
			McvPage p = pagelist.get(i);
			p.Resize(width, height, pagepara0);
		}
		if(pagepara0 != null && pagepara0.length() > 0)
			ReTxtImg(pagepara0, false);

		this.m_mcvwidth = width;
		this.m_mcvheight = height;
		if(newbox != null)
			this.boxsize3.setsize(newbox);
		mNewSize = null;
		return true;
	}

	/******************************************
	 * McBoxMgr的转换函数
	 ****************************************/
	public boolean resizeObjBySize3(McvObj obj, float oldrcw, float oldrch) {
		if(mNewSize == null) return false;
		pp1.x = obj.left;
		pp1.y = obj.top;
		pp2.x = obj.left + obj.width;
		pp2.y = obj.top + obj.height;
		// Both corners are mapped before obj is touched, so a failed mapping leaves the object
		// unchanged.
		if(!McBoxMgr.getMcvPos(pp1, boxsize3, mNewSize, 0)) return false;
		if(!McBoxMgr.getMcvPos(pp2, boxsize3, mNewSize, 0)) return false;

		obj.left = pp1.x;
		obj.top = pp1.y;
		if(obj.tilex <= 0 || obj.tilew <= 0) {// 图片平铺时不能调整控件大小,只调整位置
			obj.width = pp2.x - pp1.x;
		}
		obj.height = pp2.y - pp1.y;
		if(obj.tilew > 0) {
			// The tilew factors cancel, giving new/old box width * tilex. Example: 1920/1280*3 +
			// 0.3 = 4.8, stored as 4. The +0.3 rounds up only fractions of .7 or more.
			obj.tilex = (int) ((float) getMcv().mNewSize.width / getMcv().boxsize3.width * (obj.tilex * obj.tilew) / obj.tilew + 0.3f);
		}
		// Truncated, e.g. tileh 5 * 1.5 = 7.
		obj.tileh = (int) (obj.tileh * oldrch);

		if(obj.layoutPara != null) {
			resizeByLayout(obj, oldrcw, oldrch);
			TGt3DQuad q = obj.quad3d;
		}

		// The tile and cut rects are mapped like the object, then the same layout rules are
		// reapplied.
		if(obj.tilerect != null) {
			getMcv().resizeObjBySize3(obj.tilerect);
			if(obj.layoutPara != null)
				resizeByLayout(obj.layoutPara, obj.tilerect, 0);
		}
		if(obj.cutrect != null) {
			getMcv().resizeObjBySize3(obj.cutrect);
			if(obj.layoutPara != null)
				resizeByLayout(obj.layoutPara, obj.cutrect, 0);
		}
		obj.refreshPos0();
		return true;
	}

	static void resizeByLayout(McvObj obj, float oldrcw, float oldrch) {
		if(obj == null)
			return;
		if(obj.layoutPara == null)
			return;
		TGtRect newrc = new TGtRect();
		newrc.setWH(obj.left, obj.top, obj.width, obj.height);
		resizeByLayout(obj.layoutPara, newrc, 0);
		boolean isResize = true;
		// With a border, both sides scale from width0/height0 by one factor (oldrcw), not from the
		// mapped rect. Example: oldrcw 2, oldrch 1.5, no "fky"/"fkx": the factor is 1.5, and
		// width0 100 gives 150.
		if(obj.layoutPara.border.length() > 0) {
			float mulrate = oldrcw < oldrch ? oldrcw : oldrch;
			if(!obj.layoutPara.border.contains("fky"))
				oldrch = mulrate;
			if(!obj.layoutPara.border.contains("fkx"))
				oldrcw = oldrch;
			float neww = obj.width0 * oldrcw;
			float newh = obj.height0 * oldrcw;
			float areaW = newrc.width();
			float areaH = newrc.height();
			float newx = newrc.left;
			float newy = newrc.top;
			isResize = false;
			// Checked in order, so "top" wins over "right", "left" and "bott"; "bott" also matches
			// "bottom".
			if(obj.layoutPara.border.contains("top"))
				obj.setPos(newx, newy, areaW, newh);
			else if(obj.layoutPara.border.contains("right"))
				obj.setPos(newx + areaW - neww, newy, neww, areaH);
			else if(obj.layoutPara.border.contains("left"))
				obj.setPos(newx, newy, neww, areaH);
			else if(obj.layoutPara.border.contains("bott"))
				obj.setPos(newx, newy + areaH - newh, areaW, newh);
			else
				obj.setPos(newx, newy, areaW, areaH);// 默认全部framerect
		}
		if(isResize) {
			obj.left = newrc.left;
			obj.top = newrc.top;
			obj.width = newrc.width();
			obj.height = newrc.height();
		}
	}

	static void resizeByLayout(McvLayoutPara para, TGtRect rect, int face_id) {
		if(para == null)
			return;
		float left = rect.left;
		float top = rect.top;
		float w = rect.width();
		float h = rect.height();
		float bottom = top + h;
		TGtRect facerect = null;
		if(face_id > 0) {
			g.getPlayer();
			McBoxModel.FaceInfo f = McvPlayer.mMcBoxMgr.model_mcv.findFace(face_id);
			if(f != null)
				facerect = f.mcvRect;
		}
		// Caps height/width at max_aspeh. Example: w 100, h 80, max 0.5 gives h 50.
		if(para.max_aspeh > 0 && w > 0 && h / w > para.max_aspeh) {
			h = w * para.max_aspeh;
		}
		// Bottom gravity keeps the old bottom edge, or the face bottom when a face is found, and
		// moves top up by the new height.
		if(para.gravity.contains("bottom")) {
			if(facerect == null)
				top = bottom - h;
			else
				top = facerect.bottom - h;
		}
		rect.setWH(left, top, w, h);
	}

	public boolean resizeObjBySize3(TGtRect rect) {
		if(mNewSize == null) return false;
		pp1.x = rect.left;
		pp1.y = rect.top;
		pp2.x = rect.right;
		pp2.y = rect.bottom;
		// Both points are mapped first, so rect is left unchanged when false is returned.
		if(!McBoxMgr.getMcvPos(pp1, boxsize3, mNewSize, 0)) return false;
		if(!McBoxMgr.getMcvPos(pp2, boxsize3, mNewSize, 0)) return false;
		rect.left = pp1.x;
		rect.top = pp1.y;
		rect.right = pp2.x;
		rect.bottom = pp2.y;
		return true;
	}

	public int getScaleMode() {
		return scalemode;
	}

	/**
	 * 是否还能修改成这个模式？
	 */
	public boolean setScaleMode(int mode, boolean isCheck) {
		// With isCheck false, any mode is stored without checks. With a lock, only scaledefault is
		// allowed.
		if(isCheck) {
			if(isScaleLock() && this.scaledefault != mode)
				return false;
			if(isScaleNoFit() && mode == McBoxMgr.SCALE_RESIZE) return false;
			if(isScaleNoFill() && mode == McBoxMgr.SCALE_FILL) return false;
		}
		this.scalemode = mode;
		return true;
	}

	public boolean isScaleNoFit() {// 禁止拉伸
		// True unless "isfit;" is present, so mode 3 is refused by default. Flags need their
		// trailing ';'.
		return scaleedit.indexOf("isfit;") < 0;
	}

	public boolean isScaleNoFill() {
		return scaleedit.indexOf("nofill;") >= 0 || scaleedit.indexOf("nofull;") >= 0;
	}

	public boolean isScaleLock() {
		return scaleedit.indexOf("lock;") >= 0;
	}

	public boolean isTile() {
		return this.scalemode == McBoxMgr.SCALE_TILE;
	}

	boolean isDemo1() {
		return mIsDemo1;
	}

	boolean checkDemo1() {
		// Reset on every call so a previous match does not persist.
		mIsDemo1 = false;
		if(getMcvName().equals("demo1")) {
			McvObj o = FindObj("影视框1");
			if(o != null) {
				McvVideoBox box1 = (McvVideoBox) o;
				if(box1.videolist.size() >= 1) {
					if(box1.videolist.get(0).file.indexOf("test1.mp4") >= 0) {
						sa.ps("FOUND demo1 MCV");
						mIsDemo1 = true;
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean isNeedPlayerFBO() {
		return this.needfbo == 1;
	}

	public static Mcv createPreviewMcv(String f) {
		Mcv mcv = new Mcv();
		mcv.m_mcvwidth = 1024;
		mcv.m_mcvheight = 640;
		McvPage page = mcv.NewPage();
		Mcv3DBox box = new Mcv3DBox(page, 0);
		page.objlist.add(box);
		box.setPos(0, 0, 1024, 640);
		box.lookmode = Mcv3DBox.MeshLookMode.emLookByNormal;
		// 创建显示
		Mcv3DItem item = box.newItem();
		item.meshfile = f;
		item.msize = 0.7f;
		return mcv;
	}

	public SimpleMeshPool getMeshPool() {
		if(mMeshPool == null)
			mMeshPool = new SimpleMeshPool();
		return mMeshPool;
	}

	@Override
	public boolean onUpload(ArrayList<TUploadMcvFileInfo> flist) {
		super.onUpload(flist);
		newfileForUpload.clear();
		return true;
	}// onUpload

	public void getFontList(ArrayList<String> fontlist) {
		fontlist.clear();
		for(int i = 0; i < pagelist.size(); i++) {
			McvPage page = pagelist.get(i);
			page.getFontList(fontlist);
		}
	}

	private void ReTxtImg(String file, boolean isscaleany) {
		// imgno runs across all pages and boxes, so t_1.dat, t_2.dat... are unique under one path.
		int imgno = 0;
		String path = McFileUtils.pather(file);
		for(int i = 0; i < pagelist.size(); i++) {
			McvPage p = pagelist.get(i);
			for(int k = 0; k < p.objlist.size(); k++) {
				McvObj o = p.objlist.get(k);
				if(o != null && (o.objtype.equals("McTextBox") || o.objtype.equals("McInfoBox"))) {
					McvTextBox box = (McvTextBox) o;
					if(box.drawmode != 1)
						continue;
					// When isscaleany is set, boxes whose items all have zoom 1 keep their images.
					if(isscaleany) {
						boolean isnone = true;
						for(int i1 = 0; i1 < box.txtlist.size(); i1++) {
							McvTextItem it = box.txtlist.get(i1);
							if(it.zoom != 1.f) {
								isnone = false;
								break;
							}
						}
						if(isnone)
							continue;
					}// isscaleany
					for(int i1 = 0; i1 < box.txtlist.size(); i1++) {
						imgno++;
						box.txtlist.get(i1).img = path + String.format("t_%d.dat", imgno);
					}
					box.ReCreateTxtImage(-1, false, true);
				}
			}
		}
	}// ReTxtImg

	public boolean checkDockRect(LedSet.TLedSet ledset) {
		// Needs at least two windows in ledset.
		if(ledset == null || ledset.winset.size() < 2)
			return false;
		boolean isok = false;
		for(int i = 0; i < this.pagelist.size(); i++) {
			McvPage page = this.pagelist.get(i);
			float mv_right = -1.f;
			float mv_left = -1.f;
			for(int k = 0; k < page.objlist.size(); k++) {
				McvObj obj = page.objlist.get(k);
				if(obj.objtype.equals("McGroupBox")) {
					McvGroupBox gbox = (McvGroupBox) obj;
					// Cleared first so boxes that no longer dock keep no old rect.
					gbox.dockRect = null;
					if(gbox.dockwin.contains("bind") && gbox.dockwinId > 0) {// 窗口停靠
						// dockwinId is 1-based: id 1 uses winset[0]. Ids above the count are
						// skipped.
						if(gbox.dockwinId > ledset.winset.size())
							continue;
						TGtRect rect = new TGtRect();
						LedSet.TWinSet w = ledset.winset.get(gbox.dockwinId - 1);
						rect.setWH(w.left, w.top, w.width, w.height);
						gbox.dockRect = rect;
					} else {
						if(gbox.dockwin.length() <= 0 || gbox.dockwin.contains("client"))
							continue;
						TGtRect rect = new TGtRect();
						if(!gbox.getDockRect(gbox.dockwin, ledset, rect))
							continue;
						gbox.dockRect = rect;
						// mv_right ends as the smallest left of right-docked boxes, and mv_left as
						// the largest right of left-docked boxes. -1 means none.
						if(gbox.dockwin.contains("right")) {
							if(mv_right == -1.f || rect.left < mv_right)
								mv_right = rect.left;
						}
						if(gbox.dockwin.contains("left")) {
							if(mv_left == -1.f || rect.right > mv_left)
								mv_left = rect.right;
						}
					}
					isok = true;
				}// Group
			}
			// isok is not reset per page. Once a group box has been seen, later pages without one
			// do not fail.
			if(!isok)
				return false;
			float mc_top = this.m_mcvheight;
			if(mv_left == -1.f) mv_left = 0.f;
			// Client boxes fill the gap between the side docks, at full mcv height.
			if(mv_right == -1.f) mv_right = this.width;
			for(int k = 0; k < page.objlist.size(); k++) {
				McvObj obj = page.objlist.get(k);
				if(obj.objtype.equals("McGroupBox")) {
					McvGroupBox gbox = (McvGroupBox) obj;
					if(gbox.dockwin.contains("client")) {// 屏幕满高 剩余宽
						TGtRect rect = new TGtRect();
						rect.set(mv_left, 0.f, mv_right, mc_top);
						gbox.dockRect = rect;
					}
				}
			}// for k
		}// for page
		return isok;
	}// checkDockRect

	@Override
	void onIPChanged() {// netset内容变化
		// -1 means no current page; only the current page is notified.
		if(this.curpageno < 0)
			return;
		this.pagelist.get(curpageno).onIPChanged();
	}// onIPChanged

	public int getCurPageNo() {
		return curpageno;
	}

	@Override
	public void updateForEditor() {
		for(int i = 0; i < pagelist.size(); i++) {
			if(pagelist.get(i).PlayTimeMode == TPlayTimeMode.pmGlobal)
				pagelist.get(i).updateForEditor();
		}
		if(this.curpageno >= 0)
			this.pagelist.get(this.curpageno).updateForEditor();
	}// updateForEditor

	@Override
	public boolean beforeSave() {
		// Stops at the first page that refuses.
		for(int i = 0; i < pagelist.size(); i++)
			if(!pagelist.get(i).beforeSave())
				return false;
		return true;
	}// beforeSave

	class AniBindObj {
		McvObj obj;
		String srcname;
		String objname;
		int srcwidth;
		int srcheight;
		int lasttick;
		FrameAni lastani;
	}

	class AniBind {
		McvPage page;
		String bindxml;
		String pagename;

		ArrayList<AniBindObj> bindObjs = new ArrayList<AniBindObj>();

		AniBindObj findBindObj(String n) {
			// Returns the first match on srcname, or null.
			for(int i = 0; i < bindObjs.size(); i++)
				if(bindObjs.get(i).srcname.equals(n))
					return bindObjs.get(i);
			return null;
		}
	}// AniBind

	public static class TDgnInfo {
		public String liangdu = "";
		public String shidu = "";
		public String wendu = "";
		public String zaosheng = "";
	}
}

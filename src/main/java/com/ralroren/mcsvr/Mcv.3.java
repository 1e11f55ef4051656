package com.ralroren.mcsvr;
import java.util.ArrayList;

import com.ralroren.mcsvr.sync.TSyncItem;
import com.ralroren.mcsvr.sync.TSyncItemType;
import com.ralroren.mcsvr.sync.TSyncPosInfo;
import com.ralroren.mcsvr.sync.TSyncPosItem;
import com.ralroren.mcsvr.sync.TSyncResState;

public class Mcv extends McvObj {
	
	public interface OnStartedListener{
		public void onstart();
	}
	
	public int m_mcvwidth;
	public int m_mcvheight;
	public int m_mcvno = 0;
	public int m_syncitemcount = 0;
	public ArrayList<McvPage> pagelist = new ArrayList<McvPage>();
	public long beginPlayTick = 0;
	public boolean isDisableAutoSize = false;
	
	public String model = "";
	public int mIsAutoCopyFace = 0;
	public int mCopyFaceId = 0;
	public int mFaceTag = 0;
	int scalemode = 0 ;
	public boolean mbcrossface = false;
	
	private String mcvDir = "";
	private String mcvXml = "";

	private int curpageno = -1;
	private boolean isMcvEnd = false;
	private int isNeedMcvShot = 0;
	private boolean mIsNeedStart = false;
	
	public McvSoundBox m_musicbox = null;
	
	LedSet.TDrawOffset m_offset = new LedSet.TDrawOffset() ;
	private boolean mIsReleased = false;
	
	private int mNewPageNo = -1;
	enum TSwapState {
		swapNull,
		swapWaitShot,
		swapBegin,
		swapEnd
	}
	
	private TSwapState mSwapState = TSwapState.swapNull;
	private boolean mIsOffset = false;
	long mSyncStartTick = 0;
	private boolean mIsNeedInitOffset = false;
	private int mNeedGotoPage = -1;
	int mCurUnitId = 0;
	
	
	public enum TPlayTimeMode {
		pmNormal,
		pmTimeLen,
		pmGlobal,
		pmPopup
	};
	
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

	
	private boolean IsGlobalPage = false;
	
	private OnStartedListener mOnStartedListener = null;
	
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
				this.pagelist.get(curpageno).start();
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
		if (scalemode==2) {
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
		
		addMcvMsg(23,objid,keepbmp,objname,text);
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
		addMcvMsg(22, objid, 0, objname, text);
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


}

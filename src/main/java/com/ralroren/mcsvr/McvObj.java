/*
 * Defines the base object placed on an Mcv page, holding its rectangle, timing, tiling, mask,
 * light and animation settings, plus its state for multi-screen sync. Item access, drawing and
 * playback methods here return empty defaults, so an object without overrides has no items, zero
 * duration and draws nothing. The shared logic is built on getItem, getItemCount and
 * getItemDuration: begin and end ticks come from summed item durations, onSetCurTick maps the page
 * tick to an item, and checkHide compares the page tick with those ticks. Sync records come from
 * getSyncItem and sendSyncPos and are queued on the owning Mcv depending on the head, member or
 * same mode reported by g. drawani moves the object to the current animation frame through
 * updateFrameAni, then calls draw with mFrameAni set for the duration of that call.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Most members are public fields read and written directly by pages, players and editors, so
 * changing a default here changes every object type that does not set it.
 */
public class McvObj
{
	public McvLayoutPara layoutPara;
	public int loadEndCount;
	public int tex;
	public int id=0;
	
	public String Name="";
	public String mcvid = "";
	/**
	 * Stays -1 until the constructor or setParentPage assigns it; sync records cast it to a byte,
	 * so only the low 8 bits reach the other screens.
	 */
	public int objno = -1; 
	/**
	 * Compared by string with "McListBox" in isInListBox and getParentListBox.
	 */
	public String objtype = null;
	 
	public float left=0;
	public float top=0;
	/**
	 * Width and height start at 100 by 25, the same defaults as width0 and height0.
	 */
	public float width=100;
	public float height=25;
	
	/**
	 * A width of zero makes drawBorder return at once.
	 */
	public float borderWidth=0;			
	/**
	 * ARGB value; 0xffffffff is opaque white.
	 */
	public int borderColor=0xffffffff;		 
	/**
	 * copyFrom appends a trailing ";" when this is not empty.
	 */
	public String editmode="";			 
	public String editBindTo="";		 
	public int entertimeMs = 0;			 
	/**
	 * isShow needs exactly 1, while isVisible accepts any nonzero value.
	 */
	public int visible=1;				
	public Mcv mcv=null;
	public McvPage parentPage=null;
	public McvPage oldParentPage=null;	
	/**
	 * When set, the tick getters and tiling getters read from this parent instead of from this
	 * object.
	 */
	public McvObj parentObj = null;		 
	public McvGroupBox parentGroupBox=null;
	public Mcv3DLayer parent3DLayer=null;	
	
	/**
	 * -1 means no current item; getCurItem then asks getItem(-1), which the base returns as null.
	 */
	public int curitemno = -1;			 
	
	/**
	 * Overwritten by a SetFrameNo command with tag 1 in onRecvItemCmd.
	 */
	public long beginFrameNo = 0;		 
	public long beginItemFrameNo = 0;	
	/**
	 * Its ordinal is written as a byte into the state field of each sync record built by
	 * getSyncItem.
	 */
	public sync.TSyncResState resState = sync.TSyncResState.stResNull;
	public RectF clientRect = null;
	/**
	 * Only copied by CopyFrom; the start nesting used by enterStart and leaveStart is the separate
	 * m_InStart counter.
	 */
	protected boolean mInStart = false;
	/**
	 * Read through isPlayEnd, which may defer to the group head instead.
	 */
	private boolean mIsPlayEnd = false;	
	public boolean IsPause = false;
	/**
	 * When true, isSyncFree and isUpdateSelf treat this object as running on its own, outside head
	 * or member control.
	 */
	public boolean mIsSyncFree = false; 
	
	/**
	 * Values for mskmode; MSK_NULL makes refreshMskObj do nothing.
	 */
	public static final int  MSK_NULL = 0;
	public static final int  MSK_ALPHA = 1;
	public static final int  MSK_INVALPHA = 2;
	public static final int  MSK_R = 3;
	public static final int  MSK_INVR = 4;
	public static final int COPY_DX = 0x10;
	// bit flags for edittag
	public static final int edit_pos = 1;
	public static final int edit_size = 2;
	public static final int edit_angle = 4;
	public static final int edit_fontsize = 8;
	public static final int edit_fontcolor = 16;
	public static final int edit_backcolor = 32;
	public static final int edit_extcolor = 64;
	public static final int edit_alpha = 128;
	/**
	 * Leaves parentPage and mcv null; getSyncItem, sendSyncPos, getVid and drawBorder dereference
	 * mcv, so it must be set before they run, for example by CopyFrom.
	 */
	McvObj()
	{
	}
	/**
	 * mcv is taken from the page, so with a null page it stays null.
	 */
	McvObj(McvPage page,int objno)
	{
		this.parentPage = page;
		this.objno = objno;
		if(parentPage!=null)
			mcv = parentPage.mcv;
	}
	/**
	 * Passes the texture check to each item in index order; with the base item count of zero
	 * nothing happens.
	 */
	public void checkUpdateTex()
	{
		for(int i=0;i<this.getItemCount();i++){
			McvItem item = this.getItem(i);
			item.checkUpdateTex();
		}
	}
	public void release() {
	}
	public boolean start()
	{
		// The base start(int,int,long) returns false, so this fails unless a subclass overrides
		// it.
		return start(0, 0, 0);
	}
	public boolean start(int itemno,int subitemno,long position)
	{
		return false;
	}
	public boolean setPlayPosition(int curitemno,int assItemNo,int playTimeMs)
	{
		return false;
	}
	/**
	 * On the head, resState is set to stResStart before getSyncItem runs, so the queued record
	 * carries that state and the current item number. Any node that is not a member then starts
	 * locally, so the head both queues and starts; a member only starts through other paths.
	 */
	public void startSync() {
		if(g.ishead() && this.isEnableSyncItem())
		{
			this.resState = sync.TSyncResState.stResStart;
			sync.TSyncItem tmp = new sync.TSyncItem();
			this.getSyncItem(tmp);
			// A curitemno of -1 is sent as the byte -1.
			tmp.itemno = (byte) this.curitemno;
			this.mcv.addSyncItem(tmp);			
		}
		if(!g.ismember())
			start();
	}
	/**
	 * True only when the object is not directly in a group box and either has no parent object or
	 * that parent is not in a group box. For example, a child of a group-boxed list object returns
	 * false and so is treated as sync free.
	 */
	public boolean isEnableSyncItem()
	{
		if(this.parentGroupBox!=null) return false;
		if(this.parentObj==null || this.parentObj.parentGroupBox==null)
			return true;
		return false;
	}

	/**
	 * On the head, queues the item's own record marked stObjStart. An out-of-range index logs and
	 * returns, which also skips the same-mode position check below.
	 */
	public void sendSyncItem(int itemNo)
	{
		if(g.ishead() && isEnableSyncItem())
		{
			McvItem item = this.getItem(itemNo);
			if(item==null) {
				sa.ps("bad itemno :"+itemNo);
				return;
			}
			sync.TSyncItem tmp = new sync.TSyncItem();
			item.getSyncItem(tmp);
			tmp.setState(sync.TSyncResState.stObjStart);
			this.mcv.addSyncItem(tmp);			
		}
		// In same mode the head also sends an explicit position message for the item.
		if(g.isheadSame()) this.checkSameItem(itemNo);
	}
	/**
	 * Always tries to report the item first; the item is shown here only when this object is sync
	 * free or this node is the head.
	 */
	public void startItem(int itemno)
	{
		this.sendSyncItem(itemno);
		if(isSyncFree() || g.ishead()){
			showitem(itemno,0);
		}
	}
	public void stop()
	{
		// Only records the stop state; playback itself is left to subclasses.
		this.setResState(sync.TSyncResState.stObjStop);
	}
	public void setBeginFrameNo(long beginFrameNo)
	{
		this.beginFrameNo = beginFrameNo;
	}
	public void setBeginItemFrameNo(long beginItemFrameNo)
	{
		this.beginItemFrameNo = beginItemFrameNo;
	}	
	public boolean showitem(int itemno,long position)
	{
		return false;
	}
	public boolean showsubitem(int itemno,int subitemno,long position)
	{
		return false;
	}
	public int getCurItemNo()
	{
		return this.curitemno;
	}
	public Mcv getMcv()
	{
		return mcv;
	}
	public McvPage getPage()
	{
		return parentPage;
	}
	/**
	 * Returns null when no player exists; drawBorder uses the result without a check.
	 */
	public McvCanvas getCanvas()
	{
		if (McvPlayer.getPlayer() == null)
			return null;
		else
			return McvPlayer.getPlayer().getCanvas();
	}
	public int getObjNo()
	{
		return objno;
	}	
	public McvObj getSubObj()
	{
		return null;
	}
	public McvObj getSubObj(int objno)
	{
		return null;
	}
	/**
	 * Every field is truncated to a byte; an object without a page reports page 0.
	 */
	public void getSyncItem(sync.TSyncItem tmp) {
		tmp.type = (byte) sync.TSyncItemType.emMcvObj.ordinal();
		tmp.state = (byte)this.resState.ordinal();
		tmp.mcvno = (byte)mcv.getMcvNo();
		if(this.parentPage!=null) {
			tmp.pageno = (byte)this.parentPage.getPageno();
		}
		else {
			tmp.pageno = 0;
		}
		tmp.objno = (byte) this.objno;		
	}
	/**
	 * A non-null result makes getSyncPos report that object's position instead of this one's.
	 */
	public McvObj getSyncObj()
	{
		return null;
	}	
	public void getSyncPosInfo(sync.TSyncPosInfo info) {
		info.curno = (byte) this.curitemno;
		info.position = this.getPosition();
	}
	/**
	 * Adds one entry in the base case: the current item's record with this object's position, or,
	 * when there is no current item, the object's own record from getSyncPosItem. With a sync
	 * object set, the whole call is passed to it.
	 */
	public void getSyncPos(ArrayList<sync.TSyncPosItem> tmplist) 
	{
		if(this.getSyncObj()!=null) {
			this.getSyncObj().getSyncPos(tmplist);
		}
		else {
			McvItem tmpitem = this.getItem(this.curitemno);
			if(tmpitem != null) {
				sync.TSyncPosItem tmp = new sync.TSyncPosItem();
				tmpitem.getSyncItem(tmp.item);
				this.getSyncPosInfo(tmp.info);
				// Logs how many frames have passed since the current item began, next to the begin
				// and current frame numbers.
				sa.ps("d9:item pos  fno=%d beginitem=%d curframe=%d", g.getFrameNo()-this.beginItemFrameNo,beginItemFrameNo,g.getFrameNo());
				tmplist.add(tmp);
			}
			else {
				tmplist.add(getSyncPosItem());
			}
		}
	}
	
	public sync.TSyncItem getSyncItem() {
		sync.TSyncItem item = new sync.TSyncItem();
		getSyncItem(item);
		return item;
	}
	public sync.TSyncPosInfo getSyncPosInfo() {
		sync.TSyncPosInfo info = new sync.TSyncPosInfo();
		this.getSyncPosInfo(info);
		return info;
	}
	/**
	 * Combines getSyncItem and getSyncPosInfo into one new record.
	 */
	public sync.TSyncPosItem getSyncPosItem() {
		sync.TSyncPosItem item = new sync.TSyncPosItem();
		getSyncItem(item.item);
		getSyncPosInfo(item.info);
		return item;
	}
	/**
	 * Reuses the existing RectF; for left 10, top 5, width 100, height 25 the rect becomes (10, 5,
	 * 110, 30).
	 */
	public void refreshClientRect()
	{
		if(clientRect == null)
		{
			clientRect = new RectF();
		}
		clientRect.set(left, top, left + width, top + height);
	}
	public void setResState(sync.TSyncResState resState)
	{
		this.resState=resState; 
	}	
	public boolean isResOk() {
		return this.resState == sync.TSyncResState.stResOk;
	}
	protected boolean m_isStarted = false;
	public boolean isStarted() {
		return m_isStarted;
	}
	public boolean isStartOk() {
		return this.resState == sync.TSyncResState.stObjStartOk;
	}
	public boolean isStartFail() {
		return this.resState == sync.TSyncResState.stObjStartFail;
	}
	public boolean isStartFail2() {
		return this.resState == sync.TSyncResState.stObjStartFail2;
	}
	/**
	 * When the object belongs to a group whose head is another object (not this one or its
	 * parent), the answer comes from that head, so all members end together.
	 */
	public boolean isPlayEnd()
	{
		if(this.group!=null && this.group.head!=null
			&& this.group.head!=this && this.group.head!=this.parentObj) {
			return this.group.head.isPlayEnd();
		}
		return this.mIsPlayEnd;
	}
	public void setPlayEnd(boolean isPlayEnd) {
		// Reports only the change from not ended to ended, and only on a member node for an object
		// that is sync free and sync-enabled; setting true twice sends one record.
		if(isPlayEnd && isPlayEnd!=mIsPlayEnd && g.ismember() && this.isSyncFree() && this.isEnableSyncItem()) {
			sync.TSyncItem tmp=this.getSyncItem();
			tmp.setState(sync.TSyncResState.stObjPlayEnd);
			this.mcv.addSyncItem(tmp);
		}
		this.mIsPlayEnd = isPlayEnd;
	}	
	public boolean isSyncFree() {
		// True when sync is off, when explicitly freed, or when the object sits inside a group box
		// and so never sends sync items.
		return g.isSyncNull() || this.mIsSyncFree || !this.isEnableSyncItem();
	}
	public boolean isUpdateSelf() {
		// A same-mode member never updates by itself; otherwise updates happen without sync, on
		// the head, or when this object is sync free.
		return g.ismemberSame()?false:(g.isSyncNull()||g.ishead() || this.mIsSyncFree);
	}
	public PlayState mPlayState = PlayState.mpNull;
	enum PlayState
	{
		mpNull,
		mpStarting,
		mpStarted,
		mpFailed,
		mpStop,
	};
	private boolean mIsSubItem = false; 
	public boolean isSubItem() {
		return mIsSubItem;
	}
	public void setSubItem(boolean isSubItem) {
		this.mIsSubItem = isSubItem;
	}
	private int mIndexOfParent = 0;
	public int getIndexOfParent() {
		return mIndexOfParent;
	}
	public void setIndexOfParent(int indexOfParent) {
		this.mIndexOfParent = indexOfParent;
	}	
	/**
	 * Copies field by field, sharing references such as clientRect, anilist, group, datasource and
	 * mcv with src, so later changes to those objects affect both. Fields not listed, such as
	 * mskmode, path, editBindTo and the light settings, keep their values. Always returns false.
	 */
	public boolean	CopyFrom(McvObj src,int flags)
	{
		id=src.id;
		Name=src.Name;
		loadEndCount=src.loadEndCount;
		tex=src.tex;
		objno=src.objno;
		objtype=src.objtype;
		left=src.left;
		top=src.top;
		width=src.width;
		height=src.height;
		borderWidth=src.borderWidth;
		borderColor=src.borderColor;
		editmode=src.editmode;
		entertimeMs=src.entertimeMs;
		visible=src.visible;
		mcv=src.mcv;
		parentPage=src.parentPage;
		parentObj = src.parentObj;
		parentGroupBox=src.parentGroupBox;
		curitemno=src.curitemno;
		beginFrameNo=src.beginFrameNo;
		beginItemFrameNo=src.beginItemFrameNo;
		deltaHeadFrameNo = src.deltaHeadFrameNo;
		clientRect=src.clientRect;
		mInStart = src.mInStart;
		mIsPlayEnd = src.mIsPlayEnd;
		IsPause = src.IsPause;
		mIsSyncFree= src.mIsSyncFree; 
		mPlayState=src.mPlayState;
		mIsSubItem=src.mIsSubItem;
		mIndexOfParent=src.mIndexOfParent;
		mIsPause = src.mIsPause;
		group=src.group;
		grid=src.grid;
		row=src.row;
		col=src.col;
		dataname=src.dataname;
		datasourceName=src.datasourceName;
		groupname=src.groupname;
		mLastUpdateDataTick = src.mLastUpdateDataTick;
		datasource=src.datasource;

		tilex=src.tilex;
		tiley=src.tiley;
		tilew=src.tilew;
		tileh=src.tileh;
		tilemodex=src.tilemodex;
		tilemodey=src.tilemodey;
		tilenox=src.tilenox;
		tilenoy=src.tilenoy;
		tilering=src.tilering;
		angle=src.angle;
		angle0=src.angle0;
		alpha=src.alpha;
		mUnitId=src.mUnitId;
		left0=src.left0;
		top0=src.top0;
		width0=src.width0;
		height0=src.height0;
		m_isStarted=src.m_isStarted;

		facetype=src.facetype;
		faceid=src.faceid;
		proj3d=src.proj3d;
		proj3d2=src.proj3d2;
		mAniFaceId=src.mAniFaceId;

		anilist=src.anilist;
		tmptag=src.tmptag;
		mIsRepeat=src.mIsRepeat;
		mIsHide=src.mIsHide;
		begintick=src.begintick;
		endtick=src.endtick;
		endtick0=src.endtick0;
		objStartTick=src.objStartTick;
		beginItemTick=src.beginItemTick;
		return false;
	}
	/**
	 * Compares the new values with the old ones before assigning, then refreshes clientRect before
	 * the callbacks run. Changing only left calls onMove alone; changing only width calls onResize
	 * alone.
	 */
	public void setPos(float lefd, float topd, float widthd, float heightd) {
		boolean resize = (widthd != this.width) || (heightd != this.height);
		boolean move = (lefd != this.left) || (topd != this.top);
	
		this.left = lefd;
		this.top = topd;
		this.width = widthd;
		this.height = heightd;
		this.refreshClientRect();
		if(resize) this.onResize();
		if(move) this.onMove();
	}
	/**
	 * Restores the saved base rectangle without touching clientRect, which keeps the old bounds
	 * until refreshClientRect runs.
	 */
	public void restoreFromPos0() {
		this.left = this.left0;
		this.top = this.top0;
		this.width = this.width0;
		this.height = this.height0;
	}
	public void refreshPos0() {
		this.left0 = this.left;
		this.top0 = this.top;
		this.width0 = this.width;
		this.height0 = this.height;
	}
	
	/**
	 * Set on an object that another object uses as its mask.
	 */
	boolean mIsOutMsk = false;
	public int mskmode = 0;
	public String mskobj = "";
	public void updateForEditor() {
	}
	/**
	 * Looks up the mask object by name on the parent page, which must then be non-null. When the
	 * mode is MSK_NULL or the name is empty, mMskObj keeps whatever it held before.
	 */
	public void refreshMskObj() {
		if(this.mskmode!=MSK_NULL && this.mskobj!=null && this.mskobj.length()!=0) {
			McvObj mskobj = this.parentPage.FindObjByName(this.mskobj);
			if(mskobj!=null) {
				this.mMskObj = mskobj;
				mMskObj.mIsOutMsk = true;
			}
			else {
				this.mMskObj=null;
			}
		}		
	}
	public void onMove() {
		
	}
	protected void onResize() {
		
	}
	public void onResize(float fx, float fy,float fz) {
		
	}
	public int mulcolor = 0xffffffff;
	public String mulcolorvar = "";
	public int getBackColorForAni() {
		return 0;
	}
	public int getFontColorForAni() {
		return 0;
	}
	public int getStokeColorForAni() {
		return 0;
	}
	public int getLightColorForAni() {
		return 0;
	}
	public int getShadowColorForAni() {
		return 0;
	}
	public float getFontSizeForAni() {
		return 0;
	}
	public McvMesh getCollideMesh() {
		return null;
	}
	public boolean getCollideQuad(TGtPos[] quad,float[] plane) {
		return false;
	}
	public TGtSphere getCollideSphere() {
		return null;
	}
	public void setDeltaHeadFrameNo(long deltaHeadFrameNo) {
		// Logs the old value, since the assignment follows the log call.
		sa.ps(this.Name+" dframe = "+this.deltaHeadFrameNo);
		this.deltaHeadFrameNo = deltaHeadFrameNo;
	}	
	protected boolean mIsPause = false;
	public void pause() {
		this.mIsPause = true;
	}
	public void resume() {
		this.mIsPause = false;
	}	
	public boolean isPause() {
		return this.mIsPause;
	}
	void setPause(boolean isPause) {
		this.mIsPause = isPause;
	}
	public boolean IsStaring() {
		// True while enterStart calls outnumber leaveStart calls.
		return this.m_InStart!=0;
	}
	/**
	 * Only the outermost entry sends the same-mode start; nested entries just raise the counter.
	 * objStartTick is refreshed on every entry.
	 */
	public void enterStart() {
		if(this.m_InStart == 0) {
			this.sendSameObjStart();
		}
		this.m_InStart++;
		this.objStartTick = this.getCurTick();
	}
	public void enterStartNoSend() {
		this.m_InStart++;
	}	
	/**
	 * Never lets the counter go below zero; an unmatched call prints an error and changes nothing.
	 */
	public void leaveStart() {
		if(this.m_InStart>0)
			this.m_InStart--;
		else
			System.out.println("Error Leave Start ! "+this.Name);
	}
	public void sendSameObjStart() {
		// Sends only for a top-level object whose page is not itself starting, so objects started
		// along with their page send nothing here.
		if(g.isheadSame() && this.parentPage!=null && !this.parentPage.IsStaring() && (this.parentObj==null)) {
			this.sendSyncPos(sync.TSyncItemType.emMcvObj, 0,0, g.getFrameNo(), 0);
		}
	}
	public void checkSameItem(int itemno) {
		this.checkSameItem(itemno, 0,g.getFrameNo(),0);

	}
	/**
	 * Nothing is sent while this object, its page or its parent object is inside a start sequence.
	 * A child that is its parent's sync object sends an item position; any other child sends a
	 * sub-item position with the parent's current item as item number and itemno as sub number. A
	 * top-level object sends only when the item exists and has no sub-items.
	 */
	public void checkSameItem(int itemno,int subitemno,long frameno,long position) {
		if(g.isheadSame() && !this.IsStaring() && this.parentPage!=null && !this.parentPage.IsStaring() 
				&& (this.parentObj==null || !this.parentObj.IsStaring())) {
			if(this.parentObj!=null) {
				if(this.parentObj.getSyncObj()==this) {
					this.sendSyncPos(sync.TSyncItemType.emMcvItem, itemno,subitemno, frameno, position);
				}
				else {
					this.sendSyncPos(sync.TSyncItemType.emMcvSubItem, this.parentObj.getCurItemNo(),itemno, frameno, position);
				}
			}
			else {
				McvItem tmpitem = this.getItem(itemno);
				if(tmpitem!=null && tmpitem.getSubCount()==0) {
					this.sendSyncPos(sync.TSyncItemType.emMcvItem, itemno,subitemno, frameno, position);
				}
			}
		}		
	}
	/**
	 * Builds a request holding one position entry; the item record gets the type, object, item,
	 * sub, page and mcv numbers as bytes, and the info only the position. The result is what the
	 * Mcv's own sendSyncPos returns.
	 */
	public boolean sendSyncPos(sync.TSyncItemType tp,int itemno,int subno,long frameno,long position) {
		sync.TCM_SyncPos req2 = new sync.TCM_SyncPos();
		req2.setMcvName(mcv.getMcvNo(), mcv.getMcvName());

		sync.TSyncPosItem tmpitem = new sync.TSyncPosItem();
		req2.curframeno = g.getFrameNo();
		req2.itemcount =  1;
		req2.itemlist = new ArrayList<sync.TSyncPosItem>();
		tmpitem.item.type = (byte) tp.ordinal();
		tmpitem.item.objno=(byte) this.objno;
		tmpitem.item.itemno = (byte) itemno;
		tmpitem.item.subno = (byte) subno;
		if(this.parentPage!=null) {
			tmpitem.item.pageno = (byte) this.parentPage.getPageno();
		}
		else {
			tmpitem.item.pageno = 0;
		}			
		tmpitem.item.mcvno = (byte)mcv.getMcvNo();
		tmpitem.info.position = position;
		req2.itemlist.add(tmpitem);
		sa.ps("d9:[%s]send same pos[%d]: type=%s mcvcount=%d itemcount=%d objno=%d itemno=%d subno=%d",this.Name,req2.curframeno,tp.toString(),
				req2.mcvcount,req2.itemcount,tmpitem.item.objno,tmpitem.item.itemno,tmpitem.item.subno);
		return this.mcv.sendSyncPos(req2);
	}
	// packs mcv no, page no and object no into one id
	public int getVid() {
		// For mcv 1, page 2 and object 3 this gives 0x010203, which is 66051. Each part keeps only
		// its low 8 bits, and getPage must not be null.
		return ((mcv.getMcvNo()&0xff)<<16) + ((this.getPage().getPageno()&0xff)<<8) + (this.objno&0xff);
	}
	
	McvPath3D mPath = null;
	/**
	 * With a path name but no page the method returns early, which also skips the animation
	 * callbacks below.
	 */
	public void onAfterLoaded() {
		if(path.length()>0) {   
			McvPage mpage = this.getPage();
			if(mpage==null) return;
			this.mPath = mpage.findPath(path);
		}
		if(anilist!=null) {
			for(int i=0;i<anilist.size();i++) {
				FrameAni ani = anilist.get(i);
				ani.onAfterLoaded();
			}			
		}
	}
	public long mLastUpdateDataTick = 0;
	public long getTickCount() {
		// Uses the page tick while the page has a tick set or in the editor, otherwise the system
		// tick count; parentPage must not be null.
		if(this.parentPage.isSetCurTick() || g.isInEditApp())
			return this.parentPage.getCurTick();
		else
			return sa.GetTickCount();
	}	
	public void drawBorder()
	{
		drawBorder(borderWidth, borderColor,0);
	}
	public void drawBorder(float linewidth,int color,int mode)
	{
		 drawBorder(left,top,width,height,linewidth,color, mode);
	}
	/**
	 * The line thickness in pixels is the larger of the width scaled by the x and y offset
	 * factors, rounded, and at least 1. With sx 1.0, sy 1.6 and width 2 this gives max(2, 3) = 3.
	 * The parameters hide the fields of the same names.
	 */
	public void drawBorder(float left,float top,float w,float h,float linewidth,int color,int mode)
	{
		if(linewidth==0)
			return;
		int dw=(int) (mcv.getOffset().sx*linewidth+0.5f);
		int dh=(int) (mcv.getOffset().sy*linewidth+0.5f);
		if(dw<dh)
			dw=dh;
		if(dw<1)
			dw=1;
		
		// Unrotated: the rectangle is inset by mode on every side, then four strips are drawn for
		// top, right, bottom and left, the top one shortened by the line width so it does not run
		// into the right strip.
		if(angle==0) {
			left=left+mode;
			top=top+mode;
			w=w-mode-mode;
			h=h-mode-mode;
			this.getCanvas().setClipRect(null);
			m_drawrect.setWH(left, top, w-linewidth, linewidth);
			this.getCanvas().drawColorHeight(m_drawrect, color,dw);
			m_drawrect.setWH(left+w-linewidth,top, linewidth, h);
			this.getCanvas().drawColorWidth(m_drawrect, color, dw);
			m_drawrect.setWH(left, top+h-linewidth, w, linewidth);
			this.getCanvas().drawColorHeight(m_drawrect, color, dw);
			m_drawrect.setWH(left, top, linewidth, h);
			this.getCanvas().drawColorWidth(m_drawrect, color, dw);
		}
		else {
			// Rotated: the same four strips are each turned by -angle about the rectangle's
			// center; mode is not applied in this branch.
			this.getCanvas().setClipRect(null);
			TGtQuad quad = new TGtQuad();
			float midleftx=left+w/2;
			float midtopy=top+h/2;
			m_drawrect.setWH(left, top, w-linewidth, linewidth);
			quad.setRect(m_drawrect,-angle,midleftx,midtopy);
			this.getCanvas().drawQuadColor(color, quad.p);
			m_drawrect.setWH(left+w-linewidth,top, linewidth, h);
			quad.setRect(m_drawrect,-angle,midleftx,midtopy);
			this.getCanvas().drawQuadColor(color, quad.p);
			m_drawrect.setWH(left, top+h-linewidth, w, linewidth);
			quad.setRect(m_drawrect,-angle,midleftx,midtopy);
			this.getCanvas().drawQuadColor(color, quad.p);
			m_drawrect.setWH(left, top, linewidth, h);
			quad.setRect(m_drawrect,-angle,midleftx,midtopy);
			this.getCanvas().drawQuadColor(color, quad.p);
		}
	}
	/**
	 * Returns true only when a light texture was queued; files queued by the animations do not
	 * change the result.
	 */
	public boolean	onUpload(ArrayList<TUploadMcvFileInfo> mcvSyncMgr)
	{
		boolean okNeedUpload = false;
		if(this.quad3d_lighttex!=null && this.quad3d_lighttex.length()>0) {
			addNeedUploadFile(mcvSyncMgr,this.quad3d_lighttex,null);
			okNeedUpload = true;
		}
		if(this.anilist!=null) {
			for(int i=0;i<anilist.size();i++) {
				FrameAni ani = anilist.get(i);
				ani.onUpload(mcvSyncMgr);
			}
		}
		return okNeedUpload;
	}
	/**
	 * Null or empty names are skipped; the others are resolved through getMediaFile with the Mcv
	 * directory and queued with their item.
	 */
	public void addNeedUploadFile(ArrayList<TUploadMcvFileInfo> mcvSyncMgr,String fileName,McvItem item) {
		if(fileName!=null && fileName.length()!=0) {
			String sfile=this.getMediaFile(fileName,getMcv().getDir());

			mcvSyncMgr.add(new TUploadMcvFileInfo(sfile,item));
		}
	}
	/**
	 * Neither constructor sets destpath.
	 */
	public static class TUploadMcvFileInfo
	{
		public String sfile;
		public McvItem src;
		public String destpath;
		public TUploadMcvFileInfo(String s,McvItem srcitem)
		{
			sfile=s;
			src=srcitem;
		}
		public TUploadMcvFileInfo() {
		}
	}

	public String path="";
	public float path_u0=0;
	public int path_binddir=0;

	public int proj3d = 0;
	public int proj3d2 = 0;

	int mAniFaceId = 0;
	public String facetype = "";
	public int faceid = 0;
	public ArrayList<FrameAni> anilist = null;
	public int tmptag = 0;
	public int repeate = 0;
	protected boolean mIsRepeat = true; 
	private boolean mIsHide = false;
	private int begintick = 0;
	protected int endtick = 0;
	protected int endtick0 = 0;
	public int tilex=1;
	public int tiley=1;
	public int tilew=0;
	public int tileh=0;
	public int tilemodex=0;
	public int tilemodey=0;
	public int tilenox=-1;
	public int tilenoy=-1;
	public int tilering=0;
	public TGtRect tilerect = null;
	public TGtRect cutrect = null;
	/**
	 * A null or zero-width rect clears the cut rect; otherwise the same TGtRect instance is
	 * reused, copied and shifted by dx, dy.
	 */
	void setCutRect(TGtRect trect,float dx,float dy) {
		if(trect==null || trect.width()==0) {
			cutrect = null;
		}
		else {
			if(cutrect==null) cutrect = new TGtRect();
			cutrect.set(trect);
			cutrect.move(dx, dy);
		}
	}
	public float angle=0;
	/**
	 * Base angle for animation; updateFrameAni adds each frame's angle to it.
	 */
	private float angle0=0;
	public float alpha=1.0f;
	public int angledir = 0;
	public int updateItemMode = 0;
	public int mUnitId = 0;
	/**
	 * Base rectangle used by restoreFromPos0 and by updateFrameAni when an animation does not move
	 * the object.
	 */
	protected float left0=0,top0=0;
	protected float width0=100,height0=25;
	public TGtPos pos = null;
	public TGtPos v0 = null;
	public TGtPos g0 = null;
	public float fd = 0;
	public float lightIntensity=0;
	public float lightRaidus=0;
	public int   lightColor=0;
	boolean lightOnOff = true;
	public float lightWeight = 1.0f;
	public int isshadow = 0;
	public float brightWeight = 1.0f;
	
	public int needPlayPass = 0;
	public int playpass = 0;
	
	protected long deltaHeadFrameNo = 0;
	
	public String bordercolorvar = "";
	public String rem = "";
	public String s_clockbox = "";
	public McvObj inClockBox = null;
	/**
	 * Bit set of the edit_ flags above.
	 */
	public int edittag = 0;
	public String stag = "";	
	public TGt3DQuad quad3d = null;
	public int quad3d_forward = 0;
	public String quad3d_center_gravity = "";
	public String quad3d_lighttex = "";
	public boolean isZEnabled = false;
	public int isPhysics = 0;
	public int hitmode = 0;
	boolean isTickProvider = false;
	DirAngleState mDirAngleState = DirAngleState.emNull; 
	enum DirAngleState{
		emNull,
		emInitPos,
		emInitDir,
		emRotting,
	};
	public long getPosition() {
		return 0;
	}
	/**
	 * Sums the durations of the items before itemno and adds this object's own begintick. With
	 * begintick 500 and durations 2000 and 3000, item 2 begins at 5500.
	 */
	public int getItemPlayBeginTick(int itemno) {
		int t2 = 0;
		for(int j=0;j<itemno;j++) {
			t2 += this.getItemDuration(j);
		}
		return this.begintick + t2;
	}
	public FrameAni newFrameAni() {
		FrameAni ani = new FrameAni();
		ani.drawobj = this;
		return ani;
	}
	/**
	 * When the object has no face but the frame's parent does, the face rectangle's origin is
	 * subtracted, the reverse of the offset updateFrameAni adds.
	 */
	public void copyToFrame(McvImageFrame frame) {
		frame.left = this.left;
		frame.top = this.top;
		frame.width = this.width;
		frame.height = this.height;
		if(this.faceid==0 && frame.parent!=null && frame.parent.faceid>0) {
			TGtRect mcvRect = g.getMcBoxMgr().getMcvRect(frame.parent.faceid);
			if(mcvRect!=null) {
				frame.left -= mcvRect.left;
				frame.top -= mcvRect.top;
			}
		}
		frame.angle = this.angle;
		frame.visible = this.visible!=0;
		frame.alpha = this.alpha;
	}
	/**
	 * proj3d is one more than the look index, so 0 keeps the plain rectangle; with a look found,
	 * the 3D bounds replace it. Always returns true.
	 */
	public boolean getSelectRect(TGtRect srcRect)
	{
		srcRect.left = this.left;
		srcRect.top = this.top;
		srcRect.right = this.left + this.width;
		srcRect.bottom = this.top + this.height;
		if(this.proj3d!=0) {
			McBoxMgr.McBoxLook cfg = g.getPlayer().mMcBoxMgr.getLookInfo(this.proj3d-1);
			if(cfg!=null) {
				g.getPlayer().mMcBoxMgr.getLookMcvBounds(cfg, srcRect);
			}
		}
		return true;
	}
	/**
	 * In the editor the new angle also becomes the base angle that animation rotation adds to.
	 */
	public void setAngle(float angle) {
		this.angle = angle;
		if(g.isInEditApp()) {
			this.setAngle0(angle);
		}
	}
	public float getCenterX() {return this.left+this.width/2;}
	public float getCenterY() {return this.top+this.height/2;}
	
	/**
	 * Counts the keyframes, in page layers whose animation draws this object, whose tick lies past
	 * this object's duration, and removes them when isCheck is false. The backward loop keeps
	 * removals from shifting frames not yet checked.
	 */
	public int checkKeyFrameTick(boolean isCheck) {
		int tms = getDuration();
		int nCount = 0;
		
		for (int i = 0; i < getPage().layerlist.size(); i++) {
			if (getPage().layerlist.get(i).ani != null
					&& getPage().layerlist.get(i).ani.drawobj == this) {
				FrameAni ani = getPage().layerlist.get(i).ani;
				for (int j = ani.framelist.size() - 1; j >= 0; j--) {
					if (ani.framelist.get(j).tick > tms) {
						nCount++;
						if (!isCheck) {
							ani.framelist.remove(j);
						}
					}
				}
			}
		}
		
		return nCount;
	}
	
	/**
	 * A child object always uses its parent's begin tick.
	 */
	public int getBegintick() {
		if(this.parentObj!=null)
			return this.parentObj.getBegintick();
		return this.begintick;
	}
	/**
	 * endtick moves with the new begin, keeping the summed item length.
	 */
	public void setBegintick(int begintick) {
		this.begintick = begintick;
		this.refreshEndTick();
	}
	public int getDuration() {
		return this.getEndtick()-this.getBegintick();
	}
	/**
	 * A child object always uses its parent's end tick.
	 */
	public int getEndtick() {
		if(this.parentObj!=null)
			return this.parentObj.getEndtick();
		return this.endtick;
	}
	/**
	 * Uses this object's own begintick; with begin 1000 and item durations 2000 and 3000 the end
	 * is 6000.
	 */
	public void refreshEndTick() {
		int maxtime = 0;
		for(int i=0;i<getItemCount();i++) {
			maxtime += this.getItemDuration(i);
		}
		this.endtick = this.begintick + maxtime;
	}
	public boolean isRepeat() {
		return this.mIsRepeat;
	}
	public void setRepeat(boolean isRepeat) {
		this.mIsRepeat=isRepeat;
	}
	public McvDataSource datasource = null;
	McvDataSource getDatasource() {
		return datasource;
	}
	String getDatasourceName() {
		return datasourceName;
	}
	/**
	 * Picks the source in this order: this object's own source name, then the parent group box
	 * when it has a source or a source name (taking its source even if that is null), then the
	 * group's source name. Returns whether a source was found.
	 */
	boolean refreshDataSource() {
		Mcv mcv = this.getMcv();
		if(this.datasourceName!=null && this.datasourceName.length()>0) {
			this.datasource = mcv.getDatasourceMgr().getDataSource(this.datasourceName);
		}
		else {
			if(this.parentGroupBox!=null && (this.parentGroupBox.getDatasource()!=null || this.parentGroupBox.getDatasourceName()!=null)) {
				this.datasource = this.parentGroupBox.getDatasource();
			}
			else if(this.group!=null && this.group.datasourceName!=null && this.group.datasourceName.length()>0){
				this.datasource = mcv.getDatasourceMgr().getDataSource(this.group.datasourceName);
			}
			else{
				this.datasource=null;
			}
		}
		return this.datasource!=null;
	}
	/**
	 * Tiling settings of a child object come straight from its parent's fields.
	 */
	int getTilemodex() {
		if(this.parentObj!=null) return this.parentObj.tilemodex;
		return this.tilemodex;
	}
	int getTilemodey() {
		if(this.parentObj!=null) return this.parentObj.tilemodey;
		return this.tilemodey;
	}
	int getTilenox() {
		if(this.parentObj!=null) return this.parentObj.tilenox;
		return this.tilenox;		
	}	
	int getTilenoy() {
		if(this.parentObj!=null) return this.parentObj.tilenoy;
		return this.tilenoy;		
	}
	boolean isTiled() {
		if(this.parentObj!=null) return this.parentObj.isTiled();
		// Tiled when repeated more than once in either direction or when either tiling mode is
		// nonzero.
		return this.tilex>1||this.tiley>1||this.tilemodex!=0||this.tilemodey!=0;
	}
	/**
	 * Stores the time in seconds, so 2500 ms becomes 2.5, then recomputes endtick; an unknown
	 * index changes nothing.
	 */
	public void setItemPlayTime(int itemno,int ms) {
		McvItem item = this.getItem(itemno);
		if(item==null) return;
		item.playtime = ms*0.001f;
		this.refreshEndTick();
	}
	public void setPlayTime(int ms) {
	}
	public boolean beforeSave() {
		return true;
	}
	TGtPos mLastPos = null;
	TGtPos mNextPos = new TGtPos();
	TGtPos mNextV = new TGtPos();
	boolean mIsTmpObj = false;
	McvObj mMskObj = null;
	float mTiledx = 0;
	float mTiledy = 0;
	int mCheckCollideState = 0;
	boolean mIsCalcCollide = false;
	public Object mPosInfo = null;
	public boolean isTmpObj() {
		return this.mIsTmpObj;
	}
	void setFrameAni(ArrayList<FrameAni> frameAni) {
		// Locks the same monitor as the animation update in drawani, so the list is not swapped
		// during an update.
		synchronized(this) {
			this.anilist = frameAni;
		}
	}
	/**
	 * Copies the design properties only: sizes of zero or less become 8, the base rectangle is
	 * reset to the copied one, editmode gets a trailing ";" and clientRect is refreshed. pos, v0
	 * and g0 are shared references with src.
	 */
	void copyFrom(McvObj src) {
		this.objtype = src.objtype;
		this.Name = src.Name;
		this.rem = src.rem;
		this.left = src.left;
		this.top = src.top;
		this.width = src.width;
		this.height = src.height;
		if ( this.width <= 0) 
			this.width = 8;
		if ( this.height <= 0)
			this.height = 8;
		this.left0 = this.left;
		this.top0 = this.top;
		this.width0 = this.width;
		this.height0 = this.height;
		this.angle = src.angle;
		this.angle0 = src.angle0;
		this.borderWidth = src.borderWidth;
		this.borderColor = src.borderColor;
		this.editmode = src.editmode;
		if(this.editmode.length()>0) {
			if(!this.editmode.endsWith(";")) this.editmode += ";";
		}
		this.entertimeMs = src.entertimeMs;
		this.visible = src.visible;
		this.dataname = src.dataname;
		this.datasourceName = src.datasourceName;
		this.groupname = src.groupname;
		this.tilex = src.tilex;
		this.tiley = src.tiley;
		this.tilew = src.tilew;
		this.tileh = src.tileh;
		this.tilemodex = src.tilemodex;
		this.tilemodey = src.tilemodey;
		this.tilering = src.tilering;
		this.stag = src.stag;
		this.isPhysics = src.isPhysics;
		this.hitmode = src.hitmode;
		this.pos = src.pos;
		this.v0 = src.v0;
		this.g0 = src.g0;
		this.fd = src.fd;
		this.lightIntensity = src.lightIntensity;
		this.lightRaidus = src.lightRaidus;
		this.lightColor = src.lightColor;
		this.lightOnOff = src.lightOnOff;
		this.refreshClientRect();
		return;
	}
	/**
	 * Uses this object's unit id, or its parent's when its own is 0. A non-empty path found under
	 * that unit's layout directory wins; otherwise the path from the given directory is returned.
	 */
	public String getMediaFile(String fileName,String dir) {
		String sfile = McFileUtils.getMediaFile(fileName, dir);
		int unitId = this.mUnitId;
		if(unitId==0 && this.parentObj!=null) {
			unitId = this.parentObj.mUnitId;
		}
		if(unitId!=0 && this.mcv!=null) {
			// prefer the file from the unit's own layout dir
			String unitDir = this.mcv.getUnitLayoutDirByUnitId(unitId);
			if(unitDir!=null) {
				String unitFile = McFileUtils.getMediaFile(fileName, unitDir);
				if(unitFile!=null && unitFile.length()>0) return unitFile;
			}
		}
		return sfile;
	}
	/**
	 * For example setEditTag(edit_pos | edit_alpha) sets 1 | 128 = 129, after which
	 * isEditTag(edit_size) is false.
	 */
	public boolean isEditTag(int tag) {
		return (this.edittag&tag)!=0;
	}
	public void setEditTag(int edittag) {
		this.edittag |= edittag;
	}
	public void clsEditTag(int edittag) {
		this.edittag &= ~edittag;
	}
	public void clsEditTag() {
		this.edittag = 0;
	}
	public boolean getObjBoundBox(TGtPos boxp0,TGtPos boxp1,float[] f) {
		return false;
	}
	public TGtPos getObjPos3D() {
		return null;
	}
	public void setObjPos3D(TGtPos pos) {
	}
	public TGtPos getObjV3D() {
		return null;
	}
	public void setObjV3D(TGtPos v) {
	}
	public float[] getObjWorldMatrix() {
		return null;
	}
	public float getParentLeft() {
		// Group box offsets take priority over 3D layer offsets; each ancestor's left is added
		// recursively, and a top-level object returns 0.
		if(this.parentGroupBox!=null)
			return this.parentGroupBox.getParentLeft() + this.parentGroupBox.left;
		if(this.parent3DLayer!=null)
			return this.parent3DLayer.getParentLeft() + this.parent3DLayer.left;
		return 0;
	}
	public float getParentTop() {
		if(this.parentGroupBox!=null)
			return this.parentGroupBox.getParentTop() + this.parentGroupBox.top;
		if(this.parent3DLayer!=null)
			return this.parent3DLayer.getParentTop() + this.parent3DLayer.top;
		return 0;
	}
	// "h:m" to seconds of the day, also accepts the full-width colon
	int hm2s(String s) {
		// Tries the ASCII colon first. "7:30" gives 7*3600 + 30*60 = 27000; no colon or a part
		// that does not parse gives -1.
		int k = s.indexOf(':');
		if(k<0) {
			k = s.indexOf('：');
			if(k<0) return -1;
		}
		try {
			int h = Integer.parseInt(s.substring(0,k));
			int m = Integer.parseInt(s.substring(k+1));
			return this.hm2s(h,m);
		}catch(Exception e) {
			return -1;
		}
	}
	
	int hm2s(int h,int m) {
		return h*3600 + m*60;
	}
	
	int hm2s() {
		// Current local time, hours and minutes only; seconds are dropped.
		Date dt = Calendar.getInstance().getTime();
		int h = dt.getHours();
		int m = dt.getMinutes();
		return hm2s(h,m);
	}
	/**
	 * Needs a brightAlpha tag of 1 or 2 in stag. Sunrise and sunset default to 7:00 and 18:00; a
	 * sunset variable is read only when a sunrise variable exists, and unparsable values keep the
	 * defaults. Returns false when sunrise is not before sunset.
	 */
	public boolean checkBrightAlpha() {
		if(this.stag.contains("brightAlpha")==false) return false;
		int brightalpha = UDPHelper.getInt(this.stag,"brightAlpha");
		if(brightalpha!=1 && brightalpha!=2) return false;

		int nSet = this.hm2s(18,0);
		int nRise = this.hm2s(7,0);
		McvVar sunset = this.getMcv().findVar("sunset");
		McvVar sunrise = this.getMcv().findVar("sunrise");
		if(sunrise!=null) {
			int nRise2 = this.hm2s(sunrise.value);
			if(nRise2>=0) nRise = nRise2;
			int nSet2 = sunset!=null ? this.hm2s(sunset.value) : -1;
			if(nSet2>=0) nSet = nSet2;
		}
		if(nRise>=nSet) return false;
		// fade over up to an hour after sunrise and before sunset
		int ndll = nSet - nRise;
		int ndl_Set = 60*60;
		int ndl_Rise = 60*60;
		// With less than two hours of daylight each fade takes half of it; for sunrise 6:00 and
		// sunset 7:00 the 3600 s day gives two 1800 s fades.
		if(ndll<2*60*60) {
			ndl_Set = ndll/2;
			ndl_Rise = ndll/2;
		}
		int nRise2 = nRise + ndl_Rise;
		int nSet2 = nSet - ndl_Set;
		int n = this.hm2s();
		float fColorWeight = 0;
		// The weight is 1 outside daylight, including exactly at sunrise or sunset, falls from 1
		// toward 0 after sunrise, stays 0 through the day and rises back toward 1 before sunset.
		if(n>nRise && n<nSet) {
			
			if(n<=nRise2){
				fColorWeight = sm.lerp(n, nRise, nRise2, 1.0f,0.0f);
			}
			else if(n>nSet2){
				fColorWeight = sm.lerp(n, nSet2, nSet, 0.0f, 1.0f);
			}
		}
		else {
			fColorWeight = 1.0f;
		}
		// Mode 2 makes the object opaque at night; mode 1 makes it opaque by day.
		if(brightalpha==2) {
			this.alpha = fColorWeight;
		}else {
			this.alpha = 1.0f - fColorWeight;
		}
		return true;
	}
	void refreshSpeedVar(String varname,float v)
	{
	}
	boolean isAniEnd() {
		// With no animations the object counts as ended; otherwise every animation must have
		// ended.
		if(this.anilist==null || this.anilist.size()==0) return true;
		for(int i=0;i<this.anilist.size();i++) {
			FrameAni ani = this.anilist.get(i);
			if(ani.isPlayEnd()==false) return false;
		}
		return true;
	}
	public boolean isFullScreen() {
		// Exact float match with the Mcv's size at origin 0, 0.
		return this.left==0 && this.top==0 && this.width == this.getMcv().m_mcvwidth && this.height == this.getMcv().m_mcvheight;
	}
	/**
	 * Does nothing when the page is unchanged or already lists this object. objno becomes the
	 * object's index at the end of the new list, and a layer is made only when the page already
	 * has layers. The old page's list is not changed here.
	 */
	public void setParentPage(McvPage newpage) {
		if(this.parentPage==newpage) return;
		int k = newpage.objlist.indexOf(this);
		if(k>=0) return;
		this.parentPage = newpage;
		this.objno = newpage.objlist.size();
		newpage.objlist.add(this);
		if(newpage.layerlist.size()>0 ) {
			newpage.newObjLayer(this);
		}
	}
	public String getObjRem() {
		if(this.rem==null || this.rem.length()==0) return "";
		return this.rem;
	}
	/**
	 * Each item's source is moved to the same file name under the new directory, but only when
	 * that file exists there.
	 */
	public void resetFilePath(String stmp) {
		stmp = McFileUtils.pather(stmp);
		for(int i=0;i<this.getItemCount();i++) {
			McvItem item = this.getItem(i);
			String src = item.getSrcFile();
			if(src!=null && src.length()!=0) {
				String s2 = stmp+McFileUtils.GetFileName(src);
				if(McFileUtils.IsExists(s2)==true) {
					item.setSrcFile(s2);
				}
			}
		}
	}
	/**
	 * Out-of-range or equal indexes do nothing; the items' itemno fields are not updated, which
	 * refreshItemNo does by position.
	 */
	public void swapItemOrder(int idx0,int idx1) {
		if(idx0<0 || idx0>=this.getItemCount()) return;
		if(idx1<0 || idx1>=this.getItemCount()) return;
		if(idx0==idx1) return;
		McvItem item0 = this.getItem(idx0);
		this.setItem(idx0, getItem(idx1));
		this.setItem(idx1, item0);
	}
	public void refreshItemNo() {
		int count = this.getItemCount();
		for(int i=0;i<count;i++) {
			McvItem item = this.getItem(i);
			if(item!=null) {
				item.itemno = i;
			}
		}
	}
	public McvItem newItem()
	{
		return null;
	}
	/**
	 * The base has no items; subclasses that store items override this with setItem, getItemCount
	 * and getItemDuration.
	 */
	public McvItem getItem(int idx)
	{
		return null;
	}
	public boolean setItem(int idx,McvItem item) {
		return false;
	}
	public McvItem getCurItem() {
		return this.getItem(this.getCurItemNo());
	}
	public int getItemCount()
	{
		return 0;
	}
	public int getPlayTimeMs() {
		return 0;
	}
	public int getPlayTick() {
		return 0;
	}
	public int getRepeatDelay() {
		return 0;
	}
	public int getItemDuration(int idx) {
		return 0;
	}
	public boolean canAddItem() {
		return true;
	}
	public void clearItem() {
	}	
	public void delItem(int idx) {
	}
	protected void addChild(McvObj child) {
	}
	public void onRunInMainThread() {
	}
	public void onSubObjChangeItem(McvObj subObj,int itemno) {
	}
	public void on3DPlayerDrawFace() {
	}
	public void onFrameCmd(McvImageFrame frame) {
	}
	void onIPChanged() {
	}
	void onMcvPlayerEvent(int event) {
	}
	public void refreshVolume() {
	}
	public void update() {
	}
	public void updateDatasource() {
	}
	public void updateObjStateBySelf() {
	}
	public void updateTex() {
	}
	public boolean isReleasing() {
		return false;
	}
	/**
	 * Default item play time in seconds.
	 */
	public float getDefaultItemPlayTimeSec() {
		return 3;
	}
	public String getItemRem(int idx) {
		return "";
	}
	public TGtRect getLastAniRect() {
		return null;
	}
	public Bitmap getItemIcon(int idx) {
		return null;
	}
	/**
	 * Creates the list on first use.
	 */
	public void addFrameAni(FrameAni ani) {
		if(this.anilist==null) {
			this.anilist = new ArrayList<FrameAni>();
		}
		this.anilist.add(ani);
	}
	void startani() {
		if(this.anilist==null) return;
		for(int i=0;i<this.anilist.size();i++) {
			this.anilist.get(i).start();
		}
	}
	public void checkFrameAni(String dir) {
		if(this.anilist==null) return;
		// A null directory falls back to the Mcv directory when one is set.
		if(dir==null && this.mcv!=null) {
			dir = this.mcv.getDir();
		}
		for(int i=0;i<this.anilist.size();i++) {
			this.checkFrameAni(this.anilist.get(i), dir);
		}
	}
	/**
	 * The animation's base size comes from the parent object for a child, otherwise from this
	 * object. Frame bitmaps are loaded only when missing, so repeated calls load each file once.
	 */
	public void checkFrameAni(FrameAni ani,String dir) {
		if(ani==null) return;
		if(this.parentObj!=null) {
			ani.setWidth0(this.parentObj.width0);
			ani.setHeight0(this.parentObj.height0);
		}
		else {
			ani.setWidth0(this.width0);
			ani.setHeight0(this.height0);
		}
		for(int i=0;i<ani.getFrameCount();i++) {
			McvImageFrame frame = ani.getFrame(i);
			if(frame.bmp==null && frame.imgfile!=null && frame.imgfile.length()>0) {
				frame.bmp = BmpUtils.LoadBmp(this.getMediaFile(frame.imgfile, dir));
			}
		}
	}
	public void setHide(boolean ishide) {
		if(this.mIsHide==ishide) return;
		this.mIsHide = ishide;
	}
	public boolean isHide() {
		return this.mIsHide;
	}
	/**
	 * Recomputes the hidden state from the page tick and stores it.
	 */
	public boolean checkHide() {

		boolean isHide = this.checkHide1();
		if(isHide == this.mIsHide) return this.mIsHide;
		this.setHide(isHide);

		return this.mIsHide;
	}
	/**
	 * With begin and end ticks both 0 the object is never hidden by time. Take begin 1000, end
	 * 4000, no repeat, page end 10000: tick 500 hides it, 2000 shows it, 4000 hides it and 5000
	 * hides it. At exactly the begin tick it shows outside the editor; in the editor it hides only
	 * when the selected object ends at this tick and overlaps it.
	 */
	public boolean checkHide1() {
		if(this.parentPage==null) return false;
		if(this.begintick==0 && this.endtick==0) return false;
		int curtick = this.getPage().getCurTick();
		if(curtick<this.begintick) return true;
		if(curtick==this.begintick) {
			if(!g.isInEdit()) return false;
			if(mcv.getSelectObj()==this) return false;
			if(mcv.getSelectObj()==null) return false;
			if(mcv.getSelectObj().endtick>0 && curtick==mcv.getSelectObj().endtick && sa.isCrossRect(this.clientRect, mcv.getSelectObj().clientRect)){ 
				return true;
			}
			return false;
		}
		if(this.endtick>0 && this.mIsRepeat==false) {
			// Outside the editor, a tick at or past the page end shows the object again.
			if(curtick>=parentPage.endtick && !g.isInEdit()) return false;
			if(curtick==this.endtick) {
				if(g.isInEdit() && mcv.getSelectObj()==this) return false;
				return true;
			}
			return curtick>=this.endtick;
		}
		return false;		
	}
	public void onResetCurTick()
	{
		// Marks the current page tick as the start of the current item.
		this.beginItemTick=getCurTick();
	}
	public void setAngle0(float angle0) {
		this.angle0 = angle0;
	}
	public float getAngle0() {
		return this.angle0;
	}
	protected long mTestAniModeStartTick = 0;
	protected int mTestAniModeTimeLen = 3000;
	public void setTestAniMode(boolean isTimeInc) {
		if(isTimeInc) {
			this.mTestAniModeStartTick = sa.GetTickCount();
		}
		else {
			this.mTestAniModeStartTick = 0;
		}
	}
	public float getAlpha() {
		return this.alpha;
	}
	/**
	 * Truncates, so alpha 0.5 gives 127.
	 */
	public int getAlpha255() {
		return (int) (this.alpha*255);
	}
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}
	public boolean isShow() {
		// Shown means visible exactly 1 and alpha above 0; isVisible also respects the animation's
		// hide flag.
		return this.visible==1 && this.alpha>0;
	}
	public boolean isVisible() {
		if(this.mIsAniHide) return false;
		return this.visible!=0;
	}
	public boolean isCollide() {
		// Needs physics on and any of the low three hitmode bits; hitmode 8 alone gives false.
		if(this.isPhysics==0) return false;
		return (this.hitmode&1)!=0 || (this.hitmode&2)!=0 || (this.hitmode&4)!=0;
	}
	public void getPos(TGtRect rect) {
		if(rect==null) return;
		rect.setWH(this.left, this.top, this.width, this.height);
	}
	/**
	 * Only objects after this one in the page list are checked. With margin 5, a rect (10, 10,
	 * 110, 60) counts as covered by (12, 12, 200, 200) because 15 >= 12, 15 >= 12, 105 <= 200 and
	 * 55 <= 200.
	 */
	public boolean isCoveredByOther(int margin) {
		int k = -1;
		for(int i=0;i<this.parentPage.objlist.size();i++) {
			if(this.parentPage.objlist.get(i)==this) {
				k = i;
				break;
			}
		}
		if(k<0) return false;
		// covered when a later object's rect contains this one, shrunk by margin
		for(int i=k+1;i<this.parentPage.objlist.size();i++) {
			McvObj obj = this.parentPage.objlist.get(i);
			if(sa.isCrossRect(this.clientRect, obj.clientRect)) {
				if(this.clientRect.left+margin>=obj.clientRect.left && this.clientRect.top+margin>=obj.clientRect.top
						&& this.clientRect.right-margin<=obj.clientRect.right
						&& this.clientRect.bottom-margin<=obj.clientRect.bottom) {
					return true;
				}
			}
		}
		return false;
	}
	public boolean isAtPageEnd() {
		// False when either this object or its page has no end tick.
		if(this.endtick==0) return false;
		if(this.parentPage.endtick==0) return false;
		return this.endtick>=this.parentPage.endtick;
	}
	public void clearFrameAni(){
	}
	public void draw(){
	}
	public void prepareDraw() {
	}

	public McvGroup group = null;
	public McvGrid grid = null;
	public int row = 0;
	public int col = 0;
	public String dataname = null;
	public String datasourceName = null;
	public String groupname = "";
	long objStartTick = 0;
	long beginItemTick = 0;
	public int getCurTick() {
		// With no page the tick is 0.
		if(this.parentPage==null) return 0;
		return this.parentPage.getCurTick();
	}
	
	public boolean isBegin(long tickms) {
		return tickms>=this.getBegintick();
	}
	/**
	 * Maps the page tick into the object's looping timeline. With begintick 1000 and items of 2000
	 * and 3000 ms, tick 8500 gives (8500 - 1000) % 5000 = 2500, which falls in item 1 (2000 to
	 * 5000). A tick of 0, a zero duration, or a tick before the begin (negative remainder, no
	 * match) changes nothing.
	 */
	public void onSetCurTick() {
		int tms = this.getCurTick();
		if(tms==0) return;
		this.checkHide();
		int itemno = -1;
		int total = this.getDuration();
		if(total==0) return;
		tms = (tms-this.getBegintick())%total;
		int totalmscur = 0;
		for(int i=0;i<this.getItemCount();i++) {
			int itemtmp = this.getItem(i).getItemDuration();
			if(tms>=totalmscur && tms<totalmscur+itemtmp) {
				itemno = i;
				break;
			}
			totalmscur += itemtmp;
		}
		if(itemno<0) return;
		if(this.getCurItemNo()==itemno) return;
		this.showitem(itemno, 0);
	}
	/**
	 * Returns the offset where the covering item starts inside one loop, without adding the begin
	 * tick; tick 7500 with items 2000 and 3000 gives 2500 within the loop and so 2000. Returns 0
	 * for a zero duration or no match.
	 */
	public int getBeginItemTickByCurTick(int tms) {
		int total = this.getDuration();				
		int totalmscur = 0;
		if(total==0) return 0;
		tms = tms%total;
		int itemno = -1;
		for(int i=0;i<this.getItemCount();i++) {
			int itemtmp = this.getItem(i).getItemDuration();
			if(tms>=totalmscur && tms<totalmscur+itemtmp) {
				itemno = i;
				break;
			}
			totalmscur += itemtmp;
		}
		if(itemno<0) return 0;
		return totalmscur;
	}
	
	public boolean isDrawByAni() {
		// When the page is not drawn by animation, only objects with their own animations are.
		if(!parentPage.isDrawByAni())
			return anilist != null && anilist.size() > 0;
		return true;
	}

	
	private boolean mIsNeedRefresh = false;
	/**
	 * Marks the object and each of its items for refresh.
	 */
	public void setNeedRefresh() {
		mIsNeedRefresh = true;
		
		for(int i=0;i<getItemCount();i++)
		{
			getItem(i).setNeedRefresh(true);
		}
	}
	/**
	 * Scratch rectangle reused for every strip drawn by drawBorder.
	 */
	private TGtRect m_drawrect = new TGtRect();
	/**
	 * Non-null only while draw runs inside drawani.
	 */
	protected FrameAni mFrameAni = null;
	protected RectF mAniClipRect = null;
	public float getLeft0() {
		return left0;
	}
	public float getTop0() {
		return top0;
	}
	public float getWidth0() {
		return width0;
	}
	public float getHeight0() {
		return height0;
	}
	boolean mIsAniHide = false;
	/**
	 * The frame update is skipped while the Mcv locks animation updates, and otherwise runs under
	 * this object's lock. When the frame is not hidden, draw runs with mFrameAni set; the face id
	 * is saved and restored around it, and mFrameAni is cleared afterwards. Returns whether it
	 * drew.
	 */
	public boolean drawani(FrameAni ani) {
		if(ani==null) return false;
		mAniFaceId = ani.faceid;
		if (!getMcv().isLockAniUpdate()) {
			synchronized(this) {
				updateFrameAni(ani);
				}
		}
		mIsAniHide = ani.mIsAniHide;
		boolean isok = !ani.mIsAniHide;
		if(isok) {
			int ntmp =mAniFaceId;
			mFrameAni = ani;
			this.draw();
			mAniFaceId=ntmp;
			mFrameAni = null;
		}
		return isok;
	}
	public void updateFrameAni(FrameAni ani) {
		ani.mIsAniHide=false;
		if(ani==null) return;
		boolean modif = false;
		float dx = 0;
		float dy = 0;
		// An object without a face drawn by an animation with a face is shifted by that face's
		// rectangle origin, when the box manager has a model.
		if(this.faceid==0 && ani.faceid>0) {
			if(g.getPlayer().mMcBoxMgr.model_mcv==null) {
			}
			else {
				TGtRect mcvRect =  g.getMcBoxMgr().getMcvRect(ani.faceid);
				if(mcvRect!=null) {
					dx = mcvRect.left;
					dy = mcvRect.top;
				}
			}
		}
		McvImageFrame curframe = ani.getCurFrame();
		if(curframe==null || ani.isFrameOk==0 ) {
			ani.mIsAniHide = true;
		}
		else {
			float left=0,top=0,width=0,height=0;
			if(curframe.visible){sa.brk();}
			// Position mode 1 places the frame rectangle relative to the parent offset, taking its
			// size only with isAniSize; it counts as moved even when nothing changed, so the face
			// offset is always added.
			if(ani.getAniPos()==1) {
				left = this.getParentLeft() + curframe.left;
				top = this.getParentTop() + curframe.top;
				width = curframe.width;
				height = curframe.height;
				if(left!=this.left || top!=this.top || width!=this.width || height!=this.height) {
					this.left = left;
					this.top = top;
					if(ani.isAniSize) { this.width=width;this.height=height;}
				}
				modif = true;
			}
			else if(ani.getAniPos()==2) {
				float x = this.getParentLeft() + curframe.x;
				float y = this.getParentTop() + curframe.y;
				this.width = curframe.scalex*ani.getWidth0();
				this.height = curframe.scaley*ani.getHeight0();
				this.left = x - this.width/2;
				this.top = y - this.height/2;
				modif = true;
			}
			else if(ani.IsAniScale()) {
				float x = this.left + this.width/2;
				float y = this.top + this.height/2;
				this.width = curframe.scalex*ani.getWidth0();
				this.height = curframe.scaley*ani.getHeight0();
				this.left = x - this.width/2;
				this.top = y - this.height/2;
				modif = true;
			}
			if(modif) {
				this.left += dx;
				this.top += dy;
			}
			else {
				// Frames that do not move the object put it back at its base position plus the
				// parent and face offsets.
				this.left = this.getParentLeft()+this.left0+dx;
				this.top = this.getParentTop()+this.top0+dy;
			}
			// In the editor, a child's animated rectangle is copied onto its parent object so the
			// editor shows it there.
			if(modif && g.isInEdit() && this.parentObj!=null) {
				this.parentObj.left = this.left;
				this.parentObj.top = this.top;
				this.parentObj.width = this.width;
				this.parentObj.height = this.height;
					this.parentObj.refreshClientRect();
			}
			if(ani.IsAniRot()) {
				this.angle = this.angle0 + curframe.angle;
				if(g.isInEdit() && this.parentObj!=null) {
					this.parentObj.angle = this.angle;
				}
			}
			if(ani.IsAlpha()) {
				this.alpha = curframe.alpha;
				if(g.isInEdit() && this.parentObj!=null) {
					this.parentObj.alpha = this.alpha;
				}
			}
			// isFrameOk 2 hides the object whatever the frame's own visibility.
			if(ani.isFrameOk==2) {
				ani.mIsAniHide = true;
			}else {
				ani.mIsAniHide = curframe.visible==false;
			}
			// A frame's cut rect takes priority over the animation's, both shifted by the parent
			// and face offsets.
			if(curframe.cutrect!=null) this.setCutRect(curframe.cutrect, this.getParentLeft()+dx, this.getParentTop()+dy);
			else if(ani.cutrect!=null) this.setCutRect(ani.cutrect, this.getParentLeft()+dx, this.getParentTop()+dy);
			this.onUpdateFrameAni(curframe);
		}
	}
	void onUpdateFrameAni(McvImageFrame curframe) {}
	public boolean isInListBox() {
		return this.parentGroupBox!=null && this.parentGroupBox.parentObj!=null && this.parentGroupBox.parentObj.objtype.equals("McListBox");
	}
	public McvListBox getParentListBox() {
		return this.parentGroupBox!=null && this.parentGroupBox.parentObj!=null && this.parentGroupBox.parentObj.objtype.equals("McListBox")? ((McvListBox)this.parentGroupBox.parentObj):null;
	}
	/**
	 * Nesting depth of enterStart and leaveStart.
	 */
	private int m_InStart = 0;
	public void onRecvItemCmd(sync.TCM_SyncItemCmd syncitemCmd) {
		// Only a SetFrameNo command with tag 1 is handled; it sets beginFrameNo from n3.
		if(syncitemCmd.cmd==sync.SyncCmd_SetFrameNo) {
			if(syncitemCmd.tag==1) {
				this.beginFrameNo = syncitemCmd.n3;
			}
		}
	}
	public void setMulColor(int color) {
		// A nonzero color with a zero alpha byte is made opaque, so 0x00ff0000 becomes 0xffff0000;
		// 0 and colors that already have alpha are kept.
		if((color>>24) == 0 && color!=0)
			this.mulcolor = color | 0xff000000;
		else
			this.mulcolor = color;
	}
	public boolean isSelect() {
		return this.mcv.getSelectObj()==this;
	}

}

package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaPlayer;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds the pages of one mcv, the current page number, an optional sound box and a message box,
 * and applies incoming sync positions to pages and objects.
 */
public class Mcv extends McvObj {

	public int m_mcvwidth;
	public int m_mcvheight;
	public int m_mcvno = 0;
	public int m_syncitemcount = 0;
	public sync.TCM_SyncFrame mCM_syncFrame = null;
	public ArrayList<McvPage> pagelist = new ArrayList<McvPage>(); 
	// 页列表

	private String mcvXml = "";
	
	private int curpageno = -1;

	public McvSoundBox m_musicbox = null;
	public boolean mIsNeedSameSyncPos=false;
	
	TGtRect mTmpRect = new TGtRect();
	private sync.TSyncPosMcv mSyncPosMcv = null;
	private boolean mDisableSyncPos;
	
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
	 * request is pending, each entry of mcvlist1 with this mcv's number gets crc=1. The flag is
	 * cleared only if such an entry was found.
	 */
	public boolean sendSyncPos(sync.TCM_SyncPos syncpos){
		if(mDisableSyncPos){
			return false;
		}
		if(mIsNeedSameSyncPos){
			if(syncpos.mcvcount>0){
				for(int  i=0;i<syncpos.mcvlist1.size();i++){
					if(syncpos.mcvlist1.get(i).mcvno==this.m_mcvno){
						syncpos.mcvlist1.get(i).crc=1;
						mIsNeedSameSyncPos=false;
					}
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
	
	public static class TMessageBox{
		public int tag = 0;
		public int state = 0; //1-showing ,2-timed out
		public long beginTick = 0;//showing tick
		public int timeout = 5000;	//tick
		public int width = 400;
		public int height = 200;
		public String title="";
		public int fontsize = 20;
		public int fontcolor = Color.WHITE;
		public String title2 = null;
		public int fontsize2 = 16;
		public int fontcolor2 = Color.WHITE;
		public int backcolor = Color.rgb(220, 128, 0);
		public String backimg = null;
		public Bitmap backbmp = null;
		public int left = 0,top=0;
	}
	
	public enum TPopState{
		ppClosed,
		ppOpened,
		ppNeedOpen,
		ppNeedClose
	}
	
	private TexCanvas mTexMessageBox = null;
	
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
		long time  = new Date().getTime();  
		msgbox.beginTick = time;
		msgbox.state = 1;		
	}
	
	public TMessageBox msgbox = null;
	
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
		long time  = new Date().getTime();  
		msgbox.beginTick = time;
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
	
}

package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.util.ArrayList;

public class Mcv extends McvObj {

	public int m_mcvno = 0;
	
	public int m_mcvwidth;
	public int m_mcvheight;
	
	public int m_syncitemcount = 0;
	public sync.TSyncItem[] m_syncitem = null;
	public ArrayList<McvPage> pagelist = new ArrayList<>();
	
	public boolean isSwapPageAni = true;
	
	public int needfbo = 0;

	public int getMcvNo(){
		return m_mcvno;
	}


	
	//自动播放时间
	public static enum TPlayTimeMode	{pmNormal /*常规播放*/,pmTimeLen /*指定时间*/,pmGlobal /*背景*/,pmPopup /*弹出页*/}
	//弹出页的状态
	public static enum TPopState {ppClosed, ppOpened,ppNeedOpen,ppNeedClose}

	private int curpageno = -1;

	public McvSoundBox m_musicbox = null;
	private McvObj m_selectObj = null; //当前选中的对象
    boolean m_selectovered = false;

    private int mNewPageNo = -1;
    enum TSwapState { swapNull, swapWaitShot, swapBegin, swapEnd }
    private TSwapState mSwapState = TSwapState.swapNull;
    private long mLastMcvShotTick = 0;

    private long mSwapBeginFrameNo = 0;
    private McvPage  mShotPage = null;
    private PageAni.PageAniMode mSwapAni = PageAni.PageAniMode.aniPageNull;
    TsInfo mSwapTsInfo = new TsInfo();
    private int      mSwapPauseFrame = 5;
    
    TGtRect    mTmpRect = new TGtRect();
    TGtRect    mTmpSrc = new TGtRect();

    boolean   mIsInit1 = false;

    private TGtQuad  mTmpQuad1 = new TGtQuad();
    private TGtQuad  mTmpQuad2 = new TGtQuad();
    private TGtQuad  mTmpQuad3 = new TGtQuad();

    public TMessageBox msgbox = null;
    private boolean mIsNeedInitOffset = false;
    private EglFBO mFBO = null;

    /**
     * Drawn by draw1 only while state is 1. Color -1 is opaque white.
     */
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

    private long mShotTexTick = 0;
    private boolean mIsDiableDraw = false;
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

    private int mResumeState = 0;
    private long mResumeStateTick = 0;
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
            if( g.isInEditApp() && McBoxMgr.mcboxtype ==0 ){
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
                                case 1:
                                    rot = 270;
                                    break;
                                case 3:
                                    rot = 180;
                                    break;
                                case 4:
                                    rot = 180;
                                    break;
                                case 5:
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

}

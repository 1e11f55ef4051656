/*
 * Plays an ordered list of video items inside a page object and draws the current frame on every
 * render pass. Starting is deferred: start() only records the wanted item and sets mStartState,
 * updateTex() then builds an MPVideoTexture or MCVideoTexture in dostart() and calls showitem(),
 * and when something is already playing showitem1() stops it and leaves the reopen to updateTex()
 * through mStartState 2. update() moves to the next item whenever mIsFinish has been set by
 * completion, an error, a play-time limit or a stall found by checkVideoDown. Drawing runs
 * draw()/drawani() → draw1() → drawTexture(), which computes fades and uv through
 * repairSuv/scaleSuv and calls one of three drawVideo overloads for rectangles, 2D quads or 3D
 * quads, going through an FBO for masks, blur, projection or texture output. The texture calls
 * back onPrepared, onCompleted and onError, which clear the mIsStarting flag that showitem sets.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.opengl.Matrix;

import java.io.File;
import java.util.ArrayList;

//视频点播盒

public class McvVideoBox extends McvObj implements 
		McvVideoTexture.SyncListener , McvVideoTexture.McvVideoListender{	
	/**
	 * Offset put into mcv while a mask object is drawn into the shared FBO in drawWithMsk; it is
	 * created on first use and reused after that.
	 */
	LedSet.TDrawOffset mskDrawOffset;
	public int playcount = 1;
	/**
	 * Default item duration in seconds; getItemDuration uses it when an item's own playtime is not
	 * positive.
	 */
	public float playtime = 0;
	/**
	 * Items in play order. curitemno and nextitemno index into this list, and checkVideoSize can
	 * remove entries when start() runs, which shifts later indexes down.
	 */
	public ArrayList<McvVideoItem> videolist = new ArrayList<McvVideoItem>();
	/**
	 * Texture for items whose videotype is not 2. dostart creates it and replaces it when the
	 * needed kind changes in free-sync mode.
	 */
	McvVideoTexture mVideoTexture = null;
	/**
	 * Separate texture used only for videotype 2 items. It is created on the first startME, and
	 * draw1 draws it instead of mVideoTexture.
	 */
	McvVideoTexture mevideo = null;
	/**
	 * GL texture id given to every video texture this box creates. dostart creates it once and
	 * release frees it.
	 */
	private int mTextureId = 0;
	private int mTextureId2 = 0;	
	/**
	 * Last open error set by showitem1, using the codes written next to each assignment there.
	 */
	private int ErrorNo = 0;
	/**
	 * Destination rectangle in box coordinates. drawTexture resets it to the box bounds each frame
	 * and may shrink it for aspect fitting.
	 */
	private TGtRect mOutRect = null;	
	/**
	 * Set when the current item ends, fails or stalls. update() clears it on its next call and
	 * picks the following item.
	 */
	public boolean mIsFinish = false;
	/**
	 * Multiplied by g.getVolume() when the volume is applied in showitem1 and refreshVolume.
	 */
	private float curVolume = 1.0f; //单独设置的音量
	/**
	 * In milliseconds. It is reset to 0 on a fresh start, set from the texture length in
	 * onPrepared, and returned by getPlayTimeMs only when no texture exists.
	 */
	private int videotime; //毫秒
	
	/**
	 * Copied to each new texture in dostart.
	 */
	public  int marchCount = 0;
	/**
	 * In drawTexture, 1 makes the flat-rectangle path letterbox the video in the same way as scale
	 * types 0 and 4.
	 */
	public int align = 0;	//0:自由 1:等比居中显示
	/**
	 * resetpagetick: any nonzero value forces the codec texture in IsNeedMediaCodec and freezes
	 * frame animations in updateFrameAni once completed; a value of 1 also resets the page tick in
	 * onCompleted.
	 */
	public int resetpagetick = 0;	public float blur = 0;//模糊效果
	/**
	 * When null, the blur area is the box bounds.
	 */
	public TGtRect blurrect = null; //模糊区域
	/**
	 * A nonzero value sends the flat draw through an FBO and a blur pass. The 3D path also
	 * requires blur > 0.
	 */
	public int blurmode = 0;
	/**
	 * drawTexture updates the texture and the output FBO before it checks this flag, so a hidden
	 * box, such as the mask companion, keeps decoding.
	 */
	public int hide = 0;	//隐藏盒子,不显示
		
	/**
	 * A value of 1 makes onAfterLoaded create a hidden companion box that plays the matching
	 * .msk.mp4 files; draw1 binds that box's texture as the alpha source.
	 */
	public int useMskVideo = 0;
	public String  coverimage = ""; //封面图片
	/**
	 * When 1, each drawTexture copies the frame into mFBO, which is read back through getOutTex.
	 */
	public int outtex = 0; //输出到纹理
	/**
	 * Holds the companion mask box once it exists; draw1 reads only the first entry.
	 */
	ArrayList<McvVideoBox> mskVideoList = new ArrayList<McvVideoBox>(); 
	
	/**
	 * In the companion this points to the main box, and the main box points to itself. A non-null
	 * value forces the MCVideoTexture in dostart and is passed to setLocalHead.
	 */
	McvVideoBox mskHeadBox = null;
	/**
	 * Created on first draw from coverimage. If creation returns 0, draw1 tries again every frame.
	 */
	private int mCorverTexId = 0; //封面图
	private int mLightTexId = 0; //光照图
	
	/**
	 * createOutTex recreates it whenever the texture size changes.
	 */
	EglFBO mFBO = null; //输出纹理用的FBO
				
	/**
	 * updateTex handles 1 by calling dostart, and handles 2 by reopening mVideofile once the stop
	 * has finished and a short delay has passed.
	 */
	private int mStartState = 0;	//0:无 1:待启动 2:停止后等待重新打开
	/**
	 * Scratch geometry shared by all draw calls so that nothing is allocated per frame. Its
	 * contents are only valid within one call, and converToFBOTex writes mTmpSuv, dest_convert and
	 * suv_convert as side effects.
	 */
	private TGtQuad mQuad = new TGtQuad();
	private TGtRect mTmpRect1 = new TGtRect();
	private TGtRect mTmpRect2 = new TGtRect();	
	private TGtRect mTmpSuv = new TGtRect();
	private TGtRect mTmpSuv2 = new TGtRect();
	private TGtRect dest_convert = new TGtRect();
	private TGtRect suv_convert = new TGtRect();
	private TGtQuad mTmpQuad1 = new TGtQuad();
	private TGtQuad mTmpQuad2 = new TGtQuad();
	TGtRect mskSuv = new TGtRect();
	TGt3DQuad mTmp3DQuad1 = new TGt3DQuad();
	/**
	 * repairSuv keeps m_moveu in [0,1). m_moveu1 adds up the same steps without wrapping, so its
	 * integer part gives the parity of the tile being scrolled.
	 */
	float m_moveu = 0 ; //纹理平移
	double m_moveu1=0;
	/**
	 * Read from the stag "tile" value in repairSuv. A value of 1 makes the tiled draw apply insx1
	 * to every other period.
	 */
	int m_tileu = 0;

	
	/**
	 * Lets drawTexture call updateTexture at most once per frame number, even when the box is
	 * drawn several times, such as once per animation.
	 */
	private long mLastUpdateFrameNo = -1; //上次更新纹理的帧号。减少更新纹理次数。
	/**
	 * Working copies for each drawTexture call: suv2 holds the item's uv rectangle, and suvquad,
	 * outquad and outquad3d hold its quad forms. All are refilled on every call.
	 */
	TGtRect suv2 = new TGtRect();
	TGtQuad suvquad = new TGtQuad();
	TGtQuad outquad = new TGtQuad();
	TGt3DQuad outquad3d = new TGt3DQuad();
	TGtPos tmpscale1 = new TGtPos();
	
	/**
	 * update() starts this item and resets the value to -1.
	 */
	private int nextitemno = -1; //准备播放的下一项目
	
		
	/**
	 * Builds the reusable sync command header once. curitemno starts at -1 so that
	 * updateObjStateBySelf can tell that no item has been chosen yet.
	 */
	public McvVideoBox(McvPage page,int no){
		super(page,no);
		objtype = "McVideoBox";		
		curitemno = -1;
		m_isNext = false;	
		mTCM_syncCmd = new sync.TCM_SyncCmd();
		mTCM_syncCmd.head.cmd = sync.CM_SyncCmd;
		mTCM_syncCmd.head.len = mTCM_syncCmd.length();
		mTCM_syncCmd.cmd = sync.SyncCmd_Video;
	}
	

	
	/**
	 * Releases every item, both textures, the GL textures and the FBO. The player texture is
	 * unregistered from the player by vid before it is released. Both indexes go back to -1 so a
	 * later start begins from nothing.
	 */
	@Override
	public void release(){		
		sa.ps("release box "+Name);
		for( int i=0;i<videolist.size();i++ ){
			videolist.get(i).release();
		}
		if( mVideoTexture!=null ){
			g.getPlayer().delVideoTexture( getVid() );
			mVideoTexture.release();	
			mVideoTexture=null;
			sa.ps("set ft null");
		}
		if( mevideo!=null ){
			mevideo.release();
			mevideo = null;
		}
		if( mTextureId!=0 ){
			 g.getEglHelper().freeTexture(mTextureId);
			 mTextureId = 0;
		}
		if( mTextureId2!=0 ){
			 g.getEglHelper().freeTexture(mTextureId2);
			 mTextureId2 = 0;
		}
		if( mCorverTexId!=0 ){
			g.getEglHelper().freeTexture(mCorverTexId);
			mCorverTexId = 0;
		}
		if( mLightTexId!=0 ){
			g.getEglHelper().freeTexture(mLightTexId);
			mLightTexId = 0;
		}
		if( mFBO!=null ){
			mFBO.freeFBO();
			mFBO = null;
		}
		curitemno = -1;	
		nextitemno = -1;
	}	
	
	/**
	 * Forgets the current item, then starts from item 0 at offset 0.
	 */
	@Override
	public boolean start(){
		curitemno = -1;
		return start(0,0,0);
	}
	
	/**
	 * Only records the request and returns true. The texture is built and the item opened later by
	 * updateTex through mStartState 1, so a bad file shows up only then. checkVideoSize runs first
	 * and can drop undersized items, which renumbers the ones after them.
	 */
	@Override
	public boolean start(int startno,int itemcount,long startpos){	
		checkVideoSize();				
		sa.ps("[%s] start position=%d",Name,startpos);
		m_moveu = 0;
		// m_moveu1 starts one step negative because repairSuv adds the step on each draw before
		// the tiling code reads it, so the first drawn frame sees 0.
		m_moveu1 = - UDPHelper.getFloat(this.stag,"moveu");
		enterStart();
		beginFrameNo = g.getFrameNo();
		setPlayEnd(false);
	    mOutRect = new TGtRect();
		mOutRect.setWH(left, top, width, height);	    
		isNeedSyncVideo();
		nextitemno = -1;
		this.startItemno = startno;		this.startOffset = startpos;
		mStartState = 1;
		m_isStarted = true;
        sa.ps("d9 set startstate "+mStartState);
	    leaveStart();
	    return true;
	}
	
	/**
	 * Only an existing texture is stopped and marked not started. The starting flag is always
	 * cleared so a later showitem is not rejected, and the resource state reports a stop.
	 */
	@Override
	public void stop(){
		if( mVideoTexture!=null ){
			mVideoTexture.stop();
			m_isStarted = false;
		}
		setStarting(false);
		setResState(sync.TSyncResState.stObjStop);		
	}

	/**
	 * showitem checks this flag and refuses to open another item while a previous open is still
	 * pending.
	 */
	private void setStarting( boolean isStarting){
		mIsStarting = isStarting;
		sa.dbg("set video starting = "+isStarting);
	}
	
	/**
	 * Tick of the last open or stop-for-reopen, where 0 means unset. It drives the 500 ms
	 * duplicate window, the reopen delay in updateTex and the per-item play-time limit in
	 * update().
	 */
	private long mShowItemTick = 0;
	
	
	private RectF suv = new RectF(0,0,1,1);
	private McvVideoItem m_src = null;
	/**
	 * Limits resync seeks on a member to three per opened file; it is reset when a new file
	 * starts.
	 */
	private int m_resetSeekCount = 0;
	private int mLastShowItemNo = -1;
	/**
	 * showitem returns true at once, doing nothing, for this item number.
	 */
	public int mLockShowItemNo=-1;
	private sync.TCM_SyncCmd mTCM_syncCmd=null;
	/**
	 * Buffer into which outgoing sync video commands are serialised; sendSyncVideo sends head.len
	 * bytes of it.
	 */
	private byte[] m_sbuf=new byte[800];
	/**
	 * Item and offset in milliseconds to open once the texture exists. onPrepared seeks to
	 * startOffset and then sets it back to 0.
	 */
	private long startOffset = 0;
	private int startItemno = 0;
	private boolean mIsStarting = false;
	boolean mIsCompleted = false;
	/**
	 * Kept so each newly built texture receives the same setting.
	 */
	private int mNeedUpdateTexOnce = 0;
	
	/**
	 * Renders srctex into the renderer's shared FBO at the origin, sized to dest_rect but clamped
	 * to the FBO. It writes into out_suv the uv of that region within the FBO texture, with v
	 * flipped. It returns the FBO texture id, or 0 when suv is null or the FBO cannot begin. A
	 * use_portrait of 1 swaps the uv axes and draws a quad whose corner order is rotated by one.
	 */
	int converToFBOTex(int srctex,TGtRect dest_rect,TGtRect suv,TGtRect out_suv,int use_portrait,int blendmode){
		if( suv==null ){
			return 0;
		}		
		sa.glerr(201);
		EglRender render = g.getPlayer().getMcvRender();

		if( !render.beginFBO() ){
			return 0;
		}
		int fbotex = render.getFBOTexId();				
		// The clear value passed is 1 for blend mode 0 and 0 for any other mode.
		render.clearFBOScreen(false,blendmode==0?1.0f:0);	
		float w = dest_rect.width();
		float h = dest_rect.height();
		
		if( w > render.getFBOWidth()){
			w = render.getFBOWidth();
		}
		if( h > render.getFBOHeight()){
			h = render.getFBOHeight();
		}
		
		// du and dv turn pixel sizes into FBO uv. For a 1920x1080 FBO and a 960x540 draw, out_suv
		// becomes u 0..0.5, and v, after the flip, goes from 1 down to 0.5.
		float du = 1.0f/render.getFBOWidth();
		float dv = 1.0f/render.getFBOHeight();

		
		if( use_portrait==1 ){
			// Portrait swaps the destination width and height and exchanges suv's left/top and
			// right/bottom, so the later quad rotation lines the picture up with w by h.
			dest_convert.set(0, 0, h,w);			
			this.mTmpSuv.set(suv.top, suv.left, suv.bottom, suv.right);
			suv_convert.set(this.mTmpSuv);			
			sa.clampSuv01(suv_convert, dest_convert);
			if( dest_convert.right > render.getFBOWidth() ){
				dest_convert.right = render.getFBOWidth();
			}
			if( dest_convert.bottom > render.getFBOHeight() ){
				dest_convert.bottom = render.getFBOHeight();
			}
			mQuad.setWH(0, 0, w, h);
			mQuad.MovePoint(1);
			render.drawVideoQuad(srctex,mQuad.getPoint(), this.mTmpSuv, blendmode,mulcolor);		
			out_suv.set(0, 0,w,h);
			out_suv.mul(du, dv);			
			out_suv.top = 1-out_suv.top;
			out_suv.bottom = 1-out_suv.bottom;
		}else{			
			dest_convert.set(0,0,w,h);			
			suv_convert.set(suv);			
			sa.clampSuv01(suv_convert, dest_convert);
			if( dest_convert.right > render.getFBOWidth() ){
				dest_convert.right = render.getFBOWidth();
			}
			if( dest_convert.bottom > render.getFBOHeight() ){
				dest_convert.bottom = render.getFBOHeight();
			}				
			render.drawVideoTex(srctex, dest_convert, suv_convert, blendmode, mulcolor);
			out_suv.set(0,0,w,h);			
			out_suv.mul(du, dv);					
			out_suv.top = 1-out_suv.top;
			out_suv.bottom = 1-out_suv.bottom;
		}			
		g.getFrameNo();
		render.endFBO();
		sa.glerr(202);
		return fbotex;
	}
	
	/**
	 * Same as the other converToFBOTex, but it renders into the given fbo and measures against
	 * that fbo's size. Width and height are not clamped in advance here, and the non-portrait
	 * out_suv is built from the clamped dest_convert.
	 */
	int converToFBOTex(EglFBO fbo,int srctex,TGtRect dest_rect,TGtRect suv,TGtRect out_suv,int use_portrait,int blendmode){
		if( suv==null ){
			return 0;
		}		
		sa.glerr(201);
		EglRender render = g.getPlayer().getMcvRender();

		if( !fbo.beginFBO() ){
			return 0;
		}		
		render.clearFBOScreen( false,blendmode==0?1.0f:0 );		
		int fbowidth = fbo.getFboWidth();
		int fboheight = fbo.getFboHeight();
		float w = dest_rect.width();
		float h = dest_rect.height();
		float du = 1.0f/fbowidth;
		float dv = 1.0f/fboheight;
		
		if( use_portrait==1 ){
			dest_convert.set(0, 0, h,w);			
			this.mTmpSuv.set(suv.top, suv.left, suv.bottom, suv.right);
			suv_convert.set(this.mTmpSuv);			
			sa.clampSuv01(suv_convert, dest_convert);
			if( dest_convert.right > fbowidth ){
				dest_convert.right = fbowidth;
			}
			if( dest_convert.bottom > fboheight ){
				dest_convert.bottom = fboheight;
			}
			mQuad.setWH(0, 0, w, h);
			mQuad.MovePoint(1);
			render.drawVideoQuad(srctex,mQuad.getPoint(), this.mTmpSuv, blendmode,mulcolor);		
			out_suv.set(0, 0,w,h);
			out_suv.mul(du, dv);			
			out_suv.top = 1-out_suv.top;
			out_suv.bottom = 1-out_suv.bottom;
		}else{			
			dest_convert.set(0,0,w,h);			
			suv_convert.set(suv);			
			sa.clampSuv01(suv_convert, dest_convert);
			if( dest_convert.right > fbo.getFboWidth() ){
				dest_convert.right = fbo.getFboWidth();
			}
			if( dest_convert.bottom > fbo.getFboHeight() ){
				dest_convert.bottom = fbo.getFboHeight();
			}			
			render.drawVideoTex(srctex, dest_convert, suv_convert, blendmode, mulcolor);
			out_suv.set(0,0,dest_convert.width(),dest_convert.height());
			out_suv.mul(du, dv);					
			out_suv.top = 1-out_suv.top;
			out_suv.bottom = 1-out_suv.bottom;
		}			
		fbo.endFBO();
		sa.glerr(202);
		return fbo.getFBOTexId();
	}
	
		
	/**
	 * Draws the named mask object into the mcv FBO, copies the video into the renderer FBO, then
	 * draws the video through the mask texture over the mask's area. Nothing is drawn when the
	 * object is missing, when the mcv FBO is already bound, when it cannot be created, when the
	 * video copy fails, or when the mask object is not visible.
	 */
	void drawWithMsk(String mskObj,int mskmode,int srctex,TGtRect dest_rect,TGtRect suv,int use_portrait,int blendmode){				
		EglRender render = g.getPlayer().getMcvRender();
		McvObj obj = parentPage.FindObjByName(mskObj);
		if( obj==null ){
			return;
		}
		// The mcv FBO is shared. Starting another pass on it while it is bound would overwrite
		// that pass, so the video is skipped instead.
		if( mcv.getFBO()!=null && mcv.getFBO().isInFBO() ){
			return;
		}
		if( mcv.getFBO() ==null ){
			mcv.initMcvFBO();
		}		
		if( mcv.getFBO() ==null ){	//can not do it
			return;
		}
		// The mask object is drawn with mskDrawOffset in place of the current offset, and the
		// current offset is put back after the FBO pass.
		LedSet.TDrawOffset off = mcv.getOffset();
		if(mskDrawOffset==null){
			mskDrawOffset = new LedSet.TDrawOffset();
		}
		mcv.setOffset(mskDrawOffset);
		mcv.getFBO().beginFBO();		
		mcv.getFBO().clearFBOScreen();
		// mIsOutMsk is false only while the object draws into the FBO, and it is left true
		// afterwards.
		obj.mIsOutMsk=false;
		parentPage.drawobj(obj);		
		obj.mIsOutMsk=true;
		g.getFrameNo();
		mcv.getFBO().endFBO();		
		mcv.setOffset(off);
		if( !obj.isVisible() )
			return;		
		int msktex = mcv.getFBO().getFBOTexId();

		TGtRect rect = mTmpRect2;
		// The mask area is the object's cutrect when it has one, otherwise its bounds. It is used
		// both as the destination and, scaled by the FBO size with v flipped by insy1, as the mask
		// uv.
		if(obj.cutrect!=null){
			mskSuv.set(obj.cutrect);
			rect.set(obj.cutrect);
		}else{
			mskSuv.setWH(obj.left, obj.top, obj.width, obj.height );
			rect.set(mskSuv);
		}
		
		float du = 1.0f/mcv.getFBO().getFboWidth();
		float dv = 1.0f/mcv.getFBO().getFboHeight();
		mskSuv.mul(du, dv);			
		mskSuv.insy1();

		TGtRect srcsuv = mTmpSuv;
		int vtex = converToFBOTex(srctex,dest_rect,suv,srcsuv,use_portrait,blendmode);
		if(vtex==0){
			return;
		}				
		getCanvas().setClipRect(null);
		// The R-type modes set the first flag and the two inverted modes set the second flag; the
		// last argument fixes the blend mode at 3.
		getCanvas().drawMsk(vtex, rect, srcsuv,msktex, mskSuv, 1.0f, mskmode==MSK_R||mskmode==MSK_INVR,(mskmode==MSK_INVALPHA||mskmode==MSK_INVR) ,3);
	}
	
	
	/**
	 * Draws srctex over dest_rect. The mode is 0 when everything is opaque and 3 when the item
	 * alpha, box alpha or multiplied colour is translucent; a nonzero item blend mode replaces
	 * either. It then takes the first matching path: 3D projection through an FBO, mask, blur,
	 * portrait quads, u beyond 0..1 tiling, reversed u, right-angle rotation, or a plain
	 * rectangle. The green-key colour is set for the call and cleared in finally.
	 */
	public void drawVideo(int srctex, TGtRect dest_rect, TGtRect suv, int use_portrait, float angle,int mskmode,String mskObj ){
		if( suv==null )
			return;
		// When a parent object exists, its colour replaces the box's own colour.
		int tmpmulcolor = mulcolor;
		if( this.parentObj!=null )
			tmpmulcolor = parentObj.mulcolor;
		
		if( this.m_src.alpha==0 || this.alpha == 0 )
			return;
		int mode;
		if( m_src!=null && m_src.alpha!=1.0f ){
			tmpmulcolor = DrawUtils.SetColorAlpha(tmpmulcolor, (int)(m_src.alpha*255));
			mode = 3;
		}else{
			if(alpha==1.0f){
				mode = 0;
			}else{
				tmpmulcolor = DrawUtils.SetColorAlpha(tmpmulcolor, (int)(this.alpha*255));
				mode = 3;
			}
		}	
		if( Color.alpha(tmpmulcolor)<255 ){
			mode = 3;
		}
		if( m_src!=null ){
			int tmpmode = m_src.getBlendMode();
			if( tmpmode!=0 ){
				mode = tmpmode;
			}
		}
		

		try{
			g.getPlayer().getMcvRender().mGreenKeyColor = this.m_src.keycolor;
			// Projection draws use the item blend mode directly, not the computed mode. proj3d and
			// proj3d2 are indexes counted from 1, with 0 meaning off.
			if( this.proj3d!=0 || this.proj3d2!=0 ){
				int blendmode=0;
				if( this.m_src!=null )
					blendmode = this.m_src.getBlendMode();
				int vtex = converToFBOTex(srctex, dest_rect, suv, this.mTmpSuv,use_portrait,blendmode);
				if(vtex==0){
					return;
				}			
				if(this.proj3d!=0){
					g.getPlayer();
					McvPlayer.mMcBoxMgr.drawMcv3DProj(vtex, this.mTmpSuv, blendmode,1, this.proj3d-1);					
				}
				if(this.proj3d2!=0){
					g.getPlayer();
					McvPlayer.mMcBoxMgr.drawMcv3DProj(vtex, this.mTmpSuv, blendmode,1, this.proj3d2-1);
				}					
				return;
			}
			if(mskmode!=MSK_NULL){
				drawWithMsk(mskObj,mskmode,srctex, dest_rect, suv,use_portrait,mode);
				return;
			}
			
			if( blurmode!=0 ){
				int blendmode = 0;
				if( m_src!=null )
					blendmode = m_src.getBlendMode();
				int vtex = converToFBOTex(srctex, dest_rect, suv, this.mTmpSuv,use_portrait,blendmode);
				if(vtex==0){
					return;
				}			
				float usedblur = blur;
				// When the output is scaled up by sx, blur grows by half of the extra scale: with
				// sx 3, a blur of 4 becomes 4*(1+1) = 8.
				if( getMcv().m_offset.sx>1 ){
					usedblur = blur*(1+(getMcv().m_offset.sx-1)/2.0f);
				}
				TGtRect rect1 = null;
				if( this.blurrect==null ){
					rect1 = mTmpRect1;
					rect1.set(left,top,width,height);					
				}else{
					rect1 = mTmpRect1;
					rect1.set(blurrect);
				}
				getCanvas().getOutRect(rect1);
				g.getPlayer().getMcvRender().setDrawBlur(usedblur, this.blurmode, rect1);	
				TGtRect rect2 = mTmpRect2;
				rect2.setWH(left,top,width,height);
				getCanvas().drawRect(vtex, rect2, mTmpSuv, mode); 
				g.getPlayer().getMcvRender().closeDrawBlur();	
				return;
			}
	
			// Portrait values 1 and 2 rotate the quad's corner order by 1 or 3 places, so the
			// stored picture is turned before drawing.
			if( use_portrait==1 ){
				mQuad.setWH(dest_rect.left, dest_rect.top, dest_rect.width() ,dest_rect.height() );
				mQuad.MovePoint(1);
				getCanvas().drawVideoQuad(srctex,mQuad, suv,mode,tmpmulcolor);
			}else if(use_portrait==2){
				mQuad.setWH(dest_rect.left, dest_rect.top, dest_rect.width() ,dest_rect.height() );
				mQuad.MovePoint(3);
				getCanvas().drawVideoQuad(srctex,mQuad, suv,mode,tmpmulcolor);
			}else{					
				// A suv spanning more than one u period is drawn as separate pieces: a leading
				// partial piece, whole periods, then a trailing piece. width is the pixel size of
				// one period; for 400 px over a u span of 0.5..2.5 it is 200, so the leading piece
				// 0.5..1 covers 100 px.
				if( suv.isStdU()==false && suv.right>=suv.left ){
					//u超出0~1时分段平铺绘制
					TGtRect drect = this.mTmpRect2;
					TGtRect srect = this.mTmpSuv;
					TGtRect rrect = this.mTmpSuv2;
					float width=dest_rect.width()/suv.width();
					int tmpu = 0;
					boolean isTile = false;
					if( m_tileu==1 ){
						// tmpu starts from the parity of the unwrapped scroll, so the alternate
						// flipped periods stay attached to the same periods as the texture
						// scrolls.
						tmpu = (long)m_moveu1%2==1?1:0;
						isTile = true;
					}

					srect.set(suv);
					drect.set(dest_rect);
						
					float dw = dest_rect.width();					
					// The integer part of left is removed from both ends so the walk starts inside
					// the first period. u3 is the end it must reach.
					int ii=(int) srect.left;
					srect.left -= ii;
					srect.right -= ii;
					float u1 = srect.width();
					float u2 =srect.left;
					float u3 = srect.right;
					
					rrect.set(srect);
					if( u2>0.0f ){
						rrect.left=u2;rrect.right=1;
						if( rrect.right>u3 )
							rrect.right=u3;						
						rrect.clamp();
						drect.left = dest_rect.left;
						u1 = rrect.width();
						drect.right = drect.left+ u1*width;
						
						if( isTile ){
							if(tmpu!=0){
								rrect.insx1();
							}
							tmpu ^= 1;
						}
						getCanvas().drawVideoTex(srctex, drect, rrect, mode, tmpmulcolor);
						srect.left+=u1;
						drect.left=drect.right;						
					}				
					// Each loop pass draws one whole period across width pixels and advances both
					// the u cursor and the screen cursor.
					while((srect.left+1)<=u3){
						rrect.left=srect.left;rrect.right=rrect.left+1;
						rrect.clamp();
						u1 = rrect.width();
						drect.right=drect.left+width;
						if( isTile ){
							if(tmpu!=0){
								rrect.insx1();
							}
							tmpu ^= 1;
						}
						getCanvas().drawVideoTex(srctex, drect, rrect, mode, tmpmulcolor);						
						srect.left+=u1;
						drect.left=drect.right;
					}

					// The last piece always ends exactly at dest_rect.right, which takes up any
					// rounding left by the earlier pieces.
					if((srect.left+1)>u3){
						
						rrect.left=srect.left;rrect.right=u3;
						rrect.clamp();
						u1 = rrect.width();						
						if( isTile ){
							if(tmpu!=0){
								rrect.insx1();
							}						
						}
						drect.right=dest_rect.right;
						getCanvas().drawVideoTex(srctex, drect, rrect, mode, tmpmulcolor);						
						srect.left+=u1;
						drect.left=drect.right;
					
					}						
				}
				
				else if( suv.isStdU()==false && suv.left>suv.right ){
					
					// Mirror of the tiling path for a suv where left is greater than right.
					// suv.width() is negative, so width comes out positive, and each piece steps u
					// down by one period while moving right on screen.
					TGtRect drect = this.mTmpRect2;
					TGtRect srect = this.mTmpSuv;
					TGtRect rrect = this.mTmpSuv2;
					float width=-dest_rect.width()/suv.width();					
					srect.set(suv);
					drect.set(dest_rect);
					float dw = dest_rect.width();					
					srect.clamp();
					float u2 =srect.left;
					float u3 = srect.right;
					
					rrect.set(srect);
					if( u2>1 ){
						rrect.left=u2;rrect.right=1;
						if( rrect.right<u3 )
							rrect.right=u3;
						rrect.clamp();
						drect.left = dest_rect.left;
						float u1 = rrect.width();
						drect.right = drect.left+ Math.abs(rrect.width())*width;						
						getCanvas().drawVideoTex(srctex, drect, rrect, mode, tmpmulcolor);
						srect.left+=u1;
						drect.left=drect.right;						
					}				
					while((srect.left-1)>=u3){
						rrect.left=srect.left;rrect.right=rrect.left-1;
						rrect.clamp();
						float u1 = rrect.width();
						drect.right=drect.left+width;
						getCanvas().drawVideoTex(srctex, drect, rrect, mode, tmpmulcolor);						
						srect.left+=u1;
						drect.left=drect.right;
					}

					if((srect.left-1)<u3){						
						rrect.left=srect.left;rrect.right=u3;
						rrect.clamp();
						float u1 = rrect.width();	
						drect.right=dest_rect.right;
						getCanvas().drawVideoTex(srctex, drect, rrect, mode, tmpmulcolor);						
						srect.left+=u1;
						drect.left=drect.right;
					
					}						
				}
				
				else 
				if((int)angle!=0 && (int)angle%90==0 ){
					// Only nonzero whole multiples of 90 rotate the quad; any other angle draws
					// unrotated.
					mQuad.setWH(dest_rect.left, dest_rect.top, dest_rect.width() ,dest_rect.height() );
					mQuad.RotCW((int)angle);
					getCanvas().drawVideoQuad(srctex,mQuad, suv,mode,tmpmulcolor);
				}
				else
					getCanvas().drawVideoTex(srctex, dest_rect, suv, mode, tmpmulcolor );
			}
		}finally{
			// Clearing the key colour in finally keeps the green key from leaking into other
			// objects' draws, even after an early return.
			g.getPlayer().getMcvRender().mGreenKeyColor = 0;
		}
	}
	
	
	/**
	 * Quad variant used for outlist entries that carry quads. The alpha and blend choice matches
	 * the rectangle variant, except that mask video forces mode 3 and clipping is cleared. Both
	 * portrait branches draw the shared outquad with a rotated copy of the shared suvquad instead
	 * of the arguments.
	 */
	public void drawVideo(int srctex, TGtQuad dest_rect, TGtQuad suv, int use_portrait, float angle,int mskmode,String mskObj ){
		if( suv==null )
			return;
		int tmpmulcolor = mulcolor;
		if( this.parentObj!=null )
			tmpmulcolor = parentObj.mulcolor;
		
		if( this.m_src.alpha==0 || this.alpha == 0 )
			return;
		int mode;
		if( m_src!=null && m_src.alpha!=1.0f ){
			tmpmulcolor = DrawUtils.SetColorAlpha(tmpmulcolor, (int)(m_src.alpha*255));
			mode = 3;
		}else{
			if(alpha==1.0f){
				mode = 0;
			}else{
				tmpmulcolor = DrawUtils.SetColorAlpha(tmpmulcolor, (int)(this.alpha*255));
				mode = 3;
			}
		}	
		if( m_src!=null ){
			int tmpmode = m_src.getBlendMode();
			if( tmpmode!=0 ){
				mode = tmpmode;
			}
		}
		if( this.useMskVideo==1 ){
			mode = 3;
		}
		getCanvas().setClipRect(null);
		
		g.getPlayer().getMcvRender().mGreenKeyColor = this.m_src.keycolor;
		if( use_portrait==1 ){
			this.mQuad.set(suvquad);
			this.mQuad.MovePoint(3);
			getCanvas().drawVideoQuad(srctex,outquad, mQuad,mode,tmpmulcolor);
		}else if(use_portrait==2){
			this.mQuad.set(suvquad);
			this.mQuad.MovePoint(1);		
			getCanvas().drawVideoQuad(srctex,outquad, mQuad,mode,tmpmulcolor);
		}else{										
			if((int)angle!=0 && (int)angle%90==0 ){
				mQuad.set(outquad);
				mQuad.RotCW((int)angle);
				getCanvas().drawVideoQuad(srctex,mQuad, suv,mode,tmpmulcolor);
			}
			else
				getCanvas().drawVideoQuad(srctex, dest_rect, suv, mode, tmpmulcolor );
		}
		g.getPlayer().getMcvRender().mGreenKeyColor=0;
	}
	
	
	/**
	 * Draws onto a 3D quad with depth testing set by isZEnabled. When the low bit of the item
	 * drawtag is set, or blur is active, the video is first copied to an FBO, the quad corners are
	 * projected to canvas pixels, and a flat quad is drawn with optional blur. Otherwise the
	 * renderer receives the 3D corners, mvp, alpha and colour directly.
	 */
	public void drawVideo(int srctex, TGt3DQuad out3dQuad, TGtQuad suvQuad, float[] mvp, int use_portrait, float angle, int mskmode, String mskObj ){
		if( suvQuad==null )
			return;		
		EglRender render = g.getPlayer().getMcvRender();
		int tmpmulcolor = mulcolor;
		if( this.parentObj!=null )
			tmpmulcolor = parentObj.mulcolor;
		
		if( this.m_src.alpha==0 || this.alpha==0 )
			return;
		int mode;
		if( m_src!=null && m_src.alpha!=1.0f ){
			tmpmulcolor = DrawUtils.SetColorAlpha(tmpmulcolor, (int)(m_src.alpha*255));
			mode = 3;
		}else{
			if(alpha==1.0f){
				mode = 0;
			}else{
				tmpmulcolor = DrawUtils.SetColorAlpha(tmpmulcolor, (int)(this.alpha*255));
				mode = 3;
			}
		}	
		if( m_src!=null ){
			int tmpmode = m_src.getBlendMode();
			if( tmpmode!=0 ){
				mode = tmpmode;
			}
		}
		
		if( this.isZEnabled ){
			render.setZEnable(true);
		}else{
			render.setZEnable(false);
		}
		
		boolean isDraw3D = (this.m_src.drawtag&1)!=0;
		if( this.blurmode!=0 && this.blur>0 ){
			isDraw3D = true;
		}
		
		if( isDraw3D ){
			// The FBO copy takes the whole frame (uv 0..1) at box size. resetSuv then maps the
			// item's suv quad into the FBO's uv.
			this.mTmpRect1.set(0,0,width,height);	
			this.mTmpSuv2.set(0,0,1,1);
			int vtex = converToFBOTex(srctex, mTmpRect1, mTmpSuv2, this.mTmpSuv,0,mode);
			if(vtex==0)
				return;
	
			mTmpQuad2.set(suvQuad);			
			sm.resetSuv(mTmpQuad2, this.mTmpSuv);			
			float mvp2d[] = sm.getm1();
			if(mvp==null){
				Matrix.multiplyMM(mvp2d,0,render.getCamera().getProjectionMatrix(),0,
							render.getCamera().getViewMatrix(),0);
			}else{
				float view2d[] = sm.getm2();
				Matrix.multiplyMM(view2d,0,render.getCamera().getViewMatrix(),0,mvp,0);
				Matrix.multiplyMM(mvp2d,0,render.getCamera().getProjectionMatrix(),0,view2d,0);
			}
			// The matrix is projection*view, with mvp multiplied in when given. transformProj
			// yields device coordinates, and the next loop maps -1..1 to pixels with y flipped, so
			// x -1 goes to 0 and y +1 goes to the top row.
			for( int i=0;i<4;i++){ //投影到屏幕坐标
				sm.transformProj(mvp2d, out3dQuad.p[i], mTmp3DQuad1.p[i]);
				mQuad.p[i].x = mTmp3DQuad1.p[i].x;
				mQuad.p[i].y = mTmp3DQuad1.p[i].y;					
			}	
										
			for( int i=0;i<4;i++){
				mQuad.p[i].x = (mQuad.p[i].x+1)/2*render.mCanvasWidth;
				mQuad.p[i].y = render.mCanvasHeight-(mQuad.p[i].y+1)/2*render.mCanvasHeight;			
			}
			if( this.blurmode>0 && this.blur >0 ){				
				render.setDrawBlur(this.blur, mode);
			}
			render.drawQuad(vtex, mQuad, mTmpQuad2,mode,alpha,null);
			render.setDrawBlur(0, 0);
			return;
		}
				
		g.getPlayer().getMcvRender().mGreenKeyColor = this.m_src.keycolor;
		// On the direct 3D path, translucent or mask-video draws switch to mode 1.
		if( this.alpha<1.0f || this.useMskVideo==1 ){
			mode = 1;	
		}

		getCanvas().setClipRect(null);
		if( use_portrait==1 ){
			this.mQuad.set(suvquad);
			this.mQuad.MovePoint(3);		
			if( isDraw3D )
				render.draw3DQuad(srctex,out3dQuad.p,this.mQuad.p,mode,mvp,this.alpha,tmpmulcolor); 	
			else
				render.drawVideoQuad(srctex,out3dQuad.p,this.mQuad,mode,mvp,null,this.alpha,tmpmulcolor);
		}else if(use_portrait==2){
			this.mQuad.set(suvquad);
			this.mQuad.MovePoint(1);		
			if( isDraw3D )
				render.draw3DQuad(srctex,out3dQuad.p,this.mQuad.p,mode,mvp,this.alpha,tmpmulcolor); 	
			else
				render.drawVideoQuad(srctex,out3dQuad.p,this.mQuad,mode,mvp,null,this.alpha,tmpmulcolor);
		}else{		
			this.mQuad.set(suvquad);
			if( isDraw3D )
				render.draw3DQuad(srctex,out3dQuad.p,this.mQuad.p,mode,mvp,this.alpha,tmpmulcolor); 															
			else
				render.drawVideoQuad(srctex,out3dQuad.p,this.mQuad,mode,mvp,null,this.alpha,tmpmulcolor);
		}				
		g.getPlayer().getMcvRender().mGreenKeyColor=0;
	}
	
	
	/**
	 * Converts item uv, given relative to the video picture, into uv of the decoder texture. This
	 * happens only where McvPlayer reports is3566, is3588 or is3128, or in the editor app. A
	 * texture sub-rectangle from getTexRect is used when present; otherwise the padded texture
	 * size rescales uv; without any texture size, dimensions that are not multiples of 16 are
	 * trimmed. The stag moveu scroll is applied here too.
	 */
	void repairSuv(TGtRect srcsuv){
		int videowidth = m_src.videowidth;
		int videoheight = m_src.videoheight;
		if( m_src.portrait==0 ){
			videowidth = m_src.videowidth;
			videoheight = m_src.videoheight;
		}else{
			videowidth = m_src.videoheight;
			videoheight = m_src.videowidth;			
		}
		int texw = mVideoTexture.getTexWidth();
		int texh = mVideoTexture.getTexHeight();
		if( McvPlayer.is3566() || McvPlayer.is3588() || McvPlayer.is3128() || g.isInEditApp() ){ //纹理尺寸与视频尺寸不一致时修正uv
			TGtRect ur = mVideoTexture.getTexRect();
			// Example: sub-rectangle 0,0..1920,1080 inside a 1920x1088 texture maps v 1 to
			// 1080/1088, while u 1 stays at 1.
			if( ur!=null && texw!=0 ){
				srcsuv.left = ur.left+srcsuv.left*ur.width();
				srcsuv.top = ur.top+srcsuv.top*ur.height();
				srcsuv.right = ur.left+srcsuv.right*ur.width();
				srcsuv.bottom = ur.top+srcsuv.bottom*ur.height();			
				srcsuv.mul(1.0f/texw, 1.0f/texh);				
			}else if(texw!=0){
				boolean isbadle = false;
				// For very wide textures at least 4 rows taller than the video (3440 and wider for
				// hevc), the uv is replaced by the band starting 4 rows down with the video's
				// height. The scaling that follows then applies to that band.
				if( videowidth>=3800 && texw>=3840 && texh>=videoheight+4 ){
					isbadle = true;
				}
				if( videowidth>=3400 && texw>=3440 && texh>=videoheight+4 && m_src.videoFmt.contains("hevc") ){
					isbadle = true;
				}
				if(isbadle){
					srcsuv.setWH(0, 4/(float)texh, 1.0f, videoheight/(float)texh);
				}
				
				if( texw!=videowidth ){
					srcsuv.mul((videowidth-1)/(float)texw,1);
				}
				
				if( texh!=videoheight ){
					srcsuv.mul(1,(videoheight-1)/(float)texh);
				}
				
			}else{
				// Example: a height of 1080 has remainder 8, so v is scaled by 1072/1080. A width
				// of 1922 has remainder 2, which becomes 18 after adding 16, so u is scaled by
				// 1904/1922.
				if( videoheight%16!=0 ){
					int vv = videoheight%16;
					srcsuv.mul(1,(videoheight-vv)/(float)videoheight);		
				}
				if( videowidth%16!=0 ){
					int uu = videowidth%16;
					if( uu<8 )
						uu += 16;
					srcsuv.mul((videowidth-uu)/(float)videowidth,1);
				}

			}
			// moveu scrolls u by that amount on every call, which means every drawn frame. m_moveu
			// is wrapped with floor, so steps of 0.3 give 0.3, 0.6, 0.9, 0.2, while m_moveu1 keeps
			// the unwrapped total.
			if( this.stag.length()>0 ){
				if( stag.contains("moveu") ){
					float u = UDPHelper.getFloat(stag, "moveu");
					m_moveu += u;
					m_moveu1 += u;
					m_moveu -= Math.floor(m_moveu);
					srcsuv.move(m_moveu,0);
				}
				this.m_tileu = UDPHelper.getInt(stag, "tile");			
			}
		}
	}
	
	/**
	 * Quad version of repairSuv with the same platform and size rules. The difference is that a
	 * "badtopline" stag shrinks v by one more 4-row band and shifts it 4 rows down; no moveu
	 * scrolling happens here.
	 */
	void repairSuv(TGtQuad srcsuv){
		int videowidth = m_src.videowidth;
		int videoheight = m_src.videoheight;
		if( m_src.portrait==0 ){
			videowidth = m_src.videowidth;
			videoheight = m_src.videoheight;
		}else{
			videowidth = m_src.videoheight;
			videoheight = m_src.videowidth;			
		}
		int texw = mVideoTexture.getTexWidth();
		int texh = mVideoTexture.getTexHeight();
		if( McvPlayer.is3566() || McvPlayer.is3588() || McvPlayer.is3128() || g.isInEditApp() ){ //纹理尺寸与视频尺寸不一致时修正uv
			TGtRect ur = mVideoTexture.getTexRect();
			if( ur!=null && texw!=0 ){
				for( int i=0;i<srcsuv.p.length;i++ ){
					srcsuv.p[i].x = ur.left+srcsuv.p[i].x*ur.width();
					srcsuv.p[i].y = ur.top+srcsuv.p[i].y*ur.height();		
				}
				srcsuv.mul(1.0f/texw, 1.0f/texh);				
			}else if(texw!=0){
				boolean isbadle = false;
				if( videowidth>=3800 && texw>=3840 && texh>=videoheight+4 ){
					isbadle = true;
				}
				if( videowidth>=3400 && texw>=3440 && texh>=videoheight+4 && m_src.videoFmt.contains("hevc") ){
					isbadle = true;
				}
				if(isbadle){
					srcsuv.setWH(0, 4/(float)texh, 1.0f, videoheight/(float)texh);
				}
				
				if( texw!=videowidth ){
					srcsuv.mul((videowidth-1)/(float)texw,1);
				}
				
				if(stag.contains("badtopline")){					
					srcsuv.mul(1,(videoheight-1)/(float)texh-4/(float)texh);
					srcsuv.move(0, 4/(float)texh);
				}else{				
					if( texh!=videoheight ){
						srcsuv.mul(1,(videoheight-1)/(float)texh);
					}
				}
				
			}else{
				if( videoheight%16!=0 ){
					int vv = videoheight%16;
					srcsuv.mul(1,(videoheight-vv)/(float)videoheight);		
				}
				if( videowidth%16!=0 ){
					int uu = videowidth%16;
					if( uu<8 )
						uu += 16;
					srcsuv.mul((videowidth-uu)/(float)videowidth,1);
				}
			}
			
		}
	}
	
	
	/**
	 * Per-frame draw of one texture. It refreshes the texture once per frame, fills the output
	 * FBO, computes the fade alpha, and derives the uv. It then draws each entry of an output
	 * list, or a single 3D quad, or a single rectangle with optional aspect fitting or tiling. The
	 * clip is set to cutrect and cleared at the end.
	 */
	public void drawTexture(McvVideoTexture ft){
		if( ft==null )
			return;
		// The refresh depends on mVideoTexture existing, not on ft, and is skipped while a preview
		// is being drawn.
		if( mVideoTexture!=null ){
			if( !g.getPlayer().isDrawPreview() ){
				if( mLastUpdateFrameNo !=g.getFrameNo() ){
					mLastUpdateFrameNo = g.getFrameNo();
					ft.updateTexture();
				}	
			}
		}
		
		// With delayhide set, nothing is drawn during the pause between repeats.
		if( m_src.delayhide!=0 ){
			if( mVideoTexture.isInRepeatDelay() )
				return;			
		}
		if( outtex==1 ){
			if( g.getPlayer().getMcvRender().mInCreateShadowMap)
				return;
			createOutTex();			
		}
		
		if( hide!=0 )
			return;
		if( this.width==0 || this.height==0 )
			return;
		if( this.m_src==null )
			return;
		int texId = ft.getTextureId();
		// alpha0 is the base alpha and the box is hidden for the first 30 ms. Example: with fadein
		// 2 s at 500 ms, alpha is 0.25*alpha0. With fadeout 1 s, total 10000 and position 9600,
		// alpha is 0.4*alpha0.
		if( m_src.fadein>0 || m_src.fadeout>0 ){
			m_src.alpha = m_src.alpha0;
			if( mVideoTexture !=null ){
				int total = mVideoTexture.getPlayTimeMs();
				int cur = mVideoTexture.getCurTexPositionMs();
				if( cur<30 )
					m_src.alpha = 0;
				else if( total>=0 ){
					if( m_src.fadein>0 && cur<m_src.fadein*1000 ){
						float tv = cur*0.001f/m_src.fadein;
						if( tv>1 )
							tv = 1;
						m_src.alpha = m_src.alpha0*tv;
					}
					if( m_src.fadeout>0 ){
						// While fadeout is set and the length is still 0, the item stays hidden.
						if( total==0 ){
							m_src.alpha = 0;
						}else
						if( cur+m_src.fadeout*1000>total ){
							float tv = (total-cur)*0.001f/m_src.fadeout;
							if( tv<0 )
								tv = 0;
							m_src.alpha = m_src.alpha0*tv;
						}
					}
				}
				if( m_src.alpha==0 )
					return;
			}			
		}

		suv2.set(m_src.u1, m_src.v1, m_src.u2, m_src.v2 );
		int va_width = m_src.videowidth;
		int va_height = m_src.videoheight;
		if( m_src.portrait==0 ){
			va_width = m_src.videowidth;
			va_height = m_src.videoheight;
		}else{
			va_width = m_src.videoheight;
			va_height = m_src.videowidth;			
		}
		ArrayList<McvVideoItem.TOutRect> outlist = m_src.outlist;
		McvVideoItem voutitem = g.getPlayer().getVoutItem();
		// An item without its own outlist falls back to the outlist of the player's vout item.
		if( outlist==null && voutitem!=null && voutitem.outlist!=null ){
			outlist = voutitem.outlist;
		}
		{
			// The uv is fitted to the aspect ratio only for a plain rectangle: scale type other
			// than 1, known size, no explicit uv, no outlist and no 3D quad.
			if( m_src.scaletype!=1 
				&& m_src.videowidth!=0
				&& m_src.isSuv()==false
				&& outlist == null				
				&& this.quad3d==null){
				scaleSuv(m_src.scaletype,va_width,va_height,this.width,this.height,suv2);
			}
		}
		// The clip rectangle applies to every draw below and is cleared again at the end of the
		// method.
		getCanvas().setClipRect(cutrect);
	    mOutRect.setWH(left, top, width, height);
	    int use_portrait = 0;
	    if( m_src!=null)
	    	use_portrait = m_src.portrait;
		    
	    // Each output entry picks a draw form: the shadow quad while the shadow map is being
	    // built, a 3D quad, a 2D quad, or a plain rectangle. An entry's nonzero mulcolor replaces
	    // the box colour for that entry only, and the box colour is restored after the loop.
	    if( outlist!=null ){
	    	int oldmulcolor = mulcolor;
	    	for( int ii=0;ii<outlist.size();ii++ ){
	    		McvVideoItem.TOutRect orect = outlist.get(ii);	
	    		if( orect.mulcolor==0 ){
	    			mulcolor = oldmulcolor;
	    		}else{
	    			mulcolor = orect.mulcolor;
	    		}
    			if( orect.suvquad!=null || orect.outquad!=null || orect.out3dQuad!=null){

    				if( orect.suvquad==null ){
    					suvquad.set(orect.suv);
    				}else{
    					suvquad.set(orect.suvquad);
    				}
    				repairSuv(suvquad);
    				if ( g.getPlayer().getMcvRender().isInCreateShadowMap() && orect.shadowQuad!=null ){
    					outquad3d.set(orect.shadowQuad);
    					checkPos3DShadow(outquad3d);
    					drawVideo(texId, outquad3d, suvquad, null,use_portrait,orect.angle,orect.mskmode,orect.mskobj);	
    				} else if( orect.out3dQuad!=null ){
    					outquad3d.set(orect.out3dQuad);    					
    					checkPos3D(outquad3d);
    					if( quad3d_forward!=0){
    						McBoxMgr.resizeQuadByCamera( outquad3d, quad3d_forward, null);    						
    					}
    					drawVideo(texId, outquad3d, suvquad, null,use_portrait,orect.angle,orect.mskmode,orect.mskobj);	
    				}else{		    				
	    				if( orect.outquad==null ){
	    					outquad.set(orect.out);
	    				}else{
	    					outquad.set(orect.outquad);
	    				}
		    			drawVideo(texId, outquad, suvquad, use_portrait,orect.angle,orect.mskmode,orect.mskobj);
	    			}
	    		}else{
					suv2.set(orect.suv);
					repairSuv(suv2);
		    			    		
		    		drawVideo(texId, orect.out, suv2, use_portrait,orect.angle,orect.mskmode,orect.mskobj);
	    		}
	    	}
	    	mulcolor = oldmulcolor;
	    }else{    	
	    	if( this.quad3d!=null ){
	    		outquad3d.set(this.quad3d);
	    		checkPos3D(outquad3d);
	    		// With autosize, the quad is resized to the video using the layout's gravity and
	    		// padding; otherwise scale type 4 reshapes the quad and the other non-1 types crop
	    		// the uv.
	    		if( this.layoutPara!=null && this.layoutPara.autosize==1){
	    			outquad3d.resizeBySrc(va_width, va_height, suv2,outquad3d, this.layoutPara.gravity, this.layoutPara.padx, this.layoutPara.pady);
	    		}else if( m_src.scaletype!=1 ){
	    			float w = outquad3d.getWidth();
	    			float h = outquad3d.getHeight();
	    			if( m_src.scaletype==4){
	    				scaleQuadBySuv(outquad3d,m_src.scaletype,va_width,va_height,suv2);
	    			}else{
	    				scaleSuv(m_src.scaletype,va_width,va_height,w,h,suv2);
	    			}
	    		}
	    		suvquad.set(suv2);
	    		repairSuv(suvquad);
	    		
	    		if( this.quad3d_forward!=0){
	    			McBoxMgr.resizeQuadByCamera( outquad3d, quad3d_forward, null);
	    		}
	    		drawVideo(texId, outquad3d, suvquad, null, use_portrait,0,mskmode,mskobj);	
	    	}else{
	    		repairSuv(suv2);
	    		// Scale types 0 and 4, or align 1, letterbox the video inside the box, but only
	    		// once the texture reports a video width.
	    		boolean isResize = m_src.scaletype==0
	    				|| m_src.scaletype==4;	    		
	    		if( this.align==1 || isResize ){	    		
		    		if( ft.getVideoWidth()>0
		    				){
		    			// A tilecount above 1 splits the width into equal columns, each fitted and
		    			// centred. Example: box 1200x400 with 3 tiles of 400 and a 1920x1080 video
		    			// gives h2 = 400*1080/1920 = 225, so each tile is drawn 400x225 at y
		    			// offset 87.5.
		    			if( m_src.tilecount>1 ){
		    				int tilew = (int)this.width/m_src.tilecount;
		    				int h1 = tilew;
		    				int h2 = (int)this.height;
		    				if( this.height*va_width>h1*va_height ){
		    					h2 = h1*va_height/va_width;
		    				}else{
		    					h1 = h2*va_width/va_height;
		    				}
		    				int start_x = (int)left+(tilew-h1)/2;
		    				for( int i=0;i<m_src.tilecount;i++ ){
		    					mOutRect.setWH(start_x,top+(height-h2)/2,h1,h2);
		    					drawVideo(texId, mOutRect, suv2, use_portrait,angle,mskmode,mskobj);
		    					start_x += tilew;
		    				}
		    				return;
		    			}
		    			
						// Example: a 1920x1080 video in an 800x800 box satisfies 1920*800 >
						// 1080*800, so it is drawn 800x450 with a 175 px gap above. Integer
						// division truncates the sizes.
						int w1 = (int)width;
						int w2 = (int)height;
						if( va_width*height>va_height*width ){
							w1 = (int)width;
							w2 = w1*va_height/va_width;
						}else{
							w2 = (int)height;
							w1 = w2*va_width/va_height;
						}
						mOutRect.setWH(left+(width-w1)/2,top+(height-w2)/2,w1,w2);
	
		    		}
	    		}
		    	drawVideo(texId, mOutRect, suv2, use_portrait,angle,mskmode,mskobj);
				sa.glerr("2043");
	    	}
	    }
		getCanvas().setClipRect(null);
	}

	/**
	 * Applies animation scale, rotation and position, then parent 3D-layer sizing and camera
	 * facing, to a copy of the quad. The one-shot msize scale is used on the first call after it
	 * is set, because the flag is cleared here.
	 */
	void checkPos3D( TGt3DQuad q3d ){
		if( mIsAniPos ){								
			tmpscale1.set(mScale);
			if( mIsAniMsize ){
				mIsAniMsize = false;
				tmpscale1.mul(mAniMsize, mAniMsize, mAniMsize);
			}
			q3d.trans(tmpscale1, this.mRot, mPos);					
		}			
		if( this.parent3DLayer!=null && parent3DLayer.vsize!=null && parent3DLayer.vpos!=null ){
			McBoxMgr.resizeQuadByVSize( q3d,parent3DLayer.vsize,parent3DLayer.vpos,layoutPara,this.quad3d_forward,quad3d_center_gravity);
		}
		if( this.quad3d_forward!=0){
			McBoxMgr.resizeQuadByCamera( q3d, quad3d_forward, null);
		}
	}
	
	/**
	 * Shadow version of checkPos3D. It uses no msize scale and no camera facing, and the layer
	 * resize gets no forward or gravity values.
	 */
	void checkPos3DShadow( TGt3DQuad q3d ){
		if( mIsAniPos ){								
			q3d.trans(mScale, this.mRot, mPos);					
		}			
		if( this.parent3DLayer!=null && parent3DLayer.vsize!=null && parent3DLayer.vpos!=null ){
			McBoxMgr.resizeQuadByVSize( q3d,parent3DLayer.vsize,parent3DLayer.vpos,layoutPara,0,null);
		}
	}
	
	//按输出区域比例调整suv
	void scaleSuv(int scaletype,float videowidth, float videoheight, float width, float height,TGtRect suv2){
		// Only scale type 2 does anything, and only when suv spans 0..1. The uv is then cropped so
		// the video fills the output, with the excess cut evenly. Example: 1920x1080 into
		// 1000x1000 gives h3 = 1080/1920 = 0.5625, so u runs 0.219..0.781.
		float w2 = suv2.width();
		float u2 = suv2.height();
		float w22 = w2*videowidth;
		float u22 = u2*videoheight;
		float left = suv2.left;
		float top = suv2.top;
		switch(m_src.scaletype){
		case 2:
		{
			if( !suv2.is01() )
				break;
			float srcratio = w22/u22;
			float outratio = width/height;
			float h3= 1;
			float w3 =1;
			if( srcratio>outratio ){
				h3 = outratio*(u22/w22);
				w3 = 1;
			}else{
				w3=  (height/width)*srcratio;
				h3=1;
			}
			float vv = (1-h3)/2;
			float uu = (1-w3)/2;
			if( m_src.portrait!=0  ){
				suv2.setWH(uu,vv,w3,h3 );	
				suv2.mul(u2, w2);
				suv2.move(top, left);			
			}
			else{
				suv2.setWH(vv,uu,h3,w3 );
				suv2.mul(w2, u2);
				suv2.move(left, top);
			}	
		}
		break;
		}
	}
	
	/**
	 * Only type 4 changes anything: it shrinks the 3D quad about its centre to the video's aspect,
	 * keeping the edge directions. Example: a 4x4 quad with a 1920x1080 video keeps width 4 and
	 * gets height 1080*4/1920 = 2.25.
	 */
	void scaleQuadBySuv(TGt3DQuad out3d,int scaletype,float videowidth, float videoheight, TGtRect suv){		
		switch(scaletype){
		case 4:
		{
			float w1 = out3d.getWidth();
			float u1 = out3d.getHeight();
			// Every scratch position taken with getP must come between beginGetP and endGetP.
			sm.beginGetP();
			TGtPos cp = sm.getP();
			out3d.getCenterPos(cp);
			float w2 = suv.width();
			float u2 = suv.height();
			float w22 = w2*videowidth;
			float u22 = u2*videoheight;
			float left = suv.left;
			float top = suv.top;			
			
			float ratio3d = w1/u1;
			float ratio_video = w22/u22;
			
			float outw = w1;
			float outu = u1;
			if( ratio_video>ratio3d ){				
				outu = u22*w1/w22;				
			}else{
				outw = w22*u1/u22;				
			}
			// Half the width along p0→p1 and half the height along p3→p0 give the new corners
			// around cp.
			TGtPos vecXDir = sm.getP();
			vecXDir.set(out3d.p[1]);
			vecXDir.sub(out3d.p[0]);
			vecXDir.normalize();
			vecXDir.mul(outw/2);
			TGtPos vecYDir = sm.getP();
			vecYDir.set(out3d.p[0]);
			vecYDir.sub(out3d.p[3]);
			vecYDir.normalize();
			vecYDir.mul(outu/2);
									
			out3d.setWH(outw, outu, cp, vecXDir, vecYDir);
			sm.endGetP();			
		}			
		break;
		}
	}
	
	

	
	/**
	 * With frame animations, drawing goes through drawFrameAni, which calls draw1 for each
	 * animation that is not hidden. Otherwise the box's hidden state is checked first.
	 */
	@Override
	public void draw(){
		if( anilist!=null && anilist.size()>0 ){
			drawFrameAni();
		}else{
			if( isHide() )
				return;
			draw1();
		}
	}
	
	
	/**
	 * Loads the cover and light textures once, binds the mask-video alpha or the cover texture,
	 * sets depth state, draws mVideoTexture, then restores the renderer state. Videotype 2 items
	 * draw mevideo directly. A stag containing norecvshadow turns shadows off for the call, and
	 * every later return restores mShadowMode.
	 */
	void draw1(){
		if( m_src == null )
			return;
		updateByPath();
		if( m_src.videotype==2 ){
			drawTexture(mevideo);
			return;
		}

		EglRender render = g.getPlayer().getMcvRender();
		int oldshadow = render.mShadowMode;
		if( oldshadow>0 && this.stag.length()>0 && stag.indexOf("norecvshadow")>=0 ){
			render.mShadowMode = 0;
		}
		if( coverimage.length()>0 && this.mCorverTexId==0 ){
			String cimage = getMediaFile( coverimage,getMcv().getDir());
			this.mCorverTexId = g.getEglHelper().createTextureByBmp(cimage);
		}		
		
		if( this.quad3d_lighttex.length()>0
				&& mLightTexId ==0 ){
			String limage = getMediaFile( this.quad3d_lighttex ,getMcv().getDir());
			mLightTexId = g.getEglHelper().createTextureByBmp(limage);
		}
		if( mVideoTexture!=null ){
			boolean isset = false;
			// With mask video, nothing is drawn until the companion box has a texture with a
			// nonzero id.
			if( this.useMskVideo==1 && mskVideoList.size()>0 ){
				if( this.mskVideoList.get(0).mVideoTexture==null ){
					render.mShadowMode = oldshadow;
					return;
				}
				int texid = this.mskVideoList.get(0).mVideoTexture.getTextureId();
				if( texid==0 ){
					render.mShadowMode = oldshadow;
					return;				
				}
				render.setVideoAlphaTex(texid,m_src.addBackColor,mCorverTexId);
				isset = true;
			}else if( mCorverTexId!=0 ){
				render.setVideoAlphaTex(0,0,mCorverTexId);
				isset = true;
			}
			
			render.setLightTex(this.mLightTexId);
			// Depth test and write are turned on for z-enabled boxes and during shadow-map
			// building; otherwise depth is disabled for the draw. The matching flag is reset
			// afterwards.
			if(isZEnabled ||render.isInCreateShadowMap()){
				render.setZEnable(true);	
				render.setDisableZ(false);	
			}
			else{
				render.setZEnable(false);
				render.setDisableZ(true);	
			}
			drawTexture(mVideoTexture);
			if(isZEnabled||render.isInCreateShadowMap()){
				render.setZEnable(false);		
			}else{
				render.setDisableZ(false);				
			}
			
			g.getPlayer().getMcvRender().setLightTex(0);
			if( isset){
				g.getPlayer().getMcvRender().setVideoAlphaTex(0,0,0);			
			}			
		}
		getCanvas().setClipRect(null);
		render.mShadowMode = oldshadow;
		
		// In the editor, a playing texture is paused whenever the mcv is paused, which catches
		// textures that started after the pause.
		if( g.isInEdit() ){
			if( mVideoTexture!=null
				&& mcv.isPause() ){
				if( mVideoTexture.isTexOk() && !mVideoTexture.isPause() ){
					sa.dbg("found video needpause");
					pause();
				}
			}
		}
	}
	
	/**
	 * Stall-detection state used by checkVideoDown.
	 */
	int m_lastPosition = -1;
	long m_lastCheckPosTick = 0; //上次检查进度的时间。
	int m_checkPosState = 0; //0:进度在变化 1:进度停止
	long m_lastStopTick = 0;//上次进度没改变时开始的tick
	String m_lastfile = "";//上次播放的文件
	int m_lastSeekPos = 0;
	
	/**
	 * Runs every update. It applies a pending nextitemno or, outside member mode, checks for a
	 * stall; drops a dead texture; and enforces the item's play-time limit. A finished item moves
	 * on to curitemno+1, and past the last item play end is reported and nextitemno wraps to 0. A
	 * repeating texture that finishes by itself only reports play end.
	 */
	@Override
	public void update(){
		long tick = sa.GetTickCount();
		if( nextitemno>=0 && nextitemno<videolist.size() ){
			sa.ps("d9:set curno ="+nextitemno);
			startItem( nextitemno );
			nextitemno = -1;		
		}else if( g.ismember()==false ){
			checkVideoDown(tick);
		}
		if( videolist.size()==0 ){
			setPlayEnd(true);
		}

		if( m_src==null || m_src.videotype!=2 ){
			if( mVideoTexture!=null && mVideoTexture.isDead() ){
				sa.prt("Found Video dead 2 !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! ");
				mVideoTexture.release();
				mVideoTexture = null;
				mIsFinish = true;
			}
		}
		int needplaytime = 0;
		boolean isFinish2 = false;
		if( curitemno>=0
				&& curitemno<videolist.size() 
				&& g.ismember()==false ){
			McvVideoItem tmpitem = videolist.get(curitemno);
			needplaytime = tmpitem.needplaytime;
			// Looping URL items without a limit get 60 s, so a stream that never completes still
			// moves on.
			if( mcv.isLoopPlaying && sa.isUrlFile(tmpitem.file) && needplaytime==0 ){
				needplaytime = 60;
			}
			if( tmpitem!=null && needplaytime>0){
				if( mShowItemTick!=0 && tick-mShowItemTick>needplaytime*1000 ){
					sa.ps("found video need playtime end!");
					mIsFinish = true;
					isFinish2 = true;
				}
			}
		}
		if( mIsFinish 
			|| isFinish2 ){//播放结束
			mIsFinish = false;
			if( m_src!=null && m_src.videotype==2 && mevideo!=null ){
				mevideo.stop();
			}
			if( this.isUpdateSelf() ){
				if( mVideoTexture!=null 
						&& mVideoTexture.isRepeat()
						&& isFinish2==false	){
					this.setPlayEnd(true);
				}else if( !g.isInEdit() ){
					sa.ps("set next");
					// Outside the editor only; in the editor a finished item stays current.
					this.nextitemno = this.curitemno+1;
					if( nextitemno>=videolist.size() ){
						this.setPlayEnd(true);	
						this.nextitemno = 0;
					}
				}
			}
		}	
	}
	
	//播放进度长时间不变时,按视频掉线处理
	void checkVideoDown(long tick){
		// Samples the position every 3 s. An unchanged position that is not -1 first marks when
		// the stall began; a later sample more than 10 s plus m_seekDeltaTime after that calls
		// onVideoDown. With no seek delay, a stall first seen at tick T is reported at T+12000.
		// Pausing resets the timer.
		if( g.ismemberSame() )
			return;
		if( m_src!=null && m_src.videotype!=0 )
			return;
		if( mVideoTexture==null )
			return;
		if( mVideoTexture.isStreamMedia() )
			return;
		if( mVideoTexture.isVideoAction() )
			return;
		if( mVideoTexture.isInRepeatDelay() )
			return;
		if( m_lastCheckPosTick==0 || this.mIsPause ){
			m_lastCheckPosTick = tick;
			m_checkPosState = 0;
			return;
		}
		if( tick-m_lastCheckPosTick<3000 ){
			return;
		}		
		m_lastCheckPosTick = tick;
		if( g.getPlayer().isHdmiIn() ){
			sa.ps("d9:found hdmi in !!!!!");
			return;
		}
		int curpos = mVideoTexture.getCurrentPosition();	
		if( curpos!=0 && m_lastSeekPos!=0 ){
			m_seekDeltaTime = curpos-m_lastSeekPos;
			if( m_seekDeltaTime<0 )
				m_seekDeltaTime = 0;
			m_lastSeekPos = 0;
		}

		if( curpos==m_lastPosition 
				&& m_lastfile.length()>0
				){
			if( curpos!=-1 ){	
				// While the box is invisible or hidden by animation, the stall start is reset on
				// every sample, so no stall is reported.
				if(m_checkPosState==0 || this.visible==0 || mIsAniHide ){
					m_checkPosState = 1;
					m_lastStopTick = tick;
				}else{
					if( tick-m_lastStopTick>this.m_seekDeltaTime+10000 ){						
						onVideoDown();
					}					
				}
			}			
		}else{
			if( curpos!=m_lastPosition ){
				m_checkPosState = 0;
			}
			m_lastPosition = curpos;
			g.isheadSame();
		}		
	}
	
	int m_seekDeltaTime=0;
	/**
	 * Marks the item finished so update() moves on, and stops a repeating texture. The existence
	 * of /sdcard/mcdebug turns this off.
	 */
	void onVideoDown(){
		System.out.println(this.Name+":find video down 0--"+m_lastfile);
		System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		if( McFileUtils.IsExists("/sdcard/mcdebug") )
			return;
		System.out.println("Find Video Down");
		mIsFinish = true;
		if( mVideoTexture!=null && mVideoTexture.isRepeat() ){
			mVideoTexture.stop();
		}
	}
	
	
	/**
	 * True only for a non-empty list in which every item's file or file2 ends in mp4 or MP4.
	 */
	public boolean isAllMp4(){
		if( videolist.size()==0 )
			return false;
		for( int i=0;i<videolist.size();i++ ){
			if( !videolist.get(i).file2.endsWith("mp4") 
					&& !videolist.get(i).file2.endsWith("MP4")
					&& !videolist.get(i).file.endsWith("mp4")
					&& !videolist.get(i).file.endsWith("MP4") ){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * True when any item is taller than 1080.
	 */
	boolean isBigHeight(){
		for( int i=0;i<videolist.size();i++ ){
			if( videolist.get(i).videoheight>1080 ){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true for the codec texture and false for MPVideoTexture; the first rule that returns
	 * wins, so order matters. True: page-tick reset, tick provider, mcv stag mp4/mir, an item with
	 * a repeat delay, a height not divisible by 4, box player, is3128. False: notice parent not
	 * all mp4, /sdcard/nocodec, a non-mp4 or unsupported item, some single-box normal-mode pages
	 * without a sound box. Then sizes above 1920x1080 give true and sizes under 64 give false; the
	 * default is false.
	 */
	private boolean IsNeedMediaCodec(){
		boolean isFound = false;		
		McvPlayer.is3566();
		McvPlayer.is3128();
		if( this.resetpagetick!=0 ){
			return true;
		}
		if( this.isTickProvider ){
			return true;
		}
		
		if( getMcv().stag.contains("mp4")
				|| getMcv().stag.contains("mir")			
				){
			return true;
		}
		
		if( this.parentObj!=null 
				&& parentObj.objtype.equals("McNoticeBox") ){
			if( !((McvNoticeBox)parentObj).isAllMp4() ){
				return false;
			}
		}
		
		if( McFileUtils.IsExists("/sdcard/nocodec") ){
			return false;
		}
		
		for( int i=0;i<videolist.size();i++ ){
			McvVideoItem item = videolist.get(i);
			item.checkVideoSize();
			if( item.repeatdelay>0 ){
				return true;
			}
			if( item.isMp4==false ){
				return false;		
			}
			if( item.isSurpportMediaCodec()==false )
				return false;
		}
		
		for( int i=0;i<videolist.size();i++ ){
			// Example: height 1082 leaves remainder 2 and selects the codec path.
			if( (videolist.get(i).videoheight % 4 )==0 ){
				continue;
			}
			sa.ps("found bad video height=%d",(videolist.get(i).videoheight));
			return true;
		}
		
		if( g.getPlayer().isMcBox() ){
			return true;
		}
		
		if( McvPlayer.is3128() ){
			return true;
		}		
		
		if( !g.getMcsvr().getBoxModel().equals("V8") ){
			if( this.parentPage!=null && this.parentPage.getVideoBoxCount()<=1				
				){
				if( g.getPlayer().isAutoVideoPlayMode() ){
				}else{
					if( g.getPlayer().getVideoPlayMode()==McvPlayer.VideoPlayMode.vmNormal ){
						if( !McFileUtils.IsExists("/sdcard/usecodec") ){
							if( this.parentPage.hasSoundBox() ==false){
								return false;
							}
						}
					}					
				}		
			}
		}
		
		if( g.getMcsvr().isRgbMode()==false ){
			if( this.parentPage!=null && this.parentPage.isAllMp4() ){
				return true;
			}
		}
		for( int j=0;j<videolist.size();j++ ){
			McvVideoItem item = videolist.get(j);
			if( item.videowidth!=0 && item.portrait!=1){
				if( item.videowidth>1920 ||item.videoheight>1080 ){				
					return true;
				}
				if( item.videowidth<64 || item.videoheight<64 ){
					return false;
				}
			}
		}
			
		return isFound;		
	}

	/**
	 * True when no item has a positive volume, and also for an empty list.
	 */
	public boolean isMute(){
		for( int i=0;i<videolist.size();i++ ){
			if( videolist.get(i).volume>0 )
				return false;
		}
		return true;
	}
	
	/**
	 * Makes sure a correctly configured texture exists, then shows startItemno at startOffset. A
	 * texture of the wrong kind is released only in free-sync mode. In sync modes an
	 * MCVideoTexture is always created, set up as head or member, and given the sync listener and
	 * the vid (the parent's vid if there is a parent).
	 */
	private void dostart(){
		if( mVideoTexture!=null ){
			if( mVideoTexture instanceof MPVideoTexture ){
				if(isSyncFree() && IsNeedMediaCodec() ){
					sa.ps("Free old mp");
					mVideoTexture.release();
					mVideoTexture = null;
				}								
			}else if( mVideoTexture instanceof MCVideoTexture ){
				if( isSyncFree() && !IsNeedMediaCodec() ){
					sa.ps("Free old mc");
					mVideoTexture.release();
					mVideoTexture = null;
				}
			}
		}
		if( mVideoTexture==null ){
			if( mTextureId==0 ){
				mTextureId = g.getEglHelper().createTextureId();
			}
			if( mTextureId2==0 ){
				videolist.size();
			}
			if( isSyncFree() ){
				if( IsNeedMediaCodec()==false && mskHeadBox==null ){
					sa.ps("d9:start std video mp!!!!");
					mVideoTexture = new MPVideoTexture(g.getContext(),mTextureId,this);						
				}else{
					sa.ps("d9:start std video mc!!!!");
					mVideoTexture = new MCVideoTexture(g.getContext(),mTextureId,this);
					{
						mVideoTexture.setPlayAudio( isMute()==false );	
					}	
					mVideoTexture.setLocalHead( mskHeadBox );
				}					
			}else{			
				sa.ps("start sync video !!!!");
				mVideoTexture = new MCVideoTexture(g.getContext(),mTextureId,this);
				if( g.ishead() ){
					mVideoTexture.setSyncMode(McvVideoTexture.TSyncMode.SyncHead);
					mVideoTexture.setPlayAudio(true);
				}
				if( g.isSyncNull() ){
					mVideoTexture.setPlayAudio(true);
				}
				if( g.ismember() ){
					mVideoTexture.setSyncMode(McvVideoTexture.TSyncMode.SyncMember);
				}
				mVideoTexture.setSyncListener(this);
				if( this.parentObj!=null ){
					mVideoTexture.setVid(parentObj.getVid());
				}else{
					mVideoTexture.setVid(this.getVid());
				}
			}
			if( this.parentObj!=null ){
				mVideoTexture.setName(parentObj.Name);
			}else{
				mVideoTexture.setName(Name);
			}
			
			{
				mVideoTexture.setListener(this);
			}
			mVideoTexture.setMarchCount(this.marchCount);
			mVideoTexture.setNeedUpdateTexOnce(mNeedUpdateTexOnce);
			if( this.parentPage!=null 
					&& this.parentPage.getVideoBoxCount()==1 ){
				mVideoTexture.setOpenVideoMode(true);
			}
			
			// Repeat is turned on only when sync is not both null and same, for a single repeating
			// item that has repeate 2, a one-page mcv or a global page, and whose parent holds one
			// item. An MPVideoTexture with an end tick or cut time does not repeat.
			boolean nedRepeat = g.isSyncNull() && g.isSyncSame()?false:true;
			if( nedRepeat	
				&& this.mIsRepeat 
				&& this.videolist.size()==1 
				&& ( repeate==2 || mcv.GetPageCount()==1 || parentPage.IsGlobalPage() )
				&& ( parentObj==null || parentObj.getItemCount()==1 )){
				if( (videolist.get(0).videoEndTick>0 || videolist.get(0).cuttime2>0)
						&& mVideoTexture  instanceof MPVideoTexture ){
					mVideoTexture.setRepeat(false);
				}else{
					if( McvPlayer.is3128() )
						mVideoTexture.setRepeat(true);
					else	
						mVideoTexture.setRepeat(true);
				}
			}
		}
		this.showitem(startItemno, this.startOffset);
	}
	
	/**
	 * Applies the deferred start. State 1 builds the texture and shows the item. State 2 waits
	 * until the stop issued by showitem1 has finished and 50 ms (member) or 150 ms have passed,
	 * then reopens mVideofile.
	 */
	@Override
	public void updateTex(){
		if( mStartState==1 ){
            sa.ps("d9: found start state "+mStartState);
			mStartState = 0;		
			dostart();
		}		
		if( mStartState==2 ){
			sa.ps("d9: found startstate 2");
			long ticks = sa.GetTickCount();
			int delaytick = g.ismember()?50:150;
			if( mShowItemTick!=0 && ticks-mShowItemTick>delaytick ){
				if( mVideoTexture!=null && mVideoTexture.isStopping()==false ){					
					sa.ps("d9: found startstate 2a");
					mStartState = 0;
					if( mVideoTexture.setDataSource(mVideofile)==false ){
						sa.ps("ERROR VideoFile!");
					}
					if( !mVideoTexture.startExec() ){
						sa.ps("ERROR VIDEO !");
					}
				}
				
			}
		}
	}
	
	/**
	 * Picks item 0 when none is current and the list is not empty.
	 */
	@Override
	public void updateObjStateBySelf(){
		if( videolist.size()==0 )
			return;
		if( curitemno==-1 ){
			curitemno = 0;
		}
	}

	
	/**
	 * The new item takes the next index as its number and is appended.
	 */
	@Override
	public McvItem newItem(){
		McvVideoItem newitem = new McvVideoItem(this,videolist.size());
		videolist.add(newitem);
		return newitem;
	}
	
	@Override
	public void clearItem(){
		videolist.clear();
	}
	
	@Override
	public int getItemCount(){
		return videolist.size();
	}
	
	@Override
	public McvItem getItem( int index ){
		if( index >=0 && index <videolist.size() ){
			return videolist.get(index);
		}
		return null;
	}
	
	/**
	 * Returns false for an index out of range or an item that is not a video item.
	 */
	@Override
	public boolean setItem( int index,McvItem item ){
		if( index >=0 && index <videolist.size() ){
			if( item instanceof McvVideoItem ){
				videolist.set(index,(McvVideoItem) item);
				return true;
			}
			return false;
		}
		return false;
	}
	
	@Override
	public void getSyncPosInfo( sync.TSyncPosInfo pos ){
		super.getSyncPosInfo(pos);
		sa.ps("[%d] videobox curitem=%d",g.getFrameNo(),curitemno);
	}
	
	private long m_lastSendPosTick = 0;
	/**
	 * Allows one item switch at a time. It returns false while an earlier open is pending;
	 * otherwise it sets the starting flag, which stays set after success until onPrepared or
	 * onVideoError clears it, and clears it on failure.
	 */
	@Override
	public boolean showitem(int newitemno,long offset){
		if( newitemno==mLockShowItemNo ){
			sa.ps("Found Lock video itemno="+newitemno);
			return true;
		}
		synchronized(this){
			if( mIsStarting==true ){				
				sa.ps("found video is starting !!!  "+newitemno);
				return false;
			}
			setStarting(true);
			mLastShowItemNo = newitemno;
			boolean isok = showitem1( newitemno,offset);
			if( !isok ){
				setStarting(false);
			}
			return isok;
		}
	}
	
	private String mVideofile = "";
	/**
	 * Opens item newitemno. It returns false without touching the texture for a bad index, a
	 * pending start, or a texture not yet built; in the last case the item is queued for dostart.
	 * A request for the current item within 500 ms only resyncs a member. Failed items set
	 * mIsFinish so update() skips them. Anything already playing is stopped, and the reopen is
	 * left to updateTex.
	 */
	protected boolean showitem1(int newitemno,long offset){	
		if( newitemno<0 || newitemno>=videolist.size() )
			return false;
		McvVideoItem item = videolist.get(newitemno);
		if( item.videotype==2 ){
			suv.set(item.u1, item.v1, item.u2, item.v2);
			return startME(newitemno);
		}
		sa.ps("video showitem itemno=%d pos=%d curitem=%d",newitemno,offset,curitemno);		
		if( mStartState==1 ){
			sa.ps("found it is starting ! item="+newitemno);
			return false;
		}		
		// The item is queued as state 1; updateTex will call dostart, which calls showitem again.
		if( this.mVideoTexture==null  ){	//wait init			
			sa.ps("Found vt is  null,set startstate=1");
			startItemno = newitemno;
			startOffset = offset;
			mStartState = 1;
			return false;
		}
		
		long ticks = sa.GetTickCount();

		// For a repeated request in member-same mode, a position more than 3 s from the offset is
		// sought: with an offset of 10000 and a local position of 14000, delta 4000 triggers a
		// seek. This happens at most three times per file.
		if( newitemno==curitemno 
				&& this.mVideoTexture!=null
				&& m_src.isStarted()
				&& ticks-mShowItemTick<500){
				//duplicate start					
				if( g.ismemberSame() ){
					if( offset>0 ){
						long curpos = getPosition();
						long delta = curpos-offset;
						if( Math.abs(delta)>3000 ){
							if( m_resetSeekCount<3 ){
								m_resetSeekCount++;
								sa.ps("d9: reset position :head=%d cur=%d dt=%d",offset,curpos,delta);
								seekto( (int)offset);
							}else{
								sa.ps("d9: found position delta :head=%d cur=%d dt=%d ",offset,curpos,delta);
							}
						}						
					}
					sa.ps("mbr not need showitem");
				}
				sa.ps("found item isstarting .."+newitemno);
				// Nothing was started, so no onPrepared will clear the flag showitem set.
				setStarting(false);
				return true;
			}
		
		this.mShowItemTick = 0;
		curitemno = newitemno;
		m_src = item;
		// An item still marked opening after 3 s is reset and, unless it failed, counted as opened
		// with its test failures cleared.
		if( item.isOpening && ticks-item.lastopentime>3000 ){
			item.isOpening = false;
			if( item.openstate==TVideoState.videoNull
				|| item.openstate==TVideoState.videoOpened
				|| item.openstate==TVideoState.videoOpenTest ){
				item.openstate=TVideoState.videoOpened;
				item.testfailcount = 0;
			}
		}
		if( item.openstate==TVideoState.videoOpenFail ){
			sa.ps("fail1");
			mIsFinish = true;
			ErrorNo = -1;//打开失败
			return false;
		}
		sa.ps("d9: src.file:"+item.file);
		String f = item.getVideoFile();
		if( f.length()==0 ){
			System.out.println("---file not exists:"+f);
			ErrorNo = 107	;//文件不存在
			item.openstate = TVideoState.videoOpenFail;
			mIsFinish = true;
			return false;
		}
		
		// On players for which isV1 or isV4 holds, files flagged by sa.isInvalidVideoRTK are
		// refused. A message is shown for 20 s when this is the only item, or 6 s otherwise.
		if( item.videotype==0 && (g.getPlayer().isV1() || g.getPlayer().isV4() ) 
				&& sa.isInvalidVideoRTK(f) ){
			g.getPlayer().showMsgBox(sa.en2("请把视频转mp4播放","Convert the video to MP4 format!"),videolist.size()==1?20000:6000);	
			System.out.println("---RTK cannot play avi/flv video:"+f);
			ErrorNo = 104;	//芯片不支持
			item.openstate = TVideoState.videoOpenFail;
			mIsFinish = true;
			return false;
		}
		
		mVideofile = f;
		// The item's formats, cut points, repeat delay and action are copied to the texture before
		// the data source is set.
		mVideoTexture.setAudioFmt(item.audioFmt);
		mVideoTexture.setVideoFmt(item.videoFmt);
		mVideoTexture.setVideoBeginTick(item.videoBeginTick);
		mVideoTexture.setVideoEndTick(item.videoEndTick);
		mVideoTexture.setVideoOffsetTick(item.videoOffsetTick);
		mVideoTexture.setCutTime2(item.cuttime2);
		mVideoTexture.setRepeatDelay(item.repeatdelay);
		mVideoTexture.setVideoAction(item.mVideoAni);
		boolean isOk = mVideoTexture.setDataSource(mVideofile); //播放源
		if( !isOk ){
			sa.ps("set videofile error!");
		}else{
			sa.ps("d9: play video %s at %d",f,offset);
			boolean isExsits = true;
			// URL files are assumed to exist; only local paths are checked on disk.
			if(sa.isUrlFile(f) ){
				isExsits = true;
			}else{
				isExsits = new File(f).exists();
			}
			if ( isExsits )
			{
				m_resetSeekCount = 0;
				boolean isplaying = mVideoTexture.isPlaying();
				
				// When a video is playing, it is stopped here and the item is left for updateTex
				// to open through state 2, once the stop is done.
				if( isplaying ){
					sa.ps("d9:stop playing !!");
					this.mShowItemTick = sa.GetTickCount();	
					//stop当前播放
					mVideoTexture.stop();
					
					curitemno = newitemno;
					this.startOffset = offset;	
					item.isOpening = true;
					item.lastopentime = sa.GetTickCount();
					mStartState = 2; 
					sa.ps("d9:stop playing 2!!");
					return true;
				}else{
					// Fresh start: stall tracking and the known length are reset, and the volume
					// becomes the global volume times the item volume.
					m_lastPosition = 0;
					m_checkPosState = 0;
					videotime = 0;
					mShowItemTick = sa.GetTickCount();
					item.isOpening = true;
					item.lastopentime = sa.GetTickCount();
					suv.set(item.u1, item.v1, item.u2, item.v2);
					this.curVolume = item.volume;
					mVideoTexture.setVolume( g.getVolume()*this.curVolume );
					mVideoTexture.setDataSource(f);
					sa.ps("d9: start video !");
					if( !mVideoTexture.start() ){
						item.openstate = TVideoState.videoOpenFail;
						item.isOpening = false;
						mIsFinish = true;
						ErrorNo =	108;
						return false;
					}
					this.startOffset = offset;
					this.m_lastfile = f;
					item.openstate = TVideoState.videoOpened;
					curitemno = newitemno;							
					return true;
				}			
			}
			else
			{
				System.out.println("-----file not exists:"+f);
				ErrorNo = 107	;//文件不存在
				item.openstate = TVideoState.videoOpenFail;
				mIsFinish = true;
			}
		}
		return false;
	}
	
	/**
	 * Serialises the command into the 800-byte m_sbuf and sends head.len bytes of it.
	 */
	@Override
	public void sendSyncVideo(sync.TCM_SyncVideo syncCmdVideo){
		syncCmdVideo.CopyToBuf_C(m_sbuf,0);		
		McvPlayer.getPlayer().senddata(m_sbuf, syncCmdVideo.head.len);
	}
	
	/**
	 * Flags completion for update(). With resetpagetick 1, the page tick is reset as well.
	 */
	@Override
	public void onCompleted(){
		sa.ps("on video complete! :"+this.mVideofile);
		mIsCompleted = true;
		mIsFinish = true;		
		if( resetpagetick==1 ){
			sa.dbg("RESET PAGETICK");
			this.parentPage.resetCurTick();
		}		
	}
	
	/**
	 * Reported only when there is a current item index.
	 */
	@Override
	public void onError(int errno){
		if( this.curitemno>=0 ){
			onVideoError( videolist.get(curitemno),errno );
		}
	}
	
	/**
	 * Seeks to the remembered start offset modulo the video length, and skips offsets of one
	 * second or less. Example: 125000 in a 60000 ms video seeks to 5000, while 120500 gives 500
	 * and plays from the start.
	 */
	@Override
	public void onPrepared(){
		sa.ps("d9: onprepared offset=%d",startOffset);
		if( mVideoTexture!=null ){
			if( curitemno>=0 )
				videolist.get(curitemno).openstate = TVideoState.videoOpened;
			videotime = mVideoTexture.getPlayTimeMs();
			if( this.startOffset!=0 && videotime>0 ){
				long tmppos =startOffset%videotime;
				if( tmppos>1000 ){
					seekto((int)tmppos);
				}
			}			
		}
		startOffset = 0;
		setStarting(false);
		sa.ps("start end! "+curitemno);
	}

	@Override
	public void onFirstFrame(){
		mIsCompleted = false;
	}
	
	
	/**
	 * Clears the starting flag even for a null item. An item never opened becomes failed, and one
	 * opened before moves to the test state. URL items show a network message for 10 s. mIsFinish
	 * moves playback on.
	 */
	void onVideoError( McvVideoItem item,int errno ){
		setStarting(false);
		if( item==null )
			return;
		item.isOpening = false;
		sa.ps(this.Name+" video error ! "+errno);
		if( item.openstate==TVideoState.videoNull ){
			item.openstate=TVideoState.videoOpenFail;
		}else
		if( item.openstate==TVideoState.videoOpened ){ 
			item.openstate=TVideoState.videoOpenTest;
		}
		if( sa.isUrlFile(item.file) ){
			g.getPlayer().showMsgBox( sa.en2("播放流媒体异常.必须确保网络畅通.",
						"StreamMedia video failed.check internet is connect."), 10*1000);
		}
		mIsFinish = true;
	}
	
	/**
	 * True in same-play sync mode. In bind mode it is true when everything is drawn or when
	 * g.isOverBind accepts the box's rectangle in canvas space.
	 */
	protected boolean isNeedSyncVideo(){
		if( g.isSyncNull() )
			return false;
		if( g.getSyncPlayMode() == sync.TSyncPlayMode.emSyncPlaySame ){
			return true;
		}else if( g.getSyncPlayMode() == sync.TSyncPlayMode.emSyncPlayBind ){
			if( g.isDrawAll() )
				return true;			
			TGtRect rect = new TGtRect(mOutRect );
			mcv.getCanvas().getOutRect(rect);
			if( g.isOverBind(rect) ){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Applies the global volume times curVolume to the texture.
	 */
	@Override
	public void refreshVolume() {
		if( mVideoTexture==null )
			return;
		float vol = g.getVolume()*this.curVolume;
		sa.ps("d9:video set volume:"+vol );
		mVideoTexture.setVolume( vol );
	}
	
	/**
	 * While no texture exists, returns the length remembered from the last onPrepared.
	 */
	@Override
	public int getPlayTimeMs() {
		if( mVideoTexture!=null ){
			return mVideoTexture.getPlayTimeMs();
		}else{
			return this.videotime;
		}
	}


	@Override
	public int getRepeatDelay(){
		if( mVideoTexture==null )
			return 0;		
		return mVideoTexture.getRepeatDelay();
	}

	@Override
	public long getPosition() {
		if( mVideoTexture==null )
			return 0;
		return mVideoTexture.getCurrentPosition();
	}

	public void seekto(int pos) {
		if( mVideoTexture==null ){
			return;
		}
		sa.ps("d9: seek to "+pos);
		mVideoTexture.seekto(pos);
	}

	/**
	 * The paused flag is set even without a texture, so resume can still clear it.
	 */
	@Override
	public void pause() {
			sa.ps("video pause");
			mIsPause = true;
			if( mVideoTexture!=null ){				
				mVideoTexture.pause();
			}
			else
				sa.dbg("not pause video, tex=null");
	}
	/**
	 * A texture not marked started is started even when the box is not paused. Only a paused box
	 * resumes, and the stall timer restarts so the pause is not counted as a stall.
	 */
	@Override
	public void resume() {
		if( this.m_isStarted==false ){
			if( mVideoTexture!=null )
				mVideoTexture.start();
		}
		if( mIsPause==false ){
			sa.ps("vbox not need resume.");
			return;
		}
		sa.dbg("video resume");
		mIsPause = false;
		this.m_lastCheckPosTick = 0;
		if( mVideoTexture!=null )
			mVideoTexture.resume();
	}
	
	/**
	 * Stops playback and empties the list without releasing the items.
	 */
	public void Clear(){
		stop();	
		curitemno = -1;
		if( videolist!=null ){
			System.out.println("d9: pic Clear!");
			videolist.clear();		
		}
	}
	
	@Override
	void onMcvPlayerEvent( int eventno ){

		if( mVideoTexture!=null ){
			mVideoTexture.onMcvPlayerEvent(eventno);
		}
	}
	
	McvVideoTexture getCurVideoTexture(){
		return mVideoTexture;
	}
	
	/**
	 * True when the current texture loops a single item.
	 */
	public boolean isRepeatOne(){
		return mVideoTexture!=null	&& mVideoTexture.isRepeat();
	}
	
	boolean m_isNext;

	/**
	 * Starts a videotype 2 item on mevideo, taking head or member sync unless file2 contains
	 * "sync=0;". fps and out come from file2. With input 60: one such video on the page gets input
	 * 75 when fps is unset; two get decode mode 2, out 30 and in 75; three get out 30; four or
	 * more get out 20. A nonzero out overrides the output rate.
	 */
	public boolean startME(int newitemno){
		if( newitemno<0 || newitemno>=videolist.size() )
			return false;
		McvVideoItem item = videolist.get(newitemno);
		if( item.videotype!=2 )
			return false;
		curitemno = newitemno;
		this.m_src = item;		
		if( mevideo==null ){			
			mevideo = new MEVideoTexture(g.getContext(),mTextureId,this);	
			mevideo.setName(Name);
		}
		mevideo.setVid( this.getVid() );
		if( item.file2.indexOf("sync=0;")<0 ){
			if( g.ishead() ){
				this.mevideo.setSyncMode(McvVideoTexture.TSyncMode.SyncHead);
			}
			if( g.ismember() ){
				this.mevideo.setSyncMode(McvVideoTexture.TSyncMode.SyncMember);
			}
		}

		//从file2参数中获取输入输出帧率
		String paras = item.file2;
		int pagecount = this.getPage().getMeVideoCount();
		int fps = UDPHelper.getInt(paras,"fps");
		int in_fps = fps!=0?fps:60;
		int out_fps = 60;
		int out_fps2 = UDPHelper.getInt(paras, "out");
		int net_mode = UDPHelper.getInt(paras, "net");
		
		if( in_fps==60 ){
			if( pagecount==1 ){
				if( fps==0 ){
					in_fps = 75;
				}			
			}else if(pagecount>=4){
				out_fps = 20;
			}
			else if(pagecount>=3){
				out_fps = 30;
			}
			else if( pagecount>=2 ){
				mevideo.setDecodemode(2);
				out_fps = 30;
				in_fps = 75;
			}
		}
		
		
		g.isSyncNull();
		if( out_fps2!=0 )
			out_fps = out_fps2;
		mevideo.setInFps(in_fps);
		mevideo.setOutFps(out_fps);
		if(net_mode!=0)
			mevideo.setNetMode(net_mode);

		sa.ps("ME set in=%d outfps=%d",in_fps,out_fps);		
		if( !mevideo.setDataSource( item.file )){
			sa.ps("start failed: "+item.file);
			return false;
		}
		if( !mevideo.start() ){
			sa.ps("start failed!! "+item.file);
			return false;
		}
		this.mShowItemTick = sa.GetTickCount();
		return true;
	}
	
	public boolean hasMeVideo(){
		for( int i=0;i<videolist.size();i++ ){
			if( videolist.get(i).videotype ==2 )
				return true;
		}
		return  false;
	}
	
	public McvVideoItem getVideoItem( int index){
		if( index<0 || index>=videolist.size()){
			return null;
		}
		return videolist.get(index);
	}
	

	/**
	 * Uses the item's playtime in seconds if positive, otherwise the box's playtime, and returns
	 * milliseconds: 2.5 s gives 2500.
	 */
	@Override
	public int getItemDuration( int index ){
		if( index<0 || index >= this.videolist.size() ){
			return 0;
		}		
		McvVideoItem item = videolist.get(index);
		float tmptime = this.playtime;
		if( item.playtime>0 )
			tmptime= item.playtime;
		return (int)(tmptime*1000);
	}
	
	/**
	 * Label made from the box name and a 1-based index: item 0 of box "A" is "A-1".
	 */
	@Override
	public String getItemRem( int index){
		return String.format("%s-%d",Name,index+1);
	}

	/**
	 * Hiding pauses playback, and showing resumes it only when it is paused.
	 */
	@Override
	public void setHide( boolean hide ){
		super.setHide(hide);
		if( hide ){
			pause();
		}else{
			if( this.isPause() ){
				resume();
			}
		}
	}
	
	/**
	 * Deleting the current item stops playback. Later items shift down, and curitemno is only
	 * clamped to the last index, not shifted.
	 */
	@Override
	public void delItem(int index){
		if( index<0 || index>=videolist.size() )
			return;
		if( curitemno==index ){
			stop();	
		}
		videolist.get(index).release();
		videolist.remove(index);		
		if( curitemno>=videolist.size() )
			curitemno = videolist.size()-1;
	}
	
	@Override
	public Bitmap getItemIcon( int index){	
		if( index<0 || index>=videolist.size() )
			return null;		
		return videolist.get(index).bmpIcon;
	}
	
	/**
	 * After loading: icons are fetched in the editor; a "[#...]" colour in the file name becomes
	 * keycolor; outlist face names are resolved through a .uv sidecar or the model's faces; an
	 * .ani sidecar is loaded; and with mask video, a hidden companion box is built and added to
	 * the same container.
	 */
	@Override
	public void onAfterLoaded(){
		super.onAfterLoaded();
		if( g.getPlayer()==null )
			return;
		if( g.isInEdit()  ){
			for( int i=0;i<videolist.size();i++ ){
				McvVideoItem item = videolist.get(i);
				if( item.bmpIcon==null ){//编辑器中取bmpIcon
					String f = item.getVideoFile();
					if( f==null )
						continue;
					item.refreshByItem( McFileUtils.getVideoInfo( f,1 ));
				}
			}				
		}	
		//init keycolor
		for( int i=0;i<videolist.size();i++ ){
			McvVideoItem item = videolist.get(i);
			// The text from '#' up to the next ']' after "[#" is passed to sa.getColor.
			int index = item.file.indexOf("[#");
			if( index>=0 ){
				int index2 = item.file.indexOf(']',index);
				if( index2>=0  ){
					item.keycolor = sa.getColor(item.file.substring(index+1,index2));
				}
			}
			if( item.outlist!=null ){
				TVideoQuad uvQuad=null;
				int uvstate = 0; //0:未检查 1:有uv文件 2:没有uv文件
				for( int ii=0;ii<item.outlist.size();ii++ ){
					McvVideoItem.TOutRect orect = item.outlist.get(ii);
					// Each item's .uv sidecar is looked up once; uvstate records the result so the
					// check is not repeated for every entry.
					if( uvQuad==null && uvstate==0 ){
						String f = item.getVideoFile();
						if( f!=null ){
							String uvfile = f+".uv";
							if( McFileUtils.IsExists(uvfile) ){
								uvQuad = new TVideoQuad();
								uvQuad.loadFromUVXml(uvfile);
								uvstate = 1;
							}else{
								uvstate = 2;
							}
						}
					}
					if( orect.suvface!=null
							&& orect.suvface.length()>0 ){
						TVideoQuad.TVideoQuadItem qitem = null;
						if( uvQuad!=null ){
							qitem = uvQuad.getItemByFace(orect.suvface);
						}
						// A face found in the .uv file supplies a quad. Otherwise, the first
						// letter of the face name selects a face of the model box as a uv
						// rectangle.
						if( qitem!=null ){
							orect.suvquad = qitem.quad;
						}else{
							//没有uv文件时用模型的面
							if( g.getPlayer().mMcBoxMgr.model_box!=null ){
								char face = orect.suvface.charAt(0);								
								TGtRect tmpsuv = new TGtRect();
								if(g.getPlayer().mMcBoxMgr.
										getFaceSuv( g.getPlayer().mMcBoxMgr.model_box,face,tmpsuv,orect.suvface) ){
									orect.suv = tmpsuv;
								}								
							}
						}
					}
				}
				if( uvQuad!=null && uvQuad.addBackColor!=0 ){
					item.addBackColor = uvQuad.addBackColor;
				}
			}
			
			//check ani
			{
				String file = item.getVideoFile();
				if( file!=null ){
					String anifile = file+".ani";
					if( McFileUtils.IsExists(anifile) ){
						VideoAni videoani = new VideoAni();
						if( videoani.loadAniInfo(anifile) ){
							item.mVideoAni = videoani;
							if( videoani.keycolor!=0 ){
								item.keycolor = videoani.keycolor;
							}
						}
					}
				}
			}		
		}
		// The companion is kept only when every item is an .mp4 with a matching ".msk.mp4" beside
		// it, such as a.mp4 with a.msk.mp4. It is muted, hidden, copies repeat, and joins the
		// group, 3D layer or page, getting a new layer when the page has layers.
		if( useMskVideo==1 ){
			McvVideoBox mskbox = new McvVideoBox(parentPage, parentPage.objlist.size());
			mskbox.hide = 1;  //do not show
			mskbox.setVolume(0);
			mskbox.Name = this.Name+"-msk";
			mskbox.mIsTmpObj = true;
			boolean isfind = true;
			for( int i=0;i<videolist.size();i++ ){
				String file = videolist.get(i).getVideoFile();
				if( file.endsWith(".mp4")==false ){
					isfind = false;
					break;
				}
				String file2 = file.substring(0, file.length()-4)+".msk.mp4";
				if( McFileUtils.IsExists(file2)==false ){
					isfind = false;
					break;
				}
				McvVideoItem item = new McvVideoItem(mskbox,mskbox.videolist.size() );
				item.file = file2;
				item.volume = 0;
				mskbox.videolist.add(item);
			}
			if(isfind){
				mskVideoList.add(mskbox);
				mskbox.mIsRepeat = this.mIsRepeat;
				mskbox.mskHeadBox = this;
				this.mskHeadBox = this;
				if( parentGroupBox!=null ){
					parentGroupBox.objlist.add(mskbox);
				}else if( parent3DLayer!=null ){
					parent3DLayer.objlist.add(mskbox);
				}else if( parentPage.layerlist.size()>0 ){
					parentPage.objlist.add(mskbox);
					parentPage.newObjLayer(mskbox);
				}else{
					parentPage.objlist.add(mskbox);
				}
			}
		}		
	}
	
	//gettime<0时取默认帧
	public static Bitmap getVideoFrameBmp(String videofile,long gettime ){
		// A negative gettime takes the default frame, with no scaling.
		return getVideoFrameBmp(videofile,gettime,0,0);
	}
	
	/**
	 * gettime in milliseconds is converted to the microseconds that MediaMetadataRetriever
	 * expects. A positive scalewidth resizes the frame and recycles the original. Any exception
	 * returns null, and the retriever is released in every case.
	 */
	public static Bitmap getVideoFrameBmp(String videofile,long gettime ,int scalewidth,int scaleheight){
		if( videofile==null )
			return null;
		McFileUtils.TVideoFileInfo tmpview = new McFileUtils.TVideoFileInfo();

		MediaMetadataRetriever mMetaData = new MediaMetadataRetriever();
		Bitmap bmp = null;			
	    try{				
			mMetaData.setDataSource(videofile);
		    if( gettime<0 ){
		    	bmp = mMetaData.getFrameAtTime();
		    }else{
		    	bmp = mMetaData.getFrameAtTime(gettime * 1000);
			}
		    if( bmp!=null && scalewidth>0 ){
		    	Bitmap bmp2 = BmpUtils.zoomBmp(bmp, scalewidth,scaleheight,true);
		    	bmp.recycle();
		    	bmp = bmp2;
		    }
		    return bmp;
	    }catch(Exception e) {
	        e.printStackTrace();
	        return null;
	    }finally{
	    	try{
	    		mMetaData.release();
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    }
	}


	/**
	 * Stores the item's volume and, for the current item, sets it on the texture directly without
	 * the global volume factor.
	 */
	public void setVolume(int itemno, float v ){
		McvVideoItem item = this.getVideoItem(itemno);
		if( item==null )
			return;
		item.volume = v;
		if( itemno==this.curitemno && this.mVideoTexture!=null ){
			this.mVideoTexture.setVolume(v);
		}
	}

	public int getNeedUpdateTexOnce() {
		return mNeedUpdateTexOnce;
	}

	/**
	 * Stored so that textures built later receive the same value, and applied to the current
	 * texture at once.
	 */
	public void setNeedUpdateTexOnce(int mNeedUpdateTexOnce) {
		this.mNeedUpdateTexOnce = mNeedUpdateTexOnce;
		if( this.mVideoTexture!=null ){
			this.mVideoTexture.setNeedUpdateTexOnce(mNeedUpdateTexOnce);
		}
	}

	@Override
	public int getPlayTick() {
		if( mVideoTexture==null )
			return 0;
		return mVideoTexture.getPlayTick();
	}

	@Override
	public void prepareDraw(){
	}
	
	//移除尺寸异常的视频
	void checkVideoSize(){
		// Refreshes each item's size, then removes videotype 0 items smaller than 64 in either
		// dimension. The loop walks backwards so a removal does not skip the next item.
		sa.ps("check bad video size");
		for( int i=0;i<videolist.size();i++ ){
			videolist.get(i).checkVideoSize();
		}
		for( int i=videolist.size()-1;i>=0;i-- ){
			McvVideoItem item = videolist.get(i);
			if( item.videotype==0 && ( item.videowidth<64 || item.videoheight<64 ) ){
				sa.ps("found BAD VIDEO, remove it.[%dx%d] %s",item.videowidth,item.videoheight,item.file);
				videolist.remove(i);				
			}
		}
	}

	public McvVideoItem getCurVideoItem(){
		return (McvVideoItem) this.getCurItem();
	}




	/**
	 * For each animation, a bound drawobj draws it. Otherwise the animation is advanced under the
	 * box lock, unless the mcv locks updates, and if it is not hidden, draw1 runs with the
	 * animation's face id and frame set, which are cleared afterwards.
	 */
	public void drawFrameAni(){		
		for( int i=0;i<anilist.size();i++ ){
			FrameAni ani = anilist.get(i);
			ani.settime( getPage().getCurTick());
			if( ani.drawobj!=null ){
				ani.drawobj.drawani(ani);				
			}else{
				if( this.getMcv().isLockAniUpdate() ){
				}else{
					synchronized(this){
						updateFrameAni( ani );					
					}
				}
				mIsAniHide = ani.mIsAniHide;
				if( ani.mIsAniHide ){
				}else{
					if( ani.id==20 && ani.curframeidx==0 ){
						sa.brk();
					}
					this.mAniFaceId = ani.faceid;
					this.mFrameAni = ani ;
					draw1();
					this.mAniFaceId = 0;
					this.mFrameAni =null;
				}
			}
				
		}
	}

	
	/**
	 * One step of drawFrameAni that also draws the border and restores the previous face id and
	 * animation, so it can run inside another animated draw.
	 */
	@Override
	public boolean drawani(FrameAni ani){
		if(ani==null )
			return false;
		int oldid = mAniFaceId;
		mAniFaceId =ani.faceid;
		if( this.getMcv().isLockAniUpdate() ){
		}else{
			synchronized(this){
				updateFrameAni( ani );					
			}
		}
		mIsAniHide = ani.mIsAniHide;
		if( ani.mIsAniHide ){			
			return false;
		}		
		FrameAni oldani = this.mFrameAni;
		this.mFrameAni = ani ;
		draw1();
	
		drawBorder();
			
		mAniFaceId =oldid;
		this.mFrameAni = oldani;
		return true;
	}
	
	@Override
	public boolean 	isReleasing(){
		sa.ps("McVideoBox:[%s]is releasing 1",Name);
		if( mVideoTexture==null )
			return false;
		return 	mVideoTexture.isReleasing();
	}
	
	public float getVolume(){
		return curVolume;
	}
	
	/**
	 * Changes only the texture volume; curVolume, which getVolume returns, stays as it was.
	 */
	public void setVolume(float vv){
		if( mVideoTexture!=null )
			mVideoTexture.setVolume(vv);
	}





	/**
	 * Adds the cover image and, for each .mp4 item, the file together with its .msk.mp4 when that
	 * exists, plus any .uv and .ani sidecars.
	 */
	@Override
	public boolean onUpload(ArrayList<McvObj.TUploadMcvFileInfo> filelist){
		super.onUpload(filelist);
		if( coverimage.length()>0 ){
			addNeedUploadFile(filelist, coverimage, null);
		}
		
		for( int i=0;i<videolist.size();i++ ){
			McvVideoItem item = videolist.get(i);
			String file = item.getVideoFile();
		
			//alpha video
			if( file.endsWith(".mp4") ){
				String file2 = file.substring(0, file.length()-4)+".msk.mp4";
				if( McFileUtils.IsExists(file2) ){
					addNeedUploadFile(filelist, file, item);
					addNeedUploadFile(filelist, file2, item);
				}
				//check uv and ani
				{
					String uvfile = file+".uv";
					if( McFileUtils.IsExists(uvfile) ){
						addNeedUploadFile(filelist, uvfile, item);
					}
					String anifile = file+".ani";
					if( McFileUtils.IsExists(anifile) ){
						addNeedUploadFile(filelist, anifile, item);
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * After completion with a page-tick reset, animations stop advancing. Volume animations apply
	 * the current frame's volume, and frame type 3 updates the 3D placement.
	 */
	@Override
	public void updateFrameAni( FrameAni ani){		
		if(this.resetpagetick!=0 && this.mIsCompleted ){
			return ;
		}	
		super.updateFrameAni(ani);

		if( ani.isVolume ){
			McvImageFrame f = ani.getCurFrame();
			if( f!=null ){
				if( f.volume!=this.getVolume() ){
					this.setVolume(f.volume);
				}			
			}
		}
		
		if( ani.frametype==3 ){
			this.updateFrameAni3(ani);
		}
	}
	
	/**
	 * 3D placement from animation or path. checkPos3D applies it to quads whenever mIsAniPos is
	 * set.
	 */
	TGtPos mPos = new TGtPos();
	TGtPos mScale = new TGtPos(1,1,1);
	TGtPos mRot = new TGtPos();
	boolean mIsAniPos = false;
	boolean mIsAniMsize = false; float mAniMsize = 1.0f;
	TGtPos mTmpPos1 = new TGtPos();
	/**
	 * Rebuilds placement from the current 3D frame: position, scale, the one-shot msize and
	 * rotation when the animation moves in 3D. A path on the frame adds its position, or sets it,
	 * and with binddir 1 adds a yaw taken from the path direction. A missing or unready frame
	 * hides the animation.
	 */
	public void updateFrameAni3( FrameAni ani){
		if( ani==null )
			return;		
		if( ani.frametype!=3 )
			return;
		Mcv3DFrame f = (Mcv3DFrame) ani.getCurFrame();
		if( f==null 
				|| ani.isFrameOk==0 ){
			ani.mIsAniHide = true;
			return;
		}
		if( f.visible ){
			sa.brk();
		}			
		mIsAniPos = false;		
		boolean isPos = false;
		boolean isRot = false;

		if( ani.isMove3D() ){	
			mIsAniPos = true;
			//pos			
			if( ani.isPos3() ){
				mPos.set( f.pos );
				isPos = true;
			}
			if( ani.isScale3() ){
				mScale.set(f.scale );
			}
			if( ani.isMsize() ){
				mIsAniMsize = true;
				mAniMsize = f.scalex;
			}else{
				mIsAniMsize = false;
			}
			if( ani.isRot3() ){
				mRot.set(f.rot);
				isRot = true;
			}
			
		}
		
		//update by path
		if( f.mPath!=null ){
			sm.beginGetP();
			TGtPos p1 = sm.getP();
			TGtPos t1 = sm.getP();
			// path_u0 shifts the frame's progress along the path.
			float tprogress = f.path_progress+path_u0;
			if( f.mPath.getPosByProgress(tprogress,p1)){
				if( isPos ){
					mPos.add(p1);
				}else{
					mPos.set(p1);	
					mIsAniPos = true;
				}
			}
			//update rot by dir
			if( f.path_binddir==1 ){
				TGtPos dt = sm.getP();
				f.mPath.getDirT(tprogress,dt);
				// Only the y rotation is set, from the angle formed by the direction's z and x
				// components.
				t1.set(0,sm.calcAngle(dt.z,dt.x),0);
				if( isRot ){
					mRot.add(t1);
				}else{
					mRot.set(t1);
					mIsAniPos = true;
				}
			}
			sm.endGetP();
		}
	}	

	/**
	 * Returns 0 until createOutTex has built the FBO.
	 */
	public int getOutTex(){
		if( mFBO==null )
			return 0;
		return mFBO.getFBOTexId();
	}
	
	
	/**
	 * Copies the current frame into mFBO at texture size, falling back to video size when the
	 * texture size is 0. The FBO is recreated when the size changes, and the uv 0,1,1,0 flips v
	 * during the copy.
	 */
	public void createOutTex(){
		if( mVideoTexture==null )
			return;
		int vid = mVideoTexture.getTextureId();
		if( vid ==0 ){
			return;
		}
		int va_width = mVideoTexture.getTexWidth();
		int va_height = mVideoTexture.getTexHeight();
		if( va_width==0 ){
			va_width = mVideoTexture.getVideoWidth();
		}
		if( va_height==0 ){
			va_height = mVideoTexture.getVideoHeight();
		}
		if( mFBO==null 
			|| mFBO.getFboWidth()!=va_width
			|| mFBO.getFboHeight()!= va_height ){
			if( mFBO!=null )
				mFBO.freeFBO();
			mFBO = new EglFBO();
			mFBO.initFBO(va_width,va_height,false);
		}
		
		
		//convert video to fbo		
		this.mTmpRect1.set(0,0,va_width,va_height);	
		this.mTmpSuv2.set(0,1,1,0);
		converToFBOTex(mFBO, vid, mTmpRect1, mTmpSuv2, mTmpSuv, this.m_src.portrait,0);
	}
	
	/**
	 * While paused, the last position is kept active; otherwise the position follows mPath's
	 * progress plus path_u0.
	 */
	void updateByPath(){
		if( mPath!=null ){
			if( mIsPause ){
				mIsAniPos = true;
				return;
			}
			float tprogress = mPath.getProgress()+path_u0;
			TGtPos t1 = mTmpPos1;
			if( mPath.getPosByProgress(tprogress,t1)){											
				mPos.set(t1);
				mIsAniPos = true;
			}
		}
	}

	
	/**
	 * Only video-action frame commands are passed on, and only when a texture exists.
	 */
	@Override
	public void onFrameCmd(McvImageFrame framecmd) {
		if( framecmd.action == McvImageFrame.DrawAction.daVideoAction ){
			if( this.mVideoTexture!=null ){
				mVideoTexture.playAction(framecmd.spara);
			}
		}
	}

	@Override
	public void onMove() {
	}
	
}

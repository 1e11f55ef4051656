package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.view.SurfaceView;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class McvPlayer implements UDPHelper.IUDPRecvFunc
{   
	class TMcvShot {
	    int winno;
	    int texid;
	    int width;
	    int height;
	    TGtRect outRect = new TGtRect();
	    boolean isend;
	    long tick;
	}

	class TMcCastObj {
	    long FrameNo;
	    int index;
	}

	enum TPlayerStateBind
	{
	    psbindNull,
		psbinding,
		psbindOk,
		psbindFail_badver,
		psbindFail_baddvi,
		psbindFail_autosize,
		psbindFail_badmcv,
		psbindFail_other,
	}

	private static boolean mIsKeepLastSurface;
	private static boolean mIsNeedResetSurfaceBackColor ;
	private static SurfaceView mSurfaceView;
	private static long mKeepSurfaceBeginTick;
	public static int msg_screenshot=0;
	private static IMcSvrActivity mcsvr;
	boolean mIsIPChanged;
	public static McBoxMgr mMcBoxMgr=new McBoxMgr();

	int texid_test1;
	private int  mCanvasWidth;
    private int  mCanvasHeight;
    private int  mTmpCanvasWidth;
    private int  mTmpCanvasHeight;
    private int  mFBO;
    private int  mFBOTexId;
    private int  mRenderBuf;
	private boolean mIsDebug=false;
    private EglHelper mEglHelper;
    private EglRender mMcvRender;
    private EglHelper.Color4 mBackColor;
    private boolean mIsMcNet;
    private float   m_fkVolume;
    private static boolean mHasDrawMcv;
    private ArrayList<Mcv> m_mcvlist;
    private boolean mInTmpDraw;
    boolean mIsPreviewApp;
    TPlayerStateBind m_bindstate;
    	

    public static interface McvPlayerListender
    {
    	void onDrawStart();
    	void onDrawExit();
    	void onDrawFrameEnd();
    }
    McvPlayerListender mMcvPlayerListender;
    private long mPlayerStartTick;
    Object crDelMcv;
    
    private boolean mIsStopPlayer;
    private SyncBuf mSyncBuf1;
    private  TGtRect mTmpRect;
    private TGtRect mTmpRect2;
    private Object crMcnetCut;
    private Object crMcnetSend;
    private long mFrameNo;
    private long mFrameTick;
	private boolean mIsHardTest;
	public boolean mInSyncDraw;
	private long mEndFrameNo;
	private long mLastFrameDt;
	private long mFrameBeginTick;
	private long lasttick2;
	private long lasttick2b;
	private boolean mIsDrawMcvShoting;
	private long mPutNo;
	private long mCutNo;
	private int mGLErrCount;
	long mDrawFrameNo;
	private boolean lastdraw;
	private long mLastEndTick;
	private boolean mIsLockScreenTmp;
	private long mLockScreenTmpTick;
	private int mLockScreenTmpTimeOut;
	private boolean mIsEndFrame;
	private boolean mIsShowFPS;
	boolean mIsPauseMcv;
	private boolean mInRgbShot;
	private RectF m_rt1;
	private Bitmap mShotBmp;
	private int mIsNeedShotTex;
	public int mShotTexId;
	private int mShotMcvCount;
	private McvSoundBox mSoundBox;
	private int mSountBoxState;
	boolean mIsShowPageTick;
	boolean mIsHello;
	long mHelloBeginTick;

	void testMcvToMcv(int texid)
    {  
				TGtRect dst=mTmpRect,src=mTmpRect2;
    			dst.setWH(200,0, 80,80);
    			src.setWH(0, 0,0.3f ,0.3f);
    			g.getPlayer().getMcvRender().drawRect(texid, dst,src,0);		    	   
    }
    
    private void drawMcBox()
    {
    	mMcBoxMgr.prepareDraw();
    	bindFBO0();
    	if (isBlack())
		{
 			GlWrapper.glClearColor(0,0,0,1);
			GlWrapper.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
		}
		else
		{
			// Alpha 0 leaves the box area transparent where nothing else is drawn.
			GlWrapper.glClearColor(mBackColor.r(),mBackColor.g(),mBackColor.b(),0);
			GlWrapper.glClearDepthf(1);
			GlWrapper.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );	
			mMcBoxMgr.draw(mFBOTexId,mTmpCanvasWidth,mTmpCanvasHeight);			
		}
    	// Clearing this lets the next EndFrame swap the frame.
    	mInTmpDraw = false;  	
    }
    
    int getFBO1()
    {
		return mFBO;    	
    }
    void bindFBO1()
    {
    	// Nothing happens when no FBO exists or it is already bound; the render then draws at the
    	// temporary canvas size with no clip.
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
		if (mMcvRender.getCurFBO() == 0) return;
		GlWrapper.glBindRenderbuffer(GLES20.GL_RENDERBUFFER,0);
		mMcvRender.bindFramebuffer(0);
		// Restores the main canvas size that bindFBO1 replaced.
		mMcvRender.setCanvasSize(mCanvasWidth,mCanvasHeight);
		mMcvRender.setClipRect (null);			
	}
    
    public void onDrawFrameMain(GL10 gl)
    {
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
    		// The hello screen shows plain green for the first 1000 ms, then normal drawing
    		// resumes.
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
			// Members and paused players do not advance the frame counter here.
			if (!ismember() && !mIsPauseMcv)
				mFrameNo++;
			mInSyncDraw = true;
			UpdateFrame();
			
			// A stop request leaves at once, skipping EndFrame, so no swap happens for this frame.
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
		// The preview warning alternates: after 10 s since lasttick2 it shows for 10 s, then
		// lasttick2 is reset and it stays hidden for the next 10 s.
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
    	// Switches to the second surface's context before clearing it.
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
    if (mSountBoxState == 1)
    {			
        if (!isPlayingSound())
        {
        	mSountBoxState = 2;

        	// The volume field is cleared before setVolume re-applies the saved value once the
        	// sound box stops playing.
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
    for (int i = 0; i < m_mcvlist.size(); i++) {
 	   Mcv d3 = m_mcvlist.get(i);
		if (d3 != null && !d3.isReleased() && d3.isNeedRelease())
		{sa.ps("found need release :" + d3.getMcvXml());isNeedRelease = true; break;}
    }
    if (isNeedRelease) {
    	// Threads waiting on crDelMcv are woken only after releaseMcv1 has finished.
    	releaseMcv1();
    	synchronized (crDelMcv)
    	{
    		sa.prt("d9:releasemcv1 end");
    		crDelMcv.notifyAll();
    	}
	}
    // The IP change flag is read and cleared under the player lock; only started windows are told
    // of the change.
    synchronized (this) {
	    if (mIsIPChanged)
	    {
	    	for (int i = 0; i < m_mcvlist.size(); i++) {
	            Mcv d3 = (Mcv) m_mcvlist.get(i);
	            if (d3 != null) if (d3.isStartOk()) ((Mcv) d3).onIPChanged();
	    	}
	    	mIsIPChanged = false;
	    }
    }
   	for (int i = 0; i < m_mcvlist.size(); i++) {
		Mcv d3 = (Mcv) m_mcvlist.get(i);
		
		if (d3 != null) {
		  try {
		   if (d3.isStartOk())
		   {
		  if (mIsLockScreenTmp) {
		   // The temporary screen lock is cleared 100 ms after it was set, but only while a
		   // started window is being updated.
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
					// In the edit app with box type 0 the background is cleared fully transparent.
					if (g.isInEditApp() && McBoxMgr.mcboxtype == 0)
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
    	GlWrapper.glDisable(GLES20.GL_DEPTH_TEST);
		getTexPool().onDrawFrame();
		// The shot bitmap is uploaded once per request into a lazily created texture id that is
		// then reused; the request is cleared even if the bitmap was recycled, and is held back
		// while msg_screenshot is 2.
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
				EglHelper eglHelper = g.getEglHelper();
				eglHelper.createTextureByBmp(mShotBmp, mShotTexId, false, 0);
			}
			mIsNeedShotTex = 0;
		}
		long nowtick = sa.GetTickCount();
		setDrawMcvShoting(false);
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
		        // While a window is null, waiting to end, not started, or under 550 ms into play,
		        // its last shot is drawn over it if one exists and is not ended.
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
    	synchronized (m_mcvlist) {
    	boolean flag = false;
	    for (int i = 0; i < m_mcvlist.size();i++)
	    {
	        Mcv d3 = m_mcvlist.get(i);
		    if (d3 != null && (!d3.isNeedRelease()) && (!d3.isReleased()) && d3.isStartOk())
		    {
		        // A window counts only after it has played for more than 200 ms, so a freshly
		        // started one does not yet trigger a swap.
		        if (sa.GetTickCount() - d3.beginPlayTick>200) {flag = true;break;}    
		    }
	    }
	    return flag;
	    }
    }
    void EndFrame(){		
    	// The surface background is reset only once, 16 ms later on the view's thread, after the
    	// first frame is ended.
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
    	if (isMcBox1() && mIsShowPageTick)
    	{
    		
    		if (m_mcvlist.get(0) != null) {
    			if (m_mcvlist.get(0).getCurPage() != null)
    			{
    				McvPage p=m_mcvlist.get(0).getCurPage();
    				// With a playtime of 2.5 s the modulus is 2500, so the shown tick wraps every
    				// 2500 ms.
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
	    		  // Only one wait is made per frame: the GL thread blocks until the cutter side
	    		  // notifies crMcnetCut, so at most one put frame is ahead of the cut count.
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
    	  if (!this.mInTmpDraw)
    	  {
    	  long  tick7=sa.GetTickCount()	  ;	 
    	  // A null buffer means no slot is free; the frame is flushed instead of swapped, and
    	  // mPutNo, the frame number and the sync buffer stay untouched.
    	  TMcCastObj obj=(TMcCastObj)mSyncBuf1.beginPutBuf();	  	
    	  if (obj == null)
    	  {
    		  sa.ps("endframe found null buf");
    		  if (!is3128()) mEglHelper.getGl10().glFlush();
    		  return;
    	  }
    	  syncSwap();    	 		   
    	  long t5=sa.GetTickCount();
    	  // The frame number and put count are recorded before the swap, and endPutBuf only runs
    	  // after it, so the slot is published with its content already presented.
    	  obj.FrameNo = mFrameNo;
    	  mPutNo ++;
    	  mEglHelper.swapBuffers();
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

    	  // This runs even when no buffer was put during a temporary draw, so the sender is woken
    	  // with the current frame number either way.
    	  synchronized(crMcnetSend)
    	  {
    		  mDrawFrameNo = mFrameNo;
    		  crMcnetSend.notify();
    	  }
    	  
    	  // When this frame was not sync drawn, a 20 ms pause keeps the loop from spinning while a
    	  // sync partner exists.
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
    	  // The playing check is made only in the first 5000 ms after player start; later flag2
    	  // stays true. mHasDrawMcv is static and never reset here.
    	  if (tick7 - mPlayerStartTick < 5000)
    	  {
    		  flag2 = hasMcv(); 
    		  if (!mHasDrawMcv && flag2) mHasDrawMcv = true;
    	  }
    	  if (!mInTmpDraw)
    	  {
    		  // The swap happens when the last surface is not kept and either some window has
    		  // played over 200 ms or nothing has been drawn yet, or while a head or member is not
    		  // bound; otherwise the old picture stays on screen.
    		  if (!((!mIsKeepLastSurface && (flag2 || !mHasDrawMcv)) || 
    				  ((ishead() || ismember()) && this.m_bindstate != TPlayerStateBind.psbindOk )))
    			  flag = false;
    		  
    		  // A temporary screen lock suppresses swaps until its timeout elapses.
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

}

/*
 * Draws one shape item of an McvPage: a rectangle, a four-colour gradient rectangle, a circle, an
 * ellipse, a horizontal or vertical line, or a rasterised rounded rectangle, polygon or star. It
 * can also draw the shape as a textured 3D quad, or as concentric animated rings. Each draw either
 * walks the frame-animation list, where updateFrameAni copies the current keyframe's position,
 * size, rotation, alpha, colours and shape parameters onto the object before draw1, or calls draw1
 * directly. draw1 picks a clip rectangle and dispatches on animode. Bitmap-based shapes are
 * painted with android.graphics into a GL texture that is reused until a refresh is requested.
 * Borders are either plain lines or an image tiled around the perimeter and scrolled once per
 * frame.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Date;

/**
 * Geometry and style fields such as left, top, width, height, angle, alpha, borderWidth and
 * borderColor are inherited state; updateFrameAni rewrites them for each animated frame, so direct
 * draws see the last frame's values.
 */
public class McvShapeBox extends McvObj {

	/**
	 * emRoundRect, emPolygon, emStar and emRoundRect4 are rasterised into a bitmap texture by
	 * createShapeTex; the other shapes are drawn straight onto the GL canvas by drawStatic.
	 */
	public static enum McvShape { //形状
        emRect,
        emCircle,
        emEllipse,   //椭圆
        emLineX,   //横线
        emLineY,   //纵线
        emRoundRect, //圆角矩形
        emPolygon,   //多边形
        emStar,    //星型
        emRoundRect4, //4角圆角矩形
    }
    
	/**
	 * drawRect and drawRect(Canvas) skip the fill when this is 0; drawCircle instead scales this
	 * colour's own alpha by the object alpha.
	 */
	public int backcolor= 0; //背景颜色  0:透明
	public String backcolorvar= ""; //背景颜色变量
	public ShapeAni.AniMode animode= ShapeAni.AniMode.aniNull;     //特效动画
	public McvShape shape= McvShape.emRect; 
	/**
	 * Seconds: update compares it against milliseconds by multiplying by 1000, and setPlayTime
	 * converts from milliseconds.
	 */
	public float playtime= 5; 
	/**
	 * drawRectColor and drawStaticQuad1 use the first four entries as corner colours;
	 * drawCircleWave3 needs at least three and cycles through all of them.
	 */
	int[] colors; //4个顶点颜色
	String[] colorsvar;
	
	/**
	 * Passed to the GL canvas and renderer when the rasterised shape texture is drawn.
	 */
	public int blendmode= 1; 
	
	/**
	 * When true, createShapeTex runs on every draw; otherwise the existing texture is reused.
	 */
	boolean mIsNeedRefresh;
	/**
	 * onResize calls length() on this, so it must be non-null before a resize; it is regenerated
	 * from tpara there.
	 */
	public String spara;
	
	public String borderImg = ""; //边框图片
	public String borderAni = ""; //边框图片动画类型
	/**
	 * drawBorder treats 0 as 4 repeats of the image around the perimeter.
	 */
	public int borderRepeatCount = 0; //边框图片个数,0时为4
	public int borderMoveSpeed = 0; //边框图片动画速度
	/**
	 * initBorder replaces 0 with 1500; in the oscillating mode this value equals the swing period
	 * in ms, and in the blinking mode it is the on/off interval.
	 */
	public int borderDuration = 0; //边框阻尼动画时间(ms)
	public int borderBlendmode = 0; //图片混合模式
	
	/**
	 * Corner radius: emRoundRect falls back to one eighth of the shorter side when this is 0, and
	 * drawStar rounds polygon corners when it is positive; onResize scales it.
	 */
	public float rx= (float) 0.0;
	/**
	 * drawStar draws nothing for 2 or fewer; its inner routine also rejects polygons below 3 and
	 * stars below 5.
	 */
	public int edge= 0;  //5角星有5边,默认0
	/**
	 * When 0, drawStar uses 0.48 of the shorter side.
	 */
	public float r= (float) 0.0; //星型, 整体半径
	
	/**
	 * Supplies the four corner radii for emRoundRect4; drawRoundRect4 draws nothing while this is
	 * null. onResize rescales it.
	 */
	AniPara.TParaShape tpara = null;

    public McvShapeBox(McvPage aParent, int itemno) {
        super(aParent, itemno);
        objtype = "McShapeBox";
        curitemno = -1; //没有子元素
    }

    /**
     * In the editor the begin tick is derived from the page's current tick so scrubbing lands
     * mid-animation; in playback it is now plus the item's begin offset. The frame counter
     * restarts at 0 either way.
     */
    public boolean start() {
    	super.start();
        m_isStarted = true;
        beginItemFrameNo = g.getFrameNo();
        long nowtick = getTickCount();
        mPlayFrameCount = 0;
        if (g.isInEdit())
            beginItemTick = getBeginItemTickByCurTick(parentPage.getCurTick());
        else
            beginItemTick = nowtick + (getBegintick());
    	
        return true;
    }

    public void stop() {
    	super.stop();
        m_isStarted = false;
    }

    /**
     * Textures are freed and their ids zeroed, so a later draw would allocate fresh ones through
     * createShapeTex or drawStaticQuad1.
     */
    public void release() {
    	super.release();
        if( borderTex != null )
        {
        	borderTex.release();
        	borderTex = null;
        }
        if( mShapeTexId != 0 )
        {
        	g.getEglHelper().freeTexture(mShapeTexId);
        	mShapeTexId = 0;
        }
        if( mLightTexId != 0 )
        {
        	g.getEglHelper().freeTexture(mLightTexId);
        	mLightTexId = 0;
        }
        m_isStarted = false;
    }
    

    /**
     * Marks the item finished once playtime has elapsed since beginItemTick, e.g. playtime 5 ends
     * it 5000 ms after the begin tick.
     */
    public void update() {
        if (getTickCount() - beginItemTick > playtime * 1000) {
            setPlayEnd(true);
        }
    }
    

    /**
     * With animation entries, visibility is decided per entry by updateFrameAni instead of by
     * isHide.
     */
    public void draw() {
    	if( anilist != null && anilist.size() > 0 )
    	{
    		drawFrameAni(); //anilist
    	}
    	else
    	{
    		if (isHide()) 
    			return;
    		draw1();
    	}
    }
    
    /**
     * Special tags short-circuit all drawing and only switch depth or coordinate space. Otherwise
     * the clip is chosen, and only aniNull and aniCircleWave3 produce any output.
     */
    void draw1()
    {
    	if( stag.contains("clearzbuf") )
    	{ //清空深度缓冲数据
    		g.getPlayer().getMcvRender().clearDepthBuf();
    		return ;
    	}
    	else if( stag.contains("drawmcv") )
    	{  //将3D绘制的内容转到标准坐标系(2D画布)
    		if( parent3DLayer != null )
    			parent3DLayer.drawToStd();
    		return ;
    	}else if( stag.contains("draw3d") )
    	{  //将2D绘制的内容转到三维坐标系(3D画布)
    		if( parent3DLayer != null )
    			parent3DLayer.drawToMcBox();
    		return ;
    	}
	    // Clip priority: an explicit cutrect, then the McBox face rectangle (own faceid, else the
	    // animation's), then the animation group's cutrect, then the object's own bounds.
	    if (null != cutrect)
	        getCanvas().setClipRect(cutrect);
	    else
	    {
	    	if ( angle == 0) 
	    	{
				mAniClipRect = null;
				// Set once a face model exists, even if the face is not found; in that case the
				// group cutrect is skipped and the object's bounds are used.
				boolean isFaceChecked = false; //已按面查找裁剪区时不再使用动画组的裁剪区
	        	if (g.getPlayer().isMcBox() )
	    		{
			        int _faceid = faceid;
	                if (_faceid == 0) _faceid = mAniFaceId;
	                if (_faceid != 0)
	                {
	                    if (g.getPlayer().mMcBoxMgr.model_mcv != null)
	                    {
	                    	McBoxModel.FaceInfo fi = null;
	                    	fi = g.getPlayer().mMcBoxMgr.model_mcv.findFace(_faceid);
	                        if (null != fi)
	                            mAniClipRect = fi.mcvRect; 
	                        isFaceChecked = true;
	                    }
	    			}
				}
	    		if( !isFaceChecked )
	    		{
	    			if( null != mFrameAni )
	    			{
		    			if( null != mFrameAni.anigroup && null != mFrameAni.anigroup.cutrect )
		    				mAniClipRect = mFrameAni.anigroup.cutrect;
	    			}
	    		}
	    		if( null != mAniClipRect )
	    			getCanvas().setClipRect(mAniClipRect);
	    		else {
	   	    		if( angle == 0 )
	   	    		{
		    			m_rt.setWH(left, top, width, height);
		    			getCanvas().setClipRect(m_rt);
	   	    		}
	   	    		else
	   	    			getCanvas().setClipRect(null);
	   	    	}
			} else
	    		getCanvas().setClipRect(mAniClipRect);
		}

    	{
    		if (animode == ShapeAni.AniMode.aniNull) 
    		{
    			drawStatic();
    			return ;
    		}
    		if (animode == ShapeAni.AniMode.aniCircleWave3) 
    		{
    			drawCircleWave3();
    			return ;
    		}
    	}
	}
    
    
    /**
     * Each entry is timed to the page tick. An entry with a drawobj hands drawing to that object;
     * otherwise this object is updated from the entry and drawn. mAniFaceId and mFrameAni are set
     * only for the duration of draw1, so a later plain draw does not inherit them.
     */
    public void drawFrameAni() //( anilist はnilでない時のみ呼ぶこと )
    {
        for (int j = 0; j < anilist.size(); j++)
        {
        	FrameAni ani = anilist.get(j);
            ani.settime(getPage().getCurTick());
            if( null != ani.drawobj )
            {
	    		ani.drawobj.drawani(ani);
	    		continue;
            }

            // The update holds this object's monitor, so it cannot interleave with other code
            // synchronising on the same box; it is skipped entirely while the mcv locks animation
            // updates.
            if (!getMcv().isLockAniUpdate()) 
            	synchronized(this)
            	{
            		updateFrameAni(ani);
            	}
            // After the loop this holds the hide state of the last entry processed without a
            // drawobj.
            mIsAniHide = ani.mIsAniHide;
            if (!ani.mIsAniHide)
            {
                if( ani.id == 20 && ani.curframeidx == 0 )
                    sa.brk();
            
                mAniFaceId = ani.faceid;
                mFrameAni = ani;
                draw1();
                mAniFaceId = 0;
                mFrameAni = null;
            }
        }
    }
    /**
     * A 3D quad takes precedence over the shape switch. The rectangle uses the gradient path only
     * when setColors or an animation frame supplied colours.
     */
    public void drawStatic( )
    {
    	if( null != quad3d )
    	{
    		drawStaticQuad();
    		return ;
    	}
    	switch( shape )
    	{
    		case emRect:
    			if (colors != null) 
    			{
					drawRectColor();
				}
    			else
    				drawRect();
    			break;
    		case emCircle:
    			drawCircle();
    			break;
    		case emEllipse:
    			drawEllipse();
    			break;
    		case emLineX:
    	    	// Lines are a band borderWidth thick through the middle of the box in borderColor,
    	    	// e.g. top 100 and height 40 put a horizontal line's top edge at y 120.
    	    	mTmpRect.setWH(left, top + height / 2, width, borderWidth);
    	    	getCanvas().drawColor(mTmpRect, borderColor);
    			break;
    		case emLineY:
    	    	mTmpRect.setWH(left + width / 2, top, borderWidth, height);
    	    	getCanvas().drawColor(mTmpRect, borderColor);
    			break;
    		case emRoundRect:
    		case emPolygon:
    		case emStar:
    		case emRoundRect4:
    		{
    			// The texture is rasterised only when a refresh is requested or no texture exists
    			// yet, so a later size or colour change is not picked up without mIsNeedRefresh.
    			if( mIsNeedRefresh || mShapeTexId == 0 )
    			{
    				createShapeTex();
    			}
    			if( mShapeTexId == 0 )
    				return ;
		    	mTmpRect.setWH(left, top, width, height);
		    	// Unrotated draws apply alpha through setDrawRectEx and reset it to 1.0 afterwards
		    	// so later draws are not faded; rotated draws pass alpha directly and pivot at the
		    	// box centre.
		    	if( angle == 0 )
		    	{
					if( alpha != 1.0f )
		    			g.getPlayer().getMcvRender().setDrawRectEx(alpha);
					getCanvas().drawRect(mShapeTexId, mTmpRect, null, blendmode);
					if( alpha != 1.0f )
						g.getPlayer().getMcvRender().setDrawRectEx(1.0f);
		    	}
		    	else
		    		getCanvas().drawRectAngle(mShapeTexId, mTmpRect, null, blendmode, angle, 0.5f, 0.5f, mTmpRect.centerX(), mTmpRect.centerY(), alpha);
    		}
    			break;
    	}
    }
    
    /**
     * Depth state is set from isZEnabled around the draw and then put back: enabled becomes
     * disabled again, disabled clears its override.
     */
    void drawStaticQuad()
    {
    	EglRender render = g.getPlayer().getMcvRender();
		if( isZEnabled )
		{
			render.setZEnable(true);
			render.setDisableZ(false);
		}else
		{
			render.setZEnable(false);
			render.setDisableZ(true);
		}

    	drawStaticQuad1();
    	
		if( isZEnabled )
			render.setZEnable(false);
		else
			render.setDisableZ(false);
    }
    /**
     * 0 means no texture has been allocated.
     */
    int mShapeTexId = 0;
    int mLightTexId = 0;
    
    /**
     * Scratch objects reused every frame; only the first four entries of mTmpColor4 are used.
     */
    TGt3DQuad mTmp3DQuad1 = new TGt3DQuad();
    int[] mTmpColor4 = new int[8];
    /**
     * Works on a copy of quad3d so resizing to the parent 3D layer never alters the stored quad.
     * The light texture is loaded once, lazily. Three outputs: a four-colour quad, a plain
     * backcolor quad for borderless rectangles, or the rasterised shape texture.
     */
    void drawStaticQuad1()
    {
    	if( quad3d == null )
    		return ;
    	if( quad3d_lighttex.length() > 0 )
    	{
	    	if( mLightTexId == 0 )
	    	{
	 		   String bmp_path = getMediaFile(quad3d_lighttex, getMcv().getDir());
	 		   mLightTexId = g.getEglHelper().createTextureByBmp(bmp_path);
	    	}
    	}
    	getTickCount();
    	// Rechecked because the texture load above may run while the item is being released.
    	if( quad3d == null )
    		return ; //may be release
    	getCanvas().setClipRect(null);

        int blendmode = this.blendmode;
        EglRender render = g.getPlayer().getMcvRender();
          
    	TGt3DQuad quad = mTmp3DQuad1;
       	quad.set(quad3d);

    	if( parent3DLayer != null && parent3DLayer.vsize != null && parent3DLayer.vpos != null )
    	{
    		McBoxMgr.resizeQuadByVSize(quad, parent3DLayer.vsize, parent3DLayer.vpos, layoutPara, quad3d_forward, quad3d_center_gravity);
    	}
    	
    	// Alpha is applied to a scratch copy so the stored colours stay unmodified for the next
    	// frame.
    	if( colors != null && colors.length >= 4 )
    	{
        	int[] cs = colors;
    		if( alpha != 1.0f )
    		{
    			cs = mTmpColor4;
    			for(int i=0; i<4; i++ )
    				cs[i] = DrawUtils.SetColorAlphaF(colors[i], alpha);
    		}
    		render.drawQuadColor4(quad.p, cs, null, mulcolor);
    	}
    	else if( shape == McvShape.emRect && borderWidth == 0 )
    	{
        	// The object alpha folds into the multiply colour's alpha, e.g. a mulcolor alpha of
        	// 1.0 with alpha 0.6 gives 0.6.
        	int color = DrawUtils.SetColorAlphaF( mulcolor, DrawUtils.getColorAlpha(mulcolor)*alpha);
    		render.drawQuadColor4(quad.p, backcolor, backcolor, backcolor, backcolor, null, color);
    	}
    	else
    	{
    		if( mIsNeedRefresh || mShapeTexId == 0 )
    		{
    			createShapeTex();
    		}
    		if( mShapeTexId == 0 )
    			return ;
    		mTmpRect.setWH(left, top, width, height);
        	render.draw3DQuad( mShapeTexId, quad.p, null,  blendmode, null);
    	}
    }
    
    /**
     * The fill rotates about the box centre when angle is set; the border is drawn afterwards so
     * it sits on top.
     */
    void drawRect()
    {
    	if( backcolor != 0 )
    	{
        	int color = backcolor;
        	if( alpha != 1.0F )
        		color = DrawUtils.SetColorAlphaF(backcolor, this.alpha);
	    	mTmpRect.setWH(left, top, width, height);
	    	if( angle != 0 )
	    		getCanvas().drawColorAngle(mTmpRect, color, angle, 0.5f, 0.5f);
	    	else
	    		getCanvas().drawColor(mTmpRect, color);
    	}
    	if( borderWidth != 0 )
    		drawBorder();
    }
    /**
     * The local array shadows the field so the alpha-adjusted colours go into mTmpColor4 while
     * this.colors keeps the originals.
     */
    void drawRectColor()
    {
    	int[] colors = this.colors;
        if( colors != null && colors.length >= 4 )
        {
    		if( alpha != 1.0f )
    		{
    			colors = mTmpColor4;
    			for(int i=0; i<4; i++ )
    				colors[i] = DrawUtils.SetColorAlphaF(this.colors[i], alpha);
    		}
        	mTmpQuad.setWH(left, top, width, height);
        	getCanvas().drawQuadColor(colors, mTmpQuad.p);
        }
    }
    
    /**
     * The diameter is the shorter side, centred in the box: 200x120 gives a 120-pixel circle. The
     * fill alpha is the colour's own alpha times the object alpha, e.g. 0.8 x 0.5 = 0.4.
     */
    void drawCircle()
    {
    	
    	float r = width;
    	if( height < width )
    		r = height;
    	float cx = getCenterX();
    	float cy = getCenterY();
    	mTmpRect.setWH(cx - r / 2, cy - r / 2, r, r );
    	int color = backcolor;
    	float backAlpha = DrawUtils.getColorAlpha(color);
    	color = DrawUtils.SetColorAlphaF(color, backAlpha * this.alpha );
    	if( borderWidth == 0 )
        	getCanvas().drawCircle(mTmpRect, color);
    	else
    		getCanvas().drawCircle(mTmpRect, color, borderWidth, borderColor);
    }
    /**
     * Fills the whole box, passing backcolor and borderColor unchanged.
     */
    void drawEllipse()
    {
    	mTmpRect.setWH(left, top, width, height );  
    	if( borderWidth == 0 )
        	getCanvas().drawCircle(mTmpRect, backcolor);
    	else
    		getCanvas().drawCircle(mTmpRect, backcolor, borderWidth, borderColor);
    }
  TGtRect mTmpRect = new TGtRect();
  TGtRect m_rt = new TGtRect();
  TGtQuad mTmpQuad = new TGtQuad();
  
  /**
   * Colour index and radius of each of the four rings; only the first four slots are used.
   */
  int[] mc = new int[8];
  int[] mr = new int[8];
  /// <summary>
  /// 同心圆水波紋,等大小4圈
  /// </summary>
  public void drawCircleWave3() 
  {
      // Fills the box green, then draws four rings step pixels apart that grow one pixel per frame
      // and wrap every step frames. The starting colour shifts back by one on each wrap, so each
      // colour appears to travel outward. Example: step 32, frame 70, three colours gives addv 6
      // and addtimes 2, so mc[0] is 0, radii are 6, 38, 70, 102 and colours are 0, 1, 2, 0. Rings
      // are drawn largest first so smaller ones stay visible.
      if (null == colors || colors.length < 3) return;
      
      mTmpRect.setWH(left, top, width, height);
      getCanvas().drawColor(mTmpRect, Color.rgb(0, 128, 0));

      int step = sa.f2n(width > height ? height : width) / 2 / 2 + 2;
      long frameno = getPlayFrameCount(); //当前帧
      int addv = (int)(frameno % step );
      int addtimes = (int)(frameno / step );

      mc[0] = colors.length - 1 - (addtimes % colors.length);
      mr[0] = addv;
      for( int i=1; i<4; i++ )
      {
    	  mc[i] = (mc[i-1]+1) % colors.length;
    	  mr[i] = mr[i-1] + step;
      }

      

      float cx = left + width / 2;
      float cy = top + height / 2;
      for (int i = 3; i >= 0; i--)  //倒序
      {
          mTmpRect.set(cx - mr[i], cy - mr[i], cx + mr[i], cy + mr[i]);
          getCanvas().drawCircle(mTmpRect, colors[mc[i]]);
      }

  }
  
  /**
   * Copies the array so later changes by the caller have no effect; null or empty clears it,
   * sending emRect back to the plain drawRect path.
   */
  public void setColors(int[] colors)
  {
	  if( colors == null || colors.length == 0 )
	  {
		  this.colors = null;
	  }
	  else
	  {
		  this.colors = new int[colors.length];
		  for(int i=0; i<this.colors.length; i++ )
			  this.colors[i] = colors[i];

	  }
  }
  
  /**
   * Only stores the shape; an existing shape texture is reused unless mIsNeedRefresh is set.
   */
  public void setShape(McvShape shape)
  {
	  this.shape = shape; 
  }

  private long mPlayFrameCount = 0;
  private long mLastFrameNo = 0;
  /**
   * In the editor the count is elapsed ms divided by FrameAni.FRAME_STEP_TICK, measured from an
   * active test-animation start, else from the object-animation start, else from the item start,
   * and clamped at 0. In playback it accumulates global frame-number deltas only while not paused.
   * The first call merely records the frame number, and a frame number that goes backwards adds
   * nothing.
   */
  public long getPlayFrameCount()
  {
      long result = 0;
      if (g.isInEdit())
      {
    	  long elapse;
    	  if (g.isInEdit() && mTestAniModeStartTick !=0 )
          {
    		  elapse = (int)(sa.GetTickCount() - mTestAniModeStartTick);
              // The test timer is one-shot: once its length is exceeded it is cleared and later
              // calls measure from the item or object-animation start.
              if (elapse > mTestAniModeTimeLen)
                  mTestAniModeStartTick = 0;
          }
          else
          {
        	  if (mIsObjAni)
                  elapse = (int)(getTickCount() - mLastObjAniBeginTick);
              else
                  elapse = (int)(getTickCount() - beginItemTick);
          }
          if (elapse < 0) elapse = 0;
          result = elapse / FrameAni.FRAME_STEP_TICK;
      }
      else
      {
    	  long frameno = g.getFrameNo( );
    	 
    	  if (!mIsPause)
          {
              if (frameno >= mLastFrameNo && mLastFrameNo != 0 )
                  mPlayFrameCount += frameno - mLastFrameNo;
              mLastFrameNo = frameno;
          }
          else
          {
              mLastFrameNo = frameno;
          }
          // One-shot request consumed on the next playback call.
          if (isNeedResetBeginFrameNo)
          {
              isNeedResetBeginFrameNo = false;
              beginItemFrameNo = frameno;
          }
          result = mPlayFrameCount;
      }
      return result;
  }
    
    boolean isNeedResetBeginFrameNo= false;
    
    
    /**
     * E.g. playtime 2.5 puts endtick 2500 ms after the begin tick.
     */
    public void refreshEndTick()
    {
    	int dt = (int)(playtime* 1000);
        endtick = getBegintick()+ dt;
    }

    /**
     * Called when another object's animation entry names this box as its drawobj. The caller's
     * face id is restored afterwards so nested drawing does not disturb it. Returns true only when
     * the entry was visible and drawn.
     */
    @Override
	public boolean drawani(FrameAni ani) 
    {
    	if( ani == null )
    		return false;
        int oldFaceId = mAniFaceId;
        mAniFaceId = ani.faceid;
        if (!getMcv().isLockAniUpdate()) 
        	synchronized(this)
        	{
        		updateFrameAni(ani);
        	}

        if (!ani.mIsAniHide)
        {
            mAniFaceId = ani.faceid;
            mFrameAni = ani;
            draw1();
            mAniFaceId = oldFaceId;
            mFrameAni = null;
            return true;
        }
        else
            return false;
	}
    
    /**
     * Corner points of the current border strip; drawBorder allocates them before setp4 or addp4
     * is used.
     */
    private PointF[] p4 = null;
    private void setp4(float x, float y, float x2, float y2, float x3, float y3, float x4, float y4)
    {
    	p4[0].x = x;
    	p4[0].y = y;
    	p4[1].x = x2;
    	p4[1].y = y2;
    	p4[2].x = x3;
    	p4[2].y = y3;
    	p4[3].x = x4;
    	p4[3].y = y4;
    }

    private void addp4(float x, float y )
    {
    	for(int i=0; i<4; i++ )
    	{
        	p4[i].x += x;
        	p4[i].y += y;
    	}
    }
    private TGtRect suv = new TGtRect();
    /**
     * Scroll offset in pixels along the perimeter; drawBorder advances it at most once per global
     * frame.
     */
    private long borderPosition = 0; //当前边框所在位置
    private McvPage.BorderAniType borderAniType = McvPage.BorderAniType.baNull;
    private Tex borderTex = null;
    /**
     * Loads the border image once; if loading fails borderTex stays null and the next call
     * retries. The bitmap is recycled after upload. Both Chinese and English keywords are
     * accepted, and an unmatched name keeps the clockwise default.
     */
    private void initBorder()
    {
    	if( borderTex != null )
    		return ;
    	if( borderImg == null || borderImg.length() == 0 )
    		return ;
    	String filename = getMediaFile(borderImg, mcv.getDir());
       	if( filename.length() == 0 )
       		return ;
	   	Bitmap bmp = BmpUtils.LoadBmp(filename);
	   	if( bmp != null )
	   	{
		   	borderTex = new Tex();
		   	
			borderTex.texid = g.getEglHelper().createTextureByBmp(bmp);

			borderTex.imgw = bmp.getWidth();
			borderTex.imgh = bmp.getHeight();
			borderTex.loadstate = Tex.TexState.emLoadTexOk;
			bmp.recycle();
	   	}
	   	borderAniType = McvPage.BorderAniType.baCW; //默认顺时针
	   	if( borderAni.equals("静止") || borderAni.equals("static") )
	   		borderAniType = McvPage.BorderAniType.baNull; //静止
	   	if( borderAni.equals("顺时针") || borderAni.equals("cw") )
	   		borderAniType = McvPage.BorderAniType.baCW; //顺时针
	   	if( borderAni.equals("逆时针") || borderAni.equals("ccw") )
	   		borderAniType = McvPage.BorderAniType.baCCW; //逆时针
	   	if( borderAni.equals("震荡") || borderAni.equals("zhendang") )
	   		borderAniType = McvPage.BorderAniType.baZhenDang; //阻尼动画
	   	if( borderAni.equals("闪烁") || borderAni.equals("shanshuo") )
	   		borderAniType = McvPage.BorderAniType.baShanShuo; //闪烁动画
	   	if( borderDuration == 0 )
	   		borderDuration = 1500;
    }
    /**
     * Lets drawBorder be called more than once in the same frame without scrolling the image
     * twice.
     */
    private long lastDrawBorderFrameNo = 0; //borderPosition每帧只更新1次
    /**
     * Without an image, only emRect gets a plain line border, with the colour's alpha scaled by
     * the object alpha. With an image, four quads are drawn (top, right, bottom, left), each with
     * a texture span proportional to its length, so the image repeats linecount times around the
     * box.
     */
    public void drawBorder()
    {
        if( borderWidth == 0 )
            return;
        if( borderTex == null )
        {
        	if( borderImg == null || borderImg.length() == 0 )
        	{
		        if( shape == McvShape.emRect )
		        {
		        	int color = borderColor;
		        	float alpha1 = (color >>> 24)/255.0f;
		        	color = DrawUtils.SetColorAlphaF(color, this.alpha * alpha1);
		            drawBorder(this.borderWidth, color, 0);
		        }
		        return ;
        	}else
        	{
        		initBorder();
        		if( borderTex == null )
        			return ;
        	}
    		
        }
        int linecount = borderRepeatCount;  //图片数量
        if( linecount == 0 )
        	linecount = 4;

        // Based on the whole canvas size, not this box, and used only as the wrap modulus: a
        // 1920x1080 canvas with 4 images gives 1500.
        float wholeborderlen = (mcv.m_mcvwidth + mcv.m_mcvheight) * 2; //整个边框总长度
        float singlePicLen = wholeborderlen * 1.0f / linecount; //单个图片在整个边框里所占长度
        float angleSpeed = borderMoveSpeed * 1.0f; //每帧移动距离
        if( !mIsPause && g.getFrameNo() != lastDrawBorderFrameNo)
        {
        	lastDrawBorderFrameNo = g.getFrameNo();
        	// Cw subtracts the speed each frame and ccw adds it; static pins the offset at 0; the
        	// oscillating mode ignores accumulated position and computes it from the clock.
        	switch( borderAniType) {
                case baNull:
                    borderPosition = 0; //静止
                    break;
                case baCW: //顺时针
                    borderPosition = (long)(borderPosition - angleSpeed);
                	if( borderPosition > 1000000 )
                	{
                		borderPosition = (long)(borderPosition % singlePicLen);
                	}
                    break;
                case baCCW: //逆时针
                    borderPosition = (long)(borderPosition + angleSpeed);
                	if( borderPosition < -1000000 )
                	{
                		borderPosition = (long)(borderPosition % singlePicLen);
                	}
                    break;
                case baZhenDang: //阻尼动画
                    new Date().getTime();
                    double tcode = sa.GetTickCount() * 0.001;
                    // The clock in seconds times 6283 over borderDuration gives a sine period
                    // equal to borderDuration in ms (1500 ms with the default). The amplitude is 8
                    // times the speed, e.g. speed 2 swings by ±16 pixels.
                    borderPosition = (int)(angleSpeed * 8.0f * Math.sin(tcode / borderDuration * 6283.0));
                    break;
                case baShanShuo: //闪烁动画
                    // The ms clock divided by borderDuration: on even intervals the frame returns
                    // before drawing, so the border blinks with a 1500 ms on/off interval by
                    // default.
                    int tcode2 = (int)(sa.GetTickCount() * 0.001 * 1000 / borderDuration);
                    if(  tcode2 % 2 == 0 )
                        return ;
                    borderPosition = 0;
                    break;
                default:
                	break;
        	}
        }

        if( p4 == null )
        {
        	p4 = new PointF[4];
        	p4[0] = new PointF(0, 0);
        	p4[1] = new PointF(0, 0);
        	p4[2] = new PointF(0, 0);
        	p4[3] = new PointF(0, 0);
        }
        float wholeMcvLen = (width + height) * 2;
        float picLen = wholeMcvLen / linecount; //单个图片在本对象边框里所占长度
        // Offset in image units. Example: a 300x100 box has perimeter 800, and with 4 images
        // picLen is 200, so an offset of -50 gives u -0.25 and the top strip spans du 1.5.
        float u = borderPosition % wholeMcvLen / picLen; //当前位置对应的纹理坐标

        //上边框
        setp4(0, 0, width, 0, width, borderWidth, 0, borderWidth);
        addp4(left, top );
        float du = width / picLen;
        // Clockwise negates both start and span so the texture runs the opposite way along each
        // strip.
        if( borderAniType == McvPage.BorderAniType.baCW )
        	suv.setWH(-u, 0, -du, 1.0f);
        else
        	suv.setWH(u, 0, du, 1.0f);
        // u accumulates across strips so the pattern continues unbroken around the corners.
        u += du;
        // Any borderBlendmode other than 2 is drawn with mode 1.
        getCanvas().drawQuad(borderTex, p4, suv, borderBlendmode == 2 ? 2 : 1);

        //右边框, 上->下
        setp4(width, 0, width, height, width - borderWidth, height, width - borderWidth, 0);
        addp4(left, top );
        du = height / picLen;
        if( borderAniType == McvPage.BorderAniType.baCW )
        	suv.setWH(-u, 0, -du, 1.0f);
        else
        	suv.setWH(u, 0, du, 1.0f);
        u += du;
        getCanvas().drawQuad(borderTex, p4, suv, borderBlendmode == 2 ? 2 : 1);

        //下边框
        setp4(width, height, 0, height, 0, height - borderWidth, width, height - borderWidth);
        addp4(left, top );
        du = width / picLen;
        if( borderAniType == McvPage.BorderAniType.baCW )
        	suv.setWH(-u, 0, -du, 1.0f);
        else
        	suv.setWH(u, 0, du, 1.0f);
        u += du;
        getCanvas().drawQuad(borderTex, p4, suv, borderBlendmode == 2 ? 2 : 1);

        //左边框
        setp4(0, height, 0, 0, borderWidth, 0, borderWidth, height);
        addp4(left, top );
        du = height / picLen;
        if( borderAniType == McvPage.BorderAniType.baCW )
        	suv.setWH(-u, 0, -du, 1.0f);
        else
        	suv.setWH(u, 0, du, 1.0f);
        getCanvas().drawQuad(borderTex, p4, suv, borderBlendmode != 2 ? 1 : 2);
    }  

    public boolean onUpload(ArrayList<TUploadMcvFileInfo> AFiles) {
    	super.onUpload(AFiles);
    	
    	// Adds the border image to the upload list alongside whatever the base class adds.
    	if( borderImg != null && borderImg.length() > 0 )
        	addNeedUploadFile(AFiles, borderImg, null);
        return true;
    }

    
    /**
     * E.g. 2500 ms gives playtime 2.5 and an endtick 2500 ms after the begin tick.
     */
    public void setPlayTime(int aTimeMs) {
        playtime = (aTimeMs * 1.0f) * 0.001f;
        endtick = getBegintick()+ (aTimeMs);
    }

    

    /**
     * The border colour travels in the frame's fontcolor slot; getFontColorForAni and
     * updateFrameAni's font-colour branch read it back the same way.
     */
    public void copyToFrame(McvImageFrame frame ) {
        super.copyToFrame(frame);

    	frame.backcolor.set( backcolor );
    	frame.fontcolor.set(borderColor);
	}

    @Override
    public int getFontColorForAni() {
    	return borderColor;
    }

    @Override
    public int getBackColorForAni() {
    	return backcolor;
    }

    private boolean mIsObjAni = false;
    private int mLastObjAniFrameTick = 0;
    private long mLastObjAniBeginTick = 0;
    
    /**
     * The offset comes from the animation group when present, else from the entry, plus the face
     * origin when only the entry has a face. Position mode 1 takes the frame's rectangle, mode 2
     * takes its centre and scales the entry's base size, and scale-only keeps the current centre.
     * Otherwise the item's base position is used. Rotation, alpha, border parameters, visibility,
     * colours and a possible animode switch follow.
     */
    public void updateFrameAni(FrameAni ani)
    {
        ani.mIsAniHide = false;
    	if( ani != null )
        {
            int faceid00 = faceid;

            float m_left0 = 0, m_top0 = 0;
            // The face origin is added only when the object has no face of its own.
            if (faceid00 == 0 && ani.faceid > 0)
            {
				if (g.getPlayer().mMcBoxMgr.model_mcv != null)
                {
					TGtRect orgRect = g.getMcBoxMgr().getMcvRect(ani.faceid);
                    if (orgRect != null)
                    {
                        m_left0 = orgRect.left;
                        m_top0 = orgRect.top;
	                }
                }
            }

            float dx, dy;
            if( ani.anigroup != null )
            {
            	dx = m_left0 + ani.anigroup.dx;
            	dy = m_top0 + ani.anigroup.dy;
            }else
            {
                dx = m_left0 + ani.dx;
                dy = m_top0 + ani.dy;
            }
            McvImageFrame mcvframe = ani.getCurFrame();
            if (mcvframe != null && ani.isFrameOk != 0)
            {
            	if( mcvframe.visible )
            		sa.brk();

            boolean boundPosRect = false;
            if (ani.getAniPos() == 1)
            {
                float _left, _top, _width, _height;
                _left = getParentLeft() + mcvframe.left;
                _top = getParentTop() + mcvframe.top;
                _width = mcvframe.width;
                _height = mcvframe.height;
                if (_left != left || _top != top
                    || _width != width || _height != height)
                {
                    left = _left;
                    top = _top;
                    width = _width;
                    height = _height;
                }

                boundPosRect = true;

            }
            else
            if (ani.getAniPos() == 2)
            {
                float _cx, _cy;  //目标中心坐标
                _cx = getParentLeft() + mcvframe.x;
                _cy = getParentTop() + mcvframe.y;
                // E.g. frame centre (100, 50), scalex 2 and base width 80 give width 160 and left
                // at parent left plus 20.
                width = mcvframe.scalex * ani.getWidth0();
                height = mcvframe.scaley * ani.getHeight0();
                left = _cx - width / 2;
                top = _cy - height / 2;
                boundPosRect = true;
            }
            else
            if (ani.IsAniScale())
            {
                float _cx, _cy;  //目标中心坐标
                _cx = left + width / 2;
                _cy = top + height / 2;
                width = mcvframe.scalex * ani.getWidth0();
                height = mcvframe.scaley * ani.getHeight0();
                left = _cx - width / 2;
                top = _cy - height / 2;
                boundPosRect = true;
            } else
            	boundPosRect = false;

            // Frame-driven rectangles are shifted by the offset; otherwise the item's base
            // position plus offset is restored each frame.
            if (boundPosRect)
            {
                left += dx;
                top += dy;
            }
            else
            {
                left = getParentLeft() + left0 + dx;
                top = getParentTop() + top0 + dy;
            }
            // In the editor the parent mirrors the animated rectangle, rotation and alpha.
            if (boundPosRect && g.isInEdit() && parentObj != null)
            {
                parentObj.left = left;
                parentObj.top = top;
                parentObj.width = width;
                parentObj.height = height;
                parentObj.refreshClientRect();
            }
            if (ani.IsAniRot())
            {
                angle = getAngle0() + mcvframe.angle;
                if (g.isInEdit() && parentObj != null) //如果是编辑器环境需要这样赋值
                    parentObj.angle = angle;
            }
            if (ani.IsAlpha() )
            {
                alpha = mcvframe.alpha;
                if (g.isInEdit() && parentObj != null) //如果是编辑器环境需要这样赋值
                	parentObj.alpha = alpha;
            }
            
            if( mcvframe.tpara != null && mcvframe.tpara.apara_type == 3 )
            {
            	AniPara.TParaShape tpara = (AniPara.TParaShape)mcvframe.tpara;
            	if( tpara.isBorderWidth )
            		borderWidth = tpara.borderwidth;
            	if( tpara.isBorderColor )
            		borderColor = tpara.bordercolor;
            }
            
            // isFrameOk 2 forces the entry hidden; otherwise the frame's visible flag decides.
            if( ani.isFrameOk == 2 )
                ani.mIsAniHide = true;
            else
                ani.mIsAniHide = mcvframe.visible == false;

            if (ani.IsAniBackColor()) {
                backcolor = mcvframe.backcolor.getColor();
            }
            if (ani.IsAniFontColor())
            {
                borderColor = mcvframe.fontcolor.getColor();
            }
            if( mcvframe.colors != null )
            {
	            // Reallocated only when the frame's colour count differs.
	            if( colors == null || colors.length != mcvframe.colors.length )
	            	colors = new int[mcvframe.colors.length];
	            for(int i=0; i<mcvframe.colors.length; i++ )
	            	colors[i] = mcvframe.colors[i].getColor();
            }
            // A frame's object animation is applied once per frame tick. A positive aid is
            // one-based; otherwise the name is looked up. animode changes only when the resolved
            // mode differs, and mIsObjAni then makes editor frame counting start from
            // mLastObjAniBeginTick.
            if( mcvframe.objani.atype != McvImageFrame.ATYPE_NULL && mLastObjAniFrameTick != mcvframe.tick )
            {
            	if( mcvframe.objani.atype == McvImageFrame.ATYPE_IMGANI )
            	{
                	boolean hasPlayAni = false;
                	ShapeAni.AniMode animode2 = ShapeAni.AniMode.aniNull;
                    if ( mcvframe.objani.aid > 0 )
                    {
                    	animode2 = ShapeAni.getAniModeById(mcvframe.objani.aid-1);
                        hasPlayAni = true;
                    }else if (mcvframe.objani.aname.length() > 0)
                	{
                		animode2 = ShapeAni.getAniModeByNameCN(mcvframe.objani.aname);
                        hasPlayAni = true;
                	}
                    if( hasPlayAni && animode2 != animode )
                    {
                    	mIsObjAni = true;
                    	mLastObjAniFrameTick = mcvframe.tick;
                    	mLastObjAniBeginTick = mcvframe.tick + (ani.getBeginTick());
                    	
                    	animode = animode2;
                        setColors(mcvframe.objani.colors);
                    }
                      
            	}
            }
          }
            else
                ani.mIsAniHide = true;
        }

    }

    Bitmap bmp = null;
    Canvas mCanvas = null;
    Paint mPaint = null;
    /**
     * The paint and texture id are created lazily. The bitmap is reallocated only when the
     * truncated size changes: width 100.7 gives 100. Under 1 pixel truncates to 0, which
     * Bitmap.createBitmap rejects with an exception. Returns false for shapes without a bitmap
     * form, leaving the texture unchanged; emRect with colours uploads a transparent bitmap.
     */
    boolean createShapeTex()
    {
    	if( mPaint == null )
    	{
    		mPaint = new Paint();
    		mPaint.setAntiAlias(true);
    	}
    	if( mShapeTexId == 0 )
    		mShapeTexId = g.getEglHelper().createTextureId();
    	int w = (int)width;
    	int h = (int)height;
    	if( bmp != null && (bmp.getWidth() != w || bmp.getHeight() != h) )
    	{
    		bmp.recycle();
    		bmp = null;
    	}
    	if( bmp == null )
    	{
    		bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    		if( bmp == null )
    			return false;
    		mCanvas = new Canvas(bmp);
    	}
    	// Cleared so pixels from the previous rasterisation do not show through.
    	bmp.eraseColor(Color.TRANSPARENT);
    	switch( shape )
    	{
    		case emRect:
    			if( colors == null )
    				drawRect(mCanvas);
    			break;
    		case emRoundRect:
    			drawRoundRect();
    			break;
    		case emPolygon:
    			drawStar(false);
    			break;
    		case emStar:
    			drawStar(true);
    			break;
    		case emRoundRect4:
    			drawRoundRect4();
    			break;
    		default:
    			return false;
    	}
    	// Uploads into the same texture id, so draws keep using mShapeTexId.
    	g.getEglHelper().createTextureByBmp(bmp, mShapeTexId, false, 3);
    	return true;
    }

    /**
     * Also issues the same direct canvas draw as drawRect, then paints fill and stroke into the
     * bitmap at origin 0,0. A stroke is centred on the edge, so half its width falls outside the
     * bitmap.
     */
    void drawRect(Canvas canvas)
    {
    	if( backcolor != 0 )
    	{
        	int color = backcolor;
        	if( alpha != 1.0F )
        		color = DrawUtils.SetColorAlphaF(backcolor, this.alpha);
	    	mTmpRect.setWH(left, top, width, height);
	    	if( angle != 0 )
	    		getCanvas().drawColorAngle(mTmpRect, color, angle, 0.5f, 0.5f);
	    	else
	    		getCanvas().drawColor(mTmpRect, color);
    	}
    	if( borderWidth != 0 )
    		drawBorder();
    	m_rt.setWH(0, 0, width, height);
    	if( backcolor != 0 )
    	{
    		mPaint.setColor(backcolor);
    		mPaint.setStyle(Paint.Style.FILL);
    		canvas.drawRect(m_rt, mPaint);
    	}
    	if( borderWidth > 0 )
    	{
    		mPaint.setStrokeWidth(borderWidth);
    		mPaint.setColor(borderColor);
    		mPaint.setStyle(Paint.Style.STROKE);
    		canvas.drawRect(m_rt, mPaint);
    	}
    }

    /**
     * The default radius is one eighth of the shorter side: 160x80 gives 10. A border 2 to 11
     * pixels wide is drawn as 2-pixel strokes inset one pixel at a time, with the radius shrinking
     * inward. With borderWidth 3 and radius 10, the fill uses 13 and the strokes use 13, 12, 11.
     */
    void drawRoundRect()
    {
    	m_rt.setWH(0, 0, width, height);
    	float rx = this.rx;
    	if( rx == 0 )
    		rx = (height < width ? height : width) / 8.0f;
    	if( backcolor != 0 )
    	{
    		mPaint.setColor(backcolor);
    		mPaint.setStyle(Paint.Style.FILL);
    		if( borderWidth > 1 && borderWidth < 12 )
    		{
    			float radius = rx + borderWidth;
    			drawRoundRect(mCanvas, m_rt, radius, radius, mPaint);
    		}
    		else
    			drawRoundRect(mCanvas, m_rt, rx, rx, mPaint);
    	}
    	if( borderWidth > 0 )
    	{
    		if( borderWidth > 1 && borderWidth < 12 )
    		{ //细边框逐像素描线
    			mPaint.setStyle(Paint.Style.STROKE);
    			mPaint.setStrokeWidth(2.0f);
    			mPaint.setColor(borderColor);
    			for( int i=0; i<borderWidth; i++ )
    			{
    				float off = i;
    				m_rt.setWH(off, off, width - off - off, height - off - off);
    				float radius = rx + (borderWidth - off);
    				drawRoundRect(mCanvas, m_rt, radius, radius, mPaint);
    			}
    			return ;
    		}
    		mPaint.setStrokeWidth(borderWidth);
    		mPaint.setColor(borderColor);
    		mPaint.setStyle(Paint.Style.STROKE);
    		drawRoundRect(mCanvas, m_rt, rx, rx, mPaint);
    	}
    }

    /**
     * tpara's f1 to f4 are the top-left, top-right, bottom-right and bottom-left radii, in that
     * order.
     */
    void drawRoundRect4()
    {
    	if( tpara == null )
    		return ;
    	m_rt.setWH(0, 0, width, height);
    	if( backcolor != 0 )
    	{
    		mPaint.setColor(backcolor);
    		mPaint.setStyle(Paint.Style.FILL);
    		drawRoundRect4(mCanvas, mPaint, m_rt, tpara.f1, tpara.f2, tpara.f3, tpara.f4);
    	}
    	if( borderWidth > 0 )
    	{
    		mPaint.setStrokeWidth(borderWidth);
    		mPaint.setColor(borderColor);
    		mPaint.setStyle(Paint.Style.STROKE);
    		drawRoundRect4(mCanvas, mPaint, m_rt, tpara.f1, tpara.f2, tpara.f3, tpara.f4);
    	}
    }

    void drawRoundRect(Canvas canvas, RectF rect, float radiusX, float radiusY, Paint paint)
    {
    	canvas.drawRoundRect(rect, radiusX, radiusY, paint);
    }

    /**
     * The radius defaults to 0.48 of the shorter side: 100x80 gives 38.4. The shape is centred at
     * (r, r), so in a non-square box it sits in the top-left square of side 2r.
     */
    void drawStar(boolean isStar)
    {
    	if( edge <= 2 )
    		return ;
    	float r = this.r;
    	if( r == 0 )
    	{
    		r = width * 0.48f;
    		if( height < width )
    			r = height * 0.48f;
    	}
    	if( backcolor != 0 )
    	{
    		mPaint.setColor(backcolor);
    		mPaint.setStyle(Paint.Style.FILL);
    		drawStar(mCanvas, mPaint, r, edge, isStar, rx);
    	}
    	if( borderWidth != 0 )
    	{
    		mPaint.setStrokeWidth(borderWidth);
    		mPaint.setColor(borderColor);
    		mPaint.setStyle(Paint.Style.STROKE);
    		drawStar(mCanvas, mPaint, r, edge, isStar, rx);
    	}
    }

    //以(radius,radius)为中心绘制多边形或星形, cornerRadius>0时为圆角多边形
    private void drawStar(Canvas canvas, Paint paint, float radius, int edgeCount, boolean isStar, float cornerRadius)
    {
    	canvas.translate(radius, radius);
    	if( !isStar && edgeCount < 3 )
    	{
    		canvas.translate(-radius, -radius);
    		return ;
    	}
    	if( isStar && edgeCount < 5 )
    	{
    		canvas.translate(-radius, -radius);
    		return ;
    	}
    	canvas.rotate(-90.0f);
    	float stepAngle = 360.0f / edgeCount;
    	float halfStep = stepAngle / 2.0f;
    	Path path = new Path();
    	float curAngle = 0;
    	// Rounded corners become arcs centred at radius minus cornerRadius on each vertex
    	// direction, joined by lines; cornerRadius is capped at radius.
    	if( cornerRadius > 0 )
    	{
    		if( cornerRadius > radius )
    			cornerRadius = radius;
    		float baseAngle = (180.0f - stepAngle) / 2.0f;
    		float cornerCut = cos(baseAngle) * cornerRadius;
    		float cutX = cos(baseAngle) * cornerCut;
    		float cutY = cornerCut * sin(baseAngle);
    		float innerX = radius - cutX;
    		float innerAngle = (float)(Math.atan(cutY / innerX) * 180.0 / Math.PI);
    		float innerDist = (float)Math.sqrt(innerX * innerX + cutY * cutY);
    		float arcRadius = sin(baseAngle) * cornerRadius;
    		float centerDist = radius - cornerRadius;
    		TGtRect rect = new TGtRect();
    		for( int i=0; i<edgeCount; i++ )
    		{
    			float cx = cos(curAngle) * centerDist;
    			float cy = sin(curAngle) * centerDist;
    			rect.set(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);
    			if( i == 0 )
    				path.addArc(rect, curAngle - halfStep, stepAngle);
    			else
    				path.arcTo(rect, curAngle - halfStep, stepAngle);
    			curAngle += stepAngle;
    			float lineAngle = curAngle - innerAngle;
    			path.lineTo(cos(lineAngle) * innerDist, sin(lineAngle) * innerDist);
    		}
    	}
    	else
    	{
    		float innerRadius;
    		if( edgeCount % 2 == 0 )
    		{
    			float c = cos(halfStep);
    			float s = sin(halfStep);
    			float a = 90.0f - stepAngle;
    			innerRadius = (c - s * sin(a) / cos(a)) * radius;
    		}
    		else
    		{
    			float a = stepAngle / 4.0f;
    			innerRadius = sin(a) * radius / sin(180.0f - halfStep - a);
    		}
    		float starRadius = innerRadius + 0.3f * radius;
    		for( int i=0; i<edgeCount; i++ )
    		{
    			if( i == 0 )
    			{
    				float a = i * stepAngle;
    				path.moveTo(cos(a) * radius, sin(a) * radius);
    			}
    			else
    			{
    				float a = i * stepAngle;
    				path.lineTo(cos(a) * radius, sin(a) * radius);
    			}
    			if( isStar )
    			{
    				float a = i * stepAngle + halfStep;
    				path.lineTo(cos(a) * starRadius, sin(a) * starRadius);
    			}
    		}
    	}
    	canvas.drawPath(path, paint);
    	canvas.rotate(90.0f);
    	canvas.translate(-radius, -radius);
    }

    /**
     * Degree-based wrapper so the geometry above can use degrees throughout.
     */
    float sin(float degree)
    {
    	return (float)Math.sin(degree * Math.PI / 180.0);
    }

    float cos(float degree)
    {
    	return (float)Math.cos(degree * Math.PI / 180.0);
    }

    /**
     * Radii scale by the uniform factor only; when tpara exists it is resized and spara is
     * rewritten from it.
     */
    @Override
    public void onResize(float sx, float sy, float scale)
    {
    	r *= scale;
    	rx *= scale;
    	if( spara.length() > 0 )
    	{
    		if( tpara != null )
    		{
    			tpara.resize(sx, sy, scale, this);
    			spara = tpara.toString();
    		}
    	}
    }

    /**
     * The path runs clockwise from just right of the top-left corner, and each corner is a
     * 90-degree arc in a square of side twice its radius. For a 0,0,100,50 rectangle with
     * top-right radius 10, that arc lies in 80,0,100,20 and sweeps from 270 to 360 degrees.
     */
    void drawRoundRect4(Canvas canvas, Paint paint, TGtRect rect, float rLeftTop, float rRightTop, float rRightBottom, float rLeftBottom)
    {
    	Path path = new Path();
    	TGtRect arcRect = new TGtRect();
    	float dLeftTop = rLeftTop + rLeftTop;
    	float dRightTop = rRightTop + rRightTop;
    	float dRightBottom = rRightBottom + rRightBottom;
    	float dLeftBottom = rLeftBottom + rLeftBottom;
    	path.moveTo(rect.left + rLeftTop, rect.top);
    	path.lineTo(rect.right - rRightTop, rect.top);
    	arcRect.set(rect.right - dRightTop, rect.top, rect.right, rect.top + dRightTop);
    	path.arcTo(arcRect, 270.0f, 90.0f, false);
    	path.lineTo(rect.right, rect.bottom - rRightBottom);
    	arcRect.set(rect.right - dRightBottom, rect.bottom - dRightBottom, rect.right, rect.bottom);
    	path.arcTo(arcRect, 0.0f, 90.0f, false);
    	path.lineTo(rect.left + rLeftBottom, rect.bottom);
    	arcRect.set(rect.left, rect.bottom - dLeftBottom, rect.left + dLeftBottom, rect.bottom);
    	path.arcTo(arcRect, 90.0f, 90.0f, false);
    	path.lineTo(rect.left, rect.top + rLeftTop);
    	arcRect.set(rect.left, rect.top, rect.left + dLeftTop, rect.top + dLeftTop);
    	path.arcTo(arcRect, 180.0f, 90.0f, false);
    	canvas.drawPath(path, paint);
    }
}

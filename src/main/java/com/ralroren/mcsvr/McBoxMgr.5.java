package com.ralroren.mcsvr;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import java.util.ArrayList;

public class McBoxMgr {

    private int mTexPlayerFBO1;
    private boolean mIsTexPlayerFBO1 = false;
    public static enum McBoxDrawMode {
        emMcv,
        emPrev,
        emOut,
        em3DProj
    }
    public static int ZOOM_MODE = 0;

    public static int mcboxtype = 1;
    public static int MAX_MCVWIDTH = McBoxMgr.MAX_MCVWIDTH0;
    public static int MAX_MCVHEIGHT = McBoxMgr.MAX_MCVHEIGHT0;

    public McBoxModel model_box = null;
    public McBoxModel model_mcv = null;

    private boolean mIsUseGL3D = true;
    private int mCurLookIndex = -1;

    //用户自定义mcv画面
    boolean mIsUserOutRect;

    public static class FaceColor {
        int faceid;
        TGtColor mulcolor = new TGtColor();
    }

    static class TUserOutInfo {
        TGtRect toRect;
        TGtRect suv;

        TGtQuad suv2;
        TGtQuad df_suv;
        TGtQuad out2;
        TGtQuad df_out;
        DrawBuf df;
        int faceid;
    }

    static class DrawBuf {
        TGtQuad suv;
        TGtQuad prev;
        TGtQuad out;
        McBoxModel.FaceInfo srcface;
        McBoxModel.FaceInfo outface;
        TGt3DQuad outvbuf0; //视具体情况, 可将outface里的vbuf值赋值到这里,修改后只影响播放, 因为outface里的值原始模型文件带的, 如果直接修改岂不是所有一起修改了, 所以如果要修改, 先赋值到这里修改
        boolean istmp; //用于预览, 是否替代了原来的
        void set(TGtQuad suv, TGtQuad prev, TGtQuad out, McBoxModel.FaceInfo srcface,
                 McBoxModel.FaceInfo outface) {
            this.out = out;
            this.suv = suv;
            this.prev = prev;
            this.outface = outface;
            this.srcface = srcface;
        }
    }
    ArrayList<TUserOutInfo> userOutList;

  	ArrayList<DrawBuf> drawbuf = new ArrayList<DrawBuf>();
  	ArrayList<DrawBuf> last_drawbuf = null; //用于drawOutByQuad, 拍照时使用
    TGtRect mDrawRect = new TGtRect();
    TGtRect mSuvMcv = new TGtRect();
    TGtRect mTmpRect = new TGtRect();

    private McBoxDrawMode drawmode = McBoxDrawMode.emOut;
    int mOutEffPara1 = 0; //0:无, 1:有,3d效果时的镜头移动
    private boolean mIsNeedRefreshMF = false;
    Mcv m_lastmcv; //用于判断是否暂停中
    float m_lastmcvwidth, m_lastmcvheight; //用于显示, 否则当用,暂停时没有数

    int mTileCount = 1;
    DrawMF mDrawMF = null;
    TGtRect mDrawMF_Rect1 = new TGtRect();

    EglFBO mFBO = null;
    TGtColor mulcolor1 = new TGtColor();
    TGtQuad mTmpQuad1 = new TGtQuad();
    TGtQuad mTmpQuad2 = new TGtQuad();
    TGtCamera mMcvCamera = new TGtCamera();
  TGtRect mTmpSuv1 = new TGtRect();
    TGtCamera mOutCamera  = new TGtCamera();

    TGtPos mTmpPos = new TGtPos();

    int mTestSelectFaceId = -1;
    long mTestSelectBeginTick = 0;
    ArrayList<TBakUserOut> mBakUserOuts;
    static class TBakUserOut {
        TGtQuad out;
        TGtQuad suv;
        
        TBakUserOut() {
            out = new TGtQuad();
            suv = new TGtQuad();
        }
    };

    void drawMF(int texId, int width, int height) {
        // Sizes of 4096 or more on either side are only logged and nothing is drawn. The FBO and
        // the DrawMF state stay untouched.
        if (width < 4096 && height < 4096) { //textureMaxSize
            if (mDrawMF == null) {
                sa.dbg("init drawMF !!");
                mDrawMF = new DrawMF(this);
            }
            if (mIsNeedRefreshMF) {
                mIsNeedRefreshMF = false;
                mDrawMF.initFaces();
            }
            // The FBO is freed and rebuilt whenever the frame size changes, so its texture always
            // matches width x height.
            if ((mFBO != null) && (mFBO.getFboWidth() != width || mFBO.getFboHeight() != height)) {
                mFBO.freeFBO();
                mFBO = null;
            }
            if (mFBO == null) {
                mFBO = new EglFBO();
                mFBO.initFBO(width, height, true);
            }

            // The mesh animation advances only while nothing is paused. With no last mcv it always
            // advances.
            if (m_lastmcv == null || !m_lastmcv.isPause()) {
                mDrawMF.update();
            }

            boolean isoutEff = mOutEffPara1 == 1;            
            if (isoutEff) {
                mDrawMF.mActionAngleStep = 4.5f;
            } else {
            	mDrawMF.mActionAngleStep = 3.0f;
            }
            
            boolean alpha = isoutEff;
            McBoxLook curlook = this.getCurLook();
            // If DrawMF.draw returns false, the untouched source texture is used in place of the
            // FBO texture.
            int fboTexId = texId;
            if (mDrawMF.draw(texId, width, height, curlook, alpha))
                fboTexId = mFBO.getFBOTexId();
            // The alpha path returns early. It never reaches the brightness override below.
            if (alpha) {
                //calc screen->uv
                if (drawmode == McBoxDrawMode.emOut) {
                    if (ZOOM_MODE == 0) {
                        makeCamera(mOutCamera, curlook, m_lastmcvwidth, m_lastmcvheight, 0);
                    } else {
                        makeCamera(mOutCamera, curlook, width, height, 0);
                    }
                    draw3DProjMesh(fboTexId, curlook, false);
                    //画对称时的镜像
                    McBoxLook oldlookinfo = this.getLookInfoInv(mCurLookIndex);
                    if (oldlookinfo != null) {
                        if (ZOOM_MODE == 0) {
                            makeCamera(mOutCamera, oldlookinfo, m_lastmcvwidth, m_lastmcvheight, 0);
                        } else {
                            makeCamera(mOutCamera, oldlookinfo, width, height, 0);
                        }
                        int mirrorTexId = fboTexId;
                        if (mDrawMF.draw(texId, width, height, oldlookinfo, alpha))
                            mirrorTexId = mFBO.getFBOTexId();
                        draw3DProjMesh(mirrorTexId, oldlookinfo, false);
                    }
                } else {
                    //预览,增加一个fbo
                    g.getPlayer().bindFBO1();
                    g.getPlayer().getMcvRender();
                    GlWrapper.glClearColor(0, 0, 0, 1);
                    GlWrapper.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                    this.makeCamera(mMcvCamera);

                    calcMeshOutUV(curlook, mDrawMF_Rect1);
                    if (ZOOM_MODE == 0) {
                        // In ZOOM_MODE 0 the box width is stretched by the video aspect. For
                        // example, width 0.5 centred at 0.5 with 1920x1080 gives mul 0.444, so
                        // left is 0.056 and right is 0.944.
                        float forwater = (float)this.model_mcv.mcvwidth / this.model_mcv.mcvheight;//视频的比例
                        float mid = mDrawMF_Rect1.centerX();
                        float mul = mDrawMF_Rect1.width() * forwater / 2;
                        mDrawMF_Rect1.left = mid - mul;
                        mDrawMF_Rect1.right = mid + mul;
                    }
                    g.getFrameNo();
                    mDrawMF_Rect1.insy1();
                    drawMcv3DProj(fboTexId, mDrawMF_Rect1, 0, 1.0f, curlook);

                    // Rebind the default target before draw1, otherwise the source frame would
                    // land in FBO1.
                    g.getPlayer().bindFBO0();
                    draw1(texId, width, height);
                }
                return;
            }
            // The brightness is saved, forced to 1.0 for this draw, then restored. Saving must
            // come before the set.
            float xsave = g.getBright();
            g.getPlayer().setBright(1.0f, false);
            draw1(fboTexId, width, height);            
            g.getPlayer().setBright(xsave, false);
        } else
            sa.dbg("bad mf texsize %dx%d", width, height);
    }

    void drawfbo(int texId, int width, int height, boolean pic) {
        mSuvMcv.set(0, 0, 1, 1);
        mTmpRect.setWH(0, 0, width, height);
        if (pic) {
            // For pictures the v axis is flipped.
            mSuvMcv.insy1();
        }
        g.getPlayer().getMcvRender().drawColor(null, 0xff400000);
        g.getPlayer().getMcvRender().drawRect(texId, mTmpRect, mSuvMcv, 0);
    }
    
    void draw1(int texId, int mcvWidth, int mcvHeight) {
    	// The depth test is set before the null checks, so it applies even when nothing is drawn.
    	GlWrapper.glDepthFunc(GLES20.GL_LEQUAL);
        if (model_mcv == null || model_box == null)
            return;
        if (drawmode == McBoxDrawMode.emMcv) {
          if (drawbuf == null)
            return;
          mSuvMcv.set(0, 0, 1, 1);
          if (ZOOM_MODE == 0) {
              // In ZOOM_MODE 0 only the used part of the max-size texture is sampled. For example,
              // mcvwidth 960 with MAX_MCVWIDTH 1920 gives u up to 0.5.
              mSuvMcv.set(0, 0, (float) model_mcv.mcvwidth / MAX_MCVWIDTH, (float) model_mcv.mcvheight / MAX_MCVHEIGHT);
          }
          mSuvMcv.insy1();
            g.getPlayer().getMcvRender().drawRect(texId, mDrawRect, mSuvMcv, 0);
            g.getPlayer().drawEditIcon();
        } else if (drawmode == McBoxDrawMode.emPrev) {
            if (mIsUseGL3D)
                drawPrevBy3D(texId, mcvWidth, mcvHeight);
            else
                drawPrevByQuad(texId);
        } else if (drawmode == McBoxDrawMode.em3DProj) {
            if (mIsUseGL3D)
            	draw3DProjMesh(texId);
            else
                drawOut3DProj(texId, 0);
        } else {
            drawOutByQuad(texId);
        }
    }

    void drawPrevByQuad(int texId) {
        if (drawbuf == null)
            return;
        for (int i = 0; i < drawbuf.size(); i++)
            g.getPlayer().getMcvRender().drawQuad3(texId, drawbuf.get(i).prev.p,
                    drawbuf.get(i).suv.p, 1);
        g.getPlayer().drawEditIcon();
    }

    void drawOutByQuad(int texId) {
        if (g.isMcNet() && (g.getPlayer().isV1() || g.getPlayer().is70()))
            g.getPlayer().getMcvRender().mDrawQuad_offsetx = 1.0f;
        if (mIsUserOutRect) {
            drawOutByUser(texId);
        } else {
            drawOutByQuad1(texId);
        }
        // Always reset afterwards so the offset set above never leaks into later quad draws.
        g.getPlayer().getMcvRender().mDrawQuad_offsetx = 0.0f;
    }

    boolean drawOutByUser(int texId) {
        // During a shot a saved backup takes priority over the live list.
        if (g.getPlayer() != null && g.getPlayer().isDrawMcvShoting()) {
            if (mBakUserOuts != null) {
                this.drawOutByUserBak(texId);
                return true;
            }
        }
        if (!mIsUserOutRect)
            return false;
        if (userOutList == null || userOutList.size() == 0)
            return false;
        EglRender render = g.getPlayer().getMcvRender();
        for (int k = 0; k < userOutList.size(); k++) {
            TUserOutInfo info = userOutList.get(k);
            // Entries without an output quad are skipped.
            if (info.out2 == null)
                continue;
            TGtQuad tmpQuad2 = info.suv2;
            // For type 6 with more than one tile, every quad samples FBO1 instead of the passed
            // texture.
            if (mcboxtype == 6 && mTileCount > 1)
              texId = mTexPlayerFBO1;
            render.drawQuad(texId, info.out2,
                    tmpQuad2, 1, 1.0f, null);
        }
        return true;
    }

    boolean doBakUserOut() {
        // Cleared first, so a false return leaves no backup and shots fall back to the live list.
        mBakUserOuts = null;
        if (!mIsUserOutRect)
            return false;
        if (userOutList == null || userOutList.size() == 0)
            return false;
        mBakUserOuts = new ArrayList<>();
        for (int k = 0; k < userOutList.size(); k++) {
            TUserOutInfo info = userOutList.get(k);
            TGtQuad tmpQuad2 = info.suv2;
            // TBakUserOut owns its quads, so set copies the values. Later edits to userOutList do
            // not change the backup.
            TBakUserOut tmp = new TBakUserOut();
            tmp.out.set(info.out2);
            tmp.suv.set(tmpQuad2);
            mBakUserOuts.add(tmp);
        }
        return true;
    }
    
    void drawOutByUserBak(int texId) {
        if (mBakUserOuts == null)
            return;
        EglRender render = g.getPlayer().getMcvRender();
        for (int k = 0; k < mBakUserOuts.size(); k++) {
            TBakUserOut tmp = mBakUserOuts.get(k);
            if (mcboxtype == 6 && mTileCount > 1)
              texId = mTexPlayerFBO1;
            render.drawQuad(texId, tmp.out,
                    tmp.suv, 1, 1.0f, null);
        }
    }
    
    void drawOutByQuad1(int texId) {
        ArrayList<DrawBuf> drawbuf1 = drawbuf;
        if (g.getPlayer() != null && g.getPlayer().isDrawMcvShoting())
            drawbuf1 = last_drawbuf;
        if (drawbuf1 == null)
            return;
        for (int i = 0; i < drawbuf1.size(); i++) {
            DrawBuf item = drawbuf1.get(i);
            TGtColor mulcolor = item.outface.getMulColor();

            // A user colour overrides the face's own multiply colour.
            FaceColor facecolor = findUserColor(item.outface.id);
            if (facecolor != null)
                mulcolor = facecolor.mulcolor;
            //getface颜色, 加 color
            if (mTestSelectFaceId > 0) {
                if (item.outface.id == mTestSelectFaceId) {
                    // Work on the copy in mulcolor1 so the blink never writes into the face's or
                    // user's colour object.
                    mulcolor1.set(mulcolor);
                    mulcolor = mulcolor1;
                    long m_tick = sa.GetTickCount();
                    // The selected face blinks, alternating red and white every 150 ms. After 1000
                    // ms the selection clears. For example, 0-149 ms is red and 150-299 ms is
                    // white.
                    if (m_tick - mTestSelectBeginTick > 1000)
                        mTestSelectFaceId = -1;
                    else if ((int)(m_tick - mTestSelectBeginTick) / 150 % 2 == 0) {
                        mulcolor.set(1, 0, 0, 1);
                    } else {
                        mulcolor.set(1, 1, 1, 1);
                    }
                }
            }
          if (mcboxtype == 6) {
              if (ZOOM_MODE != 1 && m_lastmcv != null && mIsTexPlayerFBO1) {
                  //画各面的源quad画面, 使用withfbo的
                  mTmpSuv1.set(item.srcface.mcvRect);
                  mTmpSuv1.mul(1f / model_mcv.mcvwidth, 1f / model_mcv.mcvheight);
                  mTmpSuv1.insy1();
                  mTmpSuv1.mul(mTileCount, 1);
                  mTmpQuad1.set(mTmpSuv1);
                  texId = mTexPlayerFBO1;
              } else {
                  mTmpQuad1.set(item.suv);
                  mTmpQuad1.mul(mTileCount, 1);
              }
              // Faces 5 and 6 are split into two draws when screen_dx is set. The shift is
              // screen_dx/360, so 90 gives diff 0.25.
              if (model_box.screen_dx != 0 && (item.outface.id == 5 || item.outface.id == 6)) {
                  //画两次
                  float diff = model_box.screen_dx / 360f;
                  TGtQuad tmpquad2 = mTmpQuad2;
                  tmpquad2.set(item.out);
                  tmpquad2.trans_x(-(1 - diff), diff);
                  g.getPlayer().getMcvRender().drawQuad(texId, tmpquad2,
                          mTmpQuad1, 1, 1.0f, mulcolor);
                  tmpquad2.set(item.out);
                  tmpquad2.trans_x(diff, 1 + diff);
                  g.getPlayer().getMcvRender().drawQuad(texId, tmpquad2,
                          mTmpQuad1, 1, 1.0f, mulcolor);
              } else {
                  g.getPlayer().getMcvRender().drawQuad(texId, item.out, mTmpQuad1,
                          1, 1.0f, mulcolor);
              }
            } else {
                TGtQuad tmpQuad1 = getLoopSuv(item);
                g.getPlayer().getMcvRender().drawQuad(texId, item.out,
                        tmpQuad1, 1, 1.0f, mulcolor);/*贴图循环*/
            }
        }
        // Copies are drawn after all faces, with the texId as it stands after the loop.
        drawCopyList(texId); //画多屏
    }

    /**
     * Returns the first match or -1. drawbuf must not be null here.
     */
    int findOutfaceInDrawBuf(int outfaceid) {
        for (int i = 0; i < drawbuf.size(); i++) {
            if (drawbuf.get(i).outface.id == outfaceid)
                return i;
        }
        return -1;
    }

    int findSrcfaceInDrawBuf(int srcfaceid) {
        for (int i = 0; i < drawbuf.size(); i++) {
            if (drawbuf.get(i).srcface.id == srcfaceid)
                return i;
        }
        return -1;
    }

    void drawOut3DProj(int texId, int drawMode) {
        if (drawbuf == null)
            return;
        for (int i = 0; i < drawbuf.size(); i++) {
          if (drawbuf.get(i).srcface.usage == 0) {
            // A copy is flipped so the model's prevQuad1 is not changed.
            mTmpQuad2.set(drawbuf.get(i).outface.prevQuad1);
            mTmpQuad2.ins_y1();
            g.getPlayer().getMcvRender().drawQuad3(texId,
                    drawbuf.get(i).out.p,
                    mTmpQuad2.p, drawMode);
          }
        }
    }

    /* 计算镜头所含各面投影到屏幕后的包围框, 按画布大小归一化 */
    void calcMeshOutUV(McBoxLook look, TGtRect outRect) {
        EglRender render = g.getPlayer().getMcvRender();
        float canvasWidth = render.getCanvasWidth();
        float canvasHeight = render.getCanvasHeight();
    	calcMeshOutUV(look, outRect, render.getCamera(),
    	        canvasWidth, canvasHeight);
    }
    
	/**
	 * Screen bounding box of the mesh corners of the usage-0 faces in this look, divided by the
	 * canvas size. If no face contributes, the rect is all zeros.
	 */
	void calcMeshOutUV(McBoxLook look, TGtRect outRect, 
	       TGtCamera camera, float CanvasWidth, float CanvasHeight) {
        float x1 = 0, y1 = 0, x2 = 0, y2 = 0;
        boolean isfirst = true;
        for (int i = 0; i < drawbuf.size(); i++) {
          if (drawbuf.get(i).srcface.usage != 0 || look.face.indexOf(drawbuf.get(i).srcface.type) < 0)
              continue;
          if (drawbuf.get(i).outface.facemesh == null)
              continue;
          for (int k = 0; k < 4; k++) {
              PointF v = drawbuf.get(i).outface.mcvQuad.p[k];
              if (drawbuf.get(i).outface.facemesh.vbuf == null)
                  continue;
              camera.calcScreenPos(drawbuf.get(i).outface.facemesh.vbuf.p[k], mTmpPos);
              float x = mTmpPos.x;
              float y = mTmpPos.y;
              if (isfirst) {
                  x1 = x;
                  y1 = y;
                  x2 = x;
                  y2 = y;
                  isfirst = false;
              } else {
                  if (x < x1)
                      x1 = x;
                  if (x > x2)
                      x2 = x;
                  if (y < y1)
                      y1 = y;
                  if (y > y2)
                      y2 = y;
              }
          }
        }
        outRect.set(x1 / CanvasWidth, y1 / CanvasHeight, x2 / CanvasWidth, y2 / CanvasHeight);
	}	
	
    void drawMcv3DProj(int texId, RectF prevDisRect, int drawMode, float alpha, int lookindex) {
		McBoxLook lookInfo = getLookInfo(lookindex);
		if (lookInfo == null)
			return;
		drawMcv3DProj(texId, prevDisRect, drawMode, alpha, lookInfo);
    }

    void drawMcv3DProj(int texId, RectF prevDisRect, int drawMode, float alpha, McBoxLook look) {
    	EglRender render = g.getPlayer().getMcvRender();
        if (model_box == null || look == null)
    		return;
        // The clip is cleared first, so the returns just below leave no clip set.
        render.setClipRect(null);
        if (mIsUseGL3D) {
            //记录一下当前(this.Look)的镜头的各面之外的uv
            if (model_box.mesh == null)
                return;
        	this.makeCamera(mMcvCamera, look, 0);
        	float scalex = render.getCanvasWidth()/ this.model_mcv.mcvwidth;
        	float scaley = render.getCanvasHeight() / this.model_mcv.mcvheight;
        	
        	// The bound rect is computed once and cached on the look.
        	if (look.boundmcv == null) {
        	    look.boundmcv = new TGtRect();
        	    getMcvBoundRect(look.face, look.boundmcv);
        	}
        	mTmpRect.set(look.boundmcv);
        	if (ZOOM_MODE == 1)
        	    mTmpRect.mul(scalex, scaley);
        	render.setClipRect(mTmpRect);
        	
            calcMeshOutUV(look, mTmpSuv1);
            float u1 = mTmpSuv1.left;
            float v1 = mTmpSuv1.top;
            float u2 = mTmpSuv1.right;
            float v2 = mTmpSuv1.bottom;

            // An empty box would divide by zero below. Note the clip set above stays active on
            // this return.
            if (u1 == u2 || v1 == v2)
        		return;
            
            if (prevDisRect == null) {
            	// This maps the box onto 0..1. For example, u 0.2..0.6 gives a scale of 2.5 and an
            	// offset of -0.5, so 0.2 maps to 0 and 0.6 maps to 1. With prevDisRect the box
            	// maps into that rect instead.
            	u2 = 1f / (u2-u1);
            	v2 = 1f / (v2-v1);
            	mTmpSuv1.setWH(-u1* u2,-v1* v2,u2,v2); 
            } else {
            	u2 = prevDisRect.width() / (u2-u1);
            	v2 = prevDisRect.height() / (v2-v1);
            	mTmpSuv1.setWH(-u1* u2 + prevDisRect.left,
            	        -v1* v2 + prevDisRect.top,u2,v2);
            }
        	for (int i = 0; i < drawbuf.size(); i++) {
        		 if (drawbuf.get(i).srcface.isOutFace()) {
        			DrawBuf curitem = drawbuf.get(i);
        			if (curitem.outface.facemesh == null || curitem.istmp)
        			    continue;
        			if (look.face.indexOf(curitem.outface.type) < 0)
        			    continue; //只画去到的那几个面

                	mTmpQuad1.set(curitem.srcface.mcvQuad);
                    if (ZOOM_MODE == 1)
                        mTmpQuad1.mul(scalex, scaley);
                    
                	TGt3DQuad vbuf = curitem.outface.facemesh.vbuf;
                	// outvbuf0 overrides the model's vertices for playback only.
                	if (curitem.outvbuf0 != null)
                		vbuf = curitem.outvbuf0;
                	TGtQuad tmpquad1 = mTmpQuad1;
                	// Once alpha is below 1, drawMode stays 3 for every remaining face.
                	if (alpha < 1)
                	    drawMode = 3; //半透明
                	render.drawWallQuad(texId,
          	              tmpquad1.p, mTmpSuv1, drawMode,
          	              vbuf.p, null, 1.0f, null, null);
          		} 
        	}
        } else {
            if (drawbuf == null)
                return;
            for (int i = 0; i < drawbuf.size(); i++) {
              if (drawbuf.get(i).srcface.usage == 0) {
                  if (prevDisRect == null)
                      render.drawQuad3(texId, drawbuf.get(i).outface.mcvQuad.p,
                               drawbuf.get(i).outface.prevQuad1.p, (alpha < 1)?3:drawMode, alpha);
                  else {
                      // prevQuad1 is scaled into prevDisRect on a copy so the model quad is kept.
                      mTmpQuad2.set(drawbuf.get(i).outface.prevQuad1);
                      for (int k = 0; k < 4; k++) {
                          mTmpQuad2.p[k].x *= prevDisRect.width();
                          mTmpQuad2.p[k].y *= prevDisRect.height();
                          mTmpQuad2.p[k].x += prevDisRect.left;
                          mTmpQuad2.p[k].y += prevDisRect.top;
                      }
                      render.drawQuad3(texId, drawbuf.get(i).outface.mcvQuad.p,
                          mTmpQuad2.p, (alpha < 1)?3:drawMode, alpha);
                  }
              }
            }
        }
    }
}

package com.ralroren.mcsvr;

import android.graphics.PointF;
import android.opengl.GLES30;
import java.util.ArrayList;

public class McBoxMgr {
    /**
     * Static, so every manager shares it. The comments and code here treat 2 as slice mode, and 4
     * takes separate sizing and compositing paths.
     */
    public static int mcboxtype = 1;
    //为1时，按画布与mcv的尺寸比例缩放mcv上的坐标。
    public static int ZOOM_MODE = 0;
    public McBoxModel model_box = null;
    public McBoxModel model_mcv = null;
    private boolean mIsUseGL3D = true;
    private boolean mIsCrossFace = false;

    private McBoxLook mCurLook = null;

    //切片模式（mcboxtype)==2，才有用的数据。
    boolean mIsTile = false;
    //多切片时的切片个数。
    int mTileCount = 1;

    /**
     * One face's draw state. srcface supplies the mcv quad and rect, outface the vertices and
     * type. istmp entries are not composited back in non-type-4 mode.
     */
    static class DrawBuf {
        TGtQuad out=null,suv=null,prev = null;
        TGt3DQuad outvbuf0;
        McBoxModel.FaceInfo outface;//vertex,type
        McBoxModel.FaceInfo srcface;//mcvquad,mcvrect
        boolean istmp;

        void set(TGtQuad suv,TGtQuad prev, TGtQuad out, McBoxModel.FaceInfo srcface,
                 McBoxModel.FaceInfo dstface) {
            this.out = out;
            this.suv = suv;
            this.prev = prev;
            this.outface = dstface;
            this.srcface = srcface;
        }
    }

    ArrayList<DrawBuf> drawbuf = new ArrayList<>();

    TGtRect mDrawRect = new TGtRect();
    TGtRect mPrevRect = new TGtRect();
    float mPrevScale = 1.0f;

    private McBoxDrawMode drawmode = McBoxDrawMode.emOut;

    //3D层的离屏缓冲，结束绘图时按各面贴回mcv。
    EglFBO mFBO3DLayer = null;
    /**
     * Scratch objects reused on every call, so these methods are not reentrant.
     */
    TGtQuad mTmpQuad1 = new TGtQuad();
    TGtCamera mMcvCamera = new TGtCamera();
    TGt3DQuad mTmp3dQuad = new TGt3DQuad();
    TGtRect mTmpSuv1 = new TGtRect();
    TGtCamera mOutCamera = new TGtCamera();

    //3D层GL的宽高
    private int m3dLayerWidth = 1280;
    private int m3dLayerHeight = 720;

    private boolean mIsDrawToMcv = false;

    public boolean isDrawToMcv () {
        return mIsDrawToMcv;
    }

    private TGtCamera oldcamera1;
    private McBoxLook oldlook;
    private float oldspec;
    private int oldfbo;

    private McBoxLook m3dlayerLook;

    private float[] vdef = new float[4];

    TRayPickInfo rayPickInfo = new TRayPickInfo();
    TGtPos mTmpPos = new TGtPos();
    TGtPos mTmpPos2 = new TGtPos();

    void drawFrontFaceColor(int facecolorid, float alpha,McBoxLook look) {
        drawFrontFace(g.getPlayer().getMcvRender().getColorTexWhite(),facecolorid,alpha,look);
    }

    //画不在当前look里的面，纹理取自对应面（或其邻面）的suv。
    void draw3DBackFaceTex(int texid, float alpha, boolean invX) {
        int brightColor = DrawUtils.MulColor(-1,1.2f,false);
        int darkColor = DrawUtils.MulColor(-1,0.75f,false);
        McBoxLook look = getCurLook();
        if (look == null || model_mcv == null)
            return;
        if (model_box == null || model_box.mesh == null)
            return;
        EglRender mcvr = g.getPlayer().getMcvRender();
        g.getPlayer().getCanvas();
        TGtQuad q1 = mTmpQuad1;
        TGt3DQuad quad = mTmp3dQuad;
        for (int i = 0; i< model_box.mesh.facelist.size(); i++) {
            McBoxFace f = model_box.mesh.facelist.get(i);
            // Faces shown by the current look are skipped. Faces without faceinfo are always
            // drawn.
            if (f.faceinfo != null && look.face.indexOf(f.faceinfo.type) >= 0)
                continue;
            quad.set(f.vbuf);
            if (mcboxtype == 2) {
                // Shrinks x to one slice's width, matching the narrower slice-mode FBO.
                quad.mul(1.0f/ mTileCount,1,1);
            }
            int faceid = f.faceid;
            // Faces 1 and 2 are brightened by 1.2 and faces 3 and 4 darkened to 0.75. -1 is opaque
            // white, so the texture shows untinted on other faces.
            int c;
            if (faceid == 1 || faceid == 2)
                c = brightColor;
            else if (faceid == 3 || faceid == 4)
                c = darkColor;
            else
                c = -1;
            // Borrow the suv of the face's own draw buffer, falling back to its side face. The
            // face is skipped when neither has one, or when getSideFace returns 0 or less.
            DrawBuf buf = findDrawBufByOutFace(faceid);
            if (buf == null) {
                int sideFace = getSideFace(faceid);
                if (sideFace <= 0)
                    continue;
                buf = findDrawBufByOutFace(sideFace);
                if (buf == null)
                    continue;
            }
            q1.set(buf.suv);
            if (invX) {
                q1.invX();
            }
            mcvr.draw3DQuad(texid, quad.p, q1.p, 0, null, alpha, c);
        }
    }

    //用纯色画不在当前look里的面。
    void draw3DBackFaceColor(int color, float alpha) {
        int brightColor = DrawUtils.MulColor(color,1.2f,false);
        int darkColor = DrawUtils.MulColor(color,0.75f,false);
        McBoxLook look = getCurLook();
        if (look == null || model_mcv == null)
            return;
        if (model_box == null || model_box.mesh == null)
            return;
        EglRender mcvr = g.getPlayer().getMcvRender();
        g.getPlayer().getCanvas();
        TGt3DQuad quad = mTmp3dQuad;
        for (int i = 0; i< model_box.mesh.facelist.size(); i++) {
            McBoxFace f = model_box.mesh.facelist.get(i);
            if (f == null)
                continue;
            if (f.faceinfo != null && look.face.indexOf(f.faceinfo.type) >= 0)
                continue;
            int faceid = f.faceid;
            quad.set(f.vbuf);
            if (mcboxtype == 2) {
                quad.mul(1.0f/ mTileCount,1,1);
            }
            mcvr.setDrawRectEx(alpha);
            int c;
            if (faceid == 1 || faceid == 2)
                c = brightColor;
            else if (faceid == 3 || faceid == 4)
                c = darkColor;
            else
                c = color;
            mcvr.draw3DQuad(mcvr.getColorTexWhite(), quad.p, null, 0, null, alpha, c);
        }
    }

    public static class ClickPos {
        public float x,y;
        public int faceid;
    }

    public enum McBoxDrawMode {
        emMcv,
        emPrev,
        emOut,
        em3DProj,
    }

    public void setDrawmode(McBoxDrawMode drawmode) {
        this.drawmode = drawmode;
    }

    public McBoxDrawMode getDrawmode() {
        return drawmode;
    }

    public boolean beginDrawToMcv(McBoxLook look,int bgc,boolean clearDepth) {
        if (this.model_mcv == null) {
            return false;
        }
        if (look == null) {
            look = this.getCurLook();
        }
        if (m3dlayerLook == null) {
            m3dlayerLook = new McBoxLook();
        }
        m3dlayerLook.copyFrom(look);

        EglRender mcvr = g.getPlayer().getMcvRender();
        // Record the framebuffer bound before the FBO, so endDrawToMcv and pauseDrawToMcv can
        // rebind it.
        this.oldfbo = mcvr.getFramebuffer();

        if ( McBoxMgr.mcboxtype == 4 ) {
            float bgw,bgh;
            if (model_mcv != null) {
                bgw = getMcvWidth();
                bgh = getMcvHeight();
            }else {
                bgw = g.getPlayer().getFBO1Width();
                bgh = g.getPlayer().getFBO1Height();
            }
            float resw = 1280,resh;
            float ratio;
            if (this.model_box!=null && this.model_box.mesh!=null && mCurLook != null) {
                TGtRect orgrec = new TGtRect();
                TGtRect suvrec = new TGtRect();
                g.getPlayer();
                McvPlayer.mMcBoxMgr.getOutface3DLineUV(orgrec);
                ratio = orgrec.width() / orgrec.height();
                // Fit to the background's width for wide outer faces and to its height for tall
                // ones, e.g. bgw 1920 with ratio 2 gives 1920x960.
                if (ratio >= 1) {
                    resh = bgw / ratio;
                    resw = bgw;
                }else {
                    resw = bgh * ratio;
                    resh = bgh;
                }
                g.getPlayer();
                m3dlayerLook.fov = McvPlayer.mMcBoxMgr.getBestFov(mCurLook, resw, resh, 0.2f);
            }else {
                ratio = 0;
                resh = 1280;
            }
            // ratio is 0 when there is no outer-face ratio, or when the outer rect has zero width.
            // The box's mean horizontal size over its height is then fitted inside the background,
            // e.g. (40 + 20) / 2 / 30 = 1.0.
            if (ratio == 0) {
                //没有外面的宽高比时，按盒子尺寸估算，限定在0.5~1.5之间。
                float initbili = (float) ((this.model_box.face_size3.width + this.model_box.face_size3.depth) / 2) / this.model_box.face_size3.height;
                if (initbili > 1.5f) initbili = 1.5f;
                if (initbili < 0.5f) initbili = 0.5f;
                if (initbili >= bgw / bgh) {
                    bgh = bgw / initbili;
                }else {
                    bgw = bgh * initbili;
                }
            }else {
                bgw = resw;
                bgh = resh;
            }
            float scale;
            // Both sides are doubled only when each is under 2000, e.g. 1280x720 becomes 2560x1440
            // before rounding.
            if (McvPlayer.is3588() && bgw < 2000 && bgh < 2000) {
                scale = 2;
            }else {
                scale = 1;
            }
            m3dLayerWidth = (int)(bgw*scale);
            m3dLayerHeight = (int)(bgh*scale);
            int d = 16;
            // Round each side up to the next multiple of 16, e.g. 1000 becomes 1008. The 4096 cap
            // below is itself a multiple of 16, so alignment survives the clamp.
            if (m3dLayerWidth%d !=0) {
                m3dLayerWidth = m3dLayerWidth-m3dLayerWidth%d +d;
            }
            if (m3dLayerHeight%d !=0) {
                m3dLayerHeight = m3dLayerHeight-m3dLayerHeight%d +d;
            }
            if (m3dLayerWidth>4096) m3dLayerWidth=4096;
            if (m3dLayerHeight>4096) m3dLayerHeight=4096;
        }

        int fboWidth = m3dLayerWidth;
        int fboHeight = m3dLayerHeight;
        // Returns before any FBO is bound, so mIsDrawToMcv stays false and the old framebuffer and
        // camera are not recorded.
        if (fboWidth ==0)
            return false;

        // In slice mode the FBO holds one slice, e.g. 1280 / 4 = 320 wide. endDrawToMcv multiplies
        // the aspect back by mTileCount, and the back-face methods scale x by 1 / mTileCount to
        // match.
        if (McBoxMgr.mcboxtype == 2 && this.mTileCount>1) {
            fboWidth = (int)((float)fboWidth/this.mTileCount);
        }

        // The FBO is reused across frames and reallocated only when the wanted size changes.
        if (mFBO3DLayer!=null) {
            if (mFBO3DLayer.getFboWidth() != fboWidth ||
                    mFBO3DLayer.getFboHeight() != fboHeight)
                {mFBO3DLayer.freeFBO();mFBO3DLayer = null;}
        }
        if (mFBO3DLayer==null) {
            mFBO3DLayer = new EglFBO();
            mFBO3DLayer.initFBO(fboWidth,fboHeight,true);
        }
        mFBO3DLayer.beginFBO();

        mcvr.setClipRect(null);

        int c = bgc;
        EglRender.getColor4(c,vdef);
        GlWrapper.glClearColor(vdef[0],vdef[1],vdef[2],vdef[3]);
        if (clearDepth) {
            GlWrapper.glClearDepthf(1.0f);
            GlWrapper.glClear(GLES30.GL_DEPTH_BUFFER_BIT| GLES30.GL_COLOR_BUFFER_BIT);
        }else {
            GlWrapper.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        }

        // The camera, look and aspect are saved before makeCamera sets up mOutCamera. endDrawToMcv
        // and pauseDrawToMcv restore them.
        oldcamera1 = mcvr.getCamera();
        oldlook = this.getCurLook();
        oldspec = oldcamera1!=null?oldcamera1.getAspec():0;
        makeCamera(mOutCamera,m3dlayerLook,0);

        mIsDrawToMcv = true;
        return true;
    }

    public void endDrawToMcv(int bgcolor) {
        // The flag is cleared before the early return, so it is false even when nothing is
        // composited.
        mIsDrawToMcv = false;
        // m3dlayerLook is created by the first beginDrawToMcv that gets past the model_mcv check,
        // and it is never cleared afterwards.
        if (m3dlayerLook == null)
            return;
        mFBO3DLayer.endFBO();
        EglRender mcvr = g.getPlayer().getMcvRender();

        g.getPlayer().getMcvRender().setClipRect(null);
        float dstwidth = mFBO3DLayer.getFboWidth();
        float dstheight = mFBO3DLayer.getFboHeight();
        float aspespec = dstwidth / dstheight;
        // Compositing onto FBO1 happens only when its texture exists. Otherwise only the
        // framebuffer and camera are restored.
        if (g.getPlayer().getFBOTexId()!=0)
        {
            g.getPlayer().bindFBO1();
            TGtRect suv = mTmpSuv1;
            // A top of 1 and bottom of 0 flip V, because the GL texture origin is bottom-left.
            suv.set(0, 1, 1, 0);
            float rawaspec = aspespec;
            if (McBoxMgr.mcboxtype == 2 && mIsTile) {
                rawaspec = aspespec*mTileCount;
            }
            makeCamera(mMcvCamera,m3dlayerLook,rawaspec);
            float scalex,scaley;
            // These scales apply only when ZOOM_MODE is 1, and only in the non-type-4 branch.
            scalex = mcvr.getCanvasWidth() / model_mcv.mcvwidth;
            scaley = mcvr.getCanvasHeight() / model_mcv.mcvheight;
            if (McBoxMgr.mcboxtype == 4)
            {
                for(int f=0;f<drawbuf.size();f++) {
                    if (drawbuf.get(f).srcface == null)
                        continue;
                    if (!drawbuf.get(f).srcface.isOutFace())
                        continue;
                    DrawBuf buf = drawbuf.get(f);
                    if (m3dlayerLook.face.indexOf(buf.outface.type)<0)//在缓冲区中排除不在当前盒子里的面
                        continue;
                    if (buf.outface.facemesh != null) {
                        if (buf.outface.facemesh.quadlist != null) {
                            int num = buf.outface.facemesh.quadlist.size();
                            for (int j=0;j<num;j++) {
                                TGt3DQuad qo = buf.outface.facemesh.quadlist.get(j);
                                TGtQuad qsuv = buf.outface.facemesh.suvlist.get(j);
                                for (int i=0;i<4;i++) {
                                    // Map each sub-quad's uv into the source face's mcv rect, e.g.
                                    // left 100, width 200 and u 0.25 give x 150.
                                    mTmpQuad1.p[i].x = buf.srcface.mcvRect.left
                                            + qsuv.p[i].x * buf.srcface.mcvRect.width();
                                    mTmpQuad1.p[i].y = buf.srcface.mcvRect.top
                                            + qsuv.p[i].y * buf.srcface.mcvRect.height();
                                }
                                mcvr.drawWallQuad(mFBO3DLayer.getFBOTexId(),
                                        mTmpQuad1.p,
                                        suv, bgcolor,
                                        qo.p, null, 1, null, mMcvCamera);
                            }
                        }
                    }
                }
            }else
            {
                for(int f=0;f<drawbuf.size();f++) {
                    if (!drawbuf.get(f).srcface.isOutFace())
                        continue;
                    DrawBuf buf = drawbuf.get(f);
                    // Temporary buffers and faces outside the current look are not pasted back.
                    // outvbuf0, when set, takes precedence over the face mesh's vbuf.
                    if ( (buf.outface.facemesh != null ) && m3dlayerLook.face.indexOf(buf.outface.type)>=0 && !buf.istmp){
                        mTmpQuad1.set(buf.srcface.mcvQuad);
                        if (ZOOM_MODE==1){
                            mTmpQuad1.mul(scalex,scaley);
                        }
                        if (buf.outvbuf0 != null) {
                            mcvr.drawWallQuad(mFBO3DLayer.getFBOTexId(),
                                    mTmpQuad1.p,
                                    suv, bgcolor,
                                    buf.outvbuf0.p,
                                    null, 1, null, mMcvCamera);
                        }else if (buf.outface.facemesh.vbuf != null) {
                            mcvr.drawWallQuad(mFBO3DLayer.getFBOTexId(),
                                    mTmpQuad1.p,
                                    suv, bgcolor,
                                    buf.outface.facemesh.vbuf.p,
                                    null, 1, null, mMcvCamera);
                        }
                    }
                }
            }
        }
        mcvr.bindFramebuffer(this.oldfbo);
        if (oldcamera1 !=null)
            makeCamera(oldcamera1,oldlook,oldspec);
    }

    void pauseDrawToMcv() {
        if (mFBO3DLayer == null)
            return;
        if ( !mIsDrawToMcv)
            return;
        EglRender mcvr = g.getPlayer().getMcvRender();
        // Leaves mIsDrawToMcv set, so resumeDrawToMcv can continue into the same FBO.
        mFBO3DLayer.endFBO();
        mcvr.bindFramebuffer(this.oldfbo);
        if (oldcamera1 !=null)
            makeCamera(oldcamera1,oldlook,oldspec);
        mcvr.setClipRect(null);
    }

    /**
     * Rebinds the FBO without clearing it, so content drawn before the pause is not cleared here.
     * mIsDrawToMcv is not checked before resuming.
     */
    void resumeDrawToMcv() {
        if (mFBO3DLayer == null)
            return;
        EglRender mcvr = g.getPlayer().getMcvRender();
        makeCamera(mOutCamera,m3dlayerLook,0);
        mIsDrawToMcv = true;
        mFBO3DLayer.beginFBO();
        mcvr.setClipRect(null);
    }

    public int getMcvWidth() {
        if (model_mcv ==null)
            return 768;
        return model_mcv.mcvwidth;
    }

    public int getMcvHeight() {
        if (model_mcv ==null)
            return 576;
        return model_mcv.mcvheight;
    }

    public boolean isCrossFace() {
        return mIsCrossFace;
    }

    //把全景图片屏幕坐标系的点，对应到mcv坐标系上。
    public PointF getMcvPosInPreview(float posprevX,float posprevY) {
        if (this.model_box == null)
            return null;
        if (mIsUseGL3D && model_mcv!=null) {
            McBoxMgr mboxmgr = g.getPlayer().mMcBoxMgr;
            if (!mboxmgr.getRayFromScreen(posprevX,posprevY,rayPickInfo.dir))
                return null;
            rayPickInfo.eye.set(g.getPlayer().getMcvRender().getCamera().eye);
            PointF midpos = new PointF();
            float lastlen = 0;
            boolean bFindit = false;
            // Of all outer faces the ray hits, the one with the smallest picklen, the nearest,
            // wins.
            for (int i = 0; i< this.model_box.faces.size(); i++) {
                if (!this.model_box.faces.get(i).isOutFace())
                    continue;
                McBoxModel.FaceInfo info1 = this.model_box.faces.get(i);
                McBoxModel.FaceInfo info2 = this.model_mcv.findFace(info1.id);
                if (null != info2 && info1.facemesh!=null && info1.facemesh.vbuf!=null) {
                    if (info1.facemesh.vbuf.checkPick(rayPickInfo,info2.mcvQuad.p)) {
                        if (!bFindit || rayPickInfo.picklen<lastlen) {
                            lastlen = rayPickInfo.picklen;
                            midpos.x = rayPickInfo.outuv.x; midpos.y = rayPickInfo.outuv.y;
                            bFindit = true;
                        }
                    }
                }
            }
            if (!bFindit)
                return null;
            return midpos;
        }else
        {
            // Bounds are inclusive. Screen offsets are divided by mPrevScale, e.g. left 50, scale
            // 0.5 and x 150 give image x 200.
            if (posprevX < mPrevRect.left || posprevX > mPrevRect.right || posprevY < mPrevRect.top || posprevY > mPrevRect.bottom)
                return null;

            float px,py;
            px = (posprevX - mPrevRect.left)/mPrevScale; //将屏幕坐标换算为原始图片坐标
            py = (posprevY - mPrevRect.top)/mPrevScale;

            for (int i=0;i<model_box.faces.size();i++) {
                if (!model_box.faces.get(i).isOutFace()) //排除盒内的面
                    continue;
                McBoxModel.FaceInfo info = model_box.faces.get(i);
                PointF uv = sm.getQuadUV(info.prevQuad.p,px,py);
                // The first outer face whose uv falls in [0,1) wins. Points on a face's right or
                // bottom edge fall through to later faces.
                if ((uv.x>=0 && uv.x < 1) &&
                        (uv.y>=0&&uv.y<1))
                {
                    PointF uv2 = sm.calcUV2(info.mcvQuad.p,uv.x,uv.y);
                    sa.dbg("click face[%s]uv(%.2f,%.2f) mcv=%.0f,%.0f",info.type,uv.x,uv.y,uv2.x,uv2.y);
                    return uv2;
                }
            }
            return null;
        }
    }

    //把mcv上的点换算为预览屏幕上的坐标。
    ClickPos mClickPos = new ClickPos();
    public boolean getPrevPosInMcv(float x, float y, int defaultid, ClickPos click) {
        if (model_mcv == null) {
            return false;
        }
        McBoxModel.FaceInfo face = null;
        // The first outer face whose mcv rect contains the point is used. defaultid is tried only
        // when none does and it is non-zero.
        for (int i = 0; i< model_mcv.faces.size(); i++) {
            if (!model_mcv.faces.get(i).isOutFace()) {
                continue;
            }
            McBoxModel.FaceInfo f2 = model_mcv.faces.get(i);
            if (f2.mcvRect.contains(x,y)) {
                face = f2;
                break;
            }
        }
        if (face==null)
            if (defaultid!=0) {
                face = model_mcv.findFace(defaultid);
            }
        if (getDrawMode() == McBoxDrawMode.emMcv) {
            //仅mcv时
            if (mDrawRect==null)
                return false;
            if (face == null) {
                click.faceid = 0;
            }else {
                click.faceid = face.id;
            }
            // Linear map from mcv size to the draw rect, e.g. mcvwidth 800, left 10, width 400 and
            // x 200 give 110.
            click.x = mDrawRect.left + x/model_mcv.mcvwidth* mDrawRect.width();
            click.y = mDrawRect.top + y/model_mcv.mcvheight* mDrawRect.height();
        } else {
            if (face == null)
                return false;
            // Type 4 switches to the model_box face with the same id and fails if it is absent.
            // The mcv face is kept when model_box is null.
            if (mcboxtype == 4) {
                if (model_box!=null) {
                    face = model_box.findFace(face.id);
                    if (face==null)
                        return false;
                }
            }
            if (!this.getPrevPosInFace(face,x,y,click)) {
                return false;
            }
        }

        return true;
    }

    //按面内uv求预览屏幕上的位置。
    boolean getPrevPosInFace(McBoxModel.FaceInfo face, float x, float y, ClickPos click) {
        // u and v are not range-checked, so a point taken through defaultid can give values
        // outside 0 to 1.
        float u = (x - face.mcvRect.left) / face.mcvRect.width();
        float v = (y - face.mcvRect.top) / face.mcvRect.height();
        if (mIsUseGL3D) {
            if (!face.calcPosByUV(mTmpPos, u, v))
                return false;
            g.getPlayer().getMcvRender().mCamera.calcScreenPos(mTmpPos, mTmpPos2);
            click.x = mTmpPos2.x;
            click.y = mTmpPos2.y;
            click.faceid = face.id;
        }else {
            // Inverse of the non-GL branch of getMcvPosInPreview: scale by mPrevScale, then offset
            // by the preview rect.
            PointF pt = sm.calcUV2(face.prevQuad.p, u, v);
            pt.x *= mPrevScale;
            pt.y *= mPrevScale;
            pt.x += mPrevRect.left;
            pt.y += mPrevRect.top;
            click.x = pt.x;
            click.y = pt.y;
            click.faceid = face.id;
        }
        return true;
    }

    /**
     * Output is normalised by the camera's screen size. The results of getPrevPosInMcv are not
     * checked, so a failed lookup leaves mClickPos with its earlier values.
     */
    public boolean getPreviewRectUV (TGtRect rect,TGtRect rectout) {
        EglRender mccr = g.getPlayer().getMcvRender();
        if (mccr.mCamera ==null)
            return false;
        float w = mccr.mCamera.getScreenwidth();
        float h = mccr.mCamera.getScreenheight();
        getPrevPosInMcv(rect.left, rect.top, 0, mClickPos);
        rectout.left = mClickPos.x / w;
        rectout.top = mClickPos.y / h;
        getPrevPosInMcv(rect.right, rect.bottom, 0, mClickPos);
        rectout.right = mClickPos.x / w;
        rectout.bottom = mClickPos.y / h;
        return true;
    }
}

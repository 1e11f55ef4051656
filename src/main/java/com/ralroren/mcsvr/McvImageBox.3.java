package com.ralroren.mcsvr;
import android.graphics.RectF;
import android.opengl.Matrix;

import java.util.ArrayList;

public class McvImageBox extends McvObj{
    float[] matWorld2;
    float[] mt1;
    public ImageAni.AniMode animode = ImageAni.AniMode.aniNull;
    public String spara;    //动画参数
    public int backcolor;    //背景色
    public int backmode;    //背景模式: 0-none ,1 -填充backcolor
    public float blur;  //模糊
    public int blurmode;    //blur应用模式: 0-普通绘制, >0-按屏幕坐标模糊绘制

    public float playtime = 5; //默认每幅图5秒

    public ArrayList<McvImageItem> imglist;

    private McvImageItem cursrc;

    private Tex txtimg1;
    private TGtRect m_rt;

    private boolean mInDrawAngle;
    public TGt3DQuad mTmp3DQuad1;
    public TGt3DQuad mTmp3DQuad1b;

    float[] matWorld;
    boolean isMatWorld;
    int mLightTexId;

    TGtPos tmpscale1;

    TGt3DQuad mTmp3DQuad_blur;
    TGtQuad mTmpQuad_blur;

    private TGtRect mTmpRect1;
    boolean mIsAniPos;
    TGtPos mPos;
    TGtPos mScale;
    TGtPos mRot;
    boolean mIsPathPos;
    TGtPos mPathPos;
    boolean mIsAniMsize;
    float mAniMsize;
    TGtPos mTmpPos1;

    void draw3() {
        if(quad3d_lighttex.length() > 0){
            if(mLightTexId  ==  0){
                String fn=this.getMediaFile(quad3d_lighttex,getMcv().getDir());
                mLightTexId  =  g.getEglHelper().createTextureByBmp(fn);
            }
        }
        if(quad3d ==  null) return;
        int drawmode;

        // Only aniNull and aniMoveUV draw the texture directly and page by playtime here. Other
        // modes go through drawToFBO.
        if(animode == ImageAni.AniMode.aniNull || animode == ImageAni.AniMode.aniMoveUV)
            drawmode = 0;
        else
            drawmode = 1;
        long curtick = this.getTickCount();
        if(drawmode ==  0) { //drawmode为0时按playtime翻页
            // Ticks are compared in milliseconds. The default playtime of 5 gives 5000.
            if (curtick - beginItemTick>playtime*1000) {
                this.setNext();
            }
        }

        if(alpha  ==  (float)0) return;

        EglRender render = g.getPlayer().getMcvRender();

        render.setClipRect(null);
        McvImageItem item1 = this.getCurImageItem();
        int blendmode=this.getblendmode();
        float[] mm1=null;
        TGt3DQuad tmpQuadV1=mTmp3DQuad1;
        tmpQuadV1.set(quad3d);
        TGt3DQuad tmpQuadV1b=mTmp3DQuad1b;
        if(this.isTxtImg()){
            McvTextBox tb1=(McvTextBox)parentObj;
        }
        if(mIsAniPos || mIsPathPos){
            mTmpPos1.set(0, 0, 0);
            if (mIsAniPos) {
                mTmpPos1.add(mPos);
            }
            if (mIsPathPos) {
                mTmpPos1.add(mPathPos);
            }
            tmpscale1.set(mScale);
            // The flag is cleared so mAniMsize scales only this one draw.
            if (mIsAniMsize) {
                mIsAniMsize = false;
                tmpscale1.mul(mAniMsize, mAniMsize, mAniMsize);
            }
            tmpQuadV1.trans(tmpscale1, mRot, mTmpPos1);
        }
        if(parent3DLayer!=null  &&  parent3DLayer.vsize!=null && parent3DLayer.vpos!=null){
            McBoxMgr.resizeQuadByVSize(tmpQuadV1, parent3DLayer.vsize, parent3DLayer.vpos, layoutPara, quad3d_forward, quad3d_center_gravity);
        }

        // Without matWorld2, mm1 stays null and the quad is drawn in world space. Only then is the
        // camera-facing resize applied.
        if(this.matWorld2!=null){
            if(mt1==null){
                mt1=new float[16];
            }
            sm.matIdentiy(mt1);
            sm.matMulLeft(mt1,matWorld2);
            mm1=mt1;
        }
        if(mm1==null){
            sm.matIdentiy(matWorld);
            if(this.quad3d_forward!=0){
                McBoxMgr.resizeQuadByCamera(tmpQuadV1,quad3d_forward,null);
            }
        }else{
            sm.copyMatrix(mm1,matWorld);
        }
        isMatWorld  =  true;

        // The shadow mode is saved so it can be put back. A "norecvshadow" tag turns off shadow
        // receiving for this box.
        int org_sahdow_mode=render.mShadowMode;
        if(org_sahdow_mode > 0) {
            if (this.stag.length() > 0 && this.stag.indexOf("norecvshadow") >= 0) {
                render.mShadowMode = 0;
            }
        }
        render.setObjLightWeight(this.lightWeight);

        // The background colour quad is drawn before the image so the image lies on top of it.
        if(backmode!=0) {
            if(isZEnabled) {
                render.setZEnable(true);
                render.setDisableZ(false);
                render.draw3DQuad(render.getColorTexWhite(), tmpQuadV1.p, null, blendmode, mm1, alpha, backcolor);
                render.setZEnable(false);
            }else{
                render.setZEnable(false);
                render.setDisableZ(true);
                render.draw3DQuad(render.getColorTexWhite(), tmpQuadV1.p, null, blendmode, mm1, alpha, backcolor);
                render.setDisableZ(false);
            }
        }

        if(item1==null) return;
        cursrc = item1;
        item1.prepareTex();
        if(item1.isTexOk()) {
            float imgw = item1.imgw;
            float imgh = item1.imgh;
            if(layoutPara!=null && layoutPara.autosize==1) { //自动调整大小
                tmpQuadV1.resizeBySrc(imgw, imgh, item1.suv, tmpQuadV1, layoutPara.gravity, layoutPara.padx, layoutPara.pady);
            }else {
                if (item1.scaletype!=TImgScaleType.emScaleFitXY) {
                    float dw = tmpQuadV1.getWidth();
                    float dh = tmpQuadV1.getHeight();
                    if (item1.scaletype == TImgScaleType.emScaleFitAuto) {
                        scaleQuadBySuv(tmpQuadV1, item1.scaletype, imgw, imgh, item1.suv);
                    }
                }
            }
        }

        if (item1.isTexOk()) {
            TGtQuad mat1 = mTmpQuad1;
            if (item1.suv != null) {
                mat1.set(item1.suv);
            } else {
                if (item1.scaletype != TImgScaleType.emScaleFitXY && item1.isTexOk()) {
                    float dw = tmpQuadV1.getWidth();
                    float dh = tmpQuadV1.getHeight();
                    McvImageItem.calcSuvByScaleType(mTmpSuv1, item1.scaletype, null, item1.tex.imgw, item1.tex.imgh, dw, dh);
                    mat1.set(mTmpSuv1);
                } else {
                    // With no suv and FitXY, the full texture is used.
                    mat1.setWH(0, 0, 1, 1);
                }
            }

            int texid =item1.tex.texid;

            render.setLightTex(mLightTexId);
            if(drawmode ==  1){
                texid=drawToFBO(mTmpSuv1);
                mat1.set(mTmpSuv1);
            }else{
                if(animode== ImageAni.AniMode.aniMoveUV){
                    if(curtick - beginItemTick>playtime*1000) {
                        this.setNext();
                    }
                    // The frame count is reduced modulo 100000 before being scaled.
                    double t1 = getPlayFrameCount1() % 100000;
                    double du = UDPHelper.getFloat(spara, "du");
                    double dv = UDPHelper.getFloat(spara, "dv");
                    // With no du/dv in spara, the default is a horizontal scroll of 0.1 per 60
                    // frames.
                    if (du == 0 && dv == 0) {
                        du = 0.1f;
                    }
                    // The UV offset advances by du per 60 frames, and only the fractional part is
                    // kept so the offset wraps. With du=0.1 and t1=300, uu=0.5; at t1=600, uu=1.0
                    // wraps to 0.
                    double uu=du * t1 / 60;
                    double vv=dv * t1 / 60;
                    uu=uu-Math.floor(uu);
                    vv=vv-Math.floor(vv);
                    mat1.move((float)uu,(float)vv);
                }else{
                    if(animode!= ImageAni.AniMode.aniNull){
                        texid=drawToFBO(mTmpSuv1);
                        mat1.set(mTmpSuv1);
                    }
                }
            }
            if(blurmode>0) {
                float[] mvpMatrix=sm.getm1();
                // The matrix is P*V without a world matrix and P*V*M with one.
                if(mm1==null) {
                    Matrix.multiplyMM(mvpMatrix, 0, render.getCamera().getProjectionMatrix(), 0, render.getCamera().getViewMatrix(), 0);
                }else{
                    Matrix.multiplyMM(mvpMatrix, 0, render.getCamera().getViewMatrix(), 0, mm1, 0);
                    Matrix.multiplyMM(mvpMatrix, 0,  render.getCamera().getProjectionMatrix(), 0, mvpMatrix, 0);
                }
                for(int i=0;i<4;i++){
                    sm.transformProj(mvpMatrix,mTmp3DQuad1.p[i],mTmp3DQuad_blur.p[i]);
                    mTmpQuad_blur.p[i].x=mTmp3DQuad_blur.p[i].x;
                    mTmpQuad_blur.p[i].y=mTmp3DQuad_blur.p[i].y;
                }

                //归一化坐标转换为画布坐标
                for(int i=0;i<4;i++){
                    // Projected coordinates run from -1 to 1 and are mapped to canvas pixels, with
                    // y flipped so the top is 0. With a 1000x600 canvas, (0,0) maps to (500,300)
                    // and y=1 maps to 0.
                    mTmpQuad_blur.p[i].x=(mTmpQuad_blur.p[i].x+1)/2*render.mCanvasWidth;
                    mTmpQuad_blur.p[i].y=render.mCanvasHeight -(mTmpQuad_blur.p[i].y+1)/2*render.mCanvasHeight;
                }
                if(this.blurmode>0 && this.blur>0){
                    render.setDrawBlur(this.blur, blendmode);
                }
                render.drawQuad(texid, mTmpQuad_blur, mat1, blendmode, alpha, null);
                render.setDrawBlur(0,0);
            }else {
                if(animode== ImageAni.AniMode.aniZheDie){
                    drawZheDie(item1,tmpQuadV1);
                }else if(animode== ImageAni.AniMode.aniZheDieUp){
                    drawZheDieUp(item1,tmpQuadV1);
                }else {
                    // When a background was drawn, the image is drawn with depth testing off. This
                    // keeps it from being z-tested against the background in the same quad.
                    if (isZEnabled && backmode == 0) {
                        render.setZEnable(true);
                        render.setDisableZ(false);
                        render.draw3DQuad(texid, tmpQuadV1.p, mat1.p, blendmode, mm1, alpha, mulcolor);
                        render.setZEnable(false);
                    } else {
                        render.setZEnable(false);
                        render.setDisableZ(true);
                        render.draw3DQuad(texid, tmpQuadV1.p, mat1.p, blendmode, mm1, alpha, mulcolor);
                        render.setDisableZ(false);
                    }
                }
            }
        }
        render.setLightTex(0);
        render.setObjLightWeight(1);
        render.mShadowMode=org_sahdow_mode;
    }

    /**
     * Only emScaleFitAuto is handled. The quad shrinks about its centre to the image aspect so the
     * whole image fits. For a 400x200 image in a 100x100 quad, 2 > 1, so dh becomes 50.
     */
    void scaleQuadBySuv(TGt3DQuad tmpQuadV1, TImgScaleType scaletype,float imgw,float imgh,TGtRect suv) {
        if(scaletype==TImgScaleType.emScaleFitAuto) {
            float dw = tmpQuadV1.getWidth();
            float dh = tmpQuadV1.getHeight();
            sm.beginGetP();
            TGtPos pos1 = sm.getP();
            tmpQuadV1.getCenterPos(pos1);

            // A null suv means the whole image, with scale 1 and no offset.
            float k1=1,k2=1,mx=0,my=0;
            if(suv==null){
            }else{
                k1=suv.width();
                k2=suv.height();
                mx=suv.left;
                my=suv.top;
            }
            float sw=imgw*k1;
            float sh=imgh*k2;
            if (sw / sh > dw / dh) { //按照宽度缩放高度
                dh = (sh * dw) / sw;
            } else {
                dw = (sw * dh) / sh;
            }
            // pu and pv are half extents along the quad's own edge directions, so a rotated quad
            // keeps its orientation.
            TGtPos pu = sm.getP();
            pu.set(tmpQuadV1.p[1]);
            pu.sub(tmpQuadV1.p[0]);
            pu.normalize();
            pu.mul(dw / 2);

            TGtPos pv = sm.getP();
            pv.set(tmpQuadV1.p[0]);
            pv.sub(tmpQuadV1.p[3]);
            pv.normalize();
            pv.mul(dh / 2);

            tmpQuadV1.setWH(dw, dh, pos1, pu, pv);
            sm.endGetP();
        }
    }

    void draw1a() {
        int texid = drawToFBO(mTmpSuv1);
        m_rt.setWH(left, top, width, height);

        int blendmode=this.getblendmode();
        getCanvas().setClipRect(null);
        getCanvas().drawRectAngle(texid,m_rt,mTmpSuv1,blendmode,angle,0.5f,0.5f,m_rt.centerX(),m_rt.centerY(),1);

    }
    private TGtRect m_suv;
    private TGtRect mTmpSuv1;
    private TGtQuad mTmpQuad1;
    /**
     * Renders the box into the shared FBO at the origin with no rotation and returns the FBO
     * texture id, or 0 if no FBO could be created. left, top and angle are zeroed only for draw1b
     * and then restored. outRect receives the UV share of the box, e.g. width 200 in a 1024-wide
     * FBO gives 0.195.
     */
    int drawToFBO(TGtRect outRect) {
        float org_left = left;
        float org_top = top;
        float org_rotAngle=angle;
        if(mcv.getFBO()==null){
            mcv.initMcvFBO();
        }
        if(mcv.getFBO()==null) return 0;

        // The render clip rect is saved here and put back before returning.
        RectF org_clip=g.getPlayer().getMcvRender().getClipRect();

        mcv.getFBO().beginFBO();

        mcv.getFBO().clearFBOScreen();
        mInDrawAngle=true;
        left=0;
        top=0;
        angle=0;
        draw1b();
        mInDrawAngle=false;
        mcv.getFBO().endFBO();
        left = org_left;
        top = org_top;
        angle=org_rotAngle;
        int retid = mcv.getFBO().getFBOTexId();
        float fw=mcv.getFBO().getFboWidth();
        float fh=mcv.getFBO().getFboHeight();
        if(outRect!=null) {
            outRect.set(0,0,width/fw,height/fh);
            outRect.insy1();
        }
        g.getPlayer().getMcvRender().setClipRect(org_clip);
        return retid;
    }

    McvImageItem getCurImageItem() {
        // An out-of-range index gives null, and callers then draw no image.
        if(curitemno < 0 || curitemno>=imglist.size()) return null;
        return imglist.get(curitemno);
    }

    void drawRing() {
        McvImageItem item1 = this.getCurImageItem();
        if(item1 == null) return;

        long curtick = this.getTickCount();
        if(curtick - beginItemTick>playtime*1000) {
            this.setNext();
        }

        cursrc = item1;
        item1.prepareTex();
        TGtRect cutrect1;
        // A missing or zero-width cutrect falls back to the box bounds.
        if (this.cutrect == null || this.cutrect.width()==0) {
            cutrect1=mTmpRect1;
            cutrect1.setWH(left,top,width,height);
        }else{
            cutrect1 = this.cutrect;
        }

        if(!item1.isTexOk()) return;

        // The mask is set only for txtimg1, but closeDrawMsk is always called.
        if(txtimg1!=null){
            m_suv.set(0,0,1,1);
            getCanvas().setDrawMsk(txtimg1.texid,m_suv);
        }

        this.drawRing1(item1, cutrect1);

        getCanvas().closeDrawMsk();
    }
}

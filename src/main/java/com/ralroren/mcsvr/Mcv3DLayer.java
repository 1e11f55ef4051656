/*
 * Renders a list of child objects as one 3D scene. Each frame `draw` picks one of two paths.
 * `drawMcBox` sends the scene through the box manager into one or more cube-face looks via
 * `drawToMcBoxMcv`. `drawStd` sets up its own camera and draws to the canvas or to an off-screen
 * framebuffer through `drawStd1`. Both paths run the optional physics pass first (`checkCollide` →
 * `checkCllide` → per-object `checkCollide` → `moveObj`), resolve the look through
 * `checkCameraLook`/`initLook` and rebuild the shadow map every `shadowstep` frames before
 * registering lights and drawing children. Lifecycle calls fan out to every child in `objlist`.
 * Shared mutable state includes `mLook`, `mDrawOffset`/`oldoffset`, `mWorldMat` and the per-object
 * collision fields.
 */
package com.ralroren.mcsvr;

import java.util.ArrayList;

public class Mcv3DLayer extends McvObj {
    /**
     * Time step of one physics update: `moveObj` advances a position by speed×CollideStep, and the
     * per-object `checkCollide` caps speed so one step moves at most four radii; for r=0.1 the cap
     * is 0.4/0.03 ≈ 13.3 units per second.
     */
    public final static float CollideStep=0.03f;
            /**
             * Values as the draw code reads them: 1, 2 and 4 clear with `backcolor`, 4 also paints
             * the back face, 5 paints the player FBO texture on the back face, 7 uses the manager
             * time colour falling back to `backcolor`, 8 keeps the depth buffer and draws nothing,
             * and 2 also changes the end action passed to `endDrawToMcv`.
             */
            public int backmode = 0; //背景方式
    public int backcolor;
    public String backcolorvar="";
    /**
     * 7 fills face 4 with `forecolor`, 4 fills the front face seen from `mLook`, any other
     * non-zero value fills the layer rectangle, 0 draws no foreground.
     */
    public int foremode=0;
    public int forecolor;
    public String forecolorvar="";
    /**
     * Children of this layer; `addChild` links each one back here. `visible` 1 means drawn and
     * updated, 2 counts toward play end without being updated, 0 is ignored by `update` and
     * `isPlayEnd`.
     */
    public ArrayList<McvObj> objlist = new ArrayList<McvObj>();    //object list
    /**
     * Only used by `drawMcBox` when `proj3d` is 0: a value ≥ 0 replaces the manager's current look
     * with `getLookInfo(lookindex)`, a negative value keeps the current look.
     */
    public int lookindex=0;    //	look at box/model
    /**
     * When false, `onAfterLoaded` ends with `onMove()` so the layer's geometry is computed right
     * after loading.
     */
    public boolean mIsUseToLayerout=false;

    /**
     * Read by `initLook` only when `lookat` is null; the derivation for 0 is traced there.
     */
    public float looklen=0;    //;	Sight line length when rendering 3D, 0 = computed from the drawing size

    public TGtPos lookat=null;    //Sight
    public TGtPos eye=null;        //;		Position of eyes when rendering 3D
    /**
     * A value of 0 makes `initLook` use 27 when the manager has no `model_box`, otherwise
     * `getBestFov`; the camera-driven look instead forces 45.
     */
    public float fov=0;            //;		Degree of field of view when rendering 3D, 0 = automatic
    public TGtPos camera_pos=null;    //;	Camera position

    /**
     * Any non-zero value makes `initLook` build `mUserLook` and `mTestFace`, and makes
     * `checkCameraLook` copy that user look into `mLook` every frame.
     */
    public int useCameraLook=0;    //	Look driven by the camera; 2 also draws to the screen plane
    public float screen_w=0;    //Screen width (if set, draw to the plane parallel to the screen)
    public float screen_h=0;    //;	Screen height

    public int shadowmode=0;            //;	Shadow mode
    public float shadowweight=0f;    //;	Shadow weight
    /**
     * Used as a modulus on the frame number, so it must stay positive while shadows are on; with 3
     * the map is rebuilt on frames 0, 3, 6…, and also whenever no shadow texture exists yet.
     */
    public int shadowstep=1;    //;	更新阴影数据的步进值（帧）。默认值为1

    /**
     * Null makes `updateShadowMap` use the default light position (-1, 1, -0.1).
     */
    public TGtPos sunpos=null;        //Set the position of the sun
    /**
     * Null makes `updateShadowMap` aim the light at (0, 0, -0.1).
     */
    public TGtPos sunat=null;    //Set the direction of the sun's illumination
    public float shadow_bias=0.001f;    //Shadow disparity

    /**
     * Applied only when `blurmode` is also positive; `updateFrameAni` can overwrite it each frame
     * from the frame parameters.
     */
    public float blur=0f;                //	Blur amount of the 3DLayer
    public int blurmode=0;            //Set the 3DLayer blur mode, 0 = no blur

    /**
     * When `vsize` is set, looks, lights, collision bounds and the sun are rescaled with
     * `resizePosByVSize(..., vsize, vpos)`; when null, coordinates are used as given and
     * `checkVBox1` does nothing.
     */
    TGtPos vpos;
    TGtPos vsize;
    McvMesh testmesh;

    //use para
    long begintick=0; //use for test if delay 5s then is playend
    /**
     * The look actually rendered: `initLook` fills it once, `checkCameraLook` refreshes it from
     * the user look, and `drawToMcBoxMcv` overwrites it with each target look, so `drawForeGround`
     * sees the last target.
     */
    McBoxMgr.McBoxLook mLook=new McBoxMgr.McBoxLook();
    boolean mIsInitLook=false;
    /**
     * Created lazily and swapped into `mcv` while the scene is drawn, with the previous offset
     * kept in `oldoffset` and restored afterwards.
     */
    LedSet.TDrawOffset mDrawOffset=null;


    //
    TestFace mTestFace;//for camera test
    /**
     * Frame number of the latest `drawToMcBoxMcv`, used only to log when the next call does not
     * come on the following frame.
     */
    private long mLastDrawNo=0;
    //==========================
//    for mc box
    boolean mInDrawToMcBoxMcv=false;
    TGtRect mLayerRect=new TGtRect();
    TGtRect mTmpSuv_Effect=new TGtRect();
    /**
     * Texture that receives the FBO copy for the blur pass, created once at FBO size and freed in
     * `release`.
     */
    int mEffectTexId=0;

    //===================
//    for mc100
    EglFBO mFBO;
    /**
     * Camera active before `drawStd` installs `mCamera`, restored at the end of `drawStd`.
     */
    private TGtCamera oldcamera1;
    /**
     * Offset that was on `mcv` before this layer replaced it; `drawToStd` also puts it back
     * temporarily in the middle of a cube-face draw.
     */
    LedSet.TDrawOffset oldoffset;

    public Mcv3DLayer(McvPage page, int index) {
        super(page, index);
        // The type tag compared elsewhere with `equals`, as `addChild` and `updateShadowMap` do
        // for "Mc3DBox".
        objtype = "Mc3DLayer";
        curitemno = -1;
    }

    TGtRect mRect = new TGtRect();


    float last_se=0;
    /**
     * World matrix built in `drawToMcBoxMcv` when a 3D frame animation moves the layer; the
     * collision tests in `checkCollide` receive this same array, so they use the transform from
     * the latest animated draw.
     */
    float[] mWorldMat=new float[16];



    @Override
    public void draw() {
        // The player mode alone decides the path; both paths end up drawing every visible child.
        if(g.getPlayer().isMcBox())
        {
            drawMcBox();
        }
        else
        {
            drawStd();
        }
    }

    public void drawMcBox() {
//		draw mcbox
        if(!g.getPlayer().isMcBox()) return;
        EglRender render=g.getPlayer().getMcvRender();

        // Physics advances only while the layer is not paused and `isPhysics` is non-zero; it runs
        // before the look is resolved and before the hide check, so objects keep moving even on
        // frames where the layer is hidden.
        if(!mIsPause && isPhysics!=0)
            checkCollide();
        checkCameraLook();
        // In cube mode the scene is never composited to the screen by `drawStd`, so the on-screen
        // flag is cleared.
        if(g.getPlayer().isMcBox())
        {
            mRenderToScreen=false;
        }



        // Set when any active animation reports hidden. A single `mFrameAni` takes precedence over
        // `anilist`; every entry in `anilist` is still advanced to the current tick.
        int ani_hide = 0;
        int tick=getPage().getCurTick();
        if(mFrameAni!=null) {
            mFrameAni.settime(tick);
            updateFrameAni(mFrameAni);
            if(mFrameAni.isAniHide()) {
                ani_hide=1;
            }
        }
        else if(anilist!=null) {
            for(int i=0;i<anilist.size();i++) {
                anilist.get(i).settime(tick);
                updateFrameAni(anilist.get(i));
                if(anilist.get(i).isAniHide()) {
                    ani_hide=1;
                }
            }
        }

        // A hidden layer skips the shadow update and all drawing for this frame.
        if(ani_hide!=0)
            return;

        //		生成阴影图
        {
            int bSetShadow=shadowmode;        //;	Shadow mode
            render.mShadowMode=shadowmode;
            render.mShadowWeight=shadowweight;
            render.mShadowBias=shadow_bias;
            // Both the mode and a positive weight are needed; the renderer still receives the
            // current settings even when no map is built.
            if(bSetShadow!=0 && render.mShadowWeight>0) {
                if(render.getShadowTexId()==0 ||  g.getFrameNo() % shadowstep ==0)
                    updateShadowMap();
            }
        }

        // `proj3d` 0 draws to the selected look; a positive value is a 1-based look index, so
        // `proj3d`=2 draws to `getLookInfo(1)`.
        if(proj3d==0) {
            boolean bDraw=false;
            McBoxMgr.McBoxLook look=g.getMcBoxMgr().getCurLook();
            if(lookindex>=0) {
                look=g.getMcBoxMgr().getLookInfo(lookindex);
            }

            if(look!=null) {
                // With a camera-driven look, eye, lookat and fov come from `mUserLook`, but the
                // target surface (`boundmcv`, `index`, `face`) is taken from the chosen look.
                if(useCameraLook!=0 && mUserLook!=null) {
                    mUserLook.boundmcv=look.boundmcv;
                    mUserLook.index=look.index;
                    mUserLook.face=look.face;
                    drawToMcBoxMcv(mUserLook);
                    bDraw=true;
                }
                if(!bDraw)
                    drawToMcBoxMcv(look);
            }


        }
        else if(proj3d>0) {
            McBoxMgr.McBoxLook proj3dLook = g.getMcBoxMgr().getLookInfo(proj3d-1);
            if(proj3dLook!=null) {
                boolean bDraw=false;
                if(useCameraLook!=0 && mUserLook!=null) {
                    mUserLook.boundmcv=proj3dLook.boundmcv;
                    mUserLook.index=proj3dLook.index;
                    mUserLook.face=proj3dLook.face;
                    drawToMcBoxMcv(mUserLook);
                    bDraw=true;
                }
                if(!bDraw)
                    drawToMcBoxMcv(proj3dLook);
            }
        }


        // A second, independent target drawn in addition to the first, with its own 1-based index
        // and never with the user look.
        if(proj3d2>0) {
            McBoxMgr.McBoxLook proj3d2Look = g.getMcBoxMgr().getLookInfo(proj3d2-1);
            if(proj3d2Look!=null)
                drawToMcBoxMcv(proj3d2Look);
        }
    }

    /**
     * Draws the whole scene into one cube-face look. In order it opens the target through the
     * manager, installs the FBO offset and the optional world transform, draws background, lights
     * and children, applies blur, restores the offset, closes the target, then lets children draw
     * per-face extras and the foreground. It returns early, with nothing else changed, when
     * `tolook` is null or the manager refuses to begin.
     */
    public void drawToMcBoxMcv(McBoxMgr.McBoxLook tolook) {
        if(tolook==null) return;
        if(g.getFrameNo()!= (mLastDrawNo+1))
        {
            sa.ps("NO draw!!! "+(mLastDrawNo+1));
        }
        mLastDrawNo=g.getFrameNo();
        EglRender render=g.getPlayer().getMcvRender();
        // Copied rather than referenced, so later changes to the manager's look do not affect this
        // draw, and `drawForeGround` can reuse it.
        mLook.copyFrom(tolook);




        // Local clear colour that hides the field: mode 7 takes the time colour, or the field when
        // that is 0; modes 1, 2 and 4 take the field; every other mode passes 0.
        int backcolor=0;
        {
            if(backmode==7) {
                backcolor=g.getMcBoxMgr().getTimeColor();
                if(backcolor==0) backcolor=this.backcolor;
            }
            else if(backmode==1 || backmode==2 || backmode==4) {
                backcolor=this.backcolor;
            }
        }

        // Mode 8 or a "keepzbuf" tag keeps the existing depth buffer so this scene can depth-test
        // against what is already drawn.
        boolean clearbuf=true;//default
        if(this.backmode==8 ||stag.contains("keepzbuf")) {//clear zbuf
            clearbuf=false;
        }
        if(!g.getMcBoxMgr().beginDrawToMcv(mLook,backcolor,clearbuf)) return;


        mInDrawToMcBoxMcv=true;
        // Path eye checks run only in the normal pass, not while the shadow map is being created,
        // and only when the layer has a virtual size.
        if(render.isInCreateShadowMap()==false)
        if(parentPage.pathlist.size()>0 && vsize!=null) {
            for(int pno=0;pno<parentPage.pathlist.size();pno++) {
                parentPage.pathlist.get(pno).checkeye(this);
            }
        }


        oldoffset = mcv.getOffset();//Save the previous information
        if(mDrawOffset==null) mDrawOffset=new LedSet.TDrawOffset();



        float fbowidth=g.getMcBoxMgr().mFBO3DLayer.getFboWidth();
        float fboheight=g.getMcBoxMgr().mFBO3DLayer.getFboHeight();


        // Stretches the layer's coordinates to fill the FBO: a 512-wide FBO with a 256-wide mcv
        // gives `sx` = 2. Otherwise the offset keeps whatever scale it already held.
        if(g.getMcBoxMgr().is3DLayerZoomToFBO())
        {//zoom mcv to  fbo width,height

            mDrawOffset.sx = fbowidth / mcv.m_mcvwidth;
            mDrawOffset.sy = fboheight / mcv.m_mcvheight;
        }


        // Must be undone before `endDrawToMcv`; the restore follows the blur pass below.
        mcv.setOffset(mDrawOffset);
        getCanvas().setClipRect(null);



        boolean hasMoveIn3D=false;
        // Builds `mWorldMat` from the animated position, scale and rotation. All temporaries come
        // between `beginGetP` and `endGetP`, so none of them may be kept after this block.
        if(mIsAniPos) {
            float[] mWorldMat=this.mWorldMat;

            sm.beginGetP();
            TGtPos pCenter = sm.getP();
            pCenter.set(mPos);	//layer 的中心点：偏移
            if(g.getPlayer().isMcBox())
                if(vsize!=null)
                    McBoxMgr.resizeScaleByVSize(pCenter,vsize,null);

            sm.matIdentiy(mWorldMat);
            // With a "rotcenter" tag the rotation pivots around that point: translate it to the
            // origin, rotate, translate back, then scale and move to the layer centre.
            if(stag.indexOf("rotcenter")>=0)
            {//当前对象的中心点
                TGtPos rotcenter=sm.getP();
                UDPHelper.getGtPos(stag, "rotcenter", rotcenter);
                if(vsize!=null)
                    McBoxMgr.resizePosByVSize(rotcenter, vsize, vpos);

                // With a "rotaxis" tag only `mRot.y` is used, as the angle around that axis;
                // without it the full Z-X-Y rotation applies around the pivot.
                if(stag.indexOf("rotaxis")>=0)
                {
                    TGtPos rotaxis=sm.getP();
                    UDPHelper.getGtPos(stag, "rotaxis", rotaxis);

                    sm.matTranslate(mWorldMat, -rotcenter.x, -rotcenter.y, -rotcenter.z);//先移动到中心点
                    sm.matRotate(mWorldMat,mRot.y,rotaxis.x,rotaxis.y,rotaxis.z);//设置转角度（角度）
                    sm.matTranslate(mWorldMat, rotcenter.x, rotcenter.y, rotcenter.z);//移动到指定点
                    sm.matScale(mWorldMat, mScale.x, mScale.y, mScale.z);
                    sm.matTranslate(mWorldMat, pCenter.x, pCenter.y, pCenter.z);

                }
                else {
                    sm.matTranslate(mWorldMat, -rotcenter.x, -rotcenter.y, -rotcenter.z);//先移动到中心点
                    sm.matRotateZXY(mWorldMat, mRot.x, mRot.y, mRot.z);//设置转角度（角度）
                    sm.matTranslate(mWorldMat, rotcenter.x, rotcenter.y, rotcenter.z);//移动到指定点
                    sm.matScale(mWorldMat, mScale.x, mScale.y, mScale.z);
                    sm.matTranslate(mWorldMat, pCenter.x, pCenter.y, pCenter.z);
                }
            }
            else {
                // Without a pivot: scale, then rotate around the origin, then translate to the
                // centre.
                sm.matScale(mWorldMat, mScale.x, mScale.y, mScale.z);
                sm.matRotateZXY(mWorldMat, mRot.x, mRot.y, mRot.z);//设置转角度（角度）
                sm.matTranslate(mWorldMat, pCenter.x, pCenter.y, pCenter.z);
            }
            // Stays active for children and per-face extras; it is cleared only at the end of this
            // method when `hasMoveIn3D` is set.
            render.setBaseMatWorld(mWorldMat);
            sm.endGetP();
            hasMoveIn3D=true;
        }

        // Background and light setup run without depth so the backdrop never occludes the children
        // drawn afterwards with depth on.
        render.setDisableZ(true);


        setLightSource();
        {
            drawBackGround();
        }
        render.setDisableZ(false);

        // Each visible child is drawn with its own brightness weight, which is reset to 1 so the
        // next child and the blur pass start neutral.
        for(int bno=0;bno<objlist.size();bno++)
        {
            if(objlist.get(bno).visible==1) {
                McvObj obj=objlist.get(bno);
                {
                    render.setBrightWeight(obj.brightWeight);
                    obj.draw();
                    render.setBrightWeight(1.0f);
                }
            }
        }
        getCanvas().setClipRect(null);
        // Copies the current FBO contents into `mEffectTexId` and redraws them full-frame through
        // the blur shader, then turns blur off so later draws are unaffected.
        if(blurmode>0 && blur>0) {
            //		draw blur
            int w=(int)fbowidth;
            int h=(int)fboheight;

            if(mEffectTexId==0)
                mEffectTexId=g.getPlayer().getEglHelper().createEmptyTex(w, h, true);
            g.getPlayer().getEglHelper().createTexFromFBO(w, h,mEffectTexId, 0, 0, w, h, false, true);

            render.setZEnable(false);
            render.setDrawBlur(blur, blurmode);
            mTmpSuv_Effect.set(0,1,1,0);
            render.drawRect(mEffectTexId, null, mTmpSuv_Effect, 0);
            render.setDrawBlur(0, 0);
        }


        mcv.setOffset(oldoffset);




        {
            // Background mode 2 passes end action 0 to the manager and every other mode passes 1.
            int mcv3dBgAction=(this.backmode==2)?0:1;
            g.getMcBoxMgr().endDrawToMcv(mcv3dBgAction);
        }

        {
            // Runs after the target is closed, so these per-face draws are not part of the
            // cube-face FBO.
            for(int bno=0;bno<objlist.size();bno++)
            {
                if(objlist.get(bno).visible==1) {
                    objlist.get(bno).on3DPlayerDrawFace();
                }
            }
        }


        {
//		draw forecolor
            drawForeGround();
        }

        // Cleared only when this call set it, so a transform set elsewhere survives frames without
        // a 3D animation.
        if(hasMoveIn3D) {
            render.setBaseMatWorld(null);
        }



        mInDrawToMcBoxMcv=false;
    }
    /**
     * Restarts playback: children marked `visible` 2 only have their play-end flag cleared, all
     * others restart. The layer transform returns to identity.
     */
    public boolean start()
    {
        begintick=sa.GetTickCount();
        g.getMcsvr().docmd(9012, 0, 0, null);
        for(int objno=0;objno<objlist.size();objno++)
        {
            if(objlist.get(objno).visible==2)
            {
                objlist.get(objno).setPlayEnd(false);
            }
            else
                objlist.get(objno).start();
            // Clearing `mLastPos` makes the next collision check seed it from the sphere centre,
            // so no stale previous position is used.
            objlist.get(objno).mLastPos=null;//重新开始时更新一下。
        }
        mIsAniPos=false;
        mPos.set(0,0,0);
        mScale.set(1,1,1);
        mRot.set(0,0,0);
        return true;
    }

    public void stop()
    {
        // Only the list reference is checked; null entries are skipped one by one below.
        if(objlist==null) return;
        System.out.println("---------- Stop page !!-----------");

        for(int objno=0; objno<objlist.size(); objno++)
        {
            McvObj obj=objlist.get(objno);
            if(obj!=null)
            {
                obj.stop();
            }
        }
    }

    /**
     * The layer counts as ended only when every counted child has ended; an empty list, or one
     * with only hidden children, reports ended.
     */
    public void update()
    {
        int objno;
        boolean isPlayEnd=true;
        for(objno=0;objno<objlist.size();objno++)
        {	McvObj obj=objlist.get(objno);
            if(obj==null || obj.visible==0)	continue;
            // `visible` 2 children are not advanced but still hold up the layer's play end.
            if(obj.visible==1)
                obj.update();
            if(obj.isPlayEnd()==false)
            {
                isPlayEnd=false;
            }
        }
        setPlayEnd(isPlayEnd);
    }


    /**
     * Every entry is called with no null check, unlike `update` and `stop`.
     */
    public void updateTex()
    {
        int objno;
        for(objno=0;objno<objlist.size();objno++)
        {	McvObj obj=objlist.get(objno);
            obj.updateTex();
        }
    }

    /**
     * Releases the layer's own resources through the base class, then every child, then the blur
     * texture and the FBO. The ids are zeroed so a later draw recreates them.
     */
    public void release()
    {
        super.release();
        int objno;
        for(objno=0;objno<objlist.size();objno++)
        {	McvObj obj=objlist.get(objno);
            obj.release();
        }
        if(mEffectTexId!=0) {
            g.getPlayer().getEglHelper().freeTexture(mEffectTexId);
            mEffectTexId=0;
        }
        if(mFBO!=null) {
            mFBO.freeFBO();
            mFBO=null;
        }
    }
    /**
     * Besides answering, this advances each visible child once. It stops at the first child still
     * playing or animating, and also reports false for 5000 ticks after `start`: started at tick
     * 1000, a query at tick 4000 returns false whatever the children do.
     */
    public boolean isPlayEnd()
    {
        boolean isPlayEnd=true;
        int objno;
        for(objno=0;objno<objlist.size();objno++)
        {	McvObj obj=objlist.get(objno);
            if(obj==null || obj.visible==0)	continue;
            if(obj.isPlayEnd()==false)
            {
                sa.dbg();
            }
            if(obj.visible==1)
                obj.update();
            if(obj.isPlayEnd()==false || obj.isAniEnd()==false)
            {
                isPlayEnd=false;
                break;
            }
        }
        if(isAniEnd()==false) isPlayEnd=false;
        if(sa.GetTickCount()-begintick<5000) isPlayEnd=false;

        return isPlayEnd;
    }

    /**
     * Children are always appended, so `FindObjByName` returns the earliest one with a given name.
     */
    protected void addChild(McvObj aniobj) {
        objlist.add(aniobj);
        // Box children are flagged to draw into the scene; the cast relies on the type tag
        // matching the class.
        if(aniobj.objtype.equals("Mc3DBox")) {
            ((Mcv3DBox)aniobj).mIsDrawToScene=true;
        }
        aniobj.parentPage=parentPage;
        aniobj.parent3DLayer=this;
    }
    /**
     * Children finish loading before the layer refreshes its data source and, unless used for
     * layout, recomputes its geometry.
     */
    public void onAfterLoaded() {
        super.onAfterLoaded();
        for(int i=0;i<objlist.size();i++) {
            McvObj aniobj=objlist.get(i);
            if(aniobj!=null)
                aniobj.onAfterLoaded();
        }
        refreshDataSource();
        if(mIsUseToLayerout==false)
        {
            onMove();
        }
    }
    /**
     * Paints the backdrop over the layer rectangle with the layer's light weight, then resets the
     * weight to 1.
     */
    void drawBackGround() {
//		draw backgroud
        {
            mRect.setWH(left, top, width, height);
            g.getPlayer().getMcvRender().setObjLightWeight(this.lightWeight);
            if (backmode == 5) {
                g.getMcBoxMgr().draw3DBackFaceTex(g.getPlayer().getFBOTexId(), 1, false);
            } else if (backmode == 4) {
                g.getMcBoxMgr().draw3DBackFaceColor(backcolor, 1.0f);
            } else if (backmode == 7) {
                int backcolor = 0;
                // Cube mode reads the time colour from the static box manager, other modes from
                // the server; 0 in either case falls back to the layer colour.
                if (g.getPlayer().isMcBox()) {
                    backcolor = McvPlayer.mMcBoxMgr.getTimeColor();
                } else {
                    backcolor = g.getMcsvr().getTimeColor();
                }
                if (backcolor == 0) backcolor = this.backcolor;

                getCanvas().drawColor(mRect, backcolor);
            } else if(backmode!=0 && backmode!=8)//8=just clear zbuffer
            {
                getCanvas().drawColor(mRect, backcolor);
            }
            g.getPlayer().getMcvRender().setObjLightWeight(1.0f);
        }

    }

    /**
     * Mirrors `drawBackGround` for the foreground layer drawn last; mode 4 uses `mLook`, so it
     * faces the look of the latest `drawToMcBoxMcv`.
     */
    void drawForeGround() {
//		draw forecolor
        {
            mRect.setWH(left, top, width, height);
            g.getPlayer().getMcvRender().setObjLightWeight(this.lightWeight);
            if (foremode == 7) {
                g.getMcBoxMgr().drawFace(4, 0, this.forecolor, 1.0f);
            } else if (foremode == 4) {
                g.getMcBoxMgr().drawFrontFaceColor(forecolor, 1, mLook);
            } else if (foremode != 0)
            {
                getCanvas().drawColor(mRect, forecolor);
            }
            g.getPlayer().getMcvRender().setObjLightWeight(1.0f);
        }
    }
    public boolean onUpload(ArrayList<TUploadMcvFileInfo> filelist)
    {
        return super.onUpload(filelist);
    }

    /**
     * Linear search in list order returning the first match. Each visited child's `Name` must be
     * non-null, and a null `objname` matches nothing.
     */
    public McvObj FindObjByName(String objname) {
        if(objlist==null || objlist.size()==0) return null;
        int objno;
        for(objno=0;objno<objlist.size();objno++)
        {
            McvObj aniobj=objlist.get(objno);
            if(objlist.get(objno).Name.equals(objname)==true)						//find object
            {
                return aniobj;
            }
        }

        return null;
    }
    /**
     * Pause, resume and `setPause` all apply to the layer first and then to each child, so the
     * layer and its children stay in the same state.
     */
    public void pause() {
        super.pause();
        for(int objno=0;objno<objlist.size();objno++)
        {
            objlist.get(objno).pause();
        }
    }
    public void resume() {
        super.resume();
        for(int objno=0;objno<objlist.size();objno++)
        {
            objlist.get(objno).resume();
        }
    }
    public void setPause(boolean bPause) {
        super.setPause(bPause);
        for(int objno=0;objno<objlist.size();objno++)
        {
            objlist.get(objno).setPause(bPause);
        }
    }
    /**
     * Resizes the layer and then each child through the page with the same offsets and horizontal
     * scale.
     */
    void resizeObj(float dleft,float dtop,float scalex,float scaley)
    {
        sa.ps("3dlayer resize 1");
        parentPage.resizeObj(this, dleft, dtop, scalex);
        for(int objno=0;objno<objlist.size();objno++)
        {
            parentPage.resizeObj(objlist.get(objno), dleft, dtop, scalex);
        }
        sa.ps("3dlayer resize 2");
    }

    /**
     * Registers one point light per visible child that has lighting switched on, non-zero
     * intensity and a collision sphere. Each light sits at the sphere centre, rescaled by `vsize`.
     */
    void setLightSource() {
        EglRender render=g.getPlayer().getMcvRender();
        render.clearLightSource();

        float boxmeshsize=g.getMcBoxMgr().getBoxMeshSize();
        // A zero mesh size would make the fallback radius 0, so 0.5 is used instead.
        if(boxmeshsize==0) boxmeshsize=0.5f;//set default
        for(int objno=0;objno<objlist.size();objno++)
        {
            McvObj obj=objlist.get(objno);
            if(obj.isVisible()==false) continue;
            if(obj.lightOnOff==false || obj.lightIntensity==0) continue;
            TGtSphere sphere=obj.getCollideSphere();
            if(sphere==null) continue;
            float raidus=obj.lightRaidus;
            // An explicit radius is scaled by the average `vsize` factor so it follows the
            // rescaled scene.
            if(obj.lightRaidus>0) {
                if(vsize!=null)
                {
                    float sx=McBoxMgr.resizeScaleByVSize(1f,vsize,"avg");
                    raidus*=sx;
                }
            }
            // Automatic radius: sphere r=0.2 with mesh size 0.5 gives max(0.3, 0.167) = 0.3.
            if(raidus==0) raidus=Math.max(sphere.r*1.5f, boxmeshsize/3);

            sm.beginGetP();
            TGtPos pos=sm.getP();
            pos.set(sphere.center);
            if(vsize!=null)
            {
                McBoxMgr.resizePosByVSize(pos, vsize, vpos);
            }
            render.addLightSource(pos, obj.lightColor, obj.lightIntensity, raidus);
            sm.endGetP();
        }
    }


    /**
     * One physics pass: each colliding child not yet handled this frame gets its speed copied into
     * `mNextV`, checked in mode `state` and marked for the position update. Children without a
     * position or speed are left out.
     */
    void checkCllide(int state) {
        for(int objno=0;objno<objlist.size();objno++)
        {
            McvObj obj=objlist.get(objno);
            if(obj.isCollide()==false) continue;

            if(obj.mCheckCollideState!=0) continue;

            TGtPos p=obj.getObjPos3D();
            TGtPos v=obj.getObjV3D();
            if(p==null || v==null) continue;


            obj.mNextV.set(v);
            checkCollide(obj, obj.mNextV, state);
            obj.mIsCalcCollide=true;
        }
    }
    /**
     * Frame physics. Resetting the flags first makes every object start unhandled. Pass 1 handles
     * boxes, quads and the container, and pass 2 handles sphere-to-sphere hits. An object that hit
     * in pass 1 carries a non-zero `mCheckCollideState`, so pass 2 skips it both as a mover and as
     * a target.
     */
    void checkCollide() {
        int objno;
        for(objno=0;objno<objlist.size();objno++)	{
            McvObj obj=objlist.get(objno);
            obj.mIsCalcCollide=false;
            obj.mCheckCollideState=0;//未处理.
        }

//	   check control obj
        checkCllide(1);
//	   check other obj
        checkCllide(2);

//	   refresh pos
        for(objno=0;objno<objlist.size();objno++)
        {
            McvObj obj=objlist.get(objno);

            // Objects with no calculated speed keep their position and speed unchanged this frame.
            if(obj.mIsCalcCollide==false) continue;

            TGtPos p=obj.getObjPos3D();

            // Integration starts from the current position, and speed and position are then
            // written back together.
            obj.mNextPos.set(p);
            moveObj(obj,obj.mNextPos,obj.mNextV);
            obj.setObjV3D(obj.mNextV);//update 1. by collide
            obj.setObjPos3D(obj.mNextPos);//update 1. by collide
        }
    }




    //check collide
//	// pos: move speed, replaced by the speed after the collision
//	// checkmode: 1: check boxes, quads and the box itself, 2: check other spheres
//	// fd is the speed lost on collision
    TGtPos[] mTmpCubePos=null;
    /**
     * Checks one object's sphere against the other children and, in mode 1, the container. `pos`
     * is the speed, replaced in place by the speed after the hit. It returns false only for a null
     * argument; a call with no hit returns true and leaves `pos` as it was apart from the speed
     * cap.
     */
    public boolean checkCollide(McvObj objcheck, TGtPos pos, int checkmode) {
        if(objcheck==null) return false;
        if(pos==null) return false;

        sm.beginGetP();
        TGtPos out_P=sm.getP();
        TGtPos curpos=sm.getP();
        out_P.set(0,0,0);
        curpos.set(0,0,0);
        TGtPos pos_collide=sm.getP();
        pos_collide.set(0,0,0);
        sm.getP();

        TGtSphere sphere=objcheck.getCollideSphere();
        if(mTmpCubePos==null)
        {
            mTmpCubePos=new TGtPos[36];
            for(int i=0;i<36;i++)
            {
                mTmpCubePos[i]=new TGtPos();
            }
        }

        if(g.getFrameNo()==9746)
        {
            sa.dbg();
        }
        int nObjHit=0;
        int nhit=0;
        if(sphere!=null)
        {
            float tmplen=pos.length();
            // Speed cap: r=0.1 and speed 20 gives 20×0.03 = 0.6 > 0.4, so speed is scaled by
            // 0.4/0.03/20 to ≈ 13.3.
            if(tmplen*CollideStep>sphere.r*4)
            {//limit one step to 4 times the radius
                float tmpscale=sphere.r*4/CollideStep/tmplen;
                pos.mul(tmpscale);
            }
            TGtPos objcurpos=sphere.center;
            // Previous sphere centre, null until the first call seeds it below; hitmode 3 and the
            // quad tests use it.
            TGtPos oldpos=objcheck.mLastPos;

            TGtPos pout=sm.getP();
            TGtPos pv=sm.getP();

            // Each iteration rewinds to this mark so the temporaries fetched for one target are
            // reused by the next.
            int musePopPos=sm.getTmpPosIndex();
            for(int objno=0;objno<objlist.size();objno++)
            {
                sm.resetTmpPosIndex(musePopPos);

                McvObj obj= objlist.get(objno);

                if(obj.isVisible()==false) continue;
                if(obj.isCollide()==false) continue;//noing care it

                if(objcheck==obj) continue;			//self
                if(obj.mCheckCollideState!=0) continue;

                //圆形（S）和圆形（S）碰撞检测
                if((obj.hitmode==1) && checkmode==2) {//Round (S) collision with round (S) detection
                    TGtSphere sp = obj.getCollideSphere();
                    if(sp==null) continue;
                    float hit_d2=sm.getLength2(objcurpos,sp.center);
                    // Spheres that are apart, or whose centres coincide exactly, are skipped;
                    // coinciding centres leave no direction between them.
                    if(hit_d2>(sphere.r+sp.r)*(sphere.r+sp.r)
                            || hit_d2==0)	 {
                        continue;//The two balls do not touch. Go to the next one
                    }
                    //圆圆碰撞
                    if(g.getFrameNo()==9746)
                    {
                        sa.dbg();
                    }
                    // On a hit the other sphere's new speed goes into its `mNextV` and it is
                    // marked handled, so it is moved but not checked again. The mover's share is
                    // collected in `curpos`, and the loop stops at the first sphere hit.
                    if(sm.calcCollideV(1f, pos, objcurpos,
                            1f, obj.getObjV3D(), sp.center, pout, pv, objcheck.fd, obj.fd)) {
                        if(pout.y!=0)
                        {
                            sa.dbg();
                        }
                        objcheck.mCheckCollideState=checkmode;//refresh

                        obj.mNextPos.set(obj.getObjPos3D());
                        obj.mLastPos.set(sp.center);
                        obj.mNextV.set(pv);//update 1. by collide
                        obj.mIsCalcCollide=true;
                        obj.mCheckCollideState=checkmode;//refresh
                        curpos.add(pout);
                        nObjHit=1;
                        break;
                    }

                }

                // Box-like targets, checked only in pass 1, are tested as the 12 triangles of
                // their bounding box, built from 36 corner positions.
                if(obj.hitmode==2 ||obj.hitmode==3 ||obj.hitmode==5)
                {
                    if(checkmode!=1) continue;

                    TGtPos bmin=sm.getP();
                    TGtPos bmax=sm.getP();
                    if(obj.getObjBoundBox(bmin, bmax,mWorldMat)){

                        McvMesh.getCubePos(bmin, bmax, mTmpCubePos);
                        TGtPos ret_p0=sm.getP();
                        TGtPos tmp_curpos0=sm.getP();

                        //计算碰撞
                        for(int i=0;i<12;i++) {
                            boolean b1=false;
                            TGtPos obj_mNextPos=null;
                            // Hitmode 3 also passes the previous position to the triangle test,
                            // and hitmode 5 sets the final flag of that test.
                            if(obj.hitmode==3) {
                                obj_mNextPos=oldpos;
                            }
                            b1=sm.checkCollide_Sphere_Trangle(sphere, pos, obj_mNextPos,
                                    mTmpCubePos[i*3+0],mTmpCubePos[i*3+1],mTmpCubePos[i*3+2],
                                    mWorldMat, ret_p0, tmp_curpos0,obj.hitmode==5);

                            // 如果范围内有一个三角面相交，则不进行其他三角形的检测了
                            if(b1) {
                                // Only the first hit triangle of this target counts; other targets
                                // are still checked.
                                out_P.add(tmp_curpos0);
                                nhit++;
                                objcheck.mCheckCollideState=checkmode;//refresh
                                break;
                            }
                        }
                    }
                }

                // Quad targets, checked in pass 1; unlike triangles, a quad hit ends the whole
                // scan over children.
                if(obj.hitmode==4 && checkmode==1)
                {
                    //四边形
                    if(obj.getCollideQuad(mTmpCubePos,mWorldMat))
                    {
                        TGtPos bmin=sm.getP();
                        TGtPos bmax=sm.getP();
                        if(sm.checkCollide_Sphere_Quad(sphere, pos, oldpos, mTmpCubePos, mWorldMat, bmin, bmax))
                        {//size*size quad
                            out_P.add(bmax);
                            nhit++;
                            objcheck.mCheckCollideState=checkmode;//refresh
                            break;
                        }
                    }

                }

            }

            //collide with the box itself
            if(isCollide() && checkmode==1) {
                McBoxModel selfmodel=g.getMcBoxMgr().model_box;
                // For the "BF6" model every face quad is tested and every hit adds to the average.
                if(McBoxMgr.isMcBox() && selfmodel!=null && selfmodel.model.equals("BF6"))
                {
                    //only the BF6 model checks against its faces
                    TGtPos bmin=sm.getP();
                    TGtPos bmax=sm.getP();

                    for(int gno=0;gno<selfmodel.mesh.facelist.size();gno++)
                    {
                        if(sm.checkCollide_Sphere_Quad(sphere, pos, oldpos,
                                selfmodel.mesh.facelist.get(gno).vbuf.p,null,bmin, bmax))
                        {
                            out_P.add(bmax);
                            pos_collide.set(bmin);
                            nhit++;
                            objcheck.mCheckCollideState=checkmode;//refresh
                        }
                    }

                }
                else if(McBoxMgr.isMcBox() || McBoxMgr.isMcBar() || McBoxMgr.isMcCorner())
                {
//check self box
                    TGtPos selfBoxMin=sm.getP();
                    TGtPos selfBoxMax=sm.getP();
                    TGtPos n_collide=sm.getP();
                    n_collide.set(0,0,0);
                    g.getMcBoxMgr().getBoxMeshBounds(selfBoxMin, selfBoxMax);
                    if(vsize!=null)
                    {
                        McBoxMgr.getVBoxPos(selfBoxMin,selfBoxMin,vsize,vpos);
                        McBoxMgr.getVBoxPos(selfBoxMax,selfBoxMax,vsize,vpos);
                    }

                    // Axis-aligned container walls. Each face the sphere crosses adds its inward
                    // normal: centre x=0.05 with r=0.1 and min x=0 gives 0.05−0.1 < 0, so (1,0,0)
                    // is added.
                    if(objcurpos.x-sphere.r<selfBoxMin.x)
                    { // x<selfBoxMin.x 碰到左面
                        {
                            float fix_d=objcurpos.x-(selfBoxMin.x-sphere.r);
                            pos_collide.set(fix_d,0,0);
                            n_collide.set(1,0,0);
                            out_P.add(n_collide);
                            nhit++;
                        }
                    }
                    if(objcurpos.x+sphere.r>selfBoxMax.x)
                    { // x>selfBoxMax.x 碰到右面
                        {
                            float fix_d=objcurpos.x-(selfBoxMax.x-sphere.r);
                            pos_collide.set(fix_d,0,0);
                            n_collide.set(-1,0,0);
                            out_P.add(n_collide);
                            nhit++;
                        }
                    }

                    if(objcurpos.y-sphere.r<selfBoxMin.y)
                    { // y<selfBoxMin.y 碰到下面
                        {
                            float fix_d=objcurpos.y-(selfBoxMin.y-sphere.r);
                            pos_collide.set(0,fix_d,0);
                            n_collide.set(0,1,0);
                            out_P.add(n_collide);
                            nhit++;
                        }
                    }
                    if(objcurpos.y+sphere.r>selfBoxMax.y)
                    { // y>selfBoxMax.y 碰到顶面
                        {
                            float fix_d=objcurpos.y-(selfBoxMax.y-sphere.r);
                            pos_collide.set(0,fix_d,0);
                            n_collide.set(0,-1,0);
                            out_P.add(n_collide);
                            nhit++;
                        }
                    }

                    if(objcurpos.z-sphere.r<selfBoxMin.z)
                    { // z<selfBoxMin.z 碰到前面
                        {
                            float fix_d=objcurpos.z-(selfBoxMin.z-sphere.r);
                            pos_collide.set(0,0,fix_d);
                            n_collide.set(0,0,1);
                            out_P.add(n_collide);
                            nhit++;
                        }
                    }
                    if(objcurpos.z+sphere.r>selfBoxMax.z)
                    { // z>selfBoxMax.z 碰到后面
                        {
                            float fix_d=objcurpos.z-(selfBoxMax.z-sphere.r);
                            pos_collide.set(0,0,fix_d);
                            n_collide.set(0,0,-1);
                            out_P.add(n_collide);
                            nhit++;
                        }
                    }

                    if(nhit>0)
                    {
                        objcheck.mCheckCollideState=checkmode;//refresh
                    }
                }

            }
        }//sphere!=null


        TGtPos retV=sm.getP();
        retV.set(0,0,0);
        int nret;
        // Pass-1 hits average their normals. If they cancel, as when opposite walls are touched
        // together, the speed is kept. Otherwise the direction d is reflected as d + 2|d·n|n,
        // normalised and scaled by the speed×(1−fd). For v=(−2,0,0), n=(1,0,0) and fd=0.25 this
        // gives (1.5,0,0).
        if(nhit>0) {
            out_P.mul(1.0f/nhit);
            if(out_P.is0())
            {//collide normals cancel out
                nret=0;
            }
            else {
                //reflect the speed on the averaged collide normal
                out_P.normalize();
                TGtPos tmp_n=sm.getP();
                tmp_n.set(pos);
                tmp_n.normalize();
                TGtPos tmp_out=sm.getP();
                tmp_out.set(out_P);
                float out_dot=sm.dot3d(tmp_n,out_P);
                if(out_dot<0) out_dot=-out_dot;
                tmp_out.mul(out_dot*2);
                tmp_n.add(tmp_out);
                tmp_n.normalize();
                tmp_n.mul(pos.length()*(1-objcheck.fd));
                retV.add(tmp_n);
                nret=1;
            }
        }
        else if(nObjHit<=0) {
            nret=0;
        }
        else {
            curpos.div(nObjHit);
            retV.add(curpos);
            nret=1;
        }

        if(nret>0) {
            retV.div(nret);
        }

        if(nret>0)//collide reset speed
        {
            pos.set(retV);	//dec by collide speed
        }
        if(pos.is0())
        {
            sa.dbg();
        }


        // First call for this object: the current centre becomes the previous position for later
        // checks.
        if(objcheck.mLastPos==null && sphere!=null)
        {//set init pos
            objcheck.mLastPos=new TGtPos();
            objcheck.mLastPos.set(sphere.center);
        }


        sm.endGetP();



        return true;
    }


    /**
     * Advances one step of length CollideStep. With gravity g0, p += v·dt + g0·dt²/2 and v +=
     * g0·dt. For dt=0.03, v=(1,0,0) and g0=(0,−9.8,0), p moves (0.03, −0.00441, 0) and v becomes
     * (1, −0.294, 0). Without gravity only p += v·dt.
     */
    void moveObj(McvObj obj,TGtPos pObjPos, TGtPos pObjSpeed) {

        sm.beginGetP();
        try {
            TGtPos dP = sm.getP();
            if (obj.g0 != null) {
                {
                    TGtPos g0N = sm.getP();
                    TGtPos gN = sm.getP();
                    gN.set(obj.g0);
                    gN.normalize();

                    dP.set(pObjSpeed);
                    dP.mul(CollideStep);//calc a frame's step

                    TGtPos dp0 = sm.getP();
                    dp0.set(obj.g0);
                    dp0.mul(CollideStep*CollideStep/2);

                    dP.add(dp0);


                    pObjPos.add(dP);

                    g0N.set(obj.g0);
                    g0N.mul(CollideStep);
                    pObjSpeed.add(g0N);
                }
            } else {
                dP.set(pObjSpeed);
                dP.mul(CollideStep);//calc a frame's step

                pObjPos.add(dP);
            }
        }finally {
            sm.endGetP();
        }
    }


    boolean isNeedResetVBox()
    {
        // The "resetvbox" tag makes the layer size, not the mcv size, define the virtual box in
        // `drawStd` and `initLook`.
        return stag.contains("resetvbox");
    }
    TGtRect mSuv=new TGtRect();
    float[] vdef=new float[64];
    TGtCamera mCamera=new TGtCamera();
    /**
     * Stays null unless the camera-driven look is enabled; `initTestFace` creates it.
     */
    McBoxMgr.McBoxLook mUserLook=null;
    /**
     * True until a cube-mode draw clears it; `drawStd` then renders into `mFBO` instead of the
     * canvas.
     */
    boolean mRenderToScreen=true;
    /**
     * Moves from 0 to 1 on the first `drawStd` with "resetvbox", so `initMC100` with the layer
     * size runs only once.
     */
    public int mInitVBoxState=0;
    /**
     * Layer transform driven by 3D frame animation; `start` resets it to identity.
     */
    TGtPos mPos=new TGtPos();
    TGtPos mScale=new TGtPos(1,1,1);
    TGtPos mRot=new TGtPos();
    private boolean mIsAniPos=false;
    boolean mIsAniMsize=false;//是否提供了msize参数
    float mAniMsize=1;
    /**
     * Holds the intermediate matrix built by `checkVBox1` before it is multiplied into the
     * caller's matrix.
     */
    float[] mVBoxMat=new float[16];
    /**
     * The look is built lazily on first draw. The camera-driven flag must already be non-zero
     * then, since `initLook` is the only caller that creates `mTestFace`, which is used here every
     * frame.
     */
    void checkCameraLook() {
        EglRender render=g.getPlayer().getMcvRender();
        if(mIsInitLook==false)
        {
            initLook();
            mIsInitLook=true;
        }
        if(useCameraLook!=0)
        {
            mTestFace.updateUserLook(mUserLook);
            mLook.copyFrom(mUserLook);
        }
        // Screen-plane drawing needs mode 2 and a positive screen width; any other combination
        // switches it off, so a previous layer's setting does not leak into this one.
        if(useCameraLook==2 && screen_w>0)
        {//draw to screen
            render.mIsDrawToScreenPlane=true;
            render.mScreenPlaneWidth=screen_w;
            render.mScreenPlaneHeight=screen_h;
        }
        else
        {
            render.mIsDrawToScreenPlane=false;
        }
    }

    /**
     * Standard-mode frame: physics, virtual-box setup, look, shadows, then a camera for the screen
     * or the FBO, then `drawStd1`, then compositing of the FBO, then the camera saved in
     * `oldcamera1` is restored.
     */
    public void drawStd() {
        if(!mIsPause && isPhysics!=0)
            checkCollide();

        EglRender render=g.getPlayer().getMcvRender();
        if(isNeedResetVBox() )
        {
            if(mInitVBoxState==0) {
                mInitVBoxState=1;
                LedSet.TLedSet set = new LedSet.TLedSet();
                set.AllLedWidth = (int) this.width;
                set.AllLedHeight = (int) this.height;
                g.getMcBoxMgr().initMC100(set,getMcv());
            }
        }
        else if(g.getPlayer().getLedSet().isWinSet() && (g.getMcBoxMgr().model_box==null
                || g.getMcBoxMgr().model_box.mcvwidth!=getMcv().m_mcvwidth
                || g.getMcBoxMgr().model_box.mcvheight!=getMcv().m_mcvheight
        )
        )
        {
            LedSet.TLedSet set = new LedSet.TLedSet();
            set.AllLedWidth = getMcv().m_mcvwidth;
            set.AllLedHeight = getMcv().m_mcvheight;
            g.getMcBoxMgr().initMC100(set,getMcv());
        }

        checkCameraLook();

        if(g.getPlayer().isMcBox1())
        {
            mRenderToScreen=false;
        }
        {
            int bSetShadow=shadowmode;        //;	Shadow mode
            render.mShadowMode=shadowmode;
            render.mShadowWeight=shadowweight;
            render.mShadowBias=shadow_bias;
            if(bSetShadow!=0 && render.mShadowWeight>0) {
                if(render.getShadowTexId()==0 ||  g.getFrameNo() % shadowstep ==0)
                    updateShadowMap();
            }
        }

        oldcamera1=render.getCamera();

        if(mRenderToScreen) {
            int canvas_width=render.getCanvasWidth();
            int canvas_height=render.getCanvasHeight();
            mCamera.setLook(mLook.eye,mLook.lookat);
            // Far plane at 2.5× the look length: a look length of 4 gives zfar 10, with near 0.05.
            float zfar=mLook.getLookLen()*2.5f;
            mCamera.initMatProject(render.getCanvasWidth(), render.getCanvasHeight(),
                    mLook.fov, 0, 0.05f, zfar);
            render.setCamera(mCamera);

            int clearcolor=0;
            if(this.backmode==1 || backmode==2 || backmode==4) {
                clearcolor=this.backcolor;
            }
            // A zero colour skips the clear, so modes other than 1, 2 and 4 draw over the existing
            // canvas.
            if(clearcolor!=0) {
                getCanvas().drawColor(null, clearcolor);
            }

        }
        else {
            // draw to fbo
            if(mFBO==null)
            {
                mFBO=new EglFBO();
            	// A zero-sized layer returns before the camera changes, so `oldcamera1` needs no
            	// restore. `mFBO` stays uninitialised, so later frames return at the `isInitFBO`
            	// check.
            	if(this.width==0 || this.height==0)
            		return;
                mFBO.initFBO((int)this.width, (int)this.height, true);
            }
            if(mFBO.isInitFBO()==false)
                return;
            oldoffset = mcv.getOffset();//Save the previous information
            if(mDrawOffset==null) mDrawOffset=new LedSet.TDrawOffset();
            // Reset to a neutral offset so children draw in the FBO's own coordinates; the
            // previous offset is restored after `endFBO`.
            mDrawOffset.init();
            mcv.setOffset(mDrawOffset);
            getCanvas().setClipRect(null);

            mFBO.beginFBO();
            float tmpwidth=this.width;
            float tmpheight=this.height;


            mCamera.setLook(mLook.eye,mLook.lookat);
            // FBO camera uses the layer size with fixed planes 0.01 to 100, unlike the screen
            // camera, whose far plane follows the look length.
            mCamera.initMatProject(this.width, this.height,
                    mLook.fov, 0, 0.01f, 100);
            render.setCamera(mCamera);


            int clearcolor=0;
            if(this.backmode==1 || backmode==2 || backmode==4) {
                clearcolor=this.backcolor;
            }
            EglRender.getColor4(clearcolor, vdef);
            GlWrapper.glClearColor(vdef[0], vdef[1], vdef[2], vdef[3]);
            GlWrapper.glClearDepthf(1.0f);  // 深度缓存设置为1.0f
            GlWrapper.glClear(16640);	// 清除颜色缓存和深度缓存 (GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT)
        }


        ///NOTE:camera is done
        drawStd1();

        if(mRenderToScreen==false) {
            mFBO.endFBO();
            mcv.setOffset(oldoffset);
            int fboTexId=mFBO.getFBOTexId();
            mSuv.set(0,1,1,0);

            // In cube mode with a projection target, the FBO image is projected onto look
            // `proj3d`−1; otherwise it is drawn into the layer rectangle.
            if(g.getPlayer().isMcBox()
                    &&proj3d>0 ) {
                McBoxMgr.McBoxLook proj3dLook = g.getMcBoxMgr().getLookInfo(proj3d-1);
                g.getMcBoxMgr().drawMcv3DProj(fboTexId,mSuv, 0,1, proj3dLook);
            }
            else {
                mRect.set(left,top,width,height);
                getCanvas().drawRect(fboTexId, mRect, mSuv, 3);
            }
        }

        render.setCamera(oldcamera1);
    }

    /**
     * Builds the camera-driven look. Server camera settings win over the layer's own eye and
     * lookat, and only the layer's values are rescaled by `vsize`. `mTestFace` is created once,
     * while the listener is registered on every call and forwards to whatever `mTestFace` holds.
     */
    void initTestFace() {
        if(mUserLook==null) {
            mUserLook=new McBoxMgr.McBoxLook();
        }
        mUserLook.fov=45;
        CameraSet cameraSet=g.getMcsvr().getCameraSet();
        if(cameraSet!=null && cameraSet.lookat!=null ) {
            mUserLook.lookat.set(cameraSet.lookat);
            mUserLook.eye.set(cameraSet.eye);
        }
        else {
            if(lookat!=null) {
                mUserLook.lookat.set(lookat);
            }
            if(eye!=null) {
                mUserLook.eye.set(eye);
            }
            if(vsize!=null) {
                McBoxMgr.resizePosByVSize(mUserLook.lookat, vsize, vpos);
                McBoxMgr.resizePosByVSize(mUserLook.eye, vsize, vpos);
            }
        }
        sa.ps("d9:[%d]init user look! look=%s", g.getFrameNo(), mUserLook.getRem());

        TGtPos cur_camera_pos=camera_pos;
        // The server camera position likewise replaces `camera_pos` when present.
        if(cameraSet!=null && cameraSet.camera_pos!=null ) {
            cur_camera_pos=cameraSet.camera_pos;
        }
        if(mTestFace==null)
            mTestFace=new TestFace(mUserLook, cur_camera_pos);

        g.getPlayer().setTestFaceListener(new TestFaceListener() {
            @Override
            public void onRecvTestFaceMsg(String pathname) {
                if (mTestFace != null) {
                    mTestFace.onRecvTestFaceInfo(pathname);
                }
            }

            public void onRecvTestInfo(int framewidth, int frameheight, int triggertype, TGtRect[] rectlist) {
                if (mTestFace != null)
                    mTestFace.onRecvTestInfo(framewidth, frameheight, triggertype, rectlist);
            }

            public boolean getSelectFaceRect(TGtRect rect)
            {
                // Reports false when no test face exists, leaving `rect` untouched.
                if(mTestFace==null) return false;
                rect.set(mTestFace.mSelectFace);
                return true;
            }
        });
    }

    interface TestFaceListener {
        void onRecvTestFaceMsg(String pathname);

        void onRecvTestInfo(int framewidth, int frameheight, int triggertype, TGtRect[] rectlist);

        boolean getSelectFaceRect(TGtRect selectRect);
    }

    enum TestFaceCmd{
        facePause,
        faceResume,
    }

    /**
     * Fills `mLook` once. With `lookat` set, `eye` must also be set because it is copied
     * unchecked. Without `lookat`, the eye sits on +z at the look length and looks at the origin
     * with fov 30.
     */
    void initLook() {
        if(useCameraLook!=0) {
            initTestFace();
            return;
        }

        if(lookat!=null)
        {
            mLook.lookat.set(lookat);
            mLook.eye.set(eye);
            if(vsize!=null) {
                McBoxMgr.resizePosByVSize(mLook.lookat, vsize, vpos);
                McBoxMgr.resizePosByVSize(mLook.eye, vsize, vpos);
            }
            if(fov==0) {
                if(g.getMcBoxMgr().model_box==null) {
                    mLook.fov=27f;
                }
                else {
                    int m_mcvheight2 = g.getMcBoxMgr().model_box.face_size3.height;
                    float vwidth=0;
                    float vheight=0;
                    // The automatic fov fits the virtual box: the layer size when "resetvbox" is
                    // tagged, otherwise the mcv size.
                    if(isNeedResetVBox()) {
                        vwidth=this.width;
                        vheight=this.height;
                    }
                    else{
                        vwidth=getMcv().m_mcvwidth;
                        vheight=getMcv().m_mcvheight;
                    }

                    mLook.fov = McBoxMgr.getBestFov(mLook, vwidth, vheight, 0);
                }
            }
            else {
                mLook.fov=fov;
            }
        }
        else {
            float lklen=looklen;
            // Derived length: 640×360 (also the defaults for 0) gives a diagonal of √539200 ≈
            // 734.3, and ×DP 4 ×0.001 ≈ 2.94.
            if(lklen==0) {
                float mcvwidth=getMcv().m_mcvwidth;
                float mcvheight=getMcv().m_mcvheight;
                if(mcvwidth==0) mcvwidth=640;
                if(mcvheight==0) mcvheight=360;
                float mcv_dia=(float)Math.sqrt(mcvwidth*mcvwidth+mcvheight*mcvheight);
                float dp=g.getPlayer().getLedSet().DP;
                if(dp==0) dp=4f;
                lklen=mcv_dia*dp*0.001f;
            }
            if(mLook==null) {
                mLook=new McBoxMgr.McBoxLook();
            }
            mLook.lookat.set(0,0,0);
            mLook.eye.set(0,0,lklen);
            mLook.fov=30;
        }
    }
    /**
     * Shared by the screen and FBO paths once the camera is in place: lights are set with depth
     * off, children are drawn through `drawobjlist`, and the entry offset is put back. Depth
     * testing is left disabled.
     */
    public void drawStd1() {

        EglRender render=g.getPlayer().getMcvRender();
        LedSet.TDrawOffset tmpoffset=mcv.getOffset();
        boolean isRenderToScreen=mRenderToScreen;
        {//draw 3d std

            getCanvas().setClipRect(null);
            render.setDisableZ(true);
            setLightSource();
            render.setDisableZ(false);
            drawobjlist();

            getCanvas().setClipRect(null);

            mcv.setOffset(tmpoffset);

            render.setZEnable(false);

        }
    }

     /**
      * Renders casting children into the shadow map from the sun position toward the sun target,
      * both rescaled by `vsize`. Each `draw()` between begin and end goes to the shadow pass.
      */
     void updateShadowMap() {
        // update shadow map,set update
        EglRender render=g.getPlayer().getMcvRender();
         render.setDisableZ(false);

        sm.beginGetP();
        TGtPos lightpos = sm.getP();
        TGtPos lightlook = sm.getP();
        if(sunpos==null)
            lightpos=new TGtPos(-1,1,-0.1f);
        else
            lightpos.set(sunpos);

        if(sunat==null)
            lightlook=new TGtPos(0,0,-0.1f);
        else
            lightlook.set(sunat);
        if(lightpos!=null && vsize!=null) {
            McBoxMgr.resizePosByVSize(lightpos, vsize, vpos);
            if(lightlook!=null)
                McBoxMgr.resizePosByVSize(lightlook, vsize, vpos);
        }
        sm.endGetP();
        render.beginUpdateShadowMap(lightpos, lightlook, null);
        for (int objno = 0; objno < objlist.size(); objno++) {
            McvObj adobj=objlist.get(objno);
            if(adobj.visible==1)
            {
                if(adobj.objtype.equals("Mc3DBox"))
                {
                    // Box children cast by default and opt out with "noshadow" or "nocastshadow".
                    if(adobj.stag.indexOf("noshadow")>=0
                            || adobj.stag.indexOf("nocastshadow")>=0
                    ) continue;
                    adobj.draw();
                }
                else {
                    // Other children must opt in. The extra "nocastshadow" test is needed because
                    // "castshadow" is a substring of it.
                    if(adobj.isshadow==1 ||(adobj.stag.indexOf("castshadow")>=0 && adobj.stag.indexOf("nocastshadow")<0))
                        adobj.draw();
                }
            }
        }
        render.endUpdateShadowMap();
        // end shadow map
    }
    public void refreshVolume() {
        for(int i=0;i<objlist.size();i++) {
            objlist.get(i).refreshVolume();
        }
    }

    /**
     * Only 3D frames (type 3) drive the layer. A missing or not-ready frame hides the layer, and
     * `mIsAniPos` is cleared each call, so the world transform is applied only on frames that move
     * in 3D.
     */
    public void updateFrameAni(FrameAni frameAni)
    {
        super.updateFrameAni(frameAni);

        if(frameAni.frametype!=3) return ;

        frameAni.mIsAniHide=false;
        Mcv3DFrame frame = (Mcv3DFrame)frameAni.getCurFrame();
        if(frame==null || frameAni.isFrameOk==0) {
            frameAni.mIsAniHide=true;
            return ;
        }
        mIsAniPos=false;
        frameAni.mIsAniHide=!frame.visible;
        if(frameAni.isMove3D()) {
            mIsAniPos=true;
            if(frameAni.isPos3()) {
                mPos.set(frame.pos);
                // The animation's vertical offset is added on top of the frame's own y.
                if(frameAni.dy!=0) {
                    mPos.y+=frameAni.dy;
                }
            }
            if(frameAni.isScale3()) {
                mScale.set(frame.scale);
            }
            if(frameAni.isMsize()) {
                mIsAniMsize=true;
                mAniMsize=frame.scalex;
            }
            else {
                mIsAniMsize=false;
            }
            if(frameAni.isRot3()) {
                mRot.set(frame.rot);
            }
        }
        Mcv3DFrame frame1 = (Mcv3DFrame)frameAni.getCurFrame1();
        Mcv3DFrame frame2=(Mcv3DFrame)frameAni.getCurFrame1();
        // Blur blends the frame values linearly: blur = (1−w)·first + w·second.
        float weight=frameAni.getCurFrameBlendWeight();
        if(frame1!=null){
            if(frame1.spara.length()>0)
            {
                if(blurmode>0 && frame1.spara.indexOf("blur")>=0) {
                    blur=(1-weight)*UDPHelper.getFloat(frame1.spara, "blur")
                            +weight*UDPHelper.getFloat(frame2.spara, "blur");
                }
            }
        }
    }

    /**
     * Multiplies into `matriex` a transform mapping virtual-box coordinates onto the current
     * physical box: move `mBasePos` to the origin, scale, move it back to its scaled place, then
     * shift. Nothing changes when `vsize` is null or the box size is unavailable.
     */
    void checkVBox1(float[] matriex,TGtPos mBasePos,boolean bEye,McvLayoutPara layoutPara) {
        if(vsize==null)
            return;

        boolean checkone=true;


        sm.beginGetP();
        try {
            TGtPos tmpsize=sm.getP();
            TGtPos tmppos=sm.getP();
            TGtPos curbasepos=sm.getP();
            TGtPos curscale=sm.getP();
            TGtPos curmove=sm.getP();


            if(g.getMcBoxMgr().getCurBoxSize(tmpsize, tmppos) ==false)
                return ;
            // For the eye, scale stays 1 and only the base point is stretched by box/virtual size,
            // then shifted by (−size.x, 0, −size.z).
            if(bEye) {
//			camera pos 100% inner
                curbasepos.set(tmpsize.x/vsize.x, tmpsize.y/vsize.y, tmpsize.z/vsize.z);
                curscale.set(1,1,1);
                curmove.set(-tmpsize.x,0,-tmpsize.z);
            }
            else {
                // Per-axis ratios: box (2,1,2) with `vsize` (4,4,4) gives (0.5, 0.25, 0.5).
                curscale.set(tmpsize.x/vsize.x, tmpsize.y/vsize.y, tmpsize.z/vsize.z);
                // Only a scale tag containing "fill" keeps the per-axis ratios. An empty tag or
                // any other tag collapses them to one uniform factor from `getNewScale`.
                if(layoutPara==null || layoutPara.scaletag.length()==0)
                {
                    checkone=false;
                }
                else {
                    if(layoutPara.scaletag.indexOf("fill")<0) {
                        float scalexyz=McBoxMgr.getNewScale(layoutPara.scaletag,curscale.x,curscale.y,curscale.z);
                        curscale.set(scalexyz,scalexyz,scalexyz);
                        checkone=false;
                    }
                }
                curbasepos.set(curscale);
                curmove.set(vpos);
                curmove.mul(curscale);
                curmove.add(tmppos);
            }


            sm.matTransInit(mVBoxMat, -mBasePos.x, -mBasePos.y, -mBasePos.z);
            if(checkone) {
                sm.matScale(mVBoxMat, curscale.x, curscale.y, curscale.z);
            }
            else {
                String scaletype=layoutPara==null?null:layoutPara.scaletag;
                float scale=McBoxMgr.getNewScale(scaletype,curscale.x,curscale.y,curscale.z);
                sm.matScale(mVBoxMat, scale,scale,scale);
            }
            sm.matTranslate(mVBoxMat, mBasePos.x*curbasepos.x, mBasePos.y*curbasepos.y, mBasePos.z*curbasepos.z);
            sm.matTranslate(mVBoxMat, curmove.x, curmove.y, curmove.z);
            sm.matMulLeft(matriex, mVBoxMat);

        }finally {
            sm.endGetP();
        }
    }


    /**
     * Together with `drawToMcBox`, lets a child step out of the cube-face target to draw in the
     * standard render and then return. The offset and depth state are swapped to match each side.
     */
    void drawToStd() {
        //		draw to std render
        if(mInDrawToMcBoxMcv==false) return ;
        g.getMcBoxMgr().pauseDrawToMcv();


        mcv.setOffset(oldoffset);
        EglRender render=g.getPlayer().getMcvRender();

        render.setDisableZ(true);
        render.setZEnable(false);
    }

    void drawToMcBox() {
//		draw to mcbox render
        mInDrawToMcBoxMcv=true;
        mcv.setOffset(mDrawOffset);
        EglRender render=g.getPlayer().getMcvRender();

        render.setDisableZ(false);
        g.getMcBoxMgr().resumeDrawToMcv();
    }
    void drawobjlist()
    {
        for(int objno=0;objno<objlist.size();objno++)
        {
            drawobj(objlist.get(objno));
        }
    }
    /**
     * Draws one child with its brightness and rotation direction, resetting both afterwards.
     * `checkHide` runs before `isHide` so the hide state is current.
     */
    void drawobj(McvObj obj)
    {
        if(obj==null) return ;
        obj.checkHide();
        if(obj.isHide()) return ;
        if(obj.visible!=1) return ;
        // Horizontal wrap-around: the child is drawn at its place and, when it has moved from
        // `left0` or has animations, also one mcv width to each side so it reappears across the
        // edge.
        if(obj.tilering!=0) {
            float mcvwidth=getMcv().m_mcvwidth;
            if(obj.left!=obj.left0 || obj.anilist.size()>0) {
                drawobj(obj,-mcvwidth, 0);//left
            }
            drawobj(obj, 0, 0);//center
            if(obj.left!=obj.left0 || obj.anilist.size()>0) {
                drawobj(obj, mcvwidth, 0);//right
            }
            if(obj.anilist!=null)
            {
                for(int aptno=0;aptno<obj.anilist.size();aptno++) {
                    FrameAni ap=obj.anilist.get(aptno);
                    ap.dleft=0;
                    ap.dtop=0;
                }
            }
        }
        else {
            // Grid tiling. Tile counts below 1 become 1, and tile size defaults to the mcv size
            // divided by the count, e.g. 1920/3 = 640.
            if(obj.tilex>1 || obj.tiley>1 || obj.tilemodex!=0 || obj.tilemodey!=0) {
                float oleft=obj.left;
                float otop=obj.top;
                int tilex=obj.tilex;
                int tiley=obj.tiley;
                if(tilex<1) tilex=1;
                if(tiley<1) tiley=1;
                int tilew=obj.tilew;
                if(tilew==0) tilew=getMcv().m_mcvwidth/tilex;
                int tileh=obj.tileh;
                if(tileh==0) tileh=getMcv().m_mcvheight/tiley;

                for(int y=0;y<tiley;y++)
                {
                    for(int x=0;x<tilex;x++)
                    {
                        float dleft,dtop;
                        // With a tile rectangle, tile positions are absolute from its corner, and
                        // tiles starting past its right or bottom edge are skipped. Otherwise they
                        // are offsets from the child's own position.
                        if(obj.tilerect!=null) {

                            float left=obj.tilerect.left+x*tilew;
                            float top=obj.tilerect.top+y*tileh;
                            if((left)>obj.tilerect.right
                                    || (top)>obj.tilerect.bottom) continue;

                            dleft=left;
                            dtop=top;
                            obj.left=left;
                            obj.top=top;
                        }
                        else {
                            dleft=x*tilew;
                            dtop=y*tileh;
                            obj.left=oleft+dleft;
                            obj.top=otop+dtop;
                        }


                        if(obj.anilist!=null)
                        {
                            for(int aptno=0;aptno<obj.anilist.size();aptno++) {
                                FrameAni ap=obj.anilist.get(aptno);
                                ap.dleft=dleft;
                                ap.dtop=dtop;
                            }
                        }
                        obj.tilenox=x;
                        obj.tilenoy=y;
                        obj.onMove();

                        getCanvas().setTilemodex(obj.tilemodex);
                        getCanvas().setTilemodey(obj.tilemodey);
                        getCanvas().setTilenox(obj.tilenox);
                        getCanvas().setTilenoy(obj.tilenoy);

                        getCanvas().setRotAngleDir(obj.angledir);
                        g.getPlayer().getMcvRender().setBrightWeight(obj.brightWeight);
                        obj.draw();
                        getCanvas().setRotAngleDir(0);

                        getCanvas().setTilemodex(0);
                        getCanvas().setTilemodey(0);
                        obj.drawBorder();
                        g.getPlayer().getMcvRender().setBrightWeight(1.0f);
                    }
                }
                // The original position and animation offsets are restored and `onMove` recomputes
                // the geometry, so the tiling leaves no trace on the child.
                obj.left=oleft;
                obj.top=otop;

                if(obj.anilist!=null)
                {
                    for(int aptno=0;aptno<obj.anilist.size();aptno++) {
                        FrameAni ap=obj.anilist.get(aptno);
                        ap.dleft=0;
                        ap.dtop=0;
                    }
                }
                obj.onMove();
            }
            else
            {
                getCanvas().setRotAngleDir(obj.angledir);
                g.getPlayer().getMcvRender().setBrightWeight(obj.brightWeight);
                obj.draw();
                obj.drawBorder();
                g.getPlayer().getMcvRender().setBrightWeight(1.0f);
                getCanvas().setRotAngleDir(0);
            }
        }

    }
    /**
     * Draws the child shifted by (dx, dy) and restores it. `onMove` runs before drawing and again
     * after the restore, so derived geometry matches first the shifted and then the original
     * position.
     */
    void drawobj(McvObj obj,float dx,float dy) {
        float oldleft=obj.left;
        float oldtop=obj.top;

        obj.left=oldleft+dx;
        obj.top=oldtop+dy;
        if(obj.anilist!=null)
        {
            for(int aptno=0;aptno<obj.anilist.size();aptno++) {
                FrameAni ap=obj.anilist.get(aptno);
                ap.dleft=dx;
                ap.dtop=dy;
            }
        }
        obj.mTiledx=dx;
        obj.mTiledy=dy;
        obj.onMove();

        obj.draw();
        obj.drawBorder();


        getCanvas().setRotAngleDir(0);

        obj.left=oldleft;
        obj.top=oldtop;
        obj.mTiledx=0;
        obj.mTiledy=0;


        obj.onMove();
    }

}

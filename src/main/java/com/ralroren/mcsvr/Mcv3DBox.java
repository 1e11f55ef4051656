/*
 * Plays a list of 3D mesh items inside one page object, showing one item at a time or blending two
 * of them. update() drives the timing: it applies a queued item index, steps the current mesh's
 * own animation, and once the item's play time has run out it queues the next item, ends play or
 * hides the box. showitem and initSrc load each item's mesh, textures, environment map and
 * texture-pack animations the first time that item is shown. draw and draw1 set up lighting and
 * then call drawMesh, which builds a world matrix from the item's sizing fields and the animated
 * pose, renders the mesh with this box's own camera into an offscreen target, and composites the
 * result into the box rectangle or onto projected box faces. Frame animations (updateFrameAni),
 * paths and direction tracking write the shared pose fields mPos, mRot, mScale and the mIsAni
 * flags, and drawMesh reads them in the same draw.
 */
package com.ralroren.mcsvr;

import java.util.ArrayList;
import java.util.List;

/**
 * Three indices track items: curitemno is the item being drawn (-1 for none), nextitemno is the
 * item to switch to on the next update, and mLeaveNextNo is an item waiting for the current item's
 * leave animation to finish.
 */
public class Mcv3DBox extends McvObj {
    public static final float M3D_DEFPADDIND = 0.75f;
    /**
     * Only tags the object type. Items are added later through newItem, and nothing is loaded
     * until an item is shown.
     */
    public Mcv3DBox(McvPage page0, int no0)
    {
        super(page0, no0);
        objtype = "Mc3DBox";
    }
    /**
     * Runs once per tick before drawing, and the order of its steps matters. A queued item index
     * is applied first, so the rest of the pass already times the new item. The current mesh is
     * then stepped by the page's elapsed ticks. Finally the item's play time decides whether to
     * move on.
     */
    @Override
    public void update()
    {
        // With no items at all, the box reports play end once playtime seconds have passed since
        // the object started. playtime is in seconds, hence the factor 1000 against millisecond
        // ticks.
        if (meshlist.size() == 0 && getCurTick() - objStartTick > playtime*1000) {
            setPlayEnd(true);
        }
        // Resetting the request to -1 keeps the same index from being started again on the next
        // tick.
        if (nextitemno >= 0) {
            startItem(nextitemno);
            setNextItemno(-1);
        }

        // While updateItemMode is nonzero, the rest is skipped: the mesh animation is not stepped
        // and no automatic switch happens.
        if (updateItemMode != 0) return;
        if (curitemno >= 0) {
            Mcv3DItem item = meshlist.get(curitemno);
            // The mesh's own animation advances by the page's elapsed tick count, truncated to
            // int.
            int nElapseTick = (int) parentPage.getElapseTick();
            if (item.mesh != null) {
                item.mesh.update(nElapseTick);
            }
        }

        long nCurTick = getTickCount();
        long elapse = nCurTick - beginItemTick;
        // Play time falls back in three steps: the item's playtime, then the box's playtime, then
        // 5 seconds. Example: item 0 and box 15 give 15, so the switch logic runs once elapse
        // exceeds 15000 ms.
        float playTime1 = curitemno>=0&&curitemno<meshlist.size()? meshlist.get(curitemno).playtime : 0.0f;
        if (playTime1 == 0) playTime1 = playtime;
        if ( playTime1 == 0 ) playTime1 = 5;
        boolean isShowNext = false;
        if (elapse > playTime1*1000) {
            // A lone item that does not repeat hides itself when its time is up, unless the page
            // has reached its end, in which case it stays visible.
            if (meshlist.size()==1 && !mIsRepeat && !isAtPageEnd()) {
                setHide(true);
            }
            // With several items, the next one is always shown. With one item or none, play end is
            // reported here, and the switch code below runs only when that single item has a
            // texture-pack animation (tsinfo).
            if (meshlist.size() > 1) {
                isShowNext = true;
            }
            else {
                isShowNext = meshlist.size() == 1 && meshlist.get(0).tsinfo != null;
                if ( !isPlayEnd() ) {
                    setPlayEnd(true);
                }
            }
        }
        // No switch is queued while a leave animation is pending (mLeaveNextNo >= 0). Without this
        // check, the timer, which fires on every tick after expiry, would keep requesting changes.
        if ( isShowNext && !g.ismemberSame() && mLeaveNextNo < 0) {
            sa.ps("show next=%d", curitemno + 1);
            // Past the last item, play end is set; a repeating box queues item 0, and any other
            // box hides unless the page is at its end.
            if (curitemno + 1 >= meshlist.size()) {
                sa.ps("%s set playend", Name);
                setPlayEnd(true);
                if (this.mIsRepeat) {
                    setNextItemno(0);
                } else {
                    boolean isPageEnd = isAtPageEnd();
                    if (isPageEnd) {

                    } else {
                        setHide(true);
                    }
                }
            } else {
                // Queues the following item. setNextItemno may first route it through the current
                // item's leave animation.
                setNextItemno(curitemno + 1);
            }
        }
    }
    /**
     * Per-item animation mode, read by updateframe and drawMesh. m3AniRotY spins the model about Y
     * by move_para1. m3AniEyeRotY hands the same value to the renderer as an eye angle.
     * m3dAniMoveU uses move_para1 as a scrolling texture u offset.
     */
    public enum M3DBoxAni {
        m3AniNull,
        m3AniRotY,
        m3AniEyeRotY, //fix and eye rot
        m3dAniMoveU, //move u
    };
    /**
     * getDrawModeByAniMode derives a default from the animation mode. With m3drawCube, initSrc1
     * loads the environment map as a cube texture and drawMesh renders with texture stage 3.
     */
    public enum M3dDrawMode {
        m3drawAuto,
        m3drawColor,
        m3drawCube,
        m3drawReflect2D,
    }
    /**
     * Camera choice in updateCamera. McvCamera follows the box manager's current look. Custom and
     * CustomXZ use eye and at. Normal and NormalXZ place the camera on the +Z axis at a distance
     * that fits the mesh into the box.
     */
    enum MeshLookMode
    {
        emLookByMcvCamera,
        emLookByCustom,
        emLookByNormal,
        emLookByNormalXZ,
        emLookByCustomXZ,
    }
    public MeshLookMode lookmode = MeshLookMode.emLookByMcvCamera;
    /**
     * Custom camera position and target, used by the Custom look modes and by frame animations
     * with lookmode 1. drawMesh passes copies (t_eye, t_at) to updateCamera, so the McvCamera
     * branch, which overwrites its eye argument, leaves these fields unchanged.
     */
    public TGtPos eye = new TGtPos(0.0f, 0.0f, 1.5f);
    public TGtPos at = new TGtPos(0.0f, 0.0f, 0.0f);
    /**
     * Field of view in degrees. 0 means 45 when the camera is first created and in the proj3d
     * branch. Without proj3d, McvCamera mode takes the render camera's fov instead.
     */
    public float fov = 0;
    /**
     * Extra translation added to every item's start position in drawMesh; null adds nothing.
     */
    public TGtPos dmove = null;
    /**
     * In seconds. Used for items whose own playtime is 0, and for play-end timing when the list is
     * empty or in blend mode.
     */
    public float playtime = 15;
    /**
     * Name of a video box on the same page, resolved in onAfterLoaded. Its output texture and
     * outTexIndex are handed to the renderer in rendermesh.
     */
    public String outVideoBox = "";
    McvVideoBox outVideo;
    public int outTexIndex = 0;
    /**
     * A value of 1 or 2 makes initMatWorld build matWorld2, which rendermesh multiplies onto every
     * world matrix. Other values leave matWorld2 as it was.
     */
    public int matWorldMode = 0;
    /**
     * A value of 1 enables the water pass. draw1 loads item.waterAreaFile as a texture and calls
     * drawWater, createTxt3D asks Txt3D to write a water area image, and onUpload lists the water
     * textures.
     */
    public int waterMode = 0;
    /**
     * In mode 1, showitem loads nothing and draw1 hands over to drawBlendMesh, which loads both of
     * its items itself.
     */
    public int meshUseMode = 0; //0,simple Mode; 1, blend mesh
    public int meshBlendItemIndex10 = -1;
    public int meshBlendItemIndex20 = -1;
    public float meshBlendWeight0= 0.0f;

    /**
     * Name of another Mcv3DBox on the page. When it is found, this box copies that box's
     * first-item scale, and checkVBox uses that box's layer mapping.
     */
    public String root3dbox = "";
    /**
     * Extra output window. When outlist is set, draw1 renders the current item once per entry,
     * each with its own rectangle, look mode and eye/at, instead of once in the box rectangle.
     */
    public static class OutWindow
    {
        TGtRect outrect;
        MeshLookMode lookmode;
        TGtPos eye, at;
    }
    /**
     * When null, only the box rectangle is drawn.
     */
    public ArrayList<OutWindow> outlist ;

    public enum M3DTxtPosMode {
        emTxtPosNull,
        emTxtPosLeftTop,
        emTxtPos3D,
    }
    /**
     * Page-space area that the water line quads are scaled into: their unit coordinates are
     * multiplied by the width and height and moved by left and top. drawWater does nothing while
     * this is null.
     */
    public TGtRect waterArea;
    public float maxheight, maxwidth;
    /**
     * Per-character animation for text groups, applied by updateTxtGroupAni from the play frame
     * count.
     */
    public enum M3DTxtAni {
        aniT3dNull,
        aniT3dWaveY,
        aniT3dWaveZ,
        aniT3dRotY,
        aniT3dRotX,
        aniT3dWaveDepth,
    }
    /**
     * Kind of environment texture; getTexPather uses it to choose the media subfolder.
     */
    public enum M3DTexType {
        emTexNull,
        emTexReflect,
        emTexEnvCube2,
        emTexEnvCube3,
    }
    /**
     * Returns the media subfolder path, with a trailing slash, for an environment texture type.
     * emTexNull or any other value gives null.
     */
    public static String getTexPather(M3DTexType fmt)
    {
        String ms = McFileUtils.getMediaPath();
        if ( fmt == M3DTexType.emTexReflect ) {
            return ms + "/m3dref/";
        }
        else if ( fmt == M3DTexType.emTexEnvCube2 ) {
            return ms + "/m2dstyle/";
        }
        else if ( fmt == M3DTexType.emTexEnvCube3 ) {
            return ms + "/m3dstyle/";
        }
        return null;
    }
    /**
     * Blend pair and weight for meshUseMode 1. They are written by updateFrameAni from a frame's
     * meshBlendIndex and read by drawBlendMesh. An index 1 below 0 disables blending; an index 2
     * below 0 means the item after index 1.
     */
    protected int meshBlendItemIndex1 = -1;
    protected int meshBlendItemIndex2 = -1;
    protected float meshBlendWeight= 0.0f;
    /**
     * Items in play order. curitemno, nextitemno, mLeaveNextNo and the blend indices all index
     * into this list.
     */
    public List<Mcv3DItem> meshlist = new ArrayList<Mcv3DItem>();
    /**
     * When true, drawMesh renders into whatever target is already bound. It then skips its own
     * FBO, the camera update and the compositing step.
     */
    public boolean mIsDrawToScene = false;
    /**
     * Set by setObjPos3D and never cleared in this class. Once set, drawMesh adds mPos to the item
     * position on every draw, even without a frame animation.
     */
    private boolean mIsCollidePos = false;
    /**
     * Tells drawMesh to apply mPos, mRot and mScale. draw clears it before draw1 when there is no
     * animation list; paths, direction tracking and updateFrameAni set it again.
     */
    private boolean mIsAniPos = false;
    /**
     * Set by frame animations with lookmode 1. updateCamera then looks from eye to at and skips
     * all look-mode logic.
     */
    private boolean mIsAniCamera = false;
    /**
     * Animated pose: position, per-axis scale and Euler rotation, in the same angle units as
     * move_para1. Filled by frame animations, paths and direction tracking.
     */
    TGtPos mPos = new TGtPos();
    TGtPos mScale = new TGtPos(1,1,1);
    TGtPos mRot = new TGtPos();
    /**
     * Optional extra rotation by mRotAngle about this axis, applied after the Euler rotations;
     * null skips it.
     */
    TGtPos mRotAxis = null;
    float mRotAngle = 0;
    /**
     * Last item position used by updateDir to measure travel. Null, or the state emNull, restarts
     * tracking.
     */
    TGtPos mLastCalcDirPos = null;
    /**
     * Optional matrix that rendermesh multiplies on the left of every item's world matrix; built
     * by initMatWorld.
     */
    protected float[] matWorld2 = null;
    /**
     * Item index to switch to at the start of the next update, or -1 for none. It is written by
     * setNextItemno and by the leave branches of drawts1 and drawts2.
     */
    int nextitemno = -1;

    /**
     * Offscreen target for drawMesh. It is created on first use with that draw's size, is not
     * resized afterwards, and is freed in release.
     */
    EglFBO mFBO;
    /**
     * Eight corner points of the mesh bounds, allocated once and reused by calcAutoSizeFk.
     */
    TGtPos[] mTmpBounds;
    M3DWater1 mWater1;
    TGtPos vSunDir = new TGtPos();
    /**
     * Scratch uv rectangle. drawMesh sets it to the scroll range for m3dAniMoveU, then to a
     * v-flipped full rectangle for compositing, and drawts1 and drawts2 pass it on to the
     * texture-pack draw.
     */
    TGtRect suv = new TGtRect();
    /**
     * Rectangle of the current draw. drawMesh sets it to the width-rounded size it rendered at.
     */
    TGtRect m_rt = new TGtRect();
    /**
     * Model name last seen from the box manager. When it changes, every item is marked to
     * recompute its auto-size zoom.
     */
    private String lastboxmodel = "";
    boolean mIsObjAni = false;
    int testtex = 0;
    long mPlayFrameCount = 0;
    /**
     * Filled by getCurBoxSize in drawMesh. boxsize.y feeds the panorama-shell scaling.
     */
    TGtPos boxsize = new TGtPos();
    TGtPos boxtrans = new TGtPos();
    /**
     * Scratch world matrix for text-group characters and for the matWorld2 product, so the
     * caller's matrix is not modified.
     */
    private float[] mt1 = new float[16];
    TGtRect mTmpRect1 = new TGtRect();
    TGtPos mTmpPos1 = new TGtPos();
    TGtPos mTmpPos2 = new TGtPos();
    TGtPos mTmpPos3 = new TGtPos();
    TGtPos mTmpPos4 = new TGtPos();
    TGtPos mTmpPos5 = new TGtPos();
    float mTmpValue1 = 0;
    /**
     * Size factor from frame animations with isMsize. It multiplies msize, or, for items without
     * msize, multiplies the final scale once, after which the flag is cleared until the next
     * animation update.
     */
    boolean mIsAniMsize = false;
    float mAniMsize = 1.0f;
    /**
     * Direction tracking for path_binddir 3. updateFrameAni stores the move between two key frames
     * here, and updateDir turns that move into a Y rotation.
     */
    boolean mIsAniDir = false;
    TGtPos mAniMoveTrans = new TGtPos();
    /**
     * Item waiting for the current item's leave animation (-1 for none), and the frame number at
     * which that animation started.
     */
    int mLeaveNextNo = -1;
    long mLeaveBeginFrameNo = 0;
    float[] m2 = new float[16];
    /**
     * Texture parameter string held until the mesh is loaded. initSrc applies it after a
     * successful load and clears it.
     */
    String mDelaySetTex = null;

    /**
     * Resets the box for playing: no current item, and a zero rotation or scroll offset, before
     * item 0 is requested. m_isStarted is set only after leaveStart. The world matrix is rebuilt
     * because matWorldMode may have changed. For physics objects, move_v gets its own copy of v0's
     * values.
     */
    @Override
    public boolean start()
    {
        enterStart();
        curitemno = -1;
        move_para1 = 0;
        start(0, 0, 0);
        leaveStart();
        m_isStarted = true;

        initMatWorld();

        if ( isPhysics != 0 && v0 != null) {
            move_v = new TGtPos();
            move_v.set(v0);
        }
        return true;
    }
    /**
     * Mode 1 passes a -45 step about Y, an angle from atan(1.4142) about X, a factor of 2 on every
     * axis and 0.866 on Y. Mode 2 keeps only the factor 2 and the 0.866 Y step. Other modes leave
     * matWorld2 as it was, which is null by default.
     */
    void initMatWorld()
    {
        if ( matWorldMode == 1 ) {
            if ( matWorld2 == null ) {
                matWorld2 = new float[16];
            }
            sm.matIdentiy(matWorld2);
            sm.matRotate(matWorld2, -45, 0,1,0);
            float a = (float)Math.atan(1.4142);
            a = sm.r2a(a);
            sm.matRotate(matWorld2, a, 1, 0, 0);
            sm.matScale(matWorld2, 2,2,2);
            sm.matTranslate(matWorld2, 0, 0.866f, 0);
        }
        if ( matWorldMode == 2 ) {
            if ( matWorld2 == null ) {
                matWorld2 = new float[16];
            }
            sm.matIdentiy(matWorld2);
            sm.matScale(matWorld2, 2,2,2);
            sm.matTranslate(matWorld2, 0, 0.866f, 0);
        }

    }
    /**
     * Any pending leave switch is cancelled first. In the draw thread the item is shown at once,
     * with delay used as the start frame offset. Elsewhere, curitemno becomes -1 and the index is
     * left for update to start. substartPos is not used here.
     */
    @Override
    public boolean start(int itemno0, int substartPos, long delay)
    {
        mLeaveNextNo = -1;
        if ( g.isInDrawThread() )  {
            showitem(itemno0, delay);
        }
        else {
            curitemno = -1;
            setNextItemno(itemno0);
        }
        return true;
    }
    float move_para1 = 0.0f;
    float sun_anglez = 0.0f;
    Mcv3DBox mRoot3DBox = null;

    /**
     * Makes itemno0 current and restarts its timers. Out-of-range indices fail. A repeated call
     * for the same item within 100 ms returns early; in edit mode curitemno is set before that
     * check, so only the 100 ms window decides. The start tick comes from the page's current tick
     * in edit mode, and from now plus the begin delay in play. beginItemFrameNo is moved back by
     * substartPos frames, which shifts texture-pack animations and the play frame count. Only
     * meshUseMode 0 loads the item here.
     */
    @Override
    public boolean showitem(int itemno0, long substartPos)
    {

        if ( meshlist == null  )  return false;

        if ( itemno0 < 0 || itemno0 >= meshlist.size() ) return false;
        if ( g.isInEdit() ) {
            curitemno = itemno0;
        }


        long curTick1 = getTickCount();

        if ( curitemno == itemno0 && curTick1 - beginItemTick < 100 ) return true;


        if ( g.isInEdit() ) {
            beginItemTick = getBeginItemTickByCurTick(parentPage.getCurTick());
        }
        else {
            beginItemTick = curTick1 + getBegintick();
        }

        sa.dbg("[%d]d9:m3dbox showitem1: itemno=%d", g.getFrameNo(), itemno0);
        curitemno = itemno0;
        mDirAngleState = McvObj.DirAngleState.emNull;
        beginItemFrameNo = g.getFrameNo() - substartPos;
        if ( meshUseMode == 0 ) {
            initSrc( meshlist.get(curitemno));
        }
        return true;
    }

    /**
     * Loads an item at most once. loadstate 0 means not tried, 1 means loaded and 3 means failed,
     * and a failed item is not retried. A pending setTex request is applied right after a
     * successful load; setTex works on curitemno, which showitem has already pointed at this item.
     * movestate is reset on every call, which restarts the move animation in checkAniPara.
     */
    boolean initSrc(Mcv3DItem item)
    {
        if (item.loadstate == 0) {
            boolean r = initSrc1(item);
            if ( r && mDelaySetTex != null ) {
                setTex(mDelaySetTex);
                mDelaySetTex = null;
            }
            item.loadstate = r?1:3;
        }
        item.movestate = 0;
        return item.loadstate==1;
    }
    /**
     * Turns flags in the item's option string into mesh load options, so it must run before load.
     * The tests are plain substring checks. When both align keys are present, AlignCenter is
     * passed last.
     */
    void setLoadPara(McvMesh mesh, String ex)
    {
        if ( ex.indexOf("FlipNormal") >= 0 ) {
            mesh.setLoadFlipNormal();
        }
        if ( ex.indexOf("AlignGround;") >= 0 ) {
            mesh.setLoadAlign(2);
        }
        if ( ex.indexOf("AlignCenter;") >= 0 ) {
            mesh.setLoadAlign(1);
        }
    }
    /**
     * A skin mesh holds one mesh per container, and each container gets the same texture
     * assignment. A plain mesh is handled directly.
     */
    void loadMeshTexture(Mcv3DItem item, String meshfile)
    {
        if ( item.mesh == null ) return ;
        if (item.mesh.isSkinMesh()) {
            McvSkinMesh skinMesh = (McvSkinMesh)item.mesh;
            for ( int i = 0; i < skinMesh.mContainers.size(); i++ ) {
                loadMeshTexture(skinMesh.mContainers.get(i).mesh, item, meshfile);
            }
        }
        else {
            loadMeshTexture(item.mesh, item, meshfile);
        }
    }
    /**
     * Texture sources are tried in order. First comes item.texfile. If that is empty and the item
     * has colormode 2 with srcinfotype 2, the item's source file is used when it exists. Otherwise
     * each material's own texture file is used. A '|' list gives one texture per material, while a
     * single name becomes item.texid instead. Finally, any material still without a texture gets a
     * 32x32 texture of its diffuse color.
     */
    private void loadMeshTexture(McvMesh mesh, Mcv3DItem item, String meshfile)
    {

        if ( meshfile == null ) {
            meshfile = item.getMeshFile();
        }
        String texs = item.texfile;
        String oldtexfile = item.oldtexfile;
        if ( texs.length() == 0 &&
                item.colormode == 2 && item.srcinfotype == 2 ) {
            String a = item.getSrcFileBySrcInfo();
            if ( McFileUtils.IsExists(a) ) {
                texs = a;
            }
        }
        if (texs.length() > 0) {
            // indexOf must be above 0, so a list that starts with '|' is treated as one name.
            if (texs.indexOf('|') > 0 && mesh !=null && mesh.mtrls != null) {

                String[] tarr = texs.split("\\|");
                mesh.textures = new int[mesh.mtrls.length];
                // Example: oldtexfile "a.png|b.png" and texfile "c.png|d.png". A material whose
                // texfile is "b.png" finds old index 1 and loads d.png. A material missing from
                // the old list keeps 0 and is given a color texture below.
                if (oldtexfile != null && oldtexfile.length() != 0) {
                    // map each material's old texture name to the new list by position
                    String[] oldtarr = oldtexfile.split("\\|");
                    for (int i = 0; i < mesh.mtrls.length; i++) {
                        String a = mesh.mtrls[i].texfile;
                        int oldindex = -1;
                        for (int j = 0; j < oldtarr.length; j++) {
                            if (oldtarr[j].equals(a)) {
                                oldindex = j;
                                break;
                            }
                        }
                        if (oldindex >= 0 && oldindex < tarr.length) {
                            String texfile2 = getMediaFile(tarr[oldindex], getMcv().getDir());
                            mesh.textures[i] = loadTex(texfile2);
                        }
                    }
                }
                else {
                    // Without an old list, the i-th name goes to the i-th material, and any extra
                    // materials get nothing here.
                    for (int i = 0; i < mesh.mtrls.length; i++) {
                        if (i < tarr.length) {
                            String texfile2 = getMediaFile(tarr[i], getMcv().getDir());
                            mesh.textures[i] = loadTex(texfile2);
                        }
                    }
                }
            } else {
                // A single texture is stored on the item rather than in mesh.textures.
                item.texid = loadTex(getMediaFile(texs, getMcv().getDir()));
            }
        }
        else if ( mesh != null && mesh.mtrls != null ) {
            if (item.isShareMesh && mesh.textures !=null && mesh.textures[0] != 0) {
                // shared mesh already has its textures
            } else {

                mesh.textures = new int[mesh.mtrls.length];
                // Material textures are looked up in the mesh file's folder, or in the mcv folder
                // when meshfile has no folder part.
                String path = McFileUtils.pather(McFileUtils.GetFilePath(meshfile));
                if ( path.length() == 0 ) {
                    path = getMcv().getDir();
                }
                for (int i = 0; i < mesh.mtrls.length; i++) {
                    String texfile2 = getMediaFile(mesh.mtrls[i].texfile, path);
                    mesh.textures[i] = loadTex(texfile2);
                }
            }
        }
        if ( mesh != null && mesh.mtrls != null && mesh.textures != null ) {
            // materials without a texture get a plain texture of their diffuse color
            for ( int i = 0; i < mesh.mtrls.length; i++ ) {
                // A slot still at 0 after the loading above is filled with the color texture.
                if ( mesh.textures[i] == 0 ) {
                    m3dt.TM3dMtrl d3mtrl = mesh.mtrls[i];
                    mesh.textures[i] = g.getPlayer().getEglHelper().createTexByColor(d3mtrl.material.diffuse.getColor(), 32, 32);
                }
            }
        }

    }
    /**
     * Loads everything an item needs and returns false when no mesh can be obtained. A text group
     * loads one mesh per character file and skips missing or failed ones. Other items take their
     * mesh, in order, from the shared pool, a standard room built from the box model, a generated
     * shape (srcinfotype 3), or the mesh file, which is loaded as a skin mesh when it ends in
     * .m3dx. After that come textures, the animation action, colors, the environment map and up to
     * two texture-pack animations.
     */
    boolean initSrc1(Mcv3DItem item)
    {
        String meshfile = item.getMeshFile();

        if ( item.istxtgroup ) {
            if ( item.submesh != null ) {

                for ( int i = 0; i < item.submesh.size(); i++ ) {
                    Mcv3DItem.SubMeshItem rr = item.submesh.get(i);
                    if ( rr.mesh == null ) {
                        String mf = item.getSubMeshFile(i);
                        if ( mf.length() != 0 && McFileUtils.IsExists(mf)) {
                            rr.mesh = new McvMesh();
                            boolean isok = rr.mesh.load(mf);
                            if (!isok) {
                                sa.ps("Load mesh failed !!! " + mf);
                                continue;
                            }
                            boolean isupdate = false;
                            // Group colors of 0 leave the mesh unchanged. The vertex buffer is
                            // rebuilt only when a color was replaced.
                            if ( item.groupcolor1 != 0 ) {
                                rr.mesh.replaceColorByGroup(1, item.groupcolor1);
                                isupdate = true;
                            }
                            if ( item.groupcolor2 != 0 ) {
                                rr.mesh.replaceColorByGroup(2, item.groupcolor2);
                                isupdate = true;
                            }
                            if ( isupdate ) rr.mesh.updatevbuf();
                        }
                        else {
                            sa.ps("not found " + mf);
                        }
                    }
                }
            }
        }
        else {
            if ( meshfile.length() > 0 ) {
                // A shared item reuses a mesh already in the pool under the same file name.
                if ( item.isShareMesh ) {
                    McvMesh mesh1 = getMcv().getMeshPool().findmesh(meshfile);
                    if ( mesh1 != null ) item.mesh = mesh1;
                }
            }

            // file name used for texture lookup; a standard room mesh brings its own
            String texMeshFile = meshfile;
            if (item.mesh == null && meshfile.length() == 0 && item.mesh == null) {
                if ( item.stdmesh.length() > 0 ) {
                    // stdmesh is a key=value string. Type room builds a room mesh sized from the
                    // current box model. The target size ds is msize on every axis, else size0
                    // unless it is all ones, else 1,1,1. A border of 0 counts as 1.
                    String type = UDPHelper.getValue(item.stdmesh, "type");
                    if ( type.equals("room") ) {
                        String roomid = UDPHelper.getValue(item.stdmesh, "name");
                        if ( g.getMcBoxMgr().model_box != null ) {
                            McBoxSize bs = new McBoxSize();
                            bs.setsize(g.getMcBoxMgr().model_box.face_size3);
                            TGtPos ds = new TGtPos();
                            ds.set(1, 1, 1);
                            if ( item.msize > 0 ) {
                                float a = item.msize;
                                ds.set(a, a, a);
                            }
                            else if ( item.size0!=null && !item.size0.is1()) {
                                ds.set(item.size0);
                            }
                            int meshid = UDPHelper.getInt(item.stdmesh, "id");
                            float border = UDPHelper.getFloat(item.stdmesh, "border");
                            if ( border == 0 ) border = 1.0f;
                            item.mesh = McBoxMgr.createBoxRoomMesh(roomid, meshid, bs, ds, false, border, getMcv());
                            item.isStdRoom = true;
                        }
                    }
                    // A stdmesh that is not a room, or a room without a box model, fails here.
                    if (item.mesh == null) {
                        return false;
                    }
                    texMeshFile = item.mesh.meshfile;
                }
                else if (item.srcinfotype == 3) {
                    // srcinfotype 3 builds a primitive from srcpara (see createShape3D). Load
                    // option flags are applied after creation, and the buffer is rebuilt.
                    item.mesh = createShape3D(item, item.srcinfo, item.srcpara);
                    if (item.mesh == null) return false;
                    if (item.ex.length() > 0) {
                        setLoadPara(item.mesh, item.ex);
                        item.mesh.checkLoadPara();
                        item.mesh.updatevbuf();
                    }
                }
                else {
                    sa.ps("not found " + meshfile);
                    return false;
                }
            }
            // Not found in the pool and not built from a standard source, so the mesh is loaded
            // from its file. Load options must be set before load is called.
            if (item.mesh == null) {
                if (meshfile.endsWith(".m3dx")) {
                    item.mesh = new McvSkinMesh();
                }
                else {
                    item.mesh = new McvMesh();
                }
                if (item.ex.length() > 0) {
                    setLoadPara(item.mesh, item.ex);
                }
                boolean isok = item.mesh.load(meshfile);
                if (!isok) {
                    sa.ps("Load mesh failed !!! " + meshfile);
                    return false;
                }
                boolean isupdate = false;
                if ( item.groupcolor1 != 0 ) {
                    item.mesh.replaceColorByGroup(1, item.groupcolor1);
                    isupdate = true;
                }
                if ( item.groupcolor2 != 0 ) {
                    item.mesh.replaceColorByGroup(2, item.groupcolor2);
                    isupdate = true;
                }
                if ( isupdate ) item.mesh.updatevbuf();
            }
            else {
                // A pooled or built mesh with no faces counts as a failure.
                if ( item.mesh.getfacecount() == 0 ) return false;
            }
            // The mesh is pooled under the item's own mesh file name, even when texMeshFile
            // differs.
            if ( item.mesh != null && item.isShareMesh ) {
                getMcv().getMeshPool().addMesh(meshfile, item.mesh);
            }
            // From here on, meshfile is the name used for texture lookup; for a room, this is the
            // room mesh's own file.
            meshfile = texMeshFile;
        }

        long t0_ = sa.GetTickCount();
        sa.ps("load dt=%dms", sa.GetTickCount() - t0_);
        loadMeshTexture(item, meshfile);

        // When the item has animation files, the action named by anix is selected.
        if ( item.anifile.length() > 0 ) {
            String[] srcarr;
            if ( item.anifile.indexOf('|') < 0 ) {
                srcarr = new String[1];
                srcarr[0] = item.anifile;
            }
            else {
                srcarr = item.anifile.split("\\|");
            }
            item.meshAniList = null;
            if ( item.anix.length() > 0 ) {
                item.setAniAct(item.anix);
            }
            else if (item.meshAniList != null && item.meshAniList.size() == 1) {
                item.setAniAct(item.meshAniList.get(0).name);
            }
        }
        // Colors come from parsing srcpara, the same parameter string that text meshes are built
        // from.
        Txt3D.CreateTxt3DPara para_ = new Txt3D.CreateTxt3DPara();
        para_.set(item.srcpara);
        item.forecolor = para_.forecolor;
        item.backcolor = para_.forecolor; //back color == forecolor
        item.bordercolor = para_.bordercolor;

        // Environment map lookup tries the name as given, then the type's media folder, then, for
        // cube types, the other cube folder. Cube draw mode loads a cube texture (texrefl_type 3);
        // anything else loads a flat one (2). A texture that was found but fails to load fails the
        // whole item.
        if ( item.envfile.length() > 0 ) {
            String texfile_ = item.envfile;
            String texfile2 = getMediaFile(texfile_, getMcv().getDir());
            if ( !McFileUtils.IsExists(texfile2) ) {
                texfile_ = getTexPather(item.getTexType()) + item.envfile;
                texfile2 = getMediaFile(texfile_, getMcv().getDir());
                if ( texfile2.length() == 0) {
                    if ( item.getTexType() == M3DTexType.emTexEnvCube3 ) {
                        texfile_ = getTexPather(M3DTexType.emTexEnvCube2) + item.envfile;
                        texfile2 = getMediaFile(texfile_, getMcv().getDir());
                    }
                    else if ( item.getTexType() == M3DTexType.emTexEnvCube2) {
                        texfile_ = getTexPather(M3DTexType.emTexEnvCube3) + item.envfile;
                        texfile2 = getMediaFile(texfile_, getMcv().getDir());
                    }
                }
            }
            if ( texfile2.length() > 0 ) {
                McvPage.PageTex ptex = null;
                if ( item.drawmode == M3dDrawMode.m3drawCube ) {
                    ptex = parentPage.loadPageCubeTex(texfile2);
                    item.texrefl_type = 3;
                }
                else {
                    ptex = parentPage.loadPageTex(texfile2);
                    item.texrefl_type = 2;
                }
                if ( ptex == null ) {
                    sa.ps("ERROR tex " + item.envfile);
                    return false;
                }
                item.texrefl = ptex.texid;
                item.texrefl_width = ptex.imgw;
                item.texrefl_height = ptex.imgh;
            }
        }
        // Texture-pack sheets are loaded only while tsinfo is null, using the item's step and
        // mode. A sheet that does not load leaves tsinfo null and is not an error.
        if (item.tsmode != 0 && item.tsfile.length() > 0 && item.tsinfo == null) {
            sa.dbg("init tsfile");
            String tfile = getMediaFile(item.tsfile, getMcv().getDir());
            McvPage.PageTex pagetex = parentPage.loadPageTex(tfile);
            if ( pagetex != null ) {
                item.tsinfo = new TexPackAni(item.tsfile);
                item.tsinfo.init(pagetex.texid, pagetex.imgw, pagetex.imgh);
                item.tsinfo.step = item.tsstep;
                item.tsinfo.setMode(item.tsmode);
            }

        }

        if (item.tsmode2 != 0 && item.tsfile2.length() > 0 && item.tsinfo2 == null) {
            sa.dbg("init tsfile2");
            String tfile = getMediaFile(item.tsfile2, getMcv().getDir());
            McvPage.PageTex pagetex = parentPage.loadPageTex(tfile);
            if ( pagetex != null ) {
                item.tsinfo2 = new TexPackAni(item.tsfile2);
                item.tsinfo2.init(pagetex.texid, pagetex.imgw, pagetex.imgh);
                item.tsinfo2.step = item.tsstep2;
                item.tsinfo2.setMode(item.tsmode2);
            }
        }
        // Makes updateCamera recompute fk_zoom for auto-sized items on the next draw.
        item.isNeedSetZoom = true;
        return true;
    }
    /**
     * Returns 0 when there is no player; otherwise returns the id from the player's mesh texture
     * pool.
     */
    int  loadTex(String fname)
    {
        if ( g.getPlayer() == null ) return 0;
        return g.getPlayer().getMeshTexPool().addTex(fname);
    }

    /**
     * When the object has frame animations, drawFrameAni takes over drawing. Otherwise mIsAniPos
     * is cleared, so the last animated pose is not reused, and draw1 runs once.
     */
    @Override
    public void draw()
    {
        if ( anilist != null && anilist.size() > 0 ) {
            drawFrameAni();
        }
        else {
            mIsAniPos = false;
            draw1();
        }
    }

    /**
     * Fits a rectangle of aspect textRatio into canvasRect, scaled by padding along the limiting
     * side and centred. Example: ratio 2 in a 400x300 canvas with padding 0.75 gives a 300x150
     * rectangle offset 50,75 from the canvas corner. It always returns true.
     */
    public static boolean getTxtMeshOutArea(float textRatio, TGtRect canvasRect, TGtRect meshOutArea,float padding)
    {
        float a,b;
        if ( textRatio >= canvasRect.width() / canvasRect.height() ) {
            a = canvasRect.width()*padding;
            b = a/textRatio;
        }
        else {
            b = canvasRect.height()*padding;
            a = b*textRatio;
        }

        float l = (canvasRect.width() - a )/ 2;
        float t = (canvasRect.height() - b )/ 2;
        meshOutArea.setWH(canvasRect.left + l, canvasRect.top + t, a, b);

        return true;
    }
    TGtCamera mCamera = null;
    /**
     * Sets up mCamera for one draw and installs it as the render camera; drawMesh restores the
     * previous camera afterwards. The branch follows the box's lookmode field. The projection is
     * built once, with fov or 45; the McvCamera branch re-projects to the canvas size on every
     * call. The Normal modes compute the distance and fk_zoom themselves, while the other modes
     * run calcAutoSizeFk once per isNeedSetZoom.
     */
    public void updateCamera(int w, int h, Mcv3DItem item, MeshLookMode eMode, TGtPos eye, TGtPos at, TGtRect outRect)
    {
        EglRender render  = g.getPlayer().getMcvRender();
        MeshLookMode curMode = lookmode;
        float fovAngle = fov;

        if ( mCamera == null ) {
            mCamera = new TGtCamera();
            if ( fovAngle == 0 ) fovAngle = 45;
            mCamera.initMatProject(w, h, fovAngle, 0, 0.02f, 10);
        }

        // Animated camera: the eye and at arguments come from the frame, and zoom is not
        // recomputed.
        if ( mIsAniCamera ) {
            mCamera.setLook(eye.x, eye.y, eye.z, at.x, at.y, at.z);
            render.setCamera(mCamera);
            return ;
        }

        if ( curMode == MeshLookMode.emLookByCustom && eye != null) {
            mCamera.setLook(eye.x, eye.y, eye.z, at.x, at.y, at.z);
        }
        // Raises the eye so the custom view keeps the slope of the main look: the main height
        // difference, scaled by the ratio of horizontal distances, times 0.6. Example: a main look
        // 2 up over 4 across and a custom distance of 2 give 1, so the eye is lifted by 0.6.
        if ( curMode == MeshLookMode.emLookByCustomXZ && eye != null) {
            float dy = 0;
            McBoxMgr.McBoxLook mcl = g.getMcBoxMgr().getCurLook();
            if ( mcl != null ) {
                float d2 = sm.getLength(mcl.eye.x, mcl.eye.z, mcl.lookat.x, mcl.lookat.z);
                float d1 = sm.getLength(eye.x, eye.z, at.x, at.z);
                float hd2 = mcl.eye.y - mcl.lookat.y;
                float hd = hd2/d2*d1;//ratio
                dy = hd * 0.6f;
            }
            mCamera.setLook(eye.x, eye.y + dy, eye.z, at.x, at.y, at.z);
        }
        // Follows the box manager's look, shifted so the target sits at the origin where the mesh
        // is drawn: the eye becomes eye minus lookat. With proj3d, the look of face proj3d-1 is
        // used with fov or 45, and the camera is installed at once. Without proj3d, the renderer's
        // current fov is kept. With no look at all, a fixed view from (0,0.5,1.5) is used.
        if ( curMode == MeshLookMode.emLookByMcvCamera ) {
            McBoxModel curmodel = g.getMcBoxMgr().model_box;
            // A change of box model invalidates every item's auto-size zoom.
            if ( curmodel != null && !lastboxmodel.equals(curmodel.model) ) {
                lastboxmodel = curmodel.model;
                for ( int i = 0; i < this.meshlist.size(); i++ ) {
                    meshlist.get(i).isNeedSetZoom = true;
                }
            }

            McBoxMgr.McBoxLook curlook;
            curlook = g.getMcBoxMgr().getCurLook();
            TGtCamera currendercamera = g.getPlayer().getMcvRender().getCamera();
            if ( this.proj3d != 0 ) {
                curlook = g.getMcBoxMgr().getLookInfo(this.proj3d-1);
                if ( curlook != null ) {
                    mCamera.setLook(curlook.eye, curlook.lookat);
                    float fk = 45;
                    if ( fovAngle != 0 ) fk = fovAngle;
                    curlook.fov = fk;
                    mCamera.initMatProject(render.getCanvasWidth(), render.getCanvasHeight(), fk);

                    render.setCamera(mCamera);
                }
            }
            else {
                mCamera.initMatProject(render.getCanvasWidth(), render.getCanvasHeight(), currendercamera.getFov());
            }

            if ( curlook != null ) {
                eye.set(curlook.eye);
                eye.sub(curlook.lookat);
                at.set(0,0,0);
                mCamera.setLook(eye, at);
            }
            else {
                mCamera.setLook(0,0.5f,1.5f, 0,0,0);
            }
        }

        // Places the camera on +Z at distance r so that the zoomed mesh fills the box with
        // padding. v is the visible height needed; when the mesh is relatively wider than the box,
        // it is the width divided by the aspect. r = v/2/tan(fov/2). Example: a 2x1 mesh, padding
        // 0.75, aspect 1 and a 90 degree fov give v 2.67 and r 1.33.
        if ( curMode == MeshLookMode.emLookByNormal || curMode == MeshLookMode.emLookByNormalXZ) {

            float faceDist = 0.0f;
            // NormalXZ also tilts the view. faceDist is half the main look's height-to-distance
            // slope, and the eye is raised by r times that value.
            if ( curMode == MeshLookMode.emLookByNormalXZ) {
                McBoxModel curmodel = g.getMcBoxMgr().model_box;
                if ( curmodel != null && !lastboxmodel.equals(curmodel.model) ) {
                    lastboxmodel = curmodel.model;
                    for ( int i = 0; i < this.meshlist.size(); i++ ) {
                        meshlist.get(i).isNeedSetZoom = true;
                    }
                }
                McBoxMgr.McBoxLook curlook;
                curlook = g.getMcBoxMgr().getCurLook();
                if ( curlook != null ) {
                    float d1 = sm.getLength(curlook.eye.x, curlook.eye.z, curlook.lookat.x, curlook.lookat.z);
                    float hd2 = curlook.eye.y - curlook.lookat.y;
                    faceDist = 0.5f * (hd2/d1); //ratio
                }

            }
            float r1 = item.getMeshWidth();
            float r2 = item.getMeshHeight();
            // A zero-height mesh returns before setCamera, leaving the camera as it was.
            if ( r2 == 0 ) {
                return ;
            }
            r1 = r1 * item.zoomx;
            r2 = r2 * item.zoomy;
            float a2 = r1/r2;
            float a3 = width/height;
            float v;
            if ( a2 > a3 ) {
                v = r1/item.padding;
                v = v/ mCamera.getAspec();
            }
            else {
                v = r2/item.padding;
            }
            float r = (float)(v/2/Math.tan(sm.a2r(mCamera.getFov()/2)));
            float minMovR = mCamera.getNear() * 4;

            // When r is closer than four times the near distance, the camera is pushed out to that
            // distance and fk_zoom = minMovR/r enlarges the mesh by the same ratio.
            if ( r < minMovR ) {
                item.fk_zoom = minMovR/r;
                r = minMovR;
            }
            else {
                item.fk_zoom = 1.0f;
            }

            mCamera.setLook(r*0, r*faceDist, r, 0, 0, 0);
        }

        render.setCamera(mCamera);
        // The Normal modes have already set fk_zoom. Other modes recompute it only for autosize 1
        // items that are flagged isNeedSetZoom.
        if ( curMode != MeshLookMode.emLookByNormal && curMode != MeshLookMode.emLookByNormalXZ) {
            if (item.autosize == 1 && item.isNeedSetZoom) {
                item.isNeedSetZoom = false;
                item.fk_zoom = calcAutoSizeFk(item.mesh, mCamera, item.zoomx, item.zoomy, item.padding);
            }
        }
    }
    /**
     * True when a frame animation is active and its current frame carries an action other than
     * daNull.
     */
    private boolean isDrawByAniAction()
    {
        if ( mFrameAni != null &&
                mFrameAni.getCurFrame() != null &&
                mFrameAni.getCurFrame().action != McvImageFrame.DrawAction.daNull ) {
            return true;
        }
        return false;
    }
    /**
     * Sets the canvas clip before compositing. cutrect comes first. When rotated, the clip kept
     * from the last unrotated pass is used, and it may be null. Otherwise the clip is recomputed:
     * on a box player, the face rectangle of faceid or of the animation face; otherwise the
     * animation group's cut rect; falling back to the box rectangle.
     */
    void checkcliprect()
    {
        m_rt.setWH(left, top, width, height);

        if ( this.cutrect != null ) {
            getCanvas().setClipRect(this.cutrect);
        }
        else if ( angle != 0 ) {
            getCanvas().setClipRect(mAniClipRect);
        }
        else {
            mAniClipRect = null;
            if ( angle == 0 && g.getPlayer().isMcBox()) {
                int faceno = this.faceid;
                if ( faceno == 0 ) faceno = mAniFaceId;
                if ( faceno != 0 && g.getMcBoxMgr().model_mcv != null) {
                    McBoxModel.FaceInfo fi = g.getMcBoxMgr().model_mcv.findFace(faceno);
                    if ( fi != null) {
                        mAniClipRect = fi.mcvRect;
                    }
                }
                else if ( mFrameAni != null && mFrameAni.anigroup != null &&
                        mFrameAni.anigroup.cutrect != null ) {
                    mAniClipRect = mFrameAni.anigroup.cutrect;
                }
            }
            else if ( mFrameAni != null && mFrameAni.anigroup != null &&
                    mFrameAni.anigroup.cutrect != null ) {
                mAniClipRect = mFrameAni.anigroup.cutrect;
            }
            if ( mAniClipRect != null ) {
                getCanvas().setClipRect(mAniClipRect);
            }
            else if ( angle == 0 ) {
                m_rt.setWH(left, top, width, height);
                getCanvas().setClipRect(m_rt);
            }
            else {
                getCanvas().setClipRect(null);
            }
        }
    }
    /**
     * Draws the current item once. It returns early when there is no item or its mesh is not
     * ready, resets the scratch pools, loads the water area texture on first need, chooses the sun
     * direction, steps the animation state with updateframe, sets the light weights, and calls
     * drawMesh for the box or for each OutWindow. The finally block restores renderer state even
     * when drawing throws.
     */
    public void draw1()
    {
        if ( meshUseMode == 1 ) {
            drawBlendMesh();
            return ;
        }
        if ( curitemno < 0 ) return ;
        EglRender render = g.getPlayer().getMcvRender();
        try {
            sa.glerr(201);
            Mcv3DItem item = meshlist.get(curitemno);
            if (item.istxtgroup) {
                // A text group needs sub-meshes and a measured group size; a meshsize.x of 0 means
                // createTxt3D found no usable scale.
                if (item.submesh == null || item.submesh.size() == 0 || item.txtgroup.meshsize.x == 0) return;
            } else {
                if (item.mesh == null) return;
            }

            mPlayFrameCount = getPlayFrameCount1();

            sm.resetTmpPosIndex(0);
            sm.resetTmpRect();
            m_rt.setWH(left, top, width, height);

            if ( isDrawByAniAction() ) {
                if ( drawByAniAction(item) ) return ;
            }

            // texWaterArea is 0 when not yet tried and -1 when missing or failed, so the lookup
            // runs once per item.
            if ( this.waterMode == 1 && item.texWaterArea == 0 && item.waterAreaFile != null ) {
                String f = getMediaFile(item.waterAreaFile, mcv.getDir());
                if ( McFileUtils.IsExists(f) ) {
                    item.texWaterArea = loadTex(f);
                    if ( item.texWaterArea == 0 ) {
                        item.texWaterArea = -1;
                    }
                }
                else {
                    item.texWaterArea = -1;
                }

            }
            // The sun direction is the item's own when set, else the 3D layer's sun position minus
            // its target when the layer has shadows, else (1,1,1) without normalizing.
            vSunDir.set(1.0f, 1, 1);
            if ( item.sundir != null ) {
                vSunDir.set(item.sundir);
                vSunDir.normalize();
            }
            else if ( this.parent3DLayer != null && this.parent3DLayer.shadowmode != 0
                    && this.parent3DLayer.sunpos != null && this.parent3DLayer.sunat != null) {
                vSunDir.set(this.parent3DLayer.sunpos);
                vSunDir.sub(this.parent3DLayer.sunat);
                vSunDir.normalize();
            }
            updateframe(item);

            // A positive lightIntensity raises the back-light weight to 1; restoreRender puts it
            // back to 0.2.
            if ( lightIntensity > 0 ) {
                render.setObjLightBackWeight(1);
            }
            else {
                render.setObjLightBackWeight(0.5f);
            }
            render.setObjLightWeight(lightWeight);
            if ( outlist == null ) {
                sa.glerr(2201);
                drawMesh(item, this.left, this.top, this.width, this.height, this.lookmode, this.eye, this.at, null, 0);
            }
            else {
                for ( int i = 0; i < outlist.size(); i++ ) {
                    OutWindow win = outlist.get(i);
                    drawMesh(item, win.outrect.left, win.outrect.top, win.outrect.width(), win.outrect.height(), win.lookmode, win.eye, win.at, null, 0);
                }
            }
            if ( this.waterMode == 1 && this.mWater1 != null ) {
                drawWater(item);
            }
            sa.glerr(202);
        }
        finally {
            restoreRender();
        }
    }
    /**
     * Resets the renderer settings that drawing changes; both draw paths call this at the end.
     */
    void restoreRender()
    {
        EglRender render = g.getPlayer().getMcvRender();
        render.setObjLightWeight(1.0f);
        render.setObjLightBackWeight(0.2f);
        render.setDrawMesh_MtrlDiffuse(false);
        render.setZEnable(false);
    }
    /**
     * Handles meshUseMode 1. Item meshBlendItemIndex1 is drawn blended toward meshBlendItemIndex2,
     * or toward the next item, with meshBlendWeight. Past the end of the list there is no partner,
     * and the weight becomes 1. Both items are loaded here on demand, and a failure of either
     * skips the frame. Play end is reported after five times the play time; for example, playtime
     * 5 ends after 25000 ms.
     */
    void drawBlendMesh()
    {
        if ( meshBlendItemIndex1 < 0 ) return ;
        if ( !isPlayEnd() ) {
            long s0 = sa.GetTickCount();//ms
            float playtime0 = this.playtime;
            if (playtime0 == 0) playtime0 = 5;
            if (s0 - this.objStartTick > playtime0 * 1000*5) {
                setPlayEnd(true);
            }
        }

        // curitemno follows the blend index, so methods that read it see the item being drawn.
        curitemno = meshBlendItemIndex1;

        Mcv3DItem item1 = meshlist.get(curitemno);
        int nextIndex = meshBlendItemIndex2;
        if (nextIndex < 0) nextIndex = meshBlendItemIndex1+1;
        float blendWeight = meshBlendWeight;
        Mcv3DItem item2;
        if (nextIndex >= meshlist.size()) {
            item2 = null;
            blendWeight = 1.0f;
        }
        else {
            item2 = meshlist.get(nextIndex);
        }
        if ( !initSrc(item1) ) return ;
        if (item1.istxtgroup) {
            if (item1.submesh == null || item1.submesh.size() == 0 || item1.txtgroup.meshsize.x == 0) return;
        } else {
            if (item1.mesh == null) return;
        }
        if ( item2 != null ) {
            if ( !initSrc(item2) ) return ;
            if (item2.istxtgroup) {
                if (item2.submesh == null || item2.submesh.size() == 0 || item2.txtgroup.meshsize.x == 0) return;
            } else {
                if (item2.mesh == null) return;
            }
        }
        mPlayFrameCount = getPlayFrameCount1();

        sm.resetTmpRect();
        EglRender render = g.getPlayer().getMcvRender();
        m_rt.setWH(left, top, width, height);
        if ( isDrawByAniAction() ) {
            if ( drawByAniAction(item1) ) return ;
        }

        if ( this.waterMode == 1 && item1.texWaterArea == 0 && item1.waterAreaFile != null ) {
            String f = getMediaFile(item1.waterAreaFile, mcv.getDir());
            if ( McFileUtils.IsExists(f) ) {
                item1.texWaterArea = loadTex(f);
                if ( item1.texWaterArea == 0 ) {
                    item1.texWaterArea = -1;
                }
            }
            else {
                item1.texWaterArea = -1;
            }
        }

        vSunDir.set(1.0f, 1, 1);
        if ( item1.sundir != null ) {
            vSunDir.set(item1.sundir);
            vSunDir.normalize();
        }
        updateframe(item1);

        render.setObjLightWeight(lightWeight);
        if ( outlist == null ) {
            drawMesh(item1, this.left, this.top, this.width, this.height, this.lookmode, this.eye, this.at, item2, blendWeight);
        }
        else {
            for ( int i = 0; i < outlist.size(); i++ ) {
                OutWindow win = outlist.get(i);
                drawMesh(item1, win.outrect.left, win.outrect.top, win.outrect.width(), win.outrect.height(), win.lookmode, win.eye, win.at, item2, blendWeight);
            }
        }
        restoreRender();
    }
    /**
     * Advances per-draw animation values. The sun angle grows by sun_rotz. For the rotation modes,
     * move_para1 grows by speed_roty and wraps past ±360; for example, 359 plus 2 gives 361,
     * stored as 1. For m3dAniMoveU, it grows by speed times 0.004, halved for reflection textures
     * at least 3.5 times wider than tall, and wraps past ±2. drawFrameAni calls draw1 once per
     * visible animation, so several animations step these values several times per frame. A paused
     * object only refreshes its path state.
     */
    void updateframe(Mcv3DItem item)
    {
        if ( mIsPause ) {
            updateByPath();
            return ;
        }
        sun_anglez += item.sun_rotz;
        if ( item.animode == M3DBoxAni.m3AniRotY || item.animode == M3DBoxAni.m3AniEyeRotY) {
            move_para1 += item.speed_roty;
            if ( move_para1 > 360.0f ) {
                move_para1 = move_para1 - 360.0f;
            }
            else if ( move_para1 < -360.0f ) {
                move_para1 = move_para1 + 360.0f;
            }
        }
        else if ( item.animode == M3DBoxAni.m3dAniMoveU ) {
            float hzk = 0.004f;
            float r = (float)item.texrefl_width/item.texrefl_height;
            if ( r >= 3.5f ) hzk /= 2;
            move_para1 = move_para1 + item.speed_roty*hzk;
            if ( move_para1 > 2.0f ) {
                move_para1 = move_para1 - 2.0f;
            }
            else if ( move_para1 < -2.0f ) {
                move_para1 = move_para1 + 2.0f;
            }

        }

        updateByPath();
    }
    /**
     * Without a path, only updateDir runs. With a path, a paused object keeps its pose and
     * returns. Otherwise, the position at the path's progress plus path_u0 becomes mPos, and a
     * path action fires once each time the path's item index changes. binddir 1 turns a non-text
     * item along the path; text groups turn per character in rendermesh.
     */
    void updateByPath()
    {
        if ( mPath != null ) {
            if ( mIsPause ) {
                mIsAniPos = true;
                return ;
            }
            float u = mPath.getProgress() + path_u0;
            TGtPos p1 = mTmpPos1;
            if ( mPath.getPosByProgress(u, p1) ) {
                mPos.set(p1);
                String path_action = mPath.getAction();
                if (path_action != null && path_action.length() > 0  )  {
                    if ( mPath.getItemIndex() != mLastActionIndex ) {
                        mLastActionIndex = mPath.getItemIndex();
                        doPathAction(path_action);
                    }
                }
                mIsAniPos = true;
            }
            if ( path_binddir == 1 && (curitemno<0||!meshlist.get(curitemno).istxtgroup) ) {
                float angle1 = getPathMoveAngle(u, path_binddir);
                mRot.set(0, angle1, 0);
                mIsAniPos = true;
            }
        }
        updateDir();

    }
    /**
     * Path item index whose action ran last. It is stored as a float and compared with
     * getItemIndex.
     */
    float mLastActionIndex = -1;
    /**
     * binddir 2 turns the model toward its direction of travel, measured from item.cur_pos between
     * draws. The first call only records the position. After the object has moved more than 0.001,
     * the heading is computed, and the object snaps to it once and then turns at most m_rotSpeed
     * per call. binddir 3 takes its heading from the frame animation's move vector.
     */
    void updateDir()
    {
        if ( path_binddir == 2 && curitemno >= 0 && meshlist.get(curitemno).isCurPos ) {
            Mcv3DItem item = meshlist.get(curitemno);
            if ( mLastCalcDirPos == null || mDirAngleState == McvObj.DirAngleState.emNull ) {
                mLastCalcDirPos = new TGtPos();
                mLastCalcDirPos.set(item.cur_pos);
                mDirAngleState = McvObj.DirAngleState.emInitPos;
            }
            else {

                sm.beginGetP();
                TGtPos v = sm.getP();
                TGtPos p1 = sm.getP();
                TGtPos p2 = sm.getP();
                p1.set(item.cur_pos);
                p2.set(mLastCalcDirPos);
                float r = 0;

                // When the layer has a virtual size, both positions are converted by
                // resizePosByVSize before the distance is measured.
                if ( this.parent3DLayer != null &&
                        this.parent3DLayer != null && this.parent3DLayer.vsize != null) {
                    McBoxMgr.resizePosByVSize(p1, parent3DLayer.vsize, parent3DLayer.vpos);
                    McBoxMgr.resizePosByVSize(p2, parent3DLayer.vsize, parent3DLayer.vpos);
                }
                r = sm.getLength(p2, p1);

                float angl = mLastDirAngle;
                // Below 0.001 of movement the previous heading is kept, so a still object does not
                // spin. The +90 is added to the computed angle.
                if ( r > 0.001f ) {
                    v.setSub(p1, p2);
                    v.mul(1/r);
                    angl = sm.calcAngle(v.z, v.x);
                    angl += 90;
                    mLastCalcDirPos.set(item.cur_pos);
                    mLastDirAngle = angl;
                    if ( mDirAngleState == McvObj.DirAngleState.emInitPos ) {
                        mDirAngleState = McvObj.DirAngleState.emInitDir;
                    }
                }
                if ( mDirAngleState == McvObj.DirAngleState.emInitDir || mDirAngleState == McvObj.DirAngleState.emRotting ) {
                    float roty = angl;
                    // Example: a target of 90, a last applied angle of 80 and an m_rotSpeed of 0.2
                    // give 80.2 on this call.
                    if ( mDirAngleState == McvObj.DirAngleState.emRotting ) {
                        if ( angl != mLastRotAngle ) {
                            // limit the turn per frame to m_rotSpeed
                            float dd = angl - mLastRotAngle;
                            float rr = m_rotSpeed;
                            if ( dd < -rr ) dd = -rr;
                            else if ( dd > rr ) dd = rr;
                            roty = (mLastRotAngle + dd);
                        }

                    }
                    mLastRotAngle = roty;
                    mDirAngleState = McvObj.DirAngleState.emRotting;
                    mRot.set(0, roty, 0);
                    mIsAniPos = true;
                }
                sm.endGetP();
            }
        }
        // The binddir 3 heading has no +90 offset and no rate limit. A zero move vector leaves
        // mRot as it was.
        if ( path_binddir == 3 && mIsAniDir ) {
            sm.beginGetP();
            TGtPos v = sm.getP();
            v.set(mAniMoveTrans);

            float r = v.length();
            if ( r > 0 ) {
                v.mul(1/r);
                float angl = sm.calcAngle(v.z, v.x);
                mRot.set(0, angl, 0);
                mIsAniPos = true;
            }
            sm.endGetP();
        }
    }
    /**
     * These are the heading from the last measured move, the heading actually applied, and the
     * per-call turn limit, which a frame's rotspeed key can set.
     */
    float mLastDirAngle = 0;
    float mLastRotAngle = 0;
    float m_rotSpeed = 0.2f;

    /**
     * Scratch rectangles for compositing: outrect is the screen target and outuv is the mesh's
     * projected extent.
     */
    TGtRect outrect = new TGtRect();
    TGtRect outuv = new TGtRect();
    TGtPos t_eye = new TGtPos(); //temp eye for create mesh
    TGtPos t_at = new TGtPos(); //temp eye for create mesh
    /**
     * Renders one item into one rectangle and composites it. The target is this box's FBO, the
     * renderer's FBO for projected box faces, or nothing when mIsDrawToScene is set. The camera is
     * set, a per-axis scale is derived, and the world matrix is built as scale, rotations, axis
     * rotation and translation, then anipara is applied. After rendering, the camera is restored
     * and the texture is drawn into the box or onto faces. cur_scale, cur_rot, cur_pos and
     * cur_matWorld are recorded on the item.
     */
    private void drawMesh(Mcv3DItem item, float l_, float t_, float w_, float h_, MeshLookMode eyemode, TGtPos eye, TGtPos at, Mcv3DItem blendItem2, float blendWeight)
    {

        EglRender render = g.getPlayer().getMcvRender();
        if ( w_ == 0 || h_ == 0 ) {
            return ;
        }
        TGtPos eyetmp = this.t_eye;
        TGtPos attmp = this.t_at;
        eyetmp.set(eye);
        attmp.set(at);

        // Only the temporary copies of eye and at are mapped into the layer's virtual size.
        if ( this.parent3DLayer != null && this.parent3DLayer.vsize != null) {
            McBoxMgr.resizePosByVSize(eyetmp, parent3DLayer.vsize, parent3DLayer.vpos);
            McBoxMgr.resizePosByVSize(attmp, parent3DLayer.vsize, parent3DLayer.vpos);
        }

        // The boolean result gates the panorama-shell scaling; boxsize and boxtrans are filled by
        // the call.
        boolean isPanoShell = g.getMcBoxMgr().getCurBoxSize(boxsize, boxtrans);

        float[] m1 =  sm.getm1();
        sm.matIdentiy(m1);

        getCanvas().setClipRect(null);
        int w0 = (int)w_;
        int h0 = (int)h_;
        //must 4x
        int k = w0%4;
        // Example: 403 becomes 400. The height is not rounded.
        if ( k != 0 ) {
            w0 -= k;
        }
        // MCBAR boxes render at four times the size in each direction, which also sets the FBO
        // size on first creation.
        if (g.getPlayer().getMcBoxType()==McBoxMgr.BOXTYPE_MCBAR) {
            w0 *= 4;
            h0 *= 4;
        }
        m_rt.setWH(l_, t_, w0, h0);

        float xx = 0;
        float yy = 0;
        float zz = 0;
        if ( item.pos0 != null ) {
            xx = item.pos0.x;
            yy = item.pos0.y;
            zz = item.pos0.z;
        }
        if (dmove != null) {
            xx += dmove.x;
            yy += dmove.y;
            zz += dmove.z;
        }
        // The base scale is the item's fk_zoom, read before this draw's updateCamera call updates
        // it.
        float sclx = item.fk_zoom;
        float scly = item.fk_zoom;
        float sclz = item.fk_zoom;
        boolean isSizeFit = false;

        TGtCamera old_camera = render.getCamera();

        int offTex = 0, offTex1 = 0, drawToScene = 0;
        // proj3d or proj3d2 combined with the box camera renders into the renderer's FBO (offTex1
        // 2). Everything else renders into this box's own FBO (offTex1 1), created once with the
        // size of the first draw.
        if ( !mIsDrawToScene ) {
            if ( this.proj3d != 0 || proj3d2 != 0 ) {
                if ( eyemode == MeshLookMode.emLookByMcvCamera ) {
                    drawToScene = 1;
                }
            }
            if ( drawToScene != 1 ) {
                if ( mFBO == null ) {
                    mFBO = new EglFBO();
                    mFBO.initFBO(w0, h0, true);
                }
                offTex = mFBO.getFBOTexId();

                sa.glerr(2202);
                mFBO.beginFBO();
                mFBO.clearFBOScreen();
                sa.glerr(2203);
                offTex1 = 1;
            }
            else {
                render.beginFBO();
                render.clearFBOScreen(true, 0);
                render.setClipRect(null);
                offTex = render.getFBOTexId();
                offTex1 = 2;
            }

            updateCamera(w0, h0, item, eyemode, eyetmp, attmp, m_rt);
        }

        render.setZEnable(this.isZEnabled);

        // Sizing follows a priority. A nonzero item mh value on a panorama shell scales by the box
        // height. Otherwise, when msize is 0, size1 gives an exact per-axis size and size0 a fit
        // with ratio rules; without either, the root box's scale, the aspect correction or the
        // zoom factors apply. A nonzero msize scales the largest mesh dimension to msize.
        if ( item.mh != 0 && isPanoShell ) {
            float mw = item.getMeshWidth();
            float mh = item.getMeshHeight();
            float md = item.getMeshDepth();
            sclx = scly = sclz = boxsize.y * item.mh / mh;
        }
        else if ( item.msize == 0 ) {
            if ( item.size0 != null || item.size1 != null ) {

                // size1 scales each axis so that bound_p2 reaches size1, and an axis whose bound
                // is 0 borrows another axis's factor. Example: bound_p2 (2,0,1) and size1 (4,5,3)
                // give x 2, y 0 and then 2, and z 3. size0 is filled in from the scaled bounds the
                // first time.
                if ( item.size1 != null ) {
                    float xk,yk,zk;
                    xk = yk = zk = 0;
                    if (item.mesh.bound_p2.x != 0) xk = item.size1.x / item.mesh.bound_p2.x;
                    if (item.mesh.bound_p2.y != 0) yk = item.size1.y / item.mesh.bound_p2.y;
                    if (item.mesh.bound_p2.z != 0) zk = item.size1.z / item.mesh.bound_p2.z;
                    if ( yk == 0 ) {
                        if ( xk == 0 ) yk = zk;
                        else yk = xk;
                    }
                    if ( zk == 0 ) {
                        if ( xk == 0 ) zk = yk;
                        else   zk = xk;
                    }
                    if ( xk == 0 ) {
                        if ( yk == 0 ) xk = zk;
                        else xk = yk;
                    }
                    sclx = xk;
                    scly = yk;
                    sclz = zk;
                    if ( item.size0 == null ) {
                        item.size0 = new TGtPos();
                        item.size0.set(item.mesh.bound_p2);
                        item.size0.sub(item.mesh.bound_p1);
                        item.size0.mul(sclx, scly, sclz);
                    }
                }
                else {
                    float mw = item.getMeshWidth();
                    float mh = item.getMeshHeight();
                    // Without projection, meshes with a standard width are measured as
                    // 0.85*mw/meshstdw by 0.75*mh/meshstdh before fitting.
                    if ( proj3d == 0 && item.meshstdw() > 0 ) {
                        float a = item.meshstdw();
                        float a1 = mw / a;
                        float a2 = 0.85f * a1;
                        mw = a2;
                        float b = item.meshstdh();
                        float b1 = mh / b;
                        float b2 = b1 * 0.75f;
                        mh = b2;
                    }

                    // Auto-size: when the mesh aspect is within a factor of 1.25 of the target
                    // aspect, x and y stretch independently; otherwise the limiting axis sets one
                    // uniform scale. Example: a 2x1 mesh into a 4x2 size0 gives a ratio of 1 and a
                    // scale of about 2 on each axis. The 0.0001 keeps the division away from zero.
                    if ( item.autosize != 0 && item.size0.x != 0 && item.size0.y != 0 ) {
                        float meshRatio = mw / mh;
                        float tagRatio = item.size0.x / item.size0.y;
                        float ratioK = meshRatio / tagRatio;
                        if ( ratioK >= 0.8f && ratioK <= 1.25f ) {
                            float xk = item.size0.x/(mw+0.0001f);
                            float yk = item.size0.y/(mh+0.0001f);
                            sclx = xk;
                            scly = yk;
                        }
                        else {
                            if ( meshRatio > item.size0.x/item.size0.y ) {
                                sclx = item.size0.x / (mw+0.0001f);
                                scly = sclx;
                            }
                            else {
                                scly = item.size0.y/(mh+0.0001f);
                                sclx = scly;
                            }
                        }
                        if ( item.getMeshDepth() != 0 ) {
                            sclz = item.size0.z / item.getMeshDepth();
                        }
                        else {
                            sclz = 1;
                        }
                    }
                    else {
                        float xk = item.size0.x/(mw+0.0001f);
                        float yk = item.size0.y/(mh+0.0001f);
                        sclx = xk;
                        scly = yk;
                        if ( item.getMeshDepth() != 0 ) {
                            sclz = item.size0.z / item.getMeshDepth();
                        }
                        else {
                            sclz = 1;
                        }
                    }

                    // A zero scale on one axis is replaced by another axis's scale.
                    if ( scly == 0 ) {
                        if (sclx == 0) scly = sclz;
                        else scly = sclx;
                    }
                    if ( sclz == 0 ) {
                        if (sclx == 0) sclz = scly;
                        else   sclz = sclx;
                    }
                    if ( sclx == 0 ) {
                        if (scly == 0) sclx = sclz;
                        else sclx = scly;
                    }
                }
                isSizeFit = true;
            }
            else {
                if ( mRoot3DBox != null && mRoot3DBox.meshlist.get(0) != null ) {
                    // follow the scale of the root box
                    Mcv3DItem rootItem = mRoot3DBox.meshlist.get(0);
                    // The root box's first item records its scale in cur_scale each time it is
                    // drawn, and this box copies it.
                    sclx = rootItem.cur_scale.x;
                    scly = rootItem.cur_scale.y;
                    sclz = rootItem.cur_scale.z;
                }
                else if ( item.zoomx == 1 && item.zoomy == 1 && eyemode == MeshLookMode.emLookByNormal && item.autosize == 0 ) {
                    float mw = item.getMeshWidth();
                    float mh = item.getMeshHeight();
                    if ( mh > 0 && this.height > 0 && this.width > 0 ) {
                        float meshRatio = mw / mh;
                        if ( meshRatio > this.width / this.height ) {
                            scly = this.height / this.width * meshRatio * sclz;
                        }
                        else {
                            sclx = sclz * (this.width / this.height * (mh / mw));
                        }
                    }
                }
                else {
                    // The zoom factors scale x and y, and depth uses the smaller of the two. A
                    // nonzero kz moves the mesh along z by kz times its scaled depth.
                    float zmin = item.zoomy < item.zoomx ? item.zoomy : item.zoomx;
                    sclx = item.zoomx * sclz;
                    scly = item.zoomy * sclz;
                    sclz = zmin * sclz;
                    if ( item.kz != 0 ) {
                        zz = item.kz * item.getMeshDepth() * sclz;
                    }
                }
            }
        }
        else {
            // The largest of width, height and depth is scaled to msize, times the animated size
            // factor. For text sources (srcinfotype 1 or 2), a wide single-line text is made 1.5
            // times taller and a tall text 1.5 times wider. Example: a 2x1x0.5 text with msize 1
            // gets scale 0.5, and y 0.75.
            float msize0 = item.msize;
            if ( this.mIsAniMsize ) {
                msize0 = msize0*this.mAniMsize;
            }
            float mw = item.getMeshWidth();
            float mh = item.getMeshHeight();
            float md = item.getMeshDepth();
            if ( proj3d == 0 && item.meshstdw() > 0 ) {
                float a = item.meshstdw();
                float a1 = mw / a;
                float a2 = 0.85f * a1;
                mw = a2;
                float b = item.meshstdh();
                float b1 = mh / b;
                float b2 = b1 * 0.75f;
                mh = b2;
            }
            if (item.srcinfotype==1 || item.srcinfotype==2) {
                float mm = mh;
                if ( mw > mm ) mm = mw;
                if ( md > mm ) mm = md;

                if ( mm == mw ) {
                    sclz = msize0 / mw;
                    sclx = sclz;
                    scly = sclz;
                    if ( mw/mh > 1.5f && item.srcinfo.indexOf(10) < 0 && item.srcinfo.indexOf('|') < 0 ) {
                        scly = sclz * 1.5f;
                    }
                }
                else if ( mm == mh ) {
                    sclz = msize0 / mh;
                    scly = sclz;
                    sclx = sclz;
                    if ( mh/mw > 1.5f  ) {
                        sclx = sclz * 1.5f;
                    }
                }
                else {
                    sclx = msize0 / mw;
                    scly = msize0 / mh;
                    sclz = sclx;
                }
            }
            else {
                float mm = mh;
                if ( mm < mw ) mm = mw;
                if ( md > mm ) mm = md;
                float factor = msize0 / mm;
                sclx = factor;
                sclz = sclx;
                scly = sclx;
            }
        }
        if ( this.mIsAniPos ) {
            sclx = sclx * mScale.x;
            scly = scly * mScale.y;
            sclz = sclz * mScale.z;
        }
        if ( item.isdown == 1 ) sclz = -sclz; //draw mesh with mirror
        sclx = sclx*item.scale;
        scly = scly*item.scale;
        sclz = sclz*item.scale;
        // An item without msize gets the animated size factor here. Clearing the flag stops later
        // drawMesh calls from applying it again until updateFrameAni sets it.
        if ( this.mIsAniMsize && item.msize == 0 ) {
            this.mIsAniMsize = false;
            sclx = sclx*mAniMsize;
            scly = scly*mAniMsize;
            sclz = sclz*mAniMsize;
        }
        // Standard rooms always draw at scale 1.
        if ( item.isStdRoom ) {
            sclx = scly = sclz = 1;
        }
        sm.matScale(m1, sclx, scly, sclz);
        item.cur_scale.set(sclx, scly, sclz);
        render.mDrawMesh_eyeangle = 0.0f;
        render.mDrawMesh_du = 0.0f;
        // move_para1 is used according to the animation mode: Y rotation for m3AniRotY, the
        // renderer eye angle for m3AniEyeRotY, and a texture u shift for m3dAniMoveU.
        float roty = 0;
        if ( this.move_para1 != 0 ) {
            if ( item.animode == M3DBoxAni.m3AniRotY ) {
                roty = move_para1;
            }
            else if ( item.animode == M3DBoxAni.m3AniEyeRotY ) {
                render.mDrawMesh_eyeangle = this.move_para1;
            }
            else if ( item.animode == M3DBoxAni.m3dAniMoveU ) {
                render.mDrawMesh_du = this.move_para1;
            }
        }

        render.mDrawMesh_sunangle = sun_anglez;
        render.mDrawMesh_sundir.set(this.vSunDir);

        float rotx = 0;
        float rotz = 0;
        if ( this.mIsAniPos ) {
            rotx = mRot.x;
            roty += mRot.y;
            rotz = mRot.z;
        }

        // cur_rot records the total Euler angles; rendermesh adds them to each text-group
        // character.
        item.cur_rot.set(0,0,0);
        if ( item.rot0 != null && !item.rot0.is0()) {
            sm.matRotateZXY(m1, item.rot0.x, item.rot0.y, item.rot0.z);
            item.cur_rot.add(item.rot0);
        }

        sm.matRotateZXY(m1, rotx, roty, rotz);
        item.cur_rot.move(rotx, roty, rotz);


        if ( mRotAxis != null ) {
            sm.matRotate(m1,mRotAngle, mRotAxis.x, mRotAxis.y, mRotAxis.z);
        }
        // posinit 1 starts the item at the box model mesh's translation.
        if ( item.posinit == 1 ) {
            if ( g.getMcBoxMgr().model_box != null ) {
                TGtPos trans = g.getMcBoxMgr().model_box.mesh.trans;
                xx += trans.x;
                yy += trans.y;
                zz += trans.z;
           }
        }
        // An animated or collision position is added on top of pos0, dmove and the kz shift.
        if ( this.mIsAniPos || this.mIsCollidePos ) {
            xx = xx + mPos.x;
            yy = yy + mPos.y;
            zz = zz + mPos.z;
        }
        if ( xx != 0 || yy != 0 || zz != 0 ) {
            sm.matTranslate(m1, xx, yy, zz);
        }
        item.cur_pos.set(xx, yy, zz);
        item.isCurPos = true;

        // The anipara animation acts on the finished matrix, after translation.
        checkAniPara(item, m1);

        sm.copyMatrix(m1, item.cur_matWorld);

        render.setDrawMesh_MtrlDiffuse(false);
        // Meshes flagged to use diffuse colors pass up to four material diffuse colors, with white
        // where a material is missing. Others use the item's text colors, plus vertex colors for
        // srcinfotype 4.
        if ( item.mesh != null && item.mesh.head != null && item.mesh.head.isUseDiffuse() ) {
            render.setDrawMesh_MtrlDiffuse(true);
            int nColor = item.mesh.mtrls==null?0:item.mesh.mtrls.length;
            if ( nColor > 4 ) nColor = 4;
            render.mDrawMesh_color0 = (nColor>0?item.mesh.mtrls[0].material.diffuse.getColor():0xFFFFFFFF);
            render.mDrawMesh_color1 = (nColor>1?item.mesh.mtrls[1].material.diffuse.getColor():0xFFFFFFFF);
            render.mDrawMesh_color2 = (nColor>2?item.mesh.mtrls[2].material.diffuse.getColor():0xFFFFFFFF);
            render.mDrawMesh_color3 = (nColor>3?item.mesh.mtrls[3].material.diffuse.getColor():0xFFFFFFFF);
        }
        else {
            render.setDrawMesh_UseVColor(item.srcinfotype==4); //vertex color mesh
            render.mDrawMesh_color1 = item.forecolor;
            render.mDrawMesh_color2 = item.bordercolor;
            render.mDrawMesh_color3 = item.backcolor;
        }
        sa.glerr(104);
        float wa = item.envlight;

        // Scrolling texture: the u range is the share of the texture that the mesh aspect covers,
        // times 0.7 and capped at 1. Example: a 1000x500 texture on a 2x1 mesh gives
        // 500*2/1/1000*0.7 = 0.7.
        if ( item.animode == M3DBoxAni.m3dAniMoveU ) {

            if ( item.suv == null ) {
                suv.set(0,0,1,1);
            }
            else {
                suv.set(item.suv);
            }

            if ( item.texrefl_width != 0 && item.getMeshWidth() > 0 ) {
                float dr = item.texrefl_height*item.getMeshWidth()/item.getMeshHeight()/item.texrefl_width;
                dr = dr*0.7f;
                suv.right = dr;
                if ( suv.right > 1 ) suv.right = 1;
            }

            rendermesh(item, m1, wa, 2, suv, blendItem2, blendWeight);
        }
        else {
            if ( item.drawmode == M3dDrawMode.m3drawCube ) {
                rendermesh(item, m1, wa, 3, null, blendItem2, blendWeight);
            }
            else {
                rendermesh(item, m1, wa, 0, null, blendItem2, blendWeight);
            }
        }
        sa.glerr(105);
        render.setDrawMesh_UseVColor(false);
        render.mDrawMesh_sunangle = 0.0f;

        //off screen => out texture
        if (mIsDrawToScene) {
            return ;
        }
        if ( offTex1 == 1  ) {
            mFBO.endFBO();
        }
        else if ( offTex1 == 2 ) {
            render.endFBO();
        }
        sa.glerr(106);

        // The previous camera is restored before compositing.
        render.setCamera(old_camera);//restore camera
        checkcliprect();
        render.setZEnable(false);

        {
            // The composite uses the whole texture with v flipped.
            suv.set(0,1,1,0);
            outrect.set(m_rt);
            float objectWidth = item.getMeshWidth();
            float objectHeight = item.getMeshHeight();
            TGtCamera camera = this.mCamera;
            {
                // The eye's distance from the origin is the depth at which the scaled mesh size is
                // projected into outuv.
                float t_drawRawMesh_near=camera.eye.length();

                McBoxMgr.calcOutRectInCamera(camera, objectWidth*sclx, objectHeight*scly, t_drawRawMesh_near, outuv);

                float uv_ox = outuv.left*this.width;
                float uv_height = outuv.height()*this.height;

                // For auto-sized text with a font size, the output rectangle is resized so that
                // one text line is fontsize tall. Lines are split on newline or '|', and with
                // several lines a gap of 0.15 line is counted between them. Example: 2 lines and a
                // uv height of 100 give a line height of 100/2.15, about 46.5.
                if ( this.proj3d == 0 && item.autosize == 1 && item.fontsize > 0 && item.srcinfotype == 1 && item.srcinfo.length() > 0) {
                    if ( item.txtcountx == 0 ) {
                        String[] stmp;
                        if ( item.srcinfo.indexOf(10) > 0 ) {
                            stmp = item.srcinfo.split("\n");
                        }
                        else {
                            stmp = item.srcinfo.split("\\|");
                        }
                        item.txtcounty = stmp.length; //1 line for 1 unit
                        for ( int i =0; i < stmp.length; i++ ) {
                            if ( stmp[i].length() > item.txtcountx ) item.txtcountx = stmp[i].length();
                        }
                    }
                    if ( item.txtcounty > 0 ) {
                        float uv_fixheight = uv_height/item.txtcounty;// per uv
                        if ( item.txtcounty > 1 ) {
                            float k1 = 0.14999998f;
                            uv_fixheight = uv_height/(item.txtcounty+(item.txtcounty-1)*k1);
                        }

                        float k2 = item.fontsize / uv_fixheight;
                        float offx = m_rt.width()*k2/2;
                        float offy = k2*m_rt.height()/2;

                        if ( item.alignx == 0 ) {
                            outrect.setWH(m_rt.left, m_rt.top, offx, offy);
                        }
                        else {
                            float cx = m_rt.centerX();
                            float cy = m_rt.centerY();
                            outrect.set(cx-offx, cy - offy, cx+offx, cy+offy);
                        }
                        uv_ox = outuv.left*outrect.width();
                    }
                }
                // Left-aligned items are moved left by the mesh's projected left offset.
                if ( item.alignx == 0 ) {
                    outrect.move(-uv_ox, 0);
                }
            }
            // backcolor2 fills behind the mesh. With invs=1 in srcpara, the fill is shrunk to the
            // mesh aspect inside outrect, scaled by padding unless sizing was a fit, and reduced
            // by 6 in width and height.
            if ( item.backcolor2 != 0 ) {
                if ( item.srcpara.indexOf("invs=1;")>=0 ) {

                    float centerX = outrect.centerX();
                    float centerY = outrect.centerY();
                    TGtRect new_out = sm.getTmpRect();
                    float meshRatio = objectWidth/objectHeight;
                    float newW,newH;

                    if ( meshRatio > outrect.width()/outrect.height() ) {
                        newW = outrect.width();
                        newH = objectHeight/objectWidth*newW;
                    }
                    else {
                        newH = outrect.height();
                        newW = meshRatio*newH;
                    }

                    if ( item.padding != 0 && !isSizeFit) {
                        newW = newW*item.padding;
                        newH = newH*item.padding;
                    }
                    newW -= 6; newH -= 6;
                    new_out.setWH(centerX - newW/2, centerY - newH/2, newW, newH);

                    render.drawColor(new_out, item.backcolor2);
                }
                else {
                    render.drawColor(outrect, item.backcolor2);
                }
            }
            // On box players with proj3d, the texture is drawn onto face proj3d-1, and proj3d2-1
            // when set. With size0 and the box camera, only the area the mesh covers from that
            // face's look is used.
            if ( this.proj3d != 0 && g.getPlayer().isMcBox()) {
                if ( item.size0 != null && eyemode == MeshLookMode.emLookByMcvCamera ) {
                    TGtRect box_out = sm.getTmpRect();
                    McBoxMgr.McBoxLook lookinfo =  g.getMcBoxMgr().getLookInfo(this.proj3d-1);
                    if ( lookinfo != null ) {
                        g.getMcBoxMgr().calcMeshOutUV(lookinfo, box_out, mCamera, mCamera.getScreenwidth(), mCamera.getScreenheight());
                    }
                    box_out.insy1();

                    g.getMcBoxMgr().drawMcv3DProj(offTex, box_out, 3, this.alpha, this.proj3d-1);
                    if ( proj3d2 != 0 ) {
                        g.getMcBoxMgr().drawMcv3DProj(offTex, box_out, 3, this.alpha, this.proj3d2-1);
                    }

                }
                else {
                    g.getMcBoxMgr().drawMcv3DProj(offTex, suv, 3, this.alpha, this.proj3d-1);
                    if ( proj3d2 != 0 ) {
                        g.getMcBoxMgr().drawMcv3DProj(offTex, suv, 3, this.alpha, this.proj3d2-1);
                    }
                }
            }
            else {
                // Otherwise the rectangle is mapped by the canvas and the texture drawn there.
                // Texture-pack animations with mode bit 2 draw first and can replace the mesh
                // image when they return 2; the others draw on top afterwards.
                TGtRect tmpOutRect = mTmpRect1;
                tmpOutRect.set(outrect);
                getCanvas().getOutRect(tmpOutRect);

                boolean needDrawOffTex = true;
                int tp = (item.tsmode&2);
                if ( tp != 0 ) {
                    tp = drawts1(item, tmpOutRect, offTex);
                    if ( tp == 2 ) needDrawOffTex = false;
                }

                tp = (item.tsmode2&2);
                if ( tp != 0 ) {
                    tp = drawts2(item, tmpOutRect, offTex);
                    if ( tp == 2 ) needDrawOffTex = false;
                }

                if ( needDrawOffTex ) {
                    render.drawRect(offTex, tmpOutRect, suv, 3);
                }

                tp = (item.tsmode&2);
                if ( item.tsmode > 0 && tp == 0 ) {
                    tp = drawts1(item, tmpOutRect, offTex);
                }
                tp = (item.tsmode2&2);
                if ( item.tsmode2 > 0 && tp == 0 ) {
                    tp = drawts2(item, tmpOutRect, offTex);
                }
            }
        }

    }
    /**
     * Applies anipara keyword animations to the world matrix, all timed by wall-clock ticks. zoom
     * oscillates a uniform scale between zoom1 and zoom2. rock swings about an axis (xyz 1 is X, 3
     * is Z, anything else Y). shake moves along an axis. move slides along v with pauses. An ft of
     * 0 counts as 1, and a0 offsets rock and shake.
     */
    void checkAniPara(Mcv3DItem item, float[] m1)
    {

        if ( item.anipara.length() == 0 ) return ;
        long now = sa.GetTickCount();
        if ( item.anipara.contains("zoom;") ) {
            float scl_a = UDPHelper.getFloat(item.anipara, "zoom1");
            float scl_b = UDPHelper.getFloat(item.anipara, "zoom2");
            float ft = UDPHelper.getFloat(item.anipara, "ft");
            float a0 = UDPHelper.getFloat(item.anipara, "a0");
            if ( ft == 0 ) ft = 1;
            float t0 = (sa.GetTickCount()%10000000L)*0.002f;
            // Example: zoom1 1 and zoom2 2 give 1.5 + 0.5*sin, so the scale moves between 1 and 2.
            float scl_c = (scl_a + scl_b)/2 + (scl_b - scl_a)/2*(float)Math.sin((double)t0*ft);
            sm.beginGetP();
            sm.matScale(m1, scl_c, scl_c, scl_c);
            sm.endGetP();
        }
        if ( item.anipara.contains("rock;") ) {
            float maxrock = UDPHelper.getFloat(item.anipara, "maxrock");
            if ( maxrock == 0 ) maxrock = UDPHelper.getFloat(item.anipara, "max");
            int n_xyz = UDPHelper.getInt(item.anipara, "xyz");
            float ft = UDPHelper.getFloat(item.anipara, "ft");
            float a0 = UDPHelper.getFloat(item.anipara, "a0");
            if ( ft == 0 ) ft = 1;
            // Defaults are a swing of 20 about Y; max is read when maxrock is missing.
            if ( maxrock == 0 ) maxrock = 20;
            if ( n_xyz == 0 ) n_xyz = 2;

            float t0 = (sa.GetTickCount()%10000000L)*0.002f;
            float xk = (float)(maxrock*Math.sin((double)t0*ft));
            xk = xk + a0;
            // With a center, the swing is about that point: the matrix is moved to the origin,
            // rotated and moved back.
            if ( item.anipara.contains("center") ) {
                sm.beginGetP();
                TGtPos pCenter = sm.getP();
                UDPHelper.getGtPos(item.anipara, "center", pCenter);
                sm.matTranslate(m1, -pCenter.x, -pCenter.y, -pCenter.z);
                if ( n_xyz == 1 ) {
                    sm.matRotate(m1,xk,1,0,0);
                }
                else if ( n_xyz == 3 ) {
                    sm.matRotate(m1,xk,0,0,1);
                }
                else {
                    sm.matRotate(m1,xk,0,1,0);
                }
                sm.matTranslate(m1, pCenter.x, pCenter.y, pCenter.z);
                sm.endGetP();
            }
            else {
                if ( n_xyz == 1 ) {
                    sm.matRotateFront(m1,xk,1,0,0);
                }
                else if ( n_xyz == 3 ) {
                    sm.matRotateFront(m1,xk,0,0,1);
                }
                else {
                    sm.matRotateFront(m1,xk,0,1,0);
                }
            }
        }

        if ( item.anipara.contains("shake;") ) {
            float fval = UDPHelper.getFloat(item.anipara, "maxshake");
            if ( fval == 0 ) fval = UDPHelper.getFloat(item.anipara, "max");
            int n_xyz = UDPHelper.getInt(item.anipara, "shake_xyz");
            if ( n_xyz == 0 ) n_xyz = UDPHelper.getInt(item.anipara, "xyz");

            float ft = UDPHelper.getFloat(item.anipara, "ft");
            float a0 = UDPHelper.getFloat(item.anipara, "a0");
            if ( ft == 0 ) ft = 1;
            // The default shake is 0.05 along Y, and shake_xyz takes precedence over xyz.
            if ( fval == 0 ) fval = 0.05f;
            if ( n_xyz == 0 ) n_xyz = 2;

            float t0 = (sa.GetTickCount()%10000000L)*0.002f;
            float xk = (float)(fval*Math.sin((double)t0*ft));
            xk = xk + a0;
            sm.beginGetP();
            if ( n_xyz == 1 ) {
                sm.matTranslate(m1,xk,0,0);
            }
            else if ( n_xyz == 3 ) {
                sm.matTranslate(m1,0,0,xk);
            }
            else {
                sm.matTranslate(m1,0,xk,0);
            }
            sm.endGetP();
        }
        // v is the step per draw, and the matrix is moved by v's direction times movelen+len0. In
        // state 2, movelen grows by |v| until it reaches len. State 3 holds the position for
        // move_delay2 ms, then state 1 waits move_delay1 ms with no offset. move_mode 1 runs back
        // down to 0 on alternate passes; other modes restart from 0. Example: v (0.1,0,0) and len
        // 1 reach state 3 after ten draws. A len of 0 never stops.
        if ( item.anipara.contains("move;") ) {
            int move_mode = UDPHelper.getInt(item.anipara, "move_mode");
            sm.beginGetP();
            TGtPos v = sm.getP();
            if ( !UDPHelper.getGtPos(item.anipara, "v", v) ) {
                v.set(0,0,0);
            }
            long tick1 = now;
            // movestate: 0 init, 1 wait move_delay1, 2 moving, 3 wait move_delay2
            if ( item.movestate == 0 ) {
                item.movelen = 0;
                item.movetick1 = sa.GetTickCount();
                item.movestate = 1;
            }
            else if ( item.movestate == 1 ) {
                int dt = UDPHelper.getInt(item.anipara, "move_delay1");
                if ( dt==0 ) {
                    item.movestate = 2;
                    item.movetick1 = tick1;
                }
                else if ( tick1 - item.movetick1 >= dt ) {
                    item.movestate = 2;
                    item.movetick1 = tick1;
                }
            }

            if ( item.movestate == 2 || item.movestate == 3 ) {
                float r = v.length();
                if ( r > 0 ) {
                    if ( item.movestate == 2 ) {
                        if ( move_mode == 1 && item.moveinv ) {
                            item.movelen -= r;
                        }
                        else {
                            item.movelen += r;
                        }
                    }
                    float len0 = UDPHelper.getFloat(item.anipara, "len0");
                    v.mul((item.movelen+len0)/r);
                    if ( item.movestate == 3 ) {
                        int dt = UDPHelper.getInt(item.anipara, "move_delay2");
                        boolean isok = false;
                        if ( dt == 0 ) {
                            isok = true;
                        }
                        else if ( tick1 - item.movetick1 >= dt ) {
                            isok = true;
                        }
                        if ( isok ) {
                            item.movestate = 1;
                            item.moveinv = !item.moveinv;
                            if ( !(move_mode == 1 && item.moveinv) ) {
                                item.movelen = 0;
                            }

                            item.movetick1 = tick1;
                        }
                    }
                    else {
                        float len_ = UDPHelper.getFloat(item.anipara, "len");
                        if ( len_ > 0 ) {
                            if ( move_mode == 1 && item.moveinv ) {
                                if ( item.movelen <= 0 ) {
                                    item.movetick1 = tick1;
                                    item.movestate = 3;
                                }
                            }
                            else {
                                if ( item.movelen >= len_ ) {
                                    item.movetick1 = tick1;
                                    item.movestate = 3;
                                }
                            }
                        }
                    }
                    sm.matTranslate(m1, v.x, v.y, v.z);
                    item.cur_pos.add(v);
                }
            }


            sm.endGetP();

        }

    }

    /**
     * Draws only the current item's texture-pack animations, with no mesh texture (offTex 0), into
     * the box rectangle as mapped by the canvas.
     */
    @Override
    public void on3DPlayerDrawFace()
    {
        if ( this.curitemno < 0 ) return ;
        Mcv3DItem item = meshlist.get(curitemno);
        g.getPlayer().getMcvRender();
        m_rt.setWH(left, top, width, height);
        getCanvas().getOutRect(m_rt);
        drawts1(item, m_rt, 0);
        drawts2(item, m_rt, 0);
    }
    /**
     * Draws the first texture-pack animation. Mode bit 4 plays it as a leave animation from
     * mLeaveBeginFrameNo; when frame count*step-1 is reached, the waiting item moves to
     * nextitemno. Bits 1 and 2 play it from the item's start frame for count*step frames. When
     * both run, the later result is returned. Example: count 10 and step 2 finish the leave at
     * frame 19.
     */
    int drawts1(Mcv3DItem item, TGtRect mBoxRect, int offTex)
    {
        int rz = 0;
        if ( item.tsmode != 0 && item.tsinfo != null ) {
            long fn = 0;
            if ( (item.tsmode&0x4) != 0 && mLeaveNextNo >= 0) {//leave
                fn = g.getFrameNo() - mLeaveBeginFrameNo;
                int imgcount = item.tsinfo.count*item.tsinfo.step;
                rz = item.tsinfo.draw(mBoxRect, item.tsmode, fn, offTex, suv);
                if  ( fn >= imgcount-1 ) {
                    nextitemno = mLeaveNextNo;
                    mLeaveNextNo = -1;
                }
            }
            if ( (item.tsmode&0x3) != 0 ) { //begin 1 or replace 2
                fn = g.getFrameNo() - this.beginItemFrameNo;
                int imgcount = item.tsinfo.count*item.tsinfo.step;
                if ( fn < imgcount ) {
                    rz = item.tsinfo.draw(mBoxRect, item.tsmode, fn, offTex, suv);
                }
            }
        }
        return rz;
    }
    /**
     * Works like drawts1 for the second animation, except that a leave-mode animation draws only
     * while a leave is pending and never as an entry animation.
     */
    int drawts2(Mcv3DItem item, TGtRect mBoxRect, int offTex)
    {
        if ( item.tsmode2 != 0 && item.tsinfo2 != null ) {
            long fn = 0;
            if ( (item.tsmode2&0x4) != 0 ) {
                if ( mLeaveNextNo >= 0 ) {
                    fn = g.getFrameNo() - mLeaveBeginFrameNo;
                    int imgcount = item.tsinfo2.count*item.tsinfo2.step;
                    int rz = item.tsinfo2.draw(mBoxRect, item.tsmode2, fn, offTex, suv);
                    if  ( fn >= imgcount-1 ) {
                        nextitemno = mLeaveNextNo;
                        mLeaveNextNo = -1;
                    }
                    return rz;
                }
            }
            else {
                fn = g.getFrameNo() - this.beginItemFrameNo;
                int imgcount = item.tsinfo2.count*item.tsinfo2.step;
                if ( fn < imgcount ) {
                    return item.tsinfo2.draw(mBoxRect, item.tsmode2, fn, offTex, suv);
                }
            }
        }
        return 0;
    }
    /**
     * Frame number of the last rendermesh call, used to detect frames in which it did not run.
     */
    private long mLastDrawNo = 0;
    /**
     * Issues the mesh draw with the world matrix m1 and restores renderer flags in finally. A
     * norecvshadow tag draws without shadows. The nolight tag, or a lightIntensity of 0.03 or
     * more, turns sun lighting off for this draw. Transparency forces blend mode 1 unless
     * blendmode is 2, and transparent 2 also disables culling. A text group draws one sub-mesh per
     * character.
     */
    void rendermesh(Mcv3DItem item, float[] m1, float wa, int tex_stag, TGtRect uvRect, Mcv3DItem nextMesh, float meshBlendWeight)
    {
        // A gap of more than one frame number since the last call triggers the NO DRAW message,
        // naming the first missed frame.
        if ( g.getFrameNo() > mLastDrawNo+1 ) {
            sa.ps("NO DRAW ! at" + (mLastDrawNo+1));
        }
        if ( this.Name.equals("light1") ) {
            sa.dbg();
        }
        mLastDrawNo = g.getFrameNo();
        EglRender render = g.getPlayer().getMcvRender();
        int backup_shadow_mode = render.mShadowMode;
        if ( backup_shadow_mode > 0 && this.stag.length() > 0 ) {
            if ( stag.indexOf("norecvshadow")>=0) {
                render.mShadowMode = 0;
            }
        }

        if ( outVideo != null ) {
            render.mMeshTexId = outVideo.getOutTex();
            render.mMeshTexIndex = this.outTexIndex;
        }

        sm.beginGetP();
        try {
            boolean is_sun_light = render.mIsSunLight;

            if ( this.lightIntensity < 0.03 ) {

            }
            else  {
                render.mIsSunLight = false;
            }

            if ( stag.indexOf("nolight") >= 0 ) {
                render.mIsSunLight = false;
            }
            int drawBlend = item.blendmode;
            if ( item.transparent != 0 && drawBlend != 2 ) {
                drawBlend = 1;
            }
            if ( item.transparent == 2 ) {
                render.mIsDisableCull = true;
            }
            // Each character gets an equal horizontal slice of the uv rectangle; for example, 4
            // characters over 0..1 take 0.25 each. Its matrix is its offset, the item's scale and
            // the animated scale, the item's rotation plus the animated one, and then the item's
            // position plus the animated offset.
            if (item.istxtgroup) {
                if ( item.submesh == null || item.submesh.size() == 0 ) return ;
                float l = 0;
                float t = 0;
                float b = 1.0f;
                float w = 1.0f;
                if (uvRect != null) {
                    w = uvRect.width();
                    l = uvRect.left;
                    t = uvRect.top;
                    b = uvRect.bottom;
                }
                float dt1 = w / item.submesh.size();
                TGtPos posv = this.mTmpPos1;
                TGtPos rotv = this.mTmpPos2;
                TGtPos scalev = this.mTmpPos3;
                TGtPos posDef = this.mTmpPos4;
                TGtPos offsetv = sm.getP();
                TGtPos path_dir = sm.getP();
                float u = 0;
                if ( mPath != null ) {
                    u = mPath.getProgress() + path_u0;
                }
                TGtPos path_out = new TGtPos();
                for (int i = 0; i < item.submesh.size(); i++) {
                    Mcv3DItem.SubMeshItem submesh_ = item.submesh.get(i);
                    if ( submesh_.mesh == null || submesh_.mesh.getVBuf() == null ) {
                        continue;
                    }
                    offsetv.set(0,0,0);
                    posv.set(0,0,0);
                    posDef.set(item.cur_pos);
                    updateTxtGroupAni(item, i, posv, rotv, scalev);
                    TGtRect rtmp = mTmpRect1;
                    float l2 = l + dt1;
                    rtmp.set(l, t, l2, b);
                    if ( mPath != null ) {
                        // place each character along the path by its offset
                        TGtPos dsize = sm.getP();
                        item.getMeshSize(dsize);
                        // The offset is converted from mesh units to the item's drawn size and the
                        // group spacing, reversed on clockwise paths, and then turned into path
                        // progress.
                        float xoff1 = (submesh_.offset.x/item.txtgroup.meshsize.x)*dsize.x*item.txtgroup.space;
                        if ( mPath.isCW ) xoff1 = -xoff1;
                        if ( u == 0.9975f ) {
                            sa.dbg();
                        }
                        if ( u == 0 ) {
                            sa.dbg();
                        }
                        float utemp = mPath.getProgressByLength(xoff1);
                        if ( mPath.getPosByProgress(utemp + u, path_out)  ) {
                            posDef.set(path_out);
                        }
                        // binddir 1: on arc sections of a layout with a scaletag, each character
                        // faces along the arc's tangent, taken as the cross product of the axis
                        // and the radius. Elsewhere it takes the path direction at its own
                        // progress.
                        if ( this.path_binddir == 1 ) {
                            int path_index = mPath.getSectionIndex(u);
                            if ( layoutPara != null && layoutPara.scaletag.length() > 0 &&
                                    path_index >= 0 && mPath.pathlist.get(path_index).type ==  McvPath3D.PathType.emArchTo ) {
                                McvPath3D.McvPathArchTo patharc = (McvPath3D.McvPathArchTo) mPath.pathlist.get(path_index);
                                TGtPos pc = patharc.center;
                                TGtPos dv = sm.getP();

                                dv.set(path_out);
                                dv.sub(pc);
                                sm.cross3d(path_dir, patharc.axis, dv);
                                path_dir.normalize();
                                rotv.y = sm.calcAngle(path_dir.z, path_dir.x) + 90;
                            }
                            else {
                                float angle1 = getPathMoveAngle(utemp + u, this.path_binddir);
                                rotv.y = angle1;
                            }

                        }
                    }
                    else {
                        offsetv.set(submesh_.offset);
                    }
                    sm.matTransInit(mt1, offsetv.x, offsetv.y, offsetv.z);
                    sm.matScale(mt1, item.cur_scale.x, item.cur_scale.y, item.cur_scale.z);
                    if ( !scalev.is1()) {
                        sm.matScale(mt1, scalev.x, scalev.y, scalev.z);
                    }
                    rotv.add(item.cur_rot);
                    sm.matRotateZXY(mt1, rotv.x, rotv.y, rotv.z);
                    posDef.add(posv);
                    sm.matTranslate(mt1, posDef.x, posDef.y, posDef.z);

                    // Blending needs the matching character of the partner item; without it, this
                    // character is skipped.
                    if ( nextMesh != null ) {
                        Mcv3DItem.SubMeshItem nxi = (nextMesh.submesh != null && i < nextMesh.submesh.size()) ? nextMesh.submesh.get(i) : null;
                        if (nxi == null || nxi.mesh == null || nxi.mesh.getVBuf()==null ) {
                            l = l2;
                            continue;
                        }
                        render.setBlendMesh(nxi.mesh, meshBlendWeight);
                    }
                    if ( matWorld2 != null ) {
                        sm.matMulLeft(mt1, matWorld2);
                    }

                    // checkVBox maps the matrix into box space when the object sits in a 3D layer
                    // with a virtual size.
                    checkVBox(mt1, posDef, item.isStdRoom, item.isNeedScaleToVBox());
                    render.drawMesh(item.texid, submesh_.mesh, null, drawBlend, mt1, this.vSunDir, wa, item.texrefl, rtmp, tex_stag, item.reflect, item.specular, item.mulcolor, item.refl0);
                    render.setBlendMesh(null, 0);

                    l = l2;
                }

            }
            else {
                // Skin meshes are drawn without the vertex buffer check.
                if ( item.mesh == null || (!item.mesh.isSkinMesh() && item.mesh.getVBuf() == null) ) return ;
                if ( nextMesh != null ) {
                    render.setBlendMesh(nextMesh.mesh, meshBlendWeight);
                }
                // matWorld2 is applied to the mt1 copy, so m1 itself is not changed.
                if ( matWorld2 != null ) {
                    sm.copyMatrix(m1, mt1);
                    sm.matMulLeft(mt1, matWorld2);
                    checkVBox(mt1, item.cur_pos, item.isStdRoom, item.isNeedScaleToVBox());
                    render.drawMesh(item.texid, item.mesh, null, drawBlend, mt1, this.vSunDir, wa, item.texrefl, uvRect, tex_stag, item.reflect, item.specular, item.mulcolor, item.refl0);
                }
                else {
                    checkVBox(m1, item.cur_pos, item.isStdRoom, item.isNeedScaleToVBox());
                    render.drawMesh(item.texid, item.mesh, null, drawBlend, m1, this.vSunDir, wa, item.texrefl, uvRect, tex_stag, item.reflect, item.specular, item.mulcolor, item.refl0);
                }
            }
            render.setBlendMesh(null, 0);
            render.mIsSunLight = is_sun_light;
        }
        finally {
            sm.endGetP();
            render.mShadowMode = backup_shadow_mode;
            render.mMeshTexId = 0;
            render.mMeshTexIndex = 0;
            render.mIsDisableCull = false;
        }

    }
    /**
     * Per-character offsets driven by the play frame count. The phase is frame/120 plus ind/8, or
     * ind/16 for depth, so neighbouring characters are out of step. The wave amplitudes are 0.04
     * in z and 0.02 in y. The depth scale runs between 1 and 5. The rotations advance
     * continuously.
     */
    void updateTxtGroupAni(Mcv3DItem item, int ind, TGtPos pos_def, TGtPos rot_def, TGtPos size_def)
    {
        pos_def.clear();
        rot_def.clear();
        size_def.set(1,1,1);
        if ( item.txtgroup.ani == M3DTxtAni.aniT3dWaveZ ) {
            pos_def.z = (float) (0.04f* Math.sin(((double)(getPlayFrameCount1()%10000000L)/120 + (float)ind/8) * 6.283185005187988));
        }
        else if ( item.txtgroup.ani == M3DTxtAni.aniT3dWaveY ) {
            pos_def.y = (float) (0.02f* Math.sin(((double)(getPlayFrameCount1()%10000000L)/120 + (float)ind/8) * 6.283185005187988));
        }
        else if ( item.txtgroup.ani == M3DTxtAni.aniT3dRotY ) {
            rot_def.y = sm.r2a((float) (((double)(getPlayFrameCount1()%10000000L)/120 + 0.0f) * 6.283185005187988));
        }
        else if ( item.txtgroup.ani == M3DTxtAni.aniT3dRotX ) {
            rot_def.x = sm.r2a((float) (((double)(getPlayFrameCount1()%10000000L)/120 + 0.0f) * 6.283185005187988));
        }
        else if ( item.txtgroup.ani == M3DTxtAni.aniT3dWaveDepth ) {
            size_def.z =(float) (2.0f*(Math.cos(((double)(getPlayFrameCount1()%10000000L)/120 + (float)ind/16) * 6.283185005187988) + 1.0) + 1.0);
        }

    }
    /**
     * Draws the water surface over waterArea, then edge strips along the item's water1 top, left
     * and right lines as textured quads. Each quad buffer is built on the first draw from the line
     * lists, scaled into waterArea, and cached on the item, so later changes to waterArea do not
     * rebuild it. Nothing is drawn without a loaded water area texture or a waterArea.
     */
    void drawWater(Mcv3DItem item)
    {

        EglRender render = g.getPlayer().getMcvRender();

        if ( item.texWaterArea <= 0 ) return ;
        if ( this.waterArea == null ) return ;

        if ( !mWater1.isInitOk() ) {
            mWater1.init(this.getMcv().getDir());
        }
        mWater1.setWaterArea(this.waterArea);
        mWater1.setTexWaterArea(item.texWaterArea);
        mWater1.draw();

        if ( mWater1.texTop != null && item.water1 != null ) {

            // kx turns a line's x range into texture repeats of the top tile. ky relates the tile
            // height to the area height and sets the strip thickness h0.
            float kx = waterArea.width()/mWater1.texTop.getTileWidth();
            float ky = mWater1.texTop.getTileHeight()/waterArea.height();
            float h0 = ky*0.5f;
            if ( item.water1.txthv > 0 ) {
                h0 = ky*item.water1.txthv*0.5f;
            }

            float h1 = h0/5.0f;

            if ( item.waterlineQuads == null ) {
                ArrayList<TGtQuad> qlist = new ArrayList<TGtQuad>();
                ArrayList<TGtQuad> texlist = new ArrayList<TGtQuad>();
                for ( int i = 0; i < item.water1.waterline.size(); i++ ) {
                    TGtRect r = item.water1.waterline.get(i);
                    TGtQuad q = new TGtQuad();
                    TGtQuad texUV = new TGtQuad();
                    float l = r.left;
                    float rr = r.right;
                    float t = r.top;
                    float b = r.bottom;
                    // The top edge is raised by h0 and the bottom lowered by h1 = h0/5. Lines that
                    // climb or fall by more than a tenth of ky raise one end less.
                    if ( b < t - ky*0.1f ) {
                        q.set(l, t-h0, rr, b-0.6f*h0, rr, b+h1, l, t+h1);
                    }
                    else if ( b > t + ky*0.1f ) {
                        q.set(l, t-0.3f*h0, rr, b-h0*0.7f, rr, b+h1, l, t+h1);
                    }
                    else {
                        q.set(l, t-h0, rr, b-h0, rr, b+h1, l, t+h1);
                    }
                    q.mul(waterArea.width(), waterArea.height());
                    q.move(waterArea.left, waterArea.top);
                    texUV.set(r.left*kx, 0, r.right*kx, 1.0f);
                    qlist.add(q);
                    texlist.add(texUV);
                }
                item.waterlineQuads = render.createVertexBufferQ(qlist.size(), qlist, texlist, false);
            }

            mWater1.texTop.refreshFrame();
            render.drawQBuffer(mWater1.texTop.texid, item.waterlineQuads, render.getCanvasWidth(), render.getCanvasHeight(), 1, 0, mWater1.texTop.suv, mWater1.alhpa, -1);

            if ( item.leftlineQuads == null ) {
                // Side strips are 0.7 tile widths wide and reach down to the bottom of the area,
                // which is y 1 before scaling.
                float lw  = mWater1.texLeft.getTileWidth()/waterArea.width()*0.7f;
                h0 = ky*0.2f;
                if ( item.water1.txthv > 0 ) {
                    h0 = ky*item.water1.txthv*0.2f;
                }
                ArrayList<TGtQuad> qlist_ = new ArrayList<TGtQuad>();
                ArrayList<TGtQuad> texlist_ = new ArrayList<TGtQuad>();
                for ( int i = 0; i < item.water1.leftline.size(); i++ ) {
                    TGtRect r = item.water1.leftline.get(i);
                    TGtQuad q = new TGtQuad();
                    TGtQuad texUV = new TGtQuad();
                    float l = r.left;
                    float rr = r.right;
                    float t = r.top;
                    float b = r.bottom;
                    q.set(rr-lw, b-h0/2.0f, rr, b-h0, l, 1.0f, l-lw, 1.0f);

                    q.mul(waterArea.width(), waterArea.height());
                    q.move(waterArea.left, waterArea.top);
                    texUV.set(0,0,1,1);
                    qlist_.add(q);
                    texlist_.add(texUV);
                }
                item.leftlineQuads = render.createVertexBufferQ(qlist_.size(), qlist_, texlist_, false);
            }

            mWater1.texLeft.refreshFrame();
            render.drawQBuffer(mWater1.texLeft.texid, item.leftlineQuads, render.getCanvasWidth(), render.getCanvasHeight(), 1, 0, mWater1.texLeft.suv, mWater1.alhpa, -1);

            if ( item.rightlineQuads == null ) {
                float lw  = mWater1.texRight.getTileWidth()/waterArea.width()*0.7f;
                if ( item.water1.txthv > 0 ) {
                    h0 = ky*item.water1.txthv*0.2f;
                }
                ArrayList<TGtQuad> qlist_ = new ArrayList<TGtQuad>();
                ArrayList<TGtQuad> texlist_ = new ArrayList<TGtQuad>();
                for ( int i = 0; i < item.water1.rightline.size(); i++ ) {
                    TGtRect r = item.water1.rightline.get(i);
                    TGtQuad q = new TGtQuad();
                    TGtQuad texUV = new TGtQuad();
                    float l = r.left;
                    float rr = r.right;
                    float t = r.top;
                    float b = r.bottom;

                    q.set(l, t-h0, l+lw, t-h0/2.0f, rr+lw, 1.0f, rr, 1.0f);

                    q.mul(waterArea.width(), waterArea.height());
                    q.move(waterArea.left, waterArea.top);
                    texUV.set(0,0,1,1);
                    qlist_.add(q);
                    texlist_.add(texUV);
                }
                item.rightlineQuads = render.createVertexBufferQ(qlist_.size(), qlist_, texlist_, false);
            }

            mWater1.texRight.refreshFrame();
            render.drawQBuffer(mWater1.texRight.texid, item.rightlineQuads, render.getCanvasWidth(), render.getCanvasHeight(), 1, 0, mWater1.texRight.suv, mWater1.alhpa, -1);
        }

    }
    /**
     * Projects the 8 corners of the mesh bounds with the camera. It returns the factor that makes
     * their screen box fill the screen times padding and zoom along the limiting axis. Example: on
     * an 800x600 screen a 200x100 box has ratio 2, above 1.33, so the factor is
     * 800*padding*zoomx/200, which is 3 for padding 0.75. A null mesh or a flat projection returns
     * 1.
     */
    float calcAutoSizeFk(McvMesh mesh, TGtCamera camera, float zoomx, float zoomy, float padding)
    {
        if ( mesh == null ) return 1;
        if ( this.mTmpBounds == null ) {
            this.mTmpBounds = new TGtPos[8];
            for ( int i = 0; i < 8; i++ ) {
                this.mTmpBounds[i] = new TGtPos();
            }
        }
        float minx, miny, minz, maxx, maxy, maxz;
        minx = mesh.bound_p1.x;
        miny = mesh.bound_p1.y;
        minz = mesh.bound_p1.z;
        maxx = mesh.bound_p2.x;
        maxy = mesh.bound_p2.y;
        maxz = mesh.bound_p2.z;
        this.mTmpBounds[0].set(minx, miny, minz);
        this.mTmpBounds[1].set(maxx, miny, minz);
        this.mTmpBounds[2].set(maxx, maxy, minz);
        this.mTmpBounds[3].set(minx, maxy, minz);

        this.mTmpBounds[4].set(minx, miny, maxz);
        this.mTmpBounds[5].set(maxx, miny, maxz);
        this.mTmpBounds[6].set(maxx, maxy, maxz);
        this.mTmpBounds[7].set(minx, maxy, maxz);

        try {
            sm.beginGetP();
            TGtPos tmpPos = sm.getP();
            boolean isInited = false;
            float uv_minx = 0, uv_miny = 0, uv_maxx = 0, uv_maxy = 0;
            // screen bounds of the 8 box corners
            for ( int i = 0; i < 8; i++ ) {
                camera.calcScreenPos(this.mTmpBounds[i], tmpPos);
                float cc_x = tmpPos.x;
                float cc_y = tmpPos.y;

                if ( isInited ) {
                    if ( cc_x < uv_minx ) uv_minx = cc_x;
                    if ( cc_x > uv_maxx ) uv_maxx = cc_x;
                    if ( cc_y < uv_miny ) uv_miny = cc_y;
                    if ( cc_y > uv_maxy ) uv_maxy = cc_y;
                }
                else {
                    uv_minx = uv_maxx = cc_x;
                    uv_miny = uv_maxy = cc_y;
                    isInited = true;
                }
            }
            float uv_w = uv_maxx - uv_minx;
            float uv_h = uv_maxy - uv_miny;
            if ( uv_w == 0 || uv_h == 0 ) return 1;
            float mh = camera.getScreenheight();
            float mw = camera.getScreenwidth();
            float mfk;
            float r1 = uv_w/uv_h;
            float va = mw/mh;
            if ( r1 > va ) {
                mfk = mw*padding*zoomx/uv_w;
            }
            else {
                mfk = mh*padding*zoomy/uv_h;
            }
            return mfk;
        }
        finally {
            sm.endGetP();
        }
    }

    /**
     * Returns false for every frame, so draw1 always goes on to draw the mesh.
     */
    boolean drawByAniAction(Mcv3DItem item)
    {
        if ( mFrameAni.getCurFrame() == null ) {
            return false;
        }
        return false;
    }
    /**
     * A frame with the action daPlayNextItem switches to the next item, as if the play time had
     * run out.
     */
    @Override
    public void onFrameCmd(McvImageFrame frame0)
    {
        if ( frame0.action == McvImageFrame.DrawAction.daPlayNextItem ) {
            playNextItem();
        }
    }

    /**
     * Applies the same switching rules as update. At the end of the list, play end is set, and the
     * box either repeats from 0 or hides unless the page is at its end.
     */
    void playNextItem()
    {
        if ( curitemno+1 >= meshlist.size() ) {
            setPlayEnd(true);
            if ( this.mIsRepeat ) {
                setNextItemno(0);
            }
            else {
                if ( isAtPageEnd() ) {

                }
                else {
                    setHide(true);
                }
            }
        }
        else {
            setNextItemno(curitemno+1);
        }
    }
    private long mLastFrameCount1 = 0;
    /**
     * Frame counter for item animations. In edit mode it is the number of ticks since the item
     * began, divided by FrameAni.FRAME_STEP_TICK. In play it is the global frame number, made
     * relative to the item's start frame only when isSyncNull. A paused object returns its last
     * value, so its animations freeze. Negative values are clamped to 0.
     */
    public long getPlayFrameCount1()
    {
        long frame = 0;
        if ( g.isInEdit() ) {
            if ( mIsPause ) {
                return mLastFrameCount1;
            }
            if ( g.isInEdit() && this.mTestAniModeStartTick != 0
                    && (int)(sa.GetTickCount()-mTestAniModeStartTick) > mTestAniModeTimeLen ) {
                mTestAniModeStartTick = 0;
            }
            frame = (int)(getTickCount() - this.beginItemTick);
            if ( frame < 0 ) frame = 0;
            mLastFrameCount1 = frame / FrameAni.FRAME_STEP_TICK;
            return mLastFrameCount1;
        }
        if ( mIsPause ) {
            return mLastFrameCount1;
        }
        frame = g.getFrameNo();
        if ( g.isSyncNull() ) {
            frame -= this.beginItemFrameNo;
        }
        if ( frame < 0 ) frame = 0;
        mLastFrameCount1 = frame;
        return mLastFrameCount1;
    }
    @Override
    public int getItemCount()
    {
        return meshlist.size();
    }
    @Override
    public McvItem getItem(int itemno)
    {
        if ( itemno < 0 || itemno >= meshlist.size() ) return null;
        return meshlist.get(itemno);
    }
    /**
     * Rejects indices out of range and items of other types; the list size never changes.
     */
    @Override
    public boolean setItem(int itemno, McvItem item)
    {
        if ( itemno < 0 || itemno >= meshlist.size() ) return false;
        if (!(item instanceof  Mcv3DItem)) return false;
        meshlist.set(itemno, (Mcv3DItem)item);
        return true;
    }
    /**
     * Queues an item switch. Indices past the end are rejected, and an index already queued or
     * already waiting is ignored. When the current item has a leave animation, the index waits in
     * mLeaveNextNo until drawts1 or drawts2 finish it; otherwise it goes straight to nextitemno.
     * -1 cancels both.
     */
    public void setNextItemno(int nextno_)
    {
        if ( nextno_ >= meshlist.size() ) {
            sa.ps("BAD NextItem !");
            return ;
        }
        if ( nextno_ >= 0  && ( nextitemno == nextno_ || mLeaveNextNo == nextno_ ) ) {
            return ;
        }
        if ( nextno_ >= 0 && curitemno >= 0 && meshlist.get(curitemno).isLeaveAni() ) {
            mLeaveNextNo = nextno_;
            mLeaveBeginFrameNo = g.getFrameNo();
        }
        else {
            nextitemno = nextno_;
            mLeaveNextNo = -1;
        }
    }
    /**
     * Appends an item whose number is its position in the list.
     */
    @Override
    public Mcv3DItem newItem()
    {
        Mcv3DItem item = new Mcv3DItem(this, meshlist.size());
        meshlist.add(item);
        return item;
    }
    @Override
    public void clearItem()
    {
        meshlist.clear();
    }
    /**
     * Frees each item's resources, the FBO, the test texture and the water object; meshlist itself
     * keeps its items.
     */
    @Override
    public void release()
    {
        for ( int i = 0; i < meshlist.size(); i++ ) {
            meshlist.get(i).release();
        }
        if ( this.mFBO != null ) {
            mFBO.freeFBO();
            mFBO = null;
        }
        if ( this.testtex != 0 ) {
            g.getEglHelper().freeTexture(this.testtex);
            testtex = 0;
        }
        if ( mWater1 != null ) {
            this.mWater1.release();
        }
        m_isStarted = false;
    }
    /**
     * m3dAniMoveU maps to reflect 2D, the two Y rotation modes map to cube, and anything else maps
     * to color.
     */
    public static M3dDrawMode getDrawModeByAniMode(M3DBoxAni ani)
    {
        if ( ani == M3DBoxAni.m3dAniMoveU ) {
            return M3dDrawMode.m3drawReflect2D;
        }
        if ( ani != M3DBoxAni.m3AniEyeRotY && ani != M3DBoxAni.m3AniRotY ) {
            return M3dDrawMode.m3drawColor;
        }
        return M3dDrawMode.m3drawCube;
    }
    /**
     * Adds every file the box needs to the upload list: water textures, mesh files, the source
     * file, textures, the environment map, texture-pack sheets and character meshes. Standard
     * rooms are rebuilt and plain meshes loaded here so their materials can be listed.
     */
    @Override
    public boolean onUpload(ArrayList<McvObj.TUploadMcvFileInfo> list)
    {
        super.onUpload(list);
        if ( waterMode == 1 && mWater1 != null ) {
            addNeedUploadFile(list, mWater1.texFallFile, null);
            addNeedUploadFile(list, mWater1.texTopFile, null);
            addNeedUploadFile(list, mWater1.texLeftFile, null);
            addNeedUploadFile(list, mWater1.texRightFile, null);
        }
        for ( int i = 0; i < meshlist.size(); i++ ) {
            Mcv3DItem item = meshlist.get(i);
            addNeedUploadFile(list, item.meshfile, item);
            String meshfile = item.getMeshFile();
            McBoxMgr.McBoxInfo boxinfo = McBoxMgr.getUploadBoxInfo();
            if ( item.stdmesh.length() > 0 && boxinfo != null ) {
                if ( UDPHelper.getValue(item.stdmesh, "type").equals("room") ) {
                    String roomid = UDPHelper.getValue(item.stdmesh, "name");
                    McBoxSize bs = new McBoxSize();
                    bs.setsize(boxinfo.size3);
                    TGtPos ds = new TGtPos();
                    ds.set(1, 1, 1);
                    if ( item.msize > 0 ) {
                        ds.set(item.msize, item.msize, item.msize);
                    }
                    else if ( item.size0 != null && !item.size0.is1() ) {
                        ds.set(item.size0);
                    }
                    int meshid = UDPHelper.getInt(item.stdmesh, "id");
                    float border = UDPHelper.getFloat(item.stdmesh, "border");
                    if ( border == 0 ) border = 1.0f;
                    item.mesh = McBoxMgr.createBoxRoomMesh(roomid, meshid, bs, ds, false, border, getMcv());
                    item.isStdRoom = true;
                }
                if ( item.mesh != null ) {
                    meshfile = item.mesh.meshfile;
                    addNeedUploadFile(list, meshfile, item);
                }
            }
            else if ( item.mesh == null && meshfile.length() > 0 ) {
                // The mesh is loaded here, outside initSrc, to read its materials.
                item.mesh = new McvMesh();
                item.mesh.load(meshfile);
            }
            if ( item.srcinfotype == 2 ) {
                String srcfile = item.getSrcFileBySrcInfo();
                if ( McFileUtils.IsExists(srcfile) ) {
                    addNeedUploadFile(list, srcfile, item);
                }
            }
            if ( item.texfile.length() > 0 ) {
                if ( item.texfile.indexOf('|') > 0 && item.mesh != null && item.mesh.mtrls != null ) {
                    String[] tarr = item.texfile.split("\\|");
                    item.mesh.textures = new int[item.mesh.mtrls.length];
                    for ( int j = 0; j < item.mesh.mtrls.length; j++ ) {
                        if ( j < tarr.length ) {
                            addNeedUploadFile(list, getMediaFile(tarr[j], getMcv().getDir()), item);
                        }
                    }
                }
                else {
                    addNeedUploadFile(list, getMediaFile(item.texfile, getMcv().getDir()), item);
                }
            }
            else if ( item.mesh != null && item.mesh.mtrls != null ) {
                // copy material textures next to the mcv and record them in texfile
                item.mesh.textures = new int[item.mesh.mtrls.length];
                // Each existing material texture is copied into the mcv folder under its page,
                // object and item numbers plus its own name. For example, page 0, object 2, item 0
                // and wood.png give 131-wood.png. newfileForUpload reuses earlier copies. texfile
                // becomes the '|' list of these names, and empty slots are kept for missing files.
                McFileUtils.GetFileMain(McFileUtils.GetFileName(meshfile));
                String path = McFileUtils.pather(McFileUtils.GetFilePath(meshfile));
                if ( path.length() == 0 ) {
                    path = getMcv().getDir();
                }
                StringBuilder sb = new StringBuilder();
                for ( int j = 0; j < item.mesh.mtrls.length; j++ ) {
                    String mediaFile = getMediaFile(item.mesh.mtrls[j].texfile, path);
                    if ( McFileUtils.IsExists(mediaFile) ) {
                        String uploadFile = getMcv().newfileForUpload.get(mediaFile);
                        String uploadName;
                        if ( uploadFile == null ) {
                            uploadName = String.format("%d%d%d-%s", getPage().pageno + 1, objno + 1, item.itemno + 1,
                                    item.mesh.mtrls[j].texfile);
                            uploadFile = getMcv().getDir() + "/" + uploadName;
                            getMcv().newfileForUpload.put(mediaFile, uploadFile);
                            McFileUtils.copyFile(mediaFile, uploadFile);
                        }
                        else {
                            uploadName = McFileUtils.GetFileName(uploadFile);
                        }
                        if ( j > 0 ) {
                            sb.append('|');
                        }
                        sb.append(uploadName);
                        addNeedUploadFile(list, uploadFile, item);
                    }
                    else if ( j > 0 ) {
                        sb.append('|');
                    }
                }
                item.texfile = sb.toString();
            }
            // Uses the same folder fallbacks as initSrc1 when looking up the environment map.
            if ( item.envfile.length() > 0 ) {
                String texfile2 = getMediaFile(item.envfile, getMcv().getDir());
                if ( !McFileUtils.IsExists(texfile2) ) {
                    texfile2 = getMediaFile(getTexPather(item.getTexType()) + item.envfile, getMcv().getDir());
                    if ( texfile2.length() == 0 ) {
                        if ( item.getTexType() == M3DTexType.emTexEnvCube3 ) {
                            texfile2 = getMediaFile(getTexPather(M3DTexType.emTexEnvCube2) + item.envfile, getMcv().getDir());
                        }
                        else if ( item.getTexType() == M3DTexType.emTexEnvCube2 ) {
                            texfile2 = getMediaFile(getTexPather(M3DTexType.emTexEnvCube3) + item.envfile, getMcv().getDir());
                        }
                    }
                }
                if ( texfile2.length() > 0 ) {
                    addNeedUploadFile(list, texfile2, item);
                }
            }
            if ( waterMode == 1 ) {
                addNeedUploadFile(list, item.waterAreaFile, item);
            }
            if ( item.tsfile.length() > 0 ) {
                addNeedUploadFile(list, item.tsfile, item);
            }
            if ( item.tsfile2.length() > 0 ) {
                addNeedUploadFile(list, item.tsfile2, item);
            }
            if ( item.istxtgroup ) {
                for ( int j = 0; j < item.txtgroup.count; j++ ) {
                    String fn = item.getSubMeshFile(j);
                    if ( McFileUtils.IsExists(fn) ) {
                        addNeedUploadFile(list, fn, item);
                    }
                }
            }
        }
        return true;
    }
    /**
     * Draws this box for an animation in another object's list. The animation's face id is swapped
     * in for the draw and restored afterwards, including when the frame is hidden. updateFrameAni
     * is skipped while the mcv locks animation updates.
     */
    @Override
    public boolean drawani(FrameAni ani)
    {
        if ( ani == null ) return false;
        int faceIdBackup = this.mAniFaceId;
        this.mAniFaceId = ani.faceid;
        if ( !getMcv().isLockAniUpdate() ) {
            synchronized (this) {
                updateFrameAni(ani);
            }
        }
        mIsAniHide = ani.mIsAniHide;
        if ( ani.mIsAniHide ) {
            this.mAniFaceId = faceIdBackup;
            return false;
        }
        this.mFrameAni = ani;
        draw1();
        this.mAniFaceId = faceIdBackup;
        this.mFrameAni = null;
        return true;
    }
    /**
     * Reads key from the current frame's spara and blends it toward frame2's value by the frame
     * blend weight. Example: 0.2 and 0.6 at weight 0.25 give 0.3. A key missing from the current
     * frame gives 0.
     */
    float lerpBySparaF(String key, FrameAni ani, Mcv3DFrame curFrame, Mcv3DFrame frame1, Mcv3DFrame frame2)
    {
        float val = 0;
        if ( UDPHelper.checkKey(curFrame.spara, key) ) {
            val = UDPHelper.getFloat(curFrame.spara, key);
            if ( frame2 != null && UDPHelper.checkKey(frame2.spara, key) ) {
                float val2 = UDPHelper.getFloat(frame2.spara, key);
                float w = ani.getCurFrameBlendWeight();
                val = val * (1.0f - w) + val2 * w;
            }
        }
        return val;
    }
    /**
     * Turns the current key frame of a type-3 animation into object state. This covers visibility,
     * turn speed, skin action, reflect and envlight, colors, the 2D rectangle, angle, alpha, the
     * 3D pose, the path pose, the animated camera, the blend indices and the light intensity. The
     * position follows a Bezier curve between key frames when a control point exists. Other frame
     * types only run the base update. A missing or unready frame hides the object.
     */
    @Override
    public void updateFrameAni(FrameAni ani)
    {
        if ( ani == null ) return ;
        super.updateFrameAni(ani);
        if ( ani.frametype != 3 ) return ;
        float faceLeft = 0;
        float faceTop = 0;
        // For objects without a face of their own, positions are offset by the corner of the
        // animation face's rectangle.
        if ( faceid == 0 && ani.faceid > 0 && g.getMcBoxMgr().model_mcv != null ) {
            TGtRect mcvRect = g.getMcBoxMgr().getMcvRect(ani.faceid);
            if ( mcvRect != null ) {
                faceLeft = mcvRect.left;
                faceTop = mcvRect.top;
            }
        }
        Mcv3DItem item = curitemno >= 0 ? meshlist.get(curitemno) : null;
        ani.mIsAniHide = false;
        Mcv3DFrame curFrame = (Mcv3DFrame) ani.getCurFrame();
        if ( curFrame == null || ani.isFrameOk == 0 ) {
            ani.mIsAniHide = true;
            return ;
        }
        ani.getCurFrameIndex();
        Mcv3DFrame frame1 = (Mcv3DFrame) ani.getCurFrame1();
        Mcv3DFrame frame2 = (Mcv3DFrame) ani.getCurFrame2();
        ani.mIsAniHide = !curFrame.visible;
        if ( curFrame.spara != null && curFrame.spara.length() > 0 ) {
            if ( UDPHelper.checkKey(curFrame.spara, "rotspeed") ) {
                m_rotSpeed = UDPHelper.getFloat(curFrame.spara, "rotspeed");
            }
            if ( UDPHelper.checkKey(curFrame.spara, "anix") ) {
                String anix = UDPHelper.getValue(curFrame.spara, "anix");
                if ( item != null && item.mesh != null && item.mesh.isSkinMesh() ) {
                    McvSkinMesh skinMesh = (McvSkinMesh) item.mesh;
                    if ( skinMesh.getCurAni() == null || !skinMesh.getCurAni().name.equals(anix) ) {
                        item.setAniAct(anix);
                    }
                }
            }
            if ( item != null ) {
                if ( UDPHelper.checkKey(curFrame.spara, "repl") ) {
                    item.reflect = lerpBySparaF("repl", ani, curFrame, frame1, frame2);
                }
                if ( UDPHelper.checkKey(curFrame.spara, "envlight") ) {
                    item.envlight = lerpBySparaF("envlight", ani, curFrame, frame1, frame2);
                }
            }
        }
        if ( item != null && ani.IsAniFontColor() ) {
            item.forecolor = curFrame.fontcolor.getColor();
        }
        if ( item != null && ani.isAniExtColor() ) {
            item.bordercolor = curFrame.strokecolor.getColor();
        }
        boolean isPosSet;
        // Position modes. Mode 1 uses the frame rectangle, changing the size only with isAniSize;
        // a width or height of 0 keeps the current value. Mode 2 centres a scaled size on the
        // frame's x,y. Scale alone keeps the centre. Mode 0 returns to the design rectangle.
        // Example for mode 2: x 100, scalex 2 and width0 50 give width 100 and left 50.
        if ( ani.getAniPos() == 1 ) {
            float left1 = curFrame.left;
            float top1 = curFrame.top;
            float w = curFrame.width;
            if ( curFrame.width == 0 ) w = this.width;
            float h = curFrame.height;
            if ( curFrame.height == 0 ) h = this.height;
            if ( left1 != this.left || top1 != this.top || w != this.width || h != this.height ) {
                this.left = left1;
                this.top = top1;
                if ( ani.isAniSize ) {
                    this.width = w;
                    this.height = h;
                }
            }
            isPosSet = true;
        }
        else if ( ani.getAniPos() == 2 ) {
            float cx = curFrame.x;
            float cy = curFrame.y;
            this.width = curFrame.scalex * ani.getWidth0();
            this.height = curFrame.scaley * ani.getHeight0();
            this.left = cx - this.width / 2;
            this.top = cy - this.height / 2;
            isPosSet = true;
        }
        else if ( ani.IsAniScale() ) {
            float cx = this.left + this.width / 2;
            float cy = this.top + this.height / 2;
            this.width = curFrame.scalex * ani.getWidth0();
            this.height = curFrame.scaley * ani.getHeight0();
            this.left = cx - this.width / 2;
            this.top = cy - this.height / 2;
            isPosSet = true;
        }
        else if ( ani.getAniPos() != 0 ) {
            isPosSet = false;
        }
        else {
            if ( parentObj != null ) {
                this.left = parentObj.getParentLeft() + parentObj.left0;
                this.top = parentObj.getParentTop() + parentObj.top0;
                this.width = parentObj.width0;
                this.height = parentObj.height0;
            }
            else {
                this.left = getParentLeft() + left0;
                this.top = getParentTop() + top0;
                this.width = width0;
                this.height = height0;
            }
            isPosSet = true;
        }
        if ( isPosSet ) {
            this.left += faceLeft;
            this.top += faceTop;
        }
        else if ( faceLeft != 0 || faceTop != 0 ) {
            if ( parentObj != null ) {
                this.left = parentObj.left0 + faceLeft;
                this.top = parentObj.top0 + faceTop;
            }
            else {
                this.left = getParentLeft() + left0 + faceLeft;
                this.top = getParentTop() + top0 + faceTop;
            }
        }
        // In edit mode the parent object mirrors the animated rectangle, and further down the
        // angle and alpha.
        if ( isPosSet && g.isInEdit() && parentObj != null ) {
            parentObj.left = this.left;
            parentObj.top = this.top;
            parentObj.width = this.width;
            parentObj.height = this.height;
            parentObj.refreshClientRect();
        }
        if ( ani.IsAniRot() ) {
            angle = getAngle0() + curFrame.angle;
            angledir = curFrame.angledir;
            if ( g.isInEdit() && parentObj != null ) {
                parentObj.angle = angle;
            }
        }
        else {
            angle = getAngle0();
        }
        if ( ani.IsAlpha() ) {
            alpha = curFrame.alpha;
            if ( g.isInEdit() && parentObj != null ) {
                parentObj.alpha = alpha;
            }
        }
        // The animated pose flags are cleared for every frame and set again only by the parts
        // present in this frame.
        mIsAniPos = false;
        mIsAniDir = false;
        boolean isPos3 = false;
        boolean isRot3 = false;
        if ( ani.isMove3D() ) {
            mIsAniPos = true;
            if ( ani.isPos3() ) {
                if ( frame1 != null && frame1.cpos != null && frame2 != null ) {
                    float w = ani.getCurFrameBlendWeight();
                    sm.calcBezier(mPos, w, frame1.pos, frame2.pos, frame1.cpos);
                }
                else {
                    mPos.set(curFrame.pos);
                }
                if ( ani.dy != 0 ) {
                    mPos.y += ani.dy;
                }
                // binddir 3 stores the move between the two key frames, which updateDir turns into
                // a heading.
                if ( path_binddir == 3 && frame1 != null && frame2 != null ) {
                    sm.beginGetP();
                    TGtPos p2 = sm.getP();
                    TGtPos p1 = sm.getP();
                    p1.set(frame1.pos);
                    p2.set(frame2.pos);
                    if ( parent3DLayer != null && parent3DLayer != null && parent3DLayer.vsize != null ) {
                        McBoxMgr.resizePosByVSize(p2, parent3DLayer.vsize, parent3DLayer.vpos);
                        McBoxMgr.resizePosByVSize(p1, parent3DLayer.vsize, parent3DLayer.vpos);
                    }
                    mAniMoveTrans.setSub(p2, p1);
                    mIsAniDir = true;
                    sm.endGetP();
                }
                isPos3 = true;
            }
            if ( ani.isScale3() ) {
                mScale.set(curFrame.scale);
            }
            if ( ani.isMsize() ) {
                mIsAniMsize = true;
                mAniMsize = curFrame.scalex;
            }
            else {
                mIsAniMsize = false;
            }
            if ( ani.isRot3() ) {
                mRot.set(curFrame.rot);
                isRot3 = true;
            }
        }
        // A frame path adds to the key-frame position and rotation, or replaces them when the
        // frame has none.
        if ( curFrame.mPath != null ) {
            sm.beginGetP();
            TGtPos p = sm.getP();
            TGtPos rotp = sm.getP();
            float u = curFrame.path_progress + path_u0;
            if ( curFrame.mPath.getPosByProgress(u, p) ) {
                if ( isPos3 ) {
                    mPos.add(p);
                }
                else {
                    mPos.set(p);
                    mIsAniPos = true;
                }
            }
            if ( curFrame.path_binddir == 1 ) {
                TGtPos dir = sm.getP();
                curFrame.mPath.getDirT(u, dir);
                rotp.set(0, sm.calcAngle(dir.z, dir.x), 0);
                if ( isRot3 ) {
                    mRot.add(rotp);
                }
                else {
                    mRot.set(rotp);
                    mIsAniPos = true;
                }
            }
            sm.endGetP();
        }
        mIsAniCamera = false;
        if ( curFrame.lookmode == 1 ) {
            mIsAniCamera = true;
            eye.set(curFrame.eye);
            at.set(curFrame.lookat);
        }
        // A blend index of -1 leaves the current blend pair unchanged.
        if ( curFrame.meshBlendIndex >= 0 ) {
            meshBlendItemIndex1 = curFrame.meshBlendIndex;
            meshBlendItemIndex2 = -1;
            meshBlendWeight = curFrame.meshBlendWeight;
        }
        // Bit 1 of tmpTag marks that this frame sets lightIntensity.
        if ( (curFrame.tmpTag & 1) != 0 ) {
            lightIntensity = curFrame.lightIntensity;
        }
    }
    /**
     * Moves each animation to the page time and draws it. An animation bound to another object is
     * drawn by that object; any other updates this box and calls draw1 once when visible.
     * mAniFaceId and mFrameAni are set only for that call.
     */
    public void drawFrameAni()
    {
        for ( int i = 0; i < anilist.size(); i++ ) {
            FrameAni ani = anilist.get(i);
            ani.settime(getPage().getCurTick());
            if ( ani.drawobj != null ) {
                ani.drawobj.drawani(ani);
            }
            else {
                if ( !getMcv().isLockAniUpdate() ) {
                    synchronized (this) {
                        updateFrameAni(ani);
                    }
                }
                mIsAniHide = ani.mIsAniHide;
                if ( !ani.mIsAniHide ) {
                    if ( ani.id == 20 && ani.curframeidx == 0 ) {
                        sa.brk();
                    }
                    mAniFaceId = ani.faceid;
                    mFrameAni = ani;
                    draw1();
                    mAniFaceId = 0;
                    mFrameAni = null;
                }
            }
        }
    }
    /**
     * Resolves names once the page is loaded: the root box, and the output video, which is told to
     * produce an output texture. Starting at index 1, each unshared item also marks later unshared
     * items with the same mesh file as shared, so they go through the mesh pool in initSrc1.
     * Example: if items 1 and 3 both use a.m3d, item 3 becomes shared.
     */
    @Override
    public void onAfterLoaded()
    {
        super.onAfterLoaded();
        sa.dbg();
        if ( root3dbox.length() > 0 ) {
            mRoot3DBox = (Mcv3DBox) parentPage.FindObjByName(root3dbox);
        }
        if ( outVideoBox.length() > 0 ) {
            outVideo = (McvVideoBox) parentPage.FindObjByName(outVideoBox);
            if ( outVideo != null ) {
                outVideo.outtex = 1;
            }
        }
        // later items with the same mesh file share the loaded mesh
        for ( int i = 1; i < meshlist.size(); i++ ) {
            if ( !meshlist.get(i).isShareMesh ) {
                String meshfile = meshlist.get(i).getMeshFile();
                if ( meshfile.length() != 0 ) {
                    for ( int j = i + 1; j < meshlist.size(); j++ ) {
                        if ( !meshlist.get(j).isShareMesh ) {
                            String meshfile2 = meshlist.get(j).getMeshFile();
                            if ( meshfile2.length() != 0 && meshfile.equals(meshfile2) ) {
                                meshlist.get(j).isShareMesh = true;
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Returns the current item's unscaled bounds and its last world matrix. It gives false until
     * the item has been drawn (isCurPos).
     */
    @Override
    public boolean getObjBoundBox(TGtPos p1, TGtPos p2, float[] mat)
    {
        if ( this.curitemno == -1 || curitemno >= this.meshlist.size() ) return false;
        Mcv3DItem item =  meshlist.get(curitemno);

        if ( item.mesh == null ) return false;
        if ( !item.isCurPos ) return false;
        p1.set(item.mesh.bound_p1);
        p2.set(item.mesh.bound_p2);
        sm.copyMatrix(item.cur_matWorld, mat);
        return true;
    }

    TGtSphere mBoundBall = null;
    /**
     * Returns a sphere at the item's last drawn position. Its radius is half the getAbsLength
     * distance between the scaled bound corners. The same sphere object is reused on each call.
     */
    @Override
    public TGtSphere getCollideSphere()
    {
        if ( this.curitemno == -1 || curitemno >= this.meshlist.size() ) return null;
        Mcv3DItem item =  meshlist.get(curitemno);
        sm.beginGetP();
        try {
            TGtPos p1 = sm.getP();
            TGtPos p2 = sm.getP();

            if ( item.mesh == null ) return null;
            if ( !item.isCurPos ) return null;
            p1.set(item.mesh.bound_p1);
            p2.set(item.mesh.bound_p2);
            p1.mul(item.cur_scale.x, item.cur_scale.y, item.cur_scale.z);
            p2.mul(item.cur_scale.x, item.cur_scale.y, item.cur_scale.z);
            float r = sm.getAbsLength(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z);

            if ( mBoundBall == null ) {
                mBoundBall = new TGtSphere();
            }
            mBoundBall.center.set(item.cur_pos);
            mBoundBall.r = r/2;
        }
        finally {
            sm.endGetP();
        }
        return mBoundBall;
    }

    TGtPos move_v = null;
    /**
     * Copies the collision position into mPos and sets mIsCollidePos, so drawMesh adds it from
     * then on.
     */
    @Override
    public void setObjPos3D(TGtPos p1)
    {
        mPos.set(p1);
        mIsCollidePos = true;
    }
    /**
     * Null clears the velocity; otherwise the values are copied into move_v.
     */
    @Override
    public void setObjV3D(TGtPos p1)
    {
        if ( p1 == null ) {
            move_v = null;
            return ;
        }
        if ( move_v == null ) {
            move_v = new TGtPos();
        }
        move_v.set(p1);
    }
    /**
     * Returns the live vector, not a copy.
     */
    @Override
    public TGtPos getObjV3D()
    {
        return move_v;
    }
    @Override
    public TGtPos getObjPos3D()
    {
        return mPos;
    }
    /**
     * Builds a primitive mesh from srcpara: shapetype 1 makes a cube, 5 a five-point star, 11 a
     * square with a hole, and 3 a sphere from r1 and n1. A nonzero uborder passes two uv ranges;
     * for example, 0.25 gives 0..0.75 and 0.75..1. An unknown type or a zero size returns null,
     * and srcinfo and srcpara are stored on the item only on success.
     */
    public static McvMesh createShape3D(Mcv3DItem item, String srcinfo, String srcpara)
    {
        Txt3D.CreateTxt3DPara para_ = new Txt3D.CreateTxt3DPara(srcpara);
        para_.item = item;
        McvMesh mesh = null;
        if ( para_.shapetype == 1 && para_.width > 0 ) {
            TGtRect r00 = null;
            TGtRect r11 = null;
            if ( para_.uborder != 0 ) {
                r11 = new TGtRect();
                r00 = new TGtRect();
                if ( para_.uborder < 0 ) {
                    r00.set(0,0,1,1);
                    r11.set(1-para_.uborder,0,1,1);
                }
                else {
                    r00.set(0,0,1-para_.uborder,1);
                    r11.set(1-para_.uborder,0,1,1);
                }
            }
            mesh = McvMesh.createCubeMesh(para_.width, para_.height, para_.depth, 0.001f, 0xFFFFFF, para_.smooth, r00, r11);

        }
        if ( para_.shapetype == 5 && para_.width > 0 ) {
            mesh = McvMesh.createFiveStarMesh(para_.width, para_.height, para_.depth, 0.01f, para_.smooth);
        }
        if ( para_.shapetype == 11 && para_.width > 0 ) {
            TGtRect r00 = null;
            TGtRect r11 = null;
            if ( para_.uborder != 0 ) {
                r11 = new TGtRect();
                r00 = new TGtRect();
                if ( para_.uborder < 0 ) {
                    r00.set(0,0,1,1);
                    r11.set(1-para_.uborder,0,1,1);
                }
                else {
                    r00.set(0,0,1-para_.uborder,1);
                    r11.set(1-para_.uborder,0,1,1);
                }
            }
            mesh = McvMesh.createSqureHoleMeshZ(para_.width, para_.height, para_.depth, para_.r1, para_.r2,
                    para_.forecolor, para_.bordercolor, r00, r11);
        }
        if ( para_.shapetype == 3 && para_.r1 > 0 ) {

            mesh = McvMesh.createSphereMesh(para_.r1, para_.n1);
        }

        if ( mesh == null ) return null;

        item.srcinfo = srcinfo;
        item.srcpara = srcpara;
        return mesh;
    }

    /**
     * Writes text mesh files. A text group deletes its old character files, measures the text,
     * writes one mesh per character and stores each character's rectangle. The first character
     * with a width sets the scale from cut units to mesh units, which then gives the group size
     * and the character offsets. Other items get one mesh file in the mcv folder. With water
     * enabled, Txt3D also writes a water area image, whose name is kept on the item.
     */
    public boolean createTxt3D(Mcv3DItem item, String text, String parastr, int seed)
    {
        Txt3D.CreateTxt3DPara para_ = new Txt3D.CreateTxt3DPara(parastr);
        if ( item.meshfile == null || item.meshfile.length() == 0 ) {
            item.meshfile = sa.getTickFile()+".m3dt";
        }
        para_.item = item;
        if ( this.waterMode == 1 && this.waterArea != null ) {
            para_.tag |= 1;
            para_.waterSavePath = McFileUtils.pather(mcv.getDir());
            para_.waterAreaFile = String.format("water_%d.png", ((sa.GetTickCount()%1000000L)));
        }
        if ( item.istxtgroup ) {
            TextAni.TTxtCutInfo cut_info = new TextAni.TTxtCutInfo();
            if (item.submesh == null) {
                item.submesh = new ArrayList<Mcv3DItem.SubMeshItem>();
            }
            item.submesh.clear();
            item.txtgroup.meshsize.clear();
            for ( int i = 0; i < item.txtgroup.count; i++ ) {
                String fn = item.getSubMeshFile(i);
                if (McFileUtils.IsExists(fn)) {
                    McFileUtils.delFile(fn);
                }
            }

            boolean isok = Txt3D.calcTxtOutRect(text, para_,cut_info, item.txtgroup.outrect);
            if (isok ) {
                // one mesh per character; scale from cut width to mesh width
                float per_scale = 0;
                // The scale and depth are taken from the first character that has a positive cut
                // width.
                float per_depth = 0;

                for (int i = 0; i < text.length(); i++) {
                    String tmpstr = text.charAt(i) + "";
                    String meshfile = item.getSubMeshFile(i);
                    Txt3D.setNeedMesh(true);
                    isok = Txt3D.createTxt3DMesh(tmpstr, meshfile, para_, seed);

                    if (isok) {
                        McvMesh mesh = Txt3D.getLastCreateMesh();
                        if ( per_scale == 0 ) {
                            float boundWidth = mesh.getBoundWidth();
                            float cutWidth = cut_info.wlist[i];
                            if ( cutWidth > 0 ) {
                                per_scale = boundWidth / cutWidth;
                                per_depth = mesh.getBoundDepth();
                            }
                        }
                        mesh.release();
                    }
                    Txt3D.setNeedMesh(false);
                    // Characters past the end of the measured cut list stop the loop.
                    if (i >= cut_info.xlist.length) break;

                    Mcv3DItem.SubMeshItem rr = new Mcv3DItem.SubMeshItem();
                    rr.outrect.setWH(cut_info.xlist[i], cut_info.y1, cut_info.wlist[i], cut_info.y2-cut_info.y1);
                    item.submesh.add(rr);
                }
                // Offsets centre the group. Example: a character centred at 50 in a 200-wide
                // rectangle, with a mesh width of 4, gets an x offset of (0.25-0.5)*4 = -1.
                float out_width = item.txtgroup.outrect.width();
                if ( cut_info.xlist.length > 0 && per_scale > 0 ) {
                    int last = cut_info.xlist.length - 1;
                    float x0 = cut_info.xlist[0];
                    float mesh_w = (cut_info.xlist[last] + cut_info.wlist[last] - x0) * per_scale;
                    float mesh_h = (cut_info.y2 - cut_info.y1) * per_scale;
                    item.txtgroup.meshsize.set(mesh_w, mesh_h, per_depth);
                    for ( int i = 0; i < item.submesh.size(); i++ ) {
                        Mcv3DItem.SubMeshItem rr = item.submesh.get(i);
                        float xoff = (rr.outrect.centerX() / out_width - 0.5f) * mesh_w;
                        rr.offset.set(xoff, 0, 0);
                    }
                }
            }
            item.txtgroup.count = item.submesh.size();
        }
        else {
            if ( item.meshfile == null || item.meshfile.length() == 0 ) {
                item.meshfile = McFileUtils.getTmpFileNameHMS( ) + ".m3dt";
            }
            String outfile = mcv.getDir() + "/"+McFileUtils.GetFileName(item.meshfile);
            boolean isok = Txt3D.createTxt3DMesh(text, outfile, para_, seed);
            if ( !isok ) return false;
        }
        item.srcinfo = text;
        item.srcpara = parastr;

        if ( (para_.tag&1) != 0 ) {
            item.waterAreaFile = para_.waterAreaFile;
        }
        return true;
    }
    /**
     * A box with a root uses the root box's layer and layout for the mapping.
     */
    void checkVBox(float[] m1, TGtPos posdef, boolean isObox, boolean isVBoxObox)
    {
        if ( mRoot3DBox != null ) {
            mRoot3DBox.checkVBox1(m1, posdef, isObox, isVBoxObox);
        }
        else {
            this.checkVBox1(m1, posdef, isObox, isVBoxObox);
        }
    }
    /**
     * Maps a world matrix from the layer's virtual space into the current box. It returns
     * unchanged without a virtual size or a box size. Standard rooms are placed by box/vsize
     * ratios at fixed scale, shifted by minus the box's x and z. Other meshes scale by box/vsize
     * per axis, or uniformly through getNewScale unless the scaletag contains fill, and are offset
     * by the scaled layer position plus the box translation.
     */
    void checkVBox1(float[] m1, TGtPos posdef, boolean isObox, boolean isVBoxObox)
    {
        if ( parent3DLayer == null || parent3DLayer.vsize == null ) return ;
        sm.beginGetP();

        try {
            TGtPos boxsize = sm.getP();
            TGtPos boxtras = sm.getP();
            TGtPos trans2_ = sm.getP();
            TGtPos sclv_ = sm.getP();
            TGtPos trans1_ = sm.getP();

            if ( !g.getMcBoxMgr().getCurBoxSize(boxsize, boxtras) ) {
                return ;
            }
            boolean isFillScale = true;
            if ( isObox ) {
                TGtPos vsize = parent3DLayer.vsize;
                trans2_.set(boxsize.x / vsize.x, boxsize.y / vsize.y, boxsize.z / vsize.z);
                sclv_.set(1,1,1);
                trans1_.set(-boxsize.x, 0, -boxsize.z);
            } else {
                TGtPos vsize = parent3DLayer.vsize;
                sclv_.set(boxsize.x / vsize.x, boxsize.y / vsize.y, boxsize.z / vsize.z);
                // A layout scaletag without "fill" switches to one uniform factor. No layout, or
                // an empty tag, also counts as not filling.
                if ( layoutPara != null && layoutPara.scaletag.length() > 0 ) {
                    if ( layoutPara.scaletag.indexOf("fill") < 0 ) {
                        float new_fk = McBoxMgr.getNewScale(layoutPara.scaletag, sclv_.x, sclv_.y, sclv_.z);
                        sclv_.set(new_fk, new_fk, new_fk);
                        isFillScale = false;
                    }
                }
                else {
                    isFillScale = false;
                }
                trans2_.set(sclv_);
                trans1_.set(parent3DLayer.vpos);
                trans1_.mul(sclv_);
                trans1_.add(boxtras);
            }
            // The steps are: the mesh is moved to the origin, scaled only when isVBoxObox, moved
            // to its mapped position plus the offset, and then combined into m1.
            float[] m = m2;
            sm.matTransInit(m, -posdef.x, -posdef.y, -posdef.z);
            if ( isVBoxObox ) {
                if ( isFillScale ){
                    sm.matScale(m, sclv_.x, sclv_.y, sclv_.z);
                }
                else {
                    float sclv = McBoxMgr.getNewScale(layoutPara == null ? null : layoutPara.scaletag,
                            sclv_.x, sclv_.y, sclv_.z);
                    sm.matScale(m, sclv, sclv, sclv);
                }
            }
            sm.matTranslate(m, posdef.x*trans2_.x, posdef.y*trans2_.y, posdef.z*trans2_.z);
            sm.matTranslate(m, trans1_.x, trans1_.y, trans1_.z);
            sm.matMulLeft(m1, m);
        }
        finally {
            sm.endGetP();
        }
    }
    /**
     * Heading along the path at progress u, plus 90. It is 0 without a path or when binddir is not
     * 1.
     */
    public float getPathMoveAngle(float u, int binddir)
    {
        if ( mPath == null ) return 0;
        if ( binddir != 1 ) return 0;
        sm.beginGetP();
        TGtPos dir = sm.getP();
        mPath.getDirT(u, dir);
        float angle1 = sm.calcAngle(dir.z, dir.x) + 90;
        sm.endGetP();
        return angle1;
    }
    /**
     * Handles path actions. PlayNextItem queues a switch. roty sets speed_roty; after a switch it
     * sets it on the next item in the list, wrapping to 0, because curitemno has not changed yet.
     */
    void doPathAction(String action)
    {
        if ( action == null || action.length() == 0 ) return ;
        if ( curitemno < 0 ) return ;
        Mcv3DItem item = meshlist.get(curitemno);
        if ( action.equals("PlayNextItem") ) {
            playNextItem();
            int next = curitemno + 1;
            if ( next >= meshlist.size() ) next = 0;
            item = meshlist.get(next);
        }
        if ( UDPHelper.checkKey(action, "roty") ) {
            item.speed_roty = UDPHelper.getFloat(action, "roty");
        }
    }
    /**
     * Replaces material textures from key=value pairs tex0, tex1 and so on; a value that names an
     * mcv variable is replaced by that variable's value. Before the mesh exists, the string is
     * kept in mDelaySetTex and applied by initSrc.
     */
    void setTex(String texpara)
    {
        if ( curitemno < 0 ) return ;
        Mcv3DItem item = meshlist.get(curitemno);
        if ( item.mesh == null ) {
            // apply once the mesh is loaded
            this.mDelaySetTex = texpara;
            return ;
        }
        if ( item.mesh.mtrls != null ) {
            for ( int i = 0; i < item.mesh.mtrls.length; i++ ) {
                String value = UDPHelper.getValue(texpara, "tex" + i);
                if ( value.length() > 0 ) {
                    McvVar mvar = getMcv().findVar(value);
                    if ( mvar != null ) {
                        value = mvar.value;
                    }
                    String mediaFile = getMediaFile(value, getMcv().getDir());
                    item.mesh.releaseTex(i);
                    item.mesh.textures[i] = loadTex(mediaFile);
                }
            }
        }
    }
    /**
     * Replaces the current item's anipara, which changes what checkAniPara does from the next draw
     * on.
     */
    void setAniPara(String anipara)
    {
        if ( curitemno < 0 ) return ;
        meshlist.get(curitemno).anipara = anipara;
    }
}

/*
 * Holds a list of image items, chooses which one is current, and draws it each frame through one
 * of many transition, scrolling, ring, text-effect, GIF, sprite-sheet or 3D-quad paths. update()
 * decides when to move on by setting nextitemno, and the next update() starts that item.
 * start()/showitem() reset the item's begin tick and frame counters, then call beforeAni to set up
 * the active animation mode am. draw() runs frame animations (updateFrameAni then draw1) or draw1
 * alone, which branches to drawRing, draw1a (rotated via FBO), draw3 (3D quad) or draw1b (the main
 * 2D switch). Many scratch rectangles and quads (m_rt, m_rt1, m_suv, mTmpRect1, mTmpSuv1…) are
 * fields reused by many methods, so a value placed in one is only valid until the next helper
 * call.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import android.opengl.Matrix;
import android.graphics.Color;
import android.graphics.Point;
import java.util.Date;

/**
 * 图片框
 */
public class McvImageBox extends McvObj {

    /**
     * Text-effect modes used when this box renders a text box's image; emTxtImgNull turns the
     * effect path off in draw1b, and drawTxtAni maps every other value to its own draw method.
     * isPlayBySelf treats most of them as self-timed, but not the three emTxtImgLiuGuang values or
     * emTxtYinXian.
     */
    enum TxtImgMode {
        emTxtImgNull,
        emTxtImgLiuGuang1,
        emTxtImgLiuGuang2,
        emTxtImgLiuGuang3,
        emTxtImgZhanFang,
        emTxtImgFuYun,
        emTxtDaZi,
        emTxtLuoZi,
        emTxtNingJu,
        emTxtZhuZi,
        emTxtBoLang,
        emTxtHuanKuai,
        emTxtDaGun,
        emTxtErRenZhuan,
        emTxtKuaiLeZuHe,
        emTxtYinXian,
        emTxtDanzi,
        emTxtLuoZi2,
        emTxtZhuZi2
    }

    /**
     * Two pi as a float; the effects multiply a cycle fraction (0..1) by it to get radians for sin
     * and cos.
     */
    static final float pi2 = 6.283185F;
    /**
     * Seven ARGB colours cycled per character (index modulo 7) as a multiply colour when
     * isColor7() is true.
     */
    static final int[] color7 = {-47616, -229632, -201924, -9126344, -13248771, -14193157, -6728194};

    /**
     * Checked only by setClipRect, which draws the background colour when this is null; the
     * constructor sets it to an empty string.
     */
    public String src;
    /**
     * When 1, draw1b switches am to aniXiangZuoYiDong if the loaded image is more than 8 px wider
     * than the box, and back to aniNull otherwise.
     */
    public int autoscroll;
    /**
     * Raw blend mode as configured; drawing code reads the adjusted value from getblendmode()
     * instead.
     */
    public int blendmode;
    /**
     * Integer scale code kept for older data; getScaleTypeByOldScale turns it into the
     * TImgScaleType stored on each item. Default 1 maps to emScaleFitXY.
     */
    public int scaletype;
    public int centermode;

    /**
     * Items shown by this box; curitemno and nextitemno index into it.
     */
    public ArrayList<McvImageItem> imglist;             // 图片列表
    /**
     * Default item time in seconds, used whenever an item's own playtime is 0.
     */
    public float playtime;     // s为单位

    public int packcount;
    public int repeatMode;
    public int repeatPlayCount; // 重复播放次数
    public int repeatDelayTime;
    public boolean repeatInvisible;
    public float m_srcdx;
    public float m_srcdy;
    public float m_srcscale;
    /**
     * Gap in pixels added after every item when laying out horizontal scrolls (wmgap and gapstring
     * in the scroll methods).
     */
    public float repeatStep;

    /**
     * Frame animations started again by beforeAni every time an item begins.
     */
    private ArrayList<FrameAni> bindAni;
    /**
     * Default is 0.5 s.
     */
    public float fadetime;        // 默认为0.5s
    public int backmode;
    public int backcolor;	    //背景填充色
    /**
     * Speed index: getSpeedFpsByLv turns it into a pixels-per-frame speed, and several effects
     * also read it directly to pick frame counts.
     */
    public int speedLevel;
    /**
     * Multiplier applied on top of speedLevel by setSpeedLevel and by aniRot; refreshSpeedVar
     * overwrites it when the linked variable changes.
     */
    public float speed_scale;
    public String speed_scale_var;      // SpeedScale关联变量
    public int aniPara1;
    public String imgborder;
    public String imgmask;
    /**
     * movespeedfps1 / movespeedfps2 is the scroll speed in pixels per frame, kept as an integer
     * fraction; setSpeedLevel always sets movespeedfps2 to 100.
     */
    private int movespeedfps1;
    private int movespeedfps2;
    public String backimg;        //背景图片
    public String layout;
    public List<McvTextBox> bindTextBox; // 绑定文本对象
    /**
     * True when this box draws a text box's rendered text image; it changes blend mode, item
     * sizing in the scrolls and several background rules.
     */
    boolean mIsTxtImg;      // 当作文字特效

    /**
     * Configured animation mode; am below is the mode actually drawn, after beforeAni has resolved
     * random picks and the GIF restrictions.
     */
    public ImageAni.AniMode animode;
    private ImageAni.AniMode am;
    /**
     * Rectangle where the current item was last drawn; transitions use it to keep drawing the
     * previous item in place.
     */
    private TGtRect lastRect = new TGtRect();
    public boolean IsTransparent;

    /**
     * Face rectangles for the ring modes, cached for the ring value stored in cutlistRing and
     * rebuilt only when that value changes.
     */
    ArrayList<TGtQuad> cutlist;
    /**
     * Set by checkAniNull; update() lets a single timed-out item advance when this is true.
     */
    private boolean mIsAni;
    private long mLastFrameCount1;
    /**
     * Optional world matrix built by initMatWorld when matWorldMode is 1; draw3 uses it in place
     * of an identity matrix.
     */
    float[] matWorld2;
    public int matWorldMode;
    /**
     * Draw offset installed while the mask object is rendered into the FBO in drawWithMsk.
     */
    LedSet.TDrawOffset mskDrawOffset;
    float[] mt1;
    /**
     * mx/my are the current slide offset; mx1/my1 are the start offset and mx2/my2 the end offset
     * set by beforeAni for the slide-in modes.
     */
    private float mx;
    private float mx1;
    private float mx2;
    private float my;
    private float my1;
    private float my2;

    /**
     * Copied into the renderer's m_alphacolor for the duration of draw1 and reset to 0 afterwards.
     */
    public int forecolor;
    public String forecolorvar;
    public String spara;
    /**
     * ring % 100 selects the ring layout (4 is a slanted strip, others are face lists from the box
     * manager); ring values of 100 or more draw the ring backwards.
     */
    public int ring;
    public int ringstep;
    public int ringoffset;
    public int ringPosMode;
    public int ringtag;
    public float blur;
    public TGtRect blurrect;    // 模糊区域矩形
    public int blurmode;
    /**
     * Boxes with the same non-empty group name scroll with the longest total length in the group
     * (getMaxPicLenOfMoveGroup), so they wrap at the same time.
     */
    public String movegroup;
    /**
     * When true, drawBackColor fills the whole canvas or the surrounding face instead of the box
     * rectangle.
     */
    boolean fillback;    // 是否填充背景色
    /**
     * When 1, setClipRect slides the clip rectangle across the canvas with the play frame count.
     */
    public int mInfoMove;
    /**
     * Ring origin used when ringPosMode is 1; frame animations set it from frame.rx / frame.ry.
     */
    float rx;
    float ry;
    public int sharetex;

    public AniPara.TAniPara tpara;

    /**
     * Index of the bound data field, -1 when none.
     */
    int fieldIndex;        //绑定字段的序号
    private onShowImageListener mOnShowImageListener;

    int debug;
    /**
     * Texture id of the image mask file; 0 until created and again after release().
     */
    int mImgMskTexId;   // 图片蒙板的纹理id
    /**
     * Set by onAfterLoaded when any item's file name carries a border spec; drawRect then draws
     * such items through drawBorder4.
     */
    boolean mIsBorder4;
    /**
     * Accumulated rotation in degrees for aniRot; reset by start().
     */
    float m_rotAngle;

    /**
     * Horizontal mask scroll offset in pixels, recomputed each frame by refreshTxtMoveX.
     */
    private int txtimgMoveX;
    private boolean isAlpha;
    /**
     * Last frame count used by a scroll method, reported by getPosition().
     */
    private long position;
    /**
     * When set, the next getPlayFrameCount call restarts the per-item frame count; showitem1 and
     * resetFrameAni set it.
     */
    public boolean isNeedResetBeginFrameNo;   // 是否需要重置开始播放的序号
    /**
     * Image sizes are checked once per box; start(int,int,long) skips checkImageSize after this is
     * true.
     */
    private boolean mIsCheckedSize;    // 是否检查过图片的尺寸
    /**
     * UV rectangle from the current frame animation; drawRect1 uses it whenever the caller passes
     * no UV.
     */
    private RectF mAniSuv;

    /**
     * Active text effect; anything other than emTxtImgNull routes draw1b to drawTxtAni.
     */
    public TxtImgMode txtimgmode;
    /**
     * Period in milliseconds for the cross-fade in drawLiuGuang2 and the on/off interval in
     * emTxtImgLiuGuang3.
     */
    public int txtimgAniTime;
    /**
     * Mask scroll speed for the LiuGuang effects; 0 means the mask is drawn without moving.
     */
    public float txtimgspeed;
    /**
     * Paths of the two effect mask images; updateTex creates txtimg1/txtimg2 from them lazily and
     * clears a path when its file is missing.
     */
    private String txtimg1file;
    private Tex txtimg1;
    private String txtimg2file; // 文字2
    private Tex txtimg2; // 文字2

    /**
     * Bitmaps recycled and cleared by release().
     */
    public List<Bitmap> m_bmplist;            //连续帧图片列表
    /**
     * True while the current item is an opened GIF; showitem1 sets it and releaseGif clears it.
     */
    private boolean m_isgif;
    private boolean m_isExistGif;
    /**
     * GIF decoder plus a box-sized bitmap/canvas it draws into; canvas1/mBitmap1 is a second
     * target sized to the scaled GIF for the ring-move modes.
     */
    private DrawGif gif;
    private Canvas canvas;
    private Bitmap mBitmap;
    private Canvas canvas1;
    private Bitmap mBitmap1;
    /**
     * Frame tick at which the current GIF started; update() and draw1b measure elapsed time from
     * it.
     */
    private long mGifBeginTick;
    /**
     * Item to start on the next update(); -1 means none pending.
     */
    private int nextitemno;
    /**
     * Set when CheckShowNo finds no item allowed to show; draw() then draws nothing until an item
     * is shown or added.
     */
    private boolean mIsDisableShow;
    /**
     * Set when the split-page view reaches its last page; update() then advances to the next item.
     */
    private boolean mIsItemEnd;
    //普通帧动画数据
    private int ani_framelen;
    /**
     * Length of a transition in frames; draw1b sets 30 by default and longer or shorter values for
     * some modes.
     */
    private int ani_framecount;
    /**
     * Frames played in the current transition; k = ani_framecount / ani_framelen is the progress.
     */
    private int ani_framecount2;
    /**
     * Frame number at which the current animation began; the fold effects measure elapsed frames
     * from it.
     */
    long ani_beginframeno;	    //动画开始的帧号
    /**
     * 0 not started, 1 transition running, 2 finished; modes whose state is not 1 fall back to a
     * static draw.
     */
    private int ani_state;
    public TGt3DQuad mTmp3DQuad1;

    private TGtRect m_rt1;
    /**
     * Item shown before the current one; transitions draw it underneath and other modes free its
     * texture once the current item is on screen.
     */
    McvImageItem lastsrc;
    /**
     * Item being drawn this frame; in edit mode drawRect and drawRectAlpha skip anything that is
     * lastsrc but not cursrc.
     */
    private McvImageItem cursrc;
    /**
     * Saved clip rectangle, restored after drawBackColor fills outside the box.
     */
    TGtRect oldcutrect;

    /**
     * drawLast does nothing while this is true, so an item drawn by a text effect is not redrawn
     * as a plain previous image.
     */
    private boolean mIsLastDrawTxtAni;
    /**
     * Box rectangle after the latest frame-animation update, returned by getLastAniRect.
     */
    private TGtRect mLastAniRect;
    private TGtRect m_rt;
    /**
     * Tick of the last frame whose current item had a ready texture.
     */
    private long mLastDrawTick;
    private boolean mInDrawAngle;

    public TGt3DQuad mTmp3DQuad1b;
    float []matWorld;
    /**
     * Set by draw3 after matWorld is filled; getCollideQuad refuses to answer before that.
     */
    boolean isMatWorld;

    /**
     * Light texture for 3D quads, created from quad3d_lighttex on first use and freed in
     * release().
     */
    int mLightTexId;

    TGtPos tmpscale1;
    TGt3DQuad mTmp3DQuad_blur;
    TGtQuad mTmpQuad_blur;

    // 圈的缓存
    EglShaderDrawList.QBuffer mRingBuffer;
    /**
     * Per-quad callback passed to the ring renderer when the single-character effect is active, so
     * each ring slot draws a character instead of a texture slice.
     */
    EglRender.DrawRingListener onDrawRing;

    Paint mPaint;

    /**
     * Frame number seen by the previous getPlayFrameCount call; 0 means no previous call, so the
     * first call adds nothing.
     */
    long mLastFrameNo;

    TGt3DQuad mTmp3DQuad3;

    /**
     * Frames accumulated while not paused, used as the play frame count when sync is off.
     */
    long mPlayFrameCount;   // 播放到第几帧的累计

    TGtRect mskSuv;
    private float debug_u;
    private int debug_k;
    public boolean misFirstMove;
    private TGtRect m_suv;
    /**
     * Total scroll length of this box's items including gaps, shared with other boxes of the same
     * movegroup.
     */
    int mPicAllLen;

    private TGtRect mTmpSuv1;
    private TGtRect mTmpSuv2;

    private TGtQuad mTmpQuad1;
    private TGtRect mTmpRect1;
    private TGtRect mTmpRect2;
    TGtRect mDrawRect1a;
    /**
     * Four x and four y edges of the 3x3 grid drawn by the emPitch9 case of drawPitch.
     */
    float[] pitchx;
    float[] pitchy;
    /**
     * Three ARGB tint colours cycled by the daCyberpunk layers.
     */
    final int[] colors1;
    /**
     * Tick of the last unused-texture sweep in freeUnused; 0 until the first call.
     */
    private long mLastCheckUnusedTick;
    TGtRect st1;
    TGtRect st2;
    TGtRect rt1;
    TGtRect rt2;
    TGtRect at1;
    TGtRect at2;
    /**
     * Per-character animator for emTxtDanzi, created by initDanzi and dropped by stop().
     */
    AniDanzi mAniDanzi;
    /**
     * Random-walk state for aniRoma: when the direction last changed, the unit direction, and a
     * random start offset (-1 until chosen).
     */
    long mLastRoamDirTick;
    float mRoamDirX;
    float mRoamDirY;
    int mRoamOffsetT;
    TGtQuad qt1;
    /**
     * Stage 0..4 of drawKuaiLeZuHe, and the frame at which that stage began.
     */
    private int mStateZuHe1;
    private long mStateZuHeBeginFrameNo;
    private long ani_lastframecount2;
    /**
     * Frame index and pass count of the frame animation that last changed the animation mode;
     * updateAniAtFrame only acts again when one of them changes.
     */
    private int mLastObjAniFrameIndex;
    private long mLastObjAniBeginTick;
    /**
     * True while a frame animation drives the animation mode; transition progress is then timed
     * from mLastObjAniBeginTick.
     */
    private boolean mIsObjAni;
    private int mLastObjAniPassCount;
    boolean mIsScaleByAni;
    /**
     * Offset of the frame animation's group or face added to the box position; the loop actions in
     * drawRectByAniAction wrap around it.
     */
    private float mAniOffsetX;
    private float mAniOffsetY;
    private long mLastUpdateFrameNo;
    /**
     * 3D position, scale and rotation set by updateFrameAni3 and applied to the quad in draw3 when
     * mIsAniPos is true.
     */
    boolean mIsAniPos;
    TGtPos mPos;
    TGtPos mScale;
    TGtPos mRot;
    /**
     * Position sampled from the object's path by updateByPath, added to the 3D quad when
     * mIsPathPos is true.
     */
    boolean mIsPathPos;
    TGtPos mPathPos;
    /**
     * One-shot uniform scale from the frame animation; draw3 applies it once and clears the flag.
     */
    boolean mIsAniMsize;
    float mAniMsize;
    /**
     * Split-page view: the item is drawn one page-height strip at a time, pageTimeMs per page.
     */
    boolean mIsSplitPage;
    int pageTimeMs;
    TGtPos mTmpPos1;
    TGtPos mTmpPos2;
    /**
     * Grid mesh for the fold effects, built once by checkMeshGrid from the 3D quad; meshGridDir
     * records which plane it lies in.
     */
    McvMesh meshGrid;
    int meshGridCol;
    int meshGridRow;
    int meshGridDir;
    float meshGridWidth;
    float meshGridHeight;
    float[] matGrid;
    float[] m1;
    boolean m_isNext;
    /**
     * Scratch points for line drawing; the swing rope in aniQiuQian uses the first two.
     */
    PointF[] pline;

    /**
     * Ring value the cached cutlist was built for; 0 means no valid cache.
     */
    int cutlistRing;

    /**
     * Drops the single-character animator and resets the transition counters in addition to the
     * base stop.
     */
    @Override
    public void stop()
    {
        super.stop();
        if(mAniDanzi != null)
        {
            mAniDanzi = null;
        }
        resetFrameAni();
    }
    /**
     * Frees every texture, bitmap and GIF this box owns and clears curitemno/nextitemno so the
     * next start() begins from a clean state.
     */
    @Override
    public void release() {
        int i;
        for (i = 0; i < imglist.size(); i++) {
            imglist.get(i).release();
        }
        releaseGif();
        releastTxtImg();
        if (m_bmplist != null) {
            for (i = 0; i < m_bmplist.size(); i++) {
                Bitmap bmp = m_bmplist.get(i);
                if (bmp != null) {
                    bmp.recycle();
                }
                m_bmplist.set(i, null);
            }
            m_bmplist.clear();
        }
        // Marks the resources as unloaded so they are prepared again before the next draw.
        setResState(sync.TSyncResState.stResNull);
        lastsrc = null;

        releaseAni(anilist);

        // GL textures are freed through the EGL helper and their ids zeroed so draw3 and
        // drawWithMskImg recreate them if needed.
        if (mLightTexId != 0) {
            g.getEglHelper().freeTexture(mLightTexId);
            mLightTexId = 0;
        }
        if (mImgMskTexId != 0) {
            g.getEglHelper().freeTexture(mImgMskTexId);
            mImgMskTexId = 0;
        }
        curitemno = -1;
        nextitemno = -1;
        m_isStarted = false;
    }
    public void releastTxtImg() {
        if (txtimg1 != null) {
            txtimg1.release();
            txtimg1 = null;
        }
        if (txtimg2 != null) {
            txtimg2.release();
            txtimg2 = null;
        }
    }

    /**
     * Label for logs: the parent's name when this box is embedded in another object.
     */
    String getRem() {
        if (parentObj != null) {
            return parentObj.Name;
        }
        return Name;
    }
    /**
     * Time-driven item switching: starts a pending item, then, for boxes not playing by
     * themselves, checks whether the current item's time is up and sets nextitemno.
     */
    @Override
    public void update() {
        // Boxes not updated by themselves only refresh their data source here; their parent drives
        // everything else.
        if(isUpdateSelf() == false)
        {
            updateDatasource();
            return;
        }
        float tt = 0;
        //设置细粒度的透明值
        checkBrightAlpha();

        // An empty box counts as finished at once.
        if(imglist.size() == 0){
            setPlayEnd(true);
            return;
        }

        // 开始指定的项
        if (nextitemno >= 0) {
            startItem(nextitemno);
            nextitemno = -1;
        }
        if (updateItemMode != 0) return;

        this.updateDatasource();


        // Milliseconds since the current item began; beginItemTick can lie in the future when a
        // begin offset is used, making this negative.
        tt = (float)((getTickCount() - beginItemTick));
        boolean isselfplay = this.isPlayBySelf();

        boolean isNext = false;
        float ptime;

        // Item time in seconds: the item's own playtime, or the box default when that is 0.
        // Example: an item with playtime 0 in a box with playtime 5 switches after 5000 ms.
        if (curitemno >= 0 && curitemno < imglist.size()) {
            ptime = imglist.get(curitemno).playtime;
        } else {
            ptime = 0;
        }
        if (ptime == 0) {
            ptime = playtime;
        }

        // Modes that play by themselves (scrolls, GIFs, most text effects) call setNext or set
        // nextitemno from their draw code, so this timing block is skipped for them.
        if(isselfplay == false)
        {
            if(this.parentObj != null)
            {
                if(parentObj.isUpdateSelf() == false)
                {
                    return;
                }
            }
            // In split-page view the item ends when draw1b reaches the last page, not by time.
            if (mIsSplitPage) {
                if (mIsItemEnd) {
                    sa.ps("d9: pageend. next item");
                    isNext = true;
                }
            }
            else if (m_isgif == true)
            {
                if(gif != null) {
                    tt = g.getFrameTick() - mGifBeginTick;
                    if (ptime > 0 && gif.isPlayEnd() == true && tt > (ptime * 1000)) {
                        isNext = true;
                    }
                }
            }
            else if (tt > (ptime*1000)) {
                // A single, non-repeating item that is not at the page end is hidden when its time
                // is up.
                if(imglist.size() == 1 && mIsRepeat == false && isAtPageEnd() == false)
                {
                    setHide(true);
                }
                // A looping single item only reports play end and keeps showing; several items, or
                // an animated item, move on; a plain single item just reports play end.
                if (isLoopItem()) {
                    if (isPlayEnd() == false)
                    {
                        sa.dbg("img play end1");
                    }
                    setPlayEnd(true);
                    isNext = false;
                } else if (imglist.size() > 1 || mIsAni == true){
                    isNext = true;
                } else {
                    if (isPlayEnd() == false) {
                        setPlayEnd(true);
                    }
                }
            }

            // The editor never switches items automatically.
            if(isNext == true && g.isInEdit() == true)
            {
                isNext = false;
            }

            if (isNext && g.ismemberSame() == false) {
                sa.dbg("show next");
                // Example with 3 items: from item 2 the next is 3, which is past the end, so play
                // end is set and the box either wraps to 0 (mIsRepeat) or hides unless it is at
                // the page end.
                nextitemno = curitemno + 1;
                if (nextitemno >= imglist.size()) {
                    setPlayEnd(true);
                    if (mIsRepeat) {
                        nextitemno = 0;
                    } else  if(isAtPageEnd() == false) {
                        setHide(true);
                    }
                }
            }
        }//end not isselfplay
    }
    /**
     * True when the active mode, a GIF or a text effect times its own item changes, so update()
     * must not switch items by playtime.
     */
    boolean isPlayBySelf() {
        boolean isselfplay = false;
        switch (am) {
            case aniXiangZuoYiDong:
            case aniXiangShangYiDong:
            case aniXiangXiaYiDong:
            case aniXiangYouYiDong:
            case aniRingMoveX:
            case aniRingMoveXR:
            case aniLunPan:
            case aniMoveUV:
            case aniRot:
                isselfplay = true;
                break;
        }
        if (m_isgif) {
            isselfplay = true;
        }
        //文字特效由自身播放

        if (txtimgmode == TxtImgMode.emTxtImgZhanFang
                || txtimgmode == TxtImgMode.emTxtImgFuYun
                || txtimgmode == TxtImgMode.emTxtLuoZi
                || txtimgmode == TxtImgMode.emTxtDaZi
                || txtimgmode == TxtImgMode.emTxtNingJu
                || txtimgmode == TxtImgMode.emTxtZhuZi
                || txtimgmode == TxtImgMode.emTxtBoLang
                || txtimgmode == TxtImgMode.emTxtDaGun
                || txtimgmode == TxtImgMode.emTxtHuanKuai
                || txtimgmode == TxtImgMode.emTxtErRenZhuan
                || txtimgmode == TxtImgMode.emTxtKuaiLeZuHe
                || txtimgmode == TxtImgMode.emTxtDanzi
                || txtimgmode == TxtImgMode.emTxtLuoZi2
                || txtimgmode == TxtImgMode.emTxtZhuZi2
        ) {
            isselfplay = true;
        }
        return isselfplay;
    }
    /**
     * A single item whose image animation loops; when embedded in a text box, that box must also
     * have one line with a looping text animation.
     */
    boolean isLoopItem() {
        boolean isloop = false;
        //单项且为循环动画
        if(imglist.size() == 1 && ImageAni.isLoopedItem(animode) ){
            if(parentObj != null && parentObj.objtype.equals("McTextBox"))
            {
                McvTextBox txtbox =(McvTextBox)this.parentObj;
                if(txtbox.txtlist.size() == 1 && TextAni.isLooped(txtbox.animode0) == true){
                    isloop = true;
                }
            } else {
                isloop = true;
            }
        }
        return isloop;
    }
    @Override
    public boolean start() {
        curitemno = -1;
        nextitemno = -1;
        objStartTick = getCurTick();
        start(0,0, 0);
        m_isStarted = true;
        mPlayFrameCount = 0;
        mLastObjAniPassCount = -1;
        mLastObjAniFrameIndex = -1;
        lastsrc = null;
        m_rotAngle=0;
        // The world matrix is rebuilt on every start because matWorldMode may have changed since
        // the last one.
        initMatWorld();
        return true;
    }
    /**
     * Sets every field to its default and allocates the scratch objects once, so drawing reuses
     * them instead of allocating each frame.
     */
    public McvImageBox(McvPage page,int no) {
        super(page, no);
        this.mLastFrameNo=0;
        this.objtype="McImageBox";
        this.playtime=5.0f;
        this.animode=ImageAni.AniMode.aniNull;
        this.am = ImageAni.AniMode.aniNull;
        this.curitemno=-1;
        this.IsTransparent =false;
        this.m_isNext = false;
        this.packcount=0;
        this.backmode=0;
        this.backcolor=0;
        this.blendmode=0;
        this.centermode=0;
        // Scale code 1 maps to emScaleFitXY, stretching each item to the box.
        this.scaletype=1;
        this.repeatMode=0;
        this.repeatPlayCount=1;
        this.repeatDelayTime=0;
        this.repeatInvisible=true;
        this.bindAni=null;
        this.fadetime=0.5f;
        this.imgborder="";
        this.imgmask="";
        this.m_srcdx=0;
        this.m_srcdy=0;
        this.m_srcscale=1;
        this.repeatStep=0;
        // Speed level 2 maps to 1 px per frame in getSpeedFpsByLv.
        this.speedLevel=2;
        this.speed_scale=1.0f;
        this.speed_scale_var="";
        this.aniPara1=0;
        this.layout="";
        this.src="";
        this.autoscroll=0;
        this.bindTextBox = new ArrayList();
        this.imglist=new ArrayList();
        this.mIsTxtImg =false;
        // 1/1 until setSpeedLevel runs; start(int,int,long) always calls it before showing an
        // item.
        this.movespeedfps1=1;
        this.movespeedfps2=1;
        m_isgif=false;
        m_isExistGif=false;
        gif = null;
        canvas=null;
        mBitmap=null;
        canvas1=null;
        mBitmap1=null;
        mGifBeginTick=0;
        fillback =false;
        this.mInfoMove = 0;
        this.forecolor=0;
        this.forecolorvar = "";
        this.spara="";
        this.ring = 0;
        this.ringstep = 0;
        this.ringoffset = 0;
        this.ringPosMode = 0;
        this.ringtag = 0;
        this.blur =0;
        blurrect = null;
        this.blurmode =0;
        this.movegroup="";
        rx=0;
        ry=0;
        this.sharetex = 0;
        mImgMskTexId = 0;
        mIsBorder4 = false;
        m_rotAngle=0;
        txtimgmode = TxtImgMode.emTxtImgNull;
        this.txtimgAniTime = 5000;
        this.txtimgspeed = 0.0f;
        txtimg1file = null;
        txtimg1 = null;
        txtimg2file = null;
        txtimg2 = null;

        txtimgMoveX=0;
        isAlpha=false;
        this.position =0;
        this.isNeedResetBeginFrameNo=false;
        mIsCheckedSize=false;
        mAniSuv =null;
        this.m_bmplist = null;
        fieldIndex=-1;
        this.mPaint = new Paint();

        mOnShowImageListener = null;
        nextitemno = -1;
        mIsDisableShow =false;
        mIsItemEnd=false;
        debug=0;
        //普通帧动画数据
        ani_framelen=30;
        ani_framecount=0;
        ani_framecount2=0;
        ani_beginframeno=0;	    //动画开始的帧号
        ani_state=0;
        m_rt = new TGtRect();
        m_rt1 = new TGtRect();
        lastsrc=null;
        mLightTexId=0;
        cursrc=null;
        mLastAniRect =null;
        mIsLastDrawTxtAni =false;
        oldcutrect = new TGtRect();
        mLastDrawTick=0;
        mInDrawAngle =false;
        mTmp3DQuad1 = new TGt3DQuad();
        mTmp3DQuad1b = new TGt3DQuad();
        matWorld = new float[4*4];
        isMatWorld = false;
        mTmp3DQuad3 =new TGt3DQuad();
        tmpscale1=new TGtPos();
        mTmp3DQuad_blur=new TGt3DQuad();
        mTmpQuad_blur=new TGtQuad();

        this.mRingBuffer = null;
        cutlistRing=0;
        // Ring slot callback: for emTxtDanzi it clips to the slot quad, places the item at the
        // slot's top-left with the item's own size from refreshRect, and hands that rectangle to
        // drawDanzi.
        onDrawRing = new EglRender.DrawRingListener() {
            @Override
            public void onDrawQuad(int rectId, float progress, float offset, int dir, TGtQuad dstQuad, TGtQuad dstUVQuad, int ringIndex) {
                if (curitemno >= 0 && curitemno < imglist.size()) {
                    McvImageItem item = imglist.get(curitemno);
                    if (txtimgmode == TxtImgMode.emTxtDanzi) {
                        TGtRect dstRect = mTmpRect1;
                        dstQuad.torect(dstRect);
                        getCanvas().setClipRect(dstRect);
                        float dstx=dstRect.left, dsty =dstRect.top;
                        m_rt.setWH(left, top, width, height);
                        item.refreshRect(m_rt);
                        float dstw = m_rt.width(), dsth = m_rt.height();
                        dstRect.setWH(dstx, dsty, dstw, dsth);

                        TGtRect srcRect = mTmpRect2;
                        if(dstUVQuad == null)
                        {
                            // Without UV data the whole texture is taken.
                            srcRect.set(0,0,1,1);
                        }
                        else {
                            dstUVQuad.torect(srcRect);
                            float dstxi=srcRect.left, dstyi =srcRect.top;
                            // 只取uv的小数部分作为偏移
                            if((dstxi-(int)dstxi) != 0 || (dstyi-(int)dstyi)!=0)
                            {
                                dstxi -= (int)dstxi;
                                dstyi -= (int)dstyi;
                                dstRect.setWH(dstx-dstxi*(dstRect.width()/srcRect.width()),
                                        dsty-dstyi*(dstRect.height()/srcRect.height()), dstw, dsth);
                            }
                        }

                        drawDanzi(item, dstRect);
                    }
                }
            }
        };
        // 蒙板
        mskSuv=new TGtRect();
        debug_u = 0;
        debug_k = 0;
        misFirstMove=true;
        mPlayFrameCount =0;
        m_suv = new TGtRect();
        mPicAllLen=0;
        mTmpSuv1 = new TGtRect();
        mTmpSuv2 = new TGtRect();

        mTmpQuad1 = new TGtQuad();
        mTmpRect1 = new TGtRect();
        mTmpRect2 = new TGtRect();
        mDrawRect1a=new TGtRect();
        pitchx = new float[4];
        pitchy = new float[4];
        // Tint colours for the three daCyberpunk layers.
        colors1 = new int[]{-1048576, -16715776, -16776976};

        mLastCheckUnusedTick=0;
        st1 = new TGtRect();
        st2 = new TGtRect();
        rt1 = new TGtRect();
        rt2 = new TGtRect();
        at1 = new TGtRect();
        at2 = new TGtRect();
        mAniDanzi = null;
        mLastRoamDirTick = 0;
        mRoamDirX = 1;
        mRoamDirY = 0;
        mRoamOffsetT =-1;
        qt1 = new TGtQuad();
        mStateZuHe1 = 0;
        mStateZuHeBeginFrameNo=0;
        ani_lastframecount2 = -1;
        mLastObjAniFrameIndex = -1;
        mLastObjAniBeginTick = 0;
        mIsObjAni = false;
        mLastObjAniPassCount = -1;
        mIsScaleByAni = false;
        mAniOffsetX = 0;
        mAniOffsetY = 0;
        mLastUpdateFrameNo=0;

        mIsAniPos = false;
        mPos = new TGtPos();
        mScale = new TGtPos(1,1,1);
        mRot = new TGtPos();
        mIsPathPos = false;
        mPathPos = new TGtPos();
        mIsAniMsize = false;
        mAniMsize = 1;
        mIsSplitPage = false;
        pageTimeMs = 5000;
        mTmpPos1 = new TGtPos();
        mTmpPos2 = new TGtPos();

        meshGrid = null;
        meshGridCol =0;
        meshGridRow=0;
        meshGridDir = 0;
        meshGridWidth = 0;
        meshGridHeight=0;
        matGrid=new float[4*4];
        m1 = new float[4*4];

        // Sixteen reusable points so line drawing does not allocate per frame.
        this.pline = new PointF[16];
        for (int k = 0; k < pline.length; k++) {
            pline[k] = new PointF();
        }
    }

    public void setOnShowImageListener(onShowImageListener onShowImageListener) {
        mOnShowImageListener = onShowImageListener;
    }

    public interface onShowImageListener {
        void onShowImage(McvImageBox imageBox, int itemNo);
    }

    /**
     * Builds matWorld2 only in mode 1: identity, rotate -45 degrees about Y, rotate about X by the
     * angle whose tangent is 1.4142, scale by 2, then move up 0.866. Other modes leave matWorld2
     * as it was.
     */
    void initMatWorld() {
        if(matWorldMode==1)
        {
            if(matWorld2==null){
                matWorld2=new float[16];
            }
            sm.matIdentiy(matWorld2);
            //先旋转-45度
            sm.matRotate(matWorld2,-45f,0,1.0f,0);
            float rotX=sm.r2a((float)Math.atan(1.4142));
            sm.matRotate(matWorld2,rotX,1.0f,0,0);

            //再放缩
            sm.matScale( matWorld2,2,2,2);
            //再平移
            sm.matTranslate(matWorld2,0,0.866f,0);
        }
    }

    public long getLastDrawTick() {
        return mLastDrawTick;
    }

    @Override
    public boolean start(int itemNo, int aniLevel, long frametick) {
        enterStart();
        isEnableSyncItem();
        m_isgif = false;
        beginFrameNo = g.getFrameNo();
        setPlayEnd(false);
        // Speed must be set before showitem, because beforeAni and every scroll method read
        // movespeedfps1/2.
        setSpeedLevel(speedLevel, speed_scale);
        // Image sizes are read once per box; later starts skip the check.
        if(!mIsCheckedSize){
            checkImageSize();
        }
        if(anilist!=null){
            setFrameAni(anilist, mcv.getDir());
        }
        showitem( itemNo, frametick);
        leaveStart();
        isEnableSyncItem();
        return true;
    }

    /**
     * Lets every item read its image size and marks the box as checked.
     */
    public void checkImageSize() {
        for (int i = 0; i < imglist.size(); i++) {
            imglist.get(i).checkImageSize();
        }
        mIsCheckedSize = true;
    }

    @Override
    public void onAfterLoaded() {
        super.onAfterLoaded();
        sa.ps("d9:%s check imgsize",Name);
        checkImageSize();
        for (int i = 0; i < imglist.size(); i++) {
            //解析第三个逗号 [B120,0,100,100]
            int index = imglist.get(i).file.indexOf("[B");
            // A spec such as "[B120,0,100,100]" must hold exactly three commas; its four numbers
            // are parsed into a rectangle and passed to the item's mBorder4 in the order right,
            // left, bottom, top.
            if (index >= 0) {
                String fileName = imglist.get(i).file;
                int e = fileName.indexOf(']', index);
                if (e >= 0) {
                    String sub = fileName.substring(index + 2, e);
                    if (sa.countof(sub, ',') == 3) {
                        TGtRect mBorder4 = new TGtRect();
                        UDPHelper.getRect(mBorder4, sub,false);
                        imglist.get(i).mBorder4 = new TGtRect(mBorder4.right, mBorder4.left, mBorder4.bottom, mBorder4.top);
                        mIsBorder4 = true;
                    }
                }
            }
            if (imglist.get(i).layout.length()>0) {
                McvGroupBox gb=parentPage.findLayoutObj(imglist.get(i).layout);
                imglist.get(i).layoutObj=gb;
                // A layout group with back mode 0 or 1 makes this box transparent and turns on its
                // background (mode 1) when it had none.
                if(gb.backmode==0||gb.backmode==1){
                    IsTransparent=true;//背景是否透明
                    if(backmode==0){
                        backmode=1;
                    }
                }

            }
        }
    }

    /**
     * 检查该项当前能否按时间显示．
     * @param curitemno 当前项索引
     * @return  -1 表示停止, 其他返回新索引
     */
    int CheckShowNo(int curitemno) {
        if (curitemno< 0 || curitemno>= imglist.size()) {
            return curitemno;
        }
        if (imglist.get(curitemno).timeTag.length() > 0) {
            // After 10 s on an item whose window rejects it, play end is reported so the page does
            // not wait forever.
            if(sa.GetTickCount()-this.beginItemTick>10000){
                setPlayEnd(true);   //10秒自动逃出不能显示状态
            }
            if (imglist.get(curitemno).CheckTime()) {   //检查这点能否显示
                return curitemno;
            }
            //不能显示继续查下一项
            for (int i = curitemno + 1; i < curitemno + imglist.size(); i++) {
                int newi = i % imglist.size();
                if (imglist.get(newi).CheckTime()) {
                    return newi;
                }
            }
            return -1;
        }
        //没有检查项
        return curitemno;
    }

    @Override
    public boolean showitem(int itemno0, long offtick) {
        int no2 = CheckShowNo(itemno0);
        // Nothing may show now: drawing is disabled and the item is treated as ended.
        if (no2 == -1) {
            mIsDisableShow=true;
            setPlayEnd(true);
            mIsItemEnd=true;
            return false;
        }

        // In the editor the requested index is kept as current even if another item is shown.
        if(g.isInEdit())
        {
            curitemno=itemno0;
        }
        mIsDisableShow=false;
        mIsItemEnd=false;

        checkAniNull();
        int itemno=no2!=itemno0?no2:itemno0;
        boolean ret=showitem1(itemno,offtick);
        // A failed show (for example an unreadable GIF) queues the following item, wrapping to 0.
        if(!ret){
            nextitemno=curitemno+1;
            if(nextitemno>=imglist.size()){
                nextitemno=0;   //play over, replay!
            }
        }
        return  ret;
    }

    public boolean isItemEnd(){
        return mIsItemEnd;
    }


    /**
     * Random integer in 0..rmax-1; with sync active it comes from Rand256 seeded by curitemno and
     * the shared seed, so all synced players get the same value.
     */
    public int rand(int rmax)
    {
        if(g.isSyncNull())
        {
            return (int)(rmax*Math.random());
        }
        return Rand256.rand( curitemno,rmax, g.getRandSeed());
    }
    /**
     * Makes itemno current: sets its begin tick and frame, updates a bound text line, opens a GIF
     * if the file is one, and prepares the animation with beforeAni.
     */
    public boolean showitem1(int itemno, long frametick) {
        if (imglist != null && itemno >= 0 && itemno < imglist.size()) {
            sa.ps("showitem1 [%d]",itemno);
            final long curTick=getTickCount();
            // Restarting the same item within 100 ms of its start is ignored, so a single looping
            // item is not restarted twice in a row.
            if(curitemno==itemno&&beginItemTick!=0&&curTick-beginItemTick<100)
            {
                //todo 仅对循环播放同一个item处理，第一次进入不处理
                sa.dbg("delay showitem",curTick,beginItemTick);
                return  true;
            }
            // In the editor the begin tick follows the page's current time so scrubbing shows the
            // right state; in playback it is now plus the object's begin offset.
            if (g.isInEdit()) {
                beginItemTick = getBeginItemTickByCurTick(parentPage.getCurTick());
            }else {
                beginItemTick = curTick + getBegintick();
            }
            curitemno = itemno;
            beginItemFrameNo = g.getFrameNo() - frametick;
            isNeedResetBeginFrameNo = true;
            // A single GIF item keeps its decoder and only restarts its timing.
            if (m_isgif && imglist.size() == 1) {
                mGifBeginTick = g.getFrameTick();
            } else {
                if (gif != null) {
                    releaseGif();
                }
                int isgif = 0;
                McvImageItem item = imglist.get(curitemno);

                //绑定的字幕项也要显示:
                McvTextItem curTextItem = item.getBindTextItem();
                // The parent text box shows the text line bound to this image, with the line's own
                // animation or a random one picked per item index.
                if(curTextItem!=null){
                    McvTextBox textBox=(McvTextBox)parentObj;
                    if(curTextItem.isItemAni){
                        TextAni.AniMode ta= curTextItem.animode;
                        if(curTextItem.animode== TextAni.AniMode.aniTxtRand){
                            ta=TextAni.getRandAni(curitemno);
                        }
                        textBox.setSpeedLevel(curTextItem.speedLv);
                        textBox.setImgAni(ta, this, curTextItem.txtimg1, curTextItem.txtimg2, "", null);
                    }else{
                        if(textBox.animode== TextAni.AniMode.aniTxtRand){
                            //应支持随机所有字幕动画
                            TextAni.AniMode ta=textBox.animode;
                            if(textBox.animode== TextAni.AniMode.aniTxtRand){
                                ta=TextAni.getRandAni(curitemno);
                            }
                            sa.ps("txt ani: "+ta.toString());
                            textBox.setImgAni(ta, this, textBox.txtimg1, textBox.txtimg2, "", null);
                        }
                    }
                    textBox.onShowItem(curTextItem);
                }


                // Only file names ending in ".gif" go through the decoder; the destination name is
                // tried before the file name.
                if (item.file != null && item.file.endsWith(".gif")) {
                    String srcfn = "";
                    if (item.destName != null && item.destName.length() > 0) {
                        srcfn = getMediaFile(item.destName, mcv.getDir());
                    }
                    if (srcfn.length() == 0 && srcfn.length() == 0) {
                        srcfn = getMediaFile(item.file, mcv.getDir());
                    }
                    if (srcfn.length() > 0) {
                        if (gif == null) {
                            gif = new DrawGif();
                        }
                        gif.setPos(0, 0, width, height);
                        // A GIF that is the only item repeats inside the decoder (mode 1).
                        if (imglist.size() == 1) {
                            gif.setRepeatMode(1);
                        } else {
                            gif.setRepeatMode(0);
                        }
                        if (scaletype == 1) {
                            gif.setScaletype(1);
                        } else {
                            gif.setScaletype(0);
                        }
                        // An unplayable GIF returns false so showitem queues the next item.
                        if (gif.open(srcfn) == false) {//无法播放
                            return false;
                        }
                        // The box-sized GIF canvas is created once; setPos recreates it when the
                        // size changes.
                        if (canvas == null) {
                            resetCanvas();
                        }

                        mGifBeginTick=g.getFrameTick();
                        isgif=1;
                    }

                }
                m_isgif = isgif == 1;
                item.scaletype=getScaleTypeByOldScale(scaletype);
            }
            sa.ps("beforeAni!");
            beforeAni();
            return true;
        }
        return false;
    }


    /**
     * Releases the decoder and recycles both GIF bitmaps; afterwards the box is no longer in GIF
     * mode.
     */
    private void releaseGif() {
        if (gif != null) {
            gif.release();
            gif = null;
        }
        if (canvas != null) {
            canvas = null;
        }
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }

        if (canvas1 != null) {
            canvas1 = null;
        }
        if (mBitmap1 != null) {
            mBitmap1.recycle();
            mBitmap1 = null;
        }
        m_isgif = false;
    }

    /**
     * Maps the stored integer scale code to TImgScaleType; 3 and unknown codes map to
     * emScaleFitXY.
     */
    public static TImgScaleType getScaleTypeByOldScale(int oldScaleType){
        TImgScaleType rt= TImgScaleType.emScaleFitXY;
        switch (oldScaleType){
            case 0:rt= TImgScaleType.emScaleCenter;break;   //居中显示
            case 1:rt=  TImgScaleType.emScaleFitXY;break;//(默认)
            case 2:rt= TImgScaleType.emScaleCrop;break;//图片等比例缩放至控件宽或高完全显示（可能有部分看不见）
            case 4:rt= TImgScaleType.emScaleFitAuto;break;//图片等比例缩放至控件宽或高完全显示
            case 5:rt= TImgScaleType.emScaleNull;break;
            case 6:rt= TImgScaleType.emScaleCenterX;break;//X方向居中显示
            case 7:rt= TImgScaleType.emScaleCenterY;break;//Y方向居中显示
            case 8:rt= TImgScaleType.emScaleTile;break;//双方向平铺
            case 9:rt= TImgScaleType.emScaleTileH;break;//Y,X方向平铺
        }
        return rt;
    }
    /**
     * Inverse of getScaleTypeByOldScale; it never returns 3.
     */
    public static int getOldScaleType(TImgScaleType timgType){
        int rt=1;
        switch (timgType){
            case emScaleCenter :rt=0;break;   //居中显示
            case emScaleFitXY:rt=1;break;//(默认)
            case emScaleCrop:rt=2;break;//图片等比例缩放至控件宽或高完全显示（可能有部分看不见）
            case emScaleFitAuto:rt=4;break;//图片等比例缩放至控件宽或高完全显示
            case emScaleNull:rt=5;break;
            case emScaleCenterX :rt=6;break;//X方向居中显示
            case emScaleCenterY:rt=7;break;//Y方向居中显示
            case emScaleTile:rt=8;break;//双方向平铺
            case emScaleTileH:rt=9;break;//Y,X方向平铺
        }
        return rt;
    }

    void beforeAni() {
        beforeAni(animode);
    }

    /**
     * Restarts the transition frame counters and asks getPlayFrameCount to restart its count on
     * the next call.
     */
    void resetFrameAni(){
        ani_framecount = 0;
        ani_beginframeno = g.getFrameNo();
        ani_framecount2 = 0;
        ani_lastframecount2=-1;
        isNeedResetBeginFrameNo = true;
    }

    /**
     * Sets up animation mode ani for the item being shown: restarts bound animations and counters,
     * resolves random choices, and stores the slide offsets.
     */
    void beforeAni(ImageAni.AniMode ani ) {
        if(bindAni!=null){
            for(int i=0;i<bindAni.size();i++){
                bindAni.get(i).start();
            }
        }


        resetFrameAni();

        ani_state = 0;
        float AreaWidth_Height = width, AreaHeight_Height = height;
        // At 90 degrees the slide distances use the swapped width and height so the slide follows
        // the rotated box.
        if (getAngle0() == 90f) {
            AreaWidth_Height = height;
            AreaHeight_Height = width;
        }
        am = ani;

        // A GIF keeps only the two ring-move modes; every other mode is dropped so the decoder's
        // own frames are not animated a second time.
        if(m_isgif){
            if(am!= ImageAni.AniMode.aniRingMoveX&&am!= ImageAni.AniMode.aniRingMoveXR)  //gif只保留循环移动动画
            {
                am = ImageAni.AniMode.aniNull;
            }
            return;
        }
        if (am== ImageAni.AniMode.aniRand) {
            int max = ImageAni.getRandMax();
            int rand=0;

            // Random mode: synced players draw from the shared seed (plus frame number modulo 200
            // when sync is not "same"), unsynced ones use Math.random.
            if(g.isSyncSame())
            {
                rand=Rand256.rand( curitemno,max, g.getRandSeed());
            }else if(!g.isSyncNull())
            {
                int seed=(int)(g.getFrameNo()%200);
                rand=Rand256.rand( curitemno,max, g.getRandSeed()+seed);
            }else
            {
                rand=(int)(max*Math.random());
            }
            am = ImageAni.getRand(rand);
            //bind to
            if(editBindTo.length()>0){
                McvObj bindobj=this.getPage().FindObjByName(editBindTo);
                if(bindobj!=null&&bindobj instanceof McvImageBox){
                    McvImageBox bindImgBox=(McvImageBox)bindobj;
                    am=bindImgBox.am;
                }
            }
            sa.ps("d9:[%d]rand :%s",g.getFrameNo(),am.toString());
        }
        switch (am) {
            // Slide modes start mx1/my1 a full box width or height away and end at 0; draw1b
            // computes mx = mx1 + (mx2 - mx1) * k. Example: width 200 and k 0.25 give mx 150.
            case aniXiangZuoHuaRu:
                my1 = my2 = 0;
                mx1 = AreaWidth_Height;
                mx2 = 0;
                break;
            case aniXiangYouHuaRu:
                my1 = my2 = 0;
                mx1 = -AreaWidth_Height;
                mx2 = 0;
                break;
            case aniXiangShangHuaRu:
                mx1 = mx2 = 0;
                my1 = AreaHeight_Height;
                my2 = 0;
                break;
            case aniXiangXiaHuaRu:
                mx1 = mx2 = 0;
                my1 = -AreaHeight_Height;
                my2 = 0;
                break;
            // Corner slide picks r in 0..4; r 3 and 4 both start from the same corner because they
            // fall to the last branch.
            case aniSiJiaoHuaRu: {
                int r = 0;
                if(g.isSyncSame())
                {
                    r= Rand256.rand( curitemno,5, g.getRandSeed());
                }else if(!g.isSyncNull())
                {
                    int seed=(int)(g.getFrameNo()%200);
                    r= Rand256.rand( curitemno,5, g.getRandSeed()+seed);
                }else
                {
                    r = (int) (Math.random() * 5);
                }

                if (r == 0) { //左上
                    mx1 = -AreaWidth_Height;
                    my1 = -AreaHeight_Height;
                    mx2 = 0;
                    my2 = 0;
                } else if (r == 1) {
                    mx1 = AreaWidth_Height;
                    my1 = -AreaHeight_Height;
                    mx2 = 0;
                    my2 = 0;
                } else if (r == 2) {
                    mx1 = AreaWidth_Height;
                    my1 = AreaHeight_Height;
                    mx2 = 0;
                    my2 = 0;
                } else {
                    mx1 = -AreaWidth_Height;
                    my1 = AreaHeight_Height;
                    mx2 = 0;
                    my2 = 0;
                }
                break;
            }
        }
    }


    /**
     * Draws the previous item where it was last shown; skipped when the previous frame came from a
     * text effect.
     */
    private void drawLast(int tk) {
        if(mIsLastDrawTxtAni){
            return;
        }

        if (lastsrc != null&&lastsrc.isTexOk()) {
            // Untiled boxes reuse lastRect; tiled boxes draw into m_rt.
            if (tilex <= 1 && tiley <= 1) {
                drawRect(lastsrc, lastRect, null, tk); //设置为空，表示上一个和本次不取相同方框
            } else {
                drawRect(lastsrc, m_rt, null, tk);
            }

        }
    }

    /**
     * Fills the background colour when backmode is non-zero, either over clientRect (rotated with
     * the box) or, with fillback, over the whole canvas or the face containing the box.
     */
    public void drawBackColor(RectF clientRect){
        if(backmode==0){
            return;
        }


        int fc=backcolor;
        // The colour's alpha byte is scaled by the box alpha. Example: backcolor 0x80FF0000 with
        // alpha 0.5 gives alpha byte 0x40.
        if(alpha!=1f){
            int acolor = (int)((((backcolor >> 24)&0xff)*alpha))<<24;
            fc=(backcolor&0xffffff)|acolor;
        }

        // fillback draws outside the box, so the clip is saved, removed and restored around the
        // fill.
        if(fillback){
            getCanvas().getClipRect(oldcutrect);
            getCanvas().setClipRect(null);

            m_rt1.set(0,0,mcv.m_mcvwidth,mcv.m_mcvheight);

            refreshClientRect();
            {
                g.getPlayer();
                if (McvPlayer.mMcBoxMgr.model_mcv != null) {
                    McBoxModel.FaceInfo faceInfo;
                    // With no fixed face id, the face nearest the box centre is filled; otherwise
                    // the face with faceid.
                    if(faceid==0){
                        g.getPlayer();
                        faceInfo=McvPlayer.mMcBoxMgr.findNearestFaceByMcvPos((getCenterX()),((getCenterY())));
                    }else{
                        g.getPlayer();
                        faceInfo=McvPlayer.mMcBoxMgr.model_mcv.findFace(faceid);
                    }  //找到所在的面,铺满该面
                    if (faceInfo != null) {
                        m_rt1.set(faceInfo.mcvRect);
                    }

                }
            }

            getCanvas().drawColor( m_rt1 ,fc);

            getCanvas().setClipRect(oldcutrect);
        }else{
            if(angle==0){
                getCanvas().drawColor( clientRect ,fc);
            }else{
                getCanvas().drawColorAngle(clientRect ,fc, angle,   0.5f, 0.5f);
            }

        }
    }

    @Override
    public void draw() {
        if(width==128){
            sa.dbg();
        }
        if (mIsDisableShow) {
            return;     //禁止显示
        }
        if (mIsOutMsk) {
            return;     //已在蒙板外了,不用显示了
        }
        if(inClockBox!=null){
            return;     //在 inClockBox 对象内部不绘制
        }
        // Frame animations take precedence over the hide flag; each animation decides its own
        // visibility in drawFrameAni.
        if (anilist != null&&anilist.size()>0) {    //有帧动画时按帧动画绘制
            drawFrameAni();
            return;
        }else {
            mIsObjAni=false;    //未启用整体帧动画
        }
        if(isHide()){
            return;
        }
        draw1();

    }


    /**
     * Sets render state from this box (rotation direction, fore colour, multiply colour, blur),
     * picks the drawing path, then resets that state so the next object starts clean.
     */
    private void draw1() {
        updateByPath();
        getCanvas().setRotAngleDir(angledir);
        EglRender render=g.getPlayer().getMcvRender();

        render.m_alphacolor=forecolor;
        render.setDrawMulColor(mulcolor);
        if(blurmode!=0){
            render.setDrawBlur(blur,blurmode,blurrect);
        }

        // headFlag records which path drew: 0 none yet, 1 rotated draw through the FBO, 2 ring.
        int headFlag = 0;   //0 无光圈  1 在光圈之前旋转   2 光圈之后旋转
        if (ring != 0) { //光圈
            // The ring draws itself only with no animation or the two horizontal scrolls; other
            // modes fall through to the normal paths.
            if (animode == ImageAni.AniMode.aniNull||
                    animode == ImageAni.AniMode.aniXiangZuoYiDong||
                    animode == ImageAni.AniMode.aniXiangYouYiDong) {
                headFlag = 2;
                drawRing();
            }
        }
        if (headFlag == 0) {
            // A flat box rotated by a non-zero angle with a moving animation is first rendered
            // unrotated to the FBO and then drawn rotated (draw1a).
            if (quad3d==null&&angle != 0&&ring==0&&ImageAni.isMovedAni(animode)) {
                headFlag = 1;
                draw1a();
            } else if(quad3d!=null){
                draw3();
            }else{
                draw1b();
            }
        }

        McvImageItem curImageItem = getCurImageItem();
        // The draw tick is recorded only when the current item actually had a texture.
        if (curImageItem != null && curImageItem.isTexOk()) {
            mLastDrawTick = sa.GetTickCount();
        }

        getCanvas().setRotAngleDir(0);
        render.setDrawMulColor(-1);
        render.m_alphacolor=0;
        if(blur>0){
            render.closeDrawBlur();
        }
    }

    /**
     * Draws the current item on the 3D quad quad3d, applying animated position, path, layout size,
     * world matrix, background, scaling and UV animation.
     */
    void draw3() {
        if(quad3d_lighttex.length() > 0){
            if(mLightTexId  ==  0){
                String fn=this.getMediaFile(quad3d_lighttex,getMcv().getDir());
                mLightTexId  =  g.getEglHelper().createTextureByBmp(fn);
            }
        }
        if(quad3d ==  null) return;
        int drawmode;

        // drawmode 0 (no animation, or UV scroll) draws the texture directly and switches item
        // after playtime; drawmode 1 renders the 2D animation to the FBO and maps that onto the
        // quad.
        if(animode == ImageAni.AniMode.aniNull || animode == ImageAni.AniMode.aniMoveUV)
            drawmode = 0;
        else
            drawmode = 1;
        long curtick = this.getTickCount();
        if(drawmode ==  0) { //drawmode为0时按playtime翻页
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
        // Animated and path positions are added, and scale and rotation applied, to a copy of the
        // quad so quad3d itself stays unchanged.
        if(mIsAniPos || mIsPathPos){
            mTmpPos1.set(0, 0, 0);
            if (mIsAniPos) {
                mTmpPos1.add(mPos);
            }
            if (mIsPathPos) {
                mTmpPos1.add(mPathPos);
            }
            tmpscale1.set(mScale);
            if (mIsAniMsize) {
                mIsAniMsize = false;
                tmpscale1.mul(mAniMsize, mAniMsize, mAniMsize);
            }
            tmpQuadV1.trans(tmpscale1, mRot, mTmpPos1);
        }
        if(parent3DLayer!=null  &&  parent3DLayer.vsize!=null && parent3DLayer.vpos!=null){
            McBoxMgr.resizeQuadByVSize(tmpQuadV1, parent3DLayer.vsize, parent3DLayer.vpos, layoutPara, quad3d_forward, quad3d_center_gravity);
        }

        // A world matrix from initMatWorld replaces the camera-based resize; without one, matWorld
        // is set to identity.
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

        int org_sahdow_mode=render.mShadowMode;
        // Objects tagged "norecvshadow" turn off shadow receiving for this draw; the original mode
        // is restored at the end.
        if(org_sahdow_mode > 0) {
            if (this.stag.length() > 0 && this.stag.indexOf("norecvshadow") >= 0) {
                render.mShadowMode = 0;
            }
        }
        render.setObjLightWeight(this.lightWeight);

        // The background is a white-texture quad tinted with backcolor, drawn with or without
        // depth testing as isZEnabled says.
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
            // Layout autosize fits the quad to the image; otherwise emScaleFitAuto shrinks the
            // quad to the image aspect.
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
                // Without an item UV, the UV comes from the scale type, the texture size and the
                // quad's size.
                if (item1.scaletype != TImgScaleType.emScaleFitXY && item1.isTexOk()) {
                    float dw = tmpQuadV1.getWidth();
                    float dh = tmpQuadV1.getHeight();
                    McvImageItem.calcSuvByScaleType(mTmpSuv1, item1.scaletype, null, item1.tex.imgw, item1.tex.imgh, dw, dh);
                    mat1.set(mTmpSuv1);
                } else {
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
                    // UV scroll: offsets are du or dv times frames / 60 (du defaults to 0.1),
                    // keeping only the fraction. Example: 300 frames at du 0.1 gives u offset 0.5.
                    double t1 = getPlayFrameCount1() % 100000;
                    double du = UDPHelper.getFloat(spara, "du");
                    double dv = UDPHelper.getFloat(spara, "dv");
                    if (du == 0 && dv == 0) {
                        du = 0.1f;
                    }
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
            // With blur, the quad corners are projected by projection × view (× world) to
            // normalised coordinates and drawn as a flat quad with the blur shader.
            if(blurmode>0) {
                float[] mvpMatrix=sm.getm1();
                if(mm1==null) {
                    Matrix.multiplyMM(mvpMatrix, 0, render.getCamera().getProjectionMatrix(), 0, render.getCamera().getViewMatrix(), 0);
                }else{
                    Matrix.multiplyMM(m1, 0, render.getCamera().getViewMatrix(), 0, mm1, 0);
                    Matrix.multiplyMM(mvpMatrix, 0,  render.getCamera().getProjectionMatrix(), 0, m1, 0);
                }
                for(int i=0;i<4;i++){
                    sm.transformProj(mvpMatrix,mTmp3DQuad1.p[i],mTmp3DQuad_blur.p[i]);
                    mTmpQuad_blur.p[i].x=mTmp3DQuad_blur.p[i].x;
                    mTmpQuad_blur.p[i].y=mTmp3DQuad_blur.p[i].y;
                }

                //归一化坐标转换为画布坐标
                for(int i=0;i<4;i++){
                    // Normalised device coordinates to canvas pixels with y flipped. Example: (0,
                    // 0) on a 1920x1080 canvas becomes (960, 540).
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
     * For emScaleFitAuto, shrinks the quad about its centre to the aspect of the used image part.
     * Example: a 400x200 quad with a 100x100 image becomes 200x200 around the same centre.
     */
    void scaleQuadBySuv(TGt3DQuad tmpQuadV1, TImgScaleType scaletype,float imgw,float imgh,TGtRect suv) {
        if(scaletype==TImgScaleType.emScaleFitAuto) {
            float dw = tmpQuadV1.getWidth();
            float dh = tmpQuadV1.getHeight();
            // beginGetP/endGetP bracket the use of the pooled TGtPos values taken with getP.
            sm.beginGetP();
            TGtPos pos1 = sm.getP();
            tmpQuadV1.getCenterPos(pos1);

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
            // pu is half the new width along edge p0→p1 and pv half the new height along p3→p0, so
            // the quad keeps its orientation in space.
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

    /**
     * Draws a rotated moving animation: renders it unrotated to the FBO, then draws the FBO
     * texture rotated by angle about the box centre.
     */
    void draw1a() {
        int texid = drawToFBO(mTmpSuv1);
        m_rt.setWH(left, top, width, height);

        int blendmode=this.getblendmode();
        getCanvas().setClipRect(null);
        getCanvas().drawRectAngle(texid,m_rt,mTmpSuv1,blendmode,angle,0.5f,0.5f,m_rt.centerX(),m_rt.centerY(),1);

    }
    /**
     * Draws the box unrotated at the FBO origin and returns the FBO texture id (0 when no FBO can
     * be made), writing the used part of the FBO into outRect as UV.
     */
    int drawToFBO(TGtRect outRect) {
        float org_left = left;
        float org_top = top;
        float org_rotAngle=angle;
        if(mcv.getFBO()==null){
            mcv.initMcvFBO();
        }
        if(mcv.getFBO()==null) return 0;

        RectF org_clip=g.getPlayer().getMcvRender().getClipRect();

        mcv.getFBO().beginFBO();

        mcv.getFBO().clearFBOScreen();
        mInDrawAngle=true;
        // left, top and angle are zeroed for draw1b and restored afterwards, so the object's real
        // position is unchanged when this returns.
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
            // UV covers only the box's part of the FBO, flipped vertically. Example: width 300 in
            // a 1024-wide FBO gives u up to about 0.293.
            outRect.set(0,0,width/fw,height/fh);
            outRect.insy1();
        }
        g.getPlayer().getMcvRender().setClipRect(org_clip);
        return retid;
    }

    McvImageItem getCurImageItem() {
        if(curitemno < 0 || curitemno>=imglist.size()) return null;
        return imglist.get(curitemno);
    }

    /**
     * Draws the current item as a ring, switching to the next item after playtime, using the box
     * or cut rectangle and txtimg1 as a mask when present.
     */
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
        if (this.cutrect == null || this.cutrect.width()==0) {
            cutrect1=mTmpRect1;
            cutrect1.setWH(left,top,width,height);
        }else{
            cutrect1 = this.cutrect;
        }

        if(!item1.isTexOk()) return;

        if(txtimg1!=null){
            m_suv.set(0,0,1,1);
            getCanvas().setDrawMsk(txtimg1.texid,m_suv);
        }

        this.drawRing1(item1, cutrect1);

        getCanvas().closeDrawMsk();
    }

    /**
     * Ring renderer: ring % 100 equal to 4 draws a slanted repeating strip; other values draw the
     * texture across face rectangles from the box manager.
     */
    private void drawRing1(McvImageItem img,TGtRect rt) {
        int origin_ring=ring%100;
        if (img==null) return;
        if (!img.isTexOk()) return;
        EglRender render=g.getPlayer().getMcvRender();
        getCanvas().setClipRect(cutrect);
        float imgw=img.getImgWidth();
        float imgh=img.getImgHeight();
        if (imgw==0 || imgh==0) return;
        int blendmode = getblendmode();
        // Face-list rings exist only on the box player; elsewhere nothing is drawn.
        if (origin_ring!=4) {
            if (!g.getPlayer().isMcBox()) {
                return;
            }
            McvPlayer player= g.getPlayer();
            // The face list is rebuilt only when the ring value changes; a failed lookup clears
            // the cache so the next frame tries again.
            if (cutlist==null || origin_ring!=cutlistRing) {
                cutlist=new ArrayList<>();
                if (!player.mMcBoxMgr.getMcvFaceList(origin_ring,cutlist)) {
                    cutlistRing=0;
                    return;
                }
                cutlistRing=origin_ring;
            }
            if (cutlist==null) return;

            TGtRect rect1 = mTmpRect1;//得到实际屏坐标片宽度
            rect1.setWH(left,top,width,height);
            img.refreshRect(rect1);
            float imgw1=rect1.width();
            float imgh1=rect1.height();
            float offsetx2 =rect1.left;
            float offsety2 =rect1.top;

            float offset_u = 0;
            float offset_v = 0;
            // Rings 11-13 scroll horizontally with the animation and 21-23 vertically; others have
            // no scroll offset.
            if (origin_ring  == 11 ||
                    origin_ring == 12 ||
                    origin_ring == 13) {
                offset_u = getMoveU(imgw);

            } else if (origin_ring == 21 ||
                    origin_ring == 22 ||
                    origin_ring == 23) {
                offset_v = getMoveU(imgh);
            }

            // 21,22,23 take slices vertically, every other mode horizontally
            boolean IsHG = !(origin_ring == 21 ||
                    origin_ring == 22 ||
                    origin_ring == 23);
            // Ring values of 100 or more run backwards. Example: ring 111 is layout 11 drawn in
            // reverse.
            boolean IsForward = ring < 100;

            EglRender.DrawRingListener listener=null;
            // Only the single-character text effect with no image animation gets the per-quad
            // callback.
            if (animode== ImageAni.AniMode.aniNull
                    && txtimgmode==TxtImgMode.emTxtDanzi) {
                listener=onDrawRing;
            }

            if (ringPosMode==0) {
                render.drawRingXY(img.tex.texid, img.tex.imgw, img.tex.imgh, backcolor, offsetx2,
                        offsety2, imgw1, imgh1, cutlist,
                        blendmode, IsHG, IsForward,
                        offset_u, offset_v, listener,ringtag);
            }
            if (ringPosMode==1) {
                float x2=rx+offsetx2-left;
                float y2=ry+offsety2-top;
                render.drawRingUV(img.tex.texid, img.tex.imgw, img.tex.imgh, backcolor, x2,
                        y2, imgw1, imgh1,
                        cutlist, 0, blendmode, IsHG, IsForward,
                        offset_u, offset_v,listener, ringtag);
            }
            }
        else if (origin_ring==4) {
            // With no angle, ring 4 is a plain repeated texture: UV extends to rect size / image
            // size. Example: a 400 px wide rect with a 100 px image repeats 4 times.
            if (angle==0) {
                float x2=rt.left;
                float y2=rt.top;
                float imgw1=rt.height();
                imgw1=rt.width();
                float imgh1=rt.height();
                TGtRect suv=mTmpSuv1;
                suv.set(0, 0, imgw1/imgw, imgh1/imgh);
                getCanvas().drawRect(img.tex.texid, rt, suv, blendmode);
                return;
            }
            // Builds up to 64 slanted quads stepping right by ringstep (or the computed strip
            // width when ringstep is 0), each with a consecutive UV slice du wide; negative angles
            // slant the other way.
            if (mRingBuffer==null) {
                // build up to 64 slanted quads covering the rect, with their uv slices
                ArrayList<TGtQuad> list=new ArrayList<>();
                ArrayList<TGtQuad> listuv=new ArrayList<>();
                float offsetx=ringoffset;
                float imgwidth =ringstep;
                float imgheight =rt.height();
                float angle2=angle;
                boolean bright=false;
                if (angle2<0) {
                    angle2=-angle2;
                    bright=true;
                }
                float sinv=(float)Math.sin(sm.a2r(angle2));
                float cosv=(float)Math.cos(sm.a2r(angle2));
                float tanv;
                float movew;
                // Near-vertical angles use a large tangent and a width of two image heights, which
                // keeps the strip math finite.
                if (angle2>=89) {
                    tanv=1000;
                    movew=2*imgh;
                } else {
                    tanv=(float)Math.tan(sm.a2r(angle2));
                    movew=imgh/sinv + imgheight/tanv;
                }
                if (imgwidth ==0) {
                    imgwidth =movew;
                }
                float movew1=imgh/tanv + imgheight/sinv;
                if (angle2<=1) {
                    movew1=rt.width();
                }
                float x = left;
                float y = top;
                if (bright) {
                    y += imgheight;
                }
                if (movew<imgwidth) {
                    x -= imgwidth;
                } else {
                    int cnt = (int) (movew / imgwidth + 0.01f);
                    x -= (cnt * imgwidth);
                }
                x += offsetx;
                float imgh1=imgh*sinv;
                float imgw2=imgh*cosv;
                float dv=0;
                float du=movew1/imgw;
                for(int i=0; i<64 && x<rt.right; i++){
                    TGtQuad quad=new TGtQuad();
                    if (bright) {
                        quad.set(x,y, x+movew-imgh1,y-imgheight-imgw2, x+movew,y-imgheight, x+imgh1,y+imgw2);
                    } else {
                        quad.set(x+imgh1,y-imgw2, x+movew,y+imgheight, x+movew-imgh1,y+imgheight+imgw2, x,y);
                    }

                    for(int i1=0; i1<quad.p.length; i1++){
                        getCanvas().getOutPos(quad.p[i1]);
                    }
                    list.add(quad);

                    TGtQuad quad1=new TGtQuad();
                    quad1.setWH(dv,0,du,1);
                    listuv.add(quad1);

                    x += imgwidth;
                    dv += du;
                }
                mRingBuffer=render.createVertexBufferQ(list.size(),list,listuv);
            }
            // Each frame only the UV offset from getMoveU changes; the quads stay in the buffer.
            if (mRingBuffer==null) return;
            TGtRect suv=mTmpSuv1;
            suv.set(0, 0, 1, 1);
            float move = getMoveU(imgw);
            suv.move(move,0);
            TGtRect clip = rt;
            getCanvas().getOutRect(clip);
            render.setClipRect(clip);
            render.drawQBuffer(img.tex.texid, mRingBuffer,render.getCanvasWidth(), render.getCanvasHeight(),
                    blendmode, 0, suv, alpha, mulcolor);
        }
    }

    /**
     * Fraction of textureWidth scrolled for the two horizontal scroll modes, negated for
     * aniXiangYouYiDong; 0 for other modes. Example: speed 200/100, frame 75, width 100 gives 150
     * % 100 = 50 px, so 0.5.
     */
    float getMoveU(float textureWidth) {
        if (animode==ImageAni.AniMode.aniXiangZuoYiDong
                || animode== ImageAni.AniMode.aniXiangYouYiDong) {
            int iwidth = (int) textureWidth;
            long playFrameCount = getPlayFrameCount1();
            int move = (int) (movespeedfps1 * playFrameCount / movespeedfps2 % iwidth);
            float fv=(float) move / iwidth;
            if (animode == ImageAni.AniMode.aniXiangYouYiDong) {
                fv = -fv;
            }
            return fv;
       }
        return 0;
    }

    /**
     * Effective blend mode: text images, partly transparent boxes using mode 0 or 3, and
     * transparent boxes using mode 0 are switched to mode 1. Example: mode 3 with alpha 0.5
     * becomes 1.
     */
    int getblendmode() {
        int blendmode=this.blendmode;
        if (mIsTxtImg && blendmode==0) {
            blendmode=1;
        }
        if (alpha<1 && blendmode!=1) {
            if (blendmode==3 || blendmode==0) {
                blendmode=1;
            }
        }
        if (IsTransparent && blendmode==0) {
            blendmode=1;
        }
        return blendmode;
    }

    /**
     * Sets the canvas clip for this box and fills the background when src is null; m_rt is left
     * holding the box rectangle.
     */
    void setClipRect() {
        if (mInfoMove==1) {
            // Sliding clip: the rectangle moves by canvaswidth - frame % (2 × canvaswidth).
            // Example: canvas width 100 and frame 30 shift it by 70 px.
            long frame=getPlayFrameCount1();
            frame = frame % (mcv.m_mcvwidth*2);
            float fleft = mcv.m_mcvwidth-frame;
            m_rt.setWH(left, top, width, height);
            m_rt.move(fleft, 0);
        } else {
            m_rt.setWH(left, top, width, height);
        }
        mAniClipRect=null;
        // The animation clip comes from the face (own face id, else the animation's face) on the
        // box player, else from the animation group's cut rectangle.
        if (g.getPlayer().isMcBox()) {
            int faceid = this.faceid;
            if (faceid == 0) {
                faceid = mAniFaceId;
            }
            if (faceid != 0 && g.getPlayer().mMcBoxMgr.model_mcv != null) {
                McBoxModel.FaceInfo faceinfo = g.getPlayer().mMcBoxMgr.model_mcv.findFace(faceid);
                if (faceinfo != null) {
                    mAniClipRect = faceinfo.mcvRect;
                }
            } else if (mFrameAni!=null && mFrameAni.anigroup!=null && mFrameAni.anigroup.cutrect !=null) {
                mAniClipRect = mFrameAni.anigroup.cutrect;
            }
        } else {
            if (mFrameAni!=null && mFrameAni.anigroup!=null && mFrameAni.anigroup.cutrect !=null)
                mAniClipRect = mFrameAni.anigroup.cutrect;
        }

        // Clip priority: own cut rectangle, parent's cut rectangle, animation clip for free-moving
        // modes, then the box (intersected with the animation clip) for angles 0 and 90, and the
        // animation clip alone for other angles.
        if (cutrect!=null) {
            getCanvas().setClipRect(cutrect);
        }else if (parentObj!=null && parentObj.cutrect!=null) {
            getCanvas().setClipRect(parentObj.cutrect);
        } else if (isFreeMove()) {
                getCanvas().setClipRect(mAniClipRect);
        } else if (angle==0) {
            // If the box does not overlap the animation clip, the animation clip alone is used.
            if (mAniClipRect!=null) {
                RectF rt=sa.getCrossRect(m_rt, mAniClipRect);
                if (rt==null) {
                    getCanvas().setClipRect(mAniClipRect);
                } else {
                    getCanvas().setClipRect(rt);
                }
            } else if (mInfoMove==0) {
                getCanvas().setClipRect(m_rt);
            }
        } else if (getAngle0()==90f) {
            float ox = getCenterX();
            float oy = getCenterY();
            TGtRect rt = mTmpRect1;
            // At 90 degrees the clip is the box's width and height swapped about its centre.
            rt.set(ox - height / 2f, oy - width / 2f, ox + height / 2f, oy + width / 2f);
            if (mAniClipRect != null) {
                RectF rt2 = sa.getCrossRect(rt, mAniClipRect);
                if (rt2 == null) {
                    getCanvas().setClipRect(mAniClipRect);
                } else {
                    getCanvas().setClipRect(rt2);
                }
            } else if (mInfoMove == 0) {
                getCanvas().setClipRect(rt);
            }
        } else {
            getCanvas().setClipRect(mAniClipRect);
        }

        if (src==null) {
            drawBackColor(m_rt);
        }
    }

    /**
     * Draws img through the mask object: the mask object is rendered into the FBO, then img is
     * drawn with that texture as mask using mskmode.
     */
    void drawWithMsk(McvImageItem img,int for_tex_type) {
        if (mMskObj==null) return;
        if (img==null) return;
        img.prepareTex();
        if (!img.isTexOk()) return;
        // Already inside an FBO pass, so the mask cannot be rendered and nothing is drawn.
        if (mcv.getFBO()!=null && mcv.getFBO().isInFBO()) return;
        if (mcv.getFBO()==null) {
            mcv.initMcvFBO();
        }
        if (mcv.getFBO()==null) {
            return;
        }
        LedSet.TDrawOffset saveoffset=mcv.getOffset();
        if (mskDrawOffset==null) {
            mskDrawOffset=new LedSet.TDrawOffset();
        }
        // The mask object draws with its own offset while in the FBO; the canvas offset is put
        // back afterwards.
        mcv.setOffset(mskDrawOffset);
        // render the mask object into the FBO
        mcv.getFBO().beginFBO();
        mcv.getFBO().clearFBOScreen();
        // mIsOutMsk is cleared only around this draw, so the mask object is drawn here and not on
        // its own.
        mMskObj.mIsOutMsk=false;
        mMskObj.draw();
        mMskObj.mIsOutMsk=true;

        mcv.getFBO().endFBO();

        mcv.setOffset(saveoffset);
        int msk_tex=mcv.getFBO().getFBOTexId();
        TGtRect msk_rt=mskSuv;
        if (mMskObj.cutrect !=null) {
            msk_rt.set(mMskObj.cutrect );
        } else {
            msk_rt.setWH(mMskObj.left,mMskObj.top,mMskObj.width,mMskObj.height);
        }

        // Mask rectangle in FBO pixels turned into flipped UV.
        float fw=1f / mcv.getFBO().getFboWidth();
        float fh=1f / mcv.getFBO().getFboHeight();
        msk_rt.mul(fw,fh);
        msk_rt.insy1();

        setClipRect();
        m_rt.setWH(left,top,width,height);
        getCanvas().getOutRect(m_rt);
        TGtRect suv1 = mTmpSuv1;
        if (img.suv!=null) {
            suv1.set(img.suv);
        } else {
            suv1.set(0, 0, 1, 1);
        }
        if (animode == ImageAni.AniMode.aniMoveUV) {
            calc_aniMoveUV(img,suv1);
        }

        getCanvas().drawMsk(img.tex.texid, m_rt,suv1,msk_tex,msk_rt,1,mskmode==MSK_R || mskmode==MSK_INVR,mskmode==MSK_INVALPHA ||mskmode==MSK_INVR,3);
    }

    void drawWithMskImg(McvImageItem img,int for_tex_type) {
        if (imgmask.length()==0) return;

        if (mImgMskTexId==0) {
            String file=getMediaFile(imgmask, getMcv().getDir());
            if (file.length()==0)   return;
            mImgMskTexId = g.getPlayer().getEglHelper().createTextureByBmp(file);
            if (mImgMskTexId==0) return;

        }
    }

	/**
	 * Main 2D draw: picks current and previous items, handles mask, GIF, sprite-sheet and
	 * split-page views, computes transition progress k, then draws through the switch on am.
	 */
	private void draw1b() {
		McvImageItem src;
		cursrc = null;
		if (curitemno >= 0 && curitemno < this.imglist.size()) {
			src = this.imglist.get(curitemno);
			if (src == null) {
				return;
			}
			cursrc = src;
			// Text images are prepared before the autoscroll size test, which needs the texture
			// size.
			if (mIsTxtImg) {
				src.prepareTex();
			}
			
			// Autoscroll changes am directly and reruns beforeAni, which also restarts transition
			// counters.
			if (autoscroll == 1 && src.isTexOk()) {
				if (src.imgw > this.width + 8.0F) {
					if (am != ImageAni.AniMode.aniXiangZuoYiDong) {
						am = ImageAni.AniMode.aniXiangZuoYiDong;
						beforeAni(am);
					}
				} else {
					if (am != ImageAni.AniMode.aniNull) {
						am = ImageAni.AniMode.aniNull;
						beforeAni(am);
					}
				}
			}
		} else {
			src = null;
		}
		// The previous item is the one before the current in list order; item 0's previous is the
		// last item.
		if (curitemno >= 0 && this.imglist.size() != 0) {
			if (curitemno == 0) {
				this.lastsrc = this.imglist.get(this.imglist.size() - 1);
			} else {
				this.lastsrc = this.imglist.get(curitemno - 1);
			}
		} else {
			this.lastsrc = null;
			this.setPlayEnd(true);
		}

		this.setClipRect();

		int blendmode = getblendmode();
		
		// A mask mode replaces every other path.
		if (mskmode != MSK_NULL) {
			drawWithMsk(src, blendmode);
			return;
		}
		if (m_isgif) {
			if (gif != null && canvas != null) {
				if (blendmode == 0) {
					blendmode = 1;
				}

				// The decoder is advanced by the frame ticks since the GIF started.
				long elapsed = g.getFrameTick() - mGifBeginTick;
				gif.update(elapsed);

				if (this.am != ImageAni.AniMode.aniRingMoveX
						&& this.am != ImageAni.AniMode.aniRingMoveXR) {
					// Non-ring GIFs are drawn whole into the box canvas, uploaded, then drawn into
					// m_rt or onto the 3D projections.
					gif.draw(canvas);
					gif.updateTex(mBitmap);

					if (proj3d == 0 && proj3d2 == 0) {
						getCanvas().drawRect(gif.getTex(), m_rt, null, blendmode);
					} else if (gif.getTex() != null) {
						g.getPlayer().mMcBoxMgr.drawMcv3DProj(gif.getTex().texid,
								src.suv, blendmode, alpha, proj3d - 1);
						if (proj3d2 > 0) {
							g.getPlayer().mMcBoxMgr.drawMcv3DProj(gif.getTex().texid,
									src.suv, blendmode, alpha, proj3d2 - 1);
						}
					}
				} else {
					long playFrameCount1 = this.getPlayFrameCount1();
					long frameno = (int) (movespeedfps1 * playFrameCount1 / movespeedfps2);

					float texh;
					float texw;
					float top0;
					// Ring GIFs are scaled down to the box height when taller and centred
					// vertically otherwise.
					if (src.imgh > this.height) {
						texh = this.height;
						texw = src.imgw * texh / src.imgh;
						top0 = 0;
					} else {
						texh = src.imgh;
						texw = src.imgw;
						top0 = (this.height - texh) / 2;
					}

					int texwi = (int) texw;
					int texhi = (int) texh;
					// RK 平台要求位图宽度为偶数
					if (g.getPlayer().isRK() && texwi % 2 != 0) {
						texwi += 1;
					}
					// The ring canvas is recreated only when the scaled GIF size changes.
					if (canvas1 == null || canvas1.getWidth() != texwi
							|| canvas1.getHeight() != texhi) {

						mBitmap1 = Bitmap.createBitmap(texwi, texhi,
								Bitmap.Config.ARGB_8888);
						canvas1 = new Canvas(mBitmap1);

						gif.setPos(0, 0, texwi, texhi);
					}

					if (canvas1 == null) {
						return;
					}
					gif.draw(canvas1);
					this.gif.updateTex(mBitmap1);
					m_rt.setWH(this.left, this.top + top0, texw, texh);

					boolean isCirEnd; // 一次循环完毕

					// A GIF at least as wide as the box is scrolled through UV; an = scrolled
					// widths, and a cycle ends after two widths.
					if (texw >= this.width) {
						float an = (int) (frameno % (100.0F * texw)) / texw;
						isCirEnd = an >= 2.0F;

						float drawscale = this.am == ImageAni.AniMode.aniRingMoveXR ? -an : an;
						getCanvas().drawRect(gif.getTex().texid, m_rt, null,
								blendmode, drawscale, 0);

					} else if (this.am == ImageAni.AniMode.aniRingMoveX) {
						// A narrower GIF moves across the box; xpos = frameno % width. Once xpos
						// passes the GIF width it is drawn whole, otherwise it is split in two
						// pieces at the left and right edges.
						int xpos = (int) (frameno % this.width);
						isCirEnd = frameno >= this.width * 2;
						if (xpos > texw) {
							float posX = this.width - xpos;
							m_rt.setWH(this.left + posX, this.top + top0, texw, texh);
							getCanvas().drawRect(gif.getTex(), m_rt, null, blendmode);
						} else {
							// 跨越边缘时分两段绘制
							m_rt.setWH(this.left + this.width - xpos, this.top + top0, xpos, texh);
							float scaledRight = xpos / texw;
							m_suv.set(0, 0, scaledRight, 1f);
							getCanvas().drawRect(gif.getTex(), m_rt, m_suv, blendmode);

							m_rt.setWH(this.left, this.top + top0, texw - xpos, texh);
							m_suv.set(scaledRight, 0, 1f, 1f);
							getCanvas().drawRect(gif.getTex(), m_rt, m_suv, blendmode);
						}
					} else if (this.am == ImageAni.AniMode.aniRingMoveXR) {
						int xpos = (int) (frameno % this.width);
						isCirEnd = frameno >= this.width * 2;
						if (xpos <= texw) {
							// 跨越边缘时分两段绘制
							float visibleW = texw - xpos;
							m_rt.setWH(this.left + this.width - visibleW, this.top + top0, visibleW, texh);
							float scaledLeft = visibleW / texw;
							m_suv.set(0, 0, scaledLeft, 1f);
							getCanvas().drawRect(gif.getTex(), m_rt, m_suv, blendmode);

							m_rt.setWH(this.left, this.top + top0, texw - visibleW, texh);
							m_suv.set(scaledLeft, 0, 1f, 1f);
							getCanvas().drawRect(gif.getTex(), m_rt, m_suv, blendmode);
						} else {
							m_rt.setWH(this.left + (xpos - texw), this.top + top0, texw, texh);
							getCanvas().drawRect(gif.getTex(), m_rt, null, blendmode);
						}
					} else {
						isCirEnd = false;
					}

					// After a full cycle the next item is queued, wrapping to 0 with play end; a
					// single GIF just reports play end.
					if (isCirEnd) {
						if (this.imglist.size() <= 1) {
							this.setPlayEnd(true);
						} else if (curitemno + 1 >= this.imglist.size()) {
							nextitemno = 0;
							this.setPlayEnd(true);
						} else {
							nextitemno = curitemno + 1;
						}
					}
				}

				if (gif.isPlayEnd()) {
					this.setPlayEnd(true);
				}
			} else {
				this.setPlayEnd(true);
			}

			return;
		}
		// Sprite-sheet item: the animator is created once per item from its file and settings and
		// initialised when the texture is ready; each call draws the current cell.
		if (src != null && src.packani == 1) {
			if (src.mPackAni == null) {
				sa.dbg("%s init packani1 %s", Name, src.file);

				src.mPackAni = new TexPackAni(src.file);
				src.mPackAni.step = src.packani_step;
				src.mPackAni.sleep = src.packani_sleep;

				src.mPackAni.setMode(src.packani_mode);
			}
			src.prepareTex();
			if (src.isTexOk()) {
				if (src.mPackAni.texid == 0) {
					src.mPackAni.init(src.tex.texid, src.tex.imgw, src.tex.imgh);
				}
				
				// 绘制1帧
				src.mPackAni.refreshFrame();

				if (proj3d == 0 && proj3d2 == 0) {
					getCanvas().drawRectAlpha(src.tex, m_rt, src.mPackAni.suv, blendmode, alpha);
				} else {
					g.getPlayer().mMcBoxMgr.drawMcv3DProj(src.tex.texid,
							src.mPackAni.suv, blendmode, alpha, proj3d - 1);
					if (proj3d2 > 0) {
						g.getPlayer().mMcBoxMgr.drawMcv3DProj(src.tex.texid,
								src.mPackAni.suv, blendmode, alpha, proj3d2 - 1);
					}
				}
			}
			return;
		}

		// 执行动画步骤：得到状态和动画进度 k (0..1)
		centermode = 1;
		this.ani_framelen = 30;

		if (this.am == ImageAni.AniMode.aniJianJianFangDa) {
			this.ani_framelen = 180;
		}
		if (this.am == ImageAni.AniMode.aniXiangShangFanYe
				|| this.am == ImageAni.AniMode.aniFanYe) {
			this.ani_framelen = 60;
		}
		if (this.am == ImageAni.AniMode.aniFeiLuo) {
			this.ani_framelen = 10;
		}

		float k;
		boolean isFirst;

		// Playback: k = framecount / framelen grows one frame per draw unless paused. Example:
		// framelen 30 and framecount 15 give k 0.5.
		if (!g.isInEdit() && !mIsObjAni) {
			if (this.ani_state != 1 && this.ani_state != 0) {
				isFirst = false;
				k = 1;
			} else {
				if (this.ani_state != 1) {
					this.ani_state = 1;
					isFirst = true;
				} else {
					isFirst = false;
				}
				k = (float) this.ani_framecount / this.ani_framelen;

				if (!mIsPause) {
					this.ani_framecount += 1;
				}
				// The transition finishes (state 2) only when the new item's texture is ready, so
				// it does not end on an unloaded image.
				if (k >= 1) {
					if (src == null || src.isTexOk()) {
						this.ani_state = 2;
					}
					k = 1; // 播放完毕，保证显示结束位置
				}
			}
		} else {
			// Editor and frame-animation mode: k comes from milliseconds since start, wrapped by
			// the item duration and divided twice by framelen. Example: 450 ms with framelen 30
			// gives framecount 15 and k 0.5.
			int k0;
			if (g.isInEdit() && mTestAniModeStartTick != 0) {
				k0 = (int) (sa.GetTickCount() - mTestAniModeStartTick);

				if (k0 > mTestAniModeTimeLen) {
					mTestAniModeStartTick = 0;
				}
			} else {
				if (mIsObjAni) {
					k0 = (int) (getTickCount() - mLastObjAniBeginTick);
				} else {
					k0 = (int) (getTickCount() - beginItemTick);
				}
			}
			if (k0 < 0) {
				this.ani_framecount = 0;
				this.ani_state = 0;
				k = 0;
			} else if (src != null) {
				int dura = src.getItemDuration();
				int t = dura > 0 ? k0 % dura : k0;
				this.ani_framecount = t / this.ani_framelen;
				k = (float) this.ani_framecount / this.ani_framelen;
			} else {
				k = 0;
			}

			if (k >= 1) {
				if (src == null || src.isTexOk()) {
					this.ani_state = 2;
				}
				k = 1; // 播放完毕，保证显示结束位置
			} else {
				this.ani_state = 1;
			}
			isFirst = false;
		}
		
		// Without an animation action the background is filled unless a font background image or
		// circle drew it, the mode moves freely, or nothing can be drawn yet.
		if (!this.isDrawByAniAction()) {
			boolean isBackColor;
			if (mIsTxtImg && parentObj != null && parentObj.objtype.equals("McTextBox")) {
				McvTextBox parentObj = (McvTextBox) this.parentObj;
				if (parentObj.font_backimg.length() > 0) {
					parentObj.drawFontBackImage(src.getBindTextItem().itemno, src);
					isBackColor = false;
				} else {
					isBackColor = true;
				}
				if (parentObj.fontcircle) {
					parentObj.drawFontCircle(src.getBindTextItem().itemno,
							src);
					isBackColor = false;
				}

				if (this.isFreeMove()) { // 流动的不要放在初始位置背景
					isBackColor = false;
				}
			} else {
				isBackColor = true;
			}
			if (!mIsTxtImg
					&& (null == lastsrc || lastsrc == src || !(lastsrc.isTexOk()))
					&& ((null == src) || !(src.isTexOk()))) {
				isBackColor = false;
			}
			if (isBackColor) {
				drawBackColor(m_rt);
			}
		} else if (this.backmode != 0 && (this.imglist.size() == 0 || src == null)) {
			drawRectByAniAction(null, m_rt, null, blendmode);
		}
		if (this.imglist.size() == 0 || this.curitemno < 0 || src == null) {
			return;
		}
		// 分页显示
		if (mIsSplitPage) {
			if (src == null) {
				this.setPlayEnd(true);
				return;
			}
			int pageMs = this.pageTimeMs;
			int curDrawPage;
			if (g.isSyncNull()) {
				curDrawPage = (int) ((getTickCount() - beginItemTick) / pageMs);
				if (curDrawPage != debug) {
					sa.ps("d9: page" + curDrawPage);
				}
				
				debug = curDrawPage;
			} else {
				long framesPerPage = pageMs / 20;
				curDrawPage = (int) (this.getPlayFrameCount() / framesPerPage);
			}
			src.prepareTex();
			if (src.isTexOk()) {
				src.prepareTex();
				if (src.pagePosList == null) {
					return;
				}
				if (src.pagePosList != null
						&& src.pagePosList.size() >= 2) {
					// pagePosList holds page boundary y positions; the last page is held and marks
					// the item as ended for update().
					if (curDrawPage + 1 >= src.pagePosList.size()) {
						curDrawPage = src.pagePosList.size() - 2;
						mIsItemEnd = true;
					}
					int draw1 = src.pagePosList.get(curDrawPage);
					int draw2 = src.pagePosList.get(curDrawPage + 1);
					m_rt.setWH(left, top,
							src.tex.imgw,
							(draw2 - draw1));
					// The strip between two boundaries is drawn at the box's top-left, with UV
					// taken from the boundaries divided by the texture height.
					float pos1 = (float) draw1 / src.tex.imgh;
					float pos2 = (float) draw2 / src.tex.imgh;
					m_suv.set(0, pos1, 1.0f, pos2);

					this.drawRect(src, m_rt, m_suv, blendmode);

				} else {
					sa.ps("no draw !!");
				}
			} else {
				sa.ps("no draw !!");
			}
			return;
		}
		if (this.txtimgmode != TxtImgMode.emTxtImgNull) {
			this.mIsLastDrawTxtAni = true;
			this.drawTxtAni(src);
			return;
		}
		if (src.isTexOk()) {
			mIsLastDrawTxtAni = false;
		}

		ImageAni.AniMode aniModex = this.am;
		// At 90 degrees a left scroll is drawn as an upward scroll so it follows the rotated box.
		if (angle == 90 && this.am == ImageAni.AniMode.aniXiangZuoYiDong) { // 旋转90度时改为向上移动
			aniModex = ImageAni.AniMode.aniXiangShangYiDong;
		}
		// 动画不在播放时改为静态绘制当前图片
		boolean drawStatic = false;
		switch (aniModex) {
		case aniXiangZuoYiDong:
			this.drawXiangZuoYiDong();
			break;
		case aniXiangShangYiDong:
			drawXiangShangYiDong();
			break;
		case aniXiangXiaYiDong:
			drawXiangXiaYiDong();
			break;
		case aniXiangYouYiDong:
			drawXiangYouYiDong();
			break;
		case aniRingMoveX:
			// A single item loops seamlessly with drawRingX1; several items fall back to the plain
			// scroll.
			if (this.imglist.size() == 1) {
				if (src != null) {
					this.drawRingX1(src, blendmode);
				}
				break;
			} else {
				this.drawXiangZuoYiDong();
				break;
			}
		case aniRingMoveXR:
			if (this.imglist.size() == 1) {
				if (src != null) {
					this.drawRingXR1(src, blendmode);
				}
				break;
			} else {
				this.drawXiangYouYiDong();
				break;
			}
		case aniLunPan:
			this.drawXiangZuoYiDong();
			break;
		case aniMoveUV: {
			TGtRect srcRt = this.mTmpSuv1;

			this.calc_aniMoveUV(src, srcRt);
			src.prepareTex();
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);

				drawRect(src, m_rt, srcRt, blendmode);
			}
			break;
		}
		// Continuous rotation: dx is seconds per turn by speed level, divided by speed_scale; the
		// angle changes by -(360 / dx) / 60 degrees per frame. Example: level 2, scale 1 gives dx
		// 20 and -0.3 degrees per frame.
		case aniRot: {
			// 本身中心修改
			this.centermode = 0;

			src.prepareTex();
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);

				float rx = (m_rt.left + m_rt.right) / 2;
				float ry = (m_rt.top + m_rt.bottom) / 2;

				float dx = 1;

				switch (this.speedLevel) {
				case 1:
					dx = 30;
					break;
				case 2:
					dx = 20;
					break;
				case 3:
					dx = 15;
					break;
				case 5:
					dx = 5;
					break;
				case 6:
					break;
				default:
					dx = 10;
					break;
				}

				float dz;
				if (this.speed_scale == 0) {
					dz = 0;
				} else {
					dx = dx / this.speed_scale;
					dz = -(360 / dx) / 60;
				}

				if (!mIsPause) {
					m_rotAngle += dz;
				}

				// The item changes after round(playtime / dx) turns, at least one. Example:
				// playtime 5 and dx 20 round to 0 turns, so one full turn.
				int turns = (int) (this.playtime / dx + 0.5f);
				float rot = (turns <= 0 ? 1 : turns) * 360.0f;

				boolean isNext = false;
				if (this.m_rotAngle >= rot) {
					m_rotAngle -= rot;
					isNext = true; // 旋转一个循环
				}
				if (this.m_rotAngle < -rot) {
					m_rotAngle += rot;
					isNext = true;
				}

				if (this.m_rotAngle == 0) {
					getCanvas().drawRectAlpha(src.tex, m_rt, null, blendmode, alpha);
				} else {
					getCanvas().drawRectAngle(src.tex, m_rt, null
							, blendmode, m_rotAngle, 0.5f, 0.5f, rx,
							ry, alpha);
				}
				lastRect.set(this.m_rt);

				if (isNext) {
					this.setNext();
				}

				if (lastsrc != null && lastsrc != src
						&& lastsrc.isTexOk()) {
					lastsrc.freeTex();
				}
			}
			break;
		}
		case aniXiangZuoHuaRu:
		case aniXiangYouHuaRu:
		case aniXiangShangHuaRu:
		case aniXiangXiaHuaRu:
		case aniSiJiaoHuaRu:

			// Slide-in: outside the running transition the item is drawn static at its place.
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				// 计算当前绘制位置
				mx = this.mx1 + (this.mx2 - this.mx1) * k;
				my = this.my1 + (this.my2 - this.my1) * k;

				if (lastsrc != null && lastsrc.isTexOk()) {
					m_rt1.set(lastRect);

					float offx = 0, offy = 0;
					float drawWidth = this.width;
					float drawHeight = this.height;
					
					if (this.getAngle0() == 90) {
						drawWidth = this.height;
						drawHeight = this.width;
					}

					// The previous item is pushed by the new item's offset less one box size.
					// Example: width 200, k 0.25 gives mx 150, so the previous item sits at -50
					// while the new one is at 150.
					switch (this.am) {
					case aniSiJiaoHuaRu:
						offx = -mx;
						offy = -my;
						break;
					case aniXiangYouHuaRu:
						offx = drawWidth;
						break;
					case aniXiangZuoHuaRu:
						offx = -drawWidth;
						break;
					case aniXiangShangHuaRu:
						offy = -drawHeight;
						break;
					case aniXiangXiaHuaRu:
						offy = drawHeight;
						break;
					}

					// 在尚未显示完全前绘制上一个
					if (this.am == ImageAni.AniMode.aniSiJiaoHuaRu) {
						this.drawRectAlpha(lastsrc, m_rt1, null,
								blendmode, 1 - k);
					} else {
						m_rt1.move(mx + offx, my + offy);

						if (lastsrc.getBindTextItem() != null && lastsrc.getBindTextItem().backmode != 0) {
							getCanvas().drawColor(m_rt1,
									lastsrc.getBindTextItem().backcolor);
						}
						this.drawRect(lastsrc, m_rt1, null,
								blendmode);
					}
				}
				src.refreshRect(this.m_rt);
				m_rt1.set(this.m_rt);
				m_rt1.move(mx, my);
				if (backmode == 2) {
					getCanvas().drawColor(m_rt1, backcolor);
				}
				this.drawRect(src, m_rt1, null, blendmode);
			} else if (lastsrc != null && lastsrc.isTexOk()) {
				this.drawRect(lastsrc, lastRect, null, blendmode);
			}
			break;
		// Cross-fade: the previous item is drawn first, then the new one with alpha k.
		case aniDanRuDanChu:
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			if (isFirst) { // 只打印一次
				sa.ps("src [%s]res state=%s", src.file, src.resState.toString());
			}
			if (this.isTxtImg()) {
				this.drawRectAlpha(lastsrc, lastRect, null,
						blendmode, 1 - k);
			} else {
				this.drawLast(blendmode);
			}
			src.prepareTex();
			if (isFirst) {
				sa.ps(".src [%s]res state=%s", src.file, src.resState.toString());
			}
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);
				this.drawRectAlpha(src, m_rt, null, blendmode, k);
			}
			break;
		// The previous item's bottom edge rises with k while the new item is revealed from the
		// bottom, using UV from 1 - k to 1.
		case aniXiangShangFanYe:
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				if (lastsrc != null && lastsrc.isTexOk()) {
					m_rt1.set(lastRect);
					m_rt1.bottom = m_rt1.top + (1 - k)
							* m_rt1.height();
					this.drawRect(lastsrc, m_rt1, null, blendmode);
				}
				src.refreshRect(this.m_rt);
				m_suv.set(0, 1 - k, 1f, 1f);
				m_rt1.set(m_rt);
				m_rt1.top = m_rt1.bottom - k
						* m_rt.height();
				this.drawRect(src, m_rt1, m_suv, blendmode);

			} else if (lastsrc != null && lastsrc.isTexOk()) {
				this.drawRect(lastsrc, lastRect, null, blendmode);
			}
			break;
		case aniXiangZuoFanYe:
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				if (lastsrc != null && lastsrc.isTexOk()) {
					m_rt1.set(lastRect);
					m_rt1.right = m_rt1.left + (1 - k)
							* m_rt1.width();
					this.drawRect(lastsrc, m_rt1, null, blendmode);
				}

				src.refreshRect(this.m_rt);

				m_suv.set(1 - k, 0, 1f, 1f);
				m_rt1.set(m_rt);
				m_rt1.left = m_rt1.right - k
						* m_rt.width();
				this.drawRect(src, m_rt1, m_suv, blendmode);
			} else if (lastsrc != null && lastsrc.isTexOk()) {
				this.drawRect(lastsrc, lastRect, null, blendmode);
			}
			break;
		// First half fades the item in at four times the rate of k; second half grows each side by
		// up to 10% of the box. Example: k 0.75 grows each side by 5% of the width.
		case aniJianJianFangDa: {
			float fw = this.width * 0.1f;
			float fh = this.height * 0.1f;

			if (this.ani_state == 1) {
				this.drawLast(blendmode);
			}
			src.prepareTex();
			if (src.isTexOk()) {
				m_rt1.set(this.m_rt);

				float drawk;
				float offx;
				float offy;

				// 前半段渐显，后半段放大
				if (k < 0.5) {
					drawk = k * 4;
					if (drawk > 1) {
						drawk = 1;
					}
					offx = 0;
					offy = 0;
				} else {
					float grow = (k - 0.5f) * 2;
					offx = fw * grow;
					offy = fh * grow;
					drawk = 1;
				}
				m_rt1.left -= offx;
				m_rt1.top -= offy;
				m_rt1.right += offx;
				m_rt1.bottom += offy;

				src.refreshRect(m_rt1);

				getCanvas().drawRectAlpha(src.tex, m_rt1,
						null, blendmode, drawk);
			}
			break;
		}
		// Sways on an ellipse with one period of 120 / speedLevel frames; the phase is offset by
		// 0.3 per object number so neighbours move out of step.
		case aniYaoHuang:
			src.prepareTex();
			if (src.isTexOk()) {
				int count = (int) (this.getPlayFrameCount() % 10000);

				float objNo = objno;
				// 按对象序号错开摇晃相位
				float phaseOffset = (this.parentObj != null ? this.parentObj.objno : objNo) * 0.3f;
				int framecount = 120
						/ (this.speedLevel == 0 ? 1 : this.speedLevel); // 持续帧数
				float phase = (float) count / framecount;

				// Swing size grows with speed but is capped at height / 30 × 1.5. Example: height
				// 100, level 2 gives 8, capped to 5.
				float scaleXY = this.height * 0.1f * (this.speedLevel * 0.3f + 0.2f);
				float scaleXYMax = this.height / 30 * 1.5f;
				if (scaleXY > scaleXYMax) {
					scaleXY = scaleXYMax;
				}

				double rad = (phase + phaseOffset) * pi2;
				float fy0 = (float) Math.sin(rad) * scaleXY;
				float fx0 = (float) Math.cos(rad) * scaleXY * 0.5f;
				m_rt1.setWH(this.left, this.top, this.width,
						this.height);
				
				m_rt1.move(fx0, fy0);
				this.drawRect(src, m_rt1, null, blendmode);
				lastRect.set(m_rt1);
			}

			break;
		// Starts at seven times the size (3 × (1 - k) added on each side) and shrinks to the box
		// while alpha rises from 0.3.
		case aniFeiLuo: {
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				float k1 = 1 - k;

				float fw = this.m_rt.width() * k1 * 3;
				float fh = k1 * this.m_rt.height() * 3;

				m_rt1.set(this.m_rt);
				m_rt1.left -= fw;
				m_rt1.top -= fh;
				m_rt1.right += fw;
				m_rt1.bottom += fh;
				float drawk = k + 0.3f;
				if (drawk > 1) {
					drawk = 1;
				}

				this.drawRectAlpha(src, m_rt1, null, blendmode, drawk);
			}
			break;
		}
		// These modes call drawMinAlpha with mode 1 to 5; aniLingXingHeLong runs mode 2 with
		// reversed progress.
		case aniRadar:
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			this.drawMinAlpha(src, lastsrc, this.m_rt, 1, k, false);
			break;

		case aniLingXingJieKai:
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			this.drawMinAlpha(src, lastsrc, this.m_rt, 0x02, k, false);
			break;

		case aniLingXingHeLong:
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			this.drawMinAlpha(src, lastsrc, this.m_rt, 0x02, (1 - k),
					true);
			break;

		case aniSuiHuaRongRu:
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			this.drawMinAlpha(src, lastsrc, this.m_rt, 0x03, k, false);
			break;

		case aniBaiYe:
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			this.drawMinAlpha(src, lastsrc, this.m_rt, 0x04, k, false);
			break;
		case aniJaoCuo:
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			this.drawMinAlpha(src, lastsrc, this.m_rt, 0x05, k, false);
			break;
		// Spirals in: the centre moves from (20%, 30%) of the box to its centre, size grows from
		// 20% to 100%, and the angle from 0 to 360 degrees.
		case aniYouXuanJinRu: {

			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			this.centermode = 0;
			src.prepareTex();
			if (src.isTexOk()) {

				src.refreshRect(this.m_rt);

				float rx = (m_rt.left + m_rt.right) / 2;
				float ry = (m_rt.top + m_rt.bottom) / 2;

				float lx = m_rt.left + m_rt.width() * (0.2f);
				float ly = m_rt.top + m_rt.height() * (0.3f);

				float dz1 = (1 - k);

				float w = (0.2f + k * 0.8f) * m_rt.width();
				float h = (0.2f + k * 0.8f) * m_rt.height();

				rx = k * rx + dz1 * lx;
				ry = k * ry + dz1 * ly;

				m_rt.setWH(rx - w / 2, ry - h / 2, w, h);

				getCanvas().drawRectAngle(src.tex, m_rt, null, blendmode,
						k * 360, 0.5f, 0.5f, rx, ry, alpha);

				lastRect.set(this.m_rt);

				if (lastsrc != null && lastsrc != src
						&& lastsrc.isTexOk()) {
					lastsrc.freeTex();
				}
			} else {
				this.drawLast(blendmode);
			}
			break;
		}

		// Mirror of the previous mode: starts at 80% of the width and turns the other way.
		case aniZuoXuanJinRu: {

			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			this.centermode = 0;
			src.prepareTex();
			if (src.isTexOk()) {

				src.refreshRect(this.m_rt);

				float rx = (m_rt.left + m_rt.right) / 2;
				float ry = (m_rt.top + m_rt.bottom) / 2;

				float lx = m_rt.left + m_rt.width() * (0.8f);
				float ly = m_rt.top + m_rt.height() * (0.3f);

				float dz1 = (1 - k);

				float w = (0.2f + k * 0.8f) * m_rt.width();
				float h = (0.2f + k * 0.8f) * m_rt.height();

				rx = k * rx + dz1 * lx;
				ry = k * ry + dz1 * ly;

				m_rt.setWH(rx - w / 2, ry - h / 2, w, h);

				getCanvas().drawRectAngle(src.tex, m_rt, null, blendmode,
						-k * 360, 0.5f, 0.5f, rx, ry, alpha);

				lastRect.set(this.m_rt);

				if (lastsrc != null && lastsrc != src
						&& lastsrc.isTexOk()) {
					lastsrc.freeTex();
				}
			} else {
				this.drawLast(blendmode);
			}
			break;
		}

		// 60-frame blink: fade in over frames 0-5, full until 35, fade out to 40, hidden to 60.
		// Example: frame 37 gives alpha 0.6.
		case aniShanShuo: {
			if (src == null) {
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);

				long playframe = this.getPlayFrameCount();

				int t = (int) (playframe % 60);
				float k2;

				if (t <= 5) {
					k2 = (float) t / 5;
				} else if (t < 35) {
					k2 = 1;
				} else if (t < 40) {
					k2 = (float) (40 - t) / 5;
				} else {
					k2 = 0;
				}

				getCanvas().drawRectAlpha(src.tex, m_rt, null, blendmode, k2);
				lastRect.set(this.m_rt);

				if (lastsrc != null && lastsrc != src
						&& lastsrc.isTexOk()) {
					lastsrc.freeTex();
				}
			} else {
				this.drawLast(blendmode);
			}
		}
			break;

		// Pendulum: the item hangs from pivot (x0, y0) by its attach point (u0, v0) and swings by
		// amplitude × sin(2π × phase); with TA set the amplitude itself oscillates around a2.
		case aniQiuQian: {

			if (src == null) {
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);

				if (this.tpara == null) {
					this.checkAniPara();
				}
				if (this.tpara == null) {
					return;
				}
				if (this.tpara.apara_type != 1) {
					return;
				}
				AniPara.TParaQiuQian qiu = (AniPara.TParaQiuQian) this.tpara;
				if (!qiu.isParaOk()) {
					break;
				}

				// The rope length is the distance from the pivot to the attach point in the box's
				// own layout, so the swing keeps that distance.
				float len = sm.getLength(this.left + this.width * qiu.u0,
						this.top + this.height * qiu.v0, qiu.x0, qiu.y0);
				long framecount = g.getFrameNo();

				float swingPhase = (float) (framecount % qiu.TF) / qiu.TF + qiu.t0;
				// 幅度
				float amplitude = qiu.a;
				if (qiu.TA != 0) {
					float ampPhase = (float) (framecount % qiu.TA) / qiu.TA;
					amplitude = (qiu.a - qiu.a2) * (float) Math.sin(ampPhase * pi2) + qiu.a2;
				}
				float swingAngle = amplitude * (float) Math.sin(swingPhase * pi2);

				double toA = sm.a2r(swingAngle);
				float sinA = (float) Math.sin(toA);
				float cosA = (float) Math.cos(toA);
				float toX = qiu.x0 + len * sinA;
				float toY = qiu.y0 + len * cosA;

				float x1 = (qiu.u0 - 0.5f) * this.width;
				float y1 = (qiu.v0 - 0.5f) * this.height;
				float negX1 = -x1;
				float negY1 = -y1;

				// 以矩形中心为原点，旋转后移到摆动位置
				mTmpQuad1.set(-this.width / 2, -this.height / 2, this.width / 2,
						-this.height / 2, this.width / 2, this.height / 2,
						-this.width / 2, this.height / 2);

				// The quad is built around the origin, rotated, then moved so the attach point
				// lands on the rope's end (toX, toY).
				mTmpQuad1.rotCenter(swingAngle);
				mTmpQuad1.move(negX1 * cosA + toX + negY1 * sinA,
						toY - negX1 * sinA + negY1 * cosA);
				if (backmode != 0) {
					getCanvas().drawQuadColor(backcolor, mTmpQuad1.p);
				}
				getCanvas().drawQuad(src.tex, mTmpQuad1.p
				, (RectF) null,
						blendmode);

				if (qiu.linewidth > 0) {
					pline[0].set(qiu.x0, qiu.y0);
					pline[1].set(toX, toY);
					getCanvas().drawline(pline, 1,
							qiu.linecolor, qiu.linewidth);
				}
			}
		}
			break;

		case aniRoma:
			drawRoma(src);
			break;

		// 720-frame cycle: during the first 180 frames, three 60-frame blinks (fade out over 5
		// frames, hidden until 25, fade in to 30); full the rest of the time.
		case aniJianXieShanShuo: {
			if (src == null) {
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);

				float k2 = 1;

				long cc = this.getPlayFrameCount();
				cc = cc % 720;
				if (cc <= 180) {
					int t = (int) (cc % 60);

					if (t <= 5) {
						k2 = (float) (5 - t) / 5;
					} else if (t < 25) {
						k2 = 0;
					} else if (t < 30) {
						k2 = 1 - (float) ((30 - t)) / 5;
					} else {
						k2 = 1;
					}
				}
				getCanvas().drawRectAlpha(src.tex, m_rt, null, blendmode, k2);
				lastRect.set(this.m_rt);

				if (lastsrc != null && lastsrc != src
						&& lastsrc.isTexOk()) {
					lastsrc.freeTex();
				}
			} else {
				this.drawLast(blendmode);
			}
		}
			break;

		// Glow pulse: k2 is a triangle wave 0→1→0 over count frames (90, or 60 at level 3, 120 at
		// level 1); glow size is 0.2 + k2 × min(height / 8, 32). Example: height 160 peaks at
		// 20.2.
		case aniShanGuang: {
			if (src == null) {
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);

				long frameno = this.getPlayFrameCount();
				int count = 90;
				if (speedLevel == 3) {
					count = 60;
				}
				if (speedLevel == 1) {
					count = 120;
				}
				float k2 = frameno % count;
				k2 = k2 <= count / 2 ? k2 / (count / 2) : (count / 2
						+ count / 2 - k2)
						/ (count / 2);

				float lightsize = 0.2f
						+ k2
						* ((this.m_rt.height() / 8) > 32 ? 32 : (this.m_rt
								.height() / 8));

				if (lightsize > 0) {
					int lightcolor = aniPara1;
					// aniPara1 0 falls back to a fixed default light colour; the colour's alpha is
					// scaled by the box alpha.
					if (lightcolor == 0) {
						lightcolor = Color.argb(255, 255, 255, 128);
					}
					
					lightcolor = DrawUtils.SetColorAlpha(lightcolor, (int) ((lightcolor >> 24 & 0xFF) * alpha));
					
					this.drawLight(src, m_rt, null, 0x2,
							lightsize, lightcolor);
				}
				drawRect(src, m_rt, null, blendmode);
				
				lastRect.set(this.m_rt);

				if (lastsrc != null && lastsrc != src
						&& lastsrc.isTexOk()) {
					lastsrc.freeTex();
				}
			} else {
				this.drawLast(blendmode);
			}
			break;
		}

		// Same triangle glow in a 600-frame cycle, only during the first 180 frames.
		case aniJianXieShanGuang: {
			if (src == null) {
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);

				float k2 = 1;

				long frameno = this.getPlayFrameCount();
				frameno = frameno % 600;
				
				if (frameno > 180) {
					k2 = 0;
				} else {
					int count = 60;
					k2 = frameno % count;
					k2 = k2 <= count / 2 ? k2 / (count / 2) : (count / 2
							+ count / 2 - k2) / (count / 2);
				}

				float lightsize = k2
						* ((this.m_rt.height() / 8) > 32 ? 32 : (this.m_rt
								.height() / 8));

				if (lightsize > 0) {
					int lightcolor = aniPara1;
					if (lightcolor == 0) {
						lightcolor = Color.argb(255, 255, 255, 128);
					}
					this.drawLight(src, m_rt, null, 0x2,
							lightsize, lightcolor);
				}
				drawRect(src, m_rt, null, blendmode);
				
				lastRect.set(this.m_rt);

				if (lastsrc != null && lastsrc != src
						&& lastsrc.isTexOk()) {
					lastsrc.freeTex();
				}
			} else {
				this.drawLast(blendmode);
			}
			break;
		}
			
		// Grows from 0.3 to full size over the first 30 frames (frame 15 gives 0.65), glows in
		// 60-frame pulses until frame 270, then stays plain.
		case aniJianXieShanGuang2: {
			if (src == null) {
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);

				float k2 = 1;

				long frameno = this.getPlayFrameCount();
				
				if (frameno > 270) {
					drawRect(src, m_rt, null, blendmode);
				} else if (frameno <= 30) {
					float drawk = frameno;
					drawk = drawk * 0.7f / 30 + 0.3f; // 从 0.3 倍放大到原大小
					
					m_rt1.setWH(m_rt.left, m_rt.top, m_rt.width() * drawk, m_rt.height() * drawk);
					drawRect(src, m_rt1, null, blendmode);
				} else {
					int count = 60;
					k2 = (frameno - 30) % count;
					k2 = k2 <= count / 2 ? k2 / (count / 2) : (count / 2
							+ count / 2 - k2) / (count / 2);
					
					float lightsize = k2
							* ((this.m_rt.height() / 8) > 32 ? 32 : (this.m_rt
									.height() / 8));
					
					if (lightsize > 0) {
						int lightcolor = aniPara1;
						if (lightcolor == 0) {
							lightcolor = Color.argb(255, 255, 255, 128);
						}
						this.drawLight(src, m_rt, null, 0x2,
								lightsize, lightcolor);
					}
					drawRect(src, m_rt, null, blendmode);
				}
				
				lastRect.set(this.m_rt);
				
				if (lastsrc != null && lastsrc != src
						&& lastsrc.isTexOk()) {
					lastsrc.freeTex();
				}
			} else {
				this.drawLast(blendmode);
			}
			break;
		}

		// Vertical loop via UV: scroll = ypos × 0.5 / image height, negative for aniRingMoveYD;
		// the next item is queued after moving two image heights.
		case aniRingMoveY:
		case aniRingMoveYD: {
			if (src == null) {
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				long playFrameCount1 = this.getPlayFrameCount1();
				long frameno = (int) (movespeedfps1 * playFrameCount1 / movespeedfps2);
				int ypos = (int) (frameno % (src.imgh * 100));
				if (frameno >= src.imgh * 2) {
					if (this.imglist.size() <= 1) {
						this.setPlayEnd(true);
					} else if (curitemno + 1 >= this.imglist.size()) {
						nextitemno = 0;
						this.setPlayEnd(true);
					} else {
						nextitemno = curitemno + 1;
					}
				}
				float scroll = ypos * 0.5f / src.imgh;
				src.refreshRect(this.m_rt);
				float drawscale = this.am == ImageAni.AniMode.aniRingMoveYD ? -scroll : scroll;
				getCanvas().drawRect(src.tex.texid, m_rt, null, blendmode, 0, drawscale);
				lastRect.set(this.m_rt);

				if (lastsrc != null && lastsrc != src
						&& lastsrc.isTexOk()) {
					lastsrc.freeTex();
				}
			} else {
				this.drawLast(blendmode);
			}
			break;
		}

		// Page turn: the new item is drawn, then the previous on top with the canvas page-curl
		// progress k.
		case aniFanYe:
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);
				drawRect(src, m_rt, null, blendmode);
				if (lastsrc != null && lastsrc.isTexOk()) {
					m_rt1.set(lastRect);
					getCanvas().setDrawPage(k);
					this.drawRect(lastsrc, m_rt1, null, blendmode);
					getCanvas().closeDrawPage();
				}
			} else if (lastsrc != null && lastsrc.isTexOk()) {
				this.drawRect(lastsrc, lastRect, null, blendmode);
			}
			break;

		// Transition sheet: only for items with packani 2 and a sheet file; it plays over the
		// previous item for count × step frames (twice that when isDesc is 2), then the item is
		// drawn static.
		case aniTrans: {
			src.prepareTex();
			if (src.packani != 2 || src.packani_file.length() == 0) {
				drawStatic = true;
				break;
			}

			if (src.mPackAni == null) {
				sa.dbg("%s init packani2 %s", Name, src.packani_file);

				src.mPackAni = new TexPackAni(src.packani_file);

				src.mPackAni.step = src.packani_step;
				src.mPackAni.sleep = src.packani_sleep;
				src.mPackAni.setMode(src.packani_mode);
				String png = getMediaFile(src.packani_file, getMcv().getDir());

				McvPage.PageTex tex = parentPage.loadPageTex(png);
				if (tex != null) {
					src.mPackAni.init(tex.texid, tex.imgw, tex.imgh);
				} else {
					// A sheet that fails to load is marked finished (state 3) so the static draw
					// is used.
					src.mPackAni.loadstate = 3; // 结束
				}
			}
			if (src.mPackAni.loadstate == 3) {
				drawStatic = true;
				break;
			}
			this.drawLast(blendmode);
			if (src.isTexOk()) {
				long frameno = this.getPlayFrameCount();
				int total = src.mPackAni.count * src.mPackAni.step;
				if (frameno >= (src.mPackAni.isDesc == 2 ? total * 2 : total)) {
					drawStatic = true;
				} else {
					src.mPackAni.draw(m_rt, src.packani_mode, frameno, src.tex.texid, src.suv);
				}
			}
			break;
		}

		// Plain draw with the item's UV; the previous item's texture is freed once the new one is
		// visible.
		default:
			if (src == null) {
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);

				drawRect(src, m_rt, src.suv, blendmode);

				lastRect.set(this.m_rt);

				if (lastsrc != null && lastsrc != src
						&& lastsrc.isTexOk()) {
					lastsrc.freeTex();
				}
			} else {
				this.drawLast(blendmode);
			}
			break;
		}// end switch

		// Static fallback for transition modes outside their running state, and for sheets that
		// are over.
		if (drawStatic) {
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);
				drawRect(src, m_rt, null, blendmode);
				lastRect.set(this.m_rt);
				if (lastsrc != null && lastsrc != src
						&& lastsrc.isTexOk()) {
					lastsrc.freeTex();
				}
			} else {
				sa.ps("d9:[%d]not draw static!!! ---------------------------", g.getFrameNo());
			}
		}
	}
	
	/**
	 * Draws a text image with the active text effect after preparing its texture and rectangle.
	 */
	void drawTxtAni(McvImageItem curitem) {
		if (curitem == null) return;
		curitem.prepareTex(); 
		if (!curitem.isTexOk()) 
			return;
		curitem.refreshRect(m_rt);
		switch (txtimgmode) {
		case emTxtImgLiuGuang1: drawLiuGuang1(curitem, m_rt); break;
		case emTxtImgLiuGuang2: drawLiuGuang2(curitem, m_rt); break;
		case emTxtImgLiuGuang3: {
			// On/off mode: txtimgAniTime in ms becomes frames at 60 per second, and the effect
			// draws only during even intervals. Example: 5000 ms gives 300 frames, so frames
			// 300-599 draw nothing.
			int intervalframe = txtimgAniTime * 60 / 1000;
			if (g.getFrameNo() / intervalframe % 2 == 0)
				drawLiuGuang2(curitem, m_rt);
		}  break;
		case emTxtImgZhanFang: drawZhangFang(curitem, m_rt); break;
		case emTxtImgFuYun: drawFuYun(curitem, m_rt); break;
		case emTxtLuoZi: drawLuoZi(curitem, m_rt); break;
		case emTxtLuoZi2: drawLuoZi2(curitem, m_rt); break;
		case emTxtDaZi: drawDaZi(curitem, m_rt); break;
		case emTxtDanzi: drawDanzi(curitem, m_rt); break;
		case emTxtNingJu: drawNingJu(curitem, m_rt); break;
		case emTxtZhuZi: drawZhuZi(curitem, m_rt); break;
		case emTxtZhuZi2: drawZhuZi2(curitem, m_rt); break;
		case emTxtBoLang: drawBoLang(curitem, m_rt); break;
		case emTxtHuanKuai: drawHuanKuai(curitem, m_rt); break;
		case emTxtDaGun: drawDaGun(curitem, m_rt); break; 
		case emTxtErRenZhuan: drawErRenZhuan(curitem, m_rt); break;
		case emTxtKuaiLeZuHe: drawKuaiLeZuHe(curitem, m_rt); break;
		case emTxtYinXian: drawYinXian(curitem, m_rt); break;
		default: break;
		}
	}
	/**
	 * Draws the previous item underneath, then the new item through the canvas reveal effect
	 * blendmode2 with progress mindrawalpha1; isalph reverses the effect.
	 */
	private void drawMinAlpha(McvImageItem src, McvImageItem lastsrc, TGtRect rt, int blendmode2, float mindrawalpha1, boolean isalph) {
		if (lastsrc != src) { //取消上次播放图片
			if (lastsrc != null && lastsrc.isTexOk())
				drawRect(lastsrc, lastRect, null, blendmode);						
		}	
		src.prepareTex(); 
		if (src.isTexOk()) {
			src.refreshRect(rt);
			getCanvas().drawMinAlpha(src.tex, rt, null, blendmode2, mindrawalpha1, isalph, alpha, mulcolor);
		}
	}
	/**
	 * A box with no parent, or whose parent has at most one item, repeats its own items when
	 * scrolling.
	 */
	boolean isAutoRepeat() {
		if (parentObj == null) return true;
		return parentObj.getItemCount() <= 1;
	}
	/**
	 * Item height and width swap when the box is rotated by 90 degrees.
	 */
	int getItemOutH(int i) {
		if (angle == 90) return imglist.get(i).outw;
		return imglist.get(i).outh;
	}
	int getItemOutW(int i) {
		if (angle == 90) return imglist.get(i).outh;
		return imglist.get(i).outw;
	}
	
	/**
	 * Frames played on the current item. Editor: elapsed ms / FRAME_STEP_TICK. Sync off:
	 * accumulated frames, skipping paused time. Sync on: frames since beginItemFrameNo.
	 */
	public long getPlayFrameCount()
	{
		if (g.isInEdit())
		{
			long fno;
			if (g.isInEdit() && mTestAniModeStartTick!=0) //测试模式
			{
				long dt = (int)(sa.GetTickCount() - mTestAniModeStartTick);
				if (dt > mTestAniModeTimeLen)
					mTestAniModeStartTick = 0;
				fno = dt;
			}
			else if (mIsObjAni)
				fno = (int)(getTickCount() - mLastObjAniBeginTick);
			else
				fno = (int)(getTickCount() - beginItemTick);
			
			if (fno < 0) fno = 0;
			return fno / FrameAni.FRAME_STEP_TICK; //帧数相当于时间
		}
		
		long fno1 = g.getFrameNo();
		if (g.isSyncNull())
		{
			if (!mIsPause)
			{
				// Only forward steps are counted. Example: frame numbers 100, 101, 103 add 1 then
				// 2.
				if (fno1 >= mLastFrameNo && mLastFrameNo != 0)
					mPlayFrameCount += fno1 - mLastFrameNo;
				mLastFrameNo = fno1;
			}
			else
				mLastFrameNo = fno1;
			// A pending reset restarts the count at 0 on this call and clears the flag.
			if (isNeedResetBeginFrameNo)
			{
				isNeedResetBeginFrameNo = false;
				mPlayFrameCount = 0;
			}
			return mPlayFrameCount;
		}
		else
		{
			if (isNeedResetBeginFrameNo)
			{
				isNeedResetBeginFrameNo = false;
				beginItemFrameNo = fno1;
			}
			if (fno1 < beginItemFrameNo)
				return 0;
			else
				return fno1 - beginItemFrameNo;
		}
	}
	/**
	 * Frame counter for scrolls and movement: with "moveframe;" in editmode or with sync on, it is
	 * the global frame number; with sync off, frames since the item's begin frame. Pausing freezes
	 * the last value.
	 */
	public long getPlayFrameCount1()
	{
		if (editmode.length() > 0 && editmode.indexOf("moveframe;") >= 0) {
			if (mIsPause)
				return mLastFrameCount1;
			long fno1 = g.getFrameNo(); //文字所用
			if (fno1 < 0) fno1 = 0;
			mLastFrameCount1 = fno1;
			return mLastFrameCount1;
		}
		if (g.isInEdit()) {
			if (mIsPause)
				return mLastFrameCount1;
			long fno = 0;
			if (g.isInEdit() && mTestAniModeStartTick!=0) //测试模式
			{
				long dt = (int)(sa.GetTickCount() - mTestAniModeStartTick);
				if (dt > mTestAniModeTimeLen)
					mTestAniModeStartTick = 0;
				fno = dt;
			}
			else if (mIsObjAni)
				fno = (int)(getTickCount() - mLastObjAniBeginTick);
			else
				fno = (int)(getTickCount() - beginItemTick);
			if (fno < 0) fno = 0;
			mLastFrameCount1 = fno / FrameAni.FRAME_STEP_TICK; //帧数相当于时间
			return mLastFrameCount1;
		}
		
		if (mIsPause)
			return mLastFrameCount1;
		long fno1 = g.getFrameNo(); //文字所用
		if (g.isSyncNull())
			fno1 -= beginItemFrameNo;
		if (fno1 < 0) fno1 = 0;
		mLastFrameCount1 = fno1;
		return mLastFrameCount1;
	}
	
	/**
	 * Clips rc to clipRC and moves the matching UV edges by the same proportion. Example: rc from
	 * -20, 100 wide, UV 0..1, clip from 0 gives rc from 0 and UV left 0.2.
	 */
	public void setCutUV(TGtRect rc, TGtRect uv, TGtRect clipRC)
	{
		if (rc == null || uv == null || clipRC == null || rc.width() == 0 || rc.height() == 0)
			return;
		float w = rc.width(), h = rc.height(), uvw = uv.width(), uvh = uv.height();
		if (rc.left < clipRC.left) //左边有溢出
		{
			uv.left += -(rc.left - clipRC.left) * uvw / w;
			rc.left = clipRC.left;
		}
		if (rc.top < clipRC.top) //上边有溢出
		{
			uv.top += -(rc.top - clipRC.top) * uvh / h;
			rc.top = clipRC.top;
		}
		if (rc.right > clipRC.right) //右边有溢出
		{
			uv.right += -(rc.right - clipRC.right) * uvw / w;
			rc.right = clipRC.right;
		}
		if (rc.bottom > clipRC.bottom) //下边有溢出
		{
			uv.bottom += -(rc.bottom - clipRC.bottom) * uvh / h;
			rc.bottom = clipRC.bottom;
		}
	}
	/**
	 * Scrolls the items upwards as a column, wrapping to the first item, and sets play end once
	 * the last item has scrolled up far enough.
	 */
	public void drawXiangShangYiDong()
	{
		if (imglist.size() == 0)
			return;
		long fno = getPlayFrameCount1();
		if (g.ismemberSame())
			fno += deltaHeadFrameNo;
		position = fno; 
		
		float width1 = width, height1 = height;
		if (angle == 90) {
			width1 = height;
			height1 = width;
		}
		int ngap = 0;
		// Without auto-repeat the column starts with a blank lead of min(160, height / 2) px.
		if (!isAutoRepeat()) ngap = (int)((float)160 > height / 2 ? height/2 : 160);
		//不能做拉伸
		for (int i=0; i<imglist.size(); i++)
		{
			McvImageItem itdis = imglist.get(i);
			// Output size is set once per item: text images keep their pixel size, other images
			// fit the box width. Example: width 200 and a 400x300 image give 200x150.
			if (itdis.outw == 0 && itdis.imgw != 0)
			{
				if (mIsTxtImg)
				{
					itdis.outw = itdis.imgw;
					itdis.outh = itdis.imgh;
				}
				else
				{
					itdis.outw = (int)width1;
					itdis.outh = itdis.outw * itdis.imgh / itdis.imgw;
				}
			}
		}
		int allHeight = 0;
		for (int i=0; i<imglist.size();i++)
			allHeight += getItemOutH(i);
		if (allHeight < 8) return;
		int topleft = movespeedfps1 / movespeedfps2;
		int gap11 = topleft + 1;
		// fno1 is the scrolled distance less the lead; while negative the column is still
		// entering, and the first item is placed below the top.
		long fno1 = -ngap + movespeedfps1 * fno / movespeedfps2;
		boolean blooptop = fno1 < 0;	//接头了
		if (blooptop) fno1 += allHeight;
		int ny1 = (int)(fno1 % allHeight);
		int ny2 = (angle == 90) ? (int)top + 20 : 0;
		
		int drawY1 = 0;
		int firsti = -1;
		if (!blooptop) {
			int len1 = 0;
			for (int i=0; i<imglist.size(); i++) {
				int h = getItemOutH(i);
				len1 += h;
				// The first visible item is the one whose running height reaches the scroll
				// position; drawY1 is its top relative to the box.
				if (len1 + ny2 >= ny1) {
					firsti = i;
					drawY1 = len1 - ny1 - h - ny2;
					break;
				}
			}
		} else 	//从尾部走到头了
		{
			firsti = 0;
			drawY1 = (int)(allHeight - fno1);
		}

		if (firsti != curitemno)
			sa.ps("next top:%d y1=%d", firsti,drawY1);		
		curitemno = firsti;
		TGtRect rt1 = new TGtRect();
		int blendmode1 = mIsTxtImg?1:0;
		long nowtick = getTickCount();
		// Play end is reported after 10 s once the last item's bottom has risen within one frame
		// step of the box bottom.
		if (firsti + 1 >= imglist.size() && getItemOutH(firsti) + drawY1 + ny2 <= gap11 + height1)
		{
			if (nowtick - beginItemTick > 10000)
			{
				setPlayEnd(true);
			}
		}
		int ndrawcount1 = 0;
		
		TGtRect uv = new TGtRect();
		TGtRect cliprt1 = new TGtRect();
		cliprt1.setWH(left, top,width,height);	//定义剪切区域
		// Items are stacked downwards until past the box; without auto-repeat the loop stops after
		// the last item.
		for (int i = firsti; (angle == 90) ? drawY1-width<=height1 : drawY1<height1;)
		{
			McvImageItem curitem = imglist.get(i);
			curitem.prepareTex();
			int itemh = getItemOutH(i);
			if (curitem.isTexOk())
			{
				float xx = (width1 - curitem.outw) / 2;
				if (angle == 90)
				{
					float xCenter = left + width/2;
					float yCenter = top + height/2;
					float y1 = drawY1 + width/2;
					rt1.setWH(xCenter - curitem.outw / 2, yCenter - curitem.outh / 2 + y1, curitem.outw, curitem.outh);
					drawRect(curitem, rt1, null, blendmode1);
				}
				else
				{
					rt1.setWH(left + xx, top + drawY1, curitem.outw, curitem.outh);
					if (isTiled()) {
						uv.set(0f, 0f, 1f, 1f);
						setCutUV(rt1, uv, cliprt1);
						drawRect(curitem, rt1, uv, blendmode1);
					}
					else 
						drawRect(curitem, rt1, null, blendmode1);
				}
			}
			drawY1 += itemh;
			i++;
			if (i >= imglist.size() && !isAutoRepeat())
				break;
			i %= imglist.size();
			ndrawcount1++;
		}
		// The next item beyond the visible ones is prepared ahead of time so it is ready when it
		// scrolls in.
		if (ndrawcount1+1 <= imglist.size()) //追加一条进预加载队列
		{
			int k = (firsti + ndrawcount1) % imglist.size();
			imglist.get(k).prepareTex();
		}
		
		freeUnused();
	}

	/**
	 * Longest total length among boxes of the same movegroup (text boxes' inner image boxes, or
	 * image boxes), so the group wraps together.
	 */
	int getMaxPicLenOfMoveGroup() {
		int ret = mPicAllLen;
		if (movegroup.length() == 0) return ret;
		if (isTxtImg()) {
			McvTextBox p1 = (McvTextBox)parentObj;
			for (int i=0; i<parentPage.objlist.size(); i++) {
				if (parentPage.objlist.get(i).objtype.equals("McTextBox")) {
					McvTextBox t1 = (McvTextBox)parentPage.objlist.get(i);
					if (t1.movegroup.equals(movegroup)) {
						if (t1.getImageBoxInner() != null && t1.getImageBoxInner().mPicAllLen > ret)
							ret = t1.getImageBoxInner().mPicAllLen;
					}
				}					
			}
		}
		else //一个图像框
		{
			for (int i=0; i<parentPage.objlist.size(); i++) {
				if (parentPage.objlist.get(i).objtype.equals("McImageBox")) {
					McvImageBox t1 = (McvImageBox)parentPage.objlist.get(i);
					if (!t1.movegroup.equals(movegroup)) continue;
					if (t1.mPicAllLen > ret) 
						ret = t1.mPicAllLen;
				}					
			}
		}
		return ret;
	}
	/**
	 * Scrolls the items to the left in a row and picks start item and offset; text images keep
	 * their pixel length, multi-row text images use their joined length, other images fit the box
	 * height.
	 */
	public void drawXiangZuoYiDong()
	{
		if (imglist.size() == 0)
			return;
		long fno = getPlayFrameCount1();
		int ndisLen1 = sa.f2n(width);
		int height1 = sa.f2n(height);
		int wmgap = (int)repeatStep;
		
		//不能做拉伸
		position = fno; 
		for (int i=0; i<imglist.size();i++)
		{
			McvImageItem itdis = imglist.get(i);
			if (itdis.outw == 0 && itdis.imgw != 0)
			{
				if (mIsTxtImg)
				{
					itdis.outw = itdis.imgw;
					itdis.outh = itdis.imgh;
					// A multi-row text image is one long line cut into imgrow rows; its length is
					// imgw × imgrow and each row is imgh / imgrow high.
					if (itdis.imgrow > 1)
					{
						if (itdis.imglen == 0)
						{
							itdis.imglen = itdis.imgw * itdis.imgrow;
							itdis.imgrowheight = itdis.imgh / itdis.imgrow;
						}
						itdis.outw = itdis.imglen;
						itdis.outh = itdis.imgrowheight;
					}
				}
				else
				{
					itdis.outh = height1;
					itdis.outw = itdis.outh * itdis.imgw / itdis.imgh;
				}
			}
		}
		int ntotalWidth = 0;
		for (int i=0; i<imglist.size();i++)
			ntotalWidth += imglist.get(i).outw + wmgap;
		if (ntotalWidth < 8) return;
		mPicAllLen = ntotalWidth;
		if (movegroup.length() > 0){
			ntotalWidth = getMaxPicLenOfMoveGroup();
		}
		// Synced looping scroll unless the box is in a movegroup or is a text box in a project
		// with two or more pages.
		boolean bUseSync = movegroup.length() <= 0;
		if (parentPage!=null && isTxtImg() &&  getMcv().GetPageCount() >= 2)
			bUseSync = false;
		if (bUseSync)
		{
			// Example: items 100 and 100 px wide, no gap, offset 150: item 1 is first and drawn at
			// -50.
			int topleft = (int)(movespeedfps1 * fno / movespeedfps2 % ntotalWidth);
			int curi = -1;
			int ny2 = 0;
			int nlen1 = 0;
			for (int i=0; i<imglist.size(); i++) //显示在start前面的不显示
			{
				nlen1 += imglist.get(i).outw + wmgap;
				if (nlen1 >= topleft)
				{
					curi = i;
					ny2 = -(topleft - nlen1) - imglist.get(i).outw - wmgap;
					break;
				}		
			}
			drawXiangZuoYiDong(curi, ny2,true, fno);		
			return;
		}
			
		// Group scroll: items enter from the right edge once and travel total length + width + 100
		// px before the offset wraps.
		fno = g.getFrameNo() - beginItemFrameNo;
		position = fno; 
		int topleft1 = (int)(movespeedfps1*fno / movespeedfps2 % (ntotalWidth + ndisLen1+100)); //向左等待
		drawXiangZuoYiDong(0, (ndisLen1 - topleft1), false, fno);
	}
	
	//startX从负向开始显示 可越过屏幕
	public void drawXiangZuoYiDong(int startIdx, float startX, boolean bctl, long frameno)
	{
		int nlenall = sa.f2n(width);
		int height1 = sa.f2n(height);
		int wmgap = (int)repeatStep;
		int gap11 = movespeedfps1 / movespeedfps2 + 1;
		
		if (startIdx < 0) return;
		this.curitemno = startIdx;
		imglist.get(curitemno).prepareTex();
		TGtRect rt1 = new TGtRect();
		int blendmode = getblendmode();
		long nowtick = getTickCount();
		if (am == ImageAni.AniMode.aniLunPan)
			getCanvas().setDrawArch(left + width/2, width/2);
		
		McvTextBox tpar=null;
		if (parentObj != null && parentObj.objtype.equals("McTextBox"))
			tpar = (McvTextBox)parentObj;
		
		// A mask image on a text without font effect is scrolled across the text (fraction
		// alphaxx) and multiplied onto it.
		if (txtimg1 != null && (tpar == null || tpar.fontEffect == Mcv.FE.feNull)) //文字所用 直接遮照
		{
			float imgmove = getSpeedFpsByLv(speedLevel) * 2;
			float alphaxx = (int)(frameno % 40000) * imgmove / txtimg1.imgw; 
			alphaxx -= (int)alphaxx; //左移0~1之间
			m_suv.set(alphaxx, 0, alphaxx+1.f, 1.0f);
			getCanvas().setDrawMsk(txtimg1.texid, m_suv);
			blendmode = 3; //直接乘
		}
		int i = startIdx;
		int nDrawIdx = 0;
		while (startX < nlenall)
		{
			McvImageItem curitem = imglist.get(i);
			curitem.prepareTex();
			int itemLen = curitem.outw;
			if (curitem.isTexOk())
			{
				int yy = (height1 - curitem.outh) / 2;	//pixel
				int yy2 = sa.f2n(top);
				rt1.setWH(left + startX, yy2 + yy,itemLen, curitem.outh);
				drawRect(curitem, rt1, null, blendmode);
			}
			startX += itemLen + wmgap;
			i++;
			// Play end after 5 s once the last item has passed the left edge.
			if (i >= imglist.size() && startX <= gap11 && nowtick - beginItemTick > 5000)
				setPlayEnd(true);
			if (bctl)
				i %= imglist.size();
			else if (i >= imglist.size())
				break;
			nDrawIdx ++;
		}
		if (am == ImageAni.AniMode.aniLunPan)
			getCanvas().closeDrawArch();
		if (txtimg1 != null)
			getCanvas().closeDrawMsk();
		
		if (nDrawIdx < imglist.size()) //追加一条进预加载队列
		{
			int k = (curitemno + nDrawIdx) % imglist.size();
			imglist.get(k).prepareTex();
		}
		freeUnused();
	}

    /**
     * True when the current animation frame carries a draw action that replaces the normal draw.
     */
    private boolean isDrawByAniAction() {
    	if (mFrameAni!=null&&mFrameAni.getCurFrame() != null && mFrameAni.getCurFrame().action != McvImageFrame.DrawAction.daNull)
    		return true;
    	return false;
    }
    
	/**
	 * Draws with alpha scaled by the box alpha, or onto the 3D projections when proj3d or proj3d2
	 * is set.
	 */
	public void drawRectAlpha(McvImageItem icon, RectF rt1, RectF uv1, int blend, float alpha1)
	{
		if (icon == null || icon.tex == null) return;
		if (g.isInEdit())
		{
			if (lastsrc != null && icon.tex == lastsrc.tex) //不重复渲染之前的
				if (icon.tex != cursrc.tex)
					return;
		}
		if (proj3d != 0 || proj3d2 != 0) {
			g.getPlayer().mMcBoxMgr.drawMcv3DProj(icon.tex.texid, uv1, blend, alpha1*alpha, proj3d-1);
			if (proj3d2 != 0)
				g.getPlayer().mMcBoxMgr.drawMcv3DProj(icon.tex.texid, uv1, blend, alpha1*alpha, proj3d2-1);
			return;
		}
		getCanvas().drawRectAlpha(icon.tex, rt1, uv1, blend, alpha1*alpha);
	}
	
	//rt1==null 不会区分是否aniaction的情况
	public void drawRect(McvImageItem item, RectF rt1, RectF uv1, int blend)
    {
		if (g.isInEdit())
		{				
			if (item == lastsrc && item != cursrc)
				return;
		}
		
		if (mIsBorder4 && item.mBorder4 != null)
		{
			drawBorder4(item, rt1, borderWidth, blend);
			return;
		}
		if (proj3d == 0 && proj3d2 == 0) {
			if (rt1 != null && isDrawByAniAction())
			{
				if (drawRectByAniAction(item, rt1, uv1, blend)) 
					return;
			}				
			drawRect1(item, rt1, uv1, blend);
		}
		else {
			g.getPlayer().mMcBoxMgr.drawMcv3DProj(item.tex.texid, item.suv, blendmode, alpha, proj3d-1);
			if (proj3d2 > 0)
				g.getPlayer().mMcBoxMgr.drawMcv3DProj(item.tex.texid, item.suv, blendmode, alpha, proj3d2-1);
		}
    }

    /**
     * Final 2D draw: handles tile rings, tiled scale types, alpha, nine-slice textures, multi-row
     * text images and rotation about the centre or the corner.
     */
    public void drawRect1(McvImageItem item, RectF drawRect1, RectF suv, int tmode) {
        if (item == null)
            return;

        // Tile ring: the left edge wraps into the canvas width plus the tile offset. Example:
        // canvas 1000 wide and left 1250 give 250 + mTiledx.
        if (tilering != 0 || (parentObj != null && parentObj.tilering != 0)) {
            float newleft = sa.fmod(drawRect1.left, getMcv().m_mcvwidth);
            newleft += parentObj != null ? parentObj.mTiledx : mTiledx;
            float newright = newleft + drawRect1.width();
            mDrawRect1a.set(newleft, drawRect1.top, newright, drawRect1.bottom);
            drawRect1 = mDrawRect1a;
        }
        // Tiling repeats the texture width / image width times across. Example: box 300 wide,
        // image 100 gives 3 repeats.
        if (item.scaletype == TImgScaleType.emScaleTile && angle == 0 && item.isTexOk() && item.tex.imgw > 0) {
            float tilex = width / item.tex.imgw;
            float tiley = height / item.tex.imgh;

            m_suv.set(0, 0, tilex, tiley);
            suv = m_suv;
        }
        // Horizontal tiling: the image is scaled to the box height, then repeated across.
        if (item.scaletype == TImgScaleType.emScaleTileH && angle == 0 && item.isTexOk() && item.tex.imgw > 0) {
            float tiley = height / item.tex.imgh;
            float tilex = width / (item.tex.imgw * tiley);
            m_suv.set(0, 0, tilex, 1);
            suv = m_suv;
        }

        if (alpha != 1)
            getCanvas().setDrawRectEx(alpha);

        if (item.isTexOk() && item.tex.pitch != Tex.PitchMode.emPitchNull){
            drawPitch(item,drawRect1,tmode);
            if (alpha != 1)
                getCanvas().closeDrawRectEx();

            return;
        }

        if (suv == null)
            suv = mAniSuv;

        // Multi-row text image: rows are drawn one after another to the right, skipping rows
        // already left of the box. Example: imgw 512, 3 rows, length 1300 make the last row 276 px
        // wide with u up to about 0.54.
        if(this.mIsTxtImg && item.imgrow > 1){//垂直排列多图
            float drawx = drawRect1.left - this.left;//累计偏移量 目标框已考虑了整体偏移量
            int curfrow = 0;
            if (drawx < 0) { //必在左边 可修正
                curfrow = (int) (-drawx) / item.imgw;
                drawx += curfrow * item.imgw;
            }
            float stepy = (float)item.imgrowheight / item.imgh;//单行实际高度
            int steplen = item.imgw;//单行实际宽度
            float ystartu = curfrow * stepy;
            while(curfrow < item.imgrow){
                int curfrlen = item.imgw;
                float uxend = 1;
                if(curfrow == item.imgrow-1){

                    curfrlen = item.imglen-(item.imgrow-1)*item.imgw;
                    uxend = (float)curfrlen/item.imgw;
                }
                m_suv.set(0, ystartu, uxend,ystartu+stepy);
                drawRect1.left = this.left + drawx;//累计偏移量 目标框已考虑了整体偏移量
                drawRect1.right = drawRect1.left+curfrlen;
                if(this.angle == 0)
                    getCanvas().drawRect(item.tex,drawRect1,m_suv,tmode);
                else if(centermode == 1){
                    float centerx = m_suv.centerX();
                    float centery = m_suv.centerY();
                    getCanvas().drawRectAngle(item.tex, drawRect1,  m_suv, tmode, this.angle, centerx,centery,drawRect1.left+drawRect1.width()/2,drawRect1.top+drawRect1.height()/2,alpha);
                }
                else
                    getCanvas().drawRectAngle(item.tex, drawRect1,  m_suv, tmode, this.angle, 0,0,drawRect1.left,drawRect1.top,alpha);

                drawx += curfrlen;
                curfrow ++;
                ystartu += stepy;//下一行的起始
            }

        }
        else
        {
            if(this.angle == 0)
                getCanvas().drawRect(item.tex,drawRect1,suv,tmode);
            else
            {
                float rectangle = angle;
                // An "angleTR" tag replaces the angle with the angle whose tangent is the named
                // object's height / width.
                if(stag.contains("angleTR")){
                    String Vorg = UDPHelper.getValue(stag,"angleTR");
                    McvObj rcFrom = getPage().FindObjByName(Vorg);
                    if(rcFrom != null && rcFrom.width > 0)
                    {

                        float tora = (float) Math.atan(rcFrom.height/rcFrom.width);
                        rectangle = sm.r2a(tora);
                    }

                }
                if(centermode == 1){
                    float centerx = 0.5f;
                    float centery = 0.5f;
                    if(suv != null){
                        centerx = suv.centerX();
                        centery = suv.centerY();
                    }

                    getCanvas().drawRectAngle(item.tex, drawRect1,  suv, tmode, rectangle, centerx,centery,drawRect1.left+drawRect1.width()/2,drawRect1.top+drawRect1.height()/2,alpha);
                }
                else
                    getCanvas().drawRectAngle(item.tex, drawRect1,  suv, tmode, rectangle, 0,0,drawRect1.left,drawRect1.top,alpha);

            }

        }
        if (alpha != 1)
            getCanvas().closeDrawRectEx();

    }

    /**
     * Draws a stretchable texture: a tiled tail, three slices with a tiled middle, or a nine-slice
     * grid, chosen by the texture's pitch mode; returns false when the texture has none.
     */
    boolean drawPitch(McvImageItem item, RectF drawRect1,int tmode) {

        if(!item.isTexOk())
            return false;

        if(item.tex.pitch != Tex.PitchMode.emPitchNull){

            EglRender player = g.getPlayer().getMcvRender();

            if(drawRect1 != null){
                mTmpRect1.set(drawRect1);
            }
            else
                mTmpRect1.setWH(left,top,width,height);

            float drawwidth;
            TGtRect rt1 = mTmpSuv1;
            switch(item.tex.pitch){
                case emPitchX2L:{
                    // X2L: the first slice keeps its aspect at the box height; the rest of the
                    // width tiles the second slice.
                    float scaley = mTmpRect1.height()/item.imgh;

                    TGtRect dstRect2 = mTmpRect2;
                    rt1.set(item.tex.suvlist[0]);
                    drawwidth = rt1.width()*item.imgw*scaley;
                    dstRect2.setWH(mTmpRect1.left,mTmpRect1.top,drawwidth,mTmpRect1.height());
                    getCanvas().drawRect(item.tex.texid,dstRect2,rt1,blendmode);
                    if(drawwidth < mTmpRect1.width()){
                        rt1.set(item.tex.suvlist[1]);

                        float xleft = mTmpRect1.left+drawwidth;
                        float xwidth = mTmpRect1.width() - drawwidth;
                        dstRect2.setWH(xleft,mTmpRect1.top,xwidth,mTmpRect1.height());
                        float tilex = dstRect2.width()/scaley/(rt1.width()*item.imgw);
                        player.setDrawTile(tilex,1);
                        getCanvas().drawRect(item.tex.texid,dstRect2,rt1,blendmode);
                        player.setDrawTile(0,0);
                    }

                    break;
                }
                case emPitchX3:{
                    // X3: left cap, tiled middle, right cap; when the caps already fill the width
                    // the right cap is drawn straight after the left.
                    float scaley = mTmpRect1.height()/item.imgh;

                    TGtRect dstRect2 = mTmpRect2;
                    rt1.set(item.tex.suvlist[0]);
                    drawwidth = rt1.width()*item.imgw*scaley;
                    float xleft = mTmpRect1.left;
                    dstRect2.setWH(xleft,mTmpRect1.top,drawwidth,mTmpRect1.height());
                    getCanvas().drawRect(item.tex.texid,dstRect2,rt1,blendmode);
                    xleft += drawwidth;
                    if(xleft < mTmpRect1.right){
                        rt1.set(item.tex.suvlist[2]);
                        drawwidth = rt1.width()*item.imgw*scaley;
                        if(xleft+drawwidth >= mTmpRect1.right){
                            dstRect2.setWH(xleft,mTmpRect1.top,drawwidth,mTmpRect1.height());
                            getCanvas().drawRect(item.tex.texid,dstRect2,rt1,blendmode);
                        }
                        else{
                            rt1.set(item.tex.suvlist[1]);
                            float midwidth = mTmpRect1.right - xleft - drawwidth;
                            dstRect2.setWH(xleft,mTmpRect1.top,midwidth,mTmpRect1.height());
                            float tilex = dstRect2.width()/scaley/(rt1.width()*item.imgw);
                            player.setDrawTile(tilex,1);
                            getCanvas().drawRect(item.tex.texid,dstRect2,rt1,blendmode);
                            player.setDrawTile(0,0);

                            xleft = dstRect2.right;
                            rt1.set(item.tex.suvlist[2]);
                            dstRect2.setWH(xleft,mTmpRect1.top,drawwidth,mTmpRect1.height());
                            getCanvas().drawRect(item.tex.texid,dstRect2,rt1,blendmode);
                        }
                    }

                    break;
                }
                // Nine-slice: corner sizes come from the UV sizes of slices 0, 2 and 6 times the
                // image size, capped at the box size; the middle row and column stretch.
                case emPitch9:{
                    if(item.tex.suvlist.length >= 9){
                        float drawitemw = item.tex.imgw;
                        float drawitemh = item.tex.imgh;
                        if(drawitemw > mTmpRect1.width())
                            drawitemw = mTmpRect1.width();
                        if(drawitemh > mTmpRect1.height())
                            drawitemh = mTmpRect1.height();
                        pitchx[0] = mTmpRect1.left;
                        pitchx[1] = pitchx[0] + item.tex.suvlist[0].width()*drawitemw;

                        pitchx[3] = mTmpRect1.right;
                        pitchx[2] = pitchx[3] - drawitemw* item.tex.suvlist[2].width();

                        pitchy[0] = mTmpRect1.top;
                        pitchy[1] = pitchy[0] + item.tex.suvlist[0].height()*drawitemh;

                        pitchy[3] = mTmpRect1.bottom;
                        pitchy[2] = pitchy[3] - drawitemh* item.tex.suvlist[6].height();

                        for(int Y=0;Y<3;Y++) {
                            for (int X = 0; X < 3; X++) {
                                rt1.set(item.tex.suvlist[Y * 3 + X]);
                                rt2.set(pitchx[X], pitchy[Y], pitchx[X + 1], pitchy[Y + 1]);
                                getCanvas().drawRect(item.tex.texid, rt2, rt1,blendmode);
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }

            return true;
        }
        return false;

    }

    /**
     * Draws item through the current frame's draw action; returns true when the action drew, so
     * the caller skips its normal draw.
     */
    public boolean drawRectByAniAction(McvImageItem item, RectF drawRect1, RectF suv, int tmode) {
        McvImageFrame frame = mFrameAni.getCurFrame();

        boolean need_restore = false;
        if(frame.action == McvImageFrame.DrawAction.daBeginTileRing){

            tilering = 1;
        }
        else if(frame.action == McvImageFrame.DrawAction.daEndTileRing){

            tilering = 0;
        }
        else if(  frame.action == McvImageFrame.DrawAction.daMoveRightLoop ||  frame.action == McvImageFrame.DrawAction.daMoveLeftLoop) {
            if (cutrect != null)
                getCanvas().setClipRect(cutrect);
            else
                getCanvas().setClipRect(mAniClipRect);
            need_restore = true;
            float drawwidth = width;
            if(frame.para1 != 0f)
                drawwidth = frame.para1;
            float xleft = frame.para2;
            float zerpoint = xleft + mAniOffsetX;
            float curleft = drawRect1.left - zerpoint;//以累计滚动量为0点
            float modnum1 = sa.mod(curleft, drawwidth);
            xleft = zerpoint + modnum1;//也就是分配1个drawwidth的宽度即可
            float xright = xleft + drawRect1.width();
            if( xright - zerpoint > drawwidth){
                //需要两图合成
                drawRect1.left = xleft;
                drawRect1.right = xright;
                drawBackColor(drawRect1);
                drawRect1(item,drawRect1,suv,tmode);
                drawRect1.left -= drawwidth;
                drawRect1.right -= drawwidth;
                drawBackColor(drawRect1);
                drawRect1(item,drawRect1,suv,tmode);
            }
            else{
                drawRect1.left = xleft;
                drawRect1.right = xright;
                drawBackColor(drawRect1);
                drawRect1(item,drawRect1,suv,tmode);
            }
        }
        else if(frame.action == McvImageFrame.DrawAction.daMoveTopLoop || frame.action == McvImageFrame.DrawAction.daMoveDownLoop){
            if (cutrect != null)
                getCanvas().setClipRect(cutrect);
            else
                getCanvas().setClipRect(mAniClipRect);
            need_restore = true;
            float drawheight = height;
            if(frame.para1 != 0f)
                drawheight = frame.para1;
            float ytop = frame.para2;
            float zerpoint = ytop + mAniOffsetY;
            float curtop = drawRect1.top - zerpoint;//以累计滚动量为0点
            float modnum1 = sa.mod(curtop, drawheight);
            ytop = zerpoint + modnum1;//也就是分配1个drawheight的高度即可
            float ybottom = ytop + drawRect1.height();
            if( ybottom - zerpoint > drawheight){
                //需要两图合成
                drawRect1.top = ytop;
                drawRect1.bottom = ybottom;
                drawBackColor(drawRect1);
                drawRect1(item,drawRect1,suv,tmode);
                drawRect1.top -= drawheight;
                drawRect1.bottom -= drawheight;
                drawBackColor(drawRect1);
                drawRect1(item,drawRect1,suv,tmode);
            }
            else{
                drawRect1.top = ytop;
                drawRect1.bottom = ybottom;
                drawBackColor(drawRect1);
                drawRect1(item,drawRect1,suv,tmode);
            }

        }
        else if(frame.action == McvImageFrame.DrawAction.daCyberpunk){
            EglRender player = g.getPlayer().getMcvRender();

            long frameno = this.getPlayFrameCount1();
            frameno = frameno % (100000);//0-99999

            //正弦信号[频率 幅度 模式]
            float frequency = UDPHelper.getFloat(frame.spara,"f");
            if(frequency == 0) frequency = 0.3f;
            float maxpoint_a = UDPHelper.getFloat(frame.spara,"a");
            if(maxpoint_a == 0) maxpoint_a = height/10;
            int mode = UDPHelper.getInt(frame.spara, "mode");
            // Mode 2 shows the glitch only on frames 21-39 of every 100, and then only when
            // rand(100) is 40 or more.
            if(mode == 2){
                int round = (int) frameno%100;

                if(round <= 20 || round >=40) return false;
                int stepno = this.rand(100);
                if(stepno < 40) return false;

                mode = 0;
            }

            double floatpo = (float)frameno*(float)(Math.sin(frequency*frameno)*0.7);
            if(mode == 0) floatpo = frameno*0.1;

            float para4 = (float)(maxpoint_a*Math.sin(floatpo));

            int Width = colors1.length;
            int starti = 0;
            float dtleft = 0;
            int curcolorno = 0;

            // Mode 0 cycles six colour phases: phases 0-2 add a layer and phases 2-5 shift the
            // layers sideways by twice the amplitude.
            if(mode == 0){
                curcolorno = (int) (frameno % 6);
                if( curcolorno < 3 )
                    Width ++;
                starti = -( Width - 1 );
                if( curcolorno == 4 || curcolorno == 5)
                    dtleft = -maxpoint_a *2;
                else if( curcolorno == 2 || curcolorno == 3)
                    dtleft = maxpoint_a *2;
            }

            drawBackColor(drawRect1);
            if(mode == 0 || mode == 1) para4 = para4*0.01f;
            for(int i=starti;i<Width;i++){
                float curscale = para4*i;

                int regionno = i>=0?i:(-i);

                int color = colors1[regionno%colors1.length];
                color = DrawUtils.SetColorAlpha(color,(int)(alpha*255));
                TGtRect rt1 = mTmpRect1;
                rt1.set(drawRect1);
                if(mode == 0 || mode==1){
                    rt1.mul(1+curscale,1);
                    rt1.move(dtleft,0);
                }
                else
                    rt1.move(curscale,0);

                player.setDrawMulColor(color);

                drawRect1(item, rt1, suv,2);
            }
            player.setDrawMulColor(this.mulcolor);
            need_restore = true;

        }

        return need_restore;

    }

    /**
     * Glow around the item through the canvas, walking multi-row text images row by row like
     * drawRect1.
     */
    public void drawLight(McvImageItem item, RectF drawRect1, RectF suv, int tmode,float alpha,int type) {
        if(this.mIsTxtImg && item.imgrow > 1){//垂直排列多图
            float drawx = drawRect1.left - this.left;//累计偏移量 目标框已考虑了整体偏移量
            int curfrow = 0;
            if (drawx < 0) { //必在左边 可修正
                curfrow = (int) (-drawx) / item.imgw;
                drawx += curfrow * item.imgw;
            }
            float stepy = (float)item.imgrowheight / item.imgh;//单行实际高度
            int steplen = item.imgw;//单行实际宽度
            float ystartu = curfrow * stepy;
            while(curfrow < item.imgrow){
                int curfrlen = item.imgw;
                float uxend = 1;
                if(curfrow == item.imgrow-1){
                    curfrlen = item.imglen-(item.imgrow-1)*item.imgw;
                    uxend = (float)curfrlen/item.imgw;
                }

                m_suv.set(0, ystartu, uxend,ystartu+stepy);
                drawRect1.left = this.left + drawx;//累计偏移量 目标框已考虑了整体偏移量
                drawRect1.right = drawRect1.left+curfrlen;


                getCanvas().drawLight(item.tex,drawRect1,m_suv,tmode,alpha,type);

                drawx += curfrlen;
                curfrow ++;
                ystartu += stepy;//下一行的起始
            }

        }
        else{
            getCanvas().drawLight(item.tex,drawRect1,suv,tmode,alpha,type);
        }
    }

    /**
     * Scrolls the items to the right, starting from the last item and drawing leftwards until the
     * left edge is passed.
     */
    public void drawXiangYouYiDong() {
        if (this.imglist.size() == 0) return;

        long frameno = this.getPlayFrameCount1();
        if(g.ismemberSame())
            frameno += this.deltaHeadFrameNo;
        this.position = frameno;


        int ClientWidth = (int)width;
        int ClientHeight =  (int)height;
        int gapstring = (int)repeatStep;
        int alldrawwidth = 0;
        int alldrawwidth2 = 0;
        //先获取list的总长(含间隔)
        int count = 0;
        for(int i=0;i<imglist.size();i++){
            McvImageItem item = imglist.get(i);
            if(item.outw == 0 && item.imgw != 0){
                if(this.mIsTxtImg){
                    item.outw = item.imgw;
                    item.outh = item.imgh;
                    if(item.imgrow > 1){
                        if (item.imglen==0){//第一次初始化
                            item.imglen = item.imgw*item.imgrow;
                            int singleheight = item.imgh/item.imgrow;
                            item.imgrowheight = singleheight;
                        }
                        item.outw = item.imglen;
                        item.outh = item.imgrowheight;
                    }

                }
                else{
                    item.outh = ClientHeight;
                    item.outw = item.outh*item.imgw/item.imgh;
                }

            }

            alldrawwidth += item.outw + gapstring;
        }

        if(alldrawwidth < 8){
            return;
        }

        int movefpsupta = this.movespeedfps1;
        int movefps = this.movespeedfps2;

        int speed = movefpsupta/movefps + 1;
        // Example: items 100 and 100 px, no gap, box 300, offset 50: item 1 is drawn at 250, then
        // items at 150, 50 and -50.
        int offset = (int)(movefpsupta*frameno/movefps%alldrawwidth);

        int drawx = 0;
        int i=imglist.size()-1;//从后往前
        for(;i>=0;i--){
            McvImageItem item = imglist.get(i);
            alldrawwidth2 += item.outw + gapstring;
            if(alldrawwidth2 >= offset){
                drawx = ClientWidth - (alldrawwidth2 - offset)+gapstring;
                break;
            }
        }
        curitemno = i;

        TGtRect dstdrawRect = new TGtRect();
        boolean IsTxtImg = this.mIsTxtImg;
        int drawtmode = 0;
        if(IsTxtImg)
            drawtmode = 1;



        long ntimecur = this.getTickCount();
        while(i >= 0){
            McvImageItem item = imglist.get(i);
            item.prepareTex();
            int flen = item.outw;

            if(item.isTexOk()){
                int sty = (ClientHeight - item.outh )/2;
                dstdrawRect.setWH(left + drawx, top + sty, flen, item.outh);
                drawRect(item,dstdrawRect,null,drawtmode);
            }

            // Play end after 10 s once the first item has moved to the right edge.
            if(i <= 0 && drawx + speed >= width && ntimecur - beginItemTick > 10*1000){
                setPlayEnd(true);
            }
            if(i == 0)//从后往前
                i=imglist.size()-1;
            else
                i--;

            if(drawx >= 0){
                drawx -= imglist.get(i).outw+gapstring;
                count ++;
            }
            else
                break;

        }

        if(count < imglist.size() && i >= 0){
            McvImageItem item = imglist.get(i);
            item.prepareTex();
        }

        this.freeUnused();

    }

    /**
     * Scrolls the items downwards; the column is built from the last item up, so items enter from
     * the top.
     */
    public void drawXiangXiaYiDong() {
        if (imglist.size()==0)
            return ;

        long frame=getPlayFrameCount1();
        if (g.ismemberSame())
            frame += deltaHeadFrameNo;
        position = frame;
        int dstw = (int) width;
        int dsth = (int) height;
        int dsty = 0;
        int curshowpos = 0;//当前的显示位置
        int startAddH=0;

        for (int i = 0; i < imglist.size(); i++) {
            McvImageItem item = imglist.get(i);
            // Output size is set once per item: text images keep their pixel size, others fit the
            // box width.
            if (item.outh==0 && item.imgw!=0) {
                if (mIsTxtImg) {
                    item.outw = item.imgw;
                    item.outh = item.imgh;
                }
                else {
                    item.outw = dstw;
                    item.outh = item.imgh * dstw / item.imgw;
                }
            }
        }

        //计算高度总和
        int allH = 0;
        for (int i = 0; i < imglist.size(); i++) {
            McvImageItem item = imglist.get(i);
            allH += item.outh;
        }
        if (allH < 8)
            return;


        //当前显示到的位置
        curshowpos = (int) (movespeedfps1 * frame / movespeedfps2 % allH);

        //第一张图片应该显示的位置
        int curH = 0;
        int startshowid = -1;
        // From the last item upwards, the first item whose running height reaches the scroll
        // position starts the column; dsty is its top.
        for (int i = imglist.size()-1; i >= 0; i--) {
            McvImageItem item = imglist.get(i);
            curH += item.outh;
            if (curH >= curshowpos) {
                startAddH = curH-curshowpos;
                dsty = dsth - startAddH;
                startshowid = i;
                break;
            }
        }

        curitemno = startshowid;

        int i=startshowid;
        TGtRect rtDraw=new TGtRect();
        TGtRect rtsrc=new TGtRect();
        int usemask=mIsTxtImg?1:0;
        int counth=0;
        long tick = getTickCount();

        if ( startshowid==0 ){
            if (movespeedfps1 / movespeedfps2 + 1 + dsty >=dsth  ){
                //头显示完了
                if ( tick-beginItemTick > 10*1000 )
                    setPlayEnd(true);
            }
        }
        while (i >= 0) {
            McvImageItem item = imglist.get(i);
            item.prepareTex();

            int outh = item.outh;

            if (  item.isTexOk()){

                int dstx = (dstw - item.outw) / 2;
                rtDraw.setWH( left+dstx, top+dsty,item.outw ,outh);
                // Tiled boxes keep the rectangle at the box origin and move the UV by the same
                // fraction, so the texture scrolls inside a fixed rectangle.
                if ( isTiled()  ){
                    rtsrc.set(0,0, 1,1 );
                    float dstw2 = rtDraw.width();
                    float dsth2 = rtDraw.height();
                    if (dstw2!=0 && dsth2!=0) {

                    rtDraw.left += -dstx;
                    rtDraw.right += -dstx;
                    rtDraw.top += -dsty;
                    rtDraw.bottom += -dsty;

                    rtsrc.left += (-dstx)/dstw2;
                    rtsrc.right += (-dstx)/dstw2;
                    rtsrc.top += (-dsty)/dsth2;
                    rtsrc.bottom += (-dsty)/dsth2;
                    drawRect(item,rtDraw,rtsrc,usemask);
                    }
                }
                else {
                    drawRect(item,rtDraw,null,usemask);

                }
            }
            if (i == 0) {
                i = imglist.size() - 1;
            } else {
                i--;
            }
            if (dsty < 0  )
                break;

            counth++;
            dsty -= imglist.get(i).outh;
        }

        if ( counth<imglist.size() && i>=0 )
            imglist.get(i).prepareTex();
        freeUnused();
    }
    /**
     * Frees textures of items not used for longer than the page's maximum unused time, checking at
     * most every half of that time; items never used (useTick 0) are kept.
     */
    protected void freeUnused(){
        long tick=sa.GetTickCount();
        if ( mLastCheckUnusedTick==0 )
            mLastCheckUnusedTick=tick;

        if ( tick-mLastCheckUnusedTick < getPage().getMaxUnusedTime()/2 )
            return;

        mLastCheckUnusedTick=tick;
        for (int i=0;i<imglist.size();i++){
            if ( imglist.get(i).tex!=null ) {
                if (tick - imglist.get(i).useTick > getPage().getMaxUnusedTime() && imglist.get(i).useTick != 0) {
                    sa.ps("d9:free unused [%s]-%d ", Name, i);
                    imglist.get(i).freeTex();
                }
            }
        }
    }

    /**
     * Reads a "[pRxC]" grid size from a file name, as in "day_6_00[p8x4].png", giving Point(8, 4);
     * returns null when absent or unparsable.
     */
    Point getRowColInFile(String file) {
        try
        {
            int idx = file.indexOf("[p");
            if (idx < 0)
                return null;

            int idxEnd = file.indexOf(']', idx);
            if (idxEnd < 0)
                return null;


            //Debug\data\XxDay_6\day_6_00[p8x4].png
            int idx1 = file.indexOf('x', idx);
            if (idx >= 0 && idx < idxEnd) {
                int row=Integer.parseInt(file.substring(idx+2,idx1)) ;
                int col=Integer.parseInt(file.substring(idx1+1,idxEnd)) ;
                return new Point(row,col);
            }
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void updateTex() {
        if (txtimgmode!=TxtImgMode.emTxtImgNull || txtimg1file!=null) {
            if (txtimg1==null && txtimg1file!=null) {
                // A missing mask file clears its path so it is not tried again.
                if (!McFileUtils.IsExists(txtimg1file)) {
                    if (txtimg1!=null)
                        txtimg1.release();
                    txtimg1=null;
                    txtimg1file=null;
                    return;
                }
                txtimg1 = new Tex();
                if (!txtimg1.createTexture(txtimg1file)) {
                    txtimg1file = null;
                }
                else {
                    // Row and column counts from the file name make the mask a frame grid for
                    // drawZhangFang and drawFuYun.
                    Point flag=getRowColInFile(txtimg1file);
                    if (flag!=null) {
                        txtimg1.imgrow = flag.x;
                        txtimg1.imgcol = flag.y;
                    }
                }
            }

            if (txtimg2==null && txtimg2file!=null ) {
                if (!McFileUtils.IsExists(txtimg2file)) {
                    if (txtimg2!=null)
                        txtimg2.release();
                    txtimg2=null;
                    txtimg2file=null;
                    return;
                }
                txtimg2 = new Tex();
                if (!txtimg2.createTexture(txtimg2file)) {
                    txtimg2file = null;
                }
            }
        }

        for (int i=0;i<imglist.size();i++) {
            imglist.get(i).updateTex();
        }
    }

    @Override
    public void updateObjStateBySelf() {
        if (imglist.size()==0)
            return;
        // A box with items but no current item starts at item 0.
        if (curitemno==-1)
            curitemno=0;
    }

    @Override
    public McvItem newItem() {
        McvItem img=new McvImageItem(this,imglist.size());
        imglist.add((McvImageItem)img);
        mIsDisableShow = false;
        return img;
    }

    @Override
    public void clearItem() {
        imglist.clear();
    }

    @Override
    public int getItemCount() {
        return imglist.size();
    }

    @Override
    public McvItem getItem(int no) {
        if (no<0 || no>=imglist.size())
            return null;
        return imglist.get(no);
    }

    @Override
    public boolean setItem(int no, McvItem item) {
        if (no<0 || no>=imglist.size())
            return false;

        // Only image items may replace an entry.
        if (!(item instanceof McvImageItem) )
            return false;

        imglist.set(no,(McvImageItem)item);
        return true;
    }

    @Override
    public void getSyncPosInfo(sync.TSyncPosInfo info) {
        super.getSyncPosInfo(info);
        sa.ps("[%d] imgbox curitem=%d", g.getFrameNo(),curitemno);
    }


    /**
     * Moves and resizes the box; a size change recreates the GIF canvas and the decoder gets the
     * new rectangle.
     */
    public void setPos(int left, int top, int width, int height) {
        if (width != this.width || height!=this.height) {
            if (canvas!=null) {
                resetCanvas();
            }
        }
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        if (m_isgif && gif!=null)
            gif.setPos(left,top,width,height);
    }
    /**
     * 设置是否是文字
     * */
    public void setTxtImg(boolean isTxt){
        mIsTxtImg = isTxt;
    }
    public boolean isTxtImg(){
        return mIsTxtImg;
    }

    /**
     * Replaces the GIF target bitmap with one the size of the box.
     */
    private void resetCanvas() {
        if ( mBitmap!=null )
            mBitmap.recycle();
        mBitmap=Bitmap.createBitmap((int)width, (int) height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(mBitmap);
    }

    public void setTxtImg1(String file) {
        txtimg1file = file;
    }

    public void setTxtImg2(String file) {
        file=null;
        txtimg2file = file;

    }

    /**
     * Mask offset = (1.5 × width / mask width) × txtimgspeed × frames. Example: width 200, mask
     * 300, speed 1, frame 10 give 10 px.
     */
    void refreshTxtMoveX() {
        if (txtimg1==null )
            return;
        float w=width*1.5f;
        float fActDiv=w/txtimg1.imgw;
        int playframecount = (int) getPlayFrameCount();
        txtimgMoveX = (int) (fActDiv * txtimgspeed * playframecount);
    }

    /**
     * Draws the text through mask 1; with a speed set the mask scrolls and wraps by splitting the
     * text into two rectangles. Example: width 200 and offset 250 give pieces 150 and 50 px wide.
     */
    void drawLiuGuang1(McvImageItem item,TGtRect rt) {
        if (txtimg1==null ) {
            return ;
        }
        if (txtimgspeed==0)
            getCanvas().drawMsk(txtimg1, rt, null,item.tex.texid, null, 1.0f);
        else {
            refreshTxtMoveX();
            float fActWidth=rt.width();
            float fActHeight=rt.height();

            float x = txtimgMoveX % fActWidth;
            float endleftDstX = fActWidth - x;
            rt1.set( 0,0,endleftDstX,fActHeight);
            rt2.set( endleftDstX,0,fActWidth,fActHeight);

            rt1.left +=rt.left;
            rt1.right +=rt.left;
            rt1.top +=rt.top;
            rt1.bottom +=rt.top;
            rt2.left +=rt.left;
            rt2.right +=rt.left;
            rt2.top +=rt.top;
            rt2.bottom +=rt.top;

            //源图片分为右边和左边
            x /= fActWidth;

            st1.set( x,0,1.0f,1.0f);
            st2.set( 0,0,x,1.0f);
            at1.set( 0,0,1.0f-x,1.0f);
            at2.set(1.0f-x,0,1.0f,1.0f);
            getCanvas().drawMsk(txtimg1,rt1,st1,item.tex.texid,at1, 1.0f);
            getCanvas().drawMsk(txtimg1,rt2,st2,item.tex.texid,at2, 1.0f);
        }
    }

    /**
     * Like drawLiuGuang1 but cross-fades masks 1 and 2 with weight (1 - cos(2π t / txtimgAniTime))
     * / 2 from wall-clock time; with no mask 2 the weight stays 1.
     */
    void drawLiuGuang2(McvImageItem item,TGtRect rt) {
        RectF rtdst1=new RectF();
        rtdst1.set(rt.left,rt.top,rt.right,rt.bottom);
        if (txtimg1==null ) {
            return ;
        }
        Date now = new Date();
        long frame = now.getTime();
        float fx = (float) (1.0f - Math.cos((double) frame / this.txtimgAniTime * 3.1415926f * 2.0));
        fx = fx / 2;
        if (txtimg2==null)
            fx=1.0f;

        {
            refreshTxtMoveX();
            float fActWidth=rt.width();
            float fActHeight=rt.height();

            float x = txtimgMoveX % fActWidth;
            float endleftDstX = fActWidth - x;
            rt1.set( 0,0,endleftDstX,fActHeight);
            rt2.set( endleftDstX,0,fActWidth,fActHeight);

            rt1.left +=rt.left;
            rt1.right +=rt.left;
            rt1.top +=rt.top;
            rt1.bottom +=rt.top;
            rt2.left +=rt.left;
            rt2.right +=rt.left;
            rt2.top +=rt.top;
            rt2.bottom +=rt.top;

            //源图片分为右边和左边
            x /= fActWidth;

            st1.set( x,0,1.0f,1.0f);
            st2.set( 0,0,x,1.0f);
            at1.set( 0,0,1.0f-x,1.0f);
            at2.set(1.0f-x,0,1.0f,1.0f);

            getCanvas().drawMsk(txtimg1,rt1,st1,item.tex.texid,at1, fx);
            getCanvas().drawMsk(txtimg1,rt2,st2,item.tex.texid,at2, fx);
        }
        if (txtimg2 != null) {
            getCanvas().drawMsk(txtimg2,rt1,st1,item.tex.texid,at1, 1.0f - fx);
            getCanvas().drawMsk(txtimg2,rt2,st2,item.tex.texid,at2, 1.0f - fx);

        }
    }

    /**
     * Plays mask 1 as a frame grid, 6 frames per cell, while the item grows from 0.3 to 1.4 times
     * its size; the next item is queued after the last cell.
     */
    void drawZhangFang(McvImageItem item,TGtRect rt) {
        float fTime=1.0f;
        if (txtimg1!=null && txtimg1.imgcol!= 0) {

            m_rt1.setWH(left,top,width,height);
            long playframe = getPlayFrameCount();
            int delaycount = 6;
            int countall = txtimg1.imgrow * txtimg1.imgcol;//序列帧总数
            int count1p = countall * delaycount;
            int showindex = (int) (playframe % count1p / delaycount);
            float fptn = (float) (playframe % count1p % delaycount) / delaycount;
            fTime = (float) (playframe % count1p) / count1p;

            getCanvas().setDrawAni(txtimg1.imgrow,txtimg1.imgcol,showindex,fptn);
            getCanvas().drawRect(txtimg1.texid, m_rt1, null, 2);
            getCanvas().closeDrawAni();
            if (showindex >= countall -1)
                setNext();
        }
        if (item != null) {
            item.prepareTex();
            if (item.isTexOk()) {
                item.refreshRect(m_rt);
                float x = m_rt.left + m_rt.width() /2;
                float y = m_rt.top + m_rt.height() /2;
                float fp = 0.3f + fTime * 1.1f;

                float w = m_rt.width() * fp;
                float h = m_rt.height() * fp;
                float alpha = 1.0f;
                m_rt1.set(x-w/2,y-h/2,x+w/2,y+h/2);
                // Alpha rises from 0.2, keeps rising until 0.8 of the cycle, then drops to 0.
                // Example: fTime 0.5 gives size 0.85 and alpha 0.7.
                if (fTime<0.3f)
                    alpha = 0.2f + fTime;
                else if (fTime<0.8f)
                    alpha = 0.5f + (fTime - 0.3f);
                else
                    alpha = 1.0f - (fTime - 0.8f) * 5;

                getCanvas().drawRectAlpha(item.tex, m_rt1, null, 1, alpha);

                if (lastsrc != null && lastsrc != item)
                    if (lastsrc.isTexOk())
                        lastsrc.freeTex();
            }
        }
    }

    /**
     * Plays mask 1 as a frame grid cycling every cell; the item slides 15% of its width to the
     * right, starts slightly enlarged and blurred, and switches after playtime once the last cell
     * is reached.
     */
    void drawFuYun(McvImageItem item,TGtRect rt) {
        float fTime=1.0f;
        if (txtimg1!=null && txtimg1.imgcol!= 0) {

            m_rt1.setWH(left,top,width,height);
            long playframe = getPlayFrameCount();
            int delaycount = 6;
            int countall = txtimg1.imgrow * txtimg1.imgcol;//序列帧总数
            int count1p = countall * delaycount;
            int showindex = (int) (playframe / delaycount);
            float fptn = (float) (playframe % delaycount) / delaycount;
            fTime = (float) playframe / count1p;
            showindex = showindex % countall;
            getCanvas().setDrawAni(txtimg1.imgrow,txtimg1.imgcol,showindex,fptn);
            getCanvas().drawRect(txtimg1.texid, m_rt1, null, 2);
            getCanvas().closeDrawAni();
            long tick = getTickCount();
            if (showindex >= countall - 1 && tick-beginItemTick > playtime*1000)
                setNext();
        }
        if (item != null) {
            item.prepareTex();
            if (item.isTexOk()) {
                item.refreshRect(m_rt);
                fTime = fTime > 1.0f ? 1.0f : fTime;
                float startPos = 0.0f;
                float endPos = 0.15f;
                float maxline = m_rt.width() * (endPos - startPos);
                float x = m_rt.left + m_rt.width() /2 - maxline * 0.5f + maxline * fTime;
                float y = m_rt.top + m_rt.height() /2;
                float fp = 1.0f;
                if (fTime < 0.4f)
                    fp = 1.0f + 0.15f * (0.4f - fTime) / 0.4f;
                float w = m_rt.width() * fp;
                float h = m_rt.height() * fp;
                m_rt1.set(x-w/2,y-h/2,x+w/2,y+h/2);
                float am = 0.0f;
                if (fTime < 0.2f)
                    am = 8.0f + 24.0f * (0.2f - fTime) / 0.2f;
                else if (fTime < 0.4f)
                    am = 8.0f * (0.4f - fTime) / 0.2f;

                if (am > 0.0f)
                    getCanvas().setDrawBlur(am,1);

                drawRect(item,m_rt1,null,1);

                getCanvas().closeDrawBlur();

                if (lastsrc != null && lastsrc != item)
                    if (lastsrc.isTexOk())
                        lastsrc.freeTex();
            }
        }
    }

    /**
     * Fallback for text without character positions: draws the whole item and switches after its
     * time.
     */
    void drawValidXlist(McvImageItem item,TGtRect rt) {
        item.prepareTex();
        if ( item.isTexOk()) {
            m_rt.setWH(left,top,width,height);
            item.refreshRect(m_rt);
            drawRect(item,m_rt,null,1);

            long tick = getTickCount();
            checkNext(item);
            if (lastsrc != null && lastsrc != item)
                if ( lastsrc.isTexOk())
                    lastsrc.freeTex();
        }
    }
	
	/**
	 * Characters drop in three waves 25 frames apart (every third character per wave), each
	 * shrinking from 2.2 times to normal size over 30 frames while fading in; from frame 90 the
	 * whole text is drawn.
	 */
	void drawLuoZi(McvImageItem it, TGtRect rect) {
		if (it == null) {
			return;
		}
		McvTextItem txtit = it.getBindTextItem();
		if (txtit == null) {
			return;
		}
		if (txtit.xlist == null) {
			drawValidXlist(it, rect);
			return;
		}
		it.prepareTex();
		if (!it.isTexOk()) {
			return;
		}
		m_rt.setWH(left, top, width, height);
		it.refreshRect(m_rt);
		float fx = m_rt.left;
		float fy = m_rt.top;
		float ratiox = m_rt.width()/it.tex.imgw;
		float ratioy = m_rt.height()/it.tex.imgh;

		long playCount = getPlayFrameCount();

		if(playCount >= 90){
			drawRect(it, m_rt, null, 1);
			checkNext(it);
		}else{
			int len = txtit.xlist.length;

			// characters appear in three waves, every third one per wave
			for (int cc = 0; cc < 3; cc++) {
				// Example: at frame 40, wave 0 is done, wave 1 is halfway (scale 1.6) and wave 2
				// has not started.
				if (!(playCount >= cc * 25))
					continue;
				for (int ii = 0; ii < len; ii++) {
					if ((ii % 3) != cc)
						continue;
					float par = (int)(playCount - cc * 25) / 30.0f;
					if(par > 1) par = 1;
					float w = txtit.wlist[ii] * ratiox;
					float h = (txtit.cuty2 - txtit.cuty1) * ratioy;
					float scale = 1 + (1 - par) * 1.2f;
					float sw = w * scale;
					float sh = h * scale;
					float sx = fx + txtit.xlist[ii] * ratiox + w/2;
					float sy = fy + txtit.cuty1 * ratioy + h/2;
					m_rt1.setWH(sx - sw/2, sy - sh/2, sw, sh);

					float ux = 1.0f / it.tex.imgw;
					float uy = 1.0f / it.tex.imgh;
					m_suv.setWH(txtit.xlist[ii] * ux,
							txtit.cuty1 * uy,
							txtit.wlist[ii] * ux,
							(txtit.cuty2 - txtit.cuty1) * uy);
					getCanvas().setDrawRectEx(0.1f + par * 0.9f);
					drawRect(it, m_rt1, m_suv, 1);
					getCanvas().closeDrawRectEx();
				}
			}
		}

		if (lastsrc != null && lastsrc != it &&  lastsrc.isTexOk()) {
			lastsrc.freeTex();
		}
	}
	
    /**
     * Queues the next item once the item time (its own playtime or the box default) has passed.
     */
    void checkNext(McvImageItem itm) {
        {
            float ntime = playtime;
            if (itm.playtime > 0) {
                ntime = itm.playtime;
            }
            if ((getTickCount() - this.beginItemTick) > ntime * 1000) {
                setNext();
            }
        }
    }
	/**
	 * Characters drop in one at a time, nstep frames each by speed level; earlier characters are
	 * drawn whole. Example: nstep 10 and frame 35 show three characters and the fourth halfway.
	 */
	void drawLuoZi2(McvImageItem it, TGtRect rect) {
		if (it == null) {
			return;
		}
		McvTextItem txtit = it.getBindTextItem();
		if (txtit == null) {
			return;
		}
		if (txtit.xlist == null) {
			drawValidXlist(it, rect);
			return;
		}
		it.prepareTex();
		if (!it.isTexOk()) {
			return;
		}
		m_rt.setWH(left, top, width, height);
		it.refreshRect(m_rt);
		float fx = m_rt.left;
		float fy = m_rt.top;
		float ratiox = m_rt.width()/it.tex.imgw;
		float ratioy = m_rt.height()/it.tex.imgh;

		long playCount = getPlayFrameCount();

		int nstep = 10;
		if(speedLevel == 1) nstep = 15;
		else if(speedLevel == 3) nstep = 6;
		else if(speedLevel == 4) nstep = 4;
		else if(speedLevel == 5) nstep = 2;
		int timeOffset = (int)(playCount / nstep);
		if(timeOffset >= txtit.xlist.length){
			drawRect(it, m_rt, null, 1);
			checkNext(it);
		}else {
			if(timeOffset >= 1){
				m_rt1.set(m_rt);
				m_rt1.right = m_rt1.left + (txtit.xlist[timeOffset-1] + txtit.wlist[timeOffset-1]) * ratiox;
				m_suv.set(0, 0, 1, 1);
				m_suv.right = m_rt1.width() / m_rt.width();
				drawRect(it, m_rt1, m_suv, 1);
			}

			float par = (int)(playCount % nstep) / (float)nstep;
			if(par > 1) par = 1;
			int ii = timeOffset;
			float w = txtit.wlist[ii] * ratiox;
			float h = (txtit.cuty2 - txtit.cuty1) * ratioy;
			float scale = 1 + (1 - par) * 1.2f;
			float sw = w * scale;
			float sh = h * scale;
			float sx = fx + txtit.xlist[ii] * ratiox + w/2;
			float sy = fy + txtit.cuty1 * ratioy + h/2;
			m_rt1.setWH(sx - sw/2, sy - sh/2, sw, sh);

			float ux = 1.0f / it.tex.imgw;
			float uy = 1.0f / it.tex.imgh;
			m_suv.setWH(txtit.xlist[ii] * ux,
					txtit.cuty1 * uy,
					txtit.wlist[ii] * ux,
					(txtit.cuty2 - txtit.cuty1) * uy);
			getCanvas().setDrawRectEx(0.1f + par * 0.9f);
			drawRect(it, m_rt1, m_suv, 1);
			getCanvas().closeDrawRectEx();
		}

		if (lastsrc != null && lastsrc != it &&  lastsrc.isTexOk()) {
			lastsrc.freeTex();
		}
	}
	
	/**
	 * Draws the first wordNum characters, each through the mask region under it and tinted with
	 * color7 when asked; out-of-range counts draw all, so drawDaGun's 0xffffffff (-1) draws the
	 * whole line.
	 */
	void drawWord(McvImageItem it, TGtRect rect, int wordNum, boolean bColor7) {
		if (it == null || !it.isTexOk()) {
			return;
		}
		McvTextItem txtit = it.getBindTextItem();
		if (txtit == null) {
			return;
		}
		
		if(wordNum < 0 || wordNum > txtit.xlist.length){
			wordNum = txtit.xlist.length;
		}
		if(wordNum <= 0){
			return;
		}
		float fx = rect.left;
		float fy = rect.top;
		float ratiox = rect.width()/it.tex.imgw;
		float ratioy = rect.height()/it.tex.imgh;

		EglRender render = g.getPlayer().getMcvRender();
		
		int ii; 
		for (ii = 0; ii < wordNum; ii++) {
			float w = txtit.wlist[ii] * ratiox;
			float h = (txtit.cuty2 - txtit.cuty1) * ratioy;

			float sw = w;
			float sh = h;
			float sx = fx + txtit.xlist[ii] * ratiox + w/2;
			float sy = fy + txtit.cuty1 * ratioy + h/2;

			int ptAni = speedLevel;
			float addx = 0, addy = 0;


			rt1.setWH(sx - sw/2 + addx, sy - sh/2 + addy, sw, sh);

			float ux = 1.0f / it.tex.imgw;
			float uy = 1.0f / it.tex.imgh;
			m_suv.setWH(txtit.xlist[ii] * ux,
					txtit.cuty1 * uy,
					txtit.wlist[ii] * ux,
					(txtit.cuty2 - txtit.cuty1) * uy);
			if(txtimg1 != null){
				st1.left = (rt1.left - rect.left) / rect.width();
				st1.right = (rt1.right - rect.left) / rect.width();

				st1.top = (rt1.top - rect.top) / rect.height();
				st1.bottom = (rt1.bottom - rect.top) / rect.height();
				getCanvas().setDrawMsk(txtimg1.texid, st1);
			}
			if (bColor7) {
				int color = color7[ii%color7.length];
				render.setDrawMulColor(color);
            }
			drawRect(it, rt1, m_suv, 1);
			getCanvas().closeDrawMsk();
		}
		render.setDrawMulColor(-1);
	}
	/**
	 * 大字
	 */
	void drawDaZi(McvImageItem it, TGtRect rect) {
		if (it == null) {
			return;
		}
		McvTextItem txtit = it.getBindTextItem();
		if (txtit == null) {
			return;
		}
		if (txtit.xlist == null) {
			drawValidXlist(it, rect);
			return;
		}
		it.prepareTex();
		if (!it.isTexOk()) {
			return;
		}
		m_rt.setWH(left, top, width, height);
		it.refreshRect(m_rt);
		float fx = m_rt.left;
		float fy = m_rt.top;
		float ratiox = m_rt.width()/it.tex.imgw;
		float ratioy = m_rt.height()/it.tex.imgh;

		long playCount = getPlayFrameCount();

		int nstep = 10;
		if(speedLevel == 1) nstep = 15;
		else if(speedLevel == 3) nstep = 6;
		else if(speedLevel == 4) nstep = 4;
		else if(speedLevel == 5) nstep = 2;
		int timeOffset = (int)(playCount / nstep);

		if(timeOffset >= txtit.xlist.length){
			drawRect(it, m_rt, null, 1);
			boolean b = getTickCount() - beginItemTick > 5000;
			checkNext(it);
		}else {
			m_rt1.set(m_rt);
			m_rt1.right = m_rt1.left + (txtit.xlist[timeOffset] + txtit.wlist[timeOffset]) * ratiox;
			m_suv.set(0, 0, 1, 1);
			m_suv.right = m_rt1.width() / m_rt.width();
			drawRect(it, m_rt1, m_suv, 1);
		}
		if (lastsrc != null && lastsrc != it &&  lastsrc.isTexOk()) {
			lastsrc.freeTex();
		}
	}

    /**
     * 单字
     */
    void drawDanzi(McvImageItem it, TGtRect rect) {
        if (mAniDanzi != null) {
            mAniDanzi.draw(it, rect);
        }
    }
	
	/**
	 * 音贤
	 */
	void drawYinXian(McvImageItem it, TGtRect rect){
		if (it == null) {
			return;
		}
		McvTextItem txtit = it.getBindTextItem();
		if (txtit == null) {
			return;
		}
		if(txtit.xlist == null || txtit.xlist.length == 0){
			drawValidXlist(it, rect);
			return;
		}
		
		it.prepareTex();
		if (!it.isTexOk()) {
			return;
		}
		m_rt.setWH(left, top, width, height);
		it.refreshRect(m_rt);
		float fx = m_rt.left;
		float fy = m_rt.top;
		float ratiox = m_rt.width()/it.tex.imgw;
		float ratioy = m_rt.height()/it.tex.imgh;

		long playCount = getPlayFrameCount();
		
		// Frames per character by speed level; unknown levels use 10.
		int speed = 10;
		switch(speedLevel){
		case 0:
			speed = 60 * 2;
			break;
		case 1:
			speed = 30 * 2;
			break;
		case 2:
			speed = 30;
			break;
		case 3:
			speed = 15;
			break;
		case 4:
			speed = 5;
			break;
		case 5:
			speed = 10;
			break;
		}
		int nstep = speed;
		int periodPlay = (int)(playCount / nstep);
		float par = (int)(playCount % nstep) / (float)nstep;
		int nFactor = periodPlay % txtit.xlist.length;
		int m = periodPlay / txtit.xlist.length;
		m %= 3;
		if(m == 0){
			// fade in the current character between the shown ones
			int strike = nFactor;
			if(strike > 0){
				m_rt1.set(m_rt);
				m_rt1.right = m_rt1.left +
                        (txtit.xlist[strike]) * ratiox;
				m_suv.set(0, 0, 1, 1);
				m_suv.right = m_rt1.width() / m_rt.width();
				drawRect(it, m_rt1, m_suv, 1);
			}

			strike ++;
			if(strike < txtit.xlist.length){
				m_rt1.set(m_rt);
				m_rt1.left = m_rt.left +
                        (txtit.xlist[strike]) * ratiox;
				m_suv.set(0, 0, 1, 1);
				m_suv.left = 1 - m_rt1.width() / m_rt.width();
				drawRect(it, m_rt1, m_suv, 1);
			}
			strike = nFactor;
			{
				m_rt1.set(m_rt);
				m_rt1.right = m_rt1.left +
                        (txtit.xlist[strike] + txtit.wlist[strike]) * ratiox;
				m_suv.set(0, 0, 1, 1);
				m_suv.right = m_rt1.width() / m_rt.width();
				drawRectAlpha(it, m_rt1, m_suv, 1, par);
			}
		}else if(m == 1){
			int strike = txtit.xlist.length - 1 - nFactor;
			m_rt1.set(m_rt);
			m_rt1.right = m_rt.left + (txtit.xlist[strike] + txtit.wlist[strike]) * ratiox;
			m_suv.set(0, 0, 1, 1);
			m_suv.right = m_rt1.width() / m_rt.width();
			drawRect(it, m_rt1, m_suv, 1);
		}else{
			m_rt1.set(m_rt);
			m_rt1.right = m_rt.left + (txtit.xlist[nFactor] + txtit.wlist[nFactor]) * ratiox;
			m_suv.set(0, 0, 1, 1);
			m_suv.right = m_rt1.width() / m_rt.width();
			drawRect(it, m_rt1, m_suv, 1);
		}
		
		if (lastsrc != null && lastsrc != it &&  lastsrc.isTexOk()) {
			lastsrc.freeTex();
		}
	}

	/**
	 * Queues the next item (not in the editor): with several items, the next one wrapping to 0
	 * with play end; with one item, play end and a restart unless its animation loops.
	 */
	void setNext() {
		if (g.isInEdit()) {
			return;
		}
		if (imglist.size() > 1) {
			nextitemno = curitemno + 1;
			if (nextitemno >= imglist.size()) {
				nextitemno = 0;
				setPlayEnd(true);
			}
		} else {
			boolean looped;
			if (parentObj != null && parentObj.objtype.equals("McTextBox")) {
				looped = TextAni.isLooped(((McvTextBox) parentObj).animode0);
			} else {
				looped = ImageAni.isLoopedItem(animode);
			}
			if (!looped) {
				nextitemno = 0;
			}
			setPlayEnd(true);
		}
		// Each wrap counts a play pass. With tag "hidepass" the box is hidden for hidepass passes
		// after every showpass (default 1) shown passes. Example: hidepass 2 hides passes 1 and 2
		// of every 3.
		if (nextitemno == 0) {
			playpass++;
			String tag = stag;
			if (parentObj != null) {
				tag = parentObj.stag;
			}
			// optional "hidepass"/"showpass" settings toggle visibility per play pass
			if (tag.length() > 0 && tag.contains("hidepass")) {
				int hidePass = UDPHelper.getInt(tag, "hidepass");
				int showPass = UDPHelper.getInt(tag, "showpass");
				if (showPass == 0) {
					showPass = 1;
				}
				if (hidePass > 0) {
					if (playpass % (hidePass + showPass) >= showPass) {
						alpha = 0;
					} else {
						alpha = 1;
					}
				}
			}
		}
	}

	/**
	 * Shows one character at a time in the middle of the box, each for item duration /
	 * FRAME_STEP_TICK / characters frames, then queues the next item. Example: 300 frame steps and
	 * 10 characters give 30 frames each.
	 */
	void drawZhuZi(McvImageItem it, TGtRect rect) {
		if (it == null) {
			return;
		}
		McvTextItem txtit = it.getBindTextItem();
		if (txtit == null) {
			return;
		}
		if (txtit.xlist == null) {
			drawValidXlist(it, rect);
			return;
		}
        if (txtit.xlist.length == 0) {
            return;
        }
		it.prepareTex();
		if (!it.isTexOk()) {
			return;
		}
		m_rt.setWH(left, top, width, height);
		it.refreshRect(m_rt);
		float fx = m_rt.left;
		float fy = m_rt.top;
		float ratioX = m_rt.width()/it.tex.imgw;
		float ratioY = m_rt.height()/it.tex.imgh;

		long interval = it.getItemDuration()/FrameAni.FRAME_STEP_TICK/txtit.xlist.length;

		int n = (int) (getPlayFrameCount() / interval);
		boolean bfinish =false;
		if (n >= txtit.xlist.length){
			n = txtit.xlist.length - 1;
			bfinish = true;
		}
		boolean ischangeColor = isColor7();
		if (n < txtit.xlist.length) {
			float blockW = txtit.wlist[n];
			float x1 = fx + m_rt.width()/2 -blockW/2;
			m_rt1.setWH(x1 * ratioX,
					fy + txtit.cuty1 * ratioY,
					blockW*ratioY,
					(txtit.cuty2 - txtit.cuty1) * ratioY);
			
			float ux = 1.0f / it.tex.imgw;
			float uy = 1.0f / it.tex.imgh;
			
			{
				if (ischangeColor) {
					EglRender render = g.getPlayer().getMcvRender();
					int color = color7[n % color7.length];
					render.setDrawMulColor(color);
				}
			}
			m_suv.setWH(txtit.xlist[n] * ux,
					txtit.cuty1 * uy,
					txtit.wlist[n] * ux,
					(txtit.cuty2 - txtit.cuty1) * uy);
			drawRect(it, m_rt1, m_suv, 1);
            g.getPlayer().getMcvRender().setDrawMulColor(0xffffffff);


		}
		if (bfinish){
			setNext();
		}

		if (lastsrc != null && lastsrc != it &&  lastsrc.isTexOk()) {
			lastsrc.freeTex();
		}
	}

    /**
     * Like drawZhuZi, but each character grows from 0.5 to 4.5 times (or by the text box's "scale"
     * tag) and fades in over the first 30% and out over the last 30% of its time. Example: at 15%
     * the alpha is 0.5.
     */
    void drawZhuZi2(McvImageItem item, TGtRect cliprt)
    {
        if(item==null){return;}

        McvTextBox box = (McvTextBox)parentObj;  //  这里要求box必须有
        McvTextItem textitem = item.getBindTextItem();
        if(textitem==null){return;} //  查无数据

        if(textitem.xlist==null)
        {
            //  没有裁剪数据
            drawValidXlist(item,cliprt);
            return;
        }

        if(textitem.xlist.length==0)
        {
            //  裁剪数据为0也表示不需要画
            return;
        }

        item.prepareTex();
        if(item.isTexOk()==false)
        {
            return;
        }

        m_rt.setWH(left, top, width, height);  //  目标尺寸
        item.refreshRect(m_rt);

        //  当前纹理坐标
        float x = m_rt.left;
        float y = m_rt.top;

        float ratiox = m_rt.width() / (float)item.tex.imgw;
        float ratioy = m_rt.height() / (float)item.tex.imgh;
        final long cframe = getPlayFrameCount();

        int cdur = item.getItemDuration() / FrameAni.FRAME_STEP_TICK / textitem.xlist.length;  //  单字时间
        int curzi = (int)(cframe / cdur);//  当前显示的字索引
        boolean lastdraw = false;
        if(curzi >= textitem.xlist.length)
        {
            //  已经到结束时刻了
            curzi = textitem.xlist.length - 1; //  确保最后1个字还是在的.
            lastdraw = true;
        }

        boolean ischar = isColor7();

        int frame2 = (int)(cframe % cdur);  //  帧剩余
        float ratio2 = (float)frame2 / (float)cdur; //  单字比率

        float scale = 0.5f + ratio2 * 4;
        if(UDPHelper.checkKey(box.stag,"scale")==true){scale = 0.5f + ratio2 * UDPHelper.getFloat(box.stag,"scale");}
        float alpha = 1.0f;
        if(ratio2 < 0.3f)
        {
            alpha = sm.lerp(ratio2,0.0f,0.3f,0.0f,1.0f);
        }
        else if(ratio2 > 0.7f)
        {
            alpha = sm.lerp(ratio2,0.7f,1.0f,1.0f,0.0f);
        }

        alpha *= this.alpha;

        if(curzi < textitem.xlist.length)
        {
            float curx = textitem.xlist[curzi];
            float curwidth = textitem.wlist[curzi];

            //  单字居中显示
            float x1 = x;

            x1 += this.m_rt.width() / 2.0f - curwidth / 2.0f;

            //  最终绘制
            m_rt1.setWH(x1 * ratiox, y + textitem.cuty1 * ratioy, curwidth * ratioy, (textitem.cuty2 - textitem.cuty1) * ratioy);
            m_rt1.scale(scale);

            final float koub = 1.0f / (float)item.tex.imgw;
            final float kouh = 1.0f / (float)item.tex.imgh;
            if(ischar==true)
            {
                g.getPlayer().getMcvRender().setDrawMulColor(color7[curzi % color7.length]);
            }
            m_suv.setWH(curx*koub,textitem.cuty1*kouh,curwidth*koub,(textitem.cuty2 - textitem.cuty1)*kouh);

            drawRectAlpha(item,m_rt1,m_suv,1,alpha);

            g.getPlayer().getMcvRender().setDrawMulColor(0xFFFFFFFF);
        }

        if(lastdraw==true)
        {
            //  本字结束了
            setNext();
        }

        if((lastsrc != null)&&(lastsrc!=item)&&(lastsrc.isTexOk()==true))
        {
            lastsrc.freeTex();//  立即释放
        }
    }

    /**
     * The characters gather over 120 frames: they start spread sideways by 1.8 times around the
     * centre and tilted up or down by item number modulo 3, blurred, then settle into place.
     */
    void drawNingJu(McvImageItem item,TGtRect cliprt) {
        if(item==null){return;}
        McvTextItem textitem = item.getBindTextItem();
        if(textitem==null){return;} //  查无数据

        if(textitem.xlist==null)
        {
            //  没有裁剪数据
            drawValidXlist(item,cliprt);
            return;
        }

        item.prepareTex();
        if(item.isTexOk()==false)
        {
            return;
        }

        m_rt.setWH(left, top, width, height);  //  目标尺寸
        item.refreshRect(m_rt);

        //  当前纹理坐标
        float x = m_rt.left;
        float y = m_rt.top;

        float ratiox = m_rt.width() / (float)item.tex.imgw;
        float ratioy = m_rt.height() / (float)item.tex.imgh;

        final long curframe = getPlayFrameCount();

        if(curframe>=120)
        {
            this.drawRect(item,m_rt,null,1);
            this.checkNext(item);//  播完继续播
        }
        else
        {
            final int len = textitem.xlist.length;
            final float centerx = m_rt.left + m_rt.width() / 2.0f;
            float maxdiffy = item.tex.imgh / 16.0f;
            if(maxdiffy>40){maxdiffy = 40;}

            for (int i = 0; i < len; i++) {
                float curwidth = textitem.wlist[i] * ratiox;
                float curheight = (textitem.cuty2 - textitem.cuty1) * ratioy;
                float curx = x + textitem.xlist[i] * ratiox;//  单字串的左右范围
                float midx = curx + curwidth / 2;
                float cury = y + textitem.cuty1 * ratioy;
                float midy = cury + curheight / 2;

                int curframe2 = (int) curframe;
                final int anidur = 120;
                float anic = (float) curframe2 / anidur;
                if (anic > 1.0f) {
                    anic = 1.0f;
                }

                //  动画阶段：小变大；串变整
                float anic2 = (1.0f - anic);
                float c2 = 1.0f + anic2 * 0.8f;//  ratio

                float diffx = 0;

                //  上下范围
                int cit = curitemno % 3;
                if(cit==1){diffx = 1;}//  往下
                if(cit==2){diffx = -1;}

                float newidffx = (midx - centerx);

                float diffy = diffx * newidffx * 2 / item.tex.imgw * item.tex.imgh;
                diffy = diffy * 0.7f;
                diffy = diffy*(1-anic)*(1-anic);

                m_rt1.setWH((centerx + c2 * newidffx) - curwidth / 2, (midy+diffy) - curheight / 2, curwidth, curheight);
                final float koub = 1.0f / (float) item.tex.imgw;
                final float kouh = 1.0f / (float) item.tex.imgh;

                m_suv.setWH(textitem.xlist[i] * koub, textitem.cuty1 * kouh, textitem.wlist[i] * koub, (textitem.cuty2 - textitem.cuty1) * kouh);

                //  动画进行中做模糊效果
                float maskalpha = maxdiffy * (1-anic);

                this.getCanvas().setDrawBlur(maskalpha,1);
                this.drawRect(item, m_rt1,m_suv, 1);
                this.getCanvas().closeDrawBlur();
            }
        }

        if((lastsrc != null)&&(lastsrc!=item)&&(lastsrc.isTexOk()==true))
        {
            lastsrc.freeTex();//  立即释放
        }
    }

    /**
     * Each character bobs on a sine, at most 1.5 px, with a phase shift along the line; the mask
     * scrolls left at twice the speed level per frame.
     */
    void drawBoLang(McvImageItem item,TGtRect cliprt)
    {
        if(item==null){return;}

        McvTextItem textitem = item.getBindTextItem();
        if(textitem==null){return;} //  查无数据

        if(textitem.xlist==null)
        {
            //  没有裁剪数据
            drawValidXlist(item,cliprt);
            return;
        }

        this.checkNext(item);

        item.prepareTex();
        if(item.isTexOk()==false)
        {
            return;
        }

        m_rt.setWH(left, top, width, height);  //  目标尺寸
        item.refreshRect(m_rt);

        //  当前纹理坐标
        float x = m_rt.left;
        float y = m_rt.top;

        float ratiox = m_rt.width() / (float)item.tex.imgw;
        float ratioy = m_rt.height() / (float)item.tex.imgh;

        long curframe = this.getPlayFrameCount();
        final int circlelen = 10000;
        curframe = curframe % circlelen;

        final int len = textitem.xlist.length;
        for(int i=0;i<len;i++)
        {
            float curwidth = textitem.wlist[i] * ratiox;
            float curheight = (textitem.cuty2 - textitem.cuty1) * ratioy;
            float curx = x + textitem.xlist[i] * ratiox;//  单字串的左右范围
            float midx = curx + curwidth / 2;
            float cury = y + textitem.cuty1 * ratioy;
            float midy = cury + curheight / 2;

            //  动画进度率
            int speedl = this.speedLevel;
            if(speedl==0){speedl = 1;}  //  避免除0

            int curframe2 = (int)curframe;
            final int anidur = 120;
            int anidur2 = anidur/speedl;

            float justh = 2*speedl;  //  图形高度

            float widrate = (len>1 ? i/(float)(len-1) : 0);//  整体X轴持续

            float ratiox2 = widrate * (this.width/(justh*this.height));//  转成帧数量

            float anic = (float)curframe2/(float)anidur2;
            anic += ratiox2;    //  加整体时长

            float biliv = 0.2f+0.3f*this.speedLevel;    //  速度越大扭曲的倾斜越大
            float diffy = m_rt.height()*0.1f*biliv;
            if(diffy > 1.5f){diffy = 1.5f;}//  上限,防止破坏
            float diffy2 = diffy*(float)Math.sin(anic*pi2);

            m_rt1.setWH(midx+0-curwidth/2,midy+diffy2-curheight/2,curwidth,curheight);

            final float koub = 1.0f / (float)item.tex.imgw;
            final float kouh = 1.0f / (float)item.tex.imgh;

            m_suv.setWH(textitem.xlist[i]*koub,textitem.cuty1*kouh,textitem.wlist[i]*koub,(textitem.cuty2 - textitem.cuty1)*kouh);

            if(txtimg1!=null)
            {
                st1.left = (m_rt1.left-m_rt.left)/m_rt.width();
                st1.right = (m_rt1.right-m_rt.left)/m_rt.width();
                st1.top = (m_rt1.top-m_rt.top)/m_rt.height();
                st1.bottom = (m_rt1.bottom-m_rt.top)/m_rt.height();

                float movelen1 = -(float)curframe*justh/txtimg1.imgw;
                st1.move(movelen1,0.0f);

                getCanvas().setDrawMsk(txtimg1.texid,st1);
            }

            this.drawRect(item,m_rt1,m_suv,1);
            this.getCanvas().closeDrawMsk();
        }

        if((lastsrc != null)&&(lastsrc!=item)&&(lastsrc.isTexOk()==true))
        {
            lastsrc.freeTex();//  立即释放
        }
    }

    /**
     * The line slides in one character per 4 frames so the current character sits at 90% of the
     * width, then the wave and jitter weight fades to 0.1 over the next len × 4 frames.
     */
    void drawHuanKuai(McvImageItem item,TGtRect cliprt)
    {
        if(item==null){return;}

        McvTextItem textitem = item.getBindTextItem();
        if(textitem==null){return;} //  查无数据

        if(textitem.xlist==null)
        {
            //  没有裁剪数据
            drawValidXlist(item,cliprt);
            return;
        }

        if(textitem.xlist.length==0)
        {
            //  裁剪数据为0也表示不需要画
            return;
        }

        this.checkNext(item);

        item.prepareTex();
        if(item.isTexOk()==false)
        {
            return;
        }

        m_rt.setWH(left, top, width, height);  //  目标尺寸
        item.refreshRect(m_rt);

        //  当前纹理坐标
        float x = m_rt.left;
        float y = m_rt.top;

        float ratiox = m_rt.width() / (float)item.tex.imgw;
        float ratioy = m_rt.height() / (float)item.tex.imgh;

        final long curframe = getPlayFrameCount();
        float bilialpha = 1.0f;  //  透明度
        float offsetx = 0;
        int drawbase = 4;
        int curframe2 = (int)(curframe/drawbase);
        int len = textitem.xlist.length;
        final float offset2 = m_rt.width() * 0.9f;
        int curidx = (curframe2%len);
        if(curframe2 < len)
        {
            //  动画进行中,计算单字偏移
            offsetx = offset2 - textitem.xlist[curidx];
        }
        else if(curframe2 > len *2)
        {
            bilialpha = 0.1f;
        }
        else
        {
            bilialpha = 1.0f - (float)curframe2/(float)(len*2) *0.9f;
        }

        int speedl = this.speedLevel;
        if(speedl==0){speedl = 1;}

        int circlelen = 60/speedl;  //  循环间隔

        float cic1 = (float)curframe/(float)circlelen;
        for(int i=0;i<len;i++)
        {
            float curwidth = textitem.wlist[i] * ratiox;
            float curheight = (textitem.cuty2 - textitem.cuty1) * ratioy;
            float curx = x + textitem.xlist[i] * ratiox;//  单字串的左右范围
            float cury = y + textitem.cuty1 * ratioy;
            float midx = curx + curwidth / 2;
            float midy = cury + curheight / 2;

            float ddpx = midx-curwidth/2;
            ddpx += offsetx;

            float animaxrate = 0.3f;
            final float animaxresh = this.m_rt.height() * animaxrate;

            float resh2 = animaxresh;

            //  远小近大 卧波
            float resh3 = ((float)Math.sin((ddpx*speedl*1.25f/ width)*pi2));
            if(resh3 < 0){resh3 = 0;}
            resh3 = resh2 * resh3;

            //  最后追加抖动（类似擦黑板）
            float sinrate = 0.2f;//  正弦乘数
            float sinrate2 = 0.2f;
            float jitter = curheight*sinrate * (float)Math.sin((ddpx/width+ sinrate2 * cic1)*pi2);

            m_rt1.setWH(ddpx+jitter*bilialpha,midy+resh3*bilialpha-curheight/2,curwidth,curheight);

            final float koubx = 1.0f / (float)item.tex.imgw;
            final float kouby = 1.0f / (float)item.tex.imgh;

            m_suv.setWH(textitem.xlist[i]*koubx,textitem.cuty1*kouby,textitem.wlist[i]*koubx,(textitem.cuty2 - textitem.cuty1)*kouby);

            if(txtimg1!=null)
            {
                st1.left = (m_rt1.left-m_rt.left)/m_rt.width();
                st1.right = (m_rt1.right-m_rt.left)/m_rt.width();
                st1.top = (m_rt1.top-m_rt.top)/m_rt.height();
                st1.bottom = (m_rt1.bottom-m_rt.top)/m_rt.height();

                float movelen1 = -curframe*(2.0f*speedl)/txtimg1.imgw;
                st1.move(movelen1,0);

                getCanvas().setDrawMsk(txtimg1.texid,st1);
            }

            drawRect(item,m_rt1,m_suv,1);
            this.getCanvas().closeDrawMsk();
        }

        if((lastsrc != null)&&(lastsrc!=item)&&(lastsrc.isTexOk()==true))
        {
            lastsrc.freeTex();//  立即释放
        }
    }
    //  随机游走
    void drawRoma(McvImageItem item)
    {
        if(item==null){return;}

        item.prepareTex();
        if(item.isTexOk()==false)
        {
            return;
        }
        item.refreshRect(m_rt);

        if(tpara==null)
        {
            checkAniPara();
        }

        if(tpara==null)
        {
            return ;
        }

        //  游走时钟
        if(tpara.apara_type==4)
        {
            AniPara.TParaRoma para3 = (AniPara.TParaRoma)tpara;
            if(para3.isParaOk()==false)
            {
                return;
            }

            float speed = para3.speed;
            if(speed == 0){speed = (float)movespeedfps1 / (float)movespeedfps2;}

            //  时钟
            float dt1 = para3.dt;
            if(dt1 == 0){dt1 = 5;}

            if(mRoamOffsetT == -1)
            {
                // A random start offset gives boxes with the same settings different change times.
                mRoamOffsetT = rand((int)(dt1 * 1000));
            }

            long curtick = sa.GetTickCount();
            if((mLastRoamDirTick == 0)||((curtick - mLastRoamDirTick) > (dt1 * 1000)))
            {
                if(mLastRoamDirTick == 0)
                {
                    mLastRoamDirTick = sa.GetTickCount() - mRoamOffsetT;
                }
                else
                {
                    mLastRoamDirTick = curtick;
                }
                //  时钟到
                double rad = sm.a2r(rand(360));
                mRoamDirY = (float) Math.sin(rad);

                //  从当前开始算，
                mRoamDirX = (float) Math.cos(rad);
            }

            float speedx = mRoamDirX * speed; //  帧偏移
            float speedy = mRoamDirY * speed;

            float roma1x;
            float roma1y;
            float roma2x;
            float roma2y;

            if(para3.range==null)
            {
                roma2x = this.getMcv().m_mcvwidth;
                roma2y = this.getMcv().m_mcvheight;
                roma1x = 0;
                roma1y = 0;
            }
            else
            {
                //  说明：描述的矩形
                roma1x = para3.range.left;
                roma1y = para3.range.top;
                roma2x = para3.range.right;
                roma2y = para3.range.bottom;
            }

            //  碰到边界了
            if(this.left + speedx <= roma1x)
            {
                //  碰到左边
                left = roma1x;
                if(mRoamDirX<0){mRoamDirX = mRoamDirX * -1;}
            }
            else if(this.left + this.width + speedx >= roma2x)
            {
                //  碰到右边
                left = roma2x - this.width;
                if(mRoamDirX>0){mRoamDirX = mRoamDirX * -1;}
            }
            else
            {
                left += speedx;
            }

            if(this.top + speedy <= roma1y)
            {
                top = roma1y;
                if(mRoamDirY<0){mRoamDirY = mRoamDirY * -1;}
            }
            else if(this.top + this.height + speedy >= roma2y)
            {
                top = roma2y - this.height;
                if(mRoamDirY>0){mRoamDirY = mRoamDirY * -1;}
            }
            else
            {
                top += speedy;
            }

            m_rt.setWH(left, top, width, height);  //  目标尺寸
            item.refreshRect(m_rt);

            drawRect(item,m_rt,item.suv,blendmode);
        }
    }

    /**
     * Seven-colour text applies when the parent text box uses draw mode 0, colour mode 3 and a
     * white font.
     */
    boolean isColor7()
    {
        //  是否七色
        if((mIsTxtImg == true))
        {
            McvTextBox box = (McvTextBox) this.parentObj;
            if((box.drawmode == 0)&&(box.fontcolorMode == 3)&&(box.fontcolor==0xFFFFFFFF))
            {
                return true;
            }
        }

        return false;
    }
 
    /**
     * 10000-frame cycle split by d = 120 / speed: characters spin and bob until d, whole text
     * until 1.5 d, a scale pulse to 1.3 times peaking at 1.9 d until 2.2 d, then whole text under
     * a scrolling mask. Example: level 2 gives phases at 60, 90, 114 and 132 frames.
     */
    void drawDaGun(McvImageItem src, TGtRect rc) {
        if (src==null) return;
    	McvTextItem txtItem=src.getBindTextItem();
    	if (txtItem==null) return;
    	if (txtItem.xlist==null){
    		drawValidXlist(src,rc);
    		return;
    	}

    	checkNext(src);
        EglRender mcvRender= g.getPlayer().getMcvRender();
        src.prepareTex();
        if (!src.isTexOk()) return;
        m_rt.setWH(left,top,width,height);
        src.refreshRect(m_rt);
        float rleft= m_rt.left;
        float rtop=m_rt.top;
        float rdx=m_rt.width()/ src.tex.imgw;
        float rdy=m_rt.height()/ src.tex.imgh;
        long pos0=getPlayFrameCount();
        pos0%=10000;
        long pos=pos0/10;
        float rx= m_rt.left;
        float rw= m_rt.width();
        float ry= m_rt.top;
        float rh= m_rt.height();

        int speedNum = speedLevel;
        if (speedNum==0) speedNum=1;
        int disappearFrame=120/speedNum;
        int maxScaleFrame=(int)(1.9f*disappearFrame );
        int flyFrame2=(int)(2.2f*disappearFrame );
        int leftFrame=(int)(1.5f*disappearFrame );
        
        int len=txtItem.xlist.length;
        boolean useColor7=isColor7();

        {
        	if (pos0<disappearFrame ){//逐字旋转并上下波动
        		for(int i=0;i<len;i++){
        			float width=txtItem.wlist[i]*rdx;
        			float height=(txtItem.cuty2-txtItem.cuty1)*rdy;
        			float cenx0= txtItem.xlist[i]*rdx+rleft; 
        			float txtWidth=width;
            		float moveX=0;
        			
        			float ty=txtItem.cuty1*rdy+rtop;
        			float txtHeight=height;
            		float moveY0=0;
            		float phase=(len>1?(float)i/(len-1):0)*(this.width/(speedNum*2.0f*this.height));
            		float cycle=(float)pos0/disappearFrame;
        			float moveY=(float)Math.sin((phase+cycle)*pi2)*(m_rt.height()*0.05f);
            		m_rt1.setWH(cenx0+txtWidth/2.0f+ moveX-txtWidth/2,ty+txtHeight/2.0f+moveY0+moveY-txtHeight/2,
            				txtWidth,txtHeight);
            		
                    float duu = 1f/ src.tex.imgw;
                    float dvv=1f/ src.tex.imgh;            		
                    m_suv.setWH(txtItem.xlist[i]*duu,txtItem.cuty1*dvv,
                    		(txtItem.wlist[i])*duu,(txtItem.cuty2-txtItem.cuty1)*dvv);
                    
                    if (useColor7){
	                    mcvRender.setDrawMulColor(color7[i%color7.length]);
                    }
                    
                    float angle= cycle*360f;
            		getCanvas().drawRectAngle(src.tex,m_rt1, m_suv,3,angle,0.5f,0.5f,m_rt1.centerX(),m_rt1.centerY(),alpha);
                    getCanvas().closeDrawMsk();
        		}
                mcvRender.setDrawMulColor(0xffffffff);
        	}else if (pos0<leftFrame){
        		if (useColor7){
	                drawWord(src, m_rt, 0xffffffff,true );
        		}else{
	            	drawRect(src,m_rt,null,1);
        		}
        	}else if (pos0<flyFrame2){//作翻动
            		for(int i=0;i<len;i++){
            			float width=txtItem.wlist[i]*rdx;
            			float height=(txtItem.cuty2-txtItem.cuty1)*rdy;
            			float cenx0= txtItem.xlist[i]*rdx+rleft; 
            			float ty=txtItem.cuty1*rdy+rtop;
                		float cenx=cenx0+width/2.0f;
                		float ceny=ty+height/2.0f;
                		float m_scale;
	                	 //作缩放的
	                	if (pos0<maxScaleFrame){
	                		 m_scale =(pos0-leftFrame)*0.3f/(maxScaleFrame-leftFrame )+1;
	                	}else{
	                		 m_scale =(1-(float)(pos0-maxScaleFrame)/(flyFrame2-maxScaleFrame ))*0.3f+1;
	                	}
                		width*=m_scale;
                		height*=m_scale;
            			m_rt1.setWH(cenx-width/2.0f,ceny-height/2.0f,width,height);
                		
                        float duu = 1f/ src.tex.imgw;
                        float dvv=1f/ src.tex.imgh;  
                        if (useColor7){
	                    mcvRender.setDrawMulColor(color7[i%color7.length]);
                        }
                        m_suv.setWH(txtItem.xlist[i]*duu,txtItem.cuty1*dvv,
                        		(txtItem.wlist[i])*duu,(txtItem.cuty2-txtItem.cuty1)*dvv);
                    	drawRect(src,m_rt1,m_suv,1);
            		}
                    mcvRender.setDrawMulColor(0xffffffff);
        	}else{
        		if (useColor7){
	                drawWord(src, m_rt, 0xffffffff,true );
        		}else{
	        		if (txtimg1 != null) {
	                    st1.set(0, 0, 1, 1);
	                    float xdx0=-(float)pos0*(speedNum*2.0f)/txtimg1.imgw;
	                    st1.move(xdx0, 0);
	                    getCanvas().setDrawMsk(txtimg1.texid,st1);
	        		}
	                drawRect(src,m_rt,null,1);
        		}
        		getCanvas().closeDrawMsk();
        	}
    	}
        
        if (lastsrc!=null&&lastsrc!=src){
        	if (lastsrc.isTexOk()) lastsrc.freeTex();
        }
    }
    //二人转
    void drawErRenZhuan(McvImageItem src, TGtRect rc) {
        if (src==null) return;
    	McvTextItem txtItem=src.getBindTextItem();
    	if (txtItem==null) return;
    	if(txtItem.xlist==null){
    		drawValidXlist(src,rc);
    		return;
    	}
    	if (txtItem.xlist.length==0) return;
    	checkNext(src);
        src.prepareTex();
        if (!src.isTexOk()) return;
        m_rt.setWH(left,top,width,height);
        src.refreshRect(m_rt);
        float rleft= m_rt.left;
        float rtop=m_rt.top;
        float rdx=m_rt.width()/ src.tex.imgw;
        float rdy=m_rt.height()/ src.tex.imgh;

        long pos=getPlayFrameCount();
        int textCount=(int)(pos/4);
        textCount%=txtItem.xlist.length;
        
        int speedNum = speedLevel;
        if (speedNum==0) speedNum=1;
        int disappearFrame=120/speedNum;  
    	int len=txtItem.xlist.length;
        {
        	if (pos< disappearFrame ){//正常演示
        		for(int i=0;i<len;i++){
        			float width=txtItem.wlist[i]*rdx;
        			float height=(txtItem.cuty2-txtItem.cuty1)*rdy;
        			float cenx0= txtItem.xlist[i]*rdx+rleft; 
        			float cenx=cenx0+width/2.0f;
        			float ty=txtItem.cuty1*rdy+rtop;
        			float ceny=ty+height/2.0f;
        			ceny-=height/2;
                	float cirleCount=pos/(float)disappearFrame;
                	//宽度随旋转缩放，中心不变
                	width=(float)(width*Math.cos(cirleCount*pi2));
            		m_rt1.setWH(cenx-width/2.0f,ceny,width,height);
                    float duu = 1f/ src.tex.imgw;
                    float dvv=1f/ src.tex.imgh;  
                    m_suv.setWH(txtItem.xlist[i]*duu,txtItem.cuty1*dvv,
                    		(txtItem.wlist[i])*duu,(txtItem.cuty2-txtItem.cuty1)*dvv);
            		//出现文字
                    if (txtimg1 != null) {
                        st1.left=(m_rt1.left-m_rt.left)/ m_rt.width();
                        st1.right=(m_rt1.right-m_rt.left)/ m_rt.width();
                        st1.top=(m_rt1.top-m_rt.top)/ m_rt.height();
                        st1.bottom=(m_rt1.bottom-m_rt.top)/ m_rt.height();
                        float xdx0=-(float)pos*(speedNum*2.0f)/txtimg1.imgw;
                        st1.move(xdx0, 0);
                        getCanvas().setDrawMsk(txtimg1.texid,st1);
                    }
                    drawRect(src,m_rt1,m_suv,1);
                    getCanvas().closeDrawMsk();
        		}
        		 
        	}else{//整体绘制，第三段整体翻转一圈
                m_rt1.set(m_rt);
                if (pos>disappearFrame*2&&pos<disappearFrame*3){
                	float rightFrame=(float)(pos-disappearFrame*2)/(disappearFrame*3-disappearFrame*2);
                	float flipw=(float)( m_rt.width() * Math.cos(rightFrame*pi2));
                	m_rt1.setWH(m_rt.left+m_rt.width()/2-flipw/2f,m_rt.top,flipw,m_rt.height());
                }

           		//出现文字
                if (txtimg1 != null) {
                    st1.set(0, 0, 1, 1);
                    float xdx0=-(float)pos*(speedNum*2.0f)/txtimg1.imgw;
                    st1.move(xdx0, 0);
                    getCanvas().setDrawMsk(txtimg1.texid,st1);
                }
               drawRect(src,m_rt1,null,3);
               getCanvas().closeDrawMsk();
        	}
    	}
        
        if (lastsrc!=null&&lastsrc!=src){
       	if (lastsrc.isTexOk()) lastsrc.freeTex();
        }
    }
    
    /**
     * Runs five 240-frame stages in turn (plain masked text, then four effects), restarting the
     * item counters at each stage and changing item after the last stage.
     */
    void drawKuaiLeZuHe(McvImageItem src,TGtRect rc){
    	int oldnextitemno=nextitemno;
    	if (mStateZuHeBeginFrameNo==0) mStateZuHeBeginFrameNo=beginItemFrameNo;
    	switch(mStateZuHe1){
    	case 0:{

            if (txtimg1 != null) {
                long pos0=getPlayFrameCount();
                int speedNum = speedLevel;
                if (speedNum==0) speedNum=1;
                st1.set(0, 0, 1, 1);
                float xdx0=-(float)pos0*(speedNum*2.0f)/txtimg1.imgw;
                st1.move(xdx0, 0);
                getCanvas().setDrawMsk(txtimg1.texid,st1);
            }
            drawRect(src,m_rt,null,3);
            getCanvas().closeDrawMsk();
        	break;
    	}
    	case 1:drawBoLang(src,rc); break;
    	case 2:drawHuanKuai(src,rc); break;
    	case 3:drawDaGun(src,rc); break;
    	case 4:drawErRenZhuan(src,rc); break;
    	}
    	// The sub-effects may queue items through checkNext; that is undone so only this method
    	// switches items.
    	nextitemno=oldnextitemno;
    	
    	long pos0=g.getFrameNo();
    	if (pos0-mStateZuHeBeginFrameNo>240){
    		mStateZuHeBeginFrameNo=g.getFrameNo();
    		beginItemFrameNo=g.getFrameNo();
    		beginItemTick =getTickCount();
    		isNeedResetBeginFrameNo=true;
    		mStateZuHe1++;
            sa.ps("[%d]zuhe state: %d",Long.valueOf(g.getFrameNo()),Integer.valueOf(mStateZuHe1));
    		if (mStateZuHe1>4){
    			mStateZuHe1=0;
    			if(imglist.size()>1){
    				nextitemno=curitemno+1;
    				if (nextitemno>=imglist.size()){
    					nextitemno=0;
    					this.setPlayEnd(true);
    				}
    			}else{
    				this.setPlayEnd(true);
    			}
    		}
    	}

    }
    
	@Override
	public long getPosition() {
		return position;
	}

	public int getSpeedLevel() {
		return this.speedLevel;
	}

	/**
	 * Speed in pixels per frame = scale × level speed, stored ×100 over 100. Example: level 3 at
	 * scale 1 gives 200/100 = 2 px per frame.
	 */
	public void setSpeedLevel(int level,float fAniScale) {
		this.speedLevel=level;
        this.movespeedfps1 = (int) (fAniScale * getSpeedFpsByLv(level)*100f); // 速度放大是多少
        this.movespeedfps2 = 100;
	}

	public void setBackcolor(int color) {
		this.backcolor=color;
	}
	public void setBackmode(int mode) {
		this.backmode=mode;
	}
	/**
	 * Stops, releases every resource, removes all items and resets the source offsets and scale.
	 */
	public void Clear() {
		this.stop();
		this.release();
        curitemno = -1;
        if (imglist!=null){
        	System.out.println("d9: pic Clear!");
        	imglist.clear();
        }
        m_srcscale=1f;
        
        m_srcdx=0;
        m_srcdy=0;
	}

    /**
     * Draws each frame animation: either its own drawing object, or this box after updating
     * position and state from it, with the face id and animation set only while draw1 runs.
     */
    public void drawFrameAni() {
    	for (int aniidx = 0; aniidx < this.anilist.size(); aniidx++) {
        	FrameAni objani = this.anilist.get(aniidx);
            objani.settime(getPage().getCurTick());
            if (objani.drawobj != null) {
                objani.drawobj.drawani(objani);
            } else {
            	if (!getMcv().isLockAniUpdate()){
                	// Updating is synchronized on this box like setFrameAni, so the list is not
                	// replaced during an update.
                	synchronized(this){
                    	updateFrameAni(objani);
                	}
            	}
            	mIsAniHide=objani.mIsAniHide;
            	if (!objani.mIsAniHide){
	                if (objani.id == 20 && objani.curframeidx == 0)
	                    sa.brk();
	                this.mAniFaceId = objani.faceid;
	                mFrameAni=objani;

	            	this.draw1();
	
	            	this.mAniFaceId= 0;
	                mFrameAni=null;															
                }
            }
        }
    	this.ani_lastframecount2=this.ani_framecount2;
    	
        freeUnused();
    	
    }
    

	/**
	 * Applies the current frame of ani to the box: offset, position and size by position mode, cut
	 * rectangle, angle, alpha, UV, text parameters, ring settings, then mode and colours.
	 */
	@Override
	public void updateFrameAni(FrameAni ani) {
        if (ani.frametype==3) {
        	updateFrameAni3(ani);
        	return;
        }

        this.mIsScaleByAni=false;
    	ani.mIsAniHide=false;
    	if (ani.id==9){
    		sa.brk();
    	}

        if (ani != null) {
            this.mAniOffsetX=0;
            this.mAniOffsetY=0;
            // 所属容器的偏移量
            float ax0 = 0;
            float ay0 = 0;
            // A face given by the animation adds that face's rectangle position to the offsets.
            if (this.faceid == 0 && ani.faceid > 0) {
                TGtRect mcvRect;
	            if (McvPlayer.mMcBoxMgr.model_mcv !=null
	            		&& (mcvRect = g.getMcBoxMgr().getMcvRect(ani.faceid)) != null){
                    ax0 = mcvRect.left;
                    ay0 = mcvRect.top;
                }
            }
            float ax;
            float ay;
            if (ani.anigroup != null) {
                ax = ax0 + ani.anigroup.dx;
                ay = ani.anigroup.dy;
            } else {
                ax = ax0 + ani.dx;
                ay = ani.dy;
            }
            ay = ay0 + ay;
            this.mAniOffsetX=ax;
            this.mAniOffsetY=ay;

            McvImageFrame frame = ani.getCurFrame();
            if (frame != null && ani.isFrameOk!=0) {
            	if (frame.visible){
            		sa.brk();
            	}

                boolean doOffset;
                // Position mode 1 places the top-left at the frame position; mode 2 centres on it;
                // scale alone resizes about the current centre; mode 0 restores the original
                // layout; other modes keep the position.
                if (ani.getAniPos() == 1) {
                    float left = this.getParentLeft() + frame.left;
                    float top = this.getParentTop() + frame.top;
                    float width = frame.width != 0 ? (frame.width) : this.width;
                    float height = frame.height != 0 ? (frame.height) : this.height;
                    if (ani.IsAniScale()) {
                        width = frame.scalex * ani.getWidth0();
                        height = frame.scaley * ani.getHeight0();
                    }
                    if (left != this.left || top != this.top || width != this.width || height != this.height) {
                        this.left = left;
                        this.top = top;
                        if (ani.isAniSize) {
                            this.width = width;
                            this.height = height;
                        }
                    }
                    doOffset=true;
                } else if (ani.getAniPos() == 2) {// 2=中点
                    float pleft = this.getParentLeft() + frame.x;
                    float ptop = this.getParentTop() + frame.y;
                    float width = frame.width != 0 ? (frame.width) : this.width;
                    float height = frame.height != 0 ? (frame.height) : this.height;
                    if (ani.IsAniScale()) {
                        width = frame.scalex * ani.getWidth0();
                        height = frame.scaley * ani.getHeight0();
                    }

                    float left = pleft - width / 2;
                    float top = ptop - height / 2;
                    if (left != this.left || top != this.top || width != this.width || height != this.height) {
                        this.left = left;
                        this.top = top;
                        this.width = width;
                        this.height = height;
                    }
                    doOffset=true;
                } else if (ani.IsAniScale()) {// 默认居中缩放
                    float pleft = this.left + this.width / 2;
                    float ptop = this.top + this.height / 2;
                    this.width = frame.scalex * ani.getWidth0();
                    this.height = frame.scaley * ani.getHeight0();
                    this.left = pleft - this.width / 2;
                    this.top = ptop - this.height / 2;
                    doOffset=true;
                } else if (ani.getAniPos() != 0) {
                    doOffset=false;
                } else {
                	if (this.parentObj != null) {
                        this.left = this.parentObj.getParentLeft() + this.parentObj.left0;
                        this.top = this.parentObj.getParentTop() + this.parentObj.top0;
                        this.width = this.parentObj.width0;
                        this.height = this.parentObj.height0;
                	} else {
                        this.left = this.getParentLeft() + left0;
                        this.top = this.getParentTop() + top0;
                        this.width = width0;
                        this.height = height0;
                	}
                    doOffset=true;
                }

                // 如果有偏移值，则加上
                if (doOffset) {
                    this.mIsScaleByAni=true;
                    this.left += ax;
                    this.top += ay;
                } else if (ax != 0 || ay != 0) {
                    if (this.parentObj != null) {
                        this.left = this.parentObj.left0 + ax;
                        this.top = this.parentObj.top0 + ay;
                    } else {
                        this.left = this.getParentLeft() + left0 + ax;
                        this.top = this.getParentTop() + top0 + ay;
                    }
                }
                this.left += ani.dleft;
                this.top += ani.dtop;

                if (this.mLastAniRect==null){
        			this.mLastAniRect=new TGtRect();
                }
                this.mLastAniRect.setWH(this.left,this.top, this.width, this.height);

                // In the editor the parent follows the animated rectangle so its frame matches
                // what is drawn.
                if (doOffset && g.isInEdit() && this.parentObj != null) {//还原到范围容器
                    this.parentObj.left = this.left;
                    this.parentObj.top = this.top;
                    this.parentObj.width = this.width;
                    this.parentObj.height = this.height;
                    this.parentObj.refreshClientRect();
                }
                if (frame.cutrect != null) {
                    this.setCutRect(frame.cutrect,this.getParentLeft()+ax,this.getParentTop()+ay);
                } else if (ani.cutrect != null) {
                    this.setCutRect(ani.cutrect,this.getParentLeft()+ax,this.getParentTop()+ay);
                }
                
                if (ani.IsAniRot()) {
                    this.angle = frame.angle;
                    this.angledir = frame.angledir;
                    if (g.isInEdit()) {
                        if (this.parentObj!=null) this.parentObj.angle=this.angle;
                    }

                } else {
                    this.angle = this.getAngle0();
                }
                if (ani.IsAlpha()) {
                    this.alpha = frame.alpha;
                    if (g.isInEdit()) {
                        if (this.parentObj != null) this.parentObj.alpha=this.alpha;
                    }
                }
                if (ani.IsSUV()) {
                    this.mAniSuv=frame.suv;
                }else{
                	mAniSuv=null;
                }
                // A parameter action on a frame copies its parameters into the parent text box and
                // marks it for redraw.
                if ((frame.tpara != null)&& (frame.action == McvImageFrame.DrawAction.daAniPara)
                		&& this.parentObj != null && (this.parentObj.objtype.equals("McTextBox"))) {
                    McvTextBox parentObj = (McvTextBox) this.parentObj;
                    if (parentObj.tpara == null)
                        parentObj.tpara = AniPara.newPara(frame.tpara);
                    else
                        parentObj.tpara.assign(frame.tpara);
                    parentObj.aniParaMode = 1;
                    parentObj.setNeedRefresh(true);
                }
                
                if (frame.ring != -1) {
                	ring=frame.ring;
                	ringtag=frame.ringtag;
                }
                if (frame.isPosUV) {
                	ringPosMode=1;
                	rx=frame.rx;
                	ry=frame.ry;
                }else{
                	ringPosMode=0;
                }

                updateAniAtFrame(ani,frame);
            } else {
                ani.mIsAniHide = true;
            }
        }
    }

    /**
     * Changes the animation mode from the frame's object animation, once per frame index or pass,
     * then applies colour and size animations and visibility.
     */
    void updateAniAtFrame(FrameAni ani, McvImageFrame frame) {
        int atype = frame.objani.atype;
        int found = 0;
        if (atype != McvImageFrame.ATYPE_NULL) {
            // only react once per frame change or new pass
            if (mLastObjAniFrameIndex != frame.parent.getCurFrameIndex()
                    || mLastObjAniPassCount != frame.parent.getPassCount()) {
                if (frame.objani.atype == McvImageFrame.ATYPE_IMGANI) {
                    ImageAni.AniMode mode = ImageAni.AniMode.aniNull;
                    if (frame.objani.aid > 0) {
                        // Ids are stored plus one (see copyToFrame), so 0 means no id and the name
                        // is used instead.
                        mode = ImageAni.getAniModeById(frame.objani.aid - 1);
                        found = 1;
                    } else if (frame.objani.aname.length() > 0) {
                        mode = ImageAni.getAniModeByNameCN(frame.objani.aname);
                        found = 1;
                    }
                    // The mode is only restarted when it or its parameters actually change, so a
                    // running transition is not reset on every frame.
                    if (found != 0 && (mode != this.animode || !sa.equal(spara, frame.objani.apara))) {
                        this.mIsObjAni = true;
                        mLastObjAniFrameIndex = frame.parent.getCurFrameIndex();
                        mLastObjAniPassCount = frame.parent.getPassCount();
                        mLastObjAniBeginTick = frame.tick + ani.getBeginTick();
                        this.animode = mode;
                        spara = frame.objani.apara;
                        beforeAni(mode);
                    }
                } else if (frame.objani.atype == McvImageFrame.ATYPE_TXTANI && this.parentObj != null
                        && this.parentObj.objtype.equals("McTextBox")) {
                    McvTextBox textBox = (McvTextBox) this.parentObj;
                    TextAni.AniMode txtMode = TextAni.AniMode.aniTxtNull;
                    int txtFound;
                    if (frame.objani.aid > 0) {
                        txtMode = TextAni.getAniModeById(frame.objani.aid - 1);
                        txtFound = 1;
                    } else if (frame.objani.aname.length() <= 0) {
                        txtFound = 0;
                    } else {
                        txtMode = TextAni.getAniModeByNameCN(frame.objani.aname);
                        txtFound = 1;
                    }
                    ImageAni.AniMode curMode = this.animode;
                    if (txtFound != 0 && (txtMode != textBox.animode || frame.isNeedSetAni)) {
                        sa.ps("ani set[%s] animode=%s ", textBox.Name, textBox.animode.toString());
                        boolean wasMoveX = textBox.IsAniMoveX();
                        boolean needCutTxtImage = TextAni.isNeedCutTxtImage(textBox.animode);
                        textBox.animode = txtMode;
                        // A change in horizontal movement or in the need to cut the text image
                        // makes the text box redraw its image.
                        if (textBox.IsAniMoveX() != wasMoveX
                                || TextAni.isNeedCutTxtImage(textBox.animode) != needCutTxtImage) {
                            textBox.setNeedRefresh(true);
                        }
                        textBox.setSpeedLevel(frame.objani.speedlv);
                        textBox.setImgAni(txtMode, this, "", "", frame.objani.apara, frame);
                        beforeAni(this.animode);
                        this.mIsObjAni = true;
                        mLastObjAniFrameIndex = frame.parent.getCurFrameIndex();
                        mLastObjAniPassCount = frame.parent.getPassCount();
                        mLastObjAniBeginTick = frame.tick + ani.getBeginTick();
                        sa.ps("-- set ani::%s, tick0=%d ", txtMode.name(), Integer.valueOf(ani.getTick0(frame.tick)));
                    }
                }
            }
        } else {
            boolean mIsObjAni = this.mIsObjAni;
            this.mIsObjAni = false;
        }
        if (ani.IsAniFontColor() || ani.IsAniBackColor() || ani.IsAniFontSize() || ani.isAniExtColor()) {
            if (this.parentObj != null && this.parentObj.objtype.equals("McTextBox")) {
                McvTextBox textBox = (McvTextBox) this.parentObj;
                if (ani.IsAniFontColor()) {
                    textBox.setFontColor(frame.fontcolor.getColor());
                }
                if (ani.IsAniBackColor()) {
                    textBox.setBackColor(frame.backcolor.getColor());
                    textBox.setBackmode(frame.backcolor.a == 1.0 ? 2 : 1);
                }
                if (ani.isAniExtColor()) {
                    textBox.setStrokecolor(frame.strokecolor.getColor());
                    textBox.setShadowcolor(frame.shadowcolor.getColor());
                    textBox.setLightcolor(frame.lightcolor.getColor());
                }
                if (ani.IsAniFontSize()) {
                    textBox.setFontSize(frame.fontsize);
                    textBox.setFontStep(frame.fontstep);
                    textBox.setLineStep(frame.linestep);
                }
                if (ani.IsAniRot()) {
                    textBox.angle = angle;
                }
            } else {
                if (ani.IsAniFontColor()) {
                    forecolor = frame.fontcolor.getColor();
                }
                if (ani.IsAniBackColor()) {
                    backcolor = frame.backcolor.getColor();
                }
            }
        }
        // isFrameOk 2 hides the box; otherwise the frame's visible flag decides.
        if (ani.isFrameOk == 2) {
            ani.mIsAniHide = true;
        } else {
            ani.mIsAniHide = !frame.visible;
        }
    }

    /**
     * 3D frame animation: sets position, scale, one-shot uniform size and rotation from the frame,
     * then adds path movement on top.
     */
    public void updateFrameAni3(FrameAni ani) {
        if (ani == null) {
            return;
        }
        if (ani.frametype != 3) {
            return;
        }
        Mcv3DFrame curFrame = (Mcv3DFrame) ani.getCurFrame();
        if (curFrame != null && ani.isFrameOk != 0) {
            if (curFrame.visible) {
                sa.brk();
            }
            ani.mIsAniHide = !curFrame.visible;
            int rotSet = 0;
            mIsAniPos = false;
            int posSet;
            if (ani.isMove3D()) {
                mIsAniPos = true;
                if (ani.isPos3()) {
                    mPos.set(curFrame.pos);
                    mPos.y += ani.dy;
                    posSet = 1;
                } else {
                    posSet = 0;
                }
                if (ani.isScale3()) {
                    mScale.set(curFrame.scale);
                }
                if (ani.isMsize()) {
                    mIsAniMsize = true;
                    mAniMsize = curFrame.scalex;
                } else {
                    mIsAniMsize = false;
                }
                if (ani.isRot3()) {
                    mRot.set(curFrame.rot);
                    rotSet = 1;
                }
            } else {
                posSet = 0;
            }
            // movement along a path is added on top of the frame's own position/rotation
            if (curFrame.mPath != null) {
                sm.beginGetP();
                TGtPos p = sm.getP();
                TGtPos p1 = sm.getP();
                // The path position is added to a frame position when one was set, otherwise it
                // becomes the position.
                float progress = curFrame.path_progress + path_u0;
                if (curFrame.mPath.getPosByProgress(progress, p)) {
                    if (posSet != 0) {
                        mPos.add(p);
                    } else {
                        mPos.set(p);
                        mIsAniPos = true;
                    }
                }
                // With path_binddir 1 the box turns about Y to face along the path.
                if (curFrame.path_binddir == 1) {
                    TGtPos p2 = sm.getP();
                    curFrame.mPath.getDirT(progress, p2);
                    p1.set(0.0F, sm.calcAngle(p2.z, p2.x), 0.0F);
                    if (rotSet != 0) {
                        mRot.add(p1);
                    } else {
                        mRot.set(p1);
                        mIsAniPos = true;
                    }
                }
                sm.endGetP();
            }
            updateAniAtFrame(ani, curFrame);
            return;
        }
        ani.mIsAniHide = true;
    }

    @Override
    public void clearFrameAni() {
        if (anilist != null) {
            releaseAni(anilist);
            anilist.clear();
        }
    }

    /**
     * Releases frame bitmaps for each animation in the list.
     */
    public void releaseAni(ArrayList<FrameAni> list) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            releaseAni(list.get(i));
        }
    }

    /**
     * Recycles and clears each frame's bitmap unless the bitmap belongs to the shared pool.
     */
    public void releaseAni(FrameAni ani) {
        if (ani == null) {
            return;
        }
        for (int i = 0; i < ani.getFrameCount(); i++) {
            McvImageFrame frame = ani.getFrame(i);
            if (frame.bmp != null) {
                // bitmaps owned by the shared pool must not be recycled here
                if (McvPlayer.getBmpPool() != null && McvPlayer.getTagPool().FindTag(frame.bmp) != null) {
                    return;
                }
                if (!frame.bmp.isRecycled()) {
                    frame.bmp.recycle();
                }
                frame.bmp = null;
            }
        }
    }

    @Override
    public void setFrameAni(ArrayList<FrameAni> list) {
        if (getMcv() != null) {
            setFrameAni(list, getMcv().getDir());
        } else {
            setFrameAni(list, "");
        }
    }

    /**
     * Replaces the animation list under the same lock used by updates and checks its frames
     * against directory s.
     */
    public void setFrameAni(ArrayList<FrameAni> anilist, String s) {
        synchronized (this) {
            this.anilist = anilist;
            checkFrameAni(s);
            return;
        }
    }

    public void setSplitPage(boolean mIsSplitPage, int pageTimeMs) {
        this.mIsSplitPage = mIsSplitPage;
        this.pageTimeMs = pageTimeMs;
    }

    public void AddBindTextBox(McvTextBox box) {
        bindTextBox.add(box);
    }

    public void setBindAni(ArrayList<FrameAni> bindAni) {
        this.bindAni = bindAni;
    }

    /**
     * Reloads item files from the data source when it has new data: "loop" in the source's second
     * parameter gives one item per key, each with "playtime" seconds (default 5); otherwise a
     * single value fills item 0.
     */
    @Override
    public void updateDatasource() {
        if (this.datasource == null) {
            return;
        }
        if (this.datasource.isDataOk() && this.datasource.mLastUpdateTick != mLastUpdateDataTick) {
            mLastUpdateDataTick = this.datasource.mLastUpdateTick;
            String dataname;
            if (this.dataname != null && this.dataname.length() != 0) {
                dataname = this.dataname;
            } else {
                dataname = Name;
            }
            int loop = UDPHelper.getInt(this.datasource.mPara2, "loop");
            int loopPlaytime = UDPHelper.getInt(this.datasource.mPara2, "playtime");
            int itemNo = 0;
            if (loop > 0) {
                if (playtime != loopPlaytime) {
                    playtime = loopPlaytime == 0 ? 5 : loopPlaytime;
                }
                // A changed item count rebuilds the list from scratch.
                if (imglist.size() != loop) {
                    Clear();
                    for (int k = 0; k < loop; k++) {
                        newItem();
                    }
                }
                int keyNo;
                // Keys are numbered from 1, so items 0..loop-1 read keys 1..loop.
                for (; itemNo < loop; itemNo = keyNo) {
                    McvDataSource datasource = this.datasource;
                    keyNo = itemNo + 1;
                    datasource.beginKeyNo(keyNo);
                    String value = this.datasource.getString(dataname);
                    if (value != null) {
                        setInfoImg(value, itemNo);
                    }
                    this.datasource.endKeyNo();
                }
            } else {
                String s = this.datasource.get(dataname);
                if (s != null) {
                    setInfoImg(s, 0);
                }
            }
        }
    }

    /**
     * Sets item i's file from a data value, adding an item when the box is empty; an unchanged
     * file name keeps the loaded texture.
     */
    void setInfoImg(String s, int i) {
        if (imglist.size() == 0) {
            newItem();
        }
        if (imglist.get(i).file.equals(s)) {
            return;
        }
        imglist.get(i).setImgFile(s);
        imglist.get(i).setNeedRefreshTex();
    }

    @Override
    public void copyFrom(McvObj obj) {
        super.copyFrom(obj);
        McvImageBox box = (McvImageBox) obj;
        playtime = box.playtime;
        animode = box.animode;
        fadetime = box.fadetime;
        scaletype = box.scaletype;
        speedLevel = box.speedLevel;
        blendmode = box.blendmode;
        imgborder = box.imgborder;
        imgmask = box.imgmask;
        alpha = box.alpha;
        angle = box.angle;
        backcolor = box.backcolor;
        backmode = box.backmode;
        repeatMode = box.repeatMode;
        repeatPlayCount = box.repeatPlayCount;
        repeatDelayTime = box.repeatDelayTime;
        repeatInvisible = box.repeatInvisible;
        packcount = box.packcount;
        editmode = box.editmode;
        ring = box.ring;
        ringoffset = box.ringoffset;
        ringstep = box.ringstep;
        imglist.clear();
        for (int i = 0; i < box.imglist.size(); i++) {
            McvImageItem item = box.imglist.get(i);
            McvImageItem copy = new McvImageItem(this, imglist.size());
            copy.file = item.file;
            copy.destName = item.destName;
            copy.zoom = item.zoom;
            copy.imgw = item.imgw;
            copy.imgh = item.imgh;
            // A PNG item makes the box transparent and switches blend mode 0 to 1.
            if (copy.file.endsWith(".png")) {
                IsTransparent = true;
                if (blendmode == 0) {
                    blendmode = 1;
                }
            }
            copy.imgrow = item.imgrow;
            copy.imglen = item.imglen;
            copy.imgrowheight = item.imgrowheight;
            imglist.add(copy);
        }
    }

    /**
     * Works out whether the item animates: the parent text box's text animation, else any image
     * mode other than aniNull.
     */
    public void checkAniNull() {
        if (parentObj != null && parentObj.objtype.equals("McTextBox")) {
            mIsAni = ((McvTextBox) parentObj).isTxtAni();
            return;
        }
        mIsAni = animode != ImageAni.AniMode.aniNull;
    }

    @Override
    public boolean drawani(FrameAni mFrameAni) {
        boolean drawn = false;
        if (mFrameAni == null) {
            return false;
        }
        int savedFaceId = this.mAniFaceId;
        this.mAniFaceId = mFrameAni.faceid;
        if (!getMcv().isLockAniUpdate()) {
            synchronized (this) {
                updateFrameAni(mFrameAni);
            }
        }
        mIsAniHide = mFrameAni.mIsAniHide;
        if (!mFrameAni.mIsAniHide) {
            // draw with the given animation, then restore the previous one
            FrameAni savedFrameAni = this.mFrameAni;
            this.mFrameAni = mFrameAni;
            if (!isOutMsk()) {
                draw1();
                drawBorder();
            }
            this.mFrameAni = savedFrameAni;
            drawn = true;
        }
        this.mAniFaceId = savedFaceId;
        freeUnused();
        return drawn;
    }

    @Override
    public void drawBorder() {
        // The border alpha is scaled by the box alpha; aniYaoHuang draws it around lastRect, which
        // moves with the sway.
        if (borderWidth != 0.0F && !mIsBorder4) {
            int borderColor = this.borderColor;
            if (alpha == 0.0F) {
                return;
            }
            int color = alpha != 1.0F ? DrawUtils.SetColorAlphaF(borderColor, alpha * DrawUtils.getColorAlpha(borderColor))
                    : borderColor;
            if (animode == ImageAni.AniMode.aniYaoHuang) {
                if (borderWidth > 0.0F) {
                    drawBorder(lastRect.left, lastRect.top, lastRect.width(), lastRect.height(), borderWidth, color, 0);
                }
                return;
            }
            drawBorder(left, top, width, height, borderWidth, color, 0);
        }
    }

    /**
     * Embedded boxes follow the parent's mask state.
     */
    boolean isOutMsk() {
        if (parentObj != null) {
            return parentObj.mIsOutMsk;
        }
        return mIsOutMsk;
    }

    @Override
    public float getDefaultItemPlayTimeSec() {
        return playtime;
    }

    @Override
    public void copyToFrame(McvImageFrame frame) {
        super.copyToFrame(frame);
        frame.objani.atype = McvImageFrame.ATYPE_IMGANI;
        // Stored as ordinal plus one, matching the minus one in updateAniAtFrame.
        frame.objani.aid = animode.ordinal() + 1;
        frame.objani.speedlv = speedLevel;
    }

    @Override
    public void pause() {
        super.pause();
        // The item begin tick is moved to match the page time at the pause.
        beginItemTick = getBeginItemTickByCurTick(parentPage.getCurTick());
    }

    int findItemBindTxt(int i) {
        for (int k = 0; k < imglist.size(); k++) {
            if (imglist.get(k).txtitemno == i) {
                return k;
            }
        }
        return -1;
    }

    public McvImageItem getImageItem(int i) {
        if (i >= 0 && i < imglist.size()) {
            return imglist.get(i);
        }
        return null;
    }

    /**
     * Item time in ms: its own playtime or the box default. Example: playtime 0 with a default of
     * 5 gives 5000.
     */
    @Override
    public int getItemDuration(int i) {
        if (i >= 0 && i < imglist.size()) {
            McvImageItem item = imglist.get(i);
            float playtime = this.playtime;
            return (int) ((item.playtime > 0.0F ? item.playtime : playtime) * 1000.0F);
        }
        return 0;
    }

    @Override
    public String getItemRem(int i) {
        return String.format("%s-%d", Name, Integer.valueOf(i + 1));
    }

    @Override
    public Bitmap getItemIcon(int i) {
        if (i >= 0 && i < imglist.size()) {
            return imglist.get(i).bmpIcon;
        }
        return null;
    }

    @Override
    public void delItem(int i) {
        if (i >= 0 && i < imglist.size()) {
            imglist.get(i).release();
            imglist.remove(i);
            // Keeps curitemno inside the shortened list.
            if (curitemno >= imglist.size()) {
                curitemno = imglist.size() - 1;
            }
        }
    }

    public void setAni(ImageAni.AniMode animode) {
        this.animode = animode;
        beforeAni(animode);
    }

    public void setScaletype(int scaletype) {
        this.scaletype = scaletype;
        for (int i = 0; i < imglist.size(); i++) {
            imglist.get(i).scaletype = getScaleTypeByOldScale(this.scaletype);
        }
    }

    @Override
    public boolean CopyFrom(McvObj obj, int i) {
        super.CopyFrom(obj, i);
        boolean isImageBox = obj instanceof McvImageBox;
        int itemNo = 0;
        if (!isImageBox) {
            return false;
        }
        McvImageBox box = (McvImageBox) obj;
        playtime = box.playtime;
        imglist.clear();
        for (; itemNo < box.imglist.size(); itemNo++) {
            ((McvImageItem) newItem()).copyFrom(box.imglist.get(itemNo));
        }
        backmode = box.backmode;
        backcolor = box.backcolor;
        animode = box.animode;
        angle = box.angle;
        txtimgmode = box.txtimgmode;
        txtimgAniTime = box.txtimgAniTime;
        txtimgspeed = box.txtimgspeed;
        return true;
    }

    @Override
    public void onResetCurTick() {
        long tickCount = getTickCount();
        if (g.isInEdit()) {
            beginItemTick = getBeginItemTickByCurTick(parentPage.getCurTick());
        } else {
            beginItemTick = tickCount + getBegintick();
        }
    }

    @Override
    public boolean onUpload(ArrayList<McvObj.TUploadMcvFileInfo> list) {
        // Adds each item's sprite-sheet file to the upload list when it can be found.
        boolean onUpload = super.onUpload(list);
        for (int i = 0; i < imglist.size(); i++) {
            McvImageItem item = imglist.get(i);
            if (item.packani != 0) {
                String mediaFile = getMediaFile(item.packani_file, getMcv().getDir());
                if (mediaFile.length() > 0) {
                    McvObj.TUploadMcvFileInfo info = new McvObj.TUploadMcvFileInfo();
                    info.src = imglist.get(i);
                    info.sfile = mediaFile;
                    list.add(info);
                    onUpload = true;
                }
            }
        }
        return onUpload;
    }

    @Override
    public void onFrameCmd(McvImageFrame frame) {
        // A play-next command queues the next item with the same end-of-list rules as update().
        if (frame.action == McvImageFrame.DrawAction.daPlayNextItem) {
            nextitemno = curitemno + 1;
            if (nextitemno >= imglist.size()) {
                setPlayEnd(true);
                if (mIsRepeat) {
                    nextitemno = 0;
                } else if (!isAtPageEnd()) {
                    setHide(true);
                }
            }
        }
    }

    boolean isFreeMove() {
        if (animode == ImageAni.AniMode.aniQiuQian) {
            return true;
        }
        return animode == ImageAni.AniMode.aniRoma;
    }

    /**
     * Replaces the single-character animator with a new one set up from spara and frame.
     */
    void initDanzi(String spara, McvImageFrame frame) {
        this.spara = spara;
        AniDanzi mAniDanzi = this.mAniDanzi;
        if (mAniDanzi != null) {
            mAniDanzi.release();
        }
        this.mAniDanzi = new AniDanzi(this, frame);
        this.mAniDanzi.init(spara);
    }

    /**
     * Builds the pendulum or random-walk parameters once from spara; other modes leave tpara null.
     */
    void checkAniPara() {
        if (tpara != null) {
            return;
        }
        if (animode == ImageAni.AniMode.aniQiuQian) {
            tpara = new AniPara.TParaQiuQian();
            tpara.parse(spara);
        }
        if (animode == ImageAni.AniMode.aniRoma) {
            tpara = new AniPara.TParaRoma();
            tpara.parse(spara);
        }
    }

    @Override
    public TGtRect getLastAniRect() {
        return mLastAniRect;
    }

    /**
     * Returns the 3D quad corners and world matrix for collision, only after draw3 has drawn once.
     */
    @Override
    public boolean getCollideQuad(TGtPos[] poss, float[] fs) {
        if (quad3d == null) {
            return false;
        }
        if (!isMatWorld) {
            return false;
        }
        sm.copyMatrix(matWorld, fs);
        poss[0].set(quad3d.p[0]);
        poss[1].set(quad3d.p[1]);
        poss[2].set(quad3d.p[2]);
        poss[3].set(quad3d.p[3]);
        return true;
    }
	/**
	 * Draws an item as a bordered frame: the four edges of mBorder4 (in image pixels) are scaled
	 * so the widest becomes dstBorderPx, then edges and centre are drawn; the last argument is
	 * passed on as the draw mode.
	 */
	public void drawBorder4(McvImageItem img, RectF rtdst, float dstBorderPx,int color){
		if (!img.isTexOk())		return;
		if (img.imgw==0)		return;
		if (img.mBorder4==null)	return;
		float txw=img.imgw;
		float txh=img.imgh;
		float fu=1.0f/img.imgw;
		float fv=1.0f/img.imgh;
		
		RectF dst;
		TGtRect border=img.mBorder4;
		float fz=border.left;
		if (border.top>fz)		fz=border.top;
		if (border.bottom>fz)	fz=border.bottom;
		if (border.right>fz)	fz=border.right;
		if (fz==0)				return;
		
		dst=rtdst;
		// Example: the widest edge 20 px and dstBorderPx 10 give fscale 0.5, so a 20 px top edge
		// is drawn 10 px high.
		float fscale=dstBorderPx/fz;
		
		EglRender render=g.getPlayer().getMcvRender();
		if (alpha<1){
			render.setDrawRectEx(alpha);
		}

		TGtRect suv=mTmpSuv1;
		TGtRect rt=mTmpRect1;
		
		if (border.top>0){
			rt.set(dst.left, dst.top, dst.right, dst.top+border.top*fscale);
			suv.setWH(0, 0, txw, border.top);
			suv.mul(fu, fv);
			getCanvas().drawRect(img.tex.texid, rt, suv, color);
		}
		if (border.bottom>0){
			rt.set(dst.left, dst.bottom-border.bottom*fscale, dst.right, dst.bottom);
			suv.setWH(0, txh-border.bottom, txw, border.bottom);
			suv.mul(fu, fv);
			getCanvas().drawRect(img.tex.texid, rt, suv, color);
		}
		if (border.left>0){
			rt.set(dst.left, dst.top+border.top*fscale,
					dst.left+border.left*fscale, dst.bottom-border.bottom*fscale);
			suv.setWH(0, border.top, border.left, txh-border.top-border.bottom);
			suv.mul(fu, fv);
			getCanvas().drawRect(img.tex.texid, rt, suv, color);
		}
		if (border.right>0){
			rt.set(dst.right-border.right*fscale, dst.top+border.top*fscale,
					dst.right, dst.bottom-border.bottom*fscale);
			suv.setWH(txw-border.right, border.top, border.right, txh-border.top-border.bottom);
			suv.mul(fu, fv);
			getCanvas().drawRect(img.tex.texid, rt, suv, color);
		}	
		if (true){
			rt.set(dst.left+border.left*fscale, dst.top+border.top*fscale,
					dst.right-border.right*fscale, dst.bottom-border.bottom*fscale);
			suv.set(border.left, border.top, txw-border.right, txh-border.bottom);
			suv.mul(fu, fv);
			getCanvas().drawRect(img.tex.texid, rt, suv, color);
		}

		render.setDrawRectEx(1);		
	}
	/**
	 * Samples the object's path at its progress plus path_u0; while paused the last position stays
	 * in use.
	 */
	void updateByPath(){	
		mIsPathPos=false;
		
		if (this.mPath==null)		return;
		if (this.mIsPause){
			mIsPathPos=true;
			return;
		}
		float u=mPath.getProgress()+path_u0;
		if (mPath.getPosByProgress(u, mTmpPos1)){
			mPathPos.set(mTmpPos1);
			mIsPathPos=true;
		}
	}
	
	/**
	 * Seamless left loop of one item, queueing the next item after two image widths.
	 */
	void drawRingX1(McvImageItem img,int color){
		img.prepareTex();
		if (!img.isTexOk()){
			drawLast(color);
			return;
		}
		if (img.imgw==0)		return;
		
		

		long curframe=getPlayFrameCount1();
		long move=(int) (movespeedfps1*curframe/movespeedfps2);
		long move1=move%(img.imgw*100);
		if (move>=img.imgw*2){
			if (imglist.size()<=1){
				setPlayEnd(true);
			}else if (curitemno+1>= imglist.size()){
				//放完了。
				nextitemno=0;
				setPlayEnd(true);
			}else{
				nextitemno=curitemno+1;				
			}
		}

		
		if (alpha<1)
			g.getPlayer().getMcvRender().setDrawRectEx(alpha);
		//整页写多遍
		if ((int)height/2+img.imgw<=width){
			int writeCount=(int) (width/img.imgw);
			float writepx=width;
			
			TGtRect suv=mTmpSuv1;
		
			int writeW=img.imgw*writeCount;
			int removeAll=(int) (move%(int)width);
			int removeimg=writeCount*img.imgw-removeAll;
			if (removeimg>0){
				m_rt.setWH(left,top,removeimg,height);
				float u0=(float) removeAll/img.imgw;
				suv.set(u0,0,writeCount,1);
				getCanvas().drawRect(img.tex.texid, m_rt, suv, color);
			}

			float drawfrom=removeAll;
			float drawW;
			if (removeAll>writeW)	drawW=writeW;
			else					drawW=drawfrom;
			
			m_rt.setWH(this.left+width-drawfrom, this.top, drawW, this.height);
			float u0=drawW/img.imgw;
			suv.set(0,0,u0,1);
			getCanvas().drawRect(img.tex.texid, m_rt, suv, color);
		}else{
			// Otherwise two box-sized copies are drawn side by side, offset by move % width.
			float movepx=(int) (move%width);
			
			TGtRect suv=mTmpSuv1;
			suv.setWH(0,0,1,1);
			m_rt.setWH(left-movepx,top,width,height);
			getCanvas().drawRect(img.tex.texid, m_rt, suv, color);
			
			suv.setWH(0,0,1,1);
			m_rt.setWH(left+width-movepx,top,width,height);
			getCanvas().drawRect(img.tex.texid, m_rt, suv, color);
		}
		
		g.getPlayer().getMcvRender().setDrawRectEx(1);
		
		lastRect.set(m_rt);
		if (lastsrc!=null && lastsrc!=img){
			if (lastsrc.isTexOk()){
				lastsrc.freeTex();
			}
		}
	}


	/**
	 * Mirror of drawRingX1 moving right.
	 */
	void drawRingXR1(McvImageItem img,int color){
		img.prepareTex();
		if (!img.isTexOk()){
			drawLast(color);
			return;
		}
		if (img.imgw==0)		return;
		
		long curframe=getPlayFrameCount1();
		long move=(int) (movespeedfps1*curframe/movespeedfps2);
		long move1=move%(img.imgw*100);
		if (move>=img.imgw*2){
			if (imglist.size()<=1){
				setPlayEnd(true);
			}else if (curitemno+1>= imglist.size()){
				//放完了。
				nextitemno=0;
				setPlayEnd(true);
			}else{
				nextitemno=curitemno+1;				
			}
		}

		EglRender render=g.getPlayer().getMcvRender();
		if (alpha<1){
			render.setDrawRectEx(alpha);
		}

		if ((int)height/2+img.imgw<=width){
			int writeCount=(int) (width/img.imgw);
			float writepx=width;
			
			TGtRect suv=mTmpSuv1;
		
			float writeW=img.imgw*writeCount;
			int removeAll=(int) (move%(int)width);
			int removeimg=writeCount*img.imgw-removeAll;
			if (removeimg>0){
				float w1=removeimg;
				m_rt.setWH(left+writepx-w1,top,w1,height);
				float u0=(float) 0;
				float u1=(float)(removeimg)/img.imgw;
				suv.set(u0,0,u1,1);
				getCanvas().drawRect(img.tex.texid, m_rt, suv, color);
			}

			float drawfrom=removeAll;
			float drawW=writeW;
			if (drawfrom<=drawW)	drawW=drawfrom;
			
			m_rt.setWH(this.left+drawfrom-drawW, this.top, drawW, this.height);
			
			float u0=1-(drawW/img.imgw);
			suv.set(u0, 0, 1, 1);
			
			getCanvas().drawRect(img.tex.texid, m_rt, suv, color);
		}else{
			float movepx=(int) (move%width);
			
			TGtRect suv=mTmpSuv1;
			suv.setWH(0,0,1,1);
			m_rt.setWH(left-(width-movepx),top,width,height);
			getCanvas().drawRect(img.tex.texid, m_rt, suv, color);
			
			suv.setWH(0,0,1,1);
			m_rt.setWH(left+movepx,top,width,height);
			getCanvas().drawRect(img.tex.texid, m_rt, suv, color);
		}
		
		g.getPlayer().getMcvRender().setDrawRectEx(1);
		
		lastRect.set(m_rt);
		if (lastsrc!=null && lastsrc!=img){
			if (lastsrc.isTexOk()){
				lastsrc.freeTex();
			}
		}
	}

	
	
	@Override
	void refreshSpeedVar(String varname,float v){
		if (speed_scale_var==null)		return;
		if (speed_scale_var.equals(varname)==false)		return;
		speed_scale=v;
	}
	/**
	 * Builds the fold mesh once from quad: in the xy plane for face code 3, the zy plane for code
	 * 1; any other plane gives false.
	 */
	boolean checkMeshGrid(int col,int row,TGt3DQuad quad){
		if (meshGrid!=null)		return true;
		if (quad==null)				return false;
		
		meshGridCol=col;
		meshGridRow=row;
		int dir=quad.getFaceXYZ();
		meshGridDir=dir;
		
		sm.matIdentiy(matGrid);
		if (dir==3){//xy
			meshGridWidth=quad.getWidth();
			meshGridHeight=quad.getHeight();
			meshGrid=McvMesh.createGridMeshXY(quad.p[3].x,0,quad.p[3].z,
					quad.p[2].x-quad.p[3].x,quad.p[0].y-quad.p[3].y, meshGridCol, meshGridRow);
			return true;
		}
		else if (dir==1){//zy

			meshGridWidth=quad.getWidth();
			meshGridHeight=quad.getHeight();
			meshGrid=McvMesh.createGridMeshZY(quad.p[3].x,0,quad.p[3].z,
					quad.p[2].z-quad.p[3].z,quad.p[0].y-quad.p[3].y, meshGridCol, meshGridRow);
			return true;
		}
		return false;
	}
	
	//折叠
	void drawZheDie(McvImageItem img,TGt3DQuad dst){		
		if (img==null)		return;
		img.prepareTex();
		if (!img.isTexOk())		return;
		img.refreshRect(m_rt);
		
		EglRender render=g.getPlayer().getMcvRender();

		if (false==checkMeshGrid(2,128,dst))		return;
				
		float sh0=Math.min(meshGridWidth, meshGridHeight);
		float a1=UDPHelper.getFloat(spara, "a");		//幅度%
		if (a1==0)		a1=0.1f;
		float h=sh0*a1;				//幅度高度px
		
		long curframe=(g.getFrameNo()-ani_beginframeno)%10000L;
		float f1=UDPHelper.getFloat(spara, "f");
		if (f1==0) f1=3;
		int begin=	UDPHelper.getInt(spara, "begin");
		if (begin==0) begin=30;
		int endend=UDPHelper.getInt(spara, "end");
		if (endend==0) endend=150;
		
		
		//前面折叠好了，后面直接全部完成。
		float w1=1;
		if (curframe<begin){
			h=0;
			w1=1;
		}
		else if (curframe>endend){
			w1=0;
		}
		else{
			float fsc=(float)(curframe-begin)/(endend-begin);
			
			float fsc1=FrameAni.calcVMode(fsc, 1, null);
			w1=sm.lerp(1.0f, 0, fsc1);
			h=sm.lerp(0, h, fsc1);
		}
		
		if (w1==0)		return;

		float[] buf=meshGrid.fbuf;
		for(int y=0;y<=meshGridRow;y++){
			float a=(float) y/meshGridRow;
			a=a*pi2*f1;		//频率
			float dy=(float) (h*Math.sin(a));		//h指整体高度
			for(int x=0;x<=meshGridCol;x++){
				int offsetV=y*(meshGridCol+1)+x;
				// Only the zy-plane mesh has its x positions rippled.
				if (meshGridDir==1)
					buf[offsetV*meshGrid.VERTEXFLOAT+0]=dst.p[3].x+dy;
			}
		}
		meshGrid.updatevbuf();

		sm.matScaleInit(m1, 1, w1, 1);
		sm.matMulRight(m1, matGrid);
		
		sm.matTranslate(m1,0,dst.p[3].y, 0);
		
		render.setDrawMesh_UseVColor(true);
		render.drawMesh(img.tex.texid, meshGrid, null, 3, m1);
	}
	
	//从上往下折
	void drawZheDieUp(McvImageItem img,TGt3DQuad dst){
		
		if (img==null)		return;
		img.prepareTex();
		if (!img.isTexOk())		return;
		img.refreshRect(m_rt);
		
		EglRender render=g.getPlayer().getMcvRender();

		if (false==checkMeshGrid(2,128,dst))		return;
				
		float sh0=Math.min(meshGridWidth, meshGridHeight);
		float a1=UDPHelper.getFloat(spara, "a");		//幅度%
		if (a1==0)		a1=0.1f;
		float h=sh0*a1;				//幅度高度px
		
		long curframe=(g.getFrameNo()-ani_beginframeno)%10000L;
		float f1=UDPHelper.getFloat(spara, "f");
		if (f1==0) f1=3;
		int begin=	UDPHelper.getInt(spara, "begin");
		if (begin==0) begin=30;
		int endend=UDPHelper.getInt(spara, "end");
		if (endend==0) endend=150;
		
		
		//前面折叠好了，后面直接全部完成。
		float w1=1;		
		float h1;
		if (curframe<begin){
			h=0;
			w1=1;
			h1=h;
		}
		else if (curframe>endend){
			h=h;
			w1=0;
			h1=h;
		}
		else{
			float fsc=(float)(curframe-begin)/(endend-begin);
			
			float fsc1=FrameAni.calcVMode(fsc, 1, null);
			w1=sm.lerp(1.0f, 0, fsc1);
			h1=sm.lerp(0, h, fsc1);
		}
		h1=h-h1;

		if (w1==1)		return;

		float[] buf=meshGrid.fbuf;
		for(int y=0;y<=meshGridRow;y++){
			float a=(float) y/meshGridRow;
			a=a*pi2*f1;		//频率
			float dy=(float) (h1*Math.sin(a));		//h指整体高度
			for(int x=0;x<=meshGridCol;x++){
				int offsetV=y*(meshGridCol+1)+x;
				if (meshGridDir==1)
					buf[offsetV*meshGrid.VERTEXFLOAT+0]=dst.p[3].x+dy;
			}
		}
		meshGrid.updatevbuf();

		sm.matScaleInit(m1, 1, 1-w1, 1);
		sm.matMulRight(m1, matGrid);
		
		sm.matTranslate(m1,0,dst.p[3].y, 0);
		
		render.setDrawMesh_UseVColor(true);
		render.drawMesh(img.tex.texid, meshGrid, null, 3, m1);
	}

	//贴图匀速运动，播完自动下一次
	void calc_aniMoveUV(McvImageItem img,TGtRect suv){
		
		//每帧移动
		double u1=UDPHelper.getFloat(spara, "du");
		double v1=UDPHelper.getFloat(spara, "dv");
		if (u1==0&&v1==0){
			if (img.imgw>0){
				u1=(float) movespeedfps1/movespeedfps2/img.imgw;
			}
			else{
				u1=10/1000.0f;
			}
		}
		long curframe=getPlayFrameCount1()%100000;
		
		u1*=curframe;
		v1*=curframe;
		if (u1>=1 || u1<=-1 || 
				v1>=1 || v1<=-1){
			setNext();
		}
		u1-=Math.floor(u1);
		v1-=Math.floor(v1);
		
		if (img.suv!=null)
			suv.set(img.suv);
		else
			suv.set(0, 0, 1, 1);
		
		suv.move((float)u1, (float)v1);
	}

	
	/**
	 * Pixels per frame for a speed level: 0.25 at level 0, doubling up to 8 at level 5, then 12,
	 * 16, 20, 24 at levels 6-9, 32 above and 1 for negative levels.
	 */
	private float getSpeedFpsByLv(int lv){
		if (lv<0)		return 1;
		switch(lv){
		case 0:
			return 0.25f;
		case 1:
			return 0.5f;
		case 2:
			return 1;
		case 3:
			return 2;
		case 4:
			return 4;
		case 5:
			return 8;
		case 6:
			return 12;
		case 7:
			return 16;
		case 8:
			return 20;
		case 9:
			return 24;
		default:
			return 32;
		}		
	}

	@Override public void onMove() {}

	@Override public void prepareDraw() {}

}

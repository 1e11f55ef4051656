package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片框
 */
public class McvImageBox extends McvObj {

    /**
     * Every mode except emTxtImgNull, the LiuGuang modes and emTxtYinXian is played by the box
     * itself (see isPlayBySelf).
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
     * 2π, one full turn in radians.
     */
    static final float pi2 = 6.283185F;
    static final int[] color7 = {-47616, -229632, -201924, -9126344, -13248771, -14193157, -6728194};

    public String src;
    public int autoscroll;
    public int blendmode;
    public int scaletype;
    public int centermode;

    public ArrayList<McvImageItem> imglist;             // 图片列表
    /**
     * Box-wide default duration for items whose own playtime is 0.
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
    public float repeatStep;

    private ArrayList<FrameAni> bindAni;
    /**
     * Seconds.
     */
    public float fadetime;        // 默认为0.5s
    public int backmode;
    public int backcolor;	    //背景填充色
    public int speedLevel;
    public float speed_scale;
    public String speed_scale_var;      // SpeedScale关联变量
    public int aniPara1;
    public String imgborder;
    public String imgmask;
    private int movespeedfps1;
    private int movespeedfps2;
    public String backimg;        //背景图片
    public String layout;
    public List<McvTextBox> bindTextBox; // 绑定文本对象
    boolean mIsTxtImg;      // 当作文字特效

    public ImageAni.AniMode animode;
    private ImageAni.AniMode am;
    private TGtRect lastRect = new TGtRect();
    public boolean IsTransparent;

    ArrayList<TGtQuad> cutlist;
    private boolean mIsAni;
    private long mLastFrameCount1;
    float[] matWorld2;
    public int matWorldMode;
    LedSet.TDrawOffset mskDrawOffset;
    float[] mt1;
    private float mx;
    private float mx1;
    private float mx2;
    private float my;
    private float my1;
    private float my2;

    public int forecolor;
    public String forecolorvar;
    public String spara;
    public int ring;
    public int ringstep;
    public int ringoffset;
    public int ringPosMode;
    public int ringtag;
    public float blur;
    public TGtRect blurrect;    // 模糊区域矩形
    public int blurmode;
    public String movegroup;
    boolean fillback;    // 是否填充背景色
    public int mInfoMove;
    float rx;
    float ry;
    public int sharetex;

    public AniPara.TAniPara tpara;

    int fieldIndex;        //绑定字段的序号
    private onShowImageListener mOnShowImageListener;

    int debug;
    int mImgMskTexId;   // 图片蒙板的纹理id
    boolean mIsBorder4;
    float m_rotAngle;

    private int txtimgMoveX;
    private boolean isAlpha;
    private long position;
    public boolean isNeedResetBeginFrameNo;   // 是否需要重置开始播放的序号
    private boolean mIsCheckedSize;    // 是否检查过图片的尺寸
    private RectF mAniSuv;

    public TxtImgMode txtimgmode;
    public int txtimgAniTime;
    public float txtimgspeed;
    private String txtimg1file;
    private Tex txtimg1;
    private String txtimg2file; // 文字2
    private Tex txtimg2; // 文字2

    public List<Bitmap> m_bmplist;            //连续帧图片列表
    private boolean m_isgif;
    private boolean m_isExistGif;
    private DrawGif gif;
    private Canvas canvas;
    private Bitmap mBitmap;
    private Canvas canvas1;
    private Bitmap mBitmap1;
    private long mGifBeginTick;
    private int nextitemno;
    private boolean mIsDisableShow;
    private boolean mIsItemEnd;
    //普通帧动画数据
    private int ani_framelen;
    private int ani_framecount;
    private int ani_framecount2;
    /**
     * Frame number at which the frame animation started; elapsed frames are counted from here.
     */
    long ani_beginframeno;	    //动画开始的帧号
    private int ani_state;
    public TGt3DQuad mTmp3DQuad1;

    private TGtRect m_rt1;
    McvImageItem lastsrc;
    private McvImageItem cursrc;
    TGtRect oldcutrect;

    private boolean mIsLastDrawTxtAni;
    private TGtRect mLastAniRect;
    private TGtRect m_rt;
    private long mLastDrawTick;
    private boolean mInDrawAngle;

    public TGt3DQuad mTmp3DQuad1b;
    float []matWorld;
    boolean isMatWorld;

    int mLightTexId;

    TGtPos tmpscale1;
    TGt3DQuad mTmp3DQuad_blur;
    TGtQuad mTmpQuad_blur;

    // 圈的缓存
    EglShaderDrawList.QBuffer mRingBuffer;
    EglRender.DrawRingListener onDrawRing;

    Paint mPaint;

    long mLastFrameNo;

    TGt3DQuad mTmp3DQuad3;

    long mPlayFrameCount;   // 播放到第几帧的累计

    TGtRect mskSuv;
    private float debug_u;
    private int debug_k;
    public boolean misFirstMove;
    private TGtRect m_suv;
    int mPicAllLen;

    private TGtRect mTmpSuv1;
    private TGtRect mTmpSuv2;

    private TGtQuad mTmpQuad1;
    private TGtRect mTmpRect1;
    private TGtRect mTmpRect2;
    TGtRect mDrawRect1a;
    float[] pitchx;
    float[] pitchy;
    final int[] colors1;
    private long mLastCheckUnusedTick;
    TGtRect st1;
    TGtRect st2;
    TGtRect rt1;
    TGtRect rt2;
    TGtRect at1;
    TGtRect at2;
    AniDanzi mAniDanzi;
    long mLastRoamDirTick;
    float mRoamDirX;
    float mRoamDirY;
    int mRoamOffsetT;
    TGtQuad qt1;
    private int mStateZuHe1;
    private long mStateZuHeBeginFrameNo;
    private long ani_lastframecount2;
    private int mLastObjAniFrameIndex;
    private long mLastObjAniBeginTick;
    private boolean mIsObjAni;
    private int mLastObjAniPassCount;
    boolean mIsScaleByAni;
    private float mAniOffsetX;
    private float mAniOffsetY;
    private long mLastUpdateFrameNo;
    boolean mIsAniPos;
    TGtPos mPos;
    TGtPos mScale;
    TGtPos mRot;
    boolean mIsPathPos;
    TGtPos mPathPos;
    boolean mIsAniMsize;
    float mAniMsize;
    boolean mIsSplitPage;
    int pageTimeMs;
    TGtPos mTmpPos1;
    TGtPos mTmpPos2;
    McvMesh meshGrid;
    int meshGridCol;
    int meshGridRow;
    int meshGridDir;
    float meshGridWidth;
    float meshGridHeight;
    float[] matGrid;
    float[] m1;
    boolean m_isNext;
    PointF[] pline;

    int cutlistRing;

    @Override
    public void stop()
    {
        super.stop();
        if(mAniDanzi != null)
        {
            // Dropping the Danzi animation forces a fresh one on the next play.
            mAniDanzi = null;
        }
        resetFrameAni();
    }
    @Override
    public void release() {
        int i;
        // Releases every item, the GIF, the text images and the frame bitmaps. It then clears the
        // play position so a later start() begins from item 0.
        for (i = 0; i < imglist.size(); i++) {
            imglist.get(i).release();
        }
        releaseGif();
        releastTxtImg();
        if (m_bmplist != null) {
            // Each bitmap is recycled and its slot nulled before the list is cleared.
            for (i = 0; i < m_bmplist.size(); i++) {
                Bitmap bmp = m_bmplist.get(i);
                if (bmp != null) {
                    bmp.recycle();
                }
                m_bmplist.set(i, null);
            }
            m_bmplist.clear();
        }
        setResState(sync.TSyncResState.stResNull);
        lastsrc = null;

        releaseAni(anilist);

        // Texture ids are reset to 0 after freeing, so a second release() does not free them
        // again. An id of 0 means "none".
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

    String getRem() {
        // Inside a parent, the parent's name is used instead of this box's own.
        if (parentObj != null) {
            return ((McvObj)parentObj).Name;
        }
        return Name;
    }
    @Override
    public void update() {
        if(isUpdateSelf() == false)
        {
            updateDatasource();
            return;
        }
        float tt = 0;
        //设置细粒度的透明值
        checkBrightAlpha();

        // An empty list is reported as ended at once, and no item is started.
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


        // Elapsed time since the current item began. It is compared against ptime*1000 below, so
        // it is in milliseconds while ptime is in seconds. With the default playtime of 5.0, an
        // item ends after 5000 ms.
        tt = (float)((getTickCount() - beginItemTick));
        boolean isselfplay = this.isPlayBySelf();

        boolean isNext = false;
        float ptime;

        if (curitemno >= 0 && curitemno < imglist.size()) {
            ptime = imglist.get(curitemno).playtime;
        } else {
            ptime = 0;
        }
        // An item playtime of 0 means "use the box-wide playtime".
        if (ptime == 0) {
            ptime = playtime;
        }

        // Self-played content (see isPlayBySelf) never goes through the timed advance below. Its
        // item changes must come from elsewhere.
        if(isselfplay == false)
        {
            if(this.parentObj != null)
            {
                // If the parent is not updating itself, this box does not advance on its own
                // either.
                if(parentObj.isUpdateSelf() == false)
                {
                    return;
                }
            }
            // Split-page items advance only when the page reports its end, regardless of elapsed
            // time.
            if (mIsSplitPage) {
                if (mIsItemEnd) {
                    sa.ps("d9: pageend. next item");
                    isNext = true;
                }
            }
            else if (m_isgif == true)
            {
                // GIF timing uses the frame tick from mGifBeginTick instead of beginItemTick. It
                // moves on only after the GIF has finished and the time has passed. A ptime of 0
                // or less never advances it.
                if(gif != null) {
                    tt = g.getFrameTick() - mGifBeginTick;
                    if (ptime > 0 && gif.isPlayEnd() == true && tt > (ptime * 1000)) {
                        isNext = true;
                    }
                }
            }
            else if (tt > (ptime*1000)) {
                // A single non-repeating item is hidden once its time is up. This check runs
                // before the loop check, so it can hide even a looping item.
                if(imglist.size() == 1 && mIsRepeat == false && isAtPageEnd() == false)
                {
                    setHide(true);
                }
                // A looping single item is only flagged as ended and is never advanced or
                // restarted here.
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

            // Items never advance while editing.
            if(isNext == true && g.isInEdit() == true)
            {
                isNext = false;
            }

            if (isNext && g.ismemberSame() == false) {
                sa.dbg("show next");
                // The advance is deferred. nextitemno is only started at the top of the next
                // update() call, before the updateItemMode check.
                nextitemno = curitemno + 1;
                // Past the last item: the whole list counts as played. It wraps to item 0 only
                // when mIsRepeat is set. Otherwise the box hides, unless it sits at the page end.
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
    boolean isPlayBySelf() {
        boolean isselfplay = false;
        // Returns true when the box drives its own playback: the listed move and rotate
        // animations, GIFs, and every text-image mode except emTxtImgNull, the three LiuGuang
        // modes and emTxtYinXian. update() then skips its timed item advance.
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
     * True only for a single item with a looped animation. Under a text box, the text box must
     * also hold exactly one entry with a looped text animation.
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
        // Item indexes are cleared before start(0,0,0) runs, so it starts from a clean state. The
        // -1 values mean "nothing played yet".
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
        initMatWorld();
        return true;
    }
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
        // Set when a split page reports its end; update() then advances to the next item.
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
        onDrawRing = new EglRender.DrawRingListener() {
            @Override
            public void onDrawQuad(int rectId, float progress, float offset, int dir, TGtQuad dstQuad, TGtQuad dstUVQuad, int ringIndex) {
                // The ring callback only draws in emTxtDanzi mode and only for a valid current
                // item.
                if (curitemno >= 0 && curitemno < imglist.size()) {
                    McvImageItem item = imglist.get(curitemno);
                    if (txtimgmode == TxtImgMode.emTxtDanzi) {
                        TGtRect dstRect = mTmpRect1;
                        dstQuad.torect(dstRect);
                        // Clipping uses the quad's own bounds. The rect is then resized to the
                        // item's layout size within the box, keeping the quad's top-left corner.
                        getCanvas().setClipRect(dstRect);
                        float dstx=dstRect.left, dsty =dstRect.top;
                        m_rt.setWH(left, top, width, height);
                        item.refreshRect(m_rt);
                        float dstw = m_rt.width(), dsth = m_rt.height();
                        dstRect.setWH(dstx, dsty, dstw, dsth);

                        TGtRect srcRect = mTmpRect2;
                        // With no UV quad, the full texture range 0..1 is used.
                        if(dstUVQuad == null)
                        {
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
        // The roaming direction starts pointing along +x.
        mRoamDirX = 1;
        mRoamDirY = 0;
        // -1 means no roam offset has been taken yet.
        mRoamOffsetT =-1;
        qt1 = new TGtQuad();
        mStateZuHe1 = 0;
        mStateZuHeBeginFrameNo=0;
        // -1 means no frame count has been recorded yet.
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
        // Scale starts at identity (1,1,1), while position and rotation start at zero.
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

        // Sixteen points are allocated up front and reused, so callers must not keep references to
        // them between draws.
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

}

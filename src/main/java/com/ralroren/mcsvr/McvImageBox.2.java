package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;

public class McvImageBox extends McvObj {
    public boolean IsTransparent=false;     //背景是否透明
    public int forecolor;
    public int scaletype;       //图片缩放模式
    boolean fillback;    //是否铺满整个mcv
    public int backcolor;       //背景色
    public int backmode;         //是否使用背景色

    private boolean mIsCheckedSize;
    private int nextitemno;     //播放完毕后下一个进行哪一个

    boolean mIsBorder4;     //是否有边框4： 如右上是"[B120,0,100,100]"
    private boolean mIsDisableShow;
    public ArrayList<McvImageItem> imglist;
    public ImageAni.AniMode animode= ImageAni.AniMode.aniNull;
    private ImageAni.AniMode am= ImageAni.AniMode.aniNull;

    private int ani_framecount; //动画帧数
    private ArrayList<FrameAni> bindAni;

    public int speedLevel;
    public float speed_scale;

    long ani_beginframeno;  //动画起始帧数
    private TGtRect lastRect = new TGtRect();
    public boolean isNeedResetBeginFrameNo;

    public int ring;

    public float blur;
    public TGtRect blurrect;
    public int blurmode; //模糊模式
    private boolean m_isgif;
    private DrawGif gif;
    private Canvas canvas;
    private Bitmap mBitmap;
    private long mGifBeginTick;

    private Canvas canvas1;
    private Bitmap mBitmap1;
    private int ani_framecount2;
    private int ani_state;
    private boolean mIsItemEnd;
    private TGtRect m_rt;
    private TGtRect m_rt1;
    public int matWorldMode; //0==不使用 1==使用平台剪切(z轴不变)
    float[] matWorld2; //平台剪切矩阵
    McvImageItem lastsrc;   //播放前一个文件    用于淡入淡现过度

    private long mLastDrawTick; //上一次绘制的时间
    TGtRect oldcutrect;
    private boolean mIsLastDrawTxtAni;   //上一次绘图是否是字幕动画
    private long ani_lastframecount2;   //上次framecount2
    private float mx1, my1;
    private float mx2, my2;
    private boolean mIsObjAni;  //是否启用了对象动画(全屏)

    void initMatWorld() {
        if(matWorldMode==1)
        {
            // The matrix is allocated once and reset to identity on every call.
            if(matWorld2==null){
                matWorld2=new float[16];
            }
            sm.matIdentiy(matWorld2);
            //先旋转-45度
            sm.matRotate(matWorld2,-45f,0,1.0f,0);
            // atan(1.4142) is about 0.9553 rad; the rotations, scale and translation are applied
            // in this order, and reordering changes the matrix.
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
        setSpeedLevel(speedLevel, speed_scale);
        // Sizes are checked once; onAfterLoaded also sets the flag.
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
            if (index >= 0) {
                String fileName = imglist.get(i).file;
                int e = fileName.indexOf(']', index);
                if (e >= 0) {
                    // Takes the text between "[B" and the next ']'. For "[B120,0,100,100]" that is
                    // "120,0,100,100", which needs exactly three commas, so four numbers.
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
                // A layout group with backmode 0 or 1 makes this box transparent and turns the
                // background on in mode 1 if it was off.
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
        // An out-of-range index comes back unchanged; showitem1 then rejects it and returns false.
        if (curitemno< 0 || curitemno>= imglist.size()) {
            return curitemno;
        }
        // Only items with a time tag are gated; items without one always show.
        if (imglist.get(curitemno).timeTag.length() > 0) {
            // After 10 s on a time-tagged item the box is marked ended, but the time check below
            // still runs and may still return an index.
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
        if (no2 == -1) {
            mIsDisableShow=true;
            setPlayEnd(true);
            mIsItemEnd=true;
            return false;
        }

        // In edit mode curitemno keeps the requested index even when the time check picked another
        // one.
        if(g.isInEdit())
        {
            curitemno=itemno0;
        }
        mIsDisableShow=false;
        mIsItemEnd=false;

        checkAniNull();
        // This always evaluates to no2.
        int itemno=no2!=itemno0?no2:itemno0;
        boolean ret=showitem1(itemno,offtick);
        if(!ret){
            // After a failed show, the next item wraps to 0 past the end of the list.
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


    public int rand(int rmax)
    {
        if(g.isSyncNull())
        {
            return (int)(rmax*Math.random());
        }
        int r=Rand256.rand( curitemno,rmax, g.getRandSeed());
        return  r;
    }
    public boolean showitem1(int itemno, long frametick) {
        if (imglist != null && itemno >= 0 && itemno < imglist.size()) {
            sa.ps("showitem1 [%d]",itemno);
            final long curTick=getTickCount();
            // Re-showing the same item within 100 ms of its begin tick is ignored, and
            // beginItemTick != 0 lets the very first show through. Because beginItemTick can sit
            // ahead of curTick by getBegintick(), a repeat during that delay gives a negative
            // difference and is skipped too.
            if(curitemno==itemno&&beginItemTick!=0&&curTick-beginItemTick<100)
            {
                //todo 仅对循环播放同一个item处理，第一次进入不处理
                sa.dbg("delay showitem",curTick,beginItemTick);
                return  true;
            }
            if (g.isInEdit()) {
                beginItemTick = getBeginItemTickByCurTick(parentPage.getCurTick());
            }else {
                beginItemTick = curTick + getBegintick();
            }
            curitemno = itemno;
            beginItemFrameNo = g.getFrameNo() - frametick;
            isNeedResetBeginFrameNo = true;
            // A single already-open GIF is replayed by resetting its begin tick instead of being
            // reopened.
            if (m_isgif && imglist.size() == 1) {
                mGifBeginTick = g.getFrameTick();
            } else {
                // Any other case releases the previous GIF and both bitmaps before the new item is
                // opened.
                if (gif != null) {
                    releaseGif();
                }
                int isgif = 0;
                McvImageItem item = imglist.get(curitemno);

                //绑定的字幕项也要显示:
                McvTextItem curTextItem = item.getBindTextItem();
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


                if (item.file != null && item.file.endsWith(".gif")) {
                    String srcfn = "";
                    if (item.destName != null && item.destName.length() > 0) {
                        srcfn = getMediaFile(item.destName, mcv.getDir());
                    }
                    // Falls back to item.file when destName is absent or resolves to no media
                    // file.
                    if (srcfn.length() == 0 && srcfn.length() == 0) {
                        srcfn = getMediaFile(item.file, mcv.getDir());
                    }
                    if (srcfn.length() > 0) {
                        if (gif == null) {
                            gif = new DrawGif();
                        }
                        gif.setPos(0, 0, width, height);
                        // A lone GIF repeats; in a playlist it plays once so the next item can
                        // follow.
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
                        // On failure this returns before beforeAni, so no animation is set up for
                        // this item.
                        if (gif.open(srcfn) == false) {//无法播放
                            return false;
                        }
                        if (canvas == null) {
                            resetCanvas();
                        }

                        mGifBeginTick=g.getFrameTick();
                        isgif=1;
                    }

                }
                m_isgif = isgif == 1;
                // The item's scale type is overwritten from the box's legacy code on every fresh
                // show.
                item.scaletype=getScaleTypeByOldScale(scaletype);
            }
            sa.ps("beforeAni!");
            beforeAni();
            return true;
        }
        return false;
    }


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
     * Code 3 and any unknown code map to FitXY; getOldScaleType never produces 3, so a round trip
     * turns 3 into 1.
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

    void resetFrameAni(){
        ani_framecount = 0;
        ani_beginframeno = g.getFrameNo();
        ani_framecount2 = 0;
        // -1 cannot equal any real frame count, so the first frame always counts as new.
        ani_lastframecount2=-1;
        isNeedResetBeginFrameNo = true;
    }

    void beforeAni(ImageAni.AniMode ani ) {
        if(bindAni!=null){
            for(int i=0;i<bindAni.size();i++){
                FrameAni fa=bindAni.get(i);
                fa.start();
            }
        }


        resetFrameAni();

        ani_state = 0;
        // At 90 degrees width and height are swapped so slide-in distances match the rotated area.
        float AreaWidth_Height = width, AreaHeight_Height = height;
        if (getAngle0() == 90f) {
            AreaWidth_Height = height;
            AreaHeight_Height = width;
        }
        am = ani;

        // GIFs keep only the ring-move animations and return before the offsets are set, so mx/my
        // keep their previous values.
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

            // Same-sync mode depends only on the item index and the shared seed. Other sync modes
            // add frameNo % 200 (0..199). With no sync, Math.random is used.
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
            case aniSiJiaoHuaRu: {
                // r is expected in 0..4; 3 and 4 both fall to the last branch, so that corner
                // takes two of the five values.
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

                // Every corner starts one full area width and height away, with signs taken from
                // the corner, and ends at offset 0.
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


    private void drawLast(int tk) {
        // Drawing of the previous item is skipped right after a text animation.
        if(mIsLastDrawTxtAni){
            return;
        }

        if (lastsrc != null&&lastsrc.isTexOk()) {
            // Tiled images redraw the previous item in m_rt rather than lastRect.
            if (tilex <= 1 && tiley <= 1) {
                drawRect(lastsrc, lastRect, null, tk); //设置为空，表示上一个和本次不取相同方框
            } else {
                drawRect(lastsrc, m_rt, null, tk);
            }

        }
    }

    public void drawBackColor(RectF clientRect){
        if(backmode==0){
            return;
        }


        int fc=backcolor;
        if(alpha!=1f){
            // The byte is masked after the shift so a negative color does not sign-extend.
            // Example: 0x80FF0000 with alpha 0.5 gives A = 128 * 0.5 = 64, so the result is
            // 0x40FF0000.
            int acolor = (int)((((backcolor >> 24)&0xff)*alpha))<<24;
            fc=(backcolor&0xffffff)|acolor;
        }

        if(fillback){
            // The clip is saved and removed so the fill can reach outside the object, then
            // restored so later drawing keeps the original clip.
            getCanvas().getClipRect(oldcutrect);
            getCanvas().setClipRect(null);

            // The fill defaults to the whole mcv and narrows to one face only when a model and a
            // face are found.
            m_rt1.set(0,0,mcv.m_mcvwidth,mcv.m_mcvheight);

            refreshClientRect();
            {
                g.getPlayer();
                if (McvPlayer.mMcBoxMgr.model_mcv != null) {
                    McBoxModel.FaceInfo faceInfo;
                    // faceid 0 means the face nearest the object's center; any other value looks
                    // that face up directly.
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
                // Rotated fill turns about the rectangle's center (0.5, 0.5).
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
        // Frame animation takes priority and is drawn even before the hide check.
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


    private void draw1() {
        updateByPath();
        getCanvas().setRotAngleDir(angledir);
        EglRender render=g.getPlayer().getMcvRender();

        render.m_alphacolor=forecolor;
        render.setDrawMulColor(mulcolor);
        if(blurmode!=0){
            render.setDrawBlur(blur,blurmode,blurrect);
        }

        int headFlag = 0;   //0 无光圈  1 在光圈之前旋转   2 光圈之后旋转
        if (ring != 0) { //光圈
            // The ring is drawn only with no animation or a plain left/right move. With a ring and
            // any other animation, headFlag stays 0 and drawing falls to draw3 or draw1b, because
            // draw1a requires ring == 0.
            if (animode == ImageAni.AniMode.aniNull||
                    animode == ImageAni.AniMode.aniXiangZuoYiDong||
                    animode == ImageAni.AniMode.aniXiangYouYiDong) {
                headFlag = 2;
                drawRing();
            }
        }
        if (headFlag == 0) {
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
        // The draw time only advances once the texture is ready.
        if (curImageItem != null && curImageItem.isTexOk()) {
            mLastDrawTick = sa.GetTickCount();
        }

        // Render state is reset so the rotation, color and blur settings do not carry over to
        // later objects.
        getCanvas().setRotAngleDir(0);
        render.setDrawMulColor(-1);
        render.m_alphacolor=0;
        if(blur>0){
            render.closeDrawBlur();
        }
    }
}

package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Date;

public class McvImageBox extends McvObj {
    /**停留时间,单位秒*/
    public float playtime=5;
    /**大字资源列表*/
    public ArrayList<McvImageItem> imglist;

    private String txtimg1file;
    private Tex txtimg1;
    private String txtimg2file;
    private Tex txtimg2;
    /**文字特效移动位置*/
    private int txtimgMoveX;
    /**文字特效循环时间*/
    public int txtimgAniTime;
    /**文字特效移动速度*/
    public float txtimgspeed;
    /**文字特效类型*/
    enum TxtImgMode{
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
        emTxtZhuZi2,

    }
    public TxtImgMode txtimgmode;

    private long position;
    private boolean mIsDisableShow;
    private TGtRect m_rt;
    private TGtRect m_rt1;

    /**
     * 上一个特效源
     * */
    McvImageItem lastsrc;

    /**
     * Vertical scroll of the list as one strip: it wraps at the total height, and the items are
     * drawn from the wrap point upward until the box is covered.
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
            // Output size is computed once, only for items with no height yet and a known width,
            // so it never divides by a zero width. Text images keep their own size. Others fill
            // the box width and keep their aspect ratio, e.g. 400x300 in an 800-wide box gives
            // 800x600.
            if (item.outh==0 && item.imgw!=0) {
                if (mIsTxtImg) {
                    item.outw = item.imgw;
                    item.outh = item.imgh;
                }
                else {
                    item.outw = dstw;
                    item.outh = (int) (item.imgh * dstw / item.imgw);
                }
            }
        }

        //计算高度总和
        int allH = 0;
        for (int i = 0; i < imglist.size(); i++) {
            McvImageItem item = imglist.get(i);
            allH += item.outh;
        }
        // Less than 8 pixels of strip is not drawn; this also keeps the modulo below from dividing
        // by zero.
        if (allH < 8)
            return;


        //当前显示到的位置
        curshowpos = (int) (movespeedfps1 * frame / movespeedfps2 % allH);

        //第一张图片应该显示的位置
        int curH = 0;
        int startshowid = -1;
        // Sums heights from the last item backwards until the offset is reached. That item
        // straddles the bottom edge and dsty is its top. A match always exists because the full
        // sum equals allH, which is greater than the offset.
        for (int i = imglist.size()-1; i >= 0; i--) {
            McvImageItem item = imglist.get(i);
            curH += item.outh;
            if (curH >= curshowpos) {
                startAddH = curH-curshowpos;
                dsty = (int) (dsth - startAddH);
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

        // True only while item 0's top is within one frame's advance (plus one pixel) of the
        // bottom edge, i.e. just after the strip wraps. Play ends only if over 10 s have passed
        // since beginItemTick.
        if ( startshowid==0 ){
            if (movespeedfps1 / movespeedfps2 + 1 + dsty >=dsth  ){
                //头显示完了
                if ( tick-beginItemTick > 10*1000 )
                    setPlayEnd(true);
            }
        }
        // Walks indices downward, wrapping from 0 to the last item. Each step moves up by the next
        // item's height, and it stops after drawing an item whose top is above the box.
        while (i >= 0) {
            McvImageItem item = imglist.get(i);
            item.prepareTex();

            int outh = item.outh;

            if (  item.isTexOk()){

                int dstx = (dstw - item.outw) / 2;
                rtDraw.setWH( left+dstx, top+dsty,item.outw ,outh);
                // Tiled mode moves the draw rect back to the box origin and shifts the source rect
                // by the same amount as a fraction of the item size, so the texture wraps inside
                // the item's area.
                if ( isTiled()  ){
                    rtsrc.set(0,0, 1,1 );
                    float dstw2 = rtDraw.width();
                    float dsth2 = rtDraw.height();
                    if (dstw2==0 || dsth2==0)
                        continue;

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

        // Loads the texture of the item that will scroll in next when the loop did not cover the
        // whole list.
        if ( counth<imglist.size() && i>=0 )
            imglist.get(i).prepareTex();
        freeUnused();
    }

    private long mLastCheckUnusedTick=0;
    protected void freeUnused(){
        long tick=sa.GetTickCount();
        // The first call only starts the timer.
        if ( mLastCheckUnusedTick==0 )
            mLastCheckUnusedTick=tick;

        // Scans at most once per half of the page's maximum unused time.
        if ( tick-mLastCheckUnusedTick < getPage().getMaxUnusedTime()/2 )
            return;

        mLastCheckUnusedTick=tick;
        for (int i=0;i<imglist.size();i++){
            if ( imglist.get(i).tex!=null ) {
                // A useTick of 0 means the item was never drawn; such textures are kept.
                if (tick - imglist.get(i).useTick > getPage().getMaxUnusedTime() && imglist.get(i).useTick != 0) {
                    sa.ps("d9:free unused [%s]-%d ", Name, i);
                    imglist.get(i).freeTex();
                }
            }
        }
    }

    /**
     * "day_6_00[p8x4].png" gives Point(8, 4): x is rows, y is columns. It returns null when there
     * is no "[p" or no "]" after it, and on any parse error.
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
        // Each text image is loaded only while its Tex is null and a file is set. Clearing the
        // file name stops further attempts.
        if (txtimgmode!=TxtImgMode.emTxtImgNull || txtimg1file!=null) {
            if (txtimg1==null && txtimg1file!=null) {
                // A missing file returns before the item textures below are refreshed.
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
                    // The rows and columns from the file name drive the sprite animation in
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
        // A non-empty list always has a current item.
        if (curitemno==-1)
            curitemno=0;
    }

    @Override
    public McvItem newItem() {
        // The new item's index is its position at the end of the list.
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
    private boolean m_isgif;

    private DrawGif gif;

    private Canvas canvas;

    private Bitmap mBitmap;
    /**
     * 是文字
     * */
    boolean mIsTxtImg;
    /**
     * 设置是否是文字
     * */
    public void setTxtImg(boolean isTxt){
        mIsTxtImg = isTxt;
    }
    public boolean isTxtImg(){
        return mIsTxtImg;
    }

    private int movespeedfps1;
    private int movespeedfps2;

    private void resetCanvas() {
        // The previous bitmap is released before it is replaced.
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

    void refreshTxtMoveX() {
        if (txtimg1==null )
            return;
        // The offset grows with 1.5x the box width relative to the image width. E.g. width 400,
        // imgw 300, speed 1.5, frame 100: 2 * 1.5 * 100 = 300.
        float w=width*1.5f;
        float fActDiv=w/txtimg1.imgw;
        int playframecount = (int) getPlayFrameCount();
        txtimgMoveX = (int) (fActDiv * txtimgspeed * playframecount);
    }


    /**
     * Scratch rects reused on every frame; they must be assigned before any draw method uses them.
     */
    TGtRect st1;
    TGtRect st2;
    TGtRect rt1;
    TGtRect rt2;
    TGtRect at1;
    TGtRect at2;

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

            // Splits the box at width - x so the right part of the source lands on the left and
            // the left part on the right, wrapping the scroll. E.g. width 200, offset 450: x 50,
            // rt1 0..150, rt2 150..200, source split at 0.25.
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

    void drawLiuGuang2(McvImageItem item,TGtRect rt) {
        RectF rtdst1=new RectF();
        rtdst1.set(rt.left,rt.top,rt.right,rt.bottom);
        if (txtimg1==null ) {
            return ;
        }
        Date now = new Date();
        long frame = now.getTime();
        // Weight from wall-clock milliseconds, fx = (1 - cos(2π t / txtimgAniTime)) / 2, which
        // swings 0..1. At a quarter period it is 0.5. txtimg1 gets fx and txtimg2 gets 1 - fx, so
        // the two cross-fade.
        float fx = (float) (1.0f - Math.cos((double) frame / this.txtimgAniTime * 3.1415926f * 2.0));
        fx = fx / 2;
        // With no second image, the first is drawn at full weight.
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

    void drawZhangFang(McvImageItem item,TGtRect rt) {
        float fTime=1.0f;
        if (txtimg1!=null && txtimg1.imgcol!= 0) {

            m_rt1.setWH(left,top,width,height);
            long playframe = getPlayFrameCount();
            int delaycount = 6;
            // Each sprite frame is held for 6 draw frames. E.g. 8x4 = 32 frames gives a 192-frame
            // cycle; at playframe 200, showindex 1 and fptn 2/6. fTime is the progress through the
            // cycle, 0..1.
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
                // Scale grows from 0.3 to 1.4. Alpha rises 0.2 to 0.5 by 0.3, 0.5 to 1.0 by 0.8,
                // then falls to 0 at the end of the cycle.
                float fp = 0.3f + fTime * 1.1f;

                float w = m_rt.width() * fp;
                float h = m_rt.height() * fp;
                float alpha = 1.0f;
                m_rt1.set(x-w/2,y-h/2,x+w/2,y+h/2);
                if (fTime<0.3f)
                    alpha = 0.2f + fTime;
                else if (fTime<0.8f)
                    alpha = 0.5f + (fTime - 0.3f);
                else
                    alpha = 1.0f - (fTime - 0.8f) * 5;

                getCanvas().drawRectAlpha(item.tex, m_rt1, null, 1, alpha);

                // The previous item's texture is freed only after the new one has been drawn.
                if (lastsrc != null && lastsrc != item)
                    if (lastsrc.isTexOk())
                        lastsrc.freeTex();
            }
        }
    }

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
            // Not wrapped, so the move, zoom and blur below run once and then stay at their end
            // values. Without a sprite, fTime stays 1.
            fTime = (float) playframe / count1p;
            showindex = showindex % countall;
            getCanvas().setDrawAni(txtimg1.imgrow,txtimg1.imgcol,showindex,fptn);
            getCanvas().drawRect(txtimg1.texid, m_rt1, null, 2);
            getCanvas().closeDrawAni();
            long tick = getTickCount();
            // Advances only on the last sprite frame after playtime seconds have passed.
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
                // Moves right by 15% of the width, from 7.5% left of center to 7.5% right.
                float x = m_rt.left + m_rt.width() /2 - maxline * 0.5f + maxline * fTime;
                float y = m_rt.top + m_rt.height() /2;
                float fp = 1.0f;
                // Zoom goes from 1.15 down to 1.0 by fTime 0.4.
                if (fTime < 0.4f)
                    fp = 1.0f + 0.15f * (0.4f - fTime) / 0.4f;
                float w = m_rt.width() * fp;
                float h = m_rt.height() * fp;
                m_rt1.set(x-w/2,y-h/2,x+w/2,y+h/2);
                float am = 0.0f;
                // Blur goes from 32 to 8 over the first 0.2, then to 0 by 0.4.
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

}

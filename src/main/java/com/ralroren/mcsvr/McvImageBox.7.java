package com.ralroren.mcsvr;

import android.graphics.RectF;

import java.util.ArrayList;

// 图片
public class McvImageBox extends McvObj {
    public int blendmode;
    public int centermode;
    public float repeatStep;
    public ArrayList<McvImageItem> imglist;
    boolean mIsTxtImg;
    private int movespeedfps1;
    private int movespeedfps2;
    private long position;
    private RectF mAniSuv;
    private TGtRect m_suv;
    private TGtRect mTmpSuv1;
    private TGtRect mTmpRect1;
    private TGtRect mTmpRect2;
    TGtRect mDrawRect1a;
    float[] pitchx;
    float[] pitchy;
    final int[] colors1;
    TGtRect rt2;
    private float mAniOffsetX;
    private float mAniOffsetY;

    public void drawRect1(McvImageItem item, RectF drawRect1, RectF suv, int tmode) {
        if (item == null)
            return;

        // With tile ring on, the x position wraps at the canvas width and then shifts by the
        // parent's tiled offset, or by this object's own when there is no parent.
        if (tilering != 0 || (parentObj != null && parentObj.tilering != 0)) {
            float newleft = sa.fmod(drawRect1.left, getMcv().m_mcvwidth);
            newleft += parentObj != null ? parentObj.mTiledx : mTiledx;
            float newright = newleft + drawRect1.width();
            mDrawRect1a.set(newleft, drawRect1.top, newright, drawRect1.bottom);
            drawRect1 = mDrawRect1a;
        }
        if (item.scaletype == TImgScaleType.emScaleTile && angle == 0 && item.isTexOk() && item.tex.imgw > 0) {
            // A UV range above 1 repeats the texture: a box 300 wide over an image 100 wide gives
            // u from 0 to 3, three copies.
            float tilex = width / item.tex.imgw;
            float tiley = height / item.tex.imgh;

            m_suv.set(0, 0, tilex, tiley);
            suv = m_suv;
        }
        if (item.scaletype == TImgScaleType.emScaleTileH && angle == 0 && item.isTexOk() && item.tex.imgw > 0) {
            float tiley = height / item.tex.imgh;
            // Keeps the image's aspect at the box height: with height 50 and an image 100 high
            // (scale 0.5) and 100 wide, each repeat is 50 wide, so a box 300 wide gives u from 0
            // to 6 while v stays 0 to 1.
            float tilex = width / (item.tex.imgw * tiley);
            m_suv.set(0, 0, tilex, 1);
            suv = m_suv;
        }

        // Every exit below must call closeDrawRectEx, including the early pitch return.
        if (alpha != 1)
            getCanvas().setDrawRectEx(alpha);

        // Sliced textures are drawn by drawPitch, and the suv argument is ignored.
        if (item.isTexOk() && item.tex.pitch != Tex.PitchMode.emPitchNull){
            drawPitch(item,drawRect1,tmode);
            if (alpha != 1)
                getCanvas().closeDrawRectEx();

            return;
        }

        if (suv == null)
            suv = mAniSuv;

        // A text texture holding several rows stacked vertically is drawn as one line, with the
        // rows placed side by side. Each row takes stepy of the texture height, and only part of
        // the last row's width is used.
        if(this.mIsTxtImg && item.imgrow > 1){//垂直排列多图
            float drawx = drawRect1.left - this.left;//累计偏移量 目标框已考虑了整体偏移量
            int curfrow = 0;
            if (drawx < 0) { //必在左边 可修正
                // Rows wholly to the left are skipped: drawx -250 with rows 100 wide starts at row
                // 2 with drawx -50.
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

                    // The last row holds only what remains of the line length, e.g. imglen 250
                    // with rows 100 wide leaves 50, so u ends at 0.5.
                    curfrlen = item.imglen-(item.imgrow-1)*item.imgw;
                    uxend = (float)curfrlen/item.imgw;
                }
                m_suv.set(0, ystartu, uxend,ystartu+stepy);
                // This changes the caller's rectangle in place.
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
                if(stag.contains("angleTR")){
                    String Vorg = UDPHelper.getValue(stag,"angleTR");
                    McvObj rcFrom = getPage().FindObjByName(Vorg);
                    // The width check avoids a division by zero. The angle follows the slope
                    // height/width of the object named in the tag.
                    if(rcFrom != null && rcFrom.width > 0)
                    {

                        float tora = (float) Math.atan(rcFrom.height/rcFrom.width);
                        rectangle = sm.r2a(tora);
                    }

                }
                // Mode 1 rotates about the centres of both the UV region and the target box.
                // Otherwise it rotates about the top-left corner.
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
                        // Repeat count of the middle slice in source pixels: at scaley 0.5, a
                        // 200-wide gap is 400 source pixels, and a slice of 0.25 of a 400-wide
                        // image is 100 pixels, so it repeats 4 times.
                        float tilex = dstRect2.width()/scaley/(rt1.width()*item.imgw);
                        player.setDrawTile(tilex,1);
                        getCanvas().drawRect(item.tex.texid,dstRect2,rt1,blendmode);
                        // Tiling is turned off again so that later draws on the shared renderer
                        // are not tiled.
                        player.setDrawTile(0,0);
                    }

                    break;
                }
                case emPitchX3:{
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
                        // When the two caps already fill the box, the right cap is drawn straight
                        // after the left one and the middle slice is skipped.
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
                case emPitch9:{
                    // A nine-slice needs at least nine regions, ordered row by row (Y*3+X). Column
                    // widths come from regions 0 and 2, and row heights from regions 0 and 6.
                    if(item.tex.suvlist.length >= 9){
                        float drawitemw = item.tex.imgw;
                        float drawitemh = item.tex.imgh;
                        // Corner sizes are clamped to the box so that opposite corners never
                        // exceed it.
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

            // Returns true for any pitch mode, even one that matches no case and draws nothing, so
            // the caller skips the normal draw.
            return true;
        }
        return false;

    }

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
            // The position is wrapped into one period measured from the scroll zero point. With
            // period 100, zero point 0, left 250 and width 60, this gives 50..110, which is drawn
            // again shifted to -50..10 to fill the gap.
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
            // Bounding the frame count keeps the float products below from losing precision on
            // long runs.
            frameno = frameno % (100000);//0-99999

            //正弦信号[频率 幅度 模式]
            float frequency = UDPHelper.getFloat(frame.spara,"f");
            if(frequency == 0) frequency = 0.3f;
            float maxpoint_a = UDPHelper.getFloat(frame.spara,"a");
            if(maxpoint_a == 0) maxpoint_a = height/10;
            int mode = UDPHelper.getInt(frame.spara, "mode");
            if(mode == 2){
                int round = (int) frameno%100;

                // Mode 2 flickers only in frames 21..39 of every 100, and only when rand(100) is
                // at least 40. Otherwise nothing is drawn and it then acts as mode 0.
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

            if(mode == 0){
                // Six-frame color cycle. Phases 0..2 add one extra copy, and phases 2..5 shift
                // every copy by twice the amplitude, left for 4 and 5 and right for 2 and 3.
                curcolorno = (int) (frameno % 6);
                if( curcolorno < 3 )
                    Width ++;
                // Copies run from -(n-1) to n-1, so they spread symmetrically around the original,
                // and |i| picks the color.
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
            // The per-copy tint must be reset to the object's own multiply color before anything
            // else is drawn.
            player.setDrawMulColor(this.mulcolor);
            need_restore = true;

        }

        // True only when the clip or multiply color was changed and the caller must restore it.
        // The tile-ring actions only set the flag and draw nothing.
        return need_restore;

    }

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
            // Output sizes are computed once. Multi-row text becomes one line imgw*imgrow long and
            // imgh/imgrow high. Other images are scaled to the box height, so 200x100 in a box 50
            // high becomes 100x50.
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

        // Below 8 pixels there is nothing to scroll, and this also keeps the modulo below from
        // dividing by zero.
        if(alldrawwidth < 8){
            return;
        }

        int movefpsupta = this.movespeedfps1;
        int movefps = this.movespeedfps2;

        int speed = movefpsupta/movefps + 1;
        // Pixels scrolled, wrapped to the strip length. With 3/2 and frame 10 this is 15. speed is
        // the per-frame step rounded up.
        int offset = (int)(movefpsupta*frameno/movefps%alldrawwidth);

        int drawx = 0;
        int i=imglist.size()-1;//从后往前
        for(;i>=0;i--){
            McvImageItem item = imglist.get(i);
            alldrawwidth2 += item.outw + gapstring;
            if(alldrawwidth2 >= offset){
                // Walking back from the last item finds the item crossing the right edge and its
                // x. Earlier items are then laid out leftward from it.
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
                int sty = (int)((ClientHeight - item.outh )/2);
                dstdrawRect.setWH(left + drawx, top + sty, flen, item.outh);
                drawRect(item,dstdrawRect,null,drawtmode);
            }

            // Play ends once the first item has been drawn, the next step passes the box width,
            // and more than 10*1000 ticks have passed since beginItemTick.
            if(i <= 0 && drawx + speed >= width && ntimecur - beginItemTick > 10*1000){
                setPlayEnd(true);
            }
            if(i == 0)//从后往前
                i=imglist.size()-1;
            else
                i--;

            // Drawing stops after the first item whose left edge is below 0, and the index wraps
            // from the first item back to the last.
            if(drawx >= 0){
                drawx -= imglist.get(i).outw+gapstring;
                count ++;
            }
            else
                break;

        }

        // The next item to enter is prepared ahead so that its texture is ready before it appears.
        if(count < imglist.size() && i >= 0){
            McvImageItem item = imglist.get(i);
            item.prepareTex();
        }

        this.freeUnused();

    }
}

package com.ralroren.mcsvr;

//  版图目标对象
public class McvImageBox extends McvObj
{
    /**
     * Tints cycled per glyph in seven-colour mode; the eighth glyph reuses the first.
     */
    static final int[] color7 = new int[]{-47616, -229632, -201924, -9126344, -13248771,
            -14193157, -6728194};

    //  是否是文字效果图
    boolean mIsTxtImg;

    private int movespeedfps1;
    private int movespeedfps2;

    McvImageItem lastsrc;

    /**
     * Shows one glyph at a time, centred, zooming and fading, in sequence over the item's
     * duration.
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

        // Frames per glyph, by integer division: if the item duration comes to 120 frames and
        // xlist holds 6 glyphs, each glyph shows for 20 frames.
        int cdur = item.getItemDuration() / FrameAni.FRAME_STEP_TICK / textitem.xlist.length;  //  单字时间
        int curzi = (int)(cframe / cdur);//  当前显示的字索引
        boolean lastdraw = false;
        // Past the last slot the last glyph stays drawn and setNext runs after drawing.
        if(curzi >= textitem.xlist.length)
        {
            //  已经到结束时刻了
            curzi = textitem.xlist.length - 1; //  确保最后1个字还是在的.
            lastdraw = true;
        }

        boolean ischar = isColor7();

        // Progress inside the current glyph's slot, from 0 to just under 1; at frame 45 with cdur
        // 20 this is glyph 2, frame2 5, ratio2 0.25.
        int frame2 = (int)(cframe % cdur);  //  帧剩余
        float ratio2 = (float)frame2 / (float)cdur; //  单字比率

        // Grows from 0.5 towards 4.5 across the slot; a "scale" key in the box tag replaces the
        // growth factor 4.
        float scale = 0.5f + ratio2 * 4;
        if(UDPHelper.checkKey(box.stag,"scale")==true){scale = 0.5f + ratio2 * UDPHelper.getFloat(box.stag,"scale");}
        float alpha = 1.0f;
        // Fade in over the first 30% of the slot and out over the last 30%; ratio2 0.15 and 0.85
        // both give alpha 0.5.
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

            // Texel to normalized texture coordinate factors.
            final float koub = 1.0f / (float)item.tex.imgw;
            final float kouh = 1.0f / (float)item.tex.imgh;
            if(ischar==true)
            {
                g.getPlayer().getMcvRender().setDrawMulColor(color7[curzi % color7.length]);
            }
            m_suv.setWH(curx*koub,textitem.cuty1*kouh,curwidth*koub,(textitem.cuty2 - textitem.cuty1)*kouh);

            drawRectAlpha(item,m_rt1,m_suv,1,alpha);

            // Reset the multiply colour to opaque white so the tint does not carry into later
            // draws.
            g.getPlayer().getMcvRender().setDrawMulColor(0xFFFFFFFF);
        }

        if(lastdraw==true)
        {
            //  本字结束了
            setNext();
        }

        // The previous item's texture is released only after the new item has been drawn, and
        // never when it is the same item.
        if((lastsrc != null)&&(lastsrc!=item)&&(lastsrc.isTexOk()==true))
        {
            lastsrc.freeTex();//  立即释放
        }
    }

    private Tex txtimg1;

    private TGtRect m_rt;

    /**
     * Glyphs start spread out, tilted and blurred, and gather into the plain text over 120 frames.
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

        // From frame 120 on, the whole image is drawn unsplit and playback may advance.
        if(curframe>=120)
        {
            this.drawRect(item,m_rt,null,1);
            this.checkNext(item);//  播完继续播
        }
        else
        {
            final int len = textitem.xlist.length;
            final float centerx = m_rt.left + m_rt.width() / 2.0f;
            // Blur starts at a sixteenth of the texture height, capped at 40, and falls linearly
            // to 0 at frame 120; a 320-high texture starts at 20 and is at 10 by frame 60.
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
                // Distance from the box centre is stretched by c2, which shrinks from 1.8 to 1
                // over 120 frames, so glyphs gather inward; a glyph 100 units right of centre is
                // drawn 140 units right at frame 60.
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
                // Blur is closed after every glyph so it does not leak into the next draw.
                this.getCanvas().closeDrawBlur();
            }
        }

        if((lastsrc != null)&&(lastsrc!=item)&&(lastsrc.isTexOk()==true))
        {
            lastsrc.freeTex();//  立即释放
        }
    }

    /**
     * Each glyph bobs on a sine wave whose phase moves along the string, optionally masked by a
     * scrolling txtimg1.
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

        // Runs before the texture check, so advancing is checked even on frames where nothing is
        // drawn.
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
        // Wrapping keeps wave phase and mask offset in a bounded range.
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
            // Zero speed is taken as 1 for the divisions only; biliv below uses the raw
            // speedLevel.
            if(speedl==0){speedl = 1;}  //  避免除0

            int curframe2 = (int)curframe;
            final int anidur = 120;
            // Frames per wave cycle: 120 at speed 1, 60 at speed 2.
            int anidur2 = anidur/speedl;

            float justh = 2*speedl;  //  图形高度

            // Phase offset along the string, 0 for the first glyph up to width/(justh*height)
            // cycles for the last, so the wave travels across the text.
            float widrate = i/(float)(len-1);//  整体X轴持续

            float ratiox2 = widrate * (this.width/(justh*this.height));//  转成帧数量

            float anic = (float)curframe2/(float)anidur2;
            anic += ratiox2;    //  加整体时长

            float biliv = 0.2f+0.3f*this.speedLevel;    //  速度越大扭曲的倾斜越大
            float diffy = m_rt.height()*0.1f*biliv;
            // Amplitude is 10% of the box height times biliv, never more than 1.5.
            if(diffy > 1.5f){diffy = 1.5f;}//  上限,防止破坏
            float diffy2 = diffy*(float)Math.sin(anic*6.283185f);

            m_rt1.setWH(midx+0-curwidth/2,midy+diffy2-curheight/2,curwidth,curheight);

            final float koub = 1.0f / (float)item.tex.imgw;
            final float kouh = 1.0f / (float)item.tex.imgh;

            m_suv.setWH(textitem.xlist[i]*koub,textitem.cuty1*kouh,textitem.wlist[i]*koub,(textitem.cuty2 - textitem.cuty1)*kouh);

            if(txtimg1!=null)
            {
                // Glyph rectangle as a 0..1 fraction of the box, then shifted left by
                // curframe*justh mask pixels so the mask scrolls.
                st1.left = (m_rt1.left-m_rt.left)/m_rt.width();
                st1.right = (m_rt1.right-m_rt.left)/m_rt.width();
                st1.top = (m_rt1.top-m_rt.top)/m_rt.height();
                st1.bottom = (m_rt1.bottom-m_rt.top)/m_rt.height();

                float movelen1 = -(float)curframe*justh/txtimg1.imgw;
                st1.move(movelen1,0.0f);

                getCanvas().setDrawMsk(txtimg1.texid,st1);
            }

            this.drawRect(item,m_rt1,m_suv,1);
            // Closed for every glyph, also when no mask was set.
            this.getCanvas().closeDrawMsk();
        }

        if((lastsrc != null)&&(lastsrc!=item)&&(lastsrc.isTexOk()==true))
        {
            lastsrc.freeTex();//  立即释放
        }
    }

    /**
     * Text slides in glyph by glyph, then waves and jitters with decaying displacement, optionally
     * masked.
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
        // Steps every 4 frames. For the first len steps the string is shifted by 90% of the box
        // width minus glyph curidx's source x; then bilialpha falls from 0.55 to 0.1 by step 2*len
        // and stays there. With len 5: shift during steps 0-4, 0.55 at step 5, 0.1 from step 10.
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

        // Jitter phase advances 0.2 cycle every 60/speed frames.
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
            float resh3 = ((float)Math.sin((ddpx*speedl*1.25f/ width)*6.283185f));
            if(resh3 < 0){resh3 = 0;}
            resh3 = resh2 * resh3;

            //  最后追加抖动（类似擦黑板）
            float sinrate = 0.2f;//  正弦乘数
            float sinrate2 = 0.2f;
            float yeah = curheight*sinrate * (float)Math.sin((ddpx/width+ sinrate2 * cic1)*6.283185f);

            // bilialpha damps only the jitter and wave offsets.
            m_rt1.setWH(ddpx+yeah*bilialpha,midy+resh3*bilialpha-curheight/2,curwidth,curheight);

            final float koubx = 1.0f / (float)item.tex.imgw;
            final float kouby = 1.0f / (float)item.tex.imgh;

            m_suv.setWH(textitem.xlist[i]*koubx,textitem.cuty1*kouby,textitem.wlist[i]*koubx,(textitem.cuty2 - textitem.cuty1)*kouby);

            if(txtimg1!=null)
            {
                st1.left = (float)(m_rt1.left-m_rt.left)/(float)m_rt.width();
                st1.right = (float)(m_rt1.right-m_rt.left)/(float)m_rt.width();
                st1.top = (float)(m_rt1.top-m_rt.top)/(float)m_rt.height();
                st1.bottom = (float)(m_rt1.bottom-m_rt.top)/(float)m_rt.height();

                // Mask scrolls 2*speed mask pixels per frame.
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

    int mRoamOffsetT;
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

        // Parameters are loaded on first draw.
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
            // Zero speed falls back to movespeedfps1/movespeedfps2.
            if(speed == 0){speed = (float)movespeedfps1 / (float)movespeedfps2;}

            //  时钟
            float dt1 = para3.dt;
            // Zero interval defaults to 5; it is multiplied by 1000 to compare with the tick
            // count.
            if(dt1 == 0){dt1 = 5;}

            // -1 marks no offset yet; the random offset backdates the first direction tick so
            // boxes do not all turn together.
            if(mRoamOffsetT == -1)
            {
                mRoamOffsetT = rand((int)(dt1 * 1000));
            }

            long curtick = sa.GetTickCount();
            // A new random heading is picked on the first call and each time the interval passes.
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

            // Without a range the box roams the whole mcv area.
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
    public AniPara.TAniPara tpara;

    public int blendmode;
    public int speedLevel;

    boolean isColor7()
    {
        //  是否七色
        if((mIsTxtImg == true))
        {
            // Requires the parent to be a McvTextBox when mIsTxtImg is set.
            McvTextBox box = (McvTextBox) this.parentObj;
            if((box.drawmode == 0)&&(box.fontcolorMode == 3)&&(box.fontcolor==0xFFFFFFFF))
            {
                return true;
            }
        }

        return false;
    }

    private TGtRect m_rt1;

    private TGtRect m_suv;
    TGtRect st1;

    long mLastRoamDirTick;      //  上次方向时钟
    float mRoamDirX;           //  方向x
    float mRoamDirY;           //  方向y
}

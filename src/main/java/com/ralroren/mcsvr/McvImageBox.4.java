package com.ralroren.mcsvr;
import android.graphics.RectF;

import java.util.ArrayList;

public class McvImageBox extends McvObj {

    enum TxtImgMode {
        emTxtImgNull,
        emTxtImgLiuGuang1,
        emTxtImgLiuGuang2,
        emTxtImgLiuGuang3,
        emTxtImgZhanFang,
        emTxtImgFuYun,      //浮云
        emTxtDaZi,		//大字
        emTxtLuoZi,		//掉字
        emTxtNingJu,	//凝聚
        emTxtZhuZi,	//逐字
        emTxtBoLang,	//波浪
        emTxtHuanKuai,
        emTxtDaGun,	//大滚
        emTxtErRenZhuan,//二人转
        emTxtKuaiLeZuHe,//快乐组合
        emTxtYinXian,	//引线
        emTxtDanzi,	//单字
        emTxtLuoZi2,	//掉字2
        emTxtZhuZi2	//逐字2
    }

    public String src;

    public String imgmask;
    public int blendmode;
    public boolean IsTransparent;	//图片是否透明
    public int backcolor;
    public int ring;
    public int ringtag;
    public int ringstep;
    public int ringoffset;
    public int ringPosMode;
    float rx;
    float ry;
    public ImageAni.AniMode animode=ImageAni.AniMode.aniNull;
    ArrayList<TGtQuad> cutlist;
    int cutlistRing;
    int mImgMskTexId;
    public TxtImgMode txtimgmode;
    boolean mIsTxtImg;
    public int mInfoMove;
    private int movespeedfps1;	//本项速度=movespeedfps1/movespeedfps2个真正的帧号
    private int movespeedfps2;
    LedSet.TDrawOffset mskDrawOffset;
    private TGtRect m_rt;
    EglShaderDrawList.QBuffer mRingBuffer;
    EglRender.DrawRingListener onDrawRing;
    TGtRect mskSuv;
    private TGtRect mTmpSuv1;
    private TGtRect mTmpRect1;

    private void drawRing1(McvImageItem img,TGtRect rt) {
        // Values of 100 and above select the same ring mode in reverse: 112 draws mode 12 with
        // IsForward false.
        int origin_ring=ring%100;
        if (img==null) return;
        if (!img.isTexOk()) return;
        EglRender render=g.getPlayer().getMcvRender();
        getCanvas().setClipRect(cutrect);
        float imgw=img.getImgWidth();
        float imgh=img.getImgHeight();
        if (imgw==0 || imgh==0) return;
        int blendmode = getblendmode();
        if (origin_ring!=4) {
            if (!g.getPlayer().isMcBox()) {
                return;
            }
            McvPlayer player= g.getPlayer();
            // The face list is cached per ring mode and rebuilt only when the mode changes.
            if (cutlist==null || origin_ring!=cutlistRing) {
                cutlist=new ArrayList<>();
                if (!player.mMcBoxMgr.getMcvFaceList(origin_ring,cutlist)) {
                    // On failure the list is left untagged, so a later call with a nonzero mode
                    // asks for it again.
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
            if (origin_ring  == 11 ||
                    origin_ring == 12 ||
                    origin_ring == 13) {
                // Modes 11 to 13 scroll across the image width. Modes 21 to 23 scroll down the
                // image height.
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
            boolean IsForward = ring < 100;

            // The per-slice listener is passed only for still single-character text. Otherwise no
            // callback is made.
            EglRender.DrawRingListener listener=null;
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
                // In position mode 1 the ring is placed at rx,ry, keeping the item's offset from
                // the box's own left/top.
                float x2=rx+offsetx2-left;
                float y2=ry+offsety2-top;
                render.drawRingUV(img.tex.texid, img.tex.imgw, img.tex.imgh, backcolor, x2,
                        y2, imgw1, imgh1,
                        cutlist, 0, blendmode, IsHG, IsForward,
                        offset_u, offset_v,listener, ringtag);
            }
            }
        else if (origin_ring==4) {
            // With no slant the texture is stretched by rect over image size. A 200 wide rect over
            // a 100 wide image gives u from 0 to 2.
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
            // The slanted strip buffer is built on the first draw only. Nothing here rebuilds it
            // when rt, angle or ringstep change.
            if (mRingBuffer==null) {
                // build up to 64 slanted quads covering the rect, with their uv slices
                ArrayList<TGtQuad> list=new ArrayList<>();
                ArrayList<TGtQuad> listuv=new ArrayList<>();
                float offsetx=ringoffset;
                float imgwidth =ringstep;
                float imgheight =rt.height();
                float angle2=angle;
                boolean bright=false;
                // A negative angle mirrors the slant, and the strips start from the bottom edge
                // instead.
                if (angle2<0) {
                    angle2=-angle2;
                    bright=true;
                }
                float sinv=(float)Math.sin(sm.a2r(angle2));
                float cosv=(float)Math.cos(sm.a2r(angle2));
                float tanv;
                float movew;
                // Near 90 degrees tan grows without bound, so it is clamped and the strip width is
                // fixed at twice the image height.
                if (angle2>=89) {
                    tanv=1000;
                    movew=2*imgh;
                } else {
                    tanv=(float)Math.tan(sm.a2r(angle2));
                    // This is the horizontal span of one slanted strip. At 45 degrees with imgh
                    // and rect height 100 it is 141.4 + 100 = 241.4.
                    movew=imgh/sinv + imgheight/tanv;
                }
                if (imgwidth ==0) {
                    // A ringstep of 0 makes the step equal to the strip width, so strips touch
                    // without gaps.
                    imgwidth =movew;
                }
                float movew1=imgh/tanv + imgheight/sinv;
                // At angles up to 1 degree the tan divisor is too small, so one strip spans the
                // whole rect in u.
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
                    // Start whole steps to the left so the slanted start covers the left edge.
                    // With movew 241.4 and step 100, cnt is 2 and x moves back 200. The 0.01
                    // absorbs float error such as 2.999.
                    int cnt = (int) (movew / imgwidth + 0.01f);
                    x -= (cnt * imgwidth);
                }
                x += offsetx;
                float imgh1=imgh*sinv;
                float imgw2=imgh*cosv;
                float dv=0;
                float du=movew1/imgw;
                // At most 64 strips are built, whatever the rect width.
                for(int i=0; i<64 && x<rt.right; i++){
                    TGtQuad quad=new TGtQuad();
                    if (bright) {
                        quad.set(x,y, x+movew-imgh1,y-imgheight-imgw2, x+movew,y-imgheight, x+imgh1,y+imgw2);
                    } else {
                        quad.set(x+imgh1,y-imgw2, x+movew,y+imgheight, x+movew-imgh1,y+imgheight+imgw2, x,y);
                    }

                    for(int i1=0; i1<quad.p.length; i1++){
                        // Corners are stored in output coordinates, because the buffer is drawn
                        // with the canvas size below.
                        getCanvas().getOutPos(quad.p[i1]);
                    }
                    list.add(quad);

                    TGtQuad quad1=new TGtQuad();
                    quad1.setWH(dv,0,du,1);
                    listuv.add(quad1);

                    x += imgwidth;
                    // Each strip continues u where the previous one ended, so the image runs on
                    // across strips.
                    dv += du;
                }
                mRingBuffer=render.createVertexBufferQ(list.size(),list,listuv);
            }
            if (mRingBuffer==null) return;
            TGtRect suv=mTmpSuv1;
            suv.set(0, 0, 1, 1);
            // Scrolling is applied through the uv rect each frame. The cached buffer stays
            // unchanged.
            float move = getMoveU(imgw);
            suv.move(move,0);
            TGtRect clip = rt;
            getCanvas().getOutRect(clip);
            render.setClipRect(clip);
            render.drawQBuffer(img.tex.texid, mRingBuffer,(int)render.getCanvasWidth(), (int)render.getCanvasHeight(),
                    blendmode, 0, suv, alpha, mulcolor);
        }
    }

    /**
     * Returns the scroll as a fraction of the width. Speed 1/2, 500 frames and width 200 give 250
     * % 200 = 50, so 0.25, negated for right moves. The width must be at least 1 and movespeedfps2
     * nonzero, or the integer division throws.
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
     * Mode 0 is raised to 1 for text images, for alpha below 1 and for transparent images. Mode 3
     * is raised to 1 only when alpha is below 1.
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

    void setClipRect() {
        // Scroll mode: the offset runs from m_mcvwidth down toward -m_mcvwidth and then repeats.
        // With width 128 and frame 300, 300 % 256 = 44 gives an offset of 84.
        if (mInfoMove==1) {
            long frame=getPlayFrameCount1();
            frame = frame % (mcv.m_mcvwidth*2);
            float fleft = mcv.m_mcvwidth-frame;
            m_rt.setWH(left, top, width, height);
            m_rt.move(fleft, 0);
        } else {
            m_rt.setWH(left, top, width, height);
        }
        mAniClipRect=null;
        if (g.getPlayer().isMcBox()) {
            int faceid = this.faceid;
            // A face id of 0 falls back to the animation's face. A nonzero face in box mode takes
            // priority over the frame animation cut rect.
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

        // Clip priority: own cut rect, then the parent's, free move, unrotated box, 90 degree box,
        // and last the animation rect, which may be null.
        if (cutrect!=null) {
            getCanvas().setClipRect(cutrect);
        }else if (parentObj!=null && parentObj.cutrect!=null) {
            getCanvas().setClipRect(parentObj.cutrect);
        } else if (isFreeMove()) {
                getCanvas().setClipRect(mAniClipRect);
        } else if (angle==0) {
            if (mAniClipRect!=null) {
                RectF rt=sa.getCrossRect(m_rt, mAniClipRect);
                // With no overlap the clip falls back to the animation rect alone.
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
            // At 90 degrees width and height swap around the centre.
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

        // Without an image source only the background colour is drawn.
        if (src==null) {
            drawBackColor(m_rt);
        }
    }

    void drawWithMsk(McvImageItem img,int for_tex_type) {
        if (mMskObj==null) return;
        if (img==null) return;
        img.prepareTex();
        if (!img.isTexOk()) return;
        // Only one FBO is shared, so a mask draw is skipped while another is already rendering
        // into it.
        if (mcv.getFBO()!=null && mcv.getFBO().isInFBO()) return;
        if (mcv.getFBO()==null) {
            mcv.initMcvFBO();
        }
        if (mcv.getFBO()==null) {
            return;
        }
        // The mask is drawn with its own offset, and the caller's offset is restored after endFBO.
        LedSet.TDrawOffset saveoffset=mcv.getOffset();
        if (mskDrawOffset==null) {
            mskDrawOffset=new LedSet.TDrawOffset();
        }
        mcv.setOffset(mskDrawOffset);
        // render the mask object into the FBO
        mcv.getFBO().beginFBO();
        mcv.getFBO().clearFBOScreen();
        // The flag is false only while the mask draws itself into the FBO.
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

        // Normalise the mask rect to FBO texture space. A left of 128 in a 512 wide FBO becomes
        // 0.25.
        float fw=1f / mcv.getFBO().getFboWidth();
        float fh=1f / mcv.getFBO().getFboHeight();
        msk_rt.mul(fw,fh);
        msk_rt.insy1();

        setClipRect();
        // setClipRect may have shifted m_rt for scrolling, so it is reset to the unshifted rect
        // here.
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

        // Mask modes 3 and 4 set the first flag, 2 and 4 the second, so mode 4 sets both.
        getCanvas().drawMsk(img.tex.texid, m_rt,suv1,msk_tex,msk_rt,1,mskmode==3 || mskmode==4,mskmode==2 ||mskmode==4,3);
    }

    void drawWithMskImg(McvImageItem img,int for_tex_type) {
        if (imgmask.length()==0) return;

        // An id of 0 means not loaded. A failed load stays 0 and is retried on the next call.
        if (mImgMskTexId==0) {
            String file=getMediaFile(imgmask, getMcv().getDir());
            if (file.length()==0)   return;
            mImgMskTexId = g.getPlayer().getEglHelper().createTextureByBmp(file);
            if (mImgMskTexId==0) return;

        }
    }

}

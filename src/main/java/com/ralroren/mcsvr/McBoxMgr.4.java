package com.ralroren.mcsvr;

import android.graphics.PointF;
import java.util.ArrayList;
import java.util.List;

// 玩家盒子皮肤处理器
public class McBoxMgr {
	public static int ZOOM_MODE=0;
	public static int mcboxtype=1;
	public static int MAX_MCVWIDTH  = McBoxMgr.MAX_MCVWIDTH0;
	public static int MAX_MCVHEIGHT = McBoxMgr.MAX_MCVHEIGHT0;
	static List<McBoxModel> mModelList=new ArrayList<>();
	public McBoxModel model_box=null;//盒子模型
	public  McBoxModel model_mcv=null;
	private int mIsAutoCopyFace=1;		//自动复制面模式
	private int mCopyFaceId=0;	//复制源面号
	private int mFaceTag=0;				//目标面标记(翻转/镜像)
	private DrawListener mDrawListener=null;
    public void setAppPreviewLook(int look) { this.mAppPreviewLook = look; }
    void setSuv01(TGtQuad suv, McBoxModel mbox){
        float xs01,ys01;
        // Converts pixel coordinates to 0..1. With a width of 256, x = 64 becomes 0.25. ZOOM_MODE
        // 0 divides by the fixed maximum canvas, other modes divide by this model's canvas.
        if(ZOOM_MODE==0){
        xs01 = (float)1.0/(float)MAX_MCVWIDTH;
        ys01 = (float)1.0/(float)MAX_MCVHEIGHT;
        }else{
        xs01 = (float)1.0/(float)mbox.mcvwidth;
        ys01 = (float)1.0/(float)mbox.mcvheight;
        }

        suv.mul(xs01, ys01);

        // In the editor the quad is zoomed by the same factors after scaling, so this must stay
        // after mul.
        if((g.isInEditApp())) {//编辑器
            suv.zoomin(xs01,ys01);
        }

        //翻转
        for(int i=0;i<4;i++){
            // Flips V so that y = 0.25 becomes 0.75. This must come last, after all scaling.
            suv.p[i].y=1.0f-suv.p[i].y;
        }
    }
    private int mAppPreviewLook=-1;
    /**
     * One entry per out face: the source UV, the previous quad and the target quad used when
     * drawing.
     */
    static class DrawBuf{
        TGtQuad out;
        TGtQuad suv;
        TGtQuad prev;
        McBoxModel.FaceInfo outface;
        McBoxModel.FaceInfo srcface;
        TGt3DQuad outvbuf0;
        boolean istmp;
        void set(TGtQuad _src,TGtQuad _prev,TGtQuad _out,McBoxModel.FaceInfo _sf,McBoxModel.FaceInfo _of){
             out=_out;
             suv=_src;
             prev=_prev;
             outface=_of;
             srcface=_sf;
         }


    }
    ArrayList<DrawBuf> drawbuf=new ArrayList<>();
    DrawMF mDrawMF=null;

    void refreshCopyFace(McBoxModel model_box,McBoxModel m_mcv,float xs,float ys,float xs1,McBoxSize boxBuilderSize,boolean is01){
     if(model_box==null||m_mcv==null){
        sa.ps("BAD refresh copyface !");
        return;
    }

      // Mode 2 runs only when the two models are different objects. Out faces whose side face is
      // 5, 2 or 3 copy that face of model_box.
      if(mIsAutoCopyFace==2 && m_mcv!=model_box) {
            for (int i = 0; i < m_mcv.faces.size(); i++) {
                if (m_mcv.faces.get(i).isOutFace()) {
                    McBoxModel.FaceInfo sf=m_mcv.faces.get(i);
                    int dstface=getSideFace(sf.id);
                    if (dstface == 5||dstface == 2||dstface == 3) {
                        McBoxModel.FaceInfo srcface = model_box.findFace(dstface);
                        if (srcface == null) continue;
                        int outid=findOutfaceInDrawBuf(sf.id);
                        // An existing entry keeps its out and prev quads and gets only a new
                        // source face and UV. A new entry is appended only when none is found for
                        // this out face.
                        if(outid>=0){
                              drawbuf.get(outid).srcface=srcface;

                              TGtQuad suv= new TGtQuad();
                              suv.set( srcface.mcvQuad);
                              suv.mul(xs, ys);

                              //翻转
                              if(is01) setSuv01(suv, model_box);

                              drawbuf.get(outid).suv=suv;

                        }else {
                            TGtQuad prev = new TGtQuad();
                            TGtQuad suv = new TGtQuad();
                            TGtQuad out= new TGtQuad();

                            out.set(sf.outQuad);
                            prev.set(sf.prevQuad);
                            suv.set( srcface.mcvQuad);
                            DrawBuf buf=new DrawBuf();
                            suv.mul(xs, ys);
                            // The out quad uses the same xs1 factor on both axes, because xs1 is a
                            // ratio of face sizes, not of width and height.
                            out.mul(xs1, xs1);
                            //翻转
                            if( is01) setSuv01(suv, model_box);

                            buf.set(suv,prev,out,srcface,sf);

                            drawbuf.add(buf) ;
                        }
                    }
                }

            }
        }



        if (mIsAutoCopyFace == 3  || mIsAutoCopyFace == 5 || mIsAutoCopyFace == 6
                 || mIsAutoCopyFace == 19 || mIsAutoCopyFace == 20
                 || mIsAutoCopyFace == 11 || mIsAutoCopyFace == 12 || mIsAutoCopyFace == 13 || mIsAutoCopyFace == 14
                 || mIsAutoCopyFace == 21|| mIsAutoCopyFace == 25) {

            for (int i = 0; i < m_mcv.faces.size(); i++) {
                if (m_mcv.faces.get(i).isOutFace()) {
                    McBoxModel.FaceInfo sf=m_mcv.faces.get(i);

                    //屏蔽无关面
                    int dstface=getSideFace(sf.id);
                    if (mIsAutoCopyFace == 5 && dstface != 5&&dstface!=2&&dstface!=4) continue;
                    if (mIsAutoCopyFace == 3 && dstface != 5&&dstface!=2&&dstface!=3) continue;
                    if (mIsAutoCopyFace == 6 && dstface != 5&&dstface!=2) continue;
                    // Modes 19 and 20 override the side face lookup. In mode 19, face 1 takes face
                    // 2, other faces take face 5, and faces 5 and 2 are left alone. Mode 20 swaps
                    // the roles of 1 and 2.
                    if(mIsAutoCopyFace == 19) {
                        if (sf.id == 5 || sf.id == 2) continue;
                        if (sf.id == 1) dstface=2;
                        else dstface=5;
                    }
                    if(mIsAutoCopyFace == 20) {
                        if (sf.id == 5 || sf.id == 1) continue;
                        if (sf.id == 2) dstface=1;
                        else dstface=5;
                    }
                    if (mIsAutoCopyFace == 11 && dstface != 5) continue;
                    if (mIsAutoCopyFace == 12 && dstface != 5) continue;
                    if((mIsAutoCopyFace == 25) && dstface != 6) continue;
                    if (mIsAutoCopyFace == 13 && dstface != 5&&dstface!=1) continue;
                    if (mIsAutoCopyFace == 21 && dstface != 5&&dstface!=2) continue;
                    if (mIsAutoCopyFace == 14 && dstface != 5&&dstface!=1) continue;


                    //取出对应源面
                    McBoxModel.FaceInfo srcface = model_box.findFace(dstface);
                    if (srcface == null) continue;

                    int outid=findOutfaceInDrawBuf(sf.id);
                    if(outid>=0){
                        drawbuf.get(outid).srcface=srcface;
                        TGtQuad suv= new TGtQuad();
                        suv.set(srcface.mcvQuad);
                        //按面标记旋转/镜像第6面
                        if( sf.id == 6 && (mFaceTag & 1)!=0)suv.RotCW(180);
                        else if(sf.id == 6&&(mFaceTag &4)!=0){
                            suv.RotCW(180);
                            suv.invY();
                        }
                        //按比例截取下边
                        if( dstface==5&&(mIsAutoCopyFace == 14 || mIsAutoCopyFace == 12)){


                            // The default ratio is 0.5. For mcboxtype 2 it is half the depth over
                            // the height, e.g. depth 8 and height 16 give 4/16 = 0.25.
                            float ratio=(float)0.5;
                            if(mcboxtype==2&&boxBuilderSize!=null){
                                float d=boxBuilderSize.depth/2;
                                float h=boxBuilderSize.height;
                                ratio=d/h;
                            }

                            TGtQuad out= new TGtQuad();
                            out.set(drawbuf.get(outid).out);
                            PointF blm=out.calcUV2(0, 1+ratio);
                            PointF brm=out.calcUV2(1, 1+ratio);
                            out.p[3]=blm;
                            out.p[2]=brm;
                            drawbuf.get(outid).out=out;

                            PointF blms=suv.calcUV2(0, 1+ratio);
                            PointF brms=suv.calcUV2(1, 1+ratio);
                            suv.p[3]=blms;
                            suv.p[2]=brms;

                            suv.mul(xs, ys);
                            //翻转
                            if( is01)setSuv01(suv, model_box);
                            drawbuf.get(outid).suv=suv;
                            // Skips the plain UV update below, since this UV is already scaled and
                            // flipped.
                            continue;
                        }
                        suv.mul(xs, ys);

                        //翻转
                        if( is01)setSuv01(suv, model_box);
                        drawbuf.get(outid).suv=suv;

                    }else {
                        TGtQuad prev = new TGtQuad();
                        TGtQuad suv = new TGtQuad();
                        TGtQuad out= new TGtQuad();
                        out.set(sf.outQuad);
                        prev.set(sf.prevQuad);
                        suv.set(srcface.mcvQuad);
                        DrawBuf buf=new DrawBuf();
                        suv.mul(xs, ys);
                        out.mul(xs1, xs1);

                        //翻转
                        if(is01)setSuv01(suv, model_box);

                        buf.set(suv,prev,out,srcface,sf);

                        drawbuf.add(buf) ;
                    }

                }

            }
        }

         //交换5、6面的源
         if(mIsAutoCopyFace == 24) {
             DrawBuf  buf5=findDrawBufByOutFace(5);
             DrawBuf  buf6=findDrawBufByOutFace(6);
             if(buf5==null||buf6==null)return;
             McBoxModel.FaceInfo srcface=buf5.srcface;
             TGtQuad srcuv=buf5.suv;
             buf5.srcface=buf6.srcface;
             buf5.suv=buf6.suv;
             buf6.srcface=srcface;
             buf6.suv=srcuv;

         }
          if (mIsAutoCopyFace == 1  || mIsAutoCopyFace == 4 || mIsAutoCopyFace == 7
           || mIsAutoCopyFace == 15 || mIsAutoCopyFace == 23 || mIsAutoCopyFace == 22
                  || mIsAutoCopyFace == 18|| mIsAutoCopyFace == 17 || mIsAutoCopyFace == 16) {

              for (int i = 0; i < m_mcv.faces.size(); i++) {
                  if (m_mcv.faces.get(i).isOutFace()) {
                      McBoxModel.FaceInfo sf=m_mcv.faces.get(i);

                      // Modes 1, 4 and 7 copy from mCopyFaceId. The modes listed below always copy
                      // from face 5.
                      int dstface=mCopyFaceId;




                      //这些模式的源面固定为5
                      if(mIsAutoCopyFace == 15 || mIsAutoCopyFace == 18||mIsAutoCopyFace == 16||mIsAutoCopyFace == 17|| mIsAutoCopyFace == 23 || mIsAutoCopyFace == 22) {
                          dstface = 5;
                      }
                      //屏蔽无关面
                      if (mIsAutoCopyFace == 4 ) {
                          // In mode 4, face 4 copies face 3, and other faces are kept only if they
                          // are ring faces.
                          if (sf.id == 4) dstface = 3;
                          else if(!sf.isRingFace())continue;
                      }

                      if(mIsAutoCopyFace == 7&&(!sf.isRingFaceH()))continue;//外层镶边


                      //取出对应源面
                      McBoxModel.FaceInfo srcface = model_box.findFace(dstface);
                      if (srcface == null) continue;
                      // Modes 15 and 23 only update existing entries for faces 1 and 2, plus face
                      // 6 in mode 15. The window is the out face's size, centred on the source
                      // centre. Other faces get no update in these modes.
                      if (mIsAutoCopyFace == 15 || mIsAutoCopyFace == 23) {
                          if (sf.id == 1 || sf.id == 2||(mIsAutoCopyFace == 15&&sf.id == 6)) {//取出目标面中心对准外层中心
                             int outid=findOutfaceInDrawBuf(sf.id);
                             if(outid>=0){
                                 drawbuf.get(outid).srcface=srcface;
                                 float outx=srcface.mcvQuad.centerX();
                                 float outy=srcface.mcvQuad.centerY();
                                 TGtQuad suv= new TGtQuad();
                                 float outwidth=sf.mcvRect.width();
                                 float outheight=sf.mcvRect.height();

                                 suv.setWH(outx - outwidth / 2, outy - outheight / 2, outwidth, outheight);
                                 suv.mul(xs, ys);

                                 //翻转
                                 if(is01)setSuv01(suv, model_box);
                                 drawbuf.get(outid).suv=suv;


                             }
                          }

                      } else {
                          if ((mIsAutoCopyFace == 18 ||mIsAutoCopyFace == 22)
                                  && (sf.id == 4 || sf.id == 3 || (mIsAutoCopyFace == 22&&sf.id == 6))) continue;

                          if ((mIsAutoCopyFace == 18 ||mIsAutoCopyFace == 22 ||mIsAutoCopyFace == 17)
                                  && (sf.id == 1 || sf.id == 2)) {//铺满

                              int outid=findOutfaceInDrawBuf(sf.id);
                              if(outid>=0){
                                  drawbuf.get(outid).srcface=srcface;
                                  float outx=srcface.mcvRect.left;
                                  float outy=srcface.mcvRect.top;
                                  TGtQuad suv= new TGtQuad();
                                  float outwidth=sf.mcvRect.width();
                                  float outheight=sf.mcvRect.height();

                                  if (sf.id == 1) {

                                      suv.setWH( outx, outy, outwidth, outheight);

                                  }
                                  if (sf.id == 2) {

                                      // Face 2 starts at the source's right edge with a negative
                                      // width, so it gets a horizontally mirrored copy of the
                                      // source.
                                      suv.setWH( outx+srcface.mcvRect.width(), outy, -outwidth, outheight);
                                  }

                                  suv.mul(xs, ys);
                                  //翻转
                                  if(is01)setSuv01(suv, model_box);
                                  drawbuf.get(outid).suv=suv;


                              }


                          } else if (mIsAutoCopyFace != 16 || sf.id == 4 || sf.id == 6) {

                              int outid=findOutfaceInDrawBuf(sf.id);
                              if(outid<0){
                                  TGtQuad prev = new TGtQuad();
                                  TGtQuad suv = new TGtQuad();
                                  TGtQuad out= new TGtQuad();
                                  out.set(sf.outQuad);
                                  prev.set(sf.prevQuad);
                                  suv.set(srcface.mcvQuad);
                                  DrawBuf buf=new DrawBuf();
                                  suv.mul(xs, ys);
                                  out.mul(xs1, xs1);
                                  //翻转
                                  if(is01) setSuv01(suv, model_box);

                                  buf.set(suv,prev,out,srcface,sf);

                                  drawbuf.add(buf) ;
                              }else {
                                  drawbuf.get(outid).srcface=srcface;

                                  TGtQuad suv= new TGtQuad();
                                  suv.set(srcface.mcvQuad);
                                  suv.mul(xs, ys);
                                  //翻转
                                  if(is01)setSuv01( suv, model_box);
                                  drawbuf.get(outid).suv=suv;

                              }
                          }
                      }
                  }

              }
          }

      }

    public boolean refreshCopyFace(int flipflag,int autocopyface)
    {
        if(model_mcv==null||model_box==null){
            return false;
        }

        sa.ps("reset copyface ! autocopy=%d copyid=%d",flipflag,autocopyface);

        mIsAutoCopyFace=flipflag;
        mCopyFaceId=autocopyface;

        float xs=1;
        float ys=1;

        // When ZOOM_MODE is 0, coordinates are rescaled from the model's canvas to the last Mcv's
        // canvas, e.g. 128 over 64 gives 2.
        if((ZOOM_MODE==0)&&m_lastmcv!=null) {
            xs=(float)m_lastmcv.m_mcvwidth/(float)model_mcv.mcvwidth;
            ys=(float)m_lastmcv.m_mcvheight/(float)model_mcv.mcvheight;
        }

        float xs1=1;
        // Applied only for mcboxtype 1, and only when both face sizes are non-zero, which avoids a
        // division by zero.
        if(mcboxtype==1
                &&(g.getPlayer()!=null)
                &&(g.getPlayer().getMcBoxFaceSize()!=0)&& model_box.face_size>0) {
            xs1=(float)(g.getPlayer().getMcBoxFaceSize())/(float) model_box.face_size;
        }
        // The public overload passes model_mcv in the first slot and model_box in the second, so
        // inside the worker the roles are the reverse of these field names.
        refreshCopyFace(model_mcv,model_box,xs,ys,xs1,model_box.face_size3,true);
        return true;
    }

    /**
     * An exact name match always wins over a wildcard. Among wildcard patterns, the first in list
     * order wins.
     */
    public  static McBoxModel getBoxModel(String model_name) {

        for (int i = 0; i < mModelList.size(); i++) {
            if (mModelList.get(i).model.equals(model_name)) {
                return mModelList.get(i);
            }
        }

        // 按'*'前缀匹配
        for (int i = 0; i < mModelList.size(); i++) {

            String pattern = mModelList.get(i).model;
            int dst = pattern.indexOf('*');
            if (dst < 0) continue;
            // Only the text before the first '*' is compared, so "abc*" matches "abcdef" and "*"
            // matches any name. Text after '*' is ignored. The method returns null when nothing
            // matches.
            if (model_name.startsWith(pattern.substring(0, dst))) {
                return mModelList.get(i);
            }

        }
        return null;
    }


   void draw(int x,int y,int scale){
       // A listener replaces all built-in drawing.
       if(mDrawListener!=null) {
           mDrawListener.onDraw();
           return;
       }
       synchronized (this) {
           if (mOutEffect == 1) {
               drawMF(x, y, scale);
           } else {
               if(mOutEffect==3)drawBall(x,y,scale,m_lastmcv);
               // Brightness is forced to 1 only around draw1 and then restored, so the ball effect
               // drawn before it uses the current brightness.
               float v=g.getBright();
               g.getPlayer().setBright(1,false);
               draw1(x, y, scale);
               g.getPlayer().setBright(v,false);
           }
       }
    }
    void resetOutEffect(){
        if(mDrawMF!=null)mDrawMF.reset();
    }

    int mOutEffect=0;


    /**
     * Same pipeline as setSuv01 but without the editor zoom, and it always uses model_mcv's
     * canvas. It returns false and leaves out untouched when there is no model.
     */
    public  boolean getMcvSuv(TGtQuad src, TGtQuad out) {
        if(model_mcv==null)return false;


        float xs=1;
        float ys=1;

        if((ZOOM_MODE==0)&&(m_lastmcv!=null)) {
            xs=(float)m_lastmcv.m_mcvwidth/(float)model_mcv.mcvwidth;
            ys=(float)m_lastmcv.m_mcvheight/(float)model_mcv.mcvheight;
        }

    out.set(src);
    out.mul(xs,ys);


    float xs01,ys01;
    if(ZOOM_MODE==0){
        xs01 = (float)1.0/(float)MAX_MCVWIDTH;
        ys01 = (float)1.0/(float)MAX_MCVHEIGHT;
    }else{
        xs01 = (float)1.0/(float)model_mcv.mcvwidth;
        ys01 = (float)1.0/(float)model_mcv.mcvheight;
    }
    out.mul(xs01,ys01);

    //翻转
    for(int i=0;i<4;i++){
        out.p[i].y=1.0f-out.p[i].y;
    }
        return true;
    }

    public  boolean getMcvSuv(TGtRect src,TGtRect out){


        if(model_mcv==null)return false;


        float xs=1;
        float ys=1;

        if((ZOOM_MODE==0)&&(m_lastmcv!=null)) {
            xs=(float)m_lastmcv.m_mcvwidth/(float)model_mcv.mcvwidth;
            ys=(float)m_lastmcv.m_mcvheight/(float)model_mcv.mcvheight;
        }

        out.set(src);
        out.mul(xs,ys);


        float xs01,ys01;
        if(ZOOM_MODE==0){
            xs01 = (float)1.0/(float)MAX_MCVWIDTH;
            ys01 = (float)1.0/(float)MAX_MCVHEIGHT;
        }else{
            xs01 = (float)1.0/(float)model_mcv.mcvwidth;
            ys01 = (float)1.0/(float)model_mcv.mcvheight;
        }
        out.mul(xs01,ys01);

        //翻转
        out.top = 1.0f - out.top;

        out.bottom = 1.0f - out.bottom;

        return true;
    }

    Mcv m_lastmcv;

    public interface DrawListener{
        void onDraw();
    }
}

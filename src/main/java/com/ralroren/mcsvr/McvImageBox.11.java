package com.ralroren.mcsvr;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;

public class McvImageBox extends McvObj{
    static final int[] color7 = {-47616, -229632, -201924, -9126344, -13248771, -14193157, -6728194};

	McvImageItem lastsrc;
	private long position;
	private int nextitemno;//下一项
    private Canvas canvas;
    public boolean isNeedResetBeginFrameNo;
    private int mStateZuHe1;//组合动画
    private float mAniOffsetX;
    private float mAniOffsetY;
    private long ani_lastframecount2;
    boolean mIsScaleByAni;
    private TGtRect mLastAniRect;

    private Tex txtimg1;
    public  int  backcolor;
    public int ring;
    public int ringtag;
    public int ringPosMode; //0=使用左上角 1=使用图片自身的uv坐标rx ry
    float rx;
    float ry;
    public int  backmode;
    TGtRect st1;

    private TGtRect m_suv;
    private TGtRect m_rt;
    private TGtRect m_rt1;
    private  int ani_framecount2;
    private long mStateZuHeBeginFrameNo;

    private RectF mAniSuv;
    public int speedLevel;
    public float m_srcdx;
    public float m_srcdy;
    public float m_srcscale;
    public ArrayList<McvImageItem> imglist;
    private int movespeedfps1;
    private int movespeedfps2;
 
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
        // Phases of the effect follow the frame count, wrapped every 10000 frames so the sequence
        // repeats.
        pos0%=10000;
        long pos=pos0/10;
        float rx= m_rt.left;
        float rw= m_rt.width();
        float ry= m_rt.top;
        float rh= m_rt.height();

        // A speed level of 0 is treated as 1 to avoid dividing by zero. Phase lengths shrink as
        // speed rises. Example for level 2: disappear 60, left 90, maxScale 114, fly 132 frames.
        int speedNum = speedLevel;
        if (speedNum==0) speedNum=1;
        // The phases run in this order: per-glyph spin and wave, then the whole image held still,
        // then a per-glyph pulse, then the whole image under a scrolling mask. The factors 1.5 <
        // 1.9 < 2.2 keep these boundaries in that order.
        int disappearFrame=(int)(120/speedNum );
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
            		// Spreads the glyphs across one wave, from 0 for the first to 1 for the last,
            		// scaled by the box aspect. The len>1 guard avoids dividing by zero for a
            		// single glyph.
            		float phase=(len>1?(float)i/(len-1):0)*(this.width/(speedNum*2.0f*this.height));
            		float cycle=(float)pos0/disappearFrame;
        			// Vertical bob with an amplitude of 5% of the rect height. Each glyph makes
        			// one full wave per disappearFrame frames.
        			float moveY=(float)Math.sin((phase+cycle)*6.283185f)*(m_rt.height()*0.05f);
            		m_rt1.setWH(cenx0+txtWidth/2.0f+ moveX-txtWidth/2,ty+txtHeight/2.0f+moveY0+moveY-txtHeight/2,
            				txtWidth,txtHeight);
            		
                    float duu = 1f/ src.tex.imgw;
                    float dvv=1f/ src.tex.imgh;            		
                    // The source rectangle is in UV units (0..1), so pixel positions are divided
                    // by the texture size.
                    m_suv.setWH(txtItem.xlist[i]*duu,txtItem.cuty1*dvv,
                    		(txtItem.wlist[i])*duu,(txtItem.cuty2-txtItem.cuty1)*dvv);
                    
                    if (useColor7){
	                    mcvRender.setDrawMulColor(color7[i%color7.length]);
                    }
                    
                    // One full turn per disappearFrame frames, around the glyph centre.
                    float angle= cycle*360f;
            		getCanvas().drawRectAngle(src.tex,m_rt1, m_suv,3,angle,0.5f,0.5f,m_rt1.centerX(),m_rt1.centerY(),alpha);
                    getCanvas().closeDrawMsk();
        		}
                // Reset the tint to white so later draws are not coloured by the last glyph.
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
	                		 // Scale grows from 1.0 at leftFrame to 1.3 at maxScaleFrame, then
	                		 // shrinks back to 1.0 by flyFrame2. Example for level 2: at frame 102
	                		 // the scale is 1 + 12*0.3/24 = 1.15.
	                		 m_scale =(float)((pos0-leftFrame)*0.3f/(maxScaleFrame-leftFrame ))+1;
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
	                    // The mask scrolls left by speedNum*2 pixels of the mask texture per
	                    // frame.
	                    float xdx0=-(float)pos0*(speedNum*2.0f)/txtimg1.imgw;
	                    st1.move(xdx0, 0);
	                    getCanvas().setDrawMsk(txtimg1.texid,st1);
	        		}
	                drawRect(src,m_rt,null,1);
        		}
        		getCanvas().closeDrawMsk();
        	}
    	}
        
        // Once a different item is being drawn, the previous item's texture is released.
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
        // textCount is derived here but not read in this method.
        int textCount=(int)(pos/4);
        textCount%=txtItem.xlist.length;
        
        int speedNum = speedLevel;
        if (speedNum==0) speedNum=1;
        int disappearFrame=(int)(120/speedNum );  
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
        			// Moves ceny back to the glyph top, because m_rt1 is positioned from its top
        			// edge.
        			ceny-=height/2;
                	float cirleCount=pos/(float)disappearFrame;
                	//宽度随旋转缩放，中心不变
                	width=(float)(width*Math.cos(cirleCount*6.283185f));
            		m_rt1.setWH(cenx-width/2.0f,ceny,width,height);
                    float duu = 1f/ src.tex.imgw;
                    float dvv=1f/ src.tex.imgh;  
                    m_suv.setWH(txtItem.xlist[i]*duu,txtItem.cuty1*dvv,
                    		(txtItem.wlist[i])*duu,(txtItem.cuty2-txtItem.cuty1)*dvv);
            		//出现文字
                    if (txtimg1 != null) {
                        // Mask coordinates are the glyph rect expressed as 0..1 of the whole image
                        // rect, so the mask lines up with the glyph.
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
                // Only between 2x and 3x disappearFrame does the whole image flip once. Outside
                // that window it is drawn at full size.
                if (pos>disappearFrame*2&&pos<disappearFrame*3){
                	float rightFrame=(float)(pos-disappearFrame*2)/(disappearFrame*3-disappearFrame*2);
                	float xxx=(float)( m_rt.width() * Math.cos(rightFrame*6.283185f));
                	m_rt1.setWH(m_rt.left+m_rt.width()/2-xxx/2f,m_rt.top,xxx,m_rt.height());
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
    
    void drawKuaiLeZuHe(McvImageItem src,TGtRect rc){
    	// The sub-effects call checkNext, which may change nextitemno. It is restored afterwards
    	// so the item only advances when this combo chooses to.
    	int oldnextitemno=nextitemno;
    	// A value of 0 means not started yet, so timing is taken from the item's begin frame.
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
    	nextitemno=oldnextitemno;
    	
    	long pos0=g.getFrameNo();
    	// Each sub-effect runs for 240 frames. The begin frame and tick are reset together so the
    	// next effect starts from a fresh begin frame.
    	if (pos0-mStateZuHeBeginFrameNo>240){
    		mStateZuHeBeginFrameNo=g.getFrameNo();
    		beginItemFrameNo=g.getFrameNo();
    		beginItemTick =getTickCount();
    		isNeedResetBeginFrameNo=true;
    		mStateZuHe1++;
            sa.ps("[%d]zuhe state: %d",Long.valueOf(g.getFrameNo()),Integer.valueOf(mStateZuHe1));
    		// After state 4 the cycle wraps to 0 and moves to the next item. Wrapping past the
    		// last item, or having only one item, ends playback.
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

	public void setSpeedLevel(int level,float fAniScale) {
		this.speedLevel=level;
        // The speed is stored as a fixed-point ratio over 100. Example: scale 1.5 with level fps 2
        // gives 300/100.
        this.movespeedfps1 = (int) (fAniScale * getSpeedFpsByLv(level)*100f); // 速度放大是多少
        this.movespeedfps2 = 100;
	}

	public void setBackcolor(int color) {
		this.backcolor=color;
	}
	public void setBackmode(int mode) {
		this.backmode=mode;
	}
	public void Clear() {
		this.stop();
		this.release();
        // -1 marks that no item is current.
        curitemno = -1;
        if (imglist!=null){
        	System.out.println("d9: pic Clear!");
        	imglist.clear();
        }
        m_srcscale=1f;
        
        m_srcdx=0;
        m_srcdy=0;
	}

    public void drawFrameAni() {
    	for (int aniidx = 0; aniidx < this.anilist.size(); aniidx++) {
        	FrameAni objani = this.anilist.get(aniidx);
            // Every animation is timed from the page tick before it is drawn.
            objani.settime(getPage().getCurTick());
            if (objani.drawobj != null) {
                objani.drawobj.drawani(objani);
            } else {
            	if (!getMcv().isLockAniUpdate()){
                	// Updates are skipped while the mcv locks animation updates. The frame update
                	// is guarded by this object's monitor.
                	synchronized(this){
                    	updateFrameAni(objani);
                	}
            	}
            	mIsAniHide=objani.mIsAniHide;
            	if (!objani.mIsAniHide){
	                if (objani.id == 20 && objani.curframeidx == 0)
	                    sa.brk();
	                // mAniFaceId and mFrameAni are set only for the duration of draw1 and cleared
	                // right after it.
	                this.mAniFaceId = objani.faceid;
	                mFrameAni=objani;

	            	this.draw1();
	
	            	this.mAniFaceId= 0;
	                mFrameAni=null;															
                }
            }
        }
    	this.ani_lastframecount2=this.ani_framecount2;
    	
        // Runs once, after all animations in the list have drawn.
        freeUnused();
    	
    }
    

	@Override
	public void updateFrameAni(FrameAni ani) {
        // Frame type 3 has its own update path.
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
            // The container offset is applied only when this object has no face of its own but the
            // animation belongs to one.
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
                // aniPos 1 places the top-left corner at the frame position. The size is applied
                // only when isAniSize is set.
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
                	// aniPos 0 resets to the base rect, the parent's if there is one.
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
                // dleft/dtop are added in every mode after positioning.
                this.left += ani.dleft;
                this.top += ani.dtop;

                // Created once and reused on later frames.
                if (this.mLastAniRect==null){
        			this.mLastAniRect=new TGtRect();
                }
                this.mLastAniRect.setWH(this.left,this.top, this.width, this.height);

                // In edit mode the parent container follows the animated rect so that its bounds
                // match.
                if (doOffset && g.isInEdit() && this.parentObj != null) {//还原到范围容器
                    this.parentObj.left = this.left;
                    this.parentObj.top = this.top;
                    this.parentObj.width = this.width;
                    this.parentObj.height = this.height;
                    this.parentObj.refreshClientRect();
                }
                // A frame's cut rect takes priority over the animation's.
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
                    // Without rotation the angle goes back to its base value. Alpha below, by
                    // contrast, keeps its last value when not animated.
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
                	// Cleared so that a previous frame's UV does not carry over.
                	mAniSuv=null;
                }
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
                
                // A ring value of -1 keeps the previous ring settings.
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
                // A missing or not-ready frame hides this object for this pass.
                ani.mIsAniHide = true;
            }
        }
    }


}

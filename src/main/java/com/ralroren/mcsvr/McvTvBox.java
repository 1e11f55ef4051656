/*
 * Shows the live TV input inside a page rectangle and switches it on and off by schedule. update
 * runs repeatedly: in playmode 1 it asks each McvSrcTv in srclist whether the current time falls
 * in its window and calls doStart or dostop only when playstate disagrees. It then shows or hides
 * the no-signal caption according to the input's plug state. draw gets the texture from
 * g.getTVTexture(), initialising it when absent, recomputes the destination rectangle when
 * flagged, and paints the video clipped to the box.
 */
package com.ralroren.mcsvr;

import android.content.Context;
import android.graphics.Color;
import android.widget.AbsoluteLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

//电视窗
class McvTvBox extends McvObj {
	public int id = 0;
	public String Name = null;
	public String source = null;
	public int playmode = 1; //0-常定 1-定时
	/**
	 * Schedule windows checked by update in playmode 1; a single match is enough to play.
	 */
	List<McvSrcTv> srclist;
	public boolean IsPlayEnd = false;
	/**
	 * 1 after doStart and 0 after stop or dostop; update compares it with the schedule result so
	 * it acts only on changes.
	 */
	public int playstate = 0;
	private Context        parent_context = null;
	private AbsoluteLayout parent_layout  = null;
	
	private boolean        isAddParent = false;

	public int bleft = 0;
	public int bright = 0;
	public int btop = 0;
	public int bbottom = 0;
	
	int srcx1 = 0;//可输出视频的起始坐标
	int srcy1 = 0;
	int srcwidth = 0;
	int srcheight = 0;
	int rxwidth = 1920;//srcwidth变化时，输出视频的缩放值
	int rxheight = 1080;
	McvTextBox txtNoSign = null;

	McvTvBox(McvPage parentPage, int parentPageNo) {
		super(parentPage, parentPageNo);
		objtype = "McTvBox";
	}
	
	public void settxtNoSign(McvTextBox txt) {
		txtNoSign = txt;
	}
	/**
	 * Creates the caption once, 16 px inside the box's top-left corner and hidden, until update
	 * finds the input unplugged.
	 */
	public void createTxtNoSign() {
		if(txtNoSign != null) return;
		  // 1 创建字幕控件
 		  McvTextBox txtbox = parentPage.addTextBox();
          parentPage.newObjLayer((McvObj)txtbox);        
          txtbox.Name = "sign1";
          txtbox.left = this.left + 16;
          txtbox.top = this.top + 16;             
          txtbox.width = 200;
          txtbox.height = 64;
          txtbox.alignx = 0;
          txtbox.aligny = 1;
          // 2 创建第一个字幕页
          ((McvTextItem)txtbox.newItem()).setTxt("无信号 NoSign");
          txtbox.backcolor = Color.argb(128, 0, 0, 0);
          txtbox.backmode = 1;
          txtbox.fontcolor = 0xffffffff;
          txtbox.drawmode = 0;
          txtbox.fontsize = 24;
          txtbox.startTick = 1000;
          txtbox.visible = 0;
          
          txtNoSign = txtbox;
	}
	
    public void setParent(Context context, AbsoluteLayout layout) {
    	parent_context = context;
    	parent_layout  = layout;
	}
    @Override
  	public void release() {
    	sa.ps("Release " + Name);	
		dostop();
		m_isStarted = false;
	}

    @Override
    public void update() {
    	if(playmode == 1) {
    		//检测是否有资源
    		Date stdTime = new Date();
    		Calendar calendar = Calendar.getInstance();
    		
    		int bPlayFlag = 0;
    		for(int i=0; i < srclist.size(); i++) {
    			if(srclist.get(i).checkTime( stdTime, calendar)) {
    				bPlayFlag = 1;
    				break;
    			}
    		}
	    	// While stopped, only a start can happen, and the method returns without touching the
	    	// texture.
	    	if(playstate == 0){
	    		if(bPlayFlag == 1)
	    			doStart();
	    		return;
	    	}
	    	// While playing, a schedule with no match stops playback; inside a window execution
	    	// falls through to the plug check below.
	    	if(playstate == 1 && bPlayFlag == 0){
	    		dostop();
	    		return;
	    	}
    	}
    	
		//如果当前无效
		if(g.getTVTexture() == null) return;
    	if(g.getTVTexture().IsPluged() == 0) {
    		if(txtNoSign !=null)
    			txtNoSign.visible = 1;
    	} else {
    		if(txtNoSign !=null)
    			txtNoSign.visible = 0;
    	}
    	g.getTVTexture().onUpdate();
    	
    }
    @Override
    public boolean isPlayEnd() {
		return IsPlayEnd;
	}
    @Override
	public boolean start() {
		// Resets the item index and delegates; in playmode 1 nothing starts here, because update
		// starts playback when a window opens.
		curitemno = -1;
		
		start(0,0,0);
		m_isStarted = true;
		
		return true;
	}
    
	@Override
	public boolean start(int param1, int param2, long param3) {
		if(playmode == 0){//强行开始播放
			doStart();
		}
		
		return true;
	}

	public void doStart() {
		createTxtNoSign();
		IsPlayEnd = false;
		playstate = 1;
    	if(g.getTVTexture() != null){
    		if(!g.getTVTexture().isStart())
    			g.getTVTexture().doStart();
    		g.getTVTexture().setVisible(true);
        	refreshRect();
    	}
    	else
    		mIsNeedInit = true;
		
	}
	
	@Override
	public void stop() {
		playstate = 0;
    	if(g.getTVTexture() != null){
    		g.getTVTexture().Stop();
    	}
    	IsPlayEnd = true;
	}

	/**
	 * Unlike stop, also hides the video, and sets IsPlayEnd only when a texture exists; release
	 * uses this path.
	 */
	public void dostop() {
		playstate = 0;
    	if(g.getTVTexture() != null){
    		g.getTVTexture().setVisible(false);
    		g.getTVTexture().Stop();
        	IsPlayEnd = true;
    	}
		return;
	}

	@Override
	public void draw() {
     	if(g.getTVTexture() == null || mIsNeedInit){
     		mIsNeedInit = false;
     		try {
            	refreshRect();
     			if(g.getTVTexture() == null)
     				g.initTVTexture();	
     		} catch (Exception e) {
     			System.out.println("----------no TV !");
     			e.printStackTrace();
     		}
     	}
     	if(g.getTVTexture() == null) return;
     	// Draws only while the input reports plugged (1) and the texture is visible.
     	if(g.getTVTexture().IsPluged() != 1) return;
	   	if(!g.getTVTexture().isVisible()) return;
	   	if(g.getTVTexture() != null)
	   		g.getTVTexture().setParentPage(parentPage);
        if(mIsNeedResize){
        	mIsNeedResize = false;
            refreshRect();
        }
    	g.getTVTexture().updateTexture();
    	int texid = g.getTVTexture().getTextureId();
    	if(texid == 0) return;
    	getCanvas().setClipRect(mOutRect);
    	getCanvas().drawVideoTex(texid, mDestRect, null, 0, mulcolor);
	}

	private boolean mIsNeedInit = false;
	private boolean mIsVisble = true;
	private TGtRect mOutRect = new TGtRect();
	private TGtRect mDestRect = new TGtRect();
	private boolean mIsNeedResize = false;
	@Override
	public void setPos(float ax, float ay, float aw, float ah) {
		super.setPos(ax, ay, aw, ah);
		// The rectangle is recomputed lazily in draw instead of here.
		mIsNeedResize = true;
	}

	void refreshRect(){
	    refreshRect((int)width, (int)height,
	    		    srcx1, srcy1, srcwidth, srcheight,
	    		    rxwidth, rxheight);
	    return;
	}

	/**
	 * Scales the full video frame rxWidth x rxHeight so that the source region srcWidth x
	 * srcHeight at (x1,y1) fills the L x H box. E.g. a 960x540 box showing a 1920x1080 region at
	 * (0,0) gives kx = ky = 0.5 and a 960x540 frame at offset 0. A 960x540 region at (480,270) in
	 * a 960x540 box keeps the 1920x1080 frame and shifts it by (-480,-270). With no region, the
	 * frame is exactly the box.
	 */
	void refreshRect(int L, int H,
	    		        int x1, int y1, int srcWidth,int srcHeight,
	    		        int rxWidth, int rxHeight){
	    // 计算坐标等
        int rw, rh;
        int sxOfst = 0, syOfst = 0;
        rxWidth = (rxWidth == 0 ? 1920 : rxWidth);
        rxHeight = (rxHeight == 0 ? 1080 : rxHeight);
        if (srcWidth != 0 && srcHeight != 0) {
	        if (srcWidth != L || srcHeight != H) {
	        	float kx = ((float)L / (float)srcWidth), ky = ((float)H / (float)srcHeight);
	        	rxWidth = (int)(rxWidth * kx + 0.5f);
	        	rxHeight = (int)(rxHeight * ky + 0.5f);
	        	sxOfst = (int)(-x1 * kx);
	        	syOfst = (int)(-y1 * ky);
	        }
	        else {
	        	sxOfst = -x1;
	        	syOfst = -y1;
	        }
	    } else {
	        rxWidth = L;
	        rxHeight = H;
	        sxOfst = 0;
	        syOfst = 0;
	    }
        rw = rxWidth; rh = rxHeight;
        // mOutRect is the box itself and mDestRect may extend beyond it; draw clips to mOutRect so
        // that only the selected region shows.
        mOutRect.setWH(left, top, width, height);
        mDestRect.setWH(left + sxOfst, top + syOfst, rw, rh);
    }
}

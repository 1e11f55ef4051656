package com.ralroren.mcsvr;

import java.util.ArrayList;

public class Mcv extends McvObj {
	public enum TPlayTimeMode {
		pmNormal,
		pmTimeLen, // 指定播放时长
		pmGlobal, // 全局页
		pmPopup, // 独立弹出页
	};

	public enum TPopState {
		ppClosed,
		ppOpened,
		ppNeedOpen,
		ppNeedClose,
	};

	public ArrayList<McvPage> pagelist = new ArrayList<McvPage>();
	public long beginPlayTick = 0; // 开始播放节目第一页的时间. 用于计算节目时长
	private int curpageno = -1;
	private boolean isMcvEnd = false;
	private boolean mIsNeedStart = false;
	private boolean mIsNeedRelease = false;
	public McvSoundBox m_musicbox = null;


	private long mFirstMcvEndTick = 0; 	//第一次遇到 播放一遍全部到结束的时候
	long mLastMcvEndTick = 0;
	long mMcvTimeLenMs = 0;
	private long mWaitMcvEntTimeOut = 300;
	boolean mIsPassByTimeMs;
	
	int mShortTimeCount = 0;

	
	public boolean onMcvEnd(){// 返回是否重播一次
		long curtick = sa.GetTickCount();

		if (mLastMcvEndTick != 0)
		{
			// Once two end notices have each come less than 1500 ms after the previous one,
			// mIsPassByTimeMs latches true and is never reset here.
			if (!mIsPassByTimeMs) // 未判定
			{
				// 判定是否按节目时长过滤过于频繁的结束通知
				if (curtick - mLastMcvEndTick <1500)
					mShortTimeCount++;
				if (mShortTimeCount>=2)
				{
					mIsPassByTimeMs = true;
				}
			}
			// After the latch, an end notice that arrives sooner than one program length after the
			// last accepted end is dropped. It does not advance playpass or mLastMcvEndTick. With
			// a 30000 ms length, a notice 800 ms after the last accepted end returns false.
			if (mIsPassByTimeMs && mMcvTimeLenMs > 0 )
			{
				if ( curtick-mLastMcvEndTick < mMcvTimeLenMs )
					return false;
			}				
		}
		mLastMcvEndTick = curtick;

		
		playpass++;
		sa.ps("mcv end! pass=%d", playpass);

		boolean isLoop=true;									
		
		if (!isMcvEnd) {
			mFirstMcvEndTick = curtick;
			// Program length is measured from the start of the first page to the first end notice.
			// For example, beginPlayTick 10000 and a first end at 40000 give 30000 ms.
			mMcvTimeLenMs = mFirstMcvEndTick - beginPlayTick;
			sa.ps("mcv end! timelen=%d", mMcvTimeLenMs);
			isMcvEnd = true;
			if (g.getMcsvr() != null) {
				g.getMcsvr().onMcvEnd(this);
			}								
			isLoop = !g.getMcsvr().isPlayDefaultMcv();
		} else {
			// Later ends replay only within mWaitMcvEntTimeOut (300 ms) of the first end. First
			// end at 40000 and this one at 40200 replays; at 70000 it does not.
			isLoop = !g.getMcsvr().isPlayDefaultMcv() 
					&& (curtick - mFirstMcvEndTick < mWaitMcvEntTimeOut);
		}
		// The counters and end ticks above are already updated before the edit-mode check forces
		// no replay.
		if ( g.isInEditApp() )
			return false;//编辑时不重播

		return isLoop;
	}
	
	public long getMcvEndTick(){
		return mFirstMcvEndTick; //返回 节目第一次播放完毕的时候
	}

    /**
     * In loop mode the search wraps once around the list. With 5 pages and startno 3 it checks 3,
     * 4, 0, 1, 2. startno must not be negative there. Play-control pages and pages whose objlist
     * is null are skipped.
     */
    int FindStdPage(int startno,boolean isLoop){
    	//从某页开始，查找标准页。未找到返回-1
        int no=0,i;
        McvPage pg;
        if (isLoop){
            for(i=startno;i<startno+pagelist.size();i++){
            	no=i%pagelist.size();
                pg=pagelist.get(no);
            	if (pg.isPlayCtrl || pg.objlist==null)
            		continue;
                if (pg.IsStdPage()) return no;
            }
        }
        else
            for(i=startno;i<pagelist.size();i++){
            	no=i;
                pg=pagelist.get(no);
            	if (pg.isPlayCtrl || pg.objlist==null)
            		continue;
                if (pg.IsStdPage()) return no;
            }
            
        return -1;
    }
 
    public McvPage GetCurPage(){
    	if (curpageno>=0 && curpageno<pagelist.size())
            return pagelist.get(curpageno);
        else
            return null;
    }
    
    public int GetPageCount(){
        return pagelist.size();
    }

	public int getPageCount(TPlayTimeMode mode) {
		int count=0;
		for(int i=0;i<pagelist.size();i++){
			if (pagelist.get(i).PlayTimeMode == mode)
				count++;
		}
		return count;
	}
    
    public void closeAllPage(){
    	// The current page is stopped and released only when it is a standard page. Otherwise
    	// curpageno keeps its value.
    	if (curpageno>=0)
    	{
    		McvPage pg0 = pagelist.get(curpageno); 
    		if (pg0.IsStdPage()) {
    			pg0.stop();
    			if (pg0.PlayTimeMode == TPlayTimeMode.pmPopup)
    				pg0.playstate = TPopState.ppClosed;
    			pg0.release();
    			curpageno=-1;
    		}
    	}
    	// 关闭已打开的弹出页
    	for(int i=0;i<pagelist.size();i++){
    		if (pagelist.get(i).PlayTimeMode == TPlayTimeMode.pmPopup
    				&& pagelist.get(i).playstate == TPopState.ppOpened) {
    			pagelist.get(i).stop();
    			pagelist.get(i).release();
    			if (i==curpageno)
    				curpageno=-1;
    		}    			
    	}    	
    }
    
    public boolean showPage(int pg){  // 参数 pg 是页号
    	return showPage(pg, true);
    }
    
    /**
     * In edit mode the page starts at once. Otherwise only mNeedGotoPage is recorded for a later
     * switch. The method always returns true.
     */
    public boolean showPage(int pg, boolean isAddSteps){  // 参数 pg 是页号
     	sa.ps("show page %d", pg);
     	
     	if( g.isInEdit() ){
     		startPage(pg);
     	}
     	else{
     		mNeedGotoPage = pg;
     	}
     	
     	return true;
    }

	/**
	 * A null or empty name counts as the default font.
	 */
	public static boolean IsDefaultFont(String fontName) {
    	return fontName==null || fontName.length()==0 || fontName.equals("黑体") || fontName.equals("微软雅黑") || fontName.equals("DroidSansFallback");
    }	
	

	public void setNeedStart(boolean need)
	{
		// A repeated call with the same value returns early and skips the logging.
		if (need == mIsNeedStart)
			return;

		if (need)
		{
			sa.prt("set need 0");
			synchronized (this) {
				mIsNeedStart = true;
				sa.prt("set need start !!!");
			}
		} 
		else 
		{
			
			synchronized (this) {
				mIsNeedStart = false;
			}
		}		
	}
	public boolean isNeedStart() {
		return mIsNeedStart;
	}

	public boolean isNeedRelease() {
		return mIsNeedRelease;
	}
	
	public void setNeedRelease(boolean need)
	{
		if (need == mIsNeedRelease)
			return;

		if (need)
		{
			sa.ps("set need release:" + getMcvXml());
			synchronized (this) {
				mIsNeedRelease = true;
				sa.prt("set nrelease !!!");
			}
		} 
		else 
		{
			sa.ps("set not need release " + getMcvXml());
			synchronized (this) {
				mIsNeedRelease = false;
			}
		}		
	}


	
	
	@Override
	public void refreshVolume()
	{
		for(int i=0;i<pagelist.size();i++)
		{
			McvPage mcvpage = pagelist.get(i);
			for(int j=0;j<mcvpage.objlist.size();j++)
				mcvpage.objlist.get(j).refreshVolume();
		}
		if (m_musicbox != null)
			m_musicbox.refreshVolume();
	}	


	private int mNeedGotoPage = -1;


    
    public void SaveObjDefault(McvObj obj){
    	XmlUtils.WriteInt("id", obj.id);  
    	XmlUtils.WriteString("objtype", obj.objtype);
    	XmlUtils.WriteString("name", obj.Name);
    	XmlUtils.WriteString("rem", obj.rem);
    	XmlUtils.WriteFloat("left", obj.left0);
    	XmlUtils.WriteFloat("top", obj.top0);
    	XmlUtils.WriteFloat("width", obj.width0);
    	XmlUtils.WriteFloat("height", obj.height0);
    	XmlUtils.WriteInt("borderWidth", (int)obj.borderWidth);
    	XmlUtils.WriteInt("angledir", obj.angledir);
    	// The border colour is written only for a positive border width. A colour variable name,
    	// when set, is written in place of the literal colour.
    	if (obj.borderWidth>0){
    		if (obj.bordercolorvar.length()>0)
    			XmlUtils.WriteString("borderColor", obj.bordercolorvar);
    		else
    			XmlUtils.WriteColor("borderColor", obj.borderColor);
    	}
    	// Tile fields are written only when tiling is more than 1 in either direction.
    	if (obj.tilex > 1 || obj.tiley > 1) {
        	XmlUtils.WriteInt("tilex", obj.tilex, 1);
        	XmlUtils.WriteInt("tiley", obj.tiley, 1);
        	XmlUtils.WriteInt("tilew", obj.tilew);
        	XmlUtils.WriteInt("tileh", obj.tileh);
        	XmlUtils.WriteInt("tilemodex", obj.tilemodex);
        	XmlUtils.WriteInt("tilemodey", obj.tilemodey);
        	if (obj.tilerect!=null) {
            	XmlUtils.WriteRect("tilerect", obj.tilerect, false);
        	}
    	}    	
    	XmlUtils.WriteInt("tilering", obj.tilering);
    	if (obj.cutrect!=null) {
        	XmlUtils.WriteRect("cutrect", obj.cutrect, false);
    	}    	
    	
    	
    	XmlUtils.WriteString("editmode",obj.editmode);
    	XmlUtils.WriteString("editBindTo", obj.editBindTo);

    	XmlUtils.WriteInt("entertime", obj.entertimeMs);
    	
    	{
    		// 以下各项即使为默认值也要写出
    		boolean backs = XmlUtils.setSaveDefaultValue(true);
    		
	    	// A nonzero repeate is written as is. Otherwise the isRepeat flag is written as 1 or
	    	// 0.
	    	if (obj.repeate!=0)
		    	XmlUtils.WriteInt("repeat", obj.repeate);
	    	else
	    		XmlUtils.WriteInt("repeat", obj.isRepeat()?1:0);
	    	
	    	XmlUtils.WriteInt("proj3d", obj.proj3d);
	    	XmlUtils.WriteInt("proj3d2", obj.proj3d2);
	    	    	
	    	if (obj.visible!=1)
	    		XmlUtils.WriteInt("visible", obj.visible);
	    	
	    	if ( obj.quad3d != null ) {
	    		XmlUtils.WriteQuad3D("p", obj.quad3d);
	    	}
	    	
	    	XmlUtils.WriteInt("quad_forward", obj.quad3d_forward, 0);
	    	
	    	if ( obj.quad3d_center_gravity.length() > 0 ){
	    		XmlUtils.WriteString("quad_gravity", obj.quad3d_center_gravity);
	    	}
	    	
	    	if ( obj.quad3d_lighttex.length() > 0 ){
	    		XmlUtils.WriteString("quad_lighttex", obj.quad3d_lighttex);
	    	}
	    	
	    	// With a quad and Z disabled, zenable=0 is always written. Otherwise it is written
	    	// against a default of 0.
	    	if ( !obj.isZEnabled && obj.quad3d != null ) {
	    		XmlUtils.WriteIntMust("zenable", 0);
	    	}
	    	else {
	    		XmlUtils.WriteInt("zenable", obj.isZEnabled?1:0,0);
	    	}
	    	
	    	XmlUtils.setSaveDefaultValue(backs);
    	}
    	
    	XmlUtils.WriteInt("begintick", obj.getBegintick());
    	XmlUtils.WriteInt("endtick0", obj.endtick0);
    	
    	XmlUtils.WriteString("clockbox",obj.s_clockbox);
    	XmlUtils.WriteInt("updateItemMode",obj.updateItemMode);
    	
    	if (obj.mulcolor!=-1){
    		writeColor("mulcolor",obj.mulcolor);
    	}
    	XmlUtils.WriteString("mulcolorvar", obj.mulcolorvar);
    	
    	XmlUtils.WriteInt("mskmode",obj.mskmode);
    	XmlUtils.WriteString("mskobj",obj.mskobj);
    	
    	XmlUtils.WriteInt("isPhysics",obj.isPhysics);
		XmlUtils.WriteInt("hitmode", obj.hitmode);
    	XmlUtils.WriteGtPos("pos", obj.pos);
    	XmlUtils.WriteGtPos("v0", obj.v0);
    	XmlUtils.WriteGtPos("g0", obj.g0);
    	XmlUtils.WriteFloat("fd", obj.fd);
    	
    	writeColor("lightColor", obj.lightColor);
    	XmlUtils.WriteFloat("lightIntensity", obj.lightIntensity);
    	XmlUtils.WriteFloat("lightWeight", obj.lightWeight,1.0F);
    	XmlUtils.WriteFloat("lightRadius", obj.lightRaidus);
    	XmlUtils.WriteInt("isshadow", obj.isshadow);
    	
    	XmlUtils.WriteFloat("brightWeight", obj.brightWeight,1.0F);

    	XmlUtils.WriteString("stag",obj.stag);
    	
    	if (obj.layoutPara!=null)
    		XmlUtils.WriteString("layoutPara",obj.layoutPara.spara);
    	
    	{
	    	XmlUtils.WriteString("path", obj.path);
	    	XmlUtils.WriteFloat("path_u0", obj.path_u0);
	    	XmlUtils.WriteInt("path_binddir", obj.path_binddir);
    	}
    }
    
    
    /**
     * The end tag must use the same name as the begin tag. Child objects are written nested inside
     * it.
     */
    void SaveGroupBox(McvGroupBox mcv_layout, boolean isLayoutInEdor){
    	if (isLayoutInEdor)
    		XmlUtils.beginTag("layout");
    	else
    		XmlUtils.beginTag("obj");
    	
    	SaveObjDefault(mcv_layout);
    	
    	XmlUtils.WriteColor("backcolor",mcv_layout.backcolor);
    	XmlUtils.WriteString("backcolorvar", mcv_layout.backcolorvar);
    	XmlUtils.WriteIntMust("backmode",mcv_layout.backmode);    	
    	XmlUtils.WriteString("backimg",mcv_layout.backimg);
    	XmlUtils.WriteString("dockwin",mcv_layout.dockwin);
    	XmlUtils.WriteInt("dockwinId",mcv_layout.dockwinId);

        for (int j = 0; j < mcv_layout.objlist.size(); j++) {
        	McvObj obj = mcv_layout.objlist.get(j);
	        SaveObj(obj);
        }
        
        if (isLayoutInEdor)
        	XmlUtils.endTag("layout");
        else
        	XmlUtils.endTag("obj");
    }

}

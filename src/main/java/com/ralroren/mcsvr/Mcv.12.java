package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class Mcv extends McvObj
{
	public int m_mcvheight;
	public int m_mcvwidth;
	public ArrayList<McvPage> pagelist = new ArrayList<McvPage>();
	private int curpageno = -1;
	private McvObj m_selectObj = null;	//当前选择的对象
	boolean m_selectovered = false;	//当前选择的对象是否被覆盖了
	private McvLayer m_selectLayer = null;	//当前选中的层
	
	/*
	 * 布局子节目对象
	 */
	ArrayList<Mcv> mUnitMcvList = new ArrayList<Mcv>();
	McvPage mUnitLayoutPage = null;	//当前单元布局主页
	int mCurUnitId = 0;	//当前单元布局ID
	static class TUnitInfo
	{
		int unitId;	//单元id
		int layoutId;	//布局id
		String layoutDir;	//布局路径
		float left,top;
		int visible;
		int autoDelete;	//自动删除(当动画结束时)
	    int ani;	//动画状态: 0=无动画, 1=Move动画
	    int endx;	//当动画结束时的left坐标(同时也是动画方向)
	    long lastTick;
	    float speed;	//速度
	    float lastdx, ddx;
	    
	    float movePoint;
	    int moveStepFrame;	//移动间隔
	    int moveStepCount;
	}
	ArrayList<TUnitInfo> mUnitList = new ArrayList<TUnitInfo>();	//当前单元布局列表
	public Queue<TMcvMsg> m_mcvMsgList = new LinkedList<TMcvMsg>();
	
	static class TMcvMsg
	{
		int what;
		int arg1;
		int arg2;
		Object obj;
		String s1, s2;
		Bundle bd;
	}
	
	public enum TPlayTimeMode
	{
		pmNormal,
		pmTimeLen,
		pmGlobal,
		pmPopup
	}
	
	void mcUnitClearLayout()
	{
		synchronized (mUnitMcvList) {
			// Released in reverse order while the list lock is held; the list is emptied
			// afterwards.
			for (int i=mUnitMcvList.size()-1; i>=0; i--)
			{
				mUnitMcvList.get(i).release();
			}
			mUnitMcvList.clear();
		}
		mUnitLayoutPage = null;
	}
	void mcUnitDelete(int uintId)
	{
		// A unitId of 0 means the current unit, and it is an error if there is none.
		if (uintId ==0 ){
			uintId = mCurUnitId;
			if (uintId == 0){
				setUnitError("没有找到当前unitId");
				return;
			}
		}
		if (uintId == mCurUnitId){
			mCurUnitId = 0;
		}
		
		// With no pages, the unit info is left in place and no ok status is reported.
		if (pagelist.size() == 0) return;
		McvPage page = pagelist.get(0);	//获取布局主页
		synchronized(page.objlist){
			// Runs backwards so that delObj(i) does not shift entries still to be visited. Each
			// object is stopped before it is released.
			for (int i=page.objlist.size()-1; i>=0; i--)
			{
				if (page.objlist.get(i).mUnitId == uintId){
					page.objlist.get(i).stop();
					page.objlist.get(i).release();

					page.delObj(i);
				}
			}
		}
		
		TUnitInfo unitInfo = findUnitInfo(uintId);
		if (unitInfo != null){
			synchronized (mUnitList) {
				mUnitList.remove(unitInfo);
			}
		}
		setUnitOk("mcUnitDelete ok!");
	}
	void addMcvMsg(TMcvMsg msg)
	{
		synchronized (m_mcvMsgList) {
			m_mcvMsgList.offer(msg);
		}
	}
	
	void addMcvMsg(int msgId, int arg1)
	{
		addMcvMsg(msgId, arg1, null);
	}
	void addMcvMsg(int msgId, String s1)
	{
		addMcvMsg(msgId, 0, 0, s1, null);
	}
	void addMcvMsg(int msgId, int arg1, int arg2, String s1, String s2)
	{
		synchronized (m_mcvMsgList) {
			TMcvMsg msg = new TMcvMsg();
			msg.what = msgId;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.s1 = s1;
			msg.s2 = s2;
			m_mcvMsgList.offer(msg);
		}
	}
	
	void addMcvMsg(int msgId, int arg1, Object obj)
	{
		synchronized (m_mcvMsgList) {
			TMcvMsg msg = new TMcvMsg();
			msg.what = msgId;
			msg.arg1 = arg1;
			msg.obj = obj;
			m_mcvMsgList.offer(msg);
		}
		
	}
	
	void addMcvMsg(int msgId, int arg1, int arg2, String s1, Object obj)
	{
		synchronized (m_mcvMsgList) {
			TMcvMsg msg = new TMcvMsg();
			msg.what = msgId;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.obj = obj;
			msg.s1 = s1;
			
			m_mcvMsgList.offer(msg);
		}
		
	}
	
	/**
	 * Drains the queue in arrival order until it is empty. The queue lock is held while each
	 * message is handled, so addMcvMsg callers block until that handler returns. Unknown message
	 * ids are dropped.
	 */
	void procMcvMsg()
	{
		for (;;)
		{
			TMcvMsg msg = null;
			synchronized (m_mcvMsgList) {
				if (m_mcvMsgList.isEmpty()) break;
				msg = m_mcvMsgList.poll();
				String mcvRes = "";
				mcvRes = msg.s1;
				switch (msg.what)
				{
				// Ids 101 to 109 read their parameters as key/value pairs from s1; ids 20 to 23
				// use the message fields directly.
				case 101:	//mcUnitLayout
					String ss = UDPHelper.getValue(mcvRes, "mcv");
					String spage = UDPHelper.getValue(mcvRes, "page");
					int layoutId = UDPHelper.getInt(mcvRes, "layoutId");
					mcUnitLayoutInDrawThread(ss, spage, layoutId);
					break;
				case 102:	//mcUnitAdd
					int tmplayout = UDPHelper.getInt(mcvRes, "layoutId");
					int tmpunitId = UDPHelper.getInt(mcvRes, "unitId");
					mcUnitAddInDrawThread(tmplayout, tmpunitId);
					break;
				case 103:	//mcUnitDeleteAll
					mcUnitDeleteAllInDrawThread();
					break;
				case 104:	//mcUnitDelete
					tmpunitId = UDPHelper.getInt(mcvRes, "unitId");
					mcUnitDelete(tmpunitId);
					break;
				// Units are deleted before their layouts are released.
				case 105:	//清空重来
					mcUnitDeleteAllInDrawThread();	//清空 所有unit
		    		mcUnitClearLayout();	//清空 所有unit布局
					break;
				case 106:	//mcUnitPos
					int unitId = UDPHelper.getInt(mcvRes, "unitId");
					int left = UDPHelper.getInt(mcvRes, "left");
					int top = UDPHelper.getInt(mcvRes, "top");
					int alignX = UDPHelper.getInt(mcvRes, "alignx");
					int alignY = UDPHelper.getInt(mcvRes, "aligny");
					mcUnitPos(unitId, left, top,alignX, alignY);
					break;
				case 107:	//mcUnitShow
					int unitId1 = UDPHelper.getInt(mcvRes, "unitId");
					int visible1 = UDPHelper.getInt(mcvRes, "visible");
					mcUnitShow(unitId1, visible1);
					break;
				case 108:	//mcUnitMoveToX
					int munitId0 = UDPHelper.getInt(mcvRes, "unitId");
					int endx = UDPHelper.getInt(mcvRes, "endx");
					float speed = UDPHelper.getFloat(mcvRes, "speed");
					int autoDelete = UDPHelper.getInt(mcvRes, "autoDelete");
					mcUnitMoveToX(munitId0, endx, speed, autoDelete);
					break;
				case 109:	//mcUnitActive
					mcUnitActive(UDPHelper.getInt(mcvRes, "unitId"));
					break;
				case 20:
					setTextsInDrawThread(msg.arg1, msg.s1);
					break;
				case 21:
					setImageBoxDataInDrawThread(msg.s1, msg.arg1, (Bitmap)msg.obj);
					break;
				case 22:
					setMcvTextStyleInDrawThread(msg.arg1, msg.s1, msg.s2);
					break;
				case 23:
					setMcvTextInDrawThread(msg.arg1, msg.s1, msg.s2, msg.arg2);
					break;
				}
			}
		}
	}//end proc

	String getUnitLayoutDirByUnitId(int unitId)
	{
		TUnitInfo unit = findUnitInfo(unitId);
		if (unit == null) return null;
		return unit.layoutDir;
	}
	
	void mcUnitMoveToX(int unitId, int endx, float speed, int autoDelete)
	{
		if (unitId == 0){
			unitId = mCurUnitId;
			if (unitId == 0){
				setUnitError("没有找到当前unitId");
				return;
			}
		}
		TUnitInfo unit = findUnitInfo(unitId);
		if (unit == null){
			setUnitError("找不到unitId:%d", unitId);
			return ;
		}
		if (true)
		{
			unit.movePoint = 0;
			unit.moveStepFrame = 0;
			unit.moveStepCount = 0;
			
			int speed0 = (int)speed;
			// Frame rate fallback: player fps, then McCast send fps, then 60. Any rate of 57 or
			// more is locked to 60.
			float fps = g.getPlayer().getFps();
			if (fps==0 && g.getPlayer().getMcCast() != null)
				fps = g.getPlayer().getMcCast().getsendfps();//获取刷新频率
			if (fps == 0) fps = 60;
			int fps0 = 0;
			if (fps>=57) fps0 = 60;
			else{
				fps0 = (int)fps;
			}
			
			unit.movePoint = 1.0f * speed0 /fps0;
			unit.moveStepFrame = 1;
			sa.ps("move: speed=%d lockfps=%d move=%.2f/%d", speed0,fps0,unit.movePoint, unit.moveStepFrame);
		}
		unit.endx = endx;
		unit.speed = speed;
		unit.autoDelete = autoDelete;
		unit.lastTick = sa.GetTickCount();
		unit.lastdx = 0;
		unit.ddx = 0;
		unit.ani = 1;	//move动画
		
		setUnitOk("unitMove ok speed=%.0f", unit.speed);
		
	}

	void setUnitPos(TUnitInfo unitInfo, float left, float top)
	{
		unitInfo.left = left;
		unitInfo.top = top;
		
		if (pagelist.size() == 0) return;
		int unitId = unitInfo.unitId;
		McvPage page = pagelist.get(0);	//获取布局主页
		for (int i=0; i<page.objlist.size(); i++)
		{
			if (page.objlist.get(i).mUnitId == unitId){
				McvObj obj = page.objlist.get(i);
				// left0 and top0 are the object's offset inside the unit. The unit offset is
				// truncated to int before it is added.
				obj.left = obj.left0 + (int)unitInfo.left;
				obj.top = obj.top0 + (int)unitInfo.top;
				obj.onMove();
			}
		}
	}
	
	void updateUnit()
	{
		if (pagelist.size()==0) return;
		McvPage page = pagelist.get(0);
		
		long tick = sa.GetTickCount();
		synchronized (mUnitList) {
			for (int i=0; i<mUnitList.size(); i++)
			{
				if (mUnitList.get(i).ani == 0) continue;
				
				if (mUnitList.get(i).ani == 1)//Move-X
				{
					TUnitInfo uinfo = mUnitList.get(i);
					if (uinfo.speed==0) continue;
					float speed = uinfo.speed;
					// Step mode: each call moves by movePoint pixels, for example 120 px/s at 30
					// fps gives 4 px. movePoint is 0 only when speed truncates to 0, and then the
					// time-based branch runs.
					if (uinfo.movePoint != 0)	//使用逐步移动
					{
						uinfo.moveStepCount ++;
						if (uinfo.moveStepCount < uinfo.moveStepFrame)
						{
							continue;
						}
						uinfo.moveStepCount = 0;
						float dx = uinfo.movePoint;
						if (uinfo.endx < uinfo.left) dx = -dx;	//反向了
						uinfo.left += dx;
						uinfo.lastTick = tick;
					}
					else
					{
						// Time-based mode: speed is in pixels per second, so 200 px/s over 16 ms
						// gives 3.2 px.
						float dt = tick - uinfo.lastTick;
						if (dt < 0) continue;
	
						if (uinfo.endx > uinfo.left)	//正向
						{
							if (speed < 0) speed = -speed;	//反向了
						}
						else						//反向
						{
							if (speed > 0) speed = -speed;	//反向了
						}
						
						float dx = speed * dt * 0.001f;
						// lastTick is not updated on a skip, so elapsed time builds up. At 50
						// px/s, 16 ms gives 0.8 px and is skipped; the next 32 ms gives 1.6 px.
						if (dx < 1.0f && dx > -1.0f) continue;//太短了
						
						dx += uinfo.ddx;
						// Only whole pixels are applied. For 3.2 px, 3 is added to left and 0.2 is
						// carried in ddx to the next move.
						float dx0 = (int)dx;
						uinfo.ddx = dx - dx0;	//把小数部分的数留下,下次移动时再加上
						uinfo.lastTick = tick;
						uinfo.left += dx0;
					}
					
					// The end test uses the sign of speed, so a unit with speed 0 never ends.
					boolean ended = false;
					if (speed > 0)
					{
						if (uinfo.left >= uinfo.endx)	//结束了
						{
							uinfo.ani = 0;
							ended = true;
						}
					}
					else if (speed < 0)
					{
						if (uinfo.left <= uinfo.endx)	//结束了
						{
							uinfo.ani = 0;
							ended = true;
						}
					}
					// An ended unit with autoDelete 1 is removed, together with its objects. Any
					// other unit is repositioned, including one that has just ended.
					if (ended && uinfo.autoDelete == 1)
					{
						mcUnitDelete(uinfo.unitId);
					}
					else
					{
						setUnitPos(uinfo, uinfo.left, uinfo.top);
					}
				}//end Move-X
			}
		}
	}
	
	
	
	public static int mSelectBorderColor = Color.rgb(255, 0, 255);		//当前选择的对象的边框颜色(紫色)
	public static int mSelectFaceColor = Color.rgb(200, 128, 255);		//当前选择的皮肤颜色(浅紫色)
	
	public static Mcv NewMcv(int width, int height)
	{
		Mcv mcv = new Mcv();
		mcv.Name = "";
		mcv.m_mcvwidth = width;
		mcv.m_mcvheight = height;
		return mcv;
	}

	public McvPage NewPage()
	{
		// The page number is its index at creation, and the background is opaque black.
		McvPage page = new McvPage(this, pagelist.size());
		page.backcolor = 0xff000000;
		pagelist.add(page);
		return page;
	}
	/**
	 * Only the current page is stopped and released, and curpageno is then reset to -1, meaning no
	 * current page.
	 */
	public synchronized boolean DelPage(int pageno)
	{
		if (pagelist == null) return false;
		if (pageno<0 || pageno>=pagelist.size()) return false;
		
		if (pageno == curpageno)
		{
			McvPage page = pagelist.get(pageno);
			page.stop();
			page.release();
			
			curpageno = -1;
		}
		pagelist.remove(pageno);
		
		return true;
	}
	
	/*
	 * @return 得到节目对象的名称
	 */
	public static String getObjTypeName(String objtype)
	{
		// Type names that are not listed are returned unchanged.
		if (objtype.equals("McTextBox"))
			objtype = sa.en2("文字框", "Text");
		else if (objtype.equals("McImageBox"))
			objtype = sa.en2("图片框", "Image");
		else if (objtype.equals("McVideoBox"))
			objtype = sa.en2("视频框", "Video");
		else if (objtype.equals("McNoticeBox"))
			objtype = sa.en2("文件框", "Media");
		else if (objtype.equals("McInfoBox"))
			objtype = sa.en2("信息框", "Info");
		else if (objtype.equals("McSoundBox"))
			objtype = sa.en2("音乐框", "Music");
		else if (objtype.equals("McShapeBox"))
			objtype = sa.en2("背景框", "Shape");
		else if (objtype.equals("McClockBox"))
			objtype = sa.en2("钟表", "Clock");
		return objtype;
	}
	public static int mAutoNameMaxIdx = 0;
	public String newObjName(String prename)
	{
		// Returns the first unused name from prename1 to prename999. After that it falls back to a
		// counter shared by all instances.
		for (int i=1; i<1000; i++)
		{
			String name = prename + i;
			if (FindObj(name)==null) return name;
		}
		mAutoNameMaxIdx ++;
		return sa.en2("未命名", "Obj") + mAutoNameMaxIdx;
	}

	/*
	 * @return 当前选择的对象
	 */
	public McvObj getSelectObj()
	{
		// A selected layer takes precedence over m_selectObj. A layer that is not an object yields
		// null.
		if (m_selectLayer != null){
			if (m_selectLayer.isObj()){
				return m_selectLayer.obj;
			}
			return null;
		}
		return m_selectObj;
	}
	
	public void setSelectObj(McvObj obj)
	{
		// 锁住刷新任务线程
		synchronized (g.getPlayer().getDrawLock()) {
			m_selectObj = obj;
			m_selectLayer = null;
			if (m_selectObj != null){
				m_selectovered = m_selectObj.isCoveredByOther(8);
			}
			else m_selectovered = false;
		}
	}

	public McvObj FindObjAt(int x, int y)
	{
		return FindObjAt(x, y, false);
	}
	/**
	 * 点击测试，找到鼠标下的对象
	 * @param x
	 * @param y
	 * @return
	 */
	public McvObj FindObjAt(int x, int y, boolean editmode)
	{
		// Pages with pmGlobal are tested first, in list order, and the first hit wins. The current
		// page is tested after them.
		McvObj pobj = null;
		for (int i = 0; i < pagelist.size(); i++) {
			if (pagelist.get(i).PlayTimeMode == TPlayTimeMode.pmGlobal) {
				pobj = pagelist.get(i).FindObjAt(x, y, editmode);
				if (pobj != null) return pobj;
			}
		}
		if (curpageno < 0) return pobj;
		pobj = pagelist.get(curpageno).FindObjAt(x, y, editmode);
		return pobj;
	}

	private TGtRect mSelectRect = new TGtRect();
	private McBoxMgr.ClickPos mClickPos = new McBoxMgr.ClickPos();
	int mSelectFaceId = 0;//当前选择的皮肤

	/**
	 * 绘制当前选择的对象
	 */
	public void drawSelect()
	{
		if (m_selectObj == null)//没有选中对象
		{
			// With no object selected, the selected face, if any, is outlined instead.
			if (mSelectFaceId > 0)	//高亮显示皮肤
			{
				McBoxModel.FaceInfo f = g.getPlayer().mMcBoxMgr.getFaceInMcv(mSelectFaceId);
				if(f==null) return;
				drawBorder(f.mcvRect.left, f.mcvRect.top, f.mcvRect.width(), f.mcvRect.height(), 4, mSelectFaceColor, 0);
				return;
			}
			return;
		}
		
		// Falls back to this Mcv's own bounds. mSelectRect filled here is read by drawEditIcon, so
		// this must run first.
		float x= left, y = top, w = width, h = height;
		if (m_selectObj.getSelectRect(mSelectRect)){//计算位置
			x = mSelectRect.left; 
			y = mSelectRect.top; 
			w = mSelectRect.width(); 
			h = mSelectRect.height();
		}
		
		m_selectObj.drawBorder(x, y, w, h, 4, mSelectBorderColor, 0);	
	}
	
	/**
	 * 绘制编辑规则
	 */
	void drawEditIcon()
	{
		McvObj sobj = m_selectObj;
		if (m_selectLayer != null) {
			if (m_selectLayer.isObj() == false) {
				return;
			}
			sobj = m_selectLayer.obj;
		}
		if (sobj == null) return;
		// Objects with proj3d set get no edit icons.
		if (sobj.proj3d != 0) return;
		
		float zoom = 1;
		if (g.getPlayer().mIsZoomOutRect) {
			// Sizes are divided by the zoom so icons keep their on-screen size. For example, 1920
			// wide shown at 960 gives zoom 0.5 and 192-unit icons.
			zoom = g.getPlayer().mZoomOutRect.width() / m_mcvwidth;
		}
		float iconSize = 96/zoom;
		float editBarSize = 20;
		float dragIconSize = 48 / zoom;
		
		if (sobj.angle == 0){
			float x= mSelectRect.left, y = mSelectRect.top, w = mSelectRect.width(), h = mSelectRect.height();
			boolean showDragDust = true;
			if (g.getPlayer().mMcBoxMgr.getDrawMode() == McBoxMgr.McBoxDrawMode.emPrev)
				showDragDust = false;
			drawRectAtCanvas(McBoxMgr.IconEditType.emMove, x+w, y, iconSize, iconSize, true, true);
			drawRectAtCanvas(McBoxMgr.IconEditType.emSize, x+w, y+h, iconSize, iconSize, false, true);
			// Video boxes get no rotate handle.
			if (sobj.objtype.equals("McVideoBox") == false)
				drawRectAtCanvas(McBoxMgr.IconEditType.emRot, x, y+h, iconSize, iconSize, false, true);
			
			// Drag handles appear only on sides longer than 32. They are inset by editBarSize/10,
			// which is 2.
			if (h>32){
				drawRectAtCanvas(McBoxMgr.IconEditType.emDragTop, x+w/2, y+editBarSize/10, dragIconSize, dragIconSize, false, showDragDust);
				drawRectAtCanvas(McBoxMgr.IconEditType.emDragBottom, x+w/2, y+h-editBarSize/10, dragIconSize, dragIconSize, false, showDragDust);
			}
			if (w>32){
				drawRectAtCanvas(McBoxMgr.IconEditType.emDragRight, x+w-editBarSize/10, y+h/2, dragIconSize, dragIconSize, false, showDragDust);
				drawRectAtCanvas(McBoxMgr.IconEditType.emDragLeft, x+editBarSize/10, y+h/2, dragIconSize, dragIconSize, false, showDragDust);
			}
		}
		else
		{
			TGtQuad qd = new TGtQuad();

			// The corners come from rotating the rect by -angle about its centre. At 90 degrees
			// the icons use corners 0 to 2, otherwise corners 1 to 3.
			qd.setRect(mSelectRect, -sobj.angle, mSelectRect.centerX(), mSelectRect.centerY());
			if (sobj.angle == 90)
			{
				drawRectAtCanvas(McBoxMgr.IconEditType.emMove, qd.p[0].x, qd.p[0].y, iconSize, iconSize, true, true);
				drawRectAtCanvas(McBoxMgr.IconEditType.emSize, qd.p[1].x, qd.p[1].y, iconSize, iconSize, false, true);
				if (sobj.objtype.equals("McVideoBox") == false)
					drawRectAtCanvas(McBoxMgr.IconEditType.emRot, qd.p[2].x, qd.p[2].y, iconSize, iconSize, false, true);
			}
			else
			{
				drawRectAtCanvas(McBoxMgr.IconEditType.emMove, qd.p[1].x, qd.p[1].y, iconSize, iconSize, true, true);
				drawRectAtCanvas(McBoxMgr.IconEditType.emSize, qd.p[2].x, qd.p[2].y, iconSize, iconSize, false, true);
				if (sobj.objtype.equals("McVideoBox") == false)
					drawRectAtCanvas(McBoxMgr.IconEditType.emRot, qd.p[3].x, qd.p[3].y, iconSize, iconSize, false, true);
			}
		}
		
		
		
	}
	
	void drawRectAtCanvas(McBoxMgr.IconEditType type, float x, float y, float w, float h, boolean canmim, boolean edit3dobj)
	{
		McBoxMgr.IconEditTex icon = g.getPlayer().mMcBoxMgr.findIconEdit(type, true);
		int faceid = this.faceid;
		// Face fallback order: this object's face, then the icon's last face, then the editor's
		// face.
		if (faceid == 0){
			faceid = icon.lastfaceid;
			if (faceid == 0){
				faceid = g.getPlayer().mMcBoxMgr.getEditFaceId();
			}
		}

		RectF rect = drawRectAtCanvas(g.getPlayer().mMcBoxMgr.getIconEditTexId(type), x, y, w, h, faceid, canmim, edit3dobj);
		// When nothing was drawn, the icon's drawrect is zeroed.
		if (rect == null){
			icon.drawrect.set(0, 0, 0, 0);
		}
		else{
			icon.drawrect.set(rect);
			icon.lastfaceid = mClickPos.faceid;
			icon.visible = true;
		}
	}	//end drawRectAtCanvas
}

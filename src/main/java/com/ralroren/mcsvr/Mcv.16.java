package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Mcv extends McvObj {
	public int m_mcvheight;
	public int m_mcvwidth;
	public ArrayList<McvPage> pagelist = new ArrayList<McvPage>();
	public String model = "";
	public int scaledefault = 0;
	int scalemode = 0;
	public String scaleedit = "";
	public McBoxSize boxsize3 = new McBoxSize();
	public int needfbo = 0;
	private int curpageno = -1;
	int mSelectFaceId = 0;
	McBoxSize mNewSize = null;
	private boolean mIsTmpResize = false;
	private PointF pp1 = new PointF();
	private PointF pp2 = new PointF();

	/**
	 * Returns null on an empty string. A lead '$' or any char from 'A' up lets each of the three
	 * comma-separated parts go through readFloatByValue. Otherwise they must be plain numbers, and
	 * Float.parseFloat throws on bad text. With fewer than two commas, the new TGtPos is returned
	 * as created.
	 */
	static TGtPos readPos(String s) {
		if(s.length()==0)
			return null;
		TGtPos ret = new TGtPos();
		int i1, i2;
		if(s.charAt(0)=='$'||s.charAt(0)>='A') {// 可使用$前缀
			i1 = s.indexOf(',');
			i2 = s.indexOf(',', i1+1);
			if(i1>=0&&i2>=0) {
				String s1 = s.substring(0, i1).trim();
				String s2 = s.substring(i1+1, i2).trim();
				String s3 = s.substring(i2+1).trim();
				ret.x = readFloatByValue(s1, 0.f, true);
				ret.y = readFloatByValue(s2, 0.f, true);
				ret.z = readFloatByValue(s3, 0.f, true);
			}
		} else {
			i1 = s.indexOf(',');
			i2 = s.indexOf(',', i1+1);
			if(i1>=0&&i2>=0) {
				ret.x = Float.parseFloat(s.substring(0, i1));
				ret.y = Float.parseFloat(s.substring(i1+1, i2));
				ret.z = Float.parseFloat(s.substring(i2+1));
			}
		}
		return ret;
	}
	
	public void setSelectFace(int facdid) {
		mSelectFaceId = facdid;
	}

	public int getSelectFaceId() {
		return mSelectFaceId;
	}
	
	public void setVideoRgb(int vobjid,String vobjname,int rgb) {
		McvObj vobj = null;
		if(vobjid>0)
			vobj = FindObj(vobjid);
		if(vobj==null&&vobjname!=null)
			vobj = FindObj(vobjname);
		if(vobj==null)
			return;
		vobj.setMulColor(rgb);
	}// setVideoRgb


	public void setTmpResize(boolean b) {
		mIsTmpResize = b;
	}// setTmpResize

	public boolean isTmpResize() {
		return mIsTmpResize;
	}

	public static interface OnStartedListener {
		void onstart();
	}

	public boolean Resize(int width, int height, String pagepara0,
			McBoxModel mcv_model_mcv) {
		McBoxSize newbox =
				mcv_model_mcv == null ? null : mcv_model_mcv.face_size3;
		// If the new box equals the current one, nothing is resized. If it is similar and the
		// model is the same, mNewSize stays null, so resizeObjBySize3 returns false and objects
		// keep their box coordinates.
		if(newbox != null) {
			if(this.boxsize3 != null) {
				if(this.boxsize3.equals(newbox)) {
					// 无需转换
					return true;
				}
				// 如果相似无需转换
				if(!this.model.equals(mcv_model_mcv.model) || !this.boxsize3.isSimilar(newbox)) {
					// Set before the pages are resized and cleared at the end, so size3 conversion
					// is only active during this call.
					mNewSize = newbox;// 需要转换
				}
			}
		}else if(this.m_mcvwidth == width && this.m_mcvheight == height) {
			return true;
		}

		for(int i = 0; i < pagelist.size(); i++) {
			McvPage p = pagelist.get(i);
			p.Resize(width, height, pagepara0);
		}
		if(pagepara0 != null && pagepara0.length() > 0)
			ReTxtImg(pagepara0, false);

		this.m_mcvwidth = width;
		this.m_mcvheight = height;
		if(newbox != null)
			this.boxsize3.setsize(newbox);
		mNewSize = null;
		return true;
	}

	/******************************************
	 * McBoxMgr的转换函数
	 ****************************************/
	public boolean resizeObjBySize3(McvObj obj, float oldrcw, float oldrch) {
		if(mNewSize == null) return false;
		pp1.x = obj.left;
		pp1.y = obj.top;
		pp2.x = obj.left + obj.width;
		pp2.y = obj.top + obj.height;
		// Both corners are mapped before obj is touched, so a failed mapping leaves the object
		// unchanged.
		if(!McBoxMgr.getMcvPos(pp1, boxsize3, mNewSize, 0)) return false;
		if(!McBoxMgr.getMcvPos(pp2, boxsize3, mNewSize, 0)) return false;

		obj.left = pp1.x;
		obj.top = pp1.y;
		if(obj.tilex <= 0 || obj.tilew <= 0) {// 图片平铺时不能调整控件大小,只调整位置
			obj.width = pp2.x - pp1.x;
		}
		obj.height = pp2.y - pp1.y;
		if(obj.tilew > 0) {
			// The tilew factors cancel, giving new/old box width * tilex. Example: 1920/1280*3 +
			// 0.3 = 4.8, stored as 4. The +0.3 rounds up only fractions of .7 or more.
			obj.tilex = (int) ((float) getMcv().mNewSize.width / getMcv().boxsize3.width * (obj.tilex * obj.tilew) / obj.tilew + 0.3f);
		}
		// Truncated, e.g. tileh 5 * 1.5 = 7.
		obj.tileh = (int) (obj.tileh * oldrch);

		if(obj.layoutPara != null) {
			resizeByLayout(obj, oldrcw, oldrch);
			TGt3DQuad q = obj.quad3d;
		}

		// The tile and cut rects are mapped like the object, then the same layout rules are
		// reapplied.
		if(obj.tilerect != null) {
			getMcv().resizeObjBySize3(obj.tilerect);
			if(obj.layoutPara != null)
				resizeByLayout(obj.layoutPara, obj.tilerect, 0);
		}
		if(obj.cutrect != null) {
			getMcv().resizeObjBySize3(obj.cutrect);
			if(obj.layoutPara != null)
				resizeByLayout(obj.layoutPara, obj.cutrect, 0);
		}
		obj.refreshPos0();
		return true;
	}

	static void resizeByLayout(McvObj obj, float oldrcw, float oldrch) {
		if(obj == null)
			return;
		if(obj.layoutPara == null)
			return;
		TGtRect newrc = new TGtRect();
		newrc.setWH(obj.left, obj.top, obj.width, obj.height);
		resizeByLayout(obj.layoutPara, newrc, 0);
		boolean isResize = true;
		// With a border, both sides scale from width0/height0 by one factor (oldrcw), not from the
		// mapped rect. Example: oldrcw 2, oldrch 1.5, no "fky"/"fkx": the factor is 1.5, and
		// width0 100 gives 150.
		if(obj.layoutPara.border.length() > 0) {
			float mulrate = oldrcw < oldrch ? oldrcw : oldrch;
			if(!obj.layoutPara.border.contains("fky"))
				oldrch = mulrate;
			if(!obj.layoutPara.border.contains("fkx"))
				oldrcw = oldrch;
			float neww = obj.width0 * oldrcw;
			float newh = obj.height0 * oldrcw;
			float areaW = newrc.width();
			float areaH = newrc.height();
			float newx = newrc.left;
			float newy = newrc.top;
			isResize = false;
			// Checked in order, so "top" wins over "right", "left" and "bott"; "bott" also matches
			// "bottom".
			if(obj.layoutPara.border.contains("top"))
				obj.setPos(newx, newy, areaW, newh);
			else if(obj.layoutPara.border.contains("right"))
				obj.setPos(newx + areaW - neww, newy, neww, areaH);
			else if(obj.layoutPara.border.contains("left"))
				obj.setPos(newx, newy, neww, areaH);
			else if(obj.layoutPara.border.contains("bott"))
				obj.setPos(newx, newy + areaH - newh, areaW, newh);
			else
				obj.setPos(newx, newy, areaW, areaH);// 默认全部framerect
		}
		if(isResize) {
			obj.left = newrc.left;
			obj.top = newrc.top;
			obj.width = newrc.width();
			obj.height = newrc.height();
		}
	}

	static void resizeByLayout(McvLayoutPara para, TGtRect rect, int face_id) {
		if(para == null)
			return;
		float left = rect.left;
		float top = rect.top;
		float w = rect.width();
		float h = rect.height();
		float bottom = top + h;
		TGtRect facerect = null;
		if(face_id > 0) {
			g.getPlayer();
			McBoxModel.FaceInfo f = McvPlayer.mMcBoxMgr.model_mcv.findFace(face_id);
			if(f != null)
				facerect = f.mcvRect;
		}
		// Caps height/width at max_aspeh. Example: w 100, h 80, max 0.5 gives h 50.
		if(para.max_aspeh > 0 && w > 0 && h / w > para.max_aspeh) {
			h = w * para.max_aspeh;
		}
		// Bottom gravity keeps the old bottom edge, or the face bottom when a face is found, and
		// moves top up by the new height.
		if(para.gravity.contains("bottom")) {
			if(facerect == null)
				top = bottom - h;
			else
				top = facerect.bottom - h;
		}
		rect.setWH(left, top, w, h);
	}

	public boolean resizeObjBySize3(TGtRect rect) {
		if(mNewSize == null) return false;
		pp1.x = rect.left;
		pp1.y = rect.top;
		pp2.x = rect.right;
		pp2.y = rect.bottom;
		// Both points are mapped first, so rect is left unchanged when false is returned.
		if(!McBoxMgr.getMcvPos(pp1, boxsize3, mNewSize, 0)) return false;
		if(!McBoxMgr.getMcvPos(pp2, boxsize3, mNewSize, 0)) return false;
		rect.left = pp1.x;
		rect.top = pp1.y;
		rect.right = pp2.x;
		rect.bottom = pp2.y;
		return true;
	}

	public int getScaleMode() {
		return scalemode;
	}

	/**
	 * 是否还能修改成这个模式？
	 */
	public boolean setScaleMode(int mode, boolean isCheck) {
		// With isCheck false, any mode is stored without checks. With a lock, only scaledefault is
		// allowed.
		if(isCheck) {
			if(isScaleLock() && this.scaledefault != mode)
				return false;
			if(isScaleNoFit() && mode == 3) return false;
			if(isScaleNoFill() && mode == 1) return false;
		}
		this.scalemode = mode;
		return true;
	}

	public boolean isScaleNoFit() {// 禁止拉伸
		// True unless "isfit;" is present, so mode 3 is refused by default. Flags need their
		// trailing ';'.
		return scaleedit.indexOf("isfit;") < 0;
	}

	public boolean isScaleNoFill() {
		return scaleedit.indexOf("nofill;") >= 0 || scaleedit.indexOf("nofull;") >= 0;
	}

	public boolean isScaleLock() {
		return scaleedit.indexOf("lock;") >= 0;
	}

	public boolean isTile() {
		return this.scalemode == 2;
	}

	private boolean mIsDemo1 = false;

	boolean isDemo1() {
		return mIsDemo1;
	}

	boolean checkDemo1() {
		// Reset on every call so a previous match does not persist.
		mIsDemo1 = false;
		if(getMcvName().equals("demo1")) {
			McvObj o = FindObj("影视框1");
			if(o != null) {
				McvVideoBox box1 = (McvVideoBox) o;
				if(box1.videolist.size() >= 1) {
					if(box1.videolist.get(0).file.indexOf("test1.mp4") >= 0) {
						sa.ps("FOUND demo1 MCV");
						mIsDemo1 = true;
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean isNeedPlayerFBO() {
		return this.needfbo == 1;
	}

	public static Mcv createPreviewMcv(String f) {
		Mcv mcv = new Mcv();
		mcv.m_mcvwidth = 1024;
		mcv.m_mcvheight = 640;
		McvPage page = mcv.NewPage();
		Mcv3DBox box = new Mcv3DBox(page, 0);
		page.objlist.add(box);
		box.setPos(0, 0, 1024, 640);
		box.lookmode = Mcv3DBox.MeshLookMode.emLookByNormal;
		// 创建显示
		Mcv3DItem item = box.newItem();
		item.meshfile = f;
		item.msize = 0.7f;
		return mcv;
	}

	SimpleMeshPool mMeshPool;

	public SimpleMeshPool getMeshPool() {
		if(mMeshPool == null)
			mMeshPool = new SimpleMeshPool();
		return mMeshPool;
	}

	@Override
	public boolean onUpload(ArrayList<TUploadMcvFileInfo> flist) {
		super.onUpload(flist);
		newfileForUpload.clear();
		return true;
	}// onUpload

	public void getFontList(ArrayList<String> fontlist) {
		fontlist.clear();
		for(int i = 0; i < pagelist.size(); i++) {
			McvPage page = pagelist.get(i);
			page.getFontList(fontlist);
		}
	}

	Map<String, String> newfileForUpload = new HashMap<String, String>();

	private void ReTxtImg(String file, boolean isscaleany) {
		// imgno runs across all pages and boxes, so t_1.dat, t_2.dat... are unique under one path.
		int imgno = 0;
		String path = McFileUtils.pather(file);
		for(int i = 0; i < pagelist.size(); i++) {
			McvPage p = pagelist.get(i);
			for(int k = 0; k < p.objlist.size(); k++) {
				McvObj o = p.objlist.get(k);
				if(o != null && (o.objtype.equals("McTextBox") || o.objtype.equals("McInfoBox"))) {
					McvTextBox box = (McvTextBox) o;
					if(box.drawmode != 1)
						continue;
					// When isscaleany is set, boxes whose items all have zoom 1 keep their images.
					if(isscaleany) {
						boolean isnone = true;
						for(int i1 = 0; i1 < box.txtlist.size(); i1++) {
							McvTextItem it = (McvTextItem) box.txtlist.get(i1);
							if(it.zoom != 1.f) {
								isnone = false;
								break;
							}
						}
						if(isnone)
							continue;
					}// isscaleany
					for(int i1 = 0; i1 < box.txtlist.size(); i1++) {
						imgno++;
						box.txtlist.get(i1).img = path + String.format("t_%d.dat", imgno);
					}
					box.ReCreateTxtImage(-1, false, true);
				}
			}
		}
	}// ReTxtImg

	public boolean checkDockRect(LedSet.TLedSet ledset) {
		// Needs at least two windows in ledset.
		if(ledset == null || ledset.winset.size() < 2)
			return false;
		boolean isok = false;
		for(int i = 0; i < this.pagelist.size(); i++) {
			McvPage page = this.pagelist.get(i);
			float mv_right = -1.f;
			float mv_left = -1.f;
			for(int k = 0; k < page.objlist.size(); k++) {
				McvObj obj = page.objlist.get(k);
				if(obj.objtype.equals("McGroupBox")) {
					McvGroupBox gbox = (McvGroupBox) obj;
					// Cleared first so boxes that no longer dock keep no old rect.
					gbox.dockRect = null;
					if(gbox.dockwin.contains("bind") && gbox.dockwinId > 0) {// 窗口停靠
						// dockwinId is 1-based: id 1 uses winset[0]. Ids above the count are
						// skipped.
						if(gbox.dockwinId > ledset.winset.size())
							continue;
						TGtRect rect = new TGtRect();
						LedSet.TWinSet w = ledset.winset.get(gbox.dockwinId - 1);
						rect.setWH(w.left, w.top, w.width, w.height);
						gbox.dockRect = rect;
					} else {
						if(gbox.dockwin.length() <= 0 || gbox.dockwin.contains("client"))
							continue;
						TGtRect rect = new TGtRect();
						if(!gbox.getDockRect(gbox.dockwin, ledset, rect))
							continue;
						gbox.dockRect = rect;
						// mv_right ends as the smallest left of right-docked boxes, and mv_left as
						// the largest right of left-docked boxes. -1 means none.
						if(gbox.dockwin.contains("right")) {
							if(mv_right == -1.f || rect.left < mv_right)
								mv_right = rect.left;
						}
						if(gbox.dockwin.contains("left")) {
							if(mv_left == -1.f || rect.right > mv_left)
								mv_left = rect.right;
						}
					}
					isok = true;
				}// Group
			}
			// isok is not reset per page. Once a group box has been seen, later pages without one
			// do not fail.
			if(!isok)
				return false;
			float mc_top = this.m_mcvheight;
			if(mv_left == -1.f) mv_left = 0.f;
			// Client boxes fill the gap between the side docks, at full mcv height.
			if(mv_right == -1.f) mv_right = this.width;
			for(int k = 0; k < page.objlist.size(); k++) {
				McvObj obj = page.objlist.get(k);
				if(obj.objtype.equals("McGroupBox")) {
					McvGroupBox gbox = (McvGroupBox) obj;
					if(gbox.dockwin.contains("client")) {// 屏幕满高 剩余宽
						TGtRect rect = new TGtRect();
						rect.set(mv_left, 0.f, mv_right, mc_top);
						gbox.dockRect = rect;
					}
				}
			}// for k
		}// for page
		return isok;
	}// checkDockRect

	@Override
	void onIPChanged() {// netset内容变化
		// -1 means no current page; only the current page is notified.
		if(this.curpageno < 0)
			return;
		this.pagelist.get(curpageno).onIPChanged();
	}// onIPChanged

	public int getCurPageNo() {
		return curpageno;
	}

	@Override
	public void updateForEditor() {
		for(int i = 0; i < pagelist.size(); i++) {
			if(pagelist.get(i).PlayTimeMode == TPlayTimeMode.pmGlobal)
				pagelist.get(i).updateForEditor();
		}
		if(this.curpageno >= 0)
			this.pagelist.get(this.curpageno).updateForEditor();
	}// updateForEditor

	@Override
	public boolean beforeSave() {
		// Stops at the first page that refuses.
		for(int i = 0; i < pagelist.size(); i++)
			if(!pagelist.get(i).beforeSave())
				return false;
		return true;
	}// beforeSave

	class AniBindObj {
		McvObj obj;
		String srcname;
		String objname;
		int srcwidth;
		int srcheight;
		int lasttick;
		FrameAni lastani;
	}

	class AniBind {
		McvPage page;
		String bindxml;
		String pagename;

		ArrayList<AniBindObj> bindObjs = new ArrayList<AniBindObj>();

		AniBindObj findBindObj(String n) {
			// Returns the first match on srcname, or null.
			for(int i = 0; i < bindObjs.size(); i++)
				if(bindObjs.get(i).srcname.equals(n))
					return bindObjs.get(i);
			return null;
		}
	}// AniBind

	public enum TPopState {
		ppClosed, ppOpened, ppNeedOpen, ppNeedClose
	}

	static class TMcvMsg {
		int what;
		Object obj;
		int arg1, arg2;
		Bundle bd;
		String s1;
		String s2;
	}

	static class TMcvTimer {// MCV内部定时器
		String mcv;
		int state;
	}// TMcvTimer

	static class TUnitInfo {
		int unitId;
		float left;
		float top;
		float ddx;
		float lastdx;
		float movePoint;
		float speed;
		int endx;
		int moveStepFrame;
		int moveStepCount;
		long lastTick;
		String layoutDir; // 所属目录
		int layoutId;
		int visible;
		int ani;
		int autoDelete;
	}// TUnitInfo

	enum TSwapState {
		swapNull, swapWaitShot, swapBegin, swapEnd
	}

	public static class TMessageBox {
		public int tag = 0;
		public int state = 0;
		public long beginTick = 0;
		public int timeout = 5000;
		public int width = 400, height = 200, fontsize = 20;
		public int fontcolor = Color.WHITE;
		public String title = "", title2 = null;
		public int fontsize2 = 16;
		public int fontcolor2 = Color.WHITE;
		public int backcolor = Color.rgb(220, 128, 0);
		public String backimg = null;
		public Bitmap backbmp = null;
		public int left = 0;
		public int top = 0;
	}

	public static class TDgnInfo {
		public String liangdu = "";
		public String shidu = "";
		public String wendu = "";
		public String zaosheng = "";
	}

	public enum TPlayTimeMode {
		pmNormal, pmTimeLen, pmGlobal, pmPopup
	}

	public enum FE {// 特效文字
		feNull, feLunKuo, feShadow, feLight, fe3D, feFadeY, feFadeX, feEmpty, feFadeY_LunKuo, feFadeY_3D, feGold, feFillImg
	}
}

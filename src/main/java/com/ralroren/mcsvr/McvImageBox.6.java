package com.ralroren.mcsvr;
import android.graphics.RectF;

import java.util.ArrayList;

public class McvImageBox extends McvObj {
	boolean mIsTxtImg;	//被文字组件占用
	public TxtImgMode txtimgmode;	//文字所用
	public int txtimgAniTime; //文字用图一个周期时间

	private ImageAni.AniMode am = ImageAni.AniMode.aniNull; //针对一个图像框做的动画效果
	private Tex txtimg1; //文字遮罩图
	private long position;
	public boolean isNeedResetBeginFrameNo;
	long mPlayFrameCount;
	long mLastFrameNo;
	private long mLastObjAniBeginTick;
	public String movegroup;
	public float repeatStep;	//元素间隔
	int mPicAllLen; //所有图像总长度 包含间隔
	public int speedLevel;	//移动速度
	private boolean mIsObjAni;
	public int blendmode;
	public ArrayList<McvImageItem> imglist;
	private int movespeedfps1;
	private int movespeedfps2;
	private TGtRect lastRect = new TGtRect();
	private TGtRect m_rt;
	private TGtRect m_suv;
	McvImageItem lastsrc;
	private McvImageItem cursrc;
	
	//边框 属性
	boolean mIsBorder4; //四个角
	
	void drawTxtAni(McvImageItem curitem) {
		if (curitem == null) return;
		curitem.prepareTex(); 
		if (!curitem.isTexOk()) 
			return;
		curitem.refreshRect(m_rt);
		switch (txtimgmode) {
		case emTxtImgLiuGuang1: drawLiuGuang1(curitem, m_rt); break;
		case emTxtImgLiuGuang2: drawLiuGuang2(curitem, m_rt); break;
		case emTxtImgLiuGuang3: {
			// Converts milliseconds to frames at 60 frames per second, so 1000 ms gives 60 frames
			// and the effect draws only on every other 60-frame interval. txtimgAniTime must be at
			// least 17 so intervalframe is not zero.
			int intervalframe = txtimgAniTime * 60 / 1000;
			if (g.getFrameNo() / intervalframe % 2 == 0)
				drawLiuGuang2(curitem, m_rt);
		}  break;
		case emTxtImgZhanFang: drawZhangFang(curitem, m_rt); break;
		case emTxtImgFuYun: drawFuYun(curitem, m_rt); break;
		case emTxtLuoZi: drawLuoZi(curitem, m_rt); break;
		case emTxtLuoZi2: drawLuoZi2(curitem, m_rt); break;
		case emTxtDaZi: drawDaZi(curitem, m_rt); break;
		case emTxtDanzi: drawDanzi(curitem, m_rt); break;
		case emTxtNingJu: drawNingJu(curitem, m_rt); break;
		case emTxtZhuZi: drawZhuZi(curitem, m_rt); break;
		case emTxtZhuZi2: drawZhuZi2(curitem, m_rt); break;
		case emTxtBoLang: drawBoLang(curitem, m_rt); break;
		case emTxtHuanKuai: drawHuanKuai(curitem, m_rt); break;
		case emTxtDaGun: drawDaGun(curitem, m_rt); break; 
		case emTxtErRenZhuan: drawErRenZhuan(curitem, m_rt); break;
		case emTxtKuaiLeZuHe: drawKuaiLeZuHe(curitem, m_rt); break;
		case emTxtYinXian: drawYinXian(curitem, m_rt); break;
		default: break;
		}
	}
	private void drawMinAlpha(McvImageItem src, McvImageItem lastsrc, TGtRect rt, int blendmode2, float mindrawalpha1, boolean isalph) {
		// The previous image is drawn at its last rectangle first, so the new image lands on top.
		if (lastsrc != src) { //取消上次播放图片
			if (lastsrc != null && lastsrc.isTexOk())
				drawRect(lastsrc, lastRect, null, blendmode);						
		}	
		src.prepareTex(); 
		if (src.isTexOk()) {
			src.refreshRect(rt);
			getCanvas().drawMinAlpha(src.tex, rt, null, blendmode2, mindrawalpha1, isalph, alpha, mulcolor);
		}
	}
	boolean isAutoRepeat() {
		// With no parent, or a parent holding at most one item, the content repeats endlessly.
		if (parentObj == null) return true;
		return parentObj.getItemCount() <= 1;
	}
	int getItemOutH(int i) {
		// At 90 degrees the item is rotated, so width and height swap.
		if (angle == 90) return imglist.get(i).outw;
		return imglist.get(i).outh;
	}
	int getItemOutW(int i) {
		if (angle == 90) return imglist.get(i).outh;
		return imglist.get(i).outw;
	}
	private long mLastFrameCount1;
	
	public long getPlayFrameCount()
	{
		if (g.isInEdit())
		{
			long fno;
			if (g.isInEdit() && mTestAniModeStartTick!=0) //测试模式
			{
				long dt = (int)(sa.GetTickCount() - mTestAniModeStartTick);
				if (dt > mTestAniModeTimeLen)
					mTestAniModeStartTick = 0;
				fno = dt;
			}
			else if (mIsObjAni)
				fno = (int)(getTickCount() - mLastObjAniBeginTick);
			else
				fno = (int)(getTickCount() - beginItemTick);
			
			if (fno < 0) fno = 0;
			return fno / FrameAni.FRAME_STEP_TICK; //帧数相当于时间
		}
		
		long fno1 = g.getFrameNo();
		if (g.isSyncNull())
		{
			if (!mIsPause)
			{
				// A zero mLastFrameNo marks the first call, and a frame number that went backwards
				// adds nothing. While paused, mLastFrameNo still follows the frame number, so the
				// paused time is not counted after resuming.
				if (fno1 >= mLastFrameNo && mLastFrameNo != 0)
					mPlayFrameCount += fno1 - mLastFrameNo;
				mLastFrameNo = fno1;
			}
			else
				mLastFrameNo = fno1;
			// The reset runs after accumulation, so this call already returns 0.
			if (isNeedResetBeginFrameNo)
			{
				isNeedResetBeginFrameNo = false;
				mPlayFrameCount = 0;
			}
			return mPlayFrameCount;
		}
		else
		{
			if (isNeedResetBeginFrameNo)
			{
				isNeedResetBeginFrameNo = false;
				beginItemFrameNo = fno1;
			}
			// Before the begin frame the animation stays at its first position.
			if (fno1 < beginItemFrameNo)
				return 0;
			else
				return fno1 - beginItemFrameNo;
		}
	}
	public long getPlayFrameCount1()
	{
		// In moveframe edit mode the raw global frame number is used, so every box with this mode
		// shares one position.
		if (editmode.length() > 0 && editmode.indexOf("moveframe;") >= 0) {
			if (mIsPause)
				return mLastFrameCount1;
			long fno1 = g.getFrameNo(); //文字所用
			if (fno1 < 0) fno1 = 0;
			mLastFrameCount1 = fno1;
			return mLastFrameCount1;
		}
		if (g.isInEdit()) {
			if (mIsPause)
				return mLastFrameCount1;
			long fno = 0;
			if (g.isInEdit() && mTestAniModeStartTick!=0) //测试模式
			{
				long dt = (int)(sa.GetTickCount() - mTestAniModeStartTick);
				if (dt > mTestAniModeTimeLen)
					mTestAniModeStartTick = 0;
				fno = dt;
			}
			else if (mIsObjAni)
				fno = (int)(getTickCount() - mLastObjAniBeginTick);
			else
				fno = (int)(getTickCount() - beginItemTick);
			if (fno < 0) fno = 0;
			mLastFrameCount1 = fno / FrameAni.FRAME_STEP_TICK; //帧数相当于时间
			return mLastFrameCount1;
		}
		
		if (mIsPause)
			return mLastFrameCount1;
		long fno1 = g.getFrameNo(); //文字所用
		if (g.isSyncNull())
			fno1 -= beginItemFrameNo;
		if (fno1 < 0) fno1 = 0;
		mLastFrameCount1 = fno1;
		return mLastFrameCount1;
	}
	
	public void setCutUV(TGtRect rc, TGtRect uv, TGtRect clipRC)
	{
		// A zero width or height would divide by zero in the uv scaling below.
		if (rc == null || uv == null || clipRC == null || rc.width() == 0 || rc.height() == 0)
			return;
		float w = rc.width(), h = rc.height(), uvw = uv.width(), uvh = uv.height();
		if (rc.left < clipRC.left) //左边有溢出
		{
			uv.left += (rc.left - clipRC.left) * uvw / w;
			rc.left = clipRC.left;
		}
		if (rc.top < clipRC.top) //上边有溢出
		{
			// w and h are taken before rc is cut, so uv moves in proportion to the original size.
			// Example: rc.top 0, clip top 20, h 100, uv 0..1 gives uv.top 0.2.
			uv.top += -(rc.top - clipRC.top) * uvh / h;
			rc.top = clipRC.top;
		}
		if (rc.right > clipRC.right) //右边有溢出
		{
			uv.right += (rc.right - clipRC.right) * uvw / w;
			rc.right = clipRC.right;
		}
		if (rc.bottom > clipRC.bottom) //下边有溢出
		{
			// Example: rc.bottom 100, clip bottom 80, h 100 gives uv.bottom 1 - 0.2 = 0.8.
			uv.bottom += -(rc.bottom - clipRC.bottom) * uvh / h;
			rc.bottom = clipRC.bottom;
		}
	}
	public void drawXiangShangYiDong()
	{
		if (imglist.size() == 0)
			return;
		long fno = getPlayFrameCount1();
		if (g.ismemberSame())
			fno += deltaHeadFrameNo;
		position = fno; 
		
		float width1 = width, height1 = height;
		if (angle == 90) {
			width1 = height;
			height1 = width;
		}
		int ngap = 0;
		// Without auto repeat, the content starts min(160, height/2) px below the top and scrolls
		// in.
		if (!isAutoRepeat()) ngap = (int)((float)160 > height / 2 ? height/2 : 160);
		//不能做拉伸
		for (int i=0; (int)i<imglist.size(); i++)
		{
			McvImageItem itdis = imglist.get(i);
			if (itdis.outw == 0 && itdis.imgw != 0)
			{
				if (mIsTxtImg)
				{
					itdis.outw = itdis.imgw;
					itdis.outh = itdis.imgh;
				}
				else
				{
					itdis.outw = (int)width1;
					// The item fills the box width and keeps its aspect ratio with integer math.
					// Example: a 200x100 image in a 400 wide box gives outh 200.
					itdis.outh = itdis.outw * itdis.imgh / itdis.imgw;
				}
			}
		}
		int allHeight = 0;
		for (int i=0; i<imglist.size();i++)
			allHeight += getItemOutH(i);
		// This also keeps the modulo below from dividing by zero.
		if (allHeight < 8) return;
		int topleft = (int)movespeedfps1 / (int)movespeedfps2;
		// gap11 is one frame's travel plus 1 px, the tolerance used to decide that the last item
		// has reached the end.
		int gap11 = topleft + 1;
		// Pixel offset = fno * movespeedfps1 / movespeedfps2. Example: 3/2 at frame 100 gives 150
		// px. movespeedfps2 must be nonzero.
		long fno1 = -ngap + movespeedfps1 * fno / movespeedfps2;
		boolean blooptop = fno1 < 0;	//接头了
		if (blooptop) fno1 += allHeight;
		int ny1 = (int)(fno1 % allHeight);
		int ny2 = (angle == 90) ? (int)top + 20 : 0;
		
		int drawY1 = 0;
		int firsti = -1;
		if (!blooptop) {
			int len1 = 0;
			for (int i=0; i<imglist.size(); i++) {
				int h = getItemOutH(i);
				len1 += h;
				if (len1 + ny2 >= ny1) {
					firsti = i;
					drawY1 = len1 - ny1 - h - ny2;
					break;
				}
			}
		} else 	//从尾部走到头了
		{
			firsti = 0;
			drawY1 = (int)(allHeight - fno1);
		}

		if (firsti != curitemno)
			sa.ps("next top:%d y1=%d", firsti,drawY1);		
		curitemno = firsti;
		TGtRect rt1 = new TGtRect();
		int blendmode1 = mIsTxtImg?1:0;
		long nowtick = getTickCount();
		// Play ends only when the last item's bottom is within one step of the box bottom and at
		// least 10 s have passed since beginItemTick.
		if (firsti + 1 >= imglist.size() && getItemOutH(firsti) + drawY1 + ny2 <= gap11 + height1)
		{
			if (nowtick - beginItemTick > 10000)
			{
				setPlayEnd(true);
			}
		}
		int ndrawcount1 = 0;
		
		TGtRect uv = new TGtRect();
		TGtRect cliprt1 = new TGtRect();
		cliprt1.setWH(left, top,width,height);	//定义剪切区域
		for (int i = firsti; (angle == 90) ? drawY1-width<=height1 : drawY1<height1;)
		{
			McvImageItem curitem = imglist.get((int)i);
			curitem.prepareTex();
			int itemh = getItemOutH(i);
			if (curitem.isTexOk())
			{
				float xx = (width1 - curitem.outw) / 2;
				if (angle == 90)
				{
					float xCenter = left + width/2;
					float yCenter = top + height/2;
					float y1 = drawY1 + width/2;
					rt1.setWH(xCenter - curitem.outw / 2, yCenter - curitem.outh / 2 + y1, curitem.outw, curitem.outh);
					drawRect(curitem, rt1, null, blendmode1);
				}
				else
				{
					rt1.setWH(left + xx, top + drawY1, curitem.outw, curitem.outh);
					if (isTiled()) {
						uv.set(0f, 0f, 1f, 1f);
						setCutUV(rt1, uv, cliprt1);
						drawRect(curitem, rt1, uv, blendmode1);
					}
					else 
						drawRect(curitem, rt1, null, blendmode1);
				}
			}
			drawY1 += itemh;
			i++;
			// Without auto repeat, drawing stops after the last item. Otherwise the index wraps
			// and the list repeats.
			if (i >= imglist.size() && !isAutoRepeat())
				break;
			i %= imglist.size();
			ndrawcount1++;
		}
		// The next undrawn item gets its texture prepared so it is ready when it scrolls in.
		if (ndrawcount1+1 <= imglist.size()) //追加一条进预加载队列
		{
			int k = (firsti + ndrawcount1) % imglist.size();
			imglist.get(k).prepareTex();
		}
		
		freeUnused();
	}

	/**
	 * Boxes in the same movegroup all loop over the longest strip, so they share one period. Text
	 * boxes are compared through their inner image box.
	 */
	int getMaxPicLenOfMoveGroup() {
		int ret = mPicAllLen;
		if (movegroup.length() == 0) return ret;
		if (isTxtImg()) {
			McvTextBox p1 = (McvTextBox)parentObj;
			for (int i=0; i<parentPage.objlist.size(); i++) {
				if (parentPage.objlist.get(i).objtype.equals("McTextBox")) {
					McvTextBox t1 = (McvTextBox)parentPage.objlist.get(i);
					if (t1.movegroup.equals(movegroup)) {
						if (t1.getImageBoxInner() != null && t1.getImageBoxInner().mPicAllLen > ret)
							ret = t1.getImageBoxInner().mPicAllLen;
					}
				}					
			}
		}
		else //一个图像框
		{
			for (int i=0; i<parentPage.objlist.size(); i++) {
				if (parentPage.objlist.get(i).objtype.equals("McImageBox")) {
					McvImageBox t1 = (McvImageBox)parentPage.objlist.get(i);
					if (!t1.movegroup.equals(movegroup)) continue;
					if (t1.mPicAllLen > ret) 
						ret = t1.mPicAllLen;
				}					
			}
		}
		return ret;
	}
	public void drawXiangZuoYiDong()
	{
		if (imglist.size() == 0)
			return;
		long fno = getPlayFrameCount1();
		int ndisLen1 = sa.f2n(width);
		int height1 = sa.f2n(height);
		int wmgap = (int)repeatStep;
		
		//不能做拉伸
		position = fno; 
		for (int i=0; i<imglist.size();i++)
		{
			McvImageItem itdis = imglist.get(i);
			if (itdis.outw == 0 && itdis.imgw != 0)
			{
				if (mIsTxtImg)
				{
					itdis.outw = itdis.imgw;
					itdis.outh = itdis.imgh;
					if (itdis.imgrow > 1)
					{
						if (itdis.imglen == 0)
						{
							// Rows of a multi-row text image are laid end to end. Example: imgw
							// 512, imgrow 3 and imgh 300 give imglen 1536 and a row height of 100.
							itdis.imglen = itdis.imgw * itdis.imgrow;
							itdis.imgrowheight = itdis.imgh / itdis.imgrow;
						}
						itdis.outw = itdis.imglen;
						itdis.outh = itdis.imgrowheight;
					}
				}
				else
				{
					itdis.outh = height1;
					// The item fills the box height and keeps its aspect ratio. imgh must be
					// nonzero here.
					itdis.outw = itdis.outh * itdis.imgw / itdis.imgh;
				}
			}
		}
		int ntotalWidth = 0;
		for (int i=0; i<imglist.size();i++)
			ntotalWidth += imglist.get(i).outw + wmgap;
		if (ntotalWidth < 8) return;
		mPicAllLen = ntotalWidth;
		if (movegroup.length() > 0){
			ntotalWidth = getMaxPicLenOfMoveGroup();
		}
		boolean bUseSync = movegroup.length() <= 0;
		// A text image inside a page count of 2 or more uses the frame-based path below, as do
		// movegroup members.
		if (parentPage!=null && isTxtImg() &&  getMcv().GetPageCount() >= 2)
			bUseSync = false;
		if (bUseSync)
		{
			// The travelled distance wraps at the strip length. The loop finds the first item
			// whose end reaches that offset, and ny2 is that item's start x. Example: items 100
			// wide with gap 10 and topleft 150 give nlen1 220 at i=1, so ny2 = 220-150-110 = -40.
			int topleft = (int)(movespeedfps1 * fno / movespeedfps2 % ntotalWidth);
			int curi = -1;
			int ny2 = 0;
			int nlen1 = 0;
			for (int i=0; i<imglist.size(); i++) //显示在start前面的不显示
			{
				nlen1 += imglist.get(i).outw + wmgap;
				if (nlen1 >= topleft)
				{
					curi = i;
					ny2 = -(topleft - nlen1) - imglist.get(i).outw - wmgap;
					break;
				}		
			}
			drawXiangZuoYiDong(curi, ny2,true, fno);		
			return;
		}
			
		fno = g.getFrameNo() - beginItemFrameNo;
		position = fno; 
		// The period adds the box width and 100 px to the strip length. The strip enters at the
		// right edge (startX = width), leaves completely, and waits 100 px worth of travel before
		// it restarts.
		int topleft1 = (int)(movespeedfps1*fno / movespeedfps2 % (ntotalWidth + ndisLen1+100)); //向左等待
		drawXiangZuoYiDong(0, (ndisLen1 - topleft1), false, fno);
	}
	
	//startX从负向开始显示 可越过屏幕
	public void drawXiangZuoYiDong(int startIdx, float startX, boolean bctl, long frameno)
	{
		int nlenall = sa.f2n(width);
		int height1 = sa.f2n(height);
		int wmgap = (int)repeatStep;
		int gap11 = movespeedfps1 / movespeedfps2 + 1;
		
		if (startIdx < 0) return;
		this.curitemno = startIdx;
		imglist.get(curitemno).prepareTex();
		TGtRect rt1 = new TGtRect();
		int blendmode = getblendmode();
		long nowtick = getTickCount();
		if (am == ImageAni.AniMode.aniLunPan)
			getCanvas().setDrawArch(left + width/2, width/2);
		
		McvTextBox tpar=null;
		if (parentObj != null && parentObj.objtype.equals("McTextBox"))
			tpar = (McvTextBox)parentObj;
		
		if (txtimg1 != null && (tpar == null || tpar.fontEffect == Mcv.FE.feNull)) //文字所用 直接遮照
		{
			float imgmove = getSpeedFpsByLv(speedLevel) * 2;
			// The frame number is wrapped at 40000 to keep the float product small. Only the
			// fractional part is used as the mask's horizontal uv offset.
			float alphaxx = (int)(frameno % 40000) * imgmove / txtimg1.imgw; 
			alphaxx -= (int)alphaxx; //左移0~1之间
			m_suv.set(alphaxx, 0, alphaxx+1.f, 1.0f);
			getCanvas().setDrawMsk(txtimg1.texid, m_suv);
			// Mode 3 multiplies the item by the mask texture set above.
			blendmode = 3; //直接乘
		}
		int i = startIdx;
		int nDrawIdx = 0;
		while (startX < nlenall)
		{
			McvImageItem curitem = imglist.get(i);
			curitem.prepareTex();
			int itemLen = curitem.outw;
			if (curitem.isTexOk())
			{
				int yy = (height1 - curitem.outh) / 2;	//pixel
				int yy2 = sa.f2n(top);
				rt1.setWH(left + startX, yy2 + yy,itemLen, curitem.outh);
				drawRect(curitem, rt1, null, blendmode);
			}
			startX += itemLen + wmgap;
			i++;
			// Play ends once the list has been passed through, the next start is within one step
			// of the left edge, and 5 s have elapsed.
			if (i >= imglist.size() && startX <= gap11 && nowtick - beginItemTick > 5000)
				setPlayEnd(true);
			if (bctl)
				i %= imglist.size();
			else if (i >= imglist.size())
				break;
			nDrawIdx ++;
		}
		if (am == ImageAni.AniMode.aniLunPan)
			getCanvas().closeDrawArch();
		if (txtimg1 != null)
			getCanvas().closeDrawMsk();
		
		if (nDrawIdx < imglist.size()) //追加一条进预加载队列
		{
			int k = (curitemno + nDrawIdx) % imglist.size();
			imglist.get(k).prepareTex();
		}
		freeUnused();
	}

    private boolean isDrawByAniAction() {
    	if (mFrameAni!=null&&mFrameAni.getCurFrame() != null && mFrameAni.getCurFrame().action != McvImageFrame.DrawAction.daNull)
    		return true;
    	return false;
    }
    
	public void drawRectAlpha(McvImageItem icon, RectF rt1, RectF uv1, int blend, float alpha1)
	{
		if (icon == null || icon.tex == null) return;
		if (g.isInEdit())
		{
			if (lastsrc != null && icon.tex == lastsrc.tex) //不重复渲染之前的
				if (icon.tex != cursrc.tex)
					return;
		}
		if (proj3d != 0 || proj3d2 != 0) {
			g.getPlayer().mMcBoxMgr.drawMcv3DProj(icon.tex.texid, uv1, blend, alpha1*alpha, proj3d-1);
			if (proj3d2 != 0)
				g.getPlayer().mMcBoxMgr.drawMcv3DProj(icon.tex.texid, uv1, blend, alpha1*alpha, proj3d2-1);
			return;
		}
		getCanvas().drawRectAlpha(icon.tex, rt1, uv1, blend, alpha1*alpha);
	}
	
	//rt1==null 不会区分是否aniaction的情况
	public void drawRect(McvImageItem item, RectF rt1, RectF uv1, int blend)
    {
		if (g.isInEdit())
		{				
			// In edit mode the previous item is skipped unless it is also the current one.
			if (item == lastsrc && item != cursrc)
				return;
		}
		
		// A four-corner border replaces the normal draw entirely.
		if (mIsBorder4 && item.mBorder4 != null)
		{
			drawBorder4(item, rt1, borderWidth, blend);
			return;
		}
		if (proj3d == 0 && proj3d2 == 0) {
			if (rt1 != null && isDrawByAniAction())
			{
				if (drawRectByAniAction(item, rt1, uv1, blend)) 
					return;
			}				
			drawRect1(item, rt1, uv1, blend);
		}
		else {
			// The 3D projection draws by texture id and the item's suv, so rt1 is not used.
			g.getPlayer().mMcBoxMgr.drawMcv3DProj(item.tex.texid, item.suv, blendmode, alpha, proj3d-1);
			if (proj3d2 > 0)
				g.getPlayer().mMcBoxMgr.drawMcv3DProj(item.tex.texid, item.suv, blendmode, alpha, proj3d2-1);
		}
    }
}

/*
 * Renders an analog clock into an offscreen bitmap, uploads it as a GL texture, and reads and
 * writes the clock's style as XML. start loads the face, hand, center and foreground images.
 * updateTex then calls drawClock, which uses either a vector face drawn with Paint (drawtype 0) or
 * a bitmap face with rotated hand images (drawtype 1), and uploads the bitmap only when drawClock
 * reports that it drew. draw blits that texture, first painting the background and any page
 * objects attached through inClockBox when such objects sit over the face. release frees the
 * bitmaps and textures under the player's draw lock.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class McvClockBox extends McvObj {
	/**
	 * Selects the renderer in drawClock: 0 draws ticks, numerals and trapezoid hands with Paint, 1
	 * draws the loaded bitmaps, and any other value draws nothing.
	 */
	public int drawtype = 0;
	/**
	 * 0 fits the background inside the box, keeping its aspect ratio, and centers it; any other
	 * value stretches it to the full box.
	 */
	public int scaletype;
	public String imgback = ""; //背景图
	public String imgfore = "";//前景图
	public String imghour = "";
	public String imgmin = "";
	public String imgsec = "";
	public String imgcenter = "";
	/**
	 * In drawClock1 a nonzero backx0 moves the pivot from the box center to this point, scaled
	 * with the background; if backx0 is 0, backy0 is ignored.
	 */
	public float backx0 = 0, backy0 = 0; //背景图上表针轴在背景图上点的位置
	/**
	 * Pivot pixel on the hand image. drawClock1 translates by its negative so the pivot sits at
	 * the origin before scaling and rotating; create fills a pivot left at 0,0 from
	 * sa.readPosByFileName.
	 */
	public float hourx0 = 0, houry0 = 0; //表针轴在表针图上位置
	public float minx0 = 0, miny0 = 0; //表针轴在表针图上位置
	public float secx0 = 0, secy0 = 0; //表针轴在表针图上位置
	/**
	 * Hours added to the 0-11 hour before its angle is computed; drawClock1 skips this when
	 * g.ismember() is true.
	 */
	public int zone = 0; //时区
	/**
	 * Zero means no tint or fill. A nonzero value becomes a LightingColorFilter multiplier in
	 * drawClock1, a render multiply color in drawBackOnly, or the face fill in drawClock0.
	 */
	public int backcolor;
	public int forecolor;
	public int centercolor;
	public int hourcolor; //时针颜色
	public int mincolor; //分针颜色，
	public int seccolor; //秒针颜色
	public String hourcolor_var;
	public String mincolor_var;
	public String seccolor_var;
	public int numcolor = 0xfff8f8f8; // 表面文字的颜色
	public int tickcolor = 0xffa0a0a0;// 点刻表颜色一
	public int tickcolor2 = 0xfff0f0f0;//点刻表颜色二
	/**
	 * 1 draws line ticks, 2 draws dot ticks, and other values draw none; shownum 1 draws the
	 * numerals 1 to 12.
	 */
	public int showtick = 1;
	public int shownum = 1;
	public String styleName = "";
	/**
	 * Directory that image names are resolved against; when null, start and addUploadFile fall
	 * back to the mcv's directory.
	 */
	public String bmpdir = null;
	/**
	 * Tick count taken at start; isPlayEnd compares the elapsed ticks against 60000.
	 */
	long begintick = 0;


	/**
	 * The page may be null, as it is when create builds a standalone clock from a clock tag.
	 */
	public McvClockBox(McvPage page, int id) {
		super(page, id);
		objtype = "McClockBox";
		curitemno = -1;
	}

	@Override
	public void update() {
	}

	/**
	 * A clock that was never started compares against a begintick of zero.
	 */
	@Override
	public boolean isPlayEnd() {
		return (sa.GetTickCount() - begintick > 60000) ? true : false;

	}

	@Override
	public boolean start() {
		return start(0, 0, 0);
	}

	/**
	 * Resets mDrawSec so that the next draw is not skipped. Sets mIsOverBackText when any page
	 * object names this clock as its inClockBox; nothing in this class clears that flag again.
	 * Images load only while bmpback is null, so a start after release reloads them, while a
	 * restart with the background still loaded keeps the old bitmaps.
	 */
	@Override
	public boolean start(int x, int y, long time) {
		if (paint == null)
			paint = new Paint();
		mDrawSec = -1;
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		begintick = sa.GetTickCount();
		// On players where isRK is true the width is rounded up to an even number, e.g. 201
		// becomes 202.
		if (g.getPlayer().isRK()) {
			if (width % 2 != 0) {
				width++;
			}
		}

		if (parentPage != null) {
			for (int i = 0; i < parentPage.objlist.size(); i++) {
				if (parentPage.objlist.get(i).inClockBox == this) {
					mIsOverBackText = true;
					break;
				}
			}
		}

		if (bmpback == null) {
			// An explicit bmpdir wins; otherwise the mcv directory is used, or null when there is
			// no mcv.
			String dir = bmpdir;
			if (dir == null) {
				dir = (mcv == null) ? null : mcv.getDir();
			}
			bmpback = BmpUtils.LoadBmp(getMediaFile(imgback, dir));
			bmphour = BmpUtils.LoadBmp(getMediaFile(imghour, dir));
			bmpmin = BmpUtils.LoadBmp(getMediaFile(imgmin, dir));
			bmpsec = BmpUtils.LoadBmp(getMediaFile(imgsec, dir));
			bmpfore = BmpUtils.LoadBmp(getMediaFile(imgfore, dir));
			bmpcenter = BmpUtils.LoadBmp(getMediaFile(imgcenter, dir));
		}
		m_isStarted = true;
		return true;
	}

	@Override
	public void stop() {
		m_isStarted = false;
	}

	public void Pause() {
		IsPause = true;
	}

	public void Resume() {
		IsPause = false;
	}

	/**
	 * m_isStarted is cleared even when there is no player. Bitmaps and GL textures are freed only
	 * while holding the player's draw lock, so they are not freed while other code holding that
	 * lock is drawing. Each handle is nulled or zeroed, so a second release does nothing and start
	 * reloads the images.
	 */
	@Override
	public void release() {
		m_isStarted = false;
		if (g.getPlayer() == null) {
			return;
		}
		synchronized (g.getPlayer().getDrawLock()) {
			if (bmpback != null) {
				bmpback.recycle();
				bmpback = null;
			}

			if (bmphour != null) {
				bmphour.recycle();
				bmphour = null;
			}

			if (bmpmin != null) {
				bmpmin.recycle();
				bmpmin = null;
			}

			if (bmpsec != null) {
				bmpsec.recycle();
				bmpsec = null;
			}
			if (bmpcenter != null) {
				bmpcenter.recycle();
				bmpcenter = null;
			}
			if (bmpfore != null) {
				bmpfore.recycle();
				bmpfore = null;
			}
			if (mTextureId != 0) {
				g.getEglHelper().freeTexture(mTextureId);
				mTextureId = 0;
			}
			if (mBackTexId != 0) {
				g.getEglHelper().freeTexture(mBackTexId);
				mBackTexId = 0;
			}
			if (mForeTexId != 0) {
				g.getEglHelper().freeTexture(mForeTexId);
				mForeTexId = 0;
			}
		}

	}


	/**
	 * Converts a clock angle in degrees to the x offset of a point at radius r; the +90 shift
	 * makes angle 0 point straight up, e.g. r 10 and a 0 give 10*cos(90°), about 0.
	 */
	float getrx(float r, float a) {
		return (float) (r * Math.cos((a + 90) * 0.017453292f));
	}

	/**
	 * The minus turns the upward math y into the downward canvas y, so r 10 and a 0 give -10,
	 * which is 10 pixels above the center.
	 */
	float getry(float r, float a) {
		return -(float) (r * Math.sin((a + 90) * 0.017453292f));
	}

	/**
	 * Draws a straight hand from radius r1 to radius r2. The angle is negated so that larger
	 * angles turn clockwise: a 90 gives getrx r and getry 0, pointing to three o'clock. A negative
	 * r2 extends the line past the center as a tail.
	 */
	void drawCursor(Canvas canvas, Paint pt, float x0, float y0, float r1, float r2, float a) {
		canvas.drawLine(x0 + getrx(r1, -a), y0 + getry(r1, -a), x0 + getrx(r2, -a), y0 + getry(r2, -a), pt);
	}
	/**
	 * Scratch objects reused by every drawCursorT call, so calls must not overlap.
	 */
	Path mPath = new Path();
	TGtPos dir = new TGtPos();
	TGtPos right = new TGtPos();
	TGtPos p = new TGtPos();

	// 以梯形绘制表针：r2端宽w1，r1端宽w2
	void drawCursorT(Canvas canvas, Paint pt, float x0, float y0, float r1, float r2, float a, float w1, float w2) {
		// The canvas x and y are stored in the x and z components. right, the cross product of the
		// direction with sm.upDir, supplies the sideways offset for the hand's edges.
		float sx, sy, ex, ey;
		a = -a;
		sx = x0 + getrx(r2, a);
		sy = y0 + getry(r2, a);
		ex = x0 + getrx(r1, a);
		ey = y0 + getry(r1, a);
		dir.set(ex - sx, 0, ey - sy);
		dir.normalize();
		sm.cross3d(right, dir, sm.upDir);

		mPath.reset();
		// Corners run tail minus, tip minus, tip plus, tail plus along right, so the path outlines
		// the trapezoid without crossing itself. Each w is a half-width, so the full width at that
		// end is twice the value.
		p.set(sx, 0, sy);
		p.add(right, -w1);
		mPath.moveTo(p.x, p.z);
		p.set(ex, 0, ey);
		p.add(right, -w2);
		mPath.lineTo(p.x, p.z);
		p.set(ex, 0, ey);
		p.add(right, w2);
		mPath.lineTo(p.x, p.z);
		p.set(sx, 0, sy);
		p.add(right, w1);
		mPath.lineTo(p.x, p.z);
		mPath.close();
		canvas.drawPath(mPath, pt);

	}
	/**
	 * Loaded by start, then recycled and nulled by release; drawClock1 skips any image that is
	 * null.
	 */
	public Bitmap bmpfore = null;
	public Bitmap bmpback = null;
	public Bitmap bmphour = null;
	public Bitmap bmpmin = null;
	public Bitmap bmpsec = null;
	public Bitmap bmpcenter = null;
	Paint paint = new Paint();
	Matrix mtx = new Matrix();
	/**
	 * Second last drawn by drawClock1. -1 forces the next draw because real seconds are 0 to 59;
	 * start, refreshColor and invalidate reset it to -1.
	 */
	private int mDrawSec = -1;
	TGtRect dst2 = new TGtRect();
	Rect src = new Rect();
	RectF dst = new RectF();
	TGtRect rt1 = new TGtRect();

	/**
	 * Draws the background, then the foreground, straight to the render canvas as GL textures;
	 * draw uses it when objects are layered over the clock. The textures are created on first use
	 * and freed in release. Returns false without drawing when no background is loaded.
	 */
	boolean drawBackOnly() {
		if (bmpback == null) {
			return false;
		}
		if (mBackTexId == 0) {
			mBackTexId = g.getEglHelper().createTextureByBmp(bmpback);
		}
		if (bmpfore != null && mForeTexId == 0) {
			mForeTexId = g.getEglHelper().createTextureByBmp(bmpfore);
		}

		int w = bmpback.getWidth();
		int h = bmpback.getHeight();
		if (scaletype == 0) {
			float dw = width;
			float dh = height;
			// Fit inside the box: a box 200x300 with a 100x100 image gives 300*100 > 200*100, so
			// the image is drawn 200x200 and placed 50 down to center it.
			if (height * w > width * h) {
				dw = width;
				dh = width * h / w;
			} else {
				dw = height * w / h;
				dh = height;
			}
			dst2.setWH(left + (width - dw) / 2, top + (height - dh) / 2, dw, dh);
		} else {
			dst2.setWH(left, top, width, height);
		}
		if (backcolor != 0) {
			g.getPlayer().getMcvRender().setDrawMulColor(backcolor);
		}
		getCanvas().drawRect(mBackTexId, dst2, null, 3);
		// The multiply color goes back to -1 after tinting, so the tint does not carry over to
		// later draws.
		if (backcolor != 0) {
			g.getPlayer().getMcvRender().setDrawMulColor(-1);
		}

		if (mForeTexId != 0) {
			if (forecolor != 0) {
				g.getPlayer().getMcvRender().setDrawMulColor(forecolor);
			}
			getCanvas().drawRect(mForeTexId, dst2, null, 3);
			if (forecolor != 0) {
				g.getPlayer().getMcvRender().setDrawMulColor(-1);
			}
		}
		return true;
	}

	/**
	 * Returns true when the bitmap changed and must be uploaded. updateTex passes drawBack as
	 * !mIsOverBackText.
	 */
	public boolean drawClock(Canvas canvas, boolean drawBack) {
		boolean ret=false;

		if (drawtype == 0) {
			ret = drawClock0(canvas, drawBack);
		}
		if (drawtype == 1) {
			ret = drawClock1(canvas, drawBack);
		}
		return ret;
	}


	public boolean drawClock0(Canvas canvas, boolean drawBack) {

		// A zero color counts as unset and is replaced in the field itself by opaque black, so a
		// later saveStyle writes the replacement. seccolor then copies hourcolor.
		if (hourcolor == 0) {
			hourcolor = 0xff000000;
		}
		if (mincolor == 0) {
			mincolor = 0xff000000;
		}
		if (seccolor == 0) {
			seccolor = hourcolor;  //秒针与时针同颜色
		}

		// Clears the whole bitmap to transparent so the previous frame's hands do not remain.
		canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

		// Every size is based on 90% of the box width; e.g. width 200 gives fmax 180. The height
		// only sets y0.
		float fmax = width * 0.9f;

		//有边框
		if (borderWidth > 0 && borderColor != 0) {
			// Any positive border width is overwritten with 1% of fmax, and fmax shrinks by both
			// sides; e.g. fmax 180 gives a border of 1.8 and fmax 176.4.
			borderWidth = fmax * 0.01f;
			fmax -= (borderWidth * 2);
		}

		float x0 = width / 2.0f;
		float y0 = height / 2.0f;

		paint.setColorFilter(null);

		TGtRect rt = rt1;
		// The fill is skipped when objects are layered over the clock. draw paints this texture
		// after those objects, so a fill would cover them.
		if (backcolor != 0 && !mIsOverBackText) {

			float r = fmax / 2 - borderWidth;
			rt.set(x0 - r, y0 - r, x0 + r, y0 + r);
			paint.setColor(backcolor);
			canvas.drawOval(rt, paint);
		}

		if (borderWidth > 0 && borderColor != 0) {
			float r = fmax / 2;
			paint.setColor(borderColor);
			paint.setStrokeWidth(borderWidth);
			paint.setStyle(Paint.Style.STROKE);
			rt.set(x0 - r, y0 - r, x0 + r, y0 + r);
			canvas.drawOval(rt, paint);
			paint.setStyle(Paint.Style.FILL);
		}

		//取系统时间
		int nHour, nMin, nSec;

		// The time comes from the head's clock when ismemberSame is true, otherwise from the
		// device clock.
		if (g.ismemberSame()) {
			mCalendar.setTimeInMillis(g.getHeadTimeMs());
		} else {
			mCalendar.setTimeInMillis(System.currentTimeMillis());
		}

		if (g.ismember()) {
			int clkHandleInfo = g.getPlayer().getHeadTimeClock();
			if (clkHandleInfo == -1) {
				return false;
			}
			// Unpacks the value the way drawClock1 packs it for sendSyncCmd: hour in bits 16-23,
			// minute in bits 8-15, second in bits 0-7. A value of -1 means there is no time yet,
			// so nothing is drawn.
			nHour = (clkHandleInfo >> 16) & 0xff;
			nMin = (clkHandleInfo >> 8) & 0xff;
			nSec = (clkHandleInfo & 0xff);

		} else {
			// The hour is reduced to 0-11 before the zone is added.
			nHour = mCalendar.get(Calendar.HOUR_OF_DAY) % 12;
			nMin = mCalendar.get(Calendar.MINUTE);
			nSec = mCalendar.get(Calendar.SECOND);
		}

		// Adding the zone can leave the 0-11 range, and negative hours gain 24. e.g. 2 + (-5) = -3
		// becomes 21, which still points at 9 because 21/12*360 = 630 degrees is 270 after a full
		// turn.
		nHour = nHour + zone;
		nHour = (nHour < 0) ? (nHour + 24) : nHour;
		nHour = (nHour > 24) ? (nHour % 24) : nHour;
		if (nSec == mDrawSec) {
			return false;
		}
		{
			float wh, wa;
			float cr = 0;
			// Angles are in degrees clockwise from 12, and the hour and minute hands move
			// continuously; e.g. 3:30:00 gives 105 for the hour and 180 for the minute.
			wh = (nHour + (nMin / 60.0f)) / 12.0f * 360; //时针
			wa = ((nMin + nSec / 60.0f) / 60) * 360; //分针
			cr = nSec / 60.0f * 360; //秒针
			// l1 is a unit of fmax/180 used for the text size and hand widths, so fmax 180 makes
			// it 1 pixel.
			float l1 = fmax / 180.0f;
			// Sixty dots 6 degrees apart at radius 0.47*fmax. Every fifth dot uses tickcolor2 and
			// a diameter of 2% of fmax instead of 1.5%.
			if (showtick == 2) { //圆点刻度
				float r0 = fmax * 0.47f;
				float i0 = -90;
				for (int i = 0; i < 60; i++) {
					float xa = sm.cos(i0) * r0 + x0;
					float ya = y0 - sm.sin(i0) * r0;
					float r = fmax * 0.015f / 2;
					if ((i % 5) == 0)//每5格为一组
					{
						paint.setColor(tickcolor2);
						r = fmax * 0.02f / 2;
					} else {
						paint.setColor(tickcolor);
					}
					rt.set(xa - r, ya - r, xa + r, ya + r);
					canvas.drawOval(rt, paint);
					i0 = i0 + (360.0f / 60);
				}
			}
			// Line ticks run outward to 0.50*fmax, starting at 0.47*fmax, or at 0.46*fmax and
			// thicker for every fifth tick.
			if (showtick == 1) { //线形刻度
				float i0 = -90;
				for (int i = 0; i < 60; i++) {
					float xa = fmax * 0.47f;
					float xb = fmax * 0.50f;

					float w = fmax * 0.015f / 2;
					if ((i % 5) == 0)//每5格为一组
					{
						paint.setColor(tickcolor2);
						w = fmax * 0.02f / 2;
						xa = fmax * 0.46f;
					} else {
						paint.setColor(tickcolor);
					}
					paint.setStrokeWidth(w);
					canvas.drawLine(sm.cos(i0) * xa + x0, y0 - sm.sin(i0) * xa,
							x0 + sm.cos(i0) * xb, y0 - sm.sin(i0) * xb, paint);
					i0 = i0 + (360.0f / 60);
				}
			}

			// Numerals sit at radius 0.4*fmax. Starting at -60 degrees with y0 plus the sine
			// places "1" up and to the right of center, and each 30-degree step moves one position
			// clockwise. Each numeral is centered by half its measured width, and vertically by
			// the height of "2" plus DrawUtils' offset.
			if (shownum == 1) { //显示12个数字
				paint.setColor(numcolor);
				paint.setTextSize(16 * l1);
				float tx, ty, tr; //显示12个数字的参数
				tr = fmax * 0.4f;
				float tw = DrawUtils.getTextHeight(paint, "2");
				float ox = DrawUtils.getTextOffsetY(paint);
				paint.setStrokeWidth(1);
				float i0 = -30 * 2;
				for (int i = 0; i < 12; i++) {
					String tnum = "" + (i + 1);
					tx = x0 + sm.cos(i0) * tr;
					ty = y0 + sm.sin(i0) * tr;
					float wn = DrawUtils.getTextWidth(paint, tnum);
					canvas.drawText(tnum, tx - (wn / 2.0f), ty - tw / 2.0f + ox, paint);
					i0 = i0 + (360.0f / 12);
				}
			}

			// The hour hand is a trapezoid from 0.04*fmax behind the center to 0.23*fmax, with a
			// half-width of 2.5 units at the tail that narrows by one unit at the tip. The minute
			// hand reaches 0.3*fmax and is thinner.
			paint.setColor(hourcolor);
			float r = l1 * 2.5f;
			drawCursorT(canvas, paint, x0, y0, fmax * 0.23f, fmax * (-0.04f), wh, r, r - 1 * l1);
			paint.setColor(mincolor);
			r = l1 * 1.5f;
			drawCursorT(canvas, paint, x0, y0, fmax * 0.3f, fmax * (-0.07f), wa, r, r - 0.5f * l1);

			paint.setColor(seccolor);
			paint.setStrokeWidth(2f * l1);
			drawCursor(canvas, paint, x0, y0, fmax * 0.36f, fmax * (-0.07f), cr);

			// A cap of radius 2% of fmax covers the point where the hands meet.
			int col = mincolor;
			col = (seccolor != 0) ? seccolor : col;
			paint.setColor(col);
			canvas.drawCircle(x0, y0, fmax * 0.02f, paint);
		}
		return true;
	}

	/**
	 * Set when creating the texture or the bitmap fails; updateTex then returns at once, and
	 * nothing here clears it.
	 */
	private boolean mIsInitFail = false;
	/**
	 * GL texture holding the rendered clock. While it is 0, draw shows nothing; updateTex creates
	 * it.
	 */
	private int mTextureId = 0;
	private int mBackTexId = 0;
	private int mForeTexId = 0;
	private boolean mIsOverBackText = false;
	private TGtRect mDestRect = new TGtRect();
	/**
	 * Offscreen bitmap the size of the box, drawn into through mCanvas and recreated by updateTex
	 * when the size changes.
	 */
	Bitmap mBmpCanvas = null;
	Canvas mCanvas = null;
	Calendar mCalendar = Calendar.getInstance();

	/**
	 * When objects are layered over the clock, draws the background, then each attached object
	 * without mIsOutMsk, then the clock texture on top. inClockBox is cleared only for the
	 * duration of each object's own draw and then restored, because start, setPos and onDelete
	 * find attached objects through it.
	 */
	@Override
	public void draw() {
		if (mTextureId == 0) {
			return;
		}
		mcv.getCanvas().setClipRect(null);
		mDestRect.setWH(left, top, width, height);
		if (mIsOverBackText) {
			drawBackOnly();
			for (int i = 0; i < parentPage.objlist.size(); i++) {
				if (parentPage.objlist.get(i).inClockBox == this) {
					McvObj o1 = parentPage.objlist.get(i);
					if (!o1.mIsOutMsk) {
						o1.inClockBox = null;
						o1.draw();
						o1.inClockBox = this;
					}
				}
			}
		}
		mcv.getCanvas().setClipRect(null);
		mcv.getCanvas().drawRect(mTextureId, mDestRect, null, 1);
	}

	/**
	 * draw stays blank until this has run, since it creates mTextureId.
	 */
	@Override
	public void updateTex() {
		if (mIsInitFail) {
			return;
		}
		if (mTextureId == 0) {
			mTextureId = g.getEglHelper().createTextureId();
			if (mTextureId == 0) {
				mIsInitFail = true;
				return;
			}
		}
		// The bitmap is recreated when the box size differs from it, e.g. after setPos.
		if (mBmpCanvas != null && (mBmpCanvas.getWidth() != width || mBmpCanvas.getHeight() != height)) {
			mBmpCanvas.recycle();
			mBmpCanvas = null;
		}
		if (mBmpCanvas == null) {
			mBmpCanvas = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
			if (mBmpCanvas == null) {
				mIsInitFail = true;
				return;
			}
			mCanvas = new Canvas(mBmpCanvas);
		}
		// The texture is uploaded only when drawClock reports a new frame, so drawClock1 uploads
		// at most once per second of clock time.
		if (drawClock(mCanvas, !mIsOverBackText)) {
			g.getEglHelper().updateTexture(mTextureId, mBmpCanvas);
		}
	}

	/**
	 * Returns null for a missing file or on any parse exception. If a page tag was read, the first
	 * McvClockBox on that page wins. Otherwise the clock built from the last tag whose name is a
	 * prefix of "clock" is returned, or null if there was none.
	 */
	public static McvClockBox create(String filename) {
		if (!McFileUtils.IsExists(filename)) {
			return null;
		}
		Mcv mcv = new Mcv();
		McvPage page = null;
		McvClockBox ret = null;
		FileInputStream mcvfile = null;
		try {
			mcvfile = new FileInputStream(filename);
			XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
			XmlUtils.setParser(parser);
			parser.setInput(mcvfile, "UTF-8"); //设置输入流 并指明编码方式
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if ("mcv".equals(parser.getName())) {
							mcv.Name = XmlUtils.ReadString("name");
							mcv.version = XmlUtils.ReadInt("version");
							mcv.mcvid = XmlUtils.ReadString("mcvid");
							mcv.m_mcvwidth = XmlUtils.ReadInt("screenwidth");
							mcv.m_mcvheight = XmlUtils.ReadInt("screenheight");
						} else if ("page".equals(parser.getName())) {
							page = mcv.addpage();
						} else if ("obj".equals(parser.getName())) {
							if (page != null) {
								McvObj o = Mcv.LoadMcvObj(page, page.objlist.size());
								if (o != null) {
									o.oldParentPage = page;
									// For any nonzero language, the default month-day info mask is
									// replaced: language 1 gets "[mname] [day0]" and every other
									// language gets "[day]/[month]".
									if (sa.getLanguage() != 0) {
										if (o.objtype.equals("McInfoBox")) {
											McvTextBox t = (McvTextBox) o;
											if (t.infomask.equals("[month]月[day]日")) {
												if (sa.getLanguage() == 1) {
													t.infomask = "[mname] [day0]";
												} else {
													t.infomask = "[day]/[month]";
												}
											}
										}

									}
								}
							}
						} else if ("clock".startsWith(parser.getName())) {
							ret = new McvClockBox(null, 0);
							ret.objtype = "McClockBox";
							Mcv.LoadObjDefault(ret);
							ret.drawtype = XmlUtils.ReadInt("drawtype");
							ret.scaletype = XmlUtils.ReadInt("scaletype");
							ret.imgback = XmlUtils.ReadString("imgback");
							ret.imgfore = XmlUtils.ReadString("imgfore");
							ret.forecolor = XmlUtils.ReadColor("forecolor");

							ret.backcolor = XmlUtils.ReadColor("backcolor");
							ret.centercolor = XmlUtils.ReadColor("centercolor");
							// Files that have hourcolor carry three separate hand colors.
							// Otherwise curcolor, when nonzero, colors both the hour and minute
							// hands.
							if (XmlUtils.CheckKey("hourcolor")) {
								ret.hourcolor = XmlUtils.ReadColor("hourcolor");
								ret.mincolor = XmlUtils.ReadColor("mincolor");
								ret.seccolor = XmlUtils.ReadColor("seccolor");

							} else {
								int curcolor = XmlUtils.ReadColor("curcolor");
								if (curcolor != 0) {
									ret.hourcolor = ret.mincolor = curcolor;
								}
								ret.seccolor = XmlUtils.ReadColor("seccolor");
							}

							// drawtype 0 reads the face colors, with showtick and shownum
							// defaulting to 1. Any other drawtype reads the image names and pivots
							// instead.
							if (ret.drawtype == 0) {
								ret.numcolor = XmlUtils.ReadColor("numcolor");
								ret.tickcolor = XmlUtils.ReadColor("tickcolor");
								ret.tickcolor2 = XmlUtils.ReadColor("tickcolor2");
								ret.showtick = XmlUtils.ReadInt("showtick", 1);
								ret.shownum = XmlUtils.ReadInt("shownum", 1);
							} else {
								ret.imghour = XmlUtils.ReadString("imghour");
								ret.imgmin = XmlUtils.ReadString("imgmin");
								ret.imgsec = XmlUtils.ReadString("imgsec");
								ret.imgcenter = XmlUtils.ReadString("imgcenter");
								ret.backx0 = XmlUtils.ReadFloat("backx0");
								ret.backy0 = XmlUtils.ReadFloat("backy0");
								ret.secx0 = XmlUtils.ReadFloat("secx0");
								ret.secy0 = XmlUtils.ReadFloat("secy0");
								ret.hourx0 = XmlUtils.ReadFloat("hourx0");
								ret.houry0 = XmlUtils.ReadFloat("houry0");
								ret.minx0 = XmlUtils.ReadFloat("minx0");
								ret.miny0 = XmlUtils.ReadFloat("miny0");
							}

							ret.zone = XmlUtils.ReadInt("zone");
							// A pivot left at 0,0 is taken from sa.readPosByFileName on the image
							// name, when that returns a point.
							if (ret.hourx0 == 0 && ret.houry0 == 0) {
								Point ptn = sa.readPosByFileName(ret.imghour);
								if (ptn != null) {
									ret.hourx0 = ptn.x;
									ret.houry0 = ptn.y;
								}
							}
							if (ret.minx0 == 0 && ret.miny0 == 0) {
								Point ptn = sa.readPosByFileName(ret.imgmin);
								if (ptn != null) {
									ret.minx0 = ptn.x;
									ret.miny0 = ptn.y;
								}
							}

							if (ret.secx0 == 0 && ret.secy0 == 0) {
								Point ptn = sa.readPosByFileName(ret.imgsec);
								if (ptn != null) {
									ret.secx0 = ptn.x;
									ret.secy0 = ptn.y;
								}
							}
						}
						break;
					case XmlPullParser.END_TAG:
						break;
				}
				eventType = parser.next();
			}
			mcvfile.close();
		} catch (Exception e) {
			sa.ps("XML ERROR line " + XmlUtils.getParser().getLineNumber());
			e.printStackTrace();
			if (mcvfile != null) {
				try {
					mcvfile.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			return null;
		}
		// onAfterLoaded runs before the page is searched for a clock.
		if (page != null) {
			page.onAfterLoaded();
			for (int i = 0; i < page.objlist.size(); i++) {
				if (page.objlist.get(i) instanceof McvClockBox)
					return (McvClockBox) page.objlist.get(i);
			}

		}
		return ret;
	}

	/**
	 * Copies the appearance but not zone, scaletype or the loaded bitmaps. A started clock keeps
	 * its old images until release nulls bmpback and start reloads them.
	 */
	public void copyStyleFrom(McvClockBox np) {
		drawtype = np.drawtype;
		bmpdir = np.bmpdir;
		backcolor = np.backcolor;
		borderWidth = np.borderWidth;
		borderColor = np.borderColor;
		imgfore = np.imgfore;
		imgback = np.imgback;
		imgsec = np.imgsec;
		imgmin = np.imgmin;
		imghour = np.imghour;
		imgcenter = np.imgcenter;
		backx0 = np.backx0;
		backy0 = np.backy0;
		hourx0 = np.hourx0;
		houry0 = np.houry0;
		minx0 = np.minx0;
		miny0 = np.miny0;
		secx0 = np.secx0;
		secy0 = np.secy0;
		backcolor = np.backcolor;
		forecolor = np.forecolor;
		centercolor = np.centercolor;
		hourcolor = np.hourcolor;
		seccolor = np.seccolor;
		mincolor = np.mincolor;
		showtick = np.showtick;
		shownum = np.shownum;
		tickcolor2 = np.tickcolor2;
		tickcolor = np.tickcolor;
		numcolor = np.numcolor;
	}

	/**
	 * Tint filters built from the hand colors on their first use in drawClock1; refreshColor drops
	 * them so that new colors take effect.
	 */
	LightingColorFilter mHourColorFilter;
	LightingColorFilter mMinColorFilter;
	LightingColorFilter mSecColorFilter;

	/**
	 * Call after changing a hand color. Drops the cached filters under the draw lock and resets
	 * mDrawSec so the next updateTex redraws.
	 */
	public void refreshColor() {
		synchronized (g.getPlayer().getDrawLock()) {
			mHourColorFilter = null;
			mMinColorFilter = null;
			mSecColorFilter = null;
			mDrawSec = -1;
		}
	}

	/**
	 * Makes the next drawClock1 redraw even within the same second.
	 */
	public void invalidate() {
		mDrawSec = -1;
	}

	public boolean drawClock1(Canvas canvas, boolean drawBack) {

		// Returns false only when there is no background and both hand names are null; empty names
		// still pass.
		if (bmpback == null && imghour == null && imgmin == null) {
			return false;
		}

		int cw = (int) width;
		int ch = (int) height;

		int nHour, nMin, nSec;

		if (g.ismemberSame()) {
			mCalendar.setTimeInMillis(g.getHeadTimeMs());
		} else {
			mCalendar.setTimeInMillis(System.currentTimeMillis());
		}

		if (g.ismember()) {
			int clkHandleInfo = g.getPlayer().getHeadTimeClock();
			if (clkHandleInfo == -1) {
				return false;
			}
			nMin = (clkHandleInfo >> 8) & 0xff;
			nSec = clkHandleInfo & 0xff;
			nHour = (clkHandleInfo >> 16) & 0xff;
		} else {
			nHour = mCalendar.get(Calendar.HOUR_OF_DAY) % 12;
			nMin = mCalendar.get(Calendar.MINUTE);
			nSec = mCalendar.get(Calendar.SECOND);
		}
		// Members skip the zone because the head adds it before packing the hour it sends.
		nHour = g.ismember() ? nHour : (nHour + zone);
		nHour = (nHour < 0) ? (nHour + 24) : nHour;
		nHour = (nHour > 24) ? (nHour % 24) : nHour;

		// A second already drawn returns false so updateTex skips the upload; mDrawSec is set
		// before drawing begins.
		if (nSec == mDrawSec) {
			return false;
		}
		mDrawSec = nSec;
		// The head sends the packed time on each new second as hour<<16 | minute<<8 | second; e.g.
		// 3:15:42 gives 0x030F2A.
		if (g.ishead()) {
			int syncdata = nHour << 16;
			syncdata |= nMin << 8;
			syncdata |= nSec;
			g.getPlayer().sendSyncCmd(sync.SyncCmd_TimeClock, 0, syncdata, 0, 0, 0, null);
		}
		canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

		int bmpw, bmph;
		float wh, wa;
		float cr = 0;
		wh = (nHour + (nMin / 60.0f)) / 12.0f * 360; //时针
		wa = ((nMin + nSec / 60.0f) / 60) * 360; //分针
		cr = nSec / 60.0f * 360; //秒针
		if (bmpback == null) {
			bmpw = (int) width;
			bmph = (int) height;
		} else {
			bmpw = bmpback.getWidth();
			bmph = bmpback.getHeight();
		}

		int ww, wh2;
		// Integer fit, e.g. a 300x200 box with a 400x400 background: 200*400 > 300*400 is false,
		// so the height is 200 and the width is 200*400/400 = 200.
		if (scaletype == 0) {
			if (ch * bmpw > cw * bmph) {
				ww = cw;
				wh2 = cw * bmph / bmpw;
			} else {
				wh2 = ch;
				ww = ch * bmpw / bmph;
			}
		} else {
			ww = cw;
			wh2 = ch;
		}

		// 表针轴点位置
		float x0 = cw * 0.5f + 0;
		float y0 = ch * 0.5f + 0;
		// Maps the background pivot into the fitted area. e.g. a background 400 wide drawn 200
		// wide in a 300 box, with backx0 300: x0 = 150 + (0.75-0.5)*200 = 200.
		if (backx0 != 0) {
			x0 = cw * 0.5f + 0 + (backx0 / bmpw - 0.5f) * ww;
			y0 = ch * 0.5f + 0 + (backy0 / bmph - 0.5f) * wh2;
		}

		// Scale applied to the hand and center images so they keep their size relative to the
		// background; e.g. 400 shown as 200 gives 0.5. Stretched faces use the smaller axis.
		float dmax = Math.min(ww * 1.0f / bmpw, wh2 * 1.0f / bmph);//取缩放系数
		float w2 = ww;
		float h2 = wh2;
		// Centers the fitted area in the box; the background and the foreground share this
		// rectangle.
		float sx = (cw - w2) / 2 + 0, sy = (ch - h2) / 2 + 0;
		dst.set(sx, sy, sx + w2, sy + h2);
		paint.setColorFilter(null);

		if (drawBack && bmpback != null) {

			if (backcolor != 0) {
				LightingColorFilter lightingColorFilter =
						new LightingColorFilter(backcolor, 0x00000000);
				paint.setColorFilter(lightingColorFilter);
			}
			canvas.drawBitmap(bmpback, null, dst, paint);
			paint.setColorFilter(null);
		}

		if (drawtype == 1) {
			if (bmphour != null) {
				// Order matters: move the pivot to the origin, scale, rotate by the angle minus
				// 90, then move to the axis. An image whose hand points toward +x therefore points
				// at 12 when the angle is 0.
				mtx.reset();
				mtx.postTranslate(-hourx0, -houry0);
				mtx.postScale(dmax, dmax);
				mtx.postRotate(wh - 90);
				mtx.postTranslate(x0, y0);
				if (hourcolor != 0) {
					if (mHourColorFilter == null) {
						mHourColorFilter =
								new LightingColorFilter(hourcolor, 0x00000000);
					}
					paint.setColorFilter(mHourColorFilter);
					// The paint's alpha comes from the tint's alpha, so a translucent color makes
					// the hand translucent; a zero color draws the image untinted at full alpha.
					paint.setAlpha(Color.alpha(hourcolor));
				} else {
					paint.setColorFilter(null);
					paint.setAlpha(255);
				}
				canvas.drawBitmap(bmphour, mtx, paint);
			}
			if (bmpmin != null) {
				mtx.reset();
				mtx.postTranslate(-minx0, -miny0);
				mtx.postScale(dmax, dmax);
				mtx.postRotate(wa - 90);
				mtx.postTranslate(x0, y0);
				if (mincolor != 0) {
					if (mMinColorFilter == null) {
						mMinColorFilter =
								new LightingColorFilter(mincolor, 0x00000000);
					}
					paint.setColorFilter(mMinColorFilter);
					paint.setAlpha(Color.alpha(mincolor));
				} else {
					paint.setColorFilter(null);
					paint.setAlpha(255);
				}
				canvas.drawBitmap(bmpmin, mtx, paint);
			}
			if (bmpsec != null) {
				mtx.reset();
				mtx.postTranslate(-secx0, -secy0);
				mtx.postScale(dmax, dmax);
				mtx.postRotate(cr - 90);
				mtx.postTranslate(x0, y0);

				if (seccolor != 0) {
					if (mSecColorFilter == null) {
						mSecColorFilter =
								new LightingColorFilter(seccolor, 0x00000000);
					}
					paint.setColorFilter(mSecColorFilter);
					paint.setAlpha(Color.alpha(seccolor));
				} else {
					paint.setColorFilter(null);
					paint.setAlpha(255);
				}
				canvas.drawBitmap(bmpsec, mtx, paint);
			}
		}
		// The center image is centered on the box rather than on the pivot x0,y0, and is scaled by
		// dmax.
		if (bmpcenter != null) {
			paint.setColorFilter(null);
			if (centercolor != 0) {
				LightingColorFilter lightingColorFilter =
						new LightingColorFilter(centercolor, 0x00000000);
				paint.setColorFilter(lightingColorFilter);
			}
			float dw = bmpcenter.getWidth();
			float dh = bmpcenter.getHeight();
			dw *= dmax;
			dh *= dmax;
			rt1.setWH((width - dw) / 2, (height - dh) / 2, dw, dh);
			canvas.drawBitmap(bmpcenter, null, rt1, paint);
			paint.setColorFilter(null);
		}
		// The foreground is drawn last, over the hands, in the same rectangle as the background.
		if (bmpfore != null) {

			if (forecolor != 0) {
				LightingColorFilter lightingColorFilter =
						new LightingColorFilter(forecolor, 0x00000000);
				paint.setColorFilter(lightingColorFilter);
			}
			canvas.drawBitmap(bmpfore, null, dst, paint);
			paint.setColorFilter(null);
		}
		return true;
	}

	@Override
	public void setPos(float x, float y, float w, float h) {
		// The scale factors are taken before super.setPos changes width and height; e.g. resizing
		// from 200 to 300 wide gives sw 1.5.
		float sw = w / width;
		float sh = h / height;

		float ox = left;
		float oy = top;
		super.setPos(x, y, w, h);
		// The move of the clock's origin, multiplied by the scale factors, is applied to every
		// attached object.
		float dx = (left - ox) * sw;
		float dy = (y - oy) * sh;
		if (parentPage != null) {

			for (int i = 0; i < parentPage.objlist.size(); i++) {
				if (parentPage.objlist.get(i).inClockBox == this) {
					McvObj o1 = parentPage.objlist.get(i);
					if (o1 == this)
						continue;
					float ow = o1.width;
					float oh = o1.height;
					o1.setPos(o1.left + dx, o1.top + dy, ow * sw, oh * sh);
					if (o1.objtype.equals("McImageBox")) {
						McvImageBox o2 = (McvImageBox) o1;
						o2.m_srcdx *= sw;
						o2.m_srcdy *= sh;
						// Animation parameters are rebuilt only when spara is nonempty and
						// checkAniPara leaves a tpara; they are resized and moved, then written
						// back to spara.
						if (o2.spara.length() > 0) {
							o2.checkAniPara();
							if (o2.tpara != null) {
								o2.tpara.resize(sw, sh, sh, o2);
								o2.tpara.move(dx, dy);
								o2.spara = o2.tpara.makepara();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Resolves the name the same way start does and adds the file only if it exists; returns false
	 * for a null, empty or missing name.
	 */
	boolean addUploadFile(String fname, ArrayList<TUploadMcvFileInfo> retlist) {
		if (fname == null || fname.length() == 0) return false;
		String path = bmpdir;
		if (path == null) {
			path = (mcv == null) ? null : mcv.getDir();
		}
		fname = getMediaFile(fname, path);
		if (!McFileUtils.IsExists(fname)) {
			return false;
		}
		addNeedUploadFile(retlist, fname, null);
		return true;
	}

	/**
	 * Only drawtype 1 adds image files. The method returns true whatever the base call or the
	 * individual files return.
	 */
	@Override
	public boolean onUpload(ArrayList<TUploadMcvFileInfo> retlist) {
		super.onUpload(retlist);
		if (drawtype == 1) {
			addUploadFile(imgback, retlist);
			addUploadFile(imghour, retlist);
			addUploadFile(imgmin, retlist);
			addUploadFile(imgsec, retlist);
			addUploadFile(imgcenter, retlist);
			addUploadFile(imgfore, retlist);
		}
		return true;
	}

	/**
	 * Walks the list backwards so that removing an entry does not skip the next one. Each attached
	 * object is released, removed from the list, and its layer deleted.
	 */
	void onDelete() {
		if (parentPage != null) {
			for (int i = parentPage.objlist.size() - 1; i >= 0; i--) {
				if (parentPage.objlist.get(i).inClockBox == this) {
					McvObj o1 = parentPage.objlist.get(i);
					if (o1 != this) {
						o1.release();
						parentPage.objlist.remove(o1);
						parentPage.dellayer(o1);
					}
				}
			}

		}
	}

	/**
	 * Writes the attributes create reads from a clock tag. hourcolor is always written, so create
	 * takes the separate-color branch. Returns false if the file cannot be opened or finishing the
	 * document fails.
	 */
	public boolean saveStyle(String fname) {
		System.out.println("Save Set:" + fname);
		FileOutputStream outs;
		try {
			outs = new FileOutputStream(fname);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		XmlSerializer xmlWriter = XmlUtils.getXmlWriter();

		// A failure while setting up the output is printed, and writing continues.
		try {
			xmlWriter.setOutput(outs, "UTF-8");
			xmlWriter.startDocument("UTF-8", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		XmlUtils.beginTag("clock");
		XmlUtils.WriteString("objtype", "McClockBox");
		XmlUtils.WriteInt("drawtype", drawtype);
		XmlUtils.WriteInt("scaletype", scaletype);
		XmlUtils.WriteString("imgback", imgback);
		XmlUtils.WriteString("imgfore", imgfore);
		XmlUtils.WriteColor("backcolor", backcolor);
		XmlUtils.WriteColor("hourcolor", hourcolor);
		XmlUtils.WriteColor("mincolor", mincolor);
		XmlUtils.WriteColor("seccolor", seccolor);
		XmlUtils.WriteColor("centercolor", centercolor);
		XmlUtils.WriteColor("forecolor", forecolor);
		XmlUtils.WriteInt("zone", zone);
		if (drawtype == 0) {
			XmlUtils.WriteColor("numcolor", numcolor);
			XmlUtils.WriteColor("tickcolor", tickcolor);
			XmlUtils.WriteColor("tickcolor2", tickcolor2);
			XmlUtils.WriteInt("showtick", showtick, 1);
			XmlUtils.WriteInt("shownum", shownum, 1);
		} else {
			XmlUtils.WriteString("imghour", imghour);
			XmlUtils.WriteString("imgmin", imgmin);
			XmlUtils.WriteString("imgsec", imgsec);
			XmlUtils.WriteString("imgcenter", imgcenter);
			XmlUtils.WriteFloat("backx0", backx0);
			XmlUtils.WriteFloat("backy0", backy0);
			XmlUtils.WriteFloat("secx0", secx0);
			XmlUtils.WriteFloat("secy0", secy0);
			XmlUtils.WriteFloat("hourx0", hourx0);
			XmlUtils.WriteFloat("houry0", houry0);
			XmlUtils.WriteFloat("minx0", minx0);
			XmlUtils.WriteFloat("miny0", miny0);
		}
		XmlUtils.endTag("clock");
		boolean ret = false;
		try {
			xmlWriter.endDocument();
			outs.flush();
			outs.close();
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				outs.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return ret;
	}

	//图片不在本目录时复制到mcv目录
	@Override
	public boolean beforeSave() {
		// Always returns true. Nothing is copied when bmpdir is unset or already equals the mcv
		// directory, and only drawtype 1 copies its images.
		if (bmpdir == null || bmpdir.length() == 0) {
			return true;
		}
		String path = getMcv().getDir();
		if (bmpdir.equals(path)) { //同一目录下不考虑检查和复制文件
			return true;
		}
		if (drawtype == 1) {
			copyImgFile(imgback);
			copyImgFile(imghour);
			copyImgFile(imgmin);
			copyImgFile(imgsec);
			copyImgFile(imgcenter);
			copyImgFile(imgfore);
		}
		return true;
	}

	/**
	 * Copies the file resolved against bmpdir into the mcv directory under its bare file name.
	 * Returns false when the name or bmpdir is empty or the source file is missing.
	 */
	boolean copyImgFile(String fname) {
		if (fname == null || fname.length() == 0 || bmpdir == null || bmpdir.length() == 0) return false;
		String fname2 = getMediaFile(fname, bmpdir);
		if (!McFileUtils.IsExists(fname2)) { //不存在时返回false
			return false;
		}
		String destfname = McFileUtils.GetFileName(fname);
		String destfpath = getMcv().getDir();
		destfname = destfpath + "/" + destfname;
		McFileUtils.copyFile(fname2, destfname);
		return true;
	}
}

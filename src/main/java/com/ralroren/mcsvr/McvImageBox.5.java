package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * An image box that plays a list of items with GIF, packed frame, page split and transition
 * animations.
 */
public class McvImageBox extends McvObj {
	// 滑入动画的当前位置及起止位置
	private float mx;
	private float mx1;
	private float mx2;
	private float my;
	private float my1;
	private float my2;
	public AniPara.TAniPara tpara; // 动画参数
	public float playtime = 5.0F;

	private ImageAni.AniMode am = ImageAni.AniMode.aniNull;
	private TGtRect lastRect = new TGtRect();
	public int backmode;
	public int backcolor;
	public int centermode;
	public int speedLevel;
	public float speed_scale;
	public int aniPara1; // 闪光动画的光颜色，0 时用默认颜色
	public int autoscroll; // 基本属性--自动滚动
	public ArrayList<McvImageItem> imglist;

	boolean mIsTxtImg; // 是否是文字动画

	// 滚动速度：每帧移动 movespeedfps1 / movespeedfps2
	private int movespeedfps1;
	private int movespeedfps2;
	private boolean m_isgif;
	private DrawGif gif;
	private Canvas canvas; // 绘制GIF
	private Bitmap mBitmap; // 绘制GIF
	private long mGifBeginTick; // gif播放起始时间
	private Canvas canvas1;
	private Bitmap mBitmap1;
	float m_rotAngle;
	public TxtImgMode txtimgmode;
	private int nextitemno; // 下一个要播放的图片
	private boolean mIsItemEnd; // 当前条目播放完毕
	int debug;
	private int ani_framelen;
	private int ani_framecount;
	private int ani_state;
	private TGtRect m_rt;
	private TGtRect m_rt1;
	McvImageItem lastsrc;
	private McvImageItem cursrc;
	private boolean mIsLastDrawTxtAni;
	private TGtRect m_suv;
	private TGtRect mTmpSuv1;
	private TGtQuad mTmpQuad1;
	private long mLastObjAniBeginTick;
	private boolean mIsObjAni;
	boolean mIsSplitPage;
	int pageTimeMs;
	PointF[] pline;

	/**
	 * Text animation modes. emTxtImgNull selects the plain image path.
	 */
	enum TxtImgMode {
		emTxtImgNull,
		
		emTxtImgLiuGuang1,
		emTxtImgLiuGuang2,
		emTxtImgLiuGuang3,
		emTxtImgZhanFang,
		emTxtImgFuYun,
		emTxtDaZi,
		emTxtLuoZi,
		emTxtNingJu,
		emTxtZhuZi,
		emTxtBoLang,
		emTxtHuanKuai,
		emTxtDaGun,
		emTxtErRenZhuan,
		
		emTxtKuaiLeZuHe,
		emTxtYinXian,
		emTxtDanzi,
		emTxtLuoZi2,
		emTxtZhuZi2
	};

	/**
	 * Draws the current item for one frame, choosing the GIF, pack, page split, text or transition
	 * path.
	 */
	private void draw1b() {
		McvImageItem src;
		cursrc = null;
		if (curitemno >= 0 && curitemno < this.imglist.size()) {
			src = this.imglist.get(curitemno);
			if (src == null) {
				return;
			}
			cursrc = src;
			if (mIsTxtImg) {
				src.prepareTex();
			}
			
			// Left scrolling starts only when the image is more than 8 px wider than the box.
			// beforeAni runs only when the mode changes.
			if (autoscroll == 1 && src.isTexOk()) {
				if (src.imgw > this.width + 8.0F) {
					if (am != ImageAni.AniMode.aniXiangZuoYiDong) {
						am = ImageAni.AniMode.aniXiangZuoYiDong;
						beforeAni(am);
					}
				} else {
					if (am != ImageAni.AniMode.aniNull) {
						am = ImageAni.AniMode.aniNull;
						beforeAni(am);
					}
				}
			}
		} else {
			src = null;
		}
		// At item 0 the previous item is the last one. An empty list or a negative index ends
		// play.
		if (curitemno >= 0 && this.imglist.size() != 0) {
			if (curitemno == 0) {
				this.lastsrc = this.imglist.get(this.imglist.size() - 1);
			} else {
				this.lastsrc = this.imglist.get(curitemno - 1);
			}
		} else {
			this.lastsrc = null;
			this.setPlayEnd(true);
		}

		this.setClipRect();

		int blendmode = getblendmode();
		
		// Mask mode does all of the drawing.
		if (mskmode != 0) {
			drawWithMsk(src, blendmode);
			return;
		}
		if (m_isgif) {
			if (gif != null && canvas != null) {
				// GIF drawing never uses blend mode 0.
				if (blendmode == 0) {
					blendmode = 1;
				}

				long elapsed = g.getFrameTick() - mGifBeginTick;
				gif.update(elapsed);

				// Ring modes draw the GIF into a second bitmap fitted to the box height.
				if (this.am != ImageAni.AniMode.aniRingMoveX
						&& this.am != ImageAni.AniMode.aniRingMoveXR) {
					gif.draw(canvas);
					gif.updateTex(mBitmap);

					if (proj3d == 0 && proj3d2 == 0) {
						getCanvas().drawRect(gif.getTex(), m_rt, null, blendmode);
					} else if (gif.getTex() != null) {
						g.getPlayer().mMcBoxMgr.drawMcv3DProj(gif.getTex().texid,
								src.suv, blendmode, alpha, proj3d - 1);
						if (proj3d2 > 0) {
							g.getPlayer().mMcBoxMgr.drawMcv3DProj(gif.getTex().texid,
									src.suv, blendmode, alpha, proj3d2 - 1);
						}
					}
				} else {
					long playFrameCount1 = this.getPlayFrameCount1();
					// The scroll speed is the ratio movespeedfps1 / movespeedfps2 in pixels per
					// frame, and movespeedfps2 must not be 0. Example: 3/2 after 150 frames gives
					// frameno 225.
					long frameno = (int) (movespeedfps1 * playFrameCount1 / movespeedfps2);

					float texh;
					float texw;
					float top0;
					// Images taller than the box are scaled to the box height with the same aspect
					// ratio. Shorter ones keep their size and are centred vertically. Example:
					// 400x200 in a 100-high box becomes 200x100.
					if (src.imgh > this.height) {
						texh = this.height;
						texw = src.imgw * texh / src.imgh;
						top0 = 0;
					} else {
						texh = src.imgh;
						texw = src.imgw;
						top0 = (this.height - texh) / 2;
					}

					int texwi = (int) texw;
					int texhi = (int) texh;
					// RK 平台要求位图宽度为偶数
					if (g.getPlayer().isRK() && texwi % 2 != 0) {
						texwi += 1;
					}
					// The bitmap is rebuilt only when its size changes, and gif.setPos then points
					// the GIF output at the new bitmap.
					if (canvas1 == null || canvas1.getWidth() != texwi
							|| canvas1.getHeight() != texhi) {

						mBitmap1 = Bitmap.createBitmap(texwi, texhi,
								Bitmap.Config.ARGB_8888);
						canvas1 = new Canvas(mBitmap1);

						gif.setPos(0, 0, texwi, texhi);
					}

					if (canvas1 == null) {
						return;
					}
					gif.draw(canvas1);
					this.gif.updateTex(mBitmap1);
					m_rt.setWH(this.left, this.top + top0, texw, texh);

					boolean isCirEnd; // 一次循环完毕

					if (texw >= this.width) {
						// an is the offset in texture widths and wraps after 100 widths. A cycle
						// counts as ended after two widths. Example: texw 200 and frameno 450 give
						// an 2.25, so the cycle has ended.
						float an = (int) (frameno % (100.0F * texw)) / texw;
						isCirEnd = an >= 2.0F;

						float drawscale = this.am == ImageAni.AniMode.aniRingMoveXR ? -an : an;
						getCanvas().drawRect(gif.getTex().texid, m_rt, null,
								blendmode, drawscale, 0);

					} else if (this.am == ImageAni.AniMode.aniRingMoveX) {
						int xpos = (int) (frameno % this.width);
						isCirEnd = frameno >= this.width * 2;
						if (xpos > texw) {
							float posX = this.width - xpos;
							m_rt.setWH(this.left + posX, this.top + top0, texw, texh);
							getCanvas().drawRect(gif.getTex(), m_rt, null, blendmode);
						} else {
							// 跨越边缘时分两段绘制
							m_rt.setWH(this.left + this.width - xpos, this.top + top0, xpos, texh);
							// The image crosses the box edge, so its first xpos pixels go at the
							// right end and the rest at the left. Example: texw 200 and xpos 50
							// give uv 0..0.25 on the right and uv 0.25..1 across 150 px on the
							// left.
							float scaledRight = xpos / texw;
							m_suv.set(0, 0, scaledRight, 1f);
							getCanvas().drawRect(gif.getTex(), m_rt, m_suv, blendmode);

							m_rt.setWH(this.left, this.top + top0, texw - xpos, texh);
							m_suv.set(scaledRight, 0, 1f, 1f);
							getCanvas().drawRect(gif.getTex(), m_rt, m_suv, blendmode);
						}
					} else if (this.am == ImageAni.AniMode.aniRingMoveXR) {
						int xpos = (int) (frameno % this.width);
						isCirEnd = frameno >= this.width * 2;
						if (xpos <= texw) {
							// 跨越边缘时分两段绘制
							float visibleW = texw - xpos;
							m_rt.setWH(this.left + this.width - visibleW, this.top + top0, visibleW, texh);
							float scaledLeft = visibleW / texw;
							m_suv.set(0, 0, scaledLeft, 1f);
							getCanvas().drawRect(gif.getTex(), m_rt, m_suv, blendmode);

							m_rt.setWH(this.left, this.top + top0, texw - visibleW, texh);
							m_suv.set(scaledLeft, 0, 1f, 1f);
							getCanvas().drawRect(gif.getTex(), m_rt, m_suv, blendmode);
						} else {
							m_rt.setWH(this.left + (xpos - texw), this.top + top0, texw, texh);
							getCanvas().drawRect(gif.getTex(), m_rt, null, blendmode);
						}
					} else {
						isCirEnd = false;
					}

					// At the end of a cycle a single item ends play, the last item wraps
					// nextitemno to 0 and ends play, and any other item advances to the next.
					if (isCirEnd) {
						if (this.imglist.size() <= 1) {
							this.setPlayEnd(true);
						} else if (curitemno + 1 >= this.imglist.size()) {
							nextitemno = 0;
							this.setPlayEnd(true);
						} else {
							nextitemno = curitemno + 1;
						}
					}
				}

				if (gif.isPlayEnd()) {
					this.setPlayEnd(true);
				}
			} else {
				this.setPlayEnd(true);
			}

			return;
		}
		if (src != null && src.packani == 1) {
			if (src.mPackAni == null) {
				sa.dbg("%s init packani1 %s", Name, src.file);

				src.mPackAni = new TexPackAni(src.file);
				src.mPackAni.step = src.packani_step;
				src.mPackAni.sleep = src.packani_sleep;

				src.mPackAni.setMode(src.packani_mode);
			}
			src.prepareTex();
			if (src.isTexOk()) {
				// The pack animation is bound to the texture once, the first time it is ready.
				if (src.mPackAni.texid == 0) {
					src.mPackAni.init(src.tex.texid, src.tex.imgw, src.tex.imgh);
				}
				
				// 绘制1帧
				src.mPackAni.refreshFrame();

				if (proj3d == 0 && proj3d2 == 0) {
					getCanvas().drawRectAlpha(src.tex, m_rt, src.mPackAni.suv, blendmode, alpha);
				} else if (gif.getTex() != null) {
					g.getPlayer().mMcBoxMgr.drawMcv3DProj(src.tex.texid,
							src.mPackAni.suv, blendmode, alpha, proj3d - 1);
					if (proj3d2 > 0) {
						g.getPlayer().mMcBoxMgr.drawMcv3DProj(src.tex.texid,
								src.mPackAni.suv, blendmode, alpha, proj3d2 - 1);
					}
				}
			}
			return;
		}

		// 执行动画步骤：得到状态和动画进度 k (0..1)
		centermode = 1;
		this.ani_framelen = 30;

		if (this.am == ImageAni.AniMode.aniJianJianFangDa) {
			this.ani_framelen = 180;
		}
		if (this.am == ImageAni.AniMode.aniXiangShangFanYe
				|| this.am == ImageAni.AniMode.aniFanYe) {
			this.ani_framelen = 60;
		}
		if (this.am == ImageAni.AniMode.aniFeiLuo) {
			this.ani_framelen = 10;
		}

		float k;
		boolean isFirst;

		// Play mode drives k from a frame counter. ani_state 0 means not started, 1 means running
		// and any other value means finished, which pins k to 1. k is read before the increment,
		// so the first frame draws k = 0. A paused box keeps the counter still.
		if (!g.isInEdit() && !mIsObjAni) {
			if (this.ani_state != 1 && this.ani_state != 0) {
				isFirst = false;
				k = 1;
			} else {
				if (this.ani_state != 1) {
					this.ani_state = 1;
					isFirst = true;
				} else {
					isFirst = false;
				}
				k = (float) this.ani_framecount / this.ani_framelen;

				if (!mIsPause) {
					this.ani_framecount += 1;
				}
				if (k >= 1) {
					// The state moves to finished only once the texture is ready, so a slow load
					// keeps replaying the end position instead of skipping the transition.
					if (src == null || src.isTexOk()) {
						this.ani_state = 2;
					}
					k = 1; // 播放完毕，保证显示结束位置
				}
			}
		} else {
			// Edit preview and object animation take k from elapsed ticks instead. When the item
			// has a duration, t wraps at it. Example: ani_framelen 30 and t = 450 gives framecount
			// 15 and k = 0.5, so k reaches 1 at t = 900.
			int k0;
			if (g.isInEdit() && mTestAniModeStartTick != 0) {
				k0 = (int) (sa.GetTickCount() - mTestAniModeStartTick);

				// The preview runs once; clearing the start tick sends later frames to the normal
				// tick source.
				if (k0 > mTestAniModeTimeLen) {
					mTestAniModeStartTick = 0;
				}
			} else {
				if (mIsObjAni) {
					k0 = (int) (getTickCount() - mLastObjAniBeginTick);
				} else {
					k0 = (int) (getTickCount() - beginItemTick);
				}
			}
			// A negative elapsed time, with the start still in the future, resets the transition
			// to its first frame.
			if (k0 < 0) {
				this.ani_framecount = 0;
				this.ani_state = 0;
				k = 0;
			} else if (src != null) {
				int dura = src.getItemDuration();
				int t = dura > 0 ? k0 % dura : k0;
				this.ani_framecount = t / this.ani_framelen;
				k = (float) this.ani_framecount / this.ani_framelen;
			} else {
				k = 0;
			}

			if (k >= 1) {
				if (src == null || src.isTexOk()) {
					this.ani_state = 2;
				}
				k = 1; // 播放完毕，保证显示结束位置
			} else {
				this.ani_state = 1;
			}
			isFirst = false;
		}
		
		if (!this.isDrawByAniAction()) {
			boolean isBackColor;
			// A text image inside a text box takes its background from the parent's font image or
			// circle instead of a colour.
			if (mIsTxtImg && parentObj != null && parentObj.objtype.equals("McTextBox")) {
				McvTextBox parentObj = (McvTextBox) this.parentObj;
				if (parentObj.font_backimg.length() > 0) {
					parentObj.drawFontBackImage(src.getBindTextItem().itemno, src);
					isBackColor = false;
				} else {
					isBackColor = true;
				}
				if (parentObj.fontcircle) {
					parentObj.drawFontCircle(src.getBindTextItem().itemno,
							src);
					isBackColor = false;
				}

				if (this.isFreeMove()) { // 流动的不要放在初始位置背景
					isBackColor = false;
				}
			} else {
				isBackColor = true;
			}
			// For a plain image no background is painted while neither the previous nor the
			// current texture is ready.
			if (!mIsTxtImg
					&& (null == lastsrc || lastsrc == src || !(lastsrc.isTexOk()))
					&& ((null == src) || !(src.isTexOk()))) {
				isBackColor = false;
			}
			if (isBackColor) {
				drawBackColor(m_rt);
			}
		} else if (this.backmode != 0 && (this.imglist.size() == 0 || src == null)) {
			drawRectByAniAction(null, m_rt, null, blendmode);
		}
		if (this.imglist.size() == 0 || this.curitemno < 0 || src == null) {
			return;
		}
		// 分页显示
		if (mIsSplitPage) {
			if (src == null) {
				this.setPlayEnd(true);
				return;
			}
			int pageMs = this.pageTimeMs;
			int curDrawPage;
			// Without sync the page comes from elapsed ticks. With sync it comes from the frame
			// count at 20 ms per frame, so pageTimeMs must be at least 20. Example: 3000 ms gives
			// 150 frames per page.
			if (g.isSyncNull()) {
				curDrawPage = (int) ((getTickCount() - beginItemTick) / pageMs);
				if (curDrawPage != debug) {
					sa.ps("d9: page" + curDrawPage);
				}
				
				debug = curDrawPage;
			} else {
				long framesPerPage = pageMs / 20;
				curDrawPage = (int) (this.getPlayFrameCount() / framesPerPage);
			}
			src.prepareTex();
			if (src.isTexOk()) {
				src.prepareTex();
				if (src.pagePosList == null) {
					return;
				}
				if (src.pagePosList != null
						&& src.pagePosList.size() >= 2) {
					// pagePosList holds the row boundaries of the pages, so n entries make n-1
					// pages. Past the end the last page stays shown and the item is marked ended.
					// Example: [0,120,240] with page 5 clamps to page 1, rows 120..240.
					if (curDrawPage + 1 >= src.pagePosList.size()) {
						curDrawPage = src.pagePosList.size() - 2;
						mIsItemEnd = true;
					}
					int draw1 = src.pagePosList.get(curDrawPage);
					int draw2 = src.pagePosList.get(curDrawPage + 1);
					m_rt.setWH(left, top,
							src.tex.imgw,
							(draw2 - draw1));
					// The rows become v coordinates as fractions of the texture height.
					float pos1 = (float) draw1 / src.tex.imgh;
					float pos2 = (float) draw2 / src.tex.imgh;
					m_suv.set(0, pos1, 1.0f, pos2);

					this.drawRect(src, m_rt, m_suv, blendmode);

				} else {
					sa.ps("no draw !!");
				}
			} else {
				sa.ps("no draw !!");
			}
			return;
		}
		if (this.txtimgmode != TxtImgMode.emTxtImgNull) {
			this.mIsLastDrawTxtAni = true;
			this.drawTxtAni(src);
			return;
		}
		if (src.isTexOk()) {
			mIsLastDrawTxtAni = false;
		}

		ImageAni.AniMode aniModex = this.am;
		// At 90 degrees a left move becomes an up move.
		if (angle == 90 && this.am == ImageAni.AniMode.aniXiangZuoYiDong) { // 旋转90度时改为向上移动
			aniModex = ImageAni.AniMode.aniXiangShangYiDong;
		}
		// 动画不在播放时改为静态绘制当前图片
		boolean drawStatic = false;
		switch (aniModex) {
		case aniXiangZuoYiDong:
			this.drawXiangZuoYiDong();
			break;
		case aniXiangShangYiDong:
			drawXiangShangYiDong();
			break;
		case aniXiangXiaYiDong:
			drawXiangXiaYiDong();
			break;
		case aniXiangYouYiDong:
			drawXiangYouYiDong();
			break;
		case aniRingMoveX:
			if (this.imglist.size() == 1) {
				if (src != null) {
					this.drawRingX1(src, blendmode);
				}
				break;
			} else {
				this.drawXiangZuoYiDong();
				break;
			}
		case aniRingMoveXR:
			if (this.imglist.size() == 1) {
				if (src != null) {
					this.drawRingXR1(src, blendmode);
				}
				break;
			} else {
				this.drawXiangYouYiDong();
				break;
			}
		case aniLunPan:
			this.drawXiangZuoYiDong();
			break;
		case aniMoveUV: {
			TGtRect srcRt = this.mTmpSuv1;

			this.calc_aniMoveUV(src, srcRt);
			src.prepareTex();
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);

				drawRect(src, m_rt, srcRt, blendmode);
			}
			break;
		}
		case aniRot: {
			// 本身中心修改
			this.centermode = 0;

			src.prepareTex();
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);

				float rx = (m_rt.left + m_rt.right) / 2;
				float ry = (m_rt.top + m_rt.bottom) / 2;

				float dx = 1;

				// dx is the number of seconds per turn, and speed_scale divides it. Level 6 keeps
				// dx at 1. Example: dx 10 gives dz -0.6.
				switch (this.speedLevel) {
				case 1:
					dx = 30;
					break;
				case 2:
					dx = 20;
					break;
				case 3:
					dx = 15;
					break;
				case 5:
					dx = 5;
					break;
				case 6:
					break;
				default:
					dx = 10;
					break;
				}

				float dz;
				if (this.speed_scale == 0) {
					dz = 0;
				} else {
					dx = dx / this.speed_scale;
					dz = -(360 / dx) / 60;
				}

				if (!mIsPause) {
					m_rotAngle += dz;
				}

				// The angle wraps after the whole number of turns that fits playtime, and at least
				// one. Example: playtime 5 and dx 10 give 1 turn, or 360 degrees. Each wrap moves
				// to the next item.
				int turns = (int) (this.playtime / dx + 0.5f);
				float rot = (turns <= 0 ? 1 : turns) * 360.0f;

				boolean isNext = false;
				if (this.m_rotAngle >= rot) {
					m_rotAngle -= rot;
					isNext = true; // 旋转一个循环
				}
				if (this.m_rotAngle < -rot) {
					m_rotAngle += rot;
					isNext = true;
				}

				m_rotAngle += dz;

				if (this.m_rotAngle == 0) {
					getCanvas().drawRectAlpha(src.tex, m_rt, null, blendmode, alpha);
				} else {
					getCanvas().drawRectAngle(src.tex, m_rt, null
							, blendmode, m_rotAngle, 0.5f, 0.5f, rx,
							ry, alpha);
				}
				lastRect.set(this.m_rt);

				if (isNext) {
					this.setNext();
				}

				if (lastsrc != null && lastsrc != src
						&& lastsrc.isTexOk()) {
					// Once the current item is drawn in a steady mode, the previous item's texture
					// is released. Transition modes keep it because they still draw it.
					lastsrc.freeTex();
				}
			}
			break;
		}
		case aniXiangZuoHuaRu:
		case aniXiangYouHuaRu:
		case aniXiangShangHuaRu:
		case aniXiangXiaHuaRu:
		case aniSiJiaoHuaRu:

			// Transitions animate only while ani_state is 1. Otherwise the current item is drawn
			// static.
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				// 计算当前绘制位置
				mx = this.mx1 + (this.mx2 - this.mx1) * k;
				my = this.my1 + (this.my2 - this.my1) * k;

				if (lastsrc != null && lastsrc.isTexOk()) {
					m_rt1.set(lastRect);

					float offx = 0, offy = 0;
					float drawWidth = this.width;
					float drawHeight = this.height;
					
					if (this.getAngle0() == 90) {
						drawWidth = this.height;
						drawHeight = this.width;
					}

					// The previous image is offset by one box size so it slides out next to the
					// new one. At 90 degrees width and height swap.
					switch (this.am) {
					case aniSiJiaoHuaRu:
						offx = -mx;
						offy = -my;
						break;
					case aniXiangYouHuaRu:
						offx = drawWidth;
						break;
					case aniXiangZuoHuaRu:
						offx = -drawWidth;
						break;
					case aniXiangShangHuaRu:
						offy = -drawHeight;
						break;
					case aniXiangXiaHuaRu:
						offy = drawHeight;
						break;
					}

					// 在尚未显示完全前绘制上一个
					if (this.am == ImageAni.AniMode.aniSiJiaoHuaRu) {
						this.drawRectAlpha(lastsrc, m_rt1, null,
								blendmode, 1 - k);
					} else {
						m_rt1.move(mx + offx, my + offy);

						if (lastsrc.getBindTextItem() != null && lastsrc.getBindTextItem().backmode != 0) {
							getCanvas().drawColor(m_rt1,
									lastsrc.getBindTextItem().backcolor);
						}
						this.drawRect(lastsrc, m_rt1, null,
								blendmode);
					}
				}
				src.refreshRect(this.m_rt);
				m_rt1.set(this.m_rt);
				m_rt1.move(mx, my);
				if (backmode == 2) {
					getCanvas().drawColor(m_rt1, backcolor);
				}
				this.drawRect(src, m_rt1, null, blendmode);
			} else if (lastsrc != null && lastsrc.isTexOk()) {
				this.drawRect(lastsrc, lastRect, null, blendmode);
			}
			break;
		case aniDanRuDanChu:
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			if (isFirst) { // 只打印一次
				sa.ps("src [%s]res state=%s", src.file, src.resState.toString());
			}
			if (this.isTxtImg()) {
				// Crossfade: the previous image at 1 - k, the new one at k.
				this.drawRectAlpha(lastsrc, lastRect, null,
						blendmode, 1 - k);
			} else {
				this.drawLast(blendmode);
			}
			src.prepareTex();
			if (isFirst) {
				sa.ps(".src [%s]res state=%s", src.file, src.resState.toString());
			}
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);
				this.drawRectAlpha(src, m_rt, null, blendmode, k);
			}
			break;
		case aniXiangShangFanYe:
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				if (lastsrc != null && lastsrc.isTexOk()) {
					m_rt1.set(lastRect);
					// The previous image keeps its top (1 - k) and the new one shows its bottom k.
					// Example: k 0.25 keeps 75% of the old image above uv 0.75..1 of the new one.
					m_rt1.bottom = m_rt1.top + (1 - k)
							* m_rt1.height();
					this.drawRect(lastsrc, m_rt1, null, blendmode);
				}
				src.refreshRect(this.m_rt);
				m_suv.set(0, 1 - k, 1f, 1f);
				m_rt1.set(m_rt);
				m_rt1.top = m_rt1.bottom - k
						* m_rt.height();
				this.drawRect(src, m_rt1, m_suv, blendmode);

			} else if (lastsrc != null && lastsrc.isTexOk()) {
				this.drawRect(lastsrc, lastRect, null, blendmode);
			}
			break;
		case aniXiangZuoFanYe:
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				if (lastsrc != null && lastsrc.isTexOk()) {
					m_rt1.set(lastRect);
					m_rt1.right = m_rt1.left + (1 - k)
							* m_rt1.width();
					this.drawRect(lastsrc, m_rt1, null, blendmode);
				}

				src.refreshRect(this.m_rt);

				m_suv.set(1 - k, 0, 1f, 1f);
				m_rt1.set(m_rt);
				m_rt1.left = m_rt1.right - k
						* m_rt.width();
				this.drawRect(src, m_rt1, m_suv, blendmode);
			} else if (lastsrc != null && lastsrc.isTexOk()) {
				this.drawRect(lastsrc, lastRect, null, blendmode);
			}
			break;
		case aniJianJianFangDa: {
			float fw = this.width * 0.1f;
			float fh = this.height * 0.1f;

			if (this.ani_state == 1) {
				this.drawLast(blendmode);
			}
			src.prepareTex();
			if (src.isTexOk()) {
				m_rt1.set(this.m_rt);

				float drawk;
				float offx;
				float offy;

				// 前半段渐显，后半段放大
				if (k < 0.5) {
					drawk = k * 4;
					if (drawk > 1) {
						drawk = 1;
					}
					offx = 0;
					offy = 0;
				} else {
					float grow = (k - 0.5f) * 2;
					offx = fw * grow;
					offy = fh * grow;
					drawk = 1;
				}
				m_rt1.left -= offx;
				m_rt1.top -= offy;
				m_rt1.right += offx;
				m_rt1.bottom += offy;

				src.refreshRect(m_rt1);

				getCanvas().drawRectAlpha(src.tex, m_rt1,
						null, blendmode, drawk);
			}
			break;
		}
		case aniYaoHuang:
			src.prepareTex();
			if (src.isTexOk()) {
				// The sway period is 120 / speedLevel frames. The vertical amplitude is 0.1 *
				// height * (0.3 * level + 0.2), capped at height / 20, and the horizontal
				// amplitude is half of it. Example: height 300 at level 2 gives 24, capped to 15.
				int count = (int) (this.getPlayFrameCount() % 10000);

				float objNo = objno;
				// 按对象序号错开摇晃相位
				float phaseOffset = (this.parentObj != null ? this.parentObj.objno : objNo) * 0.3f;
				int framecount = 120
						/ (this.speedLevel == 0 ? 1 : this.speedLevel); // 持续帧数
				float phase = (float) count / framecount;

				float scaleXY = this.height * 0.1f * (this.speedLevel * 0.3f + 0.2f);
				float scaleXYMax = this.height / 30 * 1.5f;
				if (scaleXY > scaleXYMax) {
					scaleXY = scaleXYMax;
				}

				double rad = (phase + phaseOffset) * 6.283185F;
				float fy0 = (float) Math.sin(rad) * scaleXY;
				float fx0 = (float) Math.cos(rad) * scaleXY * 0.5f;
				m_rt1.setWH(this.left, this.top, this.width,
						this.height);
				
				m_rt1.move(fx0, fy0);
				this.drawRect(src, m_rt1, null, blendmode);
				lastRect.set(m_rt1);
			}

			break;
		case aniFeiLuo: {
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				float k1 = 1 - k;

				// The image starts 7 times its size, with 3 widths added on each side, and shrinks
				// to normal as k goes to 1. The alpha starts at 0.3. Example: k 0.5 gives 4 times
				// the width and alpha 0.8.
				float fw = this.m_rt.width() * k1 * 3;
				float fh = k1 * this.m_rt.height() * 3;

				m_rt1.set(this.m_rt);
				m_rt1.left -= fw;
				m_rt1.top -= fh;
				m_rt1.right += fw;
				m_rt1.bottom += fh;
				float drawk = k + 0.3f;
				if (drawk > 1) {
					drawk = 1;
				}

				this.drawRectAlpha(src, m_rt1, null, blendmode, drawk);
			}
			break;
		}
		case aniRadar:
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			this.drawMinAlpha(src, lastsrc, this.m_rt, 1, k, false);
			break;

		case aniLingXingJieKai:
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			this.drawMinAlpha(src, lastsrc, this.m_rt, 0x02, k, false);
			break;

		case aniLingXingHeLong:
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			this.drawMinAlpha(src, lastsrc, this.m_rt, 0x02, (1 - k),
					true);
			break;

		case aniSuiHuaRongRu:
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			this.drawMinAlpha(src, lastsrc, this.m_rt, 0x03, k, false);
			break;

		case aniBaiYe:
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			this.drawMinAlpha(src, lastsrc, this.m_rt, 0x04, k, false);
			break;
		case aniJaoCuo:
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			this.drawMinAlpha(src, lastsrc, this.m_rt, 0x05, k, false);
			break;
		case aniYouXuanJinRu: {

			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			this.centermode = 0;
			src.prepareTex();
			if (src.isTexOk()) {

				src.refreshRect(this.m_rt);

				float rx = (m_rt.left + m_rt.right) / 2;
				float ry = (m_rt.top + m_rt.bottom) / 2;

				float lx = m_rt.left + m_rt.width() * (0.2f);
				float ly = m_rt.top + m_rt.height() * (0.3f);

				float dz1 = (1 - k);

				float w = (0.2f + k * 0.8f) * m_rt.width();
				float h = (0.2f + k * 0.8f) * m_rt.height();

				// The centre moves from the point at 20%/30% of the rectangle to its middle while
				// the size grows from 20% to 100% and the image turns one full circle.
				rx = k * rx + dz1 * lx;
				ry = k * ry + dz1 * ly;

				m_rt.setWH(rx - w / 2, ry - h / 2, w, h);

				getCanvas().drawRectAngle(src.tex, m_rt, null, blendmode,
						k * 360, 0.5f, 0.5f, rx, ry, alpha);

				lastRect.set(this.m_rt);

				if (lastsrc != null && lastsrc != src
						&& lastsrc.isTexOk()) {
					lastsrc.freeTex();
				}
			} else {
				this.drawLast(blendmode);
			}
			break;
		}

		case aniZuoXuanJinRu: {

			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			this.centermode = 0;
			src.prepareTex();
			if (src.isTexOk()) {

				src.refreshRect(this.m_rt);

				float rx = (m_rt.left + m_rt.right) / 2;
				float ry = (m_rt.top + m_rt.bottom) / 2;

				float lx = m_rt.left + m_rt.width() * (0.8f);
				float ly = m_rt.top + m_rt.height() * (0.3f);

				float dz1 = (1 - k);

				float w = (0.2f + k * 0.8f) * m_rt.width();
				float h = (0.2f + k * 0.8f) * m_rt.height();

				// Same as the right spin, but it starts from 80%/30% and turns the other way.
				rx = k * rx + dz1 * lx;
				ry = k * ry + dz1 * ly;

				m_rt.setWH(rx - w / 2, ry - h / 2, w, h);

				getCanvas().drawRectAngle(src.tex, m_rt, null, blendmode,
						-k * 360, 0.5f, 0.5f, rx, ry, alpha);

				lastRect.set(this.m_rt);

				if (lastsrc != null && lastsrc != src
						&& lastsrc.isTexOk()) {
					lastsrc.freeTex();
				}
			} else {
				this.drawLast(blendmode);
			}
			break;
		}

		case aniShanShuo: {
			if (src == null) {
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);

				long playframe = this.getPlayFrameCount();

				// The cycle is 60 frames: fade in over frames 0..5, full until 34, fade out over
				// 35..40, then hidden. Example: t 37 gives alpha 0.6.
				int t = (int) (playframe % 60);
				float k2;

				if (t <= 5) {
					k2 = (float) t / 5;
				} else if (t < 35) {
					k2 = 1;
				} else if (t < 40) {
					k2 = (float) (40 - t) / 5;
				} else {
					k2 = 0;
				}

				getCanvas().drawRectAlpha(src.tex, m_rt, null, blendmode, k2);
				lastRect.set(this.m_rt);

				if (lastsrc != null && lastsrc != src
						&& lastsrc.isTexOk()) {
					lastsrc.freeTex();
				}
			} else {
				this.drawLast(blendmode);
			}
		}
			break;

		case aniQiuQian: {

			if (src == null) {
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);

				if (this.tpara == null) {
					this.checkAniPara();
				}
				if (this.tpara == null) {
					return;
				}
				// The cast below needs apara_type 1. Returning here leaves the whole method, so no
				// static fallback is drawn.
				if (this.tpara.apara_type != 1) {
					return;
				}
				AniPara.TParaQiuQian qiu = (AniPara.TParaQiuQian) this.tpara;
				if (!qiu.isParaOk()) {
					break;
				}

				// len is the distance from the pivot (x0, y0) to the hang point (u0, v0 as
				// fractions of the box). The swing has a period of TF frames, shifted by t0.
				float len = sm.getLength(this.left + this.width * qiu.u0,
						this.top + this.height * qiu.v0, qiu.x0, qiu.y0);
				long framecount = g.getFrameNo();

				float swingPhase = (float) (framecount % qiu.TF) / qiu.TF + qiu.t0;
				// 幅度
				float amplitude = qiu.a;
				// With TA set, the amplitude itself oscillates over TA frames, from 2*a2 - a up to
				// a. Example: a 30 and a2 20 swing the amplitude between 10 and 30.
				if (qiu.TA != 0) {
					float ampPhase = (float) (framecount % qiu.TA) / qiu.TA;
					amplitude = (qiu.a - qiu.a2) * (float) Math.sin(ampPhase * 6.283185F) + qiu.a2;
				}
				float swingAngle = amplitude * (float) Math.sin(swingPhase * 6.283185F);

				double toA = sm.a2r(swingAngle);
				float sinA = (float) Math.sin(toA);
				float cosA = (float) Math.cos(toA);
				float toX = qiu.x0 + len * sinA;
				float toY = qiu.y0 + len * cosA;

				float x1 = (qiu.u0 - 0.5f) * this.width;
				float y1 = (qiu.v0 - 0.5f) * this.height;
				float negX1 = -x1;
				float negY1 = -y1;

				// 以矩形中心为原点，旋转后移到摆动位置
				mTmpQuad1.set(-this.width / 2, -this.height / 2, this.width / 2,
						-this.height / 2, this.width / 2, this.height / 2,
						-this.width / 2, this.height / 2);

				// The quad is turned about its centre and then shifted so its hang point lands on
				// (toX, toY).
				mTmpQuad1.rotCenter(swingAngle);
				mTmpQuad1.move(negX1 * cosA + toX + negY1 * sinA,
						toY - negX1 * sinA + negY1 * cosA);
				if (backmode != 0) {
					getCanvas().drawQuadColor(backcolor, mTmpQuad1.p);
				}
				getCanvas().drawQuad(src.tex, mTmpQuad1.p
				, (RectF) null,
						blendmode);

				if (qiu.linewidth > 0) {
					pline[0].set(qiu.x0, qiu.y0);
					pline[1].set(toX, toY);
					getCanvas().drawline(pline, 1,
							qiu.linecolor, qiu.linewidth);
				}
			}
		}
			break;

		case aniRoma:
			drawRoma(src);
			break;

		case aniJianXieShanShuo: {
			if (src == null) {
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);

				float k2 = 1;

				// The cycle is 720 frames. Only the first 180 blink, as three 60-frame dips: fade
				// out over 0..5, hidden until 24, fade back over 25..30. The image stays visible
				// after that. Example: t 27 gives 0.4.
				long cc = this.getPlayFrameCount();
				cc = cc % 720;
				if (cc <= 180) {
					int t = (int) (cc % 60);

					if (t <= 5) {
						k2 = (float) (5 - t) / 5;
					} else if (t < 25) {
						k2 = 0;
					} else if (t < 30) {
						k2 = 1 - (float) ((30 - t)) / 5;
					} else {
						k2 = 1;
					}
				}
				getCanvas().drawRectAlpha(src.tex, m_rt, null, blendmode, k2);
				lastRect.set(this.m_rt);

				if (lastsrc != null && lastsrc != src
						&& lastsrc.isTexOk()) {
					lastsrc.freeTex();
				}
			} else {
				this.drawLast(blendmode);
			}
		}
			break;

		case aniShanGuang: {
			if (src == null) {
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);

				long frameno = this.getPlayFrameCount();
				int count = 90;
				if (speedLevel == 3) {
					count = 60;
				}
				if (speedLevel == 1) {
					count = 120;
				}
				// A triangle wave goes 0 to 1 and back over count frames. Example: count 90 at
				// frame 60 gives (90 - 60) / 45 = 0.67. The 0.2 base keeps lightsize above 0.
				float k2 = frameno % count;
				k2 = k2 <= count / 2 ? k2 / (count / 2) : (count / 2
						+ count / 2 - k2)
						/ (count / 2);

				float lightsize = 0.2f
						+ k2
						* ((this.m_rt.height() / 8) > 32 ? 32 : (this.m_rt
								.height() / 8));

				if (lightsize > 0) {
					int lightcolor = aniPara1;
					if (lightcolor == 0) {
						lightcolor = Color.argb(255, 255, 255, 128);
					}
					
					// The light's own alpha is scaled by the box alpha.
					lightcolor = DrawUtils.SetColorAlpha(lightcolor, (int) ((lightcolor >> 24 & 0xFF) * alpha));
					
					this.drawLight(src, m_rt, null, 0x2,
							lightsize, lightcolor);
				}
				drawRect(src, m_rt, null, blendmode);
				
				lastRect.set(this.m_rt);

				if (lastsrc != null && lastsrc != src
						&& lastsrc.isTexOk()) {
					lastsrc.freeTex();
				}
			} else {
				this.drawLast(blendmode);
			}
			break;
		}

		case aniJianXieShanGuang: {
			if (src == null) {
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);

				float k2 = 1;

				long frameno = this.getPlayFrameCount();
				// The cycle is 600 frames, and the glow pulses only during the first 180.
				// lightsize can be 0, which skips the light.
				frameno = frameno % 600;
				
				if (frameno > 180) {
					k2 = 0;
				} else {
					int count = 60;
					k2 = frameno % count;
					k2 = k2 <= count / 2 ? k2 / (count / 2) : (count / 2
							+ count / 2 - k2) / (count / 2);
				}

				float lightsize = k2
						* ((this.m_rt.height() / 8) > 32 ? 32 : (this.m_rt
								.height() / 8));

				if (lightsize > 0) {
					int lightcolor = aniPara1;
					if (lightcolor == 0) {
						lightcolor = Color.argb(255, 255, 255, 128);
					}
					this.drawLight(src, m_rt, null, 0x2,
							lightsize, lightcolor);
				}
				drawRect(src, m_rt, null, blendmode);
				
				lastRect.set(this.m_rt);

				if (lastsrc != null && lastsrc != src
						&& lastsrc.isTexOk()) {
					lastsrc.freeTex();
				}
			} else {
				this.drawLast(blendmode);
			}
			break;
		}
			
		case aniJianXieShanGuang2: {
			if (src == null) {
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);

				float k2 = 1;

				long frameno = this.getPlayFrameCount();
				
				// In the first 30 frames the image grows from 0.3 to full size, anchored at its
				// top-left; frame 15 gives 0.65. It pulses until frame 270 and is plain after
				// that.
				if (frameno > 270) {
					drawRect(src, m_rt, null, blendmode);
				} else if (frameno <= 30) {
					float drawk = frameno;
					drawk = drawk * 0.7f / 30 + 0.3f; // 从 0.3 倍放大到原大小
					
					m_rt1.setWH(m_rt.left, m_rt.top, m_rt.width() * drawk, m_rt.height() * drawk);
					drawRect(src, m_rt1, null, blendmode);
				} else {
					int count = 60;
					k2 = (frameno - 30) % count;
					k2 = k2 <= count / 2 ? k2 / (count / 2) : (count / 2
							+ count / 2 - k2) / (count / 2);
					
					float lightsize = k2
							* ((this.m_rt.height() / 8) > 32 ? 32 : (this.m_rt
									.height() / 8));
					
					if (lightsize > 0) {
						int lightcolor = aniPara1;
						if (lightcolor == 0) {
							lightcolor = Color.argb(255, 255, 255, 128);
						}
						this.drawLight(src, m_rt, null, 0x2,
								lightsize, lightcolor);
					}
					drawRect(src, m_rt, null, blendmode);
				}
				
				lastRect.set(this.m_rt);
				
				if (lastsrc != null && lastsrc != src
						&& lastsrc.isTexOk()) {
					lastsrc.freeTex();
				}
			} else {
				this.drawLast(blendmode);
			}
			break;
		}

		case aniRingMoveY:
		case aniRingMoveYD: {
			if (src == null) {
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				long playFrameCount1 = this.getPlayFrameCount1();
				long frameno = (int) (movespeedfps1 * playFrameCount1 / movespeedfps2);
				// ypos wraps at 100 image heights, and the texture offset is half of ypos / imgh.
				// Example: imgh 400 and frameno 200 give an offset of 0.25. The cycle ends at
				// twice the image height.
				int ypos = (int) (frameno % (src.imgh * 100));
				if (frameno >= src.imgh * 2) {
					if (this.imglist.size() <= 1) {
						this.setPlayEnd(true);
					} else if (curitemno + 1 >= this.imglist.size()) {
						nextitemno = 0;
						this.setPlayEnd(true);
					} else {
						nextitemno = curitemno + 1;
					}
				}
				float scroll = ypos * 0.5f / src.imgh;
				src.refreshRect(this.m_rt);
				float drawscale = this.am == ImageAni.AniMode.aniRingMoveYD ? -scroll : scroll;
				getCanvas().drawRect(src.tex.texid, m_rt, null, blendmode, 0, drawscale);
				lastRect.set(this.m_rt);

				if (lastsrc != null && lastsrc != src
						&& lastsrc.isTexOk()) {
					lastsrc.freeTex();
				}
			} else {
				this.drawLast(blendmode);
			}
			break;
		}

		case aniFanYe:
			if (this.ani_state != 1) {
				drawStatic = true;
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);
				drawRect(src, m_rt, null, blendmode);
				if (lastsrc != null && lastsrc.isTexOk()) {
					m_rt1.set(lastRect);
					// The new image is drawn whole, and the previous one is drawn over it as a
					// page turned to k.
					getCanvas().setDrawPage(k);
					this.drawRect(lastsrc, m_rt1, null, blendmode);
					getCanvas().closeDrawPage();
				}
			} else if (lastsrc != null && lastsrc.isTexOk()) {
				this.drawRect(lastsrc, lastRect, null, blendmode);
			}
			break;

		case aniTrans: {
			src.prepareTex();
			if (src.packani != 2 || src.packani_file.length() == 0) {
				drawStatic = true;
				break;
			}

			if (src.mPackAni == null) {
				sa.dbg("%s init packani2 %s", Name, src.packani_file);

				src.mPackAni = new TexPackAni(src.packani_file);

				src.mPackAni.step = src.packani_step;
				src.mPackAni.sleep = src.packani_sleep;
				src.mPackAni.setMode(src.packani_mode);
				String png = getMediaFile(src.packani_file, getMcv().getDir());

				McvPage.PageTex tex = parentPage.loadPageTex(png);
				if (tex != null) {
					src.mPackAni.init(tex.texid, tex.imgw, tex.imgh);
				} else {
					src.mPackAni.loadstate = 3; // 结束
				}
			}
			// loadstate 3 marks a pack animation that ended or failed to load.
			if (src.mPackAni.loadstate == 3) {
				drawStatic = true;
				break;
			}
			this.drawLast(blendmode);
			if (src.isTexOk()) {
				long frameno = this.getPlayFrameCount();
				int total = src.mPackAni.count * src.mPackAni.step;
				// A pack transition lasts count * step frames, doubled when isDesc is 2. After
				// that the item is drawn static.
				if (frameno >= (src.mPackAni.isDesc == 2 ? total * 2 : total)) {
					drawStatic = true;
				} else {
					int mode = src.packani_mode;
					
					src.mPackAni.draw(m_rt, mode, frameno, src.tex.texid, src.suv);
				}
			}
			break;
		}

		default:
			if (src == null) {
				break;
			}
			src.prepareTex();
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);

				drawRect(src, m_rt, src.suv, blendmode);

				lastRect.set(this.m_rt);

				if (lastsrc != null && lastsrc != src
						&& lastsrc.isTexOk()) {
					lastsrc.freeTex();
				}
			} else {
				this.drawLast(blendmode);
			}
			break;
		}// end switch

		// Static fallback for transitions that are not running. It also releases the previous
		// item's texture.
		if (drawStatic) {
			if (src.isTexOk()) {
				src.refreshRect(this.m_rt);
				drawRect(src, m_rt, null, blendmode);
				lastRect.set(this.m_rt);
				if (lastsrc != null && lastsrc != src
						&& lastsrc.isTexOk()) {
					lastsrc.freeTex();
				}
			} else {
				sa.ps("d9:[%d]not draw static!!! ---------------------------", g.getFrameNo());
			}
		}
	}
}

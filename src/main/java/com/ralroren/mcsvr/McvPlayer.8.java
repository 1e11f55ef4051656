package com.ralroren.mcsvr;
import android.graphics.Color;
import android.graphics.RectF;

import javax.microedition.khronos.opengles.GL10;

public class McvPlayer implements UDPHelper.IUDPRecvFunc {
	private static boolean mIsKeepLastSurface;
	public static boolean mShowMcnet;
	public static McBoxMgr mMcBoxMgr = new McBoxMgr();

	boolean mIsOutStepInfo;

	private int mCanvasWidth, mCanvasHeight;
	private int mCanvasWidthAdd;// 用于横屏转竖屏时.需要居中的宽度
	private float mOutOffsetX;

	private int mTmpCanvasWidth, mTmpCanvasHeight;
	// 定义Frame Buffer Object index
	private int mFBO, mFBOTexId;

	private int mFBO2, mFBO2TexId;
	private int mTmpCanvasWidth2, mTmpCanvasHeight2;

	private int mFBO3, mFBO3TexId;
	private int mTmpCanvasWidth3, mTmpCanvasHeight3;

	private int mMcBoxType;
	private boolean mIsDebug;// 是否debug版本
	private EglHelper mEglHelper;
	private EglRender mMcvRender;
	private EglHelper.Color4 mBackColor;// 非 Actual LedSize 时后台颜色
	private boolean mIsMcNet;// 是否使用网口输出
	private float mBright;// 屏亮度 0~1f 1为全亮，0为全黑

	private TRotParams mRotParams;
	private boolean mIsDrawAll;// 指定是否绘制全部
	private LedSet.TDrawOffset mDrawAllOffset;// 绘制fbo位置和大小， 只在mIsDrawAll=false时有用

	private boolean mInTmpDraw;// 标志正在fbo预览,如果在fbo预览,则使用glViewport按原始尺寸绘制;否则按屏幕大小绘制
	private int mIsPortrait;// 0 横屏 1 左旋转 2 右旋转

	// //////////////////////////////////////////////////////////////////////////////////////////////
	public YXMgr mYXMgr;

	public static int msg_screenshot;// 为1时请求截图，绘制预览后置为2
	private SyncBuf mSyncBuf1;
	private TGtRect mTmpRect;
	private boolean mIsNeedResetMcnetSend;
	private long mFrameNo;
	private long mLastDraw2FrameNo;
	private TGtRect mTmpScreenRect;
	private TGtQuad mTmpScreenQuad;
	private boolean mIsDrawPreview;
	private boolean mIsNeedCopyRect;

	private long lasttick2, lasttick2b;
	private long mPutNo;
	private boolean mIsEndFrame;
	private boolean mIsEnterBlack;
	private long mEnterBlackTick;

	private Object crBright;// 锁mBright
	private Object mDrawLock;// 绘制时加锁

	public boolean mIsDisableWrapMode;

	boolean mIsMotion;// 3D运动
	MotionPara mMotionPara;
	private MotionInfo mMotionInfo;
	private int mIsShowYXArea;
	private RectF m_rt1;
	int mOutStepNum;
	int mOutWrapNum;
	public boolean mIsZoomOutRect;

	class TMcCastObj {
		long FrameNo;
		int index;
	}

	/**
	 * Renders one frame offscreen into mFBO, composites it to the screen unless mIsKeepLastSurface
	 * is set, then may draw a preview. Does nothing while mIsDrawAll is false.
	 */
	public void onDrawFrame_FBO(GL10 gl) {
		if (!mIsDrawAll)
			return;
		if (mIsNeedResetMcnetSend) {
			mIsNeedResetMcnetSend = false;
			resetMcnetSend();
		}
		// Once black output has lasted over 1500 ms, frames are skipped entirely, and the 50 ms
		// sleep keeps this loop from spinning.
		if (mIsEnterBlack) {
			long dt = sa.GetTickCount() - mEnterBlackTick;
			if (dt > 1500) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return;
			}
		}

		// All later passes sample mFBOTexId, so the main content must be drawn into mFBO at the
		// temp canvas size first.
		mMcvRender.bindFramebuffer(mFBO);
		mMcvRender.bindFramebufferTex(mFBOTexId);
		mMcvRender.setCanvasSize(mTmpCanvasWidth, mTmpCanvasHeight);
		mInTmpDraw = true;
		mIsDrawPreview = false;
		synchronized (mDrawLock) {
			onDrawFrameMain(gl);
		}
		checkRotFBO1();
		checkBallFBO1();
		if (mIsNeedCopyRect) {
			checkCopyRectFBO1();
		}

		// Cleared so the screen and preview passes below are not clipped by the main pass.
		mMcvRender.setClipRect(null);

		if (!mIsKeepLastSurface) {// 不保留上次
			synchronized (crBright) {
				// mBright is forced to full for the composite and restored after. crBright is held
				// so no other thread sees the temporary 1f.
				float Bright1 = mBright;// 保存
				mBright = 1f;
				if (mYXMgr.isInitOk()) {
					if (mIsShowYXArea == 2) {
						mMcvRender.bindFramebuffer(0);// 切换到屏幕
						drawFBO();
					} else {
						drawYX();
					}
				} else if (mMcBoxMgr.isInitOk()) {
					drawMcBox();
				} else {
					if (g.isInEditApp()) {
						drawEditIcon();
					}
					mMcvRender.bindFramebuffer(0);// 切换到屏幕
					drawFBO();
				}
				mBright = Bright1;
			}

			if (mIsMcNet) {// 网口
				// A null slot means the network buffer is full. The frame is dropped before
				// swapping, and mPutNo is not advanced.
				TMcCastObj obj = (TMcCastObj) mSyncBuf1.beginPutBuf();
				if (obj == null)
					return;
				syncSwap();
				obj.FrameNo = mFrameNo;
				mPutNo++;
				mEglHelper.swapBuffers();
				// Published only after swapBuffers, so the consumer never reads a slot before its
				// frame is out.
				mSyncBuf1.endPutBuf();
			} else {// dvi
				// mIsEndFrame is true only while syncSwapDVI runs.
				mIsEndFrame = true;
				syncSwapDVI();
				mIsEndFrame = false;
				mEglHelper.swapBuffers();
			}
			sa.glerr("se");
		}

		boolean draw2 = true;
		if (mIsMcNet) {
			// Preview rate for network output is one every val frames: 20 by default, 30 in bind
			// sync mode, 2 when mShowMcnet is set. With val=20, frame 40 draws and frames 41 to 59
			// skip.
			int val = 20;
			if (this.getSyncPlayMode() == sync.TSyncPlayMode.emSyncPlayBind) {
				val = 30;
			}
			if (mShowMcnet) {
				val = 2;
			}
			if (mFrameNo - mLastDraw2FrameNo < val)// 每隔val帧输出一张图
				draw2 = false;
			else
				mLastDraw2FrameNo = mFrameNo;
		} else {
			// For DVI, a preview is drawn only on a screenshot request. Setting 2 makes one
			// request yield exactly one preview.
			draw2 = msg_screenshot == 1;
			if (draw2)
				msg_screenshot = 2;// 截图完成
		}
		if (draw2) { // 绘制预览图
			mIsDrawPreview = true;
			BeginFrame2();
			// BeginFrame2 and EndFrame2 still run when black, so the preview frame is always
			// closed.
			if (!isBlack()) {
				synchronized (crBright) {
					float Bright1 = mBright;// 保存
					mBright = 1f;
					if (mMcBoxMgr.isInitOk()) {
						drawMcBox();
					} else if (mYXMgr.isInitOk()) {
						if (mIsShowYXArea == 2) {
							mMcvRender.bindFramebuffer(0);// 切换到屏幕
							drawFBO();
						} else {
							drawYX();
						}
					} else {
						drawFBO();
					}
					mBright = Bright1;
				}
			}
			long tick = sa.GetTickCount();
			// The warning alternates: after 10 s idle, lasttick2b starts a 10 s window in which
			// every preview prints it. Then lasttick2 resets and it stays hidden for 10 s.
			if (tick - lasttick2 > 10000L) {
				if (lasttick2b == 0)
					lasttick2b = tick;
				else if (tick - lasttick2b > 10000L) {
					lasttick2 = tick;
					lasttick2b = 0;
				}
				if (mIsMcNet && !mIsDebug) {
					printState(sa.en2("当前是网口输出预览！流畅显示请设置为DVI输出", "Only for preview, For LCD,change setting to DVI outmode"), 0, 5,
							Color.argb(0xc0, 200, 0, 0), Color.WHITE);
				}
			}
			EndFrame2();
		}
	}

	// 是否正在绘制预览图
	boolean isDrawPreview() {
		return mIsDrawPreview;
	}

	void setDrawPreview(boolean b) {
		mIsDrawPreview = b;
	}

	// 绘制屏幕内容
	private void drawTmpScreen() {
		mTmpScreenRect.setWH(mDrawAllOffset.dx, mDrawAllOffset.dy, mDrawAllOffset.sx * mTmpCanvasWidth,
				mDrawAllOffset.sy * mTmpCanvasHeight);
		// OpenGL坐标系y向上，需要反取一下，否则图像颠倒
		float y1 = mTmpScreenRect.top;
		float y2 = mTmpScreenRect.bottom;
		mTmpScreenRect.top = y2;
		mTmpScreenRect.bottom = y1;
		mMcvRender.drawRect(mFBOTexId, mTmpScreenRect, null, 0);
	}

	// 是否旋转屏幕：false绘制全屏 true绘制部分
	public boolean isRotScreen() {
		if (mIsMotion)// 3D运动
			return true;
		if (mIsPortrait != 0)// 竖屏
			return true;
		// Either a zero angle or rotmode 0 means no 2D rotation.
		return !(mRotParams.angle == 0 || mRotParams.rotmode == 0);// 2D旋转
	}

	float m_du;
	TGtRect mTmpSuv, mTmpSuv1;

	void setRotDu(float f) {
		m_du = f;
		if (McBoxMgr.mcboxtype == 8) {
			g.getMcBoxMgr().setRotdu(m_du);
		}
	}

	/**
	 * Draws the YX layout. It may render through mFBO3 and mFBO2, and always ends bound to the
	 * screen.
	 */
	private void drawYX() {
		if (isBlack()) {
			GlWrapper.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GlWrapper.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			return;
		}
		if (mYXMgr.isInitOk() && mYXMgr.mLedSet.black0) {
			m_rt1.set(0, 0, 1, 1);
			this.getMcvRender().drawColor(m_rt1, Color.BLACK);
		}
		boolean drawrot = false;

		if (mYXMgr.isInitOk()) {
			if (mYXMgr.isUsePutBuffer()) {// 使用putbuffer
				// With rotation, the full frame is drawn into mFBO3 first, then the area triangles
				// map it into mFBO2.
				if (mFBO3TexId != 0 && this.isRotScreen()) {// 有白平衡部分
					mMcvRender.bindFramebuffer(mFBO3);
					// 附着纹理
					mMcvRender.bindFramebufferTex(mFBO3TexId);
					mMcvRender.setCanvasSize(mTmpCanvasWidth3, mTmpCanvasHeight3);
					if (isDebug()) {
						GlWrapper.glClearColor(0.0f, 0.5f, 0.0f, 1.0f);
					} else {
						GlWrapper.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
					}
					// 再清除原有缓存
					GlWrapper.glClear(GL10.GL_COLOR_BUFFER_BIT);
					drawFBO();// 绘制白平衡背景
					mMcvRender.bindFramebuffer(mFBO2);// 只有白平衡或灯屏旋转 mFBO2TexId才会旋转
					// 附着纹理
					mMcvRender.bindFramebufferTex(mFBO2TexId);
					mMcvRender.setCanvasSize(mTmpCanvasWidth2, mTmpCanvasHeight2);
					if (isDebug()) {
						GlWrapper.glClearColor(0.0f, 0.5f, 0.0f, 1.0f);
					} else {
						GlWrapper.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
					}
					// 再清除原有缓存
					GlWrapper.glClear(GL10.GL_COLOR_BUFFER_BIT);
					mInTmpDraw = false;
					getMcvRender().drawTrangleList(mFBO3TexId, mYXMgr.getAreaBuffer(), mYXMgr.getAreaVbo(),
							mYXMgr.getAreaTrangleCount(), mTmpCanvasWidth2, mTmpCanvasHeight2, 0, mYXMgr.mLedSet.anx);
					// 绘制区域四边形
					getMcvRender().drawQBuffer(mFBO3TexId, mYXMgr.getAreaQBuffer(), mTmpCanvasWidth2, mTmpCanvasHeight2,
							0, mYXMgr.mLedSet.anx, null);
				} else {// 无白平衡部分 绘制到mFBO2即可
					mMcvRender.bindFramebuffer(mFBO2);
					// 附着纹理
					mMcvRender.bindFramebufferTex(mFBO2TexId);
					mMcvRender.setCanvasSize(mTmpCanvasWidth2, mTmpCanvasHeight2);
					if (isDebug()) {
						GlWrapper.glClearColor(0.0f, 0.5f, 0.0f, 1.0f);
					} else {
						GlWrapper.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
					}
					// 再清除原有缓存
					GlWrapper.glClear(GL10.GL_COLOR_BUFFER_BIT);
					mInTmpDraw = false;
					TGtRect rt2 = null;
					if (mMcBoxType == 8) {
						rt2 = mTmpSuv1;
						float m3_du = m_du;
						rt2.setWH(0, 0, 1, 1);
						// Only the fractional part of m_du shifts the texture. For example,
						// m_du=2.35 gives a 0.35 horizontal offset.
						rt2.move(m3_du - (int) m3_du, 0);
					}
					getMcvRender().drawTrangleList(mFBOTexId, mYXMgr.getAreaBuffer(), mYXMgr.getAreaVbo(),
							mYXMgr.getAreaTrangleCount(), mTmpCanvasWidth2, mTmpCanvasHeight2, 0, mYXMgr.mLedSet.anx, rt2);
					// 绘制区域四边形
					getMcvRender().drawQBuffer(mFBOTexId, mYXMgr.getAreaQBuffer(), mTmpCanvasWidth2, mTmpCanvasHeight2,
							0, mYXMgr.mLedSet.anx, rt2);
				}
			} else if (mMcBoxType == 8 && mFBO2TexId > 0) {// 非 putbuffer
				mMcvRender.bindFramebuffer(mFBO2);
				// 附着纹理
				mMcvRender.bindFramebufferTex(mFBO2TexId);
				mMcvRender.setCanvasSize(mTmpCanvasWidth2, mTmpCanvasHeight2);
				if (isDebug()) {
					GlWrapper.glClearColor(0.0f, 0.5f, 0.0f, 1.0f);
				} else {
					GlWrapper.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				}
				// 再清除原有缓存
				GlWrapper.glClear(GL10.GL_COLOR_BUFFER_BIT);
				mInTmpDraw = false;
				m_rt1.set(0, 0, mTmpCanvasWidth2, mTmpCanvasHeight2);
				// Advances 0.001 per frame, so the offset repeats every 1000 frames.
				m_du += 0.001f;
				float m3_du = m_du;
				getMcvRender().drawRect(mFBOTexId, m_rt1, null, 0, m3_du - (int) m3_du, 0);
				drawrot = true;
			}

		}

		mMcvRender.bindFramebuffer(0);// 切换到屏幕
		if (mYXMgr.isInitOk()) {
			if (isDebug())
				GlWrapper.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);// 边框区域颜色
			else
				GlWrapper.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);// 边框区域颜色
		} else
			GlWrapper.glClearColor(mBackColor.r(), mBackColor.g(), mBackColor.b(), 1.0f);// 边框区域颜色
		GlWrapper.glClear(GL10.GL_COLOR_BUFFER_BIT);
		mMcvRender.setCanvasSize(mCanvasWidth, mCanvasHeight);

		mInTmpDraw = false;

		if (mYXMgr.isInitOk()) {
			int texid;
			if (mYXMgr.isUsePutBuffer() || drawrot) {
				if (mIsShowYXArea == 1) {// 显示区域颜色
					TGtRect rt = new TGtRect();
					rt.setWH(0, 0, mTmpCanvasWidth2, mTmpCanvasHeight2);
					TGtRect suv = new TGtRect();
					// top=1 and bottom=0 flip the texture vertically.
					suv.set(0, 1, 1, 0);
					// The wrap mode is disabled only for this one draw and must be re-enabled
					// right after.
					mIsDisableWrapMode = true;
					getMcvRender().drawRect(mFBO2TexId, rt, suv, 0);
					mIsDisableWrapMode = false;
					// texid 0 skips the panel background below.
					texid = 0;// 不需要使用灯屏背景
				} else {
					texid = mFBO2TexId;
				}
			} else {
				texid = mFBOTexId;
			}
			if (texid > 0) {// 绘制灯屏背景
				this.getMcvRender().drawTrangleList(texid, mYXMgr.getCardBuffer(), mYXMgr.getCardVBO(),
						mYXMgr.getCardTrangleCount(), mCanvasWidth, mCanvasHeight, 0, 1.5f);
				YXBoardInfo.YXBoard bd;
				for (int i = 0; i < mYXMgr.mBoardInfo.boardinfo.size(); i++) {
					bd = mYXMgr.mBoardInfo.boardinfo.get(i);
					if (bd.ppmode == 1) {// 画布方式
						bd = mYXMgr.mBoardInfo.boardinfo.get(i);
						this.getMcvRender().drawTrangleListPP(texid, bd.pptexid, bd.ppwidth, bd.ppheight, bd.ppbuf, 0,
								bd.ppTrangleCount, mCanvasWidth, mCanvasHeight, 0, 0);
					}
				}
			}
			if (mYXMgr.mIsDebugBoard) {
				if (mYXMgr.mDebugBoardData.isNeedRefreshCardBuf) {
					// The flag is cleared first, so the card buffer is rebuilt once per request.
					mYXMgr.mDebugBoardData.isNeedRefreshCardBuf = false;
					mYXMgr.initCardBuf();
				}
				this.getMcvRender().drawTrangleListColor(mYXMgr.mDebugBoardData.color, mYXMgr.getDebugBuffer(),
						mYXMgr.getDebugTrangleCount(), mCanvasWidth, mCanvasHeight, 1.5f);
			}
		}

	}

	// 显示图像数据
	private void drawFBO() {
		if (isBlack()) {
			GlWrapper.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GlWrapper.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			return;
		}

		GlWrapper.glClearColor(mBackColor.r(), mBackColor.g(), mBackColor.b(), 1.0f);
		GlWrapper.glClear(GL10.GL_COLOR_BUFFER_BIT);

		mMcvRender.setCanvasSize(mCanvasWidth, mCanvasHeight);
		mInTmpDraw = false;

		if (mIsOutStepInfo) {
			mTmpSuv.set(0, 1, 1, 0);
			mTmpRect.set(0, 0, mTmpCanvasWidth, mTmpCanvasHeight);
			drawOutStepLine(mFBOTexId, mTmpRect, mTmpSuv, mOutStepNum, mOutWrapNum);
			return;
		}

		if (mIsMotion) {// 3D运动
			if (isMX1()) {
				// The column mesh is built lazily, only once.
				if (mMcvRender.m_drawCol == null)
					mMcvRender.initDrawCol(mMotionPara.col, (float) mMotionPara.colwidth / mTmpCanvasWidth, 1f / mMotionPara.col,
							mMotionPara.colwidth, mMotionPara.colheight);
				mTmpScreenRect.setWH(0, 0, mMotionPara.colheight, mMotionPara.col);
				// dt is the phase within one cycle, from 0 to 1. For tick=12345 and duration=1000,
				// dt=0.345. A zero duration falls back to 1000 ms to avoid dividing by zero.
				long tick = sa.GetTickCount() % 100000000;
				float dt;
				int duration = mMotionPara.duration;
				if (duration == 0)
					duration = 1000;// 1s
				dt = tick % duration;
				dt /= duration;
				this.mMcvRender.drawCol(mFBOTexId, mTmpScreenRect, null, 0, dt);
				return;
			} else {
				if (this.getMotionInfo(mMotionInfo)) {
					float angle = mMotionInfo.angle;
					// The negative y scale flips the image to match the GL y-up axis.
					this.mMcvRender.drawRST(mFBOTexId, mTmpCanvasWidth, mTmpCanvasHeight, 0, angle, mTmpCanvasWidth
							/ this.mDrawAllOffset.sx, -mTmpCanvasHeight / this.mDrawAllOffset.sy, mMotionInfo.x0, mMotionInfo.y0,
							mMotionInfo.outx0, mMotionInfo.outy0, mTmpScreenQuad.getPoint());
					return;
				}
				// On failure with 2D rotation set, control falls through to the portrait and
				// rotation branches below.
				sa.ps("get mf fail!!!");
				// 失败
				if (mRotParams.rotmode == 0 || mRotParams.angle == 0) {
					// 绘制全屏
					drawTmpScreen();
					return;
				}
			}
		}
		if (mIsPortrait != 0) {
			if (mIsPortrait == 1) {// 左旋转
				// The quad is right-aligned with width and height swapped, then shifted left by
				// mCanvasWidthAdd to center it and by mOutOffsetX for output.
				float xsub = -mCanvasWidthAdd + mOutOffsetX;
				mTmpScreenQuad.set(mCanvasWidth - mTmpCanvasHeight, 0, mCanvasWidth - mTmpCanvasHeight, mTmpCanvasWidth,
						mCanvasWidth, mTmpCanvasWidth, mCanvasWidth, 0);
				mTmpScreenQuad.move(xsub, 0);
			} else if (mIsPortrait == 2) {// 右旋转
				float xsub = -mCanvasWidthAdd + mOutOffsetX;
				mTmpScreenQuad.set(mCanvasWidth, mTmpCanvasWidth, mCanvasWidth, 0, mCanvasWidth - mTmpCanvasHeight, 0,
						mCanvasWidth - mTmpCanvasHeight, mTmpCanvasWidth);
				mTmpScreenQuad.move(xsub, 0);
			} else {
				mTmpScreenQuad.move(mOutOffsetX, 0f);
			}
			mMcvRender.drawQuad(mFBOTexId, mTmpCanvasWidth, mTmpCanvasHeight, mTmpScreenQuad.getPoint(), null, 0, 1, null);
			return;
		} else if (mRotParams.angle == 0 || mRotParams.rotmode == 0) {// 无2D旋转
			// Without rotation, control falls through to the full-screen draw unless the edit app
			// asks for the zoomed rect.
			if (g.isInEditApp() && mIsZoomOutRect) {
				drawFBOZoom();
				return;
			}
		} else {// 2D旋转
			float dts = mOutOffsetX;
			mMcvRender.drawRST(mFBOTexId, mTmpCanvasWidth, mTmpCanvasHeight, 0, mRotParams.angle, mTmpCanvasWidth
					/ mDrawAllOffset.sx, -mTmpCanvasHeight / mDrawAllOffset.sy, mRotParams.x0, mRotParams.y0, mRotParams.ledx0
					+ dts, mRotParams.ledy0, mTmpScreenQuad.getPoint());
			return;
		}

		// 绘制全屏
		// 调整显示的尺寸：整数倍或撑屏
		mTmpScreenRect.setWH(mDrawAllOffset.dx, mDrawAllOffset.dy, mDrawAllOffset.sx * mTmpCanvasWidth,
				mDrawAllOffset.sy * mTmpCanvasHeight);
		// OpenGL坐标系y向上，需要反取一下，否则图像颠倒
		float y1 = mTmpScreenRect.top;
		float y2 = mTmpScreenRect.bottom;
		mTmpScreenRect.top = y2;
		mTmpScreenRect.bottom = y1;

		// dvi_xsub
		mTmpScreenRect.move(mOutOffsetX, 0f);

		// Disabled only around these draws and restored after.
		mIsDisableWrapMode = true;
		if (mYXMgr.getScreenTrans() == 0) {
			mMcvRender.drawRect(mFBOTexId, mTmpScreenRect, null, 0);
		} else {
			mTmpSuv.set(0, 0, 1, 1);
			TGtRect suv = mTmpSuv;
			mMcvRender.drawRect(mFBOTexId, mTmpScreenRect, suv, 0);
		}
		mIsDisableWrapMode = false;
	}

}

package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.media.Image;
import android.os.Build;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_NEAREST;
import static android.opengl.GLES20.GL_REPEAT;
import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;

public class McvPlayer implements UDPHelper.IUDPRecvFunc {
	//context for mcv play
	private static IMcSvrActivity mcsvr;                        //app instance
	/**
	 * Static request flags shared by all instances. They are set by the screenshot calls and
	 * cleared by the cut callbacks.
	 */
	public static int msg_mcvshot = 0;
	public static int msg_screenshot = 0;
	
	
	//hardware init
	private static SurfaceView mSurfaceView;
	private static boolean mIsSurfaceOk = false;
	private boolean mIsInitEglCanvas,mIsInitEgl;

	
	
	//EGL context for opengl
	private EglHelper mEglHelper;
	
	//canvas for MediaProject cut screen
	private EglCanvas mEglCanvas;
	
	//render for draw blend
	private EglRender mMcvRender;

	private McCast mMcCast;

	public static McBoxMgr mMcBoxMgr = new McBoxMgr();         //syncbox devices

	private int mCanvasWidth;
	private int mCanvasHeight;
	private int mCanvasBorder;
	private float mCanvasOffsetX;

	private int mTmpCanvasWidth;                //for usesyncbox : frame buffer
	private int mTmpCanvasHeight;
	private int mFBOTexId;
	private int mFBO2, mFBO3;
	private int mFBO2TexId;
	private int mFBO3TexId;

	private int mTmpCanvasWidth2;
	private int mTmpCanvasHeight2;
	private int mTmpCanvasWidth3;
	private int mTmpCanvasHeight3;
	private boolean mIsDrawAll;                  //true for onboard draw use egl

	SurfaceState mSurfaceState;                 //current surface state. 表面状态

	private TxtTexture mDefaultTxt, mStateTxt;		    // for printtxt.
	private int mMcBoxType;                        //from syncbox
	public YXMgr mYXMgr;
	private long mPutNo;
	private long mCutNo;
	private long mPutFrameNo;
	private TexPool mTexPool;
	private boolean mIsMcNet;           		//netmode. if false,it is local mode
	private boolean mIsStopPlayer;              //playmp is stop;

	private long mFrameNo;                      //for count out frame
	private LedSet.TLedSet m_ledset;
	public boolean mIsStepSend;
	private String cert1;
	private String cert2;
	String checkfile1;
	private LedSet.TSyncBoxSet mBoxSet;

	private McvCanvas mMcvCanvas;
	McvPlayerListender mMcvPlayerListender;
    
    int cutcount;
	ByteBuffer m_cutbuf;
	private SyncBuf mSyncBuf1;
	private SyncBuf mSyncBuf2;
	private Object crMcnetCut;                  //notified when cut count reaches put count
    
    ShotThread mShotThread;
	ScreenShotListender mScreenShotListender;

	private int mDrawThreadId;
	private float fps;
	private float mefps;
	private int mDebug1;
	private int mDebug2;

	class TMcCastObj {
		long FrameNo;
		int index;
	}

	/**
	 * Runs once, from checkEgl, right after the first initGL succeeds, so the EGL context is
	 * current for the GL calls below.
	 */
	void initDraw() {
        sa.ps("init draw");

        mMcvRender.initRender();
        mMcvRender.setCanvasSize(mCanvasWidth, mCanvasHeight);

        //create pass1 render.
        if( mIsDrawAll )
        {
            initFBO1();

			if (mYXMgr.isInitOk()) {
				//create fbo2 for syncbox buffer
				int[] tmp_fbo = new int[1];
				GlWrapper.glGenFramebuffers(1, tmp_fbo, 0);
				mFBO2 = tmp_fbo[0];    //for rot90,
				mFBO2TexId = g.getEglHelper().createTextureId();

				if( mYXMgr.isUsePutBuffer() ) {
				    //use copy screen buffer to pdata
                    mTmpCanvasWidth2 = (mYXMgr.getPutRight() == 0) ? mCanvasWidth : mYXMgr.getPutRight();
                    mTmpCanvasHeight2 = (mYXMgr.getPutBottom() == 0) ? mCanvasHeight : mYXMgr.getPutBottom();
                    sa.ps("d9: t2=%dx%d", mTmpCanvasWidth, mTmpCanvasHeight);
                    GlWrapper.glBindTexture(GL_TEXTURE_2D, mFBO2TexId);
                    GlWrapper.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA,
                            mTmpCanvasWidth2, mTmpCanvasHeight2, 0, GL_RGBA,
                            GL_UNSIGNED_BYTE, null);
                    // zmode 2 uses nearest filtering so source pixels are not blended when scaled.
                    if (mYXMgr.mLedSet.zmode == 2) {
                        GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
                        GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
                    } else {
                        GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
                        GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
                    }
                    GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S,GL_CLAMP_TO_EDGE);
                    GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T,GL_CLAMP_TO_EDGE);

                    //for surface to fbo
                    if( isRotScreen() ){
                        int[] tmp_fbo33 = new int[1];
                        GlWrapper.glGenFramebuffers(1, tmp_fbo33, 0);
                        mFBO3 = tmp_fbo33[0];    //for rot90,
                        mFBO3TexId = g.getEglHelper().createTextureId();

                        mTmpCanvasWidth3 = mCanvasWidth;
                        mTmpCanvasHeight3 = mCanvasHeight;

						GlWrapper.glBindTexture(GL_TEXTURE_2D, mFBO3TexId);
						GlWrapper.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA,
								mTmpCanvasWidth3, mTmpCanvasHeight3, 0, GL_RGBA,
								GL_UNSIGNED_BYTE, null);
						GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
						GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
						GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S,GL_CLAMP_TO_EDGE);
						GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T,GL_CLAMP_TO_EDGE);

                    }
                }
                else if (mMcBoxType == 8) {
                    mTmpCanvasWidth2 = mTmpCanvasWidth;
                    mTmpCanvasHeight2 = mTmpCanvasHeight;
					GlWrapper.glBindTexture(GL_TEXTURE_2D, mFBO2TexId);
					GlWrapper.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA,
							mTmpCanvasWidth2, mTmpCanvasHeight2, 0, GL_RGBA,
							GL_UNSIGNED_BYTE, null);
					GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
					GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
					GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
					GlWrapper.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);

				}


				//create pbo buffer
                if( mTmpCanvasHeight3 > 0 )
				{
                    mYXMgr.initBuf( mTmpCanvasWidth3,mTmpCanvasHeight3, 3);
                }
                else if( mBoxSet != null && mBoxSet.isuseOff2 == true ) {
                    //use pbo to read backbuf to ledbuffer for Frm2syncbox
                    mYXMgr.mLedSet.arealeft = 0;
                    mYXMgr.mLedSet.areatop = 0;
                    mYXMgr.initBuf( (int)mBoxSet.width,(int)mBoxSet.height,4);
                }
                else {
                    mYXMgr.initBuf( m_ledset.AllLedWidth,m_ledset.AllLedHeight,1);
                }
			}
		}

        mMcvCanvas = new McvCanvas();
        mMcvCanvas.setBorderOffsetX(mCanvasOffsetX);

		if( mMcvPlayerListender != null )
			mMcvPlayerListender.onDrawStart();



		sa.ps("a21 !!!!");
        // Runs after FBO setup, so a failed check only switches later drawing to draw-all. The
        // FBOs already made stay allocated.
        if( !checkDevice() )
        {
            sa.ps("a21a !!!!");
            //no success device,draw all for user.
            mIsDrawAll = true;
            mFBOTexId = 0;
        }

		sa.ps("a21b !!!!");
        // The 40 ms delay applies only in local mode with a sync target.
        if (!isSyncNull() && !mIsMcNet)
            initDelayMs(40);
	}

	//
	void releaseDraw() {
		sa.ps("release draw");

		if( mMcvPlayerListender != null )
			mMcvPlayerListender.onDrawExit();

		if (mMcvCanvas != null) {
			mMcvCanvas.release();
			mMcvCanvas = null;
		}

		freeFBO1();
		// Zero marks an FBO or texture that was never created.
		if (mFBO2 != 0) {
			int[] tmp_rots = new int[1];
			tmp_rots[0] = mFBO2;
			GlWrapper.glDeleteFramebuffers(1, tmp_rots, 0);
		}

		if (mFBO2TexId != 0) {
			g.getEglHelper().freeTexture(mFBO2TexId);
			mFBO2TexId = 0;
		}

		if (mFBO3 != 0) {
			int[] tmp_rots = new int[1];
			tmp_rots[0] = mFBO3;
			GlWrapper.glDeleteFramebuffers(1, tmp_rots, 0);
		}

		if (mFBO3TexId != 0) {
			g.getEglHelper().freeTexture(mFBO3TexId);
			mFBO3TexId = 0;
		}

		mMcBoxMgr.release();
		mMcvRender.releaseRender();
	}

	/**
	 * Returns false only when the device matches (a file named by checkfile1 exists under /data,
	 * or the first four chars of Build.DEVICE pack to the constant) and the cert file at cert1 +
	 * cert2 + "/cert" is missing, unreadable or holds the wrong number. Every other device passes.
	 */
	boolean checkDevice() {
		int cpuudid1;
		String str = Build.DEVICE;
		boolean ret = McFileUtils.IsExists("/data/" + checkfile1);
		cpuudid1 = 0;
		// Each of the first four chars goes into one byte of an int. Names shorter than four chars
		// leave 0, which never matches.
		if (str.length() >= 4) {
			cpuudid1 = (str.charAt(0) << 24) | (str.charAt(1) << 16)
					|  (str.charAt(2) << 8) | (str.charAt(3) << 0);
		}

		if (ret || cpuudid1 == 0x6134302D) {
			String fname = cert1 + cert2 + "/cert";
			if (!McFileUtils.IsExists(fname)) {
				return false;
			}

			byte[] cbuf = McFileUtils.loadFileToBuf(fname);
			if (cbuf == null) {
				return false;
			}

			// The file must hold plain decimal text, or parseInt throws NumberFormatException out
			// of initDraw. Example: MAC low 16 bits 0x0003 needs "9". Above 46340 the int product
			// wraps, so the file must hold the wrapped value.
			int kk1 = Integer.parseInt(new String(cbuf));
			int kk2 = (int)(mcsvr.getMac() & 0xffffL);
			if (kk1 != kk2 * kk2) {
				return false;
			}
		}

		return true;
	}

	//screen cut callback
	void onCutScreen(Image imgshot) {
		if (mIsStopPlayer) {
			sa.ps("d9:found stop player. cc");
			if (mIsMcNet) {
				if (mSyncBuf1 != null) {
					mSyncBuf1.reset();
				}
			}
			imgshot.close();
			return;
		}

		if (isSyncNull()) {
			onCutScreenSelf(imgshot);
		} else {
			onCutScreenSync(imgshot);
		}
	}

	private void onCutScreenSync(Image imgshot) {
		if (imgshot == null) {
			return;
		}
		// Read once, so the odd/even test below uses one value for the whole frame.
		long putFrameNo = mPutFrameNo;
		cutcount++;
		sa.GetTickCount();
		int width = imgshot.getWidth();
		int height = imgshot.getHeight();
		Image.Plane[] planes = imgshot.getPlanes();
		ByteBuffer buffer = planes[0].getBuffer();
		int pixelStride = planes[0].getPixelStride();
		int rowStride = planes[0].getRowStride();

		if (!mIsMcNet && msg_screenshot == 0) {
			imgshot.close();
			return;
		}

		int limit = buffer.limit();
		// m_cutbuf only grows. The plane's limit includes row padding. Example: 1080 rows at
		// rowStride 7744 give 8,363,520 bytes, more than the 8,294,400 bytes of a packed 1920x1080
		// RGBA buffer.
		if (m_cutbuf == null || m_cutbuf.limit() < limit) {
			m_cutbuf = ByteBuffer.allocateDirect(limit);
		}

		long castFrameNo;
		if (mIsMcNet) {
			// Every beginTakeBuf is paired with endTakeBuf, including on the stop path, before
			// returning.
			TMcCastObj obj = (TMcCastObj) mSyncBuf1.beginTakeBuf();
			if (mIsStopPlayer) {
				mSyncBuf1.endTakeBuf();
				mSyncBuf1.reset();
				imgshot.close();
				sa.ps("found mp is stoping 1 !!!!!!");
				return;
			}
			castFrameNo = obj.FrameNo;
		} else {
			castFrameNo = 0;
		}

		//step send: skip odd frames
		if (mIsStepSend && putFrameNo % 2 != 0) {
			imgshot.close();
		} else {
			sa.GetTickCount();
			buffer.remaining();
			buffer.get(m_cutbuf.array(), 0, limit);
			sa.GetTickCount();
			imgshot.close();
		}

		if (mIsMcNet) {
			mSyncBuf1.endTakeBuf();
			mCutNo++;
			// Wakes whoever waits on crMcnetCut once the cut count catches up with the put count.
			if (mCutNo >= mPutNo && !isSyncNull()) {
				synchronized (crMcnetCut) {
					crMcnetCut.notify();
				}
			}
		}

		// A screenshot request is used once. The flag is cleared before dispatch, and msg_mcvshot
		// sends it to putMcvShot instead of the shot thread.
		if (msg_screenshot != 0) {
			msg_screenshot = 0;
			if (msg_mcvshot == 1) {
				msg_mcvshot = 0;
				// Width is rowStride / pixelStride, the padded row length in pixels. Example: 7744
				// / 4 = 1936.
				putMcvShot(m_cutbuf, rowStride / pixelStride, height);
			} else if (mShotThread != null) {
				mShotThread.putScreenShot(m_cutbuf, rowStride / pixelStride, height);
			}
		}

		if (mIsMcNet) {
			sa.GetTickCount();
			TMcCastObj obj = (TMcCastObj) mSyncBuf2.beginPutBuf();
			if (mIsStopPlayer) {
				mSyncBuf2.endPutBuf();
				mSyncBuf2.reset();
				sa.ps("found mp is stoping !!!!!!");
				return;
			}
			obj.FrameNo = castFrameNo;
			// The visible width (image width minus border) and the padded row length are passed
			// separately.
			mMcCast.cutscreen(m_cutbuf, width - mCanvasBorder, height, rowStride / pixelStride, obj.index,
					(int) mFrameNo, 0);
			sa.GetTickCount();
			mSyncBuf2.endPutBuf();
		}
	}

	/**
	 * Local-mode path. Step send tests mFrameNo, no cut counter is kept, and copies slower than 30
	 * ms are logged.
	 */
	private void onCutScreenSelf(Image imgshot) {
		if (imgshot == null) {
			return;
		}
		cutcount++;
		int width = imgshot.getWidth();
		int height = imgshot.getHeight();
		Image.Plane[] planes = imgshot.getPlanes();
		ByteBuffer buffer = planes[0].getBuffer();
		int pixelStride = planes[0].getPixelStride();
		int rowStride = planes[0].getRowStride();
		long castFrameNo = 0;

		// In local mode with no screenshot pending, nothing is copied.
		if (!mIsMcNet && msg_screenshot == 0) {
			imgshot.close();
		} else {
			int limit = buffer.limit();
			if (m_cutbuf == null || m_cutbuf.limit() < limit) {
				m_cutbuf = ByteBuffer.allocateDirect(limit);
			}

			if (mIsMcNet) {
				TMcCastObj obj = (TMcCastObj) mSyncBuf1.beginTakeBuf();
				if (mIsStopPlayer) {
					mSyncBuf1.endTakeBuf();
					imgshot.close();
					sa.ps("found mp is stoping 1b !!!!!!");
					mSyncBuf1.reset();
					return;
				}
				castFrameNo = obj.FrameNo;
			} else {
				castFrameNo = 0;
			}

			//step send: skip odd frames
			if (mIsStepSend && mFrameNo % 2 != 0) {
				imgshot.close();
			} else {
				long startTick = sa.GetTickCount();
				buffer.get(m_cutbuf.array(), 0, limit);
				long copyTime = sa.GetTickCount() - startTick;
				if (copyTime > 30) {
					sa.ps("copy time: " + copyTime);
				}
				imgshot.close();
			}

			if (mIsMcNet) {
				mSyncBuf1.endTakeBuf();
			}

			if (msg_screenshot != 0) {
				msg_screenshot = 0;
				if (msg_mcvshot == 1) {
					msg_mcvshot = 0;
					putMcvShot(m_cutbuf, rowStride / pixelStride, height);
				} else if (mShotThread != null) {
					mShotThread.putScreenShot(m_cutbuf, rowStride / pixelStride, height);
				}
			}
		}

		if (mIsMcNet) {
			TMcCastObj obj = (TMcCastObj) mSyncBuf2.beginPutBuf();
			if (mIsStopPlayer) {
				mSyncBuf2.endPutBuf();
				mSyncBuf2.reset();
				sa.ps("found mp is stoping b!!!!!!");
				return;
			}
			obj.FrameNo = castFrameNo;
			long startTick = sa.GetTickCount();
			mMcCast.cutscreen(m_cutbuf, width - mCanvasBorder, height, rowStride / pixelStride, obj.index,
					(int) mFrameNo, 0);
			sa.ps("cut time out: " + (sa.GetTickCount() - startTick));
			mSyncBuf2.endPutBuf();
		}
	}

	public void doScreenShot() {
		doScreenShot(0, 0);
	}

	/**
	 * The first call creates and starts the shot thread. Later calls re-arm only while checkShot()
	 * is false, otherwise the request is dropped. Output 0x0 is passed through as given.
	 */
	public void doScreenShot(int mShotOutWidth, int mShotOutHeight) {
		sa.GetTickCount();
		if (mShotThread == null) {
			mShotThread = new ShotThread();
			mShotThread.setShotListener(new ShotThread.ShotListener() {
				@Override
				public void onScreenShotEnd(ByteArrayOutputStream shotStream, int width, int height) {
					mcsvr.onScreenShotEnd(shotStream, width, height);
				}

				@Override
				public boolean onCutShotBmp(Bitmap shotBmp) {
					if (mScreenShotListender != null) {
						return mScreenShotListender.onCutShotBmp(shotBmp);
					}
					return false;
				}
			});
			mShotThread.mShotOutWidth = mShotOutWidth;
			mShotThread.mShotOutHeight = mShotOutHeight;
			mShotThread.start();
			// Set after start(), so the cut callback already sees a non-null mShotThread.
			msg_screenshot = 1;
		} else if (!mShotThread.checkShot()) {
			mShotThread.mShotOutWidth = mShotOutWidth;
			mShotThread.mShotOutHeight = mShotOutHeight;
			msg_screenshot = 1;
		}
	}

	public ScreenShotListender getScreenShotListender() {
		return mScreenShotListender;
	}

	public void setScreenShotListender(ScreenShotListender mScreenShotListender) {
		this.mScreenShotListender = mScreenShotListender;
	}

	/**
	 * argb needs at least imgw * imgh * 4 bytes. Its position is reset to 0 on the other thread,
	 * so the caller must leave it alone until the PNG is written.
	 */
	void doScreenshotPng(ByteBuffer argb, int imgw, int imgh, String pngfile) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = Bitmap.createBitmap(imgw, imgh, Bitmap.Config.ARGB_8888);
				if (bitmap != null) {
					((Buffer) argb).position(0);
					bitmap.copyPixelsFromBuffer(argb);
					BmpUtils.savePng(bitmap, pngfile);
					bitmap.recycle();
				}
			}
		}).start();
	}

	/**
	 * Returns 0 when both surfaces are ready, -1 when not yet, -2 when initGL fails, and -3 when
	 * the canvas size is unset. Net mode binds GL to the capture canvas first and adds the screen
	 * as the second surface. Local mode does the reverse.
	 */
	int checkEgl() {
		if( mIsInitEgl && mIsInitEglCanvas)
			return 0;

		if( mCanvasWidth <= 0 || mCanvasHeight <= 0)
			return -3;

		//step 1. check screen cut
		if (!mEglCanvas.isInit()) {
			mEglCanvas.setEglCanvasListener(new EglCanvas.EglCanvasListener() {
				@Override
				public void onImageAvailable(Image imgshot) {
					onCutScreen(imgshot);
				}
			});
			// RGBA at 4 bytes per pixel. Example: 1920x1080 gives 8,294,400 bytes. The cut
			// callbacks grow it if a plane is larger.
			m_cutbuf  = ByteBuffer.allocateDirect(mCanvasWidth * mCanvasHeight * 4);
			mEglCanvas.init(mCanvasWidth, mCanvasHeight);
		}

		// No capture surface yet, so the caller retries later.
		if( mEglCanvas.getSurface() == null ) {
			return -1;
		}

		//step 2. check egl for screen.
		if (!mIsInitEglCanvas) {
			if (mIsMcNet) {
				if( !mEglHelper.initGL(mEglCanvas.getSurface() ) ){
					System.out.println("Init Draw Failed !!");
					return -2;
				}
				mIsInitEglCanvas = true;
				initDraw();
			} else if (mIsInitEgl) {
				mEglHelper.setSurface2(mEglCanvas.getSurface());
				mIsInitEglCanvas = true;
			}
		}

		//step 3: check render surface. for local play
		if( !mIsInitEgl && mIsSurfaceOk) {
			if (!mIsMcNet) {
				if( !mEglHelper.initGL(mSurfaceView.getHolder().getSurface() ) ){
					System.out.println("Init Draw Failed !!");
					return -2;
				}
				mIsInitEgl = true;
				initDraw();
			}
			else if (mIsInitEglCanvas) {
				mEglHelper.setSurface2(mSurfaceView.getHolder().getSurface());
				mIsInitEgl = true;
			}
		}

		//step 4:
		if (mIsInitEgl && mIsInitEglCanvas) {
			sa.dbg("initgl ok ~~~~~~~~~~~~");
			mSurfaceState = SurfaceState.surfaceOk;
			return 0;
		}

		return -1;
	}

	public int getLoadThreadId() {
		if( mTexPool == null )
			return 0;
		return mTexPool.getLoadThreadId();
	}

	public int getDrawThreadId() {
		return this.mDrawThreadId;
	}

	public TexPool getTexPool() {
		return mTexPool;
	}

	public float getFps() {
		return fps;
	}

	public float getNetFps() {
		if( mMcCast == null || !McCast.isInitOk() )
			return 0;

		return mMcCast.getsendfps();
	}

	public float getMeFps() {
		return mefps;
	}

	public void setMefps(float mefps) {
		this.mefps = mefps;
	}

	public void printTxt(String txt) {
		printTxt(txt,0.0f,4.0f);
	}

    public void setMaxFps(float fps) {
        if( mMcCast !=null )
        {
            sa.ps("d9:set maxf  "+fps);
            // Pushes the rate only when it differs from the current one.
            if( mMcCast.getsendfps() != fps)
                mMcCast.setsendfps(fps);
        }
    }

	public int getDebugValue1() {
		return mDebug1;
	}

	public void setDebugValue1(int val) {
		mDebug1 = val;
	}

	public int getDebugValue2() {
		return mDebug2;
	}

	public void setDebugValue2(int val) {
		mDebug2 = val;
	}

	public void printTxt(String txt, float x, float y) {
		mDefaultTxt.setTxt(txt);
		mDefaultTxt.updateTexture();
		mMcvRender.drawTex(mDefaultTxt.getTextureId(), x, y, mDefaultTxt.getOutWidth(), mDefaultTxt.getOutHeight(), 1);
	}

	public void printState(String txt, float x, float y) {
		mStateTxt.setTxt(txt);
		mStateTxt.updateTexture();
		mMcvRender.drawTex(mStateTxt.getTextureId(), x, y, mStateTxt.getOutWidth(), mStateTxt.getOutHeight(), 1);
	}

	public interface McvPlayerListender {

		/**
		 * 启动渲染，添加渲染事件
		 */
		public void onDrawStart();

		public void onDrawExit();

		public void onDrawFrameEnd();

	}

	public interface ScreenShotListender {

		public boolean onCutShotBmp(Bitmap mShotBmp);

	}

	enum SurfaceState {    //for egl surface state
		surfaceNull, surfaceCreated, surfaceNeedReset, surfaceResized, surfaceDestroy, surfaceOk,

	}

}

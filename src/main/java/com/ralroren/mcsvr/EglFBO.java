/*
 * Manages an offscreen GL framebuffer with a colour texture and an optional depth renderbuffer,
 * and points the shared renderer at it. Call initFBO on the draw thread, then wrap drawing in
 * beginFBO and endFBO. beginFBO saves the renderer's framebuffer, texture, canvas size and
 * brightness and sets brightness to 1, and endFBO restores them. Between those two calls the
 * createTexFromFBO variants copy framebuffer pixels into a texture, and some of them draw that
 * copy back through the renderer and copy again. createBmp and savePng read the pixels back.
 * freeFBO deletes the GL objects and sets the size to zero.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EglFBO {

    private int fbowidth = 0;
    private int fboheight = 0;
    int oldfbo;
    int oldfbotex;
    float oldwidth;
    float oldheight;
	private int mFBO = 0;
	private int mFBOTexId = 0;
	private int mRenderBuf = 0;
	private boolean istilex=false;  //是否强制设成重复平铺,这个只是设置值。在之后的initFBO时才会用。
	private boolean istiley=false;
	TGtRect mTmpRect = new TGtRect();
	LedSet.TDrawOffset mFBOOffset = new LedSet.TDrawOffset();

	boolean isInitFBO() {
		return mFBO != 0;
	}

	/**
	 * Only takes effect at the next initFBO, and is ignored there when isMX1 reports true.
	 */
	void setRepeat(boolean tx,boolean ty) {
		istilex = tx;
		istiley = ty;
	}

	void initFBO(int width,int height) {
		initFBO(width, height, false);
	}

	/**
	 * If any step throws, mFBO is reset to 0, so isInitFBO reports false and beginFBO would bind
	 * framebuffer 0.
	 */
	void initFBO(int width,int height,boolean useZBuf) {
		try {
			fbowidth = width;
			fboheight = height;

			int[] ids = new int[1];
			GlWrapper.glGenFramebuffers(1,ids,0);
			mFBO = ids[0];
			mFBOTexId = g.getEglHelper().createTextureId();
			GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D,mFBOTexId);
			// Passing null data only allocates storage of fbowidth × fboheight RGBA bytes; the
			// content is undefined until something is drawn or cleared.
			GlWrapper.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, fbowidth, fboheight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
			GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			if(g.getPlayer().isMX1()) { //不知为啥 mx1下得重复的.
				GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
				GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
			} else {
				GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, istilex ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE);
				GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, istiley ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE);
			}


			if (useZBuf) {
				int[] rbuf = new int[1];
				GlWrapper.glGenRenderbuffers(1, rbuf, 0);
				mRenderBuf = rbuf[0];
				GlWrapper.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mRenderBuf);
				GlWrapper.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, 0x81A5, fbowidth, fboheight);//GLES20.GL_DEPTH_COMPONENT16

				GlWrapper.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
				GlWrapper.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFBO);

				GlWrapper.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, mRenderBuf);
				GlWrapper.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0); //暂时不绑定
			}
			sa.glerr("fb");

			//初始化成功
		} catch(Exception e) {
			e.printStackTrace();
			mFBO = 0;
		}
	}

	void freeFBO() {
		if (mFBO == 0)
			return;
		// A call from another thread is only logged, and the deletes still run.
		if (!g.getPlayer().isInDrawThread()) {
			sa.ps("ERROR! found release not in drawthread!");
		}

		fbowidth = 0;
		fboheight = 0;

		if (mFBOTexId != 0) {
			g.getEglHelper().freeTexture(mFBOTexId);
			mFBOTexId = 0;
		}
		if (mFBO != 0) {
			GlWrapper.glDeleteFramebuffers(1, new int[]{mFBO}, 0);
			mFBO = 0;
		}
		if (mRenderBuf != 0) {
			GlWrapper.glDeleteRenderbuffers(1, new int[]{mRenderBuf}, 0);
			mRenderBuf = 0;
		}
	}

	float oldbright = 1f;
	int oldrenderbuf =0;

	boolean mInFBO = false;
	boolean beginFBO() {
		// A nested beginFBO returns false and leaves the saved outer state untouched; overwriting
		// it would make endFBO restore the wrong target.
		if(mInFBO)
			return false;
		mInFBO = true;
		EglRender r = g.getPlayer().getMcvRender();
		oldfbo = r.getFramebuffer();
		oldwidth = r.getCanvasWidth();
		oldheight = r.getCanvasHeight();
		oldfbotex = r.getFramebufferTexId();
		r.bindFramebuffer(mFBO);
		r.bindFramebufferTex(mFBOTexId);
		r.setCanvasSize(fbowidth,fboheight);
		oldbright = g.getBright();
		g.getPlayer().setBright(1f,false);
		if (mRenderBuf != 0) {
			GlWrapper.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mRenderBuf);
		}
		return true;
	}

	/**
	 * Creates a texture of the framebuffer's size because the copy below writes fbowidth ×
	 * fboheight pixels at offset 0,0.
	 */
	public int createTexFromFBO() {
		if (!mInFBO)
			return 0;
		//先创建1个纹理出来吧...
		return createTexFromFBO(g.getPlayer().getEglHelper().createEmptyTex(fbowidth,fboheight,true));
	}

	/**
	 * texid must already be at least the framebuffer's size. The framebuffer is copied in,
	 * cleared, redrawn from that copy at brightness 1, and copied again, so texid ends up holding
	 * the renderer's output of the first copy; the previous brightness is restored afterwards.
	 */
	public int createTexFromFBO(int texid) {
		if (!mInFBO)
			return 0;
		//这时把fbo中的纹理一直各自复制到自己的纹理里
		GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D,texid);
		GlWrapper.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D,0,0,0,0,0,fbowidth,fboheight);

		float bright = g.getPlayer().getBright();

		g.getPlayer().setBright(1.0F);
		EglRender r = g.getPlayer().getMcvRender();
		clearFBOScreen();
		r.drawRect(texid,null,null,0);

		GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D,texid);
		GlWrapper.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D,0,0,0,0,0,fbowidth,fboheight);

		g.getPlayer().setBright(bright);
		return texid;
	}

	/* 这个只是创建一个FBO中内容的纹理，但是不会在FBO中重新绘制一遍 */
	public int createTexFromFBO_NoInsY(int texid) {
		if (!mInFBO)
			return 0;
		GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D,texid);
		GlWrapper.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D,0,0,0,0,0,fbowidth,fboheight);
		return texid;
	}

	/* 把FBO中内容复制到纹理，清屏后用mTmpRect在FBO中重绘一遍，再复制回纹理 */
	public int createTexFromFBO_InsX(int texid) {
		if (!mInFBO)
			return 0;
		GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D,texid);
		GlWrapper.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D,0,0,0,0,0,fbowidth,fboheight);

		float bright = g.getPlayer().getBright();
		g.getPlayer().setBright(1.0F);
		EglRender r = g.getPlayer().getMcvRender();
		clearFBOScreen();


		// Same sequence as createTexFromFBO(int), except that mTmpRect is passed as the third
		// drawRect argument where that method passes null.
		mTmpRect.set(1.0F,1.0F,0.0F,0.0F);
		r.drawRect(texid,null,mTmpRect,0);
		GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D,texid);
		GlWrapper.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D,0,0,0,0,0,fbowidth,fboheight);

		g.getPlayer().setBright(bright);
		return texid;
	}

	public int createTexFromFBO(int texid,int x,int y,int w,int h,boolean redraw) {
		if (!mInFBO)
			return 0;

		// Clips the region to the framebuffer, for example x=-10, w=50 with width 30 gives x=0,
		// w=40, then w=30. An empty result returns 0 without touching texid.
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (y < 0) {
			h += y;
			y = 0;
		}
		if (x+w > fbowidth)
			w = fbowidth-x;
		if (y+h > fboheight)
			h = fboheight-y;
		if (w <= 0)
			return 0;
		if (h <= 0)
			return 0;

		// A texid of 0 creates a new w × h texture, which the caller then owns.
		if (texid == 0) {
			texid = g.getPlayer().getEglHelper().createEmptyTex(w,h);

		}

		GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D,texid);
		// Converts the top-based y to GL's bottom-left origin, for example fboheight=100, y=10,
		// h=20 gives __y=70.
		int __y = fboheight -(y+h);
		GlWrapper.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D,0,0,0,x,__y,w,h);  //目标位置
		//渲染
		//copy to cropped texture
		if (redraw) {
			float bright = g.getPlayer().getBright();
			g.getPlayer().setBright(1.0F);

			EglRender r = g.getPlayer().getMcvRender();

			mTmpRect.set(x, y, w, h);
			r.drawRect(texid, mTmpRect, null, 0);

			GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D,texid);
			GlWrapper.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D,0,0,0,x,__y,w,h);  //源位置

			g.getPlayer().setBright(bright);
		}
		return texid;
	}

	void clearFBOScreen() {
		clearFBOScreen(0);
	}

	void clearFBOScreen(float alpha) {
		// The renderer's clip is removed before clearing. The default alpha of 0 clears to
		// transparent black, and depth is cleared only when a depth renderbuffer exists.
		g.getPlayer().getMcvRender().setClipRect(null);

		GlWrapper.glClearColor(0.0f,0.0f,0.0f,alpha);
		if (mRenderBuf != 0) {
			GlWrapper.glClearDepthf(1.0f);
			GlWrapper.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
		} else {
			GlWrapper.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		}
	}

	boolean endFBO() {
		if (!mInFBO) {
			return false;
		}
		mInFBO = false;

		EglRender r = g.getPlayer().getMcvRender();
		g.getPlayer().setBright(oldbright);
		r.bindFramebuffer(oldfbo);
		r.bindFramebufferTex(oldfbotex);
		// The saved canvas size was stored as float and is truncated back to int here.
		r.setCanvasSize((int) oldwidth, (int) oldheight);
		GlWrapper.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
		return true;
	}

	int getFBOTexId() {
		return mFBOTexId;
	}

	int getFboWidth() {
		if (mFBO == 0)
			return 0;
		return fbowidth;
	}

	int getFboHeight() {
		if (mFBO == 0)
			return 0;
		return fboheight;
	}

	/**
	 * glReadPixels reads whichever framebuffer is bound, so call this between beginFBO and endFBO.
	 * GL returns the bottom row first, so the bitmap's top row holds the framebuffer's bottom row.
	 */
	Bitmap createBmp() {
		int w = fbowidth;
		int h = fboheight;

		ByteBuffer buffer = ByteBuffer.allocateDirect(w*h*4);
		ByteBuffer pixels = ByteBuffer.allocateDirect(w*h*4);
		pixels.order(ByteOrder.LITTLE_ENDIAN);
		pixels.position(0);
		GlWrapper.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);

		pixels.rewind();

		Bitmap bmp = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(pixels);

		return bmp;
	}

	/**
	 * The bitmap is recycled after saving whatever the result, and the return value is
	 * BmpUtils.savePng's result.
	 */
	boolean savePng(String fn) {
		Bitmap bmp = createBmp();
		if (bmp == null)
			return false;

		boolean ok = BmpUtils.savePng(bmp,fn);
		bmp.recycle();
		return ok;
	}

	boolean isInFBO() {
		return mInFBO;
	}

}

/*
 * Sets up and tears down an EGL display, window surface and rendering context, plus a small
 * pbuffer "load" context that shares objects with the main one, and offers helpers that create,
 * fill, copy, save and free GL textures, cube maps and vertex buffers through GlWrapper. initGL
 * must run first. It picks an RGBA8888/depth16 ES2 config, creates the main surface and context,
 * calls GlWrapper.init with the chosen version, builds the load context and makes the main surface
 * current. A second window surface can be attached with setSurface2 and selected with setCurrent2
 * or setCurrentMain, and mIsCurrentMain records which one was bound last. The texture helpers
 * expect a context to be current on the calling thread and keep a static count of generated minus
 * freed textures.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class EglHelper {
	/**
	 * When outside code sets this, the next createTextureId clears it and emits one debug line
	 * with that id, the highest id seen and the current create count.
	 */
	public static boolean isMcvStart;
	/**
	 * Goes up once per createTextureId call and down per id passed to freeTexture, whether or not
	 * the GL calls succeeded.
	 */
	private static int createtexcount;
	/**
	 * Highest id glGenTextures has returned so far; it is never lowered.
	 */
	private static int maxtexid;

	/**
	 * Passed to GlWrapper.init; initGL may raise it to 31, but the context asks for client version
	 * 3 only when the value is exactly 30, otherwise 2.
	 */
	public static int mGLVer=20;			//假定OGL2.0,作为默认版本

	static int mDrawThreadId;			//渲染线程ID
	static EglHelper mEglHelper;
	/**
	 * Fractions of a 4-column by 3-row cross image, ordered like face_cubeIndex; on a 1024x768
	 * image +X (0.5..0.75, 1/3..2/3) is pixels 512..768 by 256..512.
	 */
	static final RectF face_cube4x3[]={
			new RectF(0.5f,1/3f,0.75f,2/3f),		//+X
			new RectF(0,1/3f,0.25f,2/3f),			//-X
			new RectF(1/4f,0f,2/4f,1/3f),				//+Y
			new RectF(1/4f,2/3f,2/4f,3/3f),			//-Y
			new RectF(3/4f,1/3f,4/4f,2/3f),			//+Z
			new RectF(1/4f,1/3f,2/4f,2/3f),			//-Z
	};
	/**
	 * Multiplying a 0..255 channel by this maps it to 0..1.
	 */
	static final float c255 = 1 / 255.0f;
	/**
	 * Holds an ARGB int as normalized floats stored in r, g, b, a order.
	 */
	public static class Color4{
		float[] v=new float[4];
		public Color4() {
			
		}
		public Color4(int color) {
			setColor(color);
		}
		public void setColor(int color) {
			// Example: 0x80FF0000 gives v = {1, 0, 0, about 0.502}; alpha comes from bits 24-31
			// but is stored last.
			v[0]=( ((color>>(8*2))&0xff)*c255);
			v[1]=( ((color>>(8*1))&0xff)*c255);
			v[2]=( ((color>>(8*0))&0xff)*c255);
			v[3]=( ((color>>(8*3))&0xff)*c255);
		}
		public int getColor() {
			// Each channel is truncated, not rounded, so a round trip through setColor can come
			// back one lower because of float error.
			return Color.argb((int)(v[3]*255),(int)(v[0]*255),(int)(v[1]*255),(int)(v[2]*255));
		}
		public float r(){return v[0];}
		public float g(){return v[1];}
		public float b(){return v[2];}
		public float a(){return v[3];}
	}
	/**
	 * Returns the instance from the latest constructor call, or null if none was built.
	 */
	public static EglHelper getInstance() {
		return mEglHelper;
	}

	/**
	 * Each new instance replaces the static one returned by getInstance.
	 */
	public EglHelper() {
		mEglHelper=this;
	}

	/**
	 * Null until initGL; freeGL nulls egl, display, surface and context, so most methods here need
	 * initGL to have run and freeGL not yet.
	 */
	EGL10 egl = null;
	EGLDisplay display = null;
	EGLSurface eglSurface = null;
	EGLSurface eglSurface2 = null;
	EGLSurface eglSurface_load = null;
	EGLContext eglContext = null;
	EGLContext eglContext_load = null;
	EGLConfig eglConfig = null;

	GL10 gl10 = null;

	/**
	 * Reused by createTexFromFBO so that no rect is allocated per call.
	 */
	TGtRect mTmpRect = new TGtRect();

	// 初始化GL环境
	public boolean initGL(Surface sur) {
		egl = (EGL10) EGLContext.getEGL();
		display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		egl.eglInitialize(display, null);

		// Only one slot, so eglChooseConfig fills at most the first matching config.
		EGLConfig[] config = new EGLConfig[1];
		int[] attrs = new int[] {
				EGL10.EGL_RED_SIZE, 8,
				EGL10.EGL_GREEN_SIZE, 8,
				EGL10.EGL_BLUE_SIZE, 8,
				EGL10.EGL_ALPHA_SIZE, 8,
				EGL10.EGL_DEPTH_SIZE, 16,
				EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL10.EGL_NONE, 0,
				EGL10.EGL_NONE
		};

		int[] num_config = new int[1];
		if (!egl.eglChooseConfig(display, attrs, config, config.length,
				num_config))
			return false;
		eglConfig = config[0];
		// eglConfig is kept so later surfaces (initMainSurface, setSurface2, the pbuffer) use the
		// same config as this context.
		eglSurface = egl.eglCreateWindowSurface(display, config[0], sur,
				new int[] { egl.EGL_NONE });

		if(eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE){
			sa.ps("egl create surface failed!!");
			return false;
		}
		// These checks can only change mGLVer before the context is created; with 31 the gl2
		// attributes below are still chosen.
		if (McvPlayer.is3566() || McvPlayer.is3588() || g.isInEditApp())
			mGLVer = 31;                    //3566尝试OGL3.1

		int gl2[]=new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,EGL14.EGL_NONE};
		int gl3[]=new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,EGL14.EGL_NONE};
		int[]cfg=gl2;
		if(mGLVer==30)
			cfg=gl3;
		try {
			eglContext = egl.eglCreateContext(display, config[0],
					egl.EGL_NO_CONTEXT, cfg);
		} catch (Exception e) {
			sa.ps("INIT GL FAILED");
			e.printStackTrace();
			return false;
		}
		// GlWrapper must be told the version before any GlWrapper call that follows.
		GlWrapper.init(mGLVer);
		// Needs eglContext already set, because the load context shares objects with it and is
		// skipped when it is null.
		initLoadSurface();
		gl10 = (GL10) eglContext.getGL();
		// Until this succeeds no context is current on this thread, so the extension query below
		// needs it first.
		if(!setCurrentMain()){
			sa.ps("INIT GL FAILED2");
			return false;
		}

		// The index32 check only reports support; any exception is swallowed and initGL still
		// returns true.
		try {
			String extensions=GlWrapper.glGetString(GL10.GL_EXTENSIONS);
			if(extensions!=null)
				if(extensions.indexOf("GL_OES_element_index_uint")>=0)
					sa.ps("OGL Support index32");
				else
					sa.ps("OGL only support index16");			//不支持索引32
		} catch (Exception e) {
		}
		return true;
	}
	//外部重建surface
	public boolean initMainSurface(Surface sur) {
		// Keeps config and context and replaces only the window surface, then makes it current; it
		// returns true whatever EGL reports.
		if(eglSurface!=null)
			egl.eglDestroySurface(display, eglSurface);
		eglSurface = egl.eglCreateWindowSurface(display, eglConfig, sur,
				new int[] { egl.EGL_NONE });
		setCurrentMain();
		return true;
	}
	public boolean setSurface2(Surface sur) {
		// After freeGL display is null, so this returns false there too.
		if(display==null||eglConfig==null)
			return false;			//未初始化
		// A null surface detaches the second target and returns false; a non-null one replaces it
		// and clears mIsCurrentMain, but nothing is made current until setCurrent2.
		if(sur==null){
			if(eglSurface2!=null)
				egl.eglDestroySurface(display, eglSurface2);
			eglSurface2=null;
			return false;
		} else{
			if(eglSurface2!=null)
				egl.eglDestroySurface(display, eglSurface2);
			eglSurface2 = egl.eglCreateWindowSurface(display, eglConfig, sur,
					new int[] { egl.EGL_NONE });
			mIsCurrentMain=false;
		}
		return true;
	}
	/**
	 * Reflects only the last call made through this class; bindDrawThread and bindEglFree leave it
	 * unchanged.
	 */
	private boolean mIsCurrentMain=false;			//此值被setCurrentMain、setCurrent2与setSurface2设置
	public boolean isCurrentMain() {
		return mIsCurrentMain;
	}
	//切换渲染上下文到主上下文
	public boolean setCurrentMain(){
		boolean res=egl.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)	;
		// Set to true even when eglMakeCurrent fails; callers must check the returned result.
		mIsCurrentMain=true;
		return res;
	}
	public void setCurrent2(){
		// Both surfaces use the same eglContext, so textures and buffers work on either; with no
		// second surface this is a no-op.
		if (eglSurface2 != null) {
			egl.eglMakeCurrent(display, eglSurface2, eglSurface2, eglContext);
			mIsCurrentMain=false;
		}
	}
	public void swapBuffers2(){
		if (eglSurface2 != null) {
			egl.eglSwapBuffers(display, eglSurface2);
		}
	}

	public GL10 getGl10() {
		return gl10;
	}

	//将主上下文绑定到当前线程
	public void bindDrawThread(){
		// Same binding as setCurrentMain but without the flag or result. An EGL context can be
		// current on only one thread at a time, so another thread must release it with bindEglFree
		// first.
		egl.eglMakeCurrent(display, eglSurface, eglSurface, eglContext);
	}
	//解除当前线程的上下文绑定
	public void bindEglFree(){
		egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
	}

	// 销毁GL环境
	public void freeGL() {
		sa.ps("free GL");
		// Unbinding first means neither the context nor the surfaces are current when they are
		// destroyed; the load context goes before the main one.
		egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		freeLoadSurface();
		egl.eglDestroyContext(display, eglContext);
		egl.eglDestroySurface(display, eglSurface);
		if(eglSurface2!=null) {
			egl.eglDestroySurface(display, eglSurface2);
			eglSurface2=null;
		}
		// eglConfig is not cleared, so setSurface2 relies on the null display to detect the freed
		// state.
		egl.eglTerminate(display);
		eglContext = null;
		display = null;
		eglSurface = null;
		egl = null;


		// GlWrapper is released last, after every EGL object is gone.
		GlWrapper.release();
	}

	public void swapBuffers() {
		egl.eglSwapBuffers(display, eglSurface);
	}

	public EGLDisplay getDisplay() {
		return display;
	}

	public  EGLContext getEglContext() {
		return eglContext;
	}

	public static int getCreatetexCount() {
		return createtexcount;
	}

	public int createTextureId() {
		int ta[] = new int[1];
		// The count rises before generation, so it counts calls, not ids that were generated
		// successfully.
		createtexcount++;
		GlWrapper.glGenTextures(1, ta, 0);
		int id=ta[0];
		if(id>maxtexid)
			maxtexid=id;
		if(isMcvStart){
			isMcvStart=false;
			sa.dbg("mcv first texid=%d lastmaxid=%d last_createcount=%d *******************************",id,maxtexid,createtexcount);
		}
		if(id>20)
			sa.dbg();
		if(id>100)
			sa.dbg("ERROR TEX ID ?? "+id);
		sa.glerr("createtex");
		return id;
	}
	//更新纹理内容,假定纹理格式不变
	public void updateTexture(int id,Bitmap bmp){
		// Passing the id skips allocation. Linear filtering and clamp-to-edge wrapping are applied
		// again, replacing any nearest or repeat settings made earlier.
		createTextureByBmp(bmp, id, false, 1, false);
	}
	public int createTextureByBmp(Bitmap bmp) {
		return createTextureByBmp(bmp, 0, false, 1, false);
	}
	public int createTextureByBmp(Bitmap bmp,int repeat) {
		return createTextureByBmp(bmp, 0, false, repeat, false);
	}

	public int createTextureByBmp(String fpath){
		// Returns 0 when loading fails; otherwise uploads with repeat=1 (S repeats, T clamps) and
		// recycles the bitmap, so the caller keeps only the id.
		Bitmap bmp = BmpUtils.LoadBmp(fpath);
		if(bmp==null)
			return 0;
		bmp.getConfig().toString();
		int res = createTextureByBmp(bmp,  0, false, 1, false);
		bmp.recycle();
		return res;
	}
	public int createTextureByBmp(Bitmap bmp, int tex, boolean mipmap,int repeat) {
		return createTextureByBmp(bmp, tex, mipmap, repeat, false);
	}
	//repeat: bit0为S方向重复, bit1为T方向重复; nearest: 临近点采样
	public int createTextureByBmp(Bitmap bmp, int tex, boolean mipmap,int repeat, boolean nearest) {
		// Null or recycled bitmaps yield 0 and create no texture.
		if (bmp == null || bmp.isRecycled()) {
			return 0;
		}
		// A zero id means a new texture is allocated and counted.
		if (tex == 0)
			tex = createTextureId();
		// Texture unit 0 is left active on return.
		GlWrapper.glActiveTexture(GL10.GL_TEXTURE0);
		GlWrapper.glBindTexture(GL10.GL_TEXTURE_2D, tex);
		if (nearest) {
			GlWrapper.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			GlWrapper.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		} else {
			GlWrapper.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

			GlWrapper.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		}
		// Example: repeat 3 repeats both axes, 1 only S, 2 only T, 0 clamps both.
		if ((repeat & 1) == 0)
			GlWrapper.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);
		else
			GlWrapper.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_REPEAT);
		if ((repeat & 2) == 0)
			GlWrapper.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);
		else
			GlWrapper.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_REPEAT);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);

		// Mipmaps are built from the level 0 image just uploaded, so the upload must come first;
		// this also overrides the nearest filters.
		if (mipmap) {
			GlWrapper.glTexParameteri(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
			GlWrapper.glTexParameteri(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GlWrapper.glGenerateMipmap(GL10.GL_TEXTURE_2D);
		}
		// Unbinding keeps later parameter calls from changing this texture by accident.
		GlWrapper.glBindTexture(GL10.GL_TEXTURE_2D, 0);

		return tex;
	}
	public void setTextureRepeat(int texid){
		// The texture stays bound on unit 0 afterwards.
		if(texid==0)
			return;
		GlWrapper.glActiveTexture(GL10.GL_TEXTURE0);
		GlWrapper.glBindTexture(GL10.GL_TEXTURE_2D, texid);
		GlWrapper.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_REPEAT);
		GlWrapper.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_REPEAT);
	}

	public int createTextureByBmpNearest(String fpath){
		Bitmap bmp = BmpUtils.LoadBmp(fpath);
		if(bmp==null)
			return 0;
		bmp.getConfig().toString();
		// Same as the path loader above but with nearest sampling; the bitmap is recycled after
		// upload.
		int res = createTextureByBmp(bmp, 0, false, 1, true);
		bmp.recycle();
		return res;
	}

	//临近点采样
	public int createTextureByBmpPoint(Bitmap bmp, int texid, boolean mipmap,int mRepeat) {
		// Unlike createTextureByBmp this binds on unit 1 and leaves unit 1 active on return, which
		// affects any later bind that assumes unit 0.
		if (bmp == null || bmp.isRecycled()) {
			return 0;
		}
		if (texid == 0)
			texid = createTextureId();
		GlWrapper.glActiveTexture(GL10.GL_TEXTURE1);
		GlWrapper.glBindTexture(GL10.GL_TEXTURE_2D, texid);
		GlWrapper.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		GlWrapper.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		if ((mRepeat & 1) == 0)
			GlWrapper.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_CLAMP_TO_EDGE);
		else
			GlWrapper.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_REPEAT);
		if ((mRepeat & 2) == 0)
			GlWrapper.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_CLAMP_TO_EDGE);
		else
			GlWrapper.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_REPEAT);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);

		if (mipmap) {
			GlWrapper.glTexParameteri(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
			GlWrapper.glTexParameteri(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GlWrapper.glGenerateMipmap(GL10.GL_TEXTURE_2D);
		}
		GlWrapper.glBindTexture(GL10.GL_TEXTURE_2D, 0);

		return texid;
	}

	public int createEmptyTex(int w, int h) {
		// Defaults to repeat wrapping on both axes.
		return createEmptyTex(w, h, true);
	}
	public int createEmptyTex(int w, int h, boolean repeat) {
		// Storage is allocated with no pixel data, and the texture stays bound on whatever unit is
		// active, which createTexByColor relies on.
		int tex = g.getPlayer().getEglHelper().createTextureId();
		GlWrapper.glBindTexture(GL10.GL_TEXTURE_2D, tex);
		GlWrapper.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, w, h, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
		GlWrapper.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

		GlWrapper.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		if (repeat) {
			GlWrapper.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_REPEAT);
			GlWrapper.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_REPEAT);
		} else {
			GlWrapper.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_CLAMP_TO_EDGE);
			GlWrapper.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_CLAMP_TO_EDGE);
		}
		return tex;
	}

	public int createTexFromFBO(int copy_w, int copy_h, final int texid, int x, int y,
						 int w, int h, boolean need_scale, boolean loop) {
		// Clips the requested rect to the copy area; e.g. copy 800x600 with x=-50,w=200 gives
		// x=0,w=150, and y=550,h=100 gives h=50.
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (y < 0) {
			h += y;
			y = 0;
		}
		if (x + w > copy_w)
			w = copy_w - x;
		if (y + h > copy_h)
			h = copy_h - y;
		// A rect clipped to nothing returns 0 before any texture is allocated.
		if (w <= 0)
			return 0;
		if (h <= 0)
			return 0;
		// A caller-supplied texid must already hold at least w x h storage, since
		// glCopyTexSubImage2D writes into existing storage.
		int tex = texid;
		if (tex == 0)
			tex = g.getPlayer().getEglHelper().createEmptyTex(w, h, loop);
		GlWrapper.glBindTexture(GL10.GL_TEXTURE_2D, tex);
		// With the example above yy = 600 - (550 + 50) = 0, the bottom rows in GL coordinates.
		int yy = copy_h - (y + h);// y 是上向下的，但是要取的纹理是下而上,所以y原点要在下面
		GlWrapper.glCopyTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, x, yy, w, h);
		// Brightness is forced to 1 while the copied texture is drawn back over (x,y,w,h), then
		// the region is copied again and the old brightness restored.
		if (need_scale) {
			float bright = g.getPlayer().getBright();
			g.getPlayer().setBright(1f);
			{
				EglRender render = g.getPlayer().getMcvRender();
				mTmpRect.set(x,y,w,h);
				render.drawRect( tex, mTmpRect,null,0);
			}
			// Rebound because drawRect is not assumed to leave tex bound.
			GlWrapper.glBindTexture(GL10.GL_TEXTURE_2D, tex);
			GlWrapper.glCopyTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, x, yy, w, h);// 再一次取纹理
			g.getPlayer().setBright(bright);
		}
		return tex;

	}

	boolean saveFBO(String path, int w, int h) {
		// Four bytes per pixel; a 1920x1080 read needs 8,294,400 bytes.
		int siz = w * h * 4;
		ByteBuffer.allocateDirect(siz);
		ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(siz);
		pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
		pixelBuffer.position(0);
		// Reads from the currently bound framebuffer starting at the bottom-left, so rows come out
		// bottom-up.
		GlWrapper.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
		pixelBuffer.rewind();
		Bitmap tbitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		tbitmap.copyPixelsFromBuffer(pixelBuffer);
		if (tbitmap == null)
			return false;
		boolean res = BmpUtils.savePng(tbitmap, path);
		tbitmap.recycle();
		return res;
	}

	public boolean saveTextureToImage(int texid, int w, int h, String dstPath, boolean mcv) {
		// Draws into a temporary w x h FBO; the mcv flag selects drawVideoTex instead of drawRect.
		// The FBO is ended and freed before the save result is returned.
		EglFBO fbo = new EglFBO();
		fbo.initFBO(w,h);
		fbo.beginFBO();
		fbo.clearFBOScreen();
		TGtRect dst=new TGtRect(0, 0, w, h);
		TGtRect src=new TGtRect( 0, 1,1, 0);			//将纹理上下颠倒
		if(mcv)
			g.getPlayer().getMcvRender().drawVideoTex(texid, dst,src,0,-1);
		else
			g.getPlayer().getMcvRender().drawRect(texid, dst,src,0);
		boolean res=fbo.savePng(dstPath);		//保存
		fbo.endFBO();
		fbo.freeFBO();
		return res;
	}
	public Bitmap saveTextureToBitmap(int texid, int w, int h,boolean mcv,boolean flipv) {
		EglFBO fbo = new EglFBO();
		fbo.initFBO(w,h);
		fbo.beginFBO();
		fbo.clearFBOScreen();
		TGtRect dst=new TGtRect(0, 0, w, h);
		// flipv chooses between the flipped and the unflipped source rect.
		TGtRect src=flipv ? new TGtRect( 0, 1,1, 0) :new TGtRect( 0, 0,1, 1);			//将纹理上下颠倒
		if(mcv)
			g.getPlayer().getMcvRender().drawVideoTex(texid, dst,src,0,-1);
		else
			g.getPlayer().getMcvRender().drawRect(texid, dst,src,0);
		// The bitmap must be read while the FBO is still bound, before endFBO.
		Bitmap bm=fbo.createBmp();
		fbo.endFBO();
		fbo.freeFBO();
		return bm;
	}

	// 创建Cubemap tex
	public int createTextureCube4x3(Bitmap map) {
		return createTextureCube(map, face_cube4x3);
	}
	/**
	 * Six equal vertical strips, left to right +X to -Z; a 6144x1024 image gives six 1024x1024
	 * faces.
	 */
	static final RectF face_cube1x6[]={
			new RectF(0,0,1f/6,1f),			//+X
			new RectF(1f/6,0,2f/6,1f),		//-X
			new RectF(2f/6,0,3f/6,1f),		//+Y
			new RectF(3f/6,0,4f/6,1f),		//-Y
			new RectF(4f/6,0,5f/6,1f),		//+Z
			new RectF(5f/6,0,6f/6,1f),		//-Z
	};
	/**
	 * Same face order as both rect tables, so index i pairs a rect with its cube face.
	 */
	public static final int face_cubeIndex[]={
			GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X,
			GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X,
			GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y,
			GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y,
			GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z,
			GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z,
	};

	public int createTextureCube1x6(Bitmap map) {
		return createTextureCube(map, face_cube1x6);
	}
	//裁切所有面
	public int createTextureCube(Bitmap cube, RectF[] cut) {
		// Returns 0 for a null bitmap or fewer than six rects; extra entries are ignored.
		if (cube == null)
			return 0;
		if (cut.length < 6)
			return 0;
		Rect[] full = new Rect[6];
		for (int i = 0; i < 6; i++) {
			// Fractions are truncated to pixels; a 1024x768 4x3 image gives +X
			// Rect(512,256,768,512).
			full[i] = new Rect((int) (cut[i].left * cube.getWidth()),
					(int) (cut[i].top * cube.getHeight()),
					(int) (cut[i].right * cube.getWidth()),
					(int) (cut[i].bottom * cube.getHeight()));
		}
		return createTextureCube(cube, full);
	}

	public int createTextureCube(Bitmap cube, Rect[] src) {
		if (cube == null)
			return 0;
		if (src.length < 6)
			return 0;
		// GL cube maps need square faces of equal size, so the rects must produce them for the
		// texture to be complete.
		int tex_id = createTextureId();
		GlWrapper.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, tex_id);
		GlWrapper.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
		GlWrapper.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		GlWrapper.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);
		GlWrapper.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);

		for (int i = 0; i < 6; i++) {
			Bitmap dst = BmpUtils.cutBitmap(cube, src[i]);
			GLUtils.texImage2D(face_cubeIndex[i], 0, dst, 0);
			// Each face copy is recycled after upload; the source cube bitmap stays with the
			// caller.
			dst.recycle();
		}
		GlWrapper.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		return tex_id;
	}

	public void freeTexture(int texId) {
		int texIds[]=new int[]{texId};
		GlWrapper.glDeleteTextures(1, texIds, 0);
		// Decremented even for a zero or already freed id.
		createtexcount--;
	}
	//释放纹理
	public void freeTexture(int count, int[] texIds) {
		// Only the first count entries of texIds are deleted.
		GlWrapper.glDeleteTextures(count, texIds, 0);
		createtexcount -= count;
	}

	public void initLoadSurface(){
		if(eglContext==null)
			return;			//初始化失败
		// A 64x64 pbuffer gives the load context a surface to bind to.
		int attrib_list[] = {
				EGL14.EGL_WIDTH, 64,
				EGL14.EGL_HEIGHT, 64,
				EGL14.EGL_NONE
		};
		eglSurface_load = egl.eglCreatePbufferSurface(display, eglConfig, attrib_list);

		int[]cfg=new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,EGL14.EGL_NONE};
		// Sharing eglContext lets textures created on the load thread be used by the main context;
		// it always requests client version 2.
		eglContext_load = egl.eglCreateContext(display, eglConfig,eglContext,cfg);
	}
	public void onLoadThreadStart(){
		if(eglContext_load==null)
			return;
		// Meant to run on the loading thread, since a context can be current on only one thread.
		egl.eglMakeCurrent(display , eglSurface_load,eglSurface_load, eglContext_load);
	}
	public void freeLoadSurface(){
		// Fields are nulled, so calling this twice is harmless.
		if(eglContext_load!=null){
			egl.eglDestroyContext(display, eglContext_load);
			eglContext_load=null;
		}
		if(eglSurface_load!=null){
			egl.eglDestroySurface(display, eglSurface_load);
			eglSurface_load=null;
		}
	}

	public int createVBO(Buffer buf) {
		if(buf==null)
			return 0;
		int vbos[] = new int[1];
		GlWrapper.glGenBuffers(1, vbos, 0);
		int vbo=vbos[0];
		int use=GLES20.GL_STATIC_DRAW;
		// Reset before and after so remaining() spans the whole buffer up to its limit.
		buf.position(0);
		GlWrapper.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
		// Sizes assume 4-byte elements; a FloatBuffer of 300 floats gives 1200 bytes. Storage is
		// allocated first and then filled.
		GlWrapper.glBufferData(GLES20.GL_ARRAY_BUFFER, buf.remaining()*4 , null, use);
		GlWrapper.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, buf.remaining()*4, buf);	//传数据
		GlWrapper.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		buf.position(0);
		return vbo;
	}
	public void freeVBO(int vbo){
		int [] vbos={vbo};
		GlWrapper.glDeleteBuffers(1,vbos,0);
	}

	public static void getMatrix(float head[], float r, float l, float t,float b, float n) {
	}
		
	public int createTexByColor(int color,int w,int h) {
		int tex = g.getPlayer().getEglHelper().createEmptyTex(w, h);
		// Example: 0x80FF8000 gives r=0xFF, g=0x80, b=0, a=0x80.
		byte r = (byte) ((color >> 16) & 0xff);
		byte g = (byte) ((color >> 8) & 0xff);
		byte b = (byte) ((color >> 0) & 0xff);
		byte a = (byte) ((color >> 24) & 0xff);
		// A 4x2 texture needs 32 bytes, four per pixel in RGBA order.
		int aa = w * h*4;
		byte clr[] = new byte[aa];
		for (int i = 0; i < clr.length; i+=4) {
			clr[i+0]=r;
			clr[i+1]=g;
			clr[i+2]=b;
			clr[i+3]=a;
		}
		// Writes to the texture createEmptyTex left bound, so no other bind may happen between
		// them.
		GlWrapper.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ByteBuffer.wrap(clr));
		return tex;
	}
}

/*
 * Blurs a region of a texture and draws the result into the output rectangles of an EglRender
 * target with OpenGL ES 2.0. drawBlur picks one of two paths. The first is a single-pass 17-tap
 * blur (Shader1). The second is a two-pass separable blur: drawBlur2 renders a horizontal 17-tap
 * average of each source region into a private 512x512 framebuffer texture with Shader2, then
 * restores the caller's target and draws a vertical 17-tap average of that texture into the
 * destination rect with Shader3. All three programs use the same vertex shader and take their
 * vertex buffers, UV buffers, rect lists, blend and brightness state from mRender. initRender must
 * run with a current GL context before any draw, and release frees the programs and the
 * framebuffer.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES20;

public class EglShaderDrawBlur {
	// 模糊效果
	EglRender mRender = null;
	Shader1 mShader1 = new Shader1();
	Shader2 mShader2 = new Shader2();
	Shader3 mShader3 = new Shader3();
	/**
	 * Set only by initRender: emShaderOk when the FBO and all three programs were built,
	 * emShaderFailed when any of those steps threw.
	 */
	EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;
	// fbo
	private int fboWidth = 512;
	private int fboHeight = 512;
	/**
	 * Both stay 0 until initFBO runs; releaseFBO tests for 0 before freeing.
	 */
	private int fbo = 0;// 帧缓冲对象
	private int fboTexId = 0;// 帧缓冲纹理对象
	/**
	 * Scratch arrays reused for every rect in drawBlur2, holding one outrect (x, y, width, height
	 * in 0..1 target space) and one suv (u, v offset, then u, v span) for the single-rect draws.
	 */
	private float[] fdest = new float[4];
	private float[] fuv = new float[4];
	private RectF mRectF = new RectF();
	
	public EglShaderDrawBlur(EglRender mRender) {
		super();
		this.mRender = mRender;
	}
	/**
	 * Builds the FBO first, then the three programs in order; an exception stops the remaining
	 * steps, and objects created before it are kept.
	 */
	public void initRender() {
		try {
			initFBO();
			mShader1.initRender();
			mShader2.initRender();
			mShader3.initRender();
			state = EglRender.EglShaderState.emShaderOk;
		} catch (Exception e) {
			state = EglRender.EglShaderState.emShaderFailed;
			e.printStackTrace();

		}
	}
	public void release() {
		mShader1.release();
		mShader2.release();
		mShader3.release();
		releaseFBO();
	}
	/**
	 * blurType 1 always uses the single pass and 2 always the FBO path; any other value chooses by
	 * radius, so radius 5 goes to Shader1 and radius 12 to drawBlur2.
	 */
	public void drawBlur(int texId,RectF rect,RectF mDst, int mBlendMode, float radius, int blurType,float bright,int color) {
		if(blurType==1) {// 单强度模式:直接渲染
			mShader1.drawBlur(texId,rect,mDst,mBlendMode,radius,bright,color);
		}
		else if(blurType==2) {// 高强度模式：用FBO,降低分辨率处理
			drawBlur2(texId,rect,mDst,mBlendMode,radius,bright,color);
		}
		else {// 自适应方式
			if(radius<=8) {
				mShader1.drawBlur(texId,rect,mDst,mBlendMode,radius,bright,color);
			}
			else {
				drawBlur2(texId,rect,mDst,mBlendMode,radius,bright,color);
			}
		}
	}
	
	/**
	 * Runs both passes once per output rect from mRender.refreshOutRectList, with a blur span
	 * derived the same way as in Shader1.drawBlur.
	 */
	public void drawBlur2(int texId,RectF rectTex,RectF mDst, int mBlendMode, float radius,float bright,int color) {
		RectF mRegionSrc = rectTex;
		if(rectTex==null) {
			mRegionSrc = mRender.getFullRect();
		}
		float rw, rh, rx, ry;
		// A null destination counts as the full 1x1 target, so the span is not scaled.
		if (mDst == null) {
			rw = 1.0f;
			rh = 1.0f;
		} else {
			rw = mDst.width();
			rh = mDst.height();
		}
		// Radius is in source pixels and becomes a fraction of the region scaled by the
		// destination size: radius 20 over a 400-wide region with mDst width 0.5 gives rx = 20 /
		// 400 * 0.5 = 0.025.
		rx = radius / mRegionSrc.width();
		ry = radius / mRegionSrc.height();
		// A radius below 1 is taken as a UV fraction already and used unscaled for both axes.
		if(radius<1) { // 基准是当前尺寸
			rx = radius;
			ry = radius;
		}
		else {
			rx = rx * rw;
			ry = ry * rh;
		}
		// Fills mRender's outrect and UV lists with four floats per rect; with none, the method
		// returns before touching the FBO.
		int countList = mRender.refreshOutRectList(rectTex,mDst);
		if (countList == 0)
			return;
		float[] mList = mRender.getOutRectlist();
		float[] mUvList = mRender.getOutUVList();
		// The FBO holds one region at a time, so each rect gets its own render-to-texture round
		// trip.
		for(int i=0;i<countList;i++) {
			// save framebuffer and canvas size
			int oldfbo = mRender.getFramebuffer();
			int fbotex = mRender.getFramebufferTexId();
			int w = mRender.mCanvasWidth;
			int h = mRender.mCanvasHeight;
			// The clip rect belongs to the caller's target, so it is turned off while drawing into
			// the FBO.
			GlWrapper.glDisable(GLES20.GL_SCISSOR_TEST);
			
			// 切换fbo,渲染到 纹理
			mRender.bindFramebuffer(fbo);
			mRender.bindFramebufferTex(fboTexId);
			// Sizes mRender's canvas to the FBO so the pass targets its 512x512 pixels.
			mRender.setCanvasSize(fboWidth,fboHeight);
			// 渲染到帧缓冲
			GlWrapper.glClearColor(0f, 0f, 0f, 0f);
			GlWrapper.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			// Full-FBO destination with the i-th region's UV window as the source.
			fdest[0] = 0f; fdest[1] = 0f; fdest[2] = 1.0f; fdest[3] = 1.0f;
			fuv[0] = mUvList[i*4]; fuv[1] = mUvList[i*4+1]; fuv[2] = mUvList[i*4+2]; fuv[3] = mUvList[i*4+3];
			// Horizontal pass with blend mode 0 instead of the caller's; brightness and colour are
			// applied only in the second pass.
			mShader2.drawBlur(texId, fdest, fuv, 0,rx,ry);
			
			// restore framebuffer and canvas size
			mRender.bindFramebuffer(oldfbo);
			mRender.bindFramebufferTex(fbotex);
			mRender.setCanvasSize(w, h);
			// Re-enables scissoring only when mRender has an active cut rect, restoring the clip
			// that was disabled above.
			if(mRender.isCutRect()) {
				GlWrapper.glEnable(GLES20.GL_SCISSOR_TEST);
				mRender.setClipRect(mRender.getCutRect());
			}
			
			// 渲染到屏幕
			fdest[0] = mList[i*4]; fdest[1] = mList[i*4+1]; fdest[2] = mList[i*4+2]; fdest[3] = mList[i*4+3];
			fuv[0] = 0f; fuv[1] = 0f; fuv[2] = 1.0f; fuv[3] = 1.0f;
			// Vertical pass composited with the caller's blend mode, brightness and colour; rx and
			// ry are spans in the FBO's 0..1 space, which covers only this region.
			mShader3.drawBlur(fboTexId, fdest, fuv, mBlendMode, rx,ry,bright,color);
		}
	}
	
	/**
	 * Single-pass blur that draws every output rect in one draw call, reading straight from the
	 * source texture.
	 */
	class Shader1 {
		/**
		 * vPosition.z selects one of 16 outrect/suv entries; the unit quad is scaled into that
		 * rect, with y flipped so 0 is the top of the target, and uv is mapped into the rect's UV
		 * window.
		 */
		private final String VS_Rect = "" + "uniform vec4 outrect[16];" + "uniform vec4 suv[16];"
				+ "attribute vec4 vPosition;" + "attribute vec2 uv;" + "varying vec2 v_texCoord;"
				+ "void main() {" + "  int idx = int(vPosition.z);" + "  vec4 rt = outrect[idx];"
				+ "  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;" + "  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;"
				+ "  gl_Position=vec4(x,y,0.0,1.0);" + "  vec4 uv2 = suv[idx];" + "  v_texCoord = uv2.xy + uv*uv2.zw;"
				+ "}";

		/**
		 * Weights: centre tap 2, eight taps at the full radius weighted 2 each (16), eight at half
		 * radius weighted 1 each (8), so dividing by 26 keeps the total weight at 1. The 0.707
		 * factor puts the diagonal taps at about the same distance as the axis taps.
		 */
		private final String fragmentShaderCode = "" + "precision mediump float;" + "uniform vec4 vColor;"
				+ "varying vec2 v_texCoord;" + "uniform sampler2D s_texture;" + "uniform vec4 bright;"
				+ "uniform float rx0;" + "uniform float ry0;"

				+ "vec4 blur(float rx,float ry) {" + "  vec4 color;"
				+ "  color = texture2D( s_texture, v_texCoord+vec2(-rx,0) );"
				+ "  color += texture2D( s_texture, v_texCoord+vec2( rx,0) );"
				+ "  color += texture2D( s_texture, v_texCoord+vec2( 0,-ry) );"
				+ "  color += texture2D( s_texture, v_texCoord+vec2( 0,ry) );" + "  rx *=0.707;  ry *=0.707;"
				+ "  color += texture2D( s_texture, v_texCoord+vec2(-rx,-ry) );"
				+ "  color += texture2D( s_texture, v_texCoord+vec2( rx,-ry) );"
				+ "  color += texture2D( s_texture, v_texCoord+vec2( -rx,ry) );"
				+ "  color += texture2D( s_texture, v_texCoord+vec2( rx,ry) );" + "return color;" + "}"

				+ "void main() {" + "vec4 color0 = texture2D( s_texture, v_texCoord );vec4 color=2.0*color0;"
				+ "color += 2.0*blur(rx0,ry0);" + "color += 1.0*blur(rx0*0.5,ry0*0.5);" + "  color /= 26.0;"
				+ "  gl_FragColor= color;" + "  gl_FragColor *= bright;" + "}";

		private int mProgram;
		private int mPositionHandle;
		private int mUvHandle;
		private int mTexSamplerHandle;
		private int mOutRectHandle;
		private int mUVRectHandle;
		private int mBrightHandle;
		private int mRx, mRy;
		private int mRx1, mRy1, mRx2, mRy2, mTexWeight;
		private int mKr, mColorLight;
		private float []vdef=new float[4];

		/**
		 * Compiles and links the program once and caches attribute and uniform locations for
		 * drawBlur.
		 */
		public void initRender() {
			int fragmentShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
			int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

			// create empty OpenGL ES Program
			mProgram = GlWrapper.glCreateProgram();
			GlWrapper.glAttachShader(mProgram, vertexShader);
			GlWrapper.glAttachShader(mProgram, fragmentShader);
			GlWrapper.glLinkProgram(mProgram);
			mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
			mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
			mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
			mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
			mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
			mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
			mRx = GlWrapper.glGetUniformLocation(mProgram, "rx0");
			mRy = GlWrapper.glGetUniformLocation(mProgram, "ry0");
			mRx1 = GlWrapper.glGetUniformLocation(mProgram, "rx1");
			mRy1 = GlWrapper.glGetUniformLocation(mProgram, "ry1");
			mRx2 = GlWrapper.glGetUniformLocation(mProgram, "rx2");
			mRy2 = GlWrapper.glGetUniformLocation(mProgram, "ry2");
			mKr = GlWrapper.glGetUniformLocation(mProgram, "kr");
		}

		public void release() {
			GlWrapper.glDeleteProgram(mProgram);
		}

		/**
		 * Uploads countList rects in one go and draws six vertices (two triangles) per rect.
		 */
		public void drawBlur(int texId, RectF mtex, RectF mDst, int mBlendMode,float radius,
				float bright,int color) {
			GlWrapper.glUseProgram(mProgram);
			GlWrapper.glEnableVertexAttribArray(mPositionHandle);
			GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(), GLES20.GL_FLOAT, false, mRender.getVertexStride(),
					mRender.getVertexBuffer());
			GlWrapper.glEnableVertexAttribArray(mUvHandle);
			// Stride 0 means the UV buffer holds tightly packed u, v pairs.
			GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false, 0, mRender.getUvBuffer());

			RectF mRegionSrc;
			if (mtex == null) {
				mRegionSrc = mRender.getFullRect();
			} else {
				mRegionSrc = mtex;
			}
			float rw, rh, rx, ry;
			
			if (mDst == null) {
				rw = 1.0f;
				rh = 1.0f;
			} else {
				rw = mDst.width();
				rh = mDst.height();
			}
			// A zero count returns after the program and attributes are already enabled but before
			// any uniform or draw.
			int countList = mRender.refreshOutRectList(mtex,mDst);
			if (countList == 0)
				return;
			float []outrList=mRender.getOutRectlist();
			GlWrapper.glUniform4fv(mOutRectHandle, countList, outrList, 0);// 只更新实际需要用的列表
			// The UV list is uploaded with the same count, so entry i pairs with outrect entry i.
			GlWrapper.glUniform4fv(mUVRectHandle, countList, mRender.getOutUVList(), 0);

			// Binds the source to texture unit 0, the unit the sampler uniform points at.
			GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
			GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
			GlWrapper.glUniform1i(mTexSamplerHandle, 0);
			// mRender fills the bright vec4 that the fragment shader multiplies the result by,
			// from bright, color and the blend mode.
			mRender.setBrightHandle(mBrightHandle,bright,color,mBlendMode);
			
			// Same span rule as drawBlur2: below 1 it is a UV fraction, otherwise pixels of the
			// region scaled by the destination size.
			if(radius<1) {
				rx = radius;
				ry = radius;
			}
			else {
				rx = radius / mRegionSrc.width() * rw;
				ry = radius / mRegionSrc.height() * rh;
			}

			GlWrapper.glUniform1f(mRx, rx);
			GlWrapper.glUniform1f(mRy, ry);

			mRender.setBlendMode(mBlendMode);

			// Draws 6 vertices per rect from mRender's vertex buffer, whose z coordinates supply
			// the rect index.
			GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, countList*6);
		}
	}
	
	/**
	 * Second pass of the FBO path: vertical blur of the FBO texture into one destination rect.
	 */
	class Shader3 {
		private final String VS_Rect = "" + "uniform vec4 outrect[16];" + "uniform vec4 suv[16];"
				+ "attribute vec4 vPosition;" + "attribute vec2 uv;" + "varying vec2 v_texCoord;"
				+ "void main() {" + "  int idx = int(vPosition.z);" + "  vec4 rt = outrect[idx];"
				+ "  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;" + "  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;"
				+ "  gl_Position=vec4(x,y,0.0,1.0);" + "  vec4 uv2 = suv[idx];" + "  v_texCoord = uv2.xy + uv*uv2.zw;"
				+ "}";

		/**
		 * 17 taps from v - ry0/2 in steps of ry0/16, so ry0 = 0.16 samples v-0.08 to v+0.08 in
		 * steps of 0.01. Each tap reads at 1.0 - v, flipping rows vertically, then the average is
		 * scaled by bright.
		 */
		private final String fragmentShaderCode = "" + "precision mediump float;" + "uniform vec4 vColor;"
				+ "varying vec2 v_texCoord;" + "uniform sampler2D s_texture;" + "uniform vec4 bright;"
				+ "uniform float rx0;" + "uniform float ry0;"

				+ "void main() {" 
				+ "vec4 color=vec4(0.0,0.0,0.0,0.0);" 
				+ "float dv = ry0/16.0;" 
				+ "float u=v_texCoord.x;" 
				+ "float v=v_texCoord.y-ry0*0.5;" // 上下位移一半
				+ "for (int i=0;i<17;i++){"
				+ "   color += texture2D(s_texture,vec2(u,1.0-v));"
				+ "   v += dv;" 
				+ "}" 
				+ "color /=17.0;"
				+ "  gl_FragColor= color;" 
				+ "  gl_FragColor *= bright;" 
				+ "}";

		private int mProgram;
		private int mPositionHandle;
		private int mUvHandle;
		private int mTexSamplerHandle;
		private int mOutRectHandle;
		private int mUVRectHandle;
		private int mBrightHandle;
		private int mRx, mRy;
		private float []vdef=new float[4];

		public void initRender() {
			int fragmentShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
			int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

			// create empty OpenGL ES Program
			mProgram = GlWrapper.glCreateProgram();
			GlWrapper.glAttachShader(mProgram, vertexShader);
			GlWrapper.glAttachShader(mProgram, fragmentShader);
			GlWrapper.glLinkProgram(mProgram);
			mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
			mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
			mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
			mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
			mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
			mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
			mRx = GlWrapper.glGetUniformLocation(mProgram, "rx0");
			mRy = GlWrapper.glGetUniformLocation(mProgram, "ry0");
		}

		public void release() {
			GlWrapper.glDeleteProgram(mProgram);
		}

		/**
		 * Draws a single rect: dest and uv must each hold four floats, and the vertex shader reads
		 * only entry 0.
		 */
		public void drawBlur(int texId,float[]dest, float []uv,  int mBlendMode,float rx,float ry,
				float bright,int color) {
			GlWrapper.glUseProgram(mProgram);
			GlWrapper.glEnableVertexAttribArray(mPositionHandle);
			GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(), GLES20.GL_FLOAT, false, mRender.getVertexStride(),mRender.getVertexBuffer());
			GlWrapper.glEnableVertexAttribArray(mUvHandle);
			GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false, 0, mRender.getUvBuffer());

			GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
			GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
			// 指定使用纹理单元0
			GlWrapper.glUniform1i(mTexSamplerHandle, 0);
			mRender.setBrightHandle(mBrightHandle,bright,color,mBlendMode);
			GlWrapper.glUniform1f(mRx, rx);
			GlWrapper.glUniform1f(mRy, ry);
			
			mRender.setBlendMode(mBlendMode);// 设置blend方式
			// Count 1 updates only the first array entry, which the six vertices of the first quad
			// use.
			GlWrapper.glUniform4fv(mOutRectHandle, 1, dest, 0);
			GlWrapper.glUniform4fv(mUVRectHandle, 1, uv, 0);//此uv只是用来切图uv;
			GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		}
	}

	/**
	 * First pass of the FBO path: horizontal blur of a source region into the FBO.
	 */
	class Shader2 {
		private final String VS_Rect = "" + "uniform vec4 outrect[16];" + "uniform vec4 suv[16];"
				+ "attribute vec4 vPosition;" + "attribute vec2 uv;" + "varying vec2 v_texCoord;"
				+ "void main() {" + "  int idx = int(vPosition.z);" + "  vec4 rt = outrect[idx];"
				+ "  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;" + "  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;"
				+ "  gl_Position=vec4(x,y,0.0,1.0);" + "  vec4 uv2 = suv[idx];" + "  v_texCoord = uv2.xy + uv*uv2.zw;"
				+ "}";

		/**
		 * 17 taps from u - rx0/2 in steps of rx0/16, summed in highp and divided by 17; the result
		 * is written without any brightness factor.
		 */
		private final String fragmentShaderCode = "" + "precision mediump float;" + "uniform vec4 vColor;"
				+ "varying vec2 v_texCoord;" + "uniform sampler2D s_texture;" + "uniform vec4 bright;"
				+ "uniform float rx0;" + "uniform float ry0;"

				+ "void main() {" + "highp vec4 color=vec4(0.0,0.0,0.0,0.0);" + "float du = rx0/16.0;float u,v;"
				+ "u=v_texCoord.x - rx0*0.5;"// 左右位移一半
				+ "v=v_texCoord.y;" + "for (int i=0;i<17;i++) {" + "   color += texture2D(s_texture,vec2(u,v));"
				+ " u += du;" + "}" + "color /=17.0;" + "  gl_FragColor= color;" +
				"}";

		private int mProgram;
		private int mPositionHandle;
		private int mUvHandle;
		private int mTexSamplerHandle;
		private int mOutRectHandle;
		private int mUVRectHandle;
		private int mBrightHandle;
		private int mRx, mRy;
		private float []vdef=new float[4];

		public void initRender() {
			int fragmentShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
			int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

			// create empty OpenGL ES Program
			mProgram = GlWrapper.glCreateProgram();
			GlWrapper.glAttachShader(mProgram, vertexShader);
			GlWrapper.glAttachShader(mProgram, fragmentShader);
			GlWrapper.glLinkProgram(mProgram);
			mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
			mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
			mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
			mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
			mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
			mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
			mRx = GlWrapper.glGetUniformLocation(mProgram, "rx0");
			mRy = GlWrapper.glGetUniformLocation(mProgram, "ry0");
		}

		public void release() {
			GlWrapper.glDeleteProgram(mProgram);
		}

		/**
		 * Draws one quad covering dest, sampling texId inside the uv window; drawBlur2 passes the
		 * full FBO as dest.
		 */
		public void drawBlur(int texId,float[]dest, float []uv,  int mBlendMode,float rx,float ry) {
			GlWrapper.glUseProgram(mProgram);
			GlWrapper.glEnableVertexAttribArray(mPositionHandle);
			GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(), GLES20.GL_FLOAT, false, mRender.getVertexStride(),mRender.getVertexBuffer());
			GlWrapper.glEnableVertexAttribArray(mUvHandle);
			GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false, 0, mRender.getUvBuffer());

			GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
			GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
			// 指定使用纹理单元0
			GlWrapper.glUniform1i(mTexSamplerHandle, 0);
			GlWrapper.glUniform1f(mBrightHandle, g.getBright());
			GlWrapper.glUniform1f(mRx, rx);
			GlWrapper.glUniform1f(mRy, ry);
			
			
			mRender.setBlendMode(mBlendMode);// 设置blend方式
			GlWrapper.glUniform4fv(mOutRectHandle, 1, dest, 0);
			GlWrapper.glUniform4fv(mUVRectHandle, 1, uv, 0);//此uv只是用来切图uv;
			GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		}
	}


	/**
	 * Creates the framebuffer name and a 512x512 RGBA texture used as the target of the horizontal
	 * pass.
	 */
	protected void initFBO() {
		int[] fb = new int[1];
		GlWrapper.glGenFramebuffers(1, fb, 0);
		fbo = fb[0];

		fboTexId = g.getEglHelper().createTextureId();
		GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
		GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, fboTexId);
		// Passing null allocates texture storage without uploading any pixels.
		GlWrapper.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, fboWidth, fboHeight, 0, GLES20.GL_RGBA,
				GLES20.GL_UNSIGNED_BYTE, null);
		// Linear filtering interpolates between texels, both when the tap offsets fall between
		// texels and when the FBO is stretched into the destination rect.
		GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// Uses GL_CLAMP_TO_EDGE wrapping, so taps that step past an edge of the FBO image read
		// the nearest edge texel.
		GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}

	/**
	 * Deletes the framebuffer when it was created and frees the texture; fboTexId is reset to 0 so
	 * a second call skips freeing it.
	 */
	protected void releaseFBO() {
		if (fbo != 0) {
			int fb[] = { fbo };
			GlWrapper.glDeleteFramebuffers(1, fb, 0);
		}
		if (fboTexId != 0) {
			g.getEglHelper().freeTexture(fboTexId);
			fboTexId = 0;
		}

	}
}

/*
 * Draws a video frame from an external-image texture (GL_OES_EGL_image_external) into one or more
 * screen rectangles, optionally through a mask. Two inner programs share the same vertex stage:
 * Shader1 samples the video with alpha forced to 1, and Shader2 multiplies the whole sample by the
 * red channel of a 2D mask texture. initRender builds both programs. The outer drawVideoTex picks
 * Shader2 when a mask texture name is given and Shader1 otherwise. release deletes both programs
 * and clears their references, after which drawVideoTex returns without drawing.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

public class EglShaderDrawVideo {
	Shader1 mShader1;
	Shader2 mShader2;
	/**
	 * Only Shader1's state gates drawing, and a nonzero msk is taken as the GL name of the mask
	 * texture.
	 */
	public void drawVideoTex(int tex, RectF orgSrc, RectF drawRect,int blendmode
			, int brightcol, int msk) {
		if(mShader1==null || mShader1.mState!= EglRender.EglShaderState.emShaderOk)
			return;
		if(msk!=0){
			mShader2.drawVideoTex(tex, orgSrc, drawRect, blendmode, brightcol, msk);
		}else{
			mShader1.drawVideoTex(tex, orgSrc, drawRect, blendmode, brightcol);
		}
	}
	/**
	 * Masked program: each fragment is video color times mask red times brightness.
	 */
	class Shader2
	{
		private int mPositionHandle;
		private int mUvHandle;
		private int mTexSamplerHandle;
		private int mProgram;
		private int mOutRectHandle;
		private int mUVRectHandle;
		private int mBrightHandle;
		private int mTexSamplerHandle3;
		EglRender.EglShaderState mState = EglRender.EglShaderState.emShaderNull;
		private float[] vdef = new float[4];
		/**
		 * Maps each quad through the rectangle and UV window at outrect[vPosition.z] and
		 * suv[vPosition.z], with at most 16 of each.
		 */
		private final String vertexShaderCode =
				"uniform vec4 outrect[16];" +
				"uniform vec4 suv[16];" +
				"attribute vec4 vPosition;" +
				"attribute vec2 uv;"+
				"varying vec2 v_texCoord;"+
				"void main() {" +
				"  int idx = int(vPosition.z);" +
				"  vec4 rt = outrect[idx];" +
				"  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;" +
				"  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;" +
				"  gl_Position=vec4(x,y,0.0,1.0);" +
				"  vec4 uv2 = suv[idx];" +
				"  v_texCoord = uv2.xy + uv*uv2.zw;" +
				"}";
		/**
		 * Multiplying the whole color by mask red scales alpha and RGB together: red 0 gives
		 * transparent black, and red 0.5 halves all four channels.
		 */
		private String PS_VideoShader =
				"#extension GL_OES_EGL_image_external : require\n" +
				"precision mediump float;\n" +
				"varying vec2 v_texCoord;\n" +
				"uniform samplerExternalOES svideotex;\n" +

				"uniform sampler2D s_texmsk;" +
				"uniform vec4 bright;" +

				"void main() {\n" +
				"    vec2 uv = v_texCoord;" +

				"    gl_FragColor = texture2D(svideotex, uv);\n" +

				"  vec4 colormsk = texture2D( s_texmsk, v_texCoord );" +
				"  float a = colormsk.r;" +

				"  gl_FragColor *= a;" +

				"  gl_FragColor *= bright;" +

				"}"
				;

		/**
		 * On an exception the state becomes emShaderFailed, and the handles keep whatever values
		 * were reached before it.
		 */
		public void initRender() {
			try {
				int vertexShader;
				int fragmentShader;
				vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER,
						vertexShaderCode);
				fragmentShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, PS_VideoShader);

				mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL ES Program
				GlWrapper.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
				GlWrapper.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
				GlWrapper.glLinkProgram(mProgram);                  // creates OpenGL ES program executables

				mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
				mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
				mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram,"outrect");
				mUVRectHandle =  GlWrapper.glGetUniformLocation(mProgram,"suv");
				mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram,
						"svideotex");
				mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");

				mTexSamplerHandle3 = GlWrapper.glGetUniformLocation(mProgram,
						"s_texmsk");
				mState = EglRender.EglShaderState.emShaderOk;
			}catch (Exception e){
				mState = EglRender.EglShaderState.emShaderFailed;
			}
		}

		public void release()
		{
			GlWrapper.glDeleteProgram(mProgram);
		}
		/**
		 * Brightness setup and blending both use mode 1 here, whatever blendmode the caller
		 * passes.
		 */
		public void drawVideoTex(int tex, RectF orgSrc, RectF drawRect,int blendmode
				, int brightcol, int msk) {

			// Add program to OpenGL ES environment
			GlWrapper.glUseProgram(mProgram);

			GlWrapper.glEnableVertexAttribArray(mPositionHandle);
			GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(),
					GLES20.GL_FLOAT, false,
					mRender.getVertexStride(), mRender.getVertexBuffer());

			//set uv
			GlWrapper.glEnableVertexAttribArray(mUvHandle);
			GlWrapper.glVertexAttribPointer(mUvHandle, 2,
					GLES20.GL_FLOAT, false,
					0, mRender.getUvBuffer());

			// A null source means the whole canvas, with a new RectF allocated on each call.
			RectF orgRcSrc = orgSrc==null?new RectF(0,0,mRender.getCanvasWidth(),mRender.getCanvasHeight()):orgSrc;
			// A count of zero returns before any texture is bound or anything is drawn.
			int outcount = mRender.refreshOutRectList(orgRcSrc,drawRect);
			if(outcount==0)
				return;
			GlWrapper.glUniform4fv(mOutRectHandle, outcount, mRender.getOutRectlist(), 0);
			float[] outuvlst = mRender.getOutUVList();
			GlWrapper.glUniform4fv(mUVRectHandle, outcount, outuvlst, 0);

			// Set the sampler texture unit to our useTexture unit.

			GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
			// An external-image texture has to be bound to GL_TEXTURE_EXTERNAL_OES to match the
			// samplerExternalOES uniform; binding it as GL_TEXTURE_2D would not feed that sampler.
			GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex);
			GlWrapper.glUniform1i(mTexSamplerHandle, 0);

			// mask texture on unit 2
			GlWrapper.glActiveTexture(GLES20.GL_TEXTURE2);
			// The mask sits on unit 2, apart from the video on unit 0, and its sampler is set to
			// that unit.
			GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, msk);
			GlWrapper.glUniform1i(mTexSamplerHandle3, 2);

			g.getPlayer().getMcvRender().setBrightHandle(mBrightHandle, 1.0f, brightcol,1);

			mRender.setBlendMode(1);
			// Six vertices per rectangle.
			GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, outcount * 6);
		}

	}

	/**
	 * Unmasked program for plain video frames.
	 */
	class Shader1
	{
		private int mPositionHandle;
		private int mUvHandle;
		private int mTexSamplerHandle;
		private int mProgram;
		private int mOutRectHandle;
		private int mUVRectHandle;
		private int mUVmode1Handle;
		private int mUVmode2Handle;
		private int mBrightHandle;
		EglRender.EglShaderState mState = EglRender.EglShaderState.emShaderNull;
		private float[] vdef = new float[4];
		private final String vertexShaderCode =
				"uniform vec4 outrect[16];" +
				"uniform vec4 suv[16];" +
				"attribute vec4 vPosition;" +
				"attribute vec2 uv;"+
				"varying vec2 v_texCoord;"+
				"void main() {" +
				"  int idx = int(vPosition.z);" +
				"  vec4 rt = outrect[idx];" +
				"  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;" +
				"  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;" +
				"  gl_Position=vec4(x,y,0.0,1.0);" +
				"  vec4 uv2 = suv[idx];" +
				"  v_texCoord = uv2.xy + uv*uv2.zw;" +
				"}";
		/**
		 * Keeps only RGB from the sample and sets alpha to 1, so any alpha in the video is dropped
		 * before bright scales the result.
		 */
		private String PS_VideoShader =
					"#extension GL_OES_EGL_image_external : require\n" +
					"precision mediump float;\n" +
					"varying vec2 v_texCoord;\n" +
					"uniform samplerExternalOES svideotex;\n" +

					"uniform vec4 bright;" +

					"void main() {\n" +
					"    vec2 uv = v_texCoord;" +

					"    vec3 centralColor = texture2D(svideotex, uv).rgb;\n" +

					"    gl_FragColor = vec4(centralColor,1);\n" +

					"   gl_FragColor *= bright;" +

					"}";

		/**
		 * Same steps as Shader2's initRender, without the mask sampler; an exception leaves mState
		 * as emShaderFailed.
		 */
		public void initRender() {
			try {
				int vertexShader;
				int fragmentShader;
				vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER,
						vertexShaderCode);
				fragmentShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, PS_VideoShader);

				mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL ES Program
				GlWrapper.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
				GlWrapper.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
				GlWrapper.glLinkProgram(mProgram);                  // creates OpenGL ES program executables

				mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
				mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
				mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram,"outrect");
				mUVRectHandle =  GlWrapper.glGetUniformLocation(mProgram,"suv");
				mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram,
						"svideotex");
				mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
				mState = EglRender.EglShaderState.emShaderOk;
			}catch (Exception e){
				mState = EglRender.EglShaderState.emShaderFailed;
			}
		}

		public void release()
		{
			GlWrapper.glDeleteProgram(mProgram);
		}
		public void drawVideoTex(int tex, RectF orgSrc, RectF drawRect,int blendmode
				, int brightcol) {

			// Add program to OpenGL ES environment
			GlWrapper.glUseProgram(mProgram);

			GlWrapper.glEnableVertexAttribArray(mPositionHandle);
			GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(),
					GLES20.GL_FLOAT, false,
					mRender.getVertexStride(), mRender.getVertexBuffer());

			//set uv
			GlWrapper.glEnableVertexAttribArray(mUvHandle);
			GlWrapper.glVertexAttribPointer(mUvHandle, 2,
					GLES20.GL_FLOAT, false,
					0, mRender.getUvBuffer());

			// A null source again means the whole canvas, and a count of zero skips the draw.
			RectF orgRcSrc = orgSrc==null?new RectF(0,0,mRender.getCanvasWidth(),mRender.getCanvasHeight()):orgSrc;
			int outcount = mRender.refreshOutRectList(orgRcSrc,drawRect);
			if(outcount==0)
				return;
			GlWrapper.glUniform4fv(mOutRectHandle, outcount, mRender.getOutRectlist(), 0);
			float[] outuvlst = mRender.getOutUVList();
			GlWrapper.glUniform4fv(mUVRectHandle, outcount, outuvlst, 0);

			// Set the sampler texture unit to our useTexture unit.

			GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
			GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex);
			GlWrapper.glUniform1i(mTexSamplerHandle, 0);

			// Unlike Shader2, the caller's blendmode reaches both the brightness setup and the
			// blend state.
			g.getPlayer().getMcvRender().setBrightHandle(mBrightHandle, 1.0f, brightcol, blendmode);

			mRender.setBlendMode(blendmode);
			GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, outcount * 6);
		}

	}

	public EglShaderDrawVideo(EglRender shaderDraw) {
		mRender = shaderDraw;
	}
	EglRender mRender = null;

	/**
	 * The null checks make a second release, or a release before initRender, do nothing.
	 */
	public void release() {
		if(mShader1!=null) {
			mShader1.release();
			mShader1=null;
		}
		if(mShader2!=null) {
			mShader2.release();
			mShader2=null;
		}
	}

	/**
	 * Both programs are built one after the other; a failure in Shader2 only marks its own state,
	 * since drawVideoTex checks only Shader1's.
	 */
	public void initRender() {
		mShader1 = new Shader1();
		mShader1.initRender();

		mShader2 = new Shader2();
		mShader2.initRender();
	}



}

/*
 * Draws up to 16 textured rectangles from one 2D texture in a single call. Each rectangle has its
 * own screen placement and source UV window, and all of them share a fractional UV offset.
 * initRender builds the program and caches its locations. drawRect has the EglRender split source
 * and destination into parallel rectangle and UV lists, uploads them as uniform arrays, and binds
 * the texture on unit 0. The renderer then sets brightness and blending, and six vertices are
 * drawn per rectangle.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES20;

public class EglShaderDrawUV {
	private int mPositionHandle;
	private int mUvHandle;
	private int mOutRectHandle;
	private int mUVRectHandle;
	private int mBrightHandle;
	private int mProgram;
	private int mTexSamplerHandle;

	private int mDuvHandle;
	/**
	 * vPosition.z selects the same index in outrect and suv, so each quad gets its own placement
	 * and UV window, and duv is added after that mapping.
	 */
	private final String VS_Rect =
		"uniform vec4 outrect[16];" +
		"uniform vec4 suv[16];" +
		"attribute vec4 vPosition;" +
		"uniform vec2 duv;"+
		"attribute vec2 uv;"+
		"varying vec2 v_texCoord;"+
		"void main() {" +
		"  int idx = int(vPosition.z);" +
		"  vec4 rt = outrect[idx];" +
		"  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;" +
		"  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;" +
		"  gl_Position=vec4(x,y,0.0,1.0);" +
		"  vec4 uv2 = suv[idx];" +
			"  v_texCoord = uv2.xy + uv*uv2.zw; v_texCoord += duv;"+
		"}";
	/**
	 * bright is a vec4 that multiplies all four channels of the sample, alpha included.
	 */
	private final String fragmentShaderCode =
				"precision mediump float;" +
				"uniform vec4 vColor;" +
				"varying vec2 v_texCoord;" +
				"uniform sampler2D s_texture;" +
				"uniform vec4 bright;" +
				"void main() {" +
				"  vec2 uv= v_texCoord;" +
				"  gl_FragColor = texture2D( s_texture, uv );" +
				"  gl_FragColor *= bright;" +
				"}";

	public EglShaderDrawUV(EglRender This)
	{
		mRender = This;
	}
	EglRender mRender = null;
	public void initRender() {
		int vertexShader;
		int fragmentShader;
			fragmentShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER,
					fragmentShaderCode);
			vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER,
					VS_Rect);

			mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL ES Program
			GlWrapper.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
			GlWrapper.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
			GlWrapper.glLinkProgram(mProgram);                  // creates OpenGL ES program executables

			mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
			mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");

			mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram,
					"s_texture");
			mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram,"outrect");
			mUVRectHandle =  GlWrapper.glGetUniformLocation(mProgram,"suv");

			mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");

			mDuvHandle = GlWrapper.glGetUniformLocation(mProgram,"duv");
	}

	public void release()
	{
		GlWrapper.glDeleteProgram(mProgram);
	}
	private float[] vdef=new float[4];

	/**
	 * Drops the integer part of each offset and keeps the signed fraction, so 2.75 becomes 0.75
	 * and -1.25 becomes -0.25.
	 */
	public void drawRect(int useTexture, RectF src, RectF drawRect,int blendmode
			, float duvx, float duvy, float bright, int color) {

		duvx -= (int)duvx;
		duvy -= (int)duvy;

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

		if (src == null)
			mRender.getFullRect();
		// The rectangle count in the renderer's lists; at zero nothing is drawn, though the
		// program and attributes stay bound, and the shader arrays hold at most 16 entries.
		int outcount = mRender.refreshOutRectList(src,drawRect);
		if (outcount == 0)
			return;
		GlWrapper.glUniform4fv(mOutRectHandle, outcount, mRender.getOutRectlist(), 0);
		GlWrapper.glUniform4fv(mUVRectHandle, outcount, mRender.getOutUVList(), 0);

		// Set the sampler texture unit to our useTexture unit.
		GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
		// useTexture is a GL texture name, bound as a 2D texture on unit 0, and the sampler is
		// pointed at that unit.
		GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, useTexture);
		GlWrapper.glUniform1i(mTexSamplerHandle, 0);

		mRender.setBrightHandle(mBrightHandle, bright,color,blendmode);

		//offset set.
		GlWrapper.glUniform2f(mDuvHandle, duvx, duvy);
		mRender.setBlendMode(blendmode);

		// Six vertices per rectangle, as two triangles, with z selecting the rectangle.
		GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, outcount * 6);
	}
}

/*
 * Draws screen rectangles textured from one frame of a sprite sheet, cross-fading toward the next
 * frame. drawRect takes the shared vertex and uv buffers and the per-rect output and uv lists from
 * EglRender. It maps those uvs into the cells of the current and next frames and sends all of them
 * as uniform arrays indexed by each vertex's z. initRender must succeed before drawRect, and
 * release deletes the program.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES20;

import com.ralroren.mcsvr.EglRender.EglShaderState;

import javax.microedition.khronos.opengles.GL10;

public class EglShaderDrawAni {
	private int mProgram;

	EglRender mRender = null;

	EglShaderState state = EglShaderState.emShaderNull;

	public EglShaderDrawAni(EglRender _render) {
		mRender = _render;
	}

	private int mPositionHandle;
	private int mUvHandle;
	private int mTexSamplerHandle;

	private int mUVRectHandle1;

	private int mUVRectHandle;

	private int mOutRectHandle;

	private int mBrightHandle;

	private int handle_fkNextFrame;

	/**
	 * vPosition.z picks one of up to 16 rects; outrect holds x, y, width and height in 0..1 screen
	 * units with y growing downward, mapped to clip space, while suv and lastuv map the base uv
	 * into each frame's cell.
	 */
	private final String VS_Rect = "uniform vec4 outrect[16];" +
			"uniform vec4 suv[16];" + "uniform vec4 lastuv[16];"
			+ "attribute vec4 vPosition;" + "attribute vec2 uv;"
			+ "varying vec2 v_texCoord;" + "varying vec2 v_texCoord1;"
			+ "void main() {" + "  int idx = int(vPosition.z);"
			+ "  vec4 rt = outrect[idx];"
			+ "  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;"
			+ "  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;"
			+ "  gl_Position=vec4(x,y,0.0,1.0);"
			+ "  vec4 uv2 = suv[idx];"
			+ "  v_texCoord = uv2.xy + uv*uv2.zw;"
			+ "  vec4 uv1 = lastuv[idx];"
			+ "  v_texCoord1 = uv1.xy + uv*uv1.zw;"
			+ "}";

	/**
	 * fkNextFrame blends the two samples: 0 shows the current frame, 1 the next.
	 */
	private final String fragmentShaderCode = "precision mediump float;"
			+ "uniform vec4 vColor;" + "uniform sampler2D s_texture;"
			+ "uniform float fkNextFrame;" + "uniform float bright;"
			+ "varying vec2 v_texCoord;" + "varying vec2 v_texCoord1;"
			+ "void main() {"
			+ "  vec4 color = texture2D( s_texture, v_texCoord );"
			+ "  vec4 color1 = texture2D( s_texture, v_texCoord1 );"
			+ "  color = mix(color,color1,fkNextFrame);" + "  gl_FragColor = color;"
			+ "  gl_FragColor.rgb *= bright;" + "}";

	/**
	 * state becomes emShaderOk only if every call here returns without throwing.
	 */
	public void initRender() {
		// init shader
		try {
			int mTextureFShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER,
					fragmentShaderCode);
			int mTextureVShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER,
					VS_Rect);
			mProgram = GlWrapper.glCreateProgram();
			GlWrapper.glAttachShader(mProgram, mTextureVShader);
			GlWrapper.glAttachShader(mProgram, mTextureFShader);

			GlWrapper.glLinkProgram(mProgram);
			
			mPositionHandle = GlWrapper
					.glGetAttribLocation(mProgram, "vPosition");
			mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
			mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram,
					"s_texture");
			mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram,
					"outrect");
			
			mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram,
					"suv");
			
			mUVRectHandle1 = GlWrapper.glGetUniformLocation(mProgram,
					"lastuv");
			
			mBrightHandle = GlWrapper.glGetUniformLocation(mProgram,
					"bright");
			handle_fkNextFrame = GlWrapper.glGetUniformLocation(mProgram, "fkNextFrame");
			
			state = EglShaderState.emShaderOk;
		} catch (Exception e) {
			state = EglShaderState.emShaderFailed;
			e.printStackTrace();
			return;
		}
	}

	public void release() {
		GlWrapper.glDeleteProgram(mProgram);
	}

	private float[] vdef = new float[1 * 4];
	private RectF imgUV = new RectF();

	/**
	 * srcrect null means the whole texture. rows and cols give the sheet grid and curFrame a
	 * row-major cell index; cols of 0 makes the integer division throw ArithmeticException.
	 */
	public void drawRect(int texture, RectF srcrect, RectF dstrect,
			int blendmode, int rows, int cols, int curFrame,float fkNextFrame) {

		GlWrapper.glUseProgram(mProgram);

		GlWrapper.glEnableVertexAttribArray(mPositionHandle);
		GlWrapper.glVertexAttribPointer(mPositionHandle,
				mRender.getVertexSize(), GL10.GL_FLOAT, false,
				mRender.getVertexStride(), mRender.getVertexBuffer());

		GlWrapper.glEnableVertexAttribArray(mUvHandle);
		GlWrapper.glVertexAttribPointer(mUvHandle, 2, GL10.GL_FLOAT, false,
				0, mRender.getUvBuffer());

		if (srcrect == null) {
			srcrect = mRender.getFullRect();
		}

		// A zero count returns before any uniform is set or anything is drawn.
		int len = mRender.refreshOutRectList(srcrect, dstrect);
		if (len == 0)
			return;

		float[] xylist = mRender.getOutRectlist();

		GlWrapper.glUniform4fv(mOutRectHandle, len, xylist, 0);
		
		float[] uvlist = mRender.getOutUVList();
		float[] xylist1 = mRender.getOutUVList1();
		// Copied before uvlist is scaled, so both lists start from the same base uv.
		System.arraycopy(uvlist, 0, xylist1, 0, uvlist.length);
		
		// map each rect's uv into the current frame cell of the sprite sheet
		float xw = 1.0f/cols;
		float xh = 1.0f/rows;
		float offy = (curFrame/cols)*xh;
		float offx = (curFrame%cols)*xw;
		for (int i = 0; i < len;i=i+1) {
			uvlist[i*4+0] = uvlist[i*4+0]*xw + offx;
			uvlist[i*4+1] = uvlist[i*4+1]*xh + offy;
			uvlist[i*4+2] *= xw;
			uvlist[i*4+3] *= xh;
		}
		GlWrapper.glUniform4fv(mUVRectHandle, len, uvlist, 0);
		
		// The next frame is clamped to the last cell, so on the last frame both samples read the
		// same cell and the blend changes nothing.
		curFrame++;
		if(curFrame>=(rows*cols))
			curFrame=(rows*cols)-1;
		offy = (curFrame/cols)*xh;
		offx = (curFrame%cols)*xw;
		for (int i = 0; i < len;i=i+1) {
			xylist1[i*4+0] = xylist1[i*4+0]*xw + offx;
			xylist1[i*4+1] = xylist1[i*4+1]*xh + offy;
			xylist1[i*4+2] *= xw;
			xylist1[i*4+3] *= xh;
		}
		
		GlWrapper.glUniform4fv(mUVRectHandle1, len, xylist1, 0);
		

		// Clamped so mix stays between the two frames.
		if(fkNextFrame>1f)
			fkNextFrame = 1f;
		if(fkNextFrame<0f)
			fkNextFrame = 0f;
		GlWrapper.glUniform1f(handle_fkNextFrame,fkNextFrame);
		
		// Set the active texture unit to texture unit 0.
		GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
		// Bind the texture to this unit.
		GlWrapper.glBindTexture(GL10.GL_TEXTURE_2D, texture);

		GlWrapper.glUniform1i(mTexSamplerHandle, 0);

		GlWrapper.glUniform1f(mBrightHandle, g.getBright());

		mRender.setBlendMode(blendmode);

		// Six vertices per rect, two triangles each.
		GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, len * 6);

	}
}

/*
 * Draws an antialiased ring of one color inside a canvas rectangle. initRender must run first, on
 * the thread that holds the GL context: it compiles and links the program and caches the uniform
 * and attribute locations. drawColor then binds the EglRender's shared vertex and UV buffers and
 * uploads the rectangle as canvas fractions. It also sets the squared radii that the fragment
 * shader fades between, so only the band between an inner and an outer circle shows.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES20;

public class EglShaderDrawRing {
	private int mProgram;
	private int mPositionHandle;
	private int mHandle3_color;
	private int mOutRectHandle;
	private int mUvHandle;
	private int mUVRectHandle;
	private int mBrightHandle;
	int handle_vBorderColor;
	private int handle_rr1,handle_rr2,handle_bb1,handle_bb2;
	/**
	 * Starts as emShaderNull; initRender sets it to emShaderOk or emShaderFailed.
	 */
	EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;
	/**
	 * Maps each vertex through outrect[vPosition.z], given as left, top, width and height in
	 * canvas fractions, with y flipped so that 0 is the top edge; for example, rect
	 * (0.25,0,0.5,0.5) sends vertex (1,1) to x = 0.5, y = 0.
	 */
	private final String vertexShaderCode =
			"uniform vec4 outrect[16];" +
			"uniform vec4 suv;" +
			"varying vec2 v_texCoord;" +
			"attribute vec2 uv;"+
			"attribute vec4 vPosition;" +
			"void main() {" +
			"  int idx = int(vPosition.z);" +
			"  vec4 rt = outrect[idx];" +
			"  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;" +
			"  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;" +
			"  gl_Position=vec4(x,y,0.0,1.0);" +
			"  v_texCoord = suv.xy+uv*suv.zw;"+
			"}";
	/**
	 * r2 is the squared distance from the quad center in UV units; a falls to 0 across the outer
	 * edge rr1..rr2 and b rises to 1 across the inner edge bb2..bb1, so alpha is nonzero only in
	 * the ring, and comparing squares avoids a square root.
	 */
	private final String PS_Color =

			"precision highp float;" +
			"uniform vec4 vColor;" +
			"uniform vec4 vBorderColor;"+
			"uniform sampler2D s_texture;" +
			"uniform float bright;" +
			"uniform float rr1;"+
			"uniform float rr2;"+
			"uniform float bb1;"+
			"uniform float bb2;"+
			"varying vec2 v_texCoord;" +
			"void main() {" +

			"  vec2 uv = v_texCoord-0.5;"+
			"  float r2 = dot(uv,uv);"+
			"  float a  =  1.0 - smoothstep(rr1,rr2,r2);"+
			"  float b  =  smoothstep(bb2,bb1,r2);"+
			"  vec4 color = vBorderColor;"+
			"  color.a *= a*b;"+
			"  gl_FragColor = color;" +
			"  gl_FragColor.rgb *= bright;" +
			"}"
	;
	public EglShaderDrawRing(EglRender This)
	{
		mRender = This;
	}
	public void release()
	{
		GlWrapper.glDeleteProgram(mProgram);
	}
	EglRender mRender = null;
	/**
	 * An exception anywhere in compile, link or lookup leaves state as emShaderFailed instead of
	 * propagating.
	 */
	public void initRender() {
		try {
			int vertexShader;
			int fragmentShader;

			fragmentShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER,
					PS_Color);
			vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER,
					vertexShaderCode);

			mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL ES Program
			GlWrapper.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
			GlWrapper.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
			GlWrapper.glLinkProgram(mProgram);                  // creates OpenGL ES program executables

			mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
			mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram,"outrect");
			mHandle3_color = GlWrapper.glGetUniformLocation(mProgram,"vColor");
			mBrightHandle = GlWrapper.glGetUniformLocation(mProgram,"bright");
			mUvHandle = GlWrapper.glGetAttribLocation(mProgram,"uv");
			mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram,"suv");
			handle_rr1 = GlWrapper.glGetUniformLocation(mProgram,"rr1");
			handle_rr2 = GlWrapper.glGetUniformLocation(mProgram,"rr2");
			handle_bb1 = GlWrapper.glGetUniformLocation(mProgram,"bb1");
			handle_bb2 = GlWrapper.glGetUniformLocation(mProgram,"bb2");
			handle_vBorderColor = GlWrapper.glGetUniformLocation(mProgram,"vBorderColor");

			state = EglRender.EglShaderState.emShaderOk;
		} catch (Exception e) {
			e.printStackTrace();
			state = EglRender.EglShaderState.emShaderFailed;
		}
	}

	/**
	 * Scratch array reused for colors, the rectangle and the radii; every upload reads from index
	 * 0.
	 */
	float[] vdef = new float[32];
	/**
	 * A null rc means the renderer's full rect, and a zero-sized rc returns at once, which also
	 * keeps outrect.width() below from being zero; borderbr is the ring thickness in pixels.
	 */
	void drawColor(RectF rc, int color,float borderbr,int borderColor) {
		if(rc!=null && (rc.width()==0 || rc.height()==0))
			return;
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

		EglRender.getColor4(color,vdef);
		GlWrapper.glUniform4fv(mHandle3_color, 1, vdef, 0);
		EglRender.getColor4(borderColor,vdef);
		GlWrapper.glUniform4fv(handle_vBorderColor, 1, vdef, 0);
		GlWrapper.glUniform1f(mBrightHandle, g.getBright());

		RectF outrect = rc==null?mRender.getFullRect():rc;

		// Only outrect[0] is uploaded, for the single quad drawn at the end.
		vdef[0] = outrect.left / mRender.getCanvasWidth();
		vdef[1] = outrect.top / mRender.getCanvasHeight();
		vdef[2] = outrect.width() / mRender.getCanvasWidth();
		vdef[3] = outrect.height() / mRender.getCanvasHeight();

		GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef, 0);

		mRender.setBlendMode(3);

		{
			// The outer edge fades over the last 2 pixels; width scales both axes, so a non-square
			// rect gives an ellipse; e.g. width 100 gives r = 0.48, rr1 = 0.2304, rr2 = 0.25.
			float r = 0.5f-2f/outrect.width();

			float r2 = r*r;
			float r1 = 0.5f*0.5f;

			{
				// A full 0..1 UV window puts the quad center at 0.5, which the fragment shader
				// subtracts.
				vdef[0]=0.0f;vdef[1]=0.0f;
				vdef[2]=1.0f;vdef[3]=1.0f;
				GlWrapper.glUniform4fv(mUVRectHandle,  1,vdef,0);
				vdef[0] = r2;
				vdef[1] = r1;
				GlWrapper.glUniform1f(handle_rr1,vdef[0]);
				GlWrapper.glUniform1f(handle_rr2,vdef[1]);
			}

			{
				// The inner edge lies borderbr pixels in, with a 2 pixel fade; for width 100 and
				// borderbr 10, bb1 = 0.16 and bb2 = 0.1444, so alpha is full between UV radii 0.4
				// and 0.48.
				float b = 0.5f-borderbr/outrect.width();
				float b2 = b-2f/outrect.width();
				vdef[0] = b*b;
				vdef[1] = b2*b2;
				GlWrapper.glUniform1f(handle_bb1,vdef[0]);
				GlWrapper.glUniform1f(handle_bb2,vdef[1]);
			}

		}
		GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}
}

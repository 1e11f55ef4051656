/*
 * Draws one textured quadrilateral from four corner positions in canvas pixels and optional
 * per-corner texture coordinates, using a single GLES 2.0 program. initRender builds the index
 * buffer and links the program, drawQuad uploads the corners as uniform arrays and draws two
 * triangles, and release deletes the program. drawQuad therefore needs initRender to have run
 * since the last release.
 */
package com.ralroren.mcsvr;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class EglShaderDrawQuad2 {
	EglRender mRender = null;
	public EglShaderDrawQuad2(EglRender render) {
		mRender = render;
	}
	/**
	 * The shader reads only x, as an index into p and suv. The six entries form triangles (1,0,3)
	 * and (1,3,2), which split the quad along the diagonal from corner 1 to corner 3.
	 */
	float VERTEX[] = {
		1, 0, 0,
		0, 0, 0,
		3, 0, 0,
		
		1, 0, 1,
		3, 0, 1,
		2, 0, 1
		};
	
	private FloatBuffer vertexBuffer;
	private int mProgram;
	private int mPositionHandle;
	private int mBrightHandle;
	private int mTexSamplerHandle;
	private int mUvHandle;
	private int  mAB;
	private int  mOutRectHandle;
	private int  mUVRectHandle;
	private int  mVPosRectHandle;

	/**
	 * With an 800 by 600 canvas, outrect.zw is (1/800, 1/600), so a corner at (400, 0) lands at
	 * clip (0, 1), the top centre. Adding 0.1 before int() stops an index such as 2.9999 from
	 * truncating to 2.
	 */
	private final String VS_Rect =
			"uniform vec4 outrect;" +
			"uniform vec2 suv[4];" +
			"uniform vec2 p[4];" +
		    "attribute vec4 vPosition;" +
		    "varying vec2 v_texCoord;" +
		    "void main() {" +
		    "  int idx = int(vPosition.x+0.1);" +
		    "  vec2 t = p[idx].xy;" +
		    "  t.x = (t.x*outrect.z)*2.0-1.0;" +
		    "  t.y = 1.0-(t.y*outrect.w)*2.0; " +
		    "gl_Position=vec4(t.x,t.y,0.0,1.0);" +
		    "  v_texCoord = suv[idx].xy;" + 
		    "}";
	/**
	 * Each whole unit of v moves u half a texture to the right, so v = 1.5 turns u = 0.2 into 0.7.
	 * Only rgb is scaled by bright, so alpha is left as sampled.
	 */
	private final String fragmentShaderCode =
			"precision mediump float;" +
			"uniform vec4 vColor;" +
			"varying vec2 v_texCoord;" +
			"varying vec4 color1;" +
			"uniform sampler2D s_texture;" +
			"uniform float bright;" +
			"void main() {" +
			"  vec2 uv=v_texCoord;" + 
			"  uv.x = uv.x+0.5*floor(uv.y);" +
			"  gl_FragColor = texture2D( s_texture, uv );" +
			"  gl_FragColor.rgb *= bright;" +
			"}";
	
	public void initRender() {
		ByteBuffer bb = ByteBuffer.allocateDirect(
			VERTEX.length * 4);
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer(); 
		vertexBuffer.put(VERTEX);
		vertexBuffer.position(0);

		int fragmentShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER,
				fragmentShaderCode);
		int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER,
				VS_Rect);
		mProgram = GlWrapper.glCreateProgram();
		GlWrapper.glAttachShader(mProgram, vertexShader);
		GlWrapper.glAttachShader(mProgram, fragmentShader);
		GlWrapper.glLinkProgram(mProgram);
		mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
		mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram,"s_texture");
		mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram,"outrect");
		mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram,"suv");
		mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram,"p");
		mBrightHandle = GlWrapper.glGetUniformLocation(mProgram,"bright");
		mAB = GlWrapper.glGetUniformLocation(mProgram, "a");
	}
	public void release() {
		vertexBuffer = null;
		GlWrapper.glDeleteProgram(mProgram);
	}
	private float[] vdef = new float[16];
	float[] vpos = new float[16];
	public void drawQuad(int texkey,PointF[] vpos1,PointF[] vstuv,int blendMode) {
		GlWrapper.glUseProgram(mProgram);
		GlWrapper.glEnableVertexAttribArray(mPositionHandle);
		vertexBuffer.position(0);
		GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, 
				false, 3 * 4, vertexBuffer); 
		// outrect is uploaded before vdef is reused for suv, and the shader reads only its z and
		// w.
		vdef[0] = 0;
		vdef[1] = 0;
		vdef[2] = 1.0f/mRender.getCanvasWidth();
		vdef[3] = 1.0f/mRender.getCanvasHeight();

		GlWrapper.glUniform4fv(mOutRectHandle, 1,  vdef,0);
		// vstuv must hold four points when it is given, and vpos1 always needs four non-null
		// points.
		if (vstuv!=null) {
			for(int i=0;i<4;i++ ) {
				vdef[i*2+0] = vstuv[i].x;
				vdef[i*2+1] = vstuv[i].y;
			}
		}else {
			// The default maps the whole texture: corner 0 to (0,0), corner 1 to (1,0), corner 2
			// to (1,1) and corner 3 to (0,1).
			vdef[0] = 0;
			vdef[1] = 0;
			vdef[2] = 1.0f;
			vdef[3] = 0;
			vdef[4] = 1.0f;
			vdef[5] = 1.0f;
			vdef[6] = 0;
			vdef[7] = 1.0f;
		}


		GlWrapper.glUniform2fv(mUVRectHandle, 4,  vdef,0);
		
		vpos[0] = vpos1[0].x;
		vpos[1] = vpos1[0].y;
		vpos[2] = vpos1[1].x;
		vpos[3] = vpos1[1].y;
		vpos[4] = vpos1[2].x;
		vpos[5] = vpos1[2].y;
		vpos[6] = vpos1[3].x;
		vpos[7] = vpos1[3].y;
		GlWrapper.glUniform2fv(mVPosRectHandle, 4,  vpos,0);
		GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
		GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D,texkey);
		GlWrapper.glUniform1i(mTexSamplerHandle, 0);

		GlWrapper.glUniform1f(mBrightHandle,g.getBright());
		mRender.setBlendMode(blendMode);
		GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}
}

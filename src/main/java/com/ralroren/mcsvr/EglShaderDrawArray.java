package com.ralroren.mcsvr;

import android.opengl.GLES20;

import java.nio.Buffer;

public class EglShaderDrawArray {	
	/**
	 * Unlike the arc shader, bright here is a single float applied to rgb only, so texture alpha
	 * passes through unchanged.
	 */
	private final String fragmentShaderCode =
		"precision mediump float;" + 
		"uniform vec4 vColor;" +
		"varying vec2 v_texCoord;" +
		"uniform sampler2D s_texture;" +
		"uniform float bright;" + //lighting
		"void main() {" +
		"  gl_FragColor = texture2D( s_texture, v_texCoord );" +
		"  gl_FragColor.rgb *= bright;" + 
		"}";

	/**
	 * fkscreen scales positions into 0..1 before they are mapped to clip space. fkscreen.x=0.5
	 * with x=1 gives clip x 0.
	 */
	private final String VS_Rect =
		"uniform vec2  fkscreen;"+ 
		"attribute vec4 vPosition;" +
		"attribute vec2 uv;" +
		"varying vec2 v_texCoord;" +
		"void main() {" +
		"  float x = vPosition.x*fkscreen.x*2.0-1.0;" +
		"  float y = 1.0-(vPosition.y*fkscreen.y)*2.0;" +
		"  gl_Position = vec4(x, y, 0.0, 1.0);" +
		"  v_texCoord = uv.xy;" +
		"}";

	private int mProgram;
	private int mPositionHandle;//only x,y
	private int mTexSamplerHandle;
	private int mFkScreenHandle;
	private int mBrightHandle;//N->1
	private int mUvHandle;
	EglRender mRender=null;
	
	public EglShaderDrawArray(EglRender render){
		mRender = render;
	}

	public void initRender(){
			int fragmentShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER,fragmentShaderCode);
			int vertexShader= EglRender.loadShader(GLES20.GL_VERTEX_SHADER,VS_Rect);
			// create empty OpenGL ES Program
			mProgram = GlWrapper.glCreateProgram();
			// add the vertex shader to program
			GlWrapper.glAttachShader(mProgram, vertexShader);
			// add the fragment shader to program
			GlWrapper.glAttachShader(mProgram, fragmentShader);
			// creates OpenGL ES program executables
			GlWrapper.glLinkProgram(mProgram);
			// get handle to vertex shader's vPosition member
			mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
			mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
			mFkScreenHandle=GlWrapper.glGetUniformLocation(mProgram, "fkscreen");
			mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
			mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
	}

	public void release(){
		GlWrapper.glDeleteProgram(mProgram);
	}
	private float vdef[]=new float[4];
	/**
	 * Draws tricount separate triangles from the given vertex list and uv buffer.
	 * Stride 12 is three 4-byte floats, matching the position size of 3.
	 */
	public void drawTriangleList(int texid,
			int tricount,Buffer vlist,int vListSize,Buffer uvBufer,
			int forcecolor,int blendMode)
	{
		// Add program to OpenGL environment
		GlWrapper.glUseProgram(mProgram);
		// Enable a handle to the triangle vertices
		GlWrapper.glEnableVertexAttribArray(mPositionHandle);
		// vertex position
		GlWrapper.glVertexAttribPointer(mPositionHandle, 3,
                         GLES20.GL_FLOAT, false,
                         12, vlist);	
		// Enable a handle to the texture coord
		GlWrapper.glEnableVertexAttribArray(mUvHandle);
		GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false,  0, uvBufer);
		// Positions are canvas pixels; fkscreen (1/canvas size) scales them into 0..1.
		GlWrapper.glUniform2f(mFkScreenHandle, 1.0f/mRender.getCanvasWidth(), 1.0f/mRender.getCanvasHeight());
		// bind input texture			  
		GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);// set the active texture unit to texture unit 0.
		GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texid);// bind the texture to this unit.
		// tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
		GlWrapper.glUniform1i(mTexSamplerHandle, 0);
		// Brightness is read from the player on every draw.
		GlWrapper.glUniform1f(mBrightHandle,g.getBright());
		mRender.setBlendMode(blendMode);
		// Three vertices per triangle with no sharing. tricount 0 draws nothing.
		GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, tricount*3);
	}
}

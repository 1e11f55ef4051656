/*
 * Draws a closed outline through four 3D points as a two-pixel line strip, seen through the scene
 * camera. initRender builds a small program and a fixed vertex buffer whose x values are only
 * indices. drawQuad uploads the corners as a uniform array, and the vertex shader picks each
 * corner by that index. drawQuad needs the program and vertexBuffer, so initRender must succeed
 * first.
 */
package com.ralroren.mcsvr;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.ralroren.mcsvr.EglRender.EglShaderState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class EglShaderDraw3DQuadLine
{
	EglRender mRender=null;
    public EglShaderDraw3DQuadLine(EglRender owner)
    {
    	mRender=owner;
    }
    
    /**
     * Each vertex holds only its index in x, and the shader looks up the real position in p, so
     * this buffer never changes. drawQuad reads the first five entries.
     */
    float VERTEX[]={
    		0,0,0,
    		1,0,0,
    		2,0,0,
    		3,0,0,
    		4,0,0,
    		5,0,0
    };
    
    private FloatBuffer vertexBuffer;
    private int mProgram;
    
    private int mPositionHandle;
    private int mUvHandle;
    
    private int mOutRectHandle;
    private int mVPosRectHandle;
    private int mBrightHandle;
    
    private int handle_matMVP;
    private int handle_color;
    
    /**
     * Adding 0.1 before the int cast keeps an index such as 2.0, read back as 1.9999, from
     * truncating to 1.
     */
    private final String VS_Rect=
        "uniform mat4 matMVP; "+
        "uniform vec4 outrect;"+
        "uniform vec2 suv[4];"+
        "uniform vec3 p[5];"+
        "attribute vec4 vPosition;"+
        "attribute vec2 uv;"+
        "void main() {"+
        "  int idx = int(vPosition.x+0.1);"+
        "  vec4 t = vec4(p[idx].xyz,1.0);"+
        " gl_Position= matMVP*t;}";
        
    private final String fragmentShaderCode =
        "precision mediump float;" +
        "uniform vec4 vColor;" +
        "uniform sampler2D s_texture;"+
        "uniform float bright;"+
        "void main() {" +
        "  gl_FragColor = vColor;" +
        "  gl_FragColor.rgb *= bright;" +
        "}";

    
	public boolean initRender()
	{
		boolean ret=false;
        try
        {
	    	// glVertexAttribPointer reads client memory from a direct buffer, so the buffer is
	    	// direct and in native byte order.
	    	ByteBuffer bb = ByteBuffer.allocateDirect(VERTEX.length*4);
	    	bb.order(ByteOrder.nativeOrder()); 
	    	vertexBuffer=bb.asFloatBuffer();    	
	    	vertexBuffer.put(VERTEX);			   
			vertexBuffer.position(0);			
			
			int fragmentShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
			int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);
	
			mProgram = GlWrapper.glCreateProgram();				// create empty OpenGL ES Program
			GlWrapper.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
			GlWrapper.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
			GlWrapper.glLinkProgram(mProgram);	// creates OpenGL ES program executables
			// Shaders attached to a program can be deleted right after linking; GL frees them
			// together with the program.
			GLES20.glDeleteShader(vertexShader);
			GLES20.glDeleteShader(fragmentShader);
	
			mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
			mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
			mOutRectHandle=GlWrapper.glGetUniformLocation(mProgram,"outrect");
			mVPosRectHandle=GlWrapper.glGetUniformLocation(mProgram, "p");
			mBrightHandle=GlWrapper.glGetUniformLocation(mProgram, "bright");
			handle_matMVP=GlWrapper.glGetUniformLocation(mProgram, "matMVP");
			handle_color=GlWrapper.glGetUniformLocation(mProgram, "vColor");
			
			ret=true;
	    }
	    catch (Exception E)
	    {
	    	E.printStackTrace();
	    	// state is only set on failure; a successful build leaves it at emShaderNull.
	    	state=EglShaderState.emShaderFailed;
	    }
		return ret;
	}
    
    public void release()
    {
    	vertexBuffer=null;
    	GlWrapper.glDeleteProgram(mProgram);
    }
    
    EglShaderState state=EglShaderState.emShaderNull;
    private float[] mMVPMatrix=new float[16];
    private float[] mTmpMatrix=new float[16];

    float vpos[]=new float[32];
    private float[] vdef=new float[64];
    
    /**
     * arr must hold at least four points. matWorld, when given, goes between view and projection,
     * so MVP = projection * view * world; without it MVP = projection * view.
     */
    public void drawQuad(int color, TGtPos[] arr, int blendMode, float[] matWorld, float z)
    {
    	GlWrapper.glUseProgram(mProgram);
    	if (matWorld==null)
    	{
    		Matrix.multiplyMM(mMVPMatrix, 0, mRender.getCamera().getProjectionMatrix(), 0, mRender.getCamera().getViewMatrix(), 0);
    	}
    	else
    	{
    		Matrix.multiplyMM(mTmpMatrix, 0, mRender.getCamera().getViewMatrix(), 0, matWorld, 0);
    		Matrix.multiplyMM(mMVPMatrix, 0, mRender.getCamera().getProjectionMatrix(), 0, mTmpMatrix, 0);		
    	}    	
		GlWrapper.glUniformMatrix4fv(handle_matMVP, 1, false, mMVPMatrix, 0);
		
    	GlWrapper.glEnableVertexAttribArray(mPositionHandle);
		vertexBuffer.position(0);
		GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer); //sizeof(float)*3
		
		vdef[0]=0;
		vdef[1]=0;
		vdef[2]=1.0f/mRender.getCanvasWidth();
		vdef[3]=1.0f/mRender.getCanvasHeight();
		GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef, 0);

		vpos[0]=arr[0].x;
		vpos[1]=arr[0].y;
		vpos[2]=arr[0].z;
		
		vpos[3]=arr[1].x;
		vpos[4]=arr[1].y;
		vpos[5]=arr[1].z;
		
		vpos[6]=arr[2].x;
		vpos[7]=arr[2].y;
		vpos[8]=arr[2].z;
		
		vpos[9]=arr[3].x;
		vpos[10]=arr[3].y;
		vpos[11]=arr[3].z;
		
		// Repeating the first corner as the fifth point makes the five-vertex line strip end where
		// it began, which closes the outline.
		vpos[12]=arr[0].x; //第五个，用于线型
		vpos[13]=arr[0].y;
		vpos[14]=arr[0].z;
		
		GlWrapper.glUniform3fv(mVPosRectHandle, 5, vpos, 0); //5 个坐标

		EglRender.getColor4(color, vdef);
		GlWrapper.glUniform4fv(handle_color, 1, vdef, 0);
		
		GlWrapper.glUniform1f(mBrightHandle, g.getBright());
    	mRender.setBlendMode(blendMode);
	
		GlWrapper.glDisable(GLES20.GL_CULL_FACE);
		GlWrapper.glEnable(GLES20.GL_DEPTH_TEST);

		// Line width goes back to 1 after the draw so that later line draws are not widened.
		GlWrapper.glLineWidth(2);
		GlWrapper.glDrawArrays(GLES20.GL_LINE_STRIP, 0, 5);
		GlWrapper.glLineWidth(1);

		GlWrapper.glDisable(GLES20.GL_DEPTH_TEST);
    }
}

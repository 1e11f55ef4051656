/*
 * Fills one or more canvas rectangles with a flat color scaled by brightness. initRender compiles
 * and links the program and looks up its handles; it has no catch, so any exception from shader
 * loading reaches the caller. drawColor picks the blend mode from the color's alpha and binds the
 * vertex buffer shared by the EglRender. It then asks the renderer for a list of output rects,
 * uploads them as one uniform array and draws six vertices per rect.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES20;

public class EglShaderDrawColor
{
	private int mProgram;
	private int mPositionHandle;
	private int mUvHandle;
	private int mOutRectHandle;
	private int mHandle3_color;
	private int mBrightHandle;

    EglRender mRender = null;
	/**
	 * outrect holds up to 16 rects, and each vertex's z selects its rect, so all the rects listed
	 * by refreshOutRectList are drawn in a single call.
	 */
	private  final String vertexShaderCode = "uniform vec4 outrect[16];attribute vec4 vPosition;void main() {  int idx = int(vPosition.z);  vec4 rt = outrect[idx];  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;  gl_Position=vec4(x,y,0.0,1.0);}";
	private  final String PS_Color = "precision mediump float;uniform vec4 vColor;uniform sampler2D s_texture;uniform float bright;void main() {  gl_FragColor = vColor;  gl_FragColor.rgb *= bright;}";
	public EglShaderDrawColor(EglRender _render)
	{
		mRender = _render;
	}
    public void release()
    { 

        GlWrapper.glDeleteProgram(mProgram);
    } 
    public void initRender() 
    {
     
            int vertexShader;
            int fragmentShader;
 
			fragmentShader =  EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER , PS_Color);
            vertexShader =  EglRender.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
 
			mProgram =  GlWrapper.glCreateProgram();                 // create empty OpenGL Program
			GlWrapper.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
			GlWrapper.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
			GlWrapper.glLinkProgram(mProgram);  


			mPositionHandle =  GlWrapper.glGetAttribLocation(mProgram, "vPosition");
			mOutRectHandle =  GlWrapper.glGetUniformLocation(mProgram, "outrect"); 
			mHandle3_color =  GlWrapper.glGetUniformLocation(mProgram, "vColor");
			mBrightHandle =  GlWrapper.glGetUniformLocation(mProgram, "bright"); 
 
    }
    float[] vdef = new float[4];
    void drawColor(RectF _rect, int _color)
    {
		EglRender.getColor4(_color, vdef);

		// A fully transparent color draws nothing. Partial alpha uses blend mode 3 and opaque
		// colors use blend mode 0.
		if(vdef[3] == 0) return;

		if(vdef[3] < 1)
			mRender.setBlendMode(3);
		else
			mRender.setBlendMode(0);

        
         GlWrapper.glUseProgram(mProgram);
         GlWrapper.glEnableVertexAttribArray(mPositionHandle);
         GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(), GLES20.GL_FLOAT, false, mRender.getVertexStride(), mRender.getVertexBuffer());

         GlWrapper.glUniform4fv(mHandle3_color, 1, vdef, 0);
         GlWrapper.glUniform1f(mBrightHandle, g.getBright());

		

		// The program, blend mode and color are already set when N is 0, but then nothing is
		// drawn.
		int N = mRender.refreshOutRectList(_rect,null);
        if(N==0)return;
        float[] rt = mRender.getOutRectlist();
        GlWrapper.glUniform4fv(mOutRectHandle, N, rt, 0); 

        // With N = 3, this draws 18 vertices.
        GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, N*6); 
    }
}

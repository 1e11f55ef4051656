/*
 * Draws an antialiased filled circle in a solid color inside a canvas rectangle; a non-square
 * rectangle gives an ellipse. initRender must run first: it compiles the shaders, links the
 * program, looks up the attribute and uniform locations and sets state. drawColor then binds the
 * vertex and uv buffers shared by the EglRender and uploads color, brightness, target rect, uv
 * range and two edge radii before drawing six vertices. The fragment shader fades alpha between
 * the two squared radii, measured from the uv centre.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES20;

public class EglShaderDrawCircle {
	private int mProgram;
	private int mPositionHandle;
	private int mUvHandle;
	private int mOutRectHandle;
	private int mUVRectHandle;
	private int mHandle3_color;
	private int mBrightHandle;

	private int handle_rr1;
	private int handle_rr2;

    EglRender mRender = null;
    EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;
	/**
	 * Rect values are canvas fractions from 0 to 1 and are mapped to clip space, with y flipped so
	 * the canvas top becomes +1; for example, left 0.25 gives x of -0.5. vPosition.z selects the
	 * outrect entry.
	 */
	private  final String vertexShaderCode = "uniform vec4 outrect[16];uniform vec4 suv;varying vec2 v_texCoord;attribute vec2 uv;attribute vec4 vPosition;void main() {  int idx = int(vPosition.z);  vec4 rt = outrect[idx];  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;  gl_Position=vec4(x,y,0.0,1.0);  v_texCoord = suv.xy+uv*suv.zw;}";
	/**
	 * r2 is the squared distance from the uv centre and is compared with rr1 and rr2 without a
	 * square root, so both uniforms must be squared radii.
	 */
	private  final String PS_Color = "precision highp float;uniform vec4 vColor;uniform sampler2D s_texture;uniform float bright;uniform float rr1;uniform float rr2;varying vec2 v_texCoord;void main() {  vec4 color = vColor;   vec2 uv = v_texCoord-0.5;  float r2 = dot(uv,uv);  float a  =  1.0 - smoothstep(rr1,rr2,r2);  color.a  *= a;  gl_FragColor = color;  gl_FragColor.rgb *= bright;}";
	public EglShaderDrawCircle(EglRender _render)
	{
		mRender = _render;
	}
    public void release()
    { 

        GlWrapper.glDeleteProgram(mProgram);
    }
    public void initRender() 
    {
        try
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
			mUvHandle =  GlWrapper.glGetAttribLocation(mProgram, "uv");

            mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
            handle_rr1 = GlWrapper.glGetUniformLocation(mProgram, "rr1");
            handle_rr2 = GlWrapper.glGetUniformLocation(mProgram, "rr2");
			// This is reached only after every lookup has returned; any exception on the way
			// leaves emShaderFailed instead.
			state = EglRender.EglShaderState.emShaderOk;

        }
        catch(Exception _e) 
        {
        	_e.printStackTrace();
            state = EglRender.EglShaderState.emShaderFailed; 
        }
    }
    float[] vdef = new float[8 * 4];
    void drawColor(RectF _rect, int _color)
    {
        if(_rect!=null)
        {
            // A zero-width or zero-height rect returns before any GL call. A null rect passes here
            // and later falls back to the full canvas.
            if(_rect.width()==0||_rect.height()==0)return;
        }
		EglRender.getColor4(_color, vdef);

         GlWrapper.glUseProgram(mProgram);
         GlWrapper.glEnableVertexAttribArray(mPositionHandle);
         GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(), GLES20.GL_FLOAT, false, mRender.getVertexStride(), mRender.getVertexBuffer());

         GlWrapper.glEnableVertexAttribArray(mUvHandle);
         GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false, 0, mRender.getUvBuffer());

         // vdef holds the color only until this upload, because the steps below reuse the same
         // array for the rect, the uv range and the radii.
         GlWrapper.glUniform4fv(mHandle3_color, 1, vdef, 0);
         GlWrapper.glUniform1f(mBrightHandle, g.getBright());

		if(_rect==null)
			_rect = mRender.getFullRect();

		vdef[0] =  _rect.left / mRender.getCanvasWidth();
		vdef[1] =  _rect.top / mRender.getCanvasHeight();
		vdef[2] =  _rect.width() / mRender.getCanvasWidth();
		vdef[3] =  _rect.height() / mRender.getCanvasHeight(); 
		// Only outrect[0] is uploaded here.
		GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef, 0);
		mRender.setBlendMode(3);
		vdef[0] = vdef[1] = 0;
		vdef[2] = vdef[3] = 1;
        GlWrapper.glUniform4fv(mUVRectHandle, 1, vdef, 0);

        // inner edge of the circle sits about two pixels inside the outer radius
        float rr = 0.5f - 2 / _rect.width();

        // For a rect 100 px wide, rr is 0.48, so rr1 is 0.2304 and rr2 is 0.25 (radius 0.5). Alpha
        // therefore ramps from 1 to 0 over the last 0.02 of uv radius. The ramp comes from the
        // width alone, so on a taller rect it spans a different pixel count vertically.
        vdef[0] = rr * rr;
        vdef[1] = 0.25f;

        GlWrapper.glUniform1f(handle_rr1, vdef[0]);
        GlWrapper.glUniform1f(handle_rr2, vdef[1]);

        GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6); 
    }
}

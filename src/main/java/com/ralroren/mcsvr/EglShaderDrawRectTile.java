/*
 * Draws one rectangle filled with a repeating sub-region of a texture. The vertex shader places
 * the quad from a canvas-relative rect and multiplies its UVs by a repeat count. The fragment
 * shader wraps them with fract and maps them into the suv sub-rect, so the tiling does not rely on
 * the texture's wrap mode. initRender builds the program and caches its locations, drawRect
 * uploads the uniforms and draws two triangles, and release deletes the program.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES20;

public class EglShaderDrawRectTile {
	EglRender mRender = null;
	private int mProgram;
	private int mPositionHandle;
	/**
	 * outrect is x, y, width and height as fractions of the canvas. A vertex x of 0 lands on the
	 * rect's left edge and 1 on its right, and clip y is flipped so that 0 is the top.
	 */
	private final String VS_Rect =
	"uniform vec4 outrect;" +
	"uniform vec2 repeat;" +
	"attribute vec4 vPosition;" +
	"attribute vec2 uv;" +
	"varying vec2 v_texCoord;" +
	"void main() {" +
	"  vec4 rt = outrect;" +
	"  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;" +
	"  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;" +
	"  gl_Position=vec4(x,y,0.0,1.0);" +
	"  v_texCoord = uv*repeat;" +
	"}";
	
	/**
	 * With repeat 3 the texcoord runs from 0 to 3, fract turns it into three 0..1 cycles, and each
	 * cycle is squeezed into suv, so the sub-region appears three times.
	 */
	private final String fragmentShaderCode =
	"precision mediump float;" +
	"uniform vec4 vColor;" +
	"varying vec2 v_texCoord;"+
	"uniform vec4 suv;" +
	"uniform sampler2D s_texture;"+
	"uniform vec4 bright;"+
	"void main() {"+
    "  vec2 uv = suv.xy + fract(v_texCoord)*suv.zw;" +
    "  vec4 color = texture2D( s_texture, uv );"+
    "  gl_FragColor = color;"+
    "  gl_FragColor *= bright;"+
	"}";
	
	private int mUvHandle;
	private int mTexSamplerHandle;
	private int mUVRectHandle;
	private int mOutRectHandle;
	private int handle_repeat;
	private float[] vdef = new float[4];
	EglRender.EglShaderState mState = EglRender.EglShaderState.emShaderNull;
	
	public EglShaderDrawRectTile(EglRender rd)
	{
		mRender = rd;
	}
	/**
	 * Failure shows only in mState.
	 */
	public void initRender()
	{
		try
		{
			int mPixelShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
			int mVertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);
			mProgram = GlWrapper.glCreateProgram();
			GlWrapper.glAttachShader(mProgram, mVertexShader);
			GlWrapper.glAttachShader(mProgram, mPixelShader);
	        GlWrapper.glLinkProgram(mProgram);
	        mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
	        mUvHandle = GlWrapper.glGetAttribLocation(mProgram,"uv");
	        mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram,"s_texture");
	        mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram,"outrect");
	        mUVRectHandle =  GlWrapper.glGetUniformLocation(mProgram,"suv");
	        mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
	        handle_repeat = GlWrapper.glGetUniformLocation(mProgram, "repeat");
	        mState = EglRender.EglShaderState.emShaderOk;
		}
		catch(Exception e)
		{
			mState = EglRender.EglShaderState.emShaderFailed;
			e.printStackTrace();
		}		
	}
	public void release()
	{
		GlWrapper.glDeleteProgram(mProgram);		
	}
	/**
	 * Location of the bright uniform, filled by initRender.
	 */
	private int mBrightHandle;
	public void drawRect(int tex,
			RectF dr,
			RectF uv,
			int blendMode,
			float alpha,
			int color,
			float repeat_x,
			float repeat_y
			)
	{
		GlWrapper.glUseProgram(mProgram);
        GlWrapper.glEnableVertexAttribArray(mPositionHandle);
         GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(),
                 GLES20.GL_FLOAT, false,
                 mRender.getVertexStride(), mRender.getVertexBuffer());
         
         // A location of -1 means the linked program has no uv attribute, so no pointer is set.
         if(mUvHandle>=0){
        	 	GlWrapper.glEnableVertexAttribArray(mUvHandle);
        	 	GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false, 0, mRender.getUvBuffer());
         }
         if(dr == null) dr = mRender.getFullRect();
         // Converts the pixel rect to canvas fractions: dr (100,50,300,250) on a 1000x500 canvas
         // gives (0.1,0.1,0.2,0.4).
         vdef[0] = dr.left/((float)mRender.getCanvasWidth());
         vdef[1] = dr.top/((float)mRender.getCanvasHeight());
         vdef[2] = dr.width()/((float)mRender.getCanvasWidth());
         vdef[3] = dr.height()/((float)mRender.getCanvasHeight());
        GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef, 0);
        if(uv != null)
        {
        	vdef[0]= uv.left;
        	vdef[1] = uv.top;
        	vdef[2] = uv.width();
        	vdef[3] = uv.height();
        }
        else
        {
        	vdef[0] = 0;
        	vdef[1] = 0;
        	vdef[2] = 1;
        	vdef[3] = 1;
        }
        GlWrapper.glUniform4fv(mUVRectHandle,1, vdef,0);
        // A zero repeat would multiply every texcoord to 0 and sample a single texel, so it is
        // treated as 1. The 2-component upload reads only the first two vdef entries.
        vdef[0] = repeat_x==0?1:repeat_x;
        vdef[1] = repeat_y==0?1:repeat_y;
        GlWrapper.glUniform2fv(handle_repeat, 1, vdef,0);
       //set color
         GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
         GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
         GlWrapper.glUniform1i(mTexSamplerHandle, 0);
         
         //set bright
         mRender.setBrightHandle(mBrightHandle, alpha,color,blendMode);

         // The blend mode is applied after bright has been set from alpha and color.
         mRender.setBlendMode(blendMode);
         // Six vertices form the quad's two triangles.
         GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES,0,6);
	}
}

/*
 * Draws a texture split into up to 16 sub-rectangles in one call, replacing each fragment's colour
 * with the colour of a second mask texture weighted by the first texture's alpha. initRender
 * builds the program and caches its locations. drawRect asks the shared EglRender to compute the
 * output rects and source UVs and derives per-rect mask UVs from them. It then binds the image on
 * unit 0 and the mask on unit 1, and draws six vertices per rect.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES20;

public class EglShaderDrawRectMsk {
	EglRender mRender = null;
	private int mProgram;
	private int mPositionHandle;
	/**
	 * Vertex z selects one of 16 array slots, so the shared vertex buffer must carry a rect index
	 * in z. outrect holds x, y, width and height as fractions of the canvas, mapped to clip space
	 * with y flipped; suv and auv give the image and mask UV rects for the same slot.
	 */
	private final String VS_Rect =
	"uniform vec4 outrect[16];" +
	"uniform vec4 suv[16];" +
	"uniform vec4 auv[16];" +
	"attribute vec4 vPosition;" +
	"attribute vec2 uv;" +
	"varying vec2 v_texCoord;" +
	"varying vec2 uvmsk;" +
	"void main() {" +
	"  int idx = int(vPosition.z);" +
	"  vec4 rt = outrect[idx];" +
	"  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;" +
	"  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;" +
	"  gl_Position=vec4(x,y,0.0,1.0);" +
	"  vec4 uv2 = suv[idx];" +
	"  v_texCoord = uv2.xy + uv*uv2.zw;" +
	"  vec4 uv3 = auv[idx];" +
	"  uvmsk = uv3.xy + uv*uv3.zw;" +
	"}";
	
	/**
	 * Output rgb is the mask's rgb times the image's alpha, and alpha stays the image's; the
	 * result is then scaled by bright.
	 */
	private final String fragmentShaderCode =
	"precision mediump float;" +
	"uniform vec4 vColor;" +
	"varying vec2 v_texCoord;"+
	"varying vec2 uvmsk;" +
	"uniform sampler2D s_texture;"+
	"uniform sampler2D s_colormsk;" +
	"uniform vec4 bright;"+
	"void main() {"+
    "  vec4 color = texture2D( s_texture, v_texCoord );"+
    "  vec4 colormsk = texture2D( s_colormsk, uvmsk );" +
    "  color.rgb = colormsk.rgb*color.a;" +
    "  gl_FragColor = color;"+
    "  gl_FragColor *= bright;"+
	"}";

	private int mUvHandle;
	private int mTexSamplerHandle;
	private int mUVRectHandle;
	private int mOutRectHandle;
	private float[] vdef = new float[4];
	private int handle_auv;
	private int handle_s_colormsk;
	private int mBrightHandle;
	EglRender.EglShaderState mState = EglRender.EglShaderState.emShaderNull;
	/**
	 * Mask UV rect reused across draws and reset on every call.
	 */
	TGtRect t_auv = new TGtRect();
	
	public EglShaderDrawRectMsk(EglRender rd)
	{
		mRender = rd;
	}
	/**
	 * Failure is recorded only in mState, since nothing is returned.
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
	        handle_auv = GlWrapper.glGetUniformLocation(mProgram,"auv");
	        handle_s_colormsk = GlWrapper.glGetUniformLocation(mProgram, "s_colormsk");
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
	public void drawRect(int tex,
			RectF dr,
			RectF uv,
			int blendMode,
			float bright,
			int colortex,
			RectF colorrt
			)
	{
		GlWrapper.glUseProgram(mProgram);
        GlWrapper.glEnableVertexAttribArray(mPositionHandle);
         GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(),
                 GLES20.GL_FLOAT, false,
                 mRender.getVertexStride(), mRender.getVertexBuffer());
         
        GlWrapper.glEnableVertexAttribArray(mUvHandle);
        GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false, 0, mRender.getUvBuffer());
        // A missing dr falls back to the renderer's full rect, and a missing colorrt means the
        // whole mask texture.
        RectF outRect = dr == null ? mRender.getFullRect() : dr;
        if(colorrt == null) t_auv.set(0, 0, 1, 1);
        else t_auv.set(colorrt);
        t_auv.floor();
        // The renderer fills its output rect and UV lists and returns the count. With zero rects
        // nothing is uploaded or drawn, although the program and attributes are already enabled.
        int m_rectCount = mRender.refreshOutRectList(outRect, uv);
        if(m_rectCount == 0) return;
        float []outrtlist = mRender.getOutRectlist();
        // Output rects and image UVs are uploaded with the same count so that every index has a
        // full set.
        GlWrapper.glUniform4fv(mOutRectHandle, m_rectCount, outrtlist,0);
        GlWrapper.glUniform4fv(mUVRectHandle, m_rectCount, mRender.getOutUVList(),0);
        float []auvlist = mRender.getOutUVList1();
        // Mask UVs are computed from the output rects and t_auv into the renderer's second UV list
        // before that list is uploaded.
        mRender.refreshOutListByRtList(dr,outrtlist,m_rectCount,t_auv,auvlist);
        GlWrapper.glUniform4fv(handle_auv,m_rectCount, auvlist,0);
       //set color
        GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
        GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
        GlWrapper.glUniform1i(mTexSamplerHandle, 0);
       //set msk color 
        GlWrapper.glActiveTexture(GLES20.GL_TEXTURE1);
        GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, colortex);
        // Sampler values are unit numbers, 0 for the image and 1 for the mask, matching the units
        // just bound.
        GlWrapper.glUniform1i(handle_s_colormsk, 1);
         
         //set bright; blend mode 3 is drawn as mode 1 here
         if(blendMode == 3) blendMode = 1;
         g.getPlayer().getMcvRender().setBrightHandle(mBrightHandle, bright,-1,blendMode);
         mRender.setBlendMode(blendMode);
         // Each rect contributes two triangles, so 3 rects draw 18 vertices.
         GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES,0,m_rectCount*6);
	}
}

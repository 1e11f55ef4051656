/*
 * Draws one textured quad as an alpha-only mask with a GLES2 program. Its vertex shader places,
 * rotates or squashes, zooms and translates the quad in canvas pixels, and its fragment shader
 * writes the texture's alpha into every channel. initRender must run before drawRect, because it
 * compiles the program and caches its attribute and uniform locations; release deletes the
 * program. drawRect takes the vertex and UV buffers, the canvas size and the bright and blend
 * handling from the shared EglRender, uploads its uniforms and draws two triangles.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES20;

public class EglShaderDrawRectMatrixFore {
	EglRender mRender = null;
	private int mProgram;
	private int mPositionHandle;
	/**
	 * Each vertex is offset by center, scaled by the rect size, multiplied by the 2x2 matrix in
	 * sc, scaled by zoom and shifted by trans, which gives canvas pixels. fkscreen holds the
	 * reciprocal canvas size, so on a 1000-wide canvas pixel x 250 becomes 0.25 and then clip x
	 * -0.5; y is flipped so that 0 is the top.
	 */
	private final String VS_Rect ="uniform vec2 center;" +
	"uniform vec2 trans;"+
	"uniform vec2 size;"+
	"uniform vec2 zoom;"+
	"uniform vec4 sc;"+
	"uniform vec2 fkscreen;"+
	"uniform vec4 suv;"+
	"attribute vec4 vPosition;" +
	"attribute vec2 uv;" +
	"varying vec2 v_texCoord;" +
	"void main() {" +
	"   vec4 pos = vPosition;" +
	"   vec2 pos1 = (pos.xy-center)*size;"+
	"   pos.x = pos1.x*sc.x+pos1.y*sc.y;"+
	"   pos.y = pos1.x*sc.z+pos1.y*sc.w;"+
	"   pos.xy *=  zoom;"+
	"   pos.xy += trans;"+
	"   pos.xy *= fkscreen.xy;"+
	"   gl_Position.x = pos.x*2.0-1.0;"+
	"   gl_Position.y = 1.0-pos.y*2.0;"+
	"   gl_Position.z = 0.1;"+
	"   gl_Position.w = 1.0;"+
	"   v_texCoord = suv.xy+uv*suv.zw;"+
	"}";
	
	/**
	 * Every output channel is the texture's alpha, so colour is discarded and only coverage
	 * remains, which is then scaled per channel by bright.
	 */
	private final String fragmentShaderCode =
	"precision mediump float;" +
	"uniform vec4 vColor;" +
	"varying vec2 v_texCoord;"+
	"uniform sampler2D s_texture;"+
	"uniform vec4 bright;"+
	"uniform float alpha;"+
	"void main() {"+
    "  vec4 color = texture2D( s_texture, v_texCoord );"+
    "  gl_FragColor = vec4(color.a,color.a,color.a,color.a);"+
    "  gl_FragColor *= bright;"+
	"}";
	private int mCenterHandle;
	/**
	 * Scratch array reused first for the sc matrix and then for the suv rect; each use is uploaded
	 * before the next one overwrites it.
	 */
	private float[] vdef = new float[4];
	private int mTransHandle;
	private int mScaleHandle;
	private int handle_rot;
	private int mUvHandle;
	private int mTexSamplerHandle;
	private int mUVRectHandle;
	private int handle_zoom;
	private int mBrightHandle;
	private int mFkScreenHandle;
	EglRender.EglShaderState mState = EglRender.EglShaderState.emShaderNull;
	public EglShaderDrawRectMatrixFore(EglRender rd)
	{
		mRender = rd;
	}
	/**
	 * Returns true and sets mState to ok once the program is linked and its locations are fetched;
	 * any exception marks the shader failed and returns false.
	 */
	public boolean initRender()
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
	        mUVRectHandle =GlWrapper.glGetUniformLocation(mProgram,"suv");
	        mTransHandle = GlWrapper.glGetUniformLocation(mProgram,"trans");
	        mScaleHandle = GlWrapper.glGetUniformLocation(mProgram,"size");
	        handle_rot = GlWrapper.glGetUniformLocation(mProgram,"sc");
	        mCenterHandle = GlWrapper.glGetUniformLocation(mProgram,"center");
	        mFkScreenHandle = GlWrapper.glGetUniformLocation(mProgram,"fkscreen");
	        mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
	        handle_zoom   = GlWrapper.glGetUniformLocation(mProgram, "zoom");
	        mState = EglRender.EglShaderState.emShaderOk;
	        return true;
		}
		catch(Exception e)
		{
			mState = EglRender.EglShaderState.emShaderFailed;
			e.printStackTrace();
		}
        return false;
	}
	public void release()
	{
		// The cached locations still refer to the deleted program, so initRender has to run again
		// before the next drawRect.
		GlWrapper.glDeleteProgram(mProgram);		
	}
	public void drawRect(int tex,
			RectF dr,
			RectF uv,
			int blendMode,
			float radian,
			float centerx,
			float centery,
			float mx,
			float my,
			float bright,
			float zoomx,
			float zoomy,
			int type,
			int brightcol
			)
	{
		// Converts degrees to radians with the sign flipped, so 90 gives -pi/2.
		float fRad = -radian*3.1415925f/180;
		GlWrapper.glUseProgram(mProgram);
        GlWrapper.glEnableVertexAttribArray(mPositionHandle);
         GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(),
                 GLES20.GL_FLOAT, false,
                 mRender.getVertexStride(), mRender.getVertexBuffer());
         
        GlWrapper.glEnableVertexAttribArray(mUvHandle);
        GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false, 0, mRender.getUvBuffer());
        // Without a rect the quad takes the canvas size; only the width and height of dr are used,
        // and the position comes from mx and my.
        if(dr == null)
        {
       	 dr = new RectF(0,0,mRender.getCanvasWidth(),mRender.getCanvasHeight());
        }
        float w = dr.width();
        float h = dr.height();
        GlWrapper.glUniform2f(mCenterHandle, centerx, centery);
        GlWrapper.glUniform2f(mTransHandle, mx, my);
        GlWrapper.glUniform2f(mScaleHandle, w, h);
        GlWrapper.glUniform2f(handle_zoom, zoomx, zoomy);
        // Type 1 scales x by cos and leaves y alone, so the quad narrows horizontally (60 degrees
        // halves its width); type 2 does the same vertically. Any other type is a full rotation:
        // 90 degrees gives sc = (0,-1,1,0), which maps (x,y) to (-y,x).
        if(type == 1)
        {
        	vdef[0] = (float)Math.cos(fRad);
        	vdef[1] = 0;
        	vdef[2] = 0;
        	vdef[3] = 1;
        }
        else if(type == 2)
        {
        	vdef[0] = 1.0f;
        	vdef[1] = 0;
        	vdef[2] = 0;
        	vdef[3] = (float)Math.cos(fRad);
        }
        else
        {
        	vdef[0] =  (float)Math.cos(fRad);
        	vdef[1] =  (float)Math.sin(fRad);
        	vdef[2] = -vdef[1];
        	vdef[3] =  vdef[0];
        }
        GlWrapper.glUniform4fv(handle_rot, 1, vdef, 0);
        //set fk_screen
        GlWrapper.glUniform2f(mFkScreenHandle, 1.0f/((float)mRender.getCanvasWidth()),
        		1.0f/((float)mRender.getCanvasHeight()));
         // A null uv samples the whole texture; otherwise v_texCoord = left/top + uv*width/height,
         // so the rect (0.5,0)-(1,1) maps uv 0 to 0.5 and uv 1 to 1.
         if(uv != null)
         {
        	 vdef[0] = uv.left;
        	 vdef[1] = uv.top;
        	 vdef[2] = uv.width();
        	 vdef[3] = uv.height();
         }
         else
         {
        	 vdef[0]= 0;
        	 vdef[1] = 0;
        	 vdef[2] = 1;
        	 vdef[3] = 1;
         }
         GlWrapper.glUniform4fv(mUVRectHandle, 1, vdef,0);
        //set color
         GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
         GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
         // The sampler reads unit 0, where tex was just bound.
         GlWrapper.glUniform1i(mTexSamplerHandle, 0);
         // Bright is handed to the renderer together with its uniform location before the blend
         // mode is set.
         mRender.setBrightHandle(mBrightHandle, bright,brightcol,blendMode);
         mRender.setBlendMode(blendMode);
         // Six vertices from the shared buffers form the quad's two triangles.
         GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES,0,6);
	}
}

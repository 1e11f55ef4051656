/*
 * Draws textured and solid-coloured 2D geometry with three OpenGL ES programs: one for plain
 * textured triangles, one for skewed quads whose texture coordinates are corrected per fragment,
 * and one for flat colour. The create* methods pack rectangles, triangles or quads into direct
 * float buffers, and drawQBuffer sends each part of a QBuffer to the matching program. initRender
 * must run on a thread with a current GL context before any draw, and release deletes the
 * programs. All three programs take pixel positions and convert them to clip space using 1/width
 * and 1/height.
 */
package com.ralroren.mcsvr;

import android.opengl.GLES31;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class EglShaderDrawList {
	/**
	 * Gives Shader1 and Shader2 their brightness uniform and blend-state setup, and gives Shader3
	 * its blend mode, so it must be non-null before any draw.
	 */
	EglRender mRender=null;
	public EglShaderDrawList(EglRender r){mRender=r;}
	/**
	 * Compiles and links all three programs and caches their attribute and uniform locations; the
	 * draw methods depend on these handles.
	 */
	public void initRender()
	{
		mShader1.initRender();
		mShader2.initRender();
		mShader3.initRender();
	}
	/**
	 * After this the cached program ids are deleted, so initRender has to run again before the
	 * next draw.
	 */
	public void release()
	{
		mShader1.release();
		mShader2.release();
		mShader3.release();		
	}
	/**
	 * Textured program for quads packed 11 floats per vertex by createVertexBufferQ, used for
	 * quads that are not rectangles.
	 */
	class Shader2
	{
		private int    mProgram;
		private int    mPositionHandle;
		private int    mFkScreenHandle;		
		private int    mBrightHandle;
		private int    mUvHandle;
		private int    mTexSamplerHandle;
		private int    mDxyHandle;
		private int    mSUVHandle;
		private int    mABHandle;
		/**
		 * Maps pixel x from 0..width to clip -1..1 and pixel y from 0..height to 1..-1, so y grows
		 * downward. It also turns uv into a 0..1 position inside the rectangle suv, e.g. uv
		 * (0.3,0.4) with suv (0.2,0.2,0.4,0.4) gives (0.25,0.5).
		 */
		private final String VS_Rect=
				  "attribute vec4 vPosition;"
				+ "attribute vec2 uv;"
				+ "attribute vec4 vSuv;"
				+ "attribute vec2 vAB;"
				+ "uniform vec2 fkscreen;"
			    + "varying vec2 v_texCoord;"
			    + "varying vec4 suv;"
			    + "varying vec2 fuv;"
			    + "varying float a;"
				+ "uniform vec2 dxy;"				
			    + "void main() {"
			    + "  float x = (vPosition.x+dxy.x)*fkscreen.x*2.0-1.0;"
			    + "  float y = 1.0-(vPosition.y+dxy.y)*fkscreen.y*2.0;"
			    + "  gl_Position=vec4(x,y,0.0,1.0);"
			    + "  suv=vSuv;"
			    + "  a=vAB.x;"
			    + "  fuv=vec2(vPosition.z,0.0);"			    
			    + "  v_texCoord = (uv.xy-vSuv.xy)/vSuv.zw;"
			    + "}";
		/**
		 * Recomputes u from u, v and the factor a, taking u1 for triangles whose vertices have z 0
		 * and u2 for those with z 1, since z is constant per triangle. With a equal to 1, a1 is
		 * 1-v, so u1 and u2 both reduce to u and the sample is unchanged. The result is then
		 * mapped back into the suv rectangle before sampling.
		 */
		private final String fragmentShaderCode =
  			      "precision mediump float;"
			    + "uniform vec4 vColor;"
			    + "varying vec2 v_texCoord;"
			    + "varying vec4 suv;"
			    + "varying vec2 fuv;"
			    + "varying float a;"
			    + "uniform sampler2D s_texture;"
			    + "uniform vec4 bright;"		
				+ "void main() {"
				+ " vec2 uv=v_texCoord;"
				+ " float u=uv.x; "
				+ " float v=uv.y; "
				+ " float a1= a-v*a;"
			    + " float u1 = a1*u/((v+a1)*(1.0-v));"
			    + " float u2 = (a1+u-1.0+v)/(v+a1);"
			    + " uv.x =mix(u1,u2,fuv.x);"
			    + " uv = suv.xy+uv*suv.zw; "
				+ " gl_FragColor = texture2D( s_texture,uv );"
				+ "  gl_FragColor *= bright;"
				+ "}";	
		Shader2(){}
	    /**
	     * Each shader repeats this sequence: compile both stages, link, then look up locations by
	     * the exact names used in its GLSL strings.
	     */
	    public void initRender()
	    {
	        int fragmentShader = EglRender.loadShader(GLES31.GL_FRAGMENT_SHADER, fragmentShaderCode);
	        int vertexShader = EglRender.loadShader(GLES31.GL_VERTEX_SHADER, VS_Rect);
	        mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL ES Program
	        GlWrapper.glAttachShader(mProgram, vertexShader); // add the vertex shader to program
	        GlWrapper.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
	        GlWrapper.glLinkProgram(mProgram);                  // creates OpenGL ES program executables
	        
	        mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
	        mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
	        mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
	        mFkScreenHandle = GlWrapper.glGetUniformLocation(mProgram, "fkscreen");
	        mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
	        mSUVHandle = GlWrapper.glGetAttribLocation(mProgram, "vSuv");
	        mABHandle = GlWrapper.glGetAttribLocation(mProgram, "vAB");	        
	        mDxyHandle = GlWrapper.glGetUniformLocation(mProgram, "dxy");
	    }
	    public void release()
	    {
            GlWrapper.glDeleteProgram(mProgram);
	    }
		/**
		 * Expects vert to hold trangleCount*3 vertices in the 11-float layout. The offset draws
		 * the geometry twice more, shifted left and right by that many pixels, before the
		 * unshifted pass.
		 */
		public void drawQuadList(int texture,Buffer vert,int trangleCount,int  width, int height,int blendmod,float offset,float bright,int brightdraw)
	    {
			if( vert==null ) return;

			GlWrapper.glUseProgram(mProgram);            
            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            // Buffer positions count floats here, so positions 3, 5 and 9 select uv, suv and the
            // a/b pair inside each 44-byte stride.
            vert.position(0);
            GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GLES31.GL_FLOAT, false, 4*11, vert);
            GlWrapper.glEnableVertexAttribArray(mUvHandle);
            vert.position(3);
            GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES31.GL_FLOAT, false, 4*11,vert);
            GlWrapper.glEnableVertexAttribArray(mSUVHandle);
            vert.position(5);
            GlWrapper.glVertexAttribPointer(mSUVHandle, 4, GLES31.GL_FLOAT, false, 4*11,vert);
            GlWrapper.glEnableVertexAttribArray(mABHandle);
            vert.position(9);
            GlWrapper.glVertexAttribPointer(mABHandle, 2, GLES31.GL_FLOAT, false, 4*11,vert);

            // Zero width or height yields infinite scale factors, so callers must pass a real
            // surface size.
            GlWrapper.glUniform2f(mFkScreenHandle, 1.0f/width, 1.0f/height);
            GlWrapper.glActiveTexture(GLES31.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES31.GL_TEXTURE_2D, texture);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);
            mRender.setBrightHandle(mBrightHandle,bright,brightdraw,blendmod);
            mRender.setBlendMode(blendmod);
            // Two extra passes at -offset and +offset pixels on x, drawn before the centred pass
            // so the centred copy lands on top.
            if(offset!=0) {
            	GlWrapper.glUniform2f(mDxyHandle, -offset, 0);
            	GlWrapper.glDrawArrays(GLES31.GL_TRIANGLES, 0, trangleCount*3);
            	GlWrapper.glUniform2f(mDxyHandle, offset, 0);
    			GlWrapper.glDrawArrays(GLES31.GL_TRIANGLES, 0, trangleCount*3);
            }
			// dxy stays set in the program between calls, so it is reset to zero for the final
			// pass and for the next draw.
			GlWrapper.glUniform2f(mDxyHandle, 0, 0);
	        GlWrapper.glDrawArrays(GLES31.GL_TRIANGLES, 0, trangleCount*3);
	    }
	}
	/**
	 * Textured triangle program for the 5-float layout. It remaps uv through the uniform suv, not
	 * a per-vertex rectangle.
	 */
	class Shader1
	{
		private int    mProgram;
		private int    mPositionHandle;
		private int    mFkScreenHandle;		
		private int    mBrightHandle;
		private int    mUvHandle;
		private int    mTexSamplerHandle;
		private int    mDxyHandle;
		private int    handle_suv;
	    /**
	     * v_texCoord is suv.xy + uv*suv.zw, e.g. uv (0.2,0.3) with suv (0.5,0,0.5,1) samples
	     * (0.6,0.3).
	     */
	    private final String VS_Rect=
	    		  "attribute vec4 vPosition;"
				+ "uniform vec2 dxy;"
	    		+ "attribute vec2 uv;"
	    		+ "uniform vec4 suv;"
	    		+ "uniform vec2 fkscreen;"
	    	    + "varying vec2 v_texCoord;"
	    	    + "void main() {"
        	    + "  float x = (vPosition.x+dxy.x)*fkscreen.x*2.0-1.0;"
        	    + "  float y = 1.0-(vPosition.y+dxy.y)*fkscreen.y*2.0;"
	    	    + "  gl_Position=vec4(x,y,0.0,1.0);"        	    
	    	    + "  v_texCoord = suv.xy+uv*suv.zw;"
	    	    + "}";
	    private final String fragmentShaderCode =
			      "precision highp float;"
			    + "precision highp sampler2D;"
			    + "uniform vec4 vColor;"
			    + "varying vec2 v_texCoord;"
			    + "uniform sampler2D s_texture;"
			    + "uniform vec4 bright;"
				+ "void main() {"
				+ "  gl_FragColor = texture2D( s_texture, v_texCoord );"
				+ "  gl_FragColor *= bright;"
				+ "}";
	    
	    Shader1(){}
	    public void initRender()
	    {
	        int fragmentShader = EglRender.loadShader(GLES31.GL_FRAGMENT_SHADER, fragmentShaderCode);
	        int vertexShader = EglRender.loadShader(GLES31.GL_VERTEX_SHADER, VS_Rect);
	        mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL ES Program
	        GlWrapper.glAttachShader(mProgram, vertexShader); // add the vertex shader to program
	        GlWrapper.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
	        GlWrapper.glLinkProgram(mProgram);                  // creates OpenGL ES program executables
	        
	        mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
	        mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
	        mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
	        mFkScreenHandle = GlWrapper.glGetUniformLocation(mProgram, "fkscreen");
	        mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
	        mDxyHandle = GlWrapper.glGetUniformLocation(mProgram, "dxy");
	        
	        handle_suv = GlWrapper.glGetUniformLocation(mProgram, "suv");	        
	    }
	    public void release()
	    {
            GlWrapper.glDeleteProgram(mProgram);
	    }
	    float[] vdef=new float[4];
		/**
		 * Takes vertices either from a client buffer or, when vbo is non-zero, from that array
		 * buffer. dst sets the sub-rectangle of the texture that uv 0..1 maps into.
		 */
		public void drawTrangleList(int texture,Buffer vert,int vbo,int trangleCount,int  width, int height,int blendmod,float offset,TGtRect  dst,float bright,int brightdraw)
	    {
			// Needs at least one source; when vbo is non-zero it takes precedence and vert is
			// ignored.
			if( vert==null&&vbo==0 ) return;

			GlWrapper.glUseProgram(mProgram);
            if(vbo!=0) GlWrapper.glBindBuffer(GLES31.GL_ARRAY_BUFFER, vbo);
            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            // With a bound buffer the last argument is a byte offset: 0 for xyz and 12 for uv,
            // inside a 20-byte stride.
            if(vbo!=0) GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GLES31.GL_FLOAT, false, 4*5, 0);
            else{
            	 vert.position(0);
            	 GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GLES31.GL_FLOAT, false, 4*5, vert);
            }
            // A location of -1 means the link gave no uv attribute, so its array is left disabled.
            if(mUvHandle>=0)
            {
            	GlWrapper.glEnableVertexAttribArray(mUvHandle);
            	if(vbo!=0) GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES31.GL_FLOAT, false, 4*5,12);            	
            	else {
            		vert.position(3);
            		GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES31.GL_FLOAT, false, 4*5,vert);            		
            	}
            }
            float fkw=1.0f/width, fkh=1.0f/height;
            GlWrapper.glUniform2f(mFkScreenHandle, fkw, fkh);
            GlWrapper.glActiveTexture(GLES31.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES31.GL_TEXTURE_2D, texture);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);
            mRender.setBrightHandle(mBrightHandle,bright,brightdraw,blendmod);            
            mRender.setBlendMode(blendmod);
            // A null dst gives (0,0,1,1), which leaves uv unchanged.
            if(dst!=null) { vdef[0]=dst.left; vdef[1]=dst.top; vdef[2]=dst.width(); vdef[3]=dst.height(); }
            else {vdef[0]=vdef[1]=0; vdef[2]=vdef[3]=1.0f; }
            GlWrapper.glUniform4fv( handle_suv, 1,vdef,0);
            if(offset!=0) {
            	GlWrapper.glUniform2f(mDxyHandle, -offset, 0);
            	GlWrapper.glDrawArrays(GLES31.GL_TRIANGLES, 0, trangleCount*3);
            	GlWrapper.glUniform2f(mDxyHandle, offset, 0);
                GlWrapper.glDrawArrays(GLES31.GL_TRIANGLES, 0, trangleCount*3);
            }
            GlWrapper.glUniform2f(mDxyHandle, 0, 0);            
	        GlWrapper.glDrawArrays(GLES31.GL_TRIANGLES, 0, trangleCount*3);
            // Unbinding restores client-memory pointers for later draws that pass a Buffer.
            if(vbo!=0) GlWrapper.glBindBuffer(GLES31.GL_ARRAY_BUFFER, 0);
	    }

	}
	/**
	 * Flat-colour program: ignores texture data and outputs one RGBA colour scaled by a brightness
	 * value.
	 */
	class Shader3
	{
		private int    mProgram;
		private int    mPositionHandle;
		private int    mFkScreenHandle;		
		private int    mBrightHandle;
		private int    mUvHandle;
		private int    mTexSamplerHandle;
		private int    mColorHandle;
		private int    mDxyHandle;
	    private final String VS_Rect=
	    		  "attribute vec4 vPosition;"
				+ "uniform vec2 dxy;"
	    		+ "attribute vec2 uv;"
	    		+ "uniform vec2 fkscreen;"
	    	    + "varying vec2 v_texCoord;"
	    	    + "void main() {"
       	        + "  float x = (vPosition.x+dxy.x)*fkscreen.x*2.0-1.0;"
    	        + "  float y = 1.0-(vPosition.y+dxy.y)*fkscreen.y*2.0;"
	    	    + "  gl_Position=vec4(x,y,0.0,1.0);"        	    
	    	    + "  v_texCoord = uv;"
	    	    + "}";
	    /**
	     * Only rgb is scaled by bright, so alpha, and with it the blending choice, is not affected
	     * by brightness.
	     */
	    private final String fragmentShaderCode =
			      "precision mediump float;"
			    + "uniform vec4 vColor;"
			    + "varying vec2 v_texCoord;"
			    + "uniform sampler2D s_texture;"
			    + "uniform float bright;"
				+ "void main() {"
				+ "  gl_FragColor = vColor;"
				+ "  gl_FragColor.rgb *= bright;"
				+ "}";
	    
	    Shader3(){}
	    public void initRender()
	    {
	        int fragmentShader = EglRender.loadShader(GLES31.GL_FRAGMENT_SHADER, fragmentShaderCode);
	        int vertexShader = EglRender.loadShader(GLES31.GL_VERTEX_SHADER, VS_Rect);
	        mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL ES Program
	        GlWrapper.glAttachShader(mProgram, vertexShader); // add the vertex shader to program
	        GlWrapper.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
	        GlWrapper.glLinkProgram(mProgram);                  // creates OpenGL ES program executables
	        
	        mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
	        mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
	        mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
	        mFkScreenHandle = GlWrapper.glGetUniformLocation(mProgram, "fkscreen");
	        mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
	        mDxyHandle = GlWrapper.glGetUniformLocation(mProgram, "dxy");
	        mColorHandle = GlWrapper.glGetUniformLocation(mProgram, "vColor");	        
	    }
	    public void release()
	    {
            GlWrapper.glDeleteProgram(mProgram);
	    }
	    float[] vdef=new float[4];
		/**
		 * color is unpacked into vdef by EglRender.getColor4. vert uses the 5-float layout, but
		 * only positions affect the output.
		 */
		public void drawTrangleListColor(int color,Buffer vert,int trangleCount,int  width, int height,float offset)
	    {
			if( vert==null) return;
			EglRender.getColor4(color,vdef);
			// Fully transparent colours draw nothing.
			if(vdef[3]==0) return;
			// Blend mode 3 is used only when alpha is partial; opaque colours use mode 0.
			if(vdef[3]<1.0f) mRender.setBlendMode(3);
			else mRender.setBlendMode(0);
			GlWrapper.glUseProgram(mProgram);
            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
        	vert.position(0);
        	GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GLES31.GL_FLOAT, false, 4*5, vert);        	
            GlWrapper.glUniform4fv(mColorHandle,1,vdef,0);
            GlWrapper.glEnableVertexAttribArray(mUvHandle);
    		vert.position(3);
    		GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES31.GL_FLOAT, false, 4*5,vert);
            float fkw=1.0f/width, fkh=1.0f/height;
            GlWrapper.glUniform2f(mFkScreenHandle, fkw, fkh);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);
            GlWrapper.glUniform1f(mBrightHandle, g.getBright());
            if(offset!=0) {
            	GlWrapper.glUniform2f(mDxyHandle, -offset, 0);
            	GlWrapper.glDrawArrays(GLES31.GL_TRIANGLES, 0, trangleCount*3);
            	GlWrapper.glUniform2f(mDxyHandle, offset, 0);
            	GlWrapper.glDrawArrays(GLES31.GL_TRIANGLES, 0, trangleCount*3);
            }
            GlWrapper.glUniform2f(mDxyHandle, 0, 0);            
	        GlWrapper.glDrawArrays(GLES31.GL_TRIANGLES, 0, trangleCount*3);
	    }
	}
	Shader3 mShader3=new Shader3();
	Shader1 mShader1=new Shader1();
	Shader2  mShader2=new Shader2();
	
	/**
	 * Floats per vertex: 5 for xyz+uv, and 11 for the quad layout that adds a suv rectangle and an
	 * a/b pair.
	 */
	private static final int VERTEXFLOAT =5;
	private static final int VERTEXFLOAT2=11;
	
	/**
	 * Byte sizes of those layouts (5*4 and 11*4); they must match the 4*5 and 4*11 strides in the
	 * draw calls.
	 */
	private static final int VERTEXSIZE=20;
	private static final int VERTEXSIZE2=44;
	private float[] vdef=new float[4];
	private void setvertex(float[] out,int off,float x,float y,float z,float u,float v)
	{
		out[off+0]=x;
		out[off+1]=y;
		out[off+2]=z;
		out[off+3]=u;
		out[off+4]=v;		
	}
	/**
	 * Fills floats 5..10 of the vertex already started by setvertex at the same off, so it must be
	 * called before off advances. A zero width or height becomes 0.000001 because the vertex
	 * shader divides uv by them.
	 */
	private void setvertexSuv(float[] out,int off,float x,float y,float z,float w,float a,float b)
	{
		out[off+5]=x;
		out[off+6]=y;
		out[off+7]=z==0?0.000001f:z;
		out[off+8]=w==0?0.000001f:w;
		out[off+9]=a;
		out[off+10]=b;
	}
	/**
	 * Builds two triangles per rectangle from the first count entries. count must not exceed the
	 * list sizes, or get throws; without uv, every texture coordinate is 0.
	 */
	public Buffer createVertexBuffer(int count,ArrayList<TGtRect> vert,ArrayList<TGtRect> uv)
    {
		// ntrangle is a vertex count: count 4 gives 24 vertices, 120 floats and 480 bytes.
		int ntrangle=2*count*3, i, off=0;
		if(ntrangle==0) return null;
		if(vert==null) return null;
        if(uv!=null)
        {
        	if( uv.size()!=vert.size() ) return null;
        }
		// A direct buffer in native byte order is what the GL vertex-pointer calls read from when
		// no buffer object is bound.
		FloatBuffer buffer=ByteBuffer.allocateDirect(VERTEXSIZE*ntrangle).order(ByteOrder.nativeOrder()).asFloatBuffer();
		float[] vt=new float[ntrangle*VERTEXFLOAT];
		if( uv!=null )
		{
			for(i=0; i<count; i++)
			{
				// Each rectangle becomes triangles (right-top, left-top, left-bottom) and
				// (right-top, left-bottom, right-bottom).
				setvertex(vt,off,vert.get(i).right, vert.get(i).top, 0, uv.get(i).right, uv.get(i).top); off+=VERTEXFLOAT;
				setvertex(vt,off,vert.get(i).left, vert.get(i).top, 0, uv.get(i).left, uv.get(i).top); off+=VERTEXFLOAT;
				setvertex(vt,off,vert.get(i).left, vert.get(i).bottom, 0, uv.get(i).left, uv.get(i).bottom); off+=VERTEXFLOAT;
				setvertex(vt,off,vert.get(i).right, vert.get(i).top, 0, uv.get(i).right, uv.get(i).top); off+=VERTEXFLOAT;
				setvertex(vt,off,vert.get(i).left, vert.get(i).bottom, 0, uv.get(i).left, uv.get(i).bottom); off+=VERTEXFLOAT;
				setvertex(vt,off,vert.get(i).right, vert.get(i).bottom, 0, uv.get(i).right, uv.get(i).bottom); off+=VERTEXFLOAT;
			}			
		}
		else
		{
			for(i=0; i<count; i++)
			{
				setvertex(vt,off,vert.get(i).right, vert.get(i).top, 0, 0, 0); off+=VERTEXFLOAT;
				setvertex(vt,off,vert.get(i).left, vert.get(i).top, 0, 0, 0); off+=VERTEXFLOAT;
				setvertex(vt,off,vert.get(i).left, vert.get(i).bottom, 0, 0, 0); off+=VERTEXFLOAT;
				setvertex(vt,off,vert.get(i).right, vert.get(i).top, 0, 0, 0); off+=VERTEXFLOAT;
				setvertex(vt,off,vert.get(i).left, vert.get(i).bottom, 0, 0, 0); off+=VERTEXFLOAT;
				setvertex(vt,off,vert.get(i).right, vert.get(i).bottom, 0, 0, 0); off+=VERTEXFLOAT;
			}
		}
		// put leaves the position at the end, so it is rewound to the first vertex.
		buffer.put(vt).position(0);		
		return buffer;
    }
	/**
	 * Same as createVertexBuffer but copies three given points per triangle, so ntrangle is
	 * 3*count vertices.
	 */
	public Buffer createVertexBufferT(int count,ArrayList<TGtTrangle> vert,ArrayList<TGtTrangle> uv)
	{
		int ntrangle=3*count, i, off=0, k;
		if(ntrangle==0) return null;
		if(vert==null) return null;
        if(uv!=null)
        {
        	if( uv.size()!=vert.size() ) return null;
        }
		FloatBuffer buffer=ByteBuffer.allocateDirect(VERTEXSIZE*ntrangle).order(ByteOrder.nativeOrder()).asFloatBuffer();
		float[] vt=new float[ntrangle*VERTEXFLOAT];
		if( uv!=null )
		{
			for(i=0; i<count; i++)
			{
				for(k=0; k<3; k++){
					setvertex(vt,off,vert.get(i).p[k].x,vert.get(i).p[k].y, 0, uv.get(i).p[k].x, uv.get(i).p[k].y);
					off+=VERTEXFLOAT;
				}
			}			
		}
		else
		{
			for(i=0; i<count; i++)
			{
				for(k=0; k<3; k++)
				{
					setvertex(vt,off,vert.get(i).p[k].x,vert.get(i).p[k].y, 0, 0, 0);
					off+=VERTEXFLOAT;
				}
			}
		}
		buffer.put(vt).position(0);		
		return buffer;
    }
	/**
	 * Result of createVertexBufferQ: the 11-float buffer and its quad count for corrected quads,
	 * plus the 5-float buffer and count for the others. A null buffer means that group is empty.
	 */
	class QBuffer
	{
		int      quadcountx;
		Buffer   vbufx;
		int      quadcounty;
		Buffer   vbufy;
		int      quadcount;
		Buffer   vbuf;
		
		/**
		 * Buffer.clear only resets position and limit; the contents and the references stay.
		 */
		void clear()
		{
			if(vbufx!=null) vbufx.clear();
			if(vbuf!=null) vbuf.clear();
		}
	}
	/**
	 * Splits count quads into two buffers: quads marked by detectX go to the corrected layout, and
	 * all others are drawn as two plain triangles. uv must be non-null and hold at least count
	 * entries, since both loops read it.
	 */
	public QBuffer createVertexBufferQ(int count,ArrayList<TGtQuad> vert,ArrayList<TGtQuad> uv,boolean detectX)
	{
		// An empty list gives null; drawQBuffer ignores null.
		if(vert.size()==0) return null;
		QBuffer qb=new QBuffer();
		int ntrangle,i, off=0, k, countx=0;
		// Mark non-rectangular quads whose uv quad is a rectangle; they go through the quad shader
		int[ ] rightangle=new int[vert.size()];
		// Without detectX no quad is marked, so everything goes to the 5-float buffer.
		if(detectX)
		{
			for(i=0; i<count; i++)
			{
				if( vert.get(i).isRect() ) continue;
				if( !vert.get(i).isXT() ) continue;
				if( uv.get(i).isRect() )
				{
					rightangle[i]=1;
					countx++;
				}
			}
		}
		// Marked quads: vertices carry the uv rectangle and skew factor as extra attributes
		if(countx>0)
		{
			// Six vertices per marked quad, e.g. 3 marked quads use 18 vertices and 792 bytes.
			ntrangle=2*countx*3;
			if(ntrangle==0) return null;
			FloatBuffer buffer=ByteBuffer.allocateDirect(VERTEXSIZE2*ntrangle).order(ByteOrder.nativeOrder()).asFloatBuffer();
			float[] vt=new float[ntrangle*VERTEXFLOAT2];
			for(i=0; i<count; i++)
			{
				if(rightangle[i]!=1) continue;
				// x,y is uv point 0 and z,w is the span from uv point 0 to uv point 2, which
				// together make the suv rectangle the shaders use.
				float x=uv.get(i).p[0].x, y=uv.get(i).p[0].y,
						z= uv.get(i).p[2].x- uv.get(i).p[0].x,
						w= uv.get(i).p[2].y- uv.get(i).p[0].y,
						a;
				// a is the ratio of the p0-p1 x span to the p3-p2 x span, e.g. p0.x 10, p1.x 30,
				// p3.x 0, p2.x 40 gives 20/40 = 0.5. Equal p2.x and p3.x avoid the zero divisor by
				// using 1, which leaves u unchanged in the shader.
				if(vert.get(i).p[2].x==vert.get(i).p[3].x) a=1.0f;
				else a=(vert.get(i).p[1].x-vert.get(i).p[0].x)/(vert.get(i).p[2].x-vert.get(i).p[3].x);
				// The triangle (p1,p0,p3) gets z 0, so its fragments use u1.
				setvertex(vt,off,vert.get(i).p[1].x, vert.get(i).p[1].y, 0, uv.get(i).p[1].x, uv.get(i).p[1].y);
				setvertexSuv(vt,off,x,y,z,w,a,1.0f); off+=VERTEXFLOAT2;
				setvertex(vt,off,vert.get(i).p[0].x, vert.get(i).p[0].y, 0, uv.get(i).p[0].x, uv.get(i).p[0].y);
				setvertexSuv(vt,off,x,y,z,w,a,1.0f); off+=VERTEXFLOAT2;
				setvertex(vt,off,vert.get(i).p[3].x, vert.get(i).p[3].y, 0, uv.get(i).p[3].x, uv.get(i).p[3].y);
				setvertexSuv(vt,off,x,y,z,w,a,1.0f); off+=VERTEXFLOAT2;
				// The triangle (p1,p3,p2) gets z 1, so its fragments use u2.
				setvertex(vt,off,vert.get(i).p[1].x, vert.get(i).p[1].y, 1, uv.get(i).p[1].x, uv.get(i).p[1].y);
				setvertexSuv(vt,off,x,y,z,w,a,1.0f); off+=VERTEXFLOAT2;
				setvertex(vt,off,vert.get(i).p[3].x, vert.get(i).p[3].y, 1, uv.get(i).p[3].x, uv.get(i).p[3].y);
				setvertexSuv(vt,off,x,y,z,w,a,1.0f); off+=VERTEXFLOAT2;
				setvertex(vt,off,vert.get(i).p[2].x, vert.get(i).p[2].y, 1, uv.get(i).p[2].x, uv.get(i).p[2].y);
				setvertexSuv(vt,off,x,y,z,w,a,1.0f); off+=VERTEXFLOAT2;
			}
			buffer.put(vt).position(0);			
			qb.quadcountx=countx;
			qb.vbufx=buffer;
		}
		// If every quad was marked, no plain buffer is built and qb holds only the corrected part.
		ntrangle=2*(count-countx)*3;
		if(ntrangle==0) return qb;
		FloatBuffer buffer=ByteBuffer.allocateDirect(VERTEXSIZE*ntrangle).order(ByteOrder.nativeOrder()).asFloatBuffer();
		float[] vt=new float[ntrangle*VERTEXFLOAT];
		off=0;
		// Same two triangles per quad as above, in the 5-float layout with no skew data.
		for(i=0; i<count; i++)
		{
			if(rightangle[i]!=0) continue;
			setvertex(vt,off,vert.get(i).p[1].x, vert.get(i).p[1].y, 0, uv.get(i).p[1].x, uv.get(i).p[1].y); off+=VERTEXFLOAT;
			setvertex(vt,off,vert.get(i).p[0].x, vert.get(i).p[0].y, 0, uv.get(i).p[0].x, uv.get(i).p[0].y); off+=VERTEXFLOAT;
			setvertex(vt,off,vert.get(i).p[3].x, vert.get(i).p[3].y, 0, uv.get(i).p[3].x, uv.get(i).p[3].y); off+=VERTEXFLOAT;
			setvertex(vt,off,vert.get(i).p[1].x, vert.get(i).p[1].y, 0, uv.get(i).p[1].x, uv.get(i).p[1].y); off+=VERTEXFLOAT;
			setvertex(vt,off,vert.get(i).p[3].x, vert.get(i).p[3].y, 0, uv.get(i).p[3].x, uv.get(i).p[3].y); off+=VERTEXFLOAT;
			setvertex(vt,off,vert.get(i).p[2].x, vert.get(i).p[2].y, 0, uv.get(i).p[2].x, uv.get(i).p[2].y); off+=VERTEXFLOAT;			
		}
		buffer.put(vt).position(0);
		qb.quadcount=count-countx;
		qb.vbuf=buffer;
		return qb;
	}
	/**
	 * Draws the corrected quads first with Shader2, then the rest with Shader1, both with the same
	 * texture, blending, offset and brightness. dst affects only the Shader1 part.
	 */
	public void drawQBuffer(int texture,QBuffer qb,int  width, int height,int blendmod,float offset,TGtRect  dst,float bright,int brightdraw)
	{
		if(qb==null) return;
		if(qb.vbufx!=null)
		{
			// Counts are stored as quads, and each quad is two triangles.
			mShader2.drawQuadList(texture,qb.vbufx, qb.quadcountx*2,width, height, blendmod, offset,bright,brightdraw);
		}
		if(qb.vbuf!=null)
		{
			// vbo 0 makes Shader1 read vertices from qb.vbuf in client memory.
			mShader1.drawTrangleList(texture,qb.vbuf,0, qb.quadcount*2,width, height, blendmod, offset,dst,bright,brightdraw);
		}
	}
}

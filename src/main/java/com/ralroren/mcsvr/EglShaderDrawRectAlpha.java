/*
 * Draws one texture into up to 16 screen rectangles in a single draw call, un-premultiplying each
 * sampled color and then scaling it by a brightness vector. initRender compiles and links the
 * program and caches its attribute and uniform locations, so it must run with a current GL context
 * before any drawRect. drawRect binds the shared vertex and UV buffers from the EglRender, has the
 * renderer fill its per-rectangle position and texture-coordinate lists, uploads them as uniform
 * arrays and draws. release deletes the program, so drawing afterwards needs a new initRender.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES20;

public class EglShaderDrawRectAlpha
{	
	 /**
	  * Shared renderer that supplies the vertex and UV buffers, the rectangle lists, the bright
	  * uniform and the blend state.
	  */
	 EglRender mRender=null;
	 private float[] vdef;
	    
	 public EglShaderDrawRectAlpha (EglRender re)
	 {
		 mRender=re;
		 vdef=new float[4];
	 }
	 
	 private int mUVRectHandle,mOutRectHandle,mBrightHandle;
		
	 private int mPositionHandle;
	 private int mProgram;
	 private int mUvHandle;
	 private int mTexSamplerHandle;

	 /**
	  * Each vertex picks its rectangle by vPosition.z, and rectangles are fractions of the
	  * viewport with y growing downward: for rt=(0.25,0.5,0.5,0.25) and vPosition.xy=(1,0),
	  * x=(0.25+0.5)*2-1=0.5 and y=1-0.5*2=0.
	  */
	 private final String VS_Rect=
	    		"uniform vec4 outrect[16];"  //left,top,w,h
	       		+"uniform vec4 suv[16];"  //left,top,w,h
	       		+"attribute vec4 vPosition;"
	    		+"attribute vec2 uv;"
	    		+"varying vec2 v_texCoord;"
	    		+"void main() {"
	    		+"  int idx = int(vPosition.z);"
	    		+"  vec4 rt = outrect[idx];"
	    		+"  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;"
	    		+"  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;"
	    		+"  gl_Position=vec4(x,y,0.0,1.0);"
	    		+"  vec4 uv2 = suv[idx];"
	    		+"  v_texCoord = uv2.xy + uv*uv2.zw;"
	    		+"}"
	    		;

	 /**
	  * Dividing rgb by alpha reverses premultiplication, and the 0.001 keeps fully transparent
	  * texels from dividing by zero; a sample (0.4,0.2,0,0.5) becomes about (0.8,0.4,0,0.5) before
	  * the bright multiply.
	  */
	 private final String fragmentShaderCode =
	       	    "precision mediump float;"	 	    
	       	 +"uniform vec4 vColor;"
	    		+"varying vec2 v_texCoord;"
	    		+"uniform sampler2D s_texture;"
	    		+"uniform vec4 bright;"
	    		+"void main() {"
	    		+"  gl_FragColor = texture2D( s_texture, v_texCoord );"
	    		+" gl_FragColor.rgb /= (gl_FragColor.a+0.001);"
	    		+"  gl_FragColor *= bright;"
	    		+"}";
	 
	 
	 
	 public void initRender()
	    {     
	 		
	        int fragShader = EglRender.loadShader( GLES20.GL_FRAGMENT_SHADER,
	        		fragmentShaderCode);
	 
	        int vertShader = EglRender.loadShader( GLES20.GL_VERTEX_SHADER,
	        		VS_Rect);
	 
	        mProgram = GlWrapper.glCreateProgram();
	        GlWrapper.glAttachShader(mProgram, vertShader);         
	        GlWrapper.glAttachShader(mProgram, fragShader);         
	        GlWrapper.glLinkProgram(mProgram);         
	        mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
	        mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");	 
	        mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture" );   
	        mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect" );

	        mUVRectHandle= GlWrapper.glGetUniformLocation(mProgram, "suv" );
	        mBrightHandle= GlWrapper.glGetUniformLocation(mProgram, "bright" );

	            
	    }
	 

	 public void release()
	 {
		 GlWrapper.glDeleteProgram(mProgram);
	 }

	 public void drawRect(int texId,RectF tr,RectF rect,int blend,float bright)
	 {        
	       	 GlWrapper.glUseProgram(mProgram);
	       	
	           GlWrapper.glEnableVertexAttribArray(mPositionHandle); 
	           GlWrapper.glVertexAttribPointer( mPositionHandle, mRender.getVertexSize(), 
	                                                GLES20.GL_FLOAT, false, 
	                                                mRender.getVertexStride(), mRender.getVertexBuffer());
	           
	           GlWrapper.glEnableVertexAttribArray(mUvHandle); 
	           GlWrapper.glVertexAttribPointer( mUvHandle, 2, 
	                                                GLES20.GL_FLOAT, false, 
	                                                0, mRender.getUvBuffer());
	           	           
		// A null source rectangle falls back to the renderer's full rectangle.
		tr=tr==null?mRender.getFullRect():tr;
	           
	           // tar is the number of rectangles the renderer put in its lists; at zero the method
	           // returns with the program bound and attributes enabled but issues no draw.
	           int tar=mRender.refreshOutRectList(tr,rect);
	           if(tar==0) return;
	           float[] tl=mRender.getOutRectlist();
	           // Uploads tar vec4 values, so the list needs at least 4*tar floats, and the shader
	           // arrays hold 16 entries.
	           GlWrapper.glUniform4fv(mOutRectHandle, tar, tl,0);

	           tl=mRender.getOutUVList();
	           GlWrapper.glUniform4fv(mUVRectHandle, tar, tl,0);

	           GlWrapper.glActiveTexture( GLES20.GL_TEXTURE0 );
	           GlWrapper.glBindTexture( GLES20.GL_TEXTURE_2D, texId );
	           // Points the sampler at texture unit 0, the unit made active just above.
	           GlWrapper.glUniform1i(mTexSamplerHandle, 0);	           
	           
	         mRender.setBrightHandle(mBrightHandle, bright,-1, blend);
	         mRender.setBlendMode(blend);
	           // Six vertices per rectangle (two triangles), so the vertex buffer must cover tar*6
	           // entries, each carrying its rectangle index in z.
	           GlWrapper.glDrawArrays ( GLES20.GL_TRIANGLES, 0, tar*6);
	   
	 }
	 
}

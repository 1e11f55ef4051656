/*
 * Draws the alpha channel of a texture as a mask into up to 16 screen rectangles in one draw call,
 * tinted through a brightness vector that the renderer builds from a color. initRender compiles
 * and links the program and caches locations, catching and printing any exception rather than
 * passing it on. drawRect binds the renderer's shared vertex and UV buffers, has the renderer fill
 * its rectangle and texture-coordinate lists, uploads them and draws six vertices per rectangle.
 * release deletes the program, so a new initRender is needed before drawing again.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES20;

public class EglShaderDrawRectFore
{
	 /**
	  * Shared renderer that supplies the vertex and UV buffers, the rectangle lists, the bright
	  * uniform and the blend state.
	  */
	 EglRender mRender=null;
	 private float[] vdef;
	    
	 public EglShaderDrawRectFore (EglRender re)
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
	  * vPosition.z selects one of the 16 rectangles; positions are viewport fractions with y down,
	  * so rt=(0,0,1,1) and vPosition.xy=(0,0) lands at clip (-1,1), the top-left corner.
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
	  * Only the sampled alpha is used: every output channel equals it, so a texel with alpha 0.6
	  * gives (0.6,0.6,0.6,0.6), a premultiplied white that bright then tints and fades.
	  */
	 private final String fragmentShaderCode =
	    		          "precision mediump float;"	 	    
	       	 +"uniform vec4 vColor;"
	    		+"varying vec2 v_texCoord;"
	    		+"uniform sampler2D s_texture;"
	    		+"uniform vec4 bright;"
	    		+"void main() {"
	    		+"  vec4 color = texture2D( s_texture, v_texCoord );"
	    		+"  gl_FragColor = vec4(color.a,color.a,color.a,color.a);"
 	        	+"  gl_FragColor *= bright;"
	    		+"}";
	 
	 
	 
	 public void initRender()
	    {     
	 		// If compiling or a lookup throws, the stack trace is printed and the method returns
	 		// normally; handles assigned before the failure keep their new values and the rest
	 		// keep their old ones, 0 on a first call.
	 		try{
	        int fragShader = EglRender.loadShader( GLES20.GL_FRAGMENT_SHADER,
	        		fragmentShaderCode);
	 
	        int vertShader = EglRender.loadShader( GLES20.GL_VERTEX_SHADER,
	        VS_Rect	
	        		);
	 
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

		        }catch(Exception e)
		 		{
		 			e.printStackTrace();
		 		}	        
	    }
	 

	 public void release()
	 {
		 GlWrapper.glDeleteProgram(mProgram);
	 }

	 public void drawRect(int texId,RectF tr,RectF rect,int blend,float bright,int color)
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

	           // tar counts the rectangles placed in the renderer's lists; zero returns before any
	           // uniform upload or draw, with the program already bound.
	           int tar=mRender.refreshOutRectList(tr,rect);
	           if(tar==0) return;
	           float[] tl=mRender.getOutRectlist();
	           // tar vec4 values are uploaded from each list, so each list needs at least 4*tar
	           // floats.
	           GlWrapper.glUniform4fv(mOutRectHandle, tar, tl,0);

	           tl=mRender.getOutUVList();
				GlWrapper.glUniform4fv(mUVRectHandle, tar, tl,0);

	           GlWrapper.glActiveTexture( GLES20.GL_TEXTURE0 );
	           GlWrapper.glBindTexture( GLES20.GL_TEXTURE_2D, texId );
	           // The sampler reads unit 0, which glActiveTexture selected above.
	           GlWrapper.glUniform1i(mTexSamplerHandle, 0);	           
	           
	           // The color value is passed through here, where the alpha variant passes -1.
	           mRender.setBrightHandle(mBrightHandle, bright, color, blend);
	           mRender.setBlendMode(blend);

	           
	           // Six vertices per rectangle, two triangles each.
	           GlWrapper.glDrawArrays ( GLES20.GL_TRIANGLES, 0, tar*6);
	   
	 }
	 
}

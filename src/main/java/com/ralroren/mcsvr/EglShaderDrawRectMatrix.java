/*
 * Draws one textured quad at a pixel position with a pivot, rotation or one-axis cosine squash,
 * zoom and optional sub-rectangle of the texture. initRender links the program and caches its
 * uniform locations, and must run with a current GL context before drawRect. drawRect fills the
 * uniforms from its arguments and the canvas size, reusing one four-float scratch array for two
 * different uniforms in turn, then draws six vertices. The bright uniform is written through a
 * renderer reached from the player, while blend mode and the vertex buffers come from mRender.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES20;

public class EglShaderDrawRectMatrix
{
	 EglRender mRender=null;
	 /**
	  * Scratch array that holds the 2x2 transform and then the UV rectangle within one drawRect
	  * call.
	  */
	 private float[] vdef;
	    
	 public EglShaderDrawRectMatrix (EglRender re)
	 {
		 mRender=re;
		 vdef=new float[4];
	 }
	 
	 /**
	  * handle_rot is the "sc" 2x2 matrix uniform and handle_zoom the "zoom" uniform.
	  */
	 private int mUVRectHandle,mScaleHandle,mTransHandle,mCenterHandle,mBrightHandle,mFkScreenHandle,handle_rot,handle_zoom;
		
	 private int mPositionHandle;
	 private int mProgram;
	 private int mUvHandle;
	 private int mTexSamplerHandle;

	 /**
	  * Pixel-space transform: for vertex (1,1), center (0.5,0.5), size (200,100), identity sc,
	  * zoom (1,1), trans (400,300) on a 1000x700 canvas, pos1=(100,50), pos=(500,350), scaled to
	  * (0.5,0.5) and mapped to clip (0,0).
	  */
	 private final String VS_Rect=
	       	 	"uniform vec2 center;"
	       	 	+"uniform vec2 trans;"
	       	 	+"uniform vec2 size;"	
	       	 	+"uniform vec2 zoom;"
	       	 	+"uniform vec4 sc;"
	       	 	+"uniform vec2 fkscreen;"
	       	 	+"uniform vec4 suv;"
	       		+"attribute vec4 vPosition;"
	    		+"attribute vec2 uv;"
	    		+"varying vec2 v_texCoord;"
	    		+"void main() {"
	    		+"   vec4 pos = vPosition;"
	    		+"   vec2 pos1 = (pos.xy-center)*size;"
	    		+"   pos.x = pos1.x*sc.x+pos1.y*sc.y;"
	    		+"   pos.y = pos1.x*sc.z+pos1.y*sc.w;"
	    		+"   pos.xy *=  zoom;"
	    		+"   pos.xy += trans;"
	    		+"   pos.xy *= fkscreen.xy;"
	    		+"   gl_Position.x = pos.x*2.0-1.0;"
	    		+"   gl_Position.y = 1.0-pos.y*2.0;"
	    		+"   gl_Position.z = 0.1;"
	    		+"   gl_Position.w = 1.0;"	
	    		+"   v_texCoord = suv.xy+uv*suv.zw;"
	    		+"}"
	    		;

	 /**
	  * The sampled texel is multiplied channel by channel by the bright vec4, with no
	  * un-premultiply step.
	  */
	 private final String fragmentShaderCode =
	       	    "precision mediump float;"	 	    
	       	 +"uniform vec4 vColor;"
	    		+"varying vec2 v_texCoord;"
	    		+"uniform sampler2D s_texture;"
	    		+"uniform vec4 bright;"
	    		+"void main() {"
	    		+"  gl_FragColor = texture2D( s_texture, v_texCoord );"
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

	        mUVRectHandle= GlWrapper.glGetUniformLocation(mProgram, "suv" );
	        mTransHandle= GlWrapper.glGetUniformLocation(mProgram, "trans" );
	        mScaleHandle= GlWrapper.glGetUniformLocation(mProgram, "size" );
	        handle_rot= GlWrapper.glGetUniformLocation(mProgram, "sc" );
	        mCenterHandle= GlWrapper.glGetUniformLocation(mProgram, "center" );
	        mFkScreenHandle= GlWrapper.glGetUniformLocation(mProgram, "fkscreen" );
	        mBrightHandle= GlWrapper.glGetUniformLocation(mProgram, "bright" );
	        handle_zoom= GlWrapper.glGetUniformLocation(mProgram, "zoom" );
	        	 
	    }
	 

	 public void release()
	 {
		 GlWrapper.glDeleteProgram(mProgram);
	 }

	 /**
	  * rot is in degrees, (cx,cy) is the pivot in quad units, (trans,transy) is where the pivot
	  * lands in pixels, (mov_x,mov_y) is the zoom, and rotmode selects the matrix form.
	  */
	 public void drawRect(int texId,RectF tr,RectF rect,int blend,float rot,
			 float cx,float cy,float trans,float transy,float bright,float mov_x,float mov_y,int rotmode,int color)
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

	     		   		// tr is read here for the quad's pixel size, so callers pass a non-null
	     		   		// rectangle.
	     		   		float width=tr.width(),height=tr.height();
		           
	     		   		GlWrapper.glUniform2f(mCenterHandle, cx, cy);
	           GlWrapper.glUniform2f(mTransHandle, trans, transy);		
	           GlWrapper.glUniform2f(mScaleHandle, width,height);		
	           GlWrapper.glUniform2f(handle_zoom,  mov_x, mov_y);	

	           		 // Degrees to radians with the sign flipped; 90 becomes about -1.5708.
	           		 rot=-rot*3.1415925f/180;
	           
	           // 2x2 matrix for the "sc" uniform: modes 1 and 2 only shrink x or y by cos(rot)
	           if(rotmode==1)
	           {
	        	   // At rot 180 the cosine is -1, so this mode mirrors x instead of shrinking it.
	        	   vdef[0]=(float)Math.cos(rot);
	        	   vdef[1]=0;
	        	   vdef[2]=0;
	        	   vdef[3]=1;
	           }else if(rotmode==2)
	           {
	        	   vdef[0]=1;
	        	   vdef[1]=0;
	        	   vdef[2]=0;
	        	   vdef[3]=(float)Math.cos(rot);
	           }else
	           {
	        	   // Full rotation with the negated angle: for 90 degrees sc=(0,-1,1,0), so a
	        	   // point (1,0) maps to (0,1).
	        	   vdef[0]=(float)Math.cos(rot);
	        	   vdef[1]=(float)Math.sin(rot);
	        	   vdef[2]=-vdef[1];
	        	   vdef[3]=vdef[0];	        	
	           }
	           
			
		           // sc has to be uploaded before vdef is overwritten with the UV rectangle below.
		           GlWrapper.glUniform4fv(handle_rot, 1, vdef,0);
		           // Reciprocal canvas size turns pixel coordinates into 0..1 fractions for the
		           // clip mapping.
		           GlWrapper.glUniform2f(mFkScreenHandle, 1.0f/mRender.getCanvasWidth(), 
		        		   1.0f/mRender.getCanvasHeight());	        	   
		           
		           
		           if(tr==null)
		           tr=new RectF(0, 0,mRender.getCanvasWidth(),mRender.getCanvasHeight());
		           
		           // A null rect samples the whole texture; otherwise rect is read in texture
		           // fractions, since the shader computes suv.xy+uv*suv.zw.
		           if(rect==null)
		           {
		        	   vdef[0]=0;
			           vdef[1]=0;
			           vdef[2]=1;
			           vdef[3]=1;
		           }else
		           {
		        	   vdef[0]=rect.left;
			           vdef[1]=rect.top;
			           vdef[2]=rect.width();
			           vdef[3]=rect.height();
		           }
		           GlWrapper.glUniform4fv(mUVRectHandle, 1, vdef,0);
	           
	           GlWrapper.glActiveTexture( GLES20.GL_TEXTURE0 );
	           GlWrapper.glBindTexture( GLES20.GL_TEXTURE_2D, texId );
	           GlWrapper.glUniform1i(mTexSamplerHandle, 0);	           

	           // Brightness goes through the player's render, not mRender.
	           g.getPlayer().getMcvRender().setBrightHandle(mBrightHandle, bright,color,blend);
	         mRender.setBlendMode(blend);
	           // Draws a single quad of six vertices from the start of the shared buffer;
	           // vPosition.z is not read by this shader.
	           GlWrapper.glDrawArrays ( GLES20.GL_TRIANGLES, 0, 6);
	   
	 }
	 
}

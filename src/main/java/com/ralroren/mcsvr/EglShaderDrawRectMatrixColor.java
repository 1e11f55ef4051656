/*
 * Fills a rotated, zoomed quad with one flat color, with no texture sampling. initRender links the
 * program and caches the uniform locations, and must run with a current GL context before
 * drawRect. drawRect derives the pivot position, size and angle from the rectangle, uploads them
 * with the canvas size, turns the packed color into four floats, returns early when alpha is zero
 * and otherwise chooses a blend mode by alpha before drawing six vertices. release deletes the
 * program.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES20;

public class EglShaderDrawRectMatrixColor
{
	 EglRender mRender=null;
	 /**
	  * Scratch array that receives the color as four floats on each drawRect call.
	  */
	 private float[] vdef;
	    
	 public EglShaderDrawRectMatrixColor (EglRender re)
	 {
		 mRender=re;
		 vdef=new float[4];
	 }
	 
	 private int mScaleHandle,mTransHandle,mCenterHandle,mBrightHandle,mFkScreenHandle,mRotHandle,handle_zoom;
		
	 private int mPositionHandle;
	 private int mProgram;
	 private int mColor;

	 /**
	  * Same pixel transform as the textured matrix variant, but the rotation is built in the
	  * shader from angle, so only a true rotation is possible.
	  */
	 private final String VS_Rect=
	       	 	"uniform vec2 center;"
	       	 	+"uniform vec2 trans;"
	       	 	+"uniform vec2 size;"	
	       	 	+"uniform vec2 zoom;"
	       	 	+"uniform float angle;"
	       	 	+"uniform vec2 fkscreen;"
	       	 	+"uniform vec4 suv;"
	       		+"attribute vec4 vPosition;"
	    		+"attribute vec2 uv;"
	    		+"void main() {"
	    		+"   vec4 pos = vPosition;"
	    		+"   vec2 pos1 = (pos.xy-center)*size;"
	    		+"   pos.x = pos1.x*cos(angle)+pos1.y*sin(angle);"
	    		+"   pos.y = -pos1.x*sin(angle)+pos1.y*cos(angle);"
	    		+"   pos.xy *= zoom;"
	    		+"   pos.xy += trans;"
	    		+"   pos.xy *= fkscreen.xy;"
	    		+"   gl_Position.x = pos.x*2.0-1.0;"
	    		+"   gl_Position.y = 1.0-pos.y*2.0;"
	    		+"   gl_Position.z = 0.1;"
	    		+"   gl_Position.w = 1.0;"	  
	    		+"}"
	    		;

	 /**
	  * Output is the flat color with rgb scaled by bright and alpha left as given, so bright never
	  * changes transparency.
	  */
	 private final String fragmentShaderCode =
	       	    "precision mediump float;"	 	    
	       	 	+"uniform vec4 vColor;"
	    		+"uniform sampler2D s_texture;"
	    		+"uniform float bright;"
	    		+"void main() {"
	    		+"  gl_FragColor = vColor;"
	    		+"  gl_FragColor.rgb *= bright;"
	    		+"}";
	 
	 
	 
	 public void initRender()
	    {     
		 		String vs=VS_Rect;
		 		String fs=fragmentShaderCode;
		 		int fragShader = EglRender.loadShader( GLES20.GL_FRAGMENT_SHADER,fs);
		 
		        int vertShader = EglRender.loadShader( GLES20.GL_VERTEX_SHADER,vs);
		 
		        mProgram = GlWrapper.glCreateProgram();
		        GlWrapper.glAttachShader(mProgram, vertShader);         
		        GlWrapper.glAttachShader(mProgram, fragShader);         
		        GlWrapper.glLinkProgram(mProgram);         
		        mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
		        mTransHandle= GlWrapper.glGetUniformLocation(mProgram, "trans" );
		        mScaleHandle= GlWrapper.glGetUniformLocation(mProgram, "size" );
		        mRotHandle= GlWrapper.glGetUniformLocation(mProgram, "angle" );
		        mCenterHandle= GlWrapper.glGetUniformLocation(mProgram, "center" );
		        mFkScreenHandle=GlWrapper.glGetUniformLocation(mProgram, "fkscreen" );
		        mColor=GlWrapper.glGetUniformLocation(mProgram, "vColor" );
		        mBrightHandle=GlWrapper.glGetUniformLocation(mProgram, "bright" );
		        handle_zoom= GlWrapper.glGetUniformLocation(mProgram, "zoom" );
	        
	    }
	 

	 public void release()
	 {
		 GlWrapper.glDeleteProgram(mProgram);
	 }

	 /**
	  * rot is in degrees, (cx,cy) is the pivot as a fraction of rect, and (mov_x,mov_y) is the
	  * zoom applied both to the shape and to the pivot position.
	  */
	 public void drawRect(int color,RectF rect,float rot,float cx,float cy,float mov_x,float mov_y)
	 {     
	       	 GlWrapper.glUseProgram(mProgram);
	       	
	           GlWrapper.glEnableVertexAttribArray(mPositionHandle); 
	           GlWrapper.glVertexAttribPointer( mPositionHandle, mRender.getVertexSize(), 
	                           GLES20.GL_FLOAT, false, 
	                           mRender.getVertexStride(), mRender.getVertexBuffer());

	           float width=rect.width(),height=rect.height();
	           // The pivot's pixel position is scaled by the zoom: for rect (100,100,300,200),
	           // cx=cy=0.5 and zoom 1, trans=(200,150), and vertex (0,0) with angle 0 gives
	           // (-100,-50)+(200,150)=(100,100), the rect's top-left corner.
	           float trans=(rect.left+rect.width()*cx)*mov_x;
	           float transy=(rect.top+rect.height()*cy)*mov_y;
	           
	           GlWrapper.glUniform2f(mCenterHandle, cx, cy);
	           GlWrapper.glUniform2f(mTransHandle, trans, transy);		
	           GlWrapper.glUniform2f(mScaleHandle, width,height);		
	           // Degrees to radians with the sign flipped, as in the textured variant.
	           GlWrapper.glUniform1f(mRotHandle, -rot*3.1415925f/180);
	           GlWrapper.glUniform2f(handle_zoom, mov_x, mov_y);	           

	           GlWrapper.glUniform2f(mFkScreenHandle, 1.0f/mRender.getCanvasWidth(), 
	            		   1.0f/mRender.getCanvasHeight());	        	           
	           
	           if(rect==null)
	           rect=new RectF(0, 0,mRender.getCanvasWidth(),mRender.getCanvasHeight());
	           
		          // An alpha of 0 returns before the draw, leaving the uniforms set above on the
		          // program; partial alpha selects blend mode 3 and full alpha mode 0.
		          EglRender.getColor4(color,vdef);	
		          if(vdef[3]==0) return;
		          if(vdef[3]<1)
		          mRender.setBlendMode(3);
		          else mRender.setBlendMode(0);
		          
	           GlWrapper.glUniform4fv(mColor, 1, vdef,0);
	           
	           // bright is a single float in this shader, so one value scales all three color
	           // channels.
	           GlWrapper.glUniform1f(mBrightHandle, g.getBright());
	        		              
	           // Draws one quad of six vertices from the shared vertex buffer.
	           GlWrapper.glDrawArrays ( GLES20.GL_TRIANGLES, 0, 6);
	   
	 }
	 
}

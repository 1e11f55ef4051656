/*
 * Draws a texture through a displacement wave: a mask texture's red channel is sampled around each
 * pixel, and the differences shift where the main texture is read, with the mask colour optionally
 * mixed in. Two inner classes each build one GLSL program; one takes a single neighbour sample per
 * axis and the other averages two. The outer drawRect picks between them by depth. Both inner
 * classes read their vertex buffers and rect lists from the shared EglRender, and both write the
 * outer mState during setup. initRender must run with a current GL context before any drawRect,
 * and release frees both programs.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES20;

public class EglShaderDrawWave {
	EglRender mRender=null;
	/**
	 * Set to ok or failed by whichever inner initRender ran last; the outer initRender reads it
	 * after each shader so it can stop early.
	 */
	EglRender.EglShaderState mState=EglRender.EglShaderState.emShaderNull;
	Shader2 mShader2;
	Shader1 mShader1;
	
	// Wave shader that averages two mask samples per direction
	class Shader2
	{
		private int mProgram;
		private int mPositionHandle;
		private int mTexSamplerHandle;
		private int mOutRectHandle;
		private int mUVRectHandle;
		private int mBrightHandle;
		private int mUvHandle;
		/**
		 * vPosition.z selects one of up to 16 per-rect entries, and xy (0..1, y downward) is
		 * scaled into that rect and mapped to clip space. Example: rect (0.25,0.5,0.5,0.25) and
		 * vertex (1,1) give x=(0.25+0.5)*2-1=0.5 and y=1-(0.5+0.25)*2=-0.5. The same uv attribute
		 * is mapped through suv for the image and through auv for the mask.
		 */
		private final String VS_Rect =
						"uniform vec4 outrect[16];"+
						"uniform vec4 suv[16];"+
						"uniform vec4 auv[16];"+ 
						"attribute vec4 vPosition;" +
						"attribute vec2 uv;"+
						"varying vec2 v_texCoord;"+
						"varying vec2 uvmsk;"+
						"void main() {" +
						"  int idx = int(vPosition.z);" +
						"  vec4 rt = outrect[idx];"+
						"  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;"+
						"  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;"+
						"  gl_Position=vec4(x,y,0.0,1.0);"+
						"  vec4 uv2 = suv[idx];"+
						"  v_texCoord = uv2.xy + uv*uv2.zw;"+
						"  vec4 uv3 = auv[idx];"+
						"  uvmsk = uv3.xy + uv*uv3.zw;"+
						"}";

		/**
		 * The red differences between the averaged right or down mask samples and the centre,
		 * scaled by kuv, offset the image lookup. The output then blends image and mask colour by
		 * kcolor and is multiplied by bright. Example: c0.r=0.2, cx1.r=0.4 and cx2.r=0.6 give
		 * cright.r=0.5, so tx=0.3 and the image is read 0.3*kuv.x further right.
		 */
		private final String fragmentShaderCode =
						"precision mediump float;" +
						"uniform vec4 vColor;" +
						"varying vec2 v_texCoord;"+					
						"varying vec2 uvmsk;"+					
						"uniform sampler2D s_texture;" +
						"uniform sampler2D s_colormsk;"+
						"uniform vec4 bright;"+  
						"uniform vec2 uvstep;"+  
						"uniform vec2 kuv;"+  
						"uniform vec2 kcolor;"+  
						"void main() {" +
						"  vec4 c0 = texture2D( s_colormsk, uvmsk );" +
						"  vec4 cx1 = texture2D( s_colormsk, vec2(uvmsk.x+uvstep.x,uvmsk.y) );" +
						"  vec4 cy1 = texture2D( s_colormsk, vec2(uvmsk.x,uvmsk.y+uvstep.y) );" +
						"  vec4 cx2 = texture2D( s_colormsk, vec2(uvmsk.x+uvstep.x+uvstep.x,uvmsk.y) );" +
						"  vec4 cy2 = texture2D( s_colormsk, vec2(uvmsk.x,uvmsk.y+uvstep.y+uvstep.y) );" +
						"  vec4 cright = 0.5*(cx1+cx2);"+
						"  vec4 cdown = 0.5*(cy1+cy2);"+
						
						"  float tx = cright.r-c0.r;" +
						"  float ty = cdown.r -c0.r;" + 
						"  vec2 duv = vec2(tx,ty)*kuv;" +
						"  vec2 uv = v_texCoord + duv;"+
						"  vec4 color = texture2D( s_texture, uv);" +
						"  gl_FragColor = kcolor.x*color + kcolor.y*c0;" +
						"  gl_FragColor *= bright;" +
						"}";
		private int handle_auv;
		private int handle_uvstep;
		private int handle_s_colormsk;
		private int handle_kuv;
		private int handle_kcolor;

		/**
		 * Compiles both stages, links them, then deletes the shader objects, which GL keeps alive
		 * while they are attached to the program. Any exception sets the outer mState to failed
		 * and leaves only the handles fetched before the throw; otherwise the state becomes ok.
		 */
		public void initRender()
		{
			try
			{
				int fragmentShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
				int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);
				mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL ES Program
				GlWrapper.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
				GlWrapper.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
				GlWrapper.glLinkProgram(mProgram);                  // creates OpenGL ES program executables
				GLES20.glDeleteShader(vertexShader);
				GLES20.glDeleteShader(fragmentShader);
				mPositionHandle=GlWrapper.glGetAttribLocation(mProgram,"vPosition");
				mUvHandle=GlWrapper.glGetAttribLocation(mProgram,"uv");
				mTexSamplerHandle=GlWrapper.glGetUniformLocation(mProgram,"s_texture" );
				mOutRectHandle=GlWrapper.glGetUniformLocation(mProgram,"outrect");
				mUVRectHandle=GlWrapper.glGetUniformLocation(mProgram,"suv");  
				mBrightHandle=GlWrapper.glGetUniformLocation(mProgram,"bright");  
				handle_auv=GlWrapper.glGetUniformLocation(mProgram,"auv");  
				handle_s_colormsk = GlWrapper.glGetUniformLocation(mProgram, "s_colormsk");
				handle_uvstep = GlWrapper.glGetUniformLocation(mProgram, "uvstep");
				handle_kuv = GlWrapper.glGetUniformLocation(mProgram, "kuv");
				handle_kcolor = GlWrapper.glGetUniformLocation(mProgram, "kcolor");
				mState=EglRender.EglShaderState.emShaderOk;
			}
			catch (Exception e) {
				mState=EglRender.EglShaderState.emShaderFailed;
				e.printStackTrace();
			}		
		}
		public void release()
		{
			GlWrapper.glDeleteProgram(mProgram);
		}
		float[] vdef=new float[4];
		TGtRect t_auv=new TGtRect();
		TGtRect t_suv=new TGtRect();

		/**
		 * Binds the program, attributes, uniforms and textures, then issues one draw covering the
		 * n rects that mRender produces; t_suv and t_auv default to the unit rect when srcRect or
		 * maskrt is null.
		 */
		public void drawRect(int mTexHandle,RectF dstRect,RectF srcRect,int blendmode,float bright,int nMaskTex,RectF maskrt,float kcolor,float kuv)
		{

			GlWrapper.glUseProgram(mProgram);        
			GlWrapper.glEnableVertexAttribArray(mPositionHandle);      
			GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(),GLES20.GL_FLOAT, false, mRender.getVertexStride(), mRender.getVertexBuffer());  
			GlWrapper.glEnableVertexAttribArray(mUvHandle);  
			GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false, 0, mRender.getUvBuffer());
			// Without a destination the render's full rect is used, so the uvstep and kuv
			// divisions below always have a rect to divide by.
			if(dstRect==null)
			{
				dstRect=mRender.getFullRect();
			}
			if(maskrt==null) t_auv.set(0, 0, 1, 1); else t_auv.set(maskrt);
			if(srcRect==null) t_suv.set(0, 0, 1, 1); else t_suv.set(srcRect);
			
			//----更新矩形数据----
			int n=mRender.refreshOutRectList(dstRect, srcRect);
			// With no rects, returns after the program and attributes are already bound, without
			// setting any uniform or drawing.
			if(n==0) return;
			float[] freclist=mRender.getOutRectlist();
			GlWrapper.glUniform4fv(mOutRectHandle, n, freclist,0);
			//----srcRect---------
			float[] fuvlist=mRender.getOutUVList();
			GlWrapper.glUniform4fv(mUVRectHandle, n, fuvlist , 0);
			float[] auvlist=mRender.getOutUVList1();
			// Fills auvlist with mask coordinates for each output rect, worked out from the
			// destination and the mask rect, so the mask is split the same way as the image.
			mRender.refreshOutListByRtList( dstRect, freclist, n, t_auv, auvlist);			
			GlWrapper.glUniform4fv(handle_auv, n, auvlist , 0);
			
			//----uvstep---------
			vdef[0]=4f*t_auv.width()/dstRect.width();
			vdef[1]=4f*t_auv.height()/dstRect.height();
			GlWrapper.glUniform2fv(handle_uvstep, 1, vdef,0);
			//----kuv------ 
			kuv=(kuv==0)?20f:kuv;
			kuv *= 0.5f;
			vdef[0]=kuv*t_suv.width()/dstRect.width();
			vdef[1]=kuv*t_suv.height()/dstRect.height();
			GlWrapper.glUniform2fv(handle_kuv, 1, vdef,0);
			//----kcolor------
			vdef[0]=1.05f*(1-kcolor);
			vdef[1]=kcolor;
			GlWrapper.glUniform2fv(handle_kcolor, 1, vdef,0);

			//----texture----
			GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
			GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, mTexHandle);
			GlWrapper.glUniform1i(mTexSamplerHandle, 0);
			GlWrapper.glActiveTexture(GLES20.GL_TEXTURE1);
			GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, nMaskTex);
			GlWrapper.glUniform1i(handle_s_colormsk, 1);
			//-----亮度---------
			if(blendmode==3) blendmode=1;
			g.getPlayer().getMcvRender().setBrightHandle(mBrightHandle,bright,-1, blendmode); 
			mRender.setBlendMode(blendmode);

			// Six vertices per rect, as two triangles each.
			GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, n*6);
		}	


	}
	
	
	
	// Wave shader that takes one mask sample per direction
	class Shader1
	{
		private int mProgram;
		private int mPositionHandle;
		private int mTexSamplerHandle;
		private int mOutRectHandle;
		private int mUVRectHandle;
		private int mBrightHandle;
		private int mUvHandle;
		private final String VS_Rect =
				"uniform vec4 outrect[16];"+
						"uniform vec4 suv[16];"+
						"uniform vec4 auv[16];"+
						"attribute vec4 vPosition;" +
						"attribute vec2 uv;"+
						"varying vec2 v_texCoord;"+
						"varying vec2 uvmsk;"+
						"void main() {" +
						"  int idx = int(vPosition.z);" +
						"  vec4 rt = outrect[idx];"+
						"  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;"+
						"  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;"+
						"  gl_Position=vec4(x,y,0.0,1.0);"+
						"  vec4 uv2 = suv[idx];"+
						"  v_texCoord = uv2.xy + uv*uv2.zw;"+
						"  vec4 uv3 = auv[idx];"+
						"  uvmsk = uv3.xy + uv*uv3.zw;"+
						"}";

		/**
		 * Same as Shader2's fragment shader except that each direction takes one mask sample at a
		 * single uvstep, so the gradient spans half the distance.
		 */
		private final String fragmentShaderCode =
				"precision mediump float;" +
						"uniform vec4 vColor;" +
						"varying vec2 v_texCoord;"+
						"varying vec2 uvmsk;"+
						"uniform sampler2D s_texture;" +
						"uniform sampler2D s_colormsk;"+
						"uniform vec4 bright;"+
						"uniform vec2 uvstep;"+
						"uniform vec2 kuv;"+
						"uniform vec2 kcolor;"+
						"void main() {" +
						"  vec4 c0 = texture2D( s_colormsk, uvmsk );" +
						"  vec4 cright = texture2D( s_colormsk, vec2(uvmsk.x+uvstep.x,uvmsk.y) );" +
						"  vec4 cdown = texture2D( s_colormsk, vec2(uvmsk.x,uvmsk.y+uvstep.y) );" +

						"  float tx = cright.r-c0.r;" +
						"  float ty = cdown.r -c0.r;" +
						"  vec2 duv = vec2(tx,ty)*kuv;" +
						"  vec2 uv = v_texCoord + duv;"+
						"  vec4 color = texture2D( s_texture, uv);" +
						"  gl_FragColor = kcolor.x*color + kcolor.y*c0;" +
						"  gl_FragColor *= bright;" +
						"}";
		private int handle_auv;
		private int handle_uvstep;
		private int handle_s_colormsk;
		private int handle_kuv;
		private int handle_kcolor;

		/**
		 * Same setup as Shader2.initRender, writing the same shared mState.
		 */
		public void initRender()
		{
			try
			{
				int fragmentShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
				int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);
				mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL ES Program
				GlWrapper.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
				GlWrapper.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
				GlWrapper.glLinkProgram(mProgram);                  // creates OpenGL ES program executables
				GLES20.glDeleteShader(vertexShader);
				GLES20.glDeleteShader(fragmentShader);
				mPositionHandle=GlWrapper.glGetAttribLocation(mProgram,"vPosition");
				mUvHandle=GlWrapper.glGetAttribLocation(mProgram,"uv");
				mTexSamplerHandle=GlWrapper.glGetUniformLocation(mProgram,"s_texture" );
				mOutRectHandle=GlWrapper.glGetUniformLocation(mProgram,"outrect");
				mUVRectHandle=GlWrapper.glGetUniformLocation(mProgram,"suv");
				mBrightHandle=GlWrapper.glGetUniformLocation(mProgram,"bright");
				handle_auv=GlWrapper.glGetUniformLocation(mProgram,"auv");
				handle_s_colormsk = GlWrapper.glGetUniformLocation(mProgram, "s_colormsk");
				handle_uvstep = GlWrapper.glGetUniformLocation(mProgram, "uvstep");
				handle_kuv = GlWrapper.glGetUniformLocation(mProgram, "kuv");
				handle_kcolor = GlWrapper.glGetUniformLocation(mProgram, "kcolor");
				mState=EglRender.EglShaderState.emShaderOk;
			}
			catch (Exception e) {
				mState=EglRender.EglShaderState.emShaderFailed;
				e.printStackTrace();
			}
		}
		public void release()
		{
			GlWrapper.glDeleteProgram(mProgram);
		}
		float[] vdef=new float[4];
		TGtRect t_auv=new TGtRect();
		TGtRect t_suv=new TGtRect();
		/**
		 * Same sequence and defaults as Shader2.drawRect; only the bound program differs.
		 */
		public void drawRect(int mTexHandle,RectF dstRect,RectF srcRect,int blendmode,float bright,int nMaskTex,RectF maskrt,float kcolor,float kuv)
		{
			GlWrapper.glUseProgram(mProgram);
			GlWrapper.glEnableVertexAttribArray(mPositionHandle);
			GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(),GLES20.GL_FLOAT, false, mRender.getVertexStride(), mRender.getVertexBuffer());
			GlWrapper.glEnableVertexAttribArray(mUvHandle);
			GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false, 0, mRender.getUvBuffer());
			if(dstRect==null)
			{
				dstRect=mRender.getFullRect();
			}
			if(maskrt==null) t_auv.set(0, 0, 1, 1); else t_auv.set(maskrt);
			if(srcRect==null) t_suv.set(0, 0, 1, 1); else t_suv.set(srcRect);

			//----更新矩形数据----
			int n=mRender.refreshOutRectList(dstRect, srcRect);
			if(n==0) return;
			float[] freclist=mRender.getOutRectlist();
			GlWrapper.glUniform4fv(mOutRectHandle, n, freclist,0);
			//----srcRect---------
			float[] fuvlist=mRender.getOutUVList();
			GlWrapper.glUniform4fv(mUVRectHandle, n, fuvlist , 0);
			float[] auvlist=mRender.getOutUVList1();
			mRender.refreshOutListByRtList( dstRect, freclist, n, t_auv, auvlist);
			GlWrapper.glUniform4fv(handle_auv, n, auvlist , 0);

			//----uvstep---------
			vdef[0]=4f*t_auv.width()/dstRect.width();
			vdef[1]=4f*t_auv.height()/dstRect.height();
			GlWrapper.glUniform2fv(handle_uvstep, 1, vdef,0);
			//----kuv------
			kuv=(kuv==0)?20f:kuv;
			kuv *= 0.5f;
			vdef[0]=kuv*t_suv.width()/dstRect.width();
			vdef[1]=kuv*t_suv.height()/dstRect.height();
			GlWrapper.glUniform2fv(handle_kuv, 1, vdef,0);
			//----kcolor------
			vdef[0]=1.05f*(1-kcolor);
			vdef[1]=kcolor;
			GlWrapper.glUniform2fv(handle_kcolor, 1, vdef,0);

			//----texture----
			GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
			GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, mTexHandle);
			GlWrapper.glUniform1i(mTexSamplerHandle, 0);
			GlWrapper.glActiveTexture(GLES20.GL_TEXTURE1);
			GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, nMaskTex);
			GlWrapper.glUniform1i(handle_s_colormsk, 1);
			//-----亮度---------
			if(blendmode==3) blendmode=1;
			g.getPlayer().getMcvRender().setBrightHandle(mBrightHandle,bright,-1, blendmode);
			mRender.setBlendMode(blendmode);

			GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, n*6);
		}


	}
	/**
	 * Both shaders read buffers, rect lists, the full rect and the blend state from this render on
	 * every draw.
	 */
	public EglShaderDrawWave(EglRender render)
	{
		mRender=render;
	}
	/**
	 * Creates both shaders before building either, so release finds both objects even when setup
	 * stops early. Shader2 is not built if Shader1 fails, and Shader1's result replaces any
	 * earlier mState.
	 */
	public void initRender()
	{
		mShader1=new Shader1();
		mShader2=new Shader2();
		mShader1.initRender();
		if(mState==EglRender.EglShaderState.emShaderFailed) return;
		mShader2.initRender();
		if(mState==EglRender.EglShaderState.emShaderFailed) return;		
	}
	/**
	 * The null checks and cleared fields make a second call do nothing.
	 */
	public void release()
	{
		if(mShader1!=null)
		{
			mShader1.release();
			mShader1=null;
		}
		if(mShader2!=null)
		{
			mShader2.release();
			mShader2=null;
		}
	}


	/**
	 * Routes by depth: 32 or less, including the 0 that later becomes 20, goes to the
	 * single-sample shader, and anything above 32 goes to the averaging one. weight becomes
	 * kcolor, depth becomes kuv and rtwave becomes the mask rect. Before initRender or after
	 * release it returns without drawing.
	 */
	public void drawRect(int texture,RectF dstRect,RectF srcRect,int blendMode,float bright,int mWaveTex,RectF rtwave,float weight,float depth) {
		  if(mShader1==null) return;
		  if(depth<=32)
		  {
			  mShader1.drawRect(texture, dstRect, srcRect, blendMode, bright, mWaveTex, rtwave, weight, depth);
		  }
		  else
		  {
			  mShader2.drawRect(texture, dstRect, srcRect, blendMode, bright, mWaveTex, rtwave, weight, depth);
		  }		  
	}
	
}

/*
 * Draws one quad with a separate color at each corner, using one of three GLES 2.0 programs. The
 * first is 2D, with corners given in canvas pixels. The second is 3D, with corners transformed by
 * the camera and an optional world matrix. The third is like the second but also darkens fragments
 * by a shadow-map lookup. Corner positions and colors are uploaded as uniform arrays; the fixed
 * six-vertex buffer only tells each vertex which corner it is. initRender must succeed before any
 * drawQuad, and the public overloads pick the shadow program only when the renderer's shadow
 * settings and texture allow it.
 */
package com.ralroren.mcsvr;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.ralroren.mcsvr.EglRender.EglShaderState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Owns the three inner programs, which share this object's vertex buffer, corner scratch array and
 * state field.
 */
public class EglShaderDrawQuadColor4
{
	/**
	 * Written by whichever inner initRender ran last, and read back by that same method right
	 * after it is set to decide its return value.
	 */
	EglShaderState state = EglShaderState.emShaderNull;
	EglRender mRender = null;
	
	public EglShaderDrawQuadColor4(EglRender egl)
	{
		mRender = egl;
	}
	/**
	 * Builds the programs in a fixed order and stops at the first failure, so later programs stay
	 * unbuilt; each successful step also reallocates the shared vertex buffer.
	 */
	public boolean initRender(){
		
		if(mShader1.initRender()==false)return false;
		if(mShader2.initRender()==false)return false;
		if(mShader2_Shadow.initRender()==false)return false;
		return true;
	}
	/**
	 * Leaves vertexBuffer null, so drawQuad must not be called again until initRender has run.
	 */
	public void release()
	{

		vertexBuffer = null;
		mShader1.release();
		mShader2.release();
		mShader2_Shadow.release();
	}
	/**
	 * Shared by all three programs; each initRender replaces it with a new direct buffer holding
	 * the same VERTEX data, so the last one built is the one drawn from. VERTEX forms triangles
	 * (1,0,3) and (1,3,2), which share the 1–3 diagonal, so corners 0 and 2 must lie on opposite
	 * sides of it, in order around the quad.
	 */
	private FloatBuffer vertexBuffer;
	// x of each vertex is the index of the quad corner in p[]
	float VERTEX[] = {  1.0f, 0.0f, 0.0f,
						0.0f, 0.0f, 0.0f,
						3.0f, 0.0f, 0.0f,
			
						1.0f, 0.0f, 1.0f,
						3.0f, 0.0f, 1.0f,
						2.0f, 0.0f, 1.0f};
	 
	/**
	 * 2D program: each corner p[idx] is in canvas pixels with y growing downward, mapped to clip
	 * space via outrect.zw = (1/width, 1/height). For an 800×600 canvas, point (200,150) gives x =
	 * 200/800*2-1 = -0.5 and y = 1-150/600*2 = 0.5.
	 */
	class Shader1 {
		private int mOutRectHandle;
		private int mUVRectHandle;
		private int mVPosRectHandle;
		private int mTexSamplerHandle;
		private int mPositionHandle;
		private int mUvHandle;
		private int mBrightHandle;
		private int mColor;
						
		/**
		 * Adding 0.1 before int() keeps a corner index that arrives as something like 2.9999 from
		 * truncating to 2.
		 */
		private final String VS_Rect = 
			"uniform vec4 outrect;"+
			"uniform vec4 suv;"+
			"uniform vec2 p[4];"+
			"uniform vec4 vColor[4];"+
			"varying vec4 color;"+
			"attribute vec4 vPosition;"+
			"attribute vec2 uv;"+
			"void main() {"+
			"  int idx = int(vPosition.x+0.1);"+
					
			"  vec2 t = p[idx].xy;"+
			"  t.x = (t.x*outrect.z)*2.0-1.0;"+
			"  t.y = 1.0-(t.y*outrect.w)*2.0;"+
			" color = vColor[idx]; gl_Position=vec4(t.x,t.y,0.0,1.0);"+
			"}";
		/**
		 * The output is the interpolated corner color multiplied component-wise by bright, so a
		 * bright of (1,1,1,1) leaves the corner colors unchanged.
		 */
		private final String fragmentShaderCode =
                  "precision mediump float;"+
                  "varying vec4 color;"+
                  "uniform sampler2D s_texture;"+
                  "uniform vec4 bright;"+
                  "void main() {" +
                  "  gl_FragColor = color;"+
                  "  gl_FragColor *= bright;"+
				 "}";
		
         private int mProgram;           
         /**
          * Scratch that first holds the outrect vector and is then refilled with the four corner
          * colors, four floats per corner, so each use must be uploaded before the next overwrites
          * it.
          */
         private float[] vdef = new float[16];
		
		Shader1(){
		}
		/**
		 * Any exception while loading shaders or querying locations sets state to emShaderFailed
		 * and returns false; otherwise state becomes emShaderOk and the result is true.
		 */
		public boolean initRender() {
			boolean ret  = false;
			try{
				vertexBuffer = ByteBuffer.allocateDirect(VERTEX.length * 4) .order(ByteOrder.nativeOrder()).asFloatBuffer() .put(VERTEX);
				vertexBuffer.position(0);
				int vertexShader =   EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER,  fragmentShaderCode);
				int fragmentShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);
		        mProgram = GlWrapper.glCreateProgram();           
		        GlWrapper.glAttachShader(mProgram, fragmentShader);
		        GlWrapper.glAttachShader(mProgram, vertexShader);   
		        GlWrapper.glLinkProgram(mProgram);                 
		        mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition"); 
		        
		        mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");                 
		        mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");                 
		        mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");   
		        mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");  
		        mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");  
		        mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright"); 
		        mColor = GlWrapper.glGetUniformLocation(mProgram, "vColor");
				state = EglShaderState.emShaderOk;
			}catch(Exception e){
				state = EglShaderState.emShaderFailed;
				e.printStackTrace();
			}
			if(state==EglShaderState.emShaderOk)ret= true;
	        return ret;
		}

		/**
		 * pt needs at least four points, ordered around the quad; color0..color3 go to corners
		 * 0..3 and are interpolated across both triangles, while color goes to setBrightHandle
		 * with the bright handle.
		 */
		public void drawQuad(PointF[] pt,int color0,int color1,int color2,int color3,int color) {				 
			
			GlWrapper.glUseProgram(mProgram);                

			GlWrapper.glEnableVertexAttribArray(mPositionHandle);          	
			vertexBuffer.position(0);                                   
			// A stride of 12 bytes means three floats per vertex, although the vertex shader reads
			// only x.
			GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false,3* 4, vertexBuffer);   //position

			vdef[0] =0;
			vdef[1] =0;
			// Storing reciprocals lets the shader multiply instead of divide; a zero canvas size
			// gives float infinity here rather than an exception.
			vdef[2] =1.0f/mRender.getCanvasWidth();
			vdef[3] =1.0f/mRender.getCanvasHeight();
			GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef,0);     

			vpos[0] = pt[0].x;
			vpos[1] = pt[0].y;
			vpos[2] = pt[1].x;
			vpos[3] = pt[1].y;
			vpos[4] = pt[2].x;
			vpos[5] = pt[2].y;
			vpos[6] = pt[3].x;
			vpos[7] = pt[3].y;
			// Only 8 floats of vpos are used here: one x,y pair per corner.
			GlWrapper.glUniform2fv(mVPosRectHandle, 4, vpos,0); 
			
			EglRender.getColor4(color0,vdef,0);
			EglRender.getColor4(color1,vdef,4);
			EglRender.getColor4(color2,vdef,8);
			EglRender.getColor4(color3,vdef,12);
			GlWrapper.glUniform4fv(mColor, 4, vdef,0);

			// vdef[3] is the last float getColor4 wrote for color0, so only the first corner
			// decides: below 1.0 gives flags 3, otherwise 0. The same flags then go to both
			// setBlendMode and setBrightHandle.
			int draw_flags = vdef[3]<1.0f?3:0;			
			mRender.setBlendMode(draw_flags);			
			mRender.setBrightHandle(mBrightHandle,1.0f,color,draw_flags);
	        
			// Draw the rectangle
			GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		}
		void release(){
			GlWrapper.glDeleteProgram(mProgram);
		}
	}
	
		/**
		 * 3D program: each corner p[idx] is a point multiplied by matMVP, so corners are in model
		 * space when a world matrix is passed and in world space otherwise.
		 */
		class Shader2 {
			private int mOutRectHandle;
			private int mUVRectHandle;
			private int mVPosRectHandle;
			private int mTexSamplerHandle;
			private int mPositionHandle;
			private int mUvHandle;
			private int mBrightHandle;
			private int mColor;
			
			int handle_matMVP;
							
			private final String VS_Rect = 
				"uniform mat4 matMVP; uniform vec4 outrect;"+
				"uniform vec4 suv;"+
				"uniform vec3 p[4];"+
				"uniform vec4 vColor[4];"+
				"varying vec4 color;"+
				"attribute vec4 vPosition;"+
				"attribute vec2 uv;"+
				"void main() {"+
				"  int idx = int(vPosition.x+0.1);"+
						
				"  vec4 pos = vec4(p[idx].xyz,1.0);"+
				" gl_Position= matMVP*pos; color = vColor[idx];"+
				"}";
			private final String fragmentShaderCode =
	                  "precision mediump float;"+
	                  "varying vec4 color;"+
	                  "uniform sampler2D s_texture;"+
	                  "uniform vec4 bright;"+
	                  "void main() {" +
	                  "  gl_FragColor = color;"+
	                  "  gl_FragColor *= bright;"+
					 "}";
			
	         private int mProgram;           
	         private float[] vdef = new float[16];
	         /**
	          * Kept separate from vdef because Matrix.multiplyMM gives undefined results when the
	          * result array overlaps an input.
	          */
	         private float[] mMVPMatrix = new float[16];
			
			Shader2(){
			}
			public boolean initRender() {
				boolean ret = false;
				try{
					vertexBuffer = ByteBuffer.allocateDirect(VERTEX.length * 4) .order(ByteOrder.nativeOrder()).asFloatBuffer() .put(VERTEX);
					vertexBuffer.position(0);
					int vertexShader =   EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER,  fragmentShaderCode);
					int fragmentShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);
			        mProgram = GlWrapper.glCreateProgram();           
			        GlWrapper.glAttachShader(mProgram, fragmentShader);
			        GlWrapper.glAttachShader(mProgram, vertexShader);   
			        GlWrapper.glLinkProgram(mProgram);                 
			        mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition"); 
			        
			        mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");                 
			        mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");                 
			        mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");   
			        mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");  
			        mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");  
			        mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright"); 
			        handle_matMVP = GlWrapper.glGetUniformLocation(mProgram, "matMVP");
			        mColor = GlWrapper.glGetUniformLocation(mProgram, "vColor");
					state = EglShaderState.emShaderOk;
				}catch(Exception e){
					state = EglShaderState.emShaderFailed;
					e.printStackTrace();
				}
				if(state==EglShaderState.emShaderOk)ret=true;
		        return ret;
			}

			public void drawQuad(TGtPos pt[],int color0,int color1,int color2,int color3,float matWorld[],int draw_color)
			{				 
				
				GlWrapper.glUseProgram(mProgram);                

				// MVP is projection × view with no world matrix, else projection × (view × world).
				// vdef holds the intermediate view × world, so this product must finish and be
				// uploaded before vdef is reused for outrect and colors.
				if(matWorld==null)
					Matrix.multiplyMM(mMVPMatrix, 0, mRender.getCamera().getProjectionMatrix(), 0, mRender.getCamera().getViewMatrix(), 0);
				else
				{
					Matrix.multiplyMM(vdef, 0, mRender.getCamera().getViewMatrix(), 0, matWorld, 0);
					Matrix.multiplyMM(mMVPMatrix, 0, mRender.getCamera().getProjectionMatrix(), 0, vdef, 0);
				}
				GlWrapper.glUniformMatrix4fv(handle_matMVP, 1, false, mMVPMatrix,0);
				
				GlWrapper.glEnableVertexAttribArray(mPositionHandle);          	
				vertexBuffer.position(0);                                   
				GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false,3* 4, vertexBuffer);   //position

				vdef[0] =0;
				vdef[1] =0;
				vdef[2] =1.0f/mRender.getCanvasWidth();
				vdef[3] =1.0f/mRender.getCanvasHeight();
				GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef,0);     

				// Twelve floats, one x,y,z triple per corner, uploaded as vec3[4].
				vpos[0] = pt[0].x;
				vpos[1] = pt[0].y;
				vpos[2] = pt[0].z;
				vpos[3] = pt[1].x;
				vpos[4] = pt[1].y;
				vpos[5] = pt[1].z;
				vpos[6] = pt[2].x;
				vpos[7] = pt[2].y;
				vpos[8] = pt[2].z;
				vpos[9] = pt[3].x;				
				vpos[10] = pt[3].y;
				vpos[11] = pt[3].z;
				GlWrapper.glUniform3fv(mVPosRectHandle, 4, vpos,0); 
				
				EglRender.getColor4(color0,vdef,0);
				EglRender.getColor4(color1,vdef,4);
				EglRender.getColor4(color2,vdef,8);
				EglRender.getColor4(color3,vdef,12);
				GlWrapper.glUniform4fv(mColor, 4, vdef,0);

				// As in the 2D program, only the first corner's fourth float decides blending;
				// draw_color's alpha is not consulted in this program.
				int draw_flags = vdef[3]<1.0f?3:0;			
				mRender.setBlendMode(draw_flags);			
				mRender.setBrightHandle(mBrightHandle,1.0f,draw_color,draw_flags);
		        
				// Draw the rectangle
				GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
			}
			
			void release(){
				GlWrapper.glDeleteProgram(mProgram);
			}
		}
		
		/**
		 * Same geometry as Shader2; the vertex shader also carries each corner through matWorld
		 * and uShadowProjMatrix into vShadowCoord, which the fragment shader tests against the
		 * shadow texture.
		 */
		class Shader2_Shadow {
				private int mOutRectHandle;
				private int mUVRectHandle;
				private int mVPosRectHandle;
				private int mTexSamplerHandle;
				private int mPositionHandle;
				private int mUvHandle;
				private int mBrightHandle;
				private int mColor;
				
				int handle_matMVP;
				private int handle_matWorld;
				private int handle_fk_screensize;
				private int handle_uShadowTexture;
				private int handle_uShadowProjMatrix; 
				private int handle_shadowweight; 
				private int handle_shadowbias;
								
				private final String VS_Rect = 
					"uniform mat4 matMVP; uniform vec4 outrect;"+
					"uniform vec4 suv;"+
					"uniform vec3 p[4];"+
					"uniform vec4 vColor[4];"+
					"varying vec4 color;"+
					"attribute vec4 vPosition;"+
					"attribute vec2 uv;"+
					"uniform mat4 matWorld;"+
					"uniform mat4 uShadowProjMatrix;\n"+
					"varying vec4 vShadowCoord;\n"+
					"void main() {"+
					"  int idx = int(vPosition.x+0.1);"+
							
					"  vec4 pos = vec4(p[idx].xyz,1.0);"+
					" gl_Position= matMVP*pos; color = vColor[idx]; "+
					" vec4  vPos = matWorld*pos;\n"+
					" vShadowCoord = uShadowProjMatrix * vPos;\n"+
					"}";
				/**
				 * Dividing by w and applying (v+1)*0.5 maps clip coordinates from -1..1 into the
				 * 0..1 texture and depth range. A fragment counts as lit when the stored .z
				 * exceeds its depth minus shadowbias. With shadowweight 0.6, a shadowed fragment
				 * gets rgb × 0.4 and a lit one rgb × 1.0, and alpha is never darkened. Fragments
				 * with vShadowCoord.w ≤ 0 skip the test and keep shadow 1.0.
				 */
				private final String fragmentShaderCode =
		                  "precision mediump float;"+
		                  "varying vec4 color;"+
		                  "uniform sampler2D s_texture;"+
		                  "uniform vec4 bright;"+
		    			  
		    			  "varying vec4 vShadowCoord;\n"+
		    			  "uniform sampler2D uShadowTexture;"+
		    			  "uniform float shadowweight;"+
		    			  "uniform float shadowbias;"+
		    			  
		    			  "float shadowSimpleByDepthSM()\n"+
		    			  "{" +
		    			  "    vec4 shadowMapPosition = vShadowCoord / vShadowCoord.w;\n"+
		    			  "    shadowMapPosition = (shadowMapPosition +1.0)*0.5;//\n"+
		    			  "    vec2 smuv = shadowMapPosition.xy;\n"+
		    			  "    float distanceFromLight = texture2D(uShadowTexture, smuv).z;\n"+
		    			  "    float bias = shadowbias;\n"+
		    			  "    return float(distanceFromLight > shadowMapPosition.z - bias);\n"+
		    			  "}" +
		    			  
		    			  "void main() {" +
		                  "  float shadow = 1.0;\n"+
		                  "  if (vShadowCoord.w > 0.0) {\n"+
		                  "    shadow = shadowSimpleByDepthSM();\n"+
		                  "    shadow = (shadow * shadowweight) + (1.0-shadowweight);\n"+
		                  "   }\n"+
		    			  
		                  "   gl_FragColor = color;"+
		    			  "   gl_FragColor.rgb *= shadow;\n"+
		                  "  gl_FragColor *= bright;"+
						 "}";
				
		         private int mProgram;           
		         private float[] vdef = new float[16];
		         /**
		          * Holds the light matrix built on each draw that sets uShadowProjMatrix.
		          */
		         private float[] mMVPShadowMap = new float[16];
		         private float[] mMVPMatrix = new float[16];
				
		         Shader2_Shadow(){
				}
				public boolean initRender() {
					boolean ret = false;
					try{
						vertexBuffer = ByteBuffer.allocateDirect(VERTEX.length * 4) .order(ByteOrder.nativeOrder()).asFloatBuffer() .put(VERTEX);
						vertexBuffer.position(0);
						int vertexShader =   EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER,  fragmentShaderCode);
						int fragmentShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);
				        mProgram = GlWrapper.glCreateProgram();           
				        GlWrapper.glAttachShader(mProgram, fragmentShader);
				        GlWrapper.glAttachShader(mProgram, vertexShader);   
				        GlWrapper.glLinkProgram(mProgram);                 
				        mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition"); 
				        
				        mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");                 
				        mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");                 
				        mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");   
				        mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");  
				        mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");  
				        mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright"); 
				        handle_matMVP = GlWrapper.glGetUniformLocation(mProgram, "matMVP");
				        mColor = GlWrapper.glGetUniformLocation(mProgram, "vColor");
				        handle_matWorld = GlWrapper.glGetUniformLocation(mProgram, "matWorld");
						handle_fk_screensize=GlWrapper.glGetUniformLocation(mProgram, "fk_screensize");
						handle_uShadowTexture = GlWrapper.glGetUniformLocation(mProgram, "uShadowTexture");
						handle_uShadowProjMatrix = GlWrapper.glGetUniformLocation(mProgram, "uShadowProjMatrix");
						handle_shadowweight = GlWrapper.glGetUniformLocation(mProgram, "shadowweight");
						handle_shadowbias = GlWrapper.glGetUniformLocation(mProgram, "shadowbias");
						state = EglShaderState.emShaderOk;
					}catch(Exception e){
						state = EglShaderState.emShaderFailed;
						e.printStackTrace();
					}
					if(state==EglShaderState.emShaderOk)ret=true;
			        return ret;
				}

				public void drawQuad(TGtPos pt[],int color0,int color1,int color2,int color3,float matWorld[],int draw_color)
				{				 
					
					GlWrapper.glUseProgram(mProgram);                

					// With no world matrix, mMVPMatrix first serves as the value uploaded to
					// matWorld and is overwritten with the camera MVP just below, so this upload
					// must come first.
					if(matWorld==null)
					{
						sm.matIdentiy(mMVPMatrix);
						GlWrapper.glUniformMatrix4fv(handle_matWorld, 1, false, mMVPMatrix,0);
					}
					else
						GlWrapper.glUniformMatrix4fv(handle_matWorld, 1, false, matWorld,0);
					
					if(matWorld==null)
						Matrix.multiplyMM(mMVPMatrix, 0, mRender.getCamera().getProjectionMatrix(), 0, mRender.getCamera().getViewMatrix(), 0);
					else
					{
						Matrix.multiplyMM(vdef, 0, mRender.getCamera().getViewMatrix(), 0, matWorld, 0);
						Matrix.multiplyMM(mMVPMatrix, 0, mRender.getCamera().getProjectionMatrix(), 0, vdef, 0);
					}
					GlWrapper.glUniformMatrix4fv(handle_matMVP, 1, false, mMVPMatrix,0);
					
					GlWrapper.glEnableVertexAttribArray(mPositionHandle);          	
					vertexBuffer.position(0);                                   
					GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false,3* 4, vertexBuffer);   //position

					vdef[0] =0;
					vdef[1] =0;
					vdef[2] =1.0f/mRender.getCanvasWidth();
					vdef[3] =1.0f/mRender.getCanvasHeight();
					GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef,0);     

					vpos[0] = pt[0].x;
					vpos[1] = pt[0].y;
					vpos[2] = pt[0].z;
					vpos[3] = pt[1].x;
					vpos[4] = pt[1].y;
					vpos[5] = pt[1].z;
					vpos[6] = pt[2].x;
					vpos[7] = pt[2].y;
					vpos[8] = pt[2].z;
					vpos[9] = pt[3].x;				
					vpos[10] = pt[3].y;
					vpos[11] = pt[3].z;
					GlWrapper.glUniform3fv(mVPosRectHandle, 4, vpos,0); 
					
					// The light matrix and shadow texture are set only when the program exposes
					// uShadowProjMatrix, that is, when its location is zero or more.
					if(handle_uShadowProjMatrix>=0)
					{
						mRender.getCamera();
				        // the light's projection and view only; the vertex shader applies matWorld
				        if(matWorld==null)
						{
				        	sm.matIdentiy(mMVPShadowMap);
				        	sm.mulProjectView(mMVPShadowMap, mRender.mMatLightProj, mRender.mMatLightView);
						}
				        else
				        {
				        	sm.matIdentiy(mMVPShadowMap);
				        	sm.mulProjectView(mMVPShadowMap, mRender.mMatLightProj, mRender.mMatLightView);
				        }										
		                GlWrapper.glUniformMatrix4fv(handle_uShadowProjMatrix, 1, false, mMVPShadowMap,0);
		            	// The shadow texture is bound to unit 5, and the sampler uniform is given
		            	// that same unit number.
		            	GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0+5);    
		                GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, mRender.getShadowTexId()); 				 
		        		GlWrapper.glUniform1i(this.handle_uShadowTexture, 5);
					}
		        	
		        // Weight and bias are re-read from the renderer on every draw, so changes take
		        // effect on the next quad.
		        GlWrapper.glUniform1f(this.handle_shadowweight,mRender.mShadowWeight);
		        GlWrapper.glUniform1f(this.handle_shadowbias,mRender.mShadowBias);
				EglRender.getColor4(color0,vdef,0);
				EglRender.getColor4(color1,vdef,4);
				EglRender.getColor4(color2,vdef,8);
				EglRender.getColor4(color3,vdef,12);

				// Blending is chosen when the first corner's fourth float is below 1.0 or
				// draw_color's alpha is below 255. For example, draw_color 0x80FFFFFF has alpha
				// 128 and selects flags 3 even with opaque corners.
				int draw_flags = (vdef[3]<1.0f || Color.alpha(draw_color)<255)?3:0;			
				mRender.setBlendMode(draw_flags);			
				mRender.setBrightHandle(mBrightHandle,1.0f,draw_color,draw_flags);
				GlWrapper.glUniform4fv(mColor, 4, vdef,0);
			        
				// Draw the rectangle
				GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
			}
			
			void release(){
				GlWrapper.glDeleteProgram(mProgram);
			}
		}

	/**
	 * Shared scratch for corner coordinates, refilled on every draw, so no values carry between
	 * calls; at most 12 of its 32 floats are written.
	 */
	float vpos[] = new float[32];
	  
	/**
	 * The three programs are created with the outer object but hold no GL program until
	 * initRender.
	 */
	Shader1 mShader1 = new Shader1();       
	Shader2 mShader2 = new Shader2();       
	Shader2_Shadow mShader2_Shadow  = new Shader2_Shadow();
	
		/**
		 * colors must have at least four entries; the call goes straight to the 2D program with no
		 * shadow or transparency checks.
		 */
		public void drawQuad(PointF[] pt,      //4 corner points
									int[] colors,   //colors of the 4 corners
									int color)  
		{                        
			 mShader1.drawQuad(pt, colors[0], colors[1], colors[2], colors[3],color);     
		}
		/**
		 * Uses the shadow program only when shadow mode is nonzero, shadow weight is positive and
		 * the shadow texture id is positive; otherwise it uses the plain 3D program. Unlike the
		 * overload below, a fully transparent color is still drawn.
		 */
		public void drawQuad(TGtPos[] pt,      //4 corner points
									int[] colors,   //colors of the 4 corners
									float[] matworld,
									
									int color)  
		{
			 if(mRender.mShadowMode!=0 && mRender.mShadowWeight >0 && mRender.getShadowTexId() >0)
			 {				 
				 mShader2_Shadow.drawQuad(pt,colors[0],colors[1],colors[2],colors[3],matworld,color);
			 }
			 else
			 {
				 mShader2.drawQuad(pt, colors[0], colors[1], colors[2], colors[3],matworld,color);     
			 }
		}
		/**
		 * Example for the transparency test: 0x00FFFFFF >> 24 is 0, so the method returns;
		 * 0x80FFFFFF is a negative int, so the arithmetic shift gives -128 and drawing proceeds.
		 */
		public void drawQuad(TGtPos[] pt,      //4 corner points
									int color0,     //color of the first corner
									int color1,     
									int color2,     
									int color3,     
									float[] matworld,
									
									int color)  
		{
			 // nothing to draw when the draw color is fully transparent
			 if((color>>24)==0)
				 return;
			 // Same program choice as the array overload, applied to the four separate corner
			 // colors.
			 if(mRender.mShadowMode!=0 && mRender.mShadowWeight >0 && mRender.getShadowTexId() >0)
			 {				 
				 mShader2_Shadow.drawQuad(pt,color0,color1,color2,color3,matworld,color);
			 }
			 else
			 {
				 mShader2.drawQuad(pt, color0, color1, color2, color3,matworld,color);     
			 }
		}
}

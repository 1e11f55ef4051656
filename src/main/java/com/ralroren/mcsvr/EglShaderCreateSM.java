/*
 * Draws meshes into a shadow map from the light's point of view, using one of several shader
 * variants picked by a bit mask of effects. The outer draw works out the mask from the mesh's
 * textures, the blend mode and whether the owning renderer has a blend mesh. It then builds one
 * ShaderBase per mask on first use and keeps it in mShaderBuf. ShaderBase compiles the
 * create_shadowmap shader resources with a header of constants for those bits, then sets the light
 * matrices, the optional UV and texture inputs and the vertex attributes before it draws. Cached
 * shaders hold GL objects until release is called.
 */
package com.ralroren.mcsvr;

import android.content.res.Resources;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.ralroren.mcsvr.EglRender.EglShaderState;
import com.ralroren.mcv.R;

import java.nio.Buffer;

public class EglShaderCreateSM
{
	EglRender mRender=null;
	
	public EglShaderCreateSM(EglRender owner)
	{
		mRender=owner;
	}
	
// Shader 的配置
	
	final static int eff_MultTex=1;	// 启用多纹理
	final static int eff_AlphaTest=2; //启用alpha测试
	final static int eff_BlendMesh=4; //启用Mesh融合
	/**
	 * Effect bits are ORed into one mask that indexes mShaderBuf; eff_Max is the slot count, and
	 * the largest mask 1|2|4 = 7 still fits below it.
	 */
	final static int eff_Max=8;


	private float[] mMVPMatrix=new float[16];
	private float[] mMVPShadowMap=new float[16];//阴影的VP矩阵,用于阴影投影
	float vpos[]=new float[64];
	private float[] vdef=new float[64];

	/**
	 * One cached shader per effect mask, filled by draw on first use and emptied by release. A
	 * slot whose build failed stays filled, so later draws with that mask return early and do not
	 * retry.
	 */
	ShaderBase[] mShaderBuf=new ShaderBase[eff_Max];
	
	/**
	 * Frees each cached shader's GL objects and clears its slot so the next draw rebuilds it; GL
	 * calls need the rendering context current on this thread.
	 */
	void release()
	{
		for (int i=0; i<mShaderBuf.length; i++)
		{
			if (mShaderBuf[i]!=null)
			{
				mShaderBuf[i].release();
				mShaderBuf[i]=null;
			}
		}
	}


	public void draw(McvMesh mesh, int blendMode, float[] mat, int texture,
			RectF matUv) 
	{
		if (mesh.isSkinMesh()) return; //不能生成骨骼动画的阴影，直接跳过

		// Example: a mesh with three textures, blend mode 3 and a renderer blend mesh gives efects
		// = 1|2|4 = 7 and uses slot 7. A one-texture mesh drawn with texture 0 takes textures[0]
		// and leaves the multi-texture bit clear.
		int efects=0;
		if (mesh.textures!=null)
		{
			if (mesh.textures.length>1) efects = eff_MultTex;
			else if (texture==0) texture=mesh.textures[0];
		}

		//用于阴影
		if (texture==0) texture=mRender.texWhite;
		// Blend modes 1 and 3 are drawn with alpha testing, which needs the UVs and the texture.
		if (blendMode==1 || blendMode==3)
		{
			efects |= eff_AlphaTest;
		}

		if (mRender.mBlendMesh!=null)
		{
			efects |= eff_BlendMesh; //启用Mesh混合
		}

		if (efects>eff_Max) return;//表示系统Bug，直接返回

		ShaderBase shader=null;
		if (mShaderBuf[efects]==null)
		{
			shader=new ShaderBase();
			shader.initRender(efects);
			mShaderBuf[efects]=shader;
		}
		else
		{
			shader=mShaderBuf[efects];
		}

		if (shader.state!=EglShaderState.emShaderOk) return;

		float metal=mRender.mBlendMeshWeight;

		// The blend mesh's vertex buffer is passed only when the renderer has one. The texture
		// array is passed only when the multi-texture bit is set; otherwise the single texture
		// chosen above is used.
		shader.draw(mesh.getVBuf(), mesh.getIBuf(), mesh.getABuf(),
				mRender.mBlendMesh!=null ? mRender.mBlendMesh.getVBuf() : null,
				mesh.getVcount(), mesh.getIndexCount(), mesh.VERTEXSIZE, blendMode, mat, texture, 
				((efects&eff_MultTex)!=0) ? mesh.textures : null, //用多纹理
				matUv
		);
	}
	
// 内部的EGL Render类的定义
	class ShaderBase
	{
		int mPositionHandle;
		int mPositionHandle2;
		private int mUvHandle;
		private int handle_suv;
		private int handle_texIndex;
		int handle_matMVP;
		int handle_matWorld;
		int handle_matView;
		private int mTexSamplerHandle;
		private int mTexSamplerHandle2;
		private int mTexSamplerHandle3;
		private int mTexSamplerHandle4;
		
		EglShaderState state=EglShaderState.emShaderNull;
		int effect=0;
		int mProgram; //program
		int vs_shader=0, fs_shader=0;

		/**
		 * Compiles both shaders for one mask. Each source is read from a raw resource and prefixed
		 * with three const int declarations set to 1 or 0, so the shader code can test them; for
		 * mask 3 these are eff_MultTex=1, eff_AlphaTest=1, eff_BlendMesh=0. A missing resource
		 * returns false without changing state, and an exception sets emShaderFailed.
		 */
		boolean initRender(int _effect, int _vs_res, int _fs_res, Resources res)
		{
			boolean ret=false;
			if (_effect<0 || _effect>= eff_Max)
			{
				state=EglShaderState.emShaderFailed;
				return false;
			}

			StringBuilder header = new StringBuilder(500);

			if ((_effect&eff_MultTex)!=0) header.append("const int eff_MultTex=1;");
			else header.append("const int eff_MultTex=0;");

			if ((_effect&eff_AlphaTest)!=0) header.append("const int eff_AlphaTest=1;");
			else header.append("const int eff_AlphaTest=0;");

			if ((_effect&eff_BlendMesh)!=0) header.append("const int eff_BlendMesh=1;");
			else header.append("const int eff_BlendMesh=0;");

			try
			{
				String s=EglRender.loadShader(_vs_res, res);
				if (s==null)
				{
					sa.ps("BAD VSS RES ");
					return false;
				}
				vs_shader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, header.toString()+s );

				s=EglRender.loadShader(_fs_res, res);
				if (s==null)
				{
					sa.ps("BAD FSS RES ");
					return false;
				}
				fs_shader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, header.toString()+s);
				effect=_effect;
				ret=true;
			}
			catch (Exception E)
			{
				E.printStackTrace();
				state=EglShaderState.emShaderFailed;
			}
			return ret;
			
		}

		public boolean initRender()
		{
	    	return initRender(0);
		}


		/**
		 * Compiles, links and looks up each attribute and uniform by name. The optional inputs
		 * (uv, texIndex, second sampler) keep -1 when the shader lacks them and are checked before
		 * use. state becomes emShaderOk only after every step succeeds.
		 */
		public boolean initRender(int efect)
		{
			boolean ret=false;
			try
			{
				ret=initRender(efect, R.raw.create_shadowmap_vs, R.raw.create_shadowmap_fs, mRender.getResources());
				if (!ret) return false;

				mProgram = GlWrapper.glCreateProgram();
				GlWrapper.glAttachShader(mProgram, vs_shader);
				GlWrapper.glAttachShader(mProgram, fs_shader);
				GlWrapper.glLinkProgram(mProgram);	

				mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
				handle_matMVP = GlWrapper.glGetUniformLocation(mProgram, "matMVP");
				handle_matWorld = GlWrapper.glGetUniformLocation(mProgram, "matWorld");
				handle_matView = GlWrapper.glGetUniformLocation(mProgram, "matView");	
				
				mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
				handle_suv = GlWrapper.glGetUniformLocation(mProgram, "suv");

				handle_texIndex=GlWrapper.glGetAttribLocation(mProgram, "texIndex"); //mesh融合index
				
				mTexSamplerHandle=GlWrapper.glGetUniformLocation(mProgram, "s_texture");
				mTexSamplerHandle2=GlWrapper.glGetUniformLocation(mProgram, "s_texture2");
				mTexSamplerHandle3=GlWrapper.glGetUniformLocation(mProgram, "s_texture3");
				mTexSamplerHandle4=GlWrapper.glGetUniformLocation(mProgram, "s_texture4");
				
				mPositionHandle2=-1;

				state=EglShaderState.emShaderOk; //全部OK
				ret=true;
			}
			catch (Exception E)
			{
				E.printStackTrace();
				state=EglShaderState.emShaderFailed;
			}
			return ret;
		}

		public void release()
		{
			GlWrapper.glDeleteProgram(mProgram);
			GLES20.glDeleteShader(vs_shader);
			GLES20.glDeleteShader(fs_shader);
		}
		
		
		/**
		 * sizevertex is the vertex stride in bytes, shared by the position and UV pointers. With
		 * an index buffer, iCount unsigned-short indices are drawn; otherwise vTotal vertices in
		 * order. Nothing is drawn without vertex data or a light projection.
		 */
		public void draw(Buffer vbuf, Buffer ibuf, Buffer abuf, Buffer vbuf_blend,
							int vTotal, int iCount, int sizevertex, int blendMode,
							float[] mat, int texture, int[] texArr, RectF matUv)
		{
			if (vbuf==null) return;
			if (mRender.mMatLightProj==null) return; // 无效 mat

			GlWrapper.glUseProgram(mProgram);

			if (mat==null)
			{
				sm.matIdentiy(mMVPMatrix);
				GlWrapper.glUniformMatrix4fv(handle_matWorld, 1, false, mMVPMatrix, 0);
				
				GlWrapper.glUniformMatrix4fv(handle_matView, 1, false, mRender.mMatLightView, 0);
				sm.mulProjectView(mMVPMatrix, mRender.mMatLightProj, mRender.mMatLightView);

				GlWrapper.glUniformMatrix4fv(handle_matMVP, 1, false, mMVPMatrix, 0);
			}
			else
			{
				GlWrapper.glUniformMatrix4fv(handle_matWorld, 1, false, mat, 0);
				GlWrapper.glUniformMatrix4fv(handle_matView, 1, false, mRender.mMatLightView, 0);
				sm.matCopy(mat, mMVPMatrix);
				sm.mulProjectView(mMVPMatrix, mRender.mMatLightProj, mRender.mMatLightView);
				GlWrapper.glUniformMatrix4fv(handle_matMVP, 1, false, mMVPMatrix, 0);			
			}
	
			//alpha测试需要uv和纹理
			if ((effect&eff_AlphaTest)!=0)
			{
				// UVs follow the three position floats of each vertex, so the buffer moves to
				// element 3 and uses the same byte stride.
				if (mUvHandle>=0)
				{
					GlWrapper.glEnableVertexAttribArray(mUvHandle);
					vbuf.position(3);
					GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false, sizevertex, vbuf);
				}
				// suv carries left, top, width and height of the UV rectangle, with the full 0..1
				// texture as default. Example: a rect from (0.5, 0) to (1, 0.5) gives 0.5, 0, 0.5,
				// 0.5.
				if (matUv!=null)
				{
					vdef[0]=matUv.left;
					vdef[1]=matUv.top;
					vdef[2]=matUv.width();
					vdef[3]=matUv.height();
				}
				else
				{
					vdef[0]=0;
					vdef[1]=0;
					vdef[2]=1;
					vdef[3]=1;
				}
				
				GlWrapper.glUniform4fv(handle_suv, 1, vdef, 0);				
				// Up to four textures go to units 0, 2, 3 and 4, with unit 1 left out. A slot the
				// array does not fill gets texture 0 bound, so no earlier texture stays there.
				if (texArr!=null && mTexSamplerHandle2>=0) //多纹理
				{
					GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
		    		GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texArr[0]);
		    		GlWrapper.glUniform1i(mTexSamplerHandle, 0);
						
					if (texArr.length>1)
					{
						GlWrapper.glActiveTexture(GLES20.GL_TEXTURE2); //跳过 1
			    		GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texArr[1]);
			    		GlWrapper.glUniform1i(mTexSamplerHandle2, 2); //此处跳过 1
					}
					else
					{
						GlWrapper.glActiveTexture(GLES20.GL_TEXTURE2); //跳过 1
			    		GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, 0);	    		
					}
					
					if (texArr.length>2)
					{
						GlWrapper.glActiveTexture(GLES20.GL_TEXTURE3);//跳过 1
			    		GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texArr[2]);
			    		GlWrapper.glUniform1i(mTexSamplerHandle3, 3);//此处跳过 1
					}
					else
					{
						GlWrapper.glActiveTexture(GLES20.GL_TEXTURE3); //跳过 1
			    		GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, 0);	    		
					}
					
					if (texArr.length>3)
					{
						GlWrapper.glActiveTexture(GLES20.GL_TEXTURE4);//跳过 1
			    		GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texArr[3]);
			    		GlWrapper.glUniform1i(mTexSamplerHandle4, 4);
					}
					else
					{
						GlWrapper.glActiveTexture(GLES20.GL_TEXTURE4); //跳过 1
			    		GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, 0);	    		
					}

				}
				else //单纹理
				{
								// Set the active texture unit to texture unit 0.
					GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);

			   		// Bind the texture to this unit.
			    	GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texture);

			    	// Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
			    	GlWrapper.glUniform1i(mTexSamplerHandle, 0);
				}
			}

			// texIndex takes one float per vertex from its own tightly packed buffer, hence the
			// 4-byte stride.
			if (handle_texIndex>=0 && abuf!=null) //有mesh 融合
			{
				GlWrapper.glEnableVertexAttribArray(handle_texIndex);
				abuf.position(0); 
				GlWrapper.glVertexAttribPointer(handle_texIndex, 1, GLES20.GL_FLOAT, false, 4, abuf);				
			}

			GlWrapper.glEnableVertexAttribArray(mPositionHandle);
			vbuf.position(0);
			GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, sizevertex, vbuf);
			
			if (mPositionHandle2>=0) //混合的 mesh
			{
				if (vbuf_blend!=null)
				{
					GlWrapper.glEnableVertexAttribArray(mPositionHandle2);
					vbuf_blend.position(0);
					GlWrapper.glVertexAttribPointer(mPositionHandle2, 3, GLES20.GL_FLOAT, false, sizevertex, vbuf_blend);
				}
				else
				{
					if (mPositionHandle2>=0) GlWrapper.glDisableVertexAttribArray(mPositionHandle2);
				}
			}

	    	// Culling is off so triangles of either winding reach the shadow map. Depth test is on
	    	// only for this draw, and afterwards the cull face is reset to back for later draws.
	    	mRender.setBlendMode(blendMode);

			GlWrapper.glDisable(GLES20.GL_CULL_FACE);
			GlWrapper.glEnable(GLES20.GL_DEPTH_TEST);

	    	if (ibuf!=null)
	    	{
				ibuf.position(0);
				GlWrapper.glDrawElements(GLES20.GL_TRIANGLES, iCount, GLES20.GL_UNSIGNED_SHORT, ibuf);
	    	}
	    	else
	    	{
	    		GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, vTotal);
	    	}
	    	
			GlWrapper.glDisable(GLES20.GL_DEPTH_TEST);
			GlWrapper.glDisable(GLES20.GL_CULL_FACE);
			
			if (vbuf_blend!=null && mPositionHandle2>=0)
			{
				GlWrapper.glDisableVertexAttribArray(mPositionHandle2);
			}

			GlWrapper.glCullFace(GLES20.GL_BACK);			 
		}
	}
	
}

/*
 * Draws one mesh through an OpenGL ES 2.0 program chosen by a bit mask of effect flags, built from
 * the call arguments, the mesh and the state held by the EglRender given to the constructor. The
 * outer draw builds the mask and fetches a cached ShaderBase from mShaderBuf, compiling one on
 * first use of that mask. It may temporarily swap one mesh texture, sets face culling, and calls
 * ShaderBase.draw once, or twice when blending. ShaderBase.initRender writes every flag as a GLSL
 * constant ahead of the shared shader source, links the program and stores attribute and uniform
 * locations. ShaderBase.draw then binds buffers, uniforms and textures and issues the draw call,
 * and release deletes every cached program.
 */
package com.ralroren.mcsvr;

import android.content.res.Resources;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.ralroren.mcsvr.EglRender.EglShaderState;
import com.ralroren.mcv.R;

import java.nio.Buffer;
import java.util.HashMap;
import java.util.Map;

public class EglShaderDrawMeshEx
{	
	/**
	 * Every draw reads mRender for lights, camera, shadows and overrides, so render must not be
	 * null.
	 */
	public EglShaderDrawMeshEx(EglRender render){
		mRender = render;
	}
	
	/**
	 * Works out the effect mask from the arguments and mRender, gets the matching compiled shader
	 * and draws mesh with it; mesh2, when given, supplies the second vertex stream used for
	 * blend-mesh morphing.
	 */
	public void draw(int tex,McvMesh mesh,McvMesh mesh2,
			RectF uvRect,int blendmode,float[] matWorld,TGtPos pSun,float fAlpha,int texRefl,RectF reflectUvRect,int reflectMode,float fReflRate,float fSpecularRate,int meshColor,float reflectBase) 
	{
		// Normalizes the caller's sun vector in place, so the object passed in is changed for the
		// caller too.
		if (pSun != null)
			pSun.normalize();

		// Each eff_ bit added below selects one shader variant; the final value is the key into
		// mShaderBuf.
		int effect=0;
		// 多纹理 /////////////////////////////////////

		if (mesh.textures!=null) 
		{
			// Multi-texture needs both several textures and the per-vertex texture index buffer; a
			// mesh with two or more textures but no index buffer takes neither branch and keeps
			// tex as given.
			if (mesh.textures.length>1 && mesh.getABuf()!=null)
				effect |= eff_MultTex; // 多纹理
			else if (tex==0 && mesh.textures.length==1)
				tex=mesh.textures[0]; // 单纹理模型，纹理不设为空
		}

		///////////////////////////////////////////////

		if(tex==0)
			tex = mRender.texWhite;
		
		// Point lights only count when at least one source exists and their weight is positive.
		if (mRender.mLightSourceCount>0 && mRender.mLightWeight>0) {
			effect |= eff_MultLightPos; // 多光源位置和颜色
		}

		if (mRender.mIsSunLight) 
			effect |= eff_SunLight; // 阳光

		// Cube mapping wins over planar reflection: reflectMode 3 with a texture selects it even
		// when fReflRate is 0, so at most one reflection bit is ever set.
		if (reflectMode==3 && texRefl!=0) 
			effect |= eff_CubeReflect; // 立方环境映射
		else if (texRefl!=0 && fReflRate>0)
			effect |= eff_StdReflect; // 平面反射

		if (fSpecularRate>0) 
			effect |= eff_Specular; // 镜面反射

		// Blend modes 1 and 3 turn on alpha testing; modes 0 and 2 do not.
		if (blendmode==1 || blendmode==3) 
			effect |= eff_AlphaTest; // 阿尔法测试

		// Batched diffuse colors need the texture index buffer; otherwise the uniform colors are
		// used unless the renderer asks for vertex colors, in which case neither color bit is set.
		if (mRender.isDrawMesh_MtrlDiffuse() && mesh.getABuf()!=null) 
			effect |= eff_Colors2; // 批量漫射颜色
		else if (!mRender.isDrawMesh_UseVColor()) 
			effect |= eff_Colors; // 统一漫射颜色 (=0时使用顶点色)

		if (mRender.mBlendMesh != null)
			effect |= eff_BlendMesh;
		
		if (mRender.mIsDrawToScreenPlane)
			effect |= eff_CastPlane;
		
		// Shadow mapping requires a non-zero mode, a positive weight and a valid shadow texture
		// id; mode 2 additionally enables the PCF variant.
		if (mRender.mShadowMode!=0 && mRender.mShadowWeight>0 && mRender.getShadowTexId()>0) 
		{
			effect |= eff_ShadowMap; 
			if (mRender.mShadowMode==2) 
				effect |= eff_ShadowPcf;
		}

		/////////////////////////////////////////////////////////////////////////////

		ShaderBase shader = mShaderBuf.get(effect);
		// A shader is compiled only the first time a mask is seen; it is cached even if
		// compilation fails, so later draws with that mask return at the state check without
		// retrying.
		if (shader==null) 
		{
			shader= new ShaderBase();
			shader.initRender(effect);
			mShaderBuf.put(effect, shader);
		}

		if (shader.state!=EglShaderState.emShaderOk) 
			return;

		/////////////////////////////////////////////////////////////////////////////

		float fBlendMeshWeight = mRender.mBlendMeshWeight;

		int[] meshTex = null;
		// Holds the mesh's own texture id for the replaced slot so it can be put back after
		// drawing.
		int nStaticTexIndex=0; // 被替换的纹理ID
		
		if ((effect & eff_MultTex)!=0) 
			meshTex = mesh.textures;
		
		// A renderer-wide override texture replaces tex and, for multi-texture meshes, one slot of
		// mesh.textures itself; that array is modified in place for the duration of the draw.
		if (mRender.mMeshTexId > 0){
			tex = mRender.mMeshTexId;
			if (meshTex != null && mRender.mMeshTexIndex < meshTex.length){
				nStaticTexIndex = meshTex[mRender.mMeshTexIndex];
				meshTex[mRender.mMeshTexIndex] = mRender.mMeshTexId;
			}
		}

		// 有混合模式时（非生成阴影图且未禁用剔除）分背面、正面两次渲染
		int dualface=1;
		// Blended meshes are drawn in two passes unless a shadow map is being built or culling is
		// disabled; everything else is drawn once with culling off.
		if((blendmode != 0) && !mRender.isInCreateShadowMap() && !mRender.mIsDisableCull)
			dualface = 2;

		if (dualface==1) {
			GlWrapper.glDisable(GLES20.GL_CULL_FACE);
		} else {
			GlWrapper.glEnable(GLES20.GL_CULL_FACE);
			// The first pass culls back faces, so only front-facing triangles are drawn here.
			GlWrapper.glCullFace(GLES20.GL_BACK);
		}

		/////////////////////////////////////////////////////////////////////////////
		
		shader.draw(tex,(effect & eff_MultTex)!=0?mesh.textures:null,mesh.getVBuf(),mesh.getIBuf(),mesh.getABuf(),mesh2==null? null:mesh2.getVBuf(),
				mesh.getVcount(),mesh.getIndexCount(),mesh.VERTEXSIZE,uvRect,
				blendmode,matWorld,pSun,fAlpha,texRefl,reflectUvRect,reflectMode,fReflRate,fSpecularRate,fBlendMeshWeight,meshColor,reflectBase);


		if (dualface==2) {
			GlWrapper.glEnable(GLES20.GL_CULL_FACE);
			// The second pass culls front faces and draws only the back-facing triangles, with
			// identical arguments.
			GlWrapper.glCullFace(GLES20.GL_FRONT);
			shader.draw(tex,(effect & eff_MultTex)!=0?mesh.textures:null,mesh.getVBuf(),mesh.getIBuf(),mesh.getABuf(),mesh2==null? null:mesh2.getVBuf(),
					mesh.getVcount(),mesh.getIndexCount(),mesh.VERTEXSIZE,uvRect,
					blendmode,matWorld,pSun,fAlpha,texRefl,reflectUvRect,reflectMode,fReflRate,fSpecularRate,fBlendMeshWeight,meshColor,reflectBase);
		}

		// Culling is always left disabled after the draw, whichever path was taken.
		GlWrapper.glDisable(GLES20.GL_CULL_FACE);
		
		// Restoration happens only when the saved id is positive, i.e. when the override actually
		// replaced a slot that held a texture.
		if (nStaticTexIndex > 0)
			meshTex[mRender.mMeshTexIndex] = nStaticTexIndex;
	}
	
	/**
	 * Deletes every cached program and empties the cache, so the next draw recompiles; GL calls
	 * here need the GL context current on the calling thread.
	 */
	void release(){
		for (Map.Entry<Integer, ShaderBase> entry: mShaderBuf.entrySet()){
			entry.getValue().release();
		}
		mShaderBuf.clear();
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////
	
	
	static final int eff_SunLight = 1; // 阳光
	/**
	 * Each flag is a distinct power of two so any combination forms a unique mask; initRender
	 * turns each bit into a GLSL constant.
	 */
	static final int eff_CubeReflect = 2;	 // 立方环境映射
	static final int eff_StdReflect  = 4;	// 单纹理反射
	static final int eff_Specular = 8; // 镜面反射
	static final int eff_MultTex  = 16; // 多纹理
	static final int eff_MultLightPos = 32; // 多光源位置和颜色
	static final int eff_Colors = 64; // 统一漫射颜色 (=0时使用顶点色)
	static final int eff_AlphaTest = 128; // 阿尔法测试
	static final int eff_BlendMesh = 256; // 混合网格变形
	static final int eff_CastPlane = 512; // 投射到屏幕平面
	static final int eff_ShadowMap = 1024;  // 阳光光源阴影
	/**
	 * Only ever set together with eff_ShadowMap, when the shadow mode is 2.
	 */
	static final int eff_ShadowPcf = 2048; 
	/**
	 * When both color bits are present, initRender gives this one precedence and emits
	 * eff_Colors=2.
	 */
	static final int eff_Colors2   = 4096; // 批量漫射颜色

	EglRender mRender = null;

	/**
	 * Scratch matrix shared by every cached ShaderBase; it is rewritten at the start of each
	 * ShaderBase.draw.
	 */
	private float mMVPMatrix[] = new float[16];
	/**
	 * Shared scratch for the light-space shadow matrix, rebuilt on every draw that uses shadows.
	 */
	private float mMVPShadowMap[] = new float[16];	
	float[] vpos = new float[64];
	/**
	 * Maps an effect mask to its compiled shader; entries are only removed by release.
	 */
	HashMap<Integer, ShaderBase> mShaderBuf = new HashMap<>();

	
	
	/**
	 * One linked program for one effect mask, plus the attribute and uniform locations looked up
	 * after linking; a location below zero means the variant does not use that input, and draw
	 * skips it.
	 */
	class ShaderBase
	{
		private int mProgram;

		private int mUvHandle;
		private int mPositionHandle;
		private int mPositionHandle2;
		private int handle_normal;
		private int handle_normal2;
		private int mColorHandle;
		private int mBrightHandle;

		private int mTexSamplerHandle;

		private int mTexSamplerHandle2; // 蒙皮网格2层纹理
		private int mTexSamplerHandle3; // 蒙皮网格3层纹理
		private int mTexSamplerHandle4; // 蒙皮网格4层纹理
		private int handle_uvPixel;

		private int handle_matMVP;
		private int handle_matWorld;
		
		private int handle_uShadowProjMatrix;
		private int handle_uShadowTexture;
		private int handle_vEye;
		private int handle_vEye1;
		private int handle_vSunDir;
		private int handle_vSunDir1;
		private int handle_duv;
		private int handle_suv;
		private int handle_suv_refl;
		private int handle_vReflectRate;
		private int handle_vReflectRate0;
		private int handle_specular;
		private int handle_spec_pow;
		private int handle_texCube;
		private int handle_texReflect;
		private int handle_colors;

		private int handle_blendweight;
		private int handle_lightColor;
		private int handle_lightPos;	
		private int handle_fk_lightback;
		
		private int handle_shadowweight;
		private int handle_shadowbias;
		
		private int handle_fk_screensize;
		private int handle_texIndex;
		
		/**
		 * Stays emShaderNull if a shader resource is missing, becomes emShaderFailed on a negative
		 * mask or an exception, and emShaderOk only after linking and all lookups.
		 */
		EglShaderState state = EglShaderState.emShaderNull;

		// 初始化渲染器，从着色器文件加载着色器
		boolean initRender(int _effect, int resVS , int resFS, Resources res) 
		{
			// A negative mask cannot be a combination of the flags, so it is rejected before any
			// GL work.
			if (_effect<0) {
				state = EglShaderState.emShaderFailed;
				return false;
			}
			boolean bOK = false;
			// Every flag emits either 1 or 0, so the shader source always sees all constants
			// defined and can branch on them.
			StringBuilder sb = new StringBuilder(500);
			if ((_effect&eff_SunLight)!=0) sb.append("const int eff_SunLight=1;"); else sb.append("const int eff_SunLight=0;"); // 阳光
			if ((_effect&eff_CubeReflect)!=0) sb.append("const int eff_CubeReflect=1;"); else sb.append("const int eff_CubeReflect=0;");
			if ((_effect&eff_StdReflect)!=0) sb.append("const int eff_StdReflect=1;"); else sb.append("const int eff_StdReflect=0;");
			if ((_effect&eff_Specular)!=0) sb.append("const int eff_Specular=1;"); else sb.append("const int eff_Specular=0;"); // 镜面反射
			if ((_effect&eff_MultTex)!=0) sb.append("const int eff_MultTex=1;"); else sb.append("const int eff_MultTex=0;"); // 多纹理
			if ((_effect&eff_MultLightPos)!=0) sb.append("const int eff_MultLightPos=1;"); else sb.append("const int eff_MultLightPos=0;"); // 多光源
			
			// Three-way constant: 2 for batched colors, 1 for uniform colors, 0 for vertex colors;
			// e.g. mask 64|4096 yields eff_Colors=2.
			if ((_effect&eff_Colors2)!=0) sb.append("const int eff_Colors=2;"); else if ((_effect&eff_Colors)!=0) sb.append("const int eff_Colors=1;"); else sb.append("const int eff_Colors=0;");
			if ((_effect&eff_AlphaTest)!=0) sb.append("const int eff_AlphaTest=1;"); else sb.append("const int eff_AlphaTest=0;"); // 阿尔法测试
			if ((_effect&eff_BlendMesh)!=0) sb.append("const int eff_BlendMesh=1;"); else sb.append("const int eff_BlendMesh=0;");  // 混合网格
			if ((_effect&eff_CastPlane)!=0) sb.append("const int eff_CastPlane=1;"); else sb.append("const int eff_CastPlane=0;"); // 投射到平面
			if ((_effect&eff_ShadowMap)!=0) sb.append("const int eff_ShadowMap=1;"); else sb.append("const int eff_ShadowMap=0;"); // 阴影
			if ((_effect&eff_ShadowPcf)!=0) sb.append("const int eff_ShadowPcf=1;"); else sb.append("const int eff_ShadowPcf=0;"); // 阴影

			try
			{
				// A missing resource returns false without changing state.
				String sss = EglRender.loadShader(resVS,res);
				if(sss==null){
					sa.ps("BAD VSS RES ");
					return bOK;
				}
				
				// The constant prefix is prepended to the vertex source, so both stages see the
				// same flag values.
				vs_shader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, sb.toString()+sss);

				sss = EglRender.loadShader(resFS,res);
				if(sss==null){
					sa.ps("BAD FSS RES ");
					return bOK;
				}
				
				fs_shader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER,sb.toString()+sss);

				
				// The mask is recorded only once both stages have compiled without an exception.
				effect = _effect;
				bOK = true;
			}
			catch (Exception e)
			{
				sa.ps("error shader");
				e.printStackTrace();
				state = EglShaderState.emShaderFailed;
			}
			return bOK;
		}

		/**
		 * Compiles the two stages from the drawmesh resources, links them into mProgram and stores
		 * every location draw needs.
		 */
		public boolean initRender(int _effect) 
		{
			boolean bOK = false;
			try
			{
				Resources res = mRender.getResources();
				
				// On failure the program is not created and state is left as the inner call set
				// it.
				bOK = initRender(_effect, R.raw.drawmesh_vs, R.raw.drawmesh_fs, res);
				if (!bOK)
					return false;

				mProgram = GlWrapper.glCreateProgram();
				GlWrapper.glAttachShader(mProgram, vs_shader);
				GlWrapper.glAttachShader(mProgram, fs_shader);
				GlWrapper.glLinkProgram(mProgram);

				mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
				mPositionHandle2 = GlWrapper.glGetAttribLocation(mProgram, "vPosition2");
				mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
				handle_normal = GlWrapper.glGetAttribLocation(mProgram, "normal");
				handle_normal2 = GlWrapper.glGetAttribLocation(mProgram, "normal2");
				mColorHandle = GlWrapper.glGetAttribLocation(mProgram, "vColor");
				mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
				handle_matMVP = GlWrapper.glGetUniformLocation(mProgram, "matMVP");
				handle_matWorld = GlWrapper.glGetUniformLocation(mProgram, "matWorld");
				handle_vSunDir = GlWrapper.glGetUniformLocation(mProgram, "vSunDir");

				mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
				handle_duv = GlWrapper.glGetUniformLocation(mProgram, "duv");
				handle_suv = GlWrapper.glGetUniformLocation(mProgram, "suv");
				handle_suv_refl = GlWrapper.glGetUniformLocation(mProgram, "suv_refl");
				handle_vReflectRate = GlWrapper.glGetUniformLocation(mProgram, "vReflectRate");
				handle_vReflectRate0 = GlWrapper.glGetUniformLocation(mProgram, "vReflectRate0");
				
				handle_vEye = GlWrapper.glGetUniformLocation(mProgram, "vEye");
				handle_texReflect = GlWrapper.glGetUniformLocation(mProgram, "texReflect");
				handle_texCube = GlWrapper.glGetUniformLocation(mProgram, "texCube");
				handle_specular = GlWrapper.glGetUniformLocation(mProgram, "specular");				
				handle_spec_pow = GlWrapper.glGetUniformLocation(mProgram, "spec_pow");				
				handle_colors = GlWrapper.glGetUniformLocation(mProgram, "colors");				

				handle_blendweight = GlWrapper.glGetUniformLocation(mProgram, "blendweight");				
				handle_lightColor = GlWrapper.glGetUniformLocation(mProgram, "lightColor");				
				handle_lightPos = GlWrapper.glGetUniformLocation(mProgram, "lightPos");	
				handle_vSunDir1 = GlWrapper.glGetUniformLocation(mProgram, "vSunDir1");
				handle_vEye1 = GlWrapper.glGetUniformLocation(mProgram, "vEye1");
				
				handle_texIndex = GlWrapper.glGetAttribLocation(mProgram, "texIndex");				

				mTexSamplerHandle2 = GlWrapper.glGetUniformLocation(mProgram, "s_texture2");
				mTexSamplerHandle3 = GlWrapper.glGetUniformLocation(mProgram, "s_texture3");
				mTexSamplerHandle4 = GlWrapper.glGetUniformLocation(mProgram, "s_texture4");
				handle_fk_lightback = GlWrapper.glGetUniformLocation(mProgram, "fk_lightback");				

				handle_fk_screensize = GlWrapper.glGetUniformLocation(mProgram, "fk_screensize");
				
				handle_uShadowTexture = GlWrapper.glGetUniformLocation(mProgram, "uShadowTexture");
				handle_uShadowProjMatrix = GlWrapper.glGetUniformLocation(mProgram, "uShadowProjMatrix");
				handle_shadowweight = GlWrapper.glGetUniformLocation(mProgram, "shadowweight");	
				handle_shadowbias = GlWrapper.glGetUniformLocation(mProgram, "shadowbias");	
				handle_uvPixel = GlWrapper.glGetUniformLocation(mProgram, "uvPixel");	
						
				// Reached only when no exception was thrown; the link status itself is not read
				// here.
				state = EglShaderState.emShaderOk;
				bOK = true;

			}
			catch (Exception e)
			{
				e.printStackTrace();
				state = EglShaderState.emShaderFailed;
			}
			return bOK;
		}

		/**
		 * Deletes only the linked program.
		 */
		public void release()
		{
			GlWrapper.glDeleteProgram(mProgram);
		}
		
		/**
		 * Scratch array reused for nearly every uniform upload in draw; each value is sent to GL
		 * before the array is overwritten, and 64 floats cover the 8 light slots of 4 floats each.
		 */
		private float[] vdef = new float[64];
		int effect = 0;
		int vs_shader = 0;
		int fs_shader = 0;
		
		/**
		 * Sets up all inputs and issues one draw call; the outer draw sets face culling and may
		 * call this twice with the same arguments.
		 */
		public void draw(int texture,int[] meshTex,Buffer muf,Buffer indexBuf, Buffer texIndexBuf,
				Buffer muf2,int vcount,int indexCount,int VERTEXSIZE,
				RectF uvRect,int blendmode,float[] matWorld,TGtPos pSun,float fAlpha,int texRefl,RectF reflectUvRect,int reflectMode,float fReflRate,float fSpecularRate,float fBlendMeshWeight,int meshColor,float reflectBase) 
		{
			int vcolor;
			// Vertices are interleaved: position at element 0, uv at 3, normal at 5 and color at
			// 8, with the buffer position selecting each attribute's start and VERTEXSIZE as the
			// stride.
			int stride=VERTEXSIZE;
			
			// Without a vertex buffer nothing is bound or drawn.
			if (muf == null)
				return;

			// Add program to OpenGL environment
			GlWrapper.glUseProgram(mProgram);

			// 设置模型世界矩阵
			if (matWorld==null) {
				// 模型世界矩阵
				sm.matIdentiy(mMVPMatrix);
				// With no world matrix, identity is uploaded as the world matrix and the MVP is
				// just projection times view.
				if (handle_matWorld >= 0) {
					GlWrapper.glUniformMatrix4fv(handle_matWorld, 1, false, mMVPMatrix, 0);
				}
				Matrix.multiplyMM(mMVPMatrix, 0, mRender.getCamera().getProjectionMatrix(), 0, mRender.getCamera().getViewMatrix(), 0);
				GlWrapper.glUniformMatrix4fv(handle_matMVP, 1, false, mMVPMatrix, 0);
			} else {
				if (handle_matWorld >= 0) {
					GlWrapper.glUniformMatrix4fv(handle_matWorld, 1, false, matWorld, 0);
				}
				sm.matCopy(matWorld,mMVPMatrix);
				sm.mulProjectView(mMVPMatrix,mRender.getCamera().getProjectionMatrix(),mRender.getCamera().getViewMatrix());
				GlWrapper.glUniformMatrix4fv(handle_matMVP, 1, false, mMVPMatrix, 0);
			}
			
			GlWrapper.glEnableVertexAttribArray(mPositionHandle);
			muf.position(0);
			GlWrapper.glVertexAttribPointer(mPositionHandle,3, GLES20.GL_FLOAT, false,stride,muf);
			
			// The second position stream feeds blend-mesh morphing; when mesh2 is absent its
			// arrays are disabled so the attributes do not read a pointer left from an earlier
			// draw.
			if (mPositionHandle2 >= 0) {
				if (muf2 != null) {
					GlWrapper.glEnableVertexAttribArray(mPositionHandle2);
					muf2.position(0);
					GlWrapper.glVertexAttribPointer(mPositionHandle2,3, GLES20.GL_FLOAT, false,stride,muf2);

					// The blend weight is only uploaded when a second stream is present.
					GlWrapper.glUniform1f(handle_blendweight, fBlendMeshWeight);
				} else {
					if (mPositionHandle2 >= 0)
						GlWrapper.glDisableVertexAttribArray(mPositionHandle2);
					if (handle_normal2 >= 0)
						GlWrapper.glDisableVertexAttribArray(handle_normal2);
				}
			}

			if (mUvHandle >= 0) {
				GlWrapper.glEnableVertexAttribArray(mUvHandle);
				muf.position(3);
				GlWrapper.glVertexAttribPointer(mUvHandle,2, GLES20.GL_FLOAT, false,stride,muf);
			}
			
			if (handle_normal >= 0) {
				GlWrapper.glEnableVertexAttribArray(handle_normal);
				muf.position(5);
				GlWrapper.glVertexAttribPointer(handle_normal,3, GLES20.GL_FLOAT, false,stride,muf);
			}
			
			if (muf2 != null && handle_normal2 >= 0) {
				GlWrapper.glEnableVertexAttribArray(handle_normal2);
				muf2.position(5);
				GlWrapper.glVertexAttribPointer(handle_normal2,3, GLES20.GL_FLOAT, false,stride,muf2);
			}

			if (mColorHandle >= 0) {
				GlWrapper.glEnableVertexAttribArray(mColorHandle);
				muf.position(8);
				GlWrapper.glVertexAttribPointer(mColorHandle, 3, GLES20.GL_FLOAT, false,stride, muf);
			}


			// The uv rect is sent as offset and size; e.g. left 0.25, top 0, right 0.75, bottom
			// 0.5 gives (0.25, 0, 0.5, 0.5), and null means the full 0..1 range.
			if (handle_suv >= 0) {
				if (uvRect!=null) {
					vdef[0] = uvRect.left;
					vdef[1] = uvRect.top;
					vdef[2] = uvRect.width();
					vdef[3] = uvRect.height();
				} else {
					vdef[0] = 0;
					vdef[1] = 0;
					vdef[2] = 1.f;
					vdef[3] = 1.f;
				}
				GlWrapper.glUniform4fv(handle_suv, 1, vdef, 0);
			}
			
			if (handle_suv_refl >= 0) {
				if (reflectUvRect !=null) {
					vdef[0] = reflectUvRect.left;
					vdef[1] = reflectUvRect.top;
					vdef[2] = reflectUvRect.width();
					vdef[3] = reflectUvRect.height();
				} else {
					vdef[0] = 0;
					vdef[1] = 0;
					vdef[2] = 1.f;
					vdef[3] = 1.f;
				}
				GlWrapper.glUniform4fv(handle_suv_refl, 1, vdef, 0);
			}
			

			// With a non-zero eye angle, the eye is rotated about the Y axis around the look-at
			// point: offset from lookat, rotate, then add lookat back.
			if (mRender.mDrawMesh_eyeangle!=0) {
				// 考虑绕摄影机朝向旋转一定角度
				sm.beginGetP();
				TGtPos vt = sm.getP();
				sm.getP();
				vt.set(mRender.getCamera().eye);
				vt.sub(mRender.getCamera().lookat);
				vt.rotY(mRender.mDrawMesh_eyeangle);
				vt.add(mRender.getCamera().lookat);
				
				EglRender.getGtPos(vt,vdef);
				sm.endGetP();
			} else
				EglRender.getGtPos(mRender.getCamera().eye,vdef);
			
			if (handle_vEye >= 0) {
					GlWrapper.glUniform3fv(handle_vEye, 1, vdef, 0);
			}
			if (handle_vEye1 >= 0) {
					GlWrapper.glUniform3fv(handle_vEye1, 1, vdef, 0);
			}

			// Without a sun vector the default (0.577, 0.577, 0.577) is used, which has roughly
			// unit length since 0.577 is about 1/sqrt(3).
			if (pSun==null){
				vdef[0] = 0.577f;
				vdef[1] = 0.577f;
				vdef[2] = 0.577f;
			}else
				EglRender.getGtPos(pSun,vdef);
			
			// The fourth component of the sun uniform carries the caller's fAlpha.
			vdef[3] = fAlpha;

			// A non-zero sun angle replaces the direction with one derived from mDrawMesh_sundir,
			// the up axis (0,1,0) and a rotation by that angle, then negated and normalized.
			if (handle_vSunDir >= 0) {
				if (mRender.mDrawMesh_sunangle!=0){
					sm.beginGetP();
					TGtPos vt = sm.getP();
					vt.set(mRender.mDrawMesh_sundir);
					vt.normalize();
					// 考虑光源
					TGtPos vl = sm.getP();
					TGtPos v2 = sm.getP();
					vl.set(0, 1, 0);
					sm.cross3d(v2, vl, vt);
					float rotMat[] = sm.getm1();
					sm.matInitRotate(rotMat, mRender.mDrawMesh_sunangle,vt.x,vt.y,vt.z);
					sm.transformVec(rotMat, v2);
					
					TGtPos g = sm.getP();
					g.set(v2);
					g.sub(vt);
					vt.set(g);
					vt.mul(-1);
					vt.normalize();

					EglRender.getGtPos(vt,vdef);
					sm.endGetP();
					
				}
				GlWrapper.glUniform4fv(handle_vSunDir, 1, vdef, 0);
			}
			if (handle_vSunDir1 >= 0)
				GlWrapper.glUniform4fv(handle_vSunDir1, 1, vdef, 0);


			// Only the u offset can be shifted; the v offset is always 0.
			if (handle_duv >= 0) {
				vdef[0] = 0;
				vdef[1] = 0;
				if (mRender.mDrawMesh_du!=0)
					vdef[0] = mRender.mDrawMesh_du;
				GlWrapper.glUniform2fv(handle_duv, 1, vdef, 0);
			}
			

			// The texture index is one float per vertex, read from its own tightly packed buffer
			// with a 4-byte stride.
			if(handle_texIndex >= 0 && texIndexBuf != null){
				GlWrapper.glEnableVertexAttribArray(handle_texIndex);
				texIndexBuf.position(0);
				GlWrapper.glVertexAttribPointer(handle_texIndex,1, GLES20.GL_FLOAT, false,4,texIndexBuf);
			}

			
			// Reflection uses texture unit 1: a cube map for mode 3, otherwise a 2D texture when
			// fReflRate is positive.
			if (reflectMode==3 && handle_texCube >= 0) {
				GlWrapper.glActiveTexture(GLES20.GL_TEXTURE1);
				GlWrapper.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, texRefl);
				GlWrapper.glUniform1i(handle_texCube, 1);
			}
			else if (fReflRate>0 && handle_texReflect >= 0) {
				GlWrapper.glActiveTexture(GLES20.GL_TEXTURE1);
				GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texRefl);
				GlWrapper.glUniform1i(handle_texReflect, 1);
			}
			

			 // Multi-texture layers go to units 0, 2, 3 and 4, leaving 1 for reflection and 5 for
			 // shadows; missing layers get texture 0 so bindings from an earlier draw are not
			 // sampled.
			 if(meshTex != null && mTexSamplerHandle2 >= 0){
				 	GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
				 	GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, meshTex[0]);
					GlWrapper.glUniform1i(mTexSamplerHandle, 0);
					if(meshTex.length > 1){
						GlWrapper.glActiveTexture(GLES20.GL_TEXTURE2);
						GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, meshTex[1]);
						GlWrapper.glUniform1i(mTexSamplerHandle2, 2);
					}else{
						GlWrapper.glActiveTexture(GLES20.GL_TEXTURE2);
						GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
					}
					if(meshTex.length > 2){
						GlWrapper.glActiveTexture(GLES20.GL_TEXTURE3);
						GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, meshTex[2]);
						GlWrapper.glUniform1i(mTexSamplerHandle3, 3);
					}else{
						GlWrapper.glActiveTexture(GLES20.GL_TEXTURE3);
						GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
					}
					if(meshTex.length > 3){
						GlWrapper.glActiveTexture(GLES20.GL_TEXTURE4);
						GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, meshTex[3]);
						GlWrapper.glUniform1i(mTexSamplerHandle4, 4);
					}else{
						GlWrapper.glActiveTexture(GLES20.GL_TEXTURE4);
						GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
					}
		    }
		    else if (mTexSamplerHandle >= 0){
				GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
				GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
				GlWrapper.glUniform1i(mTexSamplerHandle, 0);
		    }


			// Specular power grows linearly from 16 at rate 0 to 32 at rate 1; e.g. rate 0.5 gives
			// 24.
			float fSpecularPow = (16+16.f * fSpecularRate );
			
			// Without a reflection texture the reflect rate is 0 and the base factor 1; otherwise
			// the base is 1-(1-reflectBase)*fReflRate, e.g. base 0.2 and rate 0.5 give 0.6.
			if (texRefl==0) {
					GlWrapper.glUniform1f(handle_vReflectRate, 0);
					GlWrapper.glUniform1f(handle_vReflectRate0, 1);
			}else {
					GlWrapper.glUniform1f(handle_vReflectRate, fReflRate);
					GlWrapper.glUniform1f(handle_vReflectRate0, (1-(1-reflectBase)*fReflRate));
			}
			
			if (handle_specular >= 0) {
				GlWrapper.glUniform1f(handle_specular, fSpecularRate);
			}
			if (handle_spec_pow >= 0){
				GlWrapper.glUniform1f(handle_spec_pow, fSpecularPow);
			}

			// Four renderer colors are packed into 16 floats and sent as a vec4 array of length 4.
			if (handle_colors >= 0) {
				EglRender.getColor4(mRender.mDrawMesh_color0, vdef);
				EglRender.getColor4(mRender.mDrawMesh_color1, vdef,4);
				EglRender.getColor4(mRender.mDrawMesh_color2, vdef,8);
				EglRender.getColor4(mRender.mDrawMesh_color3, vdef,12);
				GlWrapper.glUniform4fv(handle_colors, 4,vdef, 0);
			}

			mRender.setBlendMode(blendmode);

			// Light arrays always hold 8 slots; unused slots are zeroed, position w carries the
			// reach (unit distance times light weight) and color w carries the intensity.
			if (handle_lightColor >= 0) {
				int m;

				// lightPos
				for (int j=0;j<8;j++) {
					vdef[j*4+0]=0;vdef[j*4+1]=0;vdef[j*4+2]=0;vdef[j*4+3]=0;
				}
				for (int j=0;j<mRender.mLightSourceCount;j++) {
					vdef[j*4+0]=mRender.mLightPosList[j].x;
					vdef[j*4+1]=mRender.mLightPosList[j].y;
					vdef[j*4+2]=mRender.mLightPosList[j].z;
					vdef[j*4+3]=mRender.mLightUnitDistance[j]*mRender.mLightWeight; // 光源能够照射到的距离长度
				}

				GlWrapper.glUniform4fv(handle_lightPos, 8,vdef, 0);

				for (int j=0;j<8;j++) {
					vdef[j*4+0]=0;vdef[j*4+1]=0;vdef[j*4+2]=0;vdef[j*4+3]=0;
				}
				for (int j=0;j<mRender.mLightSourceCount;j++) {
					m=mRender.mLightColorList[j];
					EglRender.getColor4(m,vdef,j*4);
					vdef[j*4+3] = mRender.mLightIntensity[j];
				}

				GlWrapper.glUniform4fv(handle_lightColor, 8,vdef, 0);
				GlWrapper.glUniform1f(handle_fk_lightback, mRender.mLightBackWeight);
		}

			//////////////////////////////////////////////////////////////////////////////////////////////////////////

			vcolor = meshColor;			
			// The mesh color becomes the bright uniform, with its rgb scaled by the combined
			// brightness factor computed below.
			EglRender.getColor4(vcolor,vdef);

			float fBright = g.getBright();

			// 如果灯光受光源照射控制
			if (mRender.mLightSourceCount==0)
				fBright	*= mRender.mLightWeight;
			
			// 透明的部分应该考虑alpha的影响
			if (blendmode==1 || blendmode==2)
				fBright *= vdef[3];

			// E.g. bright 1, no light sources with weight 1, blend mode 2, color alpha 0.5 and
			// bright weight 1 gives fBright 0.5, so rgb is halved.
			fBright *= mRender.mBrightWeight;
			
			// Reset so the color's alpha passes through unchanged; the argument's value was
			// already used for the sun uniform above.
			fAlpha = 1;
			vdef[0]	*= fBright;
			vdef[1]	*= fBright;
			vdef[2]	*= fBright;
			vdef[3]	*= fAlpha;

			GlWrapper.glUniform4fv(mBrightHandle, 1,vdef, 0);
		
			// Sends 2 divided by the plane size, e.g. width 800 gives 0.0025; only the width is
			// checked to be positive.
			if (mRender.mIsDrawToScreenPlane && mRender.mScreenPlaneWidth>0 && handle_fk_screensize>=0){
				vdef[0]= 2/mRender.mScreenPlaneWidth;
				vdef[1]= 2/mRender.mScreenPlaneHeight;
				GlWrapper.glUniform2fv(handle_fk_screensize, 1,vdef, 0);
			}
			
			
			// The shadow matrix combines the world matrix, or identity, with the light projection
			// and view; the shadow map is bound to unit 5.
			if (handle_uShadowProjMatrix>=0 ) 
			{
				mRender.getCamera();
				if (matWorld==null){
					sm.matIdentiy(mMVPShadowMap);
					sm.mulProjectView(mMVPShadowMap,mRender.mMatLightProj,mRender.mMatLightView);
				}else{
					sm.matCopy(matWorld,mMVPShadowMap);
					sm.mulProjectView(mMVPShadowMap,mRender.mMatLightProj,mRender.mMatLightView);
				}

				GlWrapper.glUniformMatrix4fv(handle_uShadowProjMatrix, 1, false, mMVPShadowMap, 0);
				GlWrapper.glActiveTexture(GLES20.GL_TEXTURE5);
				GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, mRender.getShadowTexId());
				GlWrapper.glUniform1i(handle_uShadowTexture, 5);
				// Texel size of the shadow map, e.g. 1.0/1024 for a 1024-wide map.
				GlWrapper.glUniform2f(handle_uvPixel, 1.f/mRender.mShadowMapWidth, 1.f/mRender.mShadowMapHeight);
			}
			
			if (handle_shadowweight >= 0){
				GlWrapper.glUniform1f(handle_shadowweight, mRender.mShadowWeight);
				GlWrapper.glUniform1f(handle_shadowbias, mRender.mShadowBias);
			}
			
			///////////////////////////////////////////////////////////////////////////////////////////////////////////
			
			if(indexBuf != null){
				indexBuf.position(0);
				GlWrapper.glDrawElements(GLES20.GL_TRIANGLES,indexCount,GLES20.GL_UNSIGNED_SHORT,indexBuf);
			}else{
				GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0,vcount);
			}
			
			
			// Turns off the second stream after drawing so a later draw without mesh2 does not
			// read it.
			if (muf2 != null && mPositionHandle2 >=0)
			{
				GlWrapper.glDisableVertexAttribArray(mPositionHandle2);
				GlWrapper.glDisableVertexAttribArray(handle_normal2);
			}
		}

	}
}

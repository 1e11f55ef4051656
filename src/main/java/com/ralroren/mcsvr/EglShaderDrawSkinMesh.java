/*
 * Draws skinned meshes with OpenGL ES 2 shaders that are picked per draw. The public draw walks
 * the mesh's containers. For each one, the private draw reads state from the EglRender given to
 * the constructor and from the container's mesh, and builds an effect bitmask from it. It then
 * fetches the ShaderBase for that mask from mShaderBuf, compiling one if needed, sets face
 * culling, and calls ShaderBase.draw once or twice. ShaderBase compiles the skinned vertex and
 * fragment resources with a block of GLSL constants taken from the mask put in front, then binds
 * vertex data, bone matrices, textures, lights, reflection and shadow uniforms before drawing.
 * release deletes every cached program.
 */
package com.ralroren.mcsvr;

import static android.opengl.GLES20.GL_FLOAT;
import static android.opengl.GLES20.GL_FRAGMENT_SHADER;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_CUBE_MAP;
import static android.opengl.GLES20.GL_TRIANGLES;
import static android.opengl.GLES20.GL_UNSIGNED_SHORT;
import static android.opengl.GLES20.GL_VERTEX_SHADER;

import android.content.res.Resources;
import android.graphics.RectF;

import com.ralroren.mcsvr.EglRender.EglShaderState;
import com.ralroren.mcsvr.McvSkinMesh.Container;
import com.ralroren.mcv.R;

import java.nio.Buffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

//shader管理器，管理mesh相关绘制
//根据需求生成着色器，得到着色器的计算参数来执行绘制
public class EglShaderDrawSkinMesh {
	// 数据准备 eye,lookat,projectMatrix/viewMatrix,bright,sundir,...
	// 生成参数 光照参数，...
	// 绘制到到着色器
	static final int eff_SunLight = 0x1;
	/**
	 * Each flag is a distinct bit, so an OR of flags is the key of mShaderBuf and selects one
	 * compiled shader variant; for example sun light plus specular gives 0x1 | 0x8 = 0x9.
	 */
	static final int eff_CubeReflect = 0x2;
	static final int eff_StdReflect = 0x4;
	static final int eff_Specular = 0x8;
	static final int eff_MultTex = 0x10;
	static final int eff_MultLightPos = 0x20;
	static final int eff_Colors = 0x40;// or 1 or 2
	static final int eff_AlphaTest = 0x80;
	static final int eff_BlendMesh = 0x100;
	static final int eff_CastPlane = 0x200;// 投影到平面上
	static final int eff_ShadowMap = 0x400;// 使用阴影贴图
	static final int eff_ShadowPcf = 0x800;// 使用阴影过滤
	static final int eff_Colors2 = 0x1000;// 使用mtrl材质 diffuse, shader中 eff_Colors=2

	/**
	 * Size of the bone matrix array in ShaderBase; a container with more bone frames than this is
	 * not drawn at all.
	 */
	static final int MAX_MATCOUNT = 64;// max bones
	/**
	 * Diagonal (1, 1, -1, 1) matrix that negates z, so it is its own inverse.
	 */
	static float[] flipZMatrix = new float[] { 1, 0, 0, 0, // 1
			0, 1, 0, 0, // 2
			0, 0, -1, 0, // 3
			0, 0, 0, 1 // 4
	};

	public void dm2gm(float[] m) {
		sm.matMulRight(m, flipZMatrix);
		sm.matMulLeft(m, flipZMatrix);
	}

	/**
	 * Source of all per-draw state read below: camera, lights, shadow map, flags, weights and
	 * default textures.
	 */
	EglRender mRender = null;

	public EglShaderDrawSkinMesh(EglRender render) {
		mRender = render;
	}

	/**
	 * Scratch matrix shared by every ShaderBase, because the inner class reads the outer field; it
	 * is overwritten on each draw before upload.
	 */
	private float[] mMVPMatrix = new float[16];
	private float[] mMVPShadowMap = new float[16];

	// temp variables of gl
	float[] vpos = new float[64];

	private void draw(int texId, McvSkinMesh m, Container container, RectF uv, int blend, float[] proj, TGtPos sunLight,
			float sunAlpha, int refect, RectF reflect_uv, int reflect_type, float reflectRate, float specular, int colors, float fReflectBase) {
		// A container without a mesh is skipped quietly, so one empty container does not stop the
		// others in the loop of the public draw.
		if (container == null || container.mesh == null) {
			return;
		}

		// Normalizes the caller's sunLight object itself, so the caller sees the normalized value
		// afterwards.
		if (sunLight != null) {
			sunLight.normalize();
		}
		McvMesh mesh = container.mesh;

		int effect = 0;

		// Multi-texturing needs more than one texture and the per-vertex attribute buffer; a mesh
		// with exactly one texture uses it only when the caller passed no texture id.
		if (mesh.textures != null) {
			if (mesh.textures.length > 1 && mesh.getABuf() != null) {
				effect |= eff_MultTex;
			} else {
				if (texId == 0 && mesh.textures.length == 1) {
					texId = mesh.textures[0];
				}
			}
		}
		// A zero id falls back to the render's white texture, so the sampler always has something
		// bound.
		if (texId == 0) {
			texId = mRender.texWhite;
		}
		if (mRender.mLightSourceCount > 0 && mRender.mLightWeight > 0) {
			effect |= eff_MultLightPos;
		}
		if (mRender.mIsSunLight) {
			effect |= eff_SunLight;
		}
		// Reflect type 3 with a nonzero texture selects the cube variant whatever reflectRate is;
		// the flat variant needs reflectRate above zero as well.
		if (reflect_type == 3 && refect != 0) {
			// is cube
			effect |= eff_CubeReflect;
		} else if (refect != 0 && reflectRate > 0) {
			effect |= eff_StdReflect;
		}
		if (specular > 0) {
			effect |= eff_Specular;
		}
		// Blend modes 1 and 3 compile the alpha-test variant; modes 0 and 2 do not.
		if (blend == 1 || blend == 3) {
			effect |= eff_AlphaTest;
		}
		// Colour source is chosen once: material diffuse (needs the attribute buffer), else the
		// uniform colours unless vertex colours are requested; with vertex colours on and no
		// material diffuse neither flag is set.
		if (mRender.isDrawMesh_MtrlDiffuse() && mesh.getABuf() != null) {
			effect |= eff_Colors2;	//使用mtrl材质函数
		}
		else if (!mRender.isDrawMesh_UseVColor()) {
			effect |= eff_Colors;
		}

		McvMesh blendmesh = mRender.mBlendMesh;
		float fBlendMesh = mRender.mBlendMeshWeight;
		if (mRender.mIsDrawToScreenPlane) {
			effect |= eff_CastPlane;
		}
		// The shadow bits are set only with a nonzero mode, positive weight and a shadow texture
		// id above zero; mode 2 adds PCF on top of the plain shadow map.
		if (mRender.mShadowMode != 0 && mRender.mShadowWeight > 0) {
			int iShadowTex = mRender.getShadowTexId();
			if (iShadowTex > 0) {
				effect |= eff_ShadowMap;
				if (mRender.mShadowMode == 2)
					effect |= eff_ShadowPcf;
			}
		}

		// One ShaderBase is compiled per distinct mask and kept; a variant whose init fails is
		// cached too, and the state check below then skips it on every later draw.
		ShaderBase shader = mShaderBuf.get(effect);
		if (shader == null) {
			shader = new ShaderBase();
			shader.initRender(effect);

			mShaderBuf.put(effect, shader);
		}
		if (shader.state != EglShaderState.emShaderOk) {
			return;
		}

		// texMulti is the mesh's own array, not a copy, so the override below changes
		// mesh.textures until it is put back at the end.
		int[] texMulti = null;
		if ((effect & eff_MultTex) != 0) {
			texMulti = mesh.textures;
		}

		// When a mesh texture override is set it replaces the single texture and, for
		// multi-texture meshes, the slot at mMeshTexIndex; the old id is kept here so it can be
		// restored.
		int x_texId = 0;// temp remember old id
		if (mRender.mMeshTexId > 0) {
			texId = mRender.mMeshTexId;
			if (texMulti != null && mRender.mMeshTexIndex < texMulti.length) {
				x_texId = texMulti[mRender.mMeshTexIndex];
				texMulti[mRender.mMeshTexIndex] = mRender.mMeshTexId;
			}
		}

		// Culling is used only for blended meshes outside shadow-map creation and when not
		// disabled; e.g. blend 2 in a normal pass gives isCull true, while blend 0 draws once with
		// culling off.
		boolean isCull = blend == 0 || mRender.isInCreateShadowMap() || mRender.mIsDisableCull;
		isCull = !isCull;
		if (!isCull) {
			gl_disableCull();
		} else {
			GlWrapper.glEnable(GL10.GL_CULL_FACE);
			GlWrapper.glCullFace(GL10.GL_BACK);
		}

		shader.draw(m,container, texId, texMulti, uv, blend, proj, sunLight, sunAlpha, refect, reflect_uv, reflect_type, reflectRate, specular,
				fBlendMesh,colors, fReflectBase);

		// Second pass of the two-sided path: the first draw culled back faces, this one culls
		// front faces, so back faces come out before front faces are drawn again.
		if (isCull) {
			GlWrapper.glEnable(GL10.GL_CULL_FACE);
			GlWrapper.glCullFace(GL10.GL_FRONT);
			shader.draw(m,container, texId, texMulti, uv, blend, proj, sunLight, sunAlpha, refect, reflect_uv, reflect_type, reflectRate, specular,
					fBlendMesh, colors, fReflectBase);
		}
		{
			// Culling is always left disabled on return, whichever path ran.
			GlWrapper.glDisable(GL10.GL_CULL_FACE);
		}

		// Restores the slot overwritten above; an original id of 0 is not restored.
		if (x_texId > 0) {
			texMulti[mRender.mMeshTexIndex] = x_texId;
		}
	}

	private static void gl_disableCull() {
		GlWrapper.glDisable(GL10.GL_CULL_FACE);
	}

	/**
	 * Cache of compiled variants keyed by effect mask; it is filled lazily by the private draw and
	 * emptied by release.
	 */
	HashMap<Integer, ShaderBase> mShaderBuf = new HashMap<Integer, ShaderBase>();

	/**
	 * Deletes the GL objects of each cached variant, then clears the map so the next draw compiles
	 * afresh; it must run while the GL context that created them is current.
	 */
	void release() {
		Iterator it = mShaderBuf.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, ShaderBase> e = (Map.Entry<Integer, ShaderBase>) it.next();
			e.getValue().release();
		}
		mShaderBuf.clear();
	}

	/**
	 * Entry point: draws each container of the skinned mesh in list order with the same
	 * parameters, and the effect mask is worked out again for each container.
	 */
	public void draw(McvSkinMesh m, int texId, RectF uv, int blend, float[] proj, TGtPos sunLight,
			float sunAlpha, int refect, RectF reflect_uv, int reflect_type, float reflectRate, float specular, int color, float fReflectBase) {
		if (m == null) {
			return;
		}
		
		for( int i=0; i<m.mContainers.size(); i++){
			draw(texId,m,m.mContainers.get(i),uv,blend,proj,sunLight,sunAlpha,refect,reflect_uv,reflect_type,reflectRate,specular,color, fReflectBase);
		}
	}

	/**
	 * One compiled program for one effect mask, together with the attribute and uniform locations
	 * looked up after linking; a location stays -1 when the variant's GLSL lacks or drops that
	 * name.
	 */
	class ShaderBase {
		private int mProgram;
		private int mPositionHandle;
		private int mUvHandle;
		private int mColorHandle;
		private int mBrightHandle;
		private int handle_matMVP;
		private int handle_matWorld;
		private int handle_vSunDir;
		private int mTexSamplerHandle;
		private int handle_normal;	
		private int handle_normal2;
		private int mPositionHandle2;
		private int handle_duv;
		private int handle_suv;	
		private int handle_suv_refl;
		private int handle_vReflectRate;	//rate of reflect
		private int handle_vEye;
		private int handle_texReflect;
		private int handle_texCube;
		private int handle_specular;
		private int handle_spec_pow;
		private int handle_colors;
		private int handle_blendweight;
		private int handle_lightColor;
		private int handle_lightPos;
		private int handle_vSunDir1;
		private int handle_vEye1;
		private int handle_texIndex;
		private int mTexSamplerHandle2;
		private int mTexSamplerHandle3;
		private int mTexSamplerHandle4;
		private int handle_fk_lightback;
		private int handle_vReflectRate0;
		private int handle_fk_screensize; // float 2, input 1/(width/2),
											// 1/(height/2)
		private int handle_uShadowProjMatrix; // mat44
		private int handle_uShadowTexture; // tex2d.
		private int handle_uvPixel; // float2. 1/mapWidth, 1/mapHeight
		private int handle_shadowweight; // float1.
		private int handle_shadowbias; // float1.

		private int handle_mWorldMatrixArray;
		private int handle_NumBones;
		private int handle_boneIndex;
		private int handle_boneWeight;

		/**
		 * Becomes emShaderOk only after a full init; the draw path checks this before using the
		 * program.
		 */
		EglShaderState state = EglShaderState.emShaderNull;

		int effect = 0;

		/**
		 * Shader object ids from compiling; release deletes them together with the program.
		 */
		int vs_shader = 0;
		int fs_shader = 0;

		/**
		 * Scratch buffer reused for every uniform upload in draw; the light arrays use its first
		 * 32 floats and the colours its first 16.
		 */
		private float vdef[] = new float[64];

		/**
		 * Packed bone matrices, 16 floats per bone, written in bone order and uploaded as one
		 * uniform array.
		 */
		float[] matarray = new float[MAX_MATCOUNT * 16];
		float[] tmpMat1 = new float[16];
		float[] matFrame = new float[16];

		/**
		 * Builds the shader sources only; a negative mask marks the variant failed, and a missing
		 * resource returns false leaving the state unchanged.
		 */
		boolean initRender(int effect, int resid_vs, int resid_fs, Resources res) {
			if (effect < 0) {
				state = EglShaderState.emShaderFailed;
				return false;
			}

			// Each flag becomes a GLSL int constant set to 1 or 0, so the shader source can branch
			// on constants instead of runtime uniforms.
			StringBuilder sb = new StringBuilder(500);
			if ((effect & eff_SunLight) != 0) {
				sb.append("const int eff_SunLight=1;");
			} else {
				sb.append("const int eff_SunLight=0;");
			}
			if ((effect & eff_CubeReflect) != 0) {
				sb.append("const int eff_CubeReflect=1;");
			} else {
				sb.append("const int eff_CubeReflect=0;");
			}
			if ((effect & eff_StdReflect) != 0) {
				sb.append("const int eff_StdReflect=1;");
			} else {
				sb.append("const int eff_StdReflect=0;");
			}
			if ((effect & eff_Specular) != 0) {
				sb.append("const int eff_Specular=1;");
			} else {
				sb.append("const int eff_Specular=0;");
			}
			if ((effect & eff_MultTex) != 0) {
				sb.append("const int eff_MultTex=1;");
			} else {
				sb.append("const int eff_MultTex=0;");
			}

			if ((effect & eff_MultLightPos) != 0) {
				sb.append("const int eff_MultLightPos=1;");
			} else {
				sb.append("const int eff_MultLightPos=0;");
			}
			if ((effect & eff_Colors2) != 0) {
				// Material-diffuse colouring is sent as eff_Colors=2 and takes precedence over the
				// plain colours flag.
				sb.append("const int eff_Colors=2;");	//eff_Colors2相当于colors=2
			} else if ((effect & eff_Colors) != 0) {
				sb.append("const int eff_Colors=1;");
			} else {
				sb.append("const int eff_Colors=0;");
			}
			if ((effect & eff_AlphaTest) != 0) {
				sb.append("const int eff_AlphaTest=1;");
			} else {
				sb.append("const int eff_AlphaTest=0;");
			}
			if ((effect & eff_BlendMesh) != 0) {
				sb.append("const int eff_BlendMesh=1;");
			} else {
				sb.append("const int eff_BlendMesh=0;");
			}
			if ((effect & eff_CastPlane) != 0) {
				sb.append("const int eff_CastPlane=1;");
			} else {
				sb.append("const int eff_CastPlane=0;");
			}
			if ((effect & eff_ShadowMap) != 0) {
				sb.append("const int eff_ShadowMap=1;");
			} else {
				sb.append("const int eff_ShadowMap=0;");
			}
			if ((effect & eff_ShadowPcf) != 0) {
				sb.append("const int eff_ShadowPcf=1;");
			} else {
				sb.append("const int eff_ShadowPcf=0;");
			}
			
			try {
				//prepare codes. from resource

				String frag_source;
				// Both stages get the same constant prefix so their effect values agree; the first
				// overload returns resource text and the second compiles a source of the given
				// stage type.
				frag_source = EglRender.loadShader(resid_vs, res);
				if( frag_source==null){
					sa.ps("BAD VSS RES ");
					return false;
				}
				vs_shader = EglRender.loadShader(GL_VERTEX_SHADER, sb.toString() + frag_source);
				
				frag_source = EglRender.loadShader(resid_fs, res);
				if( frag_source==null){
					sa.ps("BAD FSS RES ");
					return false;
				}
				
				fs_shader = EglRender.loadShader(GL_FRAGMENT_SHADER, sb.toString() + frag_source);

				// The mask is recorded only after both stages compiled without an exception.
				this.effect = effect;

				return true;
			} catch (Exception e) {
				e.printStackTrace();
				state = EglShaderState.emShaderFailed;
			}
			return false;
		}

		public boolean initRender(int effect) {

			try {
				// Uses the skinned vertex shader with the shared mesh fragment shader; if source
				// preparation fails nothing is linked and the state stays unusable.
				if (!initRender(effect, R.raw.drawmesh_skin_vs, R.raw.drawmesh_fs, mRender.getResources()))
					return false;

				// Attribute and uniform locations can only be queried after linking, so the
				// lookups follow glLinkProgram.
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
                handle_suv=GlWrapper.glGetUniformLocation(mProgram, "suv");
                handle_suv_refl=GlWrapper.glGetUniformLocation(mProgram, "suv_refl");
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
				handle_mWorldMatrixArray = GlWrapper.glGetUniformLocation(mProgram, "mWorldMatrixArray");
				handle_NumBones = GlWrapper.glGetUniformLocation(mProgram, "NumBones");
				handle_boneIndex = GlWrapper.glGetAttribLocation(mProgram, "boneIndex");
				handle_boneWeight = GlWrapper.glGetAttribLocation(mProgram, "boneWeight");

				// Reached only when no call above threw, so this is the sole place the variant
				// becomes usable.
				state = EglShaderState.emShaderOk;
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				state = EglShaderState.emShaderFailed;
			}
			return false;
		}

		public void release() {

			GlWrapper.glDeleteProgram(mProgram);
			android.opengl.GLES20.glDeleteShader(vs_shader);
			android.opengl.GLES20.glDeleteShader(fs_shader);

		}

		/**
		 * Draws one container: it binds vertex data and bone matrices, then uploads the uniforms
		 * and issues the triangles, and calls that depend on a location are skipped when it is -1.
		 */
		public void draw(McvSkinMesh m, Container container, int texId, int[] texMulti, RectF uv, int blend, float[] proj, TGtPos sunLight,
				float sunAlpha, int refect, RectF reflect_uv, int reflect_type, float reflectRate, float specular, float fBlendMesh, int colors,
				float fReflectBase) {
			if (container.mesh==null)	return;

			// The bone palette holds at most MAX_MATCOUNT matrices, so a larger skeleton is not
			// drawn rather than overflowing matarray.
			if (container.boneFrame.length > MAX_MATCOUNT) {
				return;
			}

			Buffer vbuf = container.mesh.getVBuf();
			Buffer ibuf = container.mesh.getIBuf();
			Buffer abuf = container.mesh.getABuf();
			int vcount = container.mesh.getVcount();
			int icount = container.mesh.getIndexCount();
			int stride = container.mesh.VERTEXSIZE;

			if (vbuf == null) {
				return;
			}

			GlWrapper.glUseProgram(mProgram);

			// With no proj, world is identity and MVP is camera projection times view via
			// Android's Matrix.multiplyMM; otherwise proj is uploaded as the world matrix and a
			// copy is combined with the camera matrices for MVP.
			if (proj == null) {
				sm.matIdentiy(mMVPMatrix);
				GlWrapper.glUniformMatrix4fv(handle_matWorld, 1, false, mMVPMatrix, 0);
				android.opengl.Matrix.multiplyMM(mMVPMatrix, 0, mRender.getCamera().getProjectionMatrix(), 0, mRender
						.getCamera().getViewMatrix(), 0);
				GlWrapper.glUniformMatrix4fv(handle_matMVP, 1, false, mMVPMatrix, 0);
			} else {
				GlWrapper.glUniformMatrix4fv(handle_matWorld, 1, false, proj, 0);
				sm.matCopy(proj, mMVPMatrix);
				sm.mulProjectView(mMVPMatrix, mRender.getCamera().getProjectionMatrix(), mRender.getCamera().getViewMatrix());
				GlWrapper.glUniformMatrix4fv(handle_matMVP, 1, false, mMVPMatrix, 0);
			}

			int index = 0;
			GlWrapper.glEnableVertexAttribArray(mPositionHandle);
			index = 0;
			// Interleaved layout in buffer elements per vertex: position at 0 (3), uv at 3 (2),
			// normal at 5 (3), colour at 8 (3), bone index at 11 (4), bone weight at 15 (3);
			// stride spans the whole vertex.
			vbuf.position(index);
			GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GL_FLOAT, false, stride, vbuf);
			if (mUvHandle >= 0) {
				GlWrapper.glEnableVertexAttribArray(mUvHandle);
				index = 3;
				vbuf.position(index);
				GlWrapper.glVertexAttribPointer(mUvHandle, 2, GL_FLOAT, false, stride, vbuf);
			}
			if (handle_normal >= 0) {
				GlWrapper.glEnableVertexAttribArray(handle_normal);
				index = 5;
				vbuf.position(index);
				GlWrapper.glVertexAttribPointer(handle_normal, 3, GL_FLOAT, false, stride, vbuf);
			}
			if (mColorHandle >= 0) {
				GlWrapper.glEnableVertexAttribArray(mColorHandle);
				index = 8;
				vbuf.position(index);
				GlWrapper.glVertexAttribPointer(mColorHandle, 3, GL_FLOAT, false, stride, vbuf);
			}
			if (handle_boneIndex >= 0) {
				GlWrapper.glEnableVertexAttribArray(handle_boneIndex);
				index = 11;
				vbuf.position(index);
				GlWrapper.glVertexAttribPointer(handle_boneIndex, 4, GL_FLOAT, false, stride, vbuf);
			}
			if (handle_boneWeight >= 0) {
				GlWrapper.glEnableVertexAttribArray(handle_boneWeight);
				index = 15;
				vbuf.position(index);
				GlWrapper.glVertexAttribPointer(handle_boneWeight, 3, GL_FLOAT, false, stride, vbuf);
			}

			if (handle_mWorldMatrixArray >= 0) {
				// Each bone's skin matrix combines its current world frame with its offset matrix,
				// so vertices are carried into bone space and then to the animated pose.
				int numbones = container.boneFrame.length;
				for (int u1 = 0; u1 < numbones; u1++) {
					TGtMatrix matOffset = container.boneOffsetMatrixs[u1];
					TGtMatrix matFrame = container.boneFrame[u1].worldTransMatrix;
					sm.matMulMM(tmpMat1, matFrame.m, matOffset.m);
					System.arraycopy(tmpMat1, 0, matarray, u1 * 16, 16);
				}
				GlWrapper.glUniformMatrix4fv(handle_mWorldMatrixArray, numbones, false, matarray, 0);

				// The shader is told at most four influences per vertex; e.g. vtxBoneNum 6 sends
				// 4, 2 sends 2.
				int u1 = container.vtxBoneNum > 4 ? 4 : container.vtxBoneNum;
				GlWrapper.glUniform1i(handle_NumBones, u1);
			}

			// uv is sent as (left, top, width, height); e.g. RectF(0.25, 0.5, 0.75, 1) becomes
			// (0.25, 0.5, 0.5, 0.5), and null means the full range (0, 0, 1, 1).
			if (uv != null) {
				vdef[0] = uv.left;
				vdef[1] = uv.top;
				vdef[2] = uv.width();
				vdef[3] = uv.height();
			} else {
				vdef[0] = 0;
				vdef[1] = 0;
				vdef[2] = 1;
				vdef[3] = 1;
			}
			GlWrapper.glUniform4fv(handle_suv, 1, vdef, 0);	//inputUv + duv 组成出的输出uv坐标
			if (reflect_uv != null) {
				vdef[0] = reflect_uv.left;
				vdef[1] = reflect_uv.top;
				vdef[2] = reflect_uv.width();
				vdef[3] = reflect_uv.height();
			} else {
				vdef[0] = 0;
				vdef[1] = 0;
				vdef[2] = 1;
				vdef[3] = 1;
			}
            GlWrapper.glUniform4fv(handle_suv_refl, 1, vdef, 0);

            // With an eye angle set, the eye-to-lookat offset is turned about the Y axis and added
            // back, so lighting sees the eye orbiting the target at the same distance.
            if (mRender.mDrawMesh_eyeangle != 0) {
                //eye自动旋转，
                sm.beginGetP();
                TGtPos v1 = sm.getP();
                TGtPos v3 = sm.getP();
                v1.set(mRender.getCamera().eye);
                v1.sub(mRender.getCamera().lookat);//in view dir.
                v1.rotY(mRender.mDrawMesh_eyeangle);
                v1.add(mRender.getCamera().lookat);

                EglRender.getGtPos(v1, vdef);
                sm.endGetP();
            } else {
                EglRender.getGtPos(mRender.getCamera().eye, vdef);
            }
			GlWrapper.glUniform3fv(handle_vEye, 1, vdef, 0);
			if (handle_vEye1 >= 0)
				GlWrapper.glUniform3fv(handle_vEye1, 1, vdef, 0);
            // With a sun angle set, a vector at right angles to both up and the sun direction is
            // turned about that direction, the direction is subtracted, and the negated normalized
            // result becomes the sun vector.
            if (mRender.mDrawMesh_sunangle != 0) {
                //计算正确的sundir方向，需要在世界标记系中进行。在本地标记系中，不准。
                sm.beginGetP();
                TGtPos v1 = sm.getP();
                v1.set(mRender.mDrawMesh_sundir);//in view dir.
                v1.normalize();
                TGtPos v2 = sm.getP();
                TGtPos v3 = sm.getP();
                v2.set(0, 1, 0);
                sm.cross3d(v3, v2, v1);
                float[] mr = sm.getm1();
                sm.matInitRotate(mr, mRender.mDrawMesh_sunangle, v1.x, v1.y, v1.z);
                sm.transformVec(mr, v3);
                TGtPos v4 = sm.getP();
                v4.set(v3);
                v4.sub(v1);
                v1.set(v4);
                v1.mul(-1);
                v1.normalize();

                EglRender.getGtPos(v1, vdef);
                sm.endGetP();
            } else if( sunLight==null ) {
                vdef[0] = 0.577f;
                vdef[1] = 0.577f;
                vdef[2] = 0.577f;
            } else {
                EglRender.getGtPos(sunLight,vdef);
            }
			// The fourth component carries sunAlpha alongside the three-component direction.
			vdef[3] = sunAlpha;
			GlWrapper.glUniform4fv(handle_vSunDir, 1, vdef, 0);
            if( handle_vSunDir1 >= 0 )
                GlWrapper.glUniform4fv(handle_vSunDir1,1,vdef,0);
            {
                // Only the u offset is animated; v stays 0.
                vdef[0] = 0;
                vdef[1] = 0;
                if (mRender.mDrawMesh_du != 0) {
                    vdef[0] = mRender.mDrawMesh_du;
                }
				GlWrapper.glUniform2fv(handle_duv, 1, vdef, 0);	//设置输入duv坐标
			}

			// The attribute buffer holds one float per vertex, hence the 4-byte stride.
			if (handle_texIndex >= 0 && abuf != null) {
				GlWrapper.glEnableVertexAttribArray(handle_texIndex);
				index = 0;
				abuf.position(index);
				GlWrapper.glVertexAttribPointer(handle_texIndex, 1, GL_FLOAT, false, 4, abuf);
			}


            // Reflection maps use texture unit 1, matching the sampler value 1; the cube path is
            // picked by reflect type alone, as in the mask logic.
            if( reflect_type==3 && handle_texCube >= 0)  {
				GlWrapper.glActiveTexture(33985);
                GlWrapper.glBindTexture(GL_TEXTURE_CUBE_MAP,refect);
				GlWrapper.glUniform1i(handle_texCube, 1);
			}
			else if (reflectRate > 0 && handle_texReflect >= 0){
				GlWrapper.glActiveTexture(33985);
                    GlWrapper.glBindTexture(GL_TEXTURE_2D,refect);
				GlWrapper.glUniform1i(handle_texReflect, 1);
			}

			// Single-texture path uses unit 0; the multi path puts texMulti[0..3] on units 0, 2, 3
			// and 4, leaving unit 1 free for reflection, and binds texture 0 on units with no
			// entry.
			if (texMulti == null || mTexSamplerHandle2 < 0) {
				// 处理第0个纹理
					GlWrapper.glActiveTexture(33984);
				GlWrapper.glBindTexture(GL_TEXTURE_2D, texId);
				GlWrapper.glUniform1i(mTexSamplerHandle, 0);
			} else {
				// 处理第0个纹理
				GlWrapper.glActiveTexture(33984);
				GlWrapper.glBindTexture(GL_TEXTURE_2D, texMulti[0]);
				GlWrapper.glUniform1i(mTexSamplerHandle, 0);

				// 处理第1个纹理
				if (texMulti.length > 1) {
					GlWrapper.glActiveTexture(33986);
					GlWrapper.glBindTexture(GL_TEXTURE_2D, texMulti[1]);
					GlWrapper.glUniform1i(mTexSamplerHandle2, 2);
				} else {
					GlWrapper.glActiveTexture(33986);
					GlWrapper.glBindTexture(GL_TEXTURE_2D, 0);
				}

				// 处理第2个纹理
				if (texMulti.length > 2) {
					GlWrapper.glActiveTexture(33987);
					GlWrapper.glBindTexture(GL_TEXTURE_2D, texMulti[2]);
					GlWrapper.glUniform1i(mTexSamplerHandle3, 3);
				} else {
					GlWrapper.glActiveTexture(33987);
					GlWrapper.glBindTexture(GL_TEXTURE_2D, 0);
				}

				// 处理第3个纹理
				if (texMulti.length > 3) {
					GlWrapper.glActiveTexture(33988);
					GlWrapper.glBindTexture(GL_TEXTURE_2D, texMulti[3]);
					GlWrapper.glUniform1i(mTexSamplerHandle4, 4);
				} else {
					GlWrapper.glActiveTexture(33988);
					GlWrapper.glBindTexture(GL_TEXTURE_2D, 0);
				}
			}
			// Specular power grows linearly from 16; e.g. specular 0.5 gives 16 + 8 = 24.
			float sp0 = 16f;
			sp0 = sp0 + specular * 16f;
			
			{
				// With no reflection texture the base weight is 1 and the reflect weight 0;
				// otherwise base is 1 - (1 - fReflectBase) * reflectRate, e.g. base 0.2 and rate
				// 0.5 give 0.6.
				if (refect == 0) {
					GlWrapper.glUniform1f(handle_vReflectRate, 0);
					GlWrapper.glUniform1f(handle_vReflectRate0, 1);
				} else {
					GlWrapper.glUniform1f(handle_vReflectRate, reflectRate);
					GlWrapper.glUniform1f(handle_vReflectRate0, 1-(1-fReflectBase)*reflectRate);
				}
                GlWrapper.glUniform1f(handle_specular, specular);	//specular
				GlWrapper.glUniform1f(handle_spec_pow, sp0);	//specular power
			}
			
			{//common
                // Four render colours are packed as four vec4 values into one uniform array.
                if (handle_colors >= 0) {
                    EglRender.getColor4(mRender.mDrawMesh_color0, vdef);
                    EglRender.getColor4(mRender.mDrawMesh_color1, vdef, 4);
                    EglRender.getColor4(mRender.mDrawMesh_color2, vdef, 8);
                    EglRender.getColor4(mRender.mDrawMesh_color3, vdef, 12);
					GlWrapper.glUniform4fv(handle_colors, 4, vdef, 0);
				}
			}

			mRender.setBlendMode(blend);

			// Eight light slots are cleared and then filled for the first mLightSourceCount
			// lights; w is the light's unit distance times the global light weight, and unused
			// slots stay zero.
			if (handle_lightColor >= 0) {
				int i;

				for (i = 0; i < 8; i++) {
					vdef[i * 4 + 0] = 0;
					vdef[i * 4 + 1] = 0;
					vdef[i * 4 + 2] = 0;
					vdef[i * 4 + 3] = 0;
				}
				for (i = 0; i < mRender.mLightSourceCount; i++) {
					vdef[i * 4 + 0] = mRender.mLightPosList[i].x;
					vdef[i * 4 + 1] = mRender.mLightPosList[i].y;
					vdef[i * 4 + 2] = mRender.mLightPosList[i].z;
					vdef[i * 4 + 3] = mRender.mLightUnitDistance[i] * mRender.mLightWeight;
				}
				GlWrapper.glUniform4fv(handle_lightPos, 8, vdef, 0);

				for (i = 0; i < 8; i++) {
					vdef[i * 4 + 0] = 0;
					vdef[i * 4 + 1] = 0;
					vdef[i * 4 + 2] = 0;
					vdef[i * 4 + 3] = 0;
				}
				// Colour slots follow the same order as positions, with intensity written into w
				// after the colour is unpacked.
				for (i = 0; i < mRender.mLightSourceCount; i++) {
					int ic = mRender.mLightColorList[i];
					EglRender.getColor4(ic, vdef, i * 4);
					vdef[i * 4 + 3] = mRender.mLightIntensity[i];
				}
				GlWrapper.glUniform4fv(handle_lightColor, 8, vdef, 0);
				GlWrapper.glUniform1f(handle_fk_lightback, mRender.mLightBackWeight);
			}
			// scene darkness
			{
				// Brightness scales rgb only: with bright 1, no light sources and light weight
				// 0.5, blend 1 with colour alpha 0.8 and bright weight 1 give 0.4, so (1, 1, 1,
				// 0.8) becomes (0.4, 0.4, 0.4, 0.8).
				EglRender.getColor4(colors, vdef);
				float darkness = g.getBright();
                if (mRender.mLightSourceCount == 0) {
                    darkness *= mRender.mLightWeight;
                }
				if( blend==1 || blend==2 ) {
					darkness*=vdef[3];
				}
				darkness*=mRender.mBrightWeight;
				vdef[0] *= darkness;
				vdef[1] *= darkness;
				vdef[2] *= darkness;
                vdef[3] *= 1;
                GlWrapper.glUniform4fv(mBrightHandle, 1, vdef, 0);
			}

			// screen->fk_screensize
			if (mRender.mIsDrawToScreenPlane && mRender.mScreenPlaneWidth > 0 && handle_fk_screensize >= 0) {
				// Sends 2/width and 2/height for the screen-plane cast; e.g. a width of 800 gives
				// 0.0025.
				vdef[0] = 2 / mRender.mScreenPlaneWidth;
				vdef[1] = 2 / mRender.mScreenPlaneHeight;
				GlWrapper.glUniform2fv(handle_fk_screensize, 1, vdef, 0);
			}

			// The light-space matrix is built from the light's projection and view, starting from
			// proj when given so the model transform matches matWorld; the shadow map goes on unit
			// 5 with its texel size.
			if (handle_uShadowProjMatrix >= 0) {
				mRender.getCamera();
				if (proj == null) {
					sm.matIdentiy(mMVPShadowMap);
					sm.mulProjectView(mMVPShadowMap, mRender.mMatLightProj, mRender.mMatLightView);
				} else {
					sm.matCopy(proj, mMVPShadowMap);
					sm.mulProjectView(mMVPShadowMap, mRender.mMatLightProj, mRender.mMatLightView);
				}
				GlWrapper.glUniformMatrix4fv(handle_uShadowProjMatrix, 1, false, mMVPShadowMap, 0);
				GlWrapper.glActiveTexture(33989);
				GlWrapper.glBindTexture(GL_TEXTURE_2D, mRender.getShadowTexId());
				GlWrapper.glUniform1i(handle_uShadowTexture, 5);

				GlWrapper.glUniform2f(handle_uvPixel, 1.0f / mRender.mShadowMapWidth, 1.0f / mRender.mShadowMapHeight);
			}
			// These uploads are unconditional; GL ignores a uniform location of -1, so variants
			// without shadows are not affected.
			GlWrapper.glUniform1f(handle_shadowweight, mRender.mShadowWeight);
			GlWrapper.glUniform1f(handle_shadowbias, mRender.mShadowBias);

			// Indexed drawing reads 16-bit indices from the start of ibuf; without an index
			// buffer, the vertices are drawn in order as triangles.
			if (ibuf != null) {
				index = 0;
				ibuf.position(index);
				GlWrapper.glDrawElements(GL_TRIANGLES, icount, GL_UNSIGNED_SHORT, ibuf);
			} else {
				GlWrapper.glDrawArrays(GL_TRIANGLES, 0, vcount);
			}
		}
	}

}

/*
 * Draws textured 3D quads with OpenGL ES 2.0, either unlit or lit by a sun direction.
 * createVertexBufferQ sizes a Q3DBuffer for a quad count. updateVertextBufferQ expands each quad
 * into two triangles of interleaved position, uv and normal floats and uploads them, and drawQuad
 * renders a range of that buffer. initRender must build both inner programs while a GL context is
 * current before any draw, and release deletes them. A null facePos picks the unlit Shader1,
 * otherwise Shader2 lights each vertex; both write the shared mMVPMatrix when no matrix is passed.
 */
package com.ralroren.mcsvr;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.ralroren.mcsvr.EglRender.EglShaderState;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class EglShaderDraw3DQuadList {
	/**
	 * Position sits at floats 0–2, uv at 3–4 and normal at 5–7; the fill code and every attribute
	 * pointer depend on these offsets.
	 */
	final static private int VERTEXFLOAT = 8;  // xyz + uv + normal
	/**
	 * Byte stride of one vertex (8 floats × 4 bytes = 32), passed as the stride to each
	 * glVertexAttribPointer call.
	 */
	final static private int VERTEXSIZE = VERTEXFLOAT*4;
	/**
	 * Set by initRender to emShaderOk or emShaderFailed.
	 */
	EglShaderState state = EglShaderState.emShaderNull;
	
	Shader1 mShader1 = new Shader1();
	Shader2 mShader2 = new Shader2();

	EglRender mRender = null;
	public EglShaderDraw3DQuadList(EglRender _render) {
		mRender = _render;
	}
	
    /**
     * Scratch projection × view product written by Shader1 and Shader2 when they get a null mvp,
     * so its contents only hold until the next such draw.
     */
    private float[] mMVPMatrix = new float[16];

	float[] vpos = new float[VERTEXSIZE];
	
	/**
	 * Writes position and uv into the first five floats of the vertex that starts at offset; the
	 * normal floats are left as they are.
	 */
	private void setvertex(float[] v,int offset,float x,float y,float z,float u,float v1) {
		v[offset+0] = x;
		v[offset+1] = y;
		v[offset+2] = z;
		v[offset+3] = u;
		v[offset+4] = v1;
	}
	
	/**
	 * Writes the normal into floats 5–7 of the vertex at offset, the slots Shader2 reads through
	 * handle_normal.
	 */
	private void setnormal(float v[], int offset, float x, float y, float z) {
		v[offset+5] = x;
		v[offset+6] = y;
		v[offset+7] = z;
	}
	

	/**
	 * Sizes storage for six vertices per quad: quadcount 3 gives 18 vertices, tranglecount 6, 144
	 * floats and a 576-byte direct buffer in native byte order so GL reads the floats correctly. A
	 * quadcount of 0 returns a buffer whose vbuf and fbuf stay null, which updateVertextBufferQ
	 * treats as nothing to do.
	 */
	public Q3DBuffer createVertexBufferQ(int quadcount) {
		Q3DBuffer buffer = new Q3DBuffer();
		// trangle holds the vertex count, quads × 2 triangles × 3; tranglecount below divides it
		// back by 3.
		int trangle = quadcount*2*3;
		if(trangle==0)
			return buffer;
		buffer.tranglecount = trangle/3;
		buffer.vbuf = ByteBuffer.allocateDirect(trangle*4*VERTEXFLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.fbuf = new float[trangle*VERTEXFLOAT];
		buffer.quadcount = quadcount;
		return buffer;
	}
	/**
	 * Writes list.get(i) into quad slot fkstart+i, so list always starts at index 0; uvList needs
	 * an entry for each quad written, and so does normalList when non-null. fkcount is clipped to
	 * the slots left and to list.size(): quadcount 10, fkstart 8, fkcount 5 writes only 2 quads.
	 * Afterwards the entire fbuf, not just the changed range, is copied into vbuf.
	 */
	void updateVertextBufferQ(Q3DBuffer buffer,int fkstart,int fkcount,ArrayList<TGt3DQuad> list,ArrayList<TGtQuad> uvList,ArrayList<TGt3DQuad> normalList) {
		if(buffer==null || buffer.vbuf==null)
			return;
		if(list.size()==0) {
			return;
		}
		// Zero means fill every quad slot.
		if(fkcount==0)
			fkcount=buffer.quadcount;
		
		// A start at or past the last slot writes nothing.
		if(fkstart>=buffer.quadcount)
			return;
		if(fkstart+fkcount>buffer.quadcount)
			fkcount=buffer.quadcount-fkstart;
		
		if(fkcount>list.size())
			fkcount=list.size();
		
		// each quad is two triangles, six vertices
		int f0 = fkstart*VERTEXFLOAT*6;
		
		if(buffer.fbuf==null)
			return;
		
		// Corners go out as p1, p0, p3 then p1, p3, p2, giving triangles that share the p1–p3
		// diagonal; this winding decides which side face culling in Shader1 discards.
		for(int i=0;i<fkcount;i++) {
			
			setvertex(buffer.fbuf,f0,list.get(i).p[1].x,list.get(i).p[1].y,list.get(i).p[1].z,uvList.get(i).p[1].x,uvList.get(i).p[1].y);
			// Without normalList the normal slots keep what was written before, or zeros in a
			// fresh buffer.
			if(normalList!=null)
				setnormal(buffer.fbuf,f0,normalList.get(i).p[1].x,normalList.get(i).p[1].y,normalList.get(i).p[1].z);
			f0+=VERTEXFLOAT;
			setvertex(buffer.fbuf,f0,list.get(i).p[0].x,list.get(i).p[0].y,list.get(i).p[0].z,uvList.get(i).p[0].x,uvList.get(i).p[0].y);
			if(normalList!=null)
				setnormal(buffer.fbuf,f0,normalList.get(i).p[0].x,normalList.get(i).p[0].y,normalList.get(i).p[0].z);
			f0+=VERTEXFLOAT;
			setvertex(buffer.fbuf,f0,list.get(i).p[3].x,list.get(i).p[3].y,list.get(i).p[3].z,uvList.get(i).p[3].x,uvList.get(i).p[3].y);
			if(normalList!=null)
				setnormal(buffer.fbuf,f0,normalList.get(i).p[3].x,normalList.get(i).p[3].y,normalList.get(i).p[3].z);
			f0+=VERTEXFLOAT;
			setvertex(buffer.fbuf,f0,list.get(i).p[1].x,list.get(i).p[1].y,list.get(i).p[1].z,uvList.get(i).p[1].x,uvList.get(i).p[1].y);
			if(normalList!=null)
				setnormal(buffer.fbuf,f0,normalList.get(i).p[1].x,normalList.get(i).p[1].y,normalList.get(i).p[1].z);
			f0+=VERTEXFLOAT;
			setvertex(buffer.fbuf,f0,list.get(i).p[3].x,list.get(i).p[3].y,list.get(i).p[3].z,uvList.get(i).p[3].x,uvList.get(i).p[3].y);
			if(normalList!=null)
				setnormal(buffer.fbuf,f0,normalList.get(i).p[3].x,normalList.get(i).p[3].y,normalList.get(i).p[3].z);
			f0+=VERTEXFLOAT;
			setvertex(buffer.fbuf,f0,list.get(i).p[2].x,list.get(i).p[2].y,list.get(i).p[2].z,uvList.get(i).p[2].x,uvList.get(i).p[2].y);
			if(normalList!=null)
				setnormal(buffer.fbuf,f0,normalList.get(i).p[2].x,normalList.get(i).p[2].y,normalList.get(i).p[2].z);
			f0+=VERTEXFLOAT;
		}
		// Rewinds before the bulk put and again after, so the draw code and GL read from position
		// 0.
		buffer.vbuf.position(0);
		buffer.vbuf.put(buffer.fbuf).position(0);
	}
    /**
     * Builds the unlit program, then the lit one; if either fails, state becomes emShaderFailed
     * and false is returned without building the second.
     */
    public boolean initRender() {
    	if(!mShader1.initRender()) {
    		state = EglShaderState.emShaderFailed;
    		return false;
    	}
    	if(!mShader2.initRender()) {
    		state = EglShaderState.emShaderFailed;
    		return false;
    	}
    	state = EglShaderState.emShaderOk;
    	
    	sa.glerr("dd0");
    	
		return true;
    }
    public void release() {
    	mShader1.release();
    	mShader2.release();
    }
	/**
	 * fkvstart is a quad index and fktrangle a triangle count, so drawing 3 quads from slot 2
	 * means fkvstart 2 and fktrangle 6. sunlight is only used on the Shader2 path.
	 */
	public void drawQuad(int texture,Buffer vertex,int fkvstart,int fktrangle,int blendmode,float mvp[],TGtPos facePos,float sunlight) {
		if(facePos==null)
			mShader1.drawQuad(texture,vertex,fkvstart,fktrangle,blendmode,mvp);
		else
			mShader2.drawQuad(texture,vertex,fkvstart,fktrangle,blendmode,mvp,facePos,sunlight);
	}
    
    /**
     * Unlit program: samples the texture at each vertex uv and scales rgb by the bright uniform;
     * the normals in the buffer are not read.
     */
    class Shader1 {
		private int mProgram;
		
		private float vdef[] = new float[4*16];
		 
		
    	private int mPositionHandle;
    	private int handle_matMVP;
    	
    	private int mUvHandle;
    	private int mTexSamplerHandle;
    	
    	private int mBrightHandle;
    	
    	/**
    	 * Transforms each position by matMVP and passes uv through to the fragment stage.
    	 */
    	private final String VS_Rect =
    	        "uniform mat4 matMVP; "+
    	        "uniform vec3 p[4];" +
    	        "attribute vec4 vPosition;" +
    	        "attribute vec2 uv;" +
    	        "varying vec2 v_texCoord;" +
    	        "void main() {" +
    	        "  vec4 t = vPosition; "+
    	        "gl_Position= matMVP*t;" + 
    	        "  v_texCoord = uv;" +
    	        "}";
    	    		
    	private final String fragmentShaderCode =
    	        "precision mediump float;" +
    	        "uniform vec4 vColor;" +
    	        "varying vec2 v_texCoord;" +
    	        "varying vec4 color1;" +
    	        "uniform sampler2D s_texture;" +
    	        "uniform float bright;" +
    	        "void main() {" +
    	        "  gl_FragColor = texture2D( s_texture, v_texCoord );" +
    	        "  gl_FragColor.rgb *= bright;" +
    	        "}";
    	EglShaderState state = EglShaderState.emShaderNull;
		/**
		 * Compiles and links both shaders and looks up attribute and uniform locations; false
		 * comes back only when one of these calls throws. The shader objects are deleted once
		 * attached, leaving the program to hold them until it is deleted.
		 */
		public boolean initRender() {
			// init shader
			int mTextureFShader = 0;
			int mTextureVShader = 0;
			try {
	        	mTextureFShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER,fragmentShaderCode);
	        	mTextureVShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER,VS_Rect);
	        	mProgram  = GlWrapper.glCreateProgram();
	            GlWrapper.glAttachShader(mProgram, mTextureVShader);
	            GlWrapper.glAttachShader(mProgram, mTextureFShader);
	            
	            GlWrapper.glLinkProgram(mProgram);
	            
	            mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
	            mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
	            mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram,"s_texture");
	            
	            mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright"); 
				 
	            handle_matMVP	= GlWrapper.glGetUniformLocation(mProgram,"matMVP");
	            GLES20.glDeleteShader(mTextureVShader);
	            GLES20.glDeleteShader(mTextureFShader);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	GLES20.glDeleteShader(mTextureVShader);
	        	GLES20.glDeleteShader(mTextureFShader);
				state = EglShaderState.emShaderFailed;
	    		return false;
	        }
			return true;
    	}
		public void release() {
			GlWrapper.glDeleteProgram(mProgram);
		}
		/**
		 * Binds this program, sets matMVP, points position and uv at the buffer from quad
		 * fkvstart, binds texture to unit 0 and draws fktrangle × 3 vertices with face culling and
		 * depth testing on only for this draw.
		 */
		public void drawQuad(int texture,Buffer vertex,int fkvstart,int fktrangle,int blendmode,float mvp[]) {
			GlWrapper.glUseProgram(mProgram);
			// Without a caller matrix the camera's projection × view is used, so model transforms
			// must already be in the vertex positions.
			if(mvp==null) {
		        Matrix.multiplyMM(mMVPMatrix, 0, mRender.getCamera().getProjectionMatrix(), 0, mRender.getCamera().getViewMatrix(), 0);
		        GlWrapper.glUniformMatrix4fv(handle_matMVP, 1, false, mMVPMatrix, 0);
			}
			else
				GlWrapper.glUniformMatrix4fv(handle_matMVP, 1, false, mvp, 0);
			
			GlWrapper.glEnableVertexAttribArray(mPositionHandle);
			
			// offset in floats: six vertices per quad
			int n0 = (fkvstart)*6*VERTEXFLOAT;
			// The buffer position sets where glVertexAttribPointer starts reading, so it is set
			// before each pointer call; uv starts 3 floats after the position.
			vertex.position(n0+0);
			GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GL10.GL_FLOAT, false, VERTEXSIZE, vertex);
			// A location of -1 means the linked program has no active uv, so its array is left
			// disabled.
			if(mUvHandle>=0) {
				GlWrapper.glEnableVertexAttribArray(mUvHandle);
				vertex.position(n0+3);
				GlWrapper.glVertexAttribPointer(mUvHandle, 2, GL10.GL_FLOAT, false, VERTEXSIZE, vertex);
			}

			
			GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
	        GlWrapper.glBindTexture(GL10.GL_TEXTURE_2D, texture);
			GlWrapper.glUniform1i(mTexSamplerHandle, 0);
			GlWrapper.glUniform1f(mBrightHandle, g.getBright());
			
			mRender.setBlendMode(blendmode);
			GlWrapper.glEnable(GL10.GL_CULL_FACE);
			GlWrapper.glEnable(GL10.GL_DEPTH_TEST);
			// glDrawArrays counts from the pointer start set above, so first is 0 and not n0.
			GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, fktrangle*3);
			GlWrapper.glDisable(GL10.GL_DEPTH_TEST);
			GlWrapper.glDisable(GL10.GL_CULL_FACE);
		}
    }
    /**
     * Lit program: like Shader1, but also reads per-vertex normals and a vSunDir uniform whose xyz
     * is the light direction and w a base light added to the diffuse term.
     */
    class Shader2 {
		private int mProgram;
		
		private float vdef[] = new float[4*16];
		
    	private int mPositionHandle;
    	private int handle_matMVP;
    	
    	private int mUvHandle;
    	private int mTexSamplerHandle;
    	
    	private int handle_normal;
    	private int handle_vSunDir;
    	private int mBrightHandle;
    	
    	/**
    	 * light = clamp(w + clamp(dot(normal, dir), 0, 1), 0, 1): with w 0.3 and a dot of 0.5 the
    	 * texel is scaled by 0.8, and by 0.3 when the normal faces away.
    	 */
    	private final String VS_Rect =
    	        "uniform mat4 matMVP; "+
    	        "uniform vec3 p[4];" +
    	        "attribute vec4 vPosition;" +
    	        "attribute vec2 uv;" +
    	        "attribute vec3 normal;" +
    	        "uniform vec4 vSunDir;" +
    	        "varying vec2 v_texCoord;" +
    	        "varying vec4 vColor;" +
    	        "void main() {" +
    	        "  vec4 t = vPosition; "+
    	        "gl_Position= matMVP*t;" + 
    	        " float light = vSunDir.w+clamp(dot(normal,vSunDir.xyz),0.0,1.0);" +
    	        " light = clamp(light,0.0,1.0);" + 
    	        " vColor = vec4(light,light,light,1.0);" + 
    	        "  v_texCoord = uv;" +
    	        "}";
    	    		
    	private final String fragmentShaderCode =
    	        "precision mediump float;" +
    	        "varying vec4 vColor;" +
    	        "varying vec2 v_texCoord;" +
    	        "uniform sampler2D s_texture;" +
    	        "uniform float bright;" +
    	        "void main() {" +
    	        "  vec4 color;" +
    	        "  color = texture2D( s_texture, v_texCoord );" +
    	        "  color *= vColor;" +
    	        "  color.rgb *= bright;" +
    	        "  gl_FragColor = color;" +
    	        "}";
    	EglShaderState state;
    	Shader2() {
    		state = EglShaderState.emShaderNull;
    	}
		/**
		 * Same build steps as Shader1.initRender, plus the normal attribute and vSunDir uniform
		 * locations.
		 */
		public boolean initRender() {
			// init shader
			int mTextureFShader = 0;
			int mTextureVShader = 0;
			try {
	        	mTextureFShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER,fragmentShaderCode);
	        	mTextureVShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER,VS_Rect);
	        	mProgram  = GlWrapper.glCreateProgram();
	            GlWrapper.glAttachShader(mProgram, mTextureVShader);
	            GlWrapper.glAttachShader(mProgram, mTextureFShader);
	            
	            GlWrapper.glLinkProgram(mProgram);
	            
	            mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
	            mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
	            handle_normal = GlWrapper.glGetAttribLocation(mProgram, "normal");
	            mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram,"s_texture");
	            mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright"); 
				 
	            handle_matMVP	= GlWrapper.glGetUniformLocation(mProgram,"matMVP");
				handle_vSunDir	= GlWrapper.glGetUniformLocation(mProgram,"vSunDir");
	            GLES20.glDeleteShader(mTextureVShader);
	            GLES20.glDeleteShader(mTextureFShader);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	GLES20.glDeleteShader(mTextureVShader);
	        	GLES20.glDeleteShader(mTextureFShader);
				state = EglShaderState.emShaderFailed;
	    		return false;
	        }
			return true;
    	}
		public void release() {
			GlWrapper.glDeleteProgram(mProgram);
		}
		/**
		 * Same steps as Shader1.drawQuad, plus normals bound at float offset 5 and vSunDir
		 * uploaded before the draw.
		 */
		public void drawQuad(int texture,Buffer vertex,int fkvstart,int fktrangle,int blendmode,float mvp[],TGtPos facePos,float sunlight) {
			GlWrapper.glUseProgram(mProgram);
			sa.glerr("dd1a1");
			if(mvp==null) {
		        Matrix.multiplyMM(mMVPMatrix, 0, mRender.getCamera().getProjectionMatrix(), 0, mRender.getCamera().getViewMatrix(), 0);
		        GlWrapper.glUniformMatrix4fv(handle_matMVP, 1, false, mMVPMatrix, 0);
			}
			else {
				GlWrapper.glUniformMatrix4fv(handle_matMVP, 1, false, mvp, 0);
				sa.glerr("dd1a");
			}
			
			GlWrapper.glEnableVertexAttribArray(mPositionHandle);
			
			// offset in floats: six vertices per quad
			int n0 = (fkvstart)*6*VERTEXFLOAT;
			vertex.position(n0+0);
			GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GL10.GL_FLOAT, false, VERTEXSIZE, vertex);
			sa.glerr("dd1b");
			
			GlWrapper.glEnableVertexAttribArray(mUvHandle);
			vertex.position(n0+3);
			GlWrapper.glVertexAttribPointer(mUvHandle, 2, GL10.GL_FLOAT, false, VERTEXSIZE, vertex);
			
			sa.glerr("dd1c");
			
			GlWrapper.glEnableVertexAttribArray(handle_normal);
			vertex.position(n0+5);
			GlWrapper.glVertexAttribPointer(handle_normal, 3, GL10.GL_FLOAT, false, VERTEXSIZE, vertex);
			
			sa.glerr("dd2");
			
			GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
	        GlWrapper.glBindTexture(GL10.GL_TEXTURE_2D, texture);
			GlWrapper.glUniform1i(mTexSamplerHandle, 0);
			GlWrapper.glUniform1f(mBrightHandle, g.getBright());
			// A null facePos falls back to (0.577, 0.577, 0.577), about the unit vector along
			// (1,1,1); the outer drawQuad only reaches this method with a non-null facePos.
			if(facePos==null){
				vdef[0]=0.577f;vdef[1]=0.577f;vdef[2]=0.577f;
			}else
				EglRender.getGtPos(facePos, vdef);
			// The fourth component carries sunlight as the base light, replacing whatever index 3
			// held; only these first four floats of vdef reach the uniform.
			vdef[3] = sunlight;
			
			GlWrapper.glUniform4fv(handle_vSunDir,1,vdef,0);
			
			sa.glerr("dd3");
			
			mRender.setBlendMode(blendmode);
			GlWrapper.glEnable(GL10.GL_DEPTH_TEST);
			GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, fktrangle*3);
			GlWrapper.glDisable(GL10.GL_DEPTH_TEST);
			GlWrapper.glDisable(GL10.GL_CULL_FACE);
		}
    }

/**
 * Holds a quad list's vertices twice: fbuf as the Java array updateVertextBufferQ fills, and vbuf
 * as the native-order direct copy handed to drawQuad.
 */
class Q3DBuffer {
	FloatBuffer vbuf;
	float[] fbuf;
	/**
	 * Two per quad, the unit drawQuad's fktrangle counts in.
	 */
	int tranglecount=0;
	int quadcount =0;
	
	/**
	 * FloatBuffer.clear only resets position and limit; the vertex data stays.
	 */
	void clear() {
		if(vbuf!=null)
			vbuf.clear();
	}
}

}

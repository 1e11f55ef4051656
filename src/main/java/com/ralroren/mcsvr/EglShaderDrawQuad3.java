/*
 * Draws a textured quadrilateral from four corner positions in canvas pixels, using one of two
 * GLES 2.0 programs held in inner classes. The two programs share the outer index buffer, the vpos
 * array and the state field. Both turn each fragment into a unit-square coordinate (u, v) and
 * blend the four source texture coordinates by it. Shader2 lets the rasteriser interpolate (u, v),
 * while Shader1 solves for it per fragment so that quads that are not parallelograms map
 * correctly. drawQuad needs initRender to have returned true, and release frees both programs.
 */
package com.ralroren.mcsvr;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class EglShaderDrawQuad3 {
	EglRender mRender = null;
	public EglShaderDrawQuad3(EglRender render) {
		mRender = render;
	}
	float VERTEX[] = {
		1, 0, 0,
		0, 0, 0,
		3, 0, 0,
		
		1, 0, 1,
		3, 0, 1,
		2, 0, 1
		};
	
	private FloatBuffer vertexBuffer;

	/**
	 * This function is pasted into both Shader1 sources, so it must stay a complete GLSL function.
	 * It gives the signed area spanned by v and w.
	 */
	private final String s_cross2D = 
	"float cross2D(vec2 v, vec2 w) {" +
	"  return v.x*w.y - v.y*w.x;" +
	"}";

	/**
	 * The outer initRender sets this to emShaderOk only when both programs exist. Each inner
	 * initRender also writes it, and a caught exception there leaves it at emShaderFailed.
	 */
	EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;
	/**
	 * Only what is still missing gets built, so a call after a failure retries just the program
	 * whose slot was reset to null.
	 */
	public boolean initRender() {
		if (vertexBuffer==null) {
			ByteBuffer bb = ByteBuffer.allocateDirect(
					VERTEX.length * 4);
				bb.order(ByteOrder.nativeOrder());
				vertexBuffer = bb.asFloatBuffer(); 
				vertexBuffer.put(VERTEX);
				vertexBuffer.position(0);			
		}
		if (mShader1==null) {
			mShader1 = new Shader1();
			if (!mShader1.initRender()) {
				mShader1 = null;
				return false;
			}
		}

		if (mShader2==null) {
			mShader2 = new Shader2();
			if (!mShader2.initRender()) {
				mShader2 = null;
				return false;
			}
		}
		state = EglRender.EglShaderState.emShaderOk;
		return true;
	}
	public void release() {
		if (mShader1!=null) {
			mShader1.release();
			mShader1 = null;
		}
		if (mShader2!=null) {
			mShader2.release();
			mShader2 = null;
		}
		vertexBuffer = null;
	}
	float[] vpos = new float[16];
	/**
	 * If vpos1 is null, nothing is drawn. Otherwise it needs four non-null corners listed in order
	 * around the quad, because Shader1's edge vectors assume that order. The inner programs are
	 * used without a null check.
	 */
	public void drawQuad(int texkey,PointF[] vpos1,PointF[] vstuv,int blendMode, float bright) {
		if (vpos1==null) return;
		if (vstuv!=null) {
			sm.isParallelQuad(vstuv);
		}
		// parallelograms take the bilinear shader, other quads the inverse-bilinear one
		if (sm.isParallelQuad(vpos1)) {
			mShader2.drawQuad(texkey,vpos1,vstuv,blendMode,bright);
		} else {
			mShader1.drawQuad(texkey,vpos1,vstuv,blendMode,bright);
		}
	}
	
	private Shader1 mShader1;
	private Shader2 mShader2;
	
	
	class Shader2{
		private int m_fkscreen;private int mProgram;
		private int mPositionHandle;
		private int mBrightHandle;
		private int mTexSamplerHandle;
		private int mUvHandle;
		private int  mAB;
		private int  mUVRectHandle;
		private int  mVPosRectHandle;
		private int  h_stduv;

		/**
		 * The mapping to clip space matches the other quad drawer, with fkscreen holding the
		 * reciprocal canvas size. Each vertex takes its (u, v) from stduv[idx].
		 */
		private String VS_Rect=
				"uniform vec2 fkscreen;" +
				"uniform vec2 suv[4];" +
				"uniform vec2 stduv[4];" +
				"uniform vec2 p[4];" +
			
			    "attribute vec4 vPosition;" +
			    "varying vec2 v_texCoord;" +
			    
			    
			    
			    "void main() {" +
			    "  int idx = int(vPosition.x+0.1);" +
			    "  vec2 t = p[idx].xy;" +
			    "  t.x = (t.x*fkscreen.x)*2.0-1.0;" +
			    "  t.y = 1.0-(t.y*fkscreen.y)*2.0; " +
			    "gl_Position=vec4(t.x,t.y,0.0,1.0);" +
			    "  v_texCoord = stduv[idx].xy;"+

			    "}";
		/**
		 * The weights (1-u)(1-v), u(1-v), uv and (1-u)v pair suv[i] with corner p[i]. At (0.5,
		 * 0.5) each weight is 0.25, so the sample is the average of the four. Alpha is scaled by
		 * bright as well.
		 */
		private final String fragmentShaderCode =
				"precision highp float;" +
				"uniform vec4 vColor;" +
				"uniform vec4 bright;" +
				"uniform sampler2D s_texture;" +
				"uniform vec2 suv[4];" +
				"varying vec2 v_texCoord;" +
				"varying vec4 color1;" +
			    "void main() {"+
			    "vec2 uv = v_texCoord; "+
			    "vec2 uv1 = 1.0-uv; "+
			    "vec2 uv2 = uv1.x*uv1.y*suv[0]+uv.x*uv1.y*suv[1] + uv.x*uv.y*suv[2] + uv1.x*uv.y*suv[3]; " +
			    
			    "vec4 color  = texture2D(s_texture, uv2);"+
			    "    gl_FragColor = color;"+
			    "    gl_FragColor *= bright;"+
			    "}";
		public boolean initRender(){
			try {
				int fragmentShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER,
						fragmentShaderCode);
				int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER,
						VS_Rect);
				mProgram = GlWrapper.glCreateProgram();
				GlWrapper.glAttachShader(mProgram, vertexShader);
				GlWrapper.glAttachShader(mProgram, fragmentShader);
				GlWrapper.glLinkProgram(mProgram);
				mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
				mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram,"s_texture");
				m_fkscreen = GlWrapper.glGetUniformLocation(mProgram,"fkscreen");
				mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram,"suv");
				h_stduv = GlWrapper.glGetUniformLocation(mProgram,"stduv");
				mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram,"p");
				mBrightHandle = GlWrapper.glGetUniformLocation(mProgram,"bright");
				mAB = GlWrapper.glGetUniformLocation(mProgram, "a");
				state = EglRender.EglShaderState.emShaderOk;
				return true;
			}catch(Exception e){
				e.printStackTrace();
				state = EglRender.EglShaderState.emShaderFailed;
				return false;
			}
		}
		private float[] vdef = new float[16];
		public void drawQuad(int texkey,PointF[] vpos1,PointF[] vstuv,int blendMode, float bright) {
			GlWrapper.glUseProgram(mProgram);
			GlWrapper.glEnableVertexAttribArray(mPositionHandle);
			vertexBuffer.position(0);
			GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, 
					false, 3 * 4, vertexBuffer); 
			vdef[0] = 1.0f/mRender.getCanvasWidth();
			vdef[1] = 1.0f/mRender.getCanvasHeight();

			GlWrapper.glUniform2fv(m_fkscreen, 1,  vdef,0);
			if (vstuv!=null) {
				for(int i=0;i<4;i++ ) {
					vdef[i*2+0] = vstuv[i].x;
					vdef[i*2+1] = vstuv[i].y;
				}
			}else {
				vdef[0] = 0;
				vdef[1] = 0;
				vdef[2] = 1.0f;
				vdef[3] = 0;
				vdef[4] = 1.0f;
				vdef[5] = 1.0f;
				vdef[6] = 0;
				vdef[7] = 1.0f;
			}

			GlWrapper.glUniform2fv(mUVRectHandle, 4,  vdef,0);
			// stduv is always the unit square, because the caller's texture coordinates are
			// applied in the fragment shader through suv.
			vdef[0] = 0;
			vdef[1] = 0;
			vdef[2] = 1.0f;
			vdef[3] = 0;
			vdef[4] = 1.0f;
			vdef[5] = 1.0f;
			vdef[6] = 0;
			vdef[7] = 1.0f;

			GlWrapper.glUniform2fv(h_stduv, 4,  vdef,0);
			
			vpos[0] = vpos1[0].x;
			vpos[1] = vpos1[0].y;
			vpos[2] = vpos1[1].x;
			vpos[3] = vpos1[1].y;
			vpos[4] = vpos1[2].x;
			vpos[5] = vpos1[2].y;
			vpos[6] = vpos1[3].x;
			vpos[7] = vpos1[3].y;
			GlWrapper.glUniform2fv(mVPosRectHandle, 4,  vpos,0);
			GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
			GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D,texkey);
			GlWrapper.glUniform1i(mTexSamplerHandle, 0);


			// Brightness is passed to setBrightHandle on the renderer reached through g, together
			// with this program's bright location, the caller's value and the blend mode.
			float bright1 = g.getBright();
			vdef[2] = bright1;
			vdef[1] = bright1;		
			vdef[0] = bright1;
			vdef[3] = bright;
			g.getPlayer().getMcvRender().setBrightHandle(mBrightHandle,bright,-1,blendMode);
			mRender.setBlendMode(blendMode);
			// Culling is turned off so the triangles draw whichever way the caller's corners wind
			// on screen.
			GlWrapper.glDisable(GL10.GL_CULL_FACE);
			GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		}
		
		void release() {
			GlWrapper.glDeleteProgram(mProgram);
		}
	}

	/**
	 * The fragment shader solves q = b1*u + b2*v + b3*u*v for (u, v). Here q is the fragment's
	 * offset from corner 0, b1 and b2 are the edges from corner 0 to corners 1 and 3, and b3 = p0
	 * - p1 + p2 - p3. Crossing both sides with b1 + v*b3 removes u and leaves A*v*v + B*v + C = 0,
	 * with A = cross(b2, b3), B = cross(b3, q) - cross(b1, b2) and C = cross(b1, q). When |A| <
	 * 1e-5 the equation is linear and v = -C/B. u then comes from q - b2*v, divided by the larger
	 * component of b1 + v*b3.
	 */
	class Shader1{
		private int mProgram;
		private int mPositionHandle;
		private int mBrightHandle;
		private int mTexSamplerHandle;
		private int mUvHandle;
		private int  mAB;
		private int  m_fkscreen;
		private int  mUVRectHandle;
		private int  mVPosRectHandle;

		/**
		 * Scaling by fkscreen turns a quad that fills an 800 by 600 canvas into the unit square,
		 * which keeps values near 1 for the 1e-5 test. There b1 = (1,0), b2 = (0,1) and b3 = 0, so
		 * A = 0 and c12 = 1. At q = (0.25, 0.75), B = -1 and C = 0.75 give v = 0.75, and denom =
		 * (1,0) then gives u = 0.25. v_q is linear in screen position and the other varyings are
		 * equal at every vertex, so interpolation passes them through exactly.
		 */
		private String VS_Rect=
				s_cross2D +
				"uniform vec2 fkscreen;" +

				"uniform vec2 suv[4];" +
				"uniform vec2 p[4];" +
				"attribute vec4 vPosition;" +
			    "varying vec2 v_texCoord;" +
			    "varying vec2 v_q;"+
				"varying vec2 v_b1;varying vec2 v_b2;varying vec2 v_b3;" +    
				"varying float c23;" +
			    "varying float c12;" +
			    
			    "void main() {" +
			    "  int idx = int(vPosition.x+0.1);" +
			    "  vec2 t = p[idx].xy;" +
			    "  t.x = (t.x*fkscreen.x)*2.0-1.0;" +
			    "  t.y = 1.0-(t.y*fkscreen.y)*2.0; " +
			    "gl_Position=vec4(t.x,t.y,0.0,1.0);" +
			    "  v_texCoord = suv[idx].xy;" +
			    "v_b1 = p[1].xy-p[0].xy;" +
			    "v_b2 = p[3].xy-p[0].xy;" +
				"v_b3 = (p[0].xy-p[1].xy)-(p[3].xy-p[2].xy);" +
				"v_q = p[idx].xy-p[0].xy;" +
			    "v_b1 = v_b1*fkscreen;"+
			    "v_b2 = v_b2*fkscreen;"+
			    "v_b3 = v_b3*fkscreen;"+
			    "v_q = v_q*fkscreen;"+
			    "c23 = cross2D(v_b2, v_b3);" +
			    "c12 = cross2D(v_b1, v_b2);" +
			    "}";
		// inverts the bilinear mapping per fragment to get the quad's uv
		private final String fragmentShaderCode =
				"precision highp float;" +
				"uniform vec4 vColor;" +
				"uniform sampler2D s_texture;" +
				"uniform vec4 bright;" +
				"uniform vec2 suv[4];" +
				"varying vec2 v_texCoord;" +
				"varying vec4 color1;" +
			"varying vec2 v_q;"+
			"varying vec2 v_b1;varying vec2 v_b2;varying vec2 v_b3;" +    
			"varying float c23;" +
		    "varying float c12;" +
			s_cross2D+
		    "void main() {"+
		    "\tvec2 uv;"+
            "\tfloat A = c23;"+
            "\tfloat B = cross2D(v_b3, v_q) - c12;"+
            "\tfloat C = cross2D(v_b1, v_q);"+
            "\t"+
            "\tfloat discrim = B*B - 4.0*A*C;"+
            "\t"+
            "\tif (abs(A) < 1e-5)"+
            "\t\tuv.y = -C / B;"+
            "\telse"+
            "\t\tuv.y = 0.5 * (-B - sqrt(discrim)) / A;"+
            "\tvec2 denom = v_b1 + uv.y * v_b3;"+
            "\t"+
            "\tif (abs(denom.x) > abs(denom.y))"+
            "\t\tuv.x = (v_q.x - v_b2.x * uv.y) / denom.x;"+
            "\telse"+
            "\t\tuv.x = (v_q.y - v_b2.y * uv.y) / denom.y;"+
		    " vec2 uv1 = 1.0-uv; "+
		    "vec2 uv2 = uv1.x*uv1.y*suv[0]+uv.x*uv1.y*suv[1] + uv.x*uv.y*suv[2] + uv1.x*uv.y*suv[3]; " +

		    "vec4 color  = texture2D(s_texture, uv2);"+
		    "    gl_FragColor = color;"+
		    "    gl_FragColor *= bright;"+
		    "}";
		/**
		 * An exception caught here marks state as emShaderFailed and makes the method return
		 * false.
		 */
		public boolean initRender(){
			try {
				int fragmentShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER,
						fragmentShaderCode);
				int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER,
						VS_Rect);
				mProgram = GlWrapper.glCreateProgram();
				GlWrapper.glAttachShader(mProgram, vertexShader);
				GlWrapper.glAttachShader(mProgram, fragmentShader);
				GlWrapper.glLinkProgram(mProgram);
				mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
				mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram,"s_texture");
				m_fkscreen = GlWrapper.glGetUniformLocation(mProgram,"fkscreen");
				mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram,"suv");
				mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram,"p");
				mBrightHandle = GlWrapper.glGetUniformLocation(mProgram,"bright");
				mAB = GlWrapper.glGetUniformLocation(mProgram, "a");
				state = EglRender.EglShaderState.emShaderOk;
				return true;
			}catch(Exception e){
				e.printStackTrace();
				state = EglRender.EglShaderState.emShaderFailed;
				return false;
			}
		}
		private float[] vdef = new float[16];
		public void drawQuad(int texkey,PointF[] vpos1,PointF[] vstuv,int blendMode,float brightex) {
			GlWrapper.glUseProgram(mProgram);
			GlWrapper.glEnableVertexAttribArray(mPositionHandle);
			vertexBuffer.position(0);
			GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, 
					false, 3 * 4, vertexBuffer); 
			vdef[0] = 1.0f/mRender.getCanvasWidth();
			vdef[1] = 1.0f/mRender.getCanvasHeight();

			GlWrapper.glUniform2fv(m_fkscreen, 1,  vdef,0);
			if (vstuv!=null) {
				for(int i=0;i<4;i++ ) {
					vdef[i*2+0] = vstuv[i].x;
					vdef[i*2+1] = vstuv[i].y;
				}
			}else {
				vdef[0] = 0;
				vdef[1] = 0;
				vdef[2] = 1.0f;
				vdef[3] = 0;
				vdef[4] = 1.0f;
				vdef[5] = 1.0f;
				vdef[6] = 0;
				vdef[7] = 1.0f;
			}

			GlWrapper.glUniform2fv(mUVRectHandle, 4,  vdef,0);


			vpos[0] = vpos1[0].x;
			vpos[1] = vpos1[0].y;
			vpos[2] = vpos1[1].x;
			vpos[3] = vpos1[1].y;
			vpos[4] = vpos1[2].x;
			vpos[5] = vpos1[2].y;
			vpos[6] = vpos1[3].x;
			vpos[7] = vpos1[3].y;
			GlWrapper.glUniform2fv(mVPosRectHandle, 4,  vpos,0);
			GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
			GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D,texkey);
			GlWrapper.glUniform1i(mTexSamplerHandle, 0);


			// The rgb of bright gets the value from g.getBright() and its alpha gets brightex, so
			// the fragment shader scales colour by one value and opacity by the other.
			float bright = g.getBright();
			vdef[2] = bright;
			vdef[1] = bright;		
			vdef[0] = bright;
			vdef[3] = brightex;
			GlWrapper.glUniform4fv(mBrightHandle,1,vdef,0);
			g.getPlayer().getMcvRender().setBrightHandle(mBrightHandle,brightex,-1,blendMode);
			mRender.setBlendMode(blendMode);
			GlWrapper.glDisable(GL10.GL_CULL_FACE);
			GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		}
		
		void release() {
			GlWrapper.glDeleteProgram(mProgram);
		}
	}
}

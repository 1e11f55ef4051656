package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES20;

public class EglShaderDrawArch {	
	/**
	 * Maps a horizontal texture position onto a half circle of radius ru centred at u0: u2 = u0 +
	 * (1 - 2*acos(du/ru)/pi)*ru. du = ru gives u0+ru, du = 0 gives u0, du = ru/2 gives u0+ru/3.
	 * The clamp keeps acos inside its -1..1 domain.
	 */
	private final String fragmentShaderCode =
		"precision mediump float;" + 
		"uniform vec4 vColor;" +
		"varying vec2 v_texCoord;" +
		"uniform sampler2D s_texture;" +
		"uniform vec4 bright;" + //lighting
		"uniform float ru;" +
		"uniform float u0;" +
		"void main() {" +
		"  vec4 color;" +
		"  float u=v_texCoord.x;" +
		"  float v=v_texCoord.y;" +
		"  float du = u-u0;" +
		"  float cos_angle=clamp(du/ru,-1.0,1.0);"+  //cos(angle)
		"  float angle = acos(cos_angle);" + //0 -- pi
		"  float u2=u0+(1.0-2.0*angle/3.1415926)*ru; " + 
		"  color = texture2D( s_texture, vec2(u2,v));" +
		"  gl_FragColor=color;" +
		"  gl_FragColor *= bright;" +
		"}";

	/**
	 * vPosition.z selects one of 16 rects, so at most 16 rects can be addressed per draw. Rects
	 * are x,y,w,h in 0..1 with y growing downward. For example, rt=(0.25,0,0.5,1) with
	 * vPosition.x=1 gives clip x 0.5.
	 */
	private final String VS_Rect =
		"uniform vec4 outrect[16];"+ //16 rect->4*16 or 4x16
		"uniform vec4 suv[16];"+ //uv
		"attribute vec4 vPosition;" +
		"attribute vec2 uv;" +
		"varying vec2 v_texCoord;" +
		"void main() {" +
		"  int idx = int(vPosition.z);"  + 
		"  vec4 rt = outrect[idx];" + 
		"  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;" +
		"  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;" +
		"  gl_Position=vec4(x,y,0.0,1.0);" +
		// uv
		"  vec4 uv2 = suv[idx];" + 
		"  v_texCoord = uv2.xy + uv*uv2.zw;" +
		"}";

	private int mProgram;
	private int mPositionHandle;
	private int mTexSamplerHandle;
	private int mOutRectHandle;//4x16
	private int mBrightHandle;//N->1
	private int mUvHandle;
	private int mUVRectHandle;
	private int handle_ru, handle_u0;//用于圆弧
	EglRender mRender=null;
	EglRender.EglShaderState state=EglRender.EglShaderState.emShaderNull;
	
	public EglShaderDrawArch(EglRender render){
		mRender = render;
	}

	public void initRender(){
		try {
			int fragmentShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER,fragmentShaderCode);
			int vertexShader= EglRender.loadShader(GLES20.GL_VERTEX_SHADER,VS_Rect);
			// create empty OpenGL ES Program
			mProgram = GlWrapper.glCreateProgram();
			// add the vertex shader to program
			GlWrapper.glAttachShader(mProgram, vertexShader);
			// add the fragment shader to program
			GlWrapper.glAttachShader(mProgram, fragmentShader);
			// creates OpenGL ES program executables
			GlWrapper.glLinkProgram(mProgram);
			// get handle to vertex shader's vPosition member
			mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
			mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
			mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
			mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
			mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
			mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
			handle_ru = GlWrapper.glGetUniformLocation(mProgram, "ru");
			handle_u0= GlWrapper.glGetUniformLocation(mProgram, "u0");
			// Set only after every handle lookup succeeds. An exception at any earlier step leaves
			// the state as emShaderFailed.
			state=EglRender.EglShaderState.emShaderOk;
		} catch (Exception e) {
			state=EglRender.EglShaderState.emShaderFailed;
			e.printStackTrace();
		}
	}

	public void release(){
		GlWrapper.glDeleteProgram(mProgram);
	}
	RectF mDest=new RectF();
	RectF mSuv=new RectF();
	private float vdef[]=new float[4];
	public void drawRect(int texid, RectF srcrt, RectF suv,int blendMode, float dx, float rx, int color, float alpha)
	{
		// Add program to OpenGL environment
		GlWrapper.glUseProgram(mProgram);
		// Enable a handle to the triangle vertices
		GlWrapper.glEnableVertexAttribArray(mPositionHandle);
		// vertex position
		GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(),
                         GLES20.GL_FLOAT, false,
                         mRender.getVertexStride(), mRender.getVertexBuffer());	
		// Enable a handle to the texture coord
		GlWrapper.glEnableVertexAttribArray(mUvHandle);
		GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false,  0, mRender.getUvBuffer());
		RectF rc0=srcrt;
		if(rc0==null){
			rc0 = mRender.getFullRect();//目标 矩形
		}
		// A zero-width target would divide by zero when widths are converted to texture units
		// below.
		if(rc0.width()==0) return;
		//取uv
		float u0,ur,v0,vb;
		if(suv!=null){
			u0=suv.left;
			ur=suv.width();
			v0=suv.right;
			vb=suv.bottom;
		}else{
			u0=0.0f;v0=vb=ur=1.0f;
		}
		//圆弧（直线）
		float tmpw=rc0.width();
		float l0=dx-rx;
		float l1=dx+rx;
		float r0=rc0.right;
		float r1=rc0.left;
		float t0=rc0.top;
		float b0=rc0.bottom;
		// Nothing is drawn when the rect lies entirely outside the arc span dx-rx..dx+rx.
		if((r1)>(l1)||(r0)<(l0)) return;
		float tl=u0+(l0-r1)/tmpw*ur;
		float tr=v0+(l1-r0)/tmpw*ur;
		// Converts the radius from screen units to texture units. For example, rx=50, width 200
		// and ur=1 give 0.25.
		float ru=rx/tmpw*ur;//半径->弧度
		float ut=(tl+tr)/2.0f;
		//剪裁
		if(r1>l0){//校正left
			float x=(l1-r1)/rx;
			float rad=(float)Math.cos(x*1.5707963f);
			l0=dx+rx*rad;
			tl=ut+ru*rad;
		}
		// Same correction for the right edge.
		if(r0<l1){//校正right
			float x=(l1-r0)/rx;
			float rad=(float)Math.cos(x*1.5707963f);
			l1=dx+rx*rad;
			tr=ut+ru*rad;
		}
		mDest.set(l0, t0, l1, b0);
		mSuv.set(tl,0.0f,tr,vb);
		// These two uniforms feed the fragment shader's arc mapping.
		GlWrapper.glUniform1f(handle_u0, ut); //半圆弧的底端点
		GlWrapper.glUniform1f(handle_ru, ru); //半圆弧的半径
		int tricount = mRender.refreshOutRectList(mDest,mSuv);//生成vertex/xy buffer->uv/xy outrect
		if (tricount==0) return;
		float[] ort=mRender.getOutRectlist();
		// Each rect is uploaded as one vec4 and drawn as two triangles, hence tricount*6 vertices.
		GlWrapper.glUniform4fv(mOutRectHandle, tricount,ort,0);//VS
		float[] suvlist=mRender.getOutUVList();
		GlWrapper.glUniform4fv(mUVRectHandle, tricount, suvlist, 0);//VS
		// bind input texture			  
		GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);// set the active texture unit to texture unit 0.
		GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texid);// bind the texture to this unit.
		// tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
		GlWrapper.glUniform1i(mTexSamplerHandle, 0);
		g.getPlayer().getMcvRender().setBrightHandle(mBrightHandle, alpha, color, blendMode);
		mRender.setBlendMode(blendMode);
		GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, tricount*6);
	}
}

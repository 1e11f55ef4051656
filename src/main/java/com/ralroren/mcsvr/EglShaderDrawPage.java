/*
 * Draws a textured page as a strip of 32 vertical slices that can be bent into a page curl with
 * OpenGL ES 2.0. initRender needs a current GL context: it builds the shader program, looks up the
 * attribute and uniform locations, and allocates the vertex, UV and normal buffers. drawRect calls
 * refreshPos with the curl amount, which rewrites the CPU-side arrays and copies them into the
 * direct buffers. It then binds those buffers and issues one triangle draw, so the arrays and
 * buffers are shared state rewritten on every draw.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class EglShaderDrawPage {
	
    /**
     * Each slice holds 6 vertices, with 3 floats per vertex for position and normal and 2 for UV;
     * only x and y of positions and only z of normals are ever written, so the other components
     * stay 0.
     */
    private float[] vtxbuf;
    private float[] uvbuf;
    private float[] nmbuf;
    /**
     * vx and vy hold maxcount+1 points along the bent top edge; vn holds +1 where the curve still
     * moves right and -1 where it has folded back.
     */
    private float[] vx;
    private float[] vy;
    private float[] vn;
    /**
     * Direct copies handed to glVertexAttribPointer; each is refilled from its array and rewound
     * to position 0 after every change.
     */
    private FloatBuffer vertexBuffer;
    private FloatBuffer uvBuffer;
    private FloatBuffer normalBuffer;
    
	EglRender mRender = null;
	/**
	 * Becomes emShaderOk once initRender succeeds and emShaderFailed if it throws.
	 */
	EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;
	    
    public EglShaderDrawPage(EglRender render)
    {
    	mRender = render;
    }
    
    /**
     * Number of slices; buffer sizes, step widths and the draw count all derive from it, so a
     * change only takes effect when initBuffer runs again.
     */
    private int maxcount = 32;
    int debug = 0;
    void initBuffer()
    {
        //Flip
        vtxbuf = new float[maxcount*6*3];//vertex xyz
        uvbuf = new float[maxcount*6*2];//uv
        nmbuf = new float[maxcount*6*3];//normal
        vx = new float[maxcount+1];
        vy = new float[maxcount+1];
        vn = new float[maxcount+1];
        float stepx = 0;
        float stepz = 1.0f/maxcount;
        // GL reads client-side arrays from native memory, hence direct buffers in native byte
        // order, at 4 bytes per float.
        ByteBuffer bb = ByteBuffer.allocateDirect(vtxbuf.length*4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        bb = ByteBuffer.allocateDirect(uvbuf.length*4);
        bb.order(ByteOrder.nativeOrder());
        uvBuffer = bb.asFloatBuffer();
        bb = ByteBuffer.allocateDirect(nmbuf.length*4);
        bb.order(ByteOrder.nativeOrder());
        normalBuffer = bb.asFloatBuffer();
        
        for(int i=0;i<maxcount;i++)
        {
        	// Slice i spans the first UV component from i/32 to (i+1)/32 over the full second
        	// range; each slice takes 12 UV floats.
        	putRectUV(uvbuf,i*12,stepx,0,stepx+stepz,1);
        	stepx += stepz;
        }
        
    	uvBuffer.position(0);
    	uvBuffer.put(uvbuf);
    	uvBuffer.position(0);
    	
    	// Also fills positions and normals as a flat page.
    	refreshPos(0);
    }
    
    /**
     * Writes the two triangles of a rectangle as six 2-float pairs, the first component running
     * fv..ev and the second fu..eu, in the same corner order as putRectXY.
     */
    void putRectUV(float buf[],int offs,float fv,float fu,float ev,float eu)
    {
    	buf[offs+0]  = ev;
		buf[offs+1]  = fu;
		
		buf[offs+2]  = fv;
		buf[offs+3]  = fu;
		
		buf[offs+4]  = fv;
		buf[offs+5]  = eu;
		
        buf[offs+6]  = ev;
        buf[offs+7]  = fu;
        
        buf[offs+8]  = fv;
        buf[offs+9]  = eu;
        
        buf[offs+10] = ev;
        buf[offs+11] = eu;
    }

    /**
     * Writes x and y of six vertices at stride 3 and leaves z untouched: triangles
     * (ex,fy),(fx,fy),(fx,ey) and (ex,fy),(fx,ey),(ex,ey).
     */
    void putRectXY(float buf[],int offs,float fx,float fy,float ex,float ey)
    {
    	buf[offs+0]  = ex;
		buf[offs+1]  = fy;
		
		buf[offs+3]  = fx;
		buf[offs+4]  = fy;
		
		buf[offs+6]  = fx;
		buf[offs+7]  = ey;
		
        buf[offs+9] = ex;
        buf[offs+10] = fy;
        
        buf[offs+12] = fx;
        buf[offs+13] = ey;
        
        buf[offs+15] = ex;
        buf[offs+16] = ey;
    }

    /**
     * Same layout as putRectXY for a general quad with corners 1 to 4, written as triangles 2,1,4
     * and 2,4,3.
     */
    void putQuad(float buf[],int offs,float fx1,float fy1,float fx2,float fy2,float fx3,float fy3,float fx4,float fy4)
    {
    	buf[offs+0]  = fx2;
		buf[offs+1]  = fy2;
		
		buf[offs+3]  = fx1;
		buf[offs+4]  = fy1;
		
		buf[offs+6]  = fx4;
		buf[offs+7]  = fy4;
		
        buf[offs+9] = fx2;
        buf[offs+10] = fy2;
        
        buf[offs+12] = fx4;
        buf[offs+13] = fy4;
        
        buf[offs+15] = fx3;
        buf[offs+16] = fy3;
    }

    /**
     * Writes only the z of each vertex normal, in the putQuad corner order 2,1,4,2,4,3, so each
     * normal lands on its matching vertex.
     */
    void putNormal(float buf[],int offs,float vn1,float vn2,float vn3,float vn4)
    {
    	buf[offs+2]  = vn2;
    	buf[offs+5]  = vn1;
    	buf[offs+8]  = vn4;
    	buf[offs+11]  = vn2;
    	buf[offs+14]  = vn4;
    	buf[offs+17] = vn3;
    }
    //pos=[0,1]
    void refreshPos(float pos)
    {
    	// Out-of-range positions are clamped so the curve never overshoots.
    	if(pos<0)
    	{
    		pos = 0;
    	}
    	if(pos>1)
    	{
    		pos = 1;
    	}
    	// Zero means no curl: a flat unit square whose normals face front, so the shader adds no
    	// back tint.
    	if(pos==0)
    	{
            float stepx = 0;
            float stepz = 1.0f/maxcount;
            float uvstepz = 1.0f/maxcount;
            float uvstepx = 0;
            for(int i=0;i<maxcount;i++)
            {
            	putRectUV(uvbuf,i*12,uvstepx,0,uvstepx+uvstepz,1);
            	uvstepx += uvstepz;
            	putRectXY(vtxbuf,i*18,stepx,0,stepx+stepz,1);
            	putNormal(nmbuf,i*18,1,1,1,1);
            	stepx += stepz;
            }
	    	vertexBuffer.position(0);
	    	vertexBuffer.put(vtxbuf);
	    	vertexBuffer.position(0);
	    	normalBuffer.position(0);
	    	normalBuffer.put(nmbuf);
	    	normalBuffer.position(0);        	
	    	uvBuffer.position(0);
	    	uvBuffer.put(uvbuf);
	    	uvBuffer.position(0);
    		return;
    	}
		// quadratic bezier curve: start (Vx1,Vy1), control (Vx5,Vy5), end (Vx2,Vy2)
		float Vy2 = 1-pos*0.5f;
		float Vx2 = -1.85f*pos+1;
		float Vx5 = (Vx2+1)*0.5f;
		float Vy5 = (1-Vy2)*0.7f+Vy2;
		float Vx1 = 0;
		float Vy1 = 1;
	    float stepx = 0;
	    float stepz = 1.0f/maxcount;
	    float uvstepz = 1.0f/maxcount;
        // Samples t = i/maxcount for i from 0 to maxcount, giving maxcount+1 points that bound the
        // maxcount slices.
        for(int i=0;i<=maxcount;i++)
        {    
        	float t = stepx;
        	float t_ = 1-t;
        	vx[i] = (Vx1*t_+t*Vx5)*t_+(Vx5*t_+t*Vx2)*t;
        	vy[i] = t_*(Vy1*t_+t*Vy5)+(Vy5*t_+t*Vy2)*t;
        	if(i==0) {						
        		vn[i] = 1;			
        	}
        	else{
        		// A point whose x is smaller than the previous one faces backward; the fragment
        		// shader turns a negative normal z into the grey back tint.
        		vn[i] = vx[i]>vx[i-1]? 1:-1;
        	}
        	
        	stepx += stepz;
        }
        
        stepx = 0;
        for(int i=0;i<maxcount;i++)
        {
        	float sx1 = vx[i];
        	float ex1 = vx[i+1];
        	// Where the curve runs forward the texture coordinate follows the bent x, so the front
        	// keeps texels at their screen x; backward points fall back to the even step of the
        	// flat page.
        	if(vn[i]<0)
        		sx1 = stepx;
        	if(vn[i+1]<0)
        		ex1 = stepx+uvstepz;
        		
        	putRectUV(uvbuf,i*12,sx1,0,ex1,1);
        	stepx += uvstepz;
        }

        for(int i=0;i<maxcount;i++)
        {
        	float sx1 = vx[i];
        	float sy1 = vy[i];
        	float ex1 = vx[i+1];
        	float ey1 = vy[i+1];
        	float sx2 = vx[i];
        	// Each slice hangs one unit below its curve point, so the bottom edge is the same
        	// curve shifted down by 1.
        	float sy2 = vy[i]-1;
        	float ex2 = vx[i+1];
        	float ey2 = vy[i+1]-1;
        	
        	// Corners are passed as bottom-start, bottom-end, top-end, top-start.
        	putQuad(vtxbuf,i*18,sx2,sy2,ex2,ey2,ex1,ey1,sx1,sy1);
        	putNormal(nmbuf,i*18,vn[i],vn[i+1],vn[i+1],vn[i]);
        }
        
    	// Rewinding after put matters because glVertexAttribPointer reads from the buffer's
    	// current position.
    	vertexBuffer.position(0);
    	vertexBuffer.put(vtxbuf);
    	vertexBuffer.position(0);
    	normalBuffer.position(0);
    	normalBuffer.put(nmbuf);
    	normalBuffer.position(0);        	
    	uvBuffer.position(0);
    	uvBuffer.put(uvbuf);
    	uvBuffer.position(0);
    }
    
    private int mProgram;
    private int mPositionHandle;
    private int mUvHandle;
    private int mNormalHandle;
    private int mTexSamplerHandle;
    
    private int mOutRectHandle;
    private int mUVRectHandle;
    private int mBrightHandle;
    
    /**
     * Maps page coordinates in [0,1] into outrect, given as canvas fractions, and then to clip
     * space, flipping y so 0 is the top; texture coordinates are mapped into the suv
     * sub-rectangle.
     */
    private final String VS_Rect =
            "uniform vec4 outrect;" +	//x,y,w,h
                                                                        
            "uniform vec4 suv;" +	//x,y,w,h
            
            "attribute vec4 vPosition;" +
            "attribute vec2 uv;" +
            "attribute vec3 vNormal;" +
            "varying vec2 v_texCoord;" +
            "varying vec2 uv0;" +
            "uniform vec4 auv;" +
            "varying float backWeight;" +
            "void main() {" +
            "  gl_Position = vPosition;" +
            "  gl_Position.x = (outrect.x + vPosition.x*outrect.z)*2.0-1.0;" +
            "  gl_Position.y = 1.0-(outrect.y + vPosition.y*outrect.w)*2.0;" +
            "  v_texCoord = suv.xy+uv*suv.zw;" +
            "  uv0 = auv.xy+uv*auv.zw;" +
            "  backWeight = clamp(-vNormal.z,0.0,1.0);" +
           "}";

    /**
     * Mixes each texel 75% toward grey by backWeight, so only back-facing slices are tinted, then
     * scales rgb by bright.
     */
    private final String fragmentShaderCode =
            "precision mediump float;" +
            "uniform vec4 vColor;" +
            "varying vec2 v_texCoord;" +
            "varying float backWeight;" +
            "uniform sampler2D s_texture;" +
            "uniform float bright;" +
            "void main() {" +
            " vec4 color;" +
            "  color = texture2D( s_texture, v_texCoord );" +
            "  vec4 backcolor = mix(color,vec4(0.7,0.7,0.7,color.a),0.75);" +
            " color=mix(color,backcolor,backWeight);" +
            " gl_FragColor = color;" +
            "  gl_FragColor.rgb *= bright;" +
           "}";

    public void initRender() {
    	try{
            // Each shader is compiled with the type matching its source; deleting both after
            // linking leaves the linked program usable.
            int vertexShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER,fragmentShaderCode);
            int fragmentShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);
            
            // create empty OpenGL ES Program
            mProgram = GlWrapper.glCreateProgram();

            // add the vertex shader to program
            GlWrapper.glAttachShader(mProgram, fragmentShader);

            // add the fragment shader to program
            GlWrapper.glAttachShader(mProgram, vertexShader);

            //programId解析连接后最终代码并link成GLprogram
            GlWrapper.glLinkProgram(mProgram);
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);

            //使用一个int型值来object(ID)引用每一个属性
            mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
            mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
            mNormalHandle = GlWrapper.glGetAttribLocation(mProgram, "vNormal");
            mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
            mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
            mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
            mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
            
            initBuffer();
            
            state = EglRender.EglShaderState.emShaderOk;
    	}catch(Exception e){
    		state = EglRender.EglShaderState.emShaderFailed;
    		e.printStackTrace();
    	}
    }
    
    public void release()
    {
        GlWrapper.glDeleteProgram(mProgram);
    }
    
    private float[] vdef = new float[4];
    /**
     * Geometry is recomputed from pos on every call. outrect is in canvas pixels, with null
     * meaning the full rect; uvrect is in texture fractions, with null meaning the whole texture.
     */
    public void drawRect(int texHandle,RectF outrect,RectF uvrect,int blendMode,float pos) 
    {
    	refreshPos(pos);
        GlWrapper.glUseProgram(mProgram);

        GlWrapper.glEnableVertexAttribArray(mPositionHandle);
        // A stride of 12 bytes is three tightly packed floats.
        GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);

        GlWrapper.glEnableVertexAttribArray(mUvHandle);
        GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false, 0, uvBuffer);

        GlWrapper.glEnableVertexAttribArray(mNormalHandle);
        GlWrapper.glVertexAttribPointer(mNormalHandle, 3, GLES20.GL_FLOAT, false, 12, normalBuffer);
        if(outrect==null)
        {
        	outrect = mRender.getFullRect();
        }
        // Example: outrect left 100 on a 400-wide canvas gives 0.25, and the vertex shader then
        // maps page x 0 to clip x -0.5.
        vdef[0] = outrect.left/mRender.getCanvasWidth();
        vdef[1] = outrect.top/mRender.getCanvasHeight();
        vdef[2] = outrect.width()/mRender.getCanvasWidth();
        vdef[3] = outrect.height()/mRender.getCanvasHeight();
        GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef, 0);
        if(uvrect!=null)
        {
        	vdef[0] = uvrect.left;
        	vdef[1] = uvrect.top;
        	vdef[2] = uvrect.width();
        	vdef[3] = uvrect.height();
        }
        else
        {
        	vdef[0] = 0;
        	vdef[1] = 0;
        	vdef[2] = 1;
        	vdef[3] = 1;
        }
        GlWrapper.glUniform4fv(mUVRectHandle, 1, vdef, 0);
        // Six vertices per slice, 192 for 32 slices.
        int NumIndex = maxcount*2*3;

        //纹理的激活单位
        //激活第一个纹理单元
        GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
        //绑定纹理
        GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texHandle);
        //把第一个纹理单元绑定到0号采样器
        GlWrapper.glUniform1i(mTexSamplerHandle, 0);
        
        GlWrapper.glUniform1f(mBrightHandle, g.getBright());
        
        // Blending is set just before the draw so it applies to this page's triangles.
        mRender.setBlendMode(blendMode);

        GlWrapper.glDrawArrays(
            GLES20.GL_TRIANGLES, 0, NumIndex);
    }
}

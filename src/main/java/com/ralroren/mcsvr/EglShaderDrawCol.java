/*
 * Draws a texture as a row of narrow columns, each sampling its own slice of texture coordinates
 * that advances by a fixed step, plus a per-draw offset. setParams may adjust the strip count and
 * step before initRender. initRender links the program, looks up its handles and calls initBuffer,
 * which fills direct, native-order vertex and uv buffers once. drawRect binds those buffers,
 * uploads the target rect, uv rect, texture unit 0, brightness and offset, and draws all strips.
 * drawRect draws maxcount strips from buffers that were sized from maxcount, so the value must
 * stay as it was when initBuffer ran.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class EglShaderDrawCol
{
	private int mProgram;
	private int mPositionHandle;
	private int mUvHandle;
	private int mDuvHandle;
	private int mOutRectHandle;
	private int mUVRectHandle;
	private int mTexSamplerHandle;
	private int mBrightHandle;
    private FloatBuffer vertexBuffer; 
    private FloatBuffer uvBuffer; 

    EglRender mRender = null;
    EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;
	/**
	 * The shader swaps axes: screen x comes from vPosition.y and screen y from vPosition.x, so
	 * strips stacked along y in the buffer land side by side across the screen. The uv pair is
	 * swapped too, giving texture s = suv.x + uv.y*suv.w + duv.x and t = suv.y + uv.x*suv.z.
	 */
	private  final String VS_Rect ="uniform vec4 outrect;uniform vec4 suv;attribute vec4 vPosition;attribute vec2 uv;varying vec2 v_texCoord;varying vec2 uv0;uniform vec2 duv;void main() {  gl_Position = vPosition;  gl_Position.x = (outrect.x + vPosition.y*outrect.z)*2.0-1.0;  gl_Position.y = 1.0-(outrect.y + vPosition.x*outrect.w)*2.0;  vec2 uv1 = vec2(uv.y,uv.x);  v_texCoord = suv.xy+uv1*suv.wz;  v_texCoord += duv;}";
	private final String fragmentShaderCode = "precision mediump float;uniform vec4 vColor;varying vec2 v_texCoord;uniform sampler2D s_texture;uniform float bright;void main() { vec4 color;  color = texture2D( s_texture, v_texCoord ); gl_FragColor = color;  gl_FragColor.rgb *= bright;}";
    private int maxcount = 24;
    private float vtxbuf[];
    private float uvbuf[];
	private float uw = 1.0f/480.0f;
	private float stepu = 0.05f;
	private float colheight = 128;
	private float colwidth = 1;
    private float vdef[] = new float[4];
    int debug = 0;

	public EglShaderDrawCol(EglRender _render)
	{
		mRender = _render;
	}

    /**
     * This takes effect only when called before initRender, because initBuffer reads maxcount and
     * stepu at that point to size and fill the buffers.
     */
    void setParams(int _maxcount,float _uw, float _stepu, float _colwidth, float _colheight)
    {
        maxcount = _maxcount;

        uw = _uw;
        stepu = _stepu;
        colheight = _colheight;
		colwidth = _colwidth;
    }

	private float[] vx;
	private float[] vy;
    void initBuffer()  
    {   
		int m = maxcount;
        // Each strip is two triangles of six vertices, which is 18 floats of xyz and 12 floats of
        // uv. The buffers are direct because GL reads the attribute data from native memory at
        // draw time.
        vtxbuf = new float[m*3*6];
        uvbuf = new float[m*2*6];
        vx = new float[m+1];
        vy = new float[m+1];
        ByteBuffer bb =  ByteBuffer.allocateDirect(vtxbuf.length * 4); 
 		bb.order(ByteOrder.nativeOrder());  
        vertexBuffer =bb.asFloatBuffer();    
        bb =  ByteBuffer.allocateDirect(uvbuf.length * 4); 
        bb.order(ByteOrder.nativeOrder());  
        uvBuffer = bb.asFloatBuffer();   

        {
            // columns are stacked along y, each spanning the full width
            float beginx = 0;
            float beginy = 0;
            float u = 0;
            for(int x=0;x<m;x++)
            {
                int ofs = x*18;
                float endx = beginx+1;
                // With m = 24 and stepu 0.05, strip 3 spans y from 0.125 to about 0.1667 and u
                // from 0.15 to 0.2. The last strip ends at y 1 and u 1.2, so u runs past 1
                // whenever m*stepu exceeds 1.
                float endy = beginy+1.0f/m;
                putRectXY(vtxbuf,ofs,beginx,beginy,endx,endy);
                beginy = endy;

                ofs = x*12;
                // The corners are passed so that putRectUV emits (u,1),(u,0),(u+stepu,0) and then
                // (u,1),(u+stepu,0),(u+stepu,1). Matched against putRectXY's vertex order, the
                // first uv component follows the strip's y extent and the second follows x.
                putRectUV(uvbuf,ofs,u,0,u,1,u+stepu,1,u+stepu,0);
                u+=stepu;
            }
        }

        ((Buffer) vertexBuffer).position(0);
        vertexBuffer.put(vtxbuf);
        ((Buffer) vertexBuffer).position(0);
        ((Buffer) uvBuffer).position(0);
        uvBuffer.put(uvbuf);
        ((Buffer) uvBuffer).position(0);

    } 
    // vertices have three components; z is left untouched
    void putRectXY(float[] buf,int ofs,float x0,float y0,float x1,float y1)
    {
        // Emits the triangles (x1,y0),(x0,y0),(x0,y1) and (x1,y0),(x0,y1),(x1,y1). Each skipped z
        // slot keeps the 0 it got when the array was created.
        buf[ofs++] = x1; buf[ofs++]=y0; ofs++;
        buf[ofs++] = x0; buf[ofs++]=y0; ofs++;
        buf[ofs++] = x0; buf[ofs++]=y1; ofs++;
        buf[ofs++] = x1; buf[ofs++]=y0; ofs++;
        buf[ofs++] = x0; buf[ofs++]=y1; ofs++;
        buf[ofs++] = x1; buf[ofs++]=y1; 

    }
    void putRectUV(float[] buf,int ofs,float u0,float v0,float u1,float v1)
    {
        // Uses the same corner order as putRectXY, so on every vertex u pairs with x and v pairs
        // with y.
        buf[ofs++] = u1; buf[ofs++]=v0;
        buf[ofs++] = u0; buf[ofs++]=v0;
        buf[ofs++] = u0; buf[ofs++]=v1;
        buf[ofs++] = u1; buf[ofs++]=v0;
        buf[ofs++] = u0; buf[ofs++]=v1;
        buf[ofs++] = u1; buf[ofs++]=v1; 
    }
    void putRectUV(float[] buf,int ofs,float x0,float y0,float x1,float y1,float x2,float y2,float x3,float y3)
    {
        // Corners 0 to 3 go around the quad, and the triangles use corners 1,0,3 and 1,3,2,
        // splitting the quad along the diagonal from corner 1 to corner 3.
        buf[ofs++] = x1; buf[ofs++]=y1;
        buf[ofs++] = x0; buf[ofs++]=y0;
        buf[ofs++] = x3; buf[ofs++]=y3;
        buf[ofs++] = x1; buf[ofs++]=y1;
        buf[ofs++] = x3; buf[ofs++]=y3;
        buf[ofs++] = x2; buf[ofs++]=y2; 
    }

    public void initRender() 
    { 
        try
        { 
            int vertexShader;
            int fragmentShader;

            fragmentShader =  EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER , 
											fragmentShaderCode);
            vertexShader =  EglRender.loadShader(GLES20.GL_VERTEX_SHADER , VS_Rect); 

            mProgram =  GlWrapper.glCreateProgram();             // create empty OpenGL ES Program
            GlWrapper.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
            GlWrapper.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
            GlWrapper.glLinkProgram(mProgram);                 // creates OpenGL ES program executables
            // The linked program stays usable after its shader objects are deleted, and GL frees
            // them once the program is deleted in release.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);


            mPositionHandle =  GlWrapper.glGetAttribLocation(mProgram, "vPosition");
            mUvHandle =  GlWrapper.glGetAttribLocation(mProgram, "uv");
            mTexSamplerHandle =  GlWrapper.glGetUniformLocation(mProgram, "s_texture");
            mOutRectHandle =  GlWrapper.glGetUniformLocation(mProgram, "outrect");
            mUVRectHandle =  GlWrapper.glGetUniformLocation(mProgram, "suv"); 
            mBrightHandle =  GlWrapper.glGetUniformLocation(mProgram, "bright");
            mDuvHandle =  GlWrapper.glGetUniformLocation(mProgram, "duv"); 

            // initBuffer runs inside the try, so an exception while building the buffers also
            // marks the shader failed.
            initBuffer();
            state = EglRender.EglShaderState.emShaderOk;
        }
        catch(Exception e)
        {
            state = EglRender.EglShaderState.emShaderFailed; 
			e.printStackTrace();
        }
    }
    public void release()
    { 
        GlWrapper.glDeleteProgram(mProgram);
    } 
	public void drawRect(int _videoTex,RectF _canvas,RectF _uvrect,int _mode,float _offsetu)
	{
        GlWrapper.glUseProgram(mProgram);
        GlWrapper.glEnableVertexAttribArray(mPositionHandle);
        // The 12-byte stride matches the three floats per vertex written by putRectXY, while the
        // uv stride of 0 means tightly packed pairs.
        GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 3*4, vertexBuffer);

        GlWrapper.glEnableVertexAttribArray(mUvHandle);
        GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false, 0, uvBuffer);

        if(_canvas==null)
            _canvas = mRender.getFullRect();

        // The target rect is converted to canvas fractions; a null canvas covers the full rect.
        vdef[0] = _canvas.left / mRender.getCanvasWidth();
        vdef[1] = _canvas.top / mRender.getCanvasHeight();
        vdef[2] = _canvas.width() / mRender.getCanvasWidth();
        vdef[3] = _canvas.height() / mRender.getCanvasHeight();

        GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef, 0);
        if(_uvrect!=null)
        {
            vdef[0] = _uvrect.left;
            vdef[1] = _uvrect.top;
            vdef[2] = _uvrect.width();
            vdef[3] = _uvrect.height();
        }
        else
        {
            // A null uv rect uses the whole texture range from 0 to 1.
            vdef[0] = vdef[1] = 0; vdef[2] = 1; vdef[3] = 1;
        }

        GlWrapper.glUniform4fv(mUVRectHandle, 1, vdef, 0);

        int N = maxcount;

        GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
        GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, _videoTex);
        GlWrapper.glUniform1i(mTexSamplerHandle, 0);
        GlWrapper.glUniform1f(mBrightHandle, g.getBright());
        // _offsetu shifts texture s by the same amount for every strip.
        GlWrapper.glUniform2f(mDuvHandle, _offsetu,0);

        mRender.setBlendMode(_mode); 
        // Draws maxcount*6 vertices, which is 144 with the default of 24.
        GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, N * 6); 
	}

}

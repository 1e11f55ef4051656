/*
 * Fills an arbitrary four-corner quad with one solid color. initRender builds the same six-index
 * vertex buffer as the blur shader, compiles a position-only vertex shader and a flat-color
 * fragment shader, and caches their locations. drawQuad then uploads the canvas scale, the
 * corners, the brightness and the color, and draws two triangles. Drawing relies on the EglRender
 * for shader loading, canvas size and blend state.
 */
package com.ralroren.mcsvr;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Fills a quad with any four corners with one color. No texture is sampled.
 */
public class EglShaderDrawQuadColor {
    EglRender mRender = null;
    private int mProgram;
    private  int mPositionHandle;
    private  int mUvHandle;
    private int mColor;
    private int mTexSamplerHandle;
    private int mOutRectHandle;
    private int mUVRectHandle;
    private int mVPosRectHandle;
    private  int mBrightHandle;

    /**
     * Six vertices of three floats each. Each x is a corner index, giving the triangles
     * p[1],p[0],p[3] and p[1],p[3],p[2].
     */
    float[] VERTEX = {
            1.0f, 0.0f, 0.0f, 0,0,0,
            3.0f, 0.0f, 0.0f , 1,0,1,
            3.0f, 0.0f, 1.0f, 2,0,1};

    private FloatBuffer vertexBuffer;
    /**
     * Converts corner pixels to clip space using 1/width and 1/height from outrect.zw, flipping y
     * so that row 0 is the top.
     */
    private final String VS_Rect =
            "uniform vec4 outrect;" +
            "uniform vec4 suv;"+
            "uniform vec2 p[4];"+
            "attribute vec4 vPosition;" +
            "attribute vec2 uv;"+
            "void main() {" +
            "  int idx = int(vPosition.x+0.1);"+
            "  vec2 t = p[idx].xy;"+
            "  t.x = (t.x*outrect.z)*2.0-1.0;" +
            "  t.y = 1.0-(t.y*outrect.w)*2.0;" +
            " gl_Position="+
            "vec4(t.x,t.y,0.0," + "1.0);"+
            "}";

    /**
     * bright scales only rgb, so the color's alpha, and with it the blend choice in drawQuad, does
     * not depend on brightness.
     */
    private final String fragmentShaderCode =
            "precision mediump float;" +
            "uniform vec4 vColor;" +
            "uniform sampler2D s_texture;"+
            "uniform float bright;" +
            "void main() {" +
             "  gl_FragColor = vColor;" +
                    "  gl_FragColor.rgb *= bright;"+
                    "}";
    private float[] vdef = new float[4];
    public EglShaderDrawQuadColor(EglRender render){
        mRender = render;
    }

    private float[] vpos = new float[4*4];
    /**
     * There is no try/catch here, so an exception from loadShader or any GL wrapper call
     * propagates to the caller.
     */
    public void initRender(){
         // The vertex buffer.
            ByteBuffer bb = ByteBuffer.allocateDirect(VERTEX.length * 4);
            bb.order(ByteOrder.nativeOrder());
            vertexBuffer = bb.asFloatBuffer().put(VERTEX);
            vertexBuffer.position(0);

            int fragmentShader = mRender.loadShader(GLES20.GL_FRAGMENT_SHADER,
                    fragmentShaderCode);
            int vertexShader = mRender.loadShader(GLES20.GL_VERTEX_SHADER,
                    VS_Rect);

            mProgram = GlWrapper.glCreateProgram();
            GlWrapper.glAttachShader(mProgram, vertexShader);
            GlWrapper.glAttachShader(mProgram, fragmentShader);
            GlWrapper.glLinkProgram(mProgram);
            mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
            mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
            mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram,"s_texture" );
            mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram,"outrect");
            mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram,"suv");
            mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram,"p");
            mBrightHandle = GlWrapper.glGetUniformLocation(mProgram,"bright");
              mColor = GlWrapper.glGetUniformLocation(mProgram, "vColor");
    }
    public void release(){
        vertexBuffer = null;
        GlWrapper.glDeleteProgram(mProgram);
    }


    /**
     * color is a packed int that EglRender.getColor4 expands into four floats; p needs four
     * corners in canvas pixels.
     */
    public void drawQuad(int color,PointF[] p) {
        GlWrapper.glUseProgram(mProgram);
        // Prepare the triangle coordinate data
        GlWrapper.glEnableVertexAttribArray(mPositionHandle);
         vertexBuffer.position(0);
        GlWrapper.glVertexAttribPointer(mPositionHandle, 3,
                GLES20.GL_FLOAT, false,
                3*4, vertexBuffer);

        // Uploaded before getColor4 reuses vdef for the color; reversing these steps would send
        // the color as the canvas scale.
        vdef[0]=0;
        vdef[1]=0;
        vdef[2]=1.0f/mRender.getCanvasWidth();
        vdef[3]=1.0f/mRender.getCanvasHeight();
        GlWrapper.glUniform4fv(mOutRectHandle,1, vdef,0);

        vpos[0]=p[0].x; vpos[1]=p[0].y;
        vpos[2]=p[1].x; vpos[3]=p[1].y;
        vpos[4]=p[2].x; vpos[5]=p[2].y;
        vpos[6]=p[3].x; vpos[7]=p[3].y;
        GlWrapper.glUniform2fv(mVPosRectHandle,4, vpos,0);

        GlWrapper.glUniform1f(mBrightHandle,g.getBright());

        EglRender.getColor4(color,vdef);

        // fully transparent: nothing to draw
        if(vdef[3]==0)
            return;

        // vdef[3] is treated as alpha on a 0..1 scale. Any value below 1, such as 0.5, selects
        // blend mode 3, and full opacity selects mode 0.
        if(vdef[3]<1.0f)
            mRender.setBlendMode(3);
        else
            mRender.setBlendMode(0);
        GlWrapper.glUniform4fv(mColor, 1, vdef, 0);

        // Six vertices: the two triangles of the quad.
        GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 1*2*3);


    }


}

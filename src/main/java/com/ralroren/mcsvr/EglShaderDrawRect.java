/*
 * Draws a texture into one or more axis-aligned rectangles in a single draw call. drawRect has
 * mRender turn the target rectangle r (or the full canvas) and the source rectangle suv into
 * countAll rectangle pairs, uploads them as the outrect and suv uniform arrays, and draws six
 * vertices per pair. The vertex and uv buffers are shared ones owned by EglRender, so this class
 * holds only the program and its locations. initRender must run before drawRect.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES20;

public class EglShaderDrawRect {
    EglRender mRender = null;
    private int mProgram;
    private  int mPositionHandle;
    private  int mUvHandle;
    private int mTexSamplerHandle;
    private int mOutRectHandle;
    private int mUVRectHandle;
    private  int mBrightHandle;


    /**
     * vPosition.xy is a unit-square corner scaled into rectangle idx, whose values are fractions
     * of the viewport. For example, rt.x of 0.25 with rt.z of 0.5 spans 0.25 to 0.75, which is
     * -0.5 to 0.5 in clip space, with y flipped so that 0 is the top. The arrays hold 16 entries,
     * and uv is mapped the same way into suv[idx].
     */
    private final String VS_Rect =
            "uniform vec4 outrect[16];" +
            "uniform vec4 suv[16];"+
            "attribute vec4 vPosition;" +
            "attribute vec2 uv;"+
            "varying vec2 v_texCoord;"+
                    "void main() {" +
                    "  int idx = int(vPosition.z);"+
                    "  vec4 rt = outrect[idx];" +
                    "  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;" +
                    "  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;" +
                    "  gl_Position=vec4(x,y,0.0,1.0);" +
                    "  vec4 uv2 = suv[idx];" +
                    "  v_texCoord = uv2.xy + uv*uv2.zw;" +
                    "}";

    /**
     * A plain texture lookup, multiplied component-wise by the vec4 bright uniform that
     * setBrightHandle fills.
     */
    private final String fragmentShaderCode =
            "precision mediump float;" +
                    "uniform vec4 vColor;" +
                    "varying vec2 v_texCoord;"+
                    "uniform sampler2D s_texture;"+
                    "uniform vec4 bright;" +
                    "void main() {" +
                    "  vec4 color = texture2D( s_texture, v_texCoord );" +
                    "  gl_FragColor = color;" +
                    "  gl_FragColor *= bright;"+
                    "}";
    private float[] vdef = new float[4];
    public EglShaderDrawRect(EglRender render){
        mRender = render;
    }

    /**
     * No vertex buffer is created here because drawRect reads EglRender's. The shaders are only
     * flagged for deletion, and GL keeps them while they are attached to the program.
     */
    public void initRender(){
             int fragmentShader = mRender.loadShader(GLES20.GL_FRAGMENT_SHADER,
                    fragmentShaderCode);
            int vertexShader = mRender.loadShader(GLES20.GL_VERTEX_SHADER,
                    VS_Rect);

            mProgram = GlWrapper.glCreateProgram();
            GlWrapper.glAttachShader(mProgram, vertexShader);
            GlWrapper.glAttachShader(mProgram, fragmentShader);
            GlWrapper.glLinkProgram(mProgram);
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
            mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
            mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram,"s_texture" );
            mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram,"outrect");
            mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram,"suv");
            mBrightHandle = GlWrapper.glGetUniformLocation(mProgram,"bright");
    }
    public void release(){
        GlWrapper.glDeleteProgram(mProgram);
    }

    public void drawRect(int mTexture,
                         RectF r,
                         RectF suv,int blendMode, float bright,int color)
    {
        // A brightness of 0 returns before any GL call, leaving the program and blend state
        // untouched.
        if(bright==0)
            return;
        GlWrapper.glUseProgram(mProgram);
        // Prepare the triangle coordinate data
        GlWrapper.glEnableVertexAttribArray(mPositionHandle);
        GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(),
                GLES20.GL_FLOAT, false,
                mRender.getVertexStride() , mRender.getVertexBuffer());

        // glGetAttribLocation returns -1 when the linked program has no active uv attribute, and
        // -1 must not be passed to the enable and pointer calls.
        if(mUvHandle>=0) {
            GlWrapper.glEnableVertexAttribArray(mUvHandle);
            GlWrapper.glVertexAttribPointer(mUvHandle,
                    2, GLES20.GL_FLOAT, false,
                    0, mRender.getUvBuffer());
        }

        RectF mRect;
        if(r!=null)
            mRect=r;
        else mRect = mRender.getFullRect();
        // countAll serves both as the uniform array count and as the number of quads; 0 means
        // there is nothing to draw.
        int countAll=mRender.refreshOutRectList(mRect,suv);
        if(countAll==0)
            return;
        float[] outRect = mRender.getOutRectlist();
        GlWrapper.glUniform4fv(mOutRectHandle, countAll, outRect,0);

        float[] outUV = mRender.getOutUVList();
        GlWrapper.glUniform4fv(mUVRectHandle, countAll, outUV,0);


        // Draw square
        GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
        GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        // Set texcs sampler
        GlWrapper.glUniform1i(mTexSamplerHandle, 0);  //0,1,2,....  GL_TEXTURE0 + i
        mRender.setBrightHandle(mBrightHandle,bright,color,blendMode);


        mRender.setBlendMode(blendMode);

        // Six vertices per rectangle pair; the shader matches each vertex to its pair through the
        // z index in EglRender's vertex buffer.
        GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, countAll*2*3);

        // restore the default blend state after blend mode 7
        if(blendMode== 7) {
            GLES20.glBlendEquationSeparate(GLES20.GL_FUNC_ADD,GLES20.GL_FUNC_ADD);
            // 1 and 0 are GL_ONE and GL_ZERO, so the source color and alpha replace the
            // destination.
            GLES20.glBlendFuncSeparate(1,0,1,0);
        }
    }

}

/*
 * Draws an external (OES) video texture into one or more canvas rectangles, taking each pixel's
 * alpha from its red channel. initRender must run first, with a GL context current. drawVideoTex
 * binds mRender's shared vertex and UV buffers, has mRender build the per-rectangle position and
 * texture-coordinate lists, uploads them as uniform arrays and draws six vertices per rectangle.
 * release deletes the program.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES31;

public class EglShaderDrawVideoAlphaMsk {

    /**
     * Supplies the vertex and UV buffers, the rectangle lists, canvas size and GL blending used by
     * drawVideoTex.
     */
    EglRender mRender=null;
    private int mProgram;
    private int mBrightHandle;
    private int mUVmode1Handle;
    private int mUVmode2Handle;
    private int mPositionHandle;
    private int mUvHandle;
    private int mOutRectHandle;
    private int mUVRectHandle;
    private int mTexSamplerHandle;
    /**
     * vPosition.z picks an entry in outrect and suv, which hold 16 each. Each rt is an offset (xy)
     * plus a scale (zw) in 0..1 units, mapped to clip space with y flipped. For example,
     * rt=(0.25,0,0.5,1) with vPosition.x=1 gives x=(0.25+0.5)*2-1=0.5. Texture coordinates take
     * the same offset-plus-scale from suv.
     */
    private final String vertexShaderCode =
            "uniform vec4 outrect[16];" +
                    "uniform vec4 suv[16];" +
                    "attribute vec4 vPosition;" +
                    "attribute vec2 uv;" +
                    "varying vec2 v_texCoord;" +
                    "void main() {" +
                    "  int idx = int(vPosition.z);" +
                    "  vec4 rt = outrect[idx];" +
                    "  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;" +
                    "  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;" +
                    "  gl_Position=vec4(x,y,0.0,1.0);" +
                    "  vec4 uv2 = suv[idx];" +
                    "  v_texCoord = uv2.xy + uv*uv2.zw;" +
                    "}";
    /**
     * Alpha is red times 1.1, and then all four channels are multiplied by bright; red 0.5 gives
     * alpha 0.55 before bright.
     */
    private String PS_VideoShader=
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 v_texCoord;\n" +
                    "uniform samplerExternalOES svideotex;\n" +
                    "uniform vec4 bright;" +
                    "void main() {\n" +
                    "    vec2 uv = v_texCoord;" +
                    "    vec3 centralColor = texture2D(svideotex, uv).rgb;\n" +
                    "    gl_FragColor = vec4(centralColor,1);\n"+
                    "   gl_FragColor.a = gl_FragColor.r*1.1;" +
                    "   gl_FragColor *= bright;" +
                    "}";

    public EglShaderDrawVideoAlphaMsk(EglRender p){ mRender=p; }
    public void initRender() {
        int vertexShader = EglRender.loadShader(GLES31.GL_VERTEX_SHADER,vertexShaderCode);
        int fragmentShader = EglRender.loadShader(GLES31.GL_FRAGMENT_SHADER,PS_VideoShader);
        mProgram = GlWrapper.glCreateProgram();
        GlWrapper.glAttachShader(mProgram,vertexShader);
        GlWrapper.glAttachShader(mProgram,fragmentShader);
        GlWrapper.glLinkProgram(mProgram);
        // Locations are looked up once here, and drawVideoTex uses them unchecked, so it must not
        // run before initRender.
        mPositionHandle = GlWrapper.glGetAttribLocation(mProgram,"vPosition");
        mUvHandle = GlWrapper.glGetAttribLocation(mProgram,"uv");
        mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram,"outrect");
        mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram,"suv");
        mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram,"svideotex");
        mBrightHandle = GlWrapper.glGetUniformLocation(mProgram,"bright");
    }

    public void release(){
        GlWrapper.glDeleteProgram(mProgram);
    }
    private float[] vdef=new float[4];


    // 通过aplha-mask方式实现
    public void drawVideoTex(int videoTexture, RectF outrect, RectF outuv, int blendMode, int color) {
        GlWrapper.glUseProgram(mProgram);
        GlWrapper.glEnableVertexAttribArray(mPositionHandle);
        // The shader reads z as the rectangle index, so the vertex size from mRender must be at
        // least three; otherwise z reads as 0 and every vertex uses rectangle 0.
        GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(), GLES31.GL_FLOAT, false,	mRender.getVertexStride(), mRender.getVertexBuffer());
        GlWrapper.glEnableVertexAttribArray(mUvHandle);
        // UVs are two tightly packed floats (stride 0).
        GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES31.GL_FLOAT, false, 0, mRender.getUvBuffer());

        // A null outrect stands for the whole canvas, in the canvas size reported by mRender.
        if (outrect==null) outrect = new RectF(0,0,mRender.getCanvasWidth(),mRender.getCanvasHeight());
        // Fills mRender's rect and UV lists from outrect and outuv and returns the entry count;
        // zero skips the draw with the program still bound.
        int rectNum = mRender.refreshOutRectList(outrect,outuv);
        if (rectNum==0) return;
        GlWrapper.glUniform4fv(mOutRectHandle, rectNum,mRender.getOutRectlist(),0);
        float[] wleft = mRender.getOutUVList();
        GlWrapper.glUniform4fv(mUVRectHandle, rectNum,wleft,0);
        // The video is bound on unit 0 as an external texture, matching the sampler value 0 set
        // below.
        GlWrapper.glActiveTexture(GLES31.GL_TEXTURE0+0);
        GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture);
        GlWrapper.glUniform1i(mTexSamplerHandle, 0);

        // Hands over the bright uniform's location with factor 1, color and blendMode; the same
        // blendMode then sets GL blending.
        g.getPlayer().getMcvRender().setBrightHandle(mBrightHandle,1f,color,blendMode);
        mRender.setBlendMode(blendMode);
        // Two triangles, that is six vertices, per rectangle, from the start of the shared buffer.
        GlWrapper.glDrawArrays(GLES31.GL_TRIANGLES,0,rectNum*6);
    }
}

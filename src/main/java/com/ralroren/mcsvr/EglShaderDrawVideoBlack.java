/*
 * Draws an external video texture into canvas rectangles, with dark areas transparent and bright
 * areas opaque. It uses the same per-rectangle vertex shader and mRender geometry as the other
 * video drawers. initRender compiles the program, records success or failure in state and returns
 * it. drawVideoTex uploads the rectangle lists, binds the texture and draws with blend mode 3.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES31;

public class EglShaderDrawVideoBlack {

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
     * Starts as emShaderNull; initRender sets it to emShaderOk or emShaderFailed.
     */
    EglRender.EglShaderState state=EglRender.EglShaderState.emShaderNull;

    /**
     * vPosition.z indexes outrect and suv, each holding up to 16 offset-and-scale rectangles in
     * 0..1 units, mapped to clip space with y flipped.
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
     * After scaling rgb by 1.1, a = 1 minus the channel sum, clamped to 0..1, then 1-a², doubled.
     * Black gives a=1, then 0: alpha 0. Grey 0.1 per channel gives a sum of 0.33, a=0.67,
     * 1-0.449=0.551, so alpha is about 1.10. Any pixel whose scaled channels sum to 1 or more gets
     * alpha 2 before bright.
     */
    private String PS_VideoShader=
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 v_texCoord;\n" +
                    "uniform samplerExternalOES svideotex;\n" +
                    "uniform vec4 bright;" +
                    "void main() {\n" +
                    "    vec2 uv = v_texCoord;" +

                    "    vec3 color = texture2D(svideotex, uv).rgb;\n" +
                    "   color *= 1.1;" +
                    "    float a = 1.0 - (color.r+color.g+color.b);" +
                    "    a = clamp(a,0.0,1.0);" +
                    "    a = 1.0 - a*a;" +
                    "    a = a * 2.0;" +
                    "    gl_FragColor = vec4(color,a);\n" +
                    "  gl_FragColor *= bright;" +
                    "}";

    public EglShaderDrawVideoBlack(EglRender p){ mRender=p; }
    public boolean initRender() {
        // An exception from compiling, linking or location lookup sets state to emShaderFailed and
        // returns false; handles assigned before the throw keep their values.
        try {
            int vertexShader = EglRender.loadShader(GLES31.GL_VERTEX_SHADER, vertexShaderCode);
            int fragmentShader = EglRender.loadShader(GLES31.GL_FRAGMENT_SHADER, PS_VideoShader);
            mProgram = GlWrapper.glCreateProgram();
            GlWrapper.glAttachShader(mProgram, vertexShader);
            GlWrapper.glAttachShader(mProgram, fragmentShader);
            GlWrapper.glLinkProgram(mProgram);
            mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
            mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
            mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
            mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
            mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "svideotex");
            mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
            state= EglRender.EglShaderState.emShaderOk;
            return true;
        }catch (Exception e){
            state= EglRender.EglShaderState.emShaderFailed;
            return false;
        }
    }

    public void release(){
        GlWrapper.glDeleteProgram(mProgram);
    }
    private float[] vdef=new float[4];

    // 以暗色（黑色）部分作为透明区域绘制视频
    public void drawVideoTex(int videoTexture, RectF outrect, RectF outuv, int brightcol) {
        // Binds the program and the shared position and UV attributes, in the same order as the
        // other video drawers.
        GlWrapper.glUseProgram(mProgram);
        GlWrapper.glEnableVertexAttribArray(mPositionHandle);
        GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(), GLES31.GL_FLOAT, false,	mRender.getVertexStride(), mRender.getVertexBuffer());
        GlWrapper.glEnableVertexAttribArray(mUvHandle);
        GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES31.GL_FLOAT, false, 0, mRender.getUvBuffer());


        // A null outrect means the whole canvas as sized by mRender.
        if (outrect==null) outrect = new RectF(0,0,mRender.getCanvasWidth(),mRender.getCanvasHeight());
        // Returns the number of rectangle entries built from outrect and outuv; with zero nothing
        // is drawn and the program stays bound.
        int rectNum = mRender.refreshOutRectList(outrect,outuv);
        if (rectNum==0) return;
        // Only rectNum vec4s are uploaded; the shader arrays hold 16, so the count must not exceed
        // that.
        GlWrapper.glUniform4fv(mOutRectHandle, rectNum,mRender.getOutRectlist(),0);
        float[] wleft = mRender.getOutUVList();
        GlWrapper.glUniform4fv(mUVRectHandle, rectNum,wleft,0);
        // Unit 0 carries the external video texture, matching the sampler value 0.
        GlWrapper.glActiveTexture(GLES31.GL_TEXTURE0+0);
        GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture);
        GlWrapper.glUniform1i(mTexSamplerHandle, 0);

        {
            // The blend mode is fixed at 3 here. brightcol is passed as the third argument
            // instead.
            g.getPlayer().getMcvRender().setBrightHandle(mBrightHandle,1f,brightcol,3);
            // The same mode 3 given to setBrightHandle also sets GL blending.
            mRender.setBlendMode(3);
            // Six vertices, that is two triangles, per rectangle.
            GlWrapper.glDrawArrays(GLES31.GL_TRIANGLES,0,rectNum*6);
        }
    }
}

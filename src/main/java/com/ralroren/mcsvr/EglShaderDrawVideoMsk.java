/*
 * Draws up to 16 rectangles of an external video texture in one draw call, masking each pixel with
 * two other textures and tinting it. initRender builds the program and caches its attribute and
 * uniform locations, so it must run with a current GL context before drawVideoTex, and release
 * deletes the program. For each draw the renderer supplies the shared vertex and uv buffers and
 * fills the per-quad output and uv rectangle lists, which the vertex shader picks by vPosition.z.
 * The fragment shader turns the red channel of a second external texture into coverage, fills
 * uncovered areas with a background colour, multiplies by a mask's red channel and premultiplies
 * the result.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

public class EglShaderDrawVideoMsk {
    /**
     * Each entry of outrect and suv is (left, top, width, height) in 0..1 units, and vPosition.xy
     * is the corner inside the unit quad; for example rect (0.25, 0, 0.5, 1) with corner x=1 gives
     * 0.75, which maps to clip x 0.5, while y is flipped so a top of 0 lands at clip +1.
     */
    private final String vertexShaderCode =
            "uniform vec4 outrect[16];" + //人图的输出位置
                    "uniform vec4 suv[16];" +

                    "attribute vec4 vPosition;" +
                    "attribute vec2 uv;" +
                    "varying vec2 v_texCoord;" +

                    "void main() {" +
                    //vPosition.z为矩形索引
                    "  int idx = int(vPosition.z);" +
                    "  vec4 rt = outrect[idx];" +

                    "  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;" +
                    "  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;" +   //以左上为图像坐标原点
                    "  gl_Position=vec4(x,y,0.0,1.0);" +

                    "  vec4 uv2 = suv[idx];" +  //前2个是左上角坐标(x,y),后2个是宽,高
                    "  v_texCoord = uv2.xy + uv*uv2.zw;" +
                    "}";

    /**
     * Subtracting 0.2, clamping to 0..0.8 and scaling by 1.25 stretches red values 0.2..1.0 onto
     * 0..1, so 0.6 becomes 0.5 and anything at or below 0.2 counts as fully uncovered; the whole
     * colour, alpha included, is then scaled by coverage times mask red, giving premultiplied
     * output.
     */
    private String PS_VideoShader =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +

                    "varying vec2 v_texCoord;\n" +
                    "uniform samplerExternalOES svideotex;\n" +
                    "uniform samplerExternalOES s_texture2;" +
                    "uniform sampler2D      s_texmsk2;" +
                    "uniform vec4 bright;" +
                    "uniform vec4 colorback;" +

                    "void main() {\n" +
                    "  vec4 color = texture2D( svideotex, v_texCoord );" +
                    "  vec4 ca   = texture2D( s_texture2, v_texCoord);" +
                    "  ca.r = clamp(ca.r-0.2,0.0,0.8)*1.25;" +
                    "  vec4 color2 = texture2D( s_texmsk2, v_texCoord);" +
                    "  color.rgb += (1.0-ca.r)*colorback.rgb;" +
                    "  float a = ca.r*color2.r;" +
                            "  color *= a;" +
                    "  gl_FragColor = color;" +
                    "   gl_FragColor *= bright;" +
                    "}";

    /**
     * Returns true and sets state to emShaderOk only when every step finishes without an
     * exception; otherwise it prints the trace, sets emShaderFailed and returns false.
     */
    public boolean initRender() {
        boolean ret = true;

        int vertexShader, fragmentShader;
        try {
            vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
            fragmentShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, PS_VideoShader);

            // create empty Gl ES Program
            mProgram = GlWrapper.glCreateProgram();

            // add the vertex shader to program
            GlWrapper.glAttachShader(mProgram, vertexShader);

            // add the fragment shader to program
            GlWrapper.glAttachShader(mProgram, fragmentShader);

            // creates OpenGL ES program executables
            GlWrapper.glLinkProgram(mProgram);

            // get handle to vertex shaders"s vPosition member
            mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
            mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
            mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
            mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
            mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "svideotex");
            mTexSamplerHandle2 = GlWrapper.glGetUniformLocation(mProgram, "s_texture2");
            mTexSamplerHandleMsk2 = GlWrapper.glGetUniformLocation(mProgram, "s_texmsk2");
            mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
            handle_colorback = GlWrapper.glGetUniformLocation(mProgram, "colorback");
            state = EglRender.EglShaderState.emShaderOk;
        }
        catch (Exception er) {
            ret = false;
            state = EglRender.EglShaderState.emShaderFailed;
            er.printStackTrace();
        }

        return ret;
    }

    /**
     * The cached handles belong to mProgram, so after this call initRender must run again before
     * drawVideoTex.
     */
    public void release() {
        GlWrapper.glDeleteProgram(mProgram);
    }


    EglRender mRender = null;
    private int mProgram;
    private int mTexSamplerHandle;
    private int mTexSamplerHandle2;
    private int mTexSamplerHandleMsk2;
    private int mBrightHandle;
    private int handle_colorback;
    private int mPositionHandle;
    private int mUvHandle;
    private int mUVRectHandle;		//人图的可见区域uv
    private int mOutRectHandle;

    /**
     * Scratch vec4 reused on every draw for the background colour upload.
     */
    private float[] vdef = new float[4];

    /**
     * Stays emShaderNull until initRender has run.
     */
    EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;


    public EglShaderDrawVideoMsk(EglRender rendir) {
        mRender = rendir;
    }

    /**
     * @param dstrect           目的地矩形
     * @param bright						亮度
     */
    public void drawVideoTex(int tex_video, int tex_video2, int tex_msk2, RectF srcrect, RectF dstrect, int cnt, int bright, int colorBack) {

        // A zero texture name is replaced by the renderer's white colour texture, so texture unit
        // 2 always has a texture bound for s_texmsk2.
        if (tex_msk2 == 0) {
            tex_msk2 = mRender.getColorTexWhite();
        }
        // Add program to OpenGL ES environment
        GlWrapper.glUseProgram(mProgram);

        GlWrapper.glEnableVertexAttribArray(mPositionHandle);

        // Size, stride and data all come from the renderer's shared vertex buffer; the shader
        // reads xy as the quad corner and z as the rectangle index, so that buffer's layout must
        // carry both.
        GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(),
                GLES20.GL_FLOAT, false,
                mRender.getVertexStride(), mRender.getVertexBuffer());

        GlWrapper.glEnableVertexAttribArray(mUvHandle);

        GlWrapper.glVertexAttribPointer(mUvHandle, 2,
                GLES20.GL_FLOAT, false,
                0, mRender.getUvBuffer());

        // A null source rectangle means the whole canvas in pixels.
        if (srcrect == null) {
            srcrect = new RectF(0,0,mRender.getCanvasWidth(),mRender.getCanvasHeight());
        }

        // refreshOutRectList fills the renderer's output and uv lists and returns the quad count;
        // on zero the method returns with the program bound and attributes enabled, having drawn
        // nothing. The shader arrays hold 16 entries.
        int quadnum = mRender.refreshOutRectList(srcrect, dstrect);
        if (quadnum == 0)
            return;

        GlWrapper.glUniform4fv(mOutRectHandle, quadnum, mRender.getOutRectlist(), 0);

        float[] uvlist = mRender.getOutUVList();
        GlWrapper.glUniform4fv(mUVRectHandle, quadnum, uvlist, 0);

        // Units 0 and 1 take external OES textures and unit 2 a plain 2D texture; each sampler
        // uniform must be given the same unit number its texture is bound to.
        GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
        GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex_video);
        GlWrapper.glUniform1i(mTexSamplerHandle, 0);

        GlWrapper.glActiveTexture(GLES20.GL_TEXTURE1);
        GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex_video2);
        GlWrapper.glUniform1i(mTexSamplerHandle2, 1);

        GlWrapper.glActiveTexture(GLES20.GL_TEXTURE2);
        GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, tex_msk2);
        GlWrapper.glUniform1i(mTexSamplerHandleMsk2, 2);

        EglRender.getColor4(colorBack, vdef);
        // Brightens only the background rgb, for example 0.5 becomes 0.6; results can exceed 1.0
        // and the alpha is left as getColor4 set it.
        vdef[0] *= 1.2f;
        vdef[1] *= 1.2f;
        vdef[2] *= 1.2f;
        GlWrapper.glUniform4fv(handle_colorback, 1, vdef, 0);
        g.getPlayer().getMcvRender().setBrightHandle(mBrightHandle,1.0f,bright,1);

        mRender.setBlendMode(1);

        // Six vertices per quad, two triangles each, so 3 quads draw 18 vertices.
        GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0,  quadnum * 6);
    }
}

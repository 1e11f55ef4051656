/*
 * Blurs a region of a texture onto the current render target, either in one pass or in two.
 * drawBlur picks the path. rxType 1, or any type other than 2 with rx0 up to 8, goes to Shader1,
 * which mixes 17 weighted texture reads around each texel in one draw. The remaining cases go
 * through drawBlur2: Shader2 blurs horizontally into a private 512x512 framebuffer, then Shader3
 * blurs that result vertically onto the render's previous framebuffer. All three programs share
 * one vertex layout and the mRender buffers, and blur only inside the cut rectangle; initRender
 * must succeed before any drawing, and release frees the programs and the framebuffer.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES20;

public class EglShaderDrawBlurRect {
    EglRender mRender = null;
    /**
     * The three shaders are inner classes that read mRender, mTmpRect and the framebuffer fields
     * of this instance, so they only work through it.
     */
    Shader1 mShader1 = new Shader1();
    Shader2 mShader2 = new Shader2();
    Shader3 mShader3 = new Shader3();

    //状态
    EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;

    //fbo
    private int fboWidth = 512;
    /**
     * The intermediate target has a fixed size of 512 by 512, whatever the size of the region
     * being blurred. Pass one stretches each source region over all of it, and pass two stretches
     * it back with linear filtering, so an output 1024 pixels wide is built from 512 intermediate
     * columns.
     */
    private int fboHeight = 512;
    /**
     * fbo and fboTexId stay 0 until initFBO runs; releaseFBO treats 0 as nothing to free.
     */
    private int fbo = 0;
    private int fboTexId = 0;

    TGtRect rt;
    /**
     * Scratch rectangle that each shader's drawBlur overwrites with the cut rectangle converted to
     * shader coordinates.
     */
    TGtRect mTmpRect = new TGtRect();
    private RectF mRectF = new RectF();

    public EglShaderDrawBlurRect(EglRender render) {
        mRender = render;
    }

    /**
     * Creates the framebuffer first, then the three programs. state becomes emShaderOk only if no
     * step throws; on a throw the later steps are skipped and state is emShaderFailed.
     */
    public void initRender() {
        try {
            initFBO();
            mShader1.initRender();
            mShader2.initRender();
            mShader3.initRender();
            state = EglRender.EglShaderState.emShaderOk;
        } catch (Exception e) {
            state = EglRender.EglShaderState.emShaderFailed;
            e.printStackTrace();
        }
    }

    /**
     * Deletes the three programs first, then the framebuffer and its texture.
     */
    public void release() {
        mShader1.release();
        mShader2.release();
        mShader3.release();
        releaseFBO();
    }


    /**
     * A null cutRect draws nothing. rxType 1 forces the single-pass Shader1 and rxType 2 the
     * two-pass drawBlur2. Any other type picks by radius: rx0 of 8 or less, including every
     * fractional radius below 1, takes Shader1, while rx0 of 8.5 or 9 takes drawBlur2.
     */
    public void drawBlur(int texId, RectF srcRect, RectF dstRect, int blendMode, float rx0, int rxType, TGtRect cutRect, float bright, int color) {
        if (cutRect == null) return;
        if (rxType == 1) {
            mShader1.drawBlur(texId, srcRect, dstRect, blendMode, rx0, cutRect, bright, color);
        } else if (rxType == 2) {
            drawBlur2(texId, srcRect, dstRect, blendMode, rx0, cutRect, bright, color);
        } else {
            if (rx0 <= 8) {
                mShader1.drawBlur(texId, srcRect, dstRect, blendMode, rx0, cutRect, bright, color);
            } else {
                drawBlur2(texId, srcRect, dstRect, blendMode, rx0, cutRect, bright, color);
            }
        }
    }

    /**
     * Scratch quads reused by both passes. fdest holds the output rectangle and fuv the texture
     * rectangle, each as origin plus size, and both are rewritten before each pass.
     */
    private float[] fdest = new float[4];
    private float[] fuv = new float[4];

    /**
     * A null srcRect means the render's full rectangle is measured for the radius, and a null
     * dstRect counts as 1 by 1. refreshOutRectList yields drawCount pairs of output and UV
     * rectangles of four floats each, and each pair gets its own two-pass draw.
     */
    public void drawBlur2(int texId, RectF srcRect, RectF dstRect, int blendMode, float rx0, TGtRect cutRect, float bright, int color) {
        RectF fullRect = srcRect;
        if (srcRect == null)
            fullRect = mRender.getFullRect();

        float dstw = dstRect == null ? 1 : dstRect.width();
        float dsth = dstRect == null ? 1 : dstRect.height();
        float rx;
        float ry;
        // An rx0 of 1 or more is a size in units of fullRect and becomes a fraction of it on each
        // axis: rx0 4 over a 400 by 200 rectangle gives rx 0.01 and ry 0.02. Below 1, rx0 is
        // already a fraction and is used for both axes.
        if (rx0 >= 1) {
            rx = rx0 / fullRect.width(); ry = rx0 / fullRect.height();
        } else {
            rx = rx0; ry = rx0;
        }
        // blurX feeds the horizontal pass, where Shader2 spans rx times dstw. Shader2 ignores its
        // ry0 input, and both values are reset to plain rx and ry before the vertical pass.
        float blurX = rx * dstw;
        float blurY = ry * dsth;
        int drawCount = mRender.refreshOutRectList(srcRect, dstRect);
        // Returns before any framebuffer change when there is nothing to draw.
        if (drawCount == 0) return;
        float[] rectlist = mRender.getOutRectlist();
        float[] uvlist = mRender.getOutUVList();

        for (int i = 0; i < drawCount; i++) {
            // The binding, its texture and the canvas size are captured again on each iteration,
            // because pass one rebinds them and they must be put back before pass two draws to the
            // real target.
            int oldFbo = mRender.getFramebuffer();
            int oldTexId = mRender.getFramebufferTexId();
            int oldCanvasWidth = mRender.mCanvasWidth;
            int oldCanvasHeight = mRender.mCanvasHeight;

            // Scissoring is turned off so the canvas clip cannot crop drawing into the 512x512
            // target. It is turned back on below only when the render has a cut rect.
            GlWrapper.glDisable(GLES20.GL_SCISSOR_TEST);
            mRender.bindFramebuffer(fbo);
            mRender.bindFramebufferTex(fboTexId);
            mRender.setCanvasSize(fboWidth, fboHeight);

            // Clearing to transparent black drops whatever the previous rectangle or frame left in
            // the shared target.
            GlWrapper.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GlWrapper.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            int oi = i * 4;
            // Pass one covers the whole framebuffer (origin 0,0, size 1,1) while sampling this
            // rectangle's UV region of texId, so each source region is stretched to fill the
            // 512x512 target.
            fdest[0] = 0;fdest[1] = 0;fdest[2] = 1;fdest[3] = 1;
            fuv[0] = uvlist[oi];
            fuv[1] = uvlist[oi + 1];
            fuv[2] = uvlist[oi + 2];
            fuv[3] = uvlist[oi + 3];

            // Horizontal pass with blend mode 0 instead of the caller's mode, and with no
            // brightness; the caller's blendMode and bright are applied once, in pass two.
            mShader2.drawBlur(texId, fdest, fuv, 0, blurX, blurY, cutRect, bright, color);

            g.getPlayer().setBright(1);


            //恢复
            mRender.bindFramebuffer(oldFbo);
            mRender.bindFramebufferTex(oldTexId);
            mRender.setCanvasSize(oldCanvasWidth, oldCanvasHeight);

            // The clip is rebuilt from the render's own cut rect, not from the cutRect argument,
            // which only controls where the shaders blur.
            if (mRender.isCutRect()) {
                GlWrapper.glEnable(GLES20.GL_SCISSOR_TEST);
                mRender.setClipRect(mRender.getCutRect());
            }
            // Pass two draws into this rectangle's output area and reads the whole intermediate
            // texture, so the blurred copy is stretched back to the output size.
            fdest[0] = rectlist[oi];
            fdest[1] = rectlist[oi + 1];
            fdest[2] = rectlist[oi + 2];
            fdest[3] = rectlist[oi + 3];

            fuv[0] = 0;
            fuv[1] = 0;
            fuv[2] = 1;
            fuv[3] = 1;

            blurX = rx * 1;
            blurY = ry * 1;

            // Vertical pass that reads fboTexId and applies the caller's blendMode, bright and
            // color.
            mShader3.drawBlur(fboTexId, fdest, fuv, blendMode, blurX, blurY, cutRect, bright, color);
        }
    }


    /**
     * Generates the framebuffer name and a texture with 512x512 RGBA storage but no pixel data.
     * drawBlur2 hands the texture to mRender.bindFramebufferTex together with the framebuffer. The
     * texture is left bound on unit 0.
     */
    protected void initFBO() {
        int[] fbos = new int[1];
        GlWrapper.glGenFramebuffers(1, fbos, 0);
        fbo = fbos[0];
        fboTexId = g.getEglHelper().createTextureId();

        GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
        GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, fboTexId);
        GlWrapper.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, fboWidth, fboHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // Linear filtering smooths the stretch when the 512x512 result is drawn into output
        // rectangles of other sizes.
        GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // With CLAMP_TO_EDGE wrap, taps that fall past an edge sample the nearest edge texel.
        GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * A value of 0 means that object was never created. fboTexId is reset to 0 after freeing, so a
     * second call skips the texture.
     */
    protected void releaseFBO() {
        if (fbo != 0) {
            int[] tmp = new int[1];
            tmp[0] = fbo;
            GlWrapper.glDeleteFramebuffers(1, tmp, 0);
        }
        if (fboTexId != 0)  {
            g.getEglHelper().freeTexture(fboTexId);
            fboTexId = 0;
        }
    }


    /**
     * Single-pass blur that draws every output rectangle from refreshOutRectList in one draw call.
     */
    class Shader1 {
        private int mProgram;
        private int mPositionHandle;
        private int mTexSamplerHandle;
        private int mUvHandle;

        private int mOutRectHandle;
        private int mUVRectHandle;
        private int mCutRectHandle;
        private int mRx, mRy, mRx1, mRy1, mRx2, mRy2, mKr;

        private int mTexWeight, mColorLight;
        private int mBrightHandle;

        /**
         * Each vertex's z selects which of up to 16 rectangles it belongs to. outrect and suv hold
         * the origin in xy and the size in zw, in 0..1 with y pointing down. The position is
         * mapped to clip space with y flipped: rect (0.25,0.25,0.5,0.5) at vertex x 1 gives clip x
         * 0.5, and at vertex y 0 gives clip y 0.5. vpos carries the clip position on for the
         * cut-rect test.
         */
        private final String VS_Rect =
                "uniform vec4 outrect[16];" +
                        "uniform vec4 suv[16];" +
                        "attribute vec4 vPosition;" +
                        "attribute vec2 uv;" +
                        "varying vec2 v_texCoord;" +
                        "varying vec2 vpos;" +
                        "void main() {" +
                        "  int idx = int(vPosition.z);" +
                        "  vec4 rt = outrect[idx];" +
                        "  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;" +
                        "  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;" +
                        "  gl_Position=vec4(x,y,0.0,1.0);" +
                        "  vpos = vec2(x,y);" +
                        "  vec4 uv2 = suv[idx];" +
                        "  v_texCoord = uv2.xy + uv*uv2.zw;" +
                        "}";

        /**
         * inrect returns 1.0 when p lies inside r.x..r.z and r.y..r.w, edges included, and 0.0
         * otherwise, so mix keeps the unblurred texel outside the cut rect. The weights are 2 for
         * the centre, 2 for each of eight taps at radius rx0/ry0 (diagonals shortened by 0.707)
         * and 1 for each of eight taps at half radius: 2+16+8 = 26, hence the division. bright
         * multiplies the result both inside and outside the cut rect.
         */
        private final String fragmentShaderCode =
                "precision mediump float;" +
                        "uniform vec4 vColor;" +
                        "varying vec2 v_texCoord;" +
                        "varying vec2 vpos;" +
                        "uniform sampler2D s_texture;" +
                        "uniform vec4 bright;" +
                        "uniform float rx0;" +
                        "uniform float ry0;" +
                        "uniform vec4 cutrect;" +
                        "float inrect(vec2 p,vec4 r) {" +
                        "  vec4 r1 = vec4(p.x,p.y,-p.x,-p.y);" +
                        "  vec4 r2 = vec4(r.x,r.y,-r.z,-r.w);" +
                        "  bool b1 = all(greaterThanEqual(r1,r2));" +
                        "  float fin = float(b1);" +
                        "  return fin;" +
                        "}vec4 blur(float rx,float ry) {" +
                        "  vec4 color;" +
                        "  color = texture2D( s_texture, v_texCoord+vec2(-rx,0) );" +
                        "  color += texture2D( s_texture, v_texCoord+vec2( rx,0) );" +
                        "  color += texture2D( s_texture, v_texCoord+vec2( 0,-ry) );" +
                        "  color += texture2D( s_texture, v_texCoord+vec2( 0,ry) );" +
                        "  rx *=0.707;" +
                        "  ry *=0.707;" +
                        "  color += texture2D( s_texture, v_texCoord+vec2(-rx,-ry) );" +
                        "  color += texture2D( s_texture, v_texCoord+vec2( rx,-ry) );" +
                        "  color += texture2D( s_texture, v_texCoord+vec2( -rx,ry) );" +
                        "  color += texture2D( s_texture, v_texCoord+vec2( rx,ry) );" +
                    "return color;" +
                    "}" +
                        "void main() {" +
                        "vec4 color0 = texture2D( s_texture, v_texCoord );" +
                        "vec4 color=2.0*color0;" +
                            "color += 2.0*blur(rx0,ry0);" +
                            "color += 1.0*blur(rx0*0.5,ry0*0.5);" +
                            "  color /= 26.0;" +
                            "float isblur = inrect(vpos,cutrect);" +
                            "  gl_FragColor= mix(color0,color,isblur);" +
                            "  gl_FragColor *= bright;" +
                        "}";

        /**
         * Cut rect as four floats for the cutrect uniform.
         */
        private float[] vdef = new float[4];

        /**
         * vshader holds the compiled fragment shader and fshader the vertex shader; both are
         * attached before the link, and the order of attaching has no effect on linking.
         */
        public void initRender() {
            int vshader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
            int fshader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);
            mProgram = GlWrapper.glCreateProgram();
            GlWrapper.glAttachShader(mProgram, fshader);
            GlWrapper.glAttachShader(mProgram, vshader);
            GlWrapper.glLinkProgram(mProgram);


            mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
            mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");

            mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
            mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
            mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
            mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
            mCutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "cutrect");
            mRx = GlWrapper.glGetUniformLocation(mProgram, "rx0");
            mRy = GlWrapper.glGetUniformLocation(mProgram, "ry0");
            mRx1 = GlWrapper.glGetUniformLocation(mProgram, "rx1");
            mRy1 = GlWrapper.glGetUniformLocation(mProgram, "ry1");
            mRx2 = GlWrapper.glGetUniformLocation(mProgram, "rx2");
            mRy2 = GlWrapper.glGetUniformLocation(mProgram, "ry2");
            mKr = GlWrapper.glGetUniformLocation(mProgram, "kr");
        }

        public void release() {
            GlWrapper.glDeleteProgram(mProgram);
        }


        /**
         * Binds the render's shared vertex and UV buffers, uploads all drawCount rectangle pairs
         * into the shader arrays, and draws 6 vertices (two triangles) per rectangle. Unlike
         * Shader2 and Shader3, srcRect and dstRect are RectF here. blendMode goes to both
         * setBrightHandle and setBlendMode.
         */
        public void drawBlur(int texId, RectF srcRect, RectF dstRect, int blendMode, float rx0, TGtRect cutRect, float bright,
                             int color) {
            GlWrapper.glUseProgram(mProgram);
            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(),
                    GLES20.GL_FLOAT, false, mRender.getVertexStride(), mRender.getVertexBuffer());

            GlWrapper.glEnableVertexAttribArray(mUvHandle);
            GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false, 0, mRender.getUvBuffer());

            RectF fullRect = srcRect;
            if (srcRect == null)
                fullRect = mRender.getFullRect();

            float dstw = dstRect == null ? 1 : dstRect.width();
            float dsth = dstRect == null ? 1 : dstRect.height();
            int drawCount = mRender.refreshOutRectList(srcRect, dstRect);
            // With drawCount 0 this returns after the program is bound and the attributes are
            // enabled, but before anything is drawn.
            if (drawCount == 0) return;
            float[] rectlist = mRender.getOutRectlist();
            float[] uvlist = mRender.getOutUVList();

            // The shader arrays hold 16 entries each; drawCount entries of four floats each are
            // uploaded.
            GlWrapper.glUniform4fv(mOutRectHandle, drawCount, rectlist, 0);
            GlWrapper.glUniform4fv(mUVRectHandle, drawCount, uvlist, 0);

            mRender.toShaderRect(cutRect, mTmpRect);
            mTmpRect.tofloat4(vdef);
            GlWrapper.glUniform4fv(mCutRectHandle, 1, vdef, 0);
            mRender.setBrightHandle(mBrightHandle, bright, color, blendMode);

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);

            // Radius as a texture fraction. An rx0 of 1 or more is divided by the full rectangle
            // size and scaled by the destination size: rx0 4, full 400x200 and a null dstRect give
            // rx 0.01 and ry 0.02. Below 1, ry is rx0 and rx is widened by the aspect ratio: rx0
            // 0.01 on 400x200 gives rx 0.02.
            float rx = 0, ry = 0;
            if (rx0 >= 1) {
                rx = rx0 / fullRect.width() * dstw; ry = rx0 / fullRect.height() * dsth;
            } else {
                rx = fullRect.width() * rx0 / fullRect.height(); ry = rx0;
            }

            GlWrapper.glUniform1f(mRx, rx);
            GlWrapper.glUniform1f(mRy, ry);

            mRender.setBlendMode(blendMode);

            // 6 vertices per rectangle; each vertex's z selects its entry in outrect and suv.
            GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6 * drawCount);
        }
    }

    /**
     * Horizontal pass of drawBlur2, drawn into the 512x512 framebuffer.
     */
    class Shader2 {
        private int mProgram;
        private int mPositionHandle;
        private int mTexSamplerHandle;
        private int mUvHandle;

        private int mOutRectHandle;
        private int mUVRectHandle;
        private int mCutRectHandle;

        private int mRx, mRy;
        private int mBrightHandle;


        private final String VS_Rect =
                "uniform vec4 outrect[16];" +
                        "uniform vec4 suv[16];" +
                        "attribute vec4 vPosition;" +
                        "attribute vec2 uv;" +
                        "varying vec2 v_texCoord;" +
                        "varying vec2 vpos;" +
                        "void main() {" +
                            "  int idx = int(vPosition.z);" +
                            "  vec4 rt = outrect[idx];" +
                            "  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;" +
                            "  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;" +
                            "  gl_Position=vec4(x,y,0.0,1.0);" +
                            "  vpos = vec2(x,y);" +
                            "  vec4 uv2 = suv[idx];" +
                            "  v_texCoord = uv2.xy + uv*uv2.zw;" +
                        "}";

        /**
         * It takes 17 taps from u-rx0/2 to u+rx0/2 in steps of rx0/16. Example: rx0=0.02 gives a
         * step of 0.00125. ry0 is not used here.
         */
        private final String fragmentShaderCode =
                "precision mediump float;" +
                        "uniform vec4 vColor;" +
                        "varying vec2 v_texCoord;" +
                        "varying vec2 vpos;" +
                        "uniform sampler2D s_texture;" +
                        "uniform vec4 bright;" +
                        "uniform float rx0;" +
                        "uniform float ry0;" +
                        "uniform vec4 cutrect;" +
                        "float inrect(vec2 p,vec4 r) {" +
                            "  vec4 r1 = vec4(p.x,p.y,-p.x,-p.y);" +
                            "  vec4 r2 = vec4(r.x,r.y,-r.z,-r.w);" +
                            "  bool b1 = all(greaterThanEqual(r1,r2));" +
                            "  float fin = float(b1);" +
                            "  return fin;" +
                        "}" +
                        "void main() {" +
                            "vec4 color0 = texture2D(s_texture,v_texCoord.xy);" +
                            "highp vec4 color=vec4(0.0,0.0,0.0,0.0);" +
                            "float du = rx0/16.0;" +
                            "float u,v;" +
                            "u=v_texCoord.x - rx0*0.5;v=v_texCoord.y;" +
                            "for (int i=0;i<17;i++) {" +
                            "   color += texture2D(s_texture,vec2(u,v)); u += du;}" +
                            "color /=17.0;" +
                            "float isblur = inrect(vpos,cutrect);" +
                            "  gl_FragColor= mix(color0,color,isblur);" +
                        "}";

        /**
         * Same program setup as Shader1, looking up only the uniforms this shader declares.
         */
        public void initRender() {
            int vshader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
            int fshader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);
            mProgram = GlWrapper.glCreateProgram();
            GlWrapper.glAttachShader(mProgram, fshader);
            GlWrapper.glAttachShader(mProgram, vshader);
            GlWrapper.glLinkProgram(mProgram);


            mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
            mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");

            mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
            mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
            mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
            mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
            mCutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "cutrect");
            mRx = GlWrapper.glGetUniformLocation(mProgram, "rx0");
            mRy = GlWrapper.glGetUniformLocation(mProgram, "ry0");
        }

        public void release() {
            GlWrapper.glDeleteProgram(mProgram);
        }


        //rx ry 相对纹理的大小，范围0.0-1.0
        private float[] vdef = new float[4];
        /**
         * srcRect goes to outrect as the output rectangle and dstRect goes to suv as the texture
         * rectangle, four floats each. Only index 0 is set, so a single quad of 6 vertices is
         * drawn, and rx is the full span of the 17 taps.
         */
        public void drawBlur(int texId, float[] srcRect, float[] dstRect, int blendMode, float rx, float ry, TGtRect cutRect, float bright,
                             int color) {
            GlWrapper.glUseProgram(mProgram);


            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(),
                    GLES20.GL_FLOAT, false, mRender.getVertexStride(), mRender.getVertexBuffer());

            // The UV attribute is bound only when the link reports a location for it, since GL
            // rejects a location of -1.
            if (mUvHandle >= 0) {
                GlWrapper.glEnableVertexAttribArray(mUvHandle);
                GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false, 0, mRender.getUvBuffer());
            }

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);

            // The cut rect is converted against the framebuffer's 512x512 size, because this pass
            // renders there and not to the canvas.
            mRender.toShaderRect(cutRect, mTmpRect, fboWidth, fboHeight);
            mTmpRect.tofloat4(vdef);
            GlWrapper.glUniform4fv(mCutRectHandle, 1, vdef, 0);
            GlWrapper.glUniform1f(mRx, rx);
            GlWrapper.glUniform1f(mRy, ry);
            mRender.setBlendMode(blendMode);

            GlWrapper.glUniform4fv(mOutRectHandle, 1, srcRect, 0);
            GlWrapper.glUniform4fv(mUVRectHandle, 1, dstRect, 0);

            GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6 );
        }
    }


    /**
     * Vertical pass of drawBlur2, compositing the intermediate texture onto the restored target.
     * Pass one drew with y flipped in the vertex shader, so the top of the source lies at texture
     * row t=1; reading row 1-v puts it back on top.
     */
    class Shader3 {
        private int mProgram;
        private int mPositionHandle;
        private int mTexSamplerHandle;
        private int mUvHandle;

        private int mOutRectHandle;
        private int mUVRectHandle;
        private int mCutRectHandle;
        private int mRx, mRy;
        private int mBrightHandle;

        private final String VS_Rect =
            "uniform vec4 outrect[16];" +
                    "uniform vec4 suv[16];" +
                    "attribute vec4 vPosition;" +
                    "attribute vec2 uv;" +
                    "varying vec2 vpos;" +
                    "varying vec2 v_texCoord;" +
                    "void main() {" +
                    "  int idx = int(vPosition.z);" +
                    "  vec4 rt = outrect[idx];" +
                    "  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;" +
                    "  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;" +
                    "  gl_Position=vec4(x,y,0.0,1.0);" +
                    "  vpos = vec2(x,y);" +
                    "  vec4 uv2 = suv[idx];" +
                    "  v_texCoord = uv2.xy + uv*uv2.zw;" +
                    "}";

        /**
         * It takes 17 taps from v-ry0/2 to v+ry0/2 in steps of ry0/16, so this pass spans ry0 in
         * total, as the horizontal pass spans rx0. Every sample, the centre included, reads
         * row 1-v, flipping the framebuffer vertically.
         */
        private final String fragmentShaderCode =
                "precision mediump float;" +
                    "uniform vec4 vColor;" +
                    "varying vec2 v_texCoord;" +
                    "varying vec2 vpos;" +
                    "uniform sampler2D s_texture;" +
                    "uniform vec4 bright;" +
                    "uniform float rx0;" +
                    "uniform float ry0;" +
                    "uniform vec4 cutrect;" +
                    "float inrect(vec2 p,vec4 r) {" +
                        "  vec4 r1 = vec4(p.x,p.y,-p.x,-p.y);" +
                        "  vec4 r2 = vec4(r.x,r.y,-r.z,-r.w);" +
                        "  bool b1 = all(greaterThanEqual(r1,r2));" +
                        "  float fin = float(b1);" +
                        "  return fin;" +
                    "}" +
                    "void main() {" +
                        "vec4 color=vec4(0.0,0.0,0.0,0.0);" +
                        "vec4 color0 = texture2D(s_texture,vec2(v_texCoord.x,1.0-v_texCoord.y));" +
                        "float dv = ry0/16.0;" +
                        "float u=v_texCoord.x;float v=v_texCoord.y-ry0*0.5;" +
                        "for (int i=0;i<17;i++){" +
                            "   color += texture2D(s_texture,vec2(u,1.0-v));" +
                        "   v += dv;" +
                        "}" +
                        "color /=17.0;" +
                        "float isblur = inrect(vpos,cutrect);" +
                        "  gl_FragColor= mix(color0,color,isblur);" +
                        "  gl_FragColor *= bright;" +
                    "}";

        /**
         * Same program setup as Shader1 and Shader2.
         */
        public void initRender() {
            int vshader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
            int fshader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);
            mProgram = GlWrapper.glCreateProgram();
            GlWrapper.glAttachShader(mProgram, fshader);
            GlWrapper.glAttachShader(mProgram, vshader);
            GlWrapper.glLinkProgram(mProgram);


            mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
            mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");

            mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
            mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
            mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
            mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
            mCutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "cutrect");
            mRx = GlWrapper.glGetUniformLocation(mProgram, "rx0");
            mRy = GlWrapper.glGetUniformLocation(mProgram, "ry0");
        }

        public void release() {
            GlWrapper.glDeleteProgram(mProgram);
        }


        //rx ry 相对纹理的大小，范围0.0-1.0
        private float[] vdef = new float[4];
        /**
         * Same inputs as Shader2's drawBlur, but the draw goes to the restored target. The cut
         * rect is converted against the render's current size, brightness and color are set
         * through setBrightHandle, and ry is the full span of the 17 vertical taps.
         */
        public void drawBlur(int texId, float[] srcRect, float[] dstRect, int blendMode, float rx, float ry, TGtRect cutRect, float bright,
                             int color) {
            GlWrapper.glUseProgram(mProgram);


            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(),
                    GLES20.GL_FLOAT, false, mRender.getVertexStride(), mRender.getVertexBuffer());

            if (mUvHandle >= 0) {
                GlWrapper.glEnableVertexAttribArray(mUvHandle);
                GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false, 0, mRender.getUvBuffer());
            }

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);

            mRender.toShaderRect(cutRect, mTmpRect);
            mTmpRect.tofloat4(vdef);
            GlWrapper.glUniform4fv(mCutRectHandle, 1, vdef, 0);
            mRender.setBrightHandle(mBrightHandle, bright,color, blendMode);
            GlWrapper.glUniform1f(mRx, rx);
            GlWrapper.glUniform1f(mRy, ry);
            mRender.setBlendMode(blendMode);

            GlWrapper.glUniform4fv(mOutRectHandle, 1, srcRect, 0);
            GlWrapper.glUniform4fv(mUVRectHandle, 1, dstRect, 0);

            GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6 );
        }
    }

}

/*
 * Draws one textured rectangle with a per-pixel cutout, where a second mask texture decides for
 * each pixel whether the source colour keeps its alpha or becomes fully transparent. initRender
 * compiles and links the program and caches its attribute and uniform locations. drawRect uses
 * those locations with the vertex buffer, uv buffer and canvas size taken from the shared
 * EglRender, and release deletes the program. drawRect relies on initRender having already run on
 * the same GL context.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES20;

public class EglShaderDrawMinAlpha {

    /**
     * Supplies the shared vertex and uv buffers, the canvas size, and the brightness and blend
     * state that drawRect uses.
     */
    EglRender mRender = null;

    /**
     * Maps each vertex into the destination rectangle, given as canvas fractions from the
     * top-left, then flips y into clip space. With outrect (0.25, 0.1, 0.5, 0.5), a vertex at x
     * 1.0 lands at (0.25 + 0.5) * 2 - 1 = 0.5.
     */
    private final String VS_Rect =
            "uniform vec4 outrect;"
            + "uniform vec4 suv;"
            + "attribute vec4 vPosition;"
            + "attribute vec2 uv;"
            + "varying vec2 v_texCoord;"
            + "varying vec2 uv0;"
            + "void main() {"
            + "  gl_Position = vPosition;"
            + "  gl_Position.x = (outrect.x + vPosition.x*outrect.z)*2.0-1.0;"
            + "  gl_Position.y = 1.0-(outrect.y + vPosition.y*outrect.w)*2.0;"
            + "  v_texCoord = suv.xy+uv*suv.zw;"
            + "  uv0 = v_texCoord;"
            + "}";

    /**
     * step(ca.r, minalpha) is 1 when minalpha >= the mask's red value and 0 otherwise. The source
     * alpha therefore survives only where the mask red is at most minalpha, and a minalpha of 1.0
     * lets any red in [0,1] through. The result is then multiplied by the bright vector on all
     * four channels, alpha included.
     */
    private final String fragmentShaderCode =
            "precision highp float;"
            + "uniform vec4 vColor;"
            + "varying vec2 v_texCoord;"
            + "uniform sampler2D s_texture;"
            + "varying vec2 uv0;"
            + "uniform sampler2D s_alpha;"
            + "uniform float minalpha;"
            + "uniform vec4 bright;"
            + "void main() {"
            + "  vec4 color = texture2D( s_texture, v_texCoord );"
            + "  vec4 ca = texture2D( s_alpha, uv0 );"
            + "  color.a *= step(ca.r,minalpha);"
            + "  gl_FragColor = color;"

            + "  gl_FragColor *= bright;"
            + "}";

    private int mProgram;
    private int mTexSamplerHandle;
    private int mTexAlphaHandle;
    private int mPositionHandle;
    private int mUvHandle;

    private int mOutRectHandle;
    private int mUVRectHandle;
    private int mMinAlphaHandle;
    private int mBrightHandle;
    /**
     * Default source rect covering the whole texture; it is static, so changing it would change
     * the default for every instance.
     */
    static RectF uv11 = new RectF(0, 0, 1, 1);

    public EglShaderDrawMinAlpha(EglRender wnd) {
        mRender = wnd;
    }

    public void initRender() {
        int fragmentShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER,
                fragmentShaderCode);
        int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER,
                VS_Rect);
        mProgram = GlWrapper.glCreateProgram();
        GlWrapper.glAttachShader(mProgram, vertexShader);
        GlWrapper.glAttachShader(mProgram, fragmentShader);
        GlWrapper.glLinkProgram(mProgram);
        mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
        mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
        mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
        mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
        mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
        mTexAlphaHandle = GlWrapper.glGetUniformLocation(mProgram, "s_alpha");
        mMinAlphaHandle = GlWrapper.glGetUniformLocation(mProgram, "minalpha");
        mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
    }

    public void release() {
        GlWrapper.glDeleteProgram(mProgram);
    }
    /**
     * Scratch array reused for both vec4 uploads; glUniform4fv reads it at call time, so refilling
     * it for the second uniform leaves the first unchanged.
     */
    private float vdef[] = new float[4];

    public void drawRect(int texture, RectF outRect,
            RectF srcUvRect, int blend,
            int alphatex, float minalpha,
            float bright, int color
    ) {

        GlWrapper.glUseProgram(mProgram);

        GlWrapper.glEnableVertexAttribArray(mPositionHandle);
        GlWrapper.glVertexAttribPointer(
                mPositionHandle, mRender.getVertexSize(),
                GLES20.GL_FLOAT, false,
                mRender.getVertexStride(), mRender.getVertexBuffer());

        GlWrapper.glEnableVertexAttribArray(mUvHandle);
        GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false, 0, mRender.getUvBuffer());

        // A null destination means the whole canvas.
        if (outRect == null) {
            outRect = new RectF(0, 0, mRender.getCanvasWidth(), mRender.getCanvasHeight());
        }

        if (srcUvRect == null) {
            srcUvRect = uv11;
        }
        // Converts the destination from pixels to canvas fractions. On a 400x300 canvas, outRect
        // (100, 50, 300, 250) becomes (0.25, 0.1667, 0.5, 0.6667).
        vdef[0] = outRect.left / mRender.getCanvasWidth();
        vdef[1] = outRect.top / mRender.getCanvasHeight();
        vdef[2] = outRect.width() / mRender.getCanvasWidth();
        vdef[3] = outRect.height() / mRender.getCanvasHeight();
        GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef, 0);

        // The source rect is passed as origin plus size in texture coordinates, so (0.5, 0, 1,
        // 0.5) samples u from 0.5 to 1 and v from 0 to 0.5.
        vdef[0] = srcUvRect.left;
        vdef[1] = srcUvRect.top;
        vdef[2] = srcUvRect.width();
        vdef[3] = srcUvRect.height();
        GlWrapper.glUniform4fv(mUVRectHandle, 1, vdef, 0);

        // The source goes on unit 0 and the mask on unit 1; each sampler uniform takes the unit
        // index, not the texture id.
        GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
        GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GlWrapper.glUniform1i(mTexSamplerHandle, 0);

        // without an alpha texture every pixel passes the threshold
        if (alphatex == 0) {
            minalpha = 1.0f;
        }
        GlWrapper.glActiveTexture(GLES20.GL_TEXTURE1);
        GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, alphatex);
        GlWrapper.glUniform1i(mTexAlphaHandle, 1);
        GlWrapper.glUniform1f(mMinAlphaHandle, minalpha);

        // The bright vec4 is not set in this class; its handle is passed to EglRender along with
        // bright, color and blend.
        mRender.setBrightHandle(mBrightHandle, bright, color, blend);

        mRender.setBlendMode(blend);
        
        // Draws six vertices, forming two triangles, from the shared vertex and uv buffers, which
        // must hold at least that many.
        GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    }
}

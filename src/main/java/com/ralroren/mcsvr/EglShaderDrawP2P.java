/*
 * Remaps a source texture through a lookup texture whose texels encode the pixel coordinates to
 * sample, using two GL programs. Shader1 draws a list of rectangles taken from the shared
 * EglRender buffers and rect lists. Shader2 draws triangle lists whose interleaved nine-float
 * vertices come from either a client buffer or a VBO, and each vertex carries its own uv range.
 * createVertexBuffer builds that interleaved data from rectangle lists, two triangles per
 * rectangle. initRender compiles both programs and records the outcome in state, release deletes
 * them, and each draw relies on initRender having succeeded.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class EglShaderDrawP2P {

    /**
     * Supplies the shared vertex and uv buffers, the rect and uv lists, and the blend state that
     * Shader1 uses.
     */
    EglRender mRender = null;
    /**
     * Stays emShaderNull until initRender runs, which then sets it to emShaderOk or
     * emShaderFailed.
     */
    EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;

    /**
     * Matches field for field the interleaved vertex layout that setvertex writes.
     */
    static class TVertex {

        float x, y, z;
        float u, v;
        float u1, v1, u2, v2;
    }
    // position (3) + uv (2) + uv range (4)
    private static final int VERTEXFLOAT = 3 + 2 + (2 + 2);
    /**
     * Byte stride of one vertex is 9 floats * 4 bytes = 36; the uv starts at byte 12 and the uv
     * range at byte 20.
     */
    private static final int VERTEXSIZE = VERTEXFLOAT * 4;

    public EglShaderDrawP2P(EglRender wnd) {
        mRender = wnd;
    }

    /**
     * Program that draws several rectangles in one call, each taking its colours through the
     * lookup texture.
     */
    class Shader1 {

        /**
         * Each vertex picks its rect by the integer in vPosition.z, which indexes both 16-entry
         * arrays. Rect i's six vertices must therefore carry z = i, and no more than 16 rects fit
         * in one call. Each position is then the rect origin plus the vertex times the rect size,
         * mapped to clip space with y flipped.
         */
        private final String VS_Rect
                = "uniform vec4 outrect[16];"
                + "uniform vec4 suv[16];"
                + "attribute vec4 vPosition;"
                + "attribute vec2 uv;"
                + "varying vec2 v_texCoord;"
                + "void main() {"
                + "  int idx = int(vPosition.z);"
                + "  vec4 rt = outrect[idx];"
                + "  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;"
                + "  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;"
                + "  gl_Position=vec4(x,y,0.0,1.0);"
                + "  vec4 uv2 = suv[idx];"
                + "  v_texCoord = uv2.xy + uv*uv2.zw;"
                + "}";

        /**
         * Each s_texPP texel holds a lookup coordinate: r and g are low bytes, and b adds
         * 256-steps to x (its low 4 bits) and to y (its high 4 bits). For example, r=10, g=20,
         * b=33 gives x = 10 + 256 = 266 and y = 20 + 512 = 532, then (266.5, 532.5) * fk_areasize.
         */
        private final String fragmentShaderCode
                = "precision highp float;"
                + "precision highp sampler2D;"
                + "uniform vec4 vColor;"
                + "varying vec2 v_texCoord;"
                + "uniform sampler2D s_texture;"
                + "uniform sampler2D s_texPP;"
                + "uniform highp vec2 fk_areasize;"
                + "uniform float bright;"
                + "void main() {"
                + " highp  vec4 cuv = texture2D( s_texPP, v_texCoord);"
                + " cuv *=255.0;"
                + " highp vec2 uv;"
                + " cuv.x += floor(mod(cuv.z+0.5,16.0))*256.0;"
                + " cuv.y += floor((cuv.z+0.5)/16.0)*256.0;"
                + " uv = cuv.xy +0.5;"
                + " uv *= fk_areasize; "
                + " gl_FragColor = texture2D( s_texture, uv ); "
                +" gl_FragColor.rgb *= bright;"
                + "}";

        private int mProgram;
        private int mTexSamplerHandle;
        private int mTexSamplerPP;
        private int mPositionHandle;
        private int mUvHandle;
        private int mOutRectHandle;
        private int mUVRectHandle;
        private int uvBeginHandle;
        private int mAreaSizeHandle;
        private int mBrightHandle;

        private float[] vdef = new float[4];

        Shader1() {

        }

        /**
         * Compiles and links both shaders and caches the locations that drawRect uses; it must run
         * with the GL context current before any draw.
         */
        public void initRender() {
            int fragmentShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
            int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);
            mProgram = GlWrapper.glCreateProgram();
            GlWrapper.glAttachShader(mProgram, vertexShader);
            GlWrapper.glAttachShader(mProgram, fragmentShader);
            GlWrapper.glLinkProgram(mProgram);

            mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
            mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
            mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
            mTexSamplerPP = GlWrapper.glGetUniformLocation(mProgram, "s_texPP");
            mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
            mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
            mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
            mAreaSizeHandle = GlWrapper.glGetUniformLocation(mProgram, "fk_areasize");
            uvBeginHandle = GlWrapper.glGetUniformLocation(mProgram, "uv_Begin");

        }

        public void release() {
            GlWrapper.glDeleteProgram(mProgram);
        }

        /**
         * Uploads as many rect and uv vec4 pairs as refreshOutRectList reports, then draws six
         * vertices per rect with the lookup shader. Nothing is drawn when that count is 0 or when
         * areaRect is under one pixel wide or high.
         */
        public void drawRect(
                int texture, android.graphics.RectF outRect,
                android.graphics.RectF srcUvRect, int blend,
                int ppTexture, android.graphics.RectF areaRect,
                float fuv_begin, float fuv_end
        ) {

            GlWrapper.glUseProgram(mProgram);
            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            GlWrapper.glVertexAttribPointer(
                    mPositionHandle, mRender.getVertexSize(),
                    GLES20.GL_FLOAT, false,
                    mRender.getVertexStride(), mRender.getVertexBuffer());

            GlWrapper.glEnableVertexAttribArray(mUvHandle);
            GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false, 0, mRender.getUvBuffer());

            if (outRect == null) {
                mRender.getFullRect();
            }
            // refreshOutRectList fills EglRender's rect and uv lists from outRect and srcUvRect
            // and returns how many entries are valid; both lists are read just below.
            int outrect_count = mRender.refreshOutRectList(outRect, srcUvRect);
            if (outrect_count == 0) {
                return;
            }
            float[] outlist = mRender.getOutRectlist();

            // Each uniform array receives outrect_count vec4s from its list, and the shader
            // declares room for 16.
            GlWrapper.glUniform4fv(mOutRectHandle, outrect_count, outlist, 0);
            GlWrapper.glUniform4fv(mUVRectHandle, outrect_count, mRender.getOutUVList(), 0);

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);

            // The lookup texture goes on unit 1 so the source can stay on unit 0.
            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE1);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, ppTexture);
            GlWrapper.glUniform1i(mTexSamplerPP, 1);
            // A brightness of 1.0 leaves the sampled rgb unchanged.
            GlWrapper.glUniform1f(mBrightHandle, 1.0f);

            // areaRect gives the lookup coordinate space in pixels, and its reciprocal turns
            // decoded pixel coordinates into 0..1 texture coordinates. With a 1024x768 area, the
            // decoded (266.5, 532.5) becomes about (0.260, 0.693).
            float pp_w = areaRect.width();
            float pp_h = areaRect.height();
            // A size under one pixel ends the call before drawing, after the textures and uniforms
            // have already been set.
            if (pp_w < 1.0f || pp_h < 1.0f) {
                return;
            }
            GlWrapper.glUniform2f(mAreaSizeHandle, 1.0f / pp_w, 1.0f / pp_h);
            mRender.setBlendMode(0);
            // Six vertices per rect; the shared vertex buffer must hold that many.
            GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, outrect_count * 6);

        }
    }

    /**
     * Program that draws arbitrary triangles in screen pixels, where each vertex names the
     * sub-rectangle of the source texture into which its lookup results are mapped.
     */
    class Shader2 {

        /**
         * Positions are in screen pixels, shifted by dxy and scaled by fkscreen (1/width,
         * 1/height) into clip space with y flipped. uvRange arrives as left, top, right, bottom.
         * Turning its zw into width and height lets uv be normalised within that range for the
         * lookup texture. With range (0.5, 0, 1, 0.5) and uv (0.75, 0.25), v_texCoord is (0.5,
         * 0.5).
         */
        private final String VS_Rect
                = "attribute vec4 vPosition;"
                + "attribute vec2 uv;"
                + "attribute vec4 uvRange;"
                + "varying vec2 v_texCoord;"
                + "varying vec4 range;"
                + "uniform vec2 fkscreen;"
                + "uniform vec2 dxy;"
                + "void main() {"
                + "  float x = (vPosition.x+dxy.x)*fkscreen.x*2.0-1.0;"
                + "  float y = 1.0-(vPosition.y+dxy.y)*fkscreen.y*2.0;"
                + "  gl_Position=vec4(x,y,0.0,1.0);"
                +"range = uvRange;"
                +"range.zw = range.zw-range.xy;"
                + "  v_texCoord = (uv-range.xy)/range.zw;"
                + "}";

        /**
         * Decodes the lookup texel with integer maths after rounding each channel by +0.5, giving
         * nx = (b mod 16) * 256 + r and ny = (b / 16) * 256 + g, the same coordinates Shader1
         * derives. The texel centre is divided by the lookup size and then mapped back into the
         * vertex's uv range. With r=10, g=20, b=33, a 1024x1024 lookup and range origin (0.5, 0)
         * with size (0.5, 0.5), the decode gives (266, 532). Dividing gives about (0.260, 0.520),
         * and scaling and offsetting gives (0.630, 0.260).
         */
        private final String fragmentShaderCode
                = "precision highp float;"
                + "precision highp sampler2D;"
                + "uniform vec4 vColor;"
                + "varying vec2 v_texCoord;"
                + "varying vec4 range;"
                + "uniform sampler2D s_texture;"
                + "uniform sampler2D s_texPP;"
                + "uniform highp vec2 fk_ppoutsize;"
                + "uniform float bright;"
                + "void main() {"
                + " highp  vec4 cuv = texture2D( s_texPP, v_texCoord);"
                + " cuv *= 255.0;"
                + " ivec4 c;"
                + " c = ivec4(cuv+0.5);"
                + " int cb1 = c.b/16;"
                + " int nx = (c.b-cb1*16)*256 + c.r;"
                + " int ny = (c.b/16)*256 + c.g;"
                + "  highp vec2 uv;"
                + " uv.x = float(nx); uv.y = float(ny);"
                + "  uv.xy += 0.5;"
                + " uv *= fk_ppoutsize;"
                + " uv *= range.zw;"
                + " uv += range.xy;"
                + " gl_FragColor = texture2D( s_texture, uv );"
                +" gl_FragColor.rgb *= bright;"
                + "}";

        private int mProgram;
        private int mTexSamplerHandle;
        private int mTexSamplerPP;
        private int mPositionHandle;
        private int mUvHandle;
        private int mAreaSizeHandle;
        private int uvRangeHandle;
        private int screenHandle;
        private int dxyHandle;
        private int mBrightHandle;

        private float[] vdef = new float[4];

        Shader2() {

        }

        public void initRender() {
            int fragmentShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
            int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);
            mProgram = GlWrapper.glCreateProgram();
            GlWrapper.glAttachShader(mProgram, vertexShader);
            GlWrapper.glAttachShader(mProgram, fragmentShader);
            GlWrapper.glLinkProgram(mProgram);

            mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
            mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
            uvRangeHandle = GlWrapper.glGetAttribLocation(mProgram, "uvRange");
            mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
            mTexSamplerPP = GlWrapper.glGetUniformLocation(mProgram, "s_texPP");
            mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
            mAreaSizeHandle = GlWrapper.glGetUniformLocation(mProgram, "fk_ppoutsize");
            screenHandle = GlWrapper.glGetUniformLocation(mProgram, "fkscreen");
            dxyHandle = GlWrapper.glGetUniformLocation(mProgram, "dxy");

        }

        public void release() {
            GlWrapper.glDeleteProgram(mProgram);
        }

        /**
         * Draws trgcount triangles (trgcount * 3 vertices) from the interleaved layout, reading
         * vbo when it is nonzero and otherwise the client-side vertex buffer. sw and sh are the
         * screen size in pixels, and fpp_w and fpp_h are the lookup texture size; nothing is drawn
         * when either lookup size is below 1. For a buffer that createVertexBuffer built for n
         * rectangles, trgcount is 2n.
         */
        public void drawTrangleList(int srcTex, int ppTex,
                int fpp_w, int fpp_h,
                Buffer vertex, int vbo, int trgcount,
                int sw, int sh,
                int src_w,
                float offset
        ) {
            // With neither a buffer nor a VBO there is nothing to read.
            if (vertex == null && vbo == 0) {
                return;
            }
            GlWrapper.glUseProgram(mProgram);
            // While a VBO is bound, the last argument of glVertexAttribPointer is a byte offset
            // into it rather than client memory.
            if (vbo != 0) {
                GlWrapper.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
            }

            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            if (vbo != 0) {
                GlWrapper.glVertexAttribPointer(
                        mPositionHandle, 3,
                        GLES20.GL_FLOAT, false,
                        VERTEXSIZE, 0);
            } else {
                // Each pointer call reads the buffer's position at that moment, so the position is
                // set just before each call. Position counts elements, so 0, 3 and 5 are float
                // offsets only for a FloatBuffer, such as the one createVertexBuffer returns.
                vertex.position(0);
                GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false,
                        VERTEXSIZE, vertex);
            }

            GlWrapper.glEnableVertexAttribArray(mUvHandle);
            if (vbo != 0) {
                GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false, VERTEXSIZE, 3 * 4);
            } else {
                vertex.position(3);
                GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false,
                        VERTEXSIZE, vertex);
            }

            GlWrapper.glEnableVertexAttribArray(uvRangeHandle);
            if (vbo != 0) {
                GlWrapper.glVertexAttribPointer(uvRangeHandle, 4, GLES20.GL_FLOAT, false, VERTEXSIZE, (3 + 2) * 4);
            } else {
                vertex.position(5);
                GlWrapper.glVertexAttribPointer(uvRangeHandle, 4, GLES20.GL_FLOAT, false,
                        VERTEXSIZE, vertex);
            }
            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, srcTex);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE1);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, ppTex);
            GlWrapper.glUniform1i(mTexSamplerPP, 1);
            GlWrapper.glUniform1f(mBrightHandle, 1.0f);

            // Pixel-to-unit scale that the vertex shader uses for positions.
            GlWrapper.glUniform2f(screenHandle, 1.0f / sw, 1.0f / sh);
            if (((float) fpp_w) < 1.0f || ((float) fpp_h) < 1.0f) {
                return;
            }
            // Reciprocal of the lookup size, turning decoded pixel coordinates into 0..1 before
            // the range mapping.
            GlWrapper.glUniform2f(mAreaSizeHandle, 1.0f / fpp_w, 1.0f / fpp_h);
            // A nonzero offset adds two passes shifted horizontally by -offset and +offset pixels.
            // dxy is reset to zero before the centre pass.
            if (offset != 0) {
                GlWrapper.glUniform2f(dxyHandle, -offset, 0);
                GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, trgcount * 3);
                GlWrapper.glUniform2f(dxyHandle, offset, 0);
                GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, trgcount * 3);
            }

            GlWrapper.glUniform2f(dxyHandle, 0, 0);
            GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, trgcount * 3);
            // Unbinding afterwards means later attribute pointers that pass client Buffers read
            // client memory again instead of VBO offsets.
            if (vbo != 0) {
                GlWrapper.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            }

        }

    }
    /**
     * One instance of each program, compiled by initRender and drawing through mRender's shared
     * state.
     */
    Shader1 mShader1 = new Shader1();
    Shader2 mShader2 = new Shader2();

    /**
     * Shader1 compiles first. If either throws, state becomes emShaderFailed, and a throw from
     * Shader1 leaves Shader2 uncompiled; otherwise state becomes emShaderOk.
     */
    public void initRender() {
        try {
            mShader1.initRender();
            mShader2.initRender();
            state = EglRender.EglShaderState.emShaderOk;
        } catch (Exception ex) {
            state = EglRender.EglShaderState.emShaderFailed;
            ex.printStackTrace();
        }
    }

    public void release() {
        mShader1.release();
        mShader2.release();
    }

    /**
     * Writes one nine-float vertex at vbase: the position, the uv, then the range as left, top,
     * right, bottom, which the vertex shader converts to origin and size.
     */
    private void setvertex(float[] v, int vbase, float x, float y, float z, float uin, float vin, android.graphics.RectF uvrag) {
        v[vbase + 0] = x;
        v[vbase + 1] = y;
        v[vbase + 2] = z;

        v[vbase + 3] = uin;
        v[vbase + 4] = vin;

        v[vbase + 5] = uvrag.left;
        v[vbase + 6] = uvrag.top;
        v[vbase + 7] = uvrag.right;
        v[vbase + 8] = uvrag.bottom;

    }

    /**
     * Builds the interleaved vertex data for Shader2, with six vertices (two triangles) per
     * rectangle taken from the first trang_count entries of vertexs. Each vertex takes the
     * matching corner of uvdata as its uv and the whole uvdata rect as its range. It returns null
     * for a zero count, a null vertexs, or a uvdata list whose size differs from vertexs, and both
     * lists must hold at least trang_count entries.
     */
    public Buffer createVertexBuffer(
            int trang_count,
            ArrayList<TGtRect> vertexs,
            ArrayList<TGtRect> uvdata
    ) {
        // trgs counts vertices, 3 * 2 per rectangle; for 2 rectangles that is 12 vertices, 108
        // floats and 432 bytes.
        final int trgs = trang_count * 3 * 2;
        if (trgs == 0) {
            return null;
        }
        if (vertexs == null) {
            return null;
        }
        if (uvdata != null) {
            if (uvdata.size() != vertexs.size()) {
                return null;
            }
        }

        // Direct buffer in native byte order, as GL client-side arrays need.
        FloatBuffer buf = ByteBuffer
                .allocateDirect(VERTEXSIZE * trgs)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // x0 is the float index of the next vertex and advances by VERTEXFLOAT each time.
        int x0 = 0;
        float[] arr = new float[VERTEXFLOAT * trgs];
        if (uvdata != null) {
            // Each rect is split along the diagonal from top-right to bottom-left, into the
            // triangles (right,top),(left,top),(left,bottom) and
            // (right,top),(left,bottom),(right,bottom).
            for (int i = 0; i < trang_count; ++i) {
                setvertex(arr, x0,
                        vertexs.get(i).right, vertexs.get(i).top, 0,
                        uvdata.get(i).right, uvdata.get(i).top,
                        uvdata.get(i)
                );
                x0 += VERTEXFLOAT;
                setvertex(arr, x0,
                        vertexs.get(i).left, vertexs.get(i).top, 0,
                        uvdata.get(i).left, uvdata.get(i).top,
                        uvdata.get(i)
                );
                x0 += VERTEXFLOAT;
                setvertex(arr, x0,
                        vertexs.get(i).left, vertexs.get(i).bottom, 0,
                        uvdata.get(i).left, uvdata.get(i).bottom,
                        uvdata.get(i)
                );
                x0 += VERTEXFLOAT;
                setvertex(arr, x0,
                        vertexs.get(i).right, vertexs.get(i).top, 0,
                        uvdata.get(i).right, uvdata.get(i).top,
                        uvdata.get(i)
                );
                x0 += VERTEXFLOAT;
                setvertex(arr, x0,
                        vertexs.get(i).left, vertexs.get(i).bottom, 0,
                        uvdata.get(i).left, uvdata.get(i).bottom,
                        uvdata.get(i)
                );
                x0 += VERTEXFLOAT;
                setvertex(arr, x0,
                        vertexs.get(i).right, vertexs.get(i).bottom, 0,
                        uvdata.get(i).right, uvdata.get(i).bottom,
                        uvdata.get(i)
                );
                x0 += VERTEXFLOAT;
            }
        } else {
            // Without uvdata, every vertex gets uv (0,0) and the unit range, so Shader2's
            // v_texCoord is (0,0) across each triangle and one lookup texel decides every sample.
            RectF unitUv = new RectF(0, 0, 1, 1);
            for (int i = 0; i < trang_count; ++i) {
                setvertex(arr, x0,
                        vertexs.get(i).right, vertexs.get(i).top, 0,
                        0, 0,
                        unitUv
                );
                x0 += VERTEXFLOAT;
                setvertex(arr, x0,
                        vertexs.get(i).left, vertexs.get(i).top, 0,
                        0, 0,
                        unitUv);
                x0 += VERTEXFLOAT;
                setvertex(arr, x0,
                        vertexs.get(i).left, vertexs.get(i).bottom, 0,
                        0, 0,
                        unitUv);
                x0 += VERTEXFLOAT;
                setvertex(arr, x0,
                        vertexs.get(i).right, vertexs.get(i).top, 0,
                        0, 0,
                        unitUv);
                x0 += VERTEXFLOAT;
                setvertex(arr, x0,
                        vertexs.get(i).left, vertexs.get(i).bottom, 0,
                        0, 0,
                        unitUv);
                x0 += VERTEXFLOAT;
                setvertex(arr, x0,
                        vertexs.get(i).right, vertexs.get(i).bottom, 0,
                        0, 0,
                        unitUv);
                x0 += VERTEXFLOAT;
            }
        }

        // Rewinds after the bulk put so that readers start at the first vertex.
        buf.put(arr).position(0);
        return buf;
    }

}

/*
 * Draws a textured rectangle that can bend into a page-curl shape, built as a strip of maxcount
 * columns with two triangles each. initRender compiles and links the shader pair, looks up
 * attribute and uniform locations and calls initBuffer, which allocates the staging arrays and
 * direct buffers. drawRect should only follow a successful initRender. Each drawRect call rebuilds
 * the strip through refreshPos for the curl amount a, binds the three buffers, sets the output and
 * texture rectangles, brightness and blend mode, and draws maxcount*6 vertices. In the vertex
 * shader the first position component drives screen vertical and the second drives screen
 * horizontal, and UVs are swapped the same way.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.GL_FLOAT;
import static android.opengl.GLES20.GL_FRAGMENT_SHADER;
import static android.opengl.GLES20.GL_TEXTURE0;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TRIANGLES;
import static android.opengl.GLES20.GL_VERTEX_SHADER;

public class EglShaderDrawPageUp {
    EglRender mRender = null;
    private int mProgram;
    private int mPositionHandle;
    private int mUvHandle;
    private int mTexSamplerHandle;
    private int mNormalHandle;
    private int mOutRectHandle; // 输出矩形
    private int mUVRectHandle; // 纹理矩形
    private int mBrightHandle; // 亮度
    /**
     * Starts as emShaderNull; initRender sets it to emShaderOk, or to emShaderFailed if setup
     * throws.
     */
    EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;
    /**
     * Number of strip columns (32). The staging arrays hold 6 vertices per column, and the curve
     * is sampled at maxcount+1 points.
     */
    private int maxcount = 0x20;
    private float[] vdef = new float[4];
    int debug = 0;

    /**
     * Mixes the texel 75% toward grey 0.7, keeping alpha, then blends toward that grey by
     * backWeight. A back-facing column (backWeight 1) gives 0.25*c + 0.525 per channel before rgb
     * is scaled by bright.
     */
    private final String fragmentShaderCode =
            "precision mediump float;" +
            "uniform vec4 vColor;" +
                "varying vec2 v_texCoord;" +
                "varying float backWeight;" +
                "uniform sampler2D s_texture;" + // 纹理
                "uniform float bright;" +
                "void main() { vec4 color;" +
                "  color = texture2D( s_texture, v_texCoord );" +
                "  vec4 backcolor = mix(color,vec4(0.7,0.7,0.7,color.a),0.75);"+
                " color=mix(color,backcolor,backWeight); gl_FragColor = color;" +
                "  gl_FragColor.rgb *= bright;}";

    /**
     * Places unit-square coordinates inside outrect (canvas fractions) and then in clip space,
     * with vPosition.x running vertically and vPosition.y horizontally. Example: outrect (0.1, 0,
     * 0.5, 1) and vPosition.y=1 give x = (0.1+0.5)*2-1 = 0.2. A normal z of -1 yields backWeight
     * 1.
     */
    private final String VS_Rect =
            "uniform vec4 outrect;" + // 输出矩形
            "uniform vec4 suv;" + // 纹理矩形
            "attribute vec4 vPosition;" + // 位置
            "attribute vec2 uv;" +  // UV
            "attribute vec3 vNormal;"+
            "varying vec2 v_texCoord;" + // 变换后的UV
            "varying vec2 uv0;" + // 原始UV
            "uniform vec4 auv;" + // 原始UV
            "varying float backWeight;"+
            "void main() {" +
            "  gl_Position = vPosition;" +
            "  gl_Position.x = (outrect.x + vPosition.y*outrect.z)*2.0-1.0;" + // 矩形变换
            "  gl_Position.y = 1.0-(outrect.y + vPosition.x*outrect.w)*2.0;" + // 矩形变换
            "  vec2 uv1 = vec2(uv.y,uv.x);" +
            "  v_texCoord = suv.xy+uv1*suv.zw;" +/* 矩形变换*/
            "  uv0 = auv.xy+uv*auv.zw;"+
            "  backWeight = clamp(-vNormal.z,0.0,1.0);" + // 背面权重
            "}";

    public EglShaderDrawPageUp(EglRender canvas) {
        mRender = canvas;
    }

    /**
     * vx/vy hold the curve sample points and vn the facing sign (+1 or -1) at each sample, so each
     * needs maxcount+1 entries.
     */
    private float[] vx, vy, vn;
    /**
     * Staging arrays use 3 floats per vertex for positions and normals and 2 for UVs. refreshPos
     * fills them and copies them into the direct buffers that GL reads.
     */
    private float[] vtxbuf;
    private float[] uvbuf;
    private FloatBuffer vertexBuffer = null; // 顶点缓冲
    private FloatBuffer uvBuffer = null;
    private FloatBuffer normalBuffer = null;

    private float[] nmbuf;

    void initBuffer() {
        vtxbuf = new float[(maxcount) * 6 * 3];
        uvbuf = new float[(maxcount) * 6 * 2];
        nmbuf = new float[(maxcount) * 6 * 3];
        vx = new float[maxcount + 1];
        vy = new float[maxcount + 1];
        vn = new float[maxcount + 1];
        vertexBuffer = ByteBuffer.allocateDirect(vtxbuf.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvBuffer = ByteBuffer.allocateDirect(uvbuf.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        normalBuffer = ByteBuffer.allocateDirect(nmbuf.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        float uvbase = 0;
        float uvstep = 1f / maxcount;
        for (int i = 0; i < maxcount; i++) {
            putRectUV(uvbuf, i * 12, uvbase, 0, uvbase + uvstep, 1);
            uvbase += uvstep;
        }
        ((Buffer) uvBuffer).position(0);
        uvBuffer.put(uvbuf);
        ((Buffer) uvBuffer).position(0);
        // Fills positions and normals for the flat state, so every buffer holds valid data before
        // the first draw.
        refreshPos(0);
    }

    /**
     * Writes two triangles for an axis-aligned rectangle into 2-float slots in the corner order
     * (x1,y),(x,y),(x,y1),(x1,y),(x,y1),(x1,y1). putRectXY and putQuad follow the same order, so
     * UVs, positions and normals line up vertex by vertex.
     */
    void putRectUV(float[] vtx, int pos, float x, float y, float x1, float y1) {
        vtx[pos + 0] = x1;
        vtx[pos + 1] = y;
        pos += 2;
        vtx[pos + 0] = x;
        vtx[pos + 1] = y;
        pos += 2;
        vtx[pos + 0] = x;
        vtx[pos + 1] = y1;
        pos += 2;
        vtx[pos + 0] = x1;
        vtx[pos + 1] = y;
        pos += 2;
        vtx[pos + 0] = x;
        vtx[pos + 1] = y1;
        pos += 2;
        vtx[pos + 0] = x1;
        vtx[pos + 1] = y1;
    }

    /**
     * Uses the same corner order as putRectUV but with a 3-float stride. Only the first two
     * components are written; the third keeps the array's initial 0.
     */
    void putRectXY(float[] vtx, int pos, float x, float y, float x1, float y1) {
        vtx[pos + 0] = x1;
        vtx[pos + 1] = y;
        pos += 3;
        vtx[pos + 0] = x;
        vtx[pos + 1] = y;
        pos += 3;
        vtx[pos + 0] = x;
        vtx[pos + 1] = y1;
        pos += 3;
        vtx[pos + 0] = x1;
        vtx[pos + 1] = y;
        pos += 3;
        vtx[pos + 0] = x;
        vtx[pos + 1] = y1;
        pos += 3;
        vtx[pos + 0] = x1;
        vtx[pos + 1] = y1;
    }

    /**
     * Takes corners P0..P3 and emits the triangles (P1,P0,P3) and (P1,P3,P2). With refreshPos's
     * arguments, P0/P1 form the vy-1 edge and P3/P2 the vy edge, which matches the UV corners
     * (…,0) and (…,1).
     */
    void putQuad(float[] vtx, int pos, float x, float y, float x1, float y1, float x2,
                 float y2, float x3, float y3) {
        vtx[pos + 0] = x1;
        vtx[pos + 1] = y1;
        pos += 3;
        vtx[pos + 0] = x;
        vtx[pos + 1] = y;
        pos += 3;
        vtx[pos + 0] = x3;
        vtx[pos + 1] = y3;
        pos += 3;
        vtx[pos + 0] = x1;
        vtx[pos + 1] = y1;
        pos += 3;
        vtx[pos + 0] = x3;
        vtx[pos + 1] = y3;
        pos += 3;
        vtx[pos + 0] = x2;
        vtx[pos + 1] = y2;
    }

    /**
     * Writes only the z component (offset 2) of each of six 3-float normals, in putQuad's vertex
     * order. Called with (vn[i], vn[i+1], vn[i+1], vn[i]), the sequence is vn[i+1], vn[i], vn[i],
     * vn[i+1], vn[i], vn[i+1].
     */
    void putNormal(float[] vtx, int pos, float x, float y, float x2, float x3) {
        pos += 2;
        vtx[pos] = y;
        pos += 3;
        vtx[pos] = x;
        pos += 3;
        vtx[pos] = x3;
        pos += 3;
        vtx[pos] = y;
        pos += 3;
        vtx[pos] = x3;
        pos += 3;
        vtx[pos] = x2;
    }

    /**
     * Rebuilds all three staging arrays for curl amount a, clamped to [0,1], and copies them into
     * the direct buffers. Each buffer's position is reset to 0 afterwards so glVertexAttribPointer
     * reads from the start.
     */
    void refreshPos(float a) {
        if (a < 0) {
            a = 0;
        }
        if (a > 1) {
            a = 1;
        }
        if (a == 0) { // 如果a为0，则画一个普通的矩形
            float xx = (0.0f), xx2, xx1;
            float step0 = (1f / maxcount);
            float uvbase = 0;
            float uvstep = 1f / maxcount;
            for (int i = 0; i < maxcount; i++, xx = xx2, uvbase += uvstep) {
                // Column i spans i/maxcount to (i+1)/maxcount with the same UV span. All normals
                // are +1, so no column gets the grey back tint.
                xx1 = xx + step0;
                // 左上角，右下角
                putRectUV(uvbuf, i * 12, uvbase, 0, uvbase + uvstep, 1);
                putRectXY(vtxbuf, i * 18, xx, 0, xx1, 1);
                putNormal(nmbuf, i * 18, 1, 1, 1, 1);

                xx2 = xx1;
            }
            ((Buffer) vertexBuffer).position(0);
            vertexBuffer.put(vtxbuf);
            ((Buffer) vertexBuffer).position(0);

            ((Buffer) normalBuffer).position(0);
            normalBuffer.put(nmbuf);
            ((Buffer) normalBuffer).position(0);

            ((Buffer) uvBuffer).position(0);
            uvBuffer.put(uvbuf);
            ((Buffer) uvBuffer).position(0);

            return;
        }
        // Sets the end points of the curve. Example: a=1 gives a1=0.7, endlen=-0.5, starteg=0.25
        // and endeg=0.91, so the far end lands at (-0.5, 0.7).
        float a1 = 1 - a * 0.3f; // 及最终底下缩小0.3;
        float endlen = -1.5f * a + 1;
        float starteg = (1 + endlen) * .5f;
        float endeg = (1 - a1) * .7f + a1;

        float xx = 0, xx1, step0 = 1f / maxcount;
        // Samples two quadratic Bezier curves at t=i/maxcount: vx with control values 0, starteg,
        // endlen and vy with 1, endeg, a1. A sample whose vx is not greater than the previous one
        // is marked back-facing. For a=1, vx rises until t=0.25 and then falls, so later columns
        // show the back.
        for (int i = 0; i <= maxcount; i++) {
            float naa = (1.0f - xx);
            vx[i] = naa * (naa * 0 + xx * starteg) + xx * (starteg * naa + xx
                    * endlen);
            vy[i] = naa * (1 * naa + xx * endeg) + xx * (naa * endeg + xx * a1);
            if (i == 0)
                vn[0] = 1.0f;
            else
                vn[i] = vx[i] > vx[i - 1] ? 1.0f : -1.0f;
            xx += step0;
        }
        xx = 0;
        float step = 1f / maxcount;
        for (int i = 0; i < maxcount; i++) {
            xx1 = xx + step;
            // 左上角，右下角
            float uvx1 = vn[i] < 0 ? xx : vx[i];
            float uvx2 = vn[i + 1] < 0 ? xx1 : vx[i + 1];
            putRectUV(uvbuf, i * 12, uvx1, 0, uvx2, 1);
            xx = xx1;
        }
        // Each column becomes a band between consecutive samples, running from vy-1 to vy. The
        // band shifts along the second axis as vy drops from 1 toward a1.
        for (int i = 0; i < maxcount; i++) {
            putQuad(vtxbuf, i * 18, vx[i], vy[i] - 1, vx[i + 1],
                    vy[i + 1] - 1, vx[i + 1], vy[i + 1], vx[i], vy[i]);
            putNormal(nmbuf, i * 18, vn[i], vn[i + 1], vn[i + 1],
                    vn[i]);
        }
        ((Buffer) vertexBuffer).position(0);
        vertexBuffer.put(vtxbuf);
        ((Buffer) vertexBuffer).position(0);

        ((Buffer) normalBuffer).position(0);
        normalBuffer.put(nmbuf);
        ((Buffer) normalBuffer).position(0);

        ((Buffer) uvBuffer).position(0);
        uvBuffer.put(uvbuf);
        ((Buffer) uvBuffer).position(0);
    }

    public void initRender() {
        try {
            int fragmentShader = EglRender.loadShader(GL_FRAGMENT_SHADER, fragmentShaderCode);
            int vertexShader = EglRender.loadShader(GL_VERTEX_SHADER, VS_Rect);
            mProgram = GlWrapper.glCreateProgram();
            GlWrapper.glAttachShader(mProgram, vertexShader);
            GlWrapper.glAttachShader(mProgram, fragmentShader);
            GlWrapper.glLinkProgram(mProgram);
            mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
            mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
            mNormalHandle = GlWrapper.glGetAttribLocation(mProgram, "vNormal");
            mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
            mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
            mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
            mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
            // Buffers are allocated only here, so drawRect without a successful initRender fails
            // on the null staging arrays.
            initBuffer();
            state = EglRender.EglShaderState.emShaderOk;
        } catch (Exception e) {
            // Any exception from shader loading or buffer setup is printed and recorded in state
            // rather than propagated.
            state = EglRender.EglShaderState.emShaderFailed;
            e.printStackTrace();
        }
    }

    public void release() {
        GlWrapper.glDeleteProgram(mProgram);
    }

    /**
     * outrc is in canvas pixels, and null means the full canvas. uvrect is in texture fractions,
     * and null means the whole texture.
     */
    public void drawRect(int texid, RectF outrc, RectF uvrect, int blend, float a) {
        refreshPos(a);
        GlWrapper.glUseProgram(mProgram);
        GlWrapper.glEnableVertexAttribArray(mPositionHandle);
        // Positions and normals are 3 floats with a 12-byte stride; UVs are tightly packed pairs.
        GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GL_FLOAT, false, 12, vertexBuffer);
        GlWrapper.glEnableVertexAttribArray(mUvHandle);
        GlWrapper.glVertexAttribPointer(mUvHandle, 2, GL_FLOAT, false, 0, uvBuffer);
        GlWrapper.glEnableVertexAttribArray(mNormalHandle);
        GlWrapper.glVertexAttribPointer(mNormalHandle, 3, GL_FLOAT, false, 12, normalBuffer);
        if (outrc == null)
            outrc = mRender.getFullRect();
        // Example: outrc.left 100 on a 1000-wide canvas gives 0.1, which the vertex shader maps to
        // clip x -0.8 where vPosition.y is 0.
        vdef[0] = outrc.left / mRender.getCanvasWidth();
        vdef[1] = outrc.top / mRender.getCanvasHeight();
        vdef[2] = outrc.width() / mRender.getCanvasWidth();
        vdef[3] = outrc.height() / mRender.getCanvasHeight();
        GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef, 0); // 矩形
        if (uvrect != null) {
            vdef[0] = uvrect.left;
            vdef[1] = uvrect.top;
            vdef[2] = uvrect.width();
            vdef[3] = uvrect.height();

        } else {
            vdef[0] = 0;
            vdef[1] = 0;
            vdef[2] = 1;
            vdef[3] = 1;
        }
        GlWrapper.glUniform4fv(mUVRectHandle, 1, vdef, 0); // 矩形

        int maxcc = maxcount;
        // Set the active texture unit to texture unit 0.
        int set_sampler_to_texture_unit = GL_TEXTURE0;
        GlWrapper.glActiveTexture(set_sampler_to_texture_unit);
        GlWrapper.glBindTexture(GL_TEXTURE_2D, texid);
        // The sampler uniform takes the unit index (0 here), not the GL_TEXTURE0 enum value.
        GlWrapper.glUniform1i(mTexSamplerHandle, set_sampler_to_texture_unit - GL_TEXTURE0);
        GlWrapper.glUniform1f(mBrightHandle, g.getBright());
        mRender.setBlendMode(blend);
        // Draws every column at 6 vertices each, 192 vertices when maxcount is 32.
        GlWrapper.glDrawArrays(GL_TRIANGLES, 0, maxcc * 6);
    }
}

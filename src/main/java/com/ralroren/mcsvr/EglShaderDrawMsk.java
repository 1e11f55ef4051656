/*
 * Composites a source texture onto the currently bound render target, scaling its colour and alpha
 * by a sampled mask texture, using OpenGL ES 2.0. initRender fills a direct vertex buffer that
 * four inner program classes share, then builds those programs. drawRect turns rectangles into
 * reused quads, and drawQuad picks one program from the fastMsk and isNegMsk flags. The four
 * programs share one vertex shader and differ only in the mask term: red, one minus red, alpha, or
 * one minus alpha. initRender must succeed before any draw, and release deletes the programs so
 * that a later initRender rebuilds them.
 */
package com.ralroren.mcsvr;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Per-draw scratch data lives in fields: the three quads and each program's uniform arrays.
 * Drawing therefore allocates nothing, but calls on one instance must not overlap. GL calls need
 * the context that was current when initRender ran.
 */
public class EglShaderDrawMsk {
    // two triangles; x holds the corner index into the quad points
    float[] VERTEX = {
            1, 0, 0,
            0, 0, 0,
            3, 0, 0,
            1, 0, 1,
            3, 0, 1,
            2, 0, 1
    };

    /**
     * Holds VERTEX as six vertices of three floats. Only x reaches the shaders, as a corner index
     * 0 to 3 for triangles (1,0,3) and (1,3,2), which together cover corners 0-1-2-3 of the quad.
     * All four programs read this one buffer.
     */
    private FloatBuffer vertexBuffer;

    /**
     * Supplies the canvas size, brightness and blend setup on every program draw. It is
     * dereferenced on each draw, so it must be non-null by then.
     */
    EglRender mRender = null;

    /**
     * initRender sets this to emShaderFailed at its start, and so does any program whose setup
     * throws. It becomes emShaderOk only after all four programs exist.
     */
    EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;


    /**
     * There is one program per mask mode. Each field stays null until initRender creates it, and
     * release sets it back to null.
     */
    private RedAlphaShader redAlphaShader;
    private RedAlphaNegShader redAlphaNegShader;
    private AlphaShader alphaShader;
    private AlphaNegShader alphaNegShader;

    /**
     * Only stores the renderer; no GL work happens until initRender.
     */
    public EglShaderDrawMsk(EglRender r){
        mRender = r;

    }


    /**
     * Builds the vertex buffer and any program not yet created, and returns false as soon as one
     * program's setup fails.
     */
    public boolean initRender() {
        // initialize vertex byte buffer for shape coordinates
        ByteBuffer bb = ByteBuffer.allocateDirect(
                // (# of coordinate values * 4 bytes per float)
                VERTEX.length * 4);
        // GL reads vertex data straight from this memory, so the buffer must be direct and in the
        // platform's native byte order. Its size is 6 vertices x 3 floats x 4 bytes = 72 bytes.
        bb.order(ByteOrder.nativeOrder());

        vertexBuffer = bb.asFloatBuffer();
        // put leaves the position at 18, and glVertexAttribPointer reads from the current
        // position, so the buffer is rewound right after.
        vertexBuffer.put(VERTEX);
        ((Buffer) vertexBuffer).position(0);

        // Marked failed up front so that any early return below leaves the failure recorded.
        state = EglRender.EglShaderState.emShaderFailed;

        // A program is created only while its field is null. A second call after success keeps the
        // existing programs and only rebuilds the vertex buffer.
        if( redAlphaShader == null ){
            redAlphaShader = new RedAlphaShader();

            if( !redAlphaShader.initRender() )
                return false;
        }

        if( redAlphaNegShader == null ){
            redAlphaNegShader = new RedAlphaNegShader();

            if( !redAlphaNegShader.initRender() )
                return false;
        }

        if( alphaShader == null ){
            alphaShader = new AlphaShader();

            if( !alphaShader.initRender() )
                return false;
        }

        if( alphaNegShader == null ){
            alphaNegShader = new AlphaNegShader();

            if( !alphaNegShader.initRender() )
                return false;
        }


        // Reached only when every program either existed already or initialised without throwing.
        state = EglRender.EglShaderState.emShaderOk;
        return true;
    }

    /**
     * Deletes each existing program and nulls its field so the next initRender recreates it.
     * vertexBuffer and state are left as they are, and calling release again does nothing.
     */
    public void release() {
        if( redAlphaShader != null ){
            redAlphaShader.release();
            redAlphaShader = null;
        }

        if( redAlphaNegShader != null ){
            redAlphaNegShader.release();
            redAlphaNegShader = null;
        }

        if( alphaShader != null ){
            alphaShader.release();
            alphaShader = null;
        }

        if( alphaNegShader != null ){
            alphaNegShader.release();
            alphaNegShader = null;
        }
    }

    static RectF unitRect = new RectF(0,0,1,1);

    /**
     * drawRect refills these on every call instead of allocating new quads.
     */
    TGtQuad quad = new TGtQuad();
    TGtQuad texUvQuad = new TGtQuad();
    TGtQuad alphaUvQuad = new TGtQuad();

    /**
     * 使用 左上角(0,0)右下角(1,1)
     * @param dstTex
     * @param prcRC
     * @param tmpRC
     * @param blendMode
     * @param mskTex
     * @param rcMask
     * @param fGroupAlpha
     * @param fastMsk
     * @param isNegMsk
     */
    public void drawRect( int dstTex, RectF prcRC, RectF tmpRC, int blendMode, int mskTex, RectF rcMask, float fGroupAlpha, boolean fastMsk, boolean isNegMsk ){

        // prcRC is in canvas pixels, because the vertex shader divides by the canvas size. On an
        // 800-pixel-wide canvas, x = 400 lands at clip-space 0.
        quad.set(prcRC);

        // With no source rectangle the whole texture is used. The eight values are the corners
        // (0,0), (1,0), (1,1), (0,1), in the order the indices in VERTEX expect.
        if( tmpRC == null ) {
            texUvQuad.set(0, 0, 1, 0, 1, 1, 0, 1);
        }
        else
            texUvQuad.set(tmpRC);

        // Same default for the mask: a null rcMask maps the full mask texture over the quad.
        if( rcMask == null ) {
            alphaUvQuad.set(0, 0, 1, 0, 1, 1, 0, 1);
        }
        else
            alphaUvQuad.set(rcMask);

        // drawQuad reads only the p point array of each quad.
        drawQuad(dstTex, quad, texUvQuad, blendMode, mskTex, alphaUvQuad, fGroupAlpha, fastMsk, isNegMsk);

        return;
    }

    /**
     *
     * @param dstTex 绘制的纹理
     * @param destQuad 绘制到纹理的矩形
     * @param texUv 图像绘制到矩形的 UV
     * @param blendMode 混合模式
     * @param mskTex 遮罩纹理
     * @param alphaUv 遮罩纹理绘制到矩形的 UV
     * @param fGroupAlpha 矩形透明度
     * @param fastMsk 遮罩使用红色分量直接取透明分量
     * @param isNegMsk 遮罩反色处理
     */
    public void drawQuad( int dstTex, TGtQuad destQuad, TGtQuad texUv, int blendMode, int mskTex, TGtQuad alphaUv, float fGroupAlpha, boolean fastMsk, boolean isNegMsk ) {
        // Each of the four flag combinations selects exactly one program. false/false uses mask
        // alpha, true/false uses mask red, and false/true uses one minus alpha. true/true, tested
        // separately below where none of these branches match, uses one minus red.
        if( !fastMsk && !isNegMsk )
            alphaShader.drawQuad(dstTex,destQuad.p,texUv.p,blendMode,mskTex,alphaUv.p,fGroupAlpha);
        else if(fastMsk && !isNegMsk )
            redAlphaShader.drawQuad(dstTex,destQuad.p,texUv.p,blendMode,mskTex,alphaUv.p,fGroupAlpha);
        else if(!fastMsk && isNegMsk )
            alphaNegShader.drawQuad(dstTex,destQuad.p,texUv.p,blendMode,mskTex,alphaUv.p,fGroupAlpha);

        if(fastMsk && isNegMsk )
            redAlphaNegShader.drawQuad(dstTex,destQuad.p,texUv.p,blendMode,mskTex,alphaUv.p,fGroupAlpha);

        return;
    }


    /**
     * Program for fastMsk with isNegMsk. The mask term is one minus the mask's red channel, so a
     * mask texel with red 0.25 keeps 0.75 of the source.
     */
    class RedAlphaNegShader{
        /**
         * Each handle is a GL location looked up by name in initRender, matching a uniform or
         * attribute in the shader strings below.
         */
        private int mProgram = 0;
        private int mPositionHandle = 0;
        private int mTexSamplerHandle = 0;
        private int mOutRectHandle = 0;
        private int mVPosRectHandle = 0;
        private int mUVRectHandle = 0;
        private int mAlphaUV;
        private int mTexAlphaHandle = 0;
        private int mMinAlphaHandle = 0;
        private int mBrightHandle = 0;

        /**
         * Looks up corner idx in p, suv and auv; adding 0.1 before int() keeps a value such as
         * 2.9999 from truncating to 2. Pixels map to clip space with y flipped. On an 800x600
         * canvas, point (200,150) gives x = 200/800*2-1 = -0.5 and y = 1-150/600*2 = 0.5, so
         * canvas y grows downward.
         */
        private final String VS_Rect = "uniform vec4 outrect;uniform vec2 suv[4];"+
                "uniform vec2 auv[4];"+
                "uniform vec2 p[4];"+
                "attribute vec4 vPosition;attribute vec2 uv;"+
                "varying vec2 uv0;varying vec2 v_texCoord;"+
                "void main() {"+
                "  int idx = int(vPosition.x+0.1);"+
                "  vec2 t = p[idx].xy;"+
                "  t.x = (t.x*outrect.z)*2.0-1.0;"+
                "  t.y = 1.0-(t.y*outrect.w)*2.0;"+
                " gl_Position=vec4(t.x,t.y,0.0,1.0);"+
                "  v_texCoord = suv[idx].xy;"+
                "  uv0 = auv[idx].xy;"+
                "}";

        /**
         * a = 1 - mask red scales both rgb and alpha, and mulalpha scales alpha further. For
         * example, source (1,1,1,1), mask red 0.2 and mulalpha 0.5 give a = 0.8, rgb 0.8 and alpha
         * 0.4. bright then multiplies every channel.
         */
        private final String fragmentShaderCode =
                "precision mediump float;" +
                        "uniform vec4 vColor;" +
                        "varying vec2 v_texCoord;"+
                        "varying vec2 uv0;"+
                        "uniform sampler2D s_texture;"+
                        "uniform sampler2D s_alpha;"+
                        "uniform float mulalpha;"+
                        "uniform vec4 bright;"+

                        "" +
                        "void main() {" +

                        "  vec4 color = texture2D( s_texture, v_texCoord );"+
                        "  vec4 ca = texture2D( s_alpha, uv0 );"+

                        "  float a = 1.0-ca.r;"+

                        "  color.a *= a*mulalpha;" +
                        "  color.rgb *= a;" +
                        "  gl_FragColor = color;" +

                        "  gl_FragColor *= bright;" +
                        "}";

        /**
         * Compiles both shaders, links them into one program and caches every location drawQuad
         * needs. Any exception is printed, recorded in the outer state and reported as false.
         */
        public boolean initRender(){
            try {
                int fragmentShader = EglRender.loadShader( GLES20.GL_FRAGMENT_SHADER,fragmentShaderCode);
                int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

                mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL ES Program
                GlWrapper.glAttachShader(mProgram, vertexShader );   // add the vertex shader to program
                GlWrapper.glAttachShader(mProgram, fragmentShader ); // add the fragment shader to program
                GlWrapper.glLinkProgram(mProgram);                  // creates OpenGL ES program executables

                // Locations are read only after glLinkProgram, since attribute and uniform
                // locations exist only for a linked program.
                mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");

                mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
                mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
                mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");
                mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
                mAlphaUV = GlWrapper.glGetUniformLocation(mProgram, "auv");
                mTexAlphaHandle = GlWrapper.glGetUniformLocation(mProgram, "s_alpha");
                mMinAlphaHandle = GlWrapper.glGetUniformLocation(mProgram, "mulalpha");
                mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
            } catch (Exception e) {
                e.printStackTrace();
                state = EglRender.EglShaderState.emShaderFailed;
                return false;
            }

            return true;
        }

        /**
         * Deletes the linked program. The outer release then drops this object, so the cached
         * handles are never reused.
         */
        public void release() {
            GlWrapper.glDeleteProgram(mProgram);
        }

        /**
         * vdef is reused for the outrect, suv and auv uploads in turn, which works because
         * glUniform copies the values at call time. Only the first eight entries are written.
         */
        private float[] vdef = new float[8*4];
        float[] vpos = new float[8*2];

        /**
         * dstPos needs at least four non-null points in canvas pixels. uv and alphaUv may be null
         * for the full texture; otherwise they also need four points. minAlpha becomes the
         * shader's mulalpha.
         */
        public void drawQuad(int texId, PointF[] dstPos, PointF[] uv,
                             int blendMode, int alphaTexId, PointF[] alphaUv, float minAlpha){
            // The program must be current first, because the glUniform calls below write to
            // whichever program is in use.
            GlWrapper.glUseProgram(mProgram);

            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            ((Buffer) vertexBuffer).position(0);
            // Three floats per vertex with a 12-byte stride. The buffer is rewound first because
            // GL reads from its current position.
            GlWrapper.glVertexAttribPointer(mPositionHandle, 3,
                    GLES20.GL_FLOAT, false,
                    3 * 4, vertexBuffer);

            vdef[0] = 0;
            vdef[1] = 0;
            // The shader reads only z and w of outrect, the reciprocal canvas size. A zero width
            // yields float infinity rather than an exception, because the division is done in
            // float.
            vdef[2] = 1.0f/mRender.getCanvasWidth();
            vdef[3] = 1.0f/ mRender.getCanvasHeight();
            GlWrapper.glUniform4fv(mOutRectHandle,1,vdef,0);

            // Fills the four source UV corners. A null uv falls back to the full texture, with
            // corners in the same order as drawRect's default.
            if( uv != null ) {

                for (int i = 0; i < 4; i++) {
                    vdef[i*2+0] = uv[i].x;
                    vdef[i*2+1] = uv[i].y;
                }
            }
            else{  //默认全图

                vdef[0] = 0;vdef[1] = 0;
                vdef[2] = 1;vdef[3] = 0;
                vdef[4] = 1;vdef[5] = 1;
                vdef[6] = 0;vdef[7] = 1;
            }
            GlWrapper.glUniform2fv(mUVRectHandle,4,vdef,0);

            {

                // No null check here: dstPos must hold four points, indexed by the corner numbers
                // stored in VERTEX.
                vpos[0] = dstPos[0].x; vpos[1] = dstPos[0].y;
                vpos[2] = dstPos[1].x; vpos[3] = dstPos[1].y;
                vpos[4] = dstPos[2].x; vpos[5] = dstPos[2].y;
                vpos[6] = dstPos[3].x; vpos[7] = dstPos[3].y;

                GlWrapper.glUniform2fv(mVPosRectHandle,4,vpos,0);
            }

            if( alphaUv != null ) {

                for (int i = 0; i < 4; i++) {
                    vdef[i*2+0] = alphaUv[i].x;
                    vdef[i*2+1] = alphaUv[i].y;
                }
            }
            else{  //默认全图

                vdef[0] = 0;vdef[1] = 0;
                vdef[2] = 1;vdef[3] = 0;
                vdef[4] = 1;vdef[5] = 1;
                vdef[6] = 0;vdef[7] = 1;
            }
            GlWrapper.glUniform2fv(mAlphaUV,4,vdef,0);

            // Without a mask texture the caller's alpha is replaced by 1, so minAlpha then has no
            // effect.
            if( alphaTexId == 0 ){
                minAlpha = 1;
            }

            // The mask goes to unit 1 and the source to unit 0. Unit 0 is bound last, so it stays
            // the active unit after this call.
            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE1);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, alphaTexId);
            GlWrapper.glUniform1i(mTexAlphaHandle, 1);
            GlWrapper.glUniform1f(mMinAlphaHandle,minAlpha);

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);

            // Gives the renderer this program's bright location before the draw. The bright
            // uniform multiplies every channel of the final colour.
            mRender.setBrightHandle(mBrightHandle,1,-1,blendMode);
            mRender.setBlendMode(blendMode);
            // Six vertices, i.e. the two triangles in vertexBuffer.
            GlWrapper.glDrawArrays( GLES20.GL_TRIANGLES, 0, 6);
        }

    }

    /**
     * Program for fastMsk without isNegMsk: the mask's red channel is used directly. Red 1 keeps
     * the source texel and red 0 clears it, rgb and alpha alike.
     */
    class RedAlphaShader{
        private int mProgram = 0;
        private int mPositionHandle = 0;
        private int mTexSamplerHandle = 0;
        private int mOutRectHandle = 0;
        private int mVPosRectHandle = 0;
        private int mUVRectHandle = 0;
        private int mAlphaUV;
        private int mTexAlphaHandle = 0;
        private int mMinAlphaHandle = 0;
        private int mBrightHandle = 0;

        private final String VS_Rect = "uniform vec4 outrect;uniform vec2 suv[4];"+
                "uniform vec2 auv[4];"+
                "uniform vec2 p[4];"+
                "attribute vec4 vPosition;attribute vec2 uv;"+
                "varying vec2 uv0;varying vec2 v_texCoord;"+
                "void main() {"+
                "  int idx = int(vPosition.x+0.1);"+
                "  vec2 t = p[idx].xy;"+
                "  t.x = (t.x*outrect.z)*2.0-1.0;"+
                "  t.y = 1.0-(t.y*outrect.w)*2.0;"+
                " gl_Position=vec4(t.x,t.y,0.0,1.0);"+
                "  v_texCoord = suv[idx].xy;"+
                "  uv0 = auv[idx].xy;"+
                "}";

        /**
         * mulalpha scales only alpha, not rgb. Source alpha 1, mask red 0.6 and mulalpha 0.5 give
         * alpha 0.3 while rgb is scaled by 0.6.
         */
        private final String fragmentShaderCode =
                "precision mediump float;" +
                        "uniform vec4 vColor;" +
                        "varying vec2 v_texCoord;"+
                        "varying vec2 uv0;"+
                        "uniform sampler2D s_texture;"+
                        "uniform sampler2D s_alpha;"+
                        "uniform float mulalpha;"+
                        "uniform vec4 bright;"+

                        "" +
                        "void main() {" +

                        "  vec4 c0 = texture2D( s_texture, v_texCoord );"+
                        "  vec4 ca = texture2D( s_alpha, uv0 );"+

                        "vec4 color = c0;"+
                        "  color.a *= ca.r*mulalpha;"+

                        "color.rgb *= ca.r;"+

                        "  gl_FragColor = color;" +

                        "  gl_FragColor *= bright;" +
                        "}";

        /**
         * Same build steps as RedAlphaNegShader.initRender; only the fragment source differs.
         */
        public boolean initRender(){
            try {
                int fragmentShader = EglRender.loadShader( GLES20.GL_FRAGMENT_SHADER,fragmentShaderCode);
                int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

                mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL ES Program
                GlWrapper.glAttachShader(mProgram, vertexShader );   // add the vertex shader to program
                GlWrapper.glAttachShader(mProgram, fragmentShader ); // add the fragment shader to program
                GlWrapper.glLinkProgram(mProgram);                  // creates OpenGL ES program executables

                mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");

                mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
                mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
                mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");
                mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
                mAlphaUV = GlWrapper.glGetUniformLocation(mProgram, "auv");
                mTexAlphaHandle = GlWrapper.glGetUniformLocation(mProgram, "s_alpha");
                mMinAlphaHandle = GlWrapper.glGetUniformLocation(mProgram, "mulalpha");
                mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
            } catch (Exception e) {
                e.printStackTrace();
                // The outer state is shared by all four programs, so a failure here marks the
                // whole drawer as failed.
                state = EglRender.EglShaderState.emShaderFailed;
                return false;
            }

            return true;
        }

        public void release() {
            GlWrapper.glDeleteProgram(mProgram);
        }

        private float[] vdef = new float[8*4];
        float[] vpos = new float[8*2];

        /**
         * Same upload sequence as RedAlphaNegShader.drawQuad; the output differs only through the
         * fragment shader.
         */
        public void drawQuad(int texId, PointF[] dstPos, PointF[] uv,
                             int blendMode, int alphaTexId, PointF[] alphaUv, float minAlpha){
            GlWrapper.glUseProgram(mProgram);

            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            ((Buffer) vertexBuffer).position(0);
            GlWrapper.glVertexAttribPointer(mPositionHandle, 3,
                    GLES20.GL_FLOAT, false,
                    3 * 4, vertexBuffer);

            vdef[0] = 0;
            vdef[1] = 0;
            // These reciprocals are recomputed on every draw, so a canvas size change takes effect
            // on the next call.
            vdef[2] = 1.0f/mRender.getCanvasWidth();
            vdef[3] = 1.0f/ mRender.getCanvasHeight();
            GlWrapper.glUniform4fv(mOutRectHandle,1,vdef,0);

            if( uv != null ) {

                for (int i = 0; i < 4; i++) {
                    vdef[i*2+0] = uv[i].x;
                    vdef[i*2+1] = uv[i].y;
                }
            }
            else{  //默认全图

                vdef[0] = 0;vdef[1] = 0;
                vdef[2] = 1;vdef[3] = 0;
                vdef[4] = 1;vdef[5] = 1;
                vdef[6] = 0;vdef[7] = 1;
            }
            GlWrapper.glUniform2fv(mUVRectHandle,4,vdef,0);

            {

                vpos[0] = dstPos[0].x; vpos[1] = dstPos[0].y;
                vpos[2] = dstPos[1].x; vpos[3] = dstPos[1].y;
                vpos[4] = dstPos[2].x; vpos[5] = dstPos[2].y;
                vpos[6] = dstPos[3].x; vpos[7] = dstPos[3].y;

                GlWrapper.glUniform2fv(mVPosRectHandle,4,vpos,0);
            }

            if( alphaUv != null ) {

                for (int i = 0; i < 4; i++) {
                    vdef[i*2+0] = alphaUv[i].x;
                    vdef[i*2+1] = alphaUv[i].y;
                }
            }
            else{  //默认全图

                vdef[0] = 0;vdef[1] = 0;
                vdef[2] = 1;vdef[3] = 0;
                vdef[4] = 1;vdef[5] = 1;
                vdef[6] = 0;vdef[7] = 1;
            }
            GlWrapper.glUniform2fv(mAlphaUV,4,vdef,0);

            if( alphaTexId == 0 ){
                minAlpha = 1;
            }

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE1);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, alphaTexId);
            GlWrapper.glUniform1i(mTexAlphaHandle, 1);
            // mulalpha is uploaded after the possible override above, so it carries 1 when no mask
            // texture was given.
            GlWrapper.glUniform1f(mMinAlphaHandle,minAlpha);

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);

            mRender.setBrightHandle(mBrightHandle,1,-1,blendMode);
            mRender.setBlendMode(blendMode);
            GlWrapper.glDrawArrays( GLES20.GL_TRIANGLES, 0, 6);
        }

    }

    /**
     * Default program, used when both flags are false. It scales the source by the mask's alpha
     * channel rather than its red channel.
     */
    class AlphaShader{
        private int mProgram = 0;
        private int mPositionHandle = 0;
        private int mTexSamplerHandle = 0;
        private int mOutRectHandle = 0;
        private int mVPosRectHandle = 0;
        private int mUVRectHandle = 0;
        private int mAlphaUV;
        private int mTexAlphaHandle = 0;
        private int mMinAlphaHandle = 0;
        private int mBrightHandle = 0;

        private final String VS_Rect = "uniform vec4 outrect;uniform vec2 suv[4];"+
                "uniform vec2 auv[4];"+
                "uniform vec2 p[4];"+
                "attribute vec4 vPosition;attribute vec2 uv;"+
                "varying vec2 uv0;varying vec2 v_texCoord;"+
                "void main() {"+
                "  int idx = int(vPosition.x+0.1);"+
                "  vec2 t = p[idx].xy;"+
                "  t.x = (t.x*outrect.z)*2.0-1.0;"+
                "  t.y = 1.0-(t.y*outrect.w)*2.0;"+
                " gl_Position=vec4(t.x,t.y,0.0,1.0);"+
                "  v_texCoord = suv[idx].xy;"+
                "  uv0 = auv[idx].xy;"+
                "}";

        /**
         * With mask alpha 0.5 and mulalpha 0.8, a source texel (0.4,0.6,1,1) becomes
         * (0.2,0.3,0.5,0.4) before bright is applied.
         */
        private final String fragmentShaderCode =
                "precision mediump float;" +
                        "uniform vec4 vColor;" +
                        "varying vec2 v_texCoord;"+
                        "varying vec2 uv0;"+
                        "uniform sampler2D s_texture;"+
                        "uniform sampler2D s_alpha;"+
                        "uniform float mulalpha;"+
                        "uniform vec4 bright;"+

                        "" +
                        "void main() {" +

                        "  vec4 c0 = texture2D( s_texture, v_texCoord );"+
                        "  vec4 ca = texture2D( s_alpha, uv0 );"+

                        "vec4 color = c0;"+
                        "  color.a *= ca.a*mulalpha;"+
                        "color.rgb *= ca.a;"+

                        "  gl_FragColor = color;" +

                        "  gl_FragColor *= bright;" +
                        "}";

        /**
         * Same build steps as the other programs, with the alpha-channel fragment source.
         */
        public boolean initRender(){
            try {
                int fragmentShader = EglRender.loadShader( GLES20.GL_FRAGMENT_SHADER,fragmentShaderCode);
                int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

                mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL ES Program
                GlWrapper.glAttachShader(mProgram, vertexShader );   // add the vertex shader to program
                GlWrapper.glAttachShader(mProgram, fragmentShader ); // add the fragment shader to program
                GlWrapper.glLinkProgram(mProgram);                  // creates OpenGL ES program executables

                mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");

                mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
                mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
                mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");
                mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
                mAlphaUV = GlWrapper.glGetUniformLocation(mProgram, "auv");
                mTexAlphaHandle = GlWrapper.glGetUniformLocation(mProgram, "s_alpha");
                mMinAlphaHandle = GlWrapper.glGetUniformLocation(mProgram, "mulalpha");
                mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
            } catch (Exception e) {
                e.printStackTrace();
                state = EglRender.EglShaderState.emShaderFailed;
                return false;
            }

            return true;
        }

        public void release() {
            GlWrapper.glDeleteProgram(mProgram);
        }

        private float[] vdef = new float[8*4];
        float[] vpos = new float[8*2];

        /**
         * dstPos is read without a null check, while uv and alphaUv fall back to the unit square
         * when null.
         */
        public void drawQuad(int texId, PointF[] dstPos, PointF[] uv,
                             int blendMode, int alphaTexId, PointF[] alphaUv, float minAlpha){
            GlWrapper.glUseProgram(mProgram);

            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            ((Buffer) vertexBuffer).position(0);
            GlWrapper.glVertexAttribPointer(mPositionHandle, 3,
                    GLES20.GL_FLOAT, false,
                    3 * 4, vertexBuffer);

            vdef[0] = 0;
            vdef[1] = 0;
            vdef[2] = 1.0f/mRender.getCanvasWidth();
            vdef[3] = 1.0f/ mRender.getCanvasHeight();
            GlWrapper.glUniform4fv(mOutRectHandle,1,vdef,0);

            if( uv != null ) {

                for (int i = 0; i < 4; i++) {
                    vdef[i*2+0] = uv[i].x;
                    vdef[i*2+1] = uv[i].y;
                }
            }
            else{  //默认全图

                vdef[0] = 0;vdef[1] = 0;
                vdef[2] = 1;vdef[3] = 0;
                vdef[4] = 1;vdef[5] = 1;
                vdef[6] = 0;vdef[7] = 1;
            }
            // suv receives four vec2 values, one per corner, matching the uniform array declared
            // in VS_Rect.
            GlWrapper.glUniform2fv(mUVRectHandle,4,vdef,0);

            {

                vpos[0] = dstPos[0].x; vpos[1] = dstPos[0].y;
                vpos[2] = dstPos[1].x; vpos[3] = dstPos[1].y;
                vpos[4] = dstPos[2].x; vpos[5] = dstPos[2].y;
                vpos[6] = dstPos[3].x; vpos[7] = dstPos[3].y;

                GlWrapper.glUniform2fv(mVPosRectHandle,4,vpos,0);
            }

            if( alphaUv != null ) {

                for (int i = 0; i < 4; i++) {
                    vdef[i*2+0] = alphaUv[i].x;
                    vdef[i*2+1] = alphaUv[i].y;
                }
            }
            else{  //默认全图

                vdef[0] = 0;vdef[1] = 0;
                vdef[2] = 1;vdef[3] = 0;
                vdef[4] = 1;vdef[5] = 1;
                vdef[6] = 0;vdef[7] = 1;
            }
            GlWrapper.glUniform2fv(mAlphaUV,4,vdef,0);

            if( alphaTexId == 0 ){
                minAlpha = 1;
            }

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE1);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, alphaTexId);
            // The sampler uniform takes the unit number 1, not the texture id; the texture id is
            // what glBindTexture received.
            GlWrapper.glUniform1i(mTexAlphaHandle, 1);
            GlWrapper.glUniform1f(mMinAlphaHandle,minAlpha);

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);

            mRender.setBrightHandle(mBrightHandle,1,-1,blendMode);
            mRender.setBlendMode(blendMode);
            GlWrapper.glDrawArrays( GLES20.GL_TRIANGLES, 0, 6);
        }

    }

    /**
     * Chosen for an inverted mask when fastMsk is false. Its fragment term is 1 minus the mask's
     * alpha channel.
     */
    class AlphaNegShader{
        /**
         * Location cache for this program, filled by initRender.
         */
        private int mProgram = 0;
        private int mPositionHandle = 0;
        private int mTexSamplerHandle = 0;
        private int mOutRectHandle = 0;
        private int mVPosRectHandle = 0;
        private int mUVRectHandle = 0;
        private int mAlphaUV;
        private int mTexAlphaHandle = 0;
        private int mMinAlphaHandle = 0;
        private int mBrightHandle = 0;

        private final String VS_Rect = "uniform vec4 outrect;uniform vec2 suv[4];"+
                "uniform vec2 auv[4];"+
                "uniform vec2 p[4];"+
                "attribute vec4 vPosition;attribute vec2 uv;"+
                "varying vec2 uv0;varying vec2 v_texCoord;"+
                "void main() {"+
                "  int idx = int(vPosition.x+0.1);"+
                "  vec2 t = p[idx].xy;"+
                "  t.x = (t.x*outrect.z)*2.0-1.0;"+
                "  t.y = 1.0-(t.y*outrect.w)*2.0;"+
                " gl_Position=vec4(t.x,t.y,0.0,1.0);"+
                "  v_texCoord = suv[idx].xy;"+
                "  uv0 = auv[idx].xy;"+
                "}";

        /**
         * Mask alpha 1 gives a = 0 and clears the texel entirely. Mask alpha 0 leaves the source
         * scaled only by mulalpha in its alpha.
         */
        private final String fragmentShaderCode =
                "precision mediump float;" +
                        "uniform vec4 vColor;" +
                        "varying vec2 v_texCoord;"+
                        "varying vec2 uv0;"+
                        "uniform sampler2D s_texture;"+
                        "uniform sampler2D s_alpha;"+
                        "uniform float mulalpha;"+
                        "uniform vec4 bright;"+

                        "" +
                        "void main() {" +

                        "  vec4 color = texture2D( s_texture, v_texCoord );"+
                        "  vec4 ca = texture2D( s_alpha, uv0 );"+

                        "  float a = 1.0-ca.a;"+

                        "  color.a *= a*mulalpha;" +
                        "  color.rgb *= a;" +
                        "  gl_FragColor = color;" +

                        "  gl_FragColor *= bright;" +
                        "}";

        /**
         * Same build steps as the other programs, with the inverted-alpha fragment source.
         */
        public boolean initRender(){
            try {
                int fragmentShader = EglRender.loadShader( GLES20.GL_FRAGMENT_SHADER,fragmentShaderCode);
                int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

                mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL ES Program
                GlWrapper.glAttachShader(mProgram, vertexShader );   // add the vertex shader to program
                GlWrapper.glAttachShader(mProgram, fragmentShader ); // add the fragment shader to program
                GlWrapper.glLinkProgram(mProgram);                  // creates OpenGL ES program executables

                mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");

                mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
                mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
                mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");
                mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
                mAlphaUV = GlWrapper.glGetUniformLocation(mProgram, "auv");
                mTexAlphaHandle = GlWrapper.glGetUniformLocation(mProgram, "s_alpha");
                mMinAlphaHandle = GlWrapper.glGetUniformLocation(mProgram, "mulalpha");
                mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
            } catch (Exception e) {
                e.printStackTrace();
                state = EglRender.EglShaderState.emShaderFailed;
                return false;
            }

            return true;
        }

        public void release() {
            GlWrapper.glDeleteProgram(mProgram);
        }

        private float[] vdef = new float[8*4];
        float[] vpos = new float[8*2];

        /**
         * Same upload order as the other programs: program, vertex attribute, outrect, suv, p,
         * auv, textures, then brightness and blend before the draw.
         */
        public void drawQuad(int texId, PointF[] dstPos, PointF[] uv,
                             int blendMode, int alphaTexId, PointF[] alphaUv, float minAlpha){
            GlWrapper.glUseProgram(mProgram);

            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            ((Buffer) vertexBuffer).position(0);
            GlWrapper.glVertexAttribPointer(mPositionHandle, 3,
                    GLES20.GL_FLOAT, false,
                    3 * 4, vertexBuffer);

            vdef[0] = 0;
            vdef[1] = 0;
            vdef[2] = 1.0f/mRender.getCanvasWidth();
            vdef[3] = 1.0f/ mRender.getCanvasHeight();
            GlWrapper.glUniform4fv(mOutRectHandle,1,vdef,0);

            if( uv != null ) {

                for (int i = 0; i < 4; i++) {
                    vdef[i*2+0] = uv[i].x;
                    vdef[i*2+1] = uv[i].y;
                }
            }
            else{  //默认全图

                vdef[0] = 0;vdef[1] = 0;
                vdef[2] = 1;vdef[3] = 0;
                vdef[4] = 1;vdef[5] = 1;
                vdef[6] = 0;vdef[7] = 1;
            }
            GlWrapper.glUniform2fv(mUVRectHandle,4,vdef,0);

            {

                vpos[0] = dstPos[0].x; vpos[1] = dstPos[0].y;
                vpos[2] = dstPos[1].x; vpos[3] = dstPos[1].y;
                vpos[4] = dstPos[2].x; vpos[5] = dstPos[2].y;
                vpos[6] = dstPos[3].x; vpos[7] = dstPos[3].y;

                GlWrapper.glUniform2fv(mVPosRectHandle,4,vpos,0);
            }

            if( alphaUv != null ) {

                for (int i = 0; i < 4; i++) {
                    vdef[i*2+0] = alphaUv[i].x;
                    vdef[i*2+1] = alphaUv[i].y;
                }
            }
            else{  //默认全图

                vdef[0] = 0;vdef[1] = 0;
                vdef[2] = 1;vdef[3] = 0;
                vdef[4] = 1;vdef[5] = 1;
                vdef[6] = 0;vdef[7] = 1;
            }
            GlWrapper.glUniform2fv(mAlphaUV,4,vdef,0);

            // The forced value of 1 for an absent mask matches the other three programs.
            if( alphaTexId == 0 ){
                minAlpha = 1;
            }

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE1);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, alphaTexId);
            GlWrapper.glUniform1i(mTexAlphaHandle, 1);
            GlWrapper.glUniform1f(mMinAlphaHandle,minAlpha);

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);

            mRender.setBrightHandle(mBrightHandle,1,-1,blendMode);
            mRender.setBlendMode(blendMode);
            // Draws the two triangles; each vertex looks up its corner through the index in
            // vertexBuffer.
            GlWrapper.glDrawArrays( GLES20.GL_TRIANGLES, 0, 6);
        }

    }

}

/*
 * Draws a video frame held in an external OES texture as a quad on the canvas of an EglRender,
 * picking one of three GL programs for each call. The public drawQuad checks the renderer's
 * green-key color first, then its alpha texture id, and forwards to the chroma-key, mask-and-tint
 * or plain program. All three programs use the same vertex shader and vertex layout. The vertices
 * carry only a corner index, and the four corner positions in pixels and their four texture
 * coordinates arrive as uniform arrays. initRender must run with a current GL context before any
 * draw, and release deletes the programs.
 */
package com.ralroren.mcsvr;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class EglShaderDrawVideoQuad {

    /**
     * Supplies the canvas size, the shared uv attribute buffer and the blend state, plus the
     * green-key color, alpha texture id and add color read by the dispatching drawQuad.
     */
    EglRender mRender = null;

    /**
     * Six vertices of three floats each, where only x matters: it is the corner index into p[] and
     * suv[], so the two triangles are corners 1,0,3 and 1,3,2 and they split the quad along the
     * 1–3 diagonal.
     */
    float VERTEX[] = {
            1,0,0,  0,0,0,  3,0,0,
            1,0,0,  3,0,0,  2,0,0
    };

    /**
     * Corner positions scratch array shared by all three programs; each drawQuad refills its first
     * eight floats before uploading them.
     */
    float vpos[] = new float[16];

    Shader1 mShader1 = new Shader1();
    Shader1_GreenKey mShader1_GreenKey = new Shader1_GreenKey();
    Shader2 mShader2 = new Shader2();

    public EglShaderDrawVideoQuad(EglRender render){
        this.mRender = render;
    }

    /**
     * Plain program: samples the external texture at the corner-interpolated coordinate and
     * multiplies the result by the bright uniform.
     */
    class Shader1{
        private FloatBuffer vertexBuffer;

        private int mProgram;

        /**
         * Scratch array reused within one draw, first for outrect and then for the suv corners;
         * each glUniform call reads the values at call time, so overwriting afterwards is
         * harmless.
         */
        float uniforms[] = new float[32];

        private int mTexSamplerHandle;
        private int mPositionHandle;
        private int mUvHandle;
        private int mOutRectHandle;
        private int mUVRectHandle;
        private int mVPosRectHandle;
        private int mBrightHandle;

        /**
         * Turns a pixel corner into clip space with y flipped, using outrect.zw as 1/width and
         * 1/height; e.g. on an 800-wide canvas x=200 gives 0.25*2-1=-0.5, and y=0 maps to the top
         * edge at 1.0. The +0.1 keeps int() from truncating an index such as 2.9999 down to 2.
         */
        private final String VS_Rect = "uniform vec4 outrect;uniform vec2 suv[4];uniform vec2 p[4];attribute vec4 vPosition;attribute vec2 uv;varying vec2 v_texCoord;void main() {  int idx = int(vPosition.x+0.1);  vec2 t = p[idx].xy;  t.x = (t.x*outrect.z)*2.0-1.0;  t.y = 1.0-(t.y*outrect.w)*2.0; gl_Position=vec4(t.x,t.y,0.0,1.0);  v_texCoord = suv[idx].xy;}";

        private final String fragmentShaderCode =
                "#extension GL_OES_EGL_image_external : require\n"+
                "precision mediump float;uniform vec4 vColor;varying vec2 v_texCoord;varying vec4 color1;uniform samplerExternalOES s_texture;\n" +
                "uniform vec4 bright;void main() {" +
                " "+
                " gl_FragColor = texture2D( s_texture, v_texCoord );" +
                "  gl_FragColor *= bright;"+
                "}";


        /**
         * Needs a current GL context; it fills the vertex buffer, compiles and links the program,
         * and caches every attribute and uniform location that drawQuad uses.
         */
        public void initRender(){
            vertexBuffer = ByteBuffer.allocateDirect(VERTEX.length *  4).order(ByteOrder.nativeOrder()).asFloatBuffer()
                    .put(VERTEX);
            vertexBuffer.position(0);

            // Despite its name, vertexShader holds the compiled fragment shader and vertexShader2
            // holds the vertex shader; both are attached before linking.
            int vertexShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
            int vertexShader2 = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

            mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL Program
            GlWrapper.glAttachShader(mProgram, vertexShader2);
            GlWrapper.glAttachShader(mProgram, vertexShader);   // add the fragment shader to program
            GlWrapper.glLinkProgram(mProgram);                  // creates OpenGL Program executables

            mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
            mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
            mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
            mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
            mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
            mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");
            mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");

            // Deleting after link only flags the shaders, because the linked program keeps what it
            // needs.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(vertexShader2);
        }

        public void release(){
            // After this, drawQuad would fail on the null buffer until initRender runs again.
            vertexBuffer = null;
            GlWrapper.glDeleteProgram(mProgram);
        }

        /**
         * p must hold four pixel-space corners; uv, if given, must hold four texture coordinates
         * in the same corner order, and null means the whole texture.
         */
        public void drawQuad(int texId, PointF p[], PointF uv[], int blendMode, int brightcol){
            GlWrapper.glUseProgram(mProgram);                 // Add the program to OpenGL environment

            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            // glVertexAttribPointer with a Buffer reads from the buffer's current position, so it
            // is rewound first.
            vertexBuffer.position(0);

            // The stride of 12 bytes is one vertex of three floats.
            GlWrapper.glVertexAttribPointer(mPositionHandle, 3,
                    GLES20.GL_FLOAT, false,
                    4*3, vertexBuffer);

            // glGetAttribLocation returns -1 when the linked program has no active attribute of
            // that name, and the binding is then skipped.
            if (mUvHandle >= 0){
                mRender.getUvBuffer().position(0);
                GlWrapper.glEnableVertexAttribArray(mUvHandle);
                GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT,
                        false, 0, mRender.getUvBuffer());
            }

            // Only zw are read by the shader, as reciprocals of the canvas size; e.g. 1280x720
            // gives 0.00078 and 0.00139.
            uniforms[0] = 0; uniforms[1] = 0;
            uniforms[2] = 1.0f / (float)mRender.getCanvasWidth();
            uniforms[3] = 1.0f / (float)mRender.getCanvasHeight();

            GlWrapper.glUniform4fv(mOutRectHandle, 1, uniforms, 0);

            // The default maps corners 0..3 to (0,0),(1,0),(1,1),(0,1), so p[0] receives the
            // texture's origin corner and p[2] the opposite one.
            if(uv != null){
                for(int i=0;i<4;i++){
                    uniforms[i*2+0] = uv[i].x;
                    uniforms[i*2+1] = uv[i].y;
                }
            }else{
                uniforms[0] = 0; uniforms[1] = 0;
                uniforms[2] = 1; uniforms[3] = 0;
                uniforms[4] = 1; uniforms[5] = 1;
                uniforms[6] = 0; uniforms[7] = 1;
            }

            GlWrapper.glUniform2fv(mUVRectHandle, 4, uniforms, 0);

            vpos[0] = p[0].x; vpos[1] = p[0].y;
            vpos[2] = p[1].x; vpos[3] = p[1].y;
            vpos[4] = p[2].x; vpos[5] = p[2].y;
            vpos[6] = p[3].x; vpos[7] = p[3].y;

            GlWrapper.glUniform2fv(mVPosRectHandle, 4, vpos, 0);

            // The sampler uniform is set to unit 0 to match the unit the texture is bound to.
            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);

            // bright is handed to setBrightHandle together with brightcol and the blend mode, and
            // then the same blend mode is applied to the renderer.
            g.getPlayer().getMcvRender().setBrightHandle(mBrightHandle,1.0f,brightcol,blendMode);
            mRender.setBlendMode(blendMode);

            // The six vertices give two triangles that cover the quad.
            GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            sa.glerr("aa1");
        }
    }

    /**
     * Chroma-key program: alpha comes from the angle between the pixel color and a normalized key
     * color, so keying ignores brightness.
     */
    class Shader1_GreenKey{
        private FloatBuffer vertexBuffer;

        private int mProgram;

        float uniforms[] = new float[32];

        private int mTexSamplerHandle;
        private int mPositionHandle;
        private int mUvHandle;
        private int mOutRectHandle;
        private int mUVRectHandle;
        private int mVPosRectHandle;
        private int handle_keycolor;
        private int mBrightHandle;

        private final String VS_Rect = "uniform vec4 outrect;uniform vec2 suv[4];uniform vec2 p[4];attribute vec4 vPosition;attribute vec2 uv;varying vec2 v_texCoord;void main() {  int idx = int(vPosition.x+0.1);  vec2 t = p[idx].xy;  t.x = (t.x*outrect.z)*2.0-1.0;  t.y = 1.0-(t.y*outrect.w)*2.0; gl_Position=vec4(t.x,t.y,0.0,1.0);  v_texCoord = suv[idx].xy;}";

        /**
         * a = 1 - cos(angle between pixel and key), then clamp(a-0.01)*5. A pixel along the key
         * direction gives 0 and is transparent, a gap of 0.21 already gives 1.0, and pure black
         * gives 0/0.0001, so a=1 and it stays opaque. The +0.0001 prevents division by zero.
         */
        private final String fragmentShaderCode =
                "#extension GL_OES_EGL_image_external : require\n"+
                "precision mediump float;uniform vec4 vColor;varying vec2 v_texCoord;varying vec4 color1;uniform samplerExternalOES s_texture;\n" +
                        "uniform vec4 bright;"+
                        "uniform vec4 keycolor;"+
                        "void main() {\n" +
                "    vec2 uv = v_texCoord;" +
                "    vec3 color = texture2D(s_texture, uv).rgb;\n"+
                "float fd = dot(color,keycolor.rgb);"+
                "float clen = length(color.rgb)+0.0001;"+
                "float a = 1.0 - fd/clen;"+
                "  a  = clamp(a-0.01,0.0,1.0)*5.0; "+
                "  gl_FragColor = vec4(color,a); "+
                " gl_FragColor *= bright;"+
                "}";

        /**
         * Holds the key rgb only to measure its length.
         */
        TGtPos keyVec = new TGtPos();

        public void initRender(){
            vertexBuffer = ByteBuffer.allocateDirect(VERTEX.length *  4).order(ByteOrder.nativeOrder()).asFloatBuffer()
                    .put(VERTEX);
            vertexBuffer.position(0);

            int vertexShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
            int vertexShader2 = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

            mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL Program
            GlWrapper.glAttachShader(mProgram, vertexShader2);
            GlWrapper.glAttachShader(mProgram, vertexShader);   // add the fragment shader to program
            GlWrapper.glLinkProgram(mProgram);                  // creates OpenGL Program executables

            mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
            mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
            mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
            mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
            mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
            mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");
            mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
            handle_keycolor = GlWrapper.glGetUniformLocation(mProgram, "keycolor");

            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(vertexShader2);
        }

        public void release(){
            vertexBuffer = null;
            GlWrapper.glDeleteProgram(mProgram);
        }

        /**
         * color is the key as a packed int; the caller's blendMode is replaced further down.
         */
        public void drawQuad(int texId, PointF p[], PointF uv[], int blendMode, int brightcol,int color){
            GlWrapper.glUseProgram(mProgram);                 // Add the program to OpenGL environment

            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            vertexBuffer.position(0);

            GlWrapper.glVertexAttribPointer(mPositionHandle, 3,
                    GLES20.GL_FLOAT, false,
                    4*3, vertexBuffer);

            if (mUvHandle >= 0){
                mRender.getUvBuffer().position(0);
                GlWrapper.glEnableVertexAttribArray(mUvHandle);
                GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT,
                        false, 0, mRender.getUvBuffer());
            }

            uniforms[0] = 0; uniforms[1] = 0;
            uniforms[2] = 1.0f / (float)mRender.getCanvasWidth();
            uniforms[3] = 1.0f / (float)mRender.getCanvasHeight();

            GlWrapper.glUniform4fv(mOutRectHandle, 1, uniforms, 0);

            if(uv != null){
                for(int i=0;i<4;i++){
                    uniforms[i*2+0] = uv[i].x;
                    uniforms[i*2+1] = uv[i].y;
                }
            }else{
                uniforms[0] = 0; uniforms[1] = 0;
                uniforms[2] = 1; uniforms[3] = 0;
                uniforms[4] = 1; uniforms[5] = 1;
                uniforms[6] = 0; uniforms[7] = 1;
            }

            GlWrapper.glUniform2fv(mUVRectHandle, 4, uniforms, 0);

            vpos[0] = p[0].x; vpos[1] = p[0].y;
            vpos[2] = p[1].x; vpos[3] = p[1].y;
            vpos[4] = p[2].x; vpos[5] = p[2].y;
            vpos[6] = p[3].x; vpos[7] = p[3].y;

            GlWrapper.glUniform2fv(mVPosRectHandle, 4, vpos, 0);

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);

            // Fills uniforms[0..3] from the packed color; the shader reads only the rgb part of
            // keycolor.
            EglRender.getColor4(color,uniforms);

            // a key color too close to black cannot be normalized; skip drawing
            keyVec.set(uniforms[0],uniforms[1],uniforms[2]);
            float len = keyVec.length();
            if(len < 0.3f){
                // The program and texture stay bound, but nothing is drawn.
                return ;
            }
            // Scaling to unit length lets the shader's dot product act as a cosine; e.g. (0,0.5,0)
            // has length 0.5 and becomes (0,1,0).
            uniforms[0] /= len;
            uniforms[1] /= len;
            uniforms[2] /= len;

            GlWrapper.glUniform4fv(handle_keycolor, 1, uniforms, 0);

            // The chroma-key path always uses blend mode 3, for both the bright setup and the
            // renderer.
            blendMode = 3;
            g.getPlayer().getMcvRender().setBrightHandle(mBrightHandle,1.0f,brightcol,blendMode);
            mRender.setBlendMode(blendMode);

            GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            sa.glerr("aa1");
        }
    }

    /**
     * Mask-and-tint program: the red channel of a second external texture scales the frame's
     * alpha, and the masked-out share is tinted with colorback.
     */
    class Shader2{
        private FloatBuffer vertexBuffer;
        private int mProgram;

        float uniforms[] = new float[32];

        private int mTexSamplerHandle;
        private int mTexSamplerHandle2;
        private int mPositionHandle;
        private int mUvHandle;
        private int mOutRectHandle;
        private int mUVRectHandle;
        private int mVPosRectHandle;
        private int mBrightHandle;
        private int handle_colorback;

        private final String VS_Rect = "uniform vec4 outrect;uniform vec2 suv[4];uniform vec2 p[4];attribute vec4 vPosition;attribute vec2 uv;varying vec2 v_texCoord;void main() {  int idx = int(vPosition.x+0.1);  vec2 t = p[idx].xy;  t.x = (t.x*outrect.z)*2.0-1.0;  t.y = 1.0-(t.y*outrect.w)*2.0; gl_Position=vec4(t.x,t.y,0.0,1.0);  v_texCoord = suv[idx].xy;}";

        /**
         * With mask m=color.r, rgb gains (1-m)*colorback and alpha is multiplied by m; e.g. m=0.25
         * and colorback red 0.6 add 0.45 to red and leave a quarter of the alpha. Both textures
         * use the same coordinate.
         */
        private final String fragmentShaderCode =
                "#extension GL_OES_EGL_image_external : require\n"+
                "precision mediump float;uniform vec4 vColor;varying vec2 v_texCoord;varying vec4 color1;uniform samplerExternalOES s_texture;uniform samplerExternalOES s_texture2;" +
                        "uniform vec4 bright;"+
                        "uniform vec4 colorback;"+
                        "void main() {" +
                "  gl_FragColor = texture2D( s_texture, v_texCoord );"+
                "  vec4 color = texture2D( s_texture2, v_texCoord );"+
                "  gl_FragColor.rgb += (1.0-color.r)*colorback.rgb;"+
                "  gl_FragColor.a *= color.r;"+
                "  gl_FragColor *= bright;"+
                "}";


        public void initRender(){
            vertexBuffer = ByteBuffer.allocateDirect(VERTEX.length *  4).order(ByteOrder.nativeOrder()).asFloatBuffer()
                    .put(VERTEX);
            vertexBuffer.position(0);

            int vertexShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
            int vertexShader2 = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

            mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL Program
            GlWrapper.glAttachShader(mProgram, vertexShader2);
            GlWrapper.glAttachShader(mProgram, vertexShader);   // add the fragment shader to program
            GlWrapper.glLinkProgram(mProgram);                  // creates OpenGL Program executables

            mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
            mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
            mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
            mTexSamplerHandle2 = GlWrapper.glGetUniformLocation(mProgram, "s_texture2");
            mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
            mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
            mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");

            handle_colorback = GlWrapper.glGetUniformLocation(mProgram, "colorback");

            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(vertexShader2);
        }

        public void release(){
            vertexBuffer = null;
            GlWrapper.glDeleteProgram(mProgram);
        }

        /**
         * texId2 is the mask texture, sampled on unit 1, and colorback is the packed tint color.
         */
        public void drawQuad(int texId, int texId2, PointF p[], PointF uv[], int blendMode, int brightcol, int colorback){
            GlWrapper.glUseProgram(mProgram);                 // Add the program to OpenGL environment

            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            vertexBuffer.position(0);

            GlWrapper.glVertexAttribPointer(mPositionHandle, 3,
                    GLES20.GL_FLOAT, false,
                    4*3, vertexBuffer);

            if (mUvHandle >= 0){
                mRender.getUvBuffer().position(0);
                GlWrapper.glEnableVertexAttribArray(mUvHandle);
                GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT,
                        false, 0, mRender.getUvBuffer());
            }

            uniforms[0] = 0; uniforms[1] = 0;
            uniforms[2] = 1.0f / (float)mRender.getCanvasWidth();
            uniforms[3] = 1.0f / (float)mRender.getCanvasHeight();

            GlWrapper.glUniform4fv(mOutRectHandle, 1, uniforms, 0);

            // colorback must be uploaded before the suv loop below overwrites uniforms[0..7].
            EglRender.getColor4(colorback,uniforms);
            // The rgb is boosted by 1.2, so a channel of 0.5 becomes 0.6; alpha is left unscaled.
            uniforms[0] *= 1.2f;
            uniforms[1] *= 1.2f;
            uniforms[2] *= 1.2f;
            GlWrapper.glUniform4fv(handle_colorback, 1, uniforms, 0);

            if(uv != null){
                for(int i=0;i<4;i++){
                    uniforms[i*2+0] = uv[i].x;
                    uniforms[i*2+1] = uv[i].y;
                }
            }else{
                uniforms[0] = 0; uniforms[1] = 0;
                uniforms[2] = 1; uniforms[3] = 0;
                uniforms[4] = 1; uniforms[5] = 1;
                uniforms[6] = 0; uniforms[7] = 1;
            }

            GlWrapper.glUniform2fv(mUVRectHandle, 4, uniforms, 0);

            vpos[0] = p[0].x; vpos[1] = p[0].y;
            vpos[2] = p[1].x; vpos[3] = p[1].y;
            vpos[4] = p[2].x; vpos[5] = p[2].y;
            vpos[6] = p[3].x; vpos[7] = p[3].y;

            GlWrapper.glUniform2fv(mVPosRectHandle, 4, vpos, 0);

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);

            // The second sampler is set to unit 1 so both textures are live in the same draw.
            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE1);
            GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId2);
            GlWrapper.glUniform1i(mTexSamplerHandle2, 1);

            g.getPlayer().getMcvRender().setBrightHandle(mBrightHandle,1.0f,brightcol,blendMode);
            mRender.setBlendMode(blendMode);

            GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            sa.glerr("aa1");
        }
    }

    /**
     * A non-zero green-key color takes priority over everything else; otherwise an alpha texture
     * id of 0 selects the plain program, and any other id selects the mask program with the
     * renderer's add color as the tint.
     */
    public void drawQuad(int texId, PointF p[], PointF uv[], int blendMode, int brightcol){
        if(mRender.mGreenKeyColor != 0){
            mShader1_GreenKey.drawQuad(texId,p,uv,blendMode,brightcol,mRender.mGreenKeyColor);
            return ;
        }
        if(mRender.mVideoAlphaTexId == 0){
            mShader1.drawQuad(texId,p,uv,blendMode,brightcol);
        } else{
            mShader2.drawQuad(texId,mRender.mVideoAlphaTexId,p,uv,blendMode,brightcol,mRender.mVideoAlpha_AddColor);
        }
    }

    /**
     * A reused quad whose p array supplies the four texture coordinates for the RectF overload; it
     * is overwritten on every call.
     */
    TGtQuad mSuvQuad = new TGtQuad();

    /**
     * Converts the uv rectangle into four corner coordinates via mSuvQuad, falling back to the
     * unit square when it is null, and then dispatches like the PointF version.
     */
    public void drawQuad(int texId, PointF p[], RectF uv, int blendMode, int brightcol){
        if(uv != null){
            mSuvQuad.set(uv);
        } else{
            mSuvQuad.set(0,0,1,1);
        }
        drawQuad(texId,p,mSuvQuad.p,blendMode,brightcol);
    }

    /**
     * Builds all three programs, so any of them can be chosen later; it must be called with the GL
     * context current.
     */
    public void initRender(){
        mShader1.initRender();
        mShader1_GreenKey.initRender();
        mShader2.initRender();

    }

    /**
     * Deletes all three programs; the call order among them has no effect on the result.
     */
    public void release(){
        mShader1.release();
        mShader2.release();
        mShader1_GreenKey.release();
    }

}

/*
 * Draws one textured quad in 3D from a video frame held in an external OES texture, choosing among
 * eight GLSL program wrappers by blend mode and by renderer state. The two drawQuad overloads
 * build a model-view-projection matrix in mMVPMatrix from camera, world or light matrices, then
 * pass it, the four corner positions rp and the texture coordinates suv to one wrapper's
 * drawQuadM. Every wrapper draws from the shared VERTEX table, vertexBuffer and vpos: six vertices
 * whose x holds a corner index that each vertex shader uses to look up the p[] and suv[] uniforms,
 * forming two triangles. initRender must succeed before any draw, since it compiles every program
 * and builds the vertex buffer; release deletes the programs and nulls the buffer. Every method
 * issues GLES20 calls, so it needs a current EGL context on the calling thread.
 */
package com.ralroren.mcsvr;

import android.graphics.PointF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.GL_CULL_FACE;
import static android.opengl.GLES20.GL_DEPTH_TEST;
import static android.opengl.GLES20.GL_FLOAT;
import static android.opengl.GLES20.GL_TEXTURE_2D;

/**
 * Construction compiles nothing: the eight wrapper fields below are created eagerly, but their
 * constructors are empty and no GL object exists until initRender runs.
 */
public class EglShaderDrawVideoQuad3d
{
     /**
      * Overall result of initRender: emShaderNull until it runs, emShaderFailed as soon as one
      * wrapper fails, and emShaderOk only after all eight succeed.
      */
     EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;
     /**
      * Renderer that supplies the camera, canvas size, UV buffer, default textures, brightness and
      * blend setup, plus the flags that steer routing (video alpha, mask, light, shadow, green
      * key). Every draw path dereferences it, so it must be non-null before drawing.
      */
     EglRender mRender = null;
    public EglShaderDrawVideoQuad3d(EglRender dr)
    {
        mRender = dr;
    }
    /**
     * Camera-only path: it builds projection × view (× matWorld) in mMVPMatrix and picks a
     * wrapper. bmode 4 goes to the background-sampling chroma shader; otherwise Shader2 is used
     * when the renderer has an alpha video texture, the mask shader when it has only an image
     * mask, and Shader1 in the remaining case. Unlike the overload that takes matCam, this one has
     * no shadow-map pass, no key-colour check and no handling of modes 5 or 8.
     */
    public void drawQuad(int texid,TGtPos[] rp,PointF[] suv,int bmode,float[] matWorld,float bright,int brightcol)
    {
        // Without a world matrix the corners in rp are used as world-space points, so only
        // projection × view is needed.
        if (matWorld==null) {
            Matrix.multiplyMM(mMVPMatrix,0,
                    mRender.getCamera().getProjectionMatrix(),0,
                    mRender.getCamera().getViewMatrix(),0);
        }
        else {
            // Matrix.multiplyMM computes lhs × rhs on column-major arrays, so mTmpMatrix becomes
            // view × world and the next step gives projection × view × world, which transforms a
            // corner p as P·V·W·p. Swapping the operands would apply the world matrix after the
            // view.
            Matrix.multiplyMM(mTmpMatrix,0,
                    mRender.getCamera().getViewMatrix(),0,
                    matWorld,0);
            Matrix.multiplyMM(mMVPMatrix,0,
                    mRender.getCamera().getProjectionMatrix(),0,
                    mTmpMatrix,0);
        }
        // The bmode 4 test comes first, so a chroma-keyed quad never reaches the alpha-video or
        // mask shaders, whatever the renderer flags say.
        if (bmode==4) mShader1_green.drawQuadM(texid,rp,suv,bmode,mMVPMatrix,bright,brightcol);
        else if (mRender.mVideoAlphaTexId==0) {
            // With no alpha video but a nonzero image mask, the mask's red channel alone sets
            // coverage; the light texture is not applied on this path.
            if (mRender.mVideoAlpha_ImageMsk!=0)
                mShader1_msk.drawQuadM(texid, rp, suv, bmode, mMVPMatrix, bright, brightcol, mRender.mVideoAlpha_ImageMsk);
            else {
                // When no light texture is set the white texture is bound instead, so texture unit
                // 1 always holds a 2D texture for s_texlight. For example, mLightTexId 0 leads to
                // getColorTexWhite().
                int lightid = mRender.mLightTexId != 0 ? mRender.mLightTexId : mRender.getColorTexWhite();
                mShader1.drawQuadM(texid, rp, suv, bmode, mMVPMatrix, bright, brightcol, lightid);
            }
        }
        else {
            // Shader2 receives the alpha video texture and the renderer's add colour and mask id;
            // a mask id of 0 is replaced with the white texture inside drawQuadM.
            mShader2.drawQuadM(texid,mRender.mVideoAlphaTexId, rp,suv,bmode,mMVPMatrix,bright,brightcol,
                    mRender.mVideoAlpha_AddColor,mRender.mVideoAlpha_ImageMsk);
        }
    }
    /**
     * Full path. matCam, or the camera's MVP when matCam is null, is combined with matWorld. While
     * the renderer builds its shadow map, light matrices are used instead and faint quads are
     * skipped. Routing adds bmode 8 (black key), bmode 5 (red as alpha), a key-colour variant of
     * mode 4 and the shadow-receiving shader.
     */
    public void drawQuad(int texid,TGtPos[] rp,PointF[] suv,int bmode,float[] matWorld,float[] matCam,float bright,int brightcol)
    {
        // MatCam must already be a projection × view product, since it is combined directly with
        // matWorld and no separate projection is applied.
        float[] MatCam = matCam;
        if (matCam==null) MatCam = mRender.getCamera().getMVPMatrix();
        // Set only in the shadow-map pass, so the depth state forced there is put back at the end
        // of the call.
        boolean isscale=false;
        // Captured before the pass switches Z on, so the restore at the end returns to what the
        // caller had and not to the forced state.
        boolean isDisableZ = mRender.isDisableZ();
        if (mRender.mInCreateShadowMap==true) {
            // Quads that are dim or mostly transparent cast no shadow. The alpha byte is taken as
            // (brightcol>>24)&0xff: the shift sign-extends, and the mask removes the extension.
            // Example: brightcol 0x80FFFFFF gives 0xFFFFFF80 after the shift, 128 after the mask,
            // and passes; 0x7FFFFFFF gives 127 and returns. Because the return comes before
            // setZEnable, there is nothing to restore.
            if (bright<0.5f || ((brightcol>>24)&0xff)<128) return;
            isscale = true;
            // Z is forced on for this pass even if the caller turned it off, and it is switched
            // off again after the draw.
            if (isDisableZ) mRender.setZEnable(true);
            // In the shadow pass, MatCam is not used: mMVPMatrix is prepared through sm from
            // either no world matrix or matWorld and passed to sm.mulProjectView along with the
            // renderer's light projection mMatLightProj and light view mMatLightView.
            if (matWorld==null) {
                sm.matIdentiy(mMVPMatrix);
                sm.mulProjectView(mMVPMatrix, mRender.mMatLightProj, mRender.mMatLightView);
            }
            else {
                sm.matCopy(matWorld, mMVPMatrix);
                sm.mulProjectView(mMVPMatrix, mRender.mMatLightProj, mRender.mMatLightView);
            }
        }
        else {
            // Normal camera pass. With no world matrix, MatCam goes straight into mMVPMatrix
            // through sm.
            if (matWorld==null) {
                sm.matCopy(MatCam,mMVPMatrix);
            }
            else {
                // Gives MatCam × matWorld, so the world transform is applied to a corner before
                // the camera. With an identity matWorld the result equals MatCam.
                Matrix.multiplyMM(mMVPMatrix, 0, MatCam, 0, matWorld, 0);
            }
        }

        if (bmode==4) {//绿幕key
            // A nonzero mGreenKeyColor selects keying by closeness to that colour; zero falls back
            // to keying against the frame's sampled corner colour.
            if (mRender.mGreenKeyColor!=0)
                mShader1_greenkey.drawQuadM(texid, rp, suv, bmode, mMVPMatrix, bright, brightcol, mRender.mGreenKeyColor);
            else
                mShader1_green.drawQuadM(texid, rp, suv, bmode, mMVPMatrix, bright, brightcol);
        }
        else if (bmode==8) {
            // bmode 8 makes alpha from overall brightness, so dark pixels fade out; no light or
            // mask texture is used.
            mShader1_black.drawQuadM(texid,rp,suv,bmode,mMVPMatrix,bright,brightcol);
        }
        else if (bmode==5) {
            // bmode 5 uses the red channel as coverage and premultiplies by it; no light or mask
            // texture is used.
            mShader1_alphar.drawQuadM(texid, rp, suv, bmode, mMVPMatrix, bright, brightcol);
        }
        else if (mRender.mVideoAlphaTexId==0) {
            // Same alpha-video and mask priority as the camera-only overload: an alpha video
            // texture wins over an image mask, and an image mask wins over the light path.
            if (mRender.mVideoAlpha_ImageMsk!=0)
                mShader1_msk.drawQuadM(texid, rp, suv, bmode, mMVPMatrix, bright, brightcol, mRender.mVideoAlpha_ImageMsk);
            else {
                int lightid = mRender.mLightTexId != 0 ? mRender.mLightTexId : mRender.getColorTexWhite();
                // The shadow-receiving shader needs all three conditions: a nonzero shadow mode, a
                // positive weight and a positive shadow texture id. matWorld is passed separately
                // because its vertex shader needs the world-space position for the light lookup,
                // while mMVPMatrix already contains the world transform.
                if (mRender.mShadowMode!=0 && mRender.mShadowWeight>0 && mRender.getShadowTexId()>0)
                    mShader1_Shadow.drawQuadM(texid,rp,suv,bmode,mMVPMatrix,matWorld,bright,brightcol,lightid);
                else
                    mShader1.drawQuadM(texid, rp, suv, bmode, mMVPMatrix, bright, brightcol, lightid);
            }
        }
        else {
            // The alpha-video path ignores the light texture and the shadow map.
            mShader2.drawQuadM(texid,mRender.mVideoAlphaTexId, rp,suv,bmode,mMVPMatrix,bright,brightcol,
                    mRender.mVideoAlpha_AddColor,mRender.mVideoAlpha_ImageMsk);
        }
        if (isscale==true) {
            // Restores the disabled Z state only when the shadow pass forced it on; if Z was
            // already enabled, nothing changes.
            if (isDisableZ) mRender.setZEnable(false);
        }
    }
    /**
     * Builds the wrappers in a fixed order and stops at the first one that returns false, so the
     * wrappers after it are left without a program. release still calls glDeleteProgram on them,
     * and GL ignores a program name of 0, which is their default.
     */
    public boolean initRender() {
        // A wrapper's return value is false only when its initRender caught an exception; its own
        // state field also becomes emShaderFailed, but only the boolean is read here.
        if (mShader1.initRender()==false) {
            state = EglRender.EglShaderState.emShaderFailed;
            return false;
        }
        if (mShader1_green.initRender()==false) {
            state = EglRender.EglShaderState.emShaderFailed;
            return false;
        }
        if (mShader1_greenkey.initRender()==false) {
            state = EglRender.EglShaderState.emShaderFailed;
            return false;
        }
        if (mShader1_alphar.initRender()==false) {
            state = EglRender.EglShaderState.emShaderFailed;
            return false;
        }
        if (mShader1_black.initRender()==false) {
            state = EglRender.EglShaderState.emShaderFailed;
            return false;
        }
        if (mShader1_Shadow.initRender()==false) {
            state = EglRender.EglShaderState.emShaderFailed;
            return false;
        }
        if (mShader1_msk.initRender()==false) {
            state = EglRender.EglShaderState.emShaderFailed;
            return false;
        }
        if (mShader2.initRender()==false) {
            state = EglRender.EglShaderState.emShaderFailed;
            return false;
        }
        // Reached only when all eight wrappers returned true.
        state = EglRender.EglShaderState.emShaderOk;
        sa.glerr("dd0");
        return true;
    }

    /**
     * Deletes each wrapper's program and sets the shared vertexBuffer to null. Any drawQuad before
     * the next initRender throws NullPointerException at vertexBuffer.position(0).
     */
    public void release() {
        mShader1.release();
        mShader1_green.release();
        mShader1_greenkey.release();
        mShader1_alphar.release();
        mShader1_black.release();
        mShader1_Shadow.release();
        mShader1_msk.release();
        mShader2.release();
    }

    /**
     * Shared by all wrappers. Each wrapper's initRender replaces it with a new direct buffer
     * holding VERTEX, so after the outer initRender it is the buffer built by Shader2, the last
     * one. The contents are the same in every case, so any wrapper can draw from it.
     */
    private FloatBuffer vertexBuffer;
    /**
     * Six vertices form the triangles (1,0,3) and (1,3,2), which split the quad along the diagonal
     * from corner 1 to corner 3. With the default suv table, corners 0, 1, 2 and 3 sample (0,0),
     * (1,0), (1,1) and (0,1). Reordering these indices changes the triangle winding and the
     * diagonal, and index values outside 0..3 would read past the shaders' p[4] and suv[4].
     */
    float[] VERTEX = {
            // 每个顶点的第一个数字是角点序号（供顶点着色器查表），其余两个不用
            1f, 0.0f, 0.0f,
            0f, 0.0f, 0.0f,
            3f, 0.0f, 0.0f,
            1f, 0.0f, 1f,
            3f, 0.0f, 1f,
            2f, 0.0f, 1f,
    };

    /**
     * One wrapper per fragment effect. Each owns a linked program and its uniform locations, and
     * draws one quad per drawQuadM call.
     */
    Shader1 mShader1 = new Shader1();
    Shader1_alphar mShader1_alphar = new Shader1_alphar();
    Shader1_black mShader1_black=new Shader1_black();
    Shader1_green mShader1_green=new Shader1_green();
    Shader1_greenkey mShader1_greenkey=new Shader1_greenkey();
    Shader1_Shadow mShader1_Shadow=new Shader1_Shadow();
    Shader1_msk mShader1_msk=new Shader1_msk();
    Shader2 mShader2 = new Shader2();
    /**
     * Rebuilt at the start of each drawQuad and handed to drawQuadM, which uploads it with
     * glUniformMatrix4fv. The upload copies the values, so the next call can overwrite the array.
     */
    private float[] mMVPMatrix=new float[16];
    /**
     * Holds view × world between the two multiplies of the camera-only overload.
     */
    private float[] mTmpMatrix=new float[16];
    private float[] matWorld=new float[16];
    /**
     * Scratch array for the four xyz corners uploaded as p[4]. Only the first 12 floats are
     * written, and every wrapper rewrites them on each draw.
     */
    float[] vpos=new float[32];//坐标

    /**
     * Draws the video frame with coverage taken from the red channel of a 2D mask texture.
     * Fragments whose mask red is below 0.05 are discarded; the others have all four channels
     * scaled by it and then by bright. Example: mask red 0.5 halves colour and alpha; mask red
     * 0.04 is discarded.
     */
    class Shader1_msk
    {
        /**
         * Vertex shader shared in form by all eight wrappers. It truncates vPosition.x + 0.1 to an
         * int, so a corner index that arrives as 1.9999 still selects 2. The corner index then
         * picks both the position p[idx], multiplied by matMVP, and the texture coordinate
         * suv[idx]; the uv attribute does not feed the output.
         */
        private final String VS_Rect = "" +
                "uniform mat4 matMVP; " +
                "uniform vec4 outrect;"+
                "uniform vec2 suv[4];"+
                "uniform vec3 p[4];"+
                "attribute vec4 vPosition;" +
                "attribute vec2 uv;" +
                "varying vec2 v_texCoord;" +
                "void main() {  " +

                "int idx = int(vPosition.x+0.1);  "+
                "vec4 t = vec4(p[idx].xyz,1.0); " +
                "gl_Position= matMVP*t;  "+

                "v_texCoord = suv[idx].xy;"+
                "}";

        //调节亮暗
        private final String fragmentShaderCode = "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;" +
                "uniform vec4 vColor;" +
                "varying vec2 v_texCoord;" +
                "varying vec4 color1;" +
                "uniform samplerExternalOES s_texture;" +
                "uniform sampler2D s_texmsk;"+
                "uniform vec4 bright;" +
                "void main() {" +
                "  gl_FragColor = texture2D( s_texture, v_texCoord );" +
                "  vec4 colormsk = texture2D( s_texmsk, v_texCoord );" +
                "  float a = colormsk.r; if (a<0.05) discard;"+
                "  gl_FragColor *= a;"+
                "  gl_FragColor *= bright;" +
                "}";
        /**
         * Stays 0 until initRender links a program; glUseProgram and glDeleteProgram receive this
         * value.
         */
        private int mProgram;
        private int mPositionHandle;
        /**
         * glGetAttribLocation gives -1 when the linked program has no active uv attribute, and
         * drawQuadM then skips binding the renderer's UV buffer.
         */
        private int mUvHandle;
        private int mTexSamplerHandle;
        private int mTexSamplerHandle3;
        private int mUVRectHandle;
        private int mOutRectHandle;
        private int mVPosRectHandle;
        private int mBrightHandle;
        private int handle_matMVP;

        /**
         * Set to emShaderFailed only in the catch block of initRender; a successful init leaves it
         * at emShaderNull.
         */
        EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;

        Shader1_msk()
        {

        }

        /**
         * Builds the shared vertex buffer, compiles both shaders, links them and looks up every
         * attribute and uniform location. Any exception is caught, printed and reported as false.
         */
        public boolean initRender() {
            boolean oki = true;
            try {
                // 18 floats at 4 bytes each make 72 bytes. GL reads the data directly, so the
                // buffer is direct and uses native byte order.
                vertexBuffer = ByteBuffer.allocateDirect(VERTEX.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer().put(VERTEX);
                // put leaves the position at the end (18). glVertexAttribPointer reads from the
                // current position, so it is rewound here and again before each draw.
                vertexBuffer.position(0);

                int pixelShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
                int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

                mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL ES Program
                GlWrapper.glAttachShader(mProgram, vertexShader);  // add the vertex shader to program
                GlWrapper.glAttachShader(mProgram, pixelShader);  // add the fragment shader to program
                GlWrapper.glLinkProgram(mProgram);                // creates OpenGL ES program executables

                // Locations are read from the linked program; a name the program lacks yields -1,
                // and a glUniform call on -1 is ignored by GL.
                mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
                mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
                mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
                mTexSamplerHandle3 = GlWrapper.glGetUniformLocation(mProgram, "s_texmsk");
                // Deleting attached shaders only flags them; GL frees them when the program is
                // deleted, so the program stays usable.
                GLES20.glDeleteShader(vertexShader);
                GLES20.glDeleteShader(pixelShader);
                mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
                mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
                mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");
                mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
                handle_matMVP = GlWrapper.glGetUniformLocation(mProgram, "matMVP");
            }
            catch (Exception e)
            {
                // The failure is reported through the return value and the state field; the
                // program created before the exception is not deleted here.
                e.printStackTrace();
                oki = false;
                state = EglRender.EglShaderState.emShaderFailed;
            }
            return oki;
        }

        /**
         * After this the shared vertexBuffer is null for every wrapper, not just this one.
         */
        public void release() {
            vertexBuffer = null;
            GlWrapper.glDeleteProgram(mProgram);
        }
        /**
         * Scratch array reused within one draw: first for outrect, then for the eight suv floats.
         * Each glUniform call copies its values at once, so reuse right after an upload is fine.
         */
        private float[] vdef = new float[64];//颜色 + 坐标修正
        /**
         * Binds the program, the corner and UV uniforms, the video on unit 0 and the mask on unit
         * 2. It then sets brightness and blending through the renderer and draws six vertices. rp
         * must hold at least four non-null corners, and suv, when given, at least four non-null
         * points.
         */
        public void drawQuadM(int texid, TGtPos[] rp, PointF[] suv,
                              int bmode, float[] matMVP, float bright, int brightcol, int mskid) {
            // Must come first, because every glUniform call that follows targets the program in
            // use.
            GlWrapper.glUseProgram(mProgram);

            // transpose false: the matrix is column-major, the layout android.opengl.Matrix
            // produces.
            GlWrapper.glUniformMatrix4fv(handle_matMVP,1,false,matMVP,0);

            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            vertexBuffer.position(0);
            // Stride 12 is three floats per vertex; the shader reads the first float as the corner
            // index.
            GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GL_FLOAT, false, 12, vertexBuffer);  //顶点坐标

            // The UV buffer is rewound each time because other code may move its position.
            if (mUvHandle >= 0) {
                mRender.getUvBuffer().position(0);
                GlWrapper.glEnableVertexAttribArray(mUvHandle);
                GlWrapper.glVertexAttribPointer(mUvHandle, 2, GL_FLOAT, false, 0, mRender.getUvBuffer());
            }

            // outrect gets (0, 0, 1/width, 1/height). Example: a 1280×720 canvas gives (0, 0,
            // 0.00078, 0.00139). A zero width gives Infinity rather than an exception, because
            // this is float division.
            vdef[0] = 0.0f;
            vdef[1] = 0.0f;
            vdef[2] = 1.0f / mRender.getCanvasWidth();
            vdef[3] = 1.0f / mRender.getCanvasHeight();
            GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef, 0);

            // A null suv selects the full-texture defaults below. A non-null suv shorter than 4
            // throws ArrayIndexOutOfBoundsException, and a null element throws
            // NullPointerException.
            if (suv!=null) {
                for (int i = 0; i < 4; ++i) {
                    vdef[i * 2 + 0] = suv[i].x;
                    vdef[i * 2 + 1] = suv[i].y;
                }
            }
            else {
                // Default corner UVs, in corner order 0..3: (0,0), (1,0), (1,1), (0,1).
                vdef[0] = 0.0f;
                vdef[1] = 0.0f;
                vdef[2] = 1.0f;
                vdef[3] = 0.0f;
                vdef[4] = 1.0f;
                vdef[5] = 1.0f;
                vdef[6] = 0.0f;
                vdef[7] = 1.0f;
            }
            // A count of 4 vec2 values reads vdef[0..7].
            GlWrapper.glUniform2fv(mUVRectHandle,4,vdef,0);

            // Packs corners 0..3 as consecutive xyz triples, matching the shader's p[4]; entries
            // of rp beyond index 3 are ignored.
            vpos[0]=rp[0].x;vpos[1]=rp[0].y;vpos[2]=rp[0].z;
            vpos[3]=rp[1].x;vpos[4]=rp[1].y;vpos[5]=rp[1].z;
            vpos[6]=rp[2].x;vpos[7]=rp[2].y;vpos[8]=rp[2].z;
            vpos[9]=rp[3].x;vpos[10]=rp[3].y;vpos[11]=rp[3].z;
            GlWrapper.glUniform3fv(mVPosRectHandle,4,vpos,0);

            // The video frame is an external OES texture, so it is bound to
            // GL_TEXTURE_EXTERNAL_OES rather than GL_TEXTURE_2D; binding it as 2D would leave the
            // samplerExternalOES without a texture.
            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texid);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);

            // A mask id of 0 is replaced with the renderer's white texture, so unit 2 always has a
            // 2D texture bound for s_texmsk.
            if (mskid==0) mskid = mRender.getColorTexWhite();
            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE2);
            GlWrapper.glBindTexture(GL_TEXTURE_2D, mskid);
            GlWrapper.glUniform1i(mTexSamplerHandle3, 2);//alpha图

            // The bright uniform and the blend state both come from the renderer, driven by
            // bright, brightcol and bmode. The order matters only in that both must be set before
            // glDrawArrays.
            mRender.setBrightHandle(mBrightHandle,bright,brightcol,bmode);
            mRender.setBlendMode(bmode);

            // Culling is off so that the quad shows from either side, whatever the winding its
            // corners give on screen.
            GlWrapper.glDisable(GL_CULL_FACE);
            // The depth test is enabled only when the renderer has Z on. It is disabled again
            // after the draw, so in that case the depth test is left off afterwards; with Z
            // disabled the depth test state is not touched.
            if (!mRender.isDisableZ())
                GlWrapper.glEnable(GL_DEPTH_TEST);
            // Six vertices from index 0 form the two triangles defined in VERTEX.
            GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            if (!mRender.isDisableZ())
                GlWrapper.glDisable(GL_DEPTH_TEST);
        }

    };

    /**
     * Draws the video frame modulated by a light texture and darkened where a shadow map says the
     * point is hidden from the light. The fragment shader divides vShadowCoord by w, maps it from
     * [-1,1] to [0,1], and treats the point as lit (1) when the map's z exceeds its depth minus
     * shadowbias. The result becomes shadow × weight + (1 − weight) and scales only rgb. Points
     * with w ≤ 0 get no shadow.
     */
    class Shader1_Shadow
    {
        /**
         * Unlike the other wrappers, this vertex shader also computes vShadowCoord =
         * uShadowProjMatrix × matWorld × p, while gl_Position = matMVP × p. matMVP must therefore
         * already contain the world transform, and uShadowProjMatrix must not.
         */
        private final String VS_Rect = "" +
                "uniform mat4 matMVP; " +
                "uniform vec4 outrect;"+
                "uniform vec2 suv[4];"+
                "uniform vec3 p[4];"+
                "uniform mat4 matWorld;"+
                "uniform mat4 uShadowProjMatrix;\n"+
                "varying vec4 vShadowCoord;\n"+
                "attribute vec4 vPosition;" +
                "attribute vec2 uv;" +
                "varying vec2 v_texCoord;" +
                "void main() {  " +
                "int idx = int(vPosition.x+0.1);  "+
                "vec4 pos = vec4(p[idx].xyz,1.0);" +
                "  vec4  vPos = matWorld*pos;\n"+
                " gl_Position= matMVP*pos; " +
                "v_texCoord = suv[idx].xy;"+
                " vShadowCoord = uShadowProjMatrix * vPos;\n"+
                "}";

        //调节亮暗
        private final String fragmentShaderCode = "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;" +
                "uniform vec4 vColor;" +
                "varying vec2 v_texCoord;" +
                "varying vec4 color1;" +
                "uniform sampler2D s_texlight;"+
                "uniform samplerExternalOES s_texture;" +
                "uniform vec4 bright;" +
                "varying vec4 vShadowCoord;\n"+
                "uniform sampler2D uShadowTexture;"+
                "uniform float shadowweight;"+
                "uniform float shadowbias;"+
                "float shadowSimpleByDepthSM()\n" +
                "{" +
                "    vec4 shadowMapPosition = vShadowCoord / vShadowCoord.w;\n" +
                "    shadowMapPosition = (shadowMapPosition +1.0)*0.5;//\n"+
                "    vec2 smuv = shadowMapPosition.xy;\n" +
                "    float distanceFromLight = texture2D(uShadowTexture, smuv).z;\n" +
                "    float bias = shadowbias;\n"+
                "    return float(distanceFromLight > shadowMapPosition.z - bias);\n"+
                "}" +
                "void main() {" +
                "  vec4 color = texture2D( s_texture, v_texCoord );" +
                "  color *= texture2D( s_texlight, v_texCoord );"+
                "  float shadow = 1.0;\n"+
                "  if (vShadowCoord.w > 0.0) {\n" +
                "    shadow = shadowSimpleByDepthSM();\n"+
                "    shadow = (shadow * shadowweight) + (1.0-shadowweight);\n"+
                "   }\n" +
                "   color.rgb *= shadow;\n"+
                "  color *= bright;" +
                " gl_FragColor = color;" +
                "}";
        /**
         * Stays 0 until initRender links the program.
         */
        private int mProgram;
        private int mPositionHandle;
        private int mUvHandle;
        private int mTexSamplerHandle;
        private int mUVRectHandle;
        private int mOutRectHandle;
        private int mVPosRectHandle;
        private int mBrightHandle;
        private int handle_matMVP;
        /**
         * Locations for the light-space matrix, light texture, world matrix, shadow map, weight
         * and bias. These uniforms are the ones that set this wrapper apart from Shader1.
         */
        private int handle_uShadowProjMatrix;
        private int handle_texlight;
        private int handle_matWorld;
        private int handle_uShadowTexture;
        private int handle_fk_screensize;
        private int handle_shadowweight;
        private int handle_shadowbias;

        EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;

        Shader1_Shadow()
        {

        }

        /**
         * Same sequence as the other wrappers. It additionally looks up the shadow uniforms and
         * fk_screensize, and deletes the shader objects only after all lookups.
         */
        public boolean initRender() {
            boolean oki = true;
            try {
                vertexBuffer = ByteBuffer.allocateDirect(VERTEX.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer().put(VERTEX);
                vertexBuffer.position(0);

                int pixelShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
                int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

                mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL ES Program
                GlWrapper.glAttachShader(mProgram, vertexShader);  // add the vertex shader to program
                GlWrapper.glAttachShader(mProgram, pixelShader);  // add the fragment shader to program
                GlWrapper.glLinkProgram(mProgram);                // creates OpenGL ES program executables

                mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
                mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
                mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
                mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
                mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
                mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");
                mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
                handle_matMVP = GlWrapper.glGetUniformLocation(mProgram, "matMVP");

                handle_texlight = GlWrapper.glGetUniformLocation(mProgram, "s_texlight");
                handle_matWorld = GlWrapper.glGetUniformLocation(mProgram, "matWorld");

                handle_fk_screensize = GlWrapper.glGetUniformLocation(mProgram, "fk_screensize");
                handle_uShadowTexture = GlWrapper.glGetUniformLocation(mProgram, "uShadowTexture");
                handle_uShadowProjMatrix = GlWrapper.glGetUniformLocation(mProgram, "uShadowProjMatrix");
                handle_shadowweight = GlWrapper.glGetUniformLocation(mProgram, "shadowweight");
                handle_shadowbias = GlWrapper.glGetUniformLocation(mProgram, "shadowbias");
                // Deleting after link is allowed, because the linked program keeps its
                // executables.
                GLES20.glDeleteShader(vertexShader);
                GLES20.glDeleteShader(pixelShader);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                oki = false;
                state = EglRender.EglShaderState.emShaderFailed;
            }
            return oki;
        }

        /**
         * Also nulls the vertexBuffer shared with the other wrappers.
         */
        public void release() {
            vertexBuffer = null;
            GlWrapper.glDeleteProgram(mProgram);
        }
        /**
         * Scratch array for outrect, suv and fk_screensize values. Each upload copies immediately,
         * so the later writes do not disturb earlier uniforms.
         */
        private float[] vdef = new float[64];//颜色 + 坐标修正
        /**
         * Light-space matrix uploaded as uShadowProjMatrix. It is rebuilt on each draw.
         */
        private float[] mMVPShadowMap = new float[16];
        /**
         * This inner field hides the outer mMVPMatrix. Writing identity into it for a missing
         * matWorld therefore leaves the outer matrix, which arrives here as matMVP, untouched.
         */
        private float[] mMVPMatrix = new float[16];
        /**
         * Sets the world matrix, the MVP, the corners and UVs, the video on unit 0, the light
         * texture on unit 1, the optional screen-plane scale, and the shadow map on unit 5. It
         * then uploads weight and bias, sets brightness and blending, and draws. rp and suv follow
         * the same size rules as the other wrappers.
         */
        public void drawQuadM(int texid, TGtPos[] rp, PointF[] suv,
                              int bmode, float[] matMVP, float[] matWorld,float bright, int brightcol, int lightid) {
            GlWrapper.glUseProgram(mProgram);

            // With no world matrix, identity is uploaded, so vShadowCoord = uShadowProjMatrix × p
            // and the corners are taken as world-space points.
            if (matWorld == null) {
                sm.matIdentiy(mMVPMatrix);
                GlWrapper.glUniformMatrix4fv(handle_matWorld, 1, false, mMVPMatrix, 0);
            }
            else {
                GlWrapper.glUniformMatrix4fv(handle_matWorld, 1, false, matWorld, 0);
            }
            // matMVP already includes the world transform, applied by the caller, so it is
            // uploaded unchanged.
            GlWrapper.glUniformMatrix4fv(handle_matMVP,1,false,matMVP,0);

            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            vertexBuffer.position(0);
            GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GL_FLOAT, false, 12, vertexBuffer);  //顶点坐标

            if (mUvHandle >= 0) {
                mRender.getUvBuffer().position(0);
                GlWrapper.glEnableVertexAttribArray(mUvHandle);
                GlWrapper.glVertexAttribPointer(mUvHandle, 2, GL_FLOAT, false, 0, mRender.getUvBuffer());
            }

            // outrect gets (0, 0, 1/width, 1/height) of the canvas. A zero canvas size gives
            // Infinity, not an exception.
            vdef[0] = 0.0f;
            vdef[1] = 0.0f;
            vdef[2] = 1.0f / mRender.getCanvasWidth();
            vdef[3] = 1.0f / mRender.getCanvasHeight();
            GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef, 0);

            // A null suv gives the full-texture defaults (0,0), (1,0), (1,1), (0,1) for corners
            // 0..3.
            if (suv!=null) {
                for (int i = 0; i < 4; ++i) {
                    vdef[i * 2 + 0] = suv[i].x;
                    vdef[i * 2 + 1] = suv[i].y;
                }
            }
            else {
                vdef[0] = 0.0f;
                vdef[1] = 0.0f;
                vdef[2] = 1.0f;
                vdef[3] = 0.0f;
                vdef[4] = 1.0f;
                vdef[5] = 1.0f;
                vdef[6] = 0.0f;
                vdef[7] = 1.0f;
            }
            GlWrapper.glUniform2fv(mUVRectHandle,4,vdef,0);

            // Writes into the outer shared vpos; only the first 12 floats matter for p[4].
            vpos[0]=rp[0].x;vpos[1]=rp[0].y;vpos[2]=rp[0].z;
            vpos[3]=rp[1].x;vpos[4]=rp[1].y;vpos[5]=rp[1].z;
            vpos[6]=rp[2].x;vpos[7]=rp[2].y;vpos[8]=rp[2].z;
            vpos[9]=rp[3].x;vpos[10]=rp[3].y;vpos[11]=rp[3].z;
            GlWrapper.glUniform3fv(mVPosRectHandle,4,vpos,0);

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texid);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);

            // Light texture on unit 1. The outer caller passes mLightTexId or the white texture,
            // never 0.
            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE1);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, lightid);
            GlWrapper.glUniform1i(handle_texlight, 1);

            // Sent only while the renderer draws to a screen plane of positive width and the
            // program reports the uniform. The values are 2/width and 2/height; a width of 1920
            // gives about 0.00104.
            if (mRender.mIsDrawToScreenPlane==true && mRender.mScreenPlaneWidth>0 && handle_fk_screensize>=0) {
                vdef[0] = 2.0f / mRender.mScreenPlaneWidth;
                vdef[1] = 2.0f / mRender.mScreenPlaneHeight;
                GlWrapper.glUniform2fv(handle_fk_screensize, 1, vdef, 0);
            }
            // The light matrix starts from identity, since the vertex shader applies matWorld
            // itself, and then takes the light projection and view. The map goes on unit 5, clear
            // of unit 0 (video) and unit 1 (light).
            if (handle_uShadowProjMatrix>=0) {
                mRender.getCamera();
                if (matWorld==null) {
                    sm.matIdentiy(mMVPShadowMap);
                    sm.mulProjectView(mMVPShadowMap, mRender.mMatLightProj, mRender.mMatLightView);
                }
                else {
                    sm.matIdentiy(mMVPShadowMap);
                    sm.mulProjectView(mMVPShadowMap, mRender.mMatLightProj, mRender.mMatLightView);
                }
                GlWrapper.glUniformMatrix4fv(handle_uShadowProjMatrix, 1, false, mMVPShadowMap, 0);
                GlWrapper.glActiveTexture(GLES20.GL_TEXTURE5);
                // Callers in this class reach this wrapper only when getShadowTexId() is positive,
                // so a real texture is bound to unit 5.
                GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, mRender.getShadowTexId());
                GlWrapper.glUniform1i(handle_uShadowTexture, 5);//影子图
            }
            // Worked example with weight 0.6 and bias 0.005: map depth 0.50 and fragment depth
            // 0.503 gives 0.50 > 0.498, so the point is lit with factor 1.0. Fragment depth 0.52
            // is shadowed with factor 0.6 × 0 + 0.4 = 0.4. A weight of 0 would always give 1.0,
            // which is why the caller requires a weight above 0.
            GlWrapper.glUniform1f(handle_shadowweight, mRender.mShadowWeight);
            GlWrapper.glUniform1f(handle_shadowbias, mRender.mShadowBias);

            // Brightness and blend follow the caller's bmode, unlike the key wrappers, which force
            // their own blend mode.
            mRender.setBrightHandle(mBrightHandle,bright,brightcol,bmode);
            mRender.setBlendMode(bmode);

            GlWrapper.glDisable(GL_CULL_FACE);

            // As in the other wrappers, the depth test is enabled only when Z is on and is left
            // disabled after the draw.
            if (!mRender.isDisableZ())
                GlWrapper.glEnable(GL_DEPTH_TEST);
            GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            if (!mRender.isDisableZ())
                GlWrapper.glDisable(GL_DEPTH_TEST);
        }

    };

    /**
     * Keys out dark pixels. The fragment shader sets a = clamp(r+g+b − 0.3, 0, 1), scales rgb by a
     * × 1.2 and outputs alpha a, then multiplies by bright. Example: black gives a = 0 and is
     * fully transparent; (0.8,0.1,0.1) gives a = 0.7, rgb (0.672,0.084,0.084) and alpha 0.7; any
     * sum of 1.3 or more gives a = 1 and rgb scaled by 1.2. No fragment is discarded.
     */
    class Shader1_black
    {
        /**
         * Same corner-index vertex shader as the other wrappers: p[idx] through matMVP, with
         * suv[idx] as the texture coordinate.
         */
        private final String VS_Rect = "" +
                "uniform mat4 matMVP; " +
                "uniform vec4 outrect;"+
                "uniform vec2 suv[4];"+
                "uniform vec3 p[4];"+
                "attribute vec4 vPosition;" +
                "attribute vec2 uv;" +
                "varying vec2 v_texCoord;" +
                "void main() {  " +

                "int idx = int(vPosition.x+0.1);  "+
                "vec4 t = vec4(p[idx].xyz,1.0); " +
                "gl_Position= matMVP*t;  "+

                "v_texCoord = suv[idx].xy;"+
                "}";

        //调节亮暗
        private final String fragmentShaderCode = "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;" +
                "uniform vec4 vColor;" +
                "varying vec2 v_texCoord;" +
                "uniform samplerExternalOES s_texture;" +
                "uniform vec4 bright;" +
                "void main() {" +
                "    vec4 color = texture2D( s_texture, v_texCoord );"+
                "    float a = (color.r+color.g+color.b)-0.3;"+
                "    a = clamp(a,0.0,1.0);"+
                "    color.rgb *= a*1.2;"+
                "    gl_FragColor = vec4(color.rgb,a);\n" +
                "  gl_FragColor *= bright;" +
                "}";
        /**
         * 0 until initRender links a program.
         */
        private int mProgram;
        private int mPositionHandle;
        private int mUvHandle;
        private int mTexSamplerHandle;
        private int mUVRectHandle;
        private int mOutRectHandle;
        private int mVPosRectHandle;
        private int mBrightHandle;
        private int handle_matMVP;

        /**
         * Becomes emShaderFailed only on an exception in initRender.
         */
        EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;

        Shader1_black()
        {

        }

        /**
         * Compiles, links and looks up locations. It deletes the shader objects straight after
         * linking, which is valid because the lookups query the linked program.
         */
        public boolean initRender() {
            boolean oki = true;
            try {
                vertexBuffer = ByteBuffer.allocateDirect(VERTEX.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer().put(VERTEX);
                vertexBuffer.position(0);

                int pixelShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
                int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

                mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL ES Program
                GlWrapper.glAttachShader(mProgram, vertexShader);  // add the vertex shader to program
                GlWrapper.glAttachShader(mProgram, pixelShader);  // add the fragment shader to program
                GlWrapper.glLinkProgram(mProgram);                // creates OpenGL ES program executables
                GLES20.glDeleteShader(vertexShader);
                GLES20.glDeleteShader(pixelShader);

                mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
                mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
                mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
                mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
                mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
                mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");
                mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
                handle_matMVP = GlWrapper.glGetUniformLocation(mProgram, "matMVP");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                oki = false;
                state = EglRender.EglShaderState.emShaderFailed;
            }
            return oki;
        }

        /**
         * Nulls the shared vertexBuffer as well, so all wrappers need initRender again before
         * drawing.
         */
        public void release() {
            vertexBuffer = null;
            GlWrapper.glDeleteProgram(mProgram);
        }
        /**
         * Scratch array for outrect, then suv; only the first 8 floats are used.
         */
        private float[] vdef = new float[64];//颜色 + 坐标修正
        /**
         * Uses only the video texture on unit 0, without a light or mask texture. bmode is passed
         * on to the brightness and blend setup unchanged.
         */
        public void drawQuadM(int texid, TGtPos[] rp, PointF[] suv,
                              int bmode, float[] matMVP, float bright, int brightcol) {
            GlWrapper.glUseProgram(mProgram);

            GlWrapper.glUniformMatrix4fv(handle_matMVP,1,false,matMVP,0);

            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            vertexBuffer.position(0);
            GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GL_FLOAT, false, 12, vertexBuffer);  //顶点坐标

            if (mUvHandle >= 0) {
                mRender.getUvBuffer().position(0);
                GlWrapper.glEnableVertexAttribArray(mUvHandle);
                GlWrapper.glVertexAttribPointer(mUvHandle, 2, GL_FLOAT, false, 0, mRender.getUvBuffer());
            }

            vdef[0] = 0.0f;
            vdef[1] = 0.0f;
            vdef[2] = 1.0f / mRender.getCanvasWidth();
            vdef[3] = 1.0f / mRender.getCanvasHeight();
            GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef, 0);

            // A null suv gives the full-texture UVs; a non-null suv needs at least four non-null
            // points.
            if (suv!=null) {
                for (int i = 0; i < 4; ++i) {
                    vdef[i * 2 + 0] = suv[i].x;
                    vdef[i * 2 + 1] = suv[i].y;
                }
            }
            else {
                vdef[0] = 0.0f;
                vdef[1] = 0.0f;
                vdef[2] = 1.0f;
                vdef[3] = 0.0f;
                vdef[4] = 1.0f;
                vdef[5] = 1.0f;
                vdef[6] = 0.0f;
                vdef[7] = 1.0f;
            }
            GlWrapper.glUniform2fv(mUVRectHandle,4,vdef,0);

            // rp needs at least four non-null corners; index 3 is the last one read.
            vpos[0]=rp[0].x;vpos[1]=rp[0].y;vpos[2]=rp[0].z;
            vpos[3]=rp[1].x;vpos[4]=rp[1].y;vpos[5]=rp[1].z;
            vpos[6]=rp[2].x;vpos[7]=rp[2].y;vpos[8]=rp[2].z;
            vpos[9]=rp[3].x;vpos[10]=rp[3].y;vpos[11]=rp[3].z;
            GlWrapper.glUniform3fv(mVPosRectHandle,4,vpos,0);

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texid);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);

            // Uses the caller's bmode, which is 8 when reached from the full drawQuad overload.
            mRender.setBrightHandle(mBrightHandle,bright,brightcol,bmode);
            mRender.setBlendMode(bmode);

            // Culling off, so both faces draw.
            GlWrapper.glDisable(GL_CULL_FACE);

            if (!mRender.isDisableZ())
                GlWrapper.glEnable(GL_DEPTH_TEST);
            GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            if (!mRender.isDisableZ())
                GlWrapper.glDisable(GL_DEPTH_TEST);
        }

    };

    /**
     * Uses the red channel as coverage. Fragments with red below 0.05 are discarded, and the
     * others have all four channels scaled by red and then by bright. Example: red 0.5 halves
     * every channel, including alpha; red 0.04 is dropped.
     */
    class Shader1_alphar
    {
        /**
         * Same corner-index vertex shader as the other wrappers.
         */
        private final String VS_Rect = "" +
                "uniform mat4 matMVP; " +
                "uniform vec4 outrect;"+
                "uniform vec2 suv[4];"+
                "uniform vec3 p[4];"+
                "attribute vec4 vPosition;" +
                "attribute vec2 uv;" +
                "varying vec2 v_texCoord;" +
                "void main() {  " +

                "int idx = int(vPosition.x+0.1);  "+
                "vec4 t = vec4(p[idx].xyz,1.0); " +
                "gl_Position= matMVP*t;  "+

                "v_texCoord = suv[idx].xy;"+
                "}";

        //调节亮暗
        private final String fragmentShaderCode = "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;" +
                "uniform vec4 vColor;" +
                "varying vec2 v_texCoord;" +
                "varying vec4 color1;" +
                "uniform samplerExternalOES s_texture;" +
                "uniform vec4 bright;" +
                "void main() {" +
                "  vec4 color = texture2D( s_texture, v_texCoord );" +
                "  if(color.r<0.05) discard; "+
                "  color *= color.r;"+
                "  gl_FragColor = color* bright;" +
                "}";
        /**
         * 0 until initRender links a program.
         */
        private int mProgram;
        private int mPositionHandle;
        private int mUvHandle;
        private int mTexSamplerHandle;
        private int mUVRectHandle;
        private int mOutRectHandle;
        private int mVPosRectHandle;
        private int mBrightHandle;
        private int handle_matMVP;

        EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;

        Shader1_alphar()
        {

        }

        /**
         * Same build sequence as Shader1_black: shaders are deleted right after the link, then
         * locations are looked up.
         */
        public boolean initRender() {
            boolean oki = true;
            try {
                vertexBuffer = ByteBuffer.allocateDirect(VERTEX.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer().put(VERTEX);
                vertexBuffer.position(0);

                int pixelShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
                int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

                mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL ES Program
                GlWrapper.glAttachShader(mProgram, vertexShader);  // add the vertex shader to program
                GlWrapper.glAttachShader(mProgram, pixelShader);  // add the fragment shader to program
                GlWrapper.glLinkProgram(mProgram);                // creates OpenGL ES program executables
                GLES20.glDeleteShader(vertexShader);
                GLES20.glDeleteShader(pixelShader);

                mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
                mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
                mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
                mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
                mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
                mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");
                mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
                handle_matMVP = GlWrapper.glGetUniformLocation(mProgram, "matMVP");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                oki = false;
                state = EglRender.EglShaderState.emShaderFailed;
            }
            return oki;
        }

        /**
         * Nulls the shared vertexBuffer too.
         */
        public void release() {
            vertexBuffer = null;
            GlWrapper.glDeleteProgram(mProgram);
        }
        private float[] vdef = new float[64];//颜色 + 坐标修正
        /**
         * Binds only the video texture. The bmode argument does not reach the GL state, because
         * brightness and blend are set with a fixed mode below.
         */
        public void drawQuadM(int texid, TGtPos[] rp, PointF[] suv,
                              int bmode, float[] matMVP, float bright, int brightcol) {
            GlWrapper.glUseProgram(mProgram);

            GlWrapper.glUniformMatrix4fv(handle_matMVP,1,false,matMVP,0);

            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            vertexBuffer.position(0);
            GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GL_FLOAT, false, 12, vertexBuffer);  //顶点坐标

            if (mUvHandle >= 0) {
                mRender.getUvBuffer().position(0);
                GlWrapper.glEnableVertexAttribArray(mUvHandle);
                GlWrapper.glVertexAttribPointer(mUvHandle, 2, GL_FLOAT, false, 0, mRender.getUvBuffer());
            }

            vdef[0] = 0.0f;
            vdef[1] = 0.0f;
            vdef[2] = 1.0f / mRender.getCanvasWidth();
            vdef[3] = 1.0f / mRender.getCanvasHeight();
            GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef, 0);

            // Null suv gives the full-texture UVs; otherwise four non-null points are read.
            if (suv!=null) {
                for (int i = 0; i < 4; ++i) {
                    vdef[i * 2 + 0] = suv[i].x;
                    vdef[i * 2 + 1] = suv[i].y;
                }
            }
            else {
                vdef[0] = 0.0f;
                vdef[1] = 0.0f;
                vdef[2] = 1.0f;
                vdef[3] = 0.0f;
                vdef[4] = 1.0f;
                vdef[5] = 1.0f;
                vdef[6] = 0.0f;
                vdef[7] = 1.0f;
            }
            GlWrapper.glUniform2fv(mUVRectHandle,4,vdef,0);

            // Fills the shared vpos from rp[0..3].
            vpos[0]=rp[0].x;vpos[1]=rp[0].y;vpos[2]=rp[0].z;
            vpos[3]=rp[1].x;vpos[4]=rp[1].y;vpos[5]=rp[1].z;
            vpos[6]=rp[2].x;vpos[7]=rp[2].y;vpos[8]=rp[2].z;
            vpos[9]=rp[3].x;vpos[10]=rp[3].y;vpos[11]=rp[3].z;
            GlWrapper.glUniform3fv(mVPosRectHandle,4,vpos,0);

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texid);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);

            // Mode 1 is forced for both brightness and blending, so the 5 that routes a call here
            // does not reach the renderer.
            mRender.setBrightHandle(mBrightHandle,bright,brightcol,1);
            mRender.setBlendMode(1);

            GlWrapper.glDisable(GL_CULL_FACE);

            if (!mRender.isDisableZ())
                GlWrapper.glEnable(GL_DEPTH_TEST);
            GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            if (!mRender.isDisableZ())
                GlWrapper.glDisable(GL_DEPTH_TEST);
        }

    };

    /**
     * Keys out pixels whose hue is close to a set key colour, whatever their brightness. The
     * shader sets a = 1 − dot(color, key)/|color| with the key pre-normalized, which is 1 − cos of
     * the angle between the two colours. It then takes clamp(a − 0.01, 0, 1) × 5 and discards
     * results below 0.05, that is, any pixel with 1 − cos below 0.02. The rgb is output
     * unpremultiplied, with alpha a, times bright.
     */
    class Shader1_greenkey
    {
        /**
         * Same corner-index vertex shader as the other wrappers.
         */
        private final String VS_Rect = "" +
                "uniform mat4 matMVP; " +
                "uniform vec4 outrect;"+
                "uniform vec2 suv[4];"+
                "uniform vec3 p[4];"+
                "attribute vec4 vPosition;" +
                "attribute vec2 uv;" +
                "varying vec2 v_texCoord;" +
                "void main() {  " +
                "int idx = int(vPosition.x+0.1);  "+
                "vec4 t = vec4(p[idx].xyz,1.0); " +
                "gl_Position= matMVP*t;  "+
                "v_texCoord = suv[idx].xy;"+
                "}";

        //调节亮暗
        private String fragmentShaderCode =
                "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 v_texCoord;\n" +
                "uniform samplerExternalOES s_texture;\n" +
                        "uniform vec4 bright;" +
                "uniform vec4 keycolor;" +
                "void main() {\n"+
                "    vec2 uv = v_texCoord;"+
                "    vec3 color = texture2D(s_texture, uv).rgb;\n"+
                "float fd = dot(color,keycolor.rgb);"+//近似度
                "float clen = length(color.rgb)+0.0001;"+
                "float a = 1.0 - fd/clen;"+
                "  a  = clamp(a-0.01,0.0,1.0)*5.0; if (a<0.05) discard;"+
                "   gl_FragColor = vec4(color,a);" +
                "  gl_FragColor *= bright;" +
                "}";
        /**
         * 0 until initRender links a program.
         */
        private int mProgram;
        private int mPositionHandle;
        private int mUvHandle;
        private int mTexSamplerHandle;
        private int mUVRectHandle;
        private int mOutRectHandle;
        private int mVPosRectHandle;
        private int mBrightHandle;
        private int handle_matMVP;
        /**
         * Location of keycolor, which receives the normalized key colour on each draw.
         */
        private int handle_keycolor;

        EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;

        Shader1_greenkey()
        {

        }

        /**
         * Same build sequence as the other wrappers, plus the keycolor lookup.
         */
        public boolean initRender() {
            boolean oki = true;
            try {
                vertexBuffer = ByteBuffer.allocateDirect(VERTEX.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer().put(VERTEX);
                vertexBuffer.position(0);

                int pixelShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
                int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

                mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL ES Program
                GlWrapper.glAttachShader(mProgram, vertexShader);  // add the vertex shader to program
                GlWrapper.glAttachShader(mProgram, pixelShader);  // add the fragment shader to program
                GlWrapper.glLinkProgram(mProgram);                // creates OpenGL ES program executables

                mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
                mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
                mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
                mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
                mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
                mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");
                mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
                handle_matMVP = GlWrapper.glGetUniformLocation(mProgram, "matMVP");
                handle_keycolor = GlWrapper.glGetUniformLocation(mProgram, "keycolor");
                GLES20.glDeleteShader(vertexShader);
                GLES20.glDeleteShader(pixelShader);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                oki = false;
                state = EglRender.EglShaderState.emShaderFailed;
            }
            return oki;
        }

        /**
         * Nulls the shared vertexBuffer too.
         */
        public void release() {
            vertexBuffer = null;
            GlWrapper.glDeleteProgram(mProgram);
        }
        /**
         * Scratch array for outrect, then suv, then the unpacked key colour.
         */
        private float[] vdef = new float[64];//颜色 + 坐标修正
        /**
         * Holds the key colour's rgb so its length can be measured before normalizing.
         */
        TGtPos ck = new TGtPos();
        /**
         * Draws with blend mode 3 whatever the bmode. It returns without drawing when the key
         * colour's length is below 0.3, and by then the program, corners and video texture have
         * already been bound.
         */
        public void drawQuadM(int texid, TGtPos[] rp, PointF[] suv,
                              int bmode, float[] matMVP, float bright, int brightcol,int keycolor) {
            boolean mIsVideoBlendAdd = mRender.mIsVideoBlendAdd;
            // Fixed mode used for both the bright uniform and the blend state below.
            int blend = 3;

            GlWrapper.glUseProgram(mProgram);

            GlWrapper.glUniformMatrix4fv(handle_matMVP,1,false,matMVP,0);

            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            vertexBuffer.position(0);
            GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GL_FLOAT, false, 12, vertexBuffer);  //顶点坐标

            if (mUvHandle >= 0) {
                mRender.getUvBuffer().position(0);
                GlWrapper.glEnableVertexAttribArray(mUvHandle);
                GlWrapper.glVertexAttribPointer(mUvHandle, 2, GL_FLOAT, false, 0, mRender.getUvBuffer());
            }

            vdef[0] = 0.0f;
            vdef[1] = 0.0f;
            vdef[2] = 1.0f / mRender.getCanvasWidth();
            vdef[3] = 1.0f / mRender.getCanvasHeight();
            GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef, 0);

            // Null suv gives the full-texture UVs; otherwise four non-null points are read.
            if (suv!=null) {
                for (int i = 0; i < 4; ++i) {
                    vdef[i * 2 + 0] = suv[i].x;
                    vdef[i * 2 + 1] = suv[i].y;
                }
            }
            else {
                vdef[0] = 0.0f;
                vdef[1] = 0.0f;
                vdef[2] = 1.0f;
                vdef[3] = 0.0f;
                vdef[4] = 1.0f;
                vdef[5] = 1.0f;
                vdef[6] = 0.0f;
                vdef[7] = 1.0f;
            }
            GlWrapper.glUniform2fv(mUVRectHandle,4,vdef,0);

            // Fills the shared vpos from rp[0..3].
            vpos[0]=rp[0].x;vpos[1]=rp[0].y;vpos[2]=rp[0].z;
            vpos[3]=rp[1].x;vpos[4]=rp[1].y;vpos[5]=rp[1].z;
            vpos[6]=rp[2].x;vpos[7]=rp[2].y;vpos[8]=rp[2].z;
            vpos[9]=rp[3].x;vpos[10]=rp[3].y;vpos[11]=rp[3].z;
            GlWrapper.glUniform3fv(mVPosRectHandle,4,vpos,0);

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texid);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);

            // Unpacks keycolor into vdef[0..3], overwriting the suv values, which were already
            // uploaded and copied.
            EglRender.getColor4(keycolor,vdef);
            ck.set(vdef[0],vdef[1],vdef[2]);
            float fl = ck.length();
            // key colour too dark to normalize: skip drawing
            if (fl<0.3f) return;
            // After division the key's rgb has unit length, so the shader's dot product equals
            // |color| × cos. Example with key (0,1,0): pixel (0.2,0.8,0.2) has length 0.849 and
            // dot 0.8, so a = 0.057 → (0.047) × 5 = 0.236 and the pixel is kept faintly. Pixel
            // (0.1,0.9,0.1) gives 0.0021 × 5 = 0.0105 and is discarded. Pure red gives 0.99 × 5 =
            // 4.95, since there is no clamp after the ×5.
            vdef[0]/=fl; vdef[1]/=fl; vdef[2]/=fl;

            // vdef[3] is not normalized, but the shader reads only keycolor.rgb.
            GlWrapper.glUniform4fv(handle_keycolor, 1, vdef, 0);

            mRender.setBrightHandle(mBrightHandle,bright,brightcol,blend);
            mRender.setBlendMode(blend);

            GlWrapper.glDisable(GL_CULL_FACE);

            if (!mRender.isDisableZ())
                GlWrapper.glEnable(GL_DEPTH_TEST);
            GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            if (!mRender.isDisableZ())
                GlWrapper.glDisable(GL_DEPTH_TEST);
        }

    };

    /**
     * Keys out pixels close to a background colour sampled from the frame itself at uv
     * (0.01,0.01). For the pixel and three neighbours offset by 0.003 in uv (left, right and one
     * vertical), it takes the squared rgb distance to that background. The smallest distance ×4,
     * clamped and times bright.a, becomes alpha; below 0.05 the pixel is discarded. Example: a
     * neighbour at distance² 0.03 gives alpha 0.12; 0.25 or more gives 1. The offset is in uv, so
     * on a 1920-wide frame it spans about 5.8 texels.
     */
    class Shader1_green
    {
        /**
         * Same corner-index vertex shader as the other wrappers.
         */
        private final String VS_Rect = "" +
                "uniform mat4 matMVP; " +
                "uniform vec4 outrect;"+
                "uniform vec2 suv[4];"+
                "uniform vec3 p[4];"+
                "attribute vec4 vPosition;" +
                "attribute vec2 uv;" +
                "varying vec2 v_texCoord;" +
                "void main() {  " +
                "int idx = int(vPosition.x+0.1);  "+
                "vec4 t = vec4(p[idx].xyz,1.0); " +
                "gl_Position= matMVP*t;  "+
                "v_texCoord = suv[idx].xy;"+
                "}";

        //调节亮暗
        private String fragmentShaderCode =
                "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 v_texCoord;\n" +
                "uniform samplerExternalOES s_texture;\n" +
                        "uniform vec4 bright;" +
                "void main() {\n"+
                "    vec2 uv = v_texCoord;"+
                "    vec3 color = texture2D(s_texture, uv).rgb;\n"+
                "   float dr=0.003;"+
                "   vec3 backcolor = texture2D(s_texture,vec2(0.01,0.01)).rgb;"+
                "   vec3 color1 = texture2D(s_texture,vec2(uv.x-dr,uv.y)).rgb;"+
                "   vec3 color2 = texture2D(s_texture,vec2(uv.x+dr,uv.y)).rgb;"+
                "   vec3 color3 = texture2D(s_texture,vec2(uv.x,uv.y-dr)).rgb;"+
                "   vec3 d = (color-backcolor);"+
                "   float f =dot(d,d);"+
                "   vec3 d1 = (color1-backcolor);"+
                "   float f1=dot(d1,d1);"+
                "   vec3 d2 = (color2-backcolor);"+
                "   float f2 =dot(d2,d2);"+
                "   vec3 d3  = (color3-backcolor);"+
                "   float f3 =dot(d3,d3);"+
                "   float a = min(f1,f2);"+
                "   a=min(f3,a);"+
                "   a = min(f,a);"+
                "   a= clamp(a*4.0,0.0,1.0);"+
                "   a *= bright.a;"+
                "   if (a<0.05) discard;"+
                "   color.rgb *= a;"+
                "    gl_FragColor = vec4(color,a);\n" +
                "  gl_FragColor.rgb *= bright.rgb;" +
                "}";
        /**
         * 0 until initRender links a program.
         */
        private int mProgram;
        private int mPositionHandle;
        private int mUvHandle;
        private int mTexSamplerHandle;
        private int mUVRectHandle;
        private int mOutRectHandle;
        private int mVPosRectHandle;
        private int mBrightHandle;
        private int handle_matMVP;

        EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;

        Shader1_green()
        {

        }

        /**
         * Same build sequence as Shader1_black: shaders are deleted right after linking, before
         * the lookups.
         */
        public boolean initRender() {
            boolean oki = true;
            try {
                vertexBuffer = ByteBuffer.allocateDirect(VERTEX.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer().put(VERTEX);
                vertexBuffer.position(0);

                int pixelShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
                int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

                mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL ES Program
                GlWrapper.glAttachShader(mProgram, vertexShader);  // add the vertex shader to program
                GlWrapper.glAttachShader(mProgram, pixelShader);  // add the fragment shader to program
                GlWrapper.glLinkProgram(mProgram);                // creates OpenGL ES program executables
                GLES20.glDeleteShader(vertexShader);
                GLES20.glDeleteShader(pixelShader);

                mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
                mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
                mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
                mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
                mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
                mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");
                mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
                handle_matMVP = GlWrapper.glGetUniformLocation(mProgram, "matMVP");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                oki = false;
                state = EglRender.EglShaderState.emShaderFailed;
            }
            return oki;
        }

        /**
         * Nulls the shared vertexBuffer too.
         */
        public void release() {
            vertexBuffer = null;
            GlWrapper.glDeleteProgram(mProgram);
        }
        private float[] vdef = new float[64];//颜色 + 坐标修正
        /**
         * Blend mode comes from the renderer's mIsVideoBlendAdd flag rather than from bmode, and
         * only the video texture is bound.
         */
        public void drawQuadM(int texid, TGtPos[] rp, PointF[] suv,
                              int bmode, float[] matMVP, float bright, int brightcol) {
            boolean mIsVideoBlendAdd = mRender.mIsVideoBlendAdd;
            // 2 when the renderer asks for additive video blending, otherwise 1. The same value
            // drives the bright uniform.
            int blend = mIsVideoBlendAdd?2:1;

            GlWrapper.glUseProgram(mProgram);

            GlWrapper.glUniformMatrix4fv(handle_matMVP,1,false,matMVP,0);

            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            vertexBuffer.position(0);
            GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GL_FLOAT, false, 12, vertexBuffer);  //顶点坐标

            if (mUvHandle >= 0) {
                mRender.getUvBuffer().position(0);
                GlWrapper.glEnableVertexAttribArray(mUvHandle);
                GlWrapper.glVertexAttribPointer(mUvHandle, 2, GL_FLOAT, false, 0, mRender.getUvBuffer());
            }

            vdef[0] = 0.0f;
            vdef[1] = 0.0f;
            vdef[2] = 1.0f / mRender.getCanvasWidth();
            vdef[3] = 1.0f / mRender.getCanvasHeight();
            GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef, 0);

            // Null suv gives the full-texture UVs; otherwise four non-null points are read.
            if (suv!=null) {
                for (int i = 0; i < 4; ++i) {
                    vdef[i * 2 + 0] = suv[i].x;
                    vdef[i * 2 + 1] = suv[i].y;
                }
            }
            else {
                vdef[0] = 0.0f;
                vdef[1] = 0.0f;
                vdef[2] = 1.0f;
                vdef[3] = 0.0f;
                vdef[4] = 1.0f;
                vdef[5] = 1.0f;
                vdef[6] = 0.0f;
                vdef[7] = 1.0f;
            }
            GlWrapper.glUniform2fv(mUVRectHandle,4,vdef,0);

            // Fills the shared vpos from rp[0..3].
            vpos[0]=rp[0].x;vpos[1]=rp[0].y;vpos[2]=rp[0].z;
            vpos[3]=rp[1].x;vpos[4]=rp[1].y;vpos[5]=rp[1].z;
            vpos[6]=rp[2].x;vpos[7]=rp[2].y;vpos[8]=rp[2].z;
            vpos[9]=rp[3].x;vpos[10]=rp[3].y;vpos[11]=rp[3].z;
            GlWrapper.glUniform3fv(mVPosRectHandle,4,vpos,0);

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texid);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);

            // The shader multiplies alpha by bright.a before the discard test and rgb by
            // bright.rgb afterwards, so alpha is scaled by bright only once.
            mRender.setBrightHandle(mBrightHandle,bright,brightcol,blend);
            mRender.setBlendMode(blend);

            GlWrapper.glDisable(GL_CULL_FACE);

            if (!mRender.isDisableZ())
                GlWrapper.glEnable(GL_DEPTH_TEST);
            GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            if (!mRender.isDisableZ())
                GlWrapper.glDisable(GL_DEPTH_TEST);
        }

    };

    /**
     * Plain path: the video colour times a 2D light texture at the same uv, times bright, with
     * nothing discarded. A white light texture leaves the video unchanged apart from bright.
     */
    class Shader1
    {
        /**
         * Same corner-index vertex shader as the other wrappers.
         */
        private final String VS_Rect = "" +
                "uniform mat4 matMVP; " +
                "uniform vec4 outrect;"+
                "uniform vec2 suv[4];"+
                "uniform vec3 p[4];"+
                "attribute vec4 vPosition;" +
                "attribute vec2 uv;" +
                "varying vec2 v_texCoord;" +
                "void main() {  " +
                "int idx = int(vPosition.x+0.1);  "+
                "vec4 t = vec4(p[idx].xyz,1.0); " +
                "gl_Position= matMVP*t;  "+
                "v_texCoord = suv[idx].xy;"+
                "}";

            //调节亮暗
            private final String fragmentShaderCode = "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;" +
                "uniform vec4 vColor;" +
                "varying vec2 v_texCoord;" +
                "varying vec4 color1;" +
                "uniform sampler2D s_texlight;"+
                "uniform samplerExternalOES s_texture;" +
                "uniform vec4 bright;" +
                "void main() {" +
                "  gl_FragColor = texture2D( s_texture, v_texCoord );" +
                "  gl_FragColor *= texture2D( s_texlight, v_texCoord );"+
                "  gl_FragColor *= bright;" +
                "}";
        /**
         * 0 until initRender links a program.
         */
        private int mProgram;
        private int mPositionHandle;
        private int mUvHandle;
        private int mTexSamplerHandle;
        private int mUVRectHandle;
        private int mOutRectHandle;
        private int mVPosRectHandle;
        private int mBrightHandle;
        private int handle_matMVP;
        /**
         * Location of the light texture sampler, set to unit 1 on each draw.
         */
        private int handle_texlight;

        EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;

        Shader1()
        {

        }

        /**
         * Same build sequence as the other wrappers, plus the s_texlight lookup; the shaders are
         * deleted after all lookups.
         */
        public boolean initRender() {
            boolean oki = true;
            try {
                vertexBuffer = ByteBuffer.allocateDirect(VERTEX.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer().put(VERTEX);
                vertexBuffer.position(0);

                int pixelShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
                int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

                mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL ES Program
                GlWrapper.glAttachShader(mProgram, vertexShader);  // add the vertex shader to program
                GlWrapper.glAttachShader(mProgram, pixelShader);  // add the fragment shader to program
                GlWrapper.glLinkProgram(mProgram);                // creates OpenGL ES program executables

                mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
                mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
                mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
                mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
                mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
                mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");
                mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
                handle_matMVP = GlWrapper.glGetUniformLocation(mProgram, "matMVP");
                handle_texlight = GlWrapper.glGetUniformLocation(mProgram, "s_texlight");
                GLES20.glDeleteShader(vertexShader);
                GLES20.glDeleteShader(pixelShader);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                oki = false;
                state = EglRender.EglShaderState.emShaderFailed;
            }
            return oki;
        }

        /**
         * Nulls the shared vertexBuffer too.
         */
        public void release() {
            vertexBuffer = null;
            GlWrapper.glDeleteProgram(mProgram);
        }
        private float[] vdef = new float[64];//颜色 + 坐标修正
        /**
         * Binds the video on unit 0 and the light texture on unit 1, then sets brightness and
         * blend from the caller's bmode and draws. This is the fallback for both drawQuad
         * overloads when no alpha video, mask, key or shadow applies.
         */
        public void drawQuadM(int texid, TGtPos[] rp, PointF[] suv,
                              int bmode, float[] matMVP, float bright, int brightcol, int lightid) {

            GlWrapper.glUseProgram(mProgram);

            GlWrapper.glUniformMatrix4fv(handle_matMVP,1,false,matMVP,0);

            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            vertexBuffer.position(0);
            GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GL_FLOAT, false, 12, vertexBuffer);  //顶点坐标

            if (mUvHandle >= 0) {
                mRender.getUvBuffer().position(0);
                GlWrapper.glEnableVertexAttribArray(mUvHandle);
                GlWrapper.glVertexAttribPointer(mUvHandle, 2, GL_FLOAT, false, 0, mRender.getUvBuffer());
            }

            vdef[0] = 0.0f;
            vdef[1] = 0.0f;
            vdef[2] = 1.0f / mRender.getCanvasWidth();
            vdef[3] = 1.0f / mRender.getCanvasHeight();
            GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef, 0);

            // Null suv gives the full-texture UVs; otherwise four non-null points are read.
            if (suv!=null) {
                for (int i = 0; i < 4; ++i) {
                    vdef[i * 2 + 0] = suv[i].x;
                    vdef[i * 2 + 1] = suv[i].y;
                }
            }
            else {
                vdef[0] = 0.0f;
                vdef[1] = 0.0f;
                vdef[2] = 1.0f;
                vdef[3] = 0.0f;
                vdef[4] = 1.0f;
                vdef[5] = 1.0f;
                vdef[6] = 0.0f;
                vdef[7] = 1.0f;
            }
            GlWrapper.glUniform2fv(mUVRectHandle,4,vdef,0);

            // Fills the shared vpos from rp[0..3].
            vpos[0]=rp[0].x;vpos[1]=rp[0].y;vpos[2]=rp[0].z;
            vpos[3]=rp[1].x;vpos[4]=rp[1].y;vpos[5]=rp[1].z;
            vpos[6]=rp[2].x;vpos[7]=rp[2].y;vpos[8]=rp[2].z;
            vpos[9]=rp[3].x;vpos[10]=rp[3].y;vpos[11]=rp[3].z;
            GlWrapper.glUniform3fv(mVPosRectHandle,4,vpos,0);

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texid);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);

            // Callers in this class pass mLightTexId or the white texture here, so a 2D texture is
            // bound to unit 1.
            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE1);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, lightid);
            GlWrapper.glUniform1i(handle_texlight, 1);

            // bmode passes straight through, so the caller's blend mode applies.
            mRender.setBrightHandle(mBrightHandle,bright,brightcol,bmode);
            mRender.setBlendMode(bmode);

            GlWrapper.glDisable(GL_CULL_FACE);

            if (!mRender.isDisableZ())
                GlWrapper.glEnable(GL_DEPTH_TEST);
            GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            if (!mRender.isDisableZ())
                GlWrapper.glDisable(GL_DEPTH_TEST);
        }

    };
    /**
     * Combines two video streams and a mask. The main frame gets (1 − alphaVideo.r) × colorback
     * added to its rgb; alpha is then alphaVideo.r × mask.r, fragments below 0.05 are discarded,
     * and the others are scaled by alpha and by bright. Example: main (0.6,0.4,0.2,1), alpha red
     * 0.75, mask red 1 and colorback (0.2,0.2,0.2) give rgb (0.65,0.45,0.25). Scaled by 0.75 this
     * becomes (0.4875,0.3375,0.1875,0.75) before bright.
     */
    class Shader2
    {
        /**
         * Same corner-index vertex shader as the other wrappers.
         */
        private final String VS_Rect = "" +
                "uniform mat4 matMVP; " +
                "uniform vec4 outrect;"+
                "uniform vec2 suv[4];"+
                "uniform vec3 p[4];"+
                "attribute vec4 vPosition;" +
                "attribute vec2 uv;" +
                "varying vec2 v_texCoord;" +
                "void main() {  " +
                "int idx = int(vPosition.x+0.1);  "+
                "vec4 t = vec4(p[idx].xyz,1.0); " +
                "gl_Position= matMVP*t;  "+
                "v_texCoord = suv[idx].xy;"+
                "}";

        //调节亮暗
        private final String fragmentShaderCode = "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;" +
                "uniform vec4 vColor;" +
                "varying vec2 v_texCoord;" +
                "varying vec4 color1;" +
                "uniform samplerExternalOES s_texture;" +
                "uniform samplerExternalOES s_texture2;" +
                "uniform sampler2D s_texmsk;"+
                "uniform vec4 bright;" +
                "uniform vec4 colorback;" +
                "void main() {" +
                "  gl_FragColor = texture2D( s_texture, v_texCoord );" +
                "  vec4 color = texture2D( s_texture2, v_texCoord );" +
                "  gl_FragColor.rgb += (1.0-color.r)*colorback.rgb;" +
                "  vec4 colormsk = texture2D( s_texmsk, v_texCoord );" +
                "  float a = color.r*colormsk.r; if (a<0.05) discard;"+
                "  gl_FragColor *= a;"+
                "  gl_FragColor *= bright;" +
                "}";
        /**
         * 0 until initRender links a program.
         */
        private int mProgram;
        private int mPositionHandle;
        private int mUvHandle;
        private int mTexSamplerHandle;
        /**
         * Samplers for the alpha video (unit 1, external OES) and the mask (unit 2, 2D).
         */
        private int mTexSamplerHandle2;
        private int mTexSamplerHandle3;
        private int mUVRectHandle;
        private int mOutRectHandle;
        private int mVPosRectHandle;
        private int mBrightHandle;
        private int handle_matMVP;
        private int handle_colorback;

        EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;

        Shader2()
        {

        }

        /**
         * Same build sequence as the other wrappers, with three sampler lookups and colorback.
         */
        public boolean initRender() {
            boolean oki = true;
            try {
                vertexBuffer = ByteBuffer.allocateDirect(VERTEX.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer().put(VERTEX);
                vertexBuffer.position(0);

                int pixelShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
                int vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

                mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL ES Program
                GlWrapper.glAttachShader(mProgram, vertexShader);  // add the vertex shader to program
                GlWrapper.glAttachShader(mProgram, pixelShader);  // add the fragment shader to program
                GlWrapper.glLinkProgram(mProgram);                // creates OpenGL ES program executables

                mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
                mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
                mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
                mTexSamplerHandle2 = GlWrapper.glGetUniformLocation(mProgram, "s_texture2");
                mTexSamplerHandle3 = GlWrapper.glGetUniformLocation(mProgram, "s_texmsk");
                mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
                mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
                mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");
                mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
                handle_matMVP = GlWrapper.glGetUniformLocation(mProgram, "matMVP");
                handle_colorback = GlWrapper.glGetUniformLocation(mProgram, "colorback");
                GLES20.glDeleteShader(vertexShader);
                GLES20.glDeleteShader(pixelShader);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                oki = false;
                state = EglRender.EglShaderState.emShaderFailed;
            }
            return oki;
        }

        /**
         * Nulls the shared vertexBuffer too.
         */
        public void release() {
            vertexBuffer = null;
            GlWrapper.glDeleteProgram(mProgram);
        }
        private float[] vdef = new float[64];//颜色 + 坐标修正
        /**
         * alphaid must be an external OES texture, because it is sampled through
         * samplerExternalOES. The caller passes mVideoAlphaTexId, which is nonzero on this path.
         * bmode passes through to the brightness and blend setup.
         */
        public void drawQuadM(int texid,int alphaid, TGtPos[] rp, PointF[] suv,
                              int bmode, float[] matMVP, float bright, int brightcol, int colback,int mskid) {
            GlWrapper.glUseProgram(mProgram);

            GlWrapper.glUniformMatrix4fv(handle_matMVP,1,false,matMVP,0);

            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            vertexBuffer.position(0);
            GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GL_FLOAT, false, 12, vertexBuffer);  //顶点坐标

            if (mUvHandle >= 0) {
                mRender.getUvBuffer().position(0);
                GlWrapper.glEnableVertexAttribArray(mUvHandle);
                GlWrapper.glVertexAttribPointer(mUvHandle, 2, GL_FLOAT, false, 0, mRender.getUvBuffer());
            }

            vdef[0] = 0.0f;
            vdef[1] = 0.0f;
            vdef[2] = 1.0f / mRender.getCanvasWidth();
            vdef[3] = 1.0f / mRender.getCanvasHeight();
            GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef, 0);

            // Null suv gives the full-texture UVs; otherwise four non-null points are read.
            if (suv!=null) {
                for (int i = 0; i < 4; ++i) {
                    vdef[i * 2 + 0] = suv[i].x;
                    vdef[i * 2 + 1] = suv[i].y;
                }
            }
            else {
                vdef[0] = 0.0f;
                vdef[1] = 0.0f;
                vdef[2] = 1.0f;
                vdef[3] = 0.0f;
                vdef[4] = 1.0f;
                vdef[5] = 1.0f;
                vdef[6] = 0.0f;
                vdef[7] = 1.0f;
            }
            GlWrapper.glUniform2fv(mUVRectHandle,4,vdef,0);

            // Fills the shared vpos from rp[0..3].
            vpos[0]=rp[0].x;vpos[1]=rp[0].y;vpos[2]=rp[0].z;
            vpos[3]=rp[1].x;vpos[4]=rp[1].y;vpos[5]=rp[1].z;
            vpos[6]=rp[2].x;vpos[7]=rp[2].y;vpos[8]=rp[2].z;
            vpos[9]=rp[3].x;vpos[10]=rp[3].y;vpos[11]=rp[3].z;
            GlWrapper.glUniform3fv(mVPosRectHandle,4,vpos,0);

            // Unpacks the add colour into vdef after the suv upload, so overwriting the array here
            // is safe.
            EglRender.getColor4(colback,vdef);
            GlWrapper.glUniform4fv(handle_colorback, 1, vdef, 0);

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texid);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE1);
            // Bound as an external OES texture on unit 1, because it is a second video stream
            // rather than a 2D image.
            GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, alphaid);//alpha 图
            GlWrapper.glUniform1i(mTexSamplerHandle2, 1);

            // A mask id of 0 is replaced with the white texture, so unit 2 always holds a 2D
            // texture for s_texmsk.
            if (mskid==0) mskid = mRender.getColorTexWhite();
            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE2);
            GlWrapper.glBindTexture(GL_TEXTURE_2D, mskid);
            GlWrapper.glUniform1i(mTexSamplerHandle3, 2);//alpha图

            // Brightness and blend follow the caller's bmode.
            mRender.setBrightHandle(mBrightHandle,bright,brightcol,bmode);
            mRender.setBlendMode(bmode);

            GlWrapper.glDisable(GL_CULL_FACE);

            // As in every wrapper, the depth test is enabled only when Z is on and is left off
            // after the draw.
            if (!mRender.isDisableZ())
                GlWrapper.glEnable(GL_DEPTH_TEST);
            GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            if (!mRender.isDisableZ())
                GlWrapper.glDisable(GL_DEPTH_TEST);
        }
    };


}

/*
 * Turns the player's draw calls into GLES 2.0 shader draws. initRender must run with the GL
 * context current before any draw: it builds the shared unit-rect vertex and uv buffers once and
 * makes the shader objects, each of which is given this renderer so it can read back the canvas
 * size, camera, clip, light and mesh fields. releaseRender frees the shaders and the lazily made
 * framebuffers and textures. Sticky set/close pairs decide which shader drawRect uses. Scratch
 * objects such as mTmpMat, mTmpQuad, mSpan and vdef are reused by every call, so anything they
 * hand back holds only until the next call.
 */
package com.ralroren.mcsvr;

import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Random;

/**
 * Renderer of the player: owns the shader classes, the shared rect vertex/uv buffers, the canvas
 * size, camera, clip, blend and light/shadow state they read, and hands every draw on to the
 * shader its name says. Rects are in canvas pixels (top-left origin); the shaders get them as
 * fractions of the canvas.
 */
public class EglRender {

    /**
     * emShaderOk is the state initDrawPP checks to report whether the point-to-point shader is
     * usable.
     */
    public enum EglShaderState { emShaderNull, emShaderOk, emShaderFailed }

    /**
     * Lets drawRingXY and drawRingUV pass each clipped face piece to the caller instead of drawing
     * it. dstQuad and dstUVQuad are renderer-owned objects that are refilled for the next piece,
     * so a listener must copy them to keep them.
     */
    public interface DrawRingListener {
        void onDrawQuad(int rectId, float progress, float offset, int dir, TGtQuad dstQuad, TGtQuad dstUVQuad, int ringIndex);
    }

    // The rect shaders draw up to 16 rects per call, six vertices (two triangles) each
    static final int MAX_RECT = 16;
    static final int VERTEX_SIZE = 3;                 // x,y in 0..1 of the rect, z = rect index
    /**
     * Byte stride of one vertex: three floats of four bytes each, which is 12.
     */
    static final int VERTEX_STRIDE = VERTEX_SIZE * 4;

    //<editor-fold desc="state read by shaders and callers">
    public int mCanvasWidth = 0;
    public int mCanvasHeight = 0;
    public TGtCamera mCamera = new TGtCamera();
    /**
     * Id of the 4x4 white texture made by initRender; it is 0 before that and again after
     * releaseRender.
     */
    public int texWhite = 0;

    public int m_alphacolor = 0;        // !=0: draws show only the texture's alpha, tinted by this colour
    public int m_angledir = 0;          // rotation mode of drawRectAngle (1/2: squeeze x/y only)
    public float mDrawQuad_offsetx = 0; // x shift of the drawQuad output quads

    public int mGreenKeyColor = 0;
    /**
     * Set only for the length of a drawVideoTex call with blend mode 16, while the green-key
     * shader runs.
     */
    public boolean mIsVideoBlendAdd = false;
    public int mVideoAlphaTexId = 0;
    public int mVideoAlpha_ImageMsk = 0;
    public int mVideoAlpha_AddColor = 0;

    public int mShadowMode = 0;
    public float mShadowWeight = 0;
    public float mShadowBias = 0;
    public float[] mMatLightProj = null;
    public float[] mMatLightView = null;
    /**
     * Size of the shadow-map FBO. It is read only when beginUpdateShadowMap first makes that FBO,
     * so a later change has no effect until releaseRender frees it.
     */
    public int mShadowMapWidth = 1024;
    public int mShadowMapHeight = 1024;
    /**
     * True between a successful beginUpdateShadowMap and endUpdateShadowMap; during that time
     * drawMesh sends non-skin meshes to the shadow-map shader.
     */
    public boolean mInCreateShadowMap = false;
    public TGtPos mLightPos = new TGtPos();

    public static final int MAX_LIGHT = 8;
    /**
     * Number of filled slots at the start of the light lists. addLightSource stops at MAX_LIGHT,
     * and clearLightSource resets only this count.
     */
    public int mLightSourceCount = 0;
    public TGtPos[] mLightPosList = new TGtPos[MAX_LIGHT];
    public int[] mLightColorList = new int[MAX_LIGHT];
    public float[] mLightIntensity = new float[MAX_LIGHT];
    public float[] mLightUnitDistance = new float[MAX_LIGHT];
    public float mLightWeight = 1.0f;
    public float mLightBackWeight = 0.2f;
    public float mBrightWeight = 1.0f;
    public int mLightTexId = 0;

    public boolean mIsSunLight = true;
    public boolean mIsDisableCull = false;
    public boolean mIsDrawToScreenPlane = false;
    public float mScreenPlaneWidth = 0;
    public float mScreenPlaneHeight = 0;

    public int mMeshTexId = 0;
    public int mMeshTexIndex = 0;
    public McvMesh mBlendMesh = null;
    public float mBlendMeshWeight = 0;
    public int mDrawMesh_color0 = 0xFFFFFFFF;
    public int mDrawMesh_color1 = 0xFFFFFFFF;
    public int mDrawMesh_color2 = 0xFFFFFFFF;
    public int mDrawMesh_color3 = 0xFFFFFFFF;
    public float mDrawMesh_eyeangle = 0;
    public float mDrawMesh_du = 0;
    public float mDrawMesh_sunangle = 0;
    public TGtPos mDrawMesh_sundir = new TGtPos();
    //</editor-fold>

    //<editor-fold desc="shaders">
    EglShaderCreateSM mCreateSM;
    EglShaderDraw3DQuad mDraw3DQuad;
    EglShaderDraw3DQuadLine mDraw3DQuadLine;
    EglShaderDraw3DQuadList mDraw3DQuadList;
    EglShaderDrawAni mDrawAni;
    EglShaderDrawArch mDrawArch;
    EglShaderDrawArray mDrawArray;
    EglShaderDrawBlur mDrawBlur;
    EglShaderDrawBlurRect mDrawBlurRect;
    EglShaderDrawCircle mDrawCircle;
    EglShaderDrawCol m_drawCol;         // made by initDrawCol
    EglShaderDrawColor mDrawColor;
    EglShaderDrawLight mDrawLight;
    EglShaderDrawLine mDrawLine;
    EglShaderDrawList m_drawList;
    EglShaderDrawMaxAlpha mDrawMaxAlpha;
    EglShaderDrawMeshEx mDrawMeshEx;
    EglShaderDrawMinAlpha mDrawMinAlpha;
    EglShaderDrawMsk mDrawMsk;
    EglShaderDrawP2P m_drawPP;          // made by initDrawPP
    EglShaderDrawPage mDrawPage;
    EglShaderDrawPageUp mDrawPageUp;
    EglShaderDrawQuad mDrawQuad;
    EglShaderDrawQuad2 mDrawQuad2;
    EglShaderDrawQuad3 mDrawQuad3;
    EglShaderDrawQuadBlur mDrawQuadBlur;
    EglShaderDrawQuadColor mDrawQuadColor;
    EglShaderDrawQuadColor4 mDrawQuadColor4;
    EglShaderDrawRect mDrawRect;
    EglShaderDrawRectAlpha mDrawRectAlpha;
    EglShaderDrawRectFore mDrawRectFore;
    EglShaderDrawRectMatrix mDrawRectMatrix;
    EglShaderDrawRectMatrixColor mDrawRectMatrixColor;
    EglShaderDrawRectMatrixFore mDrawRectMatrixFore;
    EglShaderDrawRectMsk mDrawRectMsk;
    EglShaderDrawRectTile mDrawRectTile;
    EglShaderDrawRing mDrawRing;
    EglShaderDrawSkinMesh mDrawSkinMesh;
    EglShaderDrawUV mDrawUV;
    EglShaderDrawVideo mDrawVideo;
    EglShaderDrawVideoAlphaMsk mDrawVideoAlphaMsk;
    EglShaderDrawVideoBlack mDrawVideoBlack;
    EglShaderDrawVideoGreen mDrawVideoGreen;
    EglShaderDrawVideoMsk mDrawVideoMsk;
    EglShaderDrawVideoQuad mDrawVideoQuad;
    EglShaderDrawVideoQuad3d mDrawVideoQuad3d;
    EglShaderDrawWallRect mDrawWallRect;
    EglShaderDrawWave mDrawWave;
    //</editor-fold>

    private FloatBuffer mVertexBuffer;
    private FloatBuffer mUvBuffer;
    /**
     * Scratch output of refreshOutRectList and refreshOutListByRtList: four floats per rect for up
     * to MAX_RECT rects. refreshOutRectList fills only the first rect.
     */
    private float[] mOutRectList = new float[MAX_RECT * 4];
    private float[] mOutUVList = new float[MAX_RECT * 4];
    private float[] mOutUVList1 = new float[MAX_RECT * 4];
    private RectF mFullRect = new RectF();

    /**
     * Framebuffer last bound through bindFramebuffer. bindFramebufferTex attaches only while this
     * is nonzero, whatever GL itself has bound.
     */
    private int mFramebuffer = 0;
    private int mFramebufferTex = 0;
    /**
     * Set by setClipRect. While it is set, refreshOutRectList clips rects and their uv to mCutRect
     * on the CPU as well as through the scissor test.
     */
    private boolean mIsCutRect = false;
    private TGtRect mCutRect = new TGtRect();
    private boolean mIsDisableZ = false;
    /**
     * Optional matrix that toWorld multiplies in front of every world matrix passed to the 3D and
     * mesh draws; null leaves those matrices unchanged.
     */
    private float[] mBaseMatWorld = null;

    // settings that switch the shader of the following drawRect calls
    private float mDrawRectEx = 1.0f;
    /**
     * Multiply colour of the plain, arch, tile, blur, uv-shift and matrix draws; -1 is white.
     */
    private int mDrawMulColor = -1;
    private float mPagePos = 0;
    private int mPageMode = 0;          // 1 page, 2 page up
    private boolean mIsArch = false;
    private float mArchX = 0, mArchR = 0;
    private boolean mIsAni = false;
    private int mAniRows = 1, mAniCols = 1, mAniFrame = 0;
    private float mAniNext = 0;
    private int mMskTexId = 0;
    private RectF mMskRect = null;
    private int mWaveTexId = 0;
    private RectF mWaveRect = null;
    private float mWaveWeight = 0, mWaveDepth = 0;
    private float mTileX = 0, mTileY = 0;
    private float mBlurRadius = 0;
    private int mBlurType = 0;
    private TGtRect mBlurRect = null;

    private boolean mIsDrawMesh_MtrlDiffuse = false;
    private boolean mIsDrawMesh_UseVColor = false;

    private EglFBO mFBO = null;         // beginFBO/endFBO
    private EglFBO mShadowFBO = null;
    private int mShadowTexId = 0;
    /**
     * Lazily made effect mask textures, indexed 1 to 5 by getEffTexId; slot 0 is never filled.
     */
    private int[] mEffTex = new int[6];

    /**
     * Scratch vec4 of setBrightHandle. mSpan below holds the four outputs of clipSpan. Both are
     * overwritten by every call.
     */
    private float[] vdef = new float[4];
    private float[] mSpan = new float[4];
    /**
     * Result buffer of toWorld, shared by every draw that takes a world matrix.
     */
    private float[] mTmpMat = new float[16];
    private TGtRect mTmpRect = new TGtRect();
    private TGtRect mTmpRect2 = new TGtRect();
    private RectF mTmpRectF = new RectF();
    private TGtQuad mTmpQuad = new TGtQuad();
    private TGtQuad mTmpQuad2 = new TGtQuad();
    private TGtQuad mRingQuad = new TGtQuad();
    private TGtQuad mRingUv = new TGtQuad();

    public EglRender() {
        // The light position slots are made once here because addLightSource copies into them with
        // set rather than storing the caller's object.
        for (int i = 0; i < MAX_LIGHT; i++)
            mLightPosList[i] = new TGtPos();
    }

    //<editor-fold desc="statics">
    /**
     * Compiles one shader; returns its id, or 0 (after printing the info log) when it fails.
     */
    public static int loadShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // On a failed compile the shader object is deleted, so only ids of compiled shaders are
        // returned.
        if (compiled[0] == 0) {
            sa.ps("loadShader failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Reads the GLSL text of a raw resource; null when it cannot be read.
     */
    public static String loadShader(int rawId, Resources res) {
        // With no Resources there is nothing to read, so null comes back, as it does for a read
        // error.
        if (res == null) return null;
        try {
            InputStream in = res.openRawResource(rawId);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                // read returns -1 at the end of the stream; a zero-length read also stops the
                // loop.
                while ((n = in.read(buf)) > 0)
                    out.write(buf, 0, n);
                return out.toString("UTF-8");
            } finally {
                // The stream is closed even when reading or decoding throws; the outer catch then
                // turns the failure into null.
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void getColor4(int argb, float[] out) {
        getColor4(argb, out, 0);
    }

    // r,g,b,a of an ARGB colour as 0..1
    public static void getColor4(int argb, float[] out, int offset) {
        // Masking after each shift drops the sign bits of an int colour. For example, 0x80FF0000
        // gives r 1, g 0, b 0 and a 128/255, about 0.502.
        out[offset + 0] = ((argb >> 16) & 0xff) / 255.0f;
        out[offset + 1] = ((argb >> 8) & 0xff) / 255.0f;
        out[offset + 2] = (argb & 0xff) / 255.0f;
        out[offset + 3] = ((argb >> 24) & 0xff) / 255.0f;
    }

    public static void getGtPos(TGtPos p, float[] out) {
        out[0] = p.x;
        out[1] = p.y;
        out[2] = p.z;
    }
    //</editor-fold>

    //<editor-fold desc="life cycle">
    public void initRender() {
        // The unit-rect buffers are made only on the first call. releaseRender leaves them alone,
        // so later calls reuse them.
        if (mVertexBuffer == null) {
            // quad i: corners (1,0),(0,0),(0,1),(1,0),(0,1),(1,1) of the unit rect with z = i; the
            // uv of a vertex is its x,y
            float[] v = new float[MAX_RECT * 6 * VERTEX_SIZE];
            float[] uv = new float[MAX_RECT * 6 * 2];
            float[] cx = {1, 0, 0, 1, 0, 1};
            float[] cy = {0, 0, 1, 0, 1, 1};
            // For rect i = 2, vertices 12 to 17 all carry z = 2, the rect index that selects entry
            // 2 of the out rect and uv lists for that quad.
            for (int i = 0; i < MAX_RECT; i++) {
                for (int k = 0; k < 6; k++) {
                    int n = i * 6 + k;
                    v[n * 3] = cx[k];
                    v[n * 3 + 1] = cy[k];
                    v[n * 3 + 2] = i;
                    uv[n * 2] = cx[k];
                    uv[n * 2 + 1] = cy[k];
                }
            }
            // Direct buffers in native byte order are needed for client-side GL vertex arrays;
            // position(0) rewinds each buffer after put so GL reads from the start.
            mVertexBuffer = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            mVertexBuffer.put(v).position(0);
            mUvBuffer = ByteBuffer.allocateDirect(uv.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            mUvBuffer.put(uv).position(0);
        }
        // A new 4x4 white texture is made on each call; releaseRender frees it.
        texWhite = g.getEglHelper().createTexByColor(0xFFFFFFFF, 4, 4);

        // The shadow-map, mesh and skin-mesh shaders are only constructed here. Every other shader
        // also runs its own initRender. All of them keep this renderer to read its state.
        mCreateSM = new EglShaderCreateSM(this);
        mDrawMeshEx = new EglShaderDrawMeshEx(this);
        mDrawSkinMesh = new EglShaderDrawSkinMesh(this);
        mDraw3DQuad = new EglShaderDraw3DQuad(this);
        mDraw3DQuad.initRender();
        mDraw3DQuadLine = new EglShaderDraw3DQuadLine(this);
        mDraw3DQuadLine.initRender();
        mDraw3DQuadList = new EglShaderDraw3DQuadList(this);
        mDraw3DQuadList.initRender();
        mDrawAni = new EglShaderDrawAni(this);
        mDrawAni.initRender();
        mDrawArch = new EglShaderDrawArch(this);
        mDrawArch.initRender();
        mDrawArray = new EglShaderDrawArray(this);
        mDrawArray.initRender();
        mDrawBlur = new EglShaderDrawBlur(this);
        mDrawBlur.initRender();
        mDrawBlurRect = new EglShaderDrawBlurRect(this);
        mDrawBlurRect.initRender();
        mDrawCircle = new EglShaderDrawCircle(this);
        mDrawCircle.initRender();
        mDrawColor = new EglShaderDrawColor(this);
        mDrawColor.initRender();
        mDrawLight = new EglShaderDrawLight(this);
        mDrawLight.initRender();
        mDrawLine = new EglShaderDrawLine(this);
        mDrawLine.initRender();
        m_drawList = new EglShaderDrawList(this);
        m_drawList.initRender();
        mDrawMaxAlpha = new EglShaderDrawMaxAlpha(this);
        mDrawMaxAlpha.initRender();
        mDrawMinAlpha = new EglShaderDrawMinAlpha(this);
        mDrawMinAlpha.initRender();
        mDrawMsk = new EglShaderDrawMsk(this);
        mDrawMsk.initRender();
        mDrawPage = new EglShaderDrawPage(this);
        mDrawPage.initRender();
        mDrawPageUp = new EglShaderDrawPageUp(this);
        mDrawPageUp.initRender();
        mDrawQuad = new EglShaderDrawQuad(this);
        mDrawQuad.initRender();
        mDrawQuad2 = new EglShaderDrawQuad2(this);
        mDrawQuad2.initRender();
        mDrawQuad3 = new EglShaderDrawQuad3(this);
        mDrawQuad3.initRender();
        mDrawQuadBlur = new EglShaderDrawQuadBlur(this);
        mDrawQuadBlur.initRender();
        mDrawQuadColor = new EglShaderDrawQuadColor(this);
        mDrawQuadColor.initRender();
        mDrawQuadColor4 = new EglShaderDrawQuadColor4(this);
        mDrawQuadColor4.initRender();
        mDrawRect = new EglShaderDrawRect(this);
        mDrawRect.initRender();
        mDrawRectAlpha = new EglShaderDrawRectAlpha(this);
        mDrawRectAlpha.initRender();
        mDrawRectFore = new EglShaderDrawRectFore(this);
        mDrawRectFore.initRender();
        mDrawRectMatrix = new EglShaderDrawRectMatrix(this);
        mDrawRectMatrix.initRender();
        mDrawRectMatrixColor = new EglShaderDrawRectMatrixColor(this);
        mDrawRectMatrixColor.initRender();
        mDrawRectMatrixFore = new EglShaderDrawRectMatrixFore(this);
        mDrawRectMatrixFore.initRender();
        mDrawRectMsk = new EglShaderDrawRectMsk(this);
        mDrawRectMsk.initRender();
        mDrawRectTile = new EglShaderDrawRectTile(this);
        mDrawRectTile.initRender();
        mDrawRing = new EglShaderDrawRing(this);
        mDrawRing.initRender();
        mDrawUV = new EglShaderDrawUV(this);
        mDrawUV.initRender();
        mDrawVideo = new EglShaderDrawVideo(this);
        mDrawVideo.initRender();
        mDrawVideoAlphaMsk = new EglShaderDrawVideoAlphaMsk(this);
        mDrawVideoAlphaMsk.initRender();
        mDrawVideoBlack = new EglShaderDrawVideoBlack(this);
        mDrawVideoBlack.initRender();
        mDrawVideoGreen = new EglShaderDrawVideoGreen(this);
        mDrawVideoGreen.initRender();
        mDrawVideoMsk = new EglShaderDrawVideoMsk(this);
        mDrawVideoMsk.initRender();
        mDrawVideoQuad = new EglShaderDrawVideoQuad(this);
        mDrawVideoQuad.initRender();
        mDrawVideoQuad3d = new EglShaderDrawVideoQuad3d(this);
        mDrawVideoQuad3d.initRender();
        mDrawWallRect = new EglShaderDrawWallRect(this);
        mDrawWallRect.initRender();
        mDrawWave = new EglShaderDrawWave(this);
        mDrawWave.initRender();
        sa.glerr("initRender");
    }

    public void releaseRender() {
        // Returns at once when initRender has not made the shaders, since every release call below
        // would otherwise reach null.
        if (mDrawRect == null) return;
        mCreateSM.release();
        mDrawMeshEx.release();
        mDrawSkinMesh.release();
        mDraw3DQuad.release();
        mDraw3DQuadLine.release();
        mDraw3DQuadList.release();
        mDrawAni.release();
        mDrawArch.release();
        mDrawArray.release();
        mDrawBlur.release();
        mDrawBlurRect.release();
        mDrawCircle.release();
        mDrawColor.release();
        mDrawLight.release();
        mDrawLine.release();
        m_drawList.release();
        mDrawMaxAlpha.release();
        mDrawMinAlpha.release();
        mDrawMsk.release();
        mDrawPage.release();
        mDrawPageUp.release();
        mDrawQuad.release();
        mDrawQuad2.release();
        mDrawQuad3.release();
        mDrawQuadBlur.release();
        mDrawQuadColor.release();
        mDrawQuadColor4.release();
        mDrawRect.release();
        mDrawRectAlpha.release();
        mDrawRectFore.release();
        mDrawRectMatrix.release();
        mDrawRectMatrixColor.release();
        mDrawRectMatrixFore.release();
        mDrawRectMsk.release();
        mDrawRectTile.release();
        mDrawRing.release();
        mDrawUV.release();
        mDrawVideo.release();
        mDrawVideoAlphaMsk.release();
        mDrawVideoBlack.release();
        mDrawVideoGreen.release();
        mDrawVideoMsk.release();
        mDrawVideoQuad.release();
        mDrawVideoQuad3d.release();
        mDrawWallRect.release();
        mDrawWave.release();
        // The optional shaders, the FBOs and the effect textures are nulled or zeroed, so
        // initDrawCol, initDrawPP, beginFBO, beginUpdateShadowMap and getEffTexId make them again
        // on their next use.
        if (m_drawCol != null) {
            m_drawCol.release();
            m_drawCol = null;
        }
        if (m_drawPP != null) {
            m_drawPP.release();
            m_drawPP = null;
        }
        if (mFBO != null) {
            mFBO.freeFBO();
            mFBO = null;
        }
        if (mShadowFBO != null) {
            mShadowFBO.freeFBO();
            mShadowFBO = null;
        }
        // The shadow texture belongs to mShadowFBO, which has just been freed, so only its id is
        // dropped here.
        mShadowTexId = 0;
        for (int i = 0; i < mEffTex.length; i++) {
            if (mEffTex[i] != 0) {
                g.getEglHelper().freeTexture(mEffTex[i]);
                mEffTex[i] = 0;
            }
        }
        if (texWhite != 0) {
            g.getEglHelper().freeTexture(texWhite);
            texWhite = 0;
        }
    }

    public Resources getResources() {
        return g.getContext().getResources();
    }
    //</editor-fold>

    //<editor-fold desc="canvas, buffers, out lists">
    public void setCanvasSize(int width, int height) {
        mCanvasWidth = width;
        mCanvasHeight = height;
        // mFullRect is the destination that refreshOutRectList and refreshOutListByRtList use when
        // dst is null.
        mFullRect.set(0, 0, width, height);
        // The viewport follows the canvas, so later draws cover 0..width by 0..height of the bound
        // target.
        GLES20.glViewport(0, 0, width, height);
    }

    public int getCanvasWidth() { return mCanvasWidth; }
    public int getCanvasHeight() { return mCanvasHeight; }
    public RectF getFullRect() { return mFullRect; }
    public FloatBuffer getVertexBuffer() { return mVertexBuffer; }
    public FloatBuffer getUvBuffer() { return mUvBuffer; }
    public int getVertexSize() { return VERTEX_SIZE; }
    public int getVertexStride() { return VERTEX_STRIDE; }
    public float[] getOutRectlist() { return mOutRectList; }
    public float[] getOutUVList() { return mOutUVList; }
    public float[] getOutUVList1() { return mOutUVList1; }

    /**
     * Clips one axis of a rect to c0..c1 and moves its texture span with it. The rect edges may
     * be in reverse order (mirrored draw). o receives the new edges and texture span.
     */
    private boolean clipSpan(float d0, float d1, float s0, float s1, float c0, float c1, float[] o) {
        float lo = Math.min(d0, d1), hi = Math.max(d0, d1);
        float nlo = Math.max(lo, c0), nhi = Math.min(hi, c1);
        // If there is no overlap with the clip band, or the overlap has zero width, nothing on
        // this axis shows and the caller draws nothing.
        if (nlo >= nhi) return false;
        // k is texture units per pixel, signed, so a mirrored rect keeps its mirrored mapping.
        // Example: d 100..300, s 0..1 and clip 150..250 give edges 150,250 and span 0.25..0.75.
        // With d 300..100 the edges become 250,150 and the span is still 0.25..0.75, now running
        // backwards.
        float k = (s1 - s0) / (d1 - d0);
        if (d0 <= d1) {
            o[0] = nlo;
            o[1] = nhi;
        } else {
            o[0] = nhi;
            o[1] = nlo;
        }
        o[2] = s0 + (o[0] - d0) * k;
        o[3] = s0 + (o[1] - d0) * k;
        return true;
    }

    /**
     * Fills the out lists for a dst rect (canvas pixels, null = whole canvas) and its texture
     * rect (null = 0..1), clipped by the clip rect. The rect list holds x,y,w,h as fractions of
     * the canvas, the uv list u,v,du,dv. Returns the number of rects, 0 when nothing is visible.
     */
    public int refreshOutRectList(RectF dst, RectF suv) {
        if (dst == null) dst = mFullRect;
        float l = dst.left, t = dst.top, r = dst.right, b = dst.bottom;
        float u0 = 0, v0 = 0, u1 = 1, v1 = 1;
        if (suv != null) {
            u0 = suv.left;
            v0 = suv.top;
            u1 = suv.right;
            v1 = suv.bottom;
        }
        // A zero-size dst is rejected before clipping, so clipSpan never divides by a zero width.
        if (l == r || t == b) return 0;
        // The clip rect is put in order here, while the draw rect keeps its own order because that
        // order carries the mirroring. x is clipped first, then y, and each returns 0 when nothing
        // remains.
        if (mIsCutRect) {
            float cl = Math.min(mCutRect.left, mCutRect.right), cr = Math.max(mCutRect.left, mCutRect.right);
            float ct = Math.min(mCutRect.top, mCutRect.bottom), cb = Math.max(mCutRect.top, mCutRect.bottom);
            if (!clipSpan(l, r, u0, u1, cl, cr, mSpan)) return 0;
            l = mSpan[0]; r = mSpan[1]; u0 = mSpan[2]; u1 = mSpan[3];
            if (!clipSpan(t, b, v0, v1, ct, cb, mSpan)) return 0;
            t = mSpan[0]; b = mSpan[1]; v0 = mSpan[2]; v1 = mSpan[3];
        }
        // Widths are r-l and b-t with no abs, so a mirrored dst stays mirrored in the fractions.
        // Example on a 400x200 canvas: dst 100,50,300,150 gives 0.25, 0.25, 0.5, 0.5.
        mOutRectList[0] = l / mCanvasWidth;
        mOutRectList[1] = t / mCanvasHeight;
        mOutRectList[2] = (r - l) / mCanvasWidth;
        mOutRectList[3] = (b - t) / mCanvasHeight;
        mOutUVList[0] = u0;
        mOutUVList[1] = v0;
        mOutUVList[2] = u1 - u0;
        mOutUVList[3] = v1 - v0;
        return 1;
    }

    /**
     * For each of the n out rects (fractions of the canvas) writes to out where it lies inside
     * auv, auv being spread over the dst rect (canvas pixels, null = whole canvas).
     */
    public void refreshOutListByRtList(RectF dst, float[] outrt, int n, TGtRect auv, float[] out) {
        if (dst == null) dst = mFullRect;
        float dw = dst.width(), dh = dst.height();
        // A zero-size dst would divide by zero, so out is then left untouched.
        if (dw == 0 || dh == 0) return;
        for (int i = 0; i < n; i++) {
            float x = outrt[i * 4] * mCanvasWidth;
            float y = outrt[i * 4 + 1] * mCanvasHeight;
            float w = outrt[i * 4 + 2] * mCanvasWidth;
            float h = outrt[i * 4 + 3] * mCanvasHeight;
            // Example: dst 0..200 wide, auv 0..1, a canvas 400 wide and an out rect at x 0.25. x
            // is then 100 pixels, halfway across dst, so u starts at 0.5.
            out[i * 4] = auv.left + (x - dst.left) / dw * auv.width();
            out[i * 4 + 1] = auv.top + (y - dst.top) / dh * auv.height();
            out[i * 4 + 2] = w / dw * auv.width();
            out[i * 4 + 3] = h / dh * auv.height();
        }
    }

    public void toShaderRect(TGtRect rect, TGtRect out) {
        // Uses the current canvas size.
        toShaderRect(rect, out, mCanvasWidth, mCanvasHeight);
    }

    // canvas pixels -> clip space (y up), as x1,y1,x2,y2 with x1<=x2, y1<=y2
    public void toShaderRect(TGtRect rect, TGtRect out, int width, int height) {
        // Example on a 400x200 canvas: rect 100,50,300,150 gives x -0.5..0.5 and y -0.5..0.5. y is
        // flipped because canvas rows grow downwards while clip-space y grows upwards.
        float x1 = rect.left / width * 2 - 1;
        float x2 = rect.right / width * 2 - 1;
        float y1 = 1 - rect.bottom / height * 2;
        float y2 = 1 - rect.top / height * 2;
        out.set(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
    }
    //</editor-fold>

    //<editor-fold desc="gl state">
    /**
     * 0 opaque, 1 premultiplied alpha, 2 add, 3 alpha, 7 keeps the colour and writes alpha; any
     * other mode blends like 1.
     */
    public void setBlendMode(int mode) {
        // Mode 0 only turns blending off and keeps whatever blend function was set before.
        if (mode == 0) {
            GlWrapper.glDisable(GLES20.GL_BLEND);
            return;
        }
        GlWrapper.glEnable(GLES20.GL_BLEND);
        if (mode == 2) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        } else if (mode == 3) {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        } else if (mode == 7) {
            // Mode 7 also sets the blend equation; the other modes leave the equation as they find
            // it.
            GLES20.glBlendEquationSeparate(GLES20.GL_FUNC_ADD, GLES20.GL_FUNC_ADD);
            // Destination colour is kept (zero times source plus one times destination), while
            // destination alpha is replaced by the source alpha.
            GLES20.glBlendFuncSeparate(GLES20.GL_ZERO, GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ZERO);
        } else {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
    }

    /**
     * Sets a shader's vec4 "bright": the colour (ARGB, -1 white) times the player brightness and
     * the bright weight in rgb, times bright in alpha. Blend modes 1 and 2 take premultiplied
     * colour, so rgb is scaled by that alpha too.
     */
    public void setBrightHandle(int handle, float bright, int color, int blendMode) {
        // Example: colour -1 is (1,1,1,1). With bright 0.5, a product k of 1 and blend mode 1 the
        // uniform becomes (0.5,0.5,0.5,0.5); with blend mode 3 it stays (1,1,1,0.5).
        getColor4(color, vdef);
        float k = g.getBright() * mBrightWeight;
        vdef[3] *= bright;
        vdef[0] *= k;
        vdef[1] *= k;
        vdef[2] *= k;
        if (blendMode == 1 || blendMode == 2) {
            vdef[0] *= vdef[3];
            vdef[1] *= vdef[3];
            vdef[2] *= vdef[3];
        }
        GlWrapper.glUniform4fv(handle, 1, vdef, 0);
    }

    public void setBrightHandle(int handle, float bright, TGtColor color, int blendMode) {
        // A null TGtColor stands for white (-1).
        setBrightHandle(handle, bright, color == null ? -1 : color.getColor(), blendMode);
    }

    public void setZEnable(boolean enable) {
        // Changes GL depth testing at once, unlike setDisableZ, which only stores a flag for
        // callers to read.
        if (enable)
            GlWrapper.glEnable(GLES20.GL_DEPTH_TEST);
        else
            GlWrapper.glDisable(GLES20.GL_DEPTH_TEST);
    }

    public void setDisableZ(boolean disable) { mIsDisableZ = disable; }
    public boolean isDisableZ() { return mIsDisableZ; }

    public void clearDepthBuf() {
        GlWrapper.glClearDepthf(1.0f);
        GlWrapper.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * Clip rect in canvas pixels (scissor); null removes it.
     */
    public void setClipRect(RectF rect) {
        // Clearing the clip also stops refreshOutRectList from clipping on the CPU.
        if (rect == null) {
            mIsCutRect = false;
            GlWrapper.glDisable(GLES20.GL_SCISSOR_TEST);
            return;
        }
        mCutRect.set(rect);
        mCutRect.normalOrder();
        mIsCutRect = true;
        GlWrapper.glEnable(GLES20.GL_SCISSOR_TEST);
        // glScissor counts y from the bottom, so the top-left canvas rect is flipped. On a
        // 720-high canvas, top 100 and bottom 300 give y 420 and height 200. All values are
        // truncated to whole pixels.
        GLES20.glScissor((int) mCutRect.left, (int) (mCanvasHeight - mCutRect.bottom),
                (int) mCutRect.width(), (int) mCutRect.height());
    }

    // a copy of the clip rect, null when none is set
    public RectF getClipRect() {
        return mIsCutRect ? new RectF(mCutRect) : null;
    }

    public boolean isCutRect() { return mIsCutRect; }
    public TGtRect getCutRect() { return mCutRect; }

    public TGtCamera getCamera() { return mCamera; }
    public void setCamera(TGtCamera camera) { mCamera = camera; }

    public int getColorTexWhite() { return texWhite; }

    /**
     * Mask texture of the alpha transitions (red = the threshold at which a pixel shows):
     * 1 radar, 2 diamond, 3 shatter, 4 blinds, 5 interleave. Made on first use.
     */
    public int getEffTexId(int index) {
        // Valid indices are 1 to 5; any other index returns 0 without making a texture.
        if (index < 1 || index >= mEffTex.length) return 0;
        if (mEffTex[index] == 0) {
            final int N = 64;
            byte[] px = new byte[N * N * 4];
            // Seeding with the index makes the random noise of index 3 the same every time the
            // texture is rebuilt.
            Random rnd = new Random(index);
            for (int y = 0; y < N; y++) {
                for (int x = 0; x < N; x++) {
                    float u = (x + 0.5f) / N, v = (y + 0.5f) / N, r;
                    // r is each texel's threshold in 0..1. Index 1: atan2 spans -pi..pi, so
                    // dividing by pi, adding 1 and halving maps the angle round the centre to
                    // 0..1. Index 2: Manhattan distance from the centre, just under 1 at the
                    // corners. Index 4: eight ramps repeating down v. Otherwise: bands of N/8 = 8
                    // rows whose ramp in u alternates direction.
                    if (index == 1) r = (float) ((Math.atan2(v - 0.5f, u - 0.5f) / Math.PI + 1) / 2);
                    else if (index == 2) r = Math.abs(u - 0.5f) + Math.abs(v - 0.5f);
                    else if (index == 3) r = rnd.nextFloat();
                    else if (index == 4) r = (v * 8) % 1;
                    else r = ((y * 8 / N) % 2 == 0) ? u : 1 - u;
                    // Thresholds above 1 are capped. The byte cast keeps the low 8 bits, so 255 is
                    // stored as 0xFF, which GL reads as unsigned.
                    byte c = (byte) (Math.min(1f, r) * 255);
                    int o = (y * N + x) * 4;
                    px[o] = c;
                    px[o + 1] = c;
                    px[o + 2] = c;
                    px[o + 3] = (byte) 255;
                }
            }
            int tex = g.getEglHelper().createTextureId();
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
            GlWrapper.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, N, N, 0, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(px));
            // Linear filtering smooths the 64x64 ramps when they are stretched, and clamp-to-edge
            // stops sampling from wrapping across the borders.
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GlWrapper.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            mEffTex[index] = tex;
        }
        return mEffTex[index];
    }
    //</editor-fold>

    //<editor-fold desc="framebuffers">
    public void bindFramebuffer(int fbo) {
        // The id is stored so bindFramebufferTex and getCurFBO know what is bound; binding 0
        // returns to the default framebuffer.
        mFramebuffer = fbo;
        GlWrapper.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
    }

    // attaches the colour texture of the bound framebuffer
    public void bindFramebufferTex(int texId) {
        mFramebufferTex = texId;
        // The colour texture is attached only when a nonzero framebuffer was bound through
        // bindFramebuffer; the id is remembered either way.
        if (mFramebuffer != 0)
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texId, 0);
    }

    public int getFramebuffer() { return mFramebuffer; }
    public int getFramebufferTexId() { return mFramebufferTex; }
    public int getCurFBO() { return mFramebuffer; }

    /**
     * Draws into the renderer's own FBO (made at the canvas size on first use, with a depth
     * buffer) until endFBO. False when it cannot be made or is already in use.
     */
    public boolean beginFBO() {
        // The FBO is made once, at the canvas size at that moment. Later setCanvasSize calls do
        // not resize it until releaseRender frees it.
        if (mFBO == null) {
            mFBO = new EglFBO();
            mFBO.initFBO(mCanvasWidth, mCanvasHeight, true);
        }
        // If initFBO could not build the FBO, every call returns false without retrying.
        if (!mFBO.isInitFBO()) return false;
        // Returns what the FBO's own beginFBO reports; endFBO should follow a true result.
        return mFBO.beginFBO();
    }

    public void endFBO() {
        if (mFBO != null) mFBO.endFBO();
    }

    public int getFBOTexId() { return mFBO == null ? 0 : mFBO.getFBOTexId(); }
    public int getFBOWidth() { return mFBO == null ? 0 : mFBO.getFboWidth(); }
    public int getFBOHeight() { return mFBO == null ? 0 : mFBO.getFboHeight(); }

    public void clearFBOScreen(boolean clearDepth, float alpha) {
        // The scissor would limit glClear to the clip rect, so the clip is dropped first and the
        // whole target is cleared. Callers must set the clip again afterwards.
        setClipRect(null);
        GlWrapper.glClearColor(0, 0, 0, alpha);
        if (clearDepth) {
            GlWrapper.glClearDepthf(1.0f);
            GlWrapper.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        } else {
            GlWrapper.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
    }
    //</editor-fold>

    //<editor-fold desc="lights and shadow map">
    public void setBrightWeight(float weight) { mBrightWeight = weight; }
    public void setObjLightWeight(float weight) { mLightWeight = weight; }
    public void setObjLightBackWeight(float weight) { mLightBackWeight = weight; }
    public void setLightTex(int texId) { mLightTexId = texId; }

    /**
     * Only the count is reset. Old positions stay in the slots until later addLightSource calls
     * overwrite them.
     */
    public void clearLightSource() { mLightSourceCount = 0; }

    public void addLightSource(TGtPos pos, int color, float intensity, float radius) {
        // Lights beyond MAX_LIGHT are dropped without notice.
        if (mLightSourceCount >= MAX_LIGHT) return;
        int i = mLightSourceCount++;
        mLightPosList[i].set(pos);
        mLightColorList[i] = color;
        mLightIntensity[i] = intensity;
        mLightUnitDistance[i] = radius;
    }

    public int getShadowTexId() { return mShadowTexId; }
    public boolean isInCreateShadowMap() { return mInCreateShadowMap; }

    /**
     * Starts drawing the shadow map seen from lightPos towards lightLook. matProj is the light's
     * projection; null gives an orthographic one sized by the light distance.
     */
    public void beginUpdateShadowMap(TGtPos lightPos, TGtPos lightLook, float[] matProj) {
        // A second begin before endUpdateShadowMap is ignored.
        if (mInCreateShadowMap) return;
        if (mShadowFBO == null) {
            mShadowFBO = new EglFBO();
            mShadowFBO.initFBO(mShadowMapWidth, mShadowMapHeight, true);
        }
        if (!mShadowFBO.isInitFBO()) return;
        // Both light matrices are allocated together on first use and then reused for every shadow
        // map.
        if (mMatLightView == null) {
            mMatLightView = new float[16];
            mMatLightProj = new float[16];
        }
        mLightPos.set(lightPos);
        Matrix.setLookAtM(mMatLightView, 0, lightPos.x, lightPos.y, lightPos.z,
                lightLook.x, lightLook.y, lightLook.z, 0f, 1.0f, 0f);
        if (matProj != null) {
            sm.matCopy(matProj, mMatLightProj);
        } else {
            // Example: a light 10 units from its target gives a box of -10..10 in x and y, with
            // near 0.1 and far 30.
            float d = sm.getLength(lightPos, lightLook);
            Matrix.orthoM(mMatLightProj, 0, -d, d, -d, d, d * 0.01f, d * 3);
        }
        // mInCreateShadowMap is set only once the FBO is actually bound, so endUpdateShadowMap
        // does nothing after a failed begin.
        if (!mShadowFBO.beginFBO()) return;
        setClipRect(null);
        // The map is cleared to white and depth 1, so texels that no caster covers keep the far
        // value.
        GlWrapper.glClearColor(1, 1, 1, 1);
        GlWrapper.glClearDepthf(1.0f);
        GlWrapper.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        mInCreateShadowMap = true;
    }

    public void endUpdateShadowMap() {
        if (!mInCreateShadowMap) return;
        mInCreateShadowMap = false;
        mShadowFBO.endFBO();
        // The texture id is published only here, so getShadowTexId returns 0 until the first
        // shadow map is finished.
        mShadowTexId = mShadowFBO.getFBOTexId();
    }
    //</editor-fold>

    //<editor-fold desc="mesh settings">
    public void setBaseMatWorld(float[] mat) { mBaseMatWorld = mat; }

    // world matrix with the base world matrix applied first (result valid until the next call)
    private float[] toWorld(float[] mat) {
        // With no base matrix the argument is returned as it is, possibly null. Otherwise the
        // result lives in mTmpMat: the product mBaseMatWorld × mat, or a copy of the base when mat
        // is null.
        if (mBaseMatWorld == null) return mat;
        if (mat == null) {
            sm.matCopy(mBaseMatWorld, mTmpMat);
        } else {
            Matrix.multiplyMM(mTmpMat, 0, mBaseMatWorld, 0, mat, 0);
        }
        return mTmpMat;
    }

    public void setBlendMesh(McvMesh mesh, float weight) {
        // Kept until set again; drawMesh hands it to the standard mesh shader with every non-skin
        // mesh.
        mBlendMesh = mesh;
        mBlendMeshWeight = weight;
    }

    /**
     * Sets all four corner colours back to white, the value the fields start with.
     */
    public void setMeshColorWhite() {
        mDrawMesh_color0 = 0xFFFFFFFF;
        mDrawMesh_color1 = 0xFFFFFFFF;
        mDrawMesh_color2 = 0xFFFFFFFF;
        mDrawMesh_color3 = 0xFFFFFFFF;
    }

    public void setDrawMesh_MtrlDiffuse(boolean b) { mIsDrawMesh_MtrlDiffuse = b; }
    public boolean isDrawMesh_MtrlDiffuse() { return mIsDrawMesh_MtrlDiffuse; }
    public void setDrawMesh_UseVColor(boolean b) { mIsDrawMesh_UseVColor = b; }
    public boolean isDrawMesh_UseVColor() { return mIsDrawMesh_UseVColor; }

    /**
     * A nonzero alphaTexId makes drawVideoTex use the video mask shader for every mode except 4,
     * 5, 8 and 16. imageMsk is also passed to the plain video shader.
     */
    public void setVideoAlphaTex(int alphaTexId, int addColor, int imageMsk) {
        mVideoAlphaTexId = alphaTexId;
        mVideoAlpha_AddColor = addColor;
        mVideoAlpha_ImageMsk = imageMsk;
    }
    //</editor-fold>

    //<editor-fold desc="settings for the following drawRect calls">
    public void setDrawRectEx(float alpha) { mDrawRectEx = alpha; }
    public void closeDrawRectEx() { mDrawRectEx = 1.0f; }
    public void setDrawMulColor(int color) { mDrawMulColor = color; }

    public void setDrawPage(float pos) {
        // Page and page-up share mPagePos, so setting one replaces the other; closeDrawPage ends
        // both.
        mPageMode = 1;
        mPagePos = pos;
    }

    public void setDrawPageUp(float pos) {
        mPageMode = 2;
        mPagePos = pos;
    }

    public void closeDrawPage() { mPageMode = 0; }

    public void setDrawArch(float x, float r) {
        mIsArch = true;
        mArchX = x;
        mArchR = r;
    }

    public void closeDrawArch() { mIsArch = false; }

    public void setDrawAni(int rows, int cols, int frame, float next) {
        // Stays active until closeDrawAni, but drawRect ignores it while a page or arch setting is
        // on.
        mIsAni = true;
        mAniRows = rows;
        mAniCols = cols;
        mAniFrame = frame;
        mAniNext = next;
    }

    public void closeDrawAni() { mIsAni = false; }

    public void setDrawMsk(int mskTexId, RectF mskRect) {
        mMskTexId = mskTexId;
        mMskRect = mskRect;
    }

    public void closeDrawMsk() {
        mMskTexId = 0;
        mMskRect = null;
    }

    public void setDrawWave(int waveTexId, TGtRect waveRect, float weight, float depth) {
        mWaveTexId = waveTexId;
        mWaveRect = waveRect;
        mWaveWeight = weight;
        mWaveDepth = depth;
    }

    public void closeDrawWave() {
        mWaveTexId = 0;
        mWaveRect = null;
    }

    // repeat counts of the texture; 0,0 ends tiling
    public void setDrawTile(float repeatX, int repeatY) {
        mTileX = repeatX;
        mTileY = repeatY;
    }

    // radius <= 0 ends the blur; type 1 single pass, 2 two passes, else by radius
    public void setDrawBlur(float radius, int type) {
        setDrawBlur(radius, type, null);
    }

    // with a rect only that part (canvas pixels) is blurred
    public void setDrawBlur(float radius, int type, TGtRect rect) {
        // The rect is kept by reference, so later changes to it affect the following draws.
        mBlurRadius = radius;
        mBlurType = type;
        mBlurRect = rect;
    }

    public void closeDrawBlur() {
        // mBlurType is left as it was; only the radius and the rect are reset.
        mBlurRadius = 0;
        mBlurRect = null;
    }
    //</editor-fold>

    //<editor-fold desc="2D draws">
    /**
     * Draws a texture into a dst rect (canvas pixels, null = whole canvas) from a texture rect
     * (null = whole texture), with the shader the current draw settings select.
     */
    public void drawRect(int texId, RectF dst, RectF suv, int blendMode) {
        // Only the first active setting in this chain is used: page, page up, arch, animation,
        // mask, wave, tile, blur, alpha colour, and then the plain shader. Settings stay active
        // until their close call, so a missing close changes every later drawRect.
        if (mPageMode == 1) {
            mDrawPage.drawRect(texId, dst, suv, blendMode, mPagePos);
        } else if (mPageMode == 2) {
            mDrawPageUp.drawRect(texId, dst, suv, blendMode, mPagePos);
        } else if (mIsArch) {
            mDrawArch.drawRect(texId, dst, suv, blendMode, mArchX, mArchR, mDrawMulColor, mDrawRectEx);
        } else if (mIsAni) {
            mDrawAni.drawRect(texId, dst, suv, blendMode, mAniRows, mAniCols, mAniFrame, mAniNext);
        } else if (mMskTexId != 0) {
            mDrawRectMsk.drawRect(texId, dst, suv, blendMode, mDrawRectEx, mMskTexId, mMskRect);
        } else if (mWaveTexId != 0) {
            mDrawWave.drawRect(texId, dst, suv, blendMode, mDrawRectEx, mWaveTexId, mWaveRect, mWaveWeight, mWaveDepth);
        } else if (mTileX != 0 || mTileY != 0) {
            mDrawRectTile.drawRect(texId, dst, suv, blendMode, mDrawRectEx, mDrawMulColor, mTileX, mTileY);
        } else if (mBlurRadius > 0) {
            if (mBlurRect != null)
                mDrawBlurRect.drawBlur(texId, dst, suv, blendMode, mBlurRadius, mBlurType, mBlurRect, mDrawRectEx, mDrawMulColor);
            else
                mDrawBlur.drawBlur(texId, dst, suv, blendMode, mBlurRadius, mBlurType, mDrawRectEx, mDrawMulColor);
        } else if (m_alphacolor != 0) {
            mDrawRectFore.drawRect(texId, dst, suv, blendMode, mDrawRectEx, m_alphacolor);
        } else {
            mDrawRect.drawRect(texId, dst, suv, blendMode, mDrawRectEx, mDrawMulColor);
        }
    }

    // texture rect moved by du,dv (fractional part) before sampling
    public void drawRect(int texId, RectF dst, RectF suv, int blendMode, float du, float dv) {
        // This overload always uses the uv-shift shader and ignores the page, arch, mask, wave,
        // tile and blur settings.
        mDrawUV.drawRect(texId, dst, suv, blendMode, du, dv, mDrawRectEx, mDrawMulColor);
    }

    public void drawTex(int texId, float x, float y, float w, float h, int blendMode) {
        // Uses the plain shader with alpha 1 and white, so mDrawRectEx, mDrawMulColor and every
        // drawRect setting are ignored.
        mTmpRect2.setWH(x, y, w, h);
        mDrawRect.drawRect(texId, mTmpRect2, null, blendMode, 1.0f, -1);
    }

    public void drawRectAlpha(int texId, RectF dst, RectF suv, int blendMode, float alpha) {
        mDrawRectAlpha.drawRect(texId, dst, suv, blendMode, alpha);
    }

    /**
     * Rotated draw: the point at fraction (cx,cy) of the rect goes to (x,y) in canvas pixels,
     * the rect turned by angle degrees and scaled by scalex,scaley.
     */
    public void drawRectAngle(int texId, RectF rect, RectF suv, int blendMode, float angle, float cx, float cy,
                              float x, float y, float bright, float scalex, float scaley) {
        // A nonzero alpha colour switches to the variant that shows only the alpha, tinted by that
        // colour; m_angledir is passed to both variants.
        if (m_alphacolor != 0)
            mDrawRectMatrixFore.drawRect(texId, rect, suv, blendMode, angle, cx, cy, x, y, bright, scalex, scaley, m_angledir, m_alphacolor);
        else
            mDrawRectMatrix.drawRect(texId, rect, suv, blendMode, angle, cx, cy, x, y, bright, scalex, scaley, m_angledir, mDrawMulColor);
    }

    public void drawColor(RectF rect, int color) {
        mDrawColor.drawColor(rect, color);
    }

    public void drawColorAngle(RectF rect, int color, float angle, float cx, float cy, float scalex, float scaley) {
        mDrawRectMatrixColor.drawRect(color, rect, angle, cx, cy, scalex, scaley);
    }

    public void drawCircle(RectF rect, int color) {
        mDrawCircle.drawColor(rect, color);
    }

    // ring of lineWidth pixels
    public void drawCircle(RectF rect, int color, float lineWidth, int steps) {
        mDrawRing.drawColor(rect, color, lineWidth, color);
    }

    public void drawBoxLine(TGtRect rect, int color, int width) {
        // Draws four bars: top, bottom, left and right. The side bars are full height, so the
        // corners are drawn twice. Example: rect 0,0,100,50 with width 2 gives bars 0..100 x 0..2,
        // 0..100 x 48..50, 0..2 x 0..50 and 98..100 x 0..50.
        float w = rect.width(), h = rect.height();
        mTmpRect2.setWH(rect.left, rect.top, w, width);
        drawColor(mTmpRect2, color);
        mTmpRect2.setWH(rect.left, rect.bottom - width, w, width);
        drawColor(mTmpRect2, color);
        mTmpRect2.setWH(rect.left, rect.top, width, h);
        drawColor(mTmpRect2, color);
        mTmpRect2.setWH(rect.right - width, rect.top, width, h);
        drawColor(mTmpRect2, color);
    }

    public void drawline(PointF[] pts, int count, int color, float lineWidth) {
        mDrawLine.drawline(pts, count, color, lineWidth);
    }

    public void drawLight(int texId, RectF dst, RectF suv, int blendMode, float density, int color) {
        mDrawLight.drawLight(texId, dst, suv, blendMode, density, color);
    }

    /**
     * Shows the texture where the red of effect mask alphaTexId is at most minAlpha.
     */
    public void drawMinAlhpa(int texId, RectF dst, RectF suv, int alphaTexId, float minAlpha, boolean isBlend,
                             float alpha, int color) {
        // isBlend picks premultiplied blending (mode 1); otherwise straight alpha (mode 3) is
        // used.
        mDrawMinAlpha.drawRect(texId, dst, suv, isBlend ? 1 : 3, alphaTexId, minAlpha, alpha, color);
    }

    public void drawMsk(int texId, TGtQuad dst, TGtQuad suv, int mskTexId, TGtQuad msksuv, float alpha,
                        boolean fastMsk, boolean isNegMsk) {
        // The quad form always blends with straight alpha (mode 3).
        mDrawMsk.drawQuad(texId, dst, suv, 3, mskTexId, msksuv, alpha, fastMsk, isNegMsk);
    }

    public void drawMsk(int texId, RectF dst, RectF suv, int mskTexId, RectF msksuv, float alpha,
                        boolean fastMsk, boolean isNegMsk, int blendMode) {
        mDrawMsk.drawRect(texId, dst, suv, blendMode, mskTexId, msksuv, alpha, fastMsk, isNegMsk);
    }

    public void drawMsk(int texId, RectF dst, RectF suv, int mskTexId, RectF msksuv, float alpha, int blendMode) {
        mDrawMsk.drawRect(texId, dst, suv, blendMode, mskTexId, msksuv, alpha, false, false);
    }

    public void drawQuad(int texId, int width, int height, PointF[] pos, RectF suv, int blendMode, float bright, TGtColor color) {
        mDrawQuad.drawQuad(texId, width, height, pos, suv, blendMode, bright, color);
    }

    /**
     * uv is taken as the rect from its corner 0 to corner 2 (null = whole texture). While a blur
     * is set the quad is drawn blurred.
     */
    public void drawQuad(int texId, TGtQuad dst, TGtQuad uv, int blendMode, float bright, TGtColor color) {
        PointF[] pts = dst.p;
        // The shift is applied to a copy in mTmpQuad, so the caller's dst is not moved.
        if (mDrawQuad_offsetx != 0) {
            mTmpQuad.set(dst);
            mTmpQuad.move(mDrawQuad_offsetx, 0);
            pts = mTmpQuad.p;
        }
        // Only corners 0 and 2 of uv matter here; the rect is written into the reused mTmpRectF.
        RectF suv = uv == null ? null : uv.torect(mTmpRectF);
        // A positive radius from setDrawBlur routes quads to the blur shader, tinted by the given
        // colour or else by mDrawMulColor.
        if (mBlurRadius > 0)
            mDrawQuadBlur.drawQuad(texId, pts, suv, blendMode, bright, color == null ? mDrawMulColor : color.getColor(), mBlurRadius);
        else
            mDrawQuad.drawQuad(texId, 0, 0, pts, suv, blendMode, bright, color);
    }

    public void drawQuad2(int texId, PointF[] pos, PointF[] uv, int blendMode) {
        mDrawQuad2.drawQuad(texId, pos, uv, blendMode);
    }

    public void drawQuad3(int texId, PointF[] pos, PointF[] uv, int blendMode) {
        drawQuad3(texId, pos, uv, blendMode, 1.0f);
    }

    public void drawQuad3(int texId, PointF[] pos, PointF[] uv, int blendMode, float bright) {
        mDrawQuad3.drawQuad(texId, pos, uv, blendMode, bright);
    }

    public void drawQuadColor(PointF[] pos, int color) {
        mDrawQuadColor.drawQuad(color, pos);
    }

    public void drawQuadColor4(PointF[] pos, int[] colors, int color) {
        mDrawQuadColor4.drawQuad(pos, colors, color);
    }

    public void drawQuadColor4(TGtPos[] pos, int[] colors, float[] matWorld, int color) {
        mDrawQuadColor4.drawQuad(pos, colors, toWorld(matWorld), color);
    }

    public void drawQuadColor4(TGtPos[] pos, int color0, int color1, int color2, int color3, float[] matWorld, int color) {
        mDrawQuadColor4.drawQuad(pos, color0, color1, color2, color3, toWorld(matWorld), color);
    }

    /**
     * Quad from a texWidth x texHeight texture: the rect sizeX x sizeY (negative sizeY flips it)
     * turned by angle about (cx,cy) and moved by (dx,dy); the corners are written to out.
     */
    public void drawRST(int texId, int texWidth, int texHeight, int blendMode, float angle, float sizeX, float sizeY,
                        float cx, float cy, float dx, float dy, PointF[] out) {
        // out must hold four existing PointF objects. They receive the corners and are also what
        // gets drawn, so the caller sees where the quad went.
        mTmpQuad2.RST(angle, sizeX, sizeY, cx, cy, dx, dy);
        for (int i = 0; i < 4; i++)
            out[i].set(mTmpQuad2.p[i]);
        mDrawQuad.drawQuad(texId, texWidth, texHeight, out, null, blendMode, 1.0f, null);
    }

    /**
     * Lays an image of w x h pixels along the faces in list (a strip, u along each face's
     * corner 0->1 when isHG, else 0->3), placed at x,y relative to the first face's bounds.
     */
    public void drawRingXY(int texId, int imgw, int imgh, int backcolor, float x, float y, float w, float h,
                           ArrayList<TGtQuad> list, int blendMode, boolean isHG, boolean isForward,
                           float offsetu, float offsetv, DrawRingListener listener, int ringIndex) {
        if (list == null || list.size() == 0) return;
        // x,y become offsets from the first face's bounds. Along the strip that is x when isHG,
        // otherwise y.
        list.get(0).getBounds(mTmpRect);
        float s = isHG ? x - mTmpRect.left : y - mTmpRect.top;
        float c = isHG ? y - mTmpRect.top : x - mTmpRect.left;
        drawRing(texId, backcolor, s, c, isHG ? w : h, isHG ? h : w, list, 0, blendMode, isHG, isForward,
                offsetu, offsetv, listener, ringIndex);
    }

    /**
     * As drawRingXY, with x,y measured along the strip from face start.
     */
    public void drawRingUV(int texId, int imgw, int imgh, int backcolor, float x, float y, float w, float h,
                           ArrayList<TGtQuad> list, int start, int blendMode, boolean isHG, boolean isForward,
                           float offsetu, float offsetv, DrawRingListener listener, int ringIndex) {
        if (list == null || list.size() == 0) return;
        drawRing(texId, backcolor, isHG ? x : y, isHG ? y : x, isHG ? w : h, isHG ? h : w, list, start, blendMode,
                isHG, isForward, offsetu, offsetv, listener, ringIndex);
    }

    // s,c: image start along / across the strip; len,cross: its size along / across
    private void drawRing(int texId, int backcolor, float s, float c, float len, float cross, ArrayList<TGtQuad> list,
                          int start, int blendMode, boolean isHG, boolean isForward, float offu, float offv,
                          DrawRingListener listener, int ringIndex) {
        // An image with no length or thickness draws nothing, not even the background colour.
        if (len <= 0 || cross <= 0) return;
        int n = list.size();
        float a = 0;
        for (int k = 0; k < n; k++) {
            // Walks all n faces once from start, forward or backward with wrap; the double modulo
            // keeps the index non-negative. With n 4 and start 1 going backward the order is 1, 0,
            // 3, 2.
            int i = isForward ? (start + k) % n : ((start - k) % n + n) % n;
            TGtQuad q = list.get(i);
            float faceLen = isHG ? sm.getLength(q.p[0], q.p[1]) : sm.getLength(q.p[0], q.p[3]);
            float faceCross = isHG ? sm.getLength(q.p[0], q.p[3]) : sm.getLength(q.p[0], q.p[1]);
            // The background colour fills each whole face, including faces the image does not
            // reach.
            if (backcolor != 0)
                drawQuadColor(q.p, backcolor);
            // a is the strip distance where this face starts. lo..hi is where the image span [s,
            // s+len] overlaps the face, and clo..chi is where [c, c+cross] overlaps the face's
            // thickness.
            float lo = Math.max(a, s), hi = Math.min(a + faceLen, s + len);
            float clo = Math.max(0, c), chi = Math.min(faceCross, c + cross);
            if (faceLen > 0 && faceCross > 0 && lo < hi && clo < chi) {
                // Example: faces 100 long, s 50, len 100. Face 0 overlaps 50..100, giving t 0.5..1
                // and u 0..0.5; face 1 overlaps 100..150, giving t 0..0.5 and u 0.5..1.
                float t0 = (lo - a) / faceLen, t1 = (hi - a) / faceLen;
                float k0 = clo / faceCross, k1 = chi / faceCross;
                float u0 = offu + (lo - s) / len, u1 = offu + (hi - s) / len;
                float v0 = offv + (clo - c) / cross, v1 = offv + (chi - c) / cross;
                TGtQuad dq = mRingQuad;
                TGtQuad uq = mRingUv;
                if (isHG) {
                    q.calcUV2(t0, k0, dq.p[0]);
                    q.calcUV2(t1, k0, dq.p[1]);
                    q.calcUV2(t1, k1, dq.p[2]);
                    q.calcUV2(t0, k1, dq.p[3]);
                    uq.set(u0, v0, u1, v0, u1, v1, u0, v1);
                } else {
                    // Vertically the strip runs along corner 0->3, so the face fractions swap and
                    // the along-strip fractions become the texture's second coordinate.
                    q.calcUV2(k0, t0, dq.p[0]);
                    q.calcUV2(k1, t0, dq.p[1]);
                    q.calcUV2(k1, t1, dq.p[2]);
                    q.calcUV2(k0, t1, dq.p[3]);
                    uq.set(v0, u0, v1, u0, v1, u1, v0, u1);
                }
                // A listener takes over the drawing. It gets the face index, the progress of this
                // piece's start through the image, the face start a and the direction. mRingQuad
                // and mRingUv are refilled for the next piece.
                if (listener != null)
                    listener.onDrawQuad(i, (lo - s) / len, a, isForward ? 1 : -1, dq, uq, ringIndex);
                else
                    drawQuad(texId, dq, uq, blendMode, mDrawRectEx, null);
            }
            // a advances by every face, drawn or not, so later faces keep their position along the
            // strip.
            a += faceLen;
        }
    }
    //</editor-fold>

    //<editor-fold desc="video">
    /**
     * Draws an external (video) texture; blend modes 4/16 key green (16 adding), 5 takes red as
     * alpha, 8 drops black. color multiplies it (-1 white).
     */
    public void drawVideoTex(int texId, TGtRect dst, RectF suv, int blendMode, int color) {
        // The blend mode is checked first; the alpha-texture mask applies only when none of these
        // modes is given.
        if (blendMode == 4 || blendMode == 16) {
            // The flag is raised only for this call, so the green-key shader can read whether to
            // add; it is cleared right afterwards.
            mIsVideoBlendAdd = blendMode == 16;
            mDrawVideoGreen.drawVideoTex(texId, dst, suv, color, mGreenKeyColor);
            mIsVideoBlendAdd = false;
        } else if (blendMode == 5) {
            mDrawVideoAlphaMsk.drawVideoTex(texId, dst, suv, 1, color);
        } else if (blendMode == 8) {
            mDrawVideoBlack.drawVideoTex(texId, dst, suv, color);
        } else if (mVideoAlphaTexId != 0) {
            mDrawVideoMsk.drawVideoTex(texId, mVideoAlphaTexId, mVideoAlpha_ImageMsk, dst, suv, 1, color, mVideoAlpha_AddColor);
        } else {
            mDrawVideo.drawVideoTex(texId, dst, suv, blendMode, color, mVideoAlpha_ImageMsk);
        }
    }

    public void drawVideoQuad(int texId, PointF[] pos, RectF suv, int blendMode, int color) {
        mDrawVideoQuad.drawQuad(texId, pos, suv, blendMode, color);
    }

    public void drawVideoQuad(int texId, PointF[] pos, TGtQuad suv, int blendMode, int color) {
        // Only the corner points of suv are passed; a null suv passes null to the shader.
        mDrawVideoQuad.drawQuad(texId, pos, suv == null ? null : suv.p, blendMode, color);
    }

    public void drawVideoQuad(int texId, TGtPos[] pos, TGtQuad suv, int blendMode, float[] matWorld, float[] matCamera,
                              float bright, int color) {
        mDrawVideoQuad3d.drawQuad(texId, pos, suv == null ? null : suv.p, blendMode, toWorld(matWorld), matCamera, bright, color);
    }

    public void drawCol(int texId, TGtRect dst, RectF suv, int mode, float offsetu) {
        // Does nothing until initDrawCol has made the shader.
        if (m_drawCol != null)
            m_drawCol.drawRect(texId, dst, suv, mode, offsetu);
    }

    public void initDrawCol(int maxcount, float uw, float stepu, int colwidth, int colheight) {
        // The shader object is made once, but each call sets new parameters and runs initRender
        // again.
        if (m_drawCol == null)
            m_drawCol = new EglShaderDrawCol(this);
        m_drawCol.setParams(maxcount, uw, stepu, colwidth, colheight);
        m_drawCol.initRender();
    }
    //</editor-fold>

    //<editor-fold desc="3D">
    public void draw3DQuad(int texId, TGtPos[] pos, PointF[] uv, int blendMode, float[] matWorld) {
        draw3DQuad(texId, pos, uv, blendMode, matWorld, 1.0f, -1);
    }

    public void draw3DQuad(int texId, TGtPos[] pos, PointF[] uv, int blendMode, float[] matWorld, float bright, int color) {
        // matWorld goes through toWorld, so a matrix from setBaseMatWorld applies here too.
        mDraw3DQuad.drawQuad(texId, pos, uv, blendMode, toWorld(matWorld), bright, color);
    }

    public void draw3DQuadLine(int color, TGtPos[] pos, int blendMode, float[] matWorld, float width) {
        mDraw3DQuadLine.drawQuad(color, pos, blendMode, toWorld(matWorld), width);
    }

    public EglShaderDraw3DQuadList.Q3DBuffer createVertexBufferQ(int quadcount) {
        return mDraw3DQuadList.createVertexBufferQ(quadcount);
    }

    public void updateVertextBufferQ(EglShaderDraw3DQuadList.Q3DBuffer buffer, int start, int count,
                                     ArrayList<TGt3DQuad> list, ArrayList<TGtQuad> uvList, ArrayList<TGt3DQuad> normalList) {
        mDraw3DQuadList.updateVertextBufferQ(buffer, start, count, list, uvList, normalList);
    }

    // start and count in quads
    public void draw3DQuadList(int texId, EglShaderDraw3DQuadList.Q3DBuffer buffer, int start, int count, int blendMode, float[] mvp) {
        // Returns without drawing when the buffer or its vertex data is missing.
        if (buffer == null || buffer.vbuf == null) return;
        mDraw3DQuadList.drawQuad(texId, buffer.vbuf, start, count * 2, blendMode, mvp, null, 0);
    }

    public void drawWallRect(int texId, RectF dst, RectF suv, int blendMode, TGtPos[] pos3d, float[] matWorld,
                             float bright, TGtColor color) {
        mDrawWallRect.drawWallRect(texId, dst, suv, blendMode, pos3d, toWorld(matWorld), bright, color);
    }

    public void drawWallQuad(int texId, PointF[] quad, RectF suv, int blendMode, TGtPos[] pos3d, float[] matWorld,
                             float bright, TGtColor color, TGtCamera camera) {
        mDrawWallRect.drawWallQuad(texId, quad, suv, blendMode, pos3d, toWorld(matWorld), bright, color, camera);
    }

    public void drawMesh(int texId, McvMesh mesh, RectF suv, int blendMode, float[] matWorld) {
        drawMesh(texId, mesh, suv, blendMode, matWorld, null, 1.0f, 0, null, 0, 0, 0, -1, 0);
    }

    /**
     * Draws a mesh with the skin or the standard mesh shader, or into the shadow map while it is
     * being made.
     */
    public void drawMesh(int texId, McvMesh mesh, RectF suv, int blendMode, float[] matWorld, TGtPos sun, float alpha,
                         int texRefl, RectF reflUv, int reflMode, float reflRate, float specular, int color, float reflBase) {
        if (mesh == null) return;
        float[] mat = toWorld(matWorld);
        // While the shadow map is being drawn, non-skin meshes go to the shadow shader with their
        // texture and uv. Skin meshes are still drawn with the skin shader.
        if (mInCreateShadowMap && !mesh.isSkinMesh()) {
            mCreateSM.draw(mesh, blendMode, mat, texId, suv);
        } else if (mesh.isSkinMesh()) {
            mDrawSkinMesh.draw((McvSkinMesh) mesh, texId, suv, blendMode, mat, sun, alpha, texRefl, reflUv, reflMode,
                    reflRate, specular, color, reflBase);
        } else {
            mDrawMeshEx.draw(texId, mesh, mBlendMesh, suv, blendMode, mat, sun, alpha, texRefl, reflUv, reflMode,
                    reflRate, specular, color, reflBase);
        }
    }
    //</editor-fold>

    //<editor-fold desc="vertex lists">
    public Buffer createVertexBuffer(int count, ArrayList<TGtRect> vert, ArrayList<TGtRect> uv) {
        return m_drawList.createVertexBuffer(count, vert, uv);
    }

    public Buffer createVertexBufferT(int count, ArrayList<TGtTrangle> vert, ArrayList<TGtTrangle> uv) {
        return m_drawList.createVertexBufferT(count, vert, uv);
    }

    public EglShaderDrawList.QBuffer createVertexBufferQ(int count, ArrayList<TGtQuad> vert, ArrayList<TGtQuad> uv) {
        return createVertexBufferQ(count, vert, uv, true);
    }

    public EglShaderDrawList.QBuffer createVertexBufferQ(int count, ArrayList<TGtQuad> vert, ArrayList<TGtQuad> uv, boolean detectX) {
        return m_drawList.createVertexBufferQ(count, vert, uv, detectX);
    }

    public void drawQBuffer(int texId, EglShaderDrawList.QBuffer qb, int width, int height, int blendMode, float offset, TGtRect dst) {
        drawQBuffer(texId, qb, width, height, blendMode, offset, dst, 1.0f, -1);
    }

    public void drawQBuffer(int texId, EglShaderDrawList.QBuffer qb, int width, int height, int blendMode, float offset,
                            TGtRect dst, float bright, int color) {
        m_drawList.drawQBuffer(texId, qb, width, height, blendMode, offset, dst, bright, color);
    }

    public void drawTrangleList(int texId, Buffer vert, int vbo, int count, int width, int height, int blendMode, float offset) {
        drawTrangleList(texId, vert, vbo, count, width, height, blendMode, offset, null);
    }

    public void drawTrangleList(int texId, Buffer vert, int vbo, int count, int width, int height, int blendMode,
                                float offset, TGtRect dst) {
        // Goes to m_drawList.mShader1 with bright 1 and colour -1 (white), so mDrawRectEx and
        // mDrawMulColor do not apply.
        m_drawList.mShader1.drawTrangleList(texId, vert, vbo, count, width, height, blendMode, offset, dst, 1.0f, -1);
    }

    public void drawTrangleListColor(int color, Buffer vert, int count, int width, int height, float offset) {
        m_drawList.mShader3.drawTrangleListColor(color, vert, count, width, height, offset);
    }

    public boolean initDrawPP() {
        // Made and initialised once. The return value tells whether the shader is usable, and the
        // point-to-point draws below do nothing while it is missing.
        if (m_drawPP == null) {
            m_drawPP = new EglShaderDrawP2P(this);
            m_drawPP.initRender();
        }
        return m_drawPP.state == EglShaderState.emShaderOk;
    }

    public Buffer createVertexBufferPP(int count, ArrayList<TGtRect> vert, ArrayList<TGtRect> uv) {
        // Returns null before initDrawPP has made the shader.
        if (m_drawPP == null) return null;
        return m_drawPP.createVertexBuffer(count, vert, uv);
    }

    public void drawPP(int texId, RectF dst, RectF suv, int blendMode, int ppTexId, RectF area) {
        if (m_drawPP != null)
            m_drawPP.mShader1.drawRect(texId, dst, suv, blendMode, ppTexId, area, 0, 1);
    }

    public void drawTrangleListPP(int texId, int ppTexId, int ppWidth, int ppHeight, Buffer vert, int vbo, int count,
                                  int width, int height, int srcWidth, float offset) {
        if (m_drawPP != null)
            m_drawPP.mShader2.drawTrangleList(texId, ppTexId, ppWidth, ppHeight, vert, vbo, count, width, height, srcWidth, offset);
    }
    //</editor-fold>
}

/*
 * Draws one textured quadrilateral whose screen corners are given in canvas pixels, while its
 * texture lookup follows four 3D points projected through the camera, so the image is mapped in
 * perspective across the shape. initRender fills a fixed six-vertex buffer whose x component is a
 * corner index, links the program and caches uniform locations, and release drops the buffer and
 * deletes the program. drawWallRect takes an axis-aligned screen rectangle and draws with depth
 * testing off. drawWallQuad takes any four screen points and an optional camera, turns depth
 * testing on for its draw and off again afterwards. Both methods fill the same scratch arrays
 * vdef, vpos and the matrices, so calls must stay on the GL thread.
 */
package com.ralroren.mcsvr;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class EglShaderDrawWallRect {
    /**
     * Corners are numbered 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, matching how
     * dest_screen is filled; triangles (1,0,3) and (1,3,2) split the quad along the 1–3 diagonal.
     * The vertex shader reads only the x component.
     */
    static final float[] VERTEX = {
            //两个三角形组成一个四边形,x分量为顶点索引
            1.f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f,
            3.0f, 0.0f, 0.0f,

            1.f, 0.0f, 1.0f,
            3.0f, 0.0f, 1.0f,
            2.0f, 0.0f, 1.0f,
    };
    /**
     * Adding 0.01 before the int conversion keeps a value stored as 2.9999 on corner 3. The screen
     * position comes from dest_screen scaled by outrect.zw, which is the reciprocal of the canvas
     * size, so on a 1000-pixel-wide canvas x=250 becomes 0.25 and then clip x -0.5. pos_photo
     * carries the clip-space projection of the matching 3D corner to the fragment shader,
     * undivided.
     */
    private final String VS_Rect =
                    "uniform mat4 matMVP; uniform vec4 outrect;" +
                    "uniform vec2 dest_screen[4];" +    //人图4边形在屏幕上的四个顶点(不一定是矩形)
                    "uniform vec3 dest_3dpos[4];" +     //人图4边形在世界坐标系中的四个顶点(x,y,z)

                    "varying vec4 pos_photo;" +      //人图的4边形坐标
                    "varying vec2 screen_uv;" +

                    "attribute vec4 vPosition;" +
                    "attribute vec2 uv;" +

                    "varying vec2 v_texCoord;" +

                    "varying vec4 color1;" +
                    "void main() {" +
                    //vPosition.x为顶点索引
                    "  int idx = int(vPosition.x+0.01);" +

                    "  vec4 pos = vec4(dest_3dpos[idx].xyz,1.0);" +
                    "  pos_photo = matMVP*pos;" +		//输出给片段着色器的3d坐标

                    "  vec2 t = dest_screen[idx].xy;" +

                    "  t.x = (t.x*outrect.z)*2.0-1.0;" +
                    "  t.y = 1.0-(t.y*outrect.w)*2.0;" +
                    " gl_Position=vec4(t.x,t.y,0.0,1.0);" +
                    "}";


    /**
     * The divide by w is done per fragment so that interpolated clip coordinates give a
     * perspective-correct lookup whatever shape the screen corners form. Example: NDC (0.5, -0.5)
     * maps to (0.75, 0.25), the y flip gives (0.75, 0.75), and suv (0, 0, 0.5, 1) then gives
     * texture coordinate (0.375, 0.75).
     */
    private final String fragmentShaderCode =
            "precision mediump float;" +
                    "uniform vec4 vColor;" +
                    "varying vec4 color1;" +

                    //render shader 输入变量
                    "varying vec4 pos_photo;" +
                    "uniform sampler2D s_texture;" +
                    "uniform vec4 bright;" +
                    //数据uv，rect
                    "uniform vec4 suv;" +
                    "void main() {" +
                    //片段(u,v)采样原图
                    "  vec2 uv_photo;" +
                    "  uv_photo.xy = (pos_photo.xy)/pos_photo.w;" + //透视除法
                    "  uv_photo.xy = uv_photo.xy*0.5 + 0.5;" + //映射到0~1
                    "  uv_photo.y = 1.0-uv_photo.y;" +

                    "  vec2 uv2 = suv.xy + uv_photo.xy*suv.zw;" +
                    "  gl_FragColor = texture2D( s_texture, uv2 );" +

                    "  gl_FragColor *= bright;" +

                    "}";


    EglRender mRender = null;
    private FloatBuffer vertexBuffer;
    private int mProgram;
    private int mTexSamplerHandle;
    private int handle_matMVP;
    private int mOutRectHandle;
    private int mVPosRectHandle;
    private int handle_dest_screen;
    private int mUVRectHandle;
    private int mPositionHandle;
    private int mUvHandle;
    private int mBrightHandle;

    /**
     * Reused in one draw first for outrect and then for suv; glUniform copies values at the call,
     * so the overwrite does not affect the first upload.
     */
    private float[] vdef = new float[4];
    EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;
    /**
     * Scratch matrices for building model-view-projection without allocating per draw.
     */
    private float[] mMVPMatrix = new float[16];
    private float[] mTempMatrix = new float[16];

    public EglShaderDrawWallRect(EglRender rendir) {
        mRender = rendir;
    }


    /**
     * On any exception it prints the trace, sets state to emShaderFailed and returns false.
     */
    public boolean initRender() {
        boolean ret = true;
        try {
            // A direct, native-order buffer lets GL read the floats from memory outside the Java
            // heap: 18 floats, 72 bytes.
            vertexBuffer = ByteBuffer
                    // (number of coordinate values * 4 bytes per float)
                    .allocateDirect(VERTEX.length * 4)
                    // use the device hardware"s native byte order
                    .order(ByteOrder.nativeOrder())
                    // create a floating point buffer from the ByteBuffer
                    .asFloatBuffer()
                    // add the coordinates to the FloatBuffer
                    .put(VERTEX);
            // set the buffer to read the first coordinate
            ((Buffer) vertexBuffer).position(0);

            int vertexShader, fragmentShader;

            fragmentShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
            vertexShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

            // create empty OpenGL ES Program
            mProgram = GlWrapper.glCreateProgram();
            // add the vertex shader to program
            GlWrapper.glAttachShader(mProgram, vertexShader);
            // add the fragment shader to program
            GlWrapper.glAttachShader(mProgram, fragmentShader);
            // creates OpenGL ES program executables
            GlWrapper.glLinkProgram(mProgram);
            // the program keeps the shaders; they are freed when the program is deleted
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);

            // get handle to vertex shaders"s vPosition member
            mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
            mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");

            mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");

            mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
            mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
            mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "dest_3dpos");
            mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");

            handle_matMVP = GlWrapper.glGetUniformLocation(mProgram, "matMVP");
            handle_dest_screen = GlWrapper.glGetUniformLocation(mProgram, "dest_screen");

        } catch (Exception er) {
            ret = false;
            er.printStackTrace();
            state = EglRender.EglShaderState.emShaderFailed;
        }
        return ret;
    }


    /**
     * After this, a draw call fails at vertexBuffer.position(0) until initRender runs again.
     */
    public void release(){
        vertexBuffer = null;
        GlWrapper.glDeleteProgram(mProgram);
    }

    /*
    texture: 纹理
    srcrc: 屏幕上的目标矩形
    uvrc: 纹理uv区域,为null则使用整个纹理
    mode: blend mode
    pos3d: 人图4边形的3d顶点
    modelmatrix: 模型矩阵,为null则只使用相机矩阵
    */
    float[] vpos = new float[16*2];

    /**
     * Screen corners come from srcrc in canvas pixels. pos3d needs at least four non-null points
     * in the same corner order, or this throws. Depth test is off for this draw.
     */
    public void drawWallRect(int texture,
                             RectF srcrc, //本surface的区域
                             RectF uvrc, //纹理的uv区域
                             int mode,
                             TGtPos[] pos3d,
                             float[] modelmatrix,
                             float bright,
                             TGtColor tint
    ) {

        // A null rectangle returns before any GL state is touched.
        if (srcrc == null)
            return;
        GlWrapper.glUseProgram(mProgram);
        //进行透视变换的相机矩阵
        if (handle_matMVP >= 0) {
            // Without a model matrix MVP is projection times view, otherwise projection times view
            // times model; multiplyMM(result, lhs, rhs) computes lhs times rhs, so the model
            // transform reaches the points first. A location of -1 means the program has no active
            // matMVP, and the upload is skipped.
            if (modelmatrix == null) {
                Matrix.multiplyMM(mMVPMatrix, 0, mRender.getCamera().getProjectionMatrix(), 0, mRender.getCamera().getViewMatrix(), 0);
            }
            else {
                Matrix.multiplyMM(mTempMatrix, 0, mRender.getCamera().getViewMatrix(), 0, modelmatrix, 0);
                Matrix.multiplyMM(mMVPMatrix, 0, mRender.getCamera().getProjectionMatrix(), 0, mTempMatrix, 0);
            }
            GlWrapper.glUniformMatrix4fv(handle_matMVP, 1, false, mMVPMatrix, 0);
        }

        GlWrapper.glEnableVertexAttribArray(mPositionHandle);
        ((Buffer) vertexBuffer).position(0);
        // The position is reset first because the buffer's read position is shared state; 3 floats
        // per vertex gives the 12-byte stride.
        GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);


        if (mUvHandle >= 0) {
            ((Buffer) mRender.getUvBuffer()).position(0);
            // glGetAttribLocation gives -1 when the linked program has no active uv attribute, and
            // this guard skips the enable and pointer calls in that case.
            GlWrapper.glEnableVertexAttribArray(mUvHandle);
            GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false, 0, mRender.getUvBuffer());
        }

        // (0, 0, 1/width, 1/height) lets the shader turn pixel corners into 0..1; on a 1920-wide
        // canvas x=960 becomes 0.5, which is clip x 0.
        vdef[0] = 0;
        vdef[1] = 0;
        vdef[2] = 1.0f / mRender.getCanvasWidth();
        vdef[3] = 1.0f / mRender.getCanvasHeight();
        GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef, 0);

        //人图上需要的图片section
        if (uvrc != null)
        {
            // uvrc is in normalized texture units and is sent as (left, top, width, height); null
            // selects the whole texture.
            vdef[0] = uvrc.left;
            vdef[1] = uvrc.top;
            vdef[2] = uvrc.width();
            vdef[3] = uvrc.height();
        }
        else
        {
            vdef[0] = 0;
            vdef[1] = 0;
            vdef[2] = 1;
            vdef[3] = 1;
        }
        GlWrapper.glUniform4fv(mUVRectHandle, 1, vdef, 0);

        // Corners go in the order top-left, top-right, bottom-right, bottom-left, which the
        // triangle indices in VERTEX rely on.
        vpos[0] = srcrc.left; vpos[1] = srcrc.top;
        vpos[2] = srcrc.right; vpos[3] = srcrc.top;
        vpos[4] = srcrc.right; vpos[5] = srcrc.bottom;
        vpos[6] = srcrc.left; vpos[7] = srcrc.bottom;
        GlWrapper.glUniform2fv(handle_dest_screen, 4, vpos, 0);

        //4边形的3d位置
        vpos[0] = pos3d[0].x; vpos[1] = pos3d[0].y; vpos[2] = pos3d[0].z;
        // Only pos3d[0..3] are read, in the same corner order as the screen points; reusing vpos
        // is fine because the 2D values were already copied by glUniform2fv.
        vpos[3] = pos3d[1].x; vpos[4] = pos3d[1].y; vpos[5] = pos3d[1].z;
        vpos[6] = pos3d[2].x; vpos[7] = pos3d[2].y; vpos[8] = pos3d[2].z;
        vpos[9] = pos3d[3].x; vpos[10] = pos3d[3].y; vpos[11] = pos3d[3].z;
        GlWrapper.glUniform3fv(mVPosRectHandle, 4, vpos, 0);

        GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
        GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GlWrapper.glUniform1i(mTexSamplerHandle, 0);

        // Brightness and tint are uploaded before the blend mode is set, both chosen from mode.
        mRender.setBrightHandle(mBrightHandle,bright,tint,mode);
        mRender.setBlendMode(mode);

        // Culling is off because each triangle's winding depends on how the corners fall on
        // screen, for example a rectangle with left greater than right. The shader fixes z at 0,
        // so with the depth test on every fragment would carry the same depth.
        GlWrapper.glDisable(GLES20.GL_CULL_FACE);
        GlWrapper.glDisable(GLES20.GL_DEPTH_TEST);
        // One quad: six vertices.
        GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6 * 1);
    }


    public void drawWallQuad(int texture,
                             PointF[] quad4, //本surface的四个坐标
                             RectF uvrc, //纹理的uv区域
                             int mode,
                             TGtPos[] pos3d,
                             float[] modelmatrix,
                             float bright,
                             TGtColor tint,
                             TGtCamera camera
    ) {
        // A null quad4 returns before any GL state is touched.
        if (quad4 == null)
            return;
        GlWrapper.glUseProgram(mProgram);
        if (handle_matMVP >= 0) {
            // A null camera falls back to the renderer's camera for both the view and projection
            // matrices.
            TGtCamera c = camera;
            if (c == null)
                c = mRender.getCamera();

            // Same composition as drawWallRect: projection times view, with the model matrix
            // applied first when given.
            if (modelmatrix == null) {
                Matrix.multiplyMM(mMVPMatrix, 0, c.getProjectionMatrix(), 0, c.getViewMatrix(), 0);
            }
            else {
                Matrix.multiplyMM(mTempMatrix, 0, c.getViewMatrix(), 0, modelmatrix, 0);
                Matrix.multiplyMM(mMVPMatrix, 0, c.getProjectionMatrix(), 0, mTempMatrix, 0);
            }
            GlWrapper.glUniformMatrix4fv(handle_matMVP, 1, false, mMVPMatrix, 0);
        }

        GlWrapper.glEnableVertexAttribArray(mPositionHandle);
        ((Buffer) vertexBuffer).position(0);
        GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);


        if (mUvHandle >= 0) {
            ((Buffer) mRender.getUvBuffer()).position(0);
            GlWrapper.glEnableVertexAttribArray(mUvHandle);
            GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false, 0, mRender.getUvBuffer());
        }

        // Same pixel-to-0..1 scale as drawWallRect, so quad4 is also in canvas pixels.
        vdef[0] = 0;
        vdef[1] = 0;
        vdef[2] = 1.0f / mRender.getCanvasWidth();
        vdef[3] = 1.0f / mRender.getCanvasHeight();
        GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef, 0);

        //人图上需要的图片section
        if (uvrc != null)
        {
            vdef[0] = uvrc.left;
            vdef[1] = uvrc.top;
            vdef[2] = uvrc.width();
            vdef[3] = uvrc.height();
        }
        else
        {
            vdef[0] = 0;
            vdef[1] = 0;
            vdef[2] = 1;
            vdef[3] = 1;
        }
        GlWrapper.glUniform4fv(mUVRectHandle, 1, vdef, 0);

        // quad4 needs at least four points, in the same corner order as pos3d.
        vpos[0] = quad4[0].x; vpos[1] = quad4[0].y;
        // The points need not form a rectangle; the screen outline follows quad4 while the texture
        // follows the projected pos3d corners.
        vpos[2] = quad4[1].x; vpos[3] = quad4[1].y;
        vpos[4] = quad4[2].x; vpos[5] = quad4[2].y;
        vpos[6] = quad4[3].x; vpos[7] = quad4[3].y;
        GlWrapper.glUniform2fv(handle_dest_screen, 4, vpos, 0);


        //4边形的3d位置
        vpos[0] = pos3d[0].x; vpos[1] = pos3d[0].y; vpos[2] = pos3d[0].z;
        // Needs at least four non-null pos3d entries or this throws.
        vpos[3] = pos3d[1].x; vpos[4] = pos3d[1].y; vpos[5] = pos3d[1].z;
        vpos[6] = pos3d[2].x; vpos[7] = pos3d[2].y; vpos[8] = pos3d[2].z;
        vpos[9] = pos3d[3].x; vpos[10] = pos3d[3].y; vpos[11] = pos3d[3].z;
        GlWrapper.glUniform3fv(mVPosRectHandle, 4, vpos, 0);

        GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
        GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GlWrapper.glUniform1i(mTexSamplerHandle, 0);

        mRender.setBrightHandle(mBrightHandle,bright,tint,mode);
        mRender.setBlendMode(mode);

        GlWrapper.glDisable(GLES20.GL_CULL_FACE);
        // Depth testing is on only for this draw and switched off right after, leaving it off as
        // drawWallRect does; since z is fixed at 0, the whole quad is tested at one depth against
        // what earlier draws wrote.
        GlWrapper.glEnable(GLES20.GL_DEPTH_TEST);
        GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6 * 1);
        GlWrapper.glDisable(GLES20.GL_DEPTH_TEST);
    }



}

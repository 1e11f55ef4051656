/*
 * Draws one textured 3D quadrilateral with OpenGL ES 2.0. It chooses among four shader programs,
 * each held as an inner class: a plain pass modulated by a light texture, a point-light pass, a
 * shadow-receiving pass, and a pass used while the renderer builds its shadow map. A fixed
 * six-vertex buffer carries only corner indices, while the real corner positions and texture
 * coordinates travel as uniform arrays on each draw, so one buffer serves every quad. The public
 * drawQuad overloads build the transform and pick a program from the EglRender's shadow and light
 * fields. The chosen drawQuadM then uploads uniforms, binds textures and issues the draw.
 * initRender must succeed before any draw, and release deletes the programs.
 */
package com.ralroren.mcsvr;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Owns the four program wrappers and the scratch arrays they share. Every method issues GL calls,
 * so each must run on the thread that holds the current EGL context.
 */
public class EglShaderDraw3DQuad {
    /**
     * Aggregate result of initRender. It stays emShaderNull until that runs, becomes emShaderOk
     * only when all four programs initialize, and becomes emShaderFailed at the first one that
     * doesn't.
     */
    EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;

    /**
     * Source of the canvas size, camera, lights, shadow settings and blend handling read on every
     * draw. The constructor stores it, so a null render fails on the first draw.
     */
    EglRender mRender = null;
    /**
     * Only stores the renderer; no GL objects are created until initRender.
     */
    public EglShaderDraw3DQuad(EglRender render) {
        this.mRender = render;
    }

    // x of each vertex is the index into the quad's corner array p[4]: two triangles (1,0,3) and (1,3,2)
    float VERTEX[] = {
            1.f, 0.f, 0.f,
            0.f, 0.f, 0.f,
            3.f, 0.f, 0.f,
            1.f, 0.f, 1.f,
            3.f, 0.f, 1.f,
            2.f, 0.f, 1.f,
    };
    //顶点缓冲
    private  FloatBuffer vertexBuffer;

    /**
     * Plain program. Each vertex takes its position from the p[] uniform selected by its index. A
     * texel below alpha 0.05 is discarded, and the rest is multiplied by the texel at the same UV
     * in a second, light texture and then by the bright uniform.
     */
    class Shader1 {
        //顶点着色器
        private final String VS_Rect =
                "uniform mat4 matMVP; uniform vec4 outrect;"
                        +"uniform vec2 suv[4];"
                        +"uniform vec3 p[4];"
                        +"attribute vec4 vPosition;"
                        +"attribute vec2 uv;"
                        + "varying vec2 v_texCoord;"
                        + "void main() {"
                        + "  int idx = int(vPosition.x+0.1);"
                        + "  vec4 t = vec4(p[idx].xyz,1.0); gl_Position= matMVP*t;"
                        + "  v_texCoord = suv[idx].xy;"
                        + "}";
        //片段着色器
        private final String fragmentShaderCode =
                "precision mediump float;"
                        +"uniform vec4 vColor;"
                        + "varying vec2 v_texCoord;"
                        + "varying vec4 color1;"
                        + "uniform sampler2D s_texture;"
                        + "uniform sampler2D s_texlight;"
                        + "uniform vec4 bright;"
                        + "void main() {"
                        + "  gl_FragColor = texture2D( s_texture, v_texCoord );"
                        + "  if (gl_FragColor.a<0.05) discard;"
                        + "  gl_FragColor *= texture2D( s_texlight, v_texCoord );"
                        + "  gl_FragColor *= bright;"
                        +"}";
        /**
         * In each vertex source, 0.1 is added before int() so that truncation is safe: a stored
         * 2.0 that arrives as 1.9999 still selects p[2] and suv[2], not index 1.
         */
        private int mProgram;

        /**
         * GL locations are looked up by name after linking. A name the linked program doesn't keep
         * active comes back as -1.
         */
        private int mPositionHandle;
        private int mUvHandle;
        private int mTexSamplerHandle;
        private int mUVRectHandle;
        private int mOutRectHandle;
        private int mVPosRectHandle;
        private int mBrightHandle;
        private int handle_matMVP;
        private int handle_texlight;
        /**
         * Written only by the catch in initRender; the outer initRender relies on the boolean
         * result instead.
         */
        EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;

        Shader1() {

        }

        /**
         * Returns true once the program is linked and its handles are read. If any Java exception
         * occurs, it returns false and marks state as failed.
         */
        public boolean initRender() {
            boolean result = false;
            try {
                // Direct, native-order storage lets GL read the 18 floats (72 bytes) where they
                // lie, and the buffer is rewound because put leaves its position at 18. The cast
                // to Buffer binds the call to Buffer.position, which also exists on older
                // runtimes. The buffer lives in the outer field, so each program's initRender
                // replaces the previous one, and all programs draw from the last.
                vertexBuffer = ByteBuffer.allocateDirect(VERTEX.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(VERTEX);
                ((Buffer) vertexBuffer).position(0);

                //加载顶点着色器与片段着色器
                final int vertexShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
                final int fragmentShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

                //创建一个渲染程序
                mProgram = GlWrapper.glCreateProgram();
                //将顶点着色器加入到程序
                GlWrapper.glAttachShader(mProgram, fragmentShader);

                //将片段着色器加入到程序中
                GlWrapper.glAttachShader(mProgram, vertexShader);

                //连接到着色器程序
                GlWrapper.glLinkProgram(mProgram);

                // Handles are read only after glLinkProgram, because locations exist only for a
                // linked program.
                mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
                // The vertex source declares uv but never reads it, so this can be -1; drawQuadM
                // checks for that before binding UVs.
                mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
                mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture") ;
                mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
                mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
                mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");
                mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
                handle_matMVP = GlWrapper.glGetUniformLocation(mProgram,"matMVP");
                handle_texlight = GlWrapper.glGetUniformLocation(mProgram,"s_texlight");
                result = true;
            } catch (Exception e) {
                // Only Java exceptions reach this point. GL compile or link status is not checked
                // here, so the false result and state report only exceptions.
                e.printStackTrace();
                result = false;
                state = EglRender.EglShaderState.emShaderFailed;
            }
            return result;
        }

        /**
         * Deletes this program and drops the shared vertex buffer reference. Every drawQuadM
         * rewinds that buffer, so initRender must run again before the next draw.
         */
        public void release() {
            vertexBuffer = null;
            GlWrapper.glDeleteProgram(mProgram);
        }

        /**
         * Scratch reused within a single draw: first for outrect, then for the four UV pairs. 64
         * floats leaves room for sixteen vec4s.
         */
        private float[] vdef = new float[64];

        /**
         * Preconditions: initRender succeeded, poss holds at least four corners, and uvs is null
         * or holds at least four. Corner i of poss pairs with uvs[i]. mvpMatrix is uploaded as
         * given, so the caller supplies the full transform.
         */
        public void drawQuadM(int texId, TGtPos[] poss, PointF[] uvs, int blendMode, float[] mvpMatrix, float bright, int color, int lightTexId) {
            GlWrapper.glUseProgram(mProgram);
            GlWrapper.glUniformMatrix4fv(handle_matMVP, 1, false, mvpMatrix, 0);
            //启用顶点的句柄
            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            //准备顶点坐标数据
            ((Buffer) vertexBuffer).position(0);
            //准备坐标数据
            GlWrapper.glVertexAttribPointer(mPositionHandle, 3,
                    GLES20.GL_FLOAT, false,
                    3 * 4, vertexBuffer);
            // The position attribute uses a stride of 3 * 4 bytes, stepping through the 18-float
            // buffer one vertex at a time. The UV attribute is bound only when the program keeps
            // it active. Its buffer comes from mRender and is rewound because GL reads from the
            // buffer's current position.
            if (mUvHandle>=0) {
                ((Buffer) mRender.getUvBuffer()).position(0);
                GlWrapper.glEnableVertexAttribArray(mUvHandle);
                GlWrapper.glVertexAttribPointer(mUvHandle,2,GLES20.GL_FLOAT, false, 0, mRender.getUvBuffer());
            }
            // outrect gets a zero origin and the reciprocal canvas size. For example, a 1080 x
            // 1920 canvas gives (0, 0, 1/1080, 1/1920). It is sent before vdef is reused for UVs.
            vdef[0] = 0;vdef[1] = 0;
            vdef[2] = 1f/mRender.getCanvasWidth();
            vdef[3] = 1f/mRender.getCanvasHeight();
            GlWrapper.glUniform4fv(mOutRectHandle,1, vdef, 0);

            // UVs are flattened as u0,v0,...,u3,v3. Without uvs, the corners default to (0,0),
            // (1,0), (1,1), (0,1): corner 0 takes the texture origin, corner 2 the opposite
            // corner, and the two triangles in VERTEX cover the whole image.
            if (uvs!=null) {
                for (int i=0;i<4;i++) {
                    vdef[i*2+0] = uvs[i].x;
                    vdef[i*2+1] = uvs[i].y;
                }
            } else {
                vdef[0] = 0;
                vdef[1] = 0;
                vdef[2] = 1;
                vdef[3] = 0;
                vdef[4] = 1;
                vdef[5] = 1;
                vdef[6] = 0;
                vdef[7] = 1f;
            }
            // Uploads four vec2s from the first 8 floats of vdef. Both branches above overwrite
            // all eight, so the outrect values left in vdef[0..3] never leak into the UVs.
            GlWrapper.glUniform2fv(mUVRectHandle,4,vdef,0);
            // The four corners fill the first 12 floats of the outer vpos in x,y,z order, matching
            // uniform vec3 p[4]. vpos is shared by all four programs and refilled on every draw.
            vpos[0]=poss[0].x;vpos[1]=poss[0].y;vpos[2]=poss[0].z;
            vpos[3]=poss[1].x;vpos[4]=poss[1].y;vpos[5]=poss[1].z;
            vpos[6]=poss[2].x;vpos[7]=poss[2].y;vpos[8]=poss[2].z;
            vpos[9]=poss[3].x;vpos[10]=poss[3].y;vpos[11]=poss[3].z;
            GlWrapper.glUniform3fv(mVPosRectHandle,4,vpos,0);

            // Unit 0 carries the quad's texture and unit 1 the light texture. Each sampler uniform
            // is set to a unit number, not a texture id.
            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D,texId);//指定使用哪个纹理ID
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);//将此纹理ID给予此参数

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE1);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D,lightTexId);//指定使用哪个纹理ID
            GlWrapper.glUniform1i(handle_texlight, 1);//将此纹理ID给予此参

            mRender.setBrightHandle(mBrightHandle, bright, color, blendMode);
            mRender.setBlendMode(blendMode);

            //不剔除背面
            GlWrapper.glDisable(GLES20.GL_CULL_FACE);
            // Culling is off, so the quad shows from both sides whatever its winding. Depth
            // testing is enabled for this draw only when the renderer allows it, and is disabled
            // again afterwards. As a result, this draw leaves depth testing off unless isDisableZ
            // kept it untouched.
            if (!mRender.isDisableZ()) {
                GlWrapper.glEnable(GLES20.GL_DEPTH_TEST);
            }
            // The count of 6 matches the six index vertices in VERTEX. The attribute arrays
            // enabled above remain enabled after the call.
            GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            if (mRender.isDisableZ()) {
            } else {
                GlWrapper.glDisable(GLES20.GL_DEPTH_TEST);
            }
        }
    }
    /**
     * Each wrapper is constructed along with the outer object but holds no GL program until
     * initRender.
     */
    Shader1 mShader1  = new Shader1();


    /**
     * Point-light program. Besides matMVP, it takes a world matrix so the fragment shader receives
     * world-space positions. It adds light contributions to the texel's rgb and then scales by
     * bright; no light texture is sampled.
     */
    class Shader1_Light {
        //顶点着色器
        private final String VS_Rect =
                "uniform mat4 matMVP; uniform mat4 matWorld; uniform vec4 outrect;"
                        +"uniform vec2 suv[4];"
                        +"uniform vec3 p[4];"
                        +"attribute vec4 vPosition;"
                        +"attribute vec2 uv;"
                        + "varying vec2 v_texCoord;"
                        + "varying vec4 vPos;"
                        + "void main() {"
                        + "  int idx = int(vPosition.x+0.1);"
                        + "  vec4 t = vec4(p[idx].xyz,1.0); gl_Position= matMVP*t; "
                        + "vPos = matWorld*t;"
                        + "  v_texCoord = suv[idx].xy;"
                        + "}";
        //片段着色器
        private final String fragmentShaderCode =
                "precision mediump float;"
                        +"uniform vec4 vColor;"
                        + "varying vec2 v_texCoord;"
                        + "varying vec4 color1;"
                        + "uniform sampler2D s_texture;"
                        + "uniform vec4 bright;"
                        + "varying vec4 vPos;"
                        +"uniform vec4 lightColor[8];"
                        +"uniform vec4 lightPos[8];"
                        + "void main() {"
                        + "  vec4 color = texture2D( s_texture, v_texCoord );"
                        + "  if (color.a<0.05) discard;"
                        + "  vec3  light2  = vec3(0,0,0);"
                        + " for (int i=0;i<4;i++) { "
                        + "  vec3 p = lightPos[i].xyz - vPos.xyz;"
                        + "  float dlen2 = max(dot(p,p),0.001)/(lightPos[i].w*lightPos[i].w);"
                        + "  vec3  color1 = lightColor[i].xyz*lightColor[i].w/dlen2; "
                        + "  light2 += color1;"
                        +"}"
                        + " color.rgb += light2.xyz;"
                        + "  gl_FragColor = color;"
                        + "  gl_FragColor *= bright;"
                        +"}";
        /**
         * For each light, dlen2 is the squared distance divided by w squared. A light 2 units away
         * with w = 1 gives dlen2 = 4 and adds a quarter of rgb times intensity; with w = 2 it adds
         * the full amount. max(..., 0.001) keeps a fragment at the light's position from dividing
         * by zero. The loop reads only the first four of the eight uploaded slots.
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
         * These three handles feed the uniforms that only this program declares: the world matrix
         * and the two light arrays.
         */
        private int handle_matWorld;
        private int handle_lightColor;
        private int handle_lightPos;
        EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;

        Shader1_Light() {

        }

        /**
         * Follows the same build sequence as Shader1.initRender and likewise replaces the shared
         * vertex buffer. It additionally looks up the world matrix and the light position and
         * color arrays.
         */
        public boolean initRender() {
            boolean result = false;
            try {
                vertexBuffer = ByteBuffer.allocateDirect(VERTEX.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(VERTEX);
                ((Buffer) vertexBuffer).position(0);

                //加载顶点着色器与片段着色器
                final int vertexShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
                final int fragmentShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

                //创建一个渲染程序
                mProgram = GlWrapper.glCreateProgram();
                //将顶点着色器加入到程序
                GlWrapper.glAttachShader(mProgram, fragmentShader);

                //将片段着色器加入到程序中
                GlWrapper.glAttachShader(mProgram, vertexShader);

                //连接到着色器程序
                GlWrapper.glLinkProgram(mProgram);

                mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
                mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
                mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture") ;
                mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
                mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
                mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");
                mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
                handle_matMVP = GlWrapper.glGetUniformLocation(mProgram,"matMVP");
                handle_matWorld = GlWrapper.glGetUniformLocation(mProgram,"matWorld");
                handle_lightColor = GlWrapper.glGetUniformLocation(mProgram,"lightColor");
                handle_lightPos = GlWrapper.glGetUniformLocation(mProgram,"lightPos");

                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
                state = EglRender.EglShaderState.emShaderFailed;
            }
            return result;
        }

        /**
         * Same teardown as Shader1.release: deletes this program and nulls the shared vertex
         * buffer.
         */
        public void release() {
            vertexBuffer = null;
            GlWrapper.glDeleteProgram(mProgram);
        }

        /**
         * Scratch for outrect and the UVs, then 8 light positions and 8 light colors (32 floats
         * each). When worldMatrix is null, it also holds the matrix uploaded in its place.
         */
        private float[] vdef = new float[64];

        /**
         * mvpMatrix is the full transform for gl_Position. worldMatrix only places each vertex in
         * vPos for the light distance; when it is null, sm.matIdentiy fills vdef and that is sent
         * instead. bright, color and blendMode go to the renderer as in the plain pass.
         */
        public void drawQuadM(int texId, TGtPos[] poss, PointF[] uvs, int blendMode, float[] mvpMatrix, float[] worldMatrix, float bright, int color) {
            GlWrapper.glUseProgram(mProgram);
            // vdef is uploaded right after being filled, so reusing it later for outrect, UVs and
            // lights does not change the world matrix already sent.
            if (worldMatrix==null) {
                sm.matIdentiy(vdef);
                GlWrapper.glUniformMatrix4fv(handle_matWorld, 1, false, vdef, 0);
            } else {
                GlWrapper.glUniformMatrix4fv(handle_matWorld, 1, false, worldMatrix, 0);
            }
            GlWrapper.glUniformMatrix4fv(handle_matMVP, 1, false, mvpMatrix, 0);
            //启用顶点的句柄
            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            //准备顶点坐标数据
            ((Buffer) vertexBuffer).position(0);
            //准备坐标数据
            GlWrapper.glVertexAttribPointer(mPositionHandle, 3,
                    GLES20.GL_FLOAT, false,
                    3 * 4, vertexBuffer);
            if (mUvHandle>=0) {
                ((Buffer) mRender.getUvBuffer()).position(0);
                GlWrapper.glEnableVertexAttribArray(mUvHandle);
                GlWrapper.glVertexAttribPointer(mUvHandle,2,GLES20.GL_FLOAT, false, 0, mRender.getUvBuffer());
            }
            vdef[0] = 0;vdef[1] = 0;
            vdef[2] = 1f/mRender.getCanvasWidth();
            vdef[3] = 1f/mRender.getCanvasHeight();
            GlWrapper.glUniform4fv(mOutRectHandle,1, vdef, 0);

            if (uvs!=null) {
                for (int i=0;i<4;i++) {
                    vdef[i*2+0] = uvs[i].x;
                    vdef[i*2+1] = uvs[i].y;
                }
            } else {
                vdef[0] = 0;
                vdef[1] = 0;
                vdef[2] = 1;
                vdef[3] = 0;
                vdef[4] = 1;
                vdef[5] = 1;
                vdef[6] = 0;
                vdef[7] = 1f;
            }
            GlWrapper.glUniform2fv(mUVRectHandle,4,vdef,0);
            vpos[0]=poss[0].x;vpos[1]=poss[0].y;vpos[2]=poss[0].z;
            vpos[3]=poss[1].x;vpos[4]=poss[1].y;vpos[5]=poss[1].z;
            vpos[6]=poss[2].x;vpos[7]=poss[2].y;vpos[8]=poss[2].z;
            vpos[9]=poss[3].x;vpos[10]=poss[3].y;vpos[11]=poss[3].z;
            GlWrapper.glUniform3fv(mVPosRectHandle,4,vpos,0);

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D,texId);//指定使用哪个纹理ID
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);//将此纹理ID给予此参数

            mRender.setBrightHandle(mBrightHandle, bright, color, blendMode);

            // All eight vec4 slots are cleared first, so slots past mLightSourceCount upload as
            // zero instead of leftover UVs. Each position slot holds xyz plus, in w, the light's
            // unit distance times the shared mLightWeight; for example, unit distance 5 and weight
            // 0.5 give w = 2.5.
            final int lightmax = 8;
            for (int i=0;i<lightmax;i++) {
                vdef[i*4+0] = 0;
                vdef[i*4+1] = 0;
                vdef[i*4+2] = 0;
                vdef[i*4+3] = 0;
            }
            // With more than eight sources, the extra entries are written to vdef but never sent,
            // because only lightmax vec4s are uploaded. With more than sixteen, the index passes
            // vdef's 64 floats and throws.
            for (int i=0;i<mRender.mLightSourceCount;i++) {
                vdef[i*4+0] = mRender.mLightPosList[i].x;
                vdef[i*4+1] = mRender.mLightPosList[i].y;
                vdef[i*4+2] = mRender.mLightPosList[i].z;
                vdef[i*4+3] = mRender.mLightUnitDistance[i]*mRender.mLightWeight;
            }
            GlWrapper.glUniform4fv(handle_lightPos,lightmax, vdef, 0);

            // Cleared again because vdef still holds the positions just uploaded.
            for (int i=0;i<lightmax;i++) {
                vdef[i*4+0] = 0;
                vdef[i*4+1] = 0;
                vdef[i*4+2] = 0;
                vdef[i*4+3] = 0;
            }
            for (int i=0;i<mRender.mLightSourceCount;i++) {
                int colorLight = mRender.mLightColorList[i];
                // getColor4 writes the packed light color into vdef starting at i*4. The w slot is
                // then replaced by the light's intensity, which the shader multiplies into rgb.
                EglRender.getColor4(colorLight, vdef, i*4);
                vdef[i*4+3] = mRender.mLightIntensity[i];
            }
            GlWrapper.glUniform4fv(handle_lightColor,lightmax, vdef, 0);

            mRender.setBlendMode(blendMode);

            //不剔除背面
            GlWrapper.glDisable(GLES20.GL_CULL_FACE);
            // Depth handling matches Shader1: enabled around the draw only when allowed, then
            // disabled.
            if (!mRender.isDisableZ()) {
                GlWrapper.glEnable(GLES20.GL_DEPTH_TEST);
            }
            GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            if (!mRender.isDisableZ()) {
                GlWrapper.glDisable(GLES20.GL_DEPTH_TEST);
            }
        }
    }
    Shader1_Light mShader1_Light  = new Shader1_Light();


    //深度阴影渲染
    class Shader1_Shadow {
        //顶点着色器
        private final String VS_Rect =
                "uniform mat4 matMVP; uniform vec4 outrect;"
                        +"uniform vec2 suv[4];"
                        +"uniform vec3 p[4];"
                        +"uniform mat4 matWorld;"
                        + "uniform mat4 uShadowProjMatrix;\n"
                        + "varying vec4 vShadowCoord;\n"
                        +"attribute vec4 vPosition;attribute vec2 uv;varying vec2 v_texCoord;"
                        + "void main() {"
                        + "  int idx = int(vPosition.x+0.1);"
                        + "  vec4 pos = vec4(p[idx].xyz,1.0);"
                        + "  vec4  vPos = matWorld*pos;\n"
                        + " gl_Position= matMVP*pos;" +
                        " v_texCoord = suv[idx].xy;" +
                        " vShadowCoord = uShadowProjMatrix * vPos;\n"
                        + "}";
        //片段着色器
        private final String fragmentShaderCode =
                "precision mediump float;"
                        +"uniform vec4 vColor;"
                        + "varying vec2 v_texCoord;"
                        + "varying vec4 color1;"
                        + "uniform sampler2D s_texture;"
                        + "uniform sampler2D s_texlight;"
                        + "uniform vec4 bright;"
                        + "varying vec4 vShadowCoord;\n"
                        + "uniform sampler2D uShadowTexture;"
                        + "uniform float shadowweight;"
                        + "uniform float shadowbias;"
                        + "float shadowSimpleByDepthSM()\n"
                        + "{"
                        + "    vec4 shadowMapPosition = vShadowCoord / vShadowCoord.w;\n"
                        + "    shadowMapPosition = (shadowMapPosition +1.0)*0.5;//\n"
                        + "    vec2 smuv = shadowMapPosition.xy;\n"
                        + "    float distanceFromLight = texture2D(uShadowTexture, smuv).z;\n"
                        + "    float bias = shadowbias;\n"
                        + "    return float(distanceFromLight > shadowMapPosition.z - bias);\n"
                        + "}"
                        + "void main() {"
                        + "  vec4 color = texture2D( s_texture, v_texCoord );"
                        + "  if (color.a<0.05) discard;"
                        + "  float shadow = 1.0;\n"
                        + "  if (vShadowCoord.w > 0.0) {\n"
                        + "    shadow = shadowSimpleByDepthSM();\n"
                        + "    shadow = (shadow * shadowweight) + (1.0-shadowweight);\n"
                        + "   }\n"
                        + "   color.rgb *= shadow;\n"
                        + "  color *= texture2D( s_texlight, v_texCoord );"
                        + "  gl_FragColor = color;"
                        + "  gl_FragColor *= bright;"
                        +"}";

        /**
         * vShadowCoord is uShadowProjMatrix times the world position. The fragment divides by w,
         * maps -1..1 to 0..1, and compares the map's stored .z with this depth minus shadowbias,
         * giving 1 when lit and 0 when occluded. shadowweight then blends the result: with weight
         * 0.6, a shadowed texel keeps 0.4 of its color and a lit one keeps all of it. Points with
         * w <= 0 skip the test and stay fully lit, and the light texture multiply comes
         * afterwards.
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
        private int handle_matWorld;
        EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;
        /**
         * Neither source declares fk_screensize, so glGetUniformLocation returns -1 for it and the
         * guard in drawQuadM skips that upload.
         */
        private int handle_fk_screensize;
        private int handle_uShadowTexture;
        private int handle_uShadowProjMatrix;
        private int handle_shadowweight;
        private int handle_shadowbias;
        private int handle_texlight;

        Shader1_Shadow() {
        }

        /**
         * Same build sequence again. It also fetches the world matrix, shadow matrix, shadow
         * sampler, weight, bias and light sampler handles.
         */
        public boolean initRender() {
            boolean result = false;
            try {
                vertexBuffer = ByteBuffer.allocateDirect(VERTEX.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(VERTEX);
                ((Buffer) vertexBuffer).position(0);

                //加载顶点着色器与片段着色器
                final int vertexShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
                final int fragmentShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

                //创建一个渲染程序
                mProgram = GlWrapper.glCreateProgram();
                //将顶点着色器加入到程序
                GlWrapper.glAttachShader(mProgram, fragmentShader);

                //将片段着色器加入到程序中
                GlWrapper.glAttachShader(mProgram, vertexShader);

                //连接到着色器程序
                GlWrapper.glLinkProgram(mProgram);

                mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
                mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
                mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture") ;
                mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
                mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
                mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");
                mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
                handle_matMVP = GlWrapper.glGetUniformLocation(mProgram,"matMVP");
                handle_matWorld = GlWrapper.glGetUniformLocation(mProgram,"matWorld");
                handle_fk_screensize = GlWrapper.glGetUniformLocation(mProgram,"fk_screensize");
                handle_uShadowTexture = GlWrapper.glGetUniformLocation(mProgram,"uShadowTexture");
                handle_uShadowProjMatrix = GlWrapper.glGetUniformLocation(mProgram,"uShadowProjMatrix");
                handle_shadowweight = GlWrapper.glGetUniformLocation(mProgram,"shadowweight");
                handle_shadowbias = GlWrapper.glGetUniformLocation(mProgram,"shadowbias");
                handle_texlight = GlWrapper.glGetUniformLocation(mProgram,"s_texlight");
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
                state = EglRender.EglShaderState.emShaderFailed;
            }
            return result;
        }

        public void release() {
            vertexBuffer = null;
            GlWrapper.glDeleteProgram(mProgram);
        }

        private float[] vdef = new float[64];
        /**
         * mMVPShadowMap is the matrix sent as uShadowProjMatrix. This inner mMVPMatrix hides the
         * outer field of the same name and is used only to fill matWorld when worldMatrix is null.
         */
        private float[] mMVPShadowMap = new float[16];
        private float[] mMVPMatrix = new float[16];

        /**
         * Takes the plain pass inputs plus worldMatrix, which places vertices for the shadow
         * lookup. The shadow texture and light-space matrix come from mRender rather than from
         * parameters.
         */
        public void drawQuadM(int texId, TGtPos[] poss, PointF[] uvs, int blendMode, float[] mvpMatrix, float[] worldMatrix, float bright, int color, int lightTexId) {
            GlWrapper.glUseProgram(mProgram);
            if (worldMatrix==null) {
                sm.matIdentiy(mMVPMatrix);
                GlWrapper.glUniformMatrix4fv(handle_matWorld, 1, false, mMVPMatrix, 0);
            } else {
                GlWrapper.glUniformMatrix4fv(handle_matWorld, 1, false, worldMatrix, 0);
            }
            GlWrapper.glUniformMatrix4fv(handle_matMVP, 1, false, mvpMatrix, 0);
            //启用顶点的句柄
            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            //准备顶点坐标数据
            ((Buffer) vertexBuffer).position(0);
            //准备坐标数据
            GlWrapper.glVertexAttribPointer(mPositionHandle, 3,
                    GLES20.GL_FLOAT, false,
                    3 * 4, vertexBuffer);
            if (mUvHandle>=0) {
                ((Buffer) mRender.getUvBuffer()).position(0);
                GlWrapper.glEnableVertexAttribArray(mUvHandle);
                GlWrapper.glVertexAttribPointer(mUvHandle,2,GLES20.GL_FLOAT, false, 0, mRender.getUvBuffer());
            }
            vdef[0] = 0;vdef[1] = 0;
            vdef[2] = 1f/mRender.getCanvasWidth();
            vdef[3] = 1f/mRender.getCanvasHeight();
            GlWrapper.glUniform4fv(mOutRectHandle,1, vdef, 0);

            if (uvs!=null) {
                for (int i=0;i<4;i++) {
                    vdef[i*2+0] = uvs[i].x;
                    vdef[i*2+1] = uvs[i].y;
                }
            } else {
                vdef[0] = 0;
                vdef[1] = 0;
                vdef[2] = 1;
                vdef[3] = 0;
                vdef[4] = 1;
                vdef[5] = 1;
                vdef[6] = 0;
                vdef[7] = 1f;
            }
            GlWrapper.glUniform2fv(mUVRectHandle,4,vdef,0);
            vpos[0]=poss[0].x;vpos[1]=poss[0].y;vpos[2]=poss[0].z;
            vpos[3]=poss[1].x;vpos[4]=poss[1].y;vpos[5]=poss[1].z;
            vpos[6]=poss[2].x;vpos[7]=poss[2].y;vpos[8]=poss[2].z;
            vpos[9]=poss[3].x;vpos[10]=poss[3].y;vpos[11]=poss[3].z;
            GlWrapper.glUniform3fv(mVPosRectHandle,4,vpos,0);

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D,texId);//指定使用哪个纹理ID
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);//将此纹理ID给予此参数

            mRender.setBrightHandle(mBrightHandle, bright, color, blendMode);

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE1);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D,lightTexId);//指定使用哪个纹理ID
            GlWrapper.glUniform1i(handle_texlight, 1);//将此纹理ID给予此参数

            // Runs only when drawing to the screen plane with a positive width and the program
            // keeps the uniform. 2 divided by the plane size converts it into a -1..1 span: for
            // example, 800 wide gives 0.0025.
            if (mRender.mIsDrawToScreenPlane && mRender.mScreenPlaneWidth>0 && handle_fk_screensize>=0) {
                vdef[0] = 2.0f/mRender.mScreenPlaneWidth;
                vdef[1] = 2.0f/mRender.mScreenPlaneHeight;
                GlWrapper.glUniform2fv(handle_fk_screensize,1, vdef, 0);
            }

            // The light-space matrix starts from identity, since the vertex shader applies the
            // world matrix itself. Both passes then apply the renderer's light projection and view
            // to the world position, so the depths compared here line up with those written into
            // the map.
            if (handle_uShadowProjMatrix>=0) {
                mRender.getCamera();
                if (worldMatrix==null) {
                    sm.matIdentiy(mMVPShadowMap);
                    sm.mulProjectView(mMVPShadowMap, mRender.mMatLightProj, mRender.mMatLightView);
                } else {
                    sm.matIdentiy(mMVPShadowMap);
                    sm.mulProjectView(mMVPShadowMap, mRender.mMatLightProj, mRender.mMatLightView);
                }
                GlWrapper.glUniformMatrix4fv(handle_uShadowProjMatrix, 1, false, mMVPShadowMap, 0);

                // The shadow map goes on unit 5, so it doesn't displace the quad texture on unit 0
                // or the light texture on unit 1.
                GlWrapper.glActiveTexture(GLES20.GL_TEXTURE5);
                GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D,mRender.getShadowTexId());//指定使用哪个纹理ID
                GlWrapper.glUniform1i(handle_uShadowTexture, 5);//将此纹理ID给予此参数

            }

            // Weight and bias are sent on every draw. On this path drawQuad has already required
            // mShadowWeight to be above zero.
            GlWrapper.glUniform1f(handle_shadowweight, mRender.mShadowWeight);
            GlWrapper.glUniform1f(handle_shadowbias, mRender.mShadowBias);

            mRender.setBlendMode(blendMode);

            //不剔除背面
            GlWrapper.glDisable(GLES20.GL_CULL_FACE);

            // Same depth handling as the other passes: enabled for this draw when allowed, then
            // disabled.
            if (!mRender.isDisableZ()) {
                GlWrapper.glEnable(GLES20.GL_DEPTH_TEST);
            }
            GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            if (!mRender.isDisableZ()) {
                GlWrapper.glDisable(GLES20.GL_DEPTH_TEST);
            }
        }
    }
    Shader1_Shadow mShader1_Shadow  = new Shader1_Shadow();

    //深度阴影渲染
    class Shader1_CreateShadow {
        //顶点着色器
        private final String VS_Rect =
                "uniform mat4 matMVP; uniform vec4 outrect;"
                        +"uniform vec2 suv[4];"
                        +"uniform vec3 p[4];"
                        +"attribute vec4 vPosition;attribute vec2 uv;varying vec2 v_texCoord;"
                        + "void main() {"
                        + "  int idx = int(vPosition.x+0.1);"
                        + "  vec4 t = vec4(p[idx].xyz,1.0); gl_Position= matMVP*t;"
                        + "  v_texCoord = suv[idx].xy;"
                        + "}";
        //片段着色器
        private final String fragmentShaderCode =
                "precision mediump float;"
                        +"uniform vec4 vColor;"
                        + "varying vec2 v_texCoord;"
                        + "varying vec4 color1;"
                        + "uniform sampler2D s_texture;"
                        + "uniform vec4 bright;"
                        + "void main() {"
                        + "  vec4 color = texture2D( s_texture, v_texCoord );"
                        + "  if (color.a<0.05) discard;"
                        + "  gl_FragColor = vec4(1,1,1,1);"
                        +"}";

        /**
         * Used while the renderer fills its shadow map. The fragment outputs solid white, so only
         * the alpha cutoff shapes coverage, and texels under 0.05 alpha leave holes in what is
         * written.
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
         * Neither source declares s_texlight, so this handle is -1 and GL ignores the glUniform1i
         * call made with it in drawQuadM.
         */
        private int handle_texlight;
        EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;

        Shader1_CreateShadow() {

        }

        public boolean initRender() {
            boolean result = false;
            try {
                vertexBuffer = ByteBuffer.allocateDirect(VERTEX.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(VERTEX);
                ((Buffer) vertexBuffer).position(0);

                //加载顶点着色器与片段着色器
                final int vertexShader = EglRender.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
                final int fragmentShader = EglRender.loadShader(GLES20.GL_VERTEX_SHADER, VS_Rect);

                //创建一个渲染程序
                mProgram = GlWrapper.glCreateProgram();
                //将顶点着色器加入到程序
                GlWrapper.glAttachShader(mProgram, fragmentShader);

                //将片段着色器加入到程序中
                GlWrapper.glAttachShader(mProgram, vertexShader);

                //连接到着色器程序
                GlWrapper.glLinkProgram(mProgram);

                mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
                mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
                mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture") ;
                mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
                mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
                mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");
                mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
                handle_matMVP = GlWrapper.glGetUniformLocation(mProgram,"matMVP");
                handle_texlight = GlWrapper.glGetUniformLocation(mProgram,"s_texlight");
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
                state = EglRender.EglShaderState.emShaderFailed;
            }
            return result;
        }

        public void release() {
            vertexBuffer = null;
            GlWrapper.glDeleteProgram(mProgram);
        }

        private float[] vdef = new float[64];
        /**
         * mvpMatrix here receives drawQuad's world matrix, not a full transform. The matrix
         * uploaded as matMVP is built from it (or from sm.matIdentiy when it is null) together
         * with mRender's light projection and light view. The result is written into the outer
         * class's mMVPMatrix, because this class declares none.
         */
        public void drawQuadM(int texId, TGtPos[] poss, PointF[] uvs, int blendMode, float[] mvpMatrix, float bright, int color, int lightTexId) {
            GlWrapper.glUseProgram(mProgram);
            // Without a light projection there is nothing to render into the map, so the call
            // returns right after selecting the program.
            if (mRender.mMatLightProj==null) {
                return;
            }

            GlWrapper.glUseProgram(mProgram);
            if (mvpMatrix==null) {
                sm.matIdentiy(mMVPMatrix);
                sm.mulProjectView(mMVPMatrix, mRender.mMatLightProj, mRender.mMatLightView);
                GlWrapper.glUniformMatrix4fv(handle_matMVP, 1, false, mMVPMatrix, 0);
            } else {
                sm.matCopy(mvpMatrix,mMVPMatrix);
                sm.mulProjectView(mMVPMatrix, mRender.mMatLightProj, mRender.mMatLightView);
                GlWrapper.glUniformMatrix4fv(handle_matMVP, 1, false, mMVPMatrix, 0);
            }

            //启用顶点的句柄
            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            //准备顶点坐标数据
            ((Buffer) vertexBuffer).position(0);
            //准备坐标数据
            GlWrapper.glVertexAttribPointer(mPositionHandle, 3,
                    GLES20.GL_FLOAT, false,
                    3 * 4, vertexBuffer);
            if (mUvHandle>=0) {
                ((Buffer) mRender.getUvBuffer()).position(0);
                GlWrapper.glEnableVertexAttribArray(mUvHandle);
                GlWrapper.glVertexAttribPointer(mUvHandle,2,GLES20.GL_FLOAT, false, 0, mRender.getUvBuffer());
            }
            vdef[0] = 0;vdef[1] = 0;
            vdef[2] = 1f/mRender.getCanvasWidth();
            vdef[3] = 1f/mRender.getCanvasHeight();
            GlWrapper.glUniform4fv(mOutRectHandle,1, vdef, 0);

            if (uvs!=null) {
                for (int i=0;i<4;i++) {
                    vdef[i*2+0] = uvs[i].x;
                    vdef[i*2+1] = uvs[i].y;
                }
            } else {
                vdef[0] = 0;
                vdef[1] = 0;
                vdef[2] = 1;
                vdef[3] = 0;
                vdef[4] = 1;
                vdef[5] = 1;
                vdef[6] = 0;
                vdef[7] = 1f;
            }
            GlWrapper.glUniform2fv(mUVRectHandle,4,vdef,0);
            vpos[0]=poss[0].x;vpos[1]=poss[0].y;vpos[2]=poss[0].z;
            vpos[3]=poss[1].x;vpos[4]=poss[1].y;vpos[5]=poss[1].z;
            vpos[6]=poss[2].x;vpos[7]=poss[2].y;vpos[8]=poss[2].z;
            vpos[9]=poss[3].x;vpos[10]=poss[3].y;vpos[11]=poss[3].z;
            GlWrapper.glUniform3fv(mVPosRectHandle,4,vpos,0);

            // Unit 0 holds the quad texture whose alpha decides coverage. drawQuad passes 0 for
            // lightTexId on this path, so unit 1 is bound to texture 0.
            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D,texId);//指定使用哪个纹理ID
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);//将此纹理ID给予此参数

            GlWrapper.glActiveTexture(GLES20.GL_TEXTURE1);
            GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D,lightTexId);//指定使用哪个纹理ID
            GlWrapper.glUniform1i(handle_texlight, 1);//将此纹理ID给予此参数

            mRender.setBrightHandle(mBrightHandle, bright, color, blendMode);
            mRender.setBlendMode(blendMode);

            // Depth testing is turned on for every shadow-map draw regardless of isDisableZ.
            // Afterwards it is turned off only when isDisableZ is true; otherwise it stays on for
            // whatever draws next.
            GlWrapper.glDisable(GLES20.GL_CULL_FACE);
            GlWrapper.glEnable(GLES20.GL_DEPTH_TEST);
            GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            if (mRender.isDisableZ()) {
                GlWrapper.glDisable(GLES20.GL_DEPTH_TEST);
            }
        }
    }
    Shader1_CreateShadow mShader1_CreateShadow = new Shader1_CreateShadow();

    /**
     * The transform built by the drawQuad overloads. Shader1_CreateShadow also writes its
     * light-space matrix here, replacing the value drawQuad computed.
     */
    private float[] mMVPMatrix = new float[16];
    /**
     * Holds view times world in the first overload before the projection is applied.
     */
    private float[] mTmpMatrix = new float[16];
    private float[] matWorld = new float[16];
    /**
     * Corner scratch shared by all four programs; only the first 12 floats, four xyz corners, are
     * used.
     */
    float[] vpos = new float[32];

    /**
     * Builds projection times view, or projection times view times world when matWorld is given.
     * Matrix.multiplyMM computes lhs times rhs, so view times world is formed first in mTmpMatrix.
     * It then picks a program. During shadow-map creation, the raw matWorld and light texture 0 go
     * to the create-shadow pass.
     */
    public void drawQuad(int texId, TGtPos[] poss, PointF[] uvs, int blendMode, float[] matWorld, float bright, int color) {
        if (matWorld==null) {
            Matrix.multiplyMM(mMVPMatrix, 0, mRender.getCamera().getProjectionMatrix(), 0, mRender.getCamera().getViewMatrix(), 0);
        } else {
            Matrix.multiplyMM(mTmpMatrix, 0, mRender.getCamera().getViewMatrix(), 0, matWorld, 0);
            Matrix.multiplyMM(mMVPMatrix, 0, mRender.getCamera().getProjectionMatrix(), 0, mTmpMatrix, 0);
        }
        // Shadow receiving is skipped when the shadow mode is 0, the weight is not above zero (the
        // negated test also treats NaN as off), or there is no shadow texture. In that case the
        // point-light or plain pass runs instead.
        if (mRender.mInCreateShadowMap) {
            mShader1_CreateShadow.drawQuadM(texId, poss, uvs, blendMode, matWorld, bright, color, 0);
        } else
        if (mRender.mShadowMode == 0 || !(mRender.mShadowWeight > 0)  || mRender.getShadowTexId()<=0) {
            // Point lights take over only when at least one source exists and the shared light
            // weight is non-zero; the return keeps the plain pass from also drawing.
            if (mRender.mLightSourceCount>0 && mRender.mLightWeight!=0) {
                mShader1_Light.drawQuadM(texId, poss, uvs, blendMode, mMVPMatrix, matWorld, bright, color);
                return;
            }

            // The plain pass uses the renderer's light texture when mLightTexId is set, and
            // otherwise the white color texture, so the shader's light multiply still has a
            // texture bound.
            int lightTexId = 0;
            if (mRender.mLightTexId!=0) {
                lightTexId = mRender.mLightTexId;
            } else lightTexId = mRender.getColorTexWhite();
            mShader1.drawQuadM(texId,poss,uvs,blendMode,mMVPMatrix, bright,color, lightTexId);
        } else {
            int lightTexId = 0;
            if (mRender.mLightTexId!=0) {
                lightTexId = mRender.mLightTexId;
            } else lightTexId = mRender.getColorTexWhite();
            // Shadow receiving is active, so the shadow pass runs with the same light texture
            // choice as the plain pass.
            mShader1_Shadow.drawQuadM(texId, poss, uvs, blendMode, mMVPMatrix, matWorld, bright, color, lightTexId);
        }
    }

    /**
     * Takes a ready camera matrix, or the camera's MVP when matCamera is null, and multiplies it
     * by matWorld, which must be non-null here. Unlike the first overload, the light branch checks
     * only mLightSourceCount, not mLightWeight.
     */
    public void drawQuad(int texId, TGtPos[] poss, PointF[] uvs, int blendMode, float[] matWorld, float[] matCamera, float bright, int color) {
        float mvpMatrix[] = matCamera==null?mRender.getCamera().getMVPMatrix():matCamera;
        Matrix.multiplyMM(mMVPMatrix, 0, mvpMatrix, 0, matWorld, 0);
        if (mRender.mInCreateShadowMap) {
            mShader1_CreateShadow.drawQuadM(texId, poss, uvs, blendMode, matWorld, bright, color, 0);
        } else
        if (mRender.mShadowMode == 0 || !(mRender.mShadowWeight > 0)  || mRender.getShadowTexId()<=0) {
            if (mRender.mLightSourceCount>0) {
               mShader1_Light.drawQuadM(texId, poss, uvs, blendMode, mMVPMatrix, matWorld, bright, color);
                return;
            }
            int lightTexId = 0;
            if (mRender.mLightTexId!=0) {
                lightTexId = mRender.mLightTexId;
            } else lightTexId = mRender.getColorTexWhite();
            mShader1.drawQuadM(texId,poss,uvs,blendMode,mMVPMatrix, bright,color, lightTexId);
        } else {
            int lightTexId = 0;
            if (mRender.mLightTexId!=0) {
                lightTexId = mRender.mLightTexId;
            } else lightTexId = mRender.getColorTexWhite();
            mShader1_Shadow.drawQuadM(texId, poss, uvs, blendMode, mMVPMatrix, matWorld, bright, color, lightTexId);
        }
    }

    /**
     * Builds the four programs in order and stops at the first failure, leaving the later ones
     * unbuilt. Each build replaces the shared vertex buffer, so after success every draw uses the
     * buffer made by Shader1_CreateShadow.
     */
    public boolean initRender() {
        if (!mShader1.initRender()) {
            state = EglRender.EglShaderState.emShaderFailed;
            return false;
        }
        if (!mShader1_Light.initRender()) {
            state = EglRender.EglShaderState.emShaderFailed;
            return false;
        }

        if (!mShader1_Shadow.initRender()) {
            state = EglRender.EglShaderState.emShaderFailed;
            return false;
        }
        if (!mShader1_CreateShadow.initRender()) {
            state = EglRender.EglShaderState.emShaderFailed;
            return false;
        }
        state = EglRender.EglShaderState.emShaderOk;
        sa.glerr("dd0");
        return true;
    }

    /**
     * Deletes all four programs and drops the shared vertex buffer, so initRender must run again
     * before any further draw.
     */
    public void release() {
        mShader1.release();
        mShader1_Light.release();
        mShader1_Shadow.release();
        mShader1_CreateShadow.release();
    }
}

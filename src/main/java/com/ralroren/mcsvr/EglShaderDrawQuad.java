/*
 * Draws a texture region onto an arbitrary four-cornered shape given in canvas pixels. initRender
 * uploads a fixed six-vertex table whose first component is a corner index, then compiles and
 * links the shaders and looks up their locations. drawQuad sends the four corners as a uniform
 * array, and the vertex shader picks each vertex's position by that index. UVs come from a buffer
 * owned by the EglRender, and brightness and blending are delegated to it. initRender must run
 * before drawQuad; release clears the vertex buffer, so drawing after release fails.
 */
package com.ralroren.mcsvr;

import android.graphics.PointF;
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
import static android.opengl.GLES20.glDeleteShader;

public class EglShaderDrawQuad {
    EglRender mRender = null;
    private FloatBuffer vertexBuffer = null; // 顶点缓冲
    private int mProgram;
    private int mPositionHandle;
    private int mUvHandle;
    private int mTexSamplerHandle;
    private int mOutRectHandle; // 输出矩形
    private int mUVRectHandle; // 纹理矩形
    private int mVPosRectHandle; // 顶点位置
    private int mBrightHandle; // 亮度
    private int mAB;
    private float[] vdef = new float[4];

    // x is the index into p[]
    float[] VERTEX = {
            1, 0, 0,
            0, 0, 0,
            3, 0, 0,
            1, 0, 1,
            3, 0, 1,
            2, 0, 1
    };
    private final String fragmentShaderCode =
            "precision mediump float;" +
                    "uniform vec4 vColor;" +
                    "varying vec2 v_texCoord;" +
                    "varying vec4 color1;" +
                    "uniform sampler2D s_texture;" + // 纹理
                    "uniform vec4 bright;" +
                    "void main() {" +
                    "  gl_FragColor = texture2D( s_texture, v_texCoord );" +
                    "  gl_FragColor *= bright;" +
                    "}";
    /**
     * int(x+0.1) keeps the index from truncating one below its value. drawQuad sets outrect to
     * (0,0,1/W,1/H), so a corner at pixel x=250 on a 1000-wide canvas gives clip x 0.25*2-1 =
     * -0.5, and y is flipped the same way.
     */
    private final String VS_Rect =
            "uniform vec4 outrect;" + // 输出矩形
                    "uniform vec4 suv;" + // 纹理矩形
                    "uniform vec2 p[4];" + // pos
                    "attribute vec4 vPosition;" + // 位置
                    "attribute vec2 uv;" +  // UV
                    "varying vec2 v_texCoord;" + // 变换后的UV
                    "void main() {" +
                    "  int idx = int(vPosition.x+0.1);" +
                    "  vec2 t = p[idx].xy;" +
                    "  t.x = (t.x*outrect.z)*2.0-1.0;" + // 矩形变换
                    "  t.y = 1.0-(t.y*outrect.w)*2.0;" + // 矩形变换
                    " gl_Position=vec4(t.x,t.y,0.0,1.0);" +
                    "  v_texCoord = suv.xy+uv*suv.zw;" +/* 矩形变换*/
                    "}";

    public EglShaderDrawQuad(EglRender canvas) {
        mRender = canvas;
    }
    /**
     * glUniform2fv with count 4 reads the first 8 floats, one x,y pair per corner.
     */
    float[] vpos = new float[4*4];

    public void initRender() {
        vertexBuffer = ByteBuffer.allocateDirect(VERTEX.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(VERTEX);
        ((Buffer) vertexBuffer).position(0);
        int fragmentShader = EglRender.loadShader(GL_FRAGMENT_SHADER, fragmentShaderCode);
        int vertexShader = EglRender.loadShader(GL_VERTEX_SHADER, VS_Rect);
        mProgram = GlWrapper.glCreateProgram();
        GlWrapper.glAttachShader(mProgram, vertexShader);
        GlWrapper.glAttachShader(mProgram, fragmentShader);
        GlWrapper.glLinkProgram(mProgram);
        // The linked program keeps the shaders; deleting them here only flags them for removal
        // once the program goes.
        glDeleteShader(vertexShader);
        glDeleteShader(fragmentShader);
        mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
        mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
        mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "s_texture");
        mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
        mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
        mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram, "p");
        mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
        mAB = GlWrapper.glGetUniformLocation(mProgram, "a");
   }

    public void release(){
        vertexBuffer = null;
        GlWrapper.glDeleteProgram(mProgram);
    }

    /**
     * pos must hold at least four corners in canvas pixels. outrc selects the texture region: with
     * width 0 it is taken as fractions, otherwise it is divided by width and height. Example: left
     * 64 and width 128 on a 256-wide texture give 0.25 and 0.5. A null outrc means the whole
     * texture.
     */
    public void drawQuad(int texid,int width,int height,PointF[] pos, RectF outrc,int blend,float bright,TGtColor color) {
        GlWrapper.glUseProgram(mProgram);
        GlWrapper.glEnableVertexAttribArray(mPositionHandle);
        ((Buffer) vertexBuffer).position(0);
        GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GL_FLOAT, false, 12, vertexBuffer);
        ((Buffer) mRender.getUvBuffer()).position(0);
        GlWrapper.glEnableVertexAttribArray(mUvHandle);
        GlWrapper.glVertexAttribPointer(mUvHandle, 2, GL_FLOAT, false, 0, mRender.getUvBuffer());

        vdef[0] = 0;
        vdef[1] = 0;
        vdef[2] = 1.0f/mRender.getCanvasWidth();
        vdef[3] = 1.0f/mRender.getCanvasHeight();
        GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef, 0); // 矩形
        
        
        if (outrc != null) {
            if ( width == 0 ){
                vdef[0] = outrc.left;
                vdef[1] = outrc.top;
                vdef[2] = outrc.width();
                vdef[3] = outrc.height();
            }else{
                vdef[0] = outrc.left/width;
                vdef[1] = outrc.top/height;
                vdef[2] = outrc.width()/width;
                vdef[3] = outrc.height()/height;
            }

        } else {
            vdef[0] = 0;
            vdef[1] = 0;
            vdef[2] = 1;
            vdef[3] = 1;
        }
        GlWrapper.glUniform4fv(mUVRectHandle, 1, vdef, 0); // 矩形
        
        vpos[0] = pos[0].x;
        vpos[1] = pos[0].y;
        vpos[2] = pos[1].x;
        vpos[3] = pos[1].y;
        vpos[4] = pos[2].x;
        vpos[5] = pos[2].y;
        vpos[6] = pos[3].x;
        vpos[7] = pos[3].y;
        GlWrapper.glUniform2fv(mVPosRectHandle, 4, vpos, 0); // 顶点位置
        
        // Set the active texture unit to texture unit 0.
        int set_sampler_to_texture_unit = GL_TEXTURE0;
        GlWrapper.glActiveTexture(set_sampler_to_texture_unit);
        GlWrapper.glBindTexture(GL_TEXTURE_2D, texid);
        GlWrapper.glUniform1i(mTexSamplerHandle, set_sampler_to_texture_unit - GL_TEXTURE0);
        // The render sets the brightness uniform from bright, color and blend. The fragment shader
        // then multiplies the whole texel, alpha included, by it.
        mRender.setBrightHandle(mBrightHandle,bright,color,blend);
        mRender.setBlendMode(blend);
        GlWrapper.glDrawArrays(GL_TRIANGLES, 0,6);
    }

    /**
     * Uses width 0 (outrc in texture fractions), brightness 1 and no colour.
     */
    public void drawQuad(int texid, PointF[] pos, RectF outrc,int blend) {
        drawQuad(texid,0,0,pos,outrc,blend, 1.0f, null);
    }

    /**
     * Same as above but with caller-supplied brightness and colour.
     */
    public void drawQuad(int texid, PointF[] pos, RectF outrc,int blend,float bright,TGtColor color) {
        drawQuad(texid,0,0,pos,outrc,blend, bright, color);
    }

}

/*
 * Draws a textured quad whose four corners are arbitrary pixel points, softening the sampled
 * texture with a 17-tap blur. initRender must run first: it builds the vertex buffer, compiles and
 * links both shaders, caches the attribute and uniform locations, and records success or failure
 * in state. Each drawQuad call then binds the program and uploads the canvas scale, the texture
 * sub-rectangle, the corner points, the blur radius and the brightness, then issues one six-vertex
 * triangle draw. The EglRender passed in supplies shader loading, the shared uv buffer, the canvas
 * size, and brightness and blend state.
 */
package com.ralroren.mcsvr;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class EglShaderDrawQuadBlur {
    EglRender mRender = null;
    private int mProgram;
    private  int mPositionHandle;
    private  int mUvHandle;
    private int mTexSamplerHandle;
    private int mOutRectHandle;
    private int mUVRectHandle;
    private int mVPosRectHandle;
    private  int mBrightHandle;
    private int mAlphaHandle;
    /**
     * Locations of the rx0 and ry0 radius uniforms; drawQuad writes the same radius to both.
     */
    private int mRx;
    private int mRy;

    /**
     * GL reads this as six vertices of three floats each (stride 12 bytes), not as the six-column
     * rows the layout suggests. Only each x matters: the values 1,0,3,1,3,2 are corner indices, so
     * the two triangles are p[1],p[0],p[3] and p[1],p[3],p[2].
     */
    float[] VERTEX = {
            1.0f, 0.0f, 0.0f, 0,0,0,
            3.0f, 0.0f, 0.0f , 1,0,1,
            3.0f, 0.0f, 1.0f, 2,0,1};

    private FloatBuffer vertexBuffer;
    /**
     * Maps corner p[idx], given in canvas pixels, to clip space. outrect.zw hold 1/width and
     * 1/height, so on a 1000-pixel-wide canvas x=250 becomes 0.25*2-1 = -0.5, and y is flipped so
     * that pixel row 0 is the top edge. The +0.1 keeps a float index such as 2.9999 from
     * truncating to 2.
     */
    private final String VS_Rect =
            "uniform vec4 outrect;" +
            "uniform vec4 suv;"+
            "uniform vec2 p[4];"+
            "attribute vec4 vPosition;" +
            "attribute vec2 uv;"+
            "varying vec2 v_texCoord;"+
            "void main() {" +
            "  int idx = int(vPosition.x+0.1);"+
            "  vec2 t = p[idx].xy;"+
            "  t.x = (t.x*outrect.z)*2.0-1.0;" +
            "  t.y = 1.0-(t.y*outrect.w)*2.0;" +
            " gl_Position="+
            "vec4(t.x,t.y,0.0," + "1.0);"+
              // texture coord = offset + uv * scale
            "  v_texCoord = suv.xy+uv*suv.zw;" +
                    "}";

    /**
     * The weights sum to 26: the centre counts 2, each of the eight taps of blur(r) counts 2 (16),
     * and each of the eight taps of blur(r/2) counts 1 (8). Dividing by 26 therefore leaves a
     * flat-coloured area unchanged before bright scales it. The diagonal taps use radius times
     * 0.707, which puts them at about the same distance from the centre as the axis taps.
     */
    private final String fragmentShaderCode =
            "precision mediump float;" +
             "uniform vec4 vColor;" +
            "varying vec2 v_texCoord;"+
             "uniform sampler2D s_texture;"+
            "uniform vec4 bright;" +
                    "uniform float rx0;"+
                    "uniform float ry0;"+
                    "vec4 blur(float rx,float ry) {" +
                    "  vec4 color;" +
                    "  color = texture2D( s_texture, v_texCoord+vec2(-rx,0) );" +
                    "  color += texture2D( s_texture, v_texCoord+vec2( rx,0) );" +
                    "  color += texture2D( s_texture, v_texCoord+vec2( 0,-ry) );" +
                    "  color += texture2D( s_texture, v_texCoord+vec2( 0,ry) );" +
                    "  rx *=0.707;"+
                    "  ry *=0.707;"+
                    "  color += texture2D( s_texture, v_texCoord+vec2(-rx,-ry) );" +
                    "  color += texture2D( s_texture, v_texCoord+vec2( rx,-ry) );" +
                    "  color += texture2D( s_texture, v_texCoord+vec2( -rx,ry) );" +
                    "  color += texture2D( s_texture, v_texCoord+vec2( rx,ry) );" +
                    "return color;" +
                    "}"+
            "void main() {" +
                 "vec4 color0 = texture2D( s_texture, v_texCoord );" +
                        "vec4 color=2.0*color0;" +
                        "color += 2.0*blur(rx0,ry0);"+
                        "color += 1.0*blur(rx0*0.5,ry0*0.5);"+
                        "  color /= 26.0;"+
                        "  gl_FragColor="+
                 " color;" +
                 "  gl_FragColor *= bright;"+
                    "}";
    private float[] vdef = new float[4];
    EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;
    public EglShaderDrawQuadBlur(EglRender render){
        mRender = render;
    }

    /**
     * Packed x,y pairs of the four corners, uploaded as the p[4] array; only the first eight
     * entries are written and sent.
     */
    private float[] vpos = new float[4*4];
    /**
     * Needs a current GL context. Any exception leaves state at emShaderFailed with some handles
     * possibly unset, so state is what tells whether drawQuad can be used.
     */
    public void initRender(){
        try {
            // The vertex buffer.
            ByteBuffer bb = ByteBuffer.allocateDirect(VERTEX.length * 4);
            bb.order(ByteOrder.nativeOrder());
            vertexBuffer = bb.asFloatBuffer().put(VERTEX);
            vertexBuffer.position(0);

            int fragmentShader = mRender.loadShader(GLES20.GL_FRAGMENT_SHADER,
                    fragmentShaderCode);
            int vertexShader = mRender.loadShader(GLES20.GL_VERTEX_SHADER,
                    VS_Rect);

            mProgram = GlWrapper.glCreateProgram();
            GlWrapper.glAttachShader(mProgram, vertexShader);
            GlWrapper.glAttachShader(mProgram, fragmentShader);
            GlWrapper.glLinkProgram(mProgram);
            // Deleting the shaders after linking only flags them; GL keeps them while they are
            // attached to the program, which release frees.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
            mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
            mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram,"s_texture" );
            mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram,"outrect");
            mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram,"suv");
            mVPosRectHandle = GlWrapper.glGetUniformLocation(mProgram,"p");
            mBrightHandle = GlWrapper.glGetUniformLocation(mProgram,"bright");
            mAlphaHandle = GlWrapper.glGetUniformLocation(mProgram,"a");
            mRx = GlWrapper.glGetUniformLocation(mProgram,"rx0");
            mRy = GlWrapper.glGetUniformLocation(mProgram,"ry0");
            state = EglRender.EglShaderState.emShaderOk;
        } catch (Exception e) {
            e.printStackTrace();
            state = EglRender.EglShaderState.emShaderFailed;
        }
    }
    public void release(){
        vertexBuffer = null;
        GlWrapper.glDeleteProgram(mProgram);
    }

    public void drawQuad(int mTexture,int sx,int sy,PointF[] p,RectF suv,
                         int blendMode, float bright, int color,float rx) {

        // Add program to OpenGL environment
        GlWrapper.glUseProgram(mProgram);

        // Prepare the triangle coordinate data
         GlWrapper.glEnableVertexAttribArray(mPositionHandle);
         // Rewound on every call because the buffer's position is the offset GL starts reading
         // from.
         vertexBuffer.position(0);
        GlWrapper.glVertexAttribPointer(mPositionHandle, 3,
                GLES20.GL_FLOAT, false,
                3*4, vertexBuffer);

        mRender.getUvBuffer().position(0);
        GlWrapper.glEnableVertexAttribArray(mUvHandle);
        GlWrapper.glVertexAttribPointer(mUvHandle,
                2, GLES20.GL_FLOAT, false,
                0,  mRender.getUvBuffer());


        // vdef is scratch space for two uniforms. It is uploaded as outrect here and then
        // overwritten with the texture rectangle, so the upload must come first.
        vdef[0]=0;
        vdef[1]=0;
        vdef[2]=1.0f/mRender.getCanvasWidth();
        vdef[3]=1.0f/mRender.getCanvasHeight();
        GlWrapper.glUniform4fv(mOutRectHandle,1, vdef,0);

        // With sx of 0, suv is taken as normalized 0..1 coordinates; otherwise it is in pixels and
        // divided by sx and sy. For example, left 64 and width 128 on a 256-wide texture give 0.25
        // and 0.5. A null suv samples the whole texture.
        if(suv!=null){
            if(sx==0) {
                vdef[0] = suv.left;
                vdef[1] = suv.top;
                vdef[2] = suv.width();
                vdef[3] = suv.height();
            }else {
                vdef[0] = suv.left / sx;
                vdef[1] = suv.top / sy;
                vdef[2] = suv.width() / sx;
                vdef[3] = suv.height() / sy;
            }
        }else {
            vdef[0] = 0;
            vdef[1] = 0;
            vdef[2] = 1;
            vdef[3] = 1;

        }
        GlWrapper.glUniform4fv(mUVRectHandle,1, vdef,0);

        // p must hold at least four corners, in canvas pixels.
        vpos[0]=p[0].x; vpos[1]=p[0].y;
        vpos[2]=p[1].x; vpos[3]=p[1].y;
        vpos[4]=p[2].x; vpos[5]=p[2].y;
        vpos[6]=p[3].x; vpos[7]=p[3].y;
        GlWrapper.glUniform2fv(mVPosRectHandle,4, vpos,0);

        GlWrapper.glActiveTexture(GLES20.GL_TEXTURE0);
        GlWrapper.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        // Set texcs sampler
        GlWrapper.glUniform1i(mTexSamplerHandle, 0);  //0,1,2,....  GL_TEXTURE0 + i
        // In this shader bright is a vec4; mRender decides how bright, color and blendMode fill
        // it.
        mRender.setBrightHandle(mBrightHandle,bright,color,blendMode);

        float d0;
        if(suv==null)
            d0 = 1;
        else
            d0=suv.width();
        if(d0<1.0f)
            d0 = 1.0f/d0;

        if(suv==null)
            d0 = 1;
        else
            d0=suv.height();
        if(d0<1.0f)
            d0 = 1.0f/d0;
            // radius given in pixels is scaled to texture units
            if(rx>=1)
                rx/=1024;
            GlWrapper.glUniform1f(mRx,rx);
            GlWrapper.glUniform1f(mRy,rx);

        mRender.setBlendMode(blendMode);


        // Six vertices: the two triangles laid out in VERTEX.
        GlWrapper.glDrawArrays(GLES20.GL_TRIANGLES, 0, 1*2*3);
    }

    /**
     * Uses sx and sy of 0, so suv must already be normalized, with brightness 1 and color -1.
     */
    public void drawQuad(int mTexture,PointF[] p,RectF suv,
                         int blendMode, float rx){
        drawQuad( mTexture, 0,0, p, suv,
                 blendMode,  1, -1,rx);
    }

    /**
     * Same as above, but the caller supplies brightness and color; suv is still treated as
     * normalized.
     */
    public void drawQuad(int mTexture,PointF[] p,RectF suv,
                         int blendMode, float bright,int color,float rx){
        drawQuad( mTexture, 0,0, p, suv,
                blendMode,bright, color,rx);
    }

}

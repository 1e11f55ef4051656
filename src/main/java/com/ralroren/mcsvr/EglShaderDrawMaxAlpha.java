/*
 * Draws one textured rectangle whose alpha is cut to zero wherever a second mask texture's red
 * channel is below a threshold. The output rectangle is given in canvas pixels and converted to
 * canvas fractions, and the source rectangle is a UV sub-rectangle that defaults to the whole
 * texture. The colour texture goes on unit 0 and the mask on unit 1, and both samplers and all
 * uniforms are set on each call. initRender must come before drawRect, and release deletes the
 * program.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES30;

public class EglShaderDrawMaxAlpha
{
    EglRender mRender = null;
    private int mProgram;
    private int mPositionHandle;
    private int mUvHandle;
    private int mOutRectHandle;
    private int mUVRectHandle;
    private int mTexSamplerHandle;
    private int mBrightHandle;
    private int mTexAlphaHandle;
    private int mMinAlphaHandle;


    /**
     * Unlike the light shader, this draws a single rectangle and takes z and w straight from
     * vPosition. Only x and y are remapped from canvas fractions to clip space.
     */
    private final String VS_Rect =
            "uniform vec4 outrect;"+
            "uniform vec4 suv;"+

            "attribute vec4 vPosition;"+
            "attribute vec2 uv;"+
            "varying vec2 v_texCoord;"+
            "varying vec2 uv0;"+
            "void main() {" +
            "  gl_Position = vPosition;"+
            "  gl_Position.x = (outrect.x + vPosition.x*outrect.z)*2.0-1.0;"+
            "  gl_Position.y = 1.0-(outrect.y + vPosition.y*outrect.w)*2.0;" +
            "  v_texCoord = suv.xy+uv*suv.zw;" +
            "  uv0 = v_texCoord;"+
            "}";

    /**
     * step(minalpha, ca.r) is 1 when the mask red is at least minalpha and 0 otherwise, so each
     * pixel keeps or drops its alpha with no partial fade. The mask is sampled at the same UV as
     * the colour texture.
     */
    private final String fragmentShaderCode =
            "precision highp float;" +
            "uniform vec4 vColor;" +
            "varying vec2 v_texCoord;" +
            "uniform sampler2D s_texture;" +

            "varying vec2 uv0;"+
            "uniform sampler2D s_alpha;"+
            "uniform float minalpha;"+
            "uniform float bright;"+
            "void main() {" +
            "  vec4 color = texture2D( s_texture, v_texCoord );"+
            "  vec4 ca = texture2D( s_alpha, uv0 );"+
            "  color.a *= step(minalpha,ca.r);"+
            "  gl_FragColor = color;"+
            "  gl_FragColor.rgb *= bright;"+
            "}";

    public EglShaderDrawMaxAlpha(EglRender render)
    {
        mRender = render;
    }

    public void initRender()
    {
        // prepare shaders and OpenGL program
        int vertexShader = EglRender.loadShader(
                GLES30.GL_FRAGMENT_SHADER, fragmentShaderCode);
        int fragmentShader = EglRender.loadShader(
                GLES30.GL_VERTEX_SHADER, VS_Rect);

        mProgram        = GlWrapper.glCreateProgram();             // create empty OpenGL Program
        GlWrapper.glAttachShader(mProgram, fragmentShader);   // add the vertex shader to program
        GlWrapper.glAttachShader(mProgram, vertexShader); // add the fragment shader to program
        GlWrapper.glLinkProgram(mProgram);                  // creates OpenGL program executables

        mPositionHandle     = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
        mUvHandle           = GlWrapper.glGetAttribLocation(mProgram, "uv");

        mTexSamplerHandle   = GlWrapper.glGetUniformLocation(mProgram,"s_texture");
        mOutRectHandle      = GlWrapper.glGetUniformLocation(mProgram,"outrect");
        mUVRectHandle       = GlWrapper.glGetUniformLocation(mProgram,"suv");
        mTexAlphaHandle     = GlWrapper.glGetUniformLocation(mProgram,"s_alpha");
        mMinAlphaHandle     = GlWrapper.glGetUniformLocation(mProgram,"minalpha");
        mBrightHandle       = GlWrapper.glGetUniformLocation(mProgram,"bright");
    }

    public void release()
    {
        GlWrapper.glDeleteProgram(mProgram);
    }

    /**
     * outRect is in canvas pixels, inRect in texture coordinates, and minAlpha in the 0..1 range
     * of the mask's red channel.
     */
    public void drawRect(int texture, RectF outRect, RectF inRect, int blendMode,
                         int alphaTex, float minAlpha )
    {
        GlWrapper.glUseProgram(mProgram);

        // Enable a handle to the triangle vertices
        GlWrapper.glEnableVertexAttribArray(mPositionHandle);
        // Prepare the triangle coordinate data
        GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(),
                GLES30.GL_FLOAT, false,
                mRender.getVertexStride(), mRender.getVertexBuffer());

        GlWrapper.glEnableVertexAttribArray(mUvHandle);
        GlWrapper.glVertexAttribPointer(mUvHandle, 2,
                GLES30.GL_FLOAT, false,
                0, mRender.getUvBuffer());

        // A null outRect covers the whole canvas. This allocates a new RectF per call, while a
        // null inRect reuses the shared uv11.
        if ( outRect == null )
            outRect = new RectF(0,0,mRender.getCanvasWidth(),mRender.getCanvasHeight());
        if ( inRect == null )
            inRect = uv11;

        // Converts pixels to canvas fractions. On a 1000x500 canvas, outRect (100,50,600,300)
        // becomes 0.1, 0.1, 0.5, 0.5.
        vdef[0] = outRect.left/mRender.getCanvasWidth();
        vdef[1] = outRect.top/mRender.getCanvasHeight();
        vdef[2] = outRect.width() /mRender.getCanvasWidth();
        vdef[3] = outRect.height()/mRender.getCanvasHeight();
        GlWrapper.glUniform4fv(mOutRectHandle, 1, vdef, 0);

        vdef[0] = inRect.left;
        vdef[1] = inRect.top;
        vdef[2] = inRect.width();
        vdef[3] = inRect.height();
        GlWrapper.glUniform4fv(mUVRectHandle, 1, vdef, 0);

        GlWrapper.glActiveTexture(GLES30.GL_TEXTURE0);
        GlWrapper.glBindTexture(GLES30.GL_TEXTURE_2D,texture);
        GlWrapper.glUniform1i(mTexSamplerHandle, 0);

        // With no mask texture the threshold becomes 0.0, so every sampled red passes and alpha
        // is kept.
        if ( alphaTex == 0 )
            minAlpha = 0.0f;

        // This leaves unit 1 as the active texture unit after the call.
        GlWrapper.glActiveTexture(GLES30.GL_TEXTURE1);
        GlWrapper.glBindTexture(GLES30.GL_TEXTURE_2D,alphaTex);
        GlWrapper.glUniform1i(mTexAlphaHandle, 1);
        GlWrapper.glUniform1f( mMinAlphaHandle, minAlpha);

        GlWrapper.glUniform1f( mBrightHandle, g.getBright());

        mRender.setBlendMode(blendMode);
        // Six vertices from the shared buffer make the one quad as two triangles.
        GlWrapper.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6);
    }
    private float[] vdef = new float[4];
    /**
     * Shared full-texture UV rectangle used as the default source; mutating it would change the
     * default for every later drawRect call.
     */
    static RectF uv11 = new RectF(0,0,1,1);
}

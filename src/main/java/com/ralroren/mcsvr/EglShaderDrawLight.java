/*
 * Draws a soft glow for one or more rectangles of a texture, filled with a single colour. The
 * vertex shader places each quad by the rectangle index stored in its vertex z, and the fragment
 * shader turns the texture's alpha around each pixel into a blurred alpha that scales the colour.
 * initRender must run on the GL thread before drawLight, and release frees the program. drawLight
 * gets the shared quad vertices, UV buffer, rectangle lists and blend state from EglRender, so it
 * relies on refreshOutRectList having filled both lists for the same count it returns.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES30;

public class EglShaderDrawLight
{
    /**
     * Owner of the shared quad geometry, rectangle lists, canvas size and blend state; it must be
     * set before drawLight.
     */
    EglRender mRender = null;
    private int mProgram;
    private int mPositionHandle;
    private int mUvHandle;
    private int mOutRectHandle;
    private int mUVRectHandle;
    private int mTexSamplerHandle;
    private int mBrightHandle;
    /**
     * Uniform locations for the horizontal and vertical sampling radius, in texture coordinates.
     */
    private int mRx,mRy;
    private int mColorLight;

    /**
     * Each outrect entry is x, y, width, height as fractions of the canvas and is mapped to clip
     * space with y flipped. For example x 0.25, width 0.5 and vPosition.x 1 give (0.25+0.5)*2-1 =
     * 0.5. Each suv entry maps the unit uv into that quad's texture sub-rectangle. At most 16
     * rectangles fit per draw.
     */
    private final String VS_Rect =
            "uniform vec4 outrect[16];" +
            "uniform vec4 suv[16];" +

            "attribute vec4 vPosition;"+
            "attribute vec2 uv;"+
            "varying vec2 v_texCoord;"+
            "void main() {" +
            "  int idx = int(vPosition.z);"+
            "  vec4 rt = outrect[idx];"+
            "  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;"+
            "  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;"+
            "  gl_Position=vec4(x,y,0.0,1.0);"+
            "  vec4 uv2 = suv[idx];"+
            "  v_texCoord = uv2.xy + uv*uv2.zw;" +
            "}";

    /**
     * The centre sample plus 8 taps at full radius weighted 0.2 and 8 at half radius weighted 0.4,
     * with diagonals scaled by 0.707 to stay near the circle. Only the summed alpha is kept: where
     * every tap is opaque, alpha is 1 + 1.6 + 3.2 = 5.8, so the colour is multiplied by 5.8 before
     * the bright factor.
     */
    private final String fragmentShaderCode =
            "precision mediump float;" +
            "uniform vec4 vColor;" +
            "varying vec2 v_texCoord;" +
            "uniform sampler2D s_texture;" +
            "uniform float bright;"+
            "uniform float rx0;"+
            "uniform float ry0;"+
            "void main() {" +
            " float rx=rx0; float ry=ry0;"+
            "  vec4 color1;"+
            "  vec4 color0 = texture2D( s_texture, v_texCoord );"+
            "  vec4 color = color0;"+

            "  color1 = texture2D( s_texture, v_texCoord+vec2(-rx,0) );"+
            "  color1 += texture2D( s_texture, v_texCoord+vec2( rx,0) );"+
            "  color1 += texture2D( s_texture, v_texCoord+vec2( 0,-ry) );"+
            "  color1 += texture2D( s_texture, v_texCoord+vec2( 0,ry) );"+
            "  rx *=0.707;  ry *=0.707;"+
            "  color1 += texture2D( s_texture, v_texCoord+vec2(-rx,-ry) );"+
            "  color1 += texture2D( s_texture, v_texCoord+vec2( rx,-ry) );"+
            "  color1 += texture2D( s_texture, v_texCoord+vec2( -rx,ry) );"+
            "  color1 += texture2D( s_texture, v_texCoord+vec2( rx,ry) );"+
            "  color += color1*0.2;"+

            "  rx = rx0*0.5;  ry = ry0*0.5;"+
            "  color1 = texture2D( s_texture, v_texCoord+vec2(-rx,0) );"+
            "  color1 += texture2D( s_texture, v_texCoord+vec2( rx,0) );"+
            "  color1 += texture2D( s_texture, v_texCoord+vec2( 0,-ry) );"+
            "  color1 += texture2D( s_texture, v_texCoord+vec2( 0,ry) );"+
            "  rx *=0.707;  ry *=0.707;"+
            "  color1 += texture2D( s_texture, v_texCoord+vec2(-rx,-ry) );"+
            "  color1 += texture2D( s_texture, v_texCoord+vec2( rx,-ry) );"+
            "  color1 += texture2D( s_texture, v_texCoord+vec2( -rx,ry) );"+
            "  color1 += texture2D( s_texture, v_texCoord+vec2( rx,ry) );"+
            "  color += color1*0.4;"+

            "  color = color.a*vColor;"+
            "  gl_FragColor= color;"+
            "  gl_FragColor.rgb *= bright;"+
            "}";

    public EglShaderDrawLight(EglRender render)
    {
        mRender = render;
    }

    public void initRender()
    {
        // prepare shaders and OpenGL program
        int vertexShader = EglRender.loadShader(
                GLES30.GL_FRAGMENT_SHADER, fragmentShaderCode);
        // The locals are named the other way round from their shader types, but both shaders are
        // attached, so the linked program gets one of each.
        int fragmentShader = EglRender.loadShader(
                GLES30.GL_VERTEX_SHADER, VS_Rect);

        mProgram = GlWrapper.glCreateProgram();             // create empty OpenGL Program
        GlWrapper.glAttachShader(mProgram, fragmentShader);   // add the vertex shader to program
        GlWrapper.glAttachShader(mProgram, vertexShader); // add the fragment shader to program
        GlWrapper.glLinkProgram(mProgram);                  // creates OpenGL program executables

        // get handle to the vertex shader's vPosition member
        mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
        mUvHandle       = GlWrapper.glGetAttribLocation(mProgram, "uv");

        mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram,"s_texture");
        mOutRectHandle    = GlWrapper.glGetUniformLocation(mProgram,"outrect");
        mUVRectHandle     = GlWrapper.glGetUniformLocation(mProgram,"suv");
        mBrightHandle     = GlWrapper.glGetUniformLocation(mProgram,"bright");
        mRx               = GlWrapper.glGetUniformLocation(mProgram,"rx0");
        mRy               = GlWrapper.glGetUniformLocation(mProgram,"ry0");
        mColorLight       = GlWrapper.glGetUniformLocation(mProgram,"vColor");
    }

    public void release()
    {
        GlWrapper.glDeleteProgram(mProgram);
    }

    /**
     * Draws the cnt quads from refreshOutRectList as two triangles each and returns without
     * drawing when it yields none. density is the glow radius in canvas units, and color is a
     * packed colour unpacked by EglRender.getColor4.
     */
    public void drawLight(int texture, RectF outRect, RectF inRect, int blendMode, float density, int color)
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

        // A null outRect means the full canvas rectangle from the renderer is used for the radius.
        RectF fullRect = outRect == null ? mRender.getFullRect() : outRect;
        float rx,ry;
        // The radius in canvas units becomes a texture-coordinate offset by dividing by the output
        // size and scaling by the source width. Density 4 over an 800-wide rect with a 0.5-wide
        // inRect gives 4/800*0.5 = 0.0025. A null inRect counts as size 1.
        rx = density/fullRect.width()*(inRect == null ? 1.0f : inRect.width());
        ry = density/fullRect.height()*(inRect != null ? inRect.height() : 1.0f);

        // The uniform arrays are uploaded only for the first cnt entries, which matches the
        // indices the vertex z values select.
        int cnt = mRender.refreshOutRectList(outRect, inRect);
        if ( cnt == 0 )
            return;
        float[] rect = mRender.getOutRectlist();
        GlWrapper.glUniform4fv(mOutRectHandle, cnt, rect, 0);
        GlWrapper.glUniform4fv(mUVRectHandle, cnt, mRender.getOutUVList(), 0);

        GlWrapper.glActiveTexture(GLES30.GL_TEXTURE0);
        GlWrapper.glBindTexture(GLES30.GL_TEXTURE_2D,texture);
        GlWrapper.glUniform1i(mTexSamplerHandle, 0);

        GlWrapper.glUniform1f( mBrightHandle, g.getBright());
        GlWrapper.glUniform1f( mRx, rx);
        GlWrapper.glUniform1f( mRy, ry);

        EglRender.getColor4(color,vdef);
        // For blend modes 1 and 2 the colour is premultiplied by its alpha. For example red 1.0 at
        // alpha 0.5 becomes 0.5, 0, 0, 0.5.
        if ( blendMode == 1 || blendMode == 2 )
        {
            vdef[0] *= vdef[3];
            vdef[1] *= vdef[3];
            vdef[2] *= vdef[3];
        }
        GlWrapper.glUniform4fv(mColorLight, 1, vdef, 0);
        mRender.setBlendMode(blendMode);
        GlWrapper.glDrawArrays(GLES30.GL_TRIANGLES, 0, cnt * 6);
    }
    /**
     * Scratch array reused for the colour on every call, so drawLight allocates nothing per frame
     * and is not reentrant.
     */
    private float[] vdef = new float[4];
}

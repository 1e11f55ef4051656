/*
 * Draws batches of independent coloured line segments with a given width, in canvas pixel
 * coordinates. initRender allocates a fixed 256-segment vertex buffer, builds the program and
 * records success or failure in state. Each drawline call copies point pairs into that buffer,
 * picks an opaque or translucent blend mode from the colour's alpha and issues one GL_LINES draw.
 * release deletes the program.
 */
package com.ralroren.mcsvr;

import android.graphics.PointF;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class EglShaderDrawLine
{
    EglRender mRender = null;
    /**
     * Becomes emShaderOk only after every initRender step succeeds, and emShaderFailed if any of
     * them throws.
     */
    EglRender.EglShaderState state = EglRender.EglShaderState.emShaderNull;

    private int mProgram;
    private int mPositionHandle;

    public int handle_fkscreen;
    private int mHandle3_color;
    private int mBrightHandle;

    /**
     * fkscreen holds the reciprocals of the canvas size, so a pixel position maps to 0..1 and then
     * to clip space with y flipped. On a 1000-wide canvas, x 250 gives 0.25*2-1 = -0.5.
     */
    private final String vertexShaderCode = 
            "attribute vec4 vPosition;" +
            "uniform vec2 fkscreen;" +
            "void main() {" +
            "  float x = vPosition.x*fkscreen.x*2.0-1.0;" +
            "  float y = 1.0- vPosition.y*fkscreen.y*2.0;" +
            "  gl_Position=vec4(x,y,0.0,1.0);" +
            "}";

    private final String PS_Color =
            "precision mediump float;"+
            "uniform vec4 vColor;"+
            "uniform sampler2D s_texture;"+
            "uniform float bright;"+
            "void main() {" +
            "  gl_FragColor = vColor;"+
            "  gl_FragColor.rgb *= bright;"+
            "}";

    private FloatBuffer vertexBuffer;
    private float[] vtxbuf;
    /**
     * Segment capacity; with 2 vertices of 3 floats each, the buffers hold 1536 floats, 6144
     * bytes.
     */
    private int maxcount = 256;

    public EglShaderDrawLine(EglRender render)
    {
        mRender = render;
    }

    public void release()
    {
        GlWrapper.glDeleteProgram(mProgram);
    }

    public void initRender()
    {
        try {
            vtxbuf = new float[maxcount * 3 * 2];
            vertexBuffer =
                    ByteBuffer.allocateDirect(vtxbuf.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

            int vertexShader = EglRender.loadShader(
                    GLES30.GL_FRAGMENT_SHADER, PS_Color);
            int fragmentShader = EglRender.loadShader(
                    GLES30.GL_VERTEX_SHADER, vertexShaderCode);

            mProgram      = GlWrapper.glCreateProgram();
            GlWrapper.glAttachShader(mProgram, fragmentShader);
            GlWrapper.glAttachShader(mProgram, vertexShader);
            GlWrapper.glLinkProgram(mProgram);
            // The linked program keeps the shaders it needs, so the shader objects can be flagged
            // for deletion right away.
            GLES30.glDeleteShader(vertexShader);
            GLES30.glDeleteShader(fragmentShader);

            mPositionHandle       = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
            handle_fkscreen = GlWrapper.glGetUniformLocation(mProgram, "fkscreen");
            mHandle3_color  = GlWrapper.glGetUniformLocation(mProgram,"vColor");
            mBrightHandle   = GlWrapper.glGetUniformLocation(mProgram,"bright");

            state = EglRender.EglShaderState.emShaderOk;
        } catch (Exception e) {
            state = EglRender.EglShaderState.emShaderFailed;
            e.printStackTrace();
        }
    }

    /**
     * pts holds count pairs: point 2i is the start of segment i and point 2i+1 is its end.
     */
    void drawline(PointF[] pts, int count, int color, float fw)
    {
        GlWrapper.glUseProgram(mProgram);

        // The length check uses the requested count before clamping, so an array shorter than
        // 2*count points draws nothing even if the clamped count would fit.
        if ( pts.length < count*2 )
            return;
        if ( count > maxcount )
            count = maxcount;

        for ( int i=0; i<count; i++)
        {
            // Only x and y are written; the z slots of the array are never set, so they stay 0
            // from allocation.
            vtxbuf[i*6+0]=pts[i*2+0].x;
            vtxbuf[i*6+1]=pts[i*2+0].y;
            vtxbuf[i*6+3]=pts[i*2+1].x;
            vtxbuf[i*6+4]=pts[i*2+1].y;
        }
        int vertexCount = count*2;
        vertexBuffer.position(0);
        vertexBuffer.put(vtxbuf,0,vertexCount*3);
        vertexBuffer.position(0);

        GlWrapper.glEnableVertexAttribArray(mPositionHandle);
        GlWrapper.glVertexAttribPointer(mPositionHandle, 3, GLES30.GL_FLOAT, false,
                12, vertexBuffer);

        // Set color for drawing the lines

        EglRender.getColor4(color, vdef);
        // A fully transparent colour draws nothing, though the program and vertex attribute are
        // already bound.
        if ( vdef[3] == 0 )
            return;
        if ( vdef[3] < 1 )
            mRender.setBlendMode(3);
        else
            mRender.setBlendMode(0);

        GlWrapper.glUniform4fv(mHandle3_color, 1, vdef, 0);
        vdef[0] = 1.0f/mRender.getCanvasWidth();
        vdef[1] = 1.0f/mRender.getCanvasHeight();
        GlWrapper.glUniform2f(handle_fkscreen, vdef[0],vdef[1]);
        GlWrapper.glUniform1f(mBrightHandle,g.getBright());
        GlWrapper.glLineWidth(fw);

        // Draw the lines
        GlWrapper.glDrawArrays(GLES30.GL_LINES, 0, vertexCount);
        // The line width is set back to 1 so later line draws do not inherit fw.
        GlWrapper.glLineWidth(1.0f);
    }

    float[] vdef = new float[4];
}

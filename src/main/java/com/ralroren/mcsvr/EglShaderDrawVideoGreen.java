/*
 * Draws an external video texture with a key colour made transparent, choosing one of two inner
 * programs by keycolor_id. With id 0, Shader1 samples a background colour from the frame itself
 * and fades pixels close to it. With any other id, Shader2 looks up a key colour and fades pixels
 * whose colour points the same way in RGB space. Both programs share the per-rectangle vertex
 * shader and take their geometry from mRender. Both write the outer state field; initRender builds
 * both and release deletes both.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES31;

public class EglShaderDrawVideoGreen {

    /**
     * Supplies the shared vertex and UV buffers, rectangle lists, canvas size, blend state and the
     * mIsVideoBlendAdd flag.
     */
    EglRender mRender=null;
    /**
     * Each inner shader holds its own program and locations; they are built and released together.
     */
    Shader1 mShader1=new Shader1();
    Shader2 mShader2=new Shader2();

    /**
     * Holds the result of the inner initRender that ran last. A Shader1 failure stops before
     * Shader2 runs, and a Shader2 failure overwrites Shader1's Ok.
     */
    EglRender.EglShaderState state=EglRender.EglShaderState.emShaderNull;

    public EglShaderDrawVideoGreen(EglRender p){ mRender=p; }
    public boolean initRender() {
        // Short-circuits: if Shader1 fails, Shader2 is never compiled and false is returned.
        if (!mShader1.initRender()) return false;
        if (!mShader2.initRender()) return false;
        return true;
    }

    /**
     * Deletes both inner programs; the same GL context must be current.
     */
    void release(){
        mShader1.release();
        mShader2.release();
    }

    public void drawVideoTex(int videoTexture, RectF outrect, RectF outuv, int brightcol,int keycolor_id) {
        // Zero means no explicit key: Shader1 derives the background from the frame. Any other
        // value goes to Shader2 as a colour id.
        if ( keycolor_id==0) {
            mShader1.drawVideoTex(videoTexture, outrect, outuv, brightcol);
        }
        else {
            mShader2.drawVideoTex(videoTexture, outrect, outuv, brightcol,keycolor_id);
        }
    }
    // 无 keycolor：以画面左上角的颜色作为背景色抠像
    class Shader1{

        private int mProgram;
        private int mBrightHandle;
        private int mUVmode1Handle;
        private int mUVmode2Handle;
        private int mPositionHandle;
        private int mUvHandle;
        private int mOutRectHandle;
        private int mUVRectHandle;
        private int mTexSamplerHandle;

        /**
         * vPosition.z indexes outrect and suv (16 entries each). Each entry is an offset plus a
         * scale in 0..1 units; positions map to clip space with y flipped.
         */
        private final String vertexShaderCode =
                "uniform vec4 outrect[16];" +
                        "uniform vec4 suv[16];" +
                        "attribute vec4 vPosition;" +
                        "attribute vec2 uv;" +
                        "varying vec2 v_texCoord;" +
                        "void main() {" +
                        "  int idx = int(vPosition.z);" +
                        "  vec4 rt = outrect[idx];" +
                        "  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;" +
                        "  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;" +
                        "  gl_Position=vec4(x,y,0.0,1.0);" +
                        "  vec4 uv2 = suv[idx];" +
                        "  v_texCoord = uv2.xy + uv*uv2.zw;" +
                        "}";
        /**
         * backcolor is read at the fixed whole-texture coordinate (0.01,0.01), not offset by suv,
         * so a cropped draw still keys on that spot. The pixel and three neighbours 0.003 away
         * (left, right, and at uv.y-0.003) are each measured by squared RGB distance from it. The
         * smallest distance times 2.5 becomes alpha, so a pixel stays opaque only if all four
         * differ from the background, which thins edges. A difference of (0.2,0.2,0) gives 0.08
         * and alpha 0.2; a distance of 0.4 or more reaches 1.
         */
        private String PS_VideoShader=
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "varying vec2 v_texCoord;\n" +
                        "uniform samplerExternalOES svideotex;\n" +
                        "uniform vec4 bright;" +
                        "void main() {\n" +
                        "    vec2 uv = v_texCoord;" +
                        "    vec3 color = texture2D(svideotex, uv).rgb;\n" +
                        "   float dr=0.003;" +
                        "   vec3 backcolor = texture2D(svideotex,vec2(0.01,0.01)).rgb;" +

                        "   vec3 color1 = texture2D(svideotex,vec2(uv.x-dr,uv.y)).rgb;" +
                        "   vec3 color2 = texture2D(svideotex,vec2(uv.x+dr,uv.y)).rgb;" +
                        "   vec3 color3 = texture2D(svideotex,vec2(uv.x,uv.y-dr)).rgb;" +
                        "   vec3 d = (color-backcolor);" +
                        "   float f=dot(d,d);" +

                        "   vec3 d1 = (color1-backcolor);" +
                        "   float f1=dot(d1,d1);" +
                        "   vec3 d2 = (color2-backcolor);" +
                        "   float f2=dot(d2,d2);" +
                        "   vec3 d3 = (color3-backcolor);" +
                        "   float f3=dot(d3,d3);" +

                        "   float a= min(f1,f2);" +
                        "   a=min(f3,a);" +
                        "   a = min(f,a);" +
                        "   a *=2.5;" +


                        "   gl_FragColor = vec4(color,a);\n" +
                        "  gl_FragColor *= bright;" +
                        "}";
        private float[] vdef=new float[4];

        public boolean initRender() {
            // An exception while compiling, linking or looking up locations is printed, sets the
            // outer state to failed and returns false.
            try {
                int vertexShader = EglRender.loadShader(GLES31.GL_VERTEX_SHADER, vertexShaderCode);
                int fragmentShader = EglRender.loadShader(GLES31.GL_FRAGMENT_SHADER, PS_VideoShader);
                mProgram = GlWrapper.glCreateProgram();
                GlWrapper.glAttachShader(mProgram, vertexShader);
                GlWrapper.glAttachShader(mProgram, fragmentShader);
                GlWrapper.glLinkProgram(mProgram);
                mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
                mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
                mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
                mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
                mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "svideotex");
                mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
                // Writes the outer class's state, which Shader2 also writes.
                state= EglRender.EglShaderState.emShaderOk;
                return true;
            }catch (Exception e){
                e.printStackTrace();
                state= EglRender.EglShaderState.emShaderFailed;
                return false;
            }
        }

        public void release(){
            GlWrapper.glDeleteProgram(mProgram);
        }

        public void drawVideoTex(int videoTexture, RectF outrect, RectF outuv, int brightcol) {
            // Binds the program, the shared position and UV attributes and the rectangle uniforms,
            // in the same order as the other video drawers.
            GlWrapper.glUseProgram(mProgram);
            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(), GLES31.GL_FLOAT, false,	mRender.getVertexStride(), mRender.getVertexBuffer());
            GlWrapper.glEnableVertexAttribArray(mUvHandle);
            GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES31.GL_FLOAT, false, 0, mRender.getUvBuffer());

            // A null outrect means the whole canvas as sized by mRender.
            if (outrect==null) outrect = new RectF(0,0,mRender.getCanvasWidth(),mRender.getCanvasHeight());
            int rectNum = mRender.refreshOutRectList(outrect,outuv);
            // No rectangle entries means nothing is drawn; the program stays bound.
            if (rectNum==0) return;
            GlWrapper.glUniform4fv(mOutRectHandle, rectNum,mRender.getOutRectlist(),0);
            float[] wleft = mRender.getOutUVList();
            GlWrapper.glUniform4fv(mUVRectHandle, rectNum,wleft,0);
            // The video goes on unit 0 as an external texture, matching the sampler value 0.
            GlWrapper.glActiveTexture(GLES31.GL_TEXTURE0+0);
            GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);

            {
                // Mode 3 by default, or 2 when mRender.mIsVideoBlendAdd is set. The chosen value
                // goes to both setBrightHandle and setBlendMode.
                int video_mode = 3;
                if (mRender.mIsVideoBlendAdd) video_mode = 2;
                g.getPlayer().getMcvRender().setBrightHandle(mBrightHandle,1f,brightcol,video_mode);
                mRender.setBlendMode(video_mode);
                // Six vertices, that is two triangles, per rectangle.
                GlWrapper.glDrawArrays(GLES31.GL_TRIANGLES,0,rectNum*6);
            }
        }
    }


    // 按指定的 keycolor 颜色抠像
    class Shader2{

        private int mProgram;
        private int mBrightHandle;
        private int mPositionHandle;
        private int mUvHandle;
        private int mOutRectHandle;
        private int mUVRectHandle;
        private int mTexSamplerHandle;
        /**
         * Location of the keycolor uniform, set in initRender and filled in each draw.
         */
        private int handle_keycolor;

        private final String vertexShaderCode =
                "uniform vec4 outrect[16];" +
                        "uniform vec4 suv[16];" +
                        "attribute vec4 vPosition;" +
                        "attribute vec2 uv;" +
                        "varying vec2 v_texCoord;" +
                        "void main() {" +
                        "  int idx = int(vPosition.z);" +
                        "  vec4 rt = outrect[idx];" +
                        "  float x = (rt.x + vPosition.x*rt.z)*2.0-1.0;" +
                        "  float y = 1.0-(rt.y + vPosition.y*rt.w)*2.0;" +
                        "  gl_Position=vec4(x,y,0.0,1.0);" +
                        "  vec4 uv2 = suv[idx];" +
                        "  v_texCoord = uv2.xy + uv*uv2.zw;" +
                        "}";
        /**
         * keycolor arrives with its rgb scaled to length 1, so fd/clen is the cosine of the angle
         * between pixel and key, whatever the brightness. The 0.0001 stops a black pixel from
         * dividing by zero; such a pixel gets a=1 and stays opaque. Then a =
         * clamp(1-cos-0.03,0,1)*5: a pixel along the key gives 0, cos 0.9 gives 0.07*5=0.35, and
         * cos 0.77 or less reaches 1.
         */
        private String PS_VideoShader=
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "varying vec2 v_texCoord;\n" +
                        "uniform samplerExternalOES svideotex;\n" +
                        "uniform vec4 bright;" +
                        "uniform vec4 keycolor;" +
                        "void main() {\n" +
                        "    vec2 uv = v_texCoord;" +
                        "    vec3 color = texture2D(svideotex, uv).rgb;\n" +

                        "float fd = dot(color,keycolor.rgb);" +
                        "float clen = length(color.rgb)+0.0001;" +
                        "float a = 1.0 - fd/clen;" +
                        "  a  = clamp(a-0.03,0.0,1.0)*5.0;" +
                        "   gl_FragColor = vec4(color,a);" +
                        "  gl_FragColor *= bright;" +
                        "}";
        /**
         * Used only to measure the length of the key colour's rgb.
         */
        TGtPos keyColor=new TGtPos();
        public boolean initRender() {
            try {
                int vertexShader = EglRender.loadShader(GLES31.GL_VERTEX_SHADER, vertexShaderCode);
                int fragmentShader = EglRender.loadShader(GLES31.GL_FRAGMENT_SHADER, PS_VideoShader);
                mProgram = GlWrapper.glCreateProgram();
                GlWrapper.glAttachShader(mProgram, vertexShader);
                GlWrapper.glAttachShader(mProgram, fragmentShader);
                GlWrapper.glLinkProgram(mProgram);
                mPositionHandle = GlWrapper.glGetAttribLocation(mProgram, "vPosition");
                mUvHandle = GlWrapper.glGetAttribLocation(mProgram, "uv");
                mOutRectHandle = GlWrapper.glGetUniformLocation(mProgram, "outrect");
                mUVRectHandle = GlWrapper.glGetUniformLocation(mProgram, "suv");
                mTexSamplerHandle = GlWrapper.glGetUniformLocation(mProgram, "svideotex");
                mBrightHandle = GlWrapper.glGetUniformLocation(mProgram, "bright");
                handle_keycolor = GlWrapper.glGetUniformLocation(mProgram, "keycolor");
                state= EglRender.EglShaderState.emShaderOk;
                return true;
            }catch (Exception e){
                e.printStackTrace();
                state= EglRender.EglShaderState.emShaderFailed;
                return false;
            }
        }

        public void release(){
            GlWrapper.glDeleteProgram(mProgram);
        }
        /**
         * Filled by getColor4 on each draw, normalised, then uploaded as keycolor.
         */
        private float[] vdef=new float[4];

        public void drawVideoTex(int videoTexture, RectF outrect, RectF outuv, int brightcol, int keyColorID) {
            GlWrapper.glUseProgram(mProgram);
            GlWrapper.glEnableVertexAttribArray(mPositionHandle);
            GlWrapper.glVertexAttribPointer(mPositionHandle, mRender.getVertexSize(), GLES31.GL_FLOAT, false,	mRender.getVertexStride(), mRender.getVertexBuffer());
            GlWrapper.glEnableVertexAttribArray(mUvHandle);
            GlWrapper.glVertexAttribPointer(mUvHandle, 2, GLES31.GL_FLOAT, false, 0, mRender.getUvBuffer());

            if (outrect==null) outrect = new RectF(0,0,mRender.getCanvasWidth(),mRender.getCanvasHeight());
            int rectNum = mRender.refreshOutRectList(outrect,outuv);
            if (rectNum==0) return;
            GlWrapper.glUniform4fv(mOutRectHandle, rectNum,mRender.getOutRectlist(),0);
            float[] wleft = mRender.getOutUVList();
            GlWrapper.glUniform4fv(mUVRectHandle, rectNum,wleft,0);
            GlWrapper.glActiveTexture(GLES31.GL_TEXTURE0+0);
            GlWrapper.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture);
            GlWrapper.glUniform1i(mTexSamplerHandle, 0);

            {
                // Fills vdef from the colour id; only the first three entries are treated as rgb.
                EglRender.getColor4(keyColorID, vdef);
                keyColor.set(vdef[0],vdef[1],vdef[2]);
                // A key shorter than 0.3 returns before drawing, after the program and texture are
                // already bound.
                float len=keyColor.length();
                // 颜色过暗时不绘制
                if (len<0.3f) return;
                // len is at least 0.3 here. Dividing rgb by it gives a unit vector, for example
                // (0,0.5,0) becomes (0,1,0). vdef[3] is left as is, and the shader ignores it.
                vdef[0]/=len;
                vdef[1]/=len;
                vdef[2]/=len;
                // One vec4 is uploaded; the shader uses only its rgb.
                GlWrapper.glUniform4fv(handle_keycolor,1,vdef,0);
                // Mode 3 by default, or 2 for additive video blending; both calls below take the
                // same value.
                int video_mode = 3;
                if (mRender.mIsVideoBlendAdd) video_mode = 2;
                g.getPlayer().getMcvRender().setBrightHandle(mBrightHandle,1f,brightcol,video_mode);
                mRender.setBlendMode(video_mode);
                // Six vertices per rectangle, from the start of the shared buffer.
                GlWrapper.glDrawArrays(GLES31.GL_TRIANGLES,0,rectNum*6);
            }
        }
    }

}

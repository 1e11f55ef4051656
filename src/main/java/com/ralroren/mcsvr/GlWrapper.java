/*
 * Gives the render code static GLES entry points: apart from init, release and getTexSizeOES, each
 * method passes its arguments unchanged to the GLES20 call of the same name and returns that
 * call's result. The only state is mGLVer, which init sets from the context's version and release
 * clears. getTexSizeOES reads mGLVer to decide whether the GLES 3.1 level-parameter query may be
 * issued. All calls act on the GL context current on the calling thread, so they belong on the
 * thread that owns it.
 */
package com.ralroren.mcsvr;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES31;

import java.nio.Buffer;

// One static facade over the GLES calls of the render code; init/release follow the EGL context of EglHelper
public class GlWrapper {

	// GL version the context was made for: 20, 30 or 31 (EglHelper.mGLVer); 0 without a context
	static int mGLVer = 0;

	/**
	 * Only records the version and issues no GL call; any value below 31 turns the texture-size
	 * query off.
	 */
	public static void init(int glVer) {
		mGLVer = glVer;
	}

	/**
	 * Going back to 0 makes getTexSizeOES answer false without touching GL once the context is
	 * gone.
	 */
	public static void release() {
		mGLVer = 0;
	}

	// Width and height of an external (OES) texture, read through GLES 3.1; false below 3.1 or when unknown
	public static boolean getTexSizeOES(int texId, int[] out2) {
		// With a 3.0 context (30) the method returns false at once, and out2 keeps whatever the
		// caller put there.
		if (mGLVer < 31)
			return false;
		// The level parameters are read from the texture bound to the OES target, so the bind must
		// come first. It stays bound afterwards, so code relying on an earlier OES binding has to
		// rebind.
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
		// Width goes to out2[0] and height to out2[1], so out2 must hold at least two ints.
		GLES31.glGetTexLevelParameteriv(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0, GLES31.GL_TEXTURE_WIDTH, out2, 0);
		GLES31.glGetTexLevelParameteriv(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0, GLES31.GL_TEXTURE_HEIGHT, out2, 1);
		// A texture with no image yet reports zero and fails here; 1920 and 1080 would give true.
		return out2[0] > 0 && out2[1] > 0;
	}

	public static void glActiveTexture(int texture) {
		GLES20.glActiveTexture(texture);
	}

	public static void glAttachShader(int program, int shader) {
		GLES20.glAttachShader(program, shader);
	}

	public static void glBindBuffer(int target, int buffer) {
		GLES20.glBindBuffer(target, buffer);
	}

	public static void glBindFramebuffer(int target, int framebuffer) {
		GLES20.glBindFramebuffer(target, framebuffer);
	}

	public static void glBindRenderbuffer(int target, int renderbuffer) {
		GLES20.glBindRenderbuffer(target, renderbuffer);
	}

	public static void glBindTexture(int target, int texture) {
		GLES20.glBindTexture(target, texture);
	}

	/**
	 * size counts bytes, not elements; with null data GL reserves storage for the buffer bound to
	 * target without filling it.
	 */
	public static void glBufferData(int target, int size, Buffer data, int usage) {
		GLES20.glBufferData(target, size, data, usage);
	}

	/**
	 * offset and size are bytes within the buffer bound to target, and the range must lie inside
	 * the size last given to glBufferData.
	 */
	public static void glBufferSubData(int target, int offset, int size, Buffer data) {
		GLES20.glBufferSubData(target, offset, size, data);
	}

	public static void glClear(int mask) {
		GLES20.glClear(mask);
	}

	public static void glClearColor(float red, float green, float blue, float alpha) {
		GLES20.glClearColor(red, green, blue, alpha);
	}

	public static void glClearDepthf(float depth) {
		GLES20.glClearDepthf(depth);
	}

	public static void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height) {
		GLES20.glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width, height);
	}

	public static int glCreateProgram() {
		return GLES20.glCreateProgram();
	}

	public static void glCullFace(int mode) {
		GLES20.glCullFace(mode);
	}

	public static void glDeleteBuffers(int n, int[] buffers, int offset) {
		GLES20.glDeleteBuffers(n, buffers, offset);
	}

	public static void glDeleteFramebuffers(int n, int[] framebuffers, int offset) {
		GLES20.glDeleteFramebuffers(n, framebuffers, offset);
	}

	public static void glDeleteProgram(int program) {
		GLES20.glDeleteProgram(program);
	}

	public static void glDeleteRenderbuffers(int n, int[] renderbuffers, int offset) {
		GLES20.glDeleteRenderbuffers(n, renderbuffers, offset);
	}

	public static void glDeleteTextures(int n, int[] textures, int offset) {
		GLES20.glDeleteTextures(n, textures, offset);
	}

	public static void glDepthFunc(int func) {
		GLES20.glDepthFunc(func);
	}

	public static void glDisable(int cap) {
		GLES20.glDisable(cap);
	}

	public static void glDisableVertexAttribArray(int index) {
		GLES20.glDisableVertexAttribArray(index);
	}

	public static void glDrawArrays(int mode, int first, int count) {
		GLES20.glDrawArrays(mode, first, count);
	}

	/**
	 * count is the number of indices taken through the Buffer, each of the given type.
	 */
	public static void glDrawElements(int mode, int count, int type, Buffer indices) {
		GLES20.glDrawElements(mode, count, type, indices);
	}

	public static void glEnable(int cap) {
		GLES20.glEnable(cap);
	}

	public static void glEnableVertexAttribArray(int index) {
		GLES20.glEnableVertexAttribArray(index);
	}

	public static void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer) {
		GLES20.glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer);
	}

	public static void glGenBuffers(int n, int[] buffers, int offset) {
		GLES20.glGenBuffers(n, buffers, offset);
	}

	public static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
		GLES20.glGenFramebuffers(n, framebuffers, offset);
	}

	public static void glGenRenderbuffers(int n, int[] renderbuffers, int offset) {
		GLES20.glGenRenderbuffers(n, renderbuffers, offset);
	}

	public static void glGenTextures(int n, int[] textures, int offset) {
		GLES20.glGenTextures(n, textures, offset);
	}

	public static void glGenerateMipmap(int target) {
		GLES20.glGenerateMipmap(target);
	}

	/**
	 * Answers -1 when the name is not an active attribute of the linked program.
	 */
	public static int glGetAttribLocation(int program, String name) {
		return GLES20.glGetAttribLocation(program, name);
	}

	public static String glGetString(int name) {
		return GLES20.glGetString(name);
	}

	/**
	 * Answers -1 for a name that is not an active uniform; GL ignores uniform calls made with -1,
	 * so a missing uniform fails quietly.
	 */
	public static int glGetUniformLocation(int program, String name) {
		return GLES20.glGetUniformLocation(program, name);
	}

	public static void glLineWidth(float width) {
		GLES20.glLineWidth(width);
	}

	public static void glLinkProgram(int program) {
		GLES20.glLinkProgram(program);
	}

	public static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
		GLES20.glReadPixels(x, y, width, height, format, type, pixels);
	}

	public static void glRenderbufferStorage(int target, int internalformat, int width, int height) {
		GLES20.glRenderbufferStorage(target, internalformat, width, height);
	}

	/**
	 * With null pixels GL allocates the level without filling it, leaving it for glTexSubImage2D
	 * or rendering.
	 */
	public static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
		GLES20.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
	}

	public static void glTexParameterf(int target, int pname, float param) {
		GLES20.glTexParameterf(target, pname, param);
	}

	public static void glTexParameteri(int target, int pname, int param) {
		GLES20.glTexParameteri(target, pname, param);
	}

	public static void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels) {
		GLES20.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
	}

	public static void glUniform1f(int location, float x) {
		GLES20.glUniform1f(location, x);
	}

	public static void glUniform1i(int location, int x) {
		GLES20.glUniform1i(location, x);
	}

	public static void glUniform2f(int location, float x, float y) {
		GLES20.glUniform2f(location, x, y);
	}

	/**
	 * count is the number of vec2 values, so v needs offset + 2 × count floats; the 3fv and 4fv
	 * forms need 3 and 4 floats per value.
	 */
	public static void glUniform2fv(int location, int count, float[] v, int offset) {
		GLES20.glUniform2fv(location, count, v, offset);
	}

	public static void glUniform3fv(int location, int count, float[] v, int offset) {
		GLES20.glUniform3fv(location, count, v, offset);
	}

	public static void glUniform4fv(int location, int count, float[] v, int offset) {
		GLES20.glUniform4fv(location, count, v, offset);
	}

	/**
	 * Each matrix takes 16 floats from value; GLES 2.0 requires transpose to be false, so matrices
	 * must already be column-major.
	 */
	public static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
		GLES20.glUniformMatrix4fv(location, count, transpose, value, offset);
	}

	public static void glUseProgram(int program) {
		GLES20.glUseProgram(program);
	}

	/**
	 * In this form offset is a byte offset into the buffer bound to GL_ARRAY_BUFFER.
	 */
	public static void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int offset) {
		GLES20.glVertexAttribPointer(indx, size, type, normalized, stride, offset);
	}

	/**
	 * This form reads vertex data through the Buffer from client memory rather than from a bound
	 * array buffer.
	 */
	public static void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer ptr) {
		GLES20.glVertexAttribPointer(indx, size, type, normalized, stride, ptr);
	}
}

// Stand-in for the device's EGL under Robolectric: every call succeeds with plain handles; GL calls do nothing;
// a swap hands a frame of the window's size to the window's consumer (e.g. an ImageReader).
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

class StandInEGL implements EGL10 {
    static class Display extends EGLDisplay {
    }

    static class Config extends EGLConfig {
    }

    static class Surface extends EGLSurface {
        final Object window;

        Surface(Object window) {
            this.window = window;
        }
    }

    static class Context extends EGLContext {
        @Override
        public GL getGL() {
            return (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, m, args) ->
                    m.getReturnType() == int.class ? (Object) 0 : m.getReturnType() == boolean.class ? (Object) false : null);
        }
    }

    public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
        if (configs != null && config_size > 0) configs[0] = new Config();
        num_config[0] = 1;
        return true;
    }

    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list) {
        return new Context();
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) {
        return new Surface(null);
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list) {
        return new Surface(native_window);
    }

    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }
    public EGLDisplay eglGetDisplay(Object native_display) { return new Display(); }
    public boolean eglInitialize(EGLDisplay display, int[] major_minor) { return true; }
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) { return true; }
    /**
     * Waits for the next frame of a 60 Hz display, as a device's swap does, and queues the frame to
     * the window (an android.view.Surface of the sandbox, reached by reflection from this loader).
     */
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        try { Thread.sleep(16); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        Object w = surface instanceof Surface ? ((Surface) surface).window : null;
        try {
            if (w != null && (Boolean) w.getClass().getMethod("isValid").invoke(w)) {
                ClassLoader l = w.getClass().getClassLoader();
                Object c = w.getClass().getMethod("lockCanvas", l.loadClass("android.graphics.Rect")).invoke(w, (Object) null);
                w.getClass().getMethod("unlockCanvasAndPost", l.loadClass("android.graphics.Canvas")).invoke(w, c);
            }
        } catch (ReflectiveOperationException e) {
            return false;
        }
        return true;
    }
    public boolean eglTerminate(EGLDisplay display) { return true; }
}

/*
 * Stand-in for the device's EGL driver, for Robolectric runs only: it is compiled onto the test
 * class path ahead of android-all, whose EGLImpl needs the device's native EGL library. It hands
 * out a display, the one config asked for, contexts and window/pbuffer surfaces, and knows which
 * surfaces exist: making current or swapping on a destroyed or unknown surface fails, and
 * eglGetError then says EGL_BAD_SURFACE. The rest does nothing and reports success. Nothing is drawn.
 */
package com.google.android.gles_jni;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private final Set<EGLSurface> mSurfaces = new HashSet<>();
    private long mNextHandle = 1;
    /**
     * This error code is shared by all threads, unlike EGL, where eglGetError reports the calling
     * thread's last error.
     */
    private int mError = EGL_SUCCESS;
    // Per thread, as in EGL: the current display, draw surface, read surface and context.
    private final ThreadLocal<Object[]> mCurrent = ThreadLocal.withInitial(
            () -> new Object[] { EGL_NO_DISPLAY, EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT });

    private synchronized boolean result(boolean ok) {
        mError = ok ? EGL_SUCCESS : EGL_BAD_SURFACE;
        return ok;
    }

    private synchronized EGLSurface newSurface() {
        EGLSurface surface = new EGLSurfaceImpl(mNextHandle++);
        mSurfaces.add(surface);
        result(true);
        return surface;
    }

    public EGLDisplay eglGetDisplay(Object nativeDisplay) { return new EGLDisplayImpl(1); }
    public boolean eglInitialize(EGLDisplay display, int[] version) { return result(true); }
    public boolean eglTerminate(EGLDisplay display) { return result(true); }

    /**
     * Ignores the attributes and always offers one config with a count of 1, unlike EGL, which
     * returns only matching configs and may return none.
     */
    public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
        if (configs != null && size > 0) configs[0] = new EGLConfigImpl(1);
        if (count != null) count[0] = 1;
        return result(true);
    }

    public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
        result(true);
        return new EGLContextImpl(mNextHandle++);
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) { return newSurface(); }
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) { return newSurface(); }
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) { return newSurface(); }

    public synchronized boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return result(mSurfaces.remove(surface)); }

    public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        boolean unbind = context == EGL_NO_CONTEXT && EGL_NO_SURFACE.equals(draw) && EGL_NO_SURFACE.equals(read);
        if (!unbind && !(mSurfaces.contains(draw) && mSurfaces.contains(read))) return result(false);
        mCurrent.set(new Object[] { unbind ? EGL_NO_DISPLAY : display, draw, read, context });
        return result(true);
    }

    public synchronized boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return result(mSurfaces.contains(surface)); }

    public synchronized int eglGetError() {
        int error = mError;
        mError = EGL_SUCCESS;
        return error;
    }

    public EGLDisplay eglGetCurrentDisplay() { return (EGLDisplay) mCurrent.get()[0]; }
    public EGLSurface eglGetCurrentSurface(int readdraw) { return (EGLSurface) mCurrent.get()[readdraw == EGL_READ ? 2 : 1]; }
    public EGLContext eglGetCurrentContext() { return (EGLContext) mCurrent.get()[3]; }

    /**
     * Reports success for any context, where EGL rejects a context it did not create with
     * EGL_BAD_CONTEXT.
     */
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return result(true); }
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) { return result(true); }
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) { return result(true); }
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) { return eglChooseConfig(display, null, configs, size, count); }
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return result(true); }
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return result(true); }
    public String eglQueryString(EGLDisplay display, int name) { return ""; }
    public boolean eglReleaseThread() { return result(true); }
    public boolean eglWaitGL() { return result(true); }
    public boolean eglWaitNative(int engine, Object bindTarget) { return result(true); }
}

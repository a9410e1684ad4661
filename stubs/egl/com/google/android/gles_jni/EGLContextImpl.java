/*
 * Stand-in for the device's EGL context handle, for Robolectric runs only (see EGLImpl): the
 * device's own makes a GLImpl, which needs the device's native GL library. It has no GL.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }
}

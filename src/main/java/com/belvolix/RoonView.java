/*
 * A SurfaceView that sets up its own EGL state for OpenGL ES 2. At construction initializeGL picks
 * one config and creates two contexts in one share group: a primary one for the window surface and
 * a second one that binds to a small pbuffer. createSurface (re)creates both surfaces and makes
 * the primary context current on the calling thread, and swap then presents that window surface.
 * setSecondContext and unsetSecondContext bind and release the second context on the calling
 * thread. destroySurface releases everything and terminates the display.
 */
package com.belvolix;

import android.content.Context;
import android.opengl.EGL14;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/** A simple surface view */
public class RoonView extends SurfaceView {
	
	private EGL10 mEgl;
	private EGLDisplay mEglDisplay;
	/**
	 * Null until createSurface runs; destroySurface and createSurface use it to tell whether
	 * surfaces exist.
	 */
	private EGLSurface mEglSurface;
    private EGLSurface mEglSecondSurface;
	private EGLConfig mEglConfig;
	private EGLContext mEglContext;
    private EGLContext mEglSecondContext = null;
	private SurfaceHolder mHolder;
	
	public RoonView(Context context) {
		super(context);
		init();
	}
	
	public void init(){
		mHolder = getHolder();
        initializeGL();
	}

	public SurfaceHolder getSurfaceHolder(){
		return mHolder;
	}
	
    public void initializeGL() {
    	try {
	        // init EGL
	        int[] configAttribs = { 
	        		EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT | EGL10.EGL_PBUFFER_BIT,
	        		EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
	        	    EGL10.EGL_DEPTH_SIZE, 16,
	        	    EGL10.EGL_STENCIL_SIZE, 8,
	        	    EGL10.EGL_RED_SIZE, 8,
	        	    EGL10.EGL_GREEN_SIZE, 8,
	        	    EGL10.EGL_BLUE_SIZE, 8,
	        	    EGL10.EGL_NONE };
	        mEgl = (EGL10)EGLContext.getEGL();
	        mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	        int[] version = new int[2];
	        // eglInitialize fills version with the major and minor EGL version; its return value
	        // is not checked.
	        mEgl.eglInitialize(mEglDisplay, version);
			
	        EGLConfig[] configs = new EGLConfig[1];
	        int[] numConfigs = new int[1];
	        // At most one matching config is requested; if none matches, configs[0] stays null,
	        // which is only logged, and the later create calls receive that null config.
	        boolean chosen = mEgl.eglChooseConfig(mEglDisplay, configAttribs, configs, 1, numConfigs);
	        mEglConfig = configs[0];
	        
	        if(mEglConfig == null){
	        	Log.i("Roon","Null configs! " + chosen);
	        }
	        
	        // Client version 2 matches the ES2 renderable bit requested in configAttribs.
	        int[] contextAttribs = { 
	        	    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
	        	    EGL10.EGL_NONE };

	         // The second context is created first, without a share context, so that the primary
	         // context can name it as its share context and both see the same textures and
	         // buffers.
	         mEglSecondContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT,contextAttribs);
          
          if (mEglSecondContext == EGL10.EGL_NO_CONTEXT) {
              Log.e("Roon","Could not create second context");
          }

	        // The primary context shares resources with the second one
	        mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, mEglSecondContext, contextAttribs);
            
            if (mEglContext == EGL10.EGL_NO_CONTEXT) {
                Log.e("Roon","Could not create primary context");
            }
                        
	        // No window surface yet; createSurface makes it once the holder's surface can be used.
	        mEglSurface = null;
	        
		}
		catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			Log.e("Roon", "Error initializing OpenGL: " + e.getMessage() + "\n" + sw.toString());
		}
    }
    
    /*
     * Opposite operation to createSurface.  We need to tell
     * OpenGL that the surface is no longer current otherwise
     * bad things happen.
     */
    public void destroySurface() {
    	// Only mEglSurface is checked, so the call does nothing when createSurface never ran.
    	if (mEglSurface != null) {
			Log.i("Roon", "Destorying surface");
    		// Unbinding first ensures neither surface is current when it is destroyed.
    		mEgl.eglMakeCurrent(mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY), EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
    		mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
    		mEgl.eglDestroySurface(mEglDisplay, mEglSecondSurface);
	    	// Also terminates the display connection that initializeGL opened.
	    	mEgl.eglTerminate(mEglDisplay);
    	}
    }
    
    public void createSurface() {
    	try {
	    	// On a repeat call the old surfaces are unbound and destroyed before new ones replace
	    	// them.
	    	if (mEglSurface != null) {
	    		mEgl.eglMakeCurrent(mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY), EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
	    		mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
	    		mEgl.eglDestroySurface(mEglDisplay, mEglSecondSurface);
	    	}
	        // Wraps the holder's native window, so the holder's surface must already exist when
	        // this is called.
	        mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, mHolder, null);
	        
	        // A 16x16 pbuffer gives the second context a surface to bind in eglMakeCurrent,
	        // independent of the window.
	        mEglSecondSurface = mEgl.eglCreatePbufferSurface(mEglDisplay, mEglConfig, new int[] { EGL10.EGL_WIDTH, 16, EGL10.EGL_HEIGHT, 16, EGL10.EGL_NONE});
            
            if (mEglSecondSurface == EGL10.EGL_NO_SURFACE) {
                Log.e("Roon","Could not create second surface: " + mEgl.eglGetError());
            }

	        // The primary context becomes current on the calling thread, so swap should run on
	        // that same thread.
	        mEgl.eglMakeCurrent(mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY), mEglSurface, mEglSurface, mEglContext);
    	}
    	
		catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			Log.e("Roon", "Error creating surface: " + e.getMessage() + "\n" + sw.toString());
		}
    	
    }

    // Makes the second context, which shares resources with the main surface, current on the calling thread
    // Returns false if it is not available or cannot be made current
    public boolean setSecondContext(){
        // Both fields stay null until initializeGL and createSurface have run.
        if (mEglSecondContext != null && mEglSecondSurface != null) {
            if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSecondSurface, mEglSecondSurface, mEglSecondContext)) {
                Log.e("Roon","Could not set second context: " + mEgl.eglGetError());
            }
            else {
                return true;
            }
        }

        return false;
    }

    public void unsetSecondContext(){
        // Releases whatever context and surfaces are current on the calling thread, not only the
        // second context.
        if (!mEgl.eglMakeCurrent(mEglDisplay,EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)){
            Log.e("Roon","Could not clear second context: " + mEgl.eglGetError());
        }
    }
 
    public void swap() {
		try {
			// Presents the back buffer of the window surface; exceptions are logged and not
			// rethrown.
			mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
		}
		catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			Log.e("Roon", "Error swapping buffers (roonview.swap()): " + e.getMessage() + "\n" + sw.toString());
		}
    }	

}

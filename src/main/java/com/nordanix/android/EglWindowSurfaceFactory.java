/*
 * Paired create and destroy calls for an EGL window surface; destroySurface receives only the EGL
 * object, display and surface, not the config or native window.
 */
package com.nordanix.android;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * An interface for customizing the eglCreateWindowSurface and eglDestroySurface calls.
 */
public interface EglWindowSurfaceFactory 
{
   EGLSurface createSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow);
   void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface);
}

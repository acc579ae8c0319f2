/*
 * Creates an EGL window surface on the given native window with no attribute list, and destroys it
 * on request. EglHelper passes its SurfaceHolder as the native window to whichever factory its
 * view holds.
 */
package com.nordanix.android;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class WindowSurfaceFactory implements EglWindowSurfaceFactory
{
	@Override
	public EGLSurface createSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow)
	{
		return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
	}

	@Override
	public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface)
	{
		egl.eglDestroySurface(display, surface);
	}
}

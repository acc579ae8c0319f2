/*
 * Owns one EGL display, config, context and window surface for a ModifiedGLSurfaceView, and hands
 * config choice, context creation and surface creation to the factories that view holds.
 * initialize must run first: it fills egl, display, config and context, and leaves surface null so
 * createSurface knows there is no old surface. createSurface then binds a window surface and
 * returns the GL object, which may be wrapped. swap presents frames. destroySurface releases the
 * surface, and finish then releases the context and display.
 */
package com.nordanix.android;

import android.opengl.GLDebugHelper;
import android.view.SurfaceHolder;

import java.io.Writer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

class EglHelper
{
	EGL10				egl;
	EGLDisplay		display;
	EGLSurface		surface;
	EGLConfig		config;
	EGLContext		context;
	final ModifiedGLSurfaceView	view;

	public EglHelper(ModifiedGLSurfaceView glSurface)
	{
		view = glSurface;
	}

	private void fail(String op)
	{
		// Appends the current EGL error code, so the message names both the failed call and the
		// code.
		throw new RuntimeException(op + " failed: " + egl.eglGetError());
	}

	public GL createSurface(SurfaceHolder holder)
	{
		if(surface != null && surface != EGL10.EGL_NO_SURFACE)
		{
			// The old surface is released from the context before it is destroyed, and then a new
			// one is made for the given holder.
			egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			view.windowSurfaceFactory.destroySurface(egl, display, surface);
		}

		surface = view.windowSurfaceFactory.createSurface(egl, display, config, holder);

		if(surface == null || surface == EGL10.EGL_NO_SURFACE)
		{
			fail("createWindowSurface");
		}

		if(!egl.eglMakeCurrent(display, surface, surface, context))
		{
			fail("eglMakeCurrent");
		}

		// The GL object is wrapped first by the view's glWrapper and then by GLDebugHelper, so the
		// debug layer is outermost.
		GL gl = context.getGL();
		if(view.glWrapper != null)
		{
			gl = view.glWrapper.wrap(gl);
		}

		// debug flags: bit 0 checks GL errors, bit 1 logs GL calls
		if((view.debugFlags & 3) != 0)
		{
			// Example: debugFlags 3 turns on GL error checking and logs calls to a
			// LineResetWriter.
			int configFlags = 0;
			Writer log = null;
			if((view.debugFlags & 1) != 0)
			{
				configFlags |= GLDebugHelper.CONFIG_CHECK_GL_ERROR;
			}
			if((view.debugFlags & 2) != 0)
			{
				log = new LineResetWriter();
			}
			gl = GLDebugHelper.wrap(gl, configFlags, log);
		}

		return gl;
	}

	public void initialize()
	{
		egl = (EGL10) EGLContext.getEGL();

		display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		if(display == EGL10.EGL_NO_DISPLAY)
		{
			throw new RuntimeException("eglGetDisplay failed");
		}

		int[] version = new int[2];
		if(!egl.eglInitialize(display, version))
		{
			throw new RuntimeException("eglInitialize failed");
		}
		// The config is chosen before the context because the context is created for that config.
		config = view.configChooser.chooseConfig(egl, display);

		context = view.contextFactory.createContext(egl, display, config);
		if(context == null || context == EGL10.EGL_NO_CONTEXT)
		{
			fail("createContext");
		}

		surface = null;
	}

	public boolean swap()
	{
		egl.eglSwapBuffers(display, surface);
		// Only EGL_CONTEXT_LOST makes this false; any other error after the swap still counts as
		// success.
		return egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
	}

	public void destroySurface()
	{
		if(surface != null && surface != EGL10.EGL_NO_SURFACE)
		{
			egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			view.windowSurfaceFactory.destroySurface(egl, display, surface);
			surface = null;
		}
	}

	public void finish()
	{
		// The context is destroyed before the display is terminated, and the nulled fields make a
		// second call do nothing.
		if(context != null)
		{
			view.contextFactory.destroyContext(egl, display, context);
			context = null;
		}
		if(display != null)
		{
			egl.eglTerminate(display);
			display = null;
		}
	}

	public boolean hasCurrentContext()
	{
		// Reading eglGetError here also clears any pending EGL error.
		return egl.eglGetCurrentContext() != EGL10.EGL_NO_CONTEXT && egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
	}
}

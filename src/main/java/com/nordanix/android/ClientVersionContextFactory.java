/*
 * Creates and destroys EGL rendering contexts for the view, asking for the client API version
 * stored on the view whenever that version is non-zero.
 */
package com.nordanix.android;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

class ClientVersionContextFactory implements EglContextFactory {
    final ModifiedGLSurfaceView view;
    private int clientVersionKey;

    ClientVersionContextFactory(ModifiedGLSurfaceView surfaceView) {

        this.view = surfaceView;

        clientVersionKey = 12440; // EGL_CONTEXT_CLIENT_VERSION
    }

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        int attribs[] = {
            clientVersionKey, view.eglContextClientVersion, EGL10.EGL_NONE
        };
        // A version of 0 passes no attribute list, so EGL uses its default client version;
        // otherwise the list requests the view's version. The new context shares objects with no
        // other context.
        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                view.eglContextClientVersion == 0 ? null : attribs);
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        egl.eglDestroyContext(display, context);
    }
}

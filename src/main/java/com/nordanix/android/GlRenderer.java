/*
 * Declares the callbacks a GL renderer receives: surface creation and resize, per-frame drawing,
 * and a stop notification.
 */
package com.nordanix.android;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public interface GlRenderer {
    void onStop();

    void onDrawFrame(GL10 gl);

    void onSurfaceChanged(GL10 gl, int width, int height);

    void onSurfaceCreated(GL10 gl, EGLConfig config);
}

/*
 * Picks an EGL config for the view from the candidates it is given. The base class receives an
 * attribute list built from the requested channel, depth and stencil sizes. chooseConfig then
 * scores each candidate by how closely its color channels match those sizes.
 */
package com.nordanix.android;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class ScoredConfigChooser extends BaseConfigChooser {
    final ModifiedGLSurfaceView view;
    protected int alphaSize;
    protected int blueSize;
    protected int depthSize;
    protected int greenSize;

    protected int redSize;

    protected int stencilSize;

    /**
     * A one-element buffer reused by every attribute query.
     */
    private int[] attribValue = new int[1];

    public ScoredConfigChooser(ModifiedGLSurfaceView surfaceView, int red, int green, int blue, int alpha, int depth, int stencil) {

    	super(surfaceView, new int[] {
                EGL10.EGL_RED_SIZE, red, EGL10.EGL_GREEN_SIZE, green, EGL10.EGL_BLUE_SIZE, blue, EGL10.EGL_ALPHA_SIZE, alpha, 
                EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, stencil, EGL10.EGL_NONE
            });

        this.view = surfaceView;

        redSize = red;
        greenSize = green;
        blueSize = blue;
        alphaSize = alpha;
        depthSize = depth;
        stencilSize = stencil;
    }

    private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
        // A failed query yields the default value, which is 0 for every query below.
        return egl.eglGetConfigAttrib(display, config, attribute, attribValue) ? attribValue[0] : defaultValue;
    }

    // picks the config with enough depth/stencil whose color sizes are closest to the requested ones
    @Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig configs[]) {
        // The score is the sum of absolute color differences. With a 5-6-5-0 request, an 8-8-8-8
        // config scores 3+2+3+8 = 16 and a 5-6-5-0 config scores 0. A strict comparison keeps the
        // earlier config on a tie, and null is returned when no config qualifies.
        int bestScore = 1000;
        EGLConfig best = null;
        for (int i = 0; i < configs.length; i++) {
            EGLConfig config = configs[i];
            int depth = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
            int stencil = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
            // Depth and stencil are minimums and do not add to the score.
            if (depth < depthSize || stencil < stencilSize) continue;
            int red = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
            int green = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
            int blue = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
            int alpha = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
            int redDiff = Math.abs(red - redSize);
            int greenDiff = Math.abs(green - greenSize);
            int blueDiff = Math.abs(blue - blueSize);
            int alphaDiff = Math.abs(alpha - alphaSize);
            int score = redDiff + greenDiff + blueDiff + alphaDiff;
            if (score >= bestScore) continue;
            bestScore = score;
            best = config;
        }
        return best;
    }

}

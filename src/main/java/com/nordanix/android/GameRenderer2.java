/*
 * A minimal GLSurfaceView renderer that only clears each frame to opaque black while it gathers
 * device facts for GameLet. onSurfaceCreated logs the GL strings, records which of three
 * compressed-texture formats the extension list names, then calls GameLet.onGlCapabilitiesKnown
 * before onGlSurfaceCreated. onSurfaceChanged sets the viewport and stores non-zero surface sizes
 * on GameLet.
 */
package com.nordanix.android;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GameRenderer2 implements GLSurfaceView.Renderer
{
    final GameSurfaceView2 surfaceView;
    final GameLet game;
    

    GameRenderer2(GameSurfaceView2 gamesurfaceview, GameLet gamelet)
    {
            super();
            surfaceView = gamesurfaceview;
            game = gamelet;
    }
	
	@Override
	public void onDrawFrame(GL10 gl)
	{
		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		gl.glViewport(0, 0, w, h);
		Log.debug("dummy onSurfaceChanged(" + w + ", " + h + ")");
		// A zero width or height is logged but not stored, so GameLet keeps the last non-zero
		// size.
		if (w == 0 || h == 0)
			return;
		
		GameLet.instance.surfaceWidth = w;
		GameLet.instance.surfaceHeight = h;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		Log.debug("GL Vendor: " + gl.glGetString(GL10.GL_VENDOR));
		Log.debug("GL Renderer: " + gl.glGetString(GL10.GL_RENDERER));
		Log.debug("GL Version: " + gl.glGetString(GL10.GL_VERSION));
		
		String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
		Log.debug("GL Extensions: " + extensions);
		
		// Each flag is a substring test on the extension list, and all three are set before the
		// two GameLet callbacks run.
		GameLet.instance.supportsDxtc = extensions.contains("GL_EXT_texture_compression_dxt1");
		GameLet.instance.supportsPvrtc = extensions.contains("GL_IMG_texture_compression_pvrtc");
		GameLet.instance.supportsAtitc = extensions.contains("GL_ATI_texture_compression_atitc");
		Log.debug("This device " + (GameLet.instance.supportsAtitc ? "supports" : "doesn't support") + " ATITC texture compression");
		Log.debug("This device " + (GameLet.instance.supportsDxtc ? "supports" : "doesn't support") + " DXTC texture compression");
		Log.debug("This device " + (GameLet.instance.supportsPvrtc ? "supports" : "doesn't support") + " PVRTC texture compression");
		
		GameLet.instance.onGlCapabilitiesKnown();
		GameLet.instance.onGlSurfaceCreated();
	}
}

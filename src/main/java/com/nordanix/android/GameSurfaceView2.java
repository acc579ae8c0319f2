package com.nordanix.android;

import android.opengl.GLSurfaceView;

/**
 * An OpenGL surface view whose rendering is handled by a GameRenderer2 over the given game.
 */
public class GameSurfaceView2 extends GLSurfaceView {
	final GameLet game;
	
    public GameSurfaceView2(GameLet game) {
    	super(GameLet.instance);
    	this.game = game;
    	
        setRenderer(new GameRenderer2(this, game));
        setFocusable(true);
        setFocusableInTouchMode(true);
    }
}

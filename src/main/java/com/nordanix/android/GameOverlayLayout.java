/*
 * Stacks the game's input view, an overlay group and a Navigator in one frame. On each layout, it
 * places either a video view or the Navigator into a computed rectangle. initViews must run before
 * the frame shows anything.
 */
package com.nordanix.android;

import android.content.Context;
import android.widget.FrameLayout;

public class GameOverlayLayout extends FrameLayout {
	
	public InputView mainView = null;
	public GluCanvasOverlayGroup overlayGroup = null;
	public Navigator secondaryView = null;

	public GameOverlayLayout(Context context) {
		super(context);
	}
	
	public void initViews() {
		mainView = new InputView(GameLet.instance);
		
		// create the views that will handle ads
		AdManager.initAdViews();
		// create the overlay that will sit above the game
		overlayGroup = new GluCanvasOverlayGroup(GameLet.instance);
		overlayGroup.init();
		secondaryView = new Navigator(GameLet.instance);
		mainView.init();
		// The add order sets the drawing order: the overlay sits lowest and the Navigator draws on
		// top.
		addView(overlayGroup);
		addView(mainView);
		addView(secondaryView);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		
		if(Navigator.instance != null)
		{
			int x = 0;
			int y = 0;
			int h = GameUtils.getScreenHeight();
			int w = GameUtils.getScreenWidth();
			
			// y isn't offset in this branch
			if(GameUtils.isSceneReady())
			{
				// The rectangle is as high as the shorter screen side and 854/480 of it wide. A
				// 1280x720 screen gives s 720 and sw 1281, and x is (1280-1281)/2, which is 0 in
				// integer division.
				int s = Math.min(GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
				int sw = s * 854 / 480;
				h = s;
				w = sw;
				// determine the input x offset if inputoffset specified
				if(GameUtils.isApiConfigured())
				{
					x = (GameUtils.getScreenWidth() - sw) / 2;
				}
				// fall back to the full screen size when the scaled width doesn't match
				if(!GameUtils.isNotSch500() && GameUtils.shiftLeftByte(s * 854) / 480 != GameUtils.shiftLeftByte(sw))
				{
					h = GameUtils.getScreenHeight();
					w = GameUtils.getScreenWidth();
					y = 0;
				}
			}
			else
			{
				// On an 854x600 screen, h becomes 480 and y becomes 60, and h is then recomputed
				// as 600-60-60, keeping the band centred.
				h = GameUtils.getScreenWidth() * 480 / 854;
				y = (GameUtils.getScreenHeight() - h) / 2;
				h = GameUtils.getScreenHeight() - y - y;
			}
			
			Log.debug("dma=" + GameUtils.isOlderThanAndroid23() + "    x=" + x + "  y=" + y + "   w=" + w + "   h=" + h);
			
			// Older systems place the video view and newer ones place the Navigator, each only
			// when it is a child of this frame.
			if(GameUtils.isOlderThanAndroid23() && DMAVideoView.instance != null)
			{
				if(this.indexOfChild(DMAVideoView.instance) != -1)
				{
					DMAVideoView.instance.layout(x, y, x + w, y + h);
				}
			}
			else if(!GameUtils.isOlderThanAndroid23() && Navigator.instance != null)
			{
				if(this.indexOfChild(Navigator.instance) != -1)
				{
					Navigator.instance.layout(x, y, x + w, y + h);
				}
			}
		}
	}
}

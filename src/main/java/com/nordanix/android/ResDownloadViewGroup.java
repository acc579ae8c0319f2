package com.nordanix.android;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

/**
 * Hosts the download screen and the ad banner; the last one constructed is published as the static
 * instance.
 */
public class ResDownloadViewGroup extends ViewGroup {
	
	public static ResDownloadViewGroup instance = null;
	
	public Vector views = new Vector();
	public boolean paused = false;
	private boolean redrawPending = false;
	private Handler handler = new RedrawHandler(this);
	
	public ResDownloadViewGroup(Context context) {
		super(context);
		instance = this;
	}
	
	/**
	 * Coalesces redraws: at most one message is queued until onLayout clears redrawPending, so
	 * repeated pause/resume calls post a single message.
	 */
	private void requestRedraw() {
		// only request a redraw if one not currently requested
		if(!redrawPending) {
			redrawPending = true;
			handler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Does nothing unless ads are enabled and not already paused, so repeated calls post the ad
	 * message only once.
	 */
	public void pause() {
		if(BuildFlags.adsEnabled && !paused) {
			paused = true;
			
			AdManager.postAdMessage(7);
			
			requestRedraw();
		}
	}
	
	public void setState(int state) {
		AdManager.updateAds(state);
	}
	
	/**
	 * Mirror of pause: only acts when ads are enabled and currently paused.
	 */
	public void resume() {
		if(BuildFlags.adsEnabled && paused) {
			paused = false;
			
			AdManager.postAdMessage(1);
			
			requestRedraw();
		}
	}
	
	public void initViews() {
		Log.debug("initting RDVG");
		AdManager.onCreate();
		
		// add all the views to the view group in the order that they should be drawn from bottom to top
		for(int i = 0; i < 2; i++) {
			Log.debug("view " + i);
			switch(i) {
				case 0:
					ResFileDownloadView view = new ResFileDownloadView(GameLet.instance);
					view.init2(GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
					views.addElement(view);
					break;
				case 1:
					views.addElement(AdManager.getBannerView());
					AdManager.postAdMessage(0);
					break;
				default:
					Log.debug("View " + i + " not configured for adding to the ResDownloadViewGroup view vector. Expect a crash to happen eventually.");
					continue;
			}
			
			// Adds the element just appended; the default branch skips this through continue, so
			// no stale element is added twice.
			addView((View)views.elementAt(views.size() - 1), i);
		}
		
		setVisibility(VISIBLE);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setClickable(true);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = views.size();
		for(int i = 0; i < count; i++) {
			View child = (View)views.elementAt( i );
			// the ad size only counts while paused, otherwise it is 0
			int adWidth = paused ? AdManager.getWidth() : 0;
			int adHeight = paused ? AdManager.getHeight() : 0;
			
			// center ads horizontally at the bottom of the screen
			if(i == 1 && paused) {
				int screenWidth = GameUtils.getScreenWidth();
				int left = (screenWidth - adWidth) >> 1;
				int right = (screenWidth + adWidth) >> 1;
				int bottom = GameUtils.getScreenHeight();
				
				child.layout(left, bottom - adHeight, right, bottom);
			}
			else if(i == 0) {
				child.layout(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
			}
		}
		// Clearing the flag here lets the next pause or resume queue another redraw.
		redrawPending = false;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = GameUtils.getScreenHeight();
		int width = GameUtils.getScreenWidth();
		
		// Children are measured with the parent specs, but the group asks for the full screen
		// size, limited by resolveSize.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		
		width = resolveSize(width, widthMeasureSpec);
		height = resolveSize(height, heightMeasureSpec);
		
		setMeasuredDimension(width, height);
	}
}

package com.nordanix.platform.android.resdl;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.nordanix.android.LayoutHandler;

import java.util.Vector;

/**
 * Hosts the download screen; the last one constructed is published as the static instance.
 */
public class ResDownloadViewGroup extends ViewGroup {
	
	public static ResDownloadViewGroup instance = null;
	
	public Vector views = new Vector();
	private boolean redrawPending = false;
	private Handler handler = new LayoutHandler(this);
	
	public ResDownloadViewGroup(Context context) {
		super(context);
		instance = this;
	}
	
	/**
	 * Coalesces redraws: at most one message is queued until onLayout clears redrawPending, so
	 * repeated ticks post a single message.
	 */
	private void requestRedraw() {
		// only request a redraw if one not currently requested
		if(!redrawPending) {
			redrawPending = true;
			handler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Called by the download view once per frame; the group is laid out again at most once per
	 * frame.
	 */
	public static void tick() {
		instance.requestRedraw();
	}
	
	public void initViews() {
		Debug.log("initting RDVG");
		
		// add all the views to the view group in the order that they should be drawn from bottom to top
		for(int i = 0; i < 1; i++) {
			Debug.log("view " + i);
			switch(i) {
				case 0:
					ResFileDownloadView view = new ResFileDownloadView(getContext());
					view.init(GluUtil.getScreenWidth(), GluUtil.getScreenHeight());
					views.addElement(view);
					break;
				default:
					Debug.log("View " + i + " not configured for adding to the ResDownloadViewGroup view vector. Expect a crash to happen eventually.");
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
			if(i == 0) {
				child.layout(0, 0, GluUtil.getScreenWidth(), GluUtil.getScreenHeight());
			}
		}
		// Clearing the flag here lets the next tick queue another redraw.
		redrawPending = false;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = GluUtil.getScreenHeight();
		int width = GluUtil.getScreenWidth();
		
		// Children are measured with the parent specs, but the group asks for the full screen
		// size, limited by resolveSize.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		
		width = resolveSize(width, widthMeasureSpec);
		height = resolveSize(height, heightMeasureSpec);
		
		setMeasuredDimension(width, height);
	}
}

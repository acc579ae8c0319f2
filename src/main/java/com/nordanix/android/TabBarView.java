/*
 * Draws the global-nav tab bar and handles its touches. setEnabledTabs builds tabIndices, which
 * maps each visible slot to a real tab id; selectedTab and pressedTab are slot positions, and the
 * dialog's icons and labels are looked up by real id. A touch that goes down and up on the same
 * slot selects that slot through GlobalNavDialog.instance.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

public class TabBarView extends View {

	final GlobalNavDialog dialog;
	public boolean[] enabledTabs = null;
	public int[] tabIndices = null;
	public int pressedTab = -1;
	public int selectedTab = 0;
	private Paint linePaint = null;
	private Paint iconPaint = null;
	private Paint textPaint = null;
	private LightingColorFilter selectedFilter = null;
	private LightingColorFilter pressedFilter = null;
	
	public TabBarView(GlobalNavDialog dialog) 
	{
		super(GlobalNavActivity.instance);
		this.dialog = dialog;

		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(GameUtils.scaleFor320(2));
		linePaint.setColor(0xFFC0C0C0);
		
		iconPaint = new Paint();
		iconPaint.setFilterBitmap(true);
		iconPaint.setAntiAlias(true);
		iconPaint.setTextAlign(Paint.Align.CENTER);
		
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setFilterBitmap(true);
		textPaint.setTextSize(GameUtils.scaleFor320(10));
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setTextAlign(Paint.Align.CENTER);
		
		// A black multiplier zeroes every colour channel and leaves only the added colour, so
		// selected icons draw white and pressed icons black, with alpha unchanged.
		selectedFilter = new LightingColorFilter(0xFF000000, 0xFFFFFFFF);
		pressedFilter = new LightingColorFilter(0xFF000000, 0xFF000000);
	}

	@Override
	public void onDraw(Canvas canvas) 
	{
		if (tabIndices == null)
		{
			Log.debug("GlobalNavTabView warning: Attempted to draw before tabs determined.");
		}
		else
		{
			// draw background
			for (int i=0; i<tabIndices.length; i++)
			{
				// Slots split the width evenly using integer division, and the selected colours
				// take priority over the pressed ones.
				GameUtils.drawGradientRect(canvas,
						i == selectedTab ? GlobalNavDialog.tabColorsSelected :
							i == pressedTab ? GlobalNavDialog.tabColorsPressed
											: GlobalNavDialog.tabColorsNormal, true,
						getWidth() * i / tabIndices.length, 0,
						getWidth() * (i+1) / tabIndices.length, getHeight());

			}
			
			for (int i=1; i<tabIndices.length; i++)
			{
				canvas.drawLine(getWidth() * i / tabIndices.length, 0,
						getWidth() * i / tabIndices.length, GlobalNavDialog.tabBarHeight, linePaint);
			}
			canvas.drawLine(0, 0, getWidth(), 0, linePaint);

			for (int i=0; i<tabIndices.length; i++)
			{
				LightingColorFilter filter =
					i == selectedTab ? selectedFilter :
						i == pressedTab ? pressedFilter : null;
				
				Drawable icon = dialog.tabIcons[tabIndices[i]];
				int w = icon.getIntrinsicWidth();
				int h = icon.getIntrinsicHeight();
				// Centres the icon in its slot: with width 300, three tabs, slot 1 and a 30-pixel
				// icon, x = 100 + 50 - 15 = 135. The icon's bottom sits at two thirds of the
				// height and the label at fifteen sixteenths.
				int x = getWidth() * i / tabIndices.length + (getWidth() / tabIndices.length >> 1) - (w >> 1);
				int y = getHeight() * 2 / 3 - h;
				
				icon.setBounds(x, y, x+w-1, y+h-1);
				icon.setColorFilter(filter);
				icon.draw(canvas);
				
				canvas.drawText(
						dialog.tabLabels[tabIndices[i]], x + (w >> 1), getHeight() * 15 / 16, textPaint);
			}
			
			// Requests another frame, so the bar keeps redrawing while it is shown.
			invalidate();
		}
	}
	
	@Override	
	public boolean onTouchEvent(MotionEvent event) 
	{		
		boolean res = false;
		if (tabIndices == null)
		{
			Log.debug("GlobalNavTabView warning: Attempted to determine touch before tabs determined.");
		}
		else
		{
			int tabIndex = tabAt((int)event.getX(), (int)event.getY());
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				{
					if (tabIndex >= 0 && tabIndex < tabIndices.length)
						pressedTab = tabIndex;
				}
				break;
	
				case MotionEvent.ACTION_UP:
				{
					// Selection happens only on release over the slot that was pressed; releasing
					// anywhere else just clears the press.
					if (pressedTab == tabIndex)
						GlobalNavDialog.instance.selectTab(pressedTab);
					pressedTab = -1;
				}
				break;
			}
			res = true;
		}
		return res;
	}

	private int tabAt(int x, int y) 
	{
		if (tabIndices == null)
		{
			return -1;
		}
		// Touches above or below the bar give -1; with width 300 and three 100-pixel slots, x =
		// 250 gives slot 2.
		return y >= 0 && y < getHeight() ? (x / (getWidth() / tabIndices.length)) : -1;
	}

	private int countEnabledTabs() {
		if (enabledTabs == null)
			return 0;
		int n = 0;
		for (int i = 0; i < enabledTabs.length; ++i) {
			if (enabledTabs[i])
				++n;
		}
		return n;
	}

	public int getSelectedTab() {
		return selectedTab;
	}

	public void setSelectedTab(int tabId) {
		selectedTab = tabId;
	}

	/**
	 * enabledTabs must not be null. For {true, false, true, true, false} the result is tabIndices
	 * {0, 2, 3}.
	 */
	public void setEnabledTabs(boolean[] enabledTabs) {
		this.enabledTabs = enabledTabs;
		tabIndices = new int[countEnabledTabs()];
		for (int i = 0, j = 0; i < this.enabledTabs.length; ++i) {
			if (this.enabledTabs[i])
				tabIndices[j++] = i;
		}
	}
}

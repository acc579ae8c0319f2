/*
 * Places its children as pages in a grid sized by the UiMetrics host: one column in portrait, two
 * columns in landscape. dispatchDraw paints a gradient, each child in its cell and corner
 * brackets, then schedules a redraw 15 ms later, so drawing repeats continuously. Touches map to a
 * page by the same grid, and the page hit on press gets the gesture's events in its own
 * coordinates until release.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class PagedGroup extends ViewGroup
{
	public PagedGroup(UiMetrics host, Context context)
	{
		super(context);
		header = host;
	}
	
	/**
	 * Landscape, button width 100, row offset 50: the point (150, 120) gives 1 + 2*2 = page 5, and
	 * an x past the header's width gives -1.
	 */
	private int pageIndexAt(int x, int y)
	{
		int pageIndex;
		if (GameUtils.isPortrait())
		{
			pageIndex = y/header.getOffsetY();
		}
		else
		{
			if (x>header.getWidth())
				pageIndex = -1;
			else
				pageIndex = x/header.getButtonWidth() + 2*(y/header.getOffsetY());				
		}		
		return pageIndex;
	}
	
	/**
	 * Changes the event in place rather than copying it.
	 */
	private MotionEvent localizeEvent(MotionEvent event, int childIdx, int x, int y)
	{
		event.setLocation(offsetX(childIdx, x), offsetY(childIdx, y));		
		return event;
	}
	
	/**
	 * Continuing the example, page 5 maps (150, 120) to (50, 20).
	 */
	private int offsetX(int childIdx, int x)
	{
		int offsetX = 0;
		if (GameUtils.isPortrait())
		{
			offsetX = x;
		}
		else
		{
			offsetX += (x - childIdx % 2 * header.getButtonWidth());
		}
		
		return offsetX;
	}
	
	private int offsetY(int childIdx, int y)
	{
		int offsetY = 0;
		if (GameUtils.isPortrait())
		{
			offsetY += (y - header.getOffsetY() * childIdx);
		}
		else
		{
			offsetY += (y - header.getOffsetY()*(childIdx/2));
		}
		return offsetY;
	}
	
	
	@Override
	public void dispatchDraw(Canvas canvas)
	{
		int numPages;
		int height;

		numPages = getChildCount();
		// The top colour is blended between the two UiMetrics colours by the selection view's
		// height relative to the header.
		gradientColors[0] = GameUtils.interpolateColor(header.selectionView.getHeight(), 0, header.getHeight() - 1, UiMetrics.colors[0], UiMetrics.colors[1]);
		GameUtils.drawGradientRect(canvas, gradientColors, true, 0, 0, getWidth(), getHeight());		
		for (int pi = 0; pi < numPages; pi++) {
			canvas.save();
			if (GameUtils.isPortrait())
			{
				canvas.translate(0, pi*header.getOffsetY());
			}
			else
			{
				canvas.translate(pi % 2 == 1 ? header.getButtonWidth() : 0, (pi / 2)*header.getOffsetY());
			}
			getChildAt(pi).draw(canvas);
			canvas.restore();			
		}
		height = getHeight() - header.selectionView.getHeight();
		GameUtils.drawCornerBrackets(canvas, header.paint, 0, height-1, 6);
		GameUtils.drawCornerBrackets(canvas, header.paint, getWidth()-1, height-1, 12);

		postInvalidateDelayed(15);
		return;
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		Log.debug("~~onDraw (viewgroup)");
		postInvalidateDelayed(15);
	}
	
	@Override
	public void onLayout(boolean flag, int i, int j, int k, int l)
	{
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int eventX = (int) event.getX();
		int eventY = (int) event.getY();		
		int numPages = getChildCount();
		int pageIndex = pageIndexAt(eventX, eventY);		
		
		switch (event.getAction())
		{
			// No break: a press on a page sets pressedIndex, then falls through so the down event
			// is forwarded as well.
			case MotionEvent.ACTION_DOWN:
				if (pageIndex>=0 && pageIndex<numPages)
					pressedIndex = pageIndex;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
				// Events keep going to the page pressed on down, even after the finger moves over
				// another page.
				if (pressedIndex>=0 && pressedIndex<numPages)
				{					
						getChildAt(pressedIndex).onTouchEvent(localizeEvent(event, pressedIndex, eventX, eventY));
				}
				break;
		}

		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			pressedIndex = -1;			
		}
		
		return true;			
	}
	
	final UiMetrics header;
	
	private int pressedIndex = -1;
	
	public int[] gradientColors = { UiMetrics.colors[0], UiMetrics.colors[1] };
}

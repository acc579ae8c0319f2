/*
 * Base for touchable items owned by a ResFileDownloadView. Subclasses draw themselves and accept a
 * state, while this class keeps a position, an inclusive hit box and a pressed flag. A touch runs
 * press, then release: release reports the item to the owner through setPendingItem only if it is
 * still pressed, so clearPressed cancels the report. The drawing helpers size a Drawable from its
 * intrinsic dimensions, optionally grown about its center by a scale, and contains grows the hit
 * box by the same rule.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public abstract class UiItem
{
	public ResFileDownloadView owner;
	public int left;
	public int top;
	public boolean pressed;
	public int boundLeft;
	public int boundTop;
	public int boundRight;
	public int boundBottom;
	public float scale;
	public int id;

	public UiItem(ResFileDownloadView owner, int id)
	{
		this.owner = owner;
		left = 0;
		top = 0;
		pressed = false;
		boundLeft = 0;
		boundTop = 0;
		boundRight = 0;
		boundBottom = 0;
		scale = 1;
		this.id = id;
	}

	public abstract void draw(Canvas c);

	public abstract void setState(int state);

	public void press(int touchX, int touchY)
	{
		pressed = true;
	}

	/**
	 * Bounds are inclusive: left 10 with width 20 gives boundRight 29, and contains tests with <=.
	 */
	public void setBounds(int left, int top, int width, int height)
	{
		boundLeft = left;
		boundTop = top;
		boundRight = (left + width) - 1;
		boundBottom = (top + height) - 1;
	}

	/**
	 * Draws with x, y as the top-left corner, the same as drawAligned with rightAligned false.
	 */
	public void drawCentered(Canvas c, Drawable dr, int x, int y)
	{
		drawAligned(c, dr, x, y, false);
	}

	public void drawAligned(Canvas c, Drawable dr, int x, int y, boolean rightAligned)
	{
		if(rightAligned)
		{
			// With right alignment, x becomes the last column: a 32-wide drawable at x 100 spans
			// 69 to 100.
			x -= dr.getIntrinsicWidth() - 1;
		}
		dr.setBounds(x, y, (x + dr.getIntrinsicWidth()) - 1, (y + dr.getIntrinsicHeight()) - 1);
		dr.draw(c);
	}

	public void clearPressed()
	{
		pressed = false;
	}

	public void drawScaled(Canvas c, Drawable dr, int x, int y, float scale)
	{
		int w = dr.getIntrinsicWidth();
		int h = dr.getIntrinsicHeight();
		// This is half the size gained by scaling, added on each side: width 40 at scale 1.5 gives
		// 30 - 20 = 10, so the bounds grow from 40 to 60 wide.
		int dw = ((int) (w * scale) >> 1) - (w >> 1);
		int dh = ((int) (h * scale) >> 1) - (h >> 1);
		dr.setBounds(x - dw, y - dh, ((x + w) - 1) + dw, ((y + h) - 1) + dh);
		dr.draw(c);
	}

	public int getId()
	{
		return id;
	}

	public void release(int touchX, int touchY)
	{
		if(pressed)
		{
			owner.setPendingItem(this);
		}
		// Pressed is cleared whether or not the release was reported.
		pressed = false;
	}

	public boolean contains(int x, int y)
	{
		if(scale == 1.0F)
		{
			if(x >= boundLeft && x <= boundRight && y >= boundTop && y <= boundBottom)
			{
				return true;
			}
		}
		else
		{
			// Here the span is right minus left: bounds 0 to 39 at scale 1.5 give 29 - 19 = 10, so
			// x is tested from -10 to 49.
			int dw = ((int) ((boundRight - boundLeft) * scale) >> 1) - (boundRight - boundLeft >> 1);
			int dh = ((int) ((boundBottom - boundTop) * scale) >> 1) - (boundBottom - boundTop >> 1);
			if(x >= boundLeft - dw && x <= boundRight + dw && y >= boundTop - dh && y <= boundBottom + dh)
			{
				return true;
			}
		}
		return false;
	}
}

/*
 * Base for panel widgets that hold a row's geometry and label and forward events through
 * GluJNI.gnsCallbackEvent. x serves as a width: left is always Layout.padding, and right is left +
 * x - 1.
 */
package com.nordanix.android;

import android.graphics.Canvas;

public abstract class Widget2
{
	public int    x        = -1;
	public int    height   = -1;
	public int    left     = -1;
	public int    top      = -1;
	public int    right    = -1;
	public int    bottom   = -1;
	public int    callbackId = -1;
	public String label      = null;
	public boolean pressed   = false;
	
	public Widget2(final int _x, final int _height, final int _top, final int _callbackId)
	{
		setX(_x);
		callbackId  = _callbackId;
		// setHeight must follow setTop, because height is still -1 when setTop runs and setHeight
		// recomputes bottom; top 100 with height 40 ends at bottom 139.
		setTop(_top);
		setHeight(_height);
	}
	
	public void setX(final int _x)
	{
		x     = _x;
		left  = Layout.padding;
		right = left + x - 1;
	}
	
	public void setTop(final int _top)
	{
		top    = _top;
		bottom = top + height - 1;
	}
	
	public final void setLabel(final String _label)
	{
		label = _label;
	}
	
	public void setHeight(final int _height)
	{
		height = _height;
		bottom = top + height - 1;
	}
	
	public final String getLabel()
	{
		return label;
	}
	
	public abstract void    update();
	public abstract void    draw(Canvas c);
	public abstract boolean onTouch(int action, int x, int y);
	
	public void sendCallback(int eventId, String eventData)
	{
		// A callbackId of -1 marks a widget with no target, so the event is only logged.
		if(callbackId == -1)
			Log.debug("GNS callback triggered for invalid widget.");
		else
			GluJNI.gnsCallbackEvent(callbackId, eventId, eventData == null ? null : GameUtils.stringToBytes(eventData));
	}
	
	public void sendEvent(int eventId) { sendCallback(eventId, null); }
	
	public void drawLabel(Canvas canvas)
	{
		if(label != null)
		{
			float textSize =  Layout.instance.textPaint.getTextSize();
			float textLeft =  left + Layout.margin;
			// The baseline sits half the text size below the row's middle; top 100 and bottom 139
			// give 119 plus textSize / 2.
			float textBaseline = top  + (bottom - top) / 2 + textSize / 2;
			
			canvas.drawText(label, textLeft, textBaseline, Layout.instance.textPaint);
		}
	}
}

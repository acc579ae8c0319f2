/*
 * A focusable placeholder view that draws one fixed red text button and takes every touch, logging
 * it without acting on it.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class DummyView extends View
{
    public DummyView(Context context)
    {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
    	// Draws a fixed 250x110 button. ResFileDownloadView.current must already exist.
    	GameUtils.drawTextButton(canvas, new Rect(0, 0, 250, 110), GameUtils.redFilter, "blah blah", ResFileDownloadView.current.buttonTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        Log.debug("I'm touched by the sentiment.");
        // Returning true claims the whole gesture, so the later move and up events also come here.
        return true;
    }
}

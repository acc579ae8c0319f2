/*
 * Inherits BaseActivity's fixed bridge answers and adds touch, draw and click hooks that do
 * nothing; onTouch always reports the event as unhandled.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public class DummyOverlay extends BaseActivity
    implements android.view.View.OnClickListener
{

    public static DummyOverlay instance;

    public boolean onTouch(MotionEvent event)
    {
        return false;
    }

    public void draw(Canvas canvas)
    {
    }

    public void onViewClick(View view)
    {
    }

    static 
    {
        instance = null;
    }

    public DummyOverlay()
    {
        // Each construction replaces the static reference, so instance is the most recently built
        // object.
        instance = this;
    }

    @Override
    public void onClick(View view)
    {
    }
}

/*
 * Pairs a view with a rectangular hit area, an id and a selected flag. setBounds and setSelected
 * report whether anything changed, and dispatchTouch forwards events to the view.
 */
package com.nordanix.android;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class TouchTarget
{
    public TouchTarget(View targetView, int targetId)
    {
        bounds = new Rect(0, 0, 1, 1);
        selected = false;
        view = null;
        id = -1;
        android.util.Log.d("GluGame", (new StringBuilder()).append("v=").append(targetView != null ? "not null" : "null").toString());
        view = targetView;
        id = targetId;
        setSelected(false);
    }

    /**
     * Returns true only when at least one edge differs, after storing all four; equal bounds are
     * left as they are and false is returned.
     */
    public boolean setBounds(int left, int top, int right, int bottom)
    {
        boolean changed;
        if(bounds.top != top || bounds.bottom != bottom || bounds.left != left || bounds.right != right)
        {
            changed = true;
            bounds.top = top;
            bounds.bottom = bottom;
            bounds.left = left;
            bounds.right = right;
        } else
        {
            changed = false;
        }
        return changed;
    }

    public boolean dispatchTouch(MotionEvent event)
    {
        boolean handled;
        // Invisible or gone views get no event.
        if(view.getVisibility() != View.VISIBLE)
        {
            handled = false;
        } else
        {
            int x = (int)event.getX();
            int y = (int)event.getY();
            boolean inside = bounds.contains(x, y);
            // Every visible view gets the event, even outside bounds, but only a handled event
            // inside bounds counts: handled at (5,5) with bounds 0,0,1,1 still returns false.
            handled = view.dispatchTouchEvent(event) && inside;
        }
        return handled;
    }

    public boolean setSelected(boolean flag)
    {
        boolean changed;
        if(selected == flag)
        {
            changed = false;
        } else
        {
            selected = flag;
            changed = true;
        }
        return changed;
    }

    public Rect bounds;
    public boolean selected;
    public View view;
    public int id;
}

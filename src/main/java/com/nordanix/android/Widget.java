/*
 * A labelled widget row that, when tapped, opens a two-button prompt with its stored title,
 * message and labels, and records itself in activeWidget before the prompt appears. Its hit box is
 * inset from the row by the Layout margin and padding and is recomputed whenever update is called.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

public class Widget extends Widget2
{
    public static Widget activeWidget = null;
    public boolean pressed2 = false;
    public Rect bounds = new Rect();
    public String promptTitle = null;
    public String promptMessage = null;
    public String confirmLabel = null;
    public String cancelLabel = null;

    public Widget(String label, int action, int control)
    {
        super(Layout.instance.panelWidth, Layout.instance.rowStep, action, control);
        setLabel(label);
        updateBounds();
    }

    private void updateBounds()
    {
        // Left is the margin plus half of x; for example, with margin 4 and x 20, left is 14.
        bounds.left = Layout.margin + (x >> 1);
        bounds.right = right - (Layout.padding << 1);
        bounds.top = top + Layout.margin;
        bounds.bottom = bottom - Layout.margin;
    }

    @Override
    public void update()
    {
        updateBounds();
    }

    @Override
    public void draw(Canvas canvas)
    {
        drawLabel(canvas, label);
    }

    protected void drawLabel(Canvas canvas, String theLabel)
    {
        GameUtils.drawTextButton(canvas, bounds, pressed2 ? GameUtils.redFilter : null, theLabel, Layout.instance.centerTextPaint);
    }

    /**
     * Returns false only when the event is neither a down inside the bounds, a move during a
     * press, nor an up, and no press is active. Every up returns true and clears the press, and a
     * prompt opens only when both down and up land inside the bounds.
     */
    @Override
    public boolean onTouch(int action, int x, int y)
    {
        boolean insideEvent = GameUtils.rectContains(bounds, x, y);
        if(action == MotionEvent.ACTION_DOWN && insideEvent)
        {
            pressed2 = true;
        }
        else if(action == MotionEvent.ACTION_MOVE && pressed2)
        {
            // Do nothing
        }
        else if(action == MotionEvent.ACTION_UP)
        {
            if(insideEvent && pressed2)
            {
                // remember this widget for the prompt callback
                activeWidget = this;
                GameUtils.showAlert(promptTitle, promptMessage, confirmLabel, cancelLabel,
                                    GameUtils.getDefaultMethod("GNSWidgetCollection", "buttonPromptCallback"));
            }
            pressed2 = false;
        }
        else if(!pressed2)
        {
            return false;
        }
        return true;
    }
}

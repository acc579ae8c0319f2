/*
 * A focusable text button view whose size follows the fourth touch target of the overlay group. It
 * draws its label tinted red while pressed and reports its action id to the overlay group when a
 * press is released inside it.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class TextButton extends View
{
    public Paint paint = null;
    public int actionId = -1;
    public String label = null;
    public Rect bounds = new Rect();
    public boolean pressed = false;

    public TextButton(Context context, String label, int actionId)
    {
        super(context);
        paint = new Paint();
        paint.setColor(0xFF000000); // Hex A,R,G,B
        paint.setTextSize(ResFileDownloadView.textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        this.actionId = actionId;
        this.label = label;
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }

    /**
     * Bounds are in the view's own coordinates from 0,0, using only the width and height of target
     * 3. They are refreshed before each draw and each touch, so they follow that target.
     */
    private void updateBounds()
    {
        TouchTarget button = (TouchTarget)GluCanvasOverlayGroup.instance.targets.elementAt(3);
        bounds.left = 0;
        bounds.top = 0;
        bounds.right = (button.bounds.right - button.bounds.left);
        bounds.bottom = (button.bounds.bottom - button.bounds.top);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        updateBounds();
        GameUtils.drawTextButton(canvas, bounds, pressed ? GameUtils.redFilter : GameUtils.dimFilter, label, ResFileDownloadView.current.textPaint);
        // Invalidating from onDraw keeps the view redrawing on every frame.
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        updateBounds();
        // Any down starts a press wherever it lands. The action fires only if the up falls inside
        // the bounds, and the press is cleared either way.
        if(!pressed && event.getAction() == MotionEvent.ACTION_DOWN)
        {
            pressed = true;
        }
        else if(pressed && event.getAction() == MotionEvent.ACTION_UP)
        {
            if(GameUtils.rectContainsFloat(bounds, event.getX(), event.getY()))
            {
                GluCanvasOverlayGroup.instance.onAction(actionId);
            }
            pressed = false;
        }
        return true;
    }
}

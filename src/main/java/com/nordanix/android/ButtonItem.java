/*
 * A text-only button item for the download view: it wraps its label and draws the wrapped lines
 * with the view's shared text paint, tinted red while pressed and dimmed otherwise.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.nordanix.android.gunbros_free.R;

import java.util.Vector;

public class ButtonItem extends UiItem
{
    public Vector lines;
    public Rect bounds = new Rect();
    public String text;
    public Paint paint;

    public ButtonItem(String text, int action)
    {
        super(ResFileDownloadView.current, action);
        this.text = text;
        paint = ResFileDownloadView.current.textPaint;
    }

    @Override
    public void setState(int state)
    {
        // Ignore
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom)
    {
        // The height of the buttonl drawable is passed where the bottom goes, so every item gets
        // that height. The label is wrapped to the right value passed in, not to the bounds width.
        super.setBounds(left, top, right, GameUtils.getCachedDrawable(R.drawable.buttonl).getIntrinsicHeight());
        bounds.left = boundLeft;
        bounds.top = boundTop;
        bounds.right = boundRight;
        bounds.bottom = boundBottom;
        lines = GameUtils.wrapText(text, right, paint);
    }

    @Override
    public void draw(Canvas canvas)
    {
        GameUtils.drawTextLines(canvas, bounds, pressed ? GameUtils.redFilter : GameUtils.dimFilter, lines, paint);
    }
}

/*
 * A labelled settings widget that draws one of four switch images and flips checked when a press
 * both starts and ends on the image. The constructor loads the drawables and then places the
 * image, and onTouch drives pressed and checked, which draw reads. Type 0 starts a press, type 2
 * is absorbed while pressed, and type 1 ends it.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.nordanix.android.gunbros_free.R;

public class ToggleSwitch extends Widget2
{
    public boolean checked = false;

    public Drawable onImage = null;
    public Drawable offImage = null;
    public Drawable onHighlightImage = null;
    public Drawable offHighlightImage = null;

    public int imageX = 0;
    public int imageY = 0;

    public boolean pressed = false;

    public ToggleSwitch(String str, int y, boolean on, int yEvent)
    {
        super(UiConfig.style.primary, UiConfig.style.secondary, y, yEvent);
        setLabel(str);
        checked = on;
        onImage = GameUtils.getDrawable(R.drawable.gns_switch_on);
        offImage = GameUtils.getDrawable(R.drawable.gns_switch_off);
        onHighlightImage = GameUtils.getDrawable(R.drawable.gns_switch_on_highlight);
        offHighlightImage = GameUtils.getDrawable(R.drawable.gns_switch_off_highlight);
        // The shift binds after the addition, so this is the midpoint of top and bottom minus half
        // the image height. For example, top 100, bottom 160 and height 40 give 110. All four
        // images are assumed to share onImage's size.
        imageY = (bottom + top >> 1) - (onImage.getIntrinsicHeight() >> 1);
        layoutImage();
    }

    @Override
    public void layoutImage()
    {
        // Right-aligns the image two paddings in from the widget's right edge. For example, x 0,
        // width 320, padding 10 and image width 60 give 240.
        imageX = x + width - (UiConfig.padding << 1) - onImage.getIntrinsicWidth();
    }

    @Override
    public void draw(Canvas canvas)
    {
        // layout/draw background and text labels
        drawBackground(canvas);

        // draw image
        GameUtils.drawDrawable(canvas, ( checked ? (pressed ? onHighlightImage : onImage  ) : (pressed ? offHighlightImage : offImage) ), imageX, imageY);
    }

    @Override
    public boolean onTouch(int type, int touchX, int touchY)
    {
        // The hit box is the image grown by touchMargin on every side.
        final boolean inside = ( touchX >= imageX - UiConfig.touchMargin && touchX < imageX + onImage.getIntrinsicWidth() + UiConfig.touchMargin && touchY >= imageY - UiConfig.touchMargin && touchY < imageY + onImage.getIntrinsicHeight() + UiConfig.touchMargin );
        final boolean handled;
        if (inside && type == 0)
        {
            pressed = true;
            handled = true;
        }
        else if (pressed && type == 2)
        {
            handled = true;
        }
        else if (pressed && type == 1)
        {
            // Releasing outside the image cancels the press without toggling. Only a release
            // inside flips the state and reports 1 for on or 0 for off.
            pressed = false;

            if (inside)
            {
                // toggle switch
                checked = !checked;
                // notify listener
                notifyListener( checked ? 1 : 0);
            }
            handled = true;
        }
        else
            handled = false;
        return handled;
    }
}

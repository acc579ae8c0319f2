/*
 * A payment-option button drawn from one or two cached drawables inside the UiMetrics dialog. Its
 * image is sized from the dialog and centred in the button's cell. A press either swaps to the
 * pressed image or greys the normal one. A release inside the image hands its action to the
 * overlay or to the dialog's launchVendor.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

public class ImageButton extends View
{
    final UiMetrics dialog;
    public Drawable normalImage = null;
    public Drawable pressedImage = null;
    public boolean pressed = false;
    public int action = 0;

    public ImageButton(UiMetrics dialog, int action, int normalId)
    {
        super(GameLet.instance);
        this.dialog = dialog;
        setup(action, normalId, -1);
    }

    public ImageButton(UiMetrics dialog, int action, int normalId, int pressedId)
    {
        super(GameLet.instance);
        this.dialog = dialog;
        setup(action, normalId, pressedId);
    }

    private void setup(int action, int normalId, int pressedId)
    {
        this.action = action;
        normalImage = GameUtils.getCachedDrawable(normalId);
        if(pressedId != -1)
        {
            pressedImage = GameUtils.getCachedDrawable(pressedId);
        }
    }

    public int getImageWidth()
    {
        // Portrait uses the image's own width. Landscape caps it at half the dialog width, so two
        // buttons fit side by side.
        return (GameUtils.isPortrait() ? normalImage.getIntrinsicWidth() : Math.min(normalImage.getIntrinsicWidth(), dialog.getWidth() >> 1));
    }

    public int getImageHeight()
    {
        // In landscape the height keeps the aspect ratio of the capped width. For example, a
        // 200x100 image in a 300-wide dialog gets width 150 and height min(100, 100*150/200) = 75.
        return (GameUtils.isPortrait() ? normalImage.getIntrinsicHeight() : Math.min(normalImage.getIntrinsicHeight(), (normalImage.getIntrinsicHeight() * getImageWidth()) / normalImage.getIntrinsicWidth()));
    }

    public int getOffsetX()
    {
        // Centres the image horizontally in the button cell; the shift by one halves the spare
        // width.
        return ((dialog.getButtonWidth() - getImageWidth()) >> 1);
    }

    public int getOffsetY()
    {
        // Centres the image vertically in the cell height that layoutButtons stores as the
        // dialog's offsetY.
        return ((dialog.getOffsetY() - getImageHeight()) >> 1);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // The dialog state is a shared countdown. At 2, this draw lays the buttons out first; each
        // draw then only invalidates and decrements, and painting starts once it reaches 0.
        if(dialog.state > 0)
        {
            if(dialog.state == 2)
            {
                dialog.layoutButtons();
            }
            invalidate();
            --dialog.state;
        }
        else
        {
            final int left = getOffsetX();
            final int right = left + getImageWidth() - 1;
            final int top = getOffsetY();
            final int bottom = top + getImageHeight() - 1;

            Drawable button = (pressed && pressedImage != null) ? pressedImage : normalImage;
            button.setBounds(left, top, right, bottom);
            button.draw(canvas);

            // Without a pressed image, a translucent grey rectangle over the image marks the
            // press.
            if(pressed && pressedImage == null)
            {
                canvas.save();
                canvas.clipRect(left, top, right, bottom);
                canvas.drawARGB(0x60, 0x80, 0x80, 0x80);
                canvas.restore();
            }

            // Redraws every 100 ms so changes in the press state and the countdown show up.
            postInvalidateDelayed(100);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        final int x = (int)event.getX();
        final int y = (int)event.getY();
        final int left = getOffsetX();
        final int right = left + getImageWidth() - 1;
        final int top = getOffsetY();
        final int bottom = top + getImageHeight() - 1;

        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                // The hit box excludes the last column and row: with left 10 and width 100, right
                // is 109 and x must be 10 to 108.
                if(x >= left && x < right && y >= top && y < bottom)
                {
                    pressed = true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                if(pressed && x >= left && x < right && y >= top && y < bottom)
                {
                    // Action 1 goes to the overlay's click handling when the feature flag is on
                    // and the overlay exists; every other action, or action 1 with the flag off,
                    // reaches launchVendor.
                    if(action == 1 && FeatureFlags.paypalEnabled)
                    {
                        // let the overlay handle the PayPal flow
                        if(DummyOverlay.instance != null)
                        {
                            DummyOverlay.instance.onClick(this);
                        }
                    }
                    else
                    {
                        dialog.launchVendor(action);
                    }
                }
                pressed = false;
                break;
            }
        }
        // Always returns true, so this view receives the whole gesture, including the up event.
        return true;
    }
}

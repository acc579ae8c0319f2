/*
 * Draws a navigation bar strip for the owning GlobalNavDialog and turns taps on it into hide or
 * upsell actions on GameLet. onDraw paints a gradient, an animated upsell icon at the left when
 * upsellUrl is set, owner.icons[1] at the right edge tinted by the pressed flag, and the centered
 * tab label, then invalidates itself. onTouchEvent reads the buttonBounds that onDraw last filled
 * in and the threshold the two methods share.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.nordanix.android.gunbros_free.R;

public class GlobalNavButtonView extends View
{
    final GlobalNavDialog owner;

    private Paint paint;
    private Rect  textBounds;
    private Rect  buttonBounds;
    private boolean pressed = false;
    private boolean touchStarted = false;
    /**
     * Zero means not yet computed; updateThreshold sets it to three quarters of the width once the
     * width is nonzero.
     */
    private int threshold = 0;

    public GlobalNavButtonView(GlobalNavDialog _owner)
    {
        super(GlobalNavActivity.instance);

        paint          = null;
        textBounds     = new Rect();
        buttonBounds   = new Rect();

        owner          = _owner;
        paint          = new Paint();

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setTextSize(GameUtils.scaleFor320(24));
        paint.setColor(0xffffffff);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);

        GameUtils.getCachedDrawable(R.drawable.gns_glu_button1);
        GameUtils.getCachedDrawable(R.drawable.gns_glu_button2);
        GameUtils.getCachedDrawable(R.drawable.gns_glu_button3);
        GameUtils.getCachedDrawable(R.drawable.gns_glu_button4);
    }

    private void updateThreshold() {
        if (threshold == 0) {
            threshold = getWidth()*3/4;
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        int      x, y;
        Drawable d;

        updateThreshold();
        // Gradient back ground
        final int backgroundColors[] = GlobalNavDialog.tabColorsPrimary;
        GameUtils.drawGradientRect(canvas, backgroundColors,
                               true, 0, 0, getWidth(), getHeight());


        // Upsell Icons
        if (GlobalNavDialog.instance.upsellUrl != null) {
            Drawable upselld1 = GameUtils.getCachedDrawable(R.drawable.gns_glu_button1);
            Drawable upselld = null;
            // The clock modulo 3600 ms picks the frame: 0 to 2999 shows button1, 3000 to 3199
            // button2, 3200 to 3399 button3 and 3400 to 3599 button4, so a brief flicker plays
            // every 3.6 seconds.
            int      upsellD = (int)(System.currentTimeMillis()%3600);
            upselld = upselld1;

            if (upsellD >= 3400) {
                upselld = GameUtils.getCachedDrawable(R.drawable.gns_glu_button4);
            } else if (upsellD >= 3200) {
                upselld = GameUtils.getCachedDrawable(R.drawable.gns_glu_button3);
            } else if (upsellD >= 3000) {
                upselld = GameUtils.getCachedDrawable(R.drawable.gns_glu_button2);
            }

            buttonBounds.left   = 0;
            buttonBounds.right  = getHeight();
            buttonBounds.top    = 0;
            buttonBounds.bottom = getHeight();

            // The icon fills 90% of a height-by-height square at the left and is centered in it;
            // with height 50 it is 45 pixels, inset 2 pixels.
            int    buttonSize = buttonBounds.bottom * 9 / 10;
            int    buttonX    = buttonBounds.left + (((buttonBounds.right - buttonBounds.left) - buttonSize) >> 1);
            int    buttonY    = buttonBounds.top  + (((buttonBounds.bottom - buttonBounds.top) - buttonSize) >> 1);
            GameUtils.drawDrawableFilled(canvas, upselld, buttonX, buttonY, buttonX + buttonSize, buttonY + buttonSize);
        }

        final int buttonSize = (getHeight() * 6) / 8;

        {
            d = owner.icons[1];

            final ColorFilter filter;

            if(pressed)
                filter = GameUtils.redFilter;
            else
                filter = GameUtils.darkFilter;

            // The right-hand icon is 6/8 of the height and vertically centered; with height 64 it
            // is 48 pixels, with its top at 8 and its left at width minus 56.
            final int  yCenter  = (getHeight()>>1) - (buttonSize>>1);
            textBounds.top    = yCenter;
            textBounds.bottom = textBounds.top  + buttonSize - 1;
            textBounds.left   = getWidth() - (getHeight() - textBounds.top);
            textBounds.right  = textBounds.left + buttonSize - 1;
            GameUtils.drawCenteredIconButton(canvas, textBounds, filter, d);
        }

        // Text label
        x  = (getWidth()  >> 1);
        // ascent is negative, so subtracting it and then half the text size puts the text roughly
        // centered on the view's middle line.
        y  = (getHeight() >> 1) - (int) paint.ascent() - ((int) paint.getTextSize() >> 1);

        canvas.drawText(owner.getCurrentTabLabel(), x, y, paint);

        // Requesting another draw on every frame keeps the upsell animation moving.
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action   = event.getAction();
        int posX     = (int) event.getX();
        int posY     = (int) event.getY();

        updateThreshold();

        switch(action)
        {
            case MotionEvent.ACTION_DOWN:
                // Only touches right of the threshold arm the press; to hide the nav, the release
                // must also land right of the threshold and within the view's height.
                if(posX > threshold) {
                  pressed = true;
                } else if(posX < getHeight())
                  touchStarted = true;
                   break;
            case MotionEvent.ACTION_UP:

                if(pressed && (posX > threshold) && (posY >= 0) && (posY < getHeight()))
                  GameLet.instance.hideGlobalNav();
                else if (GameUtils.rectContains(buttonBounds, posX, posY) && (GlobalNavDialog.instance.upsellUrl != null)) {
                    // Reached only when the release falls in buttonBounds, which holds the upsell
                    // square only after onDraw has run with upsellUrl set; until then it is an
                    // empty Rect.
                    GameLet.instance.hideGlobalNav();
                    GameLet.instance.launchUpsell();
                }

                touchStarted = false;
                pressed = false;
                break;
        }

        // Returning true for every event keeps the UP event arriving after a DOWN.
        return(true);
    }
}

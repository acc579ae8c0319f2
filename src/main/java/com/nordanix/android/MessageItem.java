/*
 * Draws a pulsing icon item for ResFileDownloadView.current and holds a title read from resources
 * plus a caller-supplied message.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.nordanix.android.gunbros_free.R;

public class MessageItem extends UiItem
{

    public int pulseTime = 0;
    public float scale2 = 1.0F;
    public String title = GameUtils.getResourceString(R.string.IDS_TOOLTIP_TITLE);
    public String message;

    public MessageItem(String s)
    {
        super(ResFileDownloadView.current, 12);
        message = s;
        scale = 2F;
    }

    /**
     * Treats dt as elapsed time in a one-second pulse: scale2 rises to 1.125 at 250 ms, returns to
     * 1 at 500, falls to 0.875 at 750 and returns to 1 at 1000. For example, pulseTime 600 gives 1
     * - 100/2000 = 0.95.
     */
    @Override
    public void setState(int dt)
    {
        pulseTime += dt;
        pulseTime %= 1000;
        if(pulseTime < 500)
        {
            int j = pulseTime <= 250 ? pulseTime : 500 - pulseTime;
            scale2 = 1.0F + (float)j / 2000F;
        } else
        {
            int k = pulseTime - 500;
            k = k <= 250 ? k : 500 - k;
            scale2 = 1.0F - (float)k / 2000F;
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        Drawable drawable = ResFileDownloadView.current.aboutIcon;
        // The filter is cleared after drawing, so later users of the same drawable from
        // ResFileDownloadView.current draw untinted.
        drawable.setColorFilter(ResFileDownloadView.current.logoFilter);
        drawScaled(canvas, drawable, boundLeft, boundTop, scale2);
        drawable.setColorFilter(null);
    }

    public String getTitle()
    {
        return title;
    }

    public String getMessage()
    {
        return message;
    }
}

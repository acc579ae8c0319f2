/*
 * Handles posted messages for the canvas overlay on the handler's thread: code 1 lays out the
 * overlay group again, 2 shows the small ad, 3 the large ad, and any other code is ignored.
 */
package com.nordanix.android;

import android.os.Handler;
import android.os.Message;

class OverlayHandler extends Handler
{
    final GluCanvasOverlayGroup overlay;

    OverlayHandler(GluCanvasOverlayGroup overlay)
    {
        this.overlay = overlay;
    }

    @Override
    public void handleMessage(Message msg)
    {
        if(msg.what == 1)
        {
            overlay.requestLayout();
        }
        else if(msg.what == 2)
        {
            AdManager.showSmallAd();
        }
        else if(msg.what == 3)
        {
            AdManager.showLargeAd();
        }
    }
}

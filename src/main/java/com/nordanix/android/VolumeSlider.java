/*
 * A horizontal slider widget that keeps its position as a pixel offset from 0 to
 * Layout.panelWidthDefault and reports it as a percentage. A DOWN near the thumb starts a drag, a
 * MOVE updates value clamped to the track, and an UP ends the drag and sends the percentage
 * through Widget2.sendEvent.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.nordanix.android.gunbros_free.R;

public class VolumeSlider extends Widget2
{
    public Drawable thumb = null;
    public int      value = 0;
    public int      x2    = 0;
    public int      y     = 0;
    
    public boolean dragging = false;
    
    public VolumeSlider(final String label, final int top, final int defaultValue, final int callbackId)
    {
        super(Layout.instance.panelWidth, Layout.instance.rowStep, top, callbackId);
        
        setLabel(label);
        // Converts the percentage to pixels with integer division: with panelWidthDefault 200, a
        // default of 50 becomes 100.
        value = (Layout.panelWidthDefault * defaultValue) / 100;
        
        thumb = GameUtils.getCachedDrawable(R.drawable.gns_slider);   
        // y is the track's top edge, placed so a bar smallTextSize tall is centered on the row.
        y     = ((bottom + top) >> 1) - (Layout.smallTextSize >> 1);
        
        update();
    }
    
    private void onRelease()
    {
        dragging = false;
        
        // Converts back to a percentage, rounding down: value 150 on a 200-pixel track sends 75.
        sendEvent((value * 100) / Layout.panelWidthDefault);
    }

    @Override
    public void update()
    {
        // x2 is the track's left edge, placed panelWidthDefault plus labelInset to the left of x.
        x2 = x - Layout.labelInset - Layout.panelWidthDefault;
    }

    @Override
    public void draw(Canvas c)
    {
        drawLabel(c);
        int x0 = x2 + value;
        int y0 = (bottom + top) >> 1;
        GameUtils.drawGradientRectFull(c, Layout.darkGradientColors, true, x2, y, x2 + Layout.panelWidthDefault - 1, y + Layout.smallTextSize - 1, Layout.selectorPadding, 1);
        GameUtils.drawDrawable(c, thumb, x0 - (thumb.getIntrinsicWidth() >> 1),y0 - (thumb.getIntrinsicHeight() >> 1));
    }

    @Override
    public boolean onTouch(int action, int touchX, int touchY)
    {
        if(action == MotionEvent.ACTION_DOWN)
        {
            int x0 = x2 + value;
            int y0 = (bottom + top) >> 1;
            
            // The hit box is the thumb's size plus buttonHeight of slack on every side; a touch
            // outside it returns false and starts no drag.
            if(touchX < x0 - Layout.buttonHeight - (thumb.getIntrinsicWidth() >> 1) ||
                touchX >= x0 + (thumb.getIntrinsicWidth() >> 1) + Layout.buttonHeight ||
                touchY < y0 - Layout.buttonHeight - (thumb.getIntrinsicHeight() >> 1) ||
                touchY >= y0 + (thumb.getIntrinsicHeight() >> 1) + Layout.buttonHeight)
                return false;

            dragging = true;
            return true;
        }
        else if((action == MotionEvent.ACTION_MOVE) && dragging)
        {
            value = touchX - x2;
            
            if(value < 0)
                value = 0;
            else if(value > Layout.panelWidthDefault)
                value = Layout.panelWidthDefault;
            return true;
        }
        else if((action == MotionEvent.ACTION_UP) && dragging)
        {
            onRelease();
            return true;
        }
        else
            return false;
    }
}

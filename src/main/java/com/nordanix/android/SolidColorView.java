/*
 * A view that fills its area with one paint, black unless the public paint field is changed, and
 * consumes every touch so none pass beneath it.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class SolidColorView extends View {
	
    public Paint paint = null;
    
    public SolidColorView(Context context) {
        super(context);

        paint = new Paint();
        paint.setStrokeWidth(1);
        paint.setAntiAlias(false);
        paint.setColor(Color.BLACK);
    }
    
    @Override
	protected void onDraw(Canvas canvas) 
	{
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		// Invalidating from onDraw asks for another draw, so the view keeps redrawing.
		invalidate();
	}
    
    @Override
	public boolean onTouchEvent(MotionEvent event) 
	{		
		return true;
	}
}

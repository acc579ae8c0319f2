/*
 * Draws a title strip for the download view: the view's title bar drawable tiled across the
 * bounds, with the text near the left and vertically centred.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public class TextStrip extends UiItem {
	
	public String text = null;
	public Paint p = null;
	
	public TextStrip(String text) {
		super(ResFileDownloadView.current, -1);
		this.text = text;
		this.p = ResFileDownloadView.current.textPaint;
	}

	@Override
	public void setState(int state) {
	}
	
	@Override
	public void setBounds(int x1, int y1, int x2, int y2) {
		// The bottom edge becomes the drawable's intrinsic height, whatever y2 was requested.
		super.setBounds(x1, y1, x2, ResFileDownloadView.current.titleBar.getIntrinsicHeight());
	}
	
	@Override
	public void draw(Canvas gfx) {
		Drawable s = ResFileDownloadView.current.titleBar;
		int chunkSize = s.getIntrinsicWidth() - 1; // 1 pixel overlap
		
		// stretch the strip across the whole thing
		for(int i = boundLeft; i < boundRight; i += chunkSize) {
			drawCentered(gfx, s, i, boundTop);
		}
		
		// The baseline sits half the text size below the middle, 10 pixels in from the left edge.
		gfx.drawText(text, boundLeft + 10, boundTop + ((boundBottom - boundTop) / 2) + p.getTextSize() / 2, p);
	}
}

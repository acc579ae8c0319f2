/*
 * A one-line notice that is centred when it fits. Otherwise it scrolls left in a loop, with a
 * second copy drawn one gap behind the first so the wrap shows no break.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.Paint;

public class SafeNoticeItem extends UiItem
{
	// ctor
	public SafeNoticeItem(String noticeText)
	{
		super(ResFileDownloadView.current, -1);
		setScrollStep(30);
		setGapWidth(100);
		// The paints must be set before setText, because setText measures with scrollPaint.
		scrollPaint = ResFileDownloadView.current.scrollTextPaint;
		fixedPaint = ResFileDownloadView.current.textPaint;
		setText(noticeText);
	}

	@Override
	public void setState(int dt)
	{
		frameTimer -= dt;
		if (frameTimer <= 0)
		{
			// The offset comes from the time scrolled before this tick is added, at scrollStep
			// pixels per second: 2000 ms with a step of 30 gives 60 px. frameTimer's 1000 ms is a
			// pause before each pass.
			scrollOffset = scrollDistance*scrollStep/1000;
			scrollDistance += dt;
			
			// After one text width plus gap has gone by, the copies sit where they started, so all
			// counters reset and the pause restarts.
			if (scrollOffset >= textWidth + gapWidth)
			{
				scrollOffset = 0; 
				frameTimer = 1000;
				scrollDistance = 0;				
			}
		}
	}

	@Override
	public void draw(Canvas canvas)
	{
		float extent;
		if (textWidth>(boundRight-boundLeft))
		{
			extent = scrollPaint.getTextSize();
			canvas.save();
			canvas.clipRect(boundLeft, 0, boundRight, GameUtils.getScreenHeight());
			canvas.drawText(text, boundLeft - scrollOffset, boundTop + extent/2, scrollPaint);
			canvas.drawText(text, boundLeft - scrollOffset + textWidth + gapWidth, boundTop + extent/2, scrollPaint);
			canvas.restore();					
		}
		else
		{
			extent = fixedPaint.getTextSize();
			canvas.drawText(text, boundLeft + (boundRight-boundLeft)/2, boundTop + extent/2, fixedPaint);					
		}					
	}
	
	public void setText(String text)
	{
		this.text = text;
		textWidth = (int) GameUtils.measureTextWidth(this.text, scrollPaint);
	}

	
	public void setScrollStep(int px)
	{
		scrollStep = GameUtils.scaleFor320(px);
	}
	
	public void setGapWidth(int px)
	{
		gapWidth = GameUtils.scaleFor320(px);
	}
	
    public String text;
    public int frameTimer = 1000;
    public Paint scrollPaint;
    public Paint fixedPaint;
    public int scrollOffset = 0;
    public int scrollDistance = 0;
    public int textWidth;
    public final int initialPauseMs = 30;
    public final int endPauseMs = 100;
    public int scrollStep = 0;
    public int gapWidth = 0;
}

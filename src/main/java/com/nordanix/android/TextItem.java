/*
 * A horizontally centred block of wrapped text whose lines are rebuilt from its width whenever its
 * bounds or text change.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Vector;

public class TextItem extends UiItem
{
	// ctor
	public TextItem(String text)
	{
		super(ResFileDownloadView.current, -1);
		this.text = text;
		paint = ResFileDownloadView.current.textPaint;
	}

	@Override
	public void setState(int dt)
	{
	}

	@Override
	public void setBounds(int left, int top, int width, int height)
	{
		super.setBounds(left, top, width, height);
		// Lines are rewrapped on every bounds change, using width as the wrap width.
		lines = GameUtils.wrapText(text, width, paint);		
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		float textSize = paint.getTextSize();
		// lines is null until setBounds or setText has run, so draw must not come first. The first
		// line sits at the vertical middle of the bounds and each later line one textSize lower.
		int lineCount = lines.size();

		float lineBounds = boundTop + (boundBottom-boundTop)/2;
		for (int nLine=0; nLine<lineCount; nLine++)
		{
			canvas.drawText((String)lines.elementAt(nLine), boundLeft+(boundRight-boundLeft)/2, lineBounds + nLine*textSize + textSize/2, paint);							
		}
	}
	
	public void setText(String text)
	{
		this.text = text;
		lines = GameUtils.wrapText(this.text, boundRight-boundLeft, paint);
	}
	
	public Vector lines;    
	public String text;
    public Paint paint;
}

/*
 * Custom view that draws up to two layers, chosen by bits of visibilityMask. Bit 0 hands drawing
 * and touches to DummyOverlay.instance. Bit 1 draws a loading panel that grows from nothing to
 * full size over its first 500 ms of visible time. Each layer is translated by the offset between
 * its own touch region and the bounds of touch target 6 in GluCanvasOverlayGroup.instance. onDraw
 * always calls invalidate, so frames keep coming and the growth timer advances by wall-clock time
 * between them. Becoming hidden resets the timer, and becoming visible restamps lastFrameTime, so
 * hidden time is not counted.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class LoadingOverlayView extends View
{
	/**
	 * loadDimensions replaces these defaults in the constructor.
	 */
	private int titleTextSize = 18;
	private int strokeSize = 6;
	private int panelWidth = 280;
	private int panelHeight = 150;
	private int buttonWidth = 60;
	private int buttonHeight = 40;
	private int buttonBottomOffset = 12;
	private int buttonGap = 24;

	private Paint titlePaint = null;
	private Paint outerPaint = null;
	private Paint innerPaint = null;

	private int elapsedMs = 0;
	private long lastFrameTime = 0;

	private RectF innerRect = new RectF();
	private RectF outerRect = new RectF();
	private Rect leftButtonRect = new Rect();
	private Rect rightButtonRect = new Rect();
	private Rect centerButtonRect = new Rect();
	/**
	 * onTouchEvent tests the left and right buttons when this is 1 and the center button when it
	 * is 2.
	 */
	private int touchState = 0;

	/**
	 * Bit n set means layer n is visible; DUMMY_OVERLAY and LOADING_OVERLAY are the bit numbers.
	 */
	private int visibilityMask = 0;
	private static final int DUMMY_OVERLAY = 0;
	private static final int LOADING_OVERLAY = 1;

	/**
	 * One region per layer, indexed by the layer constants; each region's top-left corner sets
	 * that layer's draw offset.
	 */
	private Rect[] touchRegions = new Rect[2];

	public LoadingOverlayView(Context context)
	{
		super(context);
		loadDimensions();

		for(int i = 0; i < touchRegions.length; i++ )
		{
			touchRegions[i] = new Rect(-1, -1, -1, -1);
		}

		titlePaint = new Paint();
		titlePaint.setAntiAlias(true);
		titlePaint.setFilterBitmap(true);
		titlePaint.setTextSize(titleTextSize);
		titlePaint.setColor(0xC0FFFFFF);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setFakeBoldText(true);

		outerPaint = new Paint();
		outerPaint.setAntiAlias(true);
		outerPaint.setStrokeWidth(strokeSize);
		outerPaint.setColor(-1071931336);

		innerPaint = new Paint();
		innerPaint.setAntiAlias(true);
		innerPaint.setStrokeWidth(strokeSize);
		innerPaint.setColor(-1070858407);
	}

	private void loadDimensions()
	{
		titleTextSize = GameUtils.scaleFor320(18);
		strokeSize = GameUtils.scaleFor320(6);
		buttonWidth = GameUtils.scaleFor320(60);
		buttonHeight = GameUtils.scaleFor320(40);
		buttonBottomOffset = GameUtils.scaleFor320(12);
		buttonGap = GameUtils.scaleFor320(24);
		panelWidth = GameUtils.scaleFor320(280);
		panelHeight = GameUtils.scaleFor320(150);

		// swap width and height in portrait
		if(GameUtils.isPortrait())
		{
			// The XOR swap exchanges the two values without a temporary, so 280 and 150 become 150
			// and 280.
			panelWidth ^= panelHeight;
			panelHeight ^= panelWidth;
			panelWidth ^= panelHeight;
		}
	}

	public boolean isLayerVisible(int layerIndex)
	{
		// Example: mask 3 shows both layers, and mask 2 shows only the loading layer.
		return (visibilityMask & (1 << layerIndex)) != 0;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// Both layers are offset against this child's bounds, so touch target 6 must exist or
		// elementAt throws.
		Rect childRect = ((TouchTarget) GluCanvasOverlayGroup.instance.touchTargets.elementAt(6)).bounds;

		if(isLayerVisible(DUMMY_OVERLAY) && (DummyOverlay.instance != null))
		{
			int dx = touchRegions[DUMMY_OVERLAY].left - childRect.left;
			int dy = touchRegions[DUMMY_OVERLAY].top - childRect.top;

			canvas.translate(dx, dy);

			DummyOverlay.instance.draw(canvas);

			// The canvas is translated back so the loading layer starts from the untranslated
			// origin.
			canvas.translate(-dx, -dy);
		}

		// the loading indicator is layered ON TOP OF the dummy overlay, if both are visible
		if(isLayerVisible(LOADING_OVERLAY))
		{
			int dx = touchRegions[LOADING_OVERLAY].left - childRect.left;
			int dy = touchRegions[LOADING_OVERLAY].top - childRect.top;

			canvas.translate(dx, dy);

			long curFrameTime = System.currentTimeMillis();
			// Adds the real time since the previous frame. Because lastFrameTime is restamped on
			// becoming visible, the first frame adds only the time since then.
			elapsedMs += (int) (curFrameTime - lastFrameTime);
			lastFrameTime = curFrameTime;

			if(elapsedMs > 0)
			{
				// grow over 500ms
				int w = panelWidth * Math.min(elapsedMs, 500) / 500;
				int h = panelHeight * Math.min(elapsedMs, 500) / 500;

				// Example: 250 ms in, a 280 by 150 panel is drawn at 140 by 75; if integer
				// division leaves either side at 0, nothing is drawn.
				if(w > 0 && h > 0)
				{
					// The panel is centered on the whole screen, then shifted by the current
					// translation.
					outerRect.left = (GameUtils.getScreenWidth() - w) >> 1;
					outerRect.top = (GameUtils.getScreenHeight() - h) >> 1;
					outerRect.right = outerRect.left + w;
					outerRect.bottom = outerRect.top + h;
					innerRect.left = outerRect.left + strokeSize;
					innerRect.top = outerRect.top + strokeSize;
					innerRect.right = outerRect.right - strokeSize;
					innerRect.bottom = outerRect.bottom - strokeSize;
					// The inner fill is drawn first, and only while the stroke insets leave a
					// positive area, which small early frames may not.
					if(innerRect.right > innerRect.left && innerRect.bottom > innerRect.top)
					{
						canvas.drawRoundRect(innerRect, strokeSize, strokeSize, innerPaint);
					}
					canvas.drawRoundRect(outerRect, strokeSize, strokeSize, outerPaint);

					// lay out the button rects once fully grown
					if(elapsedMs >= 500)
					{
						// The buttons share a row buttonBottomOffset above the panel bottom. For
						// example, with screen width 480, buttonGap 24 and buttonWidth 60, left
						// spans 168 to 228, right spans 252 to 312, and center starts at 210.
						leftButtonRect.bottom = (int) outerRect.bottom - buttonBottomOffset;
						leftButtonRect.top = leftButtonRect.bottom - buttonHeight;
						leftButtonRect.right = (GameUtils.getScreenWidth() - buttonGap) >> 1;
						leftButtonRect.left = leftButtonRect.right - buttonWidth;

						rightButtonRect.bottom = leftButtonRect.bottom;
						rightButtonRect.top = leftButtonRect.top;
						rightButtonRect.left = (GameUtils.getScreenWidth() + buttonGap) >> 1;
						rightButtonRect.right = rightButtonRect.left + buttonWidth;

						centerButtonRect.bottom = leftButtonRect.bottom;
						centerButtonRect.top = leftButtonRect.top;
						centerButtonRect.left = (GameUtils.getScreenWidth() - buttonWidth) >> 1;
						centerButtonRect.right = centerButtonRect.left + buttonWidth;
					}
				}
			}

			canvas.translate(-dx, -dy);
		}

		// Requests another frame every time, which drives the growth animation.
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean rc = true;
		Rect childRect = ((TouchTarget) GluCanvasOverlayGroup.instance.touchTargets.elementAt(6)).bounds;
		// While the loading layer is visible, every event is consumed and the buttons are
		// hit-tested only after the 500 ms growth. Otherwise the dummy overlay decides, and the
		// result is false when it is hidden or null.
		if(isLayerVisible(LOADING_OVERLAY))
		{
			if(elapsedMs >= 500)
			{
				int x = (int) event.getX();
				int y = (int) event.getY();
				if(touchState == 1)
				{
					if(GameUtils.rectContains(leftButtonRect, x, y))
					{
					}
					else if(GameUtils.rectContains(rightButtonRect, x, y))
					{
					}
				}
				else if(touchState == 2 && GameUtils.rectContains(centerButtonRect, x, y))
				{
				}
			}
		}
		else
		{
			rc = isLayerVisible(DUMMY_OVERLAY) && DummyOverlay.instance != null && DummyOverlay.instance.onTouch(event);
		}
		return rc;
	}

	@Override
	public void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);
		if(visibility == View.INVISIBLE || visibility == View.GONE)
		{
			elapsedMs = 0;
		}
		else if(visibility == View.VISIBLE)
		{
			lastFrameTime = System.currentTimeMillis();
		}
	}
}

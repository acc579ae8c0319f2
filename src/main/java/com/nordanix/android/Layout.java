/*
 * Builds and draws a panel of stacked setting rows (text, slider, toggle and selector items) and
 * routes touches to them. An item's index in the list is both its id and its row, and row i sits
 * at firstRowY + i * rowStep. Adding a label that already exists returns the existing id and adds
 * no duplicate. The constructor runs recomputeMetrics before it computes positions from the static
 * sizes, and it stores itself in the static instance. Several setters take a packed index: the low
 * byte picks the item and the second byte carries an argument.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.nordanix.android.gunbros_free.R;

import java.util.Vector;

public class Layout
{
	public static RectF scratchRect = new RectF();

	public int panelLeft = 1;
	public int panelTop = 1;
	public int panelWidth = 1;

	public int rowStep = 1;
	public int firstRowY = 1;

	/**
	 * Static sizes are shared by every Layout, and recomputeMetrics overwrites each of these
	 * initial values.
	 */
	public static int margin			= 5;
	public static int padding			= 9;
	public static int titleGap			= 18;
	public static int cornerRadius		= 18;
	public static int textSize			= 18;
	public static int rowHeight			= 50;
	public static int panelWidthDefault	= 100;
	public static int smallTextSize		= 14;
	public static int selectorPadding	= 6;
	public static int buttonHeight		= 6;
	public static int labelInset		= 9;
	public static int valueInset		= 9;
	public static int iconSize			= 20;
	public static int strokeWidth		= 4;
	public static int hairlineWidth		= 2;

	public static final int[] darkGradientColors = new int[] { -8882056, -6776680, -6250336, -4671304 };
	public static final int[] lightGradientColors = new int[] { -1052689, -2105377, -2105377, -1052689 };
	public static final int[] borderColors = new int[] { -1052785, -2105489, -2105489, -1052785 };

	public static Layout instance = null;
	public Paint textPaint = null;
	public Paint centerTextPaint = null;
	public Paint linePaint = null;
	public Paint borderPaint = null;

	/**
	 * Holds Widget2 items in insertion order; an item's position here is its id and its row.
	 */
	private Vector items = new Vector();

	public String title = null;

	public int activeIndex = -1; // the item receiving the current touch (-1 means none)

	@SuppressWarnings("unused")
	private Layout()
	{
	}

	public Layout(int panelWidth, int panelTop)
	{
		instance = this;

		this.panelWidth = panelWidth;
		recomputeMetrics();

		// Shift binds more loosely than minus, so this is (screenWidth - panelWidth) / 2; for
		// example, 480 and 300 give 90.
		panelLeft = GameUtils.getScreenWidth() - this.panelWidth >> 1;
		this.panelTop = panelTop;

		// The first row starts one text line plus one padding below the panel top.
		firstRowY = this.panelTop + textSize + padding;
		rowStep = rowHeight;

		// setup some drawing tools
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setFilterBitmap(true);
		textPaint.setTextSize(textSize);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setFakeBoldText(true);
		centerTextPaint = new Paint(textPaint);
		centerTextPaint.setTextAlign(Paint.Align.CENTER);
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setColor(Color.BLACK);
		linePaint.setStrokeWidth(1.5f);
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(Color.BLACK);
		borderPaint.setStrokeWidth(strokeWidth);
		borderPaint.setStyle(Paint.Style.STROKE);

		title = GameUtils.getResourceString(R.string.IDS_GNS_SETTINGS);
	}

	/**
	 * Linear search by exact label match, returning -1 when the label is absent; the add methods
	 * use it to avoid duplicate rows.
	 */
	private int indexOfItem(String label)
	{
		for(int i = 0; i < items.size(); i++ )
		{
			if(((Widget2) items.elementAt(i)).getLabel().equals(label))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * A new item gets the next index as its id, and its y comes from that index.
	 */
	public int addTextItem(String label)
	{
		int id = indexOfItem(label);
		if(id == -1)
		{
			id = items.size();
			items.addElement(new Widget(label, firstRowY + (rowStep * id), id));
		}
		return id;
	}

	/**
	 * Example: with firstRowY 40, rowStep 50 and two items already present, a new slider gets id 2
	 * and y 140.
	 */
	public int addIntItem(String label, int value)
	{
		int id = indexOfItem(label);
		if(id == -1)
		{
			id = items.size();
			items.addElement(new VolumeSlider(label, firstRowY + (rowStep * id), value, id));
		}
		return id;
	}

	public int addToggleItem(String label, boolean value)
	{
		int id = indexOfItem(label);
		if(id == -1)
		{
			id = items.size();
			items.addElement(new ToggleSwitch(label, firstRowY + (rowStep * id), value, id));
		}
		return id;
	}

	/**
	 * Each size goes through GameUtils.scaleFor320. Some base values differ from the field
	 * initializers, e.g. cornerRadius uses 6 rather than 18, and textSize uses 15 rather than 18.
	 */
	public void recomputeMetrics()
	{
		margin = GameUtils.scaleFor320(5);
		padding = GameUtils.scaleFor320(9);
		titleGap = GameUtils.scaleFor320(18);
		cornerRadius = GameUtils.scaleFor320(6);
		textSize = GameUtils.scaleFor320(15);
		rowHeight = GameUtils.scaleFor320(50);
		panelWidthDefault = GameUtils.scaleFor320(140);
		smallTextSize = GameUtils.scaleFor320(14);
		selectorPadding = GameUtils.scaleFor320(6);
		buttonHeight = GameUtils.scaleFor320(20);
		labelInset = GameUtils.scaleFor320(13);
		valueInset = GameUtils.scaleFor320(10);
		iconSize = GameUtils.scaleFor320(16);
		strokeWidth = GameUtils.scaleFor320(2);
		hairlineWidth = GameUtils.scaleFor320(2);
	}

	public void setPanelWidth(int width)
	{
		panelWidth = width;
		// pass the new width to each item and lay it out again
		for(int i = 0; i < items.size(); i++ )
		{
			((Widget2) items.elementAt(i)).setX(width);
			((Widget2) items.elementAt(i)).update();
		}
	}

	/**
	 * The second byte selects the text: 1 prompt title, 2 prompt message, 3 confirm label, 4
	 * cancel label, 5 only logs, and other values change nothing. For example, 0x0203 sets the
	 * message of item 3. The item must be a Widget or the cast throws, and there is no range check
	 * before elementAt.
	 */
	public void setItemText(int packedIndex, String text)
	{
		int subArg = (packedIndex & 0xFF00) >> 8;
		int itemIndex = packedIndex & 0xFF;
		Widget widget = (Widget) items.elementAt(itemIndex);
		if(subArg == 1)
		{
			widget.promptTitle = text;
		}
		else if(subArg == 2)
		{
			widget.promptMessage = text;
		}
		else if(subArg == 3)
		{
			widget.confirmLabel = text;
		}
		else if(subArg == 4)
		{
			widget.cancelLabel = text;
		}
		else if(subArg == 5)
		{
			Log.debug("GNS Warning: After text not implemented yet. (but not critical) Text is: " + text);
		}
	}

	public void draw(Canvas canvas)
	{
		// An empty panel draws nothing, just as getPanelHeight reports 0 for it.
		if(!hasItems())
			return;

		int lastY = panelTop + padding;

		// draw the title string
		GlobalNavDialog.instance.webView.drawTitle(canvas, title, lastY);
		lastY += textSize; // blank space under the title

		// One rounded background covers every row, spanning x from padding to panelWidth.
		canvas.drawRoundRect(new RectF(padding, lastY, panelWidth, lastY + (items.size() * rowStep)), cornerRadius, cornerRadius, GlobalNavDialog.instance.webView.fillPaint);

		// Separators go only between rows, so starting at 1 skips the top edge.
		for(int i = 1; i < items.size(); i++ )
		{
			canvas.drawLine(padding, lastY + (i * rowStep), panelWidth, lastY + (i * rowStep), linePaint);
		}

		int dragging = -1;
		for(int i = 0; i < items.size(); i++ )
		{
			if(((Widget2) items.elementAt(i)).sliding)
				dragging = i; // save for last
			else
				((Widget2) items.elementAt(i)).draw(canvas);
		}

		if(dragging != -1)
			((Widget2) items.elementAt(dragging)).draw(canvas);
	}

	/**
	 * Returns whether the chosen item consumed the event. A sliding item takes every event first.
	 * If none is sliding, the item captured on ACTION_DOWN keeps receiving events until ACTION_UP
	 * releases it. Only a DOWN inside the list rectangle can capture a new row.
	 */
	public boolean handleTouch(int action, int touchX, int touchY)
	{
		if(!hasItems())
			return false;

		// an item that is sliding is drawn on top, so it gets the event first
		int sliding = -1;
		for(int i = 0; i < items.size(); i++ )
		{
			if(((Widget2) items.elementAt(i)).sliding)
			{
				sliding = i;
				break;
			}
		}
		if(sliding != -1)
		{
			return ((Widget2) items.elementAt(sliding)).onTouch(action, touchX, touchY);
		}

		// Matches firstRowY, but is computed from the current panelTop.
		int listTop = panelTop + textSize + padding;
		int listBot = listTop + items.size() * rowStep;

		if(activeIndex != -1)
		{
			boolean rv = ((Widget2) items.elementAt(activeIndex)).onTouch(action, touchX, touchY);
			if(action == MotionEvent.ACTION_UP)
				activeIndex = -1; // up means we are done with this item
			return rv;
		}
		else if(action == MotionEvent.ACTION_DOWN)
		{
			if(touchY >= listTop && touchY < listBot && touchX >= panelLeft && touchX < panelLeft + panelWidth)
			{
				// Example: with listTop 40 and rowStep 50, touchY 145 gives (145 - 40) / 50 = row
				// 2.
				int index = (touchY - listTop) / rowStep;

				if(index >= 0 && index < items.size())
				{
					boolean rv = ((Widget2) items.elementAt(index)).onTouch(action, touchX, touchY);
					activeIndex = index; // keep track of this item for all future events
					return rv;
				}
			}
		}
		return false;
	}

	// returns the widget id used by addSelectorOption2() and setSelectorDefault()
	public int addSelector(String label)
	{
		int id = indexOfItem(label);
		if(id == -1)
		{
			id = items.size();
			items.addElement(new ListPopupWidget(label, firstRowY + (rowStep * id), id));
		}
		return id;
	}

	/**
	 * The second byte holds the option id to select and the low byte holds the selector's index.
	 * An out-of-range index is only logged, and the item must be a ListPopupWidget.
	 */
	public void setSelectorDefault(int packedIndex)
	{
		int subArg = (packedIndex & 0xFF00) >> 8;
		int itemIndex = packedIndex & 0xFF;
		if(itemIndex < 0 || itemIndex >= items.size())
		{
			Log.debug("setSelectorDefaultOption(" + packedIndex + ") widgetId invalid: " + itemIndex);
		}
		else
		{
			((ListPopupWidget) items.elementAt(itemIndex)).selectById(subArg);
		}
	}

	/**
	 * Uses the same packing: 0x0501 adds option id 5 to the selector at index 1.
	 */
	public void addSelectorOption2(int packedIndex, String option)
	{
		int subArg = (packedIndex & 0xFF00) >> 8;
		int itemIndex = packedIndex & 0xFF;
		if(itemIndex < 0 || itemIndex >= items.size())
		{
			Log.debug("addSelectorOption(" + packedIndex + ", " + option + ") widgetId invalid: " + itemIndex);
		}
		else
		{
			((ListPopupWidget) items.elementAt(itemIndex)).addItem(subArg, option);
		}
	}

	public boolean hasItems()
	{
		return items.size() > 0;
	}

	/**
	 * Adds the title line, padding above and below, and every row; for example, textSize 15,
	 * padding 9 and three rows of 50 give 15 + 18 + 150 = 183.
	 */
	public int getPanelHeight()
	{
		return !hasItems() ? 0 : textSize + (padding << 1) + items.size() * rowStep;
	}
}

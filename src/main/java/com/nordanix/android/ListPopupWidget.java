/*
 * A dropdown widget that shows the selected item's text. A tap inside its bounds opens a popup
 * listing every item, which can be scrolled by dragging. Tapping a row commits that row, and
 * tapping outside closes the popup unchanged. Texts and ids sit in two parallel Vectors kept in
 * text order. openPopup computes the popup geometry once, render and onTouch reuse it, and
 * capturingInput stays set while the popup is open. Each row is as tall as the widget's own
 * bounds.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Vector;

public class ListPopupWidget extends Widget {
    /**
     * items and itemIds are parallel: index i in one matches index i in the other.
     */
    private Vector items = new Vector();
    private Vector itemIds = new Vector();
    /**
     * render and closePopup index items with this, so at least one item must exist before the
     * widget is drawn or committed.
     */
    private int selectedIndex = 0;
    private boolean popupOpen = false;
    private boolean scrollable = false;
    /**
     * Height of all rows in pixels; set only when the list is scrollable.
     */
    private int contentHeight = 1;
    /**
     * Pixels scrolled from the top of the list, kept in 0..contentHeight - popupHeight - 1.
     */
    private int scrollOffset = 0;
    private Rect popupRect = new Rect();
    /**
     * Row under the finger, drawn highlighted; -1 means none.
     */
    private int hoverIndex = -1;
    private boolean pressed = false;
    private boolean dragging = false;
    private int touchDownX = -1;
    private int lastTouchY = -1;

    public ListPopupWidget(String label, int x, int y) {
        super(label, x, y);
    }

    /**
     * A commit reports the id stored at selectedIndex; closing without a commit reports nothing.
     */
    private void closePopup(boolean commit) {
        popupOpen = false;
        if (commit) notifyValueChanged(((Integer) itemIds.elementAt(selectedIndex))
                .intValue());
        capturingInput = false;
    }

    private void openPopup() {
        popupOpen = true;
        int listHeight = (bounds.bottom - bounds.top) * items.size();
        // The popup shows at most 5.5 rows. With 40-pixel rows and 8 items, the list is 320 pixels
        // and the cap is 11*40/2 = 220, so the popup is 220 pixels tall.
        int popupHeight = Math.min(listHeight, (11 * (bounds.bottom - bounds.top)) / 2);
        // The allowed vertical range is the global nav web view's content area, so
        // GlobalNavDialog.instance must exist here.
        int minTop = GlobalNavDialog.instance.webView.contentTop;
        int maxBottom = minTop;
        maxBottom += GlobalNavDialog.instance.webView.getContentHeight();
        // The popup is centered on the widget: with top 300 and row height 40, the center is 320,
        // and a 220-pixel popup spans 210..430.
        int centerY = bounds.top + ((bounds.bottom - bounds.top) >> 1);
        popupRect.top = centerY - (popupHeight >> 1);
        popupRect.bottom = popupRect.top + popupHeight;
        popupRect.left = bounds.left;
        popupRect.right = bounds.right;
        // keep the popup inside the visible area
        if (popupRect.top < minTop) {
            // The popup is shifted while keeping its height; if it is taller than the area, the
            // top limit wins.
            popupRect.top = minTop;
            popupRect.bottom = popupHeight + popupRect.top;
        } else if (popupRect.bottom > maxBottom) {
            popupRect.bottom = maxBottom;
            popupRect.top = popupRect.bottom - popupHeight;
        }
        // This matches the height cap: 5 rows fit under 5.5 rows, but 6 do not.
        scrollable = items.size() > 5;
        if (scrollable) {
            contentHeight = (bounds.bottom - bounds.top) * items.size();
            // A selection past row 4 is scrolled to the fifth visible row. With 40-pixel rows and
            // selectedIndex 7, the offset is 120. With 8 items this is clamped to 320 - 220 - 1 =
            // 99.
            if (selectedIndex > 4) {
                scrollOffset = (bounds.bottom - bounds.top) * (selectedIndex - 4);
                if (scrollOffset >= contentHeight - (popupRect.bottom - popupRect.top)) scrollOffset = contentHeight
                        - (popupRect.bottom - popupRect.top)
                        - 1;
            } else {
                scrollOffset = 0;
            }
        }
        hoverIndex = -1;
        pressed = false;
        dragging = false;
        capturingInput = true;
    }

    /**
     * Moving the finger up, so that y falls, raises the offset, and the result is clamped to the
     * same range openPopup uses.
     */
    private void dragScroll(int y) {
        if (scrollable) {
            scrollOffset += lastTouchY - y;
            lastTouchY = y;
            if (scrollOffset < 0) scrollOffset = 0;
            else if (scrollOffset >= contentHeight - (popupRect.bottom - popupRect.top)) scrollOffset = contentHeight
                    - (popupRect.bottom - popupRect.top)
                    - 1;
        }
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * Inserts before the first item that sorts after s using String.compareTo, so the list stays
     * sorted. An equal text met first is dropped along with its id, while repeated ids are not
     * checked.
     */
    public void addItem(int id, String s) {
        // items are kept sorted, duplicates are ignored
        for (int i = 0; i < items.size(); i++) {
            if (((String) items.elementAt(i)).equals(s)) return;
            if (((String) items.elementAt(i)).compareTo(s) > 0) {
                items.insertElementAt(s, i);
                itemIds.insertElementAt(new Integer(id), i);
                return;
            }
        }

        items.addElement(s);
        itemIds.addElement(new Integer(id));
    }

    @Override
	public void render(Canvas canvas) {
        drawBackground(canvas);
        if (popupOpen) {
            canvas.save();
            canvas.clipRect(popupRect);
            int rowHeight = bounds.bottom - bounds.top;
            // Up to seven rows from firstRow are drawn, enough to cover 5.5 visible rows plus a
            // partly scrolled one. With offset 99 and height 40, rows 2..7 of 8 are drawn.
            int firstRow = scrollOffset / rowHeight;
            int lastRow = Math.min(items.size() - 1, firstRow + 6);
            int originY = popupRect.top - scrollOffset;
            int left = popupRect.left;
            int width = popupRect.right - popupRect.left;
            Paint paint = Layout.style.textPaint;
            for (int row = firstRow; row <= lastRow; row++) {
                int rowTop = originY + row * rowHeight;
                GameUtils.drawGradientRect(canvas, row == hoverIndex ? Layout.selectedItemColors : Layout.itemColors, true, left, rowTop, left + width, rowTop + rowHeight);
                // The baseline is the row's middle plus half the text size, which puts the text
                // roughly at the vertical center.
                canvas.drawText((String) items.elementAt(row), left + (width >> 1), rowTop + (rowHeight >> 1) + paint.getTextSize() / 2.0F,
                        paint);
            }

            // The clip is removed first so the border can be drawn outside the popup rectangle.
            canvas.restore();
            // The border rectangle is grown by half a corner radius on each side.
            Layout.tmpRectF.top = popupRect.top - Layout.cornerRadius / 2.0F;
            Layout.tmpRectF.left = popupRect.left - Layout.cornerRadius / 2.0F;
            Layout.tmpRectF.bottom = popupRect.bottom + Layout.cornerRadius / 2.0F;
            Layout.tmpRectF.right = popupRect.right + Layout.cornerRadius / 2.0F;
            canvas.drawRoundRect(Layout.tmpRectF, Layout.cornerRadius, Layout.cornerRadius, Layout.style.borderPaint);
        } else {
            drawLabel(canvas, (String) items.elementAt(selectedIndex));
        }
    }

    @Override
	public boolean onTouch(int action, int x, int y) {
        if (popupOpen) {
            boolean inside = GameUtils.rectContains(popupRect, x, y);
            int row = -1;
            if (inside) {
                // Maps y to a list row and clamps it to a valid index. With popup top 210, y 240,
                // offset 99 and height 40, the row is (30+99)/40 = 3.
                row = (y - popupRect.top + scrollOffset) / (bounds.bottom - bounds.top);
                if (row < 0) row = 0;
                else if (row >= items.size()) row = items.size() - 1;
            }
            // Action codes are 0 = press, 1 = release, 2 = drag.
            if (action == 0) {
                if (!inside) {
                    closePopup(false);
                } else {
                    pressed = true;
                    touchDownX = x;
                    lastTouchY = y;
                    hoverIndex = row;
                }
            } else if (pressed && action == 2) {
                if (dragging) {
                    dragScroll(y);
                } else if (Math.abs(y - lastTouchY) >= Layout.touchSlop) {
                    dragging = true;
                    hoverIndex = -1;
                    dragScroll(y);
                }
            } else if (pressed && action == 1) {
                if (dragging) {
                    dragScroll(y);
                    dragging = false;
                } else if (Math.abs(y - lastTouchY) < Layout.touchSlop && Math.abs(x - touchDownX) < Layout.touchSlop) {
                    // The row chosen is the one hovered at the press.
                    setSelectedIndex(hoverIndex);
                    closePopup(true);
                }
                pressed = false;
            }
            return true;
        }
        // While closed, a press inside arms touchActive, and a release inside opens the popup and
        // makes this the active widget; any release disarms it.
        boolean insideBounds = GameUtils.rectContains(bounds, x, y);
        if (action == 0 && insideBounds) {
            touchActive = true;
            return true;
        }
        if (action == 2 && touchActive) return true;
        if (action == 1) {
            if (insideBounds && touchActive) {
                activeWidget = this;
                openPopup();
            }
            touchActive = false;
            return true;
        }
        return touchActive;
    }

    /**
     * The first row with a matching id is selected; an unknown id leaves the selection unchanged.
     */
    public void selectById(int id) {
        for (int i = 0; i < itemIds.size(); i++) if (((Integer) itemIds.elementAt(i))
                .intValue() == id) {
            setSelectedIndex(i);
            break;
        }

    }
}

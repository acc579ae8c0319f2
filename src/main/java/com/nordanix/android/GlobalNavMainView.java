/*
 * A web view that, while the nav dialog's first tab is selected, paints its own page instead of
 * web content: a tiled background, the shared Layout, an about label and the wrapped message
 * centered in a rounded panel, with touches routed to Layout.shared first. On any other tab it
 * draws the web page with the inherited progress strip. setMessage must run before the first
 * nav-tab draw, scroll-range query or touch, because wrappedLines is null until then and
 * contentHeight dereferences it.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.nordanix.android.gunbros_free.R;

import java.util.Vector;

public class GlobalNavMainView
      extends LoadingWebView
{
   /**
    * These are defaults only; loadSettings replaces all five with scaled values, scaling
    * cornerRadius from 6 and lineHeight from 15 rather than the 18 written here.
    */
   static public int margin = 9;
   static public int innerPadding = 18;
   static public int cornerRadius = 18;
   static public int topPadding = 20;
   static public int lineHeight = 18;
   public Paint textPaint = null;
   public Paint titlePaint = null;
   public Paint highlightPaint = null;
   public Paint backgroundPaint = null;
   public String aboutLabel = null;

   // State
   public int scrollOffset = 0;
   public String message = null;
   public Vector wrappedLines = null;
   private int scrollExtent = 1;



   public GlobalNavMainView() {
      super(GlobalNavActivity.context);
      Log.debug("~~ GlobalNavMainView created");

      setId(1201);
      setWebViewClient(new GlobalNavWebViewClient(this));
      loadSettings();

      textPaint = new Paint();
      textPaint.setAntiAlias(true);
      // This runs after loadSettings, so the text size is the scaled line height, and titlePaint
      // and highlightPaint copy it.
      textPaint.setTextSize(lineHeight);
      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setColor(0xff000000);

      titlePaint = new Paint(textPaint);
      titlePaint.setColor(0xff303030);
      titlePaint.setTextAlign(Paint.Align.LEFT);
      titlePaint.setFakeBoldText(true);

      highlightPaint = new Paint(titlePaint);
      highlightPaint.setColor(0xffffffff);

      backgroundPaint = new Paint();
      backgroundPaint.setAntiAlias(true);
      backgroundPaint.setColor(0xa0ffffff);
      aboutLabel = GameUtils.getResourceString(R.string.IDS_GNS_ABOUT);

      // The new Layout is not stored here; later sizing, drawing and touch handling go through
      // Layout.shared.
      new Layout(GlobalNavDialog.contentWidth - (margin << 1),
                 topPadding);
   }


   private void loadSettings() {
      margin = GameUtils.scaleFor320(9);
      innerPadding = GameUtils.scaleFor320(18);
      cornerRadius = GameUtils.scaleFor320(6);
      lineHeight = GameUtils.scaleFor320(15);
      topPadding = GameUtils.scaleFor320(20);
   }

   private final int contentHeight()
   {
      return lineHeight * wrappedLines.size();
   }

   private final int contentWidth()
   {
      // Message wrap width is the dialog width less two margins and two inner paddings; with 300,
      // 9 and 18 that is 300 - 18 - 36 = 246.
      return ((GlobalNavDialog.contentWidth - (margin << 1)) -
              (innerPadding << 1));
   }

   @Override
   protected void onCloseRequested() {
      GlobalNavDialog.instance.handleBack();
   }

   public void drawAboutLabel(Canvas canvas,
                              String label,
                              int top) {
      // The white copy one pixel lower is drawn first, so the dark title painted over it keeps a
      // one-pixel light edge beneath.
      canvas.drawText(label,
                      margin + Layout.margin,
                      top + (lineHeight >> 1) + 1,
                      highlightPaint);
      canvas.drawText(label,
                      margin + Layout.margin,
                      top + (lineHeight >> 1),
                      titlePaint);
   }

   public void setMessage(String message) {
      this.message = message;
      wrappedLines = GameUtils.wrapText(message,
                                        contentWidth(),
                                        textPaint);
   }

   /**
    * The result is never less than the view height, so the scroll range covers at least the
    * visible area. With margin 9, padding 18, top 20, four lines of 15 and a layout 100 high, the
    * sum is 18 + 36 + 40 + 60 + 100 = 254, and a 400-pixel view returns 400.
    */
   public int computeContentHeight() {
      return Math.max((margin << 1) +
                      (innerPadding << 1) +
                      (topPadding << 1) +
                      contentHeight() +
                      Layout.shared.getContentHeight(),
                      getHeight());
   }

   @Override
   protected int computeVerticalScrollExtent() {
      scrollExtent = super.computeVerticalScrollExtent();
      return scrollExtent;
   }

   @Override
   protected int computeVerticalScrollOffset() {
      // Stores the latest offset in the field as a side effect; onTouchEvent calls this to shift
      // touches into content coordinates.
      scrollOffset = super.computeVerticalScrollOffset();
      return scrollOffset;
   }

   @Override
   protected int computeVerticalScrollRange() {
      return isNavVisible() ? computeContentHeight() : super.computeVerticalScrollRange();
   }

   protected final boolean isNavVisible() {
      // Returns false when no dialog instance exists, so the view falls back to web rendering.
      return GlobalNavDialog.instance == null ? false : (GlobalNavDialog.instance.tabView.getSelectedTab() == 0);
   }

   @Override
   public void onDraw(Canvas canvas) {
      if (isNavVisible()) {
         Layout.shared.setWidth(getWidth() - (margin << 1));

         final int contentHeight = computeContentHeight();
         Drawable backgroundDrawable =
               GlobalNavDialog.instance.icons[8];
         int y = topPadding + Layout.shared.getContentHeight();

         // draw current scroll of tiled background
         GameUtils.tileDrawable(canvas,
                                backgroundDrawable,
                                0,
                                0,
                                getWidth(),
                                computeContentHeight());

         y += innerPadding;
         drawAboutLabel(canvas,
                        aboutLabel,
                        y);
         y += lineHeight;
         canvas.drawRoundRect(new RectF(margin,
                                        y,
                                        getWidth() - (margin << 1),
                                        contentHeight - (margin << 1)),
                              cornerRadius,
                              cornerRadius,
                              backgroundPaint);
         // ascent() is negative, so subtracting it moves y down by the font's ascent, and the
         // first baseline sits one margin plus one ascent below the panel top.
         y += margin - (int)textPaint.ascent(); // from top of margin

         {
            int x = getWidth() >> 1;

            for (int ii = 0;
                 ii < wrappedLines.size();
                 ++ii)
            {
               canvas.drawText((String)wrappedLines.elementAt(ii),
                               x,
                               y + (ii * lineHeight),
                               textPaint);
            }
         }

         Layout.shared.draw(canvas);
         // Requests another frame on every draw, so the nav page redraws continuously while its
         // tab is selected.
         invalidate();
      } else {
         super.onDraw(canvas);
         drawProgress(canvas);
      }
   }


   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // A touch that the layout consumes stops here; otherwise, and on any other tab, the web view
      // handles it.
      return (isNavVisible() && Layout.shared.onTouch(event.getAction(),
                                                      (int)event.getX(),
                                                      ((int)event.getY() +
                                                       computeVerticalScrollOffset())))
            ? true : super.onTouchEvent(event);
   }
}

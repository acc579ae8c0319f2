/*
 * Draws an item's name, price and wrapped description centered over a vertical gradient, with
 * corner brackets, inside the owner UiMetrics view. The setters size and wrap the text against the
 * owner's width and half its height, so the owner must already be laid out. onDraw draws text only
 * after all three setters have run; otherwise it draws only the gradient and logs which value is
 * missing.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Vector;

class ItemInfoView
      extends View
{
   final UiMetrics owner;

   public ItemInfoView(UiMetrics owner,
                       Context context) {
      super(context);
      this.owner = owner;
      gradientColors[0] = UiMetrics.gradientColors[0];
      gradientColors[1] = UiMetrics.gradientColors[1];

      namePaint = new Paint();
      namePaint.setAntiAlias(true);
      namePaint.setFilterBitmap(true);
      namePaint.setTextSize(UiMetrics.textSizeLarge);
      namePaint.setColor(Color.BLACK);
      namePaint.setTextAlign(Paint.Align.CENTER);
      namePaint.setFakeBoldText(true);

      pricePaint = new Paint();
      pricePaint.setAntiAlias(true);
      pricePaint.setFilterBitmap(true);
      pricePaint.setTextSize(UiMetrics.textSizeLarge);
      pricePaint.setColor(Color.BLACK);
      pricePaint.setTextAlign(Paint.Align.CENTER);
      pricePaint.setFakeBoldText(true);

      descPaint = new Paint();
      descPaint.setAntiAlias(true);
      descPaint.setFilterBitmap(true);
      descPaint.setTextSize(UiMetrics.textSizeSmall);
      descPaint.setColor(Color.BLACK);
      descPaint.setTextAlign(Paint.Align.CENTER);
      descPaint.setFakeBoldText(true);
   }

   private int ownerWidth() {
      return owner.getWidth();
   }

   private int ownerHalfHeight() {
      // Integer half of the owner height; 481 gives 240.
      return owner.getHeight() * 50 / 100;
   }


   public int[] gradientColors = new int[2];
   //
   private Paint namePaint = null;
   private String nameText = null;
   private Paint pricePaint = null;
   private String priceText = null;
   private Paint descPaint = null;
   private Vector descLines = null;
   //
   public void setPrice(String price) {
      // Copies the string; a null price throws NullPointerException here.
      priceText = new String(price);
   }
   public void setName(String name) {
      nameText = name;
      // Resets the paint to the large size before fitting, so every name is fitted starting from
      // the same size.
      namePaint.setTextSize(UiMetrics.textSizeLarge);
      GameUtils.fitTextToWidth(name,
                               namePaint,
                               ownerWidth() - (UiMetrics.padding << 1));
   }
   public void setDescription(String desc) {
      descPaint.setTextSize(UiMetrics.textSizeSmall);
      // The height budget is half the owner height less two paddings, the name size and twice the
      // price size; with owner height 480, padding 10 and all sizes 20, that is 240 - 80 = 160. It
      // reads the name paint's current size, so it depends on whatever setName left there.
      descLines =
            GameUtils.wrapTextScaled(desc,
                                     ownerWidth() - (UiMetrics.padding << 1),
                                     descPaint,
                                     (ownerHalfHeight() -
                                      (int)((UiMetrics.padding << 1) +
                                            namePaint.getTextSize() +
                                            pricePaint.getTextSize() +
                                            pricePaint.getTextSize())));
   }
   /**
    * The bottom gradient color is recomputed each draw by passing this view's last row as the
    * position and the owner's last row as the range end to interpolateColor, between the owner's
    * two gradient colors.
    */
   @Override
   protected void onDraw(Canvas canvas) {
      // mix background gradient with main view
      gradientColors[1] = GameUtils.interpolateColor(getHeight() - 1,
                                                     0,
                                                     owner.getHeight() - 1,
                                                     UiMetrics.gradientColors[0],
                                                     UiMetrics.gradientColors[1]);
      // draw background gradient
      GameUtils.drawGradientRect(canvas,
                                 gradientColors,
                                 true,
                                 0,
                                 0,
                                 getWidth(),
                                 getHeight());
      if (priceText != null &&
          nameText != null &&
          descLines != null) {
         int nameH = (int)namePaint.getTextSize();
         int priceH = (int)pricePaint.getTextSize();
         int descH = (int)descPaint.getTextSize();
         int pad = priceH >> 1;

         // Leftover height after padding and text; half of it goes above the name to center the
         // block. With height 240, padding 10, name and price size 20, description size 12 and
         // three lines, free height is 240 - 116 = 124, the name baseline is 10 + 62 + 20 = 92,
         // the price baseline is 92 + 10 + 20 = 122, and the first description line is at 144.
         int freeHeight =
               (getHeight() -
                ((UiMetrics.padding << 1) +
                 nameH +
                 priceH +
                 priceH +
                 descLines.size() * descH));
         int y = 0;

         // Text is centered on the owner's width rather than this view's, matching the width used
         // when fitting and wrapping.
         int x = ownerWidth() >> 1;

         y = UiMetrics.padding + (freeHeight >> 1) + nameH;

         canvas.drawText(nameText,
                         x,
                         y,
                         namePaint);
         y += pad + priceH;

         canvas.drawText(priceText,
                         x,
                         y,
                         pricePaint);
         y += pad + descH;
         for (int ii = 0; ii < descLines.size(); ++ii) {
            canvas.drawText((String)descLines.elementAt(ii),
                            x,
                            y,
                            descPaint);
            y += descH;
         }

         // draw outline
         GameUtils.drawCornerBrackets(canvas,
                                      owner.cornerPaint,
                                      0,
                                      0,
                                      3);
         GameUtils.drawCornerBrackets(canvas,
                                      owner.cornerPaint,
                                      getWidth() - 1,
                                      0,
                                      9);

         // Schedules a redraw five seconds later while all the text is set.
         postInvalidateDelayed(5000);
      } else {
         Log.debug("Warning: Necessary text is null.");
         Log.debug("Price: " + GameUtils.nullToText(priceText));
         Log.debug("Name: " + GameUtils.nullToText(nameText));
         Log.debug("Desc: " + (descLines == null ? "null" : "not null"));
      }
   }
}

/*
 * Web view base that adds JavaScript, an animated progress strip along its bottom edge, and
 * Back-key handling that never navigates back onto the blank close page. closeWebView loads that
 * page and clears history; when Back finds nothing to return to, the subclass's onCloseRequested
 * is called.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.nordanix.android.gunbros_free.R;

public abstract class LoadingWebView
   extends WebView
{
   public Drawable progressDrawable = null;
   public int animOffset = 0;
   public long lastFrameTime = 0;
   public boolean showProgress = false;


   public LoadingWebView(Context context) {
      super(context);
      Log.debug("~~ BaseWebView()");

      enablePlatformNotifications();
      getSettings().setJavaScriptEnabled(true);

      progressDrawable = GameUtils.getCachedDrawable(R.drawable.progress);
   }

   protected void drawProgress(Canvas canvas) {
      drawProgressWithScroll(canvas, true);
   }

   protected void drawProgressWithScroll(Canvas canvas, boolean useScroll) {
      int progress = getProgress();
      int dx = 0;
      int dy = 0;
      int h = getHeight();
      int w = getWidth();

      // The strip is shown while loading or when showProgress forces it. animOffset grows by the
      // real milliseconds between frames, and lastFrameTime returns to 0 when the strip is hidden,
      // so the first frame after reshowing adds nothing.
      if ((showProgress || progress < 100) && progressDrawable != null) {
         long time = System.currentTimeMillis();

         if (lastFrameTime != 0) {
            animOffset += (int)(time - lastFrameTime);
         }

         lastFrameTime = time;
         int dw = progressDrawable.getIntrinsicWidth();
         int dh = progressDrawable.getIntrinsicHeight();

         dy = h - dh + 1;

         // Adding the scroll position keeps the strip at the visible bottom of a scrolled page.
         if (useScroll) {
            dx = getScrollX();
            dy += getScrollY();
         }

         // Tiles overlap by one pixel and shift one tile width per second. With dw 33 and
         // animOffset 500, 500 * 33 / 1000 = 16 and 16 % 32 = 16, so tiling starts at x = -17 and
         // steps by 32.
         for (int x = -(dw - ((animOffset * dw / 1000) % (dw - 1))); x < w; x += dw - 1) {
            progressDrawable.setBounds(x + dx, dy, x + dx + dw - 1, dy + dh - 1);
            progressDrawable.draw(canvas);
         }

         invalidate();
      } else {
         lastFrameTime = 0;
      }
   }

   public void closeWebView() {
      loadDataWithBaseURL("glu://close", "<html><body></body></html>", "text/html", "utf-8", "glu://close");
      clearHistory();
   }

   protected abstract void onCloseRequested();


   /**
   * Handles the Back key: goes back in the history unless the previous
   * page is the close page, otherwise requests closing.
   */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean handled = false;

      if (keyCode == KeyEvent.KEYCODE_BACK) {
         boolean canGoBack = canGoBack();

         if (canGoBack) {
            // Back navigates only when neither the current page nor the previous history entry is
            // the close page.
            canGoBack = (!getUrl().equals("glu://close"));

            if (canGoBack) {
               WebBackForwardList bfl = copyBackForwardList();
               int index = bfl.getCurrentIndex();

               canGoBack = false;
               if (index > 0) {
                  canGoBack = !bfl.getItemAtIndex(index - 1).getUrl().equals("glu://close");
               }
            }
         }

         if (canGoBack) {
            goBack();
            invalidate();
         } else {
            onCloseRequested();
         }

         handled = true;
      } else {
         handled = super.onKeyDown(keyCode, event);
      }

      return handled;
   }
      
   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      boolean handled = false;

      if (keyCode == KeyEvent.KEYCODE_BACK) {
         // Consumes the Back release too, so the base web view never acts on it after onKeyDown
         // did.
         handled = true;
      } else {
         handled = super.onKeyUp(keyCode, event);
      }

      return handled;
   }

}

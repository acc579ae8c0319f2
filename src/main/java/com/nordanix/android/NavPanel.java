package com.nordanix.android;

import android.view.View;

/**
 * Base class for a paged grid of items with focus, scroll and zoom state that subclasses lay out
 * and draw.
 */
public abstract class NavPanel
{
   protected int columnCount = 0;
   protected int rowCount = 0;
   protected int focusIndex = 0;
   protected int itemWidth = 0;
   protected int itemHeight = 0;
   protected int scrollPosition = 0;
   /**
    * Starts at 1, so scaling by it defaults to no zoom.
    */
   protected int zoomLevel = 1;


   public abstract View createView();
   public abstract View createHeader();
   public abstract View createFooter();
   public abstract void setVisibleRange(int index);
   public abstract void setAlpha(int alpha);
   public abstract void update();
   public abstract int getItemCount();
   public abstract void handleTouch();
   public abstract int getRowOffset(int num);
   public abstract int getColumnOffset(int num);
   public abstract void setSpeed(int speed);
   public abstract void stop();
   public abstract void start();
   public abstract void reset();
   public abstract void setMode(int mode);
   public abstract boolean hasPrevious();
   public abstract boolean hasNext();
   public abstract int getScrollState();
   public abstract void setSelection(int index);
   public abstract int getSelection();
   public abstract int getRowCount();
   public abstract void layout();
   public abstract void release();

   /**
    * Always false and cannot be overridden, so callers checking it never use this panel.
    */
   public final boolean isSupported() {
      return false;
   }

   public final void setItemWidth(int width) {
      itemWidth = width;
   }

   /**
    * Stored as given without range checks.
    */
   public final void setZoomLevel(int zoomLevel) {
      this.zoomLevel = zoomLevel;
   }

   public final void setScrollPosition(int scrollPosition) {
      this.scrollPosition = scrollPosition;
   }
}

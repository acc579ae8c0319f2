/*
 * Abstract base whose subclasses supply every view, ad, state, timer and pointer method. The base
 * only holds protected integers, three of which its final setters write directly, and isSupported,
 * being final, reports false for every subclass.
 */
package com.nordanix.android;

import android.view.View;

/**
 * Base class of an ad provider that AdManager forwards to: it makes the ad views, shows the ads,
 * changes the ad state and counts its timers down each frame.
 */
public abstract class NavPanel
{
   protected int columnCount = 0;
   protected int rowCount = 0;
   protected int focusIndex = 0;
   protected int animationTimer = 0;
   protected int nextState = 0;
   protected int scrollPosition = 0;
   /**
    * Starts at 1, while every other field starts at 0.
    */
   protected int zoomLevel = 1;


   public abstract View getSmallAdView();
   public abstract View getLargeAdView();
   public abstract View getBannerView();
   public abstract void setAdsEnabled(int enabled);
   public abstract void postState(int state);
   public abstract void createAdViews();
   public abstract int getLargeAdHeight();
   public abstract void showSmallAd();
   /**
    * tick takes elapsed milliseconds; what its returned int means is left to each subclass.
    */
   public abstract int tick(int deltaTimeInMS);
   public abstract int getState(int num);
   public abstract void setState(int state);
   public abstract void stop();
   public abstract void start();
   public abstract void createAds();
   public abstract void onPointerDown(int xy);
   public abstract boolean hasPrevious();
   public abstract boolean isNotFullscreen();
   public abstract int getBannerHeight();
   public abstract void onPointerUp(int xy);
   public abstract int getBannerWidth();
   public abstract int getLargeAdWidth();
   public abstract void showLargeAd();
   public abstract void release();

   public final boolean isSupported() {
      return false;
   }

   /**
    * These setters store values as given, with no range checks.
    */
   public final void setAnimationTimer(int timer) {
      animationTimer = timer;
   }

   public final void setZoomLevel(int zoomLevel) {
      this.zoomLevel = zoomLevel;
   }

   public final void setScrollPosition(int scrollPosition) {
      this.scrollPosition = scrollPosition;
   }
}

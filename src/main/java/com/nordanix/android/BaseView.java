package com.nordanix.android;

import android.content.Context;
import android.view.View;

/**
 * Placeholder panel that does nothing.
 */
public class BaseView extends NavPanel
{
    private View smallAdView = null;
    private View largeAdView = null;
    private View bannerView = null;

    /**
     * Constructor. Creates the three empty views.
     *
     */
    public BaseView(Context context)
    {
        columnCount = 0;
        // The views are created once, so getSmallAdView, getLargeAdView and getBannerView return
        // the same objects on every call.
        smallAdView = new View(context);
        largeAdView = new View(context);
        bannerView = new View(context);
    }

    /**
     * Does nothing.
     */
    @Override
    public void createAdViews()
    {
        // Do nothing
    }

    /**
     * Does nothing.
     */
    @Override
    public void createAds()
    {

    }

    /**
     * Does nothing.
     */
    @Override
    public void start()
    {

    }

    /**
     * Does nothing.
     */
    @Override
    public void stop()
    {

    }

    /**
     * Does nothing.
     */
    @Override
    public void release()
    {
    }

    /**
     * Returns the large ad view.
     *
     * @return the large ad view.
     */
    @Override
    public View getLargeAdView()
    {
        return largeAdView;
    }

    /**
     * Not supported.
     *
     * @param xy is ignored.
     */
    @Override
    public void onPointerUp(int xy)
    {
        // Not supported
    }

    /**
     * Not supported.
     *
     * @param num
     *
     * @return 1.
     */
    @Override
    public int getState(int num)
    {
        return(1);
    }

    @Override
    public void showSmallAd() {
        // Do nothing
    }

    /**
     * Returns 0.
     *
     * @param deltaTimeInMS is ignored.
     *
     * @return 0.
     */
    @Override
    public int tick(int deltaTimeInMS)
    {
        return(0);
    }

    /**
     * setState, setAdsEnabled, onPointerDown, showLargeAd and postState all ignore their arguments,
     * because the panel has no ad to show.
     */
    @Override
    public void setState(int s)		{ /* Unused */ }

    @Override
    public void setAdsEnabled(int s)       {}

    @Override
    public void onPointerDown(int s)
    {
      /* Unused */
    }

    /**
     * Returns 1.
     *
     * @return 1.
     */
    @Override
    public int getLargeAdHeight()
    {
        return(1);
    }

    /**
     * Returns 1.
     *
     * @return 1.
     */
    @Override
    public int getLargeAdWidth()
    {
        return(1);
    }

    /**
     * Returns 1.
     *
     * @return 1.
     */
    @Override
    public int getBannerWidth()
    {
        return(1);
    }

    /**
     * Returns 0.
     *
     * @return 0.
     */
    @Override
    public int getBannerHeight()
    {
        return(0);
    }

    /**
     * Returns the small ad view.
     *
     * @return the small ad view.
     */
    @Override
    public View getSmallAdView()
    {
        return smallAdView;
    }

    /**
     * Returns the banner view.
     *
     */
    @Override
    public View getBannerView()
    {
        return bannerView;
    }

    /**
     * Always true.
     *
     * @return True unconditionally.
     */
    @Override
    public boolean hasPrevious()
    {
        // hasPrevious and isNotFullscreen are both fixed at true.
        return true;
    }

    /**
     * Always true.
     *
     * @return True unconditionally.
     */
    @Override
    public boolean isNotFullscreen()
    {
        return true;
    }

    @Override
    public void  showLargeAd() {}

    @Override
    public void postState(int a) {}
}

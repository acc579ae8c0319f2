/*
 * Keeps a static table of three ad controller slots and routes every ad call from the game to one
 * of two chosen controllers. init fills slot 1 with an AdBannerController and slot 2 with an
 * AdMarvelController when their build flags allow, and puts one shared DummyAdController
 * everywhere else. currentAds is always slot 1, while activeAds is slot 1 only when just the
 * adsense flag is on, and slot 2 otherwise. tick, setState and postState go to currentAds when no
 * GameSurfaceView instance exists, and to activeAds when one does. init must run before any
 * forwarding method, because they all dereference these fields, and destroy nulls them again.
 */
package com.nordanix.android;

import android.view.View;

import java.util.Vector;

public class AdManager
{
    /**
     * After init these always point into adsList. If neither flag is on, both point to the same
     * dummy instance.
     */
    private static Vector adsList = null;
    private static NavPanel currentAds = null;
    private static NavPanel activeAds = null;

    /**
     * Remaining time in milliseconds of the hide timer.
     */
    private static int hideTimer = 0;

    /**
     * Used to build log lines such as the state changes in AdBannerController. A value outside
     * 0..7, such as 9, yields "UNKNOWN (9)".
     */
    public static String getStateName(int state)
    {
        String str;
        switch (state)
        {
            case AdManager.AD_STATE_INIT:
                str = "AD_STATE_INIT";
                break;
            case AdManager.AD_STATE_HIDE:
                str = "AD_STATE_HIDE";
                break;
            case AdManager.AD_STATE_FETCH_BANNER:
                str = "AD_STATE_FETCH_BANNER";
                break;
            case AdManager.AD_STATE_SHOW_BANNER:
                str = "AD_STATE_SHOW_BANNER";
                break;
            case AdManager.AD_STATE_FETCH_EXPANDABLE:
                str = "AD_STATE_FETCH_EXPANDABLE";
                break;
            case AdManager.AD_STATE_SHOW_EXPANDABLE:
                str = "AD_STATE_SHOW_EXPANDABLE";
                break;
            case AdManager.AD_STATE_FETCH_FULLSCREEN:
                str = "AD_STATE_FETCH_FULLSCREEN";
                break;
            case AdManager.AD_STATE_SHOW_FULLSCREEN:
                str = "AD_STATE_SHOW_FULLSCREEN";
                break;
            default:
                str = "UNKNOWN (" + state + ")";
                break;
        }
        return str;
    }

    public static void init()
    {
        adsList = new Vector();
        DummyAdController defaultAds = new DummyAdController();
        int dummyCount = 0;

        // Slot 0 never matches either index, so it always gets the dummy and dummyCount is at
        // least 1. With adsense on and admarvel off, the slots are [dummy, AdBannerController,
        // dummy] and dummyCount is 2.
        for (int i = 0; i < AdManager.AD_COUNT; i++)
        {
            if          (BuildFlags.adsenseEnabled && i == ADVMOB_INDEX) {
            		adsList.addElement(new AdBannerController());
            	} else if   (BuildFlags.admarvelEnabled && i == ADMARVEL_INDEX) {
            		adsList.addElement(new AdMarvelController());
        		} else {
                // One DummyAdController instance is reused for every dummy slot rather than
                // creating one per slot.
                adsList.addElement(defaultAds);
                dummyCount++;
            }
        }

        currentAds = (NavPanel)adsList.elementAt(ADVMOB_INDEX);
    	// With both flags on, calls split across two controllers: currentAds is the banner slot
    	// and activeAds is the AdMarvel slot.
    	if ( BuildFlags.adsenseEnabled && !BuildFlags.admarvelEnabled) {
    		activeAds = (NavPanel)adsList.elementAt(ADVMOB_INDEX);
    	} else {
    		activeAds = (NavPanel)adsList.elementAt(ADMARVEL_INDEX);
    	}

        // Ads are switched off globally only when all three slots hold the dummy, which means
        // neither provider flag was set.
        if (dummyCount == AdManager.AD_COUNT) BuildFlags.adsEnabled = false;
    }

    public static void destroy()
    {
        // After destroy, every forwarding method would throw a NullPointerException until init
        // runs again.
        if (adsList != null) adsList.removeAllElements();

        adsList = null;
        currentAds = null;
        activeAds = null;
    }

    public static void onPointerDown(int application)
    {
        activeAds.onPointerDown(application);
    }

    public static void onPointerUp(int application)
    {
        activeAds.onPointerUp(application);
    }

    public static void createAds()
    {
        activeAds.start();
    }

    public static int getState(int application)
    {
        return activeAds.getState(application);
    }

    public static void onPause()
    {
        activeAds.stop();
    }

    /**
     * In AdBannerController, createAds fills the shared key array that buildAdRequest reads, so
     * this must run before any ad request is built there.
     */
    public static void onCreate()
    {
        currentAds.createAds();
    }

    public static void setAdState(int application)
    {
        activeAds.setAdsEnabled(application);
    }

    public static void initAdViews()
    {
        activeAds.createAdViews();
    }

    public static void setAdLayout(int application)
    {
        activeAds.setAnimationTimer(application);
    }

    public static View getAdView()
    {
        return activeAds.getSmallAdView();
    }

    public static void setAdEnabled(int application)
    {
        activeAds.setScrollPosition(application);
    }

    public static View getLargeAdView()
    {
        return activeAds.getLargeAdView();
    }

    public static void setAdSize(int application)
    {
        activeAds.setZoomLevel(application);
    }

    public static View getBannerView()
    {
        return currentAds.getBannerView();
    }

    /**
     * application is elapsed milliseconds, the same unit the controllers' tick subtracts from
     * their timers. hideTimer can overshoot below zero, which isHideTimerExpired still counts as
     * expired.
     */
    public static int updateAds(int application)
    {
        if (hideTimer > 0) hideTimer -= application;
        return (GameSurfaceView.instance==null) ?
               currentAds.tick(application) : activeAds.tick(application);
    }

    public static int getWidth()
    {
        return currentAds.getLargeAdWidth();
    }

    /**
     * Applies the state change immediately on the caller's thread. postAdMessage instead queues it
     * through the controller's postState, which AdBannerController sends to its Handler.
     */
    public static void sendAdMessage(int application)
    {
        if (GameSurfaceView.instance == null)
        {
            currentAds.setState(application);
        }
        else
        {
            activeAds.setState(application);
        }
    }

    public static int getHeight()
    {
        return currentAds.getLargeAdHeight();
    }

    public static void postAdMessage(int application)
    {
        if (GameSurfaceView.instance == null)
        {
            currentAds.postState(application);
        }
        else
        {
            activeAds.postState(application);
        }
    }

    public static int getBannerHeight()
    {
        return activeAds.getBannerHeight();
    }

    public static void showSmallAd()
    {
        activeAds.showSmallAd();
    }

    public static void showLargeAd()
    {
        activeAds.showLargeAd();
    }

    public static int getBannerWidth()
    {
        return activeAds.getBannerWidth();
    }

    public static void onResume()
    {
        activeAds.release();
    }

    public static boolean isNotFullscreen()
    {
        return activeAds.isNotFullscreen();
    }

    public static boolean isReady()
    {
        return activeAds.hasPrevious();
    }

     public static boolean isVisible()
     {
         return activeAds.isSupported();
     }

    /**
     * A zero or negative delay falls back to 7000 ms. For example, setHideDelay(0) followed by
     * updateAds(16) every frame expires on the 438th call, when hideTimer reaches -8.
     */
    public static void setHideDelay(int delay)
    {
        hideTimer = delay > 0 ? delay : AdManager.DEFAULT_HIDE_DELAY;
    }

    /**
     * Gets whether the configured hide timer has expired.
     *
     * @return true if the hide timer is expired, false otherwise
     */
    public static boolean isHideTimerExpired()
    {
        return hideTimer <= 0;
    }


    /**
     * Number of ad provider slots.
     */
    public static final int AD_COUNT = 3;

    /**
     * Slot positions in adsList that may receive a real controller. They must stay below AD_COUNT.
     */
    private static final int ADVMOB_INDEX = 1;
    private static final int ADMARVEL_INDEX = 2;

    /**
     * States come in fetch/show pairs per ad kind. getStateName must be kept in step with these
     * values.
     */
    public static final int AD_STATE_INIT     = 0;
    public static final int AD_STATE_HIDE     = 1;

    public static final int AD_STATE_FETCH_BANNER     = 2;
    public static final int AD_STATE_SHOW_BANNER      = 3;

    public static final int AD_STATE_FETCH_EXPANDABLE = 4;
    public static final int AD_STATE_SHOW_EXPANDABLE  = 5;

    public static final int AD_STATE_FETCH_FULLSCREEN = 6;
    public static final int AD_STATE_SHOW_FULLSCREEN  = 7;

    public static final int DEFAULT_HIDE_DELAY = 7 * 1000;
}

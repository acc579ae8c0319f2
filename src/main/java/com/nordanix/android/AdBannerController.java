package com.nordanix.android;

import android.os.Handler;
import android.view.View;

import com.google.ads.GoogleAdView;

/**
 * Ad panel backed by GoogleAdView; with GameSurfaceView present it drives canvas overlays and
 * timed refreshes, otherwise only the banner view is shown or hidden.
 */
public class AdBannerController extends NavPanel
{
    private int bannerTimer = 0;
    private int expandableTimer = 0;
    private int fullscreenTimer = 0;

    private int adState = -1;
    private int adHeight = 0;

    private com.google.ads.c smallAdRequest = null;
    private com.google.ads.c largeAdRequest = null;

    private GoogleAdView bannerView = null;
    private GoogleAdView smallAdView = null;
    private GoogleAdView largeAdView = null;

    private Handler handler = new AdStateHandler(this);

    /**
     * Keyword sets; one is picked at random for each ad request.
     */
    private static final String[] adKeys = GameConstants.genreTags;

    /**
     * Shared by every instance; filled in createAds(), so buildAdRequest must not run before it.
     */
    private static String[] decodedKeys = null;
    private void copyKeys()
    {
        decodedKeys = new String[adKeys.length];
        for (int i = 0; i < adKeys.length; i++)
        {
            decodedKeys[i] = adKeys[i];
        }
    }
    /**
     * Creates an ad request with the specified format and colors.
     *
     * @param bgColor
     *          HTML hex for the color of the ad's background.
     */
    private com.google.ads.c buildAdRequest(com.google.ads.q format, String bgColor, String textColor,
            String borderColor, String linkColor, String urlColor)
    {
        com.google.ads.c adRequest = new com.google.ads.c("ca-mb-app-pub-XXXXXXXXXXXXXXXX")
                .h("Example Studio")
                .a("Gun Bros Free")
                .a(format)
                .b("YOUR_CHANNEL_ID")
                .i(decodedKeys[GameUtils.randomBelow(decodedKeys.length)])
                .a(false);

        // Null colours are skipped so the request keeps whatever it already had for that
        // attribute.
        if (bgColor != null)    adRequest.d(bgColor);
        if (textColor != null)  adRequest.c(textColor);
        if (linkColor != null)  adRequest.e(linkColor);
        if (borderColor != null) adRequest.f(borderColor);
        if (urlColor != null)   adRequest.g(urlColor);

        return adRequest;
    }

    @Override
    public int getState(int application)
    {
        return adState;
    }

    /**
     * Creates the banner Google Ad View and the ad requests.
     */
    @Override
    public void createAds()
    {
        Log.d("~~ createAds()");

        // Must run before buildAdRequest below, which reads decodedKeys.
        copyKeys();

        bannerView = new GoogleAdView(GameLet.instance);
        if (!BuildFlags.adsEnabled)
        {
            // make sure we start invisible if advertising not enabled
            bannerView.setVisibility(View.GONE);
        }
        else
        {
            // Requests are built only with ads enabled; with ads off they stay null and
            // showSmallAd/showLargeAd would pass null to the views.
            smallAdRequest = buildAdRequest(com.google.ads.q.FORMAT_320x50, "ddbb55", "ddbb55", "333333", "000000", "666666");
            largeAdRequest = buildAdRequest(com.google.ads.q.FORMAT_300x250, "cccccc", "000000", "ece284", "ffffff", "999999");
        }
    }

    @Override
    public void createAdViews()
    {
        // New views are made on every call, replacing any earlier ones.
        smallAdView = new GoogleAdView(GameLet.instance);
        largeAdView = new GoogleAdView(GameLet.instance);

        if (!BuildFlags.adsEnabled)
        {
            // make sure we start invisible if advertising not enabled
            smallAdView.setVisibility(View.GONE);
            largeAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public View getBannerView()
    {
        return bannerView;
    }

    @Override
    public View getLargeAdView()
    {
        return largeAdView;
    }

    @Override
    public View getSmallAdView()
    {
        return smallAdView;
    }

    @Override
    public void start()
    {
    }

    @Override
    public void setAdsEnabled(int value)
    {
        // Only value 1 enables ads; the state is then reset to 1 immediately and any pending
        // scheduled change is dropped by clearing animationTimer.
        BuildFlags.adsEnabled = (value == 1);
        animationTimer = 0;
        setState(1);
    }

    @Override
    public int getLargeAdWidth()
    {
        return GameUtils.scaleFor320(300);
    }

    @Override
    public int getLargeAdHeight()
    {
        return GameUtils.scaleFor320(250);
    }

    @Override
    public int getBannerWidth()
    {
        return GameUtils.scaleFor320(320);
    }

    @Override
    public int getBannerHeight()
    {
        return GameUtils.scaleFor320(50);
    }

    @Override
    public void onPointerDown(int application)
    {
        // The argument packs x in the upper 16 bits and y in the lower 16; the shift is
        // arithmetic, so an x with the top bit set comes out negative.
        GluCanvasOverlayGroup.instance.handleTouch(0, application>>16, application & 0x0000FFFF);
    }

    @Override
    public void onPointerUp(int application)
    {
        GluCanvasOverlayGroup.instance.handleTouch(2, application>>16, application & 0x0000FFFF);
    }

    @Override
    public void setState(int state)
    {
        // With ads disabled every request collapses to HIDE, whatever state was asked for, and is
        // carried out below so that a shown ad is hidden.
        if (!BuildFlags.adsEnabled)
        {
            state = AdManager.AD_STATE_HIDE;
            adHeight = 0;
        }

        if (adState != state)
        {
            Log.d("Changing ad state from " + AdManager.getStateName(adState) +
                  " to " + AdManager.getStateName(state));
        }

        // Overlay path: a change requested while animationTimer is counting down is parked in
        // nextState and applied by tick once it reaches zero.
        if (GameSurfaceView.instance != null)
        {
            // Use OpenGL overlays when possible
            if (animationTimer > 0)
            {
                // If we're in the middle of an animation, schedule our next
                // state change to occur once the animation is complete
                nextState = state;
                return;
            }

            // No state change happens until createAdViews() has created both views; adState stays
            // unchanged, so the same request can be retried later.
            if (smallAdView == null || largeAdView == null)
            {
                // Make sure views are instantiated before trying to use them
                return;
            }

            final GameSurfaceView view = GameSurfaceView.instance;

            final GoogleAdView banner = smallAdView;
            final GoogleAdView fullscreen = largeAdView;

            if (adState != state)
            {
                switch (state)
                {
                case AdManager.AD_STATE_INIT:
                    break;

                case AdManager.AD_STATE_HIDE:
                    // Hide all four overlays and stop both refresh timers so tick does not
                    // request new ads while hidden.
                    GluCanvasOverlayGroup.instance.setOverlayVisible(0, false);
                    GluCanvasOverlayGroup.instance.setOverlayVisible(1, false);
                    GluCanvasOverlayGroup.instance.setOverlayVisible(3, false);
                    GluCanvasOverlayGroup.instance.setOverlayVisible(2, false);


                    bannerTimer = 0;
                    expandableTimer = 0;
                    break;

                case AdManager.AD_STATE_SHOW_BANNER:
                    GluCanvasOverlayGroup.instance.setOverlayVisible(1, false);
                    GluCanvasOverlayGroup.instance.setOverlayVisible(3, false);
                    GluCanvasOverlayGroup.instance.setOverlayVisible(2, false);

                    GluCanvasOverlayGroup.instance.setOverlayVisible(0, true);
                    GluCanvasOverlayGroup.instance.setOverlaySize(0, getBannerWidth(), getBannerHeight());
                    GluCanvasOverlayGroup.instance.requestBannerAd();
                    // Banner refresh period in milliseconds, counted down in tick.
                    bannerTimer = 30000;
                    break;

                case AdManager.AD_STATE_SHOW_FULLSCREEN:
                    GluCanvasOverlayGroup.instance.setOverlayVisible(0, false);
                    GluCanvasOverlayGroup.instance.setOverlayVisible(1, true);
                    GluCanvasOverlayGroup.instance.setOverlayVisible(3, true);
                    GluCanvasOverlayGroup.instance.setOverlayVisible(2, true);
                    GluCanvasOverlayGroup.instance.setOverlaySize(2, getBannerWidth(), GameUtils.scaleFor320(250));
                    GluCanvasOverlayGroup.instance.requestFullscreenAd();
                    // Fullscreen refresh period in milliseconds, counted down in tick.
                    expandableTimer = 45000;
                    break;

                case AdManager.AD_STATE_FETCH_EXPANDABLE:
                case AdManager.AD_STATE_SHOW_EXPANDABLE:
                    Log.d("Expandable not implemented yet.");
                    break;

                default:
                    break;
                }

                // Recorded even for states with no action here, so a repeat of the same state is a
                // no-op.
                adState = state;
            }
        }
        else if (bannerView != null)
        {
            // Without OpenGL overlays only the banner view is used
            if (adState == state) return;

            switch (state)
            {
            case AdManager.AD_STATE_INIT:
            case AdManager.AD_STATE_HIDE:
                bannerView.setVisibility(View.INVISIBLE);
                adHeight = 0;
                break;

            case AdManager.AD_STATE_SHOW_FULLSCREEN:
                bannerView.setVisibility(View.VISIBLE);
                bannerView.a(largeAdRequest);

                adHeight = GameUtils.scaleFor320(250);
                // Fullscreen stays up for 25 seconds; tick then posts messages 1 and 7
                // through the handler.
                fullscreenTimer = 25000;
                break;

            case AdManager.AD_STATE_FETCH_BANNER:
            case AdManager.AD_STATE_SHOW_BANNER:
                break;

            default:
                break;
            }

            adState = state;
        }
    }

    public AdBannerController()
    {
        super();
        columnCount = 1;
    }

    @Override
    public void showSmallAd()
    {
        Log.d("Showing small ad...");
        smallAdView.a(smallAdRequest);
    }

    @Override
    public void showLargeAd()
    {
        Log.d("Showing large ad...");
        largeAdView.a(largeAdRequest);
    }

    @Override
    public boolean isNotFullscreen()
    {
       // False only while fullscreen is showing.
       return adState != AdManager.AD_STATE_SHOW_FULLSCREEN;
    }

    @Override
    public boolean hasPrevious()
    {
        return true;
    }

    @Override
    public int tick(int application)
    {
        // Called once per frame with the elapsed milliseconds; always returns 1.
        if (GameSurfaceView.instance == null)
        {
            if (fullscreenTimer > 0)
            {
                if (adState == AdManager.AD_STATE_SHOW_FULLSCREEN)
                {
                    // The fullscreen timer runs only while in fullscreen; on expiry it is not
                    // reset, so it fires once per show.
                    fullscreenTimer -= application;
                    if (fullscreenTimer <= 0)
                    {
                        postState(1);
                        postState(7);
                    }
                }
            }
        }
        else
        {
            columnIndex++;
            position += application;
            // Apply a state change that was scheduled during an animation
            if (animationTimer > 0)
            {
                animationTimer -= application;
                if (animationTimer <= 0)
                {
                    // Scheduled state 0 means nothing was stored before the animation ran out, so
                    // the transition fires with INIT.
                    if (nextState == AdManager.AD_STATE_INIT)
                    {
                        Log.d("===========================================================================\n"
                              + "AD STATE FLOW PROBLEM, MUST SET TIMERS AND ATTRIBUTES BEFORE CHANGING STATE\n"
                              + "===========================================================================");
                    }
                    setState(nextState);
                    nextState = 0;
                }
            }
            if (scrollPosition > 0) scrollPosition -= application;

            if (bannerTimer > 0)
            {
                if (adState == AdManager.AD_STATE_SHOW_BANNER)
                {
                    bannerTimer -= application;
                    // On expiry a fresh banner is requested and the 30-second period restarts,
                    // giving a steady refresh while the banner is shown.
                    if (bannerTimer <= 0)
                    {
                        GluCanvasOverlayGroup.instance.requestBannerAd();
                        bannerTimer = 30000;
                    }
                }
            }
            if (expandableTimer > 0)
            {
                if (adState == AdManager.AD_STATE_SHOW_FULLSCREEN)
                {
                    expandableTimer -= application;
                    if (expandableTimer <= 0)
                    {
                        GluCanvasOverlayGroup.instance.requestFullscreenAd();
                        expandableTimer = 45000;
                    }
                }
            }
        }

        return 1;
    }

    @Override
    public void release()
    {

    }

    @Override
    public void stop()
    {

    }

    @Override
    public void postState(int application)
    {
        // Posts the code to AdStateHandler instead of acting now, so the work runs on that
        // handler's thread.
        handler.sendEmptyMessage(application);
    }


}

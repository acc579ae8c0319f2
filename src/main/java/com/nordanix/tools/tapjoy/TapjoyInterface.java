/*
 * Connects a game's Android activity to the Tapjoy SDK: it tracks Tapjoy points, queries a
 * featured app, and fetches and places a display-ad banner. All state is static. The single
 * instance THIS is handed to every SDK request, so results come back through its callback methods,
 * which update the fields that the static getters read. initialize must run first, because it sets
 * usedActivity, which the banner paths dereference. Banner view work is posted to the activity's
 * handler rather than done in the calling method.
 */
package com.nordanix.tools.tapjoy;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.nordanix.platform.android.GluPlatformActivity;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

public final class TapjoyInterface
    implements TapjoyDisplayAdNotifier,
        TapjoyFeaturedAppNotifier,
        TapjoyNotifier,
        TapjoySpendPointsNotifier
{
    private static final String TAPJOY_INTERFACE = "TapjoyInterface";

    /**
     * The one notifier object passed to every SDK call, so spend, points, featured-app and
     * display-ad results all reach the callbacks below.
     */
    private static TapjoyInterface THIS = new TapjoyInterface();

    /**
     * Set only by initialize. showAd, hideAd and getDisplayAdResponse post work to its handler,
     * and TryToShowBanner reads the screen size from it.
     */
    private static GluPlatformActivity usedActivity = null;

    private static boolean featuredAppQueryInProgress = false;
    private static TapjoyFeaturedAppObject featuredAppInfo = null;
    private static boolean showFeaturedAppView = false;

    /**
     * Tapjoy points are multiplied by this to give game currency.
     */
    private static int POINTS_EXCHANGE_RATE = 1;
    
    /**
     * Local balance that callers may spend. It rises by the increase in the server total and falls
     * by the decrease seen after a spend, so it can also be raised directly by debugGivePoints.
     */
    private static int remainingPointTotal = 0;
    /**
     * Last server point total this class accounted for. Deltas against it keep the same points
     * from being added to remainingPointTotal twice.
     */
    private static int lastTapjoyPointTotal = 0;
    private static int previousConsumedThisSession = 0;
    /**
     * Set while a getTapPoints request from getRemainingTapjoyPoints is pending. Both points
     * callbacks clear it, so repeated polling sends at most one request at a time.
     */
    private static boolean isRemainingTapjoyPointsBeingGot = false;
    
    private static boolean isBannerRequested = false;
    private static boolean isBannerBeingShown = false;
    /**
     * Number of display-ad retries left after a failure. showAd sets it to 1.
     */
    private static int retrySeveralTimes = 0;
    // Banner placement and position.
    private static int bannerPos = 0;
    /**
     * Used as the banner's top-left padding only when bannerPos selects no alignment rule in
     * TryToShowBanner.
     */
    private static int bannerX = 0;
    private static int bannerY = 0;
    // Ad banner view.
    private static View bannerView = null;
    /**
     * Full-screen wrapper that holds the banner view. It is kept after hiding, so
     * TryToRestoreShownBanner can make it visible again.
     */
    private static LinearLayout bannerLayout = null;
    // counters
    private static int adCount = 0;
    private static int adCount2 = 0;

	//------------------------------------------------------------------
    private static synchronized void TryToHideBanner()
    {
    	if (bannerLayout != null)
    	{
        	// INVISIBLE keeps the wrapper attached to the window, which TryToRestoreShownBanner
        	// relies on to show it again without a new layout pass.
        	bannerLayout.setVisibility(View.INVISIBLE);
        	TapjoyLog.d(TAPJOY_INTERFACE, "Banner has been hidden");
    	}
    }
    
  //------------------------------------------------------------------
    private static synchronized void TryToRestoreShownBanner()
    {
    	// Only restores a wrapper left from an earlier display, and only while a banner request is
    	// active.
    	if (isBannerRequested && bannerLayout != null && !isBannerBeingShown)
    	{
        	bannerLayout.setVisibility(View.VISIBLE);
        	isBannerBeingShown = true;
        	TapjoyLog.d(TAPJOY_INTERFACE, "Banner has been shown (or rather, restored)");
    	}
    }

    //------------------------------------------------------------------
    private static synchronized void TryToShowBanner()
    {
    	// hideAd clears both of these before this posted runnable runs, so a hide that arrives in
    	// between leaves the screen untouched.
    	if (isBannerBeingShown && bannerView != null)
    	{
    		TapjoyLog.d(TAPJOY_INTERFACE, "Display banner");
    		int bw = bannerView.getLayoutParams().width;
    		int bh = bannerView.getLayoutParams().height;
    		TapjoyLog.d(TAPJOY_INTERFACE, "Banner dimensions: " + bw + " x " + bh);
    		int sw = ((WindowManager)usedActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    		int sh = ((WindowManager)usedActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
    		TapjoyLog.d(TAPJOY_INTERFACE, "Screen dimensions: " + sw + " x " + sh);
    		// Scales the banner down in proportion to fit the screen width, then the height.
    		// Example: a 480x75 banner on a 320-wide screen becomes 320x50.
    		if (bw > sw)
    		{
        		bh = bh * sw / bw;
        		bw = sw;
    		}
    		if (bh > sh)
    		{
    			bw = bw * sh / bh;
    			bh = sh;
    		}
    		LayoutParams bannerLayoutParams = new LayoutParams(bw, bh);
    		bannerView.setLayoutParams(bannerLayoutParams);
    		LinearLayout banner = new LinearLayout(usedActivity);
    		int posx = 0;
    		int posy = 0;
    		banner.setLayoutParams(new LayoutParams(sw, sh));
    		TapjoyLog.d(TAPJOY_INTERFACE, "bannerPos: " + bannerPos);
    		// bannerPos bit flags: 0 is centred, 0x1 alone is top, 0x1|0x2 is bottom, 0x8 alone is
    		// right, 0x8|0x4 is left, and 0x10 with the low four bits clear pins the banner to
    		// (0,0). Any other value uses bannerX and bannerY.
    		boolean isCenterAligned = bannerPos == 0;
    		boolean isTopAligned = (bannerPos & 0x1) > 0 && (bannerPos & 0x2) == 0;
    		boolean isBottomAligned = (bannerPos & 0x1) > 0 && (bannerPos & 0x2) > 0;
    		boolean isRightAligned = (bannerPos & 0x8) > 0 && (bannerPos & 0x4) == 0;
    		boolean isLeftAligned = (bannerPos & 0x8) > 0 && (bannerPos & 0x4) > 0;
    		boolean isTopBottomJustified = (bannerPos & 0x10) > 0 && (bannerPos & 0xF) == 0;
    		posx = bannerX;
    		posy = bannerY;
    		// Every aligned case starts from the centre. Example: a 320x50 banner on a 320x480
    		// screen with pos 0x3 gets (0,215) here, then bottom alignment moves y to 430.
    		if (isCenterAligned || isTopAligned || isBottomAligned || isRightAligned || isLeftAligned)
    		{
    			posx = (sw - bw) / 2;
    			posy = (sh - bh) / 2;
    		}
    		if (isTopAligned && !isBottomAligned) posy = 0;
    		// Bottom alignment keeps x centred, as top alignment does. A right (0x8) or left
    		// (0x4|0x8) flag can still override x below.
    		if (isBottomAligned && !isTopAligned)
    		{
    			posy = sh - bh;
    		}
    		if (isRightAligned && !isLeftAligned) posx = sw - bw;
    		if (isLeftAligned && !isRightAligned) posx = 0;
    		if (isTopBottomJustified)
    		{
    			posx = 0;
    			posy = 0;
    		}
    		// The wrapper fills the screen, so left and top padding place the banner at (posx,
    		// posy).
    		banner.setPadding(posx, posy, 0, 0);
    		banner.addView(bannerView);
    		// The previous wrapper is hidden and taken off the window before it is replaced.
    		if (bannerLayout != null)
    		{
    			bannerLayout.setVisibility(View.GONE);
    			if (bannerLayout.getParent() instanceof ViewGroup)
    			{
    				((ViewGroup)bannerLayout.getParent()).removeView(bannerLayout);
    			}
    			bannerLayout = null;
    		}
    		// The new wrapper becomes current and is made visible even when addContentView throws
    		// below.
    		bannerLayout = banner;
    		try
    		{
    			usedActivity.getWindow().addContentView(bannerLayout, new LayoutParams(sw, sh));
    		}
            catch (Exception e)
            {
            	TapjoyLog.d(TAPJOY_INTERFACE, "Cannot display banner, error: " + e.getMessage());
            }
        	bannerLayout.setVisibility(View.VISIBLE);
        	TapjoyLog.d(TAPJOY_INTERFACE, "Banner has been shown");
    	}
    }

    //------------------------------------------------------------------
    public static synchronized boolean canDisplayInterface()
    {
        // Most methods here skip their SDK request while this is false.
        return TapjoyConnect.getTapjoyConnectInstance() != null;
    }

    //------------------------------------------------------------------
    public static synchronized void clearGetPointsData()
    {
        // After this reset, the next points update counts the whole server total as new. Example:
        // with a server total of 30, getUpdatePoints adds 30 to remainingPointTotal again.
        lastTapjoyPointTotal = 0;
    }

    //------------------------------------------------------------------
    public static synchronized void closeTapjoyInterface()
    {
    }

    //------------------------------------------------------------------
    public static synchronized boolean consumeTapjoyPoints(int pointTotal)
    {
    	boolean result = false;
    	TapjoyConnect conn = TapjoyConnect.getTapjoyConnectInstance();
    	// Checks only against the local balance. A negative amount or a shortfall returns false
    	// and sends nothing.
    	if (conn != null && pointTotal >= 0 && remainingPointTotal >= pointTotal)
    	{
    		// Returns true once the request is sent, not once it succeeds. remainingPointTotal
    		// falls only when getSpendPointsResponse reports a lower server total.
    		conn.spendTapPoints(pointTotal, THIS);
    		// Records the requested amount whether or not the spend later succeeds.
    		previousConsumedThisSession = pointTotal;
    		result = true;
    	}
        return result;
    }

    //------------------------------------------------------------------
    public static synchronized int convertPointsToGameCurrency(int pointAmount)
    {
        // With the rate at 1, 25 points give 25 units of currency.
        return POINTS_EXCHANGE_RATE * pointAmount;
    }
    
    //------------------------------------------------------------------
    public static synchronized void debugGivePoints(int pointAmount)
    {
        remainingPointTotal += pointAmount;
    }

    //------------------------------------------------------------------
    public static synchronized void destroy()
    {
    }

    //------------------------------------------------------------------
    @Override
    public synchronized void getDisplayAdResponse(final View banner)
    {
        TapjoyLog.d(TAPJOY_INTERFACE, "getDisplayAd succeeded");
        // A banner that arrives after hideAd or after retries ran out is dropped.
        if (isBannerRequested)
        {
	        bannerView = banner;
	        // Set before posting, because TryToShowBanner does nothing unless this flag is true.
	        isBannerBeingShown = true;
			usedActivity.getHandler().post(new Runnable()
			{
			    public void run()
			    {
			    	TryToShowBanner();
			    }
			});
        }
    }

    //------------------------------------------------------------------
    @Override
    public synchronized void getDisplayAdResponseFailed(String error)
    {
        TapjoyLog.d(TAPJOY_INTERFACE, "getDisplayAd failed, error: " + error);
        if (isBannerRequested)
        {
        	// showAd allows one retry, so a request that fails twice clears isBannerRequested, and
        	// a later showAd can request again.
        	if (retrySeveralTimes > 0)
        	{
                TapjoyLog.d(TAPJOY_INTERFACE, "getDisplayAd will be retried up to " + retrySeveralTimes + " times.");
            	--retrySeveralTimes;
                TapjoyConnect.getTapjoyConnectInstance().getDisplayAd(this);
        	}
        	else
        	{
	            isBannerRequested = false;
        	}
        }
    }

    //------------------------------------------------------------------
    public static synchronized int getExchangeRate()
    {
        return POINTS_EXCHANGE_RATE;
    }
    
    //------------------------------------------------------------------
    public static synchronized TapjoyFeaturedAppObject getFeaturedApp()
    {
        return featuredAppInfo;
    }

    //------------------------------------------------------------------
    public static synchronized boolean getFeaturedAppQueryState()
    {
        return featuredAppQueryInProgress;
    }

    //------------------------------------------------------------------
    @Override
    public synchronized void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredApp)
    {
        TapjoyLog.d(TAPJOY_INTERFACE, "getFeaturedAppResponse succeeded");

        // Clears the in-progress flag that queryFeaturedApp set, so callers polling
        // getFeaturedAppQueryState see the query end.
        featuredAppInfo = featuredApp;
        featuredAppQueryInProgress = false;
        showFeaturedAppView = true;
    }

    //------------------------------------------------------------------
    @Override
    public synchronized void getFeaturedAppResponseFailed(String error)
    {
        TapjoyLog.d(TAPJOY_INTERFACE, "getFeaturedAppResponse failed, error " + error);
        featuredAppInfo = null;
        featuredAppQueryInProgress = false;
    }

    //------------------------------------------------------------------
    public static synchronized int getLastTapjoyPointTotal()
    {
        // Sends a new request on every call without the pending guard. The value returned is the
        // one from before this request is answered.
        TapjoyConnect conn = TapjoyConnect.getTapjoyConnectInstance();
        if (conn != null)
        {
            conn.getTapPoints(THIS);
        }
        return lastTapjoyPointTotal;
    }
    
    //------------------------------------------------------------------
    public static synchronized int getPreviousConsumedThisSession()
    {
        return previousConsumedThisSession;
    }
    
    //------------------------------------------------------------------
    public static synchronized int getRemainingTapjoyPoints()
    {
        // Returns the cached balance at once; the fresh total arrives later through
        // getUpdatePoints.
        if (!isRemainingTapjoyPointsBeingGot)
        {
            TapjoyConnect conn = TapjoyConnect.getTapjoyConnectInstance();
            if (conn != null)
            {
                conn.getTapPoints(THIS);
                isRemainingTapjoyPointsBeingGot = true;
            }
        }
        return remainingPointTotal;
    }

    //------------------------------------------------------------------
    public static synchronized void hideAd()
    {
    	// Cleared first, so a display-ad response still in flight is ignored.
    	isBannerRequested = false;
    	if (isBannerBeingShown)
    	{
    		isBannerBeingShown = false;
    		bannerView = null;
			usedActivity.getHandler().post(new Runnable()
			{
			    public void run()
			    {
			    	TryToHideBanner();
			    }
			});
    	}
    }

    //------------------------------------------------------------------
    public static synchronized void initialize(Context activity, String partnerId, String partnerPassword)
    {
        // The cast requires the context to be a GluPlatformActivity, and a ClassCastException is
        // thrown before any SDK call otherwise.
        usedActivity = (GluPlatformActivity)activity;
        TapjoyConnect.requestTapjoyConnect(activity, partnerId, partnerPassword);
    }

    //------------------------------------------------------------------
    public static synchronized boolean interfaceIsOpen()
    {
        return false;
    }

    //------------------------------------------------------------------
    public static synchronized boolean isVisible()
    {
        return isBannerBeingShown;
    }

    //------------------------------------------------------------------
    public static synchronized void onresume()
    {
        TapjoyConnect conn = TapjoyConnect.getTapjoyConnectInstance();
        if (conn != null)
        {
            conn.getTapPoints(THIS);
        }
    }

    //------------------------------------------------------------------
    public static synchronized void openTapjoyInterface()
    {
        TapjoyConnect conn = TapjoyConnect.getTapjoyConnectInstance();
        if (conn != null)
        {
            conn.showOffers();
        }
    }

    //------------------------------------------------------------------
    public static synchronized void queryFeaturedApp()
    {
        TapjoyConnect conn = TapjoyConnect.getTapjoyConnectInstance();
        if (conn != null)
        {
            conn.getFeaturedApp(THIS);
            // Set only when a request was actually sent. The featured-app callbacks clear it.
            featuredAppQueryInProgress = true;
        }
    }

    //------------------------------------------------------------------
    public static synchronized void resetFeaturedApp()
    {
        featuredAppInfo = null;
        featuredAppQueryInProgress = false;
    }

    //------------------------------------------------------------------
    public static synchronized int sendSubscribeComplete()
    {
        String ACTION_ID = "YOUR_TAPJOY_ACTION_ID";
        TapjoyLog.d(TAPJOY_INTERFACE, "sendSubscribeComplete(): " + ACTION_ID);
        // Returns 1 whatever the outcome, and does not check for a connect instance.
        TapjoyConnect.getTapjoyConnectInstance().actionComplete(ACTION_ID);
        
        return 1;
    }

    //------------------------------------------------------------------
    public static synchronized void showAd(int pos, int posx, int posy)
    {
    	TapjoyConnect conn = TapjoyConnect.getTapjoyConnectInstance();
        if (conn != null)
        {
        	// Position is stored even when a request is already pending, so the next
        	// TryToShowBanner uses the latest values.
        	bannerPos = pos;
        	bannerX = posx;
        	bannerY = posy;
        	retrySeveralTimes = 1;
        	// While a request is pending, repeat calls send no further getDisplayAd.
        	if (!isBannerRequested)
        	{
	        	isBannerRequested = true;
	            conn.getDisplayAd(THIS);
	            TapjoyLog.d(TAPJOY_INTERFACE, "showAd requested to display ad");
	            if (!isBannerBeingShown)
	            {
	    			// Re-shows the wrapper from the previous ad at once while the new ad loads.
	    			usedActivity.getHandler().post(new Runnable()
	    			{
	    			    public void run()
	    			    {
	    			    	TryToRestoreShownBanner();
	    			    }
	    			});
	            }
        	}
        }
    }

    //------------------------------------------------------------------
    public static synchronized void tick(int frameDeltaMillis)
    {
    }

    //------------------------------------------------------------------
    @Override
    public synchronized void getSpendPointsResponse(String currencyName, int pointTotal)
    {
        TapjoyLog.d(TAPJOY_INTERFACE, "spendTapPoints succeeded, currencyName: " + currencyName + ", pointTotal: " + pointTotal);
        // Only a drop in the server total is applied. Example: with lastTapjoyPointTotal at 50 and
        // remainingPointTotal at 50, a spend of 20 that reports a total of 30 lowers
        // remainingPointTotal to 30.
        if (lastTapjoyPointTotal > pointTotal)
        {
            remainingPointTotal -= (lastTapjoyPointTotal - pointTotal);
            // Clamped because debugGivePoints or clearGetPointsData can leave the local balance
            // out of step with the server delta.
            if (remainingPointTotal < 0) remainingPointTotal = 0;
            lastTapjoyPointTotal = pointTotal;
        }
    }

    //------------------------------------------------------------------
    @Override
    public synchronized void getSpendPointsResponseFailed(String error)
    {
        TapjoyLog.d(TAPJOY_INTERFACE, "spendTapPoints failed, error: " + error);
    }

    //------------------------------------------------------------------
    @Override
    public synchronized void getUpdatePoints(String currencyName, int pointTotal)
    {
        TapjoyLog.d(TAPJOY_INTERFACE, "getTapPoints succeeded, currencyName: " + currencyName + ", pointTotal: " + pointTotal);
        // Only increases are added here. A lower server total is left for getSpendPointsResponse
        // to account for.
        if (pointTotal > lastTapjoyPointTotal)
        {
            remainingPointTotal += pointTotal - lastTapjoyPointTotal;
            lastTapjoyPointTotal = pointTotal;
        }
        isRemainingTapjoyPointsBeingGot = false;
    }

    //------------------------------------------------------------------
    @Override
    public synchronized void getUpdatePointsFailed(String error)
    {
        TapjoyLog.d(TAPJOY_INTERFACE, "getTapPoints failed, error: " + error);
        // Cleared on failure as well, so the next getRemainingTapjoyPoints call can send a new
        // request.
        isRemainingTapjoyPointsBeingGot = false;
    }
}

package com.nordanix.android.admarvel;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.Utils;
import com.nordanix.platform.android.GluPlatformActivity;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Drives one banner through a small state machine. WAIT_REFRESH counts down in tick, then a
 * request moves it to UNKNOWN until the listener reports LOADED or FAILED. All state is static, so
 * a second instance shares and overwrites it.
 */
public class GluAdMarvel implements AdMarvelView.AdMarvelViewListener
{
	// Constants...
	private static final String TAG = "GluAdMarvel";
	/**
	 * Milliseconds, reduced by the deltas passed to tick: 30000 requests a new ad 30 s after one
	 * is shown.
	 */
	private static final int ADMARVEL_REFRESH_TIMER = 30000;
	/**
	 * Milliseconds to wait after a failed request before asking again.
	 */
	private static final int ADMARVEL_RETRY_TIMER = 15000;
	private static final String ADMARVEL_PARTNER_ID = "YOUR_ADMARVEL_PARTNER_ID";

	// Banner Colors
    private static final int ADMARVEL_BACKGROUND_COLOR = 0x00000000;  // 1st byte is alpha, bits 23-16 are red, bits 15-8 are green, bits 7-0 are blue.
    private static final int ADMARVEL_TEXT_BACKGROUND_COLOR = 0x00726D6D;  // 1st byte is alpha, bits 23-16 are red, bits 15-8 are green, bits 7-0 are blue.
    private static final int ADMARVEL_TEXT_BORDER_COLOR = 0x00000000;  // 1st byte is alpha, bits 23-16 are red, bits 15-8 are green, bits 7-0 are blue.
    private static final int ADMARVEL_TEXT_FONT_COLOR = 0x00000000;  // 1st byte is alpha, bits 23-16 are red, bits 15-8 are green, bits 7-0 are blue.


	/**
	 * Set right after a request is sent. tick ignores this state, so nothing happens until a
	 * listener callback arrives.
	 */
	private static final int ADMARVEL_STATE_UNKNOWN = 0;
	private static final int ADMARVEL_STATE_LOADED = 1;
	private static final int ADMARVEL_STATE_FAILED = 2;
	private static final int ADMARVEL_STATE_WAIT_REFRESH = 3;
	
	private static final int ADMARVEL_POSITION_TOP         = 0;
	private static final int ADMARVEL_POSITION_BOTTOM      = 1;
	private static final int ADMARVEL_POSITION_BOTTOMRIGHT = 2;
	private static final int ADMARVEL_POSITION_TOPRIGHT    = 3;
	private static final int ADMARVEL_POSITION_FULLSCREEN  = 4;
	private static final int ADMARVEL_POSITION_BOTTOMLEFT  = 5;
	
	// Local Data
	private static AdMarvelView m_view = null;
    private static LinearLayout m_linearLayout = null;
			
	private static GluPlatformActivity m_activity = null;
	
	private static String m_smallBannerID = null;
	private static String m_largeBannerID = null;
	private static boolean m_isTabletSize = false;
	private static boolean m_showBanner = false;
	
	private static int m_bannerState = ADMARVEL_STATE_WAIT_REFRESH;
	private static int m_refreshTimer = ADMARVEL_REFRESH_TIMER;

	private static int m_bannerX = 0;
	private static int m_bannerY = 0;
	private static int m_bannerPos = 0;
		
	private static HashMap<String, String> m_targetParams = null;
	
	public static int screenWidth;
	public static int screenHeight;
	public static int shift;
	
	public static final int MINIMUM_REASONABLE_WVGA_DIMENSION = 480;
	public static final int MINIMUM_REASONABLE_DVGA_DIMENSION = 600;
	public static final int MINIMUM_REASONABLE_QXGA_DIMENSION = 1280;
	
	// C'tor
	public GluAdMarvel(GluPlatformActivity activity, int smallBannerID, int largeBannerID)
	{
        // Assign
        m_activity = activity;
        m_smallBannerID = Integer.toString(smallBannerID);
        m_largeBannerID = Integer.toString(largeBannerID);
        m_showBanner = false;
        
        // Negative so the first tick requests an ad
        m_bannerState = ADMARVEL_STATE_WAIT_REFRESH;
        m_refreshTimer = -100;
        
        // Targeting parameters
        m_targetParams = new HashMap<String, String>();
		TelephonyManager telephonyManager = (TelephonyManager)m_activity.getSystemService(Context.TELEPHONY_SERVICE);
		try {
		if (telephonyManager != null)
		{				
		    String imeiID = telephonyManager.getDeviceId();
		    if (imeiID != null)
		    {
		    	m_targetParams.put("IMEI_ID", imeiID.toLowerCase());
		    }
		    else
		    {
		    	// The serial is looked up but not used
		    	try
				{
					Class<?> buildClass = Class.forName("android.os.Build");
					Field serialField = buildClass.getField("SERIAL");
					serialField.get(null);
				}						
				catch (Throwable t)
				{
				}	
		    }			    
		}			
		} catch (SecurityException e) {
			// No device id without READ_PHONE_STATE, and none for apps from API 29 on: no IMEI target
		}
                
        // Set position
        m_bannerX = 0;
        m_bannerY = 0;
        m_bannerPos = ADMARVEL_POSITION_TOP;
        
        // Create View and hide
        {
        	Runnable createView = new Runnable() {
				public final void run() {
					createAdMarvelView();
				}
			};
			// The view is built later, on the activity's handler. Until that post runs, m_view is
			// null and every posted runnable and request is skipped.
			m_activity.getHandler().post(createView);
        }
        	        
		return;
	}
	
	
	// Button Update
	private void displayBanner()
	{
		if (m_showBanner)
		{
			Runnable showBanner = new Runnable() {
				public final void run() {
					if (m_view == null) return;
					// Set size
					int bannerHeight = m_view.getHeight();
					if (bannerHeight >= 0)
					{
						// Use fixed heights for tablet and phone banners
						bannerHeight = m_isTabletSize? 100 : 75;
					}					
					// Fixed widths, matching the 640 and 480 used for shift in createAdMarvelView.
					// Change them together.
					int bannerWidth = m_isTabletSize? 640 : MINIMUM_REASONABLE_WVGA_DIMENSION;

					// Update position
                    int bannerX = m_bannerX;
                    int bannerY = m_bannerY;
                                        
                    // Only the pair (-1, -1) selects a preset position. Any other pair is used as
                    // a pixel offset as given.
                    if (m_bannerX == -1 && m_bannerY == -1)
                    {
                        switch (m_bannerPos)
                        {
						case ADMARVEL_POSITION_TOP:
							// Centered horizontally: an 800 wide phone screen gives (800 - 480) /
							// 2 = 160.
							bannerX = (screenWidth - bannerWidth) / 2;
							bannerY = 0;
							break;
							
						case ADMARVEL_POSITION_BOTTOM:
                            bannerX = (screenWidth - bannerWidth) / 2;
							bannerY = screenHeight - bannerHeight;
							break;
							
                        case ADMARVEL_POSITION_BOTTOMRIGHT:
                            bannerX = screenWidth - bannerWidth;
                            bannerY = screenHeight - bannerHeight;
                            break;
							
                        case ADMARVEL_POSITION_BOTTOMLEFT:
                            bannerX = 0;
                            bannerY = screenHeight - bannerHeight;
                            break;
							
                        case ADMARVEL_POSITION_TOPRIGHT:
                            bannerX = screenWidth  - bannerWidth;
                            bannerY = 0;
							break;
								
                        // FULLSCREEN and unknown positions keep the raw (-1, -1).
                        default:
                            break;
                        }
                    }
                    
                    // Update the X and Y to work with Banner and Real location
                    if (m_view.getWidth() == screenWidth)
                    {
                    	bannerX -= shift;
                    }                    
                    
                    // Position comes from padding. The layout fills the screen with TOP|LEFT
                    // gravity, so left and top padding place the view.
                    m_linearLayout.setPadding(bannerX, bannerY, 0, 0);
					m_view.setVisibility(View.VISIBLE);
					m_linearLayout.setVisibility(View.VISIBLE);
				}
			};
			m_activity.getHandler().post(showBanner);
		}
	}
	
	/**
	 * Runs on the handler like displayBanner. If posted before the view exists, it does nothing.
	 */
	private void hideBanner()
	{
		Runnable hideBanner = new Runnable() {
			public final void run() {
				if (m_view == null) return;
				m_view.setVisibility(View.INVISIBLE);
				m_linearLayout.setVisibility(View.INVISIBLE);
			}
		};
		m_activity.getHandler().post(hideBanner);
	}
	
	// Main function
	private void prefetchBanner()
	{
		// The large ID is used only when createAdMarvelView found a tablet-sized screen.
		m_view.requestNewAd(m_targetParams, ADMARVEL_PARTNER_ID, m_isTabletSize ? m_largeBannerID : m_smallBannerID);	
	}
		
	// State updates
	private void updateBannerState()
	{
		// Handles transitions
		// Is there an ad?
		if ((m_bannerState == ADMARVEL_STATE_LOADED) && m_showBanner)
		{
			m_bannerState = ADMARVEL_STATE_WAIT_REFRESH;
			// Restarts the countdown from the full period for each shown ad.
			m_refreshTimer = ADMARVEL_REFRESH_TIMER;
		}
		
		// Failed get an ad?
		if (m_bannerState == ADMARVEL_STATE_FAILED)
		{
			m_bannerState = ADMARVEL_STATE_WAIT_REFRESH;
			m_refreshTimer = ADMARVEL_RETRY_TIMER;
		}
		
		// Waiting to prefetch ad.
		if (m_bannerState == ADMARVEL_STATE_WAIT_REFRESH)
		{
			// The view is created by a post from the constructor; until then the request waits
			if (m_refreshTimer < 0 && m_view != null)
			{
				prefetchBanner();
				// UNKNOWN stops tick from counting until the listener reports back, so only one
				// request is outstanding at a time.
				m_bannerState = ADMARVEL_STATE_UNKNOWN;
			}
		}
		
		// Update Banner visibility
		if (!m_showBanner)
		{
			// Remove it
			hideBanner();
		}
		else
		{
			displayBanner();
		}
		
	}
	
	// AdMarvel Helpers
	public void createAdMarvelView()
	{
		try
		{
			WindowManager wm = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();
	        
	        screenWidth = display.getWidth();
	        screenHeight = m_activity.getDisplayHeight();
	        
	        // Tablet Size?
	        m_isTabletSize = (Math.min(screenWidth, screenHeight)) > MINIMUM_REASONABLE_DVGA_DIMENSION;
	        
	        //create the AdMarvel view
	        m_view = new AdMarvelView(m_activity);
	        m_view.setAdMarvelBackgroundColor(ADMARVEL_BACKGROUND_COLOR);
	        m_view.setTextBackgroundColor(ADMARVEL_TEXT_BACKGROUND_COLOR);
	        m_view.setTextBorderColor(ADMARVEL_TEXT_BORDER_COLOR);
	        m_view.setTextFontColor(ADMARVEL_TEXT_FONT_COLOR);
	                
	        //set listener for AdMarvel callbacks
	        m_view.setListener(this);
	        	
	        //hide the ad view until an ad is received
	        m_view.setVisibility(View.INVISIBLE);
            
	        // Create a layout for the View & Render
	        m_linearLayout = new LinearLayout(m_activity);
	        // The layout covers the whole screen, so padding can place the banner anywhere on it.
	        m_linearLayout.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));        	
	        m_linearLayout.setVisibility(View.INVISIBLE);
	        m_linearLayout.setGravity(Gravity.TOP | Gravity.LEFT);

	        m_view.setHorizontalGravity(Gravity.LEFT);
	        m_linearLayout.setPadding(0, 0, 0, 0);
	        m_linearLayout.addView(m_view);
	        // addContentView layers the layout over the existing content instead of replacing it.
	        m_activity.getWindow().addContentView(
					m_linearLayout,
					new ViewGroup.LayoutParams(screenWidth, screenHeight));

	        if (m_isTabletSize)
	        {
	        	// Half the space beside a centered banner: a 1280 wide tablet gives (1280 - 640) /
	        	// 2 = 320.
	        	shift = (screenWidth - 640) / 2;
	        }
	        else
	        {
	        	shift = (screenWidth - 480) / 2;
	        }          
	        	
	        // Fixed shift for these screen widths
	        if (screenWidth == 960)
        	{
        		shift = 200;        		
        	}
	        else if (screenWidth == 1024)
        	{
        		shift = 200;        		
        	}        	
		}
		catch(Exception e)
		{
			// No banner: the views are dropped, so no ad is requested, shown or hidden
			Log.e(TAG, "Cannot create the AdMarvel view", e);
			m_view = null;
			m_linearLayout = null;
		}
        
        return;
	}

	@Override
	public void onClickAd(AdMarvelView adView, String url) {
	}

	@Override
	public void onClose() {
	}

	@Override
	public void onExpand() {
	}

	@Override
	public void onFailedToReceiveAd(AdMarvelView adView, int errorCode, Utils.ErrorReason errorReason) {
		// Failed to get an ad
		m_bannerState = ADMARVEL_STATE_FAILED;
		// Callbacks feed the same state machine as tick, and FAILED becomes a 15 s retry.
		updateBannerState();
	}

	@Override
	public void onReceiveAd(AdMarvelView adView) {
		// Ok we have an ad
		m_bannerState = ADMARVEL_STATE_LOADED;
		updateBannerState();	
	}

	@Override
	public void onRequestAd(AdMarvelView adView) {
	}
	
	// Show the banner
	public void showAd(int bannerPos, int bannerX, int bannerY)
	{		
		// Set flag
		m_bannerX = bannerX;
		m_bannerY = bannerY;
		m_bannerPos = bannerPos;
		// Set before updateBannerState, so a loaded ad starts its refresh countdown and is posted
		// for display.
		m_showBanner = true;
		updateBannerState();
	}	
	
	public void hideAd()
	{
		// Set flag
		m_showBanner = false;
		// Only hides the banner. A running countdown in WAIT_REFRESH keeps going in tick and still
		// requests ads.
		updateBannerState();
	}
	
	public boolean isVisible()
	{
		// isShown is false until the view and all its ancestors are visible and attached.
		return m_view != null && m_view.isShown();
	}
	
	// Called every frame
	public void tick(int deltaTimeInMS)
	{		
		// Waiting for refresh?
		if (m_bannerState == ADMARVEL_STATE_WAIT_REFRESH)
		{
			// Update
			if (m_refreshTimer >= 0) {
				// Counts down only from non-negative values. Once below zero, the timer stays
				// there until a state change resets it.
				m_refreshTimer -= deltaTimeInMS;
			}
			
			// Each tick below zero calls updateBannerState again, which sends the request only
			// once the view exists.
			if (m_refreshTimer < 0) 
			{
				updateBannerState();
			}
		}
	}	
	

}

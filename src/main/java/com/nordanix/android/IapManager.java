/*
 * Picks one payment handler at startup and routes pause, resume, shutdown and product queries to
 * it through static state. initPayment chooses the handler from build flags and properties, then
 * registers every product id from GameConstants.coinPackages. addProduct needs a non-null handler,
 * while the pause, resume, shutdown and query methods check for null themselves. The event id
 * constants and eventName provide readable names for logging.
 */
package com.nordanix.android;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Wrapper for main IAP payment handling
 *
 */

public class IapManager
{
	/**
	 * Null means no payment handler is active; initPayment and shutdownPayment both reset it,
	 * along with state, which goes back to -1.
	 */
	public static IapHandler handler = null;
	public static int state = -1;
	/**
	 * Maps each handler-specific key from getProductKey to its product id; a repeated key replaces
	 * the earlier entry.
	 */
	public static Hashtable productIds = new Hashtable();

    static public String eventName(int eventId)
    {
    	// Each listed event constant maps to its own name; any other id, such as 0x0010, gives
    	// UNKNOWN (16).
    	switch (eventId)
    	{
    	case IAP_EVENT_IS_IAP_SUPPORTED:                return "IAP_EVENT_IS_IAP_SUPPORTED";
    	case IAP_EVENT_BUY_PRODUCT:                     return "IAP_EVENT_BUY_PRODUCT";
    	case IAP_EVENT_RESTORE_UNCLAIMED_ITEMS:         return "IAP_EVENT_RESTORE_UNCLAIMED_ITEMS";
    	case IAP_EVENT_INIT:                            return "IAP_EVENT_INIT";
    	case IAP_EVENT_GET_TRANSACTION_STATE:           return "IAP_EVENT_GET_TRANSACTION_STATE";
    	case IAP_EVENT_TICK:                            return "IAP_EVENT_TICK";
    	case IAP_EVENT_GET_PRODUCT_TYPE:                return "IAP_EVENT_GET_PRODUCT_TYPE";
    	case IAP_EVENT_IS_PRODUCT_VALID:                return "IAP_EVENT_IS_PRODUCT_VALID";
    	case IAP_EVENT_DOES_IAP_HAVE_BUTTON:            return "IAP_EVENT_DOES_IAP_HAVE_BUTTON";
    	case IAP_EVENT_SET_BUTTON_CENTER_XY:            return "IAP_EVENT_SET_BUTTON_CENTER_XY";
    	case IAP_EVENT_SET_BUTTON_VISIBLE:              return "IAP_EVENT_SET_BUTTON_VISIBLE";
    	case IAP_EVENT_IS_IAP_CONNECTED:                return "IAP_EVENT_IS_IAP_CONNECTED";
    	case IAP_EVENT_QUERY_SINGLE_PRODUCT:            return "IAP_EVENT_QUERY_SINGLE_PRODUCT";
    	case IAP_EVENT_IS_ITEM_SUPPORTED:               return "IAP_EVENT_IS_ITEM_SUPPORTED";
        case IAP_EVENT_REQUEST_ITEM_REAL_PRODUCT_ID:    return "IAP_EVENT_REQUEST_ITEM_REAL_PRODUCT_ID";
        case IAP_EVENT_REQUEST_ITEM_PRODUCT_NAME:       return "IAP_EVENT_REQUEST_ITEM_PRODUCT_NAME";
        case IAP_EVENT_REQUEST_ITEM_PRODUCT_DESCRIPTION:return "IAP_EVENT_REQUEST_ITEM_PRODUCT_DESCRIPTION";
        case IAP_EVENT_REQUEST_ITEM_PRODUCT_PRICE:      return "IAP_EVENT_REQUEST_ITEM_PRODUCT_PRICE";
        case IAP_EVENT_REQUEST_ITEM_CURRENCY_SYMBOL:    return "IAP_EVENT_REQUEST_ITEM_CURRENCY_SYMBOL";
       }
    	return "UNKNOWN (" + eventId + ")";
    }
    
    /**
     * Both arguments are ignored and the result is always a dollar sign.
     */
    public static final String currencySymbol(String country, String currency){
		return "$";
	}
	
	public static void addProduct(String productId){
		// Dereferences handler, so this may only run once a handler is set, which initPayment
		// ensures before calling it.
		String key = handler.getProductKey(productId);
		productIds.put(key, productId);
		Log.debug("added... " + key + " / " + (String)productIds.get(key) + " ...to hash");
	}
	
    public static boolean isEnabled(){
    	if(handler == null)
    		return false;
    	else
    		return handler.isSupported();
    }
    
	/**
	 * A product is supported when its mask from coinPackages shares a bit with the module's
	 * supported-products value. With mask 15 and a value of 4, 4 & 15 = 4 is non-zero, so the
	 * result is true; an unknown name or a null module gives false.
	 */
	public static boolean hasProductFlag(IapHandler connectedIapModule, String productName){
	
		Long flag = (Long) GameConstants.coinPackages.get(productName);
	
		if(flag == null || connectedIapModule == null)
			return false;
		else {
			return (connectedIapModule.getProductsSupport() & flag) != 0;
		}
	}
	
	
	
	public static void initPayment()
	{
		// Clears any earlier choice first, so a call that selects nothing leaves payments
		// disabled.
		handler=null; state = -1;
		
		//get purchase mode from game system
		String androidMarket = (String)GameLet.instance.properties.get("Glu-Android-Market");
		String marketOverride = (String)GameLet.instance.properties.get("Glu-No-IAP");

		// The no-IAP property set to exactly true skips handler selection entirely.
		if(marketOverride== null || !marketOverride.equals( "true"))
		{
			// The first matching branch wins. The market handler needs its build flag, the market
			// property absent or true, and SDK level 4 or higher; later flags are checked only
			// when this fails, and some branches only log and leave handler null.
			if (BuildFlags.marketEnabled && (androidMarket== null || androidMarket.equals( "true")) && GameLet.instance.sdkLevel >= 4)
			{
				Log.debug( "payment: Google");
				handler = new StubGoogleIap(null);
			}
			else if (BuildFlags.bokuEnabled)
			{
				Log.debug( "payment: BOKU");
				handler = new ActivityResultPage();
			}
			else if (BuildFlags.bangoEnabled)
			{
				Log.debug( "payment: Bongo [TODO]");
			}
			else if (BuildFlags.verizonIapEnabled)
			{
				Log.debug( "payment: Verizon IAP [TODO]");
			}
			else if (BuildFlags.vodafoneIapEnabled)
			{
				Log.debug( "payment: Verizon IAP [TODO]");
			}
			else if (BuildFlags.paypalEnabled)
			{
				Log.debug( "payment: PayPal");
				handler = new PayPalIap();
			}
			else
			{
				Log.debug( "payment not supported");
			}
			
			// Every coinPackages key is registered with the handler, in the Hashtable's
			// enumeration order rather than the listing order.
			if (handler != null)
			{
				//add our available product Ids to the handler
				Enumeration keys = GameConstants.coinPackages.keys();
				while(keys.hasMoreElements()){
					String nextProductId = (String)keys.nextElement();
					addProduct(nextProductId);
				}
				
			}
		}
	}
	
	public static boolean isProductSupported(String productId)
	{
		return hasProductFlag(handler, productId);
	}
	

	public static void shutdownPayment()
	{
		state = -1;
		// The handler is shut down before the references are dropped, and the market handler's
		// static instance is cleared as well.
		if (handler != null)
		{
			handler.shutdown();
		}
		handler = null;
		StubGoogleIap.instance = null;
	}
	
	
	public static void pausePayment()
	{
		if (handler != null)
		{
			handler.pause();
		}
	}


	public static void resumePayment()
	{
		if (handler != null)
		{
			handler.resume();
		}
	}


	public static boolean usesPayPal()
	{
		return handler != null && (handler instanceof PayPalIap);
	}


	public static int getPaymentState()
	{
		return state;
	}
	
	////////////////////////////////////////////////////////////////////////////
	// IAP EVENT IDS
	
	public static final int IAP_EVENT_IS_IAP_SUPPORTED             = 0x0001;
    public static final int IAP_EVENT_BUY_PRODUCT                  = 0x0002;
    public static final int IAP_EVENT_RESTORE_UNCLAIMED_ITEMS      = 0x0003;
    public static final int IAP_EVENT_INIT                         = 0x0004;
    public static final int IAP_EVENT_GET_TRANSACTION_STATE        = 0x0005;
    public static final int IAP_EVENT_TICK                         = 0x0006;
    public static final int IAP_EVENT_GET_PRODUCT_TYPE             = 0x0007;
    public static final int IAP_EVENT_IS_PRODUCT_VALID             = 0x0008;
    public static final int IAP_EVENT_DOES_IAP_HAVE_BUTTON         = 0x0009;
    public static final int IAP_EVENT_SET_BUTTON_CENTER_XY         = 0x000a;
    public static final int IAP_EVENT_SET_BUTTON_VISIBLE           = 0x000b;
    public static final int IAP_EVENT_IS_IAP_CONNECTED             = 0x000c;
    public static final int IAP_EVENT_QUERY_SINGLE_PRODUCT         = 0x000d;
    public static final int IAP_EVENT_IS_ITEM_SUPPORTED            = 0x000e;
    
    /**
     * Per-item request ids start at 0x65 (101), separate from the 0x01 to 0x0e block; eventName
     * only names the ids it lists.
     */
    public static final int IAP_EVENT_REQUEST_ITEM_REAL_PRODUCT_ID        = 0x0065;
    public static final int IAP_EVENT_REQUEST_ITEM_PRODUCT_NAME           = 0x0066;
    public static final int IAP_EVENT_REQUEST_ITEM_PRODUCT_DESCRIPTION    = 0x0067;
    public static final int IAP_EVENT_REQUEST_ITEM_PRODUCT_PRICE          = 0x0068;
    public static final int IAP_EVENT_REQUEST_ITEM_CURRENCY_SYMBOL        = 0x0069;

}

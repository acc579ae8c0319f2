/*
 * Routes the engine's billing queries to one IAPObject held in a shared static field, and keeps a
 * map from the store's product ids back to the engine's. Each query returns false when no object
 * is set, as before creation or after destroyIAPInstance. initSingleProduct records the id
 * pairing, and nativeIsItemSupported converts the engine's id before asking. Messages for
 * purchases that finish later are shown as toasts on the UI thread of IAPJava's activity.
 */
package com.nordanix.android.iap;

import android.widget.Toast;

import com.nordanix.android.gunbros_free.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine's view of in-app billing: IAPJava hands its events to the billing object held in
 * instance (GluGoogleIAP, the Android Market billing).
 */
public class IAP
{
	public static final boolean TO_LOG = true;

	public static IAPObject instance = null;

	// real (lower case) product id -> the engine's product id
	public static Map<String, String> m_realToNativeProductIdHash = new HashMap<String, String>();

	/**
	 * Indexed by event number minus one: event 1 is IAP_EVENT_IS_IAP_SUPPORTED and event 20, the
	 * last, is IAP_EVENT_IS_SUBSCRIPTION_SUPPORTED.
	 */
	private static final String[] EVENT_NAMES = { "IAP_EVENT_IS_IAP_SUPPORTED", "IAP_EVENT_BUY_PRODUCT",
		"IAP_EVENT_RESTORE_UNCLAIMED_ITEMS", "IAP_EVENT_INIT", "IAP_EVENT_GET_TRANSACTION_STATE", "IAP_EVENT_TICK",
		"IAP_EVENT_GET_PRODUCT_TYPE", "IAP_EVENT_IS_PRODUCT_VALID", "IAP_EVENT_DOES_IAP_HAVE_BUTTON",
		"IAP_EVENT_SET_BUTTON_CENTER_XY", "IAP_EVENT_SET_BUTTON_VISIBLE", "IAP_EVENT_IS_IAP_CONNECTED",
		"IAP_EVENT_QUERY_SINGLE_PRODUCT", "IAP_EVENT_IS_ITEM_SUPPORTED", "IAP_EVENT_HAS_INVENTORY_LOADED",
		"IAP_EVENT_IS_GOOGLE_SERVICE_CONNECTED", "IAP_EVENT_FORCE_ASYNCHRONOUS_PURCHASE_AWARD", "IAP_EVENT_18",
		"IAP_EVENT_SET_PUBLIC_KEY", "IAP_EVENT_IS_SUBSCRIPTION_SUPPORTED" };

	public interface IAPObject
	{
		boolean isIAPConnected();
		void buyProduct(String productId);
		void onIAPDestroy();
		boolean forceAsynchronousPurchaseAward();
		int getIAPId();
		boolean hasInventoryLoaded();
		boolean isProductValid(String productId);
		int getProductType(String productId);
		void init();
		void restoreUnclaimedItems();
		void tick(int ms);
		void setButtonCenterXY(int centerXY);
		void setButtonVisible(int staticID);
		String getRealProductId(String productId);
		boolean isIAPSupported();
		boolean isSubscriptionSupported();
		boolean isGoogleServiceConnected();
		void querySingleProduct(String productId);
		boolean isItemAvailable(String productId);
	}

	// An item of the store's inventory (the Market billing reports none).
	public static class Inventory
	{
	}

	public static String eventToString(int event)
	{
		// Numbers outside 1..20 give a readable fallback, e.g. 0 becomes "UNKNOWN (0)", instead of
		// an index error.
		return (event >= 1 && event <= EVENT_NAMES.length) ? EVENT_NAMES[event - 1] : "UNKNOWN (" + event + ")";
	}

	public static void createIAPInstance()
	{
		// The new object is not assigned to instance in this method.
		new GluGoogleIAP(new IAP());
	}

	public static void destroyIAPInstance()
	{
		// The object is told to shut down before the reference is dropped; afterwards every query
		// below returns false.
		if (instance != null)
			instance.onIAPDestroy();
		instance = null;
	}

	public static boolean isIAPSupported()
	{
		return instance != null && instance.isIAPSupported();
	}

	public static boolean isSubscriptionSupported()
	{
		return instance != null && instance.isSubscriptionSupported();
	}

	public static boolean hasInventoryLoaded()
	{
		return instance != null && instance.hasInventoryLoaded();
	}

	public static boolean isGoogleServiceConnected()
	{
		return instance != null && instance.isGoogleServiceConnected();
	}

	public static boolean nativeIsItemSupported(String productId)
	{
		// Availability is asked by the store's id, so the engine's id goes through
		// getRealProductId first.
		return instance != null && instance.isItemAvailable(instance.getRealProductId(productId));
	}

	// The Market billing reports results through callbacks; there is no state to poll.
	public static int getTransactionState()
	{
		return -1;
	}

	// No store button on Android.
	public static boolean doesIAPHaveButton()
	{
		return false;
	}

	public static void initSingleProduct(String productId)
	{
		// Keyed by the store's id so results reported under it can be mapped back to the engine's
		// id; a second engine id with the same store id replaces the first.
		m_realToNativeProductIdHash.put(instance.getRealProductId(productId), productId);
	}

	public static String getCurrencySymbol()
	{
		return "$";
	}

	// Messages for purchases that end outside the engine's current buy.
	public static void displayAsyncSuccessMessage()
	{
		showMessage(R.string.IDS_IAP_ASYNC_SUCCESS);
	}

	public static void displayAsyncFailureMessage()
	{
		showMessage(R.string.IDS_IAP_ASYNC_FAILURE);
	}

	private static void showMessage(final int textId)
	{
		// Toasts need the UI thread, and textId is final so the Runnable can capture it.
		IAPJava.m_activity.runOnUiThread(new Runnable() {
			public void run()
			{
				Toast.makeText(IAPJava.m_activity, textId, Toast.LENGTH_LONG).show();
			}
		});
	}
}

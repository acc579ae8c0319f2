/*
 * A static relay holding at most one PurchaseObserver: register and unregister are synchronized,
 * and each forwarding method copies the field to a local, checks it for null and calls the
 * matching callback.
 */
package com.nordanix.googleiap;

import android.app.PendingIntent;
import android.content.Intent;

import com.nordanix.android.iap.GluGoogleIAP.RequestPurchase;
import com.nordanix.googleiap.Consts.PurchaseState;
import com.nordanix.googleiap.Consts.ResponseCode;

/**
 * Hands the billing service's results to the registered PurchaseObserver; without one they are
 * dropped.
 */
public class ResponseHandler
{
	private static PurchaseObserver m_observer;

	public static synchronized void register(PurchaseObserver observer)
	{
		m_observer = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer)
	{
		// Only the current observer is cleared, so a late unregister from a replaced observer
		// leaves the newer one registered.
		if (m_observer == observer)
			m_observer = null;
	}

	public static void checkBillingSupportedResponse(boolean supported)
	{
		// Reading the field once means an unregister between the check and the call cannot leave a
		// null to dereference.
		PurchaseObserver observer = m_observer;
		if (observer != null)
			observer.onBillingSupported(supported);
	}

	public static void checkSubscriptionSupportedResponse(boolean supported)
	{
		PurchaseObserver observer = m_observer;
		if (observer != null)
			observer.onSubscriptionSupported(supported);
	}

	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent)
	{
		PurchaseObserver observer = m_observer;
		if (observer != null)
			observer.startBuyPageActivity(pendingIntent, intent);
	}

	public static void purchaseResponse(PurchaseState purchaseState, String productId, long purchaseTime)
	{
		PurchaseObserver observer = m_observer;
		if (observer != null)
			observer.onPurchaseStateChange(purchaseState, productId, purchaseTime);
	}

	public static void responseCodeReceived(RequestPurchase request, ResponseCode responseCode)
	{
		PurchaseObserver observer = m_observer;
		if (observer != null)
			observer.onRequestPurchaseResponse(request, responseCode);
	}

	/**
	 * The overload without a request carries the outcome of restoring transactions.
	 */
	public static void responseCodeReceived(ResponseCode responseCode)
	{
		PurchaseObserver observer = m_observer;
		if (observer != null)
			observer.onRestoreTransactionsResponse(responseCode);
	}
}

/*
 * Base for receivers of billing results: subclasses implement the five callbacks, and the shared
 * startBuyPageActivity launches the Market's checkout from the activity given at construction.
 */
package com.nordanix.googleiap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.nordanix.android.iap.GluGoogleIAP.RequestPurchase;
import com.nordanix.googleiap.Consts.PurchaseState;
import com.nordanix.googleiap.Consts.ResponseCode;

/**
 * Receives the billing results that ResponseHandler hands on. They arrive on the caller's thread;
 * the handler may be null.
 */
public abstract class PurchaseObserver
{
	private final Activity m_activity;

	public PurchaseObserver(Activity activity, Handler handler)
	{
		// The activity is kept because startIntentSender must be called on one.
		m_activity = activity;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onSubscriptionSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String productId, long purchaseTime);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(ResponseCode responseCode);

	// Shows the Market's checkout page.
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent)
	{
		try {
			// The intent fills in the pending intent's own; the zero flag mask, values and extra
			// flags leave its flags unchanged.
			m_activity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
		}
	}
}

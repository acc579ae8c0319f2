package com.nordanix.googleiap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordanix.android.iap.GluGoogleIAP;

/**
 * Forwards the Market's billing broadcasts to the GluGoogleIAP service. A notification of a
 * purchase change (IN_APP_NOTIFY) becomes a request for its purchase information.
 */
public class BillingReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The copy keeps the action and extras. Only IN_APP_NOTIFY has its action replaced; every
		// other broadcast reaches the service with its own action.
		Intent service = new Intent(intent).setClass(context, GluGoogleIAP.class);
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(intent.getAction()))
			service.setAction("com.nordanix.googleiap.GET_PURCHASE_INFORMATION");
		context.startService(service);
	}
}

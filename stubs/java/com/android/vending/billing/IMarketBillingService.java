// Stand-in for the Android Market's billing interface (in-app billing v2, an AIDL interface), written
// by hand: the billing request and its Stub. The service behind it is MarketBillingService.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface
{
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService
	{
		public static IMarketBillingService asInterface(IBinder binder)
		{
			// A binder from another process gives null here, whereas generated AIDL stubs wrap it
			// in a proxy.
			return binder instanceof IMarketBillingService ? (IMarketBillingService) binder : null;
		}

		public IBinder asBinder()
		{
			return this;
		}
	}
}

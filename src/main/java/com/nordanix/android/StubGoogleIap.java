/*
 * A placeholder purchase handler that logs a warning and registers itself as IapManager's handler
 * and as the singleton.
 */
package com.nordanix.android;

public class StubGoogleIap extends BaseActivity
{
	public static StubGoogleIap instance = null;

	public StubGoogleIap(IapManager mgr) {
		Log.log("Warning: Instantiated the stub version of GluGoogleIAP");

		IapManager.handler = this;
		instance = this;
	}
}

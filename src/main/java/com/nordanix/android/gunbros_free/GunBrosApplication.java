/*
 * Supplies the application base class with the development and production app keys and secrets,
 * each pair returned as the same fixed strings, and names GunBros as the main activity class.
 */
package com.nordanix.android.gunbros_free;

import com.nordanix.platform.android.GluApplication;

public final class GunBrosApplication extends GluApplication
{
	protected final String getUADevelopmentAppKey() { return "YOUR_UA_APP_KEY"; }
	protected final String getUADevelopmentAppSecret() { return "YOUR_UA_APP_SECRET"; }
	protected final String getUAProductionAppKey() { return "YOUR_UA_APP_KEY"; }
	protected final String getUAProductionAppSecret() { return "YOUR_UA_APP_SECRET"; }
	
	@SuppressWarnings("rawtypes")
	protected final Class getMainActivityClass() { return GunBros.class; }
}

package com.nordanix.platform.android;

import android.app.Application;
import android.util.Log;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

public abstract class GluApplication extends Application {
	
	protected abstract String getUADevelopmentAppKey();
	
	protected abstract String getUADevelopmentAppSecret();
	
	protected abstract String getUAProductionAppKey();
	
	protected abstract String getUAProductionAppSecret();
	
	protected abstract Class getMainActivityClass();
	
	static public GluApplication instance = null;
	
	@Override
	public void onCreate() {
		// This message and the ones below are built but never logged or used.
		String message = "UrbanAirship instance: " + (UAirship.shared() != null ? "Live" : "Dead");
		if( UAirship.shared() != null )
		{
			message = "UrbanAirship before takeoff isFlying: " + (UAirship.shared().isFlying() ? "Airbourne" : "Grounded");
		}
		
		// Grab the loaded default options, which will contain values loaded
		// from airshipconfig.properties if present
		AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);

		// Keys and secrets come from the subclass and override any values in the properties file.
		options.developmentAppKey = getUADevelopmentAppKey();
		options.developmentAppSecret = getUADevelopmentAppSecret();
		options.productionAppKey = getUAProductionAppKey();
		options.productionAppSecret = getUAProductionAppSecret();
		// Use this line to set the app in "inProduction" mode.
		options.inProduction = true;
		// Use this line to disable analytics.
		options.analyticsEnabled = false;
		// In app purchase support is disabled
		options.iapEnabled = false;
		// Sender account used for C2DM push registration
		options.c2dmSender = "push-sender@mail.example"; 
		// Use the helium transport for messages
		options.transport = "helium";

		// Create airship with your options
		UAirship.takeOff(this, options);
		// Only error-level messages from the push library are logged.
		Logger.logLevel = Log.ERROR;
		
		// Override the default intent receiver to one with a custom implementation
		PushManager.shared().setIntentReceiver(GluPushHandler.class);
		
		if( UAirship.shared() != null )
		{
			message = "UrbanAirship after takeoff isFlying: " + (UAirship.shared().isFlying() ? "Airbourne" : "Grounded");
		}

		// Current APID and push state
		PushPreferences prefs = PushManager.shared().getPreferences();
		message = "App APID: " + prefs.getPushId();
		message = "isPushEnabled: " + prefs.isPushEnabled();

		// The instance is published only after push setup finishes, so it stays null if anything
		// above throws.
		instance = this;
	}
	
	
	@Override
	public void onTerminate() {
		UAirship.land();
	}
}

// Stand-in for the Urban Airship SDK: take-off sets up the push manager.
// No push service is contacted.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {

	private static UAirship sharedAirship = null;

	private boolean flying = true;

	/** Null until takeOff. */
	public static UAirship shared() {
		return sharedAirship;
	}

	public static void takeOff(Application application, AirshipConfigOptions options) {
		sharedAirship = new UAirship();
		PushManager.init(application);
	}

	public static void land() {
		if (sharedAirship != null) {
			sharedAirship.flying = false;
		}
	}

	public boolean isFlying() {
		return flying;
	}
}

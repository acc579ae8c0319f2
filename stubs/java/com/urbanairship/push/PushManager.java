// Stand-in for the Urban Airship SDK: push registration state and the app's intent receiver.
// No push server is contacted; the actions and extras below are the ones a push and an opened
// push notification are delivered to the intent receiver with.
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;

public class PushManager {

	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
	/** The alert text (String). */
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
	/** The id of the push message (String). */
	public static final String EXTRA_PUSH_ID = "com.urbanairship.push.PUSH_ID";
	/** The id of the notification shown for the push (int). */
	public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";

	private static PushManager sharedManager = null;

	private final PushPreferences preferences;
	private Class<? extends BroadcastReceiver> intentReceiver = null;

	private PushManager(Context context) {
		preferences = new PushPreferences(context);
	}

	/** Called by UAirship.takeOff. */
	public static void init(Context context) {
		sharedManager = new PushManager(context);
	}

	/** Null until UAirship.takeOff. */
	public static PushManager shared() {
		return sharedManager;
	}

	public static void enablePush() {
		sharedManager.preferences.setPushEnabled(true);
	}

	public static void disablePush() {
		sharedManager.preferences.setPushEnabled(false);
	}

	public PushPreferences getPreferences() {
		return preferences;
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		intentReceiver = receiver;
	}

	public Class<? extends BroadcastReceiver> getIntentReceiver() {
		return intentReceiver;
	}
}

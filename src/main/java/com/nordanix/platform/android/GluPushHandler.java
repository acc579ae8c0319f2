package com.nordanix.platform.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.push.PushManager;

/**
 * Urban Airship's intent receiver: hands received and opened pushes on to GluNotificationService.
 */
public class GluPushHandler extends BroadcastReceiver {
	
	/**
	 * Carries all of the push's extras, the notification id among them, plus its alert as the
	 * payload.
	 */
	private static Intent createPushIntent(Context context, Intent push, String action) {
		Intent intent = new Intent(context, GluNotificationService.class);
		intent.setAction(action);
		intent.putExtras(push);
		// The payload is null when the push carries no alert.
		intent.putExtra("com.nordanix.platform.android.PUSH_NOTIFICATION_PAYLOAD", push.getStringExtra(PushManager.EXTRA_ALERT));
		
		return intent;
	}

    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	// Any other action is ignored.
    	String action = intent.getAction();
    	
    	if (PushManager.ACTION_PUSH_RECEIVED.equals(action)) {
    		context.startService(createPushIntent(context, intent, "com.nordanix.platform.android.ADD_PUSH_NOTIFICATION"));
    	}
    	else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
    		// The copy stored when the push was received is cleared first, so the opened push reaches
    		// the engine once; the service stores it and brings up the main activity.
    		context.startService(createPushIntent(context, intent, "com.nordanix.platform.android.CLEAR_PUSH_NOTIFICATIONS"));
    		context.startService(createPushIntent(context, intent, "com.nordanix.platform.android.CLEAR_PUSH_NOTIFICATION_OPENED"));
    	}
    }
}

package com.nordanix.platform.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GluBroadcastHandler extends BroadcastReceiver {
	
	private static Intent createNotificationsStartIntent(Context context) {
		Intent intent = new Intent(context, GluNotificationService.class);
		intent.setAction("com.nordanix.platform.android.START_NOTIFICATIONS");
		
		return intent;
	}
	
	private static Intent createNotificationsStopIntent(Context context) {
		Intent intent = new Intent(context, GluNotificationService.class);
		intent.setAction("com.nordanix.platform.android.STOP_NOTIFICATIONS");
		
		return intent;
	}
    

	/** This method is called when the BroadcastReceiver is receiving an Intent broadcast. */
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	String action = intent.getAction();
    	
   		// A missing action throws here because equals is called on it.
   		if ( action.equals("com.nordanix.platform.android.ENABLE_NOTIFICATIONS")) {
    		
    		boolean enable = intent.getBooleanExtra("com.nordanix.platform.android.ENABLE_NOTIFICATIONS_ENABLE", false);
    		
    		String message = "Handling ACTION_ENABLE_NOTIFICATIONS: " + enable;
    		
    		// Stop any existing services when notifications are being disabled.
    		if( !enable ) {
    			// On disable, the stop request is sent before the enable flag, so the service
    			// stops before it learns it is disabled.
    			context.startService(createNotificationsStopIntent(context));
    		}
    		
    		// Always tell the service whether it should be running.
    		Intent enableIntent = new Intent(context, GluNotificationService.class);
    		// The enable flag is always sent, whatever its value.
    		enableIntent.setAction("com.nordanix.platform.android.ENABLE_NOTIFICATIONS");
    		enableIntent.putExtra("com.nordanix.platform.android.ENABLE_NOTIFICATIONS_ENABLE", enable);
    		context.startService(enableIntent);
    		
    		// On enable, start is sent only after the flag, so the service already knows it is
    		// enabled when it starts.
    		if( enable ) {
    			// Start the service if we want notifications.
    			context.startService(createNotificationsStartIntent(context));
    		}
   			
    	}
    	else if ( action.equals(Intent.ACTION_BOOT_COMPLETED)) {
    		// Start the service if Android has just booted but only if GLU Platform reports
    		// that notifications are enabled.
    		if( GluNotificationService.AreNotificationsEnabled(context) ) {
    			context.startService(createNotificationsStartIntent(context));
    		}
    	}
    	else if ( action.equals(Intent.ACTION_SHUTDOWN)) {
    		// Stop the service if Android is shutting down but only if GLU Platform reports
    		// that notifications are enabled.
    		if( GluNotificationService.AreNotificationsEnabled(context) ) {
    			context.startService(createNotificationsStopIntent(context));
    		}
    	}
       	else if ( action.equals(Intent.ACTION_SCREEN_ON)
       		 || action.equals(Intent.ACTION_DATE_CHANGED) 
       		 || action.equals(Intent.ACTION_LOCALE_CHANGED) 
       		 || action.equals(Intent.ACTION_TIMEZONE_CHANGED) 
        	 || action.equals(Intent.ACTION_TIME_CHANGED) 
              ) {
       		// These broadcasts need no handling.
    	}	
    }
}

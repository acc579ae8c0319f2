package com.nordanix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GluOfflineNotify extends BroadcastReceiver
{

    /**
     * Static so code inside the app can reuse the receiver logic without sending a real broadcast.
     */
    static public void handleIntent(Context context, Intent intent)
    {
        // Only handle the events we care about...   
        GluLog.debug("GluOfflineNotify.onReceive()");
        if (intent != null)
        {
            String action = intent.getAction();

            GluLog.debug("GluOfflineNotify action=" + action);

            // Each branch matches exactly one action string, and anything else is ignored.
            if (action.equals(Intent.ACTION_BOOT_COMPLETED))
            {
                GluLog.debug("GluOfflineNotify.onReceive(BOOT_COMPLETED)");

                // The user has decided to keep this enabled, so make sure it's running.
                if (OfflineNotificationManager.isEnabled())
                    OfflineNotificationManager.ensureRunning(context);
            }
            else if (action.equals(Intent.ACTION_SHUTDOWN))
            {
                GluLog.debug("GluOfflineNotify.onReceive(ACTION_SHUTDOWN)");

                // Go ahead and shut down.  When the next BOOT_COMPLETED comes along,
                //  we'll note if the user had it enabled.
                OfflineNotificationManager.shutdown();
            }
            else if (action.equals("android.intent.action.SCREEN_ON"))
            {
                GluLog.debug("GluOfflineNotify.onReceive(SCREEN_ON)");
                // Tick ONM when the screen turns on.
                if (OfflineNotificationManager.instance != null)
                    OfflineNotificationManager.instance.tick(System.currentTimeMillis());
            }
            else if (action.equals("com.nordanix.android.ONM_TOGGLED_BY_USER"))
            {
                // The enabled state has usually just been written by handleCommand, so it is read
                // again here.
                if (OfflineNotificationManager.isEnabled())
                    GluLog.debug("GluOfflineNotify.onReceive(com.nordanix.android.ONM_TOGGLED_BY_USER)");

                if (OfflineNotificationManager.isEnabled())
                    OfflineNotificationManager.ensureRunning(context);
                else
                    OfflineNotificationManager.shutdown();
            }
            else if (action.equals("com.nordanix.android.GAME_QUIT"))
            {
                // If the user disabled ONM, shut it down. Never spawn it here.
                if ( !OfflineNotificationManager.isEnabled() )
                    OfflineNotificationManager.shutdown();
            }
        }
    }


    /**
     * Delegates so a system broadcast and an in-app call take the same path.
     */
    @Override
	public void onReceive(Context context, Intent intent)
    {
        handleIntent(context, intent);
    }

}

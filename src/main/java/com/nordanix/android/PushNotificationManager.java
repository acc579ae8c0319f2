/*
 * Handles callbacks from the push library and keeps refusal and pending-click state in a save
 * file. start must run first: it takes enabled from the build flag, loads the file, and registers
 * this object for both listener types when enabled. A click that arrives before the game activity
 * exists launches the main activity and parks its key and value in static fields. The next start
 * copies them into the saved state, where the game reads them through hasPendingClick and the byte
 * getters and removes them with clearPendingClick.
 */
package com.nordanix.android;

import android.content.Context;
import android.content.Intent;

import com.nordanix.android.gunbros_free.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class PushNotificationManager implements com.urbanairship.push.b, com.urbanairship.push.i {
	public static Class mainActivity = null;
	public static PushNotificationManager instance = null;
	public static String pendingClickKey = null;
	public static String pendingClickValue = null;
	
	public PushSaveData pushState = null;
	public boolean enabled = true;
	
	private boolean loading = false;
	
	public PushNotificationManager() {
		instance = this;
		pushState = new PushSaveData();
	}
	
	private void loadSaveData() {
		// Set before reading and never cleared, which allows saveData to write from this point on.
		loading = true;
		FileInputStream in = null;
		try {
			in = new FileInputStream(GameUtils.getSaveFile("android_push_data.dat"));
			pushState.load(in);
		} catch (Exception e) {
			// no usable save file yet, write a fresh one
			saveData();
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception e1) {}
				in = null;
			}
		}
		
		// A saved refusal overrides the build flag.
		if(pushState.refused) {
			enabled = false;
		}
	}

	private void saveData() {
		// Before loadSaveData has run, state changes stay in memory only.
		if (!loading) {
			return;
		}
		
		FileOutputStream out = null;
		try {
			// Passing false truncates the file, so each save replaces it completely.
			out = new FileOutputStream(GameUtils.getSaveFile("android_push_data.dat"), false);
			pushState.save(out);
		} catch (Exception e) {
			Log.error("Failed to write PUSH save file.", e);
		} finally {
			if (out != null) {
				try { out.close(); } catch (Exception e1) {}
				out = null;
			}
		}
	}
	
	private void storePendingClick() {
		// now save off the pending push click stuff
		if(pendingClickKey != null) {
			pushState.pendingClickKey = pendingClickKey;
			pushState.pendingClickValue = pendingClickValue;
			saveData();
		}
	}

    @Override
    public void a() {
        Log.debug("PUSH INSTALLER: User refused to install AirMail");
        // The refusal is saved at once, so the next start keeps push disabled.
        pushState.refused = true;
    	enabled = false;
        saveData();
    }

	@Override
	public void a(String s, String s1) {
        Log.debug("PUSH: onReceive("+s+", "+s1+")");
        if (!enabled) {
            return;
        }
	}

	@Override
	public void a(String s, boolean flag) {
        Log.debug("PUSH INSTALLER: onReceive("+s+", "+flag+")");
	}

	@Override
	public void b(String s, String s1) {
        Log.debug("PUSH: onClick("+s+", "+s1+")");
        if (!enabled) {
            return;
        }
		// The key and value are parked only when no game activity exists; clicks while the game
		// runs are only logged.
		if(GameLet.instance == null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(GluApplication.instance, mainActivity);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GluApplication.instance.startActivity(intent);
			PushNotificationManager.pendingClickKey = s;
			PushNotificationManager.pendingClickValue = s1;
		}
		else {
			Log.debug("received while game is already launched");
		}
	}
	
	public void registerChannels(boolean forceClaim) {
		// When forceClaim is set while disabled, the listeners are registered first, because start
		// skipped that.
		if(enabled || forceClaim) {
			if(!enabled) {
				com.urbanairship.push.d.a().a((Context) GluApplication.instance, (com.urbanairship.push.b) this);
				com.urbanairship.push.d.a().a((Context) GluApplication.instance, (com.urbanairship.push.i) this);
			}
			com.urbanairship.push.d.a().a(GameLet.instance);
		}
	}
	
    public void start() {
    	enabled = BuildFlags.pushEnabled;
    	loadSaveData();
    	
    	if(enabled) {
            storePendingClick();

            com.urbanairship.push.d.a().a((Context) GluApplication.instance, (com.urbanairship.push.b) this);
            com.urbanairship.push.d.a().a((Context) GluApplication.instance, (com.urbanairship.push.i) this);
    	}
    }
    
    public final boolean isInstallRefused() {
    	// True only while a refusal exists whose message has not been shown yet;
    	// showRefusedMessage makes it false.
    	return pushState.refused && !pushState.refusedShown;
    }
    
    public void showRefusedMessage() {
        GameUtils.showAlertWithMessage(String.format(GameUtils.getResourceString(R.string.IDS_PUSH_REFUSED), GameUtils.getResourceString(R.string.app_name)));
        pushState.refusedShown = true;
        saveData();
    }
	
    public void reregister() {
    	registerChannels(false);
    }
    
    public int getRefusedState() {
    	return pushState.refused ? 1 : 0;
    }
    
    public void acceptInstall() {
    	pushState.refused = false;
    	saveData();
    	// When called while disabled, registerChannels still sees enabled as false and adds both
    	// listeners; enabled is set afterwards.
    	registerChannels(true);
    	enabled = true;
    }
    
    public void clearPendingClick() {
		pushState.pendingClickKey = null;
		pushState.pendingClickValue = null;
		saveData();
    }

    /**
     * Returns 1 or 0 rather than a boolean; in the 0 case the byte getters below return null.
     */
    public int hasPendingClick() {
    	return pushState.pendingClickKey != null ? 1 : 0;
    }
    
    public byte[] getPendingClickKeyBytes() {
		return pushState.pendingClickKey == null ? null : GameUtils.encodeUtf8(pushState.pendingClickKey, true);
    }
    
    public byte[] getPendingClickValueBytes() {
		return pushState.pendingClickValue == null ? null : GameUtils.encodeUtf8(pushState.pendingClickValue, true);
    }
}

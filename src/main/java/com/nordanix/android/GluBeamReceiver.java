/*
 * Receives NFC discovery intents, copies their NDEF messages into an array and hands them to
 * GluBeam.onMessagesReceived. When that returns false, the game is started instead: the package's
 * activity list is searched for a class name beginning with the package name, then for one
 * matching the fallback prefix list, and the chosen class is launched by reflection. The receiver
 * then finishes itself, so it never stays on screen.
 */
package com.nordanix.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * This activity is opened after NFC traffic is detected.
 * It passes received messages to the game or, if the game isn't running, launches its activity.
 */
public class GluBeamReceiver extends Activity {
	/**
	 * Set by GluBeam.onMessagesReceived from the type of a received record when no GluBeam
	 * instance exists; this class never reads it.
	 */
	public static String MAIN_ACTIVITY = null;
	
	/**
	 * Class name prefixes to fall back on when no activity whose name starts
	 * with the package name is found.
	 */
	private static String THIS_LIST_IS_A_HACK[] = new String[] {
		"com.nordanix.android.tapjoy.TapjoyPluginActivity"
	};
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		GluBeam.log("GluBeamReceiver.onCreate()");
		super.onCreate(savedInstanceState);
		
		final Intent intent = getIntent();
		
		GluBeam.log("Intent extras...");
		GluBeamUtil.printBundle(intent.getExtras());

		final String action = intent.getAction();
	    // Only the three NFC discovery actions are processed; any other intent goes straight to
	    // finish().
	    if(!NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) && !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
	    	GluBeam.log("Unknown intent " + intent);
	    } else {
			final Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
	        if(rawMsgs != null) {
	        	final NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
	        	for(int i = 0; i < rawMsgs.length; i++) {
	        		msgs[i] = (NdefMessage)rawMsgs[i];
	        	}
	        	
	        	// Returns false whenever no GluBeam instance exists; the messages are then stored
	        	// as pending, and the GluBeam constructor queues them once the launched game calls
	        	// init.
	        	if(GluBeam.onMessagesReceived(msgs)) {
	        		GluBeam.log("Messages passed to game successfully.");
	        	}
	        	else {
	        		GluBeam.log("Messages not passed to game. Opening game...");
	        		final PackageManager pm = getApplication().getPackageManager();
	        		final String appName = getApplication().getPackageName();

	        		String realClassName = null;
	        		
		    		GluBeam.log("Activities... " + appName);
		    		try {
						// The returned info includes activities and metadata.
						PackageInfo info = pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
						if(info == null) {
							GluBeam.log("PackageInfo object is null.");
						}
						else if(info.activities != null) {
							for(final ActivityInfo ai : info.activities) {
								GluBeam.log("Activity: " + ai.targetActivity + "      taskAffinity=" + ai.taskAffinity + "      permission=" + ai.permission + "      name=" + ai.name + "      processName=" + ai.processName + "      packageName=" + ai.packageName);
								if(ai.metaData != null) {
									GluBeamUtil.printBundle(ai.metaData);
								}
								
								// The first activity whose class name begins with the package name
								// wins, e.g. package "com.example.game" matches
								// "com.example.game.MainActivity".
								if(ai.name.startsWith(appName)) {
									realClassName = ai.name;
									GluBeam.log("Going with class: " + realClassName);
									break;
								} else {
									GluBeam.log("Rejected. (probably not our main activity)");
								}
							}
							
							//Otherwise fall back to the known class name prefixes.
							if(realClassName == null) {
								// Labelled so that a match in the inner prefix loop ends both
								// loops at once.
								outer:
								for(final ActivityInfo ai : info.activities) {
									for(final String className : THIS_LIST_IS_A_HACK) {
										if(ai.name.startsWith(className)) {
											realClassName = ai.name;
											GluBeam.log("Going with class: " + realClassName);
											break outer;
										}
									}
								}
							}
							
							if(realClassName == null) {
								GluBeam.log("Activity couldn't be found. There's a list in GluBeamReceiver that needs to be updated.");
							}
						}
						else {
							GluBeam.log("PackageInfo activities is null.");
						}
					} catch (Exception e) {
						GluBeam.log("Fail!", e);
					}
					
					try {
						GluBeam.log("Launching activity. (hopefully)");
        				// If no activity was chosen, realClassName is null and Class.forName
        				// throws; the Throwable catch below logs it and the receiver still
        				// finishes.
        				final Class<?> clazz = Class.forName(realClassName);
        				startActivity(new Intent(this, clazz));
					} catch (Throwable t) {
						GluBeam.log("Failed to launch activity: " + realClassName, t);
					}
	        	}
	        } else {
	        	GluBeam.log("Tossing out junk tag.");
	        }
	    }
	    
	    //Close this activity.
	    finish();
	}
}

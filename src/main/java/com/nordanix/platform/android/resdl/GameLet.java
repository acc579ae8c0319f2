/*
 * Holds the static state that resource download and game launch share, and fills it. populate()
 * caches native properties, locale, device ids and the parsed version, and must run before
 * anything reads those fields. setBuildVariant() turns the screen size and the three compression
 * flags into a variant index, then uses it to pick the resource file name, checksum, size and URL
 * key from the GenSettings tables. Modal dialogs work through fields: a caller sets the title,
 * text, button labels and callback, posts a message to ResDL.m_viewManipulationHandler, and
 * onHandledOpenModalDialog builds the dialog from those fields while keeping at least one second
 * after the last close.
 */
package com.nordanix.platform.android.resdl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;

import com.nordanix.platform.android.GluPlatformActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

/**
 * A collection of key game-use methods and data that need to be readily accessible.
 */
public class GameLet {
	public static boolean m_appPaused = false;
	
	// -------- SHARED TABLET-RELATED VARIABLES --------
	public static boolean TABLET_BUILD_SCALES_NATURALLY = true;
	public static boolean WVGA_BUILD_SCALES_NATURALLY = true;
	/**
	 * Upper bound for the WVGA tier in setBuildVariant. A smaller screen side above this but below
	 * 1280 picks variant 2, so a 720-pixel side gives 2 and a 600-pixel side gives 1.
	 */
	public static int MAX_SMALL_DIMENSION_FOR_WVGA = 600;

	// -------- SHARED DATA --------
    
	/**
	 * Key of the native property holding the URL of the resource file,
	 * along with the file's expected checksum and size.
	 */
	public static String RES_FILE_URL_KEY_TO_USE = "Glu-Res-File-URL";
	/**
	 * Stays -1 unless setBuildVariant copies a per-variant value from
	 * GenSettings.SPECIAL_PRIMARY_CHECKSUMS, which happens only when that table is non-null.
	 */
	public static long RES_FILE_CHECKSUM_TO_USE = -1;
	public static long RES_FILE_SIZE_TO_USE = -1;
	/**
	 * Sixteen slots indexed by the final m_buildVariant: four screen tiers in each of four texture
	 * formats, so index = tier + 4, 8 or 12 for the compressed groups.
	 */
	public static final String[] RESOURCE_FILENAME_ARRAY = { null, null, null, null, // uncompressed
                                                             null, null, null, null, // atc compressed
                                                             null, null, null, null, // dxt compressed
                                                             null, null, null, null }; // pvrtc compressed
	/**
	 * Used as declared unless setBuildVariant replaces it with
	 * RESOURCE_FILENAME_ARRAY[m_buildVariant].
	 */
	public static String RESOURCE_FILENAME = "file.big";
	/**
	 * These four stay null unless GenSettings.SPECIAL_RES_FILENAME_ARRAY is non-null. In that case
	 * setBuildVariant fills them with the rows for the chosen variant.
	 */
	public static String SPECIAL_RES_FILENAME_ARRAY[] = null;
	public static int SPECIAL_RES_FILESIZE_ARRAY[] = null;
	public static long SPECIAL_RES_CHECKSUM_ARRAY[] = null;
	public static String KEY_SPECIAL_FILE_URL = null;

	public static Hashtable<Integer, Drawable> m_imageStore = new Hashtable<Integer, Drawable>();
    /**
     * populate() replaces this whole table with GluUtil.getNativeProperties(), so references taken
     * before populate see the old, empty table.
     */
    public static Hashtable<String, String> m_nativeProperties = new Hashtable<String, String>();
    
    /** Some build variants we go after this build: */
	public static int m_buildVariant = -1; // 0=FPW, 1=WVGA, 2=720p, 3=1080p, without texcompression. Add 4x for ATC, etc.
	/**
	 * setBuildVariant reads these flags in the order ATC, DXTC, PVRTC, and the first supported
	 * group with a table entry wins. Set them before calling it.
	 */
	public static boolean m_supportsATITCCompression = false;
	public static boolean m_supportsDXTCCompression = false;
	public static boolean m_supportsPVRTCCompression = false;
    /**
     * Lowercase language code, except "ptbr" when the language is Portuguese and the country is
     * Brazil.
     */
    public static String m_locale = null;
    
    /** Some device properties we cache for quick/easy/safe lookup: */
    public static String m_language = null;
    public static String m_countryCode = null;
    /**
     * Holds "unknown" when Settings.Secure.ANDROID_ID returns null.
     */
    public static String m_deviceID = null;
    /**
     * Stays null when reading Build.SERIAL by reflection throws.
     */
    public static String m_serial = null;
    
    /** Version properties we cache. */
    public static String m_fullVersion = null;
    public static String m_versionMajor = null;
    public static String m_versionMinor = null;
    public static String m_versionMicro = null;
    public static String m_versionNano = null;
    public static String m_platformVersion = null;
    public static String m_platformVersionNice = null;
    public static String m_timezone = null;
    public static String m_deviceModel = null;
    public static String m_packageID = null;
    /**
     * Numeric SDK level; populate passes it with the model string to
     * GluUtil.determineVideoPlaybackSettings.
     */
    public static int m_platformVersionI = 0;
    
    // All the modal dialog stuff.
    public static AlertDialog m_modalDialog = null;
    public static String m_modalDialogTitle = null;
    public static String m_modalDialogText = null;
    public static String m_buttonOneText = null;
    public static String m_buttonTwoText = null;
    /**
     * Invoked with a null receiver and the clicked button code, so it must be a static method
     * taking one int. If it is null or throws, the click dismisses the dialog itself.
     */
    public static Method m_dialogCallback = null;
    /**
     * populate() overwrites this with the current time. A dialog opened within a second of
     * populate therefore waits out the gap too.
     */
    public static long m_lastDialogCloseAt = Long.MIN_VALUE+1;
    
    
    
    public static void finishApp() {
    	ResDL.getContext().finish();
    }

	public static void handleModalDialogClosed() {
    	// Marks the time that the one-second gap in onHandledOpenModalDialog is measured from.
    	m_lastDialogCloseAt = System.currentTimeMillis();
	}
    
	public static void handlerOpenModalDialog() {
		// The dialog fields must already be set: the handler message carries no data, and the
		// dialog is built from the static fields.
		ResDL.m_viewManipulationHandler.sendEmptyMessage(0);
	}

	public static void handlerSwitchToResView() {
		// Below SDK level 8 the dummy view is paused before message 2 is posted.
		if (android.os.Build.VERSION.SDK_INT < 8) {
			ResDL.sm_dummyView.onPause();
		}
		ResDL.m_viewManipulationHandler.sendEmptyMessage(2);
	}

	public static void onHandledCloseModalDialog() {
		// Does nothing when no dialog exists or it was already closed, for example by a cancel or
		// a click.
		if (null == m_modalDialog || !m_modalDialog.isShowing()) {
			Debug.log("Not closing modal dialog. (nothing to do)");
		}
		else {
			Debug.log("Closing modal dialog.");
	    	// The close time is recorded before dismissal. Clearing the field makes the next open
	    	// build a fresh dialog.
	    	m_lastDialogCloseAt = System.currentTimeMillis();
			m_modalDialog.dismiss();
			m_modalDialog = null;
		}
	}

	public static void onHandledOpenModalDialog() {
		Debug.log("Opening modal dialog.");
		Debug.log("Title=" + GluUtil.safeString(m_modalDialogTitle));
		Debug.log("Text=" + GluUtil.safeString(m_modalDialogText));
		Debug.log("B1=" + GluUtil.safeString(m_buttonOneText));
		Debug.log("B2=" + GluUtil.safeString(m_buttonTwoText));
		// If there is a dialog already up, do not open a new one yet.
		if (null == m_modalDialog || !m_modalDialog.isShowing()) {
			// Elapsed time since the last close, cast to int. For example, a close 300 ms ago
			// gives 300, so the thread sleeps 700 ms before building.
			int iSafeTime = ((int) (System.currentTimeMillis() - m_lastDialogCloseAt));
			if (iSafeTime < 1000) {
				// Too soon after a dialog closed; wait out the rest of a second.
				GluUtil.sleep(1000 - iSafeTime);
			}
			AlertDialog.Builder adb = new AlertDialog.Builder(ResDL.getContext());
			DialogInterface.OnClickListener odc = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// True when no usable callback handled the click, meaning this listener must
					// close the dialog itself.
					boolean bGenericCase = false;
					if (null != m_dialogCallback) {
						try {
							// which is BUTTON_NEUTRAL, BUTTON_POSITIVE or BUTTON_NEGATIVE. A
							// callback that runs normally is left to close the dialog itself.
							m_dialogCallback.invoke(null, new Object[] { which });
						} catch (Exception e) {
							bGenericCase = true;
							Debug.log("Error: Exception with the modal dialog callback.", e);
						}
					} else {
						bGenericCase = true;
					}
					if (bGenericCase) {
						Debug.log("No callback provided (or usable) for this dialog. This onClick action will close the dialog.");
						GameLet.handleModalDialogClosed();
						// Dismisses through the static field, not the dialog argument, so it acts
						// on whatever m_modalDialog currently holds.
						m_modalDialog.dismiss();
					}
				}
			};
			// A back-press cancel only records the close time. m_modalDialog is not cleared, but
			// the isShowing checks treat it as closed.
			adb.setCancelable(true);
			adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					GameLet.handleModalDialogClosed();
				}
			});
			m_modalDialog = adb.create();
			m_modalDialog.setTitle(m_modalDialogTitle);
			m_modalDialog.setMessage(m_modalDialogText);
			// With one label the button is neutral. With two, the callback can tell them apart by
			// the positive and negative codes.
			if (null == m_buttonTwoText) {
				m_modalDialog.setButton(DialogInterface.BUTTON_NEUTRAL, m_buttonOneText, odc);
			}
			else {
				m_modalDialog.setButton(DialogInterface.BUTTON_POSITIVE, m_buttonOneText, odc);
				m_modalDialog.setButton(DialogInterface.BUTTON_NEGATIVE, m_buttonTwoText, odc);
			}
			m_modalDialog.show();
		}
	}

    public static void populate() {
    	m_lastDialogCloseAt = System.currentTimeMillis();
    	
    	// Every later lookup, including the URLs just below, reads from this freshly fetched
    	// table.
    	GameLet.m_nativeProperties = GluUtil.getNativeProperties();
    	
    	// Hashtable.get returns null for a missing key, so each URL may end up null.
    	GluPlatformActivity.SPECIAL_URL_MORE_GAMES = instance.m_nativeProperties.get("Glu-Upsell-URL");
    	GluPlatformActivity.SPECIAL_URL_FORCE_UPGRADE = instance.m_nativeProperties.get("Glu-Forced-Upgrade-URL");
    	GluPlatformActivity.SPECIAL_URL_RATE_ME = instance.m_nativeProperties.get("Glu-Rate-Me-URL");

        // Get us the locale, cached.
        String locale = Locale.getDefault().getLanguage().toLowerCase();
        // Only Brazilian Portuguese gets a country suffix; every other locale keeps the bare
        // language code.
        if (locale.equals("pt") && Locale.getDefault().getCountry().toLowerCase().equals("br")) {
        	locale = "ptbr";
        }
		Debug.log("Locale found: " + locale + "   country=" + Locale.getDefault().getCountry());
        GameLet.m_locale = locale;

        // Get us the language, cached.
        GameLet.m_language = Locale.getDefault().getDisplayLanguage(Locale.ENGLISH);
        
        // Get us the country code, cached.
        GameLet.m_countryCode = Locale.getDefault().getCountry();
        
        // Get us the device UDID, cached.
    	GameLet.m_deviceID = android.provider.Settings.Secure.getString(ResDL.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (null == GameLet.m_deviceID) {
        	GameLet.m_deviceID = "unknown";
        }
        Debug.log("UDID: " + GameLet.m_deviceID);
        
        // Get us the device SERIAL, cached.
        try {
        	// Build.SERIAL is read through reflection, and Throwable is caught so that a missing
        	// or unreadable field leaves m_serial null.
        	Field f = GluUtil.getField("android.os.Build", "SERIAL");
        	Object o = f.get(null);
        	GameLet.m_serial = (String) o;
        	Debug.log("Serial found: " + GameLet.m_serial);
        }
        catch (Throwable t) {
        	GameLet.m_serial = null;
        	Debug.log("Could not get serial.", t);
        }
        
        // Get us the version string, cached.
        GameLet.m_versionMajor = "1";
        GameLet.m_versionMinor = "0";
        GameLet.m_versionMicro = "0";
        GameLet.m_versionNano = "0";
        try {
            GameLet.m_fullVersion = GluUtil.grabVersionString();
            Debug.log("Filtered version string: " + GameLet.m_fullVersion);
            Vector<String> vtParts = GluUtil.simpleTokenizer(GameLet.m_fullVersion, ".");
            GameLet.m_versionMajor = vtParts.elementAt(0);
            GameLet.m_versionMinor = vtParts.elementAt(1);
            GameLet.m_versionMicro = vtParts.elementAt(2);
            // The fourth part is optional; with three parts, nano keeps its "0" default.
            if (vtParts.size() > 3) {
            	GameLet.m_versionNano = vtParts.elementAt(3);
            	Debug.log("Version is: " + GameLet.m_versionMajor + "."
            			+ GameLet.m_versionMinor + "."
            			+ GameLet.m_versionMicro + "."
            			+ GameLet.m_versionNano);
            }
            else {
            	Debug.log("Version is: " + GameLet.m_versionMajor + "."
            			+ GameLet.m_versionMinor + "."
            			+ GameLet.m_versionMicro);
            }
        } catch (Exception e) {
        	Debug.log("Warning: Version string unexpected format. Version is: " + GameLet.m_versionMajor
        			+ "." + GameLet.m_versionMinor + "." + GameLet.m_versionMicro);
        }
        
        // Other device information, cached.
        Debug.log("NOW is: " + System.currentTimeMillis());
        Debug.log("Platform version codename: " + android.os.Build.VERSION.CODENAME);
        Debug.log("Platform version incremental: " + android.os.Build.VERSION.INCREMENTAL);
        Debug.log("Platform version release: " + android.os.Build.VERSION.RELEASE);
        Debug.log("Platform version SDK: " + android.os.Build.VERSION.SDK);
        Debug.log("Platform version SDK (int): " + android.os.Build.VERSION.SDK_INT);
        Debug.log("Device model: " + android.os.Build.MODEL);
        Debug.log("Device manufacturer: " + android.os.Build.MANUFACTURER);
        Debug.log("Device \"name of industrial design\": " + android.os.Build.DEVICE);
        Debug.log("Device product name: " + android.os.Build.PRODUCT);
        Debug.log("Device fingerprint: " + android.os.Build.FINGERPRINT);
        Debug.log("Device CPU: " + android.os.Build.CPU_ABI);
        Debug.log("Device Brand/Carrier: " + android.os.Build.BRAND);
        Debug.log("Device Board: " + android.os.Build.BOARD);
        Debug.log("Build Host: " + android.os.Build.HOST);
        Debug.log("Build Identifier: " + android.os.Build.ID);
        Debug.log("Build Tags: " + android.os.Build.TAGS);
        Debug.log("Build Time: " + android.os.Build.TIME);
        Debug.log("Build Type: " + android.os.Build.TYPE);
        Debug.log("Build User: " + android.os.Build.USER);
        GameLet.m_platformVersion = "" + android.os.Build.VERSION.SDK_INT;
        GameLet.m_platformVersionI = android.os.Build.VERSION.SDK_INT;
        GameLet.m_platformVersionNice = GluUtil.safeStringTruncate(android.os.Build.VERSION.RELEASE, 19);
        GameLet.m_timezone = GluUtil.safeStringTruncate(TimeZone.getDefault().getID(), 99);
        Debug.log("Time zone is: " + GameLet.m_timezone);
        GameLet.m_deviceModel = GluUtil.safeStringTruncate(android.os.Build.MODEL, 49);
        Debug.log("Passing as device model: " + GameLet.m_deviceModel);
        GameLet.m_packageID = ResDL.getContext().getPackageName();
		// Runs after the platform level and the truncated model are cached, since both are passed
		// in.
		GluUtil.determineVideoPlaybackSettings(GameLet.m_platformVersionI, GameLet.m_deviceModel);
        
        Debug.log("Printing out system properties, k=v pairs...");
        Properties props = System.getProperties();
        Enumeration pNames = props.propertyNames();
        // Property names are copied out first, then each value is logged, with "null" for a
        // missing one.
        Vector<String> vtProps = new Vector<String>();
        while (pNames.hasMoreElements()) {
        	vtProps.addElement((String) pNames.nextElement());
        }
        for (int ist = 0; ist < vtProps.size(); ist++) {
        	Debug.log(vtProps.elementAt(ist)
        			+ "=" + props.getProperty(vtProps.elementAt(ist), "null"));
        }
    }
    
	/**
	 * Picks a screen tier, steps down when a tier has no native build, then tries to move into a
	 * compressed group. For example, a 720x1280 screen gives tier 2. With ATC and
	 * NATIVE_BUILD_VARIANTS[6] >= 4 the index is 6; otherwise it reverts to 2 and DXTC (10) and
	 * then PVRTC (14) are tried.
	 */
	public static void setBuildVariant() {
		// 0=FPW, 1=WVGA, 2=720p, 3=1080p, without texcompression. Add 4x for ATC, 8x for DXTC, 12x for PVRTC
		int iMinDim = Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight());
		// Smaller side of 1280 or more gives 3, above the WVGA bound gives 2, above 320 gives 1,
		// else 0; 480 gives 1 and 320 gives 0.
		if (iMinDim >= 1280) {
			GameLet.m_buildVariant = 3;
		}
		else if (iMinDim > GameLet.MAX_SMALL_DIMENSION_FOR_WVGA) {
			GameLet.m_buildVariant = 2;
		}
		else if (iMinDim > 320) {
			GameLet.m_buildVariant = 1;
		}
		else {
			GameLet.m_buildVariant = 0;
		}
		
		// Remove any buildVariant we just fail to support.
		if (0 == GenSettings.NATIVE_BUILD_VARIANTS[m_buildVariant]
			&& 3 == GameLet.m_buildVariant) {
			GameLet.m_buildVariant = 2;
		}
		if (0 == GenSettings.NATIVE_BUILD_VARIANTS[m_buildVariant]
			&& 2 == GameLet.m_buildVariant) {
			GameLet.m_buildVariant = 1;
		}
		// ADD 4 for ATITC compressed, else 0
		boolean bPicked = false;
		if (GameLet.m_supportsATITCCompression) {
			GameLet.m_buildVariant += 4;
			// An entry below the group offset means no build exists in that compressed group for
			// this tier, so the offset is undone.
			if (GenSettings.NATIVE_BUILD_VARIANTS[GameLet.m_buildVariant] < 4) {
				GameLet.m_buildVariant -= 4;
			}
			else {
				bPicked = true;
			}
		}
		// ADD 8 for DXTC compressed, else 0
		if (!bPicked && GameLet.m_supportsDXTCCompression) {
			GameLet.m_buildVariant += 8;
			if (GenSettings.NATIVE_BUILD_VARIANTS[GameLet.m_buildVariant] < 8) {
				GameLet.m_buildVariant -= 8;
			}
			else {
				bPicked = true;
			}
		}
		// ADD 12 for PVRTC, else 0
		if (!bPicked && GameLet.m_supportsPVRTCCompression) {
			GameLet.m_buildVariant += 12;
			if (GenSettings.NATIVE_BUILD_VARIANTS[GameLet.m_buildVariant] < 12) {
				GameLet.m_buildVariant -= 12;
			}
		}
		// The table entry replaces the computed index, so entries act as redirects. The final
		// value indexes RESOURCE_FILENAME_ARRAY and every per-variant GenSettings table below.
		GameLet.m_buildVariant = GenSettings.NATIVE_BUILD_VARIANTS[GameLet.m_buildVariant];
		// Possible we'll set the files from the native variants list.
		if (null != GenSettings.SPECIAL_PRIMARY_CHECKSUMS) {
			// Both the file name and its checksum, size and URL key come from the same variant
			// slot, so they describe one file.
			GameLet.RESOURCE_FILENAME = GameLet.RESOURCE_FILENAME_ARRAY[GameLet.m_buildVariant];
			GameLet.RES_FILE_CHECKSUM_TO_USE = GenSettings.SPECIAL_PRIMARY_CHECKSUMS[GameLet.m_buildVariant];
			GameLet.RES_FILE_SIZE_TO_USE = GenSettings.SPECIAL_PRIMARY_LENGTHS[GameLet.m_buildVariant];
			GameLet.RES_FILE_URL_KEY_TO_USE = GenSettings.SPECIAL_PRIMARY_URL_KEYS[GameLet.m_buildVariant];
		}
		// Possible that we'll find there is a URL for additional file to download.
		if (null != GenSettings.SPECIAL_RES_FILENAME_ARRAY) {
			// The URL key and the three special arrays are taken from the same variant row.
			KEY_SPECIAL_FILE_URL = GenSettings.SPECIAL_FILE_URL_KEYS[GameLet.m_buildVariant];
			Debug.log("Special file URL for this device: " + KEY_SPECIAL_FILE_URL);
			SPECIAL_RES_FILENAME_ARRAY = GenSettings.SPECIAL_RES_FILENAME_ARRAY[GameLet.m_buildVariant];
			SPECIAL_RES_FILESIZE_ARRAY = GenSettings.SPECIAL_RES_FILESIZE_ARRAY[GameLet.m_buildVariant];
			SPECIAL_RES_CHECKSUM_ARRAY = GenSettings.SPECIAL_RES_CHECKSUM_ARRAY[GameLet.m_buildVariant];
		}
	}
    
	public static void startGame() {
		ResDL.onReadyToLaunchGame();
	}

	/**
	 * Static fields are inherited, so instance.m_nativeProperties in populate refers to the same
	 * storage as GameLet.m_nativeProperties.
	 */
	public static final class instance extends GameLet {
	}
}

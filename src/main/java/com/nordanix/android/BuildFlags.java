/*
 * Holds process-wide feature switches with built-in defaults, which loadFeatureFlags overrides
 * from GameLet's native property map. Each flag read there changes only when its key is present.
 * It becomes true only for the exact lowercase value "true", so "TRUE" or "1" turn it off.
 * onlinePlayEnabled is derived last, so the call must come after the properties are filled for the
 * flags to take effect.
 */
package com.nordanix.android;

import com.nordanix.platform.android.resdl.GameLet;

public class BuildFlags {
	/**
	 * Defaults used when the matching property is absent.
	 */
	public static boolean tapjoyEnabled = true;
	public static boolean marketEnabled = false;
	public static boolean adsEnabled = true;
	public static boolean demoEnabled = false;
	public static boolean verizonBuild = false;
	public static boolean onlinePlayDisabled = false;
	public static boolean attBuild = false;
	public static boolean sprintBuild = false;
	public static boolean tmobileBuild = false;
	public static boolean telusBuild = false;
	public static boolean bokuEnabled = false;
	public static boolean bangoEnabled = false;
	public static boolean verizonIapEnabled = false;
	public static boolean vodafoneIapEnabled = false;
	/**
	 * These two flags are not read from any property, so they always keep their defaults.
	 */
	public static boolean unusedFlagO = false;
	public static boolean unusedFlagP = false;
	public static boolean paypalEnabled = false;
	public static boolean openfeintEnabled = false;
	public static boolean pushEnabled = false;
	public static boolean adsenseEnabled = true;
	public static boolean admarvelEnabled = false;

	/**
	 * Derived from onlinePlayDisabled at the end of loadFeatureFlags rather than read from a
	 * property.
	 */
	public static boolean onlinePlayEnabled = true;

	public static void loadFeatureFlags() {
		String tempBool;
		
		// A missing key gives null and skips the assignment. For example, a value of "false" sets
		// this flag to false, while an absent key leaves it true.
		if((tempBool = GameLet.m_nativeProperties.get("Glu-Tapjoy-Enabled")) != null) {
			tapjoyEnabled = tempBool.equals("true");
		}
		if((tempBool = GameLet.m_nativeProperties.get("Glu-Market-Enabled")) != null) {
			marketEnabled = tempBool.equals("true");
		}
		if((tempBool = GameLet.m_nativeProperties.get("Glu-Ads-Enabled")) != null) {
			adsEnabled = tempBool.equals("true");
		}
		if((tempBool = GameLet.m_nativeProperties.get("Glu-Demo-Enabled")) != null) {
			demoEnabled = tempBool.equals("true");
		}
		if((tempBool = GameLet.m_nativeProperties.get("Glu-Verizon-Build")) != null) {
			verizonBuild = tempBool.equals("true");
		}
		if((tempBool = GameLet.m_nativeProperties.get("Glu-Online-Play-Disabled")) != null) {
			onlinePlayDisabled = tempBool.equals("true");
		}
		if((tempBool = GameLet.m_nativeProperties.get("Glu-Att-Build")) != null) {
			attBuild = tempBool.equals("true");
		}
		if((tempBool = GameLet.m_nativeProperties.get("Glu-Sprint-Build")) != null) {
			sprintBuild = tempBool.equals("true");
		}
		if((tempBool = GameLet.m_nativeProperties.get("Glu-Tmobile-Build")) != null) {
			tmobileBuild = tempBool.equals("true");
		}
		if((tempBool = GameLet.m_nativeProperties.get("Glu-Telus-Build")) != null) {
			telusBuild = tempBool.equals("true");
		}
		if((tempBool = GameLet.m_nativeProperties.get("Glu-Boku-Enabled")) != null) {
			bokuEnabled = tempBool.equals("true");
		}
		if((tempBool = GameLet.m_nativeProperties.get("Glu-Bango-Enabled")) != null) {
			bangoEnabled = tempBool.equals("true");
		}
		if((tempBool = GameLet.m_nativeProperties.get("Glu-Verizon-Iap-Enabled")) != null) {
			verizonIapEnabled = tempBool.equals("true");
		}
		if((tempBool = GameLet.m_nativeProperties.get("Glu-Vodafone-Iap-Enabled")) != null) {
			vodafoneIapEnabled = tempBool.equals("true");
		}
		if((tempBool = GameLet.m_nativeProperties.get("Glu-Paypal-Enabled")) != null) {
			paypalEnabled = tempBool.equals("true");
		}
		if((tempBool = GameLet.m_nativeProperties.get("Glu-Openfeint")) != null) {
			openfeintEnabled = tempBool.equals("true");
		}
		if((tempBool = GameLet.m_nativeProperties.get("Glu-Push-Enabled")) != null) {
			pushEnabled = tempBool.equals("true");
		}
		if((tempBool = GameLet.m_nativeProperties.get("Glu-Adsense")) != null) {
			adsenseEnabled = tempBool.equals("true");
		}
		if((tempBool = GameLet.m_nativeProperties.get("Glu-Admarvel")) != null) {
			admarvelEnabled = tempBool.equals("true");
		}
		// This only ever turns online play off; a later load with the key absent or "false" does
		// not turn it back on.
		if(onlinePlayDisabled) {
			onlinePlayEnabled = false;
		}
	}
}

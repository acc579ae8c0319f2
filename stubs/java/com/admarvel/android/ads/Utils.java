// Stand-in for the AdMarvel SDK: the reason given when no ad is received.
package com.admarvel.android.ads;

public class Utils {
	public enum ErrorReason {
		NO_AD_FOUND
	}
}

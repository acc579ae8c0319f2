/*
 * Static no-op helpers: one returns 0 whatever its arguments are, and two do nothing.
 */
package com.nordanix.android;

public class Stubs {
	public static int returnZero(int i, int j, int k) {
		return 0;
	}
	public static void doNothing() {}
	public static void doNothingAlt() {}
	
}

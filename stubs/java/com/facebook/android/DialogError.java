// Stand-in for the Facebook Android SDK: a dialog that could not be shown or run.
package com.facebook.android;

public class DialogError extends Exception {

	public DialogError(String message) {
		super(message);
	}
}

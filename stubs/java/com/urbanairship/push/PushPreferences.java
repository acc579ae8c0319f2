// Stand-in for the Urban Airship SDK: the push id (made at the first take-off) and the push
// on/off switch, kept in the app's SharedPreferences.
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushPreferences {

	private static final String PUSH_ID = "pushId";
	private static final String PUSH_ENABLED = "pushEnabled";

	private final SharedPreferences prefs;

	PushPreferences(Context context) {
		prefs = context.getSharedPreferences("com.urbanairship.push", Context.MODE_PRIVATE);
		if (!prefs.contains(PUSH_ID)) {
			prefs.edit().putString(PUSH_ID, UUID.randomUUID().toString()).commit();
		}
	}

	public String getPushId() {
		return prefs.getString(PUSH_ID, null);
	}

	public boolean isPushEnabled() {
		return prefs.getBoolean(PUSH_ENABLED, true);
	}

	void setPushEnabled(boolean enabled) {
		prefs.edit().putBoolean(PUSH_ENABLED, enabled).commit();
	}
}

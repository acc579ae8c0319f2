/*
 * Builds a text line for the intent's action and for each extra, skipping four push-delivery
 * bookkeeping keys.
 */
package com.nordanix.platform.android;

import android.content.Intent;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public final class GluNotificationConstants
{
	static void logIntent(Intent intent)
	{
		// getExtras is dereferenced directly, so the intent must carry extras.
		Set<String> keys = intent.getExtras().keySet();
		String action = intent.getAction();
		final List<String> stripThese = Arrays.asList("collapse_key", "from", "com.urbanairship.push.NOTIFICATION_ID", "com.urbanairship.push.PUSH_ID");

		String temp = "Action: " + action;
		for (String key : keys)
		{
			if (!stripThese.contains(key))
			{
				String value = intent.getStringExtra(key);
				temp = "Extra: " + key + ", value: " + value;
			}
		}
	}
}

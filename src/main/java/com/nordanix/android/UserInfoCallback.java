/*
 * Reads id and name from a user-info response and sends them to native code as events 6 and 8,
 * followed by event 4 with value 1. Any exception instead sends event 4 with value 5 and sets
 * NgsFileList.facebookState to 5. Either way, the owner's pending userInfoRequest is cleared.
 */
package com.nordanix.android;

import org.json.JSONObject;

class UserInfoCallback extends com.a.a.i
{
	final FacebookConnect owner;

	UserInfoCallback(FacebookConnect owner)
	{
		this.owner = owner;
	}

	@Override
	public void a(JSONObject response)
	{
		try
		{
			String uid = response.optString("id");
			String name = response.optString("name");

			Log.debug("uid = " + uid + ", name = " + name);

			GluJNI.sendFacebookEvent(6, 0, GameUtils.toNativeString(uid));
			GluJNI.sendFacebookEvent(8, 0, GameUtils.toNativeString(name));
			GluJNI.sendFacebookEvent(4, 1, null);

			a(true);
		}
		catch (Exception e)
		{
			Log.error("Exception while getting info", e);
			a(false);
		}
	}

	@Override
	public void a(boolean successful)
	{
		if (!successful)
		{
			GluJNI.sendFacebookEvent(4, 5, null);
			NgsFileList.facebookState = 5;
		}

		owner.userInfoRequest = null;
	}
}

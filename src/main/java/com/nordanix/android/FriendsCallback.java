/*
 * Turns a JSON friends list into pairs of character arrays and hands them to native code with
 * event code 9, then clears the owner's pending friends request. Any exception while parsing, such
 * as a missing data, id or name field, ends in a(false), which sends a count of 0 with no arrays
 * instead.
 */
package com.nordanix.android;

import org.json.JSONArray;
import org.json.JSONObject;

class FriendsCallback extends com.a.a.i
{
	final FacebookConnect owner;

	FriendsCallback(FacebookConnect owner)
	{
		this.owner = owner;
	}

	@Override
	public void a(JSONObject response)
	{
		try
		{
			JSONArray friends = response.getJSONArray("data");
			// Two slots per friend, the id at 2i and the name at 2i+1, so three friends need six
			// slots; an empty list leaves this null and the loop never runs.
			char[][] friendNamesStorage = friends.length() > 0 ? new char[friends.length() * 2][] : null;

			for (int i=0; i<friends.length(); i++)
			{
				JSONObject friend = friends.getJSONObject(i);
				String uid = friend.getString("id");
				String name = friend.getString("name");

				Log.debug("uid[" + i + "] = " + uid + ", name[" + i + "] = " + name);

				friendNamesStorage[i*2+0] = GameUtils.toCharArray(uid);
				friendNamesStorage[i*2+1] = GameUtils.toCharArray(name);
			}

			a(true);
			GluJNI.javaToNativeFacebook(9, friends.length(), null, friendNamesStorage);
		}
		catch (Exception e)
		{
			Log.error("(JSON?)Exception while parsing friends's names", e);
			a(false);
		}
	}

	@Override
	public void a(boolean successful)
	{
		if (!successful)
		{
			GluJNI.javaToNativeFacebook(9, 0, null, null);
		}

		owner.friendsRequest = null;
	}
}

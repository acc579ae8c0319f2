// Stand-in for the Facebook Android SDK (the Facebook session object). No sign-in service:
// authorize signs in the user that a test's own setTestUser call set up (with none it reports a
// FacebookError), graph requests answer JSON text from that user's data, logout ends the
// session, and the "stream.publish" dialog posts to an in-memory wall.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onError(DialogError e);

		void onFacebookError(FacebookError e);

		void onCancel();
	}

	private static String userId = null;
	private static String userName = null;
	private static String[] friends = new String[0];   // id, name, id, name...
	private static final List<Bundle> wall = new ArrayList<Bundle>();

	private final String appId;
	private String accessToken = null;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/**
	 * Test set-up: the user that authorize signs in, with friends as id, name pairs. A null id
	 * leaves no user to sign in. The wall is emptied.
	 */
	public static void setTestUser(String id, String name, String... friendIdsAndNames) {
		userId = id;
		userName = name;
		friends = friendIdsAndNames.clone();
		wall.clear();
	}

	/** The posts made through dialog: each is a copy of its params plus "from" and "post_id". */
	public static List<Bundle> getWall() {
		return wall;
	}

	public void authorize(Activity activity, DialogListener listener) {
		if (userId == null) {
			listener.onFacebookError(new FacebookError("No user to sign in"));
			return;
		}
		accessToken = appId + "|" + userId;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	/**
	 * Clears the token without a request, whereas the SDK's logout asks the server to expire the
	 * session and returns its reply.
	 */
	public String logout(Context context) {
		accessToken = null;
		return "true";
	}

	public void dialog(Context context, String action, Bundle params, DialogListener listener) {
		if (!action.equals("stream.publish")) {
			listener.onError(new DialogError("Unknown dialog: " + action));
			return;
		}
		if (accessToken == null || userId == null) {
			listener.onFacebookError(new FacebookError("Not signed in"));
			return;
		}
		String postId = userId + "_" + (wall.size() + 1);
		Bundle post = new Bundle(params);
		post.putString("from", userId);
		post.putString("post_id", postId);
		wall.add(post);
		Bundle values = new Bundle();
		values.putString("post_id", postId);
		listener.onComplete(values);
	}

	/** The graph API's answer for "me" or "me/friends" as JSON text. */
	String graph(String path) {
		if (accessToken == null || userId == null) {
			throw new FacebookError("An active access token is needed");
		}
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		try {
			if (path.equals("me")) {
				return new JSONObject().put("id", userId).put("name", userName).toString();
			}
			if (path.equals("me/friends")) {
				JSONArray data = new JSONArray();
				for (int i = 0; i + 1 < friends.length; i += 2) {
					data.put(new JSONObject().put("id", friends[i]).put("name", friends[i + 1]));
				}
				return new JSONObject().put("data", data).toString();
			}
		} catch (JSONException e) {
			throw new FacebookError(e.getMessage());
		}
		throw new FacebookError("Unknown path: " + path);
	}
}

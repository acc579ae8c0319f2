// Stand-in for the Facebook request-listener base that GluFBConnect subclasses: parses the
// graph reply into a JSONObject for onComplete(JSONObject); a failed request or a reply that is
// not a JSON object ends in wrapUp(false). On success the subclass calls wrapUp(true) itself.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AsyncRequestListener implements AsyncFacebookRunner.RequestListener {

	public abstract void onComplete(JSONObject response);

	public abstract void wrapUp(boolean success);

	@Override
	public void onComplete(String response) {
		JSONObject json;
		try {
			json = new JSONObject(response);
		} catch (JSONException e) {
			wrapUp(false);
			return;
		}
		onComplete(json);
	}

	@Override
	public void onFacebookError(FacebookError e) {
		wrapUp(false);
	}
}

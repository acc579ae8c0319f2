// Stand-in for the Facebook Android SDK's graph request runner: answers from the stand-in
// Facebook session on the caller's thread (there is no network to wait for).
package com.facebook.android;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response);

		void onFacebookError(FacebookError e);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(String graphPath, RequestListener listener) {
		String response;
		try {
			response = facebook.graph(graphPath);
		} catch (FacebookError e) {
			listener.onFacebookError(e);
			return;
		}
		listener.onComplete(response);
	}
}

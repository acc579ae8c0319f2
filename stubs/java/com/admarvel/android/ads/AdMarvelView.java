// Stand-in for the AdMarvel SDK's banner view (an ad service is not rebuilt): no ad server is
// contacted. A request answers through the listener on the main thread, after the call returns:
// with a placeholder ad (a labelled solid banner in the view's colours) put in the view, or, for a
// site id that a test's own call marks unavailable, with a failure. Requested site ids are recorded.
package com.admarvel.android.ads;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdMarvelView extends LinearLayout {

	public interface AdMarvelViewListener {
		void onClickAd(AdMarvelView adView, String url);

		void onClose();

		void onExpand();

		void onFailedToReceiveAd(AdMarvelView adView, int errorCode, Utils.ErrorReason errorReason);

		void onReceiveAd(AdMarvelView adView);

		void onRequestAd(AdMarvelView adView);
	}

	/** The error code given with NO_AD_FOUND. */
	public static final int NO_AD_FOUND = 204;

	private static final Set<String> unavailableSites = new HashSet<String>();
	private static final List<String> requestedSites = new ArrayList<String>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdMarvelViewListener listener = null;
	// Colours are given as RGB; the placeholder shows them opaque.
	private int textBackgroundColor = 0x726D6D, textBorderColor = 0, textFontColor = 0xFFFFFF;

	public AdMarvelView(Context context) {
		super(context);
	}

	/** No ad is served for this site id from now on (a test's own call). */
	public static void setSiteUnavailable(String siteId) {
		unavailableSites.add(siteId);
	}

	/** The site ids of all requests so far, in order. */
	public static List<String> requestedSites() {
		return requestedSites;
	}

	public void setAdMarvelBackgroundColor(int color) {
		setBackgroundColor(0xFF000000 | color);
	}

	public void setTextBackgroundColor(int color) {
		textBackgroundColor = color;
	}

	public void setTextBorderColor(int color) {
		textBorderColor = color;
	}

	public void setTextFontColor(int color) {
		textFontColor = color;
	}

	public void setListener(AdMarvelViewListener listener) {
		this.listener = listener;
	}

	public void requestNewAd(Map<String, String> targetParams, String partnerId, final String siteId) {
		requestedSites.add(siteId);
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestAd(AdMarvelView.this);
				if (unavailableSites.contains(siteId)) {
					listener.onFailedToReceiveAd(AdMarvelView.this, NO_AD_FOUND, Utils.ErrorReason.NO_AD_FOUND);
					return;
				}
				TextView ad = new TextView(getContext());
				ad.setText("AdMarvel ad " + siteId);
				ad.setGravity(Gravity.CENTER);
				ad.setTextColor(0xFF000000 | textFontColor);
				GradientDrawable background = new GradientDrawable();
				background.setColor(0xFF000000 | textBackgroundColor);
				background.setStroke(2, 0xFF000000 | textBorderColor);
				ad.setBackground(background);
				removeAllViews();
				addView(ad);
				listener.onReceiveAd(AdMarvelView.this);
			}
		});
	}
}

// Stand-in for the Tapjoy SDK's connection (an ad and offer service is not rebuilt): no server is
// contacted. Connecting keeps the app id; the user's points balance is kept here (creditPoints
// stands for points earned on the offer wall); the offer wall and completed actions are recorded,
// not shown. Requests answer through their notifier on the main thread, after the call returns, as
// the SDK does; without an app id every request fails.
package com.tapjoy;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TapjoyConnect {

	public static final String CURRENCY_NAME = "points";
	/** The placeholder display ad's size in pixels. */
	public static final int AD_WIDTH = 320, AD_HEIGHT = 50;

	private static TapjoyConnect instance = null;

	private final Context context;
	private final String appId;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int points = 0;
	private TapjoyFeaturedAppObject featuredApp = null;
	private int offerWallsShown = 0;
	private final List<String> completedActions = new ArrayList<String>();

	private TapjoyConnect(Context context, String appId) {
		this.context = context;
		this.appId = appId;
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		instance = new TapjoyConnect(context, appId);
	}

	/** Null until requestTapjoyConnect. */
	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	/** Points earned by the user (a test's own call). */
	public void creditPoints(int amount) {
		points += amount;
	}

	/** The balance kept here. */
	public int getPoints() {
		return points;
	}

	/** Sets the featured app that getFeaturedApp answers with (a test's own call); null: none. */
	public void setFeaturedApp(TapjoyFeaturedAppObject app) {
		featuredApp = app;
	}

	public int getOfferWallsShown() {
		return offerWallsShown;
	}

	public List<String> getCompletedActions() {
		return completedActions;
	}

	private boolean connected() {
		return appId != null && appId.length() > 0;
	}

	public void getTapPoints(final TapjoyNotifier notifier) {
		handler.post(new Runnable() {
			public void run() {
				if (connected()) {
					notifier.getUpdatePoints(CURRENCY_NAME, points);
				} else {
					notifier.getUpdatePointsFailed("no app id");
				}
			}
		});
	}

	public void spendTapPoints(final int amount, final TapjoySpendPointsNotifier notifier) {
		handler.post(new Runnable() {
			public void run() {
				if (!connected()) {
					notifier.getSpendPointsResponseFailed("no app id");
				} else if (amount > points) {
					notifier.getSpendPointsResponseFailed("balance too low");
				} else {
					points -= amount;
					notifier.getSpendPointsResponse(CURRENCY_NAME, points);
				}
			}
		});
	}

	/** Answers with a placeholder ad: a labelled solid banner carrying its layout params. */
	public void getDisplayAd(final TapjoyDisplayAdNotifier notifier) {
		handler.post(new Runnable() {
			public void run() {
				if (!connected()) {
					notifier.getDisplayAdResponseFailed("no app id");
					return;
				}
				TextView ad = new TextView(context);
				ad.setText("Tapjoy ad");
				ad.setGravity(Gravity.CENTER);
				ad.setTextColor(Color.WHITE);
				ad.setBackgroundColor(Color.rgb(0, 90, 160));
				ad.setLayoutParams(new ViewGroup.LayoutParams(AD_WIDTH, AD_HEIGHT));
				notifier.getDisplayAdResponse(ad);
			}
		});
	}

	public void getFeaturedApp(final TapjoyFeaturedAppNotifier notifier) {
		handler.post(new Runnable() {
			public void run() {
				if (connected() && featuredApp != null) {
					notifier.getFeaturedAppResponse(featuredApp);
				} else {
					notifier.getFeaturedAppResponseFailed(connected() ? "no featured app" : "no app id");
				}
			}
		});
	}

	public void showOffers() {
		offerWallsShown++;
	}

	public void actionComplete(String actionId) {
		completedActions.add(actionId);
	}
}

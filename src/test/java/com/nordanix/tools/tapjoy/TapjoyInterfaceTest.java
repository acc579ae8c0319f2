/*
 * Runs TapjoyInterface's static entry points under Robolectric on the started GunBros activity,
 * using the TapjoyConnect instance that initialisation sets up. The tests cover point fetching and
 * spending, the offer wall, action reports, featured-app queries and banner placement. Results of
 * point, featured-app and banner requests show up only after GameHarness.idle(), so each test
 * idles before checking them. Every test starts from reset statics and a fresh game, and calls
 * connect before anything else.
 */
package com.nordanix.tools.tapjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordanix.android.gunbros_free.GameHarness;
import com.nordanix.android.gunbros_free.GunBros;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyFeaturedAppObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Drives TapjoyInterface's statics as the engine does, on the running game activity. */
@RunWith(RobolectricTestRunner.class)
public class TapjoyInterfaceTest {

	private GunBros activity;

	@Before
	public void startGameAndResetTapjoyState() throws Exception {
		// Resets every non-final static field except those typed TapjoyInterface, so a balance,
		// flag or featured app left by one test is not seen by the next: ints go to 0
		// (POINTS_EXCHANGE_RATE to 1), booleans to false, everything else to null.
		for (Field f : TapjoyInterface.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() != TapjoyInterface.class) {
				f.setAccessible(true);
				f.set(null, f.getType() == int.class ? (Object) (f.getName().equals("POINTS_EXCHANGE_RATE") ? 1 : 0)
						: f.getType() == boolean.class ? (Object) false : null);
			}
		}
		// The game starts after the reset, so whatever it sets up at start-up is kept.
		activity = GameHarness.startGame().get();
	}

	/**
	 * Initialises TapjoyInterface with the given app id and returns the TapjoyConnect singleton,
	 * which the test then drives by crediting points, setting a featured app and reading what was
	 * shown or reported.
	 */
	private TapjoyConnect connect(String appId) {
		TapjoyInterface.initialize(activity, appId, "secret");
		return TapjoyConnect.getTapjoyConnectInstance();
	}

	@Test
	public void initialiseThenPointsAreFetchedAndConverted() {
		TapjoyConnect conn = connect("app-1");
		assertTrue(TapjoyInterface.canDisplayInterface());
		conn.creditPoints(120);
		// The first call only starts the fetch and answers the cached 0; the credited 120 arrives
		// after idle.
		assertEquals(0, TapjoyInterface.getRemainingTapjoyPoints());
		GameHarness.idle();
		assertEquals(120, TapjoyInterface.getRemainingTapjoyPoints());
		assertEquals(120 * TapjoyInterface.getExchangeRate(), TapjoyInterface.convertPointsToGameCurrency(120));
		conn.creditPoints(30);
		// onresume fetches again, so the 30 credited since shows up: 120 + 30 = 150.
		TapjoyInterface.onresume();
		GameHarness.idle();
		assertEquals(150, TapjoyInterface.getRemainingTapjoyPoints());
		assertEquals(150, TapjoyInterface.getLastTapjoyPointTotal());
	}

	@Test
	public void spendingLowersTheBalanceAndIsRefusedWhenShort() {
		TapjoyConnect conn = connect("app-1");
		conn.creditPoints(100);
		// Fetches the 100 first so that the local balance can cover the spend.
		TapjoyInterface.getRemainingTapjoyPoints();
		GameHarness.idle();
		assertTrue(TapjoyInterface.consumeTapjoyPoints(40));
		GameHarness.idle();
		assertEquals(60, TapjoyInterface.getRemainingTapjoyPoints());
		assertEquals(60, conn.getPoints());
		assertEquals(40, TapjoyInterface.getPreviousConsumedThisSession());
		// 61 is more than the 60 left, so the spend is refused at once.
		assertFalse(TapjoyInterface.consumeTapjoyPoints(61));
		// the server refuses a spend that only the local balance covers; nothing is taken off
		TapjoyInterface.debugGivePoints(10);
		assertTrue(TapjoyInterface.consumeTapjoyPoints(70));
		GameHarness.idle();
		assertEquals(60, conn.getPoints());
		assertEquals(70, TapjoyInterface.getRemainingTapjoyPoints());
	}

	@Test
	public void offerWallOpens() {
		TapjoyConnect conn = connect("app-1");
		TapjoyInterface.openTapjoyInterface();
		assertEquals(1, conn.getOfferWallsShown());
	}

	@Test
	public void subscribeActionIsReported() {
		TapjoyConnect conn = connect("app-1");
		assertEquals(1, TapjoyInterface.sendSubscribeComplete());
		// The report returns 1 and records the action id string given here.
		assertEquals(List.of("YOUR_TAPJOY_ACTION_ID"), conn.getCompletedActions());
	}

	@Test
	public void featuredAppIsQueriedOrMissing() {
		TapjoyConnect conn = connect("app-1");
		// With no featured app set on the connection, the query ends with none and the query flag
		// cleared.
		TapjoyInterface.queryFeaturedApp();
		GameHarness.idle();
		assertNull(TapjoyInterface.getFeaturedApp());
		assertFalse(TapjoyInterface.getFeaturedAppQueryState());
		TapjoyFeaturedAppObject app = new TapjoyFeaturedAppObject();
		conn.setFeaturedApp(app);
		TapjoyInterface.queryFeaturedApp();
		// The query flag stays true until idle delivers the answer.
		assertTrue(TapjoyInterface.getFeaturedAppQueryState());
		GameHarness.idle();
		assertFalse(TapjoyInterface.getFeaturedAppQueryState());
		assertSame(app, TapjoyInterface.getFeaturedApp());
		TapjoyInterface.resetFeaturedApp();
		assertNull(TapjoyInterface.getFeaturedApp());
	}

	@Test
	@Config(qualifiers = "w480dp-h320dp")
	public void bannerShowsAtEachPositionAndHides() {
		connect("app-1");
		// position mask, x, y given -> where the 320x50 banner lands on the 480x320 screen
		int[][] cases = {{0, 0, 0, 80, 135}, {0x1, 0, 0, 80, 0}, {0x3, 0, 0, 80, 270}, {0x8, 0, 0, 160, 135},
				{0xC, 0, 0, 0, 135}, {0x9, 0, 0, 160, 0}, {0xB, 0, 0, 160, 270}, {0xF, 0, 0, 0, 270},
				{0x10, 5, 5, 0, 0}, {0x20, 7, 9, 7, 9}};
		// On the 480x320 screen, mask 0 centres the banner: 80 = (480 - 320) / 2 and 135 = (320 -
		// 50) / 2. 0x8 sets x to 480 - 320 = 160, and 0x3 sets y to 320 - 50 = 270. 0x10 puts the
		// banner at 0,0, ignoring the given 5,5, while 0x20 uses the given 7,9.
		for (int[] c : cases) {
			TapjoyInterface.showAd(c[0], c[1], c[2]);
			GameHarness.idle();
			assertTrue(TapjoyInterface.isVisible());
			View ad = shownAd(activity.getWindow().getDecorView());
			View wrapper = (View) ad.getParent();
			// The landing spot is read from the padding of the view that wraps the ad.
			assertEquals("pos " + c[0], c[3] + "," + c[4], wrapper.getPaddingLeft() + "," + wrapper.getPaddingTop());
			TapjoyInterface.hideAd();
			GameHarness.idle();
			assertFalse(TapjoyInterface.isVisible());
			assertNull(shownAd(activity.getWindow().getDecorView()));
		}
	}

	@Test
	public void withoutAnAppIdRequestsFailAndLaterOnesStillGoOut() {
		// With an empty app id, both the point fetch and the banner request fail, so nothing is
		// shown.
		connect("");
		TapjoyInterface.getRemainingTapjoyPoints();
		TapjoyInterface.showAd(1, 0, 0);
		GameHarness.idle();
		assertFalse(TapjoyInterface.isVisible());
		assertNull(shownAd(activity.getWindow().getDecorView()));
		// Initialising again with a real id lets the next requests go out, so the earlier failures
		// do not block later ones.
		connect("app-1").creditPoints(5);
		TapjoyInterface.getRemainingTapjoyPoints();
		TapjoyInterface.showAd(1, 0, 0);
		GameHarness.idle();
		assertEquals(5, TapjoyInterface.getRemainingTapjoyPoints());
		assertTrue(TapjoyInterface.isVisible());
	}

	/**
	 * Depth-first search of the view tree for a shown TextView reading "Tapjoy ad"; returns null
	 * when none is on screen.
	 */
	private static View shownAd(View v) {
		if (v instanceof TextView && "Tapjoy ad".contentEquals(((TextView) v).getText()) && v.isShown()) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = shownAd(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}

package com.nordanix.android.admarvel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;

import com.admarvel.android.ads.AdMarvelView;
import com.nordanix.android.gunbros_free.GameHarness;
import com.nordanix.android.gunbros_free.GunBros;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Creates GluAdMarvel and drives showAd, hideAd, isVisible and tick as the engine does. */
@RunWith(RobolectricTestRunner.class)
public class GluAdMarvelTest {

	private GunBros activity;
	/**
	 * A shared static record in AdMarvelView. It outlives test instances, so it is cleared before
	 * each test.
	 */
	private final List<String> requests = AdMarvelView.requestedSites();

	@Before
	public void startGameAndResetAdState() throws Exception {
		for (Field f : GluAdMarvel.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
				f.setAccessible(true);
				// Only int, boolean and reference statics can be reset this way. A static long or
				// float would get null, and Field.set would throw IllegalArgumentException.
				f.set(null, f.getType() == int.class ? (Object) 0 : f.getType() == boolean.class ? (Object) false : null);
			}
		}
		requests.clear();
		activity = GameHarness.startGame().get();
	}

	/** Created as the engine does, with the first tick in the same frame; the request goes out on the next. */
	private GluAdMarvel create(int small, int large) {
		GluAdMarvel ad = new GluAdMarvel(activity, small, large);
		// This first tick sends no request. The request goes out on the second tick, after the
		// looper is idled.
		ad.tick(16);
		assertFalse(ad.isVisible());
		GameHarness.idle();
		ad.tick(16);
		GameHarness.idle();
		return ad;
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp")
	public void firstRequestThenBannerShowsAtEachPositionAndHides() {
		// as on a device: the app may not read the device id
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		GluAdMarvel ad = create(11, 12);
		assertEquals(List.of("11"), requests);
		// position, x, y given -> padding and place of the 480x75 phone banner on the 800x480 screen
		int[][] cases = {{0, -1, -1, 160, 0}, {1, -1, -1, 160, 405}, {2, -1, -1, 320, 405}, {3, -1, -1, 320, 0},
				{5, -1, -1, 0, 405}, {1, 10, 20, 10, 20}};
		for (int[] c : cases) {
			ad.showAd(c[0], c[1], c[2]);
			GameHarness.idle();
			assertTrue(ad.isVisible());
			View banner = GameHarness.find(activity.getWindow().getDecorView(), AdMarvelView.class);
			View layout = (View) banner.getParent();
			assertEquals("pos " + c[0], c[3] + "," + c[4], layout.getPaddingLeft() + "," + layout.getPaddingTop());
			// and the banner is drawn there, top positions at the top
			assertEquals("pos " + c[0], c[3] + "," + c[4], banner.getLeft() + "," + banner.getTop());
			ad.hideAd();
			GameHarness.idle();
			assertFalse(ad.isVisible());
		}
		// Showing and hiding five times sends no further request.
		assertEquals(1, requests.size());
	}

	@Test
	public void shownBannerRefreshesAfterThirtySeconds() {
		GluAdMarvel ad = create(11, 12);
		ad.showAd(0, -1, -1);
		// The 30000 ms mark alone does not refresh; one more millisecond does. The limit must be
		// exceeded, not just reached.
		ad.tick(30000);
		assertEquals(1, requests.size());
		ad.tick(1);
		assertEquals(List.of("11", "11"), requests);
		GameHarness.idle();
		assertTrue(ad.isVisible());
	}

	@Test
	public void failedRequestIsRetriedAfterFifteenSeconds() {
		AdMarvelView.setSiteUnavailable("21");
		GluAdMarvel ad = create(21, 22);
		// The same boundary applies to a failed request: at 15000 ms it still waits, and at 15001
		// it retries.
		ad.tick(15000);
		assertEquals(1, requests.size());
		ad.tick(1);
		assertEquals(List.of("21", "21"), requests);
	}
}

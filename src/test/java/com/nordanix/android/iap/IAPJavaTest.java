package com.nordanix.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.MarketBillingService;
import com.nordanix.android.gunbros_free.GameHarness;

import java.io.File;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stubs.EngineRecord;

/** In-app billing driven as the engine drives it (IAPJava.iapEvent), against the Market stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IAPJavaTest {
	/**
	 * Made once per class; only TEST_KEY's public half is given to the app, so anything signed
	 * with OTHER_KEY does not verify.
	 */
	private static final KeyPair TEST_KEY = keyPair(), OTHER_KEY = keyPair();

	private Activity activity;
	private MarketBillingService market;
	private ShadowApplication app;
	/**
	 * Raised for every service started in pump, so each startCommand gets a new id.
	 */
	private int startId;

	private static KeyPair keyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// The checked exception is wrapped because keyPair runs in a static field initialiser.
			generator.initialize(1024);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the game, binds the Market stand-in (as set by the caller), inits billing and hands the app its key as the engine does (event 19, heard only once billing exists). */
	private void start(int billingCheckResponse) throws Exception {
		activity = GameHarness.startGame().get();
		app = shadowOf(RuntimeEnvironment.getApplication());
		market = Robolectric.buildService(MarketBillingService.class).create().get();
		// The tests use 0 and 3; with 3, event 1 returns 0 and a buy fails at once with id 4.
		market.billingCheckResponse = billingCheckResponse;
		market.items.add("gun_pack");
		app.setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", MarketBillingService.class.getName()), market.onBind(null));
		// With this set, the connection is ready as soon as bindService returns, without idling
		// the looper.
		app.setBindServiceCallsOnServiceConnectedDirectly(true);
		event(4, null);
		// Sent after event 4 because, per the comment above, event 19 is heard only once billing
		// exists.
		event(19, Base64.encodeToString(TEST_KEY.getPublic().getEncoded(), Base64.NO_WRAP));
		pump();
	}

	private static int event(int id, String param) {
		// The second argument is always 0; the string goes in as bytes in the default charset,
		// with no terminator added.
		return IAPJava.iapEvent(id, 0, param == null ? null : param.getBytes());
	}

	/** Delivers the Market's broadcasts (the receiver starts the billing service, run here as the system would) and ticks as the engine does. */
	private void pump() {
		for (int i = 0; i < 5; i++) {
			GameHarness.idle();
			// getNextStartedService takes each intent off the queue, so services for other
			// components are dropped, not run.
			for (Intent next; (next = app.getNextStartedService()) != null; ) {
				if (new ComponentName(activity, GluGoogleIAP.class).equals(next.getComponent())) {
					Robolectric.buildService(GluGoogleIAP.class, next).create().startCommand(0, ++startId);
				}
			}
			// The tick value here is 50; tests pass 60000 to event 6 when they need the timeout to
			// pass.
			IAPJava.iapEvent(6, 50, null);
		}
	}

	/** Buys as the engine does and waits for the purchase thread to send its request. */
	private void buy(String productId) throws Exception {
		requestPurchase(productId);
		pump();
	}

	/** Buys as the engine does and waits for the purchase thread to send its request, without delivering the Market's answer. */
	private static void requestPurchase(String productId) throws Exception {
		event(2, productId);
		// The purchase thread is read from a private static field through reflection and joined
		// for up to 5 s, so the request has gone out before the caller pumps; if no thread exists,
		// there is nothing to wait for.
		Field thread = GluGoogleIAP.class.getDeclaredField("m_buyProductThread");
		thread.setAccessible(true);
		Thread t = (Thread) thread.get(null);
		if (t != null) {
			t.join(5000);
		}
	}

	/** The engine's answers, as "id:product". */
	private static List<String> callbacks() {
		List<String> out = new ArrayList<String>();
		for (Object[] args : EngineRecord.calls("iapCallbackEvent")) {
			byte[] data = (byte[]) args[args.length - 1];
			// The last argument is the data with one trailing byte, which is dropped, and the
			// third from last is the id: "gun_pack" plus that byte under id 1 gives "1:gun_pack",
			// and null data under id 9 gives "9:null".
			out.add(args[args.length - 3] + ":" + (data == null ? null : new String(data, 0, data.length - 1)));
		}
		return out;
	}

	private File log(String name) {
		return new File(activity.getDir("etc", Context.MODE_PRIVATE), name);
	}

	private int broadcasts(String action) {
		int n = 0;
		for (Intent i : app.getBroadcastIntents()) {
			n += action.equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void supportedBillingAndAnUnpaidBuyThatTheEngineHearsCancelled() throws Exception {
		start(0);
		assertEquals(1, event(1, null));
		assertEquals(1, event(20, null));
		buy("gun_pack");
		assertEquals(List.of("1:gun_pack"), callbacks());
		assertFalse(log("giapa.dat").exists());
	}

	@Test
	public void purchaseSetUpByTheTestIsGrantedOnceLoggedAndConfirmed() throws Exception {
		start(0);
		market.setUpPurchase("gun_pack", TEST_KEY.getPrivate());
		buy("gun_pack");
		assertEquals(List.of("2:gun_pack"), callbacks());
		assertTrue(log("giapa.dat").exists());
		assertEquals(1, market.confirmed.size());
		event(17, null);
		IAPJava.iapEvent(6, 60000, null);
		// Event 17 and a 60000 tick add no second grant for the purchase already confirmed.
		assertEquals(List.of("2:gun_pack"), callbacks());
	}

	@Test
	public void restoreRunsOncePerInstall() throws Exception {
		start(0);
		assertEquals(1, broadcasts("com.android.vending.billing.RESPONSE_CODE"));
		assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
		event(4, null);
		pump();
		// A second event 4 after the restore sends no new RESPONSE_CODE broadcast, because
		// db_initialized is already set.
		assertEquals(1, broadcasts("com.android.vending.billing.RESPONSE_CODE"));
	}

	@Test
	public void restoreAfterAFreshInstallHandsTheEngineThePurchasedItemsAgain() throws Exception {
		start(0);
		market.items.add("medkit");
		market.setUpPurchase("gun_pack", TEST_KEY.getPrivate());
		buy("gun_pack");
		market.setUpPurchase("medkit", TEST_KEY.getPrivate());
		buy("medkit");
		assertEquals(List.of("2:gun_pack", "2:medkit"), callbacks());
		activity.getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
		// Clearing the preferences and deleting giapa.dat makes the app look freshly installed;
		// the record is cleared so only the restore's answers count.
		assertTrue(log("giapa.dat").delete());
		EngineRecord.clear();
		event(4, null);
		event(3, null);
		pump();
		IAPJava.iapEvent(6, 60000, null);
		assertEquals(List.of("5:gun_pack", "5:medkit", "9:null"), callbacks());
	}

	@Test
	public void purchaseAnsweredAfterTheTimeoutReachesTheEngineUnderItsOwnId() throws Exception {
		start(0);
		market.items.add("medal_pack");
		market.setUpPurchase("medal_pack", TEST_KEY.getPrivate());
		requestPurchase("Medal_Pack");
		IAPJava.iapEvent(6, 60000, null);
		pump();
		IAPJava.iapEvent(6, 60000, null);
		assertEquals(List.of("8:Medal_Pack", "5:Medal_Pack", "9:null"), callbacks());
	}

	@Test
	public void refundReportedByTheMarketIsLoggedAndOfferedToTheEngine() throws Exception {
		start(0);
		market.refund("medkit", TEST_KEY.getPrivate());
		pump();
		assertTrue(log("giapr.dat").exists());
		assertEquals(1, market.confirmed.size());
		event(4, null);
		IAPJava.iapEvent(6, 60000, null);
		assertEquals(List.of("6:medkit"), callbacks());
	}

	@Test
	public void purchaseWithABadSignatureGrantsNothingAndTimesOut() throws Exception {
		start(0);
		market.setUpPurchase("gun_pack", OTHER_KEY.getPrivate());
		buy("gun_pack");
		assertFalse(log("giapa.dat").exists());
		assertTrue(market.confirmed.isEmpty());
		IAPJava.iapEvent(6, 60000, null);
		// The bad signature leaves nothing logged or confirmed, and only the tick past the wait
		// gives id 8.
		assertEquals(List.of("8:gun_pack"), callbacks());
	}

	@Test
	public void billingUnavailableFailsTheBuyAtOnce() throws Exception {
		start(3);
		assertEquals(0, event(1, null));
		event(2, "gun_pack");
		// Id 4 arrives straight from event 2, with no pump or thread join.
		assertEquals(List.of("4:gun_pack"), callbacks());
	}

	@Test
	public void unknownProductFails() throws Exception {
		start(0);
		buy("no_such_item");
		assertEquals(List.of("4:no_such_item"), callbacks());
	}
}

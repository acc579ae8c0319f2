/*
 * Tests GluBeam under Robolectric's NFC shadow by calling beamEvent the way the engine does and
 * reading what reaches the engine from EngineRecord. beamInGame starts the game with NFC hardware
 * present, runs GluBeam.init on it, and clears the record, so each test sees only calls made after
 * setup. beamToReceiver plays the other device: it builds the two-record message and starts
 * GluBeamReceiver with it. Outgoing messages are read back by asking the adapter's push callback
 * for a message, and incoming payloads are checked after event 4.
 */
package com.nordanix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.nordanix.android.gunbros_free.GameHarness;
import com.nordanix.android.gunbros_free.GunBros;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import stubs.EngineRecord;

@RunWith(RobolectricTestRunner.class)
public class GluBeamTest {
	private static final String PKG = "com.nordanix.android.gunbros_free";

	/** The running game with Beam initialised as the engine does it; returns the adapter. */
	private static NfcAdapter beamInGame(Activity[] game) throws Exception {
		// The shadow's hardware flag and the package manager's NFC feature are both set before the
		// game starts, so the game and init see NFC as present; the last test clears the hardware
		// flag and runs init again to see the other case.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		game[0] = GameHarness.startGame().get();
		GluBeam.init(game[0]);
		// Cleared after init, so a recorded call such as setUseBeam comes from the test's own
		// events and not from start-up.
		EngineRecord.clear();
		return NfcAdapter.getDefaultAdapter(game[0]);
	}

	/** A beamed message as another device running this game sends it: its payload, then the application record. */
	private static Activity beamToReceiver(byte[] payload) {
		// The first record carries the payload under the external type "nordanix.com:gunbros_free"
		// with an empty id; the second is the application record for PKG, which the engine must
		// never receive.
		NdefMessage msg = new NdefMessage(new NdefRecord[] {
				new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, "nordanix.com:gunbros_free".getBytes(), new byte[0], payload),
				NdefRecord.createApplicationRecord(PKG)});
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {msg});
		// Only create runs, which is enough for the receiver to read the NDEF_DISCOVERED extra.
		return Robolectric.buildActivity(GluBeamReceiver.class, intent).create().get();
	}

	private static List<Object[]> handed() {
		return EngineRecord.calls("onIncomingNFCDataReceived");
	}

	@After
	public void destroy() {
		// Event 5 runs after every test, whatever it asserted, and its return value is not
		// checked.
		GluBeam.beamEvent(5, 0, null);
	}

	@Test
	public void queuedPayloadGoesOutWithTheApplicationRecord() throws Exception {
		Activity[] game = new Activity[1];
		ShadowNfcAdapter adapter = shadowOf(beamInGame(game));
		// Init alone registers the push-complete callback, before any payload is queued.
		assertNotNull(adapter.getOnNdefPushCompleteCallback());
		// Event 1 with a payload returns 1.
		assertEquals(1, GluBeam.beamEvent(1, 42, new byte[] {1, 2, 3}));
		// The push callback is asked for its message as the system would ask at a touch, with a
		// null event.
		NdefRecord[] records = adapter.getNdefPushMessageCallback().createNdefMessage(null).getRecords();
		assertEquals(2, records.length);
		assertEquals(NdefRecord.TNF_EXTERNAL_TYPE, records[0].getTnf());
		assertEquals("nordanix.com:gunbros_free", new String(records[0].getType()));
		assertArrayEquals(new byte[] {1, 2, 3}, records[0].getPayload());
		assertEquals(PKG, new String(records[1].getPayload()));
		// The second argument of the first setUseBeam call is true once a payload is queued.
		assertEquals(Boolean.TRUE, EngineRecord.calls("setUseBeam").get(0)[1]);
		GluBeam.beamEvent(2, 42, null);
		// After event 2 with null data, the same callback has no message to send.
		assertNull(adapter.getNdefPushMessageCallback().createNdefMessage(null));
	}

	@Test
	public void beamedPayloadReachesTheEngineOnTheNextTickButNotTheAppsOwnRecord() throws Exception {
		beamInGame(new Activity[1]);
		beamToReceiver(new byte[] {7, 8});
		// The receiver alone hands nothing to the engine; delivery waits for the next event 4.
		assertTrue(handed().isEmpty());
		GluBeam.beamEvent(4, 33, null);
		assertEquals(1, handed().size());
		assertArrayEquals(new byte[] {7, 8}, (byte[]) handed().get(0)[0]);
		GluBeam.beamEvent(4, 33, null);
		// A second event 4 adds nothing: the payload is handed once, and the application record is
		// never handed.
		assertEquals(1, handed().size());
	}

	@Test
	public void beamWhileTheGameIsNotRunningStartsItAndKeepsThePayload() throws Exception {
		Activity receiver = beamToReceiver(new byte[] {5});
		Intent started = shadowOf(receiver).getNextStartedActivity();
		// With no game running, the receiver starts GunBros.
		assertEquals(GunBros.class.getName(), started.getComponent().getClassName());
		Activity[] game = new Activity[1];
		beamInGame(game);
		GluBeam.beamEvent(4, 33, null);
		// The payload survives until the game is up and reaches the engine on its first event 4.
		assertEquals(1, handed().size());
		assertArrayEquals(new byte[] {5}, (byte[]) handed().get(0)[0]);
	}

	@Test
	public void disabledNfcNoHardwareAndAnEmptyPayload() throws Exception {
		Activity[] game = new Activity[1];
		ShadowNfcAdapter adapter = shadowOf(beamInGame(game));
		adapter.setEnabled(true);
		assertEquals(0, GluBeam.beamEvent(6, 0, null));
		adapter.setEnabled(false);
		// Event 6 returns 0 while the adapter is enabled and 1 once it is disabled.
		assertEquals(1, GluBeam.beamEvent(6, 0, null));
		GluBeam.beamEvent(1, 0, null);
		assertNull(adapter.getNdefPushMessageCallback().createNdefMessage(null));
		// With the adapter disabled and an empty payload, no message is offered and setUseBeam is
		// never called.
		assertTrue(EngineRecord.calls("setUseBeam").isEmpty());
		ShadowNfcAdapter.setNfcHardwareExists(false);
		GluBeam.init(game[0]);
		// After init without NFC hardware, event 1 returns 0 even with a non-empty payload.
		assertEquals(0, GluBeam.beamEvent(1, 0, new byte[] {1}));
	}
}

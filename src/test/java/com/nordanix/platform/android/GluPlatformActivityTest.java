/*
 * Drives the game activity GunBros through Robolectric and checks what reaches the native engine,
 * which the EngineRecord stub logs as named calls with their arguments. Each test calls game(),
 * which starts the game and clears the record so that startup calls are not counted. The @After
 * method pauses a running game to stop GluMainView's frame executor. The tests cover lifecycle
 * order, frame timing and tick rates, key, touch and sensor translation, the blocking message box,
 * URL launching, auto-rotation, device services and asset lookup. Frames come from the executor in
 * real time, so the frame-rate checks use wall-clock bounds, while most other checks run on the
 * idled main looper.
 */
package com.nordanix.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.nordanix.android.gunbros_free.GameHarness;
import com.nordanix.android.gunbros_free.GunBros;
import com.nordanix.platform.android.resdl.GameLet;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.EngineRecord;

@RunWith(RobolectricTestRunner.class)
public class GluPlatformActivityTest {
	private ActivityController<GunBros> c;
	private GunBros a;

	/** The running game, the engine record cleared. */
	private void game() throws Exception {
		c = GameHarness.startGame();
		a = c.get();
		// Clearing here drops the calls made during startup, so each test sees only what it
		// caused.
		EngineRecord.clear();
	}

	@After
	public void stopTicking() {
		// An activity that is finishing, or one that a test set to null after its own teardown, is
		// left alone, so pause is never run twice.
		if (a != null && !a.isFinishing()) {
			c.pause(); // stops GluMainView's frame executor
		}
	}

	private static List<Object> args(String name) {
		List<Object> out = new ArrayList<Object>();
		for (Object[] args : EngineRecord.calls(name)) {
			// The first argument of every call is dropped and the rest kept as a list, so one
			// LocalEvent call with title T and message M gives [["T","M"]].
			out.add(Arrays.asList(args).subList(1, args.length));
		}
		return out;
	}

	@Test
	public void lifecycleReachesTheEngineOnceEachInOrder() throws Exception {
		game();
		// One pause, stop, restart and resume cycle with focus lost and regained must show each
		// callback once, and the focus changes themselves add no engine call.
		c.pause().windowFocusChanged(false).stop().restart().resume().windowFocusChanged(true);
		a.onLowMemory();
		Configuration landscape = new Configuration(a.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(landscape);
		// The same landscape configuration applied twice must produce a single
		// onOrientationChanged.
		c.configurationChange(landscape);
		c.pause().stop().destroy();
		a = null;
		List<String> names = new ArrayList<String>();
		for (String name : EngineRecord.names()) {
			// Frame and setUseBeam calls are left out of the order check; frames are checked
			// separately below.
			if (!name.matches("onDrawFrame|setUseBeam")) {
				names.add(name);
			}
		}
		assertEquals(List.of("onPause", "onStop", "onRestart", "onStart", "onResume", "onLowMemory", "onOrientationChanged",
				"onPause", "onStop", "onDestroy", "tidy", "uninitialise"), names);
		// the last frame is flagged running on pause, not on stop and destroy
		assertEquals(List.of(true, false, true, false, false), args("onDrawFrame").stream().map(l -> ((List<?>) l).get(1)).toList());
	}

	@Test
	public void theFrameTimeReachesTheEngineWholePastTheIntRange() throws Exception {
		game();
		// 25 days is 2,160,000,000 ms, beyond the int maximum of 2,147,483,647.
		ShadowSystemClock.advanceBy(Duration.ofDays(25)); // device uptime past 2^31 ms
		c.pause(); // the last frame
		// assertEquals on objects compares with a boxed Long here, so the recorded time must
		// arrive as a long equal to the clock; an int cut from it would fail.
		assertEquals(SystemClock.uptimeMillis(), EngineRecord.calls("onDrawFrame").get(0)[1]);
		a = null;
	}

	@Test
	public void aFiredNotificationReachesTheEngineOnceAfterTheFocusCameBack() throws Exception {
		game();
		c.windowFocusChanged(false).windowFocusChanged(true); // a dialog came and went, no pause
		// The broadcast is limited to the game's package and carries title T and message M; with
		// focus already back, it must reach the engine once as LocalEvent.
		a.sendBroadcast(new Intent("com.nordanix.platform.android.NOTIFICATION_FIRED").setPackage(a.getPackageName())
				.putExtra("com.nordanix.platform.android.NOTIFICATION_TITLE", "T")
				.putExtra("com.nordanix.platform.android.NOTIFICATION_MESSAGE", "M"));
		GameHarness.idle();
		assertEquals(List.of(List.of("T", "M")), args("LocalEvent"));
	}

	@Test
	public void framesTickAtTheRateTheEngineSets() throws Exception {
		game();
		GluMainView view = GameHarness.gameView(a);
		// The engine sets its rate during the one-shot first frame (default rate -1): the record's
		// lock holds that frame until the rate is set.
		synchronized (EngineRecord.class) {
			for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
				cb.surfaceCreated(view.getHolder());
			}
			a.SetTickRate(20);
		}
		// At a rate of 20 ms, six frames should come well within the 5000 ms limit.
		assertTrue(GameHarness.frameUntil(a, () -> EngineRecord.calls("onDrawFrame").size() >= 6, 5000));
		// A rate of 60000 ms puts the next frame a minute away; after 300 ms for any frame already
		// due, the record is cleared, and 200 ms more must bring no call at all.
		a.SetTickRate(60000);
		GameHarness.frameUntil(a, () -> false, 300);
		EngineRecord.clear();
		Thread.sleep(200);
		assertEquals(List.of(), EngineRecord.names());
	}

	/** Idles the main looper for about the given time: the engine draws a frame each rate (ms), none at rate 0. */
	private void ticksAt(int rate, long ms) throws Exception {
		EngineRecord.clear();
		long start = System.nanoTime();
		GameHarness.frameUntil(a, () -> false, ms);
		// With rate 0, any frame fails; with a positive rate, at least three frames are needed, so
		// a stalled executor fails as well.
		int frames = EngineRecord.calls("onDrawFrame").size();
		// Expected frames are the measured milliseconds divided by the rate: 600 ms at 40 ms gives
		// 15, and the upper bound then allows 15 * 3 / 2 + 2 = 24.
		long expected = rate == 0 ? 0 : (System.nanoTime() - start) / 1000000 / rate;
		// a loaded machine draws late frames on catching up, never more than one a tick
		assertTrue(frames + " frames, about " + expected + " expected", frames == 0 ? rate == 0 : frames >= 3 && frames <= expected * 3 / 2 + 2);
	}

	@Test
	public void aTickRateSetAfterTheFirstFrameHoldsThroughSurfaceAndPauseButNoFrameWhilePaused() throws Exception {
		game();
		GluMainView view = GameHarness.gameView(a);
		List<SurfaceHolder.Callback> callbacks = new ArrayList<SurfaceHolder.Callback>(shadowOf(view).getFakeSurfaceHolder().getCallbacks());
		for (SurfaceHolder.Callback cb : callbacks) {
			cb.surfaceCreated(view.getHolder());
		}
		// The first frame after the surface exists is drawn even at the default rate, so the test
		// waits for exactly that one before measuring.
		assertTrue(GameHarness.frameUntil(a, () -> EngineRecord.calls("onDrawFrame").size() == 1, 5000));
		ticksAt(0, 200); // the default rate -1 draws one frame
		a.SetTickRate(40);
		ticksAt(40, 600);
		for (SurfaceHolder.Callback cb : callbacks) {
			// Destroying and recreating the surface keeps the rate of 40 that was set before.
			cb.surfaceDestroyed(view.getHolder());
			cb.surfaceCreated(view.getHolder());
		}
		ticksAt(40, 600);
		a.SetTickRate(25); // as the game pauses
		// While paused no frame is drawn, and resume continues at 25, the rate set just before the
		// pause.
		c.pause();
		ticksAt(0, 400);
		c.resume();
		ticksAt(25, 600);
	}

	private void key(int code, int meta) {
		a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
		a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta));
	}

	@Test
	public void keysReachTheEngineTranslatedAndVolumeKeysStayLocal() throws Exception {
		game();
		key(KeyEvent.KEYCODE_A, 0);
		key(KeyEvent.KEYCODE_Q, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
		key(KeyEvent.KEYCODE_7, 0);
		key(KeyEvent.KEYCODE_BACK, 0);
		key(KeyEvent.KEYCODE_ENTER, 0);
		key(KeyEvent.KEYCODE_MENU, 0);
		key(KeyEvent.KEYCODE_F1, 0); // unmapped: the raw code passes through
		// The engine gets the character code for letters and digits, 'Q' in upper case because of
		// shift, and the codes 12, 19 and 140 for back, enter and menu; down and up carry the same
		// codes.
		List<Object> downs = List.of(List.of('a' + 0), List.of('Q' + 0), List.of('7' + 0), List.of(12), List.of(19), List.of(140),
				List.of(KeyEvent.KEYCODE_F1));
		assertEquals(downs, args("onKeyDown"));
		assertEquals(downs, args("onKeyUp"));
		AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		EngineRecord.clear();
		key(KeyEvent.KEYCODE_VOLUME_UP, 0);
		key(KeyEvent.KEYCODE_VOLUME_UP, 0);
		key(KeyEvent.KEYCODE_VOLUME_DOWN, 0);
		// Starting from 5, two volume-up presses and one volume-down press leave 6, so each press
		// moves the music stream one step, and none of them reaches the engine.
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(List.of(), EngineRecord.names());
	}

	private void touch(int action, int... idXY) {
		touchFrom(0, action, idXY);
	}

	private void touchFrom(int source, int action, int... idXY) {
		// The varargs hold one triple of id, x and y per pointer, so six values make two pointers.
		int n = idXY.length / 3;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = idXY[3 * i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = idXY[3 * i + 1];
			coords[i].y = idXY[3 * i + 2];
		}
		// The event gets the pointer count, properties, coordinates and the given source, which
		// lets a test mark it as coming from the touchpad.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, source, 0));
	}

	/** The touch calls in order, as "kind id x,y". */
	private static List<String> touches() {
		List<String> out = new ArrayList<String>();
		Map<String, Integer> seen = new HashMap<String, Integer>();
		for (String name : EngineRecord.names()) {
			if (name.startsWith("Touch")) {
				// merge counts the calls of each name seen so far, so the k-th TouchMoved in name
				// order is paired with the k-th recorded TouchMoved arguments.
				Object[] args = EngineRecord.calls(name).get(seen.merge(name, 1, Integer::sum) - 1);
				// substring(5) drops "Touch"; args[3] is printed as the pointer id, and args[1]
				// and args[2] as x and y.
				out.add(name.substring(5) + " " + args[3] + " " + args[1] + "," + args[2]);
			}
		}
		return out;
	}

	@Test
	public void singleTouchHasADeadZoneBeforeTheFirstMoveAndCanBeCancelled() throws Exception {
		game(); // 320x470 display: a dead zone of 10 pixels
		touch(MotionEvent.ACTION_UP, 0, 50, 50); // never began: not ended
		touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
		// A 9-pixel move stays inside the 10-pixel dead zone and is dropped; a 10-pixel move is
		// reported, and after that even a 1-pixel change is passed on.
		touch(MotionEvent.ACTION_MOVE, 0, 109, 100);
		touch(MotionEvent.ACTION_MOVE, 0, 110, 100);
		touch(MotionEvent.ACTION_MOVE, 0, 110, 101);
		touch(MotionEvent.ACTION_UP, 0, 110, 101);
		touch(MotionEvent.ACTION_DOWN, 0, 30, 40);
		// A cancel after a down is reported as Cancelled, not as Ended.
		touch(MotionEvent.ACTION_CANCEL, 0, 30, 40);
		assertEquals(List.of("Began 0 100,100", "Moved 0 110,100", "Moved 0 110,101", "Ended 0 110,101", "Began 0 30,40",
				"Cancelled 0 30,40"), touches());
	}

	@Test
	public void multiTouchPassesEachPointerWithItsId() throws Exception {
		game();
		a.EnableMultipleTouch(true);
		touch(MotionEvent.ACTION_DOWN, 3, 10, 10);
		// The pointer index 1 in the action bits names the second pointer, id 7, as the one going
		// down.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3, 10, 10, 7, 200, 200);
		// Only pointer 7 is expected as moved, though pointer 3 also shifted by 2 pixels.
		touch(MotionEvent.ACTION_MOVE, 3, 12, 10, 7, 230, 200);
		// With no index bits, POINTER_UP refers to index 0, so pointer 3 ends at its last
		// position, 12,10, while pointer 7 stays down.
		touch(MotionEvent.ACTION_POINTER_UP, 3, 12, 10, 7, 230, 200);
		touch(MotionEvent.ACTION_UP, 7, 231, 201);
		assertEquals(List.of("Began 3 10,10", "Began 7 200,200", "Moved 7 230,200", "Ended 3 12,10", "Ended 7 231,201"), touches());
	}

	@Test
	public void touchpadTouchesAreMappedToThePadAndKeepTheirPointerId() throws Exception {
		// The manufacturer and device are set before game(), so the game sees them from its start.
		ShadowBuild.setManufacturer("Sony Ericsson");
		ShadowBuild.setDevice("R800i");
		game();
		touchFrom(InputDevice.SOURCE_TOUCHPAD, MotionEvent.ACTION_DOWN, 4, 100, 180);
		touchFrom(InputDevice.SOURCE_TOUCHPAD, MotionEvent.ACTION_MOVE, 4, 150, 180);
		touchFrom(InputDevice.SOURCE_TOUCHPAD, MotionEvent.ACTION_UP, 4, 150, 180);
		// Pad coordinates are mapped onto the screen: 100,180 becomes 61,385, and the 50-pixel
		// move to 150 becomes a 20-pixel move to 81, with pointer id 4 kept.
		assertEquals(List.of("Began 4 61,385", "Moved 4 81,385", "Ended 4 81,385"), touches());
	}

	@Test
	public void accelerometerValuesReachTheEngineWhileResumed() throws Exception {
		game();
		SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);
		// The sensor is added after startup, so a pause and resume let the game pick it up.
		c.pause().resume();
		float g = SensorManager.GRAVITY_EARTH;
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {g, g / 2, -g}).build());
		c.pause();
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 3}).build());
		// Values are divided by gravity, with x and z negated: g, g/2 and -g arrive as -1, 0.5 and
		// 1, and the event sent while paused is not passed on.
		assertEquals(List.of(List.of(-1f, 0.5f, 1f)), args("pushAccelerometerValues"));
		a = null;
	}

	@Test
	public void systemMessageBoxBlocksTheEngineThreadUntilOk() throws Exception {
		game();
		Thread engine = new Thread(() -> a.SystemMessageBox("Title", "Text"));
		engine.start();
		// Waiting for WAITING makes sure the engine thread is blocked inside the call before the
		// looper shows the dialog.
		while (engine.getState() != Thread.State.WAITING) {
			Thread.sleep(5);
		}
		GameHarness.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Text", shadowOf(dialog).getMessage().toString());
		assertTrue(engine.isAlive());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		GameHarness.idle();
		engine.join(5000);
		assertFalse(engine.isAlive());
	}

	@Test
	public void launchUrlOpensTheUrlOrTheSpecialOneFromTheProperties() throws Exception {
		game();
		String[] urls = {"http://127.0.0.1/page", GameLet.m_nativeProperties.get("Glu-Rate-Me-URL"),
				GameLet.m_nativeProperties.get("Glu-Forced-Upgrade-URL"), GameLet.m_nativeProperties.get("Glu-Upsell-URL")};
		for (int special = 0; special < 4; special++) {
			// Special 0 opens the URL given; specials 1 to 3 take a null URL and open the rate-me,
			// forced-upgrade and upsell URLs from the native properties, in that order.
			assertTrue(a.LaunchURL(special == 0 ? urls[0] : null, special));
			Intent view = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(urls[special], view.getDataString());
			assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		}
	}

	@Test
	public void orientationAndAutoRotationFollowTheAllowedOrientations() throws Exception {
		game();
		assertTrue(a.SetDeviceOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, a.GetDeviceOrientation());
		SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);
		a.SetAutoRotationValues(1, 2, 4, 8);
		assertTrue(a.StartAutoRotation(1 | 8)); // portrait and landscape only
		float g = SensorManager.GRAVITY_EARTH;
		float[][] tilts = {{g, 0, 0}, {-g, 0, 0}, {0, g, 0}};
		int[] expected = {ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT};
		for (int i = 0; i < tilts.length; i++) {
			// A tilt of g along x in either direction gives landscape, the negative one included,
			// as only portrait and landscape are allowed; g along y gives portrait.
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, tilts[i]).build());
			assertEquals(expected[i], a.GetDeviceOrientation());
		}
		a.StopAutoRotation();
		// After StopAutoRotation, a sideways tilt leaves the orientation at portrait.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, tilts[0]).build());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.GetDeviceOrientation());
	}

	@Test
	public void deviceCallbacksSetVolumeVibrateAndReportTheDevice() throws Exception {
		game();
		AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		a.SetVolume((byte) 4);
		// Volume 4 becomes four tenths of the music stream's maximum in integer arithmetic, so a
		// maximum of 15 would give 6.
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 4 / 10, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(a.InitialiseVibrationEngine());
		a.PlayVibration(250);
		Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(250, shadowOf(vibrator).getMilliseconds());
		a.StopVibration();
		assertFalse(shadowOf(vibrator).isVibrating());
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// IsUserOnWiFi follows the type of the active network: Wi-Fi answers true and mobile
		// answers false.
		assertTrue(a.IsUserOnWiFi());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertFalse(a.IsUserOnWiFi());
		assertTrue(a.GetDeviceAvailableMemory() >= 0);
		a.FinishApp();
		GameHarness.idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void assetsAreFoundOpenedAndEnumerated() throws Exception {
		game();
		assertTrue(a.APKExistsDir("level"));
		assertFalse(a.APKExistsDir("eng/no-such-dir"));
		// Opening an asset gives its length, 5 bytes for level/a.dat, and a missing file gives
		// null.
		assertEquals(5, a.OpenAPKFile("level/a.dat").getLength());
		assertNull(a.OpenAPKFile("level/missing.dat"));
		// The guard's record is reset here, so the check at the end counts only what enumeration
		// leaves open.
		ShadowCloseGuard.reset(); // the engine closes the file it opened
		assertTrue(a.EnumInit("level", false));
		List<String> files = new ArrayList<String>();
		for (EnumResult r = a.EnumNext(); r != null; r = a.EnumNext()) {
			// Each result gives a file name and its length, and a null from EnumNext ends the
			// list.
			files.add(r.m_Filename + " " + r.m_Length);
		}
		assertEquals(List.of("a.dat 5", "b.dat 3"), files);
		assertEquals("assets left open", List.of(), ShadowCloseGuard.getErrors());
		assertTrue(a.EnumInit("level", true)); // a folder of files has no folders
		assertNull(a.EnumNext());
	}
}

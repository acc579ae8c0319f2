/*
 * Checks the full-screen movie activity that the game launches on the engine's request. It covers
 * which file each movie name resolves to, how Robolectric's MediaPlayer is prepared and started,
 * and that every way a movie can end reports OnMovieComplete to the engine exactly once, with the
 * id 42 passed at launch. Each test starts the game, then movie() asks the game to start the
 * activity and builds it from the recorded intent. Playback begins only once surfaceCreated fakes
 * the surface callback. Players are collected in creation order, so an index into players counts
 * the movies that were given a surface.
 */
package com.nordanix.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.nordanix.android.gunbros_free.GameHarness;
import com.nordanix.android.gunbros_free.GunBros;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.EngineRecord;

@RunWith(RobolectricTestRunner.class)
public class GluMovieActivityTest {
	private static final String EXTRA = "com.nordanix.platform.android.";
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private GunBros game;

	@Before
	public void startGame() throws Exception {
		// Every MediaPlayer Robolectric creates is kept in order, and each data source is given a
		// 500 ms duration with no preparation delay, so idling for 600 ms runs a started movie to
		// its end.
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(500, 0));
		game = GameHarness.startGame().get();
	}

	/** The engine asks for the movie; the activity that the game starts is built and resumed. */
	private ActivityController<GluMovieActivity> movie(String name) {
		assertTrue(game.StartMovieActivity(name, 42L));
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(GluMovieActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume, but the surface callback still has to be fired by
		// hand.
		return Robolectric.buildActivity(GluMovieActivity.class, intent).setup();
	}

	private static void surfaceCreated(ActivityController<GluMovieActivity> c) {
		FakeSurfaceHolder h = shadowOf(GameHarness.find(c.get().getWindow().getDecorView(), SurfaceView.class)).getFakeSurfaceHolder();
		// The callbacks are copied first, so a callback that adds or removes callbacks while it
		// runs cannot break the iteration.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(h.getCallbacks())) {
			cb.surfaceCreated(h);
		}
	}

	private static List<Object> completions() {
		List<Object> events = new ArrayList<Object>();
		for (Object[] args : EngineRecord.calls("OnMovieComplete")) {
			// Only the first argument, the movie id, is kept, so each finished movie appears as
			// one 42.
			events.add(args[0]);
		}
		return events;
	}

	@Test
	public void movieFromInternalStoragePlaysFullScreenAndReportsItsCompletionOnce() throws Exception {
		ActivityController<GluMovieActivity> c = movie("data:intro.3gp");
		// The internal path extra is a directory prefix that the "data:" form joins with the rest
		// of the name.
		String path = c.getIntent().getStringExtra(EXTRA + "InternalPath") + "intro.3gp";
		assertTrue((c.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		surfaceCreated(c);
		MediaPlayer player = players.get(0);
		assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
		GameHarness.idle();
		assertEquals(State.PREPARED, shadowOf(player).getState());
		MediaPlayer.OnVideoSizeChangedListener size = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
		// The player starts only once the video size is known, so the listener is called by hand
		// with 320x240 to move it from PREPARED to STARTED.
		size.onVideoSizeChanged(player, 320, 240);
		assertEquals(State.STARTED, shadowOf(player).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(List.of(42L), completions());
		assertTrue(c.get().isFinishing());
		// Tearing down an activity that has already reported its end must not report a second
		// time.
		c.pause().stop().destroy();
		assertEquals(List.of(42L), completions());
	}

	@Test
	public void movieNameFormsPickTheirFiles() throws Exception {
		// Every intent carries the external path extra; the movie "x" is built only to read it and
		// is never given a surface.
		String external = movie("x").getIntent().getStringExtra(EXTRA + "ExternalPath");
		assertTrue(external.startsWith(Environment.getExternalStorageDirectory().toString()));
		new File(external).mkdirs();
		GameHarness.write(new File(external + "outro.3gp"), new byte[100]);
		// An apk: name whose file exists outside uses the external copy, an absolute path is used
		// as given, and a bare name is looked up in the external directory; each movie makes one
		// player, so players.get(i) belongs to form i.
		String[][] forms = {{"apk:outro.3gp", external + "outro.3gp"}, {"/movies/clip.3gp", "/movies/clip.3gp"}, {"clip.3gp", external + "clip.3gp"}};
		for (int i = 0; i < forms.length; i++) {
			surfaceCreated(movie(forms[i][0]));
			assertEquals(DataSource.toDataSource(forms[i][1]), shadowOf(players.get(i)).getDataSource());
		}
		// apk: with no such file outside falls back to the downloaded resources
		surfaceCreated(movie("apk:1.mp3"));
		GameHarness.idle();
		// players.get(3) is the fourth player, the one made for apk:1.mp3.
		assertEquals(State.PREPARED, shadowOf(players.get(3)).getState());
	}

	@Test
	public void tapBackOrPauseEndTheMovieOnceAndAMissingMovieEndsAtOnce() throws Exception {
		ActivityController<GluMovieActivity> c = movie("clip.3gp");
		surfaceCreated(c);
		long t = SystemClock.uptimeMillis();
		c.get().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		c.get().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		assertEquals(List.of(42L), completions());

		c = movie("clip.3gp");
		c.get().onBackPressed();
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		assertEquals(List.of(42L, 42L), completions());

		c = movie("clip.3gp");
		// Pausing alone finishes the activity and reports at once, without waiting for stop or
		// destroy.
		c.pause();
		assertTrue(c.get().isFinishing());
		assertEquals(List.of(42L, 42L, 42L), completions());

		c = movie("apk:none.3gp");
		surfaceCreated(c);
		assertTrue(c.get().isFinishing());
		// Of the earlier movies only the first got a surface, so the player for the missing apk:
		// file is players.get(1); State.END shows it was released at once, and the activity
		// finishes.
		assertEquals(State.END, shadowOf(players.get(1)).getState());
		c.pause().stop().destroy();
		assertEquals(List.of(42L, 42L, 42L, 42L), completions());
	}
}

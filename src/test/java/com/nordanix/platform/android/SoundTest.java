/*
 * Drives the game activity's sound, vibration and volume entry points under Robolectric and checks
 * the platform objects they act on through their shadows. The music tests capture every
 * MediaPlayer the code creates with a create listener, then read each player's shadow state after
 * every numbered mp3 event. The PCM test records every AudioTrack write. The sound-event test
 * registers media info or an exception for each file before asking for a player. Static shadow
 * settings, such as the media info provider and the minimum buffer size, are set inside the test
 * that needs them.
 */
package com.nordanix.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import com.nordanix.android.gunbros_free.GameHarness;
import com.nordanix.android.gunbros_free.GunBros;
import com.nordanix.platform.android.resdl.GluUtil;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import stubs.EngineRecord;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	/**
	 * Reads the playback state from the shadow, because MediaPlayer itself has no getter for its
	 * state.
	 */
	private static State state(MediaPlayer p) {
		return shadowOf(p).getState();
	}

	@Test
	public void mp3EventsPlayPauseResumeSetVolumeAndStopDownloadedMusic() throws Exception {
		// Every data source reports a 60 s length and no preparation delay, so each new player can
		// prepare and start at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(60000, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
		ActivityController<GunBros> c = GameHarness.startGame();
		GunBros a = c.get();
		// A name with no matching file creates no player at all.
		a.mp3Event(1, 1, "missing.mp3");
		assertTrue(players.isEmpty());
		// A volume of 40 sent before any track plays is kept and applied to the next player as
		// 0.4.
		a.mp3Event(15, 40, null);
		a.mp3Event(1, 1, "1.mp3");
		MediaPlayer music = players.get(0);
		assertEquals(State.STARTED, state(music));
		assertTrue(music.isLooping());
		assertEquals(0.4f, shadowOf(music).getLeftVolume(), 0.001f);
		a.mp3Event(2, 0, null);
		assertEquals(State.PAUSED, state(music));
		a.mp3Event(3, 0, null);
		assertEquals(State.STARTED, state(music));
		// Pausing the activity pauses the music; the test gives window focus as well as resuming
		// before it expects playback again.
		c.pause();
		assertEquals(State.PAUSED, state(music));
		c.resume().windowFocusChanged(true);
		assertEquals(State.STARTED, state(music));
		// A volume of 80 reaches the player that is already playing, read back here as a right
		// volume of 0.8.
		a.mp3Event(15, 80, null);
		assertEquals(0.8f, shadowOf(music).getRightVolume(), 0.001f);
		// another track played after a pause can itself be paused
		a.mp3Event(2, 0, null);
		// Writes 2.mp3 into the local save directory so that the second request finds a file.
		GameHarness.write(new File(GluUtil.getLocalSaveDirectory() + "2.mp3"), new byte[100]);
		a.mp3Event(1, 0, "2.mp3");
		MediaPlayer next = players.get(1);
		// Starting a new track releases the previous player (END) and starts a fresh one.
		assertEquals(State.END, state(music));
		assertEquals(State.STARTED, state(next));
		a.mp3Event(2, 0, null);
		assertEquals(State.PAUSED, state(next));
		a.mp3Event(5, 0, null);
		assertEquals(State.END, state(next));
	}

	@Test
	public void stoppedMusicIsNotPlayedAgainWhenTheSameTrackIsRequested() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(60000, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
		GunBros a = GameHarness.startGame().get();
		a.mp3Event(1, 1, "1.mp3");
		// Stopping through the sound singleton leaves the player paused; the later request for the
		// same name neither creates a second player nor restarts this one.
		DeviceSound.instance.stop();
		a.mp3Event(1, 1, "1.mp3");
		assertEquals(1, players.size());
		assertEquals(State.PAUSED, state(players.get(0)));
	}

	@Test
	public void pcmEngineStreamsTheBuffersThatTheEngineFills() throws Exception {
		List<AudioTrack> tracks = new ArrayList<AudioTrack>();
		List<Integer> writes = new ArrayList<Integer>();
		// Records each AudioTrack write with its track and byte count, so the test can see what
		// the engine streams.
		ShadowAudioTrack.addAudioDataListener((t, data, format) -> {
			tracks.add(t);
			writes.add(data.length);
		});
		GunBros a = GameHarness.startGame().get();
		int min = a.GetAndroidMinBufferSize(22050, 2, 16);
		assertTrue(min > 0);
		// With a 4096-byte buffer, initialising primes the track with exactly one 4096-byte write
		// before streaming starts.
		assertTrue(a.InitialiseSoundEngine(true, 22050, 2, 16, 4096, 1024));
		AudioTrack track = tracks.get(0);
		assertEquals(List.of(4096), writes);
		assertTrue(a.StartAudioStream());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		// A periodic notification makes the code ask the engine to fill 4096 bytes (argument 2 of
		// the recorded call) and then write them as a second buffer.
		a.onPeriodicNotification(track);
		assertEquals(4096, EngineRecord.calls("feedPCMMediaPlayer").get(0)[2]);
		assertEquals(List.of(4096, 4096), writes);
		a.StopAudioStream();
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
		// Destroying the engine releases the track, which then reports STATE_UNINITIALIZED.
		a.DestroySoundEngine();
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
		ShadowAudioTrack.setMinBufferSize(0); // the platform's error answer (not reset by Robolectric)
		int none = a.GetAndroidMinBufferSize(22050, 2, 16);
		// Restored at once so that the changed static answer does not reach later tests.
		ShadowAudioTrack.setMinBufferSize(min);
		assertEquals(0, none);
	}

	@Test
	public void soundEventIsPreparedAndReportsItsCompletionAndAnUnplayableFileGivesNull() throws Exception {
		GunBros a = GameHarness.startGame().get();
		File shot = new File(a.getFilesDir(), "shot.ogg");
		File bad = new File(a.getFilesDir(), "bad.ogg");
		GameHarness.write(shot, new byte[100]);
		GameHarness.write(bad, new byte[100]);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shot.getPath()), new MediaInfo(200, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource(bad.getPath()), new IOException("not a sound"));
		// The 200 ms media info lets preparation succeed, and the returned player is already
		// PREPARED, so the caller only has to start it.
		MediaPlayer mp = a.InitialiseSoundEvent(shot.getPath(), 77L);
		assertEquals(State.PREPARED, state(mp));
		mp.start();
		// Idling 300 ms, past the 200 ms length, lets the completion fire; the callback reports
		// the id given at creation, 77.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(77L, EngineRecord.calls("SoundEventCompleted").get(0)[1]);
		// The IOException registered for bad.ogg makes creation return null instead of a player.
		assertNull(a.InitialiseSoundEvent(bad.getPath(), 78L));
	}

	@Test
	public void vibrationAndVolumeFollowTheEngine() throws Exception {
		GunBros a = GameHarness.startGame().get();
		ShadowVibrator vibrator = shadowOf(a.getSystemService(Vibrator.class));
		assertTrue(a.InitialiseVibrationEngine());
		a.PlayVibration(250);
		assertTrue(vibrator.isVibrating());
		assertEquals(250, vibrator.getMilliseconds());
		a.StopVibration();
		assertTrue(vibrator.isCancelled());
		AudioManager am = a.getSystemService(AudioManager.class);
		// Level 5 of 10 maps to half the stream maximum with integer division; for a maximum of 15
		// that is 15 * 5 / 10 = 7.
		a.SetVolume((byte) 5);
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 5 / 10, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}

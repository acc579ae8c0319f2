/*
 * Plays game sound along two separate paths: a streamed PCM track fed by writePcm, and a
 * MediaPlayer for MP3 files. It also drives the vibrator. The constructor publishes the object as
 * the static instance, which isMusicActive and isAudioDisabled read. createTrack builds the PCM
 * track once, and stopAll releases it so it can be built again. While other music is reported
 * active and musicOverride is false, new MP3s are refused and PCM writes are replaced with
 * silence. PCM loudness comes from the integer volume, and MP3 loudness from separate left and
 * right levels.
 */
package com.nordanix.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.File;
import java.io.FileInputStream;

public class AudioPlayer {
	public static AudioPlayer instance = null;
	private PcmAudioTrack pcmTrack = null;
	
	public Vibrator vibrator = null;
	
	private int bytesWritten = 0;
	public byte[] buffer = null;
	public byte[] silentBuffer = null;
	public AudioManager audioManager = null;
	public boolean musicOverride = false;
	public boolean musicActive = false;
	
	private int pcmBits = -1;
	private int channelConfig = -1;
	private int sampleRate = -1;
	
	/**
	 * Kept even when no track exists, so createTrack applies the last value set. A value of 5 maps
	 * to half the track maximum.
	 */
	private int volume = 5;
	
	private MediaPlayer mediaPlayer = null;
	private String currentMp3Path = null;
	private boolean mp3Paused = false;
	private boolean mp3Enabled = true;
	
	/**
	 * Per-side MP3 levels, kept within 0 to 1 by applyVolume and applied to each newly started
	 * player.
	 */
	private float volumeLeft = 0.5f;
	private float volumeRight = 0.5f;
	
	public static boolean isMusicActive() {
		return instance.musicActive;
	}
	
	/*
	 * Function for use to determine if audio is disabled by any means.
	 */
	public static boolean isAudioDisabled() {
		if (instance == null) {
			Log.debug("Audio assumed disabled, DS is null");
			return true;
		} else if (instance.pcmTrack == null) {
			Log.debug("Audio assumed disabled, PCM track is null");
			return true;
		} else {
			Log.debug("Audio is not disabled.");
		}
		return false;
	}
	
	public AudioPlayer() {
		instance = this;
		
		if(vibrator == null) {
			vibrator = (Vibrator) GameLet.instance.getSystemService(Context.VIBRATOR_SERVICE);
		}
		
		initAudioState();
	}
	
	private void initAudioState() {
		if (audioManager == null) {
			audioManager = (AudioManager) GameLet.instance.getSystemService(Context.AUDIO_SERVICE);
		}
		// A snapshot taken from the audio manager at construction; the methods here read it but
		// never refresh it.
		musicActive = instance.audioManager.isMusicActive();
	}
	
	public void pausePcmPlayback() {
		if(pcmTrack != null) {
			pcmTrack.pause();
			// pause MP3 as well
			pauseMp3();
		}
	}
	
	public void createTrack(int pcmBits, int channelConfig, int sampleRateInHz) {
		if(pcmTrack == null) {
			this.pcmBits = pcmBits;
			this.channelConfig = channelConfig;
			this.sampleRate = sampleRateInHz;
			
			// Only 2 selects stereo and only 16 selects 16-bit samples; any other value falls back
			// to mono or 8-bit.
			int realChannelConfig = (channelConfig == 2) ?
				AudioFormat.CHANNEL_CONFIGURATION_STEREO :
				AudioFormat.CHANNEL_CONFIGURATION_MONO;
	
			int realPcmBits = (pcmBits == 16) ?
				AudioFormat.ENCODING_PCM_16BIT :
				AudioFormat.ENCODING_PCM_8BIT;
			
			int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, realChannelConfig, realPcmBits) * 2;
	
			pcmTrack = new PcmAudioTrack(
				AudioManager.STREAM_MUSIC,
				sampleRateInHz,
				realChannelConfig,
				realPcmBits,
				bufferSize,
				PcmAudioTrack.MODE_STREAM);
	
			// Applies the stored volume to the new track at once, because setVolume skips the
			// track while it is null.
			setVolume(volume);
			
			pcmTrack.setPlaybackPositionUpdateListener(new AudioPositionListener(this));
			pcmTrack.setPositionNotificationPeriod(2048);
		}
	}
	
	/**
	 * Clamps each side into 0..1, so 0.95 raised by 0.1 becomes 1. With no player, the clamped
	 * values wait for the next playMp3.
	 */
	private void applyVolume()
	{
		if(volumeLeft < 0)
		{
			volumeLeft = 0;
		}
		else if(volumeLeft > 1)
		{
			volumeLeft = 1;
		}
		if(volumeRight < 0)
		{
			volumeRight = 0;
		}
		else if(volumeRight > 1)
		{
			volumeRight = 1;
		}
		if(mediaPlayer != null)
		{
			mediaPlayer.setVolume(volumeLeft, volumeRight);
		}
	}
	
	public void setVolumePercent(int percent)
	{
		volumeLeft = volumeRight = (float) percent / 100;
		applyVolume();
	}
	
	public void minimizeVolume(int channel)
	{
		float v = 0;
		
		// Channel 0 changes both sides, 1 only the left and 2 only the right.
		if(channel == 0 || channel == 1)
		{
			volumeLeft = v;
		}
		if(channel == 0 || channel == 2)
		{
			volumeRight = v;
		}
		applyVolume();
	}
	
	/**
	 * Uses the same channel rule as minimizeVolume: a left level of 0.5 with channel 1 becomes
	 * about 0.4, and a channel number other than 0, 1 or 2 changes nothing.
	 */
	public void decreaseVolume(int channel)
	{
		float v = 0.1f;
		
		if(channel == 0 || channel == 1)
		{
			volumeLeft -= v;
		}
		if(channel == 0 || channel == 2)
		{
			volumeRight -= v;
		}
		applyVolume();
	}
	
	public void maximizeVolume(int channel)
	{
		float v = 1;
		
		if(channel == 0 || channel == 1)
		{
			volumeLeft = v;
		}
		if(channel == 0 || channel == 2)
		{
			volumeRight = v;
		}
		applyVolume();
	}
	
	public void increaseVolume(int channel)
	{
		float v = 0.1f;
		
		if(channel == 0 || channel == 1)
		{
			volumeLeft += v;
		}
		if(channel == 0 || channel == 2)
		{
			volumeRight += v;
		}
		applyVolume();
	}
	
	public void playMp3(String path, boolean loop) {
		if(isMusicActive() && !musicOverride) {
			Log.debug("Attempted to play an MP3 while OEM music playing.");
			return;
		}
		
		// make sure not already playing this mp3. only need to check if media player started and
		// currently playing as if not these won't be set to these values
		if(GameUtils.nullToText(currentMp3Path).equals(path) && mediaPlayer != null) {
			if(mediaPlayer.isPlaying()) {
				Log.debug("Attempted to play an MP3 already playing.");
				return;
			}
		}
		else if(!mp3Enabled)
		{
			// The enabled check applies only when the path differs or no player exists. A matching
			// player that is not playing falls through, and its file is reopened from the start.
			return;
		}
		
		// stop the mp3 if one is playing right now
		stopMp3();
		
		File file = GameUtils.findFile(path);
		if(file == null) {
			Log.debug("Sound file not found on any of the potential paths. (local and SD)");
			return;
		}
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(fis.getFD());
			mediaPlayer.prepare();
			mediaPlayer.setLooping(loop);
			mediaPlayer.setVolume(volumeLeft, volumeRight);
			mediaPlayer.start();
			// The path is recorded only after start succeeds, and it is cleared on failure so a
			// retry with the same path is not taken as current.
			currentMp3Path = path;
		}
		catch(Exception ex) {
			Log.error("MP3 playing failed. Maybe file's corrupt? TODO: Should delete file, have user re-download?\nExists: " + file.exists() + " Filename: " + file.getAbsolutePath(), ex);
			
			if(mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = null;
			currentMp3Path = null;
		}
		finally {
			// The player keeps its own copy of the descriptor, so the stream is closed either way.
			try {
				if(fis != null) {
					fis.close();
				}
			}
			catch(Exception ex) {
			}
		}
	}
	
	public void seekMp3(int msec) {
		if(mediaPlayer != null) {
			mediaPlayer.seekTo(msec);
			// Seeking restarts playback unless the track is paused, so a paused track stays paused
			// at the new position.
			if(!mp3Paused) {
				mediaPlayer.start();
			}
		}
	}
	
	public void pauseMp3() {
		if(mediaPlayer != null && !mp3Paused) {
			mediaPlayer.pause();
			// The flag keeps pause and resume paired: a second pause, or a resume without a pause,
			// does nothing.
			mp3Paused = true;
		}
	}
	
	public void resumeMp3() {
		if(mediaPlayer != null && mp3Paused) {
			mediaPlayer.start();
			mp3Paused = false;
		}
	}

	public void stopMp3() {
		if(mediaPlayer != null) {
			// Clears the paused flag so the next player starts unpaused; currentMp3Path is left
			// unchanged.
			mp3Paused = false;
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	public void disableMp3()
	{
		mp3Enabled = false;
		stopMp3();
	}
	
	public void enableMp3()
	{
		mp3Enabled = true;
		// Only a player that still exists and is paused resumes. After disableMp3 has released the
		// player, music returns only through a new playMp3 call.
		resumeMp3();
	}
	
	public boolean isMp3Playing() {
		return (mediaPlayer == null) ? false : mediaPlayer.isPlaying();
	}
	
	public void vibrate(boolean v, int ms) {
		if(v) {
			vibrator.vibrate(ms);
		}
		else {
			vibrator.cancel();
		}
	}
	
	public void writePcm(byte buffer[], int maxSize)
	{
		// The first buffer passed in is kept if getBuffer has not set one yet, with silence of the
		// same size.
		if(this.buffer == null) {
			this.buffer = buffer;
			// A new byte array is zero-filled, so this silence matches the first buffer's length.
			// maxSize must not exceed that length when silence is written.
			silentBuffer = new byte[buffer.length];
		}
		
		if(pcmTrack != null)
		{
			// While other music plays without override, silence is written so the track keeps its
			// timing.
			byte[] dataToPlay = (isMusicActive() && !musicOverride) ?
				silentBuffer :
				buffer;
			
			// Writes maxSize bytes from offset 0 of the chosen array and adds the returned count
			// to bytesWritten.
			bytesWritten += pcmTrack.write(dataToPlay, 0, maxSize);
		}
	}
	
	/**
	 * Allocates both arrays only on the first call; later calls return the same array and ignore
	 * size.
	 */
	public byte[] getBuffer(int size) {
		if(buffer == null) {
			buffer = new byte[size];
			silentBuffer = new byte[size];
			GameUtils.clearBytes(silentBuffer);
		}
		return buffer;
	}
	
	public void playPcm() {
		if(pcmTrack != null) {
			pcmTrack.play();
			resumeMp3();
		}
	}
	
	public void setVolume(int volume) {
		this.volume = volume;
		ModifiedVideoView.setVolume(volume);
		if(pcmTrack != null) {

			// Maps 0..10 onto the track's range: volume 5 gives half the maximum, and 12 would
			// give 1.2 times it, so it is clamped below.
			float val = volume * PcmAudioTrack.getMaxVolume() / 10;
			if(val > PcmAudioTrack.getMaxVolume()) {
				Log.debug("WARNING: Volume higher than max. Either a floating point error or game doesn't represent volume between 0 and 10.");
				Log.debug("val=" + val + "    max=" + PcmAudioTrack.getMaxVolume());
				val = PcmAudioTrack.getMaxVolume();
			}
			
			pcmTrack.setStereoVolume(val, val);
		}
	}
	
	public void stopAll() {
		// Leaves MP3 disabled, so later playMp3 calls return early until enableMp3 is called.
		disableMp3();
		
		if(pcmTrack != null) {
			pcmTrack.stop();
			pcmTrack.release();
			pcmTrack = null;
		}
	}
}

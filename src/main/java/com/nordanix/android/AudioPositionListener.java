/*
 * Pulls audio from the native side on each AudioTrack periodic notification by calling
 * GluJNI.requestAudioData, except when GameLet is absent or shutting down; marker callbacks do
 * nothing.
 */
package com.nordanix.android;

import android.media.AudioTrack;

class AudioPositionListener implements AudioTrack.OnPlaybackPositionUpdateListener
{
    final AudioPlayer owner;
    
    AudioPositionListener(AudioPlayer audioplayer)
    {
        super();
        owner = audioplayer;
    }

	@Override
	public void onMarkerReached(AudioTrack track) { }

	@Override
	public void onPeriodicNotification(AudioTrack track)
	{
        if(GameLet.instance != null && !GameLet.instance.isShuttingDown())
        	GluJNI.requestAudioData();
	}
}

/*
 * Handles the player becoming prepared: marks the view state 2 with pause and seek allowed,
 * notifies its preparedListener, records the video size and applies any pending seek.
 */
package com.nordanix.android;

import android.media.MediaPlayer;

class VideoPreparedListener implements MediaPlayer.OnPreparedListener
{

    final ModifiedVideoView videoView;

	VideoPreparedListener(ModifiedVideoView modifiedvideoview)
	{
        videoView = modifiedvideoview;
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer)
	{
        videoView.currentState = 2;
        videoView.canPause = videoView.canSeek = true;
        if(videoView.preparedListener != null)
            videoView.preparedListener.onPrepared(videoView.mediaPlayer);
        videoView.videoWidth = mediaplayer.getVideoWidth();
        videoView.videoHeight = mediaplayer.getVideoHeight();
        int seekToPosition = videoView.seekWhenPrepared;
        if(seekToPosition != 0)
            videoView.seekTo(seekToPosition);
        // With a real video size, playback starts here only if the surface already has that size
        // and the target is 3; otherwise VideoSurfaceCallback starts it once the sizes match. With
        // no size, a target of 3 starts at once.
        if(videoView.videoWidth != 0 && videoView.videoHeight != 0)
        {
            videoView.getHolder().setFixedSize(videoView.videoWidth, videoView.videoHeight);
            if(videoView.surfaceWidth == videoView.videoWidth && videoView.surfaceHeight == videoView.videoHeight)
            {
                if(videoView.targetState == 3)
                    videoView.start();
                else
                if(!videoView.isPlaying() && seekToPosition == 0 && videoView.getCurrentPosition() > 0)
                {
                }
            }
        } else
        if(videoView.targetState == 3)
            videoView.start();
	}
}

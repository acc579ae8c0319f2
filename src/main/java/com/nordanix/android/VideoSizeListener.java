/*
 * Keeps the view's video size in step with the player and, when both dimensions are non-zero,
 * fixes the surface to that size; VideoSurfaceCallback compares the surface against these fields
 * before it starts playback.
 */
package com.nordanix.android;

import android.media.MediaPlayer;

class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener
{
    final ModifiedVideoView videoView;
    
    VideoSizeListener(ModifiedVideoView modifiedvideoview)
    {
        super();
        videoView = modifiedvideoview;
    }

	@Override
	public void onVideoSizeChanged(MediaPlayer mediaplayer, int i, int j) {
        videoView.videoWidth = mediaplayer.getVideoWidth();
        videoView.videoHeight = mediaplayer.getVideoHeight();
        if(videoView.videoWidth != 0 && videoView.videoHeight != 0)
            videoView.getHolder().setFixedSize(videoView.videoWidth, videoView.videoHeight);
	}
}

/*
 * Tracks the video view's drawing surface: the holder is stored on creation and cleared on
 * destruction, each followed by a ModifiedVideoView access$ call, and a size change can start
 * playback.
 */
package com.nordanix.android;

import android.view.SurfaceHolder;

class VideoSurfaceCallback implements SurfaceHolder.Callback
{
    final ModifiedVideoView videoView;
    
	VideoSurfaceCallback(ModifiedVideoView modifiedvideoview)
	{
        super();
        videoView = modifiedvideoview;
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height)
	{
        videoView.surfaceWidth = width;
        videoView.surfaceHeight = height;
        boolean wantsPlaying = videoView.targetState == 3;
        boolean sizeMatches = videoView.videoWidth == width && videoView.videoHeight == height;
        // Starts only when a player exists, the target is 3 and the surface already matches the
        // video size; any pending seek is applied first.
        if(videoView.mediaPlayer != null && wantsPlaying && sizeMatches)
        {
            if(videoView.seekWhenPrepared != 0)
                videoView.seekTo(videoView.seekWhenPrepared);
            videoView.start();
        }
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder)
	{
        videoView.surfaceHolder = surfaceholder;
        ModifiedVideoView.access$2200(videoView);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder)
	{
        videoView.surfaceHolder = null;
        ModifiedVideoView.access$900(videoView, true);
	}
}

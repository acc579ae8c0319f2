/*
 * When playback completes, sets the view's current and target state to 5, then passes the event
 * with the view's own player to its completionListener if one is set.
 */
package com.nordanix.android;

import android.media.MediaPlayer;

class VideoCompletionListener implements MediaPlayer.OnCompletionListener
{

    final ModifiedVideoView videoView;

    VideoCompletionListener(ModifiedVideoView modifiedvideoview)
    {
        super();
        videoView = modifiedvideoview;
    }

	@Override
	public void onCompletion(MediaPlayer mediaplayer)
	{
        videoView.currentState = 5;
        videoView.targetState = 5;
        if(videoView.completionListener != null)
            videoView.completionListener.onCompletion(videoView.mediaPlayer);
	}
}

/*
 * On a player error, logs the codes, sets the view's current and target state to -1 and offers the
 * error to its errorListener.
 */
package com.nordanix.android;

import android.media.MediaPlayer;

class VideoErrorListener implements MediaPlayer.OnErrorListener
{
    final ModifiedVideoView videoView;
    
	VideoErrorListener(ModifiedVideoView modifiedvideoview)
	{
        super();
        videoView = modifiedvideoview;
	}

	@Override
	public boolean onError(MediaPlayer mediaplayer, int what, int extra)
	{

        android.util.Log.d(videoView.logTag, (new StringBuilder()).append("Error: ")
                .append(what).append(",").append(extra).toString());


        videoView.currentState = -1;
        videoView.targetState = -1;
        if(videoView.errorListener == null || !videoView.errorListener.onError(videoView.mediaPlayer, what, extra))
        	Log.debug("vid failed to play");
        
        // Reporting every error as handled stops MediaPlayer from calling its completion listener
        // afterwards.
        return true;
	}
}

/*
 * Copies each MediaPlayer buffering percentage into the video view's bufferPercentage field.
 */
package com.nordanix.android;

import android.media.MediaPlayer;

class VideoBufferingListener implements MediaPlayer.OnBufferingUpdateListener
{
	final ModifiedVideoView videoView;
	
	VideoBufferingListener(ModifiedVideoView modifiedvideoview)
	{
		super();
		videoView = modifiedvideoview;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mediaplayer, int percent)
	{
        videoView.bufferPercentage = percent;
	}

}

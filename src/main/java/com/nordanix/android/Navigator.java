/*
 * Video view that plays one prepared movie over the game. setSource resolves and records the file,
 * playVideo shows the view and starts playback, and stopVideo stops it, restores the game surface
 * and overlay, and deletes any temporary copy. The prepared flag gates these steps: playVideo
 * refuses without it, and stopVideo returns at once when it is false. Playback stops on
 * completion, on a media error and when the window is hidden; while stopOnLeave is true, an exit
 * key or a released touch also stops it. The newest instance is kept in the static instance field.
 */
package com.nordanix.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

public class Navigator extends ModifiedVideoView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public static Navigator instance = null;

	/**
	 * Set on ACTION_DOWN, so only an UP that follows a DOWN counts as a release.
	 */
	public boolean touchHeld = false;
	public boolean prepared = false;
	public String filePath = null;
	public boolean stopOnLeave = true; // stop the movie when the user presses an exit key or releases a touch
	public File tempFile = null;
	public boolean layoutPending = false;

	public Navigator(Context context)
	{
		super(context);
		init();
	}

	/**
	 * Returns true for back, menu, home and search, which consumes both their down and up events;
	 * with stopOnLeave set, either event stops the video.
	 */
	private boolean isExitKey(int keyCode)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			if(stopOnLeave)
			{
				stopVideo();
			}
			return true;
		}
		return false;
	}

	private void init()
	{
		Log.debug("Creating the video view...");
		instance = this;
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnCompletionListener((MediaPlayer.OnCompletionListener) this);
		setOnErrorListener((MediaPlayer.OnErrorListener) this);

		// start the view hidden
		hideView();
	}

	private void showView()
	{
		// hide the game surface behind the video
		if(GameUtils.isNewerThanAndroid22())
		{
			GameSurfaceView.instance.setVisibility(View.INVISIBLE);
		}
		else if(GameUtils.isAndroid22Behavior())
		{
			// The older path does not change the surface's visibility; it raises layoutPending and
			// requests a relayout, and hideView undoes this the same way.
			layoutPending = true;
			GameSurfaceView.instance.requestLayout();
		}

		GluCanvasOverlayGroup.instance.setVisibility(View.INVISIBLE);

		setVisibility(View.VISIBLE);
		Log.debug("setViewVisible");
		// Focus moves to this view so that its key handlers receive the exit keys.
		requestFocus();
	}

	private void hideView()
	{
		setVisibility(View.INVISIBLE);

		// hideView also runs from init, and this check covers a game surface that does not exist
		// yet.
		if(GameSurfaceView.instance != null)
		{
			Log.debug("setViewGone");
			if(GameUtils.isNewerThanAndroid22())
			{
				GameSurfaceView.instance.setVisibility(View.VISIBLE);
			}
			else if(GameUtils.isAndroid22Behavior())
			{
				layoutPending = false;
				GameSurfaceView.instance.requestLayout();
			}

			// make the overlay show up on top of everything
			GluCanvasOverlayGroup.instance.setVisibility(View.VISIBLE);
			if(GluCanvasOverlayGroup.instance != null)
			{
				GameLet.instance.rootLayout.bringChildToFront(GluCanvasOverlayGroup.instance);
			}

			GameSurfaceView.instance.requestFocus();
		}
	}

	/**
	 * Returns false and leaves the view unchanged unless setSource has set prepared.
	 */
	public boolean playVideo()
	{
		if(!prepared)
		{
			return false;
		}

		showView();

		setVideoPath(filePath);
		start();

		return true;
	}

	/**
	 * Files under app-private storage go through GameUtils.playLocalVideo and are then replaced by
	 * the temp video file. The result is false when that step fails or no file results. A missing
	 * file still returns true but leaves prepared false.
	 */
	public boolean setSource(String filepath)
	{
		File videoFile = ResourceDownloader.instance.getResourceFile(filepath);

		// files in the app's private storage are played from a temp copy
		if(videoFile.getAbsolutePath().startsWith("/data/data/"))
		{
			if(!GameUtils.playLocalVideo(videoFile))
				return false;
			else
				videoFile = tempFile = GameUtils.getTempVideoFile(); // swap in the tmp file
		}
		if(videoFile != null && videoFile.exists())
		{
			prepared = true;
			filePath = videoFile.getAbsolutePath();
			Log.debug("Active movie filename: " + filePath);
		}
		else
		{
			prepared = false;
			filePath = null;
		}
		return videoFile != null;
	}

	public void stopVideo()
	{
		if(!prepared)
		{
			return;
		}
		// Playback stops first, then the game views are restored and the temp file deleted, and
		// prepared is cleared last.
		stopPlayback();

		hideView();

		if(tempFile != null && tempFile.exists())
		{
			Log.debug("GVV: Deleting tmp video file");
			tempFile.delete();
			tempFile = null;
		}

		prepared = false;
	}

	public void suspendVideo()
	{
		// Pauses only a video that is playing and prepared; resumeVideo calls start whenever
		// prepared is set.
		if(isPlaying())
		{
			if(prepared)
				pause();
		}
	}

	public void resumeVideo()
	{
		if(prepared)
			start();
	}

	public boolean isReady()
	{
		return prepared;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Log.debug("Video playback completed normally.");
		stopVideo();
	}

	@Override
	public boolean onError(MediaPlayer mp, int framework_err, int impl_err)
	{
		Log.debug("Video playback failed with error: framework_err=" + framework_err + "  impl_err=" + impl_err);
		stopVideo();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return isExitKey(keyCode);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return isExitKey(keyCode);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_DOWN && !touchHeld)
		{
			touchHeld = true;
		}
		else if(event.getAction() == MotionEvent.ACTION_UP && touchHeld)
		{
			touchHeld = false;
			if(stopOnLeave)
			{
				stopVideo();
			}
		}
		// Every touch event is consumed, including moves.
		return true;
	}

	@Override
	public void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);
		// Hiding the window stops playback; stopVideo's prepared check makes this a no-op when
		// nothing is loaded.
		if(visibility == View.GONE || visibility == View.INVISIBLE)
		{
			stopVideo();
		}
	}

}

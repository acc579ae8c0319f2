/*
 * Plays one movie full screen and reports its end to native code. The starting intent supplies an
 * event value, a filename and internal and external base paths. When the surface is created, a
 * MediaPlayer is built, setDataSource resolves the file from the filename's prefix, and the player
 * prepares asynchronously. Playback begins in tryPlayback only after both the prepared callback
 * and a valid video size have arrived, in either order. Completion, back, a full tap, pausing or a
 * failed source all end through finishMovieActivity, and a screen wake lock is held from onResume
 * to onPause.
 */
package com.nordanix.platform.android;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.nordanix.platform.android.resdl.GluUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class GluMovieActivity extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener
{
	private String m_Path = "Gman_intro.3gp";
	private SurfaceView m_Preview;
	private SurfaceHolder m_Holder;
	private MediaPlayer m_Player;
	private int m_Width;
	private int m_Height;
	private boolean m_IsVideoSizeKnown;
	private boolean m_IsPrepared;
	private PowerManager.WakeLock m_WakeLock;
	private long m_ExtraMovieEvent;
	private String m_ExtraMovieFilename;
	private String m_ExtraMovieInternalPath;
	private String m_ExtraMovieExternalPath;
	private boolean m_TouchDownReceived;

	public native void OnMovieComplete(long event);

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		FrameLayout layout = new FrameLayout(this);
		m_Preview = new SurfaceView(this);
		layout.addView(m_Preview);
		m_Holder = m_Preview.getHolder();
		m_Holder.addCallback(this);
		m_Holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setContentView(layout);
		
		// Extract various data from the intent that initiated this activity
		m_ExtraMovieEvent = getIntent().getLongExtra("com.nordanix.platform.android.Event", 0l);
		// setDataSource calls startsWith on the filename with no null check, so the intent must
		// carry it. Both base paths are joined to names by plain concatenation and so need a
		// trailing separator.
		m_ExtraMovieFilename = getIntent().getStringExtra("com.nordanix.platform.android.Filename");
		m_ExtraMovieInternalPath = getIntent().getStringExtra("com.nordanix.platform.android.InternalPath");
		m_ExtraMovieExternalPath = getIntent().getStringExtra("com.nordanix.platform.android.ExternalPath");
	}
	
	protected void onResume()
	{
		super.onResume();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pm != null)
		{
			// Keeps the screen bright while the movie plays. ON_AFTER_RELEASE resets the user
			// activity timer at release, so the screen does not dim right away.
			m_WakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "AndroidMovieActivity");
			if (m_WakeLock != null)
			{
				m_WakeLock.acquire();
			}
		}
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		if (m_Player != null)
		{
			m_Player.release();
			m_Player = null;
		}
		doCleanUp();
	}

	protected void onPause()
	{
		if (m_WakeLock != null)
		{
			m_WakeLock.release();
			m_WakeLock = null;
		}
		// m_Player is only created in surfaceCreated, so there is none if the surface never was, or
		// if the movie could not be opened.
		if (m_Player != null)
			m_Player.stop();
		finishMovieActivity();
		super.onPause();
	}

	/**
	 * Clears the two flags tryPlayback waits on, so a newly created player must report both
	 * prepared and video size again before it starts.
	 */
	private void doCleanUp()
	{
		m_Width = 0;
		m_Height = 0;
		m_IsVideoSizeKnown = false;
		m_IsPrepared = false;
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height)
	{
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder)
	{
	}

	public void surfaceCreated(SurfaceHolder surfaceholder)
	{
		assert m_Path != null;
		doCleanUp();
		m_Player = new MediaPlayer();
		// When the data source fails, the player is released and the movie ends at once, reported
		// as finished playback is.
		if (setDataSource())
		{
			m_Player.setDisplay(m_Holder);
			m_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			m_Player.prepareAsync();
			m_Player.setOnCompletionListener(this);
			m_Player.setOnPreparedListener(this);
			m_Player.setOnVideoSizeChangedListener(this);
		}
		else
		{
			m_Player.release();
			m_Player = null;
			finishMovieActivity();
		}
	}

	/**
	 * Picks the source from the filename prefix and returns false on any IOException, which
	 * surfaceCreated turns into an immediate finish. For example, with external path
	 * /sdcard/game/, apk:intro.3gp first tries /sdcard/game/intro.3gp and, if that is unreadable,
	 * asks GluUtil.findMediaResourceFile for intro.3gp. A data:intro.3gp name goes under the
	 * internal path, /movies/intro.3gp is used as is, and plain intro.3gp goes under the external
	 * path.
	 */
	private boolean setDataSource()
	{
		boolean result = true;
		
		if (m_ExtraMovieFilename.startsWith("apk:"))
		{
			String rFilename = m_ExtraMovieFilename.substring("apk:".length());
			String inFullPath = m_ExtraMovieExternalPath + rFilename;
			File rfile = new File(inFullPath);
			if (rfile.canRead())
			{
				try
				{
					m_Player.setDataSource(inFullPath);
				}
				catch (IOException e)
				{
					String temp = "Application IOException: " + e;
					result = false;
				}
			}
			else
			{
				getResources().getAssets();
				try
				{
					File inFile = GluUtil.findMediaResourceFile(rFilename);
					// A missing resource becomes a FileNotFoundException, so the catch below
					// reports it as a failed source like any other IOException.
					if (inFile == null)
						throw new FileNotFoundException(rFilename);
					FileInputStream inputStream = new FileInputStream(inFile);
					m_Player.setDataSource(inputStream.getFD());
					inputStream.close();
				}
				catch (IOException e)
				{
					String temp = "APK IOException: " + e;
					result = false;
				}
			}
		}
		else
		{
			String fullPath;
			if (m_ExtraMovieFilename.startsWith("data:"))
			{
				String rFilename = m_ExtraMovieFilename.substring("data:".length());
				fullPath =  m_ExtraMovieInternalPath + rFilename;
			}
			else if (m_ExtraMovieFilename.startsWith(File.separator) == true)
			{
				fullPath = m_ExtraMovieFilename;
			}
			else
			{
				fullPath = m_ExtraMovieExternalPath + m_ExtraMovieFilename;
			}

			try
			{
				m_Player.setDataSource(fullPath);
			}
			catch (IOException e)
			{
				String temp = "Data IOException: " + e;
				result = false;
			}
		}
		
		return result;
	}

	private void finishMovieActivity()
	{
		// Passes the event value from the intent (0 if absent) to native code once: after a touch
		// or completion has finished the activity, the onPause that follows reports nothing.
		if (isFinishing())
			return;
		OnMovieComplete(m_ExtraMovieEvent);
		finish();
	}

	public void onCompletion(MediaPlayer mediaplayer)
	{
		finishMovieActivity();
	}

	@Override
	public void onBackPressed()
	{
		finishMovieActivity();
	}

	/**
	 * Ends the movie on a lift only when this activity also saw the matching press, so an up event
	 * without a preceding down here is ignored. Press and lift are consumed, and other actions
	 * return false.
	 */
	public boolean onTouchEvent(MotionEvent motionevent)
	{
		boolean result = true;
		switch (motionevent.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				m_TouchDownReceived = true;
				break;
				
			case MotionEvent.ACTION_UP:
				if (m_TouchDownReceived)
				{
					m_TouchDownReceived = false;
					finishMovieActivity();
				}
				break;
				
			default:
				 result = false;
				 break;
		}
		
		return result;
	}

	public void onVideoSizeChanged(MediaPlayer mediaplayer, int width, int height)
	{
		// Zero or negative sizes leave m_IsVideoSizeKnown unset, and tryPlayback will not start
		// without it.
		if (width > 0 && height > 0)
		{
			m_IsVideoSizeKnown = true;
			m_Width = width;
			m_Height = height;
			tryPlayback();
		}
		else
		{
			String temp = "Invalid vide size - width: " + width + ", height: " + height;
		}
	}

	public boolean onInfo(MediaPlayer mediaplayer, int what, int extra)
	{
		String temp;
		switch (what)
		{
			case MediaPlayer.MEDIA_INFO_UNKNOWN:
				temp = "Unknown";
				break;
	
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				temp = "VideoTrack Lagging";
				break;
	
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				temp = "Bad Interleaving";
				break;
	
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				temp = "Not Seekable";
				break;
	
			case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
				temp = "Metadata Update";
				break;
				
			default:
				temp = "Other";
				break;
		}
		
		temp = temp + ": " + extra;
	
		// Returning false marks the info as not handled, and no case changes playback.
		return false;
	}

	public void onPrepared(MediaPlayer mediaplayer)
	{
		m_IsPrepared = true;
		tryPlayback();
	}

	/**
	 * Called from both onPrepared and onVideoSizeChanged, so whichever of the two arrives second
	 * starts playback. The surface is first fixed to the video's pixel size.
	 */
	private void tryPlayback()
	{
		if (m_IsPrepared && m_IsVideoSizeKnown)
		{
			m_Holder.setFixedSize(m_Width, m_Height);
			m_Player.start();
		}
	}
}

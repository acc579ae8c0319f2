package com.nordanix.platform.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import com.nordanix.platform.android.resdl.GluUtil;

import java.io.File;
import java.io.FileInputStream;

/**
 * This class wraps functionality that is specific per device.
 *
 */
public final class DeviceSound
{
  public static DeviceSound instance = null;

  /**
  * Hardware access functionality
  */
  private DeviceTrack m_audioTrack = null;

  /**
   * Vibrator wrapper class
   */
  public Vibrator vibrator = null;
  
  /**
   * Number of bytes written to audio track buffer before monitor starts
   */
  private int bytesWritten = 0;
  
  /**
   * Buffer used to store sound data
   */
  public byte[] m_audioData = null;

  /**
   * Empty buffer (filled with nulls)
   */
  public byte[] m_emptyData = null;

  /**
   * Android Audio Manager
   */
  public AudioManager m_audioManager = null;

  /**
   * If true, the user set the system sounds audio to ON
   */
  public boolean m_soundForcedByUser = false;

  /**
   * If true, the OS is currently playing audio (ie. for MP3/Music)
   */
  public boolean m_oemAudioPlaying = false;

  /**
   * Music stream volume at the time the user's music was found playing
   */
  public int m_oemAudioVolume = 0;
  
  /**
   * Native bit rate for sound device
   */
  private int m_nativeBitRate = -1;

  /**
   * Native #channels for decode
   */
  private int m_nativeNumChannels = -1;
  
  /**
   * Native frequency
   */
  private int m_nativeFrequency = -1;
  
  /**
   * Volume, between 0-10
   */
  private int m_pcmVolumeZeroToTen = 5;
  
  /**
   * MediaPlayer instance, for internal use
   */
  private MediaPlayer m_ourMP3 = null;
  
  /**
   * Name of last sound we were requested to play
   */
  private String m_lastSoundPlayed = null;
  
  /**
   * If true, mp3 playback is paused
   */
  private boolean m_mp3IsPaused = false;
  
  /**
   * If true, MP3s can be played
   */
  private boolean m_mp3Enabled = true;
  
  /**
   * Stereo-version: Left volume, between 0.0 and 1.0
   */
  private float m_leftVolume = 0.5f;

  /**
   * Stereo-version: Right volume, between 0.0 and 1.0
   */
  private float m_rightVolume = 0.5f;
  
  
  /**
   * If true, we will lower music volume when our PCM music track is playing
   */
  private boolean m_lowerGameAudioForPrioritySource = false;

  /**
   * Notifier thread running alongside the audio track
   */
  public ManualAudioTrackNotifier m_manualNotifierThread = null;
  
  public DeviceSound()
  {
    // The static instance points at the newest object before any setup below runs.
    instance = this;
    
    // Setup vibrator
    if( vibrator == null )
    {
      vibrator = (Vibrator) GluPlatformActivity.instance.getSystemService(Context.VIBRATOR_SERVICE);
    }

    // Setup audio manager
    if( m_audioManager == null )
    {
      m_audioManager = (AudioManager) GluPlatformActivity.instance.getSystemService(Context.AUDIO_SERVICE);
    }

    // Check if the user has their music on
    m_oemAudioPlaying = instance.m_audioManager.isMusicActive();
    // The music volume is recorded only if other audio was playing when the object was made.
    if( m_oemAudioPlaying )
    {
      // Get the volume the user previously set it at
      m_oemAudioVolume = instance.m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

  } // end DeviceSound()

  /*****************************************************************************
   * MANUAL AUDIO TRACK FUNCTIONS
   ****************************************************************************/
  /**
   * Helper thread class
   */
  public final class ManualAudioTrackNotifier extends Thread
  {
    public boolean m_matnRunning;
    
    @Override
    public final void run()
    {
      // The loop only sleeps in 40 ms steps until wrapUp() is called or the activity instance is
      // gone.
      long msgTime = 40L;
      
      while( m_matnRunning && GluPlatformActivity.instance != null )
      {
        try
        {
          Thread.sleep(msgTime);
        }
        catch(Exception e)
        {
          String message = "Sleep for " + msgTime + "ms interrupted...somehow.";
        }
      } // end while()
    } // end run()
    
    public final void wrapUp()
    {
      m_matnRunning = false;
    }
  } // end class ManualAudioTrackNotifier
  
  
  /*****************************************************************************
   * MP3 FUNCTIONS
   ****************************************************************************/

  /**
   * This method pauses the MP3 audio.
   */
  public final void pauseMP3()
  {
    // If there is no mp3 or paused..
    if( (m_ourMP3 == null) || (m_mp3IsPaused == true) )
    {
      // no reason to pause it again.
      return;
    }

    m_ourMP3.pause();
    m_mp3IsPaused = true;
    
  } // end pauseMP3()

  /**
   * This method plays an MP3 given a sound filename, and whether or not the
   * MP3 is to be set as 'looping'.
   */
  public final void playMP3(String sound, boolean looping)
  {
    // Music already playing from another app blocks our MP3 unless the user forced sound on.
    if( instance.m_oemAudioPlaying != false && m_soundForcedByUser == false )
    {
      // User's music takes priority over ours..
      return;
    }

    // If the filename is the same as the last the mp3 we requested
    // AND
    // if the m_ourMP3 got set
    if( ((m_lastSoundPlayed == null) ? "null" : m_lastSoundPlayed).equals(sound) == true
        && m_ourMP3 != null )
    {
      // If the same sound is loaded but stopped, it is recreated and played again, unless stop()
      // has disabled MP3.
      if( m_ourMP3.isPlaying() == true || m_mp3Enabled == false )
      {
        // already playing, or no playback..
        return;
      }
    }
    else if( m_mp3Enabled == false )
    {
      // no playback
      return;
    }
    
    // Stop current play back, at this point..
    stopAndDestroyMP3();
  
    // Attempt to find the music on the user's sdcard..
    File resource = GluUtil.findMediaResourceFile(sound);
    if( resource == null )
    {
      // Can not find filename on the sdcard..
      return;
    }

    // At this point we expect to have a valid file to load onto resource..
    FileInputStream optionalStream = null;
    
    // Found the mp3 on the sdcard, try to play it properly..
    try
    {
      optionalStream = new FileInputStream(resource);

      m_ourMP3 = new MediaPlayer();
      // The stream is passed by file descriptor; the player keeps its own copy, so the stream is
      // closed below.
      m_ourMP3.setDataSource(optionalStream.getFD());

      m_ourMP3.prepare();
      m_ourMP3.setLooping(looping);
      
      // New players start at the last volume stored by volumeSetMP3.
      m_ourMP3.setVolume(m_leftVolume, m_rightVolume);

      m_ourMP3.start();
      
      m_lastSoundPlayed = sound;
    }
    catch(Exception exception)
    {
      // On any failure the player is released and dropped, and the next request for the same
      // name starts over.
      if( m_ourMP3 != null )
      {
        m_ourMP3.release();
      }
      m_ourMP3 = null;
      m_lastSoundPlayed = null;
    }
    finally
    {
      try
      {
        if( optionalStream != null )
        {
          optionalStream.close();
        }
      }
      catch(Exception exception)
      {
      }
    }
    
  } // end playMP3()

  /**
   * Resumes any MP3 that was paused.
   */
  public final void resumeMP3()
  {
    // With no player, the paused flag is cleared so a later pause works normally.
    if( m_ourMP3 == null )
    {
      m_mp3IsPaused = false;
      return;
    }

    // Resuming does nothing after stop() has disabled MP3, and nothing unless a pause was
    // recorded.
    if( m_mp3Enabled == false || 
    		m_mp3IsPaused != true )
    {
      // If mp3 is disabled, OR if the system requests that the MP3 not be played..
      return;
    }

    m_ourMP3.start();
    m_mp3IsPaused = false;
    
  } // end resumeMP3()

  /**
   * This function is responsible for stopping the MP3 playback.
   */
  public final void stop()
  {
    // Pause the mp3 first..
    pauseMP3();

    // Prevent additional mp3 play back
    m_mp3Enabled = false;

    if( m_audioTrack != null ) {
      m_audioTrack.stop();
      
      // Shutdown notifier thread
      if( m_manualNotifierThread != null ) {
        m_manualNotifierThread.wrapUp();
        m_manualNotifierThread = null;
      }
      m_audioTrack = null;
    }
  } // end stop()

  /**
   * When calling this method, the system will totally kill any MP3 based
   * audio playback and these are the conditions required to start MP3
   * playback should it be required.
   */
  public final void stopAndDestroyMP3()
  {
    // The paused flag is cleared with or without a player, so the next track can be paused.
    if( m_ourMP3 == null )
    {
      m_mp3IsPaused = false;
      return;
    }

    m_ourMP3.stop();
    m_ourMP3.release();
    m_ourMP3 = null;
    m_mp3IsPaused = false;
    
  } // end stopAndDestroyMP3()
  

  /**
   * This method will set the volume level for the MP3 between 0 and 1. If the 
   * provided value is not between 0 and 1, it will clamp it and do what it
   * can to fix it so that it works properly.
   */
  public final void volumeSetMP3(int newVolume)
  {
    // We will use this new volume for the time being and clamp it within the space
    float realNewVolume = ((float)newVolume) / 100.0f;
    m_rightVolume = m_leftVolume = realNewVolume;

    if( m_leftVolume < 0.0f ) {
      m_leftVolume = 0.0f;
    }
    else if( m_leftVolume > 1.0f )
    {
      m_leftVolume = 1.0f;
    }

    if( m_rightVolume < 0.0f )
    {
      m_rightVolume = 0.0f;
    }
    else if( m_rightVolume > 1.0f )
    {
      m_rightVolume = 1.0f;
    }
      
      
    // We finally have a real volume that we'll attempt to set..
    if( m_ourMP3 != null ) {
      // Lowering for a priority source changes only the applied volume, never the stored one, so
      // the user's level returns once the flag is off.
      float leftVolume = m_leftVolume;
      float rightVolume = m_rightVolume;

      // If we are supposed to lower volume for priority source
      if( m_lowerGameAudioForPrioritySource )
      {
        // ... and our volume is above zero
        if( leftVolume > 0.0f )
    	{
          // We lower the volume
          leftVolume = 0.1f;
    	}

        // ... and our volume is above zero
        if( rightVolume > 0.0f )
    	{
          // We lower the volume
          rightVolume = 0.1f;
    	}
    }

      // Finally set the volume
      m_ourMP3.setVolume(leftVolume, rightVolume);
  }
  
  }
 
} // end class DeviceSound

package com.nordanix.platform.android;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import javax.microedition.khronos.egl.EGL10;

/**
 * Callback class back into native code.
 * Members can be accessed from native code directly.
 */
interface GluCallback
{

	
/*****************************************************************************
 * NON-OPENGL FUNCTIONS
 ****************************************************************************/

  /**
   * In order to add local notifications
   *
   * @param when The time in seconds, before the notification is to be activated
   * @param badge The badge number of the notification
   * @param title The title of the notification
   * @param message The string to display to the user
   */
  void AddLocalNotification(long when, long badge, String title, String message);

  /**
   * In order to cancel all local notifications
   */
  void CancelAllLocalNotifications();
  
  /**
   * In order to remove a local notifications
   *
   * @param title The title the notification was added with
   * @param message The string displayed to the user
   */
  void RemoveLocalNotification(String title, String message);


  /**
   * This method is designed to determine if there is a minimum amount of available
   * memeory on the device, as per on indication by Native.
   * 
   * @return The number of bytes available which on some Android devices may be zero.
   */
  long GetDeviceAvailableMemory();

  /**
   * Required function to determine if the system is a PSP or not.
   * @return True if PSP, false if not.
   */
  boolean IsPSP();

  /**
   * Set the volume of the phone (optional, unimplemented in other models)
   * @param volume Desired volume level, 0 to 10
   */
  void SetVolume(byte volume);


  /**
   * Sets the rate (in milliseconds) where Android will call native
   * at a regular schedule. Set to zero for every call (default.)
   */
  void SetTickRate(int rateInMilliseconds);

  /**
   * Set the flag bits of each orientation for auto rotation.
   * @param portrait Bits of the portrait orientation
   * @param rlandscape Bits of the reverse landscape orientation
   * @param rportrait Bits of the reverse portrait orientation
   * @param landscape Bits of the landscape orientation
   */
  void SetAutoRotationValues( long portrait, long rlandscape, long rportrait, long landscape);


  /**
   * Starts accelerometer based auto rotation.
   * @return True if started, false otherwise
   */
  boolean StartAutoRotation(long flags);

  /**
   * Stops accelerometer based auto rotation.
   */
  void StopAutoRotation();

  /**
   * Check to see if the the Glu Platform is currently on the device's WiFi. It may be possible 
   * that the user could be using 3G rather than a WiFi.
   * @return True if WiFi is working, otherwise false signifying that either there is no WiFi
   * or the device may be on a 3G connection.
   */
  boolean IsUserOnWiFi();

  /**
   * Launch a url (native style).
   * @param pUrlCanUrlPath The URL in which we expect.
   * @return True if successfully launched, otherwise false.
   */
  boolean LaunchURL(String pUrlCanUrlPath, int launchType);
  
  /**
   * Finish the current app and return to the previously running one.
   */
  void FinishApp();

  /**
   * Sets the device orientation.
   * @param orientationID
   * @return True if successful, otherwise false.
   */
  boolean SetDeviceOrientation(int orientationID);

  /**
   * @return The current device orientation.
   */
  int GetDeviceOrientation();


  /**
   * Plays a movie file in a separate activity.
   * @param movieFileName
   * @param eventPassbackId The event handed back to native code when the movie ends
   */
  boolean StartMovieActivity(String movieFileName, long eventPassbackId);

  /**
   * Send the user a quick system message. This system will NOT use non-OpenGl resources, as they are not created when
   * this function is used.
   * @param title The title to the notification
   * @param description The description to this notification.
   */
  void SystemMessageBox(String title, String description);

  /**
   * Creates a player for a sound and maps it to a unique ID used by Native.
   * @param messageFile The resource file that is requested to be played. This must be a valid file.
   * @param messageID The 'unique' ID to play back. This should be played until it is requested not to.
   * @return The player for the sound.
   */
  MediaPlayer InitialiseSoundEvent(String messageFile, long messageID);

  /**
   * This method sets whether multiple touch events will be used.
   * @param multipleTouchEnabled If true, multiple touch is expected. Otherwise just single. Device may not support multiple touch.
   */
  void EnableMultipleTouch(boolean multipleTouchEnabled);
  
  /**
   * This method will toggle push notifications.
   * @param enable If true, push notifications are enabled.
  */
  void EnablePushNotifications( boolean enable );


/*****************************************************************************
 * VIBRATION FUNCTIONS
 ****************************************************************************/

  /**
   * This method is design to GluInit the vibration engine in order to perform it's
   * desired function.
   */
  boolean InitialiseVibrationEngine();

  /**
   * The following method will vibrate the device for the given time.
   */
  boolean PlayVibration(long timeInMilliseconds);

  /**
   * The following method will stop the vibration.
   */
  boolean StopVibration();
  
  /**
   * This method will GluDestroy the vibration engine.
   */
  void DestroyVibrationEngine();



/*****************************************************************************
 * AUDIO FUNCTIONS
 ****************************************************************************/

  /**
   * This method is design to GluInit the audio engine in order to perform it's
   * desired function.
   */
  boolean InitialiseSoundEngine(boolean usePCMMixing, int freq, int channels, int bitsPerSample, int pcmBufferSizeInBytes, int pcmBufferSizeInFrames);

  /**
   * The following method must init the Glu Sound Audio Stream.
   */
  boolean StartAudioStream();

  /**
   * The following method will de-init the Glu Sound Audio Stream.
   */
  void StopAudioStream();

  /**
   * This method will GluDestroy the audio engine.
   */
  void DestroySoundEngine();

  /**
   * Query the minimum buffer size properties of the AudioTrack class
   * @param frequency Sample rate in Hz
   * @param channels Number of channels, 1 for mono, otherwise stereo
   * @param bitsPerSample Bits per sample, 8 or 16
   * @return The minimum buffer size
   */
  int GetAndroidMinBufferSize(int frequency, int channels, int bitsPerSample);

  /**
   * Handles an MP3 playback event.
   */
  int mp3Event(int event, int value, String sound);

/*****************************************************************************
 * OPENGL FUNCTIONS
 ****************************************************************************/


  /*
   * The following are the base methods that the structure must have to continue.
   */

  /**
   * This method will GluCreate the default EGL Context required by all EGL Surfaces.
   * @return Returns the GL instance.
   */
  public EGL10 CreateEGL();
  
  /**
   * Checks whether a directory exists inside the APK.
   * @param dirCanPath 
   * @return True if it exists, otherwise false.
   */
  public boolean APKExistsDir(String dirCanPath);

  /**
   * This method will return the filehandle.
   * @return Returns a filehandle from within an APK otherwise null.
   */
  public AssetFileDescriptor OpenAPKFile(String pUrlCanUrlPath);

  /**
   * Start the Android service which will create notifications for the user.
   */
  public void StartLocalNotificationService();
  
  /**
   * Returns the next entry of the current enumeration.
   */
  public EnumResult EnumNext();
  
  /**
   * Starts enumerating the given path.
   * @return True if the enumeration started.
   */
  public boolean EnumInit(String pUrlCanUrlPath, boolean findDirs);
  
}

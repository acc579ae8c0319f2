/*
 * Java side of a JNI bridge: it loads the androidplatformjni library when the class is initialised
 * and declares the native entry points that forward lifecycle, surface, input, audio and event
 * calls. onCreate returns an int, and nearly all of the other methods take an int handle as their
 * first argument.
 */
package com.nordanix.platform.android;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;

class GluPlatformActivityJNI 
{
	/**
	 * Runs once when the class is initialised, before any native method here can be called; if the
	 * library cannot be loaded, this throws UnsatisfiedLinkError.
	 */
	static
	{
		// Load the Platform JNI side
		System.loadLibrary("androidplatformjni");
	}
	
	GluPlatformActivityJNI()
	{
		nextID++;
		ID = nextID;
	}
	
	private int nextID = 0;

	private int ID = 0;
	
	// Native methods
	
	public native void tidy(int handle);
	public native void onDrawFrame(int handle, long frameTime, boolean bRunning);
	public native void onSurfaceCreated(int handle);
	public native void onSurfaceChanged(int handle, int width, int height);
	public native void onLowMemory(int handle);
	
	/**
	 * Receives the saved data as a byte array along with a callback object, and is the only method
	 * here that returns an int.
	 */
	public native int onCreate(byte[] allSaveData, GluCallback callback);
	public native void onRestart(int handle);
	public native void onStart(int handle);
	public native void onResume(int handle);
	
	public native void setWindow(SurfaceHolder holder);
	public native void onPause(int handle);
	public native void onStop(int handle);
	
	public native void onDestroy(int handle);
	
	public native void uninitialise();
	
	/**
	 * Passes the locale, sensor, version, display and push details in a single call; the argument
	 * order must match the native signature.
	 */
	public native void initialise(
		Context context,
		Handler messageHandler,
		String internalPath,
		String externalPath,
		String pathSeparator,
		String language, 
		String country,
		String displayLanguage, 
		boolean supportsMultiTouch, 
		boolean hasAccelerometer, 
		boolean hasGyroscope,
		String versionName, 
		String deviceId, 
		String osRelease,
		String sdkVersion, 
		int sdkInt, 
		int orientation, 
		int width, 
		int height,
		String pushId);
	
	public native void setUseBeam(int handle, boolean useBeam);
	
	public native boolean onKeyUp(int handle, int key);
	public native boolean onKeyDown(int handle, int key);
	/**
	 * Each touch event carries a pointerId so that several fingers can be tracked separately.
	 */
	public native void TouchBegan(int handle, int x, int y, int pointerId);
	public native void TouchCancelled(int handle, int x, int y, int pointerId);
	public native void TouchEnded(int handle, int x, int y, int pointerId);
	public native void TouchMoved(int handle, int x, int y, int pointerId);	
	public native void MouseButtonDown(int handle, int button, int x, int y);
	public native void MouseButtonUp(int handle, int button, int x, int y);
	public native void MouseMove(int handle, int x, int y);

	public native void feedPCMMediaPlayer(int handle, byte bytes[], int bytesBuffered);
	
	public native void SoundEventCompleted(int handle, long data);
			
	public native void LocalEvent(int handle, String title, String message);
	
	public native void surfaceCreated(int handle);
	public native void surfaceChanged(int handle, int format, int width, int height);
	public native void surfaceDestroyed(int handle);
	public native void pushAccelerometerValues(int handle, float x, float y, float z);
	public native void onOrientationChanged(int handle);
	
	/**
	 * The data2 argument is passed as a jagged char array and must match the native
	 * signature.
	 */
	public native void javaToNativeFacebook(int handle, int hdr0, int hdr1, byte [] data, char[][] data2);
};

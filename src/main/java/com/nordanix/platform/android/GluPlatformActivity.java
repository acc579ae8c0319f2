/*
 * Hosts a native game engine inside an Android activity. Lifecycle, input, sensor, audio and
 * surface events are forwarded through m_jni together with m_NativeHandle, and the GluCallback
 * methods let native code call back for assets, sound, vibration, orientation, notifications and
 * URLs. Nothing native starts in onCreate: ResDL runs first and calls onResDLDone, which builds
 * the view, initialises m_jni, obtains the native handle and then replays onStart and onResume.
 * Until ResDL reports done, the lifecycle and input handlers skip their native calls. Touches pass
 * through a pool of ten trackers that drop duplicate downs and small moves, and PCM audio is
 * streamed by refilling one shared buffer from AudioTrack callbacks.
 */
package com.nordanix.platform.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.nordanix.android.iap.IAPJava;
import com.nordanix.android.tools.community.GluOpenFeint;
import com.nordanix.platform.android.facebook.GluFBConnect;
import com.nordanix.platform.android.resdl.ResDL;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

public class GluPlatformActivity extends Activity implements SensorEventListener, AudioTrack.OnPlaybackPositionUpdateListener, SurfaceHolder.Callback, GluCallback
{
	/**
	 * Bundle handed to m_SMBHandler as Message.obj: the dialog's title, text and context, plus the
	 * runner whose markAsDone the OK button calls to release the waiting thread.
	 */
	private final class SystemMessageBoxMessage
	{
		final String m_Title;
		final String m_Text;
		final Context m_Context;
		final SystemMessageBoxRunner m_Runner;

		SystemMessageBoxMessage(String title, String text, Context context, SystemMessageBoxRunner runner)
		{
			m_Title = title;
			m_Text = text;
			m_Context = context;
			m_Runner = runner;
		}
	}

	/**
	 * Shows a message box and blocks the calling thread: run posts the dialog request, then waits
	 * on this runner's monitor until the OK handler calls markAsDone. Because run waits, it must
	 * not run on the thread that owns m_SMBHandler, or that thread would block before it could
	 * show the dialog.
	 */
	final class SystemMessageBoxRunner extends Runner implements Runnable
	{
		String m_Title;
		String m_Text;

		SystemMessageBoxRunner(String title, String text)
		{
			m_Title = title;
			m_Text = text;
		}

		public final void run()
		{
			displaySystemMessageBox(m_Title, m_Text, this);
			waitTillDone();
		}
	}

	/**
	 * Set in onCreate; the static entry points initializeTouch and onResDLDone reach the activity
	 * only through it.
	 */
	public static GluPlatformActivity instance = null;

	// touch modes: 0 = unknown, 1 = began, 2 = moved, 3 = ended, 4 = cancelled
	private final class TouchTracker
	{
		public int m_PointerId;
		public int m_X;
		public int m_Y;
		public int m_Mode;
		/**
		 * Distance in pixels on either axis a pointer must move before touchMoved reports it; set
		 * to TOUCH_MOVE_THRESHOLD by touchBegan and lowered to 1 after the first reported move.
		 */
		public int m_MoveThreshold;
		/**
		 * Slot of this tracker in m_aTouches, kept in step by removeTouchTracker when slots are
		 * swapped.
		 */
		public int m_Index;

		public String toString()
		{
			String mode = "UNKNOWN";

			switch (m_Mode)
			{
				case 1: mode = "BEGAN"; break;
				case 2: mode = "MOVED"; break;
				case 3: mode = "ENDED"; break;
				case 4: mode = "CANCELLED"; break;
			}

			return "pid=" + m_PointerId + " x=" + m_X + " y=" + m_Y + " m=" + mode + " t=" + m_MoveThreshold;
		}
	}

	public static int activePointers = 0;
	public static int activePads = 0;
	public static boolean multitouchSupported = false;
	public static boolean multitouchReported = false;
	public static boolean touchpadSupported = false;

	/**
	 * Reflected accessors filled by initializeTouch; onTouchEvent invokes GETSOURCE, which stays
	 * null if its lookup failed.
	 */
	public static Method GETPOINTERCOUNT;
	public static Method GETPOINTERID;
	public static Method GETX;
	public static Method GETY;
	public static Method GETSOURCE;

	private static Object[] param      = new Integer[1];
	/**
	 * Makes initializeTouch probe only once per process, whether or not the probes succeeded.
	 */
	private static boolean  initialized = false;

	private GluPlatformActivityJNI m_jni = new GluPlatformActivityJNI();
	private GluMainView m_MainView;
	/**
	 * Native instance returned by m_jni.onCreate; 0 until iOnResDLDone sets it, which setUseBeam
	 * checks.
	 */
	private int m_NativeHandle;
	private int m_TickRateMS = -1;
	/**
	 * Last Configuration orientation sent to native; it starts at 0, so the first defined
	 * orientation seen by onConfigurationChanged is forwarded.
	 */
	private int m_Orientation = 0;
	/**
	 * Per-orientation bit masks set by SetAutoRotationValues and tested against the flags given to
	 * StartAutoRotation; all start at 0.
	 */
	private long m_Orientation0, m_Orientation90, m_Orientation180, m_Orientation270;
	/**
	 * Number of active trackers; the active ones always occupy m_aTouches[0] to
	 * m_aTouches[m_cTouches - 1].
	 */
	private int m_cTouches;
	private TouchTracker[] m_aTouches;
	private AudioTrack m_PCMMediaPlayer;
	private byte[] m_PCMBuffer;
	private int m_PCMBufferSizeInBytes;
	/**
	 * Frame count of one buffer: the AudioTrack notification period and the base of the
	 * three-quarter marker in onMarkerReached.
	 */
	private int m_PCMBufferSizeInFrames;
	/**
	 * Bytes of m_PCMBuffer already written by onMarkerReached; a partial write leaves it below
	 * m_PCMBufferSizeInBytes.
	 */
	private int m_PCMBufferOffset = 0;
	private boolean m_ListeningToAccelerometer;
	private PowerManager.WakeLock m_WakeLock;
	private Vibrator m_Vibrator;

	public int displayHeight;

	/**
	 * Picks the multi-pointer branch of onTouchEvent; false after iOnResDLDone and changed only by
	 * EnableMultipleTouch.
	 */
	private boolean m_bMultiTouchEnabled;
	private boolean m_SupportsTouch;
	private boolean m_SupportsMultiTouch;
	private int TOUCH_MOVE_THRESHOLD;
	private boolean m_UsePCMMixing;
	private String m_InternalPath;
	private String m_ExternalPath;
	/**
	 * Enumeration state shared by EnumInit and EnumNext, so only one asset enumeration can be in
	 * progress at a time.
	 */
	private String[] m_Enum;
	private String m_EnumPath;
	private int m_EnumIndex;
	private boolean m_EnumDirs;

	/**
	 * Handed to native in m_jni.initialise and returned by getHandler.
	 */
	private Handler m_Handler = new Handler();

	/**
	 * Probes touch capabilities by reflection the first time onTouchEvent runs. Each probe catches
	 * Throwable and records a flag, so a missing class or method, or a null instance or view, ends
	 * as false rather than as an exception, and initialized is set either way.
	 */
	public static void initializeTouch()
	{
		if (!initialized)
		{
			// query multitouch support through reflection
			try
			{
				PackageManager pm = instance.m_MainView.getContext().getPackageManager();
				Class<?> clsPackageManager = Class.forName("android.content.pm.PackageManager");
				multitouchReported = ((Boolean) clsPackageManager.getMethod("hasSystemFeature",
						new Class[] {(new String()).getClass()}).invoke(pm, new Object[] {"android.hardware.touchscreen.multitouch"})).booleanValue();
			} catch (Throwable e)
			{
				multitouchReported = false;
			}

			// look up the multitouch MotionEvent accessors
			try
			{
				Class<?> clsMotionEvent = Class.forName ("android.view.MotionEvent");
				Class<?>[] trackingParams = new Class<?>[] { int.class };
				GETPOINTERCOUNT = clsMotionEvent.getMethod ("getPointerCount", null);
				GETPOINTERID    = clsMotionEvent.getMethod ("getPointerId", trackingParams);
				GETX = clsMotionEvent.getMethod ("getX", trackingParams);
				GETY = clsMotionEvent.getMethod ("getY", trackingParams);

				multitouchSupported = true;

			} catch (Throwable e)
			{
				e.printStackTrace();
				multitouchSupported = false;
			}
			
			// the event source is used to detect touchpad events
			try
			{
				Class<?> clsInputEvent = Class.forName ("android.view.InputEvent");
				GETSOURCE = clsInputEvent.getMethod ("getSource", null);
				touchpadSupported = true;
			}
			catch(Throwable e)
			{
				touchpadSupported = false;
			}
			
			// enable position events on the view root, which is only reachable through reflection
			if (touchpadSupported)
			{
				// The ViewRoot call decides the final touchpadSupported value; if it throws, the
				// flag is cleared even though getSource was found.
				try
				{
					Class<?> clsRoot = Class.forName ("android.view.ViewRoot");
					clsRoot.getMethod ("setProcessPositionEvents", boolean.class).invoke (instance.getWindow().getDecorView().getRootView().getParent(), true);
					touchpadSupported = true;
				}
				catch(Throwable e)
				{
					touchpadSupported = false;
				}
			}

			initialized = true;
		}
	}

	/**
	 * Finds the active tracker for a pointer id by a linear search of the packed active range. An
	 * unseen id claims the next free slot in mode 0, whichever caller asks; with ten trackers
	 * active and no match it returns null, and every caller then ignores the event.
	 */
	private TouchTracker getTouchTracker(int pointerId)
	{
		TouchTracker tt = null;
		TouchTracker t;
		for (int i = 0; i < m_cTouches; i++)
		{
			t = m_aTouches[i];
			if (t.m_PointerId == pointerId)
			{
				tt = t;
				break;
			}
		}

		if (tt == null && m_cTouches < 10)
		{
			tt = m_aTouches[m_cTouches++];
			tt.m_PointerId = pointerId;
			tt.m_Mode = 0;
		}

		return tt;
	}

	/**
	 * Frees a tracker while keeping the active ones packed at the front: the last active tracker
	 * moves into the freed slot and the freed one moves to the end. Example: with slots 0, 1 and 2
	 * active, removing slot 0 leaves a count of 2, the old slot-2 tracker at 0 and the removed one
	 * at 2.
	 */
	private void removeTouchTracker(TouchTracker tt)
	{
		tt.m_PointerId = -1;
		tt.m_Mode = 0;

		m_cTouches--;
		// When the removed tracker already sat last, lowering the count is enough.
		if (tt.m_Index < m_cTouches)
		{
			final TouchTracker last = m_aTouches[m_cTouches];
			m_aTouches[tt.m_Index] = last;
			last.m_Index = tt.m_Index;

			m_aTouches[m_cTouches] = tt;
			tt.m_Index = m_cTouches;
		}
	}

	/**
	 * Starts tracking a pointer and reports it to native; a pointer already in began or moved mode
	 * is ignored, so a repeated down for the same id sends nothing.
	 */
	private void touchBegan(int x, int y, int pointerId)
	{
		// Negative x is clamped to 0 here and in touchEnded and touchMoved; y is never clamped.
		if (x < 0) x = 0;

		TouchTracker tt = getTouchTracker(pointerId);
		if (tt != null && tt.m_Mode != 1 && tt.m_Mode != 2)
		{
			tt.m_X = x;
			tt.m_Y = y;
			tt.m_Mode = 1;
			tt.m_MoveThreshold = TOUCH_MOVE_THRESHOLD;
			
			if(IsPSP())
			{
				double psp_x = x;
				double psp_y = y;
				
				// For touchpad events on the IsPSP device, x picks a left or right pad region and
				// both axes are scaled by 0.4, with y inverted. Example: x 200, y 180 gives
				// (200-180)*0.4+93 = 101 and 385; x 700 gives (700-786)*0.4+760 = 725.6, sent as
				// 725. An x from 370 to 596 returns with no native call, though the tracker is
				// already marked as began.
				if (touchPad)
				{
					// figure out where it would be on the real touchpad coordinates
					if (psp_x < 370) psp_x = (psp_x - 180) * 0.4 + 93; else
					if (psp_x > 596) psp_x = (psp_x - 786) * 0.4 + 760; else return;
					psp_y = (psp_y - 180) * -0.4 + 385;
				}

				m_jni.TouchBegan (m_NativeHandle, (int)psp_x, (int)psp_y, pointerId);
			}
			else
				m_jni.TouchBegan(m_NativeHandle, x, y, pointerId);
		}
	}

	/**
	 * Converts an Android key code to the native code: digits and letters become ASCII characters,
	 * a table covers other keys, and anything else passes through. Example: KEYCODE_5 gives '0'+5
	 * = 53; KEYCODE_C gives 'c' = 99, or 'C' = 67 with shift held.
	 */
	private int translateKeyCode(int keyCode, KeyEvent event)
	{
		if( keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 )
		{
			keyCode = '0' + (keyCode - KeyEvent.KEYCODE_0);
		}
		else if ( keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z )
		{
			char charCodeUpperCase = 'A';
			char charCodeLowerCase = 'a';
			char charCode = event.isShiftPressed() ? charCodeUpperCase : charCodeLowerCase;
			
			keyCode = charCode + (keyCode - KeyEvent.KEYCODE_A);
		}
		else
		{
			// map of Android key codes to native key codes
			switch( keyCode )
			{
				case KeyEvent.KEYCODE_BACK: 		  keyCode = 12; break;
				case KeyEvent.KEYCODE_CALL: 		  keyCode = 2; break;
				// ENDCALL has no statement of its own, so it falls into the STAR case and also
				// yields 42.
				case KeyEvent.KEYCODE_ENDCALL:
				case KeyEvent.KEYCODE_STAR: 		  keyCode = 42; break;
				case KeyEvent.KEYCODE_POUND: 		  keyCode = 35; break;
				case KeyEvent.KEYCODE_DPAD_UP: 		  keyCode = 4; break;
				case KeyEvent.KEYCODE_DPAD_DOWN:	  keyCode = 5; break;
				case KeyEvent.KEYCODE_DPAD_LEFT:      keyCode = 6; break;
				case KeyEvent.KEYCODE_DPAD_RIGHT: 	  keyCode = 7; break;
				case KeyEvent.KEYCODE_DPAD_CENTER:    keyCode = 11; break;
				case KeyEvent.KEYCODE_VOLUME_UP:	  keyCode = 17; break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:	  keyCode = 18; break;
				case KeyEvent.KEYCODE_POWER:		  keyCode = 1; break;
				case KeyEvent.KEYCODE_COMMA:	 	  keyCode = 44; break;
				case KeyEvent.KEYCODE_PERIOD:		  keyCode = 46; break;
				case KeyEvent.KEYCODE_TAB:			  keyCode = 9; break;
				case KeyEvent.KEYCODE_SPACE: 		  keyCode = 32; break;
				case KeyEvent.KEYCODE_ENTER:		  keyCode = 19; break;
				case KeyEvent.KEYCODE_DEL:			  keyCode = 8; break;
				case KeyEvent.KEYCODE_GRAVE:		  keyCode = 96; break;
				case KeyEvent.KEYCODE_MINUS:		  keyCode = 45; break;
				case KeyEvent.KEYCODE_EQUALS:		  keyCode = 61; break;
				case KeyEvent.KEYCODE_LEFT_BRACKET:	  keyCode = 91; break;
				case KeyEvent.KEYCODE_RIGHT_BRACKET:  keyCode = 93; break;
				case KeyEvent.KEYCODE_BACKSLASH:	  keyCode = 92; break;
				case KeyEvent.KEYCODE_SEMICOLON:	  keyCode = 59; break;
				case KeyEvent.KEYCODE_APOSTROPHE:	  keyCode = 39; break;
				case KeyEvent.KEYCODE_SLASH: 		  keyCode = 47; break;
				case KeyEvent.KEYCODE_AT:			  keyCode = 64; break;
				case KeyEvent.KEYCODE_PLUS: 		  keyCode = 43; break;
				case KeyEvent.KEYCODE_MENU: 		  keyCode = 140; break;
				// Unmapped keys keep their Android value; on the IsPSP device 0x10000000 is added,
				// which puts them above every value the table and the ASCII ranges produce.
				default:
					if(IsPSP())
					{
						keyCode += 0x10000000;
					}
				break;
			}
		}
		
		return keyCode;
	}

	/**
	 * Reports a cancel only for a pointer in began or moved mode, then frees its tracker; unlike
	 * the other touch handlers it neither clamps x nor remaps touchpad coordinates.
	 */
	private void touchCancelled(int x, int y, int pointerId)
	{
		TouchTracker tt = getTouchTracker(pointerId);
		if (tt != null && (tt.m_Mode == 1 || tt.m_Mode == 2))
		{
			tt.m_X = x;
			tt.m_Y = y;
			tt.m_Mode = 4;

			m_jni.TouchCancelled(m_NativeHandle, x, y, pointerId);

			removeTouchTracker(tt);
		}
	}

	/**
	 * Reports the end of a tracked pointer and then frees its tracker, so the same id can start a
	 * new touch.
	 */
	private void touchEnded(int x, int y, int pointerId)
	{
		if (x < 0) x = 0;

		TouchTracker tt = getTouchTracker(pointerId);
		if (tt != null && (tt.m_Mode == 1 || tt.m_Mode == 2))
		{
			tt.m_X = x;
			tt.m_Y = y;
			tt.m_Mode = 3;

			if(IsPSP())
			{
				double psp_x = x;
				double psp_y = y;
				
				// Unlike touchBegan and touchMoved, the split point here is 483 with no dead zone,
				// so every end on the touchpad is sent. Example: x 400 takes the left branch,
				// (400-180)*0.4+93 = 181.
				if (touchPad)
				{
					// figure out where it would be on the real touchpad coordinates
					if (psp_x < 483) psp_x = (psp_x - 180) * 0.4 + 93; else psp_x = (psp_x - 786) * 0.4 + 760;
					psp_y = (psp_y - 180) * -0.4 + 385;
				}
				
				m_jni.TouchEnded(m_NativeHandle, (int)psp_x, (int)psp_y, pointerId);
			}
			else
				m_jni.TouchEnded(m_NativeHandle, x, y, pointerId);
			
			removeTouchTracker(tt);
		}
	}

	/**
	 * Reports a move only once the pointer has shifted at least m_MoveThreshold pixels on either
	 * axis from the last reported position. Example: threshold 15, start (100,100), samples
	 * (110,108) then (116,100): only the second is sent, and after it any one-pixel change is
	 * sent.
	 */
	private void touchMoved(int x, int y, int pointerId)
	{
		if (x < 0) x = 0;

		TouchTracker tt = getTouchTracker(pointerId);
		if (tt != null && (tt.m_Mode == 1 || tt.m_Mode == 2))
		{
			int dx = tt.m_X - x; if (dx < 0) dx = -dx;
			int dy = tt.m_Y - y; if (dy < 0) dy = -dy;

			if ((dx >= tt.m_MoveThreshold) || (dy >= tt.m_MoveThreshold))
			{
				tt.m_X = x;
				tt.m_Y = y;
				tt.m_Mode = 2;
				tt.m_MoveThreshold = 1;
				
				if(IsPSP())
				{
					double psp_x = x;
					double psp_y = y;
					
					// Same touchpad remapping and 370 to 596 dead zone as touchBegan; in the dead
					// zone the stored position is already updated but nothing is sent.
					if (touchPad)
					{
						// figure out where it would be on the real touchpad coordinates
						if (psp_x < 370) psp_x = (psp_x - 180) * 0.4 + 93; else
						if (psp_x > 596) psp_x = (psp_x - 786) * 0.4 + 760; else return;
						psp_y = (psp_y - 180) * -0.4 + 385;
					}

					m_jni.TouchMoved (m_NativeHandle, (int)psp_x, (int)psp_y, pointerId);
				}
				else
					m_jni.TouchMoved (m_NativeHandle, x, y, pointerId);
			}
		}
	}

	/**
	 * Sends an APP_STATE intent with the given state to GluNotificationService: 1 from
	 * resumeAfterGainedWindowFocus, 2 from onPause.
	 */
	private void setState(int state) {
		Intent intent = new Intent(GluPlatformActivity.this, GluNotificationService.class);
		intent.setAction("com.nordanix.platform.android.APP_STATE");
		intent.putExtra("com.nordanix.platform.andoird.APP_STATE_STATE", state);
		startService(intent);
	}
	
	private OrientationEventListener m_oel;
	/**
	 * Indexed for 0, 90, 180 and 270 degrees; recomputed on every StartAutoRotation call from the
	 * masks and its flags.
	 */
	private boolean[] m_ValidOrientations = new boolean[4];
	/**
	 * Orientation last requested by the listener; reset to getRequestedOrientation whenever a new
	 * listener is enabled.
	 */
	private int m_CurrentOrientation = -1;

	/**
	 * Special event ids accepted by LaunchURL; the URLs they select come from the public static
	 * strings below.
	 */
	final int EVENT_SPECIAL_URL_RATE_ME = 1;
	final int EVENT_SPECIAL_URL_FORCE_UPGRADE = 2;
	final int EVENT_SPECIAL_URL_MORE_GAMES = 3;
	public static String SPECIAL_URL_RATE_ME;
	public static String SPECIAL_URL_FORCE_UPGRADE;
	public static String SPECIAL_URL_MORE_GAMES;

	/**
	 * Created on the thread that constructs the activity, so dialogs are built on that thread's
	 * looper. Message 0 shows the dialog; other codes are ignored.
	 */
	public Handler m_SMBHandler = new Handler()
	{
		@Override
		public final void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 0:
					final SystemMessageBoxMessage data = (SystemMessageBoxMessage)msg.obj;

					AlertDialog.Builder builder = new AlertDialog.Builder(data.m_Context);
					builder.setTitle(data.m_Title);
					builder.setMessage(data.m_Text);
					// With cancel disabled, back cannot dismiss the dialog; only OK calls
					// markAsDone and unblocks the waiting thread.
					builder.setCancelable(false);
					builder.setNeutralButton("OK", new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int which)
						{
							data.m_Runner.markAsDone();
						}
					});

					builder.show();
				break;
			}
		}
	};

	/**
	 * Kept from onCreate so iOnResDLDone, which runs later, can hand the saved native state to
	 * m_jni.onCreate.
	 */
	private Bundle savedInstanceState = null;

	/**
	 * Sets up only ResDL and the helper objects; the view, the native side and its handle come
	 * later in iOnResDLDone. ResDL looks up onResDLDone by class and method name strings, so
	 * renaming or moving that static method breaks the hand-off.
	 */
	protected void onCreate(Bundle newInstanceState)
	{
		super.onCreate(newInstanceState);

		instance = this;
		savedInstanceState = newInstanceState;
		
		String board = "Build.BOARD: " + Build.BOARD;
		String brand = "Build.BRAND: " + Build.BRAND;
		String cpu_abi = "Build.CPU_ABI: " + Build.CPU_ABI;
		String device = "Build.DEVICE: " + Build.DEVICE;
		String display = "Build.DISPLAY: " + Build.DISPLAY;
		String fingerprint = "Build.FINGERPRINT: " + Build.FINGERPRINT;
		String host = "Build.HOST: " + Build.HOST;
		String id = "Build.ID: " + Build.ID;
		String manufacturer = "Build.MANUFACTURER: " + Build.MANUFACTURER;
		String model = "Build.MODEL: " + Build.MODEL;
		String product = "Build.PRODUCT: " + Build.PRODUCT;
		String tags = "Build.TAGS: " + Build.TAGS;
		String time = "Build.TIME: " + Build.TIME;
		String type = "Build.TYPE: " + Build.TYPE;
		String user = "Build.USER: " + Build.USER;
		String codename = "Build.VERSION.CODENAME: " + Build.VERSION.CODENAME;
		String incremental = "Build.VERSION.INCREMENTAL: " + Build.VERSION.INCREMENTAL;
		String release = "Build.VERSION.RELEASE: " + Build.VERSION.RELEASE;
		String sdk = "Build.VERSION.SDK: " + Build.VERSION.SDK;
		String sdk_int = "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT;
		String deviceId = "Device ID: " + Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		ConfigurationInfo info = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getDeviceConfigurationInfo();
		String gl_ver = "GL Version: " + info.getGlEsVersion() + " " + Integer.toHexString(info.reqGlEsVersion);
		
		/**
		 * make sure a reference to the main instance gets passed
		 */
		GluPlatformActivity.instance = this;
		savedInstanceState = newInstanceState;

		/**
		 * ResDL initialisation
		 */
		ResDL.init(this, GluPlatformActivity.class);

		/**
		 * ResDL shows the resource download view and calls onResDLDone() when finished
		 */
		ResDL.loadResDownloadView(com.nordanix.platform.android.resdl.GluUtil.getMethod("com.nordanix.platform.android.GluPlatformActivity", "onResDLDone", new Class[0]));

		/**
		 * Java to Platform bridge class initiated
		 */
		new GluFBConnect();

		/**
		 * In-app billing works with this activity
		 */
		IAPJava.m_activity = this;

		/**
		 * Device sound system started...
		 */
		new DeviceSound();
	}

	/**
	 * Posts the request to m_SMBHandler rather than building the dialog here, so it can be called
	 * from any thread; it returns at once and the caller blocks separately in waitTillDone.
	 */
	final void displaySystemMessageBox(String title, String text, SystemMessageBoxRunner runner)
	{
		SystemMessageBoxMessage data = new SystemMessageBoxMessage(title, text, this, runner);
		Message m = m_SMBHandler.obtainMessage(0, data);
		m_SMBHandler.sendMessage(m);
	}

	/**
	 * Resumes music, the native side and the notification receiver; iOnResDLDone calls it after
	 * onResume, and onPause undoes the receiver and state parts.
	 */
	final void resumeAfterGainedWindowFocus()
	{
		//===   START RESUME ITEMS ===
		DeviceSound.instance.resumeMP3();
		m_jni.onResume(m_NativeHandle);

		// Focus can come back without a pause: the receiver is registered once, not twice.
		if (m_bNotificationReceiverRegistered)
			unregisterReceiver(m_NotificationReceiver);

		// The flag argument of registerReceiver exists from API 33; RECEIVER_NOT_EXPORTED stops
		// other apps from delivering to this receiver.
		if (Build.VERSION.SDK_INT >= 33)
		{
			registerReceiver(m_NotificationReceiver, new IntentFilter(NOTIFICATION_FIRED), Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(m_NotificationReceiver, new IntentFilter(NOTIFICATION_FIRED));
		}
		m_bNotificationReceiverRegistered = true;
		setState(1);

		//check to see if user has clicked notification
		HandlePushNotifications();
	}

	/**
	 * Normalises accelerometer readings before forwarding: x and z are divided by the sensor's
	 * maximum range and negated, y by standard gravity. Example: range 19.6 and values (9.8,
	 * 9.80665, 0) give x -0.5, y 1.0, z 0. A range of 0 or less falls back to gravity; events
	 * before ResDL is done are dropped.
	 */
	public void onSensorChanged(SensorEvent event)
	{
		if (!ResDL.isResDLDone())
		{
			return;
		}

		switch(event.sensor.getType())
		{
			case Sensor.TYPE_ACCELEROMETER:
				// x and z are scaled by the sensor range, y by gravity
				float max_acceleration = event.sensor.getMaximumRange();
				if (max_acceleration <= 0.0)
					max_acceleration = SensorManager.GRAVITY_EARTH;

				float x = -event.values[0] / max_acceleration;
				float y =  event.values[1] / SensorManager.GRAVITY_EARTH;
				float z = -event.values[2] / max_acceleration;

				m_jni.pushAccelerometerValues (m_NativeHandle, x, y, z);
			break;
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	private Intent m_NotificationIntent;
	
	/**
	 * Tracks registration so the receiver is neither registered twice nor unregistered when
	 * absent; set by resumeAfterGainedWindowFocus, cleared by onPause.
	 */
	private boolean m_bNotificationReceiverRegistered = false;
	/**
	 * Forwards the title and message extras of each NOTIFICATION_FIRED broadcast to native as a
	 * local event; missing extras arrive as null.
	 */
	private BroadcastReceiver m_NotificationReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String title = intent.getStringExtra(EXTRA_TITLE);
			String message = intent.getStringExtra(EXTRA_MESSAGE);
			String logMessage = "About to fire notification - title: " + title + ", message: " + message;
			m_jni.LocalEvent(m_NativeHandle, title, message);
		}
	};
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Does nothing until m_NativeHandle is set, because setUseBeam checks for 0.
		setUseBeam(false);

		/**
		 * ResDL side onResume is called
		 */
		ResDL.onActivityResume();
		
		//now fully initialized
		if (ResDL.isResDLDone())
		{
			// up to 10 simultaneous touches are tracked
			m_cTouches = 0;

			// A fresh pool on every resume: touches in progress at pause are forgotten, and each
			// tracker's m_Index matches its slot as removeTouchTracker requires.
			m_aTouches = new TouchTracker[10];

			TouchTracker tt;
			for (int i = 0; i < 10; i++)
			{
				tt = new TouchTracker();
				tt.m_PointerId = -1;
				tt.m_Mode = 0;
				tt.m_Index = i;

				m_aTouches[i] = tt;
			}

			if (m_MainView != null)
			{
				m_MainView.onResume();
			}

			/**
			 * Make sure the screen stays visible...
			 */
			assert(m_WakeLock == null);
			// The assert expects onPause to have released and cleared the previous lock.
			// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on while held.
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			if (pm != null)
			{
				final int wake_lock = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE;

				m_WakeLock = pm.newWakeLock(wake_lock, "AndroidPlatform");
				if (m_WakeLock != null)
				{
					m_WakeLock.acquire();
				}
			}
			
			SensorManager sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			// The flag is set only if registration succeeded, so onPause unregisters only what was
			// registered; without an accelerometer the null sensor makes registerListener return
			// false.
			if (sm != null && sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME))
			{
				m_ListeningToAccelerometer = true;
			}
		}
	}

	/**
	 * Music is paused even before ResDL is done; the rest mirrors onResume and
	 * resumeAfterGainedWindowFocus, releasing the receiver, sensor and wake lock they took.
	 */
	@Override
	protected void onPause()
	{
		DeviceSound.instance.pauseMP3();
		super.onPause();

		/**
		 * Platform side onPause()
		 */
		ResDL.onActivityPause();
		
		//only pause if fully initialized
		if (ResDL.isResDLDone())
		{
			setState(2);

			if (m_bNotificationReceiverRegistered)
			{
				unregisterReceiver(m_NotificationReceiver);
				m_bNotificationReceiverRegistered = false;
			}
			
			m_jni.onPause(m_NativeHandle);

			m_MainView.onPause();

			if (m_ListeningToAccelerometer)
			{
				SensorManager sm = (SensorManager) getSystemService (Context.SENSOR_SERVICE);
				if (sm != null)
				{
					sm.unregisterListener (this);
				}
				m_ListeningToAccelerometer = false;
			}

			if (m_WakeLock != null)
			{
				m_WakeLock.release();
				m_WakeLock = null;
			}
		}
	}

	/**
	 * The ResDL state is read before ResDL.onActivityDestroy runs, and that earlier value decides
	 * whether the native teardown runs.
	 */
	protected void onDestroy()
	{
		boolean isResDLDone = ResDL.isResDLDone();

		/**
		 * Destroy Platform side
		 */
		ResDL.onActivityDestroy();
		
		//
		// remember, we may not be fully initialized...
		//         if so skip some code...
		if (!isResDLDone)
		{
			super.onDestroy();
		}
		else
		{
			// Teardown order: sound, native onDestroy, view, tidy and uninitialise, surface
			// callback, then super.
			DeviceSound.instance.stop();
			DeviceSound.instance = null;
			
			m_jni.onDestroy(m_NativeHandle);
			m_MainView.onDestroy();
			m_jni.tidy(m_NativeHandle);

			m_jni.uninitialise();

			if (m_MainView != null)
			{
				m_MainView.getHolder().removeCallback(this);
				m_MainView = null;
			}

			super.onDestroy();
			// Ends the process after a full teardown, so static state such as instance,
			// initialized and the reflected methods starts over on the next launch.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	public void onLowMemory()
	{
		super.onLowMemory();

		if (ResDL.isResDLDone())
			m_jni.onLowMemory(m_NativeHandle);
	}

	/**
	 * Forwards only real orientation changes, and only once ResDL is done; other configuration
	 * changes reach super alone.
	 */
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged (newConfig);
		if (ResDL.isResDLDone() && m_Orientation != newConfig.orientation) {
			m_jni.onOrientationChanged (m_NativeHandle);
			m_Orientation = newConfig.orientation;
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (ResDL.isResDLDone())
		{
			m_jni.onRestart(m_NativeHandle);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		if (ResDL.isResDLDone())
		{
			m_jni.onStart(m_NativeHandle);
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		if (ResDL.isResDLDone())
		{
			m_jni.onStop(m_NativeHandle);
	
			m_MainView.onStop();
		}
	}

	/**
	 * Consumes every key, even before ResDL is done. Volume keys move the music stream one step
	 * within 0 and its maximum, showing the system volume UI, and never reach native; all other
	 * keys are translated and sent.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (!ResDL.isResDLDone())
		{
			return true;
		}

		if(isVolumeKey(keyCode))
		{
			// This should be handled locally, game shouldn't get event
			AudioManager am = (AudioManager)getSystemService(this.AUDIO_SERVICE);
			int vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			if(KeyEvent.KEYCODE_VOLUME_UP == keyCode)
			{
				if(vol < am.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
				{
					++vol;
				}
			}
			else
			{
				if(vol > 0)
				{
					--vol;
				}
			}
			// Set only when the clamped value differs, so up at the maximum or down at 0 changes
			// nothing.
			if(vol != am.getStreamVolume(AudioManager.STREAM_MUSIC))
			{
				am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_SHOW_UI);
			}
		}
		else
		{
			keyCode = translateKeyCode(keyCode, event);
			m_jni.onKeyDown(m_NativeHandle, keyCode);
		}

		return true;
	}

	/**
	 * Volume key releases are swallowed to match onKeyDown, which never sends their presses.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (!ResDL.isResDLDone() || isVolumeKey(keyCode))
		{
			return true;
		}

		keyCode = translateKeyCode(keyCode, event);
		m_jni.onKeyUp(m_NativeHandle, keyCode);

		return true;
	}

	/**
	 * Expands a repeated key into repeatCount down and up pairs for native; a KEYCODE_UNKNOWN
	 * event is returned as unhandled, and everything is consumed before ResDL is done.
	 */
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		if (ResDL.isResDLDone())
		{
			if(keyCode != KeyEvent.KEYCODE_UNKNOWN)
			{
				keyCode = translateKeyCode(keyCode, event);

				for(int i = 0; i < repeatCount; ++i)
				{
					m_jni.onKeyDown(m_NativeHandle, keyCode);
					m_jni.onKeyUp(m_NativeHandle, keyCode);
				}
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	private static boolean isVolumeKey(int keyCode)
	{
		return 	KeyEvent.KEYCODE_VOLUME_DOWN == keyCode ||
				KeyEvent.KEYCODE_VOLUME_UP   == keyCode;
	}

	/**
	 * Recomputed at the start of each onTouchEvent and read by the touch handlers it calls, so it
	 * holds only for the event being processed.
	 */
	boolean touchPad = false;

	/**
	 * Splits a MotionEvent into per-pointer calls to touchBegan, touchMoved, touchEnded and
	 * touchCancelled. The pointer index comes from the action bits: an action of 0x0105 is
	 * ACTION_POINTER_DOWN (5) for index 1. Returns true for handled actions and before ResDL is
	 * done, false otherwise.
	 */
	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		initializeTouch ();
		if (ResDL.isResDLDone())
		{
			int m = event.getAction();
			int action = m & MotionEvent.ACTION_MASK;
			int pointer = 0;

			touchPad = false;
			// Source detection runs only on the IsPSP device; if GETSOURCE is null or the call
			// fails, the exception is swallowed and touchPad stays false.
			if (IsPSP()) 
			{
				try
				{
					// see if the event source is a touchpad, we need to flag that
					touchPad = ((Integer)GETSOURCE.invoke (event, null)).intValue() == InputDevice.SOURCE_TOUCHPAD;
				}
				catch(Throwable _e)
				{
				}
			}

			if(m_bMultiTouchEnabled)
			{
				int ptrId;
				int x, y;

				switch(action)
				{
					case MotionEvent.ACTION_DOWN:
						pointer = (m & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
						ptrId = event.getPointerId(pointer);
						touchBegan((int)event.getX(pointer), (int)event.getY(pointer), ptrId);
						break;

					case MotionEvent.ACTION_POINTER_DOWN:
						pointer = (m & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
						ptrId = event.getPointerId(pointer);
						touchBegan((int)event.getX(pointer), (int)event.getY(pointer), ptrId);
						break;

					case MotionEvent.ACTION_UP:
						pointer = (m & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
						ptrId = event.getPointerId(pointer);
						touchEnded((int)event.getX(pointer), (int)event.getY(pointer), ptrId);
						break;

					case MotionEvent.ACTION_POINTER_UP:
						pointer = (m & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
						ptrId = event.getPointerId(pointer);
						touchEnded((int)event.getX(pointer), (int)event.getY(pointer), ptrId);
						break;

					case MotionEvent.ACTION_CANCEL:
						pointer = (m & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
						ptrId = event.getPointerId(pointer);
						touchCancelled((int)event.getX(pointer), (int)event.getY(pointer), ptrId);
						break;

					// A move event batches samples: each pointer's historical positions are
					// replayed oldest first, then the current ones, so touchMoved's threshold sees
					// every step.
					case MotionEvent.ACTION_MOVE:
						final int NUM_HISTORICAL = event.getHistorySize();
						final int MAX_TOUCHES = event.getPointerCount();
						for (int i = 0; i < NUM_HISTORICAL; i++)
						{
							for (int p = 0; p < MAX_TOUCHES; ++p)
							{
								ptrId = event.getPointerId(p);
								x = (int)event.getHistoricalX(p, i);
								y = (int)event.getHistoricalY(p, i);
								touchMoved(x, y, ptrId);
							}
						}

						for (int p = 0; p < MAX_TOUCHES; ++p)
						{
							ptrId = event.getPointerId(p);
							x = (int)event.getX(p);
							y = (int)event.getY(p);
							touchMoved(x, y, ptrId);
						}
						break;

					default:
						return false;
				}
			}
			else
			{
				//single touch
				if (m_SupportsTouch)
				{
					int ptrId;
					int x;
					int y;

					// In single-touch mode the pointer id follows the action's index, but the
					// coordinates always come from the first pointer through getX and getY.
					pointer = (m & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

					ptrId = event.getPointerId(pointer);
					x = (int)event.getX();
					y = (int)event.getY();

					switch(action)
					{
						case MotionEvent.ACTION_DOWN:
							touchBegan(x, y, ptrId);
							break;

						case MotionEvent.ACTION_POINTER_DOWN:
							assert(false);		// we're in single motion mode
							return false;

						case MotionEvent.ACTION_CANCEL:
							touchCancelled(x, y, ptrId);
							break;

						case MotionEvent.ACTION_UP:
							touchEnded(x, y, ptrId);
							break;

						case MotionEvent.ACTION_POINTER_UP:
							assert(false);		// we're in single motion mode;
							return false;

						case MotionEvent.ACTION_MOVE:
							touchMoved(x, y, ptrId);
							break;

						default:
							return false;
					}
				}
				else
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Trackball events are consumed while ResDL runs and left to default handling once it is done.
	 */
	public boolean onTrackballEvent(MotionEvent event)
	{
		return !ResDL.isResDLDone();
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public Handler getHandler()
	{
		return m_Handler;
	}

	public void onDrawFrame(long elapsedTime, boolean showAds)
	{
		m_jni.onDrawFrame(m_NativeHandle, elapsedTime, showAds);
	}

	/**
	 * Shorthand that sends null as the second data block.
	 */
	public void javaToNativeFacebook(int hdr0, int hdr1, byte[] data)
	{
		javaToNativeFacebook(hdr0, hdr1, data, null);
	}

	public void javaToNativeFacebook(int hdr0, int hdr1, byte[] data, char[][] data2)
	{
			m_jni.javaToNativeFacebook(m_NativeHandle, hdr0, hdr1, data, data2);
	}

	/**
	 * Skipped while m_NativeHandle is 0, which holds until m_jni.onCreate returns in iOnResDLDone.
	 */
	public void setUseBeam(boolean beamNFC)
	{
		if(m_NativeHandle != 0)
		{
			m_jni.setUseBeam(m_NativeHandle, beamNFC);
		}
	}

	/**
	 * Set from Build.VERSION.SDK_INT in iOnResDLDone; 0 before that.
	 */
	static protected int m_OSVersion = 0;

	/**
	 * Called by ResDL once the resource download has finished.
	 */
	public static void onResDLDone()
	{
		// Static target of ResDL's reflective call; forwards to the activity held in instance.
		GluPlatformActivity.instance.iOnResDLDone();
	}
	
	/**
	 * Brings the game up after the resource download: creates the surface view, probes touch and
	 * sensor features, derives storage paths and the move threshold, initialises m_jni with device
	 * data, attaches the surface and creates the native instance. initialise and setWindow must
	 * precede m_jni.onCreate, and the handle must exist before the trailing lifecycle calls
	 * forward it.
	 */
	public void iOnResDLDone()
	{
		m_OSVersion = Build.VERSION.SDK_INT;

		FrameLayout fl = new FrameLayout(this);
		m_MainView = new GluMainView(getApplication(), this);

		fl.addView(m_MainView);
		
		m_MainView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);
		// The activity is the surface callback, so surfaceCreated, surfaceChanged and
		// surfaceDestroyed reach native; onDestroy removes it.
		m_MainView.getHolder().addCallback(this);
	
		setContentView(fl);
		
		PackageManager pm = getPackageManager ();

		
		// Multitouch starts off whatever the hardware reports; native turns it on through
		// EnableMultipleTouch.
		m_bMultiTouchEnabled = false;

		// store the results for later on...
		m_SupportsTouch      = pm.hasSystemFeature (PackageManager.FEATURE_TOUCHSCREEN);
		m_SupportsMultiTouch = pm.hasSystemFeature (PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
		String touchCapabilities = "Touchscreen - touch: " + m_SupportsTouch + ", multitouch: " + m_SupportsMultiTouch;

		boolean acclerometer = pm.hasSystemFeature (PackageManager.FEATURE_SENSOR_ACCELEROMETER);
		boolean gyroscope    = pm.hasSystemFeature (PackageManager.FEATURE_SENSOR_GYROSCOPE);
		String sensorCapabilities = "Accelerometer: " + acclerometer + ", Gyroscope: " + gyroscope;

		Locale s_systemLanguage = Locale.getDefault();

		String s = File.separator;
		// Saves go to the app-private "save" directory, and the external path is built by hand
		// under external storage from the package name; both end in a separator so file names can
		// be appended.
		m_InternalPath = getDir("save", MODE_PRIVATE).getPath() + s;
		m_ExternalPath = Environment.getExternalStorageDirectory().toString() + s + "Android" + s + "data" + s + getPackageName() + s + "files" + s;

		String pathsLog = "internalPath: " + m_InternalPath + ", externalPath: " + m_ExternalPath;

		// Stays empty if the package lookup fails.
		String versionName = "";
		try
		{
			versionName = pm.getPackageInfo(getComponentName().getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		String appVersionLog = "versionName: " + versionName;
		
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		
		String sizeLog = "getWindowManager Screen size - width: " + width + ", height: " + height;
		
		// Scales 10 pixels per 320 pixels of the shorter side, at least 1. Example: 480x800 gives
		// 480*10/320 = 15; 240x320 gives 2400/320 = 7 after integer division.
		TOUCH_MOVE_THRESHOLD = Math.max(1, (Math.min(width, height) * 10) / 320);
		
		String thresholdLog = "TouchMoveThreshold: " + TOUCH_MOVE_THRESHOLD;

		String appIdLog = "AppId: " + PushManager.shared().getPreferences().getPushId();
		
		/**
		 * Pass device and OS info to native side
		 */
		m_jni.initialise(this, m_Handler, m_InternalPath, m_ExternalPath, File.separator, s_systemLanguage.getLanguage(), s_systemLanguage.getCountry(), 
						 s_systemLanguage.getDisplayLanguage(), m_SupportsMultiTouch, acclerometer, gyroscope,
						 versionName, Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID),
						 Build.VERSION.RELEASE, String.valueOf(Build.VERSION.SDK_INT), Build.VERSION.SDK_INT, getRequestedOrientation(), width, height,
						 PushManager.shared().getPreferences().getPushId());
		
		/**
		 * Pass rendering surface to native side
		 */
		m_jni.setWindow(m_MainView.getHolder());
		
		// Passes the bytes saved under "GluSavedInstanceState" when the activity is recreated; a
		// fresh start passes null.
		byte[] savedState = savedInstanceState != null ? savedInstanceState.getByteArray("GluSavedInstanceState") : null;
		
		// Every later m_jni call carries this handle.
		m_NativeHandle = m_jni.onCreate(savedState, this);

		m_NotificationIntent = new Intent(GluPlatformActivity.this, GluNotificationService.class);

		/**
		 * Call onStart() and onResume() for native side.
		 */
		com.nordanix.platform.android.resdl.Debug.log("doing onStart()");
		// The lifecycle methods skip native work until ResDL is done, so onStart and onResume are
		// replayed here, followed by the focus-resume steps that register the notification
		// receiver.
		onStart();
		com.nordanix.platform.android.resdl.Debug.log("doing onResume()");
		onResume();
		resumeAfterGainedWindowFocus();

		com.nordanix.platform.android.resdl.Debug.log("done modified code...");
	}

	/**
	 * Set OpenGL surface info before drawing
	 */
	public void onSurfaceCreated()
	{
		m_jni.onSurfaceCreated(m_NativeHandle);
	}
	/**
	 * Set OpenGL surface info after drawing
	 */
	public void onSurfaceChanged(int width, int height)
	{
		m_jni.onSurfaceChanged(m_NativeHandle, width, height);
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		m_jni.surfaceCreated(m_NativeHandle);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		String debug = "width: " + width + " height: " + height;
		m_jni.surfaceChanged(m_NativeHandle, format, width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0)
	{
		// Music is paused whenever the surface goes away, before native is told.
		DeviceSound.instance.pauseMP3();
		m_jni.surfaceDestroyed(m_NativeHandle);
	}

	private static final String NOTIFICATION_FIRED = "com.nordanix.platform.android.NOTIFICATION_FIRED";
	private static final String EXTRA_TITLE = "com.nordanix.platform.android.NOTIFICATION_TITLE";
	private static final String EXTRA_MESSAGE = "com.nordanix.platform.android.NOTIFICATION_MESSAGE";
	
	@Override
	public boolean IsPSP()
	{
		// True only when the manufacturer matches exactly and the device name starts with the
		// fixed prefix; the result turns on touchpad remapping and the offset for unmapped key
		// codes.
		return Build.MANUFACTURER.equals("Sony Ericsson") && (Build.DEVICE.startsWith("R800"));
	}
	
	/**
	 * mp3Event
	 * 
	 * Controls the MP3 player on the java side
	 * 
	 * @param eventId 1 play, 2 pause, 3 resume, 5 stop, 15 set volume
	 * @param loop loop flag when playing, volume when setting the volume
	 * @param filename file to play
	 * @return always 0
	 */
	public int mp3Event(int eventId, int loop, String filename)
	{
		boolean do_loop = loop != 0;
		// Unlisted event ids, such as 4, fall through with no action.
		if      (eventId == 1 ) DeviceSound.instance.playMP3(filename, do_loop);
		else if (eventId == 2 ) DeviceSound.instance.pauseMP3();
		else if (eventId == 3 ) DeviceSound.instance.resumeMP3();
		else if (eventId == 5 ) DeviceSound.instance.stopAndDestroyMP3();
		else if (eventId == 15 ) DeviceSound.instance.volumeSetMP3(loop);
        return 0;
	}

	/**
	 * One-shot monitor pairing: waitTillDone blocks on this object until markAsDone notifies it.
	 * notify wakes a thread only if one is already waiting, and an interrupt ends the wait
	 * silently.
	 */
	class Runner
	{
		final synchronized void markAsDone()
		{
			notify();
		}

		final synchronized void waitTillDone()
		{
			try
			{
				wait();
			}
			catch(InterruptedException ex)
			{
			}
		}
	}

	/*
	 * GluCallback implementations to support jni "calling backs" in native layer 
	 */

	// jni callback to create APK File asset values in java
	@Override
	public AssetFileDescriptor OpenAPKFile(String filename)
	{
		// Returns null instead of throwing when openFd fails, so native code must check for null;
		// on success the caller holds the open descriptor and must close it.
		AssetManager am = getResources().getAssets();

		AssetFileDescriptor afd = null;

		try
		{
			afd = am.openFd(filename);
		}
		catch (IOException exp)
		{
			afd = null;
		}
		
		return afd;
	}

	// jni callback for java to check if an APK file/directory exist
	@Override
	public boolean APKExistsDir(String filename)
	{
		// An empty folder also reports false, since only a non-empty listing counts.
		boolean dirExists = false;
		AssetManager am = getResources().getAssets();
		
		try 
		{
		    // A missing path lists as an empty array, so only a folder with entries exists.
		    String[] entries = am.list(filename);
		    if (entries != null && entries.length > 0)
		    	dirExists = true;
		}
		catch (IOException e) 
		{
			dirExists = false;

		}

		return dirExists;
	}

	// jni callback to start an APK movie interface
	@Override
	public boolean StartMovieActivity(String filename, long eventPassbackId)
	{
		// Starts GluMovieActivity with the file, both storage paths and the event id to hand back;
		// returns true once the intent is sent, before the movie plays.
		Intent intent = new Intent(GluPlatformActivity.this, GluMovieActivity.class);
		
		intent.putExtra("com.nordanix.platform.android.Event", eventPassbackId);
		intent.putExtra("com.nordanix.platform.android.Filename", filename);
		intent.putExtra("com.nordanix.platform.android.InternalPath", this.m_InternalPath);
		intent.putExtra("com.nordanix.platform.android.ExternalPath", this.m_ExternalPath);

		startActivity(intent);
		
		return true;
	}

	// jni callback to show a system message box, blocking until OK is pressed
	@Override
	public void SystemMessageBox(String title, String text)
	{
		// Runs the runner on the calling native thread, so this call blocks until the user presses
		// OK.
		new SystemMessageBoxRunner(title, text).run();
	}

	// jni callback to init asset file enumeration with a path, and to bool for files or dirs
	@Override
	public boolean EnumInit(String pathFilename, boolean findDirs)
	{
		// Lists pathFilename for EnumNext, resetting the index and the files-or-directories
		// choice. An empty path lists the asset root; otherwise a slash is appended, so "sounds"
		// and entry "a.ogg" give "sounds/a.ogg". Returns true whenever listing succeeds, even with
		// no entries; on failure m_Enum is null and EnumNext returns null at once.
		boolean success = false;
		
		AssetManager am = getResources().getAssets();
		
		m_Enum     = null;
		m_EnumIndex = 0;
		m_EnumDirs = findDirs;
		
		try
		{
		    m_Enum = am.list(pathFilename);
		    m_EnumPath = pathFilename.length() > 0 ? pathFilename + "/" : "";

		    // Note: iterate on all files and open them
		    success = true;
		    // Each entry is opened and closed once; failures are ignored and do not change the
		    // result.
		    for (String fname : m_Enum)
		    {
		    	try
		    	{
		    		am.open(m_EnumPath + fname).close();
		    	}
				catch (IOException exp)
				{
				}
		    }
		}
		catch (IOException e)
		{
			m_Enum = null;
		};

		// on success, we're expecting more calls to EnumNext
		return success;
	}

	// jni callback to get the next enum from the startup EnumInit
	@Override
	public EnumResult EnumNext()
	{
		// Returns the next entry of the requested kind, or null once the list is exhausted or
		// EnumInit failed. An entry openFd can open counts as a file, with its length; any entry
		// it cannot open counts as a directory. The index passes every entry examined, skipped
		// ones included, so the list is walked once.
		EnumResult found = null;

		if (m_Enum != null)
		{
			while (m_EnumIndex < m_Enum.length)
			{
				AssetManager am    = getResources().getAssets();
				String       fname = m_Enum[m_EnumIndex];
				
				m_EnumIndex++;
				
				AssetFileDescriptor fd = null; 
				boolean useThis = false;
				long fileSize = 0;

				try
				{
					fd = am.openFd(m_EnumPath + fname);
					fileSize = fd.getLength();
					fd.close();
					useThis = true;
				}
				catch (IOException exp)
				{
					useThis = false;
				}

				// we now have the file description or not, which entry do we return?
				if ((useThis && !m_EnumDirs) || (!useThis && m_EnumDirs))
				{
					found = new EnumResult();
					found.m_Filename = fname;
					found.m_Length = fileSize;
					break;
				}
			}
		}
		
		return found;
	}

	// jni callback to start the auto rotation
	@Override
	public boolean StartAutoRotation(long flags)
	{
		// Enables a listener that snaps the requested orientation to an allowed direction when the
		// device angle is within 10 degrees of 0, 90, 180 or 270. The listener is created once and
		// later calls only refresh the allowed set; if orientation cannot be detected, the
		// listener is dropped and false returned, though the allowed set is still updated.
		boolean success;

		if (m_oel == null)
		{
			m_oel = new OrientationEventListener (GluPlatformActivity.this, SensorManager.SENSOR_DELAY_NORMAL)
			{
				public void onOrientationChanged (int angle)
				{
					// -1 is the listener's value for an unknown angle, such as a device lying
					// flat; those samples change nothing.
					if (-1 != angle)
					{
						int orientation = m_CurrentOrientation;

						// Angles outside the four 20-degree windows keep the last orientation.
						// Example: with 90 allowed, 85 selects reverse landscape, while 75 leaves
						// it as it was.
						if (m_ValidOrientations[0] && (angle >= 350 || angle <  10))		orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						if (m_ValidOrientations[1] && (angle >=  80 && angle < 100))		orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
						if (m_ValidOrientations[2] && (angle >= 170 && angle < 190))		orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
						if (m_ValidOrientations[3] && (angle >= 260 && angle < 280))		orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

						if (orientation != m_CurrentOrientation)
						{
							m_CurrentOrientation = orientation;
							setRequestedOrientation(orientation);
						}
					}
				}
			};

			if (m_oel.canDetectOrientation())
			{
				m_CurrentOrientation = getRequestedOrientation();
				m_oel.enable();
				success = true;
			}
			else
			{
				m_oel = null;
				success = false;
			}
		}
		else
		{
			success = true;
		}

		// An orientation is allowed when every bit of its mask is set in flags. Example: mask 6
		// with flags 7 gives 6 & 7 = 6, allowed; flags 5 gives 4, not allowed. A mask of 0 is
		// always allowed, as before SetAutoRotationValues runs.
		m_ValidOrientations[0] = (m_Orientation0   == (m_Orientation0   & flags));
		m_ValidOrientations[1] = (m_Orientation90  == (m_Orientation90  & flags));
		m_ValidOrientations[2] = (m_Orientation180 == (m_Orientation180 & flags));
		m_ValidOrientations[3] = (m_Orientation270 == (m_Orientation270 & flags));

		return success;
	}

	// jni callback to stop the auto rotation
	@Override
	public void StopAutoRotation()
	{
		// The next StartAutoRotation builds a new listener and rereads the requested orientation.
		if (m_oel != null)
		{
			m_oel.disable();
			m_oel = null;
		}
	}
	
	// jni callback to set the auto rotation values to the flags etc
	@Override
	public void SetAutoRotationValues (long portrait, long rlandscape, long rportrait, long landscape)
	{
		m_Orientation0   = portrait;
		m_Orientation90  = rlandscape;
		m_Orientation180 = rportrait;
		m_Orientation270 = landscape;
	}

	// jni callback to swap to using pcm on mixer 
	@Override
	public boolean InitialiseSoundEngine(boolean usePCMMixing, int freq, int channels, int bitsPerSample, int pcmBufferSizeInBytes, int pcmBufferSizeInFrames)
	{
		// With PCM mixing off only the flag is stored. With it on, a streaming AudioTrack is built
		// from the arguments and primed with one zero-filled buffer, as every new Java byte array
		// is, so playback begins with one buffer of silence. Any channel count but 2 selects mono,
		// any depth but 8 selects 16-bit.
		m_UsePCMMixing = usePCMMixing;
		
		if (m_UsePCMMixing)
		{
			assert(m_PCMMediaPlayer == null);

			// now init the freq/channels/bitspersample for PCM output
			int config = (channels == 2)? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
			int format = (bitsPerSample == 8)? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;

			assert(0 < freq);
			assert(1 == channels || 2 == channels);
			assert(8 == bitsPerSample || 16 == bitsPerSample);
			assert(0 < pcmBufferSizeInBytes);
			assert(0 < pcmBufferSizeInFrames);

			m_PCMMediaPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, freq, config, format, pcmBufferSizeInBytes, AudioTrack.MODE_STREAM);
			if (m_PCMMediaPlayer != null)
			{
				// init/set the PCM playing values
				m_PCMMediaPlayer.setPlaybackPositionUpdateListener(this);
				// This period drives onPeriodicNotification, which refills the buffer from native
				// each time one buffer's worth of frames has played.
				m_PCMMediaPlayer.setPositionNotificationPeriod(pcmBufferSizeInFrames);

				// make the buffer java side, and init android side
				m_PCMBuffer = new byte[pcmBufferSizeInBytes];
				m_PCMBufferSizeInBytes = pcmBufferSizeInBytes;
				m_PCMBufferSizeInFrames = pcmBufferSizeInFrames;
				m_PCMBufferOffset = 0;

				// write the number of bytes to the PCM buffer
				m_PCMMediaPlayer.write(m_PCMBuffer, 0, m_PCMBufferSizeInBytes);
			}
			else
				return false;
		}
		
		return true;
	}

	@Override
	public synchronized void DestroySoundEngine()
	{
		// Does nothing when PCM mixing was off.
		if (m_UsePCMMixing)
		{
			// The listener is cleared before stop and release, so no callback touches a released
			// track. This method is synchronized with onMarkerReached and onPeriodicNotification.
			if (m_PCMMediaPlayer != null)
			{
				m_PCMMediaPlayer.setPlaybackPositionUpdateListener(null);
				m_PCMMediaPlayer.stop();
				m_PCMMediaPlayer.release();
				m_PCMMediaPlayer = null;
				
				m_PCMBuffer = null;
				m_PCMBufferSizeInBytes = 0;
				m_PCMBufferOffset = 0;
			}
			assert(m_PCMMediaPlayer == null);
			assert(m_PCMBuffer == null);
		}
	}

	// jni callback to enable the local notification broadcast handler
	@Override
	public void StartLocalNotificationService()
	{
		// Unlike the other notification calls, this goes to GluBroadcastHandler as a broadcast,
		// not as a service start.
		Intent intent = new Intent(GluPlatformActivity.this,
				GluBroadcastHandler.class);
		intent.setAction("com.nordanix.platform.android.ENABLE_NOTIFICATIONS");
		intent.putExtra("com.nordanix.platform.android.ENABLE_NOTIFICATIONS_ENABLE", true);
		
		sendBroadcast(intent);
	}

	@Override
	public void AddLocalNotification(long when, long badge, String title, String message)
	{
		Intent intent = new Intent(GluPlatformActivity.this,
				GluNotificationService.class);

		intent.setAction("com.nordanix.platform.android.ADD_NOTIFICATION");
		// when and badge are narrowed to int; values beyond the int range wrap, so 2147483648
		// becomes -2147483648.
		intent.putExtra("com.nordanix.platform.android.NOTIFICATION_WHEN", (int)when);
		intent.putExtra("com.nordanix.platform.android.NOTIFICATION_TITLE", title);
		intent.putExtra("com.nordanix.platform.android.NOTIFICATION_MESSAGE", message);
		intent.putExtra("com.nordanix.platform.android.NOTIFICATION_BADGE", (int)badge);

		startService(intent);
	}
	
	@Override
	public void RemoveLocalNotification(String title, String message)
	{
		// Names the notification by the same title and message extras AddLocalNotification sends.
		Intent intent = new Intent(GluPlatformActivity.this,
				GluNotificationService.class);

		intent.setAction("com.nordanix.platform.android.REMOVE_NOTIFICATION");
		intent.putExtra("com.nordanix.platform.android.NOTIFICATION_TITLE", title);
		intent.putExtra("com.nordanix.platform.android.NOTIFICATION_MESSAGE", message);

		startService(intent);
	}
	
	@Override
	public void CancelAllLocalNotifications()
	{		
		Intent intent = new Intent(GluPlatformActivity.this, GluNotificationService.class);
		intent.setAction("com.nordanix.platform.android.REMOVE_ALL_NOTIFICATIONS");
		startService(intent);
	}
	
	@Override
	public void EnablePushNotifications(boolean enable)
	{
		Intent serviceIntent = new Intent(GluPlatformActivity.this, GluNotificationService.class);
		serviceIntent.setAction("com.nordanix.platform.android.ENABLE_PUSH_NOTIFICATIONS");
		serviceIntent.putExtra("com.nordanix.platform.android.ENABLE_NOTIFICATIONS_ENABLE", enable);
		startService(serviceIntent);	
	}
	
	public void HandlePushNotifications()
	{
		// Called from resumeAfterGainedWindowFocus on each resume it runs.
		Intent serviceIntent = new Intent(GluPlatformActivity.this, GluNotificationService.class);
		serviceIntent.setAction("com.nordanix.platform.android.HANDLE_PUSH_NOTIFICATIONS");
		startService(serviceIntent);
	}

	// AudioTrack marker callback: keep the PCM stream fed
	@Override
	public synchronized void onMarkerReached(AudioTrack track)
	{
		// if old buffer has been consumed, then fill a new one from java side (so we don't get stream breaks)
		if (m_PCMMediaPlayer != null)
		{
			// we've still some data available to write
			if (m_PCMBufferOffset < m_PCMBufferSizeInBytes)
			{
				// write what we can, and add to offset what we did write
				m_PCMBufferOffset += m_PCMMediaPlayer.write(m_PCMBuffer, m_PCMBufferOffset, m_PCMBufferSizeInBytes - m_PCMBufferOffset);
				
				// we've hit the end of the buffer (in total) so signal this & reset
				if (m_PCMBufferOffset >= m_PCMBufferSizeInBytes)
				{
					// Example with a 4096-byte buffer: a first write of 1024 leaves the offset at
					// 1024 and nothing more happens; the next marker writes the remaining 3072,
					// the offset reaches 4096, and native refills the buffer, which is written
					// from the start.
					m_jni.feedPCMMediaPlayer(m_NativeHandle, m_PCMBuffer, m_PCMBufferSizeInBytes);
					m_PCMBufferOffset = m_PCMMediaPlayer.write(m_PCMBuffer, 0, m_PCMBufferSizeInBytes);
				}
			}			
			else
			{
				// An offset already at the end means the last buffer went out whole, so a new one
				// is fetched and written at once. The marker is then set to three quarters of the
				// buffer's frames, for example 768 for 1024.
				m_jni.feedPCMMediaPlayer(m_NativeHandle, m_PCMBuffer, m_PCMBufferSizeInBytes);
				m_PCMBufferOffset = m_PCMMediaPlayer.write(m_PCMBuffer, 0, m_PCMBufferSizeInBytes);
			}
		
			// reset notification marker to 3/4 of the buffer
			m_PCMMediaPlayer.setNotificationMarkerPosition(m_PCMBufferSizeInFrames * 3 / 4);
		}
	}
	
	// AudioTrack periodic callback: refill and write the whole PCM buffer
	@Override
	public synchronized void onPeriodicNotification(AudioTrack track)
	{
		// The period equals the buffer's frame count, set in InitialiseSoundEngine, so each
		// notification requests exactly one new buffer, until DestroySoundEngine released the track.
		if (m_PCMMediaPlayer == null)
			return;
		// Native writes the next mix into m_PCMBuffer, which is written whole; in stream mode
		// write blocks until queued while this object's lock is held, so DestroySoundEngine waits
		// for it.
		m_jni.feedPCMMediaPlayer(m_NativeHandle, m_PCMBuffer, m_PCMBufferSizeInBytes);
		m_PCMMediaPlayer.write(m_PCMBuffer, 0, m_PCMBufferSizeInBytes);
	}

	// jni callback to initialise a sound data buffer in java from a filename
	@Override
	public MediaPlayer InitialiseSoundEvent (String filename, final long data)
	{
		// Builds and synchronously prepares a MediaPlayer for a file path, telling native on
		// completion. IllegalStateException, IOException and IllegalArgumentException release the
		// player and return null; any other RuntimeException or Error also releases it but is
		// rethrown.
		MediaPlayer  mp = null;

		try
		{
			mp = new MediaPlayer ();
			mp.setDataSource (filename);
			mp.setOnCompletionListener (new MediaPlayer.OnCompletionListener ()
			{
				public void onCompletion (MediaPlayer mp)
				{
					// data is the value native supplied, passed back unchanged.
					m_jni.SoundEventCompleted (m_NativeHandle, data);
				}
			});
			mp.prepare ();
			return mp;
		}
		catch (IllegalStateException exp)
		{
			if (mp != null) {mp.release ();}
			return null;
		}
		catch (IOException exp)
		{
			if (mp != null) {mp.release ();}
			return null;
		}
		catch (IllegalArgumentException exp)
		{
			if (mp != null) {mp.release ();}
			return null;
		}
		catch (RuntimeException exp)
		{
			if (mp != null) {mp.release ();}
			throw exp;
		}
		catch (Error exp)
		{
			if (mp != null) {mp.release ();}
			throw exp;
		}
	}

	// jni callback to query the minimum AudioTrack buffer size
	@Override
	public int GetAndroidMinBufferSize(int frequency, int channels, int bitsPerSample)
	{
		// For 1 or 2 channels this picks the same configuration as InitialiseSoundEngine.
		int config = (channels == 1)? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		int format = (bitsPerSample == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;

		int size = AudioTrack.getMinBufferSize(frequency, config, format);

		// getMinBufferSize's -1 becomes 0; any other value is returned as is.
		return (size == -1)? 0 : size;
	}

	// jni callback to play a vibration
	@Override
	public boolean PlayVibration(long lengthInMS)
	{
		// Returns true even without a vibrator, when the call does nothing;
		// InitialiseVibrationEngine fills m_Vibrator.
		if (null != m_Vibrator)
		{
			m_Vibrator.vibrate(lengthInMS);
		}

		return true;
	}

    // jni callback to stop a vibration 
	@Override
	public boolean StopVibration()
	{
		if (null != m_Vibrator)
		{
			m_Vibrator.cancel();
		}

		return true;
	}

	// jni callback to set up the vibration engine
	@Override
	public boolean InitialiseVibrationEngine()
	{
		// Returns whether the vibrator service was available; the assert expects
		// DestroyVibrationEngine between two initialisations.
		assert(null == m_Vibrator);
		
		m_Vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

		return null != m_Vibrator;
	}

	// jni callback to tidy up the vibration engine
	@Override
	public void DestroyVibrationEngine()
	{
		if (null != m_Vibrator)
		{
			m_Vibrator.cancel();
			m_Vibrator = null;
		}
	}

	// jni callback to lauch a URL in the chrome/web Activity
	@Override
	public boolean LaunchURL(String _url, int _special_event)
	{
		// Handle special events if registered
		if ( EVENT_SPECIAL_URL_RATE_ME     == _special_event ) return LaunchURL(SPECIAL_URL_RATE_ME);
		if ( EVENT_SPECIAL_URL_FORCE_UPGRADE == _special_event ) return LaunchURL(SPECIAL_URL_FORCE_UPGRADE);
		if ( EVENT_SPECIAL_URL_MORE_GAMES  == _special_event ) return LaunchURL(SPECIAL_URL_MORE_GAMES);
		
		// A special id takes precedence and ignores _url; any other id, such as 0, opens _url
		// itself.
		return LaunchURL(_url);
	}
	
	// lauch a URL in the chrome/web Activity
	public boolean LaunchURL(String url)
	{
		// Opens the URI in a new task with any app handling ACTION_VIEW; if none does,
		// startActivity throws and no value is returned.
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		startActivity(intent);
		return true;
	}

	// jni callback to check whether the user is on WiFi
	@Override
	public boolean IsUserOnWiFi()
	{
		return com.nordanix.platform.android.resdl.GluUtil.isUserOnWiFi();
	}

	// jni callback to query the free native heap size
	@Override
	public long GetDeviceAvailableMemory()
	{
		// Reports the free part of this process's native heap, not the device's free memory.
		return Debug.getNativeHeapFreeSize();
	}

	// jni callback to get the requested orientation
	@Override
	public int GetDeviceOrientation()
	{
		return getRequestedOrientation();
	}

	// jni callback to set the desired orientation
	@Override
	public boolean SetDeviceOrientation(int deviceOrientation)
	{
		setRequestedOrientation(deviceOrientation);
		return true;
	}

	// jni callback to set the desired refresh rate in MS
	@Override
	public void SetTickRate(int tickRateMS)
	{
		// The view is told only once it exists; an earlier rate is still stored and returned by
		// GetTickRate.
		m_TickRateMS = tickRateMS;
		if (m_MainView != null)
		{
			m_MainView.TickRateChanged();
		}
	}

	public int GetTickRate()
	{
		return m_TickRateMS;
	}

	// jni callback to get the EGL instance
	@Override
	public EGL10 CreateEGL()
	{
		return (EGL10)EGLContext.getEGL();
	}

	// jni callback set the volume
	@Override
	public void SetVolume(byte volume)
	{
		// Maps a 0 to 10 level onto the music stream's range with integer division. Example:
		// maximum 15 and level 7 give 105 / 10 = 10; level 10 gives 15. The stream changes, with
		// system UI, only when the value differs.
		assert(volume >= 0 && volume <= 10);

		AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
		if (am != null)
		{
			int newVolume = (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume) / 10;
			if (newVolume != am.getStreamVolume(AudioManager.STREAM_MUSIC))
			{
				am.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_SHOW_UI);
			}
		}
	}
	
	public boolean StartAudioStream()
	{
		// Plays only the PCM AudioTrack; false when mixing is off or no track was created.
		if (m_UsePCMMixing && m_PCMMediaPlayer != null)
		{
			m_PCMMediaPlayer.play();
			
			return true;
		}
		return false;
	}
	
	public void StopAudioStream()
	{
		if (m_UsePCMMixing && m_PCMMediaPlayer != null)
		{
			m_PCMMediaPlayer.pause();
		}
	}
	
	public void EnableMultipleTouch(boolean enable)
	{
		String debug = "enable: " + enable;
		// Touches already in progress keep their trackers when the mode flips.
		m_bMultiTouchEnabled = enable;
	}

	public void FinishApp()
	{
		// Posts to m_Terminator rather than calling finish directly, so finish runs on the
		// handler's thread even when native calls from another.
		m_Terminator.sendEmptyMessage(1);
	}


	/**
	 * Created on the thread that constructs the activity. Code 1 finishes the activity, 2 and 3
	 * log in and out through GluFBConnect, 7 initialises GluOpenFeint; other codes fall to the
	 * assert.
	 */
	public Handler m_Terminator = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			switch (message.what)
			{
				case 1: finish(); break;
				case 2: GluFBConnect.instance.login(); break;
				case 3: GluFBConnect.instance.logout(); break;
				case 7: GluOpenFeint.instance.initialize(); break;

				default: assert(false);
			}
		}
	};

	// reports the OS API level
	public static int nfcEnabled()
	{
		// Returns the API level; callers compare it themselves.
		return Build.VERSION.SDK_INT;
	}
}

package com.nordanix.platform.android.resdl;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Entry point of the resource download. It shows the download view in place of the game and,
 * once the resources are in place, hands over to the activity through the stored callback.
 */
public class ResDL {
	/**
	 * The texture-compression probe view. The download view is shown without it, so this stays
	 * null.
	 */
	public static GLSurfaceView sm_dummyView = null;
	
	/**
	 * Runs view changes on the main thread: 0 opens the modal dialog, 1 closes it, 2 shows the
	 * download view.
	 */
	public static Handler m_viewManipulationHandler = null;
	
	private static Activity sm_context = null;
	private static Method sm_onResDLDone = null;
	private static boolean sm_done = false;
	
	/**
	 * Needs the activity before anything else, because populate() and the download manager read
	 * it through getContext().
	 */
	public static void init(Activity activity, Class<?> launchClass) {
		sm_context = activity;
		// Reset on every init, so a recreated activity reports not done until onReadyToLaunchGame
		// runs again.
		sm_done = false;
		// View changes are posted here from any thread. The looper is the main one, so the cases
		// run where views may be touched. Other what values fall through the switch and are
		// ignored.
		m_viewManipulationHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						GameLet.onHandledOpenModalDialog();
						break;
					case 1:
						GameLet.onHandledCloseModalDialog();
						break;
					case 2:
						showResDownloadView();
						break;
				}
			}
		};
		GameLet.populate();
		GameLet.setBuildVariant();
		// The new instance is not stored in this class.
		new GluDownloadResMgr();
	}
	
	/**
	 * The callback is a static method without arguments. It is invoked later, on the main thread,
	 * never from within this call.
	 */
	public static void loadResDownloadView(Method onResDLDone) {
		sm_onResDLDone = onResDLDone;
		// Requires init to have run, because the handler is created there; otherwise this throws a
		// NullPointerException.
		m_viewManipulationHandler.sendEmptyMessage(2);
	}
	
	private static void showResDownloadView() {
		Debug.log("Showing the resource download view.");
		ResDownloadViewGroup group = new ResDownloadViewGroup(sm_context);
		group.initViews();
		sm_context.setContentView(group);
		// ResFileDownloadView.instance must be set by the time initViews returns, or this throws.
		ResFileDownloadView.instance.requestFocus();
	}
	
	/**
	 * Reached once from the download view's PLAY state. The flag is set before the callback runs,
	 * because the activity's native start-up checks it.
	 */
	public static void onReadyToLaunchGame() {
		sm_done = true;
		m_viewManipulationHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// The callback is static with no arguments, so the receiver is null. A
					// reflection failure and an exception thrown by the callback both reach
					// devDie.
					sm_onResDLDone.invoke(null);
				} catch (Exception e) {
					Debug.devDie("Could not hand over to the game: " + e);
				}
			}
		});
	}
	
	public static boolean isResDLDone() {
		return sm_done;
	}
	
	public static Activity getContext() {
		return sm_context;
	}
	
	/**
	 * The folder holding the downloaded resource file, with a trailing separator, or null before
	 * the download.
	 */
	public static String getResourceFilePath() {
		File f = GluUtil.findResourceFile();
		return (null == f) ? null : GluUtil.getFileDirectoryWithEnder(f.getAbsolutePath());
	}
	
	/**
	 * Runs again through the activity's own start-up once the game is shown, so it only sets
	 * state.
	 */
	public static void onActivityResume() {
		GameLet.m_appPaused = false;
		// After hand-over the game is showing, so the download view is left alone even if its
		// instance is still set.
		if (!sm_done && null != ResFileDownloadView.instance) {
			ResFileDownloadView.instance.invalidate();
		}
	}
	
	/**
	 * While paused, the download threads report through notifications.
	 */
	public static void onActivityPause() {
		GameLet.m_appPaused = true;
	}
	
	/**
	 * A download still running stops at its next read, and no view change or dialog is left
	 * pending.
	 */
	public static void onActivityDestroy() {
		if (!sm_done && null != ResFileDownloadView.instance) {
			ResFileDownloadView.instance.m_downloadCancelled = true;
			// Cleared so that later resume and destroy calls skip it.
			ResFileDownloadView.instance = null;
		}
		// This also drops a hand-over Runnable posted by onReadyToLaunchGame that has not yet run,
		// so the callback then never runs.
		m_viewManipulationHandler.removeCallbacksAndMessages(null);
		GameLet.onHandledCloseModalDialog();
	}
}

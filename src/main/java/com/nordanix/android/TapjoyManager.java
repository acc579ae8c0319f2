/*
 * Keeps a local Tapjoy points balance in a save file and reconciles it with the point totals
 * reported through the SDK callbacks. initialize creates the data, migrates any older save file,
 * loads or creates the file, and starts a server fetch. update is called with elapsed time: on its
 * fifth call it tells GameLet that Tapjoy is ready, and after a failed fetch it counts down to
 * another fetch. Saves are written to a temp file and then passed to GameUtils.restoreSavedFile.
 * SDK and server calls are skipped when BuildFlags.tapjoyEnabled is false.
 */
package com.nordanix.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class TapjoyManager implements com.tapjoy.at, com.tapjoy.bm {

	public static TapjoyManager instance = null;

	// Tapjoy specific
	public int spentPoints = 0;
	/**
	 * Counts update calls; only the fifth call notifies GameLet.
	 */
	public int pollCount = 0;
	public boolean dataChanged = false;
	public PointsData data = null;
	// 0x00facade marks the countdown as inactive
	private int refreshCountdown = 0x00facade;
	/**
	 * Set when the old file could not be copied; getSaveFile then keeps using the old path.
	 */
	private boolean useLegacyFile = false;

	Thread refreshThread = null;

	public TapjoyManager() {
		instance = this;

		if (BuildFlags.tapjoyEnabled) {
			com.tapjoy.bk.a(GameLet.instance);
			com.tapjoy.bk.a(GameLet.instance).a(0);
		}
	}

	/**
	 * Used to destroy whatever helpers we've made
	 */
	public static void destroy() {

		// Returns early when there is no instance or no GameLet.
		if (instance == null || GameLet.instance == null)
			return;

		if (BuildFlags.tapjoyEnabled)
			com.tapjoy.bk.a(GameLet.instance).finalize();
		instance.data = null;
		instance = null;
	}

	/**
	 * Try to copy over the tapjoy file from the old location to the new one.
	 */
	private void migrateOldSaveFile() {
		File oldfile = getOldSaveFile();
		if (oldfile.exists()) {

			File newfile = getSaveFile();
			// Copies the old file from byte offset 4 into the temp file, then hands the temp file
			// to restoreSavedFile with the new path, the same step saveData uses. The old file is
			// deleted only after that succeeds.
			if (GameUtils.copyFileFromOffset(oldfile, GameUtils.getTmpFile(), 4)) {
				GameUtils.restoreSavedFile(newfile);
				Log.log("Copied old Tapjoy file to new location.");

				oldfile.delete();
			} else {
				Log.log("Error: Could not copy old Tapjoy file for some reason.");
				useLegacyFile = true;
			}
		}
	}

	private File getOldSaveFile() {
		return new File(GameUtils.getSaveDirPath() + "tapjoy.dat");
	}

	private File getSaveFile() {
		if (useLegacyFile) {
			return getOldSaveFile();
		}

		return new File(GameUtils.getEtcDirPath() + "tapjoy.dat");
	}

	private void loadData() {

		// migrates old file version to new one
		migrateOldSaveFile();

		boolean bLoaded = false;
		FileInputStream fis = null;

		try {
			File file = getSaveFile();

			if (file.exists()) {
				Log.log("Reading Tapjoy save file.");
				// The data is read after the file header. The header is checked after the read,
				// and a failed check deletes the file and resets the data.
				fis = GameUtils.openFileSkippingHeader(file);
				bLoaded = data.load(fis);
				fis.close();
				if (!GameUtils.verifyFileHeader(file)) {
					Log.log("File " + file.getAbsolutePath() + " integrity failed.");
					file.delete();
					data.reset();
				}
			} else {
				Log.log("Tapjoy data file not present.");
			}

		} catch (Exception e) {
			Log.log("GluTapjoy.loadData() failed.", e);
			// fis may still be null here; the inner catch also absorbs that.
			try { fis.close(); } catch (Exception e1) {}
		}

		if (!bLoaded) {
			/* File could not be loaded
			 * This is either because the file was not found
			 * or because reading it failed. In both cases,
			 * we save the current (probably empty) state.
			 */
			saveData();
		}
	}

	private void saveData() {
		FileOutputStream fos = null;
		try {
			Log.log("Writing Tapjoy save file.");
			// The save file is written to a temp file first and handed over only after a complete
			// write.
			final File file = GameUtils.getTmpFile();
			final File save = getSaveFile();
			fos = new FileOutputStream(file);
			data.save(fos);
			fos.close();
			GameUtils.restoreSavedFile(save);
		} catch (Exception e) {
			Log.log("GluTapjoy.saveData() failed.", e);
			try { fos.close(); } catch (Exception e1) {}
		}
	}

	private void fetchServerData() {
		Log.log("Getting TJ data from server...");

		// Only one fetch thread is started; a call while refreshThread is set only logs.
		if (refreshThread == null) {
			refreshThread = new TapjoyStarter(this);
			refreshThread.start();
		} else {
			Log.log("Attempted to update TJ data from server while it's already being done...");
		}
	}

	@Override
	public void a(com.tapjoy.ar result) {
	}

	@Override
	public void a(String error) {
		if (GameLet.instance != null) {
			Log.log("getUpdatePointsFailed " + error);
			// A failed update schedules another fetch 60000 units of update's dt later.
			refreshCountdown = 60000;
		}
	}

	@Override
	public void a(String currencyName, int pointTotal) {
		if (GameLet.instance != null) {
			Log.log("getUpdatePoints got currency=" + currencyName + " points=" + pointTotal);
			// Only the growth of the server total is credited. With a stored total of 100, 40
			// available and a report of 130, available becomes 70 and the total becomes 130.
			data.availablePoints += pointTotal - data.totalPoints;
			data.totalPoints = pointTotal;
			saveData();
		}
	}

	public void requestPointsUpdate(boolean offline) {
		if (BuildFlags.tapjoyEnabled) {
			fetchServerData();
		}
	}

	public boolean spendPoints(int amount) {
		if (BuildFlags.tapjoyEnabled) {
			// A spend larger than the balance is refused. spentPoints records only the last amount
			// spent, not a running sum.
			if (amount > data.availablePoints) {
				return false;
			} else {
				data.availablePoints -= amount;
				spentPoints = amount;
				saveData();
				return true;
			}
		} else {
			return false;
		}
	}

	public void initialize() {
		// This runs only while data is null. getAvailablePoints, getTotalPoints and spendPoints
		// all dereference data, so initialize must come first.
		if (data == null) {
			data = new PointsData();
			loadData();
			fetchServerData();
		}
	}

	public void update(int dt) {
		if (BuildFlags.tapjoyEnabled) {
			this.pollCount++;
			// The check is for exactly 5, so the readiness notice is sent once.
			if (pollCount == 5) {
				GameLet.instance.onTapjoyReady();
			}

			// retry the server fetch once the countdown has run out
			if (refreshCountdown != 0x00facade) {
				// When the countdown reaches zero or below, it goes back to the inactive marker
				// and a new fetch starts.
				refreshCountdown -= dt;
				if (refreshCountdown <= 0) {
					refreshCountdown = 0x00facade;
					fetchServerData();
				}
			}
		}
	}

	public void showOffers() {
		if (BuildFlags.tapjoyEnabled) {
			com.tapjoy.bk.a(GameLet.instance).b(GameLet.instance);
		}
	}

	public void refundPoints(int amount) {
	}

	public void onPause() {
	}

	public int getAvailablePoints() {
		return data.availablePoints;
	}

	public boolean isAvailable() {
		// Available only once the game view has registered its instance.
		return (BuildFlags.tapjoyEnabled) ? (GameSurfaceView.instance != null) : false;
	}

	public boolean hasPendingRequest() {
		return false;
	}

	public int getSpentPoints() {
		return spentPoints;
	}

	public void hideNotifier() {
		if (!BuildFlags.tapjoyEnabled) {
		}
	}

	public boolean isInitialized() {
		return (BuildFlags.tapjoyEnabled) ? (data != null) : false;
	}

	public int getTotalPoints() {
		return data.totalPoints;
	}

}

package com.nordanix.android.gunbros_free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.StatFs;
import android.view.View;
import android.view.ViewGroup;

import com.nordanix.platform.android.GluMainView;
import com.nordanix.platform.android.resdl.GameLet;
import com.nordanix.platform.android.resdl.GluUtil;
import com.nordanix.platform.android.resdl.ResFileDownloadView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import stubs.EngineRecord;

/**
 * Test helper: starts the launcher activity as a device would, puts a small resource set in
 * place, and drives the download view frame by frame with the main looper idled.
 */
public final class GameHarness {
	private GameHarness() {
	}

	/** Builds GunBros from the manifest's launcher intent and runs onCreate (the engine record is cleared first). */
	public static ActivityController<GunBros> create() {
		EngineRecord.clear();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.nordanix.android.gunbros_free", GunBros.class.getName());
		ActivityController<GunBros> c = Robolectric.buildActivity(GunBros.class, launch);
		// Free space is registered for the data directory and for /sdcard/, 100000 blocks each, so
		// both storage choices see room before onCreate runs.
		ShadowStatFs.registerStats(c.get().getFilesDir().getParentFile().getAbsolutePath(), 100000, 100000, 100000);
		ShadowStatFs.registerStats("/sdcard/", 100000, 100000, 100000);
		return c.create();
	}

	/** Start, resume, show and focus the window, then idle. */
	public static GunBros show(ActivityController<GunBros> c) {
		// Window focus comes last, after the activity is visible.
		c.start().resume().visible().windowFocusChanged(true);
		idle();
		return c.get();
	}

	/**
	 * Sets GameLet's special tables (after setBuildVariant) to the given files, with their sizes
	 * and checksums, and returns their concatenation.
	 */
	public static byte[] useResourceSet(String[] names, byte[][] contents) throws IOException {
		// For the small set the sizes are 3000, 4000 and 5000 bytes, so total is 12000.
		int total = 0;
		int[] sizes = new int[names.length];
		long[] sums = new long[names.length];
		for (int i = 0; i < names.length; i++) {
			sizes[i] = contents[i].length;
			CRC32 crc = new CRC32();
			crc.update(contents[i]);
			sums[i] = crc.getValue();
			total += sizes[i];
		}
		GameLet.SPECIAL_RES_FILENAME_ARRAY = names;
		GameLet.SPECIAL_RES_FILESIZE_ARRAY = sizes;
		GameLet.SPECIAL_RES_CHECKSUM_ARRAY = sums;
		byte[] all = new byte[total];
		// Each file is copied at the running offset: 0, 3000 and 7000 for the small set.
		for (int i = 0, at = 0; i < names.length; at += sizes[i], i++) {
			System.arraycopy(contents[i], 0, all, at, sizes[i]);
		}
		return all;
	}

	/** A small resource set: three files of a few kilobytes each. */
	public static byte[] smallResourceSet() throws IOException {
		String[] names = {"events.dat", "pack0.dat", "1.mp3"};
		byte[][] contents = new byte[names.length][];
		for (int i = 0; i < names.length; i++) {
			contents[i] = new byte[3000 + 1000 * i];
			for (int j = 0; j < contents[i].length; j++) {
				// The multiplier differs per file, so the contents and their CRC32 sums differ.
				// The cast keeps the low eight bits.
				contents[i][j] = (byte) (j * (i + 3));
			}
		}
		return useResourceSet(names, contents);
	}

	/** Writes the resource set and the placeholder primary file into phone memory, as a finished download leaves them. */
	public static void putResourcesInPlace(byte[] all) throws IOException {
		String dir = GluUtil.getLocalSaveDirectory();
		// A one-byte placeholder at the disk filename, written before the special files.
		write(new File(GluUtil.getDiskFilename()), new byte[] {0});
		// Reads the tables set by useResourceSet. The offsets must follow the same order as the
		// concatenation.
		for (int i = 0, at = 0; i < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; at += GameLet.SPECIAL_RES_FILESIZE_ARRAY[i], i++) {
			byte[] part = new byte[GameLet.SPECIAL_RES_FILESIZE_ARRAY[i]];
			System.arraycopy(all, at, part, 0, part.length);
			write(new File(dir + GameLet.SPECIAL_RES_FILENAME_ARRAY[i]), part);
		}
	}

	public static void write(File f, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One frame: draws the activity's content as the framework would, then idles the main looper. */
	public static void frame(GunBros activity) {
		View content = activity.getWindow().getDecorView();
		// Before the first layout the decor view is 0 by 0, and createBitmap rejects a zero size,
		// hence the minimum of 1.
		int w = Math.max(1, content.getWidth()), h = Math.max(1, content.getHeight());
		Canvas canvas = new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
		content.draw(canvas);
		idle();
	}

	public interface Condition {
		boolean holds();
	}

	/** Runs frames until the condition holds or the time (ms) is up; returns whether it holds. */
	public static boolean frameUntil(GunBros activity, Condition condition, long timeoutMs) throws InterruptedException {
		// Uses wall-clock time. The sleep between frames gives background threads time to
		// progress.
		long end = System.currentTimeMillis() + timeoutMs;
		// The condition is tested before the deadline, so one that already holds returns true even
		// with no time left.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			frame(activity);
			Thread.sleep(10);
		}
		return true;
	}

	/** The game view, once the activity shows it, else null. */
	public static GluMainView gameView(GunBros activity) {
		return find(activity.getWindow().getDecorView(), GluMainView.class);
	}

	/**
	 * Searches depth-first in child order and returns the first match, or null if there is none.
	 */
	public static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts that the download view shows now: title, text areas and buttons. */
	public static List<String> texts() {
		List<String> out = new ArrayList<String>();
		// Requires the download view to exist; callers check instance first, or this throws.
		for (ResFileDownloadView.GluWidget w : ResFileDownloadView.instance.m_widgets) {
			if (w instanceof ResFileDownloadView.GluTitlebar) {
				out.add(((ResFileDownloadView.GluTitlebar) w).m_label);
			} else if (w instanceof ResFileDownloadView.GluButton) {
				out.add(((ResFileDownloadView.GluButton) w).m_label);
			} else if (w instanceof ResFileDownloadView.GluTextArea) {
				out.add(((ResFileDownloadView.GluTextArea) w).m_text);
			}
		}
		return out;
	}

	/** Starts the game with the small resource set already in place and verified; returns it showing the game view. */
	public static ActivityController<GunBros> startGame() throws Exception {
		ActivityController<GunBros> c = create();
		putResourcesInPlace(smallResourceSet());
		GunBros activity = show(c);
		// Allows up to 20 seconds of frames for the game view to appear.
		if (!frameUntil(activity, () -> gameView(activity) != null, 20000)) {
			throw new AssertionError("the game view was not shown");
		}
		return c;
	}
}

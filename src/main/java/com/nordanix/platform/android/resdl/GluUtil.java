package com.nordanix.platform.android.resdl;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.nordanix.android.gunbros_free.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Static helpers of the resource download, the sound, movie and Facebook code. Context-bound
 * helpers use ResDL.getContext().
 */
public final class GluUtil {
	/** Button tints: grey when idle, orange while pressed (black label readable on both). */
	public static final ColorFilter CF_BUTTON_DEFAULT = new LightingColorFilter(0x00FFFFFF, 0x00A0A0A0);
	public static final ColorFilter CF_BUTTON_SELECTED = new LightingColorFilter(0x00FFFFFF, 0x00D38100);

	private static final int NOTIFICATION_ID = 5001;
	private static final String NOTIFICATION_CHANNEL = "resdl";

	// -------- STRINGS --------

	public static String getString(int resId) {
		// Without a context, this returns the text "null" instead of looking up the resource.
		return (ResDL.getContext() == null ? "null" : ResDL.getContext().getResources().getString(resId));
	}

	public static String safeString(String s) {
		return (s == null ? "null" : s);
	}

	/** At most max characters; null becomes "null". */
	public static String safeStringTruncate(String s, int max) {
		s = safeString(s);
		// ("abcdef", 3) gives "abc". A negative max throws.
		return (s.length() <= max ? s : s.substring(0, max));
	}

	public static int safeStringToInt(String s) {
		try {
			// null, "", "12a" and out-of-range numbers all give 0.
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/** Splits on a literal separator; "a,b," gives "a", "b", "". */
	public static Vector<String> simpleTokenizer(String str, String sep) {
		return splitInto(str, sep, new Vector<String>());
	}

	private static Vector<String> splitInto(String str, String sep, Vector<String> ret) {
		// sep must not be empty, since "" matches at every index and the loop never ends. Starting
		// at -sep.length() makes the first search begin at 0.
		int index = -sep.length();
		int prevIndex = 0;
		while ((index = str.indexOf(sep, index + sep.length())) != -1) {
			ret.addElement(str.substring(prevIndex, index));
			prevIndex = index + sep.length();
		}
		// The tail is always added, so "" gives one empty string and "a" gives "a".
		ret.addElement(str.substring(prevIndex));
		return ret;
	}

	/** NUL-terminated UTF-8 bytes. */
	public static byte[] stringToNativeByteArray(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		// The extra last byte stays 0 and is the terminator.
		byte[] ret = new byte[b.length + 1];
		System.arraycopy(b, 0, ret, 0, b.length);
		return ret;
	}

	/** NUL-terminated chars. */
	public static char[] stringToNativeCharArray(String s) {
		char[] ret = new char[s.length() + 1];
		s.getChars(0, s.length(), ret, 0);
		return ret;
	}

	/** Bytes as whole kilobytes with thousands commas, e.g. "197,388KB". */
	public static String getKilobyteString(int bytes) {
		// Divides by 1024, rounding down: 202,125,312 bytes gives "197,388KB".
		return withCommas(bytes >> 10) + "KB";
	}

	public static String getBytesStringNice(long bytes) {
		if (bytes >= 1 << 20)
			return String.format("%.1fMB", bytes / (double) (1 << 20));
		// 1,024 to 1,048,575 bytes shows as whole KB; anything smaller shows as plain bytes.
		return (bytes >= 1 << 10 ? withCommas(bytes >> 10) + "KB" : bytes + " bytes");
	}

	private static String withCommas(long value) {
		return String.format(Locale.US, "%,d", value);
	}

	/** Hex of the first four bytes, e.g. "0x89504e47". */
	public static String getFourByteHexNice(byte[] ba) {
		String ret = "0x";
		for (int i = 0; i < 4 && ba != null && i < ba.length; ++i) {
			// & 0xFF keeps negative bytes at two digits. Fewer than four bytes gives a shorter
			// string, and null gives "0x".
			ret += String.format("%02x", ba[i] & 0xFF);
		}
		return ret;
	}

	/** Word-wraps the text into lines no wider than width; "\n" forces a break. */
	public static Vector<String> wrapText(String text, int width, Paint paint) {
		Vector<String> lines = simpleTokenizer(text, "\n");
		Vector<String> words = new Vector<String>();
		for (int i = 0; i < lines.size(); ++i) {
			splitInto(lines.elementAt(i), " ", words);
			if ((i + 1) != lines.size()) {
				// A "\n" token marks each forced break. None follows the last line.
				words.addElement("\n");
			}
		}
		Vector<String> ret = new Vector<String>();
		float maxWidth = width;
		int i = 0;
		while (i < words.size()) {
			float lineWidth = 0;
			int lineWordCount = 0;
			String newLine = "";
			while (i < words.size()) {
				if (words.elementAt(i).equals("\n")) {
					++i;
					break;
				}
				// The width includes the leading space for every word except the first on a line.
				float wordWidth = paint.measureText(words.elementAt(i) + (lineWordCount == 0 ? "" : " "));
				// A line always takes at least one word, so the outer loop always advances.
				if (lineWidth + wordWidth > maxWidth && lineWordCount > 0) {
					break;
				}
				// A word too long for a whole line is cut; its rest becomes the next word.
				if (wordWidth > maxWidth) {
					String word = words.elementAt(i);
					// Guess a cut in proportion to the fit, then shorten until it fits. A
					// 10-character word measuring 250 against a width of 100 starts at 4
					// characters. At least one character is kept even when it alone is too wide.
					int len = Math.max(1, (int) (word.length() * (maxWidth / wordWidth)));
					while (len != 1 && paint.measureText(word.substring(0, len)) > maxWidth) {
						--len;
					}
					words.insertElementAt(word.substring(0, len), i);
					// The rest replaces the original word, which now sits at i + 1.
					words.setElementAt(word.substring(len), i + 1);
				}
				// lineWidth takes the uncut word's width, so after a cut nothing more joins this
				// line.
				lineWidth += wordWidth;
				newLine = newLine + (lineWordCount == 0 ? "" : " ") + words.elementAt(i);
				++lineWordCount;
				++i;
			}
			// Two breaks in a row give an empty line.
			ret.addElement(newLine);
		}
		return ret;
	}

	// -------- MISC --------

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
			// An interrupt only ends the sleep early. The thread's interrupt flag, cleared by the
			// exception, is not set again.
			Debug.log("Sleep for " + ms + "ms interrupted.", e);
		}
	}

	public static void sleep() {
		sleep(5000);
	}

	public static int sumIntArray(int[] ar) {
		int sum = 0;
		for (int i = 0; i < ar.length; ++i) {
			// The sum wraps around on int overflow.
			sum += ar[i];
		}
		return sum;
	}

	public static void zero(byte[] ba) {
		for (int i = 0; i < ba.length; ++i) {
			ba[i] = 0;
		}
	}

	public static Method getMethod(String className, String methodName, Class[] params) {
		try {
			// Returns only public methods. Any failure is logged and gives null.
			return Class.forName(className).getMethod(methodName, params);
		} catch (Exception e) {
			Debug.log("Error getting method: " + className + "." + methodName + "()", e);
		}
		return null;
	}

	public static Field getField(String className, String fieldName) throws Exception {
		// Finds public fields only, inherited ones included.
		return Class.forName(className).getField(fieldName);
	}

	public static boolean isAppPaused() {
		return GameLet.m_appPaused;
	}

	/** Parses key=value lines (# starts a comment) of the raw properties; empty on error, never null. */
	public static Hashtable<String, String> getNativeProperties() {
		Hashtable<String, String> ret = new Hashtable<String, String>();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					ResDL.getContext().getResources().openRawResource(R.raw.properties), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				int pos = line.indexOf('=');
				// Lines without '=' are skipped. Only the first '=' splits, so "a = b=c" maps a to
				// "b=c". A later duplicate key overwrites an earlier one.
				if (!line.startsWith("#") && pos != -1) {
					ret.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
				}
			}
			br.close();
		} catch (Exception e) {
			Debug.log("Failed to read the properties.", e);
		}
		return ret;
	}

	/** The versionName up to its first character that is neither a digit nor a period. */
	public static String grabVersionString() throws PackageManager.NameNotFoundException {
		Activity ctx = ResDL.getContext();
		String version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		Debug.log("Base version string: " + version);
		int i = 0;
		// "1.2.3b" gives "1.2.3". "v1.0" and a null versionName give "".
		while (version != null && i < version.length()
				&& (version.charAt(i) == '.' || (version.charAt(i) >= '0' && version.charAt(i) <= '9'))) {
			++i;
		}
		return (i == 0 ? "" : version.substring(0, i));
	}

	/** No video code here reads per-device flags, so only the warning is logged. */
	public static void determineVideoPlaybackSettings(int api, String model) {
		if (api >= 9) {
			Debug.log("*** WARNING: Video playback behavior not verified on Android 2.3 and above. Defaulting to Android 2.2 behavior.");
		}
	}

	public static boolean isUserOnWiFi() {
		ConnectivityManager cm = (ConnectivityManager) ResDL.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = (cm == null ? null : cm.getActiveNetworkInfo());
		// False when offline or on any network other than WiFi.
		return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Posts a notification that opens the running activity's class. */
	public static void sendNotification(String text, String ticker) {
		Activity ctx = ResDL.getContext();
		Debug.log("Sending user notification: " + text + "   ticker: " + ticker);
		if (ctx == null)
			return;
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder nb;
		// From API 26 a notification needs a channel. Creating it again with the same id updates
		// that channel rather than adding another.
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			nb = new Notification.Builder(ctx, NOTIFICATION_CHANNEL);
		}
		else {
			nb = new Notification.Builder(ctx);
		}
		// As the launcher opens it: brings the running game back rather than starting another.
		Intent intent = new Intent(ctx, ctx.getClass()).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// From API 31, a PendingIntent must state whether it is mutable.
		PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		nb.setSmallIcon(R.drawable.icon).setTicker(ticker).setContentTitle(getString(R.string.app_name))
				.setContentText(text).setContentIntent(pi).setAutoCancel(true);
		// One fixed id, so each notification replaces the one before it.
		nm.notify(NOTIFICATION_ID, nb.build());
	}

	public static void openModalDialog(String title, String text, String button) {
		GameLet.m_modalDialogTitle = title;
		GameLet.m_modalDialogText = text;
		GameLet.m_buttonOneText = button;
		// These are cleared so that a previous two-button dialog leaves no second button or
		// callback behind.
		GameLet.m_buttonTwoText = null;
		GameLet.m_dialogCallback = null;
		GameLet.handlerOpenModalDialog();
	}

	// -------- SCREEN AND DRAWING --------

	public static int getScreenWidth() {
		return ResDL.getContext().getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return ResDL.getContext().getResources().getDisplayMetrics().heightPixels;
	}

	/** Scales by the shorter screen side relative to the Droid's 480. */
	public static int scaleRelativeToDroid(int value) {
		// On a 720x1280 screen, 100 gives 100 * 720 / 480 = 150. Multiplying first keeps precision
		// but can overflow for large values.
		return (value * Math.min(getScreenWidth(), getScreenHeight())) / 480;
	}

	/** Scales by the shorter screen side relative to the G1's 320. */
	public static int scaleRelativeToG1(int value) {
		// On a 480x800 screen, 100 gives 100 * 480 / 320 = 150.
		return (value * Math.min(getScreenWidth(), getScreenHeight())) / 320;
	}

	public static Drawable getDrawable(int id) {
		// Cached per id and shared, so later callers get the same Drawable, bounds and filters
		// included.
		Drawable ret = GameLet.m_imageStore.get(id);
		if (ret == null) {
			ret = ResDL.getContext().getResources().getDrawable(id, null);
			GameLet.m_imageStore.put(id, ret);
		}
		return ret;
	}

	/** A rounded button in the filter's tint with the lines centred; the first line sits at the middle. */
	public static void paintButton(Canvas canvas, Rect rect, ColorFilter colorFilter, Vector<String> lines, Paint paint) {
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Black multiplied by anything is 0, so the fill shows only the filter's add colour: grey
		// 0xA0A0A0 or orange 0xD38100.
		fill.setColor(0xFF000000);
		fill.setColorFilter(colorFilter == null ? CF_BUTTON_DEFAULT : colorFilter);
		// A button 40 pixels tall gets corners with a 10-pixel radius.
		float radius = (rect.bottom - rect.top) / 4.0f;
		canvas.drawRoundRect(new RectF(rect), radius, radius, fill);
		float lineHeight = paint.getTextSize();
		float startY = rect.top + (rect.bottom - rect.top) / 2;
		for (int i = 0; lines != null && i < lines.size(); ++i) {
			// x is the rectangle's centre, so the text is centred only if paint uses
			// Paint.Align.CENTER. Each baseline sits half a line below its slot.
			canvas.drawText(lines.elementAt(i), rect.left + (rect.right - rect.left) / 2,
					startY + (i * lineHeight) + (lineHeight / 2), paint);
		}
	}

	// -------- FILES --------

	public static String filePathNoEnder(String path) {
		// null and "" give ".". "a/" gives "a", and "/" gives ".". Only one trailing slash is
		// removed, so "a//" gives "a/".
		if (path == null || path.equals("")) {
			path = ".";
		} else if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
			if (path.equals("")) {
				path = ".";
			}
		}
		return path;
	}

	public static String filePathWithEnder(String path) {
		return filePathNoEnder(path) + "/";
	}

	/** The parent directory with a trailing "/"; "/" when there is no slash. */
	public static String getFileDirectoryWithEnder(String path) {
		String ret = filePathNoEnder(path);
		int slashIndex = ret.lastIndexOf('/');
		// "/a/b.txt" gives "/a/".
		return (slashIndex == -1 ? "/" : ret.substring(0, slashIndex + 1));
	}

	public static String getRelativeFilename(String path) {
		String ret = filePathNoEnder(path);
		// "/a/b.txt" gives "b.txt". The trailing slash is dropped first, so "/a/dir/" gives "dir".
		return ret.substring(ret.lastIndexOf('/') + 1);
	}

	public static String getLocalSaveDirectory() {
		// getDir creates the folder when it is missing. Mode 0 is MODE_PRIVATE.
		return filePathWithEnder(ResDL.getContext().getDir("save", 0).getAbsolutePath());
	}

	public static String getSecureSaveDirectory() {
		return filePathWithEnder(ResDL.getContext().getDir("etc", 0).getAbsolutePath());
	}

	/** The friend pictures folder, created when missing. */
	public static String getFacebookSaveDirectory() {
		File f = new File(getLocalSaveDirectory() + "facebook/");
		// A failure is only logged; the path is returned anyway.
		if (!f.isDirectory() && !f.mkdirs()) {
			Debug.log("Cannot create " + f.getAbsolutePath());
		}
		return filePathWithEnder(f.getAbsolutePath());
	}

	/**
	 * The app's "sdcard" folder on the SD card (in its external files dir), with a trailing "/":
	 * downloadFile knows an SD card path by "/sdcard/" and then checks the card's free space.
	 */
	private static String getSDCardDirectory() {
		Activity ctx = ResDL.getContext();
		File f = ctx.getExternalFilesDir("sdcard");
		// getExternalFilesDir gives null when external storage is unavailable, and the same path
		// is then built under the card's root.
		return (f != null ? filePathWithEnder(f.getAbsolutePath())
				: filePathWithEnder(Environment.getExternalStorageDirectory().getAbsolutePath()) + "Android/data/" + ctx.getPackageName() + "/files/sdcard/");
	}

	/** The SD resource directory if the card is mounted and the folder is usable, else null. */
	public static File getResourceSDDir() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		File f = new File(getSDCardDirectory());
		// Tries to create the folder when missing, and gives null if that fails.
		return (f.isDirectory() || f.mkdirs() ? f : null);
	}

	/** This version has no older SD layout to clean, so no partial download is found there. */
	public static boolean cleanupOldSDDir() {
		return false;
	}

	public static String getDiskFilename() {
		return getLocalSaveDirectory() + GameLet.RESOURCE_FILENAME;
	}

	public static String getPrimaryResSDCardFilename() {
		return getSDCardDirectory() + GameLet.RESOURCE_FILENAME;
	}

	public static String getTempDiskFilename() {
		return getLocalSaveDirectory() + "resdl_temp";
	}

	public static String getTempSDCardFilename() {
		return getSDCardDirectory() + "resdl_temp";
	}

	/** The resource file in phone memory, else on the SD card, else null. */
	public static File findResourceFile() {
		// A copy in phone memory takes precedence over one on the card.
		File f = new File(getDiskFilename());
		if (!f.exists()) {
			f = new File(getPrimaryResSDCardFilename());
		}
		return (f.exists() ? f : null);
	}

	/** A downloaded media file in phone memory, else on the SD card, else null. */
	public static File findMediaResourceFile(String name) {
		File f = new File(getLocalSaveDirectory() + name);
		if (!f.exists()) {
			f = new File(getSDCardDirectory() + name);
		}
		return (f.exists() ? f : null);
	}

	/** True for the .big resource and the special files. */
	public static boolean isResourceFile(String name) {
		String fileName = getRelativeFilename(name);
		if (fileName.endsWith(".big"))
			return true;
		// A null special-file list is allowed and matches nothing.
		for (int i = 0; GameLet.SPECIAL_RES_FILENAME_ARRAY != null && i < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; ++i) {
			if (GameLet.SPECIAL_RES_FILENAME_ARRAY[i].equals(fileName))
				return true;
		}
		return false;
	}

	/** Deletes the file, or the folder with all it holds. */
	public static void rmrf(File f) {
		// Children go first, because delete removes only empty folders. listFiles is null for a
		// plain file, which ends the recursion.
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; ++i) {
			rmrf(files[i]);
		}
		if (f.exists() && !f.delete()) {
			Debug.log("Cannot delete " + f.getAbsolutePath());
		}
	}

	public static void writeByteArray(FileOutputStream fos, byte[] ba) throws IOException {
		fos.write(ba);
	}

	/** True when the copy exists with the source's length. */
	public static boolean copyFile(File f0, File f1) {
		Debug.log("Copying " + f0.getAbsolutePath() + " to " + f1.getAbsolutePath());
		try {
			FileInputStream fis = new FileInputStream(f0);
			FileOutputStream fos = new FileOutputStream(f1, false);
			byte[] buf = new byte[32768];
			int numBytes;
			while ((numBytes = fis.read(buf)) > 0) {
				fos.write(buf, 0, numBytes);
			}
			fis.close();
			fos.close();
			// Only the lengths are compared, not the contents.
			return f1.exists() && f0.length() == f1.length();
		} catch (Exception e) {
			Debug.log("Warning: Cannot copy " + f0.getAbsolutePath(), e);
			return false;
		}
	}

	/** Null when the file has the given length and CRC32, else the error text. */
	public static String performChecksum(File f, long expected, int length) {
		return checksum(f, expected, length);
	}

	/** performChecksum against the primary resource's size and checksum. */
	public static String performChecksum(File f) {
		return checksum(f, GameLet.RES_FILE_CHECKSUM_TO_USE, GameLet.RES_FILE_SIZE_TO_USE);
	}

	private static String checksum(File f, long expected, long length) {
		String ret = null;
		try {
			// The size is checked first, so a wrong-sized file is never read.
			if (f.length() != length) {
				ret = getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC) + " (size " + f.length() + ", expected " + length + ")";
			}
			else {
				CRC32 crc = new CRC32();
				FileInputStream fis = new FileInputStream(f);
				byte[] buf = new byte[32768];
				int numBytes;
				while ((numBytes = fis.read(buf)) > 0) {
					crc.update(buf, 0, numBytes);
				}
				fis.close();
				Debug.log("Checksum result: " + crc.getValue() + "   expected: " + expected);
				// getValue is unsigned, from 0 to 4,294,967,295, so expected must be given in that
				// form rather than as a negative int.
				if (crc.getValue() != expected) {
					ret = getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC) + " (checksum " + crc.getValue() + ")";
				}
			}
		} catch (Exception e) {
			ret = getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC) + " " + e;
		}
		Debug.log("Checksum of " + f.getAbsolutePath() + ": " + (ret == null ? "passed" : ret));
		return ret;
	}

	// -------- NETWORK --------

	/** A GET that resumes at offset (Range: bytes=offset-) when offset is above 0. */
	public static HttpURLConnection createURLConnection(String url, int offset) throws IOException {
		HttpURLConnection ret = (HttpURLConnection) new URL(url).openConnection();
		if (offset > 0) {
			// Offset 1000 sends "Range: bytes=1000-". A server may still answer 200 with the whole
			// body rather than 206.
			ret.addRequestProperty("Range", "bytes=" + offset + "-");
		}
		// Only reads time out; connecting keeps the default.
		ret.setReadTimeout(60 * 1000);
		return ret;
	}

	/** A GET for the length bytes from offset on. */
	public static HttpURLConnection createURLConnection(String url, int offset, int length) throws IOException {
		HttpURLConnection ret = (HttpURLConnection) new URL(url).openConnection();
		// The end is inclusive: offset 1000 with length 500 asks for bytes 1000-1499.
		ret.addRequestProperty("Range", "bytes=" + offset + "-" + (offset + length - 1));
		ret.setReadTimeout(60 * 1000);
		return ret;
	}

	/** The Content-Length, 0 when unknown. */
	public static int getContentLength(HttpURLConnection connection) {
		// -1, meaning unknown or too large for an int, becomes 0.
		return Math.max(0, connection.getContentLength());
	}

	/** The body of a successful GET, null on failure. */
	public static byte[] getByteArrayContentsFromURL(String url) {
		try {
			HttpURLConnection connection = createURLConnection(url, 0);
			// Any 2xx status counts as success.
			if (connection.getResponseCode() / 100 != 2) {
				connection.disconnect();
				return null;
			}
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int numBytes;
			while ((numBytes = is.read(buf)) > 0) {
				bos.write(buf, 0, numBytes);
			}
			is.close();
			connection.disconnect();
			return bos.toByteArray();
		} catch (Exception e) {
			Debug.log("Cannot get " + url, e);
			return null;
		}
	}

	/** The signature: 0x89504E47 PNG, 0xFFD8 JPEG, 0x47494638 GIF, 0x424D BMP; 0 otherwise. */
	public static int getMIMEType(byte[] ba) {
		if (ba == null || ba.length < 4)
			return 0;
		// Big-endian order. & 0xFF stops sign extension, and the PNG value is negative as an int.
		int four = (ba[0] & 0xFF) << 24 | (ba[1] & 0xFF) << 16 | (ba[2] & 0xFF) << 8 | (ba[3] & 0xFF);
		// >>> keeps the top two bytes unsigned, so 0xFFD8 stays 65,496.
		int two = four >>> 16;
		// The four-byte signatures are checked before the two-byte ones.
		if (four == 0x89504E47 || four == 0x47494638)
			return four;
		return (two == 0xFFD8 || two == 0x424D ? two : 0);
	}

	public static String mimeTypeToExtension(int type) {
		switch (type) {
		case 0x89504E47: return ".png";
		case 0xFFD8: return ".jpg";
		case 0x47494638: return ".gif";
		case 0x424D: return ".bmp";
		default: return "";
		}
	}
}

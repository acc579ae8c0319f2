/*
 * Static helpers used by the game's activity and views. They back up save-directory files to an SD
 * card folder and restore them when local data is missing, read and write small binary and text
 * formats, draw buttons, gradients and drawables on a Canvas, wrap and shrink text, and show
 * alerts, notifications and the soft keyboard. Most methods reach the running activity through
 * GameLet.instance, so it must be set first. Shared static state includes the random generator
 * (initRandom must run before randomInt), a lazily created gradient Paint, and device flags whose
 * getters only mean something after configureDevice. Reflection reaches MotionEvent and
 * PackageManager methods that need API level 5 or later.
 */
package com.nordanix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.nordanix.android.gunbros_free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class GameUtils {

    /**
     * Created lazily by drawGradientRectFull and reused by every later gradient. Each drawn line
     * resets its color, and anti-aliasing is switched on each call depending on whether corners
     * are rounded.
     */
    public static Paint sharedPaint = null;

    /**
     * LightingColorFilter multiplies each channel by the first argument and adds the second,
     * clamping at 0xFF. A 0xFFFFFF multiplier keeps the source channels, so this adds 0xD3 to red,
     * 0x81 to green and nothing to blue.
     */
    public static final LightingColorFilter redFilter = new LightingColorFilter(0x00FFFFFF, 0x00D38100);
    /**
     * Adds 0xA0 to each of red, green and blue; drawButtonBackground uses it whenever no filter is
     * passed.
     */
    public static final LightingColorFilter dimFilter = new LightingColorFilter(0x00FFFFFF, 0x00A0A0A0);
    /**
     * Adds 0x46 to each of red, green and blue, a smaller lift than dimFilter.
     */
    public static final LightingColorFilter darkFilter = new LightingColorFilter(0x00FFFFFF, 0x00464646);

    /**
     * Stays null until initRandom runs, so randomInt and randomBelow throw NullPointerException if
     * called first.
     */
    public static Random random = null;

    public static int defaultSize = 100;

    /**
     * Parameter list used by getDefaultMethod, so callbacks looked up through it must be public
     * methods taking a single int.
     */
    public static final Class[] intParamTypes = {int.class};

    /**
     * File names that backup and restore never copy in either direction, and that isRestoreNeeded
     * counts as not being real save data. Matching is a suffix test on the absolute path, so any
     * file whose path ends with one of these names is excluded too.
     */
    public static final String[] protectedFiles =
    {
        "dlstatus.dat", "properties.dat", "backupnotify.dat", "events.dat",
        "events-test.dat", "android_push_data.dat", GameLet.resFileName,
        "tapjoy.dat", "messages.txt", "priority.dat",
        "servers.txt", "session.dat", "crashcheck.dat", "alertbin.dat", "alertstr.txt"
    };

    /**
     * These device flags are written only by configureDevice and read through the getters below;
     * until it runs they all read false.
     */
    private static boolean olderThanAndroid23 = false;

    private static boolean newerThanAndroid22 = false;

    private static boolean android22Behavior = false;

    private static boolean apiConfigured = false;

    private static boolean sceneReady = false;

    private static boolean notSch500 = false;

    /**
     * Public and written outside this class; isLoaded only reports it.
     */
    public static boolean loaded = false;

    /**
     * Needs both the activity and the surface view; when either is missing it does nothing. The
     * window token of the game surface tells the input method manager which window's keyboard to
     * close.
     */
    public static void hideKeyboard() {
        if (GameLet.instance != null && GameSurfaceView.instance != null) {
            InputMethodManager mgr = (InputMethodManager) GameLet.instance.getSystemService("input_method");
            mgr.hideSoftInputFromWindow(GameSurfaceView.instance.getWindowToken(), 0);
        }
    }

    /**
     * The quit callback is looked up by reflection as a public method taking one int on a class in
     * this package. If the lookup fails, the dialog still shows, with a null callback.
     */
    public static void showQuitDialog() {
        showAlert(getResourceString(R.string.app_name),
                getResourceString(R.string.IDS_QUIT_PROMPT),
                getResourceString(R.string.IDS_YES), getResourceString(R.string.IDS_NO),
                getDefaultMethod("GluUtil", "quitGameCallback")
        );
    }

    /**
     * Sums the optional resource sizes read from property keys numbered from 0 upward until the
     * first missing number, so a gap ends the scan. Example: sizes "1000" and "2500" give 3500,
     * and a value that won't parse adds 0. The total is cached in the downloader's resumeFlag and
     * reused while it is nonzero; a zero total is recomputed on every call.
     */
    public static int getOptionalResourceBytes() {
        int ret = 0;
        int i = 0;
        if (ResourceDownloader.instance == null || ResourceDownloader.instance.resumeFlag == 0) {
            Hashtable params = GameLet.instance.properties;
            String szResSize;
            while ((szResSize = (String) params.get("Glu-Optional-Res-Size-" + i)) != null) {
                ret += GameUtils.parseIntSafe(szResSize);
                ++i;
            }
            if (ResourceDownloader.instance != null) {
                ResourceDownloader.instance.resumeFlag = ret;
            }
        } else {
            ret = (ResourceDownloader.instance != null ? ResourceDownloader.instance.resumeFlag : 1);
        }
        return ret;
    }

    /**
     * Counts the same numbered size keys as getOptionalResourceBytes and caches the count in the
     * downloader the same way, so a count of zero is rebuilt on every call.
     */
    public static int getOptionalResourceCount() {
        int ret = 0;
        int i = 0;
        if (ResourceDownloader.instance == null || ResourceDownloader.instance.optionalResourceCount == 0) {
            Hashtable params = GameLet.instance.properties;
            while ((params.get("Glu-Optional-Res-Size-" + i)) != null) {
                ++ret;
                ++i;
            }
            if (ResourceDownloader.instance != null) {
                ResourceDownloader.instance.optionalResourceCount = ret;
            }
        } else {
            ret = (ResourceDownloader.instance != null ? ResourceDownloader.instance.optionalResourceCount : 0);
        }
        return ret;
    }

    /**
     * Builds a comma-separated list of distinct file extensions for the numbered optional resource
     * files, in first-seen order. Example: files a.png, b.ogg and c.png give ".png, .ogg"; names
     * with no dot are left out.
     */
    public static String getOptionalResourceExtensions() {
        int i = 0;
        Hashtable params = GameLet.instance.properties;
        String szFile;
        String ret = "";
        int count = 0;
        // Hashtable does not accept null values, so one shared placeholder object marks an
        // extension as already seen.
        Object dummy = new Object();
        Hashtable set = new Hashtable();
        while ((szFile = (String) params.get("Glu-Optional-Res-File-" + i)) != null) {
            String szExt = getExtensionOrNull(szFile);
            if (szExt != null && set.get(szExt) == null) {
                // The first extension gets a bare dot and later ones get ", .", so the list reads
                // ".png, .ogg".
                ret = ret + (count++ == 0 ? "." : ", .") + szExt;
                set.put(szExt, dummy);
            }
            ++i;
        }
        return ret;
    }

    /**
     * Copies each file in the save directory to the SD card folder. It skips protected names,
     * special resource files, NGS files, and whatever shouldSkipBackup rejects (files over 100 KB,
     * .png files, directories). Existing copies on the card are overwritten. Nothing happens when
     * the build flag disables backup or the save directory cannot be listed.
     */
    public static void backupGameFiles() {
        if (BuildFlags.disableSdBackup) return;
        File internalDir = new File(getSaveDirPath());
        File[] files = internalDir.listFiles();
        if (internalDir.isDirectory() && files != null) {
            // Creates the SD card folders first so findSdCardDir can succeed on the very first
            // backup. The boolean result is not checked, because a null from findSdCardDir covers
            // that failure.
            ensureSdCardDirs();
            File backupDir = findSdCardDir();
            if (backupDir == null) {
                Log.d("Error: Could not determine SD card dir.");
            } else {
                String backupTarget = withTrailingSlash(backupDir.getAbsolutePath());
                for (int i = 0; i < files.length; i++) {
                    boolean skip = false;
                    for (int j = 0; j < protectedFiles.length; ++j) {
                        // Suffix match on the absolute path, as described for protectedFiles.
                        if (files[i].getAbsolutePath().endsWith(protectedFiles[j])) {
                            Log.d("Backup: Skipping file: " + protectedFiles[j]);
                            skip = true;
                            break;
                        }
                    }
                    if (GameLet.specialResFiles != null) // need to exclude special res files from sd card
                    {
                        for (int j = 0; j < GameLet.specialResFiles.length; ++j) {
                        	if (files[i].getAbsolutePath().endsWith(GameLet.specialResFiles[j])) {
                        		Log.d("Backup: Skipping special res file: " + GameLet.specialResFiles[j]);
                        		skip = true;
                        		break;
                        	}
                        }
                    }
                    for (int j = 0; j < NgsFileList.fileNames.length; ++j) // exclude ngs files from backup
                    {
                    	if (files[i].getAbsolutePath().endsWith(NgsFileList.fileNames[j])) {
                    		Log.d("Backup: Skipping NGS file: " + NgsFileList.fileNames[j]);
                    		skip = true;
                    		break;
                    	}
                    }
                    if (!skip) {
                        // The size, .png and directory checks run only after all name filters, and
                        // each skip is logged.
                        if (!shouldSkipBackup(files[i], true)) {
                            String filename = getFileName(files[i].getAbsolutePath());
                            // The copy keeps only the bare file name, so the backup is one flat
                            // folder; it does not recurse into subdirectories.
                            File newFile = new File(backupTarget + filename);
                            copyFile(files[i], newFile);
                        }
                    }
                }
            }
        } else {
            Log.d("No game files to back up.");
        }
    }

    /**
     * Copies files from the SD card folder back into the save directory, but only when
     * isRestoreNeeded reports that the save directory holds no real data. The same filters as
     * backupGameFiles apply, so protected files on the card are never copied in. Returns true once
     * any file passes every filter and a copy is attempted. Returns false if backup is disabled,
     * no restore is needed, or the card folder is missing or unreadable.
     */
    public static boolean restoreFilesFromSdCard() {
        if (BuildFlags.disableSdBackup) return false;
        Log.d("~~restoreFilesFromSDCard");
        boolean restored = false;
        if (isRestoreNeeded()) {
            Log.d("Data dir is empty. Restoring SD card backup. (if applicable)");
            File restoreDir = findSdCardDir();
            if (restoreDir == null) {
                Log.d("Error: Could not determine SD card dir.");
            } else {
                File[] files = restoreDir.listFiles();
                if (files == null) {
                    Log.d("No files to back up.");
                } else {
                    String restoreTarget = withTrailingSlash(getSaveDirPath());
                    // Makes sure the target directory exists before any copy; otherwise every
                    // FileOutputStream opened by copyFile below would fail.
                    File f0 = new File(restoreTarget);
                    if (!f0.exists()) {
                        f0.mkdir();
                    }
                    for (int i = 0; i < files.length; i++) {
                        boolean skip = false;
                        for (int j = 0; j < protectedFiles.length; ++j) {
                            if (files[i].getAbsolutePath().endsWith(protectedFiles[j])) {
                                Log.d("Restore: Skipping file: " + protectedFiles[j] + " (us3r h4x0r phail?)");
                                skip = true;
                                break;
                            }
                        }
                        if (GameLet.specialResFiles != null) // need to exclude special res files from sd card
                        {
                        	for (int j = 0; j < GameLet.specialResFiles.length; ++j) {
                        		if (files[i].getAbsolutePath().endsWith(GameLet.specialResFiles[j])) {
                        			Log.d("Restore: Skipping file: " + GameLet.specialResFiles[j]);
                        			skip = true;
                        			break;
                        		}
                        	}
                        }
                        for (int j = 0; j < NgsFileList.fileNames.length; ++j) // exclude ngs files from backup
                        {
                        	if (files[i].getAbsolutePath().endsWith(NgsFileList.fileNames[j])) {
                        		Log.d("Restore: Skipping NGS file: " + NgsFileList.fileNames[j]);
                        		skip = true;
                        		break;
                        	}
                        }
                        if (!skip) {
                            if (!shouldSkipBackup(files[i], true)) {
                                String filename = getFileName(files[i].getAbsolutePath());
                                File newFile = new File(restoreTarget + filename);
                                copyFile(files[i], newFile);
                                restored = true;
                            }
                        }
                    }
                }
            }
        } else {
            restored = false;
        }
        return restored;
    }

    /**
     * A restore is needed when the save directory is missing or empty, or when it holds only files
     * that don't count as save data. Example: a directory with just properties.dat and a 200 KB
     * file counts both as excluded and returns true. Adding any small file that isn't protected
     * makes it false.
     */
    public static boolean isRestoreNeeded() {
        File internalDir = new File(getSaveDirPath());
        // (1) If the directory doesn't exist, return true.
        if (!internalDir.isDirectory()) {
            Log.d("Local save dir doesn't exist.");
            return true;
        }
        File[] files = internalDir.listFiles();
        // (2) If the directory exists but is empty, return true.
        if (files == null || files.length == 0) {
            Log.d("Local save dir has no files.");
            return true;
        }
        // (3) If the directory exists and contains files, return true only if all the files
        // are protected or skipped files.
        int numProtectedFiles = 0;
        for (int i = 0; i < files.length; i++) {
            // Logging is off here. Files rejected by shouldSkipBackup count the same as protected
            // names. Special resource and NGS files are not excluded in this check, unlike in
            // backup and restore, so their presence alone means no restore.
            if (!shouldSkipBackup(files[i], false)) {
                for (int j = 0; j < protectedFiles.length; ++j) {
                    if (files[i].getAbsolutePath().endsWith(protectedFiles[j])) {
                        ++numProtectedFiles;
                        break;
                    }
                }
            } else {
                ++numProtectedFiles;
            }
        }
        return (numProtectedFiles == files.length);
    }

    /**
     * Shows the backup disclosure once. The marker file backupnotify.dat, written as a single
     * byte, means it has been seen. Any other length, including zero, shows the disclosure again
     * and rewrites the marker.
     */
    public static void showBackupDisclosure() {
        if (BuildFlags.disableSdBackup) return;
        File systemDirFile = new File(withTrailingSlash(getSaveDirPath()) + "backupnotify.dat");
        if (!systemDirFile.exists() || systemDirFile.length() != 1) {
            // The format string receives the app name twice, then the SD card folder path.
            showAlertSimple(null, String.format(
                    getResourceString(R.string.IDS_BACKUP_DISCLOSURE),
                    getResourceString(R.string.app_name), getResourceString(R.string.app_name),
                    "/sdcard/glu/gunbros"),
                    getResourceString(R.string.IDS_OK));
            writeBackupNotifyFlag();
        }
    }

    /**
     * Shown after a restore. It writes the same one-byte marker, so the backup disclosure does not
     * appear afterwards.
     */
    public static void showRestoreNotice() {
        if (BuildFlags.disableSdBackup) return;
        showAlertSimple(null, String.format(getResourceString(R.string.IDS_RESTORE_OCCURED),
                getResourceString(R.string.app_name)), getResourceString(R.string.IDS_OK));
        writeBackupNotifyFlag();
    }

    public static boolean isOlderThanAndroid23() {
        return olderThanAndroid23;
    }

    public static boolean isNewerThanAndroid22() {
        return newerThanAndroid22;
    }

    public static boolean isAndroid22Behavior() {
        return android22Behavior;
    }

    public static boolean isApiConfigured() {
        return apiConfigured;
    }

    public static boolean isSceneReady() {
        return sceneReady;
    }

    public static boolean isNotSch500() {
        return notSch500;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Fixed temporary video name in the SD card folder. It is null when no card folder exists, so
     * callers must check before using it.
     */
    public static File getVideoTmpFile() {
        File sdCardDir = findSdCardDir();
        if (sdCardDir == null) return null;
        return new File(withTrailingSlash(sdCardDir.getAbsolutePath()) + "tmp.3gp");
    }

    /**
     * Writes one byte so the file length is exactly 1, the only length showBackupDisclosure
     * accepts; the contents are never checked on read. Opening without append truncates any longer
     * file.
     */
    private static void writeBackupNotifyFlag() {
        File systemDirFile = new File(withTrailingSlash(getSaveDirPath()) + "backupnotify.dat");
        if (!systemDirFile.exists() || systemDirFile.length() != 1) {
            try {
                FileOutputStream fos = new FileOutputStream(systemDirFile, false); // false for not appending
                fos.write(1);
                fos.close();
            } catch (Exception e) {
                Log.d("Cannot write the one byte file backupnotify.dat. That's not good.", e);
            }
        }
    }

    /**
     * Returns the horizontal inset for line i of a rounded gradient that is h lines tall with
     * corner radius radius. Distance from the nearer end counts from 1, and lines at least radius
     * from both ends get 0. Inside a corner the inset is radius*(1-sin(d/radius*pi/2)). Example:
     * h=20 and radius=4 with i=0 gives d=1 and about 2.47; i=19 also gives d=1 and the same inset;
     * i=3 gives d=4 and 0.
     */
    private static final float calcRoundRectLineReduction(int i, int h, int radius) {
        float distFromEdge = Math.min(i + 1, h - i);
        if (distFromEdge < radius) {
            float ret = radius * (float) (1 - Math.sin((float) distFromEdge / radius * (float) Math.PI / 2));

            if (ret > radius) {
                Log.d("Math error with calcRoundRectLineReduction. ret=" + ret + "   radius=" + radius);
            }

            return ret;
        } else {
            return 0;
        }
    }

    public static float measureTextWidth(String szText, Paint paint) {
        return paint.measureText(szText);
    }

    /**
     * Converts to 16.16 fixed point by multiplying by 65536. Example: 1.5 becomes 98304; any
     * fraction below 1/65536 is dropped toward zero.
     */
    public static int floatToFixed(float f) {
        return (int) (f * 65536);
    }

    /**
     * Scales the red, green and blue bytes by scale/128 and drops alpha; a scale of 128 keeps a
     * channel unchanged. Example: 0xFF8040 with scale 64 gives 0x7F4020, since 255*64>>7 = 127,
     * 128*64>>7 = 64 and 64*64>>7 = 32.
     */
    public static final int scaleColor(int color, int scale) {
        return (((color & 0x00FF0000) >> 16) * scale >> 7) << 16 |
               (((color & 0x0000FF00) >> 8) * scale >> 7) << 8 |
               ((color & 0x000000FF) * scale >> 7);
    }

    /**
     * Blends from col1 toward col2 as i moves from beg to end, using two weights that sum to 128,
     * and forces full alpha. Example: beg 0, end 100 and i 25 give scale 3200/100 = 32, so col1 is
     * weighted 96/128 and col2 32/128. Each channel's two parts sum to at most 254, so adding them
     * never carries into the next channel. end must differ from beg, or the division throws.
     */
    public static int interpolateColor(int i, int beg, int end, int col1, int col2) {
        int scale = (((i - beg) << 7) / (end - beg));
        return scaleColor(col1, 128 - scale) + 0xFF000000 + scaleColor(col2, scale);
    }

    /**
     * Calls getPointerCount through reflection on API level 5 and above, so this class still loads
     * on older platforms. It returns 0 on lower levels or when reflection fails, including when
     * getReflectedMethod gives null.
     */
    public static int getPointerCountCompat(MotionEvent me) {
        int ret = 0;
        if (GameLet.instance.apiLevel >= 5) {
            try {
                // MotionEvent.getPointerCount() API_LEVEL=5
                Method res = getReflectedMethod("android.view.MotionEvent",
                        "getPointerCount", null);
                ret = ((Integer) res.invoke(me)).intValue();
            } catch (Exception e) {
                Log.d("Error with reflectedMotionEventGetPointerCount", e);
            }
        } else {
            Log.d("API level too low for getPointerCount()");
        }
        return ret;
    }

    /**
     * Uses the same reflection pattern for getPointerId(index). It falls back to 0, which is also
     * a valid pointer id, so callers cannot tell a failure from pointer 0.
     */
    public static int getPointerIdCompat(MotionEvent me, int index) {
        int ret = 0;
        if (GameLet.instance.apiLevel >= 5) {
            try {
                // MotionEvent.getPointerId() API_LEVEL=5
                Method res = getReflectedMethod("android.view.MotionEvent",
                        "getPointerId", new Class[]{int.class});
                ret = ((Integer) res.invoke(me, new Integer(index))).intValue();
            } catch (Exception e) {
                Log.d("Error with reflectedMotionEventGetPointerId", e);
            }
        } else {
            Log.d("API level too low for getPointerId()");
        }
        return ret;
    }

    /**
     * Reads four bytes, most significant first. Example: bytes 01 02 03 04 give 0x01020304. This
     * is the layout writeBigEndianInt produces and verifyFileHeader reads.
     */
    public static int readBigEndianInt(FileInputStream fis) throws IOException {
        return fis.read() << 24 | fis.read() << 16 | fis.read() << 8 | fis.read();
    }

    public static int sumArray(int[] ar) {
        int sum = 0;
        for (int i = 0; i < ar.length; ++i) {
            sum += ar[i];
        }
        return sum;
    }

    /**
     * Pairs with the four-byte header that restoreSavedFile writes at the start of a saved file,
     * and leaves the stream positioned at the payload.
     */
    public static FileInputStream openFileSkippingHeader(File f) throws IOException {
        FileInputStream fis = new FileInputStream(f);
        // skip the four byte header info
        fis.skip(4);
        return fis;
    }

    /**
     * Keeps the leading run of digits and dots from the package's version name. Example: "1.2.3b"
     * gives "1.2.3" and "beta2" gives "". Throws NameNotFoundException if the package lookup
     * fails.
     */
    public static String getBaseVersion() throws PackageManager.NameNotFoundException {
        PackageManager pm = GameLet.instance.getPackageManager();
        String version = pm.getPackageInfo(GameLet.instance.getPackageName(), 0xFFFFFFFF).versionName;
        Log.d("Base version string: " + version);
        if (version.length() == 0) {
            return "";
        }
        char[] chars = version.toCharArray();
        int ret;
        // allow digits and the period to build the version string
        for (ret = 0; ret < chars.length; ++ret) {
            if (chars[ret] != '.' && (chars[ret] < '0' || chars[ret] > '9')) {
                break;
            }
        }
        // ret is the length of the accepted prefix; zero means the very first character failed the
        // test.
        if (ret == 0) {
            return "";
        } else {
            return version.substring(0, ret);
        }
    }

    /**
     * Pads the unsigned hex form to eight digits. Example: 255 gives "0x000000ff" and -1 gives
     * "0xffffffff".
     */
    public static String formatHex(int val) {
        String ret = Integer.toHexString(val);
        while (ret.length() < 8) {
            ret = "0" + ret;
        }
        return "0x" + ret;
    }

    public static String formatLongWithCommas(long l) {
        return formatWithCommas((int) l);
    }

    /**
     * Reads one character at a time up to '\n' and trims the result, which also strips the '\r' of
     * a CRLF ending. A blank line inside the file returns "", not null; null comes only at end of
     * file with nothing read. This is why loadProperties keeps reading past blank lines.
     */
    public static String readLine(FileReader fr) throws IOException {
        String ret = null;
        int b;
        StringBuffer sb = new StringBuffer("");
        while (true) {
            b = fr.read();
            if (b == -1) {
                // only a blank line, return null
                if (sb.toString().equals("")) {
                    ret = null;
                } else { // last line of the file
                    ret = sb.toString().trim();
                }
                break;
            }
            char c = (char) b;
            if (c == '\n') {
                ret = sb.toString().trim();
                break;
            } else {
                sb.append(c);
            }
        }
        return ret;
    }

    /**
     * Returns the same instance when the string is already short enough. Example: ("abcdef", 3)
     * gives "abc".
     */
    public static String truncate(String str, int truncSize) {
        if (str.length() <= truncSize) return str;
        return str.substring(0, truncSize);
    }

    /**
     * Example: replacing "/sdcard/" with "/sdcard/sd/" in "/sdcard/a" gives "/sdcard/sd/a" exactly
     * once. The "/sdcard/" at the start of the inserted text lies before the resumed search point,
     * so it is not matched again.
     */
    public static String replaceAllOccurrences(String szParent, String search, String repl) {
        int from = 0;
        int i;
        // continue searching after the inserted replacement
        while ((i = szParent.indexOf(search, from)) != -1) {
            szParent = szParent.substring(0, i) + repl + szParent.substring(i + search.length());
            from = i + repl.length();
        }
        return szParent;
    }

    /**
     * Logs and returns null on either lookup failure. Class.getMethod finds only public methods.
     * The compat methods below invoke the result inside a catch of Exception, so a null result
     * ends in their fallback value.
     */
    public static Method getReflectedMethod(String szClass, String szMethod, Class params[]) {
        try {
            // A bare class name is looked up in com.nordanix.android; a name containing a dot is used
            // as is.
            Class c = Class.forName((szClass.indexOf(".") == -1 ? "com.nordanix.android." : "") + szClass);
            Method ret = c.getMethod(szMethod, params);
            return ret;
        } catch (ClassNotFoundException e) {
            Log.d("Error getting method (class): " + szClass + "." + szMethod + "()", e);
        } catch (NoSuchMethodException e) {
            Log.d("Error getting method (method): " + szClass + "." + szMethod + "()", e);
        }
        return null;
    }

    /**
     * Wraps without shrinking. The height limit is so large that wrapTextScaled stops after the
     * first pass unless lines times text size exceed 99999999.
     */
    public static Vector wrapText(String szText, int width, Paint paint) {
        return wrapTextScaled(szText, width, paint, 99999999);
    }

    /**
     * Rewraps the text and shrinks the paint's text size until lines times text size fit height,
     * or the size reaches 6. The paint passed in is changed, so the caller's paint keeps the
     * reduced size. Example: size 16 with 3 lines into height 40 gives 48 > 40, so the size drops
     * to 14 (42 > 40), then to 12, where 36 fits if the text still wraps to 3 lines.
     */
    public static Vector wrapTextScaled(String szText, int width, Paint paint, int height) {
        Vector ret = null;
        while (true) {
            ret = wrapLines(szText, width, paint);
            if ((ret.size() * paint.getTextSize()) <= height) break;
            // Above 12 the size drops by 2 per step; at or below 12 it drops by 1, so small sizes
            // are approached in finer steps.
            if (paint.getTextSize() > 6) {
                if (paint.getTextSize() > 12) {
                    paint.setTextSize(paint.getTextSize() - 2);
                } else {
                    paint.setTextSize(paint.getTextSize() - 1);
                }
            } else {
                Log.d("Warning: Cannot scale down wrapped text -- already down to size 6 or below. Your text will not fit.");
                Log.d(szText);
                break;
            }
        }
        return ret;
    }

    /**
     * Splits on every occurrence and keeps empty fields. Example: "a,,b" split on "," gives "a",
     * "", "b", and "a," gives "a", "".
     */
    public static Vector splitString(String str, String szSep) {
        return splitInto(str, szSep, null);
    }

    /**
     * Appends to ret when one is given, which lets wrapLines collect the words of many lines into
     * one Vector. index starts at minus the separator length, so the first search begins at 0. An
     * empty input yields one empty element.
     */
    public static Vector splitInto(String str, String szSep, Vector ret) {
        if (ret == null) {
            ret = new Vector();
        }
        int index = -szSep.length();
        int prevIndex = 0;
        while (true) {
            index = str.indexOf(szSep, index + szSep.length());
            if (index == -1) break;
            ret.addElement(str.substring(prevIndex, index));
            prevIndex = index + szSep.length();
        }
        ret.addElement(str.substring(prevIndex));
        return ret;
    }

    /**
     * Reads and writes one byte at a time and overwrites the target in the save directory.
     * Failures are logged, not thrown, so a failure after the output opens can leave a partial
     * file.
     */
    public static void copyRawResource(int rawID, String szFile) {
        // Copy a raw res file (e.g. xml) to the file system.
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            Log.d("Copying raw resource: " + formatHex(rawID) + "   to " + szFile);
            is = GameLet.instance.getResources().openRawResource(rawID);
            File f = GameUtils.getSaveFile(szFile);
            fos = new FileOutputStream(f, false);
            int i;
            while ((i = is.read()) != -1) {
                fos.write((byte) i);
            }
        } catch (Exception e) {
            Log.d("Error: Could not copy file: " + szFile, e);
        } finally {
            try {
                is.close();
            } catch (Exception e2) {
            }
            try {
                fos.close();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Draws an L-shaped corner mark at (x, y). Bit 8 of dir flips it to the left and bit 4 flips
     * it upward. Example: dir 0 draws (x, y), a diagonal pixel at (x+1, y+1), a horizontal run
     * x+1..x+3 on row y, and a vertical run y+1..y+3 on column x. dir 12 mirrors all of these to
     * the left and up.
     */
    public static void drawCornerBrackets(Canvas g, Paint p, int x, int y, int dir) {
        g.drawPoint(x, y, p);
        int hDir = (dir & 8) != 0 ? -1 : 1;
        int vDir = (dir & 4) != 0 ? -1 : 1;
        g.drawPoint(x + hDir, y + vDir, p);
        int y0 = (dir & 4) != 0 ? y - 3 : y + 1;
        int y1 = (dir & 4) != 0 ? y - 1 : y + 3;
        int x0 = (dir & 8) != 0 ? x - 3 : x + 1;
        int x1 = (dir & 8) != 0 ? x - 1 : x + 3;
        for (int ix = x0; ix <= x1; ++ix) {
            g.drawPoint(ix, y, p);
        }
        for (int iy = y0; iy <= y1; ++iy) {
            g.drawPoint(x, iy, p);
        }
    }

    /**
     * Draws a three-part button: a left cap scaled to the rect height, body pieces stepping by
     * three quarters of the cap width so neighbours overlap, and a right cap flush with
     * rect.right. Example: height 40 with a 16x20 cap gives scale 2, cap width 32, body step 24
     * and tailPos 8. The drawables come from the shared cache, so the color filter set here stays
     * on them for later users.
     */
    private static void drawButtonBackground(Canvas g, Rect rect, ColorFilter colorFilter) {
        Drawable headDrawable = getCachedDrawable(R.drawable.buttonl);
        Drawable bodyDrawable = getCachedDrawable(R.drawable.buttonc);
        Drawable tailDrawable = getCachedDrawable(R.drawable.buttonr);

        // With no filter passed, the dimFilter brightening is applied, so this method always draws
        // the button with a filter.
        colorFilter = (colorFilter == null ? dimFilter : colorFilter);
        headDrawable.setColorFilter(colorFilter);
        bodyDrawable.setColorFilter(colorFilter);
        tailDrawable.setColorFilter(colorFilter);

        // Scale the head, based on the height provided.
        float scale = (float) (rect.bottom - rect.top) / headDrawable.getIntrinsicHeight();
        int scaleWidth = (int) (headDrawable.getIntrinsicWidth() * scale);
        int scaleHeight = (int) (headDrawable.getIntrinsicHeight() * scale);
        // bodyBitWidth is three quarters of the scaled cap width, rounded by the shift; tailPos is
        // the remaining quarter.
        int bodyBitWidth = scaleWidth - (scaleWidth >> 2);
        int tailPos = scaleWidth - bodyBitWidth;

        // Draw the head.
        drawDrawableFilled(g, headDrawable,
                rect.left, rect.top, rect.left + scaleWidth, rect.bottom);

        // Draw the body.
        int bodyX = rect.left + scaleWidth;
        // Body pieces are added while one more piece plus tailPos would still stop short of
        // rect.right. The tail is then drawn against the right edge.
        while ((bodyX + scaleWidth + tailPos) < rect.right) {
            drawDrawableFilled(g, bodyDrawable,
                    bodyX, rect.top, bodyX + scaleWidth, rect.bottom);
            bodyX += bodyBitWidth;
        }

        // Draw the tail.
        drawDrawableFilled(g, tailDrawable,
                rect.right - scaleWidth, rect.top, rect.right, rect.bottom);
    }

    /**
     * Fits the icon inside 85% of the rect in both directions, keeping its aspect ratio, and
     * centers it. Example: a 100x40 rect and a 20x20 icon give scales 5 and 2, so the icon uses
     * 1.7 and is drawn 34x34 in the middle.
     */
    public static void drawCenteredIconButton(
            Canvas g, Rect rect, ColorFilter colorFilter, Drawable icon) {

        drawButtonBackground(g, rect, colorFilter);

        // Draw the icon.
        float iconScaleX = (float) (rect.right - rect.left) / icon.getIntrinsicWidth();
        float iconScaleY = (float) (rect.bottom - rect.top) / icon.getIntrinsicHeight();
        float iconScale = Math.min(iconScaleX * 0.85f, iconScaleY * 0.85f);
        int iconWidth = (int) (icon.getIntrinsicWidth() * iconScale);
        int iconHeight = (int) (icon.getIntrinsicHeight() * iconScale);
        int iconX = ((rect.right + rect.left) >> 1) - (iconWidth >> 1);
        int iconY = ((rect.bottom + rect.top) >> 1) - (iconHeight >> 1);
        drawDrawableFilled(g, icon, iconX, iconY, iconX + iconWidth, iconY + iconHeight);
    }

    /**
     * x is the rect's horizontal middle, so the text appears centered only if the paint's
     * alignment is centered. The baseline sits half the text size below the vertical middle, which
     * roughly centers the glyphs.
     */
    public static void drawTextButton(Canvas g, Rect rect, ColorFilter colorFilter, String text,
            Paint paint) {

        drawButtonBackground(g, rect, colorFilter);

        // Draw the text.
        g.drawText(text, rect.left + ((rect.right - rect.left) >> 1),
                rect.top + ((rect.bottom - rect.top) >> 1) + (paint.getTextSize()/2), paint);
    }

    /**
     * Lines start at the rect's vertical middle and run downward, one text size apart, so the
     * block as a whole is not vertically centered. Each line is placed horizontally as in
     * drawTextButton.
     */
    public static void drawTextLines(Canvas g, Rect rect, ColorFilter colorFilter, Vector vLines,
            Paint paint) {

        drawButtonBackground(g, rect, colorFilter);

        // Draw the text.
        float scale = paint.getTextSize();
        float lineHeight = scale;
        int vLinesSize = vLines.size();
        float startY = rect.top + (rect.bottom - rect.top)/2;
        for (int i = 0; i < vLinesSize; ++i) {
            g.drawText((String) vLines.elementAt(i), rect.left + (rect.right - rect.left)/2,
                    startY + (i * lineHeight) + (lineHeight/2), paint);
        }
    }

    /**
     * Draws the drawable at its intrinsic size with its top-left corner at (x, y).
     */
    public static void drawDrawable(Canvas g, Drawable d, int x, int y) {
        drawDrawableAt(g, d, x, y, false);
    }

    // Tiles the drawable over the given rectangle, clipped to it.
    public static void tileDrawable(Canvas g, Drawable d,
            int left, int top, int right, int bottom) {

        int width = d.getIntrinsicWidth();
        int height = d.getIntrinsicHeight();

        // Saving and restoring keeps the clip from affecting later drawing on this canvas. The
        // clip trims the last row and column of tiles where they overhang the rectangle.
        g.save();
        g.clipRect(left, top, right, bottom);
        for (int x = left; x < right; x += width) {
            for (int y = top; y < bottom; y += height) {
                d.setBounds(x, y, x + width, y + height);
                d.draw(g);
            }
        }
        g.restore();
    }

    // If isReversed is true, the left edge is moved back by the drawable's width.
    public static void drawDrawableInBounds(Canvas g, Drawable d,
            int x, int y, int x2, int y2, boolean isReversed) {

        // Example: width 10 and x 50 give a left edge of 41, making x the right-most column. The
        // bounds stay set on the drawable, which is shared when it comes from getCachedDrawable.
        int drawX = (isReversed ? x - (d.getIntrinsicWidth() - 1) : x);
        d.setBounds(drawX, y, x2, y2);
        d.draw(g);
    }

    // If isReversed is true, the left edge is moved back by the drawable's width.
    public static void drawDrawableAt(Canvas g, Drawable d,
            int x, int y, boolean isReversed) {

        // Right and bottom are computed as x plus width minus 1 and y plus height minus 1.
        drawDrawableInBounds(g, d, x, y, x + d.getIntrinsicWidth() - 1,
                y + d.getIntrinsicHeight() - 1, isReversed);
    }

    /**
     * One-pixel line steps and square corners.
     */
    public static void drawGradientRect(Canvas g, int colors[], boolean bHorizontal, int x,
            int y, int x2, int y2) {
        drawGradientRectAliased(g, colors, bHorizontal, x, y, x2, y2, 1);
    }

    /**
     * Same as drawGradientRectFull with square corners; lineWidth sets the step between drawn
     * lines.
     */
    public static void drawGradientRectAliased(Canvas g, int colors[], boolean bHorizontal,
            int x, int y, int x2, int y2, int lineWidth) {

        drawGradientRectFull(g, colors, bHorizontal, x, y, x2, y2, 0, lineWidth);
    }

    /**
     * Draws a gradient as parallel lines. colors holds start/end pairs, one pair per equal band
     * along the gradient axis. With bHorizontal the lines are horizontal and stacked from y to y2;
     * otherwise they are vertical from x to x2. With rounding, each line is inset at both ends by
     * calcRoundRectLineReduction, which rounds the corners.
     */
    public static void drawGradientRectFull(Canvas g, int colors[], boolean bHorizontal, int x,
            int y, int x2, int y2, int rectRounding, int lineWidth) {

        // Get the shared paint or create one if necessary.
        if ((colors.length & 1) != 0) {
            Log.d("Drawing a gradient rect with an odd number of colors. This could crash...");
        }
        if (sharedPaint == null) {
            sharedPaint = new Paint();
            sharedPaint.setStrokeWidth(lineWidth);
        }
        if (rectRounding == 0) {
            sharedPaint.setAntiAlias(false);
        } else {
            sharedPaint.setAntiAlias(true);
        }
        // Each drawn line spans lineStart..lineEnd; lines step from gradStart to gradEnd.
        int lineStart;
        int lineEnd;
        int gradStart;
        int gradEnd;
        if (bHorizontal) {
            lineStart = x;
            lineEnd = x2;
            gradStart = y;
            gradEnd = y2;
        } else {
            lineStart = y;
            lineEnd = y2;
            gradStart = x;
            gradEnd = x2;
        }
        int gradientIterations = colors.length >> 1;
        int numGradientLines = gradEnd - gradStart + 1;

        // Break the gradient into chunks that tell which colors to interpolate
        // between.
        int breakPoints[] = new int[gradientIterations + 1];
        breakPoints[0] = gradStart;
        breakPoints[breakPoints.length - 1] = gradEnd;
        for (int i = 1; i < breakPoints.length - 1; ++i) {
            breakPoints[i] = gradStart + (((gradEnd - gradStart) * i) / gradientIterations);
        }
        for (int i = 0; i < gradientIterations; ++i) {
            int breakPointStart = breakPoints[i];
            int breakPointEnd = breakPoints[i + 1];

            // j steps by lineWidth, so with a width of 2 only every other coordinate gets a line,
            // while its color still comes from j's position in the band. A band of zero length
            // draws nothing, which also keeps interpolateColor from dividing by zero.
            for (int j = breakPointStart; j < breakPointEnd; j += lineWidth) {
                sharedPaint.setColor(interpolateColor(j, breakPointStart,
                        breakPointEnd, colors[i << 1],
                        colors[(i << 1) | 1]));
                // The inset uses the line's offset from gradStart and the total line count, so
                // corners round at both ends of the gradient axis.
                float reduction = (rectRounding == 0 ? 0 :
                        calcRoundRectLineReduction(j - gradStart, numGradientLines, rectRounding));
                if (bHorizontal) {
                    g.drawLine(lineStart + reduction, j, lineEnd - reduction, j, sharedPaint);
                } else {
                    g.drawLine(j, lineStart + reduction, j, lineEnd - reduction, sharedPaint);
                }
            }
        }
    }

    public static void readFully(FileInputStream fis, byte[] buf) throws IOException {
        fis.read(buf);
    }

    /**
     * Writes the high byte first, the inverse of readBigEndianInt. Example: 0x01020304 becomes 01
     * 02 03 04.
     */
    public static void writeBigEndianInt(FileOutputStream fos, int val) throws IOException {
        fos.write((val >> 24) & 0x000000FF);
        fos.write((val >> 16) & 0x000000FF);
        fos.write((val >> 8) & 0x000000FF);
        fos.write(val & 0x000000FF);
    }

    /**
     * Writes each char as two bytes, low byte first (UTF-16 little-endian), then a two-byte zero
     * terminator. Example: "Hi" becomes 48 00 69 00 00 00, and null writes only the terminator.
     * readUtf16String reads this format back.
     */
    public static void writeString(FileOutputStream fos, String szStr) throws IOException {
        if (szStr != null) {
            char[] chars = szStr.toCharArray();
            byte[] bytes = new byte[chars.length << 1];
            for (int i = 0; i < chars.length; ++i) {
                bytes[i << 1] = (byte) (chars[i] & 0x000000FF); // low byte
                bytes[(i << 1) | 1] = (byte) (chars[i] >> 8); // high byte
            }
            writeBytes(fos, bytes);
        }
        // terminate with two null bytes
        fos.write(0);
        fos.write(0);
    }

    /**
     * Writes 1 or 0; readBoolean treats only 1 as true.
     */
    public static void writeBoolean(FileOutputStream fos, boolean val) throws IOException {
        fos.write(val ? 1 : 0);
    }

    public static void writeBytes(FileOutputStream fos, byte[] ba) throws IOException {
        fos.write(ba);
    }

    /**
     * Shrinks the paint's text size in place until the single line fits width or the size reaches
     * 6. It uses the same steps as wrapTextScaled: 2 above 12, then 1.
     */
    public static void fitTextToWidth(String szText, Paint paint, int width) {
        while (true) {
            if (paint.getTextSize() <= 6) {
                break;
            }
            if (GameUtils.measureTextWidth(szText, paint) <= width) {
                break;
            }
            if (paint.getTextSize() > 12) {
                paint.setTextSize(paint.getTextSize() - 2);
            } else {
                paint.setTextSize(paint.getTextSize() - 1);
            }
        }
        if (paint.getTextSize() <= 6) {
            Log.d("Warning: Cannot scale down wrapped text (single line) -- already down to size 6 or below. Your text will not fit: " + szText);
        }
    }

    /**
     * Posts a status bar notification that reopens the game activity when tapped and clears itself
     * on tap through FLAG_AUTO_CANCEL. Reusing an id replaces the earlier notification with that
     * id. Does nothing when no activity instance exists.
     */
    public static void showNotification(String szMessage, String tickerText, int id) {
        Log.d("Sending user notification id#" + id + ": " + szMessage);
        Log.d("Ticker: " + szMessage);
        if (GameLet.instance != null) {
            // The timestamp shown is half a second ahead of the current time.
            Notification nf = new Notification(R.drawable.icon, tickerText, System.currentTimeMillis() + 500);
            Intent intent = new Intent(GameLet.instance, GameLet.class);
            PendingIntent pi = PendingIntent.getActivity(GameLet.instance, 0, intent, 0);
            nf.setLatestEventInfo(GameLet.instance, getResourceString(R.string.app_name), szMessage, pi);
            nf.flags = Notification.FLAG_AUTO_CANCEL;
            NotificationManager nfm = (NotificationManager) GameLet.instance.getSystemService("notification");
            nfm.notify(id, nf);
        }
    }

    // The most feature-complete method to show an alert.
    public static void showAlert(String title, String message, String okText, String cancelText, Method callback) {
        // Stores the alert's texts and callback in fields of the activity, then asks the
        // navigation activity to open the alert if one exists, otherwise the game activity. A null
        // title falls back to the app name, and a null message shows as the text "null".
        GameLet.instance.alertTitle = title == null ? getResourceString(
                R.string.app_name) : title;
        GameLet.instance.alertMessage = nullToText(message);
        GameLet.instance.alertOkText = okText;
        GameLet.instance.alertCancelText = cancelText;
        GameLet.instance.alertCallback = callback;
        if (GlobalNavActivity.instance != null) {
            GlobalNavActivity.instance.openAlert();
        } else {
            GameLet.instance.openAlert();
        }
    }

    /**
     * Shows the soft keyboard when there is no hardware keyboard, when the screen is portrait, or
     * when forced. SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
     */
    public static void showKeyboard(boolean bForceShow) {
        if (GameLet.instance != null && GameSurfaceView.instance != null && (!GameUtils.hasKeyboard() || GameUtils.isPortrait() || bForceShow)) {
            InputMethodManager mgr = (InputMethodManager) GameLet.instance.getSystemService("input_method");
            mgr.showSoftInput(GameSurfaceView.instance, InputMethodManager.SHOW_FORCED);
        }
    }

    public static void clearBooleans(boolean[] ba) {
        for (int i = 0; i < ba.length; ++i) {
            ba[i] = false;
        }
    }

    /**
     * Truncates toward zero before testing, so 9.9 is treated as 9.
     */
    public static final boolean rectContainsFloat(Rect rect, float x, float y) {
        return rectContains(rect, (int) x, (int) y);
    }

    /**
     * Includes the right and bottom edges, unlike Rect.contains, which excludes them.
     */
    public static final boolean rectContains(Rect rect, int x, int y) {
        return (x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom);
    }

    public static boolean copyFile(File f0, File f1) {
        return copyFileFromOffset(f0, f1, 0);
    }

    /**
     * Copies through a 32 KB buffer, overwriting f1. The copy counts as successful only if f1
     * exists afterwards and its length equals the source length minus offset; any exception is
     * logged and returns false. Example: a 1000-byte source with offset 4 succeeds only if the
     * target holds 996 bytes.
     */
    public static boolean copyFileFromOffset(File f0, File f1, int offset) {

        Log.d("Copying " + f0.getAbsolutePath() + " to " + f1.getAbsolutePath());

        try {
            FileInputStream fis = new FileInputStream(f0);
            FileOutputStream fos = new FileOutputStream(f1, false);

            // Offset the input stream.
            if (offset > 0) {
                fis.skip(offset);
            }

            byte[] buf = new byte[32768];
            int numBytes;
            while ((numBytes = fis.read(buf)) > 0) {
                fos.write(buf, 0, numBytes);
            }

            fis.close();
            fos.close();

            // the target must exist and hold all of the source past the offset.
            return (f1.exists() ? f0.length() - offset == f1.length() : false);
        } catch (Exception e) {
            Log.d("Warning: Cannot copy " + GameUtils.getFileName(f0.getAbsolutePath()) + ": " + e, e);
            return false;
        }
    }

    /**
     * Rejects files larger than 100 << 10 = 102400 bytes, then names ending in .png, then
     * directories, in that order. bLog controls whether the reason is logged.
     */
    private static boolean shouldSkipBackup(File f, boolean bLog) {
        boolean ret = false;
        String szFileName = f.getAbsolutePath();
        if (f.length() > 100 << 10) {
            if (bLog) Log.d("Skipping large file(" + f.length() + " bytes): " + szFileName);
            ret = true;
        } else if (szFileName.endsWith(".png")) {
            if (bLog) Log.d("Skipping png file (only used by features like NetAlert): " + szFileName);
            ret = true;
        } else if (f.isDirectory()) {
            if (bLog) Log.d("Skipping directory (we don't back up those): " + szFileName);
            ret = true;
        }
        return ret;
    }

    /**
     * Reads everything after offset with one read call into a buffer sized as the file length
     * minus offset. More than 8 KB past the offset only triggers a warning.
     */
    public static byte[] readFileBytesFromOffset(File f, int offset) throws IOException {
        if ((f.length() - offset) > 8 << 10)
            Log.d("Warning: Trying to get BA file contents of excessively large file may fail.");
        FileInputStream fis = new FileInputStream(f);
        byte[] buf = new byte[(int) f.length() - offset];
        if (offset != 0) {
            fis.skip(offset);
        }
        fis.read(buf);
        fis.close();
        return buf;
    }

    /**
     * Keeps only the low byte of each char and appends a zero byte. Example: "AB" gives 41 42 00.
     */
    public static final byte[] stringToBytes(String str) {
        return charsToBytesTerminated(str.toCharArray(), true);
    }

    /**
     * Encodes in two passes. The first sizes the output at 1, 2 or 3 bytes per char; the second
     * fills a char array with byte values, which charsToBytesTerminated then narrows to bytes.
     * Example: U+00E9 becomes C3 A9 and U+20AC becomes E2 82 AC. Each UTF-16 unit is encoded on
     * its own.
     */
    public static byte[] encodeUtf8(String str, boolean bZeroTerminate) {
        char[] chars = str.toCharArray();
        int len = 0;
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] >= 0x80 && chars[i] <= 0x7ff) {
                len += 2;
            } else if (chars[i] >= 0x800 || chars[i] < 0x0) {
                len += 3;
            } else {
                len += 1;
            }
        }

        char[] newStr = new char[len];
        for (int i = 0, j = 0; j < len; ++j) {
            if (chars[i] >= 0x80 && chars[i] <= 0x7ff) {
                newStr[j] = (char) ((chars[i] >> 6) | 0xc0);
                if (++j >= len) break;
                newStr[j] = (char) ((chars[i] & 0x3f) | 0x80);
            } else if (chars[i] >= 0x800 || chars[i] < 0x0) {
                newStr[j] = (char) ((chars[i] >> 12) | 0xe0);
                if (++j >= len) break;
                newStr[j] = (char) (((chars[i] >> 6) & 0x3f) | 0x80);
                if (++j >= len) break;
                newStr[j] = (char) ((chars[i] & 0x3f) | 0x80);
            } else {
                newStr[j] = chars[i];
                // A zero char stops the fill early, leaving the rest of the buffer zero.
                if (newStr[j] == 0) break;
            }
            ++i;
        }
        return charsToBytesTerminated(newStr, bZeroTerminate);
    }

    public static final byte[] charsToBytes(char[] chars) {
        return charsToBytesTerminated(chars, false);
    }

    public static final byte[] charsToBytesTerminated(char[] chars, boolean bZeroTerminate) {
        // One extra slot when terminating, which holds the 0.
        byte[] ret = new byte[chars.length + (bZeroTerminate ? 1 : 0)];
        for (int i = 0; i < chars.length; ++i) {
            ret[i] = (byte) chars[i];
        }
        if (bZeroTerminate) {
            ret[chars.length] = 0;
        }
        return ret;
    }

    /**
     * Bytes are signed, so only 1..127 become true; 0 and any value with the top bit set, such as
     * 0x80, become false.
     */
    public static final boolean[] bytesToBooleans(byte[] bytes) {
        boolean[] ret = new boolean[bytes.length];
        for (int i = 0; i < ret.length; ++i) {
            ret[i] = (bytes[i] > (byte) 0);
        }
        return ret;
    }

    /**
     * Both bounds are inclusive: (1, 6) returns 1 to 6. initRandom must have run first. A max
     * below min makes the bound zero or negative, and nextInt throws IllegalArgumentException.
     */
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Calls getX(int) through reflection on API level 5 and above and truncates the float toward
     * zero, so 12.9 becomes 12. Returns 0 on failure or on older platforms.
     */
    public static int getXCompat(MotionEvent me, int index) {
        int ret = 0;
        if (GameLet.instance.apiLevel >= 5) {
            try {
                // MotionEvent.getX(pointerIndex) API_LEVEL=5
                Method res = getReflectedMethod("android.view.MotionEvent",
                        "getX", new Class[]{int.class});
                ret = ((Float) res.invoke(me, new Integer(index))).intValue();
            } catch (Exception e) {
                Log.d("Error with reflectedMotionEventGetX", e);
            }
        } else {
            Log.d("API level too low for getX()");
        }
        return ret;
    }

    /**
     * Inserts commas by character count. Example: 12345 gives "12,345" and 1234567 gives
     * "1,234,567"; three digits or fewer are returned unchanged.
     */
    public static String formatWithCommas(int value) {
        String s = "" + value;
        if (s.length() > 6) {
            s = s.substring(0, s.length() - 6) + "," + s.substring(s.length() - 6, s.length() - 3) + ","
                            + s.substring(s.length() - 3);
        } else if (s.length() > 3) {
            s = s.substring(0, s.length() - 3) + "," + s.substring(s.length() - 3);
        }
        return s;
    }

    /**
     * Stops at the first zero byte, or at the end of the array when there is none.
     */
    public static String bytesToString(byte[] bytesInc) {
        // handles null termination
        int len = 0;
        while (len < bytesInc.length && bytesInc[len] != 0) {
            ++len;
        }
        char[] chars = new char[len];
        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char) bytesInc[i];
        }
        return new String(chars);
    }

    /**
     * Looks up a public method with one int parameter. A bare class name resolves within this
     * package, as in getReflectedMethod.
     */
    public static Method getDefaultMethod(String className, String methodName) {
        return getReflectedMethod(className, methodName, intParamTypes);
    }

    /**
     * A positive offset adds an HTTP Range header requesting bytes from offset to the end, which
     * lets an interrupted download resume. The read timeout is 60 seconds. The connection is
     * returned before it connects, so callers can still add headers.
     */
    public static HttpURLConnection openConnection2(String szURL, int offset) throws IOException {
        URL theURL = new URL(szURL);
        HttpURLConnection ret = (HttpURLConnection) theURL.openConnection();
        if (offset > 0) {
            ret.addRequestProperty("Range", "bytes=" + offset + "-");
        }
        ret.setReadTimeout(60 * 1000);
        return ret;
    }

    /**
     * Splits the text on newlines and then spaces into one word list, with "\n" entries marking
     * the original line breaks, then fills lines greedily. A word that doesn't fit starts a new
     * line. A hard break ends the current line even when it is empty, so blank lines survive.
     */
    private static Vector wrapLines(String szText, int width, Paint paint) {
        // Wrap the text into words.
        Vector lines = splitString(szText, "\n");
        Vector vCRDiff = new Vector();
        for (int i = 0; i < lines.size(); ++i) {
            splitInto((String) lines.elementAt(i), " ", vCRDiff);
            if ((i + 1) != lines.size()) {
                // No marker is added after the last line, so the text does not end with an extra
                // empty line.
                vCRDiff.addElement("\n");
            }
        }

        // Build the lines out of the words.
        Vector ret = new Vector();
        float orWidth = (width * 1.0f);
        int i = 0;
        while (i < vCRDiff.size()) {
            float fLineWidth = 0;
            int lineWordCount = 0;
            String newLine = "";
            while (i < vCRDiff.size()) {
                if (((String) vCRDiff.elementAt(i)).equals("\n")) {
                    ++i;
                    break;
                }

                // For every word but the first on a line, the measured piece carries a trailing
                // space, standing in for the space that joins it to the previous word.
                String szTmp = (String) vCRDiff.elementAt(i) + (lineWordCount == 0 ? "" : " ");
                float fWordLength = measureTextWidth(szTmp, paint);

                // The lineWordCount test makes every line take at least one piece, so the outer
                // loop always advances.
                if (fLineWidth + fWordLength > orWidth && lineWordCount > 0) {
                    break;
                }

                // safeguard if the next word is too long to fit at all.
                if (fWordLength > orWidth) {
                    // the idea here is to get the percentage (e.g. .8) and
                    // multiply that out by the length of the string.
                    String curStr = (String) vCRDiff.elementAt(i);
                    // Example: a 20-character word 200 pixels wide with width 100 starts at 10
                    // characters, then loses one at a time until the prefix fits or one is left.
                    // The prefix is inserted as its own word and the remainder replaces the next
                    // entry, so the remainder wraps again on the following line.
                    int iLengthAttempt = (int) (curStr.length() * (orWidth / fWordLength));
                    if (iLengthAttempt < 1) iLengthAttempt = 1;
                    while (iLengthAttempt != 1 && measureTextWidth(curStr.substring(0, iLengthAttempt),
                            paint) > orWidth) {
                        --iLengthAttempt;
                    }
                    vCRDiff.insertElementAt(curStr.substring(0, iLengthAttempt), i);
                    vCRDiff.setElementAt(curStr.substring(iLengthAttempt), i + 1);
                }

                // linewordcount is to omit the space before words when at the
                // beginning of a line.
                fLineWidth += fWordLength;
                // After a split, fLineWidth has grown by the whole word's width, which exceeds
                // width, so the next piece breaks to a new line and the prefix stands alone.
                newLine = newLine + (lineWordCount == 0 ? "" : " ") + (String) vCRDiff.elementAt(i);
                ++lineWordCount;
                ++i;
            }
            ret.addElement(newLine);
        }

        return ret;
    }

    /**
     * Overwrites properties.dat, events.dat and events-test.dat in the save directory with the
     * bundled raw copies; loadProperties later reads the first of these.
     */
    public static void loadDefaultFiles() {
        copyRawResource(R.raw.properties, "properties.dat");
        copyRawResource(R.raw.events, "events.dat");
        copyRawResource(R.raw.events_test, "events-test.dat");
    }

    /**
     * Sets the device flags used elsewhere: marks the API as configured, clears sceneReady, and
     * records whether the manufacturer string contains the one device marker checked here. Every
     * API level lands in exactly one branch of the second test, since its two cases cover at most
     * 8 and at least 9.
     */
    public static void configureDevice(int api, String szManufacturer) {
        boolean isSch500 = (szManufacturer.indexOf("SCH-I500") != -1);

        apiConfigured = true;
        sceneReady = false;

        if (isSch500) {
            notSch500 = false;
        } else {
            notSch500 = true;
        }

        // Thresholds: below API 9 (2.3) sets olderThanAndroid23, API 8 (2.2) and below selects
        // the 2.2 behaviour, and 9 or above is treated as newer.
        if (api < 9) {
            olderThanAndroid23 = true;
        } else {
            olderThanAndroid23 = false;
        }

        if (api <= 8) {
            newerThanAndroid22 = false;
            android22Behavior = true;
        } else if (api >= 9) {
            if (api >= 9) {
                Log.d("*** WARNING: Video playback behavior not verified on Android 2.3 and above. Defaulting to Android 2.2 behavior. Please test thoroughly.");
            }
            newerThanAndroid22 = true;
            android22Behavior = false;
        }
    }

    /**
     * An interruption is logged and swallowed, so the method can return early. The thread's
     * interrupt status is left cleared.
     */
    public static void sleepMillis(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            Log.d("Sleep for " + ms + "ms interrupted...somehow.", e);
        }
    }

    /**
     * Stretches the drawable to fill the given bounds.
     */
    public static void drawDrawableFilled(Canvas g, Drawable d, int x, int y, int x2, int y2) {
        drawDrawableInBounds(g, d, x, y, x2, y2, false);
    }

    // Deletes the contents of a directory; the directory itself is kept.
    public static void deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            // A subdirectory's children are deleted before the subdirectory itself, because
            // File.delete fails on a non-empty directory.
            for (int i = 0; i < files.length; ++i) {
                boolean bIsDir = files[i].isDirectory();
                if (bIsDir) {
                    deleteRecursive(files[i]);
                }
                if (files[i].delete()) {
                    Log.d("Deleted " + (bIsDir ? "directory" : "file") + " successfully: "
                            + files[i].getAbsolutePath());
                } else {
                    Log.d("!!!CANNOT DELETE " + (bIsDir ? "DIRECTORY" : "FILE") + "!!!: "
                            + files[i].getAbsolutePath());
                }
            }
        }
    }

    /**
     * Writes the UTF-8 bytes followed by one zero byte.
     */
    public static void writeUtf8(FileOutputStream fos, String str) throws IOException {
        writeBytes(fos, encodeUtf8(str, true));
    }

    /**
     * A single-button alert with no callback.
     */
    public static void showAlertSimple(String title, String message, String okText) {
        showAlert(title, message, okText, null, null);
    }

    public static boolean readBoolean(FileInputStream fis) throws IOException {
        // 1 or 0
        return (fis.read() == 1 ? true : false);
    }

    /**
     * Copies the chars and adds a trailing 0 char. Example: "ab" gives {'a', 'b', 0}.
     */
    public static final char[] stringToCharsTerminated(String str) {
        char[] chars = str.toCharArray();
        char[] newStr = new char[chars.length + 1];
        for (int i = 0; i < chars.length; ++i) {
            newStr[i] = chars[i];
        }
        newStr[chars.length] = 0;
        return newStr;
    }

    /**
     * Same as getXCompat, but for getY(int).
     */
    public static int getYCompat(MotionEvent me, int index) {
        int ret = 0;
        if (GameLet.instance.apiLevel >= 5) {
            try {
                // MotionEvent.getY(pointerIndex) API_LEVEL=5
                Method res = getReflectedMethod("android.view.MotionEvent",
                        "getY", new Class[]{int.class});
                ret = ((Float) res.invoke(me, new Integer(index))).intValue();
            } catch (Exception e) {
                Log.d("Error with reflectedMotionEventGetY", e);
            }
        } else {
            Log.d("API level too low for getY()");
        }
        return ret;
    }

    public static String formatKilobytes(int bytes) {
        // Divides by 1024, so the input is in bytes: 2048 gives "2KB".
        return formatWithCommas(bytes >> 10) + "KB";
    }

    /**
     * Reads little-endian UTF-16 pairs until a zero char, end of file, or an odd trailing byte,
     * collecting them 100 chars at a time. It reverses writeString, except that an empty string
     * and a null written by writeString both come back as null.
     */
    public static String readUtf16String(FileInputStream fis) throws IOException {
        char[] chars = new char[100];
        int i = 0;
        int a;
        String ret = "";
        while ((a = fis.read()) != -1) {
            int b = fis.read();
            if (b == -1) {
                break;
            }
            chars[i] = (char) (a | (b << 8));
            if (chars[i] == 0) {
                break;
            }
            ++i;
            // simply flush out the array, make a new one
            if (i == chars.length) {
                ret += new String(chars);
                i = 0;
            }
        }
        // finish the abridged last chunk
        if (i != 0) {
            ret += new String(chars, 0, i);
        }
        if (ret.equals("")) {
            return null;
        } else {
            return ret;
        }
    }

    /**
     * Pairs with isNullString, which treats this "null" text as null.
     */
    public static String nullToText(String str) {
        return (str == null ? "null" : str);
    }

    /**
     * Parses properties.dat in the save directory as key=value lines. Lines starting with # and
     * lines without = are skipped, and keys and values are trimmed. The first = splits the line,
     * so "a = b=c" maps "a" to "b=c", and a later duplicate key wins. Any failure, including a
     * missing file, returns null, not an empty table.
     */
    public static Hashtable loadProperties() {
        Hashtable ret = null;
        FileReader fr = null;
        try {
            ret = new Hashtable();

            String szPropsFile = GameUtils.getSaveDirPath() + "properties.dat";
            File f = new File(szPropsFile);
            fr = new FileReader(f);
            while (true) {
                String line = readLine(fr);
                if (line == null) {
                    break;
                }
                if (!line.startsWith("#")) {
                    int pos = line.indexOf("=");
                    if (pos != -1) {
                        ret.put(line.substring(0, pos).trim(), line.substring(pos + "=".length()).trim());
                    }
                }
            }

            return ret;
        } catch (Exception e) {
            Log.d("Failed to get properties file.");
            return null;
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Fills the same activity alert fields as showAlert, with the OK text falling back to the
     * localized OK. It opens the alert through an AlertThread instead of calling openAlert
     * directly.
     */
    public static void showOkAlert(String title, String message, String okText) {
        // the alert is opened from a separate thread
        GameLet.instance.alertTitle = title == null ? getResourceString(
                R.string.app_name) : title;
        GameLet.instance.alertMessage = nullToText(message);
        GameLet.instance.alertOkText = okText == null ? getResourceString(
                R.string.IDS_OK) : okText;
        GameLet.instance.alertCancelText = null;
        GameLet.instance.alertCallback = null;
        try {
            (new AlertThread()).start();
        } catch (Exception e) {
            Log.d("openAlertFromDialogCallback error launching thread.", e);
        }
    }

    public static void clearBytes(byte[] ba) {
        for (int i = 0; i < ba.length; ++i) {
            ba[i] = 0;
        }
    }

    public static byte[] readWholeFile(File f) throws IOException {
        return readFileBytesFromOffset(f, 0);
    }

    /**
     * Shifts up by one byte. Example: 0x12 becomes 0x1200.
     */
    public static int shiftLeftByte(int input) {
        return input << 8;
    }

    /**
     * Null when the platform reports no cache directory; otherwise the path ends with a slash.
     */
    public static String getCacheDirPath() {
        return GameLet.instance.getCacheDir() == null ? null : withTrailingSlash(GameLet.instance.getCacheDir().getAbsolutePath());
    }

    /**
     * Reads bytes up to a zero byte or end of file, emitting them 256 at a time. An immediate
     * terminator returns "", not null.
     */
    public static String readCString(FileInputStream fis) throws IOException {
        byte[] bytes = new byte[256];
        int i = 0;
        int a;
        String ret = "";
        while (true) {
            a = fis.read();
            if (a == -1) {
                break;
            }
            if (a == 0) {
                break;
            }
            bytes[i] = (byte) a;
            if (i == bytes.length - 1) {
                ret += new String(bytes);
                i = 0;
            } else {
                ++i;
            }
        }
        // finish the abridged last chunk
        if (i != 0) {
            ret += new String(bytes, 0, i);
        }
        return ret;
    }

    /**
     * Moves the temporary file from the etc directory into f, prefixed with a four-byte big-endian
     * value that the native systemEvent call computes over the contents. verifyFileHeader later
     * recomputes that value and compares. The temporary file is deleted only after a complete
     * write, and only that path returns true.
     */
    public static boolean restoreSavedFile(File f) {
        boolean ret = false;
        File f0 = getTmpFile();
        if (!f0.exists()) {
            Log.d("No file to copy...");
        } else {
            try {
                // write the computed header followed by the file contents
                byte[] ar = readWholeFile(f0);
                int rv = GluJNI.systemEvent(7, ar.length, ar);
                FileOutputStream fos = new FileOutputStream(f, false);
                writeBigEndianInt(fos, rv);
                writeBytes(fos, ar);
                fos.close();
                f0.delete();
                ret = true;
            } catch (Exception e) {
                Log.d("Error saving file... ", e);
            }
        }
        return ret;
    }

    /**
     * True for null and for the literal text "null", the value that nullToText and
     * getResourceString produce.
     */
    public static boolean isNullString(String str) {
        return (str == null ? true : str.equals("null"));
    }

    /**
     * Context.getDir creates the directory when it is missing. The returned path ends with a
     * slash, so file names can be appended directly.
     */
    public static String getSaveDirPath() {
        File f = GameLet.instance.getDir("save", 0);
        return withTrailingSlash(f.getAbsolutePath());
    }

    /**
     * Returns "null" instead of failing when no activity instance exists.
     */
    public static String getResourceString(int resID) {
        return (GameLet.instance == null ? "null" : GameLet.instance.getResources().getString(resID));
    }

    /**
     * Keeps every digit and dot wherever they appear, unlike getBaseVersion, which stops at the
     * first other character. Example: "v1.2-beta3" gives "1.23".
     */
    public static String extractNumeric(String szStr) {
        char[] chars = szStr.toCharArray();
        String ret = "";
        for (int i = 0; i < chars.length; ++i) {
            // allow digits and periods
            if (chars[i] == '.' || (chars[i] >= '0' && chars[i] <= '9')) {
                ret += chars[i];
            }
        }
        return ret;
    }

    /**
     * True only when the first four bytes, read big endian, equal the native systemEvent result
     * over the rest of the file, which is the layout restoreSavedFile writes. A missing file or
     * any exception gives false.
     */
    public static boolean verifyFileHeader(File f) {
        boolean ok = false;
        if (!f.exists()) {
            Log.d("No file to check...");
        } else { // check the file header against the computed value

            try {
                // chop off the header for processing
                byte[] ar = GameUtils.readFileBytesFromOffset(f, 4);
                int rv = GluJNI.systemEvent(7, ar.length, ar);
                // read the big endian int header
                FileInputStream fis = new FileInputStream(f);
                int storedVal = GameUtils.readBigEndianInt(fis);
                fis.close();
                ok = (rv == storedVal);
            } catch (Exception e) {
                Log.d("Error with something...", e);
            }
        }
        return ok;
    }

    /**
     * Like getSaveDirPath, but for the etc directory that holds the temporary file.
     */
    public static String getEtcDirPath() {
        return withTrailingSlash(GameLet.instance.getDir("etc", 0).getAbsolutePath());
    }

    /**
     * Returns null when the file passes, otherwise a localized message. The size is compared with
     * the expected size first, and the native checksum runs only when the size matches. A missing
     * file or a directory throws RuntimeException instead of returning a message.
     */
    public static String checksumFile(File f) {
        String ret = null;
        if (!f.exists() || f.isDirectory()) {
            Log.d("performChecksum() to engineer: Stop passing me bad files!!");
            Log.d(f.getAbsolutePath());
            throw new RuntimeException();
        }
        // Integrity check.
        try {
            long fileSize = f.length();
            if (fileSize != GameLet.expectedResSize) {
                Log.d("File size check failed. Is " + fileSize + ", expected " + GameLet.expectedResSize);
                ret = String.format(GameUtils.getResourceString(R.string.IDS_CHECKSUM_FAILED_SIZE), fileSize, GameLet.expectedResSize);
            } else {
                long crc32 = GluJNI.checksum(f.getAbsolutePath(),
                        (int) fileSize, 1024, 128 << 10);
                Log.d("Checksum result: " + crc32 + "   expected: " + GameLet.expectedResChecksum);
                if (crc32 != GameLet.expectedResChecksum) {
                    ret = String.format(GameUtils.getResourceString(R.string.IDS_CHECKSUM_FAILED_CHECKSUM), crc32);
                }
            }
        } catch (Exception e) {
            Log.d("Checksum failed: " + e);
            ret = GameUtils.getResourceString(R.string.IDS_DOWNLOAD_FAILED_GENERIC) + e.toString();
        }
        if (ret == null) {
            Log.d("Checksum passed.");
        }
        return ret;
    }

    /**
     * Returns the text after the last dot, or the whole string when there is no dot; null gives
     * "". Example: "archive.tar.gz" gives "gz" and "README" gives "README".
     */
    public static String getFileExtension(String szString) {
        return (szString == null ? "" : (szString.lastIndexOf(".") == -1 ? szString : szString.substring(szString.lastIndexOf(".") + 1)));
    }

    /**
     * Caches each drawable on the activity by resource id, so every caller shares one instance.
     * Bounds and color filters set by one drawing call stay on it for the next.
     */
    public static Drawable getCachedDrawable(int id) {
        Integer key = new Integer(id);
        Drawable ret = (Drawable) GameLet.instance.drawableCache.get(key);
        if (ret == null) {
            ret = GameLet.instance.getResources().getDrawable(id);
            GameLet.instance.drawableCache.put(key, ret);
        }
        return ret;
    }

    /**
     * Lives in the etc directory; restoreSavedFile reads it and then deletes it.
     */
    public static File getTmpFile() {
        return new File(getEtcDirPath() + "tmp");
    }

    /**
     * Copies the given file to the video temporary file on the SD card, deleting any old copy
     * first, and reports whether the copy completed. Returns false when there is no card folder or
     * the source is missing.
     */
    public static boolean playLocalVideo(File f) {
        Log.d("Attempting to play local file video... " + f);
        ensureSdCardDirs();
        File videoTmp = GameUtils.getVideoTmpFile();
        if (videoTmp == null) return false;
        if (!f.exists()) {
            return false;
        }
        // attempt to remove old tmp
        if (videoTmp.exists()) {
            videoTmp.delete();
        }
        return GameUtils.copyFile(f, videoTmp);
    }

    /**
     * Returns 0 for null, empty or non-numeric text, so a value that won't parse cannot be told
     * apart from "0".
     */
    public static int parseIntSafe(String szValue) {
        int ret = 0;
        try {
            ret = Integer.parseInt(szValue);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Scales value relative to a 320-pixel short side. Example: 10 on a 480x800 screen gives
     * 10*480/320 = 15.
     */
    public static int scaleFor320(int value) {
        return (value * Math.min(GameUtils.getScreenWidth(), GameUtils.getScreenHeight()))
                / 320;
    }

    /**
     * Scales relative to a 480-pixel short side. Example: 10 on a 480x800 screen stays 10.
     */
    public static int scaleFor480(int value) {
        return (value * Math.min(GameUtils.getScreenWidth(), GameUtils.getScreenHeight()))
                / 480;
    }

    /**
     * Removes one trailing slash and maps null, "" and "/" to ".". Example: "a/b/" gives "a/b" and
     * "a//" gives "a/".
     */
    public static final String normalizePath(String szPath) {
        if (szPath == null || szPath.equals("")) {
            szPath = ".";
        } else if (szPath.endsWith("/")) {
            szPath = szPath.substring(0, szPath.length() - 1);
            if (szPath == null || szPath.equals("")) {
                szPath = ".";    
            }
        }
        return szPath;
    }

    /**
     * Returns false when external storage is neither mounted nor mounted read-only. On a read-only
     * card it still tries the folders, and mkdir failing there returns false unless they already
     * exist. The parent folder is made before the game folder because mkdir creates only one
     * level.
     */
    public static boolean ensureSdCardDirs() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            Log.d("Warning: SD card is read only. If res file isn't found, sd card will be unusable.");
        } else if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }

        File gluDir = new File("/sdcard/glu/");
        File gamePath = new File("/sdcard/glu/gunbros");
        if (!gluDir.exists()) {
            if (!gluDir.mkdir()) return false;
        }
        if (!gamePath.exists()) {
            if (!gamePath.mkdir()) return false;
        }
        return true;
    }

    /**
     * Returns 0 to ceil-1; a ceil of 0 or less throws.
     */
    public static int randomBelow(int ceil) {
        return randomInt(0, ceil - 1);
    }

    /**
     * Prefers the primary SD card game folder and falls back to the same path under /sdcard/sd/.
     * Returns null when neither exists.
     */
    public static File findSdCardDir() {

        // First, try "/sdcard/glu/gunbros".
        File sdCardDir = new File("/sdcard/glu/gunbros");
        if (!sdCardDir.exists()) {
            // If that doesn't exist, try "/sdcard/sd/glu/gunbros".
            sdCardDir = new File(replaceAllOccurrences(sdCardDir.getAbsolutePath(), "/sdcard/", "/sdcard/sd/"));
        }

        return (!sdCardDir.exists() ? null : sdCardDir);
    }

    /**
     * Example: "a/b" and "a/b/" both give "a/b/", and "" gives "./".
     */
    public static final String withTrailingSlash(String szPath) {
        return normalizePath(szPath) + "/";
    }

    /**
     * Path of the resource data file in the save directory; findGameDataFile tries this location
     * first.
     */
    public static String getPlayerDataPath() {
        return getSaveDirPath() + GameLet.resFileName;
    }

    /**
     * Example: "/x/y/z.dat" gives "z.dat". A trailing slash is dropped first, so "/x/y/" gives
     * "y".
     */
    public static String getFileName(String szFilePath) {
        String ret = normalizePath(szFilePath);
        if (ret.lastIndexOf('/') != -1) {
            ret = ret.substring(ret.lastIndexOf('/') + 1);
        }
        return ret;
    }

    public static String getSdcardDataPath() {
        return withTrailingSlash("/sdcard/glu/gunbros") + GameLet.resFileName;
    }

    /**
     * Keeps the trailing slash: "/x/y/z.dat" gives "/x/y/". A name with no slash gives "/".
     */
    public static String getParentDir(String szFilePath) {
        String ret = normalizePath(szFilePath);
        int slashIndex = ret.lastIndexOf('/');
        if (slashIndex == -1) {
            ret = "/";
        } else {
            ret = ret.substring(0, slashIndex + 1);
        }
        return ret;
    }

    public static File getSaveFile(String szFileName) {
        return new File(getSaveDirPath() + szFileName);
    }

    /**
     * Under the save directory, with no trailing slash.
     */
    public static String getTempDirPath() {
        return getSaveDirPath() + "gunbros_temp";
    }

    public static String getSdcardTempDirPath() {
        return withTrailingSlash("/sdcard/glu/gunbros")
                + "gunbros_temp";
    }

    /**
     * Unlike getFileExtension, a path with no dot returns null. The last dot anywhere in the path
     * counts.
     */
    public static String getExtensionOrNull(String szPath) {
        return (szPath.lastIndexOf(".") == -1 ? null : szPath.substring(szPath.lastIndexOf(".") + 1));
    }

    /**
     * Looks in the save directory, then the SD card game folder, then its /sdcard/sd/ variant, and
     * returns the first file that exists or null.
     */
    public static File findFile(String szFileName) {
        File f = new File(getSaveDirPath() + szFileName);
        if (!f.exists()) {
            f = new File("/sdcard/glu/gunbros/" + szFileName);
            if (!f.exists()) {
                // fall back to the /sdcard/sd/ location
                String szSearchDir = replaceAllOccurrences("/sdcard/glu/gunbros",
                        "/sdcard/", "/sdcard/sd/");
                f = new File(szSearchDir + "/" + szFileName);
                if (!f.exists()) {
                    f = null;
                }
            }
        }
        return f;
    }

    /**
     * Inserts "sd/" after "sdcard/" in the SD card data path, giving the fallback location that
     * findGameDataFile checks last.
     */
    public static String getSdcardBackupPath() {
        return GameUtils.replaceAllOccurrences(GameUtils.getSdcardDataPath(), "sdcard/", "sdcard/sd/");
    }

    public static boolean hasGameFile() {
        return GameUtils.findGameDataFile() != null;
    }

    /**
     * Only the file-name part is compared: a .big suffix, or an exact match with a special
     * resource name. This differs from the suffix test on full paths used by backup.
     */
    public static boolean isSpecialFile(String fn) {
        String szFileName = GameUtils.getFileName(fn);
        if (szFileName.endsWith(".big")) return true;
        if (GameLet.specialResFiles != null) {
            for (int i = 0; i < GameLet.specialResFiles.length; ++i) {
                if (GameLet.specialResFiles[i].equals(szFileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same search order as findFile, for the resource data file.
     */
    public static File findGameDataFile() {
        File f = new File(GameUtils.getPlayerDataPath());
        if (!f.exists()) {
            f = new File(GameUtils.getSdcardDataPath());
            if (!f.exists()) {
                f = new File(GameUtils.getSdcardBackupPath());
                if (!f.exists()) {
                    f = null;
                }
            }
        }
        return f;
    }

    public static void showAlertWithMessage(String szMessage) {
        GameUtils.showOkAlert(null, szMessage, null);
    }

    /**
     * Returns the temporary folder beside wherever the data file was found, or null when none was
     * found.
     */
    public static File getTempDirFile() {
        File backupResFile = GameUtils.findGameDataFile();
        if (backupResFile == null || !backupResFile.exists()) {
            backupResFile = null;
        } else {
            backupResFile = new File(
                    backupResFile.getAbsolutePath().substring(
                            0, backupResFile.getAbsolutePath().lastIndexOf("/") + 1) + "gunbros_temp");
        }
        return backupResFile;
    }

    /**
     * A square screen counts as landscape.
     */
    public static final boolean isPortrait() {
        return GameUtils.getScreenWidth() < GameUtils.getScreenHeight();
    }

    public static final int getScreenWidth() {
        return GameLet.instance.screenWidth;
    }

    public static final int getScreenHeight() {
        return GameLet.instance.screenHeight;
    }

    public static boolean isDialogShowing() {
        return GameLet.instance.dialog != null && GameLet.instance.dialog.isShowing();
    }

    /**
     * Seeds from the current time, so each run gets a different sequence.
     */
    public static void initRandom() {
        random = new Random(System.currentTimeMillis());
    }

    /**
     * A missing activity counts as stopped.
     */
    public final static boolean isGameStopped() {
        return GameLet.instance == null ? true : (GameLet.instance != null ? GameLet.instance.gameStopped : false);
    }

    /**
     * Queries the multitouch system feature through reflection on API level 5 and above. Returns
     * false on lower levels or when the call fails.
     */
    public static boolean hasMultiTouch() {
        boolean ret = false;
        if (GameLet.instance.apiLevel >= 5) {
            PackageManager pm = GameLet.instance.getPackageManager();
            try {
                Method res = getReflectedMethod("android.content.pm.PackageManager",
                        "hasSystemFeature", new Class[]{Class.forName("java.lang.String")});
                ret = ((Boolean) res.invoke(pm, "android.hardware.touchscreen.multitouch"))
                        .booleanValue();
                Log.d("Multi touch possible = " + ret);
            } catch (Exception e) {
                Log.d("Error with determineMultiTouchPossible", e);
            }
        } else {
            Log.d("API level too low for multi-touch.");
        }
        return ret;
    }

    /**
     * Runs the same reflection query for the distinct multitouch feature on API level 8 and above.
     * Returns false on failure or on older platforms.
     */
    public static boolean hasDistinctMultiTouch() {
        boolean ret = false;
        if (GameLet.instance.apiLevel >= 8) {
            PackageManager pm = GameLet.instance.getPackageManager();
            try {
                Method res = getReflectedMethod("android.content.pm.PackageManager",
                        "hasSystemFeature", new Class[]{Class.forName("java.lang.String")});
                ret = ((Boolean) res.invoke(pm, "android.hardware.touchscreen.multitouch.distinct"))
                        .booleanValue();
                Log.d("Distinct Multi touch possible = " + ret);
                ret = !ret; // the result is inverted: true means distinct multi-touch is not available.
            } catch (Exception e) {
                Log.d("Error with determineDistinctMultiTouchPossible", e);
            }
        } else {
            Log.d("API level too low to check for distinct(broken, i.e. Nexus One) multi-touch.");
        }
        return ret;
    }

    /**
     * Reads a flag stored on the activity; showKeyboard depends on it.
     */
    public final static boolean hasKeyboard() {
        return GameLet.instance.keyboardPresent;
    }
}

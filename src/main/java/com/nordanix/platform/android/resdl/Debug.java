package com.nordanix.platform.android.resdl;

import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Simple logging class that wraps Android logging.
 */
public final class Debug {
	/**
	 * When true, devDie throws instead of logging, and every log helper below prints nothing
	 * unless this is set.
	 */
	public static boolean DEBUG = false;
	private static File m_debugFile = null;
	public static char[] rawLine = new char[80];
    /**
     * Throws only when DEBUG is set. Otherwise the message is logged at error level and execution
     * continues.
     */
    public static void devDie(String sBug) {
        if (DEBUG)
        	throw new RuntimeException(sBug);
        else
        	Log.e("GluGame", "SERIOUS ISSUE: " + sBug);
    }
    
    /**
     * Unlike devDie, this always throws, whatever DEBUG is.
     */
    public static void relDie(String sBug) {
        throw new RuntimeException(sBug);
    }
    
    /**
     * Logs the calling method's place in the code.
     */
    public static void log() {
        if (DEBUG)
            log("at " + new Throwable().getStackTrace()[1]);
    }
    
    /**
     * Logs that an exception was caught at the calling method's place in the code.
     */
    public static void logException() {
        if (DEBUG)
            log("Exception caught at " + new Throwable().getStackTrace()[1]);
    }
    
    public static void log(String s) {
        if (DEBUG) {
            Log.i("GluGame", s);
        }
    }

    /**
     * Logs only when the caller's flag (such as IAP.TO_LOG) is set, and DEBUG as for log(String).
     */
    public static void log(boolean toLog, String s) {
        if (toLog)
            log(s);
    }

    public static void log(String s, Throwable t) {
        if (DEBUG) {
            Log.i("GluGame", s + " " + t);
            t.printStackTrace();
        }
    }
    
    /**
     * Keys and values come from the same map, so index i in both arrays refers to the same entry.
     * The loop stops at the shorter array.
     */
    public static void printMapListStringProperties(String strPrefix, Map<String, List<String>> map) {
    	if (DEBUG) {
    		Object[] arrKeys = map.keySet().toArray();
    		Object[] arrValues = map.values().toArray();
    		log(strPrefix + "... Keys length: " + arrKeys.length + "   Values length: " + arrValues.length);
    		for (int i = 0; i < arrKeys.length && i < arrValues.length; i++) {
    			List<String> lst = (List<String>) arrValues[i];
    			String strLine = "map[" + i + "]: " + (i >= arrKeys.length ? "OUTOFRANGE" : (null == arrKeys[i] ? "NULL" : (arrKeys[i] instanceof String ? ((String) arrKeys[i]) : "NOTSTRING"))) + " : ";
    			// List items are joined with " ~ ", so ["a","b"] prints as "a ~ b".
    			for (int j = 0; j < lst.size(); j++) {
    				strLine = strLine + (j == 0 ? "" : " ~ ") + lst.get(j);
    			}
    			log(strLine);
    		}
    	}
    }
    
    /**
     * Logs only when DEBUG is set. The StatFs values are passed through as raw block counts, not
     * bytes.
     */
    public static void printStatFs(String strPrefix, StatFs statfs) {
    	if (DEBUG)
    		log(strPrefix+ ": blocksAvail=" + statfs.getAvailableBlocks()
        		+ " blockCount=" + statfs.getBlockCount()
        		+ " blockSize=" + statfs.getBlockSize()
        		+ " freeBlocks(donotuse)=" + statfs.getFreeBlocks());
    }
}

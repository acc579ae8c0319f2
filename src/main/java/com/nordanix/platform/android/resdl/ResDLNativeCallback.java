/*
 * Answers numbered queries from native code: resdlEvent reports whether a byte-array name is a
 * resource file as 1 or 0, and resdlStringEvent returns the resource file path as native bytes.
 */
package com.nordanix.platform.android.resdl;

import android.app.Activity;

public class ResDLNativeCallback extends Activity {
    public static int resdlEvent(int msg, int flags, byte[] key) {
        switch (msg) {
            // asks whether the given name is a resource file
            case 2: {
                String str = new String(key);
                boolean found = GluUtil.isResourceFile(str);
                return found ? 1 : 0;
            }
        }
        // Any msg other than 2 also answers 0; flags is never read.
        return 0;
    }

    public static byte[] resdlStringEvent(int msg, int flags, byte[] key) {
        final String str;
        switch (msg) {
            // asks for the resource file path
            case 1: {
                str = ResDL.getResourceFilePath();
                break;
            }
            default:
                str = null;
                break;
        }

        // An unknown msg or a null path returns null, not an empty array.
        return str != null ? GluUtil.stringToNativeByteArray(str) : null;
    }
}

// Stand-in for the Urban Airship SDK: the library's log level (an android.util.Log level).
package com.urbanairship;

import android.util.Log;

public class Logger {

	public static int logLevel = Log.INFO;
}

// Stand-in for the outside framework's Logger: writes to the Android log.
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class Logger {
	private static final String TAG = "Logger";
	/** Debug lines are written only for a debuggable app once initLogger has run (and always before). */
	private static boolean sDebug = true;

	public static void initLogger(Context context) {
		sDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/** Nothing is written to files here, so there is no writer thread to stop. */
	public static void stopWriteLogToSdCardThread() {
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (sDebug) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}

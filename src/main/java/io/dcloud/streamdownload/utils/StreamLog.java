/*
 * Thin wrappers over android.util.Log that tag every message "streamdownload"; log and info both
 * write at info level.
 */
package io.dcloud.streamdownload.utils;

import android.util.Log;

public class StreamLog {
	private static final String TAG = "streamdownload";

	public static void log(String msg) {
		Log.i(TAG, msg);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}
}

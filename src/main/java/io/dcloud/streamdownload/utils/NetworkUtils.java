package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	/** Largest app (bytes) installed as one whole package; larger ones are streamed. */
	private static final long WHOLE_PACKAGE_LIMIT = 5 * 1024 * 1024;

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 1 when an app of this size is fetched whole (connected and small enough), else 0. */
	public static int checkSizeLimit(Context context, long size) {
		return isNetworkAvailable(context) && size > 0 && size <= WHOLE_PACKAGE_LIMIT ? 1 : 0;
	}
}

// Stand-in for the outside framework's TestUtil: statistics timers in memory, per-app counters in SharedPreferences.
package io.dcloud.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class TestUtil {
	public static final String STREAM_APP_POINT = "stream_app_point";
	public static final String START_STREAM_APP = "start_stream_app";
	public static final String START_STREAM_APP_RETRY = "start_stream_app_retry";

	public static void record(String tag, String msg) {
		Log.i(tag, msg);
	}

	/** A code and the download stage it happened in. */
	public static class DCErrorInfo {
		public final int code;
		public final int stage;

		public DCErrorInfo(int code, int stage) {
			this.code = code;
			this.stage = stage;
		}
	}

	/** A named timer with a fixed number of time points (0 = not reached yet). */
	public static class PointTime {
		private static final HashMap<String, PointTime> sPoints = new HashMap<String, PointTime>();
		private static final ArrayList<DCErrorInfo> sErrors = new ArrayList<DCErrorInfo>();
		final long[] times;

		PointTime(int count) {
			times = new long[count];
		}

		public static synchronized boolean hasPointTime(String name) {
			return sPoints.containsKey(name);
		}

		public static synchronized PointTime createPointTime(String name, int count) {
			PointTime pt = new PointTime(count);
			sPoints.put(name, pt);
			return pt;
		}

		public static synchronized PointTime getPointTime(String name) {
			return sPoints.get(name);
		}

		/** Starts the timer over. */
		public static synchronized void updatePointTime(String name) {
			PointTime pt = sPoints.get(name);
			if (pt != null) {
				java.util.Arrays.fill(pt.times, 0);
			}
		}

		public synchronized void point(int index, long time) {
			if (index >= 0 && index < times.length) {
				times[index] = time;
			}
		}

		public void point(int index) {
			point(index, System.currentTimeMillis());
		}

		/** Marks the next point not reached yet. */
		public synchronized void point() {
			for (int i = 0; i < times.length; i++) {
				if (times[i] == 0) {
					times[i] = System.currentTimeMillis();
					return;
				}
			}
		}

		public static synchronized void addErrorInfo(DCErrorInfo info) {
			sErrors.add(info);
		}

		/** The timer was started (its first point reached), so its result can be sent. */
		public static synchronized boolean checkCommitEnv(Context context, String appid, String name) {
			PointTime pt = sPoints.get(name);
			return appid != null && pt != null && pt.times.length > 0 && pt.times[0] != 0;
		}

		private static SharedPreferences data(Context context) {
			return context.getSharedPreferences("stream_app_statistic", Context.MODE_PRIVATE);
		}

		public static String getData(Context context, String appid, String key) {
			return data(context).getString(appid + "_" + key, null);
		}

		public static void saveData(Context context, String appid, String key, String value) {
			data(context).edit().putString(appid + "_" + key, value).commit();
		}

		/** A status ("installed", "download_completed"...) is a value saved under its name. */
		public static boolean hasStreamAppStatus(Context context, String appid, String status) {
			return getData(context, appid, status) != null;
		}

		public static void deleteStreamAppStatus(Context context, String appid, String status) {
			data(context).edit().remove(appid + "_" + status).commit();
		}
	}

	/** Free-running timers by key: each point adds a time. */
	public static class PointTimeExt {
		private static final HashMap<String, ArrayList<Long>> sPoints = new HashMap<String, ArrayList<Long>>();

		public static synchronized void point(String key) {
			ArrayList<Long> list = sPoints.get(key);
			if (list == null) {
				sPoints.put(key, list = new ArrayList<Long>());
			}
			list.add(System.currentTimeMillis());
		}

		public static synchronized void del(String key) {
			sPoints.remove(key);
		}
	}
}

// Stand-in for the outside framework's BaseInfo: the base program's paths, modes and test flags.
package io.dcloud.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.adapter.util.SP;

public class BaseInfo {
	/** Set by DeviceInfo.initPath; each ends in "/". */
	public static String sBaseFsAppsPath;
	public static String sCacheFsAppsPath;
	public static String sBaseWap2AppTemplatePath;
	/** The wap2app template packaged with the app (assets). */
	public static String sBaseConfigTemplatePath = "data/wap2app/__template.json";
	/** The list of changes inside a wgtu (incremental update) package. */
	public static final String WGTU_UPDATE_XML = "update.xml";
	public static String sWap2AppTemplateVersion;
	/** The base program's version (parseControl). */
	public static String sBaseVersion = "";
	/** True while the first start after the app was installed over an older version (parseControl). */
	public static boolean sCoverApkRuning = false;
	public static boolean injectionGeolocationJS = false;
	/** Apps running in test mode: appid -> "__am=t". */
	public static HashMap<String, String> sAppIsTests = new HashMap<String, String>();
	/** Wap2app apps are told apart by their appid. */
	public static final String WAP2APP_APPID_PREFIX = "wap2app_";
	private static final String TEST_FILE = ".test";
	private static final String TEST_OPEN_FILE = "test_open";

	public static class BaseAppInfo {
		/** True when version a is newer than b (dotted numbers, missing parts are 0). */
		public static boolean compareVersion(String a, String b) {
			if (a == null || b == null) {
				return a != null;
			}
			String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
			for (int i = 0; i < Math.max(x.length, y.length); i++) {
				long p = part(x, i), q = part(y, i);
				if (p != q) {
					return p > q;
				}
			}
			return false;
		}

		private static long part(String[] parts, int i) {
			try {
				return i < parts.length ? Long.parseLong(parts[i].replaceAll("\\D", "")) : 0;
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	/** Reads the base program's version and tells a first start after an update (sCoverApkRuning).
	 * context: null for the one DeviceInfo knows; control: an optional control file, unused when null. */
	public static void parseControl(Context context, InputStream control) {
		if (context == null) {
			context = DeviceInfo.sApplicationContext;
		}
		if (context == null) {
			return;
		}
		try {
			sBaseVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		SharedPreferences sp = SP.getOrCreateBundle("pdr");
		String last = sp.getString("base_version", null);
		if (!TextUtils.equals(last, sBaseVersion)) {
			sCoverApkRuning = last != null;
			sp.edit().putString("base_version", sBaseVersion).commit();
		}
	}

	/** Files of the app: manifests are stored plain here, so nothing is decoded (null: not encrypted). */
	public static String handleEncryption(Context context, byte[] data) {
		return null;
	}

	/** This is the stream-app base program itself, not hosted by a helper app, a browser or an SDK. */
	public static boolean isStreamApp(Context context) {
		return true;
	}

	public static boolean isForQihooHelper(Context context) {
		return false;
	}

	public static boolean isForQihooBrowser(Context context) {
		return false;
	}

	public static boolean isPluginForStreamSdk() {
		return false;
	}

	public static boolean isStreamAppFrameworkVoice(Context context) {
		return false;
	}

	/** Stream-app statistics are collected by the stream-app base. */
	public static boolean useStreamAppStatistic(Context context) {
		return isStreamApp(context);
	}

	/** Downloads wait while a launch page loads; the runtime here shows none. */
	public static boolean isLoadingLaunchePage() {
		return false;
	}

	public static boolean isWap2AppAppid(String appid) {
		return appid != null && appid.startsWith(WAP2APP_APPID_PREFIX);
	}

	/** All of the wap2app app's files are in place: the download's completion marker (asked of the download code). */
	public static boolean isWap2AppCompleted(String appid) {
		return Boolean.TRUE.equals(PlatformUtil.invokeMethod("io.dcloud.streamdownload.utils.StorageUtils", "checkDirResourceComplete", null,
				new Class[]{String.class, String.class}, new Object[]{sBaseFsAppsPath + appid, appid}));
	}

	/** How the app was launched: the "__launcher__" extra, else the app's stored launch type. */
	public static String getLaunchType(Intent intent) {
		String type = intent == null ? null : intent.getStringExtra("__launcher__");
		if (TextUtils.isEmpty(type) && intent != null && intent.getStringExtra("appid") != null) {
			type = getLauncherData(intent.getStringExtra("appid"));
		}
		return TextUtils.isEmpty(type) ? "default" : type;
	}

	/** The launch type stored for the app ("silent" after a background preload), else "default". */
	public static String getLauncherData(String appid) {
		String type = SP.getBundleData("pdr", appid + "LAUNCHTYPE");
		return TextUtils.isEmpty(type) ? "default" : type;
	}

	/** The installed app is a test version: it carries a test file, removed with the app's folder. */
	public static boolean checkAppIsTest(String appid) {
		return !TextUtils.isEmpty(appid) && sBaseFsAppsPath != null && new File(sBaseFsAppsPath + appid, TEST_FILE).exists();
	}

	public static void createAppTestFile(String appid) {
		File file = new File(sBaseFsAppsPath + appid, TEST_FILE);
		file.getParentFile().mkdirs();
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** A test-open file in the root folder makes launches without "__am" test launches. */
	public static boolean checkTestOpenFile() {
		return DeviceInfo.sBaseFsRootPath != null && new File(DeviceInfo.sBaseFsRootPath, TEST_OPEN_FILE).exists();
	}
}

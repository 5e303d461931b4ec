package io.dcloud.streamdownload.utils;

import io.dcloud.common.util.BaseInfo;

/**
 * Where an app lives: BaseInfo.sBaseFsAppsPath + appid, its files under www.
 */
public class AppidUtils {

	public static String getAppFilePathByAppid(String appid) {
		return BaseInfo.sBaseFsAppsPath + appid;
	}

	public static String getWWWFilePathByAppid(String appid) {
		return getAppFilePathByAppid(appid) + "/www";
	}

	/** The first folder below the apps root, e.g. ".../apps/A/www/x.html" gives "A". */
	public static String getAppidByFilepath(String filepath) {
		if (filepath.startsWith("file://")) {
			filepath = filepath.substring("file://".length());
		}
		String root = BaseInfo.sBaseFsAppsPath;
		if (root != null && filepath.startsWith(root)) {
			filepath = filepath.substring(root.length());
		}
		int end = filepath.indexOf('/');
		return end < 0 ? filepath : filepath.substring(0, end);
	}

	/** Paths are computed from the appid each time: no memory is held for an app. */
	public static void clearData(String appid) {
	}
}

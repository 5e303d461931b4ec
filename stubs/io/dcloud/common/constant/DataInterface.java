// Stand-in for the framework's service URLs: every URL is built on StringConst.STREAMAPP_KEY_BASESERVICEURL().
package io.dcloud.common.constant;

import android.content.Context;
import android.content.Intent;

import io.dcloud.common.util.BaseInfo;

import java.net.URLEncoder;

public class DataInterface {

	private static String encode(String s) {
		try {
			return s == null ? "" : URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/** The query every service request carries: app, launch type, where it was started from, package, and the app's test mode. */
	public static String getUrlBaseData(Context context, String appid, String launchType, String from) {
		return "appid=" + encode(appid) + "&lt=" + encode(launchType) + "&from=" + encode(from)
				+ "&pn=" + encode(context == null ? null : context.getPackageName())
				+ (BaseInfo.sAppIsTests.containsKey(appid) ? "&" + BaseInfo.sAppIsTests.get(appid) : "");
	}

	public static String getJsonUrl(String root, String appid, String launchType, Context context, String from) {
		return root + "apps/" + encode(appid) + "/appstream.json?" + getUrlBaseData(context, appid, launchType, from);
	}

	public static String getWGTUrl(Context context, String appid, String launchType, String from) {
		return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/" + encode(appid) + "/app.wgt?"
				+ getUrlBaseData(context, appid, launchType, from);
	}

	public static String getIconImageUrl(String appid, String width) {
		return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "icon/" + encode(appid) + "?w=" + encode(width);
	}

	/** The icon, with the caller's flag as f=1 or f=0. */
	public static String getIconImageUrl(String appid, boolean flag) {
		return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "icon/" + encode(appid) + "?f=" + (flag ? 1 : 0);
	}

	public static String getDatailUrl(String appid) {
		return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "v2/apps/detail?appid=" + encode(appid);
	}

	/** A statistics point of the app (type: the point's kind, e.g. 5 = all files in place). */
	public static String getStatisticsUrl(String appid, int type) {
		return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "collect/point?appid=" + encode(appid) + "&t=" + type;
	}

	/** Where the app was started from (the launch intent's "__start_from__"), "" when unknown. */
	public static String getStreamappFrom(Intent intent) {
		if (intent == null || !intent.hasExtra("__start_from__")) {
			return "";
		}
		return String.valueOf(intent.getIntExtra("__start_from__", 0));
	}
}

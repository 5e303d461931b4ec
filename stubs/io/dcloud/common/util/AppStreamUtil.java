// Stand-in for the outside framework's AppStreamUtil: the genuineness check of a stream app.
package io.dcloud.common.util;

public class AppStreamUtil {
	/** No app is certified genuine by this build: the check stays in force and answers false. */
	public static boolean isAppStreamGenuine(String appid) {
		return false;
	}
}

// Stand-in for the outside framework's AppStatus: the runtime's state of each app, in memory.
package io.dcloud.common.util;

import java.util.HashMap;

public class AppStatus {
	private static final HashMap<String, Integer> sStatus = new HashMap<String, Integer>();

	public static synchronized void setAppStatus(String appid, int status) {
		sStatus.put(appid, status);
	}
}

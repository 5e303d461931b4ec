// Stand-in for the outside framework's StringUtil.
package io.dcloud.common.util;

import java.util.Locale;

public class StringUtil {
	public static String format(String format, Object... args) {
		return String.format(Locale.US, format, args);
	}
}

// Stand-in for the outside framework's ShortcutCreateUtil: what the launcher allows for desktop shortcuts.
package io.dcloud.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.os.Build;

public class ShortcutCreateUtil {
	/** API 26+: the launcher can pin shortcuts; before: the app holds the install-shortcut permission. */
	public static boolean canCreateShortcut(Context context) {
		if (Build.VERSION.SDK_INT >= 26) {
			ShortcutManager sm = context.getSystemService(ShortcutManager.class);
			return sm != null && sm.isRequestPinShortcutSupported();
		}
		return context.checkCallingOrSelfPermission("com.android.launcher.permission.INSTALL_SHORTCUT") == PackageManager.PERMISSION_GRANTED;
	}

	/** The launcher removes shortcuts when asked: only the uninstall broadcast before API 26 does; pinned shortcuts can only be disabled. */
	public static boolean isDeleteLaucher(Context context) {
		return Build.VERSION.SDK_INT < 26;
	}

	/** The launcher offers no shortcuts at all (API 26+ without pinning). */
	public static boolean isDisableShort(Context context) {
		return Build.VERSION.SDK_INT >= 26 && !canCreateShortcut(context);
	}
}

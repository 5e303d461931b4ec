// Stand-in for the outside framework's DialogUtil: dialogs in the base program's theme.
package io.dcloud.common.util;

import android.app.Activity;
import android.app.AlertDialog;

public class DialogUtil {
	@SuppressWarnings("deprecation")
	public static AlertDialog.Builder initDialogTheme(Activity activity) {
		return new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
	}
}

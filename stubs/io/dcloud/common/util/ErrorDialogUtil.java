// Stand-in for the outside framework's ErrorDialogUtil: tells that a module is missing from the package.
package io.dcloud.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import io.dcloud.common.DHInterface.IWebview;

public class ErrorDialogUtil {
	/** A dialog with the message, a button opening the help url, and a close button; null without an activity. */
	public static Dialog getLossDialog(IWebview webview, String msg, final String url, String module) {
		final Activity activity = webview == null ? null : webview.getActivity();
		if (activity == null) {
			return null;
		}
		return DialogUtil.initDialogTheme(activity).setTitle("提示").setMessage(msg)
				.setPositiveButton("查看帮助", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				})
				.setNegativeButton("关闭", null).create();
	}
}

// Stand-in for the outside framework's PlatformUtil: reflection, packaged files, view capture, WebView setup.
package io.dcloud.common.adapter.util;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Method;

public class PlatformUtil {
	/** Calls a no-argument method of className on target (null target: a static method); null when it cannot. */
	public static Object invokeMethod(String className, String methodName, Object target) {
		return invokeMethod(className, methodName, target, new Class[0], new Object[0]);
	}

	public static Object invokeMethod(String className, String methodName, Object target, Class[] types, Object[] args) {
		try {
			Method method = Class.forName(className).getMethod(methodName, types);
			return method.invoke(target, args);
		} catch (Exception e) {
			Logger.e("PlatformUtil", "invokeMethod " + className + "." + methodName + ": " + e);
			return null;
		}
	}

	/** A file packaged with the app (assets); null when absent. */
	public static InputStream getInputStream(String path) {
		try {
			return DeviceInfo.context().getAssets().open(path);
		} catch (Exception e) {
			return null;
		}
	}

	/** Draws the view into a new bitmap; null for a view without size. */
	public static Bitmap captureView(View view) {
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** WebViews in a secondary process get their own data folder (API 28+: one folder per process). */
	public static void disableWebViewMultiProcess(Context context) {
		if (Build.VERSION.SDK_INT < 28) {
			return;
		}
		String process = Application.getProcessName();
		if (process != null && !process.equals(context.getPackageName())) {
			try {
				WebView.setDataDirectorySuffix(process.substring(process.lastIndexOf(':') + 1));
			} catch (Throwable e) {
				// already set, or a WebView already runs in this process
			}
		}
	}
}

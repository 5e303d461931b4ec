// Stand-in for the outside framework's PdrUtil: small text and bitmap helpers.
package io.dcloud.common.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PdrUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEquals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** URL-encodes the text (UTF-8). */
	public static String encodeURL(String s) {
		try {
			return s == null ? "" : URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/** Saves the bitmap as a PNG file (parent folders made). */
	public static boolean saveBitmapToFile(Bitmap bitmap, String path) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}

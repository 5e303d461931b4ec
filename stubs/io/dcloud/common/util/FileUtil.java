// Stand-in for the outside framework's FileUtil: a small on-disk key store, shared by the app's processes.
package io.dcloud.common.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FileUtil {
	private static File file(Context context, String key) {
		return new File(context.getFilesDir(), "disk_data/" + key);
	}

	/** Stores a value (a String, a HashMap...) under key. */
	public static void saveData2Disk(Context context, String key, Serializable value) {
		File file = file(context, key);
		file.getParentFile().mkdirs();
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(value);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The value stored under key; null when none. */
	public static Object readData4Disk(Context context, String key) {
		File file = file(context, key);
		if (!file.exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static void deleteFile(Context context, String key) {
		file(context, key).delete();
	}
}

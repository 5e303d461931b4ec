// Stand-in for the outside framework's DHFile: file and folder operations by path.
package io.dcloud.common.adapter.io;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.IOUtil;

public class DHFile {
	/** The handle of a path (a File). */
	public static Object createFileHandler(String path) {
		return new File(path);
	}

	public static InputStream getInputStream(Object handle) throws IOException {
		return new FileInputStream(handle instanceof File ? (File) handle : new File(String.valueOf(handle)));
	}

	public static boolean isExist(String path) {
		return path != null && new File(path).exists();
	}

	/** The whole file; null when it cannot be read. */
	public static byte[] readAll(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			return IOUtil.getBytes(in);
		} catch (IOException e) {
			return null;
		} finally {
			IOUtil.close(in);
		}
	}

	/** Writes the stream to path (parent folders made), replacing the file. */
	public static void writeFile(InputStream in, String path) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	/** Renames a file or folder: 1 when done, -1 otherwise (also when the source is missing). */
	public static int rename(String from, String to) throws IOException {
		File src = new File(from);
		if (!src.exists()) {
			return -1;
		}
		File dst = new File(to);
		if (dst.exists()) {
			deleteFile(to);
		}
		return src.renameTo(dst) ? 1 : -1;
	}

	/** Deletes a file or a folder with all it holds. */
	public static boolean delete(String path) {
		return path != null && delete(new File(path));
	}

	private static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete() || !file.exists();
	}

	/** Like delete, but tells when something stays behind. */
	public static void deleteFile(String path) throws IOException {
		if (!delete(path)) {
			throw new IOException("cannot delete " + path);
		}
	}

	/** Copies a file or folder over to, replacing what is there. */
	public static int copyFile(String from, String to) {
		return copyFile(from, to, false, true);
	}

	/** Copies (or with deleteSource, moves) a file or folder; overwrite false keeps files already at the target. 1 when done, -1 otherwise. */
	public static int copyFile(String from, String to, boolean deleteSource, boolean overwrite) {
		try {
			copy(new File(from), new File(to), overwrite);
			if (deleteSource) {
				delete(from);
			}
			return 1;
		} catch (IOException e) {
			return -1;
		}
	}

	private static void copy(File src, File dst, boolean overwrite) throws IOException {
		if (src.isDirectory()) {
			dst.mkdirs();
			File[] children = src.listFiles();
			if (children != null) {
				for (File child : children) {
					copy(child, new File(dst, child.getName()), overwrite);
				}
			}
		} else if (src.exists()) {
			if (dst.exists() && !overwrite) {
				return;
			}
			writeFile(new FileInputStream(src), dst.getPath());
		} else {
			throw new IOException("missing " + src);
		}
	}

	/** Copies a folder packaged with the app (assets) to dest. */
	public static void copyDir(String assetDir, String dest) throws IOException {
		AssetManager assets = DeviceInfo.sApplicationContext.getAssets();
		String[] names = assets.list(assetDir);
		new File(dest).mkdirs();
		if (names == null) {
			return;
		}
		for (String name : names) {
			String child = assetDir + "/" + name;
			String[] grandChildren = assets.list(child);
			if (grandChildren != null && grandChildren.length > 0) {
				copyDir(child, dest + "/" + name);
			} else {
				writeFile(assets.open(child), dest + "/" + name);
			}
		}
	}
}

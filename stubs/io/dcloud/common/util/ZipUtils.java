// Stand-in for the outside framework's ZipUtils: unpacks zip files.
package io.dcloud.common.util;

import io.dcloud.common.adapter.io.DHFile;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipUtils {
	/** Unpacks the zip into folder (made when missing); an entry that would land outside it is refused. */
	public static void upZipFile(File zip, String folder) throws ZipException, IOException {
		File dest = new File(folder);
		dest.mkdirs();
		String root = dest.getCanonicalPath() + File.separator;
		ZipFile zipFile = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(dest, entry.getName());
				if (!target.getCanonicalPath().startsWith(root)) {
					throw new ZipException("entry outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				DHFile.writeFile(zipFile.getInputStream(entry), target.getPath());
			}
		} finally {
			zipFile.close();
		}
	}

	public static void unzip(File zip, String folder) throws ZipException, IOException {
		upZipFile(zip, folder);
	}
}

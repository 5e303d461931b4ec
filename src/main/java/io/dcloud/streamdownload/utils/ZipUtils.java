/*
 * Same delegation: unzips a file into a destination directory through common ZipUtils.upZipFile.
 */
package io.dcloud.streamdownload.utils;

import java.io.File;
import java.io.IOException;

public class ZipUtils {
	public static void unzip(File zip, String dest) throws IOException {
		io.dcloud.common.util.ZipUtils.upZipFile(zip, dest);
	}
}

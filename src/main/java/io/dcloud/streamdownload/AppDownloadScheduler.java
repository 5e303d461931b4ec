/*
 * Downloads an app's offline package through the shared DownloadManager, then unzips it into the
 * app's www directory and broadcasts the result. scheduleDownload checks for a completion marker
 * in the app directory first. If the marker is there, it broadcasts success without queuing
 * anything. Otherwise it queues a task whose callback either forwards a failed status, or unzips
 * the package, writes the marker and broadcasts success. Preload downloads also flag the app as
 * silent and request a desktop shortcut.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.graphics.Bitmap;

import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.MessageHandler;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.JSONUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.streamdownload.utils.StreamLog;
import io.dcloud.streamdownload.utils.ZipExtractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.ZipException;

import org.json.JSONObject;

public class AppDownloadScheduler {
	Context context;
	public AppDownloadScheduler(Context context)
	{
		this.context = context;
	}
	
	/**
	 * 创建离线资源下载回调
	 * 
	 * @param appid
	 * @param type
	 * @return
	 */
	private DownloadCallback createDownloadCallback(final String appid,
			final String type) {
		// The callback captures appid, but its own type parameter shadows the captured type, so
		// the broadcasts and the preload check use the type the downloader reports.
		return new DownloadCallback() {

			@Override
			public void onDownloadFinish(String url, String zipFilePath, String type,
					int status, int code) { // 离线资源下载完成的回调
				StreamLog.log("ZipFileTaskManager#zip download finish callback");

				String wwwDirPath = AppidUtils.getWWWFilePathByAppid(appid);
				// 下载失败直接广播结果。成功则解压后广播结果
				if (status == 2) {
					AppStreamUtils.sendDownloadFinishBroadcast(context, url,
							wwwDirPath, appid, type,
							AppStreamUtils.CONTRACT_TYPE_ZIP_FILE,
							status);
					return;
				}

				// wgt文件的路径
				File fileZip = new File(zipFilePath);

				// www文件路径
				File fileDir = new File(wwwDirPath);

				String wwwPath = wwwDirPath + "/";
				try {
					ZipExtractor.unzip(new File(zipFilePath), wwwPath);
					// This runs only after a successful unzip, so a failed extraction never flags
					// the app silent or requests a shortcut.
					if ("StreamAppUpdataPreload"
							.equals(type)) {// 离线预下载的应用在下载完成之后创建快捷方式到桌面
						SP.setBundleData("pdr", appid + "LAUNCHTYPE", "silent");
						String appName = readAppName(appid);
						sendShortcutIconLoad(appid, appName);
					}
				} catch (ZipException e) {
					// Both failure branches delete the partly extracted www directory and the
					// archive; no completion marker is written, so a later scheduleDownload queues
					// the download again.
					StorageUtils.delete(fileDir);
					fileZip.delete();

					AppStreamUtils.sendDownloadFinishBroadcast(context, url,
							wwwDirPath, appid, type,
							AppStreamUtils.CONTRACT_TYPE_ZIP_FILE,
							AppStreamUtils.CONTRACT_STATUS_FAIL);
					StreamLog.log("upzip error : ZipException");
					return;
				} catch (IOException e) {
					StorageUtils.delete(fileDir);
					fileZip.delete();

					AppStreamUtils.sendDownloadFinishBroadcast(context, url,
							wwwDirPath, appid, type,
							AppStreamUtils.CONTRACT_TYPE_ZIP_FILE,
							AppStreamUtils.CONTRACT_STATUS_FAIL);
					StreamLog.log("upzip error : IOException");
					return;
				}
				StreamLog
						.log("ZipFileTaskManager#callback unzip succeed and put a complete flag");
				// The marker goes into the same app directory that scheduleDownload checks, and
				// only after extraction succeeded.
				StorageUtils.putDirResourceCompleteFile(AppidUtils
						.getAppFilePathByAppid(appid));
				AppStreamUtils.sendDownloadFinishBroadcast(context, url,
						wwwDirPath, appid, type, AppStreamUtils.CONTRACT_TYPE_ZIP_FILE,
						AppStreamUtils.CONTRACT_STATUS_SUCCESS);
			}
		};
	}

	/**
	 * <BR>
	 * 1. 通过downloader下载离线文件<BR>
	 * 2.文件存在时的处理<BR>
	 * 3.管理Task<BR>
	 * 
	 * @Param url 离线文件URL,作为Task的期serialNo<BR>
	 * @Param appid 离线appid<BR>
	 * @Param type 区分离线类型，普通的可以区分不同型号的资源，详情页和APP应用对应不同的value，<BR>
	 */
	public void scheduleDownload(final String appid, final String url,
			final int priority, final String type) {
		// 加到DownloadManager中
		DownloadManager.Task task = new DownloadManager.Task();
		task.url = url;
		task.savePath = AppidUtils.getAppFilePathByAppid(appid)+"/install.wgt";
		task.priority = priority;
		task.type = type;
		task.callback = createDownloadCallback(appid, type);

		String wwwDirPath = AppidUtils.getWWWFilePathByAppid(appid);

		// An app directory that already carries the marker is reported as a success without
		// touching DownloadManager.
		if (StorageUtils.checkDirResourceComplete(
				AppidUtils.getAppFilePathByAppid(appid), appid)) {
			StreamLog
					.log("ZipFileTaskManager find zip dir complete flag. Don't schedule the task : "
							+ url);

			AppStreamUtils.sendDownloadFinishBroadcast(context, url,
					wwwDirPath, appid, type, AppStreamUtils.CONTRACT_TYPE_ZIP_FILE,
					AppStreamUtils.CONTRACT_STATUS_SUCCESS);
			return;
		}

		DownloadManager.getInstance().addTask(context, task);
	}

	/**
	 * 通过任务标识取消下载
	 * 
	 * @param flag
	 * @param priority
	 */
	public void cancelDownload(String flag, final int priority) {
		// Only url and priority are filled in, and this task is passed to cancelTask; flag goes
		// into the url field, the same field scheduleDownload fills with the download URL.
		DownloadManager.Task task = new DownloadManager.Task();
		task.url = flag;
		task.priority = priority;
		DownloadManager.getInstance().cancelTask(task);
	}
	public void sendShortcutIconLoad(String appid,String appName) {
		// The icon URL is built from the appid and the screen width in pixels as a string; for
		// example, a 1080-pixel display passes "1080".
		String iconUrl = DataInterface.getIconImageUrl(
				appid, ""
						+ context.getResources().getDisplayMetrics().widthPixels);
		MessageHandler.sendMessage(new ShortcutIconMessage(this, iconUrl,
				appid, appName), null);
	}

	/**
	 * Looks up an existing shortcut by title alone; if one with the same title is found, nothing
	 * is created.
	 */
	final void createShortcutIfAbsent(Context context, String appid,
			String title, Bitmap icon, String className,
			String intentActivityName, JSONObject intentArgv) {
		boolean hasShortcut = ShortCutUtil.hasShortcut(context, title);
		if (hasShortcut) {
			Logger.i("alread has shortcut.");
			return;
		}
		ShortCutUtil.createShortcutToDeskTop(context, appid, title, icon,
				className, intentArgv, true);
	}
	private String readAppName(String appid) {
		String manifest;
		try {
			String path = StorageUtils.getAppManifestPath(appid);
			FileInputStream fis = new FileInputStream(path);

			// The bytes are first taken as plain text and are replaced by the result of
			// BaseInfo.handleEncryption whenever that result is non-null.
			byte[] bytes = IOUtil.getBytes(new UnicodeInputStream(fis, Charset
					.defaultCharset().name()));
			String content = new String(bytes);
			String decodeManifest = decryptManifest(bytes);
			if (decodeManifest != null) {
				content = decodeManifest;
			}
			manifest = content;
		} catch (IOException e) {
			e.printStackTrace();
			Logger.e("parseConfig error=" + e.getMessage());
			// If the manifest cannot be read, the appid is returned as the name.
			return appid;
		}
		String name = appid;
		try {
			// A JSON parse error is swallowed and leaves the appid as the name.
			JSONObject obj = new JSONObject(manifest);
			name = JSONUtil.getString(obj, "name");
		} catch (Exception e) {
		}
		return name;
	}
	private String decryptManifest(byte[] data) {
		return BaseInfo.handleEncryption(context, data);
	}
	
}

/*
 * Static helpers for stream apps: the download-status and broadcast contract, a one-entry cache of
 * the parsed appstream.json, status checks for apps, pages and resource files, upkeep of the
 * shared wap2app template, path and URL builders, and app removal. Most status checks first test
 * the completion marker through StorageUtils.checkDirResourceComplete and only then fall back to
 * getCachedAppInfo, which parses through parseAppJson and parsePageNode. The mutable state is the
 * static cachedAppInfo plus the BaseInfo statics that getBaseTemplate reads and writes.
 * getWap2AppIndexUrl calls getBaseTemplate on every call, so building that URL can touch the file
 * system.
 */
package io.dcloud.streamdownload.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.PermissionUtil;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.ShortcutCreateUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.common.util.ZipUtils;
import io.dcloud.streamdownload.AppInfo;
import io.dcloud.streamdownload.PageInfo;
import io.dcloud.streamdownload.ResourceInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static.
 */
public class AppStreamUtils implements IReflectAble {

	// 优先级常量。
	public static final int PRIORITY_MIN = 1;
	/**
	 * parseAppJson sets levels from these values: 1 for the index page, 100 for each named page
	 * and 200 for the synthetic idle page.
	 */
	public static final int PRIORITY_APP_LIST = 0;
	public static final int PRIORITY_NORMAL = 100;
	public static final int PRIORITY_MAX = 200;
	// 流程序页面、资源文件状态常量。
	public static final int CONTRACT_STATUS_UNFINISHED = 0;
	public static final int CONTRACT_STATUS_SUCCESS = 1;
	public static final int CONTRACT_STATUS_FAIL = 2;
	/**
	 * checkPageStatus returns this when no page matches the path, and checkPageOrResourceStatus
	 * then falls back to checkResourceStatus.
	 */
	public static final int CONTRACT_STATUS_NOT_FOUND = 3;
	/**
	 * Has the same value, 2, as CONTRACT_STATUS_FAIL; checkPageOrResourceStatus returns it when
	 * the file itself is absent.
	 */
	public static final int CONTRACT_STATUS_PAGE_FAILED = 2;
	// 下载流程序下载状态广播通信数据
	public static final String CONTRACT_INTENT_EXTRA_STATUS = "status";
	public static final String CONTRACT_INTENT_EXTRA_URL = "url";
	public static final String CONTRACT_INTENT_EXTRA_FILE = "filepath";
	public static final String CONTRACT_INTENT_EXTRA_APPID = "appid";
	public static final String CONTRACT_INTENT_EXTRA_FLAG = "flag";
	public static final String CONTRACT_INTENT_EXTRA_TYPE = "type";
	public static final String CONTRACT_INTENT_EXTRA_CODE = "code";
	/**
	 * 下载资源文件broadcast类型
	 */
	public static final int CONTRACT_TYPE_SINGLE_FILE = 0;// 单个资源文件
	/**
	 * Passed as the "type" extra of the download-finish broadcast.
	 */
	public static final int CONTRACT_TYPE_ZIP_FILE = 1;
	public static final int CONTRACT_TYPE_STREAM_JSON = 2;
	public static final int CONTRACT_TYPE_STREAM_PAGE = 3;
	public static final int CONTRACT_TYPE_STREAM_MAIN_PAGE = 4;
	public static final int CONTRACT_TYPE_STREAM_APP = 5;
	public static final int CONTRACT_TYPE_PAGE_ZIP = 6;
	public static final int CONTRACT_TYPE_IDLE_ZIP = 7;
	public static final int CONTRACT_TYPE_WAP2APP_INDEX_ZIP = 8;
	
	/**
	 * Only a suffix: sendDownloadFinishBroadcast puts the package name in front of it to form the
	 * action.
	 */
	public static String CONTRACT_BROADCAST_ACTION = ".streamdownload.downloadfinish";

	// 通用模板文件名
	public static final String F_WAP2APP = "wap2app__template/";
	// 通用模板临时文件名
	public static final String F_WAP2APP_TEMP = "wap2app_temp/";
	// 通用模板zip文件名
	public static final String F_WAP2APP_ZIP = "wap2app__template.zip";
	/**
	 * 流应用服务根地址
	 */
	public static String URL_ROOT() {
		// Delegates on each call, so the root is not cached in this class.
		return StringConst.STREAMAPP_KEY_BASESERVICEURL();
	}

	/**
	 * Escapes only these seven characters; "/" and non-ASCII text pass through unchanged. "%" must
	 * be replaced first, or the escapes added later would be escaped again: "a b%" becomes "a
	 * b%25" and then "a%20b%25", whereas doing "%" last would turn "%20" into "%2520".
	 */
	static String urlEncode(String encodedStr) {
		String ret = encodedStr.replace("%", "%25");
		ret = ret.replace(" ", "%20");
		ret = ret.replace("#", "%23");
		ret = ret.replace("+", "%2b");
		ret = ret.replace("?", "%3f");
		ret = ret.replace("&", "%26");
		ret = ret.replace("=", "%3d");
		return ret;
	}

	/**
	 * The single cached entry; getCachedAppInfo replaces it on a miss whenever appstream.json
	 * exists.
	 */
	private static AppInfo cachedAppInfo = null;

	/**
	 * Single-entry cache keyed by appid. A hit is marked valid again. Otherwise appstream.json is
	 * parsed only if it exists, and its result replaces the cached entry; without it the result is null.
	 */
	private static AppInfo getCachedAppInfo(String appid) {
		if (null != cachedAppInfo && appid.equals(cachedAppInfo.getAppId())) {
			cachedAppInfo.setValid(true);
			return cachedAppInfo;
		} else {
			String appPath = getJsonFilePath(appid);
			File file = new File(appPath);
			if (file.exists()) {
				// If parsing fails, the cache is set to null, so that null is returned and the
				// next call parses again.
				cachedAppInfo = parseAppJson(appPath, appid);
			}
			return file.exists() ? cachedAppInfo : null;
		}
	}

	/**
	 * Status order: the completion marker wins; otherwise the app's own status in the JSON is
	 * mapped 0 to unfinished, 1 to success and anything else to fail. A missing appstream.json
	 * also counts as fail.
	 */
	public static int checkAppStatus(String appId) {
		// <a>所有文件完成下载，则是成功状态。
		boolean success = StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appId), appId);
		if (success) {
			return CONTRACT_STATUS_SUCCESS;
		}

		// <a>存在或者缺失文件，则查看AppInfo状态。
		AppInfo appInfo = getCachedAppInfo(appId);
		if (null == appInfo) {
			return CONTRACT_STATUS_FAIL;
		}
		switch (appInfo.getStatus()) {
		case 0:
			return CONTRACT_STATUS_UNFINISHED;
		case 1:
			return CONTRACT_STATUS_SUCCESS;
		default:
			return CONTRACT_STATUS_FAIL;
		}
	}
	/**
	 * Resolves the appid from the path, then looks for an exact string match against the app's
	 * resource file paths; a missing app JSON gives false.
	 */
	public static boolean checkFilepathValidity(String filepath) {
		String appId = AppidUtils.getAppidByFilepath(filepath);
		AppInfo appInfo = getCachedAppInfo(appId);
		if (null == appInfo) {
			return false;
		}
		List<ResourceInfo> list = appInfo.getResources();
		if (filepath.startsWith("file://")) {
			filepath = filepath.substring("file://".length());
		}
		for (ResourceInfo resourceInfo : list) {
			if (filepath.equals(resourceInfo.getFilePath())) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Checks run in this order: file existence, the app completion marker, the page entry, and
	 * last plain resource existence.
	 */
	public static int checkPageOrResourceStatus(String filepath, String appId) {
		// <a>如果filepath本身不存在。
		boolean exist = true;
		if (filepath.startsWith("file://")) {
			filepath = filepath.substring("file://".length());
		}
		File file = new File(filepath);
		exist = file.exists();
		if (!exist) {
			StreamLog.debug("AppStreamUtils#checkPageOrResourceStatus : not exist " + filepath);
			return CONTRACT_STATUS_PAGE_FAILED;
		}

		// <a>所有文件完成下载，则是成功状态。
		boolean success = StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appId), appId);
		if (success) {
			return CONTRACT_STATUS_SUCCESS;
		}

		// <a>先检查page状态。
		int code = checkPageStatus(filepath, appId);
		if (code != CONTRACT_STATUS_NOT_FOUND) {
			return code;
		} else {// <a>如果未找到page，再检查一次resource状态。
			StreamLog.debug("AppStreamUtils#checkPageOrResourceStatus : Not a page. Check resource status.");
			// The file was found to exist at the start, so this fallback reports success unless
			// the file is removed in between.
			return checkResourceStatus(filepath);
		}
	}
	/**
	 * Does not test whether the file exists. The first page whose file path equals the stripped
	 * path decides the result; with no match it returns CONTRACT_STATUS_NOT_FOUND.
	 */
	public static int checkPageStatus(String filepath, String appId) {
		//检查AppZip，如果全部下载完成则直接返回成功。
		boolean success = StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appId), appId);
		if (success) {
			return CONTRACT_STATUS_SUCCESS;
		}

		// <a>取AppInfo
		AppInfo appInfo = getCachedAppInfo(appId);
		if (null == appInfo) {
			return CONTRACT_STATUS_FAIL;
		}

		// <a>根据filepath取StreamPage
		if (filepath.startsWith("file://")) {
			filepath = filepath.substring("file://".length());
		}
		for (PageInfo pageInfo : appInfo.getPages()) {
			if (pageInfo.getFilePath().equals(filepath)) {
				switch (pageInfo.getStatus()) {
				case 0:
					return CONTRACT_STATUS_UNFINISHED;
				case 1:
					return CONTRACT_STATUS_SUCCESS;
				default:
					return CONTRACT_STATUS_FAIL;
				}
			}
		}

		return CONTRACT_STATUS_NOT_FOUND;
	}
	/**
	 * Existence on disk is the only test; the app JSON is not consulted.
	 */
	public static int checkResourceStatus(String filepath) {
		if (filepath.startsWith("file://")) {
			filepath = filepath.substring("file://".length());
		}
		File file = new File(filepath);
		boolean exist = file.exists();
		if (exist) {
			return CONTRACT_STATUS_SUCCESS;
		}
		return CONTRACT_STATUS_FAIL;
	}
	/**
	 * Writes the marker in the same app directory that hasCompletedFile and the status checks pass
	 * to checkDirResourceComplete.
	 */
	public static void createCompletedFile(String appId) {
		String appPath = AppidUtils.getAppFilePathByAppid(appId);
		StorageUtils.putDirResourceCompleteFile(appPath);
	}
	/**
	 * Clears the "pdr" bundle keys appid + "_smart_update_need_update" and appid + "LAUNCHTYPE",
	 * the "installed" status and the app's stored permissions.
	 */
	public static void deleteAppBundleData(Context context, String appid) {
		SP.removeBundleData("pdr", appid + "_smart_update_need_update");
		TestUtil.PointTime.deleteStreamAppStatus(context, appid, "installed");
		SP.removeBundleData("pdr", appid + "LAUNCHTYPE");
		PermissionUtil.clearPermission(context, appid);
	}
	/**
	 * Full removal: the pending download task, files, splash, icon, installed id, shortcut, bundle
	 * data, a removal broadcast and in-memory data. needKeep true only suppresses the prompt to
	 * delete the shortcut by hand.
	 */
	public static void deleteAppStream(StreamAppMainActivity mainActivity, Activity context, StreamAppManager appManager, String appId, String appName,
			boolean needKeep) {
		// <a>先删除下载列表中此appId的任务。
		if (null != mainActivity) {
			mainActivity.removeDownloadAppTaskByID(appId);
		}
		// <a>删除已下载的压缩包和解压内容。
		String appPath = AppidUtils.getAppFilePathByAppid(appId);
		 // The directory is renamed and then deleted on a background thread, so this returns
		 // before the delete finishes.
		 AppStreamUtils.removeInstalledApplication(appPath);

		// <a>删除appSplash
		 StorageUtils.removeAppSplash(appId);
		// <a>删除icon
		StorageUtils.removeIconFile(context, appId);

		if (StreamAppManager.getInstance() != null)
			StreamAppManager.getInstance().deleteInstalledAppID(appId);
		// The calling activity's class is the shortcut target, unless the BaseInfo helper check
		// selects the fixed list activity class.
		String appClsName = context.getClass().getName();

		// <a>删除快捷方式
		ShortCutUtil.removeShortcutFromDeskTop(context, appId, appName,
				(BaseInfo.isForQihooHelper(context) ? "io.dcloud.appstream.StreamAppListFakeActivity" : appClsName), null);
		// The manual-delete toast shows when shortcuts can be created but the launcher does not
		// report deletion support, or when shortcuts are not disabled yet cannot be created.
		if (!needKeep) {
			if (ShortcutCreateUtil.canCreateShortcut(context) && !ShortcutCreateUtil.isDeleteLaucher(context)) {
				Toast.makeText(context.getApplicationContext(), "请手动删除桌面“" + appName + "”快捷方式", Toast.LENGTH_SHORT).show();
			} else if (!ShortcutCreateUtil.isDisableShort(context) && !ShortcutCreateUtil.canCreateShortcut(context)) {
				Toast.makeText(context.getApplicationContext(), "请手动删除桌面“" + appName + "”快捷方式", Toast.LENGTH_SHORT).show();
			}
		}

		// <a>删除保存到SP里的标志
		deleteAppBundleData(context, appId);

		// <p>发送删除广播。
		Intent intent = new Intent("remove-app_action");
		intent.putExtra("appid", appId);
		context.sendBroadcast(intent);
		
		// <a>删除内存中的存储
		AppidUtils.clearData(appId);
		BaseInfo.sAppIsTests.remove(appId);
	}
	/**
	 * Returns the installed wap2app template version, or null if any step throws. Possible
	 * triggers for a refresh are a newer bundled template during a cover install, a pending
	 * upgrade zip, or a missing __template.json. After a refresh, or when nothing is cached, the
	 * version is re-read and stored in BaseInfo.sWap2AppTemplateVersion; otherwise the cached
	 * value is returned.
	 */
	public static String getBaseTemplate() {
		String version = null;
		// 覆盖安装时候通知模板需要更新
		boolean isUpdate = false;
		try {
			isUpdate = false;
			if (BaseInfo.sCoverApkRuning && new File(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP + "__template.json").exists()) {

				// "old" is read from the bundled config template and "tem" from the extracted
				// copy; the default template is restored when compareVersion(old, tem) returns
				// true.
				InputStream is = PlatformUtil.getInputStream(BaseInfo.sBaseConfigTemplatePath);
				String old = getTemplateVersion(is);
				IOUtil.close(is);
				is = DHFile.getInputStream(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP + "__template.json");
				String tem = getTemplateVersion(is);
				IOUtil.close(is);
				if (BaseInfo.BaseAppInfo.compareVersion(old, tem)) {
					// 模板需要覆盖更新
					isUpdate = true;
					// 需要删除旧文件重新拷贝
					restoreDefaultTemplate();
				}
			}
			if (DHFile.isExist(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_ZIP)) {
				// <a>有通用模板升级包
				isUpdate = true;
				// <a>先把当前通用模板文件夹改名
				int status = DHFile.rename(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP, BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_TEMP);
				// <a>解压升级包至新文件夹，解压失败时恢复原模板
				try {
					ZipUtils.upZipFile(new File(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_ZIP), BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP);
				} catch (IOException e) {
					if (status == 1) {
						DHFile.rename(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_TEMP, BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP);
					}
					// Rethrowing lands in the outer catch, so the method returns null and the
					// cached version is left unchanged.
					throw e;
				}
				// When the rename did not return 1, neither the temp folder nor the zip is deleted
				// here, so the zip is found and unpacked again on the next call.
				if (status == 1) {
					// <a>升级包解压后后台删除旧模板和升级包
					ThreadPool.self().addThreadTask(new Runnable() {
						@Override
						public void run() {
							try {
								DHFile.deleteFile(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_TEMP);
								DHFile.deleteFile(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_ZIP);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
				}
			} else {
				if (!(new File(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP + "__template.json").exists())) {
					restoreDefaultTemplate();
					isUpdate = true;
				}
			}
			// TextUtils.isEmpty is true for both null and "", so a first call always reads the
			// file.
			if (isUpdate || TextUtils.isEmpty(BaseInfo.sWap2AppTemplateVersion)) {
				InputStream is = DHFile.getInputStream(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP + "__template.json");
				version = getTemplateVersion(is);
				BaseInfo.sWap2AppTemplateVersion = version;
				IOUtil.close(is);

			}else{
				version = BaseInfo.sWap2AppTemplateVersion;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
	/**
	 * Moves the current template aside, copies "data/wap2app" into its place and deletes the moved
	 * copy in the background. Errors are only printed, so getBaseTemplate goes on to read
	 * __template.json as if the copy had worked.
	 */
	private static void restoreDefaultTemplate(){
		// <a>先把当前通用模板文件夹改名
		try {
			int status = DHFile.rename(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP, BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_TEMP);
			DHFile.copyDir("data/wap2app", BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP);
			if (status == 1) {
				ThreadPool.self().addThreadTask(new Runnable() {
					@Override
					public void run() {
						try {
							DHFile.deleteFile(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_TEMP);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reads the whole stream through UnicodeInputStream, decodes it with the platform default
	 * charset and returns optString("version"). That is "" when the key is absent and null on any
	 * read or parse error. The caller closes the stream.
	 */
	public static String getTemplateVersion(InputStream is) {
		String version = null;
		try {
			byte[] bytes = IOUtil.getBytes(new UnicodeInputStream(is, Charset.defaultCharset().name()));
			String valueStr = new String(bytes);
			JSONObject obj = new JSONObject(valueStr);
			version = obj.optString("version");
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return version;
	}

	/**
	 * The zip paths are the app directory plus a fixed file name; for example idle.zip resolves to
	 * <app dir>/idle.zip.
	 */
	public static String getIdleZipFilePath(String appid) {
		return AppidUtils.getAppFilePathByAppid(appid) + "/idle.zip";
	}
	public static String getIndexZipFilePath(String appid) {
		return AppidUtils.getAppFilePathByAppid(appid) + "/index.zip";
	}
	public static String getJsonFilePath(String appid) {
		return AppidUtils.getAppFilePathByAppid(appid) + File.separator + "appstream.json";
	}
	/**
	 * Uses URL_ROOT() as the service base; DataInterface builds the rest.
	 */
	public static String getJsonUrl(String appId, String launchType, Context context, String from) {
		return DataInterface.getJsonUrl(URL_ROOT(), appId, launchType, context, from);
	}
	public static String getOldSiteMapFilePath(String appid) {
		return AppidUtils.getAppFilePathByAppid(appid) + File.separator + "sitemap.json";
	}
	public static String getPagesZipFilePath(String appid) {
		return AppidUtils.getAppFilePathByAppid(appid) + "/pages.zip";
	}
	/**
	 * The sitemap paths are built from StorageUtils.FILE_ROOT, not from getAppFilePathByAppid, so
	 * the app-directory removal does not reach them.
	 */
	public static String getSiteMapFileDirectoryPath(String appid) {
		return StorageUtils.FILE_ROOT + File.separator + "sitemap" + File.separator + appid;
	}
	public static String getSiteMapFilePath(String appid) {
		return StorageUtils.FILE_ROOT + File.separator + "sitemap" + File.separator + appid + File.separator + "_sitemap.json";
	}
	public static String getWap2AppIndexFilePath(String appid) {
		return AppidUtils.getAppFilePathByAppid(appid) + "/wap2app_index.zip";
	}
	/**
	 * Calls getBaseTemplate on each call; Java concatenation turns a null version into "&tv=null".
	 */
	public static String getWap2AppIndexUrl(String appId, String launchType, Context context, String from) {
		return StringConst.STREAMAPP_KEY_BASESERVICEURL()+"w2a/index/v2?" + DataInterface.getUrlBaseData(context, appId, launchType, from)
				+ "&tv=" + getBaseTemplate();
	}
	public static boolean hasCompletedFile(String appId) {
		String appPath = AppidUtils.getAppFilePathByAppid(appId);
		return StorageUtils.checkDirResourceComplete(appPath, appId);
	}
	/**
	 * Returns null when the file cannot be read or the JSON is invalid. A null read leaves the
	 * source empty, which the JSON parser rejects. A missing "rooturl", or a page without "href",
	 * also yields null.
	 */
	public static AppInfo parseAppJson(String path, String appId) {

		// <a>读取应用的json配置文件
		String source = "";
		try {
			byte[] jsonBytes = DHFile.readAll(path);
			if (null != jsonBytes) {
				source = new String(jsonBytes);
			} else {
				StreamLog.debug("AppStreamUtils#parseAppJson : FileNotFoundException.");
				source = "";
			}
		} catch (Exception e) {
			StreamLog.debug("AppStreamUtils#parseAppJson : IOException.");
			e.printStackTrace();
			// A read failure records the same error info as the JSON failure below.
			TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(14, 1));
			return null;
		}

		// <a>解析应用json配置信息
		AppInfo appInfo;
		JSONObject originJson;
		try {
			originJson = new JSONObject(source);
			String rooturl = originJson.getString("rooturl");
			appInfo = new AppInfo(rooturl, appId);
			appInfo.setAppId(appId);

			// <a>parse index
			JSONObject index = originJson.optJSONObject("index");
			// The index page gets level PRIORITY_MIN and the index flag. isNull is true for both
			// absent and JSON-null keys, so each zip URL is set only when a real value is present.
			if (index != null) {
				PageInfo indexPage = parsePageNode(index, rooturl, appId);
				appInfo.setIndexPage(indexPage);
				indexPage.setAppInfo(appInfo);
				indexPage.setLevel(PRIORITY_MIN);
				indexPage.setIndex(true);
				if (!index.isNull("zip")) {
					indexPage.setZipUrl(index.optString("zip"));
				}
				if (!index.isNull("zip_pages")) {
					indexPage.setPagesZipUrl(index.optString("zip_pages"));
				}
				if (!index.isNull("zip_idle")) {
					indexPage.setIdleZipUrl(index.optString("zip_idle"));
				}
			}
			// <a>parse pages
			JSONObject pages = originJson.optJSONObject("pages");
			if (pages != null) {
				// Pages are read in the JSONObject's key order, and each key becomes the page
				// name. A value that is not an object throws, and the whole parse then returns
				// null.
				Iterator<String> it = pages.keys();
				while (it.hasNext()) {
					String key = it.next();
					JSONObject node = pages.getJSONObject(key);
					PageInfo page = parsePageNode(node, rooturl, appId);
					page.setName(key);
					page.setAppInfo(appInfo);
					page.setLevel(PRIORITY_NORMAL);
					appInfo.addPage(page);
				}
			}

			// <a>parse idle
			JSONObject idle = originJson.optJSONObject("idle");
			if (idle != null) {
				// The idle page's URL is synthetic (rooturl + "idle"). Unlike listed resources in
				// parsePageNode, idle resources already on disk are marked status 1; empty entries
				// are skipped.
				PageInfo idlePage = new PageInfo(rooturl + "idle", "idle", appId);
				JSONArray reses = idle.optJSONArray("resources");
				if (reses != null) {
					for (int j = 0; j < reses.length(); j++) {
						String urlHref = reses.optString(j);
						if (urlHref.equals("")) {
							continue;
						}
						String urlNode = rooturl + urlEncode(urlHref);
						ResourceInfo resource = new ResourceInfo(urlNode, urlHref, appId);
						if (!StorageUtils.checkFileExist(resource.getFilePath())) {
						} else {
							resource.setStatus(1);
						}
						idlePage.addResource(resource);
						resource.setPage(idlePage);
					}
				}
				idlePage.setName("idle");
				idlePage.setAppInfo(appInfo);
				idlePage.setLevel(PRIORITY_MAX);
				appInfo.addPage(idlePage);
			}

			// Marked valid only after every section has parsed.
			appInfo.setValid(true);
		} catch (JSONException e) {
			StreamLog.debug("AppStreamUtils#parseAppJson : JSONException.");
			TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(14, 1));
			return null;
		}
		return appInfo;
	}
	/**
	 * Appends "delete" with no separator, so "/x/app" is renamed to the sibling "/x/appdelete"
	 * before the background delete. If the rename fails, only a leftover "/x/appdelete" would be
	 * removed. Always returns true, even for an empty path.
	 */
	public static boolean removeInstalledApplication(final String path) {
		if (!TextUtils.isEmpty(path)) {
			final File des = new File(path + "delete");
			new File(path).renameTo(des);
			new Thread() {
				public void run() {
					try {
						if (des.exists()) {
							DHFile.delete(des.getPath());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
		return true;
	}
	public static void sendDownloadFinishBroadcast(Context context, String url, String filepath, String appid, String flag, int type, int status) {
		// Uses -1 as the code when the caller has none.
		sendDownloadFinishBroadcast(context, url, filepath, appid, flag, type, status, -1);
	}
	public static void sendDownloadFinishBroadcast(Context context, String url, String filepath, String appid, String flag, int type, int status,
			int code) {
		Intent intent = new Intent(context.getPackageName() + CONTRACT_BROADCAST_ACTION);
		// Receivers must match this action name, which is the package name followed by
		// CONTRACT_BROADCAST_ACTION.
		intent.putExtra(CONTRACT_INTENT_EXTRA_STATUS, status);
		intent.putExtra(CONTRACT_INTENT_EXTRA_URL, url);
		intent.putExtra(CONTRACT_INTENT_EXTRA_FILE, filepath);
		intent.putExtra(CONTRACT_INTENT_EXTRA_APPID, appid);
		intent.putExtra(CONTRACT_INTENT_EXTRA_FLAG, flag);
		intent.putExtra(CONTRACT_INTENT_EXTRA_TYPE, type);
		intent.putExtra(CONTRACT_INTENT_EXTRA_CODE, code);
		context.sendBroadcast(intent);
	}
	/**
	 * Throws JSONException when "href" is empty or absent. The page's own file is its first resource,
	 * marked 1 if already on disk. Listed resources keep their default status, and priority
	 * defaults to 1.
	 */
	private static PageInfo parsePageNode(JSONObject node, String rooturl, String appId) throws JSONException {
		String href = node.optString("href");
		if (href.equals("")) {
			throw new JSONException("page without href");
		}
		// The same URL is used for both the page and its main resource, which links them.
		String urlNode = rooturl + urlEncode(href);
		PageInfo pageInfo = new PageInfo(urlNode, href, appId);
		ResourceInfo resource = new ResourceInfo(urlNode, href, appId);
		if (!StorageUtils.checkFileExist(resource.getFilePath())) {
		} else {
			resource.setStatus(1);
		}
		// <a>关联page和resource
		pageInfo.addResource(resource);
		resource.setPage(pageInfo);
		// <a>取页面资源列表
		JSONArray resources = node.optJSONArray("resources");
		if (null != resources) {
			for (int i = 0; i < resources.length(); i++) {
				String urlHref = resources.optString(i);
				if (urlHref.equals("")) {
					continue;
				}
				String url = rooturl + urlEncode(urlHref);
				ResourceInfo resourceInfo = new ResourceInfo(url, urlHref, appId);
				pageInfo.addResource(resourceInfo);
				resourceInfo.setPage(pageInfo);
			}
		}
		// <a>取页面关联列表
		JSONArray refers = node.optJSONArray("refer");
		if (null != refers) {
			for (int i = 0; i < refers.length(); i++) {
				String urlHref = refers.optString(i);
				if (urlHref.equals("")) {
					continue;
				}
				pageInfo.addRefer(urlHref);
			}
		}
		// An absent or non-numeric priority gives 1.
		pageInfo.setPriority(node.optInt("priority", 1));
		return pageInfo;
	}
	/**
	 * Lighter removal: it does not cancel downloads, does not clear the installed id, bundle data
	 * or permissions, and always shows the shortcut prompt. The shortcut target is the fixed
	 * StreamAppMainActivity class.
	 */
	public static void deleteAppStream(Context context, final String appId, String appName) {
		// <a>删除已下载的压缩包和解压内容。
		final String appPath = AppidUtils.getAppFilePathByAppid(appId);
		if (!TextUtils.isEmpty(appPath)) {
			new Thread() {
				public void run() {
					try {
						// The existence check, rename and delete all run on the new thread, so a
						// missing directory is simply skipped.
						File folder = new File(appPath);
						if (folder.exists()) {
							File des = new File(appPath + "delete");
							folder.renameTo(des);
							DHFile.delete(des.getPath());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
		}

		// <a> 删除appSplash
		StorageUtils.removeAppSplash(appId);
		// <a>删除图标缓存文件
		String iconFile = DataInterface.getIconImageUrl(appId, context.getResources().getDisplayMetrics().widthPixels + "");
		// 初始化图片加载器
		ImageLoaderUtil.initImageLoader(context);
		File file = ImageLoader.getInstance().getDiscCache().get(iconFile);
		ImageLoader.getInstance().getMemoryCache().remove(iconFile);
		if (file.exists()) {
			file.delete();
		}

		// <a>删除快捷方式
		ShortCutUtil.removeShortcutFromDeskTop(context, appId, appName, "io.dcloud.appstream.StreamAppMainActivity", null);
		if (ShortcutCreateUtil.canCreateShortcut(context) && !ShortcutCreateUtil.isDeleteLaucher(context)) {
			Toast.makeText(context.getApplicationContext(), "请手动删除桌面“" + appName + "”快捷方式", Toast.LENGTH_SHORT).show();
		} else if (!ShortcutCreateUtil.isDisableShort(context) && !ShortcutCreateUtil.canCreateShortcut(context)) {
			Toast.makeText(context.getApplicationContext(), "请手动删除桌面“" + appName + "”快捷方式", Toast.LENGTH_SHORT).show();
		}

		// <p>发送删除广播。
		Intent intent = new Intent("remove-app_action");
		intent.putExtra("appid", appId);
		context.sendBroadcast(intent);

		// <a>删除内存中的存储
		AppidUtils.clearData(appId);
		BaseInfo.sAppIsTests.remove(appId);
	}
}

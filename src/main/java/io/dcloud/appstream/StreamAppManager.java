/*
 * Keeps the stream-app catalogue and installed-app records for a host activity, persists them as
 * one JSON file, and launches apps by building intents from the host's own intent. The constructor
 * may queue a background load that reads the file and fills a lazily created AppInfoRegistry
 * (appStore) through parseAppList; that parse then queues a directory scan which registers apps
 * found on disk and asks a remote service for their details. Saves rebuild the whole file from
 * appStore, or merge a single installed entry into the file when appStore was never created. Each
 * launch path goes through buildLaunchIntent and launchIntent, which notifies registered listeners
 * and then clears one-shot extras from the host intent.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamAppManager {
	/**
	 * Created on the first registration and null until then, which is why every notifier checks it
	 * for null first.
	 */
	private ArrayList<StreamAppListener> callbacks;
	private String basePath;
	/**
	 * Set in the constructor by plain concatenation with basePath, so dataPath needs a trailing
	 * separator for the file to sit inside it: "/data/x/" gives "/data/x/boutiqueAppList.info".
	 */
	private String boutiqueAppListPath = "";
	private StreamAppMainActivity activity;
	/**
	 * Null until parseAppList or checkManifestApp creates it; the getters return null and
	 * writeAppList returns false while it is null.
	 */
	private AppInfoRegistry appStore = null;
	/**
	 * Top-level keys of the saved JSON: Installeds holds an object keyed by appid, and list holds
	 * the ordered catalogue array.
	 */
	private String installedSectionKey = "Installeds";
	private String listKey = "list";
	/**
	 * Assigned at the end of each constructor call, so the most recently built manager is the one
	 * returned.
	 */
	private static StreamAppManager instance;
	
	/**
	 * 要通过open方式启动的应用id，open协议，二维码启动
	 */
	public static String pendingStartAppId;
	
	public static String schemeKey = "scheme";
	public static String qrCodeKey = "qrCode";
	public static String streamAppCommandKey = "streamAppCommand";
	
	/**
	 * Maps a launch source key (scheme, qrCode or streamAppCommand) to the appid waiting to be
	 * opened; writing the same key again overwrites the earlier appid.
	 */
	public static HashMap<String, String> specialAppRecords = new HashMap<String, String>();
	
	/**
	 * 获取要打开的应用的appid，同时删除存储。
	 */
	public static String getRecordSpecialAppId() {
		// Only one record is consumed per call, chosen by priority scheme, then qrCode, then
		// streamAppCommand. For example, {qrCode:"A", scheme:"B"} returns "B" and leaves "A" for
		// the next call. A map holding only other keys returns null without removing anything, and
		// an empty stored appid is removed but reported as null.
		String key = null;
		if (specialAppRecords == null || specialAppRecords.isEmpty()) {
			return null;
		}
		else if (specialAppRecords.containsKey(schemeKey)) {
			key = schemeKey;
		}
		else if (specialAppRecords.containsKey(qrCodeKey)) {
			key = qrCodeKey;
		}
		else if (specialAppRecords.containsKey(streamAppCommandKey)) {
			key = streamAppCommandKey;
		}
		
		String streamAppId = null;
		if(key!=null) {
			streamAppId = specialAppRecords.remove(key);
		}

		if (!TextUtils.isEmpty(streamAppId)) {
			return streamAppId;
		}
		return null;
	}

	public static void recordSpecialApp(String key, String appid) {
		if (specialAppRecords == null) {
			specialAppRecords = new HashMap<>();
		}
		// An appid is recorded only when prepareCachedApp returns false.
		boolean preDownload = AppStreamUtils2.prepareCachedApp(appid);
		if (!preDownload) {
			specialAppRecords.put(key, appid);
		}
	}
	
	public static void removeAllRecordSpecialApp() {
		if (specialAppRecords != null) {
			specialAppRecords.clear();
		}
	}
	
	/**
	 * 启动StreamAppManager
	 * @param activity MainActivity上下文类
	 * @param dataPath 数据存储根路径
	 * @param loadList 是否一启动就加载精品应用列表
	 */
	StreamAppManager(StreamAppMainActivity activity, String dataPath, boolean loadList) {
		basePath = dataPath;
		this.activity = activity;
		boutiqueAppListPath = basePath+"boutiqueAppList.info";
		if (loadList) {
			// The load is queued on ThreadPool, so the constructor returns before any list data is
			// available.
			loadAppListAsync();
		}
		instance=this;
	}
	
	public void dispose() {
	}
	
	/**
	 * 返回当前存在的StreamAppManager单例
	 * @return StreamAppManager实例
	 */
	public static StreamAppManager getInstance() {
		return instance;
		
	}
	
	/**
	 * 返回当前上下文类
	 * @return StreamAppMainActivity上下文
	 */
	public Activity getCurrentContext() {
		return activity;
	}
	
	/**
	 * 设置StreamAppMainActivity上下文
	 * @param activity StreamAppMainActivity上下文
	 */
	public void setCurrentContext(StreamAppMainActivity activity) {
		this.activity= activity;
	}
	
	public void registerStreamAppManagerCallBack(StreamAppListener listener) {
		if (callbacks==null) {
			callbacks= new ArrayList<StreamAppListener>();
		}
		// Uses equals, so registering the same listener twice keeps one entry and it is notified
		// once.
		if (!callbacks.contains(listener)) {
			callbacks.add(listener);
		}
	}
	
	public void unRegisterStreamAppManagerCallBack(StreamAppListener listener) {
		if(callbacks!=null){
			callbacks.remove(listener);
		}
	}
	
	/**
	 * 获取指定的应用信息
	 * @param appid 应用id
	 * @return 应用信息
	 */
	public AppInfo getAppAllByAppid(String appid) {
		// Installed records take precedence; the catalogue read list is consulted only when no
		// installed entry exists.
		AppInfo appinfo = getAppInstalledByAppid(appid);
		if (appinfo == null) {
			appinfo = getAppInfoByAppid(appid);
		}
		return appinfo;
	}
	
	/**
	 * 从应用列表中获取应用信息
	 * @param appid 应用id
	 * @return 应用信息
	 */
	public AppInfo getAppInfoByAppid(String appid) {
		return appStore != null ? appStore.getReadAppById(appid) : null;
	}

	/**
	 * 获取指定的已安装完成的应用信息
	 * @param appid 应用id
	 * @return 应用信息
	 */
	public AppInfo getAppInstalledByAppid(String appid) {
		return appStore != null ? appStore.getAppById(appid) : null;
	}
	
	/**
	 * 获取指定的应用名称
	 * @param appid 应用id
	 * @return 应用名称
	 */
	public String getAppNameByAppid(String appid) {
		String appName = null;
		
		AppInfo appinfo = getAppAllByAppid(appid);
		if (appinfo != null) {
			appName = appinfo.name;
		}
		
		return appName;
	}
	
	/**
	 * 获取已安装应用列表
	 * @return AppInfo数组
	 */
	public ArrayList<AppInfo> getInstalledAppList() {
		return appStore != null ? appStore.getAppList() : null;
	}

	/**
	 * 删除指定应用，只是将应用信息从列表中删除，不删除本地存储的文件
	 * @param appid 应用id
	 */
	public void deleteInstalledAppID(String appid) {
		// The registry entry is removed immediately, but the file is rewritten later on a pool
		// thread.
		if (appStore != null) {
			appStore.removeApp(appid);
		}
		ThreadPool.self().addThreadTask(new Runnable() {				
			@Override
			public void run() {
				saveAppListFile(boutiqueAppListPath);			
			}
		});
	}	
	
	/**
	 * 启动指定的应用
	 * @param appid 要启动的应用id
	 * @param reqLatestVersion 是否需要强制更新到最新版本
	 * @return 是否成功结果值
	 */
	public boolean startStreamApp(String appid,  boolean reqLatestVersion) {
		boolean ret = true;
		// Returns true whatever startApp does, then clears pendingStartAppId.
		startApp(appid, reqLatestVersion);
		pendingStartAppId = null;
		return ret;
	}
	
	/**
	 * 启动指定id的应用
	 * @param appid 指定启动的应用id
	 * @param hasPush 是否注册推送
	 * @param reqLatestVersion 是否需要强制更新到最新版本
	 * @return 是否成功结果值
	 */
	public boolean startStreamAppByID(String appid, boolean hasPush, boolean reqLatestVersion) {
		boolean ret = true;
		if (hasPush) {
			// Registration is queued on the pool, so it may finish after the launch below.
			registerPush(appid);
		}
		startApp(appid, reqLatestVersion);
		return ret;
	}

	/**
	 * 显示应用启动界面并启动应用
	 * @param appid 要启动的应用id
	 * @param appName 应用名称
	 * @param dataPath 外部数据
	 * @param reqLatestVersion 是否需要强制更新到最新版本
	 * @return 是否成功结果值
	 */
	public boolean startStreamappSplash(String appid, String appName, String dataPath, boolean reqLatestVersion) {
		boolean ret = true;
		startSplashApp(appid, appName, dataPath, reqLatestVersion);
		return ret;
	}
	
	/**
	 * 读取指定文件内容
	 * @param filepath 文件路径
	 * @return 文件内容
	 */
	private String readFileText(String filepath) {
		// Reads the whole file with a single read into a buffer sized by available(). The bytes go
		// to BaseInfo.handleEncryption first, and plain UTF-8 decoding is used only when that
		// returns null. A missing file or any exception gives null.
		String result = null;
		try {
			File f = new File(filepath);
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(filepath);
				byte[] buffer = new byte[fis.available()];
				fis.read(buffer);
				result = BaseInfo.handleEncryption(activity, buffer);
				if (result == null) {
					result = new String(buffer, "UTF-8");
				}				
				fis.close();
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return null;
	}

	/**
	 * 读取本地存储的应用列表
	 */
	private void loadAppListAsync() {
		ThreadPool.self().addThreadTask(new Runnable() {			
			@Override
			public void run() {
				//读取本地精品应用列表
				String rawText = readFileText(boutiqueAppListPath);
				// A null rawText gives a null jsonstr here, and the block below then skips
				// parsing.
				String jsonstr = AppStreamUtils2.readUnicodeString(rawText);
				if (jsonstr != null) {
					try {
						JSONObject json = new JSONObject(jsonstr);
						// Page index 0 makes parseAppList replace any catalogue entries already
						// read.
						parseAppList(json, 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * 保存应用列表到本地存储
	 * @param savePath 要保存的文件路径
	 */
	private boolean saveAppListFile(String savePath) {
		// Passing null makes writeAppList build the content from appStore.
		return writeAppList(savePath, null);
	}
	
	/**
	 * 组装所有节点下的appsinfo数据
	 */
	private JSONObject buildAppListJson() {
		JSONObject json = new JSONObject();
		if (appStore != null) {
			try {
				// The saved catalogue is capped by the registry position when that is set. For
				// example, position 20 with 35 read apps writes only the first 20; position 0
				// writes all read apps.
				int total = appStore.getPosition() > 0 ? appStore.getPosition() : appStore.getReadCount();
				JSONArray jArray = new JSONArray();
				for (int i = 0; i < total; i++) {
					AppInfo appinfo = appStore.getReadAppByIndex(i);
					if (appinfo != null) {
						JSONObject appjson = appinfo.toJson();
						if (appjson != null) {
							jArray.put(appjson);
						}
					}
				}
				json.put(listKey, jArray);
				
				total = appStore.getAppCount();
				JSONObject installedsJson = new JSONObject();
				for (int i = 0; i < total; i++) {
					AppInfo appinfo = appStore.getAppByIndex(i);
					if (appinfo != null) {
						JSONObject appjson = appinfo.toJson();
						if (appjson != null) {
							installedsJson.put(appinfo.appId, appjson);
						}
					}
				}
				json.put(installedSectionKey, installedsJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}
	
	/**
	 * 解析应用列表数据
	 * 
	 * @param json  应用列表json
	 * @param requestPageIndex  当前请求的是第几页 
	 */
	private void parseAppList(JSONObject json, int requestPageIndex) {

		// Without an app list the method returns before creating appStore and before the disk scan
		// at the end.
		if (!activity.bHasAppList) {
			return;
		}
		if (appStore == null) {
			appStore = new AppInfoRegistry();
		}
		//重新加载列表
		if (appStore.getReadCount() > 0 && requestPageIndex == 0) {
			appStore.clearReadApps();
		}

		// Installeds goes to parseInstalledApps, list is read as an array, and the two paging keys
		// are ignored. Any other key is treated as an appid whose value is one app object, a
		// layout buildAppListJson never writes.
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				if (key.equals(installedSectionKey)) {
					JSONObject data = json.getJSONObject(key);
					parseInstalledApps(data);
				} else if (key.equals(listKey)) {
					JSONArray apps = json.optJSONArray(key);
					if (apps != null && apps.length() > 0) {
						if (0 == requestPageIndex) {
							// Position is set only from the first page's length. Page 0 with 20
							// entries sets 20, so apps appended from later pages fall outside what
							// buildAppListJson saves.
							appStore.setPosition(apps.length());
						}
						for (int i = 0; i < apps.length(); i++) {
							JSONObject appJson = apps.getJSONObject(i);
							AppInfo appInfo = new AppInfo();
							appInfo.appId = appJson.optString("appid");
							appInfo.name = appJson.optString("name");
							appInfo.summary = appJson.optString("summary");
							appInfo.version = appJson.optString("version");
							appInfo.url = appJson.optString("url");
							// getInt and getLong throw when InstallState or size is missing. The
							// try wraps the whole key, so a failing entry ends the rest of this
							// array, while the entries added before it stay.
							appInfo.installState = appJson.getInt("InstallState");
							appInfo.storeUp = appJson.optBoolean("StoreUp");
							appInfo.installTime = appJson.optLong("installdata");
							appInfo.runtimes = appJson.optLong("runtimes");
							appInfo.lastRunDate = appJson.optString("LastRunDate");
							appInfo.sortIndex = appJson.optString("sortindex");
							appInfo.localVersion = appJson.optString("localVersion");
							appInfo.size = appJson.getLong("size");
							appInfo.iconv = appJson.optInt("iconv", 0);
							appStore.addReadApp(appInfo.appId, appInfo);
						}
					}
				} else if (key.equals("current_page")) {
                    //分页信息，不是应用数据，跳过
                } else if (key.equals("last_page")) {
                    //分页信息，不是应用数据，跳过
                } else {
					JSONObject appJson = json.getJSONObject(key);
					if (appJson != null) {
						AppInfo appInfo = new AppInfo();
						appInfo.appId = key;
						appInfo.name = appJson.optString("name");
						appInfo.summary = appJson.optString("summary");
						appInfo.version = appJson.optString("version");
						appInfo.url = appJson.optString("url");
						appInfo.installState = appJson.getInt("InstallState");
						appInfo.storeUp = appJson.optBoolean("StoreUp");
						appInfo.installTime = appJson.optLong("installdata");
						appInfo.runtimes = appJson.optLong("runtimes");
						appInfo.lastRunDate = appJson.optString("LastRunDate");
						appInfo.sortIndex = appJson.optString("sortindex");
						appInfo.localVersion = appJson.optString("localVersion");
						appInfo.size = appJson.getLong("size");
						appInfo.iconv = appJson.optInt("iconv", 0);
						appStore.addReadApp(key, appInfo);
					}
				}
			} catch (Exception e) {
			}
		}

		// The scan uses the shared file-system root rather than basePath.
		checkSDStreamapps(DeviceInfo.sBaseFsRootPath + "apps/");
	}

	/**
	 * 解析已安装应用列表
	 * @param apps Installeds节点下的应用列表数据
	 */
	private void parseInstalledApps(JSONObject apps) {
		// The try sits inside the loop, so an entry lacking InstallState or size, or one that is
		// not an object, is skipped alone and the others still load.
		Iterator<String> appids = apps.keys();
		while (appids.hasNext()) {
			try{
				String appid = appids.next();
				JSONObject appJson = apps.getJSONObject(appid);
				if (appJson != null) {
					AppInfo appInfo = new AppInfo();
					appInfo.appId = appid;
					appInfo.name = appJson.optString("name");
					appInfo.summary = appJson.optString("summary");
					appInfo.version = appJson.optString("version");
					appInfo.url = appJson.optString("url");
					appInfo.installState = appJson.getInt("InstallState");
					appInfo.storeUp = appJson.optBoolean("StoreUp");
					appInfo.installTime = appJson.optLong("installdata");
					appInfo.runtimes = appJson.optLong("runtimes");
					appInfo.lastRunDate = appJson.optString("LastRunDate");
					appInfo.sortIndex = appJson.optString("sortindex");
					appInfo.localVersion = appJson.optString("localVersion");
					appInfo.size = appJson.getLong("size");
					appInfo.iconv = appJson.optInt("iconv", 0);

					appStore.addApp(appid, appInfo, "read");
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 保存应用列表到文件
	 * @param saveFile 保存的文件路径
	 * @param json 组装好的应用列表
	 */
	private boolean writeAppList(String saveFile, JSONObject json) {		
		// The return value reflects only whether appStore exists and JSON was built; write errors
		// are printed and true is still returned.
		if (appStore == null) {
			return false;
		}
		//组装数据
		if (json == null) {
			json = buildAppListJson();
		}

		//写入文件
		if (json != null) {
			String jsonStr = json.toString();			
			try {
				File f = new File(saveFile);
				if (!f.exists()) {
					//确保文件夹存在
					File baseDir = new File(basePath);
					// Creates basePath, which is the parent of boutiqueAppListPath, the only path
					// this class passes in.
					if (!baseDir.exists()) {
						baseDir.mkdirs();
					}
					f.createNewFile();
				}
				// Opening the stream truncates the file, and the full JSON then replaces its
				// contents.
				FileOutputStream fos = new FileOutputStream(f);
				fos.write(jsonStr.getBytes());
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			return false;
		}
		return true;
	}

	//save app data to profile
	private boolean saveInstalledApp(AppInfo appInfo) {
		try{
			File f = new File(boutiqueAppListPath);
			if (!f.exists()) {
				//确保文件夹存在
				File baseDir = new File(basePath);
				if (!baseDir.exists()) {
					baseDir.mkdirs();
				}
				f.createNewFile();
			}

			//先读取原有内容，解析之后再打开输出流（打开输出流会清空文件）
			String rawText = readFileText(boutiqueAppListPath);
			JSONObject appsData = null;
			// A missing or empty file yields a new document containing only Installeds.
			if(TextUtils.isEmpty(rawText)){
				appsData = new JSONObject();

				JSONObject installedsJson = new JSONObject();
				installedsJson.put(appInfo.appId, appInfo.toJson());
				appsData.put(installedSectionKey, installedsJson);
			}else{
				// Unparseable content throws here and is caught below, returning false before the
				// output stream is opened, so the file is left as it was.
				appsData = new JSONObject(rawText);
				JSONObject installedsJson = appsData.optJSONObject(installedSectionKey);
				if(installedsJson ==null){
					installedsJson = new JSONObject();
					appsData.put(installedSectionKey, installedsJson);
				}
				installedsJson.put(appInfo.appId, appInfo.toJson());
			}

			String jsonStr = appsData.toString();
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(jsonStr.getBytes());
			fos.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * 检测应用SD卡上已安装应用列表
	 * @param fpath 要检测的路径，目前是DeviceInfo.sBaseFsRootPath + "apps/"这个路径下的app
	 */
	public void checkSDStreamapps(final String fpath) {
		ThreadPool.self().addThreadTask(new Runnable() {
			@Override
			public void run() {
				// Runs on the pool. Each subdirectory except wap2app__template is checked for a
				// manifest, and only apps not yet installed are collected. No request is sent when
				// none are found, and every network or parse failure is swallowed.
				File rootDir = new File(fpath);
				File[] appDirs = rootDir.listFiles();
				JSONArray arry = new JSONArray();
				if (appDirs != null) {
					for (int i = 0; i < appDirs.length; i++) {
						File appDir = appDirs[i];
						if (appDir.isDirectory() && !appDir.getName().equals("wap2app__template")) {
							checkManifestApp(appDir, arry);
						}
					}
				}
				if (arry.length() > 0) {
					try {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
						// The body is the JSON array text placed after the form field name without
						// URL encoding, e.g. appids=["A","B"].
						String data = "appids=" + arry.toString();
						byte[] rawData = NetTool.httpPost(StringConst.STREAMAPP_KEY_BASESERVICEURL()+"v2/apps/detail", data, map);
						String jsonstr = new String(rawData, "utf-8");
						
						JSONObject json = new JSONObject(jsonstr);
						if (json.has(listKey)) {
							//重新获取安装完成的应用数据。
							JSONArray dataArry = json.getJSONArray(listKey);						
							// Only a response carrying a list key reaches the activity; other
							// responses are ignored.
							activity.installedFresh(dataArry);
						}
					} catch (Exception e) {
					}
				}
			}
		});		
	}
	
	/**
	 * 检测应用目录下的manifest.json文件，尚未记录为已安装的应用加入已安装列表，并收集其appid
	 * @param appDir 应用目录
	 * @param arry 收集到的appid
	 */
	private void checkManifestApp(File appDir, JSONArray arry) {
		// Looks only at www/manifest.json inside the app directory. Apps whose manifest has an
		// empty id, or that are already installed, are not added and not reported.
		String manifestPath = appDir.getPath() + "/www/manifest.json";
		File manifestFile = new File(manifestPath);
		if (manifestFile.exists()) {
			String jsonStr = readFileText(manifestPath);
			try {
				JSONObject json = new JSONObject(jsonStr);
				String appid = json.optString("id");
				if (!TextUtils.isEmpty(appid) && getAppInstalledByAppid(appid) == null) {
					String appName = json.optString("name");
					String desc = json.optString("description");
					AppInfo appInfo = new AppInfo();
					appInfo.appId = appid;
					appInfo.name = appName;
					appInfo.summary = desc;
					// This is the same state saveAppInfo assigns when it marks an install
					// complete.
					appInfo.installState = 3;
					appInfo.installTime = System.currentTimeMillis();
					appInfo.iconv = 0;
					
					// checkSDStreamapps is public, so this can run before parseAppList has created
					// the registry.
					if (appStore == null) {
						appStore = new AppInfoRegistry();
					}

					appStore.addApp(appid, appInfo, "read");
					arry.put(appid);
				}									
			} catch (JSONException e) {			
				e.printStackTrace();
			}					
		}
	}
	
	/**
	 * 显示应用启动界面并启动应用
	 * @param appid 要启动的应用id
	 * @param appName 应用名称
	 * @param dataPath 外部数据
	 */
	private void startSplashApp(String appid, String appName, String dataPath, boolean reqLatestVersion) {
		// Builds the launch intent with has_stream_splash true, adds the name under two extra keys
		// and any external data, then starts the app with the window transition animation
		// suppressed.
		String activityClassName = getActivityClassName(appid);
		Intent launchIntent = buildLaunchIntent(activityClassName, appid, StorageUtils.getAppSplashByAppid(appid));
		if (appName != null && !TextUtils.isEmpty(appName)) {
			launchIntent.putExtra("app_name", appName);
			launchIntent.putExtra("__name__", appName);
		}

		if (dataPath != null) {
			launchIntent.putExtra("app_extern", dataPath);
		}

		// Defaults to the host activity's own class, replaced by a fixed launcher class name when
		// either BaseInfo host-mode check matches.
		String shortCutClassName = activity.that.getClass().getName();

		if (BaseInfo.isForQihooHelper(activity.that)) {
			shortCutClassName = "io.dcloud.appstream.StreamAppListFakeActivity";
		}else if(BaseInfo.isPluginForStreamSdk()){
			shortCutClassName = "io.dcloud.StreamAppLauncherActivity";
		}

		launchIntent.putExtra("short_cut_class_name", shortCutClassName);
		launchIntent.putExtra("has_stream_splash", true);
		launchIntent.putExtra("is_stream_app", true);
		launchIntent(activity, launchIntent);
		activity.that.overridePendingTransition(0, 0);
	}
	
	public void startApplicationMultiParames(final String appid, String name, String route, String parameter, Intent scheme, int startFrom, String launcher) {
		// Forwards with a null runtime, so plus.runtime.launcher is left unset.
		startApplicationMultiParames(appid ,name,route,parameter,scheme,startFrom,launcher,null);
	}
	
	/**
	 * Does nothing when the activity or appid is missing. It writes extras onto the host
	 * activity's intent, then picks one start path by priority: route, then parameter, then scheme
	 * intent, then a plain launch. startFrom 4 marks a barcode start and drops __start_from__
	 * instead of storing it. Any exception is swallowed.
	 */
	public void startApplicationMultiParames(final String appid, String name, String route,String parameter, Intent scheme, int startFrom, String launcher, String runtime) {
		if (activity!= null) {
			if (!TextUtils.isEmpty(appid)) {
				try{
					if(4 == startFrom){
						activity.getIntent().putExtra("from_barcode",true);
						activity.getIntent().removeExtra("__start_from__");
					}else{
						activity.getIntent().putExtra("__start_from__", startFrom);
					}
					if (launcher != null) {
						activity.getIntent().putExtra("__launcher__", launcher);
					}

					if (!TextUtils.isEmpty(name)) {
						activity.getIntent().putExtra("__name__", name);
					}
					if (!TextUtils.isEmpty(runtime)) {
						activity.getIntent().putExtra("plus.runtime.launcher", runtime);
					}	

					if (!TextUtils.isEmpty(route)) {
						//通过route启动
						activity.startApplicationByRichUrl(appid, route);
					}else if(!TextUtils.isEmpty(parameter)){
						//通过arguments 启动
						activity.startApplicationByArguments(appid, parameter);
					}else if(scheme!=null){
						//通过open or scheme 启动
						activity.startApplicationScheme(appid, scheme);
					}else{
						//launch启动
						activity.startApplicationUnStoreup(appid);
					}
				}catch(Exception e){
					
				}
			}
		}
	}

	
	/**
	 * data must be non-null, since it is read without a check. checkStreamApp runs before the
	 * three extras are copied onto the host intent, and a false result reports the startup instead
	 * of launching.
	 */
	public void startApplicationUnStoreup(String appid, Intent data, boolean reqLatestVersion) {
		if (activity != null) {
			boolean ret = activity.checkStreamApp(reqLatestVersion, appid, null, false);
			if(data.hasExtra("__sc")){
				activity.getIntent().putExtra("__sc", data.getStringExtra("__sc"));
			}
			if(data.hasExtra("__scq")){
				activity.getIntent().putExtra("__scq", data.getStringExtra("__scq"));
			}
			if(data.hasExtra("__launch_path__")){
				activity.getIntent().putExtra("__launch_path__", data.getStringExtra("__launch_path__"));
			}
			if(ret){
				activity.startApplicationUnStoreup(appid);
			}else{
				activity.reportStartup(activity.that, appid);
			}
		}
	}

	/**
	 * Like startApp, but it flags a first-web start and passes the optional url, with no download
	 * or splash flags.
	 */
	public void startFirstWebappNoSplash(String appid, String url) {
		String activityClassName = getActivityClassName(appid);
		Intent launchIntent = buildLaunchIntent(activityClassName, appid, StorageUtils.getAppSplashByAppid(appid));
		String shortCutClassName = activity.that.getClass().getName();

		if (BaseInfo.isForQihooHelper(activity.that)) {
			shortCutClassName = "io.dcloud.appstream.StreamAppListFakeActivity";
		} else if (BaseInfo.isPluginForStreamSdk()) {
			shortCutClassName = "io.dcloud.StreamAppLauncherActivity";
		}
		launchIntent.putExtra("short_cut_class_name", shortCutClassName);
		launchIntent.putExtra("__start_first_web__", true);
		
		if (!TextUtils.isEmpty(url)) {
			launchIntent.putExtra("__first_web_url__", url);
		}
		launchIntent.putExtra("is_stream_app", true);
		launchIntent(activity, launchIntent);
		activity.that.overridePendingTransition(0, 0);
	}

	/**
	 * just_download carries reqLatestVersion. The static isMyListRuning flag is consumed once: it
	 * sets __start_from__ to 5 and is reset, so only the next launch sees it.
	 */
	private void startApp(String appid, boolean reqLatestVersion) {
		
		String activityClassName = getActivityClassName(appid);
		Intent launchIntent = buildLaunchIntent(activityClassName, appid, StorageUtils.getAppSplashByAppid(appid));
		
		String appName = getAppNameByAppid(appid);
		if (!TextUtils.isEmpty(appName)) {
			launchIntent.putExtra("__name__", appName);
		}
		String shortCutClassName = activity.that.getClass().getName();

		if (BaseInfo.isForQihooHelper(activity.that)) {
			shortCutClassName = "io.dcloud.appstream.StreamAppListFakeActivity";
		}else if(BaseInfo.isPluginForStreamSdk()){
			shortCutClassName = "io.dcloud.StreamAppLauncherActivity";
		}
		
		launchIntent.putExtra("short_cut_class_name", shortCutClassName);
		launchIntent.putExtra("just_download", reqLatestVersion);
		launchIntent.putExtra("has_stream_splash", false);	
		launchIntent.putExtra("is_stream_app", true);

		if (StreamAppMainActivity.isMyListRuning) {
			launchIntent.putExtra("__start_from__", 5);
			StreamAppMainActivity.isMyListRuning = false;
		}
		launchIntent(activity, launchIntent);
		activity.that.overridePendingTransition(0, 0);
	}
	
	String getActivityClassName(String appid) {
			// The appid is ignored; every launch targets the same activity class.
			return "io.dcloud.WebAppActivity";
	}

	/**
	 * Copies the host activity's intent, so its data and extras travel into the launch. That is
	 * why launchIntent clears one-shot extras afterward. setFlags replaces any copied flags with
	 * NEW_TASK alone.
	 */
	private Intent buildLaunchIntent(String activityClassName, String appid, String splashPath) {
		Intent launchIntent = new Intent(activity.that.getIntent());
		launchIntent.setClassName(activity.that, activityClassName);
		//设置data
		if (launchIntent.getData() == null) {
			// A placeholder data URI ending in the appid is used only when the host intent carries
			// no data.
			launchIntent.setData(Uri.parse("http://update.streamapp.example/apps/" + appid));
		}

		launchIntent.putExtra("appid", appid);

		String appName = getAppNameByAppid(appid);
		if (!TextUtils.isEmpty(appName)) {
			launchIntent.putExtra("__name__", appName);
		}
		//2、设置flag
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		//3、设置splash路径
		launchIntent.putExtra("app_splash_path", splashPath);
		//4、设置icon
		if (!launchIntent.hasExtra("app_icon")) {
			launchIntent.putExtra("app_icon", StorageUtils.getAppIconPath(activity.that, appid));
		}
		//5、设置是否为第一次启动：非快捷方式启动且没有缓存
		boolean isFirstStart = !launchIntent.getBooleanExtra("from_short_cut_start", false) && !AppStreamUtils2.prepareCachedApp(appid);

		launchIntent.putExtra("__app_is_first_start__", isFirstStart);
		return launchIntent;
	}
	
	private void launchIntent(Activity ctx, Intent intent) {
		try{
			// In these two host modes the activity is started directly. The return still runs the
			// finally block but skips the listener callbacks and AppActivityMgr.
			if (BaseInfo.isPluginForStreamSdk() || BaseInfo.isForQihooBrowser(ctx)) {
				ctx.startActivity(intent);
				return;
			}

			boolean isStreamApp = BaseInfo.isStreamApp(ctx.getApplicationContext());
			if(isStreamApp && intent!=null&& intent.hasExtra("appid")){
				String appid = intent.getStringExtra("appid");

				AppInfo appInfo = getAppInstalledByAppid(appid);
				//通知用户启动流应用
				if(callbacks!=null) {
					// Each listener gets exactly one call per launch: onInstalledAppStart when an
					// installed record exists, otherwise onNotInstalledAppStart.
					for (StreamAppListener callback : callbacks) {
						if (appInfo != null){	
							callback.onInstalledAppStart(appInfo);
						} else{
							callback.onNotInstalledAppStart(appid);
						}
					}
				}
			}

			AppActivityMgr.getInstance(this.activity.that).startApp(ctx, intent);
		}finally{
			// Runs on every exit, including exceptions. It strips the data URI and the one-shot
			// extras from the host intent so the next buildLaunchIntent copy does not inherit
			// them.
			if (this.activity != null) {
				Intent tempIntent = this.activity.getIntent();
				tempIntent.setData(null);
				tempIntent.removeExtra("qihoo_browser_from");
				tempIntent.removeExtra("__app_is_first_start__");
				tempIntent.removeExtra("__am");
				tempIntent.removeExtra("__sc");
				tempIntent.removeExtra("__scq");
				tempIntent.removeExtra("__first_web_url__");
				tempIntent.removeExtra("__start_first_web__");
				tempIntent.removeExtra("direct_page");
				tempIntent.removeExtra("__launch_path__");
				tempIntent.removeExtra("__name__");
				tempIntent.removeExtra("__launcher__");
				tempIntent.removeExtra("__extras__");
				tempIntent.removeExtra("from_barcode");
				tempIntent.removeExtra("plus.runtime.launcher");
				
				int intentStartedFrom = tempIntent.getIntExtra("__start_from__", -1);
				// __start_from__ survives cleanup only when it equals 6.
				if (6 != intentStartedFrom) {
					tempIntent.removeExtra("__start_from__");
				}
			}
		}
	}

	/**
	 * onAppInstalled is fired from saveAppInfo, and the two start callbacks from launchIntent.
	 */
	public interface StreamAppListener {
		public void onAppInstalled(AppInfo appinfo);
		public void onInstalledAppStart(AppInfo appinfo);
		public void onNotInstalledAppStart(String appid);
	}
	
	/**
	 * 注册推送，将应用的appid交给QHPushHelper处理
	 * @param appid 需要注册的应用id
	 */
	public void registerPush(final String appid) {
		AppStreamUtils2.logWithTimestamp("Reg QH Push Th Start:"+appid);
		// The invoke result is only logged; failures are not reported to the caller.
		ThreadPool.self().addThreadTask(new Runnable(){
			@Override
			public void run() {
				AppStreamUtils2.logWithTimestamp("Reg QH Push:"+appid);
				AppStreamUtils2.logWithTimestamp("Reg QH Push Statue:"+InvokeExecutorHelper.QHPushHelper.invoke("registerApp", appid, false));
			}
		});
	}
	
	
	/**
	 * 安装完成时，重命名已安装的应用文件夹名称
	 */
	public String renameInstalledApplication(String appid){
		String currentAppDirName = null;
		// Deletes the cached splash image, then renames basePath/apps/appid to the appid followed
		// directly by a yyyy-MM-dd-HH.mm.ss timestamp, with no separator. It returns the new path,
		// or null when the rename fails, for example when the directory does not exist.
		DHFile.delete(basePath+"splash/"+appid+".png");
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");

		String timeStr = format.format(date);
		String oldName =  basePath+"apps/"+appid;
		String newName =  basePath+"apps/"+appid+timeStr;
		File old = new File(oldName);
		boolean result = old.renameTo(new File(newName));
		if(result){
			currentAppDirName = newName;
		}
		return currentAppDirName;
	}
	
	public void saveCurrentAppData() {
		// Queues a full rewrite of the list file from appStore; nothing is written while appStore
		// is null.
		ThreadPool.self().addThreadTask(new Runnable(){
			@Override
			public void run() {
				saveAppListFile(boutiqueAppListPath);
			}
		});
	}
	
	public void saveAppInfo(final String appid) {
		// A catalogue entry triggers listener notification at once and push registration. Without
		// one, details are fetched on the pool and listeners are notified only after parsing
		// succeeds. Either way the record is marked installed and saved, through appStore when it
		// exists and otherwise by merging into the file.
		final AppInfo appInfo = getAppInfoByAppid(appid);

		if (appInfo != null && callbacks!=null) {
			for(StreamAppListener callback : callbacks){
				callback.onAppInstalled(appInfo);
			}
		}
		if (appInfo == null) {
			ThreadPool.self().addThreadTask(new Runnable(){
				@Override
				public void run() {
					try{
						String detailUrl = DataInterface.getDatailUrl(appid);
						byte[] rawData = NetTool.httpGetThrows(detailUrl);

						String jsonstr = new String(rawData);
						jsonstr = AppStreamUtils2.readUnicodeString(jsonstr);
						// A null or unparseable result throws inside this try and is caught, so
						// nothing is notified or saved.
						AppInfo appInfo = AppInfo.parseFromJson(appid, jsonstr);
						if (appInfo.installState != 3) {
							appInfo.installState = 3;
							appInfo.installTime = System.currentTimeMillis();
							appInfo.localVersion = appInfo.version;
						}
						if(callbacks!=null){
							for(StreamAppListener callback : callbacks){
								callback.onAppInstalled(appInfo);
							}
						}
						if (appStore != null) {
							// The install tag passed here differs from the read tag used when
							// loading from file.
							appStore.addApp(appid, appInfo, "install");
							saveAppListFile(boutiqueAppListPath);
						}else{
							saveInstalledApp(appInfo);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		} else {
			registerPush(appid);

			// The catalogue object is changed in place, so readers holding it see the new state.
			// An entry already at 3 is neither updated nor saved again.
			if (appInfo.installState != 3) {
				appInfo.installState = 3;
				appInfo.installTime = System.currentTimeMillis();
				appInfo.localVersion = appInfo.version;
				if (appStore == null) {
					ThreadPool.self().addThreadTask(new Runnable(){
						@Override
						public void run() {
							saveInstalledApp(appInfo);
						}
					});

				}else{
					appStore.addApp(appid, appInfo, "install");
					ThreadPool.self().addThreadTask(new Runnable(){				
						@Override
						public void run() {
							saveAppListFile(boutiqueAppListPath);							
						}
					});
				}
			}
		}
	}
	
	public void shortInstalldeData(String appid, AppInfo appInfo){
		// Only updates the in-memory registry and writes nothing to disk; it does nothing while
		// appStore is null.
		if (appStore != null) {
			appStore.addApp(appid, appInfo, "read");
		}
	}
}

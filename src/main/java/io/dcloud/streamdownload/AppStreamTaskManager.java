/*
 * Streams an app onto the device in stages through DownloadManager. setCurrentApp first tries a
 * wap2app index zip. Otherwise it loads or downloads the app's stream json, then fetches the main
 * page's index zip or preview resources, then the pages zip, the idle zip and the remaining
 * resources. Each download reports back through a DownloadCallback closure that updates
 * PageInfo/AppInfo state and sends a finish broadcast through AppStreamUtils, with status 1 for
 * success and 2 for failure. The fields currentAppInfo and currentPageInfo are shared by these
 * callbacks: parseAppJsonFile sets or clears the app, and onStreamJsonReady sets the page to the
 * app's main page. handlePageDownload reads currentPageInfo without a null check, so
 * onStreamJsonReady must have succeeded first.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.appstream.AppIdHolder;
import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.MessageHandler;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.JSONUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.streamdownload.utils.StreamLog;
import io.dcloud.streamdownload.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

import org.json.JSONObject;

public class AppStreamTaskManager {
    private static final String TAG = "b";

    /**
     * Apps for which a main-page success also stores the silent launch type, requests a shortcut
     * icon and queues every resource; onPageDownloadResult removes an id after handling it once.
     */
    ArrayList<String> pendingAppIds = new ArrayList<>();
    Context context;
    /**
     * Main page of the app whose json was last reported ready; cleared together with
     * currentAppInfo when the json file is missing.
     */
    private PageInfo currentPageInfo;
    /**
     * Parsed app being streamed; set by parseAppJsonFile and cleared on a missing json file, on
     * switching apps, or by removeAppTask for that app.
     */
    private AppInfo currentAppInfo;

    public AppStreamTaskManager(Context context){
        this.context = context;
    }

    /**
     * Returns the app's display name from its manifest, falling back to the appid itself when the
     * file can't be read or JSON parsing throws.
     */
    private String readAppName(String appid) {
        String name = appid;
        String result;
        try {
            File configFile = new File(StorageUtils.getAppManifestPath(appid));
            FileInputStream fis = new FileInputStream(configFile);
            byte[] content = IOUtil.getBytes(new UnicodeInputStream(fis, Charset.defaultCharset().name()));
            result = new String(content);
            // A non-null result from decryptConfig replaces the raw text, so an encrypted manifest
            // and a plain one both reach the JSON parser as text.
            String config = decryptConfig(content);
            if (null != config) {
                result = config;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e("parseConfig error=" + e.getMessage());
            return name;
        }
        try {
            JSONObject jobject = new JSONObject(result);
            name = JSONUtil.getString(jobject, "name");
        } catch (Exception e) {
        }
        return name;
    }

    /**
     * Builds the callback for the stream json download; failures are logged and recorded as error
     * category 1, and every outcome still goes to onStreamJsonReady.
     */
    private DownloadCallback createStreamJsonCallback(final String appid) {
        return new DownloadCallback() {
            @Override
            public void onResult(String url, String filePath, String type, int status, int errorCode) {
                if (0 != errorCode) {
                    StreamLog.error("AppStreamTaskManager generateStreamJsonCallback " + appid + " appstream.json failed " + errorCode);
                    TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(errorCode, 1));
                }
                // currentAppInfo is read when the callback fires; when it is null,
                // onStreamJsonReady parses the downloaded file, and errorCode is forwarded so a
                // failure broadcast can carry it.
                AppStreamTaskManager.this.onStreamJsonReady(currentAppInfo, appid, url, filePath, false, errorCode);
            }
        };
    }

    private void deleteAppData(String appid) {
        AppStreamUtils.deleteAppBundleData(context, appid);
    }

    /**
     * Builds the callback for the wap2app index zip: it unzips the download into the app's www
     * folder, retries on the alternate host while StringConst allows a host change, and otherwise
     * broadcasts the final status.
     */
    private DownloadCallback createWap2AppCallback(final String appid, final String wap2AppName, final Context context, final String from) {
        return new DownloadCallback() {
            @Override
            public void onResult(String downloadUrl, String filePath, String type, int status, int errorCode) {
                boolean unzipFailed = false;
                if (0 == errorCode) {
                    // Status is preset to 2 so a missing or empty zip, or a failed unzip, counts
                    // as failure even with errorCode 0. Example: errorCode 0 and a zero-length
                    // file leave status 2, which leads to a host retry or a failure broadcast.
                    status = 2;
                    File zipFile = new File(filePath);
                    if (zipFile.exists() && zipFile.length() > 0) {
                        String targetFolder = AppidUtils.getWWWFilePathByAppid(appid) + '/';
                        try {
                            ZipUtils.unzip(zipFile, targetFolder);
                            status = 1;
                        } catch (IOException e) {
                            e.printStackTrace();
                            unzipFailed = true;
                        }
                    }
                    // The zip is removed after every attempt, whether or not it unzipped.
                    zipFile.delete();
                }
                if (status != 1) {
                    // retry once on the alternate host before reporting failure
                    if (StringConst.canChangeHost(downloadUrl)) {
                        downloadUrl = StringConst.changeHost(downloadUrl);
                        // The rescheduled task reuses filePath as its target, and
                        // scheduleWap2AppTask deletes the app's bundle data again before queueing;
                        // no broadcast is sent for this attempt.
                        AppStreamTaskManager.this.scheduleWap2AppTask(appid, downloadUrl, filePath, context, from);
                        return;
                    }
                    StreamLog.error("AppStreamTaskManager wap2AppIndexCallback " + appid + " wap2app_index.zip failed " + errorCode);
                    // Error code 14 marks an unzip failure rather than a download error; both are
                    // recorded under category 4.
                    TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(unzipFailed ? 14 : errorCode, 4));
                }
                AppStreamTaskManager.this.sendWap2AppIndexResult(appid, downloadUrl, filePath, status);
            }
        };
    }

    /**
     * Returns false for an appid that is not a wap2app id, which tells startAppDownload to fall
     * back to the stream json path; otherwise it clears old bundle data and queues the index zip
     * at priority 0.
     */
    private boolean scheduleWap2AppTask(String appid, String url, String appName, Context context, String from) {
        boolean isWap2App = BaseInfo.isWap2AppAppid(appid);
        StreamLog.error("AppStreamTaskManager checkAndScheduleWap2AppTask " + appid + ";" + isWap2App);
        if (!isWap2App) {
            return false;
        }
        deleteAppData(appid);
        String filePath = AppStreamUtils.getWap2AppIndexFilePath(appid);
        DownloadManager.DownloadTask task = new DownloadManager.DownloadTask();
        task.url = url;
        task.filePath = filePath;
        task.priority = 0;
        task.type = "wap2app_index";
        task.appId = appid;
        task.pointEnabled = true;
        task.callback = createWap2AppCallback(appid, appName, context, from);
        TestUtil.PointTimeExt.point(appid);
        DownloadManager.getInstance().addTask(AppStreamTaskManager.this.context, task);
        return true;
    }

    private void sendWap2AppIndexResult(String appid, String url, String filePath, int status) {
        AppStreamUtils.sendDownloadFinishBroadcast(this.context, url, filePath, appid, "wap2app_index", AppStreamUtils.CONTRACT_TYPE_WAP2APP_INDEX_ZIP, status);
    }

    /**
     * Stops the pending downloads of an app. The json is reparsed from disk, so the task list
     * covers resources not yet in state 1, and tasks that share a url are merged; nothing is
     * removed when parseAppJson returns null.
     */
    public void removeAppTask(String appid) {
        String path = AppStreamUtils.getJsonFilePath(appid);
        if (null != currentAppInfo && currentAppInfo.getAppId().equals(appid)) {
            currentAppInfo = null;
        }
        AppInfo app = AppStreamUtils.parseAppJson(path, appid);
        if (null == app) {
            return;
        }
        List<ResourceInfo> resList = app.getResources();
        List<DownloadManager.DownloadTask> resourcesTasks = buildDownloadTasks(resList);
        if (!resourcesTasks.isEmpty()) {
            StreamLog.info("AppStreamTaskManager#removeAppTask");
            DownloadManager.getInstance().removeTasks(resourcesTasks);
        }
    }

    /**
     * On a switch to a different app, the former app's pages are set to PRIORITY_MAX and its
     * unfinished tasks are updated in DownloadManager before the app is dropped. Reselecting the
     * same appid keeps currentAppInfo, so parseAppJsonFile can reuse its in-memory state.
     */
    public void setCurrentApp(String appid, String launchType, String from) {
        if (currentAppInfo != null && !currentAppInfo.getAppId().equals(appid)) {
            StreamLog.info("AppStreamTaskManager#setCurrentApp : reset former app task priority");
            setAppPriority(currentAppInfo, AppStreamUtils.PRIORITY_MAX);
            currentAppInfo = null;
        }
        StreamLog.info("AppStreamTaskManager#setCurrentApp appid=" + appid);
        startAppDownload(appid, launchType, context, from);
    }

    private List<PageInfo> getCurrentPages() {
        if (null != currentAppInfo) {
            return currentAppInfo.getPages();
        }
        return new ArrayList<PageInfo>();
    }

    /**
     * Tries the wap2app index first. Otherwise a parsable json on disk is either reported complete
     * at once (status 1) or resumed through onStreamJsonReady; without one, bundle data is wiped
     * and the json is downloaded at priority 0.
     */
    private void startAppDownload(String appId, String launchType, Context context, String from) {
        String wap2AppIndexUrl = AppStreamUtils.getWap2AppIndexUrl(appId, launchType, context, from);
        if (scheduleWap2AppTask(appId, wap2AppIndexUrl, launchType, context, from)) {
            return;
        }
        final String jsonUrl = AppStreamUtils.getJsonUrl(appId, launchType, context, from);
        String filePath = AppStreamUtils.getJsonFilePath(appId);
        AppInfo appInfo = parseAppJsonFile(filePath, appId);
        if (null != appInfo) {
            if (appInfo.getStatus() == 1) {
                String appName = appInfo.getName();
                String wwwDir = AppidUtils.getWWWFilePathByAppid(appId);
                // The broadcast carries the app name and www directory instead of a url and file
                // path, because nothing needs downloading.
                AppStreamUtils.sendDownloadFinishBroadcast(this.context, appName, wwwDir, appId, "appstream", AppStreamUtils.CONTRACT_TYPE_STREAM_APP, 1);
            } else {
                onStreamJsonReady(appInfo, appId, jsonUrl, filePath, false);
            }
            return;
        }

        // Also reached when the json existed but failed to parse, since parseAppJsonFile deleted
        // it.
        deleteAppData(appId);
        StreamLog.error("AppStreamTaskManager scheduleJsonTask will download " + appId + " appstream.json");
        DownloadManager.DownloadTask task = new DownloadManager.DownloadTask();
        task.url = jsonUrl;
        task.filePath = filePath;
        task.priority = 0;
        task.callback = createStreamJsonCallback(appId);
        task.type = "appstreamjson";
        DownloadManager.getInstance().addTask(this.context, task);
    }

    private List<ResourceInfo> getResourceList() {
        if (null != currentAppInfo) {
            return currentAppInfo.getResources();
        }
        return new ArrayList<ResourceInfo>();
    }

    /**
     * Returns the AppInfo for appid and makes it current, or null. A missing file clears both
     * current fields; an unparsable file is deleted and currentAppInfo is left as it was.
     */
    private AppInfo parseAppJsonFile(String filePath, String appid) {
        File f = new File(filePath);
        if (!f.exists()) {
            currentAppInfo = null;
            currentPageInfo = null;
            return null;
        }
        StreamLog.info("AppStreamTaskManager#handleJson : find json file");
        AppInfo app = null;
        // For the app already in memory, its state is refreshed with tryUpdate(true) instead of
        // rereading the file, so per-resource state set in memory is kept. A failed app is read
        // afresh, so a retry downloads and reports it again.
        if (currentAppInfo != null && currentAppInfo.getAppId().equals(appid)) {
            currentAppInfo.tryUpdate(true);
            app = currentAppInfo.getStatus() == 2 ? null : currentAppInfo;
        }
        if (null == app) {
            app = AppStreamUtils.parseAppJson(filePath, appid);
        }
        if (null != app) {
            StreamLog.info("AppStreamTaskManager#handleJson : parse json to appInfo succeed");
            currentAppInfo = app;
            return app;
        }
        // unparsable json: remove it, retrying once after a short pause
        if (!f.delete()) {
            StreamLog.info("AppStreamTaskManager#handleJson : 文件删除第一次失败");
            try {
                Thread.sleep(5);
                if (!f.delete()) {
                    StreamLog.info("AppStreamTaskManager#handleJson : 文件删除第二次失败");
                    // A second failed delete is recorded as error 11 in category 1; the method
                    // still returns null.
                    TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(11, 1));
                }
            } catch (InterruptedException iex) {
                iex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Synchronized on this, like scheduleAppResources, so resource results don't interleave their
     * page and app state updates. The first pass starts pages whose resources match the url and
     * accept the status; the second pass handles the main page, records errors as category 3 and,
     * once the app is ready, starts the pages zip.
     */
    private synchronized void onResourceCallback(ResourceInfo resourceInfo, String url, String filePath, String type, int status, int errcode) {
        PageInfo pageInfo;
        // getResourceList returns an empty list when there is no current app, so results arriving
        // after a switch change nothing in this pass.
        for (ResourceInfo info : getResourceList()) {
            if (!info.getUrl().equals(url) || !info.matchesStatus(status))
                continue;
            pageInfo = info.getPage();
            if (tryStartPage(pageInfo)) {
                // The download type is passed as the url argument; refreshAppInfo puts it in the
                // app broadcast, or replaces it with complete when it is empty.
                refreshAppIfReady(pageInfo.getAppInfo(), type);
            }
        }
        if (this.currentAppInfo != null) {
            for (ResourceInfo info : currentAppInfo.getMainPage().getResources()) {
                if (info.getUrl().equals(url)) {
                    if (errcode != 0)
                        TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(errcode, 3));
                    if (info.matchesStatus(status)) {
                        pageInfo = info.getPage();
                        // refreshAppIfReady runs only after tryStartPage succeeded, and the pages
                        // zip is requested only when the app update also succeeded.
                        if (tryStartPage(pageInfo) && refreshAppIfReady(pageInfo.getAppInfo(), type)) {
                            downloadPagesZip(pageInfo, true);
                            if (BaseInfo.useStreamAppStatistic(context)) {
                                TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
                                if (pt != null) {
                                    pt.point(3);
                                    pt.point(4, 0L);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps one resource's download result so it reaches the synchronized onResourceCallback.
     */
    private DownloadCallback createResourceCallback(final ResourceInfo res) {
        return new DownloadCallback() {
            @Override
            public void onResult(String url, String filePath, String type, int status, int errCode) {
                onResourceCallback(res, url, filePath, type, status, errCode);
            }
        };
    }

    private DownloadManager.DownloadTask buildResourceTask(ResourceInfo info) {
        DownloadManager.DownloadTask task = new DownloadManager.DownloadTask();
        task.url = info.getUrl();
        task.filePath = info.getFilePath();
        task.priority = info.getPriority();
        task.callback = createResourceCallback(info);
        return task;
    }

    /**
     * Turns resources into download tasks, skipping those in state 1. Example: A(url u, priority
     * 3), B(url u, priority 1) and C(state 1) give one task for u with priority 1, and C is
     * skipped. The merged task keeps the callback of the first resource; an empty list gives no
     * tasks.
     */
    private List<DownloadManager.DownloadTask> buildDownloadTasks(List<ResourceInfo> wholeList) {
        DownloadManager.DownloadTask task;
        List<DownloadManager.DownloadTask> tasks = new ArrayList<DownloadManager.DownloadTask>();
        for (ResourceInfo info : wholeList) {
            if (info.getState() == 1) {
                continue;
            }
            // resources sharing a url are merged into one task with the highest priority
            task = findTaskByUrl(info.getUrl(), tasks);
            if (null == task) {
                task = buildResourceTask(info);
                tasks.add(task);
            } else {
                // A smaller value means higher priority, so the merged task keeps the minimum.
                task.priority = Math.min(task.priority, info.getPriority());
            }
        }
        return tasks;
    }

    /**
     * The rebuilt tasks take each resource's getPriority() after the page change and are pushed
     * with updateTasks, which re-ranks unfinished downloads.
     */
    private void setPagePriority(PageInfo info, int priority) {
        info.setPriority(priority);
        List<DownloadManager.DownloadTask> needDownloadResources = buildDownloadTasks(info.getResources());
        if (!needDownloadResources.isEmpty()) {
            DownloadManager.getInstance().updateTasks(needDownloadResources);
        }
    }

    /**
     * Same as setPagePriority for every page of the app, followed by one update covering all of
     * the app's unfinished resources.
     */
    private void setAppPriority(AppInfo app, int priority) {
        for (PageInfo info : app.getPages()) {
            info.setPriority(priority);
        }
        List<DownloadManager.DownloadTask> needDownloadResources = buildDownloadTasks(app.getResources());
        if (!needDownloadResources.isEmpty()) {
            DownloadManager.getInstance().updateTasks(needDownloadResources);
        }
    }

    /**
     * Broadcasts a finished page's result and returns true when its status is 1 or 2; returns
     * false while the page is still in progress, so handlePageMatch can raise its priority.
     */
    private boolean onPageDownloadResult(PageInfo pageInfo) {
        String appid = pageInfo.getAppId();
        String url = pageInfo.getPageUrl();
        String name = pageInfo.getName();
        int pageType = pageInfo.isMainPage() ? AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE : AppStreamUtils.CONTRACT_TYPE_STREAM_PAGE;
        if (pageInfo.getStatus() == 1) {
            if (pageType == AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE) {
                // For an app in pendingAppIds the first main-page success stores launch type
                // silent under the pdr bundle, loads the shortcut icon and queues every resource;
                // removing the id keeps this from repeating.
                if (pendingAppIds.contains(appid)) {
                    SP.setBundleData("pdr", appid + "LAUNCHTYPE", "silent");
                    loadShortcutIcon(appid, readAppName(appid));
                    scheduleAppResources(pageInfo.getAppInfo());
                    pendingAppIds.remove(appid);
                }
                StreamLog.info("AppStreamTaskManager#sendPageInfoBroadcast : Main PageInfo download success");
            }
            StreamLog.info("AppStreamTaskManager#sendPageInfoBroadcast : download success pageUrl=" + url);
            AppStreamUtils.sendDownloadFinishBroadcast(context, url, name, appid, "appstream", pageType, 1);
            return true;
        } else if (pageInfo.getStatus() == 2) {
            StreamLog.info("AppStreamTaskManager#refreshPageInfo : PageInfo download fail : " + pageInfo.getPageUrl());
            AppStreamUtils.sendDownloadFinishBroadcast(context, url, name, appid, "appstream", pageType, 2);
            return true;
        }
        return false;
    }

    /**
     * Returns true only for a matching page that has finished. A matching page still in progress
     * gets priority 1, and each child page's priority goes up by one, for example from 2 to 3; the
     * result is then false.
     */
    private boolean handlePageMatch(PageInfo p, String url) {
        if (p.getPageUrl().equals(url)) {
            if (onPageDownloadResult(p)) {
                return true;
            }
            setPagePriority(p, 1);
            for (PageInfo child : p.getChildPages()) {
                setPagePriority(child, child.getPriority() + 1);
            }
        }
        return false;
    }

    /**
     * When the main page names a pages zip that is not yet on disk, only that zip is requested and
     * the method returns true. Otherwise it raises the requested page's priority and returns
     * false.
     */
    public boolean handlePageDownload(String pageUrl) {
        String zipFilePath = AppStreamUtils.getPagesZipFilePath(currentPageInfo.getAppId());
        File zipFileCheck = new File(zipFilePath);
        boolean previewExist = zipFileCheck.exists() && zipFileCheck.length() > 0;
        if (!TextUtils.isEmpty(currentPageInfo.getPagesZipUrl()) && !previewExist) {
            downloadPagesZip(currentPageInfo, true);
            return true;
        }
        List<PageInfo> pages = getCurrentPages();
        // A finished main page ends the search before the other pages are scanned.
        if (null != currentAppInfo && handlePageMatch(currentAppInfo.getMainPage(), pageUrl)) {
            return false;
        }
        // The loop stops at the first matching page that has finished.
        for (PageInfo p : pages) {
            if (handlePageMatch(p, pageUrl))
                break;
        }
        return false;
    }

    /**
     * Returns the current app's name whatever the argument is, or null when no app is current.
     */
    public String getCurrentAppName(String name) {
        if (null != currentAppInfo) {
            return currentAppInfo.getName();
        }
        return null;
    }

    /**
     * Linear search by url; url must not be null because it is the receiver of equals.
     */
    private DownloadManager.DownloadTask findTaskByUrl(String url, List<DownloadManager.DownloadTask> tasks) {
        for (DownloadManager.DownloadTask task : tasks) {
            if (url.equals(task.url)) {
                return task;
            }
        }
        return null;
    }

    /**
     * When the current main page names a pages zip, nothing is queued, because finishPageDownload
     * unzips those files and marks their resources state 1.
     */
    private void scheduleAppResources(AppInfo app) {
        synchronized (this) {
            if(currentPageInfo != null && !TextUtils.isEmpty(currentPageInfo.getPagesZipUrl()))
            {
                return;
            }
            List<DownloadManager.DownloadTask> needDownloadResources = buildDownloadTasks(app.getResources());
            if (!needDownloadResources.isEmpty()) {
                StreamLog.info("AppStreamTaskManager#scheduleResourcesTasks");
                DownloadManager.getInstance().addTasks(context, needDownloadResources);
            }
        }
    }

    /**
     * Passes -1 as the error code when no download error applies.
     */
    private void onStreamJsonReady(AppInfo appInfo, String appid, String url, String filePath, boolean needNotification) {
        onStreamJsonReady(appInfo, appid, url, filePath, needNotification, -1);
    }

    /**
     * Reports the json result, then starts the main page. With an index zip url, a cached
     * non-empty zip starts the page at once, and otherwise the zip is downloaded at priority 1.
     * Without an index zip url, the main page's unfinished resources are queued directly, and
     * their callbacks continue in onResourceCallback.
     */
    private void onStreamJsonReady(AppInfo appInfo, String appid, String url, String filePath, boolean needNotification, int errorCode) {
        if (BaseInfo.useStreamAppStatistic(this.context)) {
            Logger.d("download_manager", "over stream.json ");
            TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
            if (null != pt) pt.point(1);
        }
        AppInfo app = appInfo;
        if (null == app) {
            app = parseAppJsonFile(filePath, appid);
        }
        if (null == app) {
            StreamLog.info("AppStreamTaskManager#generateStreamJsonCallback : Json download fail");
            AppStreamUtils.sendDownloadFinishBroadcast(context, url, filePath, appid, "appstreamjson", AppStreamUtils.CONTRACT_TYPE_STREAM_JSON, 2, errorCode);
        } else {
            AppStreamUtils.sendDownloadFinishBroadcast(context, url, filePath, appid, "appstreamjson", AppStreamUtils.CONTRACT_TYPE_STREAM_JSON, 1);
            if (BaseInfo.useStreamAppStatistic(this.context)) {
                TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
                if (null != pt) pt.point(2);
            }
            final PageInfo pageInfo = app.getMainPage();
            // From here on, handlePageDownload, scheduleAppResources, refreshAppIfReady and
            // downloadPagesZip read this page.
            this.currentPageInfo = pageInfo;
            if (!TextUtils.isEmpty(pageInfo.getIndexZipUrl())) {
                String cacheTemp = AppStreamUtils.getIndexZipFilePath(appid);

                File cacheFile = new File(cacheTemp);
                if (cacheFile.exists() && cacheFile.length() > 0) {
                    Log.d("devuser", "存在zip下载");
                    startPageDownload(pageInfo, null);
                } else {
                    DownloadManager.DownloadTask preview = new DownloadManager.DownloadTask();
                    preview.url = pageInfo.getIndexZipUrl();
                    preview.filePath = AppStreamUtils.getIndexZipFilePath(appid);
                    preview.priority = 1;
                    preview.callback = new DownloadCallback() {

                        @Override
                        public void onResult(String url, String filePath, String type, int status, int errorCode) {
                            // Only status 2 counts as failure; the page is marked failed and
                            // reported. Any other status goes on to startPageDownload with the
                            // download type as the name.
                            if (status == 2) {
                                TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(errorCode, 2));
                                pageInfo.setStatus(2);
                                onPageDownloadResult(pageInfo);
                            } else {
                                AppStreamTaskManager.this.startPageDownload(pageInfo, type);
                            }
                        }
                    };
                    DownloadManager.getInstance().addTask(context, preview);
                }
            }
            else {
                List<DownloadManager.DownloadTask>
                        needDownloadPreviewResources = buildDownloadTasks(pageInfo.getResources());
                if (!needDownloadPreviewResources.isEmpty()) {
                    StreamLog.info("AppStreamTaskManager#scheduleResourcesTasks");
                    DownloadManager.getInstance().addTasks(context, needDownloadPreviewResources);
                }
            }
        }
    }

    /**
     * When no resources are pending, the page is started and the app is updated, with a pages zip
     * url passed as the notification flag; otherwise the pending resources are queued. Statistics
     * points 3 and 4 bracket this work when stream statistics are on.
     */
    private void startPageDownload(PageInfo pageInfo, String name) {
        if (BaseInfo.useStreamAppStatistic(this.context)) {
            TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
            if (null != pt) pt.point(3);
        }
        List<ResourceInfo> previewResources = pageInfo.getPendingResources();
        if (previewResources.size() == 0) {
            if(tryStartPage(pageInfo)) {
                processAppInfo(pageInfo.getAppInfo(), name, !TextUtils.isEmpty(pageInfo.getPagesZipUrl()), pageInfo);
            }
        } else {
            List<DownloadManager.DownloadTask>
                    needDownloadPreviewResources = buildDownloadTasks(previewResources);
            if (!needDownloadPreviewResources.isEmpty()) {
                StreamLog.info("AppStreamTaskManager#scheduleResourcesTasks");
                DownloadManager.getInstance().addTasks(context, needDownloadPreviewResources);
            }
        }
        if (BaseInfo.useStreamAppStatistic(this.context)) {
            TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
            if (null != pt) pt.point(4);
        }

    }

    /**
     * Asks the page to start with tryStart(false) and reports the page result only when that
     * succeeds; the report's own return value is not used.
     */
    private boolean tryStartPage(PageInfo pageInfo) {
        if(pageInfo.tryStart(false)) {
            onPageDownloadResult(pageInfo);
            return true;
        }
        return false;
    }

    /**
     * Called by ShortcutIconListener once the icon has loaded; it does nothing when a shortcut
     * with this name already exists.
     */
    final void createShortcut(Context context, String appId, String shortcutName,
                              Bitmap shortcutIcon, final String activityName, final String params, final JSONObject shortcutJson) {
        if (ShortCutUtil.hasShortcut(context, shortcutName)) {
            Logger.i(TAG, "alread has shortcut.");
            return;
        }
        ShortCutUtil.createShortcutToDeskTop(context, appId, shortcutName, shortcutIcon, activityName,
                shortcutJson, true);
    }

    /**
     * Builds the icon url for the screen width in pixels and posts a ShortcutIconMessage; its
     * execute loads the image, and the listener then calls createShortcut.
     */
    public void loadShortcutIcon(String appid, String appName) {
        String imageUrl = DataInterface.getIconImageUrl(appid, context.getResources().getDisplayMetrics().widthPixels + "");
        MessageHandler.sendMessage(new ShortcutIconMessage(this, imageUrl, appid, appName), null);
    }

    /**
     * A null result means the content is used as plain text by readAppName.
     */
    private String decryptConfig(byte[] content) {
        return BaseInfo.handleEncryption(context, content);
    }

    /**
     * Uses currentPageInfo, not the given app's own main page, to decide on the pages or idle zip.
     */
    private boolean refreshAppIfReady(AppInfo application, String url) {
        return processAppInfo(application, url, false, currentPageInfo);
    }

    /**
     * Returns true and refreshes the app only when tryUpdate(false) reports a change.
     */
    private boolean processAppInfo(AppInfo application, String url, boolean needNotification, PageInfo pageInfo) {
        if (application.tryUpdate(false)) {
            refreshAppInfo(application, url, needNotification, pageInfo);
            return true;
        }
        return false;
    }

    private void refreshAppInfo(AppInfo application, String url) {
        refreshAppInfo(application, url, false, null);
    }

    /**
     * Status 1 continues with the pages zip if the page names one, otherwise with the idle zip,
     * otherwise writes the directory-complete marker; a success broadcast follows in each case.
     * Status 2 broadcasts failure, and any other status does nothing.
     */
    private void refreshAppInfo(AppInfo application, String url, boolean needNotification, PageInfo pageInfo) {
        String appid = application.getAppId();
        String appName = application.getName();
        String uri = AppidUtils.getWWWFilePathByAppid(application.getAppId());
        if (application.getStatus() == 1) {
            StreamLog.info("AppStreamTaskManager#refreshAppInfo : AppInfo download success : " + application.getName());
            if (null != pageInfo && !TextUtils.isEmpty(pageInfo.getPagesZipUrl())) {
                downloadPagesZip(pageInfo, true);
            }
            else if (null != pageInfo && TextUtils.isEmpty(pageInfo.getPagesZipUrl()) && !TextUtils.isEmpty(pageInfo.getIdleZipUrl())) {
                downloadIdleZip(pageInfo, true);
            } else {
                // Example: with a null or empty url the broadcast carries complete.
                url = TextUtils.isEmpty(url) ? "complete" : url;
                StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(application.getAppId()));
            }
            AppStreamUtils.sendDownloadFinishBroadcast(context, appName, uri, appid, url, AppStreamUtils.CONTRACT_TYPE_STREAM_APP, 1);
        } else if (application.getStatus() == 2) {
            StreamLog.info("AppStreamTaskManager#refreshAppInfo : AppInfo download fail : " + application.getName());
            AppStreamUtils.sendDownloadFinishBroadcast(context, appName, uri, appid, url, AppStreamUtils.CONTRACT_TYPE_STREAM_APP, 2);
        }
    }

    /**
     * With no idle zip url, the app directory is marked complete at once. A non-empty zip already
     * on disk leads to no download and no unzip here. A failed download is retried once with
     * autoRetry false, and a second failure is dropped silently.
     */
    private void downloadIdleZip(final PageInfo pageInfo, final boolean autoRetry) {
        if (null == pageInfo) {
            return;
        }
        AppInfo ai = pageInfo.getAppInfo();
        String appid = ai.getAppId();
        if (!TextUtils.isEmpty(pageInfo.getIdleZipUrl())) {
            String cacheTemp = AppStreamUtils.getIdleZipFilePath(appid);
            File cacheFile = new File(cacheTemp);
            boolean exist = cacheFile.exists();
            if (!(exist && cacheFile.length() > 0)) {
                DownloadManager.DownloadTask preview = new DownloadManager.DownloadTask();
                preview.url = pageInfo.getIdleZipUrl();
                preview.filePath = AppStreamUtils.getIdleZipFilePath(appid);
                preview.priority = 1;
                preview.callback = new DownloadCallback() {
                    @Override
                    public void onResult(String url, String filePath, String type, int status, int errorCode) {
                        if (status != 1) {
                            if (autoRetry) {
                                downloadIdleZip(pageInfo, false);
                            }
                        } else {
                            unzipIdlePackage(pageInfo);
                        }
                    }
                };
                DownloadManager.getInstance().addTask(context, preview);
            }
        } else {
            StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(pageInfo.getAppId()));
        }
    }

    /**
     * Only an unzipped idle zip marks the app directory complete here; the type 7 broadcast tells
     * the outcome.
     */
    private void unzipIdlePackage(PageInfo pageInfo) {

        if (null == pageInfo) {
            return;
        }
        AppInfo ai = pageInfo.getAppInfo();
        if (ai == null) {
            return;
        }
        String zipPath = AppStreamUtils.getIdleZipFilePath(ai.getAppId());
        String zipTargetPath = AppidUtils.getWWWFilePathByAppid(ai.getAppId()) + '/';
        // Any IOException, including ZipException which is caught first, turns the status to 2.
        int status = 1;
        try {
            ZipUtils.unzip(new File(zipPath), zipTargetPath);
        } catch (ZipException e) {
            e.printStackTrace();
            status = 2;
        } catch (IOException e) {
            e.printStackTrace();
            status = 2;
        }
        if (status == 1) {
            StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(pageInfo.getAppId()));
        }
        AppStreamUtils.sendDownloadFinishBroadcast(context, pageInfo.getIdleZipUrl(), "", pageInfo.getAppId(),
                "stream_idle_zip", AppStreamUtils.CONTRACT_TYPE_IDLE_ZIP, status);
    }

    /**
     * A null pageInfo falls back to currentPageInfo, and both null means nothing happens. A cached
     * non-empty zip finishes at once; otherwise the zip downloads at priority 1 and is retried
     * once with autoRetry false.
     */
    public void downloadPagesZip(final PageInfo pageInfo, final boolean autoRetry) {
        if (null == pageInfo && null == currentPageInfo) {
            return;
        }
        PageInfo pageInfoTemp = pageInfo;
        if (null == pageInfo) {
            pageInfoTemp = currentPageInfo;
        }
        String appid = pageInfoTemp.getAppInfo().getAppId();
        if (!TextUtils.isEmpty(pageInfoTemp.getPagesZipUrl())) {
            String cacheTemp = AppStreamUtils.getPagesZipFilePath(appid);
            File cacheFile = new File(cacheTemp);
            if (cacheFile.exists() && cacheFile.length() > 0) {
                finishPageDownload(pageInfoTemp);
            } else {
                DownloadManager.DownloadTask downloadTask = new DownloadManager.DownloadTask();
                downloadTask.url = pageInfoTemp.getPagesZipUrl();
                downloadTask.filePath = AppStreamUtils.getPagesZipFilePath(appid);
                downloadTask.priority = 1;

                final PageInfo pageInfoTmp = pageInfoTemp;
                downloadTask.callback = new DownloadCallback() {
                    @Override
                    public void onResult(String url, String filePath, String type, int status, int errorCode) {
                        if (status != 1) {
                            if (autoRetry) {
                                if (pageInfo == null) {
                                    // currentPageInfo is read when the retry runs, which may
                                    // differ from the page current when the first attempt started.
                                    downloadPagesZip(currentPageInfo, false);
                                } else {
                                    downloadPagesZip(pageInfo, false);
                                }
                            } else {
                                if (pageInfo == null) {
                                    currentPageInfo.setStatus(2);
                                    onPageDownloadResult(currentPageInfo);
                                    // After the final failure AppIdHolder holds the failed app's
                                    // id; a success clears it to an empty string.
                                    AppIdHolder.getInstance().setAppId(currentPageInfo.getAppId());
                                } else {
                                    pageInfoTmp.setStatus(2);
                                    onPageDownloadResult(pageInfoTmp);
                                    AppIdHolder.getInstance().setAppId(pageInfoTmp.getAppId());
                                }
                            }
                        } else {
                            if (pageInfo == null) {
                                finishPageDownload(currentPageInfo);
                            } else {
                                finishPageDownload(pageInfoTmp);
                            }
                            AppIdHolder.getInstance().setAppId("");
                        }
                    }

                };
                DownloadManager.getInstance().addTask(context, downloadTask);
            }
        }
    }

    /**
     * An unzip IOException is only printed, and the steps below still run. Resources are set to
     * state 1 before resumeDownload, so the rebuilt task list leaves them out; the idle zip is
     * then requested with one retry.
     */
    private void finishPageDownload(PageInfo pageInfo) {
        if (null == pageInfo) {
            return;
        }
        try {
            ZipUtils.unzip(new File(AppStreamUtils.getPagesZipFilePath(pageInfo.getAppId())), AppidUtils.getWWWFilePathByAppid(pageInfo.getAppId()) + '/');
        } catch (IOException e) {
            e.printStackTrace();
        }
        pageInfo.markFinished();
        for (ResourceInfo info : pageInfo.getResources()) {
            info.setState(1);
        }
        resumeDownload(pageInfo.getAppId());
        AppStreamUtils.sendDownloadFinishBroadcast(context, pageInfo.getPagesZipUrl(), "", pageInfo.getAppId(),
                "stream_page_zip", AppStreamUtils.CONTRACT_TYPE_PAGE_ZIP, 1);

        downloadIdleZip(pageInfo, true);

    }

    /**
     * Reparses the json, reusing the in-memory app when it matches, and then either reports a
     * complete app with the url appstream or queues its unfinished resources; when the app can't
     * be parsed, only an error is logged.
     */
    public void resumeDownload(String appid) {
        String path = AppStreamUtils.getJsonFilePath(appid);
        AppInfo appInfo = parseAppJsonFile(path, appid);
        if (null != appInfo) {
            appInfo.tryUpdate(true);
            if (appInfo.getStatus() == 1) {
                refreshAppInfo(appInfo, "appstream");
            } else {
                scheduleAppResources(appInfo);
            }
        } else {
            Logger.e("resumeDownload", "appInfo为空，请查看数据信息是否正确");
        }
    }

}

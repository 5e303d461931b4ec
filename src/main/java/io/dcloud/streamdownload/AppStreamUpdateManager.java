/*
 * Fetches and installs app update packages through the shared DownloadManager queue, and asks the
 * update server whether a newer version exists. The multi-file download marks the appid in
 * AppUpdateTask.pendingDownloads until every file has reported back. needImplementUpdate checks
 * that mark together with findUpdateFile before an install may start, and implementUpdate hands
 * the found file to AppUpdateTask.installUpdate. The server check runs on a new thread and reports
 * back on the activity's UI thread. The update broadcast is limited to this application's own
 * package.
 */
package io.dcloud.streamdownload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;

import java.io.File;

/**
 * App updates: fetching update packages, the smart-update check, installing a fetched package
 * (update.wgt / update.wgtu, or the &lt;md5&gt;_update.* of AppUpdateTask) and telling about it.
 */
public class AppStreamUpdateManager {

    /**
     * Called only after a download has succeeded; a failed download never calls it.
     */
    public interface OnUpdateFileDownloadListener {
        void onUpdateFileDownload();
    }

    /**
     * Receives the raw server reply, which is null when httpGet returned no data, together with
     * the query string that was sent.
     */
    public interface OnCheckUpdateListener {
        void onCheckUpdate(String response, String params);
    }

    /** Fetches url into savePath in the background; the listener hears of a success. */
    public static void downloadUpdateFile(Context context, String url, String savePath, final OnUpdateFileDownloadListener listener) {
        DownloadManager.DownloadTask task = new DownloadManager.DownloadTask();
        task.url = url;
        task.filePath = savePath;
        task.priority = AppStreamUtils.PRIORITY_MAX;
        task.callback = new DownloadCallback() {
            @Override
            public void onDownloadFinished(String url, String filePath, String label, int status, int code) {
                // Only status 1 (done) reaches the listener; failed (2) and not found (3) are
                // dropped silently.
                if (status == 1) {
                    listener.onUpdateFileDownload();
                }
            }
        };
        DownloadManager.getInstance().addTask(context, task);
    }

    /**
     * Fetches every url into the path of the same index (update package, splash, template); once
     * all are there the listener hears of it on the activity's thread. The app counts as pending
     * meanwhile.
     */
    public static void downloadUpdateFile(final Activity activity, final String appid, String[] urls, String[] paths,
            String oldVersion, String updateVersion, int type, final OnUpdateFileDownloadListener listener) {
        // These are one-element arrays so the anonymous callbacks can change the shared counter
        // and failure flag. left starts at the number of urls and reaches 0 once each url has
        // reported.
        final int[] left = {urls.length};
        final boolean[] failed = {false};
        // The appid is marked before any task is queued, so needImplementUpdate reports false
        // while any of these files may still be partly written.
        AppUpdateTask.pendingDownloads.put(appid, urls[0]);
        for (int i = 0; i < urls.length; i++) {
            // An empty url has nothing to fetch and counts as a success. For example, urls {pkg,
            // "", tpl} leave two real downloads, and left drops from 3 to 2 at once.
            if (TextUtils.isEmpty(urls[i])) {
                countDown(activity, appid, left, failed, true, listener);
                continue;
            }
            // A stale file at the target is removed first, so a leftover from an earlier attempt
            // cannot be taken for this download's result.
            new File(paths[i]).delete();
            DownloadManager.DownloadTask task = new DownloadManager.DownloadTask();
            task.url = urls[i];
            task.filePath = paths[i];
            task.priority = AppStreamUtils.PRIORITY_MAX;
            task.callback = new DownloadCallback() {
                @Override
                public void onDownloadFinished(String url, String filePath, String label, int status, int code) {
                    // Every finished download counts down, whether it succeeded or not; only
                    // status 1 counts as ok.
                    countDown(activity, appid, left, failed, status == 1, listener);
                }
            };
            DownloadManager.getInstance().addTask(activity, task);
        }
    }

    private static void countDown(Activity activity, String appid, int[] left, boolean[] failed, boolean ok,
            final OnUpdateFileDownloadListener listener) {
        // The lock is on the shared counter because callbacks can arrive from worker threads. Only
        // the call that brings left to 0 goes on past this block.
        synchronized (left) {
            failed[0] |= !ok;
            if (--left[0] > 0) {
                return;
            }
        }
        // The pending mark is cleared even when a file failed, so needImplementUpdate can then see
        // whatever files exist.
        AppUpdateTask.pendingDownloads.remove(appid);
        // The listener is told only when every file succeeded, and it runs on the activity's UI
        // thread.
        if (!failed[0]) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onUpdateFileDownload();
                }
            });
        }
    }

    /**
     * The broadcast carries the appid under the "AppId" extra, and setPackage restricts it to this
     * application. It relies on DeviceInfo.sApplicationContext being set.
     */
    public static void sendAppUpdateBroadcast(String appid) {
        Context context = DeviceInfo.sApplicationContext;
        Intent intent = new Intent("BROAD_CAST_UPDATE_APP_ACTION");
        intent.putExtra("AppId", appid);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** Asks the server whether the app has a newer version; the answer goes to the listener. */
    public static void requestCheckUpdate(final Activity activity, String appid, String version, String launcherData,
            final OnCheckUpdateListener listener, String from, String sitemapVersion) {
        // Every parameter is URL-encoded. The same string is passed back to the listener so the
        // caller sees what was asked.
        final String params = "appid=" + PdrUtil.encodeURL(appid) + "&version=" + PdrUtil.encodeURL(version) + "&vsm=" + PdrUtil.encodeURL(sitemapVersion)
                + "&from=" + PdrUtil.encodeURL(from) + "&launcher=" + PdrUtil.encodeURL(launcherData);
        new Thread() {
            public void run() {
                // This is a blocking GET on the background thread; a null result becomes a null
                // response.
                byte[] data = NetTool.httpGet(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "check/update?" + params);
                final String response = data == null ? null : new String(data);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCheckUpdate(response, params);
                    }
                });
            }
        }.start();
    }

    /** A fetched package is there and no download for the app is still going on. */
    public static boolean needImplementUpdate(String appid) {
        // Both conditions are needed: a package file must exist, and no download for the appid may
        // still be running, or a half-written package could be installed.
        return !AppUpdateTask.pendingDownloads.containsKey(appid) && findUpdateFile(appid) != null;
    }

    /** Installs the app's fetched update package, if there is one. */
    public static void implementUpdate(String appid) {
        File file = findUpdateFile(appid);
        if (file != null) {
            // The last argument is 1 for a .wgtu file and 0 otherwise.
            AppUpdateTask.installUpdate(appid, file.getPath(), file.getName().endsWith(".wgtu") ? 1 : 0);
        }
    }

    private static File findUpdateFile(String appid) {
        // Only the top level of the app folder is scanned. listFiles gives null when the folder is
        // missing or unreadable, and that yields null here.
        File[] files = new File(AppidUtils.getAppFilePathByAppid(appid)).listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                // Empty files are skipped. Any name ending in update.wgt or update.wgtu matches,
                // so <md5>_update.wgt qualifies too. The first match in listing order wins, and
                // File.listFiles defines no order.
                if (f.length() > 0 && (name.endsWith("update.wgt") || name.endsWith("update.wgtu"))) {
                    return f;
                }
            }
        }
        return null;
    }
}

/*
 * An Android service whose binder routes client calls to two objects made in onCreateImpl:
 * whole-package downloads go to AppDownloadScheduler, and stream app requests go to
 * AppStreamTaskManager. Statistics calls build a URL from DataInterface.getStatisticsUrl and send
 * it as a GET on a new thread, ignoring the reply. onBindImpl returns the binder made in
 * onCreateImpl, so onCreateImpl must have run first.
 */
package io.dcloud.streamdownload;

import android.content.Intent;
import android.os.IBinder;

import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.PdrUtil;
import io.src.dcloud.adapter.DCloudBaseService;


/**
 * The download service: streams apps (AppStreamTaskManager), installs whole packages
 * (AppDownloadScheduler) and sends the download statistics. Results go out as the
 * "&lt;package&gt;.streamdownload.downloadfinish" broadcasts.
 */
public class DownloadService extends DCloudBaseService {
    /** The launch type of an app fetched in the background: it gets all its files and a shortcut. */
    private static final String SILENT = "silent";
    private AppStreamTaskManager taskManager;
    private AppDownloadScheduler scheduler;
    private IDownloadService.Stub binder;

    @Override
    public void onCreateImpl() {
        taskManager = new AppStreamTaskManager(this);
        scheduler = new AppDownloadScheduler(this);
        binder = new IDownloadService.Stub() {
            @Override
            public void addWgtFileTask(String appid, String url, int priority, String flag) {
                scheduler.scheduleDownload(appid, url, priority, flag);
            }

            @Override
            public void scheduleAppTask(String appid, String launchType, String from) {
                // The lock is on the task manager while its pendingAppIds list is changed. A
                // silent launch adds its appid once; duplicates are not added.
                synchronized (taskManager) {
                    if (SILENT.equals(launchType) && !taskManager.pendingAppIds.contains(appid)) {
                        taskManager.pendingAppIds.add(appid);
                    }
                }
                // Every launch type, silent or not, makes this appid the current app.
                taskManager.setCurrentApp(appid, launchType, from);
            }

            @Override
            public void downloadPages(String appid) {
                taskManager.downloadPagesZip(null, true);
            }

            @Override
            public void removeAppTask(String appid) {
                taskManager.removeAppTask(appid);
            }

            @Override
            public void commitPointData0(String appid, int type, int status, String extra) {
                // The status and the extra text are appended to the statistics URL, and the extra
                // is appended as given, without encoding.
                commit(DataInterface.getStatisticsUrl(appid, type) + "&s=" + status + (extra == null ? "" : extra));
            }

            @Override
            public void commitPointData(String appid, String url, String page, int type, String extra, String extra2) {
                commit(DataInterface.getStatisticsUrl(appid, type) + "&url=" + PdrUtil.encodeURL(url) + "&page=" + PdrUtil.encodeURL(page)
                        + (extra == null ? "" : extra) + (extra2 == null ? "" : extra2));
            }
        };
    }

    @Override
    public IBinder onBindImpl(Intent intent) {
        return binder;
    }

    /**
     * Fire and forget: each call starts its own thread, and the response and any failure are
     * ignored.
     */
    private static void commit(final String url) {
        new Thread() {
            public void run() {
                NetTool.httpGet(url);
            }
        }.start();
    }
}

/*
 * Schedules single-file downloads on the shared DownloadManager instance and reports outcomes as
 * single-file broadcasts through AppStreamUtils. download first checks whether the dir path
 * exists; if it does, it broadcasts a finish with status 1 and returns without queuing. Otherwise
 * it builds a DownloadTask whose callback rebroadcasts each later status. cancel builds a bare
 * task carrying only url and level and hands it to removeTask.
 */
package io.dcloud.streamdownload;

import android.content.Context;

import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.StreamLog;

import java.io.File;

public class SimpleFileTaskManager {
    /**
     * Used both for the immediate broadcast and inside every callback.
     */
    private Context context;

    public SimpleFileTaskManager(Context context) {
        this.context = context;
    }

    public void download(String url, int level, String dir, String filename) {
        File file = new File(dir);
        // Already on disk: report it as finished instead of scheduling a download
        if (file.exists()) {
            StreamLog.log("SimpleFileTaskManager find exist file. Don't schedule the task : " + url);
            // This passes the same arguments as the callback broadcast, but with status fixed at
            // 1.
            AppStreamUtils.sendDownloadFinishBroadcast(context, url, dir, "", filename, AppStreamUtils.CONTRACT_TYPE_SINGLE_FILE, 1);
            return;
        }
        DownloadManager.DownloadTask downloadTask = new DownloadManager.DownloadTask();
        downloadTask.url = url;
        downloadTask.dir = dir;
        downloadTask.level = level;
        downloadTask.filename = filename;
        // The callback is attached before addTask, so the task is complete when it is queued.
        downloadTask.callback = createCallback();
        DownloadManager.getInstance().addTask(context, downloadTask);
    }

    public void cancel(String url, int level) {
        // Only url and level are set; dir, filename and callback stay unset on this task.
        DownloadManager.DownloadTask downloadTask = new DownloadManager.DownloadTask();
        downloadTask.url = url;
        downloadTask.level = level;
        DownloadManager.getInstance().removeTask(downloadTask);
    }


    /**
     * Each scheduled task gets a fresh callback that rebroadcasts whatever status arrives;
     * the result code is not passed on.
     */
    private DownloadCallback createCallback() {
        return new DownloadCallback() {
            @Override
            public void onCallback(String url, String dir, String filename, int status, int code) {
                StreamLog.log("SimpleFileTaskManager callback url=" + url + ",status =" + status);
                AppStreamUtils.sendDownloadFinishBroadcast(context, url, dir, "", filename, AppStreamUtils.CONTRACT_TYPE_SINGLE_FILE, status);
            }

        };
    }

}

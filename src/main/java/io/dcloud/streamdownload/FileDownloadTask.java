/*
 * Downloads one URL to a local file as a Runnable handled by DownloadManager, and resumes partial
 * downloads across runs. run() checks whether it may start, calls download() for a numeric result
 * code, tells the manager it finished, then either reports to the DownloadCallback or retries
 * after a redirect or a host change. download() streams the response into a ".download" temp file
 * through a RandomAccessFile while LogDatabase keeps the byte count per temp path, so a later run
 * can send a Range request from that offset. On completion the record is deleted and the temp file
 * is renamed to filePath. The url field is shared state: redirects and host changes rewrite it
 * before the next run().
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.appstream.DownloadStore.DownloadLog;
import io.dcloud.appstream.DownloadStore.LogDatabase;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.NetworkUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.streamdownload.utils.StreamLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;

public class FileDownloadTask implements Runnable {

    /**
     * Used for the network check, the LogDatabase instance and the external cache directory.
     */
    protected Context context;
    /**
     * Rewritten by download() on a 302 with a Location header and by run() when switching hosts,
     * so the next run() requests the new address and callbacks report it.
     */
    protected String url;
    protected String filePath;
    protected String fileName;
    /**
     * When true, the working name is filePath plus the current millisecond time, so each attempt
     * gets its own temp file and log record and never resumes an earlier one; the result is still
     * renamed to filePath.
     */
    protected boolean useTimestamp;
    /**
     * Receives onDownloadFinished with url, filePath, fileName, a 1, 2 or 3 result and the raw
     * code; may be null.
     */
    protected DownloadCallback listener;
    /**
     * Only stored and exposed through getPriority and setPriority; no code here orders tasks by
     * it.
     */
    protected int priority;
    // 统计下载耗时用
    protected String pointTag;
    /**
     * Together with a non-empty pointTag, turns on the timing marks sent by reportPoint.
     */
    protected boolean pointEnabled;

    /**
     * Called at run start, before connecting, after the response code, after the copy loop and
     * after a successful rename, so each stage is marked under the same tag.
     */
    private void reportPoint() {
        if (pointEnabled && !TextUtils.isEmpty(pointTag)) {
            TestUtil.PointTimeExt.point(pointTag);
        }
    }

    public enum TaskState {
        FINISHED_SUCCESS, FINISHED_FAIL, UNFINISHED_UNBEGIN, UNFINISHED_EXECUTING
    }

    public FileDownloadTask(Context context, String url, String filePath,
            int priority, String fileName, boolean useTimestamp,
            DownloadCallback listener, String pointTag, boolean pointEnabled) {
        super();
        TaskState state = TaskState.UNFINISHED_UNBEGIN;
        this.context = context;
        this.url = url;
        if (filePath.startsWith("file://")) {
            filePath = filePath.substring("file://".length());
        }
        this.filePath = filePath;
        this.priority = priority;
        this.fileName = fileName;
        this.useTimestamp = useTimestamp;
        this.listener = listener;
        this.pointTag = pointTag;
        this.pointEnabled = pointEnabled;
    }

    public String getUrl() {
        return url;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Runs after every download() call in run(), so a task that retries through run() reports a
     * finish to the manager once per attempt.
     */
    protected void notifyFinished() {
        DownloadManager.getInstance().onTaskFinished();
        DownloadManager.getInstance().removeTask(this);
    }

    /**
     * While BaseInfo reports the launch page as loading, the task re-queues itself by removing and
     * re-adding itself, and run() exits without downloading or notifying.
     */
    protected boolean canStart() {
        if (BaseInfo.isLoadingLaunchePage()) {
            DownloadManager.getInstance().removeTask(this);
            DownloadManager.getInstance().addTask(this);
            return false;
        }
        return true;
    }

    /**
     * Result codes: 0 new file renamed into place, 1 file already present, 302 redirect with url
     * updated, 2 bad status, 3 illegal url, 4 no writable SD card, 5 not found, 6 unknown
     * exception, 7 connect timeout, 8 read timeout, 9 low storage, 10 I/O error, 12 rename failed,
     * 13 temp file not creatable, 16 socket error, 20 no network, 21 unknown host.
     */
    protected int download() {
        // 返回状态码：0或1成功，其他为错误码
        int ret = 1;
        StreamLog.log("Download task begin : " + url);

        // Checked before anything else, so a missing or read-only card yields 4 even when the
        // target file already exists.
        if (!StorageUtils.isSDCardPresent()
                || !StorageUtils.isSdCardWrittenable()) {
            StreamLog.log("sdcard error.");
            return 4;
        }

        File outputFile = null;

        String _filePath = filePath;
        if (useTimestamp) {
            _filePath = filePath + System.currentTimeMillis();
        }
        // 如果已经下载完成，则不需要再下载
        outputFile = new File(_filePath);
        // A non-empty file at the working path counts as done and returns 1, which run() treats as
        // success; an empty file is downloaded again.
        if (outputFile.exists() && outputFile.length() != 0) {
            StreamLog.log("Output file already exists. Skipping download."
                    + url);
            return 1;
        }
        // 判断网络
        if (!NetworkUtils.isNetworkAvailable(context)) {
            StreamLog.log("network error." + url);
            return 20;
        }
        // 存储空间不足10M
        if (!StorageUtils.checkAvailableStorage()) {
            StreamLog.log("ERROR --- SD卡内存空间不足10M" + url);
            return 9;
        }

        boolean resume = false;
        LogDatabase database = null;
        DownloadLog downloadLog = null;
        // The temp path serves as the key of the LogDatabase record as well as the name of the
        // partial file.
        String tempPath = _filePath + ".download";
        database = LogDatabase.getInstance(context);
        database.open();
        try {
            downloadLog = database.query(tempPath);
            // A query failure is only printed; resume stays false and the download starts over.
            if (downloadLog != null && downloadLog.getDownloadedSize() > 0) {
                resume = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        RandomAccessFile randomAccessFile = null;
        if (resume) {
            // 清空download字段不存在情况下，删除temp文件再次下载
            outputFile = new File(tempPath);
            // Resume is dropped and the record deleted when the temp file is gone or empty, or
            // when stored progress exceeds the stored total; for example, a total of -1, stored
            // when the server sent no length, is exceeded by any progress above 0.
            if (!outputFile.exists() || outputFile.length() == 0
                    || downloadLog.getDownloadedSize() > downloadLog.getTotalSize()) {
                // 清空记录重新下载
                database.delete(downloadLog);
                outputFile.delete();
                resume = false;
            }
            try {
                // Mode rws writes content and metadata synchronously, so the bytes on disk keep
                // pace with the counts written to the database.
                randomAccessFile = resume ? new RandomAccessFile(outputFile, "rws") : null;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        InputStream inputStream = null;
        int cacheBufferSize = 0;
        try {

            HttpURLConnection conn = null;
            reportPoint();
            conn = openConnection(url);
            conn.setRequestProperty("Connection", "Keep-Alive");
            if (resume) {
                // 断点续传
                try {
                    // Seeking to the stored size makes new bytes continue where the file left off.
                    // The Range header asks the server for the same offset, of the unencoded file,
                    // since the stored size counts decoded bytes.
                    randomAccessFile.seek(downloadLog.getDownloadedSize());
                    conn.setRequestProperty("Range",
                            "bytes=" + downloadLog.getDownloadedSize() + "-");
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    Log.e("FileDownloadTask", "断点续传：bytes=" + downloadLog.getDownloadedSize() + "-" + downloadLog.getTotalSize() + "; url" + url);
                } catch (Exception e) {
                    e.printStackTrace();
                    // On a seek failure the record is dropped and resume turns false, so the
                    // fresh-download branch below inserts a new record and opens the temp file
                    // again.
                    database.delete(downloadLog);
                    resume = false;
                }
            }
            int statusCode = conn.getResponseCode();
            reportPoint();
            if (resume) {
                if (statusCode == HttpStatus.SC_PARTIAL_CONTENT
                        || statusCode == HttpStatus.SC_OK) {
                    // 继续下载
                    if (statusCode == HttpStatus.SC_OK) {
                        // The server ignored the Range header and sends the whole file: it is
                        // written again from position 0.
                        randomAccessFile.setLength(0);
                        downloadLog.setDownloadedSize(0);
                    }
                } else {
                    Log.e("FileDownloadTask", "断点 getStatusCode：" + statusCode);
                    // Reached only while resuming: 404 returns 5, 416 deletes the temp file and
                    // retries, and any other code returns 2.
                    if (statusCode == HttpStatus.SC_NOT_FOUND) {
                        return 5;
                    } else if (statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                        // Once the temp file is deleted, the recursive download() finds it
                        // missing, drops the stale record and starts a fresh request.
                        try {
                            // 范围错误的需要重新下载
                            outputFile.delete();
                            // 返回下载结果
                            return download();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
                        // 继续正常下载
                    } else {
                        return 2;
                    }
                }
            }
            // A 302 with a non-empty Location stores it in url and returns 302, which run()
            // answers by calling itself; a 302 without Location falls through and is not treated
            // as an error.
            if (HttpStatus.SC_MOVED_TEMPORARILY == statusCode) {
                String redirect = conn.getHeaderField("Location");
                if (!TextUtils.isEmpty(redirect)) {
                    url = redirect;
                    return statusCode;
                }
            }
            // Without resume, any status besides 200, 206 and 302 sets 5 for a 404 or 2 otherwise,
            // and no body is read.
            if (!resume
                    && (statusCode != HttpStatus.SC_OK
                            && statusCode != HttpStatus.SC_PARTIAL_CONTENT && statusCode != HttpStatus.SC_MOVED_TEMPORARILY)) {
                Log.e("FileDownloadTask", "getStatusCode：" + statusCode);
                StreamLog.log("FileDownloadTask#download : StatusCode is not 200, return error " + url);
                ret = statusCode == HttpStatus.SC_NOT_FOUND ? 5 : 2;
            } else {
                inputStream = conn.getInputStream();
                // Only a gzip Content-Encoding is unwrapped; the bytes counted below are the
                // decoded ones.
                String ce = conn.getContentEncoding();
                if (ce != null && ce.equalsIgnoreCase("gzip")) {
                    inputStream = new java.util.zip.GZIPInputStream(
                            new BufferedInputStream(inputStream));
                }
                // getContentLength returns -1 when the server sends no length.
                int fileSize = conn.getContentLength();

                // A fresh download records size 0 and the reported length under tempPath, then
                // creates any missing parent directories and the temp file.
                if (!resume) {
                    downloadLog = new DownloadLog();
                    downloadLog.setDownloadedSize(0);
                    downloadLog.setTotalSize(fileSize);
                    downloadLog.setPath(tempPath);
                    database.insert(downloadLog);

                    try {
                        outputFile = new File(tempPath);
                        if (!outputFile.getParentFile().exists()) {
                            try {
                                if (!BaseInfo.isForQihooHelper(context)) {
                                    // getExternalCacheDir creates the app's external cache
                                    // directory when it is missing; the returned value is not
                                    // used.
                                    context.getExternalCacheDir();
                                }
                            } catch (Exception e) {
                            }
                            outputFile.getParentFile().mkdirs();
                        }
                        // createNewFile returns false when the file already exists; the
                        // RandomAccessFile below opens it either way.
                        if (!outputFile.createNewFile()) {
                            // 文件存在
                            Logger.d("createNewFile false wait 5ms ");
                            outputFile.createNewFile();
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e1) {
                            }
                        }
                        randomAccessFile = new RandomAccessFile(outputFile,
                                "rws");
                    } catch (FileNotFoundException e) {
                        try {
                            Logger.d("FileNotFoundException createNewFile false wait 5ms ");
                            outputFile.createNewFile();
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e1) {
                            }
                            randomAccessFile = new RandomAccessFile(outputFile,
                                    "rws");
                        } catch (FileNotFoundException e1) {
                            Logger.d("FileNotFoundException 文件创建失败"+e1.getMessage());
                            return 13;
                        }
                    }

                }
                // The buffer is the body length capped at 100 KB: a 5000-byte body gives 5000
                // bytes, a 2 MB body gives 102400, and an unknown length of -1 or a length of 0
                // falls back to 102400.
                cacheBufferSize = Math.min(100 * 1024, fileSize);
                // 增加判断防出现异常导致下载陷入死循环
                if (cacheBufferSize == 0 || cacheBufferSize == -1) {
                    cacheBufferSize = 100 * 1024;
                }
                byte[] cacheBuffer = new byte[cacheBufferSize];
                // Starts from the stored offset when resuming, or from 0 after a fresh start or a
                // 200 reset.
                int downloadedSize = downloadLog.getDownloadedSize();

                // Each chunk is written at the current file position and the running total is
                // saved under tempPath, so an interrupted copy leaves a record that a later run
                // can resume from.
                do {
                    int c = inputStream.read(cacheBuffer);
                    if (c == -1) {
                        break;
                    }
                    randomAccessFile.write(cacheBuffer, 0, c);
                    downloadedSize += c;
                    // 更新数据库
                    database.updateDownloadedSize(tempPath, downloadedSize);
                } while (true);
                // The record is deleted as soon as the stream ends and before the rename, so a
                // failed rename leaves no resume point.
                database.delete(downloadLog);
                reportPoint();
                // 下载完重命名
                if (useTimestamp) {
                    // 先删除已存在的目标文件
                    File old = new File(filePath);
                    try {
                        old.delete();
                    } catch (Exception e) {
                    }
                }
                // A successful rename replaces the target with the temp file and gives 0, which
                // marks a new download.
                if (outputFile.renameTo(new File(filePath))) {
                    StreamLog.log("Download task success : " + url);
                    reportPoint();
                    ret = 0;
                } else {
                    // 目标文件已存在且大小一致时视为成功
                    if (new File(filePath).exists()
                            && new File(filePath).length() == outputFile
                                    .length()) {
                        StreamLog.log("Download task success : " + url);
                        ret = 0;
                    } else {
                        // 等待10ms 再重命名
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The second attempt waits 10 ms, removes any target file and renames once
                        // more; if that fails the code is 12.
                        if (new File(filePath).exists()) {
                            new File(filePath).delete();
                        }

                        boolean renamed = outputFile.renameTo(new File(filePath));
                        if (!renamed) {
                            Logger.d("FileNotFoundException 文件重命名 错误");
                            ret = 12;
                        } else {
                            StreamLog.log("Download task success : " + url);
                            reportPoint();
                            ret = 0;
                        }

                    }
                }
            }

        } catch (IllegalArgumentException e) {
            StreamLog.log("Download fail : illegal url : "
                    + e.getMessage()
                    + ";"
                    + url
                    + ",3");
            e.printStackTrace();
            // Also covers the IllegalArgumentException that openConnection throws for a bad url or
            // a failed connection setup.
            ret = 3;
        } catch (UnknownHostException e) {
            StreamLog.log("Download fail : illegal url : "
                    + e.getMessage()
                    + ";"
                    + url
                    + ",3");
            e.printStackTrace();
            // Code 21, like 7 and 8, lets run() retry on another host.
            ret = 21;
        } catch (SocketException e) {
            StreamLog.log("Download fail : SocketException : "
                    + e.getMessage()
                    + ";"
                    + url
                    + ",3");
            e.printStackTrace();
            ret = 16;
        } catch (SocketTimeoutException e) {
            StreamLog.log("Download fail : SocketTimeoutException : "
                    + e.getMessage()
                    + ";"
                    + cacheBufferSize
                    + url
                    + ",8");
            e.printStackTrace();
            ret = 8;
        } catch (ConnectTimeoutException e) {
            StreamLog.log("Download fail : ConnectTimeoutException : "
                    + e.getMessage()
                    + ";"
                    + url
                    + ",7");
            e.printStackTrace();
            ret = 7;
        } catch (IOException e) {
            StreamLog.log("Download fail : IOException : "
                    + e.getMessage()
                    + e.toString()
                    + url
                    + ",路径="
                    + tempPath
                    + "错误号=10");
            e.printStackTrace();
            ret = 10;
        } catch (Exception e) {
            StreamLog.log("Download fail : Exception 未知错误 : "
                    + e.getMessage()
                    + url
                    + ",6");
            e.printStackTrace();
            ret = 6;
        } finally {
            // Exceptions thrown while closing are ignored and do not change ret.
            try {
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (database != null) {
                    database.close();
                }
            } catch (IOException e2) {
            }
        }

        return ret;
    }

    @Override
    public void run() {
        if (!canStart()) {
            return;
        }
        reportPoint();
        TaskState state = TaskState.UNFINISHED_EXECUTING;
        // download() runs on the calling thread; notifyFinished runs before any callback or retry.
        int status = download();
        notifyFinished();
        // Both 0 and 1 are reported to the listener as result 1, with the raw code passed after
        // it.
        if (status == 0 || status == 1) {
            state = TaskState.FINISHED_SUCCESS;
            if (listener != null) {
                listener.onDownloadFinished(url, filePath, fileName,
                        1, status);
            }
        } else {
            if (status == 7 ||
                    status == 8 ||
                    status == 21) {
                // Connect timeout, read timeout and unknown host retry through a recursive run()
                // when StringConst can switch the url's host; otherwise they fall through to the
                // failure report.
                if (StringConst.canChangeHost(url)) {
                    url = StringConst.changeHost(url);
                    run();
                    return;
                }
            }else if(HttpStatus.SC_MOVED_TEMPORARILY == status){
                //重定向
                run();
                return;
            }
            Logger.d("FileDownloadTask", "receive other error!!!status>>>"
                    + status + ";url="
                    + url);
            state = TaskState.FINISHED_FAIL;
            if (listener != null) {
                // Failures report 3 for a not-found (code 5) and 2 for everything else, followed
                // by the raw code.
                listener.onDownloadFinished(
                        url,
                        filePath,
                        fileName,
                        status == 5 ? 3 : 2,
                        status);
            }
        }
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Returns the connection before it is opened, so download() can add its request headers before
     * asking for the response code.
     */
    public HttpURLConnection openConnection(String url) {
        // A malformed URL or a failure while creating the connection is thrown with its cause
        // as an IllegalArgumentException, which download() reports as code 3.
        HttpURLConnection conn = null;
        try {
            conn = NetTool.createConnection(new URL(url),
                    "GET", 10 * 1000, true);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return conn;
    }

    public void setListener(DownloadCallback listener) {
        this.listener = listener;
    }

}

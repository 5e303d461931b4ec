/*
 * Downloads one URL into a local file and reports the outcome as an integer status code that the
 * rest of the task turns into a listener callback. run() checks canStart(), calls download(), and
 * retries once with a changed host after a timeout or an unresolved host. It then calls
 * notifyFinished() and hands the listener a result: 1 for success, 3 for not found, 2 for anything
 * else. download() writes into a sibling ".download" file and renames it onto filePath only after
 * the whole body has been copied, so filePath never holds a half-written body from this code.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.util.Log;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.NetworkUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.streamdownload.utils.StreamLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import org.apache.http.conn.ConnectTimeoutException;

public class StreamJsonDownloadTask extends FileDownloadTask {

    public StreamJsonDownloadTask(Context context, String url, String filePath, int priority, String fileName, boolean useTimestamp, DownloadCallback listener, String pointTag, boolean pointEnabled) {
        super(context, url, filePath, priority, fileName, useTimestamp, listener, pointTag, pointEnabled);
    }


    /**
     * 下载核心
     */
    @Override
    protected int download() {
        StreamLog.log("StreamJsonDownloadTask--Download task begin : " + url);
        // Storage must be both present and writable, otherwise 4 is returned before any network
        // work.
        boolean sdCardPresent = StorageUtils.isSDCardPresent() && StorageUtils.isSdCardWrittenable();
        if (!sdCardPresent) {
            StreamLog.log("StreamJsonDownloadTask--sdcard error.");
            return 4;
        }
        //网络不可用
        if (!NetworkUtils.isNetworkAvailable(context)) {
            StreamLog.log("StreamJsonDownloadTask--network error." + url);
            return 20;
        }
        //存储空间不足
        if (!StorageUtils.checkAvailableStorage()) {
            StreamLog.log("StreamJsonDownloadTask--ERROR --- SD卡内存空间不足10M" + url);
            return 9;
        }
        //下载路径,先将下载的文件存在 名字为filepath拼上.download的文件名
        String filePathTemp = filePath + ".download";
        // 返回码
        int resultCode = -1;
        InputStream input = null;
        OutputStream output = null;
        try {
            // openConnection comes from FileDownloadTask; any exception it or later steps throw is
            // mapped to a status code by the catch blocks below.
            HttpURLConnection con = openConnection(url);
            con.setRequestProperty("Connection", "Keep-Alive");

            int statusCode = con.getResponseCode();
            // Only 200 and 206 are treated as a body to save; every other status falls through to
            // the error branch that returns 2 or 5.
            if (statusCode == HttpURLConnection.HTTP_PARTIAL || statusCode == HttpURLConnection.HTTP_OK) {
                input = con.getInputStream();
                // getContentLength gives -1 when the header is absent, and with gzip it is the
                // compressed size. In either case an existing file's length will usually not
                // match, so that file is deleted and downloaded again.
                long contentLength = con.getContentLength();
                String contentEncoding = con.getContentEncoding();
                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    input = new GZIPInputStream(new BufferedInputStream(input));
                }
                //如果该文件已存在，并且存在的长度和Content-Length一致，则不需要进行下载操作
                File fo = new File(filePath);
                if (fo.exists()) {
                    if (fo.length() != contentLength) {
                        fo.delete();
                    } else {
                        // Returning 1 here means "already complete"; the finally block still
                        // closes the response stream opened above.
                        return 1;
                    }
                }
                File downloadFile = new File(filePathTemp);
                //如果临时文件存在，则删掉
                if (downloadFile.exists()) {
                    downloadFile.delete();
                }
                // The parent directory is created before the temp file. The getExternalCacheDir
                // result is ignored and any exception from that call is swallowed, so mkdirs
                // always runs.
                if (!downloadFile.getParentFile().exists()) {
                    try {
                        if (!BaseInfo.isForQihooHelper(context)) {
                            context.getExternalCacheDir();
                        }
                    } catch (Exception e) {
                    }
                    downloadFile.getParentFile().mkdirs();
                }
                output = null;
                try {
                    // createNewFile returns false when the file exists. The code then still opens
                    // a FileOutputStream, which truncates the file, after a 5 ms pause.
                    if (downloadFile.createNewFile()) {
                        output = new FileOutputStream(downloadFile);
                    } else {
                        Logger.d("createNewFile false wait 5ms ");
                        downloadFile.createNewFile();
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                        }
                        output = new FileOutputStream(downloadFile);
                    }
                } catch (FileNotFoundException e) {
                    // 创建失败时再尝试一次
                    try {
                        Logger.d("FileNotFoundException createNewFile false wait 5ms ");
                        downloadFile.createNewFile();
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e1) {
                        }
                        output = new FileOutputStream(downloadFile);
                    } catch (FileNotFoundException e2) {
                        Logger.d("FileNotFoundException 文件创建失败" + e2.getMessage());
                        return 13;
                    }
                }
                byte data[] = new byte[1024 * 4];
                int count;
                // The (possibly gunzipped) body is copied in 4 KB chunks until read returns -1.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
                // 下载完毕后，重命名 .download 文件
                if (!downloadFile.renameTo(fo)) {
                    //文件存在且大小一样说明 重名名成功了
                    if (!fo.exists() || fo.length() != downloadFile.length()) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (fo.exists()) {
                            fo.delete();
                        }
                        if (!downloadFile.renameTo(fo)) {
                            Logger.d("FileNotFoundException 文件重命名 错误");
                            return 12;
                        }
                    }
                }
                StreamLog.log("Download task success : " + url);
                resultCode = 0;
            } else {
                Log.e("StreamJsonDownloadTask", "getStatusCode：" + statusCode);
                StreamLog.log("FileDownloadTask#download : StatusCode is not 200, return error " + url);
                resultCode = 2;
                // A 404 becomes 5 so that run() can report it to the listener as 3 instead of 2.
                if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    resultCode = 5;
                }
            }

        } catch (UnknownHostException e) {
            StreamLog.log("Download fail : illegal url : " + e.getMessage() + ";" + url + ",3");
            resultCode = 21;
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            StreamLog.log("Download fail : illegal url : " + e.getMessage() + ";" + url + ",3");
            resultCode = 3;
            e.printStackTrace();
        } catch (SocketException e) {
            StreamLog.log("Download fail : SocketException : " + e.getMessage() + ";" + url + ",3");
            resultCode = 16;
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            StreamLog.log("Download fail : ConnectTimeoutException : " + e.getMessage() + ";" + url + ",7");
            resultCode = 7;
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            StreamLog.log("Download fail : SocketTimeoutException : " + e.getMessage() + ";" + url + ",8");
            resultCode = 8;
            e.printStackTrace();
        } catch (IOException e) {
            resultCode = 10;
            StreamLog.log("Download fail : IOException : " + e.getMessage() + e.toString() + url + "," + "路径=" + filePathTemp + "错误号=" + resultCode);
            e.printStackTrace();
        } catch (Exception e) {
            resultCode = 6;
            StreamLog.log("Download fail : Exception 未知错误 : " + e.getMessage() + url + "," + resultCode);
            e.printStackTrace();
        } finally {
            // Close failures are ignored so they cannot replace the result code already chosen.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
            }
        }
        return resultCode;
    }

    @Override
    public void run() {
        // When canStart() refuses, the method returns without notifyFinished() and without any
        // listener callback.
        if (!canStart()) {
            return;
        }
        TaskState ts = TaskState.UNFINISHED_EXECUTING;
        int status = download();
        // 超时或域名无法解析时换用备用域名重试一次
        if (status == 7 || status == 8 || status == 21) {
            if(StringConst.canChangeHost(url)) {
                url = StringConst.changeHost(url);
                status = download();
            }
        }
        // notifyFinished() is called before the listener is told the result, whatever the status.
        notifyFinished();

        if (status == 0 || status == 1) {
            ts = TaskState.FINISHED_SUCCESS;
            if (listener != null) {
                // Both a fresh download (0) and an already matching file (1) are reported as
                // result 1; the raw status is passed as the last argument so the listener can tell
                // them apart.
                listener.onDownloadFinished(url, filePath, fileName, 1, status);
            }
        } else {
            Logger.d("StreamJsonDownloadTask", "receive other error!!!status>>>" + status + ";url=" + url);
            ts = TaskState.FINISHED_FAIL;
            if (listener != null) {
                // Only status 5, the HTTP 404 case, maps to 3; every other failure, including
                // storage, network and rename errors, maps to 2.
                listener.onDownloadFinished(url, filePath, fileName,
                        status == 5 ? 3 : 2,
                        status);
            }
        }
    }
}

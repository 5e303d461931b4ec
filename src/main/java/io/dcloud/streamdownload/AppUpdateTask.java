/*
 * Downloads an app update package once per URL and installs it into the app's www directory if the
 * app is not running. startDownload builds a file name from the MD5 of the download URL, using
 * .wgt for type 0 and .wgtu for any other type. If a non-empty file is already there, it goes
 * straight to onUpdateFileDownload; otherwise AppStreamUpdateManager downloads the file with this
 * object as the listener. installUpdate either replaces www from a full package, with backup and
 * rollback, or applies an incremental package by copying files in and deleting the listed ones. It
 * broadcasts the update in every case.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.Md5Utils;
import io.dcloud.common.util.XmlUtil;
import io.dcloud.common.util.ZipUtils;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.ZipException;

/**
 * APP升级离线资源更新需要的数据
 */
public class AppUpdateTask implements AppStreamUpdateManager.OnUpdateFileDownloadListener {
    private String updateFilePath;//更新文件的路径。用于重下更新文件
    private int updateType;
    private Context context;
    private String appid;
    private String downloadUrl;
    /**
     * Static, so it is shared by every instance: it maps an appid to the URL being downloaded. An
     * entry is added before the download starts and removed when the listener callback runs.
     */
    public static HashMap<String, String> pendingDownloads = new HashMap<>();

    public AppUpdateTask(Context context, String appid, String downloadUrl, int updateType) {
        this.context = context;
        this.appid = appid;
        this.downloadUrl = downloadUrl;
        this.updateType = updateType;
    }

    /**
     * The current www is renamed aside before extracting, so a failed extraction can be rolled
     * back: the half-written www is deleted and the backup is renamed back. Any stale backup from
     * an earlier run is deleted first so the rename has a free target.
     */
    private static boolean unzipToWww(String appid, String updateFilePath) {
        File updateFile = new File(updateFilePath);
        // 解压更新文件到_www
        String wwwPath = AppidUtils.getWWWFilePathByAppid(appid);
        // 原有资源先改名备份，解压失败时恢复
        File backup = new File(wwwPath + "_backup");
        StorageUtils.delete(backup);
        new File(wwwPath).renameTo(backup);
        try {
            ZipUtils.upZipFile(updateFile, wwwPath);
            updateFile.delete();
            StorageUtils.delete(backup);
            return true;
        } catch (ZipException e) {
            e.printStackTrace();
            StorageUtils.delete(new File(wwwPath));
            backup.renameTo(new File(wwwPath));
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            StorageUtils.delete(new File(wwwPath));
            backup.renameTo(new File(wwwPath));
            return false;
        }
    }

    public void startDownload() {
        if (updateType == 0) {
            // The same URL always maps to the same file, so a deferred update is found again on
            // the next call; for example, type 0 gives <app dir>/<md5(url)>_update.wgt.
            updateFilePath = AppidUtils.getAppFilePathByAppid(appid) + "/" + Md5Utils.md5(downloadUrl) + "_update.wgt";
        } else {
            updateFilePath = AppidUtils.getAppFilePathByAppid(appid) + "/" + Md5Utils.md5(downloadUrl) + "_update.wgtu";
        }
        File updateFile = new File(updateFilePath);
        // An empty file is treated as absent and downloaded again.
        if (!updateFile.exists() || updateFile.length() == 0) {
            pendingDownloads.put(appid, downloadUrl);// 记录正在下载更新的应用
            AppStreamUpdateManager.downloadUpdateFile(context, downloadUrl, updateFilePath, this);
        } else if (updateFile.exists() && 0 < updateFile.length()) {
            onUpdateFileDownload();
        }
    }

    @Override
    public void onUpdateFileDownload() {
        pendingDownloads.remove(appid); // 下载完成需要将该appid移除下载列表
        if (!TextUtils.isEmpty(updateFilePath)) {
            File updateFile = new File(updateFilePath);
            HashSet<String> runningAppId = AppActivityMgr.getInstance(context).getRunningAppId();
            // If the app is running, the file stays in place; the next startDownload with the same
            // URL finds it non-empty and tries the install again.
            if (updateFile.exists() && (runningAppId == null || runningAppId.isEmpty() || (!runningAppId.contains(appid)))) { // 如果该应用在运行中则不安装更新
                installUpdate(appid, updateFilePath, updateType);
            }
        }
    }

    /**
     * Types other than 0 and 1 install nothing and return false. The broadcast in finally is sent
     * on success, on failure and on an exception alike.
     */
    public static boolean installUpdate(String appid, String updateFilePath, int updateType) {
        boolean ret = false;
        try {
            if (updateType == 0) {
                ret = unzipToWww(appid, updateFilePath);
            } else if (1 == updateType) {
                ret = applyIncrementalUpdate(appid, updateFilePath);
            }
        } catch (Exception e) {
            return false;
        } finally {
            AppStreamUpdateManager.sendAppUpdateBroadcast(appid);
        }
        return ret;
    }

    /**
     * 安装并应用增量更新包
     */
    private static boolean applyIncrementalUpdate(String appid, String updateFilePath) {
        File updateFile = new File(updateFilePath);
        String unzipPath = AppidUtils.getAppFilePathByAppid(appid) + "/updateDir/";
        String wwwPath = AppidUtils.getWWWFilePathByAppid(appid);
        XmlUtil.DHNode removeNode = null;
        InputStream is = null;
        try {
            // 解压更新包
            ZipUtils.upZipFile(
                    updateFile, unzipPath);
            // 处理更新文件列表定义文件
            is = DHFile.getInputStream(DHFile.createFileHandler(unzipPath + BaseInfo.WGTU_UPDATE_XML));
            XmlUtil.DHNode rootNode = XmlUtil.XML_Parser(is);
            if (null != rootNode) {
                XmlUtil.getAttributeValue(rootNode, "appid");
                removeNode = XmlUtil.getElement(rootNode, "remove");
            }
        } catch (Exception e) {
            return false;
        } finally {
            IOUtil.close(is);
        }
        // 拷贝更新内容到_www
        DHFile.copyFile(unzipPath + "www/", wwwPath);
        // 删除需要移除的原有文件
        ArrayList<XmlUtil.DHNode> removeNodeList = XmlUtil.getElements(removeNode, "item");

        if (null != removeNodeList && !removeNodeList.isEmpty()) {
            int size = removeNodeList.size();
            for (int i = 0; i < size; i++) {
                XmlUtil.DHNode removeItem = removeNodeList.get(i);
                String path = XmlUtil.getAttributeValue(removeItem, "path"); // xml中的移除文件定义为相对路径
                path = wwwPath + "/" + path;
                try {
                    // A resolved path is deleted only if its canonical form stays inside www; an
                    // item such as ../index.html resolves outside www and is skipped.
                    if (isInsideDir(new File(wwwPath), new File(path))) {
                        DHFile.deleteFile(path);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        updateFile.delete(); // 删除更新包和更新临时文件夹
        StorageUtils.delete(new File(unzipPath));
        return true;
    }

    /**
     * Compares canonical paths, so .. segments and symlinks are resolved first. Appending the
     * separator stops a sibling such as /data/www2 from matching the base /data/www, while www
     * itself counts as inside.
     */
    private static boolean isInsideDir(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath();
        String child = target.getCanonicalPath();
        return child.equals(base) || child.startsWith(base + File.separator);
    }
}

/*
 * Downloads a wap2app template archive, installs it over the shared template folder, then reloads
 * the global template version. The archive name comes from the MD5 of the template URL. A
 * non-empty archive already on disk is installed without downloading; otherwise
 * AppStreamUpdateManager downloads it and calls onUpdateFileDownload back. Installing renames the
 * current template to a temp folder and unzips the archive. If unzipping fails, the temp folder is
 * restored; if it succeeds, the backup and the archive are deleted on a background thread.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.Md5Utils;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.common.util.ZipUtils;
import io.dcloud.streamdownload.utils.AppStreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * wap2app模板下载更新任务
 */
public class TemplateDownloadTask implements AppStreamUpdateManager.OnUpdateFileDownloadListener {
    private String templatePath;// 更新文件的路径。用于重下更新文件
    private Context context;
    private String templateUrl;

    public TemplateDownloadTask(Context context, String templateUrl) {
        this.context = context;
        this.templateUrl = templateUrl;
    }

    public void startDownload() {
        // 1. 拼凑有关值
        templatePath = BaseInfo.sBaseWap2AppTemplatePath + Md5Utils.md5(templateUrl) + "_wap2app__template.zip";

        // 2. 开始下载
        File updateFile = new File(templatePath);
        // A zero-length archive counts as missing and is downloaded again.
        if (!updateFile.exists() || updateFile.length() == 0) {
            AppStreamUpdateManager.downloadUpdateFile(context, templateUrl, templatePath, this);
        } else if (updateFile.exists() && 0 < updateFile.length()) {
            onUpdateFileDownload();
        }
    }

    @Override
    public void onUpdateFileDownload() {
        if (!TextUtils.isEmpty(templatePath)) {
            File templateFile = new File(templatePath);
            if (templateFile.exists()) {
                installTemplate(templatePath);
            }
        }
    }

    private void installTemplate(String templatePath) {
        try {
            if (DHFile.isExist(templatePath)) {
                // 1. 将原模板目录重命名为temp目录，作为备份。
                int rename = DHFile.rename(BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/", BaseInfo.sBaseWap2AppTemplatePath + "wap2app_temp/");
                // 2. 解压到模板文件夹，并更新全局模板版本；解压失败时恢复备份
                try {
                    ZipUtils.upZipFile(new File(templatePath), BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/");
                } catch (IOException e) {
                    // The backup is restored only when the earlier rename returned 1. The
                    // IOException is rethrown so the outer catch skips the version update.
                    if (rename == 1) {
                        DHFile.rename(BaseInfo.sBaseWap2AppTemplatePath + "wap2app_temp/", BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/");
                    }
                    throw e;
                }

                if (rename == 1) { // 3. 重命名成功，开启新线程删除备份和模板压缩包
                    // Deletion runs on the thread pool after this method returns. If the rename
                    // did not return 1, the archive stays on disk, and the next startDownload for
                    // this URL installs it again.
                    ThreadPool.self().addThreadTask(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DHFile.deleteFile(BaseInfo.sBaseWap2AppTemplatePath + "wap2app_temp/");
                                DHFile.deleteFile(templatePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // 4. 更新版本
                InputStream is = DHFile.getInputStream(BaseInfo.sBaseWap2AppTemplatePath
                        + "wap2app__template/__template.json");
                // The version is read from __template.json in the newly unpacked template; an
                // IOException while opening it is caught below and leaves sWap2AppTemplateVersion
                // unchanged.
                BaseInfo.sWap2AppTemplateVersion = AppStreamUtils.getTemplateVersion(is);
                IOUtil.close(is);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Runs the smart-update cycle for one running web app, with this object acting as both the check
 * listener and the download listener. checkUpdate asks the server, and onCheckUpdate parses the
 * reply and calls update. update downloads the package and any extra files and stores the reply's
 * mode in updateMode. onUpdateFileDownload later reads that mode to choose a dialog, a splash
 * reload, a silent apply or a wap2app refresh, so update must run before the download callback.
 * Progress is tracked in "pdr" preference keys prefixed with the app id, which applyUpdate removes
 * at the end.
 */
package io.dcloud.appstream;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;

import io.dcloud.PdrR;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.DHInterface.ISmartUpdate;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.ViewHelper;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.ui.AdaContainerFrameItem;
import io.dcloud.common.adapter.ui.AdaFrameView;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.streamdownload.AppStreamUpdateManager;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.json.JSONObject;

public class WebAppSmartUpdater implements IReflectAble, ISmartUpdate, AppStreamUpdateManager.OnCheckUpdateListener, AppStreamUpdateManager.OnUpdateFileDownloadListener {
    // Update mode from the server response: 1 = do nothing, 2 = apply with splash, 3 = apply silently, other = ask the user
    private int updateMode = 0;
    IApp app = null;

    public WebAppSmartUpdater(IApp app) {
        this.app = app;
    }

    /**
     * Shows the reload prompt only while the app status is STATUS_RUN; otherwise the dialog is
     * created but never shown. Only the button with id ID_DCLOUD_DIALOG_BTN1 applies the update
     * with a splash, and any other button just dismisses the dialog.
     */
    private void showUpdateDialog() {
        final Dialog d = ViewHelper.createDefaultDialog(this.app.getActivity(), 0, -this.app.getInt(1) / 2);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                d.dismiss();
                if (id == PdrR.ID_DCLOUD_DIALOG_BTN1) {
                    WebAppSmartUpdater.this.applyUpdate(true);
                    return;
                }
            }
        };
        Bitmap icon = null;
        Intent intent = this.app.obtainWebAppIntent();
        if (intent != null) {
            // The dialog icon is decoded from the file path passed in the launch intent's
            // "app_icon" extra, and it stays null if the intent or the extra is missing.
            String iconPath = intent.getStringExtra("app_icon");
            if (iconPath != null) {
                icon = BitmapFactory.decodeFile(iconPath);
            }
        }
        if (this.app.obtainAppStatus() == IApp.STATUS_RUN) {
            ViewHelper.showDefaultDialog(d, listener, icon, this.app.obtainAppName(), "资源已更新，是否立即重新加载？", "确定", "忽略", 6000);
        }
    }

    @Override
    public void checkUpdate() {
        // Sends the app id, the URL-encoded version name, the launcher data, the stream-app source
        // and the sitemap version, and registers this object to receive onCheckUpdate.
        String from = DataInterface.getStreamappFrom(this.app.obtainWebAppIntent());
        String version = this.app.obtainAppVersionName();
        String encodedVersion = PdrUtil.encodeURL(version);
        AppStreamUpdateManager.requestCheckUpdate(this.app.getActivity(), this.app.obtainAppId(), encodedVersion, BaseInfo.getLauncherData(this.app.obtainAppId()), this, from, this.app.obtainVersionSitemap());
    }

    @Override
    public void onCheckUpdate(String response, String params) {
        // An empty response, or one that does not need an update, is ignored. When an update is
        // needed, the raw reply is saved under appid + "_smart_update_need_update" before anything
        // is downloaded.
        if (!TextUtils.isEmpty(response)) {
            ISmartUpdate.SmartUpdateCallbackParams result = new ISmartUpdate.SmartUpdateCallbackParams(response);
            Logger.d("AppMgr", "onCheckUpdate " + response);
            if (result.needUpdate) {
                SharedPreferences sp = SP.getOrCreateBundle("pdr");
                SP.setBundleData(sp, this.app.obtainAppId() + "_smart_update_need_update", response);
                boolean isStreamAppMode = DCloudAdapterUtil.getIActivityHandler(this.app.getActivity()).isStreamAppMode();
                // Downloading starts only in stream-app mode and only when the app's resource
                // directory is already complete.
                if (isStreamAppMode && StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(this.app.obtainAppId()), this.app.obtainAppId())) {
                    update(result);
                }
            }
        }
    }

    @Override
    public void onUpdateFileDownload() {
        // The completion flag is written before the mode is checked, so in mode 1 the flag and the
        // stored reply stay in preferences, because only applyUpdate clears them.
        if (AppStreamUpdateManager.needImplementUpdate(this.app.obtainAppId())) {
            try {
                SharedPreferences bundle = SP.getOrCreateBundle("pdr");
                bundle.edit().putBoolean(this.app.obtainAppId() + "_smart_update_packge_success", true).commit();
                int mode = this.updateMode;
                if (mode == 1) {
                    return;
                }
                if (mode == 2) {
                    applyUpdate(true);
                } else if (mode != 3) {
                    showUpdateDialog();
                } else if (BaseInfo.isWap2AppAppid(this.app.obtainAppId())) {
                    applyWap2AppUpdate();
                } else {
                    applyUpdate(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void reload() {
        Logger.d("AppMgr", "WebAppSmartUpdater reload mApp" + this.app);
        this.app.applySmartUpdate();
    }

    @Override
    public void update(ISmartUpdate.SmartUpdateCallbackParams callbackParams) {
        LinkedList<String> updateUrls = new LinkedList<>();
        LinkedList<String> savePaths = new LinkedList<>();
        String appid = this.app.obtainAppId();
        // Stored here so that onUpdateFileDownload can choose how to apply the package once the
        // download finishes.
        this.updateMode = callbackParams.mode;
        // The main package URL is added even when it is empty, so the package always sits at index
        // 0.
        updateUrls.add(callbackParams.url);
        if (callbackParams.type == 0) {
            savePaths.add(AppidUtils.getAppFilePathByAppid(appid) + "/update.wgt");
        } else {
            savePaths.add(AppidUtils.getAppFilePathByAppid(appid) + "/update.wgtu");
        }
        if (!TextUtils.isEmpty(callbackParams.splash_url)) {
            updateUrls.add(callbackParams.splash_url);
            savePaths.add(StringConst.STREAMAPP_KEY_ROOTPATH + "splash/" + appid + ".png");
        }
        if (!TextUtils.isEmpty(callbackParams.wap2app_url)) {
            // A reply carrying only a wap2app template drops the saved need-update reply.
            if (TextUtils.isEmpty(callbackParams.url)) {
                SP.removeBundleData("pdr", appid + "_smart_update_need_update");
            }
            updateUrls.add(callbackParams.wap2app_url);
            savePaths.add(BaseInfo.sBaseWap2AppTemplatePath + "/wap2app__template.zip");
        }
        JSONObject siteMapObject = callbackParams.sitemap;
        // The sitemap is written right away rather than downloaded, and a download-finish
        // broadcast flagged "Sitemap" is sent. A write failure is only printed and does not stop
        // the download.
        if (siteMapObject != null) {
            try {
                DHFile.writeFile(new ByteArrayInputStream(siteMapObject.toString().getBytes()), AppStreamUtils.getSiteMapFilePath(appid));
                Intent intent = new Intent();
                intent.setAction(this.app.getActivity().getPackageName() + ".streamdownload.downloadfinish");
                intent.putExtra("appid", appid);
                intent.putExtra("flag", "Sitemap");
                intent.putExtra("update", true);
                this.app.getActivity().sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The icon URL is broadcast to this package and also saved, so that applyUpdate can later
        // refresh the desktop shortcut with it.
        if (!TextUtils.isEmpty(callbackParams.icon_url)) {
            Intent iconIntent = new Intent("BROAD_CAST_UPDATE_APP_ACTION");
            iconIntent.putExtra("AppId", appid);
            iconIntent.putExtra("AppIcon", callbackParams.icon_url);
            iconIntent.setPackage(DeviceInfo.sPackageName);
            DeviceInfo.sApplicationContext.sendBroadcast(iconIntent);
            SharedPreferences sp = SP.getOrCreateBundle("pdr");
            sp.edit().putString(this.app.obtainAppId() + "_smart_update_need_update_icon", callbackParams.icon_url).commit();
        }
        String[] downLoadUrls = new String[updateUrls.size()];
        updateUrls.toArray(downLoadUrls);
        String[] localPaths = new String[savePaths.size()];
        savePaths.toArray(localPaths);
        AppStreamUpdateManager.downloadUpdateFile(this.app.getActivity(), appid, downLoadUrls, localPaths, callbackParams.oldVersion, callbackParams.updateVersion, callbackParams.type, this);
    }

    /**
     * If the splash is still showing, the app is simply reloaded. Otherwise the manifest is
     * reapplied, and when no reload is required, the UI feature updates the frame views through
     * the webview of the root view's first child.
     */
    private void applyWap2AppUpdate() {
        AppStreamUpdateManager.implementUpdate(this.app.obtainAppId());
        if (!this.app.obtainWebAppRootView().didCloseSplash()) {
            reload();
            return;
        }
        this.app.applyMani();
        if (!this.app.needReload()) {
            IWebview webView = ((AdaFrameView) ((AdaContainerFrameItem) this.app.obtainWebAppRootView()).getChilds().get(0)).obtainWebView();
            this.app.obtainMgrData(IMgr.MgrType.FeatureMgr, 1, new Object[]{webView, "UI", "updateAppFrameViews", null});
        } else {
            // Before a reload, the current main view is captured to splash_temp/<appid>.png, and a
            // capture failure is only printed.
            View v = this.app.obtainWebAppRootView().obtainMainView();
            if (v != null) {
                try {
                    Bitmap bitmap = PlatformUtil.captureView(v);
                    if (bitmap != null) {
                        PdrUtil.saveBitmapToFile(bitmap, StringConst.STREAMAPP_KEY_ROOTPATH + "splash_temp/" + this.app.obtainAppId() + ".png");
                        bitmap.recycle();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            reload();
        }
    }

    /**
     * showSplash is true for the dialog and mode 2 paths and false for the silent path. It decides
     * whether the app reloads or only reapplies its manifest.
     */
    private void applyUpdate(boolean showSplash) {
        if (showSplash) {
            this.app.showSplash();
        }
        AppStreamUpdateManager.implementUpdate(this.app.obtainAppId());
        SharedPreferences sp = SP.getOrCreateBundle("pdr");
        // The shortcut icon is refreshed only when a shortcut was created and an icon URL was
        // saved by update. The image loads asynchronously, so it can finish after the preference
        // keys below are removed.
        if (sp.getBoolean(this.app.obtainAppId() + "_created_shortcut", false)) {
            final Intent intent = this.app.obtainWebAppIntent();
            if (intent != null) {
                String iconPath = sp.getString(this.app.obtainAppId() + "_smart_update_need_update_icon", null);
                if (!TextUtils.isEmpty(iconPath)) {
                    ImageLoader.getInstance().loadImage(iconPath, new ImageLoadingListener() {
                        @Override
                        public void onLoadingCancelled(String url, View view) {
                        }

                        @Override
                        public void onLoadingStarted(String url, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // On failure, one reload is attempted on an alternate host through the
                            // same listener when StringConst allows it.
                            if (StringConst.canChangeHost(imageUri)) {
                                ImageLoader.getInstance().loadImage(StringConst.changeHost(imageUri), this);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Replaces the cached app-icon file with the newly loaded image file,
                            // then updates the shortcut using the class name taken from the launch
                            // intent.
                            File bitmapFile = ImageLoader.getInstance().getDiscCache().get(StorageUtils.getAppIconUri(WebAppSmartUpdater.this.app.getActivity(), WebAppSmartUpdater.this.app.obtainAppId()));
                            bitmapFile.delete();
                            ImageLoader.getInstance().getDiscCache().get(imageUri).renameTo(bitmapFile);
                            String iconCreateClassName = intent.getStringExtra("short_cut_class_name");
                            ShortCutUtil.updateShortcutFromDeskTop(WebAppSmartUpdater.this.app.getActivity(), WebAppSmartUpdater.this.app.obtainAppId(), WebAppSmartUpdater.this.app.obtainAppName(), loadedImage, iconCreateClassName);
                        }
                    });
                }
            }
        }
        if (showSplash) {
            reload();
        } else {
            this.app.applyMani();
        }
        // Clearing these three keys marks the update as finished, so a stale reply, icon or
        // completion flag is not picked up again.
        SP.removeBundleData("pdr", this.app.obtainAppId() + "_smart_update_need_update_icon");
        SP.removeBundleData("pdr", this.app.obtainAppId() + "_smart_update_need_update");
        SP.removeBundleData("pdr", this.app.obtainAppId() + "_smart_update_packge_success");
    }
}

/*
 * Handles stream-download broadcasts for one WebAppView, dispatching on the intent's flag. Sitemap
 * broadcasts refresh the direct page or end the sitemap wait. Direct-page progress requests the
 * wap2app index and source download when they are missing. A wap2app_src broadcast unpacks the
 * rest archive and finishes setup, or shows a retry/exit dialog on failure. The dialogShowing flag
 * is shared with ClickListener, DismissListener and KeyListener.
 */
package io.dcloud.stream.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.ZipUtils;

import java.io.File;

class DownloadReceiver extends BroadcastReceiver {
	final WebAppView webAppView;

	DownloadReceiver(WebAppView webAppView) {
		this.webAppView = webAppView;
	}

	/**
	 * Set once the failure dialog is shown and cleared by its listeners; while true, further
	 * failure broadcasts open no second dialog.
	 */
	boolean dialogShowing = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		//appid过滤
		try {
			String appId = intent.getStringExtra("appid");
			// Broadcasts without an appid pass this filter, and those naming another app are
			// ignored. Any exception here also drops the broadcast.
			if (!TextUtils.isEmpty(appId) && !webAppView.obtainAppId().equals(appId)) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		Bundle extras = intent.getExtras();
		String flag = intent.getStringExtra("flag");
		String downloadedFile = extras.getString(InvokeExecutorHelper.AppStreamUtils.getString("CONTRACT_INTENT_EXTRA_FILE"));
		if (downloadedFile != null) {
			if (!downloadedFile.contains(webAppView.appId)) {
				return;
			}
			if (!downloadedFile.startsWith("file://")) {
				downloadedFile = "file://" + downloadedFile;
			}
		}
		int type = extras.getInt(InvokeExecutorHelper.AppStreamUtils.getString("CONTRACT_INTENT_EXTRA_TYPE"));
		int status = extras.getInt(InvokeExecutorHelper.AppStreamUtils.getString("CONTRACT_INTENT_EXTRA_STATUS"));
		int STATUS_SUCCESS = InvokeExecutorHelper.AppStreamUtils.getInt("CONTRACT_STATUS_SUCCESS");
		int STATUS_FAIL = InvokeExecutorHelper.AppStreamUtils.getInt("CONTRACT_STATUS_FAIL");
		Logger.e("download_manager", "listenDownloadBroadcast MaskLayer status= " + status + ";flag=" + flag + ";SUCCESS=" + STATUS_SUCCESS);

		if (flag == null) return;
		if (flag.compareTo("Sitemap") == 0) {
			webAppView.onSitemapDownloaded();
			// An update sitemap refreshes the direct page; otherwise the view stops waiting and
			// window-manager event 49 is sent with this receiver.
			if (extras.getBoolean("update")) {
				webAppView.updateDirectPage(null);
			} else {
				webAppView.waitingSitemap = false;
				webAppView.mgr.processEvent(IMgr.MgrType.WindowMgr, 49, this);
			}
		} else if (flag.compareTo("direct_page_progressed") == 0) {
			// 如果manifest.json存在,不再触发StreamDownloadWap2appIndex广播
			File wwwfile = new File(webAppView.appRootPath +"manifest.json");
			if(wwwfile.exists()){
				//www文件存在,无需再次操作
			}else{
				Logger.i("Direct_page", "direct_page_progressed download " + webAppView.appId + " index.zip rest.zip" + " progress=" + intent.getIntExtra("progress", 50));
				Intent intent2 = new Intent();
				intent2.setAction(context.getPackageName() + ".streamdownload.downloadfinish");
				intent2.putExtra("appid", webAppView.appId);
				intent2.putExtra("flag", "StreamDownloadWap2appIndex");
				context.sendBroadcast(intent2);	
			}
			// wap2app资源尚未解压完成时开始下载
			if (!BaseInfo.isWap2AppCompleted(webAppView.appId)) {
				Logger.d("Direct_page", "index.zip 启动下载 " + webAppView.manifestBeParsed() + ";STREAMAPP_KEY_WAP2APP_SRC=" );
				webAppView.downloadWap2appSrc();
			}
		} else if (flag.compareTo("wap2app_src") == 0) {
			//run wap2app whether rest.zip completed downloading
			Logger.d("Direct_page","rest.zip 下载完毕 " + webAppView.manifestBeParsed() + ";STREAMAPP_KEY_WAP2APP_SRC=" );
			
			if(webAppView.needLoadLaunchWebview){
				webAppView.checkOrLoadlaunchWebview();
			}			
			webAppView.downloadingWap2appSrc = false;
			try {
				File zipFile = new File(BaseInfo.sBaseFsAppsPath + "/" + webAppView.appId + "/" + "wap2app__rest.zip");
				// Success needs the success status and a non-empty wap2app__rest.zip; a missing or
				// zero-length archive counts as failure.
				if (status == STATUS_SUCCESS && zipFile.exists() && zipFile.length()!=0) {
					// The zip is deleted only after it is unpacked into the cache www folder and
					// marked completed; an exception in these steps skips the rest and is only
					// logged.
					ZipUtils.upZipFile(zipFile, BaseInfo.sCacheFsAppsPath + "/" + webAppView.appId + "/www");
					InvokeExecutorHelper.AppStreamUtils.invoke("createCompletedFile", webAppView.appId);
					zipFile.delete();
					webAppView.onWap2appSrcUnzipped(webAppView);
					webAppView.smartUpdate();
					Logger.e("download_manager", "download wap2app successful");
					webAppView.callSysEventListener(ISysEventListener.SysEventType.onWebAppSrcUpZip, this);
					try{
						// Unregistering fails if the receiver is not registered; that error is
						// logged and submitTypes5 still runs.
						webAppView.getActivity().unregisterReceiver(webAppView.downloadReceiver);
					}catch(Exception e){
						Logger.e("WebApp", "e.getMessage()==" + e.getMessage());
					}
					webAppView.submitTypes5();
				} else {
					// The dialog needs a live Activity context; otherwise the failure is not
					// shown.
					if (context instanceof Activity) {
						if(!((Activity) context).isFinishing()){
							Logger.e("download_manager", "zipFile.length = " + zipFile.length());
							if (!dialogShowing && !BaseInfo.isWap2AppCompleted(webAppView.appId)) {
								AlertDialog ad = new AlertDialog.Builder(context).create();
								ad.setTitle("提示");
								ad.setCanceledOnTouchOutside(false);
								String msg = BaseInfo.isForQihooBrowser(context)?"连接服务器失败":"资源下载失败";
								ad.setMessage(msg);
								ad.setOnDismissListener(new DismissListener(this));
								ClickListener dclickListener = new ClickListener(this, ad);
								ad.setOnKeyListener(new KeyListener(this, ad));
								// Retry is the neutral button and exit the positive one; ClickListener
								// relies on these.
								ad.setButton(AlertDialog.BUTTON_NEUTRAL, "重试", dclickListener);
								ad.setButton(AlertDialog.BUTTON_POSITIVE, "退出", dclickListener);
								ad.show();
								dialogShowing = true;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

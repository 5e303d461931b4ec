/*
 * Handles the retry and exit buttons of the download-failure dialog that DownloadReceiver builds.
 * Retry restarts the wap2app source download directly, and exit is posted to the message loop as a
 * ClickCallback.
 */
package io.dcloud.stream.download;

import android.app.AlertDialog;
import android.content.DialogInterface;

import io.dcloud.common.adapter.util.MessageHandler;

class ClickListener implements DialogInterface.OnClickListener {
    final DownloadReceiver receiver;
    final AlertDialog dialog;

    ClickListener(DownloadReceiver receiver, AlertDialog ad) {
        this.receiver = receiver;
        dialog = ad;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Neutral is retry and positive is exit; the negative button is not set here.
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                receiver.webAppView.downloadWap2appSrc();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // Posted rather than run inline, so the window event runs from the message loop
                // after this click handler has returned.
                MessageHandler.sendMessage(new ClickCallback(this), null);
                break;
        }
        //重置变量
        receiver.dialogShowing = false;
        dialog.dismiss();
    }
}

package io.dcloud.stream.download;

import android.app.AlertDialog;
import android.content.DialogInterface;

import io.dcloud.common.adapter.util.MessageHandler;

class ClickListener implements android.content.DialogInterface.OnClickListener {
    final DownloadReceiver receiver;
    final AlertDialog dialog;

    ClickListener(DownloadReceiver receiver, AlertDialog ad) {
        this.receiver = receiver;
        dialog = ad;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // -3 is the neutral (retry) button, -2 the negative button, which is not set here, and -1
        // the positive (exit) button.
        switch (i) {
            case -3:
                receiver.webAppView.downloadWap2appSrc();
                break;
            case -2:
                break;
            case -1:
                // Exit is posted to the message loop instead of running inside the click callback.
                MessageHandler.sendMessage(new ClickCallback(this), null);
                break;
        }
        //重置变量
        receiver.dialogShowing = false;
        dialog.dismiss();
    }
}

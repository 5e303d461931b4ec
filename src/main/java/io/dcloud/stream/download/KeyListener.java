/*
 * Treats the back key on the download-failure dialog like its exit button. It dismisses the
 * dialog, which fires DismissListener, and posts a KeyCallback to the message loop.
 */
package io.dcloud.stream.download;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import io.dcloud.common.adapter.util.MessageHandler;

class KeyListener implements DialogInterface.OnKeyListener {
    final DownloadReceiver receiver;
    final AlertDialog dialog;

    KeyListener(DownloadReceiver receiver, AlertDialog alertDialog) {
        this.receiver = receiver;
        dialog = alertDialog;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            MessageHandler.sendMessage(new KeyCallback(this), null);
        }
        // Returning false leaves the key event unconsumed, so default dialog handling still runs.
        return false;
    }
}

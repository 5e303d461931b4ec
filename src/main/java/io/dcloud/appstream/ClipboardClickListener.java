package io.dcloud.appstream;

import android.app.AlertDialog;
import android.content.DialogInterface;

import io.dcloud.common.adapter.util.MessageHandler;

/**
 * Handles both clipboard-dialog buttons. path holds the appid parsed from the clipboard.
 */
class ClipboardClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final StreamAppMainActivity activity;
    final AlertDialog dialog;
    final String path;

    ClipboardClickListener(StreamAppMainActivity streamappmainactivity, String s, AlertDialog alertdialog)
    {
        activity = streamappmainactivity;
        path = s;
        dialog = alertdialog;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        if (i == DialogInterface.BUTTON_POSITIVE)
        {
            // Only the positive button starts the app. The start is queued through MessageHandler
            // rather than run inside the click.
            MessageHandler.sendMessage(new ClipboardStartMessage(this), null);
        }
        // Every button closes the dialog.
        dialog.dismiss();
    }
}

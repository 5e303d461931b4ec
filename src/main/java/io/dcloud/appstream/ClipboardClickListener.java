/*
 * Turns a click on the clipboard-command dialog into a start request: the positive button posts a
 * ClipboardStartMessage wrapping this listener to MessageHandler, and any button then dismisses
 * the dialog.
 */
package io.dcloud.appstream;

import android.app.AlertDialog;
import android.content.DialogInterface;

import io.dcloud.common.adapter.util.MessageHandler;

/**
 * Handles both clipboard-dialog buttons. appId holds the appid parsed from the clipboard.
 */
class ClipboardClickListener
    implements DialogInterface.OnClickListener
{

    final StreamAppMainActivity activity;
    final AlertDialog dialog;
    final String appId;

    ClipboardClickListener(StreamAppMainActivity activity, String appId, AlertDialog dialog)
    {
        this.activity = activity;
        this.appId = appId;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            MessageHandler.sendMessage(new ClipboardStartMessage(this), null);
        }
        // Runs for every which value, so the neutral cancel button only closes the dialog.
        dialog.dismiss();
    }
}

/*
 * Clears the receiver's dialogShowing flag whenever the failure dialog closes, so a later failed
 * download can show it again.
 */
package io.dcloud.stream.download;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener {
	final DownloadReceiver receiver;

	DismissListener(DownloadReceiver r) {
		receiver = r;
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		receiver.dialogShowing = false;
	}
}

// Stand-in for the web-app runtime's dialog helper: the default dialog (layout PdrR.LAYOUT_DCLOUD_DIALOG).
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import io.dcloud.PdrR;
import io.dcloud.WebAppActivity;

public class ViewHelper {

	/** A dialog of the default layout, moved by (x, y) pixels from the centre of the screen. */
	public static Dialog createDefaultDialog(Activity activity, int x, int y) {
		Dialog d = new Dialog(activity);
		d.setOwnerActivity(activity);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(PdrR.LAYOUT_DCLOUD_DIALOG);
		Window w = d.getWindow();
		if (w != null) {
			WindowManager.LayoutParams lp = w.getAttributes();
			lp.x = x;
			lp.y = y;
			w.setAttributes(lp);
		}
		return d;
	}

	/**
	 * Fills in and shows a dialog made by createDefaultDialog; both buttons go to listener. It closes
	 * itself after duration milliseconds (never when duration is 0 or less).
	 */
	public static void showDefaultDialog(final Dialog d, View.OnClickListener listener, Bitmap icon, String title,
			String msg, String btn1, String btn2, int duration) {
		ImageView iconView = d.findViewById(PdrR.ID_DCLOUD_DIALOG_ICON);
		if (icon != null) {
			iconView.setImageBitmap(icon);
		} else {
			iconView.setVisibility(View.GONE);
		}
		((TextView) d.findViewById(PdrR.ID_DCLOUD_DIALOG_TITLE)).setText(title);
		((TextView) d.findViewById(PdrR.ID_DCLOUD_DIALOG_MSG)).setText(msg);
		TextView b1 = d.findViewById(PdrR.ID_DCLOUD_DIALOG_BTN1);
		b1.setText(btn1);
		b1.setOnClickListener(listener);
		TextView b2 = d.findViewById(PdrR.ID_DCLOUD_DIALOG_BTN2);
		b2.setText(btn2);
		b2.setOnClickListener(listener);
		final Activity owner = d.getOwnerActivity();
		if (owner instanceof WebAppActivity) {
			// the app's activity closes the dialogs it still shows when it goes away
			((WebAppActivity) owner).recordDialog(d);
			d.setOnDismissListener(di -> ((WebAppActivity) owner).removeFromRecord(d));
		}
		d.show();
		if (duration > 0) {
			d.getWindow().getDecorView().postDelayed(() -> {
				if (d.isShowing()) {
					d.dismiss();
				}
			}, duration);
		}
	}
}

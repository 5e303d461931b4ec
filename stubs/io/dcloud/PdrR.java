// Stand-in for the web-app runtime's resource table: the ids of the default dialog layout (ViewHelper).
package io.dcloud;

import io.dcloud.streamapp.R;

public class PdrR {
	public static final int LAYOUT_DCLOUD_DIALOG = R.layout.dcloud_dialog;
	public static final int ID_DCLOUD_DIALOG_ICON = R.id.dcloud_dialog_icon;
	public static final int ID_DCLOUD_DIALOG_TITLE = R.id.dcloud_dialog_title;
	public static final int ID_DCLOUD_DIALOG_MSG = R.id.dcloud_dialog_msg;
	public static final int ID_DCLOUD_DIALOG_BTN1 = R.id.dcloud_dialog_btn1;
	public static final int ID_DCLOUD_DIALOG_BTN2 = R.id.dcloud_dialog_btn2;
}

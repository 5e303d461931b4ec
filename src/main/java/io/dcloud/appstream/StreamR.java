/*
 * Gives the stream-app code fixed names for the back-guide dialog's layout and its title,
 * checkbox, confirm and cancel views, as ids from the generated R class.
 */
package io.dcloud.appstream;

import io.dcloud.streamapp.R;

/** Resource ids of the stream-app views (the back-guide dialog). */
public class StreamR {
	public static final int STREAMAPP_BACK_GUIDE = R.layout.streamapp_back_guide;
	public static final int STREAMAPP_BACK_GUIDE_TITLE = R.id.streamapp_back_guide_title;
	public static final int STREAMAPP_BACK_GUIDE_CHECKBOX = R.id.streamapp_back_guide_checkbox;
	public static final int STREAMAPP_BACK_GUIDE_SURE = R.id.streamapp_back_guide_sure;
	public static final int STREAMAPP_BACK_GUIDE_CANCEL = R.id.streamapp_back_guide_cancel;
}

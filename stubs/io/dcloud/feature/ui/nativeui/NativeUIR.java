// Stand-in for the runtime's native-UI resource table: the action sheet ids point at this app's own
// resources (src/main/res/values/actionsheet.xml and the actionsheet_* drawables).
package io.dcloud.feature.ui.nativeui;

import io.dcloud.streamapp.R;

public final class NativeUIR {
	public static final int ACTS_STYLE_ActionSheetStyleIOS7 = R.style.ActionSheetStyleIOS7;
	public static final int ACTS_ATTR_SctionSheetSytle = R.attr.actionSheetStyle;
	public static final int[] ACTS_STYLE_ACTIONSHEET = R.styleable.ActionSheet;
	public static final int ACTS_STYLE_actionSheetBackground = R.styleable.ActionSheet_actionSheetBackground;
	public static final int ACTS_STYLE_cancelButtonBackground = R.styleable.ActionSheet_cancelButtonBackground;
	public static final int ACTS_STYLE_otherButtonTitleBackground = R.styleable.ActionSheet_otherButtonTitleBackground;
	public static final int ACTS_STYLE_otherButtonTopBackground = R.styleable.ActionSheet_otherButtonTopBackground;
	public static final int ACTS_STYLE_otherButtonMiddleBackground = R.styleable.ActionSheet_otherButtonMiddleBackground;
	public static final int ACTS_STYLE_otherButtonBottomBackground = R.styleable.ActionSheet_otherButtonBottomBackground;
	public static final int ACTS_STYLE_otherButtonSingleBackground = R.styleable.ActionSheet_otherButtonSingleBackground;
	public static final int ACTS_STYLE_cancelButtonTextColor = R.styleable.ActionSheet_cancelButtonTextColor;
	public static final int ACTS_STYLE_otherButtonTextColor = R.styleable.ActionSheet_otherButtonTextColor;
	public static final int ACTS_STYLE_titleButtonTextColor = R.styleable.ActionSheet_titleButtonTextColor;
	public static final int ACTS_STYLE_destructiveButtonTextColor = R.styleable.ActionSheet_destructiveButtonTextColor;
	public static final int ACTS_STYLE_actionSheetPadding = R.styleable.ActionSheet_actionSheetPadding;
	public static final int ACTS_STYLE_otherButtonSpacing = R.styleable.ActionSheet_otherButtonSpacing;
	public static final int ACTS_STYLE_cancelButtonMarginTop = R.styleable.ActionSheet_cancelButtonMarginTop;
	public static final int ACTS_STYLE_actionSheetTextSize = R.styleable.ActionSheet_actionSheetTextSize;

	private NativeUIR() {
	}
}

/*
 * Shows an action sheet pinned to the bottom of the window: a full-window overlay plus a vertical
 * column with an optional title row, one row per item and an optional cancel row, which slide and
 * fade in. Construction reads the screen height, loads colors, drawables and sizes from the
 * current theme, and builds the empty overlay and column. setTitleText and setCancelText must come
 * before setItemsFromJson, because that call builds the rows from the stored text. Each row's view
 * id encodes its role, and onClick or cancelling turns that id into an index for both listeners.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.dcloud.common.DHInterface.IActionSheetOnItemClickListener;
import io.dcloud.feature.ui.nativeui.NativeUIR;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the overlay and every row. The views below are built once per
 * instance, and the dismissed flag gates showDialog and dismissDialog.
 */
public class ActionSheetDialog extends AlertDialog implements View.OnClickListener {
    /**
     * Uses the default dialog theme, so useDimBackground stays false: the overlay gets no dim
     * color and the column gets only top and bottom padding.
     */
    public ActionSheetDialog(Activity ctx) {
        super(ctx);
        initDialog(ctx);
    }

    private Context context;
    private LinearLayout container;
    private View overlay;
    private View contentView;
    private String title = "";
    private String cancelText = "";
    /**
     * Display height in pixels, read once in initDialog; buildItems compares its height estimate
     * against it to decide whether the items go into a ScrollView.
     */
    private int screenHeight;
    /**
     * Starts true so the first showDialog goes ahead; showDialog and dismissDialog flip it, so a
     * repeated call of either does nothing.
     */
    private boolean dismissed = true;
    private boolean cancelled;
    private ActionSheetStyle style;
    private ActionSheetListener listener; // 与external区分
    private List<ActionSheetItem> items;
    /**
     * While false, taps on the overlay (id 10) are ignored and the sheet stays open; cancelling
     * the dialog still goes through the OnCancelListener.
     */
    private boolean overlayClickable;
    /**
     * Set only by the themed constructor, before createContentView reads it to dim the overlay.
     */
    private boolean useDimBackground = false;
    /**
     * Receives the same index as listener; when both are set, both are called, listener first.
     */
    private IActionSheetOnItemClickListener externalItemListener;

    /**
     * Moves the view from one full height of its own below its resting place up into place, over
     * 300 ms; prepareContent starts it together with the fade-in.
     */
    private Animation createSlideInAnimation() {
        Animation transAnimator = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0);

        transAnimator.setDuration(300);
        return transAnimator;
    }

    private Animation createFadeInAnimation() {
        AlphaAnimation fadeInAnimator = new AlphaAnimation(0, 1);
        fadeInAnimator.setDuration(300);
        return fadeInAnimator;
    }

    /**
     * Reverse of the slide-in; fillAfter keeps the view at its lowered end position when the 300
     * ms are over instead of snapping back.
     */
    private Animation createSlideOutAnimation() {
        Animation transAnimator = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1);

        transAnimator.setDuration(300);
        transAnimator.setFillAfter(true);
        return transAnimator;
    }

    /**
     * fillAfter holds the overlay fully transparent after the fade instead of restoring alpha 1.
     */
    private Animation createFadeOutAnimation() {
        AlphaAnimation fadeOutAnimator = new AlphaAnimation(1, 0);
        fadeOutAnimator.setDuration(300);
        fadeOutAnimator.setFillAfter(true);
        return fadeOutAnimator;
    }

    /**
     * The overlay is added first so it fills the window underneath. The column is added last, so
     * it is drawn above the overlay, is pinned to the bottom and wraps its content. Both views are
     * kept in fields for buildItems, the animations and onClick.
     */
    private View createContentView() {
        FrameLayout main = new FrameLayout(context);
        FrameLayout.LayoutParams mainLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mainLp.gravity = Gravity.BOTTOM;
        main.setLayoutParams(mainLp);
        overlay = new View(context);
        overlay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (useDimBackground) {
            // Alpha 136 of 255 gives a roughly half-opaque black.
            overlay.setBackgroundColor(Color.argb(136, 0, 0, 0));
        }
        // 点击取消的id是10
        overlay.setId(10);
        overlay.setOnClickListener(this);

        container = new LinearLayout(context);
        FrameLayout.LayoutParams containerLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        containerLp.gravity = Gravity.BOTTOM;
        container.setLayoutParams(containerLp);
        container.setOrientation(LinearLayout.VERTICAL);
        main.addView(overlay);
        main.addView(container);
        return main;
    }

    /**
     * Called from setItemsFromJson. It adds rows to the column in this order: title, items,
     * cancel.
     */
    private void buildItems() {
        // Every row is estimated at the intrinsic height of the title background. With a 120 px
        // theme drawable, 5 items plus title plus cancel give 840 px, which exceeds an 800 px
        // screen and moves the items into a ScrollView. The default ColorDrawable has an intrinsic
        // height of -1, so the sum is negative and no ScrollView is made.
        int buttonHeight = getTitleBackground().getIntrinsicHeight();
        // 高度需要包括actionsheetitem的高度和其它的，如标题和取消
        int allHeight = buttonHeight * items.size();
        boolean hasTitle = false;

        // 先算上标题的高度，再算item的高度，再算取消的高度
        if (!TextUtils.isEmpty(title)) {
            // 需要title
            hasTitle = true;
            allHeight = allHeight + buttonHeight;
        }
        if (!TextUtils.isEmpty(cancelText)) {
            // 按钮为取消
            allHeight = allHeight + buttonHeight;
        }
        TextView tv;
        LinearLayout itemsContainer = null;
        // The title row gets id 200. onClick ignores that id, so tapping the title neither
        // dismisses the sheet nor reports anything.
        if (!TextUtils.isEmpty(title)) {
            tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setId(200);
            tv.setOnClickListener(this);
            tv.setBackgroundDrawable(getTitleBackground());
            tv.setText(title);
            tv.setTextColor(style.titleButtonTextColor);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.textSize);
            LinearLayout.LayoutParams lp = createButtonLayoutParams();
            lp.topMargin = style.buttonSpacing;
            container.addView(tv, lp);
        }
        ScrollView scrollView = null;

        // Only when the estimate overflows do the items go into a separate vertical LinearLayout
        // inside a ScrollView; otherwise they are added straight to the column.
        if (allHeight > screenHeight) {
            scrollView = new ScrollView(context);
            itemsContainer = new LinearLayout(context);
            itemsContainer.setOrientation(LinearLayout.VERTICAL);
            scrollView.addView(itemsContainer, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // 添加actionsheetitem
        if (null != items && items.size() > 0) {
            // 每个itemview必须有textcolor，textsize属性
            for (int i = 0; i < items.size(); i++) {
                tv = new TextView(context);
                tv.setGravity(Gravity.CENTER);
                // 1开始
                tv.setId(100 + i + 1);
                tv.setOnClickListener(this);
                // The background depends on the item count, the position and whether a title row
                // sits above; see pickButtonBackground.
                tv.setBackgroundDrawable(pickButtonBackground(items.size(), i, hasTitle));
                tv.setText(this.items.get(i).title);
                // Only the exact style "destructive" selects the destructive color; every other
                // style, including the default "normal", gets the ordinary item color.
                if (this.items.get(i).style.equals("destructive")) {
                    tv.setTextColor(style.destructiveButtonTextColor);
                } else {
                    tv.setTextColor(style.otherButtonTextColor);
                }
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.textSize);
                // Items after the first get buttonSpacing as a top margin. The first item has none
                // of its own and sits directly under the title row, which carries the spacing
                // itself.
                if (i > 0) {
                    LinearLayout.LayoutParams lp = createButtonLayoutParams();
                    lp.topMargin = style.buttonSpacing;
                    if (itemsContainer != null)
                        itemsContainer.addView(tv, lp);
                    else
                        container.addView(tv, lp);
                } else {
                    if (itemsContainer != null)
                        itemsContainer.addView(tv);
                    else
                        container.addView(tv);
                }
            }
        }

        // The cancel row is bold, has id 100, and uses its own background and color, separated
        // from the rows above by cancelButtonMarginTop. It is added after the ScrollView, so it
        // stays outside the scrolling area.
        if (!TextUtils.isEmpty(cancelText)) {
            tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.getPaint().setFakeBoldText(true);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.textSize);
            tv.setId(100);

            tv.setBackgroundDrawable(style.cancelButtonBackground);
            tv.setText(cancelText);
            tv.setTextColor(style.cancelButtonTextColor);
            tv.setOnClickListener(this);
            LinearLayout.LayoutParams lp = createButtonLayoutParams();
            lp.topMargin = style.cancelButtonMarginTop;
            // The ScrollView gets a fixed height: the screen height minus the title row, minus the
            // cancel row and three of its top margins. This keeps the whole column on screen.
            if (allHeight > screenHeight) {
                int height = screenHeight;
                // A title row's height is subtracted only when a title row was added. Example: a
                // 1280 px screen, 120 px title and cancel, and a 30 px margin give
                // 1280 - 120 - (120 + 90) = 950 px for the list.
                if (!TextUtils.isEmpty(this.title)) {
                    height = height - getTitleBackground().getIntrinsicHeight();
                }
                if (cancelText != null) {
                    height = height - (style.cancelButtonBackground.getIntrinsicHeight() + 3 * style.cancelButtonMarginTop);
                }
                container.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
            }

            container.addView(tv, lp);
        } else {
            // Without a cancel row, the ScrollView is added at MATCH_PARENT height and fills the
            // column.
            if (allHeight > screenHeight) {
                container.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }

        // Dimmed (themed) sheets get padding on all four sides; default sheets get only top and
        // bottom padding, so their rows span the full width.
        container.setBackgroundDrawable(style.actionSheetBackground);
        if (useDimBackground) {
            container.setPadding(style.padding, style.padding, style.padding, style.padding);
        } else {
            container.setPadding(0, style.padding, 0, style.padding);
        }
    }

    /**
     * The title row and the row-height estimate both use this drawable, so each estimated row has
     * its intrinsic height.
     */
    private Drawable getTitleBackground() {
        return style.otherButtonTitleBackground;
    }

    /**
     * Called right after dismiss() from dismissDialog. It slides the column out and fades the
     * overlay out.
     */
    private void playDismissAnimation() {
        container.startAnimation(createSlideOutAnimation());
        overlay.startAnimation(createFadeOutAnimation());
    }

    /**
     * Starts from the ActionSheetStyle defaults. Each drawable is replaced only when the theme
     * supplies one, and each color or dimension passes the current default as the fallback. A
     * theme without these attributes therefore keeps every default. The TypedArray is recycled
     * after the last read.
     */
    private ActionSheetStyle loadStyle() {
        ActionSheetStyle style = new ActionSheetStyle(context);
        TypedArray ta = context.getTheme().obtainStyledAttributes(null,
                NativeUIR.ACTS_STYLE_ACTIONSHEET, NativeUIR.ACTS_ATTR_SctionSheetSytle, 0);

        Drawable background = ta.getDrawable(NativeUIR.ACTS_STYLE_actionSheetBackground);
        if (background != null) {
            style.actionSheetBackground = background;
        }

        Drawable cancelButtonBackground = ta
                .getDrawable(NativeUIR.ACTS_STYLE_cancelButtonBackground);

        if (cancelButtonBackground != null) {
            style.cancelButtonBackground = cancelButtonBackground;
        }

        Drawable buttonTitleBackground = ta
                .getDrawable(NativeUIR.ACTS_STYLE_otherButtonTitleBackground);
        if (buttonTitleBackground != null) {
            style.otherButtonTitleBackground = buttonTitleBackground;
        }

        Drawable topBackground = ta.getDrawable(NativeUIR.ACTS_STYLE_otherButtonTopBackground);

        if (topBackground != null) {
            style.otherButtonTopBackground = topBackground;
        }

        Drawable middleBackground = ta
                .getDrawable(NativeUIR.ACTS_STYLE_otherButtonMiddleBackground);

        if (middleBackground != null) {
            style.otherButtonMiddleBackground = middleBackground;
        }

        Drawable bottomBackground = ta
                .getDrawable(NativeUIR.ACTS_STYLE_otherButtonBottomBackground);

        if (bottomBackground != null) {
            style.otherButtonBottomBackground = bottomBackground;
        }

        Drawable singleBackground = ta
                .getDrawable(NativeUIR.ACTS_STYLE_otherButtonSingleBackground);

        if (singleBackground != null) {
            style.otherButtonSingleBackground = singleBackground;
        }

        style.cancelButtonTextColor = ta.getColor(
                NativeUIR.ACTS_STYLE_cancelButtonTextColor, style.cancelButtonTextColor);

        style.otherButtonTextColor = ta.getColor(
                NativeUIR.ACTS_STYLE_otherButtonTextColor, style.otherButtonTextColor);

        style.titleButtonTextColor = ta.getColor(
                NativeUIR.ACTS_STYLE_titleButtonTextColor, style.titleButtonTextColor);

        style.destructiveButtonTextColor = ta.getColor(
                NativeUIR.ACTS_STYLE_destructiveButtonTextColor, style.destructiveButtonTextColor);

        // getDimension returns float pixels and the cast truncates them. textSize uses
        // getDimensionPixelSize instead, which rounds.
        style.padding = (int) ta.getDimension(NativeUIR.ACTS_STYLE_actionSheetPadding,
                style.padding);

        style.buttonSpacing = (int) ta.getDimension(NativeUIR.ACTS_STYLE_otherButtonSpacing,
                style.buttonSpacing);

        style.cancelButtonMarginTop = (int) ta.getDimension(
                NativeUIR.ACTS_STYLE_cancelButtonMarginTop, style.cancelButtonMarginTop);

        style.textSize = ta.getDimensionPixelSize(NativeUIR.ACTS_STYLE_actionSheetTextSize,
                (int) style.textSize);

        ta.recycle();

        return style;
    }

    /**
     * Does nothing if the sheet is already showing. The content view is set after show(), so it
     * takes the place of the layout the AlertDialog installs when it is created.
     */
    public void showDialog() {
        if (!dismissed) {
            return;
        }

        show();
        getWindow().setContentView(contentView);
        dismissed = false;
    }

    /**
     * Does nothing when already dismissed, so onClick and the cancel listener can both reach it
     * without a second dismiss.
     */
    public void dismissDialog() {
        if (dismissed) {
            return;
        }
        dismiss();
        playDismissAnimation();
        dismissed = true;
    }

    /**
     * Ids: 10 is the overlay, 200 the title, 100 the cancel row, and 101 upward the items. The
     * overlay is ignored unless overlayClickable is true, and the title is always ignored. Any
     * other tap dismisses first and then reports id − 100 to each listener that is set: id 103
     * gives index 3, cancel gives 0, and the overlay gives -1.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == 10 && !overlayClickable) {
            return;
        }
        if (view.getId() == 200) {
            return;
        }

        dismissDialog();
        if (view.getId() != 10) {
            if (listener != null) {
                listener.onItemSelected(view.getId() - 100);
            }
            if (externalItemListener != null) {
                externalItemListener.onItemClick(view.getId() - 100);
            }
        } else {
            if (listener != null) {
                listener.onItemSelected(-1);
            }
            if (externalItemListener != null) {
                externalItemListener.onItemClick(-1);
            }
        }
    }

    /**
     * Full width, height from the row's content; callers set each row's top margin.
     */
    public LinearLayout.LayoutParams createButtonLayoutParams() {
        return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public interface ActionSheetListener {

        public void onItemSelected(int position);
    }

    /**
     * Non-static inner class, so an instance needs an enclosing dialog. A null style becomes
     * "normal".
     */
    public class ActionSheetItem {

        public String title;
        public String style;

        public ActionSheetItem(String text, String style) {
            if (style == null)
                this.style = "normal";
            else
                this.style = style;
            this.title = text;
        }

    }

    /**
     * Runs from both constructors after the superclass constructor and the field initializers, so
     * fields such as title and dismissed already hold their defaults. It builds the empty content
     * once; rows are added later by setItemsFromJson.
     */
    private void initDialog(Activity ctx) {
        this.context = ctx;
        DisplayMetrics dm = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;

        prepareContent();
        Window dialogWindow = getWindow();
        // Bottom gravity and a transparent, zero-alpha window background leave only the overlay
        // and the column visible.
        dialogWindow.setGravity(Gravity.BOTTOM);
        Drawable dw = new ColorDrawable(Color.TRANSPARENT);
        dw.setAlpha(0);
        dialogWindow.setBackgroundDrawable(dw);
        // Cancelling, for example with the back key, dismisses the sheet and reports -1 to both
        // listeners, the same index an overlay tap gives.
        this.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dismissDialog();
                if (ActionSheetDialog.this.listener != null) {
                    ActionSheetDialog.this.listener.onItemSelected(-1);
                }
                if (externalItemListener != null) {
                    externalItemListener.onItemClick(-1);
                }
                cancelled = false;
            }
        });
    }

    /**
     * Returns this for chaining. A null or empty title means no title row; the value is read only
     * when setItemsFromJson builds the rows.
     */
    public ActionSheetDialog setTitleText(String title) {
        this.title = title;
        return this;
    }

    public ActionSheetDialog(Activity ctx, int theme) {
        super(ctx, theme);
        // Must be set before initDialog. createContentView reads it while making the overlay, and
        // buildItems reads it later for padding.
        useDimBackground = true;
        initDialog(ctx);
    }

    /**
     * Hides the soft keyboard from the currently focused view, if there is one, then loads the
     * theme style and builds the views. The animations are attached now and begin once the views
     * are first drawn after showDialog.
     */
    public void prepareContent() {
        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager.isActive()) {
            View focus = ((Activity) context).getCurrentFocus();
            if (null != focus)
                inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        style = loadStyle();

        contentView = createContentView();

        overlay.startAnimation(createFadeInAnimation());
        container.startAnimation(createSlideInAnimation());
    }

    /**
     * One item gets the bottom background when a title sits above it, and the single background
     * otherwise. With two items, the first gets middle (title above) or top, and the second gets
     * bottom. With three or more, the first is chosen as for two, the last gets bottom, and the
     * rest get getMiddleButtonBackground. A count of zero returns null.
     */
    private Drawable pickButtonBackground(int cnt, int which, boolean hasTitle) {
        Drawable bg = null;
        // 加上title判断bg
        if (cnt == 1) {
            if (hasTitle)
                bg = style.otherButtonBottomBackground;
            else
                bg = style.otherButtonSingleBackground;
        } else if (cnt == 2) {
            if (which == 0) {
                if (hasTitle)
                    bg = style.otherButtonMiddleBackground;
                else
                    bg = style.otherButtonTopBackground;
            } else if (which == 1) {
                bg = style.otherButtonBottomBackground;
            }
        } else if (cnt > 2) {
            if (which == 0) {
                if (hasTitle)
                    bg = style.otherButtonMiddleBackground;
                else
                    bg = style.otherButtonTopBackground;
            } else if (which == cnt - 1) {
                bg = style.otherButtonBottomBackground;
            } else {
                bg = style.getMiddleButtonBackground();
            }

        }
        return bg;
    }

    /**
     * Holds the resolved look of one sheet. The constructor sets defaults, which loadStyle
     * overrides from the theme.
     */
    private class ActionSheetStyle {

        private Context context;

        private Drawable actionSheetBackground;
        private Drawable cancelButtonBackground;
        private Drawable otherButtonTitleBackground;
        private Drawable otherButtonSingleBackground;
        private Drawable otherButtonTopBackground;
        private Drawable otherButtonMiddleBackground;
        private Drawable otherButtonBottomBackground;
        private int cancelButtonTextColor;
        private int otherButtonTextColor;
        private int titleButtonTextColor;
        private int destructiveButtonTextColor;
        private int padding;
        private int buttonSpacing;
        private int cancelButtonMarginTop;
        private float textSize;

        public ActionSheetStyle(Context context) {
            this.context = context;
            actionSheetBackground = new ColorDrawable(Color.TRANSPARENT);
            cancelButtonBackground = new ColorDrawable(Color.BLACK);

            otherButtonTitleBackground = new ColorDrawable(Color.GRAY);
            // The chained assignment makes all five button backgrounds one shared gray
            // ColorDrawable instance until loadStyle replaces some of them.
            otherButtonSingleBackground = otherButtonTopBackground = otherButtonMiddleBackground = otherButtonBottomBackground = otherButtonTitleBackground;

            cancelButtonTextColor = Color.WHITE;
            otherButtonTextColor = Color.BLACK;
            titleButtonTextColor = Color.GRAY;
            destructiveButtonTextColor = Color.RED;

            // At density 2.0 the defaults come to 40 px padding, 4 px spacing, a 20 px cancel
            // margin and 32 px text.
            padding = dpToPx(20);
            buttonSpacing = dpToPx(2);
            cancelButtonMarginTop = dpToPx(10);
            textSize = dpToPx(16);
        }

        /**
         * applyDimension returns a float and the cast truncates it; for example, 2 dp at density
         * 1.5 is 3.0, giving 3.
         */
        private int dpToPx(int dp) {
            Resources resources = context.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        }

        /**
         * While the middle drawable is a StateListDrawable, each call loads a new one from the
         * theme and stores it, so each middle row gets its own instance. Any other drawable is
         * returned unchanged and shared between rows.
         */
        public Drawable getMiddleButtonBackground() {
            if (otherButtonMiddleBackground instanceof StateListDrawable) {
                TypedArray ta = context.getTheme().obtainStyledAttributes(null,
                        NativeUIR.ACTS_STYLE_ACTIONSHEET, NativeUIR.ACTS_ATTR_SctionSheetSytle, 0);
                otherButtonMiddleBackground = ta
                        .getDrawable(NativeUIR.ACTS_STYLE_otherButtonMiddleBackground);
                ta.recycle();
            }
            return otherButtonMiddleBackground;
        }

    }

    /**
     * A null or empty text means no cancel row. Like the title, it is read only when
     * setItemsFromJson builds the rows.
     */
    public ActionSheetDialog setCancelText(String text) {
        this.cancelText = text;
        return this;
    }

    /**
     * These setters only store values that onClick and the cancel listener read later, so they can
     * be called at any time before a tap.
     */
    public ActionSheetDialog setOverlayClickable(boolean clickable) {
        this.overlayClickable = clickable;
        return this;
    }

    public ActionSheetDialog setListener(ActionSheetListener listener) {
        this.listener = listener;
        return this;
    }

    public ActionSheetDialog setExternalItemListener(IActionSheetOnItemClickListener listener) {
        this.externalItemListener = listener;
        return this;
    }

    /**
     * A null or empty array returns without building anything. Each object's "title" and "style"
     * become one item, in array order, and the rows are then built at once. Items are replaced on
     * a later call, but the new rows are appended to the same column.
     */
    public ActionSheetDialog setItemsFromJson(JSONArray jsons) {
        if (null == jsons || jsons.length() == 0)
            return this;
        items = new ArrayList<ActionSheetItem>();
        int len = jsons.length();
        for (int i = 0; i < len; i++) {
            try {
                // A JSONException for one entry is printed and that entry is skipped; the loop
                // continues with the next one.
                JSONObject json = jsons.getJSONObject(i);
                if (json == null)
                    continue;

                String title = json.optString("title");
                String style = json.optString("style");
                ActionSheetItem item = new ActionSheetItem(title, style);
                items.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        buildItems();
        return this;
    }

}

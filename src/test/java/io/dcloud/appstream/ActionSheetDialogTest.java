/*
 * Robolectric tests of ActionSheetDialog and of the share sheet ShareManager builds on it. Each
 * test builds a sheet through show(), idles the main looper so the dialog's views exist, then
 * finds rows by view id and clicks them. The two lists collect the positions the main listener and
 * the external item listener receive, so each assertion checks the same sequence twice. The share
 * test reads the chooser intent the sheet starts from the activity's shadow.
 */
package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import io.dcloud.feature.ui.nativeui.NativeUIR;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The action sheet and the share sheet built on it. */
@RunWith(RobolectricTestRunner.class)
public class ActionSheetDialogTest {
    private Activity activity;
    /**
     * Positions passed to the main listener and to the external item listener, in click order;
     * JUnit makes a new test instance per test, so each test starts with both empty.
     */
    private final List<Integer> reported = new ArrayList<>();
    private final List<Integer> external = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(NativeUIR.ACTS_STYLE_ActionSheetStyleIOS7);
    }

    private ActionSheetDialog show(boolean overlayClickable) throws Exception {
        ActionSheetDialog sheet = new ActionSheetDialog(activity).setTitleText("标题").setCancelText("取消")
                .setItemsFromJson(new JSONArray("[{title:'A'},{title:'B',style:'destructive'}]"))
                .setListener(reported::add).setExternalItemListener(external::add)
                .setOverlayClickable(overlayClickable);
        sheet.showDialog();
        // Idling the main looper runs the posted work, so the dialog's views exist before rows are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return sheet;
    }

    /**
     * As the tests use them, 200 is the title row, 100 the cancel row, 101 and 102 the items in
     * JSON order, and 10 the overlay.
     */
    private TextView row(Dialog d, int id) {
        return d.getWindow().getDecorView().findViewById(id);
    }

    @Test
    public void itemShownStyledAtTheBottomAndItsClickReported() throws Exception {
        ActionSheetDialog sheet = show(false);
        assertTrue(sheet.isShowing());
        assertEquals(Gravity.BOTTOM, sheet.getWindow().getAttributes().gravity);
        assertEquals("标题", row(sheet, 200).getText().toString());
        TextView b = row(sheet, 102);
        assertEquals("B", b.getText().toString());
        // The destructive style colours B red while plain item A is blue, and the row background
        // is a StateListDrawable with at least two states.
        assertEquals(0xFFFF3B30, b.getCurrentTextColor());
        assertEquals(0xFF007AFF, row(sheet, 101).getCurrentTextColor());
        StateListDrawable bg = (StateListDrawable) b.getBackground();
        assertTrue(bg.getStateCount() >= 2);

        // Clicking B, the second item, reports 2 to both listeners and dismisses the sheet: item
        // positions start at 1, which leaves 0 for cancel.
        b.performClick();
        assertEquals(Collections.singletonList(2), reported);
        assertEquals(Collections.singletonList(2), external);
        assertFalse(sheet.isShowing());
    }

    @Test
    public void titleOverlayCancelAndBackReportTheirPositions() throws Exception {
        ActionSheetDialog sheet = show(false);
        // With the overlay not clickable, neither the title nor the overlay reports anything, and
        // the sheet stays up.
        row(sheet, 200).performClick();
        sheet.getWindow().getDecorView().findViewById(10).performClick();
        assertTrue(reported.isEmpty());
        assertTrue(sheet.isShowing());
        // Cancel reports 0; a new sheet with a clickable overlay then reports -1 from the overlay,
        // and back on a third reports -1, giving 0, -1, -1 in both lists.
        row(sheet, 100).performClick();

        sheet = show(true);
        sheet.getWindow().getDecorView().findViewById(10).performClick();

        sheet = show(false);
        sheet.onBackPressed();
        // The looper is idled so any work the back press posts has run before the lists are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(0, -1, -1), reported);
        assertEquals(Arrays.asList(0, -1, -1), external);
    }

    @Test
    public void shareSheetMoreOpensTheSystemChooserWithTheAppLink() throws Exception {
        // With a null argument the manager offers only the MORE type, shown as the single menu
        // entry "更多分享".
        ShareManager share = new ShareManager(null);
        assertEquals(Collections.singletonList(ShareManager.ShareType.MORE), share.getShareTypes());
        assertEquals("更多分享", share.getMenuJson().getJSONObject(0).getString("title"));

        share.showShareSheet(activity, "app1", "示例");
        shadowOf(Looper.getMainLooper()).idle();
        // The share sheet is the latest dialog shown; row 101 is its first and only item.
        Dialog sheet = ShadowDialog.getLatestDialog();
        row(sheet, 101).performClick();

        // The item's click starts a chooser wrapping an ACTION_SEND whose subject prefixes the app
        // name and whose text ends with the app's stream link built from the appid.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("推荐 - 示例", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://apps.example/s/app1?__f=d2&__streamapp"));

        // a share class that is not on the class path: nothing is started
        share.shareJsonByType(ShareManager.ShareType.QQTYPE, activity, new JSONObject().put("title", "t"));
        // getNextStartedActivity already consumed the chooser above, so a null here means
        // shareJsonByType started nothing new.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

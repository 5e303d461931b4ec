/*
 * Tests what back and exit do in a pool activity running app "A". setUp writes A's manifest (name
 * "Demo", shortcutQuit "query"), wires the host services, clears the core handler's event log, and
 * starts MultiProcessActivity1 for A. The tests drive the back-guide dialog and the shortcut step
 * deferred to onRestart, then a second pool activity with no app or no reachable service. They
 * also cover back during the splash of a single-app host and the side bar's exit item. Closing the
 * app appears in the event log as "WindowMgr 20 A".
 */
package io.dcloud.multiprocess.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import io.dcloud.EntryProxy;
import io.dcloud.WebAppActivity;
import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamR;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.multiprocess.service.MultiProcessService;
import io.dcloud.streamapp.launch.Host;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PoolActivityBackTest {
	private Application app;
	private MultiProcessActivity1 activity;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		File manifest = new File(app.getFilesDir(), "apps/A/www/manifest.json");
		manifest.getParentFile().mkdirs();
		// With shortcutQuit set to "query", back shows the back-guide dialog, which offers to
		// create a home shortcut before quitting.
		Files.write(manifest.toPath(), "{\"id\":\"A\",\"name\":\"Demo\",\"shortcutQuit\":\"query\"}".getBytes(StandardCharsets.UTF_8));
		Host.wireServices(app);
		// The event log is cleared so that contains and frequency only see events from this test.
		EntryProxy.getInstnace().getCoreHandler().events.clear();
		activity = Robolectric.buildActivity(MultiProcessActivity1.class, new Intent(app, MultiProcessActivity1.class).putExtra("appid", "A"))
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backGuideCreatesTheShortcutAndClosesTheApp() {
		activity.onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog title is built from the manifest name "Demo", and the shortcut checkbox
		// starts checked.
		assertEquals("是否退出\"Demo\"", ((TextView) dialog.findViewById(StreamR.STREAMAPP_BACK_GUIDE_TITLE)).getText().toString());
		assertTrue(((CheckBox) dialog.findViewById(StreamR.STREAMAPP_BACK_GUIDE_CHECKBOX)).isChecked());

		// Confirming creates the "Demo" shortcut, sends the close event for A and finishes the
		// activity.
		dialog.findViewById(StreamR.STREAMAPP_BACK_GUIDE_SURE).performClick();
		assertTrue(ShortCutUtil.hasShortcut(app, "Demo"));
		assertTrue(EntryProxy.getInstnace().getCoreHandler().events.contains("WindowMgr 20 A"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backGuideCancelKeepsTheAppAndMakesNoShortcut() {
		activity.onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Cancel only dismisses the dialog: no shortcut is made and the activity keeps running.
		dialog.findViewById(StreamR.STREAMAPP_BACK_GUIDE_CANCEL).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(ShortCutUtil.hasShortcut(app, "Demo"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void deferredShortcutStepRunsOnceAndBackWithoutAnAppClosesTheActivity() {
		// With pinned shortcuts unsupported, confirming does not finish the activity, and the
		// shortcut step is left pending.
		shadowOf(app.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(false);
		activity.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(StreamR.STREAMAPP_BACK_GUIDE_SURE).performClick();
		assertFalse(activity.isFinishing());
		// the user allows shortcuts and comes back twice
		shadowOf(app.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(true);
		// Two restarts after support turns on must create the shortcut and close the app exactly
		// once, not once per restart.
		activity.onRestart();
		activity.onRestart();
		assertTrue(ShortCutUtil.hasShortcut(app, "Demo"));
		assertEquals(1, Collections.frequency(EntryProxy.getInstnace().getCoreHandler().events, "WindowMgr 20 A"));

		MultiProcessActivity2 other = Robolectric.buildActivity(MultiProcessActivity2.class, new Intent(app, MultiProcessActivity2.class).putExtra("appid", "A")).setup().get();
		// After onAppStop the activity holds no app, so back simply finishes it.
		other.onAppStop("A");
		other.onBackPressed();
		assertTrue(other.isFinishing());
	}

	@Test
	public void startWithoutTheServiceStartsNothing() {
		// Making MultiProcessService unbindable means the activity cannot reach the service.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, MultiProcessService.class));
		MultiProcessActivity2 other = Robolectric.buildActivity(MultiProcessActivity2.class, new Intent(app, MultiProcessActivity2.class).putExtra("appid", "A")).setup().get();
		// Clearing first means a null result below can only come from startApp starting nothing.
		shadowOf(app).clearNextStartedActivities();
		other.startApp(new Intent().putExtra("appid", "A"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void backDuringTheSplashClosesTheSingleAppHost() throws Exception {
		// a single-app host still showing its splash while the app downloads
		StreamAppMainActivity host = Robolectric.buildActivity(StreamAppMainActivity.class).setup().get();
		// The host is marked as having no app list, and the pool activity's private splash flag is
		// set through reflection; back then finishes the host.
		host.bHasAppList = false;
		Field splash = WebAppActivity.class.getDeclaredField("mSplashShowing");
		splash.setAccessible(true);
		splash.set(activity, true);
		activity.onBackPressed();
		assertTrue(host.isFinishing());
	}

	@Test
	public void sideBarOpensFromTheRightEdgeAndItsExitClosesTheApp() {
		int width = app.getResources().getDisplayMetrics().widthPixels;
		long t = SystemClock.uptimeMillis();
		// A touch starting 2 px from the right edge and moving 398 px left opens the side bar; a
		// later down at x = 5 closes it.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width - 2, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, width - 400, 300, 0));
		assertTrue(activity.mSideBar.isOpen());
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_DOWN, 5, 300, 0));
		assertFalse(activity.mSideBar.isOpen());

		// Opening the menu directly, then clicking its exit item found by its label text, closes
		// the side bar and sends the close event for A.
		activity.sideBarShowMenu("100", "0", null, "true");
		assertTrue(activity.mSideBar.isOpen());
		View exit = findText(activity.getWindow().getDecorView(), "退出");
		exit.performClick();
		assertFalse(activity.mSideBar.isOpen());
		assertTrue(EntryProxy.getInstnace().getCoreHandler().events.contains("WindowMgr 20 A"));
	}

	/**
	 * Depth-first search over the view tree that returns the first TextView whose text equals the
	 * given string, or null if none does.
	 */
	private static View findText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = findText(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

/*
 * Tests how AppActivityMgr places app ids into the pool activity classes MultiProcessActivity1 to
 * 3. startIntent asks the manager to start an app and takes the intent it fired from the shadow
 * application. create builds whichever activity class that intent names and then idles the main
 * looper, and running() reads the manager's set of running app ids. setUp resets the manager's
 * singleton before each test so pool state does not carry over between tests, and tearDown resets
 * ShortCutUtil.activityNameSDK.
 */
package io.dcloud.multiprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.multiprocess.activity.MultiProcessActivity1;
import io.dcloud.multiprocess.activity.MultiProcessActivity2;
import io.dcloud.multiprocess.activity.MultiProcessActivity3;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.dcloud.streamapp.launch.Host;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityPoolTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		Field f = AppActivityMgr.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		// Clearing the static sInstance forces getInstance to build a fresh manager with an empty
		// pool.
		f.set(null, null);
		app = RuntimeEnvironment.getApplication();
		Host.wireServices(app);
	}

	@After
	public void tearDown() {
		ShortCutUtil.activityNameSDK = null;
	}

	private ActivityController<? extends Activity> create(Intent started) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, started).setup();
		// Idling runs whatever the activity posted to the main thread during setup.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private MultiProcessBaseActivity start(String appid) throws Exception {
		return (MultiProcessBaseActivity) create(startIntent(appid)).get();
	}

	private HashSet<String> running() {
		return AppActivityMgr.getInstance(app).getRunningAppId();
	}

	@Test
	public void startAppRunsEachAppInAPoolActivityFromItsStoredIntent() throws Exception {
		MultiProcessBaseActivity a = start("A");
		assertEquals(MultiProcessActivity1.class, a.getClass());
		assertEquals("A", a.mCurrentAppId);

		// the class is created with an old intent (a restarted process): the stored launch intent wins, once
		assertEquals(MultiProcessActivity2.class.getName(), startIntent("B").getComponent().getClassName());
		MultiProcessBaseActivity b = (MultiProcessBaseActivity) create(new Intent(app, MultiProcessActivity2.class).putExtra("appid", "old")).get();
		assertEquals("B", b.mCurrentAppId);
		assertNull(AppActivityMgr.readData4Disk(app, MultiProcessActivity2.class.getName()));
		assertEquals(new HashSet<>(Arrays.asList("A", "B")), running());
	}

	@Test
	public void aFourthAppClosesTheLeastRecentlyUsedOne() throws Exception {
		MultiProcessBaseActivity a = start("A");
		MultiProcessBaseActivity b = start("B");
		MultiProcessBaseActivity c = start("C");
		// Touching A makes B the least recently used of the three, so D takes B's slot and B's
		// activity finishes.
		a.moveApp2StackTop("A");
		MultiProcessBaseActivity d = start("D");

		assertTrue(b.isFinishing());
		assertFalse(a.isFinishing() || c.isFinishing());
		assertEquals(b.getClass(), d.getClass());
		assertEquals(new HashSet<>(Arrays.asList("A", "C", "D")), running());
	}

	@Test
	public void poolActivityRequestsGoThroughTheServer() throws Exception {
		// With activityNameSDK set, the pool activity reports that name as its shortcut activity
		// and starts apps through the manager.
		ShortCutUtil.activityNameSDK = "io.dcloud.appstream.StreamAppMainActivity";
		ActivityController<? extends Activity> ca = create(startIntent("A"));
		MultiProcessBaseActivity a = (MultiProcessBaseActivity) ca.get();
		assertEquals("io.dcloud.appstream.StreamAppMainActivity", a.getSDKShortCurActivityName());

		a.startApp(new Intent().putExtra("appid", "B"));
		// A holds slot 1, so B goes to slot 2; C, started through startAppByMain, goes to slot 3.
		assertEquals(MultiProcessActivity2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		a.startAppByMain(new Intent().putExtra("appid", "C"));
		Intent byMain = shadowOf(app).getNextStartedActivity();
		assertEquals(MultiProcessActivity3.class.getName(), byMain.getComponent().getClassName());
		// The stored launch intent is in Intent URI form, where a string extra appears as
		// "S.appid=C;".
		assertTrue(((String) AppActivityMgr.readData4Disk(app, MultiProcessActivity3.class.getName())).contains("S.appid=C;"));

		// Destroying A's activity removes A from the running set, leaving B and C.
		ca.destroy();
		assertEquals(new HashSet<>(Arrays.asList("B", "C")), running());
	}

	private Intent startIntent(String appid) {
		// FLAG_ACTIVITY_NEW_TASK is added because the start is made from an application context
		// rather than an activity.
		AppActivityMgr.getInstance(app).startApp(app, new Intent().putExtra("appid", appid).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return shadowOf(app).getNextStartedActivity();
	}
}

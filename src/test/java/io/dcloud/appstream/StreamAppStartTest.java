/*
 * Robolectric tests that launch StreamAppMainActivity and OpenStreamAppActivity with real intents
 * against the local app server from Host.startServer, then check what the start left behind: the
 * runtime intent it fired, installed manifests, the saved app list file, broadcasts, dialogs and
 * server reports. setUp resets StreamAppManager statics and serves demo at 1.1 before each test.
 * Host.install seeds a local copy, start() builds and idles an activity, and startedApp(),
 * broadcasts() and click() read the results. Each step is followed by Host.idle so posted download
 * and service work has finished before anything is asserted.
 */
package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamapp.launch.Host;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.stub.server.StreamAppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: StreamAppMainActivity launched as Android would, next to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StreamAppStartTest {
	/**
	 * TemporaryFolder creates the served tree per test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	/**
	 * Root of the files the server hands out, laid out as appid/www/... as serve() writes them.
	 */
	private File served;
	private StreamAppServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the sandbox keeps statics from test to test: a new start finds no manager of an earlier one
		Field instance = StreamAppManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		StreamAppManager.pendingStartAppId = null;
		// Special-app records and test-mode marks are static as well, so they are cleared for the
		// same reason.
		StreamAppManager.removeAllRecordSpecialApp();
		BaseInfo.sAppIsTests.clear();
		served = tmp.newFolder("served");
		// Serving demo here lets every test download it without setup of its own.
		serve("demo", "1.1");
		server = Host.startServer(served);
		Host.wireServices(app);
	}

	@After
	public void tearDown() {
		// Stopped after each test so the next setUp can start a fresh one.
		server.stop();
	}

	/**
	 * Writes a minimal app: a manifest with the given version name and two linked pages;
	 * about.html holds the version as its body, so content shows which copy arrived. Calling it
	 * again with the same id overwrites the files.
	 */
	private void serve(String id, String version) throws Exception {
		File www = new File(served, id + "/www");
		www.mkdirs();
		write(new File(www, "manifest.json"), "{\"id\":\"" + id + "\",\"name\":\"App " + id + "\",\"version\":{\"name\":\"" + version
				+ "\"},\"launch_path\":\"index.html\"}");
		write(new File(www, "index.html"), "<html><body><a href=\"about.html\">about</a></body></html>");
		write(new File(www, "about.html"), "<html><body>" + version + "</body></html>");
	}

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Reads version.name from the installed manifest, or returns null when nothing is installed,
	 * which tests use to tell an install from none.
	 */
	private String installedVersion(String id) throws Exception {
		File m = new File(AppidUtils.getAppFilePathByAppid(id), "www/manifest.json");
		return m.exists() ? new JSONObject(read(m)).getJSONObject("version").getString("name") : null;
	}

	/**
	 * Extras must come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
	 * the missing value.
	 */
	private static Intent launch(String... extras) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	private <T extends StreamAppMainActivity> T start(Class<T> cls, Intent intent) {
		// An intent that already names a component, such as the Subentry alias, keeps it; all
		// others are aimed at the class under test.
		if (intent.getComponent() == null) {
			intent.setClass(app, cls);
		}
		// setup runs create, start and resume; Host.idle then lets the start's downloads and
		// posted work finish.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		Host.idle();
		return controller.get();
	}

	private StreamAppMainActivity start(Intent intent) {
		return start(StreamAppMainActivity.class, intent);
	}

	/** The app started in the runtime, or null. */
	private Intent startedApp() {
		Intent i;
		// Drains the application's started-activity queue, skipping intents without is_stream_app,
		// so each call consumes every intent it reads up to the match.
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			if (i.hasExtra("is_stream_app")) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Lists appid:flag for each broadcast of the action so far; the list keeps growing until
	 * clearBroadcastIntents, which the retry test uses to look at each round alone.
	 */
	private List<String> broadcasts(String action) {
		List<String> ids = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				ids.add(i.getStringExtra("appid") + ":" + i.getStringExtra("flag"));
			}
		}
		return ids;
	}

	/**
	 * Depth-first search returning the first view of the class, checking the view itself before
	 * its children.
	 */
	private static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) {
			return cls.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Clicks a button of the latest alert dialog after asserting it shows, then idles so the
	 * click's work finishes.
	 */
	private static void click(int which) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		d.getButton(which).performClick();
		Host.idle();
	}

	@Test
	public void listModeAsksForUpdatesAndAppliesThem() throws Exception {
		// wap2app_news is installed at 1.0 while 1.1 and a sitemap are served; a launch without
		// appid opens list mode, which binds one service and brings both the app and its sitemap
		// to 1.1 without finishing.
		serve("wap2app_news", "1.1");
		write(new File(served, "wap2app_news/www/sitemap.json"), "{\"version\":\"1.1\",\"pages\":[]}");
		Host.install(app, served, "wap2app_news", "1.0");
		StreamAppMainActivity a = start(launch());
		assertTrue(a.bHasAppList);
		assertFalse(a.isFinishing());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		assertEquals("1.1", new JSONObject(read(new File(AppStreamUtils.getSiteMapFilePath("wap2app_news")))).getString("version"));
		assertEquals("1.1", installedVersion("wap2app_news"));
	}

	@Test
	public void installedAppStartsInTheRuntimeAndIsReported() throws Exception {
		// With the app installed the start needs no splash: the runtime intent carries
		// has_stream_splash false and the launching class, the activity finishes, and the server's
		// first report is a startup collect for demo.
		Host.install(app, served, "demo", null);
		StreamAppMainActivity a = start(launch("appid", "demo"));
		Intent started = startedApp();
		assertEquals("demo", started.getStringExtra("appid"));
		assertFalse(started.getBooleanExtra("has_stream_splash", true));
		assertEquals(StreamAppMainActivity.class.getName(), started.getStringExtra("short_cut_class_name"));
		assertTrue(a.isFinishing());
		assertTrue(server.reports().get(0).startsWith("collect/startup?s=0&appid=demo&"));
	}

	@Test
	public void pendingSmartUpdateIsAppliedBeforeTheStart() throws Exception {
		// update.wgt is a zip of the served 1.1 files and the two pdr flags mark a downloaded
		// smart update as pending; the start unpacks it before launching, so the installed version
		// reads 1.1 and the need-update flag is empty.
		File dir = Host.install(app, served, "demo", "1.0");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "update.wgt")));
		for (String name : new File(served, "demo/www").list()) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(Files.readAllBytes(new File(served, "demo/www/" + name).toPath()));
		}
		zip.close();
		SP.getOrCreateBundle("pdr").edit().putString("demo_smart_update_need_update", "1")
				.putBoolean("demo_smart_update_packge_success", true).commit();
		start(launch("appid", "demo"));
		assertEquals("1.1", installedVersion("demo"));
		assertNotNull(startedApp());
		assertTrue(TextUtils.isEmpty(SP.getBundleData("pdr", "demo_smart_update_need_update")));
	}

	@Test
	public void missingAppShowsSplashIsDownloadedAndSaved() throws Exception {
		// Nothing is installed: the start shows a splash, downloads demo and saves it in the list
		// file with InstallState 3, the value these tests read after a finished install.
		StreamAppMainActivity a = start(launch("appid", "demo"));
		assertTrue(startedApp().getBooleanExtra("has_stream_splash", false));
		assertEquals("1.1", installedVersion("demo"));
		assertTrue(a.isFinishing());
		JSONObject saved = new JSONObject(read(new File(StringConst.STREAMAPP_KEY_ROOTPATH + "boutiqueAppList.info")));
		assertEquals(3, saved.getJSONObject("Installeds").getJSONObject("demo").getInt("InstallState"));
	}

	@Test
	public void listFileThatIsNotJsonIsKeptWhenTheInstallIsSaved() throws Exception {
		// initPath sets the storage roots so the list path resolves before the activity runs; the
		// truncated JSON stays untouched while the install itself still succeeds.
		io.dcloud.common.adapter.util.DeviceInfo.initPath(app);
		File list = new File(StringConst.STREAMAPP_KEY_ROOTPATH + "boutiqueAppList.info");
		write(list, "{\"Installeds\":");
		start(launch("appid", "demo"));
		assertEquals("1.1", installedVersion("demo"));
		assertEquals("{\"Installeds\":", read(list));
	}

	@Test
	public void failedDownloadIsRetriedWithinFiveSecondsThenReported() throws Exception {
		StreamAppMainActivity a = start(launch("appid", "gone"));
		// the server knows no "gone": appstream.json fails with code 5, reported at once
		assertTrue(broadcasts("ACTION_APP_DOWNLOAD_FAILED").contains("gone:null"));
		assertTrue(server.reports().contains("collect/point?appid=gone&t=4&url=&page=&pn=io.dcloud.streamapp"));

		// A contract broadcast for gone with status 2 and type 4; startTimes holds when its
		// download began, which decides whether it is retried.
		Intent failure = new Intent(app.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION)
				.putExtra("flag", "appstream").putExtra("status", 2).putExtra("type", 4).putExtra("appid", "gone");
		shadowOf(app).clearBroadcastIntents();
		// A start time of now is within five seconds, so the failure leads to a retry broadcast
		// flagged appstreamjson.
		a.mServiceOperator.startTimes.put("gone", System.currentTimeMillis());
		app.sendBroadcast(failure);
		Host.idle();
		assertTrue(broadcasts(failure.getAction()).contains("gone:appstreamjson"));

		shadowOf(app).clearBroadcastIntents();
		// Six seconds ago is past the window: no retry is sent, and the failure is broadcast as
		// ACTION_APP_DOWNLOAD_FAILED instead.
		a.mServiceOperator.startTimes.put("gone", System.currentTimeMillis() - 6000);
		app.sendBroadcast(failure);
		Host.idle();
		assertFalse(broadcasts(failure.getAction()).contains("gone:appstreamjson"));
		assertTrue(broadcasts("ACTION_APP_DOWNLOAD_FAILED").contains("gone:null"));
	}

	@Test
	public void retryAfterAFailedDownloadDownloadsTheAppAfresh() throws Exception {
		// appstream.json is in place from an earlier try; the main page's files fail while the server is down
		serve("fresh", "1.1");
		write(new File(served, "fresh/nozip"), "");
		io.dcloud.common.adapter.util.DeviceInfo.initPath(app);
		// appstream.json is copied from the live server into place before it starts refusing, so
		// only the page downloads fail.
		File json = new File(AppStreamUtils.getJsonFilePath("fresh"));
		json.getParentFile().mkdirs();
		try (java.io.InputStream in = new java.net.URL(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/fresh/appstream.json").openStream()) {
			Files.copy(in, json.toPath());
		}
		server.setRefusing(true);
		start(launch("appid", "fresh"));
		assertTrue(broadcasts("ACTION_APP_DOWNLOAD_FAILED").contains("fresh:null"));
		assertNull(installedVersion("fresh"));

		// the failure dialog's retry, with the server back
		server.setRefusing(false);
		// Type 1 is the retry click; with the server back the app is downloaded afresh and saved
		// with InstallState 3.
		app.sendBroadcast(new Intent("ACTION_APP_DOWNLOAD_ERROR_DIALOG_CLICK").putExtra("appid", "fresh").putExtra("type", 1));
		Host.idle();
		assertEquals("1.1", installedVersion("fresh"));
		assertEquals(3, new JSONObject(read(new File(StringConst.STREAMAPP_KEY_ROOTPATH + "boutiqueAppList.info")))
				.getJSONObject("Installeds").getJSONObject("fresh").getInt("InstallState"));
	}

	@Test
	public void appIdIsTakenFromEachEntryInOrder() throws Exception {
		// An appid extra wins over the intent's data URI; for a shortcut start, short_cut_appid
		// wins over appid and the start is marked 2.
		Host.install(app, served, "demo", null);
		Intent both = launch("appid", "demo").setData(Uri.parse("streamapp://open/s/other"));
		start(both);
		assertEquals("demo", startedApp().getStringExtra("appid"));

		Intent shortcut = launch("appid", "other", "short_cut_appid", "demo").putExtra("from_short_cut_start", true);
		start(shortcut);
		Intent started = startedApp();
		assertEquals("demo", started.getStringExtra("appid"));
		assertEquals(2, started.getIntExtra("__start_from__", -1));

		// A streamapp URI supplies the appid, and its query passes __sc, the launch path and the
		// ad url on, with the start marked 6.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("streamapp://open/s/demo?__sc=auto&__launch_path=edit.html&__adurl=ad.html&__appname=Notes")));
		started = startedApp();
		assertEquals("demo", started.getStringExtra("appid"));
		assertEquals("auto", started.getStringExtra("__sc"));
		assertEquals("edit.html", started.getStringExtra("__launch_path__"));
		assertEquals("ad.html", started.getStringExtra("__first_web_url__"));
		assertEquals(6, started.getIntExtra("__start_from__", -1));

		// With no appid in the launch, the handoff file at this fixed path supplies it and is
		// deleted once read.
		File handoff = new File(android.os.Environment.getExternalStorageDirectory(),
				"Android/data/io.dcloud.streamapp/documents/.5eff3dce-a029-4174-95c7-c6be0ca600cb");
		write(handoff, "{\"appid\":\"demo\",\"shortCut\":false}");
		start(launch());
		assertEquals("demo", startedApp().getStringExtra("appid"));
		assertFalse(handoff.exists());

		// The application's meta data is replaced so launch keys can be set; Subentry_appid
		// applies when the launched class is the Subentry alias and marks a shortcut start.
		Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = new Bundle();
		meta.putString("Subentry_appid", "demo");
		start(launch().setClassName(app, app.getPackageName() + ".Subentry"));
		assertTrue(startedApp().getBooleanExtra("from_short_cut_start", false));

		meta.remove("Subentry_appid");
		// STREAM_APPID names the app for a plain launch and also turns list mode off.
		meta.putString("STREAM_APPID", "demo");
		StreamAppMainActivity a = start(launch());
		assertFalse(a.bHasAppList);
		assertEquals("demo", startedApp().getStringExtra("appid"));
	}

	@Test
	public void rulesMessageStartsAPageOrPassesArguments() throws Exception {
		// A rules_msg of type richurl starts the app directly on that page; type arguments passes
		// its string on as __extras__.
		Host.install(app, served, "demo", null);
		start(launch("appid", "demo", "rules_msg", "{\"action\":\"app\",\"parameters\":{\"type\":\"richurl\",\"richurl\":\"about.html\"}}"));
		Intent started = startedApp();
		assertEquals("about.html", started.getStringExtra("direct_page"));
		assertTrue(started.getBooleanExtra("__start_first_web__", false));

		start(launch("appid", "demo", "rules_msg", "{\"action\":\"app\",\"parameters\":{\"type\":\"arguments\",\"arguments\":\"{\\\"k\\\":1}\"}}"));
		assertEquals("{\"k\":1}", startedApp().getStringExtra("__extras__"));
	}

	@Test
	public void testReleaseSwitchKeepsOrReplacesTheInstalledCopy() throws Exception {
		// __am=t on an installed app asks whether to switch to the test release; declining keeps
		// the 1.0 copy, starts it and stores popped under test_runing plus the appid.
		File dir = Host.install(app, served, "demo", "1.0");
		Intent test = new Intent(Intent.ACTION_VIEW, Uri.parse("streamapp://open/s/demo?__am=t"));
		start(test);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("切换到测试版"));
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("demo", startedApp().getStringExtra("appid"));
		assertEquals("popped", SP.getBundleData("pdr", "test_runing" + "demo"));
		assertEquals("1.0", installedVersion("demo"));

		// the switch fetches the test copy, and the app keeps its test mark
		serve("demo/test", "1.2");
		// Accepting downloads demo/test at 1.2 with a splash, keeps appstream.json in the app
		// folder and marks demo as a test app.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("streamapp://open/s/demo?__am=t")));
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(startedApp().getBooleanExtra("has_stream_splash", false));
		assertEquals("1.2", installedVersion("demo"));
		assertTrue(new File(dir, "appstream.json").exists());
		assertTrue(BaseInfo.checkAppIsTest("demo"));
	}

	@Test
	public void testBuildTrustDialogRemembersTrustOrCloses() throws Exception {
		// An __am boolean extra on an app not installed asks for trust; checking the box and
		// accepting stores __am=t, then downloads and starts it.
		StreamAppMainActivity a = start(launch("appid", "demo").putExtra("__am", true));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertTrue(BaseInfo.checkAppIsTest("demo"));
		find(d.getWindow().getDecorView(), CheckBox.class).setChecked(true);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("__am=t", SP.getBundleData("pdr", "test_runing" + "demo"));
		assertEquals("1.1", installedVersion("demo"));
		assertTrue(a.isFinishing());

		serve("beta", "1.0");
		a = start(launch("appid", "beta").putExtra("__am", true));
		// Earlier started intents are dropped so the null below concerns only the decline, which
		// installs nothing.
		shadowOf(app).clearNextStartedActivities();
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
		assertNull(startedApp());
		assertNull(installedVersion("beta"));
	}

	@Test
	public void clipboardCommandOffersToStartTheApp() throws Exception {
		Host.install(app, served, "demo", null);
		// The install time is read before the visit so it can be compared afterwards.
		long installed = new JSONObject(read(new File(StringConst.STREAMAPP_KEY_ROOTPATH + "boutiqueAppList.info")))
				.getJSONObject("Installeds").getJSONObject("demo").getLong("installdata");
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// A streamapp command on the clipboard is cleared at launch and offered in a dialog;
		// accepting starts demo.
		cm.setPrimaryClip(ClipData.newPlainText(null, "streamapp://open/s/demo?__sc=none"));
		start(launch());
		assertEquals("", cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("检测到剪贴板里有流应用口令，是否打开？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("demo", startedApp().getStringExtra("appid"));
		assertEquals("1.1", installedVersion("demo"));
		// the visit leaves the install time as it was
		AppInfo info = StreamAppManager.getInstance().getAppAllByAppid("demo");
		assertEquals(installed, info.installTime);
		assertTrue(info.lastVisitTime > installed);
	}

	@Test
	public void pendingDesktopShortcutIsMadeOnResume() throws Exception {
		Host.install(app, served, "demo", null);
		for (Class<? extends StreamAppMainActivity> host : Arrays.asList(StreamAppMainActivity.class, OpenStreamAppActivity.class)) {
			SP.setBundleData("pdr", "record_run_short_cut", "demo");
			ActivityController<? extends StreamAppMainActivity> c = Robolectric.buildActivity(host, launch().setClass(app, host)).create();
			Host.idle();
			c.start().resume();
			Host.idle();
			List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
			// The newest pinned shortcut is last; the second pass adds another, so the first one
			// is skipped.
			ShortcutInfo made = pinned.get(pinned.size() - 1);
			assertEquals("App demo", made.getShortLabel().toString());
			assertEquals(host.getName(), made.getIntent().getComponent().getClassName());
			assertEquals("", SP.getOrCreateBundle("pdr").getString("record_run_short_cut", ""));
		}
	}

	@Test
	public void openStreamAppActivityDownloadsThenStartsDirectly() throws Exception {
		// OpenStreamAppActivity downloads a missing app with a splash; once installed, the next
		// start goes direct without one and names OpenStreamAppActivity as the launching class.
		OpenStreamAppActivity a = start(OpenStreamAppActivity.class, launch("appid", "demo"));
		assertTrue(startedApp().getBooleanExtra("has_stream_splash", false));
		assertEquals("1.1", installedVersion("demo"));
		assertTrue(a.isFinishing());

		start(OpenStreamAppActivity.class, launch("appid", "demo"));
		Intent started = startedApp();
		assertFalse(started.getBooleanExtra("has_stream_splash", true));
		assertEquals(OpenStreamAppActivity.class.getName(), started.getStringExtra("short_cut_class_name"));
	}

	@Test
	public void registryFollowsAppsOnDiskTheServerAndDeletion() throws Exception {
		// A plain launch creates the manager; checkSDStreamapps then finds demo on disk, the
		// server's detail reply fills its sortIndex, and saveCurrentAppData writes it as
		// sortindex.
		StreamAppMainActivity a = start(launch());
		StreamAppManager m = StreamAppManager.getInstance();
		File dir = Host.install(app, served, "demo", null);
		m.checkSDStreamapps(BaseInfo.sBaseFsAppsPath);
		Host.idle();
		// details come back from the server's detail POST through installedFresh
		assertEquals("0", m.getAppInstalledByAppid("demo").sortIndex);
		m.saveCurrentAppData();
		Host.idle();
		assertEquals("0", new JSONObject(read(new File(StringConst.STREAMAPP_KEY_ROOTPATH + "boutiqueAppList.info")))
				.getJSONObject("Installeds").getJSONObject("demo").getString("sortindex"));

		// With a scheme record and a QR record, the QR app is returned; the read leaves no record,
		// so the next call returns null.
		StreamAppManager.recordSpecialApp(StreamAppManager.schemeKey, "demo");
		StreamAppManager.recordSpecialApp(StreamAppManager.qrCodeKey, "gone");
		assertEquals("gone", StreamAppManager.getRecordSpecialAppId());
		assertNull(StreamAppManager.getRecordSpecialAppId());

		// renameInstalledApplication moves the folder aside and returns the new path; it is moved
		// back so deleteAppStream removes both the folder and the registry entry.
		File renamed = new File(m.renameInstalledApplication("demo"));
		assertTrue(renamed.isDirectory() && !dir.exists());
		assertTrue(renamed.renameTo(dir));
		AppStreamUtils.deleteAppStream(a, a, m, "demo", "App demo", true);
		Host.idle();
		assertFalse(dir.exists());
		assertNull(m.getAppInstalledByAppid("demo"));
	}
}

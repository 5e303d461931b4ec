/*
 * Tests fetching the rest of the wap2app "wap2app_demo" once it is launched, plus the broadcasts
 * and stream commands that become window events. setUp serves a temporary folder through
 * Host.startServer, wires the host services and clears the core's event log; tearDown stops the
 * server. Tests place files in the served folder or the app's local dir (local()), run
 * MultiProcessActivity1 with an appid intent, and check local files, broadcasts, dialogs and
 * core.events. The last tests feed sitemap broadcasts and stream commands and compare the
 * resulting event lists.
 */
package io.dcloud.stream.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.core.Core;
import io.dcloud.common.core.WebApp;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.multiprocess.activity.MultiProcessActivity1;
import io.dcloud.streamapp.launch.Host;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.stub.server.StreamAppServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class Wap2appRestDownloadTest {
	private static final String ID = "wap2app_demo";
	/**
	 * The same manifest is written both to the served copy and, where a test needs it, to the
	 * local copy.
	 */
	private static final String MANIFEST = "{\"id\":\"" + ID + "\",\"name\":\"Demo\",\"version\":{\"name\":\"1.0\"},\"launch_path\":\"index.html\"}";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private StreamAppServer server;
	private Core core;
	private File served;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		served = tmp.newFolder("apps");
		server = Host.startServer(served);
		Host.wireServices(app);
		core = EntryProxy.getInstnace().getCoreHandler();
		core.events.clear();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private MultiProcessActivity1 run(Intent intent) {
		// setClass pins the intent to slot 1; Host.idle then runs the work queued by startup
		// before the test checks results.
		MultiProcessActivity1 a = Robolectric.buildActivity(MultiProcessActivity1.class, intent.setClass(app, MultiProcessActivity1.class)).setup().get();
		Host.idle();
		return a;
	}

	private File local(String path) {
		return new File(app.getFilesDir(), "apps/" + ID + "/" + path);
	}

	@Test
	public void runningWap2appFetchesTheRestOfItsFilesAndIsComplete() throws Exception {
		// The server holds the whole app, while only the local manifest exists, so the app counts
		// as present but incomplete.
		write(new File(served, ID + "/www/manifest.json"), MANIFEST);
		write(new File(served, ID + "/www/index.html"), "<a href=\"about.html\">about</a>");
		write(new File(served, ID + "/www/about.html"), "about");
		write(local("www/manifest.json"), MANIFEST); // the index part is there
		run(new Intent().putExtra("appid", ID));

		// The run must fetch about.html, mark the app complete, and delete wap2app__rest.zip after
		// unpacking. It must also fire onWebAppSrcUpZip and send the report with t=5.
		assertTrue(local("www/about.html").exists());
		assertTrue(BaseInfo.isWap2AppCompleted(ID));
		assertFalse(local("wap2app__rest.zip").exists());
		assertTrue(core.events.contains(ID + " onWebAppSrcUpZip"));
		assertTrue(server.reports().contains("collect/point?appid=" + ID + "&t=5"));
	}

	@Test
	public void directPageOfAnUninstalledAppAsksForItsIndexAndTheRest() {
		// With nothing installed and a direct_page given, the run broadcasts three flags: progress
		// for the direct page, a request for the index, and a request for the rest (wap2app_src).
		run(new Intent().putExtra("appid", ID).putExtra("direct_page", "http://m.example/page"));
		List<String> flags = new ArrayList<>();
		for (Intent b : shadowOf(app).getBroadcastIntents()) {
			flags.add(b.getStringExtra("flag"));
		}
		assertTrue(flags.containsAll(Arrays.asList("direct_page_progressed", "StreamDownloadWap2appIndex", "wap2app_src")));
	}

	/**
	 * Android hands a receiver the context it was registered on, here the activity; Robolectric hands
	 * it a ContextImpl, so the failure broadcast the download sent is handed on as Android would.
	 */
	private AlertDialog failureDialog(MultiProcessActivity1 a) {
		Intent failed = null;
		// The last wap2app_src broadcast is used, so after a retry the newest failure is the one
		// handled.
		for (Intent b : shadowOf(app).getBroadcastIntents()) {
			if ("wap2app_src".equals(b.getStringExtra("flag"))) {
				failed = b;
			}
		}
		// Status 2 marks the failure broadcast.
		assertEquals(2, failed.getIntExtra("status", 0));
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.broadcastReceiver instanceof DownloadReceiver) {
				w.broadcastReceiver.onReceive(a, failed);
			}
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void failedRestDownloadOffersRetryAndExit() {
		// The served folder is empty, so the rest download fails.
		MultiProcessActivity1 a = run(new Intent().putExtra("appid", ID)); // the server has no such app
		AlertDialog first = failureDialog(a);
		assertEquals("资源下载失败", shadowOf(first).getMessage().toString());
		assertEquals("重试", first.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

		// Clearing broadcasts means the next failureDialog call only sees the retry's failure.
		shadowOf(app).clearBroadcastIntents();
		// The neutral button is the retry: it closes the first dialog, and a fresh failure opens a
		// second one without closing the app.
		first.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.idle();
		assertFalse(first.isShowing());
		AlertDialog second = failureDialog(a); // the retry failed again
		assertNotSame(first, second);
		assertTrue(second.isShowing());
		assertFalse(core.events.contains("WindowMgr 20 " + ID));

		// The positive button is the exit: it sends the close event and finishes the activity.
		second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(core.events.contains("WindowMgr 20 " + ID));
		assertTrue(a.isFinishing());
	}

	@Test
	public void backKeyOnTheFailureDialogClosesTheApp() {
		MultiProcessActivity1 a = run(new Intent().putExtra("appid", ID));
		AlertDialog dialog = failureDialog(a);
		// Back on the failure dialog acts like the exit button.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle();
		assertFalse(dialog.isShowing());
		assertTrue(core.events.contains("WindowMgr 20 " + ID));
		assertTrue(a.isFinishing());
	}

	@Test
	public void sitemapBroadcastsUpdateTheDirectPageOrEndTheWait() throws Exception {
		write(local("www/manifest.json"), MANIFEST);
		// A local manifest plus the completed marker make the app count as complete, so no rest
		// download starts; events are cleared after the run.
		io.dcloud.streamdownload.utils.AppStreamUtils.createCompletedFile(ID);
		run(new Intent().putExtra("appid", ID).putExtra("direct_page", "http://m.example/page"));
		core.events.clear();

		// A sitemap for another app is ignored. One for this app with update=true reloads the
		// direct page (WindowMgr 14); one without update sends WindowMgr 49. That leaves exactly
		// two events.
		app.sendBroadcast(sitemap("other_app").putExtra("update", true));
		app.sendBroadcast(sitemap(ID).putExtra("update", true));
		app.sendBroadcast(sitemap(ID));
		Host.idle();
		assertEquals(2, core.events.size());
		assertEquals("WindowMgr 14 http://m.example/page", core.events.get(0));
		assertTrue(core.events.get(1).startsWith("WindowMgr 49 "));
	}

	private Intent sitemap(String appid) {
		return new Intent(app.getPackageName() + ".streamdownload.downloadfinish").putExtra("appid", appid).putExtra("flag", "Sitemap");
	}

	@Test
	public void streamCommandsBecomeWindowAndAppEvents() {
		// Lines split on "\n", and the "\r\n" line and the double space still parse. "update all"
		// maps to WindowMgr 13, "update current" to 12, "update <path>" to 14 with that path, and
		// "script restart" to AppMgr 3 with "snc:CID".
		new CommandDispatcher(core).executeCommands("snc:update all\nupdate current\r\nupdate  news/list.html\nscript restart");
		Host.idle();
		assertEquals(Arrays.asList(IMgr.MgrType.WindowMgr + " 13 null", "WindowMgr 12 null", "WindowMgr 14 news/list.html", "AppMgr 3 snc:CID"),
				core.events);
	}

	@Test
	public void runtimeHandsStreamCommandsToTheAppsView() {
		// Writing the completion marker into the app dir means the view starts no rest download,
		// so only the command events reach core.events.
		StorageUtils.putDirResourceCompleteFile(local("").getPath()); // complete: no rest download
		WebAppView view = new WebAppView(new WebApp(Robolectric.buildActivity(Activity.class).setup().get(), ID), core);
		view.executeCommands("snc:update all\nscript restart");
		Host.idle();
		assertEquals(Arrays.asList("WindowMgr 13 null", "AppMgr 3 snc:CID"), core.events);
	}
}

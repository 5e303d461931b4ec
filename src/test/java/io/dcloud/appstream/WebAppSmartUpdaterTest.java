package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import io.dcloud.PdrR;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.core.WebApp;
import io.dcloud.multiprocess.activity.MultiProcessActivity1;
import io.dcloud.streamapp.launch.Host;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.stub.server.StreamAppServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebAppSmartUpdaterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StreamAppServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Writes a manifest for appid A with the given version name and an index.html whose body is
	 * the version, so the file's content shows which copy is in place.
	 */
	private static void manifest(File www, String version) throws Exception {
		www.mkdirs();
		Files.write(new File(www, "manifest.json").toPath(), ("{\"id\":\"A\",\"name\":\"Demo\",\"version\":{\"name\":\"" + version
				+ "\"},\"launch_path\":\"index.html\"}").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(www, "index.html").toPath(), version.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void newerVersionIsFetchedAndReloadedWhenTheUserAgrees() throws Exception {
		// The local copy is made by hand under files/apps/A with the completeness marker
		// StorageUtils checks, instead of through Host.install.
		Application app = RuntimeEnvironment.getApplication();
		File served = tmp.newFolder("apps");
		manifest(new File(served, "A/www"), "2.0");
		server = Host.startServer(served);
		File local = new File(app.getFilesDir(), "apps/A");
		manifest(new File(local, "www"), "1.0");
		StorageUtils.putDirResourceCompleteFile(local.getPath());
		Host.wireServices(app);
		MultiProcessActivity1 activity = Robolectric.buildActivity(MultiProcessActivity1.class,
				new Intent(app, MultiProcessActivity1.class).putExtra("appid", "A")).setup().get();
		WebApp webApp = new WebApp(activity, "A");
		webApp.start(null);

		// checkUpdate downloads update.wgt into the app folder and asks in a dialog; button 1
		// applies it at once, so the app reports 2.0, www holds the 2.0 page and the need-update
		// flag is gone.
		new WebAppSmartUpdater(webApp).checkUpdate();
		Host.idle();
		assertTrue(new File(local, "update.wgt").length() > 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("资源已更新，是否立即重新加载？", ((TextView) dialog.findViewById(PdrR.ID_DCLOUD_DIALOG_MSG)).getText().toString());

		dialog.findViewById(PdrR.ID_DCLOUD_DIALOG_BTN1).performClick();
		Host.idle();
		assertEquals("2.0", webApp.obtainAppVersionName());
		assertEquals("2.0", new String(Files.readAllBytes(new File(local, "www/index.html").toPath()), StandardCharsets.UTF_8));
		assertNull(SP.getBundleData("pdr", "A_smart_update_need_update"));
	}

	/** Serves A at 2.0 (with its mode and wgtu package when given), installs it as 1.0 and opens it as the program would. */
	private File openInstalled(String mode, byte[] wgtu) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File served = tmp.newFolder("apps");
		manifest(new File(served, "A/www"), "2.0");
		// A mode file and a wgtu package are served only together; without a mode just the 2.0
		// manifest and page are served.
		if (mode != null) {
			Files.write(new File(served, "A/mode").toPath(), mode.getBytes(StandardCharsets.UTF_8));
			Files.write(new File(served, "A/update.wgtu").toPath(), wgtu);
		}
		server = Host.startServer(served);
		Host.wireServices(app);
		File local = Host.install(app, served, "A", "1.0");
		// Opening the activity as a stream app is what runs the update check; Host.idle lets it
		// reach the dialog or apply the package.
		Robolectric.buildActivity(MultiProcessActivity1.class, new Intent(app, MultiProcessActivity1.class).putExtra("appid", "A")
				.putExtra("is_stream_app", true)).setup();
		Host.idle();
		return local;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void anOpenedStreamAppChecksAndAnIgnoredUpdateIsAppliedAtTheNextStart() throws Exception {
		// Button 2 declines: www stays at 1.0 but update.wgt is kept, and the next
		// StreamAppMainActivity start unpacks it to 2.0 and deletes the package.
		File local = openInstalled(null, null);
		ShadowDialog.getLatestDialog().findViewById(PdrR.ID_DCLOUD_DIALOG_BTN2).performClick();
		Host.idle();
		assertTrue(read(new File(local, "www/manifest.json")).contains("\"1.0\""));
		assertTrue(new File(local, "update.wgt").exists());

		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(StreamAppMainActivity.class, new Intent(app, StreamAppMainActivity.class).putExtra("appid", "A")).setup();
		Host.idle();
		assertTrue(read(new File(local, "www/manifest.json")).contains("\"2.0\""));
		assertFalse(new File(local, "update.wgt").exists());
	}

	@Test
	public void mode3AppliesAnIncrementalPackageWithoutAsking() throws Exception {
		ByteArrayOutputStream wgtu = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(wgtu)) {
			zip.putNextEntry(new ZipEntry("update.xml"));
			zip.write("<update appid=\"A\"><remove><item path=\"index.html\"/></remove></update>".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("www/new.html"));
			zip.write("new".getBytes(StandardCharsets.UTF_8));
		}
		// Mode 3 applies the package with no dialog: new.html appears and index.html is removed.
		File local = openInstalled("3", wgtu.toByteArray());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("new", read(new File(local, "www/new.html")));
		assertFalse(new File(local, "www/index.html").exists());
	}
}

package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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

	private static void manifest(File www, String version) throws Exception {
		www.mkdirs();
		Files.write(new File(www, "manifest.json").toPath(), ("{\"id\":\"A\",\"name\":\"Demo\",\"version\":{\"name\":\"" + version
				+ "\"},\"launch_path\":\"index.html\"}").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(www, "index.html").toPath(), version.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void newerVersionIsFetchedAndReloadedWhenTheUserAgrees() throws Exception {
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
}

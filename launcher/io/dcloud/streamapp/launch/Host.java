package io.dcloud.streamapp.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import io.dcloud.appstream.AppInfo;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.StringConst;
import io.dcloud.multiprocess.service.MultiProcessService;
import io.dcloud.streamdownload.DownloadService;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.stub.server.StreamAppServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of a run under Robolectric, shared by the launcher and the tests: what Android
 * would do by itself (bind services, run the main looper) and the local server stand-in.
 */
public final class Host {
	private Host() {
	}

	/**
	 * Robolectric creates no service on bindService: create them and hand over their binders. As on
	 * Android, unbindService does not call the connection's onServiceDisconnected.
	 */
	public static void wireServices(Application app) {
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		wire(app, Robolectric.buildService(DownloadService.class).create().get());
		wire(app, Robolectric.buildService(MultiProcessService.class).create().get());
	}

	private static void wire(Application app, Service service) {
		Intent intent = new Intent(app, service.getClass());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, service.getClass()), service.onBind(intent));
	}

	/**
	 * What an earlier run leaves for an installed app: the served app's www under the app's folder
	 * (as version olderVersion, without its sitemap, when that is given), its complete mark and its
	 * entry in the registry file. Returns the app's folder.
	 */
	public static File install(Context context, File appsDir, String id, String olderVersion) throws Exception {
		DeviceInfo.initPath(context);
		File dir = new File(AppidUtils.getAppFilePathByAppid(id));
		copy(new File(appsDir, id + "/www"), new File(dir, "www"));
		StorageUtils.putDirResourceCompleteFile(dir.getPath());
		File manifestFile = new File(dir, "www/manifest.json");
		JSONObject manifest = new JSONObject(new String(Files.readAllBytes(manifestFile.toPath()), StandardCharsets.UTF_8));
		if (olderVersion != null) {
			manifest.put("version", new JSONObject().put("name", olderVersion));
			Files.write(manifestFile.toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));
			new File(dir, "www/sitemap.json").delete();
		}
		AppInfo info = new AppInfo();
		info.appId = id;
		info.name = manifest.optString("name");
		info.installState = 3;
		info.installTime = System.currentTimeMillis();
		info.version = info.localVersion = manifest.getJSONObject("version").optString("name");
		File list = new File(StringConst.STREAMAPP_KEY_ROOTPATH + "boutiqueAppList.info");
		JSONObject registry = list.exists() ? new JSONObject(new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
		if (!registry.has("Installeds")) {
			registry.put("Installeds", new JSONObject());
		}
		registry.getJSONObject("Installeds").put(id, info.toJson());
		Files.write(list.toPath(), registry.toString().getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	static void copy(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			for (String n : from.list()) {
				copy(new File(from, n), new File(to, n));
			}
		} else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Starts the server stand-in on 127.0.0.1 (it sets streamapp.baseurl); stop() it when done. */
	public static StreamAppServer startServer(File appsDir) {
		StreamAppServer server = new StreamAppServer(appsDir);
		server.start();
		return server;
	}

	/**
	 * Runs the main looper and waits for the project's background threads until nothing moves for
	 * a few rounds; pending delayed main-thread work (retries, delayed starts) is run by moving the
	 * clock on, at most 30 s of it, while no dialog shows. Gives up after 60 s of real time.
	 */
	public static void idle() {
		idle(null);
	}

	/** idle(), running eachRound on the main thread after each round of the main loop. */
	public static void idle(Runnable eachRound) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 60000;
		long clockLimit = SystemClock.uptimeMillis() + 30000;
		int quiet = 0;
		while (quiet < 5 && System.currentTimeMillis() < end) {
			main.idle();
			if (eachRound != null) {
				eachRound.run();
			}
			boolean busy = backgroundBusy();
			if (!busy && main.isIdle()) {
				long next = main.getNextScheduledTaskTime().toMillis();
				if (next > 0 && next <= clockLimit && !dialogShowing()) {
					main.idleFor(Duration.ofMillis(Math.max(1, next - SystemClock.uptimeMillis())));
					quiet = 0;
					continue;
				}
				quiet++;
			} else {
				quiet = 0;
			}
			try {
				Thread.sleep(busy ? 20 : 40);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** A dialog waits for the user's answer: the clock stands still meanwhile. */
	private static boolean dialogShowing() {
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** A thread running or sleeping in the program's own code (not the server stand-in). */
	private static boolean backgroundBusy() {
		Thread me = Thread.currentThread();
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			Thread.State s = t.getState();
			if (t == me || s == Thread.State.WAITING || s == Thread.State.TERMINATED || s == Thread.State.NEW) {
				continue;
			}
			boolean own = false;
			boolean sleeping = false;
			for (StackTraceElement f : e.getValue()) {
				String c = f.getClassName();
				if (c.startsWith("io.dcloud.stub.server.") || c.startsWith("io.dcloud.streamapp.launch.")) {
					own = false;
					break;
				}
				own |= c.startsWith("io.dcloud.") || c.startsWith("io.src.dcloud.") || c.startsWith("com.nostra13.");
				sleeping |= "sleep".equals(f.getMethodName()) && c.equals("java.lang.Thread");
			}
			if (own && (s != Thread.State.TIMED_WAITING || sleeping)) {
				return true;
			}
		}
		return false;
	}
}

package io.dcloud.streamapp.launch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.StringConst;
import io.dcloud.stub.server.StreamAppServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs StreamAppMainActivity (or OpenStreamAppActivity) under Robolectric as Android
 * would start it, with a launch intent built from the arguments, next to the server stand-in, and
 * prints what came of it. Arguments:
 * <pre>
 *   --apps DIR            folder of stream apps the server serves (default launcher/sample/apps)
 *   --activity NAME       StreamAppMainActivity (default), OpenStreamAppActivity or Subentry (the alias)
 *   --appid ID            extra "appid"
 *   --data URI            intent data (a VIEW intent), e.g. streamapp://host/s/ID?__am=t
 *   --extra K=V           an extra: true/false a boolean, digits an int, else a string (repeatable)
 *   --meta K=V            application meta-data (STREAM_APPID, Subentry_appid)
 *   --sp K=V              a value in the "pdr" preferences (true/false stored as a boolean)
 *   --handoff JSON        writes the one-shot handoff file, e.g. {"appid":"ID","shortCut":true}
 *   --clipboard TEXT      the clipboard's text
 *   --installed [ID[@V]]  the app (default: every served app) is installed before the start,
 *                         as version V when given (an older copy)
 *   --click ok|cancel     clicks a button of the latest dialog (repeatable, in order)
 *   --back                presses back in the app the start opened (in order with --click)
 *   --server down|up      the server refuses every request (down) or answers again (up), in order
 *                         with --click and --back; a first "down" before them holds from the start
 *   --restart             starts the activity again with the same intent (in order with --click)
 *   --again               pauses and resumes the activity once more after the first run
 *   --log                 prints Android's log as well
 * </pre>
 */
public final class StreamAppLauncher {
	public static void main(String[] argv) {
		// the test class runs in Robolectric's own class loader: the arguments go over as a property
		System.setProperty("streamapp.launch.args", String.join("\u0001", argv));
		Result result = new JUnitCore().run(Launch.class);
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		// Robolectric leaves a non-daemon main thread behind
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Nested, so Surefire never runs it as a test. */
	@RunWith(RobolectricTestRunner.class)
	public static class Launch {
		@Test
		public void launch() throws Exception {
			String argv = System.getProperty("streamapp.launch.args", "");
			new StreamAppLauncher().run(argv.isEmpty() ? new String[0] : argv.split("\u0001"));
		}
	}

	private Application app;
	/** Activities the program started, in order; the web-app runtime's ones are opened as Android would. */
	private final List<Intent> appStarts = new ArrayList<Intent>();
	private final Map<Class<?>, ActivityController<? extends Activity>> poolActivities = new java.util.HashMap<Class<?>, ActivityController<? extends Activity>>();
	/** The app's activity last opened, and the one opened since the last report. */
	private Activity shown, opened;
	private int events;
	private final Map<String, Long> files = new TreeMap<String, Long>();
	private int broadcasts, dialogs, toasts, bound, shortcuts;

	void run(String[] argv) throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File appsDir = new File("launcher/sample/apps");
		String activity = "StreamAppMainActivity";
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<String> actions = new ArrayList<String>();
		List<String> installs = new ArrayList<String>();
		boolean installAll = false, again = false;
		boolean serverDown = false;
		for (int i = 0; i < argv.length; i++) {
			String a = argv[i];
			String v = i + 1 < argv.length ? argv[i + 1] : null;
			if ("--installed".equals(a)) {
				if (v != null && !v.startsWith("--")) {
					installs.add(v);
					i++;
				} else {
					installAll = true;
				}
				continue;
			}
			if ("--back".equals(a) || "--restart".equals(a)) {
				actions.add(a.substring(2));
				continue;
			}
			if ("--server".equals(a) && v != null) {
				if (actions.isEmpty() && "down".equals(v)) {
					serverDown = true;
				} else {
					actions.add("server " + v);
				}
				i++;
				continue;
			}
			if ("--again".equals(a)) {
				again = true;
				continue;
			}
			if ("--log".equals(a)) {
				org.robolectric.shadows.ShadowLog.stream = System.out;
				continue;
			}
			if (v == null) {
				throw new IllegalArgumentException("no value after " + a);
			}
			i++;
			if ("--apps".equals(a)) {
				appsDir = new File(v);
			} else if ("--activity".equals(a)) {
				activity = v;
			} else if ("--appid".equals(a)) {
				intent.putExtra("appid", v);
			} else if ("--data".equals(a)) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(v)).putExtras(intent);
			} else if ("--extra".equals(a)) {
				putExtra(intent, key(v), value(v));
			} else if ("--meta".equals(a)) {
				ApplicationInfo ai = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
				if (ai.metaData == null) {
					ai.metaData = new Bundle();
				}
				ai.metaData.putString(key(v), value(v));
			} else if ("--sp".equals(a)) {
				SharedPreferences.Editor e = SP.getOrCreateBundle("pdr").edit();
				if ("true".equals(value(v)) || "false".equals(value(v))) {
					e.putBoolean(key(v), Boolean.parseBoolean(value(v)));
				} else {
					e.putString(key(v), value(v));
				}
				e.commit();
			} else if ("--handoff".equals(a)) {
				File f = new File(Environment.getExternalStorageDirectory(), "Android/data/io.dcloud.streamapp/documents/.5eff3dce-a029-4174-95c7-c6be0ca600cb");
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), v.getBytes(StandardCharsets.UTF_8));
			} else if ("--clipboard".equals(a)) {
				((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, v));
			} else if ("--click".equals(a)) {
				actions.add(v);
			} else {
				throw new IllegalArgumentException("unknown argument " + a);
			}
		}

		StreamAppServer server = Host.startServer(appsDir);
		System.out.println("server: " + StringConst.STREAMAPP_KEY_BASESERVICEURL() + " serving " + appsDir.getPath());
		server.setRefusing(serverDown);
		Host.wireServices(app);
		if (installAll) {
			String[] ids = appsDir.list();
			for (int i = 0; ids != null && i < ids.length; i++) {
				installs.add(ids[i]);
			}
		}
		for (String id : installs) {
			String[] v = id.split("@");
			if (new File(appsDir, v[0] + "/www/manifest.json").isFile()) {
				System.out.println("installed: " + v[0] + " in " + shorten(Host.install(app, appsDir, v[0], v.length > 1 ? v[1] : null).getPath()));
			}
		}
		snapshot(false);
		shadowOf(app).clearStartedServices();
		broadcasts = shadowOf(app).getBroadcastIntents().size();

		String cls = "Subentry".equals(activity) ? "io.dcloud.appstream.StreamAppMainActivity" : "io.dcloud.appstream." + activity;
		intent.setClassName(app, "Subentry".equals(activity) ? app.getPackageName() + ".Subentry" : cls);
		System.out.println("start: " + describe(intent));
		Intent launch = new Intent(intent); // the activity may change its own intent
		@SuppressWarnings("unchecked")
		ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(cls), intent);
		setUp(controller);
		Host.idle(this::openStartedApp);
		report("after start", controller.get());
		reportOpened();
		for (String c : actions) {
			if (c.startsWith("server ")) {
				server.setRefusing(c.endsWith("down"));
			} else if ("back".equals(c)) {
				(shown != null ? shown : controller.get()).onBackPressed();
			} else if ("restart".equals(c)) {
				controller = Robolectric.buildActivity(controller.get().getClass(), new Intent(launch));
				setUp(controller);
				shown = null;
			} else {
				click(c);
			}
			Host.idle(this::openStartedApp);
			report("after " + c + (shown != null ? ", the app shows \"" + texts(shown.getWindow().getDecorView()) + "\"" : ""), shown != null ? shown : controller.get());
			reportOpened();
			if (shown != null && shown.isFinishing() && !shown.isDestroyed()) {
				// Android destroys the app's activity once it finished
				poolActivities.get(shown.getClass()).pause().stop().destroy();
				Host.idle();
				report("app destroyed", shown);
			}
		}
		if (again) {
			controller.pause().stop().restart().start().resume();
			Host.idle();
			report("after pause and resume", controller.get());
		}
		System.out.println("running apps: " + io.dcloud.multiprocess.AppActivityMgr.getInstance(app).getRunningAppId());
		System.out.println("== server received:");
		for (String r : server.reports()) {
			System.out.println("  " + r);
		}
		server.stop();
	}

	/** Starts the activity as Android would; an app activity it starts in onCreate opens at once. */
	private void setUp(ActivityController<? extends Activity> controller) {
		try {
			controller.create();
			openStartedApp();
			controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		} catch (RuntimeException e) {
			System.out.println("start threw: " + e);
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Run after each round of the main loop, as Android creates a started activity at once: opens the
	 * last web-app activity the program started (the app's page in the pool); one already open
	 * (they are singleTask) gets the start as a new intent.
	 */
	private void openStartedApp() {
		takeStarts();
		for (int k = appStarts.size() - 1; k >= 0; k--) {
			Intent start = appStarts.get(k);
			Class<?> cls;
			try {
				cls = Class.forName(start.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				continue;
			}
			if (io.dcloud.WebAppActivity.class.isAssignableFrom(cls)) {
				appStarts.clear();
				ActivityController<? extends Activity> c = poolActivities.get(cls);
				if (c != null && !c.get().isDestroyed()) {
					c.newIntent(start);
				} else {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> activityClass = (Class<? extends Activity>) cls;
					c = Robolectric.buildActivity(activityClass, start).setup();
					poolActivities.put(cls, c);
				}
				opened = shown = c.get();
				return;
			}
		}
	}

	/** Prints what the app opened since the last report shows. */
	private void reportOpened() {
		if (opened != null) {
			report("app opened: " + opened.getClass().getSimpleName() + " shows \"" + texts(opened.getWindow().getDecorView()) + "\"", opened);
			opened = null;
		}
	}

	private void takeStarts() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			System.out.println("activity started: " + describe(i));
			appStarts.add(i);
		}
	}

	private static String texts(View v) {
		if (v instanceof android.widget.TextView) {
			return ((android.widget.TextView) v).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			String t = texts(((android.view.ViewGroup) v).getChildAt(i));
			sb.append(sb.length() > 0 && t.length() > 0 ? " | " : "").append(t);
		}
		return sb.toString();
	}

	private static View findText(View v, String text) {
		if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
			return v;
		}
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			View found = findText(((android.view.ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void click(String which) {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			System.out.println("click " + which + ": no dialog is showing");
			return;
		}
		View b = null;
		if (d instanceof AlertDialog) {
			b = ((AlertDialog) d).getButton("ok".equals(which) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
			if (!"ok".equals(which) && (b == null || b.getVisibility() != View.VISIBLE)) {
				b = ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEUTRAL);
			}
		}
		if (b == null || b.getVisibility() != View.VISIBLE) {
			// a dialog with its own layout: its button of that word
			b = findText(d.getWindow().getDecorView(), "ok".equals(which) ? "确定" : "取消");
		}
		if (b == null) {
			// the runtime's default dialog: its first or second button
			b = d.findViewById("ok".equals(which) ? io.dcloud.PdrR.ID_DCLOUD_DIALOG_BTN1 : io.dcloud.PdrR.ID_DCLOUD_DIALOG_BTN2);
		}
		System.out.println("click " + which + (b == null ? ": no such button" : ": \"" + texts(b) + "\""));
		if (b != null) {
			b.performClick();
		}
	}

	private void report(String title, Activity host) {
		System.out.println("== " + title + ": " + host.getClass().getSimpleName() + (host.isFinishing() ? " finishing" : "")
				+ (shadowOf(host).isTaskMovedToBack() ? " moved to back" : ""));
		takeStarts();
		Intent i;
		// Robolectric lists a bound service among the started ones as well
		java.util.Set<String> services = new java.util.LinkedHashSet<String>();
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			services.add(describe(i));
		}
		for (String service : services) {
			System.out.println("service started: " + service);
		}
		List<ServiceConnection> conns = shadowOf(app).getBoundServiceConnections();
		for (; bound < conns.size(); bound++) {
			System.out.println("service bound by: " + conns.get(bound).getClass().getName());
		}
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int same = 0; broadcasts < sent.size(); broadcasts++) {
			String b = describe(sent.get(broadcasts));
			same = broadcasts > 0 && b.equals(describe(sent.get(broadcasts - 1))) ? same + 1 : 0;
			if (same == 0 || broadcasts + 1 == sent.size() || !b.equals(describe(sent.get(broadcasts + 1)))) {
				System.out.println("broadcast: " + b + (same > 0 ? " (" + (same + 1) + " times)" : ""));
			}
		}
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (; dialogs < shown.size(); dialogs++) {
			System.out.println("dialog: " + describe(shown.get(dialogs)));
		}
		List<android.content.pm.ShortcutInfo> pinned = app.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts();
		for (; shortcuts < pinned.size(); shortcuts++) {
			System.out.println("desktop shortcut: \"" + pinned.get(shortcuts).getShortLabel() + "\" -> " + describe(pinned.get(shortcuts).getIntent()));
		}
		List<String> core = io.dcloud.EntryProxy.getInstnace().getCoreHandler().events;
		for (; events < core.size(); events++) {
			System.out.println("runtime event: " + core.get(events));
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast (" + toasts + " so far), latest: " + ShadowToast.getTextOfLatestToast());
		}
		snapshot(true);
	}

	private static String describe(Dialog d) {
		StringBuilder sb = new StringBuilder(d.isShowing() ? "" : "(closed) ");
		if (d instanceof AlertDialog) {
			ShadowAlertDialog s = shadowOf((AlertDialog) d);
			sb.append("title \"").append(s.getTitle()).append("\" message \"").append(s.getMessage()).append("\"");
			int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
			sb.append(" buttons");
			for (int w : which) {
				Button b = ((AlertDialog) d).getButton(w);
				if (b != null && b.getVisibility() == View.VISIBLE) {
					sb.append(" [").append(b.getText()).append("]");
				}
			}
			sb.append(" shows \"").append(texts(d.getWindow().getDecorView())).append("\"");
		} else {
			sb.append(d.getClass().getSimpleName()).append(" \"").append(texts(d.getWindow().getDecorView())).append("\"");
		}
		return sb.toString();
	}

	static String describe(Intent i) {
		StringBuilder sb = new StringBuilder();
		sb.append(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
		if (i.getComponent() != null && i.getAction() != null) {
			sb.append(" action ").append(i.getAction());
		}
		if (i.getData() != null) {
			sb.append(" data ").append(i.getData());
		}
		Bundle b = i.getExtras();
		if (b != null && !b.isEmpty()) {
			sb.append(" extras {");
			String sep = "";
			for (String k : new TreeSet<String>(b.keySet())) {
				sb.append(sep).append(k).append('=').append(shorten(String.valueOf(b.get(k))));
				sep = ", ";
			}
			sb.append('}');
		}
		return sb.toString();
	}

	/** Prints files added or changed under the app's own folders and external storage since the last call. */
	private void snapshot(boolean print) {
		File[] roots = {app.getFilesDir().getParentFile(), Environment.getExternalStorageDirectory()};
		java.util.Set<String> gone = new TreeSet<String>(files.keySet());
		for (File root : roots) {
			walk(root, root, print, gone);
		}
		for (String g : gone) {
			files.remove(g);
			if (print) {
				System.out.println("file removed: " + g);
			}
		}
	}

	private void walk(File root, File f, boolean print, java.util.Set<String> gone) {
		File[] children = f.listFiles();
		if (children == null) {
			return;
		}
		for (File c : children) {
			if (c.isDirectory()) {
				walk(root, c, print, gone);
				continue;
			}
			String name = (root.equals(app.getFilesDir().getParentFile()) ? "data/" : "sdcard/") + c.getPath().substring(root.getPath().length() + 1);
			Long stamp = c.lastModified() * 31 + c.length();
			Long old = files.put(name, stamp);
			gone.remove(name);
			if (print && !stamp.equals(old)) {
				System.out.println("file " + (old == null ? "written: " : "changed: ") + name + " (" + c.length() + " bytes)");
			}
		}
	}

	/** The Robolectric run's temporary data folder is printed as "<data>". */
	private static String shorten(String s) {
		String data = RuntimeEnvironment.getApplication().getFilesDir().getParent();
		return s.replace(data, "<data>");
	}

	private static String key(String kv) {
		return kv.substring(0, kv.indexOf('='));
	}

	private static String value(String kv) {
		return kv.substring(kv.indexOf('=') + 1);
	}

	private static void putExtra(Intent intent, String k, String v) {
		if ("true".equals(v) || "false".equals(v)) {
			intent.putExtra(k, Boolean.parseBoolean(v));
		} else if (v.matches("-?\\d{1,9}")) {
			intent.putExtra(k, Integer.parseInt(v));
		} else {
			intent.putExtra(k, v);
		}
	}
}

/*
 * Drives the download service, the task managers and the update paths under Robolectric, against a
 * local HTTP server that serves app trees from a temporary folder. setUp clears the static pool in
 * AppActivityMgr, writes the apps "demo" and "plain", starts the server and records every
 * broadcast on the contract and update actions in a shared list. Each test starts work through the
 * bound binder or a manager, then polls with await, which idles the main looper so queued
 * broadcasts are delivered, until the expected broadcast, callback or file shows up. blockWorker
 * holds the download worker on an unanswered socket so that tasks can be queued, cancelled or
 * reordered before any of them runs. runAfterQueue then waits on a lowest-priority task to show
 * that the queue ahead of it has drained.
 */
package io.dcloud.streamdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.TextUtils;

import io.dcloud.appstream.DownloadStore;
import io.dcloud.common.DHInterface.ISmartUpdate;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.Md5Utils;
import io.dcloud.common.util.NetTool;
import io.dcloud.streamapp.launch.Host;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.stub.server.StreamAppServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download jobs through the service and the managers, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * Holds the served app trees and the scratch download targets; JUnit deletes it after each
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * Started in setUp over appsDir and stopped in tearDown, so each test gets its own server.
     */
    private StreamAppServer server;
    private File appsDir;
    /**
     * Receivers append and the helpers iterate; each iteration locks the list itself, because
     * Collections.synchronizedList does not make iteration atomic.
     */
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the sandbox keeps statics from test to test: no app runs in the pool of an earlier test
        java.lang.reflect.Field pool = io.dcloud.multiprocess.AppActivityMgr.class.getDeclaredField("sInstance");
        pool.setAccessible(true);
        pool.set(null, null);
        DeviceInfo.initPath(app);
        appsDir = tmp.newFolder("server");
        makeApp("demo", "1.0");
        makeApp("plain", "1.0");
        // An empty marker file inside the served tree of "plain"; failuresAreBroadcast creates the
        // same marker for "demo" and then expects the zip downloads of that app to fail.
        new File(appsDir, "plain/nozip").createNewFile();
        server = Host.startServer(appsDir);
        // The contract action is the package name followed by the contract suffix, so only this
        // app's contract broadcasts match; the update action is the one hasUpdateBroadcast looks
        // for.
        IntentFilter filter = new IntentFilter(app.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION);
        filter.addAction("BROAD_CAST_UPDATE_APP_ACTION");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void makeApp(String id, String version) throws Exception {
        write(id + "/www/manifest.json", "{\"id\":\"" + id + "\",\"name\":\"App " + id + "\",\"version\":{\"name\":\"" + version
                + "\"},\"launch_path\":\"index.html\"}");
        write(id + "/www/index.html", "<link href=\"css/app.css\"><a href=\"b.html\">b</a> v" + version);
        write(id + "/www/css/app.css", "body{}");
        write(id + "/www/b.html", "<img src=\"img/b.png\">");
        write(id + "/www/img/b.png", "b-image");
        write(id + "/www/img/idle.png", "idle-image");
    }

    /**
     * Creates any missing parent folders and overwrites an existing file.
     */
    private void write(String path, String text) throws Exception {
        File f = new File(appsDir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The installed copy of a file on the device side, under the app's www directory, as opposed
     * to the served copy under appsDir.
     */
    private static File www(String appid, String path) {
        return new File(AppidUtils.getWWWFilePathByAppid(appid), path);
    }

    /**
     * Creates the service and calls onBind directly. For an in-process binder, AIDL's asInterface
     * returns the stub itself, so the binder's calls run straight in the service with no
     * marshalling. The assertion checks that onBind hands out that same object.
     */
    private IDownloadService bindService() {
        Intent intent = new Intent(app, DownloadService.class);
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
        IDownloadService binder = IDownloadService.Stub.asInterface(service.onBind(intent));
        assertSame(service.onBind(intent), binder);
        return binder;
    }

    /**
     * Polls for up to 20 seconds. Each round idles the main looper, so that posted broadcasts and
     * callbacks are delivered, then sleeps 10 ms so the download threads can progress; the
     * deadline turns a hang into a "timed out" failure.
     */
    private void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The first downloadfinish broadcast of this type (and flag, when given), waiting for it. */
    private Intent awaitBroadcast(final int type, final String flag) throws Exception {
        final Intent[] found = new Intent[1];
        // Assigning inside the condition keeps the matching intent, so it can be returned once the
        // wait ends.
        await(() -> (found[0] = find(type, flag)) != null);
        return found[0];
    }

    /**
     * Returns the first recorded broadcast that matches. The missing-type default of -1 stops an
     * intent without a type from matching type 0, the type plainFileDownload waits for. A null
     * flag matches any flag.
     */
    private Intent find(int type, String flag) {
        synchronized (broadcasts) {
            for (Intent i : broadcasts) {
                if (i.getIntExtra("type", -1) == type && (flag == null || flag.equals(i.getStringExtra("flag")))) {
                    return i;
                }
            }
        }
        return null;
    }

    /** Blocks the download worker on a connection that answers nothing until the returned socket closes. */
    private Socket blockWorker(final List<String> finished) throws Exception {
        // Port 0 takes a free port on loopback. The timeout makes accept fail after 20 seconds
        // instead of hanging if the worker never connects.
        ServerSocket gate = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        gate.setSoTimeout(20000);
        DownloadManager.DownloadTask task = new DownloadManager.DownloadTask();
        task.url = "http://127.0.0.1:" + gate.getLocalPort() + "/gate";
        task.filePath = new File(tmp.getRoot(), "gate").getPath();
        task.callback = new DownloadCallback() {
            @Override
            public void onCallback(String url, String filePath, String label, int status, int code) {
                // Records "gate" whatever the status, so the order lists can show when the
                // blocking task ended.
                finished.add("gate");
            }
        };
        DownloadManager.getInstance().addTask(app, task);
        // Returns only once the worker has opened the connection, so when blockWorker returns the
        // worker is already busy with this task and later tasks stay queued.
        Socket s = gate.accept();
        // Closing the listening socket leaves the accepted one open; the caller closes that to
        // release the worker.
        gate.close();
        return s;
    }

    @Test
    public void streamsAnAppThroughTheService() throws Exception {
        // a fresh download drops the app's earlier update flag
        SP.setBundleData("pdr", "demo_smart_update_need_update", "{}");
        IDownloadService service = bindService();
        service.scheduleAppTask("demo", "default", "");
        // The checks below use find without waiting, so they rely on the json (type 2), main (type
        // 4), pages zip (type 6) and type 5 broadcasts all arriving before the idle zip's type 7.
        Intent idle = awaitBroadcast(7, "stream_idle_zip");
        assertEquals(1, idle.getIntExtra("status", 0));
        Intent json = find(2, "appstreamjson");
        assertEquals(1, json.getIntExtra("status", 0));
        assertEquals(AppStreamUtils.getJsonFilePath("demo"), json.getStringExtra("filepath"));
        Intent main = find(4, "appstream");
        assertEquals(1, main.getIntExtra("status", 0));
        assertEquals("demo", main.getStringExtra("appid"));
        assertEquals(1, find(6, "stream_page_zip").getIntExtra("status", 0));
        assertEquals(1, find(5, "appstream").getIntExtra("status", 0));
        // All six served files end up installed, including img/idle.png, which no page links.
        for (String f : new String[] {"index.html", "manifest.json", "css/app.css", "b.html", "img/b.png", "img/idle.png"}) {
            assertTrue(f, www("demo", f).exists());
        }
        assertEquals(AppStreamUtils.CONTRACT_STATUS_SUCCESS, AppStreamUtils.checkAppStatus("demo"));
        // Ties to the value set at the start: after the stream, the app's update flag reads as
        // empty.
        assertTrue(TextUtils.isEmpty(SP.getBundleData("pdr", "demo_smart_update_need_update")));

        // the current app's pages zip again (downloadPages): its pages come back
        www("demo", "b.html").delete();
        // The local pages zip is deleted as well, so a restored b.html can only come from a zip
        // fetched again.
        new File(AppStreamUtils.getPagesZipFilePath("demo")).delete();
        // Cleared so that awaitBroadcast cannot match the type-6 broadcast from the first run.
        broadcasts.clear();
        service.downloadPages("demo");
        assertEquals(1, awaitBroadcast(6, "stream_page_zip").getIntExtra("status", 0));
        assertTrue(www("demo", "b.html").exists());
    }

    @Test
    public void streamsAWap2App() throws Exception {
        // An app id starting with wap2app_ finishes with a type-8 "wap2app_index" broadcast
        // instead of the stream broadcasts seen for demo.
        makeApp("wap2app_news", "1.0");
        bindService().scheduleAppTask("wap2app_news", "default", "");
        Intent done = awaitBroadcast(8, "wap2app_index");
        assertEquals(1, done.getIntExtra("status", 0));
        assertTrue(www("wap2app_news", "img/idle.png").exists());
    }

    @Test
    public void installsAndCancelsAWholePackage() throws Exception {
        IDownloadService service = bindService();
        // The last argument comes back as the flag of the type-1 broadcast, which is how the waits
        // below tell the two package kinds apart.
        service.addWgtFileTask("demo", DataInterface.getWGTUrl(app, "demo", "default", ""), 0, "StreamAppUpdata");
        Intent done = awaitBroadcast(1, "StreamAppUpdata");
        assertEquals(1, done.getIntExtra("status", 0));
        // For a whole package, the filepath extra is the app's www directory.
        assertEquals(AppidUtils.getWWWFilePathByAppid("demo"), done.getStringExtra("filepath"));
        assertTrue(www("demo", "img/b.png").exists());
        assertTrue(AppStreamUtils.hasCompletedFile("demo"));

        // a package that is not served: failure
        service.addWgtFileTask("gone", DataInterface.getWGTUrl(app, "gone", "default", ""), 0, "StreamAppUpdata");
        // Exactly two broadcasts so far: the success above and this one, whose status 2 means
        // failure.
        await(() -> broadcasts.size() == 2);
        assertEquals(2, broadcasts.get(1).getIntExtra("status", 0));

        // cancelled while queued: never fetched
        List<String> finished = Collections.synchronizedList(new ArrayList<String>());
        // The worker is blocked first, so the scheduled package is still queued when it is
        // cancelled.
        Socket gate = blockWorker(finished);
        AppDownloadScheduler scheduler = new AppDownloadScheduler(app);
        String url = DataInterface.getWGTUrl(app, "plain", "default", "");
        scheduler.scheduleDownload("plain", url, 0, "StreamAppUpdata");
        // Cancels by the same url and the same 0 that were passed to scheduleDownload.
        scheduler.cancelDownload(url, 0);
        gate.close();
        await(() -> finished.contains("gate"));
        // Once the lowest-priority task has run, anything queued earlier has either run or been
        // dropped, so the two checks below are final.
        runAfterQueue(finished);
        assertFalse(new File(AppidUtils.getAppFilePathByAppid("plain"), "install.wgt").exists());
        assertEquals(2, broadcasts.size());

        // a preloaded package: the app is set to start silently
        service.addWgtFileTask("plain", url, 0, "StreamAppUpdataPreload");
        // A Preload flag marks the app's launch type as "silent" in the "pdr" bundle.
        assertEquals(1, awaitBroadcast(1, "StreamAppUpdataPreload").getIntExtra("status", 0));
        assertEquals("silent", SP.getBundleData("pdr", "plainLAUNCHTYPE"));
    }

    /** Waits until a task queued last (lowest priority) has run. */
    private void runAfterQueue(final List<String> finished) throws Exception {
        // Priority Integer.MAX_VALUE places this task behind anything queued with a smaller value,
        // since the queue runs smaller priorities first.
        DownloadManager.DownloadTask last = new DownloadManager.DownloadTask();
        // The query string keeps this url different from the plain index.html urls that other
        // tasks use.
        last.url = StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/demo/www/index.html?last";
        last.filePath = new File(tmp.getRoot(), "last").getPath();
        last.priority = Integer.MAX_VALUE;
        last.callback = new DownloadCallback() {
            @Override
            public void onCallback(String url, String filePath, String label, int status, int code) {
                finished.add("last");
            }
        };
        DownloadManager.getInstance().addTask(app, last);
        await(() -> finished.contains("last"));
    }

    @Test
    public void removeAppTaskDropsTheQueuedResources() throws Exception {
        File json = new File(AppStreamUtils.getJsonFilePath("plain"));
        json.getParentFile().mkdirs();
        // Puts the served appstream.json of "plain" in its local place before scheduling.
        try (InputStream in = new URL(AppStreamUtils.getJsonUrl("plain", "default", app, "")).openStream()) {
            Files.copy(in, json.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        List<String> finished = Collections.synchronizedList(new ArrayList<String>());
        // With the worker blocked, the resources queued by scheduleAppTask wait until
        // removeAppTask has dropped them.
        Socket gate = blockWorker(finished);
        IDownloadService service = bindService();
        service.scheduleAppTask("plain", "default", "");
        service.removeAppTask("plain");
        gate.close();
        runAfterQueue(finished);
        assertFalse(www("plain", "index.html").exists());
        assertNull(find(4, "appstream"));
    }

    @Test
    public void aPageAskedForJumpsTheQueue() throws Exception {
        AppStreamTaskManager manager = new AppStreamTaskManager(app);
        manager.setCurrentApp("plain", "default", "");
        // Type 4 marks the main part as done, yet b.html is still missing, so pages are not part
        // of that step.
        assertEquals(1, awaitBroadcast(4, "appstream").getIntExtra("status", 0));
        assertFalse(www("plain", "b.html").exists());

        final List<String> finished = Collections.synchronizedList(new ArrayList<String>());
        Socket gate = blockWorker(finished);
        DownloadManager.DownloadTask idle = new DownloadManager.DownloadTask();
        idle.url = StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/plain/www/img/idle.png";
        idle.filePath = www("plain", "img/idle.png").getPath();
        // Queued behind the gate with priority 100. The callback records whether b.html was
        // already on disk when this task finished, which shows the order of the two tasks.
        idle.priority = 100;
        idle.callback = new DownloadCallback() {
            @Override
            public void onCallback(String url, String filePath, String label, int status, int code) {
                finished.add(www("plain", "b.html").exists() ? "idle after b" : "idle before b");
            }
        };
        DownloadManager.getInstance().addTask(app, idle);
        String pageUrl = StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/plain/www/b.html";
        // Returns false here; it queues b.html, which must run before the idle image that was
        // queued first.
        assertFalse(manager.handlePageDownload(pageUrl));
        gate.close();
        // Type 3 reports the single page and carries its url.
        Intent page = awaitBroadcast(3, "appstream");
        assertEquals(pageUrl, page.getStringExtra("url"));
        assertEquals(1, page.getIntExtra("status", 0));
        await(() -> finished.size() == 2);
        assertEquals(Arrays.asList("gate", "idle after b"), finished);
    }

    @Test
    public void queueRunsTheSmallerPriorityFirst() throws Exception {
        final List<String> finished = Collections.synchronizedList(new ArrayList<String>());
        Socket gate = blockWorker(finished);
        List<DownloadManager.DownloadTask> tasks = new ArrayList<DownloadManager.DownloadTask>();
        String[] names = {"index.html", "b.html", "css/app.css", "img/b.png"};
        // img/b.png is moved to priority 0 while still queued, so the order becomes img/b.png (0),
        // css/app.css (1), b.html (100), index.html (200). That removes the tie at 100 that b.html
        // and img/b.png had when queued.
        int[] priorities = {200, 100, 1, 100};
        for (int i = 0; i < names.length; i++) {
            final String name = names[i];
            DownloadManager.DownloadTask t = new DownloadManager.DownloadTask();
            t.url = StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/demo/www/" + name;
            t.filePath = new File(tmp.getRoot(), "q/" + name).getPath();
            t.priority = priorities[i];
            t.callback = new DownloadCallback() {
                @Override
                public void onCallback(String url, String filePath, String label, int status, int code) {
                    finished.add(name);
                }
            };
            tasks.add(t);
        }
        DownloadManager.getInstance().addTasks(app, tasks);
        tasks.get(3).priority = 0;
        // The priority is changed on the queued task object and then handed to updateTasks before
        // the gate opens.
        DownloadManager.getInstance().updateTasks(Collections.singletonList(tasks.get(3)));
        gate.close();
        await(() -> finished.size() == 5);
        assertEquals(Arrays.asList("gate", "img/b.png", "css/app.css", "b.html", "index.html"), finished);
    }

    @Test
    public void failuresAreBroadcast() throws Exception {
        // an app the server does not have: appstream.json fails with the 404 code; the failure is reported
        IDownloadService service = bindService();
        service.scheduleAppTask("nothing", "default", "");
        Intent json = awaitBroadcast(2, "appstreamjson");
        assertEquals(2, json.getIntExtra("status", 0));
        // The failed json broadcast reports code 5.
        assertEquals(5, json.getIntExtra("code", 0));
        // The server logs the report query: appid, then t and s from the two ints, then the extra
        // string appended as given.
        service.commitPointData0("nothing", 2, 1, "&pn=x");
        await(() -> server.reports().contains("collect/point?appid=nothing&t=2&s=1&pn=x"));

        // zips listed but gone from the server: the page falls back to its files, the pages zip fails
        File cached = new File(AppStreamUtils.getJsonFilePath("demo"));
        cached.getParentFile().mkdirs();
        try (InputStream in = new URL(AppStreamUtils.getJsonUrl("demo", "default", app, "")).openStream()) {
            Files.copy(in, cached.toPath());
        }
        // Created after the json was cached, so the local json still lists the zips while the
        // server no longer has them.
        new File(appsDir, "demo/nozip").createNewFile();
        broadcasts.clear();
        bindService().scheduleAppTask("demo", "default", "");
        // Waits for a type-4 broadcast that failed (status 2), not just any type-4 broadcast.
        await(() -> {
            synchronized (broadcasts) {
                for (Intent i : broadcasts) {
                    if (i.getIntExtra("type", -1) == 4 && i.getIntExtra("status", 0) == 2) {
                        return true;
                    }
                }
            }
            return false;
        });
        assertTrue(www("demo", "index.html").exists());
        assertNull(find(6, "stream_page_zip"));
        // No completed marker is written when a part failed.
        assertFalse(AppStreamUtils.hasCompletedFile("demo"));
    }

    @Test
    public void anIdleZipThatDoesNotUnzipFails() throws Exception {
        File json = new File(AppStreamUtils.getJsonFilePath("demo"));
        json.getParentFile().mkdirs();
        String served = new String(NetTool.httpGet(AppStreamUtils.getJsonUrl("demo", "default", app, "")), StandardCharsets.UTF_8);
        // Points the idle zip entry at an HTML page, so what gets downloaded for it is not a zip.
        Files.write(json.toPath(), served.replace("idle.zip", "www/b.html").getBytes(StandardCharsets.UTF_8));
        bindService().scheduleAppTask("demo", "default", "");
        assertEquals(2, awaitBroadcast(7, "stream_idle_zip").getIntExtra("status", 0));
    }

    @Test
    public void appStatusIsReadFromTheAppsOwnJson() throws Exception {
        File json = new File(AppStreamUtils.getJsonFilePath("demo"));
        json.getParentFile().mkdirs();
        // The smallest json used here: rooturl and an index page; the two writes below either
        // close it directly or add a page.
        String start = "{\"rooturl\":\"" + StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/demo/www/\",\"index\":{\"href\":\"index.html\"}";
        Files.write(json.toPath(), (start + "}").getBytes());
        // Reads a valid app first, so the next check shows that no earlier result carries over.
        AppStreamUtils.checkAppStatus("demo");
        // an app with no appstream.json fails, whatever app was read before
        assertEquals(AppStreamUtils.CONTRACT_STATUS_FAIL, AppStreamUtils.checkAppStatus("nothing"));
        // a page without href: the json is not valid
        Files.write(json.toPath(), (start + ",\"pages\":{\"b\":{}}}").getBytes());
        assertNull(AppStreamUtils.parseAppJson(json.getPath(), "demo"));
    }

    @Test
    public void plainFileDownload() throws Exception {
        SimpleFileTaskManager files = new SimpleFileTaskManager(app);
        File target = new File(tmp.getRoot(), "dl/b.png");
        // The last argument is the label, which comes back as the broadcast flag of the type-0
        // broadcast.
        files.download(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/demo/www/img/b.png", 100, target.getPath(), "icon");
        Intent done = awaitBroadcast(0, "icon");
        assertEquals(1, done.getIntExtra("status", 0));
        assertEquals("b-image", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

        files.download(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/demo/www/none.png", 100,
                new File(tmp.getRoot(), "dl/none.png").getPath(), "missing");
        // A missing file reports the not-found status, not the general failure.
        assertEquals(AppStreamUtils.CONTRACT_STATUS_NOT_FOUND, awaitBroadcast(0, "missing").getIntExtra("status", 0));
    }

    @Test
    public void resumesAfterARestart() throws Exception {
        byte[] full = Files.readAllBytes(new File(appsDir, "demo/www/b.html").toPath());
        // The server honours the Range from byte 5, so the five placeholder bytes are kept. b.html
        // is "<img src=\"img/b.png\">", which gives "XXXXXsrc=\"img/b.png\">".
        resume("apps/demo/www/b.html", "XXXXX" + new String(full, 5, full.length - 5, StandardCharsets.UTF_8));
        // a server that ignores the Range header sends the whole file: it is written from its start
        String check = "check/update?appid=demo&version=1.0";
        resume(check, new String(NetTool.httpGet(StringConst.STREAMAPP_KEY_BASESERVICEURL() + check), StandardCharsets.UTF_8));
    }

    /** Downloads path (from the server) after an earlier run wrote 5 bytes into the temp file and logged them. */
    private void resume(String path, String expected) throws Exception {
        // Turns each non-word character into "_", so "apps/demo/www/b.html" becomes
        // "apps_demo_www_b_html".
        File target = new File(tmp.getRoot(), "resume/" + path.replaceAll("\\W", "_"));
        target.getParentFile().mkdirs();
        // The partial file sits next to the target with the suffix ".download" and holds the five
        // bytes from the earlier run.
        Files.write(new File(target.getPath() + ".download").toPath(), "XXXXX".getBytes());
        DownloadStore.LogDatabase db = DownloadStore.LogDatabase.getInstance(app);
        db.open();
        DownloadStore.DownloadLog log = new DownloadStore.DownloadLog();
        log.setPath(target.getPath() + ".download");
        // The logged size matches the five bytes in the temp file, and the total is the expected
        // length, so the task resumes from byte 5.
        log.setDownloadedSize(5);
        log.setTotalSize(expected.length());
        db.insert(log);
        db.close();

        final int[] result = new int[2];
        new FileDownloadTask(app, StringConst.STREAMAPP_KEY_BASESERVICEURL() + path, target.getPath(), 1,
                null, false, new DownloadCallback() {
                    @Override
                    public void onCallback(String url, String filePath, String label, int status, int code) {
                        result[0] = status;
                        result[1] = code;
                    }
                }, null, false).run();
        assertEquals(1, result[0]);
        assertEquals(expected, new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        db.open();
        // After a complete download, the log row for the temp file is removed.
        assertNull(db.query(target.getPath() + ".download"));
        db.close();
    }

    @Test
    public void appliesUpdates() throws Exception {
        // installed 1.0 with a stale file; the server has 2.0
        bindService().addWgtFileTask("demo", DataInterface.getWGTUrl(app, "demo", "default", ""), 0, "StreamAppUpdata");
        awaitBroadcast(1, "StreamAppUpdata");
        // An extra file in the installed www that the 2.0 package does not have.
        Files.write(www("demo", "stale.txt").toPath(), "x".getBytes());
        // The served app becomes 2.0; the installed one is still 1.0.
        makeApp("demo", "2.0");
        String url = StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/demo/app.wgt";
        new AppUpdateTask(app, "demo", url, 0).startDownload();
        // Waits for the update action broadcast whose AppId extra is "demo".
        await(this::hasUpdateBroadcast);
        assertTrue(new String(Files.readAllBytes(www("demo", "index.html").toPath())).endsWith("v2.0"));
        // A whole-package update replaces www, so files that are not in the package are gone.
        assertFalse(www("demo", "stale.txt").exists());

        // an incremental package: its www/ is copied in, the files its update.xml lists are removed,
        // none outside www/
        Files.write(www("demo", "stale.txt").toPath(), "x".getBytes());
        // Sits in the app directory beside www, not inside it.
        File outside = new File(AppidUtils.getAppFilePathByAppid("demo"), "keep.txt");
        Files.write(outside.toPath(), "x".getBytes());
        File wgtu = new File(AppidUtils.getAppFilePathByAppid("demo"), "update.wgtu");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(wgtu.toPath()))) {
            zip.putNextEntry(new ZipEntry(BaseInfo.WGTU_UPDATE_XML));
            // stale.txt is relative to www and is removed; ../keep.txt points outside www and must
            // be left alone.
            zip.write(("<update appid=\"demo\"><remove><item path=\"stale.txt\"/><item path=\"../keep.txt\"/></remove></update>")
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("www/c.html"));
            zip.write("c".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(AppStreamUpdateManager.needImplementUpdate("demo"));
        AppStreamUpdateManager.implementUpdate("demo");
        assertTrue(www("demo", "c.html").exists());
        assertTrue(www("demo", "index.html").exists());
        assertFalse(www("demo", "stale.txt").exists());
        assertTrue(outside.exists());
        // Applying consumes the .wgtu, so no update is pending afterwards.
        assertFalse(AppStreamUpdateManager.needImplementUpdate("demo"));

        // a whole package that does not unzip: the installed files stay
        Files.write(new File(AppidUtils.getAppFilePathByAppid("demo"), "update.wgt").toPath(), "not a zip".getBytes());
        // A broken update.wgt leaves the files from the earlier update in place.
        AppStreamUpdateManager.implementUpdate("demo");
        assertTrue(www("demo", "c.html").exists());
    }

    @Test
    public void smartUpdateCheckFetchesThePackage() throws Exception {
        makeApp("demo", "1.1");
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] answer = new String[1];
        // Asks with the installed version 1.0 while the server has 1.1; the callback keeps the raw
        // response.
        AppStreamUpdateManager.requestCheckUpdate(activity, "demo", "1.0", "default",
                (response, params) -> answer[0] = response, "", null);
        await(() -> answer[0] != null);
        final ISmartUpdate.SmartUpdateCallbackParams check = new ISmartUpdate.SmartUpdateCallbackParams(answer[0]);
        assertTrue(check.needUpdate);
        final boolean[] fetched = new boolean[1];
        // Fetches the check's url into update.wgt in the app directory, where needImplementUpdate
        // looks; the last callback marks the fetch as done.
        AppStreamUpdateManager.downloadUpdateFile(activity, "demo", new String[] {check.url},
                new String[] {AppidUtils.getAppFilePathByAppid("demo") + "/update.wgt"}, check.oldVersion,
                check.updateVersion, check.type, () -> fetched[0] = true);
        await(() -> fetched[0]);
        assertTrue(AppStreamUpdateManager.needImplementUpdate("demo"));
        AppStreamUpdateManager.implementUpdate("demo");
        assertTrue(new String(Files.readAllBytes(www("demo", "index.html").toPath())).endsWith("v1.1"));
    }

    @Test
    public void updatesTheWap2AppTemplate() throws Exception {
        write("wap2app__template/__template.json", "{\"version\":\"2.0\"}");
        write("wap2app__template/t.js", "t");
        // Reset so that the wait below can only succeed once the new template is installed.
        BaseInfo.sWap2AppTemplateVersion = null;
        new TemplateDownloadTask(app, StringConst.STREAMAPP_KEY_BASESERVICEURL() + "w2a/template.zip").startDownload();
        await(() -> "2.0".equals(BaseInfo.sWap2AppTemplateVersion));
        assertTrue(new File(BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/t.js").exists());
        assertEquals("2.0", AppStreamUtils.getBaseTemplate());

        // a template package that does not unzip: the installed template stays
        await(() -> !new File(BaseInfo.sBaseWap2AppTemplatePath + "wap2app_temp").exists());
        String bad = StringConst.STREAMAPP_KEY_BASESERVICEURL() + "w2a/bad.zip";
        // A non-zip is written under the name the task uses for this url's cached package, md5 of
        // the url plus "_wap2app__template.zip".
        Files.write(new File(BaseInfo.sBaseWap2AppTemplatePath + Md5Utils.md5(bad) + "_wap2app__template.zip").toPath(), "not a zip".getBytes());
        new TemplateDownloadTask(app, bad).startDownload();
        // Checked right after startDownload returns, without waiting.
        assertTrue(new File(BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/t.js").exists());
    }

    private boolean hasUpdateBroadcast() {
        synchronized (broadcasts) {
            for (Intent i : broadcasts) {
                // Matches the action as well as the AppId extra, since contract broadcasts share
                // the same list.
                if ("BROAD_CAST_UPDATE_APP_ACTION".equals(i.getAction()) && "demo".equals(i.getStringExtra("AppId"))) {
                    return true;
                }
            }
        }
        return false;
    }
}

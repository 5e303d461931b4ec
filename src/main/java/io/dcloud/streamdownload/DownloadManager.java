/*
 * Keeps one process-wide download queue, created lazily by getInstance. Every entry point turns
 * its task into a FileDownloadTask (a StreamJsonDownloadTask for type "appstreamjson") and queues
 * it under the lock, then calls schedule. schedule moves entries into the running map and onto a
 * one-thread daemon executor while a worker slot is free. queued maps each url to its entry, so a
 * url waits at most once. The worker calls removeTask or onTaskFinished when it ends, which frees
 * the slot and starts the next task.
 */
package io.dcloud.streamdownload;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The download queue of the process: one task per url, the smaller priority number first (first
 * come first within a priority), run on a worker thread. A finished task starts the next one.
 */
public class DownloadManager {

    /** A whole-file download (AppDownloadScheduler): label = type. */
    public static class Task {
        public String url;
        public String savePath;
        public String type;
        public int priority;
        public DownloadCallback callback;
    }

    /** A stream download: path = filePath or dir, label = type or filename, priority or level. */
    public static class DownloadTask {
        public String url;
        public String filePath;
        public String type;
        public String appId;
        public String dir;
        public String filename;
        public int priority;
        public int level;
        public boolean pointEnabled;
        public DownloadCallback callback;
    }

    /**
     * This value is both the executor size and the limit in schedule, so at most one download runs
     * at a time.
     */
    private static final int WORKERS = 1;
    private static DownloadManager instance;

    private final PriorityQueue<Entry> queue = new PriorityQueue<Entry>();
    private final Map<String, Entry> queued = new HashMap<String, Entry>();
    private final Map<String, FileDownloadTask> running = new HashMap<String, FileDownloadTask>();
    /**
     * Daemon threads mean queued downloads never keep the process alive.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(WORKERS, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "streamdownload");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Holds the most recent Context from an addTask call. updateTasks can only add new urls after
     * one has arrived.
     */
    private Context context;
    /**
     * Rises with each new entry and breaks priority ties, so equal priorities run first come,
     * first served.
     */
    private long sequence;

    private static class Entry implements Comparable<Entry> {
        final FileDownloadTask task;
        final long seq;

        Entry(FileDownloadTask task, long seq) {
            this.task = task;
            this.seq = seq;
        }

        @Override
        public int compareTo(Entry o) {
            // The smaller priority runs first, then the lower sequence. For example, priorities 3,
            // 1, 1 with seq 0, 1, 2 run in the order seq 1, 2, 0.
            int p = Integer.compare(task.getPriority(), o.task.getPriority());
            return p != 0 ? p : Long.compare(seq, o.seq);
        }
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void addTask(Context context, Task task) {
        this.context = context;
        addTask(new FileDownloadTask(context, task.url, task.savePath, task.priority, task.type, false,
                task.callback, null, false));
    }

    public void addTask(Context context, DownloadTask task) {
        this.context = context;
        addTask(toWorker(context, task));
    }

    public void addTasks(Context context, List<DownloadTask> tasks) {
        this.context = context;
        synchronized (this) {
            for (DownloadTask task : tasks) {
                // The whole batch is queued under one lock before schedule runs, so the best
                // priority of the batch starts first rather than whichever task came first.
                enqueue(toWorker(context, task));
            }
        }
        schedule();
    }

    /** Queued again (e.g. while the launch page loads); a running task of that url stays. */
    public void addTask(FileDownloadTask task) {
        synchronized (this) {
            enqueue(task);
        }
        schedule();
    }

    /** New priorities for queued urls; the tasks not queued yet are added. */
    public void updateTasks(List<DownloadTask> tasks) {
        synchronized (this) {
            for (DownloadTask task : tasks) {
                // The entry leaves both the map and the heap before its priority changes, because
                // PriorityQueue does not reorder an element whose key changes in place. It then
                // comes back with a fresh sequence number and may now have a larger priority
                // number.
                Entry e = queued.remove(task.url);
                if (e != null) {
                    queue.remove(e);
                    e.task.setPriority(priorityOf(task));
                    enqueue(e.task);
                } else if (context != null) {
                    enqueue(toWorker(context, task));
                }
            }
        }
        schedule();
    }

    public void removeTasks(List<DownloadTask> tasks) {
        for (DownloadTask task : tasks) {
            removeTask(task);
        }
    }

    public void removeTask(DownloadTask task) {
        // Only a waiting task is cancelled; a task already running keeps going.
        cancel(task.url);
    }

    public void cancelTask(Task task) {
        cancel(task.url);
    }

    /** The worker is done with it (or gives it back): it leaves the queue and the running set. */
    public void removeTask(FileDownloadTask task) {
        synchronized (this) {
            // The task is removed from the running map by value, whatever url key it is stored
            // under.
            running.values().remove(task);
            Entry e = queued.get(task.getUrl());
            // The queue entry is dropped only if it holds this very task, so a newer task queued
            // for the same url is kept.
            if (e != null && e.task == task) {
                queued.remove(task.getUrl());
                queue.remove(e);
            }
        }
        schedule();
    }

    public void onTaskFinished() {
        schedule();
    }

    private synchronized void cancel(String url) {
        Entry e = queued.remove(url);
        if (e != null) {
            queue.remove(e);
        }
    }

    private static int priorityOf(DownloadTask task) {
        // A nonzero level overrides priority. For example, level 0 with priority 5 gives 5, and
        // level 2 with priority 5 gives 2.
        return task.level != 0 ? task.level : task.priority;
    }

    private static FileDownloadTask toWorker(Context context, DownloadTask task) {
        String path = task.filePath != null ? task.filePath : task.dir;
        String label = task.type != null ? task.type : task.filename;
        // Only the "appstreamjson" type gets the StreamJsonDownloadTask worker; every other type
        // gets a plain FileDownloadTask.
        if ("appstreamjson".equals(task.type)) {
            return new StreamJsonDownloadTask(context, task.url, path, priorityOf(task), label, false, task.callback,
                    task.appId, task.pointEnabled);
        }
        return new FileDownloadTask(context, task.url, path, priorityOf(task), label, false, task.callback,
                task.appId, task.pointEnabled);
    }

    /** A url already queued keeps its task and takes the smaller priority. */
    private void enqueue(FileDownloadTask task) {
        Entry e = queued.get(task.getUrl());
        if (e != null) {
            // A queued url's priority can only fall. Re-adding it with a larger number leaves the
            // entry as it is, and the new task object, callback included, is dropped.
            if (task.getPriority() < e.task.getPriority()) {
                // Removing and re-adding lets the heap place the entry by its new, smaller
                // priority.
                queue.remove(e);
                e.task.setPriority(task.getPriority());
                queue.add(e);
            }
            return;
        }
        e = new Entry(task, sequence++);
        queued.put(task.getUrl(), e);
        queue.add(e);
    }

    private synchronized void schedule() {
        // Each polled entry moves from queued to running before the executor gets it. An enqueue
        // of the same url in the meantime therefore creates a new waiting entry instead of
        // touching the running one.
        while (running.size() < WORKERS && !queue.isEmpty()) {
            Entry e = queue.poll();
            queued.remove(e.task.getUrl());
            running.put(e.task.getUrl(), e.task);
            workers.execute(e.task);
        }
    }
}

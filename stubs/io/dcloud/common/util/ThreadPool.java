// Stand-in for the outside framework's ThreadPool: background tasks on pooled daemon threads.
package io.dcloud.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Hands each task to one shared cached pool whose threads are daemons.
 */
public class ThreadPool {
	private static final ThreadPool sSelf = new ThreadPool();
	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ThreadPool");
			t.setDaemon(true);
			return t;
		}
	});

	public static ThreadPool self() {
		return sSelf;
	}

	public void addThreadTask(Runnable task) {
		executor.execute(task);
	}
}

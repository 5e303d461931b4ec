// Stand-in for the outside framework's MessageHandler: runs messages on the main thread.
package io.dcloud.common.adapter.util;

import android.os.Handler;
import android.os.Looper;

public class MessageHandler {
	public interface IMessages {
		void execute(Object obj);
	}

	private static Handler sHandler;

	/** Posts msg.execute(obj) to the main looper. */
	public static void sendMessage(final IMessages msg, final Object obj) {
		synchronized (MessageHandler.class) {
			if (sHandler == null) {
				sHandler = new Handler(Looper.getMainLooper());
			}
		}
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				msg.execute(obj);
			}
		});
	}
}

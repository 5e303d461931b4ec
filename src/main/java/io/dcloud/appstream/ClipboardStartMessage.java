/*
 * Runs the clipboard start queued by ClipboardClickListener: it records the appid under
 * StreamAppManager.streamAppCommandKey, then starts that app through the listener's activity.
 */
package io.dcloud.appstream;

import io.dcloud.common.adapter.util.MessageHandler;

class ClipboardStartMessage
    implements MessageHandler.IMessages
{

    final ClipboardClickListener clickListener;

    ClipboardStartMessage(ClipboardClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    @Override
    public void execute(Object obj)
    {
        StreamAppManager.recordSpecialApp(StreamAppManager.streamAppCommandKey, clickListener.appId);
        clickListener.activity.startApplicationUnStoreup(clickListener.appId);
    }
}

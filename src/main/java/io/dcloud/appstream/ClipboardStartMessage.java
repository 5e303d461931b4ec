package io.dcloud.appstream;

import io.dcloud.common.adapter.util.MessageHandler;

/**
 * Deferred start for a clipboard command.
 */
class ClipboardStartMessage
    implements MessageHandler.IMessages
{

    final ClipboardClickListener clickListener;

    ClipboardStartMessage(ClipboardClickListener clipboardclicklistener)
    {
        clickListener = clipboardclicklistener;
    }

    @Override
    public void execute(Object obj)
    {
        // Records the command's appid under streamAppCommandKey before starting that app.
        StreamAppManager.recordSpecialApp(StreamAppManager.streamAppCommandKey, clickListener.path);
        clickListener.activity.startApplicationUnStoreup(clickListener.path);
    }
}

/*
 * Posted by KeyListener after the back key closes the failure dialog; sends window-manager event
 * 20 with the view, as ClickCallback does.
 */
package io.dcloud.stream.download;

import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.adapter.util.MessageHandler;

class KeyCallback implements MessageHandler.IMessages {
    final KeyListener keyListener;

    KeyCallback(KeyListener kl) {
        keyListener = kl;
    }

    @Override
    public void execute(Object obj) {
        WebAppView webAppView = keyListener.receiver.webAppView;
        webAppView.mgr.processEvent(IMgr.MgrType.WindowMgr, 20, webAppView);
    }
}

/*
 * Runs on the message loop once the failure dialog's exit button is pressed. It asks the view's
 * manager to process window-manager event 20 for that view.
 */
package io.dcloud.stream.download;

import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.adapter.util.MessageHandler;

class ClickCallback implements MessageHandler.IMessages {
    final ClickListener clickListener;

    ClickCallback(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void execute(Object obj) {
        WebAppView webAppView = clickListener.receiver.webAppView;
        webAppView.mgr.processEvent(IMgr.MgrType.WindowMgr, 20, webAppView);
    }
}

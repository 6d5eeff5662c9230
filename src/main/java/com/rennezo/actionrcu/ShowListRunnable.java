/*
 * Posted to the UI thread when a connect attempt fails. It hides every screen and shows the host
 * list in place of the previous view.
 */
package com.rennezo.actionrcu;

import com.rennezo.actionrcu.screens.ScreenManager;
import com.rennezo.actionrcu.screens.ScreenState;

class ShowListRunnable implements Runnable {
    final MainController controller;
    ShowListRunnable(MainController controller) {
        this.controller = controller;
    }
    @Override
    public void run() {
        ScreenManager.getInstance().hideAll();
        ScreenManager.showScreen(ScreenState.PCLIST);
    }
}

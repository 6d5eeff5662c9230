/*
 * Posted to the UI thread after a lost connection. It hides all screens and shows the host list so
 * the user can pick a host again.
 */
package com.rennezo.actionrcu;

import com.rennezo.actionrcu.screens.ScreenManager;
import com.rennezo.actionrcu.screens.ScreenState;

class ShowListOnFailRunnable implements Runnable {
    final MainController controller;
    ShowListOnFailRunnable(MainController controller) {
        this.controller = controller;
    }
    @Override
    public void run() {
        ScreenManager.getInstance().hideAll();
        ScreenManager.showScreen(ScreenState.PCLIST);
    }
}

/*
 * Posted to the UI thread once a TCP connection succeeds. It hides every other screen and shows
 * the main screen for the connected host.
 */
package com.rennezo.actionrcu;

import com.rennezo.actionrcu.screens.ScreenManager;
import com.rennezo.actionrcu.screens.ScreenState;

class ShowMainRunnable implements Runnable {
    final MainController controller;
    ShowMainRunnable(MainController controller) {
        this.controller = controller;
    }
    @Override
    public void run() {
        ScreenManager.getInstance().hideAll();
        ScreenManager.showScreen(ScreenState.MAIN);
    }
}

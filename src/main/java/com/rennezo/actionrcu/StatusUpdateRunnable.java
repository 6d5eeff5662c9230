/*
 * Applies a status report on the UI thread. When the status says disabled, the not-active screen
 * replaces everything; otherwise the main screen is brought up if it is hidden. The main screen
 * receives the status in both cases. The object is the client's shared one, so its fields may
 * already reflect a newer packet.
 */
package com.rennezo.actionrcu;

import com.rennezo.actionrcu.screens.MainScreen;
import com.rennezo.actionrcu.screens.ScreenManager;
import com.rennezo.actionrcu.screens.ScreenState;

class StatusUpdateRunnable implements Runnable {
    final MainController controller;
    private final RecordingStatus status;
    StatusUpdateRunnable(MainController controller, RecordingStatus status) {
        this.controller = controller;
        this.status = status;
    }
    @Override
    public void run() {
        if (status.enabled == false) {
            ScreenManager.getInstance().hideAll();
            ScreenManager.showScreen(ScreenState.NOTACTIVE);
        } else {
            if (!ScreenManager.isScreenVisible(ScreenState.MAIN)) {
                ScreenManager.getInstance().hideAll();
                ScreenManager.showScreen(ScreenState.MAIN);
            }

        }
        MainScreen mainScreen = (MainScreen) ScreenManager.getScreen(ScreenState.MAIN);
        mainScreen.showStatus(status);
    }
}

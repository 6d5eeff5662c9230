/*
 * A timer task that fires on the timer's thread and posts PostScanRunnable to the activity's UI
 * thread, where automatic host selection runs.
 */
package com.rennezo.actionrcu;

import java.util.TimerTask;

class DelayedScanTask extends TimerTask {
    final MainController controller;
    DelayedScanTask(MainController controller) {
        this.controller = controller;
    }
    @Override
    public void run() {
        controller.activity.runOnUiThread(new PostScanRunnable(this));
    }
}

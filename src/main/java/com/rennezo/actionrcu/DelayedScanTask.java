package com.rennezo.actionrcu;

import java.util.TimerTask;

class DelayedScanTask extends TimerTask {
    final MainController controller;
    DelayedScanTask(MainController cnt) {
        controller = cnt;
    }
    @Override
    public void run() {
        controller.activity.runOnUiThread(new PostScanRunnable(this));
    }
}

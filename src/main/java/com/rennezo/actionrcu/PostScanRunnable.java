/*
 * Runs on the UI thread and starts automatic host selection for the task's controller.
 */
package com.rennezo.actionrcu;

class PostScanRunnable implements Runnable {
    final DelayedScanTask task;
    PostScanRunnable(DelayedScanTask task) {
        this.task = task;
    }
    @Override
    public void run() {
        task.controller.autoSelectDevice();
    }
}

/*
 * Runs on the Timer thread after the refresh delay and only posts a redraw of the list screen to
 * the UI thread.
 */
package com.rennezo.actionrcu.screens;

import java.util.TimerTask;

class RefreshTimerTask extends TimerTask {

	final PcListScreen pcScreen;
	
	RefreshTimerTask(PcListScreen pcScreen) {
		super();
		this.pcScreen = pcScreen;
	}

	public void run() {
		pcScreen.activity.runOnUiThread(new ShowAfterRefreshRunnable(this));
	}
	
}

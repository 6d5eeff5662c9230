/*
 * UI-thread step of a refresh: redraws the list screen held by the given timer task.
 */
package com.rennezo.actionrcu.screens;

class ShowAfterRefreshRunnable implements Runnable{

	final RefreshTimerTask timerTask;
	
	ShowAfterRefreshRunnable(RefreshTimerTask timerTask){
		this.timerTask = timerTask;
	}

	public void run() {
		timerTask.pcScreen.onShow();
	}
	
}

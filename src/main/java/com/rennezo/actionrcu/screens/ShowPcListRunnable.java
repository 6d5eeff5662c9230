/*
 * Calls onShow on the list screen once showOnUiThread posts it to the UI thread.
 */
package com.rennezo.actionrcu.screens;

class ShowPcListRunnable implements Runnable{

	final PcListScreen pcScreen; 
	
	ShowPcListRunnable(PcListScreen pcScreen){
		this.pcScreen = pcScreen;
	}
	
	public void run() {
		pcScreen.onShow();
	}

}

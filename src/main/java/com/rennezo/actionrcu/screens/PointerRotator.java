/*
 * Sets the main screen's pointer rotation to angle; angle is volatile so that writes from other
 * threads are seen.
 */
package com.rennezo.actionrcu.screens;

class PointerRotator implements Runnable
{
	final MainScreen screen;
	public volatile float angle = 0;

	PointerRotator(MainScreen screen)
	{
		this.screen = screen;
	}

	@Override
	public void run()
	{
		screen.pointerImage.setRotation(angle);
	}
}

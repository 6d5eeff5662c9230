/*
 * Runnable that finishes the activity held by the given exit dialog.
 */
package com.rennezo.actionrcu;

class FinishActivityTask implements Runnable
{
	final ExitDialog dialog;

	FinishActivityTask(ExitDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void run()
	{
		dialog.activity.finish();
	}
}

/*
 * Builds and shows, right in the constructor, a confirmation dialog from the dialog_exit_app
 * layout whose two text views act as buttons. Either button dismisses the dialog, and the OK one
 * also starts a thread running FinishActivityTask, which finishes the activity passed in.
 */
package com.rennezo.actionrcu;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ExitDialog implements View.OnClickListener 
{
	AlertDialog dialog = null;
	MainController owner = null;
	TextView okButton = null;
	TextView cancelButton = null;
	Activity activity = null;

	public ExitDialog(Activity activity)
	{
		this.activity = activity;
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity);
		LayoutInflater inflater = this.activity.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_exit_app, null);
		okButton = (TextView) dialogView.findViewById(R.id.textView_dialog_exit_app_ok);
		cancelButton = (TextView) dialogView.findViewById(R.id.textView_dialog_exit_app_cancel);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		dialog = dialogBuilder.create();
		dialog.setView(dialogView, 0, 0, 0, 0);
		dialog.show();
	}

	@Override
	public void onClick(View button)
	{
		// Buttons are told apart by view id, so the two layout ids must differ.
		if (button.getId() == okButton.getId()) 
		{
			(new Thread(new FinishActivityTask(this))).start();
		}
		dialog.dismiss();
	}
}

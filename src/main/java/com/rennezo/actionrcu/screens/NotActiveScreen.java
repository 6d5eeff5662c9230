/*
 * Puts the not-active layout into the shared container at full size, hidden at first. After that,
 * onShow and onHide only switch it between VISIBLE and GONE.
 */
package com.rennezo.actionrcu.screens;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rennezo.actionrcu.R;

public class NotActiveScreen extends Screen {

	public NotActiveScreen() {
	}

	public void onShow() {
		view.setVisibility(View.VISIBLE);
	}

	public void createView() {

		view = activity.getLayoutInflater().inflate(R.layout.screen_not_active, null);
		container.addView(view, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT)
		);
		// GONE rather than INVISIBLE, so the view takes no layout space until shown.
		view.setVisibility(View.GONE);
	}

	public void onHide() {
		view.setVisibility(View.GONE);
	}

}

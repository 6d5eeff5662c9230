/*
 * Base for screens. attach stores the activity and container, then calls createView, so it must
 * come before showing. onShow and onHide are empty hooks, and isVisible needs an existing, visible
 * view.
 */
package com.rennezo.actionrcu.screens;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public abstract class Screen
{

	protected Activity activity = null;
	protected View view = null;
	protected ViewGroup container = null;

	public Screen attach(Activity activity, ViewGroup container)
	{
		this.activity = activity;
		this.container = container;
		createView();
		return this;
	}

	protected abstract void createView();

	void onShow()
	{
	}

	void onHide()
	{
	}

	boolean isVisible()
	{
		return view != null && view.getVisibility() == View.VISIBLE;
	}
}

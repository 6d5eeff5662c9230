/*
 * Lazily created singleton that holds one Screen per ScreenState. createScreens must be called
 * first with the activity and its container. Until then, lookups yield null, showScreen does
 * nothing and isScreenVisible returns false.
 */
package com.rennezo.actionrcu.screens;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Iterator;

public class ScreenManager {
	
	private static ScreenManager instance = null;
	private HashMap screens = null;
	
	//Singleton
	private ScreenManager() {
	}
	
	static public Screen getScreen(ScreenState state) {
		return getInstance().findScreen(state);
	}
	
	/**
	 * Synchronized, so threads racing on first use still get a single instance.
	 */
	static public synchronized ScreenManager getInstance() {
		 if(instance == null) {
			instance = new ScreenManager();
		 }
		 return instance;
	}
	
	static public void showScreen(ScreenState state) {
		if(getInstance().findScreen(state) != null)
			getInstance().findScreen(state).onShow();
	}
	
	static public boolean isScreenVisible(ScreenState state) {
		return ((getInstance().findScreen(state) != null) && getInstance().findScreen(state).isVisible());
	}
	
	private Screen findScreen(ScreenState state) {
		return (screens != null? (Screen)screens.get(state) : null);
	}
	
	public void createScreens(final Activity activity, final ViewGroup container) {
		// A second call replaces the map with a new set of screens, each attached again to the
		// container.
		screens = new HashMap();
		screens.put(ScreenState.SPLASH, new SplashScreen().attach(activity, container));
		screens.put(ScreenState.PCLIST, new PcListScreen().attach(activity, container));
		screens.put(ScreenState.WAIT, new WaitScreen().attach(activity, container));
		screens.put(ScreenState.MAIN, new MainScreen().attach(activity, container));
		screens.put(ScreenState.NOTACTIVE, new NotActiveScreen().attach(activity, container));
	}
	
	/**
	 * Calls onHide on every registered screen. Callers then show the one they want.
	 */
	public void hideAll() {
		for (Iterator i = screens.values().iterator(); i.hasNext();) {
			((Screen)i.next()).onHide();
		}
	}
}

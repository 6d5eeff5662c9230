package com.rennezo.actionrcu.screens;

/**
 * Enumeration of client stages/screens
 */
public enum ScreenState
{
	/**
	 * Values are listed in the usual order the client moves through its stages.
	 */
	SPLASH,
	PCLIST,
	MAIN,
	WAIT,
	NOTACTIVE,
	EMPTY
}

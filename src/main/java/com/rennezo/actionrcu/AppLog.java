/*
 * Writes messages to the Android log under tag MLOG when the bit for their priority is set in
 * logMask. Each message is prefixed with the caller's class name minus packagePrefix, then its
 * method name and line number.
 */
package com.rennezo.actionrcu;

import android.util.Log;

public class AppLog
{
	static int logMask = (1 << Log.ERROR) | (1 << Log.INFO) | (1 << Log.WARN);
	static String packagePrefix = "com.rennezo.actionrcu.";

	private static void log(int type, String message)
	{
		if ((logMask & (1 << type)) != 0)
		{
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			if (stackTrace.length > 4)
			{
				// Frame 4 lies past the stack walk itself, log and the public wrapper, so it is
				// the code that called info or error.
				StackTraceElement caller = stackTrace[4];
				Log.println(type, "MLOG", caller.getClassName().substring(packagePrefix.length()) + "." + caller.getMethodName() + "[" + caller.getLineNumber() + "]::" + message);
			}
			else
			{
				Log.println(type, "MLOG", "[]::" + message);
			}
		}
	}

	public static void info(String message)
	{
		log(Log.DEBUG, message);
	}

	public static void error(String message)
	{
		log(Log.ERROR, message);
	}

}

/*
 * Passes each log call to android.util.Log only while that level's public static switch is on; the
 * error and warning switches start on, the others off.
 */
package com.pax.commonlib.log;

import android.util.Log;

/**
 * Debug output to android.util.Log, one switch a level
 */
public class AppDebug {
	public static boolean DEBUG_D = false;
	public static boolean DEBUG_E = true;
	public static boolean DEBUG_I = false;
	public static boolean DEBUG_V = false;
	public static boolean DEBUG_W = true;

	public static void d(String tag, String msg) {
		if(DEBUG_D) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if(DEBUG_E) {
			Log.e(tag, msg);
		}
	}
}

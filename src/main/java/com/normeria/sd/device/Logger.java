package com.normeria.sd.device;

import android.util.Log;

/**
 * Writes the SDK's log lines to android.util.Log. Once releaseEnabled is set (showAppWall(true)),
 * only lines of level 0 are written.
 */
public class Logger {
	public static boolean releaseEnabled = false;

	public static void logError(String tag, String text, int level) {
		// Level 0 lines are written always; other levels only while releaseEnabled is false.
		if (releaseEnabled && level != 0) return;
		Log.e(tag, text);
	}

	public static void logInfo(String tag, String text, int level) {
		if (releaseEnabled && level != 0) return;
		Log.i(tag, text);
	}
}

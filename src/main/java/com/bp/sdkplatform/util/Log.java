package com.bp.sdkplatform.util;

/**
 * The SDK's log, written to Android's.
 */
public class Log {

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}

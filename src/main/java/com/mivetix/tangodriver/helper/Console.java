/*
 * Wraps android.util.Log so that a null message is logged as an empty string, after a warning
 * under this class's own tag. The wtf level is filtered: it writes only when
 * Global.consoleOverride is set or Global.deviceID matches one of the listed values.
 */
package com.mivetix.tangodriver.helper;

import android.util.Log;

public class Console {
	private final static String TAG = "Console";
	
	private Console() {
	}
	
	/**
	 * Puts an empty string in place of null so that Log never receives a null message.
	 */
	private static String processMessage(String tag, String message) {
		if (message == null) {
			Log.w(TAG, "[" + tag + "] message = null");
			message = "";
		}
		return message;
	}
	
	public static void i(String tag, String message) {
		message = processMessage(tag, message);
		Log.i(tag, message);
	}
	
	public static void d(String tag, String message) {
		message = processMessage(tag, message);
		Log.d(tag, message);
	}
	
	public static void v(String tag, String message) {
		message = processMessage(tag, message);
		Log.v(tag, message);
	}
	
	public static void w(String tag, String message) {
		message = processMessage(tag, message);
		Log.w(tag, message);
	}
	
	public static void e(String tag, String message) {
		message = processMessage(tag, message);
		Log.e(tag, message);
	}
	
	// Logs only when the console override is on or on the listed devices
	public static void wtf(String tag, String message) {
		message = processMessage(tag, message);
		if (Global.consoleOverride) {
			Log.wtf(tag, message);
		} else if (Global.deviceID != null && 
				(Global.deviceID.matches("99000150498494") || 
						Global.deviceID.matches("000000000000000") || 
						Global.deviceID.matches("50:3c:c4:f4:08:0e"))) {
			Log.wtf(tag, message);
		}
	}
}

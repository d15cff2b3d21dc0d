// Stand-in for the Fyber SDK's logger (ad service; not served here).
package com.fyber.utils;

import android.util.Log;

public class FyberLogger {
	public static void i(String tag, String message) {
		Log.i(tag, message);
	}
}

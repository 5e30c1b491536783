/*
 * Logs messages at info level under a tag fixed at construction.
 */
package jp.co.galvetia.appc.sdk.android.utils;

import android.util.Log;

public class Logger {

	private String tag;

	public Logger(String tag) {
		this.tag = tag;
	}

	public void info(String msg) {
		Log.i(tag, msg);
	}
}

/*
 * Asks the activity's ConnectivityManager for the active network.
 */
package jp.co.welverex.sane.android;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected.
 */
public class Reachability {

	private Activity activity;

	public Reachability(Activity activity) {
		this.activity = activity;
	}

	public boolean isReachability() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network counts as unreachable, and a network that is only connecting also
		// gives false.
		return info != null && info.isConnected();
	}
}

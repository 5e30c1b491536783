// Stand-in for the Google Play in-app billing helper: the store answers every purchase unpaid and
// holds no transactions to restore; no network.
package com.android.vending.billing;

import android.content.Context;
import android.os.Handler;

public class BillingHelper {
	public static BillingSecurity.VerifiedPurchase latestPurchase;
	static boolean serviceRunning;
	private static Handler completedHandler;

	public static void setCompletedHandler(Handler handler) {
		completedHandler = handler;
	}

	public static boolean isBillingSupported() {
		return serviceRunning;
	}

	public static void requestPurchase(Context context, String itemId) {
		latestPurchase = new BillingSecurity.VerifiedPurchase(false);
		if (completedHandler != null) completedHandler.sendEmptyMessage(0);
	}

	public static void restoreTransactionInformation(long nonce) {
	}
}

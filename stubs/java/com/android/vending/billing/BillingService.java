// Stand-in for the Google Play in-app billing service: while it runs, billing counts as supported; no network.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BillingService extends Service {
	@Override
	public void onCreate() {
		super.onCreate();
		BillingHelper.serviceRunning = true;
	}

	@Override
	public void onDestroy() {
		BillingHelper.serviceRunning = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

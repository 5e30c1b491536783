/*
 * Unbound service that runs AppControler.procGID on a new thread for each start request with the
 * expected action. It returns START_NOT_STICKY, so the system does not restart it after killing
 * it.
 */
package jp.co.galvetia.appc.sdk.android.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import jp.co.galvetia.appc.sdk.android.preference.AppControler;

/**
 * Action "start" looks up the GID (AppControler.procGID) off the main thread.
 */
public class IDService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A null intent, as on a system restart, or any other action starts nothing.
		if (intent != null && "start".equals(intent.getAction())) {
			new Thread(new Runnable() {
				public void run() {
					AppControler.getInstance(IDService.this, intent).procGID();
				}
			}).start();
		}
		return START_NOT_STICKY;
	}
}

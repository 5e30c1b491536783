package jp.co.galvetia.appc.sdk.android.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.galvetia.appc.sdk.android.MySQLiteOpenHelper;
import jp.co.galvetia.appc.sdk.android.preference.AppControler;

/**
 * Package-change receiver. The change of this app itself (the install AppControler reports
 * through sendLonlyInstallLog), or of an app whose CPI was registered within the hour, is sent
 * as a log-on off the main thread; that registration is then cleared.
 */
public class BgAppChange extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, final Intent intent) {
		final Context appContext = context.getApplicationContext();
		final String pkg = intent.getData().getSchemeSpecificPart();
		new Thread(new Runnable() {
			public void run() {
				SQLiteDatabase db = new MySQLiteOpenHelper(appContext).getWritableDatabase();
				Cursor cursor = db.query("appc_regist_cpi", new String[] { "package" }, "package = ? and nowtime >= ?",
						new String[] { pkg, String.valueOf(System.currentTimeMillis() - 3600 * 1000) }, null, null, null);
				boolean registered = cursor.moveToFirst();
				cursor.close();
				if (registered) {
					db.delete("appc_regist_cpi", "package = ?", new String[] { pkg });
				}
				db.close();
				if (registered || pkg.equals(appContext.getPackageName())) {
					AppControler.getInstance(appContext, intent).sendLogOn(appContext, null);
				}
			}
		}).start();
	}
}

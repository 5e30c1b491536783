package jp.co.galvetia.appc.sdk.android.preference;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

/**
 * appC settings: the application's manifest meta-data and package info.
 */
public class AppPreference {

	/** Broadcast action that the receivers of appC SDK packages on the device answer to. */
	public static final String SDK_PACKAGE_ID = "jp.co.galvetia.appc.sdk.android";

	private static Bundle metaData(Context context) {
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
		} catch (NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * The activity class AgreementStarter forwards to (meta-data appc_startup_class), or null.
	 */
	public static String loadStartUpClass(Context context) {
		Bundle data = metaData(context);
		return data == null ? null : data.getString("appc_startup_class");
	}

	public static int loadAppCParameterInt(Context context, String name, int defaultValue) {
		Bundle data = metaData(context);
		return data == null ? defaultValue : data.getInt(name, defaultValue);
	}

	public static String getAppVersion(Context context) throws NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}

	public static int getAppVersionCode(Context context) throws NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}
}

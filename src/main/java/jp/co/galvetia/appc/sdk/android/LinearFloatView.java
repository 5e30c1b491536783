/*
 * Horizontal layout holding one padded, centred TextView with white text. The constructor starts a
 * worker thread that asks the AppControler instance for the CPI list of the given mode. It then
 * posts back to the main looper to set the title and remember package_0 and ad_apps_id_0. Until
 * that post runs, or if the call fails or returns no package_0, the title stays empty and taps do
 * nothing. A tap passes the remembered package and id to AppControler.registCPI_Move2Market.
 */
package jp.co.galvetia.appc.sdk.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.co.galvetia.appc.sdk.android.preference.AppControler;

/**
 * The appC banner: loads the CPI list of its mode off the main thread and shows the first app's
 * title on the given colour (a colour name, "pink", or #RRGGBB). A tap registers the CPI and
 * opens the app's market page.
 */
public class LinearFloatView extends LinearLayout {

	private TextView mTitle;
	/**
	 * Written only by the runnable posted to the main looper and read in the click handler, which
	 * also runs on the main thread; null means no app has been loaded.
	 */
	private String mPackage;
	private String mAdAppsId;

	public LinearFloatView(Context context, String mode) {
		this(context, mode, "black");
	}

	public LinearFloatView(final Context context, final String mode, String colour) {
		super(context);
		mTitle = new TextView(context);
		// "pink" is checked before Color.parseColor, which throws IllegalArgumentException for
		// colour strings it does not know, and is given a fixed ARGB value instead.
		mTitle.setBackgroundColor("pink".equals(colour) ? 0xFFFFC0CB : Color.parseColor(colour));
		mTitle.setTextColor(Color.WHITE);
		mTitle.setGravity(Gravity.CENTER);
		mTitle.setPadding(8, 8, 8, 8);
		mTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps that come before a list has loaded, or when the list had no first app, are
				// ignored.
				if (mPackage == null) {
					return;
				}
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("target_package", mPackage);
				params.put("ad_apps_id", mAdAppsId);
				AppControler.getInstance(context, new Intent("")).registCPI_Move2Market(context, params, AppControler.VERSION);
			}
		});
		addView(mTitle, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// The worker thread may not touch views, so it hands the result to this main-looper
		// handler.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("m", mode);
				AppControler control = AppControler.getInstance(context, new Intent(""));
				// If the list call fails, the thread just ends and the banner keeps its empty
				// title.
				if (!control.getCPIList(context, params)) {
					return;
				}
				final Map<String, String> result = control.getResultData();
				handler.post(new Runnable() {
					public void run() {
						// Only the first app (index 0) is shown; when the result has no package_0,
						// the view stays as it was.
						if (result.get("package_0") != null) {
							mPackage = result.get("package_0");
							mAdAppsId = result.get("ad_apps_id_0");
							mTitle.setText(result.get("title_0"));
						}
					}
				});
			}
		}).start();
	}
}

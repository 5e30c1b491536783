// Stand-in for the WAPS (cn.waps) offer-wall SDK: a plain pop-up, offer list and pop view; no network.
package cn.waps;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AppConnect {
	private static AppConnect instance;
	private boolean popAdReady;

	public static synchronized AppConnect getInstance(Context context) {
		if (instance == null) instance = new AppConnect();
		return instance;
	}

	public void initPopAd(Context context) {
		popAdReady = true;
	}

	public void showPopAd(Context context) {
		View popView = getPopAdView(context, 0, 0);
		if (popView == null) return;
		new AlertDialog.Builder(context).setView(popView)
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	public void showOffers(Context context) {
		new AlertDialog.Builder(context).setTitle("WAPS offers")
				.setItems(new String[] { "WAPS offer 1", "WAPS offer 2", "WAPS offer 3" }, null)
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	public View getPopAdView(Context context, int width, int height) {
		if (!popAdReady) return null;
		TextView popView = new TextView(context);
		popView.setText("WAPS");
		popView.setTextColor(Color.WHITE);
		popView.setGravity(Gravity.CENTER);
		popView.setBackgroundColor(0xff37474f);
		popView.setMinimumWidth(width);
		popView.setMinimumHeight(height);
		return popView;
	}
}

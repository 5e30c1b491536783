// Stand-in for the Tap for Tap ad SDK: a plain placeholder banner and its listener; no network.
package com.tapfortap;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout {
	public interface AdViewListener {
		void didReceiveAd();

		void didFailToReceiveAd(String reason);
	}

	public AdView(Context context) {
		super(context);
		TextView banner = new TextView(context);
		banner.setText("Tap for Tap");
		banner.setTextColor(Color.WHITE);
		banner.setGravity(Gravity.CENTER);
		setBackgroundColor(0xff00838f);
		addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
}

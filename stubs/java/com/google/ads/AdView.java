// Stand-in for the AdMob SDK: a plain placeholder banner of the given size, filled on loadAd; no network.
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import standin.Banner;

public class AdView extends RelativeLayout {
	private final TextView banner;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (adSize.width * density));
		setMinimumHeight((int) (adSize.height * density));
		banner = Banner.fill(this, "", 0);
	}

	public void loadAd(AdRequest request) {
		banner.setText("AdMob");
		setBackgroundColor(0xff1565c0);
	}
}

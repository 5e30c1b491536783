// Stand-in for the Tap for Tap ad SDK: a plain placeholder banner and its listener; no network.
package com.tapfortap;

import android.content.Context;
import android.widget.RelativeLayout;

import standin.Banner;

public class AdView extends RelativeLayout {
	public interface AdViewListener {
		void didReceiveAd();

		void didFailToReceiveAd(String reason);
	}

	public AdView(Context context) {
		super(context);
		Banner.fill(this, "Tap for Tap", 0xff00838f);
	}
}

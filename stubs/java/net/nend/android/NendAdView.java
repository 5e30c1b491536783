// Stand-in for the nend ad SDK: a plain placeholder banner; no network.
package net.nend.android;

import android.content.Context;
import android.widget.RelativeLayout;

import standin.Banner;

public class NendAdView extends RelativeLayout {
	public NendAdView(Context context, int spotId, String apiKey) {
		super(context);
		Banner.fill(this, "nend", 0xff2e7d32);
	}
}

// Stand-in for the nend ad SDK: a plain placeholder banner; no network.
package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NendAdView extends RelativeLayout {
	public NendAdView(Context context, int spotId, String apiKey) {
		super(context);
		TextView banner = new TextView(context);
		banner.setText("nend");
		banner.setTextColor(Color.WHITE);
		banner.setGravity(Gravity.CENTER);
		setBackgroundColor(0xff2e7d32);
		addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
}

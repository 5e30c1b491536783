// Stand-in for the i-mobile ad SDK: a plain placeholder banner; no network.
package jp.co.imobile.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout {
	private AdView(Context context) {
		super(context);
		TextView banner = new TextView(context);
		banner.setText("i-mobile");
		banner.setTextColor(Color.WHITE);
		banner.setGravity(Gravity.CENTER);
		setBackgroundColor(0xffc62828);
		addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public static AdView createForAdWhirl(Context context, int publisherId, int mediaId) {
		return new AdView(context);
	}
}

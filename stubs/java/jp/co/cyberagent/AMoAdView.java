// Stand-in for the AMoAd SDK: a plain placeholder banner, filled on requestFreshAd; no network.
package jp.co.cyberagent;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AMoAdView extends RelativeLayout {
	private final TextView banner;
	private String sid;

	public AMoAdView(Context context) {
		super(context);
		banner = new TextView(context);
		banner.setTextColor(Color.WHITE);
		banner.setGravity(Gravity.CENTER);
		addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void requestFreshAd() {
		if (sid == null) return;
		banner.setText("AMoAd");
		setBackgroundColor(0xff6a1b9a);
	}
}

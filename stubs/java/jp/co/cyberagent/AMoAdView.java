// Stand-in for the AMoAd SDK: a plain placeholder banner, filled on requestFreshAd; no network.
package jp.co.cyberagent;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import standin.Banner;

public class AMoAdView extends RelativeLayout {
	private final TextView banner;
	private String sid;

	public AMoAdView(Context context) {
		super(context);
		banner = Banner.fill(this, "", 0);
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

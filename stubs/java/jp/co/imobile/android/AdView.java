// Stand-in for the i-mobile ad SDK: a plain placeholder banner; no network.
package jp.co.imobile.android;

import android.content.Context;
import android.widget.RelativeLayout;

import standin.Banner;

public class AdView extends RelativeLayout {
	private AdView(Context context) {
		super(context);
		Banner.fill(this, "i-mobile", 0xffc62828);
	}

	public static AdView createForAdWhirl(Context context, int mediaId, int spotId) {
		return new AdView(context);
	}
}

// Stand-in for the AdWhirl SDK: a plain placeholder banner; no network.
package com.adwhirl;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdWhirlLayout extends RelativeLayout {
	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	AdWhirlInterface adWhirlInterface;

	public AdWhirlLayout(Activity activity, String keyAdWhirl) {
		super(activity);
		TextView banner = new TextView(activity);
		banner.setText("AdWhirl");
		banner.setTextColor(Color.WHITE);
		banner.setGravity(Gravity.CENTER);
		setBackgroundColor(0xffef6c00);
		addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdWhirlInterface(AdWhirlInterface i) {
		adWhirlInterface = i;
	}
}

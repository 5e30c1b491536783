// Stand-in for the AdWhirl SDK: a plain placeholder banner; no network.
package com.adwhirl;

import android.app.Activity;
import android.widget.RelativeLayout;

import standin.Banner;

public class AdWhirlLayout extends RelativeLayout {
	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	AdWhirlInterface adWhirlInterface;

	public AdWhirlLayout(Activity activity, String keyAdWhirl) {
		super(activity);
		Banner.fill(this, "AdWhirl", 0xffef6c00);
	}

	public void setAdWhirlInterface(AdWhirlInterface i) {
		adWhirlInterface = i;
	}
}

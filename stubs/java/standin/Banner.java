// Stand-in helper for the ad SDK stand-ins: fills a layout with a plain placeholder banner that names its network.
package standin;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Banner {
	public static TextView fill(RelativeLayout layout, String name, int colour) {
		TextView banner = new TextView(layout.getContext());
		banner.setText(name);
		banner.setTextColor(Color.WHITE);
		banner.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(colour);
		layout.addView(banner, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		return banner;
	}
}

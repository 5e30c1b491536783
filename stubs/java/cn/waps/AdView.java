// Stand-in for the WAPS (cn.waps) banner: puts a plain placeholder banner into the given layout; no network.
package cn.waps;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdView {
	private final Context context;
	private final LinearLayout layout;

	public AdView(Context context, LinearLayout layout) {
		this.context = context;
		this.layout = layout;
	}

	public void DisplayAd() {
		TextView banner = new TextView(context);
		banner.setText("WAPS");
		banner.setTextColor(Color.WHITE);
		banner.setGravity(Gravity.CENTER);
		banner.setBackgroundColor(0xffad1457);
		banner.setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
		layout.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}

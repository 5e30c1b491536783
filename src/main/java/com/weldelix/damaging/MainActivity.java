/*
 * Extends the base game activity with a pop-up ad library and a bottom banner, and replaces its
 * back-key handling. onCreate first runs the base setup, which builds fLayout and m_loggingSystem,
 * then registers with AppConnect and may show a pop-up ad. The back key has two outcomes. Off the
 * title scene, it asks whether to return to the title. On the title scene, it shows a QuitView
 * whose OK finishes the activity.
 */
package com.weldelix.damaging;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.waps.AdView;
import cn.waps.AppConnect;

import com.weldelix.damaging.scene.GameScene;
import com.weldelix.damaging.scene.TitleScene;

import org.cocos2d.nodes.CCDirector;

public class MainActivity extends Puyoponyo {
	private static MainActivity gActivity;
	public static final int EXIT_REQUEST_CODE = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This static reference is what showOffers uses, so showOffers works only after onCreate
		// has run at least once.
		gActivity = this;

		AppConnect.getInstance(this);
		AppConnect.getInstance(this).initPopAd(this);

		long new_time = System.currentTimeMillis() - 1371055249295L;

		if (new_time > 172800000L) // 如果距离该时间点超过两天的话，就显示推荐应用
		{
			AppConnect.getInstance(this).showPopAd(this);
		}

		// 初始化广告
		FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParam.gravity = Gravity.BOTTOM;
		LinearLayout layout = new LinearLayout(this);
		// The banner is added only when the base onCreate created the logging system; fLayout is
		// built there too, so this must stay after super.onCreate.
		if (m_loggingSystem != null) {

			fLayout.addView(layout, layoutParam);
			new AdView(this, layout).DisplayAd();// 将广告条加入到布局中
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true consumes the back key, so the base class's own back dialogs never run
		// here; any other key returns false unhandled.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (CCDirector.sharedDirector().getRunningScene() != TitleScene
					.getScene()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("是否返回到首页?")
						.setTitle("温馨提示")
						.setPositiveButton("是的",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {

										CCDirector.sharedDirector()
												.replaceScene(
														TitleScene.scene());
										// The game scene reference is cleared and game music
										// stopped together, so nothing from the left game stays
										// referenced or playing.
										GameScene._instance = null;
										Global.stopGameMusic();

									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});

				AlertDialog alert = builder.create();
				alert.show();

			} else {
				QuitView quitView = new QuitView(this);
				quitView.setOnDialogOk(new QuitView.OnDialogOk() {

					@Override
					public void onOk() {

						finish();
					}
				});
				quitView.show();
			}

			return true;
		}

		return false;
	}

	public static void showOffers() {
		AppConnect.getInstance(gActivity).showOffers(gActivity);
	}
}

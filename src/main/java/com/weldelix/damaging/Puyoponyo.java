/*
 * Base activity that hosts the cocos2d game view, the ad and ranking systems, in-app billing and a
 * hidden web view inside one FrameLayout. onCreate stores the static instance, loads sounds and
 * settings, and builds the layout. It then starts the title scene, the billing service and a
 * one-second refresh loop. The loop, run by PuyoPonyoRefreshHandler, drives the ad manager, locks
 * the title menu while a house ad shows and syncs the web view with showwebView. A completed
 * purchase reported to mTransactionHandler hides ads and stores the paid flag, which the loop then
 * uses to disable ads.
 */
package com.weldelix.damaging;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;

import com.android.vending.billing.BillingHelper;
import com.android.vending.billing.BillingSecurity;
import com.android.vending.billing.BillingService;
import com.weldelix.damaging.appirater.Appirater;
import com.weldelix.damaging.engine.DataManager;
import com.weldelix.damaging.loggingsystem.LoggingSystem;
import com.weldelix.damaging.scene.GameScene;
import com.weldelix.damaging.scene.PauseScene;
import com.weldelix.damaging.scene.TitleScene;
import com.weldelix.rankplat.MyRankplat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;

public class Puyoponyo extends Activity {
	public static final int LoggingSystem_DIALOG_ID = 5;
	protected CCGLSurfaceView mGLSurfaceView;
	private static final String APP_TAG = "Puyoponyo";
	public LoggingSystem m_loggingSystem = null;
	public DataManager mDataManager = null;
	/**
	 * Set in onCreate; getInstance returns null before that, and MainData and Global.playEff read
	 * preferences and services through it.
	 */
	private static Puyoponyo _instance = null;

	public WebView webView;
	public boolean showwebView = false;
	public int m_adType = 1;
	ImageView houseView;
	public long m_startAdTime;

	private int displayHeight;
	private int displayWidth;

	/**
	 * Icon ad offsets in unscaled units; onCreate multiplies them by Util.scaleX.
	 */
	private static int ICONADS_X = 10;
	private static int ICONADS_Y = 120;

	public static Puyoponyo getInstance() {
		return _instance;
	}

	public void RemoveAd() {
		if (TitleScene.getInstance() != null) {
			TitleScene.getInstance().hideAds();
		}
	}

	/**
	 * Shared static buffer filled with the screen size in onCreate and passed to the logging
	 * system on every resume.
	 */
	private static DisplayMetrics m_displaymetrics = new DisplayMetrics();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Puyoponyo.this.getWindowManager().getDefaultDisplay()
				.getMetrics(m_displaymetrics);
		displayWidth = m_displaymetrics.widthPixels;
		displayHeight = m_displaymetrics.heightPixels;

		// Must be set before MainData.shareInstance below, because the MainData constructor reads
		// preferences through getInstance.
		_instance = this;
		// requestWindowFeature has to come before setContentView further down.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.mGLSurfaceView = new CCGLSurfaceView(this);

		Global.loadSound(this);
		MainData.shareInstance();
		Locale locale = Locale.getDefault();

		// Locale strings such as ja_JP start with the language code, so any Japanese locale sets
		// UseJapan.
		if (locale.toString().startsWith("ja")) {
			MainData.UseJapan = true;

		} else {
			MainData.UseJapan = false;

		}

		// fLayout stacks the GL view, the logging system's ad views and the web view; children
		// added later draw on top.
		fLayout = new FrameLayout(Puyoponyo.this);

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = (Gravity.LEFT | Gravity.FILL);
		fLayout.setLayoutParams(params);
		mGLSurfaceView.setLayoutParams(params);
		fLayout.addView(mGLSurfaceView);

		setContentView(fLayout);

		// The director is attached to the view before the scene is run at the end of this method.
		CCDirector.sharedDirector().attachInView(mGLSurfaceView);
		CCDirector.sharedDirector().setDeviceOrientation(1);

		CCDirector.sharedDirector().setDisplayFPS(false);
		CCDirector.sharedDirector().setAnimationInterval(1.0f / 60);

		Util.setDefinition();
		CCScene scene = TitleScene.scene();

		// 初始化AD推荐
		m_loggingSystem = new LoggingSystem();
		m_loggingSystem.init(fLayout, this);
		// 初始化rankPlat
		mDataManager = new DataManager();
		MyRankplat.getInstance().init(Puyoponyo.this);
		MyRankplat.getInstance().setCount(1);

		MyRankplat.getInstance().setScore(0,
				mDataManager.getData("KEY_HIGH_SCORE", 0));
		int positionX = (int) (ICONADS_X * Util.scaleX);
		// The icon ad's y is measured up from the bottom, e.g. on a 1280-pixel-high screen with
		// scaleX 1.5: 1280 - 120 * 2 * 1.5 = 920.
		int positionY = (int) (displayHeight - ICONADS_Y * 2 * Util.scaleX);
		m_loggingSystem.m_advertisementManager.setIconAdsPositionTo(positionX,
				positionY);
		m_loggingSystem.m_advertisementManager.setGravity(Gravity.BOTTOM);

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);

		fLayout.addView(webView, params);
		webView.setVisibility(View.INVISIBLE);
		// Starts the refresh loop; the first message arrives after 1000 ms and each handled
		// message schedules the next.
		this.mRedrawHandler.sleep(1000);
		CCDirector.sharedDirector().runWithScene(scene);

		// Purchase results reach mTransactionHandler through the handler registered on the next
		// line.
		startService(new Intent(this, BillingService.class));

		BillingHelper.setCompletedHandler(mTransactionHandler);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Appirater.getInstance().init(this, 1, 7);
		Appirater.getInstance().checkRater();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// The logging dialog uses the text and link fields the logging system set beforehand; any
		// other id is tried on Appirater first, then on the ranking platform, and may end up null.
		switch (id) {

		case LoggingSystem_DIALOG_ID:
			dialog = m_loggingSystem.setBuilder(m_loggingSystem.m_dialogadtext,
					m_loggingSystem.m_dialogadlink, this).create();
			break;
		default:
			dialog = Appirater.getInstance().setBuilder(id);
			if (dialog == null) {
				dialog = MyRankplat.getInstance().setBuilder(id);
			}

		}
		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing pending message 0 stops the refresh loop, so it cannot touch views after the
		// activity is gone.
		mRedrawHandler.removeMessages(0);
		CCDirector.sharedDirector().end();

		mGLSurfaceView.destroyDrawingCache();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// While the web view is open, back only clears showwebView and restores the ads; the
			// next refresh tick then hides the view.
			if (webView.getVisibility() == View.VISIBLE) {
				this.showwebView = false;
				m_loggingSystem.m_advertisementManager.setShowAds();
				m_loggingSystem.m_advertisementManager.setShowIconAds();
				return true;
			} else {
				if (CCDirector.sharedDirector().getRunningScene() == TitleScene
						.getScene()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("Are you sure to exit Puyoponyo?")
							.setTitle("Notice")
							.setCancelable(true)
							.setPositiveButton("Exit",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											Puyoponyo.this.finish();
										}
									})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});

					AlertDialog alert = builder.create();
					alert.show();
				} else {

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("Do you go back to the Top?")
							.setTitle("Notice")
							.setCancelable(true)
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											if (!MainData.shareInstance()
													.isPaidVersion()) {
												Puyoponyo
														.getInstance().m_loggingSystem
														.setcanshowHouseAds();

											}
											CCDirector.sharedDirector()
													.replaceScene(
															TitleScene.scene());
											GameScene._instance = null;
											Global.stopGameMusic();

										}
									})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});

					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}

		// Back presses that open a dialog still go on to the base Activity handling; only the
		// web-view case returns early.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences setting = CCDirector.sharedDirector().getActivity()
				.getSharedPreferences("preference", MODE_PRIVATE);
		// Reads the stored setting directly rather than MainData.FlagSound; a missing key counts
		// as sound on.
		Boolean soundOn = setting.getBoolean(MainData.KEY_SOUND, true);
		if (soundOn) {
			Global.pauseMusic();
		}

		CCDirector.sharedDirector().onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		m_loggingSystem.login(this, m_displaymetrics);
		CCDirector.sharedDirector().onResume();
		// Game music resumes only when a game scene exists and no pause scene is showing;
		// otherwise menu music starts, and both paths check the sound flag.
		if ((GameScene.getInstance() != null)
				&& (PauseScene.getInstance() == null)) {
			Global.resumeGameMusic();
		} else {
			Global.playMainMenuMusic();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pausing the director again on stop keeps it paused until the next onResume.
		CCDirector.sharedDirector().onPause();
	}

	public void openUrl(String url) {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	FrameLayout fLayout;

	/**
	 * Requests a fixed product id; the outcome arrives later through mTransactionHandler, not as a
	 * return value.
	 */
	public void purchaseProc() {
		if (BillingHelper.isBillingSupported()) {

			BillingHelper.requestPurchase(this, "puyoponyoitem001");
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Network connection error").setTitle("Notice")
					.setCancelable(false)
					.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	   dialog.cancel();
			               }
			        });


			AlertDialog alert = builder.create();
			alert.show();

		}
	}

	/**
	 * Restores past purchases at most once. FIRST_INTALLED in myPrefs is cleared only after a
	 * restore request while billing is supported, so launches without billing try again next time.
	 */
	public void restoreProcs() {
		SharedPreferences firstRun = getSharedPreferences("myPrefs", 0);
		Boolean firstInstalled = firstRun.getBoolean("FIRST_INTALLED", true);

		if (BillingHelper.isBillingSupported() && firstInstalled) {
			BillingHelper.restoreTransactionInformation(BillingSecurity
					.generateNonce());

			Boolean isFirstRun = false;
			SharedPreferences.Editor editor = getSharedPreferences("myPrefs", 0)
					.edit();
			editor.putBoolean("FIRST_INTALLED", isFirstRun);
			editor.commit();

		}
	}

	/**
	 * Loads the app list page with the app name and language URL-encoded and hides both kinds of
	 * ads. It sets showwebView so the next refresh tick makes the view visible.
	 */
	public void setWebView() {

		try {
			this.webView.loadUrl("http://apps.example/app/apps.php?pn="
					+ URLEncoder.encode(LoggingSystem.getAppName(this), "UTF-8")
					+ "&l="
					+ URLEncoder.encode(LoggingSystem.getLang(), "UTF-8")
					+ "&os=android");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		m_loggingSystem.m_advertisementManager.setHideAds();
		m_loggingSystem.m_advertisementManager.setHideIconAds();
		showwebView = true;
	}

	/** Refresh handler */
	class PuyoPonyoRefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			// The paid state is reread from preferences on every tick, so a purchase disables ads
			// within about one second.
			if (MainData.shareInstance().isPaidVersion()) {
				m_loggingSystem.m_advertisementManager.disableAds();

			} else {
				Puyoponyo.this.m_loggingSystem.showDialog();
				// Both process calls get 1000, the same value as the tick delay used by sleep.
				m_loggingSystem.m_advertisementManager.process(1000.0f);
				m_loggingSystem.m_advertisementManager.processIcon(1000);
				m_loggingSystem.processShowHouseAds();
				m_loggingSystem.processDetectHouseAds();

				if (TitleScene.getInstance() != null
						&& TitleScene.getInstance().MAINMENU != null) {
					// Title menu touches are blocked while a house ad is up and re-enabled once it
					// is gone.
					if (m_loggingSystem.isShowingHouseAds()) {
						TitleScene.getInstance().MAINMENU
								.setIsTouchEnabled(false);
					} else {
						TitleScene.getInstance().MAINMENU
								.setIsTouchEnabled(true);
					}
				}

			}

			if (showwebView) {
				webView.setVisibility(View.VISIBLE);
			} else {
				webView.setVisibility(View.INVISIBLE);
			}
			// Rescheduling at the end keeps the loop running once per second until onDestroy
			// removes the message.
			this.sleep(1000);
		}

		public void sleep(long delayMillis) {
			// Clearing pending 0 messages first keeps at most one tick queued, even when sleep is
			// called again before it fires.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	};

	private PuyoPonyoRefreshHandler mRedrawHandler = new PuyoPonyoRefreshHandler();

	public Handler mTransactionHandler = new Handler() {
		public void handleMessage(Message msg) {

			// The result is read from BillingHelper.latestPurchase, not from msg.
			if (BillingHelper.latestPurchase.isPurchased()) {
				Puyoponyo.this.RemoveAd();
				MainData.SetPayedVersion();

			}

		}
	};
}

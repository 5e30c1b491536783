/*
 * Drives the whole app through Robolectric: each test builds MainActivity, taps at view
 * coordinates or sends key events, and advances the paused main looper in small steps. It then
 * checks the cocos2d running scene, shared preferences, shown dialogs, started intents and the
 * request log of the server that Harness starts. setUp runs Harness.setUp and clears the static
 * singletons before every test. tearDown waits for AsynchronousSender threads so their replies
 * reach the looper. The idle, waitFor and tap helpers mix short real sleeps with looper time,
 * because server answers arrive on background threads while animations and handlers run only when
 * the test advances the main looper.
 */
package com.weldelix.damaging;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.BillingHelper;
import com.android.vending.billing.BillingSecurity;
import com.android.vending.billing.BillingService;
import com.velbeto.habit.R;
import com.weldelix.damaging.appirater.Appirater;
import com.weldelix.damaging.game.MyGameLayer;
import com.weldelix.damaging.loggingsystem.AsynchronousSender;
import com.weldelix.damaging.scene.GameScene;
import com.weldelix.damaging.scene.GameStartScene;
import com.weldelix.damaging.scene.HelpScene;
import com.weldelix.damaging.scene.PauseScene;
import com.weldelix.damaging.scene.TitleScene;
import com.weldelix.rankplat.MyRankplat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	/**
	 * One day in milliseconds, used to move the rater's last-use time back so its day rule is met.
	 */
	private static final long DAY = 86400000L;
	private ActivityController<MainActivity> ctl;
	private MainActivity a;
	private ServiceController<BillingService> billing;

	@Before
	public void setUp() throws Exception {
		Harness.setUp();
		// These singletons are static and outlive a test within the JVM; nulling them makes the
		// next launch build fresh MainData, Appirater, GameScene and PauseScene instances. The
		// line below drops any purchase an earlier test left in BillingHelper.
		MainData._instance = null;
		Appirater._instance = null;
		GameScene._instance = null;
		PauseScene._instance = null;
		BillingHelper.latestPurchase = null;
		// Runs a BillingService through create and destroy before the test; only removeAdsPurchase
		// keeps a live one, in billing, so that tearDown can destroy it.
		Robolectric.buildService(BillingService.class).create().destroy();
	}

	@After
	public void tearDown() throws Exception {
		// billing is null in every test except removeAdsPurchase, so only that test's service is
		// destroyed here.
		if (billing != null)
			billing.destroy();
		// answers still in flight must reach the looper, or their pooled connections stay leased
		for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof AsynchronousSender); i++) {
			// Each round sleeps 20 ms of real time so sender threads can run, then gives the
			// looper 50 ms. After at most 100 rounds, about two seconds of sleep, it gives up
			// rather than hang on a stuck thread.
			Thread.sleep(20);
			idle(50);
		}
		// Drains whatever the last sender thread posted just before it ended.
		idle(50);
	}

	private SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * setup takes the activity through create, start, resume and visible; 1500 ms of looper time
	 * then lets the title scene and the startup handlers settle.
	 */
	private void launch() throws Exception {
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		a = ctl.get();
		idle(1500);
	}

	/**
	 * Advances the looper in 50 ms slices with a 2 ms real sleep between them so background
	 * threads can post. The loop runs while t < ms, so idle(100) gives two slices and idle(120)
	 * gives three (t = 0, 50, 100).
	 */
	private void idle(long ms) throws Exception {
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(2);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/**
	 * Polls up to 500 times, each poll adding a 20 ms sleep and 50 ms of looper time. The final
	 * assertTrue fails the test if cond still does not hold.
	 */
	private void waitFor(BooleanSupplier cond) throws Exception {
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle(50);
		}
		assertTrue(cond.getAsBoolean());
	}

	/**
	 * Sends a down and then an up at the same point, with zero event times, and idles 100 ms after
	 * each so the engine handles both before the next step.
	 */
	private void tap(float x, float y) throws Exception {
		for (int act : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(0, 0, act, x, y, 0);
			a.dispatchTouchEvent(e);
			e.recycle();
			idle(100);
		}
	}

	private void back() throws Exception {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(100);
	}

	private CCScene running() {
		return CCDirector.sharedDirector().getRunningScene();
	}

	private int logins() {
		// Counts log entries for post_android.php, iterating over a copy of the server log rather
		// than the log itself.
		int n = 0;
		for (String s : new ArrayList<>(Harness.server.log))
			if (s.contains("post_android.php"))
				n++;
		return n;
	}

	// the latest shown alert whose title or message is text
	private AlertDialog alert(String text) {
		// Looks at every dialog ever shown, not only visible ones, and keeps the last match, so
		// callers check isShowing themselves. It returns null when nothing matches, and
		// String.valueOf turns a missing title or message into the text "null".
		AlertDialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))
					|| text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))))
				found = (AlertDialog) d;
		return found;
	}

	private void click(AlertDialog d, int which) throws Exception {
		// which is a DialogInterface.BUTTON_* code; 100 ms of looper time lets the click handler
		// run.
		d.getButton(which).performClick();
		idle(100);
	}

	private AlertDialog rater() {
		// Treats the latest still-showing alert with a visible neutral button as the rater prompt;
		// returns null when there is none.
		AlertDialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing()
					&& ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE)
				found = (AlertDialog) d;
		return found;
	}

	@Test
	public void launchBringsUpTitleAndServices() throws Exception {
		// The high score is seeded under "Preferences" to check that launch copies it into
		// MyRankplat.myScoreRecorded[0]. before counts requests already in the shared server log,
		// so the final waitFor needs a new one.
		prefs("Preferences").edit().putInt("KEY_HIGH_SCORE", 1234).commit();
		int before = logins();
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		a = ctl.get();
		assertEquals("WAPS", ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		List<String> services = new ArrayList<>();
		Intent i;
		// Several services may start on launch, so the queue of started services is drained and
		// their class names collected.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			services.add(i.getComponent().getClassName());
		assertTrue(services.contains(BillingService.class.getName()));
		assertEquals(1234, MyRankplat.myScoreRecorded[0]);
		// With fresh preferences, one launch counts as one rater use.
		assertEquals(1, prefs("preference").getLong("APPIRATER_TOTAL_USES", 0));
		LinearLayout banner = null;
		// The banner is the last direct child of fLayout whose class is exactly LinearLayout, not
		// a subclass.
		for (int k = 0; k < a.fLayout.getChildCount(); k++)
			if (a.fLayout.getChildAt(k).getClass() == LinearLayout.class)
				banner = (LinearLayout) a.fLayout.getChildAt(k);
		assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
		assertEquals(1, banner.getChildCount());
		idle(200);
		assertSame(TitleScene.getScene(), running());
		assertTrue(Global.HOMEBGM.isPlaying());
		// The launch request goes out on a background thread, so the test polls instead of
		// asserting at once.
		waitFor(() -> logins() > before);
	}

	@Test
	public void titleSoundToggleAndStart() throws Exception {
		launch();
		TitleScene t = TitleScene.getInstance();
		assertEquals(820, t.myLogo.getPosition().y, 0.1);
		assertTrue(t.mySoundOnButton.getVisible() && !t.mySoundOffButton.getVisible());
		// (560, 330) is the sound toggle. Two taps check that each direction is saved under
		// "preference", starts or stops HOMEBGM and swaps the visible button.
		tap(560, 330);
		assertFalse(prefs("preference").getBoolean(MainData.KEY_SOUND, true));
		assertFalse(Global.HOMEBGM.isPlaying());
		assertTrue(t.mySoundOffButton.getVisible() && !t.mySoundOnButton.getVisible());
		tap(560, 330);
		assertTrue(prefs("preference").getBoolean(MainData.KEY_SOUND, false));
		assertTrue(Global.HOMEBGM.isPlaying());
		assertTrue(t.mySoundOnButton.getVisible() && !t.mySoundOffButton.getVisible());
		// (320, 330) on the title opens the game start scene.
		tap(320, 330);
		assertSame(GameStartScene.getScene(), running());
	}

	@Test
	public void helpPagesAndHomeBlocksTitleWhileHouseAdShows() throws Exception {
		launch();
		// (130, 560) opens help, and each tap at the centre flips between its two pages.
		tap(130, 560);
		HelpScene h = HelpScene.getInstance();
		assertSame(h, running().getChildren().get(0));
		tap(320, 480);
		assertTrue(!h.myHelp[0].getVisible() && h.myHelp[1].getVisible());
		tap(320, 480);
		assertTrue(h.myHelp[0].getVisible() && !h.myHelp[1].getVisible());
		// The house ad view is built asynchronously; once it exists, going home lets it show
		// within 1100 ms. While it shows, a tap on start leaves the title running.
		waitFor(() -> a.m_loggingSystem.m_houseAdsView != null);
		tap(320, 800);
		assertSame(TitleScene.getScene(), running());
		idle(1100);
		assertTrue(a.m_loggingSystem.isShowingHouseAds());
		tap(320, 330);
		assertSame(TitleScene.getScene(), running());
	}

	@Test
	public void moreAppsOpensOffers() throws Exception {
		launch();
		tap(130, 660);
		assertTrue(alert("WAPS offers").isShowing());
	}

	@Test
	public void gameStartShowsHighScoreAndStartsNewGame() throws Exception {
		// KEY_SCORE is seeded at 77 to check that starting a new game resets it to 0.
		prefs("Preferences").edit().putInt("KEY_HIGH_SCORE", 4321).putInt("KEY_SCORE", 77).commit();
		launch();
		tap(320, 330);
		assertEquals(4321, MyGameLayer.myHighScore);
		tap(320, 590);
		assertSame(GameStartScene.getScene(), running());
		tap(320, 450);
		idle(700);
		assertSame(GameScene._scene, running());
		assertEquals(1, MyGameLayer.myLevel);
		assertEquals(0, prefs("Preferences").getInt("KEY_SCORE", -1));
	}

	@Test
	public void backConfirmsReturnToTitleThenQuitDialog() throws Exception {
		launch();
		tap(320, 330);
		tap(320, 450);
		idle(700);
		back();
		// The confirm alert is matched by its message; its positive button returns to the title,
		// drops the GameScene instance and swaps game music for home music.
		click(alert("是否返回到首页?"), DialogInterface.BUTTON_POSITIVE);
		assertSame(TitleScene.getScene(), running());
		assertNull(GameScene.getInstance());
		assertTrue(Global.HOMEBGM.isPlaying());
		assertFalse(Global.BGM[Global.CURRENT_BGM].isPlaying());
		back();
		// Back on the title opens a QuitView whose pop_content is filled later, so the test waits
		// for one child before pressing cancel. A further back and OK finish the activity.
		QuitView q = (QuitView) ShadowDialog.getLatestDialog();
		FrameLayout pop = q.findViewById(R.id.pop_content);
		waitFor(() -> pop.getChildCount() == 1);
		q.findViewById(R.id.dialog_cancel).performClick();
		assertFalse(q.isShowing());
		back();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void removeAdsPurchase() throws Exception {
		launch();
		TitleScene t = TitleScene.getInstance();
		// Before any billing service exists, FIRST_INTALLED is still true and the no-ads button
		// only shows a network error. Creating the service and calling restoreProcs clears the
		// flag.
		assertTrue(prefs("myPrefs").getBoolean("FIRST_INTALLED", true));
		t.onNoAdsButton(t.myNoAdsButton);
		assertTrue(alert("Network connection error").isShowing());
		billing = Robolectric.buildService(BillingService.class).create();
		a.restoreProcs();
		assertFalse(prefs("myPrefs").getBoolean("FIRST_INTALLED", true));
		t.onNoAdsButton(t.myNoAdsButton);
		idle(100);
		assertFalse(MainData.shareInstance().isPaidVersion());
		assertTrue(t.myNoAdsButton.getVisible());
		// Stands for a verified purchase: message 0 on the transaction handler reads
		// latestPurchase, marks the paid version, hides the no-ads button and sets myNoAdsFlag.
		BillingHelper.latestPurchase = new BillingSecurity.VerifiedPurchase(true);
		a.mTransactionHandler.sendEmptyMessage(0);
		idle(100);
		assertTrue(MainData.shareInstance().isPaidVersion());
		assertFalse(t.myNoAdsButton.getVisible());
		assertTrue(a.m_loggingSystem.m_advertisementManager.myNoAdsFlag);
	}

	@Test
	public void savedFlagsApplyOnLaunch() throws Exception {
		// Sound off and paid are saved before launch so that the title must read them at startup.
		prefs("preference").edit().putBoolean(MainData.KEY_SOUND, false).putBoolean(MainData.KEY_PAID, true).commit();
		launch();
		TitleScene t = TitleScene.getInstance();
		assertTrue(t.mySoundOffButton.getVisible() && !t.mySoundOnButton.getVisible());
		assertFalse(Global.HOMEBGM.isPlaying());
		assertFalse(t.myNoAdsButton.getVisible());
		assertTrue(a.m_loggingSystem.m_advertisementManager.myNoAdsFlag);
		tap(130, 560);
		// Help and then home: with the paid flag, canshowHouseAds is false, so no house ad is
		// allowed.
		tap(320, 800);
		assertSame(TitleScene.getScene(), running());
		assertFalse(a.m_loggingSystem.canshowHouseAds);
	}

	@Test
	public void raterShowsAfterUsesAndDaysAndYesOpensMarket() throws Exception {
		// Six saved uses plus this launch make seven, with the last use two days back, so the
		// prompt appears at launch. Yes opens the market page and sets APPIRATER_RATED.
		prefs("preference").edit().putLong("APPIRATER_TOTAL_USES", 6)
				.putLong("APPIRATER_LAST_TIME", System.currentTimeMillis() - 2 * DAY).commit();
		launch();
		click(rater(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(prefs("preference").getBoolean("APPIRATER_RATED", false));
	}

	@Test
	public void raterWaitsForUsesAndDays() throws Exception {
		launch();
		Appirater r = Appirater.getInstance();
		// Six checks after the launch's own use bring the count to 7, but less than a day has
		// passed, so no prompt shows.
		for (int i = 0; i < 6; i++)
			r.checkRater();
		assertNull(rater());
		assertEquals(7, prefs("preference").getLong("APPIRATER_TOTAL_USES", 0));
		// One day back makes the next check show the prompt; neutral then resets the use count to
		// 0.
		r.myLastTime -= DAY;
		r.checkRater();
		click(rater(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(0, prefs("preference").getLong("APPIRATER_TOTAL_USES", -1));
		r.myLastTime -= DAY;
		// After the reset, six uses show nothing and the seventh shows the prompt again, since the
		// day has already passed.
		for (int i = 0; i < 6; i++)
			r.checkRater();
		assertNull(rater());
		r.checkRater();
		click(rater(), DialogInterface.BUTTON_NEGATIVE);
		// Declining marks the app as rated, after which eight more checks neither prompt nor add
		// uses, so the count stays 0.
		assertTrue(prefs("preference").getBoolean("APPIRATER_RATED", false));
		r.myLastTime -= DAY;
		for (int i = 0; i < 8; i++)
			r.checkRater();
		assertNull(rater());
		assertEquals(0, prefs("preference").getLong("APPIRATER_TOTAL_USES", -1));
	}

	@Test
	public void shareOffersTextByLocale() throws Exception {
		launch();
		// The share button starts a chooser that wraps a send intent whose text depends on the
		// default locale. The finally block restores the locale for later tests.
		TitleScene.getInstance().onTwitterButton(null);
		idle(100);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("I recommend"));
		Locale old = Locale.getDefault();
		Locale.setDefault(Locale.JAPAN);
		try {
			TitleScene.getInstance().onTwitterButton(null);
			idle(100);
			send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("『ぷよぽにょ』"));
		} finally {
			Locale.setDefault(old);
		}
	}

	@Test
	public void pauseAndResumeMusicDirectorAndLogin() throws Exception {
		launch();
		waitFor(() -> logins() > 0);
		int before = logins();
		ctl.pause();
		assertFalse(Global.HOMEBGM.isPlaying());
		// While paused, the tap leaves the title running; once resumed, the game start scene is
		// running and another request reaches the server.
		tap(320, 330);
		assertSame(TitleScene.getScene(), running());
		ctl.resume();
		idle(100);
		assertSame(GameStartScene.getScene(), running());
		assertTrue(Global.HOMEBGM.isPlaying());
		waitFor(() -> logins() > before);
		tap(320, 450);
		idle(700);
		ctl.pause();
		assertFalse(Global.BGM[Global.CURRENT_BGM].isPlaying());
		ctl.resume();
		assertTrue(Global.BGM[Global.CURRENT_BGM].isPlaying());
		assertFalse(Global.HOMEBGM.isPlaying());
		// With sound switched off, pausing leaves the hand-started HOMEBGM playing.
		MainData.setSoundOff();
		Global.HOMEBGM.start();
		ctl.pause();
		assertTrue(Global.HOMEBGM.isPlaying());
		// the refresh loop ends with the activity
		ctl.stop().destroy();
		// After destroy, setting showwebView leaves the web view invisible even after 1100 ms of
		// looper time.
		a.showwebView = true;
		idle(1100);
		assertEquals(View.INVISIBLE, a.webView.getVisibility());
	}
}

/*
 * Robolectric tests for banner rotation and for the logging system's server-driven ads. Most of
 * them launch a game activity against the harness server, whose host comes from the habit.adServer
 * property. They drive the main looper with idle and until while worker threads download. They
 * cover banner rotation, cached ad images, icon ads, the house ad, the dialog ad, hiding ads
 * behind a web page and in the paid version, and the weighted banner pick. They also check how a
 * login answer's XML is applied. The last three tests build a manager or logging system on a bare
 * Activity and feed answers straight to the private login listener.
 */
package com.weldelix.damaging;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.weldelix.damaging.advertisementmanager.AdvertisementManager;
import com.weldelix.damaging.loggingsystem.LoggingSystem;
import com.weldelix.damaging.loggingsystem.ResponseListener;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private String host;
	private ActivityController<? extends Puyoponyo> ac;
	private Puyoponyo a;
	private LoggingSystem ls;
	private AdvertisementManager am;

	@Before
	public void setUp() throws Exception {
		Harness.setUp();
		host = System.getProperty("habit.adServer").replaceAll("http://(.*)/app/", "$1");
	}

	/**
	 * Runs the activity through setup() and keeps its logging system and ad manager for the test
	 * body.
	 */
	private void launch(Class<? extends Puyoponyo> c) {
		ac = Robolectric.buildActivity(c).setup();
		a = ac.get();
		ls = a.m_loggingSystem;
		am = ls.m_advertisementManager;
	}

	/**
	 * Advances the main looper in 20 ms steps up to ms, with a 2 ms real sleep per step so worker
	 * threads can progress; idle(1000) is 50 steps.
	 */
	private static void idle(long ms) throws Exception {
		for (long t = 0; t < ms; t += 20) {
			Thread.sleep(2);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/**
	 * Up to 3000 rounds, each with a 10 ms sleep and 10 ms of looper time, about 30 s of each; the
	 * assert fails if c is still false.
	 */
	private static void until(BooleanSupplier c) throws Exception {
		for (int i = 0; i < 3000 && !c.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertTrue(c.getAsBoolean());
	}

	/**
	 * Returns the data URI of the first VIEW intent started while r runs and for one second after,
	 * or null if there is none.
	 */
	private String opened(Runnable r) throws Exception {
		while (shadowOf(a).getNextStartedActivity() != null) ;
		r.run();
		idle(1000);
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;)
			if (Intent.ACTION_VIEW.equals(i.getAction()))
				return i.getDataString();
		return null;
	}

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Finds the dialog ad by its message text among the dialogs that are showing; returns null
	 * when it is not up.
	 */
	private static AlertDialog adDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && "Try our other puzzle game!".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return (AlertDialog) d;
		return null;
	}

	/**
	 * Server log lines for the logging post endpoint, in the order they arrived.
	 */
	private static List<String> posts() {
		List<String> p = new ArrayList<>(Harness.server.log);
		p.removeIf(s -> !s.contains("post_android.php"));
		return p;
	}

	/**
	 * Feeds xml to the login response listener as a 200 reply, as if it came from the server.
	 */
	private static void answer(LoggingSystem ls, String xml) throws Exception {
		// UserLogin is a non-static private inner class, so its constructor takes the
		// LoggingSystem as its outer instance and has to be made accessible.
		Constructor<?> k = Class.forName(LoggingSystem.class.getName() + "$UserLogin").getDeclaredConstructor(LoggingSystem.class);
		k.setAccessible(true);
		BasicHttpResponse r = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		r.setEntity(new StringEntity(xml, "UTF-8"));
		((ResponseListener) k.newInstance(ls)).onResponseReceived(r);
	}

	@Test
	public void loginAnswerPutsTheBannersInRotation() throws Exception {
		launch(MainActivity.class);
		// Waits until the TYPE_AMOAD slot is built and a banner is current.
		until(() -> am.myAdsLayoutArray[AdvertisementManager.TYPE_AMOAD] != null && am.myCurrAdsLayout != null);
		// Weights per banner slot as set after login; zero weights sit in the last two slots.
		assertArrayEquals(new int[] { 1, 2, 1, 2, 1, 1, 1, 1, 0, 0 }, am.myFreqArray);
		// The first eight slots hang on the activity's main layout.
		for (int i = 0; i < 8; i++)
			assertSame(a.fLayout, am.myAdsLayoutArray[i].getParent());
		idle(1000);
		FrameLayout old = am.myCurrAdsLayout;
		assertEquals(View.VISIBLE, old.getVisibility());
		// Chooses a target that differs from the current banner: slot 7 if slot 0 is showing,
		// otherwise slot 0.
		int next = old == am.myAdsLayoutArray[0] ? 7 : 0;
		// With only the target weighted, the next rotation has to pick it.
		Arrays.fill(am.myFreqArray, 0);
		am.myFreqArray[next] = 1;
		// Idles 31 s so that a rotation takes place; the old banner must then be hidden and the
		// target shown.
		idle(31000);
		assertSame(am.myAdsLayoutArray[next], am.myCurrAdsLayout);
		assertEquals(View.VISIBLE, am.myCurrAdsLayout.getVisibility());
		assertEquals(View.INVISIBLE, old.getVisibility());
	}

	@Test
	public void adImagesAreCachedAndIconsRotateAndOpenTheirLinks() throws Exception {
		launch(MainActivity.class);
		until(() -> am.m_IconAdsBitmap[1] != null && am.IconView != null && ls.m_houseAdsBitmap != null);
		// Downloaded images are saved under these file names in the app's storage.
		assertTrue(Arrays.asList(a.fileList()).containsAll(List.of("ICON_BITMAP1", "ICON_BITMAP2", "HOUSE_BITMAP")));
		Set<String> links = new HashSet<>();
		// Clicks the icon up to 4 times, 30 s apart, until two different links appear, which shows
		// the icon rotating between its ads.
		for (int i = 0; i < 4 && links.size() < 2; i++) {
			assertEquals(View.VISIBLE, am.IconView.getVisibility());
			String l = opened(am.IconView::performClick);
			// Keeps only the path after the host, so the comparison does not depend on the port.
			links.add(l.substring(l.indexOf(host) + host.length()));
			idle(30000);
		}
		assertEquals(Set.of("/app/icon1.html", "/app/icon2.html"), links);
	}

	@Test
	public void houseAdShowsAtItsFrequencyAndClosesOrOpens() throws Exception {
		launch(MainActivity.class);
		until(() -> ls.m_houseAdsView != null && Arrays.asList(a.fileList()).contains("HOUSE_BITMAP"));
		// as after a failed download: the next login fetches the image again
		a.deleteFile("HOUSE_BITMAP");
		ls.m_houseAdsBitmap = null;
		// pause and resume start a new login, which has to download the missing image again.
		ac.pause().resume();
		until(() -> ls.m_houseAdsBitmap != null && Arrays.asList(a.fileList()).contains("HOUSE_BITMAP"));
		// Showing the house ad puts up the close button and blocks ad touches while it is open.
		ls.setcanshowHouseAds();
		idle(1000);
		assertTrue(ls.isShowingHouseAds());
		assertEquals(View.VISIBLE, ls.btn_Close.getVisibility());
		// Close hides the ad and makes ads touchable again.
		assertFalse(ls.m_canTouchAds);
		ls.btn_Close.performClick();
		idle(1000);
		assertEquals(View.INVISIBLE, ls.m_houseAdsView.getVisibility());
		assertTrue(ls.m_canTouchAds);
		// A request right after closing is refused, because the frequency interval has not passed.
		ls.setcanshowHouseAds();
		idle(1000);
		assertFalse(ls.isShowingHouseAds());
		// Moving the last-shown time back one minute allows the next request to show the ad.
		ls.m_houseAdsLastTime -= 60000;
		ls.setcanshowHouseAds();
		idle(1000);
		assertEquals(View.VISIBLE, ls.m_houseAdsView.getVisibility());
		// Tapping the ad opens its link and hides the ad.
		assertTrue(opened(ls.m_houseAdsView::performClick).endsWith(host + "/app/house.html"));
		assertEquals(View.INVISIBLE, ls.m_houseAdsView.getVisibility());
	}

	@Test
	public void dialogAdShowsAtItsFrequencyAndYesOpensItsLink() throws Exception {
		launch(MainActivity.class);
		// The dialog ad has to come up on its own after launch.
		until(() -> adDialog() != null);
		AlertDialog d = adDialog();
		// Yes opens the dialog ad's link and dismisses the dialog.
		assertTrue(opened(() -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()).endsWith(host + "/app/dialog.html"));
		assertFalse(d.isShowing());
		// Remembers the post count, so the post sent by the next resume can be found.
		int n = posts().size();
		ac.pause().resume();
		until(() -> posts().size() > n);
		// That post has to carry the id stored in the "preference" preferences.
		assertTrue(posts().get(n).contains("id=" + prefs("preference").getString("id", "?")));
		// Right after resume the dialog must not show again.
		idle(2000);
		assertFalse(d.isShowing());
		SharedPreferences p = prefs("Preferences");
		// Moving timeRecordTime back one hour lets the next resume show the dialog again.
		p.edit().putLong("timeRecordTime", p.getLong("timeRecordTime", 0) - 3600000).commit();
		ac.pause().resume();
		until(d::isShowing);
	}

	@Test
	public void webPageHidesAdsUntilBackAndPaidVersionDisablesThemEveryTick() throws Exception {
		launch(Puyoponyo.class);
		until(() -> am.myCurrAdsLayout != null && am.IconView != null);
		// Opening the web page loads the apps page for this package; the banner becomes GONE and
		// the icon INVISIBLE.
		a.setWebView();
		idle(1000);
		assertTrue(shadowOf(a.webView).getLastLoadedUrl().contains("apps.php?pn=com.velbeto.habit&l="));
		assertEquals(View.VISIBLE, a.webView.getVisibility());
		assertEquals(View.GONE, am.myCurrAdsLayout.getVisibility());
		assertEquals(View.INVISIBLE, am.IconView.getVisibility());
		// Back closes the page and shows both ads again.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(1000);
		assertEquals(View.INVISIBLE, a.webView.getVisibility());
		assertEquals(View.VISIBLE, am.myCurrAdsLayout.getVisibility());
		assertEquals(View.VISIBLE, am.IconView.getVisibility());
		// After the switch to the paid version, the next tick hides the banner.
		MainData.SetPayedVersion();
		idle(1000);
		assertEquals(View.GONE, am.myCurrAdsLayout.getVisibility());
		// An icon shown by hand is visible at first and then hidden again within one second.
		am.showIconAds();
		assertEquals(View.VISIBLE, am.IconView.getVisibility());
		idle(1000);
		assertEquals(View.INVISIBLE, am.IconView.getVisibility());
	}

	@Test
	public void weightedPickSkipsZeroRatiosAndNextAdsWalksOn() throws Exception {
		// A bare activity and a fresh manager, so that only the slots set here exist.
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		AdvertisementManager m = new AdvertisementManager();
		m.init(new FrameLayout(act), act);
		m.setHideAds();
		// Two slots with ratio 0 and one with ratio 1, so the weighted pick has to land on the
		// ratio-1 slot.
		m.setAppbank(act, "1", "k", 0);
		m.setNend(act, "2", "k", 0);
		m.setAmoad(act, "s", 1);
		FrameLayout[] s = m.myAdsLayoutArray;
		m.randomRotateAds();
		assertSame(s[AdvertisementManager.TYPE_AMOAD], m.myCurrAdsLayout);
		// nextAds moves from that slot to slot 0, even though slot 0 has ratio 0, and hides the
		// old slot.
		m.nextAds(AdvertisementManager.TYPE_AMOAD);
		assertSame(s[0], m.myCurrAdsLayout);
		assertEquals(View.INVISIBLE, s[AdvertisementManager.TYPE_AMOAD].getVisibility());
		// A failure report at this point keeps slot 0 current.
		m.didFailToReceiveAd("x");
		assertSame(s[0], m.myCurrAdsLayout);
		// After nextAds(0), a failure report leads back to the TYPE_AMOAD slot.
		m.nextAds(0);
		m.didFailToReceiveAd("x");
		assertSame(s[AdvertisementManager.TYPE_AMOAD], m.myCurrAdsLayout);
		// With every ratio at 0, the pick leaves the current slot in place.
		m.myFreqArray[AdvertisementManager.TYPE_AMOAD] = 0;
		m.randomRotateAds();
		assertSame(s[AdvertisementManager.TYPE_AMOAD], m.myCurrAdsLayout);
		// a WingIt view that cannot be made stays out of the rotation
		shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).applicationInfo.metaData.putString("CWADID", "bad");
		m.setWingIt(act, "spe00001_1", 5);
		assertNull(s[AdvertisementManager.TYPE_WINGIT]);
	}

	@Test
	public void houseAdAnswerKeepsNewValuesDropsStaleImageAndHides() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		LoggingSystem l = new LoggingSystem();
		l.init(new FrameLayout(act), act);
		// The first login binds an ImageView, so showHouseAds has a view to show.
		l.login(act, new ImageView(act));
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// A bitmap and frequency 1 make the ad show.
		l.m_houseAdsBitmap = b;
		l.m_houseAdsFreq = 1;
		l.showHouseAds();
		// A second call must leave it showing.
		l.showHouseAds();
		assertTrue(l.isShowingHouseAds());
		// Moving the show time back 4 s lets processHouseAds close the ad and turn touches back
		// on.
		l.m_houseAdsShowTime -= 4000;
		l.processHouseAds();
		assertTrue(!l.isShowingHouseAds() && l.m_canTouchAds);
		// A second login, this time with display metrics, prepares the logging system for the
		// answers below.
		l.login(act, act.getResources().getDisplayMetrics());
		String ad = "<HOUSEAD><IMG_URL>%s</IMG_URL><LINK_URL>%s</LINK_URL><FREQUENCY>%s</FREQUENCY><URL_SCHEME>x.y</URL_SCHEME></HOUSEAD>";
		// The first answer sets image URL h1, link l1 and frequency 5.
		answer(l, String.format(ad, "h1", "l1", "5"));
		// Writes the bitmap as HOUSE_BITMAP, so the next answer finds a cached file for h1.
		b.compress(Bitmap.CompressFormat.PNG, 100, act.openFileOutput("HOUSE_BITMAP", 0));
		// The same image URL keeps the cached bitmap, while the link, the frequency and the dialog
		// text take the new values.
		answer(l, String.format(ad, "h1", "l2", "7") + "<DIALOGAD><TEXT>日本語の広告</TEXT><URL_SCHEME>x.y</URL_SCHEME></DIALOGAD>");
		assertEquals("l2 7 日本語の広告", l.m_houseAdsLinkURL + " " + l.m_houseAdsFreq + " " + l.m_dialogadtext);
		assertNotNull(l.m_houseAdsBitmap);
		// A different image URL drops the bitmap and deletes the HOUSE_BITMAP file.
		answer(l, String.format(ad, "h2", "l3", "7"));
		assertNull(l.m_houseAdsBitmap);
		assertFalse(Arrays.asList(act.fileList()).contains("HOUSE_BITMAP"));
	}

	@Test
	public void adAnswerSkipsInstalledOrUnnamedAppsAndFallsBack() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		LoggingSystem l = new LoggingSystem();
		l.init(new FrameLayout(act), act);
		l.login(act, act.getResources().getDisplayMetrics());
		// own names this app's package, which counts as installed, so entries carrying it are
		// skipped; other names a package that is not installed.
		String own = "<URL_SCHEME>" + act.getPackageName() + "</URL_SCHEME>", other = "<URL_SCHEME>x.y</URL_SCHEME>";
		// The HOUSEAD entry names this app, so HOUSEAD2 supplies the link, the image and frequency
		// 5.
		answer(l, "<HOUSEAD><IMG_URL>h1</IMG_URL><LINK_URL>l1</LINK_URL>" + own + "</HOUSEAD><HOUSEAD2><IMG_URL>h2</IMG_URL>"
				+ "<LINK_URL>l2</LINK_URL><FREQUENCY>5</FREQUENCY>" + other + "</HOUSEAD2><ICONAD><IMG1_URL>i1</IMG1_URL>"
				+ "<LINK1_URL>k1</LINK1_URL><IMG2_URL>i2</IMG2_URL><LINK2_URL>k2</LINK2_URL><URL_SCHEME2>" + act.getPackageName()
				+ "</URL_SCHEME2><IMG3_URL>i3</IMG3_URL><LINK3_URL>k3</LINK3_URL><URL_SCHEME3>x.y</URL_SCHEME3></ICONAD>"
				+ "<DIALOGAD><TEXT>t1</TEXT><LINK_URL>d1</LINK_URL></DIALOGAD><DIALOGAD2><TEXT>t2</TEXT><LINK_URL>d2</LINK_URL>"
				+ "<FREQUENCY>9</FREQUENCY>" + other + "</DIALOGAD2>");
		assertEquals("l2 h2 5", l.m_houseAdsLinkURL + " " + l.m_houseAdsImageURL + " " + l.m_houseAdsFreq);
		AdvertisementManager m = l.m_advertisementManager;
		// Icon 1 has no scheme and icon 2 names this app, so only icon 3 is kept, in the first
		// slot.
		assertEquals(Arrays.asList("k3", null), Arrays.asList(m.m_IconAdsLink).subList(0, 2));
		// One icon ad is counted.
		assertEquals(1, m.m_iconAdsCount);
		// The history for icon 3 keeps i3 and k3; the history for icon 1 is empty.
		assertEquals("i3 k3 ", l.readIconImageLinkAdsHistory(3) + " " + l.readIconURLLinkAdsHistory(3) + " " + l.readIconImageLinkAdsHistory(1));
		// DIALOGAD has no scheme, so DIALOGAD2 supplies the text, the link and frequency 9, and
		// the flag is set.
		assertEquals("t2 d2 9 true", l.m_dialogadtext + " " + l.m_dialogadlink + " " + l.m_dialogadfreq + " " + l.m_dialogadflag);
		// A dialog ad that names only this app clears the flag.
		answer(l, "<DIALOGAD><TEXT>t3</TEXT>" + own + "</DIALOGAD>");
		assertFalse(l.m_dialogadflag);
	}
}

/*
 * Robolectric tests of an app-promotion SDK, checked through app state, shadows and the requests
 * in Harness.server.log made since setUp. They cover the agreement screen, which stores a log
 * permission of "1" or "0" and forwards to a redirect or startup class, and the float views in
 * AppCTest and MainActivity. They also cover AppControler's permission and group states, the ID
 * service's GID lookup, CPI and page-view registration, the age rules for list XML cached in
 * SQLite, the hot and recommend lists, and the list parser with StringUtils. offline() routes HTTP
 * to a closed port to check behaviour without a server.
 */
package jp.co.galvetia.appc.sdk.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbeto.habit.R;
import com.weldelix.damaging.Harness;
import com.weldelix.damaging.MainActivity;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.galvetia.appc.sdk.android.background.IDService;
import jp.co.galvetia.appc.sdk.android.preference.AppControler;
import jp.co.galvetia.appc.sdk.android.preference.AppPreference;
import jp.co.galvetia.appc.sdk.android.utils.CipherControler;
import jp.co.galvetia.appc.sdk.android.utils.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppCTestsTest {
	private Application app;
	/**
	 * Log size at setUp, so logged only matches requests made during the current test.
	 */
	private int from;

	@Before
	public void setUp() throws Exception {
		Harness.setUp();
		app = RuntimeEnvironment.getApplication();
		from = Harness.server.log.size();
	}

	/**
	 * Runs up to 2000 rounds of 5 ms real sleep and 10 ms looper time, so about 10 s real and 20 s
	 * simulated before the assert fails.
	 */
	private static void await(BooleanSupplier cond) throws Exception {
		for (int i = 0; i < 2000 && !cond.getAsBoolean(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertTrue(cond.getAsBoolean());
	}

	/**
	 * Works on a snapshot copy of the log and scans only the entries from index from onward,
	 * matching by substring.
	 */
	private boolean logged(String s) {
		List<String> log = new ArrayList<String>(Harness.server.log);
		for (String l : log.subList(from, log.size()))
			if (l.contains(s))
				return true;
		return false;
	}

	private AppControler control() {
		return AppControler.getInstance(app, new Intent(""));
	}

	/**
	 * Presses a button of the latest dialog, which must be an AlertDialog, then idles so the work
	 * it posted runs.
	 */
	private static void click(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void agreementStarterStoresAnswerAndOpensRedirectClass() {
		Intent in = new Intent(app, AgreementStarter.class).putExtra("redirect_class", AppCTest.class.getName());
		AgreementStarter a = Robolectric.buildActivity(AgreementStarter.class, in).setup().get();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1", control().getMyPrefLogPermission());
		assertEquals(AppCTest.class.getName(), started(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	/**
	 * Writes into the installed app's meta-data so a test can change manifest settings after
	 * startup; any value that is not an Integer is cast to String.
	 */
	private void meta(String name, Object value) {
		android.os.Bundle b = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		if (value instanceof Integer)
			b.putInt(name, (Integer) value);
		else
			b.putString(name, (String) value);
	}

	private Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void agreementStarterResultsAndForwards() {
		meta("appc_startup_class", MainActivity.class.getName());
		Intent in = new Intent(app, AgreementStarter.class).putExtra("redirect_class", "");
		AgreementStarter a = Robolectric.buildActivity(AgreementStarter.class, in).setup().get();
		// Declining with an empty redirect_class stores "0", returns RESULT_OK with
		// CPI_SDK_AGREEMENT_DONE set and starts nothing.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("0", control().getMyPrefLogPermission());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("CPI_SDK_AGREEMENT_DONE", false));
		assertNull(started(a));
		// After the reset, a null latest dialog shows that the next launch opened none. Once an
		// answer is stored, the launch goes straight to appc_startup_class and finishes.
		ShadowDialog.reset();
		a = Robolectric.buildActivity(AgreementStarter.class).setup().get();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(MainActivity.class.getName(), started(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
		// With appc_enable_max_version set to 1, the launch still shows no dialog and goes to the
		// startup class, not to the given redirect class.
		meta("appc_enable_max_version", 1);
		in = new Intent(app, AgreementStarter.class).putExtra("redirect_class", AppCTest.class.getName());
		a = Robolectric.buildActivity(AgreementStarter.class, in).setup().get();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(MainActivity.class.getName(), started(a).getComponent().getClassName());
	}

	@Test
	public void appCTestShowsFloatViewsDialogAndRemoveBroadcast() throws Exception {
		AppCTest a = Robolectric.buildActivity(AppCTest.class).setup().get();
		// The activity holds two float views; both titles must load, and the log must show
		// requests for modes A and B.
		List<LinearFloatView> floats = floats(a);
		assertEquals(2, floats.size());
		await(() -> "Jewel Puzzle".equals(title(floats.get(0))) && "Jewel Puzzle".equals(title(floats.get(1))));
		assertTrue(logged("m=A") && logged("m=B"));
		ViewGroup ll = a.findViewById(R.id.adviewLayout01);
		// The second-to-last child of the layout opens a dialog, and the last one broadcasts the
		// gid.remove action.
		ll.getChildAt(ll.getChildCount() - 2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ll.getChildAt(ll.getChildCount() - 1).performClick();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("jp.co.galvetia.appc.sdk.android.remote.command.gid.remove", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void floatViewInAdRotationOpensMarket() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity's ad rotation includes a float view; tapping its title opens the market
		// with an appC_ referrer naming this package.
		await(() -> !floats(a).isEmpty() && "Jewel Puzzle".equals(title(floats(a).get(0))));
		floats(a).get(0).getChildAt(0).performClick();
		assertEquals("market://details?id=com.example.puzzle&referrer=appC_com.velbeto.habit", started(a).getDataString());
	}

	private static String title(LinearFloatView v) {
		return ((TextView) v.getChildAt(0)).getText().toString();
	}

	private static List<LinearFloatView> floats(Activity a) {
		List<LinearFloatView> out = new ArrayList<LinearFloatView>();
		find(a.getWindow().getDecorView(), out);
		return out;
	}

	/**
	 * Collects depth-first and does not descend into a LinearFloatView once it is found.
	 */
	private static void find(View v, List<LinearFloatView> out) {
		if (v instanceof LinearFloatView)
			out.add((LinearFloatView) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void logPermissionStatesAndGroup() {
		// Makes a package-manager query for the SDK_PACKAGE_ID intent find this package.
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = app.getPackageName();
		ri.activityInfo.name = "jp.co.galvetia.appc.sdk.android.background.BgAppChange";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(AppPreference.SDK_PACKAGE_ID), ri);
		AppControler c = control();
		// A fresh controller counts as initialized but has no log permission and no initialized
		// group member, and it has started IDService with action start.
		assertTrue(c.isInitialized());
		assertFalse(c.isPermittedLogSend());
		assertFalse(c.hasInitializedPackageInGroup());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(IDService.class.getName(), service.getComponent().getClassName());
		assertEquals("start", service.getAction());
		// "1" makes this app master with permission in the group; "0" leaves it initialized but
		// without permission; an unknown value such as "?" reads as not initialized.
		c.setMyPrefLogPermission("1");
		assertTrue(c.isInitialized() && c.isPermittedLogSend());
		assertTrue(c.isMaster());
		assertTrue(c.hasLogPermissionInGroup());
		c.setMyPrefLogPermission("0");
		assertTrue(c.isInitialized());
		assertFalse(c.isPermittedLogSend());
		assertTrue(c.hasInitializedPackageInGroup());
		assertFalse(c.hasLogPermissionInGroup());
		c.setMyPrefLogPermission("?");
		assertFalse(c.isInitialized());
	}

	@Test
	public void idServiceStoresGidAndLogsOn() throws Exception {
		// Starting IDService must request get_gid and send_logon, store a 32-character lowercase
		// hex GID and set the log permission to "1".
		Robolectric.buildService(IDService.class, new Intent(app, IDService.class).setAction("start")).create().startCommand(0, 1);
		AppControler c = control();
		await(() -> logged("act=send_logon"));
		assertTrue(logged("act=get_gid"));
		assertTrue(c.getMyGID().matches("[0-9a-f]{32}"));
		assertEquals("1", c.getMyPrefLogPermission());
	}

	@Test
	public void idPrefsKeptOnNewerTargetsAndNoGidStoredWhenLookupFails() throws Exception {
		// With targetSdkVersion 24 the GID is still stored and read back.
		app.getApplicationInfo().targetSdkVersion = 24;
		AppControler c = control();
		c.setMyGID("g1");
		assertEquals("g1", c.getMyGID());
		c.setMyGID(null);
		// Offline, procGID gets no GID, so the permission stays null and no gid.set broadcast is
		// sent. The 300 ms real sleep and the idle let any background work finish first.
		offline(() -> {
			c.procGID();
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
		});
		assertNull(c.getMyPrefLogPermission());
		for (Intent i : shadowOf(app).getBroadcastIntents())
			assertFalse(i.getAction().endsWith("gid.set"));
	}

	@Test
	public void registersCpiAndPageViews() throws Exception {
		AppControler c = control();
		c.setMyPrefLogPermission("1");
		// Registering this app's own package stores nothing. The other package, with ad_apps_id
		// 102, is sent as regist_cpi and becomes the only row of appc_regist_cpi.
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("target_package", app.getPackageName());
		c.registCPI(app, p, "t");
		p.put("target_package", "com.example.runner");
		p.put("ad_apps_id", "102");
		c.registCPI(app, p, "t");
		await(() -> logged("act=regist_cpi"));
		SQLiteDatabase db = new MySQLiteOpenHelper(app).getReadableDatabase();
		Cursor cur = db.query("appc_regist_cpi", new String[] { "package" }, null, null, null, null, null);
		assertEquals(1, cur.getCount());
		cur.moveToFirst();
		assertEquals("com.example.runner", cur.getString(0));
		cur.close();
		db.close();
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Page-view registration logs regist_pv and opens the market page for target_package.
		c.registPV_Move2Market(a, p, "t");
		await(() -> logged("act=regist_pv"));
		assertEquals("market://details?id=com.example.runner&referrer=appC_com.velbeto.habit", started(a).getDataString());
		p.put("target_web", "http://example.com/app");
		// With permission "0" and the log window reset, the web variant still opens target_web,
		// and registCPI sends no /control request within 200 ms.
		c.setMyPrefLogPermission("0");
		from = Harness.server.log.size();
		c.registCPI_Move2Web(a, p, "t");
		assertEquals("http://example.com/app", started(a).getDataString());
		c.registCPI(app, p, "t");
		Thread.sleep(200);
		assertFalse(logged("/control"));
	}

	interface Step {
		void run() throws Exception;
	}

	/** Runs the step with the servers out of reach: the proxy points at a closed port. */
	private static void offline(Step step) throws Exception {
		// Binding port 0 and closing it yields a local port nothing listens on; emptying
		// nonProxyHosts makes loopback hosts use the proxy too.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.nonProxyHosts", "");
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			step.run();
		} finally {
			System.clearProperty("http.nonProxyHosts");
			System.setProperty("http.proxyPort", port);
		}
	}

	/**
	 * Inserts a cache row that is age ms old; its package "cached." + mode tells a cached result
	 * from a fetched one.
	 */
	private void cache(SQLiteDatabase db, String mode, long age) {
		ContentValues cv = new ContentValues();
		cv.put("mode", mode);
		cv.put("nowtime", System.currentTimeMillis() - age);
		cv.put("data", "<result><status>200</status><app><package>cached." + mode + "</package></app></result>");
		db.insert("appc_regist_xml", null, cv);
	}

	/**
	 * A true result means the list data is in getResultData.
	 */
	private boolean list(AppControler c, String mode) {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("m", mode);
		return c.getCPIList(app, p);
	}

	@Test
	public void cpiListCacheAndFallback() throws Exception {
		SQLiteDatabase db = new MySQLiteOpenHelper(app).getWritableDatabase();
		// The ages are 840000 ms (14 min), 960000 ms (16 min), 82800000 ms (23 h) and 90000000 ms
		// (25 h). Online, the 14 min row is served from cache with no request and the 16 min one
		// is fetched again, so the freshness limit lies between them.
		cache(db, "fresh", 14 * 60000);
		cache(db, "stale", 16 * 60000);
		cache(db, "day", 23 * 3600000L);
		cache(db, "gone", 25 * 3600000L);
		db.close();
		AppControler c = control();
		assertTrue(list(c, "fresh"));
		assertEquals("cached.fresh", c.getResultData().get("package_0"));
		assertFalse(logged("m=fresh"));
		assertTrue(list(c, "stale"));
		assertEquals("com.example.puzzle", c.getResultData().get("package_0"));
		assertTrue(logged("m=stale"));
		// Offline, the 23 h row still comes from cache while 25 h fails, so the fallback limit
		// lies between them. The stale mode still yields the package fetched earlier, and no
		// request for day or gone appears.
		offline(() -> {
			assertTrue(list(c, "day"));
			assertEquals("cached.day", c.getResultData().get("package_0"));
			assertFalse(list(c, "gone"));
			assertTrue(list(c, "stale"));
			assertEquals("com.example.puzzle", c.getResultData().get("package_0"));
		});
		assertFalse(logged("m=day") || logged("m=gone"));
	}

	@Test
	public void hotAppsAndRecommendListsAreFetched() throws Exception {
		// The hashed device id must appear as user_id in a request, so the permission and the id
		// are set first.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// The hot list has three entries, the second with package, title, rank 2 and ad_apps_id
		// 102; the recommend list's third title is Quiz Time.
		List<HashMap<String, String>> hot = HotAppParserTask.getHotAppsList(a);
		assertEquals(3, hot.size());
		assertEquals("com.example.runner", hot.get(1).get("package"));
		assertEquals("Sky Runner", hot.get(1).get("title"));
		assertEquals("2", hot.get(1).get("rank"));
		assertEquals("102", hot.get(1).get("ad_apps_id"));
		assertTrue(logged("/ranking/search.xml"));
		List<HashMap<String, String>> rec = HotAppParserTask.getRecommendsList(a);
		assertEquals("Quiz Time", rec.get(2).get("title"));
		assertTrue(logged("/recommend/search.xml"));
		assertTrue(logged("user_id=" + CipherControler.convertToSecureHash("356938035643809")));
		// A list-load task on the order=new URL fills mData with the puzzle's description and
		// leaves the latest dialog not showing.
		HotAppParserTask task = new HotAppParserTask(a, HotItem.STATUS_LISTLOAD, "");
		task.execute("http://error.api.appsearch.example/appsearch/v1.3/apk/apps/4.6/ja/ranking/search.xml?order=new");
		await(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
		assertEquals("Match three jewels.", task.mData.getHotItemByID("com.example.puzzle").getDescription());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void parseListXmlDataManagerAndStringUtils() throws Exception {
		// A top-level app_name outside any app and a trailing app cut off mid-element are both
		// skipped, leaving two items; the second has no name.
		String xml = "<apps><app_name>x</app_name><app><app_id>a</app_id><app_name>A</app_name><app_image>ia</app_image></app>"
				+ "<app><app_id>b</app_id><app_moment>m</app_moment><app_type>2</app_type></app><app><app_id>c";
		ArrayList<HotItem> items = new HotAppParserTask().parseListXml(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals(2, items.size());
		assertEquals("A", items.get(0).getName());
		assertNull(items.get(1).getName());
		assertEquals("m", items.get(1).getMoment());
		HotAppDataManager dm = new HotAppDataManager();
		// setHotItemByID appends the unknown id c but replaces a, giving three items; looking up
		// an unknown id throws.
		dm.setHotListData(items);
		assertEquals("2", dm.getAllData().get(1).get("app_type"));
		HotItem c = new HotItem();
		c.setID("c");
		dm.setHotItemByID("c", c);
		c = new HotItem();
		c.setID("a");
		dm.setHotItemByID("a", c);
		assertEquals(3, dm.getHotItemList().size());
		assertNull(dm.getAllListImageUrl()[0]);
		try {
			dm.getHotItemByID("z");
			fail();
		} catch (Exception e) {
		}
		// Ratings drop digits past one decimal, so 3.75 gives 3.7, and null gives 0; the hot icon
		// changes at 500, 1500 and 2500.
		assertEquals("0", StringUtils.convertForRatingStar(null));
		assertEquals("3.7", StringUtils.convertForRatingStar("3.75"));
		assertEquals("hot_non", StringUtils.convertHotIcon(499));
		assertEquals("hot_l", StringUtils.convertHotIcon(500));
		assertEquals("hot_m", StringUtils.convertHotIcon(1500));
		assertEquals("hot_h", StringUtils.convertHotIcon(2500));
		// cutString drops the newline, keeps 5 characters and adds the suffix only when text was
		// cut; it returns "" for null, and the Japanese case keeps two characters under limit 5.
		// padding appends the filler up to the length and leaves longer strings as they are.
		assertEquals("abcde..", StringUtils.cutString(5, "abc\ndefg", ".."));
		assertEquals("あい~", StringUtils.cutString(5, "あいう", "~"));
		assertEquals("abc", StringUtils.cutString(3, "abc", "~"));
		assertEquals("", StringUtils.cutString(3, null, "~"));
		assertEquals("ab000", StringUtils.padding("ab", 5, "0"));
		assertEquals("abcdef", StringUtils.padding("abcdef", 5, "0"));
	}
}

package jp.co.welverex.sane.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebViewClient;

import com.weldelix.damaging.Harness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WingItTest {
	private Activity act;

	@Before
	public void setUp() throws Exception {
		Harness.setUp();
		act = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Page text of the last loadDataWithBaseURL call.
	 */
	private static String html(AdView v) {
		return shadowOf(v.getWebView()).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void adViewLoadsTheAdAndFollowsItsLinks() throws Exception {
		AdView v = new AdView(act);
		AdManager m = v.getAdManager();
		m.setAdId("spe00001_1");
		// The space in "2 0" comes out as "+"; the script path uses subdomain spe000 and the
		// upper-cased id without its suffix, followed by a "?_" parameter.
		m.setAttribute("AGE", "2 0");
		m.startLoadAd();
		String attr = "{\"spe00001_1\":{\"AGE\":\"2+0\"}}";
		assertTrue(html(v).contains("spe000.ads.example/cfdrM/cfdrMdef0_SPE00001_min.js?_"));
		assertTrue(html(v).contains("<div id=\"spe00001_1\"><script type=\"text/javascript\" charset=\"UTF-8\">cw.genApPrms=" + attr + ";"));
		ShadowWebView w = shadowOf(v.getWebView());
		// A second start with the page loaded reinvokes through a javascript: URL that carries the
		// attributes and ends with adInvokeRst for the id.
		m.startLoadAd();
		assertEquals("javascript:cw.RTTavailable=false;cw.genApPrms=" + attr
				+ ";cw.reinvoke();cw.RTTavailable=true;cw.adInvokeRst(\"spe00001_1\");", w.getLastLoadedUrl());
		m.stopLoadAd();
		assertEquals("javascript:cw.RTTavailable=false;cw.reinvoke();", w.getLastLoadedUrl());
		WebViewClient c = w.getWebViewClient();
		String click = System.getProperty("habit.adServer") + "click/7";
		// clickURL is consumed without starting an activity; the URL after "?" is requested, and
		// the polling below waits for that in real time.
		assertTrue(c.shouldOverrideUrlLoading(v.getWebView(), "sane://clickURL?" + click));
		assertNull(shadowOf(act).getNextStartedActivity());
		// redirect opens the whole text after the first "?", including its own query.
		c.shouldOverrideUrlLoading(v.getWebView(), "sane://redirect?http://land.example/a?b=1");
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://land.example/a?b=1", i.getAction() + " " + i.getDataString());
		for (int n = 0; n < 500 && !Harness.server.log.contains("GET /app/click/7 {}"); n++)
			Thread.sleep(10);
		assertTrue(Harness.server.log.contains("GET /app/click/7 {}"));
	}

	@Test
	public void badAdIdsAndKeysAreRefused() throws Exception {
		AdView v = new AdView(act);
		AdManager m = v.getAdManager();
		// Each malformed id must throw "Unsupported AD ID.", and starting before any id is set
		// throws "AD ID isn't set.".
		for (String id : new String[] { "spe00010_1", "spe0001_1", "SPE00001_1", "spe00001" }) {
			try {
				m.setAdId(id);
				fail(id);
			} catch (Exception e) {
				assertEquals("Unsupported AD ID.", e.getMessage());
			}
		}
		try {
			m.startLoadAd();
			fail();
		} catch (Exception e) {
			assertEquals("AD ID isn't set.", e.getMessage());
		}
		m.setAdId("spe00000_2");
		// These keys are ignored without an error; only _A-9 reaches the JSON, with its null value
		// written as "".
		for (String k : new String[] { "a", "1A", "", null, "A b" })
			m.setAttribute(k, "v");
		m.setAttribute("_A-9", null);
		m.startLoadAd();
		assertTrue(html(v).contains("cfdrMdef0_SPE00000_min.js"));
		assertTrue(html(v).contains("cw.genApPrms={\"spe00000_2\":{\"_A-9\":\"\"}};"));
	}

	@Test
	public void allAttributesGoInOneDivObject() throws Exception {
		AdView v = new AdView(act);
		AdManager m = v.getAdManager();
		m.setAdId("spe00001_1");
		// Attributes share one object and keep the order they were set in.
		m.setAttribute("A", "1");
		m.setAttribute("B", "2");
		m.startLoadAd();
		assertTrue(html(v), html(v).contains("cw.genApPrms={\"spe00001_1\":{\"A\":\"1\",\"B\":\"2\"}};"));
	}

	@Test
	public void givenTemplateAndReconnectReloadTheWholeAd() throws Exception {
		AdView v = new AdView(act);
		// The template's placeholders become spe123 and SPE12345. Started offline, the full page
		// still loads. Once the network is back the next start loads no URL, and only the start
		// after that reinvokes through javascript:.
		AdManager m = new AdManager(act, v, "spe12345_3", "http://t.example/<{SUBDOMAIN}>/<{ADID}>.js");
		ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		m.startLoadAd();
		assertTrue(html(v).contains("src=\"http://t.example/spe123/SPE12345.js?_"));
		shadowOf(cm).setActiveNetworkInfo(net);
		m.startLoadAd();
		assertNull(shadowOf(v.getWebView()).getLastLoadedUrl());
		m.startLoadAd();
		assertTrue(shadowOf(v.getWebView()).getLastLoadedUrl().startsWith("javascript:"));
	}
}

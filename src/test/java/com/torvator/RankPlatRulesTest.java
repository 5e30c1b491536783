/*
 * Robolectric tests for the ranking upload path. The first test gives the service six stored rows.
 * It runs once with the proxy pointed at a closed port, so every send fails, and then against the
 * harness server. It checks which rows survive, how their counts grow, and how many create-user
 * and save calls reach the server. The second test checks URI encoding, a POST to the harness
 * server and the exception a 404 raises. Both count requests in the server log that Harness.setUp
 * provides.
 */
package com.torvator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torvator.service.RankPlatBaseService;
import com.torvator.util.HttpGetContent;
import com.torvator.util.RankPlatDataBaseManager;
import com.torvator.util.RankPlatRequest;
import com.torvator.util.SaveDataUtil;
import com.weldelix.damaging.Harness;

import java.io.FileNotFoundException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RankPlatRulesTest {
	/**
	 * In-memory SaveDataUtil, so the test can read exactly what the manager saved.
	 */
	static class Store implements SaveDataUtil {
		/**
		 * volatile so that a save made on another thread is seen by the test thread that polls it.
		 */
		volatile String data;

		public String read() {
			return data;
		}

		public boolean save(String d) {
			data = d;
			return true;
		}
	}

	@Before
	public void setUp() throws Exception {
		Harness.setUp();
	}

	/**
	 * Polls up to 1000 rounds, each sleeping 5 ms and advancing the main looper by 10 ms so that
	 * posted callbacks run; the last assert fails if the condition never held.
	 */
	static void waitFor(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 1000 && !c.call(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertTrue(c.call());
	}

	/**
	 * Builds one stored row; days moves sendDate back by that many days of 86400000 ms, so days 8
	 * is 691200000 ms before now.
	 */
	static JSONObject row(String appKey, int score, int count, long days) throws Exception {
		long now = System.currentTimeMillis();
		return new JSONObject().put("appKey", appKey).put("userName", "r").put("mode", "1").put("charaKey", "")
				.put("score", "" + score).put("playDate", now).put("comment", "").put("count", count)
				.put("sendDate", now - days * 86400000L);
	}

	/**
	 * Renders the saved list as "score:count " pairs, for example "1:4 3:7 "; a store without the
	 * list gives "".
	 */
	static String rows(String data) throws Exception {
		JSONArray a = new JSONObject(data).optJSONArray("SaveRankingList");
		String s = "";
		for (int i = 0; a != null && i < a.length(); i++)
			s += a.getJSONObject(i).getString("score") + ":" + a.getJSONObject(i).getInt("count") + " ";
		return s;
	}

	/**
	 * Counts the server log lines from index from onwards that contain path.
	 */
	static int calls(int from, String path) {
		int n = 0;
		for (String line : Harness.server.log.subList(from, Harness.server.log.size()))
			n += line.contains(path) ? 1 : 0;
		return n;
	}

	@Test
	public void serviceKeepsRetriesExpiresDropsAndSendsOnce() throws Exception {
		// A fresh app key per run, so user keys left by other tests cannot match.
		String key = "rules" + System.nanoTime();
		// Score 2 is 8 days old and score 4 has a null appKey. The expected "1:4 3:7 5:5 6:4 "
		// shows both dropped and every other count raised by 4 during the failing phase; for
		// example, score 3 goes from 3 to 7.
		JSONArray list = new JSONArray().put(row(key, 1, 0, 0)).put(row(key, 2, 3, 8)).put(row(key, 3, 3, 6))
				.put(row(null, 4, 0, 0)).put(row(key, 5, 1, 0)).put(row("", 6, 0, 0));
		Store store = new Store();
		store.data = new JSONObject().put("SaveRankingList", list).toString();
		RankPlatDataBaseManager m = new RankPlatDataBaseManager();
		m.setSaveDataUtil(store);
		// The subclass hands the service the manager built above, so the test controls its store.
		RankPlatBaseService svc = new RankPlatBaseService() {
			public RankPlatDataBaseManager getRankPlatDataManager() {
				return m;
			}
		};
		String port = System.getProperty("http.proxyPort");
		// Binds a free port and closes it at once, so that proxy requests to this port are
		// refused.
		ServerSocket dead = new ServerSocket(0);
		System.setProperty("http.proxyPort", "" + dead.getLocalPort());
		dead.close();
		ServiceController<RankPlatBaseService> c = ServiceController.of(svc, null).create();
		try {
			c.startCommand(0, 1);
			// Waits for the counts to reach the expected values, then checks again after 300 ms to
			// show that no further retry changes them.
			waitFor(() -> rows(store.data).equals("1:4 3:7 5:5 6:4 "));
			Thread.sleep(300);
			assertEquals("1:4 3:7 5:5 6:4 ", rows(store.data));
		} finally {
			// Restored even if the offline phase fails, so the second phase reaches the server.
			System.setProperty("http.proxyPort", port);
		}
		// Log index before the second run, so that only its requests are counted.
		int from = Harness.server.log.size();
		c.startCommand(0, 2);
		// With the server reachable, the service has to empty the list and stop itself.
		waitFor(() -> shadowOf(svc).isStoppedBySelf());
		assertEquals("", rows(store.data));
		// Exactly 2 CreateUser calls and 3 SaveRankingData calls are expected for the rows that
		// were left.
		assertEquals(2, calls(from, "/CreateUser/"));
		assertEquals(3, calls(from, "/SaveRankingData/"));
		// A fresh manager over the same store must read back the same user key, which shows the
		// key was saved to the store and not only held in m.
		RankPlatDataBaseManager reread = new RankPlatDataBaseManager();
		reread.setSaveDataUtil(store);
		assertNotNull(reread.getUserKey(key));
		assertEquals(m.getUserKey(key), reread.getUserKey(key));
		c.destroy();
	}

	@Test
	public void httpBuildsUriPostsAndFailsOnNon200() throws Exception {
		// The value has a space, an ampersand and a non-ASCII letter to test encoding.
		List<NameValuePair> q = List.of(new BasicNameValuePair("q", "a b&\u00fc"));
		assertEquals("http://h/p", HttpGetContent.getUri("http://h/p", null, null));
		// Space becomes +, & becomes %26 and ü becomes its UTF-8 bytes %C3%BC.
		assertEquals("http://h/p?q=a+b%26%C3%BC", HttpGetContent.getUri("http://h/p", q, null));
		// An existing query stays first, and the new pairs follow after &.
		assertEquals("http://h/p?x=1&q=a+b%26%C3%BC", HttpGetContent.getUri("http://h/p?x=1", q, null));
		int from = Harness.server.log.size();
		// Query pairs go into the URL and the third list is posted; the server log line is
		// expected to show all three values decoded.
		String page = HttpGetContent.getHttpString(RankPlatRequest.BASE_URL + "/ranking?x=1", q,
				List.of(new BasicNameValuePair("p", "\u00e9")));
		assertTrue(page.contains("Ranking"));
		String line = Harness.server.log.get(from);
		assertTrue(line, line.startsWith("POST /ranking ") && line.contains("q=a b&\u00fc") && line.contains("x=1")
				&& line.contains("p=\u00e9"));
		// A 404 answer must come out as FileNotFoundException with the status in its message.
		try {
			HttpGetContent.getHttpString(RankPlatRequest.BASE_URL + "/none", null, null);
			fail();
		} catch (FileNotFoundException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("404"));
		}
	}
}

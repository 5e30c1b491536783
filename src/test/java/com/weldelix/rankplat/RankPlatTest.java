/*
 * Robolectric tests of the score-ranking flow. While no name is stored, the game-over scene,
 * sendScore and the title's result button each open a MyRankplatDialog. Only a non-empty name sets
 * nameFlag to 1 and lets a score start a service with "score" and "userName" extras. The first
 * test then runs that service offline and expects the entry in save.json. After a connectivity
 * broadcast it waits for the file to empty, the service to stop itself and the ranking page to
 * show the row.
 */
package com.weldelix.rankplat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.torvator.util.HttpGetContent;
import com.velbeto.habit.R;
import com.weldelix.damaging.Harness;
import com.weldelix.damaging.MainActivity;
import com.weldelix.damaging.game.MyGameLayer;
import com.weldelix.damaging.scene.GameOverScene;
import com.weldelix.damaging.scene.TitleScene;
import com.weldelix.rankplat.service.RankPlatService;
import com.weldelix.rankplat.util.RankPlatDataManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.cocos2d.nodes.CCDirector;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RankPlatTest {
	private MainActivity activity;
	private SharedPreferences prefs;

	/**
	 * Each test starts from a fresh Harness setup and a MainActivity run through its full
	 * lifecycle; prefs is the private "name" file that holds the flag and the name.
	 */
	@Before
	public void setUp() throws Exception {
		Harness.setUp();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		prefs = activity.getSharedPreferences("name", 0);
	}

	/**
	 * Runs up to 500 rounds, each sleeping 10 ms of real time for background threads and advancing
	 * the main looper by step ms. With step 2 that allows about 5 s real and 1 s simulated before
	 * the final assert fails the test.
	 */
	static void waitFor(Callable<Boolean> c, long step) throws Exception {
		for (int i = 0; i < 500 && !c.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
		}
		assertTrue(c.call());
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		waitFor(c, 0);
	}

	/**
	 * The isShowing check skips prompts that were shown and already closed; null means none is
	 * open.
	 */
	static Dialog prompt() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof MyRankplat.MyRankplatDialog && d.isShowing())
				return d;
		return null;
	}

	/**
	 * Fails with a NullPointerException when no prompt is open; idling afterwards runs what the
	 * click posted.
	 */
	static void click(int id) throws Exception {
		prompt().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(String s) {
		((EditText) prompt().findViewById(R.id.input_name_field)).setText(s);
	}

	/**
	 * Drains the whole started-service queue and keeps the last intent with a score extra, so a
	 * call whose result is ignored just clears the queue.
	 */
	static Intent scoreIntent(ShadowApplication app) {
		Intent found = null;
		for (Intent i; (i = app.getNextStartedService()) != null;)
			if (i.hasExtra("score"))
				found = i;
		return found;
	}

	static String read(File f) throws Exception {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	@Test
	public void gameOverAsksNameThenQueuesAndPostsScore() throws Exception {
		String name = "Nm" + System.nanoTime();
		ShadowApplication app = shadowOf(activity.getApplication());
		MyGameLayer.myHighScore = 0;
		MyGameLayer.myScore = 4321;
		CCDirector.sharedDirector().replaceScene(GameOverScene.scene());
		waitFor(() -> prompt() != null, 2);
		type(name);
		// Later closes the prompt with nameFlag still 0, so after the activity is rebuilt
		// sendScore prompts again.
		click(R.id.dialog_btn_later);
		assertNull(prompt());
		assertEquals(0, prefs.getInt("nameFlag", -1));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MyRankplat.getInstance().sendScore(4321, 1);
		waitFor(() -> prompt() != null);
		// An empty name is refused: the flag stays 0 and no score service starts.
		type("");
		click(R.id.dialog_btn_ok);
		assertEquals(0, prefs.getInt("nameFlag", -1));
		assertNull(scoreIntent(app));
		MyRankplat.getInstance().sendScore(4321, 1);
		waitFor(() -> prompt() != null);
		type(name);
		click(R.id.dialog_btn_ok);
		assertNull(prompt());
		assertEquals(1, prefs.getInt("nameFlag", 0));
		assertEquals(name, prefs.getString("name", ""));
		Intent sent = scoreIntent(app);
		assertEquals(4321L, sent.getLongExtra("score", 0));
		assertEquals(name, sent.getStringExtra("userName"));

		ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Without an active network, the service has to keep the score in save.json. It is built
		// by hand from the captured intent because Robolectric only records service starts.
		shadowOf(cm).setActiveNetworkInfo(null);
		RankPlatService svc = Robolectric.buildService(RankPlatService.class, sent).create().startCommand(0, 1).get();
		File save = new File(Environment.getExternalStorageDirectory(), "com.weldelix.damaging/data/save.json");
		waitFor(() -> !(Boolean) ReflectionHelpers.getField(svc, "connected"));
		assertTrue(read(save).contains(name));
		shadowOf(cm).setActiveNetworkInfo(online);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The restored network must flush the file and end with the service stopping itself.
		waitFor(() -> !read(save).contains(name) && shadowOf(svc).isStoppedBySelf());
		String page = HttpGetContent.getHttpString(
				RankPlatDataManager.getInstance().getRankingPageUrl(MyRankplat.RANKPLAT_ID, 1), null, null);
		assertTrue(page, page.contains("<td>" + name + "</td><td>4321</td>"));
	}

	@Test
	public void leaderboardAsksNameOrOpensRankingPage() throws Exception {
		ShadowApplication app = shadowOf(activity.getApplication());
		while (shadowOf(activity).getNextStartedActivity() != null);
		TitleScene.getInstance().onResultButton(null);
		waitFor(() -> prompt() != null);
		// Back opens nothing yet sets nameFlag to 1, so the next sendScore posts 77 without
		// prompting.
		click(R.id.dialog_btn_back);
		assertNull(prompt());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(1, prefs.getInt("nameFlag", 0));
		scoreIntent(app);
		MyRankplat.getInstance().sendScore(77, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(prompt());
		assertEquals(77L, scoreIntent(app).getLongExtra("score", 0));
		// Now the button opens a browser intent; the pattern allows one optional word segment
		// before ranking/ID/1.
		TitleScene.getInstance().onResultButton(null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString(), view.getDataString().matches("http://error\\.rank-plat\\.com/(\\w+/)?ranking/"
				+ MyRankplat.RANKPLAT_ID + "/1"));
	}
}

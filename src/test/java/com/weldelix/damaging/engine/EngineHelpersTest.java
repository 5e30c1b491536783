/*
 * Checks two engine helpers inside a launched MainActivity. A UIMenu subclass gets setUpMenus
 * exactly once when its scene starts running. Three UIScrollMenu pages linked in a ring move to
 * the next page after a 200 px drag, snap back after a 100 px drag, and can be sent back with
 * gotoPrevMenu.
 */
package com.weldelix.damaging.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.weldelix.damaging.Harness;
import com.weldelix.damaging.MainActivity;

import java.time.Duration;

import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineHelpersTest {
	MainActivity a;

	public static class Menu extends UIMenu {
		/**
		 * Counts setUpMenus calls so the test can see when the engine sets the menu up.
		 */
		int setUps;

		@Override
		public void setUpMenus() {
			setUps++;
		}
	}

	/**
	 * A single idleFor with no real sleep; no background thread is involved here.
	 */
	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Touches at a fixed y of 480 with the current uptime, so only x varies between events.
	 */
	void touch(int action, float x) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, 480, 0);
		a.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Down, move and up, with 20 ms of looper time between them; the page reacts to the x distance
	 * from one to the next.
	 */
	void drag(float from, float to) {
		touch(MotionEvent.ACTION_DOWN, from);
		idle(20);
		touch(MotionEvent.ACTION_MOVE, to);
		idle(20);
		touch(MotionEvent.ACTION_UP, to);
	}

	@Test
	public void menusSetUpOnEnterAndScrollPagesSlidePastAQuarterPageElseSnapBack() throws Exception {
		Harness.setUp();
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(500);
		UIScrollMenu[] p = { new UIScrollMenu(), new UIScrollMenu(), new UIScrollMenu() };
		Menu menu = new Menu();
		CCScene s = CCScene.node();
		s.addChild(menu);
		for (int i = 0; i < 3; i++) {
			// A ring: next is i + 1 mod 3 and prev is i + 2 mod 3, so p[0].prevMenu is p[2].
			p[i].nextMenu = p[(i + 1) % 3];
			p[i].prevMenu = p[(i + 2) % 3];
			s.addChild(p[i]);
		}
		assertEquals(0, menu.setUps);
		CCDirector.sharedDirector().replaceScene(s);
		idle(100);
		assertEquals(1, menu.setUps);
		p[0].setCurrentMenu();
		assertFalse(p[1].getVisible() || p[2].getVisible());
		// A 200 px leftward drag makes p[1] current at x 0 and hides p[0].
		drag(500, 300);
		idle(1000);
		assertFalse(p[0].isCurrentMenu || p[0].getVisible());
		assertTrue(p[1].isCurrentMenu && p[1].getVisible());
		assertEquals(0, p[1].getPosition().x, 0);
		drag(300, 200);
		// Right after a 100 px drag the page reports a speed of 500, yet after a second it is back
		// at myX 0 and still current.
		assertEquals(500, p[1].mySpeedX, 0.01);
		idle(1000);
		assertTrue(p[1].isCurrentMenu && !p[2].getVisible());
		assertEquals(0, p[1].myX, 0);
		p[1].gotoPrevMenu();
		idle(1200);
		assertTrue(p[0].isCurrentMenu && !p[1].isCurrentMenu);
		assertEquals(0, p[0].getPosition().x, 0);
	}
}

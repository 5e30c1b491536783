/*
 * Plays the jewel board with real touches. setUp launches MainActivity with sound on and the paid
 * flag set; enterGame then taps into a new or a continued game. board replaces the generated
 * jewels with a fixed layout, one string per column, bottom cell first, each digit a jewel type.
 * Tests tap cells and advance the looper, then read results back through cols, the board array and
 * the static score and level in MyGameLayer. The same coordinate helpers drive the pause, game
 * over and title screens.
 */
package com.weldelix.damaging.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.weldelix.damaging.Global;
import com.weldelix.damaging.Harness;
import com.weldelix.damaging.MainActivity;
import com.weldelix.damaging.MainData;
import com.weldelix.damaging.engine.UICustomCCMenu;
import com.weldelix.damaging.scene.GameOverScene;
import com.weldelix.damaging.scene.GameScene;
import com.weldelix.damaging.scene.PauseScene;
import com.weldelix.damaging.scene.TitleScene;

import java.time.Duration;
import java.util.Arrays;

import org.cocos2d.menus.CCMenuItemImage;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	MainActivity a;
	MyGameLayer l;
	JewelManager m;
	/**
	 * Counts calls to onItem from the menu item that the last test adds.
	 */
	int items;

	@Before
	public void setUp() throws Exception {
		Harness.setUp();
		// the sound flag is static across tests
		MainData.FlagSound = true;
		// paid: no icon or house ad views over the board
		RuntimeEnvironment.getApplication().getSharedPreferences("preference", 0).edit().putBoolean(MainData.KEY_PAID, true).commit();
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(1500);
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * y is given bottom-up, like board cells, and flipped with 960 - y into view coordinates.
	 */
	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, 960 - y, 0);
		a.dispatchTouchEvent(e);
		e.recycle();
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		idle(20);
		touch(MotionEvent.ACTION_UP, x, y);
		idle(40);
	}

	void tapJewel(int i, int j) {
		// Cells are 64 px squares from x 0 and y 100, counted from the bottom; cell (1, 0) is
		// tapped at (96, 132).
		tap(i * 64 + 32, j * 64 + 132);
	}

	/**
	 * (320, 630) on the title opens the game start scene, where button picks the entry: 510 starts
	 * a new game and 370 continues a saved one.
	 */
	void enterGame(float button) {
		tap(320, 630);
		idle(200);
		tap(320, button);
		idle(800);
		l = GameScene.getInstance().myGameLayer;
		m = l.myJewelManager;
	}

	void board(String... cols) {
		// Both the sprites and the array are cleared before addJewel refills them; an empty string
		// leaves its column empty.
		m.myNode.removeAllChildren(true);
		for (Jewel[] c : m.myJewelArray)
			Arrays.fill(c, null);
		for (int i = 0; i < cols.length; i++)
			for (int j = 0; j < cols[i].length(); j++)
				m.addJewel(i, j, cols[i].charAt(j) - '0');
	}

	String cols() {
		// Writes each column bottom-up with "." for empty cells, trims trailing dots and joins
		// with "|", then drops trailing empty columns. Columns [2, empty], [3], [4], [5, 5] give
		// "2|3|4|55".
		String s = "";
		for (Jewel[] c : m.myJewelArray) {
			String t = "";
			for (Jewel j : c)
				t += j == null ? "." : j.myType;
			s += t.replaceAll("\\.+$", "") + "|";
		}
		return s.replaceAll("\\|+$", "");
	}

	CCNode top() {
		return CCDirector.sharedDirector().getRunningScene().getChildren().get(0);
	}

	boolean shows(String png) {
		// Compares by reference against the texture that CCTexture2D.load returns for png, and
		// only among visible sprites.
		for (CCNode n : top().getChildren())
			if (n instanceof CCSprite && n.getVisible() && ((CCSprite) n).getTexture() == CCTexture2D.load(png))
				return true;
		return false;
	}

	SharedPreferences prefs() {
		return a.getSharedPreferences("Preferences", 0);
	}

	boolean playing() {
		return Global.BGM[Global.CURRENT_BGM].isPlaying();
	}

	/**
	 * The menu item reaches this method through its selector name "onItem".
	 */
	public void onItem(Object sender) {
		items++;
	}

	@Test
	public void tapSelectsGroupThenPopsItAndJewelsFall() {
		enterGame(510);
		board("112", "13", "4", "55");
		// In "112","13","4","55", cell (0, 1) joins (0, 0) and (1, 0) into a group of three type-1
		// jewels; selecting it shows the text but scores nothing.
		tapJewel(0, 1);
		assertTrue(m.myJewelArray[0][0].isSelected() && m.myJewelArray[1][0].isSelected());
		assertFalse(m.myJewelArray[0][2].isSelected() || m.myJewelArray[1][1].isSelected());
		assertTrue(l.mySelectedJewelText.getVisible() && l.mySelectedPtText.getVisible());
		assertEquals(60, l.mySelectedPtText.getContentSize().width, 0);
		assertEquals(0, MyGameLayer.myScore);
		// Tapping any member of the selection pops it: 5 × 3² = 45 points, and after 500 ms the
		// jewels above fall to give "2|3|4|55".
		tapJewel(1, 0);
		assertEquals(45, MyGameLayer.myScore);
		assertTrue(m.myJewelArray[0][1].myBubbledFlag && l.myStarImage.getVisible());
		idle(500);
		assertEquals("2|3|4|55", cols());
		tapJewel(3, 1);
		assertTrue(m.myJewelArray[3][0].isSelected());
		// A lone jewel with no same-type neighbour ends the selection without selecting itself.
		tapJewel(2, 0);
		assertFalse(m.myJewelArray[3][0].isSelected() || m.mySelectedJewelFlag || l.mySelectedJewelText.getVisible());
	}

	@Test
	public void fallenGroupCentresOnItsNewCells() {
		enterGame(510);
		board("22");
		tapJewel(0, 0);
		// The centre of a bottom pair of 2s; in "1122", popping the 1s drops the 2s into the same
		// cells, so the centre must match.
		CGPoint c = m.getBubbleCenter();
		board("1122");
		tapJewel(0, 0);
		tapJewel(0, 0);
		idle(500);
		tapJewel(0, 0);
		assertEquals(c.x + "," + c.y, m.getBubbleCenter().x + "," + m.getBubbleCenter().y);
	}

	@Test
	public void popScoresSquareAndAdvancesApplesSignsAndClearBanner() {
		enterGame(510);
		board("1111111111", "11111", "2222222", "33");
		// Seven 2s score 5 × 7² = 245.
		tapJewel(2, 0);
		tapJewel(2, 0);
		assertEquals(245, MyGameLayer.myScore);
		idle(400);
		assertTrue(l.myAppleImage[2].getVisible() && !l.myAppleImage[3].getVisible());
		assertTrue(l.mySignImage[0].getScaleX() > 0);
		assertFalse(l.myStageClearImage.getVisible());
		idle(1500);
		tapJewel(0, 9);
		tapJewel(1, 4);
		// The ten and five 1s are now side by side and pop as one group of 15: 5 × 15² = 1125,
		// which also shows the stage clear banner.
		assertEquals(245 + 1125, MyGameLayer.myScore);
		assertTrue(l.myStageClearImage.getVisible());
		idle(100);
		assertTrue(l.mySignImage[2].getScaleX() > 0 && l.mySignImage[0].getScaleX() == 0);
		idle(1100);
		assertTrue(l.myAppleImage[10].getVisible());
		// Group size against the sign that shows: 6 shows none, 9 shows sign 0, 10 and 13 show
		// sign 1, 17 shows sign 2 and 18 shows sign 3.
		int[] n = { 6, 9, 10, 13, 17, 18 }, sign = { -1, 0, 1, 1, 2, 3 };
		for (int k = 0; k < n.length; k++) {
			idle(1500);
			l.showSign(n[k], CGPoint.ccp(320, 480));
			idle(150);
			for (int s = 0; s < 4; s++)
				assertEquals(n[k] + "/" + s, s == sign[k], l.mySignImage[s].getScaleX() > 0);
		}
	}

	@Test
	public void stageEndWithFewJewelsAddsBonusAndStartsNextLevel() {
		enterGame(510);
		board("11", "2", "3");
		// Popping the pair scores 5 × 2² = 20; the two single jewels left cannot pop, so the stage
		// ends with 1900 bonus points.
		tapJewel(0, 0);
		tapJewel(0, 1);
		idle(500);
		assertEquals("2|3", cols());
		assertEquals(20 + 1900, MyGameLayer.myScore);
		assertTrue(l.myBonusImage.getVisible());
		idle(3600);
		assertEquals(2, MyGameLayer.myLevel);
		assertEquals(100, m.getJewelCount());
		assertTrue(l.myAppleImage[4].getVisible() && !l.myAppleImage[10].getVisible() && !l.myBonusImage.getVisible());
		assertEquals(50000, Global.getLevelScore(16));
		assertEquals(46000, Global.getLevelScore(15));
	}

	@Test
	public void stageEndShortOfGoalEndsInGameOverWithNewHighScore() {
		enterGame(510);
		// At level 2 with 1000 points, popping "11" gives 1020 and leaves no pairs. The stage ends
		// in game over and 1020 is saved as the high score.
		MyGameLayer.myLevel = 2;
		MyGameLayer.myScore = 1000;
		board("11", "23232", "32323");
		tapJewel(0, 0);
		tapJewel(0, 0);
		idle(500);
		assertEquals(1020, MyGameLayer.myScore);
		idle(4000);
		assertTrue(top() instanceof GameOverScene);
		assertEquals(1020, prefs().getInt("KEY_HIGH_SCORE", 0));
		assertTrue(shows("3.game/obj_newrecord-hd.png"));
		// (320, 450) on the game over screen starts a new game layer with the score reset to 0.
		tap(320, 450);
		idle(800);
		assertTrue(top() instanceof MyGameLayer && top() != l);
		assertEquals(0, MyGameLayer.myScore);
	}

	@Test
	public void gameOverTyingHighScoreIsNoRecordAndHomeShowsTitle() {
		prefs().edit().putInt("KEY_HIGH_SCORE", 500).commit();
		enterGame(510);
		// A score equal to the saved high score of 500 does not count as a new record; (320, 320)
		// then goes home.
		MyGameLayer.myScore = 500;
		l.onGameOver();
		idle(1000);
		assertTrue(top() instanceof GameOverScene);
		assertFalse(shows("3.game/obj_newrecord-hd.png"));
		tap(320, 320);
		idle(800);
		assertTrue(top() instanceof TitleScene);
	}

	@Test
	public void pauseOnlyWhilePairsLeftResumeAndRetry() {
		enterGame(510);
		assertTrue(playing());
		board("12", "21");
		// (594, 918) is the pause button; with "12","21" no pair is left, so the tap does nothing.
		tap(594, 918);
		idle(700);
		assertSame(l, top());
		board("11");
		tap(594, 918);
		idle(700);
		assertTrue(top() instanceof PauseScene);
		assertFalse(playing());
		// (320, 650) resumes the same layer and its music; (320, 510) below retries with a fresh
		// board of 100 jewels.
		tap(320, 650);
		idle(100);
		assertSame(l, top());
		assertTrue(playing());
		tap(594, 918);
		idle(700);
		tap(320, 510);
		idle(800);
		assertTrue(top() instanceof MyGameLayer && top() != l);
		assertEquals(100, ((MyGameLayer) top()).myJewelManager.getJewelCount());
	}

	@Test
	public void saveAndHomeThenContinueRestoresTheGame() {
		enterGame(510);
		board("1234", "55", "6", "7");
		MyGameLayer.myLevel = 4;
		MyGameLayer.myScore = 9000;
		// (320, 370) in the pause scene saves the game and goes home; continuing restores level,
		// score, layout and the first myTypeCount random types, which is 5 here, and then sets
		// KEY_LEVEL to 0.
		m.myRandomTypeArray = new int[] { 7, 6, 5, 4, 3, 2, 1, 8 };
		tap(594, 918);
		idle(700);
		tap(320, 370);
		idle(800);
		assertTrue(top() instanceof TitleScene);
		MyGameLayer.myLevel = MyGameLayer.myScore = 0;
		enterGame(370);
		assertEquals(4, MyGameLayer.myLevel);
		assertEquals(9000, MyGameLayer.myScore);
		assertEquals("1234|55|6|7", cols());
		assertArrayEquals(new int[] { 7, 6, 5, 4, 3 }, Arrays.copyOf(m.myRandomTypeArray, m.myTypeCount));
		assertEquals(0, prefs().getInt("KEY_LEVEL", -1));
	}

	@Test
	public void groupSearchEndCheckAndColumnShift() {
		enterGame(510);
		board("1121", "12", "21");
		// findSelectArray counts the connected same-type cells from a start cell: (0, 0), (0, 1)
		// and (1, 0) give 3. A cell already marked bubbled is left out, which gives 2.
		assertEquals(3, m.findSelectArray(0, 0));
		m.myJewelArray[1][0].myBubbledFlag = true;
		assertEquals(2, m.findSelectArray(0, 1));
		// checkEnd is true once no two neighbouring cells share a type, including on an empty
		// board.
		assertFalse(m.checkEnd());
		board("12", "21");
		assertTrue(m.checkEnd());
		board("1", "1");
		assertFalse(m.checkEnd());
		board();
		assertTrue(m.checkEnd());
		board("123", "45", "6", "", "78", "1");
		// moveJewel removes the bubbled jewels, lets the rest fall and shifts columns left over
		// empty ones, so the six columns become "13|45|78". Each moved jewel's myI and myJ follow
		// it, and after 200 ms the hit test finds it at its new cell.
		m.myJewelArray[0][1].myBubbledFlag = m.myJewelArray[2][0].myBubbledFlag = m.myJewelArray[5][0].myBubbledFlag = true;
		m.moveJewel();
		assertEquals("13|45|78", cols());
		Jewel j = m.myJewelArray[2][1];
		assertEquals(2, j.myI);
		assertEquals(1, j.myJ);
		idle(200);
		assertSame(j, m.getTouchJewel(CGPoint.ccp(2 * 64 + 32, 64 + 132)));
	}

	@Test
	public void customMenuTakesTouchAheadWithoutSwallowingAndGameLayerPauseHoldsStageEnd() {
		enterGame(510);
		board("11", "23");
		// The menu sits on cell (0, 0). Its item fires on the tap, and the same tap still selects
		// the group below it.
		UICustomCCMenu menu = new UICustomCCMenu();
		menu.addChild(CCMenuItemImage.item("3.game/btn_pause_off-hd.png", "3.game/btn_pause_on-hd.png", this, "onItem"));
		menu.setPosition(32, 132);
		l.addChild(menu);
		tapJewel(0, 0);
		assertEquals(1, items);
		assertTrue(m.myJewelArray[0][1].isSelected());
		tapJewel(0, 1);
		idle(500);
		assertEquals(20 + 1900, MyGameLayer.myScore);
		// l.pause holds the stage end through 4000 ms at level 1; after resume, 3600 ms are enough
		// to reach level 2.
		l.pause();
		idle(4000);
		assertEquals(1, MyGameLayer.myLevel);
		l.resume();
		idle(3600);
		assertEquals(2, MyGameLayer.myLevel);
	}
}

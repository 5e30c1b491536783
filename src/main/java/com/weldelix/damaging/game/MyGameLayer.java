/*
 * Runs one play screen of a tap-to-pop tile board, where a tile group is scored by the square of
 * its size. Touches go to the board manager, which finds and marks connected groups; a second tap
 * on a marked group pops it, adds to the score and triggers the apple progress meter, praise
 * signs, star burst and stage-clear banner. Each frame, tick() eases the shown score toward the
 * real one and asks the manager whether the stage has ended. stageEnd() then either advances the
 * level through gotoNextStage() or leaves for the game-over scene. createGame() starts fresh,
 * while continueGame() rebuilds the screen and restores the board that saveGame() wrote.
 */
package com.weldelix.damaging.game;

import android.view.MotionEvent;

import com.weldelix.damaging.Global;
import com.weldelix.damaging.Puyoponyo;
import com.weldelix.damaging.Util;
import com.weldelix.damaging.engine.DataManager;
import com.weldelix.damaging.engine.GameLayer;
import com.weldelix.damaging.scene.GameOverScene;
import com.weldelix.damaging.scene.GameScene;
import com.weldelix.damaging.scene.PauseScene;

import java.util.ArrayList;

import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.instant.CCHide;
import org.cocos2d.actions.instant.CCShow;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItemImage;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabelAtlas;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.transitions.CCFadeTransition;
import org.cocos2d.types.CGPoint;

public class MyGameLayer extends GameLayer {
	
	// UI
	CCSprite myBG;
	CCSprite myLevelImage, myScoreImage;
	CCSprite mySelectedJewelImage, mySelectedPtImage;
	CCSprite mySlashImage;
	CCSprite myBonusImage;
	CCSprite myLevelupImage;
	CCSprite myStageClearImage;
	CCLabelAtlas myLevelText, myScoreText;
	CCLabelAtlas myStageScoreText;
	CCLabelAtlas mySelectedJewelText, mySelectedPtText;
	CCSprite mySelectedSlashImage;
	/**
	 * Eleven progress frames, index 0 to 10, matching the 0..10 range returned by getAppleScore().
	 */
	CCSprite[] myAppleImage = new CCSprite[11];

	CCMenuItemImage myPauseBtn;
	
	// Signs
	CCSprite[] mySignImage = new CCSprite[4];
	CCSprite myStarImage;	
	
	JewelManager myJewelManager = new JewelManager();
	
	/**
	 * Static, so level and score belong to the class rather than to one layer and stay readable
	 * from other scenes after this layer is replaced.
	 */
	public static int myLevel = 0;
	public static int myScore = 0;
	public static int myHighScore = 0;
	
	/**
	 * Score currently drawn on screen; updateScore() moves it toward myScore a step at a time, so
	 * it lags behind real scoring.
	 */
	int myDisplayScore;
	float myTimeDuration;
	/**
	 * Set once the stage-clear banner has played for the current level, so that
	 * showStageClearImage() fires it only once per stage.
	 */
	boolean myShowStageClear;
	/**
	 * Index of the highest apple frame currently shown; showApple() reveals frames from here
	 * upward.
	 */
	int myCurrApple;

	public MyGameLayer() {
		Util.setScaleNode(this);
		Util.setBottomAlignNode(this);
	}
	
	@Override
	public boolean ccTouchesBegan(MotionEvent event) {
		return super.ccTouchesBegan(event);
	}
	
	@Override
	public boolean ccTouchesEnded(MotionEvent event) {
		// Touch coordinates arrive in view space with y downward; the director converts them to
		// the GL space that the board positions use.
		CGPoint touchPoint = CCDirector.sharedDirector().convertToGL(CGPoint.ccp(event.getX(), event.getY()));
		Jewel jewel = myJewelManager.getTouchJewel(touchPoint);
		if (jewel != null) {		
			Global.playEff(Global.EFF_TOUCH);
			
			// Nothing is marked yet, so this tap only selects: a group of at least two tiles gets
			// marked and its size and value are shown.
			if (myJewelManager.mySelectedJewelFlag == false) {
				int count = myJewelManager.findSelectArray(jewel.myI, jewel.myJ);
				
				if (count >= 2) {
					myJewelManager.setSelectedJewel();					
					myJewelManager.mySelectedJewelFlag = true;
					showSelectedScore(count);
				}
			}			
			else if (jewel.isSelected()) {
				// Bubble!
				CGPoint center = myJewelManager.getBubbleCenter();
				int count = myJewelManager.playBubbleAnimation(jewel.myType);
				
				Global.playEff(Global.EFF_BUBBLE);
				
				myJewelManager.clearSelectedJewel();					
				// Score grows with the square of the group size; see getScoreByCount().
				myScore += getScoreByCount(count);
				
				showApple(getAppleScore());
				showSign(count, center);
				
				shakeSelectedScore();
				showStarImage();
				
				showStageClearImage();
			}
			else {
				// Tapping outside the marked group switches the selection. The old marks are
				// cleared before the new group is marked, and a lone tile leaves nothing selected.
				int count = myJewelManager.findSelectArray(jewel.myI, jewel.myJ);
				myJewelManager.clearSelectedJewel();
				
				if (count >= 2) {		
					myJewelManager.setSelectedJewel();						
					myJewelManager.mySelectedJewelFlag = true;
					showSelectedScore(count);
				}
				else {
					myJewelManager.mySelectedJewelFlag = false;
					hideSelectedScore();
				}
			}
		}
			
		return super.ccTouchesBegan(event);
	}

	/**
	 * Resumes a saved game. initJewel() must run before initUI(), because initUI() pulls star and
	 * apple frames from the sprite frame cache that initJewel() fills, and the manager must be
	 * initialised before loadGame() adds tiles to it.
	 */
	public void continueGame() {
		myTimeDuration = 0;
		myShowStageClear = false;
		
		initJewel();
		initUI();
		
		myJewelManager.init(0, 100, this);
		loadGame();
		
		setApple(getAppleScore());
		// If the restored score already meets this level's goal, the banner is marked as played so
		// it does not replay on the first pop.
		if (myScore >= Global.getLevelScore(myLevel)) {
			myShowStageClear = true;
		}
	}


	/**
	 * Starts a new game at level 1 with score, shown score and apple meter at zero, then lets the
	 * manager deal a fresh board.
	 */
	public void createGame() {
		myTimeDuration = 0;
		myLevel = 1;
		myScore = 0;
		myDisplayScore = 0;
		myShowStageClear = false;
		myCurrApple = 0;
		
		initJewel();
		initUI();
		
		myJewelManager.init(0, 100, this);
		myJewelManager.newGame();
	}
	
	/**
	 * Converts progress within the current level into 0..10 apples, measured from the previous
	 * level's goal to this one's. For example, with goals of 1000 and 3000 and a score of 1900:
	 * stageGoal is 2000, stageScore is 900, and 900 * 10 / 2000 gives 4 by integer division.
	 */
	int getAppleScore() {
		int goal = Global.getLevelScore(myLevel);
		int start = 0;
		
		if (myLevel > 1) start = Global.getLevelScore(myLevel - 1);
		int stageGoal = goal - start;
		
		int stageScore = myScore - start;
		
		// Anything at or past the goal is capped at 10, the last index of myAppleImage.
		if (stageScore >= stageGoal) {
			return 10;
		}
		else {
			return stageScore * 10 / stageGoal;
		}
	}

	/**
	 * Square scoring rewards large groups: 2 tiles give 20 points, 4 give 80 and 10 give 500.
	 */
	public int getScoreByCount(int count) {
		return count * 5 * count;
	}

	/**
	 * Called by name from the delayed CCCallFunc in stageEnd(), so it must keep this name and
	 * signature. It slides the level-up banner back to its off-screen start position, clears the
	 * board and moves to the next level.
	 */
	public void gotoNextStage() {
		myLevelupImage.runAction(CCMoveTo.action(0.1f, Util.pos(Util.g_fBaseImageWidth + 200, Util.g_fBaseImageHeight/2)));
		myJewelManager.reset();
		myLevel += 1;
		myShowStageClear = false;
		
		// setApple() switches at once to the new level's frame without animation; myCurrApple is
		// updated with it.
		setApple(getAppleScore());
		hideBonusScore();		
		// If the score carried over already meets the new level's goal, the stage-clear banner
		// plays right away.
		showStageClearImage();
	}
	
	/**
	 * Hides the bonus line and every part of the selection readout, which share screen positions.
	 */
	void hideBonusScore() {
		mySelectedJewelImage.setVisible(false);
		mySelectedSlashImage.setVisible(false);
		mySelectedJewelText.setVisible(false);

		mySelectedPtImage.setVisible(false);
		mySelectedPtText.setVisible(false);
		
		myBonusImage.setVisible(false);
	}
	
	void hideSelectedScore() {
		mySelectedJewelImage.setVisible(false);
		mySelectedPtImage.setVisible(false);
		
		mySelectedSlashImage.setVisible(false);
		mySelectedJewelText.setVisible(false);
		mySelectedPtText.setVisible(false);
		myBonusImage.setVisible(false);		
	}
	
	void hideStarImage() {
		myStarImage.setVisible(false);
	}
	
	void initJewel() {
		// load jewel image
		for (int i=0; i<JewelManager.JEWEL_MAX_TYPE; i++) {
			// For each tile type, loads the tile, burst and bubble sheets; each plist registers
			// its frames by name in the shared cache.
			CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("3.game/jewel/jewel_" + i + "-hd.plist");
			CCSpriteSheet spriteSheet = CCSpriteSheet.spriteSheet("3.game/jewel/jewel_" + i + "-hd.png");
			addChild(spriteSheet);			
			
			CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("3.game/jewel/obj_burst_" + i + "-hd.plist");
			CCSpriteSheet spriteSheet2 = CCSpriteSheet.spriteSheet("3.game/jewel/obj_burst_" + i + "-hd.png");
			addChild(spriteSheet2);
			
			// Runs only for j = 1, so one bubble sheet is loaded per type.
			for (int j=1; j<=1; j++) {
				CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("3.game/jewel/obj_bubble_" + i + "_" + j + "-hd.plist");
				CCSpriteSheet spriteSheet3 = CCSpriteSheet.spriteSheet("3.game/jewel/obj_bubble_" + i + "_" + j + "-hd.png");
				addChild(spriteSheet3);
			}			
		}
		
		// load star images
		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("3.game/obj_score_star-hd.plist");		
		CCSpriteSheet spriteSheet = CCSpriteSheet.spriteSheet("3.game/obj_score_star-hd.png");
		addChild(spriteSheet);		
		
		// load apple images
		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("3.game/obj_apple-hd.plist");
		CCSpriteSheet spriteSheet2 = CCSpriteSheet.spriteSheet("3.game/obj_apple-hd.png");
		addChild(spriteSheet2);		
	}

	void initUI() {
		// Every sprite and label here is created anew on each call, so this is meant to run once
		// per layer, from createGame() or continueGame().
		myBG = CCSprite.sprite("3.game/bg_game-iphone5.png");
		myBG.setPosition(Util.pos(Util.g_fBaseImageWidth/2, Util.g_fBaseImageHeight2/2));
		addChild(myBG, Global.BG_LAYER);
		
		myLevelImage = CCSprite.sprite("3.game/obj_text_head_level-hd.png");
		myLevelImage.setPosition(Util.pos(10, 950));
		myLevelImage.setAnchorPoint(CGPoint.ccp(0, 1));
		addChild(myLevelImage, Global.LAYER_UI);
		
		myScoreImage = CCSprite.sprite("3.game/obj_text_head_score-hd.png");
		myScoreImage.setPosition(Util.pos(10, 900));
		myScoreImage.setAnchorPoint(CGPoint.ccp(0, 1));
		addChild(myScoreImage, Global.LAYER_UI);

		mySelectedJewelImage = CCSprite.sprite("3.game/obj_text_head_jewel-hd.png");
		mySelectedJewelImage.setPosition(Util.pos(184, 824));
		mySelectedJewelImage.setScale(0.9f);
		addChild(mySelectedJewelImage, Global.LAYER_UI);		

		mySelectedPtImage = CCSprite.sprite("3.game/obj_text_head_pt-hd.png");
		mySelectedPtImage.setPosition(Util.pos(412, 824));
		mySelectedPtImage.setScale(0.9f);
		addChild(mySelectedPtImage, Global.LAYER_UI);		
		
		mySelectedSlashImage = CCSprite.sprite("3.game/obj_text_head_slash-hd.png");
		mySelectedSlashImage.setPosition(Util.pos(252, 830));
		addChild(mySelectedSlashImage, Global.LAYER_UI);		
		
		
		myBonusImage = CCSprite.sprite("3.game/obj_text_head_bonus-hd.png");
		myBonusImage.setPosition(Util.pos(184, 828));
		addChild(myBonusImage, Global.LAYER_UI);

		myLevelupImage = CCSprite.sprite("3.game/obj_text_levelup-hd.png");
		// Starts 200 units past the right edge; stageEnd() slides it in and gotoNextStage() snaps
		// it back here.
		myLevelupImage.setPosition(Util.pos(Util.g_fBaseImageWidth + 200, Util.g_fBaseImageHeight/2));
		addChild(myLevelupImage, Global.LAYER_UI + 10);
		
		myStageClearImage = CCSprite.sprite("3.game/obj_text_clear-hd.png");
		myStageClearImage.setPosition(Util.pos(Util.g_fBaseImageWidth/2, 580));
		addChild(myStageClearImage, Global.LAYER_UI + 10);
		// Hidden until showStageClearImage() fades it in.
		myStageClearImage.setAnchorPoint(0.5f, 0.5f);
		myStageClearImage.setVisible(false);
		
		// The menu item calls onPauseButton by name on this layer when tapped.
		myPauseBtn = CCMenuItemImage.item("3.game/btn_pause_off-hd.png", "3.game/btn_pause_on-hd.png",
				this, "onPauseButton");
		myPauseBtn.setPosition(Util.pos(594, 918));
		
		CCMenu myMenu = CCMenu.menu(myPauseBtn);
		addChild(myMenu, Global.LAYER_UI);
		// The menu sits at the origin so the button's own position is taken as a layer position.
		myMenu.setPosition(0, 0);
		
		// Atlas label reading 26x36 glyph cells from the image, starting at the character '0', so
		// only digits can be shown.
		myLevelText = CCLabelAtlas.label("", "3.game/obj_text_score-hd.png", 26, 36, '0');
		myLevelText.setAnchorPoint(CGPoint.ccp(0, 1));
		myLevelText.setPosition(Util.pos(135, 948));
		addChild(myLevelText, Global.LAYER_UI);		
		
		myScoreText = CCLabelAtlas.label("", "3.game/obj_text_score-hd.png", 26, 36, '0');
		myScoreText.setAnchorPoint(CGPoint.ccp(0, 1));
		myScoreText.setPosition(Util.pos(135,  898));
		addChild(myScoreText, Global.LAYER_UI);
		
		mySlashImage =  CCSprite.sprite("3.game/obj_text_head_slash-hd.png");
		mySlashImage.setPosition(Util.pos(302, 880));
		addChild(mySlashImage, Global.LAYER_UI);
		
		myStageScoreText =  CCLabelAtlas.label("", "3.game/obj_text_clearscore-hd.png", 18, 26, '0');
		myStageScoreText.setAnchorPoint(CGPoint.ccp(0, 1));
		myStageScoreText.setPosition(Util.pos(310,  888));
		addChild(myStageScoreText, Global.LAYER_UI);		
		
		mySelectedJewelText =  CCLabelAtlas.label("", "3.game/obj_text_head-hd.png", 30, 40, '0');
		mySelectedJewelText.setAnchorPoint(CGPoint.ccp(1, 0));
		mySelectedJewelText.setPosition(Util.pos(122,  810));
		addChild(mySelectedJewelText, Global.LAYER_UI);			
		
		mySelectedPtText =  CCLabelAtlas.label("", "3.game/obj_text_head-hd.png", 30, 40, '0');
		mySelectedPtText.setAnchorPoint(CGPoint.ccp(1, 0));
		mySelectedPtText.setPosition(Util.pos(383,  810));
		addChild(mySelectedPtText, Global.LAYER_UI);	
		
		// add star animation
		CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("obj_score_star_1.png");
		myStarImage = CCSprite.sprite(frame);
		myStarImage.setPosition(Util.pos(260, 850));
		addChild(myStarImage, Global.LAYER_UI+1);				
		
		// images
		mySignImage[0] = CCSprite.sprite("3.game/obj_text_good-hd.png");
		mySignImage[1] = CCSprite.sprite("3.game/obj_text_great-hd.png");
		mySignImage[2] = CCSprite.sprite("3.game/obj_text_excellent-hd.png");
		mySignImage[3] = CCSprite.sprite("3.game/obj_text_marvellous-hd.png");
		
		for (int i=0; i<4; i++) {
			addChild(mySignImage[i], Global.LAYER_UI+10);
			// Scale 0 keeps each sign invisible while still attached; showSign() grows it in and
			// shrinks it back to 0.
			mySignImage[i].setScale(0);
		}
		
		// All eleven apple frames are stacked at one top-right spot and hidden; the meter works by
		// toggling which frames are visible.
		for (int i=0; i<=10; i++) {
			CCSpriteFrame frame2 = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("obj_apple_"+i+".png");
			myAppleImage[i] = CCSprite.sprite(frame2);
			myAppleImage[i].setPosition(Util.pos(Util.g_fBaseImageWidth - 105, Util.g_fBaseImageHeight - 82));
			addChild(myAppleImage[i], Global.OBJ_LAYER+1);
			myAppleImage[i].setVisible(false);								
		}
		
		hideSelectedScore();
		hideStarImage();		
	}

	/**
	 * Restores the state written by saveGame(), using the same keys and defaults of level 1 and
	 * score 0. The shown score starts equal to the real score, so no count-up runs after loading.
	 */
	public void loadGame() {
		DataManager mDataManager = Puyoponyo.getInstance().mDataManager;

		myLevel = mDataManager.getData("KEY_LEVEL", 1);
		myScore = mDataManager.getData("KEY_SCORE", 0);
		myDisplayScore = myScore;
		
		// jewels		
		for (int i=0; i<JewelManager.JEWEL_MAX_I; i++) {
			for (int j=0; j<JewelManager.JEWEL_MAX_J; j++) {
				String s = "JEWEL"+i+"_"+j;
				int type = mDataManager.getData(s, 0);
				// A stored type of 0 marks an empty cell, as written by saveGame() for null slots.
				if (type == 0) continue;
				
				myJewelManager.addJewel(i, j, type);
			}
		}
		
		myJewelManager.myTypeCount = mDataManager.getData("KEY_TYPE_COUNT", Global.INIT_JEWEL_TYPE_COUNT);
		for (int i=0; i<myJewelManager.myTypeCount; i++) {
			// Without saved data, the type order defaults to 1, 2, 3 and so on.
			myJewelManager.myRandomTypeArray[i] = mDataManager.getData("KEY_TYPE_"+i, i+1);
		}				
		
		myJewelManager.myBubbleDuration = 0.01f; 
	}
	
	/**
	 * Called by name from stageEnd() after a 3 second delay; swaps in the game-over scene with a
	 * 0.8 second fade.
	 */
	public void onGameOver() {
		CCFadeTransition fader = CCFadeTransition.transition(0.8f, GameOverScene.scene());
        CCDirector.sharedDirector().replaceScene(fader);
        
        // just release it
        GameScene._instance = null;	
	}
	
	public void onPauseButton(Object sender) {
		// Pausing is allowed only while checkEnd() reports false. pushScene keeps this scene
		// underneath, so the pause scene can pop back to it.
		if (myJewelManager.checkEnd() == false) {
			Global.playEff(Global.EFF_BUTTON);		
			CCFadeTransition fade = CCFadeTransition.transition(0.5f, PauseScene.scene());
			CCDirector.sharedDirector().pushScene(fade);	
		}
	}
	
	@Override
	public void registerWithTouchDispatcher()
	{
		// Targeted delegate with priority 0 that swallows the touches it claims, so they do not
		// reach lower-priority handlers.
		CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, 0, true);
	}	
	

	/**
	 * Stores level, score, every board cell and the tile type order under the keys loadGame()
	 * reads back.
	 */
	public void saveGame() {
		myJewelManager.moveJewel();
		DataManager mDataManager = Puyoponyo.getInstance().mDataManager;
		
		mDataManager.saveData("KEY_LEVEL", myLevel);
		mDataManager.saveData("KEY_SCORE", myScore);
		
		// jewels
		for (int i=0; i<JewelManager.JEWEL_MAX_I; i++) {
			for (int j=0; j<JewelManager.JEWEL_MAX_J; j++) {
				Jewel jewel = myJewelManager.myJewelArray[i][j];
				String s = "JEWEL"+i+"_"+j;
				// Empty cells are written as 0 rather than skipped, so a value left from an
				// earlier save cannot return as a tile.
				if (jewel == null) {
					mDataManager.saveData(s, 0);
				}
				else {			
					mDataManager.saveData(s, jewel.myType);
				}
			}
		}
		
		mDataManager.saveData("KEY_TYPE_COUNT", myJewelManager.myTypeCount);

		// Only the first myTypeCount entries are saved, the same range loadGame() reads.
		for (int i=0; i<myJewelManager.myTypeCount; i++) {
			mDataManager.saveData("KEY_TYPE_"+i, myJewelManager.myRandomTypeArray[i]);
		}		
	}

	/**
	 * Shows exactly frame n and hides the rest at once; it does nothing when n already matches
	 * myCurrApple.
	 */
	void setApple(int n) {
		if (myCurrApple != n) {
			for (int i=0; i<=10; i++) {
				myAppleImage[i].setVisible(false);
			}			
			
			myAppleImage[n].setVisible(true);
			myCurrApple = n;
		}
	}

	/**
	 * Each readout part bumps up 2 units, pauses, drops back, pauses and then hides, for about 0.2
	 * seconds in all. Each node gets its own action objects because a cocos2d action drives one
	 * target at a time.
	 */
	void shakeSelectedScore() {
		CCMoveBy moveAfterBlow = CCMoveBy.action(0.05f, CGPoint.ccp(0, 2));
		CCDelayTime delayAfterBlow = CCDelayTime.action(0.05f);
		CCMoveBy moveAfterBlow2 = CCMoveBy.action(0.05f, CGPoint.ccp(0, -2));
		CCHide hide = CCHide.action();
		CCSequence seq = CCSequence.actions(moveAfterBlow, delayAfterBlow, moveAfterBlow2, delayAfterBlow, hide);
		mySelectedJewelImage.runAction(seq);		

		CCMoveBy moveAfterBlow_2 = CCMoveBy.action(0.05f, CGPoint.ccp(0, 2));
		CCDelayTime delayAfterBlow_2 = CCDelayTime.action(0.05f);
		CCMoveBy moveAfterBlow2_2 = CCMoveBy.action(0.05f, CGPoint.ccp(0, -2));
		CCHide hide_2 = CCHide.action();
		CCSequence seq_2 = CCSequence.actions(moveAfterBlow_2, delayAfterBlow_2, moveAfterBlow2_2, delayAfterBlow_2, hide_2);
		mySelectedPtImage.runAction(seq_2);
		
		CCMoveBy moveAfterBlow_3 = CCMoveBy.action(0.05f, CGPoint.ccp(0, 2));
		CCDelayTime delayAfterBlow_3 = CCDelayTime.action(0.05f);
		CCMoveBy moveAfterBlow2_3 = CCMoveBy.action(0.05f, CGPoint.ccp(0, -2));
		CCHide hide_3 = CCHide.action();
		CCSequence seq_3 = CCSequence.actions(moveAfterBlow_3, delayAfterBlow_3, moveAfterBlow2_3, delayAfterBlow_3, hide_3);
		mySelectedSlashImage.runAction(seq_3);
		
		CCMoveBy moveAfterBlow_4 = CCMoveBy.action(0.05f, CGPoint.ccp(0, 2));
		CCDelayTime delayAfterBlow_4 = CCDelayTime.action(0.05f);
		CCMoveBy moveAfterBlow2_4 = CCMoveBy.action(0.05f, CGPoint.ccp(0, -2));
		CCHide hide_4 = CCHide.action();
		CCSequence seq_4 = CCSequence.actions(moveAfterBlow_4, delayAfterBlow_4, moveAfterBlow2_4, delayAfterBlow_4, hide_4);
		mySelectedJewelText.runAction(seq_4);
		
		CCMoveBy moveAfterBlow_5 = CCMoveBy.action(0.05f, CGPoint.ccp(0, 2));
		CCDelayTime delayAfterBlow_5 = CCDelayTime.action(0.05f);
		CCMoveBy moveAfterBlow2_5 = CCMoveBy.action(0.05f, CGPoint.ccp(0, -2));
		CCHide hide_5 = CCHide.action();
		CCSequence seq_5 = CCSequence.actions(moveAfterBlow_5, delayAfterBlow_5, moveAfterBlow2_5, delayAfterBlow_5, hide_5);
		mySelectedPtText.runAction(seq_5);			
	}
	
	/**
	 * Reveals frames from myCurrApple up to n, one every 0.1 seconds, without hiding lower frames.
	 * Moving from 3 to 6 shows frames 3, 4, 5 and 6 after 0, 0.1, 0.2 and 0.3 seconds.
	 */
	void showApple(int n) {
		if (myCurrApple != n) {
			for (int i=myCurrApple; i<=n; i++) {
				CCDelayTime delay = CCDelayTime.action((i - myCurrApple) * 0.1f);
				CCShow s = CCShow.action();
				CCSequence seq = CCSequence.actions(delay, s);
				myAppleImage[i].runAction(seq);				
			}

			myCurrApple = n;
		}
	}
	
	/**
	 * Reuses the points slot of the selection readout to show the end-of-stage bonus, with the
	 * bonus heading standing in for the tile count.
	 */
	void showBonusScore(int n) {
		mySelectedJewelImage.setVisible(false);
		mySelectedSlashImage.setVisible(false);
		mySelectedJewelText.setVisible(false);

		mySelectedPtImage.setVisible(true);
		mySelectedPtText.setVisible(true);
		mySelectedPtText.setString(String.format("%d", n));
		
		myBonusImage.setVisible(true);
	}
	
	/**
	 * Positions are reset first because shakeSelectedScore() moves these nodes, so each new
	 * selection starts from the base layout.
	 */
	void showSelectedScore(int count) {
		mySelectedJewelImage.setPosition(Util.pos(184, 824));
		mySelectedPtImage.setPosition(Util.pos(412, 824));
		mySelectedSlashImage.setPosition(Util.pos(252, 830));
		mySelectedJewelText.setPosition(Util.pos(122, 810));
		mySelectedPtText.setPosition(Util.pos(383, 810));
		
		mySelectedJewelImage.setVisible(true);
		mySelectedPtImage.setVisible(true);
		mySelectedSlashImage.setVisible(true);
		
		mySelectedJewelText.setVisible(true);
		mySelectedJewelText.setString(String.format("%d", count));
		mySelectedPtText.setVisible(true);
		mySelectedPtText.setString(String.format("%d", getScoreByCount(count)));

		myBonusImage.setVisible(false);
	}

	void showSign(int count, CGPoint pos) {
		// Pops of 6 tiles or fewer get no sign; 7 to 9, 10 to 13, 14 to 17 and 18 or more each
		// pick the next sign in order.
		if (count <= 6) {
			return;
		}
		
		CCSprite sign = null;
		
		if (count >= 7 && count < 10) {
			sign = mySignImage[0];
		}
		else if (count >= 10 && count < 14) {
			sign = mySignImage[1];
		}
		else if (count >= 14 && count < 18) {
			sign = mySignImage[2];
		}
		else if (count >= 18) {
			sign = mySignImage[3];
		}
		
		Global.playEff(Global.EFF_SIGN);
		
		// The sign grows to 1.5 in 0.1 seconds, holds for 0.1, settles to 1.0 over 0.2, holds for
		// 0.7, then shrinks to 0 over 0.2, for 1.3 seconds in all.
		CCScaleTo scale = CCScaleTo.action(0.1f, 1.5f);
		CCDelayTime delay = CCDelayTime.action(0.1f);
		CCScaleTo scale2 = CCScaleTo.action(0.2f, 1.0f);
		CCDelayTime delay2 = CCDelayTime.action(0.7f);
		CCScaleTo scale3 = CCScaleTo.action(0.2f, 0.0f);

		CCSequence seq = CCSequence.actions(scale, delay, scale2, delay2, scale3);
		sign.runAction(seq);
		
		sign.setPosition(Util.pos(pos.x, pos.y));
	}

	void showStageClearImage() {
		// The banner plays at most once per level; gotoNextStage() clears the flag.
		if (myShowStageClear) return;
		
		if (myScore >= Global.getLevelScore(myLevel)) {
			// Opacity is set to 0 before the sprite is shown, so it fades in rather than flashing
			// at full strength; it then holds for 2.5 seconds and fades out over 2.
			myStageClearImage.setOpacity(0);
			myStageClearImage.setVisible(true);
			
			CCFadeIn fadein = CCFadeIn.action(0.1f);
			
			CCDelayTime delay = CCDelayTime.action(2.5f);
			
			CCFadeOut fadeout = CCFadeOut.action(2.0f);
			myStageClearImage.runAction(CCSequence.actions(fadein, delay, fadeout));
			myShowStageClear = true;
			
			Global.playEff(Global.EFF_STAGECLEAR);
		}
	}
	
	/**
	 * Plays the star burst over the selection readout. The seven frames are fetched from the cache
	 * by name and played at 0.1 seconds each, with the animation and the opacity actions each
	 * starting after a 0.2 second delay.
	 */
	void showStarImage() {
		myStarImage.setVisible(true);
		myStarImage.setOpacity(0);
		
		ArrayList<CCSpriteFrame> array = new ArrayList<CCSpriteFrame>();

		for (int i=1; i<=7; i++) {
			CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("obj_score_star_"+i+".png");
			array.add(frame);
		}
		
		CCDelayTime delay = CCDelayTime.action(0.2f);
		CCAnimation anim = CCAnimation.animation("anim", 0.1f, array);

		CCFadeIn fadein = CCFadeIn.action(0.1f);
		myStarImage.runAction(CCSequence.actions(delay, fadein));		
		
		CCDelayTime delay2 = CCDelayTime.action(1.2f);
		myStarImage.runAction(delay2);

		CCAnimate animate = CCAnimate.action(anim);
		myStarImage.runAction(CCSequence.actions(delay, animate));		
				
		CCFadeOut fadeout = CCFadeOut.action(1.2f);
		myStarImage.runAction(CCSequence.actions(delay, fadeout));
	}

	/**
	 * Runs when the manager's tick reports the stage over. A bonus based on the number of tiles
	 * left is added before the goal check, so it can lift the score past the goal.
	 */
	public void stageEnd() {
		int bonus = Global.getLevelBonus(myJewelManager.getJewelCount());
		
		if (bonus > 0) {
			myScore += bonus;
			showApple(getAppleScore());
			showBonusScore(bonus);
		}
		
		// burst all remaining jewels
		myJewelManager.playAllBubbleAnimation();
		
		int stageScore = Global.getLevelScore(myLevel);
		
		if (myScore >= stageScore) {			
			CCMoveTo moveto = CCMoveTo.action(0.5f, Util.pos(Util.g_fBaseImageWidth/2, Util.g_fBaseImageHeight/2));
			myLevelupImage.runAction(moveto);
			
			// The level-up banner slides to the center in 0.5 seconds, and gotoNextStage runs 3.5
			// seconds later; CCCallFunc finds that method by name.
			runAction(CCSequence.actions(CCDelayTime.action(3.5f), CCCallFunc.action(this, "gotoNextStage")));
			Global.playEff(Global.EFF_LEVELUP);
		}
		else {
			// Below the goal, the game-over transition runs after a 3 second pause.
			runAction(CCSequence.actions(CCDelayTime.action(3.0f), CCCallFunc.action(this, "onGameOver")));
			Global.playEff(Global.EFF_GAMEOVER);
		}
	}

	@Override
	public void tick(float dt) {
		super.tick(dt);
		// While paused, time, score count-up and board updates all stop; only the base class tick
		// still runs.
		if (myPauseFlag) return;
		
		myTimeDuration += dt;

		updateScore(dt);
		
		// The manager's tick returns true once the stage has ended, which starts stageEnd().
		if (myJewelManager.tick(dt)) {
			stageEnd();
		}
	}	
	
	/**
	 * Also called every frame while the score is flat, because it redraws the level, score and
	 * goal labels each time.
	 */
	public void updateScore(float dt) {
		if (myDisplayScore < myScore) {
			// The step grows with the remaining gap, so the count-up slows as it nears the target.
			// It is at least 1, which ensures progress, and it is capped so the shown score never
			// passes the real one.
			float d = (myScore - myDisplayScore) / Global.SCORE_INC_TIME * dt;
			
			if (d < 1.0f) d = 1.0f;
			
			myDisplayScore += (int)Math.floor(d);
			if (myDisplayScore > myScore) myDisplayScore = myScore;
		}		
		
		String s;
		
		// Zero-padded to fixed widths: level 7 reads "007" and score 1234 reads "001234".
		s = String.format("%03d", myLevel);
		myLevelText.setString(s);
		
		s = String.format("%06d", myDisplayScore);
		myScoreText.setString(s);
		
		s = String.format("%06d", Global.getLevelScore(myLevel));
		myStageScoreText.setString(s);
	}
}

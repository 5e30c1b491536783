/*
 * Shows the game-over screen with the current score, the high score, and Retry and Home buttons.
 * Each scene() call wraps a new layer in a new CCScene and records both statically, so getInstance
 * and getScene return the latest pair. When the score beats the high score, onEnter saves it under
 * KEY_HIGH_SCORE, updates MyGameLayer.myHighScore, submits it to MyRankplat and adds a new-record
 * badge. Each button handler leaves through a half-second fade.
 */
package com.weldelix.damaging.scene;

import com.weldelix.damaging.Global;
import com.weldelix.damaging.MainData;
import com.weldelix.damaging.Puyoponyo;
import com.weldelix.damaging.Util;
import com.weldelix.damaging.engine.DataManager;
import com.weldelix.damaging.game.MyGameLayer;
import com.weldelix.rankplat.MyRankplat;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItemImage;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabelAtlas;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.transitions.CCFadeTransition;
import org.cocos2d.types.CGPoint;

public class GameOverScene extends CCLayer{
	public static GameOverScene _instance = null;
	public static CCScene _scene = null;
	
	CCSprite myBG;
	CCSprite myLogo;
	CCLabelAtlas myScoreText;
	CCLabelAtlas myHighScoreText;
	CCSprite myScoreImage;
	CCSprite myhiScoreImage;
	CCMenuItemImage myRetryBtn;
	CCMenuItemImage myHomeBtn;
	CCSprite myNewRecordImage;
	boolean myNewHighScoreFlag;
	
	public GameOverScene(){
		super();
		// Layout setup is applied to the layer itself, so every child added in onEnter inherits
		// it.
		Util.setScaleNode(this);
		Util.setBottomAlignNode(this);
		
		_instance = this;
	}
	
	public static GameOverScene getInstance(){
		return _instance;
	}
	
	public static CCScene getScene(){
		return _scene;
	}
	
	public static CCScene scene(){
		CCScene scene = CCScene.node();
		_scene = scene;
		scene.addChild(new GameOverScene());
		return scene;
	}
	
	public void onEnter()
	{
		super.onEnter();
		
		// Switches from game music to menu music as the screen appears.
		Global.stopGameMusic();
		Global.playMainMenuMusic();
		
		myBG = CCSprite.sprite("3.game/bg_page-iphone5.png");
		myBG.setPosition(Util.pos(Util.g_fBaseImageWidth / 2,
				Util.g_fBaseImageHeight2 / 2));
		this.addChild(myBG, Global.BG_LAYER);
		
		myLogo = CCSprite.sprite("3.game/title_gameover-hd.png");
		myLogo.setPosition(Util.pos(Util.g_fBaseImageWidth / 2, 830));
		this.addChild(myLogo, Global.LAYER_UI);
		
		myScoreImage = CCSprite.sprite("3.game/obj_text_overscore-hd.png");
		// Anchor (1, 0) pins the image's bottom-right corner at x 260, so the caption ends just
		// left of the digits that start at x 320.
		myScoreImage.setAnchorPoint(1.0f, 0.0f);
		myScoreImage.setPosition(Util.pos(260, 660));
		this.addChild(myScoreImage, Global.LAYER_UI);
		
		myhiScoreImage = CCSprite.sprite("3.game/obj_text_highscore-hd.png");
		myhiScoreImage.setAnchorPoint(1.0f, 0.0f);
		myhiScoreImage.setPosition(Util.pos(260, 550));
		this.addChild(myhiScoreImage, Global.LAYER_UI);
		
		myRetryBtn = CCMenuItemImage.item("3.game/btn_retry_off-hd.png",
				"3.game/btn_retry_on-hd.png", this, "onRetryButton");
		myRetryBtn.setPosition(Util.pos(Util.g_fBaseImageWidth / 2, 450));
		
		myHomeBtn = CCMenuItemImage.item("3.game/btn_home_off-hd.png",
				"3.game/btn_home_on-hd.png", this, "onHomeButton");
		myHomeBtn.setPosition(Util.pos(Util.g_fBaseImageWidth / 2, 320));
		
		CCMenu menu = CCMenu.menu(myRetryBtn, myHomeBtn);
		
		this.addChild(menu, Global.LAYER_UI);
		// With the menu at the origin, the item positions set above act as layer coordinates.
		menu.setPosition(0, 0);
		
		//Calculate if it's the new high score
		myNewHighScoreFlag = false;
		DataManager mDataManager = Puyoponyo.getInstance().mDataManager;
		// The comparison is strict, so a score equal to the record is not saved, sent or badged.
		if(MyGameLayer.myScore > MyGameLayer.myHighScore)
		{
			myNewHighScoreFlag = true;
			mDataManager.saveData("KEY_HIGH_SCORE", MyGameLayer.myScore);
			// The in-memory high score is updated too, so the label below shows the new record.
			MyGameLayer.myHighScore = MyGameLayer.myScore;
			// Both the local score slot and the leaderboard submission use entry 0.
			MyRankplat.getInstance().setScore(0, MyGameLayer.myHighScore);
			MyRankplat.getInstance().sendScore(MyGameLayer.myHighScore, MyRankplat.RANKPLAT_LEADERBOARD_MODE[0]);
			
			myNewRecordImage = CCSprite.sprite("3.game/obj_newrecord-hd.png");
			myNewRecordImage.setPosition(Util.pos(550, 740));
			this.addChild(myNewRecordImage, Global.LAYER_UI);
		}
		
		//Show Score and HighScore
		myHighScoreText = CCLabelAtlas.label("", "3.game/obj_text_score-hd.png", 26, 36, '0');
		// Each digit is a 26x36 atlas cell counted from '0'. Anchor (0, 0.5) makes the number grow
		// rightward from x 320, centred vertically.
		myHighScoreText.setAnchorPoint(CGPoint.ccp(0.0f, 0.5f));
        myHighScoreText.setPosition(Util.pos(320, 570));
        this.addChild(myHighScoreText, Global.LAYER_UI);
        myScoreText = CCLabelAtlas.label("", "3.game/obj_text_score-hd.png", 26, 36, '0');
        myScoreText.setAnchorPoint(CGPoint.ccp(0.0f, 0.5f));
        myScoreText.setPosition(Util.pos(320, 676));
        this.addChild(myScoreText, Global.LAYER_UI);
        
        // %08d zero-pads to eight digits, so 1234 shows as 00001234; longer numbers print wider.
        myHighScoreText.setString(String.format("%08d", MyGameLayer.myHighScore));
        myScoreText.setString(String.format("%08d", MyGameLayer.myScore));
		
	}
	
	/**
	 * Fades to the title and clears the GameScene singleton so the next game builds a fresh one.
	 * In the free version it also tells the logging system house ads may show.
	 */
	public void onHomeButton(Object sender)
	{
		Global.playEff(Global.EFF_BUTTON);
		CCFadeTransition transition = CCFadeTransition.transition(0.5f, TitleScene.scene());
		CCDirector.sharedDirector().replaceScene(transition);
		GameScene._instance = null;
		
		if(!MainData.shareInstance().isPaidVersion()) {
			Puyoponyo.getInstance().m_loggingSystem.setcanshowHouseAds();
		}
	}
	
	public void onRetryButton(Object sender)
	{
		Global.playEff(Global.EFF_BUTTON);
		// GameScene.scene() creates the new GameScene instance, so it must run before
		// getInstance(); createGame then fills that scene before the fade shows it.
		CCFadeTransition transition = CCFadeTransition.transition(0.5f, GameScene.scene());
		GameScene.getInstance().createGame();
		CCDirector.sharedDirector().replaceScene(transition);
		
		Global.stopMainMenuMusic();
	}
}

/*
 * Shows the pause menu over a running game with Resume, Retry and Save & Home buttons, and pauses
 * music on entry. Resume pops this scene to return to the game underneath and resumes game music.
 * Retry and Save & Home replace the scene with a fresh game or the title, dropping the paused
 * game; Save & Home asks the current game layer to save first. Each exit clears the static
 * instance.
 */
package com.weldelix.damaging.scene;

import com.weldelix.damaging.Global;
import com.weldelix.damaging.MainData;
import com.weldelix.damaging.Puyoponyo;
import com.weldelix.damaging.Util;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItemImage;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.transitions.CCFadeTransition;

public class PauseScene extends CCLayer{
	public static PauseScene _instance = null;
	public static CCScene _scene = null;

	CCSprite myBG;
	CCSprite myLogo;
	CCMenuItemImage myResumeBtn;
	CCMenuItemImage myRetryBtn;
	CCMenuItemImage mySaveHomeBtn;

	public PauseScene(){
		Util.setScaleNode(this);
		Util.setBottomAlignNode(this);

		_instance = this;
	}

	public static PauseScene getInstance(){
		return _instance;
	}

	public static CCScene getScene(){
		return _scene;
	}

	public static CCScene scene(){
		CCScene scene = CCScene.node();
		_scene = scene;
		scene.addChild(new PauseScene());
		return scene;
	}
	public void onEnter(){
		super.onEnter();

		Global.pauseMusic();

		myBG = CCSprite.sprite("3.game/bg_page-iphone5.png");
		myBG.setPosition(Util.pos(Util.g_fBaseImageWidth / 2,
				Util.g_fBaseImageHeight2 / 2));
		this.addChild(myBG, Global.BG_LAYER);

		myLogo = CCSprite.sprite("3.game/title_pause-hd.png");
		myLogo.setPosition(Util.pos(Util.g_fBaseImageWidth / 2, 830));
		this.addChild(myLogo, Global.LAYER_UI);

		myResumeBtn = CCMenuItemImage.item("3.game/btn_pause_resume_off-hd.png",
				"3.game/btn_pause_resume_on-hd.png", this, "onResumeButton");
		myResumeBtn.setPosition(Util.pos(Util.g_fBaseImageWidth / 2, 650));

		myRetryBtn = CCMenuItemImage.item("3.game/btn_pause_retry_off-hd.png",
				"3.game/btn_pause_retry_on-hd.png", this, "onRetryButton");
		myRetryBtn.setPosition(Util.pos(Util.g_fBaseImageWidth / 2, 510));

		mySaveHomeBtn = CCMenuItemImage.item("3.game/btn_pause_save_off-hd.png",
				"3.game/btn_pause_save_on-hd.png", this, "onSaveHomeButton");
		mySaveHomeBtn.setPosition(Util.pos(Util.g_fBaseImageWidth / 2, 370));

		CCMenu menu = CCMenu.menu(myResumeBtn, myRetryBtn, mySaveHomeBtn);
		this.addChild(menu, Global.LAYER_UI);
		menu.setPosition(0, 0);
	}

	public void onResumeButton(Object sender){
		Global.playEff(Global.EFF_BUTTON);
		// Popping returns to the paused game scene as it was, without rebuilding it.
		CCDirector.sharedDirector().popScene();
		Global.pauseMusic();
		Global.resumeGameMusic();
		_instance = null;
	}

	public void onRetryButton(Object sender){
		Global.playEff(Global.EFF_BUTTON);
		// scene() must come before getInstance(). It replaces the GameScene singleton, so
		// createGame builds a new game and leaves the paused one alone.
		CCFadeTransition transition = CCFadeTransition.transition(0.5f,
				GameScene.scene());
		GameScene.getInstance().createGame();
		CCDirector.sharedDirector().replaceScene(transition);
		_instance = null;
	}

	public void onSaveHomeButton(Object sender) {
		Global.playEff(Global.EFF_BUTTON);
		
		// Saving must happen before GameScene._instance is cleared below, since the layer is
		// reached through that instance.
		GameScene.getInstance().myGameLayer.saveGame();

		Global.stopGameMusic();

		CCFadeTransition transition = CCFadeTransition.transition(0.5f,
				TitleScene.scene());
		CCDirector.sharedDirector().replaceScene(transition);
		GameScene._instance = null;
		_instance = null;

		// In the free version, house ads may be shown again after leaving a game.
		if (!MainData.shareInstance().isPaidVersion()) {
			Puyoponyo.getInstance().m_loggingSystem.setcanshowHouseAds();
		}
	}
}

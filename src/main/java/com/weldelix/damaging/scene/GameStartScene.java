/*
 * Shows the start menu with the saved high score and New Game and Continue buttons. onEnter loads
 * KEY_HIGH_SCORE into MyGameLayer.myHighScore and the label, and disables Continue when KEY_LEVEL
 * is 0. New Game resets KEY_LEVEL and KEY_SCORE before building a fresh game. Continue resumes the
 * game first and only then resets those keys. Both open the game scene through a half-second fade.
 */
package com.weldelix.damaging.scene;

import com.weldelix.damaging.Global;
import com.weldelix.damaging.Puyoponyo;
import com.weldelix.damaging.Util;
import com.weldelix.damaging.game.MyGameLayer;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItemImage;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabelAtlas;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.transitions.CCFadeTransition;
import org.cocos2d.types.CGPoint;

public class GameStartScene extends CCLayer{
	public static GameStartScene _instance = null;
	public static CCScene _scene = null;

	CCSprite myBG;
	CCSprite myLogo;
	CCSprite myhiScore;
	CCMenuItemImage myNewGameBtn;
	CCMenuItemImage myContinueBtn;
	CCLabelAtlas myHighScoreText;

	public GameStartScene() {
		super();
		Util.setScaleNode(this);
		Util.setBottomAlignNode(this);

		_instance = this;
	}

	public static GameStartScene getInstance() {
		return _instance;
	}

	public static CCScene getScene() {
		return _scene;
	}

	public static CCScene scene() {
		CCScene scene = CCScene.node();
		_scene = scene;
		scene.addChild(new GameStartScene());
		return scene;
	}

	public void onContinueButton(Object sender) {
		Global.playEff(Global.EFF_BUTTON);

		// scene() must run before getInstance(), because it creates the GameScene instance that
		// continueGame then fills.
		CCFadeTransition transition = CCFadeTransition.transition(0.5f,
				GameScene.scene());
		GameScene.getInstance().continueGame();
		CCDirector.sharedDirector().replaceScene(transition);

		// These keys are cleared only after continueGame has run. Once a game resumes, Continue
		// stays disabled on the next visit unless a nonzero level is stored again.
		Puyoponyo.getInstance().mDataManager.saveData("KEY_LEVEL", 0);
		Puyoponyo.getInstance().mDataManager.saveData("KEY_SCORE", 0);
	}

	public void onEnter() {
		super.onEnter();

		myBG = CCSprite.sprite("3.game/bg_page-iphone5.png");
		myBG.setPosition(Util.pos(Util.g_fBaseImageWidth / 2,
				Util.g_fBaseImageHeight2 / 2));
		this.addChild(myBG, Global.BG_LAYER);

		myLogo = CCSprite.sprite("3.game/title_start-hd.png");
		myLogo.setPosition(Util.pos(Util.g_fBaseImageWidth / 2, 820));
		this.addChild(myLogo, Global.LAYER_UI);

		myhiScore = CCSprite.sprite("3.game/obj_text_highscore-hd.png");
		myhiScore.setPosition(Util.pos(210, 650));
		this.addChild(myhiScore, Global.LAYER_UI);

		myHighScoreText = CCLabelAtlas.label("", "3.game/obj_text_score-hd.png", 26, 36, '0');
		myHighScoreText.setAnchorPoint(CGPoint.ccp(0.0f, 0.5f));
		myHighScoreText.setPosition(Util.pos(320, 650));
		this.addChild(myHighScoreText, Global.LAYER_UI);

		myNewGameBtn = CCMenuItemImage.item("3.game/btn_newgame_off-hd.png","3.game/btn_newgame_on-hd.png", this, "onNewGameButton");
		myNewGameBtn.setPosition(Util.pos(Util.g_fBaseImageWidth / 2, 510));

		// The third image is the disabled look, used when the level check below turns Continue
		// off.
		myContinueBtn = CCMenuItemImage.item("3.game/btn_cont_on_off-hd.png","3.game/btn_cont_on_on-hd.png","3.game/btn_cont_off_off-hd.png",this, "onContinueButton");
		myContinueBtn.setPosition(Util.pos(Util.g_fBaseImageWidth / 2, 370));

		CCMenu menu = CCMenu.menu(myNewGameBtn, myContinueBtn);
		this.addChild(menu, Global.LAYER_UI);
		menu.setPosition(0, 0);

		// 0 is both the default and the reset value, so having no save and having a cleared save
		// both disable Continue.
		if (Puyoponyo.getInstance().mDataManager.getData("KEY_LEVEL", 0) == 0) {
			myContinueBtn.setIsEnabled(false);
		}

		// Reloaded on every entry so the in-memory high score matches storage before any game
		// starts.
		MyGameLayer.myHighScore = Puyoponyo.getInstance().mDataManager.getData("KEY_HIGH_SCORE", 0);
		myHighScoreText.setString(String.format("%08d", MyGameLayer.myHighScore));
	}

	public void onNewGameButton(Object sender) {
		Global.playEff(Global.EFF_BUTTON);

		// Cleared first so any earlier saved progress is discarded when a new game starts.
		Puyoponyo.getInstance().mDataManager.saveData("KEY_LEVEL", 0);
		Puyoponyo.getInstance().mDataManager.saveData("KEY_SCORE", 0);

		CCFadeTransition transition = CCFadeTransition.transition(0.5f,
				GameScene.scene());
		GameScene.getInstance().createGame();
		CCDirector.sharedDirector().replaceScene(transition);
	}
}

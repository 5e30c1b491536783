/*
 * Builds the game's title menu as a cocos2d layer and wires its buttons to help, start, sound,
 * sharing, leaderboard, offers and purchase actions. scene() wraps a new layer in a CCScene and
 * records both in static fields. On the first onEnter the layer builds an animated background, a
 * logo and menu items, each sliding down by one base-image height into place over half a second.
 * Later entries only refresh the ads. Most handlers act only while the shared m_canTouchAds flag
 * is true, and ccTouchesEnded re-enables menu touch whenever that flag is false.
 */
package com.weldelix.damaging.scene;

import android.content.Intent;
import android.view.Gravity;
import android.view.MotionEvent;

import com.weldelix.damaging.Global;
import com.weldelix.damaging.MainActivity;
import com.weldelix.damaging.MainData;
import com.weldelix.damaging.Puyoponyo;
import com.weldelix.damaging.Util;
import com.weldelix.rankplat.MyRankplat;

import java.util.ArrayList;
import java.util.Locale;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItemImage;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.types.CGPoint;

public class TitleScene extends CCLayer {

	public CCMenuItemImage myStartButton;
	public CCMenuItemImage myHelpButton;
	public CCMenuItemImage myMoreAppsButton;
	public CCMenuItemImage myTwitterButton;
	public CCMenuItemImage myRankingButton;
	public CCMenuItemImage myNoAdsButton;

	public CCMenuItemImage mySoundOnButton;
	public CCMenuItemImage mySoundOffButton;

	public CCSprite myLogo;

	public CCSprite myBG;
	public CCSprite myBG0;

	/**
	 * Stays null until the first onEnterx builds the menu; onEnterx treats a non-null value as
	 * "already built" and skips construction.
	 */
	public CCMenu MAINMENU = null;

	/**
	 * Set by the constructor and cleared to null by onStartButton when the game scene replaces
	 * this one.
	 */
	public static TitleScene _instance = null;

	public static CCScene _scene = null;

	/**
	 * get scene.
	 */
	public static CCScene getScene() {
		return _scene;
	}

	/**
	 * get instance.
	 */
	public static TitleScene getInstance() {
		return _instance;
	}

	/**
	 * _scene is stored before the layer is constructed, and the constructor then stores _instance,
	 * so both statics describe the same scene after this returns.
	 */
	public static CCScene scene() {
		CCScene scene = CCScene.node();

		_scene = scene;
		TitleScene layer = new TitleScene();
		scene.addChild(layer);

		return scene;
	}

	public TitleScene() {
		Util.setScaleNode(this);
		Util.setBottomAlignNode(this);

		_instance = this;
	}

	@Override
	public boolean ccTouchesEnded(MotionEvent event) {
		
		if (!Puyoponyo.getInstance().m_loggingSystem.m_canTouchAds) {
			MAINMENU.setIsTouchEnabled(true);
		}
		
		return super.ccTouchesEnded(event);
	}

	/**
	 * Hides the remove-ads item and tells the ad manager to disable ads; called on each entry when
	 * the paid version is detected.
	 */
	public void hideAds() {
		myNoAdsButton.setVisible(false);
		Puyoponyo.getInstance().m_loggingSystem.m_advertisementManager.disableAds();
	}

	/**
	 * The ranking and share items are hidden on every entry, after onEnterx has run, so they stay
	 * invisible even though onEnterx creates and animates them.
	 */
	@Override
	public void onEnter() {
		onEnterx();
		myRankingButton.setVisible(false);
		myTwitterButton.setVisible(false);
	}
	public void onEnterx() {
		super.onEnter();

		// Returning to an already built title screen: only refresh the ads.
		if (MAINMENU != null) {
			Puyoponyo.getInstance().m_loggingSystem.m_advertisementManager.setGravity(Gravity.BOTTOM);
			if (MainData.shareInstance().isPaidVersion()) {
				hideAds();
			} else {
				Puyoponyo.getInstance().m_loggingSystem.m_advertisementManager.showAds();
				Puyoponyo.getInstance().m_loggingSystem.m_advertisementManager.showIconAds();
			}

			return;
		}

        Global.playMainMenuMusic();

		setupBG();

		if (MainData.UseJapan) {
			myLogo = CCSprite.sprite("2.home/obj_logo_ja-hd.png");
		} else {
			myLogo = CCSprite.sprite("2.home/obj_logo_en-hd.png");
		}
		// Every element starts Util.g_fBaseImageHeight above its target and moves down to it, e.g.
		// the logo goes from y 820 + height to y 820 in 0.5 s.
		myLogo.setPosition(Util.pos(Util.g_fBaseImageWidth / 2, 820 + Util.g_fBaseImageHeight));
		myLogo.runAction(CCMoveTo.action(0.5f, Util.pos(Util.g_fBaseImageWidth / 2, 820)));

		myStartButton = CCMenuItemImage.item(
				"2.home/btn_start_off-hd.png",
				"2.home/btn_start_on-hd.png", this,
				"onStartButton");
		myStartButton.setPosition(Util.pos(Util.g_fBaseImageWidth / 2,
				630 + Util.g_fBaseImageHeight));
		myStartButton.runAction(CCMoveTo.action(0.5f,
				Util.pos(Util.g_fBaseImageWidth / 2, 630)));

		myMoreAppsButton = CCMenuItemImage.item(
				"2.home/btn_more_off-hd.png",
				"2.home/btn_more_on-hd.png", this, "onMoreAppsButton");
		myMoreAppsButton.setAnchorPoint(0.0f, 0.0f);
		myMoreAppsButton.setPosition(Util.pos(30, 260 + Util.g_fBaseImageHeight));
		myMoreAppsButton.runAction(CCMoveTo.action(0.5f, Util.pos(30, 260)));

		myRankingButton = CCMenuItemImage.item(
				"2.home/btn_result_off-hd.png",
				"2.home/btn_result_on-hd.png", this, "onResultButton");
		myRankingButton.setAnchorPoint(0.0f, 0.0f);
		myRankingButton.setPosition(Util.pos(30, 360 + Util.g_fBaseImageHeight));
		myRankingButton.runAction(CCMoveTo.action(0.5f, Util.pos(30, 360)));

		myHelpButton = CCMenuItemImage.item("2.home/btn_help_off-hd.png",
				"2.home/btn_help_on-hd.png", this,
				"onHelpButton");
		myHelpButton.setAnchorPoint(0.0f, 0.0f);
		// The help item rests at the same spot as the ranking item (30, 360); the ranking item is
		// hidden by onEnter, so only help is seen there.
		myHelpButton.setPosition(Util.pos(30, 360 + Util.g_fBaseImageHeight));
		myHelpButton.runAction(CCMoveTo.action(0.5f, Util.pos(30, 360)));

		if (MainData.UseJapan) {
			myNoAdsButton = CCMenuItemImage.item(
					"2.home/btn_removead_off_ja-hd.png",
					"2.home/btn_removead_on_ja-hd.png", this,
					"onNoAdsButton");
		} else {
			myNoAdsButton = CCMenuItemImage.item(
					"2.home/btn_removead_off_en-hd.png",
					"2.home/btn_removead_off_en-hd.png", this,
					"onNoAdsButton");
		}
		myNoAdsButton.setAnchorPoint(0.0f, 0.0f);
		myNoAdsButton.setPosition(Util.pos(30, 260 + Util.g_fBaseImageHeight));
		myNoAdsButton.runAction(CCMoveTo.action(0.5f, Util.pos(30, 260)));

		mySoundOnButton = CCMenuItemImage.item(
				"2.home/btn_sound_off-hd.png",
				"2.home/btn_sound_on-hd.png", this,
				"onSoundButton");
		// Anchor (1, 0) puts the item's bottom-right corner at the position, so x 620 is its right
		// edge.
		mySoundOnButton.setAnchorPoint(1.0f, 0.0f);
		mySoundOnButton.setPosition(Util.pos(620, 590 + Util.g_fBaseImageHeight));
		mySoundOnButton.runAction(CCMoveTo.action(0.5f, Util.pos(620, 590)));

		mySoundOffButton = CCMenuItemImage.item(
				"2.home/btn_mute_off-hd.png",
				"2.home/btn_mute_on-hd.png", this,
				"onSoundButton");
		mySoundOffButton.setAnchorPoint(1.0f, 0.0f);
		// The sound and mute items share one spot; the flag check below leaves only one of them
		// visible.
		mySoundOffButton.setPosition(Util.pos(620, 590 + Util.g_fBaseImageHeight));
		mySoundOffButton.runAction(CCMoveTo.action(0.5f, Util.pos(620, 590)));

		myTwitterButton = CCMenuItemImage.item(
				"2.home/btn_share_off-hd.png",
				"2.home/btn_share_on-hd.png", this,
				"onTwitterButton");
		myTwitterButton.setAnchorPoint(1.0f, 0.0f);
		myTwitterButton.setPosition(Util.pos(620, 490 + Util.g_fBaseImageHeight));
		myTwitterButton.runAction(CCMoveTo.action(0.5f, Util.pos(620, 490)));

		// The menu holds these seven items; the logo is added as a separate child.
		MAINMENU = CCMenu.menu(myStartButton, mySoundOnButton, mySoundOffButton,
				myMoreAppsButton, myHelpButton, myTwitterButton, myRankingButton);


		addChild(myLogo, Global.OBJ_LAYER);
		addChild(MAINMENU, Global.OBJ_LAYER);
        // Placing the menu at the origin makes the item positions from Util.pos act as layer
        // coordinates.
        MAINMENU.setPosition(0, 0);

		if (MainData.getFlagSound()) {
			mySoundOffButton.setVisible(false);
		} else {
			mySoundOnButton.setVisible(false);
		}

		Puyoponyo.getInstance().m_loggingSystem.m_advertisementManager.setGravity(Gravity.BOTTOM);
		Puyoponyo.getInstance().m_loggingSystem.m_advertisementManager.showAds();

		Puyoponyo.getInstance().restoreProcs();
		Puyoponyo.getInstance().m_loggingSystem.m_advertisementManager.showIconAds();
		// Runs after showAds and showIconAds, so for the paid version hideAds overrides the ads
		// just shown.
		if (MainData.shareInstance().isPaidVersion()) {
			hideAds();
		}


        setIsTouchEnabled(true);
	}


	/**
	 * pushScene keeps this layer on the director's stack; when help is popped, onEnter runs again
	 * with MAINMENU set, so only the ad refresh happens.
	 */
	public void onHelpButton(Object sender) {
		if (Puyoponyo.getInstance().m_loggingSystem.m_canTouchAds) {
			Global.playEff(Global.EFF_BUTTON);

			CCDirector.sharedDirector().pushScene(HelpScene.scene());
		}
	}

	public void onMoreAppsButton(Object sender) {
		MainActivity.showOffers();
	}

	/**
	 * The button sound plays even when m_canTouchAds blocks the purchase.
	 */
	public void onNoAdsButton(Object sender) {
		Global.playEff(Global.EFF_BUTTON);

		if (Puyoponyo.getInstance().m_loggingSystem.m_canTouchAds) {
			Puyoponyo.getInstance().purchaseProc();
		}
	}

	public void onResultButton(Object sender) {
		MyRankplat.getInstance().showLeaderboard(Puyoponyo.getInstance());
	}
	/**
	 * Toggles the stored sound flag and swaps which item is visible; the button effect is played
	 * only on the unmute path, after the flag is switched on.
	 */
	public void onSoundButton(Object sender) {
		if (Puyoponyo.getInstance().m_loggingSystem.m_canTouchAds) {

			if (MainData.getFlagSound()) {
				MainData.setSoundOff();
				mySoundOnButton.setVisible(false);
				mySoundOffButton.setVisible(true);

                Global.stopMainMenuMusic();
            } else {
				MainData.setSoundOn();
				Global.playEff(Global.EFF_BUTTON);
                Global.playMainMenuMusic();
                mySoundOnButton.setVisible(true);
                mySoundOffButton.setVisible(false);
			}
		}
	}
	/**
	 * replaceScene drops this layer from the director's stack, and clearing _instance makes
	 * getInstance return null until a new TitleScene is constructed.
	 */
	public void onStartButton(Object sender) {

		if (Puyoponyo.getInstance().m_loggingSystem.m_canTouchAds) {
			Global.playEff(Global.EFF_BUTTON);

			Puyoponyo.getInstance().m_loggingSystem.m_advertisementManager.hideIconAds();

			CCDirector.sharedDirector().replaceScene(GameStartScene.scene());
			_instance = null;
		}
	}
	public void onTwitterButton(Object sender) {
		Global.playEff(Global.EFF_BUTTON);

		// Building the share chooser and starting the activity are posted to the Android UI thread
		// instead of being done on the cocos2d thread.
		Puyoponyo.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				String lang = Locale.getDefault().toString();

				String body = "I recommend 『PunoPonyo』!"
						+ "https://play.google.com/store/apps/details?id=com.weldelix.damaging";

				// Locale strings such as "ja_JP" start with "ja", so any Japanese locale gets the
				// Japanese message.
				if (lang.startsWith("ja")) {

					body = "『ぷよぽにょ』おススメのパズルアプリです！"
							+ " https://play.google.com/store/apps/details?id=com.weldelix.damaging";
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, body);
				Puyoponyo.getInstance().startActivity(
						Intent.createChooser(intent, "Share This App"));
			}
		});

	}

	/**
	 * Adds a static full-height backdrop and, on top of it at the same layer, a sprite at y 252
	 * that loops through the frame animation.
	 */
	public void setupBG() {

		myBG0 = CCSprite.sprite("2.home/bg_main-iphone5.png");
		myBG0.setPosition(Util.pos(Util.g_fBaseImageWidth / 2,
				Util.g_fBaseImageHeight2 / 2));
		addChild(myBG0, Global.BG_LAYER);

		myBG = CCSprite.sprite("2.home/bg_main01-iphone5.png");
		myBG.setPosition(Util.pos(Util.g_fBaseImageWidth / 2, 504 / 2));
		addChild(myBG, Global.BG_LAYER);

		ArrayList<CCSpriteFrame> frames = new ArrayList<CCSpriteFrame>();
		for (int i = 1; i <= 15; i++) {

			CCSprite sprite;
			// Names below 10 get a leading zero: i = 3 loads "bg_main03-iphone5.png", i = 12 loads
			// "bg_main12-iphone5.png". Frame 1 is the same file myBG starts with.
			if (i < 10) {
				sprite = CCSprite.sprite("2.home/bg_main0" + i
						+ "-iphone5.png");
			} else {
				sprite = CCSprite.sprite("2.home/bg_main" + i + "-iphone5.png");
			}
			frames.add(CCSpriteFrame.frame(sprite.getTexture(), sprite
					.getTextureRect(), CGPoint.ccp(0, 0)));
		}
		// Fifteen frames at 0.15 s each make one loop last 2.25 s; CCRepeatForever restarts it
		// endlessly.
		CCAnimation anime = CCAnimation.animation("bganim", 0.15f, frames);
		CCAnimate animate = CCAnimate.action(anime, false);
		myBG.runAction(CCRepeatForever.action(animate));
	}

}

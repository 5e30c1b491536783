/*
 * Shows two help pages at the same spot, each a tappable menu item that hides itself and shows the
 * other, plus a Home button. Unlike the other scenes, scene() keeps no static CCScene, and Home
 * leaves by popping the scene, so this screen is expected to have been pushed over another one.
 * onEnter also hides icon ads through the logging system's advertisement manager.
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
import org.cocos2d.types.CGPoint;

public class HelpScene extends CCLayer{
	public static HelpScene _instance = null;
	
	public CGPoint HelpPos;
	public CGPoint HomeButtonPos;
	
	public CCSprite myBG;
	public CCSprite myLogo;
	public CCMenuItemImage myHomeBtn;
	public CCMenuItemImage[] myHelp = new CCMenuItemImage[2];
	
	public HelpScene(){
		HelpPos = Util.pos(240, 447);
		HomeButtonPos = Util.pos(240, 130);
		
		Util.setScaleNode(this);
		Util.setBottomAlignNode(this);
	
		_instance = this;
	}
	
	public static HelpScene getInstance(){
		return _instance;
	}
	
	public static CCScene scene(){
		CCScene scene = CCScene.node();
		scene.addChild(new HelpScene());
		return scene;
	}
	
	public void onEnter(){
		super.onEnter();
		Puyoponyo.getInstance().m_loggingSystem.m_advertisementManager.hideIconAds();
		myBG = CCSprite.sprite("3.game/bg_page-iphone5.png");
		myBG.setPosition(Util.pos(Util.g_fBaseImageWidth / 2,
				Util.g_fBaseImageHeight2 / 2));
		this.addChild(myBG, Global.BG_LAYER);
		
		myLogo = CCSprite.sprite("3.game/title_help-hd.png");
		myLogo.setPosition(Util.pos(Util.g_fBaseImageWidth / 2, 830));
		this.addChild(myLogo, Global.LAYER_UI);
		
		myHomeBtn = CCMenuItemImage.item("3.game/btn_home_off-hd.png",
				"3.game/btn_home_on-hd.png", this, "onHomeButton");
		myHomeBtn.setPosition(Util.pos(Util.g_fBaseImageWidth / 2, 160));
		
		CCMenu menu = CCMenu.menu(myHomeBtn);
		this.addChild(menu, Global.LAYER_UI);
		menu.setPosition(0, 0);

		// UseJapan picks the Japanese page images, otherwise the _en ones. Each item uses the same
		// image for its normal and selected states.
		if (MainData.UseJapan) {
			myHelp[0] = CCMenuItemImage.item("3.game/obj_helptext_1-hd.png","3.game/obj_helptext_1-hd.png", this, "onHelp1Button");
			myHelp[1] = CCMenuItemImage.item("3.game/obj_helptext_2-hd.png","3.game/obj_helptext_2-hd.png", this, "onHelp2Button");
		} else {
			myHelp[0] = CCMenuItemImage.item("3.game/obj_helptext_1_en-hd.png","3.game/obj_helptext_1_en-hd.png", this, "onHelp1Button");
			myHelp[1] = CCMenuItemImage.item("3.game/obj_helptext_2_en-hd.png","3.game/obj_helptext_2_en-hd.png", this, "onHelp2Button");
		}
		
		// Each page gets its own menu at the origin, so both sit at the same centred point and
		// visibility decides which one is seen.
		for (int i = 0; i < 2; i++) {
			myHelp[i].setPosition(Util.pos(Util.g_fBaseImageWidth / 2, 480));
						
			CCMenu menu2 = CCMenu.menu(myHelp[i]);
			this.addChild(menu2, Global.LAYER_UI);
			menu2.setPosition(0, 0);
		}
		
		// Page one starts shown and page two hidden.
		myHelp[1].setVisible(false);
	}
	
	/**
	 * Tapping page one shows page two, and onHelp2Button reverses it, so taps cycle between the
	 * two pages.
	 */
	public void onHelp1Button(Object sender){
		myHelp[0].setVisible(false);
		myHelp[1].setVisible(true);
	}
	
	public void onHelp2Button(Object sender){
		myHelp[0].setVisible(true);
		myHelp[1].setVisible(false);
	}
	
	/**
	 * Returns to whichever scene pushed this one; the free version also re-enables house ads.
	 */
	public void onHomeButton(Object sender){
		CCDirector.sharedDirector().popScene();
		
		Global.playEff(Global.EFF_BUTTON);
		
		if(!MainData.shareInstance().isPaidVersion()) {
			Puyoponyo.getInstance().m_loggingSystem.setcanshowHouseAds();
		}
	}
}

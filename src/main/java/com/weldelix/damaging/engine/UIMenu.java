/*
 * Base layer for menu screens that records itself in _instance, enables touch and schedules a
 * per-frame tick. Each time it enters the stage it calls the empty setUpMenus hook, and on exit it
 * unschedules everything and cleans up.
 */
package com.weldelix.damaging.engine;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;

public class UIMenu extends CCLayer {
	public static UIMenu _instance=null;
	public static UIMenu getInstance() {
		return _instance;
	}
	public static CCScene scene(){
		CCScene scene = CCScene.node();
		CCLayer layer = new UIMenu();
		
		scene.addChild(layer);
		return scene;
	}
	public UIMenu(){
		_instance=this;
		setIsTouchEnabled(true);
		// Set up
		schedule("tick");
	}
	public void hide() {
		setVisible(false);
	}
	public void show() {
		setVisible(true);
	}
	@Override
	public void onEnter(){
		super.onEnter();
		// Runs on every entry, so a subclass that builds items here rebuilds them each time the
		// layer returns.
		setUpMenus();
	}
	@Override
	public void onExit(){
		super.onExit();
		// Once removed, the scheduled tick does not come back on re-entry unless it is scheduled
		// again.
		unscheduleAllSelectors();
		cleanup();
	}
	public void setUpMenus(){
	}
	public void tick( float delta ){
	}
}

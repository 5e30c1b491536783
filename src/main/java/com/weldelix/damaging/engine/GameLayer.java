/*
 * Touch-enabled cocos2d layer that records the most recently built instance in _instance and
 * schedules a per-frame tick, which does nothing here. pause and resume stop and restart its
 * scheduler and actions while tracking this in myPauseFlag.
 */
package com.weldelix.damaging.engine;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;

public class GameLayer extends CCLayer {
	
	public static GameLayer _instance=null;
	/**
	 * Stays null until onEnter sets it to false.
	 */
	public Boolean myPauseFlag;
	
	public static GameLayer getInstance() {
		return _instance;
	}
	public static CCScene scene()
	{
		CCScene scene = CCScene.node();
		
		// Each call builds a new layer, so getInstance returns the latest one.
		CCLayer layer = new GameLayer();
		
		scene.addChild(layer);
		return scene;
	}
	
	public GameLayer()
	{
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
	public void onEnter()
	{
		super.onEnter();
		myPauseFlag=false;
	}
	public void pause() {
		pauseSchedulerAndActions();
		myPauseFlag=true;
	}
	public void resume() {
		resumeSchedulerAndActions();
		myPauseFlag=false;
	}
	public void tick(float delta) {
	}
}

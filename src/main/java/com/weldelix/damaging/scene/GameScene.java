/*
 * Holds the game scene and the MyGameLayer inside it. scene() makes a fresh CCScene and a new
 * GameScene instance, after which createGame or continueGame fills it. Both drop any previous
 * layer, build a new one, then switch from menu music to game music.
 */
package com.weldelix.damaging.scene;

import com.weldelix.damaging.Global;
import com.weldelix.damaging.game.MyGameLayer;

import org.cocos2d.layers.CCScene;

public class GameScene {
	public MyGameLayer myGameLayer;
	public static GameScene _instance = null;
	public static CCScene _scene = null;
	
	
	public static GameScene getInstance(){
		return _instance;
	}
	
	public static CCScene scene(){
		CCScene scene = CCScene.node();
		_scene = scene;
		_instance = new GameScene();
		return scene;
	}
	
	public void continueGame(){
		if(myGameLayer != null){
			_scene.removeAllChildren(true);
		}
		myGameLayer = new MyGameLayer();
		_scene.addChild(myGameLayer);
		myGameLayer.continueGame();
		myGameLayer.show();
		
		Global.stopMainMenuMusic();
		Global.playGameMusic();
	}
	
	public void createGame(){
		if(myGameLayer != null){
			_scene.removeAllChildren(true);
		}
		myGameLayer = new MyGameLayer();
		_scene.addChild(myGameLayer);
		myGameLayer.createGame();
		myGameLayer.show();
		
		Global.stopMainMenuMusic();
		Global.playGameMusic();
	}
	
	public void createMenu(){
		
	}
}

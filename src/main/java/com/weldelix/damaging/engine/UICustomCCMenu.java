/*
 * Cocos2d menu that registers for touches at priority -128, so it is offered touches before
 * delegates with higher priority values.
 */
package com.weldelix.damaging.engine;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.menus.CCMenu;

public class UICustomCCMenu extends CCMenu {

	public UICustomCCMenu() {
		super();
	}
	
	// registers as a targeted, non-swallowing touch delegate
	@Override
	protected void registerWithTouchDispatcher(){
		CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, -128, false);		
	}
}

// Stand-in for the cocos2d engine: a layer of menu items; claims a touch on an item and activates the item released over.
package org.cocos2d.menus;

import android.view.MotionEvent;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

/**
 * Hit-testing looks only at CCMenuItemImage children, and the first one in z order that covers the
 * touch wins; cocos2d's menu hit-tests every CCMenuItem child.
 */
public class CCMenu extends CCLayer {
	private CCMenuItemImage selectedItem;

	public CCMenu() {
		CGSize s = CCDirector.sharedDirector().winSize();
		setPosition(s.width / 2, s.height / 2);
		setIsTouchEnabled(true);
	}

	public static CCMenu menu(CCMenuItemImage... items) {
		CCMenu m = new CCMenu();
		for (CCMenuItemImage i : items)
			m.addChild(i);
		return m;
	}

	@Override
	protected void registerWithTouchDispatcher() {
		CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, -128, true);
	}

	private CCMenuItemImage itemForTouch(MotionEvent event) {
		CGPoint p = CCDirector.sharedDirector().convertToGL(CGPoint.ccp(event.getX(), event.getY()));
		for (CCNode c : children)
			if (c instanceof CCMenuItemImage && ((CCMenuItemImage) c).hit(p))
				return (CCMenuItemImage) c;
		return null;
	}

	private void select(CCMenuItemImage item) {
		if (selectedItem != null)
			selectedItem.setSelected(false);
		selectedItem = item;
		if (item != null)
			item.setSelected(true);
	}

	@Override
	public boolean ccTouchesBegan(MotionEvent event) {
		if (!visible)
			return false;
		select(itemForTouch(event));
		return selectedItem != null;
	}

	@Override
	public boolean ccTouchesMoved(MotionEvent event) {
		select(itemForTouch(event));
		return true;
	}

	@Override
	public boolean ccTouchesEnded(MotionEvent event) {
		CCMenuItemImage item = selectedItem;
		select(null);
		if (item != null)
			item.activate();
		return true;
	}

	@Override
	public boolean ccTouchesCancelled(MotionEvent event) {
		select(null);
		return true;
	}
}

// Stand-in for the cocos2d engine: a window-sized node that can take touches from the dispatcher.
package org.cocos2d.layers;

import android.view.MotionEvent;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCNode;

public class CCLayer extends CCNode {
	private boolean isTouchEnabled;

	public CCLayer() {
		fillWindow();
	}

	public void setIsTouchEnabled(boolean enabled) {
		if (isTouchEnabled == enabled)
			return;
		isTouchEnabled = enabled;
		if (isRunning) {
			if (enabled)
				registerWithTouchDispatcher();
			else
				CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
		}
	}

	/** Registers as a standard delegate; override to register as a targeted one. */
	protected void registerWithTouchDispatcher() {
		CCTouchDispatcher.sharedDispatcher().addDelegate(this, 0);
	}

	@Override
	public void onEnter() {
		if (isTouchEnabled)
			registerWithTouchDispatcher();
		super.onEnter();
	}

	@Override
	public void onExit() {
		if (isTouchEnabled)
			CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
		super.onExit();
	}

	public boolean ccTouchesBegan(MotionEvent event) {
		return true;
	}

	public boolean ccTouchesMoved(MotionEvent event) {
		return true;
	}

	public boolean ccTouchesEnded(MotionEvent event) {
		return true;
	}

	public boolean ccTouchesCancelled(MotionEvent event) {
		return true;
	}
}

// Stand-in for the cocos2d engine: repeats an action until stopped.
package org.cocos2d.actions.base;

import org.cocos2d.nodes.CCNode;

public class CCRepeatForever extends CCAction {
	private final CCAction other;

	protected CCRepeatForever(CCAction action) {
		super(0);
		other = action;
	}

	public static CCRepeatForever action(CCAction action) {
		return new CCRepeatForever(action);
	}

	@Override
	public void startWithTarget(CCNode node) {
		super.startWithTarget(node);
		other.startWithTarget(node);
	}

	@Override
	public void step(float dt) {
		other.step(dt);
		// A restart here drops the leftover time of the finished pass, while cocos2d steps the
		// restarted action by that leftover time.
		if (other.isDone())
			other.startWithTarget(target);
	}

	@Override
	public boolean isDone() {
		return false;
	}

	@Override
	public void stop() {
		other.stop();
	}
}

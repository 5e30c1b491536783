// Stand-in for the cocos2d engine: an action on a node lasting duration seconds, stepped by the director's frame loop.
package org.cocos2d.actions.base;

import org.cocos2d.nodes.CCNode;

public class CCAction {
	protected CCNode target;
	protected final float duration;
	protected float elapsed;
	private boolean firstTick;

	protected CCAction(float duration) {
		this.duration = duration;
	}

	public float getDuration() {
		return duration;
	}

	public void startWithTarget(CCNode node) {
		target = node;
		elapsed = 0;
		firstTick = true;
	}

	public void step(float dt) {
		if (firstTick)
			firstTick = false;
		else
			elapsed += dt;
		update(duration <= 0 ? 1 : Math.min(1, elapsed / duration));
	}

	public boolean isDone() {
		return !firstTick && elapsed >= duration;
	}

	/** t runs from 0 to 1 over the duration. */
	public void update(float t) {
	}

	public void stop() {
	}
}

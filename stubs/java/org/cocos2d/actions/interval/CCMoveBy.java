// Stand-in for the cocos2d engine: moves its node by an offset over its duration.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCMoveBy extends CCAction {
	protected CGPoint delta;
	protected CGPoint start;

	protected CCMoveBy(float duration, CGPoint delta) {
		super(duration);
		this.delta = CGPoint.make(delta.x, delta.y);
	}

	public static CCMoveBy action(float duration, CGPoint delta) {
		return new CCMoveBy(duration, delta);
	}

	@Override
	public void startWithTarget(CCNode node) {
		super.startWithTarget(node);
		start = node.getPosition();
	}

	@Override
	public void update(float t) {
		target.setPosition(start.x + delta.x * t, start.y + delta.y * t);
	}
}

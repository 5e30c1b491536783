// Stand-in for the cocos2d engine: moves its node to a position over its duration.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCMoveTo extends CCAction {
	private final CGPoint end;
	private CGPoint start;

	protected CCMoveTo(float duration, CGPoint position) {
		super(duration);
		end = CGPoint.make(position.x, position.y);
	}

	public static CCMoveTo action(float duration, CGPoint position) {
		return new CCMoveTo(duration, position);
	}

	@Override
	public void startWithTarget(CCNode node) {
		super.startWithTarget(node);
		start = node.getPosition();
	}

	@Override
	public void update(float t) {
		target.setPosition(start.x + (end.x - start.x) * t, start.y + (end.y - start.y) * t);
	}
}

// Stand-in for the cocos2d engine: moves its node to a position over its duration.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCMoveTo extends CCMoveBy {
	private final CGPoint end;

	protected CCMoveTo(float duration, CGPoint position) {
		super(duration, position);
		end = CGPoint.make(position.x, position.y);
	}

	public static CCMoveTo action(float duration, CGPoint position) {
		return new CCMoveTo(duration, position);
	}

	@Override
	public void startWithTarget(CCNode node) {
		super.startWithTarget(node);
		delta = CGPoint.make(end.x - start.x, end.y - start.y);
	}
}

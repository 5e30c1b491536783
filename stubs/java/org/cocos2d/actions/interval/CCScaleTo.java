// Stand-in for the cocos2d engine: scales its node to a scale over its duration.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCNode;

public class CCScaleTo extends CCAction {
	private final float end;
	private float startX, startY;

	protected CCScaleTo(float duration, float scale) {
		super(duration);
		end = scale;
	}

	public static CCScaleTo action(float duration, float scale) {
		return new CCScaleTo(duration, scale);
	}

	@Override
	public void startWithTarget(CCNode node) {
		super.startWithTarget(node);
		startX = node.getScaleX();
		startY = node.getScaleY();
	}

	@Override
	public void update(float t) {
		target.setScaleX(startX + (end - startX) * t);
		target.setScaleY(startY + (end - startY) * t);
	}
}

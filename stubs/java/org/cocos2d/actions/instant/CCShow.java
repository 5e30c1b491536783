// Stand-in for the cocos2d engine: shows its node at once.
package org.cocos2d.actions.instant;

import org.cocos2d.actions.base.CCAction;

public class CCShow extends CCAction {
	protected CCShow() {
		super(0);
	}

	public static CCShow action() {
		return new CCShow();
	}

	@Override
	public void update(float t) {
		target.setVisible(true);
	}
}

// Stand-in for the cocos2d engine: hides its node at once.
package org.cocos2d.actions.instant;

import org.cocos2d.actions.base.CCAction;

public class CCHide extends CCAction {
	protected CCHide() {
		super(0);
	}

	public static CCHide action() {
		return new CCHide();
	}

	@Override
	public void update(float t) {
		target.setVisible(false);
	}
}

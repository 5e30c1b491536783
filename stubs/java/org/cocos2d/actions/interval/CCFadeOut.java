// Stand-in for the cocos2d engine: takes its sprite's opacity from 255 to 0 over its duration.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCSprite;

public class CCFadeOut extends CCAction {
	protected CCFadeOut(float duration) {
		super(duration);
	}

	public static CCFadeOut action(float duration) {
		return new CCFadeOut(duration);
	}

	@Override
	public void update(float t) {
		((CCSprite) target).setOpacity((int) (255 * (1 - t)));
	}
}

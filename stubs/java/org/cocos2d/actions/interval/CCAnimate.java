// Stand-in for the cocos2d engine: shows an animation's frames in turn on its sprite, then puts the original frame back unless told not to.
package org.cocos2d.actions.interval;

import java.util.ArrayList;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;

public class CCAnimate extends CCAction {
	private final ArrayList<CCSpriteFrame> frames;
	private final boolean restoreOriginalFrame;
	private CCSpriteFrame originalFrame;

	protected CCAnimate(CCAnimation animation, boolean restoreOriginalFrame) {
		super(animation.frames().size() * animation.delay());
		frames = animation.frames();
		this.restoreOriginalFrame = restoreOriginalFrame;
	}

	public static CCAnimate action(CCAnimation animation) {
		return new CCAnimate(animation, true);
	}

	public static CCAnimate action(CCAnimation animation, boolean restoreOriginalFrame) {
		return new CCAnimate(animation, restoreOriginalFrame);
	}

	@Override
	public void startWithTarget(CCNode node) {
		super.startWithTarget(node);
		originalFrame = ((CCSprite) node).displayedFrame();
	}

	@Override
	public void update(float t) {
		int n = frames.size();
		((CCSprite) target).setDisplayFrame(frames.get(Math.min((int) (t * n), n - 1)));
	}

	@Override
	public void stop() {
		if (restoreOriginalFrame)
			((CCSprite) target).setDisplayFrame(originalFrame);
	}
}

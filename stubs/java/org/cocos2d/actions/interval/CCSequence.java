// Stand-in for the cocos2d engine: runs actions one after another.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCNode;

public class CCSequence extends CCAction {
	private final CCAction[] actions;
	private final float[] starts;
	private int next;
	private boolean started;

	protected CCSequence(CCAction[] actions, float[] starts, float duration) {
		super(duration);
		this.actions = actions;
		this.starts = starts;
	}

	public static CCSequence actions(CCAction... actions) {
		float[] starts = new float[actions.length];
		float d = 0;
		for (int i = 0; i < actions.length; i++) {
			starts[i] = d;
			d += actions[i].getDuration();
		}
		return new CCSequence(actions, starts, d);
	}

	@Override
	public void startWithTarget(CCNode node) {
		super.startWithTarget(node);
		next = 0;
		started = false;
	}

	@Override
	public void update(float t) {
		float time = t * duration;
		while (next < actions.length) {
			CCAction a = actions[next];
			if (!started) {
				a.startWithTarget(target);
				started = true;
			}
			if (time < starts[next] + a.getDuration()) {
				a.update((time - starts[next]) / a.getDuration());
				return;
			}
			a.update(1);
			a.stop();
			next++;
			started = false;
		}
	}

	@Override
	public void stop() {
		if (started)
			actions[next].stop();
	}
}

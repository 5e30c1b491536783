// Stand-in for the cocos2d engine: a scene that fades the running scene to black and the new scene in, then gives its place to the new scene.
package org.cocos2d.transitions;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGSize;

public class CCFadeTransition extends CCScene {
	private final float duration;
	private final CCScene inScene, outScene;
	private float elapsed;
	private boolean cleanOutScene, finished;

	protected CCFadeTransition(float duration, CCScene scene) {
		this.duration = duration;
		inScene = scene;
		outScene = CCDirector.sharedDirector().getRunningScene();
	}

	public static CCFadeTransition transition(float duration, CCScene scene) {
		return new CCFadeTransition(duration, scene);
	}

	@Override
	public void onEnter() {
		super.onEnter();
		cleanOutScene = CCDirector.sharedDirector().sendCleanupToScene();
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
		inScene.onEnter();
		schedule("step");
	}

	public void step(float dt) {
		elapsed += dt;
		if (elapsed < duration)
			return;
		finished = true;
		unscheduleAllSelectors();
		CCDirector.sharedDirector().replaceScene(inScene);
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
	}

	@Override
	public void onExit() {
		super.onExit();
		if (outScene != null)
			outScene.onExit();
		if (!finished)
			inScene.onExit();
	}

	@Override
	public void cleanup() {
		super.cleanup();
		if (cleanOutScene && outScene != null)
			outScene.cleanup();
	}

	@Override
	public void visit(Canvas c, float[] m) {
		float f = Math.min(1, elapsed / duration);
		CCScene s = f < 0.5f ? outScene : inScene;
		if (s != null)
			s.visit(c, m);
		Paint p = new Paint();
		// The fade colour is always black here, whereas cocos2d's fade transition also has a
		// factory that takes a colour.
		p.setColor(Color.BLACK);
		p.setAlpha((int) (255 * (1 - Math.abs(2 * f - 1))));
		CGSize w = CCDirector.sharedDirector().winSize();
		c.drawRect(0, 0, w.width, w.height, p);
	}
}

// Stand-in for the cocos2d engine: runs the scene stack and a frame loop on the main looper that steps scheduled selectors and actions.
package org.cocos2d.nodes;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCScene;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.cocos2d.transitions.CCFadeTransition;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

/**
 * Frames are stepped by a Handler on the main looper and drawn through a plain View's Canvas,
 * whereas cocos2d renders each frame from its GL surface view's render thread.
 */
public class CCDirector {
	private static final CCDirector shared = new CCDirector();

	private Activity activity;
	private CCGLSurfaceView view;
	private final CGSize winSize = CGSize.make(0, 0);
	private final ArrayList<CCScene> scenes = new ArrayList<CCScene>();
	private CCScene runningScene, nextScene;
	private boolean sendCleanupToScene, animating;
	private double interval = 1 / 60.0;
	private Handler handler;
	private long lastTime;
	// nodes that have scheduled selectors or actions
	final LinkedHashSet<CCNode> targets = new LinkedHashSet<CCNode>();

	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			drawScene();
			if (animating)
				handler.postDelayed(this, (long) (interval * 1000));
		}
	};

	public static CCDirector sharedDirector() {
		return shared;
	}

	public void attachInView(CCGLSurfaceView v) {
		view = v;
		activity = (Activity) v.getContext();
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		winSize.width = dm.widthPixels;
		winSize.height = dm.heightPixels;
		handler = new Handler(Looper.getMainLooper());
	}

	public Activity getActivity() {
		return activity;
	}

	public CGSize winSize() {
		return CGSize.make(winSize.width, winSize.height);
	}

	/**
	 * The orientation argument is ignored here, unlike in cocos2d, where the director applies it.
	 */
	public void setDeviceOrientation(int orientation) {
	}

	/**
	 * Nothing is shown here, whereas in cocos2d this turns the on-screen frames-per-second counter
	 * on or off.
	 */
	public void setDisplayFPS(boolean show) {
	}

	public void setAnimationInterval(double seconds) {
		interval = seconds;
	}

	public CGPoint convertToGL(CGPoint p) {
		return CGPoint.ccp(p.x, winSize.height - p.y);
	}

	public CCScene getRunningScene() {
		return runningScene;
	}

	/** Whether the scene being left is to be cleaned up (true for replace and pop, false for push). */
	public boolean sendCleanupToScene() {
		return sendCleanupToScene;
	}

	public void runWithScene(CCScene scene) {
		pushScene(scene);
		startAnimation();
	}

	public void pushScene(CCScene scene) {
		sendCleanupToScene = false;
		scenes.add(scene);
		nextScene = scene;
	}

	public void replaceScene(CCScene scene) {
		sendCleanupToScene = true;
		scenes.set(scenes.size() - 1, scene);
		nextScene = scene;
	}

	public void popScene() {
		scenes.remove(scenes.size() - 1);
		if (scenes.isEmpty()) {
			end();
		} else {
			sendCleanupToScene = true;
			nextScene = scenes.get(scenes.size() - 1);
		}
	}

	public void end() {
		if (runningScene != null) {
			runningScene.onExit();
			runningScene.cleanup();
		}
		runningScene = null;
		nextScene = null;
		scenes.clear();
		targets.clear();
		stopAnimation();
		// a transition cut short here would otherwise leave touches off
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
	}

	public void onPause() {
		stopAnimation();
	}

	public void onResume() {
		startAnimation();
	}

	private void startAnimation() {
		handler.removeCallbacks(frame);
		animating = true;
		lastTime = -1;
		handler.post(frame);
	}

	private void stopAnimation() {
		animating = false;
		if (handler != null)
			handler.removeCallbacks(frame);
	}

	private void drawScene() {
		long now = SystemClock.uptimeMillis();
		float dt = lastTime < 0 ? 0 : (now - lastTime) / 1000f;
		lastTime = now;
		ArrayList<CCNode> list = new ArrayList<CCNode>(targets);
		for (CCNode n : list)
			n.stepTimers(dt);
		for (CCNode n : list)
			n.stepActions(dt);
		for (CCNode n : list)
			if (n.timers.isEmpty() && n.actions.isEmpty())
				targets.remove(n);
		if (nextScene != null)
			setNextScene();
		if (view != null)
			view.invalidate();
	}

	private void setNextScene() {
		boolean runningIsTransition = runningScene instanceof CCFadeTransition;
		if (runningScene != null && !(nextScene instanceof CCFadeTransition)) {
			runningScene.onExit();
			if (sendCleanupToScene)
				runningScene.cleanup();
		}
		runningScene = nextScene;
		nextScene = null;
		if (!runningIsTransition)
			runningScene.onEnter();
	}
}

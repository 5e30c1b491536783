// Stand-in for the cocos2d engine: a node of the scene tree, with its transform, children, actions and scheduled selectors.
package org.cocos2d.nodes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class CCNode {
	protected CCNode parent;
	protected final ArrayList<CCNode> children = new ArrayList<CCNode>();
	protected int zOrder;
	protected float posX, posY, anchorX, anchorY, width, height;
	protected float scaleX = 1, scaleY = 1;
	protected boolean visible = true, isRunning;
	// false for scenes and layers: the anchor then is only the centre of scaling
	protected boolean relativeAnchor = true;

	boolean paused = true;
	final ArrayList<Method> timers = new ArrayList<Method>();
	final ArrayList<CCAction> actions = new ArrayList<CCAction>();

	/** Layers and scenes: window-sized, centred anchor that doesn't move the position. */
	protected void fillWindow() {
		CGSize s = CCDirector.sharedDirector().winSize();
		width = s.width;
		height = s.height;
		anchorX = 0.5f;
		anchorY = 0.5f;
		relativeAnchor = false;
	}

	public static CCNode node() {
		return new CCNode();
	}

	public void addChild(CCNode child) {
		addChild(child, child.zOrder);
	}

	public void addChild(CCNode child, int z) {
		int i = 0;
		while (i < children.size() && children.get(i).zOrder <= z)
			i++;
		child.zOrder = z;
		child.parent = this;
		children.add(i, child);
		if (isRunning)
			child.onEnter();
	}

	public void removeAllChildren(boolean cleanup) {
		for (CCNode c : new ArrayList<CCNode>(children))
			detach(c, cleanup);
		children.clear();
	}

	public void removeFromParentAndCleanup(boolean cleanup) {
		if (parent != null) {
			CCNode p = parent;
			p.children.remove(this);
			p.detach(this, cleanup);
		}
	}

	private void detach(CCNode c, boolean cleanup) {
		if (isRunning)
			c.onExit();
		if (cleanup)
			c.cleanup();
		c.parent = null;
	}

	public ArrayList<CCNode> getChildren() {
		return children;
	}

	public void setPosition(CGPoint p) {
		setPosition(p.x, p.y);
	}

	public void setPosition(float x, float y) {
		posX = x;
		posY = y;
	}

	public CGPoint getPosition() {
		return CGPoint.make(posX, posY);
	}

	public void setAnchorPoint(CGPoint p) {
		setAnchorPoint(p.x, p.y);
	}

	public void setAnchorPoint(float x, float y) {
		anchorX = x;
		anchorY = y;
	}

	public void setScale(float s) {
		scaleX = s;
		scaleY = s;
	}

	public void setScaleX(float s) {
		scaleX = s;
	}

	public void setScaleY(float s) {
		scaleY = s;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public void setVisible(boolean v) {
		visible = v;
	}

	public boolean getVisible() {
		return visible;
	}

	public CGSize getContentSize() {
		return CGSize.make(width, height);
	}

	public void onEnter() {
		for (CCNode c : new ArrayList<CCNode>(children))
			c.onEnter();
		resumeSchedulerAndActions();
		isRunning = true;
	}

	public void onExit() {
		pauseSchedulerAndActions();
		isRunning = false;
		for (CCNode c : new ArrayList<CCNode>(children))
			c.onExit();
	}

	public void cleanup() {
		for (CCAction a : new ArrayList<CCAction>(actions))
			a.stop();
		actions.clear();
		timers.clear();
		for (CCNode c : new ArrayList<CCNode>(children))
			c.cleanup();
	}

	public void runAction(CCAction a) {
		a.startWithTarget(this);
		actions.add(a);
		CCDirector.sharedDirector().targets.add(this);
	}

	/** Calls this node's public method selector(float dt) every frame. */
	public void schedule(String selector) {
		try {
			Method m = getClass().getMethod(selector, float.class);
			if (!timers.contains(m))
				timers.add(m);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
		CCDirector.sharedDirector().targets.add(this);
	}

	public void unscheduleAllSelectors() {
		timers.clear();
	}

	public void pauseSchedulerAndActions() {
		paused = true;
	}

	public void resumeSchedulerAndActions() {
		paused = false;
	}

	void stepTimers(float dt) {
		for (Method m : new ArrayList<Method>(timers)) {
			if (paused || !timers.contains(m))
				continue;
			try {
				m.invoke(this, dt);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	void stepActions(float dt) {
		for (CCAction a : new ArrayList<CCAction>(actions)) {
			if (paused || !actions.contains(a))
				continue;
			a.step(dt);
			if (a.isDone() && actions.remove(a))
				a.stop();
		}
	}

	/** m and the result are {scaleX, scaleY, x, y}: parent space to GL screen space. */
	float[] transform(float[] m) {
		// Only scale and translation are composed here, whereas cocos2d's node transform also
		// applies the node's rotation.
		float ax = anchorX * width, ay = anchorY * height;
		float tx = posX + (relativeAnchor ? 0 : ax) - scaleX * ax;
		float ty = posY + (relativeAnchor ? 0 : ay) - scaleY * ay;
		return new float[] { m[0] * scaleX, m[1] * scaleY, m[0] * tx + m[2], m[1] * ty + m[3] };
	}

	private float[] worldTransform() {
		return transform(parent == null ? new float[] { 1, 1, 0, 0 } : parent.worldTransform());
	}

	public CGPoint convertToNodeSpace(CGPoint p) {
		float[] w = worldTransform();
		return CGPoint.ccp((p.x - w[2]) / w[0], (p.y - w[3]) / w[1]);
	}

	/** Draws this node and its children, in z order, on the canvas. */
	public void visit(Canvas c, float[] m) {
		if (!visible)
			return;
		float[] w = transform(m);
		int i = 0;
		for (; i < children.size() && children.get(i).zOrder < 0; i++)
			children.get(i).visit(c, w);
		draw(c, w);
		for (; i < children.size(); i++)
			children.get(i).visit(c, w);
	}

	protected void draw(Canvas c, float[] w) {
	}

	/** Draws src of b over the node-space rectangle (x, y, bw, bh); GL y is flipped to the canvas. */
	protected static void drawBitmap(Canvas c, float[] w, Bitmap b, Rect src, float x, float y, float bw, float bh, int alpha) {
		float h = CCDirector.sharedDirector().winSize().height;
		float x0 = w[2] + w[0] * x, x1 = w[2] + w[0] * (x + bw);
		float y0 = w[3] + w[1] * y, y1 = w[3] + w[1] * (y + bh);
		Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
		p.setAlpha(alpha);
		c.drawBitmap(b, src, new RectF(Math.min(x0, x1), h - Math.max(y0, y1), Math.max(x0, x1), h - Math.min(y0, y1)), p);
	}
}

// Stand-in for the cocos2d engine: hands touches to targeted delegates (by priority, a claimed touch follows its claimer, swallowing stops the rest), then to standard ones.
package org.cocos2d.events;

import android.view.MotionEvent;

import java.util.ArrayList;

import org.cocos2d.layers.CCLayer;

public class CCTouchDispatcher {
	private static final CCTouchDispatcher shared = new CCTouchDispatcher();

	private static class Handler {
		CCLayer delegate;
		int priority;
		boolean targeted, swallows, claimed;
	}

	private final ArrayList<Handler> handlers = new ArrayList<Handler>();
	private boolean dispatchEvents = true;

	public static CCTouchDispatcher sharedDispatcher() {
		return shared;
	}

	public void addTargetedDelegate(CCLayer delegate, int priority, boolean swallows) {
		add(delegate, priority, true, swallows);
	}

	public void addDelegate(CCLayer delegate, int priority) {
		add(delegate, priority, false, false);
	}

	private void add(CCLayer delegate, int priority, boolean targeted, boolean swallows) {
		if (find(delegate) != null)
			return;
		Handler h = new Handler();
		h.delegate = delegate;
		h.priority = priority;
		h.targeted = targeted;
		h.swallows = swallows;
		int i = 0;
		while (i < handlers.size() && handlers.get(i).priority <= priority)
			i++;
		handlers.add(i, h);
	}

	private Handler find(CCLayer delegate) {
		for (Handler h : handlers)
			if (h.delegate == delegate)
				return h;
		return null;
	}

	public void removeDelegate(CCLayer delegate) {
		handlers.remove(find(delegate));
	}

	/** Off while a transition plays. */
	public void setDispatchEvents(boolean dispatch) {
		dispatchEvents = dispatch;
	}

	public void onTouch(MotionEvent event) {
		int action = event.getActionMasked();
		if (!dispatchEvents)
			return;
		ArrayList<Handler> list = new ArrayList<Handler>(handlers);
		for (Handler h : list) {
			if (!h.targeted || !handlers.contains(h))
				continue;
			if (action == MotionEvent.ACTION_DOWN) {
				// Targeted delegates are given ccTouchesBegan and the other ccTouches methods with
				// the whole event and one claim flag each, unlike cocos2d, which calls
				// ccTouchBegan and the other ccTouch methods for each touch and tracks claims per
				// touch.
				h.claimed = h.delegate.ccTouchesBegan(event);
				if (h.claimed && h.swallows)
					return;
			} else if (h.claimed) {
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
					h.claimed = false;
				call(h.delegate, action, event);
				if (h.swallows)
					return;
			}
		}
		for (Handler h : list)
			if (!h.targeted && handlers.contains(h))
				call(h.delegate, action, event);
	}

	private static void call(CCLayer d, int action, MotionEvent event) {
		if (action == MotionEvent.ACTION_DOWN)
			d.ccTouchesBegan(event);
		else if (action == MotionEvent.ACTION_MOVE)
			d.ccTouchesMoved(event);
		else if (action == MotionEvent.ACTION_UP)
			d.ccTouchesEnded(event);
		else if (action == MotionEvent.ACTION_CANCEL)
			d.ccTouchesCancelled(event);
	}
}

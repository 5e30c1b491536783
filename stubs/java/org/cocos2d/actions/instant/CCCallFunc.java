// Stand-in for the cocos2d engine: calls the target's public no-argument method of the given name at once.
package org.cocos2d.actions.instant;

import java.lang.reflect.InvocationTargetException;

import org.cocos2d.actions.base.CCAction;

public class CCCallFunc extends CCAction {
	private final Object callee;
	private final String selector;

	protected CCCallFunc(Object callee, String selector) {
		super(0);
		this.callee = callee;
		this.selector = selector;
	}

	public static CCCallFunc action(Object target, String selector) {
		return new CCCallFunc(target, selector);
	}

	@Override
	public void update(float t) {
		try {
			callee.getClass().getMethod(selector).invoke(callee);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}

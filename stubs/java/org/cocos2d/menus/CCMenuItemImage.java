// Stand-in for the cocos2d engine: a menu button with normal, selected and (optional) disabled images that calls target.selector(sender).
package org.cocos2d.menus;

import android.graphics.Canvas;

import java.lang.reflect.InvocationTargetException;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGPoint;

/**
 * The three images are kept as textures and drawn by the item itself, whereas cocos2d's image item
 * holds them as sprite nodes.
 */
public class CCMenuItemImage extends CCNode {
	private final CCTexture2D normalImage, selectedImage, disabledImage;
	private final Object target;
	private final String selector;
	private boolean isEnabled = true, isSelected;

	private CCMenuItemImage(CCTexture2D normal, CCTexture2D selected, CCTexture2D disabled, Object target, String selector) {
		normalImage = normal;
		selectedImage = selected;
		disabledImage = disabled;
		this.target = target;
		this.selector = selector;
		width = normal.getWidth();
		height = normal.getHeight();
		anchorX = 0.5f;
		anchorY = 0.5f;
	}

	public static CCMenuItemImage item(String normal, String selected, Object target, String selector) {
		return new CCMenuItemImage(CCTexture2D.load(normal), CCTexture2D.load(selected), null, target, selector);
	}

	public static CCMenuItemImage item(String normal, String selected, String disabled, Object target, String selector) {
		return new CCMenuItemImage(CCTexture2D.load(normal), CCTexture2D.load(selected), CCTexture2D.load(disabled), target, selector);
	}

	public void setIsEnabled(boolean enabled) {
		isEnabled = enabled;
	}

	/** Whether this visible, enabled item covers the GL point p. */
	boolean hit(CGPoint p) {
		return visible && isEnabled && CGRect.containsPoint(CGRect.make(0, 0, width, height), convertToNodeSpace(p));
	}

	void setSelected(boolean selected) {
		isSelected = selected;
	}

	void activate() {
		if (!isEnabled)
			return;
		try {
			target.getClass().getMethod(selector, Object.class).invoke(target, this);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void draw(Canvas c, float[] w) {
		CCTexture2D t = !isEnabled && disabledImage != null ? disabledImage : isSelected ? selectedImage : normalImage;
		drawBitmap(c, w, t.getBitmap(), null, 0, 0, t.getWidth(), t.getHeight(), 255);
	}
}

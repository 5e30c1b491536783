// Stand-in for the cocos2d engine: a node that shows a sprite frame (an image or a rectangle of one).
package org.cocos2d.nodes;

import android.graphics.Canvas;
import android.graphics.Rect;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;

/**
 * No flipping or colour tint is supported here, whereas cocos2d's sprite has setFlipX, setFlipY
 * and setColor.
 */
public class CCSprite extends CCNode {
	private CCTexture2D texture;
	private CGRect rect;
	private int opacity = 255;

	protected CCSprite(CCSpriteFrame frame) {
		anchorX = 0.5f;
		anchorY = 0.5f;
		setDisplayFrame(frame);
	}

	public static CCSprite sprite(String path) {
		CCTexture2D t = CCTexture2D.load(path);
		return new CCSprite(CCSpriteFrame.frame(t, CGRect.make(0, 0, t.getWidth(), t.getHeight()), CGPoint.ccp(0, 0)));
	}

	public static CCSprite sprite(CCSpriteFrame frame) {
		return new CCSprite(frame);
	}

	public CCTexture2D getTexture() {
		return texture;
	}

	public CGRect getTextureRect() {
		return rect;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public void setDisplayFrame(CCSpriteFrame frame) {
		texture = frame.getTexture();
		rect = frame.getRect();
		width = rect.size.width;
		height = rect.size.height;
	}

	public CCSpriteFrame displayedFrame() {
		return CCSpriteFrame.frame(texture, rect, CGPoint.ccp(0, 0));
	}

	@Override
	protected void draw(Canvas c, float[] w) {
		Rect src = new Rect((int) rect.origin.x, (int) rect.origin.y,
				(int) (rect.origin.x + rect.size.width), (int) (rect.origin.y + rect.size.height));
		drawBitmap(c, w, texture.getBitmap(), src, 0, 0, width, height, opacity);
	}
}

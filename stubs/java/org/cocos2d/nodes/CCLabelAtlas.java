// Stand-in for the cocos2d engine: a text label drawn from a char-map image of itemWidth x itemHeight cells starting at startChar.
package org.cocos2d.nodes;

import android.graphics.Canvas;
import android.graphics.Rect;

import org.cocos2d.opengl.CCTexture2D;

public class CCLabelAtlas extends CCNode {
	private final CCTexture2D texture;
	private final int itemWidth, itemHeight;
	private final char startChar;
	private String string;

	private CCLabelAtlas(CCTexture2D texture, int itemWidth, int itemHeight, char startChar) {
		this.texture = texture;
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
		this.startChar = startChar;
	}

	public static CCLabelAtlas label(String string, String charMapFile, int itemWidth, int itemHeight, char startChar) {
		CCLabelAtlas l = new CCLabelAtlas(CCTexture2D.load(charMapFile), itemWidth, itemHeight, startChar);
		l.setString(string);
		return l;
	}

	public void setString(String s) {
		string = s;
		width = s.length() * itemWidth;
		height = itemHeight;
	}

	@Override
	protected void draw(Canvas c, float[] w) {
		int columns = (int) texture.getWidth() / itemWidth;
		for (int i = 0; i < string.length(); i++) {
			int n = string.charAt(i) - startChar;
			if (n < 0)
				continue;
			int x = n % columns * itemWidth, y = n / columns * itemHeight;
			drawBitmap(c, w, texture.getBitmap(), new Rect(x, y, x + itemWidth, y + itemHeight),
					i * itemWidth, 0, itemWidth, itemHeight, 255);
		}
	}
}

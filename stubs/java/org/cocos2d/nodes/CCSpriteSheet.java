// Stand-in for the cocos2d engine: a batch node for one texture; here it only loads the texture.
package org.cocos2d.nodes;

import org.cocos2d.opengl.CCTexture2D;

public class CCSpriteSheet extends CCNode {
	public static CCSpriteSheet spriteSheet(String path) {
		CCTexture2D.load(path);
		return new CCSpriteSheet();
	}
}

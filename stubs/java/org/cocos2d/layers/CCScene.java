// Stand-in for the cocos2d engine: the root node of a screen, the size of the window.
package org.cocos2d.layers;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGSize;

public class CCScene extends CCNode {
	protected CCScene() {
		CGSize s = CCDirector.sharedDirector().winSize();
		width = s.width;
		height = s.height;
		anchorX = 0.5f;
		anchorY = 0.5f;
		relativeAnchor = false;
	}

	public static CCScene node_2() {
		return new CCScene();
	}
}

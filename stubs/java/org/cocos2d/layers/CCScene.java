// Stand-in for the cocos2d engine: the root node of a screen, the size of the window.
package org.cocos2d.layers;

import org.cocos2d.nodes.CCNode;

public class CCScene extends CCNode {
	protected CCScene() {
		fillWindow();
	}

	public static CCScene node() {
		return new CCScene();
	}
}

// Stand-in for the cocos2d engine: sprite frames shown in turn, delay seconds each.
package org.cocos2d.nodes;

import java.util.ArrayList;

public class CCAnimation {
	private final ArrayList<CCSpriteFrame> frames;
	private final float delay;

	private CCAnimation(float delay, ArrayList<CCSpriteFrame> frames) {
		this.delay = delay;
		this.frames = frames;
	}

	public static CCAnimation animation(String name, float delay, ArrayList<CCSpriteFrame> frames) {
		return new CCAnimation(delay, frames);
	}

	public ArrayList<CCSpriteFrame> frames() {
		return frames;
	}

	public float delay() {
		return delay;
	}
}

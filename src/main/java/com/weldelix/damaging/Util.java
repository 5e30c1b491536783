/*
 * Maps a 640x960 design layout onto the cocos2d window through static margins and scale factors.
 * setDefinition centres the design area and derives a single scale from the width. pos and getPos
 * add or remove those margins, and baseLoc turns window coordinates back into design coordinates.
 * Until setDefinition runs, margins are 0 and scales are 1, so these helpers change nothing.
 */
package com.weldelix.damaging;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class Util {
	public static float g_nMargin_x = 0;
	public static float g_nMargin_y = 0;

	public static float g_fBaseImageWidth = 640;
	public static float g_fBaseImageHeight = 960;
	public static float g_fBaseImageHeight2 = 1136;

	public static float scaleX = 1.0f;
	public static float scaleY = 1.0f;
	public static float scaleX_reverse = 1.0f;
	public static float scaleY_reverse = 1.0f;

	/**
	 * Read once, when the class is first initialized, so a later window size change is not
	 * reflected.
	 */
	public static int ScreenWidth = (int) CCDirector.sharedDirector().winSize().width;
	public static int ScreenHeight = (int) CCDirector.sharedDirector().winSize().height;

	public static int getRand(int nMax) {
		if(nMax <= 1)
			return 0;
		
		// Math.random() times 100000, truncated, gives 0 to 99999, which is then reduced mod nMax;
		// for example, 0.12345 gives 12345 % 3 = 0.
		return (int)(Math.random() * 100000) % nMax;
	}
	
	public static CGPoint pos(float x, float y) {
		return CGPoint.make(g_nMargin_x + x, g_nMargin_y + y);
	}
	public static CGPoint baseLoc(CGPoint pt) {
		return CGPoint.make(pt.x * scaleX_reverse, pt.y * scaleY_reverse);
	}
	
	public static Boolean onTouchSprite(CCSprite s, CGPoint pt) {
		// Converting into the sprite's local space takes its position, scale, rotation and anchor
		// into account, so the hit test only needs a rectangle from the origin to the content
		// size.
		CGPoint pt2 = s.convertToNodeSpace(pt);
		CGRect r = CGRect.make(0, 0, s.getContentSize().width, s.getContentSize().height);
		
		if( CGRect.containsPoint(r, pt2) ) {
			return true;
		}
	    return false;
	}

	public static CGPoint getPos(CCNode s) {
		return CGPoint.make(s.getPosition().x - g_nMargin_x, s.getPosition().y - g_nMargin_y);
	}

	public static void setDefinition() { 
		CGSize s = CCDirector.sharedDirector().winSize();

		// For a 720x1280 window: margin x = 40, margin y = 160, scale = 1.125, reverse scale ≈
		// 0.889.
		g_nMargin_x = (s.width - g_fBaseImageWidth) / 2;
		g_nMargin_y = (s.height - g_fBaseImageHeight) / 2;
		
		scaleX = s.width / g_fBaseImageWidth;
		scaleX_reverse = g_fBaseImageWidth / s.width;
		// Y reuses the width factor so the design keeps its aspect ratio.
		scaleY = scaleX;
		scaleY_reverse = scaleX_reverse;
	}
	
	public static void setScaleNode(CCNode s){
		if(s != null) {
			CGSize t = CCDirector.sharedDirector().winSize();
			// Only scaleX and scaleY are refreshed here; margins and the reverse factors keep the
			// values from setDefinition.
			if(g_fBaseImageWidth != t.width){
				scaleX = (t.width / g_fBaseImageWidth);
				scaleY = scaleX;
			}
			
			s.setScaleX(scaleX); 
			s.setScaleY(scaleY); 
		}
	}
	
	public static void setBottomAlignNode(CCNode s){ 
		CGSize t = CCDirector.sharedDirector().winSize();
		
		// With scaleY 1.125 and height 1280, y = (1080 − 1280) / 2 = −100. s must not be null.
		float y = (g_fBaseImageHeight * scaleY - t.height) / 2;
		s.setPosition(0, y);
		
	}
	
}

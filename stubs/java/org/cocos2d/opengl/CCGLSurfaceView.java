// Stand-in for the cocos2d engine: the game's view; draws the running scene with a Canvas and hands touches to the dispatcher.
package org.cocos2d.opengl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;

public class CCGLSurfaceView extends View {
	public CCGLSurfaceView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas c) {
		c.drawColor(Color.BLACK);
		CCScene s = CCDirector.sharedDirector().getRunningScene();
		if (s != null)
			s.visit(c, new float[] { 1, 1, 0, 0 });
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		CCTouchDispatcher.sharedDispatcher().onTouch(event);
		return true;
	}
}

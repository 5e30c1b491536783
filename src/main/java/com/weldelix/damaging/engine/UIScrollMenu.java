/*
 * One page of a horizontally swiped menu, linked to its neighbours through nextMenu and prevMenu.
 * Only the page whose isCurrentMenu is true takes touches and animates. Dragging shifts it and
 * places the neighbour beside it. Releasing either snaps it back or sets a target one page width
 * away. tick then moves myX toward myTargetX at mySpeedX and, on arrival, hands current status to
 * the neighbour. A nonzero mySpeedX means a slide is running, and all input is ignored until it
 * ends.
 */
package com.weldelix.damaging.engine;

import android.view.MotionEvent;

import com.weldelix.damaging.Global;
import com.weldelix.damaging.Util;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

public class UIScrollMenu extends UIMenu {

	public Boolean isCurrentMenu=false;
	public float myX;
	public float myTargetX;
	public float myTouchX;
	/**
	 * Set from myTotalTime when a touch begins; nothing in this class reads it.
	 */
	public float myClickTime;
	public float myTotalTime;
	public float mySpeedX;

	public UIScrollMenu nextMenu;
	public UIScrollMenu prevMenu;
	
	/**
	 * Speed is the remaining distance divided by the move duration, clamped to the scaled minimum
	 * and maximum and signed like the distance. With a distance of zero the minimum clamp still
	 * makes it nonzero, so tick's position check is what stops the motion.
	 */
	public void calcSpeed() {
		float distance=myTargetX-myX;
		mySpeedX=Math.abs(distance)/Global.MENUPAGE_MOVE_DURATION;
		mySpeedX=Math.max(mySpeedX,Global.MENUPAGE_SCROLL_SPEED_MIN*Util.scaleX_reverse);
		mySpeedX=Math.min(mySpeedX,Global.MENUPAGE_SCROLL_SPEED_MAX*Util.scaleX_reverse);
		if (distance<0)
			mySpeedX=-mySpeedX;
	}
	
	public Boolean canDetect() {
		if (isCurrentMenu==false)
			return false;
		if (mySpeedX!=0)
			return false;
		return true;
	}

	@Override
	public boolean ccTouchesBegan(MotionEvent event){
		if (isCurrentMenu==false)
			return false;
		if (mySpeedX!=0)
			return false;

		myClickTime=myTotalTime;
		// The touch x is converted to GL coordinates and scaled, then kept as the drag origin that
		// moved and ended measure from.
		myTouchX=CCDirector.sharedDirector().convertToGL(CGPoint.ccp(event.getX(), event.getY())).x*Util.scaleX_reverse;
		return super.ccTouchesBegan(event);
	}

	@Override
	public boolean ccTouchesCancelled(MotionEvent event) {
		if (isCurrentMenu==false)
			return false;
		if (mySpeedX!=0)
			return false;
		
		return super.ccTouchesCancelled(event);
	}

	@Override
	public boolean ccTouchesEnded(MotionEvent event) {
		if (isCurrentMenu==false)
			return false;

		if (mySpeedX!=0)
			return false;
		
		// Without a next page, swipes are ignored; setOtherMenu also needs both neighbours.
		if (nextMenu==null)
			return false;
		
		int totalDisplacement = (int) (CCDirector.sharedDirector().convertToGL(CGPoint.ccp(event.getX(), event.getY())).x*Util.scaleX_reverse - myTouchX);	
		// With a base width of 480 the threshold is 120. A drag of -100 snaps back to 0, while
		// -150 targets -480 and slides to the next page.
		if (Math.abs(totalDisplacement) < Util.g_fBaseImageWidth / 4.0F)
			moveToX(0);
		else
			moveToX((int) (totalDisplacement < 0 ? -Util.g_fBaseImageWidth : Util.g_fBaseImageWidth));

		return super.ccTouchesEnded(event);
	}

	@Override
	public boolean ccTouchesMoved(MotionEvent event){
		//	check speed
		if (isCurrentMenu==false)
			return false;
		if (mySpeedX!=0)
			return false;
		if (nextMenu==null)
			return false;
		
		int totalDisplacement = (int) (CCDirector.sharedDirector().convertToGL(CGPoint.ccp(event.getX(), event.getY())).x*Util.scaleX_reverse - myTouchX);
		
		mySpeedX=0;
		// While dragging, the page follows the finger directly and no animation runs.
		setXDisplacement(totalDisplacement);

		return super.ccTouchesMoved(event);
	}

	public void gotoNextMenu() {
		if (isCurrentMenu==false)
			return;
		if (mySpeedX!=0)
			return;
		// A negative target moves the page left, which tick treats as arriving at the next page.
		moveToX((int) -Util.g_fBaseImageWidth);
	}

	public void gotoPrevMenu() {
		if (isCurrentMenu==false) {
			return;
		}
		else if (mySpeedX!=0)
			return;
		moveToX((int) Util.g_fBaseImageWidth);
	}

	public void moveToX(int x)	{
		this.myTargetX = x;
		calcSpeed();
	}

	@Override
	public void onExit() { 
		super.onExit(); 
		unscheduleAllSelectors(); 
	}

	public void setCurrentMenu() {
		isCurrentMenu=true;
		show();
		setXDisplacement(0);
		setIsTouchEnabled(true);
	}

	/**
	 * Places the neighbour a page width away so it fills the gap. At width 480, a displacement of
	 * -100 puts the next page at 380, and +100 puts the previous page at -380.
	 */
	public void setOtherMenu(float displacement) {
		if (displacement==0) {
			prevMenu.hide();
			nextMenu.hide();
		} else if (displacement<0) {
			prevMenu.hide();
			nextMenu.show();
			nextMenu.setXDisplacement(Util.g_fBaseImageWidth+displacement);
		} else	{
			nextMenu.hide();
			prevMenu.show();
			prevMenu.setXDisplacement(displacement-Util.g_fBaseImageWidth);
		}
	}
	
	public void setXDisplacement(float x) {
		myX=x;
		//	y is always 0 for this menu
		setPosition((float) Math.floor(x), 0);
		
		if (isCurrentMenu)
			setOtherMenu(x);
	}

	@Override
	public void tick(float dt){
		super.tick(dt);
		//	check time
		myTotalTime+=dt;
		//	check speed
		if (isCurrentMenu==false)
			return;
		// Stops once the target's whole-pixel position is reached, or if no speed is set.
		if (Math.floor(myTargetX) == Math.floor(myX) || mySpeedX == 0) {
			mySpeedX=0;
			return;
		}
		float step=mySpeedX*dt;

		// The step is capped at the remaining distance so it never overshoots. From -470 toward
		// -480 with a step of -16, it moves by -10 and lands on -480.
		setXDisplacement(myX+(step<0 ? Math.max(myTargetX - myX,step) : Math.min(myTargetX - myX, step)));

		if (Math.floor(myTargetX) == Math.floor(myX)) {	// target achieved
			mySpeedX=0;
			setXDisplacement((float) Math.floor(myTargetX));
			// Returning to 0 means the swipe was cancelled and this page stays current.
			if (myX==0) {	// center: current menu, do nothing
			}
			else if (myX<0) {	// left: move to next menu
				// The neighbour already sits at 0, because setOtherMenu placed it at the width
				// plus -width just above.
				hide();
				isCurrentMenu=false;
				setIsTouchEnabled(false);
				nextMenu.isCurrentMenu=true;
				nextMenu.setIsTouchEnabled(true);
				nextMenu.show();
			}
			else if (myX>0) {	// right: move to prev menu
				hide();
				isCurrentMenu=false;
				setIsTouchEnabled(false);
				prevMenu.isCurrentMenu=true;
				prevMenu.setIsTouchEnabled(true);
				prevMenu.show();
			}
		} else {
			// Recomputing each frame shrinks the speed as the gap closes, easing in down to the
			// minimum clamp.
			calcSpeed();
		}
	}
}

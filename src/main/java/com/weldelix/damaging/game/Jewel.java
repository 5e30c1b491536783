/*
 * Holds one board piece: its type, grid cell (myI, myJ), cell-centre position and two sprites, the
 * jewel image and a selection overlay one layer above it that starts hidden. init must run before
 * initSprite because the frame name is built from myType, and setPos and setSelected keep the
 * overlay on the jewel sprite.
 */
package com.weldelix.damaging.game;

import com.weldelix.damaging.Global;
import com.weldelix.damaging.Util;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;

public class Jewel
{
	public int		myType;
	public int		myI;
	public int		myJ;
	
	public float	myX;
	public float	myY;
	
	public Jewel()
	{
	}

	public CCSprite	mySprite;
	public CCSprite	mySelectedSprite;
	
	/**
	 * Set once a burst animation starts on this jewel; touch lookup, flood fill and idle animation
	 * then skip it, and moveJewel drops it from the grid.
	 */
	public boolean	myBubbledFlag;
	/**
	 * Set by moveJewel when the jewel's cell changed, so that pass animates it to the new centre.
	 */
	public boolean	myNeedMoveFlag;
	
	public static int IDLE = 1;
	
	public void init(int theType)
	{
		myType = theType;
		myBubbledFlag = false;
		myNeedMoveFlag = false;
	}
	
	/**
	 * Types start at 1: type 3 loads frame jewel_2_1.png.
	 */
	public void initSprite(CCNode theParent)
	{
		// 새로운 스프라이트를 생성하여 기존 스프라이트에 설정해준다.
		CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("jewel_" + (myType - 1) + "_1.png");
		mySprite = CCSprite.sprite(frame);
		theParent.addChild(mySprite, Global.OBJ_LAYER);
		
		mySelectedSprite = CCSprite.sprite("3.game/jewel/obj_panel_select-hd.png");		
		theParent.addChild(mySelectedSprite, Global.OBJ_LAYER + 1);
		mySelectedSprite.setVisible(false);	
	}
	
	public boolean isSelected()
	{
		if (mySelectedSprite != null)
		{
			return mySelectedSprite.getVisible();
		}
		else
		{
			return false;
		}
	}
	
	public void playAnimation(CCAction theAction)
	{
		if ( mySprite != null ) mySprite.runAction(theAction);
	}
	
	public void setIJ(int theI, int theJ)
	{
		myI = theI;
		myJ = theJ;
	}
	
	public void setPos( float theX, float theY )
	{
		myX = theX;
		myY = theY;
		
		if (mySprite != null)
		{
			mySprite.setPosition(Util.pos(myX, myY));
		}
		
		if (mySelectedSprite != null)
		{
			mySelectedSprite.setPosition(Util.pos(myX, myY));
		}
	}
	
	public void setSelected(boolean theFlag)
	{
		if (mySelectedSprite != null)
		{
			// The overlay copies the sprite's live position, not myX/myY, because moveJewel slides
			// the sprites there while those fields already hold the new cell.
			mySelectedSprite.setPosition(mySprite.getPosition());
			mySelectedSprite.setVisible(theFlag);
		}
	}
}

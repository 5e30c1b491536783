/*
 * Keeps a 10x10 grid of Jewels and the sprites for them under one container node. newGame shuffles
 * the type ids and fills every cell; getTouchJewel maps a point to a live jewel, findSelectArray
 * flood-fills its same-type orthogonal group into mySelectedArray, setSelectedJewel shows their
 * overlays and playBubbleAnimation bursts the marked jewels of one type and starts a 0.3 s timer.
 * tick plays idle animations and, when that timer runs out, calls moveJewel to compact the grid
 * toward j = 0 and then toward i = 0, returning checkEnd's verdict.
 */
package com.weldelix.damaging.game;

import com.weldelix.damaging.Global;
import com.weldelix.damaging.Util;

import java.util.ArrayList;

import org.cocos2d.actions.instant.CCHide;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.types.CGPoint;

public class JewelManager
{
	public static int JEWEL_MAX_I = 10;
	public static int JEWEL_MAX_J = 10;
	
	public static int JEWEL_TYPE_1 	= 1;
	public static int JEWEL_TYPE_2 	= 2;
	public static int JEWEL_TYPE_3 	= 3;
	public static int JEWEL_TYPE_4 	= 4;
	public static int JEWEL_TYPE_5 	= 5;
	public static int JEWEL_TYPE_6 	= 6;
	public static int JEWEL_TYPE_7 	= 7;
	public static int JEWEL_TYPE_8 	= 8;
	public static int JEWEL_MAX_TYPE 	= 8;
	
	/**
	 * Cell size in pixels; a cell centre is index * 64 + 32 plus the offset, so i = 2 gives x =
	 * 160 + myOffsetX.
	 */
	public static int JEWEL_WIDTH	= 64;
	public static int JEWEL_HEIGHT	= 64;
	
	public Jewel[][] myJewelArray;
	/**
	 * 1 marks a cell in the current group, 0 any other cell; only rewritten by the flood fill,
	 * clearSelectArray and playAllBubbleAnimation.
	 */
	public int[][] mySelectedArray;
	
	public float	myOffsetX;
	public float	myOffsetY;
	
	/**
	 * Countdown to the next idle animation; it starts at 0, so the first tick plays one at once.
	 */
	public float	myIdleDuration;
	/**
	 * Type of the last idle animation, so tick never picks the same type twice in a row.
	 */
	public int		myLastIdleType;
	/**
	 * How many leading entries of myRandomTypeArray are in play.
	 */
	public int		myTypeCount;
	/**
	 * Positive while a burst is pending; tick compacts the grid when it counts down to 0 or below.
	 */
	public float	myBubbleDuration;
	
	public CCNode myParent;
	CCNode myNode;
	
	/**
	 * A shuffled permutation of types 1 to 8; the first myTypeCount entries are the types used
	 * this game.
	 */
	public int myRandomTypeArray[];
	public boolean	mySelectedJewelFlag;
	
	public JewelManager()
	{
		myJewelArray = new Jewel[JEWEL_MAX_I][JEWEL_MAX_J];
		myRandomTypeArray = new int[JEWEL_MAX_TYPE];
		mySelectedArray = new int[JEWEL_MAX_I][JEWEL_MAX_J];
		mySelectedJewelFlag = false;
	}
	
	/**
	 * Must run before addJewel, since each jewel's sprites are attached to myNode; reset calls it
	 * again to build a fresh node.
	 */
	public void init(float theOffsetX, float theOffsetY, CCNode theParent)
	{
		myOffsetX = theOffsetX;
		myOffsetY = theOffsetY;
		
		myParent = theParent;
		myLastIdleType = 0;
		myBubbleDuration = 0.0f;
		
	    myNode = CCNode.node();
	    theParent.addChild(myNode, Global.OBJ_LAYER);
	}
	
	public void newGame()
	{
		randomizeJewelType();
		randomizeJewel(Global.INIT_JEWEL_TYPE_COUNT);
	}
	
	/**
	 * Swaps each slot with a random slot; the value from Util.getRand is used as an index, so it
	 * must stay below JEWEL_MAX_TYPE.
	 */
	public void randomizeJewelType()
	{
		for (int i = 0; i < JEWEL_MAX_TYPE; i++)
		{
			myRandomTypeArray[i] = i+1;
		}
		
		for (int i = 0; i < JEWEL_MAX_TYPE; i++)
		{
			int myRandomValue = Util.getRand(JEWEL_MAX_TYPE);
			int temp = myRandomTypeArray[i];
			myRandomTypeArray[i] = myRandomTypeArray[myRandomValue];
			myRandomTypeArray[myRandomValue] = temp;						
		}
	}

	/**
	 * Each cell gets one of the first theTypeCount shuffled types: with theTypeCount 3 and the
	 * array starting 5, 2, 7, only types 5, 2 and 7 appear.
	 */
	public void randomizeJewel(int theTypeCount)
	{
		myTypeCount = theTypeCount;
		
		for (int i = 0; i < JEWEL_MAX_I; i++)
		{
			for (int j = 0; j < JEWEL_MAX_J; j++)
			{
				int myRandomValue = Util.getRand(theTypeCount);
				addJewel(i, j, myRandomTypeArray[myRandomValue]);
			}
		}
	}
	
	public void setJewelPos(Jewel theJewel)
	{
		theJewel.setPos(theJewel.myI * JEWEL_WIDTH + JEWEL_WIDTH / 2 + myOffsetX, theJewel.myJ * JEWEL_HEIGHT + JEWEL_HEIGHT / 2 + myOffsetY);
	}
	
	public void addJewel(int theI, int theJ, int theType)
	{
		Jewel theJewel = new Jewel();
		
		theJewel.init(theType);
		theJewel.initSprite(myNode);
		theJewel.setIJ(theI, theJ);
		setJewelPos(theJewel);
		
		myJewelArray[theI][theJ] = theJewel;
	}
	
	/**
	 * Returns false at the first jewel with an orthogonal neighbour of the same type, so true
	 * means no group of two or more remains; an empty grid gives true.
	 */
	public boolean checkEnd()
	{
		for (int i = 0; i < JEWEL_MAX_I; i++)
		{
			for (int j = 0; j < JEWEL_MAX_J; j++)
			{
				Jewel jewel = myJewelArray[i][j];				
				if (jewel == null) continue;
				
				if ((i > 0 && myJewelArray[i-1][j] != null && myJewelArray[i-1][j].myType == jewel.myType) ||
					(j > 0 && myJewelArray[i][j-1] != null && myJewelArray[i][j-1].myType == jewel.myType) ||
					(i < JEWEL_MAX_I - 1 && myJewelArray[i+1][j] != null && myJewelArray[i+1][j].myType == jewel.myType) ||
					(j < JEWEL_MAX_J - 1 && myJewelArray[i][j+1] != null && myJewelArray[i][j+1].myType == jewel.myType))
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	public void clearSelectedJewel()
	{
		for (int i = 0; i < JEWEL_MAX_I; i++)
		{
			for (int j = 0; j < JEWEL_MAX_J; j++)
			{
				if (myJewelArray[i][j] != null)
				{
					myJewelArray[i][j].setSelected(false);
				}
			}
		}
	}
	
	public void clearSelectArray()
	{
		for (int i = 0; i < JEWEL_MAX_I; i++)
		{
			for (int j = 0; j < JEWEL_MAX_J; j++)
			{
				mySelectedArray[i][j] = 0;
			}
		}		
	}
	
	/**
	 * Centre of the bounding box of the marked jewels' myX/myY; with nothing marked the sentinels
	 * cancel and the result is (0, 0).
	 */
	public CGPoint getBubbleCenter()
	{
		float minX = 99999.0f;
		float minY = 99999.0f;
		float maxX = -99999.0f;
		float maxY = -99999.0f;
		
		for (int i = 0; i < JEWEL_MAX_I; i++)
		{
			for (int j = 0; j < JEWEL_MAX_J; j++)
			{
				Jewel jewel = myJewelArray[i][j];
				if (jewel != null && mySelectedArray[i][j] != 0)
				{
					if (jewel.myX < minX)
					{
						minX = jewel.myX;						
					}
					if (jewel.myY < minY)
					{
						minY = jewel.myY;
					}
					if (jewel.myX > maxX)
					{
						maxX = jewel.myX;
					}
					if (jewel.myY > maxY)
					{
						maxY = jewel.myY;
					}
				}
			}
		}
		return CGPoint.ccp((minX + maxX)/2, (minY + maxY)/2);		
	}
	
	/**
	 * The start cell must hold a jewel, else the myType read throws NullPointerException. Returns
	 * the group size, counting the start jewel, or 0 if the start jewel is bubbled.
	 */
	public int findSelectArray(int theI, int theJ)
	{	
		clearSelectArray();
		
		return findSelectArrayRecur(theI, theJ, myJewelArray[theI][theJ].myType, 0);
	}
	
	/**
	 * Depth-first search; the cell is marked before recursing so no cell is counted twice, and
	 * each return value feeds the next neighbour's count.
	 */
	int findSelectArrayRecur(int theI, int theJ, int theType, int theCount)
	{
		Jewel jewel = myJewelArray[theI][theJ];
		
		if (jewel == null) return theCount;
		
		if (jewel.myType == theType && 
		    mySelectedArray[theI][theJ] != 1 &&
		    jewel.myBubbledFlag == false)
		{
			theCount++;
			mySelectedArray[theI][theJ] = 1;
					
			if (theI > 0)
			{
				theCount = findSelectArrayRecur(theI-1, theJ, theType, theCount);
			}
			
			if (theJ > 0)
			{
				theCount = findSelectArrayRecur(theI, theJ-1, theType, theCount);
			}
			
			if (theI < JEWEL_MAX_I - 1)
			{
				theCount = findSelectArrayRecur(theI+1, theJ, theType, theCount);
			}
			
			if (theJ < JEWEL_MAX_J - 1)
			{
				theCount = findSelectArrayRecur(theI, theJ+1, theType, theCount);
			}			
		}
		
		return theCount;		
	}
	
	public int getJewelCount()
	{
		int count = 0;
		
		for (int i = 0; i < JEWEL_MAX_I; i++)
		{
			for (int j = 0; j < JEWEL_MAX_J; j++)
			{
				Jewel jewel = myJewelArray[i][j];
				if (jewel == null) continue;
								
				count++;
			}
		}
		
		return count;		
	}
		
	public Jewel getTouchJewel(CGPoint thePos)
	{
		for (int i = 0; i < JEWEL_MAX_I; i++)
		{
			for (int j = 0; j < JEWEL_MAX_J; j++)
			{
				Jewel jewel = myJewelArray[i][j];
				if (jewel == null || jewel.myBubbledFlag) continue;
				
				if (Util.onTouchSprite(jewel.mySprite, thePos))
				{
					return jewel;
				}
			}
		}
		
		return null;
	}
	
	public void setSelectedJewel()
	{
		for (int i = 0; i < JEWEL_MAX_I; i++)
		{
			for (int j = 0; j < JEWEL_MAX_J; j++)
			{
				Jewel jewel = myJewelArray[i][j];				
				if (jewel != null)
				{					
					jewel.setSelected(mySelectedArray[i][j] == 1);
				}
			}
		}
	}
	
	/**
	 * Marks every cell, then bursts each in-play type; myBubbleDuration is reset to 0 after each
	 * call, so tick never compacts the grid for this burst.
	 */
	public void playAllBubbleAnimation()
	{
		for (int i = 0; i < JEWEL_MAX_I; i++)
		{
			for (int j = 0; j < JEWEL_MAX_J; j++)
			{
				mySelectedArray[i][j] = 1;
			}
		}
		
		for (int i = 0; i < myTypeCount; i++)
		{
			playBubbleAnimation(myRandomTypeArray[i]);
			myBubbleDuration = 0.0f;
		}
	}	
	
	/**
	 * Builds a 5-frame burst at 0.06 s a frame and an 8-frame bubble animation at 0.07 s; the j
	 * loop runs once, filling only slot 0 of bubbleAnimArray. Marked jewels are flagged bubbled at
	 * once while their sprites play both and then hide. Returns how many jewels burst.
	 */
	public int playBubbleAnimation(int theType)
	{
		ArrayList frames = new ArrayList();
	    for (int i = 1; i <= 5; i++) {
	    	CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("obj_burst_" + (theType-1) + "_" + i + ".png");
			frames.add(frame);
		}
	    CCAnimation bubble0Anim = CCAnimation.animation("anim", 0.06f, frames);		
	    
	    CCAnimation [] bubbleAnimArray = new CCAnimation[3];
	    for (int j = 1; j <= 1; j++) 
	    {
			frames = new ArrayList();
			for (int i = 1; i <= 8; i++) {
				CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("obj_bubble_" + (theType-1) + "_" + j + "_" + i + ".png");
				frames.add(frame);
			}
			bubbleAnimArray[j-1] = CCAnimation.animation("anim", 0.07f, frames);
	    }
		
	    int count = 0;
	    
		for (int i = 0; i < JEWEL_MAX_I; i++)
		{
			for (int j = 0; j < JEWEL_MAX_J; j++)
			{
				Jewel jewel = myJewelArray[i][j];				
				if (jewel == null || mySelectedArray[i][j] == 0 || jewel.myType != theType) continue;

				jewel.playAnimation(CCSequence.actions(
						CCAnimate.action(bubble0Anim), 
						CCAnimate.action(bubbleAnimArray[Util.getRand(1)]),
						CCHide.action()));

				jewel.myBubbledFlag = true;

				count++;
			}
		}
		
		myBubbleDuration = 0.3f;
		
		return count;
	}
	
	/**
	 * Plays frames 1 to 7 and then frame 1 again, so the sprite ends on its resting image: 8
	 * frames at 0.15 s, 1.2 s in all.
	 */
	public void playIdleAnimation(int theType)
	{			
	    ArrayList frames = new ArrayList();
	    for (int j = 1; j <= 7; j++) {
	    	CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("jewel_" + (theType-1) + "_" + j + ".png");
			frames.add(frame);
		}
	    CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("jewel_" + (theType-1) + "_1.png");
		frames.add(frame);
	    CCAnimation idleAnim = CCAnimation.animation("anim", 0.15f, frames);
		
		for (int i = 0; i < JEWEL_MAX_I; i++)
		{
			for (int j = 0; j < JEWEL_MAX_J; j++)
			{
				Jewel jewel = myJewelArray[i][j];				
				if (jewel == null || jewel.myType != theType || jewel.myBubbledFlag) continue;
				
				jewel.playAnimation(CCAnimate.action(idleAnim));				
			}
		}
	}
	
	/**
	 * Compacts the grid in three passes: within each column, across columns, then animating every
	 * jewel whose cell changed.
	 */
	public void moveJewel()
	{
		for (int i = 0; i < JEWEL_MAX_I; i++)
		{
			for (int j = 0; j < JEWEL_MAX_J; j++)
			{
				Jewel jewel1 = myJewelArray[i][j];				
				// Each empty or bubbled cell takes the nearest live jewel with a higher j in its
				// column: column A, X (bubbled), B becomes A, B, empty, and X leaves the array.
				if (jewel1 != null && jewel1.myBubbledFlag == false) continue;
				
				int k = j + 1;
				for (k = j + 1; k < JEWEL_MAX_J; k++)
				{
					Jewel jewel2 = myJewelArray[i][k];											
					if (jewel2 == null || jewel2.myBubbledFlag) continue;

					myJewelArray[i][j] = jewel2;
					jewel2.myJ = j;					
					jewel2.myNeedMoveFlag = true;
					
					myJewelArray[i][k] = null;
					
					break;					
				}
				
				// Reached with k at the limit when no live jewel lies above, including the top
				// cell where the loop never runs, so the cell is emptied.
				if (k == JEWEL_MAX_J)
				{
					myJewelArray[i][j] = null;					
				}
			}
		}
		
		// One slot per column.
		int emptyArray[] = new int[JEWEL_MAX_I];
		int emptyCount = 0;
		// A column counts as empty only when the scan reaches j = 9 through null cells; indices
		// are collected in ascending order.
		for (int i = 0; i < JEWEL_MAX_I; i++)
		{
			int j = 0;
			while(j < JEWEL_MAX_J && myJewelArray[i][j] == null)
			{
				if (j == JEWEL_MAX_J - 1)
				{					
					emptyArray[emptyCount] = i;
					emptyCount++;
				}				
				j++;
			}
		}
		
		// Every column right of the first empty one shifts left by the number of empty columns
		// below its index, found as the highest k with emptyArray[k] < i. With columns 2 and 5
		// empty, column 3 moves to 2 and column 6 to 4; ascending i means each target has already
		// been vacated.
		if (emptyCount > 0)
		{
			int i = emptyArray[0] + 1;
			while(i < JEWEL_MAX_I)
			{
				int k = 0;
				for (k = emptyCount - 1; k >= 0; k--)
				{
					if (i > emptyArray[k])
					{
						break;
					}
				}			
				
				for (int j = 0; j < JEWEL_MAX_J; j++)
				{
					Jewel jewel = myJewelArray[i][j];
					if (jewel == null) continue;
					
					myJewelArray[i-(k+1)][j] = jewel;
					
					jewel.myI = i - (k+1);
					jewel.myNeedMoveFlag = true;
					
					myJewelArray[i][j] = null;
				}		
				
				i++;
			}
		}
		
		// Each moved jewel slides for 0.05 s to its new cell centre.
		for (int i = 0; i < JEWEL_MAX_I; i++)
		{
			for (int j = 0; j < JEWEL_MAX_J; j++)
			{
				Jewel jewel = myJewelArray[i][j];				
				if (jewel == null || jewel.myNeedMoveFlag == false) continue;
				
				// The sprite is animated to its new cell centre, which myX/myY take at once.
				jewel.myX = jewel.myI * JEWEL_WIDTH + JEWEL_WIDTH / 2 + myOffsetX;
				jewel.myY = jewel.myJ * JEWEL_HEIGHT + JEWEL_HEIGHT / 2 + myOffsetY;
				jewel.playAnimation(CCMoveTo.action(0.05f, Util.pos(jewel.myI * JEWEL_WIDTH + JEWEL_WIDTH / 2 + myOffsetX, jewel.myJ * JEWEL_HEIGHT + JEWEL_HEIGHT / 2 + myOffsetY)));				
			}
		}		
	}
	
	/**
	 * Returns true only on the tick where the burst timer expires and checkEnd finds no pairs
	 * left.
	 */
	public boolean tick(float theDt)
	{
		myIdleDuration -= theDt;
		if (myIdleDuration <= 0.0f)
		{
			int idleType = Util.getRand(myTypeCount);
			
			while(myRandomTypeArray[idleType] == myLastIdleType)
			{
				idleType = Util.getRand(myTypeCount);
			};
									
			playIdleAnimation(myRandomTypeArray[idleType]);
			
			myLastIdleType = myRandomTypeArray[idleType];
			myIdleDuration = Global.IDLE_ANIMATION_TIME;
		}
		
		// With a 0.3 s timer and dt of 0.2, the first tick leaves 0.1 and the second reaches -0.1
		// and compacts the grid.
		if (myBubbleDuration > 0.0f)
		{
			myBubbleDuration -= theDt;
			if (myBubbleDuration <= 0.0f)
			{
				moveJewel();
				
				boolean isEnd = checkEnd();
				
				// Zeroed so later ticks skip this block until the next burst.
				myBubbleDuration = 0.0f;						
				
				return isEnd;
			}
		}
		
		return false;
	}
	
	/**
	 * Removes every sprite with the old node, empties the grid, rebuilds the node with the same
	 * offsets and parent, then reshuffles the types and refills the board.
	 */
	public void reset()
	{		
		myNode.removeAllChildren(true);
	    myNode.removeFromParentAndCleanup(true);

	    for (int i = 0; i < JEWEL_MAX_I; i++)
		{
			for (int j = 0; j < JEWEL_MAX_J; j++)
			{
				myJewelArray[i][j] = null;
			}
		}	

	    init(myOffsetX, myOffsetY, myParent);
	    
	    newGame();
	}
}

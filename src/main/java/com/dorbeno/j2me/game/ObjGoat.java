/*
 * A wandering animal built on the shared animal setup, with random walk and run speeds in fixed
 * ranges. subType 1 makes it abductable, with the default abduct health and the green abduction
 * type. Grab, drop and death each play their own sound on the object before passing to the base
 * behaviour.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;

public class ObjGoat extends ObjAnimal {
	
	public static final int cfpWalkSpeedMin = FixedPoint.stringToFP("2");
    public static final int cfpWalkSpeedMax = FixedPoint.stringToFP("3");
    
    public static final int cfpRunSpeedMin = FixedPoint.stringToFP("5");
    public static final int cfpRunSpeedMax = FixedPoint.stringToFP("6");
    
    public static final int cfpWanderRange = FixedPoint.stringToFP("16");
    
    public static final String strAbduct = getFullAbductString("GOAT");
    
    
    public void reset() {
    	super.reset();
    }
    
    public void initNewObj() {
    	
    	initAnimalCommon(AnimData.eAnimSetGoat,
    					 eAnimStateWalk,
    					 eAIStateWander,
		                 cPointsDefault,
		                 (subType == 1) ? (cfpHealthAbductDefault) : (131072),
						 cfpWanderRange,
						 GameLogic.randRange(cfpWalkSpeedMin, cfpWalkSpeedMax),
						 GameLogic.randRange(cfpRunSpeedMin, cfpRunSpeedMax),
						 (subType == 1) ? (eAbductTypeGreen) : (eAbductTypeNone) );
    				 
    }
    
    public String getAbductString() {
    	return strAbduct;
    }
    
protected void aiGotoStateGrabbed() {
    	
    	// The sound is played before the base state change runs.
    	GameSoundManager.sfxPlayObject(this, 72);
    	
    	super.aiGotoStateGrabbed();
    }
    
    protected void aiGotoStateDropped() {
    	
    	GameSoundManager.sfxPlayObject(this, 147);
    	
    	super.aiGotoStateDropped();
    }
    
    protected void aiGotoStateDead() {
    	GameSoundManager.sfxPlayObject(this, 149);
    	super.aiGotoStateDead();
    }

}

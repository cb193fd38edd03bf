/*
 * Sets up a civilian as an ObjHuman. initNewObj picks one of ten animation sets with a matching
 * gender flag and passes stats to initHumanCommon; subtype 1 makes the civilian an abduction
 * target from the start. While wandering, it plays a spotting sound when the player is between the
 * two spotting distances and moving toward it, then runs the base wander logic. Grab and evade
 * transitions add voice sounds chosen by gender or by how close the claw is. enableTempAbductable
 * and disableTempAbductable swap kill health and grab priority.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;

public class ObjCivilian extends ObjHuman
{
	// Stats
	public static final int cPointsNormal = 50;
	public static final int cHealthPerc = 2;
	public static final int cfpHealthNormal = 196608;
	public static final int cfpHealthAbduct = FixedPoint.stringToFP("56");
	
	// Movement
	public static final int cfpWalkSpeedMin = FixedPoint.stringToFP("4");
	public static final int cfpWalkSpeedMax = FixedPoint.stringToFP("5");
	public static final int cfpRunSpeedMin = FixedPoint.stringToFP("10");
	public static final int cfpRunSpeedMax = FixedPoint.stringToFP("12");
	public static final int cfpWanderRange = FixedPoint.stringToFP("16");
	
	public static final int cfpMinSpottingDistance = FixedPoint.stringToFP("30"); // if within range, spot
	public static final int cfpMaxSpottingDistance = FixedPoint.stringToFP("35");
	
	public static final int cfpClawRangeForEvadeScream = FixedPoint.stringToFP("10"); // how close must the claw be so they scream about the player?
	
	/**
	 * Parallel to cGenders and indexed by the same random pick in initNewObj, so both arrays must
	 * stay aligned.
	 */
	public static final int[] cAnimSets = new int[] {
		3,
		125,
		126,
		127,
		78,
		128,
		129,
		130,
		131,
		132,
	};
	
	/**
	 * True marks a male set and selects the male grab sounds.
	 */
	public static final boolean[] cGenders = new boolean[] {
		true,
		true,
		true,
		true,
		true,
		false,
		false,
		false,
		false,
		false,
	};

	public static final String strAbduct = getFullAbductString("CIVILIAN");

	public ObjCivilian()
	{
		super();
	}
	
	public void reset()
	{
		super.reset();
	}

	// this gets called after the object properties are set
	public void initNewObj()
	{
		int animSetID = GameLogic.randRange(0, 9);
		
		int initAnimSet = cAnimSets[animSetID];
		isMale = cGenders[animSetID];

		// Subtype 1 switches health, abduction type (green) and grab priority to the abduction
		// values; walk and run speeds are drawn from their ranges.
		initHumanCommon(initAnimSet, eAnimStateWalk, eAIStateWander, cPointsNormal, subType == 1 ? cfpHealthAbduct : cfpHealthNormal, cHealthPerc,
			cfpWanderRange, GameLogic.randRange(cfpWalkSpeedMin, cfpWalkSpeedMax), GameLogic.randRange(cfpRunSpeedMin, cfpRunSpeedMax),
			subType == 1 ? eAbductTypeGreen : eAbductTypeNone, subType == 1 ? eGrabPriorityAbductHuman : eGrabPriorityGenericHuman);
	}
	
	public String getAbductString() { return strAbduct; }
	
	protected void aiUpdateStateWander()
	{
		// Positive when the civilian is to the right of the player.
		int diff = fpPos[0] - game.player.fpPos[0];
		
		// On the right, and with the player moving right toward it. The early return keeps the
		// base wander update to exactly one call per frame.
		if (diff > cfpMinSpottingDistance && diff < cfpMaxSpottingDistance && game.player.fpVel[0] > 0)
		{
			GameSoundManager.civilianSpotting(this);
			super.aiUpdateStateWander();
			return;
		}

		// The mirror case: the civilian is to the left and the player is moving left.
		if (diff < -cfpMinSpottingDistance && diff > -cfpMaxSpottingDistance && game.player.fpVel[0] < 0)
		{
			GameSoundManager.civilianSpotting(this);
		}
		
		super.aiUpdateStateWander();
	}

	protected void aiGotoStateGrabbed()
	{
		// The sound pair is chosen by gender: 96–97 for male, 108–109 for female.
		GameSoundManager.sfxPlayObject(this, isMale ? GameLogic.randRange(96, 97) : GameLogic.randRange(108, 109));

		super.aiGotoStateGrabbed();
	}
	
	protected void aiGotoStateDropped()
	{
		super.aiGotoStateDropped();
	}

	protected void aiGotoStateWander()
	{
		super.aiGotoStateWander();
	}
	
	protected void aiGotoStateEvade()
	{
		// The running sound varies with whether the claw is within cfpClawRangeForEvadeScream.
		boolean fearClaw = isInsideRangeOfPoint(game.player.fpPosClaw, cfpClawRangeForEvadeScream);
		GameSoundManager.civilianRunning(this, fearClaw);

		super.aiGotoStateEvade();
	}

	public void enableTempAbductable()
	{
		fpHealthForKilling = cfpHealthAbduct;
		grabPriority = eGrabPriorityAbductHuman;
		
		// Marks the civilian as a green abduction target, matching what subtype 1 gets at init.
		setAbductionTarget(eAbductTypeGreen);
	}

	public void disableTempAbductable()
	{
		// Only health and grab priority are restored here; the abduction target is not changed.
		fpHealthForKilling = cfpHealthNormal;
		grabPriority = eGrabPriorityGenericHuman;
	}
}

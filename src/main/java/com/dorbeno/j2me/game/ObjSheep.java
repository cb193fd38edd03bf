/*
 * Sets up a wandering sheep with random walk and run speeds, and plays a sound when it is grabbed
 * before the base grab handling runs. subType 1 makes it a green abduction target.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;

public class ObjSheep extends ObjAnimal
{
	// main walking and running speeds
	public static final int	cfpWalkSpeedMin		= FixedPoint.stringToFP( "2" );
	public static final int	cfpWalkSpeedMax		= FixedPoint.stringToFP( "3" );
	public static final int	cfpRunSpeedMin		= FixedPoint.stringToFP( "5" );
	public static final int	cfpRunSpeedMax		= FixedPoint.stringToFP( "6" );

	public static final int	cfpWanderRange		= FixedPoint.stringToFP( "16" );

	public static final String strAbduct		= getFullAbductString( "SHEEP" );

	public ObjSheep()
	{
	}

	public void reset()
	{
		super.reset();
	}

	public void initNewObj()
	{
		// subType 1 uses cfpHealthAbductDefault, and every other subtype gets a fixed health of
		// 0x20000 (2.0) with no abduction type.
		initAnimalCommon( AnimData.eAnimSetSheep, eAnimStateWalk, eAIStateWander, cPointsDefault, ( subType == 1 ) ? cfpHealthAbductDefault : 0x20000, cfpWanderRange, GameLogic.randRange( cfpWalkSpeedMin, cfpWalkSpeedMax ), GameLogic.randRange( cfpRunSpeedMin, cfpRunSpeedMax ), ( subType == 1 ) ? eAbductTypeGreen : eAbductTypeNone );
	}

	public String getAbductString()
	{
		return strAbduct;
	}

	protected void aiGotoStateGrabbed()
	{
		// The sound plays before super so it starts before the base class changes state.
		GameSoundManager.sfxPlayObject( this, 72 );

		super.aiGotoStateGrabbed();
	}
}

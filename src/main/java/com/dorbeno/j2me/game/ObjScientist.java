/*
 * Sets up a scientist human with walk and run speeds picked at random in fixed ranges, wandering
 * first. subType 1 makes it an abduction target of the purple type with the abduct-human grab
 * priority; other subtypes use the generic human priority.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;

public class ObjScientist extends ObjHuman
{
	public static final int		cfpWalkSpeedMin			= FixedPoint.stringToFP( "4" );
	public static final int		cfpWalkSpeedMax			= FixedPoint.stringToFP( "5" );
	public static final int		cfpRunSpeedMin			= FixedPoint.stringToFP( "10" );
	public static final int		cfpRunSpeedMax			= FixedPoint.stringToFP( "12" );

	public static final int		cfpWanderRange			= FixedPoint.stringToFP( "16" );

	public static final int		cfpHealthAbduct			= FixedPoint.stringToFP( "112" );

	public static final String	strAbduct				= getFullAbductString( "SCIENTIST" );

	public static final int		cPointsAbduct			= 3000;

	public ObjScientist()
	{
	}

	public void reset()
	{
		super.reset();
	}

	/**
	 * The abduct health is passed for every subtype; only the abduction type and grab priority
	 * depend on subType.
	 */
	public void initNewObj()
	{
		initHumanCommon( AnimData.eAnimSetScientist, eAnimStateWalk, eAIStateWander, 1500, cfpHealthAbduct, 0,
				cfpWanderRange, GameLogic.randRange( cfpWalkSpeedMin, cfpWalkSpeedMax ), GameLogic.randRange( cfpRunSpeedMin, cfpRunSpeedMax ),
				( subType == 1 ) ? eAbductTypePurple : eAbductTypeNone, ( subType == 1 ) ? eGrabPriorityAbductHuman : eGrabPriorityGenericHuman );
	}

	public String getAbductString()
	{
		return strAbduct;
	}
}

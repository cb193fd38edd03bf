package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;

// A fellow alien held in a cage: stands still and can always be abducted ("rescue your comrades").
public class ObjAlienHostage extends ObjHuman
{
	private static final int cPointsAbduct = 2500;
	private static final int cfpHealthAbduct = FixedPoint.stringToFP("150");
	/**
	 * Built once and shared by every hostage.
	 */
	private static final String strAbduct = getFullAbductString("ALIEN COMRADE");

	public void initNewObj()
	{
		isSentry = true;
		// The hostage is worth 2500 points and takes 150 health to abduct.
		initHumanCommon(AnimData.eAnimSetAlienHostage, eAnimStateWalk, eAIStateWander, cPointsAbduct, cfpHealthAbduct, 0, 0, 0, 0, eAbductTypeGreen, eGrabPriorityAbductHuman);
	}

	public String getAbductString()
	{
		return strAbduct;
	}
}

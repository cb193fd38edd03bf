/*
 * Configures a crop-sprayer plane by passing fixed animation, speed and other values to the shared
 * plane setup. Every other method, including save and restore, only defers to the plane
 * superclass.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ObjCropSprayer extends ObjPlane
{
	public void reset()
	{
		super.reset();
	}

	public void initNewObj() 
	{
		initPlaneCommon( AnimData.REMOVEeAnimSetCropSprayer, 65536, 2097152, 500, 6553600, 0, true );
	}

	public void process()
	{
		super.process();
	}

	// Save and Restore

	public void saveState(DataOutputStream out) throws IOException
	{
		super.saveState( out );
	}
	
	public void loadState(DataInputStream in) throws IOException
	{
		super.loadState( in );
	}
}

/*
 * Places an invisible trigger with a 16.0 by 16.0 box centred on its position and no collision
 * response; on each idle update it tests that box against the player. On overlap it kills one of
 * two recorded blocker spawners, chosen by subType, and deletes itself. checkSpawner must have
 * seen the matching spawner first so that the static reference is set.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ObjSpecialTrigger extends GameObj
{
	public static final int	eTypeRemoveA51Blocker		= 0;
	public static final int eTypeRemovePowerStationBlocker	= 1;
	public static final int	eNumTypes					= 2;

	public static Spawner	spawnerA51Blocker;
	public static Spawner	spawnerPowerStationBlocker;

	public ObjSpecialTrigger()
	{

	}

	public void reset()
	{
		super.reset();
	}

	public void initNewObj()
	{
		objType = eTypeMiscEntity;
		animSet = -1;
		animState = eAnimStateNone;

		initExtents( false );

		collideType = eCollideTypeNone; // no collison - we'll just detect if the player moves into our collison box

		setAIState( eAIStateIdle );
	}

	public void initCollExtents( boolean useCurrent )
	{
		// 0x100000 is 16.0 in 16.16; the box's top-left corner is half of that back from fpPos.
		int w = 0x100000;
		int h = 0x100000;

		fpCollExtents[ 0 ] = fpPos[ 0 ] - ( w >> 1 );
		fpCollExtents[ 1 ] = fpPos[ 1 ] - ( h >> 1 );
		fpCollExtents[ 2 ] = w;
		fpCollExtents[ 3 ] = h;

		fpCollExtentsOffset[ 1 ] = fpCollExtentsOffset[ 0 ] = 0;
	}

	public void aiUpdateStateIdle()
	{

		// check for player intersection...
		if ( collExtentsTestObj( game.player ) )
		{
			// then trigger this
			this.trigger();

			// Deleted right after firing, so each trigger fires once.
			requestDelete();
		}
	}

	public static void checkSpawner( Spawner s )
	{
		// Spawners with id 224 are split by x position: beyond 15000.0 is recorded as the A51
		// blocker, anything else as the power station blocker, and a later match replaces an
		// earlier one.
		if ( s.id == 224 )
		{
			if ( s.fpPos[ 0 ] > ( 15000 << 16 ) )
			{
				// this is the a51 blocker
				spawnerA51Blocker = s;
			}
			else
			{
				spawnerPowerStationBlocker = s;
			}
		}
	}

	public void trigger()
	{
		forceTrigger( this.subType );
	}
	
	public static void forceTrigger( int _subType )
	{
		// A subType outside the two known types does nothing.
		switch ( _subType )
		{
			case eTypeRemoveA51Blocker:
			{
				spawnerA51Blocker.killSpawnerAndObject();
				break;
			}

			case eTypeRemovePowerStationBlocker:
			{
				spawnerPowerStationBlocker.killSpawnerAndObject();
				break;
			}
		}
	}

	public void saveState( DataOutputStream outputStream ) throws IOException
	{
		super.saveState( outputStream );
	}

	public void loadState( DataInputStream inputStream ) throws IOException
	{
		super.loadState( inputStream );
	}

}

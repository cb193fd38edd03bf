/*
 * Flies a spinning bottle or can in a thrown arc and breaks it into debris with a sound on the
 * first hit. spawn stores the direction in a static field and initNewObj reads it to set the
 * velocity and spin. Each idle update adds gravity and drag and removes the object after a fixed
 * lifetime, and process casts a ray from the last position to the current one before moving.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ObjThrownProjectile extends GameObj
{
	public static final int		eDataAnimSet		= 0;
	public static final int		eDataSpeed			= 1;
	public static final int		eDataRotSpeedMin	= 2;
	public static final int		eDataRotSpeedMax	= 3;
	public static final int		eDataDamage			= 4;

	public static final int		eTypeBottle			= 0;
	public static final int		eTypeCan			= 1;
	public static final int		eNumTypes			= 2;

	/**
	 * Rows are indexed by subType (eTypeBottle, eTypeCan) and columns by the eData constants.
	 */
	public static int[][]		data				=
														{
															// animSet, speed, minRotSpeed, maxRotSpeed, damage
															{ 82, 0x1e0000, 0x800000, 0x1000000, 0xa0000 },
															{ 83, 0x190000, 0x800000, 0x1000000, 0x140000 }, };

	/**
	 * Holds the array passed to spawn, read only while initNewObj runs.
	 */
	private static int[]	spawnDir;

	public int							fpLifeTime;
	public int							fpDamage;

	public ObjThrownProjectile()
	{
	}

	public void reset()
	{
		super.reset();

		fpLifeTime = 0;
	}

	public void initNewObj()
	{
		int[] table = data[ subType ];
		objType = eTypeProjectile;
		animSet = table[ eDataAnimSet ];
		animState = eAnimStateNone;

		setAnimState( eAnimStateIdle );

		initExtents( false );
		setAIState( eAIStateIdle );

		int speed = table[ eDataSpeed ];
		// Example: a bottle at speed 0x1e0000 (30.0) thrown along (0x10000, 0) gets velocity
		// (30.0, 0).
		fpVel[ 0 ] = ( int ) ( ( long ) spawnDir[ 0 ] * speed >> 16 );
		fpVel[ 1 ] = ( int ) ( ( long ) spawnDir[ 1 ] * speed >> 16 );

		fpDamage = table[ eDataDamage ];

		fpRot = 0;
		fpRotSpeed = GameLogic.randRange( table[ eDataRotSpeedMin ], table[ eDataRotSpeedMax ] );

		// The spin sign follows the horizontal direction, so objects thrown left spin the other
		// way.
		if ( spawnDir[ 0 ] < 0 )
			fpRotSpeed = -fpRotSpeed;
	}

	public static ObjThrownProjectile spawn( int id, int[] pos, int[] dir )
	{
		GameObj obj = world.allocateGameObj( eObjThrownProjectile );
		// Must be set before initNewObj, which reads it to compute the velocity.
		spawnDir = dir;

		obj.initNewObj( pos, null, id );

		return ( ObjThrownProjectile ) obj;
	}

	protected void aiUpdateStateIdle()
	{
		int dt = GameApp.fp_deltatime;
		fpLifeTime += dt;
		// The lifetime adds up fp_deltatime and the object is removed once it passes 0x50000.
		if ( fpLifeTime > 0x50000 )
		{
			// kill this
			requestDelete();
		}
		else
		{
			// Adds 50.0 times dt to the y velocity each update, before drag.
			fpVel[ 1 ] += ( int ) ( ( 50 << 16 ) * ( long ) dt >> 16 );
			applyDrag();
		}
	}

	public void process()
	{
		// The collision test runs before super.process, on the segment from fpLastPos to fpPos.
		if ( testCollision() )
		{
			// actually explode
			doExplosionFX();

			// kill this
			requestDelete();
		}
		else
			super.process();
	}

	private boolean testCollision()
	{
		CollRequest req = tempReq;
		req.set( CollRequest.cReqBullet, -1, uid );
		// The result counts any hit by the ray, but details are only exchanged when the hit is an
		// object.
		boolean result = world.testRay( req, fpLastPos, fpPos );
		GameObj obj = req.hitObj;

		if ( obj != null )
		{
			// Each side records the other so both know what they last collided with.
			storeLastCollidedObjDetails( obj );
			obj.storeLastCollidedObjDetails( this );
		}

		return result;
	}

	//hit something
	private void doExplosionFX()
	{
		int w = fpSpriteExtents[ 2 ] >> 1;
		int h = fpSpriteExtents[ 3 ] >> 1;

		switch ( subType )
		{
			case eTypeBottle:
			{
				ObjDebris.spawn( ObjDebris.eTypeBottleGlass, 12, fpPos, w, h, 0x10000, -1 );
				GameSoundManager.sfxPlayObject( this, 70 );
				break;
			}
			case eTypeCan:
			{
				ObjDebris.spawn( ObjDebris.eTypeBottleGlass, 3, fpPos, w, h, 0x10000, -1 );
				GameSoundManager.sfxPlayObject( this, 75 );
				break;
			}
		}
	}

	/**
	 * id is a row of data, so it must be eTypeBottle or eTypeCan.
	 */
	public static int getLaunchSpeed( int id )
	{
		return data[ id ][ eDataSpeed ];
	}

	public void saveState( DataOutputStream outputStream ) throws IOException
	{
		super.saveState( outputStream );

		outputStream.writeInt( fpLifeTime );
		outputStream.writeInt( fpDamage );
	}

	public void loadState( DataInputStream inputStream ) throws IOException
	{
		super.loadState( inputStream );

		fpLifeTime = inputStream.readInt();
		fpDamage = inputStream.readInt();
	}
}

/*
 * Places background rubble sized to a requested width, sinks it slightly into the ground and
 * leaves it still, optionally giving off smoke and fire particles. spawn hands the width and fire
 * flag to initNewObj through static fields, so spawn must set them before it calls initNewObj. The
 * idle update counts down two timers: one spawns smoke at a rate set per type, and the other
 * spawns fire every cfpFireSpawnTime while the rubble burns. The parent spawner is told when the
 * rubble is created and when it is deleted, and the rubble is not culled while that spawner is
 * active.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ObjRubble extends GameObj
{
	/**
	 * Values of subType, used as the row index into cSpawnData.
	 */
	public static final int	eTypeConcrete		= 0;
	public static final int	eTypeWood			= 1;
	public static final int	eNumTypes			= 2;

	public static final int	eTypeNone			= -1;

	// subType data
	public static final int	eParamAnimSet		= 0;
	public static final int	eParamBaseWidth		= 1;
	public static final int	eParamParticleFX	= 2;
	public static final int	eParamParticleSpawnRate	= 3;
	public static final int	eParamParticleScale	= 4;

	public static final int	cfpFireSpawnTime	= 6553;
	public static final int	cfpFireSpawnRate	= FixedPoint.stringToFP( "10" );

	// how much to sink the rubble down into the ground to make it look like it fell from the sky and buried itself ( looks better than
	// just laying flat )
	public static final int	cfpSinkIntoGroundAmount	= FixedPoint.stringToFP( "0.25" );

	/**
	 * Compared with fpScale in initNewObj: rubble scaled below 0.4 of its base width gets no
	 * particles and cannot burn.
	 */
	public static final int	cfpMinSizeToEnableFX	= FixedPoint.stringToFP( "0.4" );

	/**
	 * Per rubble type: animSet, base width ( the width at which the scale is 1.0 ), particle fx, fx spawn rate, fx scale
	 */
	public static final int[][]	cSpawnData			=
												{
														{ 110, 0x200000, 15, 0x30000, 0x10000 }, // CONCRETE_POST
														{ 111, 0x1d0000, 15, 0x30000, 0x10000 }, // WOODEN_POST
												};

	public Spawner			parentSpawner;
	public int				fpSpawnWidth;
	/**
	 * Counts down by fp_deltatime; each time it reaches zero a smoke effect is spawned and it
	 * reloads from fpSmokeSpawnTime.
	 */
	public int				fpSmokeSpawnTimer;
	/**
	 * Smoke interval (the reciprocal of the table's spawn rate) and particle scale, already
	 * multiplied by the rubble's own scale.
	 */
	public int				fpSmokeSpawnTime, fpFXScale;
	public int				fpFireSpawnTimer;
	public boolean			onFire;

	/**
	 * Particle effect preset from cSpawnData, or -1 when the rubble is too small; the effect and
	 * fire branches only run when fx >= 0.
	 */
	public int				fx;

	/**
	 * Written by spawn just before initNewObj runs and read only there, because initNewObj takes
	 * no parameters.
	 */
	private static int		fpInitWidth;
	private static boolean	initOnFire;

	public ObjRubble()
	{
	}

	public void reset()
	{
		super.reset();
		// Zeroed timers make the first idle update spawn smoke, and fire if burning, at once.
		fpSmokeSpawnTimer = 0;
		fpFireSpawnTimer = 0;
	}

	public static ObjRubble spawn( int id, int[] pos, int width, Spawner _parentSpawner, boolean _onFire )
	{
		GameObj obj = world.allocateGameObj( eObjRubble );
		// Both statics must be set before initNewObj below reads them.
		fpInitWidth = width; // temp hack a param in to be read in init
		initOnFire = _onFire;
		obj.initNewObj( pos, null, id );
		ObjRubble r = ( ObjRubble )obj;

		// Assigned after initNewObj, so initNewObj cannot use the spawner; a null spawner skips
		// the notification.
		r.parentSpawner = _parentSpawner;
		if ( _parentSpawner != null )
		{
			_parentSpawner.notifyRubbleCreated( r );
		}

		return r;
	}

	public void initNewObj()
	{
		objType = eTypeBackground;

		// subType must be eTypeConcrete or eTypeWood; any other value indexes past cSpawnData.
		int[] table = cSpawnData[ subType ];

		animSet = table[ eParamAnimSet ];

		// Example: concrete requested at width 0x100000 (16.0) over base 0x200000 (32.0) gives
		// fpScale 0x8000 (0.5); shifting before the long divide keeps the result in 16.16.
		int fpBaseWidth = table[ eParamBaseWidth ];

		// uniform scale from the requested width relative to the base width
		fpScale = (int)( ( ( long )fpInitWidth << 16 ) / fpBaseWidth );

		fpSpawnWidth = fpInitWidth;

		fx = table[ eParamParticleFX ];

		// At 0.5 the example keeps its effects, while width 0xC0000 on concrete gives 0.375 and
		// turns them off.
		if ( fpScale < cfpMinSizeToEnableFX )
		{
			fx = -1;
		}

		if ( fx >= 0 )
		{
			// Dividing 1 << 32 by a 16.16 rate gives its reciprocal in 16.16: rate 0x30000 (3.0)
			// gives an interval of 0x5555, about 0.333.
			fpSmokeSpawnTime = ( int )( 0x100000000L / table[ eParamParticleSpawnRate ] );
			fpFXScale = table[ eParamParticleScale ];

			// The particle scale follows the rubble size: 0x10000 at fpScale 0x8000 becomes
			// 0x8000.
			fpFXScale = ( int )( ( ( long )fpFXScale * fpScale ) >> 16 );

			onFire = initOnFire;
		}
		else
		{
			// Rubble without effects never burns, whatever spawn asked for.
			onFire = false;
		}

		facingRight = GameLogic.randBoolean();

		animState = eAnimStateNone;
		collideType = eCollideTypeNone;

		setAnimState( eAnimStateIdle );

		animSprite.pause( true );

		initExtents( false );

		// sink into the ground
		snapToGround( true, true, false );

		// Applied after snapToGround, which would otherwise put the object back on the surface; a
		// positive y offset lowers it.
		fpPos[ 1 ] += cfpSinkIntoGroundAmount;

		drawLayer = eDrawLayerBack;

		setAIState( eAIStateIdle );
	}

	protected void aiUpdateStateIdle()
	{
		int dt = GameApp.fp_deltatime;

		if ( fx >= 0 )
		{
			fpSmokeSpawnTimer -= dt;

			if ( fpSmokeSpawnTimer <= 0 )
			{
				GameScreen.effects.create( fx, 1, fpPos, fpFXScale );

				fpSmokeSpawnTimer = fpSmokeSpawnTime;
			}

			if ( onFire )
			{
				fpFireSpawnTimer -= dt;
				if ( fpFireSpawnTimer <= 0 )
				{
					// Fire is drawn at twice the smoke scale and on the back effects layer.
					GameScreen.effects.create( Effects.ePresetRubbleFire, 1, fpPos, fpFXScale << 1, Effects.eDrawLayerBack );
					fpFireSpawnTimer = cfpFireSpawnTime;
				}

				// The sound is requested on every idle update while burning, not only when fire
				// spawns.
				GameSoundManager.sfxPlayObject( this, 5 );
			}
		}
	}

	public void requestDelete()
	{
		if ( parentSpawner != null )
		{
			parentSpawner.notifyRubbleCulled( this );
		}

		super.requestDelete();
	}

	/**
	 * Rubble with no spawner, or whose spawner is not in eStateActive, goes through normal
	 * culling.
	 */
	protected void updateCulling()
	{
		// rubble belonging to an active spawner is not culled
		if ( parentSpawner == null || parentSpawner.state != Spawner.eStateActive )
		{
			super.updateCulling();
		}
	}

	public void saveState( DataOutputStream outputStream ) throws IOException
	{
		super.saveState( outputStream );

		outputStream.writeInt( fpSpawnWidth );

		outputStream.writeInt( fpSmokeSpawnTimer );

		outputStream.writeInt( fpFireSpawnTimer );

		outputStream.writeInt( fpSmokeSpawnTime );

		outputStream.writeInt( fx );
		outputStream.writeInt( fpFXScale );

		// The spawner is written as its manager index, and loadState turns it back into a
		// reference with getSpawnerByIndex.
		outputStream.writeInt( Spawner.manager.getSpawnerIndex( parentSpawner ) );

		outputStream.writeInt( onFire ? 1 : 0 );

	}

	/**
	 * Reads fields in exactly the order saveState writes them, so a change to one must be matched
	 * in the other.
	 */
	public void loadState( DataInputStream inputStream ) throws IOException
	{
		super.loadState( inputStream );

		fpSpawnWidth = inputStream.readInt();

		fpSmokeSpawnTimer = inputStream.readInt();

		fpFireSpawnTimer = inputStream.readInt();

		fpSmokeSpawnTime = inputStream.readInt();

		fx = inputStream.readInt();
		fpFXScale = inputStream.readInt();

		parentSpawner = Spawner.manager.getSpawnerByIndex( inputStream.readInt() );

		onFire = inputStream.readInt() != 0;

	}
}

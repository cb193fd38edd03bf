/*
 * Spawns and runs short-lived debris pieces. The static spawn routine caps how many pieces exist
 * and randomizes each piece's velocity, offset and scale from its type's row of the data table. It
 * then passes the chosen scale, effect ID and special type to initNewObj through static fields
 * just before allocating each object. Each piece falls under its own gravity, may emit effect
 * particles on a timer, fades near the end of its lifetime and then deletes itself. spawn
 * increments numActive and numActiveWithFX, requestDelete decrements them and initLevel zeroes
 * them.
 */
package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;

public class ObjDebris extends GameObj
{
	// Constants
	public static final int eSpecialTypeNone			= 0;
	public static final int eSpecialTypeWheel			= 1;
	public static final int eSpecialTypeNoWheel			= 2;

	// types
	public static final int eTypeCarRed				= 0;
	public static final int eTypeCarGlass			= 1;
	public static final int eTypeCarMetal			= 2;
	public static final int eTypeTank				= 3;
	public static final int eTypeBoulder			= 4;
	public static final int eTypeBuilding			= 5;
	public static final int eTypeLeaves				= 6;
	public static final int eTypeTree				= 7;
	public static final int eTypeSaucer				= 8;
	public static final int eTypeSaucerSmallBit		= 9;
	public static final int eTypeTankTurret			= 10;
	public static final int eTypeTankGun			= 11;
	public static final int eTypeTrailer			= 12;
	public static final int eTypeBigBoulder			= 13;
	public static final int eTypeBail				= 14;
	public static final int eTypeTractor			= 15;
	public static final int eTypeFuelTruck			= 16;
	public static final int eTypeFuelTruckChunk		= 17;
	public static final int eTypeDetachSign			= 18;
	public static final int eTypeBottleGlass		= 19;
	public static final int eTypeArmyTruck			= 20;
	public static final int eTypeArmyJeep			= 21;
	public static final int eTypeCopCar				= 22;
	public static final int eTypeCorvette			= 23;
	public static final int eTypeMobCar				= 24;
	public static final int eTypePickup				= 25;
	public static final int eTypePontiac			= 26;
	public static final int eTypeSedan				= 27;
	public static final int eTypeArmyHeli			= 28;
	public static final int eTypeArmyHeliNose		= 29;
	public static final int eTypeArmyHeliTail		= 30;
	public static final int eTypeArmyHeliRotor		= 31;
	public static final int eTypeMissileLauncher	= 32;
	public static final int eTypeDonutSign			= 33;
	
	public static final int eNumTypes				= 34;

	// Settings
	public static final int eDataAnimSet			= 0;
	public static final int eDataVelXMax			= 1;
	public static final int eDataVelYMin			= 2;
	public static final int eDataVelYMax			= 3;
	public static final int eDataRotSpeedMin		= 4;
	public static final int eDataRotSpeedMax		= 5;
	public static final int eDataScaleMin			= 6;
	public static final int eDataScaleMax			= 7;
	public static final int eDataGravityScale		= 8;
	
	/**
	 * The table is indexed by debris type, then by an eData* column, so its rows must stay in
	 * eType order and number eNumTypes. Every value except the anim set is fixed point with 65536
	 * as one, so a scale range of 49152 to 81920 spans 0.75 to 1.25.
	 */
	public static int[][] data = 
	{			// AnimSet,		VelXMax,	VelYMin,	VelYMax,	RotMin,		RotMax,		ScaleMin,	ScaleMax,	GravScale	
		/*eTypeCarRed*/				{ 9,	655360,		-1966080,	-786432,	4194304,	16777216,	65536,	65536,	65536 },
		/*eTypeCarGlass*/			{ 10,	983040,		-1966080,	-655360,	8388608,	33554432,	65536,	65536,	65536 },
		/*eTypeCarMetal*/			{ 11,	655360,		-1310720,	-458752,	4194304,	16777216,	65536,	65536,	65536 },
		/*eTypeTank*/				{ 23,	1310720,	-2621440,	-983040,	4194304,	16777216,	65536,	65536,	65536 },
		/*eTypeBoulder*/			{ 24,	983040,		-1966080,	-327680,	4194304,	16777216,	49152,	81920,	65536 },
		/*eTypeBuilding*/			{ 25,	1310720,	-3276800,	-1310720,	4194304,	8388608,	49152,	81920,	65536 },
		/*eTypeLeaves*/				{ 26,	196608,		-458752,	-196608,	4194304,	8388608,	32768,	65536,	16384 },
		/*eTypeTree*/				{ 27,	983040,		-1966080,	-655360,	8388608,	33554432,	65536,	65536,	65536 },
		/*eTypeSaucer*/				{ 29,	2621440,	-2621440,	-1966080,	4194304,	16777216,	65536,	65536,	65536 },
		/*eTypeSaucerSmallBit*/		{ 29,	1966080,	-1966080,	-1310720,	4194304,	16777216,	32768,	49152,	65536 },
		/*eTypeTankTurret*/			{ 38,	524288,		-1966080,	-1310720,	4194304,	8388608,	65536,	65536,	65536 },
		/*eTypeTankGun*/			{ 39,	524288,		-1966080,	-1310720,	4194304,	8388608,	65536,	65536,	65536 },
		/*eTypeTrailer*/			{ 63,	655360,		-1966080,	-786432,	4194304,	16777216,	65536,	65536,	65536 },
		/*eTypeBigBoulder*/			{ 64,	983040,		-1966080,	-327680,	4194304,	16777216,	49152,	81920,	65536 },
		/*eTypeBail*/				{ 65,	196608,		-458752,	-196608,	4194304,	8388608,	32768,	65536,	16384 },
		/*eTypeTractor*/			{ 53,	524288,		-1966080,	-1310720,	4194304,	8388608,	65536,	65536,	65536 },
		/*eTypeFuelTruck*/			{ 55,	524288,		-1966080,	-1310720,	4194304,	8388608,	65536,	65536,	65536 },
		/*eTypeFuelTruckChunk*/		{ 66,	1310720,	-3145728,	-1572864,	4194304,	16777216,	65536,	65536,	65536 },
		/*eTypeDetachSign*/			{ 25,	655360,		-1638400,	-655360,	4194304,	8388608,	32768,	49152,	65536 },
		/*eTypeBottleGlass*/		{ 84,	983040,		-1966080,	-655360,	8388608,	33554432,	65536,	65536,	65536 },
		/*eTypeArmyTruck*/			{ 116,	655360,		-1966080,	-786432,	4194304,	16777216,	65536,	65536,	65536 },
		/*eTypeArmyJeep*/			{ 115,	655360,		-1966080,	-786432,	4194304,	16777216,	65536,	65536,	65536 },
		/*eTypeCopCar*/				{ 117,	655360,		-1966080,	-786432,	4194304,	16777216,	65536,	65536,	65536 },
		/*eTypeCorvette*/			{ 118,	655360,		-1966080,	-786432,	4194304,	16777216,	65536,	65536,	65536 },
		/*eTypeMobCar*/				{ 119,	655360,		-1966080,	-786432,	4194304,	16777216,	65536,	65536,	65536 },
		/*eTypePickup*/				{ 120,	655360,		-1966080,	-786432,	4194304,	16777216,	65536,	65536,	65536 },
		/*eTypePontiac*/			{ 121,	655360,		-1966080,	-786432,	4194304,	16777216,	65536,	65536,	65536 },
		/*eTypeSedan*/				{ 123,	655360,		-1966080,	-786432,	4194304,	16777216,	65536,	65536,	65536 },
		/*eTypeArmyHeli*/			{ 124,	1310720,	-2621440,	-983040,	4194304,	16777216,	65536,	65536,	65536 },
		/*eTypeArmyHeliNose*/		{ 112,	524288,		-1966080,	-1310720,	4194304,	8388608,	65536,	65536,	65536 },
		/*eTypeArmyHeliTail*/		{ 113,	524288,		-1966080,	-1310720,	4194304,	8388608,	65536,	65536,	65536 },
		/*eTypeArmyHeliRotor*/		{ 114,	524288,		-1966080,	-1310720,	4194304,	8388608,	65536,	65536,	65536 },
		/*eTypeMissileLauncher*/	{ 122,	655360,		-1966080,	-786432,	4194304,	16777216,	65536,	65536,	65536 },
		/*eTypeDonutSign*/			{ 109,	2621440,	-1310720,	-983040,	4194304,	8388608,	65536,	65536,	65536 }
	};

	/**
	 * Above cMaxSpawnTotal live pieces nothing spawns, and above cMaxSpawnMultiPiece each call
	 * makes one piece. Effects are dropped once pieces with effects would pass cMaxSpawnWithFX.
	 */
	public static final int cMaxSpawnWithFX = 8;
	public static final int cMaxSpawnMultiPiece = 20;
	public static final int cMaxSpawnTotal = 30;
	
	// particle spawn rates (per second) and the matching spawn intervals
	public static final int cfpParticleSpawnRateDefault = 655360;
	/**
	 * Each time is the reciprocal of its rate: 655360 (10 per second) pairs with about a tenth,
	 * 262144 (4) with 16384 (a quarter), and 1048576 (16) with 4096 (a sixteenth).
	 */
	public static final int cfpParticleSpawnTimeDefault = 6553;
	public static final int cfpParticleSpawnRateSlowSmoke = 262144;
	public static final int cfpParticleSpawnTimeSlowSmoke = 16384;
	public static final int cfpParticleSpawnRateFastSmoke = 1048576;
	public static final int cfpParticleSpawnTimeFastSmoke = 4096;

	// static variables - DO NOT PERSIST 
	public static int numActive = 0;
	public static int numActiveWithFX = 0;

	// internal variables - DO NOT PERSIST
	private static int fpSpawnScale;
	private static int tempEffectID;
	private static int spawnSpecialType;
	/**
	 * Shared scratch buffers that are overwritten on each use: tempPos holds a spawn position and,
	 * in paint, a screen position, while tempPos2 holds a spawn velocity.
	 */
	public static int[] tempPos = new int[2];
	public static int[] tempPos2 = new int[2];

	// in-game attributes
	public int fpGravity;
	public int fpLifeTime;
	public int fpParticleSpawnTime;
	public int fpParticleSpawnTimer;
	public int overlayTint; 
	public int particleSpawnID;

	public void reset()
	{
		super.reset();
	}
	
	/**
	 * Zeroes the counters that spawn and requestDelete maintain, so the caps in spawn start from
	 * zero.
	 */
	public static void initLevel()
	{
		numActive = 0;
		numActiveWithFX = 0;
	}
	
	/**
	 * Same as the full overload, with no special type and no tint.
	 */
	public static void spawn( int debrisType, int numSpawn, int[] spawnPos, int fpSpawnHalfWidth, int fpSpawnHalfHeight, int fpLocalScale, int attachEffectID )
	{
		spawn( debrisType, numSpawn, spawnPos, fpSpawnHalfWidth, fpSpawnHalfHeight, fpLocalScale, attachEffectID, eSpecialTypeNone, 0 );
	}
	
	/**
	 * Each piece lands at a random point in a box of half-size fpSpawnHalfWidth by
	 * fpSpawnHalfHeight around spawnPos. fpLocalScale multiplies the table's scale range, an
	 * attachEffectID of -1 means no particles, and a zero _overlayTint leaves no tint.
	 */
	public static void spawn( int debrisType, int numSpawn, int[] spawnPos, int fpSpawnHalfWidth, int fpSpawnHalfHeight, int fpLocalScale, int attachEffectID, int specialType, int _overlayTint )
	{
		// Saucer types skip every cap below. The other checks use >, so with exactly 30 live
		// pieces a call still spawns.
		int[] data = ObjDebris.data[ debrisType ];

		// if we are spawning a saucer then don't set max number at all
		if ( debrisType == eTypeSaucer || debrisType == eTypeSaucerSmallBit )
		{
		}
		else
		{
			// check for max
			if ( numActive > cMaxSpawnTotal )
				return;

			// max number of debris exceeded
			if ( numActive > cMaxSpawnMultiPiece )
			{
				numSpawn = 1;
			}
			
			// max number of effects exceeded
			if ( numActiveWithFX + numSpawn > cMaxSpawnWithFX )
				attachEffectID = -1;

			// The effect cap is judged against the whole request, so 6 pieces with effects plus 3
			// requested gives 9 and all three spawn without one. Reduced background effects then
			// force a single plain piece anyway.
			if ( GameScreen.reducedBackgroundFX )
			{
				numSpawn = 1;
				attachEffectID = -1;
			}
		}

		// maybe spawn multiple pieces
		for ( int i = 0; i < numSpawn; i++ )
		{
			// horizontal velocity
			int fpRand = GameLogic.randRange( -65536, 65536 );
			// fpRand in -1..1 scales VelXMax evenly in both directions, e.g. 655360 (10) times
			// 32768 (0.5) gives 327680 (5). Both vertical bounds are negative, which is opposite
			// the push gravity adds in updateMovement.
			tempPos2[ 0 ] = (int)( ( (long)data[ eDataVelXMax ] * fpRand ) >> 16 );
			
			// vertical velocity
			tempPos2[ 1 ] = GameLogic.randRange( data[ eDataVelYMin ], data[ eDataVelYMax ] );

			// reduce velocity for wheels
			if ( specialType == eSpecialTypeWheel )
			{
				// Wheels keep three quarters (49152/65536) of both velocity components.
				tempPos2[0] = (int)( ( tempPos2[0] * 49152L ) >> 16 );
				tempPos2[1] = (int)( ( tempPos2[1] * 49152L ) >> 16 );
			}

			// get spawn position
			fpRand = (int)( ( (long)fpRand * fpSpawnHalfWidth ) >> 16 );
			// The x offset reuses the velocity's fpRand, so a piece thrown right also starts right
			// of centre; the y offset uses a fresh random value.
			tempPos[ 0 ] = fpRand;
			fpRand = GameLogic.randRange( -65536, 65536 );
			fpRand = (int)( ( (long)fpRand * fpSpawnHalfHeight ) >> 16 );
			tempPos[ 1 ] = fpRand;
			tempPos[ 0 ] += spawnPos[ 0 ];
			tempPos[ 1 ] += spawnPos[ 1 ];
						
			// store scale value
			int fpMinScale = data[ eDataScaleMin ];
			int fpMaxScale = data[ eDataScaleMax ];
			// Local scale multiplies both bounds, e.g. a boulder's 49152..81920 at fpLocalScale
			// 32768 becomes 24576..40960. At 65536 nothing changes, so the multiply is skipped.
			if( fpLocalScale != 65536 )		
			{
				fpMinScale = (int)( ( (long)fpMinScale * fpLocalScale ) >> 16 );
				fpMaxScale = (int)( ( (long)fpMaxScale * fpLocalScale ) >> 16 );
			}
			if ( fpMinScale == fpMaxScale )
				fpSpawnScale = fpMaxScale;
			else
				fpSpawnScale = GameLogic.randRange( fpMinScale, fpMaxScale );
			// initNewObj reads fpSpawnScale, tempEffectID and spawnSpecialType, so they must be
			// set before the allocation and init below.
			tempEffectID = attachEffectID;
			spawnSpecialType = specialType;

			// spawn debris object
			GameObj d = world.allocateGameObj( eObjDebris );			
			d.initNewObj( tempPos, null, debrisType );

			// set the velocity
			d.fpVel[ 0 ] = tempPos2[0];
			d.fpVel[ 1 ] = tempPos2[1];
			
			// randomize rotation speed
			d.fpRotSpeed = GameLogic.randRange( data[ eDataRotSpeedMin ], data[ eDataRotSpeedMax ] );
			if ( d.fpVel[ 0 ] < 0 )
				d.fpRotSpeed = -d.fpRotSpeed;
			
			// This is applied after initNewObj, which resets overlayTint to zero.
			if ( _overlayTint != 0 )
				((ObjDebris)d).overlayTint = _overlayTint;
			
			// track number of in-game debris objects
			numActive++;
			// Counting follows tempEffectID after the caps may have set it to -1, and
			// requestDelete undoes it by the same test on particleSpawnID.
			if ( tempEffectID >= 0 )
				numActiveWithFX++;
		}
	}
	
	/**
	 * Builds a piece from its subType's table row and the statics spawn just set, so it relies on
	 * being called from spawn.
	 */
	public void initNewObj()
	{
		int[] data = ObjDebris.data[ subType ];
		
		objType = eTypeInteractive;
		animSet = data[ eDataAnimSet ];
		fpScale = fpSpawnScale;
		
		animState = eAnimStateNone;
		collideType = eCollideTypeNone;
		setAnimState( eAnimStateIdle );
		initExtents( false );
		
		setAIState( eAIStateIdle );

		// pick the sprite frame, wheels always use the first one
		int frame = 0;
		// Wheel pieces take frame 0 and no-wheel pieces start from frame 1, keeping frame 0 for
		// the wheel. The sprite is paused so the piece holds that one frame.
		if ( spawnSpecialType == eSpecialTypeWheel )
		{
			frame = 0;
		}
		else if ( spawnSpecialType == eSpecialTypeNoWheel )
		{
			frame = GameLogic.randRange( 1, animSprite.gfx.numFrames - 1 );
		}
		else
		{
			frame = GameLogic.randRange( 0, animSprite.gfx.numFrames - 1 );
		}
		animSprite.setFrame( frame );
		animSprite.pause( true );
		
		fpRot = GameLogic.randAngle();	
		// Lifetime runs 98304 to 163840 (1.5 to 2.5). Gravity below is 3276800 (50) times the
		// table scale, e.g. 16384 (0.25) for leaves gives 819200.
		fpLifeTime = GameLogic.randRange( 98304, 163840 );

		// calculate gravity based on scaling
		fpGravity = (int)( ( 3276800L * data[ eDataGravityScale ] ) >> 16 );

		overlayTint = 0;
		// For a real effect the timer starts at zero, and the interval is slow for the smoke
		// cloud, fast for either trail and default otherwise.
		particleSpawnID = tempEffectID;
		if ( particleSpawnID != -1 )
		{
			fpParticleSpawnTimer = 0;
			switch ( particleSpawnID )
			{
				case Effects.ePresetSmokeCloud:
						 fpParticleSpawnTime = cfpParticleSpawnTimeSlowSmoke;
						 break;
						 
				case Effects.ePresetShortSmokeTrail:
				case Effects.ePresetLongSmokeTrail:
						 fpParticleSpawnTime = cfpParticleSpawnTimeFastSmoke;
						 break;
						 
				default:
						 fpParticleSpawnTime = cfpParticleSpawnTimeDefault;
						 break;
			}
		}
	}
	
	/**
	 * Gravity times frame time is added to the vertical velocity before the inherited move, so it
	 * takes effect this frame; e.g. 3276800 at a 4096 step adds 204800.
	 */
	protected void updateMovement()
	{
		// move
		fpVel[ 1 ] += ( (long)fpGravity * GameApp.fp_deltatime ) >> 16;
		super.updateMovement();
	}
	
	/**
	 * Lifetime counts down by frame time. At zero or below the piece deletes itself; otherwise it
	 * may emit a particle and then fade.
	 */
	protected void aiUpdateStateIdle()
	{
		// check to see if we can disappear yet
		fpLifeTime -= GameApp.fp_deltatime;
		if ( fpLifeTime <= 0 )
		{
			// request to delete ourself
			requestDelete();
		}
		else
		{
			// check to emit smoke particles from the object
			if ( particleSpawnID != -1 )
			{
				// update timer
				fpParticleSpawnTimer += GameApp.fp_deltatime;
				
				// if enough time has passed then emit a particle
				if ( fpParticleSpawnTimer >= fpParticleSpawnTime )
				{
					// emit a particle now
					fpParticleSpawnTimer = 0;
					// Because the timer was reset to zero rather than reduced by the interval, any
					// overshoot is dropped and at most one particle comes out per frame.
					GameScreen.effects.create( particleSpawnID, 1, fpPos, 65536 );
				}
			}

			// if we are going to be deleted soon then start fading out
			if ( fpLifeTime < 65536 )
			{
				// Alpha takes the remaining lifetime, e.g. 32768 left gives half of the 65536
				// start.
				fpFadeAlpha = fpLifeTime;
			}
		}
	}	
	
	/**
	 * Every call subtracts from the counters, so it must run exactly once per spawned piece to
	 * keep them in step with spawn.
	 */
	public void requestDelete()
	{
		// maintain number of active objects
		numActive--;
		if ( particleSpawnID != -1 )
			numActiveWithFX--;
			
		// std call
		super.requestDelete();
	}
	
	public void paint( Graphics g ) 
	{
		super.paint( g );
		
		if ( overlayTint != 0 )
		{
			// The screen position goes into the shared tempPos buffer, overwriting whatever spawn
			// last left there, and the tint is drawn over the sprite.
			TiledLevel.worldToScreenPos( tempPos, fpPos );
			drawTintedOverlay( g, animSprite, tempPos, overlayTint );
		}
	}

	/**
	 * Debris is left out of saved state, in line with its counters and statics being marked not to
	 * persist.
	 */
	public boolean canSave()
	{
		return false;
	}
}

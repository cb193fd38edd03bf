/*
 * Runs the static obstacles of a level, each set up from the cSpawnData row picked by its subType.
 * initNewObj reads that row to scale, ground and register the object, and it can spawn an attached
 * sign at an offset from the grounded position. A hit enters through triggerNextDamageState, which
 * plays dust, smoke and debris for the type and then passes control to
 * triggerNextDamageStateInternal. onDamageStateChanged then either rebuilds collision for the next
 * damaged sprite or, on the final state, awards points, may drop a power-up and rubble, and
 * deletes the object. Each frame, process runs ambient sound and smoke or neon flicker before the
 * base update, and saveState and loadState must keep the same field order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Obstacle driven by the cSpawnData row at index subType. Its own movement step does nothing, and
 * the constructor gives each instance a CollBody that later methods reuse rather than replace.
 */
public class ObjObstacle extends GameObj
{
	/**
	 * Column indices into each cSpawnData row. Rows are read by fixed index, so a new column needs
	 * a value in every row.
	 */
	public static final int	eParamAnimSet			= 0;
	public static final int	eParamAwardPoints		= 1;
	public static final int eParamAwardPowerUpTier	= 2;
	public static final int	eParamScaleMin			= 3;
	public static final int	eParamScaleMax			= 4;
	public static final int	eParamHitPointsChangeState	= 5;
	public static final int eParamHitPointsDestroy	= 6;
	public static final int eParamAttachedSignID	= 7;
	public static final int eParamAttachedSignOffsetX	= 8;
	public static final int eParamAttachedSignOffsetY	= 9;
	public static final int eParamMaterial			= 10;
	public static final int eParamRubbleType		= 11;
	public static final int eParamFlags				= 12;

	// Obstacle type IDs
	public static final int eTypeHouse1 = 0;
	/**
	 * Each type ID is the row index into cSpawnData, so the numeric value decides which row
	 * applies, not the order these constants are declared in. LargeHouse (24) is declared after
	 * LagunaHouse (25), yet its row comes first. eNumTypes matches the 41 rows.
	 */
	public static final int eTypeDiner = 1;
	public static final int eTypeGasStation = 2;
	public static final int eTypeBikerBar = 3;
	public static final int eTypeCinema = 4;
	public static final int eTypeFarmhouse = 5;
	public static final int eTypeGrainSilo = 6;
	public static final int eTypeMotel = 7;
	public static final int eTypeA51Building = 8;
	public static final int eTypeA51ComDish = 9;
	public static final int eTypeA51GuardTower = 10;
	public static final int eTypeA51Hangar = 11;
	public static final int eTypeA51Tower = 12;
	public static final int eTypeA51Vent = 13;
	public static final int eTypeCasino1 = 14;
	public static final int eTypeCasino2 = 15;
	public static final int eTypeStripBar = 16;
	public static final int eTypeBarn = 17;
	public static final int eTypeWindmill = 18;
	public static final int eTypeSignArea51 = 19;
	public static final int eTypeSignBoomTown = 20;
	public static final int eTypeSignCountry = 21;
	public static final int eTypeSignPower = 22;
	public static final int eTypeSignTrailer = 23;
	public static final int eTypeLagunaHouse = 25;
	public static final int eTypeLargeHouse = 24;
	public static final int eTypePowerStationCoolingTower = 26;
	public static final int eTypePowerStationLargeHall = 27;
	public static final int eTypePowerStationRelay = 28;
	public static final int eTypePowerStationSmallHall = 29;
	public static final int eTypeMissileLauncher = 30;
	public static final int eTypeDonutHut = 31;
	public static final int eTypeMissileLauncherElite = 32;
	public static final int eTypeA51ReactorBase = 33;
	public static final int eTypeA51Gantry = 34;
	public static final int eTypeA51ControlPanel1 = 35;
	public static final int eTypeA51ControlPanel2 = 36;
	public static final int eTypeA51ControlPanel3 = 37;
	public static final int eTypeMissileLauncherSpecial = 38;
	public static final int eTypeSignCanyon = 39;
	public static final int eTypeSignSamPower = 40;
	public static final int eNumTypes = 41;

	// Rubble types
	public static final int eRubbleNone = -1;
	/**
	 * Values of the eParamRubbleType column, handed to ObjRubble.spawn. Rows holding eRubbleNone
	 * spawn no rubble when destroyed.
	 */
	public static final int eRubbleConcrete = 0;
	public static final int eRubbleWood = 1;

	// Damage state and other flags
	public static final int eFlagHasDamageStates = 0x1;
	/**
	 * Bits combined in the eParamFlags column. eFlagNoCollision keeps an obstacle out of the
	 * collision world and makes getPredictedWidth return -1.
	 */
	public static final int eFlagNoCollision = 0x2;
	public static final int eFlagDrawForeground	= 0x4;
	public static final int eFlagDrawBackground	= 0x8;	// force objects to always be drawn in the background layer

	// Default object mass
	public static final int cfpDefaultBuildingMass = FixedPoint.stringToFP( "50" );

	// Smoke particle spawn rates and the resulting delay between spawns
	public static final int cfpDefaultSmokeSpawnRate = FixedPoint.stringToFP( "3" );
	public static final int cfpFastSmokeSpawnRate = FixedPoint.stringToFP( "6" );
	/**
	 * Dividing 2^32 by a 16.16 rate gives the period between spawns in the same format. A rate of
	 * 3.0 (196608) gives 65536 / 3, about 21845, and a rate of 6.0 gives about 10922.
	 */
	public static final int cfpDefaultSmokeSpawnTime = (int) ( 4294967296L / cfpDefaultSmokeSpawnRate );
	public static final int cfpFastSmokeSpawnTime = (int) ( 4294967296L / cfpFastSmokeSpawnRate );

	// Spawn parameters per obstacle type, columns indexed by eParam*
	public static final int[][] cSpawnData = new int[][]	{					{ 4, 400, 1, 81920, 81920, 2, 3, -1, 0, 0, 4, 1, eFlagHasDamageStates },	// house 1
																				{ 14, 600, 1, 81920, 81920, 3, 4, -1, 0, 0, 4, 0, eFlagHasDamageStates }, // diner
																				{ 15, 600, 1, 81920, 81920, 3, 4, -1, 0, 0, 4, 0, eFlagHasDamageStates }, // gas station
																				{ 16, 750, 1, 81920, 81920, 3, 4, -1, 0, 0, 4, 0, eFlagHasDamageStates },	// biker bar
																				{ 17, 1000, 1, 81920, 81920, 3, 5, -1, 0, 0, 4, 0, eFlagHasDamageStates },	// cinema
																				{ 18, 750, 1, 81920, 81920, 3, 4, -1, 0, 0, 4, 1, eFlagHasDamageStates },	// farmhouse
																				{ 19, 250, 0, 81920, 81920, 2, 3, -1, 0, 0, 2, eRubbleNone, eFlagHasDamageStates },	// grain silo
																				{ 20, 750, 1, 81920, 81920, 3, 4, -1, 0, 0, 4, 0, eFlagHasDamageStates },	// motel
																				{ 41, 750, 1, 81920, 81920, 2, 3, -1, 0, 0, 4, 0, eFlagHasDamageStates }, // A51 building
																				{ 42, 2500, 3, 81920, 81920, 3, 5, -1, 0, 0, 4, 0, eFlagHasDamageStates  }, 	// A51 com dish
																				{ 43, 2000, 2, 81920, 81920, 3, 5, -1, 0, 0, 4, 0, eFlagHasDamageStates  }, // A51 guard tower
																				{ 44, 2750, 3, 81920, 81920, 5, 7, -1, 0, 0, 4, 0, eFlagHasDamageStates  },	// A51 hangar
																				{ 45, 2000, 3, 81920, 81920, 3, 5, -1, 0, 0, 4, 0, eFlagHasDamageStates  },	// A51 tower
																				{ 46, 750, 1, 81920, 81920, 2, 3, -1, 0, 0, 4, 0, eFlagHasDamageStates  },	// A51 vent
																				{ 58, 1500, 2, 81920, 81920, 4, 5, 20, FixedPoint.stringToFP( "1.5" ), FixedPoint.stringToFP( "-12" ), 4, 0, eFlagHasDamageStates  },	// casino 1
																				{ 59, 1500, 2, 81920, 81920, 4, 5, 21, FixedPoint.stringToFP( "-2.5" ), FixedPoint.stringToFP( "-18" ), 4, 0, eFlagHasDamageStates  },	// casino 2
																				{ 62, 1250, 2, 81920, 81920, 4, 5, 22, FixedPoint.stringToFP( "-2" ), FixedPoint.stringToFP( "-14" ), 4, 0, eFlagHasDamageStates  }, // strip bar
																				{ 67, 350, 0, 81920, 81920, 2, 3, -1, 0, 0, 4, 1, eFlagHasDamageStates },	// barn
																				{ 68, 300, 0, 81920, 81920, 1, 2, -1, 0, 0, 4, eRubbleNone, eFlagHasDamageStates },	// windmill
																				{ 86, 0, 0, 81920, 81920, 2, 2, -1, 0, 0, 2, eRubbleNone, eFlagNoCollision | eFlagDrawBackground }, 	// sign area 51
																				{ 87, 0, 0, 81920, 81920, 2, 2, -1, 0, 0, 2, eRubbleNone, eFlagNoCollision | eFlagDrawBackground }, 	// sign boom town
																				{ 88, 0, 0, 81920, 81920, 2, 2, -1, 0, 0, 2, eRubbleNone, eFlagNoCollision | eFlagDrawBackground }, 	// sign country
																				{ 89, 0, 0, 81920, 81920, 2, 2, -1, 0, 0, 2, eRubbleNone, eFlagNoCollision | eFlagDrawBackground }, 	// sign power
																				{ 90, 0, 0, 81920, 81920, 2, 2, -1, 0, 0, 2, eRubbleNone, eFlagNoCollision | eFlagDrawBackground }, 	// sign trailer
																				{ 91, 400, 1, 81920, 81920, 3, 4, -1, 0, 0, 4, 1, eFlagHasDamageStates },	// large house
																				{ 92, 400, 1, 81920, 81920, 3, 4, -1, 0, 0, 4, 1, eFlagHasDamageStates },	// laguna house
																				{ 93, 400, 1, 81920, 81920, 4, 5, -1, 0, 0, 4, 0, eFlagHasDamageStates | eFlagDrawForeground },	// power station cooling tower
																				{ 94, 400, 1, 81920, 81920, 4, 5, -1, 0, 0, 4, 0, eFlagHasDamageStates },	// power station large hall
																				{ 95, 400, 1, 81920, 81920, 1, 2, -1, 0, 0, 4, 0, eFlagHasDamageStates },	// power station relay
																				{ 96, 400, 1, 81920, 81920, 1, 2, -1, 0, 0, 4, 0, eFlagHasDamageStates },	// power station small hall
																				{ 106, 750, 1, 81920, 81920, 1, 2, -1, 0, 0, 2, 0, eFlagHasDamageStates },	// missile launcher
																				{ 107, 600, 1, 81920, 81920, 3, 4, 32, FixedPoint.stringToFP( "-2" ), FixedPoint.stringToFP( "-10" ), 4, 0, eFlagHasDamageStates }, // donut hut
																				{ 106, 1500, 1, 81920, 81920, 1, 2, -1, 0, 0, 2, 0, eFlagHasDamageStates },	// missile launcher (elite)
																				{ 136, 0, 0, 81920, 81920, 2, 2, -1, 0, 0, 2, eRubbleNone, eFlagNoCollision | eFlagDrawBackground },	// A51 reactor base
																				{ 138, 0, 0, 81920, 81920, 2, 2, -1, 0, 0, 2, eRubbleNone, eFlagNoCollision | eFlagDrawBackground },	// A51 gantry
																				{ 139, 0, 0, 81920, 81920, 2, 2, -1, 0, 0, 2, eRubbleNone, eFlagNoCollision | eFlagDrawBackground },	// A51 control panel 1
																				{ 140, 0, 0, 81920, 81920, 2, 2, -1, 0, 0, 2, eRubbleNone, eFlagNoCollision | eFlagDrawBackground },	// A51 control panel 2
																				{ 141, 0, 0, 81920, 81920, 2, 2, -1, 0, 0, 2, eRubbleNone, eFlagNoCollision | eFlagDrawBackground },	// A51 control panel 3
																				{ 106, 0, -1, 81920, 81920, 1, 2, -1, 0, 0, 2, 0, eFlagHasDamageStates }, // missile launcher (special)
																				{ 145, 0, 0, 81920, 81920, 2, 2, -1, 0, 0, 2, eRubbleNone, eFlagNoCollision | eFlagDrawBackground },	// sign canyon
																				{ 146, 0, 0, 81920, 81920, 2, 2, -1, 0, 0, 2, eRubbleNone, eFlagNoCollision | eFlagDrawBackground },	// sign sam power
																		};


	// Power-up tier parameters
	public static final int eTierParamPointsMin = 0;
	/**
	 * Column indices into each cPowerUpTierData row. Each min/max pair is handed to
	 * GameLogic.randRange in onDamageStateChanged.
	 */
	public static final int eTierParamPointsMax = 1;
	public static final int eTierParamShieldTimeMin = 2;
	public static final int eTierParamShieldTimeMax = 3;
	public static final int eTierParamUltimateTime = 4;
	public static final int eTierParamEnergy = 5;


	/**
	 * Rows are indexed by a spawn row's eParamAwardPowerUpTier, which runs from 0 to 3 in the
	 * table. Points columns are whole numbers that are later multiplied by 100. The time columns
	 * are fixed-point values passed on as they are.
	 */
	public static final int[][] cPowerUpTierData = new int[][] {	{ 2, 4, 327680, 327680, 524288, 10 },
																	{ 4, 10, 327680, FixedPoint.stringToFP( "6.5" ), 524288, 20 },
																	{ 10, 40, 327680, 589824, 524288, 40 },
																	{ 40, 100, 327680, 589824, 524288, 60 },
																};


	/**
	 * Range from which the neon sign draws a new flicker target each frame. paint converts the
	 * current level into a 0 to 255 grey.
	 */
	public static final int cfpNeonBillboardBrightnessMin = FixedPoint.stringToFP( "0.3" );
	public static final int cfpNeonBillboardBrightnessMax = FixedPoint.stringToFP( "0.4" );

	// Percentages for random power-up item spawn
	public static final int cRandomPowerUpPercHealth	= 35;
	/**
	 * Cumulative thresholds over randRange(0, 99) in getRandomPowerUpID: results below 35 give one
	 * type, below 65 the next, and the rest the last.
	 */
	public static final int cRandomPowerUpPercPoints	= 30;
	public static final int cRandomPowerUpPercShield = 35;		// currently not used

	/**
	 * Sign spawned by initNewObj and parented to this obstacle. It becomes null when
	 * notifySignDetached or deleteAttachedSign runs, or after any non-FX damage step, so every use
	 * must null-check it.
	 */
	public ObjInteractive attachedSign;
	/**
	 * Countdown used by readyToSpawnParticle. reset sets it to 0, so the first check after a reset
	 * emits at once.
	 */
	public int fpParticleSpawnTimer;
	/**
	 * Current neon glow level. It is eased toward a random target each frame and written to the
	 * save stream.
	 */
	public int fpBillboardBrightness;
	/**
	 * Set when the final collapse comes from an explosion, or whenever a gas station blows up.
	 * Passed to ObjRubble.spawn.
	 */
	public boolean destroyedByFire;

	/**
	 * The CollBody is allocated once here. reset leaves it in place and loadState re-initialises
	 * it.
	 */
	public ObjObstacle()
	{
		collBody = new CollBody();
	}
	
	public void reset()
	{
		// The base reset runs first, then the obstacle fields go back to defaults so a recycled
		// object keeps no sign, timer or fire state from its last use.
		super.reset();

		fpParticleSpawnTimer = 0;
		attachedSign = null;
		fpBillboardBrightness = cfpNeonBillboardBrightnessMax;
		destroyedByFire = false;
	}

	// release object references and safely mark object for recycling
	public void removeRefs( boolean recycle )
	{
		// Only drops the reference. Unlike requestDelete, this does not ask the sign to delete
		// itself.
		super.removeRefs( recycle );

		attachedSign = null;
	}

	public void initNewObj()
	{
		objType = eTypeObstacle;
		// subType must already hold a valid type, 0 to eNumTypes - 1, because it indexes the spawn
		// table directly.
		int[] obsData = cSpawnData[ subType ];

		animSet = obsData[ eParamAnimSet ];
		int flags = obsData[ eParamFlags ];

		int fpMinScale = obsData[ eParamScaleMin ];
		int fpMaxScale = obsData[ eParamScaleMax ];

		// The random call is skipped when a row's min and max scale match, which is true of every
		// row in the table.
		fpScale = fpMinScale == fpMaxScale ? fpMinScale : GameLogic.randRange( fpMinScale, fpMaxScale );

		numHitsToChangeState = obsData[ eParamHitPointsChangeState ];
		numHitsToDestroy = obsData[ eParamHitPointsDestroy ];
		animState = eAnimStateNone;
		collideType = eCollideTypeStatic;
		fpMass = cfpDefaultBuildingMass;
		material = obsData[ eParamMaterial ];
		collBody.initInstance( getCollData(), this );
		setAnimState( eAnimStateIdle );

		// initExtents, snapToGround and refreshCollision run in this order. onDamageStateChanged
		// repeats the same sequence when the damaged sprite changes.
		initExtents( false );
		snapToGround( true, true, false );
		refreshCollision();

		// check override drawn layer flags
		if ( ( flags & eFlagDrawForeground ) != 0 )
			drawLayer = eDrawLayerForeground;
		// Background is checked second, so a row carrying both draw flags ends up in the back
		// layer.
		if ( ( flags & eFlagDrawBackground ) != 0 )
			drawLayer = eDrawLayerBack;

		// insert obstacle to collision world if not flagged as non-interactive
		if ( ( flags & eFlagNoCollision ) == 0 )
		{
			world.insertObjToCollWorld( this );
		}

		// flag the obstacle as having damage states if defined in flags
		if ( ( flags & eFlagHasDamageStates ) != 0 )
			initDamageStates( subType != eTypeMissileLauncher && subType != eTypeMissileLauncherElite && subType != eTypeMissileLauncherSpecial ? 1 : 0xF );
		
		animSprite.pause( true );

		// A sign ID of -1 means no sign. Otherwise an interactive object is placed at the grounded
		// fpPos plus the row's offsets; for example, casino 1 spawns sign type 20 at offsets 1.5
		// and -12.
		int signID = obsData[ eParamAttachedSignID ];
		if ( signID >= 0 )
		{
			int signX = obsData[ eParamAttachedSignOffsetX ];
			int signY = obsData[ eParamAttachedSignOffsetY ];

			GameObj newObj = world.allocateGameObj( eObjInteractive );
			tempPos[ 0 ] = fpPos[ 0 ] + signX;
			tempPos[ 1 ] = fpPos[ 1 ] + signY;
			newObj.initNewObj( tempPos, null, signID );
			attachedSign = (ObjInteractive)newObj;
			// After this, the obstacle and the sign refer to each other.
			attachedSign.setAttachParent( this );
		}
		
		// check for telefragging
		if ( isInCollWorld() )
		{
			// Only obstacles actually placed in the collision world are checked, so NoCollision
			// rows skip the telefrag test.
			checkTelefrag();
		}
	}

	/**
	 * Only forgets the sign; the sign object itself is left untouched.
	 */
	public void notifySignDetached()
	{
		attachedSign = null;
	}

	public void deleteAttachedSign()
	{
		// Needs a non-null attachedSign. requestDelete checks this before calling.
		attachedSign.requestDelete();	// mark sign for deletion
		attachedSign = null;
	}

	// override requestDelete() to allow for cleanup of any attached signs, etc.
	public void requestDelete()
	{
		// The sign is deleted before the base deletion, so it is not left behind without its
		// parent.
		if ( attachedSign != null )
			deleteAttachedSign();

		super.requestDelete();
	}

	protected void updateMovement()
	{
		// do nothing - obstacles are static and have no movement
	}

	public void process()
	{
		updateAmbientSound();
		updateFX();

		super.process();
	}
	
	protected void updateAmbientSound()
	{
		// Ambient loops stop while the game is in its dying state or the game-over menu sub-state.
		// Only the casino and power station types have a loop.
		if ( game.gameState != GameLogic.eStateDying && game.gameSubState != GameLogic.eStateDyingGameOverMenu )
		{
			switch ( subType )
			{
				case eTypeCasino1:
				case eTypeCasino2:
					GameSoundManager.sfxPlayObject( this, 63 );
					break;
					
				case eTypePowerStationCoolingTower:
				case eTypePowerStationLargeHall:
				case eTypePowerStationRelay:
				case eTypePowerStationSmallHall:
					GameSoundManager.sfxPlayObject( this, 84 );
					break;
						
			}
		}
	}

	private void damageSFX( boolean finalState )
	{
		// Metal uses one pair of sounds and every other material uses the other. finalState
		// selects the collapse sound over the damage sound.
		switch ( material )
		{
			case eMaterialMetal:
				if ( finalState )
					SoundBank.sfxPlay( 17, false, 100, 0 );
				else
					SoundBank.sfxPlay( 19, false, 100, 0 );
				break;
			default:
				if ( finalState )
					SoundBank.sfxPlay( 132, false, 100, 0 );
				else
					SoundBank.sfxPlay( 129, false, 100, 0 );
				break;
		}
	}

	// return true if object damage should be saved and restored
	public boolean shouldSaveDamage()
	{
		return true;
	}

	// perform code for handling preliminary damage (falls through to trigger next damage state)
	public void triggerNextDamageState( boolean destroyImmediately, boolean onlyPlayFX, boolean bulletHit, boolean isExplosionHit, int fpDamageCenter[] )
	{
		// While a damage switch is still timing out, any further hit is ignored completely,
		// effects included.
		if ( fpDamageSwitchTimer > 0 )
			return;

		// A bullet hit that only plays effects gets the ricochet and nothing more. An FX-only hit
		// that is not a bullet falls through to the switch below, which plays small effects at
		// fpDamageCenter.
		if ( onlyPlayFX && bulletHit )
		{
			doBulletRicochetFX( fpDamageCenter );
		}
		else
		{
			// check for destruction straight away (i.e. by a big explosion)
			if ( destroyImmediately )
				currentDamageState = numDamageStates - 1;

			// play main explosion effect
			int w = fpSpriteExtents[ 2 ] >> 1;
			// w and h are half of sprite extent entries 2 and 3. They set the debris spread and
			// the effect offsets below; for example, extents of 8 and 6 give w = 4 and h = 3.
			int h = fpSpriteExtents[ 3 ] >> 1;
			
			// Read before triggerNextDamageStateInternal runs, so it is true when the object is
			// already on its last damage state or destroyImmediately forced it there.
			boolean fullyCollapsed = currentDamageState == numDamageStates - 1;
			
			// Only an explosion that lands on the final state marks the obstacle as burned. That
			// flag later goes to ObjRubble.spawn.
			if ( isExplosionHit && fullyCollapsed )
				destroyedByFire = true;
			
			// Every case plays damageSFX. An FX-only hit gets one dust burst and two debris pieces
			// at fpDamageCenter. Any other hit gets larger effects around fpPos, with the most
			// debris on the final state; the cases differ only in sizes, offsets and counts.
			switch ( subType )
			{
				case eTypeHouse1:
				case eTypeDiner:
				case eTypeFarmhouse:
				case eTypeBarn:
					damageSFX( fullyCollapsed );

					if ( onlyPlayFX )
					{
						GameScreen.effects.create( Effects.ePresetDustExplosion, 1, fpDamageCenter, 65536 );
						ObjDebris.spawn( ObjDebris.eTypeCarMetal, 1, fpDamageCenter, 65536, 32768, fpScale, -1 );
						ObjDebris.spawn( ObjDebris.eTypeCarGlass, 1, fpDamageCenter, 65536, 32768, fpScale << 1,  -1 );
					}
					else
					{
						// These offsets are fixed and do not follow w, so every type in this group
						// gets the same spread whatever its size.
						tempPos[ 0 ] = fpPos[ 0 ] - 262144;
						tempPos[ 1 ] = fpPos[ 1 ];
						GameScreen.effects.create( Effects.ePresetDustExplosion, 1, tempPos, 131072 );

						tempPos[ 0 ] = fpPos[ 0 ] + 262144;
						GameScreen.effects.create( Effects.ePresetDustExplosion, 1, tempPos, 131072 );

						// The smoke cloud and glass debris spawn on every non-FX hit, while
						// building debris waits for the final state.
						GameScreen.effects.create( Effects.ePresetSmokeCloud, 4, fpPos, 131072 );
						ObjDebris.spawn( ObjDebris.eTypeCarGlass, 4, fpPos, w, h, fpScale, -1 );
						
						if ( fullyCollapsed )
						{
							ObjDebris.spawn( ObjDebris.eTypeBuilding, 4, fpPos, w, h, fpScale, -1 );
							ObjDebris.spawn( ObjDebris.eTypeBuilding, 3, fpPos, w, h, fpScale, Effects.ePresetShortSmokeTrail );
							ObjDebris.spawn( ObjDebris.eTypeBuilding, 1, fpPos, w, h, fpScale, Effects.ePresetLongSmokeTrail );
						}
					}
					break;

				case eTypeGasStation:
					damageSFX( fullyCollapsed );

					if ( onlyPlayFX )
					{
						GameScreen.effects.create( Effects.ePresetDustExplosion, 1, fpDamageCenter, 65536 );
						ObjDebris.spawn( ObjDebris.eTypeCarMetal, 1, fpDamageCenter, 65536, 32768, fpScale, -1 );
						ObjDebris.spawn( ObjDebris.eTypeCarGlass, 1, fpDamageCenter, 65536, 32768, fpScale << 1,  -1 );
					}
					else
					{
						// The dust bursts sit w / 2 either side of centre, half of the
						// half-extent.
						tempPos[ 0 ] = fpPos[ 0 ] - ( w >> 1 );
						tempPos[ 1 ] = fpPos[ 1 ];
						GameScreen.effects.create( Effects.ePresetDustExplosion, 1, tempPos, 131072 );

						tempPos[ 0 ] = fpPos[ 0 ] + ( w >> 1 );
						GameScreen.effects.create( Effects.ePresetDustExplosion, 1, tempPos, 131072 );

						GameScreen.effects.create( Effects.ePresetSmokeCloud, 4, fpPos, 196608 );
						ObjDebris.spawn( ObjDebris.eTypeCarGlass, 4, fpPos, w, h, fpScale, -1 );

						if ( fullyCollapsed )
						{
							ObjDebris.spawn( ObjDebris.eTypeBuilding, 4, fpPos, w, h, fpScale, -1 );
							ObjDebris.spawn( ObjDebris.eTypeBuilding, 3, fpPos, w, h, fpScale, Effects.ePresetShortSmokeTrail );
							ObjDebris.spawn( ObjDebris.eTypeBuilding, 1, fpPos, w, h, fpScale, Effects.ePresetLongSmokeTrail );

							// destroyed gas station blows up
							GameScreen.effects.create( Effects.ePresetLargeExplosion, 1, fpPos, 262144 );
							GameSoundManager.sfxPlayObject( this, 2 );
							ObjBlastRadius.spawn( ObjBlastRadius.eTypeDefault, fpPos, -1 );
							// Set whatever kind of hit it was, because the station's own blast
							// counts as fire.
							destroyedByFire = true;
						}
					}
					break;
						
				case eTypeBikerBar:
				case eTypeCinema:
				case eTypeMotel:
				case eTypeA51ComDish:
				case eTypeA51GuardTower:
				case eTypeCasino1:
				case eTypeCasino2:
				case eTypeStripBar:
				case eTypePowerStationLargeHall:
				case eTypePowerStationSmallHall:
				case eTypeDonutHut:
					damageSFX( fullyCollapsed );

					if ( onlyPlayFX )
					{
						GameScreen.effects.create( Effects.ePresetDustExplosion, 1, fpDamageCenter, 65536 );
						ObjDebris.spawn( ObjDebris.eTypeCarMetal, 1, fpDamageCenter, 65536, 32768, fpScale, -1 );
						ObjDebris.spawn( ObjDebris.eTypeCarGlass, 1, fpDamageCenter, 65536, 32768, fpScale << 1,  -1 );
					}
					else
					{
						tempPos[ 0 ] = fpPos[ 0 ] - ( w >> 1 );
						tempPos[ 1 ] = fpPos[ 1 ];
						GameScreen.effects.create( Effects.ePresetDustExplosion, 1, tempPos, 262144 );

						tempPos[ 0 ] = fpPos[ 0 ] + ( w >> 1 );
						GameScreen.effects.create( Effects.ePresetDustExplosion, 1, tempPos, 262144 );

						GameScreen.effects.create( Effects.ePresetSmokeCloud, 4, fpPos, 196608 );
						ObjDebris.spawn( ObjDebris.eTypeCarGlass, 4, fpPos, w, h, fpScale, -1 );
						
						if ( fullyCollapsed )
						{
							ObjDebris.spawn( ObjDebris.eTypeBuilding, 4, fpPos, w, h, fpScale, -1 );
							ObjDebris.spawn( ObjDebris.eTypeBuilding, 3, fpPos, w, h, fpScale, Effects.ePresetShortSmokeTrail );
							ObjDebris.spawn( ObjDebris.eTypeBuilding, 1, fpPos, w, h, fpScale, Effects.ePresetLongSmokeTrail );
						}
					}
					break;

				case eTypeA51Tower:
				case eTypePowerStationCoolingTower:
					damageSFX( fullyCollapsed );

					if ( onlyPlayFX )
					{
						GameScreen.effects.create( Effects.ePresetDustExplosion, 1, fpDamageCenter, 65536 );
						ObjDebris.spawn( ObjDebris.eTypeCarMetal, 1, fpDamageCenter, 65536, 32768, fpScale, -1 );
						ObjDebris.spawn( ObjDebris.eTypeCarGlass, 1, fpDamageCenter, 65536, 32768, fpScale << 1,  -1 );
					}
					else
					{
						// multiple cracks
						for ( int i = -h; i <= h; i += ( h >> 1 ) )
						{
							// The loop steps from -h to h by h >> 1, so h = 4 gives bursts at
							// vertical offsets -4, -2, 0, 2 and 4. The A51 tower column sits w / 2
							// left of centre, and the cooling tower column sits 3w / 8 right of
							// centre.
							if ( subType == eTypeA51Tower )
							{
								tempPos[ 0 ] = fpPos[ 0 ] - ( w >> 1 );
								tempPos[ 1 ] = fpPos[ 1 ] + i;
							}
							else
							{
								tempPos[ 0 ] = fpPos[ 0 ] + ( w >> 1 ) - ( w >> 3 );
								tempPos[ 1 ] = fpPos[ 1 ] + i;
							}

							GameScreen.effects.create( Effects.ePresetDustExplosion, 1, tempPos, 196608 );
						}
						GameScreen.effects.create( Effects.ePresetSmokeCloud, 4, fpPos, 196608 );
						ObjDebris.spawn( ObjDebris.eTypeCarGlass, 4, fpPos, w, h, fpScale, -1 );
						
						if ( fullyCollapsed )
						{
							// Towers and the hangar throw twelve building pieces on collapse (8 +
							// 3 + 1), against eight for the default mix.
							ObjDebris.spawn( ObjDebris.eTypeBuilding, 8, fpPos, w, h, fpScale, -1 );
							ObjDebris.spawn( ObjDebris.eTypeBuilding, 3, fpPos, w, h, fpScale, Effects.ePresetShortSmokeTrail );
							ObjDebris.spawn( ObjDebris.eTypeBuilding, 1, fpPos, w, h, fpScale, Effects.ePresetLongSmokeTrail );
						}
					}
					break;
						
				case eTypeGrainSilo:
				case eTypePowerStationRelay:
				case eTypeA51Vent:
				case eTypeA51Building:
				case eTypeWindmill:
					damageSFX( fullyCollapsed );

					if ( onlyPlayFX )
					{
						GameScreen.effects.create( Effects.ePresetDustExplosion, 1, fpDamageCenter, 65536 );
						ObjDebris.spawn( ObjDebris.eTypeCarMetal, 1, fpDamageCenter, 65536, 32768, fpScale, -1 );
						ObjDebris.spawn( ObjDebris.eTypeCarGlass, 1, fpDamageCenter, 65536, 32768, fpScale << 1,  -1 );
					}
					else
					{
						tempPos[ 0 ] = fpPos[ 0 ] - ( w >> 1 );
						tempPos[ 1 ] = fpPos[ 1 ];
						GameScreen.effects.create( Effects.ePresetDustExplosion, 1, tempPos, 131072 );

						tempPos[ 0 ] = fpPos[ 0 ] + ( w >> 1 );
						GameScreen.effects.create( Effects.ePresetDustExplosion, 1, tempPos, 131072 );
						GameScreen.effects.create( Effects.ePresetSmokeCloud, 4, fpPos, 131072 );
						ObjDebris.spawn( ObjDebris.eTypeCarGlass, 4, fpPos, w, h, fpScale, -1 );
						
						if ( fullyCollapsed )
						{
							// These smaller types throw only four building pieces on collapse (2 +
							// 1 + 1).
							ObjDebris.spawn( ObjDebris.eTypeBuilding, 2, fpPos, w, h, fpScale, -1 );
							ObjDebris.spawn( ObjDebris.eTypeBuilding, 1, fpPos, w, h, fpScale, Effects.ePresetShortSmokeTrail );
							ObjDebris.spawn( ObjDebris.eTypeBuilding, 1, fpPos, w, h, fpScale, Effects.ePresetLongSmokeTrail );
						}
					}
					break;
					
				case eTypeA51Hangar:
					damageSFX( fullyCollapsed );

					if ( onlyPlayFX )
					{
						GameScreen.effects.create( Effects.ePresetDustExplosion, 1, fpDamageCenter, 65536 );
						ObjDebris.spawn( ObjDebris.eTypeCarMetal, 1, fpDamageCenter, 65536, 32768, fpScale, -1 );
						ObjDebris.spawn( ObjDebris.eTypeCarGlass, 1, fpDamageCenter, 65536, 32768, fpScale << 1,  -1 );
					}
					else
					{
						// Five dust bursts across the full width, from -w to w in steps of w / 2;
						// for example, w = 8 gives -8, -4, 0, 4 and 8. Two smoke clouds follow at
						// -w / 2 and +w / 2.
						for ( int i = -w; i <= w; i += ( w >> 1 ) )
						{
							tempPos[ 0 ] = fpPos[ 0 ] + i;
							tempPos[ 1 ] = fpPos[ 1 ];
							GameScreen.effects.create( Effects.ePresetDustExplosion, 1, tempPos, 262144 );
						}
						tempPos[ 0 ] = fpPos[ 0 ] - ( w >> 1 );
						tempPos[ 1 ] = fpPos[ 1 ];
						GameScreen.effects.create( Effects.ePresetSmokeCloud, 4, tempPos, 196608 );

						tempPos[ 0 ] = fpPos[ 0 ] + ( w >> 1 );
						tempPos[ 1 ] = fpPos[ 1 ];
						GameScreen.effects.create( Effects.ePresetSmokeCloud, 4, tempPos, 196608 );
						ObjDebris.spawn( ObjDebris.eTypeCarGlass, 4, fpPos, w, h, fpScale, -1 );
						
						if ( fullyCollapsed )
						{
							ObjDebris.spawn( ObjDebris.eTypeBuilding, 8, fpPos, w, h, fpScale, -1 );
							ObjDebris.spawn( ObjDebris.eTypeBuilding, 3, fpPos, w, h, fpScale, Effects.ePresetShortSmokeTrail );
							ObjDebris.spawn( ObjDebris.eTypeBuilding, 1, fpPos, w, h, fpScale, Effects.ePresetLongSmokeTrail );
						}
					}
					break;
					
				case eTypeMissileLauncher:
				case eTypeMissileLauncherElite:
				case eTypeMissileLauncherSpecial:
					damageSFX( fullyCollapsed );

					if ( onlyPlayFX )
					{
						GameScreen.effects.create( Effects.ePresetDustExplosion, 1, fpDamageCenter, 65536 );
						ObjDebris.spawn( ObjDebris.eTypeCarMetal, 1, fpDamageCenter, 65536, 32768, fpScale, -1 );
						ObjDebris.spawn( ObjDebris.eTypeCarGlass, 1, fpDamageCenter, 65536, 32768, fpScale << 1,  -1 );
					}
					else
					{
						tempPos[ 0 ] = fpPos[ 0 ] - ( w >> 1 );
						tempPos[ 1 ] = fpPos[ 1 ];
						GameScreen.effects.create( Effects.ePresetDustExplosion, 1, tempPos, 131072 );

						tempPos[ 0 ] = fpPos[ 0 ] + ( w >> 1 );
						GameScreen.effects.create( Effects.ePresetDustExplosion, 1, tempPos, 131072 );
						GameScreen.effects.create( Effects.ePresetSmokeCloud, 4, fpPos, 131072 );

						// A tint of 0 leaves the debris as it is. Elite and special launchers pass
						// an opaque red tint instead.
						int rubbleOverTintColor = 0;			// default - no overlay tint
						
						if ( subType == eTypeMissileLauncherElite || subType == eTypeMissileLauncherSpecial )
							rubbleOverTintColor = 0xFFC00000;	// red		
						
						if ( fullyCollapsed )
						{
							ObjDebris.spawn( ObjDebris.eTypeMissileLauncher, 5, fpPos, w, h, fpScale, -1, ObjDebris.eSpecialTypeNone, rubbleOverTintColor );
							ObjDebris.spawn( ObjDebris.eTypeMissileLauncher, 2, fpPos, w, h, fpScale, Effects.ePresetShortSmokeTrail , ObjDebris.eSpecialTypeNone, rubbleOverTintColor );
							ObjDebris.spawn( ObjDebris.eTypeMissileLauncher, 1, fpPos, w, h, fpScale, Effects.ePresetLongSmokeTrail , ObjDebris.eSpecialTypeNone, rubbleOverTintColor );
						}
						else
						{
							// A non-final hit still throws four pieces at three quarters of the
							// obstacle's scale, so a scale of 81920 becomes 61440.
							ObjDebris.spawn( ObjDebris.eTypeMissileLauncher, 4, fpPos, w, h, fpScale * 3 >> 2, -1, ObjDebris.eSpecialTypeNone, rubbleOverTintColor );
						}
					}
					break;
					
					
					default:
						damageSFX( fullyCollapsed );

						if ( onlyPlayFX )
						{
							GameScreen.effects.create( Effects.ePresetDustExplosion, 1, fpDamageCenter, 65536 );
							ObjDebris.spawn( ObjDebris.eTypeCarMetal, 1, fpDamageCenter, 65536, 32768, fpScale, -1 );
							ObjDebris.spawn( ObjDebris.eTypeCarGlass, 1, fpDamageCenter, 65536, 32768, fpScale << 1,  -1 );
						}
						else
						{
							tempPos[ 0 ] = fpPos[ 0 ] - 262144;
							tempPos[ 1 ] = fpPos[ 1 ];
							GameScreen.effects.create( Effects.ePresetDustExplosion, 1, tempPos, 131072 );

							tempPos[ 0 ] = fpPos[ 0 ] + 262144;
							GameScreen.effects.create( Effects.ePresetDustExplosion, 1, tempPos, 131072 );

							GameScreen.effects.create( Effects.ePresetSmokeCloud, 4, fpPos, 131072 );
							ObjDebris.spawn( ObjDebris.eTypeCarGlass, 4, fpPos, w, h, fpScale, -1 );
							
							if ( fullyCollapsed )
							{
								ObjDebris.spawn( ObjDebris.eTypeBuilding, 4, fpPos, w, h, fpScale, -1 );
								ObjDebris.spawn( ObjDebris.eTypeBuilding, 3, fpPos, w, h, fpScale, Effects.ePresetShortSmokeTrail );
								ObjDebris.spawn( ObjDebris.eTypeBuilding, 1, fpPos, w, h, fpScale, Effects.ePresetLongSmokeTrail );
							}
						}
						break;
			}

			// On every real damage step, not only the final one, the sign is destroyed at once
			// with its own position as the damage centre. The reference is then dropped so that
			// requestDelete does not touch the sign again.
			if ( !onlyPlayFX && attachedSign != null )
			{
				attachedSign.triggerNextDamageState( true, false, false, isExplosionHit, attachedSign.fpPos );
				attachedSign = null;
			}

			// fall through if not only setting fx
			if ( !onlyPlayFX )
				triggerNextDamageStateInternal( 21845 );	// NOTE: must call triggerNextDamageStateInternal() to handle timer and state changes
		}
	}

	// perform various actions upon changing damage state
	protected void onDamageStateChanged( boolean ended )
	{
		// Reported on every damage state change, including the final one, which also reports
		// action 3 below.
		MissionManager.get().onAction( 2, this, fpPos[ 0 ], fpPos[ 1 ] );

		// check for destruction
		if ( ended )
		{
			// award points to player for building destruction
			int[] obsData = cSpawnData[ subType ];
			
			MissionManager.get().onAction( 3, this, fpPos[ 0 ], fpPos[ 1 ] );

			// Points come from the row's eParamAwardPoints column; for example, 400 for house 1
			// and 2750 for the A51 hangar. Signs and other zero rows award nothing.
			GameLogic.player.awardPointsAndSpawnEnergyBall( obsData[ eParamAwardPoints ], 0, fpPos, true, true, true );

			// check for spawning rand(0,99) power-up
			if ( game.numLives > 0 )
			{
				// This voice line and the power-up drop only happen while the game still has lives
				// left.
				GameSoundManager.playShipVox( 164, false );

				int powerUpTier = obsData[ eParamAwardPowerUpTier ];
				
				// A tier of -1, as on the special missile launcher, skips the drop. Every other
				// row uses tiers 0 to 3.
				if ( powerUpTier >= 0 )
				{
					int[] powerUpTierData = cPowerUpTierData[ powerUpTier ];
				
					int newObjPowerUpId = getRandomPowerUpID();
					int fpObjData = 0;

					// always spawn type 1 while the player has ultimate power
					if ( GameLogic.player.ultimatePower )
						newObjPowerUpId = ObjPowerUp.eTypePoints;
					
					// fpObjData holds the payload for each type: a random shield time, a
					// whole-number points roll times 100 (tier 1 rolls 4 to 10, giving 400 to
					// 1000), the tier's fixed ultimate time, or a constant for health. Any other
					// ID leaves it at 0.
					switch ( newObjPowerUpId )
					{
						case ObjPowerUp.eTypeShield:
							fpObjData = GameLogic.randRange( powerUpTierData[ eTierParamShieldTimeMin ], powerUpTierData[ eTierParamShieldTimeMax ] );
							break;

						case ObjPowerUp.eTypePoints:
							fpObjData = GameLogic.randRange( powerUpTierData[ eTierParamPointsMin ], powerUpTierData[ eTierParamPointsMax ] ) * 100;
							break;

						case ObjPowerUp.eTypeUltimate:
							fpObjData = powerUpTierData[ eTierParamUltimateTime ];
							break;

						case ObjPowerUp.eTypeHealth:
							fpObjData = 6553600;
							break;
					}

					ObjPowerUp.spawn( fpPos, newObjPowerUpId, fpObjData );
				}
			}

			// spawn rubble for particular obstacle types

				int rubbleType = obsData[ eParamRubbleType ];
				
				if ( rubbleType != eRubbleNone )
				{
					// The rubble width is the width of the rough collision box from the latest
					// collision refresh, so it follows the current damage state.
					int w = collBody.primRough.pmax[ 0 ] - collBody.primRough.pmin[ 0 ];
	
					ObjRubble.spawn( rubbleType, fpPos, w, spawner, destroyedByFire );
				}
			

			// destroy object
			requestDelete();
		}
		else
		{
			// update invalidated obstacle properties and re-insert into world
			initExtents( true );
			// A new damage state changes the sprite, so extents, collision shapes, the ground snap
			// and the collision position are all rebuilt. The order is the same one initNewObj
			// uses.
			collBody.initInstance( getCollData(), this );
			snapToGround( true, true, false );
			refreshCollision();
		}
	}

	public void doBulletRicochetFX( int[] fpHitPos )
	{
		// One of two ricochet sounds is picked at random for every material, including materials
		// that get no visual effect below.
		SoundBank.sfxPlay( GameLogic.randRange( 60, 61 ), false, 100, 0 );

		// draw appropriate ricochet effect(s) at hitPos
		switch ( material )
		{
			case eMaterialMetal:
				// randRange(0, 3) == 0 chooses the neon spark for one of the four possible
				// results, and the fiery spark for the rest.
				int effectType = GameLogic.randRange( 0, 3 ) == 0 ? Effects.ePresetNeonSpark : Effects.ePresetFireySpark;
				GameScreen.effects.create( effectType, 4, fpHitPos, 65536 );
				break;
			case eMaterialBuilding:
				// With zero spread and a small scale, the building chips stay at the exact hit
				// point.
				ObjDebris.spawn( ObjDebris.eTypeBuilding, 4, fpHitPos, 0, 0, 8192, -1 );
				GameScreen.effects.create( Effects.ePresetDustExplosion, 1, fpHitPos, 10922 );
				break;
		}
	}

	// handle ambient special effects for obstacles
	protected void updateFX()
	{
		// Only four types have ambient effects; for every other type this does nothing.
		switch ( subType )
		{
			case eTypeSignBoomTown:
				updateFlashingBillboard();
				break;
				
			case eTypePowerStationLargeHall:
				updatePowerStationLargeHallSmoke();
				break;
				
			case eTypePowerStationCoolingTower:
				updatePowerStationTowerSmoke();
				break;
				
			case eTypeLargeHouse:
				updateLargeHouseSmoke();
				break;
				
			default:
				break;
		}
	}
	
	private void updateFlashingBillboard()
	{
		// Each frame picks a new random target in the min/max range. moveValue then steps the
		// brightness toward that target with deltaTime << 2 as the step, which gives a
		// frame-rate-scaled flicker.
		int deltaTime = GameApp.fp_deltatime;
		int newBrightness = GameLogic.randRange( cfpNeonBillboardBrightnessMin, cfpNeonBillboardBrightnessMax );
		fpBillboardBrightness = GameLogic.moveValue( fpBillboardBrightness, newBrightness, deltaTime << 2 );
	}
	
	public void paint( Graphics g )
	{
		super.paint( g );
		
		// draw extra blended glows if billboard
		if ( subType == eTypeSignBoomTown )
		{
			// Converts the world position into screen coordinates in tempPos, where both glow
			// passes are drawn.
			TiledLevel.worldToScreenPos( tempPos, fpPos );
			// paint additive-blended sprites to simulate neon signs
			animSprite.blendMode = 1;
			// Both glow passes draw frame 1 in blend mode 1 on top of the normal paint. The frame
			// is set back to 0 at the end.
			animSprite.frame = 1;

			// detailed glow (base animation frame 1)
			int brightness = ( fpBillboardBrightness * 255 ) >> 16;
			// Converts the fixed-point level to 0 to 255; a level of 26214 gives 26214 * 255 >> 16
			// = 101. The same value goes into red, green and blue with full alpha, giving a grey
			// tint.
			animSprite.tintColor = 0xFF000000 | ( brightness << 16 ) | ( brightness << 8 ) | brightness;
			animSprite.paint( g, tempPos[ 0 ], tempPos[ 1 ] );

			// scaled-up glow to simulate outer points of light
			animSprite.fpScale += ( animSprite.fpScale >> 5 );

			// The second pass is drawn slightly larger, with 1/32 added to the sprite scale, at
			// half the brightness.
			brightness = ( brightness >> 1 );
			animSprite.tintColor = 0xFF000000 | ( brightness << 16 ) | ( brightness << 8 ) | brightness;
			animSprite.paint( g, tempPos[ 0 ], tempPos[ 1 ] );

			animSprite.frame = 0;
		}
	}
	
	private void updatePowerStationTowerSmoke()
	{
		// A currentDamageState of -1 spawns tower smoke at a fixed offset below the top edge of
		// the rough box. Any other state spawns black smoke from the base instead.
		if ( readyToSpawnParticle( cfpFastSmokeSpawnTime ) )
		{
			// spawn gush of smoke towards top of quad when fully intact; else
			// spawn smoke from base
			if ( currentDamageState == -1 )
			{
				tempPos[ 0 ] = fpPos[ 0 ] + 393216;
				tempPos[ 1 ] = collBody.primRough.pmin[ 1 ] + 196608;
				GameScreen.effects.create( Effects.ePresetPowerStationSmoke, 1, tempPos, 65536, Effects.eDrawLayerMiddle );
			}
			else
			{
				getBasePos( tempPos );
				tempPos[ 0 ] += 196608;
				GameScreen.effects.create( Effects.ePresetBuildingBlackSmoke, 1, tempPos, 131072, Effects.eDrawLayerMiddle );
			}
		}
	}
	
	private void updatePowerStationLargeHallSmoke()
	{
		// update smoke particle spawn points simulate gushing chimneys
		if ( readyToSpawnParticle( cfpFastSmokeSpawnTime ) )
		{
			// Chimney offsets are unscaled local values. They are multiplied by fpScale in 64-bit
			// before the >> 16, so 671744 at scale 81920 becomes 839680 and the product cannot
			// overflow an int.
			if ( currentDamageState == -1 )
			{
				// left chimney
				tempPos[ 0 ] = 671744;
				tempPos[ 1 ] = -753664;
				// account for obstacle scale
				tempPos[ 0 ] = fpPos[ 0 ] + (int) ( ( ( (long)tempPos[ 0 ] * fpScale ) >> 16 ) );
				tempPos[ 1 ] = fpPos[ 1 ] + (int) ( ( ( (long)tempPos[ 1 ] * fpScale ) >> 16 ) );

				GameScreen.effects.create( Effects.ePresetPowerStationThinSmoke, 1, tempPos, 16384, Effects.eDrawLayerMiddle );

				// right chimney
				tempPos[ 0 ] = 917504;
				tempPos[ 1 ] = -753664;
				// account for obstacle scale
				tempPos[ 0 ] = fpPos[ 0 ] + (int) ( ( ( (long)tempPos[ 0 ] * fpScale ) >> 16 ) );
				tempPos[ 1 ] = fpPos[ 1 ] + (int) ( ( ( (long)tempPos[ 1 ] * fpScale ) >> 16 ) );

				GameScreen.effects.create( Effects.ePresetPowerStationThinSmoke, 1, tempPos, 16384, Effects.eDrawLayerMiddle );
			}
			else	// is damaged; spawn standard industrial smoke
			{
				getBasePos( tempPos );
				GameScreen.effects.create( Effects.ePresetBuildingBlackSmoke, 1, tempPos, 131072, Effects.eDrawLayerMiddle );
			}
		}
	}
	
	private void updateLargeHouseSmoke()
	{
		// update smoke particle spawn points simulate gushing chimneys
		if ( readyToSpawnParticle( cfpFastSmokeSpawnTime ) )
		{
			// The large house smokes only while currentDamageState is -1. Once damaged it spawns
			// nothing, and the chimney offsets are scaled as in the large hall; for example,
			// -516096 at scale 81920 gives -645120.
			if ( currentDamageState == -1 )
			{
				// before damage - chimneys only
				// left chimney
				tempPos[ 0 ] = -516096;
				tempPos[ 1 ] = -360448;
				// account for obstacle scale
				tempPos[ 0 ] = fpPos[ 0 ] + (int) ( ( ( (long)tempPos[ 0 ] * fpScale ) >> 16 ) );
				tempPos[ 1 ] = fpPos[ 1 ] + (int) ( ( ( (long)tempPos[ 1 ] * fpScale ) >> 16 ) );

				GameScreen.effects.create( Effects.ePresetPowerStationThinSmoke, 1, tempPos, 8192, Effects.eDrawLayerMiddle );

				// right chimney
				tempPos[ 0 ] = 524288;
				tempPos[ 1 ] = -360448;
				// account for obstacle scale
				tempPos[ 0 ] = fpPos[ 0 ] + (int) ( ( ( (long)tempPos[ 0 ] * fpScale ) >> 16 ) );
				tempPos[ 1 ] = fpPos[ 1 ] + (int) ( ( ( (long)tempPos[ 1 ] * fpScale ) >> 16 ) );

				GameScreen.effects.create( Effects.ePresetPowerStationThinSmoke, 1, tempPos, 8192, Effects.eDrawLayerMiddle );
			}
		}
	}

	/**
	 * Counts the shared timer down by the frame delta. At zero or below it reloads the full period
	 * and returns true; any overshoot is dropped, so a delta of one third of the period emits on
	 * every third call. All smoke methods of one object share this single timer.
	 */
	protected boolean readyToSpawnParticle( int particleSpawnRateFP )
	{
		boolean emit = false;
		int deltaTime = GameApp.fp_deltatime;

		// check to emit new smoke puff
		fpParticleSpawnTimer -= deltaTime;

		if ( fpParticleSpawnTimer <= 0 )
		{
			fpParticleSpawnTimer = particleSpawnRateFP;
			emit = true;
		}
		return emit;
	}

	// return X/Y position at base of obstacle
	public void getBasePos( int[] fpOutBasePos )
	{
		CollPrimitive collPrim = collBody.primRough;
		// X is the middle of the rough collision box and Y is its pmax[1] edge.
		fpOutBasePos[ 0 ] = ( collPrim.pmin[ 0 ] + collPrim.pmax[ 0 ] ) >> 1;
		fpOutBasePos[ 1 ] = collBody.primRough.pmax[ 1 ];
	}

	// return true if passed object is fully beneath the Power Station Cooling Tower
	// may have issues due to toroid mesh not being exact to sprite visibility
	public boolean isObjInsideCoolingTower( GameObj obj )
	{
		boolean inside = false;

		// An object without a CollBody is never counted as inside.
		if ( obj.collBody == null )
			return inside;

		int fpOffset = 32768;
		// The box is built from instanced primitives 0 to 2 of this obstacle, so at least three
		// are needed. Left is primitive 0's pmax X, right is primitive 1's pmin X, top is
		// primitive 0's pmin Y and bottom is primitive 2's pmin Y; left, right and bottom are
		// widened by 32768. The object's rough box must lie entirely inside.
		int fpBoundsLeft = collBody.primInstance[ 0 ].pmax[ 0 ] - fpOffset;
		int fpBoundsTop = collBody.primInstance[ 0 ].pmin[ 1 ];
		int fpBoundsRight = collBody.primInstance[ 1 ].pmin[ 0 ] + fpOffset;
		int fpBoundsBottom = collBody.primInstance[ 2 ].pmin[ 1 ] + fpOffset;
		CollPrimitive primBounds = obj.collBody.primRough;

		inside = primBounds.pmin[ 0 ] >= fpBoundsLeft
			  && primBounds.pmax[ 0 ] <= fpBoundsRight
			  && primBounds.pmin[ 1 ] >= fpBoundsTop
			  && primBounds.pmax[ 1 ] <= fpBoundsBottom;

		return inside;
	}

	// return the predicted width of an obstacle type (returns -1 for non-collideable types)
	public static int getPredictedWidth( int obstacleType )
	{
		int w;
		int[] obsData = cSpawnData[ obstacleType ];

		// Non-collidable rows return -1 without reading any sprite data.
		if ( ( obsData[ eParamFlags ] & eFlagNoCollision ) != 0 )
		{
			w = -1;
		}
		else
		{
			int animSetNum = obsData[ eParamAnimSet ];
			ImageSequence[] baseGfx = AnimData.animSets[ animSetNum ];
			ImageSequence sprite = baseGfx[ 0 ];
			w = sprite.getClipRectWidth( 0 );
			// The clip width of frame 0 of the first image sequence, in screen pixels, is
			// converted to world units, scaled by the row's maximum scale through >> 16, and then
			// padded by 32768.
			w = (int) ( ( (long) ( w * TiledLevel.cfpMetresPerScreenPixelX ) * obsData[ eParamScaleMax ] ) >> 16 ) + 32768;
		}

		return w;
	}

	// get a random powerUp type ID:
	//		0 will be returned with 35% chance
	//		1 will be returned with 30% chance
	//		4 will be returned with remaining 35% chance
	public static int getRandomPowerUpID()
	{
		int powerUpID;
		// Results below 35 give the shield type, 35 to 64 the points type, and everything else the
		// health type.
		int randID = GameLogic.randRange( 0, 99 );
														
		if ( randID < cRandomPowerUpPercHealth )
			powerUpID = ObjPowerUp.eTypeShield;
		else if ( randID < cRandomPowerUpPercHealth + cRandomPowerUpPercPoints )
			powerUpID = ObjPowerUp.eTypePoints;
		else
			powerUpID = ObjPowerUp.eTypeHealth;

		return powerUpID;
	}

	// return true if house obstacle TYPE
	public static boolean isHouse( int obstacleType )
	{
		boolean isHouse = false;

		// Only these four types count as houses; every other type returns false.
		switch ( obstacleType )
		{
			case eTypeHouse1:
			case eTypeFarmhouse:
			case eTypeLargeHouse:
			case eTypeLagunaHouse:
				isHouse = true;
				break;
		}

		return isHouse;
	}

	// write object to save stream
	public void saveState( DataOutputStream outStream ) throws IOException
	{
		// The base state is written first, then the timer, sign save index, brightness, fire flag
		// and collision flag. loadState reads them back in exactly this order, so any change here
		// must be mirrored there.
		super.saveState( outStream );

		outStream.writeInt( fpParticleSpawnTimer );
		// The sign is stored as a save index rather than as an object, and getObjFromSaveIndex
		// turns it back into an object on load.
		outStream.writeInt( GameLogic.getObjSaveIndex( attachedSign ) );
		outStream.writeInt( fpBillboardBrightness );
		outStream.writeInt( destroyedByFire ? 1 : 0 );
		// assume that CollBody will be re-initiated if not null
		outStream.writeInt( collBody != null ? 1 : 0 );
	}

	// read object from save stream
	public void loadState( DataInputStream inStream ) throws IOException
	{
		super.loadState( inStream );

		fpParticleSpawnTimer = inStream.readInt();
		attachedSign = (ObjInteractive) GameLogic.getObjFromSaveIndex( inStream.readInt() );
		fpBillboardBrightness = inStream.readInt();
		destroyedByFire = inStream.readInt() != 0;
		
		// Collision instances are rebuilt from getCollData only when a CollBody existed at save
		// time. This relies on the one the constructor created.
		boolean initColl = inStream.readInt() != 0;
		// standard approach assumes that CollBody exists as created by constructor
		if ( initColl )
			collBody.initInstance( getCollData(), this );
	}
}

/*
 * Drives a soldier that wanders until it sees the player or the claw, then stops and fires a burst
 * of up to cNumShots rockets at random intervals. The aim leads the player's motion, is forced
 * toward the facing side and is limited to cfpMaxShotAngle. A shot starts the shoot animation, and
 * the rocket leaves only when that animation reaches cShotFrame and the line of fire is still
 * clear. Dying by any cause other than abduction makes an explosion and blast radius.
 * Abductability can be switched on and off at run time.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ObjSoldier extends ObjHuman
{
	public static final int	cfpWalkSpeedMin		= FixedPoint.stringToFP( "4" );
	public static final int	cfpWalkSpeedMax		= FixedPoint.stringToFP( "5" );
	public static final int	cfpRunSpeedMin		= FixedPoint.stringToFP( "10" );
	public static final int	cfpRunSpeedMax		= FixedPoint.stringToFP( "12" );

	public static final int	cfpWanderRange		= FixedPoint.stringToFP( "16" );

	public static final int	cfpHealthAbduct		= FixedPoint.stringToFP( "56" );
	public static final int	cfpHealthNormal		= FixedPoint.stringToFP( "20" );

	public static final int	cPointsNormal		= 200;
	public static final int cHealthPerc 		= 4;
	
	public static final String strAbduct		= getFullAbductString( "SOLDIER" );

	public static final int	cfpShotTimeMin		= FixedPoint.stringToFP( "0.2" );
	public static final int	cfpShotTimeMax		= FixedPoint.stringToFP( "0.4" );

	public static final int	cfpMuzzleOffsetX	= FixedPoint.stringToFP( "1.3" );
	public static final int	cfpMuzzleOffsetY	= FixedPoint.stringToFP( "-1.8" );

	public static final int cfpMaxShotAngle		= FixedPoint.stringToFP( "57" );
	// a quarter turn on the sine table turns the sine into a cosine
	public static final int cfpMaxShotAngleXDir	= FixedPoint.sinLut( cfpMaxShotAngle + ( 64 << 16 ) );
	public static final int cfpMaxShotAngleYDir = FixedPoint.sinLut( cfpMaxShotAngle );
	
	public static final int	cNumShots			= 3;

	public static final int	cfpMinShootDist		= FixedPoint.stringToFP( "10" );
	/**
	 * Squared in 16.16 (10.0 squared gives 0x640000, 100.0), so distances can be compared as
	 * squares.
	 */
	public static final int	cfpMinShootDist2	= ( int )( ( long )cfpMinShootDist * cfpMinShootDist >> 16 );

	public static final int	cShotFrame			= 10;

	/**
	 * Static scratch array shared by all soldiers; getMuzzlePos overwrites it on each call from
	 * safeToShoot and fireWeapon.
	 */
	public static int[]		fpMuzzlePos			= new int[2];

	public int				fpShotTimer;
	public int				shotCount;

	public ObjSoldier()
	{
	}

	public void reset()
	{
		super.reset();

		fpShotTimer = 0;
		shotCount = 0;
	}

	public void initNewObj()
	{
		initHumanCommon( AnimData.eAnimSetSoldier, eAnimStateWalk, eAIStateWander, cPointsNormal, ( subType == 1 ) ? cfpHealthAbduct : cfpHealthNormal, cHealthPerc, cfpWanderRange, GameLogic.randRange( cfpWalkSpeedMin, cfpWalkSpeedMax ), GameLogic.randRange( cfpRunSpeedMin, cfpRunSpeedMax ), ( subType == 1 ) ? eAbductTypeRed : eAbductTypeNone, ( subType == 1 ) ? eGrabPriorityAbductHuman : eGrabPrioritySoldier );
	}

	public String getAbductString()
	{
		return strAbduct;
	}

	protected void checkEvadeOrAttack()
	{
		// No attack starts while falling, off screen or while the game is in its dying state.
		if ( falling || !onScreen || game.gameState == GameLogic.eStateDying )
			return;

		boolean attack = false;

		if ( ObjSoldier.this.canSeePoint( GameLogic.player.fpPos, cfpAttackViewSizeX, cfpAttackViewSizeY, cfpAttackViewSizeX, cfpAttackViewSizeY ) )
			attack = true;
		else if ( ObjSoldier.this.canSeePoint( GameLogic.player.fpPosClaw, cfpAttackViewSizeX, cfpAttackViewSizeY, cfpAttackViewSizeX, cfpAttackViewSizeY ) )
			attack = true;

		if ( attack )
		{
			setAIState( eAIStateAttack );
		}
	}

	protected void aiGotoStateAttack()
	{
		fpCurrentMoveSpeed = 0;
		fpVel[ 0 ] = 0;

		setAnimState( eAnimStateIdle );
		setMoveType( eMoveIdle, currentMoveDirRight );

		// The first shot waits 0.2 to 0.4, halved for elite soldiers.
		fpShotTimer = GameLogic.randRange( cfpShotTimeMin, cfpShotTimeMax );
		if ( isElite )
			fpShotTimer >>= 1;
		shotCount = cNumShots;
	}

	protected void aiUpdateStateAttack()
	{
		checkForObstaclesAndHazards();

		updateBasicMovement();

		if ( falling || !onScreen )
			return;

		// While the shoot animation plays, the soldier waits for it to end, then returns to idle
		// at the normal 0x10000 animation rate.
		if ( animState == eAnimStateShoot )
		{
			// if animation is finished...
			if ( checkAnimFinished() )
			{
				setAnimState( eAnimStateIdle );
				setMoveType( eMoveIdle, currentMoveDirRight );
				fpAnimScaleRate = 0x10000;
			}
		}
		else
		{
			if ( game.gameState == GameLogic.eStateDying )
				return;

			if ( dangerLeft || dangerRight )
			{
				setAIState( eAIStateEvade );
			}
			else
			{
				facingRight = fpPos[ 0 ] < GameLogic.player.fpPos[ 0 ];

				fpShotTimer -= GameApp.fp_deltatime;

				if ( fpShotTimer <= 0 )
				{
					// When shots run out the soldier goes back to wandering; if the shot is
					// blocked the timer stays at or below zero, so the check repeats every update.
					if ( shotCount <= 0 )
					{
						setAIState( eAIStateWander );
					}
					else if ( safeToShoot() )
					{
						fpShotTimer = GameLogic.randRange( cfpShotTimeMin, cfpShotTimeMax );
						if ( isElite )
							fpShotTimer >>= 1;

						// The shot is counted here, but the rocket only spawns if safeToShoot
						// still passes at cShotFrame, so a counted shot may fire nothing.
						shotCount--;

						setAnimState( eAnimStateShoot );

						// Twice the normal rate while shooting; updateAnimation restores 0x10000
						// at the shot frame.
						fpAnimScaleRate = 0x20000;

						GameSoundManager.soldierShooting( this );

						fpVel[ 0 ] = 0;
					}
				}
			}
		}
	}

	protected void fireWeapon()
	{
		getMuzzlePos( fpMuzzlePos );

		// safeToShoot leaves the end point of its test ray in tempPos, so the aim is worked out
		// again here before the rocket spawns.
		getInterceptDirection( tempPos, fpMuzzlePos, ObjRocket.getLaunchSpeed( ObjRocket.eTypeRocketLauncher ), GameLogic.player.fpPos, GameLogic.player.fpVel );

		checkClampAimDir( tempPos );

		ObjRocket.spawn( ObjRocket.eTypeRocketLauncher, fpMuzzlePos, tempPos, uid );
	}

	public void getMuzzlePos( int[] out )
	{
		out[ 0 ] = fpPos[ 0 ] + ( ( facingRight ) ? cfpMuzzleOffsetX : -cfpMuzzleOffsetX );
		out[ 1 ] = fpPos[ 1 ] + cfpMuzzleOffsetY;
	}

	/**
	 * First flips x to the side the soldier faces. Then, if x is below the cosine of the maximum
	 * angle, the aim is steeper than allowed and is replaced by the vector at exactly that angle,
	 * keeping the sign of y.
	 */
	protected void checkClampAimDir( int[] dir )
	{
		if ( ( dir[ 0 ] < 0 ) == facingRight )
			dir[ 0 ] = -dir[ 0 ];

		final int dirX = ( dir[ 0 ] < 0 ) ? -dir[ 0 ] : dir[ 0 ];
		
		if ( dirX < cfpMaxShotAngleXDir )
		{
			dir[ 0 ] = ( facingRight ) ? cfpMaxShotAngleXDir : -cfpMaxShotAngleXDir;
			dir[ 1 ] = ( dir[ 1 ] > 0 ) ? cfpMaxShotAngleYDir : -cfpMaxShotAngleYDir;
		}
	}

	public boolean safeToShoot()
	{
		getMuzzlePos( fpMuzzlePos );
		getInterceptDirection( tempPos, fpMuzzlePos, ObjRocket.getLaunchSpeed( ObjRocket.eTypeRocketLauncher ), GameLogic.player.fpPos, GameLogic.player.fpVel );
		checkClampAimDir( tempPos );

		// Too close to the player (under 10.0 from the muzzle) returns false without casting a
		// ray.
		int d2 = VecMath.distsq2d( fpMuzzlePos, GameLogic.player.fpPos );
		if ( d2 >= cfpMinShootDist2 )
		{
			// fire a ray along this dir to check we don't hit anything for the minimum required distance ( fails if there are
			// obstructions )
			CollRequest req = tempReq;
			req.set( CollRequest.cReqBooleanAll, -1, uid );

			// Scales the aim direction by 10.0 to get the end of a test ray from the muzzle; any
			// hit except the soldier itself blocks the shot.
			tempPos[ 0 ] = fpMuzzlePos[ 0 ] + ( int )( ( ( long )tempPos[ 0 ] * cfpMinShootDist ) >> 16 );
			tempPos[ 1 ] = fpMuzzlePos[ 1 ] + ( int )( ( ( long )tempPos[ 1 ] * cfpMinShootDist ) >> 16 );

			return !world.testRay( req, fpMuzzlePos, tempPos );
		}

		return false;
	}

	// play special animation and stuff
	public void updateAnimation()
	{
		int oldFrame = animSprite.frame;

		super.updateAnimation();

		int newFrame = animSprite.frame;

		// Checking for a frame change fires once when frame cShotFrame is reached, not on every
		// update that stays on it.
		if ( oldFrame != newFrame )
		{
			if ( animState == eAnimStateShoot && newFrame == cShotFrame )
			{
				// this frame draw the weapon firing
				if ( safeToShoot() )
				{
					fireWeapon();
				}

				fpAnimScaleRate = 0x10000;
			}
		}
	}

	public void notifyDied( int cause )
	{
		if ( cause != eDeathAbducted )
		{
			GameScreen.effects.create( Effects.ePresetSmokeCloud, 4, fpPos, 0x20000 );
			GameScreen.effects.create( Effects.ePresetLargeExplosion, 1, fpPos, 0x10000 );

			ObjBlastRadius.spawn( ObjBlastRadius.eTypeRocket, fpPos, -1 );

			GameSoundManager.sfxPlayObject( this, GameLogic.randRange( 1, 3 ) );
		}
	}
	
	public void saveState( DataOutputStream outputStream ) throws IOException
	{
		super.saveState( outputStream );

		outputStream.writeInt( fpShotTimer );
		outputStream.writeInt( shotCount );
	}

	public void loadState( DataInputStream inputStream ) throws IOException
	{
		super.loadState( inputStream );

		fpShotTimer = inputStream.readInt();
		shotCount = inputStream.readInt();
	}

	public void enableTempAbductable()
	{
		// Uses the same health and grab priority that initNewObj gives subType 1;
		// disableTempAbductable restores the normal values.
		this.fpHealthForKilling = cfpHealthAbduct;
		this.grabPriority = eGrabPriorityAbductHuman;

		setAbductionTarget( eAbductTypeRed );
	}

	public void disableTempAbductable()
	{
		this.fpHealthForKilling = cfpHealthNormal;
		this.grabPriority = eGrabPrioritySoldier;
	}
}

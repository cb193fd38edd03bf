/*
 * Simulates an enemy tank as a physics body that drives on wheel rays, while a separate turret and
 * gun aim and fire rockets at the player. The inherited logic calls the AI state updates here.
 * Wander and attack both set desired facings, then updateTurning plays the turn animations and
 * updateDriving pushes the body with per-wheel forces. updateMovement and notifyMovedWhileGrabbed
 * rebuild the gun pose through refreshGunTransform, and aiming, firing, painting, extents and
 * debris all read that pose. Values are 16.16 fixed point, and angles wrap at 0x1000000 per turn,
 * so 0x800000 is half a turn.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Describes a tank.
 *
 */
public class ObjTank extends ObjInteractive {
		// constants
	public static final int		cfpFixRotRate = 2097152;
	/**
	 * Gun pivot offset from the tank origin, 212992 = 3.25 units forward; transformPointOnTurret
	 * mirrors it when the turret faces left.
	 */
	public static final int		cfpGunPivotX = 212992; // x distance to gun pivot from middle point
	public static final int		cfpGunPivotY = 0;
	/**
	 * Added to the wheel radius to give each wheel ray its length: 1.0 + 0.2 = 1.2 past the wheel
	 * point.
	 */
	public static final int		cfpWheelSlopDistance = FixedPoint.stringToFP( "0.2" ); // distance wheels can 'sink' into floor

	public static final int		cfpTankTopSpeed = FixedPoint.stringToFP( "16" );
	public static final int		cfpTankAccelleration = FixedPoint.stringToFP( "16" );
	public static final int		cfpTankMaxDrivingForce = FixedPoint.stringToFP( "128" );
	public static final int		cfpCollScanWidth = FixedPoint.stringToFP( "12" ); // starting distance in front of tank we check for collisions for driving auto-cancel
	public static final int		cfpDrivingPauseMin = FixedPoint.stringToFP( "0.4" );
	public static final int		cfpDrivingPauseMax = FixedPoint.stringToFP( "0.8" );
	/**
	 * While the absolute fpRotSpeed exceeds this, updateDriving applies no wheel force.
	 */
	public static final int		cfpAccellMaxRotSpeed = FixedPoint.stringToFP( "20" );
	/**
	 * initNewObj sets the wander limits once, at the spawn x plus or minus half of this (16).
	 */
	public static final int		cfpWanderRange = FixedPoint.stringToFP( "32" );

	public static final int		cfpGunLength = FixedPoint.stringToFP( "8.125" );
	public static final int		cfpGunRotSpeed = FixedPoint.stringToFP( "96" ); // in angle units per second
	public static final int		cfpTurretTurnAnimScaleRate = FixedPoint.stringToFP( "2.5" ); // scale the rate the turret turn anim is played
	public static final int		cfpSeePlayerRange = FixedPoint.stringToFP( "30" );
	/**
	 * The long product of 30.0 by 30.0, shifted down 16 bits to stay in 16.16, gives 900.0.
	 */
	public static final int		cfpSeePlayerRange2 = (int)( ( (long)cfpSeePlayerRange * (long)cfpSeePlayerRange ) >> 16 );
	public static final int		cfpLocalRotMin = FixedPoint.stringToFP( "-25" );
	/**
	 * updateAiming clamps the gun elevation relative to the turret to -25..0 angle units, out of
	 * 256 units per turn.
	 */
	public static final int		cfpLocalRotMax = FixedPoint.stringToFP( "0" );
	public static final int		cfpShotTime = FixedPoint.stringToFP( "1.5" );
	/**
	 * Elite tanks reload in half the time: 1.5 >> 1 = 0.75.
	 */
	public static final int		cfpShotTimeElite = cfpShotTime >> 1;
	public static final int		cfpGunRecoilDist = FixedPoint.stringToFP( "1" );
	public static final int		cfpGunRecoilRateBack = FixedPoint.stringToFP( "8" );
	/**
	 * Recoil runs back at 8 per second to 1.0, taking 0.125 s, then returns at 4 per second over
	 * 0.25 s.
	 */
	public static final int		cfpGunRecoilRateForwards = FixedPoint.stringToFP( "4" );
	/**
	 * okayToFireWeapon needs the normalized direction to the target and fpGunDir to have a dot
	 * product of at least this.
	 */
	public static final int		cfpMinShootDot = FixedPoint.stringToFP( "0.99" );
	public static final int		cfpMinShootDist = FixedPoint.stringToFP( "10" );
	/**
	 * 10.0 squared is 100.0. It is compared against the squared distance from the muzzle to the
	 * target.
	 */
	public static final int		cfpMinShootDist2 = (int)( ( (long)cfpMinShootDist * (long)cfpMinShootDist ) >> 16 );
	
	public static final int		cfpAttackPatrolRange = FixedPoint.stringToFP( "40" );
	/**
	 * Attack ends only after the horizontal gap to the player stays above 50 for longer than
	 * cfpAttackGiveUpTime.
	 */
	public static final int		cfpAttackGiveUpRange = FixedPoint.stringToFP( "50" );

	public static final int		cfpPatrolStopRange = FixedPoint.stringToFP( "2" );
	public static final int		cfpPatrolStopTime = FixedPoint.stringToFP( "1" );

	public static final int		cfpAttackGiveUpTime = FixedPoint.stringToFP( "2" );

	/**
	 * Floor normals from the wheels must agree to this dot for the floor to count as even. The
	 * tank's up direction must then be within cfpFixRotAttemptDot of that floor before rotation is
	 * blended toward it.
	 */
	public static final int		cfpFixRotCloseFloorDot = FixedPoint.stringToFP( "0.99" );
	public static final int		cfpFixRotAttemptDot = FixedPoint.stringToFP( "0.9" );

		// data
	public int					fpTopSpeed;
	/**
	 * Speed cap used to taper the driving force. It drops to 0 when something blocks the path and
	 * climbs back to fpTopSpeed at fpAccelleration once any pause ends.
	 */
	public int					fpDesiredSpeed;
	public int					fpAccelleration;
	public int					fpMaxDrivingForce;
	/**
	 * Set on damage. Wander and attack then switch to idle.
	 */
	public boolean				forceStopped;
	/**
	 * While above 0 it counts down and zeroes the driving force; reaching 0 calls
	 * checkRecoverFromBlockedPath.
	 */
	public int					fpDrivingPauseTimer;
	public int					fpAIWanderXMin;
	public int					fpAIWanderXMax;
	public boolean				wanderDirRight;
	public boolean				baseDesiredDirRight;
	public boolean				turretFacingRight;
	public boolean				baseTurning;
	public boolean				turretTurning;
	public boolean				turretDesiredDirRight;
	/**
	 * Gun elevation relative to the turret. It must return to 0 before a turret turn can start.
	 */
	public int					fpGunLocalRot;
	/**
	 * Recoil pull-back from 0 to cfpGunRecoilDist, subtracted from both barrel offsets in
	 * refreshGunTransform.
	 */
	public int					fpGunRecoilDist;
	public int[]				fpGunCentre = new int[2];
	public int[]				fpGunMuzzle = new int[2];
	public int[]				fpGunDir = new int[2];
	/**
	 * World gun angle for the sprite. When the turret faces left, refreshGunTransform turns it
	 * half a turn after computing fpGunDir, so fpGunDir, not this, gives the firing direction.
	 */
	public int					fpGunRot;
	public int					fpGunDesiredLocalRot;
	public boolean				topDestroyed;
	public int					fpShotTimer;
	/**
	 * Copied from the player on each attack update. Aiming, the firing checks and getAngleToTarget
	 * read it.
	 */
	public int[]				fpAimTargetPos = new int[2];
	public int[]				fpAimTargetVel = new int[2];
	public boolean				recoilBack;
	public boolean				driving;
	public int					fpNotDrivingTime;
	/**
	 * Attack patrol target x, held cfpAttackPatrolRange to one side of the player.
	 */
	public int					fpPatrolDestX;
	public boolean				patrolRight;
	/**
	 * True while paused at the patrol destination. updateDriving then applies no force.
	 */
	public boolean				stopped;
	public int					fpStoppedTimer;
	public int					fpGiveUpTimer;
	public AnimSprite			sprTurret = new AnimSprite();
	public AnimSprite			sprGun = new AnimSprite();
	public boolean				isElite;

		// temps
	public static int[]			tempForceDir = new int[2];
	public static int[]			tempForcePos = new int[2];
	/**
	 * Scratch array that holds the last world floor normal hit by a wheel ray. updateDriving may
	 * store this same array into fpFloorNormal.
	 */
	public static int[]			tempFloorNormal = new int[2];

		// temp flag used while initializing
	public boolean				initializing;

		// const wheel data, formatted as { wheelRadius, wheelYLocal, wheelX1, wheelX2, ... }
	public static final int[]	wheelDataTank = new int[] { 65536, 237568, -450560, -253952, -57344, 147456, 360448 };

//-----------------------------------------------------

	public void reset() {
		// After the inherited reset, turning, recoil, gun pose and patrol state are cleared.
		// Speeds, wander limits and facings are set by initNewObj.
		super.reset();

			// reset data
		forceStopped = false;
		fpDrivingPauseTimer = 0;
		baseTurning = false;
		turretTurning = false;
		fpGunLocalRot = 0;
		fpGunRecoilDist = 0;
		fpGunCentre[ 0 ] = fpGunCentre[ 1 ] = 0;
		fpGunRot = 0;
		topDestroyed = false;
		recoilBack = false;
		driving = false;
		fpNotDrivingTime = 0;
		patrolRight = false;
		stopped = false;
		fpStoppedTimer = 0;
		fpGiveUpTimer = 0;
	}

//-----------------------------------------------------

	public void removeRefs( boolean forMinor ) {
		super.removeRefs( forMinor );

		// The sprites are dropped only on a full release. After that, checkTurretAnimFinished
		// returns false.
		if ( !forMinor ) {
			sprTurret = null;
			sprGun = null;
		}
	}

//-----------------------------------------------------

	public void initNewObj() {
		// Stays raised for the whole of initNewObj, so getSpriteExtents skips the turret and gun
		// until refreshGunTransform has placed them at the end.
		initializing = true;

			// do core freshspawn reset
		super.initNewObj();
		// A live tank may not rest; onDamageStateChanged allows resting again.
		canRest = false;
		isElite = ( subType == eTypeTankElite );

			// initialize tank logic
		fpTopSpeed = cfpTankTopSpeed;
		fpMaxDrivingForce = cfpTankMaxDrivingForce;
		fpAccelleration = cfpTankAccelleration;

		// The tank starts at full speed. updateDriving lowers it on blockages and ramps it back.
		fpDesiredSpeed = fpTopSpeed;
		
			// start turret & gun anims
		playTurretAnim( AnimData.eAnimTurretBase, true, false, false );
		playGunAnim( AnimData.eAnimTurretGun, true, false, false );
		
			// reset turn speeds & AI init
		fpAIWanderXMin = fpPos[ 0 ] - (cfpWanderRange>>1);
		fpAIWanderXMax = fpPos[ 0 ] + (cfpWanderRange>>1);
		wanderDirRight = facingRight;
		baseDesiredDirRight = facingRight;
		
		turretFacingRight = facingRight;
		turretDesiredDirRight = facingRight;
		fpGunDesiredLocalRot = 0;
		
		setAIState( eAIStateWander );
		
			// do initial gun postioning etc
		refreshGunTransform();

		initializing = false;
	}

//-----------------------------------------------------

	public void process() {
			// play driving sound while turret intact and game running
		if ( !topDestroyed && game.gameState != GameLogic.eStateDying && game.gameSubState != GameLogic.eStateDyingGameOverMenu )
			GameSoundManager.sfxPlayObject( this, 89 );

		updateDrivingSound();
		
			// do normal logic
		super.process();
	}

//-----------------------------------------------------

	protected void aiUpdateStateWander() {
		// A damaged tank leaves wander for idle and does nothing else in this update.
		if ( forceStopped ) {
			setAIState( eAIStateIdle );

		} else {
				// check for wandering range
			if ( fpPos[ 0 ] < fpAIWanderXMin )
				wanderDirRight = true;
			else if ( fpPos[ 0 ] > fpAIWanderXMax )
				wanderDirRight = false;

				// create wander direction
			baseDesiredDirRight = wanderDirRight;
			// The turret follows the body facing unless it is mid-turn, so it swings back to the
			// front after an attack.
			if ( !turretTurning )
				turretDesiredDirRight = facingRight;
			
			// updateTurning must run first, so a turn it starts this frame already blocks driving.
			// Driving waits while the base turn animation plays.
			updateTurning();
			if ( !baseTurning )
				updateDriving();

				// check if we should go into attacking mode
			checkEvadeOrAttack();
		}
	}

//-----------------------------------------------------

	protected void aiUpdateStateGrabbed() {
			// stop;
		turretDesiredDirRight = baseDesiredDirRight;
		// While held, the gun levels off, the turret faces the desired base direction and the
		// driving flag drops. No wheel force is applied, since updateDriving is not called.
		fpGunDesiredLocalRot = 0;
		driving = false;

		updateTurning();
	}

//-----------------------------------------------------

	protected void aiGotoStateAttack() {
			// move in attacking direction, always stay relative to player
		fpShotTimer = 0;
		// The patrol starts at the current x, which lies within cfpPatrolStopRange. So unless the
		// tank is already stopped, the first attack update stops it for cfpPatrolStopTime before
		// choosing a side.
		fpPatrolDestX = fpPos[ 0 ];
		patrolRight = ( fpPos[ 0 ] > game.player.fpPos[ 0 ] );
		fpGiveUpTimer = 0;
	}

//-----------------------------------------------------

	protected void aiUpdateStateAttack() {
		int		angleDiff;

			// check if grabbed
		if ( forceStopped ) {
			setAIState( eAIStateIdle );
		
			// do AI
		} else {
				// check for too bent
			angleDiff = ((fpRot+8388608)&0xffffff)-8388608;
			if ((angleDiff<0?-angleDiff:angleDiff) > 3145728) {
				setAIState( eAIStateWander );
			} else {
					// get current target info
				fpAimTargetPos[ 0 ] = game.player.fpPos[ 0 ];
				fpAimTargetPos[ 1 ] = game.player.fpPos[ 1 ];

				fpAimTargetVel[ 0 ] = game.player.fpVel[ 0 ];
				fpAimTargetVel[ 1 ] = game.player.fpVel[ 1 ];

					// check shot timer
				if ( fpShotTimer > 0 ) {
					// Reload counts down by frame time and clamps at 0, the value okayToFireWeapon
					// waits for.
					fpShotTimer -= GameApp.fp_deltatime;
					fpShotTimer = ( fpShotTimer > 0 ? fpShotTimer : 0 );
				}
			
					// check if really can aim at player
				if ( !turretTurning )
					turretDesiredDirRight = ( fpAimTargetPos[ 0 ] > fpPos[ 0 ] );
					
					// do turn/drive logic & aim
				updateAttackingDrivingLogic();
				// Order matters. The patrol logic sets baseDesiredDirRight, updateTurning acts on
				// it, driving is skipped mid-turn, and aiming then reads the gun pose from the
				// last refreshGunTransform.
				updateTurning();
				if ( !baseTurning )
					updateDriving();

				updateAiming();

					// check if OK to fire weapon
				if ( okayToFireWeapon() )
					fireWeapon();

					// check giveup timer
				angleDiff = ( (fpPos[0]-fpAimTargetPos[0]) < 0 ? -(fpPos[0]-fpAimTargetPos[0]) : (fpPos[0]-fpAimTargetPos[0]) );
				// angleDiff now holds the horizontal distance to the player. Beyond 50 the give-up
				// timer runs, and any update back in range resets it, so leaving needs more than 2
				// s out of range in a row.
				if ( angleDiff > cfpAttackGiveUpRange ) {
					fpGiveUpTimer += GameApp.fp_deltatime;
					if ( fpGiveUpTimer > cfpAttackGiveUpTime ) {
						setAIState( eAIStateWander );
					}

				} else {
					fpGiveUpTimer = 0;
				}
			}
		}
	}

//-----------------------------------------------------

	private void updateTurning() {
		// dt is the frame time in 16.16. Each rate is multiplied by it with a long product shifted
		// 16 bits; for example, 96 units per second over 0.05 s moves 4.8 units.
		int		dt = GameApp.fp_deltatime;

			// do tank turning
		if ( baseTurning ) {
				// check if turn anim finished
			if ( checkAnimFinished() ) {
				// A turn is two clips. The turn clip plays forward; when it finishes, facing flips
				// and the same clip plays reversed; when that finishes, the looping clip resumes
				// and the turning flag clears.
				if ( facingRight != baseDesiredDirRight ) {
					facingRight = baseDesiredDirRight;
					playAnim( AnimData.eAnimTurn, false, false, true ); // PLAY TURNING ANIM REVERSED

				} else {
					playAnim( AnimData.eAnimIdle, true, false, false ); // PLAY MOTION ANIM
					baseTurning = false;
				}
			}

		} else {
			if ( facingRight != baseDesiredDirRight ) {
				playAnim( AnimData.eAnimTurn, false, false, false );
				baseTurning = true;
			}
		}

			// do turret turning
		if ( turretTurning ) {
				// check if turn anim finished
			if ( checkTurretAnimFinished() ) {
				if ( turretFacingRight != turretDesiredDirRight ) {
					turretFacingRight = turretDesiredDirRight;
					playTurretAnim( AnimData.eAnimTurretTurn, false, false, true ); // PLAY TURNING ANIM REVERSED

				} else {
					playTurretAnim( AnimData.eAnimTurretBase, true, false, false ); // PLAY IDLE ANIM
					turretTurning = false;
				}
			}

		} else {
			if ( turretFacingRight != turretDesiredDirRight ) {
					// rotate to barrel upright if needed
				if ( fpGunLocalRot != 0 ) {
					// A turret turn waits until the gun has rotated back to local 0 at
					// cfpGunRotSpeed, so the barrel is level while the turret sprite turns.
					fpGunLocalRot = GameLogic.moveAngle( fpGunLocalRot, 0, (int)((long)cfpGunRotSpeed*(long)dt>>16) );

				} else {
					playTurretAnim( AnimData.eAnimTurretTurn, false, false, false );
					turretTurning = true;
					if ( onScreen )
						GameSoundManager.sfxPlayObject( this, 90 );
				}
			}
		}

			// do gun rotating IF turret not turning
		if ( !turretTurning && turretFacingRight == turretDesiredDirRight ) {
			// Elevation follows fpGunDesiredLocalRot only once the turret has settled, so aiming
			// cannot fight the return to 0 above.
			if ( fpGunDesiredLocalRot != fpGunLocalRot )
				fpGunLocalRot = GameLogic.moveAngle( fpGunLocalRot, fpGunDesiredLocalRot, (int)((long)cfpGunRotSpeed*(long)dt>>16) );
		}

			// check recoil & move back barrel
		if ( recoilBack ) {
			// Recoil slides back until it passes 1.0 and clamps. The block below then eases it
			// forward to 0, and because the two checks run in sequence, the return starts in the
			// same frame the back stroke ends.
			fpGunRecoilDist += (int)((long)cfpGunRecoilRateBack*(long)dt>>16);
			if ( fpGunRecoilDist > cfpGunRecoilDist ) {
				fpGunRecoilDist = cfpGunRecoilDist;
				recoilBack = false;
			}
		}

		if ( !recoilBack && fpGunRecoilDist > 0 ) {
			fpGunRecoilDist -= (int)((long)cfpGunRecoilRateForwards*(long)dt>>16);
			fpGunRecoilDist = ( fpGunRecoilDist > 0 ? fpGunRecoilDist : 0 );
		}
	}

//-----------------------------------------------------

	private void updateDriving() {
		final int		dt = GameApp.fp_deltatime;
		final int[]		data = wheelDataTank;
		final int		l = data.length;
		int				numWheels;
		int				numHits, dot;
		int				wheelR, wheelY, wheelX, typeFlags;
		int				numFound;
		boolean			touchingFloor, groundOK;
		CollRequest		req = tempReq;
		int				fpDrivingForce;
		int				fpSlowdownRange, fpSpeed;
		GameObj			obj;

			// get data ptrs
		numWheels = l - 2;
		// wheelDataTank gives a radius of 1.0 and a local y of 3.625, shared by all five wheels,
		// followed by their x offsets.
		wheelR = data[ 0 ];
		wheelY = data[ 1 ];

		// The force is split across the wheels: 128 / 5 = 25.6 per wheel. Only wheels whose ray
		// hits something push.
		fpDrivingForce = fpMaxDrivingForce/numWheels;
		touchingFloor = false;

			// check to slow down driving force
		fpSpeed = VecMath.len2d( fpVel );
		// Within topSpeed/8 = 2 of the desired speed, the force scales by the remaining gap
		// divided by 2. For example, desired 16 and speed 15 gives 0.5, so 12.8 per wheel. At or
		// above the desired speed there is no force.
		fpSlowdownRange = ( fpTopSpeed >> 3 );
		if ( fpSpeed > fpDesiredSpeed ) {
			fpDrivingForce = 0;

		} else if ( fpSpeed > fpDesiredSpeed-fpSlowdownRange ) {
			dot = (int)( ( (long)( fpDesiredSpeed-fpSpeed ) << 16 ) / fpSlowdownRange );
			fpDrivingForce = (int)( (long)fpDrivingForce * (long)dot >> 16 );
		}

			// check driving pause timer
		if ( fpDrivingPauseTimer > 0 ) {
			fpDrivingForce = 0;
			// A pause blocks all force. Acceleration back toward top speed begins only on the
			// frame after the pause has reached 0.
			fpDrivingPauseTimer -= dt;
			fpDrivingPauseTimer = ( fpDrivingPauseTimer > 0 ? fpDrivingPauseTimer : 0 );
			if ( fpDrivingPauseTimer == 0 ) {
					// pause over, try to recover from a blocked path
				checkRecoverFromBlockedPath();
			}

				// speed up to top speed
		} else if ( fpDesiredSpeed < fpTopSpeed ) {
				// accellerate to top speed
			fpDesiredSpeed = GameLogic.moveValue( fpDesiredSpeed, fpTopSpeed, (int)((long)fpAccelleration*(long)dt>>16) );
		}

			// check for collisions in front, then stop driving and pick a random driving pause
		CollPrimitive	cp = collBody.primRough;
		// The scan box runs from the tank's centre x to 12 beyond the front edge of the rough
		// collision bounds. Vertically it spans from the top of the bounds to one unit above their
		// bottom.
		int				scanW = cfpCollScanWidth;

		if ( facingRight ) {
			tempPos[ 0 ] = fpPos[ 0 ];
			tempPos[ 1 ] = cp.pmin[ 1 ];
			tempPos2[ 0 ] = cp.pmax[ 0 ] + scanW;
			tempPos2[ 1 ] = cp.pmax[ 1 ]-(1<<16);

		} else {
			tempPos[ 0 ] = cp.pmin[ 0 ] - scanW;
			tempPos[ 1 ] = cp.pmin[ 1 ];
			tempPos2[ 0 ] = fpPos[ 0 ];
			tempPos2[ 1 ] = cp.pmax[ 1 ]-(1<<16);
		}

		// typeFlags limits which objects are gathered; the switch below then reacts only to the
		// listed classes.
		typeFlags = 30;
		numFound = world.gatherObjectsInAABB( foundObjList, tempPos, tempPos2, typeFlags );

		// Any listed object in the box other than this tank zeroes the force and desired speed. It
		// also sets the pause to the longer of the current pause and a random 0.4..0.8.
		for ( int i = 0; i < numFound; i++ ) {
			obj = foundObjList[ i ];
			if ( obj == this )
				continue;

			switch ( obj.objClass ) {
				case eObjPlayer:
				case eObjObstacle:
				case eObjInteractive:
				case eObjMovingCar:
				case eObjSoldier:
				case eObjTank:
						// stop driving
					fpDrivingForce = 0;
					fpDesiredSpeed = 0;
						// pick a random driving pause time
					fpDrivingPauseTimer = ( fpDrivingPauseTimer > GameLogic.randRange( cfpDrivingPauseMin, cfpDrivingPauseMax ) ? fpDrivingPauseTimer : GameLogic.randRange( cfpDrivingPauseMin, cfpDrivingPauseMax ) );
					break;
			}
		}

			// stop driving if rotating quickly
		if ( ( fpRotSpeed < 0 ? -fpRotSpeed : fpRotSpeed ) > cfpAccellMaxRotSpeed )
			fpDrivingForce = 0;

			// check if stopped
		if ( stopped ) {
			// A patrol stop keeps the tank awake but applies no force.
			fpDrivingForce = 0;
			wakeFromRest();
		}

		if ( fpDrivingForce > 0 ) {
			wakeFromRest();
			// groundOK starts true and is cleared when two world hits disagree in normal.
			groundOK = true;
			numHits = 0;
			tempFloorNormal[ 1 ] = tempFloorNormal[ 0 ] = 0;

				// check each tire
			for ( int i = 0; i < numWheels; i++ ) {
				// Each wheel casts a ray from its point to radius + 0.2 further along the body's
				// local y. If that ray misses, a second ray of the same length goes straight down
				// in world space.
				wheelX = data[ i+2 ];
				transformPoint( tempPos, wheelX, wheelY );
				transformPoint( tempPos2, wheelX, wheelY+wheelR+cfpWheelSlopDistance );

				req.set( CollRequest.cReqAll, -1, uid );
				boolean didHit = world.testRay( req, tempPos, tempPos2 );
				if (!didHit) {
				    // try straight down instead
				    tempPos2[0] = tempPos[0];
				    tempPos2[1] = tempPos[1] + wheelR + cfpWheelSlopDistance;
				    req.set( CollRequest.cReqAll, -1, uid );
				    didHit = world.testRay( req, tempPos, tempPos2 );
				}
				
				// Hits inside solid space are ignored. Object hits still push the tank, but only
				// world hits count toward the floor normal.
				if ( didHit && !req.inSolidSpace ) {
						// make sure hit world
					if ( req.hitObj == null ) {
						if ( numHits > 0 ) {
								// check against previous hit NORMAL, must be reasonably similar or cancel OK as if missed all
							dot = (int)((long)tempFloorNormal[0]*(long)req.fpHitNormal[0]>>16) + (int)((long)tempFloorNormal[1]*(long)req.fpHitNormal[1]>>16);
							if ( dot < cfpFixRotCloseFloorDot )
								groundOK = false;
						}
						
						tempFloorNormal[ 0 ] = req.fpHitNormal[ 0 ];
						tempFloorNormal[ 1 ] = req.fpHitNormal[ 1 ];
						
						numHits++;
					}
					
						// drive along floor
					getForwardDir( tempForceDir );
					// Removing the normal component from the forward direction leaves a vector
					// along the surface. It is scaled by the per-wheel force and applied at the
					// hit point, without renormalizing, so the more forward points into or away
					// from the surface, the weaker the push.
					dot = (int)( (long)tempForceDir[ 0 ] * (long)req.fpHitNormal[ 0 ] >> 16 ) + (int)( (long)tempForceDir[ 1 ] * (long)req.fpHitNormal[ 1 ] >> 16 );
					tempPos[ 0 ] = (int)( (long)req.fpHitNormal[ 0 ] * (long)dot >> 16 );
					tempPos[ 1 ] = (int)( (long)req.fpHitNormal[ 1 ] * (long)dot >> 16 );
					tempForceDir[ 0 ] -= tempPos[ 0 ];
					tempForceDir[ 1 ] -= tempPos[ 1 ];
	
					tempForceDir[ 0 ] = (int)( (long)tempForceDir[ 0 ] * (long)fpDrivingForce >> 16 );
					tempForceDir[ 1 ] = (int)( (long)tempForceDir[ 1 ] * (long)fpDrivingForce >> 16 );
					applyForce( tempForceDir, req.fpHitPos );
	
						// marked as driving
					driving = true;
					touchingFloor = true;
				}
			}

				// if all floor fine, try to fix rotation some
			if ( numHits > 0 && groundOK ) {
				// Rotation is realigned only when all world hits agreed and the up direction is
				// already within a dot of 0.9 of the floor. fpFloorNormal then refers to the
				// shared tempFloorNormal array, and the spin is zeroed.
				getUpDir( tempPos );
				dot = (int)( (long)tempPos[0] * (long)tempFloorNormal[0] >> 16 ) + (int)( (long)tempPos[1] * (long)tempFloorNormal[1] >> 16 );

				if ( dot > cfpFixRotAttemptDot ) {
					fpFloorNormal = tempFloorNormal;
					blendRotToFloorNormal( cfpFixRotRate, 4194304 );
					fpRotSpeed = 0;
				}
			}
		}

			// check if still driving
		if ( driving && !touchingFloor && !stopped ) {
			// Brief loss of floor contact is tolerated: driving stays set until (1<<16)>>3 = 0.125
			// of accumulated time passes without floor.
			fpNotDrivingTime += dt;
			if ( fpNotDrivingTime >= ( 1<<16 )>>3 ) {
				driving = false;
				fpNotDrivingTime = 0;
			}
		}
	}

//-----------------------------------------------------

	protected void updateAiming() {
		// getInterceptDirection fills tempPos with a firing direction from the gun centre at the
		// tank rocket's speed. asinLut of its y gives an angle, and a negative x mirrors it to
		// half a turn minus that angle, covering the full circle.
		int				r;

		getInterceptDirection( tempPos, fpGunCentre, ObjRocket.getLaunchSpeed( ObjRocket.eTypeTank ), fpAimTargetPos, fpAimTargetVel );
		r = FixedPoint.asinLut( tempPos[ 1 ] );
		if ( tempPos[ 0 ] < 0 )
			r = 8388608 - r;

		// Converts the world angle to a gun-local one. Facing right subtracts the body rotation;
		// facing left inverts the rot + half turn - local mapping used in refreshGunTransform.
		if (turretFacingRight)
			r -= fpRot;
		else
			r = -(r-fpRot-8388608);

		// Wrapped to a signed angle, then clamped to -25..0. For example, a wrapped 10 becomes 0,
		// and -40 becomes -25.
		fpGunDesiredLocalRot = ((r+8388608)&0xffffff)-8388608;
		
			// clamp gun elevation
		fpGunDesiredLocalRot = ( fpGunDesiredLocalRot < cfpLocalRotMin ? cfpLocalRotMin : ( fpGunDesiredLocalRot > cfpLocalRotMax ? cfpLocalRotMax : fpGunDesiredLocalRot ) );
	}

//-----------------------------------------------------

	protected void checkEvadeOrAttack() {
		boolean		attack;

		// Attack starts when the player or its claw point is within 30. Once attacking, only the
		// checks in aiUpdateStateAttack leave that state.
		if ( aiState == eAIStateAttack ) {
			// already attacking

		} else {
			attack = false;

				// near player?
			if ( isInsideRangeOfPoint( game.player.fpPos, cfpSeePlayerRange ) )
				attack = true;
				
			else if ( isInsideRangeOfPoint( game.player.fpPosClaw, cfpSeePlayerRange ) )
				attack = true;

				// check for attacking mode
			if ( attack )
				setAIState( eAIStateAttack );
		}
	}

//-----------------------------------------------------

	protected void onDamageStateChanged( boolean onFire ) {
			// stop driving
		forceStopped = true;

			// smash turret
		topDestroyed = true;

		// Resting is allowed again once damaged. forceStopped sends the AI to idle on the next
		// update, and topDestroyed hides the turret and gun in paint and getSpriteExtents and
		// stops the driving sound in process.
		canRest = true;

		super.onDamageStateChanged( onFire );
	}

//-----------------------------------------------------

	public void playTurretAnim( int animID, boolean looping, boolean pingpong, boolean playReverse ) {
		int			index;

			// play anim
		index = AnimData.findAnim( animSet, animID );
		// Turret and gun clips are looked up in the tank's own animSet, the same set as the base.
		sprTurret.startAnim( AnimData.animSets[ animSet ][ index ], index, looping, pingpong, playReverse, 65536 );
	}

//-----------------------------------------------------

	public void playGunAnim( int animID, boolean looping, boolean pingpong, boolean playReverse ) {
		int			index;

			// play anim
		index = AnimData.findAnim( animSet, animID );
		sprGun.startAnim( AnimData.animSets[ animSet ][ index ], index, looping, pingpong, playReverse, 65536 );
	}

//-----------------------------------------------------

	public boolean checkTurretAnimFinished() {
		// The bit tested here serves as the finished marker. A sprite released by removeRefs
		// counts as not finished.
		return ( sprTurret != null && ( sprTurret.playFlags & 0x10 ) != 0 );
	}

//-----------------------------------------------------

	protected void updateAnimation() {
		int		dt;

		if ( !hidden ) {
				// NOTE: don't call super!
			dt = GameApp.fp_deltatime;
			animSprite.animate( dt );
			sprTurret.animate( (int)( (long)dt*(long)cfpTurretTurnAnimScaleRate>>16 ) );
			sprGun.animate( dt );
		}
	}

//-----------------------------------------------------

	protected void updateMovement() {
		super.updateMovement();
		// The gun pose is rebuilt after every physics move, so it never lags behind the body.
		refreshGunTransform();
	}

//-----------------------------------------------------

	protected void notifyMovedWhileGrabbed() {
			// keep gun attached while carried
		refreshGunTransform();
	}

//-----------------------------------------------------

	public void refreshGunTransform() {
			// get gun world rot
		if (turretFacingRight)
			fpGunRot = fpRot+ fpGunLocalRot;
		else
			fpGunRot = fpRot+8388608- fpGunLocalRot;

		// The mask keeps the angle in 0..0xffffff. Facing left uses rot + half turn - local, so
		// elevation mirrors.
		fpGunRot &= 0xffffff;

			// get muzzle location & direction
		transformPointOnTurret( tempPos, cfpGunPivotX, cfpGunPivotY );
		int y = FixedPoint.sinLut( fpGunRot );
		// Sine of the angle and of the angle plus a quarter turn give the barrel direction as (x,
		// y).
		int x = FixedPoint.sinLut( fpGunRot + 4194304 );
		tempPos2[ 0 ] = (turretFacingRight) ? x : -x;
		tempPos2[ 1 ] = y;
		
		tempPos2[ 0 ] = x;
		tempPos2[ 1 ] = y;
		
				// gun middle is at half barrel length, both pulled back by recoil
		fpGunCentre[ 0 ] = tempPos[ 0 ] + (int)( (long)tempPos2[ 0 ] * (long)( (cfpGunLength>>1) - fpGunRecoilDist ) >> 16 );
		fpGunCentre[ 1 ] = tempPos[ 1 ] + (int)( (long)tempPos2[ 1 ] * (long)( (cfpGunLength>>1) - fpGunRecoilDist ) >> 16 );
		
		// The muzzle sits the full 8.125 from the pivot, less recoil. At full recoil of 1.0 it is
		// 7.125 out, while the centre moves from 4.0625 to 3.0625.
		fpGunMuzzle[ 0 ] = tempPos[ 0 ] + (int)( (long)tempPos2[ 0 ] * (long)( cfpGunLength - fpGunRecoilDist ) >> 16 );
		fpGunMuzzle[ 1 ] = tempPos[ 1 ] + (int)( (long)tempPos2[ 1 ] * (long)( cfpGunLength - fpGunRecoilDist ) >> 16 );

		// fpGunDir keeps the unflipped direction used by the aim checks and the rocket. For a
		// left-facing turret, only fpGunRot is turned half a turn afterwards.
		fpGunDir[ 0 ] = tempPos2[ 0 ];
		fpGunDir[ 1 ] = tempPos2[ 1 ];
		
		if (!turretFacingRight)
			fpGunRot = (fpGunRot+8388608)&0xffffff;
	}

//-----------------------------------------------------

	public void paint( Graphics g ) {
		int			tempTintCol;
		int			tintDrawCol;

			// get screen pos
		TiledLevel.worldToScreenPos( tempPos, fpPos );

			// apply object data like flip state & rot to anim sprite for base
		animSprite.flipped = !facingRight;
		animSprite.fpRot = fpRot;
		animSprite.fpScale = (int)((long)fpScale*(long)TiledLevel.fpCameraZoomScale>>16);

		// Fade alpha becomes the top byte of the tint: 1.0 or more gives 0xff, otherwise
		// fade*255>>16, so 0.5 (32768) gives 127.
		tempTintCol = ( fpFadeAlpha >= 65536 ) ? 0xff000000 : ( ( ( fpFadeAlpha*255 ) >> 16 ) << 24 );
		tintDrawCol = tintColor|tempTintCol;
		animSprite.tintColor = tintDrawCol;
		animSprite.blendMode = 0;

			// patch draw col
		if ( isElite )
			tintDrawCol = 0xffc00000;
		else
			tintDrawCol = 0x00000000;

			// draw gun
		if ( !turretTurning && !topDestroyed ) {
			// The gun is hidden during turret turns. It is drawn first, so it sits under the base
			// and turret.
			sprGun.flipped = !turretFacingRight;
			sprGun.fpRot = fpGunRot;
			sprGun.fpScale = animSprite.fpScale;
			sprGun.tintColor = animSprite.tintColor;

			sprGun.blendMode = animSprite.blendMode;

				// set screen pos
			TiledLevel.worldToScreenPos( tempPos2, fpGunCentre );
			sprGun.paint( g, tempPos2[0],  tempPos2[1] );

			// tintDrawCol now holds the elite overlay colour rather than the fade tint; zero means
			// no overlay pass.
			if ( tintDrawCol != 0 )
				drawTintedOverlay( g, sprGun, tempPos2, tintDrawCol  );
		}

			// draw base
		animSprite.paint( g, tempPos[0],  tempPos[1] );

		if ( tintDrawCol != 0 )
			drawTintedOverlay( g, animSprite, tempPos, tintDrawCol  );

			// draw turret
		if ( !topDestroyed ) {
			// The turret uses the base position and rotation but flips by its own facing.
			sprTurret.flipped = !turretFacingRight;
			sprTurret.fpRot = animSprite.fpRot;
			sprTurret.fpScale = animSprite.fpScale;
			sprTurret.tintColor = animSprite.tintColor;

			sprTurret.blendMode = animSprite.blendMode;

			sprTurret.paint( g, tempPos[0],  tempPos[1]  );

			if ( tintDrawCol != 0 )
				drawTintedOverlay( g, sprTurret, tempPos, tintDrawCol  );
		}

		checkAndPaintKillCursor( g );
	}

//-----------------------------------------------------

	public void transformPointOnTurret( int[] out, int x, int y ) {
		int		tempX;
		int		fpSin, fpCos;

		// construct dir vectors
		fpSin = FixedPoint.sinLut( fpRot );
		fpCos = FixedPoint.sinLut( fpRot+4194304 );
		// Mirrors x for a left-facing turret, then rotates by fpRot and offsets by fpPos. For
		// example, pivot x 3.25 at rotation 0 with the turret facing left lands 3.25 left of the
		// centre.
		if ( !turretFacingRight ) {
			x = -x;
		}
		tempX = (int)((long)x*(long)fpCos>>16) - (int)((long)y*(long)fpSin>>16);
		y = (int)((long)x*(long)fpSin>>16) + (int)((long)y*(long)fpCos>>16);
		x = tempX;

		out[ 0 ] = fpPos[ 0 ] + x;
		out[ 1 ] = fpPos[ 1 ] + y;
	}

//-----------------------------------------------------	

	private void updateDrivingSound() {
	}

//-----------------------------------------------------

	public void spawnTurretDebris() {
		int			tintCol;

			// spawn turret & gun debris
		tintCol = ( isElite ? 0xffc00000 : 0 );
		// The turret piece starts at the tank origin and the gun piece at fpGunCentre, both tinted
		// for elites.
		ObjDebris.spawn( ObjDebris.eTypeTankTurret, 1, fpPos, 0, 0, fpScale, -1, ObjDebris.eSpecialTypeNone, tintCol );
		ObjDebris.spawn( ObjDebris.eTypeTankGun, 1, fpGunCentre, 0, 0, fpScale, -1, ObjDebris.eSpecialTypeNone, tintCol );
	}

//-----------------------------------------------------

	public int getAngleToTarget() {
		int			r;

			// get dir to target
		tempPos[ 0 ] = fpAimTargetPos[ 0 ]-fpGunCentre[ 0 ];
		tempPos[ 1 ] = fpAimTargetPos[ 1 ]-fpGunCentre[ 1 ];

		VecMath.norm2d( tempPos, tempPos );
		r = FixedPoint.asinLut( tempPos[ 1 ] );
		if ( tempPos[ 0 ] < 0 )
			r = 8388608 - r;

		return r&0xffffff;
	}

//-----------------------------------------------------

	public boolean okayToFireWeapon() {
		int			dot;
		int			d2;
		// Checks run cheapest first: reload done, turret still and on screen. Then the aim must be
		// within a dot of 0.99, the target at least 10 from the muzzle (squared, 100), and finally
		// a ray of 10 along fpGunDir from the muzzle must hit nothing.
		CollRequest	req = tempReq;

			// check shot timer
		if ( fpShotTimer == 0 && !turretTurning && onScreen ) { // done more costly check last

				// test if pointing at player
			tempPos[ 0 ] = fpAimTargetPos[ 0 ]-fpGunCentre[ 0 ];
			tempPos[ 1 ] = fpAimTargetPos[ 1 ]-fpGunCentre[ 1 ];

			VecMath.norm2d( tempPos, tempPos );
			dot = (int)((long)tempPos[0]*(long)fpGunDir[0]>>16)+(int)((long)tempPos[1]*(long)fpGunDir[1]>>16);
			if ( dot >= cfpMinShootDot ) {
					// test if player is enough away
				d2 = VecMath.distsq2d( fpGunMuzzle, fpAimTargetPos );
				if ( d2 >= cfpMinShootDist2 ) {
						// test nothing blocking in front of the muzzle
					req.set( CollRequest.cReqBooleanAll, -1, uid );

					tempPos[ 0 ] = fpGunMuzzle[ 0 ] + (int)((long)fpGunDir[0]*(long)cfpMinShootDist>>16);
					tempPos[ 1 ] = fpGunMuzzle[ 1 ] + (int)((long)fpGunDir[1]*(long)cfpMinShootDist>>16);

					if ( !world.testRay( req, fpGunMuzzle, tempPos ) ) {
						return true;
					}
				}
			}
		}
		
		return false;
	}

//-----------------------------------------------------

	public void fireWeapon() {
		// The rocket leaves the muzzle along fpGunDir, tagged with this uid. aiUpdateStateAttack
		// counts down the reload set here, and updateTurning consumes the recoil flag.
		ObjRocket.spawn( ObjRocket.eTypeTank, fpGunMuzzle, fpGunDir, uid );
		GameScreen.effects.create( Effects.ePresetSmokeCloud, 2, fpGunMuzzle, 98304 );
		
		fpShotTimer = ( isElite ? cfpShotTimeElite : cfpShotTime );
		
			// start recoil
		recoilBack = true;
	}

//-----------------------------------------------------

	private void updateAttackingDrivingLogic() {
		int			dx;

			// move to right side of player
		dx = ( (fpPos[0]-fpPatrolDestX) < 0 ? -(fpPos[0]-fpPatrolDestX) : (fpPos[0]-fpPatrolDestX) );

		// Coming within 2 of the destination stops the tank for 1 s. While the base is turning,
		// the stop timer and destination stay unchanged.
		if ( !stopped && dx < cfpPatrolStopRange ) {
			stopped = true;
			fpStoppedTimer = cfpPatrolStopTime;

		} else {
				// check turning
			if ( !baseTurning ) {
				if ( stopped ) {
					fpStoppedTimer -= GameApp.fp_deltatime;
					if ( fpStoppedTimer > 0 ) {
						return;
					}
	
					stopped = false;
					// After a stop, the tank heads for the player's far side. At x=10 with the
					// player at 50, patrolRight becomes true and the destination is 90, so it
					// drives past. The destination is recomputed from the player's current x on
					// every update.
					patrolRight = ( fpPos[ 0 ] < fpAimTargetPos[ 0 ] );
				}

					// drive to desired place at fixed offset relative to the player's current position
				if ( patrolRight )
					fpPatrolDestX = fpAimTargetPos[ 0 ] + cfpAttackPatrolRange;
				else
					fpPatrolDestX = fpAimTargetPos[ 0 ] - cfpAttackPatrolRange;

					// create wander direction
				baseDesiredDirRight = ( fpPos[ 0 ] < fpPatrolDestX );
			}
		}
	}

//-----------------------------------------------------

	private void checkRecoverFromBlockedPath() {
			// when attacking, patrol the other way
		if ( aiState == eAIStateAttack ) {
			// A blocked attacking tank sets patrolRight opposite to its facing, so its next
			// destination lies on the player's side behind it.
			patrolRight = !facingRight;
		}
	}

//-----------------------------------------------------

	public void getSpriteExtents( int[] rectMap ) {
		super.getSpriteExtents( rectMap );

		// Turret and gun extents are added at their own pose. They are skipped during initNewObj
		// and once the top is destroyed.
		if ( !initializing && !topDestroyed ) {
			addSpriteExtents( rectMap, sprTurret, fpPos, fpRot, fpScale );
			addSpriteExtents( rectMap, sprGun, fpGunCentre, fpGunRot, fpScale );
		}
	}

//-----------------------------------------------------

	public void saveState( DataOutputStream f ) throws IOException {
		// After the inherited state come the turret sprite, the gun sprite, and then each field
		// below as ints, with booleans as 1 or 0. loadState must read them in exactly the same
		// order.
		super.saveState( f );
		sprTurret.saveState( f );
		sprGun.saveState( f );

		f.writeInt( fpTopSpeed );
		f.writeInt( fpDesiredSpeed );
		f.writeInt( fpAccelleration );
		f.writeInt( fpMaxDrivingForce );
		f.writeInt( forceStopped ? 1 : 0 );
		f.writeInt( fpDrivingPauseTimer );
		f.writeInt( fpAIWanderXMin );
		f.writeInt( fpAIWanderXMax );
		f.writeInt( wanderDirRight ? 1 : 0 );
		f.writeInt( baseDesiredDirRight ? 1 : 0 );
		f.writeInt( turretFacingRight ? 1 : 0 );
		f.writeInt( baseTurning ? 1 : 0 );
		f.writeInt( turretTurning ? 1 : 0 );
		f.writeInt( turretDesiredDirRight ? 1 : 0 );
		f.writeInt( fpGunLocalRot );
		f.writeInt( fpGunRecoilDist );
		GameApp.outputStreamWriteIntArray( f, fpGunCentre );
		GameApp.outputStreamWriteIntArray( f, fpGunMuzzle );
		GameApp.outputStreamWriteIntArray( f, fpGunDir );
		f.writeInt( fpGunRot );
		f.writeInt( fpGunDesiredLocalRot );
		f.writeInt( topDestroyed ? 1 : 0 );
		f.writeInt( fpShotTimer );
		GameApp.outputStreamWriteIntArray( f, fpAimTargetPos );
		GameApp.outputStreamWriteIntArray( f, fpAimTargetVel );
		f.writeInt( recoilBack ? 1 : 0 );

		f.writeInt( driving ? 1 : 0 );
		f.writeInt( fpNotDrivingTime );
		f.writeInt( fpPatrolDestX );
		f.writeInt( patrolRight ? 1 : 0 );
		f.writeInt( stopped ? 1 : 0 );
		f.writeInt( fpStoppedTimer );
		f.writeInt( fpGiveUpTimer );
		f.writeInt( isElite ? 1 : 0 );
	}

//-----------------------------------------------------

	public void loadState( DataInputStream f ) throws IOException {
		super.loadState( f );
		// The sprites resolve clips through AnimData.animSets[animSet], so the inherited loadState
		// must already have restored animSet.
		sprTurret.loadState( f, AnimData.animSets[ animSet ] );
		sprGun.loadState( f, AnimData.animSets[ animSet ] );

		fpTopSpeed = f.readInt();
		fpDesiredSpeed = f.readInt();
		fpAccelleration = f.readInt();
		fpMaxDrivingForce = f.readInt();
		forceStopped = ( f.readInt() != 0 );
		fpDrivingPauseTimer = f.readInt();
		fpAIWanderXMin = f.readInt();
		fpAIWanderXMax = f.readInt();
		wanderDirRight = ( f.readInt() != 0 );
		baseDesiredDirRight = ( f.readInt() != 0 );
		turretFacingRight = ( f.readInt() != 0 );
		baseTurning = ( f.readInt() != 0 );
		turretTurning = ( f.readInt() != 0 );
		turretDesiredDirRight = ( f.readInt() != 0 );
		fpGunLocalRot = f.readInt();
		fpGunRecoilDist = f.readInt();
		GameApp.inputStreamReadIntArray( f, fpGunCentre );
		GameApp.inputStreamReadIntArray( f, fpGunMuzzle );
		GameApp.inputStreamReadIntArray( f, fpGunDir );
		fpGunRot = f.readInt();
		fpGunDesiredLocalRot = f.readInt();
		topDestroyed = ( f.readInt() != 0 );
		fpShotTimer = f.readInt();
		GameApp.inputStreamReadIntArray( f, fpAimTargetPos );
		GameApp.inputStreamReadIntArray( f, fpAimTargetVel );
		recoilBack = ( f.readInt() != 0 );
		driving = ( f.readInt() != 0 );
		fpNotDrivingTime = f.readInt();
		fpPatrolDestX = f.readInt();
		patrolRight = ( f.readInt() != 0 );
		stopped = ( f.readInt() != 0 );
		fpStoppedTimer = f.readInt();
		fpGiveUpTimer = f.readInt();
		isElite = ( f.readInt() != 0 );
	}
}

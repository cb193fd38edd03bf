/*
 * Drives a human enemy that wanders until it sees the player or the player's claw, then stands
 * still and throws a short burst of bottles or cans at the player. The attack state counts down a
 * random timer before each throw and plays the shoot animation, and updateAnimation spawns the
 * projectile when that animation reaches its release frame. Whether the redneck can be abducted
 * follows from its subType at spawn and can be switched later with the enable and disable methods.
 * Its extra state is appended to the base save data in a fixed order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ObjRedneck extends ObjHuman {

	public static final int
		cPointsNormal = 100,
		cHealthPerc = 2,
		cfpHealthNormal = 65536*3,
		cfpHealthAbduct = FixedPoint.stringToFP( "56" ),
		cfpWalkSpeedMin = FixedPoint.stringToFP( "4" ),
		cfpWalkSpeedMax = FixedPoint.stringToFP( "5" ),
		cfpRunSpeedMin = FixedPoint.stringToFP( "10" ),
		cfpRunSpeedMax = FixedPoint.stringToFP( "12" ),
		cfpWanderRange = FixedPoint.stringToFP( "16" ),
		cfpThrowTimeMin = FixedPoint.stringToFP( "1" ), // in seconds
		cfpThrowTimeMax = FixedPoint.stringToFP( "3" ), // in seconds
		cReleaseFrame = 4,
		cfpThrowOffsetX = FixedPoint.stringToFP( "1.3" ), //1.3
		cfpThrowOffsetY = FixedPoint.stringToFP( "-1.8" ), //-1.8
		cNumThrows = 3,
		cfpMaxThrowAngle = FixedPoint.stringToFP( "57" ),
		cfpMaxThrowAngleXDir = FixedPoint.sinLut( cfpMaxThrowAngle + 4194304 ),
		cfpMaxThrowAngleYDir = FixedPoint.sinLut( cfpMaxThrowAngle ),
		cfpMinSpottingDistance = FixedPoint.stringToFP( "30" ),
		cfpMaxSpottingDistance = FixedPoint.stringToFP( "35" );

	public static final String strAbduct = getFullAbductString( "REDNECK" );

	/**
	 * Shared scratch buffer for the launch point, overwritten on every throw by any redneck.
	 */
	public static int[] fpThrowPos = new int[ 2 ];

	public int
		fpThrowTimer,
		throwCount;

	public boolean hasBottle;


	public void reset() {
		super.reset();
		fpThrowTimer = 0;
		throwCount = 0;
	}

	public  void initNewObj() {
		// hasBottle chosen here later picks the projectile type in throwWeapon, so it must be set
		// before any throw; reset leaves it untouched.
		int animSetNum;
		// randomly pick a bottle or a stick thrower
		if ( GameLogic.randBoolean() ) {
			animSetNum = AnimData.eAnimSetRedneck1;
			hasBottle = true;
		} else {
			animSetNum = AnimData.eAnimSetRedneck2;
			hasBottle = false;
		}

		// subType 1 marks an abductable redneck: abduct health, green abduction type and abduct
		// grab priority, the same values enableTempAbductable applies later.
		initHumanCommon(
			animSetNum,
			eAnimStateWalk,
			eAIStateWander,
			cPointsNormal,
			( subType != 1 ? cfpHealthNormal : cfpHealthAbduct ),
			cHealthPerc,
			cfpWanderRange,
			GameLogic.randRange( cfpWalkSpeedMin, cfpWalkSpeedMax ),
			GameLogic.randRange( cfpRunSpeedMin, cfpRunSpeedMax ),
			( subType != 1 ? eAbductTypeNone : eAbductTypeGreen ),
			( subType != 1 ? eGrabPriorityGenericHuman : eGrabPriorityAbductHuman )
		);
	}

	public String getAbductString() { return strAbduct; }

	// checks to see if redneck can see the player or the player's claw
	protected void checkEvadeOrAttack() {
		// No attack check while falling, off screen or while the game is in its dying state.
		if ( falling ) { return; }
		if ( !onScreen ) { return; }
		if ( game.gameState == GameLogic.eStateDying ) { return; }
		boolean attack = false;
		// Seeing either the player or the claw is enough to switch to the attack state.
		if ( canSeePoint( game.player.fpPos, cfpAttackViewSizeX, cfpAttackViewSizeY, cfpAttackViewSizeX, cfpAttackViewSizeY ) ) {
			attack = true;
		} else if ( canSeePoint( game.player.fpPosClaw, cfpAttackViewSizeX, cfpAttackViewSizeY, cfpAttackViewSizeX, cfpAttackViewSizeY ) ) {
			attack = true;
		}
		if ( attack ) {
			setAIState( eAIStateAttack );
		}
	}

	protected void aiGotoStateEvade() {
		GameSoundManager.redneckRunning( this );
		super.aiGotoStateEvade();
	}

	protected void aiGotoStateAttack() {
		// Stops in place and gives the first throw a random 1 to 3 second delay, with cNumThrows
		// throws queued.
		fpCurrentMoveSpeed = 0;
		fpVel[ 0 ] = 0;
		setAnimState( eAnimStateIdle );
		fpThrowTimer = GameLogic.randRange( cfpThrowTimeMin, cfpThrowTimeMax );
		throwCount = cNumThrows;
	}

	protected void aiGotoStateGrabbed() {
		GameSoundManager.sfxPlayObject( this, 138 );
		super.aiGotoStateGrabbed();
	}

	protected void aiUpdateStateWander() {
		// Positive dist means the redneck is to the right of the player, so the first branch fires
		// when the player is 30 to 35 units to the left and moving right, toward it; the second
		// branch is the mirror case.
		int dist = fpPos[ 0 ] - game.player.fpPos[ 0 ];

		if ( ( dist > cfpMinSpottingDistance && dist < cfpMaxSpottingDistance )
		&& game.player.fpVel[ 0 ] > 0
		) {
			GameSoundManager.redneckSpotting( this );
		} else if ( ( dist < -cfpMinSpottingDistance && dist > -cfpMaxSpottingDistance )
		&& game.player.fpVel[ 0 ] < 0
		) {
			GameSoundManager.redneckSpotting( this );
		}

		super.aiUpdateStateWander();
	}

	protected void aiUpdateStateAttack() {

		// Movement and hazard checks run before the early returns, so the redneck still falls and
		// stops while attacking.
		checkForObstaclesAndHazards();
		updateBasicMovement();

		if ( falling ) { return; }
		if ( !onScreen ) { return; }

		// While the throw animation plays nothing else happens; the projectile itself is spawned
		// from updateAnimation.
		if ( animState == eAnimStateShoot ) {
			if ( checkAnimFinished() ) {
				setAnimState( eAnimStateIdle );
			}
			return;
		}

		// stop attacking in game state 3
		if ( game.gameState == GameLogic.eStateDying ) {
			setAIState( eAIStateWander );
			return;
		}

		// runnaway if we have an obstacle or hazard ahead
		if ( dangerLeft || dangerRight ) {
			setAIState( eAIStateEvade );
			return;
		}

		// watch player
		facingRight = ( fpPos[ 0 ] < game.player.fpPos[ 0 ] );

		// When the timer expires, a throw starts only if some remain, so with cNumThrows 3 the
		// redneck throws three times and on the next expiry goes back to wandering.
		fpThrowTimer -= GameApp.fp_deltatime;
		if ( fpThrowTimer <= 0 ) {
			if ( throwCount <= 0 ) { // finished bombing player
				setAIState( eAIStateWander );
			} else { // throw again at player
				fpThrowTimer = GameLogic.randRange( cfpThrowTimeMin, cfpThrowTimeMax );
				throwCount --;
				setAnimState( eAnimStateShoot );
				fpVel[ 0 ] = 0;
			}
		}

	}

	private void throwWeapon() {
		getThrowPos( fpThrowPos );
		// Aims from the hand position at the player's position.
		tempPos[ 0 ] = game.player.fpPos[ 0 ] - fpThrowPos[ 0 ];
		tempPos[ 1 ] = game.player.fpPos[ 1 ] - fpThrowPos[ 1 ];
		// The vertical component is multiplied by a random 1x to 6x before normalising, which
		// tilts the throw toward vertical; for example a (10, 2) offset scaled by 3 becomes (10,
		// 6) before normalisation.
		int fpScale = GameLogic.randRange( 65536, 65536*6 );
		tempPos[ 1 ] = (int)( ( (long)tempPos[ 1 ]*(long)fpScale ) >> 16 );
		VecMath.norm2d( tempPos, tempPos );
		// After clamping, the direction points the way the redneck faces and never has a positive
		// y component.
		checkClampAimDir( tempPos );
		ObjThrownProjectile.spawn( ( hasBottle ? ObjThrownProjectile.eTypeBottle : ObjThrownProjectile.eTypeCan ), fpThrowPos, tempPos );
	}

	public void getThrowPos( int[] out ) {
		// The horizontal hand offset mirrors with facing; the vertical offset is the same either
		// way.
		out[ 0 ] = fpPos[ 0 ] + ( facingRight ? cfpThrowOffsetX : -cfpThrowOffsetX );
		out[ 1 ] = fpPos[ 1 ] + cfpThrowOffsetY;
	}

	// flips the aim direction so the weapon is never thrown backwards or downwards
	private void checkClampAimDir( int[] fpDir ) {
		// Mirrors x when its sign disagrees with facing, and mirrors y when it is positive, so a
		// (0.8, 0.6) direction for a redneck facing right becomes (0.8, -0.6).
		if ( ( fpDir[ 0 ] < 0 ) == facingRight ) {
			fpDir[ 0 ] = -fpDir[ 0 ];
		}
		if ( fpDir[ 1 ] > 0 ) {
			fpDir[ 1 ] = -fpDir[ 1 ];
		}
	}

	public void updateAnimation() {
		int frameA = animSprite.frame;
		super.updateAnimation();
		int frameB = animSprite.frame;

		// check and make any special anim_state calls
		if ( frameA != frameB ) {
			if ( animState == eAnimStateShoot ) {
				if ( frameB == cReleaseFrame ) { throwWeapon(); }
			}
		}
	}

	public void enableTempAbductable() {
		fpHealthForKilling = cfpHealthAbduct;
		grabPriority = eGrabPriorityAbductHuman;
		setAbductionTarget( eAbductTypeGreen );
	}

	public void disableTempAbductable() {
		// Only health and grab priority are restored here; the abduction target set by
		// enableTempAbductable is not cleared in this method.
		fpHealthForKilling = cfpHealthNormal;
		grabPriority = eGrabPriorityGenericHuman;
	}

	// save redneck state
	public void saveState( DataOutputStream outputStream ) throws IOException {
		super.saveState( outputStream );
		// loadState must read these three ints in the same order, after the base data.
		outputStream.writeInt( fpThrowTimer );
		outputStream.writeInt( throwCount );
		outputStream.writeInt( hasBottle ? 1 : 0 );
	}

	// load redneck state
	public void loadState( DataInputStream inputStream ) throws IOException {
		super.loadState( inputStream );
		fpThrowTimer = inputStream.readInt();
		throwCount = inputStream.readInt();
		hasBottle = ( inputStream.readInt() != 0 );
	}

 }

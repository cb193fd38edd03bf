/*
 * Shared behaviour for ground-walking NPC animals, with all positions, speeds and times in 16.16
 * fixed point (65536 is 1.0). Each frame process() refreshes height above ground and the abduction
 * glow before handing over to the base class's process(). The wander, evade, grabbed and dropped
 * handlers scan for obstacles, pick a move type through setMoveType, and feed updateBasicMovement,
 * which eases horizontal speed towards that target. notifyCollision only raises coll* flags;
 * processCollDamage reads them to choose a squash death or a fling, then clears them. saveState
 * and loadState write and read one fixed field sequence that must stay identical in both.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.BlendMode;

/**
 * Subclasses configure an instance by calling initAnimalCommon; the fields below then drive AI,
 * movement, damage and abduction rewards.
 */
public abstract class ObjAnimal extends GameObj{

	/**
	 * Set by initAnimalCommon to half the wander range on each side of the spawn x.
	 * aiUpdateStateWander turns back only when outside these bounds and still moving outward.
	 */
	public int	fpAIWanderXMin;
	public int	fpAIWanderXMax;
	/**
	 * Picked at random in initAnimalCommon and copied into facingRight, which aiGotoStateWander
	 * uses as the first walking direction.
	 */
	public boolean wanderDirRight;
	
	/**
	 * Signed target speed written only by setMoveType: negative moves left, positive moves right,
	 * zero is idle. blendToDesiredMoveSpeed eases fpVel[0] towards it.
	 */
	public int fpCurrentMoveSpeed;
	public int	currentMoveType;		// eMove*
	public boolean	currentMoveDirRight;

	// Move types
	public static final int	eMoveIdle		= 0;
	public static final int	eMoveWalk		= 1;
	public static final int	eMoveRun		= 2;
	public static final int	eNumMoveTypes	= 3;
	
	public int	fpWalkSpeed;
	public int	fpRunSpeed;
	/**
	 * While true, updateMovement applies gravity and drag, and updateBasicMovement skips ground
	 * snapping, speed blending and locomotion animation.
	 */
	public boolean	falling;
	
	// Evade
	public int fpEvadeTimer;
	public int fpMaxEvadeTime;			// Max time to evade if not blocked
	
	/**
	 * Recomputed at the start of every process() call. Positive values mean the floor is that far
	 * below, since snapping adds this value to fpPos[1] and y grows downward.
	 */
	public int  fpHeightAboveGround;
	public int  floorLayer;				// -1 if on none
	public boolean collFloor;			// Collided with floor/platform
	public boolean collFastFloor;		// Collided with floor while moving fast
	public boolean collAbove;			// Collided with object from above
	public boolean collFlingLeft;		// Hit from the side by a fast object
	public boolean collFlingRight;
	public boolean collCrush;		    // Hit from the side by a heavy fast object
	
	// Points for killing
	public int pointsForKilling;
	public int pointsForAbducting;

	public int fpHealthForKilling;		// Health to gain from attack
	public int fpHealthForAbducting;	// Health gained if successfully abducted

	public int healthPerc;				// Percent chance of spawning a health pickup on death
	
	// Death constants
	public static final int eDeathNone   = -1;
	public static final int eDeathCrushed= 0;
	public static final int eDeathBurned = 1;

	public int causeOfDeath;

	/**
	 * Its low two bits also pick which frame in four runs the obstacle scan when
	 * Application.crapDevice is set.
	 */
	public int fpRandomizer;		// Random value to randomise movement etc.
	
	// Environment test stuff
	public boolean blockedLeft;
	public boolean blockedRight;
	public boolean dangerLeft;
	public boolean dangerRight;

	/**
	 * Set by the obstacle scan when another NPC ahead is heading the same way;
	 * blendToDesiredMoveSpeed then halves the target speed.
	 */
	public boolean anotherAnimalInFront;
	
	/**
	 * Free gap to the nearest blocker on each side. It starts at the 8-unit scan range, shrinks to
	 * the closest object edge, is clamped at zero, and becomes zero when a steep slope blocks that
	 * side.
	 */
	public int fpBlockedMarginLeft;
	public int fpBlockedMarginRight;
	/**
	 * Random per instance, between 2 and 5. When boxed in on both sides, the animal turns only if
	 * a margin exceeds this value; otherwise it stands idle.
	 */
	public int fpBlockAvoidRange;

	public boolean standingOnObject;	// Whether standing on top of an object
	
	// Release point, saved for animals being dropped
	public int[] releasePos = new int[2];

	protected int[] rectView = new int[4];
	//---------------------------------------------------------------------------
	
	public static final int cPointsDefault = 25;
	public static final int cPointsAbductDefault = 125;
	
	/**
	 * 2.0 health in 16.16 fixed point.
	 */
	public static final int cfpHealthDefault = 2*65536;
	
	public static final int cDefaultHealthPerc = 1;
	
	//---------------------------------------------------------------------------
	
	public static final int cCollideMask = 0xFFFFFFFB;

	/**
	 * Animal mass of 0.06; a hazard in the obstacle scan needs at least 0.5, so other animals
	 * never count as danger through this check.
	 */
	public static final int  cfpAnimalMass = FixedPoint.stringToFP( "0.06" );
	
	public static final int  cfpDropVelScale = FixedPoint.stringToFP( "1.0" );

	// Falling/landing distances
	public static final int  cfpGroundHeightFallRange = FixedPoint.stringToFP( "0.5" );
	/**
	 * Used by updateBasicMovement: above 0.5 a grounded animal starts falling, and above 2.0 it
	 * also switches to the dropped animation.
	 */
	public static final int  cfpGroundHeightFallAnimRange = FixedPoint.stringToFP( "2.0" );
	/**
	 * Within 0.125 of the floor a falling animal lands; between 0.125 and 0.5 a grounded animal is
	 * moved straight down onto the floor.
	 */
	public static final int  cfpGroundHeightSnapRange = FixedPoint.stringToFP( "0.125" );
	//-------------------------------------------------------------------------
	
	// Eye view for evading player.
	public static final int cfpEvadeViewSizeX	= FixedPoint.stringToFP( "20" );
	/**
	 * checkEvade passes this size for both the front and back boxes, so the claw is seen anywhere
	 * in a 40-wide, 20-tall area centred horizontally on the animal.
	 */
	public static final int cfpEvadeViewSizeY	= FixedPoint.stringToFP( "20" );
	public static final int cfpEvadeTimeDefault = FixedPoint.stringToFP( "5" );
	
	// Impacts below these velocities or masses do not cause damage.
	public static final int cfpMinKillImpact = FixedPoint.stringToFP( "32" );
	/**
	 * Interactive objects heavier than 0.2 can register a hit from above. Those heavier than 2.0
	 * that fling the animal also set collCrush, which kills outright.
	 */
	public static final int cfpMinSquashMass = FixedPoint.stringToFP( "0.2" );
	public static final int cfpEasyCrushMass = FixedPoint.stringToFP( "2" );

	// Minimum contact depth of a player hit from above required to squash
	public static final int cfpMinPlayerSquashDepth = FixedPoint.stringToFP( "0.4" );
	
	// Any landing impact speeds greater than this cause instant death
	public static final int cfpFastFloorSquashSpeed = FixedPoint.stringToFP( "30" );
	
	// A near-vertical hit will always be detected as a hit on top or below
	public static final int cfpApproxNormalDown		= FixedPoint.stringToFP( "0.8" );
	/**
	 * Contact normals with y below -0.8 count as floor in notifyCollision.
	 */
	public static final int cfpApproxNormalUp			= -cfpApproxNormalDown;
	
	/**
	 * Sideways contacts need |normal x| above 0.9, together with a fast hitter, to register a
	 * fling.
	 */
	public static final int cfpApproxNormalRight		= FixedPoint.stringToFP( "0.9" );
	public static final int cfpApproxNormalLeft		= -cfpApproxNormalRight;
	
	/**
	 * Player hits from above use this stricter 0.99 test instead of 0.8.
	 */
	public static final int cfpStrictNormalDown		= FixedPoint.stringToFP( "0.99" );
	public static final int cfpStrictNormalUp		= -cfpStrictNormalDown;
	
	/**
	 * The abduction arrow floats between one and two of these units above the collision box top,
	 * depending on the glow factor.
	 */
	public static final int cfpAbductArrowBobbingRange = FixedPoint.stringToFP( "1" );
	public static final int cfpAbductionGlowWibbleRate = FixedPoint.stringToFP( "2" );

	/**
	 * Other NPCs closer than this, ahead and heading the same way, set anotherAnimalInFront.
	 */
	public static final int cfpAnimalAvoidRange = FixedPoint.stringToFP( "1" );
	public static final int cfpBlockAvoidRangeMin = FixedPoint.stringToFP( "2" );
	public static final int cfpBlockAvoidRangeMax = FixedPoint.stringToFP( "5" );
	
	/**
	 * Random bounds for fpMaxEvadeTime, drawn each time evade is entered.
	 */
	public static final int cfpEvadeTimeMin = FixedPoint.stringToFP( "4" );
	public static final int cfpEvadeTimeMax = FixedPoint.stringToFP( "7" );

	/**
	 * Random per-instance sprite scale drawn in initAnimalCommon.
	 */
	public static final int cfpAnimalScaleMin = FixedPoint.stringToFP( "0.8" );
	public static final int cfpAnimScaleMax = FixedPoint.stringToFP( "1.1" );
	
	// Slope scan range
	public static final int cfpSlopeScanRange = FixedPoint.stringToFP( "4" );
	
	/**
	 * Floor gradients beyond these limits block that side: negative values are checked against the
	 * up limit, positive values against the down limit.
	 */
	public static final int cfpMaxDownSlopeGradient = FixedPoint.stringToFP( "1.0" );
	public static final int cfpMaxUpSlopeGradient = FixedPoint.stringToFP( "0.9" );
	
	/**
	 * Added to fpVel[1] each frame as cfpGravity times the frame time, only while falling.
	 */
	public static final int cfpGravity = FixedPoint.stringToFP( "30" );
	
	// Abduction health gain
	public static final int cfpHealthAbductDefault = FixedPoint.stringToFP( "28" );
	//-------------------------------------------------------------------------

	
	public ObjAnimal()
		{
		super();
		// initAnimalCommon calls collBody.initInstance and loadState may do the same, so the body
		// must exist from construction.
		collBody = new CollBody();
		}

	
	/**
	 * Restores neutral values only. Speeds, wander bounds and the chosen points come back only
	 * when initAnimalCommon runs again.
	 */
	public void reset() {
		super.reset();
		
		fpAIWanderXMin = 0;
		fpAIWanderXMax = 0;
		wanderDirRight = true;
		
		fpCurrentMoveSpeed = 0;
		currentMoveType = eMoveIdle;
		currentMoveDirRight = true;
		
		fpWalkSpeed = 0;
		fpRunSpeed = 0;
		falling = false;
		
		fpEvadeTimer = 0;
		fpMaxEvadeTime = 0;
			
		fpHeightAboveGround = 0;
		floorLayer = -1;
		collFloor = false;
		collFastFloor = false;
		collAbove = false;
		collFlingLeft = false;
		collFlingRight = false;
		collCrush = false;
		
		pointsForKilling = cPointsDefault;
		pointsForAbducting = cPointsDefault;
		fpHealthForKilling = cfpHealthDefault;
		fpHealthForAbducting = 0;
		healthPerc = 0;

		causeOfDeath = eDeathNone;

		
		blockedLeft = false;
		blockedRight = false;
		dangerLeft = false;
		dangerRight = false;
		
		anotherAnimalInFront = false;

		fpBlockedMarginLeft = 0;
		fpBlockedMarginRight = 0;
		fpBlockAvoidRange = 0;
		
		standingOnObject = false;
		
		// Release position
		releasePos[0] = -1;
		// Stays at -1 until aiGotoStateDropped records where the animal was let go.
		releasePos[1] = -1;
	}
	
	
	public boolean isAnimal() { return true; }

	
	/**
	 * Ground height, floor layer and standingOnObject are refreshed before super.process(), so
	 * anything it runs sees this frame's values.
	 */
	public void process() {
		updateGroundHeight();
		
		if(isAbductionTarget) {
			updateAbductionGlow();
		}
		
		super.process();
	}
	
	
	/**
	 * Order matters. The collision body and animation state are set up before initExtents and
	 * snapToGround. The collision body is refreshed before the object enters the collision world.
	 * Points and health are assigned before setAbductionTarget, which derives abduction rewards
	 * from them: initPoints 25 gives pointsForAbducting 50, moves the kill health into
	 * fpHealthForAbducting and zeroes fpHealthForKilling.
	 */
	protected void initAnimalCommon( int initAnimSet, int initAnimState, int initAIState,
							 		 int initPoints, int initHealth, int initWanderRange,
									 int initWalkSpeed, int initRunSpeed, int initAbductType ) {
		objType = eTypeNPC;
		animSet = initAnimSet;
		
		animState	= eAnimStateNone;
		fpMass = cfpAnimalMass;
		material	= eMaterialFlesh;
		
		fpRandomizer = GameLogic.randRange( 0, 65536 );
		fpScale		= GameLogic.randRange( cfpAnimalScaleMin, cfpAnimScaleMax );

		collideType = eCollideTypeDynamic;
		collideTypeFlags = cCollideMask;
		canRotate = false;
		canRest = false;

		pointsForKilling	= initPoints;
	    fpHealthForKilling	= initHealth;
		healthPerc = cDefaultHealthPerc;
		
		collBody.initInstance( getCollData(), this );
		setAnimState( initAnimState );
		initExtents( false );
		
		snapToGround( true, false, true );
			
		refreshCollision();
		world.insertObjToCollWorld( this );

		// Half the range goes on each side of the current x: a range of 20 at x=100 gives bounds
		// 90 to 110.
		fpAIWanderXMin = fpPos[ 0 ] - ( initWanderRange >> 1 );
		fpAIWanderXMax = fpPos[ 0 ] + ( initWanderRange >> 1 );
		wanderDirRight = GameLogic.randBoolean();
		
		fpCurrentMoveSpeed = 0;
		fpWalkSpeed = initWalkSpeed;
		fpRunSpeed	= initRunSpeed;
		
		facingRight = wanderDirRight;

		fpBlockAvoidRange = GameLogic.randRange( cfpBlockAvoidRangeMin, cfpBlockAvoidRangeMax );
		
		setAIState( initAIState );


		if( initAbductType != eAbductTypeNone ) {
			setAbductionTarget( initAbductType );
		}
			
		// Abduction targets get their own grab priority; a later enableTempAbductable also
		// switches to it.
		grabPriority	= ( ( initAbductType == eAbductTypeNone ) ? eGrabPriorityAnimal : eGrabPriorityAbductAnimal );

		// Make abductable if the mission forces it for this object class
		if( game.isForcedAbductionEnabled( objClass ) ) {
			// Mission-forced abduction is applied last, so its rewards override the ones set
			// above.
			setTempAbductable( true );
		}
		}

	
	//---------------------------------------------------------------------------

	protected void aiGotoStateWander() {
		// facingRight holds the random direction from initAnimalCommon, so wandering starts that
		// way at walk speed.
		setMoveType( eMoveWalk, facingRight );
		setAnimState( eAnimStateWalk );
		}


	/**
	 * While falling only physics runs. Otherwise a priority ladder picks at most one move change
	 * per frame: boxed in on both sides, standing on an object, danger, blocked ahead, past the
	 * wander bound, then restoring walk after an idle pause. Movement and the evade check follow.
	 */
	protected void aiUpdateStateWander() {
		if( falling ) { updateBasicMovement(); }
		else {
			checkForObstaclesAndHazards();
			
			// Check if at end of wander range and moving towards extreme (ie. out of range)
			boolean atEndOfWanderRange;
			// Being outside the bounds counts only when moving further out. With min 90, x at 88
			// and a negative speed, the animal turns; with a positive speed it is already heading
			// back and is left alone.
			if( ( fpPos[ 0 ] < fpAIWanderXMin  && fpCurrentMoveSpeed < 0 ) ||
				( fpPos[ 0 ] > fpAIWanderXMax && fpCurrentMoveSpeed > 0 ) ) {
				atEndOfWanderRange = true;
				}
			else { atEndOfWanderRange = false; }
			
			if( (( blockedLeft || dangerLeft ) && ( blockedRight || dangerRight )) ) {
				// Worked case with avoid range 3: margins L=6 and R=1 while moving right means
				// R<=3, so it turns left into the larger gap. Moving left with the same margins
				// keeps going, since L=6 is not within range. If both margins are 3 or less it
				// idles.
				if( fpBlockedMarginLeft > fpBlockAvoidRange || fpBlockedMarginRight > fpBlockAvoidRange ) {
					// Only bother to flip direction if coming from the direction we're turning to
					// ie. if walking left and there is a wall on our right, wait for it
					if( (currentMoveDirRight && fpBlockedMarginRight <= fpBlockAvoidRange) ||
					    (!currentMoveDirRight && fpBlockedMarginLeft <= fpBlockAvoidRange) ) {
						setMoveType( eMoveWalk, !currentMoveDirRight );
						}
					}
				else { setMoveType( eMoveIdle, facingRight ); }
				}
			else if( standingOnObject ) {
				setMoveType( eMoveIdle, facingRight );
				}
			else if( dangerLeft || dangerRight ) {
				// Danger nearby: run away
				setMoveType( eMoveRun, !currentMoveDirRight );
				// The new direction is the reverse of current movement, whichever side raised the
				// danger.
				setAIState( eAIStateEvade );
				}
			else if( blockedLeft && !currentMoveDirRight ) {
				setMoveType( eMoveWalk, !currentMoveDirRight );
				}
			else if( blockedRight && currentMoveDirRight ) {
				setMoveType( eMoveWalk, !currentMoveDirRight );
				}
			else if( atEndOfWanderRange ) {
				// Turns back only if the side it would now walk towards is free of danger and
				// blockers; otherwise it keeps its current move.
				if( ( !currentMoveDirRight && !dangerRight && !blockedRight ) ||
				    ( currentMoveDirRight && !dangerLeft && !blockedLeft ) ) {
					setMoveType( eMoveWalk, !currentMoveDirRight );
					}
				}
			// Move type get reset on block, set it back
			else if( currentMoveType == eMoveIdle ) { setMoveType( eMoveWalk, currentMoveDirRight ); }
			
			// Movement runs after the decision so the new target speed takes effect this frame.
			// checkEvade may then override the state if the claw is in view.
			updateBasicMovement();
			checkEvade();
			}
		}
	
	
	protected void aiGotoStateGrabbed() {
		setAnimState( eAnimStateGrabbed );
		// Zeroing velocity stops leftover motion from carrying into the carried state;
		// updateMovement then only follows the player.
		fpVel[ 0 ] = fpVel[ 1 ] = 0;
		}

	
	protected void aiGotoStateDropped() {
		setAnimState( eAnimStateDropped );
		falling = true;
		
		// For swipes faster than 10 units/s the throw blends the claw's velocity relative to the
		// player with the swipe velocity by cfpSwipeBlend, then adds the player's velocity back.
		// If the blend were 0.5, with relative claw velocity 4, swipe 20 and player 2: 2 + 10 + 2
		// = 14.
		if( game.fpSwipeSpeed > 10 * 65536 ) {
			fpVel[ 0 ] =  ( game.player.fpVelClaw[ 0 ] - game.player.fpVel[ 0 ] );
			fpVel[ 1 ] =  ( game.player.fpVelClaw[ 1 ] - game.player.fpVel[ 1 ] );				
			fpVel[ 0 ] = (int)((long)fpVel[ 0 ] * ( 65536 - cfpSwipeBlend ) >> 16);
			fpVel[ 1 ] = (int)((long)fpVel[ 1 ] * ( 65536 - cfpSwipeBlend ) >> 16);
			fpVel[0] += (int)((long)game.fpSwipeVel[0] * cfpSwipeBlend >> 16);
			fpVel[1] += (int)((long)game.fpSwipeVel[1] * cfpSwipeBlend >> 16);
			fpVel[0] += game.player.fpVel[0];
			fpVel[1] += game.player.fpVel[1];
			}
		else {
			// Slower releases inherit the claw velocity scaled by cfpDropVelScale (1.0).
			fpVel[ 0 ] = (int)((long) game.player.fpVelClaw[0] * cfpDropVelScale >> 16);
			fpVel[ 1 ] = (int)((long) game.player.fpVelClaw[1] * cfpDropVelScale >> 16);
			}

		// Launch point kept for later use and saved with the object.
		releasePos[ 0 ] = fpPos[ 0 ];
		releasePos[ 1 ] = fpPos[ 1 ];
		}


	protected void aiUpdateStateDropped() {
		// Landing within the snap range ends the drop; processCollDamage can also end it on floor
		// contact.
		if( fpHeightAboveGround < cfpGroundHeightSnapRange ) {
			falling = false;
			setAIState( eAIStateWander );
			setAnimState( eAnimStateFallLand );
			}
		}
	
	
	protected void aiGotoStateEvade() {
		setMoveType( eMoveRun, currentMoveDirRight );
		// Velocity jumps straight to run speed instead of accelerating, so the escape starts at
		// once.
		fpVel[ 0 ] = fpCurrentMoveSpeed;
		
		setAnimState( eAnimStateRun );
		
		fpEvadeTimer = 0;
		// Each evade lasts a fresh random 4 to 7 seconds unless checkEvade re-enters it.
		fpMaxEvadeTime = GameLogic.randRange( cfpEvadeTimeMin, cfpEvadeTimeMax );
		}

	
	/**
	 * Same ladder as wander, but with no wander bounds. Danger or a blocker on the side being
	 * moved towards simply reverses the run.
	 */
	protected void aiUpdateStateEvade() {
		checkForObstaclesAndHazards();
		
		if( (( blockedLeft || dangerLeft ) && ( blockedRight || dangerRight )) ) {
			if( fpBlockedMarginLeft > fpBlockAvoidRange || fpBlockedMarginRight > fpBlockAvoidRange ) {
				// Only bother to flip direction if coming from the direction we're turning to
				if( (currentMoveDirRight && fpBlockedMarginRight <= fpBlockAvoidRange) ||
					(!currentMoveDirRight && fpBlockedMarginLeft <= fpBlockAvoidRange) ) {
					setMoveType( eMoveRun, !currentMoveDirRight );
					}
				}
			else { setMoveType( eMoveIdle, currentMoveDirRight ); }
			}
		else if( standingOnObject ) {
			setMoveType( eMoveIdle, facingRight );
			}
		else if( ( ( ( dangerLeft || blockedLeft) && !currentMoveDirRight ) ||
				   ( ( dangerRight || blockedRight) && currentMoveDirRight ) ) ) {
			setMoveType( eMoveRun, !currentMoveDirRight );
			}
		// Move type get reset on block, set it back
		else if( currentMoveType == eMoveIdle ) { setMoveType( eMoveRun, currentMoveDirRight ); }
		
		updateBasicMovement();
		
		// Stop evading when evade time is up
		fpEvadeTimer += GameApp.fp_deltatime;
		// On timeout it returns to wander, but checkEvade puts it straight back into evade if the
		// claw is still visible.
		if( fpEvadeTimer > fpMaxEvadeTime ) {
			setAIState( eAIStateWander );
			checkEvade();
			}
		}

	
	//---------------------------------------------------------------------------
	
	public boolean canSeePoint( int[] point, int fpViewW, int fpViewH, int fpBackViewW, int fpBackViewH ) {
		// Check if test point is within facing direction
		int headX = fpPos[ 0 ];
		// The head is taken as the centre x and the top of the rough collision box, with y growing
		// downward. The front box spans fpViewW ahead and the back box fpBackViewW behind, each
		// vertically centred on the head, with inclusive edges. Facing right at x=50 with width
		// 20, the front covers 50 to 70 and the back 30 to 50.
		int headY = collBody.primRough.pmin[ 1 ];
		
		int minX, minY, maxX, maxY;
		if( facingRight ) { minX = headX; }
		else			  { minX = headX - fpViewW; }
		minY = headY - ( fpViewH >> 1 );
		maxX = minX + fpViewW;
		maxY = minY + fpViewH;
		
		int px = point[ 0 ];
		int py = point[ 1 ];			
		boolean inView;
		
		if( px >= minX && px <= maxX &&
			py >= minY && py <= maxY ) {
			inView = true;
			}
		else {
			// Check if it's in behind-view area.
			if( facingRight ) { minX = headX - fpBackViewW; }
			else			  { minX	= headX; }
			minY = headY - ( fpBackViewH >> 1 );
			maxX = minX + fpBackViewW;
			maxY = minY + fpBackViewH;
			
			if( px >= minX && px <= maxX &&
				py >= minY && py <= maxY ) {
				inView = true;
				}
			else { inView = false; }
			}
		
		return inView;
		}
	
	
	protected void checkEvade() {
		// The claw position, not the player body, is what the animal reacts to.
		int[] testPoint = game.player.fpPosClaw;
			
		if( canSeePoint( testPoint, cfpEvadeViewSizeX, cfpEvadeViewSizeY,
						 cfpEvadeViewSizeX, cfpEvadeViewSizeY ) ) {
			// If player is in the direction we're moving, flip direction
			boolean isPlayerOnLeft = ( testPoint[ 0 ] < fpPos[ 0 ] );
			boolean movingLeft	   = ( fpCurrentMoveSpeed < 0 );
			
			// A speed of zero counts as moving right, so an idle animal with the claw on its right
			// flips direction; flipping idle only changes the direction flag.
			if( isPlayerOnLeft == movingLeft ) { flipMoveDir(); }
			setAIState( eAIStateEvade );
			}
		}
	
	
	// Scans nearby objects and the floor slope for obstacles and hazards to avoid
	protected void checkForObstaclesAndHazards() {
		// On throttled devices the scan runs one frame in four, and on skipped frames the previous
		// blocked and danger flags stay as they were. The slope check below runs every frame and
		// can only add blocks.
		if( !Application.crapDevice || (fpRandomizer & 3) == (game.gameFrames & 3) ) {
			// Scan for objects within a fixed area around us
			int fpScanRangeX = 8* 65536;
			int fpScanRangeY = 4* 65536;
			tempPos[ 0 ] = fpPos[ 0 ] - fpScanRangeX;
			tempPos[ 1 ] = fpPos[ 1 ] - fpScanRangeY;
			tempPos2[ 0 ] = fpPos[ 0 ] + fpScanRangeX;
			tempPos2[ 1 ] = fpPos[ 1 ] + fpScanRangeY;
			clearObstaclesAndHazardsAI();
				
			// Starting at the scan range means "nothing found" leaves a margin of 8.
			fpBlockedMarginLeft		= fpScanRangeX;
			fpBlockedMarginRight	= fpScanRangeX;
				
			int ourLeft = collBody.primRough.pmin[ 0 ];
			int ourRight = collBody.primRough.pmax[ 0 ];
				
			int typeFlags = 30;
				
			int numFound = world.gatherObjectsInAABB( foundObjList, tempPos, tempPos2, typeFlags );

			for( int i = 0; i < numFound; i++ ) {
				GameObj obj = foundObjList[ i ];
				// The query can return this animal, so it is skipped.
				if( obj != this ) {
					boolean blocked = true;
					boolean danger = false;
				
					// Certain object classes count as hazards
					switch( obj.objClass ) {
						case eObjPlayer:
						case eObjInteractive:
						case eObjMovingCar:
						case eObjTank:
							danger = true;
							break;
						}
						
					// Avoid other animals
					if( obj.objType == eTypeNPC ) {
						blocked = false;
						// Another NPC counts as in front if it is on the side being faced, both
						// horizontal velocities have the same sign (zero counts with positive) and
						// it is within 1 unit horizontally.
						if( ( fpPos[ 0 ] < obj.fpPos[ 0 ] == facingRight ) &&
							(fpVel[0] < 0) == (obj.fpVel[0] < 0) &&	// Must both be the same way im going
							(fpPos[0] - obj.fpPos[0] < 0 ? -( fpPos[ 0 ] - obj.fpPos[ 0 ] ) : ( fpPos[ 0 ] - obj.fpPos[ 0 ] ))
								< cfpAnimalAvoidRange ) { anotherAnimalInFront = true; }
						}
					
					// Hazards only count if heavy, fast and heading towards us
					if( danger ) {
						// Objects lighter than 0.5 are never danger, and isSpeedInRange(8.0)
						// returning true also clears danger.
						if( obj.fpMass < 32768 ) { danger = false; }
						else if( obj.isSpeedInRange( 8 * 65536 ) ) { danger = false; }
						else {
							// tempPos and tempPos2 are reused as scratch here, after the query has
							// already used them as box corners.
							tempPos[ 0 ] = fpPos[ 0 ] - obj.fpPos[ 0 ];
							tempPos[ 1 ] = fpPos[ 1 ] - obj.fpPos[ 1 ];
							VecMath.norm2d( tempPos, tempPos );
							VecMath.norm2d( tempPos2, obj.fpVel );
							
							// Check heading is in our direction
							int dot = (int)((long)tempPos[ 0 ] * tempPos2[ 0 ] >> 16) + 
								      (int)((long)tempPos[ 1 ] * tempPos2[ 1 ] >> 16);
							// Both vectors are normalised, so 49152 (0.75) keeps hazards whose
							// heading is within about 41 degrees of the direction towards this
							// animal.
							if( dot < 49152 ) { danger = false; }
							}
						}
				
					// Check left and right of this object
					int objLeft  = obj.collBody.primRough.pmin[ 0 ];
					int objRight = obj.collBody.primRough.pmax[ 0 ];
					int x;
				
					boolean onRight;
					// Side is chosen by comparing right edges, so an overlapping object whose
					// right edge lies past ours counts as on the right.
					if( objRight > ourRight ) { onRight = true; }
					else { onRight = false; }
				
					// Record the blocked side and the remaining free margin
					if( blocked ) {
						if( onRight ) {
							blockedRight = true;
							// A negative gap means overlap and is clamped to 0. Only the smallest
							// gap is kept: with ourRight=10 and objects starting at 13 and 11, the
							// margin ends at 1.
							x = objLeft - ourRight;
							fpBlockedMarginRight = fpBlockedMarginRight < x ? fpBlockedMarginRight : x;
							fpBlockedMarginRight = fpBlockedMarginRight > 0 ? fpBlockedMarginRight : 0;
							}
						else {
							blockedLeft = true;
							x = ourLeft - objRight;
							fpBlockedMarginLeft = fpBlockedMarginLeft < x ? fpBlockedMarginLeft : x;
							fpBlockedMarginLeft = fpBlockedMarginLeft > 0 ? fpBlockedMarginLeft : 0;
							}
						}
					if( danger ) {
						if( onRight ) { dangerRight = true; }
						else 		  { dangerLeft = true; }
						}
					}
			}
		
		// Check for too steep a slope in the floor surface
		if( floorLayer >= 0 ) {
			// Only sides not already blocked by objects are tested, over 4 units of floor in each
			// direction. A steep slope zeroes the margin so the boxed-in logic treats it as
			// touching.
			TiledLevel tl = GameScreen.tiledLevel;
			if( !blockedLeft ) {
				int slope = tl.getFloorGradientBetweenPoints( floorLayer, fpPos[ 0 ], fpPos[ 0 ] - cfpSlopeScanRange);
				if ( slope < -cfpMaxUpSlopeGradient || slope > cfpMaxDownSlopeGradient ) {
					blockedLeft = true;
					fpBlockedMarginLeft = 0;
				}
			}
			
			if( !blockedRight ) {
				int slope = tl.getFloorGradientBetweenPoints( floorLayer, fpPos[0], fpPos[0] + cfpSlopeScanRange);
				if ( slope < -cfpMaxUpSlopeGradient || slope > cfpMaxDownSlopeGradient ) {
					blockedRight = true;
					fpBlockedMarginRight = 0;
					}
				}
			}
		}
	}
	
	
	/**
	 * Margins are not touched here; the caller resets them to the scan range itself.
	 */
	protected void clearObstaclesAndHazardsAI() {
		blockedLeft = false;
		blockedRight = false;
		
		dangerLeft = false;
		dangerRight = false;
		
		anotherAnimalInFront = false;
		}
	
	
	// Sets the type and direction of movement.
	public void setMoveType( int moveType, boolean moveDirRight ) {
		// Unknown move types store the type and direction but leave fpCurrentMoveSpeed as it was.
		// Walking left at walk speed 2 gives -2.
		currentMoveType = moveType;
		currentMoveDirRight = moveDirRight;
			
		switch( moveType ) {
			case eMoveIdle:
				fpCurrentMoveSpeed = 0;
				break;
			case eMoveWalk:
				fpCurrentMoveSpeed = ( moveDirRight ? fpWalkSpeed : -fpWalkSpeed );
				break;
			case eMoveRun:
				fpCurrentMoveSpeed = ( moveDirRight ? fpRunSpeed : -fpRunSpeed );
				break;
			}
		}
	
	
	public void flipMoveDir() { setMoveType( currentMoveType, !currentMoveDirRight ); }

	
	// Updates the height above ground, the floor layer and whether standing on an object.
	protected void updateGroundHeight() {
		// floorLayer and standingOnObject come from world.ghReq immediately after the height
		// query; floorLayer stays -1 when no floor layer was hit.
		fpHeightAboveGround = getHeightAboveGround( true, false, true );
		floorLayer = world.ghReq.hitFloorLayer;
		
		standingOnObject = ( world.ghReq.hitObj != null );
		}
	
	
	// Handles falling/landing, ground snapping, slope alignment, move speed and anim states.
	protected void updateBasicMovement() {
		int h = fpHeightAboveGround;			

			// Update falling/landing
			if( falling ) {
				fpRot = 0;
				if( animState == eAnimStateFling ) {
					// A fling lands only after at least 0.5 s in the fling animation and within
					// snap range; forces and velocity are then cleared so the impact does not
					// carry on.
					if( fpAnimStateTime > 32768 && (h < cfpGroundHeightSnapRange) ) {
						falling = false;
						setAnimState( eAnimStateFallLand );
						resetAllForce();
						fpVel[ 0 ] = fpVel[ 1 ] = 0;
						}
					}
				else {
					if( h < cfpGroundHeightSnapRange ) {
						falling = false;
						setAnimState( eAnimStateFallLand );
						}
					else if( h > cfpGroundHeightFallRange ) {
						// Falls of more than 0.5 switch to the dropped animation if it is not
						// already playing.
						if( animState != eAnimStateDropped ) {setAnimState( eAnimStateDropped );}
						}
					}
				}
			else {
				// A 1.0 drop starts falling silently; a 3.0 drop also plays the dropped animation.
				if( h > cfpGroundHeightFallRange ) {
					falling = true;
					fpRot = 0;
					
					// Only play the falling anim for larger drops
					if( h > cfpGroundHeightFallAnimRange ) { setAnimState( eAnimStateDropped ); }
					}
				}
				
			// Directly snap to ground level without moving
			if( !falling ) {
				// Small gaps are closed by moving straight down. If the animal is moving upward it
				// is not snapped; its vertical speed is zeroed instead.
				if( h > cfpGroundHeightSnapRange ) {
					if( fpVel[ 1 ] >= 0 ) {
						fpPos[1] += h;
						refreshCollision();
						}
					else { fpVel[ 1 ] = 0; }
					}
				
				blendRotToFloorNormal( 64 * 65536, 32 * 65536 );
				resetAllForce();		// Move code uses these as outputs, zero before doing anything else
				blendToDesiredMoveSpeed();
				// Facing follows horizontal velocity; at zero the last facing is kept.
				if( fpVel[ 0 ] != 0 ) { facingRight = fpVel[ 0 ] > 0; }
				// Marks floor contact while grounded, so a hit from above can still count as a
				// vertical squash in processCollDamage.
				collFloor = true;
					
				// Set walk/run/evade state
				if( ( animState == eAnimStateIdle ) ||
					( animState == eAnimStatePanicIdle ) ||
					( animState == eAnimStateWalk ) ||
					( animState == eAnimStateRun ) ||
					( animState == eAnimStateFallLand && checkAnimFinished() ) ) {
					// Only locomotion states or a finished landing are switched, so fling, dropped
					// and grabbed animations are never overridden here.
					int desiredAnimState = eAnimStateNone;
					switch( currentMoveType ) {
						case eMoveIdle:
							desiredAnimState = eAnimStateIdle;
							break;
						case eMoveWalk:
							desiredAnimState = eAnimStateWalk;
							break;
						case eMoveRun:
							desiredAnimState = eAnimStateRun;
							break;
						}
					if( animState != desiredAnimState ) { setAnimState( desiredAnimState ); }
					}
				}
		}

	
	// Use a maximum acceleration defined in metres per second per second, and move to
	// the maximum speed using that acceleration until it's reached.
	protected void blendToDesiredMoveSpeed() {
		int desiredSpeed = fpCurrentMoveSpeed;
		
		if( anotherAnimalInFront ) { desiredSpeed >>= 1; }
		
		// The acceleration is 4 units/s², so the per-frame step is 4 times the frame time. At 1/30
		// s (2184 raw) the step is 8736, about 0.13 units/s.
		int step = (int)( (4 * 65536L * GameApp.fp_deltatime) >> 16 );
		
		fpVel[ 0 ] = GameLogic.moveValue( fpVel[ 0 ], desiredSpeed, step );
		// Ground movement is horizontal only; vertical placement comes from snapping in
		// updateBasicMovement.
		fpVel[ 1 ] = 0;
		}
	
	
	protected void updateMovement() {
		int dt = GameApp.fp_deltatime;
		
		// While held, physics is skipped and only the collision bounds follow the position set
		// elsewhere.
		if( aiState == eAIStateGrabbed ) {
			// Fix pos if attached to player
			refreshCollision();
			return;
			}
		
		// Apply gravity
		if( falling )
			{
			// At 1/30 s per frame this adds 1.0 unit/s of downward speed each frame.
			fpVel[1] += (int)((long)cfpGravity * dt >> 16);
			
			// Apply drag
			applyDrag();
			}

		super.updateMovement();
		}

	//---------------------------------------------------------------------------
	
	public boolean canBeGrabbed() {
		// Grabbing is refused while already grabbed, dead or in any state not listed.
		return( ( aiState == eAIStateIdle ) ||
			( aiState == eAIStateWander ) ||
			( aiState == eAIStateDropped ) ||
			( aiState == eAIStateEvade ) ||
			( aiState == eAIStateAttack ) );
		}
	
	
	/**
	 * A squash needs contacts from both opposite sides: floor plus above, or left plus right, or a
	 * deep collision. Collisions with a heavy fast object and fast floor impacts kill on their
	 * own. Gore, sound and deletion happen only for horizontal squashes, crushes or on-screen
	 * deaths. Other kills go through forceCull after the points are awarded.
	 */
	public void processCollDamage() {
		super.processCollDamage();

		if( !deleted ) {
			boolean vertSquash		 = ( collFloor && collAbove );
			boolean horizSquash		 = ( collFlingLeft && collFlingRight ) | gotDeepCollision;
			
			if( ( vertSquash | horizSquash ) || collCrush || collFastFloor ) {
				MissionManager.get().onAction( 0, this, fpPos[ 0 ], fpPos[ 1 ] );
				game.updateComboChain( pointsForKilling );
				game.player.awardPointsAndSpawnEnergyBall( pointsForKilling, 0, fpPos, true, true, true );
				checkSpawnRandomHealth();
				
				if( horizSquash || collCrush || onScreen ) {
					int size = 1 * 65536;
					// Horizontal squashes splat at size 1.0 and others at 0.5; a cow not squashed
					// vertically gets double size.
					if( horizSquash ) { size = 1 * 65536; }
					else			  { size = 1 * 65536 / 2; }
					
					if( objClass == eObjCow && !vertSquash ) { size <<= 1; }
					
					GameScreen.effects.create( ( vertSquash ? Effects.ePresetBloodSquash : Effects.ePresetBloodSplatter ),
										 1, fpPos, size );
				
					GameSoundManager.sfxPlayObject( this, 6 );
					requestDelete();
					}
				else { forceCull(); }
				}
			else {
				// A survivable side hit makes the animal fall in the fling animation, which
				// updateBasicMovement ends only after 0.5 s and near the ground.
				if( collFlingLeft || collFlingRight ) {
					falling = true;
					setAnimState( eAnimStateFling );
					}
				else if( collFloor ) {
					if( aiState == eAIStateDropped ) {
						setAIState( eAIStateWander );
						setAnimState( eAnimStateFallLand );
						falling = false;
						}
					}
				}
			
			// All contact flags are cleared after each pass, so they only ever describe contacts
			// since the previous call.
			collFloor = false;
			collFastFloor = false;
			collAbove = false;
			
			collFlingLeft = false;
			collFlingRight = false;
			collCrush = false;
			}
		}
	
	
	public void inflictCollDamage( int damage ) {
		// Damage is ignored while being abducted or already dead. Any impact above 32 kills
		// outright, with no partial damage.
		if( !isBeingAbducted() && aiState != eAIStateDead ) {
			if( damage > cfpMinKillImpact ) {
				int size = (objClass == eObjCow) ? 131072 : 65536;
				GameScreen.effects.create( Effects.ePresetBloodSplatter, 1, fpPos, size );

				GameSoundManager.sfxPlayObject( this, 6 );
				MissionManager.get().onAction( 0, this, fpPos[ 0 ], fpPos[ 1 ] );
				game.updateComboChain( pointsForKilling );
				game.player.awardPointsAndSpawnEnergyBall( pointsForKilling, 0, fpPos, true, true, true );
				checkSpawnRandomHealth();
				requestDelete();
				}
			}
		}
	
	
	public void inflictPointDamage( int damage, boolean bulletHit, boolean heliBladeHit,
									boolean explosionHit, int[] fpHitPos ) {
		// Can't damage a corpse
		if( aiState != eAIStateDead ) {
			// Any point hit kills regardless of damage, aborting an abduction in progress first so
			// the player is not left holding a deleted object.
			if( isBeingAbducted() ) { game.player.abductAbort(); }
			
			int size = (objClass == eObjCow ? 131072 : 65536);
			GameScreen.effects.create( Effects.ePresetBloodSplatter, 1, fpPos, size );
			
			GameSoundManager.sfxPlayObject( this, 6 );
			MissionManager.get().onAction( 0, this, fpPos[ 0 ], fpPos[ 1 ] );
			game.updateComboChain( pointsForKilling );
			game.player.awardPointsAndSpawnEnergyBall( pointsForKilling, 0, fpPos, true, true, true );
			checkSpawnRandomHealth();
			
			// A blade hit on an animal that is grabbed or freshly dropped also grants the
			// eWillItBlend mission.
			if( heliBladeHit ) if( aiState == eAIStateDropped || aiState == eAIStateGrabbed )
				MissionManager.get().grantMission( MissionManager.eWillItBlend );
			
			requestDelete();
			}
		}

	
	// Records floor, squash and fling contacts
	public void notifyCollision( GameObj hitObj, CollContactPair pair ) {
		boolean flip;
		// The pair's normal is reversed when this animal is the second object, so tempPos is
		// always the normal as seen from this animal.
		if(pair.objs[1] == this) flip = true;
		else flip = false;
		
		// Contact normal as seen from this object
		if( flip ) {
			tempPos[0] = -pair.fpNormal[0];
			tempPos[1] = -pair.fpNormal[1];
			}
		else {
			tempPos[0] = pair.fpNormal[0];
			tempPos[1] = pair.fpNormal[1];
			}

		// Floor and object branches are exclusive: a contact counted as floor never sets the above
		// or fling flags.
		if(tempPos[1] < cfpApproxNormalUp)
			{
			// Floor
			collFloor = true;

			// Fast-floor death applies only when the player is not holding the animal and
			// isSpeedInRange(cfpFastFloorSquashSpeed) is false.
			if( game.player.grabbedObj != this && !isSpeedInRange( cfpFastFloorSquashSpeed ) ) {
				collFastFloor = true;
				}
			}
		else if(hitObj != null)
			{
			if( isAbductionTarget && hitObj == game.player && game.player.grabbedObj == this )
				// Ignore player collisions if being abducted
				return;
				
			// If down is above a certain threshold, it was probably a vertically flat hit
			// (ie. above or below) so register diagonal hits as all hits
			if( hitObj.objType == eTypeInteractive && hitObj.fpMass > cfpMinSquashMass ) {
				if( tempPos[1] > cfpApproxNormalDown ) { collAbove = true; }
				}
			else if( hitObj.objType == eTypePlayer &&
					tempPos[ 1 ] > cfpStrictNormalDown && pair.fpContactDepth > cfpMinPlayerSquashDepth )
				{ collAbove = true; }
			
			// If something slammed into us, process fling action
			if( hitObj.objType == eTypeInteractive || hitObj.objType == eTypePlayer ) {
				// If we hit something hardly exactly vertically, it was probably horizontal
				if( tempPos[ 0 ] < cfpApproxNormalLeft && hitObj.fpVel[ 0 ] < -8 * 65536 ) {
					collFlingLeft	= true;
					if( hitObj.fpMass > cfpEasyCrushMass ) collCrush = true;
					}
				else if( tempPos[ 0 ] > cfpApproxNormalRight && hitObj.fpVel[ 0 ] > 8 * 65536 ) {
					collFlingRight	= true;
					if( hitObj.fpMass > cfpEasyCrushMass ) collCrush = true;
					}
				}
			}
		}
	
	//---------------------------------------------------------------------------
	
	public void updateAbductionGlow() {
		if( isAbductionTarget ) {
			// The phase advances by twice the frame time and wraps at 1.0 (65536), so one cycle
			// takes half a second. It is shifted left by 8 before the sine lookup.
			fpAbductionGlowPhase += (int)( (long)GameApp.fp_deltatime * cfpAbductionGlowWibbleRate >> 16);
			fpAbductionGlowPhase &= 0xFFFF;
			
			fpAbductionGlowFactor = FixedPoint.sinLut(fpAbductionGlowPhase << 8);
			}
		}
	
	
	public void paint(Graphics g)
		{
		// The normal sprite is drawn first. Abduction targets then get two additive tinted layers
		// and a normal redraw on top.
		super.paint(g);
		
		if( isAbductionTarget ) {
			TiledLevel.worldToScreenPos(tempPos, fpPos);
			
			// Draw a pulsing additive glow layer.
			animSprite.fpScale	= (int)( (long)animSprite.fpScale * ( (fpAbductionGlowFactor >> 3) + 65536 ) >> 16);
			animSprite.tintColor = 0xFF000000 | abductionGlowColor;
			animSprite.blendMode = 1;
			
			animSprite.paint( g, tempPos[0], tempPos[1]);
			
			animSprite.fpScale	= (int)( (long)animSprite.fpScale * (int)(1.125 * 65536.0) >> 16);
			animSprite.paint( g, tempPos[0], tempPos[1]);
			
			// Restores the normal scale, tint and blend mode, with alpha from fpFadeAlpha: 32768
			// gives 127, and 1.0 or more gives 255.
			animSprite.fpScale = (int)( (long)fpScale * TiledLevel.fpCameraZoomScale >> 16);
			animSprite.tintColor = tintColor | ( ( ( fpFadeAlpha >= 65536 ) ? 255 : ( ( fpFadeAlpha * 255 ) >> 16 ) ) << 24);
			animSprite.blendMode = 0;
			animSprite.paint( g, tempPos[0], tempPos[1]);
			
			// Check cursor visibility
			if( shouldDrawAbductionCursor() )
				paintAbductionCursor( g );
			}
		}
	
	
	void paintAbductionCursor( Graphics g ) {				
		AnimSprite.resetTintColor( g );
			
		tempPos[0] = fpPos[0];
		// The arrow bottom sits one bob range above the box top at factor 0 and two ranges above
		// at factor 1.0. Its image height is subtracted so it hangs upward from that point.
		tempPos[1] = collBody.primRough.pmin[1] - cfpAbductArrowBobbingRange;
		tempPos[1] -= (int)((long) cfpAbductArrowBobbingRange * fpAbductionGlowFactor >> 16);
		
		TiledLevel.worldToScreenPos( tempPos, tempPos);
		
		ImageSequence gfx = GameScreen.gfxAbductionArrow;
		
		final int blendMode = BlendMode.BLEND_ADDITIVE;
		g.setBlendMode(blendMode);
		
		gfx.drawImageScaled(	g, 0, tempPos[0],
								tempPos[1] - gfx.getRectHeight( 0 ),
								TiledLevel.fpCameraZoomScale, 0);
		
		// Records the blend mode left on g so AnimSprite code knows the current graphics state.
		AnimSprite.lastBlendMode = blendMode;
		}
	
	
	public void notifyAbductKill() {
		if( !isAbductionTarget ) {
			// The sound plays only for animals that were not abduction targets.
			GameSoundManager.sfxPlayObject( this, 6 );
			}
		
		int points = pointsForAbducting;
		int health = fpHealthForAbducting;
		// The abduction rewards computed by setAbductionTarget are paid here, and the object is
		// deleted.
		MissionManager.get().onAction( 1, this, fpPos[ 0 ], fpPos[ 1 ] );
		game.player.awardPointsAndSpawnEnergyBall( points, health, fpPos, true, true, true );
		game.player.awardHealth( health, true );
				
		requestDelete();
		}
	
	
	public boolean shouldDrawAbductionCursor() {
		// The arrow is hidden while carried or dead, and getSpriteExtents uses the same test.
		return( isAbductionTarget && aiState != eAIStateGrabbed && aiState != eAIStateDead );
		}
	
	// Appends all visible sprite rendering extents in world space to the specified rectangle
	public void getSpriteExtents(int[] out) {
		super.getSpriteExtents(out);
			
		if( shouldDrawAbductionCursor() ) {
			ImageSequence gfx	= GameScreen.gfxAbductionArrow;
			tempPos[0] = fpPos[0];
			// Uses the highest bob position, two ranges above the box top, plus 4 more units, so
			// every frame of the arrow's bob stays inside the extents.
			tempPos[1] = collBody.primRough.pmin[1] - 2*cfpAbductArrowBobbingRange - (4 * 65536);
				
			addSpriteExtents(out, gfx, 0, tempPos, 0, fpScale);
			}
		}
	
	public void setAbductionTarget( int _abductType ) { super.setAbductionTarget( _abductType );
		// Abduction pays double the kill points, and the kill health moves over: 25 kill points
		// become 50 for abducting, and kill health becomes 0.
		pointsForAbducting = ( pointsForKilling << 1 );
		fpHealthForAbducting = fpHealthForKilling;
		fpHealthForKilling = 0;
		}
	
	public void checkSpawnRandomHealth() {
		// Rolls only when no health pickup is active. With healthPerc 1, only a roll of 0 spawns
		// one.
		if(  ObjPowerUp.numHealthActive == 0 && GameLogic.randRange(0, 99) < healthPerc ) {
			ObjPowerUp.spawn( fpPos, ObjPowerUp.eTypeHealth, 1966080 );
			}
	}
	
	// Converts this object to an abduction target 
	public void enableTempAbductable() { pointsForKilling = cPointsAbductDefault;
										 // Kill rewards are set before setAbductionTarget derives
										 // abduction rewards from them: 125 points becomes 250,
										 // and the 28.0 health moves to abducting.
										 fpHealthForKilling = cfpHealthAbductDefault;
										 grabPriority = eGrabPriorityAbductAnimal;
										 setAbductionTarget( eAbductTypeGreen ); }
	
	/**
	 * Only kill rewards and grab priority are restored; pointsForAbducting and
	 * fpHealthForAbducting keep their current values.
	 */
	public void disableTempAbductable() { pointsForKilling = cPointsDefault;
										   fpHealthForKilling = cfpHealthDefault;
										   grabPriority = eGrabPriorityAnimal; }
	
	public void saveState(DataOutputStream outputStream) throws IOException {
		// Booleans are written as 1 or 0 ints. The order must match loadState field for field.
		// Contact flags, healthPerc and cause-of-death handling beyond its value are not part of
		// it.
		super.saveState(outputStream);
		
		outputStream.writeInt( fpAIWanderXMin );
		outputStream.writeInt( fpAIWanderXMax );
		outputStream.writeInt( wanderDirRight ? 1 : 0 );
		
		outputStream.writeInt( fpCurrentMoveSpeed );
		outputStream.writeInt( currentMoveType );
		outputStream.writeInt( currentMoveDirRight ? 1 : 0 );
		
		outputStream.writeInt( fpWalkSpeed );
		outputStream.writeInt( fpRunSpeed );
		outputStream.writeInt( falling ? 1 : 0 );
		
		// Evade
		outputStream.writeInt( fpEvadeTimer );
		outputStream.writeInt( fpMaxEvadeTime );
		
		outputStream.writeInt( fpHeightAboveGround );
		outputStream.writeInt( floorLayer );
		
		// Points for killing
		outputStream.writeInt( pointsForKilling );
		outputStream.writeInt( pointsForAbducting );
		
		outputStream.writeInt( fpHealthForKilling );
		outputStream.writeInt( fpHealthForAbducting );
		
		outputStream.writeInt( causeOfDeath );
		outputStream.writeInt( fpRandomizer );
		
		outputStream.writeInt( blockedLeft ? 1 : 0 );
		outputStream.writeInt( blockedRight ? 1 : 0 );
	
		outputStream.writeInt( dangerLeft ? 1 : 0 );
		outputStream.writeInt( dangerRight ? 1 : 0 );

		outputStream.writeInt( anotherAnimalInFront ? 1 : 0 );
			
		outputStream.writeInt( fpBlockedMarginLeft );
		outputStream.writeInt( fpBlockedMarginRight );
		outputStream.writeInt( fpBlockAvoidRange );
		
		outputStream.writeInt( standingOnObject ? 1 : 0 );
		// The final int records whether a collision body exists, so loading knows to rebuild it.
		GameApp.outputStreamWriteIntArray( outputStream, releasePos );
			
		// Save whether collision data is present
		outputStream.writeInt( collBody != null ? 1 : 0);
		}
		
	public void loadState(DataInputStream inputStream) throws IOException {
		// Reads the same sequence saveState writes; any added field must go in the same place in
		// both.
		super.loadState(inputStream);
			
		fpAIWanderXMin = inputStream.readInt();
		fpAIWanderXMax = inputStream.readInt();
		wanderDirRight = ( inputStream.readInt() != 0 );
			
		fpCurrentMoveSpeed = inputStream.readInt();
		currentMoveType = inputStream.readInt();
		currentMoveDirRight = ( inputStream.readInt() != 0 );
			
		fpWalkSpeed = inputStream.readInt();
		fpRunSpeed = inputStream.readInt();
		falling	= ( inputStream.readInt() != 0 );
			
		fpEvadeTimer = inputStream.readInt();
		fpMaxEvadeTime = inputStream.readInt();
			
		fpHeightAboveGround = inputStream.readInt();
		floorLayer = inputStream.readInt();
			
		// Points for killing
		pointsForKilling = inputStream.readInt();
		pointsForAbducting = inputStream.readInt();
		
		fpHealthForKilling = inputStream.readInt();
		fpHealthForAbducting = inputStream.readInt();
		
		causeOfDeath = inputStream.readInt();
		fpRandomizer = inputStream.readInt();
		
		blockedLeft = ( inputStream.readInt() != 0 );
		blockedRight = ( inputStream.readInt() != 0 );
	
		dangerLeft = ( inputStream.readInt() != 0 );
		dangerRight = ( inputStream.readInt() != 0 );
			
		anotherAnimalInFront = ( inputStream.readInt() != 0 );
			
		fpBlockedMarginLeft = inputStream.readInt();
		fpBlockedMarginRight = inputStream.readInt();
		fpBlockAvoidRange = inputStream.readInt();
			
		standingOnObject = ( inputStream.readInt() != 0 );
		// When the saved flag is set, the collision body created in the constructor is
		// re-initialised from getCollData, since body state is not part of the stream.
		GameApp.inputStreamReadIntArray( inputStream, releasePos );
			
		// Re-init collision data if it was present
		if( inputStream.readInt() != 0 ) { collBody.initInstance(getCollData(), this); }
		}
	}

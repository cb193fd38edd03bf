/*
 * Drives a base helicopter enemy in 16.16 fixed point, where 65536 is 1.0. initHelicopterCommon
 * places it and starts an AI state machine: wander around the spawn point, attack near the player,
 * then a dead state that makes it fall and spin until explode() removes it. Each AI update picks a
 * target point in fpAIDesiredPos and lets updateBasicMovement steer, tilt and turn toward it.
 * Every frame, process() also ray-tests the rotor segment fpBladeLeft to fpBladeRight against
 * nearby objects and the player's claw, and leaves a smoke trail that grows with damage.
 * Subclasses fill in the empty hooks for shooting, attack triggers, blade placement and extra
 * debris; tempPos and tempPos2 serve as shared scratch vectors between these steps.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class ObjHelicopter extends GameObj
{
/*-----------------------------------------------------------------------------
    Constants
-----------------------------------------------------------------------------*/
    public static final int cfpDefaultHelicopterMass = 20 * 16384;
    /**
     * Peak tilt, reached when horizontal speed equals the desired speed, in the angle units that
     * updateBasicMovement wraps with & 0xffffff.
     */
    public static final int cfpMaxTiltRot = 16 * 65536;

	/**
	 * The player must be within this distance for this helicopter to take over the camera.
	 */
	public static final int cfpCameraInfluenceRange = 70 * 65536;

	public static final int cfpInertiaBlend = 8 * 65536;

    public static final int cfpIdleAnimSpeedScale = 4 * 65536;

    public static final int cfpGroundAvoidMargin = 16 * 65536;

    /**
     * A crash smoke puff every 1/16 s while falling; the Rate constants beside these are not read
     * in this class.
     */
    public static final int cfpCrashSmokeSpawnTime = 65536 / 16;
    public static final int cfpCrashSmokeSpawnRate = 16 * 65536;
    public static final int cfpDamageSmokeSpawnTime = 65536 / 10;
    public static final int cfpDamageSmokeSpawnRate = 10 * 65536;
    /**
     * Blade damage per second, scaled by the frame time before it is applied.
     */
    public static final int cfpDamageRatePlayer = 100 * 65536;
    public static final int cfpDamageRateObj = 10000 * 65536;
    /**
     * Seconds spent in the dead state before explode() runs.
     */
    public static final int cfpDeathTime = 3 * 65536;
    public static final int cNumHitPoints = 10;

/*-----------------------------------------------------------------------------
    Members
-----------------------------------------------------------------------------*/

	// vectors
	public int[] fpAIDesiredPos = new int[2];

	// spawn position settings
	public int fpSpawnX;
	/**
	 * Attack-state X targets are clamped to this range, which initHelicopterCommon centres on
	 * fpSpawnX.
	 */
	public int fpPatrolMinX;
	public int fpPatrolMaxX;
	public int fpMaxSpeed;
	/**
	 * Horizontal gap kept from the player while attacking; it also sets how far above or below the
	 * player to fly.
	 */
	public int fpHangBackDistance;

	// wander
	public int fpWanderPhase;

	// state
	public boolean desiredDirRight;
	/**
	 * True while a turn animation plays; updateTurning clears it once facingRight matches
	 * desiredDirRight.
	 */
	public boolean turning;
	public boolean tryToFaceTarget;
	public boolean tryToShoot;
	public boolean wantToBeOnTargetRightSide;
	public boolean changingTargetSide;
	public boolean dying;
	/**
	 * Set by instant-destruction hits or crash collisions; the attack and dead states react to it
	 * on their next update.
	 */
	public boolean forceExplode;

	// blades
	public int[] fpBladeLeft = new int[2];
	/**
	 * The rotor is modelled as the segment from fpBladeLeft to fpBladeRight; the base getBladePos
	 * collapses it to the centre point.
	 */
	public int[] fpBladeRight = new int[2];

	// timers
	public int fpCrashParticleSpawnTimer;
	public int fpDamageParticleSpawnTimer;

	// state saving
	public int pointsForKilling;
	public int fpHealthForKilling;
	/**
	 * Lowest ground-sample height under the collision box; Y grows downward, so a smaller value is
	 * higher ground.
	 */
	public int fpGroundHeight;
	/**
	 * Largest Y the centre may target while keeping the box bottom cfpGroundAvoidMargin above
	 * fpGroundHeight.
	 */
	public int fpMaxYPosToAvoidGround;
	public int overlayTint;

/*-----------------------------------------------------------------------------
    Functions
-----------------------------------------------------------------------------*/
	public ObjHelicopter()
	{
		collBody = new CollBody();
	}

    public void reset()
	{
        super.reset();
		
		desiredDirRight = false;
		turning = false;
		tryToFaceTarget = false;
		tryToShoot = false;
		wantToBeOnTargetRightSide = true;
		changingTargetSide = false;
		dying = false;
		forceExplode = false;
		fpDamageParticleSpawnTimer = 0;
	}
	
	/**
	 * Call after fpPos[0] holds the spawn X. The collision body must exist and be inserted before
	 * refreshGroundHeight reads its rough bounds, and the start height is the player's height
	 * pushed up if that is too close to the ground.
	 */
	protected void initHelicopterCommon(int initAnimSet, int fpInitScale,
		int fpInitSpeed, int fpInitHangBackDistance, int fpInitPatrolRangeX,
		int initPointsForKilling, int fpInitHealthForKilling,
		int initOverlayTint)
	{
		fpScale = fpInitScale;
		fpPos[1] = game.player.fpPos[1];
		fpSpawnX = fpPos[0];
		fpPatrolMinX = fpSpawnX - fpInitPatrolRangeX;
		fpPatrolMaxX = fpSpawnX + fpInitPatrolRangeX;
		fpMaxSpeed = fpInitSpeed;
		fpHangBackDistance = fpInitHangBackDistance;
		objType = eTypeHelicopter;
		animSet = initAnimSet;
        fpMass = cfpDefaultHelicopterMass;
		material = eMaterialMetal;
		collideType = eCollideTypeDynamic;
		numHitsToDestroy = cNumHitPoints;
		numHitsToChangeState = cNumHitPoints;
		pointsForKilling = initPointsForKilling;
		fpHealthForKilling = fpInitHealthForKilling;
		collBody.initInstance(getCollData(), this);
        canRest = false;
		setAnimState(eAnimStateIdle);
		initExtents(false);
		world.insertObjToCollWorld(this);
		refreshGroundHeight(true);
		// Example: fpPos[1] 100, box bottom 110, ground 150 gives a limit of 100 + (150 - 110 -
		// 16) = 124, so a start at 130 is moved up to 124.
		if(fpPos[1] > fpMaxYPosToAvoidGround)
		{
			fpPos[1] = fpMaxYPosToAvoidGround;
			refreshCollision();
		}
		overlayTint = initOverlayTint;
		// start out wandering
		setAIState(eAIStateWander);
	}

    protected void updateAnimation()
	{
		if(!hidden)
		{
			int dt = GameApp.fp_deltatime;
			
			// Idle hovering plays its animation four times as fast: with dt 2184 (about 1/30 s),
			// the scaled dt is 8736.
			if(animState == eAnimStateIdle && !turning)
			{
				dt = (int) ( (long) dt * cfpIdleAnimSpeedScale >> 16 );
			}
			
			animSprite.animate(dt);
		}
	}

	/**
	 * Steers toward fpAIDesiredPos. The speed drops with damage and near the target, and the
	 * velocity then eases toward that goal. Facing follows the player or the direction of travel,
	 * and the body tilts in proportion to horizontal speed.
	 */
	protected void updateBasicMovement()
	{
		int dt = GameApp.fp_deltatime;
		int fpDesiredSpeed = fpMaxSpeed;
		int fpInertiaBlend = cfpInertiaBlend;
		// Damage only halves speed at most: (2.0 - fraction) / 2 gives 1.0 undamaged, 0.75 at 5 of
		// 10 hits and 0.5 at 10 of 10.
		int damageFraction = (2 * 65536) - getDamageFraction();
		
		damageFraction >>= 1;
		
		fpDesiredSpeed = (int) ( (long) fpDesiredSpeed * damageFraction >> 16 );

		// slow down as it approaches its destination, to create better motion
        int fpSlowDownDist = 8 * 65536;
		tempPos[0] = fpAIDesiredPos[0] - fpPos[0];
		tempPos[1] = fpAIDesiredPos[1] - fpPos[1];
		// dist is the returned length, and tempPos is then used as the heading that the speed
		// scales.
		int dist = VecMath.norm2d(tempPos, tempPos);
		
		// Inside 8 units, speed scales linearly with distance; at dist 4.0, scale is 0.5 and the
		// desired speed halves.
		if(dist < fpSlowDownDist)
		{
			int scale = (int) ( ( (long) dist << 16 ) / fpSlowDownDist );
			fpDesiredSpeed = (int) ( (long) fpDesiredSpeed * scale >> 16 );
		}

		// calculate appropriate heading for this speed
		int fpDesiredVelX = (int) ( (long) tempPos[0] * fpDesiredSpeed >> 16 );
		int fpDesiredVelY = (int) ( (long) tempPos[1] * fpDesiredSpeed >> 16 );

		// modify between our current speed and our desired speed
		int fpAccel = (int) ( (long) fpDesiredSpeed * fpInertiaBlend >> 16 );
		int fpVelAdd = (int) ( (long) fpAccel * dt >> 16 );
		fpVel[0] = game.moveValueWithDamping(fpVel[0], fpDesiredVelX, fpVelAdd, fpInertiaBlend, 65536 >> 3);
		fpVel[1] = game.moveValueWithDamping(fpVel[1], fpDesiredVelY, fpVelAdd, fpInertiaBlend, 65536 >> 3);
		
		if(tryToFaceTarget)
			desiredDirRight = (fpPos[0] < game.player.fpPos[0]);
		else
			desiredDirRight = (fpDesiredVelX >= 0);
		updateTurning();
		
		int fpMaxTiltVel = fpDesiredSpeed;
		int r;
		
		// Clamping to plus or minus the desired speed keeps the ratio below within -1.0 to 1.0.
		if(fpVel[0] < -fpMaxTiltVel)
			r = -fpMaxTiltVel;
		else if(fpVel[0] > fpMaxTiltVel)
			r = fpMaxTiltVel;
		else
			r = fpVel[0];
		// If the desired speed is under 16 raw units, it is too small to divide by, so the tilt is
		// zeroed.
		if(fpMaxTiltVel > -(1 << 4) && fpMaxTiltVel < (1 << 4))
			r = 0;
		else
		{
			r = (int) ( ( (long) r << 16 ) / fpMaxTiltVel );
			r = (int) ( (long) r * cfpMaxTiltRot >> 16 );
			// The mask wraps negative tilts into the 24-bit angle range: -1.0 times 16 units gives
			// 0xF00000.
			r &= 0xffffff;
		}
		
        // Rotation may change by 64 units per second, one quarter of the 0x1000000 range the
        // angles wrap in.
        int fpRotStep = (int) ( (long) dt * 4194304 >> 16 );
		fpRot = game.moveAngleWithDamping(fpRot, r, fpRotStep, fpInertiaBlend, 65536 >> 3);
		// Rotation speed is cleared, so tilt comes only from the damped angle set above.
		fpRotSpeed = 0;
	}

	/**
	 * Only starts a turn when the facing is wrong. When a turn animation ends, it either flips
	 * facingRight and plays the turn again, or, if the facing now matches, returns to the looping
	 * idle animation and ends the turn.
	 */
	protected void updateTurning()
	{
		if(turning)
		{
			if( checkAnimFinished() )
			{
				if(facingRight != desiredDirRight)
				{
					facingRight = desiredDirRight;
                    playAnim(AnimData.eAnimTurn, false, false, true);
					--animSprite.frame;
				}
				else
				{
					playAnim(AnimData.eAnimIdle, true, false, false);
					turning = false;
				}
			}
		}
		else
		{
			if(facingRight != desiredDirRight)
			{
                playAnim(AnimData.eAnimTurn, false, false, false);
				turning = true;
			}
		}
	}

	/**
	 * Samples the ground at the left edge, centre and right edge of the rough collision box and
	 * keeps the highest one. init passes -1 as the type flags and later updates pass 8.
	 */
	protected void refreshGroundHeight(boolean init)
	{
		fpGroundHeight = getHeightAboveGround(true, false, false);
		int x0 = collBody.primRough.pmin[0];
		int x1 = fpPos[0];
		int x2 = collBody.primRough.pmax[0];
		
		int reqFlags = 1797;
		int typeFlags;
		
		if(init)
			typeFlags = -1;
		else
			typeFlags = 8;
		
		tempPos[0] = x0;
		tempPos[1] = 0;
        final int h0 = world.getGroundHeight(tempPos, reqFlags, typeFlags, uid);

		tempPos[0] = x1;
		tempPos[1] = 0;
		final int h1 = world.getGroundHeight(tempPos, reqFlags, typeFlags, uid);

		tempPos[0] = x2;
		tempPos[1] = 0;
		final int h2 = world.getGroundHeight(tempPos, reqFlags, typeFlags, uid);

		// Taking the smallest Y keeps clear of the highest of the three samples.
		int h = (h0 < h1) ? h0 : h1;
		h = (h < h2) ? h : h2;
		tempPos[0] = x0;
		tempPos[1] = h;
		tempPos2[0] = x2;
		tempPos2[1] = h;
		
		fpGroundHeight = h;
		fpMaxYPosToAvoidGround = fpPos[1] + (h - collBody.primRough.pmax[1] - cfpGroundAvoidMargin);
	}

	protected void aiGotoStateWander()
	{
		fpWanderPhase = game.randAngle();
	}

    /**
     * The target traces a curve around fpSpawnX: X swings ±10 units with the sine, and Y sits up
     * to 5 units above the player via the negated absolute cosine. A full cycle lasts 4 seconds.
     */
    protected void aiUpdateStateWander()
	{
		int dt = GameApp.fp_deltatime;
		int[] fpTargetPos = game.player.fpPos;
		int fpSin = FixedPoint.sinLut(fpWanderPhase);
		// Adding a quarter of the 0x1000000 angle range turns the sine lookup into a cosine.
		int fpCos = FixedPoint.sinLut(fpWanderPhase + 4194304);
		fpWanderPhase += (int) ( (long) dt * 4194304 >> 16 );
		fpWanderPhase &= 0xffffff;
		int dx = (int) ( (long) fpSin * 10 * 65536 >> 16 );
		int dy = (int) ( (long) fpCos * 5 * 65536 >> 16 );
		dy = -( (dy < 0) ? -dy : dy );
		fpAIDesiredPos[0] = fpSpawnX + dx;
		fpAIDesiredPos[1] = fpTargetPos[1] + dy;
        // The wander target is never lower than the ground limit.
        fpAIDesiredPos[1] = (fpAIDesiredPos[1] < fpMaxYPosToAvoidGround) ? fpAIDesiredPos[1] : fpMaxYPosToAvoidGround;
		tryToFaceTarget = false;
		tryToShoot = false;
		
		updateBasicMovement();
		checkStartAttacking();
	}

    protected void aiGotoStateAttack()
	{
		// Starts on the side it already occupies, so the first pass sweeps across the player.
		wantToBeOnTargetRightSide = (fpPos[0] > game.player.fpPos[0]);
		changingTargetSide = false;
	}

    /**
     * Makes the helicopter sweep back and forth past the player within its patrol range. Directly
     * over the player it flies hangBack/2 above or below; at hangBack or more away, it flies at
     * the player's height.
     */
    protected void aiUpdateStateAttack()
	{
		int[] fpTargetPos = game.player.fpPos;
		
		if(forceExplode)
		{
			setAIState(eAIStateDead);
		}
		else
		{
			// switch sides once we have passed the target
			if(wantToBeOnTargetRightSide)
			{
				// Once it crosses to the other side of the target, the flag flips, so the target
				// point jumps to the far side and a new pass begins.
				fpAIDesiredPos[0] = fpTargetPos[0] + fpHangBackDistance;
				if(fpPos[0] < fpTargetPos[0])
					wantToBeOnTargetRightSide = false;
			}
			else
			{
				fpAIDesiredPos[0] = fpTargetPos[0] - fpHangBackDistance;
				if(fpPos[0] > fpTargetPos[0])
					wantToBeOnTargetRightSide = true;
			}
			
			// restrict horizontal targetting
			fpAIDesiredPos[0] = (fpAIDesiredPos[0] < fpPatrolMinX) ? fpPatrolMinX
				: (fpAIDesiredPos[0] > fpPatrolMaxX) ? fpPatrolMaxX : fpAIDesiredPos[0];
			
			int dx = fpPos[0] - fpTargetPos[0];
			dx = (dx < 0) ? -dx : dx;
			// Example: hangBack 40 and dx 10 give dy (40 - 10) / 2 = 15; at dx of 40 or more, dy
			// is 0.
			int dy = fpHangBackDistance - ( (dx < fpHangBackDistance) ? dx : fpHangBackDistance );
			dy >>= 1;
			if(fpPos[1] < fpTargetPos[1])
			{
				fpAIDesiredPos[1] = fpTargetPos[1] - dy;
			}
			else
			{
				fpAIDesiredPos[1] = fpTargetPos[1] + dy;
                // Flying below the player would bring it too near the ground, so it goes above
                // instead.
                if( fpAIDesiredPos[1] > fpMaxYPosToAvoidGround )
                    fpAIDesiredPos[1] = fpTargetPos[1] - dy;
			}
            // keep clear of the ground
            fpAIDesiredPos[1] = (fpAIDesiredPos[1] < fpMaxYPosToAvoidGround) ? fpAIDesiredPos[1] : fpMaxYPosToAvoidGround;
			
			tryToFaceTarget = true;
			tryToShoot = true;
			
			updateBasicMovement();
			updateShooting();
			checkStopAttacking();
		}
	}

    protected void aiGotoStateDead()
	{
		fpCrashParticleSpawnTimer = 0;
	}

    /**
     * Falls under 50 units/s² of gravity while horizontal speed damps to zero. Flipping
     * desiredDirRight whenever no turn is running makes the wreck spin continuously.
     */
    protected void aiUpdateStateDead()
	{
		int dt = GameApp.fp_deltatime;
		
		fpVel[1] += (int) ( (long) (50 * 65536) * dt >> 16 );
		fpVel[0] = game.moveValueWithDamping(fpVel[0], 0, (int) ( (long) (20 * 65536) * dt >> 16 ), 5 * 65536, 65536 >> 3);
		
		if(!turning)
			desiredDirRight =! facingRight;	
		updateTurning();
		
		fpCrashParticleSpawnTimer -= dt;
		if(fpCrashParticleSpawnTimer < 0)
		{
			GameScreen.effects.create(Effects.ePresetBlackSmokeTrail, 1, fpPos, 131072);
			fpCrashParticleSpawnTimer = cfpCrashSmokeSpawnTime;
		}
		
		// Explodes after cfpDeathTime in this state or on an earlier crash collision.
		if(fpAIStateTime >= cfpDeathTime || forceExplode)
		{
			explode();
		}
	}

	// optional - used for derivatives that can shoot
    protected void updateShooting()
	{
	}

	protected void checkStartAttacking()
	{
	}

	protected void checkStopAttacking()
	{
	}

    /**
     * The base version puts both blade ends at the centre; subclasses that set a real span make
     * the blade tests meaningful.
     */
    protected void getBladePos()
	{
		fpBladeLeft[0] = fpPos[0];
		fpBladeLeft[1] = fpPos[1];
		fpBladeRight[0] = fpPos[0];
		fpBladeRight[1] = fpPos[1];
	}

    /**
     * Blade collision uses the blade segment left by the previous updateMovement, before
     * super.process runs.
     */
    public void process()
	{
		if(game.gameState != GameLogic.eStateDying &&
		game.gameSubState != GameLogic.eStateDyingGameOverMenu)
		{
			GameSoundManager.sfxPlayObject(this, 74);
		}
		// The looping sound is skipped during the game's dying states.
		checkBladeCollision();
		updateCamera();
		updateDamageFX();
        super.process();
	}

	protected void updateMovement()
	{
		super.updateMovement();
		getBladePos();
		// Passing false keeps the later type flags used after initialisation.
		refreshGroundHeight(false);
	}

	protected void updateCamera()
	{
		if( isPointInsideRangeOfPoint(fpPos, game.player.fpPos, cfpCameraInfluenceRange) )
		{
			game.helicopterPosition[0] = fpPos[0];
			game.helicopterPosition[1] = fpPos[1];
			game.updateCameraForHelicopter = true;
		}
	}

	/**
	 * Blade hits are found by building an AABB around the blade segment, collecting candidates and
	 * keeping those whose collide flags accept each other both ways. Each is then ray-tested along
	 * the exact segment. Hits damage the target per second of contact and either push the player
	 * away or damage the helicopter itself.
	 */
	protected void checkBladeCollision()
	{
		int dt = GameApp.fp_deltatime;
		tempPos[0] = (fpBladeLeft[0] < fpBladeRight[0]) ? fpBladeLeft[0] : fpBladeRight[0];
		tempPos[1] = (fpBladeLeft[1] < fpBladeRight[1]) ? fpBladeLeft[1] : fpBladeRight[1];
		tempPos2[0] = (fpBladeLeft[0] > fpBladeRight[0]) ? fpBladeLeft[0] : fpBladeRight[0];
		tempPos2[1] = (fpBladeLeft[1] > fpBladeRight[1]) ? fpBladeLeft[1] : fpBladeRight[1];

		int numFound = world.gatherObjectsInAABB(foundObjList, tempPos, tempPos2, collideTypeFlags);
		for(int i = 0; i < numFound; ++i)
		{
			GameObj obj = foundObjList[i];
			
			if(obj == this)
				continue;
			
			if( (collideTypeFlags & (1 << obj.objType)) != 0 && (obj.collideTypeFlags & (1 << objType)) != 0)
			{
				int flags = CollRequest.cReqHeliBlade;
				if( obj.collBody != null)
				{
					CollRequest req = tempReq;
					req.set(flags, -1, uid);
					if( obj.collBody.collTestRay(req, fpBladeLeft, fpBladeRight) )
					{
						
						// damage target
						final boolean isPlayer = (obj.objClass == eObjPlayer);
						int damage = (isPlayer) ? cfpDamageRatePlayer : cfpDamageRateObj;
						damage = (int) ( (long) damage * dt >> 16 );
						obj.inflictPointDamage(damage, false, true, false, req.fpHitPos);
						
						// push the player and the helicopter apart
						if(isPlayer)
						{
							tempPos[0] = fpPos[0] - obj.fpPos[0];
							tempPos[1] = fpPos[1] - obj.fpPos[1];
							VecMath.norm2d(tempPos, tempPos);
							// dt is multiplied directly: at dt 2184, force is 54600000 raw, about
							// 833 units along the unit direction.
							int force = dt * 25000;
							tempPos[0] = (int) ( (long) tempPos[0] * force  >> 16) ;
							tempPos[1] = (int) ( (long) tempPos[1] * force  >> 16) ;
                            // The helicopter is pushed away from the player, and the player gets
                            // the opposite vector; a dying helicopter is not pushed.
                            if(!dying)
							    applyForce(tempPos, fpPos);
							tempPos[0] = -tempPos[0];
							tempPos[1] = -tempPos[1];
							obj.applyForce(tempPos, obj.fpPos);
						}
						else if(!dying)
                        	inflictPointDamage( ((obj.objType == eTypeNPC) ? (256 * 65536) : (1024 * 65536)), false, false, false, req.fpHitPos );
					}
				}
			}
		}
		
        // The claw can be cut only while the chain is down or extending and holds nothing. Its
        // rough bounds are compared with the tempPos/tempPos2 box first, so the ray test runs only
        // on overlap.
        if( game.player.grabbedObj == null && (game.player.chainState == ObjPlayer.eChainStateDown || game.player.chainState == ObjPlayer.eChainStateExpanding))
        {
            final CollBody cbClaw = game.player.collBodyClaw;
            final CollPrimitive pr = cbClaw.primRough;
            if (pr.pmin[0] <= tempPos2[0] && pr.pmax[0] >= tempPos[0] &&
                pr.pmin[1] <= tempPos2[1] && pr.pmax[1] >= tempPos[1])
            {
                CollRequest req = tempReq;
                req.set(CollRequest.cReqHeliBlade, -1, uid);
                if (cbClaw.collTestRay(req, fpBladeLeft, fpBladeRight))
                {
                    game.player.inflictPointDamage((int) ( (long) cfpDamageRatePlayer * dt >> 16), false, true, false, req.fpHitPos);
                    // A claw hit also forces the chain to retract.
                    game.player.forceRetract = true;
                }
            }
        }
	}

    /**
     * The damage amount is ignored; collision damage only matters as an instant-destruction hit.
     */
    public void inflictCollDamage(int damage)
	{
		if(instantDestructionHit)
			forceExplode = true;
	}
	
	public void inflictPointDamage(int damage, boolean bulletHit, boolean heliBladeHit, boolean explosionHit, int[] fpHitPos)
	{
		if(instantDestructionHit)
			forceExplode = true;
		super.inflictPointDamage(damage, bulletHit, heliBladeHit, explosionHit, fpHitPos);
	}
	
	public boolean shouldSaveDamage()
	{
		return true;
	}
	
	/**
	 * Sets the hit count directly; reaching numHitsToDestroy sends it straight into the crash.
	 */
	public void preDamage(int newNumDamageHits)
	{
		numDamageHits = newNumDamageHits;
		
		if(numDamageHits >= numHitsToDestroy)
			startDying();
	}
	
	/**
	 * Effect-only hits just spark on bullets. Any real damage-state change starts the crash, so a
	 * helicopter has no intermediate damage states.
	 */
	public void triggerNextDamageState(boolean straightToLastState, boolean onlyFX, boolean bulletHit, boolean explosionHit, int[] fpDamagePos)
	{
		if(onlyFX)
		{
			if(bulletHit)
			{
				doBulletRicochetFX(fpDamagePos);
			}
		}
		else if(!dying && !onlyFX)
		{
			startDying();
		}
	}
	
	protected void doBulletRicochetFX(int[] fpHitPos)
	{
		int sfx = game.randRange(60, 61);
		GameSoundManager.sfxPlayObject(this, sfx);
		int fx = Effects.ePresetFireySpark;
		// A neon spark replaces the fiery one only when randRange(0, 3) returns 0.
		int runningTotal = game.randRange(0, 3);
		if(runningTotal == 0)
			fx = Effects.ePresetNeonSpark;
		GameScreen.effects.create(fx, 4, fpHitPos, 1 * 65536);
	}
	
	protected void startDying()
	{
		dying = true;
		setAIState(eAIStateDead);
	}

    /**
     * Spawns effects, a blast radius, debris tinted with overlayTint and any subclass parts. It
     * then reports the kill and awards points before requestDelete.
     */
    protected void explode()
	{
		GameScreen.effects.create(Effects.ePresetSmokeCloud, 4, fpPos, 4 * 65536);

		GameScreen.effects.create(Effects.ePresetLargeExplosion, 1, fpPos, 2 * 65536);

		ObjBlastRadius.spawn(ObjBlastRadius.eTypeDefault, fpPos, -1);

		GameSoundManager.sfxPlayObject(this, 1);
		GameSoundManager.sfxPlayObject(this, 17);

		// Debris spawn area is half the sprite width and height.
		int w = fpSpriteExtents[2] >> 1;
		int h = fpSpriteExtents[3] >> 1;
        int debrisType = getMainDebrisType();
        ObjDebris.spawn(debrisType, 4, fpPos, w, h, fpScale, -1, ObjDebris.eSpecialTypeNone, overlayTint);
        ObjDebris.spawn(debrisType, 3, fpPos, w, h, fpScale, Effects.ePresetShortSmokeTrail, ObjDebris.eSpecialTypeNone, overlayTint);
        ObjDebris.spawn(debrisType, 1, fpPos, w, h, fpScale, Effects.ePresetLongSmokeTrail, ObjDebris.eSpecialTypeNone, overlayTint);
        ObjDebris.spawn(ObjDebris.eTypeCarGlass, 4, fpPos, w, h, fpScale, -1);
		spawnBigDebrisParts();

        MissionManager.get().onAction(3, this, fpPos[0], fpPos[1]);
		game.player.awardPointsAndSpawnEnergyBall( pointsForKilling, fpHealthForKilling, fpPos, true, true, true);
		
		requestDelete();
	}
    
    protected void spawnBigDebrisParts()
    {
    }
    
    public int getMainDebrisType()
    {
        return ObjDebris.eTypeTank;
    }
	
	// a dying helicopter explodes when it hits something
	public void notifyCollision(GameObj hitObj, CollContactPair pair)
	{
		// Only while crashing does touching the level (a null hitObj) or an obstacle force the
		// explosion.
		if(dying)
		{
			if(hitObj == null ||
			hitObj.objType == eTypeObstacle)
                forceExplode = true;
		}
	}

    /**
     * Once damaged and still alive, it puffs smoke every 1/10 s at a random point within ±8 units
     * along its own X axis. Size is 1.0 plus the damage fraction, so 5 of 10 hits gives 1.5.
     */
    protected void updateDamageFX()
    {
        if(numDamageHits != 0 && !dying)
        {
			int dt = GameApp.fp_deltatime;
            fpDamageParticleSpawnTimer -= dt;
            if(fpDamageParticleSpawnTimer < 0)
            {
                int fx = Effects.ePresetTankShellSmokeTrail;
                transformPointX(tempPos, game.randRange(-8 * 65536, 8 * 65536));
                int d = getDamageFraction();
                GameScreen.effects.create(fx, 1, tempPos, (1 * 65536) + d);
                fpDamageParticleSpawnTimer = cfpDamageSmokeSpawnTime;
            }
        }
    }
    
    /**
     * Hits as a 16.16 fraction of the destroy count: 3 of 10 gives 196608 / 10 = 19660, about 0.3.
     */
    public int getDamageFraction()
    {
        return (numDamageHits << 16) / numHitsToDestroy;
    }

	/**
	 * The write order here must match loadState exactly; booleans are written as 0 or 1 ints.
	 */
	public void saveState(DataOutputStream outputStream) throws IOException
	{
        super.saveState(outputStream);
		
		GameApp.outputStreamWriteIntArray(outputStream, fpAIDesiredPos);
        
        outputStream.writeInt(fpSpawnX);
        outputStream.writeInt(fpPatrolMinX);
        outputStream.writeInt(fpPatrolMaxX);
        outputStream.writeInt(fpMaxSpeed);
        outputStream.writeInt(fpHangBackDistance);
        
        outputStream.writeInt(fpWanderPhase);

		// state
        outputStream.writeInt(desiredDirRight ? 1 : 0);
        outputStream.writeInt(turning ? 1 : 0);
        outputStream.writeInt(tryToFaceTarget ? 1 : 0);
        outputStream.writeInt(tryToShoot ? 1 : 0);
        outputStream.writeInt(wantToBeOnTargetRightSide ? 1 : 0);
        outputStream.writeInt(changingTargetSide ? 1 : 0);
        outputStream.writeInt(dying ? 1 : 0);
        outputStream.writeInt(forceExplode ? 1 : 0);

		// blades
		GameApp.outputStreamWriteIntArray(outputStream, fpBladeLeft);
		GameApp.outputStreamWriteIntArray(outputStream, fpBladeRight);

		// timers
        outputStream.writeInt(fpCrashParticleSpawnTimer);
        outputStream.writeInt(fpDamageParticleSpawnTimer);

		// state saving
        outputStream.writeInt(pointsForKilling);
        outputStream.writeInt(fpHealthForKilling);
        outputStream.writeInt(fpGroundHeight);
        outputStream.writeInt(fpMaxYPosToAvoidGround);
        outputStream.writeInt(overlayTint);
        
        // A trailing flag records whether a collision body exists, so loadState knows to rebuild
        // it.
        outputStream.writeInt(collBody != null ? 1 : 0);
	}

	public void loadState(DataInputStream inputStream) throws IOException
	{
		super.loadState(inputStream);
		
		GameApp.inputStreamReadIntArray(inputStream, fpAIDesiredPos);
        
        fpSpawnX = inputStream.readInt();
        fpPatrolMinX = inputStream.readInt();
        fpPatrolMaxX = inputStream.readInt();
        fpMaxSpeed = inputStream.readInt();
        fpHangBackDistance = inputStream.readInt();
        
        fpWanderPhase = inputStream.readInt();

		// state
        desiredDirRight = inputStream.readInt() != 0;
        turning = inputStream.readInt() != 0;
        tryToFaceTarget = inputStream.readInt() != 0;
        tryToShoot = inputStream.readInt() != 0;
        wantToBeOnTargetRightSide = inputStream.readInt() != 0;
        changingTargetSide = inputStream.readInt() != 0;
        dying = inputStream.readInt() != 0;
        forceExplode = inputStream.readInt() != 0;

		// blades
		GameApp.inputStreamReadIntArray(inputStream, fpBladeLeft);
		GameApp.inputStreamReadIntArray(inputStream, fpBladeRight);

		// timers
        fpCrashParticleSpawnTimer = inputStream.readInt();
        fpDamageParticleSpawnTimer = inputStream.readInt();

		// state saving
        pointsForKilling = inputStream.readInt();
        fpHealthForKilling = inputStream.readInt();
        fpGroundHeight = inputStream.readInt();
        fpMaxYPosToAvoidGround = inputStream.readInt();
        overlayTint = inputStream.readInt();
		
        // The collision body's per-instance data is re-initialised from getCollData rather than
        // read from the stream.
        if( inputStream.readInt() != 0 )
        	collBody.initInstance(getCollData(), this);
	}
}

/*
 * Gives the shared behaviour of the game's walking people: they follow the ground, wander or flee
 * the player's claw, get grabbed and dropped, die from squashes, impacts, point damage or
 * abduction, and draw themselves with optional elite and abduction effects. Each process()
 * measures the ground first, and checkForObstaclesAndHazards rebuilds the blocked/danger fields
 * that the wander and evade updates then use to pick a move type. setMoveType stores a signed
 * target speed, which updateBasicMovement and blendToDesiredMoveSpeed turn into velocity and
 * animation. notifyCollision records contact flags during collision, and processCollDamage turns
 * them into deaths or flings before clearing them. saveState and loadState write and read the same
 * fields in the same order.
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

public abstract class ObjHuman extends GameObj {
  /**
   * setMoveType maps each move type to a speed: idle gives 0, walk gives fpWalkSpeed and run gives
   * fpRunSpeed, each negated when moving left.
   */
  public static final int eMoveIdle = 0;
  public static final int eMoveWalk = 1;
  public static final int eMoveRun = 2;
  public static final int eNumMoveTypes = 3;

  public boolean isMale;
  /**
   * World-x wander limits, in 16.16 fixed point like every fp-prefixed field here, centred on the
   * spawn x by initHumanCommon.
   */
  public int fpAIWanderXMin;
  public int fpAIWanderXMax;
  public boolean wanderDirRight;
  /**
   * Signed target horizontal speed; blendToDesiredMoveSpeed eases fpVel[0] toward it rather than
   * setting it outright.
   */
  public int fpCurrentMoveSpeed;
  public int currentMoveType;
  public boolean currentMoveDirRight;
  public int fpWalkSpeed;
  public int fpRunSpeed;
  /**
   * True while airborne; it gates gravity in updateMovement and the landing checks in
   * updateBasicMovement.
   */
  public boolean falling;
  public int fpEvadeTimer;
  public int fpMaxEvadeTime;
  /**
   * Refreshed at the start of each process() by updateGroundHeight and compared against the
   * cfpGroundHeight* thresholds.
   */
  public int fpHeightAboveGround;
  public int floorLayer;
  public int pointsForKilling;
  public int pointsForAbducting;
  public int fpHealthForKilling;
  public int fpHealthForAbducting;
  public int healthPerc;
  public int causeOfDeath;
  /**
   * Random value in 0..1.0 fixed at init; it staggers the obstacle scan when
   * Application.crapDevice is set and places this human's stuck limit between cfpStuckTimeMin and
   * cfpStuckTimeMax.
   */
  public int fpRandomizer;
  /**
   * Rebuilt by each checkForObstaclesAndHazards call; blocked means something solid or a steep
   * slope on that side, danger means a heavy player, interactive object, car or tank moving toward
   * this human.
   */
  public boolean blockedLeft;
  public boolean blockedRight;
  public boolean dangerLeft;
  public boolean dangerRight;
  public boolean anotherHumanInFront;
  /**
   * Free gap to the nearest blocker on each side, starting at the 8-unit scan range and clamped at
   * 0 when bodies overlap.
   */
  public int fpBlockedMarginLeft;
  public int fpBlockedMarginRight;
  /**
   * Chosen per human between 2 and 5 units; a side with more free room than this counts as a way
   * out when both sides are hemmed in.
   */
  public int fpBlockAvoidRange;
  public int fpStuckTime;
  /**
   * Counts down by frame time; while positive the AI makes no new move decisions and only runs
   * basic movement.
   */
  public int fpForcedStopTimer;
  public boolean isElite;
  public boolean isSentry;

  /**
   * World position where the claw let go, recorded in aiGotoStateDropped; reset leaves it at
   * -1,-1.
   */
  public int[] releasePos = new int[2];

  /**
   * Set by notifyCollision while contacts are resolved, then read and cleared by
   * processCollDamage, so together they describe one step's contacts.
   */
  public boolean collFloor;
  public boolean collFastFloor;
  public boolean collAbove;
  public boolean collFlingLeft;
  public boolean collFlingRight;
  public boolean collCrush;

  public static final int eDeathNone = -1;
  public static final int eDeathImpact = 0;
  public static final int eDeathCrushed = 1;
  public static final int eDeathAbducted = 2;
  public static final int eDeathBurned = 3;

  public static final int cCollideMask = -5;
  public static final int cPointsDefault = 100;
  /**
   * 0x30000 is 3.0 in the 16.16 format the >>16 products in this class use.
   */
  public static final int cfpHealthDefault = 0x30000;
  public static final int cfpHumanMass = FixedPoint.stringToFP("0.06");
  public static final int cfpDropVelScale = FixedPoint.stringToFP("1.0");
  public static final int cfpGroundHeightFallRange = FixedPoint.stringToFP("0.5");
  public static final int cfpGroundHeightFallAnimRange = FixedPoint.stringToFP("2.0");
  public static final int cfpGroundHeightSnapRange = FixedPoint.stringToFP("0.125");
  public static final int cfpMoveSpeedForce = FixedPoint.stringToFP("4");
  public static final int cfpEvadeViewSizeX = FixedPoint.stringToFP("20");
  public static final int cfpEvadeViewSizeY = FixedPoint.stringToFP("20");
  public static final int cfpAttackViewSizeX = FixedPoint.stringToFP("40");
  public static final int cfpAttackViewSizeY = FixedPoint.stringToFP("24");
  public static final int cfpEvadeTimeDefault = FixedPoint.stringToFP("5");
  public static final int cfpMinKillImpact = FixedPoint.stringToFP("32");
  public static final int cfpMinSquashMass = FixedPoint.stringToFP("0.2");
  public static final int cfpEasyCrushMass = FixedPoint.stringToFP("2");
  public static final int cfpFastFloorSquashSpeed = FixedPoint.stringToFP("30");
  public static final int cfpMinPlayerSquashDepth = FixedPoint.stringToFP("0.4");
  /**
   * notifyCollision compares the contact normal against these; a normal y below cfpApproxNormalUp
   * counts as floor contact, and above cfpApproxNormalDown or cfpStrictNormalDown as a body
   * pressing from above.
   */
  public static final int cfpApproxNormalDown = FixedPoint.stringToFP("0.8");
  public static final int cfpApproxNormalUp = -cfpApproxNormalDown;
  public static final int cfpApproxNormalRight = FixedPoint.stringToFP("0.9");
  public static final int cfpApproxNormalLeft = -cfpApproxNormalRight;
  public static final int cfpStrictNormalDown = FixedPoint.stringToFP("0.99");
  public static final int cfpStrictNormalUp = -cfpStrictNormalDown;
  public static final int cfpAbductArrowBobbingRange = FixedPoint.stringToFP("1");
  public static final int cfpAbductionGlowWibbleRate = FixedPoint.stringToFP("2");
  public static final int cfpHumanAvoidRange = FixedPoint.stringToFP("1");
  public static final int cfpBlockAvoidRangeMin = FixedPoint.stringToFP("2");
  public static final int cfpBlockAvoidRangeMax = FixedPoint.stringToFP("5");
  public static final int cfpEvadeTimeMin = FixedPoint.stringToFP("4");
  public static final int cfpEvadeTimeMax = FixedPoint.stringToFP("7");
  public static final int cfpHumanScaleMin = FixedPoint.stringToFP("0.92");
  public static final int cfpHumanScaleMax = FixedPoint.stringToFP("1.08");
  public static final int cfpStuckTimeMin = FixedPoint.stringToFP("0.3");
  public static final int cfpStuckTimeMax = FixedPoint.stringToFP("0.6");
  public static final int cfpSlopeScanRange = FixedPoint.stringToFP("4");
  public static final int cfpMaxDownSlopeGradient = FixedPoint.stringToFP("1.0");
  public static final int cfpMaxUpSlopeGradient = FixedPoint.stringToFP("0.9");
  /**
   * Positive, so falling speeds up fpVel[1]; world y therefore grows downward in this class.
   */
  public static final int cfpGravity = FixedPoint.stringToFP("30");
  public static final int cfpMakeSoundOnDropHeight = FixedPoint.stringToFP("10");
  public static final int cfpMakeSoundOnDropVelocity = FixedPoint.stringToFP("32");

  protected int[] rectView = new int[4];


  public ObjHuman() {
    collBody = new CollBody();
  }


  public void reset() {
    super.reset();

    isMale = true;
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
    // -1 means no floor layer is known, which makes checkForObstaclesAndHazards skip its slope
    // test.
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
    anotherHumanInFront = false;
    fpBlockedMarginLeft = 0;
    fpBlockedMarginRight = 0;
    fpBlockAvoidRange = 0;
    fpStuckTime = 0;
    fpForcedStopTimer = 0;
    isSentry = false;

    // -1,-1 marks that no claw release has been recorded since reset.
    releasePos[0] = -1;
    releasePos[1] = -1;
  }

  public boolean isHuman() {
    return true;
  }

  /**
   * Ground height and floor layer are measured before super.process, so code it runs this frame
   * reads current values; the glow only advances for abduction targets.
   */
  public void process() {
    updateGroundHeight();

    if (isAbductionTarget) {
      updateAbductionGlow();
    }

    super.process();
  }

  /**
   * The order matters: type, mass and scale come first, the collision instance is built before the
   * animation and extents, the body is snapped to the ground and refreshed before entering the
   * collision world, and only then are wander limits taken from the snapped x.
   */
  protected void initHumanCommon(int initAnimSet, int initAnimState, int initAIState, int initPoints, int initHealth, int initHealthPerc, int initWanderRange, int initWalkSpeed, int initRunSpeed, int initAbductType, int initGrabPriority) {
    objType = eTypeNPC;
    animSet = initAnimSet;
    animState = eAnimStateNone;
    fpMass = cfpHumanMass;
    material = eMaterialFlesh;
    // fpScale picks a size between 0.92 and 1.08, so crowds of the same type do not look
    // identical.
    fpRandomizer = GameLogic.randRange(0x0, 0x10000);
    fpScale = GameLogic.randRange(cfpHumanScaleMin, cfpHumanScaleMax);

    collideType = eCollideTypeDynamic;
    collideTypeFlags = cCollideMask;
    canRotate = false;
    canRest = false;

    pointsForKilling = initPoints;
    fpHealthForKilling = initHealth;
    healthPerc = initHealthPerc;
    // Elite humans are those with subType 2; their kill reward doubles, e.g. initPoints 100
    // becomes 200, and paint adds a tinted overlay.
    isElite = subType == 2;
    if (isElite) {
      pointsForKilling <<= 1;
    }

    collBody.initInstance(getCollData(), this);

    setAnimState(initAnimState);
    initExtents(false);

    snapToGround(true, false, false);
    refreshCollision();

    world.insertObjToCollWorld(this);

    // Half the range goes to each side of the spawn x, e.g. range 0x100000 (16.0) at x 0x200000
    // gives limits 0x180000 and 0x280000.
    fpAIWanderXMin = fpPos[0] - (initWanderRange >> 1);
    fpAIWanderXMax = fpPos[0] + (initWanderRange >> 1);
    wanderDirRight = GameLogic.randBoolean();
    fpCurrentMoveSpeed = 0;
    fpWalkSpeed = initWalkSpeed;
    fpRunSpeed = initRunSpeed;
    facingRight = wanderDirRight;
    fpBlockAvoidRange = GameLogic.randRange(cfpBlockAvoidRangeMin, cfpBlockAvoidRangeMax);
    setAIState(initAIState);

    if (initAbductType != eAbductTypeNone) {
      // Called after the points are set, because setAbductionTarget derives the abduction reward
      // from pointsForKilling and moves the kill health onto it.
      setAbductionTarget(initAbductType);
    }

    grabPriority = initGrabPriority;

    // Some object classes can be made abductable for a while when the game enables forced
    // abduction for them.
    if (game.isForcedAbductionEnabled(objClass)) {
      setTempAbductable(true);
    }
  }

  protected void aiGotoStateWander() {
    // Leaving the dropped state stops the fall sound that aiGotoStateDropped started, picking the
    // clip that matches isMale.
    if (animState == eAnimStateDropped) {
      if (isMale) {
        GameSoundManager.sfxStopObject(this, 91);
      } else {
        GameSoundManager.sfxStopObject(this, 104);
      }
    }
    setMoveType(eMoveWalk, facingRight);
    setAnimState(eAnimStateWalk);
  }

  protected void aiUpdateStateWander() {
    // A falling human makes no decisions until it lands, and a forced stop just waits out its
    // timer.
    if (falling) {
      updateBasicMovement();
    } else if (fpForcedStopTimer > 0) {
      fpForcedStopTimer -= GameApp.fp_deltatime;
      updateBasicMovement();
    } else {
      checkForObstaclesAndHazards();

      boolean atEndOfWanderRange;
      // The end of the range only counts when moving further outward, e.g. x below fpAIWanderXMin
      // with negative speed, so a human already heading back inside is left alone.
      if ((fpPos[0] < fpAIWanderXMin) && (fpCurrentMoveSpeed < 0) || (fpPos[0] > fpAIWanderXMax) && (fpCurrentMoveSpeed > 0)) {
        atEndOfWanderRange = true;
      } else {
        atEndOfWanderRange = false;
      }

      // Sentries stand idle and never check for the claw, since checkEvadeOrAttack returns early
      // for them.
      if (isSentry) {
        setMoveType(eMoveIdle, facingRight);
      } else {
        // This branch runs when at least one side is free of both blockers and danger; otherwise
        // the human is hemmed in and falls to the margin test below.
        if (!this.blockedLeft && !this.dangerLeft || !this.blockedRight && !this.dangerRight) {
          if (!dangerLeft && !dangerRight) {
            // Bumping into something in the current direction turns the walk around.
            if (blockedLeft && !currentMoveDirRight || blockedRight && currentMoveDirRight) {
              setMoveType(eMoveWalk, !currentMoveDirRight);
            } else if (atEndOfWanderRange) {
              // At a range end the human turns back inward only if the side it would face is
              // clear; the new direction is right exactly when x is below fpAIWanderXMin.
              if (!currentMoveDirRight && !dangerRight && !blockedRight || currentMoveDirRight && !dangerLeft && !blockedLeft) {
                setMoveType(eMoveWalk, fpPos[0] < fpAIWanderXMin);
              } else {
                // The idle guard keeps the 1 to 2 second pause from restarting every frame while
                // the human stays stopped.
                if (currentMoveType != eMoveIdle) {
                  setMoveType(eMoveIdle, fpPos[0] < fpAIWanderXMin);
                  fpForcedStopTimer = GameLogic.randRange(0x10000, 0x20000);
                }
              }
            } else {
              if (currentMoveType == eMoveIdle) {
                setMoveType(eMoveWalk, currentMoveDirRight);
              }
            }
          } else {
            // Any danger on either side makes the human run opposite to its current move direction
            // and switch to evade.
            setMoveType(eMoveRun, !currentMoveDirRight);
            setAIState(eAIStateEvade);
          }
        } else {
          // Both sides are blocked or dangerous, so it keeps going only while there is a gap wider
          // than fpBlockAvoidRange somewhere, reversing when its own side's gap is too small, and
          // stands idle otherwise.
          if ((fpBlockedMarginLeft > fpBlockAvoidRange) || (fpBlockedMarginRight > fpBlockAvoidRange)) {
            if (currentMoveDirRight && (fpBlockedMarginRight <= fpBlockAvoidRange) || !currentMoveDirRight && (fpBlockedMarginLeft <= fpBlockAvoidRange)) {
              setMoveType(eMoveWalk, !currentMoveDirRight);
            }
          } else {
            setMoveType(eMoveIdle, facingRight);
          }
        }
      }

      updateBasicMovement();

      checkEvadeOrAttack();
    }
  }

  protected void aiGotoStateGrabbed() {
    setAnimState(eAnimStateGrabbed);
    fpVel[1] = 0;
    fpVel[0] = 0;
  }

  protected void aiGotoStateDropped() {
    // The drop sound plays for a fall from over 10 units up, or when either claw velocity
    // component exceeds 32 units per second.
    if (fpHeightAboveGround > cfpMakeSoundOnDropHeight ||
            (game.player.fpVelClaw[0] < 0 ? -game.player.fpVelClaw[0] : game.player.fpVelClaw[0]) > cfpMakeSoundOnDropVelocity ||
            (game.player.fpVelClaw[1] < 0 ? -game.player.fpVelClaw[1] : game.player.fpVelClaw[1]) > cfpMakeSoundOnDropVelocity) {
      GameSoundManager.sfxPlayObject(this, isMale ? 91 : 104);
    }

    // For a fast swipe (over 10.0) the release velocity is player + (claw - player) * (1 -
    // cfpSwipeBlend) + swipeVel * cfpSwipeBlend, so part of the swipe's motion is thrown in on top
    // of the claw's.
    if (game.fpSwipeSpeed > 0xA0000) {
      fpVel[0] = game.player.fpVelClaw[0] - game.player.fpVel[0];
      fpVel[1] = game.player.fpVelClaw[1] - game.player.fpVel[1];
      fpVel[0] = (int) (((long) fpVel[0] * ((1 << 16) - cfpSwipeBlend)) >> 16);
      fpVel[1] = (int) (((long) fpVel[1] * ((1 << 16) - cfpSwipeBlend)) >> 16);
      fpVel[0] += (int) (((long) game.fpSwipeVel[0] * cfpSwipeBlend) >> 16);
      fpVel[1] += (int) (((long) game.fpSwipeVel[1] * cfpSwipeBlend) >> 16);
      fpVel[0] += game.player.fpVel[0];
      fpVel[1] += game.player.fpVel[1];
    } else {
      // A slow release just inherits the claw velocity scaled by cfpDropVelScale, which is 1.0.
      fpVel[0] = (int) (((long) game.player.fpVelClaw[0] * cfpDropVelScale) >> 16);
      fpVel[1] = (int) (((long) game.player.fpVelClaw[1] * cfpDropVelScale) >> 16);
    }

    // A mostly sideways throw uses the fling animation, e.g. velocity (10, 4) flings while (2, 6)
    // plays the drop animation.
    boolean sideFall = (fpVel[0] < 0 ? -fpVel[0] : fpVel[0]) > (fpVel[1] < 0 ? -fpVel[1] : fpVel[1]);
    setAnimState(sideFall ? eAnimStateFling : eAnimStateDropped);

    falling = true;
    facingRight = fpVel[0] >= 0;
    releasePos[0] = fpPos[0];
    releasePos[1] = fpPos[1];
  }

  protected void aiUpdateStateDropped() {
    // Landing means coming within 0.125 units of the ground; the human goes back to wandering with
    // a landing animation.
    if (fpHeightAboveGround < cfpGroundHeightSnapRange) {
      falling = false;
      setAIState(eAIStateWander);
      setAnimState(eAnimStateFallLand);
    }
  }

  protected void aiGotoStateDead() {
    // Only a crush death sets its own animation here; other causes keep the current one.
    switch (causeOfDeath) {
      case eDeathImpact:
        break;

      case eDeathCrushed:
        setAnimState(eAnimStateDieCrushed);
        break;

      case eDeathBurned:
        break;

      default:
        break;
    }

    // The body stops, sits on the ground, sheds forces and leaves the collision world, so nothing
    // can hit it while the death plays out.
    fpVel[1] = 0;
    fpVel[0] = 0;
    snapToGround(true, false, false);
    resetAllForce();
    collideType = eCollideTypeNone;
    removeFromCollWorld();
  }

  protected void aiUpdateStateDead() {
    switch (causeOfDeath) {
      case eDeathImpact:
        break;

      case eDeathCrushed:
        // A crushed human is removed only when its crush animation finishes, with the blood burst,
        // sound and death notice at that moment.
        if (checkAnimFinished()) {
          GameScreen.effects.create(Effects.ePresetBloodSquash, 1, fpPos, 0x8000);
          GameSoundManager.sfxPlayObject(this, 6);
          notifyDied(causeOfDeath);
          requestDelete();
        }
        break;

      default:
        break;
    }
  }

  protected void aiGotoStateEvade() {
    // The run keeps the current direction, and fpVel[0] jumps straight to run speed instead of
    // ramping, so the flight starts at once.
    setMoveType(eMoveRun, currentMoveDirRight);
    fpVel[0] = fpCurrentMoveSpeed;
    setAnimState(eAnimStateRun);
    fpEvadeTimer = 0;
    // Each evade lasts a random 4 to 7 seconds, measured by fpEvadeTimer.
    fpMaxEvadeTime = GameLogic.randRange(cfpEvadeTimeMin, cfpEvadeTimeMax);
  }

  protected void aiUpdateStateEvade() {
    // Unlike wander, evade rescans its surroundings every frame, including during a forced stop.
    checkForObstaclesAndHazards();

    if (fpForcedStopTimer > 0) {
      fpForcedStopTimer -= GameApp.fp_deltatime;

      updateBasicMovement();
    } else {
      // Time hemmed in on both sides accumulates; once it reaches this human's limit a 1 to 2
      // second forced stop begins.
      if ((blockedLeft || dangerLeft) && (blockedRight || dangerRight)) {
        fpStuckTime += GameApp.fp_deltatime;

        // The limit lies between 0.3 and 0.6 seconds, picked by fpRandomizer.
        int fpMaxStuckTime = FixedPoint.linearInterpolate(fpRandomizer, cfpStuckTimeMin, cfpStuckTimeMax);
        if (fpStuckTime >= fpMaxStuckTime) {
          fpForcedStopTimer = GameLogic.randRange(0x10000, 0x20000);
        }

        // While hemmed in, it stands still during a forced stop or when no gap beats
        // fpBlockAvoidRange, and otherwise reverses if its own side's gap is too small.
        if ((fpBlockedMarginLeft > fpBlockAvoidRange) || (fpBlockedMarginRight > fpBlockAvoidRange)) {
          if (fpForcedStopTimer > 0) {
            setMoveType(eMoveIdle, currentMoveDirRight);
          } else {
            if (currentMoveDirRight && (fpBlockedMarginRight <= fpBlockAvoidRange) || !currentMoveDirRight && (fpBlockedMarginLeft <= fpBlockAvoidRange)) {
              setMoveType(eMoveRun, !currentMoveDirRight);
            }
          }
        } else {
          setMoveType(eMoveIdle, currentMoveDirRight);
        }
      } else {
        // fpStuckTime clears only when a side opens up, so a human still hemmed in after a forced
        // stop meets the limit again at once.
        fpStuckTime = 0;

        // With a way out, it runs away from whatever is ahead, or restarts running if it had
        // stopped.
        if ((dangerLeft || blockedLeft) && !currentMoveDirRight || (dangerRight || blockedRight) && currentMoveDirRight) {
          setMoveType(eMoveRun, !currentMoveDirRight);
        } else {
          if (currentMoveType == eMoveIdle) {
            setMoveType(eMoveRun, currentMoveDirRight);
          }
        }
      }

      updateBasicMovement();

      // The evade clock advances only outside forced stops, so stopping extends the evade.
      fpEvadeTimer += GameApp.fp_deltatime;
      if (fpEvadeTimer > fpMaxEvadeTime) {
        setAIState(eAIStateWander);
        // After returning to wander, an immediate recheck sends the human back into evade if the
        // claw is still in view.
        checkEvadeOrAttack();
      }
    }
  }

  /**
   * Two boxes anchored at the head: the front box of fpViewW by fpViewH extends in the facing
   * direction, and the back box of fpBackViewW by fpBackViewH extends behind; both are centred
   * vertically on the head, with inclusive edges.
   */
  public boolean canSeePoint(int[] point, int fpViewW, int fpViewH, int fpBackViewW, int fpBackViewH) {
    int headX = fpPos[0];
    // The top of the rough collision box serves as head height.
    int headY = collBody.primRough.pmin[1];
    // Example facing right with head x 10 and width 20: the front box covers x 10..30, and a back
    // width of 20 covers x -10..10.
    int minX = facingRight ? headX : headX - fpViewW;
    int minY = headY - (fpViewH >> 1);
    int maxX = minX + fpViewW;
    int maxY = minY + fpViewH;
    int px = point[0];
    int py = point[1];
    boolean isPointInFront = px >= minX && px <= maxX && py >= minY && py <= maxY;

    if (isPointInFront)
      return true;
    else {
      minX = facingRight ? headX - fpBackViewW : headX;
      minY = headY - (fpBackViewH >> 1);
      maxX = minX + fpBackViewW;
      maxY = minY + fpBackViewH;
      boolean isPointInBack = px >= minX && px <= maxX && py >= minY && py <= maxY;
      return isPointInBack;
    }
  }

  protected void checkEvadeOrAttack() {
    if (isSentry)
      return;

    int[] testPoint = game.player.fpPosClaw;
    if (canSeePoint(testPoint, cfpEvadeViewSizeX, cfpEvadeViewSizeY, cfpEvadeViewSizeX, cfpEvadeViewSizeY)) {
      // turn away if currently moving towards the claw
      boolean pointIsLeft = testPoint[0] < fpPos[0];
      boolean movingLeft = fpCurrentMoveSpeed < 0;
      boolean sameDir = pointIsLeft == movingLeft;
      if (sameDir) {
        flipMoveDir();
      }

      setAIState(eAIStateEvade);
    }
  }

  protected void checkForObstaclesAndHazards() {
    // When Application.crapDevice is set, the scan runs only on frames whose low two bits match
    // fpRandomizer's, which is one frame in four, staggered across humans; other frames keep the
    // previous results.
    if (Application.crapDevice && ((fpRandomizer & 0x3) != (game.gameFrames & 0x3))) return;

    // The search box spans 8 units either side and from 4 units above the origin down to just
    // above the body's bottom (0.25 short of it).
    int fpScanRangeX = 0x80000;
    int fpScanRangeY = 0x40000;
    int fpBottomOfRange = collBody.primRough.pmax[1] - 0x4000;
    tempPos[0] = fpPos[0] - fpScanRangeX;
    tempPos[1] = fpPos[1] - fpScanRangeY;
    tempPos2[0] = fpPos[0] + fpScanRangeX;
    tempPos2[1] = fpBottomOfRange;

    // Flags are cleared and both margins start at the full scan range, so a side with nothing
    // found reports 8 units of room.
    clearObstaclesAndHazardsAI();
    fpBlockedMarginLeft = fpScanRangeX;
    fpBlockedMarginRight = fpScanRangeX;
    int ourLeft = collBody.primRough.pmin[0];
    int ourRight = collBody.primRough.pmax[0];

    int typeFlags = 1054;
    int numFound = world.gatherObjectsInAABB(foundObjList, tempPos, tempPos2, typeFlags);
    for (int i = 0; i < numFound; i++) {
      GameObj obj = foundObjList[i];
      if (obj == this) {
        continue;
      }

      // Every object blocks by default; players, interactive objects, moving cars and tanks are
      // candidates for danger.
      boolean blocked = true;
      boolean danger = false;
      switch (obj.objClass) {
        case eObjPlayer:
        case eObjInteractive:
        case eObjMovingCar:
        case eObjTank:
          danger = true;
          break;

        default:
          break;
      }

      // Other humans never block, but one ahead in the facing direction, within 1 unit and with an
      // x velocity of the same sign, sets anotherHumanInFront, which halves this human's target
      // speed.
      if (obj.objType == eTypeNPC) {
        blocked = false;
        if (((fpPos[0] < obj.fpPos[0]) == facingRight) &&
                (((fpVel[0] < 0) ? 1 : 0) == ((obj.fpVel[0] < 0) ? 1 : 0)) &&
                (((fpPos[0] - obj.fpPos[0]) < 0) ? -(fpPos[0] - obj.fpPos[0]) : (fpPos[0] - obj.fpPos[0])) < cfpHumanAvoidRange) {
          anotherHumanInFront = true;
        }
      }

      if (danger) {
        // Danger is dropped for objects lighter than 0.5, when obj.isSpeedInRange(0x80000) reports
        // true, or when the object is not moving toward this human.
        if (obj.fpMass < (1 << 15)) {
          danger = false;
        } else if (obj.isSpeedInRange(0x80000)) {
          danger = false;
        } else {
          // tempPos and tempPos2 are free to reuse as scratch here because the search has already
          // consumed them as box corners.
          tempPos[0] = fpPos[0] - obj.fpPos[0];
          tempPos[1] = fpPos[1] - obj.fpPos[1];
          VecMath.norm2d(tempPos, tempPos);
          VecMath.norm2d(tempPos2, obj.fpVel);
          int dot = (int) (((long) tempPos[0] * (long) tempPos2[0]) >> 16);
          dot += (int) (((long) tempPos[1] * (long) tempPos2[1]) >> 16);
          // Both vectors are normalised, so the dot is the cosine of the angle between the
          // object's motion and the line to this human; below 0.75 (0xC000), about 41 degrees off,
          // it is not treated as a threat.
          if (dot < 0xC000) {
            danger = false;
          }
        }
      }

      int objLeft = obj.collBody.primRough.pmin[0];
      int objRight = obj.collBody.primRough.pmax[0];
      // The side is decided by comparing right edges, so an object wider than this human but
      // reaching further right counts as on the right.
      boolean onRight = objRight > ourRight;

      if (blocked) {
        if (onRight) {
          blockedRight = true;
          // The margin keeps the smallest gap found, e.g. our right edge at 10.0 and an object's
          // left edge at 12.5 give 2.5; overlapping bodies give a negative gap, which is clamped
          // to 0.
          int gap = objLeft - ourRight;
          fpBlockedMarginRight = fpBlockedMarginRight < gap ? fpBlockedMarginRight : gap;
          fpBlockedMarginRight = fpBlockedMarginRight > 0 ? fpBlockedMarginRight : 0;
        } else {
          blockedLeft = true;
          int gap = ourLeft - objRight;
          fpBlockedMarginLeft = fpBlockedMarginLeft < gap ? fpBlockedMarginLeft : gap;
          fpBlockedMarginLeft = fpBlockedMarginLeft > 0 ? fpBlockedMarginLeft : 0;
        }
      }

      if (danger) {
        if (onRight) {
          dangerRight = true;
        } else {
          dangerLeft = true;
        }
      }
    }

    // Without other blockers, a floor gradient over the next 4 units outside -0.9..1.0 blocks that
    // side with zero margin, so humans do not walk up or down slopes steeper than that.
    if (floorLayer >= 0) {
      TiledLevel tl = GameScreen.tiledLevel;
      if (!blockedLeft) {
        int slope = tl.getFloorGradientBetweenPoints(floorLayer, fpPos[0], fpPos[0] - cfpSlopeScanRange);
        if ((slope < -cfpMaxUpSlopeGradient) || (slope > cfpMaxDownSlopeGradient)) {
          blockedLeft = true;
          fpBlockedMarginLeft = 0;
        }
      }
      if (!blockedRight) {
        int slope = tl.getFloorGradientBetweenPoints(floorLayer, fpPos[0], fpPos[0] + cfpSlopeScanRange);
        if ((slope < -cfpMaxUpSlopeGradient) || (slope > cfpMaxDownSlopeGradient)) {
          blockedRight = true;
          fpBlockedMarginRight = 0;
        }
      }
    }
  }

  protected void clearObstaclesAndHazardsAI() {
    blockedLeft = false;
    blockedRight = false;
    dangerLeft = false;
    dangerRight = false;
    anotherHumanInFront = false;
  }


  /**
   * Any other move type value still stores the type and direction but leaves fpCurrentMoveSpeed
   * unchanged.
   */
  public void setMoveType(int moveType, boolean moveDirRight) {
    currentMoveType = moveType;
    currentMoveDirRight = moveDirRight;
    switch (moveType) {
      case eMoveIdle:
        fpCurrentMoveSpeed = 0;
        break;

      case eMoveWalk:
        fpCurrentMoveSpeed = moveDirRight ? fpWalkSpeed : -fpWalkSpeed;
        break;

      case eMoveRun:
        fpCurrentMoveSpeed = moveDirRight ? fpRunSpeed : -fpRunSpeed;
        break;
    }
  }

  /**
   * Entering an idle animation also zeroes the target speed, keeping direction, so movement
   * matches the animation.
   */
  protected void setAnimStateInternal(int state) {
    switch (state) {
      case eAnimStateIdle:
      case eAnimStatePanicIdle:
        setMoveType(eMoveIdle, currentMoveDirRight);
        break;
    }

    super.setAnimStateInternal(state);
  }

  /**
   * Keeps the move type and reverses direction; for idle the speed stays 0 and only the stored
   * direction changes.
   */
  public void flipMoveDir() {
    setMoveType(currentMoveType, !currentMoveDirRight);
  }

  /**
   * hitFloorLayer is read from the world's ground request that getHeightAboveGround has just
   * filled, so the two lines must stay in this order.
   */
  protected void updateGroundHeight() {
    fpHeightAboveGround = getHeightAboveGround(true, false, false);
    floorLayer = world.ghReq.hitFloorLayer;
  }

  /**
   * Three heights apply: below 0.125 counts as landed, above 0.5 starts a fall, and above 2.0 a
   * fall from standing also switches to the drop animation.
   */
  protected void updateBasicMovement() {
    int height = fpHeightAboveGround;
    if (falling) {
      if (animState == eAnimStateFling) {
        // A fling ignores the ground for its first 0.5 seconds of animation, so a sideways throw
        // starting near the floor is not cut short; landing then kills all motion.
        if ((fpAnimStateTime > (1 << 15)) && (height < cfpGroundHeightSnapRange)) {
          falling = false;
          setAnimState(eAnimStateFallLand);
          resetAllForce();
          fpVel[1] = 0;
          fpVel[0] = 0;
        }
      } else {
        if (height < cfpGroundHeightSnapRange) {
          falling = false;
          setAnimState(eAnimStateFallLand);
        } else if ((height > cfpGroundHeightFallRange) && (animState != eAnimStateDropped)) {
          setAnimState(eAnimStateDropped);
        }
      }
    } else {
      if (height > cfpGroundHeightFallRange) {
        falling = true;
        if (height > cfpGroundHeightFallAnimRange) {
          setAnimState(eAnimStateDropped);
        }
      }
    }

    if (!falling) {
      // Between 0.125 and 0.5 units up, a grounded human is moved down onto the floor unless it is
      // moving upward, in which case its vertical velocity is zeroed instead.
      if (height > cfpGroundHeightSnapRange) {
        if (fpVel[1] >= 0) {
          fpPos[1] += height;
          refreshCollision();
        } else {
          fpVel[1] = 0;
        }
      }

      resetAllForce();

      blendToDesiredMoveSpeed();

      if (fpVel[0] != 0) {
        facingRight = fpVel[0] > 0;
      }

      // Marks floor contact every grounded frame, so a body pressing from above counts as a
      // vertical squash in processCollDamage.
      collFloor = true;

      // Locomotion animation is only swapped from idle, walk or run, or after a landing animation
      // finishes, so other animations such as grabbed or dying are never overridden; being blocked
      // on both sides while idle shows the panic idle.
      if (animState == eAnimStateIdle || animState == eAnimStatePanicIdle || animState == eAnimStateWalk || animState == eAnimStateRun ||
              animState == eAnimStateFallLand && checkAnimFinished()) {
        int desiredAnimState = eAnimStateNone;
        switch (currentMoveType) {
          case eMoveIdle:
            desiredAnimState = blockedLeft && blockedRight ? eAnimStatePanicIdle : eAnimStateIdle;
            break;

          case eMoveWalk:
            desiredAnimState = eAnimStateWalk;
            break;

          case eMoveRun:
            desiredAnimState = eAnimStateRun;
            break;
        }
        if (animState != desiredAnimState) {
          setAnimState(desiredAnimState);
        }
      }
    }
  }

  protected void blendToDesiredMoveSpeed() {
    int desiredSpeed = fpCurrentMoveSpeed;
    if (anotherHumanInFront) {
      desiredSpeed >>= 1;
    }
    // Acceleration is 64 units per second squared; at a frame time of 0x888 (about 1/30 s) the
    // step is 0x22200, about 2.13 units per second per frame.
    int step = (int) ((0x400000L * (long) GameApp.fp_deltatime) >> 16);
    fpVel[0] = GameLogic.moveValue(fpVel[0], desiredSpeed, step);
    fpVel[1] = 0;
  }

  protected void updateMovement() {
    int dt = GameApp.fp_deltatime;

    // A grabbed human does no physics of its own; only its collision shape follows its current
    // position.
    if (aiState == eAIStateGrabbed) {
      refreshCollision();
    } else {
      if (falling) {
        // Gravity adds 30 units per second squared, and drag is applied only while falling.
        fpVel[1] += (int) (((long) cfpGravity * (long) dt) >> 16);
        applyDrag();
      }

      super.updateMovement();
    }
  }

  /**
   * Grabbed, dead and any other states refuse the claw.
   */
  public boolean canBeGrabbed() {
    switch (aiState) {
      case eAIStateIdle:
      case eAIStateWander:
      case eAIStateDropped:
      case eAIStateEvade:
      case eAIStateAttack:
        return true;

      default:
        return false;
    }
  }

  public void processCollDamage() {
    super.processCollDamage();

    // The base class may already have deleted the object, and in that case nothing more is done.
    if (!deleted) {
      boolean vertSquash = false;
      // Floor plus a body above is a vertical squash; pushes from both sides or a deep collision
      // count as horizontal.
      if (collFloor && collAbove) {
        vertSquash = true;
      }
      boolean horizSquash = false;
      if (collFlingLeft && collFlingRight) {
        horizSquash = true;
      }
      if (gotDeepCollision) {
        horizSquash = true;
      }

      if (aiState != eAIStateDead) {
        // Any squash, a heavy crush or a fast floor hit kills the human, with mission, combo,
        // points and a possible health drop granted before the death is chosen.
        if (vertSquash || horizSquash || collCrush || collFastFloor) {
          MissionManager.get().onAction(0, this, fpPos[0], fpPos[1]);
          game.updateComboChain(pointsForKilling);
          game.player.awardPointsAndSpawnEnergyBall(pointsForKilling, 0, fpPos, true, true, true);
          checkSpawnRandomHealth();

          // A pure vertical squash plays the crush death if visible; off screen the object is just
          // culled, which skips notifyDied.
          if (!horizSquash && !collCrush && !collFastFloor) {
            if (!onScreen) {
              forceCull();
            } else {
              causeOfDeath = eDeathCrushed;
              setAIState(eAIStateDead);
            }
          } else {
            // Other kills are instant: the blood burst is full size for a horizontal squash and
            // half size otherwise.
            GameScreen.effects.create(Effects.ePresetBloodSquash, 1, fpPos, horizSquash ? 0x10000 : 0x8000);
            GameSoundManager.sfxPlayObject(this, 6);
            notifyDied(eDeathImpact);
            requestDelete();
          }
        } else if (collFlingLeft || collFlingRight) {
          // A side hit that does not kill knocks the human into a fling fall.
          falling = true;
          setAnimState(eAnimStateFling);
        } else if (collFloor) {
          if (aiState == eAIStateDropped) {
            setAIState(eAIStateWander);
            setAnimState(eAnimStateFallLand);
            falling = false;
          }
        }
      }

      // The flags are cleared after each use so stale contacts never carry into the next step.
      collFloor = false;
      collFastFloor = false;
      collAbove = false;
      collFlingLeft = false;
      collFlingRight = false;
      collCrush = false;
    }
  }

  public void inflictCollDamage(int damage) {
    // Impacts of 32 or less are ignored, as are hits while being abducted or already dead.
    if (!isBeingAbducted() && aiState != eAIStateDead && damage > cfpMinKillImpact) {
      GameScreen.effects.create(Effects.ePresetBloodSplatter, 1, fpPos, 0x10000);
      GameSoundManager.sfxPlayObject(this, 6);

      MissionManager.get().onAction(0, this, fpPos[0], fpPos[1]);
      game.updateComboChain(pointsForKilling);
      game.player.awardPointsAndSpawnEnergyBall(pointsForKilling, 0, fpPos, true, true, true);
      checkSpawnRandomHealth();
      notifyDied(eDeathImpact);
      requestDelete();
    }
  }

  public void inflictPointDamage(int damage, boolean bulletHit, boolean heliBladeHit, boolean explosionHit, int[] fpHitPos) {
    if (aiState != eAIStateDead) {
      // Point damage kills regardless of the amount; an abduction in progress is aborted first.
      if (isBeingAbducted()) {
        game.player.abductAbort();
      }

      GameScreen.effects.create(Effects.ePresetBloodSplatter, 1, fpPos, 0x10000);
      GameSoundManager.sfxPlayObject(this, 6);
      GameSoundManager.playShipVox(166, false);

      MissionManager.get().onAction(0, this, fpPos[0], fpPos[1]);
      game.updateComboChain(pointsForKilling);
      game.player.awardPointsAndSpawnEnergyBall(pointsForKilling, 0, fpPos, true, true, true);
      checkSpawnRandomHealth();
      if (heliBladeHit && ((aiState == eAIStateDropped) || (aiState == eAIStateGrabbed))) {
        MissionManager.get().grantMission(MissionManager.eWillItBlend);
      }
      notifyDied(eDeathImpact);
      requestDelete();
    }
  }

  public void notifyCollision(GameObj hitObj, CollContactPair collContactPair) {
    // The contact normal is negated when this object is the second of the pair, so the tests below
    // always see it from this human's side.
    boolean flip = collContactPair.objs[1] == this;
    if (flip) {
      tempPos[0] = -collContactPair.fpNormal[0];
      tempPos[1] = -collContactPair.fpNormal[1];
    } else {
      tempPos[0] = collContactPair.fpNormal[0];
      tempPos[1] = collContactPair.fpNormal[1];
    }

    // A normal pointing up past 0.8 is floor contact; it is a fast floor hit when the player is
    // not holding this human and isSpeedInRange(cfpFastFloorSquashSpeed) is false.
    if (tempPos[1] < cfpApproxNormalUp) {
      collFloor = true;

      if (game.player.grabbedObj != this && !isSpeedInRange(cfpFastFloorSquashSpeed)) {
        collFastFloor = true;
      }
    } else {
      if (hitObj != null) {
        // While the player holds this abduction target, contacts with the player are ignored, so
        // carrying it cannot squash it.
        if (isAbductionTarget && hitObj == game.player && game.player.grabbedObj == this) {
          return;
        }
      }

      if (hitObj != null) {
        // An interactive object heavier than 0.2 pressing from above squashes; the player needs a
        // nearly vertical normal above 0.99 and more than 0.4 of contact depth.
        if (hitObj.objType == eTypeInteractive && hitObj.fpMass > cfpMinSquashMass) {
          if (tempPos[1] > cfpApproxNormalDown) {
            collAbove = true;
          }
        } else if (hitObj.objType == eTypePlayer && tempPos[1] > cfpStrictNormalDown && collContactPair.fpContactDepth > cfpMinPlayerSquashDepth) {
          collAbove = true;
        }

        if (hitObj.objType == eTypeInteractive || hitObj.objType == eTypePlayer) {
          // A nearly horizontal hit from a player or interactive object moving faster than 8 units
          // per second sets the fling flag for that side, and one heavier than 2.0 also counts as
          // a crush.
          if (tempPos[0] < cfpApproxNormalLeft) {
            if (hitObj.fpVel[0] < -0x80000) {
              collFlingLeft = true;
              if (hitObj.fpMass > cfpEasyCrushMass) {
                collCrush = true;
              }
            }
          } else if (tempPos[0] > cfpApproxNormalRight) {
            if (hitObj.fpVel[0] > 0x80000) {
              collFlingRight = true;
              if (hitObj.fpMass > cfpEasyCrushMass) {
                collCrush = true;
              }
            }
          }
        }
      }
    }
  }

  public void updateAbductionGlow() {
    if (isAbductionTarget) {
      // The phase advances twice per second of frame time and wraps at 0x10000, so the glow
      // completes one cycle every half second.
      fpAbductionGlowPhase += (int) (((long) GameApp.fp_deltatime * cfpAbductionGlowWibbleRate) >> 16);
      fpAbductionGlowPhase &= 0xffff;
      fpAbductionGlowFactor = FixedPoint.sinLut(fpAbductionGlowPhase << 8);
    }
  }

  public void paint(Graphics g) {
    TiledLevel.worldToScreenPos(tempPos, fpPos);
    fixSpriteFloorPos(tempPos);

    // Elite humans get a second tinted pass drawn over the normal sprite.
    int overlayTint = isElite ? 0xffc00000 : 0;
    animSprite.flipped = !facingRight;
    animSprite.fpRot = fpRot;
    animSprite.fpScale = (int) (((long) fpScale * (long) TiledLevel.fpCameraZoomScale) >> 16);
    // Below full opacity the alpha byte is fpFadeAlpha * 255 >> 16, e.g. 0x8000 gives 0x7f, which
    // is ORed over tintColor.
    animSprite.tintColor = tintColor | (fpFadeAlpha >= 0x10000 ? 0xff000000 : ((((fpFadeAlpha * 0xff) >> 16) << 24)));
    animSprite.blendMode = 0;
    if (!isAbductionTarget) {
      animSprite.paint(g, tempPos[0], tempPos[1]);

      if (overlayTint != 0) {
        drawTintedOverlay(g, animSprite, tempPos, overlayTint);
      }
    }

    if (isAbductionTarget) {
      // two enlarged glow passes behind the normal sprite
      animSprite.fpScale = (int) ((long) animSprite.fpScale * (0x10000 + (fpAbductionGlowFactor >> 3)) >> 16);
      animSprite.tintColor = abductionGlowColor | 0xff000000;
      animSprite.blendMode = 1;
      animSprite.paint(g, tempPos[0], tempPos[1]);
      animSprite.fpScale = (int) ((long) animSprite.fpScale * 0x12000 >> 16);
      animSprite.paint(g, tempPos[0], tempPos[1]);

      // Scale, tint and blend mode are restored so the plain sprite draws over the glow.
      animSprite.fpScale = (int) (((long) fpScale * (long) TiledLevel.fpCameraZoomScale) >> 16);
      animSprite.tintColor = tintColor | (fpFadeAlpha >= 0x10000 ? 0xff000000 : ((((fpFadeAlpha * 0xff) >> 16) << 24)));
      animSprite.blendMode = 0;
      animSprite.paint(g, tempPos[0], tempPos[1]);

      if (overlayTint != 0) {
        drawTintedOverlay(g, animSprite, tempPos, overlayTint);
      }

      if (shouldDrawAbductionCursor()) {
        paintAbductionCursor(g);
      }
    }

    checkAndPaintKillCursor(g);
  }

  /**
   * When the current sprite sequence is not the set's first one, the draw y moves up by half the
   * zoom-scaled height difference, e.g. 40 versus 50 pixels at zoom 1.0 raises it by 5.
   */
  protected void fixSpriteFloorPos(int[] pos) {
    ImageSequence rcdBase = AnimData.animSets[animSet][0];
    ImageSequence gfxCurr = animSprite.gfx;
    if (rcdBase != gfxCurr) {
      int baseH = rcdBase.getRectHeight(0);
      int currH = gfxCurr.getRectHeight(animSprite.frame);
      if (baseH != currH) {
        int diff = currH - baseH;
        diff = (int) (((long) diff * (long) TiledLevel.fpCameraZoomScale) >> 16);
        pos[1] -= diff >> 1;
      }
    }
  }

  void paintAbductionCursor(Graphics g) {
    AnimSprite.resetTintColor(g);

    tempPos[0] = fpPos[0];
    // The arrow sits 1 unit above the head top and bobs up by up to 1 more unit with the glow
    // factor; its image is drawn with its bottom at that point.
    tempPos[1] = collBody.primRough.pmin[1] - cfpAbductArrowBobbingRange;
    tempPos[1] -= (int) (((long) cfpAbductArrowBobbingRange * (long) fpAbductionGlowFactor) >> 16);
    TiledLevel.worldToScreenPos(tempPos, tempPos);

    ImageSequence rcdArrow = GameScreen.gfxAbductionArrow;
    int mode = BlendMode.BLEND_ADDITIVE;
    g.setBlendMode(mode);
    rcdArrow.drawImageScaled(g, 0, tempPos[0], tempPos[1] - rcdArrow.getRectHeight(0), TiledLevel.fpCameraZoomScale, 0);
    // Recording the blend mode just set on the Graphics lets other sprite drawing see which mode
    // is active.
    AnimSprite.lastBlendMode = mode;
  }

  public void notifyAbductKill() {
    // The sound plays only for humans that were not abduction targets, and the abduction rewards
    // are granted either way.
    if (!isAbductionTarget) {
      GameSoundManager.sfxPlayObject(this, 6);
    }
    int points = pointsForAbducting;
    int health = fpHealthForAbducting;
    MissionManager.get().onAction(1, this, fpPos[0], fpPos[1]);
    game.player.awardPointsAndSpawnEnergyBall(points, 0, fpPos, true, true, true);
    game.player.awardHealth(health, true);
    notifyDied(eDeathAbducted);
    requestDelete();
  }

  public boolean shouldDrawAbductionCursor() {
    if (!isAbductionTarget) {
      return false;
    }
    // The cursor hides while the human is held or dying.
    if (aiState == eAIStateGrabbed || aiState == eAIStateDead) {
      return false;
    }

    return true;
  }

  public void getSpriteExtents(int[] extents) {
    super.getSpriteExtents(extents);

    if (shouldDrawAbductionCursor()) {
      ImageSequence rcdUse = GameScreen.gfxAbductionArrow;
      tempPos[0] = fpPos[0];
      // The extents use a point 2 units plus 4 more above the head, higher than the arrow drawing
      // position, so the box covers the arrow's full bob.
      tempPos[1] = collBody.primRough.pmin[1] - (cfpAbductArrowBobbingRange << 1) - 0x40000;
      addSpriteExtents(extents, rcdUse, 0, tempPos, 0, fpScale);
    }
  }

  public void setAbductionTarget(int _abductType) {
    super.setAbductionTarget(_abductType);

    // Abduction pays double the kill points, e.g. 200 for a kill reward of 100, and takes over the
    // kill health so killing this human gives none.
    pointsForAbducting = pointsForKilling << 1;
    fpHealthForAbducting = fpHealthForKilling;
    fpHealthForKilling = 0;
  }

  /**
   * Does nothing here; crush, impact, point-damage and abduction deaths call it with their cause,
   * but the off-screen cull does not.
   */
  public void notifyDied(int cause) {
  }

  public void checkSpawnRandomHealth() {
    // Health is offered only when no health power-up is active; a healthPerc of 0 never spawns
    // one.
    if (ObjPowerUp.numHealthActive == 0) {
      if (GameLogic.randRange(0, 99) < healthPerc) {
        ObjPowerUp.spawn(fpPos, ObjPowerUp.eTypeHealth, 0x1E0000);
      }
    }
  }

  /**
   * Booleans are written as 0/1 ints, and loadState must read every field in exactly this order.
   */
  public void saveState(DataOutputStream out) throws IOException {
    super.saveState(out);
    out.writeInt(isMale ? 1 : 0);
    out.writeInt(fpAIWanderXMin);
    out.writeInt(fpAIWanderXMax);
    out.writeInt(wanderDirRight ? 1 : 0);
    out.writeInt(fpCurrentMoveSpeed);
    out.writeInt(currentMoveType);
    out.writeInt(currentMoveDirRight ? 1 : 0);
    out.writeInt(fpWalkSpeed);
    out.writeInt(fpRunSpeed);
    out.writeInt(falling ? 1 : 0);
    out.writeInt(fpEvadeTimer);
    out.writeInt(fpMaxEvadeTime);
    out.writeInt(fpHeightAboveGround);
    out.writeInt(floorLayer);
    out.writeInt(pointsForKilling);
    out.writeInt(pointsForAbducting);
    out.writeInt(fpHealthForKilling);
    out.writeInt(fpHealthForAbducting);
    out.writeInt(healthPerc);
    out.writeInt(causeOfDeath);
    out.writeInt(fpRandomizer);
    out.writeInt(blockedLeft ? 1 : 0);
    out.writeInt(blockedRight ? 1 : 0);
    out.writeInt(dangerLeft ? 1 : 0);
    out.writeInt(dangerRight ? 1 : 0);
    out.writeInt(anotherHumanInFront ? 1 : 0);
    out.writeInt(fpBlockedMarginLeft);
    out.writeInt(fpBlockedMarginRight);
    out.writeInt(fpBlockAvoidRange);
    out.writeInt(fpStuckTime);
    out.writeInt(fpForcedStopTimer);
    out.writeInt(isElite ? 1 : 0);
    out.writeInt(isSentry ? 1 : 0);
    GameApp.outputStreamWriteIntArray(out, releasePos);
    // Records whether a collision body exists, so loading can rebuild its instance from the
    // collision data.
    out.writeInt(collBody != null ? 1 : 0);
  }

  public void loadState(DataInputStream in) throws IOException {
    super.loadState(in);
    isMale = in.readInt() != 0;
    fpAIWanderXMin = in.readInt();
    fpAIWanderXMax = in.readInt();
    wanderDirRight = in.readInt() != 0;
    fpCurrentMoveSpeed = in.readInt();
    currentMoveType = in.readInt();
    currentMoveDirRight = in.readInt() != 0;
    fpWalkSpeed = in.readInt();
    fpRunSpeed = in.readInt();
    falling = in.readInt() != 0;
    fpEvadeTimer = in.readInt();
    fpMaxEvadeTime = in.readInt();
    fpHeightAboveGround = in.readInt();
    floorLayer = in.readInt();
    pointsForKilling = in.readInt();
    pointsForAbducting = in.readInt();
    fpHealthForKilling = in.readInt();
    fpHealthForAbducting = in.readInt();
    healthPerc = in.readInt();
    causeOfDeath = in.readInt();
    fpRandomizer = in.readInt();
    blockedLeft = in.readInt() != 0;
    blockedRight = in.readInt() != 0;
    dangerLeft = in.readInt() != 0;
    dangerRight = in.readInt() != 0;
    anotherHumanInFront = in.readInt() != 0;
    fpBlockedMarginLeft = in.readInt();
    fpBlockedMarginRight = in.readInt();
    fpBlockAvoidRange = in.readInt();
    fpStuckTime = in.readInt();
    fpForcedStopTimer = in.readInt();
    isElite = in.readInt() != 0;
    isSentry = in.readInt() != 0;
    GameApp.inputStreamReadIntArray(in, releasePos);
    // The collision instance is rebuilt rather than restored, using the fields that
    // super.loadState has already read.
    if (in.readInt() != 0) {
      collBody.initInstance(getCollData(), this);
    }
  }
}

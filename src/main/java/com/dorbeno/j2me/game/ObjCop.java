/*
 * Makes a cop: an armed ObjHuman that wanders and plays a spotting sound near the player. It
 * switches to attack when it can see the player or the claw. In attack it stands still, counts a
 * timer down and starts a shoot animation for each remaining shot; updateAnimation fires a pistol
 * bullet at cShotFrame and loops back at cShotLoopFrame until a burst ends. Elite cops get double
 * shots, no wait after the first and a doubled shoot animation rate. Shot timer and counters are
 * saved after the base state.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ObjCop extends ObjHuman
{
	public static final int cShotBurstSize = 3;

	// Stats
	public static final int cPointsNormal = 150;
	public static final int cHealthPerc = 3;
	public static final int cfpHealthNormal = 196608;
	public static final int cfpHealthAbduct = FixedPoint.stringToFP("56");

	// Combat
	public static final int cNumShots = 3;
	public static final int cShotLoopFrame = 4;
	public static final int cShotFrame = 6;
	public static final int cfpFirstShotTimeMin = FixedPoint.stringToFP("0.2");
	public static final int cfpFirstShotTimeMax = FixedPoint.stringToFP("0.8");
	public static final int cfpShotTimeMin = FixedPoint.stringToFP("0.8");
	public static final int cfpShotTimeMax = FixedPoint.stringToFP("1.2");
	public static final int cfpMuzzleOffsetX = FixedPoint.stringToFP("1.3");
	public static final int cfpMuzzleOffsetY = FixedPoint.stringToFP("-1.8");
	public static final int cfpMaxShotAngle = FixedPoint.stringToFP("57"); // max deviation from straight across rot
	/**
	 * Built from sinLut for cfpMaxShotAngle; checkClampAimDir uses the X part as the smallest
	 * horizontal aim component allowed and substitutes both parts when the aim is steeper.
	 */
	public static final int cfpMaxShotAngleXDir = FixedPoint.sinLut(cfpMaxShotAngle + 4194304);
	public static final int cfpMaxShotAngleYDir = FixedPoint.sinLut(cfpMaxShotAngle);

	// Movement
	public static final int cfpWalkSpeedMin = FixedPoint.stringToFP("4");
	public static final int cfpWalkSpeedMax = FixedPoint.stringToFP("5");
	public static final int cfpRunSpeedMin = FixedPoint.stringToFP("10");
	public static final int cfpRunSpeedMax = FixedPoint.stringToFP("12");
	public static final int cfpWanderRange = FixedPoint.stringToFP("16");
	
	public static final int cfpMinSpottingDistance = FixedPoint.stringToFP("30"); // if within range, spot
	public static final int cfpMaxSpottingDistance = FixedPoint.stringToFP("35");

	/**
	 * Scratch buffer shared by all cops, rewritten on each fireWeapon.
	 */
	public static int[] fpMuzzlePos = new int[2];
	public static int[] fpShootDir = new int[2];
	
	/**
	 * Bullets fired in the current shoot animation, compared against cShotBurstSize.
	 */
	public int shotBurstCount;
	/**
	 * Shoot animations left in this attack round; set to cNumShots, doubled for elites.
	 */
	public int shotCount;
	/**
	 * Countdown to the next shoot animation.
	 */
	public int fpShotTimer;
	
	public static final String strAbduct = getFullAbductString("COP");

	public ObjCop()
	{
		super();
	}
	
	public void reset()
	{
		super.reset();

		fpShotTimer = 0;
		shotCount = 0;
		shotBurstCount = 0;
	}

	// this gets called after the object properties are set
	public void initNewObj()
	{
		initHumanCommon(AnimData.eAnimSetCop, eAnimStateWalk, eAIStateWander, cPointsNormal, subType == 1 ? cfpHealthAbduct : cfpHealthNormal, cHealthPerc,
						cfpWanderRange, GameLogic.randRange(cfpWalkSpeedMin, cfpWalkSpeedMax), GameLogic.randRange(cfpRunSpeedMin, cfpRunSpeedMax),
						subType == 1 ? eAbductTypeRed : eAbductTypeNone, subType == 1 ? eGrabPriorityAbductHuman : eGrabPriorityHumanWithGun);
	}
	
	public String getAbductString() { return strAbduct; }

	protected void checkEvadeOrAttack()
	{
		// A falling or off-screen cop never starts an attack, and none begins while the player is
		// dying.
		if (falling || !onScreen || game.gameState == GameLogic.eStateDying)
			return;

		boolean attack = false;
		
		{
			int[] p = game.player.fpPos;
			
			attack = canSeePoint(p, cfpAttackViewSizeX, cfpAttackViewSizeY, cfpAttackViewSizeX, cfpAttackViewSizeY);
		}

		if (attack == false)
		{
			int[] p = game.player.fpPosClaw;
			
			// The claw is checked only if the player is not in view; either sighting starts the
			// attack.
			attack = canSeePoint(p, cfpAttackViewSizeX, cfpAttackViewSizeY, cfpAttackViewSizeX, cfpAttackViewSizeY);
		}

		if (attack)
				setAIState(eAIStateAttack);
	}
	
	protected void aiUpdateStateWander()
	{
		int diff = fpPos[0] - game.player.fpPos[0];
		
		// Same spotting rule as the civilian: 30 to 35 units away, with the player moving toward
		// the cop.
		if (diff > cfpMinSpottingDistance && diff < cfpMaxSpottingDistance && game.player.fpVel[0] > 0)
		{
			GameSoundManager.copSpotting(this);
			super.aiUpdateStateWander();
			return;
		}

		if (diff < -cfpMinSpottingDistance && diff > -cfpMaxSpottingDistance && game.player.fpVel[0] < 0)
		{
			GameSoundManager.copSpotting(this);
		}
		
		super.aiUpdateStateWander();
	}
	
	protected void aiGotoStateAttack()
	{
		fpCurrentMoveSpeed = 0;
		fpVel[0] = 0;

		setAnimState(eAnimStateIdle);
		setMoveType(eMoveIdle, currentMoveDirRight);
		
		// The first shot waits 0.2–0.8 s; later shots use the longer range below.
		fpShotTimer = GameLogic.randRange(cfpFirstShotTimeMin, cfpFirstShotTimeMax);
		shotCount = cNumShots;
		if (isElite) shotCount <<= 1;
		shotBurstCount = 0;
		
		GameSoundManager.copShooting(this);
	}

	protected void aiUpdateStateAttack()
	{
		checkForObstaclesAndHazards();
		updateBasicMovement();
		
		if (!falling)
		{
			if (animState == eAnimStateShoot)
			{
				// A burst ends once all bullets are fired and the animation has turned back, or at
				// once when off screen. The timer then runs again in later updates.
				if ((shotBurstCount == cShotBurstSize && !animSprite.isPlayingForwards()) || !onScreen)
				{
					// Stop attacking
					setAnimState(eAnimStateIdle);
					setMoveType(eMoveIdle, currentMoveDirRight);
					shotBurstCount = 0;
				}
			}
			else if (game.gameState == GameLogic.eStateDying)
			{
				// While the player is dying, the cop goes back to wandering without firing.
				setAIState(eAIStateWander);
			}
			else if (dangerLeft || dangerRight)
			{
				setAIState(eAIStateEvade);
			}
			else
			{
				// Turns to face the player every update between bursts.
				facingRight = (fpPos[0] < game.player.fpPos[0]);
				
				fpShotTimer -= GameApp.fp_deltatime;
				if (fpShotTimer <= 0)
				{
					// When the timer runs out with no shots left, the round ends and the cop goes
					// back to wandering.
					if (shotCount <= 0) // then the entire round is over
						setAIState(eAIStateWander);
					else
					{
						// Try a shot (stay still)
						fpShotTimer = GameLogic.randRange(cfpShotTimeMin, cfpShotTimeMax);
						// Elites skip the wait, so their next shoot animation starts on the
						// following expiry check.
						if (isElite) fpShotTimer = 0;
						shotCount--;
						
						setAnimState(eAnimStateShoot);
						fpVel[0] = 0;
					}
				}
			}
		}
	}

	private void fireWeapon()
	{
		getMuzzlePos(fpMuzzlePos);
		// Aim runs from the muzzle to the player's position, then is normalised to unit length and
		// clamped.
		tempPos[0] = game.player.fpPos[0] - fpMuzzlePos[0];
		tempPos[1] = game.player.fpPos[1] - fpMuzzlePos[1];
		VecMath.norm2d(tempPos, tempPos);
		checkClampAimDir(tempPos);
		ObjBullet.spawn(ObjBullet.eTypePistol, fpMuzzlePos, tempPos);
		GameScreen.effects.createMuzzleFlash(fpMuzzlePos, tempPos, 32768);
		GameSoundManager.sfxPlayObject(this, 23);
	
		shotBurstCount++;
	}

	public void getMuzzlePos(int pt[])
	{
		// The muzzle offset is mirrored by facing; the vertical offset is fixed.
		pt[0] = fpPos[0] + (facingRight ? cfpMuzzleOffsetX : -cfpMuzzleOffsetX);
		pt[1] = fpPos[1] + cfpMuzzleOffsetY;
	}

	private void checkClampAimDir(int pt[])
	{
		// An aim pointing behind the cop is mirrored horizontally, so bullets never leave
		// backwards.
		if ((pt[0] < 0) == facingRight)
		{
			pt[0] = -pt[0];
		}
		
		// An aim too steep is snapped to the limit angle and keeps its vertical sign. For example,
		// (0, 65536) straight down becomes (±XDir, +YDir).
		if(((pt[0] < 0) ? -pt[0] : pt[0]) < cfpMaxShotAngleXDir)
		{
			pt[0] = facingRight ? cfpMaxShotAngleXDir : -cfpMaxShotAngleXDir;
			pt[1] = pt[1] > 0 ? cfpMaxShotAngleYDir : -cfpMaxShotAngleYDir;
		}
	}
	
	public void updateAnimation()
	{
		int oldFrame = animSprite.frame;
		// Frame and direction are read before the base update so that changes made by it can be
		// detected.
		boolean oldDirForwards = animSprite.isPlayingForwards();

		super.updateAnimation();

		int newFrame = animSprite.frame;
		boolean newDirForwards = animSprite.isPlayingForwards();
		// A switch from forwards to backwards is taken as the animation reaching its last frame.
		boolean rotOnLastFrame = oldDirForwards && !newDirForwards ? true : false;

		if (oldFrame != newFrame)
		{
			// Firing requires a frame change onto cShotFrame while playing forwards, so each
			// forward pass fires once.
			if (animState == eAnimStateShoot && newFrame == cShotFrame && newDirForwards)
				fireWeapon();

			// Turning forwards again at the loop frame repeats the stretch between cShotLoopFrame
			// and cShotFrame for the next bullet.
			if (animState == eAnimStateShoot && newFrame == cShotLoopFrame && newDirForwards == false)
				animSprite.setPlayDirection(true);
		}

		if (rotOnLastFrame)
			facingRight = fpPos[0] < game.player.fpPos[0]; // rot on last frame
	}

	protected void setAnimStateInternal(int state)
	{
		// Reset on every state change so the elite doubling never carries into other animations.
		fpAnimScaleRate = 65536;

		switch (state)
		{
			case eAnimStateShoot:
			{
				playAnim(AnimData.eAnimShoot, true, true, false);

				if (isElite)
					fpAnimScaleRate <<= 1;
				
				break;
			}
			default:
				super.setAnimStateInternal(state);
		}
	}

	public void saveState(DataOutputStream out) throws IOException
	{
		super.saveState(out);

		// The write order must match loadState.
		out.writeInt(fpShotTimer);
		out.writeInt(shotCount);
		out.writeInt(shotBurstCount);
	}
	
	public void loadState(DataInputStream in) throws IOException
	{
		super.loadState(in);

		fpShotTimer = in.readInt();
		shotCount = in.readInt();
		shotBurstCount = in.readInt();
	}

	public void enableTempAbductable()
	{
		fpHealthForKilling = cfpHealthAbduct;
		grabPriority = eGrabPriorityAbductHuman;
		
		// Red abduction target, matching what subtype 1 gets at init.
		setAbductionTarget(eAbductTypeRed);
	}

	public void disableTempAbductable()
	{
		fpHealthForKilling = cfpHealthNormal;
		// Restores the armed-human priority used at init for subtype 0.
		grabPriority = eGrabPriorityHumanWithGun;
	}
}

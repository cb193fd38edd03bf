/*
 * Sets up an enemy helicopter in three difficulty sub types (0 easy, 1 medium, 2 hard), using
 * per-type tables indexed by subType for scale, speed, points, tint, light colour, fire times and
 * gun alignment. process first advances a shared strobe phase for two blinking lights and then
 * runs the inherited helicopter update. The protected methods override ObjHelicopter hooks for
 * attack start and stop, burst shooting, blade positions and debris. Within an on-burst the front
 * gun fires only when lined up with the player, while missiles leave along the nose with random
 * scatter. saveState and loadState must write and read fields in the same order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ObjArmyHelicopter extends ObjHelicopter
{
	public static final int cHealthDropPerc = 25;

	public static final int cPoints0 = 2000;
	public static final int cPoints1 = 3000;
	public static final int cPoints2 = 4000;

	public static final int eTypeEasy = 0;
	public static final int eTypeMedium = 1;
	public static final int eTypeHard = 2;

	public static final int cfpFrontGunFireRate = FixedPoint.stringToFP("10");
	public static final int cfpMissileFireRate0 = FixedPoint.stringToFP("1");
	public static final int cfpMissileFireRate1 = FixedPoint.stringToFP("1.25");
	public static final int cfpMissileFireRate2 = FixedPoint.stringToFP("1.5");
	/**
	 * Fire intervals are the fixed point reciprocal of the rate: 2^32 / (10 * 65536) = 6553, about
	 * 0.1 between gun shots, and a missile rate of 1.25 (81920) gives 52428, about 0.8.
	 */
	public static final int cfpFrontGunFireTime = (int)( (0x100000000L) / cfpFrontGunFireRate);
	public static final int cfpMissileFireTime0 = (int)( (0x100000000L) / cfpMissileFireRate0);
	public static final int cfpMissileFireTime1 = (int)( (0x100000000L) / cfpMissileFireRate1);
	public static final int cfpMissileFireTime2 = (int)( (0x100000000L) / cfpMissileFireRate2);
	/**
	 * Minimum dot product between the nose and the direction to the player for the front gun to
	 * fire; 0.9 allows about 26 degrees off axis and 0.8 about 37.
	 */
	public static final int cfpFrontGunMinShootDot0 = FixedPoint.stringToFP("0.9");
	public static final int cfpFrontGunMinShootDot1 = FixedPoint.stringToFP("0.86");
	public static final int cfpFrontGunMinShootDot2 = FixedPoint.stringToFP("0.8");
	/**
	 * Half-width of bullet scatter in sine-table angle units, where 64 units are a quarter turn,
	 * so ±3 is about ±4.2 degrees.
	 */
	public static final int cfpHalfFrontGunSpread = FixedPoint.stringToFP("3");
	public static final int cNumBulletsPerShot0 = 2;
	public static final int cNumBulletsPerShot1 = 2;
	public static final int cNumBulletsPerShot2 = 3;

	/**
	 * Length of each on and off shooting phase per sub type; updateShooting flips between them.
	 */
	public static final int cfpAttackBurstOnTime0 = FixedPoint.stringToFP("2");
	public static final int cfpAttackBurstOffTime0 = FixedPoint.stringToFP("1.5");
	public static final int cfpAttackBurstOnTime1 = FixedPoint.stringToFP("2.2");
	public static final int cfpAttackBurstOffTime1 = FixedPoint.stringToFP("1.5");
	public static final int cfpAttackBurstOnTime2 = FixedPoint.stringToFP("2.4");
	public static final int cfpAttackBurstOffTime2 = FixedPoint.stringToFP("1.4");

	public static final int cfpMaxSpeed0 = 20 * 0x10000;
	public static final int cfpMaxSpeed1 = 22 * 0x10000;
	public static final int cfpMaxSpeed2 = 24 * 0x10000;
	public static final int cLightColor0 = 0xff00ff00;
	public static final int cLightColor1 = 0xffffff00;
	public static final int cLightColor2 = 0xffff0000;
	/**
	 * A zero tint makes paint skip the overlay, so easy helicopters draw without one.
	 */
	public static final int cOverlayTint0 = 0x00000000;

	public static final int cOverlayTint1 = 0xffc00000;
	public static final int cOverlayTint2 = 0xff0000ff;
	public static final int cfpScale0 = FixedPoint.stringToFP("0.9");
	public static final int cfpScale1 = FixedPoint.stringToFP("0.9");
	public static final int cfpScale2 = FixedPoint.stringToFP("0.9");

	/**
	 * Two strobe cycles per unit of time, because the phase wraps at 65536.
	 */
	public static final int cfpStrobeRate = 2 * 0x10000 * 1;
	public static final int cfpHangBackDistance = 40 * 0x10000;
	public static final int cfpPatrolRangeX = 80 * 0x10000;

	/* per sub type tables */

	public static final int cfpMissileFireTime[] = {cfpMissileFireTime0, cfpMissileFireTime1, cfpMissileFireTime2};
	/**
	 * These tables each hold three entries indexed by subType, so subType must stay within 0 to 2.
	 */
	public static final int cfpFrontGunMinShootDot[] = {cfpFrontGunMinShootDot0, cfpFrontGunMinShootDot1, cfpFrontGunMinShootDot2};
	public static final int cNumBulletsPerShot[] = {cNumBulletsPerShot0, cNumBulletsPerShot1, cNumBulletsPerShot2};
	public static final int cfpAttackBurstOnTime[] = {cfpAttackBurstOnTime0, cfpAttackBurstOnTime1, cfpAttackBurstOnTime2};
	public static final int cfpAttackBurstOffTime[] = {cfpAttackBurstOffTime0, cfpAttackBurstOffTime1, cfpAttackBurstOffTime2};
	public static final int cfpMaxSpeed[] = {cfpMaxSpeed0, cfpMaxSpeed1, cfpMaxSpeed2};
	public static final int cLightColor[] = {cLightColor0, cLightColor1, cLightColor2};
	public static final int cfpScale[] = {cfpScale0, cfpScale1, cfpScale2};
	public static final int cOverlayTint[] = {cOverlayTint0, cOverlayTint1, cOverlayTint2};
	public static final int cPoints[] = {cPoints0, cPoints1, cPoints2};

	/* constants */

    public static final int cfpFrontGunMuzzlePos[] = {8 * 0x10000 + 13926, 3 * 0x10000 + 39321};
    public static final int cfpMissileMuzzlePos[] = {4 * 0x10000 + 10649, 3 * 0x10000 + 46694};

	/**
	 * Local offsets of the two strobe lights, turned into world positions by transformPoint in
	 * paint.
	 */
	public static final int cfpLightPos[][] =
	{
		{0 * 0x10000 + 44236, 3 * 0x10000 + 61440},
		{-10 * 0x10000 - 59801, -2 * 0x10000 - 53248}
	};

	/**
	 * Local blade offsets that getBladePos copies, transformed, into the inherited fpBladeLeft and
	 * fpBladeRight.
	 */
	public static final int cfpBladeLeft[] = {-8 * 0x10000 - 6553, -1 * 0x10000 - 52428};
	public static final int cfpBladeRight[] = {13 * 0x10000 + 62259, -1 * 0x10000 - 22937};

	public static final int cfpDebrisNose[] = {4 * 0x10000 + 3276, 1 * 0x10000 + 59801};
	public static final int cfpDebrisTail[] = {-8 * 0x10000 - 50790, 1 * 0x10000 + 15564};
	public static final int cfpDebrisRotor[] = {-11 * 0x10000 - 53248, -1 * 0x10000 - 59801};

	/* variables */

	public int fpFrontGunShotTimer, fpMissileShotTimer;
	/**
	 * Time spent in the current burst phase; restarts at zero whenever attackBurstOn flips.
	 */
	public int fpAttackBurstTimer;
	public boolean attackBurstOn;
	public AnimSprite sprLight = new AnimSprite();
	/**
	 * Strobe cycle position as a 16.16 fraction, kept in 0..65535 by updateStrobeLights.
	 */
	public int fpStrobePhase;

	/* referenced temp values. Non recursive */
	public static int fpTempMuzzlePos[] = new int[2];

	/**
	 * A partial pass (true) keeps the strobe sprite; only a full removal drops it, after the
	 * superclass has cleared its own references.
	 */
	public void removeRefs(boolean onlyNullifyElementRefs)
	{
		super.removeRefs(onlyNullifyElementRefs);
		if (!onlyNullifyElementRefs)
		{
			sprLight = null;
		}
	}

	public void reset()
	{
		super.reset();
		fpFrontGunShotTimer = 0;
		fpMissileShotTimer = 0;
		fpAttackBurstTimer = 0;
		attackBurstOn = false;
		fpStrobePhase = 0;
	}

	public void initNewObj()
	{
		int fpTempHealthGap = 0;
		// When randRange(0, 100) returns below cHealthDropPerc, a health gap of 100.0 goes to
		// initHelicopterCommon; otherwise the gap is zero.
		if (GameLogic.randRange(0, 100) < cHealthDropPerc)
		{
			fpTempHealthGap = 100 * 0x10000;
		}

		initHelicopterCommon
		(
			AnimData.eAnimSetArmyHelicopter,
			cfpScale[subType],
			cfpMaxSpeed[subType],
			cfpHangBackDistance,
			cfpPatrolRangeX,
			cPoints[subType],
			fpTempHealthGap,
			cOverlayTint[subType]
		);

		// Starts the looping strobe animation from the effects graphics; tint and scale are set
		// per light in paint.
		ImageSequence gfxLight = GameScreen.effects.getImageSequence(Effects.eEffectStrobe);
		sprLight.startAnim(gfxLight, Effects.eEffectStrobe, true, false, false, 65536);
		sprLight.flipped = false;
		sprLight.fpRot = 0;
		sprLight.blendMode = 1;
	}

	public void process()
	{
		// The strobe advances before the superclass update, so it runs in every AI state.
		updateStrobeLights();
		super.process();
	}

	protected void aiGotoStateAttack()
	{
		// Attack begins with a burst already on and its timer at zero, so shooting can start at
		// once.
		super.aiGotoStateAttack();
		fpAttackBurstTimer = 0;
		attackBurstOn = true;
	}

	protected void updateShooting()
	{
		int dt = GameApp.fp_deltatime;

		// Example for easy: on for 2.0, off for 1.5; the phase flips on the frame the timer passes
		// its limit, and the overshoot is dropped because the timer restarts from zero.
		fpAttackBurstTimer += dt;
		if ((attackBurstOn && fpAttackBurstTimer > cfpAttackBurstOnTime[subType]) || (!attackBurstOn && fpAttackBurstTimer > cfpAttackBurstOffTime[subType]))
		{
			attackBurstOn = !attackBurstOn;
			fpAttackBurstTimer = 0;
		}

		// Both cooldowns count down and clamp at zero; a weapon may fire only when its timer is
		// exactly zero.
		fpFrontGunShotTimer = fpFrontGunShotTimer - dt > 0 ? fpFrontGunShotTimer - dt : 0;
		fpMissileShotTimer = fpMissileShotTimer - dt > 0 ? fpMissileShotTimer - dt : 0;

		if (attackBurstOn && !turning && onScreen && game.gameState != GameLogic.eStateDying && tryToShoot)
		{
			if (fpFrontGunShotTimer == 0)
			{
				checkFireFrontGun();
			}
			if (fpMissileShotTimer == 0)
			{
				checkFireMissile();
			}
		}
	}

	/* get dir to player and check lined up */

	private void checkFireFrontGun()
	{
		// fpTempMuzzlePos is static scratch shared by every instance, so its value holds only
		// until the next call that writes it.
		transformPoint(fpTempMuzzlePos, cfpFrontGunMuzzlePos);
		tempPos[0] = GameLogic.player.fpPos[0] - fpTempMuzzlePos[0];
		tempPos[1] = GameLogic.player.fpPos[1] - fpTempMuzzlePos[1];
		// Aims from the muzzle, not the hull centre, and normalises so the dot with the unit
		// forward vector is the cosine of the angle between them.
		VecMath.norm2d(tempPos, tempPos);
		getForwardDir(tempPos2);
		int dot = (int)( ((long)tempPos[0] * tempPos2[0]) >> 16) + (int)( ((long)tempPos[1] * tempPos2[1]) >> 16);
		if (dot > cfpFrontGunMinShootDot[subType])
		{
			for (int i = 0; i < cNumBulletsPerShot[subType]; i++)
			{
				// Masking to 24 bits wraps a negative angle into 0..256 sine-table units, e.g.
				// -3.0 becomes 253.0.
				int r = GameLogic.randRange(-cfpHalfFrontGunSpread, cfpHalfFrontGunSpread) & 0xffffff;
				// sinLut(r + 64 units) gives the cosine, so these two lines rotate the aim vector
				// by r (x cos - y sin, x sin + y cos).
				tempPos2[0] = (int)( ((long)tempPos[0] * FixedPoint.sinLut(r + 64 * 65536)) >> 16) - (int)( ((long)tempPos[1] * FixedPoint.sinLut(r)) >> 16);
				tempPos2[1] = (int)( ((long)tempPos[0] * FixedPoint.sinLut(r)) >> 16) + (int)( ((long)tempPos[1] * FixedPoint.sinLut(r + 64 * 65536)) >> 16);
				ObjBullet.spawn(ObjBullet.eTypeHeli, fpTempMuzzlePos, tempPos2);
			}
			// Reuses tempPos for the forward direction so the flash points along the nose rather
			// than along the scattered shots.
			getForwardDir(tempPos);
			GameScreen.effects.createMuzzleFlash(fpTempMuzzlePos, tempPos, 1 * 65536);
			GameSoundManager.sfxPlayObject(this, 23);
			// The cooldown is set only after a shot, so a misaligned check retries on the next
			// frame.
			fpFrontGunShotTimer = cfpFrontGunFireTime;
		}
	}

	private void checkFireMissile()
	{
		// Missiles have no alignment check: they leave along the nose rotated by up to ±32
		// sine-table units, about ±45 degrees.
		transformPoint(fpTempMuzzlePos, cfpMissileMuzzlePos);
		getForwardDir(tempPos);
		int r = GameLogic.randRange(-32 * 65536, 32 * 65536) & 0xffffff;
		tempPos2[0] = (int)( ((long)tempPos[0] * FixedPoint.sinLut(r + 64 * 65536)) >> 16) - (int)( ((long)tempPos[1] * FixedPoint.sinLut(r)) >> 16);
		tempPos2[1] = (int)( ((long)tempPos[0] * FixedPoint.sinLut(r)) >> 16) + (int)( ((long)tempPos[1] * FixedPoint.sinLut(r + 64 * 65536)) >> 16);

		// Easy helicopters launch the weak rocket type; the helicopter's uid is passed along with
		// the shot.
		ObjRocket.spawn(subType == eTypeEasy ? ObjRocket.eTypeHeliWeak : ObjRocket.eTypeHeli, fpTempMuzzlePos, tempPos2, uid);
		fpMissileShotTimer = cfpMissileFireTime[subType];
	}

	/* heli attack rules */

	protected void checkStartAttacking()
	{
		// Easy: 32 units, or 40 once the player is ahead, the helicopter is not turning and it has
		// spent over 1.0 in this AI state. Medium and hard then override this with a fixed 40 and
		// 48, so the facing test matters only for easy.
		int fpActivateRange = 32 * 0x10000;
		int[] targetPos = game.player.fpPos;

		// Parses as (targetPos[0] > fpPos[0]) == facingRight, true when the player is on the side
		// the nose faces.
		if (targetPos[0] > fpPos[0] == facingRight && !turning && fpAIStateTime > 65536)
		{
			fpActivateRange = 40 * 0x10000;
		}

		if (subType == eTypeMedium)
		{
			fpActivateRange = 40 * 0x10000;
		}
		else if (subType == eTypeHard)
		{
			fpActivateRange = 48 * 0x10000;
		}

		if (isInsideRangeOfPoint(targetPos, fpActivateRange))
		{
			setAIState(eAIStateAttack);
		}
	}

	protected void checkStopAttacking()
	{
		int fpDeactivateRange = 40 * 0x10000;
		int[] targetPos = game.player.fpPos;
		// Attack lasts at least 3.0 before the 40-unit check can send the helicopter back to
		// wandering.
		if (fpAIStateTime > 65536 * 3)
		{
			if (!isInsideRangeOfPoint(targetPos, fpDeactivateRange))
			{
				setAIState(eAIStateWander);
			}
		}
	}

	private void updateStrobeLights()
	{
		int dt = GameApp.fp_deltatime;
		// Example: dt 0.05 (3276) adds 2.0 * 0.05 = 0.1 of a cycle (6552), and the mask then wraps
		// the phase into 0..65535.
		fpStrobePhase += ( ((long)cfpStrobeRate * dt) >> 16);
		fpStrobePhase = fpStrobePhase & ((1 << 16) - 1);
	}

	/* rendering */

	public void paint(Graphics g)
	{
		super.paint(g);

		if (overlayTint != 0)
		{
			TiledLevel.worldToScreenPos(tempPos, fpPos);
			drawTintedOverlay(g, animSprite, tempPos, overlayTint);
		}

		for (int i = 0; i < 2; i ++)
		{
			tempPos[0] = cfpLightPos[i][0];
			tempPos[1] = cfpLightPos[i][1];

			if (turning)
			{
				// While turning, the light's local x is scaled by (n - frame) / n, e.g. 8 frames
				// at frame 2 gives 6/8 (49152), drawing it in toward the centre as frames advance.
				int n = animSprite.gfx.numFrames;
				int scale = ( ( (n - animSprite.frame) << 16) / n);
				tempPos[0] = (int)( ((long)tempPos[0] * scale) >> 16);
			}
			// Transforms the local offset to world and then screen space in place in tempPos.
			transformPoint(tempPos, tempPos);
			TiledLevel.worldToScreenPos(tempPos, tempPos);

			// The second light runs half a cycle (0x8000) behind, so the two blink alternately.
			int lightPhase = (fpStrobePhase + i * 0x8000) & ((1 << 16) - 1);

			sprLight.fpScale = animSprite.fpScale;
			// Blends between the type's light colour and opaque black by the phase, and matches
			// the hull's scale.
			sprLight.tintColor = GfxUtils.lerpColour(lightPhase, cLightColor[subType], 0xff000000);

			sprLight.paint(g, tempPos[0], tempPos[1]);
		}
	}

	protected void getBladePos()
	{
		transformPoint(fpBladeLeft, cfpBladeLeft);
		transformPoint(fpBladeRight, cfpBladeRight);
	}

	protected void spawnBigDebrisParts()
	{
		transformPoint(tempPos, cfpDebrisNose);
		// Each piece gets the hull's current scale and overlay tint, so the debris matches the
		// hull.
		ObjDebris.spawn(ObjDebris.eTypeArmyHeliNose, 1, tempPos, 0, 0, fpScale, -1, ObjDebris.eSpecialTypeNone, overlayTint);

		transformPoint(tempPos, cfpDebrisTail);
		ObjDebris.spawn(ObjDebris.eTypeArmyHeliTail, 1, tempPos, 0, 0, fpScale, -1, ObjDebris.eSpecialTypeNone, overlayTint);

		transformPoint(tempPos, cfpDebrisRotor);
		ObjDebris.spawn(ObjDebris.eTypeArmyHeliRotor, 1, tempPos, 0, 0, fpScale, -1, ObjDebris.eSpecialTypeNone, overlayTint);
	}

	public int getMainDebrisType()
	{
		return ObjDebris.eTypeArmyHeli;
	}

	/**
	 * Field order here must match loadState exactly; the boolean is stored as an int.
	 */
	public void saveState(DataOutputStream outputStream) throws IOException
	{
		super.saveState(outputStream);

		outputStream.writeInt(fpFrontGunShotTimer);
		outputStream.writeInt(fpMissileShotTimer);
		outputStream.writeInt(fpAttackBurstTimer);
		outputStream.writeInt(attackBurstOn ? 1 : 0);
		outputStream.writeInt(fpStrobePhase);

		sprLight.saveState(outputStream);
	}

	public void loadState(DataInputStream inputStream) throws IOException
	{
		super.loadState(inputStream);

		fpFrontGunShotTimer = inputStream.readInt();
		fpMissileShotTimer = inputStream.readInt();
		fpAttackBurstTimer = inputStream.readInt();
		attackBurstOn = inputStream.readInt() != 0;
		fpStrobePhase = inputStream.readInt();

		// Restores the sprite against the effects graphics table, the same set the strobe came
		// from in initNewObj.
		sprLight.loadState(inputStream, GameScreen.effects.getGfxTable());
	}
}

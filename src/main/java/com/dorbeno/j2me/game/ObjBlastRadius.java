/*
 * Applies one delayed blast of push and damage to objects within a radius and then deletes itself.
 * spawn allocates it and sets its sub type, the uid to skip and the delay from its row of data.
 * Each idle AI update counts the delay down; on the update after it reaches zero the blast gathers
 * objects in range, pushes and damages them, requests a screen shake and vibration, and asks for
 * deletion. saveState and loadState keep the delay and the skipped uid in the same order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ObjBlastRadius extends GameObj
{
	public static final int eTypeDefault = 0;
	public static final int eTypePlayerDeathNormal = 1;
	public static final int eTypePlayerDeathFinal = 2;
	public static final int eTypeTankShell = 3;
	public static final int eTypeRocket = 4;
	public static final int eTypeVehicle = 5;
	public static final int eTypeSmartBomb = 6;
	public static final int eTypeHeliRocketWeak = 7;
	public static final int eTypeRocketWeak = 8;

	public static final int cfpGlobalPlayerDamageScale = FixedPoint.stringToFP("0.5");
	public static final int cfpGlobalObjDamageScale = FixedPoint.stringToFP("4");
	public static final int cfpNonPlayerExtraForceScale = FixedPoint.stringToFP("6");

	public static final int eDataSpawnDelay = 0;
	public static final int eDataRadius = 1;
	public static final int eDataDamage = 2;
	public static final int eDataForce = 3;
	public static final int eDataVibrateAmount = 4;

	/**
	 * Rows follow the eType order and columns the eData order, in 16.16: delay 4096 is 1/16,
	 * radius 11 << 16 is 11.0, and damage 8 * 0x100000 is 128.0.
	 */
	public static int[][] data =
	{
		{4096, 11 << 16, 8 * 0x100000, 64 * 0x100000,  150},		// eTypeDefault
		{4096, 20 << 16, 32 * 0x100000, 128 * 0x100000,  400},		// eTypePlayerDeathNormal
		{4096, 40 << 16, 64 * 0x100000, 128 * 0x100000,  500},		// eTypePlayerDeathFinal
		{4096, 8 << 16, 8 * 0x100000, 64 * 0x100000,  200},		// eTypeTankShell
		{4096, 6 << 16, 8 * 0x100000, 32 * 0x100000,  200},		// eTypeRocket
		{4096, 9 << 16, 8 * 0x100000, 64 * 0x100000,  100},		// eTypeVehicle
		{4096, 40 << 16, 64 * 0x100000, 128 * 0x100000,  500},		// eTypeSmartBomb
		{4096, 6 << 16, 5 * 0x100000 + 589824, 32 * 0x100000,  200},		// eTypeHeliRocketWeak
		{4096, 6 << 16, 6 * 0x100000 + 262144, 32 * 0x100000,  200}		// eTypeRocketWeak
	};

	/* variables */

	public int fpSpawnDelayTimer;
	/**
	 * uid of one object the blast leaves untouched; set by spawn.
	 */
	public int ignoreObjID;

	/* referenced temp values. Non recursive */
	public static int tempPos[] = new int[2];
	public static int tempPos2[] = new int[2];

	public void reset()
	{
		super.reset();
		fpSpawnDelayTimer = 0;
	}

	public static ObjBlastRadius spawn(int objSubType, int[] fpSpawnPos, int _ignoreObjID)
	{
		// The skipped uid and the delay from the sub type's row are set after initialisation.
		ObjBlastRadius obj = (ObjBlastRadius)world.allocateGameObj(eObjBlastRadius);
		obj.initNewObj(fpSpawnPos, null, objSubType);
		obj.ignoreObjID = _ignoreObjID;
		obj.fpSpawnDelayTimer = data[objSubType][eDataSpawnDelay];
		return obj;
	}

	public void initNewObj()
	{
		// No animation set; all behaviour runs from the idle AI state.
		objType = eTypeMiscEntity;
		animSet = -1;
		animState = eAnimStateNone;
		initExtents(false);
		setAIState(eAIStateIdle);
	}

	protected void aiUpdateStateIdle()
	{
		int dt = GameApp.fp_deltatime;
		if (fpSpawnDelayTimer > 0)
		{
			fpSpawnDelayTimer -= dt;
			// Clamped at zero, so the blast acts on the next update after the delay runs out, not
			// in the same one.
			fpSpawnDelayTimer = fpSpawnDelayTimer > 0 ? fpSpawnDelayTimer : 0;
		}
		else
		{
			int[] table = data[subType];
			// Gathered objects land in the shared foundObjList, and the returned count bounds the
			// loop.
			int numObj = world.gatherObjectsInRange(foundObjList, fpPos, table[eDataRadius], -1);
			for (int i = 0; i < numObj; i++)
			{
				GameObj obj = foundObjList[i];
				CollBody cb = obj.collBody;

				// The two nested ifs act as one AND: the ignored uid and invincible objects get
				// neither force nor damage.
				if (obj.uid != ignoreObjID)
				if (!obj.isInvincible())
				{
					obj.wakeFromRest();
					int[] fpObjPos;

					int fpApproxRadius = 0;
					boolean canApplyForce = false;
					int fpForceAmount;
					int fpDamage;

					// Pushes from the blast centre toward the centre of the object's rough
					// collision primitive, not toward its fpPos.
					fpObjPos = cb.primRough.p0;
					if (cb.primRough.r0 > cb.primRough.r1)
					{
						fpApproxRadius = cb.primRough.r0;
					}
					else
					{
						fpApproxRadius = cb.primRough.r1;
					}

					int fpDistToObjCentre;


					tempPos[0] = fpObjPos[0] - fpPos[0];
					tempPos[1] = fpObjPos[1] - fpPos[1];

					fpDistToObjCentre = VecMath.len2d(tempPos);

					// No push for static objects, the player while crashing or a dying helicopter;
					// these still take damage.
					canApplyForce = true;
					if (obj.collideType == eCollideTypeStatic)
					{
						canApplyForce = false;
					}

					if (obj == game.player)
					{
						if (game.player.crashState != ObjPlayer.eCrashNone)
						{
							canApplyForce = false;
						}
					}

					if (obj.objType == eTypeHelicopter)
					{
						// dying heli
						if ( ((ObjHelicopter)obj).dying)
						{
							canApplyForce = false;
						}
					}

					if (canApplyForce)
					{
						fpForceAmount = table[eDataForce];
						// Force is divided by mass in 16.16, then raised 6x for anything but the
						// player; e.g. default force 1024.0 on mass 2.0 gives 512.0, or 3072.0 for
						// a non-player.
						fpForceAmount = (int)( ( ((long)fpForceAmount) << 16) / obj.fpMass);
						if (obj != game.player)
						{
							fpForceAmount = (int)( ((long)fpForceAmount * cfpNonPlayerExtraForceScale) >> 16);
						}

						tempPos[0] = fpObjPos[0] - fpPos[0];
						tempPos[1] = fpObjPos[1] - fpPos[1];
						VecMath.norm2d(tempPos, tempPos);
						tempPos[0] = (int)( ((long)tempPos[0] * fpForceAmount) >> 16);
						tempPos[1] = (int)( ((long)tempPos[1] * fpForceAmount) >> 16);

						// randomize force position
						tempPos2[0] = fpPos[0] + GameLogic.randRange(-65536, 65536);
						tempPos2[1] = fpPos[1] + GameLogic.randRange(0, 65536);
						obj.applyForce(tempPos, tempPos2);
					}

					fpDamage = table[eDataDamage];

					// For eTypeDefault's 128.0 the player takes 64.0 at scale 0.5, and other
					// objects take 512.0 at scale 4.
					if (obj.objClass == eObjPlayer)
					{
						fpDamage = (int)( ((long)table[eDataDamage] * cfpGlobalPlayerDamageScale) >> 16);
					}
					else
					{
						fpDamage = (int)( ((long)table[eDataDamage] * cfpGlobalObjDamageScale) >> 16);
					}

					// Set before inflictPointDamage so that call already sees the instant
					// destruction flag.
					if (subType == eTypePlayerDeathNormal || subType == eTypePlayerDeathFinal || subType == eTypeSmartBomb)
					{
						obj.instantDestructionHit = true;
					}
					obj.inflictPointDamage(fpDamage, false, false, true, obj.fpPos);

					if (subType == eTypeSmartBomb)
					{
						boolean big = GameLogic.randRange(0, 10) > 5;
						GameScreen.effects.create(big ? Effects.ePresetLargeExplosion : Effects.ePresetSmallExplosion, 1, obj.fpPos, GameLogic.randRange(1 * 65536, 98304));
					}
					if (obj.objClass == eObjPlayer)
					{
						GameSoundManager.soldierSuccess(null);
					}
				}
			}

			// The shake is requested once per blast, even when nothing was in range.
			game.requestScreenShake(1 * 65536);
			int vibrateAmount = data[subType][eDataVibrateAmount];
			if (vibrateAmount > 0)
			{
				game.vibrateAtPos(fpPos, vibrateAmount);
			}

			// require delete
			requestDelete();
		}
	}

	/**
	 * Written after the superclass state, in the same order loadState reads it back.
	 */
	public void saveState(DataOutputStream outputStream) throws IOException
	{
		super.saveState(outputStream);
		outputStream.writeInt(fpSpawnDelayTimer);
		outputStream.writeInt(ignoreObjID);
	}

	public void loadState(DataInputStream inputStream) throws IOException
	{
		super.loadState(inputStream);
		fpSpawnDelayTimer = inputStream.readInt();
		ignoreObjID = inputStream.readInt();
	}
}

/*
 * Implements a destructible bridge piece. initNewObj picks the animation set from the subtype,
 * registers the piece as a static collider and sets up its damage states. triggerNextDamageState
 * turns each hit into dust, debris and sound, and it advances the damage state only when the hit
 * is not effect-only. On each state change, onDamageStateChanged reports to the mission manager
 * and, on the final state, awards points and deletes the piece. Left and right pieces are flagged
 * as end points, so hits taken at their last state only produce effects.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ObjBridgeSegment extends GameObj
{
	/**
	 * Awarded through awardPointsAndSpawnEnergyBall when the final damage state is reached.
	 */
	public final static int cPointsForDestroying = 500;

	/**
	 * Subtype values: eTypeMiddle gets the segment animation set, and both end types get the base
	 * set.
	 */
	public final static int eTypeLeft = 0;
	public final static int eTypeRight = 1;
	public final static int eTypeMiddle = 2;
	public final static int eMaxTypes = 3;

	/**
	 * True for the left and right subtypes; it is saved and restored with the object.
	 */
	public boolean isEndPoint;

	public ObjBridgeSegment()
	{
		super();

		// Created once per instance; initNewObj and loadState each bind it to the current
		// collision data.
		collBody = new CollBody();
	}

	public void reset()
	{
		super.reset();

		isEndPoint = false;
	}

	// this gets called after the object properties are set
	public void initNewObj()
	{
		objType = eTypeMiscEntity;
		animSet = (subType == eTypeMiddle) ? AnimData.eAnimSetBridgeSegment : AnimData.eAnimSetBridgeBase;
		material = eMaterialMetal;
		
		collBody.initInstance(getCollData(), this);
		numHitsToChangeState = 4;
		numHitsToDestroy = 5;
		
		animState = eAnimStateNone;
		setAnimState(eAnimStateIdle);
		// Extents are set before collision is refreshed and the object is inserted into the
		// collision world.
		initExtents(false);
	
		collideType = eCollideTypeStatic;

		refreshCollision();
		world.insertObjToCollWorld(this);
		setAIState(eAIStateIdle);
		initDamageStates(AnimData.eAnimIdle);
		isEndPoint = (subType == eTypeLeft || subType == eTypeRight);
		
		// all except the right end start out facing right
		facingRight = (subType != eTypeRight);
		
		// The sprite stays on its current frame; only damage-state changes alter what is shown.
		animSprite.pause(true);
		
		drawLayer = eDrawLayerForeground;
	}

	public void triggerNextDamageState(boolean straightToLastState, boolean onlyFX, boolean bulletHit, boolean explosionHit, int[] fpDamagePos)
	{
		// While the switch timer runs, the hit is ignored completely, effects included.
		if (fpDamageSwitchTimer > 0)
			return;

		// Ricochet effects depend on the caller's onlyFX flag, before the end-point rule below can
		// force it on.
		if (onlyFX && bulletHit)
			doBulletRicochetFX(fpDamagePos);

		// Jumping to the last index makes finished true below, so an end point then falls into the
		// effects-only path.
		if (straightToLastState)
			currentDamageState = numDamageStates - 1;

		final int cfpFXSpeed = 131072;
		final int cfpStateSpeed = 32768;
		final int cfpDebrisSpeed = 65536;
		final int cfpRot = 32768;
		// Half the sprite width and height (extents indices 2 and 3) go into the building debris
		// spawn, in the slots where the other calls pass speed and rotation.
		int w = fpSpriteExtents[2] >> 1;
		int h = fpSpriteExtents[3] >> 1;
		boolean finished = (currentDamageState == numDamageStates - 1);

		// end points never get destroyed, they only show effects
		if (finished && isEndPoint)
		{
			onlyFX = true;
			// An end point already at its last state gets no effects at all from an
			// instantDestructionHit.
			if (instantDestructionHit)
				return;
		}
		
		if (onlyFX)
		{
			GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpDamagePos, cfpStateSpeed);
			ObjDebris.spawn(ObjDebris.eTypeCarMetal, 1, fpDamagePos, cfpDebrisSpeed, cfpRot, fpScale, -1);
			ObjDebris.spawn(ObjDebris.eTypeCarGlass, 1, fpDamagePos, cfpDebrisSpeed, cfpRot, fpScale, -1);
			
			GameSoundManager.sfxPlayObject(this, 129);
		}
		else
		{
			ObjDebris.spawn(ObjDebris.eTypeBuilding, 4, fpPos, w, h, fpScale, -1);
			GameScreen.effects.create(Effects.ePresetSmokeCloud, 4, fpPos, cfpFXSpeed);

			GameSoundManager.sfxPlayObject(this, 15);
		}
		
		// Only non-effect hits move the damage state on; an effects-only hit leaves
		// currentDamageState unchanged.
		if (onlyFX == false)
			triggerNextDamageStateInternal(16384);
	}

	protected void onDamageStateChanged(boolean finished)
	{
		MissionManager amMgr = MissionManager.get();
		
		// Every state change is reported. The action-3 report, the points and the deletion happen
		// only on the final state.
		amMgr.onAction(2, this, fpPos[0], fpPos[1]);
		
		if (finished)
		{
			amMgr.onAction(3, this, fpPos[0], fpPos[1]);

			game.player.awardPointsAndSpawnEnergyBall(cPointsForDestroying, 0, fpPos, true, true, true);
			requestDelete();
		}
	}

	public void doBulletRicochetFX(int[] pt)
	{
		ObjDebris.spawn(ObjDebris.eTypeBuilding, 4, pt, 0, 0, 8192, -1);
		GameScreen.effects.create(Effects.ePresetDustExplosion, 1, pt, 10922);
	}

	public void saveState(DataOutputStream out) throws IOException
	{
		super.saveState(out);
		
		// Written as an int, 1 or 0; loadState treats any non-zero value as true.
		out.writeInt(isEndPoint ? 1 : 0);
	}
	
	public void loadState(DataInputStream in) throws IOException
	{
		super.loadState(in);
		
		isEndPoint = (in.readInt() == 0) ? false : true;
		// Rebinds the collision body after the base state and flag are restored, as initNewObj
		// does for new pieces.
		collBody.initInstance(getCollData(), this);
	}
}

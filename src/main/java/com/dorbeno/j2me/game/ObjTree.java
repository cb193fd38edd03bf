package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.IOException;

// Scenery tree. The large trees have a trunk that things bump into: hits shake leaves off, enough damage
// breaks the tree into pieces. The dead tree has no collision and is only drawn.
public class ObjTree extends GameObj
{
	// anim set per subType: large tree A, large tree B, dead tree
	private static final int[] cAnimSets = { AnimData.eAnimSetTreeLargeA, AnimData.eAnimSetTreeLargeB, AnimData.eAnimSetDeadTree };

	private static final int cPointsForDestroying = 50;

	public ObjTree()
	{
		collBody = new CollBody();
	}

	public void initNewObj()
	{
		objType = eTypeObstacle;
		// subType indexes cAnimSets, so it must be 0 to 2.
		animSet = cAnimSets[subType];
		material = eMaterialPlant;

		numHitsToChangeState = 2;
		numHitsToDestroy = 3;

		facingRight = GameLogic.randBoolean();

		animState = eAnimStateNone;
		setAnimState(eAnimStateIdle);
		// The tree shows one still frame.
		animSprite.pause(true);

		initExtents(false);

		// stand the sprite on the ground
		int groundY = getGroundY(false, true, false);
		// A result of 0 means no ground was found, so the map position is kept.
		if (groundY != 0)
		{
			// This raises the centre by half the collision height so the bottom rests on the
			// ground.
			fpPos[1] = groundY - (fpCollExtents[3] >> 1);
		}

		CollPrimitive[] trunk = getCollData();
		if (trunk != null)
		{
			// people and animals walk past the trunk
			collideType = eCollideTypeStatic;
			// The trunk collides with every type except NPCs.
			collideTypeFlags = ~(1 << eTypeNPC);
			collBody.initInstance(trunk, this);
		}
		else
		{
			collideType = eCollideTypeNone;
			collBody.reset();
		}

		refreshCollision();

		// Only trees with a trunk enter the collision world.
		if (collideType != eCollideTypeNone)
		{
			world.insertObjToCollWorld(this);
		}

		// behind people and vehicles
		drawLayer = eDrawLayerBack;

		setAIState(eAIStateIdle);
	}

	public void triggerNextDamageState(boolean destroy, boolean onlyFX, boolean bulletHit, boolean explosionHit, int[] fpDamagePos)
	{
		// A tree already waiting for deletion does not break or award points again.
		if (deleted)
		{
			return;
		}

		int w = fpSpriteExtents[2] >> 1;
		int h = fpSpriteExtents[3] >> 1;

		if (!destroy)
		{
			// shake some leaves off
			ObjDebris.spawn(ObjDebris.eTypeLeaves, 3, fpDamagePos, w, h >> 1, fpScale, -1);
			GameSoundManager.sfxPlayObject(this, 129);
			return;
		}

		// break into pieces
		GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpPos, 131072);
		ObjDebris.spawn(ObjDebris.eTypeTree, 3, fpPos, w, h, fpScale, -1);
		ObjDebris.spawn(ObjDebris.eTypeLeaves, 6, fpPos, w, h, fpScale, -1);
		GameSoundManager.sfxPlayObject(this, 132);

		MissionManager.get().onAction(3, this, fpPos[0], fpPos[1]);
		game.player.awardPointsAndSpawnEnergyBall(cPointsForDestroying, 0, fpPos, true, true, true);

		requestDelete();
	}

	public void loadState(DataInputStream inputStream) throws IOException
	{
		super.loadState(inputStream);

		// The collision body is not saved, so it is rebuilt from the loaded collideType.
		if (collideType != eCollideTypeNone)
		{
			collBody.initInstance(getCollData(), this);
		}
		else
		{
			collBody.reset();
		}
	}
}

package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ImageSequence;

import java.io.DataInputStream;
import java.io.IOException;

// A solid, indestructible barrier (e.g. the power station and Area 51 blockers). Walls count as ground for
// obstacles (GameObj.getGroundY) and stand on the tiles or on another wall below them.
public class ObjWall extends GameObj
{
	// a wall is one solid box the size of its sprite
	private CollPrimitive[] collPrims = new CollPrimitive[1];

	public ObjWall()
	{
		collBody = new CollBody();
		collPrims[0] = new CollPrimitive();
	}

	public void initNewObj()
	{
		objType = eTypeWall;
		animSet = AnimData.eAnimSetWall;
		material = eMaterialStone;

		animState = 0;
		setAnimState(1);
		animSprite.pause(true);

		initExtents(false);

		initCollPrims();
		collBody.initInstance(collPrims, this);

		// stand on the tiles or on a wall below
		int groundY = world.getGroundHeight(fpPos, 1797, 1 << eTypeWall, uid);
		if (groundY != 0)
		{
			fpPos[1] += groundY - collBody.primRough.pmax[1];
		}

		collideType = eCollideTypeStatic;
		refreshCollision();
		world.insertObjToCollWorld(this);

		setAIState(eAIStateIdle);
	}

	private void initCollPrims()
	{
		ImageSequence gfx = AnimData.animSets[animSet][0];

		int w = gfx.getClipRectWidth(0) * TiledLevel.cfpMetresPerScreenPixelX;
		int h = gfx.getClipRectHeight(0) * TiledLevel.cfpMetresPerScreenPixelY;

		tempPos[0] = 0;
		tempPos[1] = 0;
		collPrims[0].initAABB(tempPos, w >> 1, h >> 1);
	}

	public void loadState(DataInputStream inputStream) throws IOException
	{
		super.loadState(inputStream);

		initCollPrims();
		collBody.initInstance(collPrims, this);
	}
}

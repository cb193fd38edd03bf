package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.IOException;

// A solid, indestructible barrier (e.g. the power station and Area 51 blockers). Walls count as ground for
// obstacles (GameObj.getGroundY) and stand on the tiles or on another wall below them.
public class ObjWall extends GameObj
{
	public ObjWall()
	{
		collBody = new CollBody();
	}

	public void initNewObj()
	{
		objType = eTypeWall;
		animSet = AnimData.eAnimSetWall;
		material = eMaterialStone;

		animState = eAnimStateNone;
		setAnimState(eAnimStateIdle);
		animSprite.pause(true);

		initExtents(false);

		// one solid box the size of the sprite (its collision data fits the frame)
		collBody.initInstance(getCollData(), this);

		// stand on the tiles or on a wall below
		int groundY = world.getGroundHeight(fpPos, 1797, 1 << eTypeWall, uid);
		// A ground height of 0 leaves the wall where it was placed. Any other height moves it so
		// the bottom of its rough box rests on that height.
		if (groundY != 0)
		{
			fpPos[1] += groundY - collBody.primRough.pmax[1];
		}

		// The wall is made static before its collision is refreshed and it is added to the
		// collision world, so it enters that world as static.
		collideType = eCollideTypeStatic;
		refreshCollision();
		world.insertObjToCollWorld(this);

		setAIState(eAIStateIdle);
	}

	public void loadState(DataInputStream inputStream) throws IOException
	{
		super.loadState(inputStream);

		// The collision body is rebuilt from the loaded state's collision data, as initNewObj does
		// for a new wall.
		collBody.initInstance(getCollData(), this);
	}
}

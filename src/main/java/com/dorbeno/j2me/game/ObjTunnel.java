package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ImageSequence;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A tunnel mouth at one end of a road. Cars come out of it and drive into it; they are drawn between its
// back (frame 0, drawn in the tunnel back layer) and its front (frame 1, drawn in the tunnel front layer).
// Only the roof is solid, so vehicles pass underneath.
public class ObjTunnel extends GameObj
{
	// subType 0: left end of a road, the mouth faces right; subType 1: right end, the mouth faces left
	private static final int eTypeOpenRight = 0;

	// headroom under the roof for the vehicles
	private static final int cfpRoadClearance = 6 << 16;

	// length of road in front of the mouth that must be clear before another car comes out
	private static final int cfpEntranceScanLength = 12 << 16;

	/**
	 * The roof is the only primitive, reused by every rebuild.
	 */
	private CollPrimitive[] collPrims = new CollPrimitive[1];

	public ObjTunnel()
	{
		collBody = new CollBody();
		collPrims[0] = new CollPrimitive();
	}

	public void initNewObj()
	{
		objType = eTypeObstacle;
		animSet = AnimData.eAnimSetTunnel;
		material = eMaterialStone;

		facingRight = (subType == eTypeOpenRight);

		animState = eAnimStateNone;
		setAnimState(eAnimStateIdle);
		animSprite.pause(true);

		initExtents(false);

		// stand on the road
		int groundY = world.getGroundHeight(fpPos, CollRequest.cReqMapGroundHeight, 0, uid);
		// A result of 0 means no road height was found, so the map position is kept.
		if (groundY != 0)
		{
			fpPos[1] = groundY - (fpCollExtents[3] >> 1);
		}

		initCollPrims();
		collBody.initInstance(collPrims, this);

		collideType = eCollideTypeStatic;
		refreshCollision();
		world.insertObjToCollWorld(this);

		drawLayer = eDrawLayerTunnelFront;

		setAIState(eAIStateIdle);
	}

	// the roof: the whole width of the sprite, from its top down to the headroom above the road
	private void initCollPrims()
	{
		ImageSequence gfx = AnimData.animSets[animSet][0];

		// Sprite pixels are converted to metres, using each axis's own scale.
		int w = gfx.getClipRectWidth(0) * TiledLevel.cfpMetresPerScreenPixelX;
		int h = gfx.getClipRectHeight(0) * TiledLevel.cfpMetresPerScreenPixelY;

		tempPos[0] = 0;
		// The box is centred half the clearance up and is the clearance shorter, so its bottom
		// sits that far above the sprite's bottom. For example, a 20 m sprite gets a 14 m roof.
		tempPos[1] = -(cfpRoadClearance >> 1);
		collPrims[0].initAABB(tempPos, w >> 1, (h - cfpRoadClearance) >> 1);
	}

	// true while a car is still on its way out, or something stands on the road in front of the mouth
	public boolean isEntranceBlocked()
	{
		Vector list = world.vecObjectList;
		int n = list.size();

		for (int i = 0; i < n; i++)
		{
			GameObj o = (GameObj)list.elementAt(i);

			// The car is still heading out through this tunnel.
			if (!o.deleted && o.objClass == eObjMovingCar && ((ObjMovingCar)o).objExit == this)
			{
				return true;
			}
		}

		CollPrimitive roof = collBody.primRough;

		// The strip checked starts at the roof edge on the open side and runs outwards.
		if (facingRight)
		{
			tempPos[0] = roof.pmax[0];
			tempPos2[0] = roof.pmax[0] + cfpEntranceScanLength;
		}
		else
		{
			tempPos[0] = roof.pmin[0] - cfpEntranceScanLength;
			tempPos2[0] = roof.pmin[0];
		}

		tempPos[1] = roof.pmin[1];
		// The strip reaches down to one unit above the tunnel's bottom edge.
		tempPos2[1] = fpPos[1] + (fpCollExtents[3] >> 1) - (1 << 16);

		int numFound = world.gatherObjectsInAABB(foundObjList, tempPos, tempPos2, 26);

		for (int i = 0; i < numFound; i++)
		{
			switch (foundObjList[i].objClass)
			{
				case eObjPlayer:
				case eObjObstacle:
				case eObjInteractive:
				case eObjMovingCar:
				case eObjTank:
					return true;
			}
		}

		return false;
	}

	public void paint(Graphics g)
	{
		// The tunnel is painted in both tunnel layers, and the layer being drawn selects the back
		// or front frame.
		animSprite.frame = (GameScreen.currentObjDrawLayer == eDrawLayerTunnelBack) ? 0 : 1;

		super.paint(g);
	}

	public void loadState(DataInputStream inputStream) throws IOException
	{
		super.loadState(inputStream);

		// The roof is not saved, so it is rebuilt after loading.
		initCollPrims();
		collBody.initInstance(collPrims, this);
	}
}

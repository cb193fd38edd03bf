/*
 * Gathers four spawners into one bridge: a left and a right base (ids 28 and 29) and two middle
 * pieces, all anchored on the tile column of the left base. All four parts must be set before
 * activate, deactivate, isPassable or saveState, since each of them dereferences every part.
 * saveState stores the parts as spawner indices and loadState resolves them through
 * Spawner.manager, so both must keep the same field order.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Bridge {
	public boolean active;

	public int fpBoundsLeft, fpBoundsRight;
	
	public Spawner baseLeft;
	public Spawner midLeft;
	public Spawner midRight;
	public Spawner baseRight;
	
	public int baseLeftTileX;
	
	public Bridge() {
		reset();
	}
	
	public void reset() {
		baseLeft = null;
		midLeft = null;
		midRight = null;
		baseRight = null;
		
		baseLeftTileX = 0;
		active = false;
	}
	
	public static int[] tempPos = new int[2], tempPos2 = new int[2];
	
	/**
	 * Accepts a part only if its implied left-base column matches the anchor, which the first part
	 * added to an empty bridge sets. The bridge spans four tiles: base-left at x, the middle
	 * pieces at x+1 and x+2, and base-right at x+3. Example: a left base at tile 10 anchors x=10,
	 * and a right base at tile 13 gives 13-3=10 and is accepted. A part whose slot is already
	 * filled replaces it, and once all four are set, every call returns false.
	 */
	public boolean attemptToAddPart(Spawner s) {
		boolean emptySet = baseLeft == null && baseRight == null && midLeft == null && midRight == null;
		boolean fullSet = baseLeft != null && baseRight != null && midLeft != null && midRight != null;
		
		if (fullSet) return false;
		
		TiledLevel tl = GameScreen.tiledLevel;

		int id = s.id;
		
		int x = -1;
		boolean baseLeftPart = false, baseRightPart = false, midLeftPart = false, midRightPart = false;

		//worldToTilePos(dest, source)
		TiledLevel.worldToTilePos(tempPos, s.fpPos);
		
		if (id == 28) {
			x = tempPos[0];
			baseLeftPart = true;
		}
		else if (id == 29) {
			x = tempPos[0]-3;
			baseRightPart = true;
		}
		else {
			// mid part: look left/right for the base parts
			int left = tl.getMapCode(0, tempPos[0]-1, tempPos[1]);
			int right = tl.getMapCode(0, tempPos[0]+1, tempPos[1]);
			
			// A middle piece is placed by the layer-0 map code of its neighbours. If neither
			// neighbour matches, x stays -1.
			if (left == 28) {
				x = tempPos[0]-1;
				midLeftPart = true;
			}
			else if (right == 29) {
				x = tempPos[0]-2;
				midRightPart = true;
			}
		}
		
		if (emptySet) {
			baseLeftTileX = x;
		}
		
		if (baseLeftTileX != x) {
			return false;
		}
		
		if (baseLeftPart) {
			baseLeft = s;
			// The bounds extend 8 units (8<<16 in 16.16) outward past each base's position, and
			// isPointOnBridge tests against them inclusively.
			fpBoundsLeft = baseLeft.fpPos[0]-(8<<16);
		}
		else if (baseRightPart) {
			baseRight = s;
			fpBoundsRight = baseRight.fpPos[0]+(8<<16);
		}
		else if (midLeftPart) {
			midLeft = s;
		}
		else if (midRightPart) {
			midRight = s;
		}
	
		return true;
	}

	public void activate() {
		active = true;
		baseLeft.notifyAppear();
		midLeft.notifyAppear();
		midRight.notifyAppear();
		baseRight.notifyAppear();
	}

	public void deactivate() {
		active = false;
		baseLeft.notifyDisappear();
		midLeft.notifyDisappear();
		midRight.notifyDisappear();
		baseRight.notifyDisappear();
	}
	
	public boolean isPassable() {
		return baseLeft.numActive == 1 && midLeft.numActive == 1 && midRight.numActive == 1 && baseRight.numActive == 1;
	}

	public boolean isPointOnBridge(int x) {
		return x >= fpBoundsLeft && x <= fpBoundsRight;
	}
	
	public void saveState(DataOutputStream outputStream) throws IOException
	{
		outputStream.writeInt(baseLeft.index);
		outputStream.writeInt(midLeft.index);
		outputStream.writeInt(midRight.index);
		outputStream.writeInt(baseRight.index);

		outputStream.writeInt(baseLeftTileX);
		outputStream.writeInt(active ? 1 : 0);

		outputStream.writeInt(fpBoundsLeft);
		outputStream.writeInt(fpBoundsRight);
	}

	public void loadState(DataInputStream inputStream) throws IOException
	{
		baseLeft = Spawner.manager.getSpawnerByIndex(inputStream.readInt());
		midLeft = Spawner.manager.getSpawnerByIndex(inputStream.readInt());
		midRight = Spawner.manager.getSpawnerByIndex(inputStream.readInt());
		baseRight = Spawner.manager.getSpawnerByIndex(inputStream.readInt());

		baseLeftTileX = inputStream.readInt();
		active = inputStream.readInt() != 0;
		
		fpBoundsLeft = inputStream.readInt();
		fpBoundsRight = inputStream.readInt();
	}
}

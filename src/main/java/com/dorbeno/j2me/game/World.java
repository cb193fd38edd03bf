/*
 * Owns every live game object, the per-class pools of preallocated objects, the per-layer draw
 * lists, and a one-dimensional grid of cells along x that serves as the broadphase for all
 * collision and range queries. Each frame, updateObjectMovementAndCollision moves objects, has
 * testColl fill the shared contact buffer, and runs updateContactForces once with full response
 * and then over several penalty-only passes, before rest detection and damage processing. Queries
 * visit the cells covered by an x-range and test a multi-cell object in only one of them. Scratch
 * vectors and a CollRequest are static and shared between methods. Saving needs setSaveIndices
 * before both save passes, and loading runs loadObjectsFirstPass to rebuild objects in saved order
 * before loadState fills them.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

class World
{
	/**
	 * Collision passes after the first one; the smaller count is chosen when
	 * Application.crapDevice is set.
	 */
	public static final int cMaxCollIterationsNormal = 8;
	public static final int cMaxCollIterationsCrap = 2;

	public static final int cfpHackMaxPenetrationDepth = 0x00010000;
	public static final int cfpForceWakeUpImpactSpeed 	= (8<<16);
	/**
	 * Rest thresholds in 16.16 fixed point, used by updateObjRest: an object must stay under the
	 * enter limits to count toward rest, and only going over the higher exit limits resets the
	 * count or wakes it, so speeds between the two give hysteresis.
	 */
	public static final int cfpRestExitMinSpeed		  	= (8<<16);
	public static final int cfpRestExitMinRotSpeed	 	= (12<<16);
	public static final int cfpRestEnterMaxSpeed 	  	= (4<<16);
	public static final int cfpRestEnterMaxRotSpeed  	= (6<<16);
	/**
	 * A calm object goes to rest on its 61st counted frame, because updateObjRest tests
	 * atRestFrames > cNumRestFrames.
	 */
	public static final int cNumRestFrames 		  	= 60;
	public static final int cfpGravity				  	= 3276800;

	/**
	 * Capacities of tempObjList and contactPairs; every contact pair and every newly damaged
	 * object in a frame takes one slot.
	 */
	private static final int cMaxTempObj  			  	= 80;
	private static final int cMaxContacts 			  	= 80;

	/**
	 * Cell width 8.0 in 16.16, equal to 1 << cfpCellShift, so x >> 19 gives a cell index; for
	 * example x = 20.0 (1310720) falls in cell 2.
	 */
	public static final int cfpCellWidth 			  	= 524288;
	public static final int cfpCellShift 			  	= 19;

	/**
	 * All allocated objects, including ones flagged deleted that refreshGameObjList has not yet
	 * removed.
	 */
	public Vector vecObjectList = new Vector();
	/**
	 * Pools indexed by object class; an entry is null when the current pool table gives that class
	 * no objects.
	 */
	public Vector vecFreeLists[] = new Vector[GameObj.eNumObjClasses];

	public static GameLogic game;
	public static World instance;

	public static boolean insertLoadedObjToCollWorld;

	public int numSavedObjects;

	/**
	 * resetGameObjs indexes the outer array by level, so only level 0 has a table here; each row
	 * is a flat list of (class, count) pairs.
	 */
	private static int objPoolSizes[][] =
	{
		{
			// class, count
			4, 40,
			1, 15,
			2, 10,
			3, 10,
			8, 10,
			10, 30,
			11, 20,
			12, 10,
			16, 15,
			24, 5,
			29, 5,
			25, 10,
			23, 5,
			22, 5,
			13, 10,
			9, 10,
			19, 15,
			20, 10,
			21, 10,
			18, 10,
			26, 5,
			27, 1,
			28, 5,
			15, 10,
			7, 2,
			14, 5,
			5, 5,
			31, 8,
			30, 1,
			32, 40,
		}
	};

	/**
	 * One list per draw layer, built by refreshObjectDrawOrder and emptied by
	 * clearObjectDrawOrder.
	 */
	public Vector vecObjectDrawLists[] = new Vector[GameObj.eNumDrawLayer];

	/**
	 * Cell grid built by resetLevel; lastCell is the clamp limit for every computed cell index.
	 */
	public int numCells;
	public int lastCell;
	public Vector vecCells[] = null;
	public Vector activeCells = new Vector();


	/**
	 * Shared request for the frame solver, tunneling ray casts, the claw test and checkTelefrag;
	 * each use calls set() first.
	 */
	private static CollRequest tempReq = new CollRequest();

	/**
	 * Contact pairs recorded by testColl and checkClawCollision; numContacts is how many of them
	 * are valid for the current pass.
	 */
	private CollContactPair contactPairs[] = new CollContactPair[cMaxContacts];
	private int numContacts;

	/**
	 * Scratch vectors shared by several methods, so a value in them does not survive a call to
	 * another method that writes them.
	 */
	public static int tempPos[] = new int[2];
	public static int tempPos2[] = new int[2];
	public static int tempPos3[] = new int[2];
	public static int tempDir[] = new int[2];
	public static int tempRect[] = new int[4];

	/**
	 * Objects that took collision damage this frame, each listed once, processed at the end of
	 * updateObjectMovementAndCollision.
	 */
	private int numTempObj;
	private GameObj tempObjList[] = new GameObj[cMaxTempObj];

	public World()
	{
		// Publishes this world through the static fields that other classes read.
		instance = this;
		GameScreen.world = this;
		GameObj.world = this;
		Spawner.world = this;
		PlaneManager.world = this;

		// Pairs are allocated once and overwritten on each pass, so recording contacts allocates
		// nothing.
		for(int i = 0; i < cMaxContacts; i ++ )
			contactPairs[i] = new CollContactPair();
	}

	public void reset()
	{
	}

	public void resetLevel()
	{
		// The grid covers the level width; for example fpWorldMaxX = 100.0 (6553600) gives 6553600
		// >> 19 = 12 cells, numbered 0 to 11. New empty vectors drop anything inserted for the
		// previous level.
		numCells = (TiledLevel.fpWorldMaxX >> cfpCellShift);

		lastCell = numCells - 1;
		vecCells = new Vector[numCells];
		for(int i = 0; i < numCells; i++)
		{
			vecCells[i] = new Vector();
		}
	}

	/**
	 * Releases every live and pooled object, rebuilds the pools from the table row for level,
	 * resets the draw lists and allocates the player.
	 */
	public void resetGameObjs(int level)
	{
		for(int i = 0; i < vecObjectList.size(); i++)
		{
			GameObj gameObj = (GameObj)vecObjectList.elementAt(i);
			// removeRefs(false) is used here because these objects are not going back to a pool.
			gameObj.removeRefs(false);
		}

		vecObjectList.clear();
		for(int i = 0; i < vecFreeLists.length; i++)
		{
			Vector vecFreeList = vecFreeLists[i];

			if (vecFreeList != null)
			{
				for (int j = 0; j < vecFreeList.size(); j++)
				{
					GameObj obj = (GameObj) vecFreeList.elementAt(j);
					obj.removeRefs(false);
				}

				vecFreeList.clear();
				// Nulling the slot leaves no pool for a class that the new table does not list.
				vecFreeLists[i] = null;
			}

		}

		// We need preallocated objects!!
		{
			int sizes[] = objPoolSizes[level];

			for (int i = 0, c = sizes.length >> 1; i < c; i++)
			{
				int type = sizes[i * 2];
				int needed = sizes[i * 2 + 1];

				// A zero count leaves that class without a pool, so allocateGameObj creates its
				// objects with GameObj.newObj.
				if (needed == 0)
				{
					vecFreeLists[type] = null;
				}
				else
				{
					Vector vecFreeList = new Vector();
					vecFreeLists[type] = vecFreeList;

					for (int j = 0; j < needed; j++)
					{
						GameObj obj = GameObj.newObj(type);
						obj.reset();
						// The flag makes refreshGameObjList return this object to its pool instead
						// of dropping it.
						obj.preallocated = true;

						vecFreeList.addElement(obj);
					}
				}
			}
		}

		// Lists are created on the first call and only cleared afterwards.
		for(int i = 0; i < vecObjectDrawLists.length; i++)
		{
			if(vecObjectDrawLists[i] == null)
				vecObjectDrawLists[i] = new Vector();
			else
				vecObjectDrawLists[i].clear();
		}

		// vecObjectList was just cleared, so the player becomes its first element, which
		// loadObjectsFirstPass relies on when it gives index 0 to the player.
		GameLogic.player = (ObjPlayer)allocateGameObj(GameObj.eObjPlayer);
	}

	/**
	 * Pops the last object from the class pool, or creates one when the pool is missing or empty,
	 * then resets it and appends it to vecObjectList. The object is not placed in the collision
	 * cells here.
	 */
	public GameObj allocateGameObj(int type)
	{
		GameObj obj = null;
		Vector vecFreeList = vecFreeLists[type];

		// take a preallocated object if the pool has one left
		if(vecFreeList != null)
		{
			// Taking from the end keeps the Vector removal from shifting elements; n is -1 when
			// the pool is empty.
			int n = vecFreeList.size() - 1;

			if(n >= 0)
			{
				obj = (GameObj)vecFreeList.elementAt(n);
				vecFreeList.removeElementAt(n);
			}
		}

		// Need to allocate a new one
		if(obj == null)
			obj = GameObj.newObj(type);

		// Reset runs on pooled and new objects alike, so a reused object carries no state from its
		// last use.
		obj.reset();
		obj.deleted = false;

		vecObjectList.addElement(obj);

		return obj;
	}

	/**
	 * Removes deleted objects from vecObjectList and returns preallocated ones to their class
	 * pool.
	 */
	public void refreshGameObjList()
	{
		Vector list = vecObjectList;

		// remove objects marked for deletion
		int n = list.size();

		for(int i = 0; i < n; i++)
		{
			GameObj obj = (GameObj)list.elementAt(i);

			if(obj.deleted)
			{
				// The preallocated flag is passed so removeRefs can treat pooled objects
				// differently.
				obj.removeRefs(obj.preallocated);

				if(obj.preallocated)
				{
					Vector vecFreeList = vecFreeLists[obj.objClass];
					vecFreeList.addElement(obj);
				}

				// After removal the next element moves into slot i, so i and n both step back; for
				// example when slot 3 is removed the element from slot 4 is checked next at 3.
				list.removeElementAt(i);
				i--;
				n--;
			}
		}
	}

	/**
	 * Numbers saveable objects 0, 1, 2 and so on in list order and marks the rest -1; for objects
	 * A (saveable), B (not), C (saveable) this gives 0, -1, 1 and numSavedObjects = 2. Both save
	 * passes filter on allocIndex >= 0, so they see the same objects in the same order.
	 */
	public void setSaveIndices()
	{
		Vector list = vecObjectList;

		int n = list.size();
		numSavedObjects = 0;

		for(int i = 0; i < n; i++)
		{
			GameObj obj = (GameObj)list.elementAt(i);

			if ( obj.canSave() )
			{
				obj.allocIndex = numSavedObjects++;
			}
			else
			{
				obj.allocIndex = -1;
			}
		}
	}

	/**
	 * Appends visible, undeleted objects to their layer lists without clearing them first, so
	 * clearObjectDrawOrder must run between calls or objects are listed twice.
	 */
	public void refreshObjectDrawOrder()
	{
		Vector objList = vecObjectList;

		int n = objList.size();

		for(int i = 0; i < n; i++)
		{
			GameObj obj = (GameObj)objList.elementAt(i);

			 if(!obj.deleted && !obj.hidden)
			 {
				int layer = obj.getDrawLayer();

				// -1 means the object has no draw layer
				 if(layer != GameObj.eDrawLayerNone)
				 	vecObjectDrawLists[layer].addElement(obj);

				 // Tunnel-front objects also go into the tunnel-back layer, so they are drawn in
				 // both layers.
				 if(layer == GameObj.eDrawLayerTunnelFront)
				 	vecObjectDrawLists[GameObj.eDrawLayerTunnelBack].addElement(obj);
			 }
		}
	}

	public void clearObjectDrawOrder()
	{
		for(int i = 0; i < GameObj.eNumDrawLayer; i++)
			vecObjectDrawLists[i].clear();
	}

	/**
	 * Request and end point kept for getGroundHeight so the query allocates nothing.
	 */
	public CollRequest ghReq = new CollRequest();

	public int ghEndPos[] = new int[2];

	/**
	 * Casts a vertical ray from fpPos to the world's maximum y and returns the hit y, the start y
	 * when the start is already in solid space, or 0 when nothing is hit.
	 */
	public int getGroundHeight(int fpPos[], int reqFlags, int typeFlags, int ignoreUID)
	{
		ghEndPos[0] = fpPos[0];
		// One less than fpWorldMaxY keeps the ray end inside the world.
		ghEndPos[1] = TiledLevel.fpWorldMaxY - 1;

		int res = 0;

		CollRequest req = ghReq;

		req.set(CollRequest.eFlagIsGroundHeightTest|reqFlags, typeFlags, ignoreUID);

		if(testRay(req, fpPos, ghEndPos))
		{
			if ( req.inSolidSpace )
				res = fpPos[1];
			else
				res = req.fpHitPos[1];
		}

		return res;
	}

	/**
	 * Adds obj to every cell its rough bounds cover along x and stores that range for later
	 * removal. Bounds from 7.5 to 9.0 give cells 0 and 1; bounds outside the world clamp to the
	 * edge cells. Calling it on an object already inserted adds it twice, so moved objects go
	 * through refreshObjInCollWorld.
	 */
	public void insertObjToCollWorld(GameObj obj)
	{
		CollBody cb = obj.collBody;
		int minCell,maxCell;
		minCell = (cb.primRough.pmin[0]) >> cfpCellShift;
		maxCell = (cb.primRough.pmax[0]) >> cfpCellShift;

		if(minCell < 0)
			minCell = 0;
		else
			if(minCell > lastCell)
				minCell = lastCell;

		if(maxCell < 0)
			maxCell = 0;
		else
			if(maxCell > lastCell)
				maxCell = lastCell;

		for(int i = minCell; i <= maxCell; i++)
		{
			Vector v = vecCells[i];
			v.addElement(obj);
		}

		obj.collCellMin = minCell;
		obj.collCellMax = maxCell;
	}

	/**
	 * Uses the stored cell range rather than the current bounds, so it still finds the object
	 * after it moved; the -1 it leaves is what testColl reads as not inserted.
	 */
	public void removeObjFromCollWorld(GameObj obj)
	{
		for(int i = obj.collCellMin; i <= obj.collCellMax; i++)
		{
			Vector v = vecCells[i];
			v.removeElement(obj);
		}

		obj.collCellMin = -1;
		obj.collCellMax = -1;
	}

	/**
	 * Moves obj between cells by touching only the cells leaving or entering its range. From old
	 * 2..4 to new 3..5 the first block removes cell 2, the last block adds cell 5, and the two
	 * middle blocks do nothing. For disjoint ranges the clamps keep each block inside the old or
	 * the new range.
	 */
	public void refreshObjInCollWorld(GameObj obj)
	{
		CollBody cb = obj.collBody;
		int minCellNew,maxCellNew;
		minCellNew = (cb.primRough.pmin[0])  >> cfpCellShift;
		maxCellNew = (cb.primRough.pmax[0]) >> cfpCellShift;

		if(minCellNew < 0)
			minCellNew = 0;
		else
			if(minCellNew > lastCell)
				minCellNew = lastCell;

		if(maxCellNew < 0)
			maxCellNew = 0;
		else
			if(maxCellNew > lastCell)
				maxCellNew = lastCell;

		int minCellOld = obj.collCellMin;
		int maxCellOld = obj.collCellMax;

		// Most moves stay inside the same cells, so this early return skips all Vector work.
		if(minCellOld == minCellNew && maxCellOld == maxCellNew)
			return;

		if(minCellNew > minCellOld)
		{
			int minCell = minCellOld;
			int maxCell = minCellNew - 1;

			if(maxCell >= maxCellOld)
				maxCell = maxCellOld;

			for(int i = minCell; i <= maxCell; i++)
			{
				Vector v = vecCells[i];
				v.remove(obj);
			}
		}

		if(maxCellNew < maxCellOld)
		{
			int minCell = maxCellNew + 1;
			int maxCell = maxCellOld;

			if(minCell <= minCellOld)
				minCell = minCellOld;

			for(int i = minCell; i <= maxCell; i++)
			{
				Vector v = vecCells[i];
				v.remove(obj);
			}
		}

		if(minCellNew < minCellOld)
		{
			int minCell = minCellNew;
			int maxCell = minCellOld - 1;

			if(maxCell >= maxCellNew)
				maxCell = maxCellNew;

			for(int i = minCell; i <= maxCell; i++)
			{
				Vector v = vecCells[i];
				v.addElement(obj);
			}
		}

		if(maxCellNew > maxCellOld)
		{
			int minCell = maxCellOld + 1;
			int maxCell = maxCellNew;

			if(minCell <= minCellNew)
				minCell = minCellNew;

			for(int i = minCell; i <= maxCell; i++)
			{
				Vector v = vecCells[i];
				v.addElement(obj);
			}
		}

		obj.collCellMin = minCellNew;
		obj.collCellMax = maxCellNew;
	}

	/**
	 * Tests a ray against the tile map and then against objects, depending on the request flags,
	 * and returns whether anything was hit. When the request asks for no detail flags, the first
	 * hit ends the test. Otherwise req.hitObj keeps the last object hit in the first cell that had
	 * a hit.
	 */
	public boolean testRay(CollRequest req, int fpRayFrom[], int fpRayTo[])
	{
		boolean collided = false;

		boolean checkFirstHit = ((req.reqFlags&CollRequest.cGetFlags) == 0);
		boolean checkTileMap = ((req.reqFlags&CollRequest.eFlagTestMap) != 0);
		boolean checkObjs = ((req.reqFlags&CollRequest.cReqBooleanObjOnly)!=0);

		if(checkTileMap)
		{
			TiledLevel tlevel = GameScreen.tiledLevel;

			if(tlevel.collTestRay(req, fpRayFrom[0], fpRayFrom[1], fpRayTo[0], fpRayTo[1]))
			{
				collided = true;

				if(checkFirstHit)
					return true;
			}
		}

		if(checkObjs)
		{
			boolean checkObjsStatic = ((req.reqFlags&CollRequest.eFlagTestStaticObjs)!=0);
			boolean checkObjsDynamic = ((req.reqFlags&CollRequest.eFlagTestDynamicObjs)!=0);
			int reqObjTypeFlags = req.typeFlags;

			// Start and end cells are not sorted: for a ray going left, minCell is the larger
			// index and the loop walks downward.
			int minCell = (fpRayFrom[0])>>cfpCellShift;
			int maxCell = (fpRayTo[0])>>cfpCellShift;

			if(minCell < 0)
				minCell = 0;
			else
				if(minCell > lastCell)
					minCell = lastCell;

			if(maxCell < 0)
				maxCell = 0;
			else
				if(maxCell > lastCell)
					maxCell = lastCell;

			int step = (fpRayTo[0] < fpRayFrom[0]) ? -1 : 1;

			// Walks from the start cell to the end cell in the ray's direction and stops after the
			// cell that set hitObj. From cell 5 to cell 2 with step -1, i = 5, 4, 3 pass because
			// (i < 2) equals (step > 0), both false; i = 2 passes as the end cell; i = 1 fails.
			for(int i = minCell; (i == maxCell || (i < maxCell) == (step > 0)) && req.hitObj == null; i += step)
			{
				Vector v = vecCells[i];

				int n = v.size();

				for(int j = 0; j < n; j++)
				{
					GameObj gameObj = (GameObj)v.elementAt(j);

					if(gameObj.uid == req.ignoreObjID)
						continue;

					if(gameObj.collideType == GameObj.eCollideTypeStatic && !checkObjsStatic)
						continue;

					if(gameObj.collideType == GameObj.eCollideTypeDynamic && !checkObjsDynamic)
						continue;

					// Shift binds tighter than &, so this is (1 << objType) & flags: the object
					// type must be enabled in the request mask.
					if((1<<gameObj.objType&reqObjTypeFlags) == 0)
						continue;

					CollBody cb = gameObj.collBody;
					int objMinCell = (cb.primRough.pmin[0])>>cfpCellShift;
					int objMaxCell =  (cb.primRough.pmax[0])>>cfpCellShift;

					// A multi-cell object is tested only in the first cell the ray reaches it in:
					// the start cell, or its min cell when walking right, or its max cell when
					// walking left. An object on cells 3..4 hit by a rightward ray from cell 1 is
					// tested in cell 3 and skipped in cell 4.
					if(!(i==minCell || i ==(step > 0?objMinCell:objMaxCell)))
						continue;

					if(cb.collTestRay(req, fpRayFrom, fpRayTo))
					{
						collided = true;
						// Setting hitObj also ends the cell walk once this cell is done.
						req.hitObj = gameObj;

						if(checkFirstHit)
							break;
					}

				}
			}
		}

		return collided;
	}

	/**
	 * Tests one object's body against the tile map and against objects in its cells, counts
	 * collisions on both sides, records shallow contacts as pairs for updateContactForces, adds
	 * their depth and normal to the objects' totals, and queues deep tile-map hits for damage.
	 * Returns true on any collision.
	 */
	public boolean testColl(CollRequest req, GameObj gameObj)
	{
		boolean collided = false;

		CollBody cb = gameObj.collBody;

		if(cb == null)
			return false;

		boolean checkFirstHit = ((req.reqFlags&CollRequest.cGetFlags)==0);
		boolean checkTileMap = ((req.reqFlags&CollRequest.eFlagTestMap)!=0);
		boolean checkObjs = ((req.reqFlags&CollRequest.cReqBooleanObjOnly)!=0);
		// collCellMin is -1 after removeObjFromCollWorld, so this tells whether the object sits in
		// the cell grid.
		boolean objInCollWorld = (gameObj.collCellMin >= 0);

		boolean gotTileMapColl = false;

		if(checkTileMap)
		{
			if(cb.collTestTileMap(req))
			{
				collided = true;

				gameObj.numCollisions++;
				// numCollisions is cleared before every pass but maxNumCollisions only at frame
				// start, so it keeps the most contacts seen in any pass; later passes use it to
				// pick which objects to retest.
				gameObj.maxNumCollisions = (gameObj.numCollisions > gameObj.maxNumCollisions)?gameObj.numCollisions:gameObj.maxNumCollisions;

				if(checkFirstHit)
					return true;

				// A shallow contact becomes a pair whose second object is null;
				// updateContactForces treats null as static, so the object takes the whole
				// response.
				if(!req.deepContact && !req.inSolidSpace)
				{
					CollContactPair contactPair = contactPairs[numContacts++];

					for ( int i=0 ; i < 2 ; ++i)
					{
						req.contacts[i].copyTo( contactPair.contacts[i] );
					}

					contactPair.objs[0] = gameObj;
					contactPair.objs[1] = null;

					contactPair.fpContactDepth = req.fpContactDepth;
					contactPair.fpNormal[0] = req.fpHitNormal[0];
					contactPair.fpNormal[1] = req.fpHitNormal[1];

					gameObj.fpTotalPenetrationDepth += req.fpContactDepth;
					gameObj.fpPenetrationNormal[0] += req.fpHitNormal[0];
					gameObj.fpPenetrationNormal[1] += req.fpHitNormal[1];

					gotTileMapColl = true;
				}
				// deep contact: only register damage when the object centre is inside solid tiles
				else if(GameScreen.tiledLevel.collTestPointWorldSpace(gameObj.fpPos[0], gameObj.fpPos[1], false))
				{
					gameObj.gotDeepCollision = true;

					// The damage total is still 0 only before the object is queued, and the
					// increment makes it nonzero, so later hits this frame do not queue it twice.
					if(gameObj.fpTotalCollDamage == 0)
					{
						tempObjList[numTempObj++] = gameObj;
						gameObj.fpDamagePos[0] = gameObj.fpPos[0];
						gameObj.fpDamagePos[1] = gameObj.fpPos[1];
						gameObj.fpTotalCollDamage++;
					}
				}
			}
			else
			{
				// A frame without tile-map contact records the player's position as its last good
				// one.
				if ( gameObj == GameLogic.player )
				{
					GameLogic.player.fpLastGoodPos[0] = gameObj.fpPos[0];
					GameLogic.player.fpLastGoodPos[1] = gameObj.fpPos[1];
				}
			}
		}

		if(checkObjs)
		{
			boolean checkObjsStatic = ((req.reqFlags&CollRequest.eFlagTestStaticObjs)!=0);
			boolean checkObjsDynamic = ((req.reqFlags&CollRequest.eFlagTestDynamicObjs)!=0);
			int reqObjTypeFlags = req.typeFlags;

			int minCell = (cb.primRough.pmin[0])>>cfpCellShift;
			int maxCell = (cb.primRough.pmax[0])>>cfpCellShift;

			if(minCell < 0)
				minCell = 0;
			else
				if(minCell > lastCell)
					minCell = lastCell;

			if(maxCell < 0)
				maxCell = 0;
			else
				if(maxCell > lastCell)
					maxCell = lastCell;

			for(int i = minCell; i <= maxCell; i++)
			{
				Vector v = vecCells[i];
				int n = v.size();

				for(int j = 0; j < n; j++)
				{
					GameObj gameObjOther = (GameObj)v.elementAt(j);

					if(gameObjOther == gameObj || gameObjOther.uid == req.ignoreObjID)
						continue;

					// Limits each pair to one test per pass: an inserted object skips others whose
					// pass number is not lower than its own. If A is tested before B, A (pass 1)
					// tests B (still 0) and B (pass 1) then skips A. Objects never given a pass
					// number stay at 0 and are always tested.
					if(objInCollWorld)
					{
						if(gameObjOther.numCollPasses >= gameObj.numCollPasses)
							continue;
					}

					if(gameObjOther.collideType == GameObj.eCollideTypeStatic && !checkObjsStatic)
						continue;

					if((gameObjOther.collideType) == GameObj.eCollideTypeDynamic && !checkObjsDynamic)
						continue;

					if((1<<gameObjOther.objType&reqObjTypeFlags) == 0)
						continue;

					// object is not configured to collide with this type
					if((gameObjOther.collideTypeFlags&(1<<gameObj.objType)) == 0)
						continue;

					if(gameObj.ignoreTunnelCollision && gameObjOther.objClass == GameObj.eObjTunnel)
						continue;

					CollBody cb2 = gameObjOther.collBody;

					int minCell2 = (cb2.primRough.pmin[0])>>cfpCellShift;
					int maxCell2 = (cb2.primRough.pmax[0])>>cfpCellShift;

					// An object overlapping several of this body's cells is tested only in the
					// body's first cell or in the other object's own first cell. With this body on
					// cells 2..3 and the other on 1..3, the pair is tested at cell 2 and skipped
					// at cell 3.
					if(!(i == minCell || i == minCell2))
						continue;

					boolean found = cb.collTest(req, cb2);

					if(found)
					{
						if (gameObj == GameLogic.player || gameObjOther == GameLogic.player)
						{
							// a collision between the player and his grabbed object while touching the tilemap forces a drop
							if ((GameLogic.player.grabbedObj == gameObj || gameObjOther == GameLogic.player.grabbedObj) &&
									gotTileMapColl)
							{
								GameLogic.player.forceDrop = true;
								// This pair is dropped: no contact, no hit count and no hitObj.
								continue;
							}
						}

						collided = true;
						req.hitObj = gameObjOther;

						gameObj.numCollisions++;
						gameObjOther.numCollisions++;

						gameObj.maxNumCollisions = (gameObj.numCollisions > gameObj.maxNumCollisions)?gameObj.numCollisions:gameObj.maxNumCollisions;
						gameObjOther.maxNumCollisions = (gameObjOther.numCollisions > gameObjOther.maxNumCollisions)?gameObjOther.numCollisions:gameObjOther.maxNumCollisions;

						// The break leaves only this cell's list; later cells are still scanned.
						if(checkFirstHit)
							break;

						// Both objects take the same depth and normal, so each object's totals sum
						// every contact it takes part in.
						if(!req.deepContact && !req.inSolidSpace)
						{
							CollContactPair contactPair = contactPairs[numContacts++];

							for ( int i2=0 ; i2 < 2 ; ++i2)
							{
								req.contacts[i2].copyTo( contactPair.contacts[i2] );
							}

							contactPair.objs[0] = gameObj;
							contactPair.objs[1] = gameObjOther;

							contactPair.fpContactDepth = req.fpContactDepth;
							contactPair.fpNormal[0] = req.fpHitNormal[0];
							contactPair.fpNormal[1] = req.fpHitNormal[1];

							gameObj.fpTotalPenetrationDepth += req.fpContactDepth;
							gameObjOther.fpTotalPenetrationDepth += req.fpContactDepth;

							gameObj.fpPenetrationNormal[0] += req.fpHitNormal[0];
							gameObj.fpPenetrationNormal[1] += req.fpHitNormal[1];

							gameObjOther.fpPenetrationNormal[0] += req.fpHitNormal[0];
							gameObjOther.fpPenetrationNormal[1] += req.fpHitNormal[1];
						}
					}
				}
			}
		}

		return collided;
	}

	// move objects, then solve and apply collision forces over several passes
	public void updateObjectMovementAndCollision()
	{
		// Runs in fixed order: save last poses and integrate, fix tunneling, reset counters; a
		// first collision pass with full response; then a loop of penalty moves and retests; then
		// rest detection and queued damage. With 8 iterations the retest block runs 8 times and
		// the penalty move 9 times, because the loop breaks after the move once iter reaches 0.
		GameObj gameObj;
		int n;

		Vector objList = vecObjectList;
		n = objList.size();

		int thisCollisionPass = 1;

		for ( int i = 0; i < n; i++)
		{
			gameObj = (GameObj)objList.elementAt(i);

			if (gameObj.deleted)
				continue;

			// Last pose is kept for the tunneling ray in checkFixObjTunneling and for the speed
			// estimate in updateObjRest.
			gameObj.fpLastPos[0] = gameObj.fpPos[0];
			gameObj.fpLastPos[1] = gameObj.fpPos[1];
			gameObj.fpLastRot = gameObj.fpRot;

			// Resting objects drop their forces instead of integrating, so they stay put until
			// woken.
			if ( gameObj.atRest )
			{
				gameObj.resetAllForce();
			}
			else
			{
				gameObj.updateMovement();
			}

			// check if this object needs to be fixed because of tunneling
			if ( gameObj.collBody != null )
			{
				if ( (gameObj.collideType & GameObj.eCollideFlagSender) != 0 )
				{
					if ( !gameObj.atRest )
						checkFixObjTunneling( gameObj );
				}
			}

			// Pass number 0 marks an object not tested yet this frame, which the pass filter in
			// testColl depends on.
			gameObj.numCollPasses = 0;
			gameObj.numCollisions = 0;
			gameObj.maxNumCollisions = 0;
			gameObj.fpTotalPenetrationDepth = 0;
			gameObj.fpTotalCollDamage = 0;
			gameObj.instantDestructionHit = false;
			gameObj.fpPenetrationNormal[0] = gameObj.fpPenetrationNormal[1] = 0;
		}

		// Contacts and the damage queue are refilled from empty each frame.
		numContacts = 0;
		numTempObj = 0;

		CollRequest req;

		for ( int i = 0; i < n; i++)
		{
			gameObj = (GameObj)objList.elementAt(i);

			if ( gameObj.deleted || gameObj.collBody == null || (gameObj.collideType&GameObj.eCollideFlagSender) == 0)
				continue;

			// The pass number is set before the test so later senders see this object as already
			// handled.
			gameObj.numCollPasses = 1;

			req = tempReq;
			req.set(CollRequest.cReqAll, gameObj.collideTypeFlags, -1);

			testColl(req, gameObj);
		}

		// The first pass uses the full response: notifications, impulses and damage.
		fixObjContactNormals();
		updateContactForces(false);

		int maxCollIterations = Application.crapDevice ? cMaxCollIterationsCrap : cMaxCollIterationsNormal;
		int iter = maxCollIterations;
		while(true)
		{
			// move after collision
			for ( int i = 0; i < n; i++)
			{
				gameObj = (GameObj)objList.elementAt(i);

				if (!gameObj.deleted)
				{
					// The summed penalty force is applied directly as a displacement, and the
					// rotation wraps to 24 bits.
					if ( 	(gameObj.fpTotalPenaltyForce[0] != 0 || gameObj.fpTotalPenaltyForce[1] != 0 ||
							 gameObj.fpTotalPenaltyTorque != 0) )
					{
						gameObj.fpPos[0] = gameObj.fpPos[0] + gameObj.fpTotalPenaltyForce[0];
						gameObj.fpPos[1] = gameObj.fpPos[1] + gameObj.fpTotalPenaltyForce[1];
						gameObj.fpRot = (gameObj.fpRot + gameObj.fpTotalPenaltyTorque) & 0xffffff;
						gameObj.resetPenaltyForce();
						gameObj.refreshCollision();
					}
				}
			}

			if ( iter == 0 )
				break;

			numContacts = 0;

			// A new pass number lets retested objects test each other again, while an object
			// already retested in this pass is still skipped.
			thisCollisionPass++;

			for ( int i = 0; i < n; i++)
			{
				gameObj = (GameObj)objList.elementAt(i);

				// Only objects that took part in a pass get their per-pass totals cleared.
				if(gameObj.numCollPasses > 0)
				{
					gameObj.numCollisions = 0;
					gameObj.fpTotalPenetrationDepth = 0;
					gameObj.fpPenetrationNormal[0] = gameObj.fpPenetrationNormal[1] = 0;
				}
			}

			for ( int i = 0; i < n; i++)
			{
				gameObj = (GameObj)objList.elementAt(i);

				if(gameObj.numCollPasses > 0)
				{
					// retest objects with several contacts, and every object on the first two extra passes
					if (gameObj.maxNumCollisions >= 2 || iter >= (maxCollIterations - 1))
					{
						gameObj.numCollPasses = thisCollisionPass;

						req = tempReq;
						req.set(CollRequest.cReqAll, gameObj.collideTypeFlags, -1);

						testColl(req, gameObj);
					}
				}
			}

			fixObjContactNormals();
			// Later passes only push objects apart, without impulses, notifications or damage.
			updateContactForces(true);

			iter--;
		}

		updateObjRest();

		GameLogic.player.updateChainAndClawMovementAfterCollision();

		// Damage is handled after all passes so each object gets its total for the frame once.
		for ( int i = 0; i < numTempObj; i++ )
		{
			GameObj obj = tempObjList[i];
			obj.processCollDamage();
		}
	}

	/**
	 * If the object moved farther this frame than its smaller rough radius (an eighth of it for
	 * the player), casts a ray from its last to its current position. On a hit the player returns
	 * to its last position and loses all force, while other objects move half the hit distance
	 * along their move direction. Returns true when a correction was made.
	 */
	public boolean checkFixObjTunneling( GameObj obj )
	{
		int fpRadius = (obj.collBody.primRough.r0 < obj.collBody.primRough.r1) ?
				obj.collBody.primRough.r0 : obj.collBody.primRough.r1;

		if(obj == GameLogic.player)
			fpRadius >>= 3;

		tempPos[0] = obj.fpPos[0] - obj.fpLastPos[0];
		tempPos[1] = obj.fpPos[1] - obj.fpLastPos[1];

		if(GameObj.isVectorLengthInRange(tempPos, fpRadius))
			return false;

		CollRequest req = tempReq;
		// The object's own uid is ignored so the ray does not hit its own body.
		req.set(CollRequest.cReqTunnelingRayCast, -1, obj.uid);

		if(testRay(req, obj.fpLastPos, obj.fpPos))
		{
			if(obj == GameLogic.player)
			{
				obj.fpPos[0] = obj.fpLastPos[0];
				obj.fpPos[1] = obj.fpLastPos[1];
				obj.resetAllForce();
			}
			else
			{
				// move halfway to the hit point
				int fpScale = (req.fpHitRayT>>1);

				tempPos[0] = obj.fpPos[0] - obj.fpLastPos[0];
				tempPos[1] = obj.fpPos[1] - obj.fpLastPos[1];
				VecMath.norm2d(tempPos, tempPos);

				// The 64-bit product keeps the 16.16 multiply from overflowing before the shift.
				obj.fpPos[0] = obj.fpLastPos[0] + (int)(((long)tempPos[0]*fpScale)>>16);
				obj.fpPos[1] = obj.fpLastPos[1] + (int)(((long)tempPos[1]*fpScale)>>16);
			}

			obj.refreshCollision();
			return true;
		}

		return false;
	}

	/**
	 * Applies the same long-move ray check to the claw, with an eighth of its rough radius. On a
	 * hit the claw goes back to fpLastClawPos; a held NPC takes point damage, a held object is
	 * dropped at the grab point and pushed off the surface, and without a held object the claw is
	 * set to retract.
	 */
	public void checkFixClawTunneling( int fpLastClawPos[] )
	{
		ObjPlayer player = GameLogic.player;
		CollBody cb = player.collBodyClaw;
		int fpClawPos[] = player.fpPosClaw;
		int fpRadius = cb.primRough.r0;
		fpRadius >>= 3;

		tempPos[0] = fpClawPos[0] - fpLastClawPos[0];
		tempPos[1] = fpClawPos[1] - fpLastClawPos[1];

		if(GameObj.isVectorLengthInRange(tempPos, fpRadius))
			return;

		CollRequest req = tempReq;
		req.set(CollRequest.cReqTunnelingRayCast, -1, player.uid);
		if(testRay(req, fpLastClawPos, fpClawPos))
		{
			player.fpPosClaw[0] = fpLastClawPos[0];
			player.fpPosClaw[1] = fpLastClawPos[1];

			player.refreshClawCollision();
			player.refreshClawGrabPos();

			if ( player.grabbedObj != null && player.grabbedObj.objType == GameObj.eTypeNPC )
			{
				player.grabbedObj.inflictPointDamage( 655360, false, false, false, req.fpHitPos );
			}

			if ( player.grabbedObj != null )
			{
				player.forceDrop = true;
				player.grabbedObj.fpPos[0] = player.fpPosClawGrab[0];
				player.grabbedObj.fpPos[1] = player.fpPosClawGrab[1];

				player.grabbedObj.fpLocalPos[0] = player.grabbedObj.fpLocalPos[1] = 0;

				if ( req.inSolidSpace )
				{
					tempPos[0] = 0;
					tempPos[1] = 65536;
				}
				else
				{
					tempPos[0] = req.fpHitNormal[0];
					tempPos[1] = req.fpHitNormal[1];
				}

				// The push is 2.0 units (131072 in 16.16) along the hit normal, or along y when
				// the ray started in solid space, and is subtracted from the held object's
				// position.
				tempPos[0] = (int)(((long)tempPos[0]*131072L)>>16);
				tempPos[1] = (int)(((long)tempPos[1]*131072L)>>16);
				player.grabbedObj.fpPos[0] -= tempPos[0];
				player.grabbedObj.fpPos[1] -= tempPos[1];

				player.grabbedObj.refreshCollision();

				if ( req.hitObj != null && req.hitObj.objClass == GameObj.eObjBridgeSegment &&
					player.grabbedObj.objType != GameObj.eTypeNPC)
				{
					// if grabbing a link break it
					ObjBridgeSegment bseg = (ObjBridgeSegment)req.hitObj;
					// Only segments that are not end points are broken.
					if ( !bseg.isEndPoint )
						bseg.triggerNextDamageState( true, false, false, false, null );
				}
			}
			else
			{
				player.forceRetract = true;
			}
		}
	}

	/**
	 * For each recorded pair, splits the response between the two objects, applies a penalty push
	 * per contact point, and unless onlyPenaltyForces also sends notifications, applies
	 * restitution and friction impulses and adds up damage.
	 */
	private void updateContactForces(boolean onlyPenaltyForces)
	{
		{
			int fpFractionA, fpFractionDamageA;
			int fpFractionB, fpFractionDamageB;

			int tempPos2[] = World.tempPos2;
			int tempPos3[] = World.tempPos3;

			for ( int i = 0; i < numContacts; i++)
			{
				CollContactPair contactPair = contactPairs[i];
				GameObj objA = contactPair.objs[0];
				GameObj objB = contactPair.objs[1];

				// determine the fraction of the total force applied to each object
				// fA + fB = 1
				// fA = mB/(mA+mB)
				// fB = 1-fA
				if(objB != null && objB.collideType != GameObj.eCollideTypeStatic)
				{
					if(objA.collideType == GameObj.eCollideTypeStatic)
					{
						// static
						fpFractionA = 0;
						fpFractionDamageA = 0;
						fpFractionB = 65536;
						fpFractionDamageB = 65536;
					}
					else
					{
						if(onlyPenaltyForces)
						{
							// Penalty-only passes split the push half and half; damage fractions
							// are not read in these passes.
							fpFractionA = 32768;
							fpFractionB = fpFractionA;
							fpFractionDamageA = 65536;
							fpFractionDamageB = fpFractionDamageA;
						}
						else
						{
							// A gets B's share of the total mass, so the lighter object moves
							// more: for masses 1.0 and 3.0, A gets 0.75 (49152) and B 0.25. The
							// damage split gives the lighter object 1.0 and the heavier the mass
							// ratio, here B gets 1/3 (21845).
							int fpTotalMass = objA.fpMass + objB.fpMass;

							fpFractionA = (int)(((long)objB.fpMass << 16) / fpTotalMass);
							fpFractionB = 65536 - fpFractionA;

							if(objA.fpMass >= objB.fpMass)
							{
								fpFractionDamageA = (int)(((long)objB.fpMass << 16) / objA.fpMass);
								fpFractionDamageB = 65536;
							}
							else
							{
								fpFractionDamageA = 65536;
								fpFractionDamageB = (int)(((long)objA.fpMass << 16) / objB.fpMass);
							}
						}
					}
				}
				else
				{
					// static
					fpFractionA = 65536;
					fpFractionB = 0;
					fpFractionDamageA = 65536;
					fpFractionDamageB = 0;
				}


				// =================== OBJECT COLLISION RESPONSE ===================
				if(!onlyPenaltyForces)
				{
					// Each pair is notified once, from the full-response pass only.
					objA.notifyCollision(objB, contactPair);

					if(objB != null)
						objB.notifyCollision(objA, contactPair);

					// player ultimate power can blow objects up on hard collisions
					if(objA == GameLogic.player && GameLogic.player.ultimatePower && objB != null)
					{
						objB.instantDestructionHit = true;
					}
					else if(objB == GameLogic.player && GameLogic.player.ultimatePower)
					{
						objA.instantDestructionHit = true;
					}
				}

				for ( int iPhase = 0; iPhase < 2; ++iPhase )
				{
					CollContact contact = contactPair.contacts[iPhase];

					for ( int iVertex = 0; iVertex < contact.numPoints; ++iVertex )
					{
						int fpContactDepth = contact.fpWeightedDepth[iVertex];

						// clamp deep contacts; the player takes the whole push
						if(fpContactDepth > 65536)
						{
							// A point deeper than 1.0 multiplies both damage fractions by 4, gives
							// the whole push to the player if it is in the pair, and caps the
							// depth at 1.0. These changes stay for the pair's remaining points, so
							// two deep points multiply the damage by 16.
							fpFractionDamageA <<= 2;
							fpFractionDamageB <<= 2;

							if(objA == GameLogic.player)
							{
								fpFractionA = 65536;
								fpFractionB = 0;
							}
							else
								if(objB == GameLogic.player)
								{
									fpFractionA = 0;
									fpFractionB = 65536;
								}

							fpContactDepth = 65536;
						}

						// share of this point in the whole contact depth
						int fpPointWeight;
						// For example, a 0.5 deep point in a pair 2.0 deep in total gets weight
						// 0.25 (16384), so points of one pair share the impulse.
						if(contactPair.fpContactDepth > 0)
							fpPointWeight = (int)(((long)fpContactDepth << 16) / contactPair.fpContactDepth);
						else
							fpPointWeight = 0;

						// penalty positon correction response
						int fpResponseA = (int)(((long)fpContactDepth * fpFractionA) >> 16);
						int fpResponseB = (int)(((long)fpContactDepth * -fpFractionB) >> 16);

						int[] fpCollPtA = (iPhase == 0) ? contact.fpPointInside[iVertex] : contact.fpPointSurface[iVertex];
						int[] fpCollPtB = (iPhase == 0) ? contact.fpPointSurface[iVertex] : contact.fpPointInside[iVertex];

						int[] forceDir = contactPair.fpNormal;
						int[] fpForcePosA = contact.fpPointInside[iVertex];
						int[] fpForcePosB = contact.fpPointInside[iVertex];

						if(fpResponseA != 0)
						{
							tempPos[0] = (int)(((long)forceDir[0] * fpResponseA) >> 16);
							tempPos[1] = (int)(((long)forceDir[1] * fpResponseA) >> 16);
							objA.applyPenaltyForce(tempPos, fpForcePosA);
						}

						if(fpResponseB != 0)
						{
							tempPos[0] = (int)(((long)forceDir[0] * fpResponseB) >> 16);
							tempPos[1] = (int)(((long)forceDir[1] * fpResponseB) >> 16);
							objB.applyPenaltyForce(tempPos, fpForcePosB);
						}

						if(!onlyPenaltyForces)
						{
							// rigid body response
							objA.getPointVelocity(tempPos, fpForcePosA);

							tempPos2[0] = tempPos2[1] = 0;

							if(objB != null)
								objB.getPointVelocity(tempPos2, fpForcePosB);

							// relative velocity
							tempPos[0] -= tempPos2[0];
							tempPos[1] -= tempPos2[1];

							// 0.9375 in 16.16; a summed normal more parallel than this to the
							// contact normal counts as the same push repeated.
							int fpTreshold = 61440;

							// fix double hit
							if(objA.numCollisions >= 2)
							{
								if(objA.fpTotalPenetrationDepth > 0)
								{
									int fpDot = (int)(((long)objA.fpPenetrationNormal[0] * contactPair.fpNormal[0]) >> 16)
											+ (int)(((long)objA.fpPenetrationNormal[1] * contactPair.fpNormal[1]) >> 16);

									if(fpDot > fpTreshold)
									{
										int fpFix = (int)(((long)contactPair.fpContactDepth << 16) / objA.fpTotalPenetrationDepth);
										fpFractionA = (int)(((long)fpFractionA * fpFix) >> 16);
									}
								}
							}

							// fix double hit
							if(objB != null && objB.numCollisions >= 2)
							{
								if(objB.fpTotalPenetrationDepth > 0)
								{
									int fpDot = (int)(((long)objB.fpPenetrationNormal[0] * contactPair.fpNormal[0]) >> 16)
											+ (int)(((long)objB.fpPenetrationNormal[1] * contactPair.fpNormal[1]) >> 16);

									if(fpDot > fpTreshold)
									{
										int fpFix = (int)(((long)contactPair.fpContactDepth << 16) / objB.fpTotalPenetrationDepth);
										fpFractionB = (int)(((long)fpFractionB * fpFix) >> 16);
									}
								}
							}

							// Negating makes the normal component positive while the objects close
							// on each other, which is the only case that gets impulses below.
							tempPos[0] = -tempPos[0];
							tempPos[1] = -tempPos[1];

							int fpImpactSpeed = (int)(((long)tempPos[0] * forceDir[0]) >> 16)
									+ (int)(((long)tempPos[1] * forceDir[1]) >> 16);

							// separate relative contact speed into normal and tangent speed
							tempPos2[0] = (int)(((long)forceDir[0] * fpImpactSpeed) >> 16);
							tempPos2[1] = (int)(((long)forceDir[1] * fpImpactSpeed) >> 16);

							tempPos3[0] = tempPos[0] - tempPos2[0];
							tempPos3[1] = tempPos[1] - tempPos2[1];

							// pos, dir, dir_compspeed, dir_tangentspeed
							objA.notifyCollisionImpactSpeed(objB, fpForcePosA, tempPos2, tempPos3);

							if(objB != null)
								objB.notifyCollisionImpactSpeed(objA, fpForcePosB, tempPos2, tempPos3);

							// Both components are scaled by this point's weight so a multi-point
							// contact is not applied in full at every point.
							tempPos[0] = (int)(((long)tempPos2[0] * fpPointWeight) >> 16);
							tempPos[1] = (int)(((long)tempPos2[1] * fpPointWeight) >> 16);

							tempPos3[0] = (int)(((long)tempPos3[0] * fpPointWeight) >> 16);
							tempPos3[1] = (int)(((long)tempPos3[1] * fpPointWeight) >> 16);

							// Default restitution scale 1.25 (81920) on the normal part and
							// friction scale 0.5 (32768) on the tangent part.
							int fpMinRestitution = 81920;
							int fpMinStaticFriction = 32768;

							// A tank on the tile map gets restitution 1.0 and friction 0.125, or
							// friction 1.0 while paused or stopped.
							if(objA.objClass == GameObj.eObjTank && objB == null)
							{
								fpMinRestitution = 65536;
								fpMinStaticFriction = 8192;

								ObjTank tank = (ObjTank)objA;

								if(tank.fpDrivingPauseTimer > 0 || tank.stopped )
									fpMinStaticFriction = 65536;
							}

							if(objA.objClass == GameObj.eObjMovingCar && fpFractionB == 0)
							{
								ObjMovingCar car = (ObjMovingCar)objA;

								int fpDot = (int)(((long)contactPair.fpNormal[0] * car.upVector[0]) >> 16)
										+ (int)(((long)contactPair.fpNormal[1] * car.upVector[1]) >> 16);

								// 58982 is about 0.9 in 16.16: a contact normal close to the car's
								// up vector gets no friction, unless the car is paused or stopped,
								// which gives full friction.
								if(fpDot > 58982)
								{
									fpMinStaticFriction = 0;

									if(car.fpDrivingPauseTimer > 0 || car.forceStopped)
										fpMinStaticFriction = 65536;
								}
								else
								{
									if(objB!=null && objB.objClass == GameObj.eObjBridgeSegment && !objA.grabbed)
									{
										int fpNormalX = contactPair.fpNormal[0];
										int fpUpY = car.upVector[1];

										// car lies on its side against a bridge segment
										if((fpNormalX < 0 ? -fpNormalX : fpNormalX) > 65470 && fpUpY < -65470)
										{
											fpFractionDamageA = 0;
											fpFractionA = 0;
										}
									}
								}
							}

							if(fpImpactSpeed >= 0)
							{
								// fix normal impact speed
								tempPos2[0] = (int)(((long)tempPos[0] * fpFractionA) >> 16);
								tempPos2[1] = (int)(((long)tempPos[1] * fpFractionA) >> 16);

								tempPos2[0] = (int)(((long)tempPos2[0] * fpMinRestitution) >> 16);
								tempPos2[1] = (int)(((long)tempPos2[1] * fpMinRestitution) >> 16);
								objA.applyImpulseForce( tempPos2, fpForcePosA );

								tempPos2[0] = (int)(((long)tempPos[0] * fpFractionDamageA) >> 16);
								tempPos2[1] = (int)(((long)tempPos[1] * fpFractionDamageA) >> 16);
								// Damage is the length of this side's normal impulse scaled by its
								// damage fraction, and an object is queued on its first damage
								// this frame.
								int fpCollDamage = VecMath.len2d(tempPos2);
								if(fpCollDamage > 0)
								{
									if(objA.fpTotalCollDamage == 0)
									{
										tempObjList[numTempObj++] = objA;
										objA.fpDamagePos[0] = fpForcePosA[0];
										objA.fpDamagePos[1] = fpForcePosA[1];
									}
									objA.fpTotalCollDamage += fpCollDamage;
								}

								// fix tangential impact speed
								tempPos2[0] = (int)(((long)tempPos3[0] * fpFractionA) >> 16);
								tempPos2[1] = (int)(((long)tempPos3[1] * fpFractionA) >> 16);

								tempPos2[0] = (int)(((long)tempPos2[0] * fpMinStaticFriction) >> 16);
								tempPos2[1] = (int)(((long)tempPos2[1] * fpMinStaticFriction) >> 16);
								objA.applyImpulseForce( tempPos2, fpForcePosA );

								// objB exists
								if(fpFractionB > 0)
								{
									tempPos[0] = -tempPos[0];
									tempPos[1] = -tempPos[1];

									// fix normal impact speed
									tempPos2[0] = (int)(((long)tempPos[0] * fpFractionB) >> 16);
									tempPos2[1] = (int)(((long)tempPos[1] * fpFractionB) >> 16);

									tempPos2[0] = (int)(((long)tempPos2[0] * fpMinRestitution) >> 16);
									tempPos2[1] = (int)(((long)tempPos2[1] * fpMinRestitution) >> 16);
									objB.applyImpulseForce( tempPos2, fpForcePosB );

									tempPos2[0] = (int)(((long)tempPos[0] * fpFractionDamageB) >> 16);
									tempPos2[1] = (int)(((long)tempPos[1] * fpFractionDamageB) >> 16);
									fpCollDamage = VecMath.len2d(tempPos2);
									if(fpCollDamage > 0)
									{
										if(objB.fpTotalCollDamage == 0)
										{
											tempObjList[numTempObj++] = objB;
											objB.fpDamagePos[0] = fpForcePosB[0];
											objB.fpDamagePos[1] = fpForcePosB[1];
										}
										objB.fpTotalCollDamage += fpCollDamage;
									}

									tempPos3[0] = -tempPos3[0];
									tempPos3[1] = -tempPos3[1];

									// fix tangential impact speed
									tempPos2[0] = (int)(((long)tempPos3[0] * fpFractionB) >> 16);
									tempPos2[1] = (int)(((long)tempPos3[1] * fpFractionB) >> 16);

									tempPos2[0] = (int)(((long)tempPos2[0] * fpMinStaticFriction) >> 16);
									tempPos2[1] = (int)(((long)tempPos2[1] * fpMinStaticFriction) >> 16);
									objB.applyImpulseForce( tempPos2, fpForcePosB );
								}
								else
									if(objB != null)
									{
										// static object
										tempPos2[0] = (int)(((long)tempPos[0] * -32768L) >> 16);
										tempPos2[1] = (int)(((long)tempPos[1] * -32768L) >> 16);

										int fpCrateDmg = VecMath.len2d(tempPos2);

										// an object swung by the claw chain deals double damage
										if ( objA == GameLogic.player.grabbedObj )
										{
											fpCrateDmg <<= 1;
										}

										fpCrateDmg = (int)(((long)fpCrateDmg * objA.fpDamageInflictScaleModifier) >> 16);
										if(fpCrateDmg > 0)
										{
											if(objB.fpTotalCollDamage == 0)
											{
												tempObjList[numTempObj++] = objB;
												objB.fpDamagePos[0] = fpForcePosB[0];
												objB.fpDamagePos[1] = fpForcePosB[1];
											}
											objB.fpTotalCollDamage += fpCrateDmg;
										}
									}
							}
						}// rigidbody solver end
					}
				}

				// Stored only for object-object pairs in the full-response pass.
				if(objA != null && objB != null && !onlyPenaltyForces)
				{
					objA.storeLastCollidedObjDetails(objB);
					objB.storeLastCollidedObjDetails(objA);
				}
			}
		}
	}

	/**
	 * Normalises the summed penetration normal of objects with two or more contacts, so the dot
	 * product in updateContactForces is compared with 0.9375 on a unit length vector.
	 */
	public void fixObjContactNormals()
	{
		int i, n;
		GameObj obj;

		Vector objList = vecObjectList;

		n = objList.size();

		for ( i = 0; i < n; i++)
		{
			obj = (GameObj)objList.elementAt(i);

			if (!obj.deleted && obj.numCollisions >= 2)
			{
				VecMath.norm2d(obj.fpPenetrationNormal, obj.fpPenetrationNormal);
			}
		}
	}

	/**
	 * Tracks how long each dynamic, rest-capable object stays calm and puts it to rest or wakes
	 * it. Skips the player, deleted objects and objects without a body, and keeps awake objects
	 * that cannot rest or are held by the claw.
	 */
	public void updateObjRest()
	{
		int fpInvDeltaTime = GameLogic.fpInvDeltaTime;
		Vector objList = vecObjectList;
		int n = objList.size();

		for(int i = 0; i < n; i++)
		{
			GameObj obj = (GameObj)objList.elementAt(i);

			if (obj.deleted || obj.collBody == null || obj.objClass == GameObj.eObjPlayer )
				continue;

			if ( !obj.canRest )
			{
				if ( obj.atRest )
					obj.wakeFromRest();

				continue;
			}

			if ( obj.collideType != GameObj.eCollideTypeDynamic )
				continue;

			if ( obj == GameLogic.player.grabbedObj )
			{
				if ( obj.atRest )
					obj.wakeFromRest();

				continue;
			}

			tempPos[0] = obj.fpPos[0] - obj.fpLastPos[0];
			tempPos[1] = obj.fpPos[1] - obj.fpLastPos[1];

			// The larger axis movement stands in for the distance, which avoids a square root.
			int lMove = (Math.abs(tempPos[0]) > Math.abs(tempPos[1])) ?
						Math.abs(tempPos[0]) : Math.abs(tempPos[1]);

			// The rotation difference is wrapped into the signed 24-bit range around zero; from
			// 0xFFFF00 to 0x000100 the masked value is 0x800200, which gives a turn of 0x200.
			int lRot = ((obj.fpRot + 8388608 - obj.fpLastRot)&0xffffff)-8388608;
			lRot = (lRot < 0) ? -lRot : lRot;

			// Per-frame movement is turned into a per-second speed with the inverse frame time.
			int fpSpeed = (int)(((long)lMove*fpInvDeltaTime) >> 16);
			int fpRotSpeed = (int)(((long)lRot*fpInvDeltaTime) >> 16);

			if ( fpSpeed < cfpRestEnterMaxSpeed && fpRotSpeed < cfpRestEnterMaxRotSpeed )
			{
				++obj.atRestFrames;

				if( obj.atRestFrames > cNumRestFrames )
				{
					obj.atRest = true;

					obj.fpVel[0] = obj.fpVel[1] = 0;
					obj.fpRotSpeed = 0;

					// Going back to 60 after entering rest means a later calm frame passes the >
					// 60 test at once and does not start counting again.
					obj.atRestFrames--;

					// objects still above the ground stay awake
					int fpHeightAboveGround = obj.getHeightAboveGround(true, false, false);
					// A resting object more than 0.25 (16384) above the ground is woken again.
					if (fpHeightAboveGround > 16384)
					{
						obj.wakeFromRest();
					}
				}
			}
			else
			{
				if ( fpSpeed > cfpRestExitMinSpeed || fpRotSpeed > cfpRestExitMinRotSpeed )
					obj.atRestFrames = 0;
				else
					obj.atRestFrames = (obj.atRestFrames - 1) > 0 ? (obj.atRestFrames - 1) : 0;
			}

			if ( obj.atRest )
			{
				// A resting object pushed past the exit limits wakes at once.
				if ( fpSpeed > cfpRestExitMinSpeed || fpRotSpeed > cfpRestExitMinRotSpeed )
				{
					obj.atRest = false;
					obj.atRestFrames = 0;
				}
			}
		}
	}

	/**
	 * Runs only while the claw holds nothing. Keeps the single deepest claw contact, from the tile
	 * map or from static objects and helicopters, in contactPairs[0], pushes the claw out by its
	 * depth and spawns sparks for its points. It resets numContacts and overwrites the shared
	 * contact buffer.
	 */
	public void checkClawCollision()
	{
		ObjPlayer player = GameLogic.player;

		CollBody cb = player.collBodyClaw;

		if ( player.grabbedObj != null )
			return;

		boolean movePassenger = false;

		numContacts = 0;

		// check against tilemap
		CollRequest req = tempReq;
		req.set(CollRequest.cReqAll, -1, player.uid);
		if ( cb.collTestTileMap(req))
		{
			// Unlike testColl, this accepts a deep contact only when it is in solid space.
			if ( !req.deepContact || req.inSolidSpace )
			{
				// A deeper contact replaces the one kept so far, so only the deepest remains.
				if ( numContacts == 0 || contactPairs[0].fpContactDepth < req.fpContactDepth )
				{
					numContacts = 1;

					CollContactPair contactPair = contactPairs[0];

					for ( int i2=0 ; i2 < 2 ; ++i2)
					{
						req.contacts[i2].copyTo( contactPair.contacts[i2] );
					}

					contactPair.objs[0] = null;
					contactPair.objs[1] = null;

					contactPair.fpContactDepth = req.fpContactDepth;
					contactPair.fpNormal[0] = req.fpHitNormal[0];
					contactPair.fpNormal[1] = req.fpHitNormal[1];
				}
			}
		}

		// check claw against objects
		int minCell,maxCell;

		minCell = (cb.primRough.pmin[0])>>cfpCellShift;
		maxCell = (cb.primRough.pmax[0])>>cfpCellShift;

		if(minCell < 0)
			minCell = 0;
		else
			if(minCell > lastCell)
				minCell = lastCell;

		if(maxCell < 0)
			maxCell = 0;
		else
			if(maxCell > lastCell)
				maxCell = lastCell;

		for(int i = minCell; i <= maxCell; i++)
		{
			Vector v = vecCells[i];
			int n = v.size();

			for(int j = 0; j < n; j++)
			{
				GameObj gameObjOther = (GameObj)v.elementAt(j);

				if(gameObjOther == player)
					continue;

				CollBody cb2 = gameObjOther.collBody;

				if ( cb2 == null )
				{
					gameObjOther.printDebugText(true);
				}

				int minCellOther = (cb2.primRough.pmin[0])>>cfpCellShift;
				int maxCellOther = (cb2.primRough.pmax[0])>>cfpCellShift;

				if(!(i == minCell || i == minCellOther ))
					continue;

				// Only static objects and helicopters block the claw.
				if(!(gameObjOther.collideType == GameObj.eCollideTypeStatic || gameObjOther.objType == GameObj.eTypeHelicopter))
					continue;

				// attached signs do not block the claw
				if(gameObjOther.objClass == GameObj.eObjInteractive && ((ObjInteractive)gameObjOther).isAttachedSign())
					continue;

				boolean found = cb.collTest(req, cb2);

				if(found)
				{
					if ( !req.deepContact || req.inSolidSpace )
					{
						if ( numContacts == 0 || contactPairs[0].fpContactDepth < req.fpContactDepth )
						{
							numContacts = 1;

							CollContactPair contactPair = contactPairs[0];

							for ( int i2=0 ; i2 < 2 ; ++i2)
							{
								req.contacts[i2].copyTo( contactPair.contacts[i2] );
							}

							contactPair.fpContactDepth = req.fpContactDepth;

							contactPair.objs[1] = gameObjOther;

							contactPair.fpNormal[0] = req.fpHitNormal[0];
							contactPair.fpNormal[1] = req.fpHitNormal[1];
						}
					}
				}
			}
		}

		for ( int i = 0; i < numContacts; i++)
		{
			CollContactPair contactPair = contactPairs[i];

			if ( movePassenger )
			{
				player.grabbedObj.fpPos[0] += (int)(((long)contactPair.fpNormal[0] * contactPair.fpContactDepth) >> 16);
				player.grabbedObj.fpPos[1] += (int)(((long)contactPair.fpNormal[1] * contactPair.fpContactDepth) >> 16);
			}
			else
			{
				// The claw is moved out along the contact normal by the full contact depth.
				player.fpPosClaw[0] += (int)(((long)contactPair.fpNormal[0] * contactPair.fpContactDepth) >> 16);
				player.fpPosClaw[1] += (int)(((long)contactPair.fpNormal[1] * contactPair.fpContactDepth) >> 16);

				for ( int m = 0; m < 2; ++m )
				{
					CollContact contact = contactPair.contacts[m];

					for ( int j = 0; j < contact.numPoints; ++j )
					{
						// Sparks use the claw's velocity along the surface: with normal (0, 1.0)
						// and velocity (3.0, -2.0), the normal part is (0, -2.0) and the tangent
						// passed on is (3.0, 0).
						int fpImpactSpeed = (int)(((long)contact.fpNormal[0] * player.fpVelClaw[0]) >> 16) +
								(int)(((long)contact.fpNormal[1] * player.fpVelClaw[1]) >> 16);
						tempPos[0] = (int)(((long)contact.fpNormal[0] * fpImpactSpeed) >> 16);
						tempPos[1] = (int)(((long)contact.fpNormal[1] * fpImpactSpeed) >> 16);
						tempPos[0] = player.fpVelClaw[0] - tempPos[0];
						tempPos[1] = player.fpVelClaw[1] - tempPos[1];

						player.checkImpactSparks(contactPair.objs[1], contact.fpPointSurface[j], tempPos);
					}
				}
			}
		}

		if ( numContacts > 0 )
			player.chainAffectedByCollision = true;
	}

	/**
	 * Fills objList with objects of the given types whose rough circle, using the larger rough
	 * radius, overlaps the scan circle, and returns how many were found. When the array fills it
	 * returns its length at once and the rest are not reported.
	 */
	public int gatherObjectsInRange( GameObj objList[], int fpScanPos[], int fpScanRadius, int typeFlags )
	{
		int numFound = 0;
		int maxFound = objList.length;

		int minCell = (fpScanPos[0]-fpScanRadius)>>cfpCellShift;
		int maxCell = (fpScanPos[0]+fpScanRadius)>>cfpCellShift;

		if(minCell < 0)
			minCell = 0;
		else
			if(minCell > lastCell)
				minCell = lastCell;

		if(maxCell < 0)
			maxCell = 0;
		else
			if(maxCell > lastCell)
				maxCell = lastCell;

		for(int i = minCell; i <= maxCell; i++)
		{
			Vector v = vecCells[i];
			int n = v.size();

			for(int j = 0; j < n; j++)
			{
				GameObj obj = (GameObj)v.elementAt(j);
				CollBody cb = obj.collBody;

				if((1<<obj.objType&typeFlags) == 0)
					continue;

				int minCellObj = (cb.primRough.pmin[0])>>cfpCellShift;

				// Same single-cell rule as the other queries, so an object across several scanned
				// cells is listed once.
				if(!(i == minCell || i ==minCellObj))
					continue;

				int fpObjPos[] = cb.primRough.p0;

				int fpRadius = Math.max(cb.primRough.r0, cb.primRough.r1);
				fpRadius += fpScanRadius;

				// fast separating axis test
				tempPos[0] = fpObjPos[0] -fpScanPos[0] ;
				tempPos[1] = fpObjPos[1] -fpScanPos[1] ;

				// A per-axis reject avoids the squared-length test for objects that are clearly
				// far away.
				if(Math.abs(tempPos[0]) >= fpRadius || Math.abs(tempPos[1]) >= fpRadius)
					continue;

				// Squared distance is compared with the squared radius in 16.16; a radius sum of
				// 3.0 gives a limit of 9.0 (589824).
				if(VecMath.lensq2d(tempPos) >= (int)(((long)fpRadius*fpRadius)>>16))
					continue;

				if(numFound >= maxFound)
					return maxFound;

				objList[numFound++] = obj;
			}
		}

		return numFound;
	}

	/**
	 * Fills objList with objects of the given types whose rough bounds overlap the scan box, edges
	 * included, and returns the count, or the array length once it is full.
	 */
	public int gatherObjectsInAABB( GameObj objList[], int fpScanMin[], int fpScanMax[], int typeFlags )
	{
		int numFound = 0;
		int maxFound = objList.length;

		int minCell = (fpScanMin[0])>>cfpCellShift;
		int maxCell = (fpScanMax[0])>>cfpCellShift;

		if(minCell < 0)
			minCell = 0;
		else
			if(minCell > lastCell)
				minCell = lastCell;

		if(maxCell < 0)
			maxCell = 0;
		else
			if(maxCell > lastCell)
				maxCell = lastCell;

		for(int i = minCell; i <= maxCell; i++)
		{
			Vector v = vecCells[i];
			int n = v.size();

			for(int j = 0; j < n; j++)
			{
				GameObj obj = (GameObj)v.elementAt(j);
				CollBody cb = obj.collBody;

				if((1<<obj.objType&typeFlags) == 0)
					continue;

				int minCellObj = (cb.primRough.pmin[0])>>cfpCellShift;

				if(!(i == minCell || i ==minCellObj))
					continue;

				int fpObjMin[] = cb.primRough.pmin;
				int fpObjMax[] = cb.primRough.pmax;

				if(!(fpObjMin[0] <= fpScanMax[0] &&
					fpObjMin[1] <= fpScanMax[1] &&
					fpObjMax[0] >= fpScanMin[0] &&
				    fpObjMax[1] >= fpScanMin[1]))
				{
					continue;
				}

				if(numFound >= maxFound)
					return maxFound;

				objList[numFound++] = obj;
			}
		}

		return numFound;
	}

	/**
	 * Culls every undeleted object of the given types whose body overlaps the body of inputObj.
	 */
	public void checkTelefrag(GameObj inputObj, int typeFlags)
	{
		CollBody cb =  inputObj.collBody;

		if(cb == null)
			return;

		int minCell,maxCell;

		minCell = (cb.primRough.pmin[0])>>cfpCellShift;
		maxCell = (cb.primRough.pmax[0])>>cfpCellShift;

		if(minCell < 0)
			minCell = 0;
		else
			if(minCell > lastCell)
				minCell = lastCell;

		if(maxCell < 0)
			maxCell = 0;
		else
			if(maxCell > lastCell)
				maxCell = lastCell;

		for(int i = minCell; i <= maxCell; i++)
		{
			Vector v = vecCells[i];

			// size() is read on every iteration because culling shortens this list.
			for(int j = 0; j < v.size(); j++)
			{
				GameObj gameObj = (GameObj)v.elementAt(j);

				if(gameObj.deleted)
					continue;

				if((1<<gameObj.objType&typeFlags) == 0)
					continue;

				CollBody cb2 = gameObj.collBody;

				int minCellOther = (cb2.primRough.pmin[0])>>cfpCellShift;

				if(!(i==minCell || i == minCellOther))
					continue;

				CollRequest req = tempReq;
				req.set(CollRequest.cReqBooleanObjOnly, typeFlags, -1);

				if(cb.collTest(req, cb2))
				{
					// the culled object leaves this cell list
					gameObj.forceCull();
					j--;
				}
			}
		}
	}

	/**
	 * Nulls the object references held by the contact buffer, the damage queue, the found-object
	 * list and every shared request.
	 */
	public void clearTempObjectRefs()
	{
		// Get rid of references to objects (if any)

		for(int i = 0; i < cMaxContacts; i++)
		{
			contactPairs[i].objs[0] = contactPairs[i].objs[1] = null;
		}

		for(int i = 0; i < cMaxTempObj; i++)
		{
			tempObjList[i] = null;
		}

		for(int i = 0; i < GameObj.cMaxFoundObjects; i++)
		{
			GameObj.foundObjList[i] = null;
		}

		CollBody.tempReq.hitObj = null;
		GameObj.tempReq.hitObj = null;
		TiledLevel.tempReq.hitObj = null;
		tempReq.hitObj = null;
		ghReq.hitObj = null;
	}

	// Saves the number of objects to be saved and in which order
	public void saveObjectsFirstPass(DataOutputStream dataStream)
	{
		GameObj obj;

		try
		{
			// Format: the saved count, then one class id per saved object in list order, which
			// loadObjectsFirstPass reads back to rebuild the objects.
			dataStream.writeInt(numSavedObjects);

			Vector list = vecObjectList;
			int numObjects = list.size();

			for(int i = 0; i < numObjects; i++)
			{
				obj = (GameObj)list.elementAt(i);

				if(obj.allocIndex >= 0)
				{
					// Write object class
					dataStream.writeInt(obj.objClass);
				}
			}
		}
		catch(Exception ex)
		{
		}
	}

	// Loads the number of objects saved and assigns them an index in the order they appear in the file
	public void loadObjectsFirstPass(DataInputStream dataStream)
	{
		GameObj obj;

		try
		{
			// Expects vecObjectList to hold only the player, as resetGameObjs leaves it, so each
			// allocated object lands at the list position equal to its saved index.
			numSavedObjects = dataStream.readInt();

			for(int i = 0; i < numSavedObjects; i++)
			{
				int type = dataStream.readInt();

				// The first object is always the player
				if(i == 0)
				{
					// Saved entry 0 is matched to the player already allocated by resetGameObjs
					// instead of a new object.
					GameLogic.player.allocIndex = 0;
				}
				else
				{
					obj = allocateGameObj(type);
					obj.allocIndex = i;
				}
			}
		}
		catch(Exception ex)
		{
		}
	}

	public void saveState(DataOutputStream dataStream)
	{
		GameObj obj;

		try
		{
			// The next uid is written before the objects so loading restores it first.
			dataStream.writeInt(GameObj.nextUID);

			Vector list = vecObjectList;
			int numObjects = list.size();

			for(int i = 0; i < numObjects; i++)
			{
				obj = (GameObj)list.elementAt(i);

				if(obj.allocIndex >= 0)
				{
					obj.saveState(dataStream);
				}
			}
		}
		catch(Exception ex)
		{
		}

	}

	public void loadState(DataInputStream dataStream)
	{
		GameObj obj;

		try
		{
			GameObj.nextUID = dataStream.readInt();

			Vector list = vecObjectList;

			for(int i = 0; i < numSavedObjects; i++)
			{
				// Objects are read by list position, relying on loadObjectsFirstPass having put
				// object i at position i.
				obj = (GameObj)list.elementAt(i);

				obj.loadState(dataStream);

				// The flag decides whether loaded objects are placed into the collision cells
				// here.
				if(World.insertLoadedObjToCollWorld)
				{
					insertObjToCollWorld(obj);
				}
			}
		}
		catch(Exception ex)
		{
		}
	}
}

package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One spawn point in the world. Waiting spawns when it appears; Active has live objects; Sleeping
 * has objects culled off screen that are rebuilt on the next appear; Dead is final.
 */
class Spawner
{
	// constants
	public static final int eStateInvalid		= 0;
	public static final int eStateActive		= 1;
	public static final int eStateWaiting		= 2;	// waiting to respawn
	public static final int eStateSleeping		= 3;
	public static final int eStateDead			= 4;

	public static final int	cfpRespawnTimeMin = FixedPoint.stringToFP("60");
	public static final int	cfpRespawnTimeMax = FixedPoint.stringToFP("180");

	// singletons
	public static GameLogic game;
	public static World world;
	public static SpawnerManager manager;

	// UPDATE THIS WHEN YOU CHANGE SAVABLE STATE
	public int id;
	public int state, index;
	public int[] fpPos = new int[2];
	public int numSpawned, numActive, numSleeping;
	public int fpRespawnTime;
	public long lfpRespawnStartTime;
	public GameObj lastSpawnedObj;
	public int minSpawnProgress;
	public int savedNumDamageHits;
	public int numSpawnedChildren, numChildrenSleeping;
	public int childFlags;
	public boolean disableChildSpawning;
	public boolean hasAttachedSign;
	public boolean isDisabled;
	public boolean rubbleActive;
	public int rubbleType;
	public int rubbleWidth;
	public boolean rubbleOnFire;
	// saved state ends here

	public Vector missionsInterestedInMe = new Vector();

	// temporaries
	public static final int[] tempPos = new int[2];
	public static final int[] tempPos2 = new int[2];

	public Spawner()
	{
		reset();
	}

	/**
	 * Clears only the bookkeeping fields; init sets the rest before the spawner is used.
	 */
	public void reset()
	{
		id = 0;
		index = -1;
		state = eStateInvalid;
		numSpawned = numActive = numSleeping = 0;
		fpRespawnTime = 0;
		lastSpawnedObj = null;

		missionsInterestedInMe.clear();		
	}

	public void init(int _id, int fpWorldX, int fpWorldY)
	{
		id = _id;
		fpPos[0] = fpWorldX;
		fpPos[1] = fpWorldY;
		// Starts Waiting with no respawn delay, so the first notifyAppear spawns at once if game
		// progress allows.
		state = eStateWaiting;
		numSpawned = numActive = numSleeping = 0;
		fpRespawnTime = 0;
		lastSpawnedObj = null;
		minSpawnProgress = 0;
		savedNumDamageHits = 0;
		numSpawnedChildren = numChildrenSleeping = 0;
		childFlags = 0;
		disableChildSpawning = false;
		hasAttachedSign = false;
		isDisabled = false;
		rubbleActive = false;
		rubbleType = -1;	// no rubble

		// special cases for particular spawn ids
		if(id == 97)
		{
			minSpawnProgress = 250;
		}
		if(id == 122 || id == 123)
		{
			if(FrontEnd.instance.isCheatEnabled(0))
				state = eStateDead;
		}
	}

	public void registerInterest(Mission mission)
	{
		if(mission == null)
			return;
		missionsInterestedInMe.add(mission);
	}

	public void notifyAppear()
	{
		// The progress gate applies only to fresh spawns; a Sleeping spawner is always restored.
		if(state == eStateWaiting && game.progress < minSpawnProgress)
			return;

		if(state == eStateWaiting && fpRespawnTime > 0)
		{
			// are we ready yet?
			int fpTimeDiff = (int)(manager.lfpTime - lfpRespawnStartTime);
			if(fpTimeDiff >= fpRespawnTime)
			{
				// Once the delay has elapsed, clearing it lets the spawn check below fire in this
				// same call.
				fpRespawnTime = 0;
			}
		}

		// Sleeping rebuilds the numSleeping objects that were culled; Waiting rolls a new count.
		if((state == eStateWaiting && fpRespawnTime == 0) || state == eStateSleeping)
		{
			spawn();
			state = eStateActive;
		}
		else if(state == eStateWaiting && fpRespawnTime > 0 && rubbleType >= 0 && !rubbleActive)
		{
			// bring back the rubble
			restoreRubble();
			// The respawn delay is left as is, so the spawner returns to Waiting with the same
			// countdown when the rubble goes off screen.
			state = eStateActive;
		}
	}

	public void notifyDisappear()
	{
		// if a rubble pile spawn is waiting, just make sure he's waiting to respawn
		if(rubbleActive)
			state = eStateWaiting;
		// otherwise do we need to put an object to sleep?
		else
		{
			// Waiting and Dead spawners are left unchanged; only Active ones go to sleep.
			if(state == eStateActive)
				state = eStateSleeping;
		}
	}

	/**
	 * True only for ids 21 to 24 and 28 to 30.
	 */
	public boolean overrideSpawning()
	{
		boolean yes = false;

		switch(id)
		{
			case 21:	//parked car
			case 22:	//parked car
			case 23:	//parked car
			case 24:	//parked car
			case 28:	//tank
			case 29:	//tank
			case 30:	//tank
				yes = true;
				break;
		}

		return yes;
	}

	public void spawn()
	{
		// Row layout: class id, subtype, min count, max count, spawn radius.
		int[] tab = SpawnerManager.spawnTable[id];
		int classID = tab[0];
		int subType = tab[1];
		int numSpawnMin = tab[2];
		int numSpawnMax = tab[3];
		int fpSpawnRadius = tab[4];

		// hack for cars
		if(classID == GameObj.eObjInteractive && subType == ObjInteractive.eTypeCar)
		{
			subType = getRandomParkedCarType();
		}

		// Stays 0 for Active or Dead, so the loop does nothing but the counters below are still
		// rewritten.
		int numSpawn = 0;
		if(state == eStateSleeping)
			numSpawn = numSleeping;
		else if(state == eStateWaiting)
		{
			if(numSpawnMin == numSpawnMax)
				numSpawn = numSpawnMin;
			else
				numSpawn = GameLogic.randRange(numSpawnMin, numSpawnMax);
		}

		// spawn the objects
		// calc spawn limits
		int safeX0 = TiledLevel.getSafeSpawnLeft(fpPos[0]);
		int safeX1 = TiledLevel.getSafeSpawnRight(fpPos[0]);
		// A negative limit from either side means the level gives no safe range here.
		boolean safeLimitsValid = safeX0 >= 0 && safeX1 >= 0;
		// none for flying troops, etc
		if(classID == GameObj.eObjObstacle || classID == GameObj.eObjWall || classID == GameObj.eObjPowerUp)
			safeLimitsValid = false;
		// bring 'em in a bit closer for a bit more leniency
		final int cfpSafeSpawnMargin = 131072;
		// If the safe range is narrower than twice the margin, safeX0 ends up above safeX1 and the
		// clamp below always gives safeX0.
		safeX0 += cfpSafeSpawnMargin;
		safeX1 -= cfpSafeSpawnMargin;
		//
		for(int i = 0; i < numSpawn; ++i)
		{
			GameObj obj = world.allocateGameObj(classID);

			int x = 0;
			if(fpSpawnRadius == 0)
				x = 0;
			else
				x = GameLogic.randRange(-fpSpawnRadius, fpSpawnRadius);

			tempPos[0] = fpPos[0] + x;
			tempPos[1] = fpPos[1];

			// assign safe limits, if necessary
			if(safeLimitsValid)
			{
				tempPos[0] = tempPos[0] < safeX0 ? safeX0 : (tempPos[0] > safeX1 ? safeX1 : tempPos[0]);
			}

			obj.initNewObj(tempPos, this, subType);

			lastSpawnedObj = obj;

			if(safeLimitsValid && obj instanceof ObjHuman)
			{
				ObjHuman human = (ObjHuman)obj;
				// Runs after initNewObj, so it narrows whatever wander range the object holds at
				// that point to the safe limits.
				human.fpAIWanderXMin = human.fpAIWanderXMin > safeX0 ? human.fpAIWanderXMin : safeX0;
				human.fpAIWanderXMax = human.fpAIWanderXMax < safeX1 ? human.fpAIWanderXMax : safeX1;
			}
		}

		// Counts survivors plus new objects; for example, 2 still active and 3 new gives 5.
		numSpawned = numActive + numSpawn;
		numSleeping = 0;
		numActive = numSpawned;

		// check saved state
		if(numSpawn > 0)
		{
			// A restored group gets its saved damage and children back; a fresh group rolls new
			// children.
			if(state == eStateSleeping)
			{
				checkRestoreSpawnedObjState();
			}
			else if(state == eStateWaiting)
			{
				checkSpawnChildren();
			}
		}
	}

	public void kill()
	{
		state = eStateDead;
	}

	public void killSpawnerAndObject()
	{
		state = eStateDead;
		if(lastSpawnedObj != null)
		{
			lastSpawnedObj.requestDelete();
			lastSpawnedObj = null;
		}
	}

	public void notifyObjDeleted(GameObj obj)
	{
		// unplug object reference
		if(lastSpawnedObj == obj)
			lastSpawnedObj = null;

		if(state == eStateDead)
			return;

		// Objects of a Dead spawner are not counted.
		--numActive;

		if(numActive == 0 && numSleeping == 0)
		{
			// handle respawn logic
			int id = this.id;
			// A respawn id of 0 kills the spawner; 1003 drops a power-up where the last object
			// died and then kills it.
			this.id = manager.getRespawnID(this.id);

			// also remove me from all missions
			for(int i = 0; i < missionsInterestedInMe.size(); ++i)
			{
				Mission mission = (Mission)missionsInterestedInMe.elementAt(i);
				// Missions must register again after a respawn.
				mission.spawnersOfInterest.remove(this);
			}
			missionsInterestedInMe.clear();

			numSpawned = numActive = numSleeping = 0;

			// are we a power-up?
			if(this.id == 1003)
			{
				// bring up a randomly id'd power-up
				spawnRandomPowerUp(obj.fpPos);
				this.id = 0;
			}

			if(this.id == 0)
			{
				state = eStateDead;
			}
			else
			{
				state = eStateWaiting;

				fpRespawnTime = getRespawnTime();
				lfpRespawnStartTime = manager.lfpTime;
			}

			// reset child objects
			numSpawnedChildren = numChildrenSleeping = 0;
			// Only init clears this, so children are never counted or respawned after the first
			// group is cleared.
			disableChildSpawning = true;

			// Progress goes up once per cleared group, not once per object.
			game.incProgress(1);
		}
	}

	public void notifyObjCulled(GameObj obj)
	{
		if(state == eStateDead)
			return;

		++numSleeping;

		// save enough state to make sure we respawn them as well
		if(obj.shouldSaveDamage())
			savedNumDamageHits = obj.numDamageHits;

		if(obj.objClass == GameObj.eObjObstacle)
		{
			ObjObstacle objObstacle = (ObjObstacle)obj;
			hasAttachedSign = objObstacle.attachedSign != null;
		}
		else
		{
			hasAttachedSign = false;
		}
	}

	public void notifyChildObjCulled(GameObj obj)
	{
		if(state == eStateDead)
			return;

		if(disableChildSpawning)
			return;

		++numChildrenSleeping;

		// is this a child of a bus shelter?
		if(id == 39 && obj.objClass == GameObj.eObjKempyCommando)
		{
			// Makes the next restore add one bloke 67 before the 26s.
			childFlags = 1;
		}
	}

	public void notifyRubbleCreated(ObjRubble rubble)
	{
		// hang onto this rubble, so we can respawn it later ...
		rubbleType = rubble.subType;
		rubbleWidth = rubble.fpSpawnWidth;
		rubbleOnFire = rubble.onFire;
		rubbleActive = true;
	}

	public void notifyRubbleCulled(ObjRubble rubble)
	{
		// set it free ...
		rubbleActive = false;
	}

	public void restoreRubble()
	{
		ObjRubble.spawn(rubbleType, fpPos, rubbleWidth, this, rubbleOnFire);		
	}

	/**
	 * Damage, sign and disable state go onto lastSpawnedObj only. With no object the child
	 * counters are left untouched.
	 */
	public void checkRestoreSpawnedObjState()
	{
		GameObj obj = lastSpawnedObj;
		if(obj == null)
			return;

		// should we apply some pre-damage?
		if(obj.shouldSaveDamage())
		{
			obj.preDamage(savedNumDamageHits);
		}

		// remove the sign if it was gone before
		if(obj.objClass == GameObj.eObjObstacle)
		{
			ObjObstacle objObstacle = (ObjObstacle)obj;
			if(objObstacle.attachedSign != null && !hasAttachedSign)
			{
				objObstacle.deleteAttachedSign();
			}
		}

		// disenchant any missile launchers, etc
		if(obj.objClass == GameObj.eObjMissileLauncher && isDisabled)
		{
			ObjMissileLauncher launcher = (ObjMissileLauncher)obj;
			launcher.disable();
		}

		// spawn children
		numSpawnedChildren = 0;
		if(numChildrenSleeping > 0)
		{
			switch(id)
			{
			case 2:		// bus shelters
				spawnBlokeOnTopOfObject(obj, 31, numChildrenSleeping);	// terrorist
				break;
			case 12:	// bloke in urinal
				spawnBlokeOnTopOfObject(obj, 27, numChildrenSleeping);	// heavy
				break;
			case 14:	// lamppost
			case 42:	// parking meter
			case 43:	// parking meter
				spawnBlokeOnTopOfObject(obj, 70, numChildrenSleeping);	// builder
				break;
			case 16:	// fire hydrant
				spawnBlokeOnTopOfObject(obj, 32, numChildrenSleeping);	// freeman
				break;
			case 18:	// bus
				spawnBlokeOnTopOfObject(obj, 31, numChildrenSleeping);	// terrorist
				break;
			case 36:	// van
				spawnBlokeOnTopOfObject(obj, 26, numChildrenSleeping);	// thug
				break;
			case 39:	// bus shelter with graffiti/sign
			{
				if(childFlags == 1)
				{
					spawnBlokeOnTopOfObject(obj, 67, 1);	// skater
					// The extra bloke comes out of the sleeping count; with a count of 1, no 26
					// spawns.
					--numChildrenSleeping;
					childFlags = 0;
				}

				spawnBlokeOnTopOfObject(obj, 26, numChildrenSleeping);	// thug
				break;
			}
			case 40:	// speaker
				spawnBlokeOnTopOfObject(obj, 77, numChildrenSleeping);	// bob
				break;
			case 78:	// horses
			case 79:	// horses
				spawnBlokeOnTopOfObject(obj, 25, numChildrenSleeping);	// copper
				break;
			}
		}

		numChildrenSleeping = 0;
	}

	public void checkSpawnChildren()
	{
		GameObj obj = lastSpawnedObj;
		if(obj == null)
			return;

		// make sure we only spawn if we've popped up once
		if(numSpawned != 1)
			return;

		numSpawnedChildren = 0;
		numChildrenSleeping = 0;
		childFlags = 0;
		
		switch(id)
		{
			case 2:		// bus shelters
				if(GameLogic.randRange(0, 3) == 0)
					spawnBlokeOnTopOfObject(obj, 31, 1);	// terrorist
				break;
			case 12:	// bloke in urinal
				if(GameLogic.randBoolean())
					spawnBlokeOnTopOfObject(obj, 27, 1);	// heavy
				break;
			case 14:	// lamppost
				spawnBlokeOnTopOfObject(obj, 70, GameLogic.randRange(0, 2));	// builder
				break;
			case 16:	// fire hydrant
				if(GameLogic.randBoolean())
					spawnBlokeOnTopOfObject(obj, 32, 1);	// freeman
				break;
			case 18:	// bus
				if(GameLogic.randBoolean())
					spawnBlokeOnTopOfObject(obj, 31, 1);	// terrorist
				if(GameLogic.randBoolean())
					spawnBlokeOnTopOfObject(obj, 27, 1);	// heavy
				break;
			case 36:	// van
				if(GameLogic.randRange(0, 3) > 0)
					spawnBlokeOnTopOfObject(obj, 26, 1);	// thug
				break;
			case 39:	// bus shelter with graffiti/sign
			{
				if(GameLogic.randRange(0, 100) < 75)
					spawnBlokeOnTopOfObject(obj, 67, 1);	// skater

				spawnBlokeOnTopOfObject(obj, 26, GameLogic.randRange(1, 3));	// thug
				break;
			}
			case 40:	// speaker
				spawnBlokeOnTopOfObject(obj, 77, 1);	// bob
				break;
			case 42:	// parking meter
			case 43:	// parking meter
				if(GameLogic.randBoolean())
					spawnBlokeOnTopOfObject(obj, 70, 1);	// builder
				break;
			case 78:	// horses
			case 79:	// horses
				if(GameLogic.randRange(0, 3) == 0)
					spawnBlokeOnTopOfObject(obj, 25, 1);	// copper
				break;
		}
	}

	/**
	 * Places numSpawn blokes just above the top of obj's collision box, spread between margins
	 * inset from its sides. The blokeID row must give an ObjHuman class or the cast below fails.
	 */
	public void spawnBlokeOnTopOfObject(GameObj obj, int blokeID, int numSpawn)
	{
		// figure out where the object is
		int fpMargin = 0;
		switch(id)
		{
			case 14:	// lamppost
				fpMargin = 393216;
				break;
			case 39:	// bus shelter
					fpMargin = 524288;
				break;
			case 36:	// van
					fpMargin = 327680;
				break;
			default:
				fpMargin = 131072;
				break;
		}

		// allow some room at the top for dudes to spawn
		int spawnY = obj.collBody.primRough.pmin[1];
		int spawnX0 = obj.collBody.primRough.pmin[0] + fpMargin;
		int spawnX1 = obj.collBody.primRough.pmax[0] - fpMargin;
		if(id == 40)
		{
			// ugh, with speaker we want a guy just on top of the left side
			spawnX1 = spawnX0 + 393216;
		}

		int[] tab = SpawnerManager.spawnTable[blokeID];
		int classID = tab[0];
		int subType = tab[1];

		for(int i = 0; i < numSpawn; ++i)
		{
			GameObj newObj = world.allocateGameObj(classID);

			tempPos[0] = GameLogic.randRange(spawnX0, spawnX1);
			tempPos[1] = spawnY - 131072;
			newObj.initNewObj(tempPos, null, subType);

			ObjHuman newObjHuman = (ObjHuman)newObj;
			newObjHuman.fpAIWanderXMin = spawnX0;
			newObjHuman.fpAIWanderXMax = spawnX1;
			newObj.fpNoCullTimer = 131072;	// don't cull too quickly
			// They are linked through parentSpawner and do not count toward numActive.
			newObj.parentSpawner = this;

			++numSpawnedChildren;
		}
	}

	public static void spawnRandomPowerUp(int[] fpSpawnPos)
	{
		int powerup = GameLogic.randRange(0, 1);
		// Forces the points type, whatever type was rolled.
		if(game.player.ultimatePower)
			powerup = ObjPowerUp.eTypePoints;

		// now determine each type has a sub-type
		int param = 0;
		switch(powerup)
		{
			case ObjPowerUp.eTypeShield:
				// spawn health amount
				param = GameLogic.randRange(524288, 1179648);
				break;
			case ObjPowerUp.eTypePoints:
				// spawn points between 1000 and 4000
				param = ObjPowerUp.getRandomPointsValue(1000, 4000);
				break;
		}

		// spawn it!
		ObjPowerUp.spawn(fpSpawnPos, powerup, param);
	}

	/**
	 * Returns the delay before a Waiting spawner may spawn again, in the same units as
	 * manager.lfpTime.
	 */
	public int getRespawnTime()
	{
		int time = 0;
		switch(id)
		{
		case 28:	// abrams
		case 29:	// smallbot
		case 30:	// robowalker
			time = 7864320;
			break;
		case 4:		// car
		case 6:		// car
		case 7:		// car
		case 8:		// car
		case 9:		// car
		case 45:	// car
		case 46:	// car
		case 47:	// car
		case 48:	// car
		case 90:	// car
		case 91:	// car
			// twice default for each car type
			time = GameLogic.randRange(cfpRespawnTimeMin, cfpRespawnTimeMax) * 2;
			break;
		default:
			time = GameLogic.randRange(cfpRespawnTimeMin, cfpRespawnTimeMax);
			break;
		}
		return time;
	}

	public int getRandomParkedCarType()
	{
		// pick one of the parked car types at random
		int type = 0;
		int max = 4;
		int num = GameLogic.randRange(0, max);
		switch(num)
		{
		case 0:
			type = ObjInteractive.eTypeCar;
			break;
		case 1:
			type = ObjInteractive.eTypeCorvette;
			break;
		case 2:
			type = ObjInteractive.eTypePickup;
			break;
		case 3:
			type = ObjInteractive.eTypePontiac;
			break;
		// Rolls of 4 or more all give a sedan.
		default:
			type = ObjInteractive.eTypeSedan;
			break;
		}

		return type;
	}

	public void saveState(DataOutputStream outputStream) throws IOException
	{
		outputStream.writeInt(id);
		outputStream.writeInt(index);
		GameApp.outputStreamWriteIntArray(outputStream, fpPos);
		outputStream.writeInt(state);
		outputStream.writeInt(numSpawned);
		outputStream.writeInt(numActive);
		outputStream.writeInt(numSleeping);
		outputStream.writeInt(fpRespawnTime);
		outputStream.writeLong(lfpRespawnStartTime);
		// The object is stored as a save index, not a reference.
		outputStream.writeInt(GameLogic.getObjSaveIndex(lastSpawnedObj));
		outputStream.writeInt(minSpawnProgress);
		outputStream.writeInt(savedNumDamageHits);
		outputStream.writeInt(numSpawnedChildren);
		outputStream.writeInt(numChildrenSleeping);
		outputStream.writeInt(childFlags);
		outputStream.writeInt(disableChildSpawning ? 1 : 0);
		outputStream.writeInt(hasAttachedSign ? 1 : 0);
		outputStream.writeInt(isDisabled ? 1 : 0);
		outputStream.writeInt(rubbleActive ? 1 : 0);
		outputStream.writeInt(rubbleType);
		outputStream.writeInt(rubbleWidth);
		outputStream.writeInt(rubbleOnFire ? 1 : 0);
	}

	/**
	 * Must read fields in the same order as saveState writes them.
	 */
	public void loadState(DataInputStream inputStream) throws IOException
	{
		id = inputStream.readInt();
		index = inputStream.readInt();
		GameApp.inputStreamReadIntArray(inputStream, fpPos);
		state = inputStream.readInt();
		numSpawned = inputStream.readInt();
		numActive = inputStream.readInt();
		numSleeping = inputStream.readInt();
		fpRespawnTime = inputStream.readInt();
		lfpRespawnStartTime = inputStream.readLong();
		lastSpawnedObj = GameLogic.getObjFromSaveIndex(inputStream.readInt());
		minSpawnProgress = inputStream.readInt();
		savedNumDamageHits = inputStream.readInt();
		numSpawnedChildren = inputStream.readInt();
		numChildrenSleeping = inputStream.readInt();
		childFlags = inputStream.readInt();
		disableChildSpawning = inputStream.readInt() != 0;
		hasAttachedSign = inputStream.readInt() != 0;
		isDisabled = inputStream.readInt() != 0;
		rubbleActive = inputStream.readInt() != 0;
		rubbleType = inputStream.readInt();
		rubbleWidth = inputStream.readInt();
		rubbleOnFire = inputStream.readInt() != 0;
	}
}

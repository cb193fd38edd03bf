package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One mission: its fixed goal definition (the m fields) and its run state, which is saved with the
 * game.
 */
public class Mission
{
	// status values (missions.bin keeps eStateCompleted as the achievement)
	private static final int eStateCompleted	= 0;
	private static final int eStateFailed		= 1;
	private static final int eStateOpen			= 2;
	private static final int eStateActive		= 3;

	// goal actions (GameScreen.strMissionActions)
	private static final int eActionNone		= -1;
	private static final int eActionAbduct		= 1;

	// detect type: an action on an object of interest starts the mission
	private static final int eDetectAction		= 1;

	// goal number meaning "all the objects of interest"
	private static final int cGoalNumberAll		= -4;

	// a failed mission is offered again after this long in its place
	private static final int cfpRestartDelay	= FixedPoint.stringToFP("10");

	public int mEnum;
	public int mType;
	public int mPriority;
	public int mGoalAction;
	public long mGoalObjSubClasses;
	public long mGoalObjSubTypes;
	public int mfpGoalTimeLimit;
	public int mGoalPlace;
	public int mGoalObjTypesInClaw;
	public boolean mFailOnThingInClawDestruction;
	public int mDetectTypes;
	public int mOpenFeintID;

	private int mGoalNumber;
	private int mGoalObjTypes;
	private long mClawObjSubClasses;
	private long mClawObjSubTypes;
	private int[][] mSpecificRegions;
	private int mPoints;
	private boolean mFailOnPlayerDeath;
	private int[] mIndicatorAnimSets;
	private int mMinPlayerScore;

	// UPDATE saveState/loadState WHEN YOU CHANGE SAVABLE STATE
	public int status;
	public int fpGoalTimer;
	public int goalNumberCounter;
	public int numTimesAttempted;
	private int numGoalsOfAll;
	private int fpRestartTimer;
	public Vector spawnersOfInterest = new Vector();
	// saved state ends here

	public Mission(int missionEnum, int type, int priority, int goalAction, int goalNumber, int goalObjTypes,
		long goalObjSubClasses, long goalObjSubTypes, int fpGoalTimeLimit, int goalPlaces, int clawObjTypes,
		long clawObjSubClasses, long clawObjSubTypes, boolean failOnThingInClawDestruction, int detectTypes,
		int[][] specificRegions, int points, boolean failOnPlayerDeath, int[] indicatorAnimSets,
		int minPlayerScore, int openFeintID)
	{
		mEnum = missionEnum;
		mType = type;
		mPriority = priority;
		mGoalAction = goalAction;
		mGoalNumber = goalNumber;
		mGoalObjTypes = goalObjTypes;
		mGoalObjSubClasses = goalObjSubClasses;
		mGoalObjSubTypes = goalObjSubTypes;
		mfpGoalTimeLimit = fpGoalTimeLimit;
		mGoalPlace = goalPlaces;
		mGoalObjTypesInClaw = clawObjTypes;
		mClawObjSubClasses = clawObjSubClasses;
		mClawObjSubTypes = clawObjSubTypes;
		mFailOnThingInClawDestruction = failOnThingInClawDestruction;
		mDetectTypes = detectTypes;
		mSpecificRegions = specificRegions;
		mPoints = points;
		mFailOnPlayerDeath = failOnPlayerDeath;
		mIndicatorAnimSets = indicatorAnimSets;
		mMinPlayerScore = minPlayerScore;
		mOpenFeintID = openFeintID;

		status = eStateOpen;
	}

	// all 15 places: the 14 map areas and the outside (14)
	public static int getAnywhereFlags()
	{
		// Bits 0 to 14 fit in an int.
		return (int)GameObj.getFlagAllTypes(15);
	}

	// the places on either side of a map area, by their position along the level
	public static int getNeighbouringPlaces(int place)
	{
		int[][] areas = MissionManager.get().cfpAreasTopLeftBottomRight;
		// Halving before adding keeps left + right from overflowing.
		int fpCentre = (areas[place][0] >> 1) + (areas[place][2] >> 1);
		int left = -1;
		int right = -1;
		int fpLeft = Integer.MIN_VALUE;
		int fpRight = Integer.MAX_VALUE;

		for (int n = 0; n < areas.length; n++)
		{
			// skip ourselves and the areas the map does not define
			if (n == place || areas[n][2] <= areas[n][0])
				continue;

			int fpC = (areas[n][0] >> 1) + (areas[n][2] >> 1);
			// An area with the same centre counts as being on the right.
			if (fpC < fpCentre)
			{
				if (fpC > fpLeft)
				{
					fpLeft = fpC;
					left = n;
				}
			}
			else if (fpC < fpRight)
			{
				fpRight = fpC;
				right = n;
			}
		}

		// At most two bits are set, and none when no other area is defined.
		int flags = 0;
		if (left != -1)
			flags |= (1 << left);
		if (right != -1)
			flags |= (1 << right);
		return flags;
	}

	// new game: completed missions stay completed, the rest are open again
	public void reset()
	{
		if (status != eStateCompleted)
			status = eStateOpen;

		fpGoalTimer = 0;
		goalNumberCounter = 0;
		numTimesAttempted = 0;
		numGoalsOfAll = 0;
		fpRestartTimer = 0;
		spawnersOfInterest.removeAllElements();
	}

	public boolean isGoalPlace(int place)
	{
		return (mGoalPlace & (1 << place)) != 0;
	}

	// inside any of the regions (-1 leaves that side open), or anywhere when there are none
	public boolean isInSpecificRegion(int fpX, int fpY)
	{
		if (mSpecificRegions == null)
			return true;

		for (int i = 0; i < mSpecificRegions.length; i++)
		{
			int[] r = mSpecificRegions[i];
			// r is { left, top, right, bottom }, with inclusive edges.
			if ((r[0] == -1 || fpX >= r[0]) &&
				(r[1] == -1 || fpY >= r[1]) &&
				(r[2] == -1 || fpX <= r[2]) &&
				(r[3] == -1 || fpY <= r[3]))
			{
				return true;
			}
		}
		return false;
	}

	public void saveState(DataOutputStream dos) throws IOException
	{
		dos.writeInt(status);
		dos.writeInt(fpGoalTimer);
		dos.writeInt(goalNumberCounter);
		dos.writeInt(numTimesAttempted);
		dos.writeInt(numGoalsOfAll);
		dos.writeInt(fpRestartTimer);

		int n = spawnersOfInterest.size();
		dos.writeInt(n);
		for (int i = 0; i < n; i++)
		{
			// Spawners are saved by index, so newGame() must rebuild them in the same order for
			// getSpawnerByIndex() to match.
			dos.writeInt(Spawner.manager.getSpawnerIndex((Spawner)spawnersOfInterest.elementAt(i)));
		}
	}

	public void loadState(DataInputStream dis) throws IOException
	{
		status = dis.readInt();
		fpGoalTimer = dis.readInt();
		goalNumberCounter = dis.readInt();
		numTimesAttempted = dis.readInt();
		numGoalsOfAll = dis.readInt();
		fpRestartTimer = dis.readInt();

		// the spawners were rebuilt from the map by newGame(): swap their interest for the saved one
		for (int i = 0; i < spawnersOfInterest.size(); i++)
		{
			Spawner s = (Spawner)spawnersOfInterest.elementAt(i);
			s.missionsInterestedInMe.removeElement(this);
		}
		spawnersOfInterest.removeAllElements();

		int n = dis.readInt();
		for (int i = 0; i < n; i++)
		{
			registerInterestInSpawner(Spawner.manager.getSpawnerByIndex(dis.readInt()));
		}

		// the forced kill flags are not part of the game's save
		if (status == eStateActive)
			setTargetsForced(true);
	}

	// the HUD box (only for missions with an icon and a goal action) and the mission name
	public void showInfo()
	{
		if (mIndicatorAnimSets != null && mGoalAction != eActionNone)
		{
			// The whole seconds left. This goes negative once the timer passes the limit.
			GameScreen.showMissionInfo(mIndicatorAnimSets, mGoalAction, (mfpGoalTimeLimit - fpGoalTimer) >> 16);
		}
		MissionManager.get().displayMissionActivity("MISSION: " + MissionManager.getName(mEnum));
	}

	public int getTotalNumGoals()
	{
		// numGoalsOfAll is 0 until start() counts it.
		if (mGoalNumber == cGoalNumberAll)
			return numGoalsOfAll;
		return mGoalNumber;
	}

	public void start()
	{
		status = eStateActive;
		fpGoalTimer = 0;
		goalNumberCounter = 0;
		// Restarts add to this count. Only reset() zeroes it.
		numTimesAttempted++;

		if (mGoalNumber == cGoalNumberAll)
			numGoalsOfAll = getNumLiveSpawnersOfInterest();

		setTargetsForced(true);
		showInfo();
	}

	public void process()
	{
		fpGoalTimer += GameApp.fp_deltatime;

		// An "all" mission also succeeds when no spawner of interest is still alive, even with the
		// counter short of the total.
		if (goalNumberCounter >= getTotalNumGoals() ||
			(mGoalNumber == cGoalNumberAll && getNumLiveSpawnersOfInterest() == 0))
		{
			// nothing left to do: being here was the goal, or every object of interest is gone
			stopSuccess();
		}
		else if (mType == 1 && fpGoalTimer >= mfpGoalTimeLimit)
		{
			MissionManager.get().displayMissionActivity("OUT OF TIME!");
			stopFailure();
		}
	}

	// also used to grant a mission that is not active; a completed mission is never rewarded again
	public void stopSuccess()
	{
		// Completing twice would award the points twice.
		if (status == eStateCompleted)
			return;

		// Only an active mission has set the forced flags, so only an active one clears them.
		if (status == eStateActive)
			setTargetsForced(false);
		status = eStateCompleted;

		if (mPoints > 0)
		{
			GameLogic.player.awardPointsAndSpawnEnergyBall(mPoints, 0, GameLogic.player.fpPos, false, false, true);
		}
		MissionManager.get().displayMissionActivity("MISSION ACCOMPLISHED: " + MissionManager.getName(mEnum));

		MissionManager.get().onMissionSuccess(this);
	}

	public void stopFailure()
	{
		if (status == eStateActive)
			setTargetsForced(false);
		status = eStateFailed;
		// checkForRestart() counts up from here.
		fpRestartTimer = 0;

		MissionManager.get().displayMissionActivity("MISSION FAILED!");

		MissionManager.get().onMissionFailure(this);
	}

	// replaced by a more important mission: open again, no failure
	public void stopWithoutPrejudice()
	{
		if (status == eStateActive)
			setTargetsForced(false);
		status = eStateOpen;

		MissionManager.get().onMissionStoppage(this);
	}

	public void checkForRestart()
	{
		if (status == eStateFailed)
		{
			fpRestartTimer += GameApp.fp_deltatime;
			if (fpRestartTimer >= cfpRestartDelay)
			{
				status = eStateOpen;
			}
		}
	}

	public boolean isMissionDoableHereAndNow()
	{
		GameLogic game = GameScreen.game;
		return game.gameState == GameLogic.eStateGameplay &&
			game.playerScore >= mMinPlayerScore &&
			(mGoalNumber != cGoalNumberAll || getNumLiveSpawnersOfInterest() > 0);
	}

	public boolean checkIfPlayerInArea()
	{
		int[] fpPos = GameLogic.player.fpPos;
		return isGoalPlace(MissionManager.get().getPlaceFromPos(fpPos[0], fpPos[1]));
	}

	public boolean checkIfObjIsOfInterest(GameObj o)
	{
		if (!isOfGoalKind(o) || !isGoalSubType(o.subType))
			return false;
		if (!isGoalPlace(MissionManager.get().getPlaceFromPos(o.fpPos[0], o.fpPos[1])))
			return false;
		if (!isInSpecificRegion(o.fpPos[0], o.fpPos[1]))
			return false;
		// For an "all" mission, only objects from its registered spawners count.
		return mGoalNumber != cGoalNumberAll || spawnersOfInterest.contains(o.spawner);
	}

	public boolean isObjOfThingInClawInterest(GameObj o)
	{
		return isThingInClaw(o.objType, o.objClass, o.subType);
	}

	// does the action count towards the goal; true when it should start this (open) mission
	public boolean onAction(int action, GameObj o, int place, boolean tempAbductee)
	{
		if (action != mGoalAction || !isOfGoalKind(o))
			return false;

		boolean subTypeOfInterest = isGoalSubType(o.subType);
		if (tempAbductee)
		{
			// a temporary abductee stands in only for the subtypes an abduction mission turned down
			if (mGoalAction != eActionAbduct || subTypeOfInterest)
				return false;
		}
		else if (!subTypeOfInterest)
		{
			return false;
		}

		if (!isGoalPlace(place) || !isInSpecificRegion(o.fpPos[0], o.fpPos[1]))
			return false;

		if (mGoalNumber == cGoalNumberAll && !spawnersOfInterest.contains(o.spawner))
			return false;

		// it must have been done with the thing from the claw
		if (mGoalObjTypesInClaw != -1 &&
			!isThingInClaw(o.lastCollidedObjType, o.lastCollidedObjClass, o.lastCollidedObjSubType))
		{
			return false;
		}

		if (status == eStateActive)
		{
			// An active mission only counts the step and never asks to be started.
			onGoalStep();
			return false;
		}

		return status == eStateOpen && (mDetectTypes & eDetectAction) != 0;
	}

	public void onGoalStep()
	{
		goalNumberCounter++;
		// This can complete the mission from inside onAction().
		if (goalNumberCounter >= getTotalNumGoals())
		{
			stopSuccess();
		}
	}

	public void onPlayerDeath()
	{
		if (mFailOnPlayerDeath)
			stopFailure();
	}

	// the player went past the places next to the mission's
	public void onPlaceChange()
	{
		MissionManager.get().displayMissionActivity("YOU LEFT THE MISSION AREA!");
		stopFailure();
	}

	public boolean isInterestedInSpawn(int objClass, int subType)
	{
		return mGoalAction != eActionNone &&
			(mGoalObjSubClasses & (1L << objClass)) != 0 &&
			isGoalSubType(subType);
	}

	public void registerInterestInSpawner(Spawner s)
	{
		spawnersOfInterest.addElement(s);
		s.registerInterest(this);
	}

	// the place areas are complete only after the whole map scan: drop the spawners outside ours
	public void revisitInterestInSpawners()
	{
		MissionManager mm = MissionManager.get();
		// Walking backwards keeps removals from skipping elements.
		for (int i = spawnersOfInterest.size() - 1; i >= 0; i--)
		{
			Spawner s = (Spawner)spawnersOfInterest.elementAt(i);
			if (s.state == Spawner.eStateDead ||
				!isGoalPlace(mm.getPlaceFromPos(s.fpPos[0], s.fpPos[1])) ||
				!isInSpecificRegion(s.fpPos[0], s.fpPos[1]))
			{
				spawnersOfInterest.removeElementAt(i);
				s.missionsInterestedInMe.removeElement(this);
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////

	private boolean isOfGoalKind(GameObj o)
	{
		return mGoalAction != eActionNone &&
			(mGoalObjTypes & (1 << o.objType)) != 0 &&
			(mGoalObjSubClasses & (1L << o.objClass)) != 0;
	}

	private boolean isGoalSubType(int subType)
	{
		// -1 matches every subtype.
		return mGoalObjSubTypes == -1 || (mGoalObjSubTypes & (1L << subType)) != 0;
	}

	private boolean isThingInClaw(int type, int objClass, int subType)
	{
		return (mGoalObjTypesInClaw & (1 << type)) != 0 &&
			(mClawObjSubClasses == -1 || (mClawObjSubClasses & (1L << objClass)) != 0) &&
			(mClawObjSubTypes == -1 || (mClawObjSubTypes & (1L << subType)) != 0);
	}

	// spawners can leave the list (all their objects destroyed) or die without leaving it
	private int getNumLiveSpawnersOfInterest()
	{
		int num = 0;
		for (int i = 0; i < spawnersOfInterest.size(); i++)
		{
			Spawner s = (Spawner)spawnersOfInterest.elementAt(i);
			if (s.state != Spawner.eStateDead)
				num++;
		}
		return num;
	}

	// mark (or unmark) the goal objects the way MissionManager does when a mission starts
	private void setTargetsForced(boolean on)
	{
		if (mGoalAction == eActionAbduct)
			GameScreen.game.setForcedAbduction(mGoalObjSubClasses, on);
		else
			GameScreen.game.setForcedKill(mGoalObjSubClasses, mGoalObjSubTypes, on);
	}
}

package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// Owns every spawner of the level: the spawn table, the game clock, activation around the camera,
// the road and plane managers, the death zones and the spawner part of the saved game.
class SpawnerManager
{
	// spawn radius presets used by the table
	private static final int cfpRadiusSmall = 4 << 16;
	private static final int cfpRadiusGroup = 8 << 16;
	private static final int cfpRadiusHerd = 12 << 16;

	// one row per spawner id (= map code): class id, subType, min count, max count, spawn radius, respawn id
	// (respawn id: the id to come back as once every object is gone, 0 = never, 1003 = one random power-up then never)
	public static int[][] spawnTable =
	{
		null,	// 0 no spawner
		{ 1, 1, 1, 2, cfpRadiusGroup, 1 },	// 1 civilian (abduct target)
		{ 3, 9, 1, 1, 0, 2 },	// 2 trailer 1 (a redneck on the roof, 1 in 4)
		{ 9, 1, 1, 2, cfpRadiusGroup, 3 },	// 3 farmer (abduct target)
		{ 3, 2, 1, 1, 0, 4 },	// 4 parked car, random model
		{ 12, 1, 1, 2, cfpRadiusGroup, 5 },	// 5 soldier (abduct target)
		{ 3, 7, 1, 1, 0, 6 },	// 6 police car (parked)
		{ 3, 27, 1, 1, 0, 7 },	// 7 corvette (parked)
		{ 3, 28, 1, 1, 0, 8 },	// 8 pickup (parked)
		{ 3, 29, 1, 1, 0, 9 },	// 9 pontiac (parked)
		{ 13, 1, 1, 2, cfpRadiusGroup, 10 },	// 10 cop (abduct target)
		{ 25, 1, 1, 2, cfpRadiusGroup, 11 },	// 11 redneck (abduct target)
		{ 2, 6, 1, 1, 0, 12 },	// 12 grain silo (a farmer on top, 1 in 2)
		{ 23, 1, 1, 2, cfpRadiusGroup, 13 },	// 13 scientist (abduct target)
		{ 2, 12, 1, 1, 0, 14 },	// 14 A51 tower (0-2 scientists on top)
		{ 22, 1, 1, 2, cfpRadiusGroup, 15 },	// 15 kempy commando (abduct target)
		{ 2, 0, 1, 1, 0, 16 },	// 16 house (a civilian on the roof, 1 in 2)
		{ 22, 2, 1, 1, 0, 17 },	// 17 kempy commando, elite sentry
		{ 2, 3, 1, 1, 0, 18 },	// 18 biker bar (a redneck and a farmer on the roof, 1 in 2 each)
		{ 17, 1, 1, 1, cfpRadiusSmall, 19 },	// 19 politician (abduct target)
		{ 17, 0, 1, 2, cfpRadiusGroup, 20 },	// 20 politician
		{ 7, 0, 1, 1, 0, 21 },	// 21 tunnel, left end of a road, traffic left to right
		{ 7, 1, 1, 1, 0, 22 },	// 22 tunnel, right end of a road
		{ 7, 0, 1, 1, 0, 23 },	// 23 tunnel, left end of a road, traffic right to left
		{ 7, 1, 1, 1, 0, 24 },	// 24 tunnel, right end of a road
		{ 13, 0, 1, 2, cfpRadiusGroup, 25 },	// 25 cop
		{ 12, 0, 1, 3, cfpRadiusGroup, 26 },	// 26 soldier
		{ 9, 0, 1, 2, cfpRadiusGroup, 27 },	// 27 farmer
		{ 15, 0, 1, 1, 0, 28 },	// 28 bridge base, left
		{ 15, 1, 1, 1, 0, 29 },	// 29 bridge base, right
		{ 15, 2, 1, 1, 0, 30 },	// 30 bridge section (middle)
		{ 25, 0, 1, 2, cfpRadiusGroup, 31 },	// 31 redneck
		{ 1, 0, 1, 3, cfpRadiusGroup, 32 },	// 32 civilian
		{ 35, 1, 1, 1, 0, 0 },	// 33 president (abduct target)
		{ 33, 1, 1, 1, 0, 0 },	// 34 alien hostage (abduct target)
		{ 18, 0, 2, 4, cfpRadiusHerd, 35 },	// 35 goats
		{ 2, 8, 1, 1, 0, 36 },	// 36 A51 building (a soldier on the roof, 3 in 4)
		{ 2, 9, 1, 1, 0, 37 },	// 37 radar dish
		{ 18, 1, 1, 2, cfpRadiusHerd, 38 },	// 38 goat (abduct target)
		{ 2, 11, 1, 1, 0, 39 },	// 39 A51 hangar (a commando 3 in 4 and 1-3 soldiers on the roof)
		{ 2, 10, 1, 1, 0, 40 },	// 40 A51 guard tower (an elite soldier on top)
		{ 19, 0, 2, 4, cfpRadiusHerd, 41 },	// 41 cows
		{ 2, 13, 1, 1, 0, 42 },	// 42 A51 vent (a scientist on top, 1 in 2)
		{ 3, 36, 1, 1, 0, 1003 },	// 43 A51 crate (a scientist on top, 1 in 2), leaves a power-up
		{ 19, 1, 1, 2, cfpRadiusHerd, 44 },	// 44 cow (abduct target)
		{ 3, 30, 1, 1, 0, 45 },	// 45 sedan (parked)
		{ 3, 31, 1, 1, 0, 46 },	// 46 mob car (parked)
		{ 3, 24, 1, 1, 0, 47 },	// 47 army jeep (parked)
		{ 3, 25, 1, 1, 0, 48 },	// 48 army canvas truck (parked)
		{ 20, 0, 2, 4, cfpRadiusHerd, 49 },	// 49 sheep
		{ 20, 1, 1, 2, cfpRadiusHerd, 50 },	// 50 sheep (abduct target)
		{ 21, 0, 2, 4, cfpRadiusHerd, 51 },	// 51 pigs
		{ 21, 1, 1, 2, cfpRadiusHerd, 52 },	// 52 pig (abduct target)
		{ 3, 10, 1, 1, 0, 53 },	// 53 trailer 2
		{ 3, 11, 1, 1, 0, 54 },	// 54 caravan
		{ 3, 17, 1, 1, 0, 55 },	// 55 tractor
		{ 14, 8, 1, 1, 0, 56 },	// 56 tank
		{ 14, 33, 1, 1, 0, 57 },	// 57 elite tank
		{ 27, 0, 1, 1, 0, 58 },	// 58 army helicopter, easy
		{ 27, 1, 1, 1, 0, 59 },	// 59 army helicopter, medium
		{ 28, 30, 1, 1, 0, 60 },	// 60 missile launcher
		{ 28, 32, 1, 1, 0, 61 },	// 61 elite missile launcher
		{ 28, 38, 1, 1, 0, 62 },	// 62 special SAM (powered down with the power plant)
		{ 3, 1, 1, 1, 0, 63 },	// 63 boulder
		{ 3, 3, 1, 1, 0, 64 },	// 64 boulder A
		{ 3, 4, 1, 1, 0, 65 },	// 65 boulder B
		{ 3, 5, 1, 1, 0, 66 },	// 66 boulder C
		{ 22, 0, 1, 2, cfpRadiusGroup, 67 },	// 67 kempy commando
		{ 3, 6, 1, 1, 0, 68 },	// 68 boulder D
		{ 3, 12, 1, 1, 0, 69 },	// 69 big boulder 1
		{ 23, 0, 1, 2, cfpRadiusGroup, 70 },	// 70 scientist
		{ 3, 13, 1, 1, 0, 71 },	// 71 big boulder 2
		{ 3, 14, 1, 1, 0, 72 },	// 72 big boulder 3
		{ 3, 15, 1, 1, 0, 73 },	// 73 big boulder 4
		{ 3, 16, 1, 3, cfpRadiusSmall, 74 },	// 74 hay bails
		{ 3, 19, 1, 3, cfpRadiusSmall, 75 },	// 75 oil drums
		{ 3, 23, 1, 1, 0, 76 },	// 76 pipe
		{ 12, 2, 1, 1, 0, 77 },	// 77 elite soldier
		{ 2, 31, 1, 1, 0, 78 },	// 78 donut hut (a cop on the roof, 1 in 4)
		{ 2, 1, 1, 1, 0, 79 },	// 79 diner (a cop on the roof, 1 in 4)
		{ 3, 34, 1, 1, 0, 0 },	// 80 super boulder (moved only with the power claw)
		{ 3, 35, 1, 1, 0, 81 },	// 81 A51 reactor vessel
		{ 2, 2, 1, 1, 0, 82 },	// 82 gas station
		{ 2, 4, 1, 1, 0, 83 },	// 83 cinema
		{ 2, 5, 1, 1, 0, 84 },	// 84 farmhouse
		{ 2, 7, 1, 1, 0, 85 },	// 85 motel
		{ 2, 14, 1, 1, 0, 86 },	// 86 casino 1
		{ 2, 15, 1, 1, 0, 87 },	// 87 casino 2
		{ 2, 16, 1, 1, 0, 88 },	// 88 strip bar
		{ 2, 17, 1, 1, 0, 89 },	// 89 barn
		{ 3, 26, 1, 1, 0, 90 },	// 90 army oil truck (parked)
		{ 3, 18, 1, 1, 0, 91 },	// 91 fuel truck (parked)
		{ 2, 18, 1, 1, 0, 92 },	// 92 windmill
		{ 2, 19, 1, 1, 0, 93 },	// 93 sign: area 51
		{ 2, 20, 1, 1, 0, 94 },	// 94 sign: boom town
		{ 2, 21, 1, 1, 0, 95 },	// 95 sign: country
		{ 2, 22, 1, 1, 0, 96 },	// 96 sign: power
		{ 27, 2, 1, 1, 0, 97 },	// 97 army helicopter, hard (only once progress reaches 250)
		{ 2, 23, 1, 1, 0, 98 },	// 98 sign: trailer
		{ 2, 24, 1, 1, 0, 99 },	// 99 large house
		{ 2, 25, 1, 1, 0, 100 },	// 100 laguna house
		{ 2, 26, 1, 1, 0, 101 },	// 101 power station cooling tower
		{ 2, 27, 1, 1, 0, 102 },	// 102 power station large hall
		{ 2, 28, 1, 1, 0, 103 },	// 103 power station relay
		{ 2, 29, 1, 1, 0, 104 },	// 104 power station small hall
		{ 2, 33, 1, 1, 0, 105 },	// 105 A51 reactor base
		{ 2, 34, 1, 1, 0, 106 },	// 106 A51 gantry
		{ 2, 35, 1, 1, 0, 107 },	// 107 A51 control panel 1
		{ 2, 36, 1, 1, 0, 108 },	// 108 A51 control panel 2
		{ 2, 37, 1, 1, 0, 109 },	// 109 A51 control panel 3
		{ 2, 39, 1, 1, 0, 110 },	// 110 sign: canyon
		{ 2, 40, 1, 1, 0, 111 },	// 111 sign: sam power
		{ 16, 0, 1, 1, 0, 112 },	// 112 tree A
		{ 16, 1, 1, 1, 0, 113 },	// 113 tree B
		{ 16, 2, 1, 1, 0, 114 },	// 114 dead tree
		{ 24, 0, 1, 1, 0, 115 },	// 115 power-up: shield
		{ 24, 1, 1, 1, 0, 116 },	// 116 power-up: points
		{ 24, 2, 1, 1, 0, 117 },	// 117 power-up: ultimate
		{ 24, 3, 1, 1, 0, 0 },	// 118 power-up: extra life
		{ 24, 4, 1, 1, 0, 119 },	// 119 power-up: health
		{ 32, 0, 1, 1, 0, 120 },	// 120 wall
		{ 34, 0, 1, 1, 0, 0 },	// 121 trigger: opens the A51 blocker
		{ 24, 5, 1, 1, 0, 0 },	// 122 power-up: power claw (gone with the armour upgrade)
		{ 24, 6, 1, 1, 0, 0 },	// 123 power-up: armour (gone with the armour upgrade)
		{ 34, 1, 1, 1, 0, 0 },	// 124 trigger: opens the power station blocker
		null, null, null,	// 125 - 127 unused
		null, null, null, null, null, null, null, null, null, null,	// 128 - 137 parallax objects
		null, null, null, null, null, null, null, null, null, null,	// 138 - 147 parallax objects
		null, null, null, null, null, null, null, null, null, null,	// 148 - 157 parallax objects
		null, null, null, null, null, null, null, null, null,	// 158 - 166 parallax objects
		null, null, null, null, null, null, null, null, null, null,	// 167 - 176 mission areas
		null, null, null, null, null, null, null, null, null, null,	// 177 - 186 mission areas
		null, null, null, null, null, null, null, null,	// 187 - 194 mission areas
		null, null, null, null, null, null, null, null, null, null,	// 195 - 204 unused
		null, null, null, null, null, null,	// 205 - 210 unused
		null, null, null, null, null, null, null, null, null,	// 211 - 219 death zones
		null, null, null, null,	// 220 - 223 unused
		{ 32, 0, 1, 1, 0, 0 },	// 224 blocker wall (power station below x 15000 m, A51 beyond)
		null, null, null, null, null, null, null, null, null, null,	// 225 - 234 unused
		null, null, null, null, null,	// 235 - 239 unused
	};

	// column of the respawn id in spawnTable
	private static final int cRespawnColumn = 5;

	// death zones from the map codes 211..219: [zone][0 = top-left, 1 = bottom-right, 2 = respawn point][x, y]
	// zone 0 = SAM site, zone 1 = Area 51, zone 2 = radar site
	public static int[][][] arrayDeathSpawns = new int[3][3][2];

	// per death zone: warning message, suggestion
	public static String[][] deathZoneWarnings =
	{
		{ "SAM SITE AHEAD! YOU WILL BE SHOT DOWN!", "DESTROY THE POWER PLANT TO POWER DOWN THE SAMS!" },
		{ "AREA 51 AHEAD! TURN BACK!", "FIND THE WAY TO OPEN THE AREA 51 GATE!" },
		{ "RADAR AHEAD! YOU HAVE BEEN DETECTED!", "DESTROY THE RADAR!" },
	};

	// how far ahead of a death zone the warning starts
	private static final int cfpDeathZoneWarningRange = 32 << 16;

	// spawner ids the manager looks after
	private static final int cRadarID = 37;

	public RoadManager roadManager;
	public PlaneManager planeManager;

	// game clock, 16.16 seconds
	public long lfpTime;

	private Vector spawners = new Vector();
	private Vector radarSpawners = new Vector();
	private boolean specialMissileLaunchersEnabled;

	public SpawnerManager()
	{
		Spawner.manager = this;

		roadManager = new RoadManager();
		planeManager = new PlaneManager();

		resetLevel();
	}

	public void resetLevel()
	{
		spawners.removeAllElements();
		radarSpawners.removeAllElements();

		roadManager.resetLevel();
		planeManager.resetLevel();

		lfpTime = 0;
		specialMissileLaunchersEnabled = true;

		for (int i = 0; i < arrayDeathSpawns.length; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				arrayDeathSpawns[i][j][0] = 0;
				arrayDeathSpawns[i][j][1] = 0;
			}
		}
	}

	// a spawner for the map code id at the centre of its tile; codes without a row place nothing
	public void addSpawner(int id, int fpX, int fpY)
	{
		if (spawnTable[id] == null)
		{
			return;
		}

		Spawner s = new Spawner();
		s.init(id, fpX, fpY);
		s.index = spawners.size();
		spawners.addElement(s);

		if (id == cRadarID)
		{
			radarSpawners.addElement(s);
		}

		MissionManager.get().checkMissionInterestInSpawner(s);
		ObjSpecialTrigger.checkSpawner(s);
	}

	// the map is scanned bottom row first, the road scan needs the spawners from left to right:
	// sort them by x (stable, so the order stays the same for every load) and renumber them
	public void initRoads()
	{
		int n = spawners.size();

		for (int i = 1; i < n; i++)
		{
			Spawner s = (Spawner)spawners.elementAt(i);
			int j = i - 1;

			while (j >= 0 && ((Spawner)spawners.elementAt(j)).fpPos[0] > s.fpPos[0])
			{
				spawners.setElementAt(spawners.elementAt(j), j + 1);
				j--;
			}

			spawners.setElementAt(s, j + 1);
		}

		roadManager.initScan();

		for (int i = 0; i < n; i++)
		{
			Spawner s = (Spawner)spawners.elementAt(i);
			s.index = i;
			roadManager.scan(s);
		}

		roadManager.endScan();
	}

	// walls split the level into areas that spawned people stay inside: for every tile column find the
	// nearest wall to the left (mapSafeSpawnMin) and to the right (mapSafeSpawnMax), the level edges otherwise
	public void scanSafeSpawnAreas()
	{
		int[] safeMin = TiledLevel.mapSafeSpawnMin;
		int[] safeMax = TiledLevel.mapSafeSpawnMax;
		int w = safeMin.length;

		// spawners are sorted by x (initRoads): the right-hand limit keeps the first wall found
		for (int i = 0; i < spawners.size(); i++)
		{
			Spawner s = (Spawner)spawners.elementAt(i);

			if (spawnTable[s.id][0] != GameObj.eObjWall)
			{
				continue;
			}

			int tx = TiledLevel.worldToTileX(s.fpPos[0]);

			if (tx + 1 < w)
			{
				safeMin[tx + 1] = s.fpPos[0];
			}

			if (tx - 1 >= 0 && safeMax[tx - 1] < 0)
			{
				safeMax[tx - 1] = s.fpPos[0];
			}
		}

		// carry the limits across the columns without a wall
		for (int i = 1; i < w; i++)
		{
			if (safeMin[i] < 0)
			{
				safeMin[i] = safeMin[i - 1];
			}
		}

		for (int i = w - 2; i >= 0; i--)
		{
			if (safeMax[i] < 0)
			{
				safeMax[i] = safeMax[i + 1];
			}
		}
	}

	public void process()
	{
		GameLogic game = Spawner.game;

		lfpTime += GameApp.fp_deltatime;

		// the activation area follows the camera and the current zoom
		int[] rect = game.rectActivateSpawner;
		rect[2] = (int)(((long)TiledLevel.fpDisplayWidthMetres * GameLogic.cfpActivateSpawnerRange) >> 16);
		rect[3] = (int)(((long)TiledLevel.fpDisplayHeightMetres * GameLogic.cfpActivateSpawnerRange) >> 16);
		rect[0] = TiledLevel.fpGameCameraX - (rect[2] >> 1);
		rect[1] = TiledLevel.fpGameCameraY - (rect[3] >> 1);

		// like object culling, only the horizontal range counts
		int x0 = rect[0];
		int x1 = rect[0] + rect[2];

		int n = spawners.size();

		for (int i = 0; i < n; i++)
		{
			Spawner s = (Spawner)spawners.elementAt(i);

			// tunnels and bridges are switched by the road manager; dead spawners stay dead
			if (s.state == Spawner.eStateDead || s.overrideSpawning())
			{
				continue;
			}

			int x = s.fpPos[0];

			if (x >= x0 && x <= x1)
			{
				s.notifyAppear();
			}
			else
			{
				s.notifyDisappear();
			}
		}

		// the SAMs power up again once the power-down time is over
		MissionManager.get().checkSAMSPowerDownTime();

		roadManager.process();
		planeManager.process();
	}

	public int getSpawnerIndex(Spawner s)
	{
		return (s == null) ? -1 : s.index;
	}

	public Spawner getSpawnerByIndex(int index)
	{
		return (index < 0) ? null : (Spawner)spawners.elementAt(index);
	}

	public int getRespawnID(int id)
	{
		return spawnTable[id][cRespawnColumn];
	}

	// switch the special SAMs (missile launcher class, subType special) on or off, spawned ones included
	public void setSpecialMissileLaunchersEnable(boolean enable)
	{
		specialMissileLaunchersEnabled = enable;

		int n = spawners.size();

		for (int i = 0; i < n; i++)
		{
			Spawner s = (Spawner)spawners.elementAt(i);

			// a dead spawner may have given up its id
			if (s.state == Spawner.eStateDead)
			{
				continue;
			}

			int[] tab = spawnTable[s.id];

			if (tab[0] != GameObj.eObjMissileLauncher || tab[1] != ObjObstacle.eTypeMissileLauncherSpecial)
			{
				continue;
			}

			s.isDisabled = !enable;

			if (s.lastSpawnedObj != null)
			{
				ObjMissileLauncher launcher = (ObjMissileLauncher)s.lastSpawnedObj;

				if (!enable)
				{
					launcher.disable();
				}
				else if (launcher.isDisabled() && !launcher.destroyed)
				{
					launcher.setAIState(GameObj.eAIStateAttack);
				}
			}
		}
	}

	// zone 0 while the special SAMs are powered, zone 1 while the A51 blocker stands, zone 2 while a radar exists
	public static boolean isDeathZoneEnabled(int zone)
	{
		SpawnerManager manager = Spawner.manager;

		switch (zone)
		{
			case 0:
				return manager.specialMissileLaunchersEnabled;

			case 1:
				return ObjSpecialTrigger.spawnerA51Blocker != null && ObjSpecialTrigger.spawnerA51Blocker.state != Spawner.eStateDead;

			default:
				for (int i = 0; i < manager.radarSpawners.size(); i++)
				{
					if (((Spawner)manager.radarSpawners.elementAt(i)).state != Spawner.eStateDead)
					{
						return true;
					}
				}
				return false;
		}
	}

	// the enabled death zone the player is in or close to, -1 if none
	public int isInDeathZoneWarningRange()
	{
		int[] pos = GameLogic.player.fpPos;

		for (int i = 0; i < arrayDeathSpawns.length; i++)
		{
			int[] topLeft = arrayDeathSpawns[i][0];
			int[] bottomRight = arrayDeathSpawns[i][1];

			// zone not in the level (map positions are tile centres, never 0)
			if (bottomRight[0] == 0)
			{
				continue;
			}

			if (pos[0] >= topLeft[0] - cfpDeathZoneWarningRange && pos[0] <= bottomRight[0] + cfpDeathZoneWarningRange &&
				pos[1] >= topLeft[1] - cfpDeathZoneWarningRange && pos[1] <= bottomRight[1] + cfpDeathZoneWarningRange &&
				isDeathZoneEnabled(i))
			{
				return i;
			}
		}

		return -1;
	}

	// the spawners are rebuilt from the map before a load, so only their state is stored
	public void saveState(DataOutputStream outputStream) throws IOException
	{
		outputStream.writeLong(lfpTime);
		outputStream.writeInt(specialMissileLaunchersEnabled ? 1 : 0);

		int n = spawners.size();
		outputStream.writeInt(n);

		for (int i = 0; i < n; i++)
		{
			((Spawner)spawners.elementAt(i)).saveState(outputStream);
		}
	}

	public void loadState(DataInputStream inputStream) throws IOException
	{
		lfpTime = inputStream.readLong();
		specialMissileLaunchersEnabled = inputStream.readInt() != 0;

		int n = inputStream.readInt();

		for (int i = 0; i < n; i++)
		{
			((Spawner)spawners.elementAt(i)).loadState(inputStream);
		}
	}
}

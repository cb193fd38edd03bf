/*
 * Keeps one shared set of 41 Mission objects and decides, frame by frame, which of them are
 * offered, started and finished. reset() sorts each mission into a bin for every place it has as a
 * goal place. process() then refills a three-slot stack of available missions from the player's
 * current place, and at most one slot is active through activeMissionIndex. Game events (onAction,
 * onClawGrab, onPlayerDeath, place changes) can start or stop stack entries, and missions report
 * back through onMissionSuccess, onMissionFailure and onMissionStoppage. The same manager runs the
 * completion bonus, the SAMS power-down countdown and death-zone warnings, and writes all of it to
 * a save stream in one fixed order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class MissionManager {
	/**
	 * Capacity of each place bin in missionsInPlace; reset() and loadState() write bins without
	 * checking this bound.
	 */
	public static final int cMaxMissionsPerPlace = 20;
	/**
	 * Number of slots in the available-mission stack; sizes missionsAvailable,
	 * missionsAvailableIndices and the loops in saveState and loadState.
	 */
	public static final int cMaxMissionsInStack=3;
	/**
	 * Minimum gap, in whole units of fpBrownoutSAMSPowerDownTimer, between two SAMS reminder
	 * messages in process(); the test is a strict greater-than.
	 */
	public static final int cSamDisplayInterval = 5;

	/**
	 * Created lazily by get(); the constructor is private, so every caller shares this one manager
	 * and its mission table.
	 */
	private static MissionManager instance = null;
	/**
	 * Indexed by mission enum; each constructor row stores its Mission at the index equal to its
	 * own enum, which getMissionByEnum, getName and the save format all rely on.
	 */
	public Mission [] mMissions=new Mission[eNumMissions];

	/**
	 * Animset id lists handed to the Mission constructors below; several missions share one list,
	 * for example both car missions use animsetCars.
	 */
	private static int[] animsetFarmers = {31, 75};
	private static int[] animsetBarn = {67};
	private static int[] animsetCow = {71};
	private static int[] animsetWindmill = {68};
	private static int[] animsetHouse1 = {4};
	private static int[] animsetSheep = {72};
	private static int[] animsetPig = {73};
	private static int[] animsetPoliceCar = {12};
	private static int[] animsetCivilian = {3};
	private static int[] animsetArmy = {97, 98, 106, 41};
	private static int[] animsetScientist = {79};
	private static int[] animsetPowerPlant = {94,93};
	private static int[] animsetCars = {7};
	private static int[] animsetBridges = {37};
	private static int[] animsetMilitaryVehicles = {97, 98, 99};
	private static int[] animsetTrailers = {47,48,49};
	private static int[] animsetRednecks = {80,81};
	private static int[] animsetCasinos = {58,59};
	private static int[] animsetSoldier = {34};
	private static int[] animsetTank = {13};
	private static int[] animsetHangar = {44};
	private static int[] animsetAlien = {144};
	private static int[] animsetCop = {35};
	private static int[] animsetGoat = {70};
	private static int[] animsetKempy = {74};
	private static int[] animsetPresident = {147};
	
	/**
	 * Optional per-mission area tables passed to the Mission constructor; missions without one
	 * pass null instead.
	 */
	private static int[][] areaHouses = { 
		{180224000, -1, 198705152, -1}
	}; 

	private static int[][] areaCivilians = { 
		{414842880, -1, 436862976, -1},
		{133693440, -1, 184811520, -1}
	}; 

	private static int[][] areaRadar = { 
		{859904278, -1, 881664720, -1}
	}; 
	
	private static int[][] areaGoats = { 
		{590479360, -1, 603848704, -1}
	}; 

	private static int[][] areaPowerClaw = { 
		{217579520, -1, 241434624, -1}
	}; 
	
	private static int[][] areaMilitaryOutpost = { 
		{88866816, 6881280, -1, -1}
	}; 
	 

	/**
	 * Gathers the single ids already used by animsetCivilian, animsetRednecks (first entry),
	 * animsetFarmers (first entry), animsetCop, animsetSoldier and animsetKempy, for the missions
	 * that target any kind of person.
	 */
	private static int[] animsetArrayOfAllPeople={3,80,31,35,34,74};

	// constants
	public static final int eDestroyBarns=1;
	public static final int eAbductCows=2;
	public static final int eAbductFarmers=3;
	public static final int eDestroyWindmills=4;
	public static final int eDestroyHouses1=5;
	public static final int eSquishSheepWithHaybails=6;
	public static final int eAbductPigs=7;
	public static final int eDestroyPoliceCars=8;
	public static final int eCrushPeopleWithDonut1=9;
	public static final int eAbductCivilians=10;
	public static final int eDestroyArmyOutpost=11;
	public static final int eAbductScientists=12;
	public static final int eDestroyPowerPlant=13;
	public static final int eWreckCars1=14;
	public static final int eWreckCars2=15;
	public static final int eCrushPeopleWithDonut2=16;
	public static final int eDestroyHouses2=17;
	public static final int eWreckBridges=18;
	public static final int eDestroyMilitaryVehicles=19;
	public static final int eDestroyTrailers=20;
	public static final int eAbductRednecks=21;
	public static final int eCrushPeopleWithSigns=22;
	public static final int eDestroyCasinos=23;
	public static final int eAbductSoldiers=24;
	public static final int eWreckTanks=25;
	public static final int eDestroyHangars=26;
	public static final int eRescueComrades=27;
	public static final int eAbductPolicemen=28;
	public static final int eKillFarmersWithTractor=0;
	public static final int eDestroyRadar=29;
	public static final int eAbductGoats=30;
	public static final int eAbductCommandos=31;
	public static final int eAbductHumans=32;
	public static final int eKillPeople=33;
	public static final int eLetMeIn=34;
	public static final int ePoliticianPickup=35;
	public static final int eChopperTakeout=36;
	public static final int eWillItBlend=37;
	public static final int eFindPowerclaw=38;
	public static final int eFriendlyFire=39;
	public static final int eAbductPresident=40;
	public static final int eNumMissions=41;

	/**
	 * Indexed by mission enum through getName, so the order must follow the e* constants from 0 to
	 * 40 and not the order they are declared in; both car missions show the same text, as do both
	 * donut missions and both house missions.
	 */
	public static final String[] missionNames = {
		"KILL FARMERS WITH TRACTOR",
		"DESTROY THE BARNS",
		"ABDUCT COWS",
		"ABDUCT FARMERS",
		"DESTROY WINDMILLS",
		"DESTROY HOUSES",
		"SQUISH SHEEP WITH HAY BAILS",
		"ABDUCT PIGS",
		"DESTROY POLICE CARS",
		"CRUSH PEOPLE WITH DONUT",
		"ABDUCT CIVILIANS",
		"DESTROY ARMY OUTPOST",
		"ABDUCT SCIENTISTS",
		"DESTROY THE POWER PLANT",
		"WRECK CARS",
		"WRECK CARS",
		"CRUSH PEOPLE WITH DONUT",
		"DESTROY HOUSES",
		"WRECK BRIDGES",
		"DESTROY MILITARY VEHICLES",
		"DESTROY THE TRAILERS",
		"ABDUCT REDNECKS",
		"CRUSH PEOPLE WITH SIGNS",
		"DESTROY THE CASINOS",
		"ABDUCT SOLDIERS",
		"WRECK TANKS",
		"DESTROY THE HANGARS",
		"RESCUE YOUR COMRADES",
		"ABDUCT THE POLICEMEN",
		"DESTROY THE RADAR",
		"ABDUCT GOATS",
		"ABDUCT COMMANDOS",
		"ABDUCT HUMANS",
		"KILL PEOPLE",
		"LET ME IN!",
		"POLITICIAN PICKUP",
		"CHOPPER TAKEOUT",
		"WILL IT BLEND?",
		"FIND THE POWER CLAW",
		"FRIENDLY FIRE",
		"ABDUCT THE PRESIDENT"
	};
	
	public static final int eMissionBonusTriggeredAfter = 0;	// The # of missions completed before you receive the bonus
	public static final int eMissionBonusPointsMult = 1;	// the multiplier for points won in this time
	public static final int eMissionBonusDuration = 2;	// how long this bonus lasts (fixed point)
	public static final int eMissionBonusPowerupType = 3;	// the powerup type we are giving
	
	/**
	 * Rows are tested in onMissionCompleted order only for exact equality with
	 * numMissionsCompleted, so a bonus fires at 3, 6, ..., 27 completions and never in between or
	 * after 27; every row lasts 10 << 16 in 16.16 fixed point and uses the same powerup column.
	 */
	public static final int [][] cMissionBonusTable = 
	{
		{3,2,10*65536,2},
		{6,3,10*65536,2},
		{9,4,10*65536,2},
		{12,5,10*65536,2},
		{15,6,10*65536,2},
		{18,7,10*65536,2},
		{21,8,10*65536,2},
		{24,9,10*65536,2},
		{27,10,10*65536,2},	
	};
	
	
	// variables
	public int[][] cfpAreasTopLeftBottomRight;
	
	/**
	 * Fifteen bins: indices 0 to 13 match the rectangles in cfpAreasTopLeftBottomRight, and index
	 * 14 is the "outside every place" value that getPlaceFromPos returns.
	 */
	public int [] numMissionsInPlace;
	public Mission [][] missionsInPlace;

	/**
	 * Each slot holds a mission offered to the player, or null when empty;
	 * checkAvailableMissionsFor(null) finds the first free slot.
	 */
	public Mission[] missionsAvailable;
	/**
	 * Scratch mirror of missionsAvailable holding mission enums (-1 for empty), filled just before
	 * saving and read back first when loading.
	 */
	public int[] missionsAvailableIndices;
	/**
	 * Slot index into missionsAvailable of the running mission, or -1; the slot itself may still
	 * be read as null by the checks in process().
	 */
	public int activeMissionIndex;

	/**
	 * -1 until the first process() call sets it, and both fill routines return early while it is
	 * -1.
	 */
	public int currentPlace;
	public int previousPlace;
	
	/**
	 * Counts successes since reset; compared against the first column of cMissionBonusTable.
	 */
	public int numMissionsCompleted;
	/**
	 * Point multiplier from the last triggered bonus row; process() puts it back to 1 once
	 * fpMissionBonusTimer has gone negative.
	 */
	public int missionBonusMultiplier;
	/**
	 * Counts down in 16.16 fixed point; starting at 0, it goes negative after the first frame, so
	 * the multiplier is 1 until a bonus row sets a new duration.
	 */
	public int fpMissionBonusTimer;
	
	/**
	 * Power-down length compared by checkSAMSPowerDownTime against the running timer below.
	 */
	public int cfpBrownoutSAMSPowerDownTime;
	/**
	 * Accumulates frame time while shouldCheckSAMSTimer is set; its integer part (>> 16) drives
	 * the reminder cadence in process().
	 */
	public int fpBrownoutSAMSPowerDownTimer;

	/**
	 * Starts at -1 so the first whole unit reached by the SAMS timer always counts as a change;
	 * lastSamDisplayTime holds the unit of the last shown reminder.
	 */
	private int last_sam_time = -1;
	private int lastSamDisplayTime = 0;

	// We need to be checking SAMS
	public boolean shouldCheckSAMSTimer;
	
	/**
	 * Creates the manager on first call without synchronisation; the mission table exists after
	 * this, but the place bins stay empty until reset() or loadState() runs.
	 */
	public static MissionManager get() {
		if (instance==null) {
			  instance = new MissionManager();
		  }
		  return instance;
	}

	/**
	 * Sets up the area table with 14 rows of [left, top, right, bottom], 15 place bins and the
	 * three-slot stack, then builds one Mission per enum; after that the mission list stays fixed
	 * for the life of the singleton.
	 */
	private MissionManager() {
        cfpAreasTopLeftBottomRight=new int[14][4];
        
        numMissionsInPlace = new int[15];
		missionsInPlace=new Mission [15][cMaxMissionsPerPlace];

		missionsAvailable=new Mission[cMaxMissionsInStack];
		missionsAvailableIndices=new int[cMaxMissionsInStack];

		currentPlace=-1;
		previousPlace=-1;
		numMissionsCompleted=0;
		missionBonusMultiplier=1;
		fpMissionBonusTimer=0;
		cfpBrownoutSAMSPowerDownTime=FixedPoint.stringToFP("300");
		fpBrownoutSAMSPowerDownTimer=0;
		shouldCheckSAMSTimer=false;
        
		// add some missions to the list
        mMissions[eKillFarmersWithTractor] = new Mission(eKillFarmersWithTractor,1,1,0,5,4,512,-1,FixedPoint.stringToFP("40"),4,16,8,131072,true,2,null,2500,true,animsetFarmers,0,1207952);
        mMissions[eDestroyBarns] = new Mission(eDestroyBarns,1,1,3,3,8,4,131072,1966080,4,-1,-1,-1,false,1,null,2750,true,animsetBarn,0,1207962);
        mMissions[eAbductCows] = new Mission(eAbductCows,1,1,1,8,4,524288,2,FixedPoint.stringToFP("45"),4,-1,-1,-1,false,1,null,2500,true,animsetCow,0,1207972);
        mMissions[eAbductFarmers] = new Mission(eAbductFarmers,1,1,1,6,4,512,2,1966080,4,-1,-1,-1,false,1,null,2750,true,animsetFarmers,0,1207982);
        mMissions[eDestroyWindmills] = new Mission(eDestroyWindmills,1,1,3,2,8,4,262144,FixedPoint.stringToFP("45"),4,-1,-1,-1,false,1,null,3250,true,animsetWindmill,0,1207992);
        mMissions[eDestroyHouses1] = new Mission(eDestroyHouses1,1,1,3,3,8,4,50331681,1966080,4,-1,-1,-1,false,1,areaHouses,5000,true,animsetHouse1,0,1208002);
        mMissions[eSquishSheepWithHaybails] = new Mission(eSquishSheepWithHaybails,1,1,0,5,4,1048576,-1,1966080,4,16,8,65536,false,2,null,3500,true,animsetSheep,0,1208012);
        mMissions[eAbductPigs] = new Mission(eAbductPigs,1,1,1,8,4,2097152,2,FixedPoint.stringToFP("45"),4,-1,-1,-1,false,1,null,2500,true,animsetPig,0,1208022);
        mMissions[eDestroyPoliceCars] = new Mission(eDestroyPoliceCars,1,1,3,4,16,8,128,1966080,4,-1,-1,-1,false,1,null,5000,true,animsetPoliceCar,0,1208032);
        mMissions[eCrushPeopleWithDonut1] = new Mission(eCrushPeopleWithDonut1,1,1,0,15,4,GameObj.getHumanFlags(),-1,1966080,2048,16,8,4294967296L,true,2,null,7500,true,animsetArrayOfAllPeople,0,1208042);
        mMissions[eAbductCivilians] = new Mission(eAbductCivilians,1,1,1,6,4,2,2,1966080,18436,-1,-1,-1,false,1,areaCivilians,5000,true,animsetCivilian,0,1208052);
        mMissions[eDestroyArmyOutpost] = new Mission(eDestroyArmyOutpost,1,2,3,-4,24,268435468,1191182592,FixedPoint.stringToFP("45"),1024,-1,-1,-1,false,1,areaMilitaryOutpost,15000,false,animsetArmy,0,1208062);
        mMissions[eAbductScientists] = new Mission(eAbductScientists,1,1,1,3,4,8388608,2,1966080,65,-1,-1,-1,false,1,null,10000,true,animsetScientist,0,1208072);
        mMissions[eDestroyPowerPlant] = new Mission(eDestroyPowerPlant,1,3,3,-4,8,4,1006632960,FixedPoint.stringToFP("90"),1,-1,-1,-1,false,5,null,25000,false,animsetPowerPlant,0,1208082);
        mMissions[eWreckCars1] = new Mission(eWreckCars1,1,1,3,6,16,256,-1,1966080,8,-1,-1,-1,false,1,null,5000,true,animsetCars,0,1208092);
        mMissions[eWreckCars2] = new Mission(eWreckCars2,1,1,3,6,16,256,-1,1966080,128,-1,-1,-1,false,1,null,7500,true,animsetCars,0,1208102);
        mMissions[eCrushPeopleWithDonut2] = new Mission(eCrushPeopleWithDonut2,1,1,0,10,4,GameObj.getHumanFlags(),-1,1966080,2,16,8,4294967296L,true,2,null,7500,true,animsetArrayOfAllPeople,0,1208112);
        mMissions[eDestroyHouses2] = new Mission(eDestroyHouses2,1,1,3,5,8,4,50331681,1966080,2,-1,-1,-1,false,1,null,10000,true,animsetHouse1,0,1363742);
        mMissions[eWreckBridges] = new Mission(eWreckBridges,1,1,3,-4,32,32768,4,1966080,256,-1,-1,-1,false,1,null,10000,true,animsetBridges,0,1363762);
        mMissions[eDestroyMilitaryVehicles] = new Mission(eDestroyMilitaryVehicles,1,1,3,8,16,256,117440512,1966080,512,-1,-1,-1,false,1,null,10000,true,animsetMilitaryVehicles,0,1363772);
        mMissions[eDestroyTrailers] = new Mission(eDestroyTrailers,1,1,3,-4,16,8,3584,FixedPoint.stringToFP("35"),16,-1,-1,-1,false,1,null,7500,true,animsetTrailers,0,1363782);
        mMissions[eAbductRednecks] = new Mission(eAbductRednecks,1,1,1,8,4,33554432,2,FixedPoint.stringToFP("40"),16,-1,-1,-1,false,1,null,7500,true,animsetRednecks,0,1363792);
        mMissions[eCrushPeopleWithSigns] = new Mission(eCrushPeopleWithSigns,1,1,0,25,4,GameObj.getHumanFlags(),-1,FixedPoint.stringToFP("35"),32,16,8,ObjInteractive.getSignFlags(0L),false,2,null,10000,true,animsetArrayOfAllPeople,0,1363802);
        mMissions[eDestroyCasinos] = new Mission(eDestroyCasinos,1,1,3,-4,8,4,49152,FixedPoint.stringToFP("45"),32,-1,-1,-1,false,1,null,10000,true,animsetCasinos,0,1363812);
        mMissions[eAbductSoldiers] = new Mission(eAbductSoldiers,1,1,1,6,4,4096,2,1966080,8192,-1,-1,-1,false,1,null,15000,true,animsetSoldier,0,1363832);
        mMissions[eWreckTanks] = new Mission(eWreckTanks,1,1,3,5,16,16384,8589934848L,FixedPoint.stringToFP("45"),8192,-1,-1,-1,false,1,null,15000,true,animsetTank,0,1363842);
        mMissions[eDestroyHangars] = new Mission(eDestroyHangars,1,2,3,-4,8,4,2048,FixedPoint.stringToFP("90"),64,-1,-1,-1,false,5,null,35000,false,animsetHangar,0,1363852);
        mMissions[eRescueComrades] = new Mission(eRescueComrades,1,3,1,5,4,8589934592L,2,FixedPoint.stringToFP("240"),4096,-1,-1,-1,false,1,null,100000,false,animsetAlien,0,1363862);
        mMissions[eAbductPolicemen] = new Mission(eAbductPolicemen,1,1,1,5,4,8192,2,1966080,4,-1,-1,-1,false,1,null,3500,true,animsetCop,0,1363872);
        mMissions[eDestroyRadar] = new Mission(eDestroyRadar,1,3,3,1,8,4,512,FixedPoint.stringToFP("45"),16384,-1,-1,-1,false,5,areaRadar,35000,false,null,0,1363882);
        mMissions[eAbductGoats] = new Mission(eAbductGoats,1,1,1,6,4,262144,2,1966080,16384,-1,-1,-1,false,1,areaGoats,6500,false,animsetGoat,0,1363892);
        mMissions[eAbductCommandos] = new Mission(eAbductCommandos,1,1,1,10,4,4194304,2,FixedPoint.stringToFP("60"),(int)GameObj.getFlagAllTypesExcept(15,4096L),-1,-1,-1,false,1,null,50000,false,animsetKempy,1000000,1363902);
        mMissions[eAbductHumans] = new Mission(eAbductHumans,1,1,1,50,4,GameObj.getHumanFlags(),2,FixedPoint.stringToFP("180"),(int)GameObj.getFlagAllTypesExcept(15,4096L),-1,-1,-1,false,1,null,75000,false,animsetArrayOfAllPeople,1400000,1363912);
        mMissions[eKillPeople] = new Mission(eKillPeople,1,1,0,50,4,GameObj.getHumanFlags(),-1,FixedPoint.stringToFP("90"),(int)GameObj.getFlagAllTypesExcept(15,4096L),-1,-1,-1,false,1,null,25000,false,animsetArrayOfAllPeople,1200000,1363922);
        mMissions[eLetMeIn] = new Mission(eLetMeIn,1,1,-1,0,-1,-1,-1,3932160,4096,-1,-1,-1,false,4,null,5000,true,null,0,1363962);
        mMissions[ePoliticianPickup] = new Mission(ePoliticianPickup,1,1,1,1,4,131072,-1,3932160,4160,-1,-1,-1,false,1,null,10000,true,null,0,1363982);
        mMissions[eChopperTakeout] = new Mission(eChopperTakeout,1,1,3,-4,256,134217728,-1,3932160,8256,-1,-1,-1,false,1,null,0,true,null,0,1364002);
        mMissions[eWillItBlend] = new Mission(eWillItBlend,1,1,0,1,4,GameObj.getHumanFlags(),-1,3932160,Mission.getAnywhereFlags(),256,-1,-1,false,2,null,3000,true,null,0,1364012);
        mMissions[eFindPowerclaw] = new Mission(eFindPowerclaw,1,1,0,1,32,16777216,32,3932160,4,-1,-1,-1,false,5,areaPowerClaw,1000,true,null,0,1364032);
        mMissions[eFriendlyFire] = new Mission(eFriendlyFire,1,1,3,1,8,4,-1,3932160,4,64,67109888,-1,false,1,null,5000,true,null,0,1364052);
        mMissions[eAbductPresident] = new Mission(eAbductPresident,1,3,1,1,4,34359738368L,2,FixedPoint.stringToFP("240"),4096,-1,-1,-1,false,1,null,100000,false,animsetPresident,0,1375412);
	}

	/**
	 * Restores a new-game state: zeroes all place rectangles, gives each bin a new array, resets
	 * every mission, rebins it, empties the stack and clears the place, bonus and SAMS state
	 * before hiding the mission panel.
	 */
	public void reset() {
		
		// Sets up place to mission mapping tables
		int n;
		
		for(int i=0;i<14;i++) {
			for(int j=0;j<4;j++) {
				cfpAreasTopLeftBottomRight[i][j]=0;
			}
		}
		for(int i=0;i<15;i++) {
			missionsInPlace[i]=new Mission [cMaxMissionsPerPlace];
		}
	
		for(int i=0;i<15;i++) {
			numMissionsInPlace[i]=0;
		}
		// A mission goes into every bin n from 0 to 14 for which isGoalPlace(n) holds, so one
		// Mission object can sit in several bins; each bin's count is used as the next write index
		// and then incremented.
		for(int i=0;i<mMissions.length;i++) {
			mMissions[i].reset();	// Reset mission state
			// Setup bins...
			for (n=0;n<15;n++) {
				if (mMissions[i].isGoalPlace(n)) {
					missionsInPlace[n][numMissionsInPlace[n]++]=mMissions[i];
				}
			}
		}

		// Clears both the slots and their saved-index mirror so that saveState writes -1 for every
		// slot until missions are offered again.
		for (n=0;n<missionsAvailable.length;n++) {
            missionsAvailable[n]=null;
            missionsAvailableIndices[n]=-1;
        }

		activeMissionIndex=-1;
		currentPlace=-1;
	    previousPlace=-1;

	    numMissionsCompleted=0;
	    missionBonusMultiplier=1;
	    fpMissionBonusTimer=0;
		
	    
        fpBrownoutSAMSPowerDownTimer=0;

        last_sam_time=-1;
        lastSamDisplayTime=0;
        
        shouldCheckSAMSTimer=false;
        
		GameScreen.hideMissionInfo();
	}
	

	/**
	 * Reads fields in exactly the order saveState writes them; an exception at any point ends the
	 * load, leaving the fields read so far in place.
	 */
	public void loadState(DataInputStream dis) {
		int n;
		int i;
		try {

			// The stored count decides how many Mission records are read, and records go to
			// mMissions in enum order from index 0.
			n=dis.readInt();	// read number of missions
			for(int j=0;j<n;j++) {
				mMissions[j].loadState(dis);
			}

			for(int j=0;j<14;j++) {
				for(int k=0;k<4;k++) {
					cfpAreasTopLeftBottomRight[j][k]=dis.readInt();
				}
			}
			
			// Bin contents are rebuilt from the loaded missions' goal places instead of being read
			// from the stream; counts restart at zero, so each bin is rewritten from slot 0.
			for(int j=0;j<15;j++) {
				numMissionsInPlace[j]=0;
			}
			for(int j=0;j<mMissions.length;j++) {
				// Setup bins...
				for (i=0;i<15;i++) {
					if (mMissions[j].isGoalPlace(i)) {
						missionsInPlace[i][numMissionsInPlace[i]++]=mMissions[j];
					}
				}
			}

			// Saved slot enums are mapped back to the shared Mission objects; -1 restores an empty
			// slot.
			GameApp.inputStreamReadIntArray(dis, missionsAvailableIndices);
			for (n=0; n<cMaxMissionsInStack;n++) {
				i=missionsAvailableIndices[n];
				if (i!=-1) {
					missionsAvailable[n] = getMissionByEnum(i);
				} else {
				    missionsAvailable[n]=null;
				}
			}
            // When a mission was active, its slot has to have been restored above, because its
            // info panel is shown straight away.
            activeMissionIndex=dis.readInt();	// read active mission index
            if (activeMissionIndex!=-1) {
                    // If was active get it!
                    Mission tmp=missionsAvailable[activeMissionIndex];
                    tmp.showInfo();
            }
            currentPlace=dis.readInt();
            previousPlace=dis.readInt();

            numMissionsCompleted=dis.readInt();
            missionBonusMultiplier=dis.readInt();
            fpMissionBonusTimer=dis.readInt();
            
            fpBrownoutSAMSPowerDownTimer=dis.readInt();
            
            shouldCheckSAMSTimer=dis.readBoolean();
            
            // Load abductee state
            AbducteeManager.get().loadState(dis);

		} catch (Exception e) {
		}
	}
	/**
	 * Writes the mission count, each mission, the 14 area rectangles, slot enums, active slot,
	 * places, bonus state, SAMS timer and flag, then the abductee manager; loadState must read in
	 * this same order.
	 */
	public void saveState(DataOutputStream dos) {
		int i;
		int n;
		try {

			n=mMissions.length;
			dos.writeInt(n);	// write number of missions
			for(i=0;i<n;i++) {
				mMissions[i].saveState(dos);
			}
			for(i=0;i<14;i++) {
				for(int j=0;j<4;j++) {
					dos.writeInt(cfpAreasTopLeftBottomRight[i][j]);
				}
			}

			// Slots are saved as mission enums, not as references, and loadState turns them back
			// into objects with getMissionByEnum.
			for (n=0; n<cMaxMissionsInStack;n++) {
				if (missionsAvailable[n]!=null) {
					missionsAvailableIndices[n]=missionsAvailable[n].mEnum;
				} else {
					missionsAvailableIndices[n]=-1;
				}				
			}
			GameApp.outputStreamWriteIntArray(dos, missionsAvailableIndices);
            dos.writeInt(activeMissionIndex);
            dos.writeInt(currentPlace);
            dos.writeInt(previousPlace);

            dos.writeInt(numMissionsCompleted);
            dos.writeInt(missionBonusMultiplier);
            dos.writeInt(fpMissionBonusTimer);
            
            dos.writeInt(fpBrownoutSAMSPowerDownTimer);
            
            dos.writeBoolean(shouldCheckSAMSTimer);
            
            // Save abductee manager state
            AbducteeManager.get().saveState(dos);

		} catch (Exception e) {
		}
	}
	/**
	 * Sets every mission's status to 2, which the code's own comment calls the default open state,
	 * then registers all achievements again.
	 */
	public void initAchState() {
		int i;
		for(i=0; i<mMissions.length;i++) {
			mMissions[i].status = 2;	// achievement is currently "open", the default state
		}
		initOpenFeintAchs();
	}
	
	/**
	 * Registers one achievement per enum 0..40, using the mission's mOpenFeintID as text and
	 * passing status == 0 as the flag.
	 */
	public void initOpenFeintAchs() {
		int i;
		GameApp.ofm.initAchs(MissionManager.eNumMissions);
		for(i=0; i<MissionManager.eNumMissions;i++) {
			GameApp.ofm.initAch(i, Integer.toString(mMissions[i].mOpenFeintID), mMissions[i].status==0);
		}
	}

	/**
	 * Every status is first set to 2, so a stream with fewer entries leaves the rest open; for
	 * example a stored count of 38 loads missions 0..37 and leaves 38..40 at 2, while a count
	 * above 41 reads only 41 values.
	 */
	public void loadAchState(DataInputStream dis) {
		try {
			int n=dis.readInt();	// read number of missions
			int i;
			if (n>MissionManager.eNumMissions) {
				// Cap at the number of known missions
				n=MissionManager.eNumMissions;
			}
			for(i=0;i<MissionManager.eNumMissions;i++) {
				mMissions[i].status =2;
			}
			for(i=0;i<n;i++) {
				// Load mission status
				mMissions[i].status=dis.readInt();
			}
			initOpenFeintAchs();
			
		} catch (Exception e) {
		}
	}
	/**
	 * Always writes the full count of 41 followed by one status per mission, matching what
	 * loadAchState reads.
	 */
	public void saveAchState(DataOutputStream dos) {
		try {
			int i;
			dos.writeInt(MissionManager.eNumMissions);	// write number of missions
			for(i=0;i<MissionManager.eNumMissions;i++) {
				// Write mission status
				dos.writeInt(mMissions[i].status);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Routes every mission notice through the game screen's mission message list in one fixed
	 * colour.
	 */
	public void displayMissionActivity(String message) {
		GameApp.gameScreen.addMissionMessage(message,0xff00afc7,false);
	}
	
	/**
	 * Looks up by enum with no range check, so e must be in 0..40.
	 */
	public static String getName(int e) {
		return missionNames[e];
	}
	
	/**
	 * For timed missions (mType 1) the remaining time shown is the difference of the whole parts:
	 * with a limit of 30 << 16 and a timer of 819200 (12.5 << 16), 30 - 12 gives 18.
	 */
	public void displayMissionProgress() {
		if (activeMissionIndex!=-1 && missionsAvailable[activeMissionIndex]!=null) {
			if (missionsAvailable[activeMissionIndex].mType==1) {
				// Dropping the 16 fraction bits turns both 16.16 values into whole units before
				// they are subtracted.
				int i1=missionsAvailable[activeMissionIndex].fpGoalTimer>>16;
				int i2=missionsAvailable[activeMissionIndex].mfpGoalTimeLimit>>16;
				int ii;
				ii=i2-i1;
				GameScreen.updateMissionTime(ii);
			}
			GameScreen.updateMissionProgress(missionsAvailable[activeMissionIndex].goalNumberCounter, missionsAvailable[activeMissionIndex].getTotalNumGoals());
		} 
	}
	
	/**
	 * Compares by reference and returns the first matching slot or -1; passing null finds the
	 * first empty slot.
	 */
	public int checkAvailableMissionsFor(Mission m) {
		for(int i=0;i<missionsAvailable.length;i++) {
			if (missionsAvailable[i]==m) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the first of rectangles 0..13 that contains the point, edges included, so an
	 * overlapping rectangle with a lower index wins; with rectangle 0 = {0, 0, 10 << 16, 10 <<
	 * 16}, the point (5 << 16, 20 << 16) fails the bottom test and falls through to later rows or
	 * to 14.
	 */
	public int getPlaceFromPos(int fpX,int fpY) {
		for (int n=0;n<14;n++) {
			if ((fpX>=cfpAreasTopLeftBottomRight[n][0]) &&
				(fpY>=cfpAreasTopLeftBottomRight[n][1]) &&
				(fpX<=cfpAreasTopLeftBottomRight[n][2]) &&
				(fpY<=cfpAreasTopLeftBottomRight[n][3])) {
				return n;
			}
		}
		return 14; // Outside place definitions
	}
	
	/**
	 * Plain array lookup; an enum outside 0..40 throws instead of returning null.
	 */
	public Mission getMissionByEnum(int missionEnum) {
		return mMissions[missionEnum];
	}	
	
	// some missions are granted in exchange for achievements
	public boolean grantMission(int missionEnum) {
		// Counts the grant as an attempt and then ends the mission through stopSuccess; the null
		// branch only matters if a table entry is null.
		Mission m = getMissionByEnum(missionEnum);
		if (m!=null) {
			m.numTimesAttempted += 1;
			m.stopSuccess();
			return true;
		} else {
			return false;
		}
	}	
	
	/**
	 * Returns the slot content, which can be null if the active slot was cleared.
	 */
	public Mission getActiveMission() {
		return (activeMissionIndex!=-1) ? missionsAvailable[activeMissionIndex] : null;
	}
	
	/**
	 * Fills empty stack slots from the current place's bin with open (status 2) missions that are
	 * doable now, with the player inside their area. A mission is offered as soon as one visible,
	 * non-deleted world object is of interest to it; if none is found, missions with detect bit 4
	 * are offered when the player stands in their specific region. It returns as soon as the stack
	 * is full.
	 */
	public void checkToFillAvailableMissions() {
        int place=currentPlace;
        if (place==-1) {
        	return;
        }
        Mission [] mia;
        mia = missionsInPlace[place];
        // as stays a free slot index for the whole loop, because every path that fills a slot
        // returns once the stack becomes full.
        int as=checkAvailableMissionsFor(null);
        boolean missionStackFull=(as==-1);

        if (missionStackFull) {
        	return;
        }
        
		// Types of mission triggers
	    //	Entering the area that is defined in the mission...
	    //  By killing something that is defined as part of the mission
	    //  By grabbing something defined as part of the mission
		
		for (int i=0; i<mia.length; i++)	{
			boolean missionStarted=false;
            if (mia[i]!=null && mia[i].status==2) {
			  // With as never -1 here, tryGetFilledMissionIndex simply returns as and evicts
			  // nothing.
			  if (tryGetFilledMissionIndex(mia[i],as)!=-1) {
				  // Skips missions already in the stack so that the same Mission object never
				  // takes two slots.
				  if (checkAvailableMissionsFor(mia[i])==-1) {
					  	// Try to fill the mission - either this card is available or we can overwrite something that is less important
					  	// Check if there is interesing stuff to give the player
						if (mia[i].isMissionDoableHereAndNow() && mia[i].checkIfPlayerInArea()) {
							
							// Check for list of detectable objects in the world
							Vector v=GameLogic.world.vecObjectList;
							// Only the first object of interest matters; after filling, the loop
							// breaks and the next free slot is looked up.
							int l = v.size();
							for (int k=0; k<l; k++){
								GameObj o = (GameObj) v.elementAt(k);
								if(o.deleted)continue;
								if(o.hidden)continue;
							    if(mia[i].checkIfObjIsOfInterest(o)) {
							    	forceToFillMission(mia[i],as);
						    		missionStarted=true;
						    		as=checkAvailableMissionsFor(null);
						    		missionStackFull=(as==-1);
						    		break;
							    }
							}
							
							// Checked after the object scan because the scan may have filled the
							// last free slot.
							if (missionStackFull) {
								// Queue is full so no point continue
								return;
							}
							
							if ((missionStarted==false)) {
								// Check if the player is in the mission's specific region
								Mission tmp = mia[i];
								// Region-triggered missions are offered only if the current place
								// is one of their goal places and the player's position lies
								// inside their specific region.
								if ((tmp.mDetectTypes & 4)!=0) {
									if (tmp.isGoalPlace(currentPlace)) {
										if (tmp.isInSpecificRegion(GameLogic.player.fpPos[0],GameLogic.player.fpPos[1])) {
								    		forceToFillMission(tmp,as);
								    		as=checkAvailableMissionsFor(null);
								    		missionStackFull=(as==-1);
								    		if (missionStackFull) {
												// Queue is full so no point continue
												return;
											}
										}
									}
								}
							}
							
						}
					}
				}
            }
		}
	}
	
	/**
	 * Strict less-than keeps the earliest slot on ties: priorities [2, 1, 1] give index 1. Returns
	 * -1 only when every slot is null.
	 */
	public int findLeastPriorityMissionInAvailableList() {
		// get a minimum priority mission from the available list
		// so that we can overwrite it if we get a new mission
		int mpi= -1;
		int mp=Integer.MAX_VALUE;
		for(int i=0; i<missionsAvailable.length; i++) {
			if (missionsAvailable[i]!=null && missionsAvailable[i].mPriority<mp) {
				mpi=i;
				mp=missionsAvailable[i].mPriority;
			}
		}
		return mpi;
	}
	
	/**
	 * A free slot is always taken. Otherwise m replaces the weakest entry only when its priority
	 * is strictly higher: with stack priorities 1, 2, 3, a mission of priority 1 is rejected and
	 * one of priority 2 replaces the slot holding 1.
	 */
	public boolean tryToFillMission(Mission m,int mci) {
		if (mci!=-1) {
			// There is a free slot
			missionsAvailable[mci]=m;
			return true;				
		} else {
			int mpi=findLeastPriorityMissionInAvailableList();
			// The mpi check covers an all-null stack, which can only happen when no free slot
			// index was given.
			if (mpi!=-1 && m.mPriority > missionsAvailable[mpi].mPriority) {
				missionsAvailable[mpi]=m;
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * With a free slot index, it returns that index without writing anything. With -1, it may
	 * evict the weakest entry by writing m there at once and returns that slot, or -1 if m is not
	 * strictly stronger.
	 */
	public int tryGetFilledMissionIndex(Mission m,int mci) {
		if (mci==-1) {
			// Need to kick out something
			int mpi=findLeastPriorityMissionInAvailableList();
			if (mpi!=-1 && m.mPriority > missionsAvailable[mpi].mPriority) {
				missionsAvailable[mpi]=m;
				return mpi;
			} else {
				return -1;
			}
		}
		return mci;
	}
	
	/**
	 * Writes m only into the given free slot; with -1 nothing changes.
	 */
	public void forceToFillMission(Mission m,int mci) {
		if (mci!=-1) {
			missionsAvailable[mci]=m;
		}
	}
	
	
	/**
	 * Gives every mission in the current place's bin a chance to restart through checkForRestart;
	 * nothing happens before the first place is known.
	 */
	public void checkToMakeFailedMissionsAvailable() {
		int cp=currentPlace;
        if (cp==-1) {
        	return;
        }
		Mission [] mia;
        mia = missionsInPlace[cp];
		for (int i=0; i<mia.length; i++)	{
            if (mia[i]!=null) {
				mia[i].checkForRestart();
            }			
		}
	}
	
	/**
	 * Missions whose mGoalAction is -1 never get an onAction trigger, so they are started here.
	 * Because checkToStartAvailableMission only starts when nothing is active, the first such slot
	 * wins.
	 */
	public void checkToStartActionlessMissions() {
		// Check any missions that are in the queue without 
		// an action to make sure that player is registered
		// as interested in them when they enter
		for (int i=0;i<missionsAvailable.length;i++) {
			Mission tmp=missionsAvailable[i];
		    if (tmp!=null && tmp.mGoalAction==-1) {
		    	checkToStartAvailableMission(i);
		    }
		}
	}

	/**
	 * 5.0 in 16.16 fixed point: how long a death-zone warning counts as being on screen before it
	 * may be shown again.
	 */
	private static final int cfpWarningDisplayInterval = 5<<16;
	
	public boolean isDisplayingDeathZoneWarning = false;
	private int fpWarningDisplayTimer = 0;
	
	/**
	 * While the spawner manager reports a warning region, it shows that region's message and
	 * suggestion, then waits until fpWarningDisplayTimer reaches 5 << 16 before allowing the pair
	 * again. Leaving the range clears the flag at once, so re-entering shows the warning
	 * immediately.
	 */
	public void checkForNearingDeathZone() {
		
		// -1 means not near any death zone; otherwise the value indexes the rows of
		// SpawnerManager.deathZoneWarnings.
		int region = GameLogic.spawnerManager.isInDeathZoneWarningRange();

		if (region != -1) {
			if (region == 2) {
				// Force the radar mission targets
				Mission tmp = getMissionByEnum(MissionManager.eDestroyRadar);
				GameScreen.game.setForcedKill(tmp.mGoalObjSubClasses, tmp.mGoalObjSubTypes, true);
			}
			String message = SpawnerManager.deathZoneWarnings[region][0];
			String suggestion = SpawnerManager.deathZoneWarnings[region][1];
			
			// The message is also held back while PlaneManager's fpWarnLimitTimer is non-zero; in
			// that case the display timer keeps counting in the else branch.
			if (isDisplayingDeathZoneWarning == false && PlaneManager.instance.fpWarnLimitTimer == 0) {
				fpWarningDisplayTimer = 0;
				// display message
				GameApp.gameScreen.addWorldTextMessageFixed(message, -65536, true);
				displayMissionActivity(suggestion);
				isDisplayingDeathZoneWarning = true;
			} else {
				// Once the interval has passed, the flag drops and the next frame still in range
				// shows the warning again and restarts the timer.
				fpWarningDisplayTimer += GameApp.fp_deltatime;
				if (fpWarningDisplayTimer >= cfpWarningDisplayInterval) {
					isDisplayingDeathZoneWarning = false;
				}
			}
		} else {
			isDisplayingDeathZoneWarning = false;
		}
		

	}
	
	/**
	 * Called once per frame. It runs the active mission, then empties every slot whose status is
	 * not 3, so unstarted offers last only until the next frame, while the refill steps below
	 * repopulate the stack for that frame's event handlers. After that it updates the player's
	 * place, progress display, bonus timer, SAMS countdown and death-zone warnings.
	 */
	public void process() {
		int i;
        if (activeMissionIndex!=-1) {
        	if (missionsAvailable[activeMissionIndex]!=null) {
        		missionsAvailable[activeMissionIndex].process();
        	}
        }
        // Only missions with status 3, which onPlaceChange treats as being done, survive this
        // sweep; every other offer must be re-earned by the fill steps that follow.
        for(i=0;i<missionsAvailable.length;i++) {
        	if (missionsAvailable[i]!=null) {
        		if (missionsAvailable[i].status!=3) {
        			missionsAvailable[i]=null;
        		}
        	}
        }

        // Check if new missions can be fed into available queue
        // take them based on priority
        checkToMakeFailedMissionsAvailable();
        
        // Check if we can add high priority missions...
        checkToFillAvailableMissions();
        
        // Runs after refilling so that newly offered missions with no goal action can start in the
        // same frame.
        checkToStartActionlessMissions();
        
        // Refilling above used the place from the previous frame; the new place takes effect from
        // the next refill onwards.
        currentPlace=getPlaceFromPos(GameLogic.player.fpPos[0],GameLogic.player.fpPos[1]);
        
	    // Check if we changed places...
	    if (currentPlace!=previousPlace) {
	    	// Fires only when the place index differs from the previous frame's value, so walking
	    	// around inside one rectangle triggers nothing.
	    	onPlaceChange(GameLogic.player.fpPos[0],GameLogic.player.fpPos[1]);	// Place changed
	    }
	    previousPlace=currentPlace;
	
	    // Display mission progress
	    displayMissionProgress();
	    
	    // The timer is tested before it is decremented, so the multiplier goes back to 1 on the
	    // frame after the timer has gone negative, not on the frame it crosses zero.
	    if (fpMissionBonusTimer>=0) {
	    	fpMissionBonusTimer-=GameApp.fp_deltatime;
	    } else {
	    	missionBonusMultiplier=1;
	    }
	    
	    // Process SAMS power down
	    if (shouldCheckSAMSTimer) {
		    // Reminder example: with lastSamDisplayTime 0, the whole part reaching 6 gives 6 - 0 >
		    // 5, so the text is shown and 6 is stored, and the next reminder comes at 12.
		    fpBrownoutSAMSPowerDownTimer+=GameApp.fp_deltatime;
		    if (last_sam_time!=(fpBrownoutSAMSPowerDownTimer>>16)) {
		    	last_sam_time=(fpBrownoutSAMSPowerDownTimer>>16);
		    	
			    // The reminder is checked only when the whole part changes, and it is only shown
			    // while no mission is active, although lastSamDisplayTime advances either way.
			    if (last_sam_time-lastSamDisplayTime>cSamDisplayInterval) {
			    	lastSamDisplayTime=last_sam_time;
			    	// Display reminder about the SAMS power down
			    	String samsText="POWER DOWN! GET PAST THE SAMS!";
	    			if (activeMissionIndex==-1) {
	    				// No mission is now active
	    				get().displayMissionActivity(samsText);
	    			}
				}
			    
		    }		    
		    // Checked every frame while the power-down is running, so moving past the launchers
		    // ends the reminders at once.
		    checkPlayerPassedSAMS();
	    }
	    checkForNearingDeathZone();
	}
	
	
	/**
	 * Once the timer reaches the configured power-down length, it stops the countdown, re-enables
	 * the special missile launchers and zeroes the timer.
	 */
	public void checkSAMSPowerDownTime() {
		if (fpBrownoutSAMSPowerDownTimer>=cfpBrownoutSAMSPowerDownTime) {
			shouldCheckSAMSTimer=false;
			GameLogic.spawnerManager.setSpecialMissileLaunchersEnable(true);
			fpBrownoutSAMSPowerDownTimer=0;
		}
	}
	
	/**
	 * Uses the x value stored in SpawnerManager.arrayDeathSpawns[0][1][0] as a line; a player x
	 * strictly greater than it stops the SAMS checks.
	 */
	public void checkPlayerPassedSAMS() {
	    int lefts =SpawnerManager.arrayDeathSpawns[0][1][0]; 
		if (GameLogic.player.fpPos[0]>lefts) {
			shouldCheckSAMSTimer=false;
		}
	}
	
	/**
	 * Starts only an open (status 2) mission and leaves activeMissionIndex untouched.
	 */
	public void start(Mission m) {
		if (m.status==2) {
			m.start();
		}
	}
	
	/**
	 * Marks slot n as active before calling start; an empty slot or a status other than 2 leaves
	 * everything unchanged.
	 */
	public void start(int n) {
		if (missionsAvailable[n]!=null && missionsAvailable[n].status==2) {
			activeMissionIndex=n;
			missionsAvailable[n].start();
		}
	}
	
	/**
	 * Clears the stack slot only when m is the active one, counts the success, and applies side
	 * effects for the power-plant and radar missions. It then checks the bonus table, where for
	 * example a 6th success sets the multiplier to 3 and the timer to 10 << 16, and unlocks the
	 * achievement that has m's enum as its index.
	 */
	public void onMissionSuccess(Mission m) {
		GameScreen.hideMissionInfo();
	    if (activeMissionIndex!=-1 && missionsAvailable[activeMissionIndex]==m) {
            missionsAvailable[activeMissionIndex]=null;
            activeMissionIndex=-1;
	    }
	    
	    numMissionsCompleted++;
	    
	    // Destroying the power plant turns off the special missile launchers and starts the SAMS
	    // countdown that process() tracks.
	    if (m.mEnum==eDestroyPowerPlant) {
	    	// Disable SAMS...
	    	GameLogic.spawnerManager.setSpecialMissileLaunchersEnable(false);
			shouldCheckSAMSTimer=true;
	    	get().displayMissionActivity("MISSION ACCOMPLISHED - SAMS DISABLED!");
	    	ObjSpecialTrigger.forceTrigger(ObjSpecialTrigger.eTypeRemovePowerStationBlocker);
	    }
	    
	    // Of the spawners the radar mission registered interest in, only those with id 37 are
	    // killed.
	    if (m.mEnum==eDestroyRadar) {
	    	// Kill the related spawners of interest
	    	Vector v = m.spawnersOfInterest;
			if (v!=null) {
				int l=v.size();
				for(int a = 0; a < l; a++) {
		    		Spawner s=(Spawner)v.elementAt(a);
		    		if (s.id==37) {
		    			s.kill();
		    		}
				}
			}
	    }
	    
	    // Each bonus row may also grant a powerup; the award lasts as long as the bonus timer just
	    // set.
	    int ind=0;
	    for(ind=0; ind<cMissionBonusTable.length; ind++) {
	    	// Exact equality means a count loaded from a save that already lies between table rows
	    	// waits for the next multiple of 3 to trigger anything.
	    	if (numMissionsCompleted==cMissionBonusTable[ind][eMissionBonusTriggeredAfter]) {
	    		// Activate bonus
	    		missionBonusMultiplier=cMissionBonusTable[ind][eMissionBonusPointsMult];
	    		fpMissionBonusTimer=cMissionBonusTable[ind][eMissionBonusDuration];
			    displayMissionActivity(""+numMissionsCompleted+" missions completed! Bonus =  "+missionBonusMultiplier+"x");	
			    // Give powerup?
			    switch(cMissionBonusTable[ind][eMissionBonusPowerupType]) {
			    case ObjPowerUp.eTypeShield: {
			 	   	GameApp.gameScreen.addWorldTextMessageAtWorldPos("SHIELD POWER!",-61424,GameLogic.player.fpPos);
			 	   	SoundBank.sfxPlay(41, false, 100, 0);
				    GameLogic.player.awardShieldPowerUp(fpMissionBonusTimer,false);
				    } break;
			    case ObjPowerUp.eTypeUltimate: {
			 	   	GameApp.gameScreen.addWorldTextMessageAtWorldPos("ULTIMATE POWER!",-61424,GameLogic.player.fpPos);
			 	   	SoundBank.sfxPlay(41, false, 100, 0);
				    GameLogic.player.awardShieldPowerUp(fpMissionBonusTimer,true);	// with ultimate
			    	} break;
	    	    }
			}
	    }
	    // Update achievements
	    GameApp.ofm.unlockAch(m.mEnum);
	}
	
	/**
	 * Frees the active slot only if the failed mission is the active one; a failure from any other
	 * mission only hides the info panel.
	 */
	public void onMissionFailure(Mission m) {
		GameScreen.hideMissionInfo();
	    if (activeMissionIndex!=-1) {
	    	// Unset mission from here
	    	if (missionsAvailable[activeMissionIndex]==m) {
	            missionsAvailable[activeMissionIndex]=null;
	            activeMissionIndex=-1;
	    	}
	    }	    
	}
	
	/**
	 * Same slot handling as onMissionFailure, kept as a separate entry point for stopped missions.
	 */
	public void onMissionStoppage(Mission m) {
		GameScreen.hideMissionInfo();
	    if (activeMissionIndex!=-1) {
	    	// Unset mission from here
	    	if (missionsAvailable[activeMissionIndex]==m) {
	            missionsAvailable[activeMissionIndex]=null;
	            activeMissionIndex=-1;
	    	}
	    }
	}
	
	/**
	 * Only a mission with status 3 is told about the death; an active slot holding another status
	 * is ignored.
	 */
	public void onPlayerDeath() {
	    if (activeMissionIndex!=-1) {
	        Mission tmp=missionsAvailable[activeMissionIndex];
	        if (tmp!=null && tmp.status==3) {
	        	tmp.onPlayerDeath();
	        }
	    }
	}
	
	/**
	 * Does nothing outside every place (14). For a running mission that leaves its goal places, a
	 * neighbouring goal place only raises a warning, while any other place hands the change to the
	 * mission. An unstarted offer is dropped when its goal places no longer include the new place,
	 * or started if it is region-triggered and the player is inside its region.
	 */
	public void onPlaceChange(int x,int y) {
		if (currentPlace!=14) { // skip when outside all defined places
		   for(int i=0;i<missionsAvailable.length;i++) {
		    	if (missionsAvailable[i]!=null) {
				    boolean isThisAnActiveMission= (missionsAvailable[i].status==3);
				    if (isThisAnActiveMission) {
				    	// Mission is currently being done, check if we're in scope...
				        if (!missionsAvailable[i].isGoalPlace(currentPlace)) {				        	
				        	// Left place - see if we're near an area that will resume mission
				        	int ng=Mission.getNeighbouringPlaces(currentPlace);
				        	// mGoalPlace is used as a bitmask here and masked against the
				        	// neighbour mask for the new place.
				        	if ((missionsAvailable[i].mGoalPlace &ng)!=0) {
				        		// Nearing a neighbouring place
				        		displayMissionActivity("WARNING! LEAVING MISSION AREA!");
				        	} else {
				        		// The player ran out of the area for the mission
				            	missionsAvailable[i].onPlaceChange();
				        	}
				        }
				    } else {
				        // Mission is not being done
				        if (!missionsAvailable[i].isGoalPlace(currentPlace)) {
				        	// Remove from unstarted missions
				        	missionsAvailable[i]=null;
				        } else {
						    	// Detect bit 4 marks region-triggered missions, the same test used
						    	// in checkToFillAvailableMissions.
						    	if ((missionsAvailable[i].mDetectTypes & 4)!=0) {
								    // See if mission can be started...
								    if (missionsAvailable[i].isInSpecificRegion(x,y)) {
								    	checkToStartAvailableMission(i);
								    }
						    	}
				        }
				    }
		    	}
		    }
		}
	}
	
	
	/**
	 * Returns true whenever no mission was active on entry, after handing slot i to start(int);
	 * returns false without side effects if one is already running.
	 */
	public boolean checkToStartAvailableMission(int i) {
	  if (activeMissionIndex==-1) {
	      // Start the mission
	      start(i);
	      return true;
	  } else {
	      return false;
	  }
	}
	
	/**
	 * Starts an offered mission when the grabbed object is of interest to it and the grab point
	 * lies both in one of its goal places and in its specific region. Missions whose goal action
	 * is 0 or 3 then also force matching kills.
	 */
	public void onClawGrab(GameObj o,int x,int y) {
		if (o==null) {
			return;
		}
		
		// The place is taken from the grab position, not the player position, so a grab across a
		// place border uses the object's side.
		int a=getPlaceFromPos(x,y);
		
		for(int i=0;i<missionsAvailable.length;i++) {
		    if (missionsAvailable[i]!=null && missionsAvailable[i].mGoalObjTypesInClaw!=-1) {
		    	// Mission is interesting grabber
		    	if (missionsAvailable[i].isObjOfThingInClawInterest(o)) {
		    		// Obj is of class we're interested in
		    		if (missionsAvailable[i].isGoalPlace(a)) {
		    			if (missionsAvailable[i].isInSpecificRegion(x,y)) {
		    	    		// See if mission can be started...
		    	    		if (checkToStartAvailableMission(i)) {
								Mission tmp=missionsAvailable[activeMissionIndex];
								if (tmp.mGoalAction==0 || tmp.mGoalAction==3) {
									// Turn on spawner to start killing 
								    GameScreen.game.setForcedKill(tmp.mGoalObjSubClasses,tmp.mGoalObjSubTypes, true);
								}
		    	    		}
		    			}
		    		}
		    	}
		    }
		}
	}
	
	/**
	 * Applies an action to all offered missions. Action 1 also registers the object as an
	 * abductee, and action 3 on an interactive object can fail the active mission. A mission that
	 * asks to start begins if nothing is active; otherwise it displaces the weakest offer only
	 * when its priority is strictly higher.
	 */
	public void onAction(int action,GameObj o,int x,int y) {
		if (action==1) {
			AbducteeManager.get().addAbductee(o);	// Add any abductees of ours..
		}
		
		int a=getPlaceFromPos(x,y);
		
	    // Only an active mission that fails on destruction of the thing in its claw, watches that
	    // kind of object and has claw types set (not -1) is failed.
	    if (o.objType==GameObj.eTypeInteractive && action==3) {
	    	// Claw was destroyed
	    	// if this means we were busy doing a mission for this it fails
	    	if (activeMissionIndex!=-1) {
		        Mission tmp=missionsAvailable[activeMissionIndex];
		        if (tmp.mFailOnThingInClawDestruction && tmp.isObjOfThingInClawInterest(o)) {
		    		if (tmp.mGoalObjTypesInClaw!=-1) {
		    			tmp.stopFailure();
		    		}
		        }
	    	}
		}		
		
		// The place index a comes from the action position and is passed to every mission so each
		// can test its own goal places.
		for(int i=0;i<missionsAvailable.length;i++) {
		    if (missionsAvailable[i]!=null) {
					// The last argument false marks a normal action; the later call with true is
					// the temporary-abduction path.
					boolean startMissionOnAction = missionsAvailable[i].onAction(action,o,a,false);
					if (startMissionOnAction) {
			    		if (checkToStartAvailableMission(i)) {
			    			Mission tmp = missionsAvailable[activeMissionIndex];
			    			tmp.onGoalStep();
			    			if (tmp.mGoalAction==1) {
			    				GameScreen.game.setForcedAbduction(tmp.mGoalObjSubClasses,true);
			    			} else {
								// Turn on spawner to start killing 
			    				GameScreen.game.setForcedKill(tmp.mGoalObjSubClasses,tmp.mGoalObjSubTypes, true);
			    			}
			    		} else {
			    			// Reached when another mission is already active; the weakest offer is
			    			// compared with this one by priority.
			    			int mpi = findLeastPriorityMissionInAvailableList();	// get weakest initiated one
			    			if (mpi!=-1) {
			    				Mission weak = missionsAvailable[mpi];
			    				// A strictly heavier mission stops the weakest one without a
			    				// penalty, then starts and forces abductions for goal action 1 or
			    				// kills for any other action.
			    				if (weak.mPriority<missionsAvailable[i].mPriority) {
			    					// a heavier mission than the weak available one: replace it immediately
			    					weak.stopWithoutPrejudice();
			    					start(i);
			    	    			missionsAvailable[i].onGoalStep();
			    	    			if (missionsAvailable[i].mGoalAction==1) {
										GameScreen.game.setForcedAbduction(missionsAvailable[i].mGoalObjSubClasses,true);
			    	    			} else {
			    	    				GameScreen.game.setForcedKill(missionsAvailable[i].mGoalObjSubClasses,missionsAvailable[i].mGoalObjSubTypes,true);
			    	    			}
			    				} else {
			    					Mission thisMission = missionsAvailable[i];
			    					// The president mission is granted outright when it cannot
			    					// displace the weakest offer, and the weakest offer's info is
			    					// shown again.
			    					if (thisMission.mEnum==MissionManager.eAbductPresident) {
			    						// Grant the president mission directly
			    						grantMission(thisMission.mEnum);
			    						weak.showInfo();
			    					}
			    				}
			    			}
			    		}
			    	} else {
			    		// Check if missions can be abducted by temp abducted object
			    		if (o.isHuman()||o.isAnimal()) {
			    			// Humans and animals marked as temporary abduction targets are passed
			    			// on with the true flag even when the mission did not ask to start.
			    			if (o.isTempAbductionTarget) {
			    				missionsAvailable[i].onAction(action,o,a,true);
			    			}
			    		}
			    	}			    	
	    	}			    	
		}
	}
	
	/**
	 * Reads type and subtype from the spawn table row for this spawner's id, and every mission
	 * interested in that pair registers the spawner, so one spawner can be tracked by several
	 * missions.
	 */
	public void checkMissionInterestInSpawner(Spawner s) {
		int[] table=SpawnerManager.spawnTable[s.id];
		int table_type=table[0];
		int table_subtype=table[1];
		int i;
		for(i=0;i<mMissions.length;i++) {
			if (mMissions[i].isInterestedInSpawn(table_type,table_subtype)) {
				mMissions[i].registerInterestInSpawner(s);		// Remember this spawner as being interesting
			}
		}
	}
	
	/**
	 * Lets each of the 41 missions re-examine the spawners it registered earlier.
	 */
	public void revisitMissionInterestInSpawners() {
		int i;
		for(i=0;i<mMissions.length;i++) {
			mMissions[i].revisitInterestInSpawners();
		}
	}
	
}

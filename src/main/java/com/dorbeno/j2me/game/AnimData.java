/*
 * Maps every game object kind to its animations through parallel static tables indexed by integer
 * constants. An anim set value picks a row in animNames, animID and debugAnimSetNames, and within
 * a row, slot i of animNames names the image sequence for the animation kind at slot i of animID.
 * Loading works one image set at a time: initAnimImageSet takes an image set index, walks the anim
 * sets listed for it in imageSetAnimList, and fills animSets for each one with sequences looked up
 * by name in the supplied ImageSet. Callers then use findAnim to turn an animation kind into the
 * slot index that addresses both animSets and animNames. animSets is shared mutable state, and its
 * rows stay null until an image set that lists them has been initialised.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;

/**
 * Holds no instance state: every table and method is static, so the loaded data is shared by the
 * whole program and one load fills it for every caller.
 */
class AnimData
{
	/**
	 * Animation kinds are stored in animID rows and passed to findAnim as its id. They are matched
	 * by value only, so the same kind can sit at different slots in different anim sets. No animID
	 * row lists eAnimNone, so searching any set for it gives -1.
	 */
	public final static int eAnimNone					= 0;
	public final static int eAnimIdle					= 1;
	/**
	 * eAnimGrab is listed only in the claw row, at slot 1, and is distinct from eAnimGrabbed,
	 * which the person and animal rows use.
	 */
	public final static int eAnimGrab					= 2;
	public final static int eAnimWalk					= 3;
	/**
	 * In the goat, cow, sheep and pig rows, eAnimRun reuses the walk sequence name and
	 * eAnimGrabbed reuses the fall name. Asking an animal for these kinds therefore finds a slot
	 * rather than -1.
	 */
	public final static int eAnimRun					= 4;
	public final static int eAnimGrabbed				= 5;
	
	public final static int eAnimFall					= 6;
	public final static int eAnimFallSide				= 7;
	/**
	 * Of the two death kinds, only eAnimDeathCrushed appears in the animID rows, at slot 5 of each
	 * person row, paired with a "crushed" sequence name.
	 */
	public final static int eAnimDeathCrushed			= 8;
	public final static int eAnimDeathBurnt				= 9;
	
	/**
	 * eAnimShoot appears only in the farmer 1, soldier, cop, kempy commando, farmer 2 and two
	 * redneck rows, and the redneck slots are named "throw". For the civilian, scientist and
	 * president rows, findAnim returns -1 for it.
	 */
	public final static int eAnimShoot					= 10;
	/**
	 * eAnimTurn is paired with "tank-body-rotate" in the tank row and with "army-heli-turn" in the
	 * army helicopter row.
	 */
	public final static int eAnimTurn					= 11;
	/**
	 * The tank row lists the turret kinds as base, turn, gun, while the missile launcher row lists
	 * them as base, gun, turn. A fixed slot number would pick different kinds in the two sets, and
	 * findAnim resolves each one by value instead.
	 */
	public final static int eAnimTurretBase				= 12;
	public final static int eAnimTurretTurn				= 13;
	public final static int eAnimTurretGun				= 14;
	
	/**
	 * eAnimDamage is the last slot of both the tank and the missile launcher rows, paired with
	 * "tank-debris-body" and "sam-destroyed".
	 */
	public final static int eAnimDamage					= 15;
	/**
	 * In most person rows, the eAnimPanicIdle and eAnimIdle slots name the same sequence (for
	 * example "civilian-male1-idle" twice). The two kinds still resolve to separate slots, each
	 * filled by its own lookup.
	 */
	public final static int eAnimPanicIdle				= 16;
	public final static int eAnimFallLand				= 17;
	/**
	 * These two kinds take their meaning from the set that uses them. In the car rows, eAnimUser1
	 * selects the second name (car 1 slot 1 is "car1-green", corvette slot 1 is
	 * "corvette-yellow"). In the claw row, eAnimUser1 and eAnimUser2 select the two
	 * "powerclaw-shut" slots. In the link row, eAnimUser1 selects "powerclaw-segment".
	 */
	public final static int eAnimUser1					= 18;
	public final static int eAnimUser2					= 19;
	
	//image sets
	public final static int eAnimImageSetCommon4444		= 0;
	public final static int eAnimImageSetBuildings		= 1;
	public final static int eAnimImageSetGame			= 2;
	public final static int eAnimImageSetSaucerStandard	= 3;
	public final static int eAnimImageSetSaucerEnhanced	= 4;
	/**
	 * Count of image sets, matching the five rows of imageSetAnimList and the five paths of
	 * imageSetNames. The index constants above are positions in both, so a new image set must be
	 * appended to both in the same order.
	 */
	public final static int eNumAnimImageSets			= 5;
	
	//animsets
	public final static int eAnimSetSaucer				= 0;
	/**
	 * Anim set values index animSets, animNames, animID and debugAnimSetNames. The constants are
	 * not declared in numeric order, but each table row sits at the position equal to its value. A
	 * new set therefore needs a row at that position in every table and a matching rise in
	 * eNumAnimSets.
	 */
	public final static int eAnimSetClaw				= 1;
	public final static int eAnimSetLink				= 2;
	public final static int eAnimSetCivilianMale1		= 3;
	public final static int eAnimSetHouse1				= 4;
	
	/**
	 * The sets whose constant starts with REMOVE (5, 28, 85, 133) have empty rows in both
	 * animNames and animID. findAnim returns -1 for them, and initAnimSet would build a
	 * zero-length array. They still take their positions, which keeps every later value lined up
	 * with its table rows.
	 */
	public final static int REMOVEeAnimSetMineTest		= 5;
	
	/**
	 * Values 16 to 20 are declared before 6 to 15. Only the numeric value matters for indexing, so
	 * their rows sit between gas station (15) and tree large A (21).
	 */
	public final static int eAnimSetBikerBar			= 16;
	public final static int eAnimSetCinema				= 17;
	public final static int eAnimSetFarmhouse			= 18;
	public final static int eAnimSetGrainSilo			= 19;
	public final static int eAnimSetMotel				= 20;
	
	public final static int REMOVEeAnimSetEnergyBall	= 28;
	
	public final static int eAnimSetBoulder0			= 6;
	public final static int eAnimSetBoulderA			= 8;
	
	public final static int eAnimSetTreeLargeA			= 21;
	public final static int eAnimSetTreeLargeB			= 22;
	public final static int eAnimSetDebrisTank			= 23;
	public final static int eAnimSetDebrisBoulder		= 24;
	public final static int eAnimSetDebrisBuildingGeneric = 25;
	public final static int eAnimSetDebrisLeaves		= 26;
	public final static int eAnimSetDebrisTree			= 27;
	public final static int eAnimSetDebrisSaucer		= 29;
	
	public final static int eAnimSetCar1				= 7;
	public final static int eAnimSetDebrisCarRed		= 9;
	public final static int eAnimSetDebrisGlassGeneric	= 10;
	public final static int eAnimSetDebrisMetalGeneric	= 11;
	
	public final static int eAnimSetPoliceCar			= 12;
	public final static int eAnimSetTank				= 13;
	public final static int eAnimSetDiner				= 14;
	public final static int eAnimSetGasStation			= 15;
	
	public final static int eAnimSetTunnel				= 30;
	
	public final static int eAnimSetFarmer1				= 31;
	
	public final static int eAnimSetBullet				= 32;
	public final static int eAnimSetRocket				= 33;
	
	public final static int eAnimSetSoldier				= 34;
	
	public final static int eAnimSetCop					= 35;
	
	public final static int eAnimSetBridgeBase			= 36;
	public final static int eAnimSetBridgeSegment		= 37;
	
	public final static int eAnimSetTankShell			= 40;
	
	public final static int eAnimSetTrailer1			= 47;
	public final static int eAnimSetTrailer2			= 48;
	public final static int eAnimSetCaravan1			= 49;
	
	//big boy debris
	public final static int eAnimSetDebrisTankTurret	= 38;
	public final static int eAnimSetDebrisTankGun		= 39;
	
	public final static int eAnimSetHugeBoulder			= 50;
	public final static int eAnimSetBail				= 51;
	public final static int eAnimSetTractor				= 52;
	public final static int eAnimSetDebrisTractor		= 53;
	public final static int eAnimSetFuelTruck			= 54;
	public final static int eAnimSetDebrisFuelTruck		= 55;
	public final static int eAnimSetOilDrum				= 56;
	public final static int eAnimSetDeadTree			= 57;
	
	public final static int eAnimSetCasino1				= 58;
	public final static int eAnimSetCasino2				= 59;
	
	public final static int eAnimSetCasinoSign1			= 60;
	public final static int eAnimSetCasinoSign2			= 61;
	
	public final static int eAnimSetStripBar			= 62;
	public final static int eAnimSetDebrisTrailer		= 63;
	public final static int eAnimSetDebrisBigBoulder	= 64;

	public final static int eAnimSetDebrisBail			= 65;
	public final static int eAnimSetDebrisFuelTruckChunk= 66;
	public final static int eAnimSetBarn				= 67;
	public final static int eAnimSetWindmill			= 68;
	public final static int eAnimSetStripBarSign		= 69;
	
	public final static int eAnimSetGoat				= 70;
	public final static int eAnimSetCow					= 71;
	public final static int eAnimSetSheep				= 72;
	public final static int eAnimSetPig					= 73;
	public final static int eAnimSetKempyCommando		= 74;
	public final static int eAnimSetFarmer2				= 75;
	public final static int eAnimSetPowerUp				= 76;
	public final static int eAnimSetPipe				= 77;
	public final static int eAnimSetCivilianSuitMale	= 78;
	public final static int eAnimSetScientist			= 79;
	public final static int eAnimSetRedneck1			= 80;
	public final static int eAnimSetRedneck2			= 81;
	public final static int eAnimSetBottle				= 82;
	public final static int eAnimSetCan					= 83;
	
	public final static int eAnimSetDebrisGlassBottle	= 84;
	public final static int REMOVEeAnimSetSignBase		= 85;
	public final static int eAnimSetSignArea51			= 86;
	public final static int eAnimSetSignBoomTown		= 87;
	public final static int eAnimSetSignCountry			= 88;
	public final static int eAnimSetSignPower			= 89;
	public final static int eAnimSetSignTrailer			= 90;
	public final static int eAnimSetLargeHouse			= 91;
	public final static int eAnimSetLagunaHouse			= 92;
	public final static int eAnimSetPowerStationCoolingTower = 93;
	public final static int eAnimSetPowerStationLargeHall = 94;
	public final static int eAnimSetPowerStationRelay	= 95;
	public final static int eAnimSetPowerStationSmallHall = 96;

	//vehicles
	public final static int eAnimSetArmyJeep			= 97;
	public final static int eAnimSetArmyCanvasTruck		= 98;
	public final static int eAnimSetArmyOilTruck		= 99;
	public final static int eAnimSetCorvette			= 100;
	public final static int eAnimSetPickup				= 101;
	public final static int eAnimSetPontiac				= 102;
	public final static int eAnimSetSedan				= 103;
	public final static int eAnimSetMobCar				= 104;
	public final static int eAnimSetArmyHelicopter		= 105;
	public final static int eAnimSetMissileLauncher		= 106;
	
	public final static int eAnimSetDonutHut			= 107;
	public final static int eAnimSetDonutSign			= 108;
	public final static int eAnimSetDebrisDonut			= 109;
	public final static int eAnimSetRubbleConcrete		= 110;
	public final static int eAnimSetRubbleWood			= 111;

	public final static int eAnimSetDebrisArmyHeliNose	= 112;
	public final static int eAnimSetDebrisArmyHeliTail	= 113;
	public final static int eAnimSetDebrisArmyHeliRotor = 114;
	public final static int eAnimSetDebrisArmyJeep		= 115;
	public final static int eAnimSetDebrisArmyTruck		= 116;
	public final static int eAnimSetDebrisCopCar		= 117;
	public final static int eAnimSetDebrisCorvette		= 118;
	public final static int eAnimSetDebrisMobCar		= 119;
	public final static int eAnimSetDebrisPickup		= 120;
	public final static int eAnimSetDebrisPontiac		= 121;
	public final static int eAnimSetDebrisMissileLauncher= 122;
	public final static int eAnimSetDebrisSedan			= 123;
	public final static int eAnimSetDebrisArmyHeli		= 124;

	//more civilians
	public final static int eAnimSetCivilianMale2		= 125;
	public final static int eAnimSetCivilianMale3		= 126;
	public final static int eAnimSetCivilianMale4		= 127;
	public final static int eAnimSetCivilianFemale1		= 128;
	public final static int eAnimSetCivilianFemale2		= 129;
	public final static int eAnimSetCivilianFemale3		= 130;
	public final static int eAnimSetCivilianFemale4		= 131;
	public final static int eAnimSetCivilianSuitFemale	= 132;
	
	public final static int REMOVEeAnimSetCropSprayer	= 133;
	
	public final static int eAnimSetFighterJet			= 134;
	public final static int eAnimSetWall				= 135;
	public final static int eAnimSetA51ReactorBase		= 136;
	public final static int eAnimSetA51ReactorVessel	= 137;
	public final static int eAnimSetA51Gantry			= 138;
	
	public final static int eAnimSetA51ControlPanel1	= 139;
	public final static int eAnimSetA51ControlPanel2	= 140;
	public final static int eAnimSetA51ControlPanel3	= 141;
	
	public final static int eAnimSetA51Crate			= 142;
	/**
	 * The power saucer set is the only member of the last image set row, just as the saucer set
	 * (0) is the only member of the saucer row. Initialising either of those image sets therefore
	 * fills a single entry of animSets.
	 */
	public final static int eAnimSetPowerSaucer			= 143;
	
	/**
	 * The alien hostage and president rows reuse the nine person kinds of animID, but every slot
	 * names one sequence. Any of those kinds resolves to a slot holding a lookup of that same
	 * name.
	 */
	public final static int eAnimSetAlienHostage		= 144;

	public final static int eAnimSetSignCanyon			= 145;
	public final static int eAnimSetSignSamPower		= 146;
	public final static int eAnimSetPresident			= 147;

	//SITE
	public final static int eAnimSetA51Building			= 41;
	/**
	 * The site sets 41 to 46 are declared last but fill the gap between tank shell (40) and
	 * trailer 1 (47). Their animNames rows therefore sit between "tankshell" and "trailer1".
	 */
	public final static int eAnimSetA51ComDish			= 42;
	public final static int eAnimSetA51GuardTower		= 43;
	public final static int eAnimSetA51Hangar			= 44;
	public final static int eAnimSetA51Tower			= 45;
	public final static int eAnimSetA51Vent				= 46;
	
	/**
	 * Sizes animSets and must be one more than the highest anim set value (147). animNames, animID
	 * and debugAnimSetNames each hold 148 rows, one per value.
	 */
	public final static int eNumAnimSets				= 148;

	/**
	 * One row per anim set, null until initAnimSet fills it. A filled row has one entry per name
	 * in that set's animNames row. Each entry holds whatever getImageSequence returned for that
	 * name, null included.
	 */
	public static ImageSequence[][] animSets = new ImageSequence[eNumAnimSets][];

	public AnimData()
	{
	}

	/**
	 * Builds one anim set's row of animSets from its animNames row, position by position, so
	 * animSets[set][i] matches animNames[set][i] and, through findAnim, animID[set][i]. A fresh
	 * array replaces any earlier row, so a repeat call drops the sequences fetched before.
	 * Duplicate names in a row are looked up once per slot. For car 1 (7), it makes a two-entry
	 * row from "car1" and "car1-green".
	 */
	private static void initAnimSet(int animSet, ImageSet imageSet)
	{
		//loop through all the anims in the set to pull the bits of imageset imagery out
		int numAnims = animNames[animSet].length;
		
		// The array is sized from the name count, not from the animID row. The two rows must be
		// the same length, or the index findAnim returns may fall outside this array.
		animSets[animSet] = new ImageSequence[numAnims];
		for (int i = 0; i < numAnims; i++)
		{
			animSets[animSet][i] = imageSet.getImageSequence(animNames[animSet][i]);
			// A failed lookup is not reported: the null stays in its slot, so code that reads
			// animSets has to cope with a null sequence.
			if (animSets[animSet][i] == null)
			{
				// missing sequences are left null
			}
		}
	}

	/**
	 * Loads all anim sets for one image set. For an image set index from 0 to 4, it initialises
	 * every anim set listed in that index's imageSetAnimList row from the given ImageSet. Nothing
	 * here checks that the ImageSet belongs to that index, and an index outside the rows throws
	 * ArrayIndexOutOfBoundsException. For example, eAnimImageSetGame (2) fills only rows 76 (power
	 * up) and 30 (tunnel) of animSets.
	 */
	public static void initAnimImageSet(int animImageSet, ImageSet imageSet)
	{
		//set up every anim set whose imagery lives in this image set
		int[] animSetList = imageSetAnimList[animImageSet];
		int numAnimSets = animSetList.length;
		// Sets are initialised in list order. If a set appeared in two lists, the image set loaded
		// last would decide its row.
		for (int i = 0; i < numAnimSets; i++)
		{
			initAnimSet(animSetList[i], imageSet);
		}
	}

	/**
	 * Lists which anim sets take their imagery from each image set, one row per image set index,
	 * in the order of the eAnimImageSet constants. A set absent from every row is never filled by
	 * initAnimImageSet, so its animSets row stays null.
	 */
	public static int[] imageSetAnimList[] = 
	{
		//common 4444
		{eAnimSetClaw, eAnimSetLink, eAnimSetCivilianMale1, eAnimSetFarmer1, eAnimSetSoldier,
		eAnimSetCop, eAnimSetGoat, eAnimSetCow, eAnimSetSheep, eAnimSetPig, eAnimSetKempyCommando,
		eAnimSetFarmer2, eAnimSetCivilianSuitMale, eAnimSetScientist,
		eAnimSetRedneck1, eAnimSetRedneck2, eAnimSetTreeLargeA, eAnimSetTreeLargeB,
		eAnimSetDeadTree, eAnimSetBoulder0, eAnimSetCar1, eAnimSetBoulderA, eAnimSetDebrisCarRed,
		eAnimSetDebrisGlassGeneric, eAnimSetDebrisMetalGeneric, eAnimSetPoliceCar, eAnimSetTank,
		eAnimSetDebrisTank, eAnimSetDebrisBoulder, eAnimSetDebrisLeaves,
		eAnimSetDebrisTree, eAnimSetDebrisSaucer, eAnimSetBullet, eAnimSetRocket,
		eAnimSetDebrisTankTurret, eAnimSetDebrisTankGun, eAnimSetTankShell,
		eAnimSetTrailer2, eAnimSetHugeBoulder, eAnimSetBail, eAnimSetTractor,
		eAnimSetDebrisTractor, eAnimSetFuelTruck, eAnimSetDebrisFuelTruck, eAnimSetOilDrum,
		eAnimSetCasinoSign1, eAnimSetCasinoSign2, eAnimSetDebrisTrailer, eAnimSetDebrisBigBoulder, eAnimSetDebrisBail,
		eAnimSetDebrisFuelTruckChunk, eAnimSetStripBarSign, eAnimSetPipe, eAnimSetBottle, eAnimSetCan, eAnimSetDebrisGlassBottle,
		//vehicles
		eAnimSetArmyJeep, eAnimSetArmyCanvasTruck, eAnimSetArmyOilTruck, eAnimSetCorvette, eAnimSetPickup,
		eAnimSetPontiac, eAnimSetSedan, eAnimSetMobCar, eAnimSetArmyHelicopter, eAnimSetMissileLauncher, eAnimSetDonutSign,
		eAnimSetDebrisDonut,
		eAnimSetDebrisArmyHeliNose, eAnimSetDebrisArmyHeliTail, eAnimSetDebrisArmyHeliRotor, eAnimSetDebrisArmyJeep,
		eAnimSetDebrisArmyTruck, eAnimSetDebrisCopCar, eAnimSetDebrisCorvette, eAnimSetDebrisMobCar, eAnimSetDebrisPickup,
		eAnimSetDebrisPontiac, eAnimSetDebrisMissileLauncher, eAnimSetDebrisSedan, eAnimSetDebrisArmyHeli,
		//civvies
		eAnimSetCivilianMale2, eAnimSetCivilianMale3, eAnimSetCivilianMale4, eAnimSetCivilianFemale1, eAnimSetCivilianFemale2,
		eAnimSetCivilianFemale3, eAnimSetCivilianFemale4, eAnimSetCivilianSuitFemale, eAnimSetFighterJet,
		eAnimSetA51ReactorBase, eAnimSetA51ReactorVessel, eAnimSetA51Crate, eAnimSetAlienHostage, eAnimSetPresident,
		eAnimSetDebrisBuildingGeneric,
		},
		//buildings
		{eAnimSetRubbleConcrete, eAnimSetRubbleWood, eAnimSetA51Gantry, eAnimSetWall, eAnimSetTrailer1,
		eAnimSetCaravan1, eAnimSetHouse1, eAnimSetDiner, eAnimSetGasStation, eAnimSetBikerBar, eAnimSetCinema,
		eAnimSetFarmhouse, eAnimSetGrainSilo, eAnimSetMotel, eAnimSetLargeHouse, eAnimSetLagunaHouse,
		eAnimSetPowerStationCoolingTower, eAnimSetPowerStationLargeHall, eAnimSetCasino1, eAnimSetCasino2,
		eAnimSetStripBar, eAnimSetBarn, eAnimSetWindmill, eAnimSetPowerStationRelay, eAnimSetPowerStationSmallHall,
		eAnimSetDonutHut,
		eAnimSetSignArea51, eAnimSetSignBoomTown, eAnimSetSignCountry, eAnimSetSignPower, eAnimSetSignTrailer,
		eAnimSetSignCanyon, eAnimSetSignSamPower,
		eAnimSetBridgeBase, eAnimSetBridgeSegment,
		eAnimSetA51Building, eAnimSetA51ComDish, eAnimSetA51GuardTower, eAnimSetA51Hangar, eAnimSetA51Tower,
		eAnimSetA51Vent, eAnimSetA51ControlPanel1, eAnimSetA51ControlPanel2, eAnimSetA51ControlPanel3,
		},
		//game
		{eAnimSetPowerUp, eAnimSetTunnel},
		//saucer
		{eAnimSetSaucer},
		//powersaucer
		{eAnimSetPowerSaucer},
	};
	
	/**
	 * Resource paths of the image sets, in the same order as the eAnimImageSet constants, so entry
	 * 3 is the saucer image set's path and entry 4 the power saucer's.
	 */
	public static String[] imageSetNames = {"/common4444.is", "/buildings.is", "/game.is", "/saucer.is", "/powersaucer.is"};

	/**
	 * Readable names for each anim set value, position by position. The REMOVE sets keep their
	 * entries ("test mine", "energy ball", "sign base", "crop sprayer"), which holds every later
	 * name at the position of its value.
	 */
	public static String[] debugAnimSetNames = {
		"saucer", "claw", "link", "civilian male 1",
		"house 1", "test mine",	"boulder 0", "car 1",
		"boulder A", "debris car red", "debris glass generic", "debris metal generic", "police car",
		"tank", "diner", "gas station", "biker bar", "cinema", "farmhouse",	"grain silo", "motel",
		"tree A", "tree B", "debris tank", "debris boulder", "debris building generic",
		"debris leaves", "debris tree", "energy ball", "debris saucer", "tunnel", "farmer 1",
		"bullet", "rocket", "soldier", "cop", "bridge base", "bridge segment",
		"debris tank turret", "debris tank gun", "tank shell", "A51 building",
		"A51 com dish",	"A51 guard tower", "A51 hangar", "A51 tower", "A51 vent", "trailer 1", "trailer 2",
		"caravan 1", "huge boulder", "bail", "tractor",	"debris tractor", "fuel truck", "debris fuel truck",
		"oil drum", "dead tree", "casino 1", "casino 2", "casino sign 1", "casino sign 2", "strip bar",
		"debris trailer", "debris big boulder",	"debris bail", "debris fuel truck chunk", "barn", "windmill",
		"strip bar sign", "goat", "cow", "sheep", "pig", "kempy commando", "farmer 2", "power up",
		"pipe", "civilian suit male", "scientist", "redneck 1", "redneck 2", "bottle", "can",
		"debris glass bottle", "sign base", "sign area 51", "sign boom town", "sign country",
		"sign power", "sign trailer", "large house", "laguna house", "power station cooling tower",
		"power station large hall", "power station relay", "power station small hall",
		"army jeep", "army canvas truck", "army oil truck", "corvette", "pickup", "pontiac", "sedan", "mob car",
		"army helicopter", "missile launcher",
		"donut hut", "donut sign", "debris donut", "rubble concrete", "rubble wood",
		"debris army heli nose", "debris army heli tail", "debris army heli rotor", "debris army jeep",
		"debris army truck", "debris cop car", "debris corvette", "debris mob car", "debris pickup",
		"debris pontiac", "debris missile launcher", "debris sedan", "debris army heli",
		"civilian male 2", "civilian male 3", "civilian male 4",
		"civilian female1", "civilian female2", "civilian female3", "civilian female4", "civilian suit female",
		"crop sprayer", "fighter jet", "wall",
		"A51 reactor base", "A51 reactor vessel", "A51 gantry",
		"A51 control panel 1", "A51 control panel 2", "A51 control panel 3", "A51 crate",
		"powersaucer",
		"alien hostage",
		"sign canyon", "sign sam power",
		"president",
	};

	/**
	 * Sequence names per anim set, with the row index equal to the set value and the slot order
	 * matching the animID row, so slot i's name is fetched for kind animID[set][i]. Person rows
	 * hold walk, run, grabbed, fall, fall side and crushed, then shoot or throw where present,
	 * then two idle slots and a landing. The animal rows start with idle instead. Names are passed
	 * to getImageSequence exactly as written, so spelling and case must match the ImageSet's own
	 * names.
	 */
	public static String[][] animNames = {
		//0-saucer
		{"saucer-turn"},
		
		//1-claw
		{"claw-shut", "claw-shut", "powerclaw-shut", "powerclaw-shut"},

		//2-link
		{"claw-segment", "powerclaw-segment"},

		//3-civilian male 1
		{"civilian-male1-walk", "civilian-male1-run", "civilian-male1-grabbed", "civilian-male1-fall", "civilian-male1-fallside", "civilian-male1-crushed", "civilian-male1-idle", "civilian-male1-idle", "civilian-male1-fall-land",},

		//4-house 1
		{"house1"},	

		//5-test mine
		{},	

		{"boulder"},
		{"car1","car1-green"},
		{"boulderA"},
		{"car-red-debris"},
		{"generic-glass-debris"},
		{"generic-metal-debris"},
		{"copcar"},
		{"tank-body-move","tank-body-rotate","tank-turret-idle","tank-turret-rotate","tank-gun","tank-debris-body"},
		{"diner"},
		{"gas-station"},
		{"bikerbar"},
		{"cinema"},
		{"farmhouse"},
		{"grainsilo"},
		{"motel"},
		{"tree-large-a"},
		{"tree-large-b"},
		{"tank-debris"},
		{"boulder-debris"},
		{"building-debris"},
		{"leaves-debris"},
		{"tree-debris"},
		{},
		{"saucer-debris"},

		{"tunnel"},

		{"farmer1-walk", "farmer1-run", "farmer1-grabbed", "farmer1-fall", "farmer1-fallside", "farmer1-crushed", "farmer1-shoot", "farmer-shoot-idle", "farmer-shoot-idle", "farmer-fall-landing"},

		{"bullet-tracer"},
		{"missile"},

		{"soldier-walk", "soldier-run", "soldier-grabbed", "soldier-fall", "soldier-fallside", "soldier-crushed", "soldier-shoot", "soldier-shoot-idle", "soldier-shoot-idle", "soldier-fall-land"},

		{"policeman-walk", "policeman-run", "policeman-grabbed", "policeman-fall", "policeman-fallside", "policeman-crushed", "policeman-shoot", "policeman-idle", "policeman-idle", "policeman-fall-landing"},

		{"bridge-end"},
		{"bridge-section"},
		{"tank-debris-turret"},
		{"tank-debris-gun"},
		{"tankshell"},

		{"a51-building"},
		{"a51-comdish"},
		{"a51-guardtower"},
		{"a51-hanger"},
		{"a51-tower"},
		{"a51-vent"},
		
		{"trailer1"},
		{"trailer2"},
		{"caravan1"},

		{"boulder4"},
		{"Bail"},
		{"tractor"},
		{"tractor-debris"},
		{"fueltruck"},
		{"fueltruck-debris"},
		{"fueldrum"},
		{"tree-large-c"},
		{"casino1"},
		{"casino2"},
		{"casino-1-sign"},
		{"casino-2-sign"},
		{"ttbar"},
		{"trailer-debris"},
		{"bigboulder-debris"},
		{"bail-debris"},
		{"fueltruck-debris-chunk"},

		{"barn"},

		{"windmilll"},
		{"ttbar-sign"},
		
		{"goat-idle", "goat-walk", "goat-walk", "goat-fall", "goat-fall", "goat-fall", "goat-idle"},
		{"cow-idle", "cow-walk", "cow-walk", "cow-fall", "cow-fall", "cow-fall", "cow-idle"},
		{"sheep-idle", "sheep-walk", "sheep-walk", "sheep-fall", "sheep-fall", "sheep-fall", "sheep-idle"},
		{"pig-idle", "pig-walk", "pig-walk", "pig-fall", "pig-fall", "pig-fall", "pig-idle"},
		{"kempy-commando-walk", "kempy-commando-run", "kempy-commando-idle", "kempy-commando-fall", "kempy-commando-fallside", "kempy-commando-crushed", "kempy-commando-shoot", "kempy-commando-idle", "kempy-commando-idle", "kempy-commando-fall-landing"},
		{"farmer2-walk", "farmer2-run", "farmer2-grabbed", "farmer2-fall", "farmer2-fallside", "farmer2-crushed", "farmer2-shoot", "farmer2-idle", "farmer2-idle", "farmer2-fall-landing"},

		{"powerup"},
		{"pipe"},		

		{"civiliansuit-male-walk", "civiliansuit-male-run", "civiliansuit-male-grabbed", "civiliansuit-male-fall", "civiliansuit-male-fallside", "civiliansuit-male-crushed", "civiliansuit-male-idle", "civiliansuit-male-idle", "civiliansuit-male-fall-landing",},
		{"scientist-walk", "scientist-run", "civiliansuit-male-grabbed", "scientist-fall", "scientist-fallside", "scientist-crushed", "scientist-idle", "scientist-idle", "scientist-fall-land",},

		{"redneck1-walk", "redneck1-run", "redneck1-grabbed", "redneck1-fall", "redneck1-fallside", "redneck1-crushed", "redneck1-throw", "redneck1-idle", "redneck1-idle", "redneck1-fall-land"},
		{"redneck2-walk", "redneck2-run", "redneck2-grabbed", "redneck2-fall", "redneck2-fallside", "redneck2-crushed", "redneck2-throw", "redneck2-idle", "redneck2-idle", "redneck2-falllanding"},

		{"bottle"},
		{"beercan"},
		{"bottle-debris"},
		{},
		{"sign-area51"},
		{"sign-boomtown"},
		{"sign-country"},
		{"sign-power"},
		{"sign-trailer"},
		{"largehouse"},

		{"lagunahouse"},
		{"powerstation-coolingtower"},
		{"powerstation-large-hall"},
		{"powerstation-relay"},
		{"powerstation-small-hall"},
		{"armyjeep"},
		{"armytruck-canvas"},
		{"armytruck-oil"},
		{"corvette", "corvette-yellow"},
		{"pickup", "pickup-blue"},
		{"pontiac", "pontiac-purple"},
		{"sedan"},
		{"mob-mobile", "mob-mobile-white"},
		{"army-heli-idle", "army-heli-turn"},
		{"sam-base", "sam-turret", "sam-launcher", "sam-rotate", "sam-destroyed",},

		{"donut-hut"},
		{"donut-sign"},
		{"donut-sign-debris"},
		{"rubble-concrete"},
		{"rubble-wood"},
		{"army-heli-debris-bodynose"},
		{"army-heli-debris-bodytail"},
		{"army-heli-debris-tailrotor"},
		{"armyjeep-debris"},
		{"armytruck-debris"},
		{"copcar-debris"},
		{"corvette-debris"},
		{"mob-mobile-debris"},
		{"pickup-debris"},
		{"pontiac-debris"},
		{"sam-debris"},
		{"sedan-debris"},
		{"army-heli-debris"},

		{"civilian-male2-walk", "civilian-male2-run", "civilian-male2-grabbed", "civilian-male2-fall", "civilian-male2-fallside", "civilian-male2-crushed", "civilian-male2-idle", "civilian-male2-idle", "civilian-male2-fall-land",},
		{"civilian-male3-walk", "civilian-male3-run", "civilian-male3-grabbed", "civilian-male3-fall", "civilian-male3-fallside", "civilian-male3-crushed", "civilian-male3-idle", "civilian-male3-idle", "civilian-male3-fall-land",},
		{"civilian-male4-walk", "civilian-male4-run", "civilian-male4-grabbed", "civilian-male4-fall", "civilian-male4-fallside", "civilian-male4-crushed", "civilian-male4-idle", "civilian-male4-idle", "civilian-male4-fall-land",},
		{"civilian-female1-walk", "civilian-female1-run", "civilian-female1-grabbed", "civilian-female1-fall", "civilian-female1-fallside", "civilian-female1-crushed", "civilian-female1-idle", "civilian-female1-idle", "civilian-female1-fall-land",},
		{"civilian-female2-walk", "civilian-female2-run", "civilian-female2-grabbed", "civilian-female2-fall", "civilian-female2-fallside", "civilian-female2-crushed", "civilian-female2-idle", "civilian-female2-idle", "civilian-female2-fall-land",},
		{"civilian-female3-walk", "civilian-female3-run", "civilian-female3-grabbed", "civilian-female3-fall", "civilian-female3-fallside", "civilian-female3-crushed", "civilian-female3-idle", "civilian-female3-idle", "civilian-female3-fall-land",},
		{"civilian-female4-walk", "civilian-female4-run", "civilian-female4-grabbed", "civilian-female4-fall", "civilian-female4-fallside", "civilian-female4-crushed", "civilian-female4-idle", "civilian-female4-idle", "civilian-female4-fall-land",},
		{"civilian-femalesuit-walk", "civilian-femalesuit-run", "civilian-femalesuit-grabbed", "civilian-femalesuit-fall", "civilian-femalesuit-fallside", "civilian-femalesuit-crushed", "civilian-femalesuit-idle", "civilian-femalesuit-idle", "civilian-femalesuit-fall-land",},

		{},

		{"fighterjet"},

		{"wall"},
		
		{"a51-reactor-base"},
		{"a51-reactor-vessel"},
		{"a51-gantry"},

		{"a51-control-panel1"},
		{"a51-control-panel2"},
		{"a51-control-panel3"},

		{"crate"},
		{"powersaucer-turn"},
		{"alien-hostage-cage", "alien-hostage-cage", "alien-hostage-cage", "alien-hostage-cage",
			"alien-hostage-cage", "alien-hostage-cage", "alien-hostage-cage", "alien-hostage-cage", "alien-hostage-cage"
		},
		
		{"sign-canyon"},
		{"sign-sam-power"},
		{"MrPredident","MrPredident","MrPredident","MrPredident","MrPredident","MrPredident","MrPredident","MrPredident","MrPredident"},
	};

	/**
	 * Animation kind per slot for each anim set, parallel to animNames. findAnim scans a row for a
	 * kind, and if two slots ever shared a kind the first would win. Where two kinds share a name,
	 * as claw idle and grab both use "claw-shut", each kind still gets its own slot.
	 */
	public static int[][] animID = {
		//0-saucer
		{eAnimIdle},
		//1-claw
		{eAnimIdle, eAnimGrab, eAnimUser1, eAnimUser2},
		//2-link
		{eAnimIdle, eAnimUser1},
		//3-civilian male 1
		{eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimDeathCrushed, eAnimPanicIdle, eAnimIdle, eAnimFallLand},
		//4-house 1
		{eAnimIdle},
		//5-test anims
		{},
		//6-boulder 0
		{eAnimIdle},
		{eAnimIdle, eAnimUser1}, //car 1 - normal and green
		{eAnimIdle}, //boulder A
		{eAnimIdle}, //car red debris
		{eAnimIdle}, // debris glass generic
		{eAnimIdle}, // debris metal generic
		{eAnimIdle}, // police car

		{eAnimIdle, eAnimTurn, eAnimTurretBase, eAnimTurretTurn, eAnimTurretGun, eAnimDamage}, // tank

		{eAnimIdle},//diner
		{eAnimIdle},//gas station
		{eAnimIdle},//biker bar
		{eAnimIdle},//cinema
		{eAnimIdle},//farmhouse
		{eAnimIdle},//grain silo
		{eAnimIdle},//motel
		{eAnimIdle},//tree A
		{eAnimIdle},//tree B
		{eAnimIdle},//tank debris

		{eAnimIdle},//debris-boulder
		{eAnimIdle},//debris-building-generic
		{eAnimIdle},//debris-leaves
		{eAnimIdle},//debris-tree
		{eAnimIdle},//debris-energyball
		{eAnimIdle},//debris saucer
		{eAnimIdle},
		
		{eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimDeathCrushed, eAnimShoot, eAnimPanicIdle, eAnimIdle, eAnimFallLand},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimDeathCrushed, eAnimShoot, eAnimPanicIdle, eAnimIdle, eAnimFallLand},
		{eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimDeathCrushed, eAnimShoot, eAnimPanicIdle, eAnimIdle, eAnimFallLand},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},

		{eAnimIdle},
	
		{eAnimIdle},
		
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},

		//cows sheep goats pigs

		{eAnimIdle, eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimFallLand},
		{eAnimIdle, eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimFallLand},
		{eAnimIdle, eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimFallLand},
		{eAnimIdle, eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimFallLand},

		{eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimDeathCrushed, eAnimShoot, eAnimPanicIdle, eAnimIdle, eAnimFallLand},
		{eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimDeathCrushed, eAnimShoot, eAnimPanicIdle, eAnimIdle, eAnimFallLand},

		{eAnimIdle},
		{eAnimIdle},
		{eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimDeathCrushed, eAnimPanicIdle, eAnimIdle, eAnimFallLand},

		{eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimDeathCrushed, eAnimPanicIdle, eAnimIdle, eAnimFallLand},
		{eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimDeathCrushed, eAnimShoot, eAnimPanicIdle, eAnimIdle, eAnimFallLand},
		{eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimDeathCrushed, eAnimShoot, eAnimPanicIdle, eAnimIdle, eAnimFallLand},

		{eAnimIdle}, //bottle
		{eAnimIdle}, //beer can
		{eAnimIdle},

		{},

		{eAnimIdle},//area 51 sign
		{eAnimIdle},//boom town sign
		{eAnimIdle},//country sign
		{eAnimIdle},//power sign
		{eAnimIdle},//trailer sign
		{eAnimIdle},//large house
		{eAnimIdle},//laguna house
		{eAnimIdle},//power station cooling tower
		{eAnimIdle},//power station large hall

		{eAnimIdle},//power station relay
		{eAnimIdle},//power station small hall
		{eAnimIdle}, //army jeep
		{eAnimIdle}, //army canvas truck
		{eAnimIdle}, //army oil truck
		{eAnimIdle, eAnimUser1}, //corvette
		{eAnimIdle, eAnimUser1},//pickup
		{eAnimIdle, eAnimUser1},//pontiac
		{eAnimIdle},//sedan
		{eAnimIdle, eAnimUser1},//mob car
		{eAnimIdle, eAnimTurn},//army helicopter
		
		{eAnimIdle, eAnimTurretBase, eAnimTurretGun, eAnimTurretTurn, eAnimDamage},//sam missile launcher

		//donut jawn
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},

		//civilian male 2-4, female 1-4, suit female
		{eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimDeathCrushed, eAnimPanicIdle, eAnimIdle, eAnimFallLand},
		{eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimDeathCrushed, eAnimPanicIdle, eAnimIdle, eAnimFallLand},
		{eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimDeathCrushed, eAnimPanicIdle, eAnimIdle, eAnimFallLand},
		{eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimDeathCrushed, eAnimPanicIdle, eAnimIdle, eAnimFallLand},
		{eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimDeathCrushed, eAnimPanicIdle, eAnimIdle, eAnimFallLand},
		{eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimDeathCrushed, eAnimPanicIdle, eAnimIdle, eAnimFallLand},
		{eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimDeathCrushed, eAnimPanicIdle, eAnimIdle, eAnimFallLand},
		{eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimDeathCrushed, eAnimPanicIdle, eAnimIdle, eAnimFallLand},

		{},
		{eAnimIdle}, //fighter jet
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimIdle}, //powersaucer
		{eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimDeathCrushed, eAnimPanicIdle, eAnimIdle, eAnimFallLand},
		{eAnimIdle},
		{eAnimIdle},
		{eAnimWalk, eAnimRun, eAnimGrabbed, eAnimFall, eAnimFallSide, eAnimDeathCrushed, eAnimPanicIdle, eAnimIdle, eAnimFallLand}, //president
		
	};

	/**
	 * Returns the slot of kind id within animSet's animID row, scanning from slot 0 and returning
	 * the first match, or -1 when the row lacks that kind. The slot indexes animSets[animSet] and
	 * animNames[animSet], so callers must test for -1 before indexing. Example: tank (13) with
	 * eAnimTurretTurn (13) returns 3, the slot named "tank-turret-rotate", while civilian male 1
	 * (3) with eAnimShoot returns -1. It reads only animID, so it works before any loading, but
	 * the sequence in that slot exists only after animSets is filled.
	 */
	public static int findAnim(int animSet, int id)
	{
		// An animSet outside 0 to 147 throws ArrayIndexOutOfBoundsException here. An empty row, as
		// for the REMOVE sets, gives numAnims 0 and goes straight to -1.
		int numAnims = animID[animSet].length;
		for (int i = 0; i < numAnims; i++)
		{
			if (animID[animSet][i] == id)
			{
				return i;
			}
		}

		//doesn't exist
		return -1;
	}
}

/*
 * Defines the abstract base for every world object: shared physics, collision extents, damage,
 * abduction and kill-target state, animation, AI dispatch and save/load. newObj builds the
 * subclass for a class index; reset and then initNewObj(pos, spawner, subType) prepare it, and the
 * subclass initNewObj() runs inside that call. Each frame process() runs damage timers, then the
 * AI hook, animation, culling and the kill glow, stopping once deleted is set. Forces gather in
 * the fpTotal* accumulators until updateMovement turns them into velocity and position and clears
 * them. refreshCollision then syncs the collision body, the collision-world cells and the extents.
 * The static game, world and temp arrays are shared by every instance.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.BlendMode;

public abstract class GameObj
{
	/**
	 * Class indices 0..35 below; newObj, debugClassNames and the bit masks from getHumanFlags and
	 * getAnimalFlags all key on these values.
	 */
	public static final int eNumObjClasses = 36;
	public static final int eObjPlayer = 0;
	public static final int eObjCivilian = 1;
	public static final int eObjObstacle = 2;
	public static final int eObjInteractive = 3;
	public static final int eObjDebris = 4;
	public static final int eObjBlastRadius = 5;
	public static final int eObjEnergyBall = 6;
	public static final int eObjTunnel = 7;
	public static final int eObjMovingCar = 8;
	public static final int eObjFarmer = 9;
	public static final int eObjBullet = 10;
	public static final int eObjRocket = 11;
	public static final int eObjSoldier = 12;
	public static final int eObjCop = 13;
	public static final int eObjTank = 14;
	public static final int eObjBridgeSegment = 15;
	public static final int eObjTree = 16;
	public static final int eObjPolitician = 17;
	public static final int eObjGoat = 18;
	public static final int eObjCow = 19;
	public static final int eObjSheep = 20;
	public static final int eObjPig = 21;
	public static final int eObjKempyCommando = 22;
	public static final int eObjScientist = 23;
	public static final int eObjPowerUp = 24;
	public static final int eObjRedneck = 25;
	public static final int eObjThrownProjectile = 26;
	public static final int eObjArmyHelicopter = 27;
	public static final int eObjMissileLauncher = 28;
	public static final int eObjRubble = 29;
	public static final int eObjCropSprayer = 30;
	public static final int eObjFighterJet = 31;
	public static final int eObjWall = 32;
	public static final int eObjAlienHostage = 33;
	public static final int eObjSpecialTrigger = 34;
	public static final int eObjPresident = 35;
	
	/**
	 * Indexed directly by objClass in getClassString, so its order must match the eObj constants.
	 */
	public static String[] debugClassNames =
	{
		"player", "civilian", "obstacle", "interactive", "debris", "blastRadius", "energyBall",
		"tunnel", "movingCar", "farmer", "bullet", "rocket", "soldier", "cop", 
		"tank", "bridgeSegment", "tree", "politician", "goat", "cow", "sheep", "pig", 
		"kempyCommando", "scientist", "powerUp", "redneck", "thrownProjectile", "armyHelicopter", 
		"missileLauncher", "rubble", "cropSprayer", "fighterJet", "wall", "alienHostage", "specialTrigger", 
		"president"
	};

	public static final int eAnimStateNone = 0;
	public static final int eAnimStateIdle = 1;
	public static final int eAnimStateWalk = 2;
	public static final int eAnimStateRun = 3;
	public static final int eAnimStateGrabbed = 4;
	public static final int eAnimStateDropped = 5;
	public static final int eAnimStateShoot = 6;
	public static final int eAnimStateFling = 7;
	public static final int eAnimStateDieCrushed = 8;
	public static final int eAnimStatePanicIdle = 9;
	public static final int eAnimStateFallLand = 10;
	
	public static final int eAIStateNone = 0;
	public static final int eAIStatePlayerControl = 1;
	public static final int eAIStateIdle = 2;
	public static final int eAIStateWander = 3;
	public static final int eAIStateGrabbed = 4;
	public static final int eAIStateDropped = 5;
	public static final int eAIStateDead = 6;
	public static final int eAIStateEvade = 7;
	public static final int eAIStateAttack = 8;
	
	/**
	 * Indexed by animState in getAnimStateString; order must follow the eAnimState values.
	 */
	public static String[] debugAnimStateNames =
	{
		"none", "idle", "walk", "run", "grabbed", "dropped", 
		"shoot", "fling", "die crushed", "panic idle", "fall land"
	};
	
	/**
	 * Indexed by aiState in getAIStateString; order must follow the eAIState values.
	 */
	public static String[] debugAIStateNames =
	{
		"none", "player control", "idle", "wander", "grabbed", 
		"dropped", "dead", "evade", "attack"
	};
	
	public static final int eCollideTypeNone = 0;
	public static final int eCollideTypeBullet = 1;
	public static final int eCollideTypeStatic = 2;
	public static final int eCollideTypeDynamic = 3;
	
	/**
	 * Works out to 1 << 0 = 1; the receiver flag below is 1 << 1 = 2.
	 */
	public static final int eCollideFlagSender = 1 << (eCollideTypeBullet - 1);
	public static final int eCollideFlagReceiver = 1 << (eCollideTypeStatic - 1);
	
	public static final int eDrawLayerBack = 0;
	public static final int eDrawLayerTunnelBack = 1;
	/**
	 * No layer uses the value 2.
	 */
	public static final int eDrawLayerInTunnel = 3;
	public static final int eDrawLayerMapForeground = 4;
	public static final int eDrawLayerMiddle = 5;
	/**
	 * Same value as eDrawLayerMiddle, so objects left on the default draw in the middle layer.
	 */
	public static final int eDrawLayerDefault = 5;
	public static final int eDrawLayerTunnelFront = 6;
	public static final int eDrawLayerFront = 7;
	
	public static final int eDrawLayerForeground = 8;
	public static final int eDrawLayerForeground2 = 9;
	
	/**
	 * Returned by getDrawLayer when the sprite lies outside game.rectVisible, so the object is not
	 * drawn.
	 */
	public static final int eDrawLayerNone = -1;
	
	public static final int eNumDrawLayer = 10;
	
	// object drawing layer extents
	public static final int eDrawLayerBehindStart = eDrawLayerBack;
	/**
	 * The behind range covers layers 0..3 and the in-front range covers 4..9, so together they
	 * span all eNumDrawLayer layers.
	 */
	public static final int eDrawLayerBehindEnd = eDrawLayerInTunnel;
	public static final int eDrawLayerInFrontStart = eDrawLayerMapForeground;
	public static final int eDrawLayerInFrontEnd = eDrawLayerForeground2;
	
	// object types
	public static final int eTypeInvalid = 0;
	public static final int eTypePlayer = 1;
	public static final int eTypeNPC = 2;
	public static final int eTypeObstacle = 3;
	public static final int eTypeInteractive = 4;
	public static final int eTypeMiscEntity = 5;	
	public static final int eTypeProjectile = 6;
	public static final int eTypeBackground = 7;
	public static final int eTypeHelicopter = 8;
	public static final int eTypePlane = 9;
	public static final int eTypeWall = 10;
	
	public static final int eNumTypes = 11;
	
	/**
	 * 16.16 fixed point: 1 << 16 is 1.0, the scale used by every fp-prefixed value in this class.
	 */
	public static final int cfpDefaultMass = (1 << 16);
	public static final int cfpDefaultDrag = FixedPoint.stringToFP("0.01");
	public static final int cfpDefaultRotDrag = FixedPoint.stringToFP("0.005");
	/**
	 * 10 << 16 is 10.0 in 16.16.
	 */
	public static final int cfpMinSwipeSpeed = (10 << 16);
	
	public static final int cDefaultNumHitsToChangeState = 2;
	public static final int cDefaultNumHitsToDestroy = 4;
	
	public static final int cfpSwipeBlend = FixedPoint.stringToFP("0.75");
	
	public static GameLogic game = null;
	public static World world = null;

	/**
	 * Size of the shared foundObjList scratch array below.
	 */
	public static final int cMaxFoundObjects = 40;
	public static GameObj[] foundObjList = new GameObj[cMaxFoundObjects];
	
	/**
	 * Source of uid values; initNewObj hands out the current value and then increments it.
	 */
	public static int nextUID = 1000; // uniqueID
	
	public static final int eMaterialDefault = 0;
	public static final int eMaterialFlesh = 1;
	public static final int eMaterialMetal = 2;
	public static final int eMaterialStone = 3;
	public static final int eMaterialBuilding = 4;
	public static final int eMaterialPlant = 5;
	public static final int eMaterialTarmac = 6;
	public static final int eMaterialGrass = 7;
	public static final int eMaterialDesert = 8;

	public static String[] debugMaterialNames =
	{
		"default", "flesh", "metal", "stone", "building", "plant",
		"tarmac", "grass", "desert"
	};
	
	// abduct type
	public static final int eAbductTypeNone = -1;
	public static final int eAbductTypeGreen = 0;
	public static final int eAbductTypeRed = 1;
	public static final int eAbductTypePurple = 2;
	public static final int eAbductTypeOrange = 3;
	
	// CONSTANTS
	public static final int cAbductColorGreen = 0x20FF20;
	public static final int cAbductColorRed = 0xFF2020;
	public static final int cAbductColorPurple = 0xC020FF;	
	public static final int cAbductColorOrange = 0xFF8020;
	
	// grab priority
	public static final int eGrabPriorityDefault = 0;
	public static final int eGrabPriorityAnimal = 1;
	public static final int eGrabPriorityGenericHuman = 2;
	public static final int eGrabPriorityHumanWithGun = 3;
	public static final int eGrabPriorityKempyCommando = 4;
	public static final int eGrabPrioritySoldier = 5;
	public static final int eGrabPriorityAbductAnimal = 6;
	public static final int eGrabPriorityAbductHuman = 7;

	public static final int cfpKillArrowBobbingRange = FixedPoint.stringToFP("1");
	public static final int cfpKillGlowWibbleRate = FixedPoint.stringToFP("2");

	/**
	 * 0x07FF sets the low 11 bits, one per object type; it equals getFlagAllTypes(eNumTypes).
	 */
	public static final int cTypeFlagAll = 0x07FF;
	
	/**
	 * Set to -1 by reset, to 1000 or more by initNewObj, and to -2 by requestDelete.
	 */
	public int uid;
	
	// basic info
	public int objClass;
	public int objType;
	public int subType;
	public boolean hidden;
	public boolean debugDraw; // debug
	
	public int drawLayer;
	public boolean onScreen;
	
	public int framesSinceSpawned;
	
	// physics
	// positional/movement (call refreshCollision() after changing position)
	public int[] fpPos;
	public int[] fpVel;
	public int[] fpLocalPos;
	public int fpScale;
	/**
	 * Angle where one full turn is 1 << 24; code that changes it masks it with 0xFFFFFF so it
	 * wraps.
	 */
	public int fpRot;
	public int fpRotSpeed;
	public int fpLocalRot;
	public boolean canRotate;
	
	public int fpMass;
	public int fpDrag;
	public int fpRotDrag;
	public int material;
	
	/**
	 * Rectangles stored as x, y of the top-left corner, then width and height, all in world fixed
	 * point.
	 */
	public int[] fpSpriteExtents;
	public int[] fpCollExtents;
	public int[] fpCollExtentsOffset;
	
	// function flags
	public boolean facingRight;
	public boolean grabbed;
	public int grabPriority;
	
	// collision stuff
	public int collideType;
	public int collideTypeFlags;
	public int[] fpFloorNormal;
	
	/**
	 * A value of 0 or more means the object is in the collision world; -1 means it is not.
	 * addToCollWorld, removeFromCollWorld and isInCollWorld all test this.
	 */
	public int collCellMin;
	public int collCellMax;
	public boolean ignoreTunnelCollision;
	
	public int numCollPasses;
	public int numCollisions;
	public int maxNumCollisions;
	public boolean gotDeepCollision;
	public int fpTotalPenetrationDepth;
	
	public int[] fpTotalForce;
	public int[] fpTotalPenaltyForce;
	public int[] fpTotalImpulseForce;
	public int fpTotalTorque;
	public int fpTotalPenaltyTorque;
	public int fpTotalImpulseTorque;
	
	public int[] fpPenetrationNormal;
	
	public int[] fpLastPos;
	public int fpLastRot;
	public boolean canRest;
	public boolean atRest;
	public int atRestFrames;
	
	public int fpTotalCollDamage;
	
	public CollBody collBody;
	
	public int[] fpDamagePos;
	public boolean instantDestructionHit;
	public int fpDamageInflictScaleModifier;
	
	public AnimSprite animSprite;
	public int animSet;
	public int animState;
	public int fpAnimStateTime;
	public int fpAnimScaleRate; // default 1.0f (65536)
	
	public int tintColor;
	public int fpFadeAlpha;
	
	// spawning
	public Spawner spawner;
	public Spawner parentSpawner;
	
	public int numDamageStates;
	public int currentDamageState;
	public int damageAnimID;
	public int fpDamageSwitchTimer;

	public int numDamageHits;
	public int numHitsToChangeState;
	public int numHitsToDestroy;
	public int fpDamageFraction;

	// abduction
	public boolean isAbductionTarget;
	public boolean isTempAbductionTarget;
	public int abductType; 
	public int fpAbductionGlowFactor;
	public int fpAbductionGlowPhase;
	public int abductionGlowColor;

	// kill cursor
	public boolean isKillTarget;
	public int fpKillGlowFactor;
	public int fpKillGlowPhase;
	public int killGlowColor;

	// no cull timer
	public int fpNoCullTimer;

	// details of the last object collided with
	public int lastCollidedObjType;
	public int lastCollidedObjClass;
	public int lastCollidedObjSubType;
	
	/**
	 * allocIndex is only meaningful when this is true.
	 */
	public boolean preallocated;
	public boolean deleted;
	public int allocIndex; // if preallocated
	
	/**
	 * Allocates every vector and rectangle array once, so reset and loadState can overwrite them
	 * in place without allocating again.
	 */
	public GameObj()
	{
		fpPos = new int[2];
		fpVel = new int[2];
		fpLocalPos = new int[2];
		fpFloorNormal = new int[2];
		
		fpSpriteExtents = new int[4];	
		
		fpCollExtents = new int[4];
		fpCollExtentsOffset = new int[2];
	
		fpTotalForce = new int[2];
		fpTotalPenaltyForce = new int[2];
		fpTotalImpulseForce = new int[2];
		
		fpPenetrationNormal = new int[2];
		
		fpLastPos = new int[2];
		
		fpDamagePos = new int[2];
				
		preallocated = false;
		deleted = false;
		allocIndex = 0;
		
		animSprite = new AnimSprite();
		collBody = null;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static final int[] humanObjClasses = 
	{
		eObjCivilian, eObjFarmer, eObjSoldier, eObjCop, eObjPolitician,
		eObjKempyCommando, eObjScientist, eObjRedneck
	};
	
	/**
	 * Like humanObjClasses, read by getAnimalFlags to build a bit mask of class indices.
	 */
	public static final int[] animalObjClasses = 
	{
		eObjGoat, eObjCow, eObjSheep, eObjPig
	};
	
	// factory method
	public static GameObj newObj(int _objClass)
	{
		GameObj obj = null;
	
		switch(_objClass)
		{
			case eObjPlayer: obj = new ObjPlayer(); break;
			case eObjCivilian: obj = new ObjCivilian(); break;
			case eObjObstacle: obj = new ObjObstacle(); break;
			case eObjInteractive: obj = new ObjInteractive(); break;
			case eObjDebris: obj = new ObjDebris(); break;
			
			case eObjBlastRadius: obj = new ObjBlastRadius(); break;
			case eObjEnergyBall: obj = new ObjEnergyBall(); break;
			case eObjTunnel: obj = new ObjTunnel(); break;
			case eObjMovingCar: obj = new ObjMovingCar(); break;
			case eObjFarmer: obj = new ObjFarmer(); break;

			case eObjBullet: obj = new ObjBullet(); break;
			case eObjRocket: obj = new ObjRocket(); break;
			case eObjSoldier: obj = new ObjSoldier(); break;
			case eObjCop: obj = new ObjCop(); break;
			case eObjTank: obj = new ObjTank(); break;
			
			case eObjBridgeSegment: obj = new ObjBridgeSegment(); break;
			case eObjTree: obj = new ObjTree(); break;
			case eObjPolitician: obj = new ObjPolitician(); break;
			case eObjGoat: obj = new ObjGoat(); break;
			case eObjCow: obj = new ObjCow(); break;
			
			case eObjSheep: obj = new ObjSheep(); break;
			case eObjPig: obj = new ObjPig(); break;
			case eObjKempyCommando: obj = new ObjKempyCommando(); break;
			case eObjScientist: obj = new ObjScientist(); break;
			case eObjPowerUp: obj = new ObjPowerUp(); break;
			
			case eObjRedneck: obj = new ObjRedneck(); break;
			case eObjThrownProjectile: obj = new ObjThrownProjectile(); break;
			case eObjArmyHelicopter: obj = new ObjArmyHelicopter(); break;
			case eObjMissileLauncher: obj = new ObjMissileLauncher(); break;
			case eObjRubble: obj = new ObjRubble(); break;
			
			case eObjCropSprayer: obj = new ObjCropSprayer(); break;
			case eObjFighterJet: obj = new ObjFighterJet(); break;
			case eObjWall: obj = new ObjWall(); break;
			case eObjAlienHostage: obj = new ObjAlienHostage(); break;
			case eObjSpecialTrigger: obj = new ObjSpecialTrigger(); break;
			case eObjPresident: obj = new ObjPresident(); break;
			
			default: break;
		}
		
		obj.objClass = _objClass;
		return obj;
	}
	
	public abstract void initNewObj(); // subclass-specific init
	
	/**
	 * Returns every per-instance field to a spawn-ready default. objClass, collideType, allocIndex
	 * and the deleted/preallocated flags are not touched here.
	 */
	public void reset()
	{
		// basic info
		uid = -1;
		
		objType = eTypeInvalid;
		subType = 0;
		hidden = false;
		debugDraw = false;
		
		drawLayer = eDrawLayerDefault;
		onScreen = false;
		
		framesSinceSpawned = 0;
		
		animSet = 0;
		animState = eAnimStateNone;
		fpAnimScaleRate = (1 << 16);
		
		aiState = eAIStateNone;
		fpAIStateTime = 0;
		
		// physics
		fpPos[1] = fpPos[0] = 0;
		fpVel[1] = fpVel[0] = 0;
		fpLocalPos[1] = fpLocalPos[0] = 0;
		// Default floor normal is (0, -1.0): straight up, with y growing downward.
		fpFloorNormal[0] = 0; fpFloorNormal[1] = -(1 << 16);
		
		for (int i=0; i<4; i++)
		{
			fpSpriteExtents[i] = 0;
			fpCollExtents[i] = 0;
		}
		
		fpCollExtentsOffset[1] = fpCollExtentsOffset[0] = 0;
		
		// function flags
		facingRight = true;
		grabbed = false;
		grabPriority = eGrabPriorityDefault;
		
		// -1 has every bit set, so by default this object matches every collide type flag.
		collideTypeFlags = -1;
		// -1 marks the object as not in any collision cell.
		collCellMin = -1;
		collCellMax = -1;
		ignoreTunnelCollision = false;

		fpTotalForce[1] = fpTotalForce[0] = 0;
		fpTotalPenaltyForce[1] = fpTotalPenaltyForce[0] = 0;
		fpTotalImpulseForce[1] = fpTotalImpulseForce[0] = 0;
		fpTotalTorque = 0;
		fpTotalPenaltyTorque = 0;
		fpTotalImpulseTorque = 0;

		numCollPasses = 0;
		numCollisions = 0;
		maxNumCollisions = 0;
		gotDeepCollision = false;
		fpTotalPenetrationDepth = 0;
		
		fpLastPos[1] = fpLastPos[0] = 0;
		fpLastRot = 0;
		canRest = true;
		atRest = false;
		atRestFrames = 0;
		fpTotalCollDamage = 0;
		
		fpDamagePos[1] = fpDamagePos[0] = 0;
		instantDestructionHit = false;
		
		fpDamageInflictScaleModifier = (1 << 16); // normal damage modifier
		
		fpRot = 0;
		fpRotSpeed = 0;
		fpLocalRot = 0;
		canRotate = true;
		
		fpMass = GameObj.cfpDefaultMass;
		fpDrag = GameObj.cfpDefaultDrag;
		fpRotDrag = GameObj.cfpDefaultRotDrag;
		material = eMaterialDefault;
		fpScale = (1 << 16);
		
		tintColor = 0xFFFFFF; // no tint by default
		fpFadeAlpha = (1<<16); // full alpha
		
		// spawning
		spawner = null;
		parentSpawner = null;
		
		// damage
		numDamageStates = 0;
		currentDamageState = -1;
		damageAnimID = -1;
		fpDamageSwitchTimer = 0;
		
		numDamageHits = 0;
		numHitsToChangeState = cDefaultNumHitsToChangeState;
		numHitsToDestroy = cDefaultNumHitsToDestroy;
		fpDamageFraction = 0;
		
		// abduction
		isAbductionTarget = false;
		isTempAbductionTarget = false;
		abductType = eAbductTypeNone;
		fpAbductionGlowFactor = 0;
		fpAbductionGlowPhase = 0;
		abductionGlowColor = 0;
		
		// kill cursor
		isKillTarget = false;
		fpKillGlowFactor = 0;
		fpKillGlowPhase = 0;
		killGlowColor = 0;
		
		// culling timer
		fpNoCullTimer = 0;
		
		// last collided object info
		lastCollidedObjType = -1;
		lastCollidedObjClass = -1;
		lastCollidedObjSubType = -1;
		
	}
	
	// releases references held by this object; the sprite and collision body are
	// only dropped when the object is not being recycled
	public void removeRefs(boolean recycle)
	{
		if (recycle == false)
		{
			animSprite = null;
			collBody = null;
		}
	
		spawner = null;
		parentSpawner = null;
	}
	
	// call when the object is flagged for deletion
	public void requestDelete()
	{
		// check we aren't being held by the player and warn player if we are
		if (this == GameObj.game.player.grabbedObj)
		{
			GameObj.game.player.notifyGrabbedObjDeleted();
		}
							
		removeFromCollWorld();
		
		// let the spawner know the object has gone
		if (spawner != null)
		{
			spawner.notifyObjDeleted(this);
		}
		
		uid = -2;
		
		// set our deleted flag
		deleted = true;
	}
	
	/**
	 * Final, so every spawn goes through this sequence. It sets the position, spawner, subtype and
	 * a new uid, then runs the subclass init, and only after that may it mark the object as a
	 * forced-kill target.
	 */
	public final void initNewObj(int[] _fpPos, Spawner _spawner, int _subType)
	{
        fpPos[0] = _fpPos[0];
        fpPos[1] = _fpPos[1];
		
		spawner = _spawner;
		subType = _subType;
		
		uid = nextUID++;
		
		// nextUID++ past Integer.MAX_VALUE wraps negative, so the counter restarts at 1000. Live
		// uids therefore stay at 1000 or more.
		if (nextUID < 0)
		{
			nextUID = 1000; 
		}
		
		framesSinceSpawned = 0;
		
		// call subclass-specific init
		initNewObj();
		
		// The object becomes a kill target only when all four checks pass: forced kill enabled for
		// this class and subtype, an active mission, a goal place at the spawn point, and a spawn
		// point inside the mission's region. Abduction is then switched off so the two glow
		// effects don't both apply.
		if (game.isForcedKillEnabled(objClass,subType) == true)
		{
			Mission m = MissionManager.get().getActiveMission();
			
			if (m != null)
			{
				int placeID = MissionManager.get().getPlaceFromPos(_fpPos[0],_fpPos[1]);
				
				if (m.isGoalPlace(placeID) == true)
				{
					// only test the region if object is in the goal place
					
					if (m.isInSpecificRegion(_fpPos[0],_fpPos[1]) == true)
					{
						setKillTarget(true);
						
						// disable possible abduct effects
						setAbductionTarget(GameObj.eAbductTypeNone);
					}
				}
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public void process()
	{
		// Uses rectVisibleActual, while getDrawLayer tests against rectVisible.
		onScreen = spriteExtentsTestRect(game.rectVisibleActual);
		
		updateDamageStates();
		
		if (deleted == false)
		{
			updateAIState();
			
			if (deleted == false)
			{	
				updateAnimState();
				updateAnimation();
				
				updateCulling();
				updateDebugStuff();
				
				if (isKillTarget == true)
				{
					updateKillGlow();
				}
				
				framesSinceSpawned++;
			}
		}
	}
	
	public void updateKillGlow()
	{
		if (isKillTarget == true)
		{
            // update glow phase
			fpKillGlowPhase += ((long)GameApp.fp_deltatime*cfpKillGlowWibbleRate) >> 16;
			fpKillGlowPhase &= 0xFFFF;
			
			fpKillGlowFactor = FixedPoint.sinLut(fpKillGlowPhase << 8);	
		}
	}
	
	public int getDrawLayer()
	{
		// Culls drawing against the sprite extents, so updateExtents must have run since the last
		// move.
		if (spriteExtentsTestRect(game.rectVisible) == false)
		{
			return eDrawLayerNone;
		}
		
		return drawLayer;
	}
	
	public void paint(Graphics g)
	{
		// convert fp world coords to screen coords
		TiledLevel.worldToScreenPos(tempPos,fpPos);
		
		animSprite.flipped = !facingRight;
		animSprite.fpRot = fpRot;
		// Object scale is multiplied by the camera zoom in 16.16. Example: scale 2.0 at zoom 0.5
		// draws at 1.0.
		animSprite.fpScale = (int)(((long)fpScale * TiledLevel.fpCameraZoomScale) >> 16);
		// fpFadeAlpha is mapped to an alpha byte above the RGB tint. Example: 0.5 (32768) gives
		// (32768*255)>>16 = 127, so the top byte is 127. Anything at or above 1.0 is forced to
		// fully opaque 0xFF.
		animSprite.tintColor = tintColor | ((fpFadeAlpha >= (1 << 16)) ? 0xFF000000 : (((((fpFadeAlpha * 255) >> 16) << 24))));
		animSprite.blendMode = Effects.eBlendNormal;
		
        animSprite.paint(g,tempPos[0],tempPos[1]);
		
		// draw arrow over kill targets
		checkAndPaintKillCursor(g);
	}

	/**
	 * Expects collBody to be set on any object flagged as a kill target, because the arrow height
	 * is read from its rough primitive.
	 */
	void checkAndPaintKillCursor(Graphics g)
	{
		// draw arrow over kill targets
		if (isKillTarget == true)
		{
			// Clears the sprite tint left on the Graphics so the arrow image is not coloured by
			// the last sprite drawn.
			AnimSprite.resetTintColor(g);

			// arrow position above the top of the collision body
			tempPos[0] = fpPos[0];
			// pmin[1] is the top of the rough bounds, since y grows downward. The arrow starts one
			// bobbing range above that.
			tempPos[1] = collBody.primRough.pmin[1] - cfpKillArrowBobbingRange;		

			// add bobbing offset
			tempPos[1] -= (((long)cfpKillArrowBobbingRange * fpAbductionGlowFactor) >> 16);
			
            TiledLevel.worldToScreenPos(tempPos,tempPos);

			ImageSequence gfxArrow = GameScreen.gfxDestroyArrow;
			
			// Humans and animals get gfxKillArrow; everything else keeps gfxDestroyArrow.
			if ((this.isHuman() == true) || (this.isAnimal() == true))
			{
				gfxArrow = GameScreen.gfxKillArrow;
			}
			
			int blendMode = BlendMode.BLEND_ADDITIVE;

			g.setBlendMode(blendMode);
			// Subtracting the frame height makes the arrow's bottom edge sit at the computed
			// point.
			gfxArrow.drawImageScaled(g,0,tempPos[0],tempPos[1]-gfxArrow.getRectHeight(0), TiledLevel.fpCameraZoomScale, 0 );
			
			// Records the blend mode just set on the Graphics in the shared AnimSprite state.
			AnimSprite.lastBlendMode = blendMode;
		}
	}
	
	// draw the sprite once more with the given tint and blend mode 1
	public static void drawTintedOverlay(Graphics g,AnimSprite spr,int[] drawPos,int tint)
	{
		// save tint color
		int oldTint = spr.tintColor;
		// The sprite's own tint and blend are saved and put back after the extra pass, so its
		// normal draw settings are left as they were.
		int oldBlend = spr.blendMode;
		spr.tintColor = tint;
		spr.blendMode = Effects.eBlendAdd;
		spr.paint(g,drawPos[0],drawPos[1]);
		// restore tint color
		spr.tintColor = oldTint;
		spr.blendMode = oldBlend;
	}
	
	protected void updateAnimation()
	{
		if (hidden == false)
		{
			if (animSprite != null)
			{
				int dt = GameApp.fp_deltatime;
				
				// A non-unit rate scales the animation clock. Example: 0.5 (32768) makes a frame
				// time of 1.0 advance the sprite by 0.5.
				if (fpAnimScaleRate != (1 << 16))
				{
					dt = (int)(((long)dt*fpAnimScaleRate) >> 16);
				}
				
				animSprite.animate(dt);
			}
		}
	}
	
	// returns the fp world Y coord of ground height (0 if none found)
	public int getGroundY(boolean testWidth,boolean tilesOnly,boolean getTempFloorNormal)
	{
		// A tiles-only query from an obstacle keeps the full request flags but narrows the type
		// mask below. Other tiles-only queries switch to the map ground-height request.
		boolean tilesAndWallsOnly = false;
		
		if ((tilesOnly == true) && (objType == GameObj.eTypeObstacle))
		{
			tilesAndWallsOnly = true;
		}
		
		int flags = CollRequest.cReqAll;
		
		if (tilesOnly == true)
		{
			if (tilesAndWallsOnly == false)
			{
				flags = CollRequest.cReqMapGroundHeight;	
			}
		}

		// flag 2 requests the hit normal
		if (getTempFloorNormal == true)
		{
			flags |= CollRequest.eFlagGetNormal;
		}
		else
		{
			flags &= ~CollRequest.eFlagGetNormal;
		}
		
		// the hit normal is read back from the world's ground request
		CollRequest req = world.ghReq;
		
		// Clears the bit with value 4 from this object's own collide type flags before querying.
		int typeFlags = this.collideTypeFlags & ~4;
		
		if (tilesAndWallsOnly == true)
		{
			typeFlags = 1024;
		}
		
		// A height of 0 means no ground, and any positive value is a hit. With testWidth, samples
		// are taken at the centre, the left edge and the right edge, and the smallest positive y
		// wins.
		int groundHeight = 0;
		
		// if testWidth, check either side as well
		if (testWidth == true)
		{
			groundHeight = world.getGroundHeight(fpPos,flags,typeFlags,uid); 
			
			if (groundHeight > 0)
			{
				if (getTempFloorNormal == true)
				{
					fpTempFloorNormal[0] = req.fpHitNormal[0];
					fpTempFloorNormal[1] = req.fpHitNormal[1];
				}
			}
			
			// left
			
			int collLeft = 0;
			int rightX = 0;
			
			// Edge x positions come from the collision extents when there is no body. With a body
			// they come from the rough primitive's min and max x, so rotation and scale are
			// already included.
			if (collBody == null)
			{
				collLeft = fpCollExtents[0];
				rightX = collLeft + fpCollExtents[2];	
			}
			else // has collision body
			{
				collLeft = collBody.primRough.pmin[0];
				rightX = collBody.primRough.pmax[0];		
			}
			
			tempPos[0] = collLeft;
			tempPos[1] = fpPos[1];
			
			int h = world.getGroundHeight(tempPos,flags,typeFlags,uid); 

			// If the centre found nothing, the left sample is taken as is, even when it is 0.
			if (groundHeight == 0)
			{
				groundHeight = h;
				
				if (getTempFloorNormal == true)
				{
					fpTempFloorNormal[0] = req.fpHitNormal[0];
					fpTempFloorNormal[1] = req.fpHitNormal[1];
				}				
			}
			else
			{
				if (h > 0)
				{
					// take this instead if it's lower than the middle x coord
					if (h < groundHeight)
					{	
						groundHeight = h;
						
						if (getTempFloorNormal == true)
						{
							fpTempFloorNormal[0] = req.fpHitNormal[0];
							fpTempFloorNormal[1] = req.fpHitNormal[1];
						}
					}
				}
			}
			
			// right
			{
				tempPos[0] = rightX;
				tempPos[1] = fpPos[1];
				
				h = world.getGroundHeight(tempPos,flags,typeFlags,uid); 
				
				// Example: centre 0, left 50.0, right 48.0. The left sample fills the empty result
				// with 50.0, then the right one replaces it because 48.0 is smaller, and the floor
				// normal now comes from the right query.
				if (groundHeight == 0)
				{
					groundHeight = h;
					
					if (getTempFloorNormal == true)
					{
						fpTempFloorNormal[0] = req.fpHitNormal[0];
						fpTempFloorNormal[1] = req.fpHitNormal[1];
					}				
				}
				else
				{
					if (h > 0)
					{
						// take this instead if it's lower than the middle x coord
						if (h < groundHeight)
						{	
							groundHeight = h;
							
							if (getTempFloorNormal == true)
							{
								fpTempFloorNormal[0] = req.fpHitNormal[0];
								fpTempFloorNormal[1] = req.fpHitNormal[1];
							}
						}
					}
				}				
			}
		}
		else
		{
			groundHeight = world.getGroundHeight(fpPos,flags,typeFlags,uid);
			
			// Without testWidth the normal is copied even when no ground was hit.
			if (getTempFloorNormal == true)
			{
				fpTempFloorNormal[0] = req.fpHitNormal[0];
				fpTempFloorNormal[1] = req.fpHitNormal[1];					
			}
		}
				
		return groundHeight;
	 }
	
	// distance from the bottom of the object to the ground (-1 if no ground found)
	public int getHeightAboveGround(boolean testWidth,boolean tilesOnly,boolean setFloorNormal)
	{
		int groundY = getGroundY(testWidth,tilesOnly,setFloorNormal);
		int h = 0;
		
		if (groundY == 0)
		{
			// no ground found
			h = -1;	
		}
		else
		{
			int offsetY = 0;
			
			if (collBody == null)
			{
				offsetY = fpCollExtents[1] + fpCollExtents[3];
			}
			else
			{
				offsetY = collBody.primRough.pmax[1];
			}
			
			if (setFloorNormal == true)
			{
				fpFloorNormal[0] = fpTempFloorNormal[0];
				fpFloorNormal[1] = fpTempFloorNormal[1];			
			}
			
			h = groundY - offsetY;
		}
		
		return h;
	}
	
	// snap to the ground (y-axis only)
	public void snapToGround(boolean testWidth,boolean tilesOnly,boolean setFloorNormal)
	{
		// Adding the signed gap moves the bottom edge onto the ground. When none is found the -1
		// result shifts the object up by one fixed-point unit.
		int dy = getHeightAboveGround(testWidth,tilesOnly,setFloorNormal);
		fpPos[1] += dy;
	}
	
	// integrate accumulated forces into velocity and position
	protected void updateMovement()
	{
		int dt = GameApp.fp_deltatime;
		
		fpVel[0] += ((long)fpTotalForce[0]*dt) >> 16;
		fpVel[1] += ((long)fpTotalForce[1]*dt) >> 16;
		
		fpVel[0] += fpTotalImpulseForce[0];
		fpVel[1] += fpTotalImpulseForce[1];
		
		fpRotSpeed += (((long)fpTotalTorque*dt) >> 16) + fpTotalImpulseTorque;
		
		// All three accumulators, penalty included, are zeroed before the position update. Any use
		// of the penalty totals has to happen before this call.
		resetForce(); // always clear this after use
		resetPenaltyForce();
		resetImpulseForce();
		
		// position update
		fpPos[0] += (int)((((long)fpVel[0]*dt)) >> 16);
		fpPos[1] += (int)((((long)fpVel[1]*dt)) >> 16);
		
		if (fpRotSpeed != 0)
		{
			fpRot += (((long)fpRotSpeed*dt) >> 16);
			fpRot &= 0xFFFFFF;
		}
		
		// Syncs the collision body, the collision cells and the extents with the new position and
		// rotation.
		refreshCollision();	
	}
	
	/**
	 * Quadratic drag along the direction of motion. The speed is scaled by fpDrag and then
	 * squared, and the result is subtracted along the unit velocity. Example: speed 10.0 with drag
	 * 0.01 gives 0.1 squared, about 0.01, taken off the speed.
	 */
	protected void applyDrag()
	{
		// norm2d writes the unit velocity into tempPos; its return value is used as the speed.
		int v = VecMath.norm2d(tempPos,fpVel);
		v = (int)(((long)v*fpDrag) >> 16);
		v = -(int)(((long)v*v) >> 16);
		
		fpVel[0] += ((long)tempPos[0]*v) >> 16;
		fpVel[1] += ((long)tempPos[1]*v) >> 16;
		
		if (canRotate == true)
		{
			// rot drag
			if (fpRotSpeed != 0)
			{
				// Same squared falloff for spin. The result is negated for positive spin, so it
				// always opposes the current spin direction.
				int r = (int)(((long)fpRotSpeed * fpRotDrag) >> 16);
				r = (int)(((long)r * r) >> 16);
				
				if (fpRotSpeed > 0)
				{
					r = -r;
				}
				
				fpRotSpeed += r;
			}			
		}
	}
	
	// recalculate sprite and collision extents and the on-screen flag
	public void updateExtents()
	{
		getSpriteExtents(fpSpriteExtents);
		
		updateCollExtents();
		
		// re-test if onscreen
		onScreen = spriteExtentsTestRect(game.rectVisibleActual);
	}

	/**
	 * Only x is tested, and the sprite must lie entirely within the spawner cull span. Example:
	 * cull span 0..100 and sprite 95..105 means out of range, even though it overlaps.
	 */
	public boolean isInsideCullingRange()
	{
		// use left and right edges of the spawner cull rect only
		int cullX0 = game.rectCullSpawner[0];
		int cullX1 = cullX0 + game.rectCullSpawner[2];
		
		int x0 = fpSpriteExtents[0];
		int x1 = x0 + fpSpriteExtents[2];
		
		return ((x0 >= cullX0) && (x1 <= cullX1));
	}
	
	/**
	 * Runs only once the no-cull timer has counted down to 0. An object is culled when it is out
	 * of range and either has no spawner or its spawner is not active, so objects of an active
	 * spawner are kept.
	 */
	protected void updateCulling()
	{
		if (deleted == false)
		{
			// player can't be culled
			if (objClass != GameObj.eObjPlayer)
			{
				// decrement no-cull timer
				if (fpNoCullTimer > 0)
				{
					fpNoCullTimer -= GameApp.fp_deltatime;
					// Clamped at 0 so the next frame takes the culling branch rather than counting
					// a negative timer.
					fpNoCullTimer = (fpNoCullTimer > 0) ? fpNoCullTimer : 0;
				}
				else
				{
					boolean cull = false;
					
					boolean inRange = isInsideCullingRange();
										  
					if (spawner == null) // object does not belong to a spawner
					{
						if (inRange == false)
						{
							cull = true;
						}
					}
					else if (spawner.state != Spawner.eStateActive)
					{
						if (inRange == false)
						{
							cull = true;
						}
					}
				
					if (cull == true)
					{
						// notify the spawner and parent spawner if we have them
						if (spawner != null)
						{
							spawner.notifyObjCulled(this);
						}
						
						if (parentSpawner != null)
						{
							parentSpawner.notifyChildObjCulled(this);
						}
						
						requestDelete();
					}
				}
			}
		}
	}
	
	// tell object it has to go
	public void forceCull()
	{
		if (deleted == false)
		{
			// notify the spawner and parent spawner if we have them
			if (spawner != null)
			{
				spawner.notifyObjCulled(this);
			}
			
			if (parentSpawner != null)
			{
				parentSpawner.notifyChildObjCulled(this);
			}
			
			requestDelete();
		}		
	}
	
	/**
	 * Call after any change to position, rotation, scale or facing. The body is rebuilt with
	 * flipping when facing left, the cells are refreshed only if the object is already inserted,
	 * and the extents are recomputed last.
	 */
	public void refreshCollision()
	{
		if (collBody != null)
		{
			collBody.refresh(fpPos, fpRot, fpScale, !facingRight);
		}
		
		if (collCellMin >= 0)
		{
			world.refreshObjInCollWorld(this);
		}
		
		updateExtents();
	}
	
	// add to collision world in new position
	public void addToCollWorld()
	{
		if (collCellMin < 0)
		{
			world.insertObjToCollWorld(this);
		}
		else
		{
			world.refreshObjInCollWorld(this);
		}
	}
		
	// fully removes from collision world
	public void removeFromCollWorld()
	{
		if (collCellMin >= 0)
		{
			world.removeObjFromCollWorld(this);
		}
	}
	
	public boolean isInCollWorld()
	{
		return (collCellMin >= 0);
	}
	
	public void checkTelefrag()
	{
		// The second argument is a fixed 4 passed through to the world's check.
		world.checkTelefrag(this, 4);
	}	
	
	// transform a local coord by the object's current facing, rotation, scale and position
	public void transformPoint(int[] out, int[] in)
	{
		int fpSin = FixedPoint.sinLut(fpRot);
		int fpCos = FixedPoint.sinLut(fpRot + (1 << 22)); // +1/2 PI
					
		int x = facingRight ? in[0] : -in[0];
		int y = in[1];          
		
		int rx = (int)(((long)x*fpCos) >> 16) - (int)(((long)y*fpSin) >> 16);
		int ry = (int)(((long)x*fpSin) >> 16) + (int)(((long)y*fpCos) >> 16);
		
		// scale off center
		if (fpScale != (1 << 16))
		{			
			rx = (int)(((long)rx * fpScale) >> 16);
			ry = (int)(((long)ry * fpScale) >> 16);
		}
		
		rx += fpPos[0];
		ry += fpPos[1];
	
		out[0] = rx;
		out[1] = ry;
	}

	// transform a local coord by the object's current facing, rotation, scale and position
	public void transformPoint(int[] out, int x0, int y0)
	{
		int fpSin = FixedPoint.sinLut(fpRot);
		int fpCos = FixedPoint.sinLut(fpRot + (1 << 22)); // +1/2 PI
					
		int x = facingRight ? x0 : -x0;
		int y = y0;          
		
		int rx = (int)(((long)x*fpCos) >> 16) - (int)(((long)y*fpSin) >> 16);
		int ry = (int)(((long)x*fpSin) >> 16) + (int)(((long)y*fpCos) >> 16);
		
		// scale off center
		if (fpScale != (1 << 16))
		{			
			rx = (int)(((long)rx * fpScale) >> 16);
			ry = (int)(((long)ry * fpScale) >> 16);
		}
		
		rx += fpPos[0];
		ry += fpPos[1];
	
		out[0] = rx;
		out[1] = ry;
	}
	
	// transform a local x offset by the object's current facing, rotation, scale and position
	public void transformPointX(int[] out, int x)
	{
		int fpSin = FixedPoint.sinLut(fpRot);
		int fpCos = FixedPoint.sinLut(fpRot + (1 << 22)); // +1/2 PI
					
		x = facingRight ? x : -x;
		
		int rx = (int)(((long)x*fpCos) >> 16);
		int ry = (int)(((long)x*fpSin) >> 16);
		
		// scale off center
		if (fpScale != (1 << 16))
		{			
			rx = (int)(((long)rx * fpScale) >> 16);
			ry = (int)(((long)ry * fpScale) >> 16);
		}
		
		rx += fpPos[0];
		ry += fpPos[1];
	
		out[0] = rx;
		out[1] = ry;
	}

	// transform a local y offset by the object's current rotation, scale and position
	public void transformPointY(int[] out,int y)
	{
		int fpSin = FixedPoint.sinLut(fpRot);
		int fpCos = FixedPoint.sinLut(fpRot + (1 << 22)); // +1/2 PI
					          
		int rx = -(int)(((long)y*fpSin) >> 16);
		int ry = (int)(((long)y*fpCos) >> 16);
		
		// scale off center
		if (fpScale != (1 << 16))
		{			
			rx = (int)(((long)rx * fpScale) >> 16);
			ry = (int)(((long)ry * fpScale) >> 16);
		}
		
		rx += fpPos[0];
		ry += fpPos[1];
	
		out[0] = rx;
		out[1] = ry;
	} 
	
	public void getForwardDir(int[] out)
	{
		int rot = fpRot;
		
		// Facing left adds half a turn (1 << 23). Example: rotation 0 facing left gives cos -1.0
		// and sin 0, so (-1.0, 0).
		if (facingRight == false)
		{
			rot = (rot + (1 << 23)) & 0xFFFFFF;
		}
		
		int fpSin = FixedPoint.sinLut(rot);
		int fpCos = FixedPoint.sinLut(rot + (1 << 22));
		
		out[0] = fpCos;
		out[1] = fpSin;
	}  
	
	public void getBackwardDir(int[] out)
	{
		// Mirror of getForwardDir: the half turn is added when facing right, so the result always
		// points opposite to forward.
		int rot = fpRot;
		
		if (facingRight == true)
		{
			rot = (rot + (1 << 23)) & 0xFFFFFF;
		}
		
		int fpSin = FixedPoint.sinLut(rot);
		int fpCos = FixedPoint.sinLut(rot + (1 << 22));
		
		out[0] = fpCos;
		out[1] = fpSin;
	}
	
	/**
	 * At rotation 0 this gives (0, -1.0), which points up because y grows downward; getDownDir
	 * gives the negated vector.
	 */
	public void getUpDir(int[] out)
	{
		int rot = fpRot;
		
		int fpSin = FixedPoint.sinLut(rot);
		int fpCos = FixedPoint.sinLut(rot + (1 << 22));
		
		out[0] = fpSin;
		out[1] = -fpCos;
	}
	
	public void getDownDir(int[] out)
	{
		int rot = fpRot;
		
		int fpSin = FixedPoint.sinLut(rot);
		int fpCos = FixedPoint.sinLut(rot + (1 << 22));
		
		out[0] = -fpSin;
		out[1] = fpCos;
	}
	 
	/**
	 * Treats dir[1] as a sine, so dir should be a unit vector. A negative x reflects the angle
	 * about a quarter turn. Example: (-1.0, 0) gives 1 << 23, half a turn.
	 */
	public void setRotToPointInDirection(int[] dir)
	{
		int r = FixedPoint.asinLut(dir[1]);
		
		if (dir[0] < 0)
		{
			// start from the left
			r = (1 << 23) - r;
		}
		
		r &= 0xFFFFFF;
		
		fpRot = r;
	}
	
	/**
	 * Static form of setRotToPointInDirection that returns the wrapped angle instead of storing
	 * it.
	 */
	public static int getRotFromDirection(int[] dir)
	{
		int r = FixedPoint.asinLut(dir[1]);
		
		if (dir[0] < 0)
		{
			// start from the left
			r = ((1 << 23) - r);
		}
		
		return (r & 0xFFFFFF);
	}
	
	// this version disregards facingRight
	public void setRotToPointInVelDirection()
	{
		// first norm dir
		VecMath.norm2d(tempPointDir,fpVel);
		
		setRotToPointInDirection(tempPointDir);
	}

	// assume default up is (0,-1)
	public int getRotForFloorNormal(int[] dir)
	{
		// get rotation of floor normal
		int r = -((1 << 22) - FixedPoint.asinLut(dir[1]));	
		
		if (dir[0] < 0)
		{
			r = (1 << 23) - r;
		}
		else
		{
			r += (1 << 23);
		}
		
		r &= 0xFFFFFF;
		
		return r;
	}
	
	// uses current floor normal
	public void setRotForCurrentFloorNormal()
	{
		fpRot = getRotForFloorNormal(fpFloorNormal);
	}

	// blend rotation to point towards floor normal
	public void blendRotToFloorNormal(int fpBlendRate, int fpClampRot)
	{
		int r = getRotForFloorNormal(fpFloorNormal);
		
		// convert to signed angle
		r = (r + (1 << 23)) & 0xFFFFFF;
		r -= (1 << 23);
		
		if (r < -fpClampRot)
		{		
			r = -fpClampRot;
		}
		else if (r > fpClampRot)
		{
			r = fpClampRot;
		}
		
		r &= 0xFFFFFF; 
		
		// move slightly towards
		int step = (int)(((long)fpBlendRate*GameApp.fp_deltatime) >> 16);
		
		fpRot = GameLogic.moveAngle(fpRot, r, step);
	}
	
	// clamp rot within + or - fpClampRot
	public void clampRot(int fpClampRot)
	{
		// Example: fpRot 0xF00000 plus 0x800000 wraps to 0x700000, and subtracting 0x800000 gives
		// -0x100000, a sixteenth of a turn below zero. It is then clamped and wrapped back to the
		// unsigned range.
		int rot = (fpRot + (1 << 23)) & 0xFFFFFF;
		rot -= (1 << 23);
		
		if (rot < -fpClampRot)
		{
			rot = -fpClampRot;
		}
		else if (rot > fpClampRot)
		{
			rot = fpClampRot;
		}
		
		rot &= 0xFFFFFF;
		fpRot = rot;
	}
	
	/**
	 * Shared scratch vector for getInterceptDirection.
	 */
	public static int[] idTempPos = new int[2];
	
	// direction to fire at fpSpeed from fpOrigin to hit a target moving with fpEnemyVel
	public static void getInterceptDirection(int[] out, int[] fpOrigin, int fpSpeed,
											 int[] fpEnemyPos, int[] fpEnemyVel) 
	{
        idTempPos[0] = fpEnemyPos[0] - fpOrigin[0];
        idTempPos[1] = fpEnemyPos[1] - fpOrigin[1];

        // time = distance / speed
		int dist = VecMath.len2d(idTempPos);
		
        int time = (int)(((long)dist << 16) / fpSpeed);

		// predicted enemy position after that time
        idTempPos[0] = fpEnemyPos[0] + (int)(((long)fpEnemyVel[0] * time) >> 16);
        idTempPos[1] = fpEnemyPos[1] + (int)(((long)fpEnemyVel[1] * time) >> 16);
		
		out[0] = idTempPos[0] - fpOrigin[0];
		out[1] = idTempPos[1] - fpOrigin[1];
		
		VecMath.norm2d(out,out);
	}

	/**
	 * Cheap per-axis rejects run first. Only then are the squared distances compared, each term
	 * kept in 16.16 through a long multiply and a 16-bit shift.
	 */
	public boolean isInsideRangeOfPoint(int[] p,int range)
	{
		int dx = fpPos[0] - p[0];
		if (dx < 0) dx = -dx;
		if (dx > range) return false;
		
		int dy = fpPos[1] - p[1];
		if (dy < 0) dy = -dy;				
		if (dy > range) return false;				
	
		int distSq = (int)(((long)dx*dx) >> 16) + (int)(((long)dy*dy) >> 16);
		int rangeSq = (int)(((long)range*range) >> 16);
		
		return (distSq <= rangeSq);
	}
	
	// statically check a point vs a point
	public static boolean isPointInsideRangeOfPoint(int[] pointA,int[] pointB,int range)
	{
		int dx = pointA[0] - pointB[0];
		if (dx < 0) dx = -dx;
		if (dx > range) return false;
		
		int dy = pointA[1] - pointB[1];
		if (dy < 0) dy = -dy;				
		if (dy > range) return false;				
	
		int distSq = (int)(((long)dx*dx) >> 16) + (int)(((long)dy*dy) >> 16);
		int rangeSq = (int)(((long)range*range) >> 16);
		
		return (distSq <= rangeSq);
	}
	
	/**
	 * Same box-then-circle test as isVectorLengthInRange, applied to fpVel.
	 */
	public boolean isSpeedInRange(int fpMaxSpeed)
	{
		int dx = (fpVel[0] < 0) ? -fpVel[0] : fpVel[0];
		
		if (dx > fpMaxSpeed)
		{
			return false;
		}
		
		int dy = (fpVel[1] < 0) ? -fpVel[1] : fpVel[1];
		
		if (dy > fpMaxSpeed)
		{
			return false;
		}
		
		// check circle range if needed
		int distSq = (int)(((long)dx*dx) >> 16) + (int)(((long)dy*dy) >> 16);
		int rangeSq = (int)(((long)fpMaxSpeed*fpMaxSpeed) >> 16);
		
		return (distSq <= rangeSq);
	}

	public static boolean isVectorLengthInRange(int[] v, int fpMaxLength)
	{
		int dx = (v[0] < 0) ? -v[0] : v[0];
		
		if (dx > fpMaxLength)
		{
			return false;
		}
		
		int dy = (v[1] < 0) ? -v[1] : v[1];
		
		if (dy > fpMaxLength)
		{
			return false;
		}
		
		// check circle range if needed
		int distSq = (int)(((long)dx*dx) >> 16) + (int)(((long)dy*dy) >> 16);
		int rangeSq = (int)(((long)fpMaxLength*fpMaxLength) >> 16);
		
		return (distSq <= rangeSq);
	}

	/**
	 * True only while the player holds this object and it is flagged as an abduction target.
	 */
	public boolean isBeingAbducted()
	{
		return (game.player.grabbedObj == this) && (isAbductionTarget == true);
	}

	public boolean isInAbductionPhase()
	{
		return ((game.player.grabbedObj == this) && (game.player.fpAbductPauseTimer > 0));
	}

	public void setAbductionTarget(int _abductType)
	{
		// Passing eAbductTypeNone clears the flag. The glow colour is then left unchanged because
		// the switch has no case for it.
		isAbductionTarget = (_abductType == GameObj.eAbductTypeNone) ? false : true;
		
		abductType = _abductType;
		
		// A random starting phase keeps several targets from glowing in step.
		fpAbductionGlowPhase = GameLogic.randAngle();
		
		switch (abductType)
		{
			case eAbductTypeGreen: abductionGlowColor = cAbductColorGreen; break;
			case eAbductTypePurple: abductionGlowColor = cAbductColorPurple; break;
			case eAbductTypeRed: abductionGlowColor = cAbductColorRed; break;
			case eAbductTypeOrange: abductionGlowColor = cAbductColorOrange; break;
		}
	}
	
	public void setKillTarget(boolean on)
	{
		isKillTarget = on;
		
		// The phase and colour are reset even when turning the flag off.
		fpKillGlowPhase = GameLogic.randAngle();
		killGlowColor = GameObj.cAbductColorRed;
	}
	
	/**
	 * isTempAbductionTarget records that the flag was set here. Turning temp off then clears only
	 * a temporary grant, and a persistent abduction target set through setAbductionTarget keeps
	 * its flag.
	 */
	public void setTempAbductable(boolean on)
	{
		if (on == true)
		{
			if (isAbductionTarget == false) // don't overwrite a persistent abductable
			{
				isAbductionTarget = true;
				isTempAbductionTarget = true;
			
				enableTempAbductable();
			}
		}
		else
		{
			if (isTempAbductionTarget == true)
			{
				isAbductionTarget = false;
				isTempAbductionTarget = false;
			
				disableTempAbductable();
			}
		}
	}
	
	// de/reactivate temporary abductability effects
	public void enableTempAbductable() {}
	public void disableTempAbductable() {}
	
	///////////////////////////////////////////////////////////////////////////
	
	public void playAnim(int _animID, boolean loop, boolean pingPong, boolean reverse)
	{
		if (animSprite != null)
		{
			int index = AnimData.findAnim(animSet,_animID);
		
			if (index != -1)
			{
				ImageSequence gfx = AnimData.animSets[animSet][index];
				
				animSprite.startAnim(gfx,index,loop,pingPong,reverse, (1 << 16));
			}
		}
	}

	public boolean checkAnimFinished()
	{
		return ((animSprite != null) && ((animSprite.playFlags & 0x10) != 0));
	}
	
	public boolean checkAnimLooped()
	{
		return ((animSprite != null) && ((animSprite.playFlags & 8) != 0));
	}
	
	/**
	 * Repeated calls with the current state are ignored, so the animation is not restarted and
	 * fpAnimStateTime keeps counting.
	 */
	public void setAnimState(int newState)
	{
		if (newState != animState)
		{
			animState = newState;
			fpAnimStateTime = 0;
			
			setAnimStateInternal(newState);
		}
	}

	protected void setAnimStateInternal(int newState)
	{
		switch (newState)
		{
			case eAnimStateNone: break;
			case eAnimStateIdle: playAnim(AnimData.eAnimIdle, true,false,false); break;
			case eAnimStateWalk: playAnim(AnimData.eAnimWalk, true,false,false); break;
			case eAnimStateRun: playAnim(AnimData.eAnimRun, true,false,false); break;
			case eAnimStateGrabbed: playAnim(AnimData.eAnimGrabbed, true,false,false); break;
			case eAnimStateDropped: playAnim(AnimData.eAnimFall, true,false,false); break;
			case eAnimStateShoot: playAnim(AnimData.eAnimShoot, false,false,false); break;
			case eAnimStateFling: playAnim(AnimData.eAnimFallSide, true,false,false); break;
			case eAnimStateDieCrushed: playAnim(AnimData.eAnimDeathCrushed, false,false,false); break;
			case eAnimStatePanicIdle: playAnim(AnimData.eAnimPanicIdle, true, false, false); break;
			case eAnimStateFallLand: playAnim(AnimData.eAnimFallLand, false, false, false); break;
		}
	}
	
	protected void updateAnimState()
	{
		fpAnimStateTime += GameApp.fp_deltatime;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public int aiState;
	public int fpAIStateTime;
	
	/**
	 * Unlike setAnimState there is no change check. Setting the current state again resets
	 * fpAIStateTime and runs its enter hook again.
	 */
	public void setAIState(int newState)
	{
		{
			aiState = newState;
			fpAIStateTime = 0;
			
			switch (newState)
			{
				case eAIStateNone: break;
				case eAIStatePlayerControl: aiGotoStatePlayerControl(); break;
				case eAIStateIdle: aiGotoStateIdle(); break;
				case eAIStateWander: aiGotoStateWander(); break;
				case eAIStateGrabbed: aiGotoStateGrabbed(); break;
				case eAIStateDropped: aiGotoStateDropped(); break;
				case eAIStateDead: aiGotoStateDead(); break;
				case eAIStateEvade: aiGotoStateEvade(); break;
				case eAIStateAttack: aiGotoStateAttack(); break;
			}
		}
	}
	
	/**
	 * Advances the state clock before dispatching, so update hooks see time that includes this
	 * frame.
	 */
	public void updateAIState()
	{
		fpAIStateTime += GameApp.fp_deltatime;
		
		switch (aiState)
		{
			case eAIStateNone: break;
			case eAIStatePlayerControl: aiUpdateStatePlayerControl(); break;
			case eAIStateIdle: aiUpdateStateIdle(); break;
			case eAIStateWander: aiUpdateStateWander(); break;
			case eAIStateGrabbed: aiUpdateStateGrabbed(); break;
			case eAIStateDropped: aiUpdateStateDropped(); break;
			case eAIStateDead: aiUpdateStateDead(); break;
			case eAIStateEvade: aiUpdateStateEvade(); break;
			case eAIStateAttack: aiUpdateStateAttack(); break;
		}
	}
	
	// AI state hooks for subclasses
	protected void aiGotoStatePlayerControl() {}
	protected void aiGotoStateIdle() {}
	protected void aiGotoStateWander() {}
	protected void aiGotoStateGrabbed() {}
	protected void aiGotoStateDropped() {}
	protected void aiGotoStateDead() {}
	protected void aiGotoStateEvade() {}
	protected void aiGotoStateAttack() {}
	
	protected void aiUpdateStatePlayerControl() {}
	protected void aiUpdateStateIdle() {}
	protected void aiUpdateStateWander() {}
	protected void aiUpdateStateGrabbed() {}
	protected void aiUpdateStateDropped() {}
	protected void aiUpdateStateDead() {}
	protected void aiUpdateStateEvade() {}
	protected void aiUpdateStateAttack() {}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static int[] tempPos = new int[2];
	public static int[] tempPos2 = new int[2];
	public static int[] tempPos3 = new int[2];
	public static int[] fpOldPos = new int[2];
	public static int[] tempRect = new int[4];
	public static int[] tempRect2 = new int[4];
	public static CollRequest tempReq = new CollRequest();
	public static int[] fpTempFloorNormal = new int[2];
	public static int[] tempPointDir = new int[2];
	
	/**
	 * The box is centred on fpPos. Frame pixels are converted to world units, then scaled, then
	 * grown to the bounding box of the rotated rect: |w cos| + |h sin| by |h cos| + |w sin|.
	 * Example: at a quarter turn width and height swap. With no graphics the box has zero size at
	 * fpPos.
	 */
	public void getSpriteExtents(int[] out)
	{
		int w = 0;
		int h = 0;
		
		// get the larger dimension if rotated
		if ((animSprite != null) && (animSprite.gfx != null))
		{
			w = animSprite.gfx.getClipRectWidth(animSprite.frame);
			h = animSprite.gfx.getClipRectHeight(animSprite.frame);
			
			w *= TiledLevel.cfpMetresPerScreenPixelX;
			h *= TiledLevel.cfpMetresPerScreenPixelY;

			// scale first
			if (fpScale != (1 << 16)) // optimisation
			{			
				w = (int)(((long)w * fpScale) >> 16);
				h = (int)(((long)h * fpScale) >> 16);
			}
		
			if (fpRot != 0) // optimisation
			{
				int fpSin = FixedPoint.sinLut(fpRot);
				int fpCos = FixedPoint.sinLut(fpRot + (1 << 22)); // +1/2 PI
			
				// abs trig values
				if (fpSin < 0) fpSin = -fpSin;					
				if (fpCos < 0) fpCos = -fpCos;					
				
				// bounding box of the rotated rect
				int tempW = (int)(((long)w*fpCos) >> 16) + (int)(((long)h*fpSin) >> 16);
				int tempH = (int)(((long)h*fpCos) >> 16) + (int)(((long)w*fpSin) >> 16);
				
				w = tempW;
				h = tempH;
			}
			
			out[0] = fpPos[0] - (w>>1);
			out[1] = fpPos[1] - (h>>1);
		}
		else
		{
			out[0] = fpPos[0];
			out[1] = fpPos[1];
		}
		
		out[2] = w;
		out[3] = h;
	}
	
	public void addSpriteExtents(int[] out,AnimSprite spr, int[] pos, int rot, int scale)
	{
		addSpriteExtents(out,spr.gfx,spr.frame,pos,rot,scale);
	}
	
	// grow the out rect to include the given sprite frame
	public void addSpriteExtents(int[] out,ImageSequence gfx, int frame, int[] pos, int rot, int scale)
	{
		int w = 0;
		int h = 0;
		
		w = gfx.getClipRectWidth(frame);
		h = gfx.getClipRectHeight(frame);
		
		w *= TiledLevel.cfpMetresPerScreenPixelX;
		h *= TiledLevel.cfpMetresPerScreenPixelY;

		// scale first
		if (scale != (1 << 16)) // optimisation
		{			
			w = (int)(((long)w * scale) >> 16);
			h = (int)(((long)h * scale) >> 16);
		}
	
		if (rot != 0) // optimisation
		{
			int fpSin = FixedPoint.sinLut(rot);
			int fpCos = FixedPoint.sinLut(rot + (1 << 22)); // +1/2 PI
		
			// abs trig values
			if (fpSin < 0) fpSin = -fpSin;					
			if (fpCos < 0) fpCos = -fpCos;					
			
			// bounding box of the rotated rect
			int tempW = (int)(((long)w*fpCos) >> 16) + (int)(((long)h*fpSin) >> 16);
			int tempH = (int)(((long)h*fpCos) >> 16) + (int)(((long)w*fpSin) >> 16);
			
			w = tempW;
			h = tempH;
		}
		
		int x0 = pos[0] - (w>>1);
		int x1 = x0 + w;
		
		int y0 = pos[1] - (h>>1);
		int y1 = y0 + h;
		
		int ox0 = out[0];
		int ox1 = ox0 + out[2];

		int oy0 = out[1];
		int oy1 = oy0 + out[3];
		
		x0 = (x0 < ox0) ? x0 : ox0;
		x1 = (x1 > ox1) ? x1 : ox1;
		y0 = (y0 < oy0) ? y0 : oy0;
		y1 = (y1 > oy1) ? y1 : oy1;
		
		out[0] = x0;
		out[1] = y0;
		out[2] = x1 - x0;
		out[3] = y1 - y0;
	}
	
	// useCurrent = true means use current animsprite's frame bounding box
	public void initCollExtents(boolean useCurrent)
	{
		ImageSequence gfx;
		
		if (useCurrent == true)
		{
			gfx = animSprite.gfx;
		}
		else
		{
			gfx = (animSet == -1) ? null : AnimData.animSets[animSet][0]; // first anim
		}
		
		if (gfx == null)
		{
			fpCollExtents[0] = fpPos[0];
			fpCollExtents[1] = fpPos[1];
			fpCollExtents[2] = 0;
			fpCollExtents[3] = 0;
			
			fpCollExtentsOffset[0] = 0;
			fpCollExtentsOffset[1] = 0;
		}
		else
		{	
			int frame = useCurrent ? animSprite.frame : 0;
			
			int w = gfx.getClipRectWidth(frame);
			int h = gfx.getClipRectHeight(frame);
			
			w *= TiledLevel.cfpMetresPerScreenPixelX;
			h *= TiledLevel.cfpMetresPerScreenPixelY;
		
			if (fpScale != (1 << 16))
			{			
				w = (int)(((long)w * fpScale) >> 16);
				h = (int)(((long)h * fpScale) >> 16);
			}
			
			fpCollExtents[0] = fpPos[0] - (w>>1);
			fpCollExtents[1] = fpPos[1] - (h>>1);
			fpCollExtents[2] = w;
			fpCollExtents[3] = h;
			
			fpCollExtentsOffset[0] = 0;
			fpCollExtentsOffset[1] = 0;
		}
	}

	// Update the coll extents position from fpPos
	public void updateCollExtents()
	{
		int w = fpCollExtents[2];
		int h = fpCollExtents[3];
		
		fpCollExtents[0] = fpPos[0] + fpCollExtentsOffset[0] - (w>>1);
		fpCollExtents[1] = fpPos[1] + fpCollExtentsOffset[1] - (h>>1);
	}
	
	public void initExtents(boolean useCurrent) 
	{
		initCollExtents(useCurrent);
		updateExtents();
	}
	
	/**
	 * Inclusive bounds, so a point exactly on an edge counts as inside.
	 */
	public boolean spriteExtentsTestPoint(int[] p)
	{
		if (p[0] >= fpSpriteExtents[0] && p[1] >= fpSpriteExtents[1] &&
			p[0] <= fpSpriteExtents[0] + fpSpriteExtents[2] &&
			p[1] <= fpSpriteExtents[1] + fpSpriteExtents[3])
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	// in = other rect
	public boolean spriteExtentsTestRect(int[] in)
	{		
		if (in[0] < fpSpriteExtents[0] + fpSpriteExtents[2] &&
			in[1] < fpSpriteExtents[1] + fpSpriteExtents[3] &&
			in[0] + in[2] > fpSpriteExtents[0] &&
			in[1] + in[3] > fpSpriteExtents[1])
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean spriteExtentsTestObj(GameObj obj)
	{
		return spriteExtentsTestRect(obj.fpSpriteExtents);
	}


    public boolean collExtentsTestPoint(int[] p)
	{
		if (p[0] >= fpCollExtents[0] && p[1] >= fpCollExtents[1] &&
			p[0] <= fpCollExtents[0] + fpCollExtents[2] &&
			p[1] <= fpCollExtents[1] + fpCollExtents[3])
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	// in = other rect
	public boolean collExtentsTestRect(int[] in)
	{
		if (in[0] < fpCollExtents[0] + fpCollExtents[2] &&
			in[1] < fpCollExtents[1] + fpCollExtents[3] &&
			in[0] + in[2] > fpCollExtents[0] &&
			in[1] + in[3] > fpCollExtents[1])
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean collExtentsTestObj(GameObj obj)
	{
		return collExtentsTestRect(obj.fpCollExtents);
	}

	
	// rect is top-left corner plus width/height
	public static boolean collTestPointVsRect(int[] p, int[] rect)
	{
		if (p[0] >= rect[0] && p[1] >= rect[1] &&
			p[0] <= rect[0] + rect[2] &&
			p[1] <= rect[1] + rect[3])
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	// static collision test between two rectangles defined by top-left corner and width/height
	public static boolean collTestRectVsRect(int[] r0, int[] r1)
	{
		if (r0[0] < r1[0] + r1[2] &&
			r0[1] < r1[1] + r1[3] &&
			r0[0] + r0[2] > r1[0] &&
			r0[1] + r0[3] > r1[1])
		{
			return true;
		}	
		
		return false;
	}
	
	/**
	 * Torque is the 2D cross product of the lever arm and the force, halved. Tanks then shift it
	 * right by a further 2, so they turn with one eighth of the raw torque. The lever arm is not
	 * normalised here.
	 */
	public void applyForce(int[] fpForce, int[] fpForcePos)
	{
		fpTotalForce[0] += fpForce[0];
		fpTotalForce[1] += fpForce[1];
		
		if (canRotate == true)
		{
			tempPos[0] = fpForcePos[0] - fpPos[0];
			tempPos[1] = fpForcePos[1] - fpPos[1];
	
			int torque = (int)(((long)(tempPos[0]) * fpForce[1]) >> 16) -
						 (int)(((long)(tempPos[1]) * fpForce[0]) >> 16);
			
			torque >>= 1;
			
			if (objClass == GameObj.eObjTank)
			{
				torque >>= 2;
			}
					
			fpTotalTorque += torque;
		}			
	}
	
	public void applyPenaltyForce(int[] fpForce, int[] fpForcePos)
	{
		fpTotalPenaltyForce[0] += fpForce[0];
		fpTotalPenaltyForce[1] += fpForce[1];
		
		// Unlike applyForce, the lever arm is normalised, so torque depends on the contact
		// direction and the force only. It is then divided by four times half the larger collision
		// extent.
		tempPos[0] = fpForcePos[0] - fpPos[0];
		tempPos[1] = fpForcePos[1] - fpPos[1];
	
		if (canRotate == true)
		{
			// norm the radius
			VecMath.norm2d(tempPos,tempPos);
		
			int torque = (int)(((long)(tempPos[0]) * fpForce[1]) >> 16) -
						 (int)(((long)(tempPos[1]) * fpForce[0]) >> 16);

			// scale by a fixed factor, then divide by the approximate radius
			torque = (int)(((long)torque*2670177L) >> 16);
			
			int approxR = (fpCollExtents[2] > fpCollExtents[3]) ? fpCollExtents[2] : fpCollExtents[3];
			approxR >>= 1;
			
			torque = (int)(((long)torque << 16)/(approxR << 2));
			
			fpTotalPenaltyTorque += torque;
		}	
	}

	/**
	 * Impulses are added straight to velocity in updateMovement without a dt factor. Torque is
	 * computed as in applyPenaltyForce.
	 */
	public void applyImpulseForce(int[] fpForce, int[] fpForcePos)
	{
		fpTotalImpulseForce[0] += fpForce[0];
		fpTotalImpulseForce[1] += fpForce[1];
		
		tempPos[0] = fpForcePos[0] - fpPos[0];
		tempPos[1] = fpForcePos[1] - fpPos[1];
	
		if (canRotate == true)
		{
			// norm the radius
			VecMath.norm2d(tempPos,tempPos); 
		
			int torque = (int)(((long)(tempPos[0]) * fpForce[1]) >> 16) -
						 (int)(((long)(tempPos[1]) * fpForce[0]) >> 16);

			// scale by a fixed factor, then divide by the approximate radius
			torque = (int)(((long)torque*2670177L) >> 16);
			
			int approxR = (fpCollExtents[2] > fpCollExtents[3]) ? fpCollExtents[2] : fpCollExtents[3];
			approxR >>= 1;
			
			torque = (int)(((long)torque << 16)/(approxR << 2));
			
			fpTotalImpulseTorque += torque;
		}	
		
		if (atRest == true)
		{
			// wake up if the largest impulse component is big enough
			int fpMaxComp = (fpForce[0] < 0) ? -fpForce[0] : fpForce[0];
			
			int y = (fpForce[1] < 0) ? -fpForce[1] : fpForce[1];
			
			if (y > fpMaxComp)
			{
				fpMaxComp = y;
			}
			
			if (fpMaxComp > (4 << 16))
			{
				wakeFromRest();
			}
		}
	}	
	
	public void wakeFromRest()
	{
		atRest = false;
		atRestFrames = 0;
	}
	
	public void resetForce()
	{
		fpTotalForce[1] = fpTotalForce[0] = 0;
		fpTotalTorque = 0;
	}
	
	public void resetPenaltyForce()
	{
		fpTotalPenaltyForce[1] = fpTotalPenaltyForce[0] = 0;
		fpTotalPenaltyTorque = 0;
	}
	
	public void resetImpulseForce()
	{
		fpTotalImpulseForce[1] = fpTotalImpulseForce[0] = 0;
		fpTotalImpulseTorque = 0;
	}
	
	public void resetAllForce()
	{
		resetForce();
		
		resetPenaltyForce();
		
		resetImpulseForce();
	}
	
	/**
	 * Adds tangential velocity from spin to fpVel. The unit radius is rotated 90 degrees and
	 * scaled by rotation speed times a fixed factor times the radius.
	 */
	public void getPointVelocity(int[] out, int[] point)
	{
		// transform the point velocity by the object's rotational speed
		tempPos[0] = point[0] - fpPos[0];
		tempPos[1] = point[1] - fpPos[1];

		int r = VecMath.norm2d(tempPos,tempPos);
		
		int localSpeed = (int)(((long)fpRotSpeed*1608L) >> 16);	
		localSpeed = (int)((long)localSpeed*r >> 16);	
		
		// rotate by 90 degrees
		out[0] = -tempPos[1];
		out[1] = tempPos[0];

		out[0] = (int)(((long)out[0]*localSpeed) >> 16);
		out[1] = (int)(((long)out[1]*localSpeed) >> 16);
		
		// add object's regular velocity
		out[0] += fpVel[0];
		out[1] += fpVel[1];
	}
	
	/**
	 * The damage animation's frame count becomes the number of damage states. A missing or empty
	 * animation disables damage states with an ID of -1 and a count of 0. Either way the current
	 * state goes back to undamaged (-1).
	 */
	public void initDamageStates(int _animID)
	{
		damageAnimID = _animID;
		boolean valid = false;
		
		if (_animID >= 0)
		{
			int index = AnimData.findAnim(animSet,_animID);
		
			if (index != -1)
			{
				ImageSequence gfx = AnimData.animSets[animSet][index];
				
				if (gfx != null)
				{
					numDamageStates = gfx.numFrames;
				
					if (numDamageStates > 0)
					{
						valid = true;
					}
				}
			}
		}

		if (valid == false)
		{
			damageAnimID = -1;
			numDamageStates = 0;
		}
		
		currentDamageState = -1;
		fpDamageSwitchTimer = 0;
	}
	
	// overridden by subclasses that react to damage
	public void triggerNextDamageState(boolean straightToLastState, boolean onlyFX, 
									   boolean bulletHit, boolean explosionHit, 
									   int[] fpDamagePos)
	{
	}
	
	protected void triggerNextDamageStateInternal(int fpDelay)
	{
		currentDamageState++;
		
		// When the idle animation doubles as the damage animation, state 0 is skipped and the
		// first hit shows frame 1.
		if (damageAnimID == AnimData.eAnimIdle)
		{
			if (currentDamageState == 0)
			{
				currentDamageState = 1;
			}
		}
		
		// A delay of 0 applies the frame now; otherwise updateDamageStates applies it when the
		// timer runs out.
		if (fpDelay == 0)
		{
			nextDamageState();
		}
		else
		{
			fpDamageSwitchTimer = fpDelay;
		}
	}

	protected void triggerLastDamageStateInternal(int fpDelay)
	{
		// Jumps past the end. Example: with 3 states this sets 2, the next step makes it 3, and
		// nextDamageState clamps it to 2 and reports finished.
		currentDamageState = numDamageStates-1;
		triggerNextDamageStateInternal(fpDelay);
	}

	protected void updateDamageStates()
	{
		if (fpDamageSwitchTimer > 0)
		{
			fpDamageSwitchTimer -= GameApp.fp_deltatime;
			
			if (fpDamageSwitchTimer <= 0)
			{
				fpDamageSwitchTimer = 0;
			
				nextDamageState();				
			}
		}
	}	
	
	/**
	 * A state at or past the count holds the last frame and reports completion. Otherwise the
	 * damage animation is played, paused, and set to the frame matching the state.
	 */
	private void nextDamageState()
	{
		if (currentDamageState >= numDamageStates)
		{
			currentDamageState = numDamageStates-1; // stay on last frame
			onDamageStateChanged(true);
		}
		else
		{
			// show the damage state as a paused frame of the damage anim
			playAnim(damageAnimID,false,false,false);
			animSprite.pause(true);
			animSprite.setFrame(currentDamageState); 
			
			onDamageStateChanged(false);
		}
	}
	
	/**
	 * Sets the hit count directly and, when it reaches the threshold, advances exactly one damage
	 * state immediately.
	 */
	public void preDamage(int numDamageHits)
	{
		this.numDamageHits = numDamageHits;
		
		if (this.numDamageHits >= numHitsToChangeState)
		{
			triggerNextDamageStateInternal(0);
		}
	}	
	
	/**
	 * Maps the damage state to a collision data index. Undamaged (-1) always gives 0. A non-idle
	 * damage animation uses state + 1. When the idle animation is the damage animation, the state
	 * is used as is, since its states start at 1.
	 */
	public CollPrimitive[] getCollData()
	{
		int damageStateIndex = currentDamageState;
		
		if ((damageAnimID != AnimData.eAnimIdle) || (damageStateIndex < 0))
		{
			damageStateIndex++;
		}
		
		return CollData.get(animSet,damageStateIndex);
	}

	public CollPrimitive[] getCollData(int customDamageState)
	{
		return CollData.get(animSet,customDamageState);
	}
	
	// apply accumulated collision damage, then clear it
	public void processCollDamage()
	{
		// Held objects are spared while the player's chain is expanding, unless the hit is an
		// instant destruction. Invincible objects are always spared. The accumulator and the
		// instant flag are cleared in every case.
		boolean isProtected = ((game.player.grabbedObj == this) && (game.player.chainState == ObjPlayer.eChainStateExpanding)
		    					&& (instantDestructionHit == false));
		
		isProtected |= isInvincible();
		
		if (isProtected == false)
		{
			inflictCollDamage(fpTotalCollDamage);
		}
		
		fpTotalCollDamage = 0;
		instantDestructionHit = false;
	}

	/**
	 * Hits at or below 20.0 are ignored unless flagged as instant destruction. Below 40.0 adds 1
	 * hit, 40.0..128.0 adds 2, and above 128.0 adds damage/32. Example: 256.0 adds 8 hits.
	 */
	public void inflictCollDamage(int fpImpactDamage)
	{		
		if ((fpImpactDamage > (1 << 16) * 20) || 
			(instantDestructionHit == true && fpImpactDamage > 0))
		{
			// bigger impacts count as more hits
			if (fpImpactDamage < 40*(1<<16))
			{
				numDamageHits += 1;
			}
		 	else if (fpImpactDamage > 128*(1<<16))
			{
				numDamageHits += (fpImpactDamage >> 16) >> 5;
			}
			else
			{
				numDamageHits += 2;
			}
			
			// The hit stays breakable while hits are below the state-change threshold, or once a
			// damage state is already showing and destruction has not been reached. Example: with
			// thresholds 2 and 4 and the state at -1, a second hit gives breakable false and
			// fullDestroy false.
			boolean fullDestroy = (numDamageHits >= numHitsToDestroy);						
			boolean breakable = (numDamageHits < numHitsToChangeState);
			if (fullDestroy == false && currentDamageState != -1) breakable = true;
			
			if (instantDestructionHit == true)
			{
				fullDestroy = true;
				breakable = false;
				
				// Raising the count to the destroy threshold keeps it consistent with the forced
				// full destroy.
				numDamageHits = numHitsToDestroy; // ensure we have enough hits for destruction
				
				if (fpDamageSwitchTimer == 0)
				{
					game.vibrateAtPos(fpPos,100);
				}
			}
			
			triggerNextDamageState(fullDestroy,breakable,false,false,fpDamagePos);
		}
	}

	public void inflictPointDamage(int damage, boolean bulletHit, boolean heliBladeHit, boolean explosionHit,
								   int[] fpHitPos)
	{
		if (damage > 0)
		{
			// convert damage to fixed-point hits, carrying the fraction over
			int fpHits = damage >> 6;
			int fpHitFrac = fpHits & 0xFFFF;
			int hits = fpHits >> 16;
			
			fpDamageFraction += fpHitFrac;
			
			if (fpDamageFraction >= (1 << 16))
			{
				fpDamageFraction -= (1 << 16);
				hits++;
			}
			
			numDamageHits += hits;
			
			boolean fullDestroy = (numDamageHits >= numHitsToDestroy);
			boolean breakable = (numDamageHits < numHitsToChangeState);
			if (fullDestroy == false && currentDamageState != -1) breakable = true;
			
			triggerNextDamageState(fullDestroy,breakable,bulletHit || heliBladeHit,explosionHit,fpHitPos);
		}
	}
	
	public void checkImpactSparks(GameObj hitObj, int[] fpHitPos, int[] fpScrapeVel) 
	{
		// Sparks need a metal object scraping tarmac floor (hitObj null) or another metal object.
		// The scrape speed must also be outside the 20.0 range.
		if ((material == eMaterialMetal))
		{
			boolean doSparks = false;
		
			if (hitObj == null)
			{
				int floorMat = TiledLevel.getMaterial(fpHitPos);
				doSparks = (floorMat == eMaterialTarmac);
			}
			else
			{
				doSparks = (hitObj.material == eMaterialMetal);
			}
			
			if (doSparks == true)
			{
				// only for fast enough scrapes
				if (isVectorLengthInRange(fpScrapeVel,20*65536) == false)
				{
					if (GameLogic.randRange(0,3) == 0)
					{
						int id = (GameLogic.randRange(0,3) == 0) ? Effects.ePresetNeonSpark : Effects.ePresetFireySpark;
						
						GameScreen.effects.create(id,1,fpHitPos,(1 << 16)*3/4);
					}
					
					// Scrape sound is only requested for the player or the object the player is
					// holding.
					if (objClass == GameObj.eObjPlayer || game.player.grabbedObj == this)	
					{
						game.player.requestScrapeSound();
					}
				}
			}
		}
	}
	
	public void storeLastCollidedObjDetails(GameObj obj)
	{
		lastCollidedObjType = obj.objType;
		lastCollidedObjClass = obj.objClass;
		lastCollidedObjSubType = obj.subType;
	}

	/**
	 * Low maxTypes bits set. Example: 11 gives 0x7FF, matching cTypeFlagAll; maxTypes must stay
	 * below 64.
	 */
	public static long getFlagAllTypes(int maxTypes)
	{
		return (1L << maxTypes) - 1L;
	}

	/**
	 * Complement of bitFlags within the low maxTypes bits; higher bits of bitFlags are ignored.
	 */
	public static long getFlagAllTypesExcept(int maxTypes,long bitFlags)
	{
		long flag = 0L;
		
		for (int i=0; i<maxTypes; i++)
		{
			if ((bitFlags & (1L << i)) == 0L)
			{
				flag |= (1L << i);
			}
		}
		
		return flag;
	}
	
	/**
	 * One bit per class index in humanObjClasses, so a class is tested with (flags >> objClass) &
	 * 1.
	 */
	public static final long getHumanFlags()
	{
		long flags = 0L;
		
		for (int i=0; i<humanObjClasses.length; i++)
		{
			flags |= (1L << humanObjClasses[i]);
		}
		
		return flags;
	}
	
	public static final long getAnimalFlags()
	{
		long flags = 0L;
		
		for (int i=0; i<animalObjClasses.length; i++)
		{
			flags |= (1L << animalObjClasses[i]);
		}
		
		return flags;
	}
	
	public boolean canBeGrabbed() { return false; }
	public boolean isHuman() { return false; }
	public boolean isAnimal() { return false; }

	protected void onDamageStateChanged(boolean finished) { };
	
	public boolean shouldSaveDamage() { return false; };
	
	public void updateDebugStuff() {};
	
	public void printDebugText(boolean toConsole) {};

	public void notifyCollision(GameObj obj, CollContactPair pair)
	{
	}

	/**
	 * Only dynamic bodies react. Example: normal (5.0, 0) plus scrape (0, 4.0) gives length about
	 * 6.4, within the 8.0 range, so a resting object stays asleep.
	 */
	public void notifyCollisionImpactSpeed(GameObj obj, int[] fpHitPos, int[] fpNormalVel, int[] fpScrapeVel)
	{
		if (collideType == eCollideTypeDynamic)
		{
			checkImpactSparks(obj,fpHitPos,fpScrapeVel);
			
			checkCameraShake(obj,fpNormalVel);
			
			if (atRest == true)
			{
				tempPos[0] = fpNormalVel[0] + fpScrapeVel[0];
				tempPos[1] = fpNormalVel[1] + fpScrapeVel[1];
				
				// if large enough, wake from rest
				if (isVectorLengthInRange(tempPos,8 << 16) == false)
				{
					wakeFromRest();
				}
			}
		}
	}

	protected void checkCameraShake(GameObj obj, int[] fpNormalVel)
	{
	}

	protected void notifyMovedWhileGrabbed()
	{		
	}

	public void notifyAbductKill()
	{
		requestDelete();
	}

	protected void notifyPullAnchoredObj()
	{
	}

	
	public String getAbductString()
	{
		return "";
	}

	// override these in subclasses
	public boolean canSave() { return true; };	
	
	public boolean isInvincible() { return false; }

	///////////////////////////////////////////////////////////////////////////	
	
	public void saveState(DataOutputStream outputStream) throws IOException 
	{
		outputStream.writeInt(uid);
		outputStream.writeInt(objType);
		outputStream.writeInt(subType);
		outputStream.writeInt(hidden ? 1 : 0);
		outputStream.writeInt(drawLayer);
		outputStream.writeInt(onScreen ? 1 : 0);
		outputStream.writeInt(framesSinceSpawned);
		
		outputStream.writeInt(animSet);
		
		if(animSet >= 0)
		{
			animSprite.saveState(outputStream);
		}
		
		outputStream.writeInt(animState);
		outputStream.writeInt(fpAnimStateTime);
		outputStream.writeInt(fpAnimScaleRate);
		
		outputStream.writeInt(aiState);
		outputStream.writeInt(fpAIStateTime);
		
		GameApp.outputStreamWriteIntArray(outputStream,fpPos);
		GameApp.outputStreamWriteIntArray(outputStream,fpVel);
		GameApp.outputStreamWriteIntArray(outputStream,fpLocalPos);
		GameApp.outputStreamWriteIntArray(outputStream,fpFloorNormal);
		
		outputStream.writeInt(fpScale);
		
		outputStream.writeInt(fpRot);
		outputStream.writeInt(fpRotSpeed);
		outputStream.writeInt(fpLocalRot);
		outputStream.writeInt(canRotate ? 1 : 0);
		
		outputStream.writeInt(fpMass);
		outputStream.writeInt(fpDrag);
		outputStream.writeInt(fpRotDrag);
		outputStream.writeInt(material);
		
		GameApp.outputStreamWriteIntArray(outputStream,fpSpriteExtents);
		GameApp.outputStreamWriteIntArray(outputStream,fpCollExtents);
		GameApp.outputStreamWriteIntArray(outputStream,fpCollExtentsOffset);
		
		outputStream.writeInt(facingRight ? 1 : 0);
		outputStream.writeInt(grabbed ? 1 : 0);
		outputStream.writeInt(grabPriority);
		
		outputStream.writeInt(collideType);
		outputStream.writeInt(collideTypeFlags);
		outputStream.writeInt(collCellMin >= 0 ? 1 : 0);
		outputStream.writeInt(ignoreTunnelCollision ? 1 : 0);

		GameApp.outputStreamWriteIntArray(outputStream,fpLastPos);
		outputStream.writeInt(fpLastRot);
		outputStream.writeInt(canRest ? 1 : 0);
		outputStream.writeInt(atRest ? 1 : 0);
		
		outputStream.writeInt(fpTotalCollDamage);
		
		outputStream.writeInt(fpDamageInflictScaleModifier);
		
		outputStream.writeInt(tintColor);
		outputStream.writeInt(fpFadeAlpha);

		outputStream.writeInt(Spawner.manager.getSpawnerIndex(spawner));
		outputStream.writeInt(Spawner.manager.getSpawnerIndex(parentSpawner));

		outputStream.writeInt(numDamageStates);
		outputStream.writeInt(currentDamageState);
		outputStream.writeInt(damageAnimID);
		outputStream.writeInt(fpDamageSwitchTimer);
		outputStream.writeInt(numDamageHits);
		outputStream.writeInt(numHitsToChangeState);
		outputStream.writeInt(numHitsToDestroy);
		outputStream.writeInt(fpDamageFraction);

		outputStream.writeInt(isAbductionTarget  ? 1 : 0);
		outputStream.writeInt(isTempAbductionTarget ? 1 : 0);
		outputStream.writeInt(abductType);
		outputStream.writeInt(fpAbductionGlowFactor);
		outputStream.writeInt(fpAbductionGlowPhase);
		outputStream.writeInt(abductionGlowColor);

		outputStream.writeInt(fpNoCullTimer);
	}

	public void loadState(DataInputStream inputStream) throws IOException 
	{
		uid = inputStream.readInt();
		objType = inputStream.readInt();
		subType = inputStream.readInt();
		hidden = inputStream.readInt() != 0;
		drawLayer = inputStream.readInt();

		onScreen = inputStream.readInt() != 0;
		framesSinceSpawned = inputStream.readInt();
		
		animSet = inputStream.readInt();
		
		// Mirrors the conditional write. Without an anim set the sprite is reset instead of read.
		if (animSet >= 0)
		{	
			animSprite.loadState(inputStream,AnimData.animSets[animSet]);
		}
		else
		{
			animSprite.reset();
		}
		
		animState = inputStream.readInt();
		fpAnimStateTime = inputStream.readInt();
		fpAnimScaleRate = inputStream.readInt();
		
		aiState = inputStream.readInt();		
		fpAIStateTime = inputStream.readInt();
		
		GameApp.inputStreamReadIntArray(inputStream,fpPos);
		GameApp.inputStreamReadIntArray(inputStream,fpVel);
		GameApp.inputStreamReadIntArray(inputStream,fpLocalPos);
		GameApp.inputStreamReadIntArray(inputStream,fpFloorNormal);
		
		fpScale = inputStream.readInt();
		
		fpRot = inputStream.readInt();
		fpRotSpeed = inputStream.readInt();
		fpLocalRot = inputStream.readInt();
		canRotate = inputStream.readInt() != 0;
		
		fpMass = inputStream.readInt();
		fpDrag = inputStream.readInt();
		fpRotDrag = inputStream.readInt();
		material = inputStream.readInt();
		
		GameApp.inputStreamReadIntArray(inputStream,fpSpriteExtents);
		GameApp.inputStreamReadIntArray(inputStream,fpCollExtents);
		GameApp.inputStreamReadIntArray(inputStream,fpCollExtentsOffset);
		
		facingRight = inputStream.readInt() != 0;
		grabbed = inputStream.readInt() != 0;
		grabPriority = inputStream.readInt();
		
		collideType = inputStream.readInt();
		collideTypeFlags = inputStream.readInt();
		// The saved in-world flag goes into a static World flag, and the cells are cleared so this
		// object counts as not inserted until re-insertion.
		World.insertLoadedObjToCollWorld = (inputStream.readInt() != 0);
		collCellMax = -1;
		collCellMin = -1; // re-inserted into the collision world later
		
		ignoreTunnelCollision = inputStream.readInt() != 0;
		
		GameApp.inputStreamReadIntArray(inputStream,fpLastPos);
		fpLastRot = inputStream.readInt();
		canRest = inputStream.readInt() != 0;
		atRest = inputStream.readInt() != 0;
		
		fpTotalCollDamage = inputStream.readInt();
		
		fpDamageInflictScaleModifier = inputStream.readInt();
		
		tintColor = inputStream.readInt();
		fpFadeAlpha = inputStream.readInt();

		// Spawner indices are turned back into references through the same manager used when
		// saving.
		spawner = Spawner.manager.getSpawnerByIndex(inputStream.readInt());
		parentSpawner = Spawner.manager.getSpawnerByIndex(inputStream.readInt());

		numDamageStates = inputStream.readInt();
		currentDamageState = inputStream.readInt();

		damageAnimID = inputStream.readInt();
		fpDamageSwitchTimer = inputStream.readInt();

		numDamageHits = inputStream.readInt();
		numHitsToChangeState = inputStream.readInt();
		numHitsToDestroy = inputStream.readInt();
		fpDamageFraction = inputStream.readInt();

		isAbductionTarget = inputStream.readInt() != 0;
		isTempAbductionTarget = inputStream.readInt() != 0;
		abductType = inputStream.readInt();
		fpAbductionGlowFactor = inputStream.readInt();
		fpAbductionGlowPhase = inputStream.readInt();
		abductionGlowColor = inputStream.readInt();

		fpNoCullTimer = inputStream.readInt();		
	}

	public String getClassString()
	{
		return debugClassNames[objClass];
	}

	public String getAnimSetString()
	{
		return AnimData.debugAnimSetNames[animSet];
	}

	public String getAnimStateString()
	{
		return debugAnimStateNames[animState];
	}

	public String getAnimString()
	{
		// Uses the sprite's gfxSaveIndex to look up the current animation's name in this set.
		return AnimData.animNames[animSet][animSprite.gfxSaveIndex];
	}

	public String getAIStateString()
	{
		return debugAIStateNames[aiState];
	}

	public String getMaterialString()
	{
		return debugMaterialNames[material];
	}

	public static String getFullAbductString(String objString)
	{
		return "ABDUCTED " + objString + "!";
	}

}

/*
 * Drives the player's saucer: tilt steering, a ten-link chain with a claw that grabs, drags and
 * abducts objects, health that drains over time, and damage that leads to a smoking crash, an
 * explosion and a respawn. process runs sound, crash, glow, dust and health updates before the
 * base class. updateMovement moves the craft, runs the chain link passes, pulls claw and craft
 * onto the chain ends and carries any grabbed object. updateClawControl turns fire input into a
 * claw state machine and a chain state machine. Values are 16.16 fixed point (65536 is 1.0) and
 * angles wrap at 0x1000000.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ObjPlayer extends GameObj {
	/**
	 * Chain states run Up, Expanding, Down, Collapsing and back to Up in updateClawControl;
	 * Collapsing can return to Expanding while fire is held.
	 */
	public static final int eChainStateUp = 0,	eChainStateExpanding = 1, eChainStateDown = 2, eChainStateCollapsing = 3;
	/**
	 * Claw states run Open, Closing, Closed, Opening; setSuperClaw settles Closing into Closed and
	 * Opening into Open.
	 */
	public static final int eClawStateOpen = 0, eClawStateClosing = 1, eClawStateClosed = 2, eClawStateOpening = 3;
	/**
	 * startCrashing moves None to Smoking, updateCrashing moves Smoking to Exploded, and
	 * comeBackToLife returns to None.
	 */
	public static final int eCrashNone = 0, eCrashSmoking = 1, eCrashExploded = 2;
	/**
	 * Bit flags for forcedTurnDirFlags; checkWorldLimits sets one on entry and clears each as the
	 * craft gets back inside that edge's exit margin.
	 */
	public static final int cForcedTurnLeftEdge = 0x01, cForcedTurnRightEdge = 0x02, cForcedTurnTopEdge = 0x04;
	
	/**
	 * 4.0 units across, so the radius below is 131072, i.e. 2.0.
	 */
	public static final int cfpClawDiameter = 262144;
	public static final int cfpClawRadius = cfpClawDiameter >> 1;
	/**
	 * Local Y of the chain's top end on the craft: -3.0 when docked, 2.0 when fully lowered;
	 * updateClawControl blends between them as links expand or collapse.
	 */
	public static final int cfpChainAttachOffsetUp = -196608;
	public static final int cfpChainAttachOffsetDown = 131072;
	public static final int cfpDefaultClawScale = 65536;
	/**
	 * Smart bomb timer reload of 1.0 s.
	 */
	public static final int cfpSmartBombTime = 65536;
	
	/**
	 * With under 2.0 s of power-up left the effect flashes; comeBackToLife grants exactly this
	 * amount.
	 */
	public static final int cfpPowerUpFlashTime = 131072;
	/**
	 * 30.0 health carried by the bonus ball spawned on a score streak when the award itself gave
	 * no energy.
	 */
	public static final int cfpRandomHealthAmount = 1966080;
	
	/**
	 * Below 50.0 health the low-energy smoke, sparks and tilt wibble run, scaled by how far under
	 * this the health is.
	 */
	public static final int cfpLowEnergyAlertThreshold = 3276800;
	
	/**
	 * Extra explosion bursts after the blow-up spawn only while the exploded time is under this
	 * 0.5 s.
	 */
	public static final int cfpCrashExplodingTime = 32768;
	public static final int cfpCrashPostExplosionTime = 196608;

	/**
	 * Link count; chain length, attach blending and the abduction ring interval all derive from
	 * it.
	 */
	public static final int cNumLinks = 10;
	public static final int cNumLinksCollapsed = 2;
	
	public static final int cfpAbductPauseTime = 65536;	
	public static final int cfpAbductParticleRate = 655360;	
	/**
	 * 65536 / 10 = 6553, about 0.1 s between abduction rings; rings spawn only in the first half
	 * of the 1.0 s pause, so about five appear.
	 */
	public static final int cfpAbductParticleTime = cfpAbductPauseTime / cNumLinks;
	
	public static final int cfpDustParticleRate = 1048576;
	/**
	 * 1048576 / 256 = 4096, one sixteenth of a second between ground dust puffs.
	 */
	public static final int cfpDustParticleTime = cfpDustParticleRate / 256;

	
	/**
	 * Turn-around zone: 64.0 in from the left and right world edges and 20.0 from the top; the
	 * exit margins (40.0 across, 20.0 down) make the forced turn end only once the craft is well
	 * back inside.
	 */
	public static final int cfpTurnAroundTriggerWidth = 4194304;
	public static final int cfpTurnAroundTriggerPointY = 1310720;
	public static final int cfpTurnAroundExitMarginX = 2621440;
	public static final int cfpTurnAroundExitMarginY = 1310720;
	
	public static final String strTurnBack = "WARNING! TURN BACK!";
	public static final String strTurnAround = "TURN AROUND!";
	
	/**
	 * One extra life per 500000 points crossed, tripled to 1500000 with cheat 1; see
	 * checkAwardExtraLife.
	 */
	public static final int cExtraLifePoints = 500000;
	public static final int cUltraHardPoints = 1000000;
	
	public static final int cClawSoundVolume = 80;
	
	/**
	 * Masses in 16.16; the saucer's becomes fpMass in initNewObj.
	 */
	public static final int cfpSaucerMass = FixedPoint.stringToFP("1");
	public static final int cfpClawMass = FixedPoint.stringToFP("0.2");
	public static final int cfpLinkMass = FixedPoint.stringToFP("0.05");
	
	// movement speed scale used while the chain is out
	public static final int cfpSlowMovementScale = FixedPoint.stringToFP("0.8"); 
	
	/**
	 * Largest saucer tilt, 1/32 of a full turn, reached only when the desired speed is at least
	 * the slow movement speed.
	 */
	public static final int cfpMaxSaucerRot = 524288;
	
	/**
	 * While smoking, a smoke puff is due every 0x1000 (1/16 s).
	 */
	public static final int cfpCrashSmokeSpawnTime = 0x1000;
	public static final int cfpCrashSmokeSpawnRate = 1048576;
	
	/**
	 * After the explosion, bursts come every 0x2000 (1/8 s) within 12.0 of the craft on each axis.
	 */
	public static final int cfpCrashExplosionSpawnTime = 0x2000;
	public static final int cfpCrashExplosionSpawnRate = 524288; 
	public static final int cfpCrashExplosionSpawnRadius = 786432;
	
	/**
	 * Smoking lasts up to 3.0 s before the explosion; after 1.0 s any further hit cuts it short.
	 */
	public static final int cfpCrashSmokingTimeMin = 65536;
	public static final int cfpCrashSmokingTimeMax = 196608;
	
	
	public static final int cfpAirDrag = FixedPoint.stringToFP("0.05");
	public static final int cfpTiltAccelleration = FixedPoint.stringToFP("1.8");
	/**
	 * Multiplies the desired speed to give acceleration; the lower 6.0 applies while something is
	 * grabbed, so the loaded craft picks up speed more slowly.
	 */
	public static final int cfpInertiaBlend = FixedPoint.stringToFP("8.0");
	public static final int cfpInertiaBlendHeavy = FixedPoint.stringToFP("6.0");
	/**
	 * Link length 1.25, so the full chain is 12.5 units (819200).
	 */
	public static final int cfpLinkLength = FixedPoint.stringToFP("1.25");
	public static final int cfpChainLength = cfpLinkLength * cNumLinks;
	/**
	 * The grab point sits 1.2 along the claw's rotated down axis from its centre; objects within
	 * half the 4.0 grab size (2.0) of it can be caught.
	 */
	public static final int cfpClawGrabOffsetY = FixedPoint.stringToFP("1.2");
	public static final int cfpClawGrabSize = FixedPoint.stringToFP("4.0");

	
	/**
	 * Claw tilt limit: 32.0 is 2097152 in angle units, one eighth of a turn either way.
	 */
	public static final int cfpMaxClawRot = FixedPoint.stringToFP("32");
	/**
	 * Rates at which a loose grabbed object (16.0/s) or the claw on an anchored one (32.0/s) is
	 * eased into the locked position.
	 */
	public static final int cfpCorrectGrabbedObjSpeed = FixedPoint.stringToFP("16.0"); 
	public static final int cfpCorrectGrabbedAnchoredObjSpeed = FixedPoint.stringToFP("32.0"); 	
	/**
	 * Local Y from claw centre to where the last link joins, scaled by fpScaleClaw; negative puts
	 * it above the claw when unrotated.
	 */
	public static final int cfpClawAttachOffset = FixedPoint.stringToFP("-2.25");
	
	/**
	 * Strain thresholds: a per-frame push above Min adds to a running total, passing Break forces
	 * a drop (object) or a retract (claw), and otherwise the total falls by ReduceRate per frame,
	 * not scaled by frame time.
	 */
	public static final int cfpStuckObjAmountMin = FixedPoint.stringToFP("0.1");
	public static final int cfpStuckObjAmountBreak = FixedPoint.stringToFP("3.0");
	public static final int cfpStuckObjAmountReduceRate = FixedPoint.stringToFP("0.1");
	
	public static final int cfpStuckClawAmountMin = FixedPoint.stringToFP("0.2");
	public static final int cfpStuckClawAmountBreak = FixedPoint.stringToFP("6.0");
	public static final int cfpStuckClawAmountReduceRate = FixedPoint.stringToFP("0.2");
	
	/**
	 * A craft displacement above 0.5 from the chain pull while holding an anchored object tells
	 * the object it is being pulled.
	 */
	public static final int cfpAnchoredClawAmountMin = FixedPoint.stringToFP("0.5");   
	
	/**
	 * For 0.75 s after a forced drop or retract, checkClawGrab catches nothing.
	 */
	public static final int cfpGrabLockTime = FixedPoint.stringToFP("0.75");
	
	/**
	 * Impact strength times 0.09 gives the health lost, e.g. an impact of 40.0 costs 3.6 health.
	 */
	public static final int cfpImpactDamageScale = FixedPoint.stringToFP("0.09");
	
	public static final int cfpDebugFastHealthDrainRate = FixedPoint.stringToFP("64"); // make it easy to die
	
	// health drain rate by score threshold
	public static final int[][] cHealthDrainTable = { 
		{ 0,     FixedPoint.stringToFP("2.5")},
		{ 100000,FixedPoint.stringToFP("3")},
		{ 200000,FixedPoint.stringToFP("3.5")},
		{ 400000,FixedPoint.stringToFP("4")},
		{ 800000,FixedPoint.stringToFP("5")},
	};
	
	/**
	 * Starting and capped health in whole units, shifted into 16.16 when used; the bar shows
	 * health / 3, so 150 fills it to 50 and 300 to 100. Not final, so other code may change them.
	 */
	public static int cHealthDefault = 150;
	public static int cMaxHealth = 300;
	
	/**
	 * Fast speed 56.0, or 70.0 with cheat 0; the slow speed used while the chain is out is 0.8 of
	 * it.
	 */
	public static final int cfpMaxSpeed = FixedPoint.stringToFP("56");
		
	public static final int cfpMaxSpeedUpgraded = FixedPoint.stringToFP("70");

	
	// claw position before the chain update, used for tunnelling checks
	private static int[] tempPosClaw = new int[2];

	// claw stuff
	public int clawState;
	/**
	 * Collision shape for the claw alone, separate from the craft's collBody; refreshed from
	 * fpPosClaw and fpRotClaw after each chain update.
	 */
	public CollBody collBodyClaw;
	public int animSetClaw;
	/**
	 * fpPosClaw is the claw centre; fpPosClawGrab is the point 1.2 along the claw's axis where
	 * grabbed objects are held.
	 */
	public int[] fpPosClaw = new int[2], fpPosClawGrab = new int[2];
	public int fpRotClaw;
	public int fpScaleClaw;
	public int[] fpVelClaw = new int[2];
	public AnimSprite animSpriteClaw = new AnimSprite();
	/**
	 * Claw scale when the chain is fully down; the docked scale is this or 1.0, whichever is
	 * smaller.
	 */
	public int fpCurrentClawScale;
	public int[] fpLastGoodPos = new int[2];
	public int fpClawStuckAmount;
	/**
	 * forceDrop makes a closed claw let go; forceRetract collapses the chain and blocks relaunch
	 * until the chain is back Up.
	 */
	public boolean forceDrop;
	public boolean forceRetract;
	public boolean chainSlowExpand;
	/**
	 * Counts down by frame time; checkClawGrab does nothing while it is above zero.
	 */
	public int fpGrabLockTimer;
	public boolean hasSuperClaw;
	
	// wibbling/idle stuff
	public int fpBlendedIdleFrame;
	/**
	 * The phase advances half a turn per second, so the idle wibble repeats every 2.0 s; it feeds
	 * the blended lean that picks facing and frame.
	 */
	public int fpIdleWibblePhase;
	/**
	 * Set to 1.0 by an explosion hit and reduced by frame time, shaking the lean for up to a
	 * second.
	 */
	public int fpHitReactWibbleFactor;	

	// chain stuff
	public int chainState;
	public int animSetLink;
	/**
	 * Current local Y of the chain's top end, between cfpChainAttachOffsetUp and
	 * cfpChainAttachOffsetDown.
	 */
	public int fpChainAttachOffset;
	public ChainLink[] links = new ChainLink[cNumLinks];
	public AnimSprite[] animSpriteLinks = new AnimSprite[cNumLinks];
	/**
	 * Set to half a second (32768 in 16.16 units) once the chain is fully down; an empty chain
	 * retracts when this goes negative and fire is not held.
	 */
	float fpAutoRetractTimer = 0.0f;
	/**
	 * Cleared at the start of each chain update and set to true when the after-collision pass
	 * finds the grabbed object was moved.
	 */
	public boolean chainAffectedByCollision;
		
	// stuff relating to what we have grabbed
	public GameObj grabbedObj;
	/**
	 * Previous after-collision position of the grabbed object, used to rederive its velocity while
	 * the chain is down.
	 */
	private int[] fpOldGrabbedObjPos = new int[2];
	/**
	 * Position and angle the grabbed object was left at by updateGrabbedObjMovement; any
	 * difference later means collision moved it.
	 */
	private int[] tempGrabbedObjPos = new int[2];
	private int tempGrabbedObjRot;
	/**
	 * Set once the object's offset from the grab point is under 16 raw units on both axes; after
	 * that a loose object is pinned to the grab point.
	 */
	public boolean grabbedObjLocked;
	/**
	 * Running strain total while a loose grabbed object is pushed back by collision.
	 */
	public int fpGrabbedObjStuckAmount;
	/**
	 * Added unmultiplied on top of the next award, then cleared.
	 */
	public int queuedPoints;
	/**
	 * The most recently released object; cleared when a new grab happens.
	 */
	public GameObj lastGrabbedObj;
	/**
	 * Static, so shared by every instance; set on each docked frame and used to drop the first
	 * fire release after a launch.
	 */
	static boolean firstRelease = true;
			
	// health stuff	
	public int fpHealth;
	/**
	 * Drain per second in 16.16, applied only while no power-up is active.
	 */
	public int fpHealthDrainRate;
	public int fpMaxHealth;
	
	// power limits
	public int fpMovementSpeedFast;
	/**
	 * Desired speed with the chain out; the fast one applies while it is Up.
	 */
	public int fpMovementSpeedSlow;
	
	// death related stuff
	public int crashState;
	/**
	 * Time spent in the current crash state.
	 */
	public int fpCrashStateTime;
	public int fpCrashParticleSpawnTimer;
	public AnimSprite sprDeathSpark;
	/**
	 * Spark strength from 0 to 1.0; multiplied by the per-frame random brightness (0x80 to 0xff)
	 * below to tint the sparks.
	 */
	public int fpDamageSparkFactor;
	public int fpDamageSparkFlicker;
	/**
	 * Random tilt added to the saucer target while health is low and not crashing.
	 */
	public int fpDyingAngleWibble;
	/**
	 * Additive glow strength set to 1.0 by health or armour pickups and fading over one second.
	 */
	public int fpGlowFactor;
	public int fpDustParticleSpawnTimer;
	/**
	 * The scrape loop plays while this is above zero; requestScrapeSound refills it to 0.25 s.
	 */
	public int fpScrapeSoundTimer = 0;
	
	/**
	 * While set, player tilt is ignored and the craft is steered away from the edges flagged in
	 * forcedTurnDirFlags.
	 */
	public boolean inForcedTurn;
	public int forcedTurnDirFlags;
	public int fpTurnAroundTriggerPointMinX;
	public int fpTurnAroundTriggerPointMaxX;
	public int fpTurnAroundTriggerPointMinY;
	
	public int samWarningTimer;
	public boolean gotDeathZoneWarning; // set when warned about a nearby death zone
	
	/**
	 * Counts down to zero by frame time; fireSmartBomb reloads it.
	 */
	public int smartBombTimer;
	
	/**
	 * Switches the power-up rings to four red ones; cleared when fpPowerUpTime runs out.
	 */
	public boolean ultimatePower;
	/**
	 * Power-up time left; while above zero inflictDamage and health drain do nothing.
	 */
	public int fpPowerUpTime;
	// abduction automated fx
	public int fpAbductPauseTimer;
	/**
	 * Interval timer for abduction rings; the two fields after it hold the object's collide type
	 * and collision-world membership from before the abduction pause, so abductAbort can restore
	 * them.
	 */
	public int fpAbductParticleTimer;
	public int abductedObjCollideType;
	public boolean abductedObjInCollWorld;
	
	/**
	 * Allocates the per-link sprites and chain links once; reset and initNewObj reuse them.
	 */
	public ObjPlayer() {
		for (int i = 0; i < cNumLinks; i++) {
			animSpriteLinks[i] = new AnimSprite();
			links[i] = new ChainLink();
		}
		
		sprDeathSpark = new AnimSprite();
	}

	/**
	 * Returns fields to defaults; chainState is set to Down here, but initNewObj's call to
	 * initChain collapses the chain to Up.
	 */
	public void reset() {
		super.reset();
		
		animSetClaw = 0;
		fpPosClaw[0] = fpPosClaw[1] = 0; 
		fpPosClawGrab[0] = fpPosClawGrab[1] = 0;
		fpRotClaw = 0;
		fpScaleClaw = cfpDefaultClawScale;
		fpVelClaw[0] = fpVelClaw[1] = 0;
		
		animSetLink = 0;
		for (int i = 0; i < cNumLinks; i++) {
			links[i].reset();
		}
		
		clawState = eClawStateOpen;
		chainState = eChainStateDown;
		lastGrabbedObj = null;
		grabbedObj = null;
		fpChainAttachOffset = cfpChainAttachOffsetUp; 
		fpCurrentClawScale = cfpDefaultClawScale;
		grabbedObjLocked = false;
		fpGrabbedObjStuckAmount = 0;
		fpClawStuckAmount = 0;
		forceDrop = false;
		forceRetract = false;
		chainSlowExpand = false;
		fpGrabLockTimer = 0;
		chainAffectedByCollision = false;
		hasSuperClaw = false;
		
		fpLastGoodPos[0] = fpLastGoodPos[1] = 0;
				
		collBodyClaw = null; 
		
		fpBlendedIdleFrame = 0;
		fpIdleWibblePhase = 0;
		fpHitReactWibbleFactor = 0;	
		
		fpHealth = 100 << 16;
		fpHealthDrainRate = 0;
		fpMaxHealth = 100 << 16;
		
		fpMovementSpeedFast = 50 << 16;
		fpMovementSpeedSlow = 25 << 16;
		
		crashState = eCrashNone;
		fpCrashStateTime = 0;
		fpCrashParticleSpawnTimer = 0;
		fpDamageSparkFactor = 0;
		fpDamageSparkFlicker = 0;
		fpDyingAngleWibble = 0;
		fpAbductPauseTimer = 0;
		fpAbductParticleTimer = 0;
		fpGlowFactor = 0;
		fpDustParticleSpawnTimer = 0;
		fpScrapeSoundTimer = 0;
		
		inForcedTurn = false;
		forcedTurnDirFlags = 0;
		
		fpPowerUpTime = 0;
		ultimatePower = false;
		queuedPoints = 0;
		
		smartBombTimer = 0;
		
		samWarningTimer = 0;
		gotDeathZoneWarning = false;
	}
	
	// shutdown
	public void removeRefs(boolean framePostLoad) {
		super.removeRefs(framePostLoad);
		
		// framePostLoad false also drops the sprites, so painting would fail afterwards; object
		// and collision references are dropped either way.
		if (!framePostLoad) {
			animSpriteClaw = null;

			for (int i = 0; i < cNumLinks; i++) {
				animSpriteLinks[i] = null;
			}

			sprDeathSpark = null;
		}

		lastGrabbedObj = null;
		grabbedObj = null;
		
		collBodyClaw = null;
	}
	
	/**
	 * Sets up a fresh player. Cheat 0 switches to the power saucer graphics, super claw, 300
	 * health cap, half drain rate and 70.0 top speed. The chain is built before the claw collision
	 * body is made from fpPosClaw.
	 */
	public void initNewObj() {
		objType = eTypePlayer;
		drawLayer = eDrawLayerFront;
				
		// cheat swaps in alternative ship graphics
		if (FrontEnd.instance.isCheatEnabled(0)) {
			animSet = AnimData.eAnimSetPowerSaucer;
		}
		else {
			animSet = AnimData.eAnimSetSaucer;
		}

		animState = eAnimStateNone;
		
		collideType = eCollideTypeDynamic;
		fpMass = cfpSaucerMass;
		
		material = eMaterialMetal;

		// set initial anim state
		setAnimState(eAnimStateIdle);
		animSprite.pause(true);
		
		// init extents and aabb etc...
		initExtents(false);
		
		// init claw stuff
		animSetClaw = AnimData.eAnimSetClaw;
		// The claw starts a full chain length (12.5) straight below the craft.
		fpPosClaw[0] = fpPos[0];
		fpPosClaw[1] = fpPos[1] + cfpChainLength;
		
		int idx = AnimData.findAnim(animSetClaw, AnimData.eAnimIdle);
		if (idx != -1) {
			// The claw animation is left paused; updateClawControl and setSuperClaw pick its
			// frames.
			animSpriteClaw.startAnim(AnimData.animSets[animSetClaw][idx], idx, true, true, false, 65536);
			animSpriteClaw.pause(true);
		}
		
		// init chain link stuff
		animSetLink = AnimData.eAnimSetLink;
		idx = AnimData.findAnim(animSetLink, AnimData.eAnimIdle);
		for (int i = 0; i < cNumLinks; i++) {
			// Link sprites all play the link set's idle animation until setSuperClaw swaps them.
			animSpriteLinks[i].startAnim(AnimData.animSets[animSetLink][idx], idx, false, false, false, 65536);
		}
				
		// The links need their sprites before initChain wires them to each other and collapses
		// them into the craft.
		initChain();
	
		if (FrontEnd.instance.isCheatEnabled(0)) {
			setSuperClaw(true);
		}
		
		// Row 0 drains 2.5 per second, so a full 150 lasts 60 s with no pickups.
		fpHealthDrainRate = cHealthDrainTable[0][1]; // start at the lowest drain rate
		if (FrontEnd.instance.isCheatEnabled(0)) {
			fpMaxHealth = cMaxHealth << 16;
			fpHealthDrainRate = fpHealthDrainRate / 2;	
		} else {
			fpMaxHealth = cHealthDefault << 16;
		}
		
		fpMovementSpeedFast = FrontEnd.instance.isCheatEnabled(0) ? cfpMaxSpeedUpgraded : cfpMaxSpeed;
		// Slow speed = fast * 0.8, e.g. 56.0 gives 44.8.
		fpMovementSpeedSlow = (int)(((long)fpMovementSpeedFast * cfpSlowMovementScale) >> 16);
		
		// Health is filled only after the cap is chosen.
		fpHealth = fpMaxHealth;
		
		// control mode ai state
		setAIState(eAIStatePlayerControl);	
		
		collBody = new CollBody();
		collBody.initInstance(CollData.get(animSet, 0), this);
		
		world.insertObjToCollWorld(this);

		collBodyClaw = new CollBody();
		// The claw's collision body uses the craft's fpScale, not fpScaleClaw.
		collBodyClaw.initInstance(CollData.get(animSetClaw, 0), fpPosClaw, fpRotClaw, fpScale, false);
		
		// set up turn around trigger points 
		fpTurnAroundTriggerPointMinX = cfpTurnAroundTriggerWidth; 
		// The right trigger is measured from the level's maximum X.
		fpTurnAroundTriggerPointMaxX = TiledLevel.fpWorldMaxX - cfpTurnAroundTriggerWidth; 
		fpTurnAroundTriggerPointMinY = cfpTurnAroundTriggerPointY;
		
		// damage spark sprite
		ImageSequence gfxSpark = GameScreen.effects.getImageSequence(Effects.eEffectShipSpark);
		// The spark sprite is set up once here and drawn only while fpDamageSparkFactor is above
		// zero.
		sprDeathSpark.startAnim(gfxSpark, Effects.eEffectShipSpark, true, false, false, 65536);
	}

	public int getDrawLayer() {
		return drawLayer;
	}
	
	/**
	 * Draws nothing once exploded. Order is links, claw, craft, then additive glow, power-up rings
	 * and damage sparks, so the effects sit over both craft and claw.
	 */
	public void paint(Graphics g) {
		if (crashState != eCrashExploded) {
			// Craft scale times camera zoom, reused for links and effect passes.
			int baseScale = (int)(((long)fpScale * TiledLevel.fpCameraZoomScale) >> 16);
			
			// draw chain first!
			if (chainState != eChainStateUp) {
				// Links go first so the claw and craft cover them.
				for (int i = 0; i < cNumLinks; i++) {
					// Fully collapsed links (scale 0) are not drawn.
					if (links[i].fpCollapseScale != 0){
						AnimSprite spr = animSpriteLinks[i];

						spr.flipped = false;
						// Link angles are masked into the 24-bit angle range before drawing.
						spr.fpRot = links[i].fpRot & 0xffffff;
						spr.fpScale = baseScale;
						spr.tintColor = 0xffffffff;
						spr.blendMode = Effects.eBlendNormal;

						TiledLevel.worldToScreenPos(tempPos, links[i].fpPosCentre);
						spr.paint(g, tempPos[0], tempPos[1]);
					}
				}
			}
						
			// Screen positions of the craft and claw; the glow, ring and spark passes all reuse
			// the craft's.
			TiledLevel.worldToScreenPos(tempPos, fpPos);
			TiledLevel.worldToScreenPos(tempPos2, fpPosClaw);
			
			// draw claw 
			animSpriteClaw.flipped = false;
			animSpriteClaw.fpRot = fpRotClaw;
			animSpriteClaw.fpScale = (int)(((long)fpScaleClaw * TiledLevel.fpCameraZoomScale) >> 16);
			animSpriteClaw.tintColor = 0xffffffff;
			animSpriteClaw.blendMode = Effects.eBlendNormal;

			animSpriteClaw.paint(g, tempPos2[0], tempPos2[1]);

			// draw player
			animSprite.flipped = !facingRight;
			animSprite.fpRot = fpRot;
			animSprite.fpScale = baseScale;
			
			// Alpha byte is 0xff when fade is 1.0 or more, else fade * 255, e.g. 0.5 gives 0x7f.
			animSprite.tintColor = tintColor | ((fpFadeAlpha >= 65536) ? 0xff000000 : (fpFadeAlpha * 0xff) >> 16 << 24);
			animSprite.blendMode = Effects.eBlendNormal;
			
			animSprite.paint(g, tempPos[0], tempPos[1]);
			
			// draw glowing effect
			if (fpGlowFactor > 0) {
				// Grey level 0 to 255 from the glow factor, drawn additively twice at growing
				// scales.
				int c = (fpGlowFactor * 0xff) >> 16;
				animSprite.tintColor = 0xff000000 | (c << 16) | (c << 8) | c;
				animSprite.blendMode = Effects.eBlendAdd;
				
				// first pass slightly enlarged by glow factor, second pass a further 1.125x larger
				animSprite.fpScale = (int)(((long)animSprite.fpScale * (65536 + (fpGlowFactor >> 3))) >> 16);
				animSprite.paint(g, tempPos[0], tempPos[1]);
				
				animSprite.fpScale = (int)((animSprite.fpScale * 73728L) >> 16);
				animSprite.paint(g, tempPos[0], tempPos[1]);
			}
			
			// draw power up effect
			if (fpPowerUpTime > 0) {
				// solid while plenty of time remains, flashing during the final stretch
				boolean doFX = true;
				
				// Only in the last 2.0 s does the effect flash.
				if (fpPowerUpTime < cfpPowerUpFlashTime) {
					// (time & 0x1000) is either 0 or 0x1000, so the effect hides whenever that bit
					// is clear, toggling every 4096 units (1/16 s).
					if ((fpPowerUpTime & 0x1000) < 0x800) {
						doFX = false;
					}
				}
				
				if (doFX) {
					animSprite.blendMode = Effects.eBlendAdd;
					
					// t runs 0 to 0xffff from the negated remaining time, so it rises as the
					// power-up counts down.
					int t = (-fpPowerUpTime >> 0) & 0x0ffff;
					
                    // Two green rings normally, four red with ultimate power.
                    int cNumber = 2;
                    if (ultimatePower) {
                       cNumber = 4;
                    } 
                    for (int i = 0; i < cNumber; i++) {	
						// init incrementing scale and rotation vals on a time basis
						t = (65536/cNumber) * i + t;
						t = t & 0xffff;
						
						// get sine val scaled to 0..1
						int c = FixedPoint.sinLut(t << 7);
						
						// t << 7 spans 0 to 0x7fff80, half the angle range, so the sine is not
						// negative; the clamp only trims its ends.
						if (c < 0) {
							c = 0;
						} else if (c > 65536) { 
							c = 65536;
						}
						
						// Brightness 0 to 255 for the red or green channel.
						c = (c * 0xff) >> 16;
					
						animSprite.tintColor = 0xff000000 | (ultimatePower ? c << 16 : c << 8);
						// Ring scale grows from 1.0 to just under 2.0 times baseScale as t rises.
						animSprite.fpScale = (int)(((long)baseScale * (65536 + t)) >> 16);
						animSprite.paint(g, tempPos[0], tempPos[1]);

					}
				}
			}
			
			// draw little sparks painted after everything else (claw + player) so always appear over the top
			if (fpDamageSparkFactor > 0) {
				// Sparks copy the craft's flip, angle and scale as last set by the passes above.
				sprDeathSpark.flipped = animSprite.flipped;
				sprDeathSpark.fpRot = animSprite.fpRot;
				sprDeathSpark.fpScale = animSprite.fpScale;

				// c is the flicker times the spark factor, at most 0xff; blue gets c, green c / 2,
				// red c / 4.
				int c = (fpDamageSparkFlicker * fpDamageSparkFactor) >> 16;
				
				int cr = c >> 2;
				int cg = c >> 1;
				int cb = c;
				
				sprDeathSpark.tintColor = 0xff000000 | cb | (cg << 8) | (cr << 16);
				sprDeathSpark.blendMode = Effects.eBlendAdd;

				sprDeathSpark.paint(g, tempPos[0], tempPos[1]);

				// The second pass is 1/16 larger.
				sprDeathSpark.fpScale = sprDeathSpark.fpScale + (sprDeathSpark.fpScale >> 4);
				sprDeathSpark.paint(g, tempPos[0], tempPos[1]);
			}
		}
	}
	
	/**
	 * Sound, crash effects, glow fade, ground dust and health bookkeeping run before the base
	 * class processing.
	 */
	public void process() {
		updateSound();
		
		updateCrashing();
		
		updateGlowing();
		
		updateGroundParticleSpawning();
		
		updateMiscPlayerStuff();
		
		super.process();
	}
	
	/**
	 * The idle frame is picked by hand before the base animation step; claw and spark sprites
	 * advance by the same time-scaled dt, the spark twice as fast, and neither advances while
	 * hidden.
	 */
	protected void updateAnimation() {
		if (animState == eAnimStateIdle) {
			updateIdleAnim();
		}
	
		super.updateAnimation();
		
		if (hidden == false) {
			// update claw anim
			int dt = GameApp.fp_deltatime;

			if (fpAnimScaleRate != 65536) {
				dt = (int)(((long)dt * fpAnimScaleRate) >> 16);
			}

			animSpriteClaw.animate(dt);

			// update death spark at double speed
			if (fpDamageSparkFactor > 0) {
				sprDeathSpark.animate(dt << 1);
			}
		}
	}

	/**
	 * The lean target is horizontal velocity over fast speed, clamped to ±1, times 0.875, plus a
	 * sine wibble of up to ±0.125; e.g. half fast speed gives 0.4375 plus wibble. The blended
	 * lean's sign sets facing and its size times (frames − 1) picks the frame, so 0.5 with 9
	 * frames shows frame 4.
	 */
	public void updateIdleAnim() {
		int speedx = fpVel[0];
	
		// just deal in X axis movement here
		int frame = (int)(((long)speedx << 16) / fpMovementSpeedFast);
		
		// clamp to +- 1
		if (frame < -65536) frame = -65536;
		else if (frame > 65536) frame = 65536;
		
		// apply some gentle wibbling when idle
		fpIdleWibblePhase += (int)((8388608L * GameApp.fp_deltatime) >> 16);
		// Keeps the phase inside the 24-bit angle range.
		fpIdleWibblePhase &= 0xffffff;
		
		int fpWibble = FixedPoint.sinLut(fpIdleWibblePhase) >> 3;

		// start with 7/8 of speed lean effect 
		frame = (int)(((long)frame * 0x0e000) >> 16) + fpWibble;
		
		// clamp again
		if (frame < -65536) frame = -65536;
		else if (frame > 65536) frame = 65536;
		
		// blend towards target frame
		int fullTime = 0x8000;
		int step = (GameApp.fp_deltatime << 1);
		// Eased toward the target at up to twice frame time, rather than jumping.
		fpBlendedIdleFrame = GameLogic.moveValueWithDamping(fpBlendedIdleFrame, frame, step, 0x4000, fullTime); 
		
		// add some wibble if we got hit react wibble factor
		if (fpHitReactWibbleFactor > 0) {
			// scale down the desired lean and add random wibble based on wibble factor
			fpBlendedIdleFrame = (int)(((long)fpBlendedIdleFrame * (65536 - fpHitReactWibbleFactor)) >> 16);
			// The wanted lean is scaled down by the shake factor, and a random offset of up to
			// that factor is added.
			fpBlendedIdleFrame += GameLogic.randRange(-fpHitReactWibbleFactor, fpHitReactWibbleFactor);
			
			// damp down wibble 
			fpHitReactWibbleFactor -= GameApp.fp_deltatime;
			fpHitReactWibbleFactor = (fpHitReactWibbleFactor > 0) ? fpHitReactWibbleFactor : 0;
		}
		
		// A lean of zero or less faces right; paint flips the sprite when facing left.
		facingRight = fpBlendedIdleFrame <= 0; 
			
		frame = (((fpBlendedIdleFrame < 0) ? -fpBlendedIdleFrame : fpBlendedIdleFrame) * (animSprite.gfx.numFrames - 1));
		animSprite.frame = (frame >> 16);
	}
	
	/**
	 * Base movement first, so the chain reacts to the craft's new place; the grabbed object is
	 * carried last, so it follows the claw's final position.
	 */
	protected void updateMovement() {
		
		super.updateMovement();		
		
		updateChainAndClawMovement();
		
		// if we have an object hooked, update its movement
		if (grabbedObj != null) {
			updateGrabbedObjMovement();
		}
	}

	/**
	 * Places the current attach offset along the craft's local Y axis in world space.
	 */
	public void getChainAttachPoint(int[] out) {
		transformPointY(out, fpChainAttachOffset);
	}
	
	/**
	 * Rotates (0, -2.25 * claw scale) by the claw angle: x = -y·sin, y = y·cos. At angle 0 and
	 * scale 1.0 the point is 2.25 above the claw centre.
	 */
	public void getClawAttachPoint(int[] out) {
		int y = (int)(((long)cfpClawAttachOffset * fpScaleClaw) >> 16);
		
		int fpSin = FixedPoint.sinLut(fpRotClaw);
		int fpCos = FixedPoint.sinLut(fpRotClaw + 4194304);
	
		int rx = -(int)(((long)y * fpSin) >> 16);
		int ry = (int)(((long)y * fpCos) >> 16);
	
		out[0] = fpPosClaw[0] + rx;
		out[1] = fpPosClaw[1] + ry;
	}
	
	/**
	 * Points ChainLink.root at this craft and links each link to its neighbours with a fraction i
	 * / 9 along the chain (link 0 gets 0, link 9 gets 1.0); the claw's velocity is zeroed and
	 * every link is left collapsed with the chain Up.
	 */
	public void initChain() {
		ChainLink.root = this;
		ChainLink prev = null;
		for (int i = 0; i < cNumLinks; i++) {
			ChainLink link = (i == cNumLinks - 1) ? null : links[i+1];
			
			int frac = (i << 16) / (cNumLinks - 1);
			links[i].init(prev, link, frac);			
			prev = links[i];
		}
		fpVelClaw[0] = fpVelClaw[1] = 0; 
		collapseChain();
	}

	/**
	 * Docks the chain at once, with no sound or gradual blend, unlike the Collapsing state.
	 */
	public void collapseChain() {
		fpChainAttachOffset = cfpChainAttachOffsetUp; 
		chainState = eChainStateUp;
		
		for (int i = 0; i < cNumLinks; i++) {
			ChainLink link = links[i];
			link.collapse = true;
			link.fpCollapseScale = 0;
		}	
	}
	
	/**
	 * Moves the claw by fpPull (1.0 is all the way) of the gap between the last link's end and the
	 * claw's attach point. Skipped while holding a static object, where pullClawToGrabbedObj
	 * places the claw instead.
	 */
	private void pullClawToLastLink(int fpPull) {
		if ((grabbedObj == null) || (grabbedObj.collideType != eCollideTypeStatic)) {
			ChainLink lastLink = links[cNumLinks - 1];

			getClawAttachPoint(tempPos);

			tempPos[0] = lastLink.fpPosEnd[0] - tempPos[0];
			tempPos[1] = lastLink.fpPosEnd[1] - tempPos[1]; 

			tempPos[0] = (int)(((long)tempPos[0] * fpPull) >> 16);
			tempPos[1] = (int)(((long)tempPos[1] * fpPull) >> 16);

			fpPosClaw[0] += tempPos[0];
			fpPosClaw[1] += tempPos[1];
		}
	}

	/**
	 * Moves the craft by fpPull of the gap between link 0's start and the chain attach point; the
	 * chain update uses 1.0, the after-collision pass 0.5.
	 */
	private void pullCraftToFirstLink(int fpPull) {
		ChainLink firstLink = links[0];

		getChainAttachPoint(tempPos);
		tempPos[0] = firstLink.fpPosStart[0] - tempPos[0];
		tempPos[1] = firstLink.fpPosStart[1] - tempPos[1]; 
		
		tempPos[0] = (int)(((long)tempPos[0] * fpPull) >> 16);
		tempPos[1] = (int)(((long)tempPos[1] * fpPull) >> 16);

		fpPos[0] += tempPos[0];
		fpPos[1] += tempPos[1];
	}
	
	/**
	 * Eases the grab point toward an anchored object at up to 32.0 per second and locks once the
	 * step is under 16 raw units on both axes. The claw is then put 1.2 back along its axis from
	 * the grab point, the inverse of refreshClawGrabPos.
	 */
	private void pullClawToGrabbedObj() {
		// lock movement once we have grabbed a thing
		if (grabbedObjLocked) {
			tempPos[0] = tempPos[1] = 0;

		} else {
			int fpStep = (int)(((long)cfpCorrectGrabbedAnchoredObjSpeed * GameApp.fp_deltatime) >> 16);
			tempPos[0] = grabbedObj.fpPos[0] - fpPosClawGrab[0];
			tempPos[1] = grabbedObj.fpPos[1] - fpPosClawGrab[1];
			
			tempPos[0] = GameLogic.moveValueWithDamping(0, tempPos[0], fpStep, 65536, 8192);
			tempPos[1] = GameLogic.moveValueWithDamping(0, tempPos[1], fpStep, 65536, 8192);
			
			if (tempPos[0] > -16 && tempPos[0] < 16 &&
				tempPos[1] > -16 && tempPos[1] < 16) {
				grabbedObjLocked = true;
			}

		}

		fpPosClawGrab[0] += tempPos[0];
		fpPosClawGrab[1] += tempPos[1]; 
		
		tempPos2[0] = fpPosClaw[0];
		tempPos2[1] = fpPosClaw[1];

		// move claw to keep same offset from grab point behind
		fpPosClaw[0] = fpPosClawGrab[0] - (int)(((long)cfpClawGrabOffsetY * -FixedPoint.sinLut(fpRotClaw)) >> 16);
		fpPosClaw[1] = fpPosClawGrab[1] - (int)(((long)cfpClawGrabOffsetY * FixedPoint.sinLut(fpRotClaw + 4194304)) >> 16);
	}
	
	/**
	 * Like pullClawToGrabbedObj but closes the whole gap in one call; the lock is set on a later
	 * call, once the remaining gap is under 16 raw units on both axes.
	 */
	public void snapClawToGrabbedObj() {
		// lock movement once we have grabbed a thing
		if (grabbedObjLocked) {
			tempPos[0] = tempPos[1] = 0;

		} else {
			tempPos[0] = grabbedObj.fpPos[0] - fpPosClawGrab[0];
			tempPos[1] = grabbedObj.fpPos[1] - fpPosClawGrab[1];
			
			if (tempPos[0] > -16 && tempPos[0] < 16 &&
					tempPos[1] > -16 && tempPos[1] < 16) {
					grabbedObjLocked = true;
				}
		}

		fpPosClawGrab[0] += tempPos[0];
		fpPosClawGrab[1] += tempPos[1]; 
		
		tempPos2[0] = fpPosClaw[0];
		tempPos2[1] = fpPosClaw[1];

		fpPosClaw[0] = fpPosClawGrab[0] - (int)(((long)cfpClawGrabOffsetY * -FixedPoint.sinLut(fpRotClaw)) >> 16);
		fpPosClaw[1] = fpPosClawGrab[1] - (int)(((long)cfpClawGrabOffsetY * FixedPoint.sinLut(fpRotClaw + 4194304)) >> 16);
	}
	
	/**
	 * The link passes move the chain, the claw is pulled onto its end and checked against
	 * tunnelling and ground, an anchored grab places it, the reverse third pass runs back toward
	 * the craft, and the craft is pulled onto link 0 with that pull measured as strain. The claw
	 * angle then follows the last link.
	 */
	private void updateChainAndClawMovement() {
		// ----- part 1 of claw update - update line to move claw towards target pos, push back on our movement and 
		//       determine a rotation for the claw.
		
		// remember our old position before applying line forces
		tempPosClaw[0] = fpPosClaw[0];
		// Claw position before the link passes, for the tunnelling check.
		tempPosClaw[1] = fpPosClaw[1];
 
		// update 
		int i;
		// Every link finishes pass one before any starts pass two.
		for (i = 0; i < cNumLinks; i++) links[i].updateMovementFirstPass();
		for (i = 0; i < cNumLinks; i++) links[i].updateMovementSecondPass();

		chainAffectedByCollision = false;
		
		// A full pull keeps the claw on the chain end.
		pullClawToLastLink(65536);
		
		// check for tunneling, single sided ground collision
		if (chainState != eChainStateUp) {
			// No tunnelling fix while collapsing; the ground check still runs.
			if (chainState != eChainStateCollapsing) {
				world.checkFixClawTunneling(tempPosClaw);
			}
			
			checkClawGroundCollision();
		}
		
		// grab on the anchored object so pull offset towards that
		if ((grabbedObj != null) && (grabbedObj.collideType == eCollideTypeStatic)) {
			pullClawToGrabbedObj();
		}

		// The third pass runs from the claw end back toward the craft.
		for (i = cNumLinks - 1; i >= 0; i--) links[i].updateMovementThirdPass();
		
		// Craft position before the pull, compared afterwards by checkStuckClaw.
		tempPos2[0] = fpPos[0];
		tempPos2[1] = fpPos[1];
		
		pullCraftToFirstLink(65536);
		
		checkStuckClaw(tempPos2);
		
		ChainLink lastLink = links[cNumLinks - 1];
 
		// ----- part 2 of claw update - determine claw rotation

		int rot = lastLink.fpRot;
		// Re-centres the angle to the signed range -0x800000 to 0x7fffff, so the clamp works on
		// both sides of zero.
		rot = ((rot + 8388608) & 0xffffff) - 8388608;

		if (rot < -cfpMaxClawRot) {
			rot = -cfpMaxClawRot;
		} else if (rot > cfpMaxClawRot) {
			rot = cfpMaxClawRot;
		}

		// Back into the unsigned 24-bit range for the damped turn.
		rot &= 0xffffff;

		int fpTarget = rot;

		// turn towards the clamped link rotation
		fpRotClaw = GameLogic.moveAngleWithDamping(fpRotClaw, fpTarget, (int)((16777216L * GameApp.fp_deltatime) >> 16), 524288, 8192);
		
		// The claw turns at most a full turn per second; while docked it copies the craft angle
		// instead.
		if (chainState == eChainStateUp) {
			fpRotClaw = fpRot;
		}

		// update grab position
		refreshClawGrabPos();
		
		// The claw takes the last link's start velocity.
		fpVelClaw[0] = lastLink.fpVelStart[0];
		fpVelClaw[1] = lastLink.fpVelStart[1];

		// update the claw collision position
		refreshClawCollision();
	}

	/**
	 * Uses the craft's fpScale, not fpScaleClaw.
	 */
	public void refreshClawCollision() {
		collBodyClaw.refresh(fpPosClaw, fpRotClaw, fpScale, false);
	}
	
	/**
	 * Grab point = claw centre + (−1.2·sin, 1.2·cos) of the claw angle, i.e. 1.2 below the centre
	 * when unrotated.
	 */
	public void refreshClawGrabPos() {
		fpPosClawGrab[0] = fpPosClaw[0] + (int)(((long)cfpClawGrabOffsetY * -FixedPoint.sinLut(fpRotClaw)) >> 16);
		fpPosClawGrab[1] = fpPosClaw[1] + (int)(((long)cfpClawGrabOffsetY * FixedPoint.sinLut(fpRotClaw + 4194304)) >> 16);
	}
	
	/**
	 * Follows only loose grabbed objects. If the object's position or angle differs from what
	 * updateGrabbedObjMovement left, the claw moves with it, the third link pass reruns, and the
	 * craft is pulled halfway toward link 0; the craft's resulting shift is the strain added to
	 * fpGrabbedObjStuckAmount.
	 */
	public void updateChainAndClawMovementAfterCollision() {
		// ----- part 3 of claw and chain update, follow the grabbed object if collision moved it
		if (grabbedObj != null) {
			// if we grabbed an anchored object, ignore movement
			if (grabbedObj.collideType != eCollideTypeStatic) {
				tempPos[0] = grabbedObj.fpPos[0] - tempGrabbedObjPos[0];
				tempPos[1] = grabbedObj.fpPos[1] - tempGrabbedObjPos[1];
				
				if (tempPos[0] != 0 || tempPos[1] != 0 || tempGrabbedObjRot != grabbedObj.fpRot) {
					chainAffectedByCollision = true;
					
					tempPos[0] = fpPosClaw[0] - fpPosClawGrab[0];
					tempPos[1] = fpPosClaw[1] - fpPosClawGrab[1];	

					// The claw keeps its offset from the grab point, measured from the object
					// centre less its local offset.
					fpPosClaw[0] = grabbedObj.fpPos[0] + tempPos[0];
					fpPosClaw[1] = grabbedObj.fpPos[1] + tempPos[1];	
					
					fpPosClaw[0] -= grabbedObj.fpLocalPos[0];
					fpPosClaw[1] -= grabbedObj.fpLocalPos[1];
					
					refreshClawGrabPos();
					
					// do third pass of link movement again to compute offset forces
					for (int i = cNumLinks - 1; i >= 0; i--) links[i].updateMovementThirdPass();
					
					// we may need to break the object off if we stressed too much
					tempPos2[0] = fpPos[0];
					tempPos2[1] = fpPos[1];
					
					pullCraftToFirstLink(32768);
					
					// calc difference from actual movement due to push
					tempPos2[0] -= fpPos[0];
					tempPos2[1] -= fpPos[1];

					// largest axis of the push
					int d = (tempPos2[0] < 0) ? -tempPos2[0] : tempPos2[0];
					int d2 = (tempPos2[1] < 0) ? -tempPos2[1] : tempPos2[1];
					
					// d becomes the larger absolute axis of the push.
					d = (d > d2) ? ((tempPos2[0] < 0) ? -tempPos2[0] : tempPos2[0])
								 : ((tempPos2[1] < 0) ? -tempPos2[1] : tempPos2[1]);
					
					// E.g. a push of 0.5 for seven frames reaches 3.5, over 3.0, and forces a
					// drop; pushes of 0.1 or less shrink the total by 0.1 per frame.
					if (d > cfpStuckObjAmountMin) {
						fpGrabbedObjStuckAmount += d;
						if (fpGrabbedObjStuckAmount > cfpStuckObjAmountBreak) {
							fpGrabbedObjStuckAmount = 0;
							
							forceDrop = true;
						}
					} else {
						fpGrabbedObjStuckAmount -= cfpStuckObjAmountReduceRate;
						fpGrabbedObjStuckAmount = (fpGrabbedObjStuckAmount > 0) ? fpGrabbedObjStuckAmount : 0;
					}
					
					// While fully down, velocity is rederived from the object's move since the
					// last after-collision pass, scaled by GameLogic.fpInvDeltaTime.
					if (chainState == eChainStateDown) {
						tempPos[0] = grabbedObj.fpPos[0] - fpOldGrabbedObjPos[0];
						tempPos[1] = grabbedObj.fpPos[1] - fpOldGrabbedObjPos[1];

						grabbedObj.fpVel[0] = (int)(((long)tempPos[0] * GameLogic.fpInvDeltaTime) >> 16);
						grabbedObj.fpVel[1] = (int)(((long)tempPos[1] * GameLogic.fpInvDeltaTime) >> 16);
					}
					
					fpOldGrabbedObjPos[0] = grabbedObj.fpPos[0];
					fpOldGrabbedObjPos[1] = grabbedObj.fpPos[1];
				}
			}
		}
		
	}
	
	private void checkClawGroundCollision() {
		// Skipped while forceRetract is set.
		if (forceRetract == false) {
			tempPos[0] = fpPos[0];
			tempPos[1] = fpPos[1];			

			world.checkClawCollision();
			
			refreshClawCollision();
			
			// A hit while expanding sets chainSlowExpand.
			if (chainAffectedByCollision) {
				if (chainState == eChainStateExpanding) {
					// if we hit a wall or something, stop expanding chain!
					chainSlowExpand = true;
				}
			}
		}
	}
	
	/**
	 * With nothing held, the craft's shift from the chain pull is the claw strain: more than 0.2
	 * on the larger axis adds to the total, and past 6.0 the chain is forced to retract and grabs
	 * are blocked for 0.75 s. E.g. 24 frames at 0.25 reach exactly 6.0 and the 25th trips it.
	 */
	private void checkStuckClaw(int[] oldPos) {
		if (grabbedObj != null) {
			if (grabbedObj.collideType == eCollideTypeStatic) {
				checkPullingAnchoredObject(oldPos);
			}
			
		} else {
			tempPos[0] = oldPos[0] - fpPos[0];
			tempPos[1] = oldPos[1] - fpPos[1];
			
	 		int d = (tempPos[0] < 0) ? -tempPos[0] : tempPos[0];
	 		int d2 = (tempPos[1] < 0) ? -tempPos[1] : tempPos[1];
	 		 			
	 		d = (d > d2) ? ((tempPos[0] < 0) ? -tempPos[0] : tempPos[0])
							 : ((tempPos[1] < 0) ? -tempPos[1] : tempPos[1]);			 				 		
			
			if (d > cfpStuckClawAmountMin) {
				fpClawStuckAmount += d;
				if (fpClawStuckAmount > cfpStuckClawAmountBreak) {
					fpClawStuckAmount = 0;
					forceRetract = true;
					fpGrabLockTimer = cfpGrabLockTime;
				}
			} else {
				fpClawStuckAmount -= cfpStuckClawAmountReduceRate;
				fpClawStuckAmount = (fpClawStuckAmount > 0) ? fpClawStuckAmount : 0;
			}
		}
	}

	private void checkPullingAnchoredObject(int[] oldPos) {
 		tempPos[0] = oldPos[0] - fpPos[0];
		tempPos[1] = oldPos[1] - fpPos[1];

		// Uses true vector length here, not the larger axis as the other strain checks do.
		int d = VecMath.len2d(tempPos);
		
		if (d > cfpAnchoredClawAmountMin) {
			grabbedObj.notifyPullAnchoredObj();
		}		
	}
		
	/**
	 * Anchored objects are held still with zero velocity. Loose ones go to the grab point plus a
	 * local offset that eases to zero at 16.0 per second (or is zero once locked), are checked for
	 * tunnelling, turn toward the claw angle plus the angle they had relative to it when caught,
	 * and get a velocity from their move while the chain is down.
	 */
	private void updateGrabbedObjMovement() {
		int dt = GameApp.fp_deltatime;
				
		// if grabbedObj is anchored, just lock its velocity immediately to zero
		if (grabbedObj.collideType == eCollideTypeStatic) {
			grabbedObj.fpVel[0] = grabbedObj.fpVel[1] = 0;
	
			// also set velocity of our claw to zero so there isnt unwanted interpolation
			fpVelClaw[0] = fpVelClaw[1] = 0;

		} else {
			
			if (grabbedObjLocked) {
				grabbedObj.fpPos[0] = fpPosClawGrab[0];
				grabbedObj.fpPos[1] = fpPosClawGrab[1];
				grabbedObj.fpLocalPos[0] = grabbedObj.fpLocalPos[1] = 0;
				
			} else {
				int fpStep = (int)(((long)cfpCorrectGrabbedObjSpeed * dt) >> 16);
				
				grabbedObj.fpLocalPos[0] = GameLogic.moveValueWithDamping(grabbedObj.fpLocalPos[0], 0, fpStep, 65536, 8192);
				grabbedObj.fpLocalPos[1] = GameLogic.moveValueWithDamping(grabbedObj.fpLocalPos[1], 0, fpStep, 65536, 8192);
				
				if (grabbedObj.fpLocalPos[0] > -16 && grabbedObj.fpLocalPos[0] < 16 &&
						grabbedObj.fpLocalPos[1] > -16 && grabbedObj.fpLocalPos[1] < 16) {
					grabbedObjLocked = true;
				}
			}

			// fpLastPos is set to the pre-move position so the tunnelling check sees this frame's
			// move, then restored for the velocity below.
			tempPos[0] = grabbedObj.fpLastPos[0];
			tempPos[1] = grabbedObj.fpLastPos[1]; 
			
			grabbedObj.fpLastPos[0] = grabbedObj.fpPos[0];
			grabbedObj.fpLastPos[1] = grabbedObj.fpPos[1]; 
			
			grabbedObj.fpPos[0] = grabbedObj.fpLocalPos[0] + fpPosClawGrab[0];
			grabbedObj.fpPos[1] = grabbedObj.fpLocalPos[1] + fpPosClawGrab[1];
			
			world.checkFixObjTunneling(grabbedObj);
			
			grabbedObj.fpLastPos[0] = tempPos[0];
			grabbedObj.fpLastPos[1] = tempPos[1]; 
			
			if (grabbedObj.canRotate) {
				int destRot = (grabbedObj.fpLocalRot + fpRotClaw) & 0xffffff;
				// Turns at most 1/16 turn per second.
				grabbedObj.fpRot = GameLogic.moveAngleWithDamping(grabbedObj.fpRot, destRot, (int)((1048576L * dt) >> 16), 1048576, 8192);
			}
			// update the collision for the object
			grabbedObj.notifyMovedWhileGrabbed();
			grabbedObj.refreshCollision();		
			
			// remember where grabbed obj was for checking collision check damage
			tempGrabbedObjPos[0] = grabbedObj.fpPos[0]; 
			// Snapshot compared by the after-collision pass to spot collision pushes.
			tempGrabbedObjPos[1] = grabbedObj.fpPos[1]; 
			tempGrabbedObjRot = grabbedObj.fpRot;

			// derive the object's velocity from its movement and give the claw the same velocity
			if (chainState == eChainStateDown) {
				// Velocity comes from the move since fpLastPos; the claw is given the same so the
				// two travel together.
				tempPos[0] = grabbedObj.fpPos[0] - grabbedObj.fpLastPos[0];
				tempPos[1] = grabbedObj.fpPos[1] - grabbedObj.fpLastPos[1];
				
				grabbedObj.fpVel[0] = (int)(((long)tempPos[0] * GameLogic.fpInvDeltaTime) >> 16);
				grabbedObj.fpVel[1] = (int)(((long)tempPos[1] * GameLogic.fpInvDeltaTime) >> 16);
				
				fpVelClaw[0] = grabbedObj.fpVel[0];
				fpVelClaw[1] = grabbedObj.fpVel[1];
			} else {
				grabbedObj.fpVel[0] = grabbedObj.fpVel[1] = 0;
				fpVelClaw[0] = fpVelClaw[1] = 0;
			}
		}
	}
	
	/**
	 * Moves the craft at once, places the claw two link lengths (2.5) below and rebuilds the chain
	 * collapsed.
	 */
	public void debugSnapToPos(int[] pos) {
		fpPos[0] = pos[0];
		fpPos[1] = pos[1];

		fpPosClaw[0] = fpPos[0];
		fpPosClaw[1] = fpPos[1] + cfpLinkLength * 2;
		fpVel[0] = fpVel[1] = 0;
		fpRotClaw = 0;
		
		initChain();
		
		updateExtents();
	}
	
	/**
	 * Turns tilt input into a target velocity (forced when turning away from an edge), eases
	 * velocity toward it, applies drag, and leans the saucer toward the desired direction within a
	 * limit that grows with desired speed.
	 */
	public void updateMovementControl() {
		// check for leaving the left, right or top limits of the world
		checkWorldLimits();

		int dt = GameApp.fp_deltatime;

		// clamp large deltatime jumps
		int maxClampedDT = 6553;
		// Frame time is capped at 6553 (about 0.1 s), so a long frame adds at most that much
		// acceleration.
		if (dt >= maxClampedDT) {
			dt = maxClampedDT;
		}

		int fpDesiredSpeed; // target speed is based on chain state
		if (chainState == eChainStateUp) {
			fpDesiredSpeed = fpMovementSpeedFast;
		} else {
			fpDesiredSpeed = fpMovementSpeedSlow;
		}

		int fpInertiaBlend = cfpInertiaBlend;
		if (grabbedObj != null) {
			fpInertiaBlend = cfpInertiaBlendHeavy;
		}

		/*
		 * determine new maximum vel & accelleration (target)
		 */

		// control tilt scaled by sensitivity and clamped
		int fpSensitivity = 65536 + game.fpControlSensitivity;
		
		// Tilt times (1 + sensitivity), clamped to ±0x2000 and shifted left 3, so a tilt of 0x2000
		// (0.125) already asks for the full desired speed.
		int fpTiltX = (((int)(((long)game.fpControlTiltX * fpSensitivity) >> 16)) < -0x2000 ? -0x2000 : ((int)(((long)game.fpControlTiltX * fpSensitivity) >> 16)) > 0x2000 ? 0x2000 : ((int)(((long)game.fpControlTiltX * fpSensitivity) >> 16))) << 3;
		int fpTiltY = (((int)(((long)game.fpControlTiltY * fpSensitivity) >> 16)) < -0x2000 ? -0x2000 : ((int)(((long)game.fpControlTiltY * fpSensitivity) >> 16)) > 0x2000 ? 0x2000 : ((int)(((long)game.fpControlTiltY * fpSensitivity) >> 16))) << 3;
		
		int fpDesiredVelX =  (int)(((long)fpTiltX * fpDesiredSpeed) >> 16);
		// Y is negated: positive tilt moves toward smaller Y.
		int fpDesiredVelY = (int)(((long)-fpTiltY * fpDesiredSpeed) >> 16);

		// restrict movement if we are in forced turn around
		if (inForcedTurn) {
			fpDesiredVelX =  0;
			fpDesiredVelY = 0;
			
			// The left edge pushes right, the right edge pushes left, the top edge pushes toward
			// larger Y; left is checked before right.
			if ((forcedTurnDirFlags & cForcedTurnLeftEdge) != 0) {
				fpDesiredVelX = fpDesiredSpeed;
			} else if ((forcedTurnDirFlags & cForcedTurnRightEdge) != 0) {
				fpDesiredVelX = -fpDesiredSpeed;
			}
		
			if ((forcedTurnDirFlags & cForcedTurnTopEdge) != 0) {
				fpDesiredVelY = fpDesiredSpeed;
			}
				
			// 46341 is about 0.7071 (1/√2), so a diagonal push is as long as a straight one.
			if (fpDesiredVelX != 0 && fpDesiredVelY != 0) {
				// normalise diagonal movement
				fpDesiredVelX = (int)((fpDesiredVelX * 46341L) >> 16);
				fpDesiredVelY = (int)((fpDesiredVelY * 46341L) >> 16);
			}
		}
		
		/*
		 * approach cur vel (base modification on frametime)
		 */
		int fpAccel = (int)(((long)fpDesiredSpeed * fpInertiaBlend) >> 16);

		// E.g. fast speed 56.0 with blend 8.0 allows 448.0 per second of change, a quarter of that
		// (112.0) in a forced turn; at dt 1/60 that is about 7.5 per frame before the quartering.
		if (inForcedTurn) {
			fpAccel = fpAccel >> 2;
		}
		
		int fpVelAdd = (int)(((long)fpAccel * dt) >> 16);
		
		fpVel[0] = GameLogic.moveValueWithDamping(fpVel[0], fpDesiredVelX, fpVelAdd, 524288, 8192);
		fpVel[1] = GameLogic.moveValueWithDamping(fpVel[1], fpDesiredVelY, fpVelAdd, 524288, 8192);
		
		applyDrag();

		/*
		 * tilt the saucer towards the desired movement direction, limited by how fast we want to move
		 */
		
		tempPos[0] = fpDesiredVelX; 
		tempPos[1] = fpDesiredVelY;
		int fpSpeed = VecMath.len2d(tempPos);	 		
		// Maximum tilt scales with desired speed, e.g. half of fpMovementSpeedSlow allows half of
		// cfpMaxSaucerRot, 262144.
		int fpMaxSaucerTiltVel = fpMovementSpeedSlow;  

		int fpSpeedLerp;
		if (fpSpeed > fpMaxSaucerTiltVel) {
			fpSpeedLerp = 65536;
		} else {
			fpSpeedLerp = (int)(((long)fpSpeed << 16) / fpMaxSaucerTiltVel);
		}
		
		int fpMaxRot = (int)(((long)cfpMaxSaucerRot * fpSpeedLerp) >> 16);
						
		VecMath.norm2d(tempPos, tempPos);

		// The two subtractions cancel, leaving r as the asin of the normalised X direction.
		int r = 4194304 - FixedPoint.asinLut(tempPos[0]);
		r = 4194304 - r;
		r &= 0xffffff;

		// Signed range so the clamp to ±fpMaxRot works around zero.
		r = ((r + 8388608) & 0xffffff) - 8388608;

		if (r < -fpMaxRot) {
			r = -fpMaxRot;
		} else if (r > fpMaxRot) {
			r = fpMaxRot;
		}

		// add some extra wibble if low health
		if (fpHealth < cfpLowEnergyAlertThreshold && crashState == eCrashNone) {
			// The low-health wibble is added after the clamp, so it can push past the speed limit.
			r += fpDyingAngleWibble;
		}
		
		r &= 0xffffff;

		// The craft turns at most a quarter turn per second.
		int maxAngAccel = (int)((4194304L * dt) >> 16);

		int fpTarget = r;

		fpRot = GameLogic.moveAngleWithDamping(fpRot, fpTarget, maxAngAccel, 524288, 8192);
		// Angle comes only from this target; any spin is cleared.
		fpRotSpeed = 0;
	}
	
	/**
	 * Adds 50.0 per second squared to Y velocity while smoking; after the explosion velocity is
	 * held at zero.
	 */
	public void updateMovementCrashing() {
		if (crashState == eCrashExploded) {
			fpVel[0] = fpVel[1] = 0;
			
		} else {
			fpVel[1] += (int)((3276800L * GameApp.fp_deltatime) >> 16);
		}
	}
	
	/**
	 * Acts only on a change. Swaps link and claw animations between eAnimUser1 and eAnimIdle,
	 * settles a mid-motion claw into its end state because the new animation starts paused, and
	 * shows the last frame when closed.
	 */
	public void setSuperClaw(boolean b) {
		if (hasSuperClaw != b) {
			hasSuperClaw = b;
						
			int idx = AnimData.findAnim(animSetLink, (b) ? AnimData.eAnimUser1 : AnimData.eAnimIdle);
			for (int i = 0; i < cNumLinks; i++) {
				animSpriteLinks[i].startAnim(AnimData.animSets[animSetLink][idx], idx, false, false, false, 65536);
			}
			
			// if in motion, transition to open/closed
			if (clawState == ObjPlayer.eClawStateOpening) {
				clawState = ObjPlayer.eClawStateOpen;
			}
			if (clawState == ObjPlayer.eClawStateClosing) {
				clawState = ObjPlayer.eClawStateClosed;
			}
			
			idx = AnimData.findAnim(animSetClaw, (b) ? AnimData.eAnimUser1 : AnimData.eAnimIdle);
			animSpriteClaw.startAnim(AnimData.animSets[animSetClaw][idx], idx, true, true, false, 65536);
			animSpriteClaw.pause(true);
			if (clawState == eClawStateClosed) {
				animSpriteClaw.setFrame(animSpriteClaw.gfx.numFrames - 1);
			}
		}
	}
	
	/**
	 * In the player-control state only the claw and chain controls run.
	 */
	protected void aiUpdateStatePlayerControl() {
		updateClawControl();
	}

	/**
	 * Fire (key mask 2048) counts only during gameplay: fireDown while held, firePressed on
	 * release. The claw state machine runs first, then the chain one, and both see the same input.
	 */
	private void updateClawControl() {
		
		boolean fireDown = BaseScreen.keysDown(2048) && game.gameState == GameLogic.eStateGameplay;  
		boolean firePressed = BaseScreen.keysReleased(2048) && game.gameState == GameLogic.eStateGameplay;
		 
		 if (firstRelease && firePressed) {
		         // skip the first release after the chain docked
		         firstRelease = false;
		         // The release of the press that launched the chain would otherwise collapse it at
		         // once.
		         firePressed = false;
		 }
		 
		 // Holding an abduction target overrides fire: the claw will not let go and the chain
		 // collapses.
		 boolean holding = grabbedObj != null && grabbedObj.isAbductionTarget == true;

		int dt = GameApp.fp_deltatime;

		if (fpGrabLockTimer > 0) {
			fpGrabLockTimer -= dt;
			fpGrabLockTimer = (fpGrabLockTimer > 0) ? fpGrabLockTimer : 0;
		}
	
		switch (clawState) {
		case eClawStateOpen:
			// Grabs are only tried while the chain is down or expanding.
			if (chainState == eChainStateDown || chainState == eChainStateExpanding) {		
				checkClawGrab();
				
				if (grabbedObj != null) {
					int idx = AnimData.findAnim(animSetClaw, (hasSuperClaw) ? AnimData.eAnimUser2 : AnimData.eAnimGrab);
					// The close animation plays at 5.0 times normal speed.
					animSpriteClaw.startAnim(AnimData.animSets[animSetClaw][idx], idx, false, false, false, 327680);
					clawState = eClawStateClosing;
					
					int sfx;
					switch (grabbedObj.material) {
					case eMaterialFlesh:
						sfx = 85;
						break;
					case eMaterialStone:
						sfx = 33;
						break;
					default:
						sfx = 31;
						break;
					}
					
					SoundBank.sfxPlay(sfx, false, 100, 0);
				}
			}

			break;

		case eClawStateClosing:
			// Closing ends once the claw sprite sets bit 0x10 of playFlags.
			if ((animSpriteClaw.playFlags & 0x10) != 0) {
				clawState = eClawStateClosed;			
			}

			break;

		case eClawStateClosed:
			// Opens if the object has gone, or on a forced drop or fire release unless it is an
			// abduction target.
			if (grabbedObj == null || ((forceDrop || firePressed) && !holding)) {
				int idx = AnimData.findAnim(animSetClaw, (hasSuperClaw) ? AnimData.eAnimUser2 : AnimData.eAnimGrab);
				animSpriteClaw.startAnim(AnimData.animSets[animSetClaw][idx], idx, false, false, true, 65536);
				clawState = eClawStateOpening;
				releaseGrabbedObj();
				
				// A forced drop also retracts the chain and blocks new grabs for 0.75 s.
				if (forceDrop) {
					forceDrop = false;
					fpGrabLockTimer = cfpGrabLockTime;
					forceRetract = true;
				}
			}

			break;

		case eClawStateOpening:
			if ((animSpriteClaw.playFlags & 0x10) != 0) {
				int idx = AnimData.findAnim(animSetClaw, (hasSuperClaw) ? AnimData.eAnimUser1 : AnimData.eAnimIdle);
				animSpriteClaw.startAnim(AnimData.animSets[animSetClaw][idx], idx, true, true, false, 65536);
				animSpriteClaw.pause(true);
				clawState = eClawStateOpen;
			}

			break;

		default:
			break;
		}

		// update chain scale
		if (forceRetract)
		{
			// forceRetract sets chainSlowExpand; releasing fire clears it again below.
			chainSlowExpand = true;
		}

		// if we aren't pushing the fire button, allow chain to expand
		if (!fireDown) {
			chainSlowExpand = false;
		}
		
		// The docked claw is never larger than 1.0.
		int fpDockedClawScale;
		if (fpCurrentClawScale < cfpDefaultClawScale) {
			fpDockedClawScale = fpCurrentClawScale;
		} else {
			fpDockedClawScale = cfpDefaultClawScale;
		}
		
		boolean ok;
		int i;
		int fpAttachLerp;
		
		switch (chainState) {
		case eChainStateUp:
			// Re-armed on every docked frame so the next launch's release is skipped.
			firstRelease = true;
			
			forceRetract = false;
			fpChainAttachOffset = cfpChainAttachOffsetUp;
			fpScaleClaw = fpDockedClawScale;

			// abduct what we are holding, otherwise launch chain when touching a usable place
			if (holding) {
				// Rings spawn only while more than half the pause remains.
				if (fpAbductPauseTimer > cfpAbductPauseTime / 2) {
					fpAbductParticleTimer -= dt;
					if (fpAbductParticleTimer <= 0) {
						GameScreen.effects.create(Effects.ePresetRing, 1, fpPos, 65536);
						fpAbductParticleTimer = cfpAbductParticleTime;
					}
				}
				
				fpAbductPauseTimer -= dt;
				if (fpAbductPauseTimer <= 0) {
					abductPauseFinish();
				}
				
			} else {
				if (fireDown) {
					// No launch while the touch is on the menu or bomb control.
					if (isTouchPosUsable()) {
						chainState = eChainStateExpanding;
						
						SoundBank.sfxPlay(27, false, cClawSoundVolume, 0);
					}
				}
			}
			
			break;

		case eChainStateExpanding:
			// retract immediately if fire released, forced or abducting
			if (firePressed || forceRetract || holding) {
				chainState = eChainStateCollapsing;
				
				SoundBank.sfxPlay(29, false, cClawSoundVolume, 0);
			}
			else {
				ok = true;
				// Scans from the claw end for the first link not yet at full scale and
				// un-collapses only that one, so links grow one at a time from link 9 toward link
				// 0.
				for (i = cNumLinks - 1; i >= 0; i--) {
					ChainLink link = links[i];

					if (link.fpCollapseScale != 65536) {
						link.collapse = false;

						ok = false;
						
						// The weight runs from 1.0 as link 9 starts to near 0 as link 0 finishes;
						// e.g. link 4 at half scale gives (4 + 0.5) / 10 = 0.45, so attach offset
						// and claw scale are 45% of the way back toward docked.
						fpAttachLerp = (((i << 16) + (65536 - link.fpCollapseScale)) / cNumLinks);
						fpChainAttachOffset = FixedPoint.linearInterpolate(fpAttachLerp, cfpChainAttachOffsetDown, cfpChainAttachOffsetUp);

						// claw sprite scaling
						fpScaleClaw = FixedPoint.linearInterpolate(fpAttachLerp, fpCurrentClawScale, fpDockedClawScale);
						
						break;
					}
				}

				if (ok) {
					chainState = eChainStateDown;
					
					// Every link has reached full scale.
					SoundBank.sfxPlay(28, false, cClawSoundVolume, 0);
					
					// reset autoretract timer!
					fpAutoRetractTimer = 32768.0f;
				}
			}											
			
			break;

		case eChainStateDown:
			if (forceRetract == false) {
				chainSlowExpand = false;
			}
			
			// Fully down: the offset and claw scale sit at their lowered values.
			fpChainAttachOffset = cfpChainAttachOffsetDown;
			fpScaleClaw = fpCurrentClawScale;
			
			// The auto-retract timer only runs while down.
			fpAutoRetractTimer -= dt;
			
			// retract on release, force, abduction, or auto retract when empty and not held
			if (firePressed || forceRetract || holding || (!fireDown && fpAutoRetractTimer < 0.0f && grabbedObj == null)) {
				chainState = eChainStateCollapsing;
				
				SoundBank.sfxPlay(29, false, cClawSoundVolume, 0);
			}
			
			break;

		case eChainStateCollapsing:

			// refire rather than retract if fire is held
			if (fireDown && !forceRetract && !holding && isTouchPosUsable()) {
				// Relaunching from part-way keeps the links' current scales, so the chain regrows
				// from where it is.
				chainState = eChainStateExpanding;
				
				SoundBank.sfxPlay(27, false, cClawSoundVolume, 0);
				break;
			}

			ok = true;
			// Collapses from link 0 outward: only the first link with non-zero scale is told to
			// shrink, so the craft end vanishes first and the claw end last.
			for (i = 0; i < cNumLinks; i++) {
				ChainLink link = links[i];

				if (link.fpCollapseScale != 0) {
					link.collapse = true;
					
					ok = false;
					
					// Same weight formula, e.g. link 0 at full scale gives 0 (fully down) and the
					// last link near zero gives almost 1.0 (docked).
					fpAttachLerp = (((i << 16) + (65536 - link.fpCollapseScale)) / cNumLinks);
					fpChainAttachOffset = FixedPoint.linearInterpolate(fpAttachLerp, cfpChainAttachOffsetDown, cfpChainAttachOffsetUp);
					
					// claw sprite scaling
					fpScaleClaw = FixedPoint.linearInterpolate(fpAttachLerp, fpCurrentClawScale, fpDockedClawScale);

					break;
				}
			}

			if (ok) {
				chainState = eChainStateUp;
				
				SoundBank.sfxPlay(30, false, cClawSoundVolume, 0);
			
				// The abduction pause begins only once the chain has fully docked with the target.
				if (holding) {
					abductPauseStart();
				}
			}
			
			break;

		default:
			break;
		}

	}
	
	public boolean isTouchPosUsable() {
		// returns false if position is already 'used up' that is being touched by
		// one of the ui bits.
		if (GameScreen.isControlBeingTouched(GameScreen.ctrlMenu)) {
			return false;
		}
		
		if (GameScreen.isControlBeingTouched(GameScreen.ctrlBomb)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Starts the 1.0 s pause with a ring due at once, and records the object's collide type and
	 * collision-world membership before taking it out of collision, for abductAbort.
	 */
	private void abductPauseStart() {
		fpAbductPauseTimer = cfpAbductPauseTime;
		fpAbductParticleTimer = 0;
		
		SoundBank.sfxPlay(126, false, 100, 0);
		
		// take it out of collision so it doesnt get collided with
		abductedObjCollideType = grabbedObj.collideType;
		abductedObjInCollWorld = grabbedObj.isInCollWorld();
		grabbedObj.removeFromCollWorld();
		grabbedObj.collideType = eCollideTypeNone;
	}
		
	/**
	 * Plays a class-specific sound, or a random ship voice when randRange(0, 100) exceeds 50 for
	 * other classes, shows the object's abduction text, tells the object it is abducted and clears
	 * the timer.
	 */
	private void abductPauseFinish() {
		if (grabbedObj.objClass == eObjScientist) {
			GameSoundManager.sfxPlay(169);
			
		} else if (grabbedObj.objClass == eObjSoldier) {
			GameSoundManager.sfxPlay(167);
		
		} else if (GameLogic.randRange(0, 100) > 50) {
			GameSoundManager.playRandomShipAbductionVox();
		}

		GameScreen.addAbductText(grabbedObj.getAbductString());

		grabbedObj.notifyAbductKill();
		fpAbductPauseTimer = 0;
	}
	
	/**
	 * If the pause was running the object had been taken out of collision, so its type and world
	 * membership are restored before it is released; a deleted object is left alone.
	 */
	public void abductAbort() {
		if (grabbedObj.deleted == false) {
			if (fpAbductPauseTimer > 0) {
				grabbedObj.collideType = abductedObjCollideType;
				if (abductedObjInCollWorld) {
					world.insertObjToCollWorld(grabbedObj);
				}
			}
			
			releaseGrabbedObj();
		}
		fpAbductPauseTimer = 0; // stop warning objects of abduction!
	}
	
	/**
	 * Does nothing while the lock timer runs. Candidates are objects within 2.0 of the grab point
	 * that canBeGrabbed; e.g. priorities 1 and 2 pick 2, and two at priority 2 with Y 10.0 and 8.0
	 * pick the one at 8.0.
	 */
	private void checkClawGrab() {
		if (fpGrabLockTimer <= 0) {
			GameObj bestObj = null;
			int numObj = world.gatherObjectsInRange(foundObjList, fpPosClawGrab, cfpClawGrabSize >> 1, -1);
			
			// pick highest grab priority, ties go to the highest object
			for (int i = 0; i < numObj; i++) {
				GameObj obj = foundObjList[i];
					
				if (obj.canBeGrabbed()) {
					if (bestObj == null || obj.grabPriority >= bestObj.grabPriority && (obj.grabPriority != bestObj.grabPriority || (obj.fpPos[1] <= bestObj.fpPos[1]))) {
						bestObj = obj;
					}
				}
			}
			
			if (bestObj != null) {
				GameObj obj = bestObj;
				
				// Offset and angle relative to grab point and claw are stored so the object keeps
				// its pose, then eases in through fpLocalPos.
				obj.fpLocalPos[0] = obj.fpPos[0] - fpPosClawGrab[0];
				obj.fpLocalPos[1] = obj.fpPos[1] - fpPosClawGrab[1];
				
				obj.fpLocalRot = (obj.fpRot - fpRotClaw) & 0xffffff;
				
				grabbedObj = obj;
				
				lastGrabbedObj = null;

				MissionManager.get().onClawGrab(obj, obj.fpPos[0], obj.fpPos[1]);
				
				grabbedObjLocked = false;
				
				obj.grabbed = true;			
				fpOldGrabbedObjPos[0] = obj.fpPos[0];
				fpOldGrabbedObjPos[1] = obj.fpPos[1];
				obj.setAIState(eAIStateGrabbed);
			
				// A catch during expansion slows the chain and zeroes the object's velocity, spin,
				// forces and the claw's velocity.
				if (chainState == eChainStateExpanding) {
					chainSlowExpand = true;
					int[] fpVel = obj.fpVel;
					fpVel[0] = fpVel[1] = 0;
					obj.fpRotSpeed = 0;
					obj.resetAllForce();
				
					// ensure claw grab object doesnt instantly detach cos of accel
					fpVelClaw[0] = fpVelClaw[1] = 0;
				}
					
				// finally move grabbed object to initially match old position to
				// avoid clutching
				updateGrabbedObjMovement();
			}
			
		}
		
	}
	
	/**
	 * Does nothing when nothing is held; the released object becomes lastGrabbedObj.
	 */
	private void releaseGrabbedObj() {
		if (grabbedObj != null) {
			grabbedObj.grabbed = false;
			grabbedObj.resetAllForce();
			grabbedObj.setAIState(eAIStateDropped);
			
			lastGrabbedObj = grabbedObj;
			
			grabbedObj = null;

		}
	}
	
	/**
	 * Also clears the pause so the abduction stops.
	 */
	public void notifyGrabbedObjDeleted() {
		grabbedObj = null;
		fpAbductPauseTimer = 0;
	}
	
	public void triggerHitReact(boolean reactAnim, boolean hitSpark) {
		if (reactAnim) {
			fpHitReactWibbleFactor = 65536;
		}
		
		// No sparks while a power-up is active.
		if (hitSpark) {
			if (fpPowerUpTime == 0) {
				fpDamageSparkFactor = 65536;
			}
		}
	}
	
	/**
	 * Outside gameplay only the bar is refreshed. During gameplay: drain (paused by power-up), bar
	 * update, power-up countdown that ends ultimate power, low-energy effects under 50.0, a deep
	 * collision sets health to 0, and zero health requests the dying state on every frame it stays
	 * zero.
	 */
	private void updateMiscPlayerStuff() {
		int dt = GameApp.fp_deltatime;
		
		game.updateKillChainTimer();
		game.updateComboKillChainTimer();
		
		// Counts down by frame time, floored at zero.
		smartBombTimer = (smartBombTimer - dt < 0) ? 0 : smartBombTimer - dt;
		
		if (game.gameState != GameLogic.eStateGameplay) {
			GameApp.gameScreen.setHealthBarPerc((fpHealth >> 16) / 3);
		} else {
			if (fpPowerUpTime == 0) {
				// E.g. 2.5 per second at dt 1/60 removes about 0.042 per frame.
				fpHealth -= (int)(((long)fpHealthDrainRate * dt) >> 16);
				fpHealth = (fpHealth > 0) ? fpHealth : 0;
			}
			
			GameApp.gameScreen.setHealthBarPerc((fpHealth >> 16) / 3);
			
			if (fpPowerUpTime > 0) {
				fpPowerUpTime -= dt;
				if (fpPowerUpTime <= 0) {
					fpPowerUpTime = 0;
					ultimatePower = false;
				}
			}
			
			if (fpHealth < cfpLowEnergyAlertThreshold) {
				updateLowEnergyFX();
			}
			
			if (gotDeepCollision) {
				fpHealth = 0;
			}
			
			if (fpHealth == 0) {
				game.nextGameState(GameLogic.eStateDying);
			}
		}
	}
	
	public void updateHealthBar() {
		GameApp.gameScreen.setHealthBarPerc((fpHealth >> 16) / 3);
	}
	
	private void updateThrustSound() {
	}
	
	public static void refreshHealthBarSize() {
		GameScreen gameScreen = GameApp.gameScreen;
		
		gameScreen.setHealthBarSizePerc(100);
	}
	
	/**
	 * Passes no energy, no kill credit, multiplier or text, so the null position is never read.
	 */
	public void awardPointsOnly(int points) {
		awardPointsAndSpawnEnergyBall(points, 0, null, false,false,false);
	}
	
	/**
	 * Nothing happens while scoring is locked. Points are multiplied by score × combo × mission
	 * multipliers, capped at GameLogic.cMaxScoreMultiplier, and tripled with cheat 1; queued
	 * points are added unmultiplied. E.g. 100 points at 2 × 3 × 1 (under the cap) with 50 queued
	 * adds 650.
	 */
	public void awardPointsAndSpawnEnergyBall(int points, int energy, int[] fpEnergyBallPos, boolean killCredit,
		boolean applyMultiplier, boolean doTextMessage) {

		int scoreBefore = game.playerScore;
		if (!game.scoringLocked) {
			if (applyMultiplier) {
				int actualMultiplier = game.scoreMultiplier * game.comboMultiplier * MissionManager.get().missionBonusMultiplier;
				
				if (actualMultiplier >= GameLogic.cMaxScoreMultiplier) {
					actualMultiplier = GameLogic.cMaxScoreMultiplier;
				}
				
				points *= actualMultiplier;
			}
			if (FrontEnd.instance.isCheatEnabled(1)) {
				points = points * 3;
			}
			game.playerScore += queuedPoints + points;
		
			// spawn point message
			if (points > 0 && doTextMessage) {
				// The floating text shows the queued points too.
				int total = points + queuedPoints;
				String pointsString = "" + total;
				GameScreen gameScreen = GameApp.gameScreen;
				gameScreen.addWorldTextAtWorldPos(queuedPoints + points, pointsString, fpEnergyBallPos);
			}

			queuedPoints = 0;
			
			// Energy, kill chain, streak bonus and extra lives only happen while lives remain.
			if (game.numLives != 0) {
				if (energy > 0) {
					ObjPowerUp.spawn(fpEnergyBallPos, ObjPowerUp.eTypeHealth, energy);
				}
				
				if (killCredit) {  
					game.updateKillChain();
					
					// A streak with no energy in the award spawns a bonus ball 0 to 4.0 left or
					// right and 4.0 to 8.0 toward smaller Y.
					if (game.updateScoreStreak(points) && energy == 0) {
						// make sure we got one given for a score streak
						
						tempPos[0] = fpEnergyBallPos[0] + GameLogic.randRange(-262144, 262144);
						tempPos[1] = fpEnergyBallPos[1] - GameLogic.randRange(262144, 524288);
						
						ObjPowerUp.spawn(tempPos, ObjPowerUp.eTypeHealth, cfpRandomHealthAmount);
					}
				}
				
				checkUpdateHealthDrainRate();
			
				checkAwardExtraLife(scoreBefore, game.playerScore);
			}
		}
		
	}
	
	public void checkUpdateHealthDrainRate() {
	}
	
	/**
	 * A life is given when integer division by the step changes, e.g. 480000 to 520000 crosses
	 * 500000 (0 to 1). At most one life per call even if several steps are crossed, and none once
	 * at cMaxLives.
	 */
	public void checkAwardExtraLife(int scoreBefore, int scoreAfter) {
		if (game.numLives != GameLogic.cMaxLives && scoreBefore != scoreAfter) {
			int extraLifePoints = cExtraLifePoints;
			if (FrontEnd.instance.isCheatEnabled(1)) {
				extraLifePoints = extraLifePoints * 3;
			}

			// give extra life
			if (scoreBefore / extraLifePoints != scoreAfter / extraLifePoints) {
				GameScreen gameScreen = GameApp.gameScreen;
				gameScreen.addWorldTextMessageFixed("EXTRA LIFE!", 0xffff1010, false);
				game.numLives++;
				gameScreen.refreshLifeCounter();

				SoundBank.sfxPlay(41, false, 100, 0);
			}
		}
	}
	

	public boolean hasUltraHardScore() {
		return game.playerScore >= cUltraHardPoints;
	}
	
	/**
	 * Sets, not adds, the time; ultimate is only switched on here and is cleared when the time
	 * runs out.
	 */
	public void awardShieldPowerUp(int time, boolean ultimate) {
		fpPowerUpTime = time;
		if (ultimate)
		{
			ultimatePower = true;	
		}
	}
	
	public void awardHealth(int fpHealthInc, boolean doGlow) {
		 if (!game.scoringLocked) {
	        // Clamped to the cap, e.g. 140 + 30 with a 150 cap gives 150.
	        fpHealth = (fpHealth + fpHealthInc < fpMaxHealth) ? fpHealth + fpHealthInc : fpMaxHealth;   
			 
			if (doGlow) {
	            fpGlowFactor = 0x10000;
	            GameScreen.flashHealthBar();
	        }
		 }        
	}

	/**
	 * Raises the cap by the amount, up to 300, and refills health to the new cap.
	 */
	public void awardArmour(int fpArmourInc) {
		fpMaxHealth = (fpMaxHealth + fpArmourInc < cMaxHealth<<16) ? fpMaxHealth + fpArmourInc : cMaxHealth<<16;
		fpHealth = fpMaxHealth;
		GameSoundManager.sfxPlay(179);
		
		fpGlowFactor = 0x10000;
		GameScreen.flashHealthBar();
	}
	
	/**
	 * Only during gameplay and while not crashing.
	 */
	public boolean canCollectThings() {
		return (game.gameState != GameLogic.eStateGameplay) ? false : (crashState == eCrashNone);
	}
	
	/**
	 * Enters the smoking state with full sparks, limits speed and spin so the fall stays on
	 * screen, clears forces and lets go of anything held.
	 */
	public void startCrashing() {
		
		crashState = eCrashSmoking;
		fpCrashStateTime = 0;
		
        fpDamageSparkFactor = 0x10000;

		GameSoundManager.playShipVox(47, true);
		
		// clamp speed so that it is significant but we don't slide off screen
		int spd = VecMath.norm2d(fpVel, fpVel);
		// fpVel is both source and destination of norm2d and is then multiplied by its returned
		// value clamped to ±20.0, e.g. a speed of 35 becomes 20.
		if (spd < -1310720) {
			spd = -1310720;
			
		} else if (spd > 1310720) {
			spd = 1310720;
		}
		
		fpVel[0] = (int)(((long)fpVel[0] * spd) >> 16);
		fpVel[1] = (int)(((long)fpVel[1] * spd) >> 16);
		
		// also clamp spin
		fpRotSpeed = ((fpRotSpeed + 8388608) & 0xffffff) - 8388608;
		// Spin is re-centred to signed and limited to ±2097152.
		if (fpRotSpeed < -2097152) {
			fpRotSpeed = -2097152;
		} else if (fpRotSpeed > 2097152) {
			fpRotSpeed = 2097152;
		}
		
		fpRotSpeed = fpRotSpeed & 0xffffff;
		
		resetAllForce();		
		
		// release whatever we are holding when we die
		if (grabbedObj != null) {
			abductAbort();
		}
	}

	/**
	 * Ignored during a power-up or while scoring is locked. Cheat 1 doubles damage before the game
	 * multiplier: e.g. 10 at 1.5 costs 15, or 30 with the cheat. Health floors at 0, any abduction
	 * in progress is aborted and the kill chain resets.
	 */
	public void inflictDamage(int fpHealthDec) {
		if (fpPowerUpTime <= 0 && !game.scoringLocked) {
				
			if (FrontEnd.instance.isCheatEnabled(1)) {
				fpHealthDec *= 2;
			}
			
			fpHealthDec = (int)(((long)fpHealthDec * game.fpDamageMultiplier) >> 16);
			fpHealth = (fpHealth - fpHealthDec > 0) ? fpHealth - fpHealthDec : 0; 
			
			// automatically release anything we are abducting
			if (fpAbductPauseTimer > 0) {
				abductAbort();
			}

			game.resetKillChain();
			
			MissionManager.get().onAction(2, this, fpPos[0], fpPos[1]);
		}
	}
	
	/**
	 * Smoking leaves a smoke trail and explodes after 3.0 s or on a deep collision; once exploded,
	 * extra bursts and debris spawn for a short time.
	 */
	public void updateCrashing() {
		int dt = GameApp.fp_deltatime;
		
		switch (crashState) {
		case eCrashSmoking:
			fpCrashParticleSpawnTimer -= dt;
			if (fpCrashParticleSpawnTimer < 0) {
				GameLogic.randBoolean();
				
				GameScreen.effects.create(Effects.ePresetBlackSmokeTrail, 1, fpPos, 131072);
				
				fpCrashParticleSpawnTimer = cfpCrashSmokeSpawnTime;
			}
			
			fpCrashStateTime += dt;
			// Explosion: smoke, a large blast, 3 + 1 saucer debris and 8 small bits, and a blast
			// radius whose type depends on whether more than one life remains.
			if (fpCrashStateTime > cfpCrashSmokingTimeMax || gotDeepCollision) {
				// explode
				GameScreen.effects.create(Effects.ePresetSmokeCloud, 4, fpPos, 262144);
				GameScreen.effects.create(Effects.ePresetLargeExplosion, 1, fpPos, 131072);
				
				// spawn debris
				int w = (fpSpriteExtents[2] >> 1);
				// Debris spreads over half the sprite's extents.
				int h = (fpSpriteExtents[3] >> 1); 
				
				ObjDebris.spawn(ObjDebris.eTypeSaucer, 3, fpPos, w, h, fpScale, Effects.ePresetShortSmokeTrail);
				ObjDebris.spawn(ObjDebris.eTypeSaucer, 1, fpPos, w, h, fpScale, Effects.ePresetLongSmokeTrail);
				
				ObjDebris.spawn(ObjDebris.eTypeSaucerSmallBit, 8, fpPos, w, h, fpScale, -1);
				
				ObjBlastRadius.spawn((game.numLives > 1) ? ObjBlastRadius.eTypePlayerDeathNormal : ObjBlastRadius.eTypePlayerDeathFinal, fpPos, -1);
				
				// Out of the collision world so the wreck takes no more hits until comeBackToLife
				// puts it back.
				world.removeObjFromCollWorld(this);
				collideType = eCollideTypeNone;
				
				crashState = eCrashExploded;
				fpCrashStateTime = 0;
				fpCrashParticleSpawnTimer = cfpCrashExplosionSpawnTime;
			
				fpDamageSparkFactor = 0;
				
				fpDyingAngleWibble = 0;
				
				SoundBank.sfxPlay(35, false, 100, 0);
			
			}
			
			break;
			
		case eCrashExploded:
			fpCrashStateTime += dt;
			
			// Both bounds hold only while the time is under cfpCrashExplodingTime, 0.5 s, so
			// bursts come only in that window.
			if (fpCrashStateTime <= 131072 && fpCrashStateTime < cfpCrashExplodingTime) {
				fpCrashParticleSpawnTimer -= dt;
				if (fpCrashParticleSpawnTimer < 0) {
					fpCrashParticleSpawnTimer = cfpCrashExplosionSpawnTime;
					
					tempPos[0] = fpPos[0] + GameLogic.randRange(-cfpCrashExplosionSpawnRadius, cfpCrashExplosionSpawnRadius);
					tempPos[1] = fpPos[1] + GameLogic.randRange(-cfpCrashExplosionSpawnRadius, cfpCrashExplosionSpawnRadius);
				
					GameScreen.effects.create(Effects.ePresetLargeExplosion, 1, tempPos, GameLogic.randRange(65536, 98304));
				
					int w = (fpSpriteExtents[2] >> 1);
					int h = (fpSpriteExtents[3] >> 1); 
				
					ObjDebris.spawn(ObjDebris.eTypeSaucerSmallBit, 2, fpPos, w, h, fpScale, -1);
				}
			}
			
			break;

		default:
			break;
		}
	}
	
	/**
	 * Restores full health and collision and grants 2.0 s of power-up, during which inflictDamage
	 * does nothing, then moves the craft to fpLastGoodPos.
	 */
	public void comeBackToLife() {
		fpHealth = fpMaxHealth;
		
		crashState = eCrashNone;
		fpCrashStateTime = 0;
		
		fpRot = 0;
		fpVel[0] = fpVel[1] = 0;
		fpRotSpeed = 0;
		fpDyingAngleWibble = 0;
		
		resetAllForce();
		
		collideType = eCollideTypeDynamic;
		world.insertObjToCollWorld(this);
		
		fpPowerUpTime = cfpPowerUpFlashTime;
		
		gotDeepCollision = false;
		
		// return to last good position
		fpPos[0] = fpLastGoodPos[0];
		fpPos[1] = fpLastGoodPos[1];
	
		// if we are inside an enabled death zone push us out to its respawn point
		for (int i = 0; i < SpawnerManager.arrayDeathSpawns.length; i++) {
			// Each entry holds the min corner at [0], max corner at [1] and respawn point at [2];
			// bounds are inclusive and a later enabled zone overrides an earlier one.
			if (fpPos[0] >= SpawnerManager.arrayDeathSpawns[i][0][0] && fpPos[0] <= SpawnerManager.arrayDeathSpawns[i][1][0]
				&& fpPos[1] >= SpawnerManager.arrayDeathSpawns[i][0][1] && fpPos[1] <= SpawnerManager.arrayDeathSpawns[i][1][1]) {
				if (SpawnerManager.isDeathZoneEnabled(i)) {
					fpPos[0] = SpawnerManager.arrayDeathSpawns[i][2][0];
					fpPos[1] = SpawnerManager.arrayDeathSpawns[i][2][1];
				}
			}
		}
		
	}

	/**
	 * After 1.0 s of smoking any collision sets the time to the maximum, so the next
	 * updateCrashing frame explodes. Otherwise impacts below 20.0 are ignored, above 50.0 also
	 * play a sound, and damage is impact × 0.09, e.g. 30.0 costs 2.7.
	 */
	public void inflictCollDamage(int damage) {
		if (crashState == eCrashSmoking && fpCrashStateTime > cfpCrashSmokingTimeMin) {
			// cut the smoking time short so we explode
			fpCrashStateTime = cfpCrashSmokingTimeMax;
			
		} else if (damage >= 1310720) {
			// only play big impact sound when impact is 'big'
			if (damage > 3276800) {
				GameSoundManager.sfxPlayObject(this, 143);
			}
			
			// inflict damage based on impact
			inflictDamage((int)(((long)damage * cfpImpactDamageScale) >> 16));
		}
	}
	
	/**
	 * Same crash shortcut; otherwise full damage, a spark, a shake only for explosions, a voice
	 * line when randRange(0, 10) gives 0 and no power-up is active, and for bullets or blades a
	 * sound and four sparks at the hit point, neon when randRange(0, 3) gives 0.
	 */
	public void inflictPointDamage(int damage, boolean bulletHit, boolean heliBladeHit, boolean explosionHit, int[] fpHitPos) {
		if (crashState == eCrashSmoking && fpCrashStateTime > cfpCrashSmokingTimeMin) {
			// cut the smoking time short so we explode
			fpCrashStateTime = cfpCrashSmokingTimeMax;
			
		} else {
			inflictDamage(damage);

			// add spark / react
			triggerHitReact(explosionHit, true);

			// additional voice
			if (fpPowerUpTime == 0 && GameLogic.randRange(0, 10) == 0) {
				GameSoundManager.playShipVox(48, false);
			}
			if (bulletHit || heliBladeHit) {
				SoundBank.sfxPlay(GameLogic.randRange(60, 61), false, 100, 0);

				int fx = (GameLogic.randRange(0, 3) == 0) ? Effects.ePresetNeonSpark : Effects.ePresetFireySpark;
				GameScreen.effects.create(fx, 4, fpHitPos, 65536);
			}
		}
	}
	
	public void notifyCollision(GameObj hitObj, CollContactPair pair) {
		// The contact normal is taken as facing the first object, so it is negated when this craft
		// is the second.
		boolean flip = pair.objs[1] == this;
		
		if (flip) {
			// invert the normal sign if necc
			tempPos[0] = -pair.fpNormal[0];
			tempPos[1] = -pair.fpNormal[1];
		} else {
			tempPos[0] = pair.fpNormal[0];
			tempPos[1] = pair.fpNormal[1]; 
		}
		
		int vdotn = (int)(((long)tempPos[0] * fpVel[0]) >> 16) + (int)(((long)tempPos[1] * fpVel[1]) >> 16);
		
		// E.g. normal (0, -1) and velocity (3, 5) give vdotn -5; removing (0, 5) leaves (3, 0), so
		// the craft slides along the surface.
		if (vdotn < 0) {		
			// remove the inward component of the velocity
			tempPos2[0] = (int)(((long)tempPos[0] * vdotn) >> 16);
			tempPos2[1] = (int)(((long)tempPos[1] * vdotn) >> 16);
			
			fpVel[0] -= tempPos2[0]; 
			fpVel[1] -= tempPos2[1];
			
		}

	}
	
	/**
	 * Spawns a smart bomb blast at the craft tagged with this object's uid, takes one from the
	 * global bomb count and starts a 1.0 s timer.
	 */
	public void fireSmartBomb()
	{
		ObjBlastRadius.spawn(ObjBlastRadius.eTypeSmartBomb, fpPos, uid);
		--FrontEnd.totalNumberOfNukes;
		smartBombTimer = cfpSmartBombTime;
	}	
	
	/**
	 * Glow fades over 1.0 s; damage sparks fade four times faster but hold while smoking, and
	 * their flicker is rerolled each frame.
	 */
	private void updateGlowing() {
		if (fpGlowFactor > 0) {
			fpGlowFactor -= GameApp.fp_deltatime; 
			fpGlowFactor = (fpGlowFactor > 0) ? fpGlowFactor : 0;
		}

		if (fpDamageSparkFactor > 0 && crashState != eCrashSmoking) {
			fpDamageSparkFactor -= GameApp.fp_deltatime << 2; 
			fpDamageSparkFactor = (fpDamageSparkFactor > 0) ? fpDamageSparkFactor : 0;
		}

		if (fpDamageSparkFactor > 0) {
			fpDamageSparkFlicker = GameLogic.randRange(0x80, 0xff);
		}
	}

	private void updateGroundParticleSpawning() {
		int dt = GameApp.fp_deltatime;
		
		fpDustParticleSpawnTimer -= dt; 
		fpDustParticleSpawnTimer = (fpDustParticleSpawnTimer > 0) ? fpDustParticleSpawnTimer : 0;
		
		// A puff is tried only when the timer is zero and isSpeedInRange(2097152) is false.
		if (fpDustParticleSpawnTimer == 0) {
			if (!isSpeedInRange(2097152)) {
				// check if we are near ground surface & spawn particles if we are.
				int h = getHeightAboveGround(false, false, false);
				
				// Needs ground within 6.0 and a ground hit that is not an object; scale is (6.0 −
				// height) / 6, e.g. 3.0 above gives 0.5.
				if (h < 393216 && world.ghReq.hitObj == null) {
					// scale the dust by distance from ground
					int scale = (393216 - h) / 6;
					
					GameScreen.effects.create(Effects.ePresetGroundDust, 1, world.ghReq.fpHitPos, scale);
				
					fpDustParticleSpawnTimer = cfpDustParticleTime;
				}
			}
		}
	}
	
	/**
	 * amount is 1 − health / 50.0, e.g. 25.0 health gives 0.5; sparks, smoke size and tilt wibble
	 * all grow with it.
	 */
	private void updateLowEnergyFX() {
		// damage sparks, smoke and angle wibble that grow stronger as health gets lower
		
		int amount = 65536 - (int)(((long)fpHealth << 16) / cfpLowEnergyAlertThreshold);

		if (GameLogic.randRange(0, 10) == 0) {
			// When randRange(0, 10) gives 0, the spark factor is raised, never lowered, to at
			// least the larger of amount and 0.25.
			fpDamageSparkFactor = (fpDamageSparkFactor > ((amount > 0x4000) ? amount : 0x4000)) ? fpDamageSparkFactor : ((amount > 0x4000) ? amount : 0x4000);
		}
		
		// The spark chance rises with amount, reaching about half at 1.0.
		if (GameLogic.randRange(0, 131072) < amount) {
			int i = (GameLogic.randRange(0, 3) == 0) ? Effects.ePresetNeonSpark : Effects.ePresetFireySpark;
			
			int ang = GameLogic.randAngle();
			int fpSin = FixedPoint.sinLut(ang);
			
			int fpCos = FixedPoint.sinLut(4194304 + ang);
			
			// Sparks land on an ellipse 4.0 across and 3.0 down from the craft.
			tempPos[0] = fpPos[0] + (fpSin * 4);
			tempPos[1] = fpPos[1] + (fpCos * 3);
			
			GameScreen.effects.create(i, 4, tempPos, 32768);
		}

		
		int smokeRandAmount = 2;
		if (GameLogic.randRange(0, smokeRandAmount) == 0) {
			int fx = Effects.ePresetLowHealthSmokeTrail;
			tempPos[0] = fpPos[0] + GameLogic.randRange(-131072, 131072);
			tempPos[1] = fpPos[1] + GameLogic.randRange(-98304, 98304);
			
			// Smoke scale is 1.0 plus amount.
			GameScreen.effects.create(fx, 1, tempPos, 65536 + amount);
		}
		
		// make dying wibble get stronger as health gets lower
		int fpAngleWibbleRange = FixedPoint.linearInterpolate(amount, 1048576, 4194304);
		// The range runs from 1/16 to 1/4 turn, e.g. amount 0.5 gives ±2621440.
		fpDyingAngleWibble = GameLogic.randRange(-fpAngleWibbleRange, fpAngleWibbleRange);
	}
	
	/**
	 * Past a trigger edge the craft enters a forced turn and the turn-around text is shown; top
	 * wins over the sides and left over right. While turning, each edge flag clears once the craft
	 * is back past that trigger plus its margin, e.g. the left flag clears at X ≥ 104.0, and the
	 * turn ends when none remain.
	 */
	private void checkWorldLimits() {
		boolean pastLeftEdge = fpPos[0] < fpTurnAroundTriggerPointMinX; 
		boolean pastRightEdge = fpPos[0] > fpTurnAroundTriggerPointMaxX;
		boolean pastTopEdge = fpPos[1] < fpTurnAroundTriggerPointMinY;

		boolean pastLeftMargin = fpPos[0] < fpTurnAroundTriggerPointMinX + cfpTurnAroundExitMarginX;
		boolean pastRightMargin = fpPos[0] > fpTurnAroundTriggerPointMaxX - cfpTurnAroundExitMarginX;
		boolean pastTopMargin = fpPos[1] < fpTurnAroundTriggerPointMinY + cfpTurnAroundExitMarginY;
		
		// see if we have left an edge because we are turning away from it
		if (inForcedTurn) {
			if ((forcedTurnDirFlags & cForcedTurnLeftEdge) != 0 && !pastLeftMargin) {
				forcedTurnDirFlags &= ~cForcedTurnLeftEdge;
			}
			
			if ((forcedTurnDirFlags & cForcedTurnRightEdge) != 0 && !pastRightMargin) {
				forcedTurnDirFlags &= ~cForcedTurnRightEdge;
			}
			
			if ((forcedTurnDirFlags & cForcedTurnTopEdge) != 0 && !pastTopMargin) {
				forcedTurnDirFlags &= ~cForcedTurnTopEdge;
			}
			
			if (forcedTurnDirFlags == 0) {
				inForcedTurn = false;
			}
			
		} else if (pastLeftEdge || pastRightEdge || pastTopEdge) {
			
			GameApp.gameScreen.addWorldTextMessageFixed(strTurnAround, 0xffff1010, false);
			
			inForcedTurn = true;
			
			if (pastTopEdge) {
				forcedTurnDirFlags = cForcedTurnTopEdge;
				
			} else {
				forcedTurnDirFlags = (pastLeftEdge) ? cForcedTurnLeftEdge : cForcedTurnRightEdge; 
			}
		}	
	}
		
	public void notifyNearDeathZone() {
		gotDeathZoneWarning = true;
	}
		
	/**
	 * A nearby special SAM ends any power-up at once.
	 */
	public void notifyNearSpecialSAM() {
		// kill power up
		fpPowerUpTime = 0;
	}

	public void requestScrapeSound() {
		fpScrapeSoundTimer = 16384;
	}
	
	/**
	 * Keeps the scrape loop playing until the timer set by requestScrapeSound runs out.
	 */
	private void updateSound() {
		if (fpScrapeSoundTimer > 0) {
			// scrape loop sound
			GameSoundManager.sfxPlayObject(this, 144);
					
			fpScrapeSoundTimer -= GameApp.fp_deltatime; 
			fpScrapeSoundTimer = (fpScrapeSoundTimer > 0) ? fpScrapeSoundTimer : 0;
		}
	}
	
	public void printDebugText(boolean toConsole) {
	}
	
	// storage stuff
	public void saveState(DataOutputStream outputStream) throws IOException {
		// Field order must match loadState exactly; grabbed objects are written as indices from
		// GameLogic.getObjSaveIndex and collision bodies are not written.
		super.saveState(outputStream);
		
		outputStream.writeInt(animSetClaw);
		animSpriteClaw.saveState(outputStream);

		GameApp.outputStreamWriteIntArray(outputStream, fpPosClaw);
		GameApp.outputStreamWriteIntArray(outputStream, fpPosClawGrab);

		outputStream.writeInt(fpRotClaw);
		outputStream.writeInt(fpScaleClaw);

		GameApp.outputStreamWriteIntArray(outputStream, fpVelClaw);
		
		outputStream.writeInt(animSetLink);
		for (int i = 0; i < cNumLinks; i++) animSpriteLinks[i].saveState(outputStream);

		for (int i = 0; i < cNumLinks; i++) links[i].saveState(outputStream);

		outputStream.writeInt(clawState);
		outputStream.writeInt(chainState);

		outputStream.writeInt(GameLogic.getObjSaveIndex(lastGrabbedObj));
		outputStream.writeInt(GameLogic.getObjSaveIndex(grabbedObj));

		outputStream.writeInt(fpChainAttachOffset);
		outputStream.writeInt(fpCurrentClawScale);

		outputStream.writeInt((grabbedObjLocked) ? 1 : 0);

		outputStream.writeInt(fpGrabbedObjStuckAmount);
		outputStream.writeInt(fpClawStuckAmount);
		
		outputStream.writeInt((forceDrop) ? 1 : 0);
		outputStream.writeInt((forceRetract) ? 1 : 0);
		
		outputStream.writeInt((chainSlowExpand) ? 1 : 0);
		outputStream.writeInt(fpGrabLockTimer);
		
		GameApp.outputStreamWriteIntArray(outputStream, fpOldGrabbedObjPos);
		GameApp.outputStreamWriteIntArray(outputStream, tempGrabbedObjPos);
		
		outputStream.writeInt(tempGrabbedObjRot);
		
		outputStream.writeInt((chainAffectedByCollision) ? 1 : 0);

		outputStream.writeInt((hasSuperClaw) ? 1 : 0);
		
		GameApp.outputStreamWriteIntArray(outputStream, fpLastGoodPos);
		
		outputStream.writeInt(fpBlendedIdleFrame);
		outputStream.writeInt(fpIdleWibblePhase);
		outputStream.writeInt(fpHitReactWibbleFactor);

		outputStream.writeInt(fpHealth);
		outputStream.writeInt(fpHealthDrainRate);
		outputStream.writeInt(fpMaxHealth);

		outputStream.writeInt(fpMovementSpeedFast);
		outputStream.writeInt(fpMovementSpeedSlow);
		
		sprDeathSpark.saveState(outputStream);

		outputStream.writeInt(crashState);
		outputStream.writeInt(fpCrashStateTime);
		outputStream.writeInt(fpCrashParticleSpawnTimer);

		outputStream.writeInt(fpDamageSparkFactor);
		outputStream.writeInt(fpDyingAngleWibble);
		
		outputStream.writeInt(fpAbductPauseTimer);
		outputStream.writeInt(fpAbductParticleTimer);
		
		outputStream.writeInt(fpGlowFactor);
		
		outputStream.writeInt(abductedObjCollideType);
		outputStream.writeInt((abductedObjInCollWorld) ? 1 : 0);
		outputStream.writeInt(fpDustParticleSpawnTimer);
		outputStream.writeInt(fpScrapeSoundTimer);
		
		outputStream.writeInt(fpTurnAroundTriggerPointMinX);
		outputStream.writeInt(fpTurnAroundTriggerPointMaxX);
		outputStream.writeInt(fpTurnAroundTriggerPointMinY);
		
		outputStream.writeInt(inForcedTurn ? 1 : 0);
		outputStream.writeInt(forcedTurnDirFlags);
		outputStream.writeInt(fpPowerUpTime);
		outputStream.writeInt(ultimatePower ? 1 : 0);
		
		outputStream.writeInt(smartBombTimer);
		
		outputStream.writeInt(samWarningTimer);
		outputStream.writeInt(gotDeathZoneWarning ? 1 : 0);
	}

	/**
	 * Reads in saveState's order. initChain runs after the link sprites load, wiring the links
	 * before their saved state is read; the Up state and attach offset it sets are then replaced
	 * by saved values. Collision bodies are rebuilt from the loaded positions, so collBody and
	 * collBodyClaw must already exist.
	 */
	public void loadState(DataInputStream inputStream) throws IOException {
		super.loadState(inputStream);
		
		animSetClaw = inputStream.readInt();
		animSpriteClaw.loadState(inputStream, AnimData.animSets[animSetClaw]);

		GameApp.inputStreamReadIntArray(inputStream, fpPosClaw);
		GameApp.inputStreamReadIntArray(inputStream, fpPosClawGrab);

		fpRotClaw = inputStream.readInt();
		fpScaleClaw = inputStream.readInt();

		GameApp.inputStreamReadIntArray(inputStream, fpVelClaw);
		
		// initialise links to default states before loading them
		animSetLink = inputStream.readInt();
		for (int i = 0; i < cNumLinks; i++) {
			animSpriteLinks[i].loadState(inputStream, AnimData.animSets[animSetLink]);
		}
		// Must come after the link sprite reads and before the link state reads, to keep the
		// stream order.
		initChain();
		
		for (int i = 0; i < cNumLinks; i++) {
			links[i].loadState(inputStream);
		}

		clawState = inputStream.readInt();
		chainState = inputStream.readInt();

		// Objects are looked up by saved index, so the other objects must already be restored.
		lastGrabbedObj = GameLogic.getObjFromSaveIndex(inputStream.readInt());
		grabbedObj = GameLogic.getObjFromSaveIndex(inputStream.readInt()); 

		fpChainAttachOffset = inputStream.readInt();
		fpCurrentClawScale = inputStream.readInt();

		grabbedObjLocked = inputStream.readInt() != 0;

		fpGrabbedObjStuckAmount = inputStream.readInt();
		fpClawStuckAmount = inputStream.readInt();
		
		forceDrop = inputStream.readInt() != 0;
		forceRetract = inputStream.readInt() != 0;
		
		chainSlowExpand = inputStream.readInt() != 0;
		fpGrabLockTimer = inputStream.readInt();
		
		GameApp.inputStreamReadIntArray(inputStream, fpOldGrabbedObjPos);
		GameApp.inputStreamReadIntArray(inputStream, tempGrabbedObjPos);
		
		tempGrabbedObjRot = inputStream.readInt();
		
		chainAffectedByCollision = inputStream.readInt() != 0;
		
		hasSuperClaw = inputStream.readInt() != 0;
		
		GameApp.inputStreamReadIntArray(inputStream, fpLastGoodPos);

		fpBlendedIdleFrame = inputStream.readInt();
		fpIdleWibblePhase = inputStream.readInt();
		fpHitReactWibbleFactor = inputStream.readInt();

		fpHealth = inputStream.readInt();
		fpHealthDrainRate = inputStream.readInt();
		fpMaxHealth = inputStream.readInt();
		
		fpMovementSpeedFast = inputStream.readInt();
		fpMovementSpeedSlow = inputStream.readInt();

		// The spark sprite loads against the effects image table, not an animation set.
		sprDeathSpark.loadState(inputStream, GameScreen.effects.getGfxTable());
		
		crashState = inputStream.readInt();
		fpCrashStateTime = inputStream.readInt();
		fpCrashParticleSpawnTimer = inputStream.readInt();

		fpDamageSparkFactor = inputStream.readInt();
		fpDyingAngleWibble = inputStream.readInt();
		
		fpAbductPauseTimer = inputStream.readInt();
		fpAbductParticleTimer = inputStream.readInt();
		
		fpGlowFactor = inputStream.readInt();	
		
		abductedObjCollideType = inputStream.readInt();
		abductedObjInCollWorld = inputStream.readInt() != 0;
		fpDustParticleSpawnTimer = inputStream.readInt();
		fpScrapeSoundTimer = inputStream.readInt();
		
		fpTurnAroundTriggerPointMinX = inputStream.readInt();
		fpTurnAroundTriggerPointMaxX = inputStream.readInt();
		fpTurnAroundTriggerPointMinY = inputStream.readInt();
		
		inForcedTurn = inputStream.readInt() != 0;
		forcedTurnDirFlags = inputStream.readInt();
		fpPowerUpTime = inputStream.readInt();
		ultimatePower = inputStream.readInt() != 0;
		
		smartBombTimer = inputStream.readInt();
		
		samWarningTimer = inputStream.readInt();
		gotDeathZoneWarning = inputStream.readInt() != 0;
		
		// Collision is rebuilt from the loaded position and claw pose.
		collBody.initInstance(getCollData(), this);
		collBodyClaw.initInstance(CollData.get(animSetClaw, 0), fpPosClaw, fpRotClaw, fpScale, false);
		
		GameApp.gameScreen.setHealthBarPerc((fpHealth >> 16) / 3); 
		GameApp.gameScreen.snapHealthBarToCurrentValue();
	}

}

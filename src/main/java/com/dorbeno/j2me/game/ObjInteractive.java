/*
 * Defines the grabbable, destructible world props (boulders, vehicles, trailers, drums, pipes,
 * crates and roadside signs) as one GameObj subclass whose per-subtype behaviour comes from the
 * cSpawnData table. initNewObj reads the table row for subType to set mass, scale, hit counts,
 * flags and collision, and the overridden grabbed and dropped hooks react when the claw picks the
 * object up or lets it go. Hits go through triggerNextDamageState, which plays subtype-specific
 * effects and debris and then passes a delay to triggerNextDamageStateInternal;
 * onDamageStateChanged awards points and deletes the object when it is destroyed. Burning is a
 * two-step path: a destroying hit starts fpOnFireTimer, process counts it down in updateOnFire,
 * and when it expires triggerNextDamageState runs again to explode. Attached signs stay static
 * until notifyPullAnchoredObj has built up enough pull time to call detachSign. saveState and
 * loadState must write and read the same fields in the same order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ObjInteractive extends GameObj
{
	public static final int REMOVEeTypeMineTest = 0;

	/**
	 * Subtype ids double as row indexes into cSpawnData, so each id must match the position of its
	 * row; eNumTypes (37) is the row count and the upper bound of the flag-building loops. Flags
	 * are single bits combined in column eParamFlags, and eParam* are column indexes. Time
	 * constants are 16.16 fixed point: 65536 * 2.0f is 131072, two seconds.
	 */
	public static final int eNumTypes = 37,

	// sub types
	eTypeBoulder0 = 1, eTypeCar = 2, eTypePoliceCar = 7, eTypeTank = 8,

	eTypeBoulderA = 3, eTypeBoulderB = 4, eTypeBoulderC = 5, eTypeBoulderD = 6,

	eTypeTrailer1 = 9, eTypeTrailer2 = 10, eTypeCaravan1 = 11, eTypeBigBoulder1 = 12, eTypeBigBoulder2 = 13, eTypeBigBoulder3 = 14, eTypeBigBoulder4 = 15, eTypeBail = 16, eTypeTractor = 17, eTypeFuelTruck = 18, eTypeOilDrum = 19, eTypeCasinoSign1 = 20, eTypeCasinoSign2 = 21, eTypeStripBarSign = 22, eTypePipe = 23, eTypeArmyJeep = 24, eTypeArmyCanvasTruck = 25, eTypeArmyOilTruck = 26, eTypeCorvette = 27, eTypePickup = 28, eTypePontiac = 29, eTypeSedan = 30, eTypeMobCar = 31, eTypeDonutSign = 32, eTypeTankElite = 33, eTypeSuperBoulder = 34, eTypeA51ReactorVessel = 35, eTypeA51Crate = 36,

	// flags
	eFlagCanRotate = 1,
			eFlagHasDamageStates = 1 << 1,
			eFlagIsAttachedSign = 1 << 2,
			eFlagIsNeonSign = 1 << 3,
			eFlagNoRandomFlip = 1 << 4,
			eFlagSpawnAtRest = 1 << 5,
			eFlagSpawnAtRestLate = 1 << 6,
			eFlagIsVehicle = 1 << 7,
			eFlagIsBoulder = 1 << 8,

	// spawn data array indexes
	eParamAnimSet = 0, eParamAwardPoints = 1,
			eParamDropHealthPerc = 2,
			eParamMass = 3, eParamScaleMin = 4, eParamScaleMax = 5,
			eParamHitPointsChangeState = 6, eParamHitPointsDestroy = 7,
			eParamMaterial = 8, eParamVehicleDebrisType = 9, eParamFlags = 10,

	// how long an object burns before it explodes
	cfpOnFireTimeMin = (int) (65536 * 2.0f),
	cfpOnFireTimeMax = (int) (65536 * 3.0f),

	// how often to create fire FX when on fire
	cfpFireSpawnTime = (int) (65536 * 0.1f),
	cfpFireSpawnRate = (int) (65536 * 10.0f),

	// energy given by a random health drop
	cfpRandomHealthAmount = (int) (65536 * 50.0f);

	/**
	 * A drop scale of 1.0 passes the claw velocity through unchanged on a normal drop; the tractor
	 * offsets place the wheel that comes off in the object's local space before transformPoint.
	 */
	public static final int cfpDropVelScale = FixedPoint.stringToFP("1.0"),

	cfpTractorWheelOffsetX = FixedPoint.stringToFP("-2.125"),
			cfpTractorWheelOffsetY = FixedPoint.stringToFP("1.75");

	/**
	 * Local X offsets, one per fuel truck wheel, all sharing cfpFuelTruckWheelOffsetY; the wheel
	 * loop reads exactly cNumFuelTruckWheels entries, so the array length and that count must stay
	 * equal.
	 */
	public static final int[] cfpFuelTruckWheelOffsetX = new int[] {
			FixedPoint.stringToFP("-12.875"), FixedPoint.stringToFP("-10"),
			FixedPoint.stringToFP("0.75"), FixedPoint.stringToFP("3.75"),
			FixedPoint.stringToFP("13.25") };

	public static final int cNumFuelTruckWheels = 5;

	/**
	 * cfpMaxSignPullTime is compared against the pull time summed across frames, so one second of
	 * pulling detaches a sign. cfpMaxDetachTime caps fpDetachTime, so the counter stops growing
	 * after a sign has been loose for a long time.
	 */
	public static final int cfpFuelTruckWheelOffsetY = FixedPoint.stringToFP("3.375"),

	// time a sign can be pulled on before it breaks off
	cfpMaxSignPullTime = FixedPoint.stringToFP("1"),
			cfpMaxDetachTime = FixedPoint.stringToFP("10000"),
			cfpMaximumScreenShakeDistance = FixedPoint.stringToFP("40");

	// per sub type: anim set, award points, health drop percentage, mass,
	// scale min, scale max, hits to change state, hits to destroy,
	// material, vehicle debris type, flags
	public static final int[][] cSpawnData =
			{

			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, // unused
					{ 6, 0, 0, FixedPoint.stringToFP("0.25"), 65536, 65536, 8, 8, 3, -1,
							(eFlagCanRotate | eFlagIsBoulder) }, // boulder0
					{ 7, 200, 0, FixedPoint.stringToFP("2.0"), 65536, 65536, 3, 4, 2, 0,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagIsVehicle) }, // car
					{ 8, 0, 0, FixedPoint.stringToFP("4.0"), FixedPoint.stringToFP("0.9"), FixedPoint.stringToFP("1.1"), 8, 12, 3, -1,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagSpawnAtRestLate | eFlagIsBoulder) }, // boulderA
					{ 8, 0, 0, FixedPoint.stringToFP("3.0"), FixedPoint.stringToFP("0.7"), FixedPoint.stringToFP("0.8"), 8, 12, 3, -1,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagSpawnAtRestLate | eFlagIsBoulder) }, // boulderB
					{ 8, 0, 0, FixedPoint.stringToFP("2.0"), FixedPoint.stringToFP("0.52"), FixedPoint.stringToFP("0.58"), 4, 8, 3, -1,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagSpawnAtRestLate | eFlagIsBoulder) }, // boulderC
					{ 8, 0, 0, FixedPoint.stringToFP("1.0"), FixedPoint.stringToFP("0.35"), FixedPoint.stringToFP("0.39"), 4, 8, 3, -1,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagSpawnAtRestLate | eFlagIsBoulder) }, // boulderD
					{ 12, 250, 0, FixedPoint.stringToFP("2.0"), 65536, 65536, 3, 4, 2, 22,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagIsVehicle) }, // police car
					{ 13, 500, 10, FixedPoint.stringToFP("4.0"), 65536, 65536, 3, 4, 2, -1,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagIsVehicle) }, // tank
					{ 47, 350, 0, FixedPoint.stringToFP("4.0"), 65536, 65536, 2, 4, 2, -1,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagSpawnAtRest) }, // trailer1
					{ 48, 350, 0, FixedPoint.stringToFP("4.0"), 65536, 65536, 2, 3, 2, -1,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagSpawnAtRest) }, // trailer2
					{ 49, 250, 0, FixedPoint.stringToFP("3.0"), 65536, 65536, 2, 3, 2, -1,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagSpawnAtRest) }, // caravan1
					{ 50, 0, 0, FixedPoint.stringToFP("12.0"), 65536, 65536, 20, 24, 3, -1,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagSpawnAtRestLate | eFlagIsBoulder) }, // big boulder1
					{ 50, 0, 0, FixedPoint.stringToFP("9.0"), 49152, 49152, 16, 20, 3, -1,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagSpawnAtRestLate | eFlagIsBoulder) }, // big boulder2
					{ 50, 0, 0, FixedPoint.stringToFP("6.0"), 32768, 32768, 12, 16, 3, -1,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagSpawnAtRestLate | eFlagIsBoulder) }, // big boulder3
					{ 50, 0, 0, FixedPoint.stringToFP("3.0"), 16384, 16384, 8, 12, 3, -1,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagSpawnAtRestLate | eFlagIsBoulder) }, // big boulder4
					{ 51, 0, 0, FixedPoint.stringToFP("0.3"), 65536, 65536, 1, 2, 5, -1,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagSpawnAtRestLate) }, // bail
					{ 52, 150, 0, FixedPoint.stringToFP("2.0"), 65536, 65536, 4, 6, 2, -1,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagIsVehicle) }, // tractor
					{ 54, 500, 10, FixedPoint.stringToFP("4.0"), 65536, 65536, 3, 4, 2, -1,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagIsVehicle) }, // fuel truck
					{ 56, 0, 5, FixedPoint.stringToFP("0.5"), 65536, 65536, 2, 2, 2, -1,
							(eFlagCanRotate | eFlagSpawnAtRest) }, // oil drum
					{ 60, 500, 0, FixedPoint.stringToFP("5.0"), 81920, 81920, 24, 24, 2, -1,
							(eFlagCanRotate | eFlagIsAttachedSign | eFlagIsNeonSign | eFlagNoRandomFlip) }, // casino sign1
					{ 61, 500, 0, FixedPoint.stringToFP("5.0"), 81920, 81920, 24, 24, 2, -1,
							(eFlagCanRotate | eFlagIsAttachedSign | eFlagIsNeonSign | eFlagNoRandomFlip) }, // casino sign2
					{ 69, 500, 0, FixedPoint.stringToFP("5.0"), 81920, 81920, 24, 24, 2, -1,
							(eFlagCanRotate | eFlagIsAttachedSign | eFlagIsNeonSign | eFlagNoRandomFlip) }, // strip bar sign
					{ 77, 0, 0, FixedPoint.stringToFP("2.0"), 65536, 65536, 8, 10, 2, -1,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagSpawnAtRest) }, // pipe
					{ 97, 200, 0, FixedPoint.stringToFP("2.0"), 65536, 65536, 3, 4, 2, 21,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagIsVehicle) }, // army jeep
					{ 98, 200, 0, FixedPoint.stringToFP("2.0"), 65536, 65536, 3, 4, 2, 20,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagIsVehicle) }, // army canvas truck
					{ 99, 200, 5, FixedPoint.stringToFP("2.0"), 65536, 65536, 3, 4, 2, 20,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagIsVehicle) }, // army oil truck
					{ 100, 200, 0, FixedPoint.stringToFP("2.0"), 65536, 65536, 3, 4, 2, 23,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagIsVehicle) }, // corvette
					{ 101, 200, 0, FixedPoint.stringToFP("2.0"), 65536, 65536, 3, 4, 2, 25,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagIsVehicle) }, // pickup
					{ 102, 200, 0, FixedPoint.stringToFP("2.0"), 65536, 65536, 3, 4, 2, 26,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagIsVehicle) }, // pontiac
					{ 103, 200, 0, FixedPoint.stringToFP("2.0"), 65536, 65536, 3, 4, 2, 27,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagIsVehicle) }, // sedan
					{ 104, 200, 0, FixedPoint.stringToFP("2.0"), 65536, 65536, 3, 4, 2, 24,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagIsVehicle) }, // mob car
					{ 108, 500, 0, FixedPoint.stringToFP("5.0"), 81920, 81920, 24, 24, 2, -1,
							(eFlagCanRotate | eFlagIsAttachedSign | eFlagNoRandomFlip) }, // donut sign
					{ 13, 1000, 10, FixedPoint.stringToFP("4.0"), 65536, 65536, 3, 4, 2, -1,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagIsVehicle) }, // elite tank
					{ 50, 0, 0, FixedPoint.stringToFP("12.0"), 81920, 81920, 20, 24, 3, -1,
							(eFlagCanRotate | eFlagHasDamageStates | eFlagSpawnAtRestLate | eFlagIsBoulder) }, // super boulder
					{ 137, 0, 0, FixedPoint.stringToFP("5.0"), 65536, 65536, 24, 24, 2, -1,
							(eFlagCanRotate | eFlagSpawnAtRestLate) }, // a51 reactor vessel
					{ 142, 0, 0, FixedPoint.stringToFP("2.0"), 65536, 65536, 5, 5, 2, -1,
							(eFlagCanRotate | eFlagSpawnAtRest) }, // a51 crate
			};

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	public boolean isSign, isNeon, isAttached, canSpawnEnergyBall, altColor, hasChangedState,
			isUnmovable, forceRest;
	/**
	 * Fire, particle, pull, detach and flicker timers are 16.16 seconds counted with
	 * GameApp.fp_deltatime. fpOnFireTimer has three meanings: above 0 the object is burning, -1
	 * marks the explosion pass once the fire is out, and 0 means not burning. fpNeonBrightness
	 * runs from 0 to 65536 and sets the glow pass tint in paint.
	 */
	public int fpOnFireTimer, fpParticleSpawnTimer, fpSignPullTime, fpSignSparkPhase, fpDetachTime,
			fpNeonBrightness, fpNeonTempFlickerTime;
	/**
	 * The obstacle a sign hangs from; it is told through notifySignDetached when the sign breaks
	 * off or is destroyed, and is then cleared so it is not told twice.
	 */
	public ObjObstacle attachParent;
	/**
	 * Set once the donut sign's proximity voice line has played, so process plays it only once per
	 * spawn.
	 */
	public boolean notifiedPlayerOfProximity;

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	public ObjInteractive()
	{
		// The collision body is created once per instance and re-initialised with initInstance on
		// spawn, after each damage state change and after loading.
		collBody = new CollBody();
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	@Override
	public void reset()
	{
		// The base reset runs first, then every per-spawn field of this class goes back to its
		// default. isSign, isNeon and isAttached are set later by initNewObj.
		super.reset();

		hasChangedState = false;
		fpOnFireTimer = 0;
		fpParticleSpawnTimer = 0;
		forceRest = false;
		fpSignPullTime = 0;
		fpDetachTime = 0;
		fpNeonTempFlickerTime = 0;
		attachParent = null;
		isUnmovable = false;
		canSpawnEnergyBall = false;
		altColor = false;
		notifiedPlayerOfProximity = false;
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	@Override
	public void removeRefs(boolean removeEverything)
	{
		super.removeRefs(removeEverything);

		// Drops the attach parent reference along with the base references, so a removed sign does
		// not keep its obstacle alive or notify it later.
		attachParent = null;
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	@Override
	public void initNewObj()
	{
		// The table row picks every per-type value. subType must be a valid row index from 1 to
		// eNumTypes - 1, because row 0 has no flags column.
		objType = eTypeInteractive;
		final int[] data = cSpawnData[subType];
		final int flags = data[eParamFlags];

		animSet = data[eParamAnimSet];
		fpMass = data[eParamMass];
		material = data[eParamMaterial];
		collideType = eCollideTypeDynamic;

		// These are cleared on every spawn because a reused instance may have been a sign before.
		isSign = isNeon = isAttached = false;

		// attached sign type
		if (((flags & eFlagIsAttachedSign) != 0))
		{
			// ignore player collisions until the sign is detached
			collideTypeFlags = ~8;

			// Attached signs start static, so physics does not move them while they hang;
			// detachSign switches them back to dynamic.
			collideType = eCollideTypeStatic;
			fpSignSparkPhase = GameLogic.randAngle();
			isSign = true;
			isNeon = ((flags & eFlagIsNeonSign) != 0);
			isAttached = true;
			// Full brightness at spawn; updateNeonFlash then moves it toward random targets.
			fpNeonBrightness = 65536;
			fpDetachTime = 0;
			fpNeonTempFlickerTime = 0;
		}

		// the super boulder can't be moved without the super claw
		isUnmovable = subType == eTypeSuperBoulder && !game.player.hasSuperClaw;

		// scale
		final int fpScaleMin = data[eParamScaleMin];
		final int fpScaleMax = data[eParamScaleMax];
		// Scale is fixed when min and max are equal, otherwise random in that range: boulderA
		// picks from 0.9 (58982) to 1.1 (72089).
		fpScale = (fpScaleMin == fpScaleMax) ? fpScaleMin : GameLogic.randRange(fpScaleMin,
				fpScaleMax);

		// random flip ?
		if ((flags & eFlagNoRandomFlip) == 0)
			facingRight = GameLogic.randBoolean();

		// Hit counts come straight from the table, so a police car changes state after 3 hits and
		// is destroyed after 4.
		numHitsToChangeState = data[eParamHitPointsChangeState];
		numHitsToDestroy = data[eParamHitPointsDestroy];

		// Signs never rotate while they are attached; detachSign restores the table's rotate flag.
		canRotate = ((flags & eFlagCanRotate) != 0) && !isSign;

		// damage states
		if ((flags & eFlagHasDamageStates) != 0)
		{
			// Both tank types pass 15 here and every other damage-state type passes 1.
			initDamageStates((subType == eTypeTank || subType == eTypeTankElite) ? 15 : 1);
		}

		// Only these five vehicle subtypes can get the alternate colour; playAnim later swaps anim
		// 1 for 18 when altColor is set.
		switch (subType)
		{
			case eTypeCar:
			case eTypePontiac:
			case eTypeMobCar:
			case eTypeCorvette:
			case eTypePickup:
			{
				// half of these get the alternate colour
				if (GameLogic.randBoolean())
				{
					altColor = true;
				}
				break;
			}

			default:
				break;
		}

		// enable collision
		collBody.initInstance(getCollData(), this);

		animState = eAnimStateNone;
		setAnimState(eAnimStateIdle);

		// initExtents runs after the idle anim state is set, and snapToGround, refreshCollision
		// and the collision-world insert follow in that order, so the object enters the world at
		// its ground position with current extents.
		initExtents(false);

		// snap to ground
		if (!isSign)
			snapToGround(true, false, false);

		// Signs skip the ground snap above and keep the position they were placed at.
		refreshCollision();

		// append to collision world
		world.insertObjToCollWorld(this);

		// start paused
		if (damageAnimID == 1)
			animSprite.pause(true);

		// set AI state
		setAIState(eAIStateIdle);

		// Objects flagged to spawn at rest, and all signs, start asleep. Types flagged
		// SpawnAtRestLate settle later through notifyCollision and processCollDamage.
		if (isSign || (flags & (eFlagSpawnAtRest)) != 0)
			atRest = true;

		// possible telefrag if there are obstacles nearby at the spawn point
		if (!isSign && collideType == eCollideTypeDynamic && objClass != eObjMovingCar)
			checkTelefrag();

		// the biggest boulders inflict extra damage
		if ((subType == eTypeBigBoulder1) || subType == eTypeSuperBoulder)
			fpDamageInflictScaleModifier = (int) (65536 * 8.0f);
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	public void setAttachParent(ObjObstacle obj)
	{
		// Called by the owning obstacle so the sign can report its own detachment or destruction
		// back to it.
		attachParent = obj;
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	@Override
	protected void aiGotoStateGrabbed()
	{
		// Grabbing the super boulder without the super claw only shows a hint; the boulder stays
		// invincible and unmovable.
		if (isUnmovable)
		{
			GameApp.gameScreen.addWorldTextMessageFixed(strNeedPowerClaw, -1, false);
		}

		// kill the spawner of the super boulder once it has been grabbed
		// with the super claw
		if (subType == eTypeSuperBoulder && !isUnmovable)
		{
			// Killing the spawner once the boulder is really taken means it is not spawned again.
			if (spawner != null)
				spawner.kill();
		}
	}
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	@Override
	protected void aiUpdateStateGrabbed()
	{
		// Only attached signs move the spark point; notifyPullAnchoredObj reads fpSignSparkPhase
		// to place the sparks.
		if (isAttachedSign())
		{
			// move the spark position along the sign, jumping randomly now
			// and then
			fpSignSparkPhase += (int) (33554432L * GameApp.fp_deltatime >> 16);
			// The phase advances by 512.0 per second and is masked to 24 bits, so it wraps instead
			// of growing; about one frame in ten it jumps to a random angle.
			fpSignSparkPhase &= 0xffffff;

			if (GameLogic.randRange(0, 9) == 0)
				fpSignSparkPhase = GameLogic.randAngle();
		}
	}
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	@Override
	protected void aiGotoStateDropped()
	{
		// Free objects inherit the claw's motion; attached signs and static objects such as the
		// unmovable boulder stay where they are.
		if (!isAttachedSign() && collideType != eCollideTypeStatic)
		{
			// if the object was swiped then blend in the swipe velocity
			if (game.fpSwipeSpeed > (10 << 16))
			{
				// Swipe throw: velocity relative to the player is blended toward the swipe
				// velocity by cfpSwipeBlend, then the player's own velocity is added back, so the
				// throw works the same while the ship is moving.
				fpVel[0] = game.player.fpVelClaw[0] - game.player.fpVel[0];
				fpVel[1] = game.player.fpVelClaw[1] - game.player.fpVel[1];
				fpVel[0] = (int) ((long) (fpVel[0]) * (65536 - cfpSwipeBlend) >> 16);
				fpVel[1] = (int) ((long) (fpVel[1]) * (65536 - cfpSwipeBlend) >> 16);

				fpVel[0] += (int) (((long) (game.fpSwipeVel[0]) * (cfpSwipeBlend)) >> 16);
				fpVel[1] += (int) (((long) (game.fpSwipeVel[1]) * (cfpSwipeBlend)) >> 16);

				fpVel[0] += game.player.fpVel[0];
				fpVel[1] += game.player.fpVel[1];

			}
			// normal drop
			else
			{
				fpVel[0] = (int) ((long) (game.player.fpVelClaw[0]) * cfpDropVelScale >> 16);
				fpVel[1] = (int) ((long) (game.player.fpVelClaw[1]) * cfpDropVelScale >> 16);
			}

			// Spin is cleared and forces reset so the object does not keep torque or pushes left
			// over from while it was held.
			fpRotSpeed = 0;

			resetAllForce();
			wakeFromRest();

			// Moving cars and tanks go back to wandering after release; everything else idles.
			if (objClass != eObjMovingCar && objClass != eObjTank)
				setAIState(eAIStateIdle);
			else
				setAIState(eAIStateWander);

			wakeFromRest();
		}
		else
		{
			// sign - stays where it is
			atRest = true;

			setAIState(eAIStateIdle);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	@Override
	protected void aiUpdateStateDropped()
	{}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	@Override
	protected void updateMovement()
	{
		// Each branch ends in the base movement update except the grabbed one, where the claw
		// positions the object and only the collision shape is refreshed.
		final int fp_deltatime = GameApp.fp_deltatime;

		if (collideType == eCollideTypeNone)
		{
			super.updateMovement();
			return;
		}

		// held by the claw
		else if (aiState == eAIStateGrabbed)
		{
			refreshCollision();
		}
		else if (!atRest)
		{
			// gravity
			fpVel[1] += (int) (3276800L * fp_deltatime >> 16);

			// Drag is applied only when the object is awake and free, after gravity, so resting
			// objects keep zero velocity.
			applyDrag();

			super.updateMovement();
		}
		else
		{
			super.updateMovement();
		}
	}

	/**
	 * Messages shown in the world: the first when a sign is torn off its parent, the second when
	 * the super boulder is grabbed without the super claw.
	 */
	public static final String strStyleBonusActivated = "STYLE BONUS ACTIVE",
			strNeedPowerClaw = "FIND THE POWER CLAW!";

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	@Override
	public void triggerNextDamageState(boolean straightToLastState, boolean onlyFX,
			boolean bulletHit, boolean explosionHit, int[] fpDamagePos)
	{
		// damage state changes are locked out until the switch delay has passed
		if (fpDamageSwitchTimer <= 0)
		{
			// bullet hits that only show FX ricochet off
			if (onlyFX && bulletHit)
			{
				// FX-only bullet hits play the material sound and impact effects and do not count
				// as damage.
				doBulletRicochetFX(fpDamagePos);
			}
			else
			{
				// don't advance a state while on fire, unless destroyed
				// outright
				if (fpOnFireTimer > 0)
				{
					// Ordinary hits on a burning object are ignored. An instant destruction hit
					// clears the timer and falls through to the explosion branch, because the fire
					// check below then sees fpOnFireTimer at 0.
					if (!instantDestructionHit)
						return;
					// remove fire time so it doesn't blow up twice
					fpOnFireTimer = 0;
				}

				// go to last state - for spawning final explosion/debris
				if (straightToLastState)
				{
					// Jumping to the last state makes this hit destroy the object; updateOnFire
					// uses this path to finish a burnt-out object.
					currentDamageState = numDamageStates - 1;
				}

				// delay before the next damage state change
				int fpDelay = 0;

				// w and h are half the sprite width and height, used as spread for debris and as
				// offsets for effects placed along the object.
				final int w = fpSpriteExtents[2] >> 1;
				final int h = fpSpriteExtents[3] >> 1;

				switch (subType)
				{
					case eTypeBoulder0:
					{
						if (onlyFX)
						{
							GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpDamagePos, fpScale >> 1);
							ObjDebris.spawn(ObjDebris.eTypeBoulder, 1, fpPos, w, h, fpScale >> 1, -1);
							GameSoundManager.sfxPlayObject(this, GameLogic.randRange(10, 11));
							break;
						}
						GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpPos, fpScale);
						ObjDebris.spawn(ObjDebris.eTypeBoulder, 6, fpPos, w, h, fpScale >> 1, -1);
						GameSoundManager.sfxPlayObject(this, GameLogic.randRange(12, 13));
						// 8192 is 0.125 s in 16.16, the lock-out before the next damage state can
						// trigger; branches that leave 0 allow the next change right away.
						fpDelay = 8192;
						break;
					}

					// vehicles
					case eTypeCar:
					case eTypePoliceCar:
					case eTypeArmyJeep:
					case eTypeArmyCanvasTruck:
					case eTypeCorvette:
					case eTypePickup:
					case eTypePontiac:
					case eTypeSedan:
					case eTypeMobCar:
					{
						if (onlyFX)
						{
							GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpDamagePos, 49152);
							ObjDebris.spawn(ObjDebris.eTypeCarMetal, 1, fpPos, 65536, 32768, fpScale, -1);
							ObjDebris.spawn(ObjDebris.eTypeCarGlass, 1, fpPos, 65536, 32768, fpScale, -1);
							GameSoundManager.sfxPlayObject(this, 19);
							break;
						}

						// A vehicle's last state here is currentDamageState 1, and at that state
						// 75 of 100 random rolls (0 to 99 below 75) lead to an explosion.
						final boolean lastState = (currentDamageState == 1);
						// destroyed vehicles usually explode, and always do
						// once they have burnt out
						boolean explosion = lastState && GameLogic.randRange(0, 99) < 75;
						// -1 is set only by updateOnFire just before it calls this method, so this
						// marks the final pass after the fire has burnt out.
						final boolean explodingAfterBeingOnFire = (fpOnFireTimer == -1);
						if (explodingAfterBeingOnFire)
							explosion = true;

						if (lastState)
							GameScreen.effects.create(Effects.ePresetSmokeCloud, 4, fpPos, 131072);

						if (explosion)
						{
							// catch fire first, explode when the fire is out
							if (!explodingAfterBeingOnFire && !instantDestructionHit)
							{
								// The first explosion roll sets the vehicle burning for 2 to 3
								// seconds instead of exploding; canSpawnEnergyBall is still set so
								// the later destruction can drop health.
								fpOnFireTimer = GameLogic.randRange(cfpOnFireTimeMin, cfpOnFireTimeMax);
							}
							else
							{
								GameScreen.effects.create(Effects.ePresetLargeExplosion, 1, fpPos, 65536);
								ObjBlastRadius.spawn(ObjBlastRadius.eTypeVehicle, fpPos, -1);
								GameSoundManager.sfxPlayObject(this, 3);
							}
							canSpawnEnergyBall = true;
						}
						else
						{
							// Without an explosion, two dust puffs go off 2.0 units to either side
							// of the centre along the object's local X axis.
							transformPointX(tempPos, -131072);
							GameScreen.effects.create(Effects.ePresetDustExplosion, 1, tempPos, 65536);
							transformPointX(tempPos, 131072);
							GameScreen.effects.create(Effects.ePresetDustExplosion, 1, tempPos, 65536);
						}

						ObjDebris.spawn(ObjDebris.eTypeCarMetal, 4, fpPos, w, h, fpScale, -1);
						ObjDebris.spawn(ObjDebris.eTypeCarGlass, 4, fpPos, w, h, fpScale, -1);
						GameSoundManager.sfxPlayObject(this, 17);

						// wreckage is only spawned once the fire has burnt out
						if (fpOnFireTimer <= 0)
						{
							// Each vehicle row names its wreck debris type, and only -1 falls back
							// to the red car debris; the car row stores 0, which is used as it is.
							int debrisChunkID = cSpawnData[subType][eParamVehicleDebrisType];
							if (debrisChunkID == -1)
								debrisChunkID = ObjDebris.eTypeCarRed;

							if (lastState)
							{
								if (altColor)
									debrisChunkID = ObjDebris.eTypeCopCar;
								// A destroyed vehicle leaves four wheel-less wreck pieces, the
								// first trailing smoke only after an explosion; an earlier state
								// drops two wheel pieces instead.
								ObjDebris.spawn(debrisChunkID, 1, fpPos, w, h, fpScale, explosion ? Effects.ePresetShortSmokeTrail : -1, ObjDebris.eSpecialTypeNoWheel, 0);
								ObjDebris.spawn(debrisChunkID, 3, fpPos, w, h, fpScale, -1, ObjDebris.eSpecialTypeNoWheel, 0);
							}
							else
								ObjDebris.spawn(debrisChunkID, 2, fpPos, w, h, fpScale, -1, ObjDebris.eSpecialTypeWheel, 0);
							fpDelay = 8192;
							break;
						}
						else
							return;
					}

					// boulders
					case eTypeBoulderA:
					case eTypeBoulderB:
					case eTypeBoulderC:
					case eTypeBoulderD:
					case eTypeBigBoulder1:
					case eTypeBigBoulder2:
					case eTypeBigBoulder3:
					case eTypeBigBoulder4:
					case eTypeSuperBoulder:
					{
						// This relies on the id order: every boulder subtype from eTypeBigBoulder1
						// (12) up, including the super boulder (34), counts as big, and big ones
						// get three times the effect scale.
						final boolean bigBoulder = (subType >= eTypeBigBoulder1);
						final int debrisType = bigBoulder ? ObjDebris.eTypeBigBoulder : ObjDebris.eTypeBoulder;
						final int scale = bigBoulder ? (fpScale * 3) : fpScale;

						if (onlyFX)
						{
							GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpDamagePos, scale * 3 >> 2);
							ObjDebris.spawn(debrisType, 1, fpPos, w, h, fpScale, -1);
							GameSoundManager.sfxPlayObject(this, GameLogic.randRange(10, 11));
							break;
						}

						final boolean lastState = (currentDamageState == 1);
						GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpPos, lastState ? (scale << 1) : scale);
						// A big boulder's last state throws 12 chunks; every other boulder hit
						// throws 6.
						ObjDebris.spawn(debrisType, (bigBoulder && lastState) ? 12 : 6, fpPos, w, h, fpScale, -1);
						GameSoundManager.sfxPlayObject(this, GameLogic.randRange(12, 13));
						fpDelay = 8192;
						break;
					}

					// tanks
					case eTypeTank:
					case eTypeTankElite:
					{
						if (onlyFX)
						{
							GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpDamagePos, 49152);
							ObjDebris.spawn(ObjDebris.eTypeCarMetal, 1, fpPos, w, h, fpScale, -1);
							ObjDebris.spawn(ObjDebris.eTypeCarGlass, 1, fpPos, w, h, fpScale, -1);
							GameSoundManager.sfxPlayObject(this, 17);
							break;
						}

						// Tanks use numDamageStates - 1 as their last state, unlike the other
						// vehicles, which test for state 1.
						final boolean lastState = (currentDamageState == numDamageStates - 1),
								explodingAfterBeingOnFire = (fpOnFireTimer == -1);

						if (lastState)
						{
							// catch fire first, explode when the fire is out
							if (!explodingAfterBeingOnFire && !instantDestructionHit)
							{
								fpOnFireTimer = GameLogic.randRange(cfpOnFireTimeMin,
										cfpOnFireTimeMax);
							}
							else
							{
								GameScreen.effects.create(Effects.ePresetSmokeCloud, 4, fpPos, 131072);
								GameScreen.effects.create(Effects.ePresetLargeExplosion, 1, fpPos, 65536);
								ObjBlastRadius.spawn(ObjBlastRadius.eTypeDefault, fpPos, -1);
								GameSoundManager.sfxPlayObject(this, 3);

								canSpawnEnergyBall = true;

								// elite tank debris is tinted
								final int debrisColor = (subType == eTypeTankElite) ? 0xFFC00000 : 0;
								// Elite tank debris gets a red tint; 0 leaves the normal tank
								// debris colours.
								ObjDebris.spawn(ObjDebris.eTypeTank, 4, fpPos, w, h, fpScale, -1, ObjDebris.eSpecialTypeNone, debrisColor);
								ObjDebris.spawn(ObjDebris.eTypeTank, 3, fpPos, w, h, fpScale, Effects.ePresetShortSmokeTrail, ObjDebris.eSpecialTypeNone, debrisColor);
								ObjDebris.spawn(ObjDebris.eTypeTank, 1, fpPos, w, h, fpScale, Effects.ePresetLongSmokeTrail, ObjDebris.eSpecialTypeNone, debrisColor);
							}
						}
						else
						{
							transformPointX(tempPos, -196608);
							GameScreen.effects.create(Effects.ePresetDustExplosion, 1, tempPos, 65536);
							transformPointX(tempPos, 196608);
							GameScreen.effects.create(Effects.ePresetDustExplosion, 1, tempPos, 65536);

							// turret flies off
							if (objClass == eObjTank)
							{
								final ObjTank thisTank = (ObjTank) this;
								thisTank.spawnTurretDebris();
							}
						}

						ObjDebris.spawn(ObjDebris.eTypeCarMetal, 8, fpPos, w, h, fpScale, -1);
						ObjDebris.spawn(ObjDebris.eTypeCarGlass, 4, fpPos, w, h, fpScale, -1);
						GameSoundManager.sfxPlayObject(this, 17);

						// As for vehicles, a burning tank returns without advancing its damage
						// state until the fire expires.
						if (fpOnFireTimer <= 0)
						{
							fpDelay = 8192;
							break;
						}
						else
							return;
					}

					// trailers
					case eTypeTrailer1:
					case eTypeTrailer2:
					case eTypeCaravan1:
					{
						if (onlyFX)
						{
							GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpDamagePos, 49152);
							ObjDebris.spawn(ObjDebris.eTypeCarMetal, 1, fpPos, w, h, fpScale, -1);
							ObjDebris.spawn(ObjDebris.eTypeCarGlass, 1, fpPos, w, h, fpScale, -1);
							GameSoundManager.sfxPlayObject(this, 17);
							break;
						}

						final boolean lastState = (currentDamageState == 1);
						if (lastState)
							GameScreen.effects.create(Effects.ePresetSmokeCloud, 4, fpPos, 131072);

						// Dust bursts sit half of the half-width (a quarter of the full width)
						// either side of centre, so they scale with the trailer's size.
						transformPointX(tempPos, -w >> 1);
						GameScreen.effects.create(Effects.ePresetDustExplosion, 1, tempPos, 131072);
						transformPointX(tempPos, w >> 1);
						GameScreen.effects.create(Effects.ePresetDustExplosion, 1, tempPos, 131072);
						GameSoundManager.sfxPlayObject(this, 17);

						if (lastState)
						{
							ObjDebris.spawn(ObjDebris.eTypeTrailer, 4, fpPos, w, h, fpScale, Effects.ePresetShortSmokeTrail);
							ObjDebris.spawn(ObjDebris.eTypeTrailer, 4, fpPos, w, h, fpScale, -1);

							// occasional power up
							if (GameLogic.randRange(0, 9) == 0)
								Spawner.spawnRandomPowerUp(fpPos);
						}

						ObjDebris.spawn(ObjDebris.eTypeCarMetal, 4, fpPos, w, h, fpScale, -1);
						ObjDebris.spawn(ObjDebris.eTypeCarGlass, 4, fpPos, w, h, fpScale, -1);
						fpDelay = 8192;
						break;
					}

					case eTypeBail:
					{
						if (onlyFX)
						{
							GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpDamagePos, fpScale * 3 >> 2);
							ObjDebris.spawn(ObjDebris.eTypeBail, 8, fpPos, w, h, fpScale, -1);
							break;
						}

						final boolean lastState = (currentDamageState == 1);
						GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpPos, lastState ? (fpScale << 1) : fpScale);
						ObjDebris.spawn(ObjDebris.eTypeBail, lastState ? 16 : 8, fpPos, w, h, fpScale, -1);
						// The bale always breaks into loose hay, 16 pieces on the last state and 8
						// before it.
						GameSoundManager.sfxPlayObject(this, 87);
						fpDelay = 8192;
						break;
					}

					case eTypeTractor:
					{
						if (onlyFX)
						{
							GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpDamagePos, 49152);
							ObjDebris.spawn(ObjDebris.eTypeCarMetal, 1, fpPos, 65536, 32768, fpScale, -1);
							ObjDebris.spawn(ObjDebris.eTypeCarGlass, 1, fpPos, 65536, 32768, fpScale, -1);
							GameSoundManager.sfxPlayObject(this, 17);
							break;
						}

						final boolean lastState = (currentDamageState == 1);
						// The tractor uses the same 75 percent explosion roll and
						// burn-then-explode flow as the other vehicles, but a blast radius of the
						// default type.
						boolean explosion = lastState && GameLogic.randRange(0, 99) < 75;
						final boolean explodingAfterBeingOnFire = (fpOnFireTimer == -1);
						if (explodingAfterBeingOnFire)
							explosion = true;

						if (lastState)
							GameScreen.effects.create(Effects.ePresetSmokeCloud, 4, fpPos, 131072);

						if (explosion)
						{
							if (!explodingAfterBeingOnFire && !instantDestructionHit)
							{
								fpOnFireTimer = GameLogic.randRange(cfpOnFireTimeMin, cfpOnFireTimeMax);
							}
							else
							{
								GameScreen.effects.create(Effects.ePresetLargeExplosion, 1, fpPos, 65536);
								ObjBlastRadius.spawn(ObjBlastRadius.eTypeDefault, fpPos, -1);
								GameSoundManager.sfxPlayObject(this, 3);
								canSpawnEnergyBall = true;
							}
						}
						else
						{
							transformPointX(tempPos, -131072);
							GameScreen.effects.create(Effects.ePresetDustExplosion, 1, tempPos, 65536);
							transformPointX(tempPos, 131072);
							GameScreen.effects.create(Effects.ePresetDustExplosion, 1, tempPos, 65536);
						}

						GameSoundManager.sfxPlayObject(this, 17);
						ObjDebris.spawn(ObjDebris.eTypeCarMetal, 4, fpPos, w, h, fpScale, -1);
						ObjDebris.spawn(ObjDebris.eTypeCarGlass, 4, fpPos, w, h, fpScale, -1);

						if (fpOnFireTimer <= 0)
						{
							if (lastState)
							{
								ObjDebris.spawn(ObjDebris.eTypeTractor, 4, fpPos, w, h, fpScale, explosion ? Effects.ePresetShortSmokeTrail : -1, ObjDebris.eSpecialTypeNoWheel, 0);
							}
							else
							{
								// a wheel comes off
								transformPoint(tempPos, cfpTractorWheelOffsetX, cfpTractorWheelOffsetY);
								// The wheel is spawned at the transformed wheel offset with zero
								// spread, so it leaves from the wheel's own position.
								ObjDebris.spawn(ObjDebris.eTypeTractor, 1, tempPos, 0, 0, fpScale, -1, ObjDebris.eSpecialTypeWheel, 0);
							}
							fpDelay = 8192;
							break;
						}
						else
							return;
					}

					case eTypeFuelTruck:
					{
						if (onlyFX)
						{
							GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpDamagePos, 49152);
							ObjDebris.spawn(ObjDebris.eTypeCarMetal, 1, fpPos, 65536, 32768, fpScale, -1);
							ObjDebris.spawn(ObjDebris.eTypeCarGlass, 1, fpPos, 65536, 32768, fpScale, -1);
							GameSoundManager.sfxPlayObject(this, 17);
							break;
						}

						// The fuel truck always explodes on its last state: it sets the fire
						// first, and the burnt-out pass or an instant destruction hit produces the
						// blasts.
						final boolean lastState = (currentDamageState == 1),
								explodingAfterBeingOnFire = (fpOnFireTimer == -1);

						if (lastState)
						{
							if (!explodingAfterBeingOnFire && !instantDestructionHit)
							{
								fpOnFireTimer = GameLogic.randRange(cfpOnFireTimeMin, cfpOnFireTimeMax);
							}
							else
							{
								GameScreen.effects.create(Effects.ePresetSmokeCloud, 4, fpPos, 196608);

								// chain of explosions along the truck
								for (int i = -w; i <= w; i += w >> 1)
								{
									transformPointX(tempPos, i);
									tempPos[0] += GameLogic.randRange(-262144, 262144);
									tempPos[1] += GameLogic.randRange(-262144, 262144);
									// An i of 1 or -1 is treated as the centre.
									if ((i < 0 ? -i : i) == 1)
										i = 0;
									final int size = (i == 0) ? 163840 : GameLogic.randRange(98304, 196608);
									GameScreen.effects.create((i == 0) ? Effects.ePresetLargeExplosion : Effects.ePresetSmallExplosion, 1, tempPos, size);
								}
								canSpawnEnergyBall = true;
								ObjBlastRadius.spawn(ObjBlastRadius.eTypeDefault, fpPos, -1);
								GameSoundManager.sfxPlayObject(this, 3);
							}
						}
						else
						{
							// Earlier hits put a dust puff at each of the same five points without
							// jitter.
							for (int i = -w; i <= w; i += w >> 1)
							{
								transformPointX(tempPos, i);
								GameScreen.effects.create(Effects.ePresetDustExplosion, 1, tempPos, 65536);
							}
						}

						GameSoundManager.sfxPlayObject(this, 17);
						ObjDebris.spawn(ObjDebris.eTypeCarMetal, 8, fpPos, w, h, fpScale, -1);
						ObjDebris.spawn(ObjDebris.eTypeCarGlass, 8, fpPos, w, h, fpScale, -1);

						if (fpOnFireTimer <= 0)
						{
							if (lastState)
							{
								ObjDebris.spawn(ObjDebris.eTypeFuelTruck, 1, fpPos, w, h, fpScale, Effects.ePresetLongSmokeTrail, ObjDebris.eSpecialTypeNoWheel, 0);
								ObjDebris.spawn(ObjDebris.eTypeFuelTruck, 3, fpPos, w, h, fpScale, Effects.ePresetShortSmokeTrail, ObjDebris.eSpecialTypeNoWheel, 0);
								ObjDebris.spawn(ObjDebris.eTypeFuelTruck, 8, fpPos, w, h, fpScale, -1, ObjDebris.eSpecialTypeNoWheel, 0);
							}
							else
							{
								// the wheels come off
								for (int i = 0; i < cNumFuelTruckWheels; i++)
								{
									transformPoint(tempPos, cfpFuelTruckWheelOffsetX[i], cfpFuelTruckWheelOffsetY);
									ObjDebris.spawn(ObjDebris.eTypeFuelTruck, 1, tempPos, 32768, 32768, fpScale, -1, ObjDebris.eSpecialTypeWheel, 0);
								}
								ObjDebris.spawn(ObjDebris.eTypeFuelTruckChunk, 4, fpPos, w, h, fpScale, -1);
							}
							fpDelay = 8192;
							break;
						}
						else
							return;
					}

					case eTypeOilDrum:
					{
						if (onlyFX)
						{
							// FX-only hits on a drum just play a sound; any real hit destroys it
							// in one blast with a blast radius, since its rows for changing state
							// and destruction both hold 2.
							GameSoundManager.sfxPlayObject(this, 75);
							break;
						}

						GameScreen.effects.create(Effects.ePresetSmokeCloud, 4, fpPos, 131072);
						GameScreen.effects.create(Effects.ePresetLargeExplosion, 1, fpPos, 131072);
						GameSoundManager.sfxPlayObject(this, 3);
						ObjBlastRadius.spawn(ObjBlastRadius.eTypeDefault, fpPos, -1);
						canSpawnEnergyBall = true;
						fpDelay = 8192;
						break;
					}

					// signs
					case eTypeCasinoSign1:
					case eTypeCasinoSign2:
					case eTypeStripBarSign:
					{
						// While a sign is still attached, a real hit gives effects and debris but
						// fpDelay stays 0; the state still advances below.
						if (isAttached)
						{
							if (onlyFX)
							{
								GameScreen.effects.create(Effects.ePresetNeonSpark, 8, fpDamagePos, 65536);
								// A one-second flicker lockout: updateNeonFlash counts this down
								// and darkens the sign at random while it lasts.
								fpNeonTempFlickerTime = 65536;
								GameSoundManager.sfxPlayObject(this, 66);
								break;
							}
							GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpDamagePos, 65536);
							GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpPos, 131072);
							ObjDebris.spawn(ObjDebris.eTypeDetachSign, 4, fpPos, w, h, 65536, -1);
							ObjDebris.spawn(ObjDebris.eTypeDetachSign, 8, fpPos, w, h, 16384, -1);
							GameSoundManager.sfxPlayObject(this, 19);
							break;
						}

						if (onlyFX)
						{
							GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpDamagePos, 49152);
							ObjDebris.spawn(ObjDebris.eTypeCarMetal, 1, fpPos, w, h, fpScale, -1);
							ObjDebris.spawn(ObjDebris.eTypeCarGlass, 1, fpPos, w, h, fpScale, -1);
							GameSoundManager.sfxPlayObject(this, 19);
							break;
						}
						GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpDamagePos, 65536);
						GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpPos, 131072);
						ObjDebris.spawn(ObjDebris.eTypeDetachSign, 4, fpPos, w, h, 65536, -1);
						ObjDebris.spawn(ObjDebris.eTypeDetachSign, 8, fpPos, w, h, 16384, -1);
						GameSoundManager.sfxPlayObject(this, 17);
						fpDelay = 8192;
						break;
					}

					case eTypePipe:
					{
						if (onlyFX)
						{
							GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpDamagePos, 49152);
							ObjDebris.spawn(ObjDebris.eTypeCarMetal, 1, fpPos, w, h, fpScale, -1);
							GameSoundManager.sfxPlayObject(this, 75);
							break;
						}

						// Smoke is added only when the pipe reaches state 1; the dust and metal
						// pieces go off on every real hit.
						if (currentDamageState == 1)
							GameScreen.effects.create(Effects.ePresetSmokeCloud, 4, fpPos, 131072);

						transformPointX(tempPos, -w >> 1);
						GameScreen.effects.create(Effects.ePresetDustExplosion, 1, tempPos, 131072);
						transformPointX(tempPos, w >> 1);
						GameScreen.effects.create(Effects.ePresetDustExplosion, 1, tempPos, 131072);
						GameSoundManager.sfxPlayObject(this, 17);
						ObjDebris.spawn(ObjDebris.eTypeCarMetal, 4, fpPos, w, h, fpScale, -1);
						fpDelay = 8192;
						break;
					}

					case eTypeArmyOilTruck:
					{
						if (onlyFX)
						{
							GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpDamagePos, 49152);
							ObjDebris.spawn(ObjDebris.eTypeCarMetal, 1, fpPos, 65536, 32768, fpScale, -1);
							ObjDebris.spawn(ObjDebris.eTypeCarGlass, 1, fpPos, 65536, 32768, fpScale, -1);
							GameSoundManager.sfxPlayObject(this, 17);
							break;
						}

						final boolean lastState = (currentDamageState == 1),
								explodingAfterBeingOnFire = (fpOnFireTimer == -1);

						if (lastState)
						{
							if (!explodingAfterBeingOnFire && !instantDestructionHit)
							{
								fpOnFireTimer = GameLogic.randRange(cfpOnFireTimeMin, cfpOnFireTimeMax);
							}
							else
							{
								GameScreen.effects.create(Effects.ePresetSmokeCloud, 4, fpPos, 196608);

								// explosions at both ends and the middle
								for (int i = -w; i <= w; i += w)
								{
									transformPointX(tempPos, i);
									tempPos[0] += GameLogic.randRange(-131072, 131072);
									tempPos[1] += GameLogic.randRange(-131072, 131072);
									if ((i < 0 ? -i : i) == 1)
										i = 0;
									final int size = (i == 0) ? 163840 : GameLogic.randRange(98304, 196608);
									GameScreen.effects.create((i == 0) ? Effects.ePresetLargeExplosion : Effects.ePresetSmallExplosion, 1, tempPos, size);
								}
								canSpawnEnergyBall = true;
								ObjBlastRadius.spawn(ObjBlastRadius.eTypeDefault, fpPos, -1);
								GameSoundManager.sfxPlayObject(this, 3);
							}
						}
						else
						{
							for (int i = -w; i <= w; i += w)
							{
								transformPointX(tempPos, i);
								GameScreen.effects.create(Effects.ePresetDustExplosion, 1, tempPos, 65536);
							}
						}

						GameSoundManager.sfxPlayObject(this, 17);
						ObjDebris.spawn(ObjDebris.eTypeCarMetal, 8, fpPos, w, h, fpScale, -1);
						ObjDebris.spawn(ObjDebris.eTypeCarGlass, 8, fpPos, w, h, fpScale, -1);

						if (fpOnFireTimer <= 0)
						{
							if (lastState)
							{
								ObjDebris.spawn(ObjDebris.eTypeArmyTruck, 1, fpPos, w, h, fpScale, Effects.ePresetLongSmokeTrail, ObjDebris.eSpecialTypeNoWheel, 0);
								ObjDebris.spawn(ObjDebris.eTypeArmyTruck, 3, fpPos, w, h, fpScale, Effects.ePresetShortSmokeTrail, ObjDebris.eSpecialTypeNoWheel, 0);
								ObjDebris.spawn(ObjDebris.eTypeArmyTruck, 8, fpPos, w, h, fpScale, -1, ObjDebris.eSpecialTypeNoWheel, 0);
							}
							else
							{
								// front and back wheels come off
								for (int i = 0; i < 2; i++)
								{
									// The army truck's two wheels come off at a quarter of its
									// width (half of w) either side of centre, at the fuel truck's
									// wheel height.
									final int fpWheelX = (i == 0) ? -(w >> 1) : (w >> 1);
									transformPoint(tempPos, fpWheelX, cfpFuelTruckWheelOffsetY);
									ObjDebris.spawn(ObjDebris.eTypeArmyTruck, 1, tempPos, 32768, 32768, fpScale, -1, ObjDebris.eSpecialTypeWheel, 0);
								}
							}
							fpDelay = 8192;
							break;
						}
						else
							return;
					}

					case eTypeDonutSign:
					{
						if (onlyFX)
						{
							GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpDamagePos, 49152);
							ObjDebris.spawn(ObjDebris.eTypeCarMetal, 1, fpPos, w, h, fpScale, -1);
							ObjDebris.spawn(ObjDebris.eTypeCarGlass, 1, fpPos, w, h, fpScale, -1);
							GameSoundManager.sfxPlayObject(this, 19);
							break;
						}

						GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpPos, 262144);
						ObjDebris.spawn(ObjDebris.eTypeDonutSign, 4, fpPos, w, h, 65536, -1);
						ObjDebris.spawn(ObjDebris.eTypeDetachSign, 8, fpPos, w, h, 16384, -1);
						GameSoundManager.sfxPlayObject(this, 17);
						fpDelay = 8192;
						break;
					}

					case eTypeA51ReactorVessel:
					case eTypeA51Crate:
					{
						final boolean big = (subType == eTypeA51ReactorVessel);

						if (onlyFX)
						{
							GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpDamagePos, 49152);
							ObjDebris.spawn(ObjDebris.eTypeCarMetal, 1, fpPos, w, h, fpScale, -1);
							GameSoundManager.sfxPlayObject(this, 75);
							break;
						}

						GameScreen.effects.create(Effects.ePresetSmokeCloud, 4, fpPos, big ? 196608 : 65536);
						GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpPos, big ? 196608 : 65536);
						GameSoundManager.sfxPlayObject(this, 17);
						ObjDebris.spawn(ObjDebris.eTypeCarMetal, 4, fpPos, w, h, fpScale, -1);

						// The reactor vessel throws tinted boulder chunks at 1.0 to 2.0 scale, the
						// crate tinted wheel-less fuel truck pieces at 0.75 to 1.0; both use the
						// same tint colour.
						if (big)
							ObjDebris.spawn(ObjDebris.eTypeBoulder, 6, fpPos, w, h, GameLogic.randRange(65536, 131072), -1, ObjDebris.eSpecialTypeNone, 0xFF40C0FF);
						else
							ObjDebris.spawn(ObjDebris.eTypeFuelTruck, 4, fpPos, w, h, GameLogic.randRange(49152, 65536), -1, ObjDebris.eSpecialTypeNoWheel, 0xFF40C0FF);
						fpDelay = 8192;
						break;
					}

					default:
					{
						// Subtypes without their own case, row 0 included, get a generic dust puff
						// and a 0.25 s delay on real hits.
						if (!onlyFX)
						{
							GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpPos, 65536);
							GameSoundManager.sfxPlayObject(this, 4);
							fpDelay = 16384;
						}
						break;
					}
				}

				// FX-only hits never advance the damage state; every real hit that has not
				// returned early does, with the delay chosen above.
				if (!onlyFX)
					triggerNextDamageStateInternal(fpDelay);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onDamageStateChanged(boolean forceDestruction)
	{
		// notify the mission manager of the first damage
		if (!hasChangedState)
		{
			// The first damage state change notifies the mission manager (action 2) once per
			// spawn; the flag is cleared only by reset and restored by loadState.
			hasChangedState = true;

			MissionManager.get().onAction(2, this, fpPos[0],
					fpPos[1]);
		}

		// destroyed
		if (forceDestruction)
		{
			// Destruction path: the health roll, mission notification (action 3), score and voice
			// line all happen before requestDelete.
			final int[] data = cSpawnData[subType];

			// health drop (only while no other health is around)
			int fpPolarity = (canSpawnEnergyBall && ObjPowerUp.numHealthActive == 0
					&& data[eParamDropHealthPerc] > 0 &&
					GameLogic.randRange(0, 99) < data[eParamDropHealthPerc]) ? cfpRandomHealthAmount
					: 0;

			// mission manager notification
			MissionManager.get().onAction(3, this, fpPos[0], fpPos[1]);

			// award score
			int score = data[eParamAwardPoints];

			// Moving cars score double: a police car's 250 becomes 500.
			if (objClass == eObjMovingCar)
			{
				score <<= 1;
			}

			game.player.awardPointsAndSpawnEnergyBall(score,
					fpPolarity, fpPos, true, true, true);

			// vox for fuel truck and oil drums
			if (subType == ObjInteractive.eTypeFuelTruck || subType == ObjInteractive.eTypeOilDrum)
			{
				GameSoundManager.playShipVox(164, false);
			}

			if (attachParent != null)
			{
				// A sign destroyed while still hanging releases its parent the same way a detached
				// sign does.
				attachParent.notifySignDetached();
				attachParent = null;
			}

			// remove us
			requestDelete();
		}
		else
		{
			// new extents and collision for the next damage state
			initExtents(true);

			// A damage state that does not destroy the object can change its sprite, so extents
			// and the collision instance are rebuilt, and the object is woken so physics settles
			// it on the new shape.
			wakeFromRest();
			collBody.initInstance(getCollData(), this);

		}
	}

	/////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////
	public void doBulletRicochetFX(int[] fpBulletHitPos)
	{
		// The sound depends only on material; the effects below depend on subType, and the last
		// dust puff plays for every hit.
		int sfxID = 0;

		// SFX: when bullet hits material
		switch (material)
		{
			case eMaterialFlesh:
			{
				sfxID = 6;
				break;
			}
			case eMaterialStone:
			{
				sfxID = GameLogic.randRange(10, 11);
				break;
			}
			case eMaterialPlant:
			{
				sfxID = 6;
				break;
			}
			default:
			{
				sfxID = GameLogic.randRange(60, 61);
				break;
			}
		}

		GameSoundManager.sfxPlayObject(this, sfxID);

		// sub type specific impact fx
		switch (subType)
		{
			// boulders throw out dust
			case eTypeBoulder0:
			case eTypeBoulderA:
			case eTypeBoulderB:
			case eTypeBoulderC:
			case eTypeBoulderD:
			{
				// 21845 is about 1/3 in 16.16, a small chunk scale for bullet chips.
				ObjDebris.spawn(ObjDebris.eTypeBoulder, 4, fpBulletHitPos, 0, 0, 21845, -1);
				break;
			}

			// sparks
			case eTypeCar:
			case eTypeTrailer1:
			case eTypeTrailer2:
			case eTypeCaravan1:
			case eTypeTractor:
			case eTypeFuelTruck:
			case eTypeOilDrum:
			case eTypeCasinoSign1:
			case eTypeCasinoSign2:
			case eTypeStripBarSign:
			case eTypePipe:
			case eTypePoliceCar:
			case eTypeTank:
			case eTypeTankElite:
			{
				// One roll in four (0 of 0 to 3) picks neon sparks, otherwise fiery sparks.
				int sparkAnim = (GameLogic.randRange(0, 3) == 0 ? Effects.ePresetNeonSpark : Effects.ePresetFireySpark);
				GameScreen.effects.create(	sparkAnim,
						4,
						fpBulletHitPos,
						65536);
				break;
			}

			// solid rock
			case eTypeBigBoulder1:
			case eTypeBigBoulder2:
			case eTypeBigBoulder3:
			case eTypeBigBoulder4:
			case eTypeSuperBoulder:
			{
				ObjDebris.spawn(ObjDebris.eTypeBigBoulder, 4, fpBulletHitPos, 0, 0, 21845, -1);
				break;
			}

			// hay
			case eTypeBail:
			{
				ObjDebris.spawn(ObjDebris.eTypeBail, 3, fpBulletHitPos, 0, 0, 65536, -1);
				break;
			}

			default:
				break;
		}

		// generic bullet hit
		GameScreen.effects.create(Effects.ePresetDustExplosion, 1, fpBulletHitPos, 21845);
	}

	/////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////
	@Override
	public boolean canBeGrabbed()
	{
		// Objects can be grabbed only while idle, wandering or attacking; grabbed, dropped or
		// other AI states refuse.
		switch (aiState)
		{
			case eAIStateIdle:
			case eAIStateWander:
			case eAIStateAttack:
				return true;
		}

		return false;
	}

	/////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////
	public boolean isAttachedSign()
	{
		// Attached and detached are both limited to signs, so a non-sign returns false from both.
		return isSign && isAttached;
	}

	/////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////
	public boolean isDetachedSign()
	{
		return isSign && !isAttached;
	}

	/////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////
	public void detachSign()
	{
		// re-enable player collision
		collideTypeFlags |= 8;
		// Signs become dynamic again, and player collision is switched back on by setting back bit
		// 8, which initNewObj cleared.
		collideType = eCollideTypeDynamic;
		// Rotation comes back only if the table row allows it; initNewObj forces it off while a
		// sign is attached.
		canRotate = (cSpawnData[subType][eParamFlags] & eFlagCanRotate) != 0;
		isAttached = false;

		wakeFromRest();

		// tell the parent
		if (attachParent != null)
		{
			attachParent.notifySignDetached();
			attachParent = null;

			// The style bonus message appears only for signs that still had a parent, and the
			// parent is cleared first so it is notified once.
			GameApp.gameScreen.addWorldTextMessageFixed(strStyleBonusActivated,
					0xFF40FF40, false);
		}

		// start falling
		fpLocalPos[0] = fpLocalPos[1] = 0;
	}

	/////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////
	@Override
	public void paint(Graphics g)
	{
		// The world position goes to tempPos in screen space; both paint passes draw at that
		// point.
		TiledLevel.worldToScreenPos(tempPos, fpPos);

		animSprite.flipped = !facingRight;

		animSprite.fpRot = fpRot;
		// The sprite scale combines the object scale with the camera zoom: scale 1.25 (81920) at
		// zoom 0.5 gives 0.625.
		animSprite.fpScale = (int) ((long) fpScale * TiledLevel.fpCameraZoomScale >> 16);
		// Alpha is taken from fpFadeAlpha and put in the top byte: 1.0 or more is opaque 0xFF,
		// while 32768 gives 32768 * 255 >> 16 = 127, so alpha 0x7F.
		animSprite.tintColor = tintColor | ((fpFadeAlpha >= 65536) ? 0xFF000000
				: (fpFadeAlpha * 255 >> 16) << 24);
		animSprite.blendMode = Effects.eBlendNormal;

		animSprite.paint(g, tempPos[0], tempPos[1]);
		// neon glow drawn as a second, slightly larger pass
		if (isNeon && fpNeonBrightness > 0)
		{
			// The glow pass is additive, 1.0625 times bigger (69632 / 65536), and tinted grey by
			// brightness: 32768 gives 127, so 0xFF7F7F7F.
			animSprite.blendMode = (Effects.eBlendAdd);

			final int bright = fpNeonBrightness * 255 >> 16;
			animSprite.fpScale = (int) (animSprite.fpScale * 69632L >> 16);
			animSprite.tintColor = 0xFF000000 | (bright << 16) | (bright << 8) | bright;
			animSprite.paint(g, tempPos[0], tempPos[1]);
		}

		// The kill cursor is drawn after both sprite passes so it stays on top.
		checkAndPaintKillCursor(g);
	}
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	// attached signs spark while being pulled and break off after a while
	@Override
	protected void notifyPullAnchoredObj()
	{

		// The super boulder is also pulled through this hook but has no sign to spark or detach.
		if (subType == eTypeSuperBoulder)
		{
			return;
		}

		final int fpOffsetX = FixedPoint.sinLut(fpSignSparkPhase);

		// The spark is placed on the rough collision box: the sine of the phase, read as a 16.16
		// factor, swings it from the box centre by up to fpWX. A box from 0 to 16.0 has half-width
		// 8.0, so fpWX is 6.0 and the spark runs from 2.0 to 14.0.
		final int pL = collBody.primRough.pmin[0], pR = collBody.primRough.pmax[0];

		// spark position swings along the bottom of the collision box
		final int fpWX = (((pR - pL) >> 1) * 3) >> 2;
		final int bx = ((pL + pR) >> 1) + (int) ((long) fpWX * fpOffsetX >> 16);
		tempPos[0] = bx;
		tempPos[1] = collBody.primRough.pmax[1]; // attach point

		if (isNeon)
		{
			if (GameLogic.randRange(0, 9) == 0)
				GameScreen.effects.create(Effects.ePresetElectricitySmokeCloud, 1, tempPos,
						32768);

			GameScreen.effects.create(Effects.ePresetNeonSpark, 4, tempPos,
					65536);
		}

		// sfx fizz!
		if (isNeon && fpSignPullTime == 0)
			GameSoundManager.sfxPlayObject(this, 66);

		// Pull time adds up across all pulls on the same sign, so several short tugs together
		// reach the one-second limit.
		fpSignPullTime += GameApp.fp_deltatime;
		if (fpSignPullTime > cfpMaxSignPullTime)
		{
			GameSoundManager.sfxPlayObject(this, (isNeon ? 80 : 59));
			GameScreen.effects.create(Effects.ePresetSmokeCloud, 1, tempPos,
					131072);

			if (isNeon)
			{
				GameScreen.effects.create(Effects.ePresetNeonSpark, 20, tempPos,
						65536);
			}

			// Break-off debris comes from the object's centre X at the bottom edge, spread across
			// fpWX.
			tempPos[0] = fpPos[0];
			tempPos[1] = collBody.primRough.pmax[1]; // attach point

			int debrisType = ObjDebris.eTypeDetachSign;
			ObjDebris.spawn(debrisType, 4, tempPos, fpWX, 65536, 65536, -1);
			ObjDebris.spawn(debrisType, 8, tempPos, fpWX, 65536, 16384, -1);

			// detachSign is called last, after the effects have used tempPos, because it changes
			// collision and clears the parent.
			detachSign();
		}
	}
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	@Override
	public void process()
	{
		// burning - explodes when the timer runs out
		if (fpOnFireTimer > 0)
			updateOnFire();

		// fpDetachTime counts only after a sign has come loose; updateNeonFlash uses it to fade
		// out the lights.
		if (isSign && !isAttached)
		{
			fpDetachTime += GameApp.fp_deltatime;
			fpDetachTime = fpDetachTime < cfpMaxDetachTime ? fpDetachTime
					: cfpMaxDetachTime;
		}

		// flicker lights on and off
		if (isNeon)
			updateNeonFlash();

		// An unmovable boulder checks each frame whether the player has since got the super claw.
		if (isUnmovable)
		{
			updateUnmovableState();
		}

		// The donut sign's voice line needs the sign on screen and the player within 20.0 units;
		// after that the flag keeps it from playing again.
		if (onScreen && subType == eTypeDonutSign && !notifiedPlayerOfProximity)
		{
			if (this.isInsideRangeOfPoint(game.player.fpPos, (int) (65536 * 20.0f)))
			{
				GameSoundManager.playShipVox(162, true);

				notifiedPlayerOfProximity = true;
			}
		}

		// Subclass updates run before the base process each frame.
		super.process();
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	private void updateOnFire()
	{
		final int fp_deltatime = GameApp.fp_deltatime;

		// fire particles
		fpParticleSpawnTimer -= fp_deltatime;
		// Smoke and one fire blob, at a random X offset up to 2.0 units along the object, are
		// created every cfpFireSpawnTime (0.1 s) while burning.
		if (fpParticleSpawnTimer <= 0)
		{
			GameScreen.effects.create(Effects.ePresetCarBlackSmoke, 1, fpPos, 65536);

			transformPointX(tempPos,
					GameLogic.randRange(-131072, 131072));
			GameScreen.effects.create(Effects.ePresetBlobFire, 1, tempPos,
					65536);

			fpParticleSpawnTimer = cfpFireSpawnTime;
		}

		// fire burnt out - explode
		fpOnFireTimer -= GameApp.fp_deltatime;
		if (fpOnFireTimer <= 0)
		{
			// -1 tells the vehicle branches in triggerNextDamageState that this pass is the
			// burnt-out explosion; it must be set before the call and cleared to 0 after, so the
			// object is not treated as burning again.
			fpOnFireTimer = -1;

			triggerNextDamageState(true, false, false, true, null);
			fpOnFireTimer = 0;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	private void updateNeonFlash()
	{
		final int fp_deltatime = GameApp.fp_deltatime;

		// The hit flicker timer counts down to 0 and stops there.
		fpNeonTempFlickerTime = (fpNeonTempFlickerTime - fp_deltatime) > 0 ? (fpNeonTempFlickerTime - fp_deltatime)
				: 0;

		// attached neon sign with working lights
		if (isAttached)
		{
			final int fpNewBrightness = GameLogic.randRange(0, 65536);
			// Brightness moves toward a new random target each frame at up to 4.0 per second,
			// giving a soft shimmer.
			fpNeonBrightness = GameLogic.moveValue(fpNeonBrightness, fpNewBrightness, fp_deltatime << 2);

			// temporary flicker after being hit
			if (fpNeonTempFlickerTime > 0)
			{
				// During a hit flicker the sign goes dark on a frame when the roll exceeds the
				// time left: with 0.25 s left (16384) it is dark about three frames in four.
				fpNeonBrightness = (GameLogic.randRange(0, 65536) > fpNeonTempFlickerTime) ? 0
						: fpNewBrightness;
			}
		}

		// detached neon sign flickers out
		else
		{
			// For the first second after detaching, the chance of a lit frame equals the detach
			// time: at 0.25 s about a quarter of frames show a random brightness. After that the
			// sign stays dark.
			if (fpDetachTime < 65536)
			{
				final int fpChanceToBurn = fpDetachTime;
				if (GameLogic.randRange(0, 65536) < fpChanceToBurn)
				{
					fpNeonBrightness = GameLogic.randRange(0, 65536);
					return;
				}
			}
			fpNeonBrightness = 0;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	private void updateUnmovableState()
	{
		// becomes movable once the player has the super claw
		if (isUnmovable && game.player.hasSuperClaw)
		{
			// Once the claw is available the boulder is no longer invincible, since isInvincible
			// returns this flag, and it becomes dynamic so it can be moved.
			isUnmovable = false;

			collideType = eCollideTypeDynamic;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	@Override
	protected void updateCulling()
	{
		// attached sign - no culling!
		if (isAttached)
		{
			return;
		}

		super.updateCulling();
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	@Override
	public void playAnim(int id, boolean loop, boolean pingPong, boolean reverse)
	{
		// alternate colour variant of the default anim
		if (altColor && id == 1)
		{
			// Anim 1 is swapped for 18 on alternate-colour vehicles; every other id passes through
			// unchanged.
			id = 18;
		}
		super.playAnim(id, loop, pingPong, reverse);
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	@Override
	protected void checkCameraShake(GameObj hitObj, int[] fpBumpVel)
	{
		// No shake while the claw holds the object, or when it hits a non-static object; only
		// impacts on static objects or on no object count.
		if (aiState == eAIStateGrabbed || (hitObj != null && hitObj.collideType != eCollideTypeStatic))
			return;

		// heavy, fast impacts shake the screen
		final int vel = VecMath.len2d(fpVel);
		// Both speed above 30.0 and speed times mass above 256.0 are needed: a car (mass 2.0)
		// needs more than 128 units per second, while big boulder1 (mass 12.0) shakes at any speed
		// over 30.
		if (vel > 30 << 16 && (int) ((long) vel * fpMass >> 16) > 256 << 16)
		{
			game.requestScreenShake(131072);
		}
	}
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	@Override
	public void notifyCollision(GameObj hitObj, CollContactPair pair)
	{
		// objects that spawn at rest late settle on their first ground
		// contact shortly after spawning off screen
		if (!atRest && hitObj == null && !onScreen && framesSinceSpawned < 40
				&& (cSpawnData[subType][eParamFlags] & eFlagSpawnAtRestLate) != 0)
		{
			// forceRest only marks the request; processCollDamage puts the object to rest after
			// the base damage processing, so this contact is still fully resolved.
			forceRest = true;
			// An unmovable super boulder that settles this way also becomes static, so other
			// objects cannot push it until the claw is found.
			if (isUnmovable)
				collideType = eCollideTypeStatic;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	@Override
	public void processCollDamage()
	{
		// Deep collisions are marked as instant destruction before the base damage processing, so
		// triggerNextDamageState skips the burning phase for that hit.
		if (gotDeepCollision)
			instantDestructionHit = true;

		super.processCollDamage();

		// Deleted objects are not put to rest; otherwise a pending forceRest request from
		// notifyCollision is applied and cleared.
		if (!deleted && forceRest)
		{
			atRest = true;
			forceRest = false;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean isInvincible()
	{
		return isUnmovable;
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	public static boolean isVehicle(int subType)
	{
		// Answers from the table's flag column, so subType must be a valid row index from 1 up.
		return (cSpawnData[subType][eParamFlags] & eFlagIsVehicle) != 0;
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	public static boolean isBoulder(int subType)
	{
		return (cSpawnData[subType][eParamFlags] & eFlagIsBoulder) != 0;
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	public static long getVehicleFlags(long exceptFlags)
	{
		// Builds a bitmask with bit n set for each vehicle subtype n not set in exceptFlags; all
		// 37 ids fit in a 64-bit long. With no exceptions the bits are 2, 7, 8, 17, 18, 24 to 31
		// and 33.
		long flags = 0L;

		for (int type = 1; type < eNumTypes; type++)
		{
			if ((cSpawnData[type][eParamFlags] & eFlagIsVehicle) != 0
					&& (1L << type & exceptFlags) == 0L)
				flags |= (1L << type);
		}

		return flags;
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	public static long getSignFlags(long exceptFlags)
	{
		// Same as getVehicleFlags for attached-sign subtypes; with no exceptions the bits are 20,
		// 21, 22 and 32.
		long flags = 0L;

		for (int type = 1; type < eNumTypes; type++)
		{
			if ((cSpawnData[type][eParamFlags] & eFlagIsAttachedSign) != 0
					&& (1L << type & exceptFlags) == 0L)
				flags |= (1L << type);
		}

		return flags;
	}

	@Override
	public void saveState(DataOutputStream outputStream) throws IOException
	{
		// After the base state, fields are written as ints in a fixed order that loadState reads
		// back one for one; a field added to one method must be added at the same place in the
		// other.
		super.saveState(outputStream);
		outputStream.writeInt(hasChangedState ? 1 : 0);
		outputStream.writeInt(fpOnFireTimer);
		outputStream.writeInt(fpParticleSpawnTimer);
		outputStream.writeInt(isSign ? 1 : 0);
		outputStream.writeInt(isNeon ? 1 : 0);
		outputStream.writeInt(isAttached ? 1 : 0);
		outputStream.writeInt(fpSignPullTime);
		outputStream.writeInt(fpSignSparkPhase);
		outputStream.writeInt(fpDetachTime);
		outputStream.writeInt(fpNeonBrightness);
		outputStream.writeInt(fpNeonTempFlickerTime);

		// The parent is stored as a save index, not a reference, and loadState turns it back into
		// an object.
		outputStream.writeInt(GameLogic.getObjSaveIndex(attachParent));

		outputStream.writeInt(isUnmovable ? 1 : 0);

		outputStream.writeInt(canSpawnEnergyBall ? 1 : 0);
		outputStream.writeInt(altColor ? 1 : 0);

		// Records whether a collision body exists so loading can rebuild its instance from the
		// restored state.
		outputStream.writeInt(collBody != null ? 1 : 0);
		outputStream.writeInt(notifiedPlayerOfProximity ? 1 : 0);
	}
	@Override
	public void loadState(DataInputStream inputStream) throws IOException
	{
		// isNeon, isAttached and the timers are restored directly, so a loaded sign resumes
		// flickering or pulling where it was saved.
		super.loadState(inputStream);

		hasChangedState = (inputStream.readInt() != 0);
		fpOnFireTimer = inputStream.readInt();
		fpParticleSpawnTimer = inputStream.readInt();
		isSign = (inputStream.readInt() != 0);
		isNeon = (inputStream.readInt() != 0);
		isAttached = (inputStream.readInt() != 0);
		fpSignPullTime = inputStream.readInt();
		fpSignSparkPhase = inputStream.readInt();
		fpDetachTime = inputStream.readInt();
		fpNeonBrightness = inputStream.readInt();
		fpNeonTempFlickerTime = inputStream.readInt();

		// The cast assumes the saved index points to an ObjObstacle, which setAttachParent
		// guarantees when the state is saved.
		attachParent = (ObjObstacle) GameLogic.getObjFromSaveIndex(inputStream.readInt());
		isUnmovable = (inputStream.readInt() != 0);

		canSpawnEnergyBall = (inputStream.readInt() != 0);
		altColor = (inputStream.readInt() != 0);

		// The collision instance is rebuilt after subType, altColor and the other fields are
		// restored, because getCollData is read for the loaded object.
		if (inputStream.readInt() != 0)
			collBody.initInstance(getCollData(), this);

		notifiedPlayerOfProximity = (inputStream.readInt() != 0);
	}
}

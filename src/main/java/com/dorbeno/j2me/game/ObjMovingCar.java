/*
 * Runs a road vehicle that may drive out of a tunnel, follow the road using driving forces applied
 * at its wheels, and be deleted once it drives into the tunnel end chosen at spawn or is culled on
 * an inactive road section. spawn() hands its arguments to initNewObj() through static fields.
 * initNewObj() then loads wheel and light-point tables for the subType, sets up the light sprites
 * and picks the starting tunnel state. Each process() call runs the sound, updateLights() and
 * updateTunnelState(), and then the inherited update. aiUpdateStateWander() supplies the wheel
 * forces while the car wanders. paint() draws the lights from the alpha values that updateLights()
 * computes, and saveState/loadState write and read the per-car fields in one fixed order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ObjMovingCar extends ObjInteractive {
    /**
     * Shared by every car and used in initNewObj, updateCulling and save/load, so it must be
     * assigned before the first spawn or load.
     */
    public static RoadManager roadManager;

    /**
     * All cfp values are 16.16 fixed point, where 0x10000 is 1.0. This one extends each wheel's
     * floor ray past the wheel radius.
     */
    public static final int cfpWheelSlopDistance = FixedPoint.stringToFP("0.2");
    public static final int cfpCarTopSpeed = FixedPoint.stringToFP("32");
    public static final int cfpCarAccelleration = FixedPoint.stringToFP("16");

    /**
     * Total drive force, split evenly over the wheels in aiUpdateStateWander: two wheels get 128
     * each, three get about 85.
     */
    public static final int cfpCarMaxDrivingForce = FixedPoint.stringToFP("256");
    /**
     * Reach of the look-ahead box beyond the car's front edge.
     */
    public static final int cfpCollScanWidth = FixedPoint.stringToFP("12");
    public static final int cfpCollScanHeight = FixedPoint.stringToFP("4");
    /**
     * Distance a tunnel-spawned car is pushed back behind its spawn point, against its facing.
     */
    public static final int cfpSpawnOffsetX = FixedPoint.stringToFP("9");
    public static final int cfpDisappearOffsetX = FixedPoint.stringToFP("6");
    /**
     * Entry into the end tunnel needs the wrapped |fpRot| below this value and the box bottom
     * within cfpDisappearMaxHeight of the end point's y.
     */
    public static final int cfpDisappearMaxRot = FixedPoint.stringToFP("1");
    public static final int cfpDisappearMaxHeight = FixedPoint.stringToFP("0.25");
    /**
     * Bounds of the random pause applied when the look-ahead box finds a blocking object.
     */
    public static final int cfpDrivingPauseMin = FixedPoint.stringToFP("0.4");
    public static final int cfpDrivingPauseMax = FixedPoint.stringToFP("0.8");
    /**
     * If |fpRotSpeed| exceeds this value, no drive force is applied that update.
     */
    public static final int cfpAccellMaxRotSpeed = FixedPoint.stringToFP("20");
    /**
     * Two wheels' floor normals must have a dot product of at least 0.99 for the car to align to
     * the floor. The car's up vector and the floor normal must exceed 0.9.
     */
    public static final int cfpFixRotCloseFloorDot = FixedPoint.stringToFP("0.99");
    public static final int cfpFixRotAttemptDot = FixedPoint.stringToFP("0.9");
    /**
     * 32.0, passed as the rate to blendRotToFloorNormal.
     */
    public static final int cfpFixRotRate = 0x200000;

    /**
     * 0.75, taken off the beam sprite's world width when placing the beam and casting its ray.
     */
    public static final int cfpHeadLightOffsetX = 0xc000;
    /**
     * 2.0 per unit of dt, so the roof phase wraps once every 0.5 of accumulated dt.
     */
    public static final int cfpRoofLightFlashSpeed = 0x20000;

    /**
     * ARGB colours. Each light is tinted by lerping from opaque black to its colour by that
     * light's alpha.
     */
    public static final int cColHeadLight = 0xffffffa0;
    public static final int cColTailLight = 0xffff2020;

    public static final int cColRoofLight1 = 0xffff2020;
    public static final int cColRoofLight2 = 0xff2020ff;

    /**
     * Static scratch vectors shared by all cars; their contents are only meaningful within a
     * single call.
     */
    public static int[] tempForceDir = new int[2];
    public static int[] tempForcePos = new int[2];
    public static int[] tempFloorNormal = new int[2];

    /**
     * Exit means the car is still inside its spawn tunnel, Out means it is on the road and in the
     * collision world, and Enter means it is driving into the end tunnel and will be deleted.
     */
    public int tunnelState;
    public static final int eTunnelStateExit = 0;
    public static final int eTunnelStateOut = 1;
    public static final int eTunnelStateEnter = 2;

    /**
     * Set once damage changes state. It sends the wander AI to idle and blocks tunnel entry.
     */
    public boolean forceStopped;

    public int fpTopSpeed;
    public int fpAccelleration;
    public int fpMaxDrivingForce;
    public int fpDesiredSpeed;
    /**
     * Counts down by dt while positive. Drive force stays zero for the whole pause.
     */
    public int fpDrivingPauseTimer;

    /**
     * Radius, wheel y offset, then one x offset per wheel, in body space. It refers to one of the
     * shared static tables, so it must not be written.
     */
    public int[] wheelData;
    public int[] upVector = new int[2];
    public int[] pointExhaust = new int[2];
    public int[] pointHeadLight = new int[2];
    public int[] pointTailLight = new int[2];
    public int[] pointRoofLight1 = new int[2];
    public int[] pointRoofLight2 = new int[2];
    /**
     * One bit per point id (1 << id), set by initPointData and read by the has*() tests.
     */
    public int pointFlags;
    /**
     * Kept in [0, 0x10000) by masking after each advance.
     */
    public int fpRoofLightFlashPhase;

    public boolean headLightOn;
    public boolean tailLightOn;
    public boolean roofLightOn;
    public boolean headLightWantToSwitchOn;

    /**
     * Ranges from 0 to 1.0. It rises by dt while the headlight should be on and falls by dt while
     * it should be off. The tail-light alpha uses it too.
     */
    public int fpHeadLightSwitchOnBlend;
    public int fpHeadLightAlpha;
    public int fpTailLightAlpha;
    public int fpRoofLight1Alpha;
    public int fpRoofLight2Alpha;
    /**
     * Fraction of the beam's ray left clear by headLightCollTest. It scales the drawn beam, so a
     * blocked beam looks shorter.
     */
    public int fpHeadLightCollScale;

    /**
     * The x and y target that updateTunnelState compares the car against to decide when it enters
     * the end tunnel.
     */
    public int[] fpEndPos = new int[2];
    public AnimSprite sprHeadLight = new AnimSprite();
    public AnimSprite sprTailLight = new AnimSprite();
    public AnimSprite sprRoofLight = new AnimSprite();

    /**
     * Non-null only while tunnelState is Exit; it is cleared once the car clears the tunnel's box.
     */
    public ObjTunnel objExit;
    public RoadSection spawningRoad;
    /**
     * Both flags are passed to spawningRoad.notifyVehicleDeleted so the road can tell how the car
     * left.
     */
    public boolean culling;
    public boolean disappearing;

    /**
     * Returns the car to a blank pooled state. initNewObj sets the rest up on the next spawn.
     */
    public void reset() {
        super.reset();

        forceStopped = false;

        wheelData = null;
        pointFlags = 0;
        fpRoofLightFlashPhase = 0;

        // 1.0 means an unobstructed, full-length beam.
        fpHeadLightCollScale = 0x10000;

        tunnelState = eTunnelStateExit;
        objExit = null;
        fpDrivingPauseTimer = 0;

        culling = false;
        disappearing = false;
    }

    /**
     * objExit is always dropped. The sprites are kept when graphics are preserved so the pooled
     * object can reuse them.
     */
    public void removeRefs(boolean preservingGraphics) {
        super.removeRefs(preservingGraphics);

        objExit = null;

        if (!preservingGraphics) {
            sprHeadLight = null;
            sprTailLight = null;
            sprRoofLight = null;
        }
    }

    /**
     * Reads spawnFacingRight, spawnExit and spawnRoad, which spawn() sets just beforehand, so it
     * is only valid when called through spawn().
     */
    public void initNewObj() {
        super.initNewObj();

        fpTopSpeed = cfpCarTopSpeed;
        fpMaxDrivingForce = cfpCarMaxDrivingForce;
        fpAccelleration = cfpCarAccelleration;
        fpDesiredSpeed = fpTopSpeed;
        // Must run before the light setup because hasHeadLight() and the other point tests read
        // the pointFlags set here.
        initWheelAndPointData();

        initLightSprites();
        headLightOn = hasHeadLight();
        tailLightOn = hasTailLight();
        roofLightOn = hasRoofLight();
        headLightWantToSwitchOn = headLightOn;
        fpHeadLightSwitchOnBlend = 0;
        updateLights();

        objExit = spawnExit;
        spawningRoad = spawnRoad;
        // A car with an exit tunnel starts inside it; any other car starts on the open road.
        tunnelState = (objExit != null ? eTunnelStateExit : eTunnelStateOut);

        // Picks the tunnel end the car will drive into. Without one, the target becomes the world
        // edge in the driving direction at the car's current height.
        Spawner nearestTunnelEnd = roadManager.findNearestTunnelEnd(fpPos[0], spawnFacingRight);
        if (nearestTunnelEnd != null) {
            fpEndPos[0] = nearestTunnelEnd.fpPos[0];
            fpEndPos[1] = nearestTunnelEnd.fpPos[1];
        } else {
            fpEndPos[0] = (spawnFacingRight ? TiledLevel.fpWorldMaxX : 0);
            fpEndPos[1] = fpPos[1];
        }

        if (objExit != null) {
            ignoreTunnelCollision = true;
        }

        // The collision shape depends on facing, so it is rebuilt only when the spawn facing
        // differs.
        if (facingRight != spawnFacingRight) {
            facingRight = spawnFacingRight;
            refreshCollision();
        }

        setAIState(eAIStateWander);

        if (objExit != null) {
            // start hidden inside the tunnel, out of the collision world
            removeFromCollWorld();
            collideType = eCollideTypeNone;

            // Example: facing right at x 100, the car starts at x 91, behind the exit tunnel, and
            // updateTunnelState waits until its box clears the tunnel's box.
            fpPos[0] += (facingRight ? -cfpSpawnOffsetX : cfpSpawnOffsetX);
            refreshCollision();
            drawLayer = eDrawLayerInTunnel;
        }
    }

    private static boolean spawnFacingRight;
    private static ObjTunnel spawnExit;
    private static RoadSection spawnRoad;

    /**
     * Returns the pooled object after initialising it. The static fields carry facing, exit and
     * road into initNewObj() and keep those values until the next spawn overwrites them.
     */
    public static ObjMovingCar spawn(int subType, int[] fpOrigin, boolean facingRight, ObjTunnel exit, RoadSection road) {
        GameObj veh = world.allocateGameObj(eObjMovingCar);

        spawnFacingRight = facingRight;
        spawnExit = exit;
        spawnRoad = road;
        veh.initNewObj(fpOrigin, null, subType);
        return (ObjMovingCar)veh;
    }

    /**
     * Works out one update's drive force: an even share per wheel, reduced near the desired speed
     * and zeroed by pauses, blockers or fast spin. It then applies the force either horizontally
     * at the centre while in a tunnel, or per wheel along the floor each wheel's ray hits.
     */
    protected void aiUpdateStateWander() {
        int fpSpeed;
        int fpForce;
        int ang;

        int dt = GameApp.fp_deltatime;

        // A stopped car leaves the wander state for good, since nothing here switches it back.
        if (forceStopped) {
            setAIState(eAIStateIdle);
            return;
        }

        // Example: a 4-entry table such as wheelDataCar gives 2 wheels, and the 5-entry truck
        // tables give 3.
        int numWheels = wheelData.length - 2;
        int wheelRadius = wheelData[0];
        int wheelY = wheelData[1];
        fpForce = fpMaxDrivingForce / numWheels;

        fpSpeed = VecMath.len2d(fpVel);

        // Force tapers linearly over the top eighth of the speed range. With top speed 32 the
        // range is 4, so at desired 32 and speed 30 the blend is (2<<16)/4 = 0.5, and a 128 share
        // drops to 64. Above the desired speed the force is zero.
        int fpSlowdownRange = (fpTopSpeed >> 3);
        if (fpSpeed > fpDesiredSpeed) {
            fpForce = 0;
        } else if (fpSpeed > fpDesiredSpeed - fpSlowdownRange) {
            int fpSlowdownBlend = (int)(((long)(fpDesiredSpeed - fpSpeed) << 16) / fpSlowdownRange);
            fpForce = (int)(((long)fpForce * fpSlowdownBlend) >> 16);
        }

        // A running pause zeroes force and holds the desired speed. Once the pause ends, the
        // desired speed climbs back by fpAccelleration*dt per update, so from 0 it reaches 32
        // after dt totals 2.0.
        if (fpDrivingPauseTimer > 0) {
            fpForce = 0;
            fpDrivingPauseTimer -= dt;
            fpDrivingPauseTimer = (fpDrivingPauseTimer > 0 ? fpDrivingPauseTimer : 0);
        } else if (fpDesiredSpeed < fpTopSpeed) {
            fpDesiredSpeed = GameLogic.moveValue(fpDesiredSpeed, fpTopSpeed, (int)(((long)fpAccelleration * dt) >> 16));
        }

        // look ahead of the car for anything blocking the road
        CollPrimitive cp = collBody.primRough;
        int fpScanWidth = cfpCollScanWidth;
        // The scan box runs from the car's centre x to cfpCollScanWidth past its front edge, and
        // from the box's pmin y to 1.0 short of its pmax y.
        if (facingRight) {
            tempPos[0] = fpPos[0];
            tempPos[1] = cp.pmin[1];
            tempPos2[0] = cp.pmax[0] + fpScanWidth;
            tempPos2[1] = cp.pmax[1] - 0x10000;
        } else {
            tempPos[0] = cp.pmin[0] - fpScanWidth;
            tempPos[1] = cp.pmin[1];
            tempPos2[0] = fpPos[0];
            tempPos2[1] = cp.pmax[1] - 0x10000;
        }

        int typeFlags = 26;
        int numFoundObjs = world.gatherObjectsInAABB(foundObjList, tempPos, tempPos2, typeFlags);

        // Any found object of these classes other than this car makes the car want to stop and
        // start a pause.
        for (int n = 0; n < numFoundObjs; n ++) {
            GameObj o = foundObjList[n];
            if (o != this) {
                switch (o.objClass) {
                case eObjPlayer:
                case eObjObstacle:
                case eObjInteractive:
                case eObjMovingCar:
                case eObjTank:
                    fpDesiredSpeed = 0;
                    fpForce = 0;
                    // Keeps the current pause if it is longer than one random draw from the range;
                    // otherwise it sets a separately drawn random pause from the same range.
                    fpDrivingPauseTimer = (fpDrivingPauseTimer > GameLogic.randRange(cfpDrivingPauseMin, cfpDrivingPauseMax) ? fpDrivingPauseTimer : GameLogic.randRange(cfpDrivingPauseMin, cfpDrivingPauseMax));
                    break;
                }
            }
        }

        ang = (fpRotSpeed < 0 ? -fpRotSpeed : fpRotSpeed);
        if (ang > cfpAccellMaxRotSpeed) {
            fpForce = 0;
        }

        boolean moving = false;

        // While in a tunnel the car is outside the collision world. The per-wheel share is scaled
        // back to the full force and pushed horizontally at the centre, with no floor tests.
        if (tunnelState != eTunnelStateOut) {
            fpForce *= numWheels;
            tempPos[0] = (facingRight ? fpForce : -fpForce);
            tempPos[1] = 0;
            applyForce(tempPos, fpPos);
        } else if (fpForce > 0) {
            // The wheel rays and forces only run when there is force to apply.
            wakeFromRest();

            boolean canAlignWithFloor = true;
            int numWheelsOnFloor = 0;

            tempFloorNormal[1] = tempFloorNormal[0] = 0;
            for (int i = 0; i < numWheels; i++) {
                int wx = wheelData[2 + i];

                // The ray runs from the wheel centre along the body's down axis for the radius
                // plus the slop, so it follows the car's tilt.
                transformPoint(tempPos, wx, wheelY);
                transformPoint(tempPos2, wx, wheelY + wheelRadius + cfpWheelSlopDistance);

                CollRequest req = tempReq;

                req.set(CollRequest.cReqAll, -1, uid);

                // tempReq is shared; the retry calls set() again so no state from the missed ray
                // carries over.
                boolean gotHit = world.testRay(req, tempPos, tempPos2);
                
                if (!gotHit){
                    // retry straight down in world space
                    tempPos2[0] = tempPos[0];
                    tempPos2[1] = tempPos[1] + wheelRadius + cfpWheelSlopDistance;
                    req.set(CollRequest.cReqAll, -1, uid);
                    gotHit = world.testRay(req, tempPos, tempPos2);
                }
                                
                // Rays that start inside solid geometry give no drive. A hit on a static surface
                // (no hitObj) also counts toward floor alignment.
                if (gotHit && !req.inSolidSpace) {
                    if (req.hitObj == null) {

                        // The car aligns only if every static floor normal agrees with the
                        // previous wheel's normal to a dot of 0.99. tempFloorNormal keeps only the
                        // last one.
                        if (numWheelsOnFloor > 0) {
                            int d = (int)(((long)tempFloorNormal[0] * req.fpHitNormal[0]) >> 16) + (int)(((long)tempFloorNormal[1] * req.fpHitNormal[1]) >> 16);
                            if (d < cfpFixRotCloseFloorDot) {
                                canAlignWithFloor = false;
                            }
                        }

                        tempFloorNormal[0] = req.fpHitNormal[0];
                        tempFloorNormal[1] = req.fpHitNormal[1];
                        numWheelsOnFloor ++;
                    }

                    // drive along the surface: remove the normal component from the forward direction
                    getForwardDir(tempForceDir);

                    // Removes the normal component from the forward direction so the drive follows
                    // the surface. Example: forward (1,0) with normal (0.6,-0.8) gives a dot of
                    // 0.6, and 1,0 minus 0.36,-0.48 leaves 0.64,0.48.
                    int d = (int)(((long)tempForceDir[0] * req.fpHitNormal[0]) >> 16) + (int)(((long)tempForceDir[1] * req.fpHitNormal[1]) >> 16);
                    tempPos[0] = (int)(((long)req.fpHitNormal[0] * d) >> 16);
                    tempPos[1] = (int)(((long)req.fpHitNormal[1] * d) >> 16);
                    tempForceDir[0] = tempForceDir[0] - tempPos[0];
                    tempForceDir[1] = tempForceDir[1] - tempPos[1];
                    tempForceDir[0] = (int)(((long)tempForceDir[0] * fpForce) >> 16);
                    tempForceDir[1] = (int)(((long)tempForceDir[1] * fpForce) >> 16);

                    int[] fpForcePos = req.fpHitPos;
                    // The force is applied at the contact point rather than the centre, so uneven
                    // contact also produces torque.
                    applyForce(tempForceDir, fpForcePos);
                }
            }

            // The rotation is snapped toward the floor only when the car is already within the 0.9
            // dot of it, so a badly tilted car is not forced flat.
            if (numWheelsOnFloor > 0 && canAlignWithFloor) {
                getUpDir(tempPos);
                int d = (int)(((long)tempPos[0] * tempFloorNormal[0]) >> 16) + (int)(((long)tempPos[1] * tempFloorNormal[1]) >> 16);
                if (d > cfpFixRotAttemptDot) {
                    // Assigns a reference to the shared static array, not a copy.
                    fpFloorNormal = tempFloorNormal;
                    blendRotToFloorNormal(cfpFixRotRate, 0x400000);
                    fpRotSpeed = 0;
                }
            }
        }

        if (moving && tunnelState == eTunnelStateOut && hasExhaustPoint()) {
            transformPoint(tempPos, pointExhaust);
            GameScreen.effects.create(Effects.ePresetExhaustSmoke, 1, tempPos, 0x10000);
        }
    }

    /**
     * Lights and tunnel state update before the inherited step.
     */
    public void process() {
        GameSoundManager.sfxPlayObject(this, 67);
        updateLights();
        updateTunnelState();

        // updateTunnelState may have requested deletion, and then the inherited update is skipped.
        if (!deleted) {
            super.process();
        }
    }

    /**
     * A damage change stops the car for good and switches every light off at once.
     */
    protected void onDamageStateChanged(boolean killedOutright) {
        forceStopped = true;
        headLightOn = tailLightOn = roofLightOn = false;

        super.onDamageStateChanged(killedOutright);
    }

    /**
     * The car can only be grabbed in the Out state, while it is in the collision world.
     */
    public boolean canBeGrabbed() {
        return (tunnelState == eTunnelStateOut ? super.canBeGrabbed() : false);
    }

    /**
     * Moves the car through Exit, Out and Enter. Each transition toggles collision membership,
     * draw layer and tunnel-collision ignoring together, and the states only move forward.
     */
    private void updateTunnelState() {
        switch(tunnelState) {
        case eTunnelStateExit:
            {
                // If the spawning road section goes inactive before the car emerges, the car is
                // deleted while still hidden.
                if (!spawningRoad.active) {
                    requestDelete();
                    return;
                }

                boolean atOutside = false;
                if (facingRight) {
                    // The car counts as outside only when its whole rough box lies past the
                    // tunnel's box in the driving direction.
                    atOutside = (collBody.primRough.pmin[0] > objExit.collBody.primRough.pmax[0]);
                } else {
                    atOutside = (collBody.primRough.pmax[0] < objExit.collBody.primRough.pmin[0]);
                }

                if (atOutside) {
                    tunnelState = eTunnelStateOut;
                    ignoreTunnelCollision = false;
                    collideType = eCollideTypeDynamic;
                    world.insertObjToCollWorld(this);
                    objExit = null;
                    drawLayer = eDrawLayerDefault;
                }
            }
            break;
        case eTunnelStateOut:
            if (aiState == eAIStateWander && !forceStopped) {
                // Wraps fpRot into a signed range around zero. Example: 0xFFF000 becomes 0x7FF000
                // after adding 0x800000 and masking, then -0x1000, so |ang| is 0x1000.
                int ang = (((fpRot + 0x800000) & 0xffffff) - 0x800000);
                ang = (ang < 0 ? -ang : ang);
                if (ang < cfpDisappearMaxRot) {
                    int dh = (collBody.primRough.pmax[1] - fpEndPos[1]);
                    dh = (dh < 0 ? -dh : dh);

                    if (dh < cfpDisappearMaxHeight) {
                        // This is the box edge on the facing side. The car enters when that edge
                        // is within 1.0 of the end x, or has already passed it by less than 8.0.
                        int rear = (facingRight ? collBody.primRough.pmax[0] : collBody.primRough.pmin[0]);
                        int df = (rear - fpEndPos[0]);
                        df = (df < 0 ? -df : df);
                        boolean gotCloseEnough = ((rear > fpEndPos[0]) == facingRight);
                        if (df < 0x10000 || (gotCloseEnough && df < 0x80000)) {
                            tunnelState = eTunnelStateEnter;
                            drawLayer = eDrawLayerInTunnel;
                            ignoreTunnelCollision = true;
                            collideType = eCollideTypeNone;
                            // Vertical speed, spin and forces are cleared so the car rolls
                            // straight into the tunnel.
                            world.removeObjFromCollWorld(this);
                            fpVel[1] = 0;
                            fpRotSpeed = 0;
                            resetAllForce();
                        }
                    }
                }
            }
            break;
        case eTunnelStateEnter:
            {
                boolean passedThrough = false;
                // The car is deleted once its whole box is cfpDisappearOffsetX past the end point,
                // with disappearing set for the road's notification.
                int rx = fpEndPos[0];
                if (facingRight) {
                    rx += cfpDisappearOffsetX;
                    passedThrough = (collBody.primRough.pmin[0] > rx);
                } else {
                    rx -= cfpDisappearOffsetX;
                    passedThrough = (collBody.primRough.pmax[0] < rx);
                }
                if (passedThrough) {
                    disappearing = true;
                    requestDelete();
                }
            }
            break;
        }
    }

    /**
     * Culls only cars on the open road over a missing or inactive road section. culling is true
     * only during super.updateCulling(), so a requestDelete made inside it reports culling.
     */
    protected void updateCulling() {
        RoadSection rs = roadManager.getRoadSection(fpPos[0]);
        if ((rs == null || !rs.active) && tunnelState == eTunnelStateOut) {
            culling = true;
            super.updateCulling();
            culling = false;
        }
    }

    /**
     * The road section is notified first and must be non-null, which it is for any car created
     * through spawn() or loaded with a valid index.
     */
    public void requestDelete() {
        spawningRoad.notifyVehicleDeleted(this, culling, disappearing);
        super.requestDelete();
    }

    /**
     * The ids double as bit positions in pointFlags.
     */
    public static final int eNumPointIDs = 5;
    public static final int ePointExhaust = 0;
    public static final int ePointHeadLight = 1;
    public static final int ePointTailLight = 2;
    public static final int ePointRoofLight1 = 3;
    public static final int ePointRoofLight2 = 4;

    public static final int cfpDefaultWheelRadius = FixedPoint.stringToFP("0.9");

    // wheel radius, wheel y offset, then the x offset of each wheel
    public static final int[] wheelDataCar = {
        cfpDefaultWheelRadius, 0x10000,
        -0x2e000, 229376,
    };

    public static final int[] wheelDataPoliceCar = {
        cfpDefaultWheelRadius, 73728,
        -196608, 212992,
    };

    public static final int[] wheelDataArmyJeep = {
        cfpDefaultWheelRadius, 81920,
        -114688, 139264,
    };

    /**
     * Three wheel x offsets, so this subType splits its force three ways.
     */
    public static final int[] wheelDataArmyCanvasTruck = {
        cfpDefaultWheelRadius, 122880,
        -262144, -114688,
        294912,
    };

    public static final int[] wheelDataArmyOilTruck = {
        cfpDefaultWheelRadius, 81920,
        -262144, -114688,
        294912,
    };

    public static final int[] wheelDataCorvette = {
        cfpDefaultWheelRadius, 57344,
        -147456, 196608,
    };

    public static final int[] wheelDataPickup = {
        cfpDefaultWheelRadius, 73728,
        32768, 196608,
    };

    public static final int[] wheelDataPontiac = {
        cfpDefaultWheelRadius, 65536,
        -155648, 221184,
    };

    public static final int[] wheelDataSedan = {
        cfpDefaultWheelRadius, 73728,
        -147456, 196608,
    };

    public static final int[] wheelDataMobCar = {
        cfpDefaultWheelRadius, 73728,
        -147456, 311296,
    };

    // triples of point id, x, y
    public static final int[] pointDataCar = {
        ePointExhaust, -319488, 40960,
        ePointHeadLight, 327680, 16384,
        ePointTailLight, -327680, 16384,
    };

    /**
     * This table alone sets both roof light points, giving pointFlags 0x1F, while the three-point
     * tables give 0x7.
     */
    public static final int[] pointDataPoliceCar = {
        ePointExhaust, -335872, 57344,
        ePointHeadLight, 319488, 32768,
        ePointTailLight, -344064, 16384,
        ePointRoofLight1, -16384, -106496,
        ePointRoofLight2, 24576, -106496,
    };

    public static final int[] pointDataArmyJeep = {
        ePointExhaust, -188416, 73728,
        ePointHeadLight, 180224, 8192,
        ePointTailLight, -188416, 40960,
    };

    public static final int[] pointDataArmyCanvasTruck = {
        ePointExhaust, -344064, 106496,
        ePointHeadLight, 344064, 16384,
        ePointTailLight, -360448, 32768,
    };

    public static final int[] pointDataArmyOilTruck = {
        ePointExhaust, -327680, 57344,
        ePointHeadLight, 344064, -8192,
        ePointTailLight, -344064, 8192,
    };

    public static final int[] pointDataCorvette = {
        ePointExhaust, -262144, 49152,
        ePointHeadLight, 286720, -8192,
        ePointTailLight, -294912, -32768,
    };

    public static final int[] pointDataPickup = {
        ePointExhaust, -286720, 65536,
        ePointHeadLight, 278528, 16384,
        ePointTailLight, -303104, -16384,
    };

    public static final int[] pointDataPontiac = {
        ePointExhaust, -311296, 81920,
        ePointHeadLight, 311296, 16384,
        ePointTailLight, -311296, -16384,
    };

    public static final int[] pointDataSedan = {
        ePointExhaust, -278528, 81920,
        ePointHeadLight, 278528, 16384,
        ePointTailLight, -278528, 24576,
    };

    public static final int[] pointDataMobCar = {
        ePointExhaust, -376832, 65536,
        ePointHeadLight, 368640, 16384,
        ePointTailLight, -376832, -24576,
    };

    /**
     * Stores the wheel table by reference, rebuilds pointFlags from scratch and copies each point
     * into its own array. Any id not in the switch sets its bit but stores nothing.
     */
    private void initPointData(int[] wd, int[] pd) {
        wheelData = wd;
        pointFlags = 0;

        int idx = 0;
        // Integer division, so any trailing entries short of a full triple are ignored.
        int num = pd.length / 3;
        for (int n = 0; n < num; n++) {
            int id = pd[idx++];
            int px = pd[idx++];
            int py = pd[idx++];

            pointFlags |= (1 << id);
            switch(id) {
            case ePointExhaust:
                pointExhaust[0] = px;
                pointExhaust[1] = py;
                break;
            case ePointHeadLight:
                pointHeadLight[0] = px;
                pointHeadLight[1] = py;
                break;
            case ePointTailLight:
                pointTailLight[0] = px;
                pointTailLight[1] = py;
                break;
            case ePointRoofLight1:
                pointRoofLight1[0] = px;
                pointRoofLight1[1] = py;
                break;
            case ePointRoofLight2:
                pointRoofLight2[0] = px;
                pointRoofLight2[1] = py;
                break;
            }
        }
    }

    /**
     * Any unrecognised subType falls back to the plain car tables.
     */
    private void initWheelAndPointData() {
        switch(subType) {
        case eTypeCar:
            initPointData(wheelDataCar, pointDataCar);
            break;
        case eTypePoliceCar:
            initPointData(wheelDataPoliceCar, pointDataPoliceCar);
            break;
        case eTypeArmyJeep:
            initPointData(wheelDataArmyJeep, pointDataArmyJeep);
            break;
        case eTypeArmyCanvasTruck:
            initPointData(wheelDataArmyCanvasTruck, pointDataArmyCanvasTruck);
            break;
        case eTypeArmyOilTruck:
            initPointData(wheelDataArmyOilTruck, pointDataArmyOilTruck);
            break;
        case eTypeCorvette:
            initPointData(wheelDataCorvette, pointDataCorvette);
            break;
        case eTypePickup:
            initPointData(wheelDataPickup, pointDataPickup);
            break;
        case eTypePontiac:
            initPointData(wheelDataPontiac, pointDataPontiac);
            break;
        case eTypeSedan:
            initPointData(wheelDataSedan, pointDataSedan);
            break;
        case eTypeMobCar:
            initPointData(wheelDataMobCar, pointDataMobCar);
            break;
        default:
            initPointData(wheelDataCar, pointDataCar);
            break;
        }
    }

    /**
     * Starts a looping sprite only for lights whose points exist. Sprites of absent lights keep
     * whatever state they had.
     */
    private void initLightSprites() {
        ImageSequence gfx;

        if (hasHeadLight()) {
            gfx = GameScreen.effects.getImageSequence(Effects.eEffectHeadLight);
            sprHeadLight.startAnim(gfx, Effects.eEffectHeadLight, true, false, false, 0x10000);
        }

        if (hasTailLight()) {
            gfx = GameScreen.effects.getImageSequence(Effects.eEffectTailLight);
            sprTailLight.startAnim(gfx, Effects.eEffectTailLight, true, false, false, 0x10000);
            sprTailLight.flipped = false;
            sprTailLight.fpRot = 0;
        }

        if (hasRoofLight()) {
            gfx = GameScreen.effects.getImageSequence(Effects.eEffectStrobe);
            sprRoofLight.startAnim(gfx, Effects.eEffectStrobe, true, false, false, 0x10000);
            sprRoofLight.flipped = false;
            sprRoofLight.fpRot = 0;
        }
    }

    public boolean hasExhaustPoint() {
        return (pointFlags & (1 << ePointExhaust)) != 0;
    }

    public boolean hasHeadLight() {
        return (pointFlags & (1 << ePointHeadLight)) != 0;
    }

    public boolean hasTailLight() {
        return (pointFlags & (1 << ePointTailLight)) != 0;
    }

    /**
     * True if either roof point is present.
     */
    public boolean hasRoofLight() {
        return (pointFlags & ((1 << ePointRoofLight1) | (1 << ePointRoofLight2))) != 0;
    }

    /**
     * Draws the body, then each light that is on, converting body-space points to world and then
     * screen positions. Scales include the camera zoom.
     */
    public void paint(Graphics g) {
        super.paint(g);

        if (headLightOn) {
            sprHeadLight.flipped = !facingRight;
            sprHeadLight.fpRot = fpRot;
            // The beam is scaled by the clear fraction of its ray, so it shortens at obstacles.
            int fpScale = (int)(((long)this.fpScale * fpHeadLightCollScale) >> 16);
            sprHeadLight.fpScale = (int)(((long)fpScale * TiledLevel.fpCameraZoomScale) >> 16);
            sprHeadLight.tintColor = GfxUtils.lerpColour(fpHeadLightAlpha, 0xff000000, cColHeadLight);
            sprHeadLight.blendMode = 1;

            // Offsets the beam from the lamp by half its world width less cfpHeadLightOffsetX,
            // scaled with the beam, so the offset shrinks as the beam does.
            int dx = (int)(((long)(((sprHeadLight.gfx.getRectWidth(0) * TiledLevel.cfpMetresPerScreenPixelX) >> 1) - cfpHeadLightOffsetX) * fpScale) >> 16);
            tempPos[0] = pointHeadLight[0] + dx;
            tempPos[1] = pointHeadLight[1];

            transformPoint(tempPos, tempPos);
            TiledLevel.worldToScreenPos(tempPos, tempPos);

            sprHeadLight.paint(g, tempPos[0], tempPos[1]);
        }

        if (tailLightOn) {
            sprTailLight.fpScale = (int)(((long)fpScale * TiledLevel.fpCameraZoomScale) >> 16);
            sprTailLight.tintColor = GfxUtils.lerpColour(fpTailLightAlpha, 0xff000000, cColTailLight);
            sprTailLight.blendMode = 1;

            transformPoint(tempPos, pointTailLight);
            TiledLevel.worldToScreenPos(tempPos, tempPos);

            sprTailLight.paint(g, tempPos[0], tempPos[1]);
        }

        if (roofLightOn) {
            // The roof strobe is drawn at double scale. One sprite is painted twice, with each
            // light's own tint and position.
            sprRoofLight.fpScale = (int)(((long)(fpScale << 1) * TiledLevel.fpCameraZoomScale) >> 16);
            sprRoofLight.blendMode = 1;

            sprRoofLight.tintColor = GfxUtils.lerpColour(fpRoofLight1Alpha, 0xff000000, cColRoofLight1);
            transformPoint(tempPos, pointRoofLight1);
            TiledLevel.worldToScreenPos(tempPos, tempPos);
            sprRoofLight.paint(g, tempPos[0], tempPos[1]);

            sprRoofLight.tintColor = GfxUtils.lerpColour(fpRoofLight2Alpha, 0xff000000, cColRoofLight2);
            transformPoint(tempPos, pointRoofLight2);
            TiledLevel.worldToScreenPos(tempPos, tempPos);
            sprRoofLight.paint(g, tempPos[0], tempPos[1]);
        }
    }

    /**
     * Runs every process() call. It decides whether the headlight should be on, moves the on/off
     * blend by dt, sets flickering alphas, and advances the roof strobe phase.
     */
    private void updateLights() {
        int dt = GameApp.fp_deltatime;

        // Being grabbed or any damage state turns the headlight off. Otherwise it turns back on if
        // the car has one.
        if (aiState == eAIStateGrabbed || currentDamageState >= 0) {
            headLightWantToSwitchOn = false;
        } else if (!headLightWantToSwitchOn && hasHeadLight()) {
            headLightWantToSwitchOn = true;
        }

        // Switching off fades the blend down and only clears headLightOn at zero. Switching on
        // sets it at once and fades up to 1.0.
        if (headLightOn && !headLightWantToSwitchOn) {
            fpHeadLightSwitchOnBlend -= dt;
            if (fpHeadLightSwitchOnBlend <= 0) {
                fpHeadLightSwitchOnBlend = 0;
                headLightOn = false;
            }
        } else if (headLightWantToSwitchOn && fpHeadLightSwitchOnBlend < 0x10000) {
            headLightOn = true;
            fpHeadLightSwitchOnBlend = (fpHeadLightSwitchOnBlend + dt < 0x10000 ? fpHeadLightSwitchOnBlend + dt: 0x10000);
        }

        if (headLightOn) {
            // Flicker is a random alpha in 0.5 to 1.0 each update, scaled down while the blend is
            // still fading.
            fpHeadLightAlpha = GameLogic.randRange(0x8000, 0x10000);
            if (fpHeadLightSwitchOnBlend < 0x10000) {
                fpHeadLightAlpha = (int)(((long)fpHeadLightAlpha * fpHeadLightSwitchOnBlend) >> 16);
            }
            headLightCollTest();
        }

        if (tailLightOn) {
            fpTailLightAlpha = GameLogic.randRange(0x8000, 0x10000);
            if (fpHeadLightSwitchOnBlend < 0x10000) {
                fpTailLightAlpha = (int)(((long)fpTailLightAlpha * fpHeadLightSwitchOnBlend) >> 16);
            }
        }

        if (roofLightOn) {
            // the two roof lights flash half a cycle apart
            fpRoofLight1Alpha = 0x10000 - fpRoofLightFlashPhase;
            // Example: at phase 0, light 1 has alpha 1.0 and light 2 has 0.5. At phase 0.5, light
            // 1 has 0.5 and light 2 has 1.0.
            fpRoofLight2Alpha = 0x10000 - ((fpRoofLightFlashPhase + 0x8000) & 0xffff);
            fpRoofLightFlashPhase += (int)((cfpRoofLightFlashSpeed * (long)dt) >> 16);
            fpRoofLightFlashPhase &= 0xffff;
        }
    }

    /**
     * Casts a headlight ray from the lamp to the beam's unscaled length less the offset, and
     * stores the hit fraction, or 1.0 if nothing is hit, for paint().
     */
    private void headLightCollTest() {
        transformPoint(tempPos, pointHeadLight);
        tempPos2[0] = pointHeadLight[0];
        tempPos2[1] = pointHeadLight[1];
        tempPos2[0] += ((sprHeadLight.gfx.getRectWidth(0) * TiledLevel.cfpMetresPerScreenPixelX) - cfpHeadLightOffsetX);
        transformPoint(tempPos2, tempPos2);

        CollRequest req = tempReq;
        req.set(CollRequest.cReqHeadlightRayCast, -1, uid);
        if (world.testRay(req, tempPos, tempPos2)) {
            fpHeadLightCollScale = req.fpHitRayT;
        } else {
            fpHeadLightCollScale = 0x10000;
        }
    }

    protected void updateMovement() {
        super.updateMovement();
        // Refreshed after each movement step so upVector follows the latest rotation.
        getUpDir(upVector);
    }

    /**
     * Widens the sprite bounds by the beam, placed the same way as in paint(), so the beam is
     * counted whenever the body's bounds are.
     */
    public void getSpriteExtents(int[] extents) {
        super.getSpriteExtents(extents);
        if (headLightOn) {
            int dx = (int)(((long)(((sprHeadLight.gfx.getRectWidth(0) * TiledLevel.cfpMetresPerScreenPixelX) >> 1) - cfpHeadLightOffsetX) * fpScale) >> 16);
            tempPos[0] = pointHeadLight[0] + dx;
            tempPos[1] = pointHeadLight[1];

            transformPoint(tempPos, tempPos);
            addSpriteExtents(extents, sprHeadLight.gfx, 0, tempPos, fpRot, fpScale);
        }
    }

    /**
     * Sparks only appear for a damaged car or one being grabbed.
     */
    public void checkImpactSparks(GameObj hitObj, int[] fpHitPos, int[] fpScrapeVel) {
        if (currentDamageState != -1 || aiState == eAIStateGrabbed) {
            super.checkImpactSparks(hitObj, fpHitPos, fpScrapeVel);
        }
    }

    /**
     * loadState must read these fields in exactly this order. objExit and spawningRoad are stored
     * as indices, not references.
     */
    public void saveState(DataOutputStream out) throws IOException {
        super.saveState(out);

        out.writeInt(fpTopSpeed);
        out.writeInt(fpDesiredSpeed);
        out.writeInt(fpAccelleration);
        out.writeInt(forceStopped ? 1 : 0);

        GameApp.outputStreamWriteIntArray(out, upVector);
        out.writeInt(pointFlags);
        GameApp.outputStreamWriteIntArray(out, pointExhaust);
        GameApp.outputStreamWriteIntArray(out, pointHeadLight);
        GameApp.outputStreamWriteIntArray(out, pointTailLight);
        GameApp.outputStreamWriteIntArray(out, pointRoofLight1);
        GameApp.outputStreamWriteIntArray(out, pointRoofLight2);

        out.writeInt(headLightOn ? 1 : 0);
        out.writeInt(tailLightOn ? 1 : 0);
        out.writeInt(roofLightOn ? 1 : 0);
        out.writeInt(headLightWantToSwitchOn ? 1 : 0);

        out.writeInt(fpHeadLightSwitchOnBlend);
        out.writeInt(fpHeadLightAlpha);
        out.writeInt(fpTailLightAlpha);
        out.writeInt(fpRoofLight1Alpha);
        out.writeInt(fpRoofLight2Alpha);
        out.writeInt(fpRoofLightFlashPhase);
        out.writeInt(fpHeadLightCollScale);

        out.writeInt(tunnelState);
        out.writeInt(GameLogic.getObjSaveIndex(objExit));

        GameApp.outputStreamWriteIntArray(out, fpEndPos);

        out.writeInt(fpDrivingPauseTimer);
        out.writeInt(roadManager.getRoadSectionIndex(spawningRoad));
        out.writeInt(culling ? 1 : 0);
        out.writeInt(disappearing ? 1 : 0);
    }

    public void loadState(DataInputStream in) throws IOException {
        super.loadState(in);

        fpTopSpeed = in.readInt();
        fpDesiredSpeed = in.readInt();
        fpAccelleration = in.readInt();
        forceStopped = (in.readInt() != 0);

        GameApp.inputStreamReadIntArray(in, upVector);
        pointFlags = in.readInt();
        GameApp.inputStreamReadIntArray(in, pointExhaust);
        GameApp.inputStreamReadIntArray(in, pointHeadLight);
        GameApp.inputStreamReadIntArray(in, pointTailLight);
        GameApp.inputStreamReadIntArray(in, pointRoofLight1);
        GameApp.inputStreamReadIntArray(in, pointRoofLight2);

        // wheelData is not saved, so it is rebuilt from subType. This also rewrites pointFlags and
        // the point arrays from the same tables.
        initWheelAndPointData();

        // Must follow the point setup because the has*() tests read pointFlags.
        initLightSprites();
        headLightOn = (in.readInt() != 0);
        tailLightOn = (in.readInt() != 0);
        roofLightOn = (in.readInt() != 0);
        headLightWantToSwitchOn = (in.readInt() != 0);

        fpHeadLightSwitchOnBlend = in.readInt();
        fpHeadLightAlpha = in.readInt();
        fpTailLightAlpha = in.readInt();
        fpRoofLight1Alpha = in.readInt();
        fpRoofLight2Alpha = in.readInt();
        fpRoofLightFlashPhase = in.readInt();
        fpHeadLightCollScale = in.readInt();

        tunnelState = in.readInt();
        // Resolved through the save index, which gives the restored tunnel object for the index
        // written by saveState.
        objExit = (ObjTunnel)GameLogic.getObjFromSaveIndex(in.readInt());

        GameApp.inputStreamReadIntArray(in, fpEndPos);

        fpDrivingPauseTimer = in.readInt();
        spawningRoad = roadManager.getRoadSectionByIndex(in.readInt());
        culling = (in.readInt() != 0);
        disappearing = (in.readInt() != 0);
    }
}

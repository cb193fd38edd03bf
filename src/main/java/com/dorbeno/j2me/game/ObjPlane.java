/*
 * Defines the shared behaviour of enemy planes: initPlaneCommon sets up physics, collision and AI,
 * and aiUpdateStateWander then runs each update. While wandering, the plane eases toward full
 * speed in its facing direction, levels its rotation and gives subclasses a chance to shoot.
 * Damage does not wear the plane down here. It only sets forceExplode when instantDestructionHit
 * is on, and the next wander update then switches to the dead state and calls explode. explode
 * spawns effects, debris and rewards, then deletes the object. saveState and loadState write and
 * read the plane fields after the base class data, in matching order.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class ObjPlane extends GameObj {
    /**
     * Cruising speed in 16.16 fixed point. It sets the starting horizontal velocity and is the
     * target speed in updateBasicMovement.
     */
    public int fpMaxSpeed;
    public int pointsForKilling;
    public int fpHealthForKilling;
    /**
     * Colour for the extra overlay pass in paint and for debris tint; zero turns the overlay off.
     */
    public int overlayTint;
    /**
     * Set by damage handlers and consumed by aiUpdateStateWander; reset clears it so a reused
     * object does not explode at once.
     */
    public boolean forceExplode;

    /**
     * Ten hits, used for both destruction and the state-change threshold.
     */
    public static final int cNumHitPoints = 10;
    /**
     * 8.0 in 16.16; the max speed is multiplied by this to get acceleration per second.
     */
    public static final int cfpInertiaBlend = 524288;
    /**
     * 5.0 in 16.16.
     */
    public static final int cfpDefaultPlaneMass = 327680;
    /**
     * Equal to ~768, so every collision flag bit is set except 0x100 and 0x200.
     */
    public static final int cCollideMask = -769;

    public ObjPlane() {
        this.collBody = new CollBody();
    }

    public void reset() {
        super.reset();
        this.forceExplode = false;
    }

    /**
     * fpPos must already be set before this runs, because the facing is chosen by comparing it
     * with the player's position.
     */
    protected void initPlaneCommon(int animSet, final int fpScale, final int fpMaxSpeed, final int pointsForKilling, final int fpHealthForKilling, final int overlayTint, boolean enableCollision) {
        this.fpScale = fpScale;
        this.fpMaxSpeed = fpMaxSpeed;
        this.objType = eTypePlane;
        this.animSet = animSet;
        this.fpMass = cfpDefaultPlaneMass;
        this.material = eMaterialMetal;
        if (enableCollision) {
            this.collideType = eCollideTypeDynamic;
            this.collideTypeFlags = cCollideMask;
        }
        else {
            this.collideType = eCollideTypeNone;
        }
        // Both thresholds are ten, so the hit that destroys the plane is also the hit that changes
        // its state.
        this.numHitsToDestroy = cNumHitPoints;
        this.numHitsToChangeState = cNumHitPoints;
        this.pointsForKilling = pointsForKilling;
        this.fpHealthForKilling = fpHealthForKilling;
        // A plane left of the player faces right, so it always starts heading toward the player.
        this.facingRight = (this.fpPos[0] < GameObj.game.player.fpPos[0]);
        // Starts at full speed with no ramp-up; for example, an fpMaxSpeed of 4.0 facing left
        // gives a velocity of -4.0.
        this.fpVel[0] = this.facingRight ? fpMaxSpeed : -fpMaxSpeed;
        this.fpVel[1] = 0;
        if (enableCollision) {
            // The body is initialised only when collision is enabled; otherwise collBody exists
            // but is never set up.
            this.collBody.initInstance(this.getCollData(), this);
        }
        this.canRest = false;
        this.setAnimState(eAnimStateIdle);
        // Extents are computed before the world insert, which happens only after the body and
        // extents are ready.
        this.initExtents(false);
        if (enableCollision) {
            GameObj.world.insertObjToCollWorld(this);
        }
        this.overlayTint = overlayTint;
        this.drawLayer = eDrawLayerBack;
        this.setAIState(eAIStateWander);
    }

    /**
     * Each axis is moved toward its target by the same step, using GameLogic damping, and the spin
     * is zeroed so that only the eased angle remains.
     */
    protected void updateBasicMovement() {
        final int fp_deltatime = GameApp.fp_deltatime;
        final int fpMaxSpeed = this.fpMaxSpeed;
        final int fpInertiaBlend = cfpInertiaBlend;
        final boolean facingRight = this.facingRight;
        int desiredVelX = fpMaxSpeed;
        if (!facingRight) {
            desiredVelX = -desiredVelX;
        }
        // Example: with an fpMaxSpeed of 4.0 (262144), acceleration is 32.0; with fp_deltatime at
        // 0.5 (32768), fpVelAdd is 16.0.
        final int fpAccel = (int)(fpMaxSpeed * (long)fpInertiaBlend >> 16);
        final int fpVelAdd = (int)(fpAccel * (long)fp_deltatime >> 16);
        this.fpVel[0] = GameLogic.moveValueWithDamping(this.fpVel[0], desiredVelX, fpVelAdd, 524288, 8192);
        // Vertical velocity is eased back to zero with the same step, so planes settle to level
        // flight.
        this.fpVel[1] = GameLogic.moveValueWithDamping(this.fpVel[1], 0, fpVelAdd, 524288, 8192);
        // The angle eases back to 0 at 64.0 units per second, scaled by the frame time.
        this.fpRot = GameLogic.moveAngleWithDamping(this.fpRot, 0, (int)(4194304L * fp_deltatime >> 16), 524288, 8192);
        this.fpRotSpeed = 0;
    }

    protected void aiUpdateStateWander() {
        // The flag is checked before movement, so a flagged plane neither moves nor shoots again.
        // It is set dead before explode deletes it.
        if (this.forceExplode) {
            this.setAIState(eAIStateDead);
            this.explode();
        }
        else {
            this.updateBasicMovement();
            this.updateShooting();
        }
    }

    /**
     * Empty hook called every wander update; subclasses override it to fire.
     */
    protected void updateShooting() {
    }

    public void paint(final Graphics graphics) {
        super.paint(graphics);
        // The tint pass converts the world position to screen space in the shared GameObj.tempPos
        // before drawing.
        if (this.overlayTint != 0) {
            TiledLevel.worldToScreenPos(GameObj.tempPos, this.fpPos);
            this.drawTintedOverlay(graphics, this.animSprite, GameObj.tempPos, this.overlayTint);
        }
    }

    public void process() {
        if (GameObj.game.gameState != GameLogic.eStateDying && GameObj.game.gameSubState != GameLogic.eStateDyingGameOverMenu) {
        }
        super.process();
    }

    protected void updateMovement() {
        super.updateMovement();
    }

    /**
     * Collision damage never reaches the base class here. Its only effect is flagging an explosion
     * when instantDestructionHit is set.
     */
    public void inflictCollDamage(final int damage) {
        if (this.instantDestructionHit) {
            this.forceExplode = true;
        }
    }

    public void inflictPointDamage(final int damage, final boolean bulletHit, final boolean heliBladeHit, final boolean explosionHit, final int[] fpHitPos) {
        // Flagged before the base handling runs, so the explosion happens on the next wander
        // update whatever the base class does with the damage.
        if (this.instantDestructionHit) {
            this.forceExplode = true;
        }
        super.inflictPointDamage(damage, bulletHit, heliBladeHit, explosionHit, fpHitPos);
    }

    /**
     * Replaces the base behaviour: it never advances a damage state, and only a bullet hit that
     * asks for FX alone plays the ricochet.
     */
    public void triggerNextDamageState(final boolean straightToLastState, final boolean onlyFX, final boolean bulletHit, final boolean explosionHit, final int[] fpDamagePos) {
        if (onlyFX && bulletHit) {
            this.doBulletRicochetFX(fpDamagePos);
        }
    }

    protected void doBulletRicochetFX(final int[] fpHitPos) {
        // Chooses between two ricochet sounds.
        final int sfx = GameLogic.randRange(60, 61);
        GameSoundManager.sfxPlayObject(this, sfx);
        int fx = Effects.ePresetFireySpark;
        // Occasionally swaps the fiery spark for a neon one.
        if (GameLogic.randRange(0, 3) == 0) {
            fx = Effects.ePresetNeonSpark;
        }
        GameScreen.effects.create(fx, 4, fpHitPos, 65536);
    }

    protected void explode() {
        GameScreen.effects.create(Effects.ePresetSmokeCloud, 4, this.fpPos, 262144);
        GameScreen.effects.create(Effects.ePresetLargeExplosion, 1, this.fpPos, 131072);
        ObjBlastRadius.spawn(ObjBlastRadius.eTypeDefault, this.fpPos, -1);
        GameSoundManager.sfxPlayObject(this, 1);
        GameSoundManager.sfxPlayObject(this, 17);
        // Half the sprite width and height are used as the spread for the debris pieces.
        final int w = this.fpSpriteExtents[2] >> 1;
        final int h = this.fpSpriteExtents[3] >> 1;
        ObjDebris.spawn(ObjDebris.eTypeArmyHeli, 4, this.fpPos, w, h, this.fpScale, -1, ObjDebris.eSpecialTypeNone, this.overlayTint);
        ObjDebris.spawn(ObjDebris.eTypeArmyHeli, 3, this.fpPos, w, h, this.fpScale, Effects.ePresetShortSmokeTrail, ObjDebris.eSpecialTypeNone, this.overlayTint);
        ObjDebris.spawn(ObjDebris.eTypeArmyHeli, 1, this.fpPos, w, h, this.fpScale, Effects.ePresetLongSmokeTrail, ObjDebris.eSpecialTypeNone, this.overlayTint);
        // Glass debris is spawned with no smoke trail and no tint.
        ObjDebris.spawn(ObjDebris.eTypeCarGlass, 4, this.fpPos, w, h, this.fpScale, -1);
        MissionManager.get().onAction(3, this, this.fpPos[0], this.fpPos[1]);
        // Grants the kill points and health from initPlaneCommon at the plane's position.
        GameObj.game.player.awardPointsAndSpawnEnergyBall(this.pointsForKilling, this.fpHealthForKilling, this.fpPos, true, true, true);
        // Deletion comes last, after every use of fpPos and the extents.
        this.requestDelete();
    }

    /**
     * The field order must match loadState exactly, because the stream has no tags.
     */
    public void saveState(final DataOutputStream dataOutputStream) throws IOException {
        super.saveState(dataOutputStream);
        dataOutputStream.writeInt(this.fpMaxSpeed);
        dataOutputStream.writeInt(this.pointsForKilling);
        dataOutputStream.writeInt(this.fpHealthForKilling);
        dataOutputStream.writeInt(this.overlayTint);
        dataOutputStream.writeInt(this.forceExplode ? 1 : 0);
        // Only a flag is stored. loadState rebuilds the body from getCollData rather than reading
        // body data.
        dataOutputStream.writeInt((this.collBody != null) ? 1 : 0);
    }

    public void loadState(final DataInputStream dataInputStream) throws IOException {
        super.loadState(dataInputStream);
        this.fpMaxSpeed = dataInputStream.readInt();
        this.pointsForKilling = dataInputStream.readInt();
        this.fpHealthForKilling = dataInputStream.readInt();
        this.overlayTint = dataInputStream.readInt();
        this.forceExplode = (dataInputStream.readInt() != 0);
        // The body was created in the constructor, so it is only re-initialised here, not
        // allocated.
        if (dataInputStream.readInt() != 0) {
            this.collBody.initInstance(this.getCollData(), this);
        }
    }
}

/*
 * Runs a stationary turret that fires missiles at the player in timed bursts. Each attack update
 * copies the player position into fpAimTargetPos and then, in order, updateTurning flips the
 * turret with animations, updateAiming picks a clamped local gun angle, and updateShooting gates
 * and fires missiles. refreshGunTransform turns the turret facing and gun angle into the gun
 * pivot, direction and muzzle that aiming, firing, painting and bounds all read. Angles are 16.16
 * with 16777216 as a full turn, so 8388608 is a half turn. saveState and loadState must keep the
 * same field order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ObjMissileLauncher extends ObjObstacle {

    /**
     * The turret sprite animates at 2.5 times the frame delta, so turn animations finish faster
     * than the body and gun sprites.
     */
    public static final int cfpTurretTurnAnimScaleRate = FixedPoint.stringToFP("2.5");
    /**
     * Gun rotation step per 65536 of delta time. For example, a delta of 4096 (1/16) moves the gun
     * 6 angle units, about 8.4 degrees.
     */
    public static final int cfpGunRotSpeed = FixedPoint.stringToFP("96");
    public static final int cfpGunLength = 327680;
    /**
     * Gun pivot offset from the object position, (0, -0.875), before facing mirror and body
     * rotation are applied.
     */
    public static final int[] cfpGunPivot = {0, -57344};
    /**
     * The local gun angle is clamped to [-32, 0] angle units, which is -45 to 0 degrees from the
     * facing direction.
     */
    public static final int cfpLocalRotMin = FixedPoint.stringToFP("-32");
    public static final int cfpLocalRotMax = FixedPoint.stringToFP("0");
    public static final int cfpMinShootDist = FixedPoint.stringToFP("10");
    /**
     * Burst timings in fp_deltatime units: normal turrets stay on for 3.0 and off for 2.0, elites
     * for 2.0 and 1.0.
     */
    public static final int cfpAttackBurstOnTime = 196608;
    public static final int cfpAttackBurstOnTimeElite = 131072;
    public static final int cfpAttackBurstOffTime = 131072;
    public static final int cfpAttackBurstOffTimeElite = 65536;
    /**
     * After entering a state the turret waits 0.5 of AI state time before its first shot.
     */
    public static final int cfpNewlySpawnedDontShootTime = 32768;
    /**
     * Delay between missiles inside a burst, 1.0 normally and 0.5 for elites, loaded into
     * fpShotTimer after each shot.
     */
    public static final int cfpFireTime = 65536;
    public static final int cfpFireTimeElite = 32768;
    public static final int cfpFireRate = 65536;
    /**
     * 14680064 is 224 units, the same direction as cfpLocalRotMin (-32) written unsigned. The gun
     * moves to this angle before every turret turn.
     */
    public static final int cfpGunTurnRot = 14680064;
    /**
     * The gun pivot, muzzle and unit direction are derived by refreshGunTransform and are not set
     * anywhere else.
     */
    public int[] fpGunCentre = new int[2];
    public int[] fpGunMuzzle = new int[2];
    public int[] fpGunDir = new int[2];
    public int[] fpAimTargetPos = new int[2];
    public int fpShotTimer;
    public boolean attackBurstOn;
    public int fpBurstTimer;
    public boolean turretFacingRight;
    public boolean isElite;
    public boolean turretTurning;
    /**
     * Local gun angle relative to the facing side. It is mirrored into a world angle by
     * refreshGunTransform.
     */
    public int fpGunLocalRot;
    public boolean destroyed;
    public boolean isSpecial;
    /**
     * True only while initNewObj runs, so getSpriteExtents skips the turret and gun sprites before
     * their animations start.
     */
    public boolean initializing;
    /**
     * Facing the turret is heading toward. While it differs from turretFacingRight, updateTurning
     * runs the turn sequence.
     */
    public boolean turretDesiredDirRight;
    public AnimSprite sprTurret = new AnimSprite();
    public AnimSprite sprGun = new AnimSprite();
    /**
     * Sprite draw rotation. For a left-facing turret it differs by a half turn from the aim
     * direction held in fpGunDir.
     */
    public int fpGunRot;
    public int fpGunDesiredLocalRot;

    public void reset() {
        super.reset();
        this.turretTurning = false;
        this.fpGunLocalRot = 0;
        // Both components of fpGunCentre are zeroed through the alias.
        int[] gunCentre = this.fpGunCentre;
        this.fpGunCentre[1] = 0;
        gunCentre[0] = 0;
        this.fpGunRot = 0;
        this.destroyed = false;
    }

    public void removeRefs(boolean freeAll) {
        super.removeRefs(freeAll);
        if (!freeAll) {
            this.sprTurret = null;
            this.sprGun = null;
        }
    }

    public void initNewObj() {
        this.initializing = true;
        super.initNewObj();
        // A special launcher always counts as elite, so it uses the shorter burst and fire timings
        // too.
        this.isSpecial = this.subType == eTypeMissileLauncherSpecial;
        this.isElite = this.isSpecial || this.subType == eTypeMissileLauncherElite;
        playTurretAnim(AnimData.eAnimTurretBase, true, false, false);
        playGunAnim(AnimData.eAnimTurretGun, true, false, false);
        // The turret starts facing the player and sets the desired facing to match, so no turn
        // runs at spawn.
        this.turretFacingRight = this.fpPos[0] < GameLogic.player.fpPos[0];
        this.turretDesiredDirRight = this.turretFacingRight;
        refreshGunTransform();
        // A disabled spawner starts the launcher idle, where it keeps turning but never shoots.
        setAIState(this.spawner.isDisabled ? eAIStateIdle : eAIStateAttack);
        this.initializing = false;
    }

    private void updateTurning() {
        int dt = GameApp.fp_deltatime;
        if (this.turretTurning) {
            // A turn plays in two halves. When the first turn animation ends, the facing is
            // flipped and the animation replays reversed. When that ends, facing equals the
            // desired facing, the base loop resumes and turning stops.
            if (checkTurretAnimFinished()) {
                if (this.turretFacingRight != this.turretDesiredDirRight) {
                    this.turretFacingRight = this.turretDesiredDirRight;
                    playTurretAnim(AnimData.eAnimTurretTurn, false, false, true);
                    this.sprTurret.frame--;
                } else {
                    playTurretAnim(AnimData.eAnimTurretBase, true, false, false);
                    this.turretTurning = false;
                }
            }
        } else if (this.turretFacingRight != this.turretDesiredDirRight) {
            // raise the gun to the turn position before the turret turns
            if (this.fpGunLocalRot != cfpGunTurnRot) {
                // Before a turn starts, the gun steps toward the turn angle by cfpGunRotSpeed
                // scaled by the delta. The turn animation starts only on the update where the
                // angle matches exactly.
                this.fpGunLocalRot = GameLogic.moveAngle(this.fpGunLocalRot, cfpGunTurnRot, (int) ((((long) cfpGunRotSpeed) * ((long) dt)) >> 16));
            } else {
                playTurretAnim(AnimData.eAnimTurretTurn, false, false, false);
                this.turretTurning = true;
                if (this.onScreen) {
                }
            }
        }
        // The gun eases toward the aimed angle only when the turret is settled. This is why the
        // gun is not drawn while turretTurning is set.
        if (!this.turretTurning && this.turretFacingRight == this.turretDesiredDirRight && this.fpGunDesiredLocalRot != this.fpGunLocalRot) {
            this.fpGunLocalRot = GameLogic.moveAngle(this.fpGunLocalRot, this.fpGunDesiredLocalRot, (int) ((((long) cfpGunRotSpeed) * ((long) dt)) >> 16));
        }
        refreshGunTransform();
    }

    protected void aiUpdateStateIdle() {
        // destroyed is set by onDamageStateChanged, and both idle and attack move to the dead
        // state on their next update.
        if (this.destroyed) {
            setAIState(eAIStateDead);
        } else {
            updateTurning();
        }
    }

    protected void aiGotoStateAttack() {
        this.fpShotTimer = 0;
        this.fpBurstTimer = 0;
        this.attackBurstOn = true;
    }

    protected void aiUpdateStateAttack() {
        if (this.destroyed) {
            setAIState(eAIStateDead);
            return;
        }
        this.fpAimTargetPos[0] = GameLogic.player.fpPos[0];
        this.fpAimTargetPos[1] = GameLogic.player.fpPos[1];
        if (!this.turretTurning) {
            // The desired facing is only updated between turns, so a turn in progress always
            // finishes both halves.
            this.turretDesiredDirRight = this.fpPos[0] < this.fpAimTargetPos[0];
        }
        updateTurning();
        updateAiming();
        updateShooting();
        if (this.isSpecial && this.onScreen) {
            GameLogic.player.notifyNearSpecialSAM();
        }
    }

    private void updateAiming() {
        int r = getAngleToTarget();
        if (this.turretFacingRight) {
            r -= this.fpRot;
        } else {
            // When the turret faces left, the angle is mirrored as a half turn minus (r - fpRot).
            // This keeps the local angle measured from the facing side in both cases.
            r = -((r - this.fpRot) - 8388608);
        }
        // wrap into the signed range -180..180 degrees before clamping
        this.fpGunDesiredLocalRot = ((r + 8388608) & 0xffffff) - 8388608;
        // Example: a wrapped angle of 20 units is clamped to 0 and one of -40 units is clamped to
        // -32.
        if (this.fpGunDesiredLocalRot < cfpLocalRotMin) {
            this.fpGunDesiredLocalRot = cfpLocalRotMin;
        } else if (this.fpGunDesiredLocalRot > cfpLocalRotMax) {
            this.fpGunDesiredLocalRot = cfpLocalRotMax;
        }
    }

    private void updateShooting() {
        int dt = GameApp.fp_deltatime;
        this.fpBurstTimer += dt;
        int burstOnTime = this.isElite ? cfpAttackBurstOnTimeElite : cfpAttackBurstOnTime;
        int burstOffTime = this.isElite ? cfpAttackBurstOffTimeElite : cfpAttackBurstOffTime;
        // The comparisons are strict, so a phase ends on the first update past its time. A normal
        // burst firing every 1.0 over 3.0 fires about three missiles.
        if ((this.attackBurstOn && this.fpBurstTimer > burstOnTime) || (!this.attackBurstOn && this.fpBurstTimer > burstOffTime)) {
            this.attackBurstOn = !this.attackBurstOn;
            this.fpBurstTimer = 0;
        }
        // The shot timer counts down and stops at 0, and only a value of exactly 0 allows a shot.
        this.fpShotTimer = this.fpShotTimer - dt > 0 ? this.fpShotTimer - dt : 0;
        if (this.attackBurstOn && !this.turretTurning && this.onScreen && this.fpAIStateTime >= cfpNewlySpawnedDontShootTime && this.fpShotTimer == 0) {
            checkFireMissile();
        }
    }

    public boolean canFireMissile() {
        // Firing needs the target to be farther than 10.0 from the muzzle and a clear ray 10.0
        // long along the gun direction. testRay returning true blocks the shot.
        if (!isPointInsideRangeOfPoint(this.fpAimTargetPos, this.fpGunMuzzle, cfpMinShootDist)) {
            CollRequest creq = tempReq;
            creq.set(CollRequest.cReqBooleanAll, -1, this.uid);
            tempPos[0] = this.fpGunMuzzle[0] + ((int) ((((long) this.fpGunDir[0]) * ((long) cfpMinShootDist)) >> 16));
            tempPos[1] = this.fpGunMuzzle[1] + ((int) ((((long) this.fpGunDir[1]) * ((long) cfpMinShootDist)) >> 16));
            if (!world.testRay(creq, this.fpGunMuzzle, tempPos)) {
                return true;
            }
        }
        return false;
    }

    private void checkFireMissile() {
        if (canFireMissile()) {
            // Rotates the gun direction by a random angle from -32 units to 0 (up to 45 degrees),
            // using the same cosine and sine rotation as elsewhere.
            int r = GameLogic.randRange(-2097152, 0) & 0xffffff;
            tempPos2[0] = ((int) ((((long) this.fpGunDir[0]) * ((long) FixedPoint.sinLut(r + 4194304))) >> 16)) - ((int) ((((long) this.fpGunDir[1]) * ((long) FixedPoint.sinLut(r))) >> 16));
            tempPos2[1] = ((int) ((((long) this.fpGunDir[0]) * ((long) FixedPoint.sinLut(r))) >> 16)) + ((int) ((((long) this.fpGunDir[1]) * ((long) FixedPoint.sinLut(r + 4194304))) >> 16));
            ObjRocket.spawn(this.isSpecial ? ObjRocket.eTypeMissileSpecial : ObjRocket.eTypeMissile, this.fpGunMuzzle, tempPos2, this.uid);
            this.fpShotTimer = this.isElite ? cfpFireTimeElite : cfpFireTime;
        }
    }

    protected void onDamageStateChanged(boolean collidable) {
        // Any damage-state change marks the launcher destroyed before the base handler runs. After
        // that, the turret and gun stop painting and stop adding to bounds.
        this.destroyed = true;
        super.onDamageStateChanged(collidable);
    }

    public void playTurretAnim(int animId, boolean looping, boolean pingPong, boolean reverseAnim) {
        int animNum = AnimData.findAnim(this.animSet, animId);
        this.sprTurret.startAnim(AnimData.animSets[this.animSet][animNum], animNum, looping, pingPong, reverseAnim, 65536);
    }

    public void playGunAnim(int animId, boolean looping, boolean pingPong, boolean reverseAnim) {
        int animNum = AnimData.findAnim(this.animSet, animId);
        this.sprGun.startAnim(AnimData.animSets[this.animSet][animNum], animNum, looping, pingPong, reverseAnim, 65536);
    }

    public boolean checkTurretAnimFinished() {
        // Play flag bit 16 of the turret sprite is what this check waits on. A null turret sprite,
        // as left by removeRefs, counts as not finished.
        return this.sprTurret != null && (this.sprTurret.playFlags & 16) != 0;
    }

    protected void updateAnimation() {
        if (!this.hidden) {
            int dt = GameApp.fp_deltatime;
            this.animSprite.animate(dt);
            // The turret delta is scaled by 2.5 in 16.16, so a delta of 65536 advances the turret
            // animation by 163840.
            this.sprTurret.animate((int) ((((long) dt) * ((long) cfpTurretTurnAnimScaleRate)) >> 16));
            this.sprGun.animate(dt);
        }
    }

    public void refreshGunTransform() {
        if (this.turretFacingRight) {
            // A left-facing turret mirrors the local angle around a half turn. The result is
            // masked into 0 to 16777215 before the sin lookups.
            this.fpGunRot = this.fpRot + this.fpGunLocalRot;
        } else {
            this.fpGunRot = (this.fpRot + 8388608) - this.fpGunLocalRot;
        }
        this.fpGunRot &= 0xffffff;
        transformPointOnTurret(this.fpGunCentre, cfpGunPivot[0], cfpGunPivot[1]);
        int cosr = FixedPoint.sinLut(this.fpGunRot + 4194304);
        this.fpGunDir[0] = cosr;
        this.fpGunDir[1] = FixedPoint.sinLut(this.fpGunRot);
        // The muzzle is 327680 (5.0) along the unit gun direction from the pivot.
        this.fpGunMuzzle[0] = this.fpGunCentre[0] + ((int) ((((long) this.fpGunDir[0]) * ((long) cfpGunLength)) >> 16));
        this.fpGunMuzzle[1] = this.fpGunCentre[1] + ((int) ((((long) this.fpGunDir[1]) * ((long) cfpGunLength)) >> 16));
        // This runs after fpGunDir and fpGunMuzzle are computed, so it changes only the draw
        // rotation, adding a half turn for the flipped gun sprite.
        if (!this.turretFacingRight) {
            this.fpGunRot = (this.fpGunRot + 8388608) & 0xffffff;
        }
    }

    public void paint(Graphics gfx) {
        int overlayTint = 0;
        TiledLevel.worldToScreenPos(tempPos, this.fpPos);
        if (this.isSpecial) {
            overlayTint = -16776961;
        } else if (this.isElite) {
            overlayTint = -4194304;
        }
        // The turret and gun reuse the body sprite's rotation, camera-scaled size, tint and blend
        // mode. Elite and special launchers draw an extra tinted overlay on each sprite.
        this.animSprite.flipped = !this.facingRight;
        this.animSprite.fpRot = this.fpRot;
        this.animSprite.fpScale = (int) ((((long) this.fpScale) * ((long) TiledLevel.fpCameraZoomScale)) >> 16);
        // Alpha goes in the top byte. A fade of 65536 or more is fully opaque, and 32768 gives
        // (32768 * 255) >> 16 = 127.
        this.animSprite.tintColor = this.tintColor | (this.fpFadeAlpha >= 65536 ? -16777216 : ((this.fpFadeAlpha * 255) >> 16) << 24);
        this.animSprite.blendMode = Effects.eBlendNormal;
        this.animSprite.paint(gfx, tempPos[0], tempPos[1]);
        if (overlayTint != 0) {
            drawTintedOverlay(gfx, this.animSprite, tempPos, overlayTint);
        }
        if (!this.destroyed) {
            this.sprTurret.flipped = !this.turretFacingRight;
            this.sprTurret.fpRot = this.animSprite.fpRot;
            this.sprTurret.fpScale = this.animSprite.fpScale;
            this.sprTurret.tintColor = this.animSprite.tintColor;
            this.sprTurret.blendMode = this.animSprite.blendMode;
            this.sprTurret.paint(gfx, tempPos[0], tempPos[1]);
            if (overlayTint != 0) {
                drawTintedOverlay(gfx, this.sprTurret, tempPos, overlayTint);
            }
        }
        if (!this.turretTurning && !this.destroyed) {
            this.sprGun.flipped = !this.turretFacingRight;
            this.sprGun.fpRot = this.fpGunRot;
            this.sprGun.fpScale = this.animSprite.fpScale;
            this.sprGun.tintColor = this.animSprite.tintColor;
            this.sprGun.blendMode = this.animSprite.blendMode;
            // The gun is drawn at its pivot's screen position, not at the object position.
            TiledLevel.worldToScreenPos(tempPos2, this.fpGunCentre);
            this.sprGun.paint(gfx, tempPos2[0], tempPos2[1]);
            if (overlayTint != 0) {
                drawTintedOverlay(gfx, this.sprGun, tempPos2, overlayTint);
            }
        }
        checkAndPaintKillCursor(gfx);
    }

    public void transformPointOnTurret(int[] fpOut, int fpX, int fpY) {
        int fpSin = FixedPoint.sinLut(this.fpRot);
        int fpCos = FixedPoint.sinLut(this.fpRot + 4194304);
        // Mirrors the local x offset for a left-facing turret, rotates the point by the body
        // angle, and then adds the object position.
        int x = this.turretFacingRight ? fpX : -fpX;
        int tx = ((int) (((long) x) * ((long) fpCos) >> 16)) - ((int) (((long) fpY) * ((long) fpSin) >> 16));
        int ty = ((int) (((long) x) * ((long) fpSin) >> 16)) + ((int) (((long) fpY) * ((long) fpCos) >> 16));
        fpOut[0] = this.fpPos[0] + tx;
        fpOut[1] = this.fpPos[1] + ty;
    }

    public int getAngleToTarget() {
        tempPos[0] = this.fpAimTargetPos[0] - this.fpGunCentre[0];
        tempPos[1] = this.fpAimTargetPos[1] - this.fpGunCentre[1];
        VecMath.norm2d(tempPos, tempPos);
        // asin of the unit y component gives an angle within a quarter turn either side of 0. For
        // negative x it is mirrored by a half turn, so direction (-1, 0) gives 8388608.
        int angle = FixedPoint.asinLut(tempPos[1]);
        if (tempPos[0] < 0) {
            angle = 8388608 - angle;
        }
        return angle & 0xffffff;
    }

    public void getSpriteExtents(int[] boundsInWorld) {
        super.getSpriteExtents(boundsInWorld);
        // During initNewObj or after destruction, only the base sprite counts toward the bounds.
        if (!this.initializing && !this.destroyed) {
            addSpriteExtents(boundsInWorld, this.sprTurret, this.fpPos, this.fpRot, this.fpScale);
            addSpriteExtents(boundsInWorld, this.sprGun, this.fpGunCentre, this.fpGunRot, this.fpScale);
        }
    }

    protected void updateFX() {
        // Black smoke is spawned at the base position while the damage state is 0 or higher, paced
        // by readyToSpawnParticle.
        if (this.currentDamageState >= 0 && readyToSpawnParticle(cfpDefaultSmokeSpawnTime)) {
            getBasePos(tempPos);
            GameScreen.effects.create(Effects.ePresetBuildingBlackSmoke, 1, tempPos, 65536);
        }
    }

    public void disable() {
        // Only an attacking launcher is switched to idle, and isDisabled reports idle as disabled.
        if (this.aiState == eAIStateAttack) {
            setAIState(eAIStateIdle);
        }
    }

    public boolean isDisabled() {
        return this.aiState == eAIStateIdle;
    }

    public void saveState(DataOutputStream outputStream) throws IOException {
        super.saveState(outputStream);
        this.sprTurret.saveState(outputStream);
        this.sprGun.saveState(outputStream);
        outputStream.writeInt(this.turretFacingRight ? 1 : 0);
        outputStream.writeInt(this.turretTurning ? 1 : 0);
        outputStream.writeInt(this.turretDesiredDirRight ? 1 : 0);
        outputStream.writeInt(this.fpGunLocalRot);
        GameApp.outputStreamWriteIntArray(outputStream, this.fpGunCentre);
        GameApp.outputStreamWriteIntArray(outputStream, this.fpGunMuzzle);
        GameApp.outputStreamWriteIntArray(outputStream, this.fpGunDir);
        outputStream.writeInt(this.fpGunRot);
        outputStream.writeInt(this.fpGunDesiredLocalRot);
        outputStream.writeInt(this.destroyed ? 1 : 0);
        GameApp.outputStreamWriteIntArray(outputStream, this.fpAimTargetPos);
        outputStream.writeInt(this.fpShotTimer);
        outputStream.writeInt(this.fpBurstTimer);
        outputStream.writeInt(this.attackBurstOn ? 1 : 0);
        outputStream.writeInt(this.isElite ? 1 : 0);
        outputStream.writeInt(this.isSpecial ? 1 : 0);
    }

    public void loadState(DataInputStream inputStream) throws IOException {
        super.loadState(inputStream);
        // The sprite animation tables are looked up through animSet, so super.loadState must
        // restore it first. Every read below mirrors the write order in saveState.
        this.sprTurret.loadState(inputStream, AnimData.animSets[this.animSet]);
        this.sprGun.loadState(inputStream, AnimData.animSets[this.animSet]);
        this.turretFacingRight = inputStream.readInt() != 0;
        this.turretTurning = inputStream.readInt() != 0;
        this.turretDesiredDirRight = inputStream.readInt() != 0;
        this.fpGunLocalRot = inputStream.readInt();
        GameApp.inputStreamReadIntArray(inputStream, this.fpGunCentre);
        GameApp.inputStreamReadIntArray(inputStream, this.fpGunMuzzle);
        GameApp.inputStreamReadIntArray(inputStream, this.fpGunDir);
        this.fpGunRot = inputStream.readInt();
        this.fpGunDesiredLocalRot = inputStream.readInt();
        this.destroyed = inputStream.readInt() != 0;
        GameApp.inputStreamReadIntArray(inputStream, this.fpAimTargetPos);
        this.fpShotTimer = inputStream.readInt();
        this.fpBurstTimer = inputStream.readInt();
        this.attackBurstOn = inputStream.readInt() != 0;
        this.isElite = inputStream.readInt() != 0;
        this.isSpecial = inputStream.readInt() != 0;
    }
}

/*
 * Defines collectable pickups: spawn passes an optional value through the static tempParam into
 * initNewObj, which sets the reward fields for the subtype. Each idle update advances a pulse
 * phase. It starts a pull toward the player once the player or claw is within range, and applies
 * the reward on sprite overlap. Once collected, the pickup fades out and deletes itself.
 * updateMovement moves the pickup during the pull, and paint draws three layered passes that are
 * driven by the phase and the fade. numHealthActive counts live health pickups: it goes up in
 * initNewObj and loadState and down in requestDelete.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ObjPowerUp extends GameObj {
    public int fpHealthInc;
    /**
     * Pulse phase in 16.16, kept within 0..0xFFFF by masking each update.
     */
    public int fpWibblePhase;
    public boolean autoCollecting;
    public boolean collected;
    /**
     * Fade progress after collection, from 0 to 1.0; at 1.0 the object is deleted.
     */
    public int fpCollectWibble;
    public int fpAutoCollectSpeed;
    /**
     * Start point of the auto-collect pull; the position is blended from here to the player.
     */
    public int[] fpAutoCollectPos;
    public int fpAutoCollectLerp;
    public int numPointsForCollecting;
    public int fpPowerUpTime;
    public int fpHealthForCollecting;
    /**
     * Selects the reddish first pass and the normal-blend final pass in paint; it is set for
     * health, super claw and armour.
     */
    public boolean normalDraw;
    /**
     * Count of live health pickups; initLevel resets it.
     */
    public static int numHealthActive;

    public static final int cfpScaleBig = 131072;
    public static final int cfpScaleSmall = 49152;
    public static final int cfpWibbleSpeed = FixedPoint.stringToFP("0.75");
    public static final int cfpRotSpeed1 = FixedPoint.stringToFP("32");
    public static final int cfpRotSpeed2 = FixedPoint.stringToFP("-21");
    public static final int cfpCollectWibbleSpeed = FixedPoint.stringToFP("1.5");
    /**
     * 16.0, the squared distance limit (4.0 squared) that follows the box test in
     * aiUpdateStateIdle.
     */
    public static final int cfpAutoCollectRadius2 = 1048576;
    /**
     * 4.0; the half-size of the box around the player or claw.
     */
    public static final int cfpAutoCollectRadius = 262144;
    /**
     * 2.0 per second, so a pull that starts at 0 reaches the player in half a second.
     */
    public static final int cfpAutoCollectLerpSpeed = 131072;
    public static final int cfpDefaultHealthAmount = FixedPoint.stringToFP("100");
    /**
     * 25.0 in 16.16.
     */
    public static final int cfpArmourPowerup = 1638400;
    public static final int eTypeShield = 0;
    public static final int eTypePoints = 1;
    public static final int eTypeUltimate = 2;
    public static final int eTypeExtraLife = 3;
    public static final int eTypeHealth = 4;
    public static final int eTypeSuperClaw = 5;
    public static final int eTypeArmor = 6;
    /**
     * Carries the spawn parameter into initNewObj, which has no parameter for it; zero means use
     * the subtype default.
     */
    private static int tempParam;
    public static final String strPowerUpShield = "SHIELD POWER!";
    public static final String strPowerUpUltimate = "ULTIMATE POWER!";
    public static final String strPowerUpExtraLife = "EXTRA LIFE!";
    public static final String strPowerUpSuperClaw = "GOT THE POWER CLAW!";
    public static final String strPowerUpArmor = "ARMOUR UPGRADE!";

    static {
        ObjPowerUp.tempParam = 0;
    }

    public ObjPowerUp() {
        this.fpAutoCollectPos = new int[2];
    }

    public void reset() {
        super.reset();
        this.autoCollecting = (this.collected = false);
        this.fpCollectWibble = (this.fpWibblePhase = 0);
        this.fpAutoCollectSpeed = 0;
        this.normalDraw = false;
    }

    public static void initLevel() {
        ObjPowerUp.numHealthActive = 0;
    }

    public void initNewObj() {
        this.objType = eTypeMiscEntity;
        this.animSet = AnimData.eAnimSetPowerUp;
        this.animState = eAnimStateNone;
        this.setAnimState(eAnimStateIdle);
        this.initExtents(false);
        this.setAIState(eAIStateIdle);
        // The frame is chosen by subtype and paused, so each pickup shows a fixed icon.
        this.animSprite.setFrame(this.subType);
        this.animSprite.pause(true);
        this.numPointsForCollecting = 0;
        this.fpPowerUpTime = 0;
        this.fpHealthForCollecting = 0;
        this.normalDraw = false;
        if (this.subType == eTypePoints) {
            if (ObjPowerUp.tempParam == 0) {
                // Without a parameter, points are drawn between 1000 and 5000 in steps of 100.
                this.numPointsForCollecting = getRandomPointsValue(1000, 5000);
            }
            else {
                this.numPointsForCollecting = ObjPowerUp.tempParam;
            }
        }
        else if (this.subType == eTypeHealth) {
            // Zero or negative parameters fall back to 100.0 health.
            this.fpHealthForCollecting = ((ObjPowerUp.tempParam > 0) ? ObjPowerUp.tempParam : cfpDefaultHealthAmount);
            this.normalDraw = true;
            // Size follows the amount: 150.0 or more draws at 1.0, 75.0 or more at 0.75, and less
            // at 0.5. The default of 100.0 gives 0.75.
            if (this.fpHealthForCollecting >= 9830400) {
                this.fpScale = 65536;
            }
            else if (this.fpHealthForCollecting >= 4915200) {
                this.fpScale = 49152;
            }
            else {
                this.fpScale = 32768;
            }
            // Must be matched by the decrement in requestDelete.
            ++ObjPowerUp.numHealthActive;
        }
        else if (this.subType == eTypeUltimate || this.subType == eTypeShield) {
            if (ObjPowerUp.tempParam == 0) {
                // Default duration of 8.0 in 16.16.
                this.fpPowerUpTime = 524288;
            }
            else {
                this.fpPowerUpTime = ObjPowerUp.tempParam;
            }
        }
        else if (this.subType == eTypeSuperClaw || this.subType == eTypeArmor) {
            this.normalDraw = true;
        }
    }

    public static ObjPowerUp spawn(final int[] pos, final int powerUpType, final int param) {
        // Allocate and init must both happen between setting and clearing tempParam, so other
        // inits see zero.
        final GameObj allocateGameObj = GameObj.world.allocateGameObj(eObjPowerUp);
        ObjPowerUp.tempParam = param;
        allocateGameObj.initNewObj(pos, null, powerUpType);
        // Cleared again so later objects created without spawn get the defaults.
        ObjPowerUp.tempParam = 0;
        return (ObjPowerUp)allocateGameObj;
    }

    public void paint(final Graphics graphics) {
        TiledLevel.worldToScreenPos(GameObj.tempPos, this.fpPos);
        this.animSprite.flipped = !this.facingRight;
        this.animSprite.blendMode = Effects.eBlendAdd;
        // Base scale is the object scale times the camera zoom.
        final int scale = (int)(this.fpScale * (long)TiledLevel.fpCameraZoomScale >> 16);
        // The first pass grows from 0.5 toward 1.5 as the phase runs from 0 to 1 and then wraps.
        final int wibbleScale = 32768 + this.fpWibblePhase;
        final int collectAlpha = 65536 - this.fpCollectWibble;
        this.animSprite.fpRot = this.fpRot;
        this.animSprite.fpScale = (int)(scale * (long)wibbleScale >> 16);
        // Brightness falls from 255 to 0 as the phase grows. Once collected, it is also multiplied
        // by the fade.
        final int col = (65536 - this.fpWibblePhase) * 255 >> 16;
        final int tintCol = (collectAlpha < 65536) ? ((int)(col * (long)collectAlpha >> 16)) : col;
        if (this.normalDraw) {
            // normalDraw keeps full red and cuts green and blue to a sixteenth, giving a red tint;
            // otherwise the tint is grey.
            this.animSprite.tintColor = (0xFF000000 | tintCol << 16 | tintCol >> 4 << 8 | tintCol >> 4);
        }
        else {
            this.animSprite.tintColor = (0xFF000000 | tintCol << 16 | tintCol << 8 | tintCol);
        }
        this.animSprite.paint(graphics, GameObj.tempPos[0], GameObj.tempPos[1]);
        // The second ring runs half a cycle ahead. Example: a phase of 0.25 gives a phase2 of
        // 0.75, so the scale is 1.75 (or 1.5625 with normalDraw) and the brightness is about 63.
        final int phase2 = this.fpWibblePhase + 32768 & 0xFFFF;
        int localScale;
        if (this.normalDraw) {
            localScale = 65536 + (phase2 * 3 >> 2);
        }
        else {
            localScale = 65536 + phase2;
        }
        this.animSprite.fpScale = (int)(scale * (long)localScale >> 16);
        final int col2 = (65536 - phase2) * 255 >> 16;
        final int tintCol2 = (collectAlpha < 65536) ? ((int)(col2 * (long)collectAlpha >> 16)) : col2;
        this.animSprite.tintColor = (0xFF000000 | tintCol2 << 16 | tintCol2 << 8 | tintCol2);
        this.animSprite.paint(graphics, GameObj.tempPos[0], GameObj.tempPos[1]);
        // The final pass scales by 1 plus a sixteenth of the sine of the phase, giving a slight
        // pulse.
        this.animSprite.fpScale = (int)(scale * (long)(65536 + (FixedPoint.sinLut(this.fpWibblePhase << 8) >> 4)) >> 16);
        int alpha = (collectAlpha < 65536) ? collectAlpha : 65536;
        final int alphaByte = alpha = alpha * 255 >> 16;
        if (this.normalDraw) {
            // normalDraw draws the icon with normal blending and the fade in the alpha byte;
            // otherwise it is drawn additively as grey brightness.
            this.animSprite.blendMode = Effects.eBlendNormal;
            this.animSprite.tintColor = (alphaByte << 24 | 0xFFFFFF);
        }
        else {
            this.animSprite.tintColor = (0xFF000000 | alpha << 16 | alpha << 8 | alpha);
        }
        this.animSprite.paint(graphics, GameObj.tempPos[0], GameObj.tempPos[1]);
    }

    protected void updateMovement() {
        // Moves the pickup only during the pull; otherwise the pickup stays still.
        if (this.autoCollecting) {
            if (!GameObj.game.player.canCollectThings()) {
                // If the player can no longer collect, the pull stops and the pickup stays where
                // it is.
                this.autoCollecting = false;
                return;
            }
            // At 2.0 per second, for example, a 0.25 frame adds 0.5.
            this.fpAutoCollectLerp += (int)(131072L * GameApp.fp_deltatime >> 16);
            this.fpAutoCollectLerp = ((this.fpAutoCollectLerp < 65536) ? this.fpAutoCollectLerp : 65536);
            if (this.fpAutoCollectLerp == 65536) {
                // At the end of the pull it snaps exactly to the player so later overlap tests
                // pass.
                this.fpPos[0] = GameObj.game.player.fpPos[0];
                this.fpPos[1] = GameObj.game.player.fpPos[1];
            }
            else {
                this.fpPos[0] = FixedPoint.linearInterpolate(this.fpAutoCollectLerp, this.fpAutoCollectPos[0], GameObj.game.player.fpPos[0]);
                this.fpPos[1] = FixedPoint.linearInterpolate(this.fpAutoCollectLerp, this.fpAutoCollectPos[1], GameObj.game.player.fpPos[1]);
            }
            // The collision data is refreshed after each pull move.
            this.refreshCollision();
        }
    }

    protected void aiUpdateStateIdle() {
        final int fp_deltatime = GameApp.fp_deltatime;
        // The phase advances 0.75 per second and wraps at 1.0.
        this.fpWibblePhase += (int)(ObjPowerUp.cfpWibbleSpeed * (long)fp_deltatime >> 16);
        this.fpWibblePhase &= 0xFFFF;
        if (!this.autoCollecting) {
            boolean close = false;
            int dx = this.fpPos[0] - GameObj.game.player.fpPos[0];
            int dy = this.fpPos[1] - GameObj.game.player.fpPos[1];
            // A cheap box test around the player body comes first; the claw is tried only if it
            // fails.
            if (((dx < 0) ? (-dx) : dx) < ObjPowerUp.cfpAutoCollectRadius && ((dy < 0) ? (-dy) : dy) < ObjPowerUp.cfpAutoCollectRadius) {
                close = true;
            }
            if (!close) {
                dx = this.fpPos[0] - GameObj.game.player.fpPosClaw[0];
                dy = this.fpPos[1] - GameObj.game.player.fpPosClaw[1];
                if (((dx < 0) ? (-dx) : dx) < ObjPowerUp.cfpAutoCollectRadius && ((dy < 0) ? (-dy) : dy) < ObjPowerUp.cfpAutoCollectRadius) {
                    close = true;
                }
            }
            if (close && GameObj.game.player.canCollectThings()) {
                // dx and dy hold whichever target passed the box. Example: dx = dy = 3.0 passes
                // the box, but 9 + 9 = 18 is not below 16, so no pull starts.
                final int distSq = (int)(dx * (long)dx >> 16) + (int)(dy * (long)dy >> 16);
                if (distSq < 1048576) {
                    this.autoCollecting = true;
                    this.fpAutoCollectPos[0] = this.fpPos[0];
                    this.fpAutoCollectPos[1] = this.fpPos[1];
                    this.fpAutoCollectLerp = 0;
                }
            }
        }
        // A collected pickup only fades and then deletes; the early return keeps it from being
        // collected twice.
        if (this.collected) {
            this.fpCollectWibble += (int)(ObjPowerUp.cfpCollectWibbleSpeed * (long)fp_deltatime >> 16);
            if (this.fpCollectWibble > 65536) {
                this.fpCollectWibble = 65536;
                this.requestDelete();
            }
            return;
        }
        // Collection needs the sprite extents to overlap the player, not just proximity.
        if (this.spriteExtentsTestObj(GameObj.game.player) && GameObj.game.player.canCollectThings()) {
            this.collected = true;
            switch (this.subType) {
                case eTypeShield: {
                    GameApp.gameScreen.addWorldTextMessageAtWorldPos("SHIELD POWER!", -15663344, this.fpPos);
                    GameObj.game.player.awardShieldPowerUp(this.fpPowerUpTime, false);
                    SoundBank.sfxPlay(41, false, 100, 0);
                    break;
                }
                case eTypeUltimate: {
                    GameApp.gameScreen.addWorldTextMessageAtWorldPos("ULTIMATE POWER!", -61424, this.fpPos);
                    GameObj.game.player.awardShieldPowerUp(this.fpPowerUpTime, true);
                    SoundBank.sfxPlay(41, false, 100, 0);
                    break;
                }
                case eTypeExtraLife: {
                    GameApp.gameScreen.addWorldTextMessageAtWorldPos("EXTRA LIFE!", -61424, this.fpPos);
                    ++GameObj.game.numLives;
                    GameApp.gameScreen.refreshLifeCounter();
                    SoundBank.sfxPlay(41, false, 100, 0);
                    break;
                }
                case eTypePoints: {
                    // Points are awarded with no health.
                    GameObj.game.player.awardPointsAndSpawnEnergyBall(this.numPointsForCollecting, 0, this.fpPos, false, false, true);
                    SoundBank.sfxPlay(41, false, 100, 0);
                    break;
                }
                case eTypeHealth: {
                    // Health pickups use the energy-ball sound instead of sfx 41.
                    GameObj.game.player.awardHealth(this.fpHealthForCollecting, true);
                    GameSoundManager.energyBallCollected();
                    break;
                }
                case eTypeSuperClaw: {
                    GameObj.game.player.setSuperClaw(true);
                    GameApp.gameScreen.addWorldTextMessageFixed("GOT THE POWER CLAW!", -1, false);
                    GameObj.game.player.fpGlowFactor = 65536;
                    SoundBank.sfxPlay(41, false, 100, 0);
                    GameSoundManager.sfxPlay(180);
                    // Only the super claw reports a mission action.
                    MissionManager.get().onAction(0, this, this.fpPos[0], this.fpPos[1]);
                    break;
                }
                case eTypeArmor: {
                    GameApp.gameScreen.addWorldTextMessageFixed("ARMOUR UPGRADE!", -1, false);
                    SoundBank.sfxPlay(41, false, 100, 0);
                    GameObj.game.player.awardArmour(ObjPowerUp.cfpArmourPowerup);
                    break;
                }
            }
        }
    }

    /**
     * The counter is decremented before the base delete, so it covers fade-out deletion and any
     * other caller.
     */
    public void requestDelete() {
        if (this.subType == eTypeHealth) {
            --ObjPowerUp.numHealthActive;
        }
        super.requestDelete();
    }

    /**
     * Each call picks one of four bands that all start at pmin; only the last reaches pmax, so low
     * values come up more often. Example: 1000 to 5000 gives a base of 10 and a dif of 40, so the
     * first band yields 1000 to 2000. Results are multiples of 100.
     */
    public static int getRandomPointsValue(final int pmin, final int pmax) {
        final int base = pmin / 100;
        final int dif = pmax / 100 - base;
        final int r = GameLogic.randRange(0, 100);
        int v;
        if (r < 25) {
            v = GameLogic.randRange(0, dif >> 2);
        }
        else if (r < 50) {
            v = GameLogic.randRange(0, dif >> 1);
        }
        else if (r < 75) {
            v = GameLogic.randRange(0, dif * 3 >> 2);
        }
        else {
            v = GameLogic.randRange(0, dif);
        }
        return (v + base) * 100;
    }

    /**
     * The field order must match loadState.
     */
    public void saveState(final DataOutputStream dataOutputStream) throws IOException {
        super.saveState(dataOutputStream);
        dataOutputStream.writeInt(this.fpHealthInc);
        dataOutputStream.writeInt(this.fpWibblePhase);
        dataOutputStream.writeInt(this.autoCollecting ? 1 : 0);
        dataOutputStream.writeInt(this.collected ? 1 : 0);
        dataOutputStream.writeInt(this.fpCollectWibble);
        dataOutputStream.writeInt(this.fpAutoCollectSpeed);
        GameApp.outputStreamWriteIntArray(dataOutputStream, this.fpAutoCollectPos);
        dataOutputStream.writeInt(this.fpAutoCollectLerp);
        dataOutputStream.writeInt(this.numPointsForCollecting);
        dataOutputStream.writeInt(this.fpPowerUpTime);
        dataOutputStream.writeInt(this.fpHealthForCollecting);
    }

    public void loadState(final DataInputStream dataInputStream) throws IOException {
        super.loadState(dataInputStream);
        this.fpHealthInc = dataInputStream.readInt();
        this.fpWibblePhase = dataInputStream.readInt();
        this.autoCollecting = (dataInputStream.readInt() != 0);
        this.collected = (dataInputStream.readInt() != 0);
        this.fpCollectWibble = dataInputStream.readInt();
        this.fpAutoCollectSpeed = dataInputStream.readInt();
        GameApp.inputStreamReadIntArray(dataInputStream, this.fpAutoCollectPos);
        this.fpAutoCollectLerp = dataInputStream.readInt();
        this.numPointsForCollecting = dataInputStream.readInt();
        this.fpPowerUpTime = dataInputStream.readInt();
        this.fpHealthForCollecting = dataInputStream.readInt();
        // Restores the count for loaded health pickups, since requestDelete will decrement it
        // again later.
        if (this.subType == eTypeHealth) {
            ++ObjPowerUp.numHealthActive;
        }
    }
}

/*
 * Defines a soldier variant that shoots pistol-type bullets at the player. initNewObj uses subType
 * to choose a sentry, abductable or normal setup. Each time the shooting animation advances a
 * frame, updateAnimation calls fireWeapon, which aims from getMuzzlePos toward the player with a
 * random spread. enableTempAbductable and disableTempAbductable switch kill health and grab
 * priority between the abductable and normal values.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

public class ObjKempyCommando extends ObjSoldier {

    /**
     * Half-width of the random aim spread: 4 angle units in 16.16, where 16777216 (256.0) is a
     * full turn, so about plus or minus 5.6 degrees.
     */
    public static final int cfpHalfMachinegunSpread = 262144;
    public static final int cKempyHealthPerc = 5;
    public static final int cKempyPointsNormal = 325;
    public static final int cfpKempyHealthNormal = 196608;
    public static final int cfpKempyHealthAbduct = FixedPoint.stringToFP("75");
    public static final String strAbductKempy = getFullAbductString("COMMANDO");

    public void reset() {
        super.reset();
    }

    public void initNewObj() {
        // subType 2 makes a sentry. subType 1 makes an abductable commando with the red abduct
        // type, the abduct kill health and the abduct grab priority. Any other value gets normal
        // health 196608 (3.0) and no abduct type.
        if (this.subType == 2) {
            this.isSentry = true;
        }
        initHumanCommon(AnimData.eAnimSetKempyCommando, eAnimStateWalk, eAIStateWander, cKempyPointsNormal, this.subType == 1 ? cfpKempyHealthAbduct : cfpKempyHealthNormal, cKempyHealthPerc, cfpWanderRange, GameLogic.randRange(cfpWalkSpeedMin, cfpWalkSpeedMax), GameLogic.randRange(cfpRunSpeedMin, cfpRunSpeedMax), this.subType == 1 ? eAbductTypeRed : eAbductTypeNone, this.subType == 1 ? eGrabPriorityAbductHuman : eGrabPriorityKempyCommando);
    }

    public void updateAnimation() {
        int oldframe = this.animSprite.frame;
        super.updateAnimation();
        int newframe = this.animSprite.frame;
        // fire once per frame change while in the shooting animation
        if (oldframe != newframe && this.animState == eAnimStateShoot) {
            if (safeToShoot()) {
                fireWeapon();
            }
            // Resets the animation speed to 65536 (1.0) on every frame change of the shoot
            // animation, whether or not a shot was fired.
            this.fpAnimScaleRate = 65536;
        }
    }

    public String getAbductString() {
        return strAbductKempy;
    }

    public void getMuzzlePos(int[] pos) {
        // The muzzle sits 131072 (2.0) toward the facing side and 2.0 lower in y than the object
        // position.
        pos[0] = this.fpPos[0] + (this.facingRight ? 131072 : -131072);
        pos[1] = this.fpPos[1] - 131072;
    }

    protected void fireWeapon() {
        getMuzzlePos(this.fpMuzzlePos);
        // tempPos and tempPos2 are shared scratch arrays. tempPos holds the unit aim direction for
        // the whole loop and is only reused for the flash direction after every bullet has
        // spawned.
        tempPos[0] = GameLogic.player.fpPos[0] - this.fpMuzzlePos[0];
        tempPos[1] = GameLogic.player.fpPos[1] - this.fpMuzzlePos[1];
        VecMath.norm2d(tempPos, tempPos);
        int numSpawn = 1;
        // Elites fire two bullets per call, and each gets its own random spread.
        if (this.isElite) {
            numSpawn = 2;
        }
        for (int i = 0; i < numSpawn; i++) {
            // rotate the aim direction by a random spread angle
            int r = GameLogic.randRange(-cfpHalfMachinegunSpread, cfpHalfMachinegunSpread) & 0xffffff;
            // This is a 2D rotation, and sinLut(r + 4194304) gives the cosine because 4194304 is a
            // quarter turn. The 0xffffff mask turns a negative spread such as -262144 into
            // 16515072, so the lookup always receives a non-negative angle.
            tempPos2[0] = ((int) (((long) tempPos[0] * ((long) FixedPoint.sinLut(r + 4194304))) >> 16)) - ((int) (((long) tempPos[1] * ((long) FixedPoint.sinLut(r))) >> 16));
            tempPos2[1] = ((int) (((long) tempPos[0] * ((long) FixedPoint.sinLut(r))) >> 16)) + ((int) (((long) tempPos[1] * ((long) FixedPoint.sinLut(r + 4194304))) >> 16));
            checkClampAimDir(tempPos2);
            ObjBullet.spawn(ObjBullet.eTypePistol, this.fpMuzzlePos, tempPos2);
        }
        // 46341/65536 is about 0.707, so the flash direction is a unit diagonal toward the facing
        // side and toward negative y.
        tempPos[0] = this.facingRight ? 46341 : -46341;
        tempPos[1] = -46341;
        GameScreen.effects.createMuzzleFlash(this.fpMuzzlePos, tempPos, 65536);
        GameSoundManager.sfxPlayObject(this, 23);
    }

    public void notifyDied(int cause) {
    }

    public void enableTempAbductable() {
        // Switches to the abductable kill health, grab priority and red abduct type.
        // disableTempAbductable restores the health and priority but does not call
        // setAbductionTarget again.
        this.fpHealthForKilling = cfpKempyHealthAbduct;
        this.grabPriority = eGrabPriorityAbductHuman;
        setAbductionTarget(eAbductTypeRed);
    }

    public void disableTempAbductable() {
        this.fpHealthForKilling = cfpKempyHealthNormal;
        this.grabPriority = eGrabPriorityKempyCommando;
    }
}

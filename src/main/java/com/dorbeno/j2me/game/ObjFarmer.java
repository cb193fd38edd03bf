/*
 * A human enemy that wanders and, when it can see the player or claw, stops to fire a three-pellet
 * shotgun spread. initNewObj randomly chooses between two anim sets, and only the first carries a
 * gun. subType 1 makes the farmer abductable with a higher kill-health threshold.
 * checkEvadeOrAttack enters the attack state, which arms a random timer and a shot budget and
 * plays the shoot animation for each shot. updateAnimation fires the pellets when that animation
 * reaches cShotFrame. The static scratch arrays are shared by every farmer.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ObjFarmer extends ObjHuman {
	
	public static final int cfpWalkSpeedMin = FixedPoint.stringToFP("4");
    public static final int cfpWalkSpeedMax = FixedPoint.stringToFP("5");
    
    public static final int cfpRunSpeedMin = FixedPoint.stringToFP("10");
    public static final int cfpRunSpeedMax = FixedPoint.stringToFP("12");
    
    public static final int cfpWanderRange = FixedPoint.stringToFP("16");
    
    public static final int cfpShotTimeMin = FixedPoint.stringToFP("0.2");
    public static final int cfpShotTimeMax = FixedPoint.stringToFP("0.4");
    
    public static final int cfpHealthNormal = 196608;
    public static final int cfpHealthAbduct = FixedPoint.stringToFP("56"); // allow abduction
    public static final int cHealthPerc = 2;
    
    public static final int cPointsNormal = 75;
    
    public static final int cNumShots = 3;
    public static final int cShotFrame = 4;
    public static final int cfpMuzzleOffsetX = FixedPoint.stringToFP("1.3");
    public static final int cfpMuzzleOffsetY = FixedPoint.stringToFP("-1.8");
    
    public static final int cfpMaxShotAngle = FixedPoint.stringToFP("57");
    /**
     * Direction components of the steepest allowed aim, precomputed from sinLut; checkClampAimDir
     * substitutes them when an aim is steeper.
     */
    public static final int cfpMaxShotAngleXDir = FixedPoint.sinLut(cfpMaxShotAngle+4194304);
    public static final int cfpMaxShotAngleYDir = FixedPoint.sinLut(cfpMaxShotAngle);
    
    public static final int cfpShotgunSpreadAngle = FixedPoint.stringToFP("4");
    /**
     * Half the spread, so the left and right pellets sit symmetrically either side of the middle
     * shot.
     */
    public static final int cfpHalfShotgunSpread = cfpShotgunSpreadAngle>>1;
    
    public int fpShotTimer;
    public int shotCount;
    
    public boolean hasGun;
    
    /**
     * Static scratch shared by all farmers; fpShootDir keeps the middle direction while tempPos is
     * reused for the side pellets.
     */
    public static int[] fpMuzzlePos = new int[2];
    public static int[] fpShootDir = new int[2];
    
    public static final String strAbduct = getFullAbductString("FARMER");
    
    public void reset() {
    	super.reset();
    	
    	fpShotTimer = 0;
    	shotCount = 0;
    }
    
    public void initNewObj() {
    	
    	int animSet;
    	// The gun variant is chosen unless randRange returns 0.
    	if(GameLogic.randRange(0, 3) > 0) {
    		animSet = AnimData.eAnimSetFarmer1;
    		hasGun = true;
    	} else {
    		animSet = AnimData.eAnimSetFarmer2;
    		hasGun = false;
    	}
    	
    	// subType 1 switches health threshold, abduction type and grab priority to the abductable
    	// values; otherwise grab priority depends on whether the farmer has a gun.
    	initHumanCommon( animSet,
		  				 eAnimStateWalk,
		  				 eAIStateWander,
		  				 cPointsNormal,
		  				 (subType == 1) ? cfpHealthAbduct : cfpHealthNormal,
	 					 cHealthPerc,
						 cfpWanderRange,
						 GameLogic.randRange(cfpWalkSpeedMin, cfpWalkSpeedMax),
						 GameLogic.randRange(cfpRunSpeedMin, cfpRunSpeedMax),
						 (subType == 1) ? eAbductTypeGreen : eAbductTypeNone,
						 (subType == 1) ? eGrabPriorityAbductHuman : ((hasGun) ? (eGrabPriorityHumanWithGun) : (eGrabPriorityGenericHuman)) );
    				 
    }
    
    public String getAbductString() {
    	return strAbduct;
    }
    
    /**
     * No attack is started while falling, off screen or while the game is in its dying state;
     * seeing either the player body or the claw is enough.
     */
    protected void checkEvadeOrAttack() {
    	
    	if(falling)
    		return;
    	
    	if(!onScreen)
    		return;
    	
    	if(game.gameState == GameLogic.eStateDying)
    		return;
    	
    	boolean attack = false;
    	if(canSeePoint( game.player.fpPos, cfpAttackViewSizeX, cfpAttackViewSizeY, cfpAttackViewSizeX, cfpAttackViewSizeY)) {
    		attack = true;
    	} else if(canSeePoint( game.player.fpPosClaw, cfpAttackViewSizeX, cfpAttackViewSizeY, cfpAttackViewSizeX, cfpAttackViewSizeY)) {
    		attack = true;
    	}
    	
    	if(attack) {
    		setAIState(eAIStateAttack);
    	}
    }
    
    /**
     * Entering attack halts horizontal motion and arms the first shot delay and a budget of
     * cNumShots shots.
     */
    protected void aiGotoStateAttack() {
    	fpCurrentMoveSpeed = 0;
    	fpVel[0] = 0;
    	setAnimState(eAnimStateIdle);
    	fpShotTimer = GameLogic.randRange(cfpShotTimeMin, cfpShotTimeMax);
    	shotCount = cNumShots;
    }
    
    protected void aiGotoStateGrabbed() {
    	GameSoundManager.sfxPlayObject(this, 134);
    	super.aiGotoStateGrabbed();
    }
    
    /**
     * Hazard checks and basic movement run before the early returns, so the farmer keeps falling
     * and moving physically while in attack.
     */
    protected void aiUpdateStateAttack() {
    	
    	checkForObstaclesAndHazards();
		
		updateBasicMovement();
		
		if(falling)
			return;
    	
    	if(!onScreen)
    		return;
    	
    	// While a shot animation plays, the timer is frozen until it finishes.
    	if(animState == eAnimStateShoot) {
    		if(checkAnimFinished()) {
    			setAnimState(eAnimStateIdle);
    		}
    		return;
    	}
    	
    	if(game.gameState == GameLogic.eStateDying) {
    		setAIState(eAIStateWander);
    		return;
    	}
    	
    	if( dangerLeft || dangerRight ) {
    		setAIState(eAIStateEvade);
    		return;
    	}
    	
    	facingRight = (fpPos[0] < game.player.fpPos[0]);
    	
    	fpShotTimer -= GameApp.fp_deltatime;
    	// Each expiry spends one shot and re-arms the timer; the expiry after the last shot
    	// returns to wander, so cNumShots shots are fired per attack. Unarmed farmers still play
    	// the shoot animation, but updateAnimation fires only when hasGun is set.
    	if(fpShotTimer <= 0) {
    		if(shotCount <= 0) {
    			setAIState(eAIStateWander);
    		} else {
	    		fpShotTimer = GameLogic.randRange(cfpShotTimeMin, cfpShotTimeMax);
	    		shotCount--;
	    		setAnimState(eAnimStateShoot);
	    		
	    		if(hasGun) {
		    		GameSoundManager.farmerShooting(this);
	    		}
	    		
	    		fpVel[0] = 0;
	    	}
    	}
    	
    }
    
    /**
     * Aims from the muzzle to the player, normalises and clamps that direction, then spawns a
     * middle pellet and two copies rotated by minus and plus half the spread.
     */
    private void fireWeapon() {
    	getMuzzlePos(fpMuzzlePos);
		tempPos[0] = game.player.fpPos[0]-fpMuzzlePos[0];
		tempPos[1] = game.player.fpPos[1]-fpMuzzlePos[1];
		VecMath.norm2d(tempPos, tempPos);
		
		checkClampAimDir(tempPos);
		
		// spawn middle bullet
		fpShootDir[0] = tempPos[0];
		fpShootDir[1] = tempPos[1];
		ObjBullet.spawn(ObjBullet.eTypeShotgun, fpMuzzlePos, tempPos);
		
		// left bullet
		{
			// A negative angle is masked into the 24-bit angle range before the sinLut lookups;
			// the two lines below rotate fpShootDir by it.
			int angle = (-cfpHalfShotgunSpread)&0xFFFFFF;
			tempPos[0] = (int)( ((long)fpShootDir[0]*FixedPoint.sinLut(angle+4194304))>>FixedPoint.HP_BITS );
			tempPos[0] -= ((long)fpShootDir[1]*FixedPoint.sinLut(angle))>>FixedPoint.HP_BITS;
			
			tempPos[1] = (int)( ((long)fpShootDir[0]*FixedPoint.sinLut(angle))>>FixedPoint.HP_BITS );
			tempPos[1] += ((long)fpShootDir[1]*FixedPoint.sinLut(angle+4194304))>>FixedPoint.HP_BITS;
			
			ObjBullet.spawn(ObjBullet.eTypeShotgun, fpMuzzlePos, tempPos);
		}
		
		// right bullet
		{
			int angle = cfpHalfShotgunSpread&0xFFFFFF;
			tempPos[0] = (int)( ((long)fpShootDir[0]*FixedPoint.sinLut(angle+4194304))>>FixedPoint.HP_BITS );
			tempPos[0] -= ((long)fpShootDir[1]*FixedPoint.sinLut(angle))>>FixedPoint.HP_BITS;
			
			tempPos[1] = (int)( ((long)fpShootDir[0]*FixedPoint.sinLut(angle))>>FixedPoint.HP_BITS );
			tempPos[1] += ((long)fpShootDir[1]*FixedPoint.sinLut(angle+4194304))>>FixedPoint.HP_BITS;
			
			ObjBullet.spawn(ObjBullet.eTypeShotgun, fpMuzzlePos, tempPos);
		}
		
		GameSoundManager.sfxPlayObject(this, 55);
    }
    
    public void getMuzzlePos(int[] out) {
    	// The muzzle offset is mirrored in X by facing direction; the Y offset is fixed.
    	out[0] = fpPos[0] + ((facingRight) ? (cfpMuzzleOffsetX) : (-cfpMuzzleOffsetX));
    	out[1] = fpPos[1] + cfpMuzzleOffsetY;
    }
    
    private void checkClampAimDir(int[] dir) {
    	// First forces the aim's horizontal sign to match facing, so the farmer never shoots
    	// behind itself.
    	if( (dir[0] < 0) == facingRight ) {
    		dir[0] = -dir[0];
    	}
    	
    	// An aim with a horizontal part smaller than the limit is too steep; it is replaced by the
    	// limit direction, keeping the original vertical sign. For example, a nearly vertical aim
    	// snaps to the limit on the facing side.
    	if(Math.abs(dir[0]) < cfpMaxShotAngleXDir) {
    		dir[0] = (facingRight) ? (cfpMaxShotAngleXDir) : (-cfpMaxShotAngleXDir);
    		dir[1] = (dir[1] > 0) ? (cfpMaxShotAngleYDir) : (-cfpMaxShotAngleYDir);
    	}
    }
    
    public void updateAnimation() {
    	
    	int oldFrame = animSprite.frame;
    	
    	super.updateAnimation();
    	
    	int newFrame = animSprite.frame;
    	
    	// Comparing the frame before and after the update fires only on the tick the animation
    	// changes to cShotFrame, not on every tick that frame is shown.
    	if( (oldFrame != newFrame) && hasGun && (animState == eAnimStateShoot) && (newFrame == cShotFrame) ) {
    		fireWeapon();
    	}
    }
    
    /**
     * Temporarily makes the farmer abductable with the same values subType 1 gets at creation.
     */
    public void enableTempAbductable() {
    	fpHealthForKilling = cfpHealthAbduct;
    	grabPriority = eGrabPriorityAbductHuman;
    	setAbductionTarget(eAbductTypeGreen);
    }
    
    /**
     * Restores the normal health threshold and sets the with-gun grab priority.
     */
    public void disableTempAbductable() {
    	fpHealthForKilling = cfpHealthNormal;
    	grabPriority = eGrabPriorityHumanWithGun;
    }
    
    /**
     * Order must match loadState; hasGun is saved because it was chosen at random.
     */
    public void saveState(DataOutputStream outputStream) throws IOException {
    	super.saveState(outputStream);
    	
    	outputStream.writeInt(fpShotTimer);
		outputStream.writeInt(shotCount);
		outputStream.writeInt( (hasGun) ? 1 : 0 );
    }
    
	public void loadState(DataInputStream inputStream) throws IOException {
    	
		super.loadState(inputStream);
		
		fpShotTimer = inputStream.readInt();
		shotCount = inputStream.readInt();
		hasGun = (inputStream.readInt() != 0);
    }
}

/*
 * A glowing energy pickup that awards the player health when touched. spawn parks the health
 * amount in a static field just before initialising the object, and initNewObj reads it back and
 * sizes the ball from it. Each idle AI tick advances a pulse phase and two spin angles. It starts
 * pulling the ball toward the player once the player or claw comes within a radius, awards health
 * on sprite overlap, then shrinks before asking for deletion. While pulling, updateMovement moves
 * the ball from its captured start point toward the player's current position, and paint draws two
 * additive copies half a pulse apart.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ObjEnergyBall extends GameObj {
	
	public static final int cfpHealthSmall = 655360;
	public static final int cfpHealthBig = 2621440;
	public static final int cfpHealthTiny = 327680;
	
	public static final int cfpScaleTiny = 65536/2;
	public static final int cfpScaleSmall = FixedPoint.fpOne;
	public static final int cfpScaleBig = (FixedPoint.fpOne*5)/2;
	
	public static final int cfpWibbleSpeed = FixedPoint.stringToFP("1.5");
	public static final int cfpCollectWibbleSpeed = FixedPoint.stringToFP("3.0");
	
	public static final int cfpRotSpeed1 = FixedPoint.stringToFP("32");
	public static final int cfpRotSpeed2 = FixedPoint.stringToFP("-21");
	
	public static final int cfpAutoCollectRadius = FixedPoint.stringToFP("32.0");
	/**
	 * Squared radius kept in fixed point by shifting the 64-bit product back down, so it compares
	 * directly with d2, which aiUpdateStateIdle computes the same way.
	 */
	public static final int cfpAutoCollectRadius2 = (int)( ((long)cfpAutoCollectRadius*cfpAutoCollectRadius) >> FixedPoint.HP_BITS );
		
	public static final int cfpAutoCollectLerpSpeed = 65536*2;
	
	public ObjEnergyBall() {
		super();
		// Allocated here only, not in reset; its contents are overwritten whenever auto-collecting
		// begins.
		fpAutoCollectPos = new int[2];
	}
	
	public int fpHealthInc;
	
	public int fpWibblePhase;
	
	public int fpRot1;
	public int fpRot2;
	
	public boolean autoCollecting;
	public boolean collected;
	
	public int fpCollectWibble;
	public int fpAutoCollectSpeed;
	public int[] fpAutoCollectPos;
	
	public int fpAutoCollectLerp;
	
	/**
	 * Clears the collection flags so a reused object starts uncollected; fpHealthInc and the spin
	 * angles are set by initNewObj instead, and fpAutoCollectLerp is zeroed when a pull starts.
	 */
	public void reset() {
		super.reset();
		
		fpWibblePhase = 0;
		
		autoCollecting = false;
		collected = false;
		
		fpCollectWibble = 0;
		fpAutoCollectSpeed = 0;
	}
	
	/**
	 * Carries the health amount from spawn into initNewObj, because obj.initNewObj(pos, null, 0)
	 * takes no such argument; it only holds a meaningful value between the assignment in spawn and
	 * that call.
	 */
	private static int fpTempHealthInc;
	
	public void initNewObj() {

    	objType = eTypeMiscEntity;
    	
		animSet = AnimData.REMOVEeAnimSetEnergyBall;
    	animState = eAnimStateNone;
    	
    	fpHealthInc = fpTempHealthInc;
    	// The amount picks the size: at or above cfpHealthBig gives the big scale, at or below
    	// cfpHealthTiny the tiny one, up to cfpHealthSmall the small one, and anything between
    	// small and big is interpolated.
    	if(fpHealthInc >= cfpHealthBig) {
    		fpScale = cfpScaleBig;
    	} else if(fpHealthInc <= cfpHealthTiny) {
    		fpScale = cfpScaleTiny;
    	} else if(fpHealthInc <= cfpHealthSmall) {
    		fpScale = cfpScaleSmall;
    	} else { // lerp between small and big ranges
    		// lerpT is how far the amount lies from cfpHealthSmall toward cfpHealthBig, as a
    		// fixed-point fraction; an amount exactly halfway gives half of fpOne and a scale
    		// halfway between cfpScaleSmall and cfpScaleBig. The long cast keeps the shift from
    		// overflowing.
    		int lerpT = (int)( ((long)(fpHealthInc-cfpHealthSmall)<<FixedPoint.HP_BITS) / (long)(cfpHealthBig-cfpHealthSmall) );
    		fpScale = FixedPoint.linearInterpolate(lerpT, cfpScaleSmall, cfpScaleBig);
    	}
    	
    	setAnimState(eAnimStateIdle);
    	
    	initExtents(false);
    	
    	setAIState(eAIStateIdle);
    	
    	fpRot1 = GameLogic.randAngle();
    	fpRot2 = GameLogic.randAngle();
    	
	}
	
	public static ObjEnergyBall spawn(int[] pos, int _fpHealthInc) {
		
		GameObj obj = world.allocateGameObj(eObjEnergyBall);
		// Must be set before initNewObj runs, since initNewObj copies it into fpHealthInc.
		fpTempHealthInc = _fpHealthInc;
		obj.initNewObj(pos, null, 0);

		return (ObjEnergyBall)obj;
	}
	
	public void paint(Graphics g) {
    	
    	TiledLevel.worldToScreenPos(tempPos, fpPos);
    	
    	animSprite.flipped = !facingRight;
    	
    	animSprite.blendMode = Effects.eBlendAdd;
    	
    	/* paint two balls slightly out of phase,
    	 * shrinking away while being collected */
    	
    	int scale = (int)( ((long)fpScale*TiledLevel.fpCameraZoomScale) >> FixedPoint.HP_BITS );
    	
    	{ // draw first ball
			// The ball shrinks as fpWibblePhase climbs, and the collect shrink multiplies on top
			// once collection begins.
			int localScale = FixedPoint.fpOne-fpWibblePhase;
			if(fpCollectWibble > 0) {
				localScale = (int)( ((long)localScale*((FixedPoint.fpOne)-fpCollectWibble)) >> FixedPoint.HP_BITS );
			}
			
			// fade is 0 at full size and rises toward 255 as the ball shrinks; it goes into all
			// three colour channels with full alpha.
			int fade = ((FixedPoint.fpOne-localScale)*255) >> FixedPoint.HP_BITS;
			
			animSprite.fpRot = fpRot1;
			animSprite.fpScale = (int)( ((long)scale*localScale) >> FixedPoint.HP_BITS );
			animSprite.tintColor = 0xFF000000 | fade | (fade << 8) | (fade << 16) ;
			animSprite.paint(g, tempPos[0], tempPos[1]);
		}
    	
    	{ // draw second ball
			int localScale = FixedPoint.fpOne-fpWibblePhase;
			// Adding 0x8000 and masking to 0xFFFF moves this ball half of fpWibblePhase's 16-bit
			// cycle away from the first; for example, a first localScale of 0xE000 gives 0x6000
			// here.
			localScale = (0x8000 + localScale) & 0xFFFF;
			if(fpCollectWibble > 0) {
				localScale = (int)( ((long)localScale*((FixedPoint.fpOne)-fpCollectWibble)) >> FixedPoint.HP_BITS );
			}
			
			int fade = ((FixedPoint.fpOne-localScale)*255) >> FixedPoint.HP_BITS;
			// Unlike the first ball, this one's brightness is also scaled down by collect
			// progress, so it dims while shrinking.
			if(fpCollectWibble > 0)
				fade = (int)( ((long)fade*((FixedPoint.fpOne)-fpCollectWibble)) >> FixedPoint.HP_BITS );
			
			
			animSprite.fpRot = fpRot2;
			animSprite.fpScale = (int)( ((long)scale*localScale) >> FixedPoint.HP_BITS );
			animSprite.tintColor = 0xFF000000 | fade | (fade << 8) | (fade << 16) ;
			animSprite.paint(g, tempPos[0], tempPos[1]);
		}
	}
	
    /**
     * Acts only while auto-collecting; the lerp advances by cfpAutoCollectLerpSpeed scaled by
     * frame time and is clamped at fpOne.
     */
    protected void updateMovement() {
		if(autoCollecting) {
			
			int dt = GameApp.fp_deltatime;
			int lerpSpeed = cfpAutoCollectLerpSpeed;
			
			fpAutoCollectLerp += ((long)lerpSpeed*dt) >> FixedPoint.HP_BITS;
			fpAutoCollectLerp = fpAutoCollectLerp < FixedPoint.fpOne ? fpAutoCollectLerp : FixedPoint.fpOne;
			
			// At the end of the pull the ball snaps exactly onto the player instead of relying on
			// interpolation rounding.
			if(fpAutoCollectLerp == FixedPoint.fpOne) {
				fpPos[0] = game.player.fpPos[0];
				fpPos[1] = game.player.fpPos[1];
			} else {
				int[] playerPos = game.player.fpPos;
				// Interpolates from the fixed start point to the player's position this frame, so
				// the ball still reaches a moving player.
				fpPos[0] = FixedPoint.linearInterpolate(fpAutoCollectLerp, fpAutoCollectPos[0], playerPos[0]);
				fpPos[1] = FixedPoint.linearInterpolate(fpAutoCollectLerp, fpAutoCollectPos[1], playerPos[1]);
			}
			
			// Collision data is refreshed after every position change so the overlap test in
			// aiUpdateStateIdle sees the new spot.
			refreshCollision();
		}
	}
    
	@Override
	protected void aiUpdateStateIdle() {
		
		int dt = GameApp.fp_deltatime;
		
		fpWibblePhase += ((long)(cfpWibbleSpeed)*dt) >> FixedPoint.HP_BITS;
    	// Masking wraps the phase within 16 bits, the cycle that paint offsets by 0x8000.
    	fpWibblePhase = fpWibblePhase & 0xFFFF;
    	
    	fpRot1 += ((long)(cfpRotSpeed1)*dt) >> FixedPoint.HP_BITS;
    	fpRot2 += ((long)(cfpRotSpeed2)*dt) >> FixedPoint.HP_BITS;
    	
    	// Spin angles wrap within 24 bits, the same range used for the other angles in these
    	// files.
    	fpRot1 = fpRot1 & 0xFFFFFF;
    	fpRot2 = fpRot2 & 0xFFFFFF;
    	
    	if(!autoCollecting) {
    		int dx = fpPos[0]-game.player.fpPos[0];
			int dy = fpPos[1]-game.player.fpPos[1];
    		
    		// A cheap box test against the player body first, then against the claw; dx and dy
    		// keep whichever offsets were tested last, so the circle test below uses claw offsets
    		// when the body test failed.
    		boolean close = ( Math.abs(dx) < cfpAutoCollectRadius ) && ( Math.abs(dy) < cfpAutoCollectRadius );
    		
    		if(!close) {
				dx = fpPos[0]-game.player.fpPosClaw[0];
				dy = fpPos[1]-game.player.fpPosClaw[1];
				
				close = ( Math.abs(dx) < cfpAutoCollectRadius ) && ( Math.abs(dy) < cfpAutoCollectRadius );
			}
			
			if(close) {
				// Squared distance in fixed point, compared with the squared radius, so the pull
				// starts only inside the circle, not in the corners of the box.
				int d2 = (int)( ((long)dx*dx) >> FixedPoint.HP_BITS ) + (int)( ((long)dy*dy) >> FixedPoint.HP_BITS );
				
				if(d2 < cfpAutoCollectRadius2) {
					autoCollecting = true;
					// The start point and a zero lerp give updateMovement the origin it
					// interpolates from.
					fpAutoCollectPos[0] = fpPos[0];
					fpAutoCollectPos[1] = fpPos[1];
					fpAutoCollectLerp = 0;
				}
			}
    	}
    	
    	// Once collected, the shrink grows at cfpCollectWibbleSpeed; when it passes fpOne it is
    	// clamped and deletion is requested, so paint shows the full shrink before removal.
    	if(collected) {
    		fpCollectWibble += ((long)(cfpCollectWibbleSpeed)*dt) >> FixedPoint.HP_BITS;
			if(fpCollectWibble > FixedPoint.fpOne) {
				fpCollectWibble = FixedPoint.fpOne;
				requestDelete();
			}
    	} else {
			// collected is set in the same step, so health is awarded only once per ball.
			if(spriteExtentsTestObj(game.player)) {
				game.player.awardHealth(fpHealthInc, true);
				collected = true;
				
				GameSoundManager.energyBallCollected();
			}
    	}
	}
	
	/**
	 * Field order must match loadState exactly; booleans are stored as 0 or 1 ints.
	 */
	public void saveState(DataOutputStream outputStream) throws IOException {
		super.saveState(outputStream);
		
		outputStream.writeInt(fpHealthInc);
		
		outputStream.writeInt(fpWibblePhase);
		
		outputStream.writeInt(fpRot1);
		outputStream.writeInt(fpRot2);
		
		outputStream.writeInt((autoCollecting)?(1):(0));
		outputStream.writeInt((collected)?(1):(0));
		
		outputStream.writeInt(fpCollectWibble);
		
		outputStream.writeInt(fpAutoCollectSpeed);
		GameApp.outputStreamWriteIntArray(outputStream, fpAutoCollectPos);
		
		outputStream.writeInt(fpAutoCollectLerp);
	}
	
/**
 * Reads the fields back in the order saveState wrote them.
 */
public void loadState(DataInputStream inputStream) throws IOException {
    	
		super.loadState(inputStream);
		
		fpHealthInc = inputStream.readInt();
		
		fpWibblePhase = inputStream.readInt();
		
		fpRot1 = inputStream.readInt();
		fpRot2 = inputStream.readInt();
		
		autoCollecting = (inputStream.readInt() != 0);
		collected = (inputStream.readInt() != 0);
		
		fpCollectWibble = inputStream.readInt();
		
		fpAutoCollectSpeed = inputStream.readInt();
		GameApp.inputStreamReadIntArray(inputStream, fpAutoCollectPos);
		
		fpAutoCollectLerp = inputStream.readInt();
    }

}

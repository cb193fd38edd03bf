/*
 * A plane enemy that fires rockets while on screen, with subType 1 marking an elite that fires two
 * per volley. updateShooting counts the timer down, clamped at zero. At zero, fireMissile turns
 * the forward direction by a separate random angle for each rocket, spawns rockets tagged with
 * this plane's uid and re-arms the timer. process plays a sound on the object every call before
 * the plane logic.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ObjFighterJet extends ObjPlane {
	
	public static final int cfpFireRate = 65536;
	public static final int cfpFireTime = FixedPoint.fpOne;
    
    public int fpShotTimer;
    
    public static int[] fpTempMuzzlePos = new int[2];
    
    public boolean isElite;
    
    public void reset() {
    	super.reset();
    	fpShotTimer = 0;
    }
	
	public void initNewObj() {
		
		isElite = (subType == 1);
		initPlaneCommon(AnimData.eAnimSetFighterJet, 65536, 65536*64, 500, 0, (isElite) ? (-65536) : (0), false);
	}
	
	protected void updateShooting() {
		
		fpShotTimer -= GameApp.fp_deltatime;
		// Clamping lets the timer test for exactly zero; it stays at zero while off screen, so the
		// jet fires as soon as it appears.
		fpShotTimer = fpShotTimer < 0 ? 0 : fpShotTimer;
		if(onScreen && (fpShotTimer == 0) ) {
			
			fireMissile();
		}
	}
	
	private void fireMissile() {
		fpTempMuzzlePos[0] = fpPos[0];
		fpTempMuzzlePos[1] = fpPos[1];
		
		getForwardDir(tempPos);
		
		int numShots = isElite ? 2 : 1;
		
		// fire each rocket rotated by a random angle off the forward direction
		for(int i=0; i<numShots; ++i) {		
			// Each rocket gets its own random angle, wrapped into the 24-bit angle range, and the
			// lines below rotate the forward direction by it.
			int angle = ( (GameLogic.randRange(-2097152, 2097152))&0xFFFFFF );
			tempPos2[0] = (int)( ((long)tempPos[0]*FixedPoint.sinLut(angle+4194304))>>FixedPoint.HP_BITS );
			tempPos2[0] -= ((long)tempPos[1]*FixedPoint.sinLut(angle))>>FixedPoint.HP_BITS;
			
			tempPos2[1] = (int)( ((long)tempPos[0]*FixedPoint.sinLut(angle))>>FixedPoint.HP_BITS );
			tempPos2[1] += ((long)tempPos[1]*FixedPoint.sinLut(angle+4194304))>>FixedPoint.HP_BITS;
			
			ObjRocket.spawn(ObjRocket.eTypeFighterJet, fpTempMuzzlePos, tempPos2, uid);
		}
		
		// Timer re-armed after the whole volley, so both elite rockets leave on the same tick.
		fpShotTimer = cfpFireTime;
	}
	
	public void process() {
		GameSoundManager.sfxPlayObject(this, 178);
		super.process();
	}
	
	public void saveState(DataOutputStream outputStream) throws IOException {
    	super.saveState(outputStream);
    	
    	outputStream.writeInt(fpShotTimer);
    	
    	outputStream.writeInt(isElite ? 1 : 0);
    }
	
public void loadState(DataInputStream inputStream) throws IOException {
    	
		super.loadState(inputStream);
		
		fpShotTimer = inputStream.readInt();
		
		isElite = (inputStream.readInt() != 0);
    }

}

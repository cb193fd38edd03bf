/*
 * Simulates one segment of the player's chain in 16.16 fixed point. Segments form a linked list
 * through parent and child, and the static root supplies the top and claw attach points. Each
 * frame runs three passes: the first saves previous state and updates collapse and swipe scaling;
 * the second pins the start to the parent's end, sums torques and integrates rotation; the third
 * pins the end to the child's start and rebuilds start and angle backwards. The static temp arrays
 * are scratch space shared by every link.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ChainLink {

	public static final int cfpMinSwipeSpeed			= 0xA0000; // 10 units
	
	public static final int cfpCollapseRate			= 0x40<<16;
	public static final int cfpExpandRate			= 0x40<<16;
	public static final int cfpExpandRateSlow		= 0x18<<16;
	public static final int cfpUnravelFixRate		= 0x100<<16;
	
	public static final int cfpAirDrag = FixedPoint.stringToFP("3");
	public static final int cfpChainGravity = FixedPoint.stringToFP("200");
	public static final int cfpTorqueScale = FixedPoint.stringToFP("0.083");
	public static final int cfpRotDamping = FixedPoint.stringToFP("0.9375");
	public static final int cfpSwipeTorqueScale = FixedPoint.stringToFP("24");

	public static ObjPlayer root;

	public ChainLink parent, child;

	public int[] fpPosStart = new int[2];
	public int[] fpPosEnd = new int[2];
	public int[] fpPosCentre = new int[2];
	public int[] fpDir = new int[2]; // start to end
	
	public int[] fpOldPosStart = new int[2];
	public int[] fpOldPosEnd = new int[2];
	public int[] fpOldPosCentre = new int[2];

	public int[] fpVelStart = new int[2];
	public int[] fpOldVelStart = new int[2];
	
	public int fpLinkLen;
	public int fpFullLinkLen;
	/**
	 * Angle where 1<<24 is a full turn and 0 hangs straight down along (0,1). It is kept within
	 * 0..0xFFFFFF by masking.
	 */
	public int fpRot;
	public int fpRotSpeed;
	public int fpTotalTorque;
	public boolean collapse;
	/**
	 * Runs from 0 to 1.0. While collapse is set it falls toward 0; otherwise it grows back to 1.0.
	 */
	public int fpCollapseScale;
	public int fpChainPositionFraction = 0;

	public static final int cfpCollapseMinScale = FixedPoint.stringToFP("0.1");
	
	public static int[] tempPos = new int[2], tempPos2 = new int[2];
	
	public ChainLink() {
		reset();
	}
	
	public void reset() {
		parent = child = null;
		
		fpPosStart[0] = fpPosStart[1] = 0;
		fpPosEnd[0] = fpPosEnd[1] = 0;
		fpPosCentre[0] = fpPosCentre[1] = 0;
		fpDir[0] = 0;
		fpDir[1] = (1<<16);

		fpOldPosStart[0] = fpOldPosStart[1] = 0;
		fpOldPosEnd[0] = fpOldPosEnd[1] = 0;
		fpOldPosCentre[0] = fpOldPosCentre[1] = 0;
		
		fpVelStart[0] = fpVelStart[1] = 0;
		fpOldVelStart[0] = fpOldVelStart[1] = 0;
		
		fpLinkLen = fpFullLinkLen = 0;
		
		fpRot = 0;
		fpRotSpeed = 0;
		fpTotalTorque = 0;

		collapse = false;
		fpCollapseScale = (1<<16);
	}
	
	/**
	 * Lays the link straight down from its attach point at full length, with old positions equal
	 * to current ones and zero velocities, so the link starts at rest.
	 */
	public void init(ChainLink _parent, ChainLink _child, int frac) {
		parent = _parent; child = _child;
		
		fpLinkLen = fpFullLinkLen = ObjPlayer.cfpLinkLength;

		if (parent == null)
			root.getChainAttachPoint(fpPosStart);
		else {
			fpPosStart[0] = parent.fpPosEnd[0];
			fpPosStart[1] = parent.fpPosEnd[1];
		}
		fpPosEnd[0] = fpPosStart[0]; fpPosEnd[1] = fpPosStart[1]+fpLinkLen;
		fpPosCentre[0] = fpPosStart[0]; fpPosCentre[1] = fpPosStart[1]+(fpLinkLen>>1);
		fpDir[0] = 0;
		fpDir[1] = (1<<16);

		fpOldPosStart[0] = fpPosStart[0]; fpOldPosStart[1] = fpPosStart[1];
		fpOldPosEnd[0] = fpPosEnd[0]; fpOldPosEnd[1] = fpPosEnd[1];
		fpOldPosCentre[0] = fpPosCentre[0]; fpOldPosCentre[1] = fpPosCentre[1];

		fpVelStart[0] = fpVelStart[1] = 0;
		fpOldVelStart[0] = fpOldVelStart[1] = 0;
		
		fpRot = 0;
		fpRotSpeed = 0;
		fpTotalTorque = 0;

		collapse = false;
		fpCollapseScale = (1<<16);
		tempSwipeScaleFactor = (1<<16);

		fpChainPositionFraction = frac;
	}

	public void updateMovementFirstPass() {
		final int dt = GameApp.fp_deltatime;
		
		fpOldPosStart[0] = fpPosStart[0]; fpOldPosStart[1] = fpPosStart[1];
		fpOldPosEnd[0] = fpPosEnd[0]; fpOldPosEnd[1] = fpPosEnd[1];
		fpOldPosCentre[0] = fpPosCentre[0]; fpOldPosCentre[1] = fpPosCentre[1];

		// The second pass differences against the fpOldVelStart saved here to get acceleration, so
		// this pass must run before it each frame.
		fpOldVelStart[0] = fpVelStart[0]; fpOldVelStart[1] = fpVelStart[1];

		// decrease/increase collapse scale as applicable
		if (collapse) {
			if (fpCollapseScale > 0) {
				fpCollapseScale -= (int)(((long)cfpCollapseRate*dt)>>16);
				fpCollapseScale = fpCollapseScale > 0 ? fpCollapseScale : 0;
				if (fpCollapseScale == 0) fpRot = fpRotSpeed = 0;
			}
		}
		else {
			if (fpCollapseScale < (1<<16)) {
				int rate = root.chainSlowExpand ? cfpExpandRateSlow : cfpExpandRate;
				fpCollapseScale += (int)(((long)rate*dt)>>16);
				fpCollapseScale = fpCollapseScale < (1<<16) ? fpCollapseScale : (1<<16);
			}
		}
		
		// link length is affected by collapse scale
		int scale = (int)(((long)fpCollapseScale*((1<<16)-cfpCollapseMinScale))>>16)+cfpCollapseMinScale;
		// The scale maps collapse scale s to about 0.1+0.9*s, so a fully collapsed link keeps
		// about a tenth of its length; s=0.5 gives about 0.55.
		fpLinkLen = (int)(((long)fpFullLinkLen*scale)>>16);

		// if rotated away from zero in the direction opposite to the swipe,
		// reduce the swipe amount applied

		final int TWO_PI = 16777216;
		final int PI = TWO_PI>>1;
		
		int rot = fpRot;

		// wrap rot into [-PI, PI)
		rot = (rot+PI)&(TWO_PI-1);
		rot -= PI;

		boolean rotDir = rot > 0;
		boolean swipeDir = GameScreen.game.fpSwipeDir[0] < 0;
		// Swipe torque is cut when rot>0 coincides with a leftward swipe, or when rot<=0 coincides
		// with a non-leftward one. The cut is by |rot|/30, reaching zero at 30<<16, about 42
		// degrees; a sixteenth turn (1<<20) leaves about 0.47.
		if (rotDir == swipeDir) {
			int diff = rot < 0 ? -rot : rot;
			int scaleFactor = diff/30;
			if (scaleFactor >= (1<<16)) scaleFactor = (1<<16);
			tempSwipeScaleFactor = (1<<16)-scaleFactor;
		}
		else
			tempSwipeScaleFactor = (1<<16);
	}
	
	int[] tqTempPos = new int[2];
	
	/**
	 * Adds the 2D cross product of the lever arm (pos minus centre) and the force, so a force
	 * through the centre adds nothing.
	 */
	private void applyTorque(int[] fpForce, int[] fpPos, int[] fpCentre) {
		tqTempPos[0] = fpPos[0]-fpCentre[0];
		tqTempPos[1] = fpPos[1]-fpCentre[1];
		int torque = (int)(((long)tqTempPos[0]*fpForce[1])>>16)-(int)(((long)tqTempPos[1]*fpForce[0])>>16);
		fpTotalTorque += torque;
	}
	
	public void updateMovementSecondPass() {
		final int dt = GameApp.fp_deltatime;

		final int invDT = GameLogic.fpInvDeltaTime;
		
		if (parent == null)
			root.getChainAttachPoint(tempPos);
		else {
			tempPos[0] = parent.fpPosEnd[0];
			tempPos[1] = parent.fpPosEnd[1];
		}

		// Start velocity is how far the attach point moved since the start was last placed, times
		// the inverse frame time. Acceleration is its change from fpOldVelStart.
		fpVelStart[0] = (tempPos[0]-fpPosStart[0]);
		fpVelStart[1] = (tempPos[1]-fpPosStart[1]);
		fpVelStart[0] = (int)(((long)fpVelStart[0]*invDT)>>16);
		fpVelStart[1] = (int)(((long)fpVelStart[1]*invDT)>>16);

		// get acceleration
		fpAcc[0] = fpVelStart[0]-fpOldVelStart[0];
		fpAcc[1] = fpVelStart[1]-fpOldVelStart[1];

		fpAcc[0] = (int)(((long)fpAcc[0]*invDT)>>16);
		fpAcc[1] = (int)(((long)fpAcc[1]*invDT)>>16);
		
		// The acceleration torque uses the old start as its lever point, so the start moves to the
		// attach point only afterwards.
		applyTorque(fpAcc, fpPosStart, fpPosCentre); fpPosStart[0] = tempPos[0]; fpPosStart[1] = tempPos[1];

		// apply torque due to gravity
		tempPos[0] = 0;
		tempPos[1] = cfpChainGravity;
		applyTorque(tempPos, fpPosEnd, fpPosCentre);

		// apply torque due to swipe effect, only when swiping fast enough
		if(GameScreen.game.fpSwipeSpeed > (10<<16)) {
			int swipeScale = (int)(((long)(cfpSwipeTorqueScale>>1)*tempSwipeScaleFactor)>>16);

			tempPos[0] = (int)(((long)GameScreen.game.fpSwipeVel[0]*swipeScale)>>16);
			tempPos[1] = (int)(((long)GameScreen.game.fpSwipeVel[1]*swipeScale)>>16);

			applyTorque(tempPos, fpPosEnd, fpPosCentre);
		}
		
		// account for air drag
		if (fpVelStart[0] <= -(1<<4) || fpVelStart[0] >= (1<<4) || fpVelStart[1] <= -(1<<4) || fpVelStart[1] >= (1<<4)) {
			// Runs only when some start velocity component reaches 16 raw units. The value norm2d
			// returns is squared and scaled by cfpAirDrag and dt. It then scales the negated
			// vector norm2d wrote into tempPos, so drag grows with the square of that value.
			int force = VecMath.norm2d(tempPos, fpVelStart);
			tempPos[0] = -tempPos[0]; tempPos[1] = -tempPos[1];
			
			force = (int)(((long)force*force)>>16);
			force = (int)(((long)force*cfpAirDrag)>>16);
			force = (int)(((long)force*dt)>>16);
			
			tempPos[0] = (int)(((long)tempPos[0]*force)>>16);
			tempPos[1] = (int)(((long)tempPos[1]*force)>>16);

			applyTorque(tempPos, fpPosEnd, fpPosCentre);
		}

		fpTotalTorque = (int)(((long)fpTotalTorque*cfpTorqueScale)>>16);
		
		// A fully collapsed link stops turning. Otherwise the scaled torque feeds speed, speed
		// integrates into the angle over dt, the angle wraps to one turn, and speed is damped by
		// 0.9375 per call regardless of dt.
		if (fpCollapseScale == 0)
			fpRotSpeed = fpRot = 0;
		else {
			fpRotSpeed += fpTotalTorque;
			fpRot += (int)(((long)fpRotSpeed*dt)>>16);
			fpRot &= 0xFFFFFF;

			// Auto-fix unravel while rotating
			if (!root.chainAffectedByCollision)
				attemptFixUnravel();
			
			fpRotSpeed = (int)(((long)fpRotSpeed*cfpRotDamping)>>16);
		}
		fpTotalTorque = 0;
		
		// Adding 1<<22, a quarter turn, turns the sine table into cosine, so the direction is
		// (-sin, cos).
		fpDir[0] = -FixedPoint.sinLut(fpRot);
		fpDir[1] = FixedPoint.sinLut(fpRot+(1<<22));

		fpPosCentre[0] = fpPosStart[0]+(int)(((long)fpDir[0]*(fpLinkLen>>1))>>16); fpPosCentre[1] = fpPosStart[1]+(int)(((long)fpDir[1]*(fpLinkLen>>1))>>16);
		fpPosEnd[0] = fpPosStart[0]+(int)(((long)fpDir[0]*fpLinkLen)>>16); fpPosEnd[1] = fpPosStart[1]+(int)(((long)fpDir[1]*fpLinkLen)>>16);
	}

	/**
	 * Measures the bend against the link above (or the root), wrapped, made absolute, capped at a
	 * quarter turn and shifted so that a quarter turn equals 1.0. It then moves this link's own
	 * angle toward 0 by 256 times that per unit of dt. For example, an eighth-turn bend (1<<21)
	 * gives 0.5, a rate of 128.
	 */
	private void attemptFixUnravel() {
		final int dt = GameApp.fp_deltatime;

		// rotation relative to the link (or root) above
		int r = fpRot;

		if (parent != null)
			r -= parent.fpRot;
		else
			r -= root.fpRot;
		int LUTPEnd = 24, LUTRange = (1<<LUTPEnd)-1, LUTRangeHalf = (1<<(LUTPEnd-1));
		r = (r+LUTRangeHalf)&LUTRange;
		r -= LUTRangeHalf;
		if (r < 0) r = -r;

		if (r >= LUTRangeHalf>>1) r = LUTRangeHalf>>1;

		r >>= 6; // angle as a fixed-point fraction of a quarter turn
		
		if (r > 0) {
			r = (int)(((long)r*cfpUnravelFixRate)>>16);

			fpRot = GameLogic.moveAngle(fpRot, 0, (int)((r*(long)dt)>>16));			
		}
	}
	
	public static int[] fpAcc = new int[2];
	public int tempSwipeScaleFactor;	
	
	/**
	 * Pins the end to the child's start (or the claw attach point) and rebuilds the start backward
	 * along the new direction. After this pass the end constraint holds, and the start may no
	 * longer sit on the parent's end.
	 */
	public void updateMovementThirdPass() {
		if (child == null)
			root.getClawAttachPoint(tempPos);
		else {
			tempPos[0] = child.fpPosStart[0];
			tempPos[1] = child.fpPosStart[1];
		}
		fpPosEnd[0] = tempPos[0]; fpPosEnd[1] = tempPos[1];
		fpDir[0] = fpPosEnd[0]-fpPosStart[0]; fpDir[1] = fpPosEnd[1]-fpPosStart[1]; VecMath.norm2d(fpDir, fpDir);
		
		fpPosCentre[0] = fpPosEnd[0]+(int)(((long)fpDir[0]*-(fpLinkLen>>1))>>16); fpPosCentre[1] = fpPosEnd[1]+(int)(((long)fpDir[1]*-(fpLinkLen>>1))>>16);
		fpPosStart[0] = fpPosEnd[0]+(int)(((long)fpDir[0]*-fpLinkLen)>>16); fpPosStart[1] = fpPosEnd[1]+(int)(((long)fpDir[1]*-fpLinkLen)>>16);

		// asin recovers the angle for downward-pointing directions, and upward ones are mirrored
		// about a half turn; direction (0,-1) yields 1<<23.
		fpRot = -FixedPoint.asinLut(fpDir[0]);
		if (fpDir[1] < 0)
			fpRot = (1<<23)-fpRot;
		fpRot &= 0xFFFFFF;
	}
    
	/**
	 * loadState reads the same fields in the same order. parent, child, tempSwipeScaleFactor and
	 * fpChainPositionFraction are not part of the stream.
	 */
	public void saveState(DataOutputStream outputStream) throws IOException
	{
		GameApp.outputStreamWriteIntArray(outputStream, fpPosStart);
		GameApp.outputStreamWriteIntArray(outputStream, fpPosEnd);
		GameApp.outputStreamWriteIntArray(outputStream, fpPosCentre);
		GameApp.outputStreamWriteIntArray(outputStream, fpDir);

		GameApp.outputStreamWriteIntArray(outputStream, fpOldPosStart);
		GameApp.outputStreamWriteIntArray(outputStream, fpOldPosEnd);
		GameApp.outputStreamWriteIntArray(outputStream, fpOldPosCentre);

		GameApp.outputStreamWriteIntArray(outputStream, fpVelStart);
		GameApp.outputStreamWriteIntArray(outputStream, fpOldVelStart);

		outputStream.writeInt(fpLinkLen);
		outputStream.writeInt(fpFullLinkLen);
		outputStream.writeInt(fpRot);
		outputStream.writeInt(fpRotSpeed);
		outputStream.writeInt(fpTotalTorque);
		outputStream.writeInt(collapse ? 1 : 0);
		outputStream.writeInt(fpCollapseScale);
	}

	public void loadState(DataInputStream inputStream) throws IOException
	{
		GameApp.inputStreamReadIntArray(inputStream, fpPosStart);
		GameApp.inputStreamReadIntArray(inputStream, fpPosEnd);
		GameApp.inputStreamReadIntArray(inputStream, fpPosCentre);
		GameApp.inputStreamReadIntArray(inputStream, fpDir);

		GameApp.inputStreamReadIntArray(inputStream, fpOldPosStart);
		GameApp.inputStreamReadIntArray(inputStream, fpOldPosEnd);
		GameApp.inputStreamReadIntArray(inputStream, fpOldPosCentre);

		GameApp.inputStreamReadIntArray(inputStream, fpVelStart);
		GameApp.inputStreamReadIntArray(inputStream, fpOldVelStart);

		fpLinkLen = inputStream.readInt();
		fpFullLinkLen = inputStream.readInt();
		fpRot = inputStream.readInt();
		fpRotSpeed = inputStream.readInt();
		fpTotalTorque = inputStream.readInt();
		collapse = inputStream.readInt() != 0;
		fpCollapseScale = inputStream.readInt();
	}
}

/*
 * Places a body's collision primitives in the world and tests them against the tile map, another
 * body, a ray or a line. initInstance binds a source primitive array, and refresh transforms each
 * source primitive into a preallocated instance slot while growing one rough axis-aligned box
 * around them and the position. Most tests reject on that rough box before testing single
 * primitives, and collTestTileMap also rejects while outOfBounds is set. The static tempReq is one
 * scratch request shared by every body.
 */
package com.dorbeno.j2me.game;

public class CollBody {
	
	/**
	 * Source arrays given to initInstance must hold at most this many primitives, since instance
	 * slots are preallocated to this size.
	 */
	public static final int eMaxPrims = 6;
	
	/**
	 * Refers to the caller's array; only primInstance slots are owned and rewritten by this body.
	 */
	public CollPrimitive[]		primSource;
	public CollPrimitive[]		primInstance;
	public CollPrimitive		primRough;

	public int 					numPrims;
	
	/**
	 * Set by refresh when the rough box reaches outside the world range.
	 */
	public boolean				outOfBounds;
	
	public static CollRequest	tempReq = new CollRequest();
	
	
	public CollBody() {
		
		int i;
		
		// Slots are created once, so later initInstance and refresh calls allocate nothing.
		primInstance = new CollPrimitive[eMaxPrims];
		for(i=0; i<eMaxPrims; i++) {
			
			primInstance[i] = new CollPrimitive();
			
		}
		primRough = new CollPrimitive();
		reset();
		
	}
	
	public void reset() {
		
		numPrims 			= 0;
		primSource 			= null;
		primRough.primType 	= CollPrimitive.ePrimAABB;						// Rough bound is always an AABB, regardless of primitive type
		outOfBounds 		= false;
		
	}
	
	public void initInstance(CollPrimitive[] source, GameObj gameObj) {
		
		// The primitives are mirrored when the object is not facing right.
		initInstance(source, gameObj.fpPos, gameObj.fpRot, gameObj.fpScale, !gameObj.facingRight);
		
	}
	
	public void initInstance(CollPrimitive[] source, int[] pos, int rot, int scale, boolean flipped) {
		
		int i;
		
		primSource 	= source;
		numPrims 	= (source == null) ? 0 : source.length;	// CollData.get gives null for anim sets without collision data
		for(i=0; i<numPrims; i++) {
			// Only the type is copied here; refresh fills in the geometry through transform.
			primInstance[i].primType = primSource[i].primType;
		}
		
		refresh(pos, rot, scale, flipped);
		
	}
	
	public void refresh(int[] pos, int rot, int scale, boolean flipped) {
		
		int i, minX, maxX, minY, maxY;
		int [] 	pmin;
		int [] 	pmax;

		// The box starts as the point at pos, so it always contains pos, and with no primitives it
		// stays a zero-size box there.
		minX = maxX = pos[0];
		minY = maxY = pos[1];

		for(i=0; i<numPrims; i++) {
			
			primInstance[i].transform(primSource[i], pos, rot, scale, flipped);
			
			pmin = primInstance[i].pmin;
			pmax = primInstance[i].pmax;

			// For example, pos x 40 and one primitive spanning x 30 to 50 give minX 30 and maxX
			// 50.
			minX = (minX < pmin[0]) ? minX : pmin[0];
			minY = (minY < pmin[1]) ? minY : pmin[1];
			maxX = (maxX > pmax[0]) ? maxX : pmax[0];
			maxY = (maxY > pmax[1]) ? maxY : pmax[1];
		}
		
		// Valid range is 0 up to but not including the world maximum on each axis.
		outOfBounds = (minX < 0) || (minY < 0) ||
					  (maxX >= TiledLevel.fpWorldMaxX) || (maxY >= TiledLevel.fpWorldMaxY);
		
		primRough.pmin[0] 		= minX;
		primRough.pmax[0] 		= maxX;
		primRough.pmin[1] 		= minY;
		primRough.pmax[1] 		= maxY;
		
		// Half extents truncate: minX 10 and maxX 25 give r0 7 and a centre x of 17.
		primRough.r0 			= (maxX-minX)>>1;
		primRough.r1 			= (maxY-minY)>>1;
		
		primRough.p0[0]			= (minX+maxX)/2;
		primRough.p0[1]			= (minY+maxY)/2;

		// Clear the sign bit of rough box centres below -(1<<29)
		primRough.p0[0] 	= (primRough.p0[0]<-(1<<29)) ? (primRough.p0[0] & 0x7FFFFFFF) : primRough.p0[0];
		primRough.p0[1] 	= (primRough.p0[1]<-(1<<29)) ? (primRough.p0[1] & 0x7FFFFFFF) : primRough.p0[1];
		
		
	}
	
	public void debugDraw(int colParts, int colRough, boolean awake) {}
		
	public boolean collTestTileMap(CollRequest req) {
		
		int i;
		boolean hit;
		TiledLevel tl;

		// Bodies outside the world never report tile map hits.
		if(outOfBounds) {
			
			return false;
			
		}

		tl = GameScreen.tiledLevel;

		// Test whether the rough box overlaps any tiles
		if(!tl.collTestAABB(req, 
				primRough.pmin[0], primRough.pmin[1], primRough.pmax[0], primRough.pmax[1],
				true, true)) {
			return false;
		}

		// Optimise the most common case of a small object inside a single tile
		if( (numPrims == 1) && (primInstance[0].primType == CollPrimitive.ePrimAABB) && ((req.reqFlags & CollRequest.cGetFlags) == 0) ) {
			req.hit = true;
			return true;
		}

		// A request already flagged as in solid space counts as a hit without per-primitive tests.
		if(req.inSolidSpace) {
			req.hit = true;
			return true;
		}

		hit = false;

		// Do complete tests against the tilemap
		for(i=0; i<numPrims; i++) {

			CollPrimitive prim = primInstance[i];
			switch(prim.primType) {
			case CollPrimitive.ePrimAABB:		// AABB
				hit = tl.collTestAABB(req, prim.pmin[0], prim.pmin[1], prim.pmax[0], prim.pmax[1], false, false) ? true : hit;
				break;
			case CollPrimitive.ePrimOBB:		// OBB
				hit = tl.collTestOBB(req, prim)	 ? true : hit;
				break;
			case CollPrimitive.ePrimCircle:		// Circle
				hit = tl.collTestCircle(req, prim.p0[0], prim.p0[1], prim.r0) ? true : hit;
				break;
			case CollPrimitive.ePrimTriangle:		// Triangle
				hit = tl.collTestTriangle(req, prim.p0, prim.p1, prim.p2) ? true : hit;
				break;
			}
		}

		return hit;
		
	}
	
	/**
	 * Returns true when any local primitive touches any of body's primitives, setting req.hit as
	 * well.
	 */
	public boolean collTest(CollRequest req, CollBody body) {
		
		int i,j;
		boolean hit;
		boolean touchTest;
		
		// Rough test
		if( (primRough.pmin[0] > body.primRough.pmax[0]) || (primRough.pmax[0] < body.primRough.pmin[0]) ||
			(primRough.pmin[1] > body.primRough.pmax[1]) || (primRough.pmax[1] < body.primRough.pmin[1]) ) {
			return false;
		}
		
		hit = false;
		// Each pair test writes into tempReq so req only gains results that pass the checks below.
		tempReq.set(req.reqFlags, req.typeFlags, req.ignoreObjID);
		// With no get flags the first touching pair ends the test.
		touchTest = ((req.reqFlags & CollRequest.cGetFlags) == 0);
		
		// Do pairwise tests between all local and other primitives
		for(i=0; i<numPrims; i++) {
			
			CollPrimitive primLocal = primInstance[i];
			// Drops local primitives that miss the other body's rough box before the inner loop.
			if( (primLocal.pmin[0] > body.primRough.pmax[0]) || (primLocal.pmax[0] < body.primRough.pmin[0]) ||
					(primLocal.pmin[1] > body.primRough.pmax[1]) || (primLocal.pmax[1] < body.primRough.pmin[1]) ) {
					continue;
			}
					
			for(j=0; j<body.numPrims; j++) {
				
				CollPrimitive primOther = body.primInstance[j];
				
				if(CollPrimitive.test(tempReq, primLocal, primOther)) {
					req.hit = true;
					hit 	= true;
					if(touchTest) {
						return true;
					} else if( tempReq.hit && !tempReq.deepContact ) {
						tempReq.addContactsTo(req);
					}
				}

			}
		}

		return hit;
	}
	
	public boolean collTestRay(CollRequest req, int[] p0, int[] p1) {
		
		int i;
		boolean hit, touchTest, bounds;
		CollPrimitive primRule = this.primRough;
		// Rejects when the segment's bounding box misses the rough box.
		bounds = (((p0[0] < p1[0]) ? p0[0] : p1[0]) <= primRule.pmax[0])
				&& (((p0[0] > p1[0]) ? p0[0] : p1[0]) >= primRule.pmin[0])
				&& (((p0[1] < p1[1]) ? p0[1] : p1[1]) <= primRule.pmax[1])
				&& (((p0[1] > p1[1]) ? p0[1] : p1[1]) >= primRule.pmin[1])
				? true : false;
		if (bounds == false) {
			return false;
		}
		// In a ground height test, an earlier hit with smaller y than the rough box top makes this
		// body skip.
		if(((req.reqFlags & CollRequest.eFlagIsGroundHeightTest) != 0) && req.hit && (req.fpHitPos[1] < primRule.pmin[1])) {

			// We have already found a contact on a higher up primitive
			return false;

		}

		hit 		= false;
		touchTest 	= ((req.reqFlags & CollRequest.cGetFlags) == 0);

		// tempReq starts from req's current state and is copied back after each hit, so req ends
		// with the state left by the last primitive that hit.
		req.copyTo(tempReq);
		for(i=0; i<numPrims; i++) {
			
			CollPrimitive prim = primInstance[i];
			
			if(touchTest) {
				if(prim.testLineBoolean(p0, p1)) {
					tempReq.copyTo(req);
					return true;
				}
			} else {
				if(prim.testRay(tempReq, p0, p1)) {
					tempReq.copyTo(req);
					hit = true;
				}
			}
		}

		return hit;
	}
	
	/**
	 * Returns true if the line from p0 to p1 touches any primitive of this body.
	 */
	public boolean collTestBooleanLine(int[] p0, int[] p1) {
		
		int i;
		
		// No rough-box rejection here; primitives are tested in order until one touches the line.
		for(i=0; i<numPrims; i++) {
			if(primInstance[i].testLineBoolean(p0, p1)) {
				return true;
			}
		}
		
		return false;
		
	}
}

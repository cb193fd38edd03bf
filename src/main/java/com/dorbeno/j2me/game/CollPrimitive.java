package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

/**
 * A 2D collision shape in 16.16 fixed point (65536 = 1.0) with +y down. Field meaning depends on
 * primType: p0 is the centre of a circle or box, or the first vertex of a triangle. All tests
 * share static scratch arrays, so calls must not overlap or re-enter, and anything left in those
 * arrays is overwritten by the next call.
 */
public class CollPrimitive {
	
	public CollPrimitive(){
		reset();
	}
	
	/**
	 * Only the type and bounds are cleared. p0, p1, p2, r0, r1 and the angle keep their old
	 * values, which ePrimNone makes every test ignore.
	 */
	public void reset(){
		primType = ePrimNone;
		pmin[0] = pmin[1] = 0;
		pmax[0] = pmax[1] = 0;
	}
	
	/**
	 * construct a circle (r1 holds the squared radius)
	 */
	public void initCircle(int[] c, int radius){
		primType = ePrimCircle;
		p0[0] = c[0]; p0[1] = c[1];
		r0 = radius;
		// Example: radius 2.0 (131072) gives r1 4.0 (262144). The square fits an int only for
		// radii below about 181.0.
		r1 = (int)(((long)radius * radius)>>16);
	}
	
	/**
	 * construct an unrotated AABB
	 */
	public void initAABB(int[] c, int halfWidth, int halfHeight){
		primType = ePrimAABB;
		p0[0] = c[0]; p0[1] = c[1];
		r0 = halfWidth;
		r1 = halfHeight;
	}
	
	/**
	 * construct an Oriented Bounding Box
	 */
	public void initOBB(int[] c, int halfWidth, int halfHeight, int rot){
		primType = ePrimOBB;
		p0[0] = c[0]; p0[1] = c[1];
		r0 = halfWidth;
		r1 = halfHeight;
		ang = rot;
		fpSinAng = FixedPoint.sinLut(rot);
		// Cosine is read as the sine of the angle advanced by 1024<<12. That is a quarter of the
		// 0x00FFFFFF range that transform masks angles to.
		fpCosAng = FixedPoint.sinLut((1024<<12) + rot);
	}
	
	/**
	 * The static helpers below overwrite tempPos and tempPos2 on every call, so those arrays must
	 * not be passed as inputs to them.
	 */
	public static int[] tempPos = new int[2];
	public static int[] tempPos2 = new int[2];
	public static int[] tempPos3 = new int[2];
	public static int[] tempPos4 = new int[2];
	public static int[] tempPos5 = new int[2];
	public static int[] tempPos6 = new int[2];
	public static int[] tempPos7 = new int[2];
	
	public static int[] tempRect = new int[4];
	public static int[] tempRect2 = new int[4];
	
	/**
	 * construct an unrotated triangle. this also "cleans it up" (forces clockwise order)
	 */
	public void initTriangle(int[] t0, int[] t1, int[] t2, boolean forceClockwise){
		boolean flip = false;
		if(forceClockwise){
			// check to see if the triangle is clockwise
			tempPos[0] = t1[0] - t0[0]; tempPos[1] = t1[1] - t0[1];
			tempPos2[0] = t2[0] - t0[0]; tempPos2[1] = t2[1] - t0[1];
			// This is the z of (t1-t0) x (t2-t0), with each product brought back to 16.16. With +y
			// down, a non-negative value means clockwise on screen. A collinear triangle (0) is
			// kept as given. Example: t0 (0,0), t1 (1,0), t2 (0,1) gives 1.0, so no flip.
			flip =  (int)(((long)tempPos[0]*tempPos2[1])>>16) - (int)(((long)tempPos[1]*tempPos2[0])>>16) >= 0 ? false : true;
		}
		primType = ePrimTriangle;
		// store the triangle so that it is clockwise - this is handy later for tests (assumes right handed with 0,0 tl and +y down)
		p0[0] = t0[0]; p0[1] = t0[1];
		// Swapping t1 and t2 reverses the winding. The point-in-triangle and penetration tests
		// treat a negative cross product as outside, so they need clockwise order. With
		// forceClockwise false, the caller must supply that order.
		if(flip){
			p1[0] = t2[0]; p1[1] = t2[1];
			p2[0] = t1[0]; p2[1] = t1[1];
		}
		else{
			p1[0] = t1[0]; p1[1] = t1[1];
			p2[0] = t2[0]; p2[1] = t2[1];
		}
	}
	
	/**
	 * this is a convenience method that sets the primitive to a transformed version of another
	 */
	public void transform(CollPrimitive source, int[] transPos, int transRot, int transScale, boolean transFlip){
		// Each point goes through an optional x negation (flip), then rotation about the origin by
		// transRot, then scaling by transScale (16.16, 65536 = 1.0), then translation by transPos.
		// Example: source centre (1,0), transScale 2.0, no rotation and transPos (10,5) give
		// (12,5). The branch is picked by this primitive's own primType, not source's, so that
		// must already match; ePrimNone changes nothing.
		int fpSin, fpCos;
		// A transRot of 0 skips the table and uses exact sin 0 and cos 1.0, so unrotated
		// transforms pick up no lookup rounding.
		if(transRot == 0){
			fpSin = 0;
			fpCos = 65536;
		}else{
			fpSin = FixedPoint.sinLut(transRot);
			fpCos = FixedPoint.sinLut((1024<<12) + transRot);
		}
		// handle transformation based on shape type
		switch(primType){
		case ePrimNone: break;
		// For an AABB only the centre moves under rotation. The half extents are only scaled, so
		// the result stays axis-aligned whatever transRot is.
		case ePrimAABB:{
			int cx = source.p0[0];
			int cy = source.p0[1];
			// if the shape is centred at origin, we can just place it and copy the half widths
			if(cx == 0 && cy == 0){
				// A zero offset is unchanged by flip, rotation and scale, so those steps are
				// skipped and only the extents change.
				p0[0] = transPos[0]; p0[1] = transPos[1];
				if(transScale == 65536){
					r0 = source.r0;
					r1 = source.r1;
				}else{
					r0 = (int)(((long)source.r0 * transScale)>>16);
					r1 = (int)(((long)source.r1 * transScale)>>16);
				}
			}
			// flip the AABB about the y-axis (negate x)
			else if(transFlip){
				if(transRot == 0){
					if(transScale == 65536){
						p0[0] = transPos[0] - source.p0[0];
						p0[1] = transPos[1] + source.p0[1];
						r0 = source.r0;
						r1 = source.r1;						
					}else{
						p0[0] = transPos[0] - (int)(((long)source.p0[0] * transScale)>>16);
						p0[1] = transPos[1] + (int)(((long)source.p0[1] * transScale)>>16);
						r0 = (int)(((long)source.r0 * transScale)>>16);
						r1 = (int)(((long)source.r1 * transScale)>>16);
					}
				}
				else{					
					// we do rotate, so we need to check for scaling also
					p0[0] = (int)(((long)-cx * fpCos)>>16) - (int)(((long)cy * fpSin)>>16);
					p0[1] = (int)(((long)-cx * fpSin)>>16) + (int)(((long)cy * fpCos)>>16);
					// no scale needed
					if(transScale == 65536){
						p0[0] = p0[0] + transPos[0];
						p0[1] = p0[1] + transPos[1];
						r0 = source.r0;
						r1 = source.r1;
					}
					// scale needed
					else{
						p0[0] = transPos[0] + (int)(((long)p0[0] * transScale)>>16);
						p0[1] = transPos[1] + (int)(((long)p0[1] * transScale)>>16);
						r0 = (int)(((long)source.r0 * transScale)>>16);
						r1 = (int)(((long)source.r1 * transScale)>>16);
					}
				}
			}
			else{			
				// it's not centered at origin, and not flipped so we need to check rotation and scaling
				// no need to rotate
				if(transRot == 0){
					// no scale needed
					if(transScale == 65536){
						p0[0] = source.p0[0] + transPos[0];
						p0[1] = source.p0[1] + transPos[1];
						r0 = source.r0;
						r1 = source.r1;
					}
					// scale needed
					else{
						p0[0] = transPos[0] + (int)(((long)source.p0[0] * transScale)>>16);
						p0[1] = transPos[1] + (int)(((long)source.p0[1] * transScale)>>16);
						r0 = (int)(((long)source.r0 * transScale)>>16);
						r1 = (int)(((long)source.r1 * transScale)>>16);
					}
				}
				else{
					// we do rotate, so we need to check for scaling also
					p0[0] = (int)(((long)cx * fpCos)>>16) - (int)(((long)cy * fpSin)>>16);
					p0[1] = (int)(((long)cx * fpSin)>>16) + (int)(((long)cy * fpCos)>>16);
					// no scale needed
					if(transScale == 65536){
						p0[0] = p0[0] + transPos[0];
						p0[1] = p0[1] + transPos[1];
						r0 = source.r0;
						r1 = source.r1;
					}
					// scale needed
					else{
						p0[0] = transPos[0] + (int)(((long)p0[0] * transScale)>>16);
						p0[1] = transPos[1] + (int)(((long)p0[1] * transScale)>>16);
						r0 = (int)(((long)source.r0 * transScale)>>16);
						r1 = (int)(((long)source.r1 * transScale)>>16);
					}
				}				
			} // else
			// AABB bounds are centre ± half extents. Example: centre (4,2), r0 1, r1 3 give pmin
			// (3,-1) and pmax (5,5).
			pmin[0] = p0[0] - r0; pmin[1] = p0[1] - r1;
			pmax[0] = p0[0] + r0; pmax[1] = p0[1] + r1;
			break;
		} // case ePrimAABB
		
		case ePrimOBB:{
			int cx = source.p0[0];
			int cy = source.p0[1];

			// if the shape is centred at origin, we can simply place it
			if(cx == 0 && cy == 0){
				p0[0] = transPos[0]; p0[1] = transPos[1];
				if(transScale == 65536){
					r0 = source.r0;
					r1 = source.r1;
				}else{
					r0 = (int)(((long)source.r0 * transScale)>>16);
					r1 = (int)(((long)source.r1 * transScale)>>16);
				}
			}
			// flip the OBB about the y-axis (negate x)
			else if(transFlip){
				if(transRot == 0){
					if(transScale == 65536){
						p0[0] = transPos[0] - source.p0[0];
						p0[1] = transPos[1] + source.p0[1];
						r0 = source.r0;
						r1 = source.r1;						
					}else{
						p0[0] = transPos[0] - (int)(((long)source.p0[0] * transScale)>>16);
						p0[1] = transPos[1] + (int)(((long)source.p0[1] * transScale)>>16);
						r0 = (int)(((long)source.r0 * transScale)>>16);
						r1 = (int)(((long)source.r1 * transScale)>>16);
					}
				}
				else{					
					// we do rotate, so we need to check for scaling also
					p0[0] = (int)(((long)-cx * fpCos)>>16) - (int)(((long)cy * fpSin)>>16);
					p0[1] = (int)(((long)-cx * fpSin)>>16) + (int)(((long)cy * fpCos)>>16);
					// no scale needed
					if(transScale == 65536){
						p0[0] = p0[0] + transPos[0];
						p0[1] = p0[1] + transPos[1];
						r0 = source.r0;
						r1 = source.r1;
					}
					// scale needed
					else{
						p0[0] = transPos[0] + (int)(((long)p0[0] * transScale)>>16);
						p0[1] = transPos[1] + (int)(((long)p0[1] * transScale)>>16);
						r0 = (int)(((long)source.r0 * transScale)>>16);
						r1 = (int)(((long)source.r1 * transScale)>>16);
					}
				}
			}
			else{			
				// it's not centered at origin, and not flipped, so we check rotation and scaling
				// no need to rotate
				if(transRot == 0){
					// no scale needed
					if(transScale == 65536){
						p0[0] = source.p0[0] + transPos[0];
						p0[1] = source.p0[1] + transPos[1];
						r0 = source.r0;
						r1 = source.r1;
					}
					// scale needed
					else{
						p0[0] = transPos[0] + (int)(((long)source.p0[0] * transScale)>>16);
						p0[1] = transPos[1] + (int)(((long)source.p0[1] * transScale)>>16);
						r0 = (int)(((long)source.r0 * transScale)>>16);
						r1 = (int)(((long)source.r1 * transScale)>>16);
					}
				}
				else{
					// we do rotate, so we need to check for scaling also
					p0[0] = (int)(((long)cx * fpCos)>>16) - (int)(((long)cy * fpSin)>>16);
					p0[1] = (int)(((long)cx * fpSin)>>16) + (int)(((long)cy * fpCos)>>16);
					// no scale needed
					if(transScale == 65536){
						p0[0] = p0[0] + transPos[0];
						p0[1] = p0[1] + transPos[1];
						r0 = source.r0;
						r1 = source.r1;
					}
					// scale needed
					else{
						p0[0] = transPos[0] + (int)(((long)p0[0] * transScale)>>16);
						p0[1] = transPos[1] + (int)(((long)p0[1] * transScale)>>16);
						r0 = (int)(((long)source.r0 * transScale)>>16);
						r1 = (int)(((long)source.r1 * transScale)>>16);
					}
				}
			}
			// store the combined angle (we want to keep the normalized range)
			ang = (source.ang+transRot)&0x00FFFFFF;
			// set the bbox
			int w, h, tsin, tcos;
			// not rotated, so the half extents are the bbox
			if(ang == 0){
				// With no rotation the bounds are the half extents, and exact sin 0 and cos 1.0
				// are stored for the corner and point tests.
				w = r0; h = r1;
				fpSinAng = 0;
				fpCosAng = 65536;
			}
			else{
				// the combined angle is the transform angle, so reuse its sin/cos
				if(ang == transRot){
					// ang equals transRot only when source.ang is 0, so the transform's own
					// sin/cos already describe the box.
					tsin = fpSin; tcos = fpCos;					
				}
				// otherwise redo the sin/cos for the new ang
				else{
					tsin = FixedPoint.sinLut(ang);
					tcos = FixedPoint.sinLut((1024<<12) + ang);
				}
				// store the sin/cos for later
				fpSinAng = tsin;
				fpCosAng = tcos;
				
				// The signed sin/cos were stored above for getOBBVerts and testPointVsOBB; only
				// these local copies are made absolute. The bounds half size is then w = r0|cos| +
				// r1|sin| and h = r1|cos| + r0|sin|. Example: r0 2.0 and r1 1.0 at a quarter turn
				// give w 1.0 and h 2.0.
				tcos = tcos>=0 ? tcos : -tcos;
				tsin = tsin>=0 ? tsin : -tsin;				
				w = (int)(((long)r0*tcos)>>16) + (int)(((long)r1*tsin)>>16);
				h = (int)(((long)r1*tcos)>>16) + (int)(((long)r0*tsin)>>16);							
			}
			pmin[0] = p0[0]-w; pmin[1] = p0[1]-h;
			pmax[0] = p0[0]+w; pmax[1] = p0[1]+h;			
			break;
		}// case ePrimOBB
		
		case ePrimCircle:{
			int cx = source.p0[0];
			int cy = source.p0[1];
			// if the shape is centred at origin, we can just place it and copy the radius
			if(cx == 0 && cy == 0){				
				p0[0] = transPos[0]; p0[1] = transPos[1];
				if(transScale == 65536){
					r0 = source.r0;	
					r1 = source.r1;	
				}else{
					r0 = (int)(((long)source.r0 * transScale)>>16);
					// The squared radius is rebuilt from the scaled radius rather than by scaling
					// r1, which keeps r1 = r0² in 16.16. Example: r0 1.5 (98304) gives r1 2.25
					// (147456).
					r1 = (int)((((long)r0 * r0)>>16));
				}
			}
			// rotating a circle only changes its position
			// flip the circle about the y-axis (negate x)
			else if(transFlip){
				if(transRot == 0){
					if(transScale == 65536){
						p0[0] = transPos[0] - cx;
						p0[1] = transPos[1] + cy;
						r0 = source.r0;
						r1 = source.r1;						
					}else{
						p0[0] = transPos[0] - (int)(((long)source.p0[0] * transScale)>>16);
						p0[1] = transPos[1] + (int)(((long)source.p0[1] * transScale)>>16);
						r0 = (int)(((long)source.r0 * transScale)>>16);
						r1 = (int)((((long)r0 * r0)>>16));
					}
				}
				else{					
					// we do rotate, so we need to check for scaling also
					p0[0] = (int)(((long)-cx * fpCos)>>16) - (int)(((long)cy * fpSin)>>16);
					p0[1] = (int)(((long)-cx * fpSin)>>16) + (int)(((long)cy * fpCos)>>16);
					// no scale needed
					if(transScale == 65536){
						p0[0] = p0[0] + transPos[0];
						p0[1] = p0[1] + transPos[1];
						r0 = source.r0;
						r1 = source.r1;
					}
					// scale needed
					else{
						p0[0] = transPos[0] + (int)(((long)p0[0] * transScale)>>16);
						p0[1] = transPos[1] + (int)(((long)p0[1] * transScale)>>16);
						r0 = (int)(((long)source.r0 * transScale)>>16);
						r1 = (int)((((long)r0 * r0)>>16));
					}
				}
			}
			else{			
				// it's not centered at origin, and not flipped so we need to check rotation and scaling
				// no need to rotate
				if(transRot == 0){
					// no scale needed
					if(transScale == 65536){
						p0[0] = source.p0[0] + transPos[0];
						p0[1] = source.p0[1] + transPos[1];
						r0 = source.r0;
						r1 = source.r1;
					}
					// scale needed
					else{
						p0[0] = transPos[0] + (int)(((long)source.p0[0] * transScale)>>16);
						p0[1] = transPos[1] + (int)(((long)source.p0[1] * transScale)>>16);
						r0 = (int)(((long)source.r0 * transScale)>>16);
						r1 = (int)((((long)r0 * r0)>>16));
					}
				}
				else{
					// we do rotate, so we need to check for scaling also
					p0[0] = (int)(((long)cx * fpCos)>>16) - (int)(((long)cy * fpSin)>>16);
					p0[1] = (int)(((long)cx * fpSin)>>16) + (int)(((long)cy * fpCos)>>16);
					// no scale needed
					if(transScale == 65536){
						p0[0] = p0[0] + transPos[0];
						p0[1] = p0[1] + transPos[1];
						r0 = source.r0;
						r1 = source.r1;
					}
					// scale needed
					else{
						p0[0] = transPos[0] + (int)(((long)p0[0] * transScale)>>16);
						p0[1] = transPos[1] + (int)(((long)p0[1] * transScale)>>16);
						r0 = (int)(((long)source.r0 * transScale)>>16);
						r1 = (int)((((long)r0 * r0)>>16));
					}
				}				
			} // else
			// store the AABB
			pmin[0] = p0[0] - r0; pmin[1] = p0[1] - r0;
			pmax[0] = p0[0] + r0; pmax[1] = p0[1] + r0;
		}// case ePrimCircle
		break;
		
		case ePrimTriangle:{
			if(transFlip){
				// flipping reverses the winding, so p0 and p1 swap to keep the triangle clockwise
				if(transRot == 0){
					if(transScale == 65536){
						p1[0] = transPos[0] - source.p0[0];
						p1[1] = transPos[1] + source.p0[1];
	
						p0[0] = transPos[0] - source.p1[0];
						p0[1] = transPos[1] + source.p1[1];
	
						p2[0] = transPos[0] - source.p2[0];
						p2[1] = transPos[1] + source.p2[1];
					}
					else{
						p1[0] = transPos[0] - (int)(((long)source.p0[0] * transScale)>>16);
						p1[1] = transPos[1] + (int)(((long)source.p0[1] * transScale)>>16);
	
						p0[0] = transPos[0] - (int)(((long)source.p1[0] * transScale)>>16);
						p0[1] = transPos[1] + (int)(((long)source.p1[1] * transScale)>>16);
	
						p2[0] = transPos[0] - (int)(((long)source.p2[0] * transScale)>>16);
						p2[1] = transPos[1] + (int)(((long)source.p2[1] * transScale)>>16);
					}
				}
				else{	
					// we do rotate, so we need to check for scaling also
					int cx = -source.p0[0];
					int cy = source.p0[1];
					
					// Flip comes before rotation: x is negated in the local frame, then the point
					// turns by transRot.
					p1[0] = (int)(((long)cx * fpCos)>>16) - (int)(((long)cy * fpSin)>>16);
					p1[1] = (int)(((long)cx * fpSin)>>16) + (int)(((long)cy * fpCos)>>16);
					
					cx = -source.p1[0];
					cy = source.p1[1];					

					p0[0] = (int)(((long)cx * fpCos)>>16) - (int)(((long)cy * fpSin)>>16);
					p0[1] = (int)(((long)cx * fpSin)>>16) + (int)(((long)cy * fpCos)>>16);

					cx = -source.p2[0];
					cy = source.p2[1];					

					p2[0] = (int)(((long)cx * fpCos)>>16) - (int)(((long)cy * fpSin)>>16);
					p2[1] = (int)(((long)cx * fpSin)>>16) + (int)(((long)cy * fpCos)>>16);

					// no scale needed
					if(transScale == 65536){
						p0[0] = p0[0] + transPos[0];
						p0[1] = p0[1] + transPos[1];

						p1[0] = p1[0] + transPos[0];
						p1[1] = p1[1] + transPos[1];

						p2[0] = p2[0] + transPos[0];
						p2[1] = p2[1] + transPos[1];
					}
					// scale needed
					else{
						p0[0] = transPos[0] + (int)(((long)p0[0] * transScale)>>16);
						p0[1] = transPos[1] + (int)(((long)p0[1] * transScale)>>16);
						
						p1[0] = transPos[0] + (int)(((long)p1[0] * transScale)>>16);
						p1[1] = transPos[1] + (int)(((long)p1[1] * transScale)>>16);
						
						p2[0] = transPos[0] + (int)(((long)p2[0] * transScale)>>16);
						p2[1] = transPos[1] + (int)(((long)p2[1] * transScale)>>16);
					}
				}
			}
			else{			
				// no need to rotate
				if(transRot == 0){
					// no scale needed
					if(transScale == 65536){
						p0[0] = source.p0[0] + transPos[0];
						p0[1] = source.p0[1] + transPos[1];

						p1[0] = source.p1[0] + transPos[0];
						p1[1] = source.p1[1] + transPos[1];

						p2[0] = source.p2[0] + transPos[0];
						p2[1] = source.p2[1] + transPos[1];
					}
					// scale needed
					else{
						p0[0] = transPos[0] + (int)(((long)source.p0[0] * transScale)>>16);
						p0[1] = transPos[1] + (int)(((long)source.p0[1] * transScale)>>16);

						p1[0] = transPos[0] + (int)(((long)source.p1[0] * transScale)>>16);
						p1[1] = transPos[1] + (int)(((long)source.p1[1] * transScale)>>16);

						p2[0] = transPos[0] + (int)(((long)source.p2[0] * transScale)>>16);
						p2[1] = transPos[1] + (int)(((long)source.p2[1] * transScale)>>16);
					}
				}
				else{
					int cx =  source.p0[0];
					int cy =  source.p0[1];
					// we do rotate, so we need to check for scaling also
					p0[0] = (int)(((long)cx * fpCos)>>16) - (int)(((long)cy * fpSin)>>16);
					p0[1] = (int)(((long)cx * fpSin)>>16) + (int)(((long)cy * fpCos)>>16);
					
					cx =  source.p1[0];
					cy =  source.p1[1];					

					p1[0] = (int)(((long)cx * fpCos)>>16) - (int)(((long)cy * fpSin)>>16);
					p1[1] = (int)(((long)cx * fpSin)>>16) + (int)(((long)cy * fpCos)>>16);

					cx =  source.p2[0];
					cy =  source.p2[1];					

					p2[0] = (int)(((long)cx * fpCos)>>16) - (int)(((long)cy * fpSin)>>16);
					p2[1] = (int)(((long)cx * fpSin)>>16) + (int)(((long)cy * fpCos)>>16);

					// no scale needed
					if(transScale == 65536){
						p0[0] = p0[0] + transPos[0];
						p0[1] = p0[1] + transPos[1];

						p1[0] = p1[0] + transPos[0];
						p1[1] = p1[1] + transPos[1];

						p2[0] = p2[0] + transPos[0];
						p2[1] = p2[1] + transPos[1];
					}
					// scale needed
					else{
						p0[0] = transPos[0] + (int)(((long)p0[0] * transScale)>>16);
						p0[1] = transPos[1] + (int)(((long)p0[1] * transScale)>>16);
						
						p1[0] = transPos[0] + (int)(((long)p1[0] * transScale)>>16);
						p1[1] = transPos[1] + (int)(((long)p1[1] * transScale)>>16);
						
						p2[0] = transPos[0] + (int)(((long)p2[0] * transScale)>>16);
						p2[1] = transPos[1] + (int)(((long)p2[1] * transScale)>>16);
					}
				}
			}
			
			// also set the AABB
			pmin[0] = p0[0]<p1[0] ? p0[0] : p1[0];
			pmin[0] = pmin[0]<p2[0] ? pmin[0] : p2[0];

			pmin[1] = p0[1]<p1[1] ? p0[1] : p1[1];
			pmin[1] = pmin[1]<p2[1] ? pmin[1] : p2[1];

			pmax[0] = p0[0]>p1[0] ? p0[0] : p1[0];
			pmax[0] = pmax[0]>p2[0] ? pmax[0] : p2[0];

			pmax[1] = p0[1]>p1[1] ? p0[1] : p1[1];
			pmax[1] = pmax[1]>p2[1] ? pmax[1] : p2[1];
			break;
		}// case ePrimTriangle			
		}// switch(primType)
		
	}// method transform
	
	/**
	 * used to find the corner points of the rect regardless of the shape type
	 */
	public void getOBBVerts(int[] tl, int[] tr, int[] bl, int[] br){
		// Corners are centre ± r0·(cos, sin) ± r1·(-sin, cos), using the stored fpSinAng/fpCosAng,
		// so those must have been set by initOBB or by the OBB branch of transform. Example: ang
		// 0, centre (5,5), r0 2, r1 1 give tl (3,4) and br (7,6).
		int xsin = (int)(((long)r0*fpSinAng)>>16);
		int xcos = (int)(((long)r0*fpCosAng)>>16);
		int ysin = (int)(((long)r1*fpSinAng)>>16);
		int ycos = (int)(((long)r1*fpCosAng)>>16);
		int cx = p0[0];
		int cy = p0[1];
		
		// Taken as tl, tr, br, bl, the corners run clockwise with +y down, which is the order the
		// polygon tests require.
		tl[0] = (cx-xcos) + ysin;
		tl[1] = (cy-xsin) - ycos;
		
		tr[0] = (cx+xcos) + ysin;
		tr[1] = (cy+xsin) - ycos;
		
		bl[0] = (cx-xcos) - ysin;
		bl[1] = (cy-xsin) + ycos;
		
		br[0] = (cx+xcos) - ysin;
		br[1] = (cy+xsin) + ycos;
	}
	
	/**
	 * These are corners of the stored bounds, not of r0/r1 around p0; after transform the two
	 * agree for an AABB.
	 */
	public void getAABBVerts(int[] tl, int[] tr, int[] bl, int[] br){
		tl[0] = pmin[0]; tl[1] = pmin[1];
		tr[0] = pmax[0]; tr[1] = pmin[1];
		bl[0] = pmin[0]; bl[1] = pmax[1];
		br[0] = pmax[0]; br[1] = pmax[1];
	}
	
	public void debugDraw(int col, boolean persist){
	}
	
	/**
	 * tests for collision of A and B and returns true if they are overlapping.
	 * if any of the low 8 bits of req.reqFlags are set, the contact details are filled out too.
	 * 
	 * NOTE: A and B are swapped for some type combinations so that each pair only needs one test function.
	 */
	public static boolean test(CollRequest req, CollPrimitive a, CollPrimitive b){
		// The broad phase reads the stored pmin/pmax boxes. Only transform writes those boxes
		// (reset zeroes them and the init methods leave them alone), so both primitives need a
		// transform after their last init for this test to see their current extent.
		boolean hit = false;
		// do the quick AABB tests - if these fail we don't need the full tests
		if((a.pmin[0] <= b.pmax[0] && a.pmax[0] >= b.pmin[0] && a.pmin[1] <= b.pmax[1] && a.pmax[1] >= b.pmin[1])){
			// passed, so we need to do the full test
			int tflag = a.primType | (b.primType<<4);
			// The key packs a's type in the low nibble and b's in the high one. Each pair test
			// takes the lower type number first, so when a has the higher type the arguments are
			// swapped and flipBodyOrder is true. Example: a circle (2) and b an OBB (1) give 0x12,
			// which runs testOBBVsCircle(b, a, true). If either type is ePrimNone the key is
			// negative and matches no case, so the result is false.
			switch(tflag){
			case 0x00: hit = testAABBVsAABB(req, a, b, false); break; 
			case 0x01: hit = testAABBVsOBB(req, b, a, true); break; 
			case 0x02: hit = testAABBVsCircle(req, b, a, true); break;
			case 0x03: hit = testAABBVsTriangle(req, b, a, true); break;  
			case 0x10: hit = testAABBVsOBB(req, a, b, false); break; 
			case 0x11: hit = testOBBVsOBB(req, a, b, false); break;
			case 0x12: hit = testOBBVsCircle(req, b, a, true); break;
			case 0x13: hit = testOBBVsTriangle(req, b, a, true); break;
			case 0x20: hit = testAABBVsCircle(req, a, b, false); break;
			case 0x21: hit = testOBBVsCircle(req, a, b, false); break;
			case 0x22: hit = testCircleVsCircle(req, a, b, false); break;
			case 0x23: hit = testCircleVsTriangle(req, b, a, true); break;
			case 0x30: hit = testAABBVsTriangle(req, a, b, false); break;
			case 0x31: hit = testOBBVsTriangle(req, a, b, false); break;
			case 0x32: hit = testCircleVsTriangle(req, a, b, false); break;
			case 0x33: hit = testTriangleVsTriangle(req, a, b, false); break;
			}
		}
		return hit;
	}
		
	// scratch vertex buffers shared by the tests
	private static int[] box0tl = new int[2];
	private static int[] box0tr = new int[2];
	private static int[] box0bl = new int[2];
	private static int[] box0br = new int[2];
	private static int[] box1tl = new int[2];
	private static int[] box1tr = new int[2];
	private static int[] box1bl = new int[2];
	private static int[] box1br = new int[2];
	
	/**
	 * The poly*verts slots hold references to the box and vertex arrays, not copies. polyVerts,
	 * polyVertsIndex, projectedVerts and vertDepths hold four entries, which caps the polygons at
	 * four vertices.
	 */
	private static int[][] poly0verts = new int[4][];
	private static int[][] poly1verts = new int[4][];
	private static int[][] polyVerts = new int[4][];
	private static int[] polyVertsIndex = new int[4]; 
	private static int[][] projectedVerts = new int[][] { {0,0}, {0,0}, {0,0}, {0,0} }; 
	private static int[] vertDepths = new int[4];
	
	/**
	 * returns true if the point is inside (or on the border of) this primitive
	 */
	public boolean testPoint(int[] p){
		// The stored bounds are inclusive, so a point on the border passes. An AABB needs nothing
		// further because its bounds are the shape itself.
		boolean res = false;
		
		// do the quick AABB tests - if these fail we don't need the full tests
		if((p[0] >= pmin[0] && p[0] <= pmax[0] && p[1] >= pmin[1] && p[1] <= pmax[1])){
			// passed, so we need to do the full test
			switch(primType){
			case ePrimNone: break;				
			case ePrimAABB: res = true; break;				
			case ePrimOBB: res = testPointVsOBB(this, p); break;				
			case ePrimCircle: res = testPointVsCircle(this, p); break;				
			case ePrimTriangle: res = testPointVsTriangle(this, p); break;
			}
		}
		return res;
	}
	
	/**
	 * The segment's own bounding box must overlap the stored bounds before the exact test runs. s
	 * and e may be given in either order.
	 */
	public boolean testLineBoolean(int[] s, int[] e){
		boolean res = false;
		// do a broad-phase test to avoid a full narrow-phase test when possible
		if(((s[0]>e[0]?s[0]:e[0]) >= pmin[0] && (s[0]<e[0]?s[0]:e[0]) <= pmax[0]) &&
			((s[1]>e[1]?s[1]:e[1]) >= pmin[1] && (s[1]<e[1]?s[1]:e[1]) <= pmax[1]))
		{
			// passed, so we need to do the full test
			switch(primType){
			case ePrimNone: break;				
			case ePrimAABB: res = testLineVsAABB(this, s, e); break;				
			case ePrimOBB: res = testLineVsOBB(this, s, e); break;				
			case ePrimCircle: res = testLineVsCircle(this, s, e); break;				
			case ePrimTriangle: res = testLineVsTriangle(this, s, e); break;
			}
		}
		return res;
	}
	
	/**
	 * A ray here is the segment from s to e, and hit times are fractions of it in 16.16 (0 at s,
	 * 65536 at e). The nearest hit is kept in req across calls, so a sweep over many primitives
	 * ends with the closest one.
	 */
	public boolean testRay(CollRequest req, int[] s, int[] e){
		boolean res = false;
		// do a broad-phase test to avoid a full narrow-phase test when possible
		if(((s[0]>e[0]?s[0]:e[0]) >= pmin[0] && (s[0]<e[0]?s[0]:e[0]) <= pmax[0]) &&
			((s[1]>e[1]?s[1]:e[1]) >= pmin[1] && (s[1]<e[1]?s[1]:e[1]) <= pmax[1]))
		{
			// passed, so we need to do the full test
			switch(primType){
			case ePrimNone: break;				
			case ePrimAABB: res = testRayVsAABB(req, this, s, e); break;				
			case ePrimOBB: res = testRayVsOBB(req, this, s, e); break;				
			case ePrimCircle: res = testRayVsCircle(req, this, s, e); break;				
			case ePrimTriangle: res = testRayVsTriangle(req, this, s, e); break;
			}
		}
		return res;
	}
	
	/**
	 * see if two line segments intersect, return the intersect point in out
	 */
	public static boolean getLineSegmentIntersect(int[] out, int[] a, int[] b, int[] c, int[] d){
		boolean res = false;
		// Segments whose bounding boxes do not overlap are rejected before any multiplication.
		if(!((a[0]<b[0]?a[0]:b[0]) > (c[0]>d[0]?c[0]:d[0]) || (a[0]>b[0]?a[0]:b[0]) < (c[0]<d[0]?c[0]:d[0])) &&
			!((a[1]<b[1]?a[1]:b[1]) > (c[1]>d[1]?c[1]:d[1]) || (a[1]>b[1]?a[1]:b[1]) < (c[1]<d[1]?c[1]:d[1])))
		{		
			int abdx = b[0]-a[0], abdy = b[1]-a[1];
			int cddx = d[0]-c[0], cddy = d[1]-c[1];
			int cadx = a[0]-c[0], acdy = c[1]-a[1];
			// This solves a + t(b-a) = c + u(d-c): num/den is t and num2/den is u. Example: a
			// (0,0), b (2,0), c (1,-1), d (1,1) give num -2 and den -4, so t is 0.5 and the hit is
			// (1,0).
			int num = (int)((long)cddy*cadx>>16) + (int)((long)cddx*acdy>>16); 
			int den = (int)(((long)cddx*abdy)>>16) - (int)(((long)cddy*abdx)>>16); 
			// |den| below 16 (about 0.00024 in 16.16) means the segments are parallel or nearly
			// so. They then count as not intersecting, even when collinear and overlapping.
			if(den > -16 && den < 16) res = false;
			// the parameter on the first segment must lie in 0..1 (same sign and |num| <= |den|)
			else if((num<0?-num:num) <= (den<0?-den:den) && (num^den) >= 0 )
			{
				// the same for the parameter on the second segment
				int num2 = (int)(((long)abdy*cadx)>>16) + (int)(((long)abdx*acdy)>>16);
				if((num2<0?-num2:num2) <= (den<0?-den:den) && (num2^den) >= 0 )
				{
					if(out == null){ res = true; }
					else{
						// t is rebuilt only when a point is wanted. Clamping it to 0..65536
						// absorbs rounding at the segment ends.
						int t = (int)((((long)num)<<16)/den);
						if(t<0) t=0; else if(t>65536) t=65536;
						out[0] = b[0]-a[0]; out[1] = b[1]-a[1];
						out[0] = a[0]+(int)(((long)out[0]*t)>>16);
						out[1] = a[1]+(int)(((long)out[1]*t)>>16);										
						res = true;
					}
				}
			}
		}
		return res;
	}
	
	/** return true if the ray hits the line segment closer than the current hit **/
	public static boolean getRayLineSegmentIntersect(CollRequest req, int[] a, int[] b, int[] c, int[] d){
		boolean res = false;
		if(!((a[0]<b[0]?a[0]:b[0]) > (c[0]>d[0]?c[0]:d[0]) || (a[0]>b[0]?a[0]:b[0]) < (c[0]<d[0]?c[0]:d[0])) &&
			!((a[1]<b[1]?a[1]:b[1]) > (c[1]>d[1]?c[1]:d[1]) || (a[1]>b[1]?a[1]:b[1]) < (c[1]<d[1]?c[1]:d[1])))
		{			
			int abdx = b[0]-a[0], abdy = b[1]-a[1];
			int cddx = d[0]-c[0], cddy = d[1]-c[1];
			int cadx = a[0]-c[0], acdy = c[1]-a[1];
			int num = (int)((long)cddy*cadx>>16) + (int)((long)cddx*acdy>>16); 
			int den = (int)(((long)cddx*abdy)>>16) - (int)(((long)cddy*abdx)>>16); 
			if(den > -16 && den < 16) res = false;
			// the parameter on the ray must lie in 0..1 (same sign and |num| <= |den|)
			else if((num<0?-num:num) <= (den<0?-den:den) && (num^den) >= 0 )
			{
				// the same for the parameter on the segment
				int num2 = (int)(((long)acdy*abdx)>>16) + (int)(((long)abdy*cadx)>>16);
				if((num2<0?-num2:num2) <= (den<0?-den:den) && (num2^den) >= 0 )
				{				
					// t is accepted when it is at or below req.fpHitRayT. fpHitRayT must therefore
					// start at 65536 or more for the first hit of a request to count. An equal t
					// replaces the stored hit.
					int t = (int)((((long)num)<<16)/den);
					if(t<0) t=0; else if(t>65536) t=65536;
					// if there's a closer hit
					if(t>req.fpHitRayT){ 
						res = false;
					}
					else{
						// get the point of the impact
						req.fpHitPos[0] = b[0]-a[0]; req.fpHitPos[1] = b[1]-a[1];
						req.fpHitPos[0] = a[0]+(int)(((long)req.fpHitPos[0]*t)>>16);
						req.fpHitPos[1] = a[1]+(int)(((long)req.fpHitPos[1]*t)>>16);										

						// update the hitray param
						req.fpHitRayT = t;
						req.hit = true;
						
						// get the normal
						if((req.reqFlags&CollRequest.eFlagGetNormal)!=0){
							// The normal is the edge c→d turned a quarter: (dy, -dx), normalised.
							// For clockwise shapes with +y down it points out of the shape; for
							// example, a top edge running toward +x gives (0,-1).
							req.fpHitNormal[0] = d[1]-c[1];
							req.fpHitNormal[1] = c[0]-d[0];
							VecMath.norm2d(req.fpHitNormal, req.fpHitNormal);
						}
						
						res = true;
					}
				}
			}
		}
		return res;		
	}
	
	/**
	 * see if (and where) a line segment hits the aabb, returns the number of intersections (is gets the first, out2 the second)
	 */
	public static int getLineSegmentAABBIntersect(int[] is, int[] out2, int[] a, int[] b, int[] boxMin, int[] boxMax){
		// Each side is checked with the same 0..1 test as the segment intersection: tdx/dx is in
		// range when tdx and dx share a sign and |tdx| <= |dx|. Results go to is and then out2 in
		// side order (left, right, top, bottom), not by distance from a. A segment through a
		// corner can be counted on both sides it touches.
		int numIntersect = 0;
		int tdx, tdy, iy, ix, den;
		int[] out;
		int dx = b[0]-a[0], dy = b[1]-a[1];
		// a vert line won't intersect the left or right side
		if(dx <= -16 || dx >= 16)
		{
			// see if the segment reaches the left side
			tdx = boxMin[0]-a[0];
			// Requiring |dx| of at least 16 skips the vertical sides and keeps the divisions by dx
			// away from zero.
			den = dx;								
			if(((tdx<0?-tdx:tdx) <= (den<0?-den:den) && ((tdx^den) >= 0))){
				tdy = (int)(((long)tdx*dy)>>16);
				// This is the y where the segment meets x = boxMin[0], a.y + tdx·dy/dx,
				// multiplying before dividing. Example: a (0,0), b (4,2) and boxMin x 2 give iy
				// 1.0.
				iy = a[1]+(int)(((long)tdy<<16)/dx);
				if(iy >= boxMin[1] && iy <= boxMax[1]){
					is[0] = boxMin[0]; is[1] = iy;
					++numIntersect; 
				}				
			}
			// see if the segment reaches the right side
			den = dx;
			tdx = boxMax[0]-a[0];
			if(((tdx<0?-tdx:tdx) <= (den<0?-den:den) && ((tdx^den) >= 0))){
				tdy = (int)(((long)tdx*dy)>>16);
				iy = a[1]+(int)(((long)tdy<<16)/dx);	
				if(iy >= boxMin[1] && iy <= boxMax[1]){
					out = numIntersect == 0 ? is : out2;
					out[0] = boxMax[0]; out[1] = iy;
					numIntersect++; 
					// Two hits is the most a segment can have against a box, so the remaining
					// sides are skipped.
					if(numIntersect == 2) return numIntersect;
				}				
			}				
		}				
		// a horiz line won't intersect the top or bottom side
		if(dy <= -16 || dy >= 16)
		{
			// see if the segment reaches the top side
			tdy = boxMin[1]-a[1];
			den = dy;
			if(((tdy<0?-tdy:tdy) <= (den<0?-den:den) && (tdy^den) >= 0)){
				tdx = (int)(((long)tdy*dx)>>16);
				ix = a[0]+(int)(((long)tdx<<16)/dy);
				// if the collision point is inside the extent of the box
				if(ix >= boxMin[0] && ix <= boxMax[0]){
					out = numIntersect == 0 ? is : out2;
					out[0] = ix; out[1] = boxMin[1];
					numIntersect++; 
					if(numIntersect == 2) return numIntersect;
				}				
			}
			// see if the segment reaches the bottom side
			den = dy;
			tdy = boxMax[1]-a[1];
			if(((tdy<0?-tdy:tdy) <= (den<0?-den:den) && (tdy^den) >= 0)){
				tdx = (int)(((long)tdy*dx)>>16);
				ix = a[0]+(int)(((long)tdx<<16)/dy);	
				if(ix >= boxMin[0] && ix <= boxMax[0]){
					out = numIntersect == 0 ? is : out2;
					out[0] = ix; out[1] = boxMax[1];
					numIntersect++; 
				}				
			}								
		}
		return numIntersect;
	}
	
	/** return true if the ray hits the aabb closer than the current hit **/
	public static boolean getRayAABBIntersect(CollRequest req, int[] a, int[] b, int[] boxMin, int[] boxMax){
		boolean hit = false;
		int tdx, tdy, iy, ix, den, t;
		boolean isGroundHeightTest = (req.reqFlags&CollRequest.eFlagIsGroundHeightTest)!=0;
		int dx = b[0]-a[0], dy = b[1]-a[1];
		// Ground-height mode ignores the sides and the x extent. It always reports the box top at
		// the ray's x, and accepts it unless an earlier hit is already higher (smaller y). It
		// divides by dy, so the ray must have a non-zero vertical extent. The t it stores is not
		// clamped to 0..65536.
		if(isGroundHeightTest){				
			// only keep the box top if it is not below the current hit
			if(req.hit && req.fpHitPos[1] < boxMin[1])	return false;				
			req.fpHitPos[0] = a[0];
			req.fpHitPos[1] = boxMin[1];
			// set the Hit Normal to -y
			req.fpHitNormal[0] = 0;
			req.fpHitNormal[1] = -65536;
			// set the ray distance traveled ratio
			req.fpHitRayT =  (int)(((long)(tdy=boxMin[1]-a[1])<<16)/dy);
			// set the request as hit
			req.hit = true;
			hit = true;
		}
		else{
			// a vert line won't intersect the left or right side
			if(dx <= -16 || dx >= 16)
			{
				// see if the ray reaches the left side
				tdx = boxMin[0]-a[0];
				den = dx;
				if(((tdx<0?-tdx:tdx) <= (den<0?-den:den) && ((tdx^den) >= 0))){
					tdy = (int)(((long)tdx*dy)>>16);
					iy = a[1]+(int)(((long)tdy<<16)/dx);
					if(iy >= boxMin[1] && iy <= boxMax[1]){
						// Here the new hit must be strictly nearer than req.fpHitRayT, whereas
						// getRayLineSegmentIntersect and getRayCircleIntersect also accept an
						// equal t.
						t = (int)(((long)tdx<<16)/dx);
						if(t<0) t=0; else if(t>65536) t=65536;
						// if we are closer than the current hit
						if(t < req.fpHitRayT)
						{
							// set the hit position to the point on the side
							req.fpHitPos[0] = boxMin[0];
							req.fpHitPos[1] = iy;
							// set the Hit Normal along -x
							req.fpHitNormal[0] = -65536;
							req.fpHitNormal[1] = 0;
							// set the ray distance traveled ratio
							req.fpHitRayT = t;
							// set the request as hit
							req.hit = true;
							hit = true;
						}				
					}
				}
				// see if the ray reaches the right side
				den = dx;
				tdx = boxMax[0]-a[0];
				if(((tdx<0?-tdx:tdx) <= (den<0?-den:den) && ((tdx^den) >= 0))){
					tdy = (int)(((long)tdx*dy)>>16);
					iy = a[1]+(int)(((long)tdy<<16)/dx);	
					if(iy >= boxMin[1] && iy <= boxMax[1]){
						t = (int)(((long)tdx<<16)/dx);
						if(t<0) t=0; else if(t>65536) t=65536;
						// if we are closer than the current hit
						if(t < req.fpHitRayT)
						{
							// set the hit position to the point on the side
							req.fpHitPos[0] = boxMax[0];
							req.fpHitPos[1] = iy;
							// set the Hit Normal along +x
							req.fpHitNormal[0] = 65536;
							req.fpHitNormal[1] = 0;
							// set the ray distance traveled ratio
							req.fpHitRayT = t;
							// set the request as hit
							req.hit = true;
							hit = true;
						}				
					}				
				}
			}				
			// a horiz line won't intersect the top or bottom side
			if(dy <= -16 || dy >= 16)
			{
				// see if the ray reaches the top side
				tdy = boxMin[1]-a[1];
				den = dy;
				if(((tdy<0?-tdy:tdy) <= (den<0?-den:den) && (tdy^den) >= 0)){
					tdx = (int)(((long)tdy*dx)>>16);
					ix = a[0]+(int)(((long)tdx<<16)/dy);
					// if the collision point is inside the extent of the box
					if(ix >= boxMin[0] && ix <= boxMax[0]){
						t = (int)(((long)tdy<<16)/dy);
						if(t<0) t=0; else if(t>65536) t=65536;
						// if we are closer than the current hit
						if(t < req.fpHitRayT){
							// set the hit position to the point on the side
							req.fpHitPos[0] = ix;
							req.fpHitPos[1] = boxMin[1];
							// set the Hit Normal along -y
							req.fpHitNormal[0] = 0;
							req.fpHitNormal[1] = -65536;
							// set the ray distance traveled ratio
							req.fpHitRayT = t;
							// set the request as hit
							req.hit = true;
							hit = true;
						}
					}				
				}
				// see if the ray reaches the bottom side
				den = dy;
				tdy = boxMax[1]-a[1];
				if(((tdy<0?-tdy:tdy) <= (den<0?-den:den) && (tdy^den) >= 0)){
					tdx = (int)(((long)tdy*dx)>>16);
					ix = a[0]+(int)(((long)tdx<<16)/dy);	
					if(ix >= boxMin[0] && ix <= boxMax[0]){
						t = (int)(((long)tdy<<16)/dy);
						if(t<0) t=0; else if(t>65536) t=65536;
						// if we are closer than the current hit
						if(t < req.fpHitRayT){
							// set the hit position to the point on the side
							req.fpHitPos[0] = ix;
							req.fpHitPos[1] = boxMax[1];
							// set the Hit Normal along +y
							req.fpHitNormal[0] = 0;
							req.fpHitNormal[1] = 65536;
							// set the ray distance traveled ratio
							req.fpHitRayT = t;
							// set the request as hit
							req.hit = true;
							hit = true;
						}
					}				
				}								
			}									
		}
		return hit;
	}

	/**
	 * see if a line segment hits the aabb
	 */
	public static boolean testLineSegmentAABBBoolean(int[] a, int[] b, int[] boxMin, int[] boxMax){
		// Returns on the first side crossed. A segment lying wholly inside the box crosses no side
		// and returns false, so callers check containment separately.
		int tdx, tdy, iy, ix, den;
		int dx = b[0]-a[0], dy = b[1]-a[1];
		// a vert line won't intersect the left or right side
		if(dx <= -16 || dx >= 16)
		{
			// see if the segment reaches the left side
			tdx = boxMin[0]-a[0];
			den = dx;								
			if(((tdx<0?-tdx:tdx) <= (den<0?-den:den) && ((tdx^den) >= 0))){
				tdy = (int)(((long)tdx*dy)>>16);
				iy = a[1]+(int)(((long)tdy<<16)/dx);
				if(iy >= boxMin[1] && iy <= boxMax[1]) return true;				
			}
			// see if the segment reaches the right side
			den = dx;
			tdx = boxMax[0]-a[0];
			if(((tdx<0?-tdx:tdx) <= (den<0?-den:den) && ((tdx^den) >= 0))){
				tdy = (int)(((long)tdx*dy)>>16);
				iy = a[1]+(int)(((long)tdy<<16)/dx);	
				if(iy >= boxMin[1] && iy <= boxMax[1]) return true;				
			}				
		}				
		// a horiz line won't intersect the top or bottom side
		if(dy <= -16 || dy >= 16)
		{
			// see if the segment reaches the top side
			tdy = boxMin[1]-a[1];
			den = dy;
			if(((tdy<0?-tdy:tdy) <= (den<0?-den:den) && (tdy^den) >= 0)){
				tdx = (int)(((long)tdy*dx)>>16);
				ix = a[0]+(int)(((long)tdx<<16)/dy);
				if(ix >= boxMin[0] && ix <= boxMax[0]) return true;				
			}
			// see if the segment reaches the bottom side
			den = dy;
			tdy = boxMax[1]-a[1];
			if(((tdy<0?-tdy:tdy) <= (den<0?-den:den) && (tdy^den) >= 0)){
				tdx = (int)(((long)tdy*dx)>>16);
				ix = a[0]+(int)(((long)tdx<<16)/dy);	
				if(ix >= boxMin[0] && ix <= boxMax[0]) return true;				
			}								
		}
		return false;
	}

	/**
	 * given the line (a,b) will return the squared distance to the point p
	 */
	public static int getSqDistToLineSegment(int[] a, int[] b, int[] p){
		tempPos[0] = b[0] - a[0]; tempPos[1] = b[1] - a[1];
		tempPos2[0] = p[0] - a[0]; tempPos2[1] = p[1] - a[1];
		// e is the dot product of (b-a) and (p-a), which places p's projection along the segment.
		int d2, e = (int)(((long)tempPos[0]*tempPos2[0])>>16) + (int)(((long)tempPos[1]*tempPos2[1])>>16);
		// p is behind segment, so we test vs a
		if(e <= 0){
			d2 = (int)(((long)tempPos2[0]*tempPos2[0])>>16) + (int)(((long)tempPos2[1]*tempPos2[1])>>16);
		}
		else{
			// get the squared length of the line (b-a)
			int f = (int)(((long)tempPos[0]*tempPos[0])>>16) + (int)(((long)tempPos[1]*tempPos[1])>>16);
			// point is beyond b, so we test vs b
			if(e >= f){
				tempPos[0] = p[0] - b[0]; tempPos[1] = p[1] - b[1];
				d2 = (int)(((long)tempPos[0]*tempPos[0])>>16) + (int)(((long)tempPos[1]*tempPos[1])>>16);
			}
			// point projects onto line segment, so use the shortcut
			else{
				// Within the segment, the squared distance is |p-a|² minus the squared projected
				// length e²/f. Example: a (0,0), b (4,0), p (1,3) give e 4, f 16 and g 1, so the
				// result is 10 - 1 = 9.
				int g = (int)(((((long)e)*e)/f));
				d2 = ((int)(((long)tempPos2[0]*tempPos2[0])>>16) + (int)(((long)tempPos2[1]*tempPos2[1])>>16)) - g;				
			}
		}
		return d2;
	}
	
	/**
	 * given a line (a->b) project the point (p) onto the line returning the squared distance and a point in out[] that is on the line (this is ignoring segment end point rules) 
	 */
	public static int projectPointToLine(int[] out, int[] a, int[] b, int[] p)
	{
	   tempPos[0] = b[0] - a[0]; tempPos[1] = b[1] - a[1];
	   tempPos2[0] = p[0] - a[0]; tempPos2[1] = p[1] - a[1];

	   // get the shortest distance from p to any point on the line
	   int t = (int)(((long)tempPos[0]*tempPos2[0])>>16) + (int)(((long)tempPos[1]*tempPos2[1])>>16);
	   int den = (int)(((long)tempPos[0]*tempPos[0])>>16) + (int)(((long)tempPos[1]*tempPos[1])>>16);
	   // t is not clamped, so out may lie beyond a or b. a and b must differ, because den 0 makes
	   // the division throw ArithmeticException.
	   t = (int)(((long)t<<16)/den);
	   // out = a + (t * (b-a))
	   out[0] = a[0] + (int)(((long)tempPos[0]*t)>>16); 
	   out[1] = a[1] + (int)(((long)tempPos[1]*t)>>16);
	   
	   tempPos[0] = p[0]-out[0]; tempPos[1] = p[1]-out[1];
	   return (int)(((long)tempPos[0]*tempPos[0])>>16) + (int)(((long)tempPos[1]*tempPos[1])>>16);
	}
	
	/**
	 * given a line (a->b) project the point (p) onto the line returning the squared distance and a point in out[] that is on the line. if the point would project off either end point it returns the square distance to the closer end point
	 */
	public static int projectPointToLineSegment(int[] out, int[] a, int[] b, int[] p)
	{
	   tempPos[0] = b[0] - a[0]; tempPos[1] = b[1] - a[1];
	   tempPos2[0] = p[0] - a[0]; tempPos2[1] = p[1] - a[1];

	   // get the shortest distance from p to any point on the line
	   int t = (int)(((long)tempPos[0]*tempPos2[0])>>16) + (int)(((long)tempPos[1]*tempPos2[1])>>16);
	   // den is only computed when t > 0, so a degenerate segment (a equal to b) gives t 0, takes
	   // the first branch and never divides.
	   int den;
	   
	   // p is behind segment, so we project onto a
	   if(t <= 0){
		   out[0] = a[0]; out[1] = a[1];
		   return (int)(((long)tempPos2[0]*tempPos2[0])>>16) + (int)(((long)tempPos2[1]*tempPos2[1])>>16);
	   }
	   // p is beyond b, so we project onto b
	   else if(t >= (den = (int)(((long)tempPos[0]*tempPos[0])>>16) + (int)(((long)tempPos[1]*tempPos[1])>>16))){
		   out[0] = b[0]; out[1] = b[1];

			tempPos[0] = p[0]-b[0]; tempPos[1] = p[1]-b[1];		   
		   return (int)(((long)tempPos[0]*tempPos[0])>>16) + (int)(((long)tempPos[1]*tempPos[1])>>16);
	   }
	   else{
			t = (int)(((long)t<<16)/den);
			// out = a + (t * (b-a))
			out[0] = a[0] + (int)(((long)tempPos[0]*t)>>16); 
			out[1] = a[1] + (int)(((long)tempPos[1]*t)>>16);
		   
			tempPos[0] = p[0]-out[0]; tempPos[1] = p[1]-out[1];
			return (int)(((long)tempPos[0]*tempPos[0])>>16) + (int)(((long)tempPos[1]*tempPos[1])>>16);
	   }
	}

	/**
	 * returns the squared distance to the nearest point on the aabb from the point p. Use sqrt_bits to convert to linear units
	 */
	public static int getSqDistToAABB(int[] boxMin, int[] boxMax, int[] p){
		// The result is zero when p is inside or on the box.
		int dx, dy, d2 = 0;

		if (p[0] < boxMin[0]) { 		
			dx = boxMin[0] - p[0]; d2 += (int)(((long)dx*dx)>>16);
		} else if (p[0] > boxMax[0]) { 		
			dx = p[0] - boxMax[0]; d2 += (int)(((long)dx*dx)>>16);
		}

		if (p[1] < boxMin[1]) { 		
			dy = boxMin[1] - p[1]; d2 += (int)(((long)dy*dy)>>16);
		} else if (p[1] > boxMax[1]) { 		
			dy = p[1] - boxMax[1]; d2 += (int)(((long)dy*dy)>>16);
		}
		
		return d2;
	}
	
	/**
	 * Solves |a + t(b-a) - p|² = r2 for t, where r2 is a squared radius (r1 of a circle). Returns
	 * 0, 1 or 2 points that lie on the segment.
	 */
	public static int getLineSegmentCircleIntersect(int[] is, int[] out2, int[] a, int[] b, int[] p, int r2){
		int numColl = 0;
		// A = A - C (now relative to p[])
		int x = a[0]-p[0], y = a[1]-p[1];
		int da = b[0]-a[0], db = b[1]-a[1];
		
		// The abc values are all in 16bit form, but must be downshifted to prevent overflow
		int qra = (int)(((long)da*da)>>16) + (int)(((long)db*db)>>16);
		// qra, qrb and qrc are A, B and C of A t² + B t + C = 0.
		int qrb = (((int)(((long)x*da)>>16)) + ((int)(((long)y*db)>>16)))<<1;
		int qrc = ((int)(((long)x*x)>>16)) + ((int)(((long)y*y)>>16)) - r2;

		// The discriminant B² - 4AC is built from operands shifted down 8 bits (qrb, qra) and 6
		// bits (qrc), so the long products stay in range. The 2 bits qrc keeps over qra supply the
		// factor 4. The result carries the discriminant at a reduced scale, which the <<8 on the
		// root makes up. The dropped low bits cost precision on very short segments.
		int temp1 = (int)(((long)(qrb>>8)*(qrb>>8))>>16) - (int)(((long)(qra>>8)*(qrc>>6))>>16);
		
		// no collision
		if(temp1 < 0) numColl = 0;
		else
		{
			int root = FixedPoint.sqrt_bits(temp1)<<8;
			int den = qra<<1;
			int t1 = (-qrb + root);
			// Roots outside 0..1 become -1 through the same sign and magnitude test as the line
			// helpers, so no division is done for them.
			if((t1<0?-t1:t1) <= (den<0?-den:den) && ((t1^den) >= 0)) t1 = (int)(((long)t1<<16)/den); else t1 = -1;
			
			int t2 = (-qrb - root);
			if((t2<0?-t2:t2) <= (den<0?-den:den) && ((t2^den) >= 0)) t2 = (int)(((long)t2<<16)/den); else t2 = -1;

			// the first intersection is on the segment
			if(t1 >= 0 && t1 <= 65536)
			{
				++numColl;
				is[0] = b[0]-a[0]; is[1] = b[1]-a[1];
				is[0] = a[0]+(int)(((long)is[0]*t1)>>16); is[1] = a[1]+(int)(((long)is[1]*t1)>>16);
			}
			// the second intersection is on the segment
			if(t2 >= 0 && t2 <= 65536 && t2 != t1)
			{
				// A tangent, where t1 equals t2, counts once. When both roots lie on the segment,
				// is gets t1, the larger one, so is is not the point nearer to a. Example: a
				// (-2,0), b (2,0), centre (0,0), r2 1.0 give t1 0.75, so is is (1,0), and t2 0.25,
				// so out2 is (-1,0). If t1 is off the segment, t2 goes to is.
				if(++numColl == 2) is = out2;
				is[0] = b[0]-a[0]; is[1] = b[1]-a[1];
				is[0] = a[0]+(int)(((long)is[0]*t2)>>16); is[1] = a[1]+(int)(((long)is[1]*t2)>>16);
			}							
		}	
		return numColl;
	}

	public static boolean getRayCircleIntersect(CollRequest req, int[] a, int[] b, int[] p, int r2){
		boolean hit = false;

		// A = A - C (now relative to p[])
		int x = a[0]-p[0], y = a[1]-p[1];
		int da = b[0]-a[0], db = b[1]-a[1];
		
		// The abc values are all in 16bit form, but must be downshifted to prevent overflow
		int qra = (int)(((long)da*da)>>16) + (int)(((long)db*db)>>16);
		int qrb = (((int)(((long)x*da)>>16)) + ((int)(((long)y*db)>>16)))<<1;
		int qrc = ((int)(((long)x*x)>>16)) + ((int)(((long)y*y)>>16)) - r2;

		int temp1 = (int)(((long)(qrb>>8)*(qrb>>8))>>16) - (int)(((long)(qra>>8)*(qrc>>6))>>16);
		
		// a negative discriminant means no collision
		if(temp1 >= 0){
			int root = FixedPoint.sqrt_bits(temp1)<<8;
			int den = qra<<1;
			int t1 = (-qrb + root);
			if((t1<0?-t1:t1) <= (den<0?-den:den) && ((t1^den) >= 0)) t1 = (int)(((long)t1<<16)/den); else t1 = -1;
			
			int t2 = (-qrb - root);
			if((t2<0?-t2:t2) <= (den<0?-den:den) && ((t2^den) >= 0)) t2 = (int)(((long)t2<<16)/den); else t2 = -1;

			// get the closest hit position on the ray
			int t = -1;
			if(t1 >= 0 && t1 <= 65536) t = t1;
			// The smaller valid root is the entry point. When a starts inside the circle, only the
			// exit root lies in 0..1, and that becomes the hit.
			if(t2 >= 0 && t2 <= 65536){ if(t < 0) t = t2; else if(t>=t2) t = t2; }
			
			if(t < 0) {
				hit = false;
			}
			// there's a closer hit already
			else if(t > req.fpHitRayT){
				hit = false;
			}
			else{
				// set the hit position from the solved t
				req.fpHitPos[0] = b[0]-a[0]; 
				req.fpHitPos[1] = b[1]-a[1];
				req.fpHitPos[0] = a[0]+(int)(((long)req.fpHitPos[0]*t)>>16);
				req.fpHitPos[1] = a[1]+(int)(((long)req.fpHitPos[1]*t)>>16);
				// store the ray time in the request (it's a ratio of the ray length)
				req.fpHitRayT = t;
				req.hit = true;
				hit = true;
				
				// get the normal
				if((req.reqFlags&CollRequest.eFlagGetNormal)!=0){
					// The normal points from the circle centre to the hit point, out of the
					// circle.
					req.fpHitNormal[0] = req.fpHitPos[0]-p[0];
					req.fpHitNormal[1] = req.fpHitPos[1]-p[1];
					VecMath.norm2d(req.fpHitNormal, req.fpHitNormal);
				}
			}
		}	
		return hit;
	}
	
	/**
	 * finds the vertices of poly0 that are inside poly1 and the edge of poly1 they should be pushed out through
	 */
	public static void getPolyVsPolyPenetrationInfo(CollContact contact, CollPrimitive prim0, int[][] verts0, int numVerts0, CollPrimitive prim1, int[][] verts1, int numVerts1){
		// Collect each vertex of poly0 that is inside poly1 (AABB rejection first).
		// Then for each edge of poly1 project those verts onto the edge and keep
		// the edge with the smallest maximum depth.
		int numVerts = 0;
		// Both polygons must be clockwise with +y down and have at most four vertices. prim1 needs
		// current pmin/pmax for the early rejection.
		for(int i=0; i<numVerts0; ++i)
		{
			int[] v = verts0[i];
			if(((v[0] >= prim1.pmin[0] && v[0] <= prim1.pmax[0]) && (v[1] >= prim1.pmin[1] && v[1] <= prim1.pmax[1])))
			{
				boolean in = true;		
				// Clockwise - a negative cross product means the vertex is outside the edge
				for(int j=0; j<numVerts1; ++j)
				{
					int j1 = j==numVerts1-1 ? 0 : j+1;
					tempPos[0] = verts1[j1][0] - verts1[j][0]; tempPos[1] = verts1[j1][1] - verts1[j][1]; // edge direction
					tempPos2[0] = v[0] - verts1[j][0]; tempPos2[1] = v[1] - verts1[j][1]; // vert vs edge start
					// A zero cross product passes, so a vertex lying on an edge of poly1 counts as
					// inside.
					if(((int)(((long)tempPos[0]*tempPos2[1])>>16)-(int)(((long)tempPos[1]*tempPos2[0])>>16) < 0 )) {
						in = false;
						break;
					}
				}
				if(in){
					polyVerts[numVerts] = v;
					polyVertsIndex[numVerts] = i;
					++numVerts;
				}
			}
		}
		// When no vertex is inside, only numPoints is written and the other contact fields keep
		// their earlier values.
		contact.numPoints = numVerts;
		
		// if we got a collision, find the edge to project along
		if(numVerts != 0){
			int smallestDepth = -1, maxDepth;
			int[] e0 = null,e1 = null;
			// for each edge on poly1
			for(int i=0; i<numVerts1; ++i)
			{
				int i1 = i==numVerts1-1 ? 0 : i+1;
				// Depths are squared distances to the edge's infinite line, and each edge is
				// scored by its deepest usable vertex.
				maxDepth = -1;
				// for each contact vertex
				for(int j=0; j<numVerts; ++j)
				{
					// find the nearest point on the edge
					vertDepths[j] = projectPointToLine(projectedVerts[j], verts1[i], verts1[i1], polyVerts[j]);
					// only count the vert if the push direction points along at least one of its neighbouring edges
					int aj = polyVertsIndex[j];
					// aj1 and aj_1 are the next and previous vertices of poly0 around the contact
					// vertex, wrapping at both ends.
					int aj1 = aj==numVerts0-1?0:aj+1;
					int aj_1 = aj==0?numVerts0-1:aj-1;
					
					tempPos[0] = projectedVerts[j][0]-polyVerts[j][0]; tempPos[1] = projectedVerts[j][1]-polyVerts[j][1];
					
					tempPos2[0] = verts0[aj1][0]-verts0[aj][0]; 
					tempPos2[1] = verts0[aj1][1]-verts0[aj][1];
					// A vertex counts for this edge only if the push toward its projection has a
					// non-negative dot product with at least one of its own two edge directions.
					// This drops pushes that point away from both of the vertex's neighbours.
					boolean face0 = ((
						(int)(((long)tempPos[0]*tempPos2[0])>>16) + 
						(int)(((long)tempPos[1]*tempPos2[1])>>16)
					) >= 0);

					tempPos2[0] = verts0[aj_1][0]-verts0[aj][0]; 
					tempPos2[1] = verts0[aj_1][1]-verts0[aj][1];
					boolean face1 = ((
						(int)(((long)tempPos[0]*tempPos2[0])>>16) + 
						(int)(((long)tempPos[1]*tempPos2[1])>>16)
					) >= 0);
					// only consider valid points on this edge
					if(face0||face1) maxDepth = vertDepths[j] > maxDepth ? vertDepths[j] : maxDepth;
				}// for numverts
				// if this edge has any valid depths and the result is smaller than the current saved result, save the result 
				if(maxDepth != -1)
				{
					// Keeps the edge whose worst vertex needs the least movement, which is the
					// shortest way to separate. On a tie the earlier edge stays, because the
					// comparison is strict.
					if(smallestDepth == -1 || maxDepth < smallestDepth){
						smallestDepth = maxDepth;
						// store the penetration info (points, depths, deepest) 
						for(int i2=0; i2<numVerts; ++i2){
							contact.fpPointInside[i2][0] = polyVerts[i2][0]; contact.fpPointInside[i2][1] = polyVerts[i2][1];
							contact.fpPointSurface[i2][0] = projectedVerts[i2][0]; contact.fpPointSurface[i2][1] = projectedVerts[i2][1];
							// fpDepth holds linear distances, the square roots of the squared
							// depths. deepest is the last vertex whose squared depth equals the
							// chosen edge's maximum.
							contact.fpDepth[i2] = FixedPoint.sqrt_bits(vertDepths[i2]);
							if(vertDepths[i2] == smallestDepth) contact.deepest = i2; 
						}
						// the collision edge's endpoints 
						e0 = verts1[i];
						e1 = verts1[i1];
					}
				} // if
			}// for numVerts1
			
			// the normal is perpendicular to the collision edge
			contact.fpNormal[0] = e1[1] - e0[1];
			// This is (dy, -dx) of edge e0→e1, which points out of poly1 for clockwise winding.
			contact.fpNormal[1] = e0[0] - e1[0];
			VecMath.norm2d(contact.fpNormal, contact.fpNormal);
		} // if numVerts != 0
	}// method
	
	/**
	 * Finds the contact point of the circle against the nearest polygon edge facing it
	 */
	public static void getPolyVsCirclePenetrationInfo(CollContact contactPoly, CollPrimitive prim0, int[][] verts0, int numVerts0, CollPrimitive prim1){
		// Among edges whose line does not have the circle centre strictly on its inner side, the
		// one nearest the centre within the squared radius r1 wins. If the centre is inside the
		// polygon, every edge is skipped and numPoints becomes 0. projectedVerts limits the
		// polygon to four vertices.
		int i=0;
		int ei=-1, maxd2=-1, ti;
		// for each edge of the polygon
		for(i=0; i<numVerts0; ++i)
		{
			ti = i==numVerts0-1 ? 0 : i+1; 
			// eliminate this edge if it's not facing the circle
			tempPos[0] = verts0[ti][0] - verts0[i][0]; tempPos[1] = verts0[ti][1] - verts0[i][1];
			tempPos2[0] = verts0[ti][0] - prim1.p0[0]; tempPos2[1] = verts0[ti][1] - prim1.p0[1];
			// Because the polygon is clockwise, the cross product of the edge with (end vertex -
			// centre) is negative exactly when the centre is strictly on the inner side of that
			// edge's line, so such edges are skipped.
			if((int)(((long)tempPos[0]*tempPos2[1])>>16)-(int)(((long)tempPos[1]*tempPos2[0])>>16) < 0) continue;
			
			// get the nearest point
			int po2 = projectPointToLineSegment(projectedVerts[i], verts0[i], verts0[ti], prim1.p0);
			// An edge farther than the radius cannot touch the circle.
			if(po2 > prim1.r1) continue;
			
			// the min distance so far
			if(maxd2 < 0 || po2 < maxd2){ maxd2 = po2; ei = i; }
		} // for	
	
		// hit - get the penetration depth, normal, hit point
		if(ei >= 0){
			// get the distance from the circle centre to the edge
			maxd2 = FixedPoint.sqrt_bits(maxd2);
			
			// get the normal (properly normalized)
			tempPos[0] = projectedVerts[ei][0] - prim1.p0[0]; tempPos[1] = projectedVerts[ei][1] - prim1.p0[1];
			VecMath.norm2d(tempPos, tempPos);
			contactPoly.numPoints = 1;

			// store the penetration info (points, depths, deepest) 
			{
				contactPoly.deepest = 0;
				contactPoly.fpPointInside[0][0] = projectedVerts[ei][0]; contactPoly.fpPointInside[0][1] = projectedVerts[ei][1];
				// Depth is the radius minus the centre-to-edge distance. Example: r0 1.0 and
				// distance 0.75 give depth 0.25, and the surface point is the edge point moved
				// 0.25 along the centre-to-edge normal.
				contactPoly.fpPointSurface[0][0] = projectedVerts[ei][0] + (int)(((long)tempPos[0]*(prim1.r0-maxd2))>>16);
				contactPoly.fpPointSurface[0][1] = projectedVerts[ei][1] + (int)(((long)tempPos[1]*(prim1.r0-maxd2))>>16);
				contactPoly.fpNormal[0] = tempPos[0];
				contactPoly.fpNormal[1] = tempPos[1];
				contactPoly.fpDepth[0] = prim1.r0-maxd2;
			}
		}
		// no hit
		else{
			contactPoly.numPoints = 0;
		}				
	}// method
	
	public static boolean testPointVsOBB(CollPrimitive a, int[] p){
		tempPos[0] = p[0]-a.p0[0];
		tempPos[1] = p[1]-a.p0[1];
		
		// rotate the point about the box centre by -a.ang
		int fpSin = -a.fpSinAng, fpCos = a.fpCosAng;
		// To rotate by -ang, cos is kept and sin changes sign. This brings the point into the
		// box's local frame, where it is compared with the half extents.
		tempPos2[0] = (int)(((long)tempPos[0]*fpCos)>>16) - (int)(((long)tempPos[1]*fpSin)>>16);
		tempPos2[1] = (int)(((long)tempPos[0]*fpSin)>>16) + (int)(((long)tempPos[1]*fpCos)>>16);		

		return (
			((tempPos2[0]<0?-tempPos2[0]:tempPos2[0]) <= a.r0) &&
			((tempPos2[1]<0?-tempPos2[1]:tempPos2[1]) <= a.r1)
		);		
	}
	
	public static boolean testPointVsCircle(CollPrimitive a, int[] p){
	    int d2 = VecMath.distsq2d(a.p0, p);
	    return d2 <= a.r1;
	}
	
	/**
	 * Relies on clockwise vertices with +y down: a negative cross product against any edge puts
	 * the point outside, and points on an edge are inside.
	 */
	public static boolean testPointVsTriangle(CollPrimitive a, int[] p){
		tempPos[0] = a.p1[0] - a.p0[0];
		tempPos[1] = a.p1[1] - a.p0[1];
		tempPos2[0] = p[0] - a.p0[0];
		tempPos2[1] = p[1] - a.p0[1];
		// test vs edge 1
		if((int)(((long)tempPos[0]*tempPos2[1])>>16)-(int)(((long)tempPos[1]*tempPos2[0])>>16) < 0) return false;
		// test vs edge 2
		tempPos[0] = a.p2[0] - a.p1[0];
		tempPos[1] = a.p2[1] - a.p1[1];
		tempPos2[0] = p[0] - a.p1[0];
		tempPos2[1] = p[1] - a.p1[1];
		if((int)(((long)tempPos[0]*tempPos2[1])>>16)-(int)(((long)tempPos[1]*tempPos2[0])>>16) < 0) return false;
		// test vs edge 3
		tempPos[0] = a.p0[0] - a.p2[0];
		tempPos[1] = a.p0[1] - a.p2[1];
		tempPos2[0] = p[0] - a.p2[0];
		tempPos2[1] = p[1] - a.p2[1];
		if((int)(((long)tempPos[0]*tempPos2[1])>>16)-(int)(((long)tempPos[1]*tempPos2[0])>>16) < 0) return false;
		return true;					
	}

	////////////////////////////////////////////////////////
	// LINE vs PRIMITIVE:
	////////////////////////////////////////////////////////

	public static boolean testLineVsAABB(CollPrimitive a, int[] s, int[] e){
		// 1st test if it hits the AABB
		return (testLineSegmentAABBBoolean(s,e, a.pmin, a.pmax)) ? true :
		// 2nd test if the line starts inside 
		( (s[0] >= a.pmin[0] && s[0] <= a.pmax[0]) && (s[1] >= a.pmin[1] && s[1] <= a.pmax[1]) );
	}

	public static boolean testLineVsOBB(CollPrimitive a, int[] s, int[] e){
		// get the sides to test vs for collision using line-vs-line-segment
		(a).getOBBVerts(box0tl, box0tr, box0bl, box0br);
		// Edge crossings come first. A segment wholly inside crosses no edge, so the start point
		// is then checked against the bounds and, if inside them, exactly.
		return (getLineSegmentIntersect(null,s,e,box0tl,box0tr)) ? true :
			    (getLineSegmentIntersect(null,s,e,box0tr,box0br)) ? true :
			    (getLineSegmentIntersect(null,s,e,box0br,box0bl)) ? true :
			    (getLineSegmentIntersect(null,s,e,box0bl,box0tl)) ? true :
			    // 2nd test if the line starts inside 
				(s[0] >= a.pmin[0] && s[0] <= a.pmax[0] && s[1] >= a.pmin[1] && s[1] <= a.pmax[1]) 
					? testPointVsOBB(a, s) : false;				    
	}

	/**
	 * r1 is the squared radius, so a segment that just touches the circle counts.
	 */
	public static boolean testLineVsCircle(CollPrimitive a, int[] s, int[] e){
		// get the squared distance to the line and compare with the squared radius
		int d2 = getSqDistToLineSegment(s, e, a.p0);
		return d2 <= a.r1;		
	}
	
	public static boolean testLineVsTriangle(CollPrimitive a, int[] s, int[] e){
		// As for the OBB: edge crossings first, then the start point for a segment fully inside
		// the triangle.
		return (getLineSegmentIntersect(null,s,e,a.p0,a.p1)) ? true :
			    (getLineSegmentIntersect(null,s,e,a.p1,a.p2)) ? true :
			    (getLineSegmentIntersect(null,s,e,a.p2,a.p0)) ? true :
 				    // 2nd test if the line starts inside 
				    (s[0] >= a.pmin[0] && s[0] <= a.pmax[0] && s[1] >= a.pmin[1] && s[1] <= a.pmax[1]) 
						    ? testPointVsTriangle(a, s) : false;				    
	}

	////////////////////////////////////////////////////////
	// RAY vs PRIMITIVE:
	////////////////////////////////////////////////////////

	public static boolean testRayVsAABB(CollRequest req, CollPrimitive a, int[] s, int[] e){
		// if the starting point is inside, it's a collision
		if(s[0] >= a.pmin[0] && s[0] <= a.pmax[0] && s[1] >= a.pmin[1] && s[1] <= a.pmax[1]){
			// inSolidSpace is set whether or not the stop flag is present. Without the flag, the
			// ray goes on to the side tests, which can report where it leaves the box.
			req.inSolidSpace = true;
			// report the start point as the hit if requested
			if((req.reqFlags&CollRequest.eFlagRayStopInSolidSpace)!=0){
				req.hit = true;
				req.fpHitPos[0] = s[0]; req.fpHitPos[1] = s[1];
				req.fpHitNormal[0] = req.fpHitNormal[1] = 0; req.fpHitRayT = 0;
				return true;
			}
		}
		// test if it hits the AABB
		return getRayAABBIntersect(req, s, e, a.pmin, a.pmax);						
	}
	
	public static boolean testRayVsOBB(CollRequest req, CollPrimitive a, int[] s, int[] e){
		if( s[0] >= a.pmin[0] && s[0] <= a.pmax[0] && s[1] >= a.pmin[1] && s[1] <= a.pmax[1]){
			// the starting point is in the obb
			if(testPointVsOBB(a, s)){
				req.inSolidSpace = true;
				if((req.reqFlags&CollRequest.eFlagRayStopInSolidSpace)!=0){
					req.hit = true;
					req.fpHitPos[0] = s[0]; req.fpHitPos[1] = s[1];
					req.fpHitNormal[0] = req.fpHitNormal[1] = 0; req.fpHitRayT = 0;
					return true;
				}
			}
		}
		// get the sides to test vs for collision using ray-vs-line-segment (fills the request)
		(a).getOBBVerts(box0tl, box0tr, box0bl, box0br);
	    boolean hit = false;
	    // All four edges are tried without stopping, because each call keeps only a hit at or
	    // below the stored t, so the nearest edge wins whatever the order.
	    if(getRayLineSegmentIntersect(req, s,e,box0tl,box0tr)) hit = true;
	    if(getRayLineSegmentIntersect(req, s,e,box0tr,box0br)) hit = true;
	    if(getRayLineSegmentIntersect(req, s,e,box0br,box0bl)) hit = true;
	    if(getRayLineSegmentIntersect(req, s,e,box0bl,box0tl)) hit = true;
	    return hit;	    
	}

	public static boolean testRayVsCircle(CollRequest req, CollPrimitive a, int[] s, int[] e){
		if(s[0] >= a.pmin[0] && s[0] <= a.pmax[0] && s[1] >= a.pmin[1] && s[1] <= a.pmax[1]){
			// if the starting point is anywhere inside the circle, hit
			if(testPointVsCircle(a, s)){
				req.inSolidSpace = true;
				if((req.reqFlags&CollRequest.eFlagRayStopInSolidSpace)!=0){
					req.hit = true;
					req.fpHitPos[0] = s[0]; req.fpHitPos[1] = s[1];
					req.fpHitNormal[0] = req.fpHitNormal[1] = 0; req.fpHitRayT = 0;
					return true;
				}
			}
		}
		return getRayCircleIntersect(req, s, e, a.p0, a.r1);
	}
	
	public static boolean testRayVsTriangle(CollRequest req, CollPrimitive a, int[] s, int[] e){
		if(s[0] >= a.pmin[0] && s[0] <= a.pmax[0] && s[1] >= a.pmin[1] && s[1] <= a.pmax[1]){
			// if the starting point is anywhere inside the triangle, hit
			if(testPointVsTriangle(a, s)){
				req.inSolidSpace = true;
				if((req.reqFlags&CollRequest.eFlagRayStopInSolidSpace)!=0){
					req.hit = true;
					req.fpHitPos[0] = s[0]; req.fpHitPos[1] = s[1];
					req.fpHitNormal[0] = req.fpHitNormal[1] = 0; req.fpHitRayT = 0;
					return true;
				}
			}
		}
	    // As with the OBB, every edge is tried and the stored hit ends up as the nearest one.
	    boolean hit = false;
	    if(getRayLineSegmentIntersect(req, s,e,a.p0,a.p1)) hit = true;
	    if(getRayLineSegmentIntersect(req, s,e,a.p1,a.p2)) hit = true;
	    if(getRayLineSegmentIntersect(req, s,e,a.p2,a.p0)) hit = true;				
	    return hit;
	}
	////////////////////////////////////////////////////////
	// PRIMITIVE vs PRIMITIVE:
	////////////////////////////////////////////////////////

	public static boolean testAABBVsAABB(CollRequest req, CollPrimitive a, CollPrimitive b, boolean flipBodyOrder){
		// the AABBs already overlap, so this is always a hit
		req.hit = true;
		
		// if we need contact outputs
		if((req.reqFlags&CollRequest.cGetFlags)!=0){
			// get both sets of verts
			(a).getAABBVerts(box0tl, box0tr, box0bl, box0br);
			(b).getAABBVerts(box1tl, box1tr, box1bl, box1br);
			// do the test vs poly
			poly0verts[0] = box0tl; poly0verts[1] = box0tr; poly0verts[2] = box0br; poly0verts[3] = box0bl;
			// tl, tr, br, bl is clockwise with +y down, the order getPolyVsPolyPenetrationInfo
			// requires.
			poly1verts[0] = box1tl; poly1verts[1] = box1tr; poly1verts[2] = box1br; poly1verts[3] = box1bl;

			// contacts[0] always describes the caller's first body. When test() swapped the
			// arguments, flipBodyOrder sends a's results to slot 1.
			int idx0 = flipBodyOrder ? 1 : 0, i1 = flipBodyOrder ? 0 : 1;

			// test both directions
			getPolyVsPolyPenetrationInfo(req.contacts[idx0], a, poly0verts, 4, b, poly1verts, 4);
			// Each direction collects the vertices of one box that lie inside the other, so each
			// body gets its own contact set.
			getPolyVsPolyPenetrationInfo(req.contacts[i1], b, poly1verts, 4, a, poly0verts, 4);


			req.updateWeightedContactDepth();
			
			// no contacts results means we're deep in solid space
			if(req.contacts[0].numPoints == 0 && req.contacts[1].numPoints == 0){
				req.inSolidSpace = true;
				req.deepContact = true;
			}
			req.hit = true;
		} // if contacts
		return true;
	}
	
	public static boolean testAABBVsOBB(CollRequest req, CollPrimitive a, CollPrimitive b, boolean flipBodyOrder){
		boolean hit = false;

		// get the sides to test vs for collision
		(b).getOBBVerts(box0tl, box0tr, box0bl, box0br);

		// Without contact flags, the first crossing edge decides. If no edge crosses, one shape
		// may contain the other, which is found by testing each centre inside the other shape. A
		// miss writes req.hit = false, replacing any earlier result on the same request.
		if((req.reqFlags&CollRequest.cGetFlags)==0){
		    if(testLineSegmentAABBBoolean(box0tl, box0tr, a.pmin, a.pmax)) {
		    	hit = req.hit = true;
		    }
		    else if(testLineSegmentAABBBoolean(box0tr, box0br, a.pmin, a.pmax)) {
		    	hit = req.hit = true;
		    }
		    else if(testLineSegmentAABBBoolean(box0br, box0bl, a.pmin, a.pmax)) {
		    	hit = req.hit = true;
		    }
		    else if(testLineSegmentAABBBoolean(box0bl, box0tl, a.pmin, a.pmax)) {
		    	hit = req.hit = true;
		    }
		    else if((b.p0[0] >= a.pmin[0] && b.p0[0] <= a.pmax[0] && b.p0[1] >= a.pmin[1] && b.p0[1] <= a.pmax[1])){
		    		req.inSolidSpace = true;
		    		hit = req.hit = true;
		    }
		    else if(testPointVsOBB(b, a.p0)){
		    	req.inSolidSpace = true;
		    	hit = req.hit = true;
		    }
		    else req.hit = false;
		} 		
		// if we need contact outputs (use penetration vec)
		else{
			if(!(hit = (testLineSegmentAABBBoolean(box0tl, box0tr, a.pmin, a.pmax)))){
			    hit = (testLineSegmentAABBBoolean(box0tr, box0br, a.pmin, a.pmax));
			}
			if(!hit){
			    hit = (testLineSegmentAABBBoolean(box0br, box0bl, a.pmin, a.pmax));
			}
			if(!hit){
			    hit = (testLineSegmentAABBBoolean(box0bl, box0tl, a.pmin, a.pmax));
			}
			// didn't hit, so check if we're inside
			if(!hit){
				// if the centre point is in the aabb then we're inside
			    if((b.p0[0] >= a.pmin[0] && b.p0[0] <= a.pmax[0] && b.p0[1] >= a.pmin[1] && b.p0[1] <= a.pmax[1])){
			    	// No edge crosses but one centre lies in the other shape, so one contains the
			    	// other. No contact data is written in this case.
			    	req.deepContact = true;
			    	req.inSolidSpace = true;
			    	hit = req.hit = true;			    	
			    }
				else if(testPointVsOBB(b, a.p0)){
			    	req.deepContact = true;
			    	req.inSolidSpace = true;
			    	hit = req.hit = true;			    	
				}
			}
			else{
				// build the rect of the aabb
				(a).getAABBVerts(box1tl, box1tr, box1bl, box1br);

				// they intersect, so get the contact points
				poly0verts[0] = box1tl; poly0verts[1] = box1tr; poly0verts[2] = box1br; poly0verts[3] = box1bl;
				poly1verts[0] = box0tl; poly1verts[1] = box0tr; poly1verts[2] = box0br; poly1verts[3] = box0bl;
				
				int idx0 = flipBodyOrder ? 1 : 0, i1 = flipBodyOrder ? 0 : 1;

				// test both directions
				getPolyVsPolyPenetrationInfo(req.contacts[idx0], a, poly0verts, 4, b, poly1verts, 4);
				getPolyVsPolyPenetrationInfo(req.contacts[i1], b, poly1verts, 4, a, poly0verts, 4);
				
				
				req.updateWeightedContactDepth();
				
				// no contacts results means we're deep in solid space
				if(req.contacts[0].numPoints == 0 && req.contacts[1].numPoints == 0){
			    	req.deepContact = true;
				}
				req.hit = true;
			}
		}
		
		return hit;
	}
	
	public static boolean testAABBVsCircle(CollRequest req, CollPrimitive a, CollPrimitive b, boolean flipBodyOrder){
		boolean hit = false;
		// if we just want hit or not
		if((req.reqFlags&CollRequest.cGetFlags)==0){
			// find the nearest point on the aabb to the circle
			hit = (getSqDistToAABB(a.pmin, a.pmax, b.p0) <= b.r1) ? true : false;
			if(hit) req.hit = true;
		}
		
		// if we need contact outputs
		else{		
			// find the nearest point on the aabb to the circle
			hit = (getSqDistToAABB(a.pmin, a.pmax, b.p0) <= b.r1) ? true : false;
			if(!hit){
				// if the centre point is in the aabb then we're inside
			    if((b.p0[0] >= a.pmin[0] && b.p0[0] <= a.pmax[0] && b.p0[1] >= a.pmin[1] && b.p0[1] <= a.pmax[1])){
			    	req.deepContact = true;
			    	req.inSolidSpace = true;
			    	hit = req.hit = true;			    	
			    }
				else if(testPointVsCircle(b, a.p0)){
			    	req.deepContact = true;
			    	req.inSolidSpace = true;
			    	hit = req.hit = true;			    	
				}
			}
			else{
				// build the rect of the aabb and project the circle centre on it
				(a).getAABBVerts(box0tl, box0tr, box0bl, box0br);

				// they intersect, so get the contact points
				poly0verts[0] = box0tl; poly0verts[1] = box0tr; poly0verts[2] = box0br; poly0verts[3] = box0bl;
				
				// Contact data goes only into contacts[idx0], for the AABB; the circle's slot is
				// not written.
				int idx0 = flipBodyOrder ? 1 : 0;

				getPolyVsCirclePenetrationInfo(req.contacts[idx0], a, poly0verts, 4, b);
				req.updateWeightedContactDepth();
				
				
				// no contacts results means we're deep in solid space
				if(req.contacts[0].numPoints == 0 && req.contacts[1].numPoints == 0){
			    	req.deepContact = true;
				}
				req.hit = true;
			}
		}
		
		return hit;
	}
	
	public static boolean testAABBVsTriangle(CollRequest req, CollPrimitive a, CollPrimitive b, boolean flipBodyOrder){
		boolean hit = false;

		if((req.reqFlags&CollRequest.cGetFlags)==0){
		    if(testLineSegmentAABBBoolean(b.p0, b.p1, a.pmin, a.pmax)) {
		    	hit = req.hit = true;
		    }
		    else if(testLineSegmentAABBBoolean(b.p1, b.p2, a.pmin, a.pmax)) {
		    	hit = req.hit = true;
		    }
		    else if(testLineSegmentAABBBoolean(b.p2, b.p0, a.pmin, a.pmax)) {
		    	hit = req.hit = true;
		    }
		    else if((b.p0[0] >= a.pmin[0] && b.p0[0] <= a.pmax[0] && b.p0[1] >= a.pmin[1] && b.p0[1] <= a.pmax[1])){
		    	hit = req.hit = req.inSolidSpace = true;
		    }
		    else if(testPointVsTriangle(b, a.p0)){
		    	req.inSolidSpace = true;
		    	hit = req.hit = true;
		    }
		    else req.hit = false;				    	
		} 		
		// if we need contact outputs (use penetration vec)
		else{
			if(!(hit = (testLineSegmentAABBBoolean(b.p0, b.p1, a.pmin, a.pmax)))){
			    hit = (testLineSegmentAABBBoolean(b.p1, b.p2, a.pmin, a.pmax));
			}
			if(!hit){
			    hit = (testLineSegmentAABBBoolean(b.p2, b.p0, a.pmin, a.pmax));
			}
			// didn't hit, so check if we're inside
			if(!hit){
				// if the aabb centre is in the triangle then we're inside
			    if(testPointVsTriangle(b, a.p0)){
			    	req.deepContact = req.inSolidSpace = req.hit = true;
			    	hit = true;
			    }
			    // if the triangle's first vertex is in the aabb then we're inside
			    else if((b.p0[0] >= a.pmin[0] && b.p0[0] <= a.pmax[0] && b.p0[1] >= a.pmin[1] && b.p0[1] <= a.pmax[1])){
			    	req.deepContact = req.inSolidSpace = req.hit = true;
			    	hit = true;
				}		    
			}
			else{
				// build the rect of the aabb
				(a).getAABBVerts(box0tl, box0tr, box0bl, box0br);

				// they intersect, so get the contact points
				poly0verts[0] = box0tl; poly0verts[1] = box0tr; poly0verts[2] = box0br; poly0verts[3] = box0bl;
				// The triangle's own vertex arrays are used directly, so their stored order must
				// be clockwise.
				poly1verts[0] = b.p0; poly1verts[1] = b.p1; poly1verts[2] = b.p2;

				int idx0 = flipBodyOrder ? 1 : 0, i1 = flipBodyOrder ? 0 : 1;
				
				// test both directions
				getPolyVsPolyPenetrationInfo(req.contacts[idx0], a, poly0verts, 4, b, poly1verts, 3);
				getPolyVsPolyPenetrationInfo(req.contacts[i1], b, poly1verts, 3, a, poly0verts, 4);
				
				req.updateWeightedContactDepth();
				
				// no contacts results means we're deep in solid space
				if(req.contacts[0].numPoints == 0 && req.contacts[1].numPoints == 0){
			    	req.deepContact = true;
				}
				req.hit = true;
			}
		}
		
		return hit;
	}

	public static boolean testOBBVsOBB(CollRequest req, CollPrimitive a, CollPrimitive b, boolean flipBodyOrder){
		boolean hit = false;
		// get the sides to test vs for collision using line-vs-line-segment
		(a).getOBBVerts(box0tl, box0tr, box0bl, box0br);
		(b).getOBBVerts(box1tl, box1tr, box1bl, box1br);

		// All sixteen edge pairs are tried until one crosses. If none does, either box may contain
		// the other, which is checked with each centre.
		if((req.reqFlags&CollRequest.cGetFlags)==0){
		    if(getLineSegmentIntersect(null, box0tl,box0tr,box1tl,box1tr)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0tl,box0tr,box1tr,box1br)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0tl,box0tr,box1br,box1bl)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0tl,box0tr,box1bl,box1tl)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0tr,box0br,box1tl,box1tr)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0tr,box0br,box1tr,box1br)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0tr,box0br,box1br,box1bl)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0tr,box0br,box1bl,box1tl)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0br,box0bl,box1tl,box1tr)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0br,box0bl,box1tr,box1br)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0br,box0bl,box1br,box1bl)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0br,box0bl,box1bl,box1tl)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0bl,box0tl,box1tl,box1tr)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0bl,box0tl,box1tr,box1br)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0bl,box0tl,box1br,box1bl)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0bl,box0tl,box1bl,box1tl)) {
		    	hit = req.hit = true;
		    }
		    else if(testPointVsOBB(a,b.p0)){
		    	req.inSolidSpace = true;
		    	hit = req.hit = true;
		    }
		    else if(testPointVsOBB(b,a.p0)){
		    	req.inSolidSpace = true;
		    	hit = req.hit = true;
			}		    	
		    else req.hit = false;		    
		} 
		
		// if we need contact outputs
		else{		
			// The nested form tries the same sixteen pairs in the same order and stops at the
			// first crossing.
			if(!(hit = getLineSegmentIntersect(null, box0tl,box0tr,box1tl,box1tr))){
			    if(!(hit = getLineSegmentIntersect(null, box0tl,box0tr,box1tr,box1br))){
				    if(!(hit = getLineSegmentIntersect(null, box0tl,box0tr,box1br,box1bl))){
					    if(!(hit = getLineSegmentIntersect(null, box0tl,box0tr,box1bl,box1tl))){
					    	if(!(hit = getLineSegmentIntersect(null, box0tr,box0br,box1tl,box1tr))){
						    	if(!(hit = getLineSegmentIntersect(null, box0tr,box0br,box1tr,box1br))){
							    	if(!(hit = getLineSegmentIntersect(null, box0tr,box0br,box1br,box1bl))){
								    	if(!(hit = getLineSegmentIntersect(null, box0tr,box0br,box1bl,box1tl))){
									    	if(!(hit = getLineSegmentIntersect(null, box0br,box0bl,box1tl,box1tr))){
										    	if(!(hit = getLineSegmentIntersect(null, box0br,box0bl,box1tr,box1br))){
											    	if(!(hit = getLineSegmentIntersect(null, box0br,box0bl,box1br,box1bl))){
												    	if(!(hit = getLineSegmentIntersect(null, box0br,box0bl,box1bl,box1tl))){
													    	if(!(hit = getLineSegmentIntersect(null, box0bl,box0tl,box1tl,box1tr))){
														    	if(!(hit = getLineSegmentIntersect(null, box0bl,box0tl,box1tr,box1br))){
															    	if(!(hit = getLineSegmentIntersect(null, box0bl,box0tl,box1br,box1bl))){
																    	hit = (getLineSegmentIntersect(null, box0bl,box0tl,box1bl,box1tl));
															    	}
											    				}
												    		}
											    		}
												    }
										    	}
											}
							    		}
		    				    	}
			    				}
				    		}					    	
					    }
					}
				}
			}			    
			// didn't hit, so check if we're inside
			if(!hit){
				// if either centre point is in the other box then we're inside
			    if(testPointVsOBB(a,b.p0))
			    {
			    	req.deepContact = true;
			    	req.inSolidSpace = true;
			    	hit = req.hit = true;			    	
			    }
			    else if(testPointVsOBB(b,a.p0))
			    {
			    	req.deepContact = true;
			    	req.inSolidSpace = true;
			    	hit = req.hit = true;			    	
				}		    	
			}
			else{
				// build the rects of each
				poly0verts[0] = box0tl; poly0verts[1] = box0tr; poly0verts[2] = box0br; poly0verts[3] = box0bl;
				poly1verts[0] = box1tl; poly1verts[1] = box1tr; poly1verts[2] = box1br; poly1verts[3] = box1bl;
		
				int idx0 = flipBodyOrder ? 1 : 0, i1 = flipBodyOrder ? 0 : 1;
				
				// test both directions
				getPolyVsPolyPenetrationInfo(req.contacts[idx0], a, poly0verts, 4, b, poly1verts, 4);
				getPolyVsPolyPenetrationInfo(req.contacts[i1], b, poly1verts, 4, a, poly0verts, 4);
				
				
				req.updateWeightedContactDepth();
				
				// no contacts results means we're deep in solid space
				if(req.contacts[0].numPoints == 0 && req.contacts[1].numPoints == 0){
			    	req.deepContact = true;
				}
				req.hit = true;
			}
		}
		
		return hit;
	}
	
	public static boolean testOBBVsCircle(CollRequest req, CollPrimitive a, CollPrimitive b, boolean flipBodyOrder){
		boolean hit = false;		
		a.getOBBVerts(box0tl, box0tr, box0bl, box0br);

		int[] c = b.p0; 
		int r2 = b.r1;

		// Each edge's squared distance to the centre is compared with r1, the squared radius. In
		// this branch a miss leaves req.hit as it was.
		if((req.reqFlags&CollRequest.cGetFlags)==0){
		    if(getSqDistToLineSegment(box0tl, box0tr, c) <= r2) {
		    	hit = req.hit = true;
		    }
		    else if(getSqDistToLineSegment(box0tr, box0br, c) <= r2) {
		    	hit = req.hit = true;
		    }
		    else if(getSqDistToLineSegment(box0br, box0bl, c) <= r2) {
		    	hit = req.hit = true;
		    }
		    else if(getSqDistToLineSegment(box0bl, box0tl, c) <= r2) {
		    	hit = req.hit = true;
		    }
		    else if(testPointVsOBB(a, b.p0)){
		    	req.inSolidSpace = true;
		    	hit = req.hit = true;
		    }
		} 
		
		// if we need contact outputs (use penetration vec)
		else{
			hit = ((getSqDistToLineSegment(box0tl, box0tr, c) <= r2) || (getSqDistToLineSegment(box0tr, box0br, c) <= r2) ||
					(getSqDistToLineSegment(box0br, box0bl, c) <= r2) || (getSqDistToLineSegment(box0bl, box0tl, c) <= r2)) ?
							true : false;
			// didn't hit, so check if we're inside
			if(!hit){
				// if either centre point is in the other shape then we're inside
			    if(testPointVsOBB(a, b.p0))
			    {
			    	req.deepContact = true;
			    	req.inSolidSpace = true;
			    	hit = req.hit = true;			    	
			    }
			    else if(testPointVsCircle(b, a.p0))
			    {
			    	req.deepContact = true;
			    	req.inSolidSpace = true;
			    	hit = req.hit = true;			    	
				}		    	
			}
			else{
				// they intersect, so get the contact points
				poly0verts[0] = box0tl; poly0verts[1] = box0tr; poly0verts[2] = box0br; poly0verts[3] = box0bl;
				
				int idx0 = flipBodyOrder ? 1 : 0;

				getPolyVsCirclePenetrationInfo(req.contacts[idx0], a, poly0verts, 4, b);
				req.updateWeightedContactDepth();
				
				// no contacts results means we're deep in solid space
				if(req.contacts[0].numPoints == 0 && req.contacts[1].numPoints == 0){
			    	req.deepContact = true;
				}
				req.hit = true;
			}
		}
		
		return hit;
	}
	
	public static boolean testOBBVsTriangle(CollRequest req, CollPrimitive a, CollPrimitive b, boolean flipBodyOrder){
		boolean hit = false;

		a.getOBBVerts(box0tl, box0tr, box0bl, box0br);

		if((req.reqFlags&CollRequest.cGetFlags)==0){
		    if(getLineSegmentIntersect(null, box0tl,box0tr,b.p0,b.p1)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0tl,box0tr,b.p1,b.p2)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0tl,box0tr,b.p2,b.p0)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0tr,box0br,b.p0,b.p1)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0tr,box0br,b.p1,b.p2)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0tr,box0br,b.p2,b.p0)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0br,box0bl,b.p0,b.p1)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0br,box0bl,b.p1,b.p2)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0br,box0bl,b.p2,b.p0)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0bl,box0tl,b.p0,b.p1)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0bl,box0tl,b.p1,b.p2)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null, box0bl,box0tl,b.p2,b.p0)) {
		    	hit = req.hit = true;
		    }
		    else if(testPointVsTriangle(b, a.p0)){
		    	hit = req.hit = req.inSolidSpace = true;
		    }
		    else if(testPointVsOBB(a, b.p0)){
		    	req.inSolidSpace = true;
		    	hit = req.hit = true;
		    }
		    else req.hit = false;				    	
		} 
		
		// if we need contact outputs (use penetration vec)
		else{		
			if(!(hit = getLineSegmentIntersect(null, box0tl,box0tr,b.p0,b.p1))){
			    if(!(hit = getLineSegmentIntersect(null, box0tl,box0tr,b.p1,b.p2))){
				    if(!(hit = getLineSegmentIntersect(null, box0tl,box0tr,b.p2,b.p0))){
					    if(!(hit = getLineSegmentIntersect(null, box0tr,box0br,b.p0,b.p1))){
					    	if(!(hit = getLineSegmentIntersect(null, box0tr,box0br,b.p1,b.p2))){
						    	if(!(hit = getLineSegmentIntersect(null, box0tr,box0br,b.p2,b.p0))){
							    	if(!(hit = getLineSegmentIntersect(null, box0br,box0bl,b.p0,b.p1))){
								    	if(!(hit = getLineSegmentIntersect(null, box0br,box0bl,b.p1,b.p2))){
									    	if(!(hit = getLineSegmentIntersect(null, box0br,box0bl,b.p2,b.p0))){									    		
										    	if(!(hit = getLineSegmentIntersect(null, box0bl,box0tl,b.p0,b.p1))){
											    	if(!(hit = getLineSegmentIntersect(null, box0bl,box0tl,b.p1,b.p2))){
												    	hit = (getLineSegmentIntersect(null, box0bl,box0tl,b.p2,b.p0));
											    	}
								    			}
										    }
								    	}
									}
					    		}
		    				}					    	
						}
					}
			    }				    
			}			    
			// didn't hit, so check if we're inside
			if(!hit){
				// if either centre point is in the other shape then we're inside
			    if((hit = testPointVsTriangle(b, a.p0)))
			    {
			    	req.deepContact = req.inSolidSpace = req.hit = true;			    	
			    }
			    else if((hit = testPointVsOBB(a,b.p0)))
			    {
			    	req.deepContact = true;
			    	req.inSolidSpace = true;
			    	hit = req.hit = true;			    	
				}		    	
			}
			else{
				// build the vert lists of each
				poly0verts[0] = box0tl; poly0verts[1] = box0tr; poly0verts[2] = box0br; poly0verts[3] = box0bl;
				poly1verts[0] = b.p0; poly1verts[1] = b.p1; poly1verts[2] = b.p2;
		
				int idx0 = flipBodyOrder ? 1 : 0, i1 = flipBodyOrder ? 0 : 1;
				
				// test both directions
				getPolyVsPolyPenetrationInfo(req.contacts[idx0], a, poly0verts, 4, b, poly1verts, 3);
				getPolyVsPolyPenetrationInfo(req.contacts[i1], b, poly1verts, 3, a, poly0verts, 4);
				
				req.updateWeightedContactDepth();
							
				// no contacts results means we're deep in solid space
				if(req.contacts[0].numPoints == 0 && req.contacts[1].numPoints == 0){
			    	req.deepContact = true;
				}
				req.hit = true;
			}
		}
		
		return hit;
	}
	
	public static boolean testCircleVsCircle(CollRequest req, CollPrimitive a, CollPrimitive b, boolean flipBodyOrder){
		boolean hit = false;
		
		// if we just want hit or not
		if((req.reqFlags&CollRequest.cGetFlags)==0){
			// Compares the squared centre distance with the squared sum of the radii. Example:
			// radii 1.0 and 2.0 give r2 9.0, so centres 3.0 apart still touch.
			int d2 = VecMath.distsq2d(a.p0, b.p0);
			int r2 = a.r0+b.r0;
			r2 = (int)(((long)r2*r2)>>16);
		    hit = (d2 <= r2) ? true : false;
		    if(hit) req.hit = true;
		}
		
		// if we need contact outputs (use penetration vec)
		else
		{
			// get the distance and dir between the two circles
			tempPos[0] = b.p0[0]-a.p0[0]; tempPos[1] = b.p0[1]-a.p0[1];
			// tempPos becomes the unit direction from a to b, and r, compared with the summed
			// radii below, is the centre distance.
			int r = VecMath.norm2d(tempPos, tempPos);
			// total radius combined
			int totalR = a.r0+b.r0;
			// no hit
			if(r > totalR) hit = false;
			// hit, so calc the contact points
			else{
				// get the point on each circle along the line between the centres
				tempPos2[0] = a.p0[0] + (int)(((long)tempPos[0]*a.r0)>>16);
				// tempPos2 is a's surface point facing b, and tempPos3 is b's surface point facing
				// a.
				tempPos2[1] = a.p0[1] + (int)(((long)tempPos[1]*a.r0)>>16);						
				tempPos3[0] = b.p0[0] + (int)(((long)tempPos[0]*-b.r0)>>16);
				tempPos3[1] = b.p0[1] + (int)(((long)tempPos[1]*-b.r0)>>16);
				// if either point is outside the other circle, one circle is deep inside the other
				boolean fail = false;
				// If a's facing point is outside b, or b's is outside a, one circle lies inside
				// the other. That case is reported as a deep contact with no contact data.
				r = VecMath.distsq2d(b.p0, tempPos2);
				if(r > b.r1) fail = true;
				else{
					r = VecMath.distsq2d(a.p0, tempPos3);
					if(r > a.r1) fail = true;
				}
				if(fail){
					req.deepContact = req.inSolidSpace = req.hit = hit = true;					
				}
				else{
					// get the depth (a distance)
					int depth = VecMath.dist2d(tempPos2, tempPos3);
					
					// fill the contacts, one for each shape
					int idx0 = flipBodyOrder ? 1 : 0, i1 = flipBodyOrder ? 0 : 1;
					// The depth is the distance between the two facing points, which equals the
					// overlap. Example: both radii 1.0 and centres 1.5 apart put the points 1.0
					// and 0.5 from a, so the depth is 0.5.
					req.fpContactDepth = depth;

					{
						req.contacts[idx0].numPoints = 1;
						req.contacts[idx0].fpDepth[0] = depth;
						req.contacts[idx0].deepest = 0;
						req.contacts[idx0].fpPointInside[0][0] = tempPos2[0];
						req.contacts[idx0].fpPointInside[0][1] = tempPos2[1];
						req.contacts[idx0].fpPointSurface[0][0] = tempPos3[0];
						req.contacts[idx0].fpPointSurface[0][1] = tempPos3[1];
						req.contacts[idx0].fpNormal[0] = -tempPos[0];
						req.contacts[idx0].fpNormal[1] = -tempPos[1];
					}
					{
						req.contacts[i1].numPoints = 1;
						req.contacts[i1].fpDepth[0] = depth;
						req.contacts[i1].deepest = 0;
						req.contacts[i1].fpPointInside[0][0] = tempPos3[0];
						req.contacts[i1].fpPointInside[0][1] = tempPos3[1];
						req.contacts[i1].fpPointSurface[0][0] = tempPos2[0];
						req.contacts[i1].fpPointSurface[0][1] = tempPos2[1];
						req.contacts[i1].fpNormal[0] = tempPos[0];
						req.contacts[i1].fpNormal[1] = tempPos[1];
					}
					req.updateWeightedContactDepth();
					req.hit = true;
					hit = true;
				}
			}
		}

		return hit;
	}

	public static boolean testCircleVsTriangle(CollRequest req, CollPrimitive a, CollPrimitive b, boolean flipBodyOrder){
		boolean hit = false;

		int[] c = a.p0; 
		int r2 = a.r1;

		// if we just want hit or not
		if((req.reqFlags&CollRequest.cGetFlags)==0){
		    if(getSqDistToLineSegment(b.p0, b.p1, c) <= r2) {
		    	hit = req.hit = true;
		    }
		    else if(getSqDistToLineSegment(b.p1, b.p2, c) <= r2) {
		    	hit = req.hit = true;
		    }
		    else if(getSqDistToLineSegment(b.p2, b.p0, c) <= r2) {
		    	hit = req.hit = true;
		    }
		    else if(testPointVsTriangle(b, a.p0)){
		    	req.inSolidSpace = true;
		    	hit = req.hit = true;
		    }
		} 
		
		// if we need contact outputs (use penetration vec)
		else{
			hit = ((getSqDistToLineSegment(b.p0, b.p1, c) <= r2) || (getSqDistToLineSegment(b.p1, b.p2, c) <= r2) ||
					(getSqDistToLineSegment(b.p2, b.p0, c) <= r2)) ?
							true : false;
			// didn't hit, so check if we're inside
			if(!hit){
				// if the circle centre is in the triangle then we're inside
			    if(testPointVsTriangle(b, a.p0))
			    {
			    	req.deepContact = true;
			    	req.inSolidSpace = true;
			    	hit = req.hit = true;			    	
			    }
			}
			else{
				// they intersect, so get the contact points
				poly0verts[0] = b.p0; poly0verts[1] = b.p1; poly0verts[2] = b.p2;
				// The contact describes the triangle, which is the second argument here, so its
				// slot is the reverse of the usual idx0. That is slot 1 normally, and slot 0 when
				// test() swapped the pair.
				int i0 = flipBodyOrder ? 0 : 1;
				
				getPolyVsCirclePenetrationInfo(req.contacts[i0], b, poly0verts, 3, a);

				req.updateWeightedContactDepth();
				
				// no contacts results means we're deep in solid space
				if(req.contacts[0].numPoints == 0 && req.contacts[1].numPoints == 0){
			    	req.deepContact = true;
				}
				req.hit = true;
			}
		}
		
		return hit;
	}
	
	/**
	 * Nine edge pairs are tried. With no crossing, containment is checked with one vertex of each
	 * triangle, which is enough because a triangle inside another has all its vertices inside.
	 */
	public static boolean testTriangleVsTriangle(CollRequest req, CollPrimitive a, CollPrimitive b, boolean flipBodyOrder){
		boolean hit = false;

		// if we just want hit or not
		if((req.reqFlags&CollRequest.cGetFlags)==0){
		    if(getLineSegmentIntersect(null,a.p0,a.p1,b.p0,b.p1)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null,a.p0,a.p1,b.p1,b.p2)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null,a.p0,a.p1,b.p2,b.p0)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null,a.p1,a.p2,b.p0,b.p1)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null,a.p1,a.p2,b.p1,b.p2)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null,a.p1,a.p2,b.p2,b.p0)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null,a.p2,a.p0,b.p0,b.p1)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null,a.p2,a.p0,b.p1,b.p2)) {
		    	hit = req.hit = true;
		    }
		    else if(getLineSegmentIntersect(null,a.p2,a.p0,b.p2,b.p0)) {
		    	hit = req.hit = true;
		    }
		    else if(testPointVsTriangle(a, b.p0)){
		    	req.inSolidSpace = true;
		    	hit = req.hit = true;
		    }
		    else if(testPointVsTriangle(b, a.p0)){
		    	req.inSolidSpace = true;
		    	hit = req.hit = true;
		    }
		    else req.hit = false;				    	
		} 
		
		// if we need contact outputs (use penetration vec)
		else{		
			if(!(hit = getLineSegmentIntersect(null,a.p0,a.p1,b.p0,b.p1))){
			    if(!(hit = getLineSegmentIntersect(null,a.p0,a.p1,b.p1,b.p2))){
				    if(!(hit = getLineSegmentIntersect(null,a.p0,a.p1,b.p2,b.p0))){
					    if(!(hit = getLineSegmentIntersect(null,a.p1,a.p2,b.p0,b.p1))){
					    	if(!(hit = getLineSegmentIntersect(null,a.p1,a.p2,b.p1,b.p2))){
								if(!(hit = getLineSegmentIntersect(null,a.p1,a.p2,b.p2,b.p0))){
									if(!(hit = getLineSegmentIntersect(null,a.p2,a.p0,b.p0,b.p1))){
										if(!(hit = getLineSegmentIntersect(null,a.p2,a.p0,b.p1,b.p2))){
											hit = (getLineSegmentIntersect(null,a.p2,a.p0,b.p2,b.p0));
										}											
										}
				    					}
									}
				    			}
			    				}					    	
				    		}				    
					}				    
			// didn't hit, so check if we're inside
			if(!hit){
				// if either first vertex is in the other triangle then we're inside
			    if((hit = testPointVsTriangle(a, b.p0))){
			    	req.deepContact = req.inSolidSpace = req.hit = true;			    	
			    }
			    else if((hit = testPointVsTriangle(b, a.p0))){
			    	req.deepContact = req.inSolidSpace = req.hit = true;			    	
				}		    	
			}
			else{
				// build the vert lists of each
				poly0verts[0] = a.p0; poly0verts[1] = a.p1; poly0verts[2] = a.p2;
				poly1verts[0] = b.p0; poly1verts[1] = b.p1; poly1verts[2] = b.p2;
		
				int idx0 = flipBodyOrder ? 1 : 0, i1 = flipBodyOrder ? 0 : 1;
				
				// test both directions
				getPolyVsPolyPenetrationInfo(req.contacts[idx0], a, poly0verts, 3, b, poly1verts, 3);
				getPolyVsPolyPenetrationInfo(req.contacts[i1], b, poly1verts, 3, a, poly0verts, 3);
				
				req.updateWeightedContactDepth();				
				
				// no contacts results means we're deep in solid space
				if(req.contacts[0].numPoints == 0 && req.contacts[1].numPoints == 0){
			    	req.deepContact = true;
				}
				req.hit = true;
			}
		}
		
		return hit;
	}
	
	/**
	 * The values 0..3 each fit one hex digit, which test() relies on to build its pair key.
	 * ePrimNone is negative, so it never forms a matching key.
	 */
	public static final int ePrimNone = -1;
	public static final int ePrimAABB = 0;
	public static final int ePrimOBB = 1;
	public static final int ePrimCircle = 2;
	public static final int ePrimTriangle = 3;

	/**
	 * Angle in 0..0x00FFFFFF; transform masks sums back into this range.
	 */
	public int ang;
	public int primType;
	/**
	 * World bounds written by transform; every broad-phase check reads them.
	 */
	public int[] pmin = new int[2], pmax = new int[2];
	public int[] p0 = new int[2];
	/**
	 * p1 and p2 are used only by triangles.
	 */
	public int[] p1 = new int[2];
	public int[] p2 = new int[2];
	/**
	 * Half width for boxes, radius for circles.
	 */
	public int r0;
	/**
	 * Half height for boxes, squared radius (r0² in 16.16) for circles.
	 */
	public int r1;
	/**
	 * Signed 16.16 sine and cosine of ang, set only by initOBB and by the OBB branch of transform.
	 */
	public int fpCosAng,fpSinAng; 	
}

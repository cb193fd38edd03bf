/*
 * Fixed-capacity store of up to ten contact points, each with an inside point, a surface point and
 * depths, plus one normal and the index of the deepest point. copyTo replaces another contact's
 * points with this one's, while addTo appends them, dropping any past capacity and taking over the
 * normal when a deeper point arrives.
 */
package com.dorbeno.j2me.game;

public class CollContact {

	public static final int cMaxPoints = 10;

	public int[][]	fpPointInside;
	public int[][]	fpPointSurface;
	public int[] 	fpDepth;
	public int[] 	fpWeightedDepth;
	public int[] 	fpNormal;

	public int 		numPoints;
	/**
	 * An index into the point arrays, or -1 when no point is stored.
	 */
	public int 		deepest;

	public CollContact() {
		
		int i;
		
		fpPointInside 		= new int[cMaxPoints][];
		fpPointSurface 		= new int[cMaxPoints][];
		fpDepth 			= new int[cMaxPoints];
		fpWeightedDepth 	= new int[cMaxPoints];
		fpNormal 			= new int[2];

		for(i=0; i<cMaxPoints; i++) {
			fpPointInside[i] 	= new int[2];
			fpPointSurface[i] 	= new int[2];
		}
		
		reset();
		
	}
	
	public void reset() {
		
		numPoints 	= 0;
		deepest 	= -1;
		
	}

	public void copyTo(CollContact other) {
		
		int i;
		
		other.numPoints = numPoints;
		for(i=0; i<numPoints; i++) {
			
			other.fpPointInside[i][0] 		= fpPointInside[i][0];
			other.fpPointInside[i][1] 		= fpPointInside[i][1];
			other.fpPointSurface[i][0] 		= fpPointSurface[i][0];
			other.fpPointSurface[i][1] 		= fpPointSurface[i][1];
			other.fpDepth[i] 				= fpDepth[i];
			other.fpWeightedDepth[i] 		= fpWeightedDepth[i];
			
		}
		other.deepest 	= deepest;
		// With no points the other contact keeps its previous normal.
		if(numPoints > 0) {
			other.fpNormal[0] 	= fpNormal[0];
			other.fpNormal[1] 	= fpNormal[1];
		}
		
	}

	public void addTo(CollContact other) {
		
		int i, j;
		
		// Stops once other is full; remaining points are silently left out.
		for(i=0; (i<numPoints) && (other.numPoints < cMaxPoints); i++) {
			
			j = other.numPoints;
			
			other.numPoints++;

			other.fpPointInside[j][0] 		= fpPointInside[i][0];
			other.fpPointInside[j][1] 		= fpPointInside[i][1];
			other.fpPointSurface[j][0] 		= fpPointSurface[i][0];
			other.fpPointSurface[j][1] 		= fpPointSurface[i][1];
			other.fpDepth[j] 				= fpDepth[i];
			// Appended points get a weighted depth of zero rather than the source value.
			other.fpWeightedDepth[j] 		= 0;
			
			// Compares this contact's deepest point with other's; an empty other (deepest -1)
			// always takes the first appended point and this normal.
			if( (other.deepest < 0) || (fpDepth[deepest] > other.fpDepth[other.deepest]) ) {
				
				other.deepest 	= j;
				other.fpNormal[0] = fpNormal[0];
				other.fpNormal[1] = fpNormal[1];
				
			}
			
		}
		
	}
		
}

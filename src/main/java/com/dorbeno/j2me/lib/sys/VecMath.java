/*
 * Fixed-point vector helpers over int arrays in 16.16 format. Each length or distance method
 * converts components to float, works there with Math.sqrt, then packs the float back into 16.16
 * as integer part shifted left 16 OR-ed with the fraction times 65536. The toString methods print
 * through FixedPoint.toString_fp.
 */
package com.dorbeno.j2me.lib.sys;

public class VecMath {

	public final static String toString_v2(int[] vec) {
        return "["+FixedPoint.toString_fp(vec[0])+","+FixedPoint.toString_fp(vec[1])+"]";
	}

	public final static String toString_v3(int[] vec) {
        return "["+FixedPoint.toString_fp(vec[0])+","+FixedPoint.toString_fp(vec[1])+","+FixedPoint.toString_fp(vec[2])+"]";
	}
	
	/**
	 * Prints three consecutive entries per line, so the array needs nine entries; toString_m44
	 * does the same with four per line over sixteen.
	 */
	public final static String toString_m33(int[] mat) {
		String str = new String();
		for (int i=0; i<9; i+=3) {
			str += "["+FixedPoint.toString_fp(mat[i+0])+","+FixedPoint.toString_fp(mat[i+1])+","+FixedPoint.toString_fp(mat[i+2])+"]\n";
		}
		return str;
	}
	
	public final static String toString_m44(int[] mat) {
		String str = new String();
		for (int i=0; i<16; i+=4) {
			str += "["+FixedPoint.toString_fp(mat[i+0])+","+FixedPoint.toString_fp(mat[i+1])+","+FixedPoint.toString_fp(mat[i+2])+","+FixedPoint.toString_fp(mat[i+3])+"]\n";
		}
		return str;
	}
	    
    	public final static int len3d(int[] vec) {
    		// Multiplying by 1/65536 turns 16.16 into float; e.g. vec (196608, 262144, 0) is (3,
    		// 4, 0) with length 5.
    		float x = vec[0] * (1/65536.0f); 
    		float y = vec[1] * (1/65536.0f);
    		float z = vec[2] * (1/65536.0f);
    		float len = (float)Math.sqrt(x*x+y*y+z*z);
    		// Packing shifts the whole part left 16, so a result only fits below 32768; e.g. 5.0
    		// packs to 327680.
    		return (int)len<<16 | (int)((len-(int)len)*65536.0f);
    	}
    	
    	public final static int norm3d(int[] out, int[] vec) {
    		float x = vec[0] * (1/65536.0f); 
    		float y = vec[1] * (1/65536.0f);
    		float z = vec[2] * (1/65536.0f);
    		float lensq = x*x+y*y+z*z;
    		int result;
    		// A squared length below this threshold yields a zero vector and returns 0, so the
    		// 1/len step never runs on a near-zero length.
    		if (lensq < 0.00010681152f) {
    			out[0] = out[1] = out[2] = 0;
    			result = 0;
    		} else {
    			float len = (float)Math.sqrt(lensq);
    			// multiplies are faster than divides
    			float oolen = 1.0f / len;
    			x *= oolen;
    			y *= oolen;
    			z *= oolen;
    			// Convert back to fixed
    			out[0] = (int)x<<16 | (int)((x-(int)x)*65536.0f);
    			out[1] = (int)y<<16 | (int)((y-(int)y)*65536.0f);
    			out[2] = (int)z<<16 | (int)((z-(int)z)*65536.0f);
    			result = (int)len<<16 | (int)((len-(int)len)*65536.0f);
    		}
    		return result;
    	}    	
    	 
    	/**
    	 * e.g. (3.0, 4.0) as (196608, 262144) gives 5.0 packed as 327680.
    	 */
    	public final static int len2d(int[] vec) {
    		float x = vec[0] * (1/65536.0f); 
    		float y = vec[1] * (1/65536.0f); 
    		float len = (float)Math.sqrt(x*x+y*y);
    		return (int)len<<16 | (int)((len-(int)len)*65536.0f);
    	}
    	
    	public final static int norm2d(int[] out, int[] vec) {
    		float x = vec[0] * (1/65536.0f); 
    		float y = vec[1] * (1/65536.0f); 
    		float lensq = x*x+y*y;
    		int result;
    		if (lensq < 0.00010681152f) {
    			out[0] = out[1] = 0;
    			result = 0;
    		} else {
    			float len = (float)Math.sqrt(lensq);
    			// multiplies are faster than divides
    			float oolen = 1.0f / len;
    			x *= oolen;
    			y *= oolen;
    			// Convert back to fixed
    			out[0] = (int)x<<16 | (int)((x-(int)x)*65536.0f);
    			out[1] = (int)y<<16 | (int)((y-(int)y)*65536.0f);
    			result = (int)len<<16 | (int)((len-(int)len)*65536.0f);
    		}
    		return result;
    	}
    	
    	/**
    	 * Squared results grow fast; as with any packing here, only values below 32768 fit.
    	 */
    	public final static int lensq3d(int[] a) {
    		float x = a[0] * (1/65536.0f);
    		float y = a[1] * (1/65536.0f);
    		float z = a[2] * (1/65536.0f);
    		float lensq = x*x+y*y+z*z;
    		return (int)lensq<<16 | (int)((lensq-(int)lensq)*65536.0f);
    	}    	
    	
    	public final static int lensq2d(int[] a) {
    		float x = a[0] * (1/65536.0f);
    		float y = a[1] * (1/65536.0f);
    		float lensq = x*x+y*y;
    		return (int)lensq<<16 | (int)((lensq-(int)lensq)*65536.0f);
    	}
    	    	
    	public final static int distsq3d(int[] a, int[] b) {
    		// The difference is taken in 16.16 before conversion, so both arrays must share the
    		// same scale.
    		float x = (a[0]-b[0]) * (1/65536.0f);
    		float y = (a[1]-b[1]) * (1/65536.0f);
    		float z = (a[2]-b[2]) * (1/65536.0f);
    		float lensq = x*x+y*y+z*z;
    		return (int)lensq<<16 | (int)((lensq-(int)lensq)*65536.0f);
    	}    	
    	
    	public final static int distsq2d(int[] a, int[] b) {
    		float x = (a[0]-b[0])* (1/65536.0f);
    		float y = (a[1]-b[1])* (1/65536.0f);
    		float lensq = x*x+y*y;
    		return (int)lensq<<16 | (int)((lensq-(int)lensq)*65536.0f);
    	}    	
    	
    	public final static int dist3d(int[] a, int[] b) {
    		float x = (a[0]-b[0]) * (1/65536.0f);
    		float y = (a[1]-b[1]) * (1/65536.0f);
    		float z = (a[2]-b[2]) * (1/65536.0f);
    		float len = (float)Math.sqrt(x*x+y*y+z*z);
    		return (int)len<<16 | (int)((len-(int)len)*65536.0f);
    	}    	
    	
    	public final static int dist2d(int[] a, int[] b) {
    		float x = (a[0]-b[0]) * (1/65536.0f);
    		float y = (a[1]-b[1]) * (1/65536.0f);
    		float len = (float)Math.sqrt(x*x+y*y);
    		return (int)len<<16 | (int)((len-(int)len)*65536.0f);
    	}    	

}

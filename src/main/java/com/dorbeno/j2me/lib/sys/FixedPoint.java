/*
 * Provides 16.16 fixed-point math where 65536 stands for 1.0. startup() fills the shared sine and
 * arcsine tables from a resource, and sinLut and asinLut then interpolate between neighbouring
 * entries of those tables, so startup must run before either lookup. The other methods are
 * self-contained helpers for interpolation, square roots, bit masks and converting fixed-point
 * values to and from decimal text. asinLut also depends on a scalar that stringToFP parses when
 * the class initialises.
 */
package com.dorbeno.j2me.lib.sys;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FixedPoint
{
		public static final int HP_BITS = 16;
		public static final int fpOne = 1 << HP_BITS;
		public static final int cfpOne = 1 << HP_BITS;

		/**
		 * Both stay null until startup() runs, so a lookup before then fails on the null array.
		 */
		public static int sinlut[] = null;
        public static int asinlut[] = null;
		
    	// open the sin table lut file
    	public final static void startup()
    	{
    		Application app = Application.instance;
    		// openResourceAsStream cuts the name at the first dot, so this looks up the raw
    		// resource "/math" in the app's resource package.
    		InputStream inputstream = Application.openResourceAsStream("/math.bin");		
    		java.io.DataInputStream datain = new java.io.DataInputStream(inputstream);
    		int i;
            
    		// An IOException ends loading quietly; the arrays keep the entries read so far and
    		// zeros after that point.
    		try
    		{
    			
    			// read the sin table
    			short sinsize;
    			// DataInputStream reads big-endian data: a short count, then that many ints.
    			sinsize = datain.readShort();
    			sinlut = new int[sinsize];
    			for (i=0; i<sinsize; i++)
    			{
    				sinlut[i] = datain.readInt();
    			}
    			
    			
    			// read the asin table in
                short asinsize, asinsize2;
                asinsize = datain.readShort();
                // Two counts are summed to size one array; asinLut expects its second section to
                // start at index 65.
                asinsize2 = datain.readShort();
                asinlut = new int[asinsize+asinsize2];
    			
                for (i=0; i<asinsize+asinsize2; i++)
                {
                	asinlut[i] = datain.readInt();
                }
    	    	
    		}
    		catch (IOException e)
    		{

    		}
    	}    	
    	
    	// generic interpolation, progress = 0.0, returns val0, progress = 1.0, returns val1
    	// etc..

    	public final static int linearInterpolate(int t, int t0, int t1) {
    		int a = t1 - t0;
    		// t is a 16.16 fraction clamped to 0..1.0; e.g. t0=100, t1=300, t=32768 gives
    		// (200*32768>>16)+100 = 200.
    		t = (t < 0) ? 0 : (t > 65536) ? 65536 : t;
    		return (int)(((long)a * t) >> 16) + t0;
    	}

    	// sine lookup with linear interpolation, angle has 256 units per turn
    	public final static int sinLut(int fp_angle) {
    		// The integer part wraps to 0..255 and the low 16 bits weight the next entry, so angle
    		// 255 reads entry 256; e.g. 64.5 units averages entries 64 and 65.
    		int angle = (fp_angle >> 16) & 0xff;
    		int fp_frac = fp_angle & 0xffff;
    		return (int)(((long)sinlut[angle] * (65536 - fp_frac)) >> 16)
    			+ (int)(((long)sinlut[angle + 1] * fp_frac) >> 16);
    	}

    	// arcsine lookup with linear interpolation, result has 256 units per turn
    	public final static int asinLut(int fp_sin) {
    		int start = 0;
    		boolean neg = false;
    		if (fp_sin < 0)
    		{
    			fp_sin = -fp_sin;
    			neg = true;
    		}
    		
    		int fp_index;
    		// 85.33333 is 64/0.75, so 0.75 (49152) maps to index 64 in the first section; from
    		// there the fine section spreads 0.75..1.0 over indices 0..192 (16384*768 = 192<<16)
    		// starting at entry 65.
    		if (fp_sin < 49152)
    		{
    			// below 0.75 use the coarse part of the table
    			fp_index = (int)(((long)fp_sin * asinLutLowIndexScalar) >> 16);
    		}
    		else
    		{
    			// from 0.75 upwards use the fine part of the table
    			fp_index = (fp_sin - 49152) * 768;
    			start = 65;
    		}
    		
    		int fp_asin;
    		// At 1.0 or above the fine index reaches 192, and the result is fixed at 64<<16, a
    		// quarter of a 256-unit turn.
    		if (fp_index >= 12582912)
    		{
    			fp_asin = 4194304;
    		}
    		else
    		{
    			int index = fp_index >> 16;
    			int fp_frac = fp_index & 0xffff;
    			fp_asin = (int)(((long)asinlut[start + index] * (65536 - fp_frac)) >> 16)
    				+ (int)(((long)asinlut[start + index + 1] * fp_frac) >> 16);
    		}
    		// Arcsine is odd, so negative inputs use the positive value with the sign restored.
    		return neg ? -fp_asin : fp_asin;
    	}

    	// fixed point square root, one bit at a time
    	public final static int sqrt_bits(int sqr) {
    		// Greedy root: each step size, from max(sqr, 1.0) halving to 1, is added when
    		// (root+bit)^2-root^2 still fits in the remainder; e.g. sqr=4.0 rejects 4.0 (step
    		// 16.0), accepts 2.0 (step 4.0), returns 131072.
    		int bit = (sqr > 65536) ? sqr : 65536;
    		int rem = sqr;
    		int root = 0;
    		do
    		{
    			long step = ((long)bit * ((root << 1) + bit)) >> 16;
    			if (step <= rem)
    			{
    				rem = (int)(rem - step);
    				root += bit;
    			}
    			bit >>= 1;
    		}
    		while (bit != 0);
    		return root;
    	}

    	/**
    	 * Same method with long arithmetic, so squares beyond the int range can be passed; the
    	 * root is cast back to int.
    	 */
    	public final static int sqrt_bits(long sqr) {
    		long bit = (sqr > 65536L) ? sqr : 65536L;
    		long rem = sqr;
    		long root = 0L;
    		do
    		{
    			long step = (((root << 1) + bit) * bit) >> 16;
    			if (step <= rem)
    			{
    				rem -= step;
    				root += bit;
    			}
    			bit >>= 1;
    		}
    		while (bit != 0L);
    		return (int)root;
    	}
    	
    	// count the set bits in a mask
    	public static int getBitCount(int i)
    	{
    		// Parallel popcount: adds bits in pairs, then nibbles, then bytes, and the multiply
    		// sums all bytes into the top one; e.g. 0b1011 gives 3.
    		i = i - ((i >> 1) & 0x55555555);
    		i = (i & 0x33333333) + ((i >> 2) & 0x33333333);
    		return (((i + (i >> 4)) & 0x0F0F0F0F) * 0x01010101) >> 24;
    	}
    	
    	/**
    	 * Parsed as 8533333<<16 / 100000 = 5592405 when the class initialises.
    	 */
    	private final static int asinLutLowIndexScalar = stringToFP("85.33333"); 
    	
    	// get a position of a bit in a mask
    	public static int getPrevSetBit(int mask, int index)
    	{
    		// iterate downwards looking for the set
    		if (mask == 0 || index == 0)
    			return -1;

    		// Returns the highest set bit strictly below index; -1 searches from bit 31, and index
    		// 0 has nothing below it.
    		if (index == -1)
    			index = 31;
    		else
    			index--;
    		
    		int nibtest;
    		int biti = index >> 2;
    		// Empty nibbles are skipped whole; only the first nibble is entered below bit 3. E.g.
    		// mask 0b10010, index 4 checks bits 3..0 and returns 1.
    		for (int i=biti; i>=0; i--)
    		{
    			nibtest = 15 << (i << 2);
    			if ((nibtest & mask) != 0)
    			{
    				int sbit = 3;
    				if (biti == i)
    				{
    					sbit = index&3;
    				}
    				
    				for (int b = sbit; b>=0; b--)
    				{
    					int seek = (i << 2) + b;
    					if (((1 << seek) & mask) != 0)
    					{
    						return seek;
    					}
    				}
    				
    			}
    		}
    		
    		return -1;
    	}
    	
    	// get a position of a bit in a mask
    	public static int getNextSetBit(int mask, int index)
    	{
    		// iterate upwards looking for the set
    		if (mask == 0 || index == 31)
    			return -1;

    		// Returns the lowest set bit strictly above index, so -1 starts at bit 0; e.g. mask
    		// 0x100, index 3 skips nibble 1 and returns 8.
    		index++;		// start from the next one.
    		
    		int nibtest;
    		int biti = index >> 2;
    		for (int i=biti; i<8; i++)
    		{
    			nibtest = 15 << (i << 2);
    			if ((nibtest & mask) != 0)
    			{
    				int sbit = 0;
    				int ebit = 4;
    				if (biti == i)
    				{
    					sbit = index&3;
    				}
    				
    				for (int b = sbit; b<ebit; b++)
    				{
    					int seek = (i << 2) + b;
    					if (((1 << seek) & mask) != 0)
    					{
    						return seek;
    					}
    				}
    				
    			}
    		}
    		
    		return -1;
    	}
    	
    	public static String maskToString(int mask, int nbits)
    	{
    		String s = "";
    		// Prints nbits digits, most significant first, with a space after every bit position
    		// divisible by 8; e.g. mask 5, nbits 4 gives "0101 ".
    		for (int i=nbits-1; i>=0; i--)
    		{
    			if (((1 << i) & mask) != 0)
    			{
    				s = s.concat("1");
    			}
    			else
    			{
    				s = s.concat("0");
    			}
    			
    			if ((i&7)==0)
    				s = s.concat(" ");
    		}
    		
    		return s;
    	}

    	public final static String toString_fp(int fp) {
        	
        	boolean negative = (fp < 0) ? true : false;
        	
        	if (negative) fp = -fp;
        	
        	// The fraction becomes five truncated decimal digits, zero-padded; e.g. -98304 gives
        	// "-1.50000".
        	long decimals = ((((long)fp) & 65535L) * 100000L) / 65536L;
        	
        	String decminls = "";
        	
        	if (decimals < 10L) decminls = "0000";
        	else if (decimals < 100L) decminls = "000";
        	else if (decimals < 1000L) decminls = "00";
        	else if (decimals < 10000L) decminls = "0";
        	
        	return (negative ? "-":"") +
        		(fp>>16) +
        		"." +
        		decminls +
        		decimals;
        }
    	
    	/**
    	 * Digits count toward the fraction only after a dot, a minus sign anywhere negates, and
    	 * other characters are ignored; the integer result must stay below 32768 to survive the
    	 * shift.
    	 */
    	public final static int stringToFP(String str) {
    		int num, denom;
    		num = denom = 0;
        	boolean flip = false;
        	
    		for (int i = 0; i < str.length(); i++)
    		{
    			char c = str.charAt(i);
    			
    			if (c == '.')
    			{
    				denom = 1;
    			}
    			else if (c == '-')
    			{
    				flip = true;
    			}
    			else if (c >= '0' && c <= '9')
    			{
    				num *= 10;
    				denom *= 10;
    				num += c - '0';
    			}
    		}
    		if (flip) num = -num;
    		// A trailing dot leaves denom at 1, which is handled as a whole number; e.g. "2."
    		// gives 131072.
    		if (denom > 1)
    			return (int)((((long)num)<<16) / (denom));
    		else
    			return num<<16;
    	}      	
}

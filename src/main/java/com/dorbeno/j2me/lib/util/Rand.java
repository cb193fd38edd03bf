package com.dorbeno.j2me.lib.util;

/*
 * Seeded pseudo-random numbers (xorshift), giving non-negative 31-bit values
 * with good low bits.
 */
public class Rand
{
	private int seed = 0x2545F491;

	public void setSeed(int s)
	{
		seed = (s == 0) ? 0x2545F491 : s;
	}

	public int val()
	{
		seed ^= seed << 13;
		seed ^= seed >>> 17;
		seed ^= seed << 5;
		return seed >>> 1;
	}
}

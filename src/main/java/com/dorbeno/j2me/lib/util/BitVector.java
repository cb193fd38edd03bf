/*
 * Stores a fixed number of bits packed 32 to an int word, with bit n in word n>>5 at position
 * n&31. It supports single-bit access, whole-vector OR, AND and XOR against another vector, and
 * reading or writing through a data stream. The bitwise operations walk this vector's words and
 * read the same number of words from the other vector. load and save share one format: the bit
 * count, then one int per word.
 */
package com.dorbeno.j2me.lib.util;

import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 * Implements a BitVector of arbitrary size.
 * 
 * Example usage:
 *    BitVector bits = new BitVector(50);
 *    bits.setBit(15);
 */
public class BitVector
{
	private int m_size;
	private int m_array[];

	public BitVector(int size)
	{
		// Starting from zero makes resize see a change for any positive size, so the word array
		// gets allocated.
		m_size = 0;
		m_array = null;
		resize(size);
	}

	public BitVector(int size, int[] data)
	{
		m_size = 0;
		m_array = null;
		// setData copies into the array sized just above, so data may hold no more words than size
		// needs.
		resize(size);
		setData(data);
	}
	
	public String toString()
	{
		String ret = new String();
		if (m_array != null)
			for (int i=m_array.length-1; i >= 0; i--)
				ret = ret.concat(FixedPoint.maskToString(m_array[i], 32).concat(" "));
		return ret;
	}
	
	public void resize(int size)
	{
		if (m_size != size)
		{
			m_size = size;
	
			int newSize;
			// Rounds up to whole words: 50 bits gives 49/32+1 = 2 words, 32 gives 1 and 33 gives
			// 2. A size of zero or less drops the array.
			if (size > 0)
				newSize = (size-1) / 32 + 1;
			else
			{
				newSize = 0;
				m_array = null;
			}
				
			if (newSize > 0)
			{
				int[] newarray = new int[newSize];
		
				int min;
				// Copies the smaller of the old and new word counts, so growing keeps every bit
				// and shrinking keeps the low words.
				if (newSize < ((m_array != null) ? m_array.length : 0))
					min = newSize;
				else if (m_array != null)
					min = m_array.length;
				else
					min=0;
					
				for (int i=0; i<min; i++)
					newarray[i] = m_array[i];
						
				m_array = newarray;				
			}
		}
	}

	public void clear()			{	for (int i=0; i < m_array.length; i++)		m_array[i] = 0;	}
	/**
	 * Bit 37 sits in word 37>>5 = 1 at position 37&31 = 5. The index is not compared with size.
	 */
	public void setBit(int bit)	{	m_array[bit>>5] |= 	(1<<(bit & 0x1F));	}
	public boolean isBitSet(int bit) 	{	return 	(m_array[bit>>5] & (1<<(bit & 0x1F))) != 0;	}
	public void flipBit(int bit)	{	m_array[bit>>5] ^= 	(1<<(bit & 0x1F));	}
	public void clearBit(int bit)	{	m_array[bit>>5] &= ~(1<<(bit & 0x1F));	}
	
	public void setData(int[] data)
	{
		for (int i=0; i < data.length; i++)
			m_array[i] = data[i];
	}
	/**
	 * Returns the live word array, so writes through it change this vector. The bitwise operations
	 * read the other vector this way.
	 */
	public int[] getData()		{ return m_array; }
	
	public int size()			{ return m_size; }
	public boolean anySet()
	{
		for (int i=0; i<m_array.length; i++)
			if (m_array[i] != 0)
				return true;
		return false;
	}

	public boolean noneSet()
	{
		for (int i=0; i<m_array.length; i++)
			if (m_array[i] != 0)
				return false;
		return true;
	}

	/**
	 * Tests one bit at a time from from up to size-1.
	 */
	public int getNextSetBit(int from)
	{
		for (int i=from; i<m_size; i++)
			if (isBitSet(i))
				return i;
		return -1;
	}
	
	public void performOR(BitVector rhs)
	{
		int rhsData[] = rhs.getData();
		
		for (int i=0; i<m_array.length; i++)
			m_array[i] |= rhsData[i];
	}

	public void performAND(BitVector rhs)
	{
		int rhsData[] = rhs.getData();

		for (int i=0; i<m_array.length; i++)
			m_array[i] &= rhsData[i];
	}

	public void performXOR(BitVector rhs)
	{
		int rhsData[] = rhs.getData();

		for (int i=0; i<m_array.length; i++)
			m_array[i] ^= rhsData[i];
	}

	/**
	 * XOR then AND leaves rhs & ~this, the bits set only in rhs. For example, this 1100 and rhs
	 * 1010 give 0110, then 0010.
	 */
	public void inverseIntersection(BitVector rhs)
	{
		performXOR(rhs);
		performAND(rhs);
	}
	
	/**
	 * A count of zero or less leaves no array, so no words are read, matching what save writes.
	 */
	public void load(DataInputStream stream) throws IOException
	{
		int size = stream.readInt();
		resize(size);

		for (int i=0; m_array != null && i < m_array.length; i++)
			m_array[i] = stream.readInt();
	}

	public void save(DataOutputStream stream) throws IOException
	{
		stream.writeInt(m_size);
		
		for (int i=0; m_array != null && i < m_array.length; i++)
			stream.writeInt(m_array[i]);
	}
}

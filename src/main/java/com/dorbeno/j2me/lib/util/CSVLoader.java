package com.dorbeno.j2me.lib.util;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a binary table: a short column count, a short row count, a heading and type byte per
 * column, then all rows of each column in turn.
 */
public class CSVLoader
{
	public static final byte cTypeUnknown = 0;
	public static final byte cTypeString = 1;
	public static final byte cTypeByte = 2;
	public static final byte cTypeShort = 3;
	public static final byte cTypeInteger = 4;
	public static final byte cTypeLong = 5;
	public static final byte cTypeFloat = 6;
	public static final byte cTypeDouble = 7;
		
	public static String[] loadCSV(String filename, Vector outColumns)
	{
		// Loads a CSV file from the JAR
		// @param filename CSV filename with full path
		// @param outColumns A Vector to load and store column information.  Data is stored in the following form:
		// outColumns[x] - contains data from a column.
		// outColumns[column][line] - contains the actual data
		// NOTE The returned data must be carefully cast to access the correct data.
		// @return a String[] containing the column headings (if available) or null on error.

		// Open CSV
		DataInputStream datain = null;
		short columns,rows;
		String strHeadings[];
		
		try
		{
			InputStream inputstream = Application.openResourceAsStream(filename);
			datain = new DataInputStream(inputstream);
			
			columns = datain.readShort();
			rows = datain.readShort();
			strHeadings = new String[columns];
		}
		catch (Exception e)
		{
			// An open or header failure returns before anything is added to outColumns.
			return null;
		}

		try
		{
			// Read in data
			byte dataType[] = new byte[columns];
			int i,j;
			for (i=0; i<columns; i++)
			{
				strHeadings[i] = datain.readUTF();
				dataType[i] = datain.readByte();
			
				// Only string, byte and short columns are read; every other type code aborts the
				// load.
				switch(dataType[i])
				{
					case cTypeString:
						String str_array[] = new String[rows];
						outColumns.addElement(str_array);
						break;
	
					case cTypeByte:
						byte byte_array[] = new byte[rows];
						outColumns.addElement(byte_array);
						break;
	
					case cTypeShort:
						short short_array[] = new short[rows];
						outColumns.addElement(short_array);
						break;
				
					default: throw new Exception("Error - unknown datatype in binary CSV file: " + dataType[i]);
				}
			}

			// Load in the data
			for (i=0; i<columns; i++)
				switch(dataType[i])
				{
					case cTypeString:
						// elementAt(i) assumes outColumns was empty on entry, so that column i is
						// element i.
						String str_array[] = (String[])outColumns.elementAt(i);
						for (j=0; j<rows; j++)
							str_array[j] = datain.readUTF();
						break;
					
					case cTypeByte:
						byte byte_array[] = (byte[])outColumns.elementAt(i);
						for (j=0; j<rows; j++)
							byte_array[j] = datain.readByte();
						break;
						
					case cTypeShort:
						short short_array[] = (short[])outColumns.elementAt(i);
						for (j=0; j<rows; j++)
							short_array[j] = datain.readShort();
						break;
						
					default: throw new Exception("Error - unknown datatype in binary CSV file: " + dataType[i]);
				}
		}
		catch (Exception e)
		{
			// Arrays already added to outColumns stay there when this returns null.
			return null;
		}
		
		return strHeadings;
	}
	
	/**
	 * The cast must match the column's type byte, or a ClassCastException follows.
	 */
	public static byte[] getCSVByteArray(Vector columns, int column)
	{
		return (byte[])columns.elementAt(column);
	}
	
	public static short[] getCSVShortArray(Vector columns, int column)
	{
		return (short[])columns.elementAt(column);
	}
	
	public static String[] getCSVStringArray(Vector columns, int column)
	{
		return (String[])columns.elementAt(column);
	}
	
}

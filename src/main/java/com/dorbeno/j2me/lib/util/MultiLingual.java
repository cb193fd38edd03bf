/*
 * Loads a localised text resource and keeps only the selected language's lines, each re-encoded
 * with DataOutputStream.writeUTF so that get can decode it with readUTF. The resource holds the
 * language and line counts as shorts, then a short and a long name per language, then every
 * language's lines in order. lang selects the language. A value of -1 triggers locale detection
 * during load, and setLanguage reloads the file. loadLocale and saveLocale persist the index as a
 * short.
 */
package com.dorbeno.j2me.lib.util;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MultiLingual
{
	public static int lang=-1;
	public static String filename;
	public static int lines=0, languages=0;
	public static String[] language;
	public static final String getShortLanguageName() { return language[lang]; }
	public static String[] languageLongName;
	
	public static byte[][] textdata;		// Array of lines of text strings
											// All text for the current language is converted into UTF-8 for faster rendering

	public static void load(String fn)
	{
		filename = fn;
		int l,i;
		InputStream inputstream = Application.openResourceAsStream(fn);
		DataInputStream datain = new DataInputStream(inputstream);
		
		try
		{
			languages = datain.readShort();
			lines = datain.readShort();

			// The arrays are made only on the first load, so later reloads through setLanguage
			// reuse them at the first file's counts.
			if (language == null)
			{
				language = new String[languages];
				languageLongName = new String[languages];
				textdata = new byte[lines][];
			}

			for (l=0; l<language.length; l++)
			{
				language[l] = datain.readUTF();
				languageLongName[l] = datain.readUTF();
			}

			if (lang == -1)
				autodetectLanguage();
			
			int total_bytes=0,total_chars=0;

			// Languages are stored one after another, so every earlier language's lines are read
			// and discarded to reach lang.
			for (l = 0; l <= lang; l++)
				for (i = 0; i < lines; i++)
				{
					String line = datain.readUTF();
					
					if (l == lang)
					{
						// Convert to UTF-8 byte data
			            ByteArrayOutputStream baos = new ByteArrayOutputStream();
			            DataOutputStream dos = new DataOutputStream(baos);
			            dos.writeUTF(line);

			            textdata[i] = baos.toByteArray();

			            total_bytes += textdata[i].length;
			            total_chars += line.length();
					}
				}

			datain.close();
			inputstream.close();
		}
		catch (IOException e) {}
	}
	
	public static void autodetectLanguage()
	{
		String locale = System.getProperty("microedition.locale");
		int l;
		
		// Matches the device locale against each short name as a prefix, so a locale of en-GB
		// selects a language named en. The first match wins, and no match falls back to language
		// 0.
		for (l=0; l<languages; l++)
		{
			if (locale.startsWith(language[l]))
			{
				lang = l;
				break;
			}
		}
		
		if (lang == -1)
			lang = 0;
	}

	public static void	setLanguage(int l)				{	lang = l;  load(filename);	}
	
	public static void loadLocale(DataInputStream inputStream)	throws IOException
	{	
		try
		{
			// Only sets the index. The text stays as loaded until load or setLanguage runs again.
			lang = inputStream.readShort();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void saveLocale(DataOutputStream dataStream)
	{
		try
		{
			dataStream.writeShort(lang);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}

	public static final String get(int line)
	{
		if (line < 0 || line >= lines)
			return "XX LANGUAGE ERROR XX";
		else
		{
			try
			{
				ByteArrayInputStream bais = new ByteArrayInputStream (textdata[line]);
	            DataInputStream dis = new DataInputStream (bais);
				return dis.readUTF();
			}
			catch (Exception e)
			{
				return e.toString();
			}
		}
	}
}

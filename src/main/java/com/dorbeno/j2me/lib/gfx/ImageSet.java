/*
 * Reads a binary index resource that describes named image sequences, where each frame is a
 * rectangle inside a numbered PNG, and keeps the sequences in a per-set table keyed by name. The
 * constructor registers every set in a static list and then parses the index. Frames can have
 * their PNG loaded at once through loadImage, which first reuses an image already held by any
 * registered set. A one-slot static cache holds the image most recently requested by name. Font
 * sets also append one character per frame to a static string that BitmapFont takes over, so a
 * font must be built right after its set is loaded.
 */
package com.dorbeno.j2me.lib.gfx;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.j2meImage;

// A set of image sequences, read from a binary .idx index file

public class ImageSet {

	/**
	 * Holds the image last returned by getImageSet, under the name in imagesetname; a request for
	 * any other name replaces it.
	 */
	private static j2meImage imagesetimage = null;

	/**
	 * Every ImageSet constructed so far, in construction order, minus those removed by destruct.
	 */
	private static Vector vecImagesets = new Vector();

	/**
	 * Maps each sequence name in the index to its ImageSequence; if a name appears twice, only the
	 * last one parsed is kept.
	 */
	private Hashtable hashImageSeqCache = new Hashtable();

	/**
	 * Static, so all sets share it: each constructor resets it to empty, and each frame of a font
	 * set adds one character.
	 */
	public static String	sCharacters;
	
	public byte 	flags;
	public static final byte	cFlagIsAFont = 			0x0001;
	public static final byte	cFlagContainsOffsets = 	0x0002;
	public static final byte	cFlagContainsSlicedImages = 0x0004;

	/**
	 * Per-frame record flags: the X and Y bits each add an offset and size pair after the
	 * rectangle, and the slice bit selects the short, size-only rectangle form.
	 */
	public static final byte	cRecordFlagXCropped = 	0x01;
	public static final byte	cRecordFlagYCropped = 	0x02;
	public static final byte	cRecordFlagSliceIndex= 	0x04;

	private String	source_is_anim[] = null;

	public static int totalVideoMemoryUsed = 0;
	/**
	 * Constructor
	 * 
	 * @param resourcename
	 * @param loadImages
	 */
	public ImageSet(String resourcename, boolean loadImages) {

		sCharacters = "";

		InputStream is = null;
		
		is = Application.openResourceAsStream(resourcename + ".idx");

		// Registers the set before loading, so a set whose index resource is missing still stays
		// in the global list until destruct.
		vecImagesets.addElement(this);
		
		if (is != null)
		{
			loadImageSetBinary(resourcename, is, loadImages);
		}
		
		Application.gc();
	}

	
	private void loadImageSetBinary(String resourcename, InputStream is, boolean loadImages)
	{
		DataInputStream	df = new DataInputStream(is);
		
		Application.printMemoryStatus();
		int sNumFiles, sNumEntries, sNumAnimationFrames;
		
		String				strAnimationName;
		String				full_texture_filename;
		String				nameImageSet;
		
		ImageSequence		currentimageseq;
		
		// Drops the first character and everything from the first dot, so "/ui.set" gives "ui"; a
		// name with no dot makes substring throw outside the try.
		int				dot = resourcename.indexOf(".");
		nameImageSet = resourcename.substring(1, dot);

		try {
			// endianess check
			df.readShort();
			
			flags = df.readByte();

			sNumFiles = df.readShort();
			sNumEntries = df.readShort();
			
			// the entry count covers the frames of all animations
			int entry = 0;
			// Each pass reads one sequence header and all its frames, and entry rises once per
			// frame, so 5 entries split as 3 and 2 frames end after two passes.
			while (entry < sNumEntries)
			{
				sNumAnimationFrames = df.readShort();
				strAnimationName = df.readUTF();
				
				currentimageseq = (ImageSequence)hashImageSeqCache.get(strAnimationName);
				currentimageseq = new ImageSequence();
				hashImageSeqCache.put(strAnimationName, currentimageseq);
				currentimageseq.setup(flags, sNumAnimationFrames, sNumFiles);

				for(int j=0; j<sNumAnimationFrames; j++)
				{
					byte sMapsToFile;
					
					sMapsToFile = df.readByte();

					// File names are the set name plus a two-digit index: 3 becomes "ui_03.png"
					// and 12 becomes "ui_12.png".
					int animationframe_index = df.readByte();
					if (animationframe_index > 9)
					{
						full_texture_filename = nameImageSet + "_" + animationframe_index + ".png";
					}
					else
					{
						full_texture_filename = nameImageSet + "_0" + animationframe_index + ".png";
					}

					currentimageseq.addImageIfNew(full_texture_filename);
					// Only a sequence that keeps an imageIndex array records which of its file
					// names frame j uses, narrowed to a byte.
					if (currentimageseq.imageIndex != null)
					{
						currentimageseq.imageIndex[j] = (byte)currentimageseq.getImageIndex(full_texture_filename);
					}
					
					int x = 0;
					int y = 0;
					int w;
					int h;
					
					// The three trailing shorts are read and dropped only to keep the stream
					// aligned with the following fields.
					if ((sMapsToFile & cRecordFlagSliceIndex) != 0)
					{
						// this is a slice: only the size is stored, followed by three unused values
						w = df.readByte();
						h = df.readByte();

						for(int u=0; u<3; u++)
						{
							df.readShort();
						}
					}
					else
					{
						// this is a true cropping, no record
						x = df.readShort();
						y = df.readShort();
						w = df.readShort();
						h = df.readShort();
					}
					
					int		offsetx = 0;
					int		offsety = 0;
					int		offsetw = 0;
					int		offseth = 0;
					
					// The offset pairs follow the rectangle, X pair before Y pair, and stay zero
					// when their bit is clear.
					if ((sMapsToFile & cRecordFlagXCropped) != 0)
					{
						offsetx = df.readShort();
						offsetw = df.readShort();
					}

					if ((sMapsToFile & cRecordFlagYCropped) != 0)
					{
						offsety = df.readShort();
						offseth = df.readShort();
					}
					
					short charCode = -1;
					
					if((flags & cFlagIsAFont) != 0)
					{
						charCode = df.readShort();
					}
					
					currentimageseq.setRect(j, x, y, w, h, offsetx, offsety, offsetw, offseth);
					
					if(loadImages)
					{
						loadImage(currentimageseq, j);
					}
					
					if((flags & cFlagIsAFont) != 0)
					{
						// BitmapFont later treats the position of each character in this string as
						// a frame number of its font sequence.
						sCharacters += (char)charCode;
					}
					
					entry++;
				}
			} // while animations


			// sliced images
			if((flags & cFlagContainsSlicedImages) != 0)
			{
				sNumEntries = df.readShort();
				
				entry = 0;
				while (entry < sNumEntries)
				{
					sNumAnimationFrames = df.readShort();
					
					strAnimationName = df.readUTF();
					
					currentimageseq = (ImageSequence)hashImageSeqCache.get(strAnimationName);
					currentimageseq = new ImageSequence();
					hashImageSeqCache.put(strAnimationName, currentimageseq);
					
					currentimageseq.setup((byte)0, sNumAnimationFrames, 1);
					
					
					for(int j=0; j<sNumAnimationFrames; j++)
					{					
						int x, y, w, h;
						
						x = df.readShort();
						y = df.readShort();
						w = df.readShort();
						h = df.readShort();

						currentimageseq.setRect(j, x, y, w, h, 0, 0, 0, 0);	
						
						entry++;
					}
				}
			}

			df.close();
		} 
		catch (IOException e) 
		{
			
		}
		Application.printMemoryStatus();

	}
	
	/**
	 * Stops findImageGlobal from searching this set; its sequences still hold any images they
	 * loaded.
	 */
	public void destruct()
	{
		vecImagesets.removeElement(this);
	}
	
	/**
	 * 
	 * @return int number of frames of an animations, if animation not found -1
	 */
	public int getNumFrames (String strAnimationName)
	{
		ImageSequence	currentimageseq;

		currentimageseq = (ImageSequence)hashImageSeqCache.get(strAnimationName);
		if (currentimageseq == null)
			return -1;

		return currentimageseq.numFrames;
	}	

	/**
	 * Returns an image already held by a registered set under this exact path, and only otherwise
	 * runs gc and creates it.
	 */
	public static j2meImage loadImage(String filename)
	{
		j2meImage image;
		
		image = findImageGlobal(filename);
		
		if (image == null)
		{
			Application.gc();
			Application.printMemoryStatus();
			image = j2meImage.createImage(filename);
			
			Application.printMemoryStatus();
		}	
		
		return image;
	}	

	/*
	 * 
	 * @return ImageSequence if the animation exists
	 */
	public ImageSequence getImageSequence(String strImageSequenceName)
	{
		ImageSequence	currentimageseq;
		
		currentimageseq = (ImageSequence)hashImageSeqCache.get(strImageSequenceName);

		return currentimageseq;
	}	

	
	/**
	 * Create an image from the given rect of the named imageset image.
	 * 
	 * @return j2meImage, or null if the imageset image is not available
	 */
	public static j2meImage makeImage(String str, ClipRect clip)
	{
		j2meImage image = null;

		image = getImageSet(str);

		if (image != null)
		{
			int mwidth, mheight;
			// The width is clamped to the image's right edge: x0 10 and w 50 on a 40-pixel-wide
			// image give min(60, 40) - 10 = 30; the height is clamped the same way.
			mwidth = (clip.x0+clip.w < image.getWidth() ? clip.x0+clip.w : image.getWidth()) - clip.x0; 
			mheight = (clip.y0+clip.h < image.getHeight() ? clip.y0+clip.h : image.getHeight()) - clip.y0;

			
			image = j2meImage.createImage(image, clip.x0, clip.y0, mwidth, mheight, 0);
		}
		
		return image;
	}


	
	/**
	 * Find out the name of the animation someone is looking for.
	 * Extract the animation name from the string.
	 * 
	 * Takes the part between the first forward slash and the following underscore.
	 * 
	 */
	private String getSequenceName(String name)
	{
		String strSequenceName = null;

		try
		{
			// For "ui/button_01.png" this gives "button"; if no underscore follows the slash,
			// substring throws, the trace is printed and null is returned.
			int index = name.indexOf('/');
			int index2 = name.indexOf('_', index);
			strSequenceName = new String(name.substring(index + 1, index2));
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return strSequenceName;
	}

	/**
	 * Extract the imageset name from the string.
	 * 
	 * Takes the part up to the first forward slash.
	 * 
	 */
	private String getImageSetName(String name)
	{
		String strTextureName = null;

		int start = 0;
		// For "ui/button_01.png" this gives "ui"; a name with no slash throws from substring
		// uncaught.
		int index = name.indexOf('/', start);

		strTextureName = new String(name.substring(start, index));

		return strTextureName;
	}

	/**
	 * See if the texture was already loaded and if it was, this image will be
	 * returned.
	 * 
	 * Else, a new one is loaded.
	 * 
	 * @param textureName
	 * @return texture
	 */
	public static j2meImage getImageSet(String textureName)
	{
		// A name match reuses the held image; any other name loads "/" plus the name, which can
		// still reuse a copy held by a registered set.
		if (imagesetimage == null || imagesetname.compareTo(textureName) != 0)
		{
			imagesetimage = null;
			imagesetimage = loadImage("/" + textureName);
			imagesetname = textureName;
		}

		return imagesetimage;
	}
	private static String imagesetname;


	public static void loadImage(ImageSequence imgseq, int framenumber)
	{
		String filename;
		byte image_frame_index = 0;
				
		
		// Without an imageIndex, every frame uses file slot 0; a filled slot is left as it is, so
		// frames sharing a file load it once.
		if ((imgseq.imageIndex != null))
		{
			image_frame_index = imgseq.imageIndex[framenumber];
		}
		if (imgseq.imageFrame[image_frame_index] == null)
		{
			filename = (String)imgseq.vecImageFilenames.elementAt(image_frame_index);
			imgseq.imageFrame[image_frame_index] = getImageSet(filename);
		}
	}

	/**
	 * Unload all images set from this imageset.
	 * 
	 */
	public void unloadImages()
	{
		ImageSequence seq;
		Enumeration seqs = hashImageSeqCache.elements();
		
		while(seqs.hasMoreElements())
		{
			seq = (ImageSequence)seqs.nextElement();
			seq.unload();
		}
	}

	
	/**
	 * Reload all images set from this imageset.
	 * 
	 */
	public void reloadImages()
	{
		ImageSequence seq;
		Enumeration seqs = hashImageSeqCache.elements();
		
		while (seqs.hasMoreElements())
		{
			seq = (ImageSequence)seqs.nextElement();
			seq.reload();
		}
	}
	
	
	// search all imagesets
	// finds first occurence 
	public static j2meImage findImageGlobal(String textureName)
	{
		ImageSet imageSet;
		j2meImage image;
		
		// Sets are searched in registration order and the first loaded match wins.
		for(int i=0; i<vecImagesets.size(); i++)
		{
			imageSet = (ImageSet)vecImagesets.elementAt(i);
			image = imageSet.findImage(textureName);
			if (image != null)
			{
				return image;
			}
		}
		
		return null;
	}
	
	
	// find image in this imageset imageseq hash table
	// based on the filename lookup
	public j2meImage findImage(String textureName)
	{
		ImageSequence seq;
		Enumeration seqs = hashImageSeqCache.elements();
		
		String filename;
				
		while(seqs.hasMoreElements())
		{
			seq = (ImageSequence)seqs.nextElement();
			
			int i = 0;
			while (i < seq.vecImageFilenames.size()) {
				filename = (String)seq.vecImageFilenames.elementAt(i);
				
				// Only loaded slots count; stored names lack the leading slash that callers pass,
				// which is why "/" is prefixed.
				if (seq.imageFrame[i] != null)
				{
					if (textureName.equals("/" + filename))
					{
						return seq.imageFrame[i];
					}
				}
				
				i++;
			}
		}		
		return null;
	}

	
	public void printResidentImages()
	{
		ImageSequence seq;
		// Keyed by image, so an image shared by several frames or sequences is counted once.
		Hashtable hashNames = new Hashtable();
		Enumeration seqs = hashImageSeqCache.elements();
		
		String filename;
				
		while(seqs.hasMoreElements())
		{
			seq = (ImageSequence)seqs.nextElement();
			
			int i = 0;
			while (i < seq.vecImageFilenames.size()) {
				if (seq.imageFrame[i] != null)
				{
					hashNames.put(seq.imageFrame[i], seq.vecImageFilenames.elementAt(i));
				}
				
				i++;
			}
		}		
		
		seqs = hashNames.elements();
		
		// Values and keys of the same unmodified table are walked side by side, pairing them by
		// position.
		Enumeration seqskey = hashNames.keys();
		
		while(seqs.hasMoreElements())
		{
			filename = (String)seqs.nextElement();
			
			j2meImage image = (j2meImage)seqskey.nextElement();
			
			int bytes_used = image.vramFootprint;
			totalVideoMemoryUsed += bytes_used;
		}
	}

	public static void printResidentImagesGlobal()
	{
		// Reset here because printResidentImages only adds to the total.
		totalVideoMemoryUsed = 0;
		ImageSet imageSet;
		
		for(int i=0; i<vecImagesets.size(); i++)
		{
			imageSet = (ImageSet)vecImagesets.elementAt(i);
			imageSet.printResidentImages();
		}
		
	}	
}

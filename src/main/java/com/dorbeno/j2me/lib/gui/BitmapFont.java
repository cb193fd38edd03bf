/*
 * Measures and draws text with one image sequence of a font image set, finding each character's
 * frame through an array indexed by character code minus the smallest code present. The
 * constructor takes over the character string that the most recent ImageSet load built. Sizes are
 * scaled by fpScale, a 16.16 fixed-point factor where 65536 means natural size; the fixed-width
 * variants ignore it. Text is upper-cased first when the font holds no a to z letters.
 */
package com.dorbeno.j2me.lib.gui;

import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;

import javax.microedition.lcdui.Graphics;

/**
 * BitmapFont - Uses the character images of an ImageSet to draw (scaled) text.
 * 
 * 
 */
public class BitmapFont {

	/**
	 * These start at opposite ends of the byte range so the first character sets both; a font
	 * holding only 'A' and 'B' ends with 65 and 66.
	 */
	private short			iMaxAscii 		= 0;
	private short			iMinAscii 		= 255;
	/**
	 * Slot (code - iMinAscii) holds the frame number, or -1 for a code in range that the font
	 * lacks.
	 */
	private short[]			mapAsciiToImage;
	private String			sCharacters;
	
	private int				iFontHeight 	= 0;
	
	private static boolean 	characterRemapped = false;

	/**
	 * Static scratch copy of the clip rectangle, shared by all fonts and refilled by each drawText
	 * call.
	 */
	private static int[] rect = new int[4];

	/**
	 * 16.16 fixed-point scale: 65536 draws at natural size and 32768 at half.
	 */
	public int 				fpScale = 65536;
	
	public String			fontName;
	public boolean			uppercaseOnly;
	
    public ImageSequence imgCharacters;
    public int iSpacing = 1;
    public int iSpaceWidth = 4;

    public int iMaxLetterWidth = 0;
    
    /**
     * Padding around each glyph, never scaled; top and bottom add to the line height, and left and
     * right add to each glyph's advance.
     */
    public int iOffsetTop		= 0;
	public int iOffsetBottom	= 0;
	public int iOffsetLeft		= 0;
	public int iOffsetRight		= 0;
	
	/**
	 * Constructor
	 * 
	 * @param imageset
	 * @param _fontName
	 */
	public BitmapFont(ImageSet imageset, String _fontName) {
		if (imageset != null)
		{
			short i;
			// Takes the shared string and leaves null in the static field.
			sCharacters = imageset.sCharacters;
			imageset.sCharacters = null;
			
			fontName = _fontName;
			imgCharacters = imageset.getImageSequence(fontName);

			// find the widest letter
			if (imgCharacters != null)
			{
				for (i = 0; i < imgCharacters.numFrames; i++) {
					if (imgCharacters.getRectWidth(i) > iMaxLetterWidth)
						iMaxLetterWidth = imgCharacters.getRectWidth(i);
				}
			}				

				
			if (imgCharacters != null)
			{
				for (i = 0; i < sCharacters.length(); i++) {
					if (sCharacters.charAt(i) > iMaxAscii )
						iMaxAscii = (short)sCharacters.charAt(i);
					if (sCharacters.charAt(i) < iMinAscii )
						iMinAscii = (short)sCharacters.charAt(i);
					
				}
				
				// Characters 'A' (65) and 'C' (67) give a three-slot table in which slot 1, for
				// 'B', stays -1.
				mapAsciiToImage = new short[iMaxAscii - iMinAscii + 1];
				
				// fill the array with invalid entires
				for (i = 0; i < iMaxAscii - iMinAscii + 1; i++) {
					mapAsciiToImage[i] = -1;
				}
				
				uppercaseOnly = true;
				for (i = 0; i < sCharacters.length(); i++) {
					// Position i in the string becomes frame i of the sequence; a repeated
					// character keeps its last position.
					mapAsciiToImage[((short)sCharacters.charAt(i)) - iMinAscii] = i;
					if (imgCharacters.getRectHeight(i) > iFontHeight)
						iFontHeight = imgCharacters.getRectHeight(i);
					
					int ch = sCharacters.charAt(i);
					if (uppercaseOnly && (ch >= 'a' && ch <= 'z'))
					{
						uppercaseOnly = false;
					}
				}
				fpScale = 65536;
			}
		}
	}

	/**
	 * Copy constructor
	 * 
	 * @param other
	 */
	public BitmapFont(BitmapFont other) {

		// Shares the table and the sequence by reference; fpScale, iSpacing and iSpaceWidth are
		// not copied and start at their defaults.
		sCharacters		= other.sCharacters;
		imgCharacters	= other.imgCharacters;
		iMaxLetterWidth = other.iMaxLetterWidth;
		iMaxAscii 		= other.iMaxAscii;
		iMinAscii 		= other.iMinAscii;
		mapAsciiToImage	= other.mapAsciiToImage;
		iFontHeight		= other.iFontHeight;
		fontName		= other.fontName;
		
		uppercaseOnly	= other.uppercaseOnly;
		
		iOffsetTop		= other.iOffsetTop;
		iOffsetBottom	= other.iOffsetBottom;
		iOffsetLeft		= other.iOffsetLeft;
		iOffsetRight	= other.iOffsetRight;
	}
	
	public static String slgToUpperCase(String str) {
		if (str == null || str.length() == 0) {
			return str;
		}
		// The first pass returns the same string when no lowercase character is found.
		boolean isUpper = true;
		int len = str.length();
		IntChecking: 
		for (int i=0; i < len; ++i) {
			if (Character.isLowerCase(str.charAt(i))) {
				// there is a lower case character at position i, so:
				isUpper = false;
				break IntChecking;
			}
		}
		if (isUpper) {
			return str;
		}
		
		// Six spare characters leave room for sharp s growing to two letters, so "Straße" becomes
		// "STRASSE".
		StringBuffer buf = new StringBuffer(str.length() + 6);
		for (int i=0; i < len; ++i) {
			char c = str.charAt(i);
			
			int code = (int) c;

			switch (code)
			{
				// the German sharp s becomes "SS"
				case 223:
					buf.append("SS");
					break;
				default:
					buf.append( Character.toUpperCase(c) );
					break;
			}
		}
		return buf.toString();
	}

	
	// get the full line height of the font, equivalient to selecting next line with an image editor
	public final short getFontHeight()
	{
		short h;
		
		// Natural size skips the multiply; otherwise height 20 at 32768 gives 10, while the
		// offsets stay unscaled.
		if (fpScale == (1<<16))
		{
			h = (short)(iFontHeight + iOffsetTop + iOffsetBottom);
		}
		else
		{
			int scaledHeight = iFontHeight<<16;
			scaledHeight = (int)( ((long)scaledHeight * fpScale) >> 16)>>16;
			h = (short)(iOffsetTop + scaledHeight + iOffsetBottom);
		}
		
		
		
		return h;
	}

	
	// static remap function for the images original character to the sCharacters
	public final short getCharacterIndexInternal(char character)
	{
		
		int i = ((short)character - iMinAscii);
		
		// Codes outside the range give -1, as do codes in range that the table left at -1.
		if (i < 0 || i > iMaxAscii - iMinAscii)
		{
			return -1;
		}
		
		return mapAsciiToImage[i];
	}
	
	
	public final short getCharacterIndex(char character)
	{
		return getCharacterIndexInternal(character);
	}


	public short getTextWidth(String text) {
		
		if (uppercaseOnly)
			text = BitmapFont.slgToUpperCase(text);

		// Glyphs add width plus left and right offsets, spaces add iSpaceWidth, and iSpacing goes
		// only between characters; the sum is scaled once. Widths 5 and 6 with spacing 1 give 12,
		// or 6 at 32768.
		int width = 0;
		int length = text.length();
		for (int i=0; i<length; i++) {
			char chr = text.charAt(i);
			if (chr != ' ') {
				int idx = getCharacterIndex(chr);
				if (idx != -1) {
					width += imgCharacters.getRectWidth(idx) + iOffsetLeft + iOffsetRight;
				}
			} 
			else
			{
				width += iSpaceWidth;
			}
			if (i<length-1)
				width += iSpacing;
		}
		width <<= 16;
		width = (int)(((long)width * fpScale) >> 16)>>16;
		
	    return (short)width;
	}
		
	public short getFixedWidth(String text)
	{
		if (uppercaseOnly)
			text = BitmapFont.slgToUpperCase(text);

		// Widest glyph of the text, without offsets, then scaled; characters the font lacks are
		// ignored.
		int fixedwidth = 0;
		for (int i = 0; i < text.length(); i++) 
		{
			short idx = getCharacterIndex(text.charAt(i));
			if (idx != -1)
			{
				int charwidth = imgCharacters.getRectWidth(idx);
				
				if(fixedwidth <= charwidth)
				{
					fixedwidth = charwidth;
				}
			}
		}
		
		fixedwidth <<= 16;
		fixedwidth = (int)(((long)fixedwidth * fpScale) >> 16)>>16;

		return (short)fixedwidth;
	}
	
	public short getTextWidth(String text, int fixedwidth)
	{
		if (uppercaseOnly)
			text = BitmapFont.slgToUpperCase(text);

		if (fixedwidth == 0)
		{
			return getTextWidth(text);
		}
		else
		{
			// Unscaled cell count times cell width plus spacing between cells, counted after
			// upper-casing may have changed the length.
			return (short)(text.length() * fixedwidth + iSpacing * (text.length() - 1));
		}
	}
	
	public void drawTextWithScale(Graphics g, String text, int x0, int y0, ClipRect cliprect, int scale)
	{
		// Swaps in the scale for this one call and then restores the previous scale.
		int save_scale = this.fpScale;
		this.fpScale = scale;
		
		drawText(g, text, x0, y0, cliprect);
		
		this.fpScale = save_scale;
	}
	
	public void drawText(Graphics g, String text, int x0, int y0, ClipRect cliprect) {
		
		if (uppercaseOnly)
			text = BitmapFont.slgToUpperCase(text);

		
		rect[0] = cliprect.x0;
		rect[1] = cliprect.y0;
		rect[2] = cliprect.w;
		rect[3] = cliprect.h;
		int length = text.length();
		int x = x0;
		
		int spacing = (int)(((long)fpScale * ((iSpacing)<<16)) >> 16)>>16;
		int spacewidth = (int)(((long)fpScale * ((iSpaceWidth)<<16)) >> 16)>>16;

		for (int i = 0; i < length; i++) {
			char chr = text.charAt(i);
			if (chr != ' ') {
				int idx = getCharacterIndex(chr);
								
				if (idx != -1) {
					int fh = (int)(((long)fpScale * (((int)imgCharacters.getRectHeight(idx))<<16)) >> 16)>>16;
					int fw = (int)(((long)fpScale * (((int)imgCharacters.getRectWidth(idx))<<16)) >> 16)>>16;

					// At natural size the glyph is drawn clipped at its top-left; when scaled,
					// drawImageScaled gets a point half of offset plus scaled size to the right of
					// and below the pen, with no clip rectangle.
					if (fpScale == (1<<16))
					{
						imgCharacters.drawImageClipped(g, idx, x + iOffsetLeft, y0 + iOffsetTop, rect);
					}
					else
					{
						imgCharacters.drawImageScaled(g, idx, x + ((iOffsetLeft + fw)>>1), y0 + ((iOffsetTop + fh)>>1), fpScale, 0);
					}
					// The pen moves by the scaled width plus the unscaled offsets; characters the
					// font lacks move it only by spacing.
					x += iOffsetLeft + fw + iOffsetRight;
				}
			}
			else
			{
				x += spacewidth;
			}
			
			x += spacing;
		}
	}

	public void drawText(Graphics g, String text, int x0, int y0, ClipRect cliprect, int fixedwidth) {
		
		if (uppercaseOnly)
			text = BitmapFont.slgToUpperCase(text);

		
		if (fixedwidth == 0)
		{
			drawText(g, text, x0, y0, cliprect);
		}
		else
		{
			rect[0] = cliprect.x0;
			rect[1] = cliprect.y0;
			rect[2] = cliprect.w;
			rect[3] = cliprect.h;
			int length = text.length();
			int x = x0;
			
			for (int i = 0; i < length; i++) {
				char chr = text.charAt(i);
				if (chr != ' ') {
					int idx = getCharacterIndex(chr);
									
					if (idx != -1) {
						// Centres narrower glyphs in the cell: cell 10 and glyph 6 give a shift of
						// 2, and wider glyphs start at the cell's left edge.
						int i1 = fixedwidth > imgCharacters.getRectWidth(idx) ? ((fixedwidth - imgCharacters.getRectWidth(idx))>>1) : 0;
						imgCharacters.drawImageClipped(g, idx, x + iOffsetLeft + i1, y0 + iOffsetTop, rect);
						x += iOffsetLeft + fixedwidth + iOffsetRight;
					}
				}
				else
				{
					x += fixedwidth;
				}
				x += iSpacing;
			}
		}
	}
	
}

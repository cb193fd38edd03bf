/*
 * Wraps a TextLayout as a GUI element. Constructors set layout flags, line height and formatted
 * text. initialise gives the layout this container's rectangle, lays it out, and then resizes the
 * container to the laid-out document. paint moves the layout to the current position before
 * drawing.
 */
package com.dorbeno.j2me.lib.gui.image;

import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;

import javax.microedition.lcdui.Graphics;

public class TextLayoutImage extends GuiContainer
{
	public boolean visible = true;
	public TextLayout textLayout;
	
	/**
	 * Only flags are set; no line height or text until setText.
	 */
	public TextLayoutImage(int layoutFlags)
	{
		textLayout = new TextLayout();
		textLayout.iLayoutFlags = layoutFlags;
	}
	
	public TextLayoutImage(int layoutFlags, BitmapFont font, String text)
	{
		textLayout = new TextLayout();
		textLayout.iLayoutFlags = layoutFlags;
		textLayout.iLineHeight = font.getFontHeight();
		textLayout.formatText(font, text, 65536);		
	}

	public TextLayoutImage(int layoutFlags, BitmapFont font, String text, int scale)
	{
		textLayout = new TextLayout();
		textLayout.iLayoutFlags = layoutFlags;
		// Font height times the 16.16 scale, truncated: height 12 at scale 98304 (1.5) gives 18.
		textLayout.iLineHeight = (int) (((long) scale * (long) (font.getFontHeight() << 16)) >> 16) >> 16;
		textLayout.formatText(font, text, scale);
	}

	public TextLayoutImage(int layoutFlags, BitmapFont font, String text, int scale, int colour)
	{
		textLayout = new TextLayout();
		textLayout.iLayoutFlags = layoutFlags;
		textLayout.iLineHeight = (int) (((long) scale * (long) (font.getFontHeight() << 16)) >> 16) >> 16;
		textLayout.formatText(font, text, scale, colour);
	}
	
	/**
	 * Earlier text is cleared before formatting; this formatText call passes no scale, and the
	 * line height keeps its constructor value.
	 */
	public void setText (BitmapFont font, String text)
	{
		textLayout.clearText();
		textLayout.formatText(font, text);
		initialise();
	}
	
	public void initialise()
	{
		// The layout takes this container's current rect as its bounds before layout runs.
		textLayout.clipRect.x0 = clipRect.x0;
		textLayout.clipRect.y0 = clipRect.y0;
		textLayout.clipRect.w = clipRect.w;
		textLayout.clipRect.h = clipRect.h;
		textLayout.layout();
		
		// The container then takes the document size, so a later initialise passes that size back
		// in as the bounds.
		clipRect.w = textLayout.rectDocument.w;
		clipRect.h = textLayout.rectDocument.h;
	}
	
	public void paint(Graphics g)
	{
		if (!visible) return;

		// Only the origin is synced at paint; size changes need initialise.
		textLayout.clipRect.x0 = clipRect.x0;
		textLayout.clipRect.y0 = clipRect.y0;
		textLayout.paint(g);
	}
}

/*
 * Single-line bitmap-font text. Its container size is measured from the font at a 16.16 scale.
 * setText stores the text, uppercased for uppercase-only fonts, and re-measures. paint tints with
 * colour unless it is opaque white.
 */
package com.dorbeno.j2me.lib.gui.image;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;

import javax.microedition.lcdui.Graphics;

public class TextImage extends GuiContainer
{
	public BitmapFont font;
	public String text;
	/**
	 * 65536 is 1.0; 32768 halves both the measured size and the drawn text.
	 */
	public int fp_scale = 65536;
	public int colour = 0xffffffff;
	public boolean visible = true;
	
	public TextImage ()
	{
		// font stays null here, so one must be assigned before setText or paint; initialise skips
		// measuring without it.
		text = "";
	}
	
	public TextImage (BitmapFont _font, String _text)
	{
		font = _font;
		setText (_text);
	}
	
	public TextImage (BitmapFont _font, String _text, int _fp_scale)
	{
		font = _font; fp_scale = _fp_scale;
		setText (_text);
	}
	
	public TextImage (BitmapFont _font, String _text, int _fp_scale, int _colour)
	{
		font = _font; fp_scale = _fp_scale; colour = _colour;
		setText (_text);
	}
	
	public void initialise()
	{
		if (font != null) {
			// Width 120 at scale 98304 (1.5) measures 180.
			clipRect.w = (short) ((font.getTextWidth(text)*fp_scale)>>16);
			clipRect.h = (short) ((font.getFontHeight()*fp_scale)>>16);
		}
	}
	
	public void setText (String _text)
	{
		if (font.uppercaseOnly) 
			text = BitmapFont .slgToUpperCase(_text);
		else
			text = _text;
		
		initialise();	
	}
	
	public void paint(Graphics g)
	{
		if (!visible) return;
		
		// The earlier blend colour is restored only when a tint was applied.
		int old_colour = g .getBlendColor();
		if (colour != 0xffffffff) 
			g .setBlendColor (colour);
		font.drawTextWithScale (g, text, clipRect.x0, clipRect.y0, BaseScreen.visibleRect, fp_scale);
		if (colour != 0xffffffff) 
			g .setBlendColor (old_colour);
	}
}

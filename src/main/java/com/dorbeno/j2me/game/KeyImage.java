/*
 * Draws an on-screen key as a box inset one pixel with its label centred. The box is lighter while
 * the pointer is held down over it, or, when autoHighlight is off, while manualHighlight is set.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;
import com.dorbeno.j2me.lib.gui.image.TextImage;

import javax.microedition.lcdui.Graphics;

class KeyImage extends GuiContainer
{
	boolean autoHighlight = true;
	boolean manualHighlight = false;

	public TextImage			textKey;

	public KeyImage(String key)
	{
		super();
		textKey = new TextImage(FrontEnd.font,key);
		textKey.initialise();
	}

	public void paint(Graphics g)
	{
		// Dark by default. The highlight colour is used only when the input bit 2048 is down and
		// the pointer is inside this control.
		int col = 0xaf3f3f3f;
		if(autoHighlight)
		{
			if(BaseScreen.keysDown(2048))
			{
				if(isOver(BaseScreen.pointerX,BaseScreen.pointerY))
				{
					col = 0xafafafaf;
				}
			}
		}
		else
		{
			if(manualHighlight)
				col = 0xafafafaf;
		}

		g.setColor(col);
		g.fillRect(clipRect.x0+1,clipRect.y0+1,clipRect.w-2,clipRect.h-2);
		// The label is recentred on every paint, so it follows any change to the key's rect.
		textKey.clipRect.x0 = (short)(clipRect.x0 + (clipRect.w-textKey.clipRect.w)/2);
		textKey.clipRect.y0 = (short)(clipRect.y0 + (clipRect.h-textKey.clipRect.h)/2);
		textKey.paint(g);
	}
}

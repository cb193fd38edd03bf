/*
 * Draws a scroll indicator: a background inset by iBorderWidth, and a bar whose offset and length
 * are iPosition and iSize scaled from the iTotal range into the track length. The defaults equal
 * the display height, so the bar fills the track.
 */
package com.dorbeno.j2me.lib.gui.control;

import com.dorbeno.j2me.lib.gfx.BaseScreen;

import javax.microedition.lcdui.Graphics;

public class ScrollBar extends GuiContainer
{
	public int iTotal, iPosition, iSize;
	public int colBorder, colBackground, colBar, iBorderWidth;
	public boolean visible;
	private int iOrientation;
	
	public ScrollBar (int orientation)
	{
		iTotal = BaseScreen.displayHeight;
		iPosition = 0;
		iSize = BaseScreen.displayHeight;
		colBorder = ~0x505050;
		colBackground = ~0x505050;
		colBar = 0xffffffff;
		iBorderWidth = 0;
		
		visible = true;
		
		iOrientation = orientation;
	}
	
	public void setPosition (int position)
	{
		// Clamps into 0..iTotal-iSize, upper bound checked second; total 300, size 100, position
		// 250 becomes 200.
		iPosition = position < 0 ? 0 : position > (iTotal-iSize) ? (iTotal - iSize) : position;		
	}
	
	public void paint(Graphics g)
	{
		// Nothing is drawn and visible is cleared when the content fits or iTotal is not positive,
		// which also keeps the divisions below off zero.
		if (iTotal < iSize || iTotal <= 0) {
			visible = false;
			return;
		}
		
		g.setColor (colBackground);
		g.fillRect(clipRect.x0 + iBorderWidth, clipRect.y0 + iBorderWidth, clipRect.w - iBorderWidth*2, clipRect.h - iBorderWidth*2);
		
		g.setColor (colBar);
		
		// orientation 1 is horizontal
		if (iOrientation == 1) {
			// Track width 100, total 400, position 100, size 50 gives a bar 25 pixels in and 12
			// wide.
			g.fillRect(clipRect.x0 + iBorderWidth + iPosition * (clipRect.w - iBorderWidth*2) / iTotal, clipRect.y0 + iBorderWidth, iSize * (clipRect.w - iBorderWidth*2) / iTotal, clipRect.h - iBorderWidth*2);
		}
		else {
			g.fillRect(clipRect.x0 + iBorderWidth, clipRect.y0 + iBorderWidth + iPosition * (clipRect.h - iBorderWidth*2) / iTotal, clipRect.w - iBorderWidth*2, iSize * (clipRect.h - iBorderWidth*2) / iTotal);
		}
		
		visible = true;
	}
}

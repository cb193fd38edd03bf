/*
 * Draws one frame of an image sequence at the container's position and sizes the container to that
 * frame. An optional overlay container is repositioned on every paint, either centred or at an
 * offset fixed earlier by setOverlayOffset.
 */
package com.dorbeno.j2me.lib.gui.image;

import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;

import javax.microedition.lcdui.Graphics;

public class IconImage extends GuiContainer
{
	public static final int eSnapXLeft   = 0;
	public static final int eSnapXCenter = 1;
	public static final int eSnapXRight = 2;
	public static final int eSnapYTop = 0;
	public static final int eSnapYCenter = 1;
	public static final int eSnapYBottom = 2;
	
	public int image = 0;
	public ImageSequence imgSeq;
	/**
	 * -1 means centre on that axis; any other value is an offset from this icon's top-left.
	 */
	protected int overlayOffsetX = -1, overlayOffsetY = -1;
	public IconImage (ImageSequence _imgSeq, int _image)
	{
		imgSeq = _imgSeq; image = _image;
		// With no sequence, image -1 or an out-of-range index, initialise leaves the default
		// full-display size.
		initialise();
	}
	
	public void initialise()
	{
		if (imgSeq != null && image != -1 && imgSeq.numFrames > image) {
			clipRect.w = imgSeq.getRectWidth(image);
			clipRect.h = imgSeq.getRectHeight(image);
		}
	}
	
	/**
	 * overlay must be set first whenever an axis snaps to centre or to an unknown value, since its
	 * size is read here; the offset is fixed at call time.
	 */
	public void setOverlayOffset (int snapX, int snapY, int x, int y)
	{
		int baseX;
		
		switch (snapX) {
			case eSnapXLeft : baseX = 0; break;
			// The right anchor is the icon's far edge: width 40 with x=-10 gives offset 30.
			case eSnapXRight : baseX = clipRect.w; break;
			case eSnapXCenter : 
			default : baseX = (clipRect.w - overlay.clipRect.w) / 2;	
		}

		int baseY;
		
		switch (snapY) {
			case eSnapYTop : baseY = 0; break;
			case eSnapYBottom : baseY = clipRect.h; break;
			case eSnapYCenter : 
			default : baseY = (clipRect.h - overlay.clipRect.h) / 2;
		}		
		
		// A result of exactly -1 is read by paint as centred.
		overlayOffsetX = x + baseX;
		overlayOffsetY = y + baseY;
	}
	
	public void paint(Graphics g)
	{				
		if (imgSeq != null && image != -1 && image < imgSeq.numFrames) 
			imgSeq.drawImage (g, image, clipRect.x0, clipRect.y0);
		
		if (overlay != null) {
			// Centring by shift: an icon 40 wide with an overlay 20 wide gives offset 10.
			overlay.clipRect.x0 = (short) (clipRect.x0 + (overlayOffsetX == -1 ? (clipRect.w - overlay.clipRect.w)>>1 : overlayOffsetX));
			overlay.clipRect.y0 = (short) (clipRect.y0 + (overlayOffsetY == -1 ? (clipRect.h - overlay.clipRect.h)>>1 : overlayOffsetY));			
				overlay.paint(g);
		}
	}
}

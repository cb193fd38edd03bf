/*
 * Draws a framed info box around a single-cell layout before painting the cell's content.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;

import javax.microedition.lcdui.Graphics;

class CellMissionInfo extends CellLayout {
	private ImageSequence gfxInfoBox;
	
	public CellMissionInfo(ImageSequence _gfxInfoBox) {
		super(1);
		
		gfxInfoBox = _gfxInfoBox;
	}
	
    @Override
    public void paint(Graphics g) {
		// The frame is image 0 as the left cap, image 1 stretched across the clip width, and image
		// 0 drawn with transform 1 at the right edge. All three are raised by the cap's rect
		// width.
		int y0 = clipRect.y0-gfxInfoBox.getRectWidth(0);
    	gfxInfoBox.drawImage(g, 0, clipRect.x0-gfxInfoBox.getRectWidth(0), y0);
    	gfxInfoBox.drawImageStretched(g, 1, clipRect.x0, y0, 0, clipRect.w, gfxInfoBox.getRectHeight(1));
    	gfxInfoBox.drawImageTrans(g, 0, clipRect.x0+clipRect.w, y0, 1);
    	
    	super.paint(g);
    }
}

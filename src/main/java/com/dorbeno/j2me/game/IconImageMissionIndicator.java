/*
 * Draws one frame of an image sequence centred in its clip rect, shrunk to fit if it is too tall
 * or too wide but never enlarged, then paints an optional overlay on top.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.image.IconImage;

import javax.microedition.lcdui.Graphics;

class IconImageMissionIndicator extends IconImage
{
	public IconImageMissionIndicator(ImageSequence _imgSeq,int _image)
	{
		super(_imgSeq,_image);
	}

	public void initialise()
	{
		super.initialise();
	}

	public void paint(Graphics g)
	{
		if(imgSeq!=null)
		{
			if(image!=-1)
			{
				if(image<imgSeq.numFrames)
				{
					// 16.16 fixed-point scale, shrunk to fit the clip rect
					int fp_scale = 65536;
					// For example, a 60-pixel-high frame in a 30-pixel rect gives 32768, which is
					// 0.5.
					if (this.clipRect.h < imgSeq.getRectHeight(image)) {
						fp_scale = (this.clipRect.h << 16)
								/ imgSeq.getRectHeight(image);
					}
					// Checks the width at the scale already chosen. At 0.5, a 100-pixel-wide frame
					// is 50 pixels, so a 40-pixel rect drops the scale to 26214, which is 0.4.
					if (imgSeq.getRectWidth(image) * fp_scale > (this.clipRect.w << 16)) {
						fp_scale = ((this.clipRect.w << 16) / imgSeq.getRectWidth(image));

					}
					imgSeq.drawImageScaled(g,image,this.clipRect.x0+(this.clipRect.w >> 1),this.clipRect.y0+(this.clipRect.h >> 1),fp_scale,0);
				}
			}
		}

		if (overlay != null)
		{
			// An offset of -1 centres the overlay on that axis; any other value is a pixel offset
			// from the rect's corner.
			overlay.clipRect.x0 = (short)(clipRect.x0 + (overlayOffsetX == -1 ? ((clipRect.w - overlay.clipRect.w) >> 1) : overlayOffsetX));
			overlay.clipRect.y0 = (short)(clipRect.y0 + (overlayOffsetY == -1 ? ((clipRect.h - overlay.clipRect.h) >> 1) : overlayOffsetY));
			overlay.paint(g);
		}
	}

}

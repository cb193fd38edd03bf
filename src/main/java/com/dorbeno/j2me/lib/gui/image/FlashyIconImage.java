/*
 * An icon that draws its frame, then overlays a repeating three-phase additive glow: a thin strip
 * sweeping up and down, a band filling from the bottom, then whole-image flashes in fixed windows.
 * fpEffectTime advances by GameApp.fp_deltatime inside paint and wraps at the total of the three
 * phase durations, so every paint both draws and moves the effect. The phase picked from that time
 * decides which block below runs. The overlay is placed as in IconImage.
 */
package com.dorbeno.j2me.lib.gui.image;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.gfx.ImageSequence;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.BlendMode;
import javax.microedition.lcdui.j2meImage;

public class FlashyIconImage extends IconImage
{
	private int fpCurrentFlashTime = 0;

	/**
	 * Paired on/off windows inside the flashing phase: 0.5 to 0.75, 1.0 to 1.25 and 1.5 to 1.75
	 * units.
	 */
	private static final int [] cfpFlashOnTimes  = new int []{32768, 65536, 98304};		// in 16.16 time units
	private static final int [] cfpFlashOffTimes = new int []{49152, 81920, 114688};
	private static final int   cfpFlashDuration = 114688; // in 16.16 time units
	
	private static final int eEffectUpDownStrip = 0;
	private static final int eEffectFlashing    = 1;
	private static final int eEffectFillUp = 2;
	
	/**
	 * Fill-up phase lasts 2 units.
	 */
	private int cfpFillUpDuration = 131072;
	private boolean fillDirectionUp = true;
	private int fpCurrentFillUpTime = 0;		// in s16.16 time units
	
	/**
	 * Sweep phase lasts 4 units.
	 */
	private int cfpUpDownDuration = 262144;
	private int cNumUpDowns = 3;
	/**
	 * The strip covers one sixth of the frame height.
	 */
	private int cfpStripThickness = 10922; // 1/6 of the image height in 16.16
	private int fpCurrentStripTime = 0;
	private boolean goingUp = false;
	
	public boolean oldArcadeFlashingEffect = false;
	private int effectMode = eEffectUpDownStrip;
	private int fpEffectTime = 0;
	/**
	 * One cycle is 4 + 2 + 1.75 = 7.75 units; this initializer relies on the two fields above
	 * already being set, since fields initialise in declaration order.
	 */
	private int cfpTotalEffectDuration = cfpUpDownDuration + cfpFillUpDuration + cfpFlashDuration;
	
	public FlashyIconImage (ImageSequence _imgSeq, int _image)
	{
		super (_imgSeq, _image);
	}
	
	/**
	 * Both ends of each window are inclusive; outside all three windows nothing flashes.
	 */
	private boolean shouldFlash()
	{
		boolean shouldFlash = false;
		for (int i = 0; i < cfpFlashOnTimes.length; i ++) {
			if (fpCurrentFlashTime >= cfpFlashOnTimes[i] && fpCurrentFlashTime <= cfpFlashOffTimes[i])
				shouldFlash = true;
		}
		
		return shouldFlash;
	}

	
	public void paint(Graphics g)
	{			
		if (imgSeq != null && image != -1 && image < imgSeq.numFrames) 
			imgSeq.drawImage (g, image, clipRect.x0, clipRect.y0);
		
		// The effect advances per paint call, and the modulo wraps it into one cycle.
		fpEffectTime += GameApp .fp_deltatime;
		fpEffectTime %= cfpTotalEffectDuration;
		if (fpEffectTime < cfpUpDownDuration)
			effectMode = eEffectUpDownStrip;
		else if (fpEffectTime < cfpUpDownDuration + cfpFillUpDuration)
			effectMode = eEffectFillUp;
		else
			effectMode = eEffectFlashing;
		
		if (effectMode == eEffectUpDownStrip) {
			if (imgSeq != null && image != -1 && image < imgSeq.numFrames) {			
				fpCurrentStripTime = fpEffectTime;
				// Progress through the sweep phase as a 16.16 ratio, then scaled to a pixel row of
				// the frame.
				int fpRatioCompleted = (int) ((((long) fpCurrentStripTime) << 16) / (long)cfpUpDownDuration);
				
				int heightToDrawAt = (int)((((long)fpRatioCompleted) * imgSeq.getRectHeight(image)) >> 16);
								
				// Scaling by six and wrapping by the height makes the strip cross the image six
				// times per phase; height 60 at ratio 0.25 gives 15*6=90, wrapped to 30.
				heightToDrawAt *= cNumUpDowns*2;
				heightToDrawAt %= imgSeq.getRectHeight(image);
				
				// avoid the jerkiness at the top and bottom
				int numPixelsToExclude = 10;
				// Strip positions within 10 pixels of either edge are not drawn.
				boolean skipStrip = heightToDrawAt <= numPixelsToExclude || heightToDrawAt >= imgSeq.getRectHeight(image) - numPixelsToExclude;
				
				int cfpTimePerTrip = cfpUpDownDuration/(cNumUpDowns*2);
				// Trip index is time divided by a sixth of the phase; even trips mirror the row so
				// successive crossings run in opposite directions.
				goingUp = (((int)((((long) fpCurrentStripTime) << 16) / (long) cfpTimePerTrip)) >> 16) % 2 == 0 ? true : false;
				
				if (goingUp) {
					heightToDrawAt = imgSeq.getRectHeight(image) - heightToDrawAt;
				}
				
				// One sixth of the height, truncated (60 pixels gives 9), cut so the strip ends at
				// the bottom, then trimmed by 3, as the width is.
				int heightToDraw = (int) ((float)imgSeq.getRectHeight(image) * (cfpStripThickness * 1.0f/(1 << 16)));
				if (heightToDrawAt + heightToDraw > imgSeq.getRectHeight(image)) {
					heightToDraw = imgSeq.getRectHeight(image) - heightToDrawAt;
				}
				
				heightToDraw -= 3;
				
				int widthToDraw = imgSeq.getRectWidth(image) - 3;				
				
				g.setBlendMode(BlendMode.BLEND_ADDITIVE);
				int blendColor = 0xc0ff988a;
				g.setBlendColor(blendColor);
				
				// The same source rows are drawn back at the same offset and size, so the additive
				// blend brightens only that band.
				j2meImage img = imgSeq .getImage (image);
				if (!skipStrip)
				g.drawRegionStretched(
					img, imgSeq.getClipRectX (image) + 0, imgSeq.getClipRectY (image) + heightToDrawAt, widthToDraw, heightToDraw, 0,
					clipRect.x0, clipRect.y0 + heightToDrawAt,
					widthToDraw, heightToDraw,
					13);	
				
				g.setBlendColor (0xffffffff);
				g.setBlendMode (BlendMode.BLEND_NORMAL);
			}
		}		
		else if (effectMode == eEffectFillUp) {
			if (imgSeq != null && image != -1 && image < imgSeq.numFrames) {			
				// Progress counts from the start of this phase; with fillDirectionUp the band's
				// top rises from the bottom edge while the band always reaches the bottom. Height
				// 60 halfway starts at row 30, 30 rows before the 3-row trim.
				fpCurrentFillUpTime = fpEffectTime - (cfpUpDownDuration);
				int fpRatioCompleted = (int) ((((long) fpCurrentFillUpTime) << 16) / (long)cfpFillUpDuration);
				
				int heightToDrawAt = (int)((((long)fpRatioCompleted) * imgSeq.getRectHeight(image)) >> 16);
				
				if (fillDirectionUp == true) {
					heightToDrawAt = imgSeq.getRectHeight(image) - heightToDrawAt;
				}
				
				int heightToDraw = imgSeq.getRectHeight(image) - heightToDrawAt;
				
				heightToDraw -= 3;
				
				int widthToDraw = imgSeq.getRectWidth(image) - 3;				
				
				g.setBlendMode(BlendMode.BLEND_ADDITIVE);
				int blendColor = 0xc0ff988a;
				g.setBlendColor(blendColor);
				
				j2meImage img = imgSeq .getImage (image);
				g.drawRegionStretched(
					img, imgSeq.getClipRectX (image) + 0, imgSeq.getClipRectY (image) + heightToDrawAt, widthToDraw, heightToDraw, 0,
					clipRect.x0, clipRect.y0 + heightToDrawAt,
					widthToDraw, heightToDraw,
					13);	
				
				g.setBlendColor (0xffffffff);
				g.setBlendMode (BlendMode.BLEND_NORMAL);
			}
		}
		else if (effectMode == eEffectFlashing) {

			// Time within the flashing phase, from 0 to under 1.75 units, checked against the
			// windows.
			fpCurrentFlashTime = fpEffectTime - (cfpUpDownDuration + cfpFillUpDuration);
	
			if (shouldFlash()) {
				g.setBlendMode (BlendMode.BLEND_ADDITIVE);
				int blendColor = 0xc0ff988a;
				g.setBlendColor(blendColor);
				
				if (imgSeq != null && image != -1 && image < imgSeq.numFrames) 
					imgSeq.drawImage (g, image, clipRect.x0, clipRect.y0);		
	
				g.setBlendColor (0xffffffff);
				g.setBlendMode (BlendMode.BLEND_NORMAL);
			}
		}

		// An offset of -1 centres the overlay on that axis; otherwise the stored offset is added
		// to this icon's origin.
		if (overlay != null) {
			overlay.clipRect.x0 = (short) (clipRect.x0 + (overlayOffsetX == -1 ? (clipRect.w - overlay.clipRect.w)/2 : overlayOffsetX));
			overlay.clipRect.y0 = (short) (clipRect.y0 + (overlayOffsetY == -1 ? (clipRect.h - overlay.clipRect.h)/2 : overlayOffsetY));			
				overlay.paint(g);
		}
	}
}

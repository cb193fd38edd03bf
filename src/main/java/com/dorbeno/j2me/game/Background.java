/*
 * Paints the level backdrop relative to the tiled level's horizon. It draws a flat dark fill above
 * the sky, three stacked gradient bands for the sky itself, and, when
 * GameScreen.reducedBackgroundFX is set and the horizon is above the screen bottom, a fade and a
 * solid fill below the horizon. The constructor sizes the sky once from the display height and
 * publishes the object through the static instance field.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;

import javax.microedition.lcdui.Graphics;

class Background {
	public static Background instance = null;
	
	private int level = -1;

	ImageSet[] isBackground = new ImageSet[1];
	int skyHeight = 0;
	ImageSequence gfxSky;
	
	public Background() {
		instance = this;
		
		// calculate height of sky region, scaled from 512 pixels on a 320 pixel high display
		skyHeight = (int)(((long)(512<<16)*(int)((((long)(BaseScreen.displayHeight<<16))<<16)/(long)(320<<16)))>>16)>>16;
		// The fixed-point expression above yields 512*displayHeight/320, truncated; on a 480-pixel
		// display that is 768, and this increment makes it 769.
		skyHeight++;
		
		reset();
	}

	public void reset() {
	}
	
	public void loadImages(int newLevel) {
		reset();
	}

	public void process() {
	}

	private int MakeColour(int r, int g, int b, int a)
	{
		return ((a<<24)+(b<<16)+(g<<8)+r);
	}

	public void paint(Graphics g) {
		int width = BaseScreen.displayWidth;
		int height = BaseScreen.displayHeight;

		TiledLevel tl = GameScreen.tiledLevel;
		int horizonY = tl.getHorizonY();

		// Top of the sky. It goes negative when the horizon is less than skyHeight from the top,
		// in which case the dark fill is skipped and the first band starts above the screen.
		int upperBounds = horizonY-skyHeight;
		if (upperBounds > 0)
		{
			g.setColor(0xFF1C2836);
			g.fillRect(0, 0, width, upperBounds);
		}

		// Sky
		g.setColor(0xFFFFFFFF);
		// Each band is skyHeight/3+1 tall, so neighbours overlap by one row and cover the gap
		// integer division would leave. Each band's closing colour pair is the next band's opening
		// pair.
		g.fillRectVertexColoured(
				0,
				upperBounds,
				width,
				skyHeight/3+1,
				MakeColour(28, 40, 54, 255),
				MakeColour(28, 40, 54, 255),
				MakeColour(117, 131, 140, 255),
				MakeColour(117, 131, 140, 255));

		g.fillRectVertexColoured(
				0,
				upperBounds+skyHeight/3,
				width,
				skyHeight/3+1,
				MakeColour(117, 131, 140, 255),
				MakeColour(117, 131, 140, 255),
				MakeColour(206, 173, 150, 255),
				MakeColour(206, 173, 150, 255));

		g.fillRectVertexColoured(
				0,
				upperBounds+(skyHeight/3)*2,
				width,
				skyHeight/3+1,
				MakeColour(206, 173, 150, 255),
				MakeColour(206, 173, 150, 255),
				MakeColour(246, 200, 156, 255),
				MakeColour(246, 200, 156, 255));
		
		// blend below the horizon into the underground colour
		if (GameScreen.reducedBackgroundFX && horizonY < height)
		{
			int layerHeight = skyHeight/3;
			g.fillRectVertexColoured(
					0,
					horizonY,
					width,
					layerHeight,
					MakeColour(246, 200, 156, 255),
					MakeColour(246, 200, 156, 255),
					MakeColour(24, 12, 1, 255),
					MakeColour(24, 12, 1, 255));

			int offscreenHeightLeft = height-(horizonY+layerHeight);
			if (offscreenHeightLeft > 0) {
				g.setColor(0xFF180C01);
				g.fillRect(0, horizonY+layerHeight, width, offscreenHeightLeft);
			}
		}
	}
}

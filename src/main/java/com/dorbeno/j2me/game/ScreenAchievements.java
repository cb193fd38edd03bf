/*
 * Shows the missions screen: a framed box with a progress bar, and a list the player scrolls by
 * dragging. process polls the pointer each frame, turns drags into scroll calls and keeps a fling
 * speed that decays after release. scroll clamps scrollY using cRowHeight, which paint computes,
 * so scrolling before the first paint treats rows as zero height.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.snd.SoundBank;

import javax.microedition.lcdui.Graphics;

class ScreenAchievements extends ScreenLayout implements ControlHandler
{
	public static ImageSequence gfxAchs = null;
	
	public static int colTableBorder = 0x7f000000;
	public static int colSelected = 0xff6c047f;
	public static int colDark = 0x7f000000;
	public static int colLight = 0x3fffffff;
	public static final int colUnderlay[] = { 0x7f0effba, 0x7fb2ff0e, 0x7ffff70e, 0x7fff9f0e, 0x7fff320e };

	/**
	 * scrollY is never positive: 0 shows the top of the list, and more negative values move the
	 * list up.
	 */
	int scrollY = 0;
	int cRowHeight = 0;
	int lastPressedY = 0;
	/**
	 * Speed in pixels per frame, in 16.16 fixed point, taken from the last drag step.
	 */
	int fpLastSpeed = 0;
	
	boolean screenPressed = false;
	
	ImageSequence gfxAchBoxTop = null;
	ImageSequence gfxAchBoxMiddle = null;
	ImageSequence gfxAchBoxBottom = null;
	ImageSequence gfxAchBoxBar = null;
	
	PowerBarImage achProgressBar = null;
	ImageSequence gfxProgressBar = null;
	
	public ScreenAchievements()
	{
		super();
		
		this.controlHandler = this;
		
		// GRAB REFERENCES TO ALL THE IMAGE SEQUENCES IN THE GRAPHICS BUNDLES
		gfxAchs = FrontEnd.isMissions.getImageSequence("achievement-icon");
		
		gfxAchBoxTop = FrontEnd.imageset.getImageSequence("achievementbox-up");
		gfxAchBoxMiddle = FrontEnd.imageset.getImageSequence("achievementbox-middle");
		gfxAchBoxBottom = FrontEnd.imageset.getImageSequence("achievementbox-down");
		gfxAchBoxBar = FrontEnd.imageset.getImageSequence("achievement-bar");
        
        gfxProgressBar = FrontEnd.isMissions.getImageSequence("progress");
        this.achProgressBar = new PowerBarImage(gfxProgressBar);
	}
	
	public void process()
	{
		// MOST OF OUR CONTROL IS VIA PROCESS SINCE WE HAVE TO POLL LOCATION...
		super.process();

		int fp_sy = BaseScreen.fp_sy;
		
		// The first frame of a press only records the pointer. Later frames scroll by the change
		// since the previous frame, so dragging upward gives a positive dy.
		if(keysDown(2048))
		{
			if(!screenPressed)
			{
				screenPressed = true;
				lastPressedY = BaseScreen.pointerY;
			}
			else
			{
				scroll(lastPressedY - BaseScreen.pointerY);
				fpLastSpeed = (lastPressedY - BaseScreen.pointerY)<<16;
				lastPressedY = BaseScreen.pointerY;
			}
		}
		else
		{
			screenPressed = false;
			// Decay the fling speed
			fpLastSpeed = (int)(fpLastSpeed * 58977L >> 16);
			if(((fpLastSpeed<0) ? -fpLastSpeed : fpLastSpeed) < 65536)
				fpLastSpeed = 0;
			else
				scroll(fpLastSpeed>>16);
		}
	}
	
	public int getAchPercentage()
	{
		return 0;
	}
	
	/**
	 * Example: 20 missions with 40 px rows need 800 px, and a 400 px clip leaves 344, so maxScroll
	 * is -456. The lower clamp runs first, so a list shorter than the clip ends up at 0.
	 */
	public void scroll(int dy)
	{
		int numAchs = MissionManager.eNumMissions;
		int pixelsNeeded = numAchs * this.cRowHeight;
		int clipHeight = this.clipRect.h - 16 - this.cRowHeight;
		int maxScroll = clipHeight - pixelsNeeded;
		this.scrollY -= dy;
		this.scrollY = (this.scrollY < maxScroll) ? maxScroll : this.scrollY;
		this.scrollY = (this.scrollY > 0) ? 0 : this.scrollY;
	}

	public void paint(Graphics g)
	{
		ClipRect[] rects = FrontEnd.drawAssembledImgBox(g, this.clipRect, "MISSIONS");
		ClipRect boxRect = rects[FrontEnd.eOuterRect];
		ClipRect tableRect = rects[FrontEnd.eInnerRect];
		
		// DRAW ACHIEVEMENTS PROGRESS
		this.cRowHeight = (5*gfxAchs.getRectHeight(0))/4;
		// Rows are the icon height times 5/4, with the spare height split above and below; a 32 px
		// icon gives 40 px rows and a 4 px offset.
		int iconYOffset = (cRowHeight - gfxAchs.getRectHeight(0))/2;
		// Uses only the integer part of the horizontal scale, so a scale of 1.5 gives 16 px.
		int tableToIconX = (BaseScreen.fp_sx>>16) * 16;	// Gap between table edge and icon
		int textX = tableRect.x0 + tableToIconX + gfxAchs.getRectWidth(0) + tableToIconX;
		
		int rowsY = tableRect.y0 + scrollY;

		int percentComplete = this.getAchPercentage();
		int percentTextY = boxRect.y0 + gfxAchBoxTop.getRectHeight(0)/2;
		int percentTextX = boxRect.x0 + boxRect.w - (BaseScreen.fp_sx>>16) * 50;
		
		String s = ""+percentComplete;
        
        // The push and the pop below must stay paired around the progress bar drawing.
        BaseScreen.pushVisibleRect(tableRect);
            this.achProgressBar.setValue(percentComplete);
            this.achProgressBar.resetToCurrent();
            // Right-aligns the bar in the box and centres it vertically on the height of frame 1
            // of the top box image.
            this.achProgressBar.clipRect.x0 = (short)((boxRect.x0+boxRect.w)-gfxProgressBar.getRectWidth(0));
            this.achProgressBar.clipRect.y0 = (short)(boxRect.y0+(gfxAchBoxTop.getRectHeight(1)/2) - (gfxProgressBar.getRectHeight(1)/2));
            this.achProgressBar.clipRect.w = gfxProgressBar.getRectWidth(0);
            this.achProgressBar.clipRect.h = gfxProgressBar.getRectHeight(0);
            this.achProgressBar.paint(g);
        BaseScreen.popVisibleRect();
		
		// PASS ON TO LAID-OUT CONTROLS...
		super.paint(g);
	}
	
	public void controlExecuted(ScreenLayout menu, GuiControl control)
	{
		// Controls are not handled on this screen
		SoundBank.sfxPlay(0, false, 100, 0);
	}

}

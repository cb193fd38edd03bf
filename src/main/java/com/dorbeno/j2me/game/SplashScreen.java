/*
 * Shows one title image stretched over the whole display for a fixed time, fading it in and out,
 * then hands over to FrontEnd. open loads the image and sizes the clip rectangle to the display.
 * paint advances splash_time by the frame delta and sets FrontEnd.fade_time. process opens
 * FrontEnd.instance once the time runs out or any key is pressed. close frees the image from
 * graphics memory.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.j2meImage;

class SplashScreen extends ScreenLayout {

	public static j2meImage imgBackground;
	private final static String []strSplashImage =
	{
			"/title.png"
	};

	int		splash_screen = 0;
	int   cNumSplashScreens = 1;
	int		splash_time = 0;
	/**
	 * Total display time, 327680, in the same fixed-point units as GameApp.fp_deltatime.
	 */
	int		cSplashDuration = (5 * 64 * 1024);

	public SplashScreen()
	{
	}
	
	@Override
	public void open()
	{
		FrontEnd.fade_time = FrontEnd.cFadeDuration; // initialize fade in.
		imgBackground = ImageSet.loadImage(strSplashImage[0]);
		
		clipRect.w = (short) BaseScreen.displayWidth;
		clipRect.h = (short) BaseScreen.displayHeight;
	}
	
	@Override
	public void close()
	{
		if(imgBackground != null)
		{
			imgBackground.deleteFromGraphicsMemory();
			imgBackground = null;
		}
	}
	
	@Override
	public void process()
	{
		// if any input, skip on to main menu
		// 1048575 covers all the keys
		if(keysPressed(1048575))
		{
			splash_time = 0;
			FrontEnd.fade_time = 0;
			FrontEnd.instance.open();
		}
		
		// splash_time only advances in paint, so this timeout depends on paint being called each
		// frame.
		if (splash_time > cSplashDuration)
		{
			splash_time = 0;
			// With a single entry in strSplashImage, splash_screen becomes 1 here, so the first
			// timeout always takes the else branch.
			if (++splash_screen < strSplashImage.length)
			{
				// resource cleanup.
				if(imgBackground != null)
				{
					imgBackground.deleteFromGraphicsMemory();
					imgBackground = null;
				}
				imgBackground = ImageSet.loadImage(strSplashImage[splash_screen]);
			}
			else
			{
				FrontEnd.fade_time = 0;
				FrontEnd.instance.open();
			}
		}
	}
	
	@Override
	public void paint(Graphics g)
	{
		// handle our fades - fade in and fade out.
		splash_time += GameApp.fp_deltatime;
		// Fade ramps up with splash_time, holds at cFadeDuration, then ramps down to zero as
		// splash_time nears cSplashDuration.
		if (( splash_time) < FrontEnd.cFadeDuration)
			FrontEnd.fade_time = splash_time;
		else if ((splash_time) > (cSplashDuration - FrontEnd.cFadeDuration))
		{
			FrontEnd.fade_time = cSplashDuration - splash_time;
		}
		else
			FrontEnd.fade_time = FrontEnd.cFadeDuration;
			
		if(imgBackground != null)
		{
			final int scale = 1;
			int splashWidth = 512 * scale;
			int splashHeight = 384 * scale;
			// Takes a centred 512x384 source region; a 640-pixel-wide image gives a source x of
			// (640 - 512) / 2 = 64.
			g.drawRegionStretched(imgBackground, (imgBackground.getWidth() - splashWidth) / 2, (imgBackground.getHeight() - splashHeight) / 2, splashWidth, splashHeight, //source region.
								0, 0, //offset.
								0, //flip.
								BaseScreen.displayWidth, BaseScreen.displayHeight, //destination width and height.
								13);
		}
	}


}

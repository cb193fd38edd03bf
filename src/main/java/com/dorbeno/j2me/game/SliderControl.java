/*
 * A horizontal slider whose value fp_value runs from 0 to 65536 across its width. On each process
 * call, a pointer press can drag the thumb, execute is called while dragging, and the thumb and
 * optional label are laid out, with the label below the control.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.image.IconImage;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;

import javax.microedition.lcdui.Graphics;

class SliderControl extends GuiControl
{
	public IconImage buttonImage;
	public int fp_value;
	
	public TextImage textLabel;
	
	public SliderControl(boolean _enabled)
	{
		super(_enabled);
	}
	
	public SliderControl(ScreenLayout _menu)
	{
		super(_menu);
	}
	
	public void initialise()
	{
		super.initialise();
		
		if(textLabel != null)
			textLabel.initialise();
		if(buttonImage != null)
			buttonImage.initialise();
	}
	
	/**
	 * buttonImage.image set to 1 marks a drag in progress, so dragging continues after the pointer
	 * leaves the thumb, until release. Example: x0 100, width 200 and pointer at 150 give (50 <<
	 * 16) / 200 = 16384, a quarter.
	 */
	public void process()
	{
		if(buttonImage != null)
		{
	        if(BaseScreen.keysDown(2048))
	        {
	        	// IF CURSOR IS OVER SELECTOR BUTTON, BEGIN DRAGGING IT ALONG THE RANGE OF THE CONTROL
	        	if(buttonImage.isOver(BaseScreen.pointerX, BaseScreen.pointerY) || buttonImage.image == 1)
	        	{
	        		buttonImage.image = 1;
	        		fp_value = ((BaseScreen.pointerX - clipRect.x0)<<16)/clipRect.w;
	        		// CHEESY CHEAP CLAMP...
	        		fp_value = (fp_value < 0) ? 0 :((fp_value > 65536) ? 65536 : fp_value);
	        		this.execute();
	        	}
	        }
	        else
	        {
	        	if(buttonImage.image == 1)
	        		buttonImage.image = 0;
	        }
			// Centres the thumb on the value's position: 16384 on that 200 px slider puts its
			// centre at x 150.
			buttonImage.clipRect.x0 = (short)(clipRect.x0 + ((fp_value * clipRect.w)>>16) - (buttonImage.clipRect.w / 2));
			buttonImage.clipRect.y0 = (short)(clipRect.y0 + ((clipRect.h - buttonImage.clipRect.h) / 2));
			if(textLabel != null)
			{
				textLabel.clipRect.x0 = (short)(clipRect.x0 + ((clipRect.w - textLabel.clipRect.w) / 2));
				textLabel.clipRect.y0 = (short)(clipRect.y0 + clipRect.h);
			}
		}
    }
	
	public void paint(Graphics g)
	{
		super.paint(g);
		
		if(buttonImage != null)
			buttonImage.paint(g);
		if(textLabel != null)
			textLabel.paint(g);
	}
}

/*
 * Base for on-screen GUI elements: a clip rectangle relative to the parent layout, empty
 * initialise/process/paint hooks that subclasses override, hit testing, and absolute positions
 * found by adding the parent layout's offsets.
 */
package com.dorbeno.j2me.lib.gui.control;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;

import javax.microedition.lcdui.Graphics;

public class GuiContainer
{
	public ScreenLayout parentLayout;
	
	/**
	 * Starts as the whole display; subclasses such as IconImage shrink it in initialise.
	 */
	public ClipRect clipRect = new ClipRect(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);

	public GuiContainer overlay = null;
	
	public void initialise() {}
	public void process() {}
	public void paint(Graphics g) {}
	
	/**
	 * Half-open test: a rectangle with x0=10 and w=20 contains x from 10 to 29 but not 30.
	 */
	public boolean isOver(int x, int y)
	{
		return (x >= clipRect.x0 && x < (clipRect.x0 + clipRect.w))
			&& (y >= clipRect.y0 && y < (clipRect.y0 + clipRect.h));
	}
	
	public int getAbsoluteX()
	{
		// Adds the parent layout's absolute X; with no parent layout the local x0 is taken as
		// absolute.
		return clipRect.x0 + (parentLayout != null ? parentLayout.getAbsoluteX() : 0);
	}
	
	public int getAbsoluteY()
	{
		return clipRect.y0 + (parentLayout != null ? parentLayout.getAbsoluteY() : 0);		
	}
	
	public int getAbsoluteXCentre()
	{
		return getAbsoluteX() + clipRect.w/2;
	}
	
	public int getAbsoluteYCentre()
	{
		return getAbsoluteY() + clipRect.h/2;
	}
}

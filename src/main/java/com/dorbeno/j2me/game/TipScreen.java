/*
 * Shows a "HOW TO PLAY" panel with one tip image at a time and a Next control that steps through
 * them in a loop. The constructor builds a three-row cell layout with the text in the middle cell,
 * loads the tip image set, and registers itself as the control handler. open returns to the first
 * tip and reloads the images; close unloads them. Each Next press moves index forward, wraps it
 * into range and rebuilds the text.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;

import javax.microedition.lcdui.Graphics;

/**
 * Simple panel for displaying some tips.
 */
class TipScreen extends CellLayout implements ControlHandler
{
	/**
	 * These strings are never drawn; their count sets the range of index, which picks the frame of
	 * gfxTips that is shown.
	 */
	public static final String[] strTips =
	{
		"To regain energy, grab abduction targets.",
		"Pick up objects around you to use as weapons.",
		"Destroy buildings for random bonuses.",
		"Rocket launcher troops explode if damaged.",
		"Destroy several things in a row to trigger points multipliers."
	};

	// rendering
	public TextLayout textMessage;
	public GuiControl ctrlNext;
	public int index;
	public ImageSet isTips;
	public ImageSequence gfxTips;
	public ImageSequence gfxTipsNext;

	public TipScreen()
	{
		super(3);

		textMessage = new TextLayout();
		ctrlNext = new GuiControl(true);
		index = 0;

		controlHandler = this;
		setRow(0, 1, 1);
		setRow(1, 3, 12);
		setRow(2, 1, 1);

		isTips = new ImageSet("/tips.is", false);
		gfxTips = isTips.getImageSequence("tip");
		gfxTipsNext = FrontEnd.imageset.getImageSequence("next");

		textMessage.iLayoutFlags = 3;

		ctrlNext.controlImage = new MenuImage(gfxTipsNext, 0);
		ctrlNext.border = 16;
		
		setCell(0, 0, null, 1, 0);
		setCell(1, 0, null, 0, 3);
		setCell(1, 1, textMessage, 800, 0);
		setCell(1, 2, null, 0, 3);
		setCell(2, 0, null, 1, 0);
		addControl(ctrlNext);

		layout();
	}

	@Override
	public void open()
	{
		super.open();
		index = 0;
		updateControl();

		isTips.reloadImages();

		// Centres Next horizontally; a y0 equal to the panel height puts it at the panel's bottom
		// edge.
		ctrlNext.clipRect.x0 = (short)((clipRect.w - ctrlNext.clipRect.w) / 2);
		ctrlNext.clipRect.y0 = clipRect.h;
	}
	
	@Override
	public void close()
	{
		// Frees the tip images before the base class closes.
		isTips.unloadImages();

		super.close();
	}
	
	public void updateControl()
	{
		textMessage.clearText();
		textMessage.formatText(GameScreen.fontGame, "HOW TO PLAY\n\n");
		textMessage.addImage(gfxTips, index);
		textMessage.layout();
	}
	
	@Override
	public void paint(Graphics g)
	{
		g.setColor(0x5f000000);
		g.fillRect(clipRect.x0, clipRect.y0, clipRect.w, BaseScreen.displayHeight);

		super.paint(g);
	}

	@Override
	public void controlExecuted(ScreenLayout container, GuiControl control)
	{
		if(control == ctrlNext)
		{
			++index;
		}

		// need to get back into cycle area if we step off the ends
		while(index < 0)
			index += strTips.length - 1 - 0 + 1;
		while(index > strTips.length - 1)
			index -= strTips.length - 1 - 0 + 1;

		updateControl();
	}
}

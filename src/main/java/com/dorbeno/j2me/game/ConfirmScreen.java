/*
 * Builds a centred two-button dialog with a title line, a wrapped message and yes and no image
 * controls on a three-row grid. It resizes itself from the display size each time layout runs, and
 * paints a box behind its cells.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.image.TextLayoutImage;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;

import javax.microedition.lcdui.Graphics;

/**
 * The UI element that gives the player a choice between two options
 */
class ConfirmScreen extends CellLayout
{
    public TextImage            textTitle;
    public TextLayoutImage      textMessage;
    public GuiControl           ctrlYes = new GuiControl(true);
    public GuiControl           ctrlNo = new GuiControl(true);
    
    public ConfirmScreen(String title, 
                            String text, 
                            ImageSequence gfxYes,
                            ImageSequence gfxNo)
    {
        //define grid layout
        super(3);
        setRow(0, 1, 2);
        setRow(1, 1, 3);
        setRow(2, 3, 2);
    
        //create controls
        textTitle = new TextImage(GameScreen.fontGame, title);
        textMessage = new TextLayoutImage(128, FrontEnd.font, text);
        ctrlYes.controlImage = new MenuImage(gfxYes, 0);
        ctrlNo.controlImage = new MenuImage(gfxNo, 0);
                
        //create cell layout
        setCell(0, 0, textTitle, 1, 3);
        setCell(1, 0, textMessage, 1, 3);
        setCell(2, 0, ctrlYes, 2, 3);
        // The middle cell of the bottom row stays empty, keeping the two buttons apart.
        setCell(2, 1, null, 1, 0);
        setCell(2, 2, ctrlNo, 2, 3);
        // The cells are placed only after all of them are set, and within the dialog rectangle
        // computed for the current display.
        layout();
    }
    
    /**
     * The dialog is two thirds of the display width and half its height, centred; a 240x320
     * display gives 160x160 at (40,80). The rect must be set before super.layout so the cells fit
     * inside it.
     */
    public void layout()
    {
        //update clipping position
        clipRect.w = (short)((BaseScreen.displayWidth * 0x2) / 0x3);
        clipRect.h = (short)(BaseScreen.displayHeight / 0x2);
        clipRect.x0 = (short)((BaseScreen.displayWidth - clipRect.w) / 2); 
        clipRect.y0 = (short)((BaseScreen.displayHeight - clipRect.h) / 2);
        super.layout();
    }
    
    public void paint(Graphics g)
    {
        //draw a basic system box
        FrontEnd.drawAssembledImgBox(g, clipRect, "");
        // The box is drawn first so the title, message and buttons paint over it.
        super.paint(g);
    }
}

/*
 * A pointer-driven control wrapping an image container. paint draws the image clipped to this
 * control's rectangle, tinted when greyed and brightened by a second additive pass when
 * highlighted or activated. process watches input bit 2048 while held and on release, tests the
 * pointer against the control's centre widened by border, and calls execute on release. execute
 * notifies the parent layout's handler and may push a submenu. initialise copies the image size,
 * so controlImage should be set before it runs.
 */
package com.dorbeno.j2me.lib.gui.control;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gui.image.AnimImage;
import com.dorbeno.j2me.lib.gui.image.IconImage;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.BlendMode;

public class GuiControl extends GuiContainer
{
	public GuiContainer controlImage;
	public int border = 0;
	public boolean autoHighlight = true;
	public boolean highlighted = false;

	public boolean staticHighlight = false;
	public boolean activated = false;
	
	private static final int cNumDeactivates = 4;
	/**
	 * Up to four peers whose activated flag is cleared when this staticHighlight control is
	 * released over; null slots are skipped.
	 */
	public GuiControl [] deactivateThese = new GuiControl [cNumDeactivates];
	
	public boolean hidden = false;
	public boolean enabled = false;
	 
	public boolean greyed = false;	
	
	public ScreenLayout menu = null;
	
	public GuiControl (boolean isenabled)
	{
		enabled = isenabled;
	}
	
	public GuiControl (ScreenLayout _menu)
	{
		menu = _menu;
		enabled = true;
	}
	
	public void initialise()
	{
		if (controlImage != null) {
			controlImage.initialise();
			clipRect.w = controlImage.clipRect.w;
			clipRect.h = controlImage.clipRect.h;
		}
	}
	
	/**
	 * Scratch rectangles reused on every paint; oldRect keeps the image's own rect while newRect
	 * temporarily replaces it.
	 */
	ClipRect oldRect;
	ClipRect newRect = new ClipRect (0,0,0,0);
	
	public void paint(Graphics g)
	{
		
		if (hidden == true) return;
		
		if (controlImage != null) {
			
			// The image rect is swapped for one offset by this control's position and clipped at
			// its right and bottom edges, then restored. Control x0=100 w=50 with image x0=10 w=60
			// gives x0=110, w=min(170,150)-110=40.
			oldRect = controlImage.clipRect;
			// add cliprect of parent (i.e, this)
			newRect.x0 = (short) (clipRect.x0 + controlImage.clipRect.x0);
			newRect.y0 = (short) (clipRect.y0 + controlImage.clipRect.y0);
			newRect.w = (short) (((newRect.x0+controlImage.clipRect.w) < (clipRect.x0+clipRect.w) ? 
				(newRect.x0+controlImage.clipRect.w) :
				(clipRect.x0+clipRect.w)) -newRect.x0);
			newRect.h = (short) (((newRect.y0+controlImage.clipRect.h) < (clipRect.y0+clipRect.h) ? 
				(newRect.y0+controlImage.clipRect.h) : 
				(clipRect.y0+clipRect.h)) - newRect.y0);			
			controlImage.clipRect = newRect;

			// Greyed controls draw with a lowered-alpha blend, reset to opaque white straight
			// after.
			if (greyed) g.setBlendColor(0x5fffffff);
			controlImage.paint(g);
			if (greyed) g.setBlendColor (0xffffffff);

			// Activated uses a smaller additive colour than a held highlight, so it brightens
			// less.
			if (highlighted || activated) {
				int i = activated ? 0x80808080 : 0x80e0e0e0;
				g.setBlendMode(BlendMode.BLEND_ADDITIVE);
				g.setBlendColor(i);
				controlImage.paint(g);
				g.setBlendColor(0xffffffff);
				g.setBlendMode(BlendMode.BLEND_NORMAL);				
			}
			
			
			controlImage.clipRect = oldRect;
		}
	}
	
	public void process()
	{
		
		if (hidden == true) return;
		if (greyed == true) return;
		
		// While input bit 2048 is held, highlight is recomputed each call and set only for static
		// IconImages, not AnimImages.
		if (BaseScreen.keysDown (2048)) {
			int rw = clipRect.w/2;
			int rh = clipRect.h/2;
			
			int dx = clipRect.x0 + rw - BaseScreen.pointerX;
			int dy = clipRect.y0 + rh - BaseScreen.pointerY;
			
			highlighted = false;
			
			// Distance from the centre on each axis: a 40-wide control with border 5 accepts |dx|
			// < 25.
			if ((dx < 0 ? -dx : dx) < (border+rw) && (dy < 0 ? -dy : dy) < (border+rh)) {
				if (this.controlImage instanceof IconImage && !(this.controlImage instanceof AnimImage)) {
					highlighted = true;
				}
			}
		}
		
		if (BaseScreen.keysReleased (2048)) {
			int rw = clipRect.w/2;
			int rh = clipRect.h/2;
			
			int dx = clipRect.x0 + rw - BaseScreen.pointerX;
			int dy = clipRect.y0 + rh - BaseScreen.pointerY;
			
			highlighted = false;
			
			if ((dx < 0 ? -dx : dx) < (border+rw) && (dy < 0 ? -dy : dy) < (border+rh)) {
				// This control stays activated while listed peers are cleared, before execute
				// runs.
				if (staticHighlight) {
					activated = true;
					for (int i = 0; i < cNumDeactivates; i++)
						if (deactivateThese[i] != null)
							deactivateThese[i].activated = false;
				}
				execute();
			}
		}

		// Image processing is skipped for hidden or greyed controls because of the early returns
		// above.
		if (controlImage != null) controlImage.process();
	}
	
	public void execute()
	{
		if (!enabled) return;
		
		// The rect is untranslated by the parent layout's rect for the handler call and translated
		// back after; parentLayout and its controlHandler must be set.
		clipRect.untranslate(parentLayout.clipRect);
		parentLayout.controlHandler.controlExecuted(parentLayout, this);
		clipRect.translate(parentLayout.clipRect);
		
		// A disabled control returned above, so only enabled controls push their submenu, after
		// the handler runs.
		if (this.menu != null) {
			ScreenStack.instance.pushScreen (menu, true);
		}
	}
}

/*
 * Callback a layout receives when one of its controls executes, given the layout and the control.
 */
package com.dorbeno.j2me.lib.gui.control;

import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;

public interface ControlHandler
{
	public void controlExecuted (ScreenLayout menu, GuiControl gc);
}

/*
 * Stacks the visible controls of the layout from top to bottom, leaving equal gaps above, between
 * and below them, and aligns each horizontally within the layout's width according to
 * iLayoutFlags.
 */
package com.dorbeno.j2me.lib.gui.layout;

import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gui.control.GuiControl;

public class MenuLayout extends ScreenLayout {

    // 1 = centred, 0x200 = right justified, otherwise left justified
    public int iLayoutFlags = 1;

    public MenuLayout() {
    }

    /**
     * Two passes over controlList: the first sums the heights of visible controls and counts them,
     * the second assigns positions; control sizes are left unchanged.
     */
    public void layout() {

        int iControls = controlList.size();
        int vertical_size = 0;
        int visible_controls = 0;
        int spacing;
        int max_width = 0;

        GuiControl control;
        for (int i = 0; i < iControls; i++) {
            control = (GuiControl) controlList.elementAt(i);
            if (!control.hidden) {
                vertical_size += control.clipRect.h;
                if (control.clipRect.w > max_width) {
                    max_width = control.clipRect.w;
                }
                visible_controls += 1;
            }
        }

        // calculate spacing between menu items.
        spacing = (clipRect.h - vertical_size) / (visible_controls + 1);
        // vertical_size is reused as the running y. For example, with height 100 and two visible
        // controls of height 20, spacing is (100-40)/3 = 20, placing them at y 20 and 60.
        vertical_size = spacing;
        for (int i = 0; i < iControls; i++) {
            control = (GuiControl) controlList.elementAt(i);
            if (!control.hidden) {
                ClipRect itemRect = control.clipRect;
                // Flag 1 is tested first, so it wins when both 1 and 0x200 are set.
                if ((iLayoutFlags & 1) != 0) itemRect.x0 = (short) ((clipRect.w - itemRect.w) / 2);
                else if ((iLayoutFlags & 0x200) != 0) itemRect.x0 = (short) (clipRect.w - itemRect.w);
                else itemRect.x0 = 0;

                // position this control
                itemRect.y0 = (short) vertical_size;
                // Hidden controls are skipped, so they keep their old positions and take no
                // vertical space.
                vertical_size += itemRect.h + spacing;
            }
        }
    }

}

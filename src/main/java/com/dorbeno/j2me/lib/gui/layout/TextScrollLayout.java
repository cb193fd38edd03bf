/*
 * Pairs a TextLayout with a vertical ScrollBar in one row of a CellLayout and keeps the bar's
 * size, total and position matched to the text's scroll offset. Scrolling comes from two key bits,
 * at a speed scaled by BaseScreen.fp_sy and the frame time, or from pointer drags. The scroll
 * bar's cell collapses to zero width while the bar is hidden, and the whole layout is recomputed
 * whenever that changes.
 */
package com.dorbeno.j2me.lib.gui.layout;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.control.ScrollBar;
import com.dorbeno.j2me.lib.sys.Application;

//a TextScrollLayout is a row layout with a TextLayout in cell (0,0) and a
//ScrollBar in cell (0,1). It handles scrolling and keeping the scroll bar
//up to date.

public class TextScrollLayout extends CellLayout {
    public TextLayout textLayout = new TextLayout();
    public ScrollBar scrollBar = new ScrollBar(2);

    public TextScrollLayout() {
        super(1);

        super.setRow(0, 2, -1);
        super.setCell(0, 0, textLayout, 1, 0);
        super.setCell(0, 1, scrollBar, -1, 0);
    }

    public void layout() {
        // The text is laid out at this layout's full size first to measure its document height,
        // which sets the scroll bar's range before the cells are sized.
        textLayout.clipRect.w = clipRect.w;
        textLayout.clipRect.h = clipRect.h;
        textLayout.layout();
        scrollBar.clipRect.w = 6;
        scrollBar.clipRect.h = clipRect.h;
        scrollBar.iSize = clipRect.h;
        scrollBar.iTotal = textLayout.rectDocument.h;
        super.layout();
        textLayout.layout(); // do this again to fix text justification if the text layout resized itself
    }

    public void open() {
        super.open();
        scrollBar.setPosition(-textLayout.iYScroll);
    }

    public void process() {
        super.process();

        // Synced after the children are processed, so the bar reflects any scroll made during that
        // step.
        scrollBar.setPosition(-textLayout.iYScroll);

        // Switching the cell proportion between 0 and -1 removes or restores the bar's column, and
        // layout() then resizes the text to the new width.
        if (!scrollBar.visible && cellProportions[0][1] != 0) {// scroll bar has disappeared
            cellProportions[0][1] = 0;
            layout();
        } else if (scrollBar.visible && cellProportions[0][1] == 0) {// scroll bar has re-appeared
            cellProportions[0][1] = -1;
            layout();
        }

        int speed = BaseScreen.fp_sy;

        // Key scrolling happens only when the content is taller than the view.
        if (textLayout.rectDocument.h > clipRect.h) {
            // Base speed is 128 pixels per second times fp_sy; e.g. fp_sy 65536 and a frame time
            // of 3277 (about 0.05 s) give about 6 pixels.
            int fp_speed = (int) (((long) 0x80 << 16) * speed >> 16); // pixels per second
            int fp_diff =
                    (int) (((long) Application.fp_deltatime * fp_speed) >> 16); // change per frame
            if (keysDown(1))
                textLayout.scroll(fp_diff);
            else if (keysDown(8))
                textLayout.scroll(-fp_diff);
            scrollBar.setPosition(-textLayout.iYScroll);
        }

        // A drag applies only the movement since the last frame, because the start point is moved
        // to the current pointer after each step.
        if (keysDown(2048) && isOver(BaseScreen.pointerStartX, BaseScreen.pointerStartY)) {
            scroll(BaseScreen.pointerStartX, BaseScreen.pointerStartY - BaseScreen.pointerY);
            BaseScreen.pointerStartY = BaseScreen.pointerY;
        }
    }

    /**
     * Dragging up gives a positive dy, which moves the content up. The result is clamped to the
     * same range as TextLayout.scroll but in whole pixels, and fp_y is rewritten so that key
     * scrolling resumes from here.
     */
    public void scroll(int x, int dy) {
        textLayout.iYScroll -= dy;
        textLayout.iYScroll =
                textLayout.iYScroll < -(textLayout.rectDocument.h - textLayout.clipRect.h < 0 ? 0
                        : textLayout.rectDocument.h - textLayout.clipRect.h)
                        ? -(textLayout.rectDocument.h - textLayout.clipRect.h < 0 ? 0
                        : textLayout.rectDocument.h - textLayout.clipRect.h)
                        : textLayout.iYScroll > -textLayout.rectDocument.y0 ? -textLayout.rectDocument.y0
                        : textLayout.iYScroll;
        textLayout.fp_y = textLayout.iYScroll << 16;
        scrollBar.setPosition(-textLayout.iYScroll);
    }
}

/*
 * Flows a list of child controls (words from formatText, icons from addImage, or any GuiContainer)
 * left to right into wrapped lines, then shifts them for alignment and records the total content
 * size in rectDocument. Explicit line breaks are stored as control indices in vecNewLines, set
 * through the one-shot takeNewLine flag when a newline is parsed. Callers add content and then
 * call layout() (open does this) before painting, because paint draws nothing while initialised is
 * false. paint and process temporarily move each child's rectangle from layout-local to screen
 * coordinates. They offset it by the scroll position that scroll() keeps in 16.16 fixed point in
 * fp_y and in whole pixels in iYScroll.
 */
package com.dorbeno.j2me.lib.gui.layout;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;
import com.dorbeno.j2me.lib.gui.image.IconImage;
import com.dorbeno.j2me.lib.gui.image.TextImage;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// a TextLayout is a screen layout used to standardise different text elements and
// format text and images

public class TextLayout extends ScreenLayout {
    ClipRect oldRect;
    /**
     * Each entry is an Integer index into controlList; isNewLine scans the whole vector linearly,
     * so a repeated index changes nothing.
     */
    public Vector vecNewLines = new Vector(); // indices of items that start a new line
    /**
     * Bit flags read by layout(): 1 centre, 4 spread words (full justify with 0x10), 0x200 right
     * align, 2 centre the block vertically, 8 vertical placement (spread lines with 0x20,
     * otherwise centre), 0x80 fit width to the widest line, 0x100 fit height to the content.
     */
    public int iLayoutFlags = 0;
    /**
     * -1 means each line takes the height of its tallest item; any other value is a fixed line
     * pitch in pixels.
     */
    public int iLineHeight = -1;

    /**
     * Set when formatText has just consumed a newline, so that a line break is recorded on the
     * next add; cleared once used.
     */
    boolean takeNewLine = false;

    public ClipRect rectDocument = new ClipRect(0, 0, 0, 0); // used when the layout is scrollable
    public int iXScroll = 0;
    public int iYScroll = 0;
    /**
     * False while content is being changed or laid out; paint skips drawing until layout() sets it
     * back to true.
     */
    public boolean initialised = true;
    /**
     * Vertical scroll in 16.16 fixed point; iYScroll holds its integer part.
     */
    public int fp_y = 0; // used for scrolling
    /**
     * Scratch rectangle reused by paint for every child, so it only holds meaningful data during
     * one child's paint call.
     */
    ClipRect newRect = new ClipRect(0, 0, 0, 0);

    public void addControl(GuiContainer item) {
        controlList.addElement(item);
        // The break is recorded at controlList.size() after the add, which is the index of the
        // control that follows this one.
        if (takeNewLine) {
            setNewLine(controlList.size());
            takeNewLine = false;
        }
        item.parentLayout = this;
    }

    public void addImage(ImageSequence imgSeq, int frame) {
        // A null sequence adds nothing.
        if (imgSeq != null)
            addControl(new IconImage(imgSeq, frame));
    }

    /**
     * Empties the layout and its line breaks, zeroes the document height and leaves initialised
     * false, so nothing paints until layout() runs again.
     */
    public void clearText() {
        takeNewLine = false;
        controlList.removeAllElements();
        vecNewLines.removeAllElements();
        rectDocument.h = 0;
        initialised = false;
    }

    public void open() {
        layout();
    }

    public void close() {
        // Closing discards all content, so text must be added again before the next open.
        clearText();
    }

    public void setNewLine(int word) {
        vecNewLines.addElement(new Integer(word));
    }

    public boolean isNewLine(int word) {
        for (int i = 0; i < vecNewLines.size(); i++) {
            Integer newlinepos = (Integer) vecNewLines.elementAt(i);
            if (newlinepos.intValue() == word)
                return true;
        }
        return false;
    }

    /**
     * Works in two passes. The first sizes every child via initialise(), wraps the children into
     * lines and records each line's width and item count. The second runs only when any flag is
     * set and shifts items for alignment using those records. The scroll position is reset to the
     * top.
     */
    public void layout() {
        ClipRect rectItem;

        initialised = false;
        iXScroll = 0;
        iYScroll = 0;
        fp_y = 0;

        // step 1. initialise and work out positions
        int iItems = controlList.size();
        {
            for (int i = 0; i < iItems; i++) {
                GuiContainer container = (GuiContainer) controlList.elementAt(i);
                container.initialise();
            }
        }

        int x = 0;
        int y = 0;
        int word = 0;
        Vector vecLineLength = new Vector();
        Vector vecWords = new Vector();
        int maxLineWidth = 0;

        // With flag 0x80 the text wraps against the full display width first, and the width is
        // narrowed to the widest line afterwards.
        if ((iLayoutFlags & 0x80) != 0)
            clipRect.w = (short) BaseScreen.displayWidth;

        int line_height = 0;
        for (int i = 0; i < iItems; i++) {
            GuiContainer control = (GuiContainer) controlList.elementAt(i);
            rectItem = control.clipRect;

            // Wrap when the item would overflow and the line already holds something, so an item
            // wider than the layout sits alone on its own line; also break at any recorded newline
            // index.
            if ((word > 0 && rectItem.w + x > clipRect.w) || isNewLine(i)) {
                // move down a line. fixed line_height if we have one.
                y += iLineHeight == -1 ? line_height : iLineHeight;

                // store the length and number of words of the line we moved away
                if (maxLineWidth <= x)
                    maxLineWidth = x;
                // These two vectors get one entry per line, and the second pass walks them in step
                // with its line counter.
                vecLineLength.addElement(new Integer(x));
                vecWords.addElement(new Integer(word));

                // reset x, word count and line height.
                x = 0;
                word = 0;
                line_height = 0;
            }

            // The tallest item so far sets how far the line advances when iLineHeight is -1.
            if (line_height <= rectItem.h)
                line_height = rectItem.h;

            rectItem.x0 = (short) x;
            rectItem.y0 = (short) y;

            x += rectItem.w;
            word++;
        }

        // add the final line
        y += iLineHeight == -1 ? line_height : iLineHeight;

        // store the length and number of words of the line we moved away
        if (maxLineWidth <= x)
            maxLineWidth = x;
        // The loop never closes the last line, so its width and count are stored here; an empty
        // layout therefore still gets one line of width 0.
        vecLineLength.addElement(new Integer(x));
        vecWords.addElement(new Integer(word));

        if ((iLayoutFlags & 0x80) != 0)
            clipRect.w = (short) maxLineWidth;

        // step 2. do the justification
        int height = y;
        if (iLayoutFlags != 0) {
            int line = 0;
            int lines = vecLineLength.size();
            int words = 0;
            int width = 0;

            words = ((Integer) vecWords.elementAt(line)).intValue();
            width = ((Integer) vecLineLength.elementAt(line)).intValue();

            word = 0;
            y = 0;
            line_height = 0;
            for (int i = 0; i < iItems; i++) {
                ClipRect lRect = ((GuiContainer) controlList.elementAt(i)).clipRect;
                if (y != lRect.y0 || isNewLine(i)) {
                    // new line
                    y = lRect.y0;
                    word = 0;

                    line++;
                    width = ((Integer) vecLineLength.elementAt(line)).intValue();
                    words = ((Integer) vecWords.elementAt(line)).intValue();
                    line_height = 0;
                }
                if (line_height <= lRect.h)
                    line_height = lRect.h;

                if ((iLayoutFlags & 1) != 0) {
                    // Centre: every item shifts by half the spare width, e.g. a 70-wide line in a
                    // 100-wide layout moves by 15.
                    lRect.x0 += (clipRect.w - width) / 2;
                } else if ((iLayoutFlags & 4) != 0) {
                    if ((iLayoutFlags & 0x10) != 0) {
                        // Full justify shares the spare width across the gaps so the last word
                        // ends flush right: with 30 spare and 4 words the offsets are 0, 10, 20
                        // and 30. A single word is centred instead, which also avoids dividing by
                        // zero.
                        if (words > 1)
                            lRect.x0 +=
                                    (clipRect.w - width) * word
                                            / (words - 1); // spread across the line
                        else
                            lRect.x0 += (clipRect.w - width) / 2; // just one word so centre it
                    } else {
                        // Spread with margins: with 30 spare and 4 words the offsets are 30*1/6=5,
                        // 10, 15 and 20, leaving space on both sides.
                        lRect.x0 +=
                                (clipRect.w - width) * (word + 1)
                                        / (words + 2); // centre line, but spread words
                    }
                } else if ((iLayoutFlags & 0x200) != 0) {
                    // Right align: each item moves by all of the spare width.
                    lRect.x0 += clipRect.w - width;
                }

                if ((iLayoutFlags & 2) != 0) {
                    // Block centring applies only when the content is shorter than the layout, so
                    // tall content stays top-aligned for scrolling.
                    int h = (clipRect.h - height) / 2;
                    if (h > 0)
                        lRect.y0 += h;
                } else if ((iLayoutFlags & 8) != 0) {
                    if ((iLayoutFlags & 0x20) != 0) {
                        // Lines are spread so the last one ends at the bottom: with 60 spare
                        // height and 4 lines, the line offsets are 0, 20, 40 and 60. With one line
                        // nothing moves.
                        if (lines > 1)
                            lRect.y0 +=
                                    (clipRect.h - height) * line
                                            / (lines - 1); // spread the lines over the height
                    } else {
                        // This offset can be negative, which moves content taller than the layout
                        // upward by half the excess.
                        lRect.y0 += (clipRect.h - height) / 2; // centre vertically
                    }
                }

                // Each item is centred within its line: an item 10 high in a fixed 16 pitch moves
                // down 3.
                if (iLineHeight != -1 && iLineHeight > lRect.h) {
                    lRect.y0 += (iLineHeight - lRect.h) >> 1;
                }

                // Without a fixed pitch, items are centred against the tallest item met so far on
                // the current line.
                if (iLineHeight == -1 && line_height > lRect.h) {
                    lRect.y0 += (line_height - lRect.h) >> 1;
                }
                word++;
            }
        }

        rectDocument.x0 = 0;
        // The document starts below a top margin only when it is block-centred, and negative
        // margins are clamped to 0; scroll() uses y0 as its upper limit.
        rectDocument.y0 = (short) ((iLayoutFlags & 2) != 0 ? (clipRect.h - height) / 2 : 0);
        rectDocument.y0 = (rectDocument.y0 < 0 ? 0 : rectDocument.y0);
        rectDocument.w = clipRect.w;
        rectDocument.h = (short) height;

        // With flag 0x100 the layout resizes to exactly fit its content height.
        if ((iLayoutFlags & 0x100) != 0)
            clipRect.h = rectDocument.h;

        initialised = true;
    }

    // add a whole text string with basic layout parsing
    public void formatText(BitmapFont font, String text) {
        // 65536 is a scale of 1.0 in 16.16 fixed point, and -1 is passed as the colour.
        formatText(font, text, 65536, -1);
    }

    // add a whole text string with basic layout parsing and scale
    public void formatText(BitmapFont font, String text, int fp_scale) {
        formatText(font, text, fp_scale, -1);
    }

    // add a whole text string with basic layout parsing, scale and coloured highlight
    public void formatText(BitmapFont font, String text, int fp_scale, int colour) {
        // Words are split after each space or newline, and the separator stays on the end of the
        // word. "Hi there\nyou" becomes "Hi ", "there\n" and "you", and "you" starts a new line.
        // Each word becomes its own TextImage control.
        initialised = false;
        int nextwordstart = 0;
        while (nextwordstart < text.length()) {
            // A newline ending the previous word marks this word's index before the word is added.
            if (takeNewLine) {
                setNewLine(controlList.size());
                takeNewLine = false;
            }

            int wordstart = nextwordstart;
            int nextspace = text.indexOf(' ', wordstart) + 1; // index of first character after next
                                                              // ' '
            int nextnewline = text.indexOf('\n', wordstart) + 1; // index of first character after
                                                                 // '\n'

            if (nextspace > 0 && (nextspace < nextnewline || nextnewline == 0)) {
                // we have a space before the newline
                nextwordstart = nextspace;
            } else if (nextnewline > 0) {
                nextwordstart = nextnewline;
                takeNewLine = true; // force the next word onto another line
            } else
                // not more spaces or newlines - set nextwordstart to the end of the whole text
                // string
                nextwordstart = text.length();

            String word = text.substring(wordstart,
                    nextwordstart); // substring has one char extra as nextwordstart is the
                                    // char
                                    // after the one we found

            addControl(new TextImage(font, word, fp_scale, colour));
        }
    }

    public void paint(Graphics g) {
        if (initialised) {
            BaseScreen.pushVisibleRect(clipRect);
            {
                for (int i = 0; i < controlList.size(); i++) {
                    GuiContainer item = (GuiContainer) controlList.elementAt(i);
                    // Children lying entirely outside the visible area are skipped; the test
                    // compares layout-local positions shifted by the scroll offsets.
                    if (item.clipRect.x0 + item.clipRect.w + iXScroll > 0
                            && item.clipRect.x0 + iXScroll < 0 + clipRect.w &&
                            item.clipRect.y0 + item.clipRect.h + iYScroll > 0
                            && item.clipRect.y0 + iYScroll < 0 + clipRect.h) {
                        // Stops if a child's paint has cleared this layout or started laying it
                        // out again.
                        if (!initialised)
                            break;
                        // The child's own rectangle is swapped for a screen-space copy cut at the
                        // layout's right and bottom edges. It is restored after painting, so the
                        // layout-local position survives for the next layout or paint.
                        oldRect = item.clipRect;
                        newRect.x0 = (short) (clipRect.x0 + item.clipRect.x0 + iXScroll);
                        newRect.y0 = (short) (clipRect.y0 + item.clipRect.y0 + iYScroll);
                        newRect.w = (short) ((newRect.x0 + item.clipRect.w < clipRect.x0
                                + clipRect.w ? newRect.x0 + item.clipRect.w
                                : clipRect.x0 + clipRect.w) - newRect.x0);
                        newRect.h = (short) ((newRect.y0 + item.clipRect.h < clipRect.y0
                                + clipRect.h ? newRect.y0 + item.clipRect.h
                                : clipRect.y0 + clipRect.h) - newRect.y0);
                        item.clipRect = newRect;
                        item.paint(g);
                        item.clipRect = oldRect;
                    }
                }
            }
            // Paired with the push above and kept outside the loop, so it also runs after the
            // early break.
            BaseScreen.popVisibleRect();
        }
    }

    public void process() {
        for (int i = 0; i < controlList.size(); i++) {
            GuiContainer ctrl = (GuiContainer) controlList.elementAt(i);

            // Children are processed in screen coordinates plus vertical scroll, matching paint;
            // the steps are undone in reverse order so that stored positions stay layout-local.
            ctrl.clipRect.translate(clipRect);
            ctrl.clipRect.y0 += iYScroll;
            ctrl.process();
            ctrl.clipRect.y0 -= iYScroll;
            ctrl.clipRect.untranslate(clipRect);
        }
    }

    // return true if it could scroll as requested
    public boolean scroll(int fp_moveamount) {
        // fp_y is clamped between imin and imax in 16.16. For a 300-high document in a 100-high
        // view with y0 at 0, iYScroll ranges from -200 to 0. The method returns false only when a
        // non-zero move was fully blocked at a limit.
        int fp_lastY = fp_y;
        int imax = -rectDocument.y0;
        int imin =
                -(rectDocument.h - clipRect.h < 0 ? 0 : rectDocument.h - clipRect.h);

        fp_y = fp_y + fp_moveamount < (imin << 16) ? (imin << 16)
                : fp_y + fp_moveamount > (imax << 16) ? (imax << 16) : fp_y + fp_moveamount;
        iYScroll = fp_y >> 16;

        return (fp_lastY != fp_y || fp_moveamount == 0);
    }

}

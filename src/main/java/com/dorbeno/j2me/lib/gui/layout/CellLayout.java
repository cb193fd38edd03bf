package com.dorbeno.j2me.lib.gui.layout;

import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;

import javax.microedition.lcdui.Graphics;

/**
 * Lays out rows that each hold their own number of cells. Child rectangles are kept relative to
 * this layout's rectangle and are offset to absolute positions only while painting or processing.
 */
public class CellLayout extends ScreenLayout {
    /**
     * Array of arrays of <code>GuiContainer</code>s.
     */
    public GuiContainer cellContainers[][];

    /**
     * Array of arrays of horizontal proportions, used to specify relative
     * widths of corresponding cells.
     */
    public int[][] cellProportions;

    /**
     * Array of arrays of layout attributes. The attributes specify how
     * unused space within a cell is utilised.
     */
    public int[][] cellLayout;

    /**
     * number of rows in this layout
     */
    public int cellRows;

    /**
     * Array of integers specifying the vertical proportion of each corresponding
     * row.
     */
    public int[] rowProportions;

    ClipRect oldRect;
    ClipRect newRect;

    /**
     * Constructor.
     */
    public CellLayout(int rows) {
        // One rectangle is reused by paint() for every child, so a child must not keep a reference
        // to its clipRect once paint returns.
        newRect = new ClipRect(0, 0, 0, 0);
        init(rows);
    }

    /**
     * Initialises the layout for the specified number of rows.
     */
    private void init(int rows) {
        cellRows = rows;
        cellContainers = new GuiContainer[rows][];
        cellProportions = new int[rows][];
        cellLayout = new int[rows][];
        rowProportions = new int[rows];
    }

    /**
     * Sets the row parameters. 'row' is the index of the row being specified,
     * 'cells' is the number of columns in the row, 'proportion' specifies the relative
     * height of the specified row.
     */
    public void setRow(int row, int cells, int proportion) {
        // Replaces any cells set earlier for this row. Each cell starts with proportion 1, flags 0
        // (stretched both ways) and no container. Call this for a row before setCell or
        // setCellFlags on it.
        rowProportions[row] = proportion;
        cellProportions[row] = new int[cells];
        for (int i = 0; i < cells; i++) {
            cellProportions[row][i] = 1;
        }
        cellLayout[row] = new int[cells];
        cellContainers[row] = new GuiContainer[cells];
    }

    /**
     * Sets the relative height of the specified row.
     */
    public void setRowFlags(int row, int proportion) {
        rowProportions[row] = proportion;
    }

    /**
     * Initialises the specified cell with the specified content,
     * relative width and layout attributes.
     */
    public void setCell(int row, int cell, GuiContainer container, int proportion, int layout) {
        cellProportions[row][cell] = proportion;
        cellLayout[row][cell] = layout;
        cellContainers[row][cell] = container;
        if (container != null) {
            container.parentLayout = this;
        }
    }

    /**
     * Sets the relative width and layout attributes of the specified cell.
     */
    public void setCellFlags(int row, int cell, int proportion, int layout) {
        cellProportions[row][cell] = proportion;
        cellLayout[row][cell] = layout;
    }

    /**
     * Initialises and performs layout of this layout and all it's child containers.
     */
    public void open() {
        super.open();
        layout();
    }

    /**
     * Closes this layout, and closes all child containers that are also layouts.
     */
    public void close() {
        // Only children that are layouts are closed; plain controls in cells get no close call.
        for (int row = 0; row < cellRows; row++) {
            if (cellContainers[row] != null) {
                GuiContainer container;
                ScreenLayout screenLayout;
                for (int i = 0; i < cellContainers[row].length; i++) {
                    container = cellContainers[row][i];
                    if (container instanceof ScreenLayout) {
                        screenLayout = (ScreenLayout) container;
                        screenLayout.close();
                    }
                }
            }
        }
        super.close();
    }

    /**
     * Performs layout of cells within this cell layout. Row heights are shared
     * out by proportion, with rows of negative proportion taking the height of
     * their tallest child; cell widths within each row are shared out likewise.
     * Layout flags centre a child within its cell instead of stretching it.
     */
    public void layout() {
        super.layout();

        // for every row, assigned a rectangle to every cell within it
        int i;
        int totalproportion = 0;

        try {
            // height
            for (i = 0; i < cellRows; i++) {
                // Rows with a negative proportion have a fixed height and are left out of the
                // total. A row with proportion 0 gets no share and ends up zero high.
                if (rowProportions[i] >= 0) {
                    totalproportion += rowProportions[i];
                }
            }

            int[] row_y0 = new int[cellRows];
            int[] row_h = new int[cellRows];
            int sum = 0;
            int row;
            int max_h;
            // first pass through, determine fixed height rows
            int fixed_space = 0;
            int variable_space = clipRect.h;
            for (row = 0; row < cellRows; row++) {
                max_h = 0;
                if (cellContainers[row] != null) {
                    for (i = 0; i < cellContainers[row].length; i++) {
                        try {
                            if (cellContainers[row][i] != null) {
                                // Each child is initialised before its height is read, so fixed
                                // rows see the child's current size. A child that throws here is
                                // skipped and does not count towards the row height.
                                cellContainers[row][i].initialise();
                                if (max_h <= cellContainers[row][i].clipRect.h) {
                                    max_h = (int) cellContainers[row][i].clipRect.h;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                if (rowProportions[row] < 0) {
                    fixed_space += max_h;
                }
            }

            // adjust variable space size
            variable_space -= fixed_space;
            // With no space left for proportional rows, this layout shrinks to the height of its
            // fixed rows. The total is set to 1 only so the divisions below stay defined.
            if (variable_space == 0 || totalproportion == 0) {
                variable_space = 0;
                clipRect.h = (short) fixed_space;
                totalproportion = 1;
            }
            // second pass through determine variable height rows
            fixed_space = 0;
            for (row = 0; row < cellRows; row++) {
                // Both edges of every row come from running sums, so rounding never builds up and
                // rows touch exactly. Example: height 100 with three rows of proportion 1 gives
                // tops 0, 33 and 66 and heights 33, 33 and 34.
                row_y0[row] = sum * variable_space / totalproportion + fixed_space;
                if (rowProportions[row] >= 0) {
                    sum += rowProportions[row];
                } else {
                    // Fixed rows reuse the heights from the first pass; children are not
                    // initialised again.
                    max_h = 0;
                    if (cellContainers[row] != null) {
                        for (i = 0; i < cellContainers[row].length; i++) {
                            if (cellContainers[row][i] != null) {
                                if (max_h <= cellContainers[row][i].clipRect.h) {
                                    max_h = (int) cellContainers[row][i].clipRect.h;
                                }
                            }
                        }
                    }
                    fixed_space += max_h;
                }
                row_h[row] = sum * variable_space / totalproportion + fixed_space - row_y0[row];
            }

            //width
            int max_width = 0;

            for (row = 0; row < cellRows; row++) {
                if (cellProportions[row] != null) {
                    totalproportion = 0;
                    fixed_space = 0;
                    sum = 0;
                    variable_space = clipRect.w;

                    GuiContainer container;

                    // A cell with a negative proportion keeps its container's current width, so it
                    // must hold a container. A null one there throws and ends the whole layout
                    // pass silently.
                    for (i = 0; i < cellProportions[row].length; i++) {
                        if (cellProportions[row][i] >= 0) {
                            totalproportion += cellProportions[row][i];
                        } else {
                            fixed_space += cellContainers[row][i].clipRect.w;
                        }
                    }

                    variable_space -= fixed_space;
                    // A row made only of fixed cells offers its width as this layout's width. Any
                    // row with proportional space sets it back to the current width.
                    if (variable_space == 0 || totalproportion == 0) {
                        variable_space = 0;
                        if (max_width <= fixed_space) {
                            max_width = fixed_space;
                        }
                        totalproportion = 1;
                    } else {
                        max_width = clipRect.w;
                    }

                    i = 0;
                    fixed_space = 0;
                    try {
                        for (i = 0; i < cellProportions[row].length; i++) {
                            container = cellContainers[row][i];
                            if (container != null) {
                                // calculate cell origin
                                int x0 = sum * variable_space / totalproportion + fixed_space;
                                int y0 = row_y0[row];

                                // calculate cell size
                                if (cellProportions[row][i] >= 0) {
                                    sum += cellProportions[row][i];
                                } else {
                                    fixed_space += container.clipRect.w;
                                }

                                int w = sum * variable_space / totalproportion + fixed_space - x0;
                                int h = row_h[row];

                                // position container vertically, centred if flag 2 is set
                                if ((cellLayout[row][i] & 2) != 0) {
                                    // With flag 2, a shorter child keeps its height and is centred
                                    // vertically. A child as tall as the cell or taller is cut to
                                    // the cell height.
                                    if (h - container.clipRect.h > 0) {
                                        container.clipRect.y0 = (short) ((h - container.clipRect.h) / 2 + y0);
                                    } else {
                                        container.clipRect.y0 = (short) y0;
                                        container.clipRect.h = (short) h;
                                    }
                                } else {
                                    // Without flag 2 the child fills the cell height.
                                    container.clipRect.y0 = (short) y0;
                                    container.clipRect.h = (short) h;
                                }

                                // position container horizontally, centred if flag 1 is set
                                if ((cellLayout[row][i] & 1) != 0) {
                                    if (w - container.clipRect.w > 0) {
                                        container.clipRect.x0 = (short) ((w - container.clipRect.w) / 2 + x0);
                                    } else {
                                        // With flag 1, a child as wide as the cell or wider starts
                                        // at the cell's left edge and keeps its own width.
                                        container.clipRect.x0 = (short) x0;
                                    }
                                } else {
                                    // Without flag 1 the child fills the cell width.
                                    container.clipRect.x0 = (short) x0;
                                    container.clipRect.w = (short) w;
                                }

                                // lay out child layouts
                                if (container instanceof ScreenLayout) {
                                    // Child layouts were already laid out during initialise; they
                                    // run again now that their rectangle is final.
                                    ScreenLayout screenLayout = (ScreenLayout) container;
                                    screenLayout.layout();
                                }
                            } else {
                                // An empty cell still advances the running sum, so later cells
                                // stay where they would be if it were filled.
                                sum += cellProportions[row][i];
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

            // set the width of this control
            if (max_width != 0) {
                // max_width stays 0 when no row has been set up, and then the width is left as it
                // was.
                clipRect.w = (short) max_width;
            }
        } catch (Exception e) {
        }
    }

    /**
     * In addition to base class behaviour, also passes paint method onto
     * any child containers.
     */
    public void paint(Graphics g) {
        for (int row = 0; row < cellRows; row++) {
            // Rows of proportion 0 are not painted; fixed rows with a negative proportion are.
            if (cellContainers[row] != null && rowProportions[row] != 0) {
                for (int i = 0; i < cellContainers[row].length; i++) {
                    GuiContainer container;
                    container = cellContainers[row][i];
                    try {
                        if (container != null) {
                            oldRect = container.clipRect;
                            // The child gets an absolute rectangle clipped to this layout's right
                            // and bottom edges; left and top are not clipped. Example: this layout
                            // at x0 10, w 100 and a child at x0 80, w 50 give x0 90, w 20.
                            newRect.x0 = (short) (clipRect.x0 + container.clipRect.x0);
                            newRect.y0 = (short) (clipRect.y0 + container.clipRect.y0);
                            newRect.w = (short) ((((newRect.x0 + container.clipRect.w) < clipRect.x0 + clipRect.w) ? (newRect.x0 + container.clipRect.w) : (clipRect.x0 + clipRect.w)) - newRect.x0);
                            newRect.h = (short) ((((newRect.y0 + container.clipRect.h) < clipRect.y0 + clipRect.h) ? (newRect.y0 + container.clipRect.h) : (clipRect.y0 + clipRect.h)) - newRect.y0);

                            // Fully clipped children are not painted, but their own rectangle is
                            // restored either way.
                            if (newRect.w > 0 && newRect.h > 0) {
                                container.clipRect = newRect;
                                container.paint(g);
                            }
                            container.clipRect = oldRect;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Controls added through addControl are painted after the cells, over them.
        super.paint(g);
    }

    public void process() {
        for (int row = 0; row < cellRows; row++) {
            if (cellContainers[row] != null) {
                for (int i = 0; i < cellContainers[row].length; i++) {
                    GuiContainer container;
                    container = cellContainers[row][i];
                    if (container != null) {
                        // Unlike paint, there is no clipping here and rows of proportion 0 are
                        // still processed.
                        container.clipRect.translate(clipRect);
                        container.process();
                        container.clipRect.untranslate(clipRect);
                    }
                }
            }
        }
        super.process();
    }

}

package com.dorbeno.j2me.lib.gui.layout;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * This class acts as a base class for other GUI classes that mainly deploy new controls,
 * and applies layout rules to determine their location.
 */
public class ScreenLayout extends GuiContainer {
    /**
     * List of controls in this layout.
     */
    public Vector controlList = new Vector();

    /**
     * The control handler to which this and all added controls report events.
     */
    public ControlHandler controlHandler;

    /**
     * Constructor.
     */
    public ScreenLayout() {
    }

    /**
     * Initialisation method, calls layout method.
     */
    public void initialise() {
        // Initialising a layout re-runs its layout, so a nested layout is sized when its parent
        // initialises it.
        layout();
    }

    /**
     * Adds a control/container to this layout's control/container list, sets the
     * parent layout of the specified container to be this layout, and initialises
     * the specified control.
     */
    public void addControl(GuiContainer item) {
        // The control is initialised as soon as it is added, so its size is known before the next
        // layout().
        controlList.addElement(item);
        item.parentLayout = this;
        item.initialise();
    }

    /**
     * Performs initialisation and layout of all the controls within this layout.
     */
    public void open() {
        // Every control is initialised before layout() runs, so the layout works from current
        // sizes.
        for (int i = 0; i < controlList.size(); i++) {
            GuiContainer control = (GuiContainer) controlList.elementAt(i);
            control.initialise();
        }
        layout();
    }

    /**
     * Close method, default implementation is empty.
     */
    public void close() {
    }

    /**
     * Layout method, default implementation is empty. Sub classes should override
     * this method to implement their own specific layout mechanisms.
     */
    public void layout() {
    }

    public void paint(Graphics g) {
        GuiContainer ctrl;
        for (int i = 0; i < controlList.size(); i++) {
            ctrl = (GuiContainer) controlList.elementAt(i);
            // Child rectangles stay relative to this layout. They are shifted by its rectangle
            // only for the paint call and shifted back afterwards.
            ctrl.clipRect.translate(clipRect);
            ctrl.paint(g);
            ctrl.clipRect.untranslate(clipRect);
        }
    }

    public void process() {
        GuiContainer ctrl;
        for (int i = 0; i < controlList.size(); i++) {
            ctrl = (GuiContainer) controlList.elementAt(i);
            // Same relative-to-absolute shift as in paint.
            ctrl.clipRect.translate(clipRect);
            ctrl.process();
            ctrl.clipRect.untranslate(clipRect);
        }
    }

    /**
     * Static forwards to BaseScreen, so layout code can read keys and scale coordinates without
     * naming it.
     */
    public static final boolean keysDown(int keys) {
        return BaseScreen.keysDown(keys);
    }

    public static final boolean keysPressed(int keys) {
        return BaseScreen.keysPressed(keys);
    }

    public static final boolean keysReleased(int keys) {
        return BaseScreen.keysReleased(keys);
    }

    public static final int getScaledX(int x) {
        return BaseScreen.getScaledX(x);
    }

    public static final int getScaledY(int x) {
        return BaseScreen.getScaledY(x);
    }
}

package com.dorbeno.j2me.lib.gui.layout;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.Transition;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.j2meImage;

/**
 * This abstract base class implements a stack of screens and a single
 * dialog, and supports screen push/pop transitions, animation tasks and
 * timed event handling. It also implements the ControlHandler interface.
 */
public abstract class ScreenStack extends BaseScreen
        implements ControlHandler {

    /**
     * Set by the constructor; static event handling calls back through it, so only the most
     * recently constructed stack receives events.
     */
    public static ScreenStack instance = null;

    public static ScreenLayout currentContainer = null;
    public static ScreenLayout nextScreen = null;
    public static ScreenLayout currentDialog = null;
    protected Vector screenStack;

    private static Vector taskList = new Vector();
    private static Vector eventList = new Vector();

    public static GuiControl ctrlLeftSoftKey = new GuiControl(true);
    public static GuiControl ctrlRightSoftKey = new GuiControl(true);

    public j2meImage backgroundImage = null;
    /**
     * MIDP setColor uses only the low 24 bits, so the top byte has no effect.
     */
    public int colBackground = 0xffffffff;

    public int menuButtons = 0;

    public static final int eScreenOpening = 0;
    public static final int eScreenOpen = 1;
    public static final int eScreenForward = 2;
    public static final int eScreenBack = 3;

    public static int wipeDirection = 0;
    public static int lastWipeDirection = 0;
    public static j2meImage imgWipeScreen = null;
    public static GuiControl wipeContainer = new GuiControl(false);
    public static ClipRect wipeClip =
            new ClipRect(0, 0, displayWidth, displayHeight);
    public static int wipeOffsetX = 0;
    public static int wipeOffsetY = 0;
    public static boolean wipeInProgress = false;

    private String lastImage = "";

    public static int screenState = eScreenOpening;

    public static final int eventTransitionFinished = 1;
    public static final int eventWipeFinished = 2;

    private boolean popPreviousScreenOnScreenOpen = false;

    /**
     * Constructor.
     */
    public ScreenStack() {
        super(false);
        instance = this;
        screenStack = new Vector();
        // Offscreen copy of the display that startWipe renders the outgoing screen into.
        imgWipeScreen = j2meImage.createImage(displayWidth, displayHeight);
    }

    public void setBackgroundColour(int colour) {
        colBackground = colour;
    }

    /**
     * Loads the specified background image, removing any existing background image.
     */
    public void loadImage(String filename) {
        // don't reload the image, ever, unless it's a different filename
        // to the previous image loaded
        if (backgroundImage == null ||
                !filename.equals(lastImage)) {
            // If the load yields null, the same filename is tried again on the next call.
            lastImage = filename;
            // clear image if it exists already
            if (backgroundImage != null) {
                backgroundImage.deleteFromGraphicsMemory();
                backgroundImage = null;
            }
            // attempt to load the image
            backgroundImage = ImageSet.loadImage(filename);
        }
    }

    /**
     * Opens the specified screen from scratch: empties the screen stack, clears
     * pending tasks and events and pushes the screen without a transition.
     */
    public void open(ScreenLayout screenToOpen) {
        // empty the screen stack
        screenStack.setSize(0);

        // clear the task and event lists
        clearTasks();
        // clearEvents keeps wipe-finished events, so a wipe that is already running still
        // completes.
        clearEvents();

        // set this as current container, and do the necessaries
        pushScreen(screenToOpen, false);

        // once that's done, return to the opening state
        doScreenState(eScreenOpening);
    }

    /**
     * Removes the screen beneath the top one without calling its close().
     */
    public void popPreviousScreen() {
        if (screenStack.size() > 1)
            screenStack.removeElementAt(screenStack.size() - 2);
    }

    /**
     * Pushes the specified container, either immediately or via a transition.
     */
    public void pushScreen(ScreenLayout container,
                           boolean transition) {
        outputScreenStack();

        nextScreen = container;

        if (transition) {
            doScreenState(eScreenForward);
        } else {
            doScreenState(eScreenOpen);
            pushScreenInternal();
        }
        outputScreenStack();
    }

    /**
     * Replaces the top-most screen with the specified screen.
     */
    public void replaceScreen(ScreenLayout container,
                              boolean transition) {
        outputScreenStack();
        // the previous screen is removed once the new one has opened
        popPreviousScreenOnScreenOpen = true;

        nextScreen = container;

        // With a transition the flag stays set until the forward transition finishes and
        // pushScreenInternal runs.
        if (transition) {
            doScreenState(eScreenForward);
        } else {
            doScreenState(eScreenOpen);
            pushScreenInternal();
        }
        outputScreenStack();
    }

    /**
     * Pops the current screen, either immediately or via a transition.
     */
    public void popScreen(boolean transition) {
        if (transition) {
            doScreenState(eScreenBack);
        } else {
            doScreenState(eScreenOpen);
            popScreenInternal();
        }
    }

    private boolean popScreenInternal() {
        // clear the key pressed array
        resetKeys();

        // Keys were reset above so the press that caused the pop does not act on the revealed
        // screen. That screen gets onScreenOpen before its open().
        if (currentContainer != null) {
            currentContainer.close();
            screenStack.removeElementAt(screenStack.size() - 1);
            if (screenStack.size() > 0) {
                currentContainer =
                        (ScreenLayout)screenStack.elementAt(screenStack.size() - 1);
                onScreenOpen(currentContainer);
                currentContainer.open();
            } else {
                currentContainer = null;
            }
        }

        // if no screen after popping, open the stack again
        if (currentContainer == null) {
            // The subclass open() is left to supply a screen; the return value says whether one is
            // current.
            open();
        }
        return (currentContainer != null);
    }

    public ScreenLayout getPreviousScreen() {
        return (screenStack.size() > 1)?(ScreenLayout)screenStack.elementAt(screenStack.size() - 2):null;
    }

    /**
     * Pushes the 'next' screen onto the top of the stack.
     */
    private void pushScreenInternal() {
        if (nextScreen != null) {
            if (currentContainer != null) {
                // The outgoing screen is closed but stays on the stack, so popping back opens it
                // again.
                currentContainer.close();
            }
            currentContainer = nextScreen;
            screenStack.addElement(nextScreen);
            // A handler set by the caller is kept; this stack is only the default.
            if (currentContainer.controlHandler == null) {
                currentContainer.controlHandler = this;
            }
            menuButtons = 0;

            nextScreen = null;

            // A failing onScreenOpen is printed and ignored, so the screen still opens.
            try {
                onScreenOpen(currentContainer);
            } catch (
                    Exception
                            e) {
                e.printStackTrace();
            }
            resetKeys();
            currentContainer.open();

            // This runs after open(), so the replaced screen, already closed above, leaves the
            // stack only once the new one is open.
            if (popPreviousScreenOnScreenOpen) {
                popPreviousScreen();
                popPreviousScreenOnScreenOpen = false;
            }
        }
    }

    /**
     * Debug hook, does nothing by default.
     */
    public void outputScreenStack() {
    }

    /**
     * Sets the specified dialog as the current dialog and opens it.
     */
    public void pushDialog(ScreenLayout dialog) {
        // Only one dialog is held; a new one replaces the previous one without calling its
        // close().
        currentDialog = dialog;
        if (currentDialog.controlHandler == null) {
            currentDialog.controlHandler = this;
        }
        currentDialog.open();
    }

    /**
     * Closes and removes the current dialog.
     */
    public void popDialog() {
        if (currentDialog != null) {
            currentDialog.close();
            currentDialog = null;
        }
    }

    /**
     * Starts a transition task moving the specified control in or out
     * according to the transition type flags.
     */
    public static final void doTransition(GuiContainer control,
                                          int trans_type,
                                          int delay,
                                          int time) {
        int dx = 0;
        int dy = 0;

        // Bits 1 and 2 move the control off the left or right edge, and bits 4 and 8 off the top
        // or bottom, with 96 pixels to spare; 2 overrides 1 and 8 overrides 4. Example: x0 20, w
        // 100 with bit 1 gives dx -216, leaving the right edge at -96.
        if ((trans_type & 1) != 0) {
            dx = -(control.clipRect.x0 + control.clipRect.w + 96);
        }
        if ((trans_type & 2) != 0) {
            dx = displayWidth - control.clipRect.x0 + 96;
        }
        if ((trans_type & 4) != 0) {
            dy = -(control.clipRect.y0 + control.clipRect.h + 96);
        }
        if ((trans_type & 8) != 0) {
            dy = displayHeight - control.clipRect.y0 + 96;
        }

        // Bit 0x10 reverses the move: the control starts off-screen and slides back to where it
        // was.
        if ((trans_type & 0x10) != 0) {
            control.clipRect.x0 += dx;
            control.clipRect.y0 += dy;
            dx = -dx;
            dy = -dy;
        }
        Transition trans = new Transition(delay, time, control, 0, dx, dy);
        startTask(trans);
    }

    public void doScreenState(int newState) {
        // Repeating the current state does nothing, except eScreenForward, which always runs
        // again. Each accepted change queues eventTransitionFinished after the delay from
        // setScreenState.
        if (newState != screenState || newState == eScreenForward) {
            int delay = setScreenState(newState);
            addEvent(eventTransitionFinished, delay);
        }
    }

    protected int setScreenState(int newState) {
        int delay = 0;
        // clear tasks and events the instant the transition begins
        if (screenState == eScreenOpening && (newState == eScreenForward || newState == eScreenBack)) {
            clearTasks();
            clearEvents();
        }

        // set the new state
        screenState = newState;

        // Always 0 here, so the transition-finished event fires on the next event pass.
        return delay;
    }

    /**
     * Base class event handling method.
     */
    public void handleEvent(int event) {

        switch (event) {
            case eventTransitionFinished:
                switch (screenState) {
                    case eScreenBack:
                        // A back move after a wiped forward move wipes the opposite way: bit 1
                        // becomes 2 and bit 4 becomes 8. The snapshot is taken before the pop so
                        // it shows the outgoing screen. The opening state then follows from
                        // eventWipeFinished rather than here.
                        if (lastWipeDirection != 0) {
                            // come back on the opposite swing if doing a flip
                            if ((lastWipeDirection & 1) != 0) {
                                wipeDirection = 2;
                            }
                            if ((lastWipeDirection & 4) != 0) {
                                wipeDirection = 8;
                            }
                            startWipe();
                            instance.popScreenInternal();
                        } else {
                            instance.popScreenInternal();
                            doScreenState(eScreenOpening);
                        }
                        break;

                    case eScreenOpening:
                        doScreenState(eScreenOpen);
                        break;

                    case eScreenForward:
                        if (wipeDirection != 0) {
                            // Remembered so the matching back move can reverse the wipe.
                            lastWipeDirection = wipeDirection;
                            startWipe();
                            instance.pushScreenInternal();
                        } else {
                            lastWipeDirection = 0;
                            instance.pushScreenInternal();
                            doScreenState(eScreenOpening);
                        }
                        break;

                }
                break;

            case eventWipeFinished:
                // After a wipe the stack returns to the opening state, which then moves on to
                // open.
                wipeDirection = 0;
                wipeInProgress = false;
                doScreenState(eScreenOpening);

        }
    }

    public void startWipe() {
        // render the current screen into the wipe image
        Graphics g = imgWipeScreen.getGraphics();
        // Snapshot of the outgoing screen, taken before the stack changes.
        paintInternal(g);

        // no origins
        wipeContainer.clipRect.x0 = 0;
        wipeContainer.clipRect.y0 = 0;
        // The slide and eventWipeFinished both last 500 ms, so the state changes as the slide
        // ends.
        ScreenStack.doTransition(wipeContainer, wipeDirection, 0, 500);
        addEvent(eventWipeFinished, 500);
        // Bits 4 and 8 give a vertical wipe, with Y offset +height for bit 4 and -height
        // otherwise. Other directions are horizontal, with X offset +width for bit 1 and -width
        // otherwise.
        if ((wipeDirection & 0xc) != 0) {
            wipeOffsetX = 0;
            if ((wipeDirection & 4) != 0) {
                wipeOffsetY = wipeClip.h;
            } else {
                wipeOffsetY = -wipeClip.h;
            }
        } else {
            wipeOffsetY = 0;
            if ((wipeDirection & 1) != 0) {
                wipeOffsetX = wipeClip.w;
            } else {
                wipeOffsetX = -wipeClip.w;
            }
        }
        wipeInProgress = true;
    }

    public void paintInternal(Graphics g) {
        // The background colour and image are drawn only when no screen is open.
        if (currentContainer == null) {
            g.setColor(colBackground);
            g.fillRect(0,
                    0,
                    displayWidth,
                    displayHeight);
        }
        if (currentContainer != null) {
            currentContainer.paint(g);
        } else {
            if (backgroundImage != null) {
                g.drawImage(backgroundImage,
                        (displayWidth - backgroundImage.getWidth()) / 2,
                        (displayHeight - backgroundImage.getHeight()) / 2,
                        8 | 5);
            }
        }
        // The dialog is painted last, over the screen or background.
        if (currentDialog != null) {
            currentDialog.paint(g);
        }
    }

    /**
     * Processes timed events and animation tasks.
     */
    public void process() {
        super.process();
        // Events run before tasks, so tasks cleared by an event handler do not run this frame.
        processEvents();
        processTasks();
    }
    // static methods to control events/tasks

    public static final void startTask(Transition task) {
        taskList.addElement(task);
    }

    public static final void clearTasks() {
        taskList.removeAllElements();
    }

    public static final void finishTask(Transition task) {
        taskList.removeElement(task);
    }

    public static final void processTasks() {
        for (int i = 0; i < taskList.size(); i++) {
            Transition task = (Transition)taskList.elementAt(i);
            task.process();
        }
    }

    public static final void processEvents() {
        for (int i = 0; i < eventList.size(); i++) {
            // Each event is {id, remaining ms}. The frame time is subtracted on every pass and the
            // event fires at 0 or below. An event added with delay 0 by a handler during this loop
            // is reached and fired in the same pass, since the size is read again each time round.
            int[] eh = (int[])eventList.elementAt(i);
            eh[1] -= Application.lastFrameTime;
            if (eh[1] <= 0) {
                instance.handleEvent(eh[0]);
                eventList.removeElementAt(i);
                i--;
            }
        }
    }

    public static final void addEvent(int event, int delay) {
        int[] eh = {
                event,
                delay};
        eventList.addElement(eh);
    }

    public static final void clearEvents() {
        for (int i = 0; i < eventList.size(); i++) {
            // Only ids below eventWipeFinished are removed, so wipe-finished events survive.
            if (((int[])eventList.elementAt(i))[0] < eventWipeFinished) {
                eventList.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Abstract open method - called by any initialisation that needs to
     * happen.
     */
    abstract public void open();

    /**
     * Abstract screen control handler method. Derived classes must override
     * to process control actions.
     */
    abstract public void controlExecuted(ScreenLayout screen,
                                         GuiControl control);

    /**
     * Abstract method called when current screen is changed.
     *
     * @param newScreen The new screen.
     */
    abstract public void onScreenOpen(ScreenLayout newScreen);
}

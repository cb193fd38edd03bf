/*
 * Shows the game-over dialog: a box holding the score and a flashing hi-score notice, a claw that
 * swings and drops abductees, a floating cat, and replay or menu buttons. open resets the
 * animation state and records a new best score. Each frame, process advances the swing and the
 * release timer by GameApp.fp_deltatime, and paint draws everything from that state. Times and
 * angles are 16.16 fixed point, and a full turn for the sine lookup is 0x1000000. controlExecuted
 * closes the dialog and either returns to the menu or starts a new game.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.j2meImage;

class GameOverScreen extends CellLayout implements ControlHandler {
    public static GuiControl ctrlGameOverReplay = new GuiControl(true);
    public static GuiControl ctrlGameOverReturnToMenu = new GuiControl(true);
    public static ImageSequence gfxHangingClaw;
    public static final String strGameOver = "GAME OVER";
    public static final String strFlashText = "HISCORE !!";
    public static TextLayout textEaten = new TextLayout();
    public static AnimSprite hangingClawSprite = new AnimSprite();
    public static AnimSprite floatingCatSprite = new AnimSprite();

    /**
     * 0.5 in 16.16: the hi-score text toggles each time its timer passes half a unit of
     * fp_deltatime.
     */
    private static final int cfpFlashInterval = 32768;
    /**
     * Swing phase advance per unit of fp_deltatime, 100.0 in 16.16.
     */
    public static final int cfpRotSpeed = 6553600;
    /**
     * The swing radius starts at 196608 (3.0) and falls by 8192 (0.125) per unit of fp_deltatime,
     * so the swing dies out after 196608 / 8192 = 24 units.
     */
    public static final int cfpRotRadiusDampingRate = 8192;
    public static final int cfpMaxRotRadius = 196608;
    public static int cDelayClawDrop = 1000;
    public static int cTimeClawDrop = 400;
    /**
     * 2.0 in 16.16: one abductee is released each time the timer passes this.
     */
    public static int cAbducteeReleaseInterval = 131072;

    public static j2meImage imgBackground = null;

    public int fpRotPhase;
    public int fpRotRadius;
    /**
     * Claw angle in sine-lookup units, masked to 24 bits, so a negative swing is stored as the
     * same angle one full turn on.
     */
    public int fpCurrentRot = 0;
    public float fMaxRotation = (float) 2.0;
    public float fDampPercent = (float) 0.05;

    public static TextImage scoreText = null;
    public static TextImage flashText = null;
    public String strScoreText;
    public boolean isHiScore;

    public final int cfpIncrement = 2048;
    public int increment = 2048;

    public static int currentReleasedAbductee = 0;
    private boolean swingSpaceship = true;

    int time = 0;
    private boolean displayFlash = false;
    private int fpFlashTime = 0;

    public GameOverScreen() {
        super(2);
        controlHandler = this;
        ctrlGameOverReplay.controlImage = new MenuImage(GameScreen.gfxMenuReplay, 0);
        ctrlGameOverReturnToMenu.controlImage = new MenuImage(GameScreen.gfxMenuMenu, 0);
        scoreText = new TextImage(GameScreen.fontGame, "");
        flashText = new TextImage(GameScreen.fontGame, "");
        setRow(0, 1, 3);
        setRow(1, 2, 1);
        textEaten.iLayoutFlags = 1; // Layout to one line.
        setCell(1, 0, ctrlGameOverReplay, 1, 3);
        setCell(1, 1, ctrlGameOverReturnToMenu, 1, 3);
        // The abductee manager is reset on construction; open then creates abductees for each
        // showing.
        AbducteeManager.get().reset();
        layout();
    }

    public void open() {
        super.open();
        imgBackground = ImageSet.loadImage("/mb4go.png");
        fpCurrentRot = 0;
        increment = cfpIncrement;
        controlList.removeAllElements();
        GameScreen.isGameOverSeq = true;
        AbducteeManager.get().createAbductees();
        AbducteeManager.get().startAnims();
        // Form the hanging claw.
        hangingClawSprite.startAnim(gfxHangingClaw, 0, false,
                false, false, 65536);
        // Floating cat.
        ImageSequence floatingCatIs = GameScreen.isGame.getImageSequence("floatingcat");
        floatingCatSprite.startAnim(floatingCatIs, 0, true,
                false, false, 16384);
        time = 0;
        swingSpaceship = true;
        fpRotPhase = 0;
        fpRotRadius = cfpMaxRotRadius;
        // The comparison must come before bestScore is overwritten, or a new record would never
        // count as a hi-score.
        isHiScore = GameScreen.game.playerScore > FrontEnd.bestScore;
        if (isHiScore) {
            FrontEnd.bestScore = GameScreen.game.playerScore;
            // Update the best score.
            GameApp.gameScreen.updateBestScore();
        }
        // The score string is captured once on open and reused by every paint.
        strScoreText = "Score: " + GameScreen.textScore.text;
    }

    /**
     * Frees the background image from graphics memory and clears the game screen's reference to
     * this dialog before the base close runs.
     */
    public void close() {
        if (imgBackground != null) {
            imgBackground.deleteFromGraphicsMemory();
            imgBackground = null;
        }
        // Clear the reference to this in the Game Screen.
        GameScreen.currentDialog = null;
        super.close();
    }

    private void drawBackground(Graphics g) {
        if (imgBackground != null) {
            int scale = 1;
            int splashWidth = scale * 512;
            int splashHeight = scale * 384;
            // Crops a centred 512x384 region of the image and stretches it over the whole display;
            // for an image of exactly 512x384 both offsets are 0.
            g.drawRegionStretched(imgBackground,
                    (imgBackground.getWidth() - splashWidth) / 2,
                    (imgBackground.getHeight() - splashHeight) / 2,
                    splashWidth, splashHeight,
                    0, 0, 0,
                    BaseScreen.displayWidth, BaseScreen.displayHeight,
                    13);
        }
    }

    public void process() {
        super.process();
        // Hanging claw/floating spaceship stuff.
        time += GameApp.fp_deltatime;

        hangingClawSprite.animate(GameApp.fp_deltatime);
        floatingCatSprite.animate(GameApp.fp_deltatime);

        AbducteeManager.get().update();

        if (swingSpaceship) {
            fpCurrentRot = FixedPoint.sinLut(fpRotPhase);
            // Rotation is sin(phase) times the radius, shifted back from 16.16; with sine at 65536
            // (1.0) and the starting radius, this gives 196608, about 4.2 degrees of the 0x1000000
            // turn. Negative results wrap, for example -65536 becomes 16711680.
            fpCurrentRot = ((int) (((long) fpCurrentRot * (long) fpRotRadius) >> 16)) & 0xFFFFFF;
            fpRotPhase += (int) ((cfpRotSpeed * (long) GameApp.fp_deltatime) >> 16);
            fpRotPhase &= 0xFFFFFF;
            fpRotRadius -= (int) ((cfpRotRadiusDampingRate * (long) GameApp.fp_deltatime) >> 16);
            // Once the radius reaches zero the swing stops, and the claw keeps the last angle
            // computed.
            if (fpRotRadius < 0) {
                fpRotRadius = 0;
                swingSpaceship = false;
            }
        }

        hangingClawSprite.fpRot = fpCurrentRot & 0xFFFFFF;
        // Each release passes the claw's current angle, and the timer goes back to 0, so any time
        // beyond the interval is dropped.
        if (time > cAbducteeReleaseInterval) {
            // Drop an abductee.
            AbducteeManager.get().releaseAbductee(fpCurrentRot);
            time = 0;
        }
    }

    public void paint(Graphics g) {
        drawBackground(g);
        int catX = 430;
        // Positions are given in 480x320 design coordinates and scaled to the actual display.
        catX = BaseScreen.getScaledX(catX);
        int catY = 249;
        catY = BaseScreen.getScaledY(catY);
        floatingCatSprite.paint(g, catX, catY);

        ClipRect boxRect = clipRect;
        FrontEnd.drawAssembledImgBox(g, boxRect, strGameOver);

        AbducteeManager.get().paint(g);
        // Draw hanging claw.
        int centreX = 40;
        int centreY = gfxHangingClaw.getClipRectHeight(0) / 2;
        int fpSin = FixedPoint.sinLut(fpCurrentRot);
        // Adding a quarter turn (4194304) turns the sine lookup into cosine, which is why a full
        // turn is 0x1000000.
        int fpCos = FixedPoint.sinLut(fpCurrentRot + 4194304);
        // Moves the sprite centre so the claw pivots about (40, 0) at the top edge: at angle 0 the
        // centre sits half the claw's height below that point, and it swings on a circle of that
        // radius.
        int px = -centreY * fpSin >> 16;
        int py = (centreY * fpCos >> 16) - centreY;
        hangingClawSprite.paint(g, centreX + px, centreY + py);
        String text = strScoreText;
        scoreText.setText(text);
        short textWidth = GameScreen.fontGame.getTextWidth(text);
        short textHeight = GameScreen.fontGame.getFontHeight();
        scoreText.clipRect.x0 = (short) (boxRect.x0 + (boxRect.w - textWidth) / 2);
        scoreText.clipRect.y0 = (short) (boxRect.y0 + (boxRect.h - textHeight) / 2);
        scoreText.clipRect.w = textWidth;
        scoreText.clipRect.h = textHeight;
        scoreText.paint(g);
        // Flashing hi-score text
        fpFlashTime += GameApp.fp_deltatime;
        if (fpFlashTime > cfpFlashInterval) {
            fpFlashTime = 0;
            displayFlash = !displayFlash;
        }
        if (displayFlash && isHiScore) {
            String flashTextStr = strFlashText;
            flashText.setText(flashTextStr);
            short flashTextW = GameScreen.fontGame.getTextWidth(flashTextStr);
            flashText.clipRect.x0 = (short) (boxRect.x0 + (boxRect.w - flashTextW) / 2);
            // The hi-score text is centred horizontally, two text heights below the box top.
            flashText.clipRect.y0 = (short) (boxRect.y0 + (textHeight << 1));
            flashText.clipRect.w = flashTextW;
            flashText.clipRect.h = textHeight;
            flashText.paint(g);
        }
        super.paint(g);
    }

    public void layout() {
        // On a 480x320 display, the box is 320 wide and 192 high, with its top-left corner at (80,
        // 32).
        clipRect.w = (short) (BaseScreen.displayWidth * 2 / 3);
        clipRect.h = (short) (BaseScreen.displayHeight * 3 / 5);
        clipRect.x0 = (short) ((BaseScreen.displayWidth - clipRect.w) / 2);
        clipRect.y0 = (short) (BaseScreen.displayHeight / 10);
        super.layout();
    }

    public void controlExecuted(ScreenLayout container, GuiControl control) {
        GameLogic game = GameScreen.game;
        // The two checks are independent, and each branch closes the dialog first, which clears
        // GameScreen.currentDialog.
        if (control == ctrlGameOverReturnToMenu) {
            game.notifyEndGame();
            close();
            FrontEnd.instance.popScreen(true);
            GameScreen.isGameOverSeq = false;
            GameScreen.effects.reset();
        }
        if (control == ctrlGameOverReplay) {
            close();
            GameScreen.isGameOverSeq = false;
            GameApp.gameScreen.newGame();
        }
    }
}

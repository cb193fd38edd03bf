/*
 * Runs the in-game screen: a cell layout holding the HUD (menu button, best score, score, health
 * bar, life icons), which also owns the per-frame update and the layered paint of level, objects,
 * effects and floating text. The constructor loads the anim image sets, looks up named image
 * sequences and builds the HUD and pause menu. open and close reload or unload images around the
 * front end, and prepareForNewGame sets openingNewGame so the next open calls newGame. process
 * advances the game only while isPaused is false, and paint draws back to front, then the current
 * dialog with its fade, then a full-screen fade. Most state is static and reached from elsewhere
 * through GameApp.gameScreen.
 */
package com.dorbeno.j2me.game;

import android.graphics.Bitmap;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.image.IconImage;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.io.FileOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.j2meImage;

/**
 * Implements ControlHandler so controlExecuted receives taps on the HUD controls and on any dialog
 * pushed without a handler of its own.
 */
public class GameScreen extends CellLayout implements ControlHandler
{
	public static GameLogic game;
	public static World world;
	public static TiledLevel tiledLevel = new TiledLevel();
	public static ParallaxObjects parallaxObjects = null;
	public static Effects effects = null;
	public static Background background = null;
	public static boolean loaded = false;
	/**
	 * When true, the next paint only fills the screen with FrontEnd.colFade and returns; open sets
	 * it when a saved game is continued, and that paint clears it.
	 */
	public static boolean skipDrawFirstFrame = false;
	/**
	 * Set by prepareForNewGame and consumed by open, which clears it and then calls newGame.
	 */
	public static boolean openingNewGame = false;
	/**
	 * Set in the constructor on Application.crapDevice; when true, parallax objects are neither
	 * loaded, processed nor drawn, and tile layers 1 and 2 are skipped in paint.
	 */
	public static boolean reducedBackgroundFX = false;
	
	public static BitmapFont fontGame; // font for floating text effects
	public static BitmapFont fontScore; // font for score and HUD text
	
	public static int displayWidth, displayHeight;
	
	public static ImageSet[] isAnims = null;
	/**
	 * Indices into AnimData.imageSetNames; isAnims[i] is built from animImageSets[i], so with this
	 * table isAnims[2] is isGame.
	 */
	public static int[] animImageSets =
	{ 0, 1, 2, 3, 4 }; // load all anim sets into memory

	/**
	 * Also drives isPaused: any non-null dialog pauses the game, except the game-over screen,
	 * which defers to game.isGameOverPaused.
	 */
	public static ScreenLayout currentDialog; // dialog currently being displayed - if
	// null, no dialog displayed

	public static ImageSet isGame;
	public static ImageSequence gfxGuiHealth;
	public static ImageSequence gfxGuiScore;
	public static ImageSequence gfxGuiMenu;
	public static ImageSequence gfxGuiBomb;
	public static ImageSequence gfxAbductionArrow;
	public static ImageSequence gfxKillArrow;
	public static ImageSequence gfxDestroyArrow;
	public static ImageSequence gfxShipLife;
	public static ImageSequence gfxMenuOptions;
	public static ImageSequence gfxMenuAchievements;
	
	public static ImageSequence gfxMenuResume;
	public static ImageSequence gfxMenuEndGame;
	public static ImageSequence gfxMenuReplay;
	public static ImageSequence gfxMenuMenu;
	public static ImageSequence gfxMenuControls;
	public static ImageSequence gfxMenuYes;
	public static ImageSequence gfxMenuNo;
	public static ImageSequence gfxInfoBox;

	public static ImageSequence gfxBestScoreIcon;
	public static ImageSequence gfxAchievementBoxTop;
	public static ImageSequence gfxAchievementBoxMiddle;
	public static ImageSequence gfxAchievementBoxCorner;
	public static ImageSequence gfxAchievementBoxBar;
	

	public static IconImage iconScore;
	public static PowerBarImage iconHealth;
	public static IconImageMissionIndicator iconMissionTarget;
	public static IconImageMissionIndicator iconMissionTargetOverlay;
	
	public static TextImage textScore;
	public static TextImage textBestScore;
	public static TextImage textMissionTime;
	public static TextImage textMissionType;
	public static TextImage textMissionProgress;
	/**
	 * Labels X2, X4 and X8, indexed 0 to 2 by drawMultiplier; layout pins each to the bottom-right
	 * corner.
	 */
	public static TextImage[] textMultiplier = new TextImage[3];
	public static CellLayout cellMissionText = new CellLayout(3);
	
	
	public static TextImage textBombs;
	public static CellLayout cellBestScore = new CellLayout(1);
	public static IconImage[] iconLives = new IconImage[4];
	public static final int cMaxLifeIcons = 4;
	
	public static GuiControl ctrlMenu = new GuiControl(true);
	public static GuiControl ctrlBomb = new GuiControl(true);

	/**
	 * 16.16 blend of the letterbox borders, from 0 (hidden) to 1 << 16 (full height), eased each
	 * frame by drawWidescreenBorders.
	 */
	public static int fpWidescreenBorderBlend;
	/**
	 * 16.16 alpha of the multiplier text, kept within 0 to 1 << 16 by drawMultiplier.
	 */
	public static int fpMultiplierFade;
	/**
	 * Layer index drawGameObjects is working on; after a call it holds the last layer of the
	 * range.
	 */
	public static int currentObjDrawLayer;
	/**
	 * Index of the multiplier label drawn last, so a fade-out can keep showing it after
	 * scoreMultiplier has dropped; newGame sets it to -1.
	 */
	public static int lastMultiplierDrawn;
	public static final int cColMultiplier = 0xFF6060; // colour for score multiplier text
	
	/**
	 * 3.0 in 16.16, multiplied by the frame delta, so going from 0 to full alpha takes a third of
	 * one unit of GameApp.fp_deltatime time.
	 */
	public static final int cMultiplierFadeRate = 3 << 16; // fade rate for multiplier text on-screen
	/**
	 * 0.25 in 16.16; the length of every dialog fade and the interval at which updateFlashing
	 * toggles fastFlash.
	 */
	public static final int cPauseFadeDuration = 16384;
	
	public static final int cBombFadeCol = 0xFFFFFF;
	public static final int cGameOverFadeCol = 0;
	
	
	public static MenuLayout menuPause = new MenuLayout();
	public static GuiControl ctrlPauseTitle = new GuiControl(true);
	public static GuiControl ctrlPauseResume = new GuiControl(true);
	public static GuiControl ctrlPauseOptions = new GuiControl(true);
	public static GuiControl ctrlPauseSound = new GuiControl(true);
	public static GuiControl ctrlPauseAchievements = new GuiControl(true);
	public static GuiControl ctrlPauseControls = new GuiControl(true);
	public static GuiControl ctrlPauseEndGame = new GuiControl(true);
	public static GameOverScreen cellGameOver;
	public static CellMissionInfo cellMissionInfo;
	
	public static final int cMaxAbductText = 3;
	public static final int cMaxMissionText = 2;
	
	private static int indicatorAnimsetIndex;
	private static int[] indicatorAnimsets;
	/**
	 * -1 forces the next updateMissionTime or updateMissionProgress call to rewrite its text;
	 * hideMissionInfo resets both.
	 */
	private static int last_mission_time = -1;
	private static int last_mission_progress = -1;
	/**
	 * Indexed by mission_action in showMissionInfo, so the valid actions are 0 to 3.
	 */
	private static String[] strMissionActions = { "KILL", "ABDUCT", "DAMAGE", "DESTROY" };
	/**
	 * Counts abduct texts; modulo cMaxAbductText it picks which of three stacked rows the next one
	 * uses.
	 */
	public static int numAbductText = 0;
	/**
	 * When true, paint skips the whole game scene and draws only the dialog, the full-screen fade
	 * and debug output.
	 */
	public static boolean isGameOverSeq = false;
	
	int numMissionText = 0;
	ConfirmScreen screenConfirm;
	
	/**
	 * Create the cell layout for the screen
	 * 
	 */
	public GameScreen()
	{
		// super(4) gives four rows; the second setRow argument is the column count each row fills
		// below: 5 in rows 0 and 1, 2 in row 2, 1 in row 3.
		super(4);
		setRow(0, 5, 4); // top bar
		setRow(1, 5, 1); // lives
		setRow(2, 2, 20); // play area
		setRow(3, 1, 4);
		
		// Routes taps on this layout's own controls to controlExecuted.
		controlHandler = this;
		// Cached for the static helpers; layout refreshes them whenever the screen is laid out
		// again.
		displayWidth = BaseScreen.displayWidth;
		displayHeight = BaseScreen.displayHeight;

		// create game components
		game = new GameLogic();
		parallaxObjects = ParallaxObjects.instance; // initialise object pools
		effects = Effects.instance; // initialise effect pools
		background = new Background();

		// load animation images
		int numAnimImageSets = animImageSets.length;
		isAnims = new ImageSet[numAnimImageSets];
		int i;

		for (i = 0; i < numAnimImageSets; i++)
		{
			isAnims[i] = new ImageSet(AnimData.imageSetNames[animImageSets[i]],
					false);
		}

		// assign image sequence references
		// (init these before creating any objects - they are needed for object
		// initialisation!)
		isGame = isAnims[2];
		// Each lookup is by sequence name in image set 2; layout reads gfxGuiBomb sizes, so these
		// must be set before layout runs below.
		gfxGuiHealth = isGame.getImageSequence("health");
		gfxGuiScore = isGame.getImageSequence("score");
		gfxGuiMenu = isGame.getImageSequence("menu");
		gfxGuiBomb = isGame.getImageSequence("bomb");
		gfxAbductionArrow = isGame.getImageSequence("abduct-arrow");
		gfxKillArrow = isGame.getImageSequence("kill-arrow");
		gfxDestroyArrow = isGame.getImageSequence("destroy-arrow");
		gfxShipLife = isGame.getImageSequence("ship-life");
		gfxMenuOptions = isGame.getImageSequence("options-ingame");
		gfxMenuAchievements = isGame.getImageSequence("Missions-ingame");
		
		gfxMenuResume = isGame.getImageSequence("resume");
		gfxMenuEndGame = isGame.getImageSequence("endgame");
		gfxMenuReplay = isGame.getImageSequence("re-play");
		gfxMenuMenu = isGame.getImageSequence("menubutton");
		gfxMenuControls = isGame.getImageSequence("controls");
		gfxMenuYes = isGame.getImageSequence("yes");
		gfxMenuNo = isGame.getImageSequence("no");
		gfxInfoBox = isGame.getImageSequence("info-box");
		
		
		gfxBestScoreIcon = isGame.getImageSequence("trophy");
		gfxAchievementBoxTop = isGame.getImageSequence("achievementbox-up");
		gfxAchievementBoxMiddle = isGame.getImageSequence("achievementbox-middle");
		gfxAchievementBoxCorner = isGame.getImageSequence("achievementbox-corner");
		gfxAchievementBoxBar = isGame.getImageSequence("achievement-bar");
		
		// Its ctrlYes and ctrlNo are matched in controlExecuted.
		screenConfirm = new ConfirmScreen("End Game", "Are you sure?", gfxMenuYes, gfxMenuNo);
		
		// create GUI controls
		ctrlMenu.controlImage = new IconImage(gfxGuiMenu, 0);
		ctrlMenu.border = getScaledX(8);

		ctrlBomb.controlImage = new IconImage(gfxGuiBomb, 0);
		
		// Starts with five zeros to match the five-digit zero-padded text setScoreText writes.
		textScore = new TextImage(fontScore, "00000");
		
		// FixedPoint.stringToFP turns the string into a 16.16 value; the colour is ARGB with alpha
		// 0xAF.
		textBestScore = new TextImage(fontScore, "00000", FixedPoint
				.stringToFP("0.85"), 0xAFFFFFFF);
		textBombs = new TextImage(fontScore, "0",
				1 << 16, 0xFFE85A5A);
		
		iconScore = new IconImage(gfxGuiScore, 0);
		// The score digits draw on top of the score icon, so every setScoreText change shows up in
		// this icon.
		iconScore.overlay = textScore;

		iconHealth = new PowerBarImage(gfxGuiHealth);

		// initialise life icons
		for (i = 0; i < cMaxLifeIcons; i++)
		{
			iconLives[i] = new IconImage(gfxShipLife, 0);
		}

		textMultiplier[0] = new TextImage(fontGame, "X2");
		textMultiplier[1] = new TextImage(fontGame, "X4");
		textMultiplier[2] = new TextImage(fontGame, "X8");

		// - best score cell (icon + text)
		cellBestScore.setRow(0, 2, -1);
		// One row of two cells, trophy icon then best score, laid out on its own before it is
		// placed in the top bar.
		cellBestScore.setCell(0, 0, new IconImage(gfxBestScoreIcon, 0), -1,
				3);
		cellBestScore.setCell(0, 1, textBestScore, -1,
				3);
		cellBestScore.layout();
		setCell(0, 0, ctrlMenu, 1, 3);
		setCell(0, 1, cellBestScore, 5,
				3);
		setCell(0, 2, iconScore, 4, 3);
		// A null control leaves this slot of the top bar empty, between the score and the health
		// bar.
		setCell(0, 3, null, 1, 3);

		setCell(0, 4, iconHealth, 5,
				3);

		setCell(1, 0, null, 1, 0);

		// Life icons fill row 1 columns 1 to 4 after the empty column 0; image -1 is what
		// refreshLifeCounter uses for lost lives, and it is applied here to the first two until
		// the real count is set.
		for (i = 0; i < cMaxLifeIcons; i++)
		{
			setCell(1, i + 1, iconLives[i], -1, 3);
			if (i < 2)
				iconLives[i].image = -1;
		}

		setCell(2, 0, null, 1, 0);
		setCell(2, 1, null, 3, 0);

		setCell(3, 0, null, 1, 0);

		// Calls the override below, which also places the multiplier labels and the bomb control
		// outside the grid.
		layout();

		// Added outside the grid; their clip rects were already positioned by layout.
		addControl(ctrlBomb);
		addControl(textBombs);

		// Must run after every entry of isAnims exists, and before CollData.initAllData and the
		// mission icons that read AnimData.animSets.
		for (i = 0; i < animImageSets.length; i++)
		{
			// initialise all objects with files from this object imageset
			AnimData.initAnimImageSet(animImageSets[i], isAnims[i]);
		}

		CollData.initAllData(); // set collision data

		// mission stuff
		iconMissionTarget = new IconImageMissionIndicator(AnimData.animSets[3][0], 0);
		// Both icons start on sequence 0 of animset 3; showMissionInfo repoints them through
		// setMissionTargetAnimset.
		iconMissionTargetOverlay = new IconImageMissionIndicator(AnimData.animSets[3][0], 0);
		// showMissionInfo, updateMissionTime and updateMissionProgress overwrite these texts.
		textMissionTime = new TextImage(fontGame, "0:34", 1 << 15, 0xFF7BEBAD);
		textMissionType = new TextImage(fontGame, "ABDUCT", 1 << 15, 0xFFE85A5A);
		textMissionProgress = new TextImage(fontGame, "0 OF 4", 1 << 15, 0xFF7BEBAD);
		// One row of four columns: empty, the three-line text stack, empty, then the target icon.
		cellMissionInfo = new CellMissionInfo(gfxInfoBox);
		cellMissionInfo.setRow(0, 4, 1);
		cellMissionInfo.setCell(0, 0, null, 0, 0);
		cellMissionInfo.setCell(0, 1, cellMissionText, 4, 0);
		cellMissionInfo.setCell(0, 2, null, 1, 0);
		cellMissionInfo.setCell(0, 3, iconMissionTarget, 4, 0);
		
		// Three one-column rows: time, action word, progress.
		cellMissionText.setRow(0, 1, 1);
		cellMissionText.setRow(1, 1, 1);
		cellMissionText.setRow(2, 1, 1);
		cellMissionText.setCell(0, 0, textMissionTime, 1, 2);
		cellMissionText.setCell(1, 0, textMissionType, 1, 2);
		cellMissionText.setCell(2, 0, textMissionProgress, 1, 2);

		// pause menu
		ctrlPauseTitle.controlImage = new TextImage(fontScore, "PAUSED");
		ctrlPauseResume.controlImage = new MenuImage(gfxMenuResume, 0);
		ctrlPauseOptions.controlImage = new MenuImage(gfxMenuOptions, 0);
		ctrlPauseControls.controlImage = new MenuImage(gfxMenuControls, 0);
		ctrlPauseEndGame.controlImage = new MenuImage(gfxMenuEndGame, 0);

		menuPause.addControl(ctrlPauseTitle);
		menuPause.addControl(ctrlPauseResume);
		menuPause.addControl(ctrlPauseOptions);
		menuPause.addControl(ctrlPauseControls);
		menuPause.addControl(ctrlPauseEndGame);
		// Sizes and centres the menu from the cached display size, then lays it out.
		updateMenuHeight(menuPause);

		cellGameOver = new GameOverScreen();
		
		menuPause.layout();
		menuPause.open();

		loaded = true;
		
		if(Application.crapDevice)
			reducedBackgroundFX = true;
	}

	/**
	 * Stores the target animsets to cycle, shows the first, sets the action word, places the panel
	 * at scaled (8, 50) with scaled width 140 and adds it to the game screen. indicator_animsets
	 * needs at least one entry, as index 0 is read at once; mission_action must be 0 to 3.
	 */
	public static void showMissionInfo(int[] indicator_animsets, int mission_action, int secs_left)
	{
		indicatorAnimsetIndex = 0;
		indicatorAnimsets = indicator_animsets;
		setMissionTargetAnimset(indicator_animsets[indicatorAnimsetIndex]);
		
		textMissionType.setText(strMissionActions[mission_action]);
		cellMissionInfo.clipRect.x0 = (short) getScaledX(8);
		cellMissionInfo.clipRect.y0 = (short) getScaledY(50);
		cellMissionInfo.clipRect.w = (short)getScaledX(140);
		cellMissionInfo.clipRect.h = (short)(gfxInfoBox.getRectHeight(0) - gfxInfoBox.getRectWidth(0) * 2);
		// Vector.removeElement in hideMissionInfo drops only the first occurrence, so each call
		// here needs one matching hideMissionInfo.
		GameApp.gameScreen.addControl(cellMissionInfo);
	}
	
	/**
	 * Points the target icon at sequence 0 of the animset. Animsets 13 and 106 also get an overlay
	 * icon: for 13 both use sequence 0 with overlay frame 0, for 106 the icon uses sequence 1 and
	 * the overlay sequence 3 with frame 6. Every other animset clears the overlay.
	 */
	public static void setMissionTargetAnimset(int animset)
	{
		iconMissionTarget.imgSeq = AnimData.animSets[animset][0];
		
		if(animset == 13 ||
			animset == 106)
		{
			// these animsets get an overlay image on top of the target icon
			if(animset == 13)
			{
				iconMissionTarget.imgSeq = AnimData.animSets[animset][0];
				iconMissionTargetOverlay.imgSeq = AnimData.animSets[animset][0];
				iconMissionTargetOverlay.image = 0;
			}
			if(animset == 106)
			{
				iconMissionTarget.imgSeq = AnimData.animSets[animset][1];
				iconMissionTargetOverlay.imgSeq = AnimData.animSets[animset][3];
				iconMissionTargetOverlay.image = 6;
			}
			iconMissionTarget.overlay = iconMissionTargetOverlay;
		}
		else
		{
			iconMissionTarget.overlay = null;
		}
	}
	public static void hideMissionInfo()
	{
		last_mission_time = -1;
		last_mission_progress = -1;
		GameApp.gameScreen.controlList.removeElement(cellMissionInfo);
	}
	
	/**
	 * Rewrites the text only when the second changes, so it can be called every frame. Example:
	 * 125 gives mins 2 and secs 5, shown as 2:05.
	 */
	public static void updateMissionTime(int secs_left)
	{
		if(last_mission_time != secs_left)
		{
			int mins = secs_left / 60;
			int secs = secs_left % 60;
			textMissionTime.setText("" + mins + ":" + (secs < 10 ? "0" : "") + secs);
			
			// cycle through the indicator images each time the shown second changes
			if(indicatorAnimsets != null)
			{
				if(indicatorAnimsets.length > 1)
				{
					// Steps to the next target and wraps to 0 past the end; with three entries the
					// icons cycle 0, 1, 2, 0, one step per shown second.
					indicatorAnimsetIndex++;
					while(indicatorAnimsetIndex < 0)
						indicatorAnimsetIndex += (indicatorAnimsets.length - 1) - 0 + 1;
					while(indicatorAnimsetIndex > (indicatorAnimsets.length - 1))
						indicatorAnimsetIndex -= (indicatorAnimsets.length - 1) - 0 + 1;

					setMissionTargetAnimset(indicatorAnimsets[indicatorAnimsetIndex]);
				}
			}

			last_mission_time = secs_left;
		}
	}
	
	/**
	 * Only a change in done refreshes the text; a new out_of alone is shown with the next change
	 * of done. Example: 2 and 4 give "2 OF 4".
	 */
	public static void updateMissionProgress(int done, int out_of)
	{
		if(last_mission_progress != done)
		{
			textMissionProgress.setText(done + " OF " + out_of);
			last_mission_progress = done;
		}
	}
	/**
	 * 16.16 alpha of a fill over everything, drawn last by paint; 0 draws nothing.
	 */
	public static int fpFullScreenFade = 0;
	/**
	 * Alpha is stripped so drawFullScreenFade can OR its own alpha into the top byte.
	 */
	public static final int cFullScreenFadeCol = FrontEnd.colFade & 0xFFFFFF;
	/**
	 * 16.16 darkening drawn by drawGameFade under the HUD; drawDialog sets it to half the current
	 * dialog fade.
	 */
	public static int fpGameFade = 0;
	public static final int cPauseFadeCol = cFullScreenFadeCol;
	public static int fpFlashTimer = 0;
	/**
	 * Toggled by updateFlashing each time fpFastFlashTimer passes cPauseFadeDuration.
	 */
	public static boolean fastFlash = false;
	public static int fpFastFlashTimer = 0;
	/**
	 * The game-over screen alone does not force a pause; it asks GameLogic, while any other open
	 * dialog pauses the game.
	 */
	public static boolean isPaused()
	{
		return (currentDialog == cellGameOver)?
					game.isGameOverPaused() :
					(currentDialog != null);
	}
	public static boolean isOnGameOverScreen()
	{
		return currentDialog == cellGameOver;
	}
	/**
	 * Stacks up to three rows from two-thirds of the screen height, scaled 16 apart; the fourth
	 * text wraps to the first row (numAbductText 4 gives row 1).
	 */
	public static void addAbductText(String text)
	{
		BitmapFont font = FrontEnd.font;
		int col = 0xAF00AF5F;
		int x = displayWidth / 2;
		int y = displayHeight * 2 / 3;
		WorldText wt = WorldText.create(font, text, col, x, 
				y + (numAbductText % cMaxAbductText) * getScaledY(16), 
				true, false, -1);
		vecWorldText.addElement(wt);
		
		numAbductText++;
	}
	/**
	 * super.layout places the grid cells first; the rest is positioned absolutely from the
	 * refreshed display size.
	 */
	public void layout()
	{
		super.layout();
		
		displayWidth = BaseScreen.displayWidth;
		displayHeight = BaseScreen.displayHeight;
		
		int i;
		
		// move multiplier text to bottom-right corner
		for(i = 0; i < 3; i++)
		{
			ClipRect cr = textMultiplier[i].clipRect;
			// Example: display 480 wide, label 40 wide and getScaledX(5) returning 5 give x0 =
			// 435.
			cr.x0 = (short) (displayWidth - cr.w - getScaledX(5));
			cr.y0 = (short) (displayHeight - cr.h - getScaledY(5));
		}
		
		// The bomb control is visible only when FrontEnd reports cheat 2 enabled, matching the
		// text newGame writes into textBombs.
		ctrlBomb.hidden = !FrontEnd.instance.isCheatEnabled(2);
		
		ctrlBomb.clipRect.x0 = (short)getScaledX(4);
		// Bomb icon sits scaled 4 px in from the bottom-left corner, with its count to the right
		// of the icon, aligned to the bottom edge.
		ctrlBomb.clipRect.y0 = (short)(displayHeight - gfxGuiBomb.getRectHeight(0) - getScaledY(4));
		textBombs.clipRect.x0 = (short)(ctrlBomb.clipRect.x0 + gfxGuiBomb.getRectWidth(0) + getScaledX(4));
		textBombs.clipRect.y0 = (short)(displayHeight - fontScore.getFontHeight() - getScaledY(4));
	}
	public void updateBestScore()
	{
		// Five digits, zero-padded, as for the score.
		textBestScore.setText(GameApp.formatNumber(FrontEnd.bestScore, 5, '0'));
		cellBestScore.layout(); // re-layout so the cell picks up the changed text
		
	}
	public void open()
	{
		// The front end is unloaded before the game images reload, and close reloads it after they
		// unload, so the two are not held together.
		FrontEnd.instance.unload();
		
		super.open();

		tiledLevel.reload();
		
		int i;
		// Sets 0 to 2 are always reloaded; cheat 0 picks set 4 over set 3, so only one of those
		// two is loaded.
		for(i = 0; i <= 2; i++)
		{
			isAnims[i].reloadImages();
		}
		if(FrontEnd.instance.isCheatEnabled(0))
			isAnims[4].reloadImages();
		else
			isAnims[3].reloadImages();
		
		effects.reload();

		updateBestScore();
		// newGame runs only after the images above are loaded, since it builds the HUD state and
		// the game from them.
		if(openingNewGame)
		{
			openingNewGame = false;
			newGame();
		}
		
		// Continuing a save: the front-end screen is removed, the game loaded and the sensor
		// calibrated, the first frame is drawn as a flat colour, and the pause menu fades in with
		// continuePause so paint shows only HUD and menu until the player leaves it.
		if(GameApp.continueGameAvailable)
		{
			FrontEnd.instance.popPreviousScreen(); // remove front-end screen from back-screen display
			GameApp.continueGameAvailable = false;
			GameApp.loadGame(false);
			GameApp.calibrateSensor(); // calibrate sensor on load
			GameLogic.firstTimeCalibrate = false;
			
			skipDrawFirstFrame = true;
			fpFullScreenFade = 0;
			fpGameFade = 0;
			
			
			refreshLifeCounter();
			
			// bring up pause menu so player can begin moving when they are ready
			continuePause = true;
			pushScreen(menuPause, true);
			fp_pausefade = 0;
			pauseFadeIn = true;
		}
	}

	/**
	 * Unloads sets from index 1 on; set 0 stays loaded, and the next open reloads sets 0 to 2.
	 */
	public void close()
	{
		super.close();
		int i;
		for(i = 1; i < isAnims.length; i++)
		{
			isAnims[i].unloadImages();
		}
		effects.unload();
		tiledLevel.unload();

		FrontEnd.instance.reload();
	}

	/**
	 * Load all data needed for the level and leave ready to play 
	 */
	public void prepareForNewGame()
	{
		tiledLevel.loadLevel("/level1.bin");
		background.loadImages(FrontEnd.level);
		tiledLevel.reload();
		int i;
		for(i = 0; i <= 2; i++)
		{
			isAnims[i].reloadImages();
		}
		if(FrontEnd.instance.isCheatEnabled(0))
			isAnims[4].reloadImages();
		else
			isAnims[3].reloadImages();
		effects.reload();
		
		currentDialog = null;
		fp_pausefade = cPauseFadeDuration;
		pauseFadeOut = false;
		pauseFadeIn = false;
		fpGameFade = 0;
		continuePause = false;
		// The next open picks this up and calls newGame.
		openingNewGame = true;
	
	}
	
	private CellLayout createGameOverScreen()
	{		
		return null;
	}
	
	public static void pushGameOverDialog()
	{
		// Goes through pushScreen so the game-over layout gets its half-width, two-fifths-height
		// box.
		GameApp.gameScreen.pushScreen(cellGameOver, true);
	}
	/**
	 * Centres a box half the screen wide and two-thirds high. Example: 480 by 320 gives w 240, h
	 * 213, x0 120, y0 53.
	 */
	public static void updateMenuHeight(MenuLayout menu)
	{
		menu.clipRect.h = (short)(displayHeight * 2 / 3);
		menu.clipRect.w = (short)(displayWidth / 2);
		menu.clipRect.x0 = (short)((displayWidth - menu.clipRect.w) / 2);
		menu.clipRect.y0 = (short)((displayHeight - menu.clipRect.h) / 2);
		menu.layout();
	}
	/**
	 * Replaces currentDialog rather than stacking it, so the previous dialog stops drawing. Menus
	 * use updateMenuHeight, the game-over screen a fixed box, anything else the full screen.
	 * Example for game over at 480 by 320: w 240, h 128, x0 120, y0 80.
	 */
	public void pushScreen(ScreenLayout container, boolean transition)
	{
		currentDialog = container;
		// A dialog that arrives without a handler reports its taps here.
		if(currentDialog.controlHandler == null)
			currentDialog.controlHandler = (ControlHandler)this;
		if(currentDialog instanceof MenuLayout)
			updateMenuHeight((MenuLayout) currentDialog);
		else if(currentDialog == cellGameOver)
		{
			currentDialog.clipRect.w = (short) (displayWidth >> 1);
			currentDialog.clipRect.h = (short) (displayHeight * 2 / 5);
			
			currentDialog.clipRect.x0 = (short) (displayWidth >> 2);
			
			currentDialog.clipRect.y0 = (short) (displayHeight >> 2);
		}
		else
		{
			currentDialog.clipRect.w = (short) BaseScreen.displayWidth;
			currentDialog.clipRect.h = (short) BaseScreen.displayHeight;
		}
		
		currentDialog.open();
	}
	boolean continuePause = false;
	public void controlExecuted(ScreenLayout container, GuiControl control)
	{
		// A click sound plays for every control that reaches this handler.
		SoundBank.sfxPlay(0, false, 100, 0);
		// The menu button toggles: with no dialog it opens the pause menu and fades it in,
		// otherwise it starts a fade-out that drawDialog finishes by clearing currentDialog.
		if(control == ctrlMenu && game.gameState == GameLogic.eStateGameplay)
		{
			if(currentDialog == null)
			{
				pushScreen(menuPause, true);
				fp_pausefade = 0;
				pauseFadeIn = true;
			}
			else
			{
				fp_pausefade = 0;
				pauseFadeOut = true;
			}
		}
		
		// Bombs fire only when some are left, during gameplay, and while not paused.
		if(control == ctrlBomb && FrontEnd.totalNumberOfNukes > 0 && game.gameState == GameLogic.eStateGameplay && !isPaused())
		{
			game.player.fireSmartBomb();
			textBombs.setText("" + FrontEnd.totalNumberOfNukes);
		}
		if(control == ctrlPauseAchievements)
		{
		}
		if(control == ctrlPauseEndGame)
		{
			pushScreen(screenConfirm, true);
		}
		if(control == ctrlPauseOptions)
		{
			FrontEnd.instance.pushScreen(FrontEnd.screenOptions, true);
		}
		if(control == ctrlPauseControls)
		{
			FrontEnd.instance.pushScreen(FrontEnd.screenTips, true);
		}
		// Ends the game, pops the front end's top screen, fades out the dialog and stops music and
		// sound, including saved loops.
		if(control == screenConfirm.ctrlYes)
		{
			// notify game that gameplay is over
			game.notifyEndGame();
			FrontEnd.instance.popScreen(true);
			fp_pausefade = 0;
			pauseFadeOut = true;
			GameSoundManager.musicPlay(-1);
			GameSoundManager.sfxStopAll(0);
			SoundBank.sfxClearSavedLoops();
		}
		// For No the dialog is screenConfirm, so its fade-out returns straight to play rather than
		// to the pause menu.
		if(control == screenConfirm.ctrlNo || control == ctrlPauseResume)
		{
			fp_pausefade = 0;
			pauseFadeOut = true;
		}
	}

	/**
	 * Start new game - load initial level etc
	 *
	 */
	public void newGame()
	{
		// Parallax background images are loaded only when background effects are not reduced, the
		// same flag that gates their process and paint.
		if(!reducedBackgroundFX)
			parallaxObjects.loadBackgroundImages();
		
		textScore.setText(GameApp.formatNumber(0, 5, '0'));
		
		
		// HUD fade state restarts at zero, with no multiplier label remembered.
		fpWidescreenBorderBlend = 0;
		fpMultiplierFade = 0;
		lastMultiplierDrawn = -1;

		// Runs before game.newGame so texts from the last game are gone before the new one can add
		// any.
		resetWorldText();

		game.newGame();
		// Shows the bomb count only when cheat 2 is on, which also decides whether layout shows
		// ctrlBomb.
		if(FrontEnd.instance.isCheatEnabled(2))
		{
			textBombs.setText("" + FrontEnd.totalNumberOfNukes);
		}
		else
		{
			textBombs.setText("");
			
		}
		
		
		// Run after game.newGame so lives and health read the new game's values; resetToCurrent
		// snaps the bar instead of animating towards it.
		refreshLifeCounter();
		game.player.updateHealthBar();
		refreshHealthBarScale();
		iconHealth.resetToCurrent();
	}

	public void process()
	{
		// don't update game if we are loading next screen
		if (GameApp.isLoading) {	
			return;
		}
		
		super.process();

		// The dialog is processed even while paused, so menus keep responding.
		if (currentDialog != null)
			currentDialog.process();
		
		if (!isPaused())
		{
			game.process();

			background.process();
			effects.process();
			if(!reducedBackgroundFX)
				parallaxObjects.process();
			tiledLevel.process();

			// setScoreText only rewrites the text when the score has changed.
			setScoreText(game.playerScore);

			processWorldText();

			updateFlashing();
		}
	}
	/**
	 * Adds the frame delta and toggles fastFlash when the timer passes cPauseFadeDuration; the
	 * timer restarts at 0, so any overshoot is dropped.
	 */
	public void updateFlashing()
	{
		int dt = GameApp.fp_deltatime;
		fpFastFlashTimer += dt;
		if(fpFastFlashTimer > (cPauseFadeDuration))
		{
			fpFastFlashTimer = 0;
			fastFlash = !fastFlash;
		}
	}
	/**
	 * Both edges are inclusive: x0 10 with w 20 accepts pointerX 10 to 30, 21 columns.
	 */
	public static boolean isControlBeingTouched(GuiControl ctrl)
	{
		int px = BaseScreen.pointerX;
		int py = BaseScreen.pointerY;
		
		int x0 = ctrl.clipRect.x0;
		int y0 = ctrl.clipRect.y0;
		int	  w = ctrl.clipRect.w;
		int   h = ctrl.clipRect.h;
		
		int x1 = x0 + w;
		int y1 = y0 + h;
		
		
		return (px >= x0 && px <= x1 && py >= y0 && py <= y1); 
	}
	public void paint(Graphics g)
	{
		if(isGameOverSeq)
		{
			// keep last game paused!
		}
		else
		{
		// The flag is cleared before returning, so only one frame is drawn as a flat colour.
		if(skipDrawFirstFrame)
		{
			// just use a colour
			skipDrawFirstFrame = false;
			g.setColor(FrontEnd.colFade);
			g.fillRect(0, 0, displayWidth, displayHeight);
			return;
		}
		
		// While continuing a save, the game scene is not drawn: the HUD and the pause menu go over
		// a flat colour until the dialog has closed.
		if(continuePause)
		{
			// just use a colour
			skipDrawFirstFrame = false;
			g.setColor(FrontEnd.colFade);
			g.fillRect(0, 0, displayWidth, displayHeight);
			super.paint(g);
			
			drawDialog(g);
			if(currentDialog == null)
				continuePause = false;
			return;
		}

		// Scene layers are drawn back to front: background, far parallax and tile layers 2 and 1,
		// back effects, behind-layer objects, middle effects, tile layer 0, in-front objects,
		// front clouds and front effects.
		background.paint(g);

		// Builds the per-layer draw lists drawGameObjects reads; finishDrawGameObjects clears them
		// once the last layer is drawn.
		initDrawGameObjects();

		if(!reducedBackgroundFX)
		{
			parallaxObjects.paintBackClouds(g);

			// draw tile map background layers
			tiledLevel.drawTiles(g, 2);
			tiledLevel.drawTiles(g, 1);

			parallaxObjects.paintBird(g);

			parallaxObjects.paintObjects(g);
		}
		effects.paint(g, Effects.eDrawLayerBack); // background effects
		drawGameObjects(g, GameObj.eDrawLayerBehindStart, GameObj.eDrawLayerBehindEnd);

		effects.paint(g, Effects.eDrawLayerMiddle); // foreground effects

		// Clears any tint the sprites left before the tiles draw.
		AnimSprite.resetTintColor(g);

		// draw tile map foreground layers
		tiledLevel.drawTiles(g, 0);
		
		drawGameObjects(g, GameObj.eDrawLayerInFrontStart, GameObj.eDrawLayerInFrontEnd);
		
		if(!reducedBackgroundFX)
			parallaxObjects.paintFrontClouds(g);

		finishDrawGameObjects();
		
		effects.paint(g, Effects.eDrawLayerFront); // overlay effects


		AnimSprite.resetTintColor(g);

		// Game fade and letterbox sit above the scene but below the HUD, which is drawn only
		// during gameplay.
		drawGameFade(g);
		
		drawWidescreenBorders(g);

		if(game.gameState == GameLogic.eStateGameplay)
		{
			// controls only visible when game is playing
			super.paint(g);
		
			// draw multiplier if it is there and visible
			drawMultiplier(g);
		}

		
		drawWorldText(g);
		}
		// Drawn even during the game-over sequence, so dialogs and fades still show over the held
		// frame.
		drawDialog(g);
		
		drawFullScreenFade(g);
		
		drawDebugStuff(g);
	}
	public void drawTempBackground(Graphics g)
	{
		g.setColor(0xFF102060); // dark blue
		g.fillRect(0, 0, displayWidth, displayHeight);
	}

	/**
	 * Both layer bounds are inclusive; each object in world.vecObjectDrawLists[i] paints in list
	 * order.
	 */
	public void drawGameObjects(Graphics g, int firstLayer, int lastLayer)
	{
		int i;
		for(i = firstLayer; i <= lastLayer; i++)
		{
			currentObjDrawLayer = i;
			Vector v = world.vecObjectDrawLists[i];
			int count = v.size();
			int j;
			for(j = 0; j < count; j++)
			{
				GameObj obj = (GameObj)v.elementAt(j);
				obj.paint(g);
			}
			
		}		
	}
	private void initDrawGameObjects()
	{
		world.refreshObjectDrawOrder();
		
	}
	private void finishDrawGameObjects()
	{
		world.clearObjectDrawOrder();
	}
	
	public static Vector vecDebugPrimsTemp = new Vector();
	public static Vector vecDebugPrimsPermanent = new Vector();

	public void drawFullScreenFade(Graphics g)
	{
		if(fpFullScreenFade != 0)
		{
			// Example: 0x8000 gives alpha 127, so the fill is FrontEnd's colour at half opacity.
			int alpha = (fpFullScreenFade * 255) >> 16;
			g.setColor(cFullScreenFadeCol | (alpha << 24));
			g.fillRect(0,0, displayWidth, displayHeight);
		}
	}
	public void drawGameFade(Graphics g)
	{
		// A running smart-bomb timer takes over from fpGameFade. The colour is black while dying,
		// white while the bomb timer is positive, and the pause colour otherwise.
		if(fpGameFade != 0 || game.player.smartBombTimer != 0)
		{
			int fpFadeAmount = (game.player.smartBombTimer == 0)?
					fpGameFade :
					game.player.smartBombTimer;
			// Example: a fade of 0x4000 gives alpha 63 in the top byte.
			int alpha = ((fpFadeAmount * 255) >> 16) << 24;
			if(game.gameState == GameLogic.eStateDying)
			{
				alpha |= cGameOverFadeCol;
			}
			else if(game.player.smartBombTimer > 0)
				alpha |= 0xFFFFFF;
			else
				alpha |= cPauseFadeCol;
			g.setColor(alpha);
			g.fillRect(0,0, displayWidth, displayHeight);
		}
	}
	/**
	 * 16.16 time into the current dialog fade; pauseFadeIn and pauseFadeOut say which way it runs.
	 */
	int fp_pausefade = 0;
	boolean pauseFadeIn = false;
	boolean pauseFadeOut = false;
	/**
	 * The fade advances here, so it moves only when paint runs. Once fp_pausefade reaches
	 * cPauseFadeDuration, a fade-out clears currentDialog and a fade-in just ends.
	 */
	public void drawDialog(Graphics g)
	{
		if(currentDialog != null)
		{
			// advance the fade; close the dialog once a fade-out has finished
			if(fp_pausefade < cPauseFadeDuration)
				fp_pausefade += GameApp.fp_deltatime;
			else
			{
				if(pauseFadeOut)
				{
					currentDialog = null;
					pauseFadeOut = false;
				}
				if(pauseFadeIn)
				{
					pauseFadeIn = false;
				}
			}
			// Normalises the fade to 0 to 1 << 16; the long cast keeps the shift from overflowing.
			// Example: fp_pausefade 8192 gives t 32768, a fade-in alpha of 127 and fpGameFade of
			// 16384.
			int t = (int)((((long)fp_pausefade << 16)) / (cPauseFadeDuration));
			if(t < 0)
				t = 0;
			else if(t > (1 << 16))
				t = (1 << 16);
			int alpha;
			if(pauseFadeIn)
			{
				alpha = (t * 255) >> 16;
				int fpFlashAmount1 = t >> 1;
				
				fpGameFade = fpFlashAmount1;
				
				// The blend colour carries the fade alpha into everything currentDialog paints
				// below.
				g.setBlendColor(alpha << 24 | 0xFFFFFF);
			}
			if(pauseFadeOut)
			{
				alpha = ((0x10000 - t) * 255) >> 16;
				int fpFlashAmount1 = (0x10000 - t) >> 1;
				
				fpGameFade = fpFlashAmount1;
				
				g.setBlendColor(alpha << 24 | 0xFFFFFF);
			}

			// Checked again because a finished fade-out above may have just cleared the dialog.
			if(currentDialog != null)
			{
				if (currentDialog == screenConfirm)
				{
					FrontEnd.drawAssembledImgBox(g, currentDialog.clipRect, "End Game");
				}
				else if(currentDialog == menuPause)
				{
					// darken the screen behind the pause menu
					g.setColor(0x5F000000);
					g.fillRect(0, 0, displayWidth, displayHeight);
				}
				
				currentDialog.paint(g);
			}
			// Restores an opaque white blend so later drawing is not faded.
			g.setBlendColor(0xFFFFFFFF);
			
		}
	}

	public void drawMultiplier(Graphics g)
	{
		int idx;
		// Any value other than the three kill-chain constants, 1 included, maps to -1 (no label).
		switch(game.scoreMultiplier)
		{
			default:
			case 1:
				idx = -1;
				break;
			case GameLogic.cKillChainMultiplier1:
				idx = 0;
				break;
			case GameLogic.cKillChainMultiplier2:
				idx = 1;
				break;
			case GameLogic.cKillChainMultiplier3:
				idx = 2;
				break;
		}

		// update fade
		if(idx >= 0 && fpMultiplierFade < (1 << 16))
		{
			// increase fade
			fpMultiplierFade += ((int)((GameApp.fp_deltatime * (long)cMultiplierFadeRate) >> 16));
			fpMultiplierFade = ((1 << 16) < fpMultiplierFade) ? 1 << 16 : fpMultiplierFade;
		}
		else if(idx == -1 && fpMultiplierFade > 0)
		{
			// decrease fade
			fpMultiplierFade -= (int)((GameApp.fp_deltatime * (long)cMultiplierFadeRate) >> 16);
			if(fpMultiplierFade <= 0)
				fpMultiplierFade = 0;
			else
				// still fading out last multiplier value
				idx = lastMultiplierDrawn;
		}

		if(idx != -1)
		{
			// Example: a fade of 0x8000 gives colour 0x7FFF6060.
			int col = cColMultiplier | (fpMultiplierFade * 255 >> 16) << 24;
			g.setBlendColor(col);
			textMultiplier[idx].paint(g);
			lastMultiplierDrawn = idx;
			g.setBlendColor(0xFFFFFFFF);
		}
	}
	public void setHealthBarPerc(int value)
	{
		iconHealth.setValue(value);
		refreshHealthBarScale();
	}
	public void setHealthBarSizePerc(int value)
	{
		// Stores one more than the given value as the bar's maximum.
		iconHealth.max_value = value + 1;
	}
	public void setHealthBarScalePerc(int value)
	{
		// 655 is about 65536 / 100, so a percentage becomes a 16.16 scale: 100 gives 65500, just
		// under 1.0.
		iconHealth.setScaleX(value * 655);
	}
	public void snapHealthBarToCurrentValue()
	{
		refreshHealthBarScale();
		iconHealth.resetToCurrent();
	}
	public static void flashHealthBar()
	{
		iconHealth.flash();
	}
	public void refreshHealthBarScale()
	{
		// Integer max health divided by 3 is used as the width percentage. Example: max health 300
		// gives 100, a scale of about 1.0.
		setHealthBarScalePerc((game.player.fpMaxHealth >> 16) / 3);
	}
	public static int last_time = -1;
	/**
	 * -1 makes the first setScoreText call always write the text.
	 */
	public static int last_score = -1;
	
	public void setScoreText(int score)
	{
		if(last_score != score)
		{
			last_score = score;
			textScore.setText(GameApp.formatNumber(score, 5, '0'));
		}
	}
	/**
	 * draw black borders at the top and bottom of the screen for widescreen.
	 * @param g
	 */
	public void drawWidescreenBorders(Graphics g)
	{
		int fpDesiredBlend;
		
		// Borders slide in while dying, during the intro and during a forced turn, and slide out
		// otherwise.
		if(game.gameState == GameLogic.eStateDying || game.gameState == GameLogic.eStateIntro || game.player.inForcedTurn)
		{
			fpDesiredBlend = (1 << 16);
		}
		else
		{
			fpDesiredBlend = 0;
		}
		// 4.0 in 16.16, scaled by the frame delta before it is passed as the step.
		int speed = (1 << 18);
		fpWidescreenBorderBlend = game.moveValueWithDamping(fpWidescreenBorderBlend, fpDesiredBlend,
				(int)(((long)speed) * GameApp.fp_deltatime >> 16), (1 << 16) >> 2, (1 << 16) >> 3);
		if(fpWidescreenBorderBlend > 0)
		{
			g.setColor(0xFF000000);

			// draw top + bottom borders
			int borderHeight = displayHeight >> 4; // 1/16

			if(fpWidescreenBorderBlend < (1 << 16))
			{
				// blending into screen
				borderHeight = (int)((borderHeight * (long)fpWidescreenBorderBlend) >> 16);
			}

			g.fillRect(0, 0, displayWidth, borderHeight);
			g.fillRect(0, displayHeight - borderHeight, displayWidth, borderHeight);
		}
	}
	
	/**
	 * Hides the first cMaxLives minus numLives icons; with that difference 1, icon 0 is hidden and
	 * icons 1 to 3 show.
	 */
	public void refreshLifeCounter()
	{
		int i;
		for(i = 0; i < cMaxLifeIcons; i++)
		{
			setCell(1, i + 1, iconLives[i], -1, 3);
			if(i < ((GameLogic.cMaxLives - game.numLives)))
				iconLives[i].image = -1;
			else
				iconLives[i].image = 0;
		}
	}
	
	public void addWorldText(int points, String pointsText)
	{
		addWorldTextAtWorldPos(points, pointsText, game.player.fpPos);
		
	}
	/**
	 * Vertical offset that stacks texts added in the same frame; processWorldText resets it to 0.
	 */
	public static int worldTextOffset = 0;
	public static int numFixedWorldText = 0;
	public static int numAchTexts = 0;
	/**
	 * Scratch buffers shared by the calls below and overwritten by each one.
	 */
	static int[] tempRect = new int[4];
	static int[] tempPos = new int[2];
	/**
	 * Adds a floating score text at a world position, sized and coloured by points; 0 points adds
	 * nothing.
	 */
	public void addWorldTextAtWorldPos(int points, String pointsText,
			int[] pos)
	{
		if(points != 0)
		{
			int scale;
			
			
			// Scale in 16.16: below 1000 it is 1 + points / 1000 (500 gives 1.5), from 1000 it is
			// 2 + (points - 1000) / 8000 (3000 gives 2.25), and from 5000 it is 2.0.
			if(points >= 5000)
				scale = 1 << 17;
			else if(points < 1000)
			{
				scale = (int)((((long)(points << 16)) << 16) / (long)((1000 << 16)));
				scale = scale + (1 << 16);
			}
			else
			{
				scale = (int)((((long)((points - 1000) << 16)) << 16) / (long)((5000 - 1000) << 16));
				scale = scale / 2;
				scale = (1 << 17) + scale;
			}
			TiledLevel.worldToScreenPos(tempPos, pos);
			int col1 = 0xFFFF5043;
			int col2 = 0xFF69FF6D;
			
			int t;
			
				// points / 2000 in 16.16, clamped to 0 to 2: the first half lerps from red to
				// green, the second from green to cyan. Example: 1000 points gives t 32768,
				// halfway from col1 to col2.
				t = ((65536 * points) / (2000));
			
			if(t < 0)
				t = 0;
			else if(t > (1 << 17))
				t = (1 << 17);
			
			int col;
			col =  (t < (1 <<16))?
					GfxUtils.lerpColour(t, col1, col2) :
						GfxUtils.lerpColour(t - (1 << 16), col2, 0xFF19FFFC);
			
			
			// The scroll position is subtracted, and the offset grows by the text height so the
			// next text added this frame goes below.
			WorldText wt = WorldText.create(fontGame, pointsText, col, tempPos[0] - TiledLevel.m_x, 
							tempPos[1] + worldTextOffset - TiledLevel.m_y, false, false, -1,
							scale);
			vecWorldText.addElement(wt);
			worldTextOffset += wt.textScore.clipRect.h;
		}
		
	}
	public void addWorldTextMessage(String message, int col)
	{
		BitmapFont font = fontGame;
		// Uses the same scroll subtraction and false flag as the world-position texts, unlike
		// addWorldTextMessageFixed, which passes plain screen coordinates with true.
		WorldText wt = WorldText.create(font, message, col, displayWidth / 2 - TiledLevel.m_x, 
				displayHeight / 2 + worldTextOffset - TiledLevel.m_y, false, false, -1);
		vecWorldText.addElement(wt);
		worldTextOffset += wt.textScore.clipRect.h;
	}
	public void addWorldTextMessageFixed(String message, int col, boolean flashing)
	{
		BitmapFont font = fontGame;
		// Three rows from a quarter of the screen height, scaled 24 apart; the fourth message
		// wraps to the first row.
		WorldText wt = WorldText.create(font, message, col, displayWidth / 2, 
				displayHeight / 4 + (numFixedWorldText % cMaxFixedWorldText) * getScaledY(24), 
				true, flashing, -1);
		vecWorldText.addElement(wt);
		
		numFixedWorldText++;
	}
	public static final int cMaxFixedWorldText = 3;
	
	public void addMissionMessage(String message, int col, boolean flashing)
	{
		BitmapFont font = FrontEnd.font;
		// Two rows from seven-eighths of the screen height, scaled 16 apart, using the front-end
		// font.
		WorldText wt = WorldText.create(font, message, col, displayWidth / 2, 
				displayHeight * 7 / 8 + (numMissionText % cMaxMissionText) * getScaledY(16), 
				true, flashing, -1);
		vecWorldText.addElement(wt);
		
		numMissionText++;
		
	}
	public void addAchTextMessage(String message, int ach, int col)
	{
	}
	public void addWorldTextMessageAtWorldPos(String message, int col, int[] pos)
	{
		// Converts to screen space, then subtracts the scroll position as the other moving texts
		// do.
		TiledLevel.worldToScreenPos(tempPos, pos);
		tempPos[0] -= TiledLevel.m_x;
		tempPos[1] -= TiledLevel.m_y;
		
		BitmapFont font = fontGame;		
		WorldText wt = WorldText.create(font, message, col, tempPos[0], 
				tempPos[1], false, false, -1);
		vecWorldText.addElement(wt);
	}
	static Vector vecWorldText = new Vector();
	static Vector vecAchText = new Vector();
	/**
	 * Expired texts are freed and removed; i-- keeps the element that shifts into slot i from
	 * being skipped.
	 */
	public void processWorldText()
	{
		int i;
		for(i = 0; i < vecWorldText.size(); i++)
		{
			WorldText wt = (WorldText) vecWorldText.elementAt(i);
			wt.process();
			if(wt.time > wt.cFadeEnd)
			{
				vecWorldText.removeElementAt(i);
				wt.free();
				i--;
			}
		}
		for(i = 0; i < vecAchText.size(); i++)
		{
			WorldText wt = (WorldText) vecAchText.elementAt(i);
			wt.process();
			if(wt.time > wt.cFadeEnd)
			{
				// Achievement texts also lower numAchTexts as they expire.
				numAchTexts--;
				vecAchText.removeElementAt(i);
				wt.free();
				i--;
			}
		}
		// Texts added from the next frame on stack from offset 0 again.
		worldTextOffset = 0;
	}
	public void drawWorldText(Graphics g)
	{
		int i;
		for(i = 0; i < vecWorldText.size(); i++)
		{
			WorldText wt = (WorldText) vecWorldText.elementAt(i);
			wt.paint(g);
		}
		// Achievement texts are drawn after, and so above, world texts.
		for(i = 0; i < vecAchText.size(); i++)
		{
			WorldText wt = (WorldText) vecAchText.elementAt(i);
			wt.paint(g);
		}
	}
	public void resetWorldText()
	{
		// The lists are cleared without freeing each text; WorldText.initPools then rebuilds its
		// pools.
		vecWorldText.clear();
		vecAchText.clear();
		WorldText.initPools();
		worldTextOffset = 0;
		numFixedWorldText = 0;
		numAchTexts = 0;
		numAbductText = 0;
		numMissionText = 0;
	}
	
	public void drawDebugStuff(Graphics g)
	{
	}
	
	public void drawDebugPrimitives(Graphics g)
	{
	}
	
	public static void drawDebugPoint(int[] pos, int r, int color, boolean persist)
	{
		
	}
	public static void drawDebugPoint(int px, int py, int r, int color, boolean persist)
	{
	}
	public static void drawDebugCross(int[] pos, int r, int color, boolean persist)
	{
		
	}
	public static void drawDebugCross(int px, int py, int r, int color, boolean persist)
	{
	}
	public static void drawDebugLine(int[] start, int[] end, int color, boolean persist)
	{
		
	}
	public static void drawDebugLine(int sx, int sy, int ex, int ey, int color, boolean persist)
	{
	}
	public static void drawDebugArrow(int[] start, int[] end, int fpHeadLength, int color, boolean persist)
	{
	}
	public static void drawDebugArrow(int[] start, int[] dir, int fpLength, int fpHeadLength, int color, boolean persist)
	{
	}
	public static void drawDebugCircle(int[] centre, int r, int divisions, int color, boolean persist)
	{
	}
	public static void drawDebugRect(int[] rect, int color, boolean persist)
	{
	}
	public static void drawDebugRect(int[] rmin, int[] rmax, int color, boolean persist)
	{
	}
	public static void drawDebugRectRotated(int[] rect, int rot, int color, boolean persist)
	{
	}
	public static void drawDebugRectRotated(int[] centre, int[] dimensions, int rot, int color, boolean persist)
	{
	}
 	public static void drawDebugText(int[] pos, String text, boolean persist)
 	{
 	}
 	
 	int screenShotNum = 0;
 	/**
 	 * Paints one frame into an offscreen image and writes it as a numbered PNG. This paint also
 	 * advances dialog fades and clears skipDrawFirstFrame, as a normal frame does.
 	 */
 	public void renderScreenShot()
 	{    		
 		
 		j2meImage img = j2meImage.createImage(BaseScreen.displayWidth, BaseScreen.displayHeight);
 		Graphics g = img.getGraphics();

 		paint(g);
 		
 		try
 		{
 			FileOutputStream outstream = new FileOutputStream("/sdcard/claw_screenshot"
					+ screenShotNum + ".png");
			
 			// The number advances only after the file has opened, so a failed open reuses it.
 			screenShotNum++;
			img.bitmap.compress (
			Bitmap.CompressFormat.PNG
			,100
			, outstream
			);
 		} 		catch (Exception e)
 		{
 		}
 		    		
 	}
}

/*
 * Runs the game's front end as a stack of screens: it loads fonts and menu art, builds the main
 * menu, options, tips, purchase and confirm screens, and routes control presses, per-frame
 * processing and painting to whichever container is current. startup must run once before any
 * screen is shown, and its steps must stay in order. The first open() calibrates the sensor and
 * may offer to continue a saved game. Play goes through a loading text screen and then a calibrate
 * screen before the game screen. Every screen change drives a black fade through setScreenState,
 * processFade and drawForeground, and options, best score, cheats and nuke count persist through
 * saveOptions and loadOptions.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.image.FlashyIconImage;
import com.dorbeno.j2me.lib.gui.image.IconImage;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.j2meImage;

/**
 * Holds almost all state in static fields, so the single instance set by the constructor and the
 * static helpers, such as drawAssembledImgBox and vibrate, share the same menus, fonts and
 * settings.
 */
public class FrontEnd extends ScreenStack
{

	public final static int cNumLevels = 1;

	/**
	 * Filled by initFonts; font and fontSmall are the medium and small fonts.
	 */
	public static BitmapFont font, fontSmall;

	/***************************************************************************
	 * Main containers
	 **************************************************************************/
	public static FrontEnd instance = null;
	public static ImageSet imageset;
	public static OptionsScreen screenOptions;
	public static IAPScreen screenIAP;
	public static TipScreen screenTips;

	public static FlashyIconImage iconMenuTitle;

	public static ImageSequence gfxMenuTitle, gfxMenuPlay, gfxMenuAchievements,
			gfxMenuHiscores, gfxMenuOptions, gfxMenuHelp, gfxMenuAbout,
			gfxMenuCredits, gfxMenuCalibrate, gfxMenuCalibrateStatus,
			gfxMenuBack, gfxMenuYes, gfxMenuNo, gfxMenuOk, gfxMenuFGOL;

	private static IconImage iconBackButton, iconCalibrateStatus;

	private static TextImage textBestScore;

	public static ImageSequence gfxAchievementBoxTop, gfxAchievementBoxMiddle,
			gfxAchievementBoxCorner, gfxAchievementBoxBar;
	public static ImageSet isMissions;

	/**
	 * Set by loadTitleScreen once the splash screen has been pushed.
	 */
	public static boolean loaded = false;

	// Only need to do it the very first time
	private static boolean firstTime = true;
	/**
	 * Cleared when the player accepts the saved-game prompt.
	 */
	public static boolean firstPlaySinceBoot = true;

	public static int level = 0;

	/***************************************************************************
	 * Text
	 **************************************************************************/

	private static CellLayout mainLayout = new CellLayout(2);

	public static SplashScreen splashScreen = new SplashScreen();

	/**
	 * Main menu grid, filled by initMenus with the title and the menu controls.
	 */
	private static CellLayout menuMain = new CellLayout(5);

	private static GuiControl controlPlay = new GuiControl(true);

	private static GuiControl controlAchievements = new GuiControl(true);
	private static GuiControl controlHiScores = new GuiControl(true);
	private static GuiControl controlOptions = new GuiControl(true);
	private static GuiControl controlHelp = new GuiControl(true);
	private static GuiControl controlFGOL = new GuiControl(true);

	public static GuiControl controlOptionsSound = new GuiControl(true);
	public static GuiControl controlOptionsMusic = new GuiControl(true);
	public static GuiControl controlOptionsVibration = new GuiControl(true);

	public static TextLayout textAbout = new TextLayout();
	public static TextLayout textCredits = new TextLayout();

	private static GuiControl controlAbout = new GuiControl(textAbout);
	private static GuiControl controlCredits = new GuiControl(textCredits);

	/**
	 * The three full-screen text layouts are painted and processed directly rather than inside
	 * mainLayout, as onScreenOpen, process and paintInternal check for them by identity.
	 */
	private static TextLayout textGameLoading = new TextLayout();
	private static TextLayout textInitialGameLoading = new TextLayout();
	private static TextLayout textInitialCalibrate = new TextLayout();
	private static GuiControl controlCalibrate = new GuiControl(true);

	private static ConfirmScreen screenConfirm = null;

	/**
	 * User options, toggled from the options screen and written by saveOptions in this order.
	 */
	public static boolean sound = true;
	public static boolean gameMusic = true;
	public static boolean vibration = true;

	/**
	 * Highest score, shown under the main menu only when above zero.
	 */
	public static int bestScore = 0;

	public static final int eCheatArmour = 0;
	public static final int eCheatInsane = 1;
	public static final int eCheatMap = 2;
	public final static int eNumCheats = 3;

	/**
	 * Both arrays are indexed by the eCheat constants and hold eNumCheats entries, which is also
	 * the count saveOptions writes.
	 */
	public static boolean[] cheatsEnabled = new boolean[eNumCheats];
	public static boolean[] cheatsBought = new boolean[eNumCheats];

	/**
	 * Raised by 10 on each setCheatBought(eCheatMap) call and persisted with the options.
	 */
	public static int totalNumberOfNukes = 0;
	public static PowerBarImage achProgressBar = null;
	public static ImageSequence gfxProgressBar = null;

	public static final int eOuterRect = 0;
	public static final int eInnerRect = 1;

	/**
	 * Scratch rectangles that drawAssembledImgBox overwrites on every call and returns through
	 * rects, so a caller must copy the values before the next box is drawn.
	 */
	public static ClipRect rectsOuter = new ClipRect(0, 0, 0, 0), rectsInner = new ClipRect(
			0, 0, 0, 0);
	public static ClipRect[] rects = new ClipRect[2];

	public static TextImage titleImg = new TextImage();

	/**
	 * Fade length in 16.16 fixed point: 16384 is a quarter of 65536, and setScreenState turns it
	 * into (16384*1000)>>16 = 250 as its transition time.
	 */
	public static int cFadeDuration = 16384;
	public static int colFade = 0xFF000000;
	/**
	 * Runs from 0 to cFadeDuration; 0 paints the fade colour fully opaque and cFadeDuration paints
	 * nothing.
	 */
	public static int fade_time = 0;

	/**
	 * Index of the next tip frame shown on the initial loading screen; it wraps to 0 after the
	 * last frame.
	 */
	int loadingTipNumber = 0;
	boolean havePausedLoops = false;

	/**
	 * Resets cheats and nuke count before registering this object; the arrays are static, so
	 * creating another FrontEnd clears them for every user.
	 */
	public FrontEnd()
	{
		totalNumberOfNukes = 0;
		for (int i = 0; i < eNumCheats; ++i)
		{
			cheatsEnabled[i] = cheatsBought[i] = false;
		}

		instance = this;
	}

	/**
	 * Order matters: setupMenuText needs the menu graphics and GameScreen.fontGame, initMenus
	 * places iconMenuTitle, which setupMenuText creates, and the confirm screen in initScreens
	 * uses gfxMenuYes and gfxMenuNo.
	 */
	public void startup()
	{

		initFonts();
		initMenuGraphics();
		initScreens();
		setupMenuText();
		initMenus();
		initMainLayout();
	}

	public void initFonts()
	{
		// A display taller than 320 pixels counts as high resolution and gets wider spaces and
		// larger negative spacing and offsets on the fonts.
		boolean isHD = (BaseScreen.displayHeight > 320) ? true : false;
		ImageSet imagesetFont2 = new ImageSet("/smallfont.is", true);
		fontSmall = new BitmapFont(imagesetFont2, "smallfont-in");
		if (isHD)
		{
			fontSmall.iSpacing = 3;
			fontSmall.iOffsetTop = -1;
			fontSmall.iOffsetBottom = -1;
		}
		else
		{
			fontSmall.iSpacing = 0;
			fontSmall.iOffsetTop = -1;
			fontSmall.iOffsetBottom = -1;
		}

		ImageSet imagesetFont = new ImageSet("/mediumfont.is", true);
		font = new BitmapFont(imagesetFont, "mediumfont-in");
		if (isHD)
		{
			font.iSpaceWidth = 12;
			font.iSpacing = -1;
			font.iOffsetTop = -2;
			font.iOffsetBottom = -2;
		}
		else
		{
			font.iSpaceWidth = 6;
			font.iSpacing = -1;
			font.iOffsetTop = -1;
			font.iOffsetBottom = -1;
		}

		// The large and score fonts are stored on GameScreen, so the game screen depends on this
		// method having run.
		ImageSet imagesetLarge = new ImageSet("/largefont.is", true);
		GameScreen.fontGame = new BitmapFont(imagesetLarge, "largefont-in");
		if (isHD)
		{
			GameScreen.fontGame.iSpaceWidth = 16;
			GameScreen.fontGame.iSpacing = -2;
			GameScreen.fontGame.iOffsetTop = -2;
			GameScreen.fontGame.iOffsetBottom = -2;
		}
		else
		{
			GameScreen.fontGame.iSpaceWidth = 8;
			GameScreen.fontGame.iSpacing = -1;
			GameScreen.fontGame.iOffsetTop = -1;
			GameScreen.fontGame.iOffsetBottom = -1;
		}
		ImageSet imagesetScore = new ImageSet("/scorefont.is", true);
		GameScreen.fontScore = new BitmapFont(imagesetScore, "scorefont-in");
		if (isHD)
		{
			GameScreen.fontScore.iSpacing = -2;
		}
		else
		{
			GameScreen.fontScore.iSpacing = -1;
		}
	}

	/**
	 * Looks up every menu sprite sequence by name in the menu image set; these sequences back the
	 * menu images, the confirm buttons and the achievement box borders.
	 */
	public void initMenuGraphics()
	{
		imageset = new ImageSet("/menu.is", true);

		gfxMenuTitle = imageset.getImageSequence("title");

		gfxMenuPlay = imageset.getImageSequence("play");

		gfxMenuAchievements = imageset.getImageSequence("Missions");
		gfxMenuHiscores = imageset.getImageSequence("hiscores");
		gfxMenuOptions = imageset.getImageSequence("options");
		gfxMenuHelp = imageset.getImageSequence("help");
		gfxMenuAbout = imageset.getImageSequence("about");
		gfxMenuFGOL = imageset.getImageSequence("fgol");
		gfxMenuCredits = imageset.getImageSequence("credits");
		gfxMenuCalibrate = imageset.getImageSequence("calibrate");
		gfxMenuCalibrateStatus = imageset.getImageSequence("calibrate-status");
		gfxMenuBack = imageset.getImageSequence("back");
		gfxMenuYes = imageset.getImageSequence("yes");
		gfxMenuNo = imageset.getImageSequence("no");
		gfxMenuOk = imageset.getImageSequence("ok");

		gfxAchievementBoxTop = imageset.getImageSequence("achievementbox-up");
		gfxAchievementBoxMiddle = imageset
				.getImageSequence("achievementbox-middle");
		gfxAchievementBoxCorner = imageset
				.getImageSequence("achievementbox-corner");
		gfxAchievementBoxBar = imageset.getImageSequence("achievement-bar");
	}

	/**
	 * Any exception while building these screens is only printed, so a failure leaves the
	 * remaining screen fields null.
	 */
	public void initScreens()
	{

		try
		{
			screenOptions = new OptionsScreen();
			screenIAP = new IAPScreen();
			screenTips = new TipScreen();

			screenConfirm = new ConfirmScreen("SAVED GAME",
					"Continue saved game?", gfxMenuYes, gfxMenuNo);
			// Routes Yes and No presses on the confirm screen to controlExecuted.
			screenConfirm.controlHandler = this;

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void initMenus()
	{

		menuMain.setRow(0, 1, 5);
		menuMain.setRow(1, 1, 3);
		menuMain.setRow(2, 1, 2);
		// Row 3 holds five controls side by side: about, options, hiscores, help and controlFGOL.
		menuMain.setRow(3, 5, 2);
		menuMain.setRow(4, 1, 1);

		menuMain.setCell(0, 0, iconMenuTitle, 1, 3);
		menuMain.setCell(1, 0, controlPlay, 1, 3);
		menuMain.setCell(2, 0, controlAchievements, 1, 3);
		menuMain.setCell(3, 0, controlAbout, 1, 3);
		menuMain.setCell(3, 1, controlOptions, 1, 3);
		// The hiscores cell takes 4 where its neighbours take 1; onScreenOpen uses this control's
		// position to place the best-score text below it.
		menuMain.setCell(3, 2, controlHiScores, 4, 3);
		menuMain.setCell(3, 3, controlHelp, 1, 3);
		menuMain.setCell(3, 4, controlFGOL, 1, 3);

	}

	public void initMainLayout()
	{
		// Presses in the outer layout, including the right soft key, reach controlExecuted.
		mainLayout.controlHandler = this;

		mainLayout.setRow(0, 1, 1);
		mainLayout.setRow(1, 2, -1);

		// Left empty here; onScreenOpen puts whichever container is being opened into this cell.
		mainLayout.setCell(0, 0, null, 1, 1); // menu container
		mainLayout.setCell(1, 0, controlCredits, 1, 0);
		mainLayout.setCell(1, 1, ctrlRightSoftKey, -1, 3);

		mainLayout.layout();

	}

	/**
	 * Creates the images drawn by each menu control; the controls and the soft key keep these
	 * objects and show them from then on.
	 */
	public void setupMenuText()
	{

		iconMenuTitle = new FlashyIconImage(gfxMenuTitle, 0);

		iconBackButton = new MenuImage(gfxMenuBack, 0);
		// The placeholder text reserves a width that onScreenOpen uses to centre the real score
		// text.
		textBestScore = new TextImage(GameScreen.fontGame, "BEST: 00000");

		ctrlRightSoftKey.controlImage = iconBackButton;

		controlPlay.controlImage = new MenuImage(gfxMenuPlay, 0);

		controlAchievements.controlImage = new MenuImage(
				gfxMenuAchievements, 0);
		controlHiScores.controlImage = new MenuImage(gfxMenuHiscores, 0);
		controlAbout.controlImage = new MenuImage(gfxMenuAbout, 0);
		controlOptions.controlImage = new MenuImage(gfxMenuOptions, 0);
		controlHelp.controlImage = new MenuImage(gfxMenuHelp, 0);
		controlCredits.controlImage = new MenuImage(gfxMenuCredits, 0);
		// Unlike the other menu controls, this one gets a plain IconImage instead of a MenuImage.
		controlFGOL.controlImage = new IconImage(gfxMenuFGOL, 0);
		controlCalibrate.controlImage = new MenuImage(gfxMenuCalibrate, 0);

		iconCalibrateStatus = new IconImage(gfxMenuCalibrateStatus, 0);

	}

	/**
	 * Each call shows the next tip frame above the loading message. With three frames the tips go
	 * 0, 1, 2, 0 across successive games.
	 */
	public void setupInitialLoadingText()
	{
		// Tip images are reloaded here and unloaded again by setupInitialCalibrateText, so they
		// stay in memory only while loading is shown.
		screenTips.isTips.reloadImages();

		textInitialGameLoading.iLayoutFlags = 3;
		textInitialGameLoading.clearText();
		textInitialGameLoading.addImage(screenTips.gfxTips, loadingTipNumber++);
		textInitialGameLoading.formatText(GameScreen.fontGame, "\n\nLOADING...");
		textInitialGameLoading.layout();

		if (loadingTipNumber >= screenTips.gfxTips.numFrames)
			loadingTipNumber = 0;
	}

	/**
	 * Rebuilds the calibrate screen for the current GameApp.dodgyCalibratePosition: while the flag
	 * is set the button is greyed and the status icon shows frame 1, otherwise frame 0. process
	 * compares that frame with the flag to decide when to rebuild.
	 */
	public void setupInitialCalibrateText()
	{
		screenTips.isTips.unloadImages();

		textInitialCalibrate.iLayoutFlags = 3;
		textInitialCalibrate.clearText();
		textInitialCalibrate.addControl(iconCalibrateStatus);

		if (GameApp.dodgyCalibratePosition)
		{
			textInitialCalibrate
					.formatText(font,
							"\n\nCannot calibrate the tilt sensor at this angle!\n\n");
			controlCalibrate.greyed = true;
			iconCalibrateStatus.image = 1;
		}
		else
		{
			textInitialCalibrate
					.formatText(font,
							"\n\nPress to calibrate the tilt sensor at this angle\n\n");
			controlCalibrate.greyed = false;
			iconCalibrateStatus.image = 0;
		}
		textInitialCalibrate.addControl(controlCalibrate);

		textInitialCalibrate.layout();

	}

	/**
	 * Rebuilt on every opening of the about screen and limited to two thirds of the display; on a
	 * 480x320 display that is 320x213.
	 */
	public void setupAboutText()
	{
		textAbout.iLayoutFlags = 3;
		textAbout.clearText();

		textAbout.formatText(GameScreen.fontGame, "About\n\n");
		textAbout.formatText(font, "Grabatron v"
				+ Application.instance.getVersionString() + "\n\n");
		textAbout
				.formatText(
						fontSmall,
						"(c) 2011  Northwind Studio\n\nDesigned, Developed and Published\nby Northwind Studio\n\n");
		textAbout.formatText(fontSmall, "www.northwindstudio.example");

		textAbout.clipRect.w = (short) (BaseScreen.displayWidth * 2 / 3);
		textAbout.clipRect.h = (short) (BaseScreen.displayHeight * 2 / 3);

		textAbout.layout();
	}

	/**
	 * Lays out the scrolling credits. The blank lines before the heading and at the end make room
	 * above and below the text; process scrolls this layout every frame and pops it once scroll
	 * returns false.
	 */
	public void setupCreditsText()
	{
		final BitmapFont lBig = GameScreen.fontGame;
		final BitmapFont lSmall = font;

		textCredits.iLayoutFlags = 1;
		textCredits.clearText();

		textCredits
				.formatText(lBig, "\n\n\n\n\n\n\n\n\nCREDITS\n\n");

		textCredits.formatText(lBig, "GRABATRON\n\n");
		textCredits.formatText(fontSmall,
				"Designed, Developed and Published\nby Northwind Studio\n\n\n");

		textCredits.formatText(lBig, "Visionary\n\n");
		textCredits.formatText(lSmall, "Alex 'Z9' Marsden\n\n\n");

		textCredits.formatText(lBig, "Design\n\n");
		textCredits.formatText(lSmall, "Sam Whitfield\n\n\n");

		textCredits.formatText(lBig, "Coding\n\n");
		textCredits.formatText(lSmall, "Dev 'Night Owl' Okafor\n");
		textCredits.formatText(lSmall, "Ben Carver\n");
		textCredits.formatText(lSmall, "Luke Fenwick\n");
		textCredits.formatText(lSmall, "Tom Harlow\n");
		textCredits.formatText(lSmall, "Neil Ashby\n\n\n");

		textCredits.formatText(lBig, "Art\n\n");
		textCredits.formatText(lSmall, "Gary Whitmore\n");
		textCredits.formatText(lSmall, "Dan 'Dusty' Durrant\n");
		textCredits.formatText(lSmall, "Li 'Falcon' Wen\n\n\n");

		textCredits.formatText(lBig, "Sound\n\n");
		textCredits.formatText(lSmall, "Joost Bakker\n\n\n");

		textCredits.formatText(lBig, "Music\n\n");
		textCredits.formatText(lSmall, "'MC' Jess Harlow\n\n\n");

		textCredits.formatText(lBig, "Producer\n\n");
		textCredits.formatText(lSmall, "Greg Holloway\n\n\n");

		textCredits.formatText(lBig, "Quality Assurance\n\n");
		textCredits.formatText(lSmall, "Bugcatchers QA\n\n\n");

		textCredits.formatText(lBig, "Special Thanks\n\n");
		textCredits
				.formatText(
						lSmall,
						"Dr JANE DOE OF THE LUNAR ACADEMY FOR STAR STUDIES\n\n\n");

		textCredits.formatText(lSmall, "On behalf of the Northwind team\n");
		textCredits.formatText(lSmall, "Thanks for playing Grabatron!\n\n\n");

		textCredits.formatText(lBig, "AKA\n\n\n");

		textCredits.formatText(lSmall, "The Claw\n\n");
		textCredits.formatText(lSmall, "Human Harvest\n\n");
		textCredits.formatText(lSmall, "It came from outer space! \n\n");
		textCredits.formatText(lSmall, "Metal Mitten\n\n");
		textCredits.formatText(lSmall, "Un-Friendly Spaceman Hand\n\n");
		textCredits.formatText(lSmall, "Kill all humans\n\n");
		textCredits.formatText(lSmall, "Mr Grabby\n\n");
		textCredits.formatText(lSmall, "Earthlings must die!\n\n");
		textCredits.formatText(lSmall, "Terror Toss\n\n");
		textCredits.formatText(lSmall, "Abductoid\n\n");
		textCredits.formatText(lSmall, "Bad UFO\n\n");
		textCredits.formatText(lSmall, "Abduct'o'tron\n\n");
		textCredits.formatText(lSmall, "Death from Above\n\n");
		textCredits.formatText(lSmall, "Exoclaw\n\n");
		textCredits.formatText(lSmall,
				"Mister Pemberton's Problematic Alien Nastiness\n\n");
		textCredits.formatText(lSmall, "Cheeky Alien\n\n");
		textCredits.formatText(lSmall, "Astro Fiddler\n\n");
		textCredits.formatText(lSmall, "Space Fist\n\n");
		textCredits.formatText(lSmall, "Day of the Claw\n\n");
		textCredits.formatText(lSmall, "Abduction!\n\n");
		textCredits.formatText(lSmall, "We come in peace\n\n");

		// blank for a couple of scrolls
		textCredits.formatText(lBig, "\n\n\n\n\n\n\n\n\n\n\n");

		textCredits.layout();
	}

	/**
	 * Shared helper that replaces a layout's text with one string in one font and lays it out
	 * again.
	 */
	public static void setupSimpleTextLayout(TextLayout tl, int iLayoutFlags,
			BitmapFont font, String text)
	{
		tl.iLayoutFlags = iLayoutFlags;
		tl.clearText();
		tl.formatText(font, text);
		tl.layout();
	}

	/**
	 * Marks the app as loading and shows the splash screen first; later screens are reached from
	 * there.
	 */
	public void loadTitleScreen()
	{
		GameApp.setAppLoading();

		pushScreen(splashScreen, false);
		loaded = true;
	}

	/**
	 * Releases the background image from graphics memory and the menu images; reload restores only
	 * the image set, so the next loadImage call brings the background back.
	 */
	public void unload()
	{
		if (backgroundImage != null)
		{
			backgroundImage.deleteFromGraphicsMemory();
			backgroundImage = null;
		}

		imageset.unloadImages();
	}

	public void reload()
	{
		imageset.reloadImages();
	}

	/**
	 * First call: calibrates the sensor, then shows the saved-game prompt if
	 * GameApp.continueGameAvailable, else the main menu. Later calls reopen the main menu only
	 * when it is not already current.
	 */
	public void open()
	{
		setBackgroundColour(0xFF000000);

		if (firstTime)
		{
			GameApp.calibrateSensor();
			firstTime = false;

			if (GameApp.continueGameAvailable)
				pushScreen(screenConfirm, true);
			else
				super.open(menuMain);
		}
		else
		{
			if (currentContainer != menuMain)
				super.open(menuMain);
		}

		loadImage("/mb2.png");

		SoundBank.sfxPlay(165, false, 100, 0);
	}

	/**
	 * Sizes and prepares a container as it opens. The game screen and the three loading and
	 * calibrate screens fill the whole display, and the loading screens also hide the soft key.
	 * Every other container is placed into mainLayout, which also picks the background and places
	 * the best-score text.
	 */
	public void onScreenOpen(ScreenLayout container)
	{
		if (container == GameApp.gameScreen)
		{
			container.clipRect.w = (short) BaseScreen.displayWidth;
			container.clipRect.h = (short) BaseScreen.displayHeight;
			container.layout();
		}
		else if (container == textGameLoading
				|| container == textInitialGameLoading
				|| container == textInitialCalibrate)
		{
			container.clipRect.w = (short) BaseScreen.displayWidth;
			container.clipRect.h = (short) BaseScreen.displayHeight;

			// On devices flagged crapDevice the loading screens drop the background image, and
			// drawEmptyBackground then fills with colFade instead.
			if (!Application.crapDevice)
				loadImage("/mb3.png");
			else if (backgroundImage != null)
			{
				backgroundImage.deleteFromGraphicsMemory();
				backgroundImage = null;
			}

			ctrlRightSoftKey.hidden = true;
		}
		else
		{
			mainLayout.clipRect.w = (short) BaseScreen.displayWidth;
			mainLayout.clipRect.h = (short) BaseScreen.displayHeight;

			mainLayout.setCell(0, 0, container, 1, 0);

			// Picks the background by the container that is current, not the one being opened: the
			// main menu uses one picture, every other container except the splash screen uses
			// another.
			if (currentContainer == menuMain)
			{
				loadImage("/mb2.png");
			}
			else if (currentContainer != splashScreen)
			{
				loadImage("/mb1.png");
			}

			if (container == textAbout)
			{
				setupAboutText();
				// The about text is placed again with a different last argument than the generic
				// placement above.
				mainLayout.setCell(0, 0, container, 1, 3);
			}

			if (container == textCredits)
			{
				setupCreditsText();
			}

			controlCredits.hidden = (container != textAbout);
			ctrlRightSoftKey.hidden = (container == menuMain || container == screenConfirm);

			mainLayout.layout();

			// The score is padded to five digits with leading zeros, so a best score of 42 shows
			// as BEST: 00042.
			textBestScore.setText("BEST: "
					+ GameApp.formatNumber(bestScore, 5, '0'));

			textBestScore.clipRect.x0 = (short) ((BaseScreen.displayWidth - textBestScore.clipRect.w) / 2);

			// Centres the score text vertically in the space between the bottom of the hiscores
			// control and the bottom of the screen. With a 480-high display, y = 300 and a 20-high
			// text, y0 = (480 - 300 - 20) / 2 + 300 = 380.
			int y = controlHiScores.getAbsoluteY()
					+ controlHiScores.clipRect.h;
			textBestScore.clipRect.y0 = (short) ((BaseScreen.displayHeight - y - textBestScore.clipRect.h)
					/ 2 + y);
		}
	}

	/**
	 * Handles every control press. Presses are ignored while a menu layout is mid-transition. The
	 * right soft key pops a screen and then the container checks still run, so the remaining
	 * branches must not act on the soft key.
	 */
	public void controlExecuted(ScreenLayout container, GuiControl control)
	{
		if (screenState != eScreenOpen
				&& currentContainer instanceof MenuLayout)
			return;

		// Plays the click sound before any branch is chosen, so every accepted press makes the
		// same sound.
		SoundBank.sfxPlay(0, false, 100, 0);

		if (control == ctrlRightSoftKey)
		{
			popScreen(true);
		}

		if (container == menuMain)
		{
			if (control == controlPlay)
			{
				setupInitialLoadingText();
				// Replaces rather than pushes the menu, so setScreenState can move on from loading
				// to calibrate to game without leaving the menu underneath.
				replaceScreen(textInitialGameLoading, true);
			}
			else if (control == controlAchievements)
			{
				pushScreen(screenIAP, true);
			}
			else if (control == controlHiScores)
			{
				GameApp.ofm.openDashboard();
			}
			else if (control == controlOptions)
			{
				pushScreen(screenOptions, true);
			}
			else if (control == controlHelp)
			{
				pushScreen(screenTips, true);
			}
			else if (control == controlFGOL)
			{
				GameApp.instance
						.platformRequest("https://market.android.com/developer?pub=Northwind+Studio");

			}
		}

		if (container == screenConfirm)
		{

			if (control == screenConfirm.ctrlYes)
			{
				firstPlaySinceBoot = false;
				setupInitialLoadingText();
				replaceScreen(textInitialGameLoading, true);
			}
			else if (control == screenConfirm.ctrlNo)
			{
				// Declining the saved game clears the flag so it is not offered again, then drops
				// the prompt and opens the main menu in its place.
				GameApp.continueGameAvailable = false;
				popScreen(true);
				super.open(menuMain);
			}

		}
		else if (container == screenOptions)
		{
			if (control == controlOptionsSound)
			{
				sound = !sound;
				SoundBank.enableSound(sound);

				// Plays a click only when sound has just been switched on, so the player hears
				// that it works.
				if (sound)
				{
					SoundBank.sfxPlay(0, false, 100, 0);
				}
			}
			else if (control == controlOptionsMusic)
			{
				gameMusic = !gameMusic;

				// Turning music off mid-game stops it at once. On the menus, processMusic stops it
				// on the next frame instead.
				if (!gameMusic && GameScreen.game.gameState != GameLogic.eStateNone)
				{
					GameSoundManager.stopMusicAndKillQueue();
				}
			}
			else if (control == controlOptionsVibration)
			{
				vibration = !vibration;
				// Vibrates briefly when vibration is switched on, to confirm the change.
				if (vibration)
					Application.display.vibrate(100);
			}
		}

		else if (container == textInitialCalibrate)
		{
			if (control == controlCalibrate)
			{
				// Calibration is refused while the position flag is set, which matches the greyed
				// button built by setupInitialCalibrateText.
				if (!GameApp.dodgyCalibratePosition)
				{
					GameApp.calibrateSensor();

					replaceScreen(GameApp.gameScreen, true);
				}
			}
		}

	}

	/**
	 * Per-frame update: music and fade first, then the dialog if one is open, else the current
	 * full-screen container, else mainLayout. super.process runs after these, and the credits
	 * scroll is applied last.
	 */
	public void process()
	{
		processMusic();
		processFade();

		if (currentDialog != null)
		{
			currentDialog.process();
		}
		else if (currentContainer == GameApp.gameScreen
				|| currentContainer == textGameLoading
				|| currentContainer == textInitialGameLoading
				|| currentContainer == textInitialCalibrate)
		{
			currentContainer.process();

			boolean dodgyCalibratePosition = GameApp.dodgyCalibratePosition;

			// Rebuilds the calibrate text whenever the position flag no longer matches the icon
			// frame, so the message and button follow the sensor while the screen is open.
			if (iconCalibrateStatus.image != (dodgyCalibratePosition ? 1 : 0))
			{
				setupInitialCalibrateText();
			}
		}
		else
		{
			mainLayout.process();
		}

		super.process();

		if (currentContainer == textCredits)
		{
			TextLayout tl = (TextLayout) currentContainer;

			// Scroll speed is 2097152 (32 in 16.16) scaled by BaseScreen.fp_sy. With fp_sy = 65536
			// and fp_deltatime = 32768, fp_diff = 2097152 * 32768 >> 16 = 1048576, which is 16 in
			// 16.16.
			int fp_speed = (int) ((2097152L * BaseScreen.fp_sy) >> 16);

			int fp_diff = (int) (((long) GameApp.fp_deltatime * fp_speed) >> 16);

			if (!tl.scroll(-fp_diff))
			{
				popScreen(true);
			}
		}
	}

	/**
	 * Besides recording the state, chains the loading screens forward once they are fully open,
	 * and returns the transition time the base class should use: 250 for opening, forward and back
	 * moves, else 0.
	 */
	public int setScreenState(int newstate)
	{
		super.setScreenState(newstate);

		if (newstate == eScreenOpen)
		{
			// An open screen starts fully faded in, so drawForeground draws nothing until the next
			// transition.
			fade_time = cFadeDuration;

			if (currentContainer == textGameLoading)
			{
				GameApp.gameScreen.prepareForNewGame();

				replaceScreen(GameApp.gameScreen, true);
			}

			if (currentContainer == textInitialGameLoading)
			{
				setupInitialCalibrateText();
				// The game is prepared while the calibrate screen is still to come, so after
				// calibration controlExecuted can switch straight to the game screen.
				GameApp.gameScreen.prepareForNewGame();

				replaceScreen(textInitialCalibrate, true);
			}

		}

		int time = 0;
		if (newstate == eScreenOpening)
		{
			// Opening starts at 0, so processFade raises fade_time and the screen brightens out of
			// colFade; forward and back moves start at full and darken instead.
			fade_time = 0;
			time = (cFadeDuration * 1000) >> 16;
		}
		else if (newstate == eScreenForward || newstate == eScreenBack)
		{
			fade_time = cFadeDuration;
			time = (cFadeDuration * 1000) >> 16;
		}

		return time;
	}

	public void handleEvent(int event)
	{
		super.handleEvent(event);
	}

	/**
	 * Paints by container: the game and splash screens draw themselves, the loading screens draw a
	 * background first, and everything else draws background, optional dim layer, best score and
	 * mainLayout. Any dialog comes next and the fade overlay is always painted last so it covers
	 * everything.
	 */
	public void paintInternal(Graphics g)
	{
		if (currentContainer == GameApp.gameScreen)
		{
			currentContainer.paint(g);
		}
		else if (currentContainer == splashScreen)
		{
			currentContainer.paint(g);
		}
		else if (currentContainer == textGameLoading
				|| currentContainer == textInitialGameLoading
				|| currentContainer == textInitialCalibrate)
		{
			drawEmptyBackground(g, backgroundImage);

			if (currentContainer == textInitialCalibrate)
			{
				g.setColor(0x5F000000);
				g.fillRect(0, 0, BaseScreen.displayWidth,
						BaseScreen.displayHeight);
			}

			currentContainer.paint(g);
		}
		else
		{
			drawEmptyBackground(g, backgroundImage);

			if (currentContainer == textAbout || currentContainer == textCredits
					|| currentContainer == screenOptions
					|| currentContainer == screenIAP)
			{
				// Darkens the background behind text and option screens with a translucent black
				// fill so their content stands out.
				g.setColor(0x5F000000);
				g.fillRect(0, 0, BaseScreen.displayWidth,
						BaseScreen.displayHeight);
			}

			if (currentContainer == menuMain && bestScore > 0)
				textBestScore.paint(g);

			mainLayout.paint(g);
		}

		if (currentDialog != null)
		{
			// Only the purchase and options dialogs get the bordered box behind them, drawn with
			// an empty title.
			if (currentContainer == screenIAP ||
					currentContainer == screenOptions)
				drawAssembledImgBox(g,
						currentDialog.clipRect, "");

			currentDialog.paint(g);
		}

		// screen fade process
		drawForeground(g);
	}

	/**
	 * Draws the box without a second header row.
	 */
	public static ClipRect[] drawAssembledImgBox(Graphics g, ClipRect clipRect,
			String lTitle)
	{
		return FrontEnd.drawAssembledImgBox(g, clipRect, lTitle, false);
	}

	/**
	 * Draws a framed box made of tiled border sprites around clipRect, with lTitle centred in the
	 * top border, and returns the shared rects array holding the outer rectangle and the area
	 * inside the border. isProfileBox repeats the top border row twice. The game screen's own
	 * border sprites are used while it is current.
	 */
	public static ClipRect[] drawAssembledImgBox(Graphics g, ClipRect clipRect,
			String lTitle, boolean isProfileBox)
	{

		FrontEnd.rects[eOuterRect] = rectsOuter;
		FrontEnd.rects[eInnerRect] = rectsInner;

		ImageSequence topImg, middleImg, cornerImg, barImg;

		if (currentContainer == GameApp.gameScreen)
		{
			topImg = GameScreen.gfxAchievementBoxTop;
			middleImg = GameScreen.gfxAchievementBoxMiddle;
			cornerImg = GameScreen.gfxAchievementBoxCorner;
			barImg = GameScreen.gfxAchievementBoxBar;
		}
		else
		{
			topImg = gfxAchievementBoxTop;
			middleImg = gfxAchievementBoxMiddle;
			cornerImg = gfxAchievementBoxCorner;
			barImg = gfxAchievementBoxBar;
		}

		FrontEnd.titleImg.font = GameScreen.fontGame;

		FrontEnd.titleImg.setText(lTitle);

		// calculate the inner area for the GUI controls
		int x_outer = clipRect.x0;
		int y_outer = clipRect.y0;
		int x2_outer = clipRect.x0 + clipRect.w;
		int y2_outer = clipRect.y0 + clipRect.h;

		// Inner area shrinks by the side widths and by the top and bottom heights. With x0 = 10, w
		// = 200 and side frames 8 wide, the inner x is 18, the inner right is 202 and the inner
		// width is 184.
		int x_inner = x_outer + middleImg.getRectWidth(0);
		int y_inner = y_outer + topImg.getRectHeight(0);
		int x2_inner = x2_outer - middleImg.getRectWidth(1);
		int y2_inner = y2_outer - barImg.getRectHeight(0);

		// outside edge of graphics
		FrontEnd.rects[eOuterRect].x0 = (short) x_outer;
		FrontEnd.rects[eOuterRect].y0 = (short) y_outer;
		FrontEnd.rects[eOuterRect].w = (short) (x2_outer - x_outer);
		FrontEnd.rects[eOuterRect].h = (short) (y2_outer - y_outer);

		// inside the border
		FrontEnd.rects[eInnerRect].x0 = (short) x_inner;
		FrontEnd.rects[eInnerRect].y0 = (short) y_inner;
		FrontEnd.rects[eInnerRect].h = (short) (y2_inner - y_inner);
		FrontEnd.rects[eInnerRect].w = (short) (x2_inner - x_inner);

		// draw a transparent black area under the box
		g.setColor(0xAF000000);

		// The translucent fill starts half a side width outside the inner area and extends down
		// over the bottom bar. In the example above it starts at x = 14 and is 192 wide.
		g.fillRect(FrontEnd.rects[eInnerRect].x0
				- middleImg.getRectWidth(0) / 2,
				FrontEnd.rects[eInnerRect].y0, FrontEnd.rects[eInnerRect].w
						+ middleImg.getRectWidth(0), FrontEnd.rects[eInnerRect].h
						+ barImg.getRectHeight(0));

		// draw at external x, y
		int x, y;
		// Kept at 0, so each tiled piece is placed directly after the previous one.
		int overlap = 0;

		x = x_outer;
		y = y_outer;

		// Top border
		if (topImg != null)
		{

			if (topImg != null)
			{
				boolean doCountAdjust = false;

				if (isProfileBox)
					doCountAdjust = true;

				int maxProfileHeaderCount = doCountAdjust ? 2 : 1;

				for (int offset = 0; offset < maxProfileHeaderCount; offset++)
				{

					// left side
					topImg.drawImage(g, 0, x, y);
					x += topImg.getRectWidth(0);

					// repeat the middle section
					while (x < x2_outer - topImg.getRectWidth(2))
					{
						topImg.drawImage(g, 1, x, y);
						x += (topImg.getRectWidth(1) - overlap);
					}

					// right hand side
					topImg.drawImage(g, 2,
							x2_outer - topImg.getRectWidth(2), y);

					// centre the title text in the top border
					int best_str_offset_x = GameScreen.fontGame
							.getTextWidth(lTitle);
					int best_str_offset_y = GameScreen.fontGame
							.getFontHeight();

					int best_str_offset_half_x = best_str_offset_x / 2;
					int best_str_offset_half_y = best_str_offset_y / 2;

					int best_str_offset_half_top = topImg
							.getRectHeight(0) / 2;

					// The title is centred on the middle of the box and on the middle of the top
					// border's height.
					int best_inset_offset_x = (x_outer + x2_outer) / 2;
					int best_inset_offset_y = best_str_offset_half_top + y;

					FrontEnd.titleImg.clipRect.x0 = (short) (best_inset_offset_x - best_str_offset_half_x);

					FrontEnd.titleImg.clipRect.y0 = (short) (best_inset_offset_y - best_str_offset_half_y);

					FrontEnd.titleImg.clipRect.h = (short) best_str_offset_y;
					FrontEnd.titleImg.clipRect.w = (short) best_str_offset_x;

					FrontEnd.titleImg.paint(g);

					// move down to the next row
					x = x_outer;
					y += topImg.getRectHeight(0);
				}
			}

			if (middleImg != null)
			{
				// repeat the sides down
				while (y < y2_outer - cornerImg.getRectHeight(0))
				{
					middleImg.drawImage(g, 0, x_outer, y);
					middleImg.drawImage(g, 1, x2_inner, y);

					y += middleImg.getRectHeight(0) - overlap;
				}
			}

			if (cornerImg != null)
			{

				// bottom left
				x = x_outer;
				cornerImg.drawImage(g, 0, x, y);
				x += cornerImg.getRectWidth(0);

				// repeat the bottom
				while (x < x2_outer - cornerImg.getRectWidth(1))
				{
					barImg.drawImage(g, 0, x, y);
					x += (barImg.getRectWidth(0) - overlap);
				}

				// bottom right
				x = x2_outer - cornerImg.getRectWidth(1);
				cornerImg.drawImage(g, 1, x, y);
			}
		}
		return FrontEnd.rects;
	}

	/**
	 * Without an image, clears the screen with colFade. With one, takes a 512x384 region from the
	 * image centre and stretches it over the whole display. A 640x480 image gives left = 64 and
	 * top = 48.
	 */
	private void drawEmptyBackground(Graphics g, j2meImage imgBackground)
	{
		if (imgBackground != null)
		{
			int scale = 1;

			int width = scale * 512;
			int height = scale * 384;

			int left = (imgBackground.getWidth() - width) / 2;
			int top = (imgBackground.getHeight() - height) / 2;

			// scale to the screen size
			g.drawRegionStretched(imgBackground, left, top, width, height,
					0, 0, 0, BaseScreen.displayWidth,
					BaseScreen.displayHeight, 13);
		}
		else
		{
			// clear screen
			g.setColor(colFade);
			g.fillRect(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
		}

	}

	/**
	 * Moves fade_time up while opening and down during forward or back moves, by this frame's
	 * fixed-point delta, then clamps it to 0..cFadeDuration so a long frame cannot overshoot.
	 */
	public void processFade()
	{
		if (screenState == eScreenOpening)
		{
			fade_time += GameApp.fp_deltatime;
		}
		else if (screenState == eScreenForward || screenState == eScreenBack)
		{
			fade_time -= GameApp.fp_deltatime;
		}

		fade_time = fade_time < 0 ? 0 : (fade_time > cFadeDuration ? cFadeDuration
				: fade_time);
	}

	/**
	 * Turns fade_time into an overlay: 0 gives alpha 255, full duration gives nothing, and half
	 * (8192) gives (65536 - 32768) * 255 >> 16 = 127. Only the RGB of colFade is kept.
	 */
	public void drawForeground(Graphics g)
	{
		// render the screen fade

		int fade = (int) ((((long) fade_time) << 16) / cFadeDuration);

		fade = 65536 - (fade < 0 ? 0 : (fade > 65536 ? 65536 : fade));

		// nothing to draw (save performance)
		if (fade == 0)
			return;

		int alpha = ((fade * 255) >> 16) & 0xFF;

		g.setColor(((alpha << 24) | (colFade & 0x00FFFFFF)));
		g.fillRect(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);

	}

	/**
	 * Writes the options record: version 1, sound, music and vibration flags, control sensitivity,
	 * best score, the cheat count followed by enabled and bought pairs, then the nuke total.
	 * loadOptions reads the same order, so any change needs a new version there too. Write errors
	 * are only printed.
	 */
	public void saveOptions(DataOutputStream dataStream)
	{
		try
		{

			dataStream.writeInt(1); // version

			dataStream.writeBoolean(sound);

			dataStream.writeBoolean(gameMusic);

			dataStream.writeBoolean(vibration);

			dataStream.writeInt(GameScreen.game.fpControlSensitivity);

			dataStream.writeInt(bestScore);

			dataStream.writeInt(eNumCheats);
			for (int i = 0; i < eNumCheats; ++i)
			{
				dataStream.writeBoolean(isCheatEnabled(i));
				dataStream.writeBoolean(isCheatBought(i));
			}

			dataStream.writeInt(totalNumberOfNukes);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads a version 1 record in the order saveOptions writes it; any other version restores
	 * defaults instead. A read error is only printed, leaving the fields read so far set and
	 * skipping the SoundBank update.
	 */
	public void loadOptions(DataInputStream inputStream) throws IOException
	{
		try
		{
			int version = inputStream.readInt();

			if (version == 1)
			{
				sound = inputStream.readBoolean();

				gameMusic = inputStream.readBoolean();

				vibration = inputStream.readBoolean();

				GameScreen.game.fpControlSensitivity = inputStream.readInt();

				bestScore = inputStream.readInt();

				int ni = inputStream.readInt();
				for (int i = 0; i < ni; ++i)
				{
					cheatsEnabled[i] = inputStream.readBoolean();
					cheatsBought[i] = inputStream.readBoolean();
				}

				totalNumberOfNukes = inputStream.readInt();
			}
			else
			{
				defaultOptions();
			}

			SoundBank.enableSound(sound);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Resets the sound, music and vibration options and the best score; cheats and the nuke count
	 * keep their current values.
	 */
	public void defaultOptions()
	{
		sound = true;
		gameMusic = true;
		vibration = true;
		bestScore = 0;
	}

	/***************************************************************************
	 * Various
	 **************************************************************************/

	private void processMusic()
	{
		if (sound)
		{
			if (currentContainer == GameApp.gameScreen
					&& GameScreen.currentDialog == null)
			{
				int current = SoundBank.musicGetCurrent();
				int goal = GameSoundManager.getCurrentMusicPlaying();

				// now stop and start music when required
				if (current != goal)
				{
					if (goal == -1)
						SoundBank.musicStop();
					else
						SoundBank.musicPlay(goal, true,
								GameSoundManager.getCurrentMusicVolume());
				}
			}
			else if (currentContainer == GameApp.gameScreen
					&& GameScreen.currentDialog != null)
			{

				if (GameScreen.isOnGameOverScreen())
				{
					int current = SoundBank.musicGetCurrent();
					int goal = 2; // game over music

					if (current != goal)
					{
						SoundBank.musicPlay(goal, true,
								GameSoundManager.getMusicVolume(goal));
					}
				}
				else
				{
					if (SoundBank.musicGetCurrent() != -1)
					{
						SoundBank.musicStop();
						GameSoundManager.sfxStopAll(0);
					}
				}
			}
			else
			{
				if (GameScreen.game.gameState == GameLogic.eStateNone)
				{
					if (gameMusic)
					{
						if (SoundBank.musicGetCurrent() != 0)
							SoundBank.musicPlay(0, true,
									100);
					}
					else if (SoundBank.musicGetCurrent() != -1)
					{
						SoundBank.musicStop();
						GameSoundManager.sfxStopAll(0);
					}
				}
			}
		}
	}

	/**
	 * Vibrates only while the vibration option is on.
	 */
	public static void vibrate(int millis)
	{
		if (vibration)
			Application.display.vibrate(millis);
	}

	public boolean wantToShowGameFeed()
	{
		return currentContainer == menuMain;
	}

	public boolean wantToDestroyGameFeed()
	{
		return currentContainer == GameApp.gameScreen;
	}

	public boolean isCheatBought(int cheat)
	{
		return cheatsBought[cheat];
	}

	/**
	 * Each purchase of eCheatMap adds 10 nukes, so calling it twice adds 20.
	 */
	public void setCheatBought(int cheat)
	{
		cheatsBought[cheat] = true;
		if (cheat == eCheatMap)
			totalNumberOfNukes += 10;

	}

	public boolean isCheatEnabled(int cheat)
	{

		return cheatsEnabled[cheat];
	}

	public void setCheatEnabled(int cheat, boolean val)
	{
		cheatsEnabled[cheat] = val;

	}
}

/*
 * Builds the in-app purchase screen: a seven-row cell grid holding three item images, on/off
 * toggles for items 0 and 1, and a nukes count, plus a restore button placed outside the grid.
 * Taps on the grid and on dialogs all arrive at controlExecuted. A bought item flips its enabled
 * flag, and an unbought one opens a buy dialog whose Buy button calls tryPurchaseItem. Billing
 * results come back later through purchaseComplete, purchasesUpdated and purchasesRestored. These
 * close any dialog this screen recorded in dialogDisplayed and refresh the toggles from FrontEnd.
 * The static itemSelected links the tapped item to the buy dialog's text and to the item number
 * that is bought.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.image.AnimImage;
import com.dorbeno.j2me.lib.gui.image.IconImage;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;

import javax.microedition.lcdui.Graphics;

class IAPScreen extends ScreenLayout implements ControlHandler
{
	private ImageSequence gfxIAPBuy;
	private ImageSequence gfxIAPBack;
	private ImageSequence gfxIAPOn;
	private ImageSequence gfxIAPOff;
	private ImageSequence gfxPlay;
	private ImageSequence gfxBlood;
	private ImageSequence gfxMap;
	private ImageSequence gfxSize;
	private ImageSequence gfxRestore;
	private ImageSequence gfxProgress;

	/**
	 * Loaded once in the constructor; its images are reloaded in open() and unloaded in close(),
	 * so every gfx sequence below draws from it only while the screen is open.
	 */
	public static ImageSet isIAP;

	public static CellLayout	cell = new CellLayout(7);
	public static GuiControl	ctrlIAPSize = new GuiControl(true);
	public static GuiControl	ctrlIAPBlood = new GuiControl(true);
	public static GuiControl	ctrlIAPMap = new GuiControl(true);

	public static GuiControl	ctrlBloodButton = new GuiControl(true);
	public static GuiControl	ctrlMapButton = new GuiControl(true);
	public static GuiControl	ctrlSizeButton = new GuiControl(true);

	public static GuiControl	ctrlPlay = new GuiControl(true);
	public static GuiControl	ctrlBuy = new GuiControl(true);
	public static GuiControl	ctrlBack = new GuiControl(true);
	public static GuiControl	ctrlRestore = new GuiControl(true);
	/**
	 * Created in the constructor rather than here, and only placed by setupRestoreDialog.
	 */
	public static GuiControl	ctrlRestoreYes;
	public static GuiControl	ctrlRestoreNo;

	public static GuiControl	ctrlOk = new GuiControl(true);

	public static String[] descriptions = new String[3];
	public static String[] titles = new String[3];

	public static TextLayout	onlineScoreDialog = new TextLayout();
	public static TextLayout	buyDialog = new TextLayout();
	public static TextLayout	restoreDialog = new TextLayout();
	public static AnimImage		animDoingShit;
	public static TextImage		textNukes = new TextImage();
	public static TextLayout	errorDialog = new TextLayout();

	/**
	 * Set whenever this screen pushes a dialog it must dismiss later; the purchase callbacks pop
	 * that dialog before refreshing, and Ok/No clear it.
	 */
	public static boolean dialogDisplayed = false;


	/**
	 * Index 0–2 into titles and descriptions, and the item number passed to tryPurchaseItem; it
	 * must be set before openPurchaseDialog is called.
	 */
	public static int			itemSelected;

	
	public IAPScreen()
	{
		// Both the screen and the grid report taps here, because the item controls live inside the
		// grid rather than directly on the screen.
		controlHandler = this;
		cell.controlHandler = this;

		isIAP = new ImageSet("/upgrades.is",false);
		gfxIAPBuy = isIAP.getImageSequence("buy");
		gfxIAPBack = isIAP.getImageSequence("notyet");
		gfxIAPOn = isIAP.getImageSequence("on");
		gfxIAPOff = isIAP.getImageSequence("off");
		// Taken from FrontEnd's shared image set, so close() does not unload it.
		gfxPlay = FrontEnd.imageset.getImageSequence("play");
		gfxBlood = isIAP.getImageSequence("megashark");
		gfxMap = isIAP.getImageSequence("map");
		gfxSize = isIAP.getImageSequence("extrablood");
		gfxRestore = isIAP.getImageSequence("restore");
		gfxProgress = isIAP.getImageSequence("Loading");

		// Every toggle starts on the "off" frame; updateButtons swaps the sequence to match each
		// item's enabled flag.
		ctrlBloodButton.controlImage = new IconImage(gfxIAPOff,0);
		ctrlSizeButton.controlImage = new IconImage(gfxIAPOff,0);
		ctrlMapButton.controlImage = new IconImage(gfxIAPOff,0);

		ctrlIAPBlood.controlImage = new MenuImage(gfxBlood,0);
		ctrlIAPSize.controlImage = new MenuImage(gfxSize,0);
		ctrlIAPMap.controlImage = new MenuImage(gfxMap,0);

		// Replaces the instance made at declaration; updateButtons rewrites its text each time the
		// screen opens or a purchase lands.
		textNukes = new TextImage(GameScreen.fontScore,""+FrontEnd.totalNumberOfNukes);

		ctrlPlay.controlImage = new MenuImage(gfxPlay,0);
		ctrlBuy.controlImage = new MenuImage(gfxIAPBuy,0);
		ctrlBack.controlImage = new MenuImage(gfxIAPBack,0);
		ctrlRestore.controlImage = new MenuImage(gfxRestore,0);
		ctrlOk.controlImage = new MenuImage(FrontEnd.gfxMenuOk,0);

		cell.setRow(0,0,6);
		cell.setRow(1,3,8);

		cell.setRow(2,0,4);
		cell.setRow(3,3,4);
		cell.setRow(4,0,2);
		cell.setRow(5,1,2);
		cell.setRow(6,0,1);


		int padding = 3;

		// Item images sit in row 1 and their controls directly below in row 3, in the same column
		// order; the third column of row 3 shows the nukes count because item 2 never toggles and
		// always opens the buy dialog.
		cell.setCell(1,0,ctrlIAPSize,1,padding);
		cell.setCell(1,1,ctrlIAPBlood,1,padding);
		cell.setCell(1,2,ctrlIAPMap,1,padding);

		cell.setCell(3,0,ctrlSizeButton,1,padding);
		cell.setCell(3,1,ctrlBloodButton,1,padding);
		cell.setCell(3,2,textNukes,1,padding);

		controlHandler = this;
		addControl(cell);
		// Added to the screen itself rather than the grid, so layout() positions it by hand after
		// the grid is laid out.
		ctrlRestore.initialise();
		addControl(ctrlRestore);

		animDoingShit = new AnimImage(gfxProgress,12);
		errorDialog = new TextLayout();
		restoreDialog = new TextLayout();
		ctrlRestoreYes = new GuiControl(true);
		ctrlRestoreNo = new GuiControl(true);
		ctrlRestoreYes.controlImage = new MenuImage(FrontEnd.gfxMenuYes,0);
		ctrlRestoreNo.controlImage = new MenuImage(FrontEnd.gfxMenuNo,0);

		// Indexed by item number; the trailing blank lines in the descriptions and titles separate
		// the text from the Buy/Back buttons in the buy dialog.
		descriptions[0] = 
				"Massive armour upgrade, "+
				"faster top speed. "+
				"Comes pre-equipped with power claw. \n\n";
				

		descriptions[1] = 
				"Double points! but the earthlings put up much more resistance.  \n\n";
			
		descriptions[2] = 
				"Wipe out enemies in a flash with these handy nukes. 10 disposable nukes per purchase.\n\n";

		titles[0] = "Ship Upgrade\n\n";
		titles[1] = "Insane Mode\n\n";
		titles[2] = "Nukes\n\n";

		layout();
	}

	/**
	 * Called after open, after every toggle and after every purchase callback, so the icons and
	 * nukes count always come from FrontEnd's current flags rather than cached state.
	 */
	public void updateButtons()
	{
		// The restore button is hidden only when items 0, 1 and 2 are all bought; one missing
		// purchase keeps it visible.
		ctrlRestore.hidden = 
				FrontEnd.instance.isCheatBought(0) &&
				FrontEnd.instance.isCheatBought(1) &&
				FrontEnd.instance.isCheatBought(2);

		boolean cheatSet;
		GameScreen gameScreen = GameApp.gameScreen;
		GameLogic game = GameScreen.game;

		cheatSet = FrontEnd.instance.isCheatEnabled(0);
		((IconImage)ctrlBloodButton.controlImage).imgSeq = cheatSet ? gfxIAPOn : gfxIAPOff;

		cheatSet = FrontEnd.instance.isCheatEnabled(1);
		((IconImage)ctrlSizeButton.controlImage).imgSeq = cheatSet ? gfxIAPOn : gfxIAPOff;

		cheatSet = FrontEnd.instance.isCheatEnabled(2);
		((IconImage)ctrlMapButton.controlImage).imgSeq = cheatSet ? gfxIAPOn : gfxIAPOff;

		textNukes.setText(""+FrontEnd.totalNumberOfNukes);

	}

	/**
	 * The images are reloaded before updateButtons so the icons it points at are loaded, and the
	 * refresh picks up purchases or toggles made while the screen was closed.
	 */
	public void open()
	{
		super.open();
		isIAP.reloadImages();
		updateButtons();
	}

	public void close()
	{
		isIAP.unloadImages();
		super.close();
	}

	public void process()
	{
		super.process();
	}

	public void paint(Graphics g)
	{
		super.paint(g);
	}

	/**
	 * The grid takes 90% of the width and three quarters of the height, centred. For example,
	 * 240x320 gives w=216, h=240, x0=12, y0=40. The height is divided before it is multiplied, so
	 * 321 also gives 240.
	 */
	public void layout()
	{
		cell.clipRect.w = (short)(BaseScreen.displayWidth*9/10);
		cell.clipRect.h = (short)(BaseScreen.displayHeight/4*3);
		cell.clipRect.x0 = (short)((BaseScreen.displayWidth-cell.clipRect.w)/2);
		cell.clipRect.y0 = (short)((BaseScreen.displayHeight-cell.clipRect.h)/2);
		super.layout();	
		// The restore button sits at the left edge, with its top placed its own height minus 2
		// pixels above the bottom of the screen.
		ctrlRestore.clipRect.x0 = 4;
		ctrlRestore.clipRect.y0 = (short)(BaseScreen.displayHeight-gfxRestore.getRectHeight(0)+2);
	}
	
	public void pushScreen(ScreenLayout container,boolean bVerticalTransition)
	{
	}


    /**
     * Does nothing while FrontEnd already shows a dialog. A result of 0 means the request went out
     * and the outcome will arrive through purchaseComplete. If billing is unavailable, rc stays 0
     * and falls through to the generic error dialog.
     */
    public void tryPurchaseItem(int itemNum)
    {
        int rc = 0;
        FrontEnd instance = FrontEnd.instance;
	    if(FrontEnd.currentDialog!=null)
		    	return;
		    
	    if(GameApp.billingAvailable)
	    {
	    	rc = GameApp.tryBuyItem(itemNum);
            if(rc==0)
            {
                return;
            }
    	}
    	// -2 and -1 get specific messages; any other nonzero code, or billing being unavailable,
    	// gets the generic purchase error.
    	switch(rc)
    	{
    	case -2:
    		displayCustomErrorDialog("Airplane mode is enabled, please disable!");    
    		break;
    	case -1:
    		displayCustomErrorDialog("Market app needs to be at least version 2.3.4");
    		break;
    	default:
    		displayErrorDialog();
    		break;
    	}
    }

    /**
     * Builds the dialog from itemSelected, so the caller sets that first.
     */
    public void openPurchaseDialog()
    {
    	setupBuyDialog();
        FrontEnd.instance.pushDialog(buyDialog);
    }

    /**
     * Each check is a separate if rather than an else chain, so a control matching no branch is
     * ignored.
     */
    public void controlExecuted(ScreenLayout container, GuiControl control)
    {
        if(control == ctrlRestore)
        {
        }
		// Answering Yes to the restore prompt shows the "Connecting..." dialog and marks it for
		// the restore callback to pop.
		if (control == ctrlRestoreYes)
		{
			setupDialogDownloading();
			FrontEnd.instance.pushDialog(onlineScoreDialog);
			dialogDisplayed = true;
		}
		if (control == ctrlRestoreNo)
		{
			FrontEnd.instance.popDialog();
			dialogDisplayed = false;
		}
    	// Items 1 and 0 toggle once bought. Otherwise the item is recorded and the buy dialog
    	// opens, so a first tap sells and later taps switch the feature on or off.
    	if (control == ctrlIAPSize || control == ctrlSizeButton )
    	{
            if (FrontEnd.instance.isCheatBought(1)) {
                FrontEnd.instance.setCheatEnabled(1,!FrontEnd.instance.isCheatEnabled(1));
                updateButtons();
            } else {
                itemSelected = 1;
                openPurchaseDialog();
            }
    	}
    	if (control == ctrlIAPBlood || control == ctrlBloodButton )
    	{
            if (FrontEnd.instance.isCheatBought(0)) {
                FrontEnd.instance.setCheatEnabled(0,!FrontEnd.instance.isCheatEnabled(0));
                updateButtons();
            } else {
                itemSelected = 0;
                openPurchaseDialog();
            }
    	}
    	if (control == ctrlIAPMap || control == ctrlMapButton )
    	{
            itemSelected = 2;
            openPurchaseDialog();
    	}
		if (control == ctrlOk)
		{
			FrontEnd.instance.popDialog();
			dialogDisplayed = false;
		}
		// The dialog is popped before tryPurchaseItem, which returns early while
		// FrontEnd.currentDialog is non-null.
		if (control == ctrlBuy)
		{
			FrontEnd.instance.popDialog();
			tryPurchaseItem(itemSelected);
		}
		if (control == ctrlBack )
		{
			FrontEnd.instance.popDialog();
		}
    }

	/**
	 * Dialogs are static and reused, so each setup clears the old text first. The box is two
	 * thirds of the screen and centred; for example, 240x320 gives 160x213 at (40,53). Setting the
	 * handler routes Ok, Yes, No, Buy and Back taps to controlExecuted.
	 */
	public void setupDialogCommon(TextLayout dialog)
	{
		dialog.iLayoutFlags = 2|1;
		dialog.clearText();
		dialog.clipRect.w = (short)(BaseScreen.displayWidth*2/3);
		dialog.clipRect.h = (short)(BaseScreen.displayHeight*2/3);
		dialog.clipRect.x0 = (short)((BaseScreen.displayWidth-dialog.clipRect.w)/2);
		dialog.clipRect.y0 = (short)((BaseScreen.displayHeight-dialog.clipRect.h)/2);
		dialog.controlHandler = this;
	}
	
	public void setupDialogDownloading()
	{
		setupDialogCommon(onlineScoreDialog);
		onlineScoreDialog.addControl(animDoingShit);
		onlineScoreDialog.formatText(FrontEnd.font,"\n");
		onlineScoreDialog.formatText(FrontEnd.font,"Connecting...\n");
		onlineScoreDialog.layout();		
	}

	/**
	 * The title is set in the game font above the description, then the Buy and Back buttons with
	 * a five-space text gap between them.
	 */
	public void setupBuyDialog()
	{
		setupDialogCommon(buyDialog);
		buyDialog.formatText(GameScreen.fontGame,titles[itemSelected]);
		buyDialog.formatText(FrontEnd.font,descriptions[itemSelected]);
		buyDialog.addControl(ctrlBuy);
		buyDialog.formatText(FrontEnd.font,"     ");
		buyDialog.addControl(ctrlBack);
		buyDialog.layout();		
	}

	public void setupRestoreDialog()
	{
		setupDialogCommon(restoreDialog);
		restoreDialog.formatText(GameScreen.fontGame,"Restoring Purchases\n\n");
		restoreDialog.formatText(FrontEnd.font,"Have you recently reinstalled the game and want to restore your purchases (except nukes)?\n\n");
		restoreDialog.addControl(ctrlRestoreYes);
		restoreDialog.formatText(FrontEnd.font,"     ");
		restoreDialog.addControl(ctrlRestoreNo);
		restoreDialog.layout();		
	}

	/**
	 * Dismissed by Ok, which pops it and clears dialogDisplayed in controlExecuted.
	 */
	public void displayCustomErrorDialog(String message)
	{
		setupDialogCommon(errorDialog);
		errorDialog.formatText(GameScreen.fontGame,"In App Purchases\n\n");
		errorDialog.formatText(FrontEnd.font,message);
		errorDialog.formatText(FrontEnd.font,"\n\n");
		errorDialog.addControl(ctrlOk);
		errorDialog.layout();
		FrontEnd.instance.pushDialog(errorDialog);
		dialogDisplayed = true;
	}

	public void displayErrorDialog()
	{
		setupDialogCommon(errorDialog);
		errorDialog.formatText(GameScreen.fontGame,"In App Purchases\n\n");
		errorDialog.formatText(FrontEnd.font,"Error with your purchase.\n\n");
		errorDialog.addControl(ctrlOk);
		errorDialog.layout();
		FrontEnd.instance.pushDialog(errorDialog);
		dialogDisplayed = true;
	}

    /**
     * Maps the product id to an item by its position in GameApp.iapKeyNames. For example, a match
     * at index 1 marks item 1 bought and enabled. An id with no match, including null, leaves
     * itemNum at -1 and changes nothing.
     */
    public void purchaseComplete(String productId) 
    {
        int itemNum = -1;
    	for(int q=0;q<GameApp.iapKeyNames.length;q++)
    	{
            if( GameApp.iapKeyNames[q].equals(productId))
            {
            	itemNum = q;
                break;
            }
    	}

        if(itemNum!=-1)
        {
		GameApp.frontEnd.setCheatBought(itemNum);
		GameApp.frontEnd.setCheatEnabled(itemNum,true);
		purchasesUpdated();
	}
    }

    /**
     * Pops the tracked dialog (for example "Connecting...") before refreshing, so the screen is
     * not left behind a stale dialog.
     */
    public void purchasesUpdated()
    {
		if (dialogDisplayed)
		{
			FrontEnd.instance.popDialog();
			dialogDisplayed = false;
		}
    	updateButtons();
    }

    /**
     * numItems -1 reports an error and 0 reports nothing to restore; any other value, including
     * other negatives, shows the success text. The new dialog is marked displayed so Ok or the
     * next callback pops it.
     */
    public void purchasesRestored(int numItems)
    {
		if (dialogDisplayed)
		{
			FrontEnd.instance.popDialog();
			dialogDisplayed = false;
		}
		setupDialogCommon(errorDialog);
		errorDialog.formatText(GameScreen.fontGame,"In App Purchase Error\n\n");
		if (numItems == -1)
		{
			errorDialog.formatText(FrontEnd.font,"Error restoring your purchases.");
		}
		else if (numItems == 0)
		{
			errorDialog.formatText(FrontEnd.font,"No purchases to restore.");
		}
		else
		{
			errorDialog.formatText(FrontEnd.font,"Your purchases were succesfully restored.");
		}
		errorDialog.formatText(FrontEnd.font,"\n\n");
		errorDialog.addControl(ctrlOk);
		errorDialog.layout();
		FrontEnd.instance.pushDialog(errorDialog);
		dialogDisplayed = true;
		updateButtons();
    }
}

/*
 * Builds and runs the options screen: a two-row cell layout whose lower row holds a menu of sound,
 * music and vibration toggles beside a three-row tilt column (calibrate button, tilt circle,
 * sensitivity slider). The constructor loads image sequences, attaches images to the static
 * controls and places them in the layouts. open copies the game's sensitivity into the slider,
 * reloads the option images and rebuilds the calibrate dialog, while close unloads those images
 * again. Each process call refreshes the tilt reading, which paint draws as a dot inside the
 * circle. controlExecuted receives every control press and writes results back to FrontEnd or the
 * game.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.image.IconImage;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.VecMath;

import javax.microedition.lcdui.Graphics;

/*====================================
 * Class OptionsScreen
 *=====================================
 */
class OptionsScreen extends CellLayout implements ControlHandler
{
  // menu objects
  public static IconImage	iconCircle;
  /**
   * Created once at class load and shared through static fields; the constructor only gives them
   * images and places them in layouts.
   */
  public static GuiControl  ctrlCalibrate    = new GuiControl( true );
  public static GuiControl  ctrlVibrate      = new GuiControl( true );
  public static GuiControl  ctrlSound        = new GuiControl( true );
  public static GuiControl  ctrlMusic        = new GuiControl( true );
  /**
   * Its fp_value is 16.16 fixed point and mirrors GameScreen.game.fpControlSensitivity: open
   * copies it in, and a slider event copies it back out.
   */
  public static SliderControl 
                            ctrlSensitivity  = new SliderControl( true );
  /**
   * Shown only when calibration is refused; setupDodgyCalibrateDialog rebuilds its text, box and
   * OK button before each display.
   */
  public static TextLayout  dodgyCalibrateDialog
                                             = new TextLayout();
  public static GuiControl  ctrlDialogOK     = new GuiControl( true );
  public static MenuLayout  menuButtons      = new MenuLayout();
  /**
   * Three rows, filled below from top to bottom with the calibrate button, the tilt circle and the
   * slider.
   */
  public static CellLayout  cellTiltControls = new CellLayout( 3 );
  
  // temp variables
  private static int fpTilt[] = new int[ 2 ];
  
  // menu gfx
  private ImageSet	  isOptions;  
  /**
   * Filled once in the constructor; the toggle branches of controlExecuted swap between the on/off
   * pairs.
   */
  private ImageSequence gfxMenuCalibrate;
  private ImageSequence gfxMenuSliderRail;
  private ImageSequence gfxMenuSliderButton;
  private ImageSequence gfxMenuVibOn;
  private ImageSequence gfxMenuVibOff;
  private ImageSequence gfxMenuSoundOn;
  private ImageSequence gfxMenuSoundOff;
  private ImageSequence gfxMenuMusicOn;
  private ImageSequence gfxMenuMusicOff;
  private ImageSequence gfxMenuGameCenterOn;
  private ImageSequence gfxMenuGameCenterOff;
  
  /**
   * The circle is the backdrop placed in the tilt column; the two dots are drawn over it by paint,
   * picked by GameApp.dodgyCalibratePosition.
   */
  private ImageSequence   gfxCircle;
  private ImageSequence   gfxDot;
  private ImageSequence   gfxDodgyDot;

  
  

  
  /*------------------------------------
   * OptionsScreen::OptionsScreen
   *-------------------------------------
   */
  public OptionsScreen()
  {
		// initialise superclass
		super( 2 );

		// set screen's control helper
		controlHandler = this;
		// The nested layouts get this screen as handler too, so presses on their child controls
		// reach controlExecuted.
		menuButtons.controlHandler = this;
    cellTiltControls.controlHandler = this;

    // set up gfx
    isOptions = new ImageSet( "/options.is", false );
    // Taken from FrontEnd's image set rather than isOptions, so the reload in open and unload in
    // close do not touch it.
    gfxMenuCalibrate = FrontEnd.imageset.getImageSequence( "calibrate" );
    gfxMenuSliderRail = isOptions.getImageSequence( "sensitivitybar" );
    gfxMenuSliderButton = isOptions.getImageSequence( "sensitivitybutton" );
    gfxMenuVibOn = isOptions.getImageSequence( "vibrate-on" );
    gfxMenuVibOff = isOptions.getImageSequence( "vibrate-off" );
    gfxMenuSoundOn = isOptions.getImageSequence( "sound-on" );
    gfxMenuSoundOff = isOptions.getImageSequence( "sound-off" );
    gfxMenuMusicOn = isOptions.getImageSequence( "music-on" );
    gfxMenuMusicOff = isOptions.getImageSequence( "music-off" );
    gfxMenuGameCenterOn = isOptions.getImageSequence( "gamecenter-on" );
    gfxMenuGameCenterOff = isOptions.getImageSequence( "gamecenter-off" );    
    gfxCircle = isOptions.getImageSequence( "circle" );
    gfxDot = isOptions.getImageSequence( "dot" );
    gfxDodgyDot = isOptions.getImageSequence( "dodgydot" );

    // set up scene objects
    iconCircle = new IconImage( gfxCircle, 0 );

    // set up top menu menu
    ctrlCalibrate.controlImage = new MenuImage( gfxMenuCalibrate, 0 );
    // The initial image follows the current FrontEnd flag; after each toggle controlExecuted
    // re-reads the flag and swaps the sequence.
    ctrlSound.controlImage = new MenuImage( FrontEnd.sound ? gfxMenuSoundOn : gfxMenuSoundOff, 0 );
    ctrlMusic.controlImage = new MenuImage( FrontEnd.gameMusic ? gfxMenuMusicOn : gfxMenuMusicOff, 0 );
    ctrlVibrate.controlImage = new MenuImage( FrontEnd.vibration ? gfxMenuVibOn : gfxMenuVibOff, 0 );

    // The slider is drawn from three parts: the rail as its main image, a separate button image
    // and a small-font text label.
    ctrlSensitivity.controlImage = new IconImage( gfxMenuSliderRail, 0 );
    ctrlSensitivity.buttonImage = new IconImage( gfxMenuSliderButton, 0 );
    ctrlSensitivity.textLabel = new TextImage( FrontEnd.fontSmall, "Tilt Sensitivity" );
    
    // The dialog's only control; pressing it makes controlExecuted pop the dialog.
    ctrlDialogOK.controlImage = new MenuImage( FrontEnd.gfxMenuOk, 0 );

    
    // set up main layout
    setRow( 0, 1, 1 );
    // Row 1 gets three cells, filled below with the button menu, the tilt column and an empty
    // cell.
    setRow( 1, 3, 5 );

    // Null cells leave the top row and the right-hand cell of row 1 empty.
    setCell( 0, 0, null, 1, 0 );
    setCell( 1, 0, menuButtons, 2, 0 );
    setCell( 1, 1, cellTiltControls, 3, 0 );
    setCell( 1, 2, null, 1, 0 );
    
    // set up menu buttons area
    menuButtons.addControl( ctrlSound );
    menuButtons.addControl( ctrlMusic );
    menuButtons.addControl( ctrlVibrate );
    
    // set up control helper
    cellTiltControls.setRow( 0, 1, 1 );
    // Each of the three rows holds one cell, matching the three setCell calls below.
    cellTiltControls.setRow( 1, 1, -1 );
    cellTiltControls.setRow( 2, 1, 1 );
    
    // The same last argument is passed for all three tilt cells.
    int chv = 3;
    // The circle must be laid out here, because paint reads its clip rectangle and absolute centre
    // to place the tilt dot.
    cellTiltControls.setCell( 0, 0, ctrlCalibrate, 1, chv );
    cellTiltControls.setCell( 1, 0, iconCircle, 1, chv );
    cellTiltControls.setCell( 2, 0, ctrlSensitivity, 1, chv );
    
    // prepare and lay out all controls
    layout();
  }


  /*------------------------------------
   * OptionsScreen::open
   *-------------------------------------
   */
  public void open()
  {
    // super function    
    super.open();

    // reload game config values
    ctrlSensitivity.fp_value = GameScreen.game.fpControlSensitivity;    
  
    // reload any images in imageset
    isOptions.reloadImages();
    
    // also set up dialog (to catch events)
    setupDodgyCalibrateDialog();
  }

  
  /*------------------------------------
   * OptionsScreen::close
   *-------------------------------------
   */
  public void close()
  {
    // super routine
    super.close();
  
    // close all images in imageset
    isOptions.unloadImages();
  }
  
  
  /*------------------------------------
   * OptionsScreen::process
   *-------------------------------------
   */
  public void process()
  {
    // super routine
    super.process();
    
    // also refresh tilt reading    
    GameScreen.game.refreshControlTilt();
  }
  
  /**
   * Called from open and again before each display, so the dialog's state is rebuilt every time
   * rather than relied on from an earlier showing.
   */
  private void setupDodgyCalibrateDialog()
  {
    dodgyCalibrateDialog.iLayoutFlags = 3;
    dodgyCalibrateDialog.clearText();
    // The box is centred with a sixth of the width and a quarter of the height left on each side;
    // on a 240×320 display it spans x 40–200 and y 80–240.
    dodgyCalibrateDialog.clipRect.x0 = (short) ( BaseScreen.displayWidth / 6 );
    dodgyCalibrateDialog.clipRect.y0 = (short) ( BaseScreen.displayHeight >> 2 );
    dodgyCalibrateDialog.clipRect.w = (short) ( BaseScreen.displayWidth * 2 / 3 );
    dodgyCalibrateDialog.clipRect.h = (short) ( BaseScreen.displayHeight >> 1 );
    // Routes the OK press back to this screen so controlExecuted can pop the dialog.
    dodgyCalibrateDialog.controlHandler = this;
    dodgyCalibrateDialog.formatText( FrontEnd.font, "Cannot calibrate from this position.\n\n" );
    dodgyCalibrateDialog.addControl( ctrlDialogOK );
    // Runs last, once the text and the OK control are in place.
    dodgyCalibrateDialog.layout();
  }

  
  /*------------------------------------
   * OptionsScreen::paint
   *-------------------------------------
   */
  public void paint( Graphics g )
  {
		// call superclass's function first
		super.paint( g );   
		
    // get taskscreen specific clip rectangle
    ClipRect clipRect = ctrlSensitivity.clipRect;
    
    // size and centre of the circle where tilt position is indicated
    int iw = iconCircle.clipRect.w;
    // Circle size gives the dot's range; the absolute centre is where zero tilt lands.
    int ih = iconCircle.clipRect.h;
    int x0 = iconCircle.getAbsoluteXCentre();
    int y0 = iconCircle.getAbsoluteYCentre();
    
    // draw dot on top to show tilt.
    // o = tilt (xy) * rect (xy) / 2
    int fpSensitivity = ( GameScreen.game.fpControlSensitivity ) + ( 1 << 16 );
    // Tilt is multiplied in 64 bits by (sensitivity + 1.0) and clamped to ±8192 (±0.125). Example:
    // tilt 4096 with sensitivity 65536 gives factor 131072 (2.0) and result 8192, just inside the
    // clamp.
    fpTilt[0] = (int)(( (long)GameScreen.game.fpControlTiltX * fpSensitivity ) >> 16 ) < -8192 ? -8192 : ((int)(( (long)GameScreen.game.fpControlTiltX * fpSensitivity ) >> 16 )) > 8192 ? 8192 : (int)(( (long)GameScreen.game.fpControlTiltX * fpSensitivity ) >> 16 );
    fpTilt[1] = (int)(( (long)GameScreen.game.fpControlTiltY * fpSensitivity ) >> 16 ) < -8192 ? -8192 : ((int)(( (long)GameScreen.game.fpControlTiltY * fpSensitivity ) >> 16 )) > 8192 ? 8192 : (int)(( (long)GameScreen.game.fpControlTiltY * fpSensitivity ) >> 16 );
    // Shifting by 3 maps the clamped ±8192 to ±65536, so full clamp reaches the circle's edge.
    fpTilt[0] <<= 3;
    fpTilt[1] <<= 3;
    // Squared length in 16.16 is compared with 1.0; only corner readings beyond the unit circle go
    // to norm2d, so in-range readings keep their exact position.
    if( (int)(((long)fpTilt[0] * fpTilt[0]) >> 16 ) + (int)(((long)fpTilt[1] * fpTilt[1]) >> 16 ) > (1<<16) )
    {
      // fpTilt is passed as both input and output.
      VecMath.norm2d( fpTilt, fpTilt );
    }
    // Half the circle size times the unit vector: X tilt 65536 gives vx = iw/2, the right edge. Y
    // is negated because screen y grows downward.
    int vx = fpTilt[0] * iw / 2 >> 16;
    int vy = -fpTilt[1] * ih / 2 >> 16;
    // Subtracting half the dot's size centres the dot on the tilt point rather than placing its
    // corner there.
    if( GameApp.dodgyCalibratePosition )
      gfxDodgyDot.drawImage( g, 0, x0+vx - (gfxDodgyDot.getRectWidth(0)/2), y0+vy - (gfxDodgyDot.getRectHeight(0)/2) );
    else gfxDot.drawImage( g, 0, x0+vx - (gfxDot.getRectWidth(0)/2), y0+vy - (gfxDot.getRectHeight(0)/2) );
  }


  /**
   * Controls are matched by identity; each press matches at most one branch.
   */
  public void controlExecuted( ScreenLayout container, GuiControl control )
  {
    if( control == ctrlCalibrate )
    {
      // While the device sits in a position flagged as unsuitable, calibration is refused and the
      // dialog is shown instead.
      if( GameApp.dodgyCalibratePosition )
      {
        // prevent user from calibrating the device
        // from "dodgy positions"
        setupDodgyCalibrateDialog();
        // Stays up until its OK control is pressed, which pops it below.
        FrontEnd.instance.pushDialog( dodgyCalibrateDialog );
      } else {
        // play button sound
        SoundBank.sfxPlay( 0, false, 100, 0 );
        
        // reset jet calibration
        GameApp.calibrateSensor();
        
        // disable first-time notification
        GameLogic.firstTimeCalibrate = false;
        
        // disable first-play(run) notification
        FrontEnd.firstPlaySinceBoot = false;
      }
    }
    // Each toggle forwards to FrontEnd's own handler with FrontEnd's options control, then
    // re-reads FrontEnd's flag so the icon shows whatever state that handler left.
    if( control == ctrlVibrate )
    {
      FrontEnd.instance.controlExecuted( FrontEnd.screenOptions, FrontEnd.controlOptionsVibration );
      ((MenuImage)ctrlVibrate.controlImage).imgSeq = FrontEnd.vibration ? gfxMenuVibOn : gfxMenuVibOff;
    }
    if( control == ctrlSound )
    {
      FrontEnd.instance.controlExecuted( FrontEnd.screenOptions, FrontEnd.controlOptionsSound );
      ((MenuImage)ctrlSound.controlImage).imgSeq = FrontEnd.sound ? gfxMenuSoundOn : gfxMenuSoundOff;
    }
    if( control == ctrlMusic )
    {
      FrontEnd.instance.controlExecuted( FrontEnd.screenOptions, FrontEnd.controlOptionsMusic );
      ((MenuImage)ctrlMusic.controlImage).imgSeq = FrontEnd.gameMusic ? gfxMenuMusicOn : gfxMenuMusicOff;
    }
    if( control == ctrlSensitivity )
    {
      // Written straight into the game config, where paint and later opens of this screen read it.
      GameScreen.game.fpControlSensitivity = ctrlSensitivity.fp_value;
    }
    if( control == ctrlDialogOK )
    {
      FrontEnd.instance.popDialog();
    }
  }
  
  
  
}

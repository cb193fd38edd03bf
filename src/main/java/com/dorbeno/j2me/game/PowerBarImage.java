/*
 * Draws a percentage power bar: frame 0 of the sequence is the housing, drawn right-aligned and
 * narrowed by scale_x, and frame 1 is the fill, stretched to the share given by current_value.
 * setValue only sets the target; each paint call moves current_value one unit toward it, so
 * changes animate, while resetToMax and resetToCurrent jump straight to the target. flash starts a
 * white glow that enlarges the housing and fades as paint consumes frame time.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.image.IconImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.j2meImage;

class PowerBarImage extends IconImage
{
  /**
   * Target fill read as a percentage: paint divides by 100.
   */
  public int        value = 100;
  public int        max_value = 100;
  /**
   * 16.16 fixed point; 65536 draws the housing at full width.
   */
  public int        scale_x = (1<<16);
  
  /**
   * 16.16 glow strength, set to 1.0 by flash and reduced in paint until zero.
   */
  private int       fpFlashValue = 0;
  
  /**
   * Displayed value, trailing value by one unit per paint call.
   */
  private int       current_value = 0;
  
  /*---------------------------------------
   * PowerBarImage::PowerBarImage
   *----------------------------------------
   */
  public PowerBarImage( ImageSequence gfx )
  {
    super( gfx, 0 );
  }
  
  
    
  /*---------------------------------------
   * PowerBarImage::initialise
   *----------------------------------------
   */
  public void initialise()
  {
    // call superclass's function first
    super.initialise();
    
    // add extra width to allow stuff around the power bar...
    // grabbed from gfx in this case where it has extra space around (for animations)
    clipRect.w += imgSeq.getRectWidth(1);
  }


  
  /*---------------------------------------
   * PowerBarImage::setValue
   *----------------------------------------
   */
  public void setValue( int v )
  {
    this.value = v;
  }

  
  
  /*---------------------------------------
   * PowerBarImage::resetToMax
   *----------------------------------------
   */
  public void resetToMax()
  {
    // Sets both values, so the bar shows full at once instead of animating up.
    current_value = value = max_value;
  }
  
  public void resetToCurrent()
  {
    // Jumps the display to the target, skipping the step-by-step animation.
    current_value = value;
  }
  
  
  
  /*---------------------------------------
   * PowerBarImage::setScaleX
   *----------------------------------------
   */
  public void setScaleX( int s )
  {
    this.scale_x = s;
  }
  
  
  
  /*---------------------------------------
   * PowerBarImage::paint
   *----------------------------------------
   */        
  private int[] clip = new int[4];
  public void paint( Graphics g )
  {
    // increase current_value gradually so you can see power bar decrease if neceesart
    if( current_value < value ) current_value++;
    // One unit per frame: going from 100 to 40 takes 60 paint calls.
    if( current_value > value ) current_value--;
    
    clip[0] = clipRect.x0;
    
    // offset clip[0] so the bar sits at the right side of the clip rectangle
    clip[0] += clipRect.w - imgSeq.getRectWidth( 0 );
    
    clip[1] = clipRect.y0;
    // Fill width as a share of frame 1's width, e.g. width 80 at value 50 gives 40.
    clip[2] = imgSeq.getRectWidth( 1 ) * (current_value)/100;
    clip[3] = imgSeq.getRectHeight( 1 );
    
    // fade flash out
    if( fpFlashValue > 0 )
    {
      // Takes 1.5 × fp_deltatime each paint, so a flash from 1.0 ends once accumulated deltatime
      // reaches 43690 (2/3).
      fpFlashValue -= (GameApp.fp_deltatime*3) >> 1;
      if( fpFlashValue < 0 ) fpFlashValue = 0;
    }
   
    
    // draw bar
    if( scale_x < 65536 )
    {
      // A narrowed bar also trims its fill by four scaled pixels.
      clip[ 2 ] -= BaseScreen.getScaledX( 4 );
    }
    // Grows the housing by up to four scaled pixels on every side while the flash is strong.
    int extra = fpFlashValue * BaseScreen.getScaledX( 4 ) >> 16;
    int rw = imgSeq.getRectWidth( 0 );
    
    // align right side
    rw = (int)(( (long) rw * scale_x ) >> 16);
    int oldWidth = imgSeq.getRectWidth( 0 );
    int rightJustifyOffset = oldWidth-rw;
    int x0 = clip[0] + rightJustifyOffset;
    clip[0] += rightJustifyOffset;
    imgSeq.drawImageStretched( g, 0, x0-extra, clipRect.y0-extra, 0, rw+(extra<<1), imgSeq.getRectHeight(0)+(extra<<1) );
    
    j2meImage img = imgSeq.getImage( 1 );
    // current_value / (100 × scale) in 16.16: value 50 at scale 65536 gives 32768 (0.5), so a
    // narrowed housing still shows a full source fill at its reduced value.
    long fp_numerator = ((long)(current_value << 16)) << 16;
    int fp_denominator = scale_x * 100;
    int fp_val = (int)( fp_numerator / fp_denominator );
    int drawW = imgSeq.getRectWidth(1)-3;
    drawW = ( drawW * fp_val ) >> 16;
    // Keeps the source width between 1 and frame 1's width less 3.
    drawW = drawW < 1 ? 1 : drawW > imgSeq.getRectWidth(1)-3 ? imgSeq.getRectWidth(1)-3 : drawW;
    // One extra pixel of offset on displays scaled 2.0 or more vertically.
    int extra2 = BaseScreen.fp_sy >= 131072 ? 1 : 0;
    g.drawRegionStretched( img, imgSeq.getClipRectX(1), imgSeq.getClipRectY(1), drawW, imgSeq.getRectHeight(1)-1, 0, clip[0]+BaseScreen.getScaledX(3)+extra2, clip[1]+BaseScreen.getScaledY(2)+(extra2<<1), clip[2]-BaseScreen.getScaledX(1), clip[3], 0 );
    
    if( fpFlashValue > 0 )
    {
      // White flash effect
      g.setColor( (fpFlashValue*255)>>16 << 24 | 0x00ffffff );
      // Four rectangles, each grown by i×4 and i×8 scaled units times the glow, stack into a soft
      // halo whose alpha byte is glow × 255.
      for( int i=0; i<4; i++ )
      {
        int extra3 = (i*4*fpFlashValue>>16);
        int extra4 = (i*8*fpFlashValue>>16);
        g.fillRect( clip[0] + BaseScreen.getScaledX(4-extra3), clip[1] + BaseScreen.getScaledY(7-extra3), clip[2] + BaseScreen.getScaledX(extra4), BaseScreen.getScaledY(extra4+10) );
      }
    }
  }

  

  /*---------------------------------------
   * PowerBarImage::flash
   *----------------------------------------
   */        
  public void flash()
  {
    // Full strength; paint fades it back to zero.
    fpFlashValue = 1 << 16;
  }
  
}

/*
 * Draws an image frame centred in its clip rect. While bouncing is on, it scales the frame each
 * paint by a sine of a time value that advances with the frame delta and wraps within 0..65536.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.image.IconImage;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import javax.microedition.lcdui.Graphics;

public class MenuImage extends IconImage
{
	static int count = 0;
	private int border = 0;
	private int bounce_time = 0;
	private boolean m_bDoBounce = false;

	public MenuImage(ImageSequence _imgSeq,int _image)
	{
		super(_imgSeq,_image);
		// Each new instance starts further along the cycle, so bouncing images pulse out of step;
		// for example, the third one created starts at 32768. DoBounce(false) resets both the
		// counter and the phase.
		bounce_time = count++*16384;
	}
	public void initialise()
	{
		if(imgSeq!=null)
		{
			// The rect is the frame size plus border on each side; with border at 0 it matches the
			// frame exactly.
			clipRect.w = (short)(imgSeq.getRectWidth(image)+border*2);
			clipRect.h = (short)(imgSeq.getRectHeight(image)+border*2);
		}
	}

	public void DoBounce(boolean bounceState)
	{
		m_bDoBounce = bounceState;

		if(!m_bDoBounce)
		{
			count = 0;
			bounce_time = 0;
		}

	}

	public void paint(Graphics g)
	{
		int fp_scale = 65536;
		if(m_bDoBounce)
		{
			bounce_time += (Application.fp_deltatime/4);
			while(bounce_time<0)
			{
				bounce_time += 65536+1;
			}

			while(bounce_time>65536)
			{
				bounce_time -= 65536+1;
			}

			// 65536 is a scale of 1.0; an eighth of the sine table value is added, so the image
			// swells and shrinks around its normal size.
			fp_scale = 65536 + (FixedPoint.sinLut(bounce_time * 256)/8);
		}
		imgSeq.drawImageRotated(g,image,clipRect.x0+clipRect.w/2,clipRect.y0+clipRect.h/2,0, fp_scale,0);
	}
}

/*
 * An icon that steps through an image sequence's frames on a 16.16 clock from
 * Application.fp_deltatime, either looping or running forward then back, then hands on to
 * IconImage.process.
 */
package com.dorbeno.j2me.lib.gui.image;

import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.sys.Application;

public class AnimImage extends IconImage
{
	private int time = 0;
	private int intframe = 0;
	
	public boolean pingpong = false;
	
	private int frametime;
	
	public AnimImage (ImageSequence _imgSeq, int _fps)
	{
		super (_imgSeq, 0);
		// Frame period in 16.16 units: 15 fps gives 4369; _fps must not be zero.
		frametime = 65536/_fps;
	}
	
	public void process()
	{
		time += Application .fp_deltatime;
		
		// At most one frame advances per call however large the delta; leftover time carries over.
		if (time > frametime) {
			time -= frametime;
			intframe ++;
			
			if (pingpong) {
				// frames run forward then back, skipping the repeated end frames
				while (intframe < 0) intframe += ((imgSeq.numFrames * 2 - 3) - 0 + 1);
				while (intframe > (imgSeq.numFrames * 2 - 3)) intframe -= ((imgSeq.numFrames * 2 - 3) - 0 + 1);
				// With 4 frames the cycle length is 6: intframe 0 to 3 shows frames 0 to 3, 4
				// shows 2 and 5 shows 1.
				if (intframe < imgSeq.numFrames)
					image = intframe;
				else
					image = imgSeq.numFrames-1 - (intframe - imgSeq.numFrames) - 1;		
			}
			else {
				while (intframe < 0) intframe += ((imgSeq.numFrames - 1) - 0 + 1);
				while (intframe > (imgSeq.numFrames - 1)) intframe -= ((imgSeq.numFrames - 1) - 0 + 1);					
				image = intframe;
			}
		}	
		
		super.process();
	}
}

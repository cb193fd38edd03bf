/*
 * Slides a container's clip rectangle by (dx, dy) from where it sat at construction, eased through
 * FixedPoint.sinLut as frame time accumulates. It then snaps to the end, sends its event and
 * finishes its task. A delay is kept as negative time, during which nothing moves.
 */
package com.dorbeno.j2me.lib.gui;

import com.dorbeno.j2me.lib.gui.control.GuiContainer;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

public class Transition 
{
	int time;
	int duration;
	
	GuiContainer target;
	
	int event;
	
	int x0;
	int y0;
	
	int dx;
	int dy;
	
	public Transition(int _delay, int _duration, GuiContainer _target, int _event, int _dx, int _dy)
	{
		time = -_delay;
		duration = _duration;
		target = _target;
		event = _event;
		
		x0 = target.clipRect.x0;
		y0 = target.clipRect.y0;
		
		dx = _dx;
		dy = _dy;
	}
	
	public void process()
	{
		time += Application.lastFrameTime;
		
		// end of the transition: send the event, finish the task and snap to the target position
		if (time > duration)
		{
			if (event > 0)
			{
				ScreenStack.instance.handleEvent(event);
			}
			ScreenStack.finishTask(this);

			time = duration;
			
			this.target.clipRect.x0 = (short)(this.x0 + dx);
			this.target.clipRect.y0 = (short)(this.y0 + dy);
		}
		else if ((time > 0))
		{
			// Runs only when 0 < time <= duration, so duration is positive; time 100 of 400 gives
			// 2^22 / 4 = 1048576.
			long t = ((long)time << 22)/ (duration);
			
			int s = FixedPoint.sinLut((int)t);
			
			this.target.clipRect.x0 = (short) (x0 + ((dx * s) >> 16));
			this.target.clipRect.y0 = (short) (y0 + ((dy * s) >> 16));
		}		
	}
}

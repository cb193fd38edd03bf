/*
 * A rectangle stored as a top-left corner and size in shorts; translate and untranslate shift the
 * corner by another rect's corner.
 */
package com.dorbeno.j2me.lib.gfx;

public class ClipRect
{
	public short x0,y0;
	public short w,h;

	public ClipRect( int _x0, int _y0, int _w, int _h )
	{
		x0 = (short)_x0;
		y0 = (short)_y0;
		w = (short)_w;
		h = (short)_h;
	}

	public void translate( ClipRect offset )
	{
		x0 += offset.x0;
		y0 += offset.y0;
	}

	public void untranslate( ClipRect offset )
	{
		x0 -= offset.x0;
		y0 -= offset.y0;
	}
}

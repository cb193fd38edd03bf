/*
 * Plain data record for one line segment from (x0, y0) to (x1, y1) with a single colour value.
 */
package javax.microedition.lcdui.game;

public class Line2D 
{
    public int x0;
	public int y0;
	public int x1;
	public int y1;
	
	public int colour;
	
	public Line2D()
	{
	}
}

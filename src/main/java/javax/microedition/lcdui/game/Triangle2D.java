/*
 * Plain data record for one flat triangle: three vertex positions and a single colour value.
 */
package javax.microedition.lcdui.game;

public class Triangle2D 
{
	//vertices
    public int x0, y0;
    public int x1, y1;
    public int x2, y2;

	public int colour;

	public Triangle2D()
	{
	}
}

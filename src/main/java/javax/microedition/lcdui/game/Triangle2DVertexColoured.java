/*
 * Plain data record for a triangle with three vertex positions and three separate colour values c0
 * to c2.
 */
package javax.microedition.lcdui.game;

public class Triangle2DVertexColoured
{
	//vertices
	public int x0, y0;
	public int x1, y1;
	public int x2, y2;
	
	public int c0, c1, c2;
	
	public Triangle2DVertexColoured()
	{
	}
}

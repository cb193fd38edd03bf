/*
 * Mutable record for one image draw: the source rectangle u, v, w, h within the image, the screen
 * position with anchors, and further per-sprite integers.
 */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.j2meImage;

public class SpriteEx 
{	
	public j2meImage image;

	//image coordinates
	public int w;
	public int h;
	public int u;
	public int v;
	
	//position
	public int x;
	public int y;
	public int anchorX = 32768;
	public int anchorY = 32768;
	
	public int r;
	public int s;
	public int c;
	public int trans;	
}

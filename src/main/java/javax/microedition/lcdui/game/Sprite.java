package javax.microedition.lcdui.game;

import javax.microedition.lcdui.j2meImage;

public class Sprite 
{	
	public j2meImage image;

	//source rectangle, in texels
	public int u;
	public int v;
	public int w;
	public int h;
	
	//destination top-left and size
	public int x;
	public int y;
	public int dw;
	public int dh;
	
	//tint (ARGB), flips (1 = mirror, 2 = flip, 6 = both)
	public int c;
	public int trans;
}

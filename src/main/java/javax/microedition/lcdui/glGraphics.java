package javax.microedition.lcdui;

import java.util.Vector;

import javax.microedition.lcdui.game.BlendMode;
import javax.microedition.lcdui.game.Line2D;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.SpriteEx;
import javax.microedition.lcdui.game.Triangle2D;
import javax.microedition.lcdui.game.Triangle2DVertexColoured;

/*
 * On-screen graphics. Nothing is drawn here: each call appends an element to
 * drawList, which the renderer draws in order after the frame has been painted
 * (GLGameView.process() then BatchGLRenderer.onDrawFrame, both on the GL thread).
 * Coordinates are stored as given; the renderer flips y and scales.
 */
public class glGraphics extends Graphics
{
	// the elements of the current frame; the renderer keeps this same Vector
	public static Vector drawList = new Vector();
	
	// called once per frame, just before the canvas is painted: starts a new frame
	public static void setCanvas(j2meCanvas canvas)
	{
		drawList.removeAllElements();
	}
	
	public void setBlendMode(int mode)
	{
		BlendMode b = new BlendMode();
		b.blendMode = mode;
		drawList.addElement(b);
	}
	
	public void fillRect(int x, int y, int w, int h)
	{
		fillTriangle(x, y, x + w, y, x, y + h);
		fillTriangle(x + w, y, x + w, y + h, x, y + h);
	}
	
	public void drawLine(int x0, int y0, int x1, int y1)
	{
		Line2D l = new Line2D();
		l.x0 = x0;
		l.y0 = y0;
		l.x1 = x1;
		l.y1 = y1;
		l.colour = colour;
		drawList.addElement(l);
	}
	
	public void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2)
	{
		Triangle2D t = new Triangle2D();
		t.x0 = x0;
		t.y0 = y0;
		t.x1 = x1;
		t.y1 = y1;
		t.x2 = x2;
		t.y2 = y2;
		t.colour = colour;
		drawList.addElement(t);
	}
	
	public void fillRectVertexColoured(int x, int y, int w, int h, int c0, int c1, int c2, int c3)
	{
		addTriangle(x, y, c0, x + w, y, c1, x, y + h, c2);
		addTriangle(x + w, y, c1, x + w, y + h, c3, x, y + h, c2);
	}
	
	private void addTriangle(int x0, int y0, int c0, int x1, int y1, int c1, int x2, int y2, int c2)
	{
		Triangle2DVertexColoured t = new Triangle2DVertexColoured();
		t.x0 = x0;
		t.y0 = y0;
		t.c0 = c0;
		t.x1 = x1;
		t.y1 = y1;
		t.c1 = c1;
		t.x2 = x2;
		t.y2 = y2;
		t.c2 = c2;
		drawList.addElement(t);
	}
	
	public void drawRegionStretched(j2meImage img, int srcX, int srcY, int srcW, int srcH, int transform, int x, int y, int dstW, int dstH, int anchor)
	{
		// the renderer dereferences the image without checking
		if (img == null)
			return;
		
		Sprite s = new Sprite();
		s.image = img;
		s.u = srcX;
		s.v = srcY;
		s.w = srcW;
		s.h = srcH;
		s.x = x;
		s.y = y;
		s.dw = dstW;
		s.dh = dstH;
		s.c = blendColour;
		s.trans = transform;
		drawList.addElement(s);
	}
	
	public void drawSpriteRotated(j2meImage img, int srcX, int srcY, int srcW, int srcH, int transform, int cx, int cy, int rot, int scale)
	{
		if (img == null)
			return;
		
		SpriteEx s = new SpriteEx();
		s.image = img;
		s.u = srcX;
		s.v = srcY;
		s.w = srcW;
		s.h = srcH;
		s.x = cx;
		s.y = cy;
		s.r = rot;
		s.s = scale;
		s.c = blendColour;
		s.trans = transform;
		drawList.addElement(s);
	}
}

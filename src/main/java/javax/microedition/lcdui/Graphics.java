package javax.microedition.lcdui;

/*
 * Drawing interface used by every paint method. Coordinates are virtual pixels,
 * origin top-left, y down. Anchors (0 and 13 are the only ones used) both mean
 * "x,y is the top-left corner": callers position images themselves. Transforms
 * are this port's own: 1 = mirror, 2 = flip, 6 = both.
 */
public abstract class Graphics
{
	// ARGB, alpha honoured; used by fills and lines
	protected int colour = 0xff000000;
	
	// ARGB tint multiplied into image draws; white is neutral
	protected int blendColour = 0xffffffff;
	
	public void setColor(int argb)
	{
		colour = argb;
	}
	
	public void setBlendColor(int argb)
	{
		blendColour = argb;
	}
	
	public int getBlendColor()
	{
		return blendColour;
	}
	
	public void drawImage(j2meImage img, int x, int y, int anchor)
	{
		drawRegionStretched(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, img.getWidth(), img.getHeight(), anchor);
	}
	
	public void drawRegion(j2meImage img, int srcX, int srcY, int srcW, int srcH, int transform, int x, int y, int anchor)
	{
		drawRegionStretched(img, srcX, srcY, srcW, srcH, transform, x, y, srcW, srcH, anchor);
	}
	
	// 0 = normal alpha blend, 1 = additive
	public abstract void setBlendMode(int mode);
	
	public abstract void fillRect(int x, int y, int w, int h);
	
	public abstract void drawLine(int x0, int y0, int x1, int y1);
	
	public abstract void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2);
	
	// corner colours are 0xAABBGGRR: c0 top-left, c1 top-right, c2 bottom-left, c3 bottom-right
	public abstract void fillRectVertexColoured(int x, int y, int w, int h, int c0, int c1, int c2, int c3);
	
	// source rectangle scaled to dstW x dstH with its top-left at x,y
	public abstract void drawRegionStretched(j2meImage img, int srcX, int srcY, int srcW, int srcH, int transform, int x, int y, int dstW, int dstH, int anchor);
	
	// cx,cy is the centre; rot is 16.16 with 256 units per turn, scale is 16.16
	public abstract void drawSpriteRotated(j2meImage img, int srcX, int srcY, int srcW, int srcH, int transform, int cx, int cy, int rot, int scale);
}

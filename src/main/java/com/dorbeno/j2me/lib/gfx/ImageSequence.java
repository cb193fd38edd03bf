/*
 * Holds an animation as one or more backing images plus a packed table of per-frame source
 * rectangles, and draws a chosen frame to a Graphics with culling, clipping, stretching, zoom or
 * rotation. setup must run before any rect accessor or draw call, since it sizes clipRects,
 * imageIndex and imageFrame from the flags and counts. Each frame reads its image through
 * imageIndex when there are several images, otherwise from imageFrame[0]. vecImageFilenames is
 * kept in the same order as the imageFrame slots, so unload and reload can drop and reload images
 * by slot. The static clip arrays are scratch space shared by every instance.
 */
package com.dorbeno.j2me.lib.gfx;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.j2meGraphics;
import javax.microedition.lcdui.j2meImage;

public class ImageSequence
{
/**
 * Slot positions inside one frame's record in clipRects; record i starts at clipRectsStride*i.
 * Slots 4 to 7 exist only when the stride is IS_MAX.
 */
public static final int	IS_X	= 0;
public static final int	IS_Y	= 1;
public static final int	IS_WIDTH	= 2;
public static final int	IS_HEIGHT	= 3;
public static final int	IS_OFFSETX	= 4;
public static final int	IS_OFFSETY	= 5;
public static final int	IS_ORIGWIDTH	= 6;
public static final int	IS_ORIGHEIGHT	= 7;
public static final int	IS_MAX	= 8;
/**
 * 1<<IS_SHIFT equals IS_MAX, the full record length.
 */
public static final int	IS_SHIFT	= 3;

public j2meImage[]	imageFrame;
/**
 * Per-frame slot into imageFrame; left null when there is only one image. Being bytes, only slots
 * 0 to 127 can be stored as non-negative indices.
 */
public byte[]			imageIndex;
public short[]	clipRects;
/**
 * Either 4 (position and size only) or IS_MAX (adds offsets and original size), fixed by setup.
 */
public byte				clipRectsStride;
public int numFrames;
public int currentFrame;
byte flags;

public Vector vecImageFilenames = new Vector();

public static boolean doNotClip = false;

public void setup(byte flags, int numFrames, int numImageFrames)
{
	this.flags = flags;
	this.numFrames = numFrames;

	// We need more data per rectangle if it has offsets relative to its origin
	if ((flags & ImageSet.cFlagContainsOffsets) != 0)
	clipRectsStride = IS_MAX;
	else
	clipRectsStride = 4;

	// Example: 5 frames with offsets need 5*8 = 40 shorts, without offsets 5*4 = 20.
	clipRects = new short[numFrames * clipRectsStride];
	if (numImageFrames > 1) imageIndex = new byte[numFrames];
	imageFrame = new j2meImage[numImageFrames];
}

/**
 * With offsets, these two return the original untrimmed size; otherwise they fall back to the clip
 * rect size.
 */
public short getRectWidth(int i) { return (flags & ImageSet.cFlagContainsOffsets) != 0 ? clipRects[clipRectsStride*i + IS_ORIGWIDTH] : clipRects[clipRectsStride*i + IS_WIDTH]; }
public short getRectHeight(int i) { return (flags & ImageSet.cFlagContainsOffsets) != 0 ? clipRects[clipRectsStride*i + IS_ORIGHEIGHT] : clipRects[clipRectsStride*i + IS_HEIGHT]; }
public short getClipRectX(int i) { return clipRects[clipRectsStride*i + IS_X]; }
public short getClipRectY(int i) { return clipRects[clipRectsStride*i + IS_Y]; }
public short getClipRectWidth(int i) { return clipRects[clipRectsStride*i + IS_WIDTH]; }
public short getClipRectHeight(int i) { return clipRects[clipRectsStride*i + IS_HEIGHT]; }

/**
 * Frames without offset data are treated as having zero offset.
 */
private short getOffsetX(int i) { return (flags & ImageSet.cFlagContainsOffsets) != 0 ? clipRects[clipRectsStride*i + IS_OFFSETX] : 0; }
private short getOffsetY(int i) { return (flags & ImageSet.cFlagContainsOffsets) != 0 ? clipRects[clipRectsStride*i + IS_OFFSETY] : 0; }

/**
 * All values are narrowed to short. When the sequence has no offset data, offsetX, offsetY,
 * origWidth and origHeight are ignored.
 */
public void setRect(int i, int x, int y, int w, int h, int offsetX, int offsetY, int origWidth, int origHeight)
{
	if ((flags & ImageSet.cFlagContainsOffsets) != 0)
	{
		clipRects[clipRectsStride*i + IS_X] = (short)x;
		clipRects[clipRectsStride*i + IS_Y] = (short)y;
		clipRects[clipRectsStride*i + IS_OFFSETX] = (short)offsetX;
		clipRects[clipRectsStride*i + IS_OFFSETY] = (short)offsetY;
		clipRects[clipRectsStride*i + IS_WIDTH] = (short)w;
		clipRects[clipRectsStride*i + IS_HEIGHT] = (short)h;
		clipRects[clipRectsStride*i + IS_ORIGWIDTH] = (short)origWidth;
		clipRects[clipRectsStride*i + IS_ORIGHEIGHT] = (short)origHeight;
	}
	else
	{
		clipRects[clipRectsStride*i + IS_X] = (short)x;
		clipRects[clipRectsStride*i + IS_Y] = (short)y;
		clipRects[clipRectsStride*i + IS_WIDTH] = (short)w;
		clipRects[clipRectsStride*i + IS_HEIGHT] = (short)h;
	}
}

/**
 * The four base fields are always copied; the extended fields only when both sequences carry
 * offsets, otherwise this frame's extended slots keep their previous values.
 */
public void copyRect(int i, ImageSequence from, int j)
{
	clipRects[clipRectsStride*i + IS_X] = from.clipRects[from.clipRectsStride*j + IS_X];
	clipRects[clipRectsStride*i + IS_Y] = from.clipRects[from.clipRectsStride*j + IS_Y];
	clipRects[clipRectsStride*i + IS_WIDTH] = from.clipRects[from.clipRectsStride*j + IS_WIDTH];
	clipRects[clipRectsStride*i + IS_HEIGHT] = from.clipRects[from.clipRectsStride*j + IS_HEIGHT];

	if (((flags & ImageSet.cFlagContainsOffsets) != 0) &&
		((from.flags & ImageSet.cFlagContainsOffsets) != 0))
	{
		clipRects[clipRectsStride*i + IS_OFFSETX] = from.clipRects[from.clipRectsStride*j + IS_OFFSETX];
		clipRects[clipRectsStride*i + IS_OFFSETY] = from.clipRects[from.clipRectsStride*j + IS_OFFSETY];
		clipRects[clipRectsStride*i + IS_ORIGWIDTH] = from.clipRects[from.clipRectsStride*j + IS_ORIGWIDTH];
		clipRects[clipRectsStride*i + IS_ORIGHEIGHT] = from.clipRects[from.clipRectsStride*j + IS_ORIGHEIGHT];
	}
}

/**
 * Duplicates return the existing slot, so adding "a", "b", "a" yields 0, 1, 0 and leaves two
 * names.
 */
public int addImageIfNew(String strImageFile)
{
	int i = getImageIndex(strImageFile);
	if (i ==  -1)
	{
	i = vecImageFilenames.size();
	vecImageFilenames.addElement(strImageFile);
	}
	return i;
}

/**
 * Linear scan with equals; returns -1 when absent, including for a null argument.
 */
public int getImageIndex(String strImageFile)
{
	for (int i=0; i<vecImageFilenames.size(); i++)
	{
	String str = (String)vecImageFilenames.elementAt(i);
	if (str.equals(strImageFile)) return i;
	}

	return  -1;
}

public j2meImage getImage(int frame)
{
	// With no index table every frame shares imageFrame[0] and frame is not checked.
	return this.imageIndex == null ? this.imageFrame[0] : this.imageFrame[this.imageIndex[frame]];
}

/**
 * Builds a one-frame sequence covering the whole file image.
 */
public static ImageSequence createFromImage(String filename)
{
	ImageSequence is;

	is = new ImageSequence();

	// A single leading slash is stripped so the stored name has none; loadImage and reload both
	// prefix "/" again.
	if (filename.startsWith("/"))
	filename = filename.substring(1, filename.length());

	is.vecImageFilenames = new Vector();
	is.addImageIfNew(filename);

	is.setup((byte)0, 1, 1);
	is.imageFrame[0] = ImageSet.loadImage("/" + filename);

	// When loading yields null, the rect is zeroed and getImage returns null, so the draw methods
	// return early.
	if (is.imageFrame[0] != null)
	is.setRect(0, 0, 0, is.imageFrame[0].getWidth(), is.imageFrame[0].getHeight(), 0, 0, 0, 0);
	else
	is.setRect(0, 0, 0, 0, 0, 0, 0, 0, 0);

	return is;
}

/**
 * Unlike the filename variant, this one returns null when the image is null.
 */
public static ImageSequence createFromImage(j2meImage image)
{
	ImageSequence is;

	is = new ImageSequence();
	is.setup((byte)0, 1, 1);
	is.imageFrame[0] = image;

	if (is.imageFrame[0] != null)
	{
		is.setRect(0, 0, 0, image.getWidth(), image.getHeight(), 0, 0, 0, 0);
		is.numFrames = 1;
	}
	else
	{
		is.setRect(0, 0, 0, 0, 0, 0, 0, 0, 0);
		is = null;
	}

	return is;
}

/**
 * Splits one new blank image into equal side-by-side columns. Example: width 100 and 3 frames give
 * x = 0, 33, 66 and width 33 each, so integer division leaves the last column of pixels unused.
 * Extended slots stay zero when flags request offsets.
 */
public static ImageSequence createBlank(int websSpriteWidth, int websSpriteHeight, int numFrames, byte flags)
{        
	ImageSequence is = null;

	try
	{
		is = new ImageSequence();
		is.setup(flags, numFrames, 1);
		for (int i=0; i<numFrames; i++)
		{
			is.clipRects[is.clipRectsStride*i + IS_X] = (short)(websSpriteWidth*i/numFrames);
			is.clipRects[is.clipRectsStride*i + IS_Y] = 0;
			is.clipRects[is.clipRectsStride*i + IS_WIDTH] = (short)(websSpriteWidth/numFrames);
			is.clipRects[is.clipRectsStride*i + IS_HEIGHT] = (short)websSpriteHeight;
		}
		is.imageFrame[0] = j2meImage.createImage(websSpriteWidth, websSpriteHeight);
	}
	catch (Exception e)
	{
		// Any exception, such as createImage failing, yields null rather than a partial sequence.
		e.printStackTrace();
		is = null;
	}

 	return is;
}

public void copyFrame(ImageSequence src, int src_frame, int dst_frame)
{
	try
	{
		// The destination frame is placed in a horizontal strip at dst_frame times the source
		// width; frame 2 of width 16 lands at x = 32.
		setRect(dst_frame, dst_frame*src.getClipRectWidth(src_frame), 0, src.getClipRectWidth(src_frame), src.getClipRectHeight(src_frame), src.getOffsetX(src_frame), src.getOffsetY(src_frame), src.getRectWidth(src_frame), src.getRectHeight(src_frame));
		if (src.getImage(src_frame) != null)
		{
			// This frame's image must be mutable for getGraphics; the source drawImage then clips
			// to BaseScreen.visibleRect as usual.
			j2meGraphics g = getImage(dst_frame).getGraphics();
			src.drawImage(g, src_frame, getClipRectX(dst_frame), getClipRectY(dst_frame));
		}
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}
}

public void copyFrame(j2meImage imgSrc, int dst_frame)
{
	try
	{
	     j2meGraphics g = getImage(dst_frame).getGraphics();
	     g.drawImage(imgSrc, getClipRectX(dst_frame), 0, 13);
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}

}

public void drawIntoFrame(j2meImage src_img, int dst_frame)
{
	try
	{
		// Frame x is dst_frame times the source width, and the image is drawn at that same x so
		// the pixels match the new rect.
		setRect(dst_frame, dst_frame*src_img.getWidth(), 0, src_img.getWidth(), src_img.getHeight(), 0, 0, 0, 0);
		j2meGraphics g = getImage(dst_frame).getGraphics();
		g.drawImage(src_img, src_img.getWidth()*dst_frame, 0, 13);
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}
}

/**
 * Frees every image slot and nulls it; getImage then returns null until reload runs.
 */
public void unload()
{
for (int i=0; i<imageFrame.length; i++)
{
	if (imageFrame[i] != null) imageFrame[i].deleteFromGraphicsMemory();
	imageFrame[i] = null;
}
}

/**
 * Name i is loaded into imageFrame slot i, and only empty slots are loaded, so already loaded
 * images are kept.
 */
public void reload()
{
	for (int i=0; i<vecImageFilenames.size(); i++)
	{
	String filename = (String)vecImageFilenames.elementAt(i);
	if (imageFrame[i] == null) imageFrame[i] = ImageSet.loadImage("/" + filename);
	}
}

/**
 * Static scratch buffers, reused by every draw call to avoid allocation.
 */
private static int[] tempClip = new int[4];
private static int[] clip = new int[4];

public static boolean clipSet = false;

/**
 * Clips the frame to the visible screen rectangle, given as x, y, width, height.
 */
public void drawImage(Graphics g, int i, int x, int y)
{
	tempClip[0] = BaseScreen.visibleRect.x0;
	tempClip[1] = BaseScreen.visibleRect.y0;
	tempClip[2] = BaseScreen.visibleRect.w;
	tempClip[3] = BaseScreen.visibleRect.h;

	drawImageClipped(g, i, x, y, tempClip);
}

/**
 * Like drawImageClipped against the visible rect, but it then trims one pixel from every edge of
 * the drawn region.
 */
public void drawImageCropEdges(Graphics g, int i, int x, int y)
{
	if (getImage(i) == null) return;

	if ((flags & ImageSet.cFlagContainsOffsets) != 0)
	{
	x += getOffsetX(i);
	y += getOffsetY(i);
	}

	tempClip[0] = BaseScreen.visibleRect.x0;
	tempClip[1] = BaseScreen.visibleRect.y0;
	tempClip[2] = BaseScreen.visibleRect.w;
	tempClip[3] = BaseScreen.visibleRect.h;

	clip[0] = x > tempClip[0] ? x : tempClip[0];
	clip[1] = y > tempClip[1] ? y : tempClip[1];
	// Clamps the frame's right edge to the image width: clip x 96, width 40 and image width 128
	// give min(136, 128) - 96 = 32.
	int w = getClipRectX(i) + getClipRectWidth(i) < getImage(i).getWidth() ? getClipRectX(i) + getClipRectWidth(i) : getImage(i).getWidth();
	w -= getClipRectX(i);
	int h = getClipRectY(i) + getClipRectHeight(i) < getImage(i).getHeight() ? getClipRectY(i) + getClipRectHeight(i) : getImage(i).getHeight();
	h -= getClipRectY(i);
	clip[2] = (x + w < tempClip[0] + tempClip[2] ? x + w : tempClip[0] + tempClip[2]) - clip[0];
	clip[3] = (y + h < tempClip[1] + tempClip[3] ? y + h : tempClip[1] + tempClip[3]) - clip[1];

	if ((clip[2] > 0) && (clip[3] > 0))
	{
	// Source starts one pixel in and loses two pixels per axis, while the destination stays at the
	// clipped origin.
	g.drawRegion(getImage(i), getClipRectX(i) + (clip[0]-x) + 1, getClipRectY(i) + (clip[1]-y) + 1, clip[2] - 2, clip[3] - 2,
			   0, clip[0],clip[1],
			   13);
	};
}

public void drawImageTrans(Graphics g, int i, int x, int y, int transform)
{
	if (getImage(i) == null) return;

	if ((flags & ImageSet.cFlagContainsOffsets) != 0)
	{
	x += getOffsetX(i);
	y += getOffsetY(i);
	}

// Culls against the visible rect origin plus the display size, not the visible rect's own width
// and height.
if (((getClipRectWidth(i) + x) > BaseScreen.visibleRect.x0) &&
	((x - BaseScreen.visibleRect.x0) < BaseScreen.displayWidth) &&
	((getClipRectHeight(i) + y) > BaseScreen.visibleRect.y0) &&
	((y - BaseScreen.visibleRect.y0) < BaseScreen.displayHeight))
	g.drawRegion(getImage(i), getClipRectX(i), getClipRectY(i), getClipRectWidth(i), getClipRectHeight(i), transform,
			   x, y,
			   13);
}

public void drawImageStretched(Graphics g, int i, int x, int y, int transform, int wnew, int hnew)
{
	if (getImage(i) == null) return;

	if ((flags & ImageSet.cFlagContainsOffsets) != 0)
	{
	x += getOffsetX(i);
	y += getOffsetY(i);
	}

	// Culling uses the stretched destination size wnew by hnew, not the source size.
	if (((x + wnew) > BaseScreen.visibleRect.x0) &&
	((x - BaseScreen.visibleRect.x0) < BaseScreen.displayWidth) &&
	((y + hnew) > BaseScreen.visibleRect.y0) &&
	((y - BaseScreen.visibleRect.y0) < BaseScreen.displayHeight))
	g.drawRegionStretched(getImage(i), getClipRectX(i),
			   getClipRectY(i),
			   getClipRectWidth(i), getClipRectHeight(i), transform,
			   x, y,
			   wnew, hnew,
			   13);
}

public void drawImageStretchedUVNudge(Graphics g, int i, int x, int y, int transform, int wnew, int hnew)
{
	if (getImage(i) == null) return;

	if ((flags & ImageSet.cFlagContainsOffsets) != 0)
	{
	x += getOffsetX(i);
	y += getOffsetY(i);
	}

	if (((x + wnew) > BaseScreen.visibleRect.x0) &&
	((x - BaseScreen.visibleRect.x0) < BaseScreen.displayWidth) &&
	((y + hnew) > BaseScreen.visibleRect.y0) &&
	((y - BaseScreen.visibleRect.y0) < BaseScreen.displayHeight))
	g.drawRegionStretched(getImage(i), getClipRectX(i) + 1,
			   getClipRectY(i) + 1,
			   getClipRectWidth(i) - 2, getClipRectHeight(i) - 2, transform,
			   x, y,
			   wnew, hnew,
			   13);
}

public void drawImageStretched2(Graphics g, int i, int x, int y, int transform, int wnew, int hnew, boolean bPopUp, int percentHeight)
{
	if (getImage(i) == null) return;

	if ((flags & ImageSet.cFlagContainsOffsets) != 0)
	{
	x += getOffsetX(i);
	y += getOffsetY(i);
	}

	if (((x + wnew) > BaseScreen.visibleRect.x0) &&
	((x - BaseScreen.visibleRect.x0) < BaseScreen.displayWidth) &&
	((y + hnew) > BaseScreen.visibleRect.y0) &&
	((y - BaseScreen.visibleRect.y0) < BaseScreen.displayHeight))
	g.drawRegionStretched(getImage(i), getClipRectX(i),
			   (bPopUp ? percentHeight : 0) + getClipRectY(i),
			   getClipRectWidth(i), getClipRectHeight(i) - percentHeight, transform,
			   x, y,
			   wnew, hnew,
			   13);
}

/**
 * zoom is 16.16 fixed point, so 65536 means 1.0 and cx, cy mark the centre. Example: cx 100, width
 * 32, zoom 131072 give x = (6553600 - 2097152)>>16 = 68 and wnew = 64. cx<<16 overflows once cx
 * reaches 32768.
 */
public void drawImageScaled(Graphics g, int i, int cx, int cy, int zoom, int transform)
{
	if (getImage(i) == null) return;

	int x = (cx<<16) - ((getRectWidth(i)*zoom)>>1);
	int y = (cy<<16) - ((getRectHeight(i)*zoom)>>1);

	if ((flags & ImageSet.cFlagContainsOffsets) != 0)
	{
	x += getOffsetX(i)*zoom;
	y += getOffsetY(i)*zoom;
	}

	x = x>>16;
	y = y>>16;

	int w = getClipRectWidth(i);
	int h = getClipRectHeight(i);

	int wnew = (w*zoom);
	int hnew = (h*zoom);

	wnew = wnew>>16;
	hnew = hnew>>16;

	if (((x + wnew) > BaseScreen.visibleRect.x0) &&
	((x - BaseScreen.visibleRect.x0) < BaseScreen.displayWidth) &&
	((y + hnew) > BaseScreen.visibleRect.y0) &&
	((y - BaseScreen.visibleRect.y0) < BaseScreen.displayHeight))
	g.drawRegionStretched(getImage(i), getClipRectX(i) + 1,
			   getClipRectY(i) + 1,
			   w - 2, h - 2, transform,
			   x, y,
			   wnew, hnew,
			   13);
}

public void drawImageRotated(Graphics g, int i, int x, int y, int zrot, int zoom, int transform)
{
	if (getImage(i) == null) return;

	if ((flags & ImageSet.cFlagContainsOffsets) != 0)
	{
		// halfzoom is zoom/2, computed in long so zoom*32768 cannot overflow. The left margin
		// minus the right margin, scaled by half the zoom, moves the trimmed frame's centre to the
		// original centre. Example: original width 40, clip width 30, offsetX 2 give 2 - 8 = -6
		// and, at zoom 1.0, x -= 3.
		int halfzoom = (int)(((long)zoom*32768L)>>16);
		int offsetX = halfzoom*(getOffsetX(i) - (getRectWidth(i) - getClipRectWidth(i) - getOffsetX(i)));
		int offsetY = halfzoom*(getOffsetY(i) - (getRectHeight(i) - getClipRectHeight(i) - getOffsetY(i)));
	x += (offsetX)>>16;
	y += (offsetY)>>16;
	}

	// No on-screen culling is done before the rotated draw.
	g.drawSpriteRotated(getImage(i), getClipRectX(i), getClipRectY(i), getClipRectWidth(i), getClipRectHeight(i), transform,
			   x, y,
			   zrot, zoom);
}

/**
 * clipRect is x, y, width, height. The destination is the intersection of the frame and clipRect,
 * and the source is shifted by the amount cut from the left and top. Example: x = -5 against
 * clipRect x 0 draws from source x + 5 at screen x 0.
 */
public void drawImageClipped(Graphics g, int i, int x, int y, int[] clipRect)
{
	if (getImage(i) == null) return;

	if ((flags & ImageSet.cFlagContainsOffsets) != 0)
	{
	x += getOffsetX(i);
	y += getOffsetY(i);
	}

	clip[0] = x > clipRect[0] ? x : clipRect[0];
	clip[1] = y > clipRect[1] ? y : clipRect[1];
	int w = getClipRectX(i) + getClipRectWidth(i) < getImage(i).getWidth() ? getClipRectX(i) + getClipRectWidth(i) : getImage(i).getWidth();
	w -= getClipRectX(i);
	int h = getClipRectY(i) + getClipRectHeight(i) < getImage(i).getHeight() ? getClipRectY(i) + getClipRectHeight(i) : getImage(i).getHeight();
	h -= getClipRectY(i);
	// Clip width is the lesser right edge minus the greater left edge; a result of zero or less
	// means nothing overlaps.
	clip[2] = (x + w < clipRect[0] + clipRect[2] ? x + w : clipRect[0] + clipRect[2]) - clip[0];
	clip[3] = (y + h < clipRect[1] + clipRect[3] ? y + h : clipRect[1] + clipRect[3]) - clip[1];

	if ((clip[2] > 0) && (clip[3] > 0))
	{
	g.drawRegion(getImage(i), getClipRectX(i) + (clip[0]-x), getClipRectY(i) + (clip[1]-y), clip[2], clip[3],
			   0, clip[0],clip[1],
			   13);
	};
}
}

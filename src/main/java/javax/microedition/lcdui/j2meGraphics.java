/*
 * Android Canvas back end for Graphics that paints straight into one bitmap. The constructor wraps
 * the target; shape calls draw with the fill Paint and image calls with the bitmap-filtering
 * paint, and setBlendMode switches both between additive and ordinary drawing. The two image calls
 * set up the canvas matrix (a flip about the destination centre, or translate, rotate, scale and
 * flip about the sprite centre), fill dst, and share drawBitmap, which applies the blend colour as
 * alpha plus a colour multiply. Every matrix change sits between save and restore, so no call
 * leaves a transform behind for the next.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import javax.microedition.lcdui.game.BlendMode;

/*
 * Off-screen graphics: draws straight into the bitmap of a j2meImage
 * (see j2meImage.getGraphics()). Images whose bitmap is gone (recycled after
 * upload, or compressed textures) cannot be drawn from and are skipped.
 */
public class j2meGraphics extends Graphics
{
	private Canvas canvas;
	private Paint fill = new Paint();
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Path, src and dst are reused by each call rather than allocated per draw.
	 */
	private Path path = new Path();
	private Rect src = new Rect();
	private RectF dst = new RectF();
	
	j2meGraphics(Bitmap target)
	{
		canvas = new Canvas(target);
	}
	
	public void setBlendMode(int mode)
	{
		// Only BLEND_ADDITIVE gets PorterDuff ADD; any other mode sets null, which puts both
		// paints back to ordinary source-over drawing.
		Xfermode x = (mode == BlendMode.BLEND_ADDITIVE) ? new PorterDuffXfermode(PorterDuff.Mode.ADD) : null;
		fill.setXfermode(x);
		paint.setXfermode(x);
	}
	
	public void fillRect(int x, int y, int w, int h)
	{
		fill.setColor(colour);
		canvas.drawRect(x, y, x + w, y + h, fill);
	}
	
	public void drawLine(int x0, int y0, int x1, int y1)
	{
		fill.setColor(colour);
		canvas.drawLine(x0, y0, x1, y1, fill);
	}
	
	public void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2)
	{
		fill.setColor(colour);
		path.reset();
		path.moveTo(x0, y0);
		path.lineTo(x1, y1);
		path.lineTo(x2, y2);
		path.close();
		canvas.drawPath(path, fill);
	}
	
	public void fillRectVertexColoured(int x, int y, int w, int h, int c0, int c1, int c2, int c3)
	{
		// strip top-left, top-right, bottom-left, bottom-right; the vertex colours alone give the colour
		float[] verts = { x, y, x + w, y, x, y + h, x + w, y + h };
		int[] colours = { toARGB(c0), toARGB(c1), toARGB(c2), toARGB(c3) };
		fill.setColor(0xffffffff);
		// The vertex count 8 is the number of floats, four x,y pairs; as a strip they make the
		// triangles top-left, top-right, bottom-left and top-right, bottom-left, bottom-right.
		canvas.drawVertices(Canvas.VertexMode.TRIANGLE_STRIP, 8, verts, 0, null, 0, colours, 0, null, 0, 0, fill);
	}
	
	// 0xAABBGGRR -> 0xAARRGGBB
	private static int toARGB(int abgr)
	{
		// Alpha and green keep their places while red and blue swap bytes, e.g. 0x80112233 becomes
		// 0x80332211; the 0xff mask removes any sign bits the arithmetic shift brings in.
		return (abgr & 0xff00ff00) | ((abgr & 0xff) << 16) | ((abgr >> 16) & 0xff);
	}
	
	public void drawRegionStretched(j2meImage img, int srcX, int srcY, int srcW, int srcH, int transform, int x, int y, int dstW, int dstH, int anchor)
	{
		if (img == null || img.bitmap == null || img.bitmap.isRecycled())
			return;
		
		canvas.save();
		// Flipping about the destination centre keeps a mirrored image on the same rectangle
		// instead of moving it to the left of x.
		flip(transform, x + dstW * 0.5f, y + dstH * 0.5f);
		dst.set(x, y, x + dstW, y + dstH);
		drawBitmap(img, srcX, srcY, srcW, srcH);
		canvas.restore();
	}
	
	public void drawSpriteRotated(j2meImage img, int srcX, int srcY, int srcW, int srcH, int transform, int cx, int cy, int rot, int scale)
	{
		if (img == null || img.bitmap == null || img.bitmap.isRecycled())
			return;
		
		// 16.16 to float: 0x10000 gives 1.0, 0x18000 gives 1.5.
		float s = scale / 65536.0f;
		canvas.save();
		canvas.translate(cx, cy);
		// 256 units per turn, clockwise on screen as in the renderer
		canvas.rotate(rot * (360.0f / 0x1000000));
		canvas.scale(s, s);
		// Applied last, the flip acts in the sprite's own space, so a sprite is mirrored before it
		// is rotated; dst is centred on the origin, which after the translate is cx,cy.
		flip(transform, 0, 0);
		dst.set(-srcW * 0.5f, -srcH * 0.5f, srcW * 0.5f, srcH * 0.5f);
		drawBitmap(img, srcX, srcY, srcW, srcH);
		canvas.restore();
	}
	
	// 1 = mirror, 2 = flip, 6 = both, about cx,cy
	private void flip(int transform, float cx, float cy)
	{
		// Any transform other than 1, 2 or 6, 0 included, leaves the image unflipped.
		float sx = (transform == 1 || transform == 6) ? -1 : 1;
		float sy = (transform == 2 || transform == 6) ? -1 : 1;
		canvas.scale(sx, sy, cx, cy);
	}
	
	// source rectangle into dst, modulated by the blend colour
	private void drawBitmap(j2meImage img, int srcX, int srcY, int srcW, int srcH)
	{
		src.set(srcX, srcY, srcX + srcW, srcY + srcH);
		paint.setAlpha(blendColour >>> 24);
		// A white tint would multiply every channel by one, so the filter is dropped; otherwise
		// LightingColorFilter multiplies each RGB channel by the tint, e.g. 0xff0000 keeps only
		// red.
		if ((blendColour & 0xffffff) == 0xffffff)
			paint.setColorFilter(null);
		else
			paint.setColorFilter(new LightingColorFilter(blendColour & 0xffffff, 0));
		canvas.drawBitmap(img.bitmap, src, dst, paint);
	}
}

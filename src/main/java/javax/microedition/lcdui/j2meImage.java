package javax.microedition.lcdui;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.midlet.SimpleGLRenderer;

/*
 * An image as the renderer uploads it: either a (power-of-two) bitmap or
 * compressed/raw texture data. Uploads are lazy (first draw, GL thread); the
 * texture is cached by the renderer under resourceID & 0xffff.
 */
public class j2meImage
{
	public Bitmap bitmap;
	public ByteBuffer compressedTexture;
	public int compressedFormat;
	public int pixelFormat;
	public boolean alpha;
	
	// texture cache key: the raw resource id, or a run-time id (see nextDynamicID)
	public int resourceID;
	
	// 1 / texture size, in texels
	public float ooWidth;
	public float ooHeight;
	
	// size of the picture itself, without padding
	public int origWidth;
	public int origHeight;
	
	public int vramFootprint;
	public String strTextureFormat;
	public String filename;
	
	public boolean pointSampling;
	
	// set when the pixels changed: the renderer then replaces the cached texture
	public boolean invalidated;
	
	// dynamic images keep their bitmap after upload (they are drawn into, and cannot be reloaded from a file)
	public boolean isDynamic;
	
	// Resources fill the renderer's texture cache from slot 0 up (their entry index in the raw type);
	// images made at run time take slots from the top down, so the two do not meet.
	// The slot of a run-time image that is let go is taken again by the next one made.
	private static int nextDynamicID = SimpleGLRenderer.cMaxResID - 1;
	private static Vector freeDynamicIDs = new Vector();
	
	j2meImage(Bitmap bitmap, int resID)
	{
		this.bitmap = bitmap;
		resourceID = resID;
		vramFootprint = bitmap.getRowBytes() * bitmap.getHeight();
	}
	
	j2meImage(ByteBuffer data, int resID)
	{
		compressedTexture = data;
		resourceID = resID;
		
		// the PVR loader sets these itself; raw (RAW header) data is RGBA8888
		alpha = true;
		pixelFormat = GL10.GL_UNSIGNED_BYTE; // unsigned byte
	}
	
	public static j2meImage createImage(String name)
	{
		return ImageLoader.createImage(name);
	}
	
	// blank (transparent) image to draw into
	public static j2meImage createImage(int w, int h)
	{
		return createDynamic(w, h, Bitmap.Config.ARGB_8888);
	}
	
	public static j2meImage createImage(j2meImage src, int x, int y, int w, int h, int transform)
	{
		j2meImage img = createDynamic(w, h, Bitmap.Config.ARGB_8888);
		img.getGraphics().drawRegion(src, x, y, w, h, transform, 0, 0, 0);
		return img;
	}
	
	public static j2meImage createRGBImage(int[] rgb, int w, int h, boolean processAlpha)
	{
		// without processAlpha the alpha bytes are ignored
		j2meImage img = createDynamic(w, h, processAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		img.bitmap.setPixels(rgb, 0, w, 0, 0, w, h);
		return img;
	}
	
	private static j2meImage createDynamic(int w, int h, Bitmap.Config config)
	{
		int id = freeDynamicIDs.isEmpty() ? nextDynamicID-- : ((Integer)freeDynamicIDs.remove(0)).intValue();
		j2meImage img = new j2meImage(Bitmap.createBitmap(pow2(w), pow2(h), config), id);
		img.origWidth = w;
		img.origHeight = h;
		img.ooWidth = 1.0f / img.bitmap.getWidth();
		img.ooHeight = 1.0f / img.bitmap.getHeight();
		img.isDynamic = true;
		return img;
	}
	
	// smallest power of 2 >= size
	private static int pow2(int size)
	{
		int p = 1;
		while (p < size)
			p <<= 1;
		return p;
	}
	
	public int getWidth()
	{
		return origWidth;
	}
	
	public int getHeight()
	{
		return origHeight;
	}
	
	public j2meGraphics getGraphics()
	{
		invalidated = true;
		return new j2meGraphics(bitmap);
	}
	
	public void getRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h)
	{
		bitmap.getPixels(rgb, offset, scanlength, x, y, w, h);
	}
	
	// the texture is freed on the GL thread at the start of the next frame
	public void deleteFromGraphicsMemory()
	{
		SimpleGLRenderer.markImageForDeletion(this);
		if (isDynamic && !freeDynamicIDs.contains(new Integer(resourceID)))
			freeDynamicIDs.addElement(new Integer(resourceID));
	}
	
	// called by the renderer when it must upload this image again but the data has been let go
	public void reload()
	{
		j2meImage img = ImageLoader.createImage(filename);
		if (img != null)
		{
			bitmap = img.bitmap;
			compressedTexture = img.compressedTexture;
		}
	}
}

/*
 * Builds j2meImage objects from bundled resources and picks a loader from the first four bytes of
 * each file. PNG files are decoded through their Android resource id, padded to power-of-two
 * dimensions and drawn into a pixel format that can be registered per filename beforehand. RAW,
 * DDS and PVR files have their headers parsed on the same stream for size and format.
 * loadCompressedTexture then wraps the bytes that follow in a buffer, together with a numeric
 * format code.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Vector;

public class ImageLoader {
    public static final boolean pow2TexturesOnly = true;
    public static final boolean squareTexturesOnly = false;

    /**
     * Parallel lists: the filename at index i pairs with the format at the same index.
     */
    private static Vector vecImagePFFilename = new Vector();
    private static Vector vecImagePFFormat = new Vector();
    public static void setImagePixelFormat(String filename, Bitmap.Config pixelformat) {
        vecImagePFFilename.addElement(filename);
        vecImagePFFormat.addElement(pixelformat);
    }

    /**
     * Linear search returning the first format registered for the filename, so a later
     * registration of the same name is never found. Null means none was registered.
     */
    public static Bitmap.Config getImagePixelFormat(String filename) {
        for (int i = 0; i < vecImagePFFilename.size(); i++) {
            String storedName = (String) vecImagePFFilename.elementAt(i);
            if (storedName.equals(filename))
                return (Bitmap.Config) vecImagePFFormat.elementAt(i);
        }

        return null;
    }

    // Finds smallest power of 2 which is >= to a given number
    private static int nearestPow2(int size) {
        // Checks 1, 2, 4 and so on up to 1<<15. Then 100 gives 128, 64 gives 64, and any size of 1
        // or less gives 1.
        for (int i = 0; i < 16; i++)
            if ((1 << i) >= size)
                return (1 << i);

        return 16;
    }

    private static int reverseByteOrder(int val) {
        // Swaps the four bytes so that a value readInt read big-endian becomes little-endian.
        // Bytes 00 02 00 00 read as 0x00020000 become 0x00000200, which is 512.
        return ((val >> 24) & 0xFF) | (((val >> 16) & 0xFF) << 8) | (((val >> 8) & 0xFF) << 16) | ((val & 0xFF) << 24);
    }

    /*
     * Custom method for loading resources from the resources folder
     */
    public static j2meImage createImage(String name) {
        // The name must contain a dot. Without one, indexOf returns -1 and substring throws before
        // the try block.
        int dot = name.indexOf(".");
        String basename = name.substring(0, dot);
        String ext = name.substring(dot, name.length());

        // Looks up the raw resource under the bare basename, then with Application.GFX_EXTENSION
        // appended, then with a _16b suffix. A result of 0 means not found and is passed on as it
        // is.
        int resID = Application.instance.getResources().getIdentifier(Application.strResourcePackage + ":raw" + basename, null, null);

        if (resID == 0) {
            resID = Application.instance.getResources().getIdentifier(Application.strResourcePackage + ":raw" + basename + Application.GFX_EXTENSION, null, null);
            if (resID == 0) {
                // Check for 16-bit image version
                resID = Application.instance.getResources().getIdentifier(Application.strResourcePackage + ":raw" + basename + "_16b", null, null);
            }
        }

        j2meImage img = null;

        try {
            InputStream is = Application.openResourceAsStream(name);
            if (is != null) {
                DataInputStream dis = new DataInputStream(is);

                // Read header & determine file type
                String sFileType = "";
                // These four bytes are consumed here, so each loader below starts reading right
                // after them.
                for (int i = 0; i < 4; i++)
                    sFileType += (char) dis.readByte();

                // PNG is decoded from the resource id, not this stream. A tag ending in RAW or
                // starting with DDS picks those loaders, and any other tag is read as PVR.
                if (sFileType.endsWith("PNG")) {
                    img = loadPNG(name, resID);
                } else {
                    if (sFileType.endsWith("RAW"))
                        img = loadRAW(dis, resID);
                    else {
                        if (sFileType.startsWith("DDS"))
                            img = loadATC(dis, resID);
                        else
                            img = loadPVR(dis, resID);
                    }
                }
                is.close();
            }
        } catch (Exception e) {
            // A read or decode failure is printed and leaves img null, which is what the caller
            // receives.
            e.printStackTrace();
        }

        if (img != null)
            img.filename = name;

        return img;
    }

    public static j2meImage loadPNG(String name, int resID) throws IOException {
        Bitmap origImg = BitmapFactory.decodeResource(Application.instance.getResources(), resID);
        int w = origImg.getWidth();
        int h = origImg.getHeight();
        Bitmap.Config pixelformat = getImagePixelFormat(name);
        int pow2_width = nearestPow2(w);
        int pow2_height = nearestPow2(h);

        // With no registered format, ARGB_8888 is used when Application.isPVR is set. Otherwise
        // ARGB_4444 is used for images with alpha and RGB_565 for opaque ones.
        if (pixelformat == null) {
            if (Application.isPVR)
                pixelformat = Bitmap.Config.ARGB_8888;
            else {
                if (origImg.hasAlpha())
                    pixelformat = Bitmap.Config.ARGB_4444;
                else
                    pixelformat = Bitmap.Config.RGB_565;
            }
        }

        Bitmap bitmap;
        // A copy is drawn at the top-left of a new padded bitmap unless the image is already
        // power-of-two in both dimensions and ARGB_8888. A 100x60 image becomes 128x64.
        if (pow2_width != w || pow2_height != h || pixelformat != Bitmap.Config.ARGB_8888) {
            bitmap = Bitmap.createBitmap(pow2_width, pow2_height, pixelformat);

            Canvas c = new Canvas(bitmap);
            c.drawBitmap(origImg, 0, 0, null);
        } else
            bitmap = origImg;
        j2meImage img = new j2meImage(bitmap, resID);

        // origWidth and origHeight keep the unpadded size, while ooWidth and ooHeight are
        // reciprocals of the padded size. A 100x60 image padded to 128x64 gives 1/128 and 1/64.
        img.origWidth = w;
        img.origHeight = h;
        img.ooWidth = 1.0f / img.bitmap.getWidth();
        img.ooHeight = 1.0f / img.bitmap.getHeight();

        return img;
    }

    public static j2meImage loadATC(DataInputStream dis, int resID) throws IOException {
        int w = 512, h = 512;
        int compressedFormat = 0;
        char[] fourcc;
        String sFourCC;

        int dds_magicword = 4;

        fourcc = new char[dds_magicword];

        // Reads ints 1 to 31 after the four tag bytes, 128 header bytes in all. Ints 3 and 4 are
        // height and width stored little-endian, and int 21 holds the four-character code in
        // stream order.
        for (int i = 1; i < 32; i++) {
            int val = dis.readInt();

            if (i == 3) h = reverseByteOrder(val);
            if (i == 4) w = reverseByteOrder(val);

            // Get compression format
            if (i == 21) {
                fourcc[0] = (char) ((val >> 24) & 0xFF);
                fourcc[1] = (char) ((val >> 16) & 0xFF);
                fourcc[2] = (char) ((val >> 8) & 0xFF);
                fourcc[3] = (char) (val & 0xFF);
            }
        }

        sFourCC = "" + fourcc[0] + fourcc[1] + fourcc[2] + fourcc[3];

        // A code not listed here leaves compressedFormat at 0.
        if (sFourCC.equals("ATC ")) compressedFormat = 0x8C92; // ATC RGB
        if (sFourCC.equals("ATCA")) compressedFormat = 0x8C93; // ATC RGBA explicit alpha
        if (sFourCC.equals("ATCI")) compressedFormat = 0x87EE; // ATC RGBA interpolated alpha
        if (sFourCC.equals("DXT3")) compressedFormat = 0x83F2; // S3TC DXT3

        j2meImage img = loadCompressedTexture(dis, resID, w, h, compressedFormat);
        img.strTextureFormat = sFourCC;

        return img;
    }

    public static j2meImage loadPVR(DataInputStream dis, int resID) throws IOException {
        int w = 512, h = 512;
        int fmt = -1;

        // Reads 12 ints after the four bytes already consumed, 52 header bytes in all. Int 1 is
        // height, int 2 is width, and the low 16 bits of int 4 select the format, each read
        // little-endian.
        for (int i = 1; i < 13; i++) {
            int val = dis.readInt();

            if (i == 1) h = reverseByteOrder(val);
            if (i == 2) w = reverseByteOrder(val);

            // Get compression format
            if (i == 4) fmt = 0xFFFF & reverseByteOrder(val);
        }

        int compressedFormat;
        boolean alpha;
        int pixelFormat;
        String strTextureFormat;
        // Format values not listed fall back to the same settings as RGBA5551.
        switch (fmt) {
        case 19:
            // RGB565
            compressedFormat = 0x8058;
            alpha = false;
            pixelFormat = 0x8363; // unsigned short 5_6_5
            strTextureFormat = "OGL565";
            break;
        case 0x8010:
            // RGBA4444
            compressedFormat = 0x8058;
            alpha = true;
            pixelFormat = 0x8033; // unsigned short 4_4_4_4
            strTextureFormat = "OGL4444";
            break;
        case 0x8011:
            // RGBA5551
            compressedFormat = 0x8058;
            alpha = true;
            pixelFormat = 0x8034; // unsigned short 5_5_5_1
            strTextureFormat = "OGL5551";
            break;
        case 0x8012:
            // RGBA8888
            compressedFormat = 0x8058;
            alpha = true;
            pixelFormat = 0x1401; // unsigned byte
            strTextureFormat = "OGL8888";
            break;
        case 0x8018:
            // PVRTC2
            compressedFormat = 0x8C03;
            alpha = true;
            pixelFormat = -1;
            strTextureFormat = "PVRTC2";
            break;
        case 0x8019:
            // PVRTC4
            compressedFormat = 0x8C02;
            alpha = true;
            pixelFormat = -1;
            strTextureFormat = "PVRTC4";
            break;
        case 0x8219:
            // PVRTC4
            compressedFormat = 0x8C02;
            alpha = true;
            pixelFormat = -1;
            strTextureFormat = "PVRTC4";
            break;
        default:
            // RGBA5551
            compressedFormat = 0x8058;
            alpha = true;
            pixelFormat = 0x8034;
            strTextureFormat = "OGL5551";
            break;
        }

        j2meImage img = loadCompressedTexture(dis, resID, w, h, compressedFormat);
        if (img != null) {
            img.alpha = alpha;
            img.pixelFormat = pixelFormat;
            img.strTextureFormat = strTextureFormat;
        }

        return img;
    }

    public static j2meImage loadRAW(DataInputStream dis, int resID) throws IOException {
        dis.readInt(); // Skip magic word

        // Width and height follow the skipped word as big-endian ints, unlike the DDS and PVR
        // headers.
        int w = dis.readInt();
        int h = dis.readInt();

        j2meImage img = loadCompressedTexture(dis, resID, w, h, 0x8058);
        img.strTextureFormat = "OGL8888";
        return img;
    }

    public static j2meImage loadCompressedTexture(DataInputStream dis, int resID, int w, int h, int compressedFormat) throws IOException {
        // Sizes the buffer from available() and wraps the bytes read. vramFootprint is that byte
        // count. ooWidth and ooHeight use the header size because no padding is applied here.
        byte[] data = new byte[dis.available()];
        dis.read(data);
        ByteBuffer compressedTexture = ByteBuffer.wrap(data);
        ((Buffer) compressedTexture).position(0);

        j2meImage img = new j2meImage(compressedTexture, resID);
        img.compressedFormat = compressedFormat;
        img.origWidth = w;
        img.origHeight = h;
        img.ooWidth = 1.0f / w;
        img.ooHeight = 1.0f / h;
        img.vramFootprint = data.length;

        return img;
    }
}

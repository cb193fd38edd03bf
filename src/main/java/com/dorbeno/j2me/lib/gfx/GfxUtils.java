/*
 * Drawing and colour helpers for MIDP lcdui: outlines, points and hatching on a Graphics,
 * per-channel blending of packed ARGB ints, box-filter resizing, a darkened copy of an image
 * region, and in-place tinting of a PNG's palette bytes. Angles, blend factors and scale ratios
 * are 16.16 fixed-point, so 1<<16 means 1.0. createDarkImage builds on lerpColour and the
 * rgbToGrey weights. The only mutable shared state is the colour field that setColor writes.
 */
package com.dorbeno.j2me.lib.gfx;

import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.j2meImage;

/** Class that provides a number of useful drawing utilities that are missing from the
 *  base javax.microedition.lcdui.Graphics class */

public class GfxUtils
{
    /**
     * Last colour passed to setColor, stored with alpha forced to 0xff.
     */
    private static int colour = 0xffffffff;

    /**
     * Approximates a circle outline with points straight segments; the loop runs points+1 times so
     * the final vertex lands back on the start angle and closes the shape.
     */
    public static final void drawCircle( Graphics g, int x, int y, int r, int points )
    {
        int prev_sx = 0, prev_sy = 0;
        int fp_r = r << 16;
        // Angle step per vertex in 16.16, with a full turn spanning 256 units: 256*65536/points.
        // With points = 8 the step is 32<<16, so i = 2 gives angle 64<<16.
        int fp_i_to_angle = (int)(256 * (long)(1 << 16) * (1 << 16) / (points << 16));
        for ( int i = 0; i <= points; ++i )
        {
            int fp_i = i << 16;
            int sx = FixedPoint.sinLut( (int)((long)fp_i * fp_i_to_angle >> 16));
            // Adding 64<<16, a quarter of the 256-unit turn, to the same angle gives the cosine
            // for the y coordinate.
            int sy = FixedPoint.sinLut( (int)((long)fp_i * fp_i_to_angle >> 16) + 64 * (1<<16));
            // The first shift keeps the sine-times-radius product in 16.16; the second truncates
            // it to whole pixels before the centre is added.
            sx = (int)((long)sx * fp_r >> 16) >> 16;
            sx += x;
            sy = (int)((long)sy * fp_r >> 16) >> 16;
            sy += y;

            // The first vertex draws nothing because there is no previous point yet.
            if ( i > 0 ) g.drawLine( prev_sx, prev_sy, sx, sy );

            prev_sx = sx;
            prev_sy = sy;
        }
    }

    /**
     * Marks the point as a plus sign three pixels wide and tall, centred on (x, y).
     */
    public static final void drawPoint( Graphics g, int x, int y )
    {
        g.drawLine( x - 1, y, x + 1, y );
        g.drawLine( x, y - 1, x, y + 1 );
    }

    public static void setColor( Graphics g, int col )
    {
        // Alpha is forced opaque, so col may be given as plain 0xRRGGBB.
        colour = 0xff000000 | col;
        g.setColor( colour );
    }

    /**
     * Fills the triangle; no outline is drawn.
     */
    public static void drawTriangle( Graphics g, int x0, int y0,
                                                 int x1, int y1,
                                                 int x2, int y2 )
    {
        g.fillTriangle( x0, y0, x1, y1, x2, y2 );
    }

    /**
     * Draws parallel 45-degree lines two pixels apart, running down and to the right. The first
     * set starts along the top edge and each line runs w pixels each way. The second set starts
     * along the left edge and runs h. Lines are not clipped to the w by h box.
     */
    public static final void drawCrossHatch( Graphics g, int col, int x0, int y0, int w, int h )
    {
        g.setColor( col );

        for ( int x = 0; x < w; x += 2 )
        {
            g.drawLine( x0 + x,         y0,
                        x0 + x + w,     y0 + w );
        }

        for ( int y = 0; y < h; y += 2 )
        {
            g.drawLine( x0,         y0 + y,
                        x0 + h,     y0 + y + h );
        }
    }


    /**
     * Blends rgb0 toward rgb1 by t in 16.16, where 0 gives rgb0 and 1<<16 gives rgb1.
     */
    public static final int lerpColour( int t, int rgb0, int rgb1 )
    {
        int dr = (rgb1 >> 16) & 255;
        int dg = (rgb1 >> 8) & 255;
        int db = (rgb1 >> 0) & 255;
        dr -= (rgb0 >> 16) & 255;
        dg -= (rgb0 >> 8) & 255;
        db -= (rgb0 >> 0) & 255;

        // (dr<<16)*t>>16 leaves dr*t in 16.16, and the next shift floors it to whole units. With
        // dr = 200 and t = 0x8000 (one half), r becomes 100.
        int r = (int)((long)(dr << 16) * t >> 16);
        int g = (int)((long)(dg << 16) * t >> 16);
        int b = (int)((long)(db << 16) * t >> 16);

        r =   (r >> 16);
        g =   (g >> 16);
        b =   (b >> 16);

        r += (rgb0 >> 16) & 255;
        g += (rgb0 >> 8) & 255;
        b += (rgb0 >> 0) & 255;

        // Each channel is masked to 8 bits, so a t outside 0..1<<16 wraps rather than clamps; the
        // result is always opaque.
        return 0xff000000 | ((r & 255) << 16) | ((g & 255) << 8) | (b & 255);
    }


    /**
     * Multiplies channels as fractions of 256, e.g. 255*255>>8 = 254, so white on white loses one
     * step. Input alpha is dropped and the result is opaque.
     */
    public static final int modulateColour( int rgb0, int rgb1 )
    {
        int r = (((rgb1 >> 16) & 255) * ((rgb0 >> 16) & 255)) >> 8;
        int g = (((rgb1 >> 8) & 255)  * ((rgb0 >> 8) & 255))  >> 8;
        int b = (((rgb1 >> 0) & 255)  * ((rgb0 >> 0) & 255))  >> 8;

        return 0xff000000 | ((r & 255) << 16) | ((g & 255) << 8) | (b & 255);
    }


    /**
     * Same arithmetic as lerpColour, but the alpha byte is interpolated too instead of being
     * forced opaque.
     */
    public static final int lerpColourWithAlpha( int t, int rgb0, int rgb1 )
    {
        int dr = (rgb1 >> 16) & 255;
        int dg = (rgb1 >> 8) & 255;
        int db = (rgb1 >> 0) & 255;
        int da = (rgb1 >> 24) & 255;
        dr -= (rgb0 >> 16) & 255;
        dg -= (rgb0 >> 8) & 255;
        db -= (rgb0 >> 0) & 255;
        da -= (rgb0 >> 24) & 255;

        int r = (int)((long)(dr << 16) * t >> 16);
        int g = (int)((long)(dg << 16) * t >> 16);
        int b = (int)((long)(db << 16) * t >> 16);
        int a = (int)((long)(da << 16) * t >> 16);

        r =   (r >> 16);
        g =   (g >> 16);
        b =   (b >> 16);
        a =   (a >> 16);

        r += (rgb0 >> 16) & 255;
        g += (rgb0 >> 8) & 255;
        b += (rgb0 >> 0) & 255;
        a += (rgb0 >> 24) & 255;

        return ((a & 255) << 24) | ((r & 255) << 16) | ((g & 255) << 8) | (b & 255);
    }


    // Box-filter resample: each destination pixel averages the source pixels it covers.
    public static final int[] resampleImage( javax.microedition.lcdui.j2meImage src, int dst_width, int dst_height )
    {
        if ( src == null ) return null;

        final int src_width = src.getWidth(), src_height = src.getHeight();

        int[] dst_rgb;
        try
        {
            int[] src_rgb = new int[src_width * src_height];
            if ( src_rgb == null ) return null;
            src.getRGB( src_rgb, 0, src_width, 0, 0, src_width, src_height );

            dst_rgb = new int[dst_width * dst_height];

            // Source pixels per destination pixel in 16.16, i.e. src_width*65536/dst_width. A zero
            // destination size throws ArithmeticException, which the catch turns into null.
            final int fp_scale_x = (int)((long)(src_width << 16) * (1 << 16) / (dst_width << 16));
            final int fp_scale_y = (int)((long)(src_height << 16) * (1 << 16) / (dst_height << 16));

            int x, y, x0, y0;
            for ( y = 0; y < dst_height; ++y )
            {
                for ( x = 0; x < dst_width; ++x )
                {
                    int c, a;
                    long r, g, b;
                    r = g = b = a = 0;
                    // Destination pixel x covers source columns from x*scale>>16 up to, but not
                    // including, (x+1)*scale>>16. Shrinking 4 to 2 gives scale 2<<16, so x = 1
                    // averages columns 2 and 3; a counts the pixels summed.
                    for ( y0 = (y * fp_scale_y) >> 16; y0 < ((y + 1) * fp_scale_y) >> 16; ++y0 )
                    {
                        for ( x0 = (x * fp_scale_x) >> 16; x0 < ((x + 1) * fp_scale_x) >> 16; ++x0 )
                        {
                            c = src_rgb[y0 * src_width + x0];
                            r += (c >> 16) & 255;
                            g += (c >> 8) & 255;
                            b += (c >> 0) & 255;
                            ++a;
                        }
                    }

                    // When enlarging, a span can be empty. Growing 2 to 4 gives scale 0.5, so x =
                    // 0 covers 0 to 0, and the source pixel at the span start is copied instead.
                    if ( a == 0 )
                    {
                        y0 = (y * fp_scale_y) >> 16;
                        x0 = (x * fp_scale_x) >> 16;
                        c = src_rgb[y0 * src_width + x0];
                        r = (c >> 16) & 255;
                        g = (c >> 8) & 255;
                        b = (c >> 0) & 255;
                        ++a;
                    }

                    r /= a;
                    g /= a;
                    b /= a;

                    // Source alpha is not averaged, so every output pixel is opaque.
                    c = 0xff & (int)b;
                    c |= 0xff00 & ((int)g << 8);
                    c |= 0xff0000 & ((int)r << 16);
                    c |= 0xff000000;

                    dst_rgb[y * dst_width + x] = c;
                }
            }
        }
        catch ( Exception e ) { return null; }

        return dst_rgb;
    }


    /**
     * Tints the PNG palette in place by scaling each entry's channels by colour's as fractions of
     * 256, then rewrites the chunk CRC. The array must hold a PLTE chunk, and the search matches
     * only the first three type letters.
     */
    public void colourizePng( byte[] png_file, int colour )
    {

            // Find the palette block
            int pal_offset = 0;
            int i = 0;
            // Stopping four bytes short keeps the i+2 reads in range.
            for ( i = 0; i < png_file.length - 4; ++i )
            {
                if ( png_file[i] == (byte)('P') && png_file[i + 1] == (byte)('L') && png_file[i + 2] == (byte)('T') )
                {
                    pal_offset = i;
                    break;
                }
            }

            // The four bytes before the chunk type hold its big-endian data length.
            int pal_len = (png_file[pal_offset - 4] & 255) << 24;
            pal_len |= (png_file[pal_offset - 3] & 255) << 16;
            pal_len |= (png_file[pal_offset - 2] & 255) << 8;
            pal_len |= (png_file[pal_offset - 1] & 255) << 0;

            // Skips the 4-byte type so pal_offset points at the first RGB triple; pal_len/3
            // entries follow.
            pal_offset += 4;

            int cr = (colour >> 16) & 255;
            int cg = (colour >> 8) & 255;
            int cb = (colour >> 0) & 255;

            for ( i = pal_offset; i < pal_offset + pal_len; i += 3 )
            {
                int r = (int)(png_file[i + 0]) & 255;
                int g = (int)(png_file[i + 1]) & 255;
                int b = (int)(png_file[i + 2]) & 255;

                r = (r * cr) >> 8;
                g = (g * cg) >> 8;
                b = (b * cb) >> 8;

                png_file[i + 0] = (byte)r;
                png_file[i + 1] = (byte)g;
                png_file[i + 2] = (byte)b;
            }

            // A PNG chunk CRC covers type and data, so it starts 4 bytes back and spans pal_len+4
            // bytes. The CRC is stored big-endian right after the data.
            CRC32 crc32 = new CRC32();
            crc32.update( png_file, pal_offset - 4, pal_len + 4 );
            int crc = (int)crc32.getValue();
            i = pal_offset + pal_len;
            png_file[i + 0] = (byte)(crc >>> 24);
            png_file[i + 1] = (byte)(crc >>> 16);
            png_file[i + 2] = (byte)(crc >>> 8);
            png_file[i + 3] = (byte)(crc);
    }



    /**
     * Standard luma weights divided by 3. With the >>16 in createDarkImage they act as 16.16
     * fractions, so a grey level comes out near a third of the luma; white gives about 85.
     */
    public static final int rgbToGreyR = FixedPoint.stringToFP( "0.30" ) / 3;
    public static final int rgbToGreyG = FixedPoint.stringToFP( "0.59" ) / 3;
    public static final int rgbToGreyB = FixedPoint.stringToFP( "0.11" ) / 3;


    /**
     * Returns a new opaque w by h image of the region at (x0, y0), desaturated and darkened. Any
     * exception, such as a region outside the source, gives null.
     */
    public static final j2meImage createDarkImage( j2meImage image, int x0, int y0, int w, int h )
    {
        j2meImage img = null;

        try
        {
            final int area = w * h;

            int[] array = new int[area];

            if ( array == null ) return null;

            image.getRGB( array, 0, w, x0, y0, w, h );

            for ( int i = 0; i < area; ++i )
            {
                int col = array[i];

                int r = (col >> 16) & 255;
                int g = (col >> 8) & 255;
                int b = (col ) & 255;

                int a = r * rgbToGreyR + g * rgbToGreyG + b * rgbToGreyB;
                a >>= 16;

                col = 0xff000000 | ((a & 255) << 16) | ((a & 255) << 8) | (a & 255);

                // t = 1<<16>>2 is one quarter, so the pixel keeps 25% of its original colour and
                // 75% of the dim grey. In the white example, about 85 rises to about 127.
                col = lerpColour( 1 << 16 >> 2, col, array[i] );

                r = (col >> 16) & 255;
                g = (col >> 8) & 255;
                b = (col ) & 255;

                // r - r/4 scales each channel to three quarters, so the white example's 127 ends
                // near 95.
                r = 255 & (r - (r >> 2));
                g = 255 & (g - (g >> 2));
                b = 255 & (b - (b >> 2));

                col = 0xff000000 | (r << 16) | (g << 8) | b;

                array[i] = col;

            }

            // With processAlpha false the array's alpha bytes are ignored and the image is opaque.
            img = j2meImage.createRGBImage( array, w, h, false );

        }
        catch ( Exception e ) { return null; }

        return img;
    }
}

/*
 * Records one debug shape in world coordinates and draws it later on a Graphics. The static Create
 * helpers fill the fields of a new instance, and paint dispatches on primType to the matching
 * private draw method. Each draw method maps positions to screen through
 * TiledLevel.worldToScreenPos, and extents through worldToScreenScale, then strokes lines or lays
 * out text. Rotations use FixedPoint.sinLut with 16.16 products shifted right by 16 and angles
 * wrapped to 24 bits. The two static scratch arrays hold the intermediate coordinates for every
 * instance.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import javax.microedition.lcdui.Graphics;

class DebugPrimitive
{
    //set of debug drawing primitives
    public static final int ePrimPoint                  = 0;
    public static final int ePrimCross                  = 1;
    public static final int ePrimLine                   = 2;
    public static final int ePrimArrow                  = 3;
    public static final int ePrimCircle                 = 4;
    public static final int ePrimRectAA                 = 5;
    public static final int ePrimRectRot                = 6;
    public static final int ePrimText                   = 7;
    
    //scratch space which is filled with some of the params before each draw call
    public static int []    tempPos = new int[2];
    /**
     * Both scratch arrays are static, so every instance overwrites the same storage during paint,
     * and painting of different primitives must not interleave.
     */
    public static int []    tempPos2 = new int[2];

    /**
     * Selects the draw method that paint calls; a value outside the listed constants draws
     * nothing.
     */
    public int              primType;
    public int []           p0 = new int[2];
    /**
     * Its meaning depends on primType: the end point for lines and arrows, the half-length on both
     * axes for crosses, and the width and height for both rectangle kinds.
     */
    public int []           p1 = new int[2];
    public int              rot;
    /**
     * Pixel half-length for points, head length in world units for arrows, and radius in world
     * units for circles.
     */
    public int              r;
    public int              color;
    /**
     * The number of straight segments used to approximate a circle.
     */
    public int              divisions;
    public String           text = null;
    
    public DebugPrimitive()
    {
        text = null;
    }
    
    public void delete()
    {
        text = null; //not really necc for j2me
    }

    /**
     * Every Create helper obtains its instance here, so allocation is done in one place.
     */
    private static DebugPrimitive allocate()
    {
        return new DebugPrimitive();
    }

    public void paint(Graphics g)
    {
        switch (primType)
        {
            case DebugPrimitive.ePrimPoint:
            {
                drawPoint(g);
                break;
            }
            case DebugPrimitive.ePrimCross:
            {
                drawCross(g);
                break;
            }
            case DebugPrimitive.ePrimLine:
            {
                drawLine(g);
                break;
            }
            case DebugPrimitive.ePrimArrow:
            {
                drawArrow(g);
                break;
            }
            case DebugPrimitive.ePrimCircle:
            {
                drawCircle(g);
                break;
            }
            case DebugPrimitive.ePrimRectAA:
            {
                drawRectAA(g);
                break;
            }
            case DebugPrimitive.ePrimRectRot:
            {
                drawRectRot(g);
                break;
            }
            case DebugPrimitive.ePrimText:
            {
                drawText(g);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Here r is used directly as pixels, not scaled from world units; with r = 3 each stroke runs
     * from centre-3 to centre+2, six pixels.
     */
    private void drawPoint(Graphics g)
    {
        TiledLevel.worldToScreenPos(tempPos, p0);    
        g.setColor(color);
        //draw a cross of half width
        g.drawLine(tempPos[0]-r, tempPos[1], tempPos[0]+r-1, tempPos[1]);
        g.drawLine(tempPos[0], tempPos[1]-r, tempPos[0], tempPos[1]+r-1);
    }

    private void drawCross(Graphics g)
    {
        TiledLevel.worldToScreenPos(tempPos, p0);    
        // p1 holds the arm half-length in world units, so it is scaled as a size rather than
        // mapped as a position.
        TiledLevel.worldToScreenScale(tempPos2, p1);
        //draw a line of full width (ie (p0->p1-p0) each way from p0
        g.setColor(color);
        g.drawLine(tempPos[0]-tempPos2[0], tempPos[1], tempPos[0]+tempPos2[0], tempPos[1]);
        g.drawLine(tempPos[0], tempPos[1]-tempPos2[1], tempPos[0], tempPos[1]+tempPos2[1]);
    }

    private void drawLine(Graphics g)
    {
        TiledLevel.worldToScreenPos(tempPos, p0);    
        TiledLevel.worldToScreenPos(tempPos2, p1);
        g.setColor(color);
        g.drawLine(tempPos[0], tempPos[1], tempPos2[0], tempPos2[1]);
    }

    private void drawArrow(Graphics g)
    {
        int dx, dy, px, py;
        int fpPointAng, fpCos, fpSin;
        TiledLevel.worldToScreenPos(tempPos, p0);
        TiledLevel.worldToScreenPos(tempPos2, p1);
        //draw line from p0 to p1
        g.setColor(color);
        g.drawLine(tempPos[0], tempPos[1], tempPos2[0], tempPos2[1]);
        //draw sloping line off the end
        //establish direction pointing back along the arrow
        tempPos[0] = p0[0] - p1[0];
        tempPos[1] = p0[1] - p1[1];
        VecMath.norm2d(tempPos, tempPos);
        //threshold out very small normals at end of vector (as this would produce no directional info)
        if (tempPos[0] > -16 && tempPos[0] < 16 && tempPos[1] > -16 && tempPos[1] < 16)
            tempPos[1] = 65536;
        // The 16.16 unit direction is scaled to the head length in world units.
        tempPos[0] = (int)(((long)tempPos[0]*(long)r) >> 16);
        tempPos[1] = (int)(((long)tempPos[1]*(long)r) >> 16);
        dx = tempPos[0];
        dy = tempPos[1];
        // The tip's screen position is saved in px and py because tempPos2 is reused below for the
        // rotated world points.
        px = tempPos2[0];
        py = tempPos2[1];
        //rotate one way for the first head line
        fpPointAng = 1310720;
        fpCos = FixedPoint.sinLut(4194304 + fpPointAng);
        fpSin = FixedPoint.sinLut(fpPointAng);
        // The back direction (dx, dy) is rotated about the tip p1 in world space, and only then
        // mapped to screen.
        tempPos2[0] = p1[0] + (int)(((long)dx*(long)fpCos) >> 16) - (int)(((long)dy*(long)fpSin) >> 16);
        tempPos2[1] = p1[1] + (int)(((long)dx*(long)fpSin) >> 16) + (int)(((long)dy*(long)fpCos) >> 16);
        TiledLevel.worldToScreenPos(tempPos, tempPos2);    
        g.drawLine(px, py, tempPos[0], tempPos[1]);
        //rotate the other way for the second head line
        fpPointAng = -fpPointAng & 0xffffff;
        fpCos = FixedPoint.sinLut(4194304 + fpPointAng);
        fpSin = FixedPoint.sinLut(fpPointAng);
        tempPos2[0] = p1[0] + (int)(((long)dx*(long)fpCos) >> 16) - (int)(((long)dy*(long)fpSin) >> 16);
        tempPos2[1] = p1[1] + (int)(((long)dx*(long)fpSin) >> 16) + (int)(((long)dy*(long)fpCos) >> 16);
        TiledLevel.worldToScreenPos(tempPos, tempPos2);    
        g.drawLine(px, py, tempPos[0], tempPos[1]);
    }

    private void drawCircle(Graphics g)
    {
        int fpAng, fpStep;
        int firstX, firstY, oldX, oldY;
        int i;
        fpAng = 0;
        // A full turn is 16777216 angle units, so 8 divisions step by 2097152 each; divisions must
        // be positive, because zero makes this division throw ArithmeticException.
        fpStep = 16777216 / divisions;
        oldX = 0;
        oldY = 0;
        firstX = 0;
        firstY = 0;
        int fpCos;
        int fpSin;
        g.setColor(color);
        for (i=0; i < divisions; i++)
        {
            fpCos = FixedPoint.sinLut(4194304 + fpAng);    
            fpSin = FixedPoint.sinLut(fpAng);    
            // Each vertex is found in world space at radius r from p0, and only then mapped to the
            // screen.
            tempPos2[0] = p0[0] + (int)(((long)r*(long)fpCos) >> 16);
            tempPos2[1] = p0[1] + (int)(((long)r*(long)fpSin) >> 16);
            TiledLevel.worldToScreenPos(tempPos, tempPos2);    
            // The first vertex has no predecessor, so it is only remembered, to close the loop
            // after the last segment.
            if (i > 0)
                g.drawLine(tempPos[0], tempPos[1], oldX, oldY);
            else
            {
                firstX = tempPos[0];
                firstY = tempPos[1];
            }
            oldX = tempPos[0];
            oldY = tempPos[1];
            fpAng = (fpAng+fpStep) & 0xffffff;
        }
        //finish circle (add last line to complete loop)
        g.drawLine(firstX, firstY, oldX, oldY);
    }

    private void drawRectAA(Graphics g)
    {
        int x0, x1, y0, y1;
        TiledLevel.worldToScreenPos(tempPos, p0);    
        // p0 is the top-left corner and p1 is scaled as a size; with a screen corner of (10,20)
        // and a scaled size of (4,6) the edges run x 10..14 and y 20..26.
        TiledLevel.worldToScreenScale(tempPos2, p1);
        g.setColor(color);
        x0 = tempPos[0];   
        x1 = x0 + tempPos2[0];
        y0 = tempPos[1];   
        y1 = y0 + tempPos2[1];
        g.drawLine(x0, y0, x1, y0);    
        g.drawLine(x0, y1, x1, y1);    
        g.drawLine(x0, y0, x0, y1);    
        g.drawLine(x1, y0, x1, y1);    
    }

    private void drawRectRot(Graphics g)
    {
        int fpCos, fpSin;
        int tlx, tly, trx, _try, blx, bly, brx, bry;  
        int cx, cy, rx, ry;
        TiledLevel.worldToScreenPos(tempPos, p0);    
        // Unlike drawRectAA, p0 is the centre here.
        TiledLevel.worldToScreenScale(tempPos2, p1);
        g.setColor(color);
        fpCos = FixedPoint.sinLut(4194304 + rot);
        fpSin = FixedPoint.sinLut(rot);
        cx = tempPos[0];   
        cy = tempPos[1];   
        // These are half extents in screen pixels; the shift rounds odd sizes down, so a width of
        // 5 gives rx = 2.
        rx = tempPos2[0] >> 1;
        ry = tempPos2[1] >> 1;
        // Each corner is (±rx, ±ry) rotated by rot and offset from the centre; for an unrotated
        // box (sin 0, cos 1.0) the corners reduce to cx±rx, cy±ry.
        tlx = cx + (int)(((long)-rx*(long)fpCos) >> 16) - (int)(((long)-ry*(long)fpSin) >> 16);
        tly = cy + (int)(((long)-rx*(long)fpSin) >> 16) + (int)(((long)-ry*(long)fpCos) >> 16);
        trx = cx + (int)(((long)rx*(long)fpCos) >> 16) - (int)(((long)-ry*(long)fpSin) >> 16);
        _try = cy + (int)(((long)rx*(long)fpSin) >> 16) + (int)(((long)-ry*(long)fpCos) >> 16);
        blx = cx + (int)(((long)-rx*(long)fpCos) >> 16) - (int)(((long)ry*(long)fpSin) >> 16);
        bly = cy + (int)(((long)-rx*(long)fpSin) >> 16) + (int)(((long)ry*(long)fpCos) >> 16);
        brx = cx + (int)(((long)rx*(long)fpCos) >> 16) - (int)(((long)ry*(long)fpSin) >> 16);
        bry = cy + (int)(((long)rx*(long)fpSin) >> 16) + (int)(((long)ry*(long)fpCos) >> 16);
        // The top and bottom edges come first, then the left and right.
        g.drawLine(tlx, tly, trx, _try);    
        g.drawLine(blx, bly, brx, bry);    
        g.drawLine(tlx, tly, blx, bly);    
        g.drawLine(trx, _try, brx, bry);
    }

    private void drawText(Graphics g)
    {
        TiledLevel.worldToScreenPos(tempPos, p0);
        // A new TextLayout is built on every paint, anchored at the screen position, with a clip
        // of half the display width and height.
        TextLayout tl = new TextLayout();
        tl.iLayoutFlags = 0;
        tl.clearText();
        tl.clipRect.x0 = (short)tempPos[0];
        tl.clipRect.y0 = (short)tempPos[1];
        tl.clipRect.w = (short)(BaseScreen.displayWidth >> 1);
        tl.clipRect.h = (short)(BaseScreen.displayHeight >> 1);
        tl.formatText(FrontEnd.fontSmall, text);
        tl.layout();
        tl.paint(g);
    }

    /*
     * Static primitive creation helpers
     * Note, in all cases, p0 represents the start coordinate in worldspace.
     */
    public static DebugPrimitive CreatePoint(int []_p0, int _r, int _color)
    {
        DebugPrimitive p = allocate();
        p.primType = DebugPrimitive.ePrimPoint;
        // The coordinates are copied into the primitive's own arrays, so later changes to the
        // caller's array do not move it.
        p.p0[0] = _p0[0];
        p.p0[1] = _p0[1];
        p.r = _r;
        p.color = _color;
        return p;
    }

    //note, this is actually half the length drawn (when two extreme points are resolved it is the full length from p0)
    public static DebugPrimitive CreateCross(int []_p0, int _r, int _color)
    {
        DebugPrimitive p = allocate();
        p.primType = DebugPrimitive.ePrimCross;
        p.p0[0] = _p0[0];
        p.p0[1] = _p0[1];
        // _r is stored in both components of p1, giving equal arm lengths on x and y.
        p.p1[0] = _r;
        p.p1[1] = _r;
        p.color = _color;
        return p;
    }

    public static DebugPrimitive CreateLine(int []_p0, int []_p1, int _color)
    {
        DebugPrimitive p = allocate();
        p.primType = DebugPrimitive.ePrimLine;
        p.p0[0] = _p0[0];
        p.p0[1] = _p0[1];
        p.p1[0] = _p1[0];
        p.p1[1] = _p1[1];
        p.color = _color;
        return p;
    }

    public static DebugPrimitive CreateArrow(int []_p0, int []_p1, int headLength, int _color)
    {
        DebugPrimitive p = allocate();
        p.primType = DebugPrimitive.ePrimArrow;
        p.p0[0] = _p0[0];
        p.p0[1] = _p0[1];
        p.p1[0] = _p1[0];
        p.p1[1] = _p1[1];
        // headLength is stored in r, which drawArrow reads as the length of each head stroke in
        // world units.
        p.r = headLength;
        p.color = _color;
        return p;
    }

    public static DebugPrimitive CreateCircle(int []_p0, int _r, int _divisions, int _color)
    {
        DebugPrimitive p = allocate();
        p.primType = DebugPrimitive.ePrimCircle;
        p.p0[0] = _p0[0];
        p.p0[1] = _p0[1];
        p.r = _r;
        p.divisions = _divisions;
        p.color = _color;
        return p;
    }

    public static DebugPrimitive CreateRectAA(int []rect, int _color)
    {
        //rect holds x, y, width, height (width and height are added to x, y when drawn)
        DebugPrimitive p = allocate();
        p.primType = DebugPrimitive.ePrimRectAA;
        p.p0[0] = rect[0];
        p.p0[1] = rect[1];
        p.p1[0] = rect[2];
        p.p1[1] = rect[3];
        p.color = _color;
        return p;
    }

    public static DebugPrimitive CreateRectRot(int []centre, int []dimensions, int _rot, int _color)
    {
        DebugPrimitive p = allocate();
        p.primType = DebugPrimitive.ePrimRectRot;
        p.p0[0] = centre[0];
        p.p0[1] = centre[1];
        // These are the full width and height; drawRectRot halves them after scaling.
        p.p1[0] = dimensions[0];
        p.p1[1] = dimensions[1];
        p.rot = _rot;
        p.color = _color;
        return p;
    }

    public static DebugPrimitive CreateText(int []_p0, String _text)
    {
        DebugPrimitive p = allocate();
        p.primType = DebugPrimitive.ePrimText;
        p.p0[0] = _p0[0];
        p.p0[1] = _p0[1];
        // color is left at 0 here, because drawText never reads it.
        p.text = _text;
        return p;
    }
}

/*
 * Renders one frame by walking the pending draw list and merging runs of similar adjacent elements
 * into single OpenGL ES draw calls. onDrawFrame lets the game view process, applies texture
 * uploads and deletions, then reads each element in order. For lines, triangles and SpriteEx runs,
 * a get*BatchLength helper measures how many following elements can share one call, and the
 * matching plural draw method fills the shared scratch arrays and buffers and returns how many
 * elements it drew. The loop advances its index by that count, so elements past a draw cap start
 * the next batch. Blend-mode entries in the list change GL blend state between draws.
 */
package javax.microedition.midlet;

import android.content.Context;

import com.dorbeno.j2me.lib.sys.FixedPoint;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.lcdui.game.BlendMode;
import javax.microedition.lcdui.game.Line2D;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.SpriteEx;
import javax.microedition.lcdui.game.Triangle2D;
import javax.microedition.lcdui.game.Triangle2DVertexColoured;

public class BatchGLRenderer extends SimpleGLRenderer
{
	public BatchGLRenderer(Context context, GLGameView gameview)
	{
		super(context, gameview);
	}
	
    @Override
    public void onDrawFrame(GL10 gl)
    {
    	loadingTextures = false;

		// The game view is processed before texture uploads and deletions are applied, so images
		// it adds or removes this frame take effect before anything is drawn.
		mGameView.process();        	
    	
    	processImageUploadAndDeletions(gl);

    	if(vecPending != null)
    	{
		    // Normal translation mode
		    gl.glMatrixMode(GL10.GL_MODELVIEW);
		
		    // By default blend, but also remember to reset the state for each frame!
		    last_blend_mode = -1;
		    // last_blend_mode is set to -1 first, so this call cannot match a cached mode and
		    // always reapplies normal blending at the start of the frame.
		    setGLBlendMode(gl, BlendMode.BLEND_NORMAL);
		    // Marking the GL state unknown makes the first draw of the frame set up its own state,
		    // whatever the previous frame left behind.
		    glState = cGLStateUnknown;
		        		
		    // Render all elements to screen from the pending list
		    for(int i=0; i<vecPending.size(); ++i)
		    {
		    	Object element = vecPending.elementAt(i);
		    	if(element instanceof Sprite)
		    	{
		    		// The computed length is not used, so each Sprite is drawn with its own
		    		// drawSprite call.
		    		getSpriteBatchLength(i);
	    			drawSprite(gl, (Sprite)element);
		    	}
		    	else if(element instanceof SpriteEx)
		    	{
		    		int batchlength = getSpriteExBatchLength(i);
		    		if(batchlength == 1)
		    		{
	    				drawSpriteEx(gl, (SpriteEx)element);
		    		}
		    		else
		    		{
	    				// The draw returns how many elements it consumed, and the loop's ++i adds
	    				// one more, so i lands on the first element not yet drawn. For example, a
	    				// run of 5 with 5 drawn moves i from 3 to 8.
	    				i += (drawSpriteExs(gl, i, batchlength) - 1);
		    		}
		    	}
		    	else if(element instanceof Line2D)
		    	{
		    		int batchlength = getLineBatchLength(i);
		    		if(batchlength == 1)
		    		{
		    			drawLine2D(gl, (Line2D)element);
		    		}
		    		else
		    		{
		    			i += (drawLines2D(gl, i, batchlength) - 1);
		    		}
		    	}
		    	else if(element instanceof Triangle2D)
		    	{
		    		int batchlength = getTriangleBatchLength(i);
		    		if(batchlength == 1)
		    		{
		    			drawTriangle2D(gl, (Triangle2D)element);
		    		}
		    		else
		    		{
		    			i += (drawTriangles2D(gl, i, batchlength) - 1);
		    		}
		    	}
		    	else if(element instanceof Triangle2DVertexColoured)
		    	{
		    		int batchlength = getTriangleVertexColouredBatchLength(i);
		    		if(batchlength == 1)
		    		{
		    			drawTriangle2DVertexColoured(gl, (Triangle2DVertexColoured)element);
		    		}
		    		else
		    		{
		    			i += (drawTriangles2DVertexColoured(gl, i, batchlength) - 1);
		    		}
		    	}
		    	else if(element instanceof BlendMode)
		    	{
		    		// Blend entries sit in the list between drawables, so a state change takes
		    		// effect only for elements queued after it.
		    		setGLBlendMode(gl, ((BlendMode)element).blendMode);
		    	}
		    } //for
    	} //if
	} //onDrawFrame
	
	/**
	 * Counts consecutive lines from index that share a colour and where each starts at the
	 * previous line's end point, so they form one connected strip. For example, (0,0)-(10,0),
	 * (10,0)-(10,10), then a non-line gives 2. The loop returns as soon as it finds a non-matching
	 * element, and 1 is returned when the loop reaches the end of the list without one.
	 */
	private int getLineBatchLength(int index)
	{
		Object element = vecPending.elementAt(index);
		Line2D line2d = (Line2D)element;
		int colour = line2d.colour;
		int lastx = line2d.x1;
		int lasty = line2d.y1;
		
		for(int i=index+1; i<vecPending.size(); ++i)
		{
			element = vecPending.elementAt(i);
			if(element instanceof Line2D)
			{
				line2d = (Line2D)element;
				if((line2d.colour == colour) && (line2d.x0 == lastx) && (line2d.y0 == lasty))
				{
					lastx = line2d.x1;
					lasty = line2d.y1;
					continue;
				}
			}				
			return (i-index);
		}
		return 1;
	}

	/**
	 * Counts consecutive Triangle2D elements with the same colour as the one at index, because a
	 * batch is drawn with a single colour. The loop stops at the first element that differs.
	 */
	private int getTriangleBatchLength(int index)
	{
		Object element = vecPending.elementAt(index);
		Triangle2D triangle2d = (Triangle2D)element;
		int colour = triangle2d.colour;
		
		for(int i=index+1; i<vecPending.size(); ++i)
		{
			element = vecPending.elementAt(i);
			if(element instanceof Triangle2D)
			{
				triangle2d = (Triangle2D)element;
				if(triangle2d.colour == colour)
				{
					continue;
				}
			}				
			return (i-index);
		}
		return 1;
	}

	/**
	 * A run breaks only on an element of another type, because each vertex carries its own colour.
	 */
	private int getTriangleVertexColouredBatchLength(int index)
	{
		Object element = vecPending.elementAt(index);
		
		for(int i=index+1; i<vecPending.size(); ++i)
		{
			element = vecPending.elementAt(i);
			if(element instanceof Triangle2DVertexColoured)
			{
				continue;
			}				
			return (i-index);
		}
		return 1;
	}

	/**
	 * Sprites batch only with the same texture resource and tint value, since a call binds one
	 * texture and one colour.
	 */
	private int getSpriteBatchLength(int index)
	{
		Object element = vecPending.elementAt(index);
		Sprite sprite = (Sprite)element;
		int textureID = sprite.image.resourceID;
		int colour = sprite.c;
		
		for(int i=index+1; i<vecPending.size(); ++i)
		{
			element = vecPending.elementAt(i);
			if(element instanceof Sprite)
			{
				sprite = (Sprite)element;
				if((sprite.image.resourceID == textureID) && (sprite.c == colour))
				{
					continue;
				}
			}				
			return (i-index);
		}
		return 1;
	}

	/**
	 * Same matching rule as for Sprite, applied to SpriteEx, whose batches are drawn by
	 * drawSpriteExs.
	 */
	private int getSpriteExBatchLength(int index)
	{
		Object element = vecPending.elementAt(index);
		SpriteEx sprite = (SpriteEx)element;
		int textureID = sprite.image.resourceID;
		int colour = sprite.c;
		
		for(int i=index+1; i<vecPending.size(); ++i)
		{
			element = vecPending.elementAt(i);
			if(element instanceof SpriteEx)
			{
				sprite = (SpriteEx)element;
				if((sprite.image.resourceID == textureID) && (sprite.c == colour))
				{
					continue;
				}
			}				
			return (i-index);
		}
		return 1;
	}

	/**
	 * Draws a connected run as one GL_LINE_STRIP. The first line's start point is followed by each
	 * line's end point, so n lines need n+1 vertices. Y is flipped as viewHeight minus y.
	 */
	private int drawLines2D(GL10 gl, int index, int length)
	{
		if(glState != cGLStateLine)
		{
			setGLState(gl, cGLStateLine);
		}		
		Line2D line = (Line2D)vecPending.elementAt(index);
		setGLColor(gl, line.colour);
		
		// Caps the run so that length+1 vertices, at three floats each, never exceed
		// cMaxPolygonsPerDraw*3 entries of line_pts.
		if((length+1) > (cMaxPolygonsPerDraw*3))
		{
		    length = (cMaxPolygonsPerDraw*3)-1;
		}
		
	    int num = 0;
	    Line2D e = null;
	    line_pts[num++] = line.x0;
	    line_pts[num++] = viewHeight-line.y0;
	    line_pts[num++] = 0;
		for(int i=0; i<length; ++i)
		{
		    e = (Line2D)vecPending.elementAt(index+i);
		    line_pts[num++] = e.x1;
		    line_pts[num++] = viewHeight-e.y1;
		    line_pts[num++] = 0;
		}

	    int totalVertsToDraw = (num/3);

	    vertexBuffer.position(0);
	    vertexBuffer.put(line_pts, 0, num);
	    vertexBuffer.position(0);

	    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
	    gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, totalVertsToDraw);

	    // Vertices minus one equals the number of lines drawn. This is the count the caller uses
	    // to skip the rest of the run.
	    return (totalVertsToDraw-1);
	}

	/**
	 * Fills triangle_pts with three vertices per triangle and draws them all in one GL_TRIANGLES
	 * call using the first triangle's colour. The batch helper has ensured that every triangle in
	 * the run shares that colour.
	 */
	private int drawTriangles2D(GL10 gl, int index, int length)
	{
		Triangle2D triangle = (Triangle2D)vecPending.elementAt(index);
		
		if(glState != cGLStateLine)
		{
			setGLState(gl, cGLStateLine);
		}
		
		setGLColor(gl, triangle.colour);

		if(length > cMaxPolygonsPerDraw)
		{
			length = cMaxPolygonsPerDraw;
		}
		
		int num = 0;
		for(int i=0; i<length; ++i)
		{
			triangle = (Triangle2D)vecPending.elementAt(index+i);
		    triangle_pts[num++] = triangle.x0;
		    triangle_pts[num++] = viewHeight-triangle.y0;
		    triangle_pts[num++] = 0;
		    triangle_pts[num++] = triangle.x1;
		    triangle_pts[num++] = viewHeight-triangle.y1;
		    triangle_pts[num++] = 0;
		    triangle_pts[num++] = triangle.x2;
		    triangle_pts[num++] = viewHeight-triangle.y2;
		    triangle_pts[num++] = 0;
			
		}

	    vertexBuffer.position(0);
	    vertexBuffer.put(triangle_pts, 0, num);
	    vertexBuffer.position(0);

	    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

	    gl.glDrawArrays(GL10.GL_TRIANGLES, 0, num/3);
	    
	    // Nine floats per triangle, so this is the number of triangles actually drawn. It can be
	    // smaller than the run when the cap applied, and the remainder is then handled on later
	    // loop iterations.
	    return (num/9);
	}

	/**
	 * Like drawTriangles2D, but it also builds a per-vertex RGBA float array in vcBuffer alongside
	 * the positions.
	 */
	private int drawTriangles2DVertexColoured(GL10 gl, int index, int length)
	{
		Triangle2DVertexColoured triangle = (Triangle2DVertexColoured)vecPending.elementAt(index);
			
		if(glState != cGLStateLineVertexColoured)
		{
			setGLState(gl, cGLStateLineVertexColoured);
		}
			
		if(length > cMaxPolygonsPerDraw)
		{
			length = cMaxPolygonsPerDraw;
		}

		int num = 0, nc = 0;
		for(int i=0; i<length; ++i)
		{
			triangle = (Triangle2DVertexColoured)vecPending.elementAt(index+i);
			// Each packed colour is read low byte first, and the four bytes become the four colour
			// components in that order, each divided by 255 to give a 0 to 1 float.
			colour_pts[nc++] = (triangle.c0 & 0xff) / 255.0f;
			colour_pts[nc++] = ((triangle.c0 >> 8) & 0xff) / 255.0f;
			colour_pts[nc++] = ((triangle.c0 >> 16) & 0xff) / 255.0f;
			colour_pts[nc++] = ((triangle.c0 >> 24) & 0xff) / 255.0f;
			colour_pts[nc++] = (triangle.c1 & 0xff) / 255.0f;
			colour_pts[nc++] = ((triangle.c1 >> 8) & 0xff) / 255.0f;
			colour_pts[nc++] = ((triangle.c1 >> 16) & 0xff) / 255.0f;
			colour_pts[nc++] = ((triangle.c1 >> 24) & 0xff) / 255.0f;
			colour_pts[nc++] = (triangle.c2 & 0xff) / 255.0f;
			colour_pts[nc++] = ((triangle.c2 >> 8) & 0xff) / 255.0f;
			colour_pts[nc++] = ((triangle.c2 >> 16) & 0xff) / 255.0f;
			colour_pts[nc++] = ((triangle.c2 >> 24) & 0xff) / 255.0f;
		    triangle_pts[num++] = triangle.x0;
		    triangle_pts[num++] = viewHeight-triangle.y0;
		    triangle_pts[num++] = 0;
		    triangle_pts[num++] = triangle.x1;
		    triangle_pts[num++] = viewHeight-triangle.y1;
		    triangle_pts[num++] = 0;
		    triangle_pts[num++] = triangle.x2;
		    triangle_pts[num++] = viewHeight-triangle.y2;
		    triangle_pts[num++] = 0;
		}

		vcBuffer.position(0);
		vcBuffer.put(colour_pts, 0, nc);
		vcBuffer.position(0);

		gl.glColorPointer(4, GL10.GL_FLOAT, 0, vcBuffer);

		vertexBuffer.position(0);
	    vertexBuffer.put(triangle_pts, 0, num);
	    vertexBuffer.position(0);

	    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

	    gl.glDrawArrays(GL10.GL_TRIANGLES, 0, num/3);
	    
	    return (num/9);
	}	
	
	/**
	 * Builds two triangles per axis-aligned sprite rectangle, reusing triangle_pts for positions
	 * and line_pts for texture coordinates. It is not reached from onDrawFrame, which draws
	 * Sprites one at a time.
	 */
	private int drawSprites(GL10 gl, int index, int length)
	{
		Sprite sprite = (Sprite)vecPending.elementAt(index);
		if(glState != cGLStateSpriteBatch)
		{
			setGLState(gl, cGLStateSpriteBatch);
		}
		setGLColor(gl, sprite.c);
				
		boolean valid = setGLTexture(gl, sprite.image);
		if(!valid)
		{
			// If the texture cannot be bound, the whole run is reported as consumed, so the caller
			// skips it and draws nothing.
			return length;
		}
			
	    int numv = 0, numu = 0;
		float opx = sprite.image.ooWidth;
		float opy = sprite.image.ooHeight;

		// Do each texture rect...
		float u0, v0, u1, v1;
		for(int i=0; i<length; ++i)
		{
			Sprite sprite0 = (Sprite)vecPending.elementAt(index+i);
						
			// Pixel offsets within the image are multiplied by its ooWidth and ooHeight to give
			// texture coordinates.
			u0 = sprite0.u * opx;
			v0 = sprite0.v * opy;
			u1 = (sprite0.u + sprite0.w) * opx;
			v1 = (sprite0.v + sprite0.h) * opy;
						
			triangle_pts[numv++] = sprite0.x;
			triangle_pts[numv++] = viewHeight-sprite0.y;
			triangle_pts[numv++] = 0;
			line_pts[numu++] = u0;
			line_pts[numu++] = v0;
			
			triangle_pts[numv++] = sprite0.x + sprite0.w;
			triangle_pts[numv++] = viewHeight-sprite0.y;
			triangle_pts[numv++] = 0;
			line_pts[numu++] = u1;
			line_pts[numu++] = v0;
			
			triangle_pts[numv++] = sprite0.x + sprite0.w;
			triangle_pts[numv++] = viewHeight-sprite0.y - sprite0.h;
			triangle_pts[numv++] = 0;
			line_pts[numu++] = u1;
			line_pts[numu++] = v1;
						
			triangle_pts[numv++] = sprite0.x;
			triangle_pts[numv++] = viewHeight-sprite0.y;
			triangle_pts[numv++] = 0;
			line_pts[numu++] = u0;
			line_pts[numu++] = v0;

			triangle_pts[numv++] = sprite0.x + sprite0.w;
			triangle_pts[numv++] = viewHeight-sprite0.y - sprite0.h;
			triangle_pts[numv++] = 0;
			line_pts[numu++] = u1;
			line_pts[numu++] = v1;
						
			triangle_pts[numv++] = sprite0.x;
			triangle_pts[numv++] = viewHeight-sprite0.y - sprite0.h;
			triangle_pts[numv++] = 0;
			line_pts[numu++] = u0;
			line_pts[numu++] = v1;
		}
				
		vertexBuffer.position(0);
		vertexBuffer.put(triangle_pts, 0, numv);
		vertexBuffer.position(0);

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

		uvBuffer.position(0);
		uvBuffer.put(line_pts, 0, numu);
		uvBuffer.position(0);

		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, uvBuffer);

		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, numv/3);
		
		// Eighteen floats per sprite (six vertices of three floats each), so this is the number of
		// sprites drawn.
		return (numv/18);
	}
	
	/**
	 * Draws a run of SpriteEx quads, each scaled and rotated about its own centre, with one
	 * texture and colour bind for the whole run.
	 */
	private int drawSpriteExs(GL10 gl, int index, int length)
	{
		if(glState != cGLStateSpriteBatch)
		{
			setGLState(gl, cGLStateSpriteBatch);
		}

		SpriteEx sprite = (SpriteEx)vecPending.elementAt(index);
		setGLColor(gl, sprite.c);
				
		boolean valid = setGLTexture(gl, sprite.image);
		if(!valid)
		{
			// An unbindable texture skips the whole run, the same as in drawSprites.
			return length;
		}
			
	    int numv = 0, numu = 0;
		float opx = sprite.image.ooWidth;
		float opy = sprite.image.ooHeight;

		// Each sprite uses two triangles, so the run is capped at half of cMaxPolygonsPerDraw
		// sprites.
		if((length*2) > cMaxPolygonsPerDraw)
		{
			length = cMaxPolygonsPerDraw/2;
		}
		// Do each texture rect...
		float u0, v0, u1, v1;
		for(int i=0; i<length; ++i)
		{
			SpriteEx sprite0 = (SpriteEx)vecPending.elementAt(index+i);
			u0 = sprite0.u * opx;
			v0 = sprite0.v * opy;
			u1 = (sprite0.u + sprite0.w) * opx;
			v1 = (sprite0.v + sprite0.h) * opy;
			
			// These texture formats are stored with V flipped
			if((sprite0.image.compressedFormat == 35842) || (sprite0.image.compressedFormat == 32856))
			{
				v0 = 1.0f - v0;
				v1 = 1.0f - v1;
			}
			// per item stuff..
    		float scale = sprite0.s*1.5258789e-05f*0.5f; // the *0.5f halves the extents so the position becomes the center
    		float xsize = sprite0.w * scale; // the extents of the sprite
    		float ysize = sprite0.h * scale;
    		
    		float posx = sprite0.x; // posx is the center thanks to the scale *0.5f 
    		float posy = viewHeight-sprite0.y;  
    
    		// When trans is 1, u0 and u1 are swapped, which mirrors the texture horizontally.
    		if(sprite0.trans == 1)
    		{
    			float v = u0;
    			u0 = u1;
    			u1 = v; 
    		}
    
    		float posx_x_scale = xsize;
    		float posy_y_scale = ysize;

			// cosine taken as the sine a quarter turn ahead
			float cosr = FixedPoint.sinLut(sprite0.r + 4194304)*1.5258789e-05f;
			float sinr = FixedPoint.sinLut(sprite0.r)*1.5258789e-05f;
			
    		float posx_x_sc_c = posx_x_scale * cosr;
    		float posx_x_sc_s = posx_x_scale * sinr;
    		
    		float posy_y_sc_c = posy_y_scale * cosr;
    		float posy_y_sc_s = posy_y_scale * sinr;
    		
    		// The four corners are the half extents (±xsize, ±ysize) rotated by r. Corner 0 has
    		// cos terms -x and -y, and corners 1 to 3 step around the quad.
    		float v0x = -posx_x_sc_c + posy_y_sc_s;
    		float v0y = -posy_y_sc_c + -posx_x_sc_s;
    		
    		float v1x = posx_x_sc_c + posy_y_sc_s;
    		float v1y = -posy_y_sc_c + posx_x_sc_s;
    		
    		float v2x = posx_x_sc_c + -posy_y_sc_s;
    		float v2y = posy_y_sc_c + posx_x_sc_s;
    		
    		float v3x = -posx_x_sc_c + -posy_y_sc_s;
    		float v3y = posy_y_sc_c + -posx_x_sc_s;
			// /per item stuff..
							
			triangle_pts[numv++] = posx+v0x;
			// The corner's y offset is subtracted because posy was already flipped to GL's upward
			// y. The quad is emitted as triangles 0-1-2 and 0-2-3.
			triangle_pts[numv++] = posy-v0y;
			triangle_pts[numv++] = 0;
			line_pts[numu++] = u0;
			line_pts[numu++] = v0;
			
			triangle_pts[numv++] = posx+v1x;
			triangle_pts[numv++] = posy-v1y;
			triangle_pts[numv++] = 0;
			line_pts[numu++] = u1;
			line_pts[numu++] = v0;
			
			triangle_pts[numv++] = posx+v2x;
			triangle_pts[numv++] = posy-v2y;
			triangle_pts[numv++] = 0;
			line_pts[numu++] = u1;
			line_pts[numu++] = v1;
						
			triangle_pts[numv++] = posx+v0x;
			triangle_pts[numv++] = posy-v0y;
			triangle_pts[numv++] = 0;
			line_pts[numu++] = u0;
			line_pts[numu++] = v0;

			triangle_pts[numv++] = posx+v2x;
			triangle_pts[numv++] = posy-v2y;
			triangle_pts[numv++] = 0;
			line_pts[numu++] = u1;
			line_pts[numu++] = v1;
						
			triangle_pts[numv++] = posx+v3x;
			triangle_pts[numv++] = posy-v3y;
			triangle_pts[numv++] = 0;
			line_pts[numu++] = u0;
			line_pts[numu++] = v1;
		}
				
		vertexBuffer.position(0);
		vertexBuffer.put(triangle_pts, 0, numv);
		vertexBuffer.position(0);

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

		uvBuffer.position(0);
		uvBuffer.put(line_pts, 0, numu);
		uvBuffer.position(0);

		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, uvBuffer);

		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, numv/3);
		
		// Returns the number of sprites drawn, which can be fewer than the run when the cap
		// applied.
		return (numv/18);
	}
}

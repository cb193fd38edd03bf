/*
 * Base canvas for the game's screens, holding shared static state: display size and scale factors,
 * a stack of nested visible rectangles, pointer position and a bitmask of held inputs. Key and
 * pointer callbacks update a live mask. Each game frame must call beginInputProcessing to snapshot
 * it, query keysDown, keysPressed or keysReleased, then call endInputProcessing so the next frame
 * can detect edges. paint clears the rectangle stack and delegates to the subclass's
 * paintInternal, which takeScreenShot also uses to render into an offscreen image.
 */
package com.dorbeno.j2me.lib.gfx;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.j2meCanvas;
import javax.microedition.lcdui.j2meImage;

public abstract class BaseScreen extends j2meCanvas
{
	public static int pointerStartX;
	public static int pointerStartY;
	public static int pointerX;
	public static int pointerY;

	/**
	 * Current clip area; pushVisibleRect narrows it and popVisibleRect restores the previous one.
	 */
	public static ClipRect visibleRect = new ClipRect(0,0,480,320);

	public static int displayWidth = 480;
	public static int displayHeight = 320;
	private static int cMaxRectStack = 5;
	private static ClipRect rectStack[] = new ClipRect[cMaxRectStack];
	private static int rectStackTop = 0;
	private static boolean isInProcessLoop = false;

	public static int fp_sx = 65536;
	public static int fp_sy = 65536;

	public static int frameNumber = 0;

	/**
	 * Written by the input callbacks at any time; game code reads only the per-frame snapshots
	 * below.
	 */
	private static int liveInputState = 0;
	private static int liveQuickPressRelease = 0;

	/**
	 * Set by beginInputProcessing and endInputProcessing; lastInputState is the previous frame's
	 * userInputState and is used to find press and release edges.
	 */
	public static int lastInputState = 0;
	public static int quickPressRelease = 0;
	public static int userInputState = 0;

	public static int numberKey = -1;

	public static int numPointerDragUpdates = 0;

	public static BaseScreen currentScreen = null;
	public static boolean takingScreenshot = false;

	/**
	 * The rect stack is static, so every new screen refills all its slots with full-display
	 * rectangles.
	 */
	public BaseScreen( boolean supressKeyEvents )
	{
		int i;
		for(i=0;i<rectStack.length;i++)
		{
			rectStack[i] = new ClipRect( 0, 0, displayWidth, displayHeight );
		}
	}

	/**
	 * Stores display size divided by the given resolution in 16.16 fixed point: displayWidth 480
	 * and w 240 give (480<<32)/(240<<16) = 131072, a factor of 2.
	 */
	public static void setDefaultRes(int w, int h)
	{
		fp_sx = (int)(((long)(displayWidth<<16)<<16)/(w<<16));
		fp_sy = (int)(((long)(displayHeight<<16)<<16)/(h<<16));
	}

	/**
	 * Multiplies x by the 16.16 factor and drops the fraction: with fp_sx 131072, x 100 becomes
	 * 200.
	 */
	public static int getScaledX( int x )
	{
		final int fp_nx = (int)((long)(fp_sx)*(x<<16)>>16);
		return fp_nx >> 16;
	}

	public static int getScaledY( int y )
	{
		final int fp_ny = (int)((long)(fp_sy)*(y<<16)>>16);
		return fp_ny >> 16;
	}

	/**
	 * Saves the current rect in the next stack slot, then intersects it with newRect: visible
	 * 0,0,480,320 with new 100,50,600,100 gives 100,50,380,100. Each push needs a matching pop,
	 * and at most cMaxRectStack saved rects fit.
	 */
	public static void pushVisibleRect( ClipRect newRect )
	{
		int x0,x1, y0,y1, visX0,visY0,visX1,visY1;
		rectStack[rectStackTop].x0 = visibleRect.x0;
		rectStack[rectStackTop].y0 = visibleRect.y0;
		rectStack[rectStackTop].w = visibleRect.w;
		rectStack[rectStackTop].h = visibleRect.h;

		x0 = newRect.x0;
		y0 = newRect.y0;
		x1 = newRect.x0 + newRect.w;
		y1 = newRect.y0 + newRect.h;

		visX0 = visibleRect.x0;
		visY0 = visibleRect.y0;
		visX1 = visibleRect.x0 + visibleRect.w;
		visY1 = visibleRect.y0 + visibleRect.h;

		visibleRect.x0 = (short)( x0 > visX0 ? x0 : visX0 );
		visibleRect.y0 = (short)( y0 > visY0 ? y0 : visY0 );
		visibleRect.w = (short)( (x1<visX1?x1:visX1) - visibleRect.x0 );
		visibleRect.h = (short)( (y1<visY1?y1:visY1) - visibleRect.y0 );

		rectStackTop++;
	}

	/**
	 * Does nothing on an empty stack, so extra pops leave visibleRect unchanged.
	 */
	public static void popVisibleRect()
	{
		if( rectStackTop > 0 )
		{
			rectStackTop--;
			visibleRect.x0 = rectStack[rectStackTop].x0;
			visibleRect.y0 = rectStack[rectStackTop].y0;
			visibleRect.w = rectStack[rectStackTop].w;
			visibleRect.h = rectStack[rectStackTop].h;
		}
	}

	public static void clearVisibleRect()
	{
		while(rectStackTop > 0) popVisibleRect();
	}

	public static void setCurrent( BaseScreen screen )
	{
		currentScreen = screen;
		Application.display.setCurrent( screen );
	}

	public static void forcePaint()
	{
		if( currentScreen != null )
		{
		  currentScreen.repaint();
		  currentScreen.serviceRepaints();
		}
	}

	/**
	 * Skipped while takeScreenShot is rendering. Popping every saved rect first restores the rect
	 * that was visible before the first push. An exception from paintInternal is printed and the
	 * frame is still counted.
	 */
	public void paint(Graphics g)
	{
		if( Application.loaded && !takingScreenshot )
		{
		  clearVisibleRect();
		  try
		  {
			  paintInternal(g);
		    }
		  catch(Exception e)
		  {
			  e.printStackTrace();
		  }
		  frameNumber++;
		}
	}

	/**
	 * Clearing all input when visibility changes stops a key that was held at that moment from
	 * staying down.
	 */
	public void hideNotify()
	{
		resetKeys();
		super.hideNotify();
	}

	public void showNotify()
	{
		resetKeys();
		super.showNotify();
	}

	/**
	 * Call once at the start of each game frame; userInputState and quickPressRelease then stay
	 * fixed until the next call.
	 */
	public static void beginInputProcessing()
	{
		userInputState = liveInputState;
		quickPressRelease = liveQuickPressRelease;
		isInProcessLoop = true;
	}

	/**
	 * Clears only the quick bits this frame consumed, keeping any that arrived during the frame
	 * for the next snapshot.
	 */
	public static void endInputProcessing()
	{
		isInProcessLoop = false;
		liveQuickPressRelease &= ~quickPressRelease;
		lastInputState = userInputState;
	}

	public static boolean keysDown(int keys)
	{
		return ((userInputState|quickPressRelease) & keys) != 0;
	}
	/**
	 * A press is a bit set now but not in the last frame: with last 0 and current 2,
	 * keysPressed(2) is true. Quick bits count as down, pressed and released all at once.
	 */
	public static boolean keysPressed(int keys)
	{
		return ((userInputState ^ lastInputState) & userInputState & keys) != 0 || (quickPressRelease & keys) != 0;
	}
	public static boolean keysReleased(int keys)
	{
		return ((userInputState ^ lastInputState) & lastInputState & keys) != 0 || (quickPressRelease & keys) != 0;
	}

	public final void keyPressed(int keyCode)
	{
		if( !Application.loaded ) return;

		Application.applicationPaused = false;

		// Key codes 7 to 16 give numberKey 0 to 9 and set 0x20000; for example, 9 gives 2. One key
		// can set both a game-action bit and a key-code bit.
		numberKey = -1;
		if( keyCode >= 7 && keyCode <= 16 )
		{
			numberKey = keyCode - 7;
			liveInputState |= 0x20000;
		}

		if( keyCode == -6 ) liveInputState |= 0x8000;
		if( keyCode == -7 ) liveInputState |= 0x10000;

		try {
			// getGameAction can throw IllegalArgumentException for key codes with no action; the
			// catch keeps any bits already set.
			switch(  getGameAction( keyCode ) )
			{
			  case 19 :
				liveInputState |= 2;
			  break;
			  case 20 :
				liveInputState |= 4;
			  break;
			  case 21 :
				liveInputState |= 1;
			  break;
			  case 1 :
				liveInputState |= 8;
			  break;
			  case 2 :
				// Key codes -6, -7 and -11 never set 0x10, even when they map to action 2.
				if( keyCode != -6 && keyCode != -7 && keyCode != -11 ) liveInputState |= 0x10;
		  	  break;
			}

			switch (keyCode)
			{
			case 9:
				liveInputState |= 1;
				break;
			case 11:
				liveInputState |= 2;
				break;
			case 13:
				liveInputState |= 4;
				break;
			case 15:
				liveInputState |= 8;
				break;
			case 8:
				liveInputState |= 0x20;
			break;
			case 16:
				liveInputState |= 0x100;
			break;
			case 12:
				liveInputState |= 0x10;
			break;
			case 14:
				liveInputState |= 0x80;
			break;
			case 10:
				liveInputState |= 0x40;
			break;

			case 18:
				liveInputState |= 0x4000;
			break;
			case 17:
				liveInputState |= 0x2000;
			break;
			case 7:
				liveInputState |= 0x1000;
			break;
			}
		}
		catch(Exception k)
		{
		}
	}

	public final void keyReleased(int keyCode)
	{
		super.keyReleased(keyCode);
		if( !Application.loaded ) return;

		int stateBefore = liveInputState;

		if( keyCode == -6 ) liveInputState &= ~0x8000;
		if( keyCode == -7 ) liveInputState &= ~0x10000;

		if( keyCode >= 7 && keyCode <= 16 ) liveInputState &= ~0x20000;

		try {
		switch( getGameAction( keyCode ) )
		{
		   case 19 :
		   	liveInputState &= ~2;
		   break;
		   case 20 :
		   	liveInputState &= ~4;
		   break;
		   case 21 :
		   	liveInputState &= ~1;
		   break;
		   case 1 :
		   	liveInputState &= ~8;
		   break;
		   case 2 :
	  	      liveInputState &= ~0x10;
		   break;
		}

		switch (keyCode)
		{
		case 9:
			liveInputState &= ~1;
			break;
		case 11:
			liveInputState &= ~2;
			break;
		case 13:
			liveInputState &= ~4;
			break;
		case 15:
			liveInputState &= ~8;
			break;
		case 8:
			liveInputState &= ~0x20;
		break;
		case 16:
			liveInputState &= ~0x100;
		break;
		case 12:
			liveInputState &= ~0x10;
		break;
		case 14:
			liveInputState &= ~0x80;
		break;
		case 10:
			liveInputState &= ~0x40;
		break;

		case 18:
			liveInputState &= ~0x4000;
		break;
		case 17:
			liveInputState &= ~0x2000;
		break;
		case 7:
			liveInputState &= ~0x1000;
		break;
		}
		}
		catch(Exception k)
		{
		}

		// keys released before the game loop saw them still count for one frame
		int keyCleared = stateBefore ^ liveInputState;
		// keyCleared holds the bits this release cleared; if the current frame's snapshot never
		// saw them down, they are queued as quick bits for the next snapshot.
		if( keyCleared != 0 && (userInputState & keyCleared) == 0 ) liveQuickPressRelease |= keyCleared;
	}


	public static void resetKeys()
	{
		liveInputState				= 0;
		liveQuickPressRelease 		= 0;
		userInputState 				= 0;
		numberKey 					= -1;
		lastInputState 				= 0;
		quickPressRelease 			= 0;
	}

	/**
	 * 0x800 stays set while the pointer is down; the start point and drag count let callers
	 * measure a drag from the press.
	 */
	public final void pointerPressed(int x, int y)
	{
		pointerStartX = x;
		pointerX = x;
		pointerStartY = y;
		pointerY = y;
		numPointerDragUpdates = 0;
		liveInputState |= 0x800;
	}
	public final void pointerDragged(int x, int y)
	{
		pointerX = x;
		pointerY = y;
		numPointerDragUpdates++;
	}
	/**
	 * Uses the same quick-release rule as keyReleased, so a tap shorter than a frame still
	 * registers.
	 */
	public final void pointerReleased(int x, int y)
	{
		int stateBefore = liveInputState;
		liveInputState &= ~0x800;
		pointerX = x;
		pointerY = y;
		numPointerDragUpdates = 0;

		int keyCleared = stateBefore ^ liveInputState;
		if( keyCleared != 0 && (userInputState & keyCleared) == 0 ) liveQuickPressRelease |= keyCleared;
	}
	
	public void process()
	{}

	/**
	 * Returns null when the image or its Graphics cannot be created or painting throws; every path
	 * clears takingScreenshot so normal painting resumes.
	 */
	public j2meImage takeScreenShot()
	{
		j2meImage screenshot;
		try
		{
			takingScreenshot = true;
			screenshot = j2meImage.createImage(displayWidth, displayHeight);
			if( screenshot == null )
			{
				takingScreenshot = false;
				screenshot = null;
			}
			else
			{
				Graphics rendertarget = screenshot.getGraphics();
				if( rendertarget == null )
				{
					takingScreenshot = false;
					screenshot = null;
				}
				else
				{
					paintInternal( rendertarget );
	                takingScreenshot = false;
				}
			}
		}
		catch( Exception e )
		{
			takingScreenshot = false;
			screenshot = null;
		}
		return screenshot;
	}

	public abstract void paintInternal(Graphics g);
}

/*
 * Floating text labels, such as scores, drawn in the game world from a pool of twenty reusable
 * instances. Their rendered text layouts are shared through a small round-robin cache keyed by
 * string. create takes a pooled instance, resets it and binds a cached or new layout. process ages
 * the label and moves it up. paint positions the shared layout, fades it with age and may draw an
 * achievement image above it. free returns the instance to the pool.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.image.TextLayoutImage;

import javax.microedition.lcdui.Graphics;

class WorldText
{
	private static final int cPoolSize = 20;

	private static WorldText pool[] = new WorldText[cPoolSize];

	private static final int cLayoutCacheSize = 16;
	/**
	 * The mask works only because the cache size is a power of two: index 15 plus one masks to 0,
	 * so new layouts overwrite the oldest entry.
	 */
	private static final int cLayoutCacheSizeMask = cLayoutCacheSize-1;
	private static TextLayoutImage layoutCache[] = new TextLayoutImage[cLayoutCacheSize];
	private static String layoutCacheStrings[] = new String[cLayoutCacheSize];
	private static int nextLayoutCacheIndex;

	private boolean available = true;

	public int col;
	public int x;
	public int y;
	public int time;
	public boolean flashing;
	public int ach = -1;
	public boolean fixedPos;
	public TextLayoutImage textScore;
	public short clipRectX0;
	public short clipRectY0;

	public int cFadeBegin = 4096<<5;
	public int cFadeEnd = cFadeBegin + (2048<<5);


	public int cBlinkBegin = 13107;
	public int cBlinkEnd = cBlinkBegin + 65536;
	public boolean switchBlink = false;

	private WorldText()
	{
	}

	public static void initPools()
	{
		int i;
		for(i=0;i<cPoolSize;i++)
		{
			pool[i] = new WorldText();
		}

		for(i=0;i<cLayoutCacheSize;i++)
		{
			layoutCache[i] = null;
			layoutCacheStrings[i] = null;
		}

		nextLayoutCacheIndex = 0;
	}

	/**
	 * Returns the first pooled instance marked available and marks it taken; when all twenty are
	 * taken it returns a new instance from outside the pool.
	 */
	private static WorldText allocate()
	{
		WorldText wt;
		int i;
		for(i=0;i<cPoolSize;i++)
		{
			wt = pool[i];
			if( wt.available )
			{
				wt.available = false;
				return wt;
			}
		}
		// pool exhausted
		wt = new WorldText();
		return wt;
	}

	/**
	 * Drops the layout reference and lets allocate hand this instance out again.
	 */
	public void free()
	{
		textScore = null;
		available = true;
	}

	public static WorldText create( BitmapFont font, String text, int _col, int _x, int _y, boolean _fixedPos, boolean _flashing, int _ach, int scale )
	{
		WorldText wt = allocate();
		wt.reset();
		wt.init( font, text, _col, _x, _y, _fixedPos, _flashing, _ach, scale );
		return wt;
	}

	public static WorldText create( BitmapFont font, String text, int _col, int _x, int _y, boolean _fixedPos, boolean _flashing, int _ach )
	{
		WorldText wt = allocate();
		wt.reset();
		wt.init( font, text, _col, _x, _y, _fixedPos, _flashing, _ach, 65536 );
		return wt;
	}

	private void reset()
	{
		ach = -1;
		y = x = time = -1;
		switchBlink = false;
	}

	private void init( BitmapFont font, String text, int _col, int _x, int _y, boolean _fixedPos, boolean _flashing, int _ach, int scale )
	{
		textScore = findTextLayoutImage( text );
		if( textScore == null )
		{
			// A cache miss builds a new layout and stores it at the round-robin slot, replacing
			// whatever text was cached there.
			textScore = new TextLayoutImage( 129, font, text, scale );
			layoutCache[nextLayoutCacheIndex] = textScore;
			layoutCacheStrings[nextLayoutCacheIndex++] = text;
			nextLayoutCacheIndex &= cLayoutCacheSizeMask;
		}
		textScore.initialise();
		col = _col;
		x = _x;
		y = _y;
		fixedPos = _fixedPos;
		flashing = _flashing;
		ach = _ach;

		// Fixed-position labels compute their top-left corner once here, centring the layout on
		// (_x, _y).
		if( fixedPos )
		{
			clipRectX0 = (short)(_x - textScore.clipRect.w/2);
			clipRectY0 = (short)(_y - textScore.clipRect.h/2);
		}
	}

	private TextLayoutImage findTextLayoutImage( String text )
	{
		String cstr;
		int i;
		if( text != null )
		{
			for(i=0;i<cLayoutCacheSize;i++)
			{
				cstr = layoutCacheStrings[i];
				// Slots fill in order from 0, so the first empty slot ends the search; the
				// identity check skips equals when the same String object is passed again.
				if( cstr == null ) return null;
				if( cstr == text ) return layoutCache[i];
				if( cstr.equals( text ) ) return layoutCache[i];
			}
		}
		return null;
	}



	public void process()
	{
		// time starts at -1 from reset and grows by the frame delta on each call, while y rises
		// one pixel per call.
		time += GameApp.fp_deltatime;
		y--;
	}

	public void paint(Graphics g)
	{
		int t;
		int flashTime;
		if( flashing )
		{
			t = GameScreen.game.gameTime;
			flashTime = 160;
			// The masked value can be 0, 32, 128 or 160, so the label is hidden whenever bit 7 of
			// gameTime is clear.
			if( (t&flashTime) < (flashTime>>1) ) return;
		}

		boolean isAchTxt = ach<MissionManager.eNumMissions;
		if (isAchTxt)
		{
		}

		// The layout may be shared with other labels of the same text, so its corner is rewritten
		// before every paint; moving labels add the level scroll offset and centre on (x, y).
		if( fixedPos )
		{
			textScore.clipRect.x0 = clipRectX0;
			textScore.clipRect.y0 = clipRectY0;
		}
		else
		{
			textScore.clipRect.x0 = (short)(TiledLevel.m_x + x - textScore.clipRect.w/2);
			textScore.clipRect.y0 = (short)(TiledLevel.m_y + y - textScore.clipRect.h/2);
		}

		int alpha = 191;
		// Alpha starts at 191 and falls linearly to zero between cFadeBegin and cFadeEnd: at time
		// 163840, halfway, fade is 32768 and alpha becomes 191*32768>>16 = 95.
		if( time > cFadeBegin )
		{
			int fade = 65536 - (int)( ((long)(time - cFadeBegin)<<16) / (cFadeEnd-cFadeBegin));
			if( fade < 0 ) fade = 0;
			else if( fade > 65536 ) fade = 65536;
			alpha = alpha * fade >> 16;

		}
		g.setBlendColor((alpha<<24)|0xffffff);

		// Achievement labels show image 1 before cBlinkBegin and image 0 after cBlinkEnd; in
		// between, switchBlink toggles whenever time is a multiple of 10. The image is centred on
		// the display with its bottom edge at y.
		if ( ach != -1 )
		{
			int achievedIndex = 0;
			int unachievedIndex = 1;
			int isIndex;
			if ( time < cBlinkBegin )
			{
				isIndex = unachievedIndex;
			}
			else if ( time > cBlinkEnd )
			{
				isIndex = achievedIndex;
			}
			else
			{
				if ( time%10 == 0 )
				{
					switchBlink = !switchBlink;
				}
				if ( switchBlink )
				{
					isIndex = unachievedIndex;
				}
				else
				{
					isIndex = achievedIndex;
				}
			}

			ScreenAchievements.gfxAchs.drawImage(g, isIndex,(BaseScreen.displayWidth-ScreenAchievements.gfxAchs.getRectWidth(isIndex))/2, y-ScreenAchievements.gfxAchs.getRectHeight(isIndex));
		}

		// The text keeps col's colour, with col's alpha bits ANDed against the faded alpha; the
		// blend colour is reset to opaque white afterwards so later drawing is not tinted.
		g.setBlendColor( col & ((alpha<<24)|0xffffff) );
		textScore.paint(g);
		g.setBlendColor( 0xffffffff );
	}
}

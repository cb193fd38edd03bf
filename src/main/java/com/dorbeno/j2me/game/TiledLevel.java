/*
 * Loads a layered tile level from a binary resource, draws its tile layers with parallax, zoom and
 * a darkening overlay, converts positions between world, screen, map and tile spaces, and answers
 * collision queries against per-column floor and ceiling height lines. All level data, camera
 * values and scratch buffers are static fields, so every instance reads and writes the same state.
 * loadLevel must run before loadTileset, since the tileset names and map sizes come from the file,
 * and calcTilesetScale then derives the tile pixel size, parallax factors and world limits that
 * drawing, createSpawners and mapToWorldSpace depend on. process recomputes the zoomed camera
 * scales and the scroll offsets m_x and m_y that drawTiles reads, so it belongs before drawing
 * each frame. collTestCircle, collTestTriangle and collTestOBB only test the layers recorded by
 * the last collTestAABB call made with writeLayerCache set.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.j2meImage;

/**
 * Map space is a 16.16 world value shifted right by 13; a tile spans 128 map units (world >> 20)
 * and a collision column 32, with height vertex c at map x (c<<5)+16, so four columns fall in each
 * tile. Smaller height values lie higher on screen, as the above and below tests in the collision
 * code assume.
 */
public class TiledLevel{
	
	/**
	 * Bounds map code for the player start; createSpawners stores the centre of the tile holding
	 * it, and scanMaterials skips it even though it is not below cMapCodeMaterials.
	 */
	public static final int	cMapCodePlayerStart = 255;
	/**
	 * Bounds codes from this value up, other than the player start, mark a material that
	 * scanMaterials stores as code minus 240; createSpawners only handles codes below it.
	 */
	public static final int cMapCodeMaterials = 240;
	
	/**
	 * Reloads the tileset images only; loadTileset does nothing while imgTiles is still set, so
	 * unload must run first to force a fresh load.
	 */
	public void reload(){ loadTileset(); }
	public void unload(){ unloadTileset(); }
	/**
	 * Multiplies two 16.16 values and keeps the integer part of the 64-bit product by shifting it
	 * right by 32; negatives are shifted as magnitudes, so the result truncates toward zero: 3.0 x
	 * 2.0 gives 6, and -1.5 x 1.0 gives -1 rather than the -2 an arithmetic shift would give.
	 */
	public int FP_MUL_AND_CONVERT_TO_INT(int a, int b) { long tmpa=((long)a)*b; if(tmpa<0) tmpa=-((-tmpa)>>32); else tmpa=tmpa>>32; return (int)tmpa; }
	/**
	 * Multiplies an integer by a 16.16 factor and drops the fraction with an arithmetic shift, so
	 * negative results round toward minus infinity: 100 by 0x8000 (0.5) gives 50, and -3 by 0x8000
	 * gives -2.
	 */
	public int FP_MUL_BY_INT_AND_RETURN_INT(int a, int b) { return (int)((((long)a)*b)>>16); }
	
 	/**
 	 * World position of the player start in 16.16, filled by createSpawners from the tile holding
 	 * cMapCodePlayerStart; it stays 0 when the map has no such code.
 	 */
 	public int	fpPlayerStartX = 0;
 	public int	fpPlayerStartY = 0;
	
	/** Scale factor to go from map space to world space */
	public static int fpGameMapScaleX;
	/**
	 * Both are mapXScale[0] or mapYScale[0] times cfpCollPixelsPerMetre, set in calcTilesetScale;
	 * with layer 0 at 1.0 they equal 8.0, which makes mapToWorldSpace a left shift by 13, the
	 * inverse of worldToMapSpace.
	 */
	public static int fpGameMapScaleY;

	/** World X/Y position that the player camera is currently looking at */
 	public static int fpGameCameraX = 0;
 	/**
 	 * Camera centre in 16.16 world units; worldToScreenPos places this point at the middle of the
 	 * display, and process turns it into the pixel scroll m_x and m_y.
 	 */
 	public static int fpGameCameraY = 0;
	
	/** Current user applied zoom value */
 	public static int fpCameraZoomScale=0x10000;
 	/**
 	 * 0x10000 is 1.0; drawTiles takes the stretched path for any other zoom, and process
 	 * recomputes fpInvCameraZoomScale as 2^32 divided by the zoom, so the zoom must never be 0.
 	 */
 	public static int fpInvCameraZoomScale=0x10000;

	/** Current number of screen pixels per metre, taking into account user zoom/scale */
 	public static final int cfpScreenPixelsPerMetreX=(int)((long)TiledLevel.cfpCollPixelsPerMetreX*(BaseScreen.fp_sx>>16));
 	public static final int cfpScreenPixelsPerMetreY=(int)((long)TiledLevel.cfpCollPixelsPerMetreY*(BaseScreen.fp_sy>>16));
 	/**
 	 * Zoomed pixels per metre used by the world and screen conversions; they start at the unzoomed
 	 * value and process recomputes them from fpCameraZoomScale.
 	 */
 	public static int fpGameCameraScaleX = TiledLevel.cfpScreenPixelsPerMetreX;
 	public static int fpGameCameraScaleY = TiledLevel.cfpScreenPixelsPerMetreY;
 	/**
 	 * 2^32 divided by a 16.16 value is its 16.16 reciprocal: 8.0 pixels per metre (1<<19) gives
 	 * 1<<13, 0.125 metres per pixel.
 	 */
 	public static final int cfpMetresPerScreenPixelX = (int)(0x100000000L / TiledLevel.cfpScreenPixelsPerMetreX);
 	public static final int cfpMetresPerScreenPixelY = (int)(0x100000000L / TiledLevel.cfpScreenPixelsPerMetreY);
 	/**
 	 * Zoomed metres per pixel, the reciprocal of fpGameCameraScale, recomputed by process.
 	 */
 	public static int fpGameCameraInvScaleX = TiledLevel.cfpMetresPerScreenPixelX;
 	public static int fpGameCameraInvScaleY = TiledLevel.cfpMetresPerScreenPixelY;
	
 	/**
 	 * Display width in pixels times 16.16 metres per pixel gives the width in 16.16 metres; the
 	 * non-final copies below are recomputed by process for the current zoom.
 	 */
 	public static final int cfpDisplayWidthMetres = BaseScreen.displayWidth * TiledLevel.cfpMetresPerScreenPixelX;
 	public static final int cfpDisplayHeightMetres = BaseScreen.displayHeight * TiledLevel.cfpMetresPerScreenPixelY;
 	public static int fpDisplayWidthMetres = TiledLevel.cfpDisplayWidthMetres;
 	public static int fpDisplayHeightMetres = TiledLevel.cfpDisplayHeightMetres;
	// Layers offset magic
 	public static final int	cfpLayer1Offset = FixedPoint.stringToFP("-0.45");
 	/**
 	 * Vertical shift for layer 1 and layer 2 in tile heights, added by drawTiles and
 	 * drawTilesScaled after the parallax scroll.
 	 */
 	public static final int	cfpLayer2Offset = FixedPoint.stringToFP("-0.3");
	
 	/**
 	 * Horizon position and zoom correction in tile heights, both shifted by the layer 2 offset so
 	 * getHorizonY follows where layer 2 is drawn.
 	 */
 	public static final int	cfpHorizonOffset = FixedPoint.stringToFP("9.65")+cfpLayer2Offset;
 	public static final int cfpHorizionMagicScale = FixedPoint.stringToFP("1.25")+cfpLayer2Offset;

	/* tile map scroll offset in screen pixels */ 
	public static int	m_x=0;
	/**
	 * Unzoomed screen-pixel scroll, the negated camera position set by process; drawTiles scales
	 * it per layer by mapXScale and mapYScale for parallax.
	 */
	public static int	m_y=0;
	
	public TiledLevel() { }
	
	/* Metres to pixels conversions */
	public static final int cfpCollPixelsPerMetreX = (1<<19); // (0.5 * 1<<20)
	/**
	 * Read as 16.16 this is 8.0, so shifting a world value right by 13 equals multiplying by it
	 * and dropping the fraction; that whole-pixel result is the map space used throughout the
	 * collision code.
	 */
	public static final int cfpCollPixelsPerMetreY = (1<<19); // (0.5 * 1<<20)
	
	/* Property Data and tiles for Tilemap */
	public static int	mapCount;
	/**
	 * One entry per 64 collision columns (16 tiles) giving how many floor and ceiling layers hold
	 * data there; the collision loops use it as their layer count.
	 */
	public static int[]   layersUsedArray;
	/**
	 * Per layer, one code per tile, row-major; createSpawners and scanMaterials read layer 0 only.
	 */
	public static short[][]   boundsMapCode;
	/**
	 * Per layer, one tile per cell, row-major: a negative value is empty, the low 8 bits index the
	 * tileset, bit 0x100 mirrors and bit 0x200 flips.
	 */
	public static short[][]   	mapData;
	/**
	 * Indexed [collision layer][column], four columns per layer-0 tile; each value is the
	 * map-space height of the line at that column's vertex, and 0 marks a gap with no line.
	 */
	public static int[][]		mapFloorData;
	/**
	 * Same layout as mapFloorData for the undersides of solid regions; the collision code flips
	 * their normals.
	 */
	public static int[][]		mapCeilingData;
	/**
	 * Default only; loadLevel replaces it with the layer count stored in the file.
	 */
	public static int			cCollisionLayers = 20;
	/**
	 * Four signed bytes per tile, one per collision column in the tile; isSolidMapSpace treats
	 * values above 112 as solid.
	 */
	public static int[]				tileCollisionData;
	/**
	 * Material per tile column of layer 0, filled by scanMaterials and read by getMaterial.
	 */
	public static int[]				mapMaterials;
	/**
	 * 16.16 world x limits per tile column, read by getSafeSpawnLeft and getSafeSpawnRight; -1
	 * means not set.
	 */
	public static int[]				mapSafeSpawnMin;
	public static int[]				mapSafeSpawnMax;
	public static int[]				mapWidth;
	public static int[]				mapHeight;
	/**
	 * 16.16 parallax factor per layer relative to layer 0, set by calcTilesetScale.
	 */
	public static int[]				mapXScale;
	public static int[]				mapYScale;
	/**
	 * Layer size in the file's tile units (tiles times tileWidth or tileHeight), which
	 * calcWorldMaxLimits treats as map space.
	 */
	public static int[]				totalLayerWidth;
	public static int[]				totalLayerHeight;
	/**
	 * Tile size as read from the file; each layer overwrites it, so it holds the last layer's
	 * values.
	 */
	public static int				tileWidth;
	public static int				tileHeight;

	/* World boundaries */
	public static int fpWorldMaxX = 0;
	/**
	 * 16.16 world size of layer 0, set by calcWorldMaxLimits; collTestRay rejects rays that reach
	 * or pass it.
	 */
	public static int fpWorldMaxY = 0;
	public static int fpWorldCameraMaxX = 0;
	/**
	 * Layer 0 size less one display in pixels, converted to world units by calcWorldMaxLimits.
	 */
	public static int fpWorldCameraMaxY = 0;

	/* Runtime Data */
	public static final int	cSpreadPerTile = 15;
	
	/* tileset */
	public static j2meImage		imgTiles;
	/**
	 * imgTiles draws layer 0 and imgTiles2 every other layer; imgTiles2 stays null with
	 * reducedBackgroundFX or a single-layer map.
	 */
	public static j2meImage		imgTiles2;
	
	/**
	 * Tile rectangle, columns 25 to 552 and rows 12 to 28, over which layer 1 gets a
	 * vertex-coloured rectangle after its tiles are drawn.
	 */
	public static final int	cDarkenMaxX = 552;
	public static final int	cDarkenMaxY = 28;
	public static final int	cDarkenMinX = 25;
	public static final int	cDarkenMinY = 12;
	
	/**
	 * realTileWidth divided by tileWidth in 16.16: 32-pixel tiles for a 64-unit file tile give
	 * 0x8000.
	 */
	public static int fp_tileScale = 65536; // Fixed point real tile width / map tile width
	/**
	 * Pixel size of one tile in the tileset image: image width over tilesPerTilesetRow, with the
	 * height set equal, so tiles are square.
	 */
	public static int realTileWidth = 0;
	public static int realTileHeight = 0;
	public static int	tilesPerTilesetRow = 8;
	public static int	tileSetWidth, tileSetHeight;
	
	/**
	 * Tileset resource names from the level file: strTileSet from layer 0, strTileSet2 from each
	 * later layer, so the last one read wins.
	 */
	public static String strTileSet;
	public static String strTileSet2;
	
	/**
	 * Output of canMoveTo: contact point in world space and surface normal of the nearest hit.
	 */
	public static int[]	collResultPosition = new int[2];
	public static int[]	collResultNormal = new int[2];
	/**
	 * Shared scratch vectors; calcWorldMaxLimits, collTestCircle, projectPointToEdge and the
	 * contact builders all write them, so a value left here lasts only until the next of these
	 * calls.
	 */
	public static int[] tempPos = new int[2];
	public static int[] tempPos2 = new int[2];
	public static int[] tempPos3 = new int[2];
	public static int[] tempPos4 = new int[2];
	public static CollRequest tempReq = new CollRequest();
	/**
	 * Segments for canMoveTo: segA is the path being tested and segB the floor or ceiling segment
	 * of the current column.
	 */
	private static int[] segAPos = new int[2];
	private static int[] segADir = new int[2];
	private static int[] segBPos = new int[2];
	private static int[] segBDir = new int[2];
	private static int[] segAPosScaled = new int[2];
	private static int[] segADirScaled = new int[2];
	private static int[] segBPosScaled = new int[2];
	private static int[] segBDirScaled = new int[2];
	/**
	 * Shifted start and end points for each edge test in the box form of canMoveTo.
	 */
	private static int[] tempFrom = new int[2];
	private static int[] tempTo = new int[2];
	private static int[] tempNormal = new int[2];

	// get y coordinate of horizon
	public int getHorizonY() {
		// Starts from layer 2's parallax scroll, so the map needs at least three layers.
		int y0 = FP_MUL_BY_INT_AND_RETURN_INT(TiledLevel.m_y, mapYScale[2]);
		y0 = FP_MUL_BY_INT_AND_RETURN_INT(y0, fpCameraZoomScale);
		// Converts the horizon offset from tile heights to pixels, then scales it by zoom.
		int offset = FP_MUL_BY_INT_AND_RETURN_INT(TiledLevel.cfpHorizonOffset, realTileHeight);
		offset = FP_MUL_BY_INT_AND_RETURN_INT(offset, fpCameraZoomScale);
		// Zoom minus 1.0 is 0 at the default zoom, so this correction only moves the horizon when
		// zoomed: at zoom 1.5 it subtracts 0.95 x 0.5 tile heights.
		int extra = FP_MUL_BY_INT_AND_RETURN_INT(cfpHorizionMagicScale, fpCameraZoomScale-65536);
		offset -= FP_MUL_BY_INT_AND_RETURN_INT(extra, realTileHeight);
		y0 += offset;
		// Shifts by display height minus 320, so a 320-pixel-high display gets no shift.
		y0 += (BaseScreen.displayHeight-320);
		return y0;
	}
	
	// render tile layer m
	public void drawTiles(Graphics g, int m) {
		// Any zoom other than 1.0 goes to the stretched path with the tile size scaled: 32-pixel
		// tiles at zoom 0x18000 (1.5) become 48.
		if(fpCameraZoomScale!=0x10000) {
			int w = (TiledLevel.realTileWidth * fpCameraZoomScale)>>16;
			int h = (TiledLevel.realTileHeight * fpCameraZoomScale)>>16;
			drawTilesScaled(g, m, w, h);
			return;
		}
		
		int x = TiledLevel.m_x;
		int y = TiledLevel.m_y;
		// m_x is the negated camera scroll, so multiplying by the layer's factor moves slower
		// layers less; adding half the display then puts the camera point at the screen centre.
		x = (int)(((long)x * mapXScale[m])>>16); // Layer movement speed
		y = (int)(((long)y * mapYScale[m])>>16); // Layer movement speed
		x+=BaseScreen.displayWidth>>1;
		y+=BaseScreen.displayHeight>>1;

		if (m==1) {
			y += (int)(( (long)TiledLevel.realTileHeight * cfpLayer1Offset ) >> 16);
		}
		else if (m==2) {
			y += (int)(( (long)TiledLevel.realTileHeight * cfpLayer2Offset ) >> 16);
		}
		int posx=x;
		int posy=y;

		// Tileset grid in tiles; sM is the tile count, so indices past the image are skipped.
		int wM = TiledLevel.tileSetWidth / TiledLevel.realTileWidth;
		int hM = TiledLevel.tileSetHeight / TiledLevel.realTileHeight;
		int sM = wM*hM;
		
		// First visible tile is minus the position over the tile size, and the +2 covers part
		// tiles at both edges: with x = 40, 32-pixel tiles and a 240-pixel display, min_i is -1
		// (division truncates toward zero) and max_i is 8; the clamp below lifts min_i to 0.
		int min_j=-y/TiledLevel.realTileHeight;
		int min_i=-x/TiledLevel.realTileWidth;
		int max_j=((BaseScreen.displayHeight)/TiledLevel.realTileHeight)+min_j+2;
		int max_i=((BaseScreen.displayWidth)/TiledLevel.realTileWidth)+min_i+2;
		
		// Both ends are clamped to the layer so indices stay inside each row.
		if(min_i<0) min_i=0;
		else if(min_i>TiledLevel.mapWidth[m]) min_i=TiledLevel.mapWidth[m];
		if(max_i<0) max_i=0;
		else if(max_i>TiledLevel.mapWidth[m]) max_i=TiledLevel.mapWidth[m];
		if(min_j<0) min_j=0;
		else if(min_j>TiledLevel.mapHeight[m]) min_j=TiledLevel.mapHeight[m];
		if(max_j<0) max_j=0;
		else if(max_j>TiledLevel.mapHeight[m]) max_j=TiledLevel.mapHeight[m];
		
		int	mapwidth = TiledLevel.mapWidth[m];
		short[] map = TiledLevel.mapData[m];

		for(int j=min_j; j<max_j; j++) {
			int	start_i=j*mapwidth;
			for(int i=min_i; i<max_i; i++) {
				// Negative cells are empty, and low bytes beyond the tileset's tile count are not
				// drawn.
				int tile = map[start_i+i];
				if(tile>=0 && (tile&0xff)<sM) {
					// The two flag bits pick the transform code passed to drawRegion and are then
					// masked off, leaving the tile index, split row-major over wM tiles per row:
					// 0x10B with wM 8 is mirrored tile 11 at tx 3, ty 1.
					boolean mirror = (tile&0x100)!=0;
					boolean flip = (tile&0x200)!=0;
					int transform=0;
					if(mirror && flip) transform=6;
					if(mirror && !flip) transform=1;
					if(!mirror && flip) transform=2;
					tile&=0xff;
					int ty=tile/wM;
					int tx=tile%wM;
					// Screen position from the layer origin, recomputed per tile because x and y
					// were reused above.
					x=posx+i*TiledLevel.realTileWidth;
					y=posy+j*TiledLevel.realTileHeight;
					
					j2meImage img;
					// Layer 0 draws from imgTiles; every other layer shares imgTiles2.
					if(m==0) {
						img=TiledLevel.imgTiles;
					} else {
						img=TiledLevel.imgTiles2;
					}
					g.drawRegion(img, tx*TiledLevel.realTileWidth, ty*TiledLevel.realTileHeight, TiledLevel.realTileWidth, TiledLevel.realTileHeight, transform, x, y,0);
				}
			}
		}
		// Only layer 1 gets the overlay, and only when the visible tile range overlaps the darken
		// rectangle; the range is then cut to that rectangle.
		if (m==1) {
			if (min_i<cDarkenMaxX && max_i>cDarkenMinX && min_j<cDarkenMaxY && max_j>cDarkenMinY) {
				if (min_i<=cDarkenMinX) min_i=cDarkenMinX;
				if (max_i>=cDarkenMaxX) max_i=cDarkenMaxX;
				if (min_j<=cDarkenMinY) min_j=cDarkenMinY;
				if (max_j>=cDarkenMaxY) max_j=cDarkenMaxY;
				
				x = posx+(min_i*TiledLevel.realTileWidth);
				y = posy+(min_j*TiledLevel.realTileHeight);
				int w = (max_i-min_i)*TiledLevel.realTileWidth;
				int h = (max_j-min_j)*TiledLevel.realTileHeight;

				// Values grow 15 per tile row from row 12 and go into the top byte of the top and
				// bottom corner colours with zero low bytes; the rectangle has at most 16 rows, so
				// the bottom value tops out at 240. Rows 14 to 20 give 30 at the top and 120 at
				// the bottom.
				int short_tick1 = (min_j-cDarkenMinY) * cSpreadPerTile;
				int short_tick2 = short_tick1 + ( (max_j-min_j)*cSpreadPerTile );

				g.setColor(-1);
				g.fillRectVertexColoured(x, y, w, h,
					short_tick1<<24, short_tick1<<24, short_tick2<<24, short_tick2<<24);
			}
		}
	}

	
	// render tile layer m, with each tile stretched to width x height
	public void drawTilesScaled(Graphics g, int m, int width, int height) {
		// The unzoomed layer scroll is scaled by the stretched width over the real width,
		// multiplying before dividing: 80 pixels at 48/32 becomes 120.
		int posx=(int)(((long)mapXScale[m] * TiledLevel.m_x)>>16) * width / realTileWidth; // Layer movement speed
		int posy=(int)(((long)mapYScale[m] * TiledLevel.m_y)>>16) * height / realTileHeight; // Layer movement speed
		posx+=BaseScreen.displayWidth>>1;
		posy+=BaseScreen.displayHeight>>1;

		if (m==1) {
			posy += (int)(( (long)TiledLevel.realTileHeight * cfpLayer1Offset ) >> 16);
		}
		else if (m==2) {
			posy += (int)(( (long)TiledLevel.realTileHeight * cfpLayer2Offset ) >> 16);
		}
		int x, y;

		// Same visibility range and clamping as drawTiles, measured in stretched tile sizes.
		int wM = TiledLevel.tileSetWidth / TiledLevel.realTileWidth;
		int hM = TiledLevel.tileSetHeight / TiledLevel.realTileHeight;
		int sM = wM*hM;
		
		int min_j=-posy/height;
		int min_i=-posx/width;
		int max_j=((BaseScreen.displayHeight)/height)+min_j+2;
		int max_i=((BaseScreen.displayWidth)/width)+min_i+2;
		
		if(min_i<0) min_i=0;
		else if(min_i>TiledLevel.mapWidth[m]) min_i=TiledLevel.mapWidth[m];
		if(max_i<0) max_i=0;
		else if(max_i>TiledLevel.mapWidth[m]) max_i=TiledLevel.mapWidth[m];
		if(min_j<0) min_j=0;
		else if(min_j>TiledLevel.mapHeight[m]) min_j=TiledLevel.mapHeight[m];
		if(max_j<0) max_j=0;
		else if(max_j>TiledLevel.mapHeight[m]) max_j=TiledLevel.mapHeight[m];
		
		int	mapwidth = TiledLevel.mapWidth[m];
		short[] map = TiledLevel.mapData[m];

		for(int j=min_j; j<max_j; j++) {
			int	start_i=j*mapwidth;
			for(int i=min_i; i<max_i; i++) {
				int tile=map[start_i+i];
				// Cells are decoded exactly as in drawTiles.
				if(tile>=0 && (tile&0xff)<sM) {
					boolean mirror = (tile&0x100)!=0;
					boolean flip = (tile&0x200)!=0;
					int transform=0;
					if(mirror && flip) transform=6;
					if(mirror && !flip) transform=1;
					if(!mirror && flip) transform=2;
					tile&=0xff;
					int ty=tile/wM;
					int tx=tile%wM;
					x=i*width; y=j*height;
					x+=posx;
					y+=posy;
					j2meImage img;
					if(m==0) {
						img=TiledLevel.imgTiles;
					} else {
						img=TiledLevel.imgTiles2;
					}
					// Copies the whole source tile and stretches it to width by height at the
					// computed position.
					g.drawRegionStretched(img, tx*TiledLevel.realTileWidth, ty*TiledLevel.realTileHeight, TiledLevel.realTileWidth, TiledLevel.realTileHeight, transform, x, y, width, height, 0);
				}
			}
		}
		// Same overlay rule as drawTiles, sized with stretched tiles.
		if (m==1) {
			if (min_i<cDarkenMaxX && max_i>cDarkenMinX && min_j<cDarkenMaxY && max_j>cDarkenMinY) {
				if (min_i<=cDarkenMinX) min_i=cDarkenMinX;
				if (max_i>=cDarkenMaxX) max_i=cDarkenMaxX;
				if (min_j<=cDarkenMinY) min_j=cDarkenMinY;
				if (max_j>=cDarkenMaxY) max_j=cDarkenMaxY;
				
				x = posx+(min_i*width);
				y = posy+(min_j*height);
				int w = (max_i-min_i)*width;
				int h = (max_j-min_j)*height;

				int short_tick1 = (min_j-cDarkenMinY) * cSpreadPerTile;
				int short_tick2 = short_tick1 + ( (max_j-min_j)*cSpreadPerTile );

				g.setColor(-1);
				g.fillRectVertexColoured(x, y, w, h,
					short_tick1<<24, short_tick1<<24, short_tick2<<24, short_tick2<<24);
			}
		}
	}

	public void process() {
		// Recalculate derived scaling factors
 		TiledLevel.fpGameCameraScaleX = (int)(((long)TiledLevel.cfpScreenPixelsPerMetreX * TiledLevel.fpCameraZoomScale)>>16);
 		// The zoomed scale is the base pixels per metre times the zoom, and the inverse is the
 		// base metres per pixel divided by it: zoom 2.0 turns 8.0 into 16.0 and 0.125 into 0.0625.
 		TiledLevel.fpGameCameraScaleY = (int)(((long)TiledLevel.cfpScreenPixelsPerMetreY * TiledLevel.fpCameraZoomScale)>>16);
 		TiledLevel.fpGameCameraInvScaleX = (int)((((long)TiledLevel.cfpMetresPerScreenPixelX)<<16) / TiledLevel.fpCameraZoomScale);
 		TiledLevel.fpGameCameraInvScaleY = (int)((((long)TiledLevel.cfpMetresPerScreenPixelY)<<16) / TiledLevel.fpCameraZoomScale);
		
 		// Pixel count times 16.16 metres per pixel gives the visible area in 16.16 metres at the
 		// current zoom; updateVisibleFloorHeights reads the width.
 		TiledLevel.fpDisplayWidthMetres = BaseScreen.displayWidth * TiledLevel.fpGameCameraInvScaleX;
 		TiledLevel.fpDisplayHeightMetres = BaseScreen.displayHeight * TiledLevel.fpGameCameraInvScaleY;
		TiledLevel.fpInvCameraZoomScale = (int)(0x100000000L / TiledLevel.fpCameraZoomScale);

		// 16.16 times 16.16 is 32.32, so the top 32 bits are whole pixels; the magnitude is
		// shifted before the sign is applied, truncating toward zero, and the result is negated: a
		// camera at 10.0 m with 8 pixels per metre gives m_x = -80.
		long mx = (long)TiledLevel.fpGameCameraX * (long)TiledLevel.cfpScreenPixelsPerMetreX;
		long my = (long)TiledLevel.fpGameCameraY * (long)TiledLevel.cfpScreenPixelsPerMetreY;
		
		TiledLevel.m_x=(int) (mx<0 ? (-mx)>>32 : -(mx>>32));
		TiledLevel.m_y=(int) (my<0 ? (-my)>>32 : -(my>>32));
		
		// Runs last because it reads fpDisplayWidthMetres as just updated.
		updateVisibleFloorHeights();
	}
	
	public void loadLevel(String filename) {
		// Layout: an int layer count, then per layer a UTF tileset name, width, height, tile width
		// and tile height as ints, the tile grid and the bounds code grid as run-encoded shorts,
		// and after layer 0 only its collision data.
		InputStream inputstream = Application.openResourceAsStream(filename);
		DataInputStream datain=new DataInputStream(inputstream);

		try {
			TiledLevel.mapCount=datain.readInt();
			TiledLevel.mapXScale=new int[mapCount];
			TiledLevel.mapYScale=new int[mapCount];
			TiledLevel.mapWidth=new int[mapCount];
			TiledLevel.mapHeight=new int[mapCount];
			TiledLevel.totalLayerWidth=new int[mapCount];
			TiledLevel.totalLayerHeight=new int[mapCount];
			TiledLevel.mapData=new short[mapCount][];
			TiledLevel.boundsMapCode=new short[mapCount][];
			// Layer 0's name goes to strTileSet and each later layer's to strTileSet2.
			for ( int m=0; m<mapCount; m++ ) {
				if (m==0){
					TiledLevel.strTileSet=datain.readUTF();
				} else {
					TiledLevel.strTileSet2=datain.readUTF();
				}
				TiledLevel.mapWidth[m]=datain.readInt();
				TiledLevel.mapHeight[m]=datain.readInt();
				TiledLevel.tileWidth=datain.readInt();
				TiledLevel.tileHeight=datain.readInt();

				// Size in the file's tile units, used by calcWorldMaxLimits.
				TiledLevel.totalLayerWidth[m]=TiledLevel.mapWidth[m]*TiledLevel.tileWidth;
				TiledLevel.totalLayerHeight[m]=TiledLevel.mapHeight[m]*TiledLevel.tileHeight;

				// -275 marks a run: followed by length and value
				TiledLevel.mapData[m]=new short[TiledLevel.mapHeight[m]*TiledLevel.mapWidth[m]];
				// A run fills length cells from the current one and then i += length-1, so the
				// loop's i++ lands just past it: at i = 2 the shorts -275, 5, 7 set cells 2 to 6
				// to 7 and reading resumes at cell 7. Each run must end inside its row, since the
				// inner loop restarts at 0 on the next row; a length of 0 leaves i unchanged, so
				// the next short fills the same cell.
				for ( int j=0; j<TiledLevel.mapHeight[m]; j++ ) {
					for ( int i=0; i<TiledLevel.mapWidth[m]; i++ ) {
						TiledLevel.mapData[m][TiledLevel.mapWidth[m]*j+i]=datain.readShort();
						if (TiledLevel.mapData[m][TiledLevel.mapWidth[m]*j+i]==-275){
							short length = datain.readShort();
							short value = datain.readShort();
							for ( int k=0; k<length; k++ ) {
								TiledLevel.mapData[m][TiledLevel.mapWidth[m]*j+i+k]=value;
							}
							i+=length-1;
						}
					}
				}
				
				// Bounds codes use the same encoding and layout as the tile grid.
				TiledLevel.boundsMapCode[m]=new short[TiledLevel.mapHeight[m]*TiledLevel.mapWidth[m]];
				for ( int j=0; j<TiledLevel.mapHeight[m]; j++ ) {
					for ( int i=0; i<TiledLevel.mapWidth[m]; i++ ) {
						TiledLevel.boundsMapCode[m][TiledLevel.mapWidth[m]*j+i]=datain.readShort();
						if (TiledLevel.boundsMapCode[m][TiledLevel.mapWidth[m]*j+i]==-275){
							short length = datain.readShort();
							short value = datain.readShort();
							for ( int k=0; k<length; k++ ) {
								TiledLevel.boundsMapCode[m][TiledLevel.mapWidth[m]*j+i+k]=value;
							}
							i+=length-1;
						}
					}
				}
				// Only layer 0 carries collision data.
				if(m==0) {
					int tiles=datain.readInt();
					// Four bytes per tile, read as signed bytes, one per collision column of that
					// tile.
					TiledLevel.tileCollisionData=new int[tiles*4];
					for ( int i=0; i<tiles; i++ ) {
						for ( int k=0; k<4; k++ ) {
							TiledLevel.tileCollisionData[i*4+k]=datain.readByte();
						}
					}
					// Floor data loading
					TiledLevel.cCollisionLayers = datain.readInt();
					// Each collision layer has four columns per tile of layer 0; the file
					// interleaves floor and ceiling values column by column.
					mapFloorData = new int[TiledLevel.cCollisionLayers][TiledLevel.mapWidth[0]*4];
					mapCeilingData = new int[TiledLevel.cCollisionLayers][TiledLevel.mapWidth[0]*4];
					for (int l=0; l<TiledLevel.cCollisionLayers; l++) {
						for(int x=0; x<TiledLevel.mapWidth[0]*4; x++) {
							TiledLevel.mapFloorData[l][x] = datain.readInt();
							TiledLevel.mapCeilingData[l][x] = datain.readInt();
						}
					}
					// One layer count per 64-column block.
					int layersUsedLength = datain.readInt();
					TiledLevel.layersUsedArray = new int[layersUsedLength];
					for (int i=0; i<layersUsedLength; i++){
						TiledLevel.layersUsedArray[i] = datain.readInt();
					}

				}
			}

			datain.close();
			// On a reload with the tileset image still present, the scales are recomputed here;
			// otherwise loadTileset does it once the image exists.
			if(TiledLevel.imgTiles!=null) {
				calcTilesetScale();
			}
		}catch(Exception e){ }
	}
	
	public void loadTileset() {
		// Does nothing while imgTiles is set, so unloadTileset must run first to force a reload.
		if(TiledLevel.imgTiles==null) {
			try {
				// Point sampling is set on each tileset image, and calcTilesetScale runs as soon
				// as the first image exists because it needs the image size.
				TiledLevel.imgTiles = j2meImage.createImage(TiledLevel.strTileSet);
				TiledLevel.imgTiles.pointSampling=true;
				
				calcTilesetScale();
			} catch(Exception e){ }

			// The second tileset is only created when background effects are not reduced and the
			// level has more than one layer.
			if(GameScreen.reducedBackgroundFX) {
				TiledLevel.imgTiles2=null;
			} else {
				try {
					if(TiledLevel.mapCount>1){
						TiledLevel.imgTiles2 = j2meImage.createImage(TiledLevel.strTileSet2);
						TiledLevel.imgTiles2.pointSampling=true;
					}
				} catch(Exception e){ }
			}
		}
	}
	
	public void calcTilesetScale() {
		try {
			TiledLevel.tileSetWidth=TiledLevel.imgTiles.getWidth();
			TiledLevel.tileSetHeight=TiledLevel.imgTiles.getHeight();
			// A 256-pixel-wide image over 8 tiles per row gives 32-pixel tiles, and the height
			// copies the width.
			TiledLevel.realTileWidth=TiledLevel.tileSetWidth/TiledLevel.tilesPerTilesetRow;
			TiledLevel.realTileHeight=TiledLevel.realTileWidth;

			// Shifting by 32 and dividing by a 16.16 value yields a 16.16 ratio: a real width of
			// 32 over a file tile width of 64 gives 0x8000.
			TiledLevel.fp_tileScale = (int)( ( (long)( TiledLevel.realTileWidth<<16 ) << 16 ) / ( TiledLevel.tileWidth<<16 ) );
			// Whole tiles that fit on the display, subtracted from each layer's width to get its
			// scrollable part.
			int screen_tile_width = BaseScreen.displayWidth/TiledLevel.realTileWidth;
			int screen_tile_height = BaseScreen.displayHeight/TiledLevel.realTileHeight;
			
			// Each factor is a layer's scrollable width over layer 0's, so all layers reach their
			// far edge together: layer 0 at 100 tiles, layer 1 at 55 and 10 tiles on screen give
			// 45/90 = 0x8000. Subtraction binds before the shift, and layer 0 comes out as 1.0;
			// 1.0 is also used when layer 0 exactly fits the screen.
			for(int m=0; m<mapCount; m++) {
				if ( TiledLevel.mapWidth[0]-(screen_tile_width)!=0 ) {
					TiledLevel.mapXScale[m] = (int)( ( (long)( TiledLevel.mapWidth[m]-screen_tile_width<<16 ) << 16 )
							/ ( TiledLevel.mapWidth[0]-screen_tile_width<<16 ) );
				} else {
					TiledLevel.mapXScale[m] = 65536;
				}
				if ( TiledLevel.mapHeight[0]-(screen_tile_height)!=0 ) {
					TiledLevel.mapYScale[m] = (int)( ( (long)( TiledLevel.mapHeight[m]-screen_tile_height<<16 ) << 16 )
							/ ( TiledLevel.mapHeight[0]-screen_tile_height<<16 ) );
				} else {
					TiledLevel.mapYScale[m] = 65536;
				}
			}
			// Layer 0's factor times the 8.0 collision scale.
			TiledLevel.fpGameMapScaleX = (int)(((long)TiledLevel.mapXScale[0] * (long)TiledLevel.cfpCollPixelsPerMetreX)>>16);
			TiledLevel.fpGameMapScaleY = (int)(((long)TiledLevel.mapYScale[0] * (long)TiledLevel.cfpCollPixelsPerMetreY)>>16);

			// Runs after the map scales are set, because mapToWorldSpace divides by them.
			calcWorldMaxLimits();
		} catch(Exception e){ }
	}

	public void calcWorldMaxLimits() {
		// Calculate the largest values the camera can be to get the entire level on screen at the moment
		tempPos[0] = totalLayerWidth[0];
		// The full layer 0 size becomes the world limit, and the same size less one display
		// becomes the camera limit, both through mapToWorldSpace with tempPos as scratch.
		tempPos[1] = totalLayerHeight[0];
		TiledLevel.mapToWorldSpace(tempPos, tempPos);
		TiledLevel.fpWorldMaxX = tempPos[0];
		TiledLevel.fpWorldMaxY = tempPos[1];
		tempPos[0] = totalLayerWidth[0]-BaseScreen.displayWidth;
		tempPos[1] = totalLayerHeight[0]-BaseScreen.displayHeight;
		TiledLevel.mapToWorldSpace(tempPos, tempPos);
		TiledLevel.fpWorldCameraMaxX = tempPos[0];
		TiledLevel.fpWorldCameraMaxY = tempPos[1];
	}

	public void unloadTileset() {
		// Unload tilesets
		if (TiledLevel.imgTiles!=null) {
			// Frees each image's graphics memory and clears the field, so loadTileset will create
			// it again.
			TiledLevel.imgTiles.deleteFromGraphicsMemory();
			TiledLevel.imgTiles=null;
		}
		if (TiledLevel.imgTiles2!=null) {
			TiledLevel.imgTiles2.deleteFromGraphicsMemory();
			TiledLevel.imgTiles2=null;
		}
	}
	
	public boolean isSolidWorldSpace(int fpX, int fpY) {
		// Shifting right by 13 turns 16.16 world units into map space.
		int x = fpX>>13;
		int y = fpY>>13;
		return isSolidMapSpace(x, y);
	}
	public boolean isSolidMapSpace(int mapx, int mapy){
		// Negative coordinates and points outside the map count as solid.
		if(mapx<0 || mapy<0) return true;
		int mapwidth=mapWidth[0];
		short[] map=mapData[0];

		// The collision column is (x-16)/32, its tile is column/4 and k its place 0 to 3 inside
		// the tile; rows are 128 map units high. x = 200 gives column 5, tile 1, k 1, and any x
		// below 16 gives tile -1, which is solid.
		int coll_x=(mapx-16)>>5;
		int tile_x=coll_x>>2;
		int k=coll_x&0x3;
		int tile_y=mapy>>7;
		if(tile_x>=0 && tile_x<mapwidth && tile_y<mapHeight[0]) {
			int tile=map[tile_y*mapwidth+tile_x];
			// Cell -1 is open; other cells read one collision byte of their tile, counted from the
			// right when the tile is mirrored.
			if(tile!=-1) {
				boolean mirror = (tile&0x100)!=0;
				tile&=0xff;
				int i;
				if(mirror) {
					i=tile*4+(3-k);
				} else {
					i=tile*4+k;
				}
				// Bytes above 112 are solid; lower bytes are passable.
				if(tileCollisionData[i]>112) return true;
			}
		} else return true;
		return false;
	}

	public int getFloorLayer(int mapx, int mapy) {
		// The column is clamped into the data, then only the layers in use for its 64-column block
		// are searched.
		int x = (mapx-16)>>5;
		x = x<0 ? 0 : (x>mapFloorData[0].length-1 ? mapFloorData[0].length-1 : x);
		int closest = -1;
		int dist = Integer.MAX_VALUE;
		int layers = TiledLevel.layersUsedArray[x>>6];
		for ( int l=0; l<layers; l++ ) {
			int d = TiledLevel.mapFloorData[l][x] - mapy;
			// Keeps the layer with a non-zero height nearest mapy, the lower index on ties, and -1
			// when every layer is a gap: heights 300 and 500 with mapy 420 pick the second layer
			// (distance 80 against 120).
			if(mapFloorData[l][x]>0 && (d<0?-d:d)<dist) { closest = l; dist = d<0?-d:d; }
		}
		return closest;
	}
	public int getFloorWorldSpace(int fpX, int fpY) {
		int x = fpX>>13;
		int y = fpY>>13;
		int layer = getFloorLayer(x, y);
		int h = getFloorMapSpace(layer, x);
		// 0 means no floor here; otherwise the map height is shifted back to world units.
		return h==0 ? 0 : h<<13;
	}
	public int getFloorMapSpace(int layer, int mapx) {
		// No layer gives 0, the same value used for a gap.
		if (layer==-1) return 0;
		int x = mapx-16>>5;
		// The low 5 bits of x-16 scaled by 2^11 form the 16.16 fraction across the column: x = 64
		// gives column 1 and 0x8000, halfway. Both vertices are clamped, so past the last column
		// the edge height repeats.
		int frac = ((mapx-16)<<11)&0xffff;
		int[] data = mapFloorData[layer];
		int x0 = x<0 ? 0 : (x>data.length-1 ? data.length-1 : x);
		int x1 = x+1<0 ? 0 : (x+1>data.length-1 ? data.length-1 : x+1);
		// If either of the points are 0 return 0
		return data[x0]==0||data[x1]==0 ? 0 : FixedPoint.linearInterpolate(frac, data[x0], data[x1]);
	}
	public void getFloorNormalWorldSpace(int fpX, int fpY, int[] fp_norm) {
		int x = fpX>>13;
		int y = fpY>>13;
		int layer = getFloorLayer(x, y);
		getFloorNormalMapSpace(layer, x, fp_norm);
	}
	public void getFloorNormalMapSpace(int layer, int mapx, int[] fp_norm) {
		// fp_norm is left as passed when there is no layer or either vertex is a gap.
		if(layer==-1) return;
		int x = mapx-16>>5;
		int[] data = mapFloorData[layer];
		int x0 = x<0 ? 0 : (x>data.length-1 ? data.length-1 : x);
		int x1 = x+1<0 ? 0 : (x+1>data.length-1 ? data.length-1 : x+1);
		// Leave the normal untouched if either of the points is 0
		if(!(data[x0]==0||data[x1]==0)) {
			// The normal is (height change across the column, minus a quarter of tileWidth),
			// normalised; a flat floor gives (0, -1), pointing up the screen.
			fp_norm[0] = (data[x1] - data[x0])<<16;
			fp_norm[1] = -(tileWidth<<14);
			VecMath.norm2d(fp_norm, fp_norm);
		}
	}
	public int getCeilingLayer(int mapx, int mapy) {
		// Same nearest-layer search as getFloorLayer over the ceiling heights.
		int x = (mapx-16)>>5;
		x = x<0 ? 0 : (x>mapCeilingData[0].length-1 ? mapCeilingData[0].length-1 : x);
		int closest = -1;
		int dist = Integer.MAX_VALUE;
		int layers = TiledLevel.layersUsedArray[x>>6];
		for ( int l=0; l<layers; l++ ) {
			int d = TiledLevel.mapCeilingData[l][x] - mapy;
			if(mapCeilingData[l][x]>0 && (d<0?-d:d)<dist) { closest = l; dist = d<0?-d:d; }
		}
		return closest;
	}
	public int getCeilingWorldSpace(int fpX, int fpY) {
		int x = fpX>>13;
		int y = fpY>>13;
		int layer = getCeilingLayer(x, y);
		int h = getCeilingMapSpace(layer, x);
		return h==0 ? 0 : h<<13;
	}
	public int getCeilingMapSpace(int layer, int mapx) {
		if(layer==-1) return 0;
		int x = mapx-16>>5;
		// Same interpolation and gap rule as getFloorMapSpace.
		int frac = ((mapx-16)<<11)&0xffff;
		int[] data = mapCeilingData[layer];
		int x0 = x<0 ? 0 : (x>data.length-1 ? data.length-1 : x);
		int x1 = x+1<0 ? 0 : (x+1>data.length-1 ? data.length-1 : x+1);
		// If either of the points are 0 return 0
		return data[x0]==0||data[x1]==0 ? 0 : FixedPoint.linearInterpolate(frac, data[x0], data[x1]);
	}
	public void getCeilingNormalWorldSpace(int fpX, int fpY, int[] fp_norm) {
		int x = fpX>>13;
		int y = fpY>>13;
		int layer = getCeilingLayer(x, y);
		getCeilingNormalMapSpace(layer, x, fp_norm);
	}
	public void getCeilingNormalMapSpace(int layer, int mapx, int[] fp_norm) {
		if(layer==-1) return;
		int x = mapx-16>>5;
		int[] data = mapCeilingData[layer];
		int x0 = x<0 ? 0 : (x>data.length-1 ? data.length-1 : x);
		int x1 = x+1<0 ? 0 : (x+1>data.length-1 ? data.length-1 : x+1);
		// Leave the normal untouched if either of the points is 0
		if(!(data[x0]==0||data[x1]==0)) {
			// Both components are negated from the floor form, so a flat ceiling gives (0, 1),
			// pointing down.
			fp_norm[0] = -((data[x1] - data[x0])<<16);
			fp_norm[1] = tileWidth<<14;
			VecMath.norm2d(fp_norm, fp_norm);
		}
	}
	/**
	 * Intersection parameter (16.16) along line B where line A crosses it, 0 if the lines are parallel
	 */
	public static int getLineLineIntersect(int[] segAPos, int[] segADir, int[] segBPos, int[] segBDir)
	{
		// t1Num is the cross product of A's direction with the offset from A to B, and t2Num that
		// of B's direction with A's; each product is taken through a long and shifted back to
		// 16.16. The quotient is in units of B's direction length: A from (0,0) along (1,0) and B
		// from (2,-1) along (0,1) give -1 / -1 = 1, the point (2,0).
		int t1Num = ((int)((((long)segADir[0]) * (segBPos[1] - segAPos[1]))>>16) - (int)((((long)segADir[1]) * (segBPos[0] - segAPos[0]))>>16));
		int t2Num = ((int)((((long)segADir[1]) * segBDir[0])>>16) - (int)((((long)segADir[0]) * segBDir[1])>>16));
		int denom = (t2Num);
		int fpUB;
		if ( (fpUB=denom) != 0 )
		{
			// The numerator is widened and shifted by 16 before dividing so the quotient stays
			// 16.16.
			fpUB = (int) ( ( ((long)t1Num)<<16 ) / fpUB );
		} else {
			fpUB = 0;
		}
		return fpUB;
	}

 	/**
 	 * Row index bits: 1 when moving left, 2 when moving up, 4 when horizontal motion is at least
 	 * the vertical; values are edge codes for canMoveTo, 0 left, 1 right, 2 top, 3 bottom.
 	 */
 	private static int[][]	testOrder = // Find the correct order to do the test so that the edge closest to the direction travelled is hit first
		{ {1,3,2,0}
		, {0,3,2,1}
		, {1,2,3,0}
		, {1,3,2,0}
		, {3,1,0,2}
		, {3,0,1,2}
		, {2,1,0,3}
		, {2,0,1,3} };

	/**
	 * Layer ids found by the last collTestAABB run with writeLayerCache: floor layer l as l,
	 * ceiling layer l as 16+l; foundLayerBits holds bit id for each stored id, so each id appears
	 * at most once.
	 */
	private static int[]	foundLayerCache = new int[TiledLevel.cMaxFoundLayers];
 	private static int		foundLayerNum = 0;
 	private static int		foundLayerBits = 0;
	private static final int cMaxFoundLayers = 32;

	// Debug move to
	public boolean debugCanMoveTo = false;
	
 	int[] ptScreenPos = new int[2];
 	int[] ptNorm = new int[2];
 	int[] fpWorldPos = new int[2];
 	int[] fpNorm = new int[2];
	long time = 0;
	
	/**
	 * Test path between two world points against floor and ceiling segments.
	 * On a hit, collResultPosition and collResultNormal hold the contact.
	 * 
	 * @return true if nothing is hit on the way from 'from' to 'to'
	 */
	public boolean canMoveTo(int[] from, int[] to)
	{
		try
		{
			// Works in map space; a start or end with a negative coordinate is reported as free
			// without any test.
			int x0						= from[0]>>13;
			int y0						= from[1]>>13;
			if(x0<0 || y0<0) return true;
			int x1						= to[0]>>13;
			int y1						= to[1]>>13;
			if(x1<0 || y1<0) return true;
			
			// Column index as 4(x - tileWidth/8)/tileWidth in 16.16 with the whole part kept; for
			// a tileWidth of 128 this is the same column as (x-16)>>5.
			int cx0	= (int)(0x40000L * (x0-(tileWidth/8))/tileWidth);
			int cx1	= (int)(0x40000L * (x1-(tileWidth/8))/tileWidth);
			cx0 = cx0>>16;
			cx1 = cx1>>16;
			// Columns are always scanned left to right, whichever way the path goes.
			if ( cx0 > cx1 ) { int tmp = cx0; cx0 = cx1; cx1 = tmp; } // swap 
			
			// y follows the path across columns only to pick the nearest floor and ceiling layers;
			// dx is one column, tileWidth/4 in 16.16, plus one unit, and dy the whole y change
			// shared over the columns crossed.
			int		y = y0;
			int dx = tileWidth * 16384 + 65536;
			int dy = (y1-y0)/((cx1 - cx0)+1);
			// Columns past the end of the height data are not scanned.
			int max = mapCeilingData[0].length;
			// Path distance of the nearest hit so far; it keeps this start value when nothing is
			// hit, which is what the final test checks.
			int fp_mindist= 0x7fffffff;
			// The path starts at from and its direction is normalised; len2, the value norm2d
			// returns, is the length a hit's path distance must not exceed.
			segAPos[0] = (x0<<16);
			segAPos[1] = (y0<<16);
			segADir[0] = ((x1-x0)<<16);
			segADir[1] = ((y1-y0)<<16);

			int len2 = VecMath.norm2d(segADir, segADir);
			boolean solid_collision = false;
			
			segAPosScaled[0]=(int)(4*(long)segAPos[0]/realTileWidth); segAPosScaled[1]=segAPos[1]/24;
			segADirScaled[0]=(int)(4*(long)segADir[0]/realTileWidth); segADirScaled[1]=segADir[1]/24;

			for (int i = cx0; i <= cx1 && i < max; i++)
			{
				// Map x of the column's left vertex.
				int		x = (int)((long)i * tileWidth / 4L + (tileWidth / 8));

				// On the first column y is moved from x0 to that vertex's x along the path slope.
				if(i==cx0)
					y -= (( x0 - x ) * dy ) / dx;

				// Layers are chosen one map unit into the column, nearest the current path height.
				int f_layer = getFloorLayer(x+1, y);
				int c_layer = getCeilingLayer(x+1, y);
				
				// test against ceiling ////////////////////////////////
				if (c_layer!=-1)
				{
					int[] c_data = mapCeilingData[c_layer];
					
					// Ceiling segment from this vertex to the next; when the next vertex is a gap,
					// a vertical unit segment pointing down stands in, so the edge of a gap blocks
					// like a wall.
					segBPos[0] = (x<<16); segBPos[1] = (c_data[i]<<16);
					if (c_data[i+1]!=0) {
						segBDir[0] = dx; segBDir[1] = (c_data[i+1]-c_data[i])<<16;
					} else {
						segBDir[0] = 0; segBDir[1] = 65536;
					}
					segBPosScaled[0]=(int)(4*(long)segBPos[0]/realTileWidth); segBPosScaled[1]=segBPos[1]/24;
					segBDirScaled[0]=(int)(4*(long)segBDir[0]/realTileWidth); segBDirScaled[1]=segBDir[1]/24;
					int len1 = VecMath.norm2d(segBDir, segBDir);

					// t1 is the distance along the segment and t2 along the path; a hit needs both
					// within their lengths, not both zero, and t2 nearer than any earlier hit.
					int t1 = getLineLineIntersect(segAPos, segADir, segBPos, segBDir);
					int t2 = getLineLineIntersect(segBPos, segBDir, segAPos, segADir);
					if( t1>=0 && t1<=len1
					 && t2>=0 && t2<=len2 && (t1!=0||t2!=0) &&
						 ( ((t2<0?-t2:t2)<fp_mindist || solid_collision) ) )
					{
						fp_mindist = t2<0?-t2:t2;
						solid_collision=false;
						
						// The contact is the segment start plus t1 along its unit direction, cut
						// to whole map units; the normal is taken there before the point is
						// converted to world space.
						collResultPosition[0]=segBPos[0]+(int)((((long)t1)*segBDir[0])>>16);
						collResultPosition[1]=segBPos[1]+(int)((((long)t1)*segBDir[1])>>16);
						collResultPosition[0]=collResultPosition[0]>>16;
						collResultPosition[1]=collResultPosition[1]>>16;
						getCeilingNormalMapSpace(c_layer, collResultPosition[0], collResultNormal);
						mapToWorldSpace(collResultPosition, collResultPosition);
					}
				}
				
				// Test against floor /////////////////////////////////
				if (f_layer!=-1)
				{
					int[] f_data = mapFloorData[f_layer];
					
					segBPos[0] = (x<<16); segBPos[1] = (f_data[i]<<16);
					if (f_data[i+1]!=0) {
						segBDir[0] = dx; segBDir[1] = (f_data[i+1]-f_data[i])<<16;
					} else {
						segBDir[0] = 0; segBDir[1] = -65536;
					}
				
					segBPosScaled[0]=(int)(4*(long)segBPos[0]/realTileWidth); segBPosScaled[1]=segBPos[1]/24;
					segBDirScaled[0]=(int)(4*(long)segBDir[0]/realTileWidth); segBDirScaled[1]=segBDir[1]/24;
					int len1 = VecMath.norm2d(segBDir, segBDir);
					int t1 = getLineLineIntersect(segAPos, segADir, segBPos, segBDir);
					int t2 = getLineLineIntersect(segBPos, segBDir, segAPos, segADir);

					if( t1>=0 && t1<=len1
					 && t2>=0 && t2<=len2 && (t1!=0||t2!=0) &&
						 ( ((t2<0?-t2:t2)<fp_mindist || solid_collision) ) )
					{
						fp_mindist = t2<0?-t2:t2;
						solid_collision=false;
						collResultPosition[0]=segBPos[0]+(int)((((long)t1)*segBDir[0])>>16);
						collResultPosition[1]=segBPos[1]+(int)((((long)t1)*segBDir[1])>>16);
						collResultPosition[0]=collResultPosition[0]>>16;
						collResultPosition[1]=collResultPosition[1]>>16;
						getFloorNormalMapSpace(f_layer, collResultPosition[0] , collResultNormal);
						mapToWorldSpace(collResultPosition, collResultPosition);
					}
				}

				// Steps the tracked path height to the next column.
				y += dy;
			}
			// True only when no segment was hit; collResultPosition and collResultNormal are
			// written only on a hit or an exception.
			return fp_mindist>=0x7fffffff;
		} catch (Exception e) {
			// Any exception reports the move as blocked at from, with the normal pointing from to
			// back toward from.
			collResultPosition[0]=from[0];
			collResultPosition[1]=from[1];
			collResultNormal[0] = (from[0]-to[0]); collResultNormal[1] = (from[1]-to[1]);
			VecMath.norm2d(collResultNormal, collResultNormal);
		}
		return false;
	}


	/**
	 * Canmoveto for a given AABB, where from and to represent the centre of the AABB;
	 * each of the four edge midpoints is tested
	 */
	public boolean canMoveTo( int[] from, int[] to, int fp_halfwidth, int fp_halfheight )
	{
		int		dx = ( to[0] - from[0] );
		int		dy = ( to[1] - from[1] );
		// Builds the testOrder row from the signs and dominance of the motion: dx = -5, dy = 2
		// gives 1|4 = 5, so the order is bottom, left, right, top.
		int		order = 0;
		if ( dx<0 ) order |= 1;
		if ( dy<0 ) order |= 2;
		if ( (dx<0?-dx:dx)>=(dy<0?-dy:dy) ) order |= 4;
		int[] test=testOrder[order];

		boolean results=false;
		for(int i=0; i<4; i++) {
			// Each pass restarts from the original points and shifts both ends by the same half
			// extent, so every test is the centre path moved onto one edge.
			tempFrom[0]=from[0]; tempFrom[1]=from[1];
			tempTo[0]=to[0]; tempTo[1]=to[1];
			int j=test[i];

			switch(j) {
				case 0:
					tempFrom[0]-=fp_halfwidth;
					tempTo[0]-=fp_halfwidth;
					break;
				case 1:
					tempFrom[0]+=fp_halfwidth;
					tempTo[0]+=fp_halfwidth;
					break;
				case 2:
					tempFrom[1]-=fp_halfheight;
					tempTo[1]-=fp_halfheight;
					break;
				case 3:
					tempFrom[1]+=fp_halfheight;
					tempTo[1]+=fp_halfheight;
					break;
			}
			results=canMoveTo(tempFrom,tempTo);
			// Stops at the first blocked edge, so collResultPosition and collResultNormal describe
			// that edge's hit; true only when all four paths are free.
			if(results==false) break;
		}
		return results;
	}

	public boolean collTestPointWorldSpace(int x, int y, boolean checkTile) {
		int mx = x>>13;
		int my = y>>13;
		return collTestPointMapSpace(mx, my, checkTile);
	}
	public boolean collTestPointMapSpace(int x, int y, boolean checkTile) {
		// With checkTile, an empty layer-0 tile at the point means not solid, without reading any
		// heights.
		if(checkTile) {
			int tx = x>>7;
			int ty = y>>7;
			int m=0;
			int tile=mapData[m][mapWidth[m]*ty + tx];
			if(tile<0) return false;
		}
		
		// Per layer, finds the nearest floor and nearest ceiling line above the point (largest
		// height under y) and below it (smallest height at or over y); gaps give 0 and are
		// ignored.
		int cx = (x-16)>>5;
		int frac = ((x-16)<<11)&0xffff;
		int floorAbove = 0;
		int floorBelow = 0;
		int ceilingAbove = 0;
		int ceilingBelow = 0;
		int layers = TiledLevel.layersUsedArray[cx>>6];
		for ( int l=0; l<layers; l++ ) {
			// Floor
			int d0 = mapFloorData[l][cx];
			int d1 = mapFloorData[l][cx+1];
			int d = (d0==0 || d1==0) ? 0 : (d0==d1 ? d0 : FixedPoint.linearInterpolate(frac, d0, d1));
			if(d!=0) {
				// nearest floor above the point
				if(d<y && d>floorAbove) {
					floorAbove = d;
				}
				// nearest floor below the point
				else if(d>=y && (d<floorBelow || floorBelow==0)) {
					floorBelow = d;
				}
			}
			
			// Ceiling
			d0 = mapCeilingData[l][cx];
			d1 = mapCeilingData[l][cx+1];
			d = (d0==0 || d1==0) ? 0 : (d0==d1 ? d0 : FixedPoint.linearInterpolate(frac, d0, d1));
			if(d!=0) {
				if(d<y && d>ceilingAbove) {
					ceilingAbove = d;
				}
				else if(d>=y && (d<ceilingBelow || ceilingBelow==0)) {
					ceilingBelow = d;
				}
			}

		}
		
		// Solid when the nearest line above is a floor rather than a ceiling, or the nearest line
		// below is a ceiling with no floor before it: a floor at 300 with no ceilings makes y =
		// 400 solid and y = 200 open.
		return (floorAbove!=0 && ceilingAbove<floorAbove) || (ceilingBelow!=0 && (floorBelow==0 || floorBelow>ceilingBelow));
	}

	public int getPointHeight(int[] data, int x) {
		// Same interpolation as the point test: 0 for a gap, the shared height for a flat segment,
		// otherwise linear between the two vertices.
		int cx = (x-16)>>5;
		int frac = ((x-16)<<11)&0xffff;
		int d0 = data[cx];
		int d1 = data[cx+1];
		return (d0==0 || d1==0) ? 0 : (d0==d1 ? d0 : FixedPoint.linearInterpolate(frac, d0, d1));
	}
	public boolean collTestAABB(CollRequest req, int minX, int minY, int maxX, int maxY, boolean checkTiles, boolean writeLayerCache) {
		// The call is a yes/no test when the request asks for no result flags or when the layer
		// cache is being written; such tests build no contacts and stop vertex scans at the first
		// crossing, but still visit every layer so the cache lists each one touched.
		final int reqFlags = req.reqFlags;
		final boolean booleanTest = (reqFlags&CollRequest.cGetFlags)==0||writeLayerCache; // writing to layer cache requires boolean test (to get layer numbers)
		// inSolidSpace is cleared here and set only by the final centre test.
		req.inSolidSpace = false;
		if(writeLayerCache) { // layers now begins empty, then populated with layers that do intersect
			// The cache is rebuilt from scratch by each call that writes it.
			foundLayerNum=0; foundLayerBits=0;
		}
		
		int fx0 = 0;
		int fx1 = 0;
		// Bounds are world values, so >> 20 gives tile coordinates for the optional tile
		// pre-check.
		if(checkTiles) {
			int tx0 = minX>>20;
			int ty0 = minY>>20;
			int tx1 = maxX>>20;
			int ty1 = maxY>>20;

			int m=0;
			short[] tiles = mapData[m];
			int tileMapWidth = mapWidth[m];
			
			// determine if at least one non-empty tile is intersected by the bounds
			// also store min and max of intersected tile x-range
			int idxY0=ty0*tileMapWidth;
			// fx0 and fx1 start swapped so the first non-empty column sets both; each column is
			// scanned downward until a non-empty tile, and with none in the whole box the call
			// returns false without touching the request.
			fx0 = tx1;
			fx1 = tx0;
			boolean empty = true;
			for ( int tx=tx0; tx<=tx1; tx++ ) {
				int idx = tx+idxY0;
				for ( int ty=ty0; ty<=ty1; ty++ ) {
					int tile = tiles[idx];
					if(tile>=0) {
						if(fx0>=tx) fx0=tx;
						if(fx1<=tx) fx1=tx;
						empty = false;
						break;
					}
					idx += tileMapWidth;
				}
			}
			if(empty) return false;
		}
		
		/*** POSITION TESTS AGAINST TILEMAP ***/
		
		final int mapMinX = minX>>13;
		final int mapMaxX = maxX>>13;
		final int mapMinY = minY>>13;
		final int mapMaxY = maxY>>13;

		int mx0;
		int mx1;
		// With the tile pre-check, the x range is cut to the tile columns that held non-empty
		// tiles: fx0 = 2 and fx1 = 3 give 256 to 512, kept inside a box from 200 to 600.
		if(checkTiles) {
			// intersect actual aabb with tiles
			mx0 = fx0<<7;
			mx1 = (fx1+1)<<7;
			if(mx0<=mapMinX) mx0 = mapMinX;
			if(mx1>=mapMaxX) mx1 = mapMaxX;
		} else {
			mx0 = mapMinX;
			mx1 = mapMaxX;
		}
		
		// intersect bounds with land
		int cx0 = mx0-16>>5;
		// Column and 16.16 fraction at each end of the range.
		int frac0 = ((mx0-16)<<11)&0xffff;
		int cx1 = mx1-16>>5;
		int frac1 = ((mx1-16)<<11)&0xffff;
		
		// get max number of layers used
		int nlayers = 0;
		// Takes the largest layer count over every 64-column block the range touches.
		int idx0=cx0>>6;
		int idx1=cx1>>6;
		for ( int i=idx0; i<=idx1; i++ ) {
			int l = layersUsedArray[i];
			if(nlayers<=l) nlayers=l;
		}
		
		boolean anyColl = false;
		// Indices below nlayers are floor layers and the rest the ceiling layers at the same
		// offset, so both kinds share one loop.
		for(int l=0; l<nlayers*2; l++) {
			boolean thisColl = false;
			boolean isCeiling = l>=nlayers;
			
			int[] floorData = isCeiling ? mapCeilingData[l-nlayers] : mapFloorData[l];
			{
				int d00 = floorData[cx0];
				int d01 = floorData[cx0+1];
				// Height at each end of the range; when the box lies wholly on one side of both
				// vertices the first vertex stands in for the interpolated height, since only the
				// side matters then.
				int d0 = (d00==0 || d01==0) ? 0 : (d00==d01 ? d00 : ((mapMaxY<d00&&mapMaxY<d01) || (mapMinY>=d00&&mapMinY>=d01) ? d00 : FixedPoint.linearInterpolate(frac0, d00, d01)));

				int d10 = floorData[cx1];
				int d11 = floorData[cx1+1];
				int d1 = (d10==0 || d11==0) ? 0 : (d10==d11 ? d10 : ((mapMaxY<d10&&mapMaxY<d11) || (mapMinY>=d10&&mapMinY>=d11) ? d10 : FixedPoint.linearInterpolate(frac1, d10, d11)));
				
				// Layers with gaps at both ends are skipped.
				if(d0!=0 || d1!=0) {
					boolean valid0 = d0!=0;
					boolean valid1 = d1!=0;
					// above means the box's lower edge is over the line and below that its upper
					// edge is at or under it; a gap at one end defers to the other end, and
					// neither flag set means the line passes through the box.
					boolean above0 = valid0&&mapMaxY<d0;
					boolean above1 = valid1&&mapMaxY<d1;
					boolean below0 = valid0&&mapMinY>=d0;
					boolean below1 = valid1&&mapMinY>=d1;
					boolean above = above0&&above1||above0&&!valid1||!valid0&&above1;
					boolean below = below0&&below1||below0&&!valid1||!valid0&&below1;

					if(!thisColl) {
						// A box clear of the line at both ends can still be hit by a vertex
						// between them that pokes across the box edge facing the line; depth is
						// measured from that vertex to the edge.
						if(above||below) {
							// check the vertices inside the range for crossing the boundary
							for ( int cx=cx0+1; cx<=cx1; cx++ ) {
								int d = floorData[cx];
								if(d==0) continue;
								if((above&&d<mapMaxY)||(below&&d>=mapMinY)) {
									thisColl=true;
									if(booleanTest) break;
									int i = above ? mapMaxY : mapMinY;
									addContactFromTilemapVertex(req.contacts[1], floorData, cx, (cx<<5)+16, d, i, isCeiling);
								}
							}
						} else {
							// check against each vertex depth
							thisColl = true;
							// The line crosses the box, so contacts come from the box corners on
							// the solid side, with heights read at the full box x extent: floors
							// use lower corners under the line, ceilings upper corners over it.
							if(!booleanTest) {
								int vcx0 = mapMinX-16>>5;
								int vfrac0 = ((mapMinX-16)<<11)&0xffff;
								int vcx1 = mapMaxX-16>>5;
								int vfrac1 = ((mapMaxX-16)<<11)&0xffff;

								int vd00 = floorData[vcx0];
								int vd01 = floorData[vcx0+1];
								int vd10 = floorData[vcx1];
								int vd11 = floorData[vcx1+1];

								int vd0 = (vd00==0 || vd01==0) ? 0 : (vd00==vd01 ? vd00 : FixedPoint.linearInterpolate(vfrac0, vd00, vd01));
								int vd1 = (vd10==0 || vd11==0) ? 0 : (vd10==vd11 ? vd10 : FixedPoint.linearInterpolate(vfrac1, vd10, vd11));

								CollContact contact = req.contacts[0];
								if(isCeiling) {
									if(vd0!=0&&vd0>mapMinY) {
										addContactVertex(contact, mapMinX, mapMinY, vcx0, vd0, vd00, vd01, true);
									}
									if(vd1!=0&&vd1>mapMinY) {
										addContactVertex(contact, mapMaxX, mapMinY, vcx1, vd1, vd10, vd11, true);
									}
								} else {
									if(vd0!=0&&vd0<mapMaxY) {
										addContactVertex(contact, mapMinX, mapMaxY, vcx0, vd0, vd00, vd01, false);
									}
									if(vd1!=0&&vd1<mapMaxY) {
										addContactVertex(contact, mapMaxX, mapMaxY, vcx1, vd1, vd10, vd11, false);
									}
								}
							}
						}
					}
					
					if(thisColl) {
						anyColl=true;
						if(writeLayerCache) {
							// ceiling layers are stored as 16+layer
							int i = l>=nlayers ? l+16-nlayers : l;
							// Ceiling layer l is stored as 16+l, keeping ids below 32 while each
							// kind has at most 16 layers.
							int lbit = 1<<i;
							if((foundLayerBits&lbit)==0) { foundLayerCache[foundLayerNum++]=i; foundLayerBits|=lbit; }
						}
					}
				}
			}
		}
		if(anyColl) {
			req.hit = true;
			// Contact depth is only combined when contacts were built.
			if(!booleanTest) {
				req.updateWeightedContactDepth();
			}
			return true;
		}

		// only case left is if something is entirely inside the boundaries
		int mx = (mapMinX+mapMaxX)>>1;
		// No line crossed the box, so it is either clear or wholly inside solid ground; the centre
		// point decides, without the tile check.
		int my = (mapMinY+mapMaxY)>>1;
		if(collTestPointMapSpace(mx,my,false)) {
			req.hit = true;
			req.inSolidSpace = true;
			return true;
		} else {
			return false;
		}
	}
	/**
	 * test circle vs tilemap, against the layers cached by the last collTestAABB
	 */
	public boolean collTestCircle(CollRequest req, int worldCentreX, int worldCentreY, int worldRadius) {
		final int reqFlags = req.reqFlags;
		// Unlike collTestAABB, this depends only on the request flags.
		final boolean booleanTest = (reqFlags&CollRequest.cGetFlags)==0;

		int mapCentreX = worldCentreX>>13;
		int mapCentreY = worldCentreY>>13;
		int mapRadius = worldRadius>>13;
		int mapRadius2 = mapRadius*mapRadius;

		// World-space bounds used to reject segments quickly.
		int boundsx0 = worldCentreX-worldRadius;
		int boundsx1 = worldCentreX+worldRadius;
		int boundsy0 = worldCentreY-worldRadius;
		int boundsy1 = worldCentreY+worldRadius;
		// Radius squared in 16.16, compared with the value projectPointToLineSegment returns as a
		// squared distance.
		int worldRadius2 = (int)((worldRadius*(long)worldRadius)>>16); // 16.16
		
		// Columns run from the one holding the left edge to the one holding the right edge; cx1 is
		// one past the last, matching the loop bound.
		int mx0 = mapCentreX-mapRadius;
		int mx1 = mapCentreX+mapRadius;
		int cx0 = mx0-16>>5;
		int cx1 = (mx1-16>>5)+1;

		boolean coll = false;
		int firstLayer = foundLayerCache[0];

		for(int cx=cx0; cx<=cx1-1; ++cx) {
			for ( int idxLayer=0; idxLayer<foundLayerNum; ++idxLayer ) {
				// Cached ids pick floor or ceiling data by bit 16, and the low four bits give the
				// layer.
				int l = idxLayer==0 ? firstLayer : foundLayerCache[idxLayer];
				int[][] theFloorData = l>=16 ? mapCeilingData : mapFloorData;
				l&=0xf;
				
				int d0 = theFloorData[l][cx];
				int d1 = theFloorData[l][cx+1];

				// A gap at either vertex means no segment in this column.
				if(d0==0||d1==0) continue;
				
				// Segment endpoints converted from map to world units.
				int wx0 = (cx<<5)+16;
				int wx1 = (cx+1<<5)+16;
				wx0 <<= 13;
				wx1 <<= 13;
				int wy0 = d0<<13;
				int wy1 = d1<<13;
				int wymin = wy0<wy1 ? wy0 : wy1;
				int wymax = wy0>wy1 ? wy0 : wy1;
				
				// intersect segment bounds with circle bounds
				if(boundsx0>wx1||boundsx1<wx0||boundsy0>wymax||boundsy1<wymin) continue;

				// find circle vs segment contact
				tempPos[0]=wx0; tempPos[1]=wy0;
				tempPos2[0]=wx1; tempPos2[1]=wy1;
				tempPos4[0]=worldCentreX; tempPos4[1]=worldCentreY;
				// tempPos3 receives the closest point of the segment to the centre.
				int d2 = CollPrimitive.projectPointToLineSegment(tempPos3, tempPos, tempPos2, tempPos4);
				if(d2>worldRadius2) {
					continue;
				}
				
				coll = true;
				// Contacts keep only the deepest segment, through addContactFromCircleVsTilemap.
				if(!booleanTest) {
					addContactFromCircleVsTilemap(req.contacts[0], tempPos4, worldRadius, tempPos3);
				}
				
				// if only wanting bool result, exit early
				if(booleanTest) {
					break;
				}
			}
			// early exit
			if(booleanTest&&coll) {
				// Yes/no tests stop at the first hit in both loops.
				break;
			}
		}
		
		if(coll) {
			req.hit = true;
			if(!booleanTest) {
				req.updateWeightedContactDepth();
			}
			return true;
		}

		// With no segment close enough, the centre point decides whether the circle lies wholly
		// inside solid ground.
		if(collTestPointMapSpace(mapCentreX,mapCentreY,false)) {
			req.hit = true;
			req.inSolidSpace = true;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * test triangle vs tilemap, against the layers cached by the last collTestAABB
	 */
	public boolean collTestTriangle(CollRequest req, int[] corner0, int[] corner1, int[] corner2) {
		final int reqFlags = req.reqFlags;
		final boolean booleanTest = (reqFlags&CollRequest.cGetFlags)==0;
	
		int p0x = corner0[0]>>13;
		int p0y = corner0[1]>>13;
		int p1x = corner1[0]>>13;
		int p1y = corner1[1]>>13;
		int p2x = corner2[0]>>13;
		int p2y = corner2[1]>>13;
		
		// sort by x
		if(p0x>p1x) {
			// Three XOR swap steps sort the corners by x, moving each y with its x, so p0 is
			// leftmost and p2 rightmost.
			p0x ^= p1x;
			p1x ^= p0x;
			p0x ^= p1x;
			p0y ^= p1y;
			p1y ^= p0y;
			p0y ^= p1y;
		}
		if(p1x>p2x) {
			p1x ^= p2x;
			p2x ^= p1x;
			p1x ^= p2x;
			p1y ^= p2y;
			p2y ^= p1y;
			p1y ^= p2y;
		}
		if(p0x>p1x) {
			p0x ^= p1x;
			p1x ^= p0x;
			p0x ^= p1x;
			p0y ^= p1y;
			p1y ^= p0y;
			p0y ^= p1y;
		}
		
		// Column and fraction under each corner.
		int cx0 = (p0x-16)>>5;
		int cx1 = (p1x-16)>>5;
		int cx2 = (p2x-16)>>5;
		
		int frac0 = ((p0x-16)<<11)&0xffff;
		int frac1 = ((p1x-16)<<11)&0xffff;
		int frac2 = ((p2x-16)<<11)&0xffff;

		boolean coll = false;
		for ( int idxLayer=0; idxLayer<foundLayerNum; ++idxLayer ) {
			int l = foundLayerCache[idxLayer];
			boolean isCeiling = l>=16;
			
			int[][] theFloorData = isCeiling ? mapCeilingData : mapFloorData;
			l&=0xf;
			int[] floorData = theFloorData[l];
			{
				int d00 = floorData[cx0];
				int d01 = floorData[cx0+1];
				// Line height under each corner, 0 over a gap.
				int d0 = (d00==0 || d01==0) ? 0 : (d00==d01 ? d00 : FixedPoint.linearInterpolate(frac0, d00, d01));

				int d10 = floorData[cx1];
				int d11 = floorData[cx1+1];
				int d1 = (d10==0 || d11==0) ? 0 : (d10==d11 ? d10 : FixedPoint.linearInterpolate(frac1, d10, d11));
				
				int d20 = floorData[cx2];
				int d21 = floorData[cx2+1];
				int d2 = (d20==0 || d21==0) ? 0 : (d20==d21 ? d20 : FixedPoint.linearInterpolate(frac2, d20, d21));
				
				// above and below record whether any corner is over or under the line; both
				// together mean the line runs through the triangle.
				boolean above = (d0!=0&&p0y<d0)||(d1!=0&&p1y<d1)||(d2!=0&&p2y<d2);
				boolean below = (d0!=0&&p0y>=d0)||(d1!=0&&p1y>=d1)||(d2!=0&&p2y>=d2);
				boolean d0slopeUp = false;
				boolean d2slopeUp = false;
				// If p0 or p2 lies over a gap, the nearest vertex with data inside the triangle's
				// x span stands in for its height, and its slope into the next vertex, when that
				// has data, also sets above or below.
				if(d0==0) {
					for ( int i=cx0; i<=cx2; ++i ) {
						int d = floorData[i];
						if(d!=0) {
							int dn = floorData[i+1];
							if(dn!=0) {
								// relative slope
								boolean slopeUp = dn<d;
								if(slopeUp) { above=true; } else below=true;
								d0slopeUp = slopeUp;
							}
							d0=d01=d00=d;
							break;
						}
					}
				}
				if(d2==0) {
					for ( int i=cx2; i>=cx0; --i ) {
						int d = floorData[i];
						if(d!=0) {
							int dn = floorData[i-1];
							if(dn!=0) {
								// relative slope
								boolean slopeUp = dn<d;
								if(slopeUp) { above=true; } else below=true;
								d2slopeUp = slopeUp;
							}
							d2=d21=d20=d;
							break;
						}
					}
				}

				// vertices on both sides: test contact depth against all vertices
				if(above && below) {
					// Contacts use only corners on the solid side: at or under a floor, over a
					// ceiling, with a gap corner included by its slope flag.
					coll = true;
					if(!booleanTest) {
						boolean checkBelow = !isCeiling;
						CollContact contact = req.contacts[0];
						if(d0!=0&&(p0y>=d0)==checkBelow||(d0==0&&d0slopeUp!=checkBelow)) addContactVertex(contact, p0x, p0y, cx0, d0, d00, d01, isCeiling);
						if(d1!=0&&(p1y>=d1)==checkBelow) addContactVertex(contact, p1x, p1y, cx1, d1, d10, d11, isCeiling);
						if(d2!=0&&(p2y>=d2)==checkBelow||(d2==0&&d2slopeUp!=checkBelow)) addContactVertex(contact, p2x, p2y, cx2, d2, d20, d21, isCeiling);
						req.updateWeightedContactDepth();
					}
					break;
				}
				
				// otherwise test the tile vertices between the corners against the triangle edges
				// height of line p0->p2 at p1x, to know whether p1 is the top or the bottom point
				int h = (p2y-p0y)*(p1x-p0x)/(p2x-p0x)+p0y;
				// h is the height of the long edge p0-p2 under p1; when it is greater than p1y, p1
				// sits above that edge, so the top outline is p0-p1-p2 and the bottom p0-p2,
				// otherwise the reverse.
				boolean topPoint = h>p1y;
				// Vertices strictly between the outer corners are checked against the triangle's
				// top and bottom, interpolated at each vertex x.
				for ( int cx=cx0+1; cx<cx2; ++cx ) {
					int d = floorData[cx];
					if(d==0) continue;
					
					int top;
					int bottom;
					int mx = (cx<<5)+16;
					if(topPoint) {
						if(mx<p1x) { // p0 to p1
							top=(p1x-mx)*(p0y-p1y)/(p1x-p0x)+p1y;
						} else if(mx>p1x) { // p1 to p2
							top=(mx-p1x)*(p2y-p1y)/(p2x-p1x)+p1y;
						} else {
							top=p1y;
						}
						bottom=(mx-p0x)*(p2y-p0y)/(p2x-p0x)+p0y; // p0 to p2
					} else {
						top=(mx-p0x)*(p2y-p0y)/(p2x-p0x)+p0y; // p0 to p2
						if(mx<p1x) { // p0 to p1
							bottom=(p1x-mx)*(p0y-p1y)/(p1x-p0x)+p1y;
						} else if(mx>p1x) { // p1 to p2
							bottom=(mx-p1x)*(p2y-p1y)/(p2x-p1x)+p1y;
						} else {
							bottom=p1y;
						}
					}
					
					// With the triangle under the line a vertex below its top edge is inside it,
					// and with the triangle over the line a vertex above its bottom edge is; depth
					// runs to that edge.
					if((d>top&&below)||(d<bottom&&above)) {
						coll = true;
						if(booleanTest) {
							break;
						}
						addContactFromTilemapVertex(req.contacts[1], floorData, cx, mx, d, above ? bottom : top, isCeiling);
					}
				}
			}
		}

		if(coll) {
			req.hit = true;
			if(!booleanTest) {
				req.updateWeightedContactDepth();
			}
			return true;
		}

		// The leftmost corner decides the wholly-inside case.
		if(collTestPointMapSpace(p0x,p0y,false)) {
			req.hit = true;
			req.inSolidSpace = true;
			return true;
		} else {
			return false;
		}
	}
	/**
	 * test obb vs tilemap, against the layers cached by the last collTestAABB
	 */
	public boolean collTestOBB(CollRequest req, CollPrimitive prim) {
		final int reqFlags = req.reqFlags;
		final boolean booleanTest = (reqFlags&CollRequest.cGetFlags)==0;
	
		// The angle splits a full turn of 0x1000000 into quadrants of 0x400000.
		int ang = prim.ang;
		int fpSin = prim.fpSinAng;
		int fpCos = prim.fpCosAng;
		// Half extents projected onto the axes: r0 is the half width and r1 the half height, each
		// split by sine and cosine.
		int fpHalfWidthX = (int)(((long)prim.r0*fpSin)>>16);
		int fpHalfWidthY = (int)(((long)prim.r0*fpCos)>>16);
		int fpHalfHeightX = (int)(((long)prim.r1*fpSin)>>16);
		int fpHalfHeightY = (int)(((long)prim.r1*fpCos)>>16);
		
		int wLeftX, wRightX, wLeftY, wRightY, wTopX, wTopY, wBottomX, wBottomY;
		// extreme points of the rotated box
		wLeftX = prim.pmin[0];
		// The extreme x and y values come from the box bounds; the other coordinate of each
		// extreme point is built from the centre and the projected half extents, with signs chosen
		// per quadrant.
		wRightX = prim.pmax[0];
		wTopY = prim.pmin[1];
		wBottomY = prim.pmax[1];
		if(ang<0x400000) { // 0-90 
			wTopX = prim.p0[0]-(fpHalfWidthY-fpHalfHeightX);
			wBottomX = prim.p0[0]+(fpHalfWidthY-fpHalfHeightX);
			wLeftY = prim.p0[1]+(fpHalfHeightY-fpHalfWidthX);
			wRightY = prim.p0[1]-(fpHalfHeightY-fpHalfWidthX);
		} else if(ang<0x800000) { // 90-180 
			wTopX = prim.p0[0]-(fpHalfWidthY+fpHalfHeightX);
			wBottomX = prim.p0[0]+(fpHalfWidthY+fpHalfHeightX);
			wLeftY = prim.p0[1]+(fpHalfHeightY+fpHalfWidthX);
			wRightY = prim.p0[1]-(fpHalfHeightY+fpHalfWidthX);
		} else if(ang<0xC00000) { // 180-270 
			wTopX = prim.p0[0]+(fpHalfWidthY-fpHalfHeightX);
			wBottomX = prim.p0[0]-(fpHalfWidthY-fpHalfHeightX);
			wLeftY = prim.p0[1]-(fpHalfHeightY-fpHalfWidthX);
			wRightY = prim.p0[1]+(fpHalfHeightY-fpHalfWidthX);
		} else { // 270-360 
			wTopX = prim.p0[0]+(fpHalfWidthY+fpHalfHeightX);
			wBottomX = prim.p0[0]-(fpHalfWidthY+fpHalfHeightX);
			wLeftY = prim.p0[1]-(fpHalfHeightY+fpHalfWidthX);
			wRightY = prim.p0[1]+(fpHalfHeightY+fpHalfWidthX);
		}
		int mLeftX = wLeftX>>13;
		int mLeftY = wLeftY>>13;
		int mRightX = wRightX>>13;
		int mRightY = wRightY>>13;
		int mTopX = wTopX>>13;
		int mTopY = wTopY>>13;
		int mBottomX = wBottomX>>13;
		int mBottomY = wBottomY>>13;
		
		int cxLeft = (mLeftX-16)>>5;
		int cxRight = (mRightX-16)>>5;
		int cxTop = (mTopX-16)>>5;
		int cxBottom = (mBottomX-16)>>5;
		
		int fracLeft = ((mLeftX-16)<<11)&0xffff;
		int fracRight = ((mRightX-16)<<11)&0xffff;
		int fracTop = ((mTopX-16)<<11)&0xffff;
		int fracBottom = ((mBottomX-16)<<11)&0xffff;

		boolean coll = false;
		for ( int idxLayer=0; idxLayer<foundLayerNum; ++idxLayer ) {
			int l = foundLayerCache[idxLayer];
			boolean isCeiling = l>=16;
			
			int[][] theFloorData = isCeiling ? mapCeilingData : mapFloorData;
			l&=0xf;
			int[] floorData = theFloorData[l];
			{
				// Line height under each extreme point, 0 over a gap.
				int dl0 = floorData[cxLeft];
				int dl1 = floorData[cxLeft+1];
				int dl = (dl0==0 || dl1==0) ? 0 : (dl0==dl1 ? dl0 : FixedPoint.linearInterpolate(fracLeft, dl0, dl1));

				int dr0 = floorData[cxRight];
				int dr1 = floorData[cxRight+1];
				int dr = (dr0==0 || dr1==0) ? 0 : (dr0==dr1 ? dr0 : FixedPoint.linearInterpolate(fracRight, dr0, dr1));
				
				int dt0 = floorData[cxTop];
				int dt1 = floorData[cxTop+1];
				int dt = (dt0==0 || dt1==0) ? 0 : (dt0==dt1 ? dt0 : FixedPoint.linearInterpolate(fracTop, dt0, dt1));

				int db0 = floorData[cxBottom];
				int db1 = floorData[cxBottom+1];
				int db = (db0==0 || db1==0) ? 0 : (db0==db1 ? db0 : FixedPoint.linearInterpolate(fracBottom, db0, db1));
				
				// Any extreme point over the line sets above, any at or under it sets below.
				boolean above = (dl!=0&&mLeftY<dl)||(dr!=0&&mRightY<dr)||(dt!=0&&mTopY<dt)||(db!=0&&mBottomY<db);
				boolean below = (dl!=0&&mLeftY>=dl)||(dr!=0&&mRightY>=dr)||(dt!=0&&mTopY>=dt)||(db!=0&&mBottomY>=db);

				// partly over a gap in the layer: treat as crossing
				if((dl==0||dr==0||dt==0||db==0) && (dl!=0||dr!=0||dt!=0||db!=0)) { above=true; below=true; }

				// With both set, contacts come from the extreme points on the solid side and no
				// vertex scan is done.
				if(above && below) {
					coll = true;
					if(!booleanTest) {
						boolean checkBelow = !isCeiling;
						CollContact contact = req.contacts[0];
						if(dl!=0&&(mLeftY>=dl)==checkBelow) addContactVertex(contact, mLeftX, mLeftY, cxLeft, dl, dl0, dl1, isCeiling);
						if(dr!=0&&(mRightY>=dr)==checkBelow) addContactVertex(contact, mRightX, mRightY, cxRight, dr, dr0, dr1, isCeiling);
						if(dt!=0&&(mTopY>=dt)==checkBelow) addContactVertex(contact, mTopX, mTopY, cxTop, dt, dt0, dt1, isCeiling);
						if(db!=0&&(mBottomY>=db)==checkBelow) addContactVertex(contact, mBottomX, mBottomY, cxBottom, db, db0, db1, isCeiling);
					}
					break;
				}
				// Otherwise vertices between the left and right extremes are tested against the
				// box outline: the lower outline (left, bottom, right) when the box is over the
				// line, the upper one (left, top, right) when under it.
				for ( int cx=cxLeft+1; cx<cxRight; ++cx ) {
					int d = floorData[cx];
					if(d==0) continue;
					
					int mx = (cx<<5)+16;
					if(above) {
						// height of the lower box edge at mx
						int py;
						// Lower outline height at mx, interpolated from the bottom point toward
						// the left or right point.
						if(mx<mBottomX) {
							py=(mBottomX-mx)*(mLeftY-mBottomY)/(mBottomX-mLeftX)+mBottomY;
						} else if(mx>mBottomX) {
							py=(mx-mBottomX)*(mRightY-mBottomY)/(mRightX-mBottomX)+mBottomY;
						} else {
							py=mBottomY;
						}
						// A vertex above the lower outline is inside the box.
						if(d<py) {
							coll = true;
							if(booleanTest) {
								break;
							}
							addContactFromTilemapVertex(req.contacts[1], floorData, cx, mx, d, py, isCeiling);
						}
					} else if(below) {
						// height of the upper box edge at mx
						int i;
						if(mx<mTopX) {
							i=(mTopX-mx)*(mLeftY-mTopY)/(mTopX-mLeftX)+mTopY;
						} else if(mx>mTopX) {
							i=(mx-mTopX)*(mRightY-mTopY)/(mRightX-mTopX)+mTopY;
						} else {
							i=mTopY;
						}
						// A vertex below the upper outline is inside the box.
						if(d>i) {
							coll = true;
							if(booleanTest) {
								break;
							}
							addContactFromTilemapVertex(req.contacts[1], floorData, cx, mx, d, i, isCeiling);
						}
					}
				}
			}
		}

		if(coll) {
			req.hit = true;
			if(!booleanTest) {
				req.updateWeightedContactDepth();
			}
			return true;
		}

		// The box centre decides the wholly-inside case.
		int midx = prim.p0[0]>>13;
		int midy = prim.p0[1]>>13;
		if(collTestPointMapSpace(midx,midy,false)) {
			req.hit = true;
			req.inSolidSpace = true;
			return true;
		} else {
			return false;
		}
	}
	public int projectPointToEdge(int[] out, int cx0, int d0, int d1, int[] p) {
		// Builds the column's segment in world units in tempPos3 and tempPos4, overwriting them,
		// and returns what projectPointToLineSegment gives, which addContactVertex treats as a
		// squared distance; the closest point goes to out.
		int mx0 = (cx0<<5)+16;
		int mx1 = (cx0+1<<5)+16;
		tempPos3[0] = mx0<<13;
		tempPos3[1] = d0<<13;
		tempPos4[0] = mx1<<13;
		tempPos4[1] = d1<<13;
		return CollPrimitive.projectPointToLineSegment(out, tempPos3, tempPos4, p);
	}
	private void addContactVertex(CollContact c, int vx, int vy, int cx, int d, int d0, int d1, boolean isCeiling) {
		// Appends a point without clearing earlier ones, so points from several layers and corners
		// gather in one contact.
		int n = c.numPoints;
		c.numPoints++;
		c.fpPointInside[n][0] = vx<<13;
		c.fpPointInside[n][1] = vy<<13;
		// Surface normal from the segment slope: (d1-d0, -32) in 16.16, 32 being the column width
		// in map units, normalised; a flat floor gives (0, -1).
		tempPos[0]=d1-d0<<16; tempPos[1]=-(1<<(16+5));
		VecMath.norm2d(tempPos, tempPos);
		// set contact position as closest point on surface along floor line
		int depth2 = projectPointToEdge(c.fpPointSurface[n], cx, d0, d1, c.fpPointInside[n]);
		// Depth is the square root of the squared distance to the segment.
		c.fpDepth[n] = FixedPoint.sqrt_bits(depth2);
		// The contact normal follows the deepest point only, flipped for ceilings.
		if(c.deepest<0||c.fpDepth[n]>c.fpDepth[c.deepest]) {
			c.deepest=n;
			// set deepest normal to actual normal of line
			c.fpNormal[0] = tempPos[0];
			c.fpNormal[1] = tempPos[1];
			if(isCeiling) {
				c.fpNormal[0] = -c.fpNormal[0];
				c.fpNormal[1] = -c.fpNormal[1];
			}
		}
	}

	private void addContactFromTilemapVertex(CollContact c, int[] floorData, int cx, int mx, int my, int py, boolean isCeiling) {
		// Depth is the vertical gap from the vertex to the shape's edge, in world units.
		int depth = py-my<0?-(py-my):(py-my);
		depth <<= 13;
		
		// Keeps a single point, replacing it only with a deeper one.
		if(c.numPoints==0||c.fpDepth[0]<depth) {
			c.numPoints=1;
			c.fpPointInside[0][0] = mx<<13;
			c.fpPointInside[0][1] = my<<13;
			int d0 = floorData[cx];
			int d1 = floorData[cx+1];
			if(d0==0||d1==0) {
				c.fpNormal[0]=c.fpNormal[1]=0;
			}
			// Starts from the normal of the segment to the right of the vertex.
			c.fpNormal[0] = d1-d0<<16; c.fpNormal[1] = -(1<<(16+5));
			VecMath.norm2d(c.fpNormal, c.fpNormal);
			
			// accumulates adjacent edge
			int d2 = floorData[cx-1];
			// When the vertex has a left neighbour with data, that segment's normal is added and
			// the sum renormalised, giving the vertex a normal between its two segments; ceilings
			// are flipped in both branches.
			if(d2!=0) {
				tempPos[0]=d0-d2<<16; tempPos[1]=-(1<<(16+5));
				VecMath.norm2d(tempPos, tempPos);
				c.fpNormal[0]+=tempPos[0];
				c.fpNormal[1]+=tempPos[1];
				VecMath.norm2d(c.fpNormal, c.fpNormal);
	
				if(isCeiling) {
					c.fpNormal[0] = -c.fpNormal[0];
					c.fpNormal[1] = -c.fpNormal[1];
				}
			} else if(isCeiling) {
				c.fpNormal[0] = -c.fpNormal[0];
				c.fpNormal[1] = -c.fpNormal[1];
			}
			
			// contact position extending normal from original point
			tempPos[0] = -c.fpNormal[0]; tempPos[1] = -c.fpNormal[1];
			// The surface point is the vertex moved by depth against the surface normal.
			c.fpPointSurface[0][0] = c.fpPointInside[0][0] + (int)((tempPos[0]*(long)depth)>>16);
			c.fpPointSurface[0][1] = c.fpPointInside[0][1] + (int)((tempPos[1]*(long)depth)>>16);

			c.fpDepth[0] = depth;
			c.deepest = 0;

			// The stored normal is the negated surface normal, the direction just used to reach
			// the surface point.
			c.fpNormal[0] = -c.fpNormal[0];
			c.fpNormal[1] = -c.fpNormal[1];
		}
	}

	private void addContactFromCircleVsTilemap(CollContact c, int[] worldCentre, int worldRadius, int[] worldContactPoint) {
		// Direction from the centre to the nearest segment point, normalised; norm2d's returned
		// value is taken as the distance, so depth is how far the segment reaches inside the
		// radius.
		tempPos2[0] = worldContactPoint[0] - worldCentre[0]; tempPos2[1] = worldContactPoint[1] - worldCentre[1];
		int depth = worldRadius - VecMath.norm2d(tempPos2, tempPos2);
		// Keeps a single point, replaced only by a deeper one; a negative depth, meaning the
		// segment is outside the radius, adds nothing.
		if(depth>=0 && (c.numPoints==0 || c.fpDepth[0]<depth)) {
			c.numPoints=1;
			c.fpDepth[0] = depth;
			c.deepest = 0;
			// The normal points from the contact back toward the centre; the surface point lies on
			// the circle's rim in the contact's direction and the inside point is the contact
			// itself.
			c.fpNormal[0] = -tempPos2[0]; c.fpNormal[1] = -tempPos2[1];
			c.fpPointSurface[0][0] = worldCentre[0] + (int)((tempPos2[0]*(long)worldRadius)>>16);
			c.fpPointSurface[0][1] = worldCentre[1] + (int)((tempPos2[1]*(long)worldRadius)>>16);
			c.fpPointInside[0][0] = worldContactPoint[0];
			c.fpPointInside[0][1] = worldContactPoint[1];
		}
	}
	
	/**
	 * Ray vs tilemap floor and ceiling segments
	 */
	public boolean collTestRay(CollRequest req, int startX, int startY, int endX, int endY) {
		final int reqFlags = req.reqFlags;
		final boolean reqBoolean = (reqFlags&CollRequest.cGetFlags)==0;

		// Rays starting or ending outside the world report no hit and leave the request untouched;
		// this includes every ray while the world limits are still 0.
		if(startX<0||endX<0||startX>=fpWorldMaxX||endX>=fpWorldMaxX) return false;
		if(startY<0||endY<0||startY>=fpWorldMaxY||endY>=fpWorldMaxY) return false;
		
		int mx0 = startX>>13;
		int my0 = startY>>13;
		int mx1 = endX>>13;
		int my1 = endY>>13;
		int yMin = my0<my1 ? my0 : my1;
		int yMax = my0>my1 ? my0 : my1;
		
		int cx0 = (mx0-16)>>5;
		int cx1 = (mx1-16)>>5;
		int frac0 = ((mx0-16)<<11)&0xffff;
		
		// Starting inside solid ground with eFlagRayStopInSolidSpace set gives a hit at the start,
		// with ray parameter 0 and a zero normal.
		req.inSolidSpace = collTestPointMapSpace(mx0, my0, true);
		if(req.inSolidSpace && (reqFlags&CollRequest.eFlagRayStopInSolidSpace)!=0) {
			req.hit = true;
			req.fpHitPos[0] = startX;
			req.fpHitPos[1] = startY;
			req.fpHitNormal[0] = req.fpHitNormal[1] = 0;
			req.fpHitRayT = 0;
			return true;
		}
		
		// get max number of layers used
		int nlayers = 0;
		// Largest layer count over the blocks between the two columns, whichever way the ray runs.
		int idx0=(cx0<cx1?cx0:cx1)>>6;
		int idx1=(cx0>cx1?cx0:cx1)>>6;
		for ( int i=idx0; i<=idx1; i++ ) {
			int l = layersUsedArray[i];
			if(nlayers<=l) nlayers=l;
		}

		// Nearest crossing in the current column: squared map distance from the start (-1 for
		// none), world position, layer and the tn/td pair for the ray parameter.
		int closestCollDist2 = -1;
		int tempCollX=0, tempCollY=0;
		int tempCollLayer=-1;
		int tempTN=0, tempTD=0;

		// A ray that stays in one map column can only meet the segment under that x, and a
		// zero-length ray never hits.
		if(mx0==mx1) {
			if(my0==my1) {
				return false;
			}
			// vertical ray: only the segment under mx0 can be hit
			boolean scanDown = my0<my1;
			// Keeps the crossing nearest the start: the smallest height when going down, the
			// largest when going up.
			int bestHeight=-1;
			for(int l=0; l<nlayers*2; l++) {
				boolean isCeiling = l>=nlayers;
				
				int[] floorData = isCeiling ? mapCeilingData[l-nlayers] : mapFloorData[l];
				{
					int d0 = floorData[cx0];
					int d1 = floorData[cx0+1];
					// Gap columns and segments wholly outside the ray's y range are skipped before
					// interpolating.
					if(d0==0||d1==0) continue;
					// early rejection
					if(d0<yMin && d1<yMin || (d0>=yMax && d1>=yMax)) continue;

					int d = d0==d1 ? d0 : FixedPoint.linearInterpolate(frac0, d0, d1);
					// The lower bound is inclusive and the upper exclusive.
					if(d>=yMin && d<yMax) {
						if(reqBoolean) {
							req.hit = true;
							return true;
						}
						if(bestHeight==-1) {
							bestHeight=d;
							tempCollLayer=l;
						} else if((d<bestHeight)==scanDown) {
							bestHeight=d;
							tempCollLayer=l;
						}
					}
				}
			}
			if(bestHeight==-1) {
				return false;
			}

			// Ray parameter in 16.16: start 100, end 300 and a hit at 150 give 0x4000, a quarter
			// of the way.
			int rayT = ((bestHeight-my0)<<16)/(my1-my0);
			// Only a hit closer than the request's current fpHitRayT is taken, so repeated tests
			// keep the nearest.
			if(rayT>=req.fpHitRayT) {
				return false;
			}

			// set dist, pos, normal
			req.fpHitRayT = rayT;
			req.hit = true;
			// Layer ids use the same floor l and ceiling 16+l form as the layer cache.
			req.hitFloorLayer = tempCollLayer>=nlayers ? tempCollLayer+16-nlayers : tempCollLayer;
			req.fpHitPos[0] = (startX);
			req.fpHitPos[1] = bestHeight<<13;
			if((reqFlags&CollRequest.eFlagGetNormal)!=0) {
				boolean isCeiling = tempCollLayer>=nlayers;
				int[] floorData = isCeiling ? mapCeilingData[tempCollLayer-nlayers] : mapFloorData[tempCollLayer];
				int d0 = floorData[cx0];
				int d1 = floorData[cx0+1];
				// Normal from the hit segment, flipped for ceilings; when the ray sits exactly on
				// the segment's left vertex, the left segment's normal is blended in unless the
				// two match.
				req.fpHitNormal[0] = d1-d0<<16; req.fpHitNormal[1] = -(1<<(16+5));
				VecMath.norm2d(req.fpHitNormal, req.fpHitNormal);
				if(isCeiling) {
					req.fpHitNormal[0] = -req.fpHitNormal[0];
					req.fpHitNormal[1] = -req.fpHitNormal[1];
				}
				// accumulates adjacent edge
				int mapx = mx0;
				if((cx0<<5)+16==mapx) {
					int d2 = floorData[cx0-1];
					if(d2!=0) {
						tempPos[0]=d0-d2<<16; tempPos[1]=-(1<<(16+5));
						VecMath.norm2d(tempPos, tempPos);
						if(isCeiling) {
							tempPos[0] = -tempPos[0];
							tempPos[1] = -tempPos[1];
						}
						if(tempPos[0]!=req.fpHitNormal[0] || tempPos[1]!=req.fpHitNormal[1]) {
							req.fpHitNormal[0]+=tempPos[0];
							req.fpHitNormal[1]+=tempPos[1];
							VecMath.norm2d(req.fpHitNormal, req.fpHitNormal);
						}
					}
				}
			}

			return true;
		}
		
		// scan in the direction of the ray
		boolean scanLeftToRight = mx0<mx1;
		// Non-vertical rays walk columns in the ray's direction, so the first column with a
		// crossing holds the nearest hit.
		int scanStep = scanLeftToRight ? 1 : -1;

		// which layers start above/below the ray origin
		int layersAbove = 0;
		// Bit l of each mask records whether layer index l (floors then ceilings) starts over or
		// under the ray's start point.
		int layersBelow = 0;
		for(int l=0; l<nlayers*2; l++) {
			boolean isCeiling = l>=nlayers;
			int[] floorData = isCeiling ? mapCeilingData[l-nlayers] : mapFloorData[l];
			int layerBit = 1<<l; 
			
			int d0 = floorData[cx0];
			int d1 = floorData[cx0+1];
			if(d0==0||d1==0) continue;
			if(d0<my0 && d1<my0) {
				layersAbove |= layerBit;
			} else if(d0>=my0 && d1>=my0) {
				layersBelow |= layerBit;
			} else {
				int d = FixedPoint.linearInterpolate(frac0, d0, d1);
				if(d<my0) {
					layersAbove |= layerBit;
				} else {
					layersBelow |= layerBit;
				}
			}
		}
		// Layers with a gap at the start column stay unclassified until the scan first meets them.
		int layersValid = layersAbove|layersBelow;
		// Going right to left, cx starts at the vertex right of the start column and each segment
		// runs from cx to cx-1.
		if(!scanLeftToRight) cx0++;
		// The bound includes cx1 either way: going right it runs while cx<cx1 or cx==cx1, going
		// left while cx>=cx1.
		for(int cx=cx0; cx<cx1 == scanLeftToRight || cx==cx1; cx += scanStep) {
			for(int l=0; l<nlayers*2; l++) {
				boolean isCeiling = l>=nlayers;
				int[] floorData = isCeiling ? mapCeilingData[l-nlayers] : mapFloorData[l];
				int layerBit = 1<<l; 
				boolean valid = (layersValid&layerBit)!=0;
				
				int d0 = floorData[cx];
				int d1 = floorData[cx+scanStep];
				if(d0==0||d1==0) continue;
				
				int mx, my;
				// first time this layer is seen: classify it against the ray
				if(!valid) {
					// A layer first met mid-scan is classified by its near vertex against the
					// ray's y range, or against the ray's height at that x when the vertex lies
					// inside the range.
					layersValid |= layerBit;
				
					mx = (cx<<5)+16;
					if(d0>=yMax) {
						layersBelow |= layerBit;
					} else if(d0<yMin) {
						layersAbove |= layerBit;
					} else {
						my = my0+(my1-my0)*(mx-mx0)/(mx1-mx0);
						if(d0<my) {
							layersAbove |= layerBit;
						} else {
							layersBelow |= layerBit;
						}
					}
				}

				// Only segments whose heights overlap the ray's y range can cross it.
				if(!((d0<yMin&&d1<yMin)||(d0>=yMax&&d1>=yMax))) {
					int mx2 = (cx+scanStep<<5)+16;
					// Ray height at the segment's far vertex.
					my = my0+(my1-my0)*(mx2-mx0)/(mx1-mx0);
	
					// segment end crosses to the other side of the ray
					mx = (cx<<5)+16;
					// The segment crosses when its far vertex is on the opposite side to the
					// layer's classification.
					if(((layersBelow&layerBit)!=0) ? d1<my : d1>=my) {
						// actual line-line intersection test
						int rdx = mx1-mx0;
						// Ray (rdx, rdy) meets segment (±32, d1-d0) by cross products: tn/td is
						// the fraction along the ray, and ix, iy the crossing in whole map units.
						int rdy = my1-my0;
						int mdx = scanLeftToRight ? 32 : -32;
						int mdy = d1-d0;
						int tn=((mx0-mx)*mdy + (d0-my0)*mdx);
						int td=(mdx*rdy-mdy*rdx);
						int ix=mx0+((rdx*tn)/td);
						int iy=my0+((rdy*tn)/td);
						// A ratio with magnitude over 1 lies beyond the ray, so that crossing is
						// skipped.
						if((tn<0?-tn:tn)>(td<0?-td:td)) {
							continue;
						}
						
						if(reqBoolean) {
							req.hit = true;
							return true;
						}
	
						int dx,dy,d2;
						dx = ix-mx0;
						dy = iy-my0;
						d2 = dx*dx+dy*dy;
						// Within one column the crossing nearest the start wins, by squared
						// distance.
						if(closestCollDist2==-1 || d2<closestCollDist2) {
							closestCollDist2=d2;

							tempCollX=ix<<13;
							tempCollY=iy<<13;
							tempCollLayer=l;
							tempTN=tn;
							tempTD=td;
						}
					}
				}
			}
			
			// stop at the first column with an intersection
			if(closestCollDist2!=-1) {
				// tn/td becomes a 16.16 ray parameter and is checked against fpHitRayT as in the
				// vertical case.
				int rayT = (tempTN<<16)/tempTD;
				if(rayT>=req.fpHitRayT) {
					return false;
				}
				// set dist, pos, normal
				req.fpHitRayT = rayT;
				req.hit = true;
				req.hitFloorLayer = tempCollLayer>=nlayers ? tempCollLayer+16-nlayers : tempCollLayer;
				req.fpHitPos[0] = (tempCollX);
				req.fpHitPos[1] = (tempCollY);
				if((reqFlags&CollRequest.eFlagGetNormal)!=0) {
					boolean isCeiling = tempCollLayer>=nlayers;
					int[] floorData = isCeiling ? mapCeilingData[tempCollLayer-nlayers] : mapFloorData[tempCollLayer];
					// Normal from the hit column's segment, blended with the left one at an exact
					// vertex, as in the vertical case.
					int d0 = floorData[cx];
					int d1 = floorData[cx+1];
					req.fpHitNormal[0] = d1-d0<<16; req.fpHitNormal[1] = -(1<<(16+5));
					VecMath.norm2d(req.fpHitNormal, req.fpHitNormal);
					if(isCeiling) {
						req.fpHitNormal[0] = -req.fpHitNormal[0];
						req.fpHitNormal[1] = -req.fpHitNormal[1];
					}
					// accumulates adjacent edge
					int mapx = tempCollX>>13;
					if((cx<<5)+16==mapx) {
						int d2 = floorData[cx-1];
						if(d2!=0) {
							tempPos[0]=d0-d2<<16; tempPos[1]=-(1<<(16+5));
							VecMath.norm2d(tempPos, tempPos);
							if(isCeiling) {
								tempPos[0] = -tempPos[0];
								tempPos[1] = -tempPos[1];
							}
							if(tempPos[0]!=req.fpHitNormal[0] || tempPos[1]!=req.fpHitNormal[1]) {
								req.fpHitNormal[0]+=tempPos[0];
								req.fpHitNormal[1]+=tempPos[1];
								VecMath.norm2d(req.fpHitNormal, req.fpHitNormal);
							}
						}
					}
				}
				return true;
			}
		}
		
		// no intersection
		return false;
	}
	
	/**
	 * Returns the gradient of the Slope at a given point in world space
	 * @param fpWorldX0 The x position to start measuring the slope at. Fixed Point
	 * @param fpWorldX1 The x position to stop measuring the slope at. Fixed Point
	 * @return The gradient between X0 and X1 in 16.16 fixed point
	 */
	public int getFloorGradientBetweenPoints(int layer, int fpWorldX0, int fpWorldX1){
		int mx0 = fpWorldX0>>13;
		int mx1 = fpWorldX1>>13;
		// Layer ids from 16 up read ceiling data, as in the layer cache.
		int[] floorData = layer>=16 ? TiledLevel.mapCeilingData[layer-16] : TiledLevel.mapFloorData[layer];
		// Each height is interpolated at its map x, 0 over a gap.
		int h0 = getPointHeight(floorData, mx0);
		int h1 = getPointHeight(floorData, mx1);
		// Height change over the absolute x distance in 16.16: heights 100 and 116 over 32 map
		// units give 0x8000; the sign follows the heights, not the order of the x values.
		int fpGradient = ((h1 - h0) << 16)/(mx0 - mx1 < 0 ? -(mx0 - mx1) : mx0 - mx1);
		return fpGradient;
	}

	/**
	 * Transform a point from world space to screen space, using the current camera position and displayWidth/Height
	 * 
	 * @param out Out screen position
	 * @param in In world position
	 */
	public static void worldToScreenPos(int[] out, int[] in)
	{
		// The offset from the camera times the zoomed pixels per metre gives 16.16 pixels, whose
		// whole part is placed relative to the screen centre: a point 2.0 m right of the camera at
		// 8 pixels per metre lands 16 pixels right of centre.
		int x = in[0] - fpGameCameraX;
		int y = in[1] - fpGameCameraY;
		x = (int)(((long)x * fpGameCameraScaleX)>>16);
		y = (int)(((long)y * fpGameCameraScaleY)>>16);
		out[0] = (x>>16) + (BaseScreen.displayWidth>>1);
		out[1] = (y>>16) + (BaseScreen.displayHeight>>1);
	}

	/**
	 * Transform a point from screen space to world space, using the current camera position and displayWidth/Height
	 * @param out Out world position
	 * @param in In screen position
	 */
	public static void screenToWorldPos(int[] out, int[] in)
	{
		// The pixel offset from the centre is widened to 32.32 and divided by the 16.16 scale,
		// giving 16.16 metres: 16 pixels at 8.0 gives 2.0, then the camera position is added.
		int x = in[0] - (BaseScreen.displayWidth>>1);
		int y = in[1] - (BaseScreen.displayHeight>>1);
		x <<= 16;
		y <<= 16;
		out[0] = (int)(((long)x << 16) / fpGameCameraScaleX) + fpGameCameraX;
		out[1] = (int)(((long)y << 16) / fpGameCameraScaleY) + fpGameCameraY;
	}

	/**
	 * Transform a Rect2D from world space to screen space, using the current camera position and displayWidth/Height
	 * @param out Out screen rectangle (x, y, width, height)
	 * @param in In world rectangle (x, y, width, height)
	 */
	public static void worldToScreenRect(int[] out, int[] in)
	{
		int x = in[0] - fpGameCameraX;
		int y = in[1] - fpGameCameraY;
		x = (int)(((long)x * fpGameCameraScaleX)>>16);
		y = (int)(((long)y * fpGameCameraScaleY)>>16);
		out[0] = (x>>16) + (BaseScreen.displayWidth>>1);
		out[1] = (y>>16) + (BaseScreen.displayHeight>>1);

		// The size is scaled by zoom only and keeps the whole part of each pixel size.
		int w = in[2];
		int h = in[3];
		w = (int)(((long)w * fpGameCameraScaleX)>>16);
		h = (int)(((long)h * fpGameCameraScaleY)>>16);
		out[2] = (w>>16);
		out[3] = (h>>16);
	}

	/**
	 * Transform a Rect2D from screen space to world space, using the current camera position and displayWidth/Height
	 * @param out Out world rectangle (x, y, width, height)
	 * @param in In screen rectangle (x, y, width, height)
	 */
	public static void screenToWorldRect(int[] out, int[] in)
	{
		int x = in[0] - (BaseScreen.displayWidth>>1);
		int y = in[1] - (BaseScreen.displayHeight>>1);
		x <<= 16;
		y <<= 16;
		out[0] = (int)(((long)x << 16) / fpGameCameraScaleX) + fpGameCameraX;
		out[1] = (int)(((long)y << 16) / fpGameCameraScaleY) + fpGameCameraY;

		// Width and height go through the same division as the position, without adding the
		// camera.
		int w = in[2];
		int h = in[3];
		w <<= 16;
		h <<= 16;
		out[2] = (int)(((long)w << 16) / fpGameCameraScaleX);
		out[3] = (int)(((long)h << 16) / fpGameCameraScaleY);
	}

	/**
	 * Scale a vector from world space to screen space by the current zoom factor (no camera translation is applied)
	 * @param out Out screen size
	 * @param in In world size
	 */
	public static void worldToScreenScale(int[] out, int[] in)
	{
		int w = in[0];
		int h = in[1];
		w = (int)(((long)w * fpGameCameraScaleX)>>16);
		h = (int)(((long)h * fpGameCameraScaleY)>>16);
		// Each component loses its fraction, so sizes under one pixel give 0.
		out[0] = w>>16;
		out[1] = h>>16;
	}
	
	public static void worldToTilePos(int[] out, int[] in)
	{
		// A tile is 1<<20 world units (16.0 m), so tile coordinates are world >> 20, flooring
		// negatives.
		out[0] = in[0] >> 20;
		out[1] = in[1] >> 20;
	}
	public static int worldToTileX(int worldX)
	{
		return worldX >> 20;
	}

	public static void tileToWorldPosTopLeft(int[] out, int[] in)
	{
		out[0] = in[0] << 20;
		out[1] = in[1] << 20;
	}

	public static void tileToWorldPosCentre(int[] out, int[] in)
	{
		// 512*1024 is 1<<19, half a tile, placing the point at the tile centre.
		out[0] = (in[0] << 20) + 512*1024;
		out[1] = (in[1] << 20) + 512*1024;
	}
	public static int tileCentreToWorldX(int tileX)
	{
		return (tileX << 20) + 512*1024;
	}

	public static void worldToMapSpace(int[] out, int[] in)
	{
		out[0] = in[0] >> 13;
		out[1] = in[1] >> 13;
	}

	public static void mapToWorldSpace(int[] out, int[] in)
	{
		// The map value is widened to 32.32 and divided by the 16.16 map scale; with the usual 8.0
		// this is a left shift by 13, the inverse of worldToMapSpace up to its dropped low bits.
		long x = ((long)in[0]<<32);
		long y = ((long)in[1]<<32);
		x /= fpGameMapScaleX;
		y /= fpGameMapScaleY;
		out[0] = (int)x;
		out[1] = (int)y;
	}

	public static int getMaterial(int[] pos){
		int x = pos[0];
		// Starts from the material of the tile column, clamped to the map.
		x = worldToTileX(x);
		int last = mapMaterials.length-1;
		x = x<0 ? 0 : (x>last ? last : x);
		int mat = mapMaterials[x];
		// Where the 64-column block has more than one layer, the topmost floor (smallest non-zero
		// height) is found, and a point at least 1.0 m (64*1024) below it gets eMaterialDesert
		// instead.
		x = ((pos[0]>>13) - 16 >> 5);
		int nlayers = layersUsedArray[x>>6];
		if(nlayers>1){
			int highest = 0;
			for(int i = 0; i < nlayers; i++){
				int h = mapFloorData[i][x];
				if(h!=0 && (h<highest || highest==0)){
					highest = h;
				}
			}
			if(highest!=0){
				int wh = highest<<13;
				mat = (pos[1] < wh + 1024*64) ? mat : GameObj.eMaterialDesert;
			}
		}
		return mat;
	}

	public int getMapTile(int m, int x, int y) {
		// -1 outside the layer, the same value as an empty cell.
		if(x<0 || y<0 || x>=mapWidth[m] || y>=mapHeight[m]) return -1;
		return (int)mapData[m][mapWidth[m]*y + x];
	}

	public int getMapCode(int m, int x, int y) {
		if(x<0 || y<0 || x>=mapWidth[m] || y>=mapHeight[m]) return -1;
		return (int)boundsMapCode[m][mapWidth[m]*y + x];
	}

	public void createSpawners() {
		// The spawner manager and world are reset and materials scanned before any code is placed.
		SpawnerManager spawnerManager = GameLogic.spawnerManager;
		spawnerManager.resetLevel();
		
		World.instance.resetLevel();
		scanMaterials();

		int m=0;
		// Layer 0 codes are visited from the bottom row up and left to right in a row, the order
		// addSpawner sees them; a repeated player start keeps the last one visited, topmost and
		// then rightmost.
		for ( int j=mapHeight[m]-1; j>=0; j-- ) {
			for ( int i=0; i<mapWidth[m]; i++ ) {
				int c = boundsMapCode[m][mapWidth[m]*j+i];
				if(c==0) continue;

				// centre of the tile in world space
				int px = (realTileWidth*i+(realTileWidth>>1))*cfpMetresPerScreenPixelX;
				// Tile centre in pixels times metres per pixel gives a 16.16 world position, so
				// realTileWidth must already be set by calcTilesetScale.
				int py = (realTileHeight*j+(realTileHeight>>1))*cfpMetresPerScreenPixelY;
				
				if(c==cMapCodePlayerStart) {
					fpPlayerStartX = px;
					fpPlayerStartY = py;
				} else if(c<cMapCodeMaterials) {
					// Codes 128 to 166 place parallax object c-128, skipped with reduced
					// background effects.
					if(c>=128 && c<=166) {
						if(!GameScreen.reducedBackgroundFX) GameLogic.parallaxObjects.AddObject(c-128, px, py);
					} else if(c>=167 && c<=194) {
						// mission areas: even codes are top-left, odd codes bottom-right
						int area = (c-167)/2;
						// Codes 167 to 194 pair up per mission area, even offsets for the top-left
						// corner and odd ones for the bottom-right: 170 is area 1's bottom-right.
						boolean bottomRight = ((c-167)%2)==1;
						if(!bottomRight) {
							MissionManager.get().cfpAreasTopLeftBottomRight[area][0] = px;
							MissionManager.get().cfpAreasTopLeftBottomRight[area][1] = py;
						} else {
							MissionManager.get().cfpAreasTopLeftBottomRight[area][2] = px;
							MissionManager.get().cfpAreasTopLeftBottomRight[area][3] = py;
						}
					} else if(c>=211 && c<=219) {
						// Codes 211 to 219 give three points for each of three death spawns: 215
						// is spawn 1, point 1; spawns past arrayDeathSpawns are ignored.
						int idx = (c-211)/3;
						int pt = (c-211)%3;
						if(idx<SpawnerManager.arrayDeathSpawns.length) {
							SpawnerManager.arrayDeathSpawns[idx][pt][0] = px;
							SpawnerManager.arrayDeathSpawns[idx][pt][1] = py;
						}
					} else {
						// Spawners
						spawnerManager.addSpawner(c, px, py);
					}
				}
			}
		}
		
		// Roads and spawn limits are set up after every spawner has been added.
		spawnerManager.initRoads();
		
		scanSafeSpawnAreas();
	}
	public void scanMaterials(){
		int m=0;
		int w = mapWidth[m];
		int h = mapHeight[m];
		mapMaterials = new int[w];
		// Each column takes the material marker found lowest in it, and a column without one
		// inherits the previous column's value, starting from 0: a 242 in column 3 gives material
		// 2 from column 3 up to the next marker.
		int current = 0;
		for(int i = 0; i < w; i++){
			for ( int j=0; j<h; j++ ) {
				int c = boundsMapCode[m][j*w+i];
				if(c>=cMapCodeMaterials && c!=cMapCodePlayerStart){
					current = c-cMapCodeMaterials;
				}
			}
			mapMaterials[i] = current;
		}
	}
	public void scanSafeSpawnAreas(){
		int m=0;
		int w = mapWidth[m];
		mapSafeSpawnMin = new int[w];
		mapSafeSpawnMax = new int[w];
		for(int i = 0; i < w; i++){
			// Every column starts unset at -1, then the left edge gets 0 and the right edge the
			// world width, before the spawner manager's own scan runs.
			mapSafeSpawnMin[i]=-1;
			mapSafeSpawnMax[i]=-1;
		}
		mapSafeSpawnMin[0] = 0;
		mapSafeSpawnMax[w-1] = fpWorldMaxX;
		
		GameLogic.spawnerManager.scanSafeSpawnAreas();
	}
	public static int getWorldTileSize(){
		// 0x100<<12 is 1<<20, one tile in world units, matching the >> 20 in worldToTileX.
		return 0x100<<12;
	}
	public static int getSafeSpawnLeft(int worldX){
		int tx = worldToTileX(worldX);
		// The tile index is clamped to the array, so positions beyond the world read the edge
		// columns.
		tx = tx<0 ? 0 : (tx>mapSafeSpawnMin.length-1 ? mapSafeSpawnMin.length-1 : tx);
		return mapSafeSpawnMin[tx];
	}
	public static int getSafeSpawnRight(int worldX){
		int tx = worldToTileX(worldX);
		tx = tx<0 ? 0 : (tx>mapSafeSpawnMax.length-1 ? mapSafeSpawnMax.length-1 : tx);
		return mapSafeSpawnMax[tx];
	}
	/**
	 * fpHighestVisibleFloor holds the smallest visible floor height (topmost on screen) and
	 * fpLowestVisibleFloor the largest, both in world units and 0 when no floor is visible.
	 */
	public static int fpHighestVisibleFloor;
	public static int fpLowestVisibleFloor;
	public void updateVisibleFloorHeights(){
		// The visible x range is the camera centre plus or minus half the zoomed display width,
		// clamped to the world and then turned into columns.
		int worldX0 = fpGameCameraX-(fpDisplayWidthMetres>>1);
		int worldX1 = worldX0+fpDisplayWidthMetres;

		int x0 = worldX0>>13;
		int x1 = worldX1>>13;
		int w = fpWorldMaxX>>13;
		x0 = x0<0 ? 0 : (x0>w ? w : x0);
		x1 = x1<0 ? 0 : (x1>w ? w : x1);
		
		x0-=16;
		x1-=16;
		int cx0 = x0>>5;
		int cx1 = x1>>5;
		
		// Collects the minimum and maximum non-zero floor heights over every layer in use across
		// those columns.
		int highest = 0;
		int lowest = 0;
		for ( int cx=cx0; cx<=cx1; cx++ ) {
			int layers = layersUsedArray[cx>>6];
			for(int l=0; l<layers; l++) {
				int d = mapFloorData[l][cx];
				if(d!=0) {
					if(highest==0 || d>highest) highest = d;
					if(lowest==0 || d<lowest) lowest = d;
				}
			}
		}
		// The smaller height goes to the highest field because smaller heights lie higher on
		// screen.
		fpHighestVisibleFloor = lowest<<13;
		fpLowestVisibleFloor = highest<<13;
	}
}

/*
 * Draws the far background behind the playfield: a star field, back and front cloud layers, a
 * flock of birds, scenery objects placed by AddObject, and an underground gradient fill. The
 * constructor stores itself in the static instance and opens the background and sky image sets.
 * loadBackgroundImages must then run to fetch the image sequences and to randomise the clouds and
 * stars before any paint method is called. process moves the birds each frame, and paintObjects
 * sorts newly added scenery by x before drawing what lies near the camera. Most state is static
 * and so shared by every instance, and tiledLevel must be assigned before process or any paint
 * call.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.j2meImage;

/**
 * Manages distant objects.
 *
 */
class ParallaxObjects {
    // Singleton instance.
    public static ParallaxObjects instance = null;

    // The level number associated with these backgrounds.
    private int level = -1;

    // The image set to load backgrounds from.
    ImageSet isBackground;

    // The images loaded for the level.
    ImageSequence[] gfxParallaxObjects = new ImageSequence[poNumParallaxObjects];
    public static j2meImage imgBackground;
    
    // Used animation sprite for rendering object.
    AnimSprite animSpriteTemp = new AnimSprite();
    
    // Enumeration indices for objects
    public static final int poA51ParallaxOutbuilding = 0;
    public static final int poA51ParallaxWatertower = 1;
    public static final int poA51ParallaxHanger = 2;
    public static final int poA51ParallaxRaydome = 3;
    public static final int poA51ParallaxAircraft = 4;
    public static final int poA51ParallaxSpyplane = 5;
    public static final int poA51ParallaxFence = 6;
    public static final int poFarmParallaxShack = 7;
    public static final int poFarmParallaxHaybale2 = 8;
    public static final int poFarmParallaxHarvester = 9;
    public static final int poFarmParallaxFence3 = 10;
    public static final int poFarmParallaxFence2 = 11;
    public static final int poFarmParallaxFence1 = 12;
    public static final int poDesertClutterCactus1 = 13;
    public static final int poDesertClutterCactus2 = 14;
    public static final int poDesertClutterCactus3 = 15;
    public static final int poDesertClutterCactus4 = 16;
    public static final int poDesertClutterRock1 = 17;
    public static final int poDesertClutterRock2 = 18;
    public static final int poDesertClutterRock4 = 19;
    public static final int poDesertClutterRock3 = 20;
    /**
     * The Vegas indices run downward, so poVegas5 is 21 and loads the filename at position 21 of
     * objectFilenames.
     */
    public static final int poVegas1 = 25;
    public static final int poVegas2 = 24;
    public static final int poVegas3 = 23;
    public static final int poVegas4 = 22;
    public static final int poVegas5 = 21;
    public static final int poRoadsign1 = 26;
    public static final int poRoadsign2 = 27;
    public static final int poRoadsign3 = 28;
    public static final int poRoadsign4 = 29;
    public static final int poRoadsign5 = 30;
    public static final int poRoadsign6 = 31;
    public static final int poRoadsign7 = 32;
    public static final int poRoadsign8 = 33;
    public static final int poRoadsign9 = 34;
    public static final int poHighwaySign1 = 35;
    public static final int poHighwaySign2 = 36;
    public static final int poHighwaySign3 = 37;
    public static final int poHighwaySign4 = 38;
    /**
     * Count of object indices. It sizes gfxParallaxObjects and bounds the loading loop, so
     * objectFilenames and objectOffsets need at least this many rows.
     */
    public static final int poNumParallaxObjects = 39;
    
    // Associated object filenames.
    private static String[] objectFilenames = new String[] {
        "a51-parallax-outbuilding", "a51-parallax-watertower", "a51-parallax-hanger",
        "a51-parallax-raydome", "a51-parallax-aircraft", "a51-parallax-spyplane",
        "a51-parallax-fence", "farm-parallax-shack", "farm-parallax-haybale2", "farm-parallax-harvester",
        "farm-parallax-fence3", "farm-parallax-fence2", "farm-parallax-fence1",
        "desert-clutter-cactus1", "desert-clutter-cactus2", "desert-clutter-cactus3", "desert-clutter-cactus4",
        "desert-clutter-rock1", "desert-clutter-rock2", "desert-clutter-rock4", "desert-clutter-rock3",
        "vegas4", "vegas3", "vegas2", "vegas1", "vegas0",
        "roadsign1", "roadsign2", "roadsign3", "roadsign4",
        "roadsign5", "roadsign6", "roadsign7", "roadsign8", "roadsign8",
        "highway-sign1", "highway-sign2", "highway-sign3", "highway-sign4",
    };

    // Associated object offsets (XOFFSET,YOFFSET,X_PARALLAX_FACTOR,Y_PARALLAX_FACTOR) in 16.16 fixed point format.
    static int[][] objectOffsets =
	{
		{ 0, 0, 0xc000, 0x10000 }, // objectFilenames[poA51ParallaxOutbuilding]
		{ 0, 0, 0xc000, 0x10000 }, // objectFilenames[poA51ParallaxWatertower]
		{ 0, 0, 0xc000, 0x10000 }, // objectFilenames[poA51ParallaxHanger]
		{ 0, 0, 0xc000, 0x10000 }, // objectFilenames[poA51ParallaxRaydome]
		{ 0, 0, 0xc000, 0x10000 }, // objectFilenames[poA51ParallaxAircraft]
		{ 0, 0, 0xc000, 0x10000 }, // objectFilenames[poA51ParallaxSpyplane]
		{ 0, 0, 0xc000, 0x10000 }, // objectFilenames[poA51ParallaxFence]

        { 0, 0, 0xc000, 0x10000 }, // objectFilenames[poFarmParallaxShack]
        { 0, 0, 0xc000, 0x10000 }, // objectFilenames[poFarmParallaxHaybale2]
        { 0, 0, 0xc000, 0x10000 }, // objectFilenames[poFarmParallaxHarvester]
        { 0, 0, 0xe000, 0x10000 }, // objectFilenames[poFarmParallaxFence3]
        { 0, 0, 0xe000, 0x10000 }, // objectFilenames[poFarmParallaxFence2]
        { 0, 0, 0xe000, 0x10000 }, // objectFilenames[poFarmParallaxFence1]
        { 0, 0, 0xe000, 0x10000 }, // objectFilenames[poDesertClutterCactus1]
        { 0, 0, 0xe000, 0x10000 }, // objectFilenames[poDesertClutterCactus2]
        { 0, 0, 0xe000, 0x10000 }, // objectFilenames[poDesertClutterCactus3]
        { 0, 0, 0xe000, 0x10000 }, // objectFilenames[poDesertClutterCactus4]
        { 0, 0, 0xc000, 0x10000 }, // objectFilenames[poDesertClutterRock1]
        { 0, 0, 0xc000, 0x10000 }, // objectFilenames[poDesertClutterRock2]
        { 0, 0, 0xc000, 0x10000 }, // objectFilenames[poDesertClutterRock4]
        { 0, 0, 0xc000, 0x10000 }, // objectFilenames[poDesertClutterRock3]

        { 0, 0, 0xc000, 0x10000 }, //objectFilenames[poVegas5]
        { 0, 0, 0xc000, 0x10000 }, //objectFilenames[poVegas4]
        { 0, 0, 0xc000, 0x10000 }, //objectFilenames[poVegas3] 
        { 0, 0, 0xc000, 0x10000 }, //objectFilenames[poVegas2]
        { 0, 0, 0xc000, 0x10000 }, //objectFilenames[poVegas1]

        { 0, 0, 0xc000, 0x10000 }, // objectFilenames[poRoadsign1]
        { 0, 0, 0xc000, 0x10000 }, // objectFilenames[poRoadsign2]
        { 0, 0, 0xc000, 0x10000 }, // objectFilenames[poRoadsign3]
        { 0, 0, 0xc000, 0x10000 }, // objectFilenames[poRoadsign4]
        { 0, 0, 0xc000, 0x10000 }, // objectFilenames[poRoadsign5]
        { 0, 0, 0xc000, 0x10000 }, // objectFilenames[poRoadsign6]
        { 0, 0, 0xc000, 0x10000 }, // objectFilenames[poRoadsign7]
        { 0, 0, 0xc000, 0x10000 }, // objectFilenames[poRoadsign8]
        { 0, 0, 0xc000, 0x10000 }, // objectFilenames[poRoadsign9]

        { 0, 0, 0xc000, 0x10000 }, // objectFilenames[poHighwaySign1]
        { 0, 0, 0xc000, 0x10000 }, // objectFilenames[poHighwaySign2]
        { 0, 0, 0xc000, 0x10000 }, // objectFilenames[poHighwaySign3]
        { 0, 0, 0xc000, 0x10000 }, // objectFilenames[poHighwaySign4]
	};

    // Cloud rendering attributes.
	private static final int eCloudAttrXpos = 0;
    /**
     * Column indices into each cloudAttributes row; eCloudAttrMax is the row length.
     */
    private static final int eCloudAttrYpos = 1;
    private static final int eCloudAttrZpos = 2;
    private static final int eCloudAttrFrame = 3;
    private static final int eCloudAttrTempScale = 4;
    private static final int eCloudAttrMax = 5;	
	private static final int cNumClouds = 40;
	private static ImageSequence gfxClouds;

    int fp_t = 0;
    int fp_time = 0;

    private int[] objectExtents = new int[4];
    int[] tempStart = new int[2];

	// Cloud drawing attributes.
	private static final int cfpCloudTops;
	private static final int cfpCloudBase;
	private static int[][] cloudAttributes;
	/**
	 * Cloud x and y values live in this virtual canvas and wrap by masking with it minus one,
	 * which acts as a modulo because 67108864 is a power of two.
	 */
	private static final int cfpVirtualCanvasWidth = 67108864; // 1024.0f
	private static final int cfpVirtualCanvasHeight = 67108864; // 1024.0f
	private static final int cfpScrollXFactor = 196608; /* 3.0f */
	private static final int cMaxBirds = 5;
	private static final int cfpBirdMinXVel;
	private static final int cfpBirdMaxXVel;
	private static final int cfpBirdDeactivateDistance, cfpBirdActivateDistance;
	private static final int cfpBirdGenerateMaxTime, cfpBirdGenerateMinTime;
	private static final int cfpBirdGenerateMaxYpos, cfpBirdGenerateMinYpos;
	private static final int cfpBirdVelocity, cfpBirdParallaxFactor;
	private static ImageSequence gfxBird;
	private static int fpBirdTimer = 0;
	private static int numActiveBirds;
	private static int[][] fpBirdsPos;
	private static int[][] fpBirdsVel;
	private static boolean[] birdsActive;
	private AnimSprite[] animSpritesBird = new AnimSprite[cMaxBirds];
	/**
	 * Cloud scales are picked between 0.5 and 2.0 in 16.16; the maximum also sets iCloudMaxWidth.
	 */
	private static final int cCloudMinScale = 32768;
	private static final int cCloudMaxScale = 131072;
	/**
	 * 80.0 in 16.16: paintObjects draws only objects whose x lies within this distance of the
	 * camera.
	 */
	private static final int cfpRoughWorldClip = 5242880;
	private static int iCloudMaxWidth;

    /**
     * numUsedObjects counts the filled rows of objectList, and currentDisplayIndex caches the
     * first row that paintObjects draws, carried over between frames.
     */
    private static int numUsedObjects = 0;
    private static int currentDisplayIndex = 0;
    /**
     * Each row is {object index, world x, world y} in 16.16. Capacity is 300, so more AddObject
     * calls than that between loadBackgroundImages calls overflow the array.
     */
    private static int[][] objectList = new int[300][3];
	private boolean objectAdded;
	
	private static ImageSequence gfxStars1;
	private static ImageSequence gfxStars2;
	private static ImageSequence testIS;
	private static int cNumStars = 100;
	private static int cfpStarMinXPos;
	private static int cfpStarMaxXPos;
	private static int cfpStarMinYPos;
	private static int cfpStarMaxYPos;
	private static int cfpStarMinSeparation;
	private static int cfpStarFalloffStart;
	private static int cfpStarFalloffDistance;
	private static final int eStarAttrXpos = 0;
	private static final int eStarAttrYpos = 1;
	private static final int eStarAttrAnim = 2;
	private static final int eStarAttrAlpha = 3;
	private static final int eStarAttrMax = 4;	
	private static int[][] starAttributes;
	
	ImageSet isSky;

    TiledLevel tiledLevel;

    //
    // Initialise static values once only here.
    //
    static {
		// paint maps virtual cloud y into a band 60 units tall that starts at 140.
		cfpCloudTops = FixedPoint.stringToFP("140");
		cfpCloudBase = FixedPoint.stringToFP("60");
		
		int[] cloudAttributesSize = { cNumClouds, eCloudAttrMax };
		// Equivalent to new int[cNumClouds][eCloudAttrMax].
		cloudAttributes = (int[][]) Array.newInstance(int.class, cloudAttributesSize);
		
		cfpBirdMinXVel = FixedPoint.stringToFP("0.0");
		cfpBirdMaxXVel = FixedPoint.stringToFP("0.0");
		cfpBirdDeactivateDistance = FixedPoint.stringToFP("55.0");
		cfpBirdActivateDistance = FixedPoint.stringToFP("10.0");
		// After the last bird leaves, the wait before the next flock is drawn from 1.0 to 2.0
		// seconds.
		cfpBirdGenerateMaxTime = FixedPoint.stringToFP("2.0");
		cfpBirdGenerateMinTime = FixedPoint.stringToFP("1.0");
		// Base height range for a new flock; each bird then gets an extra even offset of up to 10.
		cfpBirdGenerateMaxYpos = FixedPoint.stringToFP("220.0");
		cfpBirdGenerateMinYpos = FixedPoint.stringToFP("210.0");
		cfpBirdVelocity = FixedPoint.stringToFP("10.0");
		// Birds travel 10 units per second, and their offset from the screen centre is scaled by
		// 0.7 when drawn.
		cfpBirdParallaxFactor = FixedPoint.stringToFP("0.7");
		
		fpBirdTimer = 0;

		int[] birdsPosSize = { cMaxBirds, 2 };
		fpBirdsPos = (int[][]) Array.newInstance(int.class, birdsPosSize);
		
		int[] birdsVelSize = { cMaxBirds, 2 };
		fpBirdsVel = (int[][]) Array.newInstance(int.class, birdsVelSize);

		birdsActive = new boolean[cMaxBirds];
		cNumStars = 100;
		cfpStarMinXPos = FixedPoint.stringToFP("0.0");
		cfpStarMaxXPos = FixedPoint.stringToFP("1.0");
		cfpStarMinYPos = FixedPoint.stringToFP("0.0");
		cfpStarMaxYPos = FixedPoint.stringToFP("1.0");
		// Stars must be at least 6 pixels apart, and they fade out as the camera y rises from -10
		// to 90.
		cfpStarMinSeparation = FixedPoint.stringToFP("6.0");
		cfpStarFalloffStart = FixedPoint.stringToFP("-10.0");
		cfpStarFalloffDistance = FixedPoint.stringToFP("100.0");
		
		int[] starAttributesSize = { cNumStars, eStarAttrMax };
		starAttributes = (int[][]) Array.newInstance(int.class, starAttributesSize);
    }

    public ParallaxObjects() {
    	// Publishes this object through the static instance field, so the most recently built
    	// instance replaces any earlier one.
    	instance = this;
        isBackground = new ImageSet("/background.is", false);
		isSky = new ImageSet("/sky.is", false);
		objectAdded = false;
	
	    fpBirdTimer = 0;
	    numActiveBirds = 0;
	    // Bird state arrays are static, so a new instance clears the flock left by an earlier one.
	    for(int i = 0; i < cMaxBirds; i++) { 
	        birdsActive[i] = false;
	        animSpritesBird[i] = new AnimSprite();
	    }
    }

    public void loadBackgroundImages() {

    	// Clears the scenery list, so AddObject calls for a level must come after this method.
    	numUsedObjects = 0;
		isSky.reloadImages();
		isBackground.reloadImages();

		    for(int i = 0; i < poNumParallaxObjects; i++) {
		    	// Loads by position, so row i of objectFilenames must belong to object index i.
		    	gfxParallaxObjects[i] = isBackground.getImageSequence(objectFilenames[i]);
		    }
		    gfxBird = isBackground.getImageSequence("bird-flying");
		    gfxClouds = isSky.getImageSequence("cloud");
		int widestCloudWidth = 0;
		for(int i = 0; i < gfxClouds.numFrames; i++) {
			int width = gfxClouds.getRectWidth(i);	
			if(width > widestCloudWidth) widestCloudWidth = width;
		}
		// Applies the 2.0 maximum cloud scale and converts back to whole pixels; a widest frame of
		// 50 pixels gives 100.
		iCloudMaxWidth = (int)((((widestCloudWidth << 16) * (long)cCloudMaxScale) >> 16)) >> 16;
		
		for(int i = 0; i < cNumClouds; i++) {
			cloudAttributes[i][eCloudAttrXpos] = GameLogic.randRange(0, cfpVirtualCanvasWidth);
			cloudAttributes[i][eCloudAttrYpos] = GameLogic.randRange(0, cfpVirtualCanvasHeight);
			cloudAttributes[i][eCloudAttrZpos] = GameLogic.randRange(0, cfpVirtualCanvasHeight);
			// Bits 0 and 1 choose one of four frames and bit 2 sets the horizontal flip; for
			// example, 6 draws frame 2 flipped.
			cloudAttributes[i][eCloudAttrFrame] = GameLogic.randRange(0, 8 - 1);
			cloudAttributes[i][eCloudAttrTempScale] = GameLogic.randRange(cCloudMinScale, cCloudMaxScale);
		}
		
			gfxStars1 = isSky.getImageSequence("star1");
			gfxStars2 = isSky.getImageSequence("star2");
		// Star x and y are stored in 16.16 screen pixels, found by multiplying a random 0.0 to 1.0
		// fraction by the display size.
		for(int i = 0; i < cNumStars; i++) {
			int [] myPos = new int[2];
			int[] theirPos = new int[2];
			int fpYFrac = 0;
			int numberOfStarsThatWeAreFarEnoughAwayFrom = 0;
			// Retries random positions until the counter of earlier stars found at least the
			// minimum separation away reaches i. The counter is not reset between tries. For i = 0
			// the loop is skipped, so the first star stays at (0, 0) with fpYFrac 0.
			while(numberOfStarsThatWeAreFarEnoughAwayFrom < i) {
				myPos[0] = GameLogic.randRange(cfpStarMinXPos, cfpStarMaxXPos) * BaseScreen.displayWidth;
				fpYFrac = GameLogic.randRange(cfpStarMinYPos, cfpStarMaxYPos);
				myPos[1] = BaseScreen.displayHeight * fpYFrac;
				
				for(int j = 0; j < i; j++) {
					theirPos[0] = starAttributes[j][eStarAttrXpos];
					theirPos[1] = starAttributes[j][eStarAttrYpos];
					if(!GameObj.isPointInsideRangeOfPoint(myPos, theirPos, cfpStarMinSeparation)) {
						numberOfStarsThatWeAreFarEnoughAwayFrom++;
					}
				}
			}
			starAttributes[i][eStarAttrXpos] = myPos[0];
			starAttributes[i][eStarAttrYpos] = myPos[1];
			starAttributes[i][eStarAttrAnim] = GameLogic.randRange(0, 1);
			// Stars nearer the top of the screen get a higher base alpha; a y fraction of 0.25
			// gives 0.75.
			starAttributes[i][eStarAttrAlpha] = 65536 - fpYFrac;
		}
	}

    void process() {
		int dt = GameApp.fp_deltatime;
		// When birds are in flight they are moved and retired, and when none are left a countdown
		// runs until the next flock spawns.
		if(numActiveBirds != 0) {
			for(int i = 0; i < cMaxBirds; i++) {
				if(birdsActive[i]) {
					int fpMovement = 0;
					// Moves the bird by velocity times frame time in 16.16; 10.0 units per second
					// over 0.05 s moves it 0.5.
					fpMovement = (int)(((long)dt * fpBirdsVel[i][0]) >> 16);
					fpBirdsPos[i][0] += fpMovement;
					int deactivateDistance = 0;
					// Half the display width in metres with a 10% margin, then divided by the 0.7
					// parallax factor, gives the distance from the camera in bird space. A 20 m
					// display gives 11 / 0.7, or about 15.7.
					deactivateDistance = (int)(((long)((TiledLevel.fpDisplayWidthMetres) / 2) * FixedPoint.stringToFP("1.1")) >> 16);
					deactivateDistance = (int)((((long)deactivateDistance << 16) / (cfpBirdParallaxFactor)));
					int distanceFromCamera;
			        if((fpBirdsPos[i][0] - tiledLevel.fpGameCameraX) < 0) {
			        	distanceFromCamera = -(fpBirdsPos[i][0] - tiledLevel.fpGameCameraX);
			        } else {
			        	distanceFromCamera = fpBirdsPos[i][0] - tiledLevel.fpGameCameraX;
			        }
					// Retires a bird once it is farther than that distance from the camera on
					// either side.
					if(distanceFromCamera > deactivateDistance) {
						birdsActive[i] = false;
						numActiveBirds--;
						// The spawn timer restarts only when the last bird is gone, so a new flock
						// never overlaps the old one.
						if(numActiveBirds == 0) {
							int min = cfpBirdGenerateMinTime;
							int max = cfpBirdGenerateMaxTime;
							fpBirdTimer = GameLogic.randRange(min, max);
						}
					}
					animSpritesBird[i].animate(dt);
				}
			}
		} else {
			fpBirdTimer -= GameApp.fp_deltatime;
			if(fpBirdTimer <= 0) {
				fpBirdTimer = 0;
				// Spawning happens only when numActiveBirds is zero, so every slot is free and the
				// flock fills slots from 0 upward.
				int numBirdsToSpawn = GameLogic.randRange(1, 5);
				int yposbase = GameLogic.randRange(cfpBirdGenerateMinYpos, cfpBirdGenerateMaxYpos);
				for(int i = 0; i < numBirdsToSpawn; i++) {
					animSpritesBird[i].startAnim(gfxBird, 0, true, false, false, 65536);
					// Birds face against the player's x direction: when the player moves right
					// they are flipped, start to the right and fly left.
					animSpritesBird[i].flipped = (GameLogic.player.fpVel[0] > 0);
					animSpritesBird[i].fpRot = 0;
					// 64 * 1024 is 65536, a scale of 1.0.
					animSpritesBird[i].fpScale = 64 * 1024;
					animSpritesBird[i].frame = GameLogic.randRange(0, animSpritesBird[i].gfx.numFrames-1);
					birdsActive[i] = true;
					int fpHorizontalDisplacement = 0;
					fpHorizontalDisplacement = TiledLevel.fpDisplayWidthMetres / 2;
					// Dividing by the parallax factor offsets the 0.7 scaling in
					// drawAnimSpriteAtDistance, so the bird appears about half a display width
					// from centre.
					fpHorizontalDisplacement = (int)((((long)fpHorizontalDisplacement << 16)/(cfpBirdParallaxFactor)));
					if(!animSpritesBird[i].flipped) {
						fpHorizontalDisplacement = -fpHorizontalDisplacement;
					}
					fpBirdsPos[i][0] = fpHorizontalDisplacement + tiledLevel.fpGameCameraX;
					// Adds up to 2 metres of horizontal jitter on either side for each bird.
					fpBirdsPos[i][0] += GameLogic.randRange(-2*65536, 2*65536);
					// Multiplication binds tighter than the shift, so the vertical offset is an
					// even whole number from -10 to 10 added to the shared base height.
					fpBirdsPos[i][1] = (GameLogic.randRange(-5, 5)*2 << 16) + yposbase;
					// A flipped bird moves toward negative x and an unflipped bird toward positive
					// x.
					fpBirdsVel[i][0] = animSpritesBird[i].flipped ? -cfpBirdVelocity : cfpBirdVelocity;
					numActiveBirds++;
				}
			}
		}
    }

    void draw(Graphics g, ImageSequence gfx, int idx, int y, int fp_z) {
    }
    
    // Packs the components into an ABGR colour value.
 	private int MakeColour(int r, int g, int b, int a)
 	{
 		// The alpha shift reaches the sign bit, so an opaque colour is a negative int; for
 		// example, MakeColour(255, 255, 255, 255) is 0xFFFFFFFF.
 		return (a<<24) + (b<<16) + (g<<8) + r;
 	}

    // Fills a black-to-white vertical gradient over a fixed world rectangle, clipped to the screen.
    void paintUndergroundGradient(Graphics g) {
        // Combines the camera zoom with the map scale of layer 1 in 16.16.
        int totalXScale = (int)(((long)TiledLevel.fpCameraZoomScale * TiledLevel.mapXScale[1]) >> 16);
        int totalYScale = (int)(((long)TiledLevel.fpCameraZoomScale * TiledLevel.mapYScale[1]) >> 16);

        // Zoom and position
        int fp_m_x = (int)(((long)(TiledLevel.m_x << 16) * totalXScale) >> 16);
        int fp_m_y = (int)(((long)(TiledLevel.m_y << 16) * totalYScale) >> 16);
        // Centres the map offset on the screen and adds the layer 1 vertical offset in tile
        // heights.
        fp_m_x += (BaseScreen.displayWidth >> 1) << 16;
        fp_m_y += (BaseScreen.displayHeight >> 1) << 16;
        fp_m_y += (int)(((long)TiledLevel.realTileHeight * TiledLevel.cfpLayer1Offset) >> 16);

        // The negated offset is subtracted from the corners below, so in effect it is added to
        // each corner.
        fp_m_x = -fp_m_x;
        fp_m_y = -fp_m_y;

        // The gradient covers world square 1024 to 1280 on both axes, in 16.16.
        int tlx = 1024 << 16;
        int tly = 1024 << 16;

        int brx = 1280 << 16;
        int bry = 1280 << 16;

        tlx -= fp_m_x;
        tly -= fp_m_y;
        brx -= fp_m_x;
        bry -= fp_m_y;

        // Scales the corners by the same zoom and map scale, then shifts them down to whole
        // pixels.
        tlx = (int)(((long)tlx * totalXScale) >> 16);
        tly = (int)(((long)tly * totalYScale) >> 16);
        brx = (int)(((long)brx * totalXScale) >> 16);
        bry = (int)(((long)bry * totalYScale) >> 16);

        tlx = tlx >> 16;
        brx = brx >> 16;
        tly = tly >> 16;
        bry = bry >> 16;

        // Clamps each edge into 0 through the display size, so a rectangle fully off screen has
        // zero width or height.
        if (tlx < 0)
        	tlx = 0;
        if (brx < 0)
        	brx = 0;
        if (tly < 0)
        	tly = 0;
        if (bry < 0)
        	bry = 0;

        if (tlx > BaseScreen.displayWidth) tlx = BaseScreen.displayWidth;
        if (brx > BaseScreen.displayWidth) brx = BaseScreen.displayWidth;
        if (tly > BaseScreen.displayHeight) tly = BaseScreen.displayHeight;
        if (bry > BaseScreen.displayHeight) bry = BaseScreen.displayHeight;

        int w = brx - tlx;
        int h = bry - tly;

        // Passes black to two vertices and white to the other two.
        int fp_black = MakeColour(0, 0, 0, 255);
        int fp_white = MakeColour(255, 255, 255, 255);
        g.fillRectVertexColoured(tlx, tly, w, h, fp_black, fp_black, fp_white, fp_white);
	}

	/**
	 * The back layer draws stars and half of the clouds, and the front layer draws every cloud
	 * larger and half transparent.
	 */
	void paintBackClouds(Graphics g) {
	    paint(g, false);
	}
	void paintFrontClouds(Graphics g) {
	    paint(g, true);
	}
	void paintFrontStars(Graphics g) {
		paint(g, true);
	}
    /**
     * Draws only active birds, with the bird parallax factor on both axes.
     */
    void paintBird(Graphics g) {
		for(int i = 0; i < cMaxBirds; i++) {
			if(birdsActive[i]) {
				drawAnimSpriteAtDistance(g, animSpritesBird[i], fpBirdsPos[i][0], fpBirdsPos[i][1], cfpBirdParallaxFactor, cfpBirdParallaxFactor);
			}
		}
	}
    void paintObjects(Graphics g) {	
		// Visible window is the camera x plus or minus 80.0; with the camera at 100.0 it runs from
		// 20.0 to 180.0.
		int minX = tiledLevel.fpGameCameraX - cfpRoughWorldClip;
		int maxX = tiledLevel.fpGameCameraX + cfpRoughWorldClip;
		int i = 0;
		// After any AddObject call, bubble-sorts the rows by world x, swapping all three columns
		// together, and then finds the first row past minX.
		if(objectAdded) {
			boolean haveSwapped = true;
			while(haveSwapped) {
				haveSwapped = false;
				for(int j = 0; j < (numUsedObjects-1); j++) {
					if(objectList[j+1][1] < objectList[j][1]) {
						int temp = 0;
						temp = objectList[j+1][0];
						objectList[j+1][0] = objectList[j][0];
						objectList[j][0] = temp;
						temp = objectList[j+1][1];
						objectList[j+1][1] = objectList[j][1];
						objectList[j][1] = temp;
						temp = objectList[j+1][2];
						objectList[j+1][2] = objectList[j][2];
						objectList[j][2] = temp;
						haveSwapped = true;
					}
					
				}
			}
			objectAdded = false;
			currentDisplayIndex = 0;
			for(i = 0; i < numUsedObjects; i++) {
				if(objectList[i][1] > minX) {
					currentDisplayIndex = i;
					break;
				}
			}
		}
		// Steps back from the cached index to the row just before the window, or to row 0, so a
		// camera moving left brings earlier rows back into view.
		for(i = currentDisplayIndex; i > 0; i--) {
			currentDisplayIndex = i - 1;
			if(objectList[i][1] < minX) {
				currentDisplayIndex = i;
				break;
			}
		} 
		// Moves forward to the first row whose x is past minX; if none is past it, the index stays
		// where the backward scan left it.
		for(i = currentDisplayIndex; i < numUsedObjects; i++) {
			if(objectList[i][1] > minX) {
				currentDisplayIndex = i;
				break;
			}
		}
		// animSpriteTemp is shared with the star and cloud drawing, which change its tint, so it
		// is reset to opaque white here.
		animSpriteTemp.tintColor = 0xffffffff;
		for(i = currentDisplayIndex; i < numUsedObjects; i++) {
			// Rows are sorted by x, so drawing stops at the first row beyond maxX.
			if(objectList[i][1] > maxX) break;
			drawAtDistance(g, objectList[i][0], 0, objectList[i][1], objectList[i][2], true);
		}
	}
    void paint(Graphics g, boolean isFrontLayer) {
    	int i = 0;
    	// Stars are drawn only on the back layer, and the while condition skips all of them once
    	// the camera y is more than 90 above -10.
    	if(!isFrontLayer) {
			int fpWorldYPos = tiledLevel.fpGameCameraY;
			// Distance of the camera y past the fade start; at y = 40 this is 50.0.
			int falloffDistance = fpWorldYPos - cfpStarFalloffStart;
			while(i < cNumStars && falloffDistance <= cfpStarFalloffDistance) {
				int fpStarX = starAttributes[i][eStarAttrXpos];
				int fpStarY = starAttributes[i][eStarAttrYpos];
			    int staranim = starAttributes[i][eStarAttrAnim];
			    animSpriteTemp.startAnim(staranim == 1? gfxStars2 : gfxStars1, 0, true, false, false, 65536);
				int frame = starAttributes[i][eStarAttrAnim];
				if(frame == 0) {
					GameLogic.randRange(0, 1);
				}
				animSpriteTemp.flipped = false;
				animSpriteTemp.fpRot = 0;
				animSpriteTemp.fpScale = 65536;
				animSpriteTemp.blendMode = Effects.eBlendNormal;
				int alpha = starAttributes[i][eStarAttrAlpha];
				// Fade factor 1 - distance / 100: 50.0 gives 0.5. Multiplying by a base alpha of
				// 0.8 gives 0.4, and 255 times 0.4 gives a tint alpha of 102.
				int alpha2 = (65536 - (int)((((long)falloffDistance << 16)/cfpStarFalloffDistance)));
				int alpha3 = (int)((0xff0000L * (int)(((long)alpha2 * alpha) >> 16)) >> 16);
				int tempalpha = (alpha3 >> 16);
			    animSpriteTemp.tintColor = (tempalpha << 24) | 0xffffff;
			    // Star positions are fixed screen pixels, not world positions, so stars do not
			    // scroll with the camera.
			    animSpriteTemp.paint(g, (fpStarX >> 16), (fpStarY >> 16));
			    i++;
			}
    	}
	    // Render clouds
	    animSpriteTemp.tintColor = isFrontLayer ? 0x80ffffff : 0xffffffff;
	    i = 0;
	    int fpCloudX = 0;
	    int fpCloudY = 0;
	    int fpCameraXPos = tiledLevel.fpGameCameraX;
	    int fpCameraYPos = tiledLevel.fpGameCameraY;
	    int scrollSpeedFactor = 0;
	    int iOutputCanvasOffsetWidth = 0;
	    int xfactor = 0;
	    int yfactor = 0;
	    // The back layer draws the first 20 clouds and the front layer draws all 40, so the first
	    // 20 appear in both layers.
	    while(i < (isFrontLayer ? cNumClouds : cNumClouds/2)) {
	    	fpCloudX = cloudAttributes[i][eCloudAttrXpos];
	    	fpCloudY = cloudAttributes[i][eCloudAttrYpos];
	    	// 98304 is 1.5 in 16.16 fixed point
	    	scrollSpeedFactor = (int)(((long)(fpCameraXPos>>1) * 98304) >> 16);
	    	// Scroll offset is the camera x times 0.75 times the cloud scale, so larger clouds
	    	// drift faster; the front layer doubles it.
	    	scrollSpeedFactor = (int)(((long)scrollSpeedFactor * (cloudAttributes[i][eCloudAttrTempScale]>>1)) >> 16);
	    	if(isFrontLayer) scrollSpeedFactor *= 2;
	    	// Shifts by four times the scroll offset in virtual units and wraps into the 1024
	    	// canvas.
	    	fpCloudX = (fpCloudX - (scrollSpeedFactor << 2)) & (67108864-1);
	    	fpCloudY = fpCloudY & (67108864-1);
	    	// Maps the 1024-wide virtual canvas onto the display width plus the widest cloud, or
	    	// twice that for the front layer, so clouds can enter and leave fully off screen.
	    	iOutputCanvasOffsetWidth = BaseScreen.displayWidth + iCloudMaxWidth;
	    	if(isFrontLayer) iOutputCanvasOffsetWidth *= 2;
	    	// Ratio in 16.16 of output width to canvas width; 304 pixels gives 19456, so a virtual
	    	// x of 512 maps to 152, minus half the widest cloud.
	    	xfactor = (int)((((long)(iOutputCanvasOffsetWidth << 16) << 16)/cfpVirtualCanvasWidth));
	    	fpCloudX = (int)(((long)fpCloudX * xfactor) >> 16);
	    	fpCloudX -= (((iCloudMaxWidth>>1) << 16));
	    	// 60 over 1024 in 16.16 is 3840, so virtual y 0 to 1024 maps to 0 to 60 before the 140
	    	// offset.
	    	yfactor = (int)((((long)cfpCloudBase << 16)/cfpVirtualCanvasHeight));
	    	fpCloudY = (int)(((long)fpCloudY * yfactor) >> 16);
	    	fpCloudY += cfpCloudTops;
	    	// The front layer moves vertically 1.5 times as fast as the camera; the result is then
	    	// scaled by the camera x scale.
	    	fpCloudY -= (isFrontLayer ? (int)(((long)fpCameraYPos * 98304) >> 16) : fpCameraYPos);
	    	fpCloudY = (int)(((long)tiledLevel.fpGameCameraScaleX * fpCloudY) >> 16);
	    	animSpriteTemp.startAnim(gfxClouds, 0, false, false, false, 65536);
	    	int frame = cloudAttributes[i][eCloudAttrFrame];
	    	animSpriteTemp.setFrame(frame & 0x03);
	    	animSpriteTemp.flipped = ((frame & 0x04) != 0);
	    	animSpriteTemp.fpRot = 0;
	    	animSpriteTemp.fpScale = cloudAttributes[i][eCloudAttrTempScale];
	    	// The front layer draws clouds at 1.5 times their stored scale.
	    	if(isFrontLayer) animSpriteTemp.fpScale += (animSpriteTemp.fpScale >> 1);
	    	animSpriteTemp.blendMode = Effects.eBlendNormal;
		    i++;
	        animSpriteTemp.paint(g, (fpCloudX >> 16), (fpCloudY >> 16));
	    }
    }
    
    private boolean onScreen() {
        // True when extents {left, top, right, bottom} in pixels overlap the display.
        return (objectExtents[0] <= BaseScreen.displayWidth &&
                objectExtents[1] <= BaseScreen.displayHeight &&
                objectExtents[2] >= 0 &&
                objectExtents[3] >= 0);
    }
    
    private void drawAtDistance(Graphics g, int obj, int frame, int xpos, int ypos, boolean applyParallaxFactor) {
    	// Converts the first clip frame's pixel size into world units using the level's metres per
    	// screen pixel.
    	int rectWidth = gfxParallaxObjects[obj].getClipRectWidth(0);
    	int rectHeight = gfxParallaxObjects[obj].getClipRectHeight(0);
    	int fpWorldWidth = rectWidth * tiledLevel.cfpMetresPerScreenPixelX;
    	int fpWorldHeight = rectHeight * tiledLevel.cfpMetresPerScreenPixelY;
        int x0, y0, x1, y1;
		// rectVisibleActual is read as {x, y, width, height} of the visible world area, and its
		// centre is the pivot for parallax.
		int[] rv = GameScreen.game.rectVisibleActual;
        int fpScreenWorldCentreX = rv[0] + (rv[2] >> 1);
        int fpScreenWorldCentreY = rv[1] + (rv[3] >> 1);
        // Scales the offset from the visible centre by the object's factors; with 0.75, an object
        // 20 m right of centre is drawn 15 m right.
        if(applyParallaxFactor) {
	        xpos -= fpScreenWorldCentreX;
	        ypos -= fpScreenWorldCentreY;
	        xpos = (int)(((long)xpos * objectOffsets[obj][2]) >> 16);
	        ypos = (int)(((long)ypos * objectOffsets[obj][3]) >> 16);
	        xpos += fpScreenWorldCentreX;
	        ypos += fpScreenWorldCentreY;
        }
        // The object's position is its bottom centre, so its box spans a full height above ypos
        // and half a width on each side.
        x0 = xpos - (fpWorldWidth >> 1);
        x1 = x0 + fpWorldWidth;
        y0 = ypos - fpWorldHeight;
        y1 = ypos;

        // Skips drawing unless the box overlaps the visible rectangle.
        if(x0 <= rv[0]+rv[2] &&
            x1 >= rv[0] &&
            y0 <= rv[1]+rv[3] &&
            y1 >= rv[1]) {
            int yc = (y0 + y1) >> 1;
            GameObj.tempPos[0] = xpos;
            GameObj.tempPos[1] = yc;
            // Converts the box centre to screen coordinates in place in the shared
            // GameObj.tempPos, then moves it down 2 pixels.
            TiledLevel.worldToScreenPos(GameObj.tempPos, GameObj.tempPos);
            GameObj.tempPos[1] += 2;
            animSpriteTemp.startAnim(gfxParallaxObjects[obj], frame, false, false, false, 65536);
            animSpriteTemp.flipped = false;
            animSpriteTemp.fpRot = 0;
            // Objects follow the camera zoom rather than a fixed scale.
            animSpriteTemp.fpScale = TiledLevel.fpCameraZoomScale;
            animSpriteTemp.blendMode = Effects.eBlendNormal;
        	animSpriteTemp.paint(g, GameObj.tempPos[0], GameObj.tempPos[1]);
        }	
    }
    
    /**
     * Uses the same parallax, culling and centre conversion as drawAtDistance, but draws the
     * caller's sprite as it is, keeping its frame, flip and scale.
     */
    private void drawAnimSpriteAtDistance(Graphics g, AnimSprite animSprite, int fpXpos, int fpYpos, int fpParallaxFactorX, int fpParallaxFactorY) {
    	int rectWidth = animSprite.gfx.getClipRectWidth(0);
    	int rectHeight = animSprite.gfx.getClipRectHeight(0);
    	int fpWorldWidth = rectWidth * tiledLevel.cfpMetresPerScreenPixelX;
    	int fpWorldHeight = rectHeight * tiledLevel.cfpMetresPerScreenPixelY;
        int x0, y0, x1, y1;
		int[] rv = GameScreen.game.rectVisibleActual;
        int fpScreenWorldCentreX = rv[0] + (rv[2] >> 1);
        int fpScreenWorldCentreY = rv[1] + (rv[3] >> 1);
        fpXpos = fpXpos - fpScreenWorldCentreX;
        fpYpos = fpYpos - fpScreenWorldCentreY;
        fpXpos = (int)(((long)fpXpos * fpParallaxFactorX) >> 16) + fpScreenWorldCentreX;
        fpYpos = (int)(((long)fpYpos * fpParallaxFactorY) >> 16) + fpScreenWorldCentreY;
        x0 = fpXpos - (fpWorldWidth >> 1);
        x1 = x0 + fpWorldWidth;
        y0 = fpYpos - fpWorldHeight;
        y1 = fpYpos;

        if(x0 <= rv[0]+rv[2] &&
            x1 >= rv[0] &&
            y0 <= rv[1]+rv[3] &&
            y1 >= rv[1]) {
            int yc = (y0 + y1) >> 1;
            GameObj.tempPos[0] = fpXpos;
            GameObj.tempPos[1] = yc;
            TiledLevel.worldToScreenPos(GameObj.tempPos, GameObj.tempPos);
            animSprite.paint(g, GameObj.tempPos[0], GameObj.tempPos[1]);
        }	
    }

    /**
     * obj is one of the po indices; px and py are world coordinates in 16.16. The object's offsets
     * are shifted into 16.16 and added, and y snaps to the ground height when the query returns a
     * positive value, else py is kept. Sets objectAdded so the next paintObjects call re-sorts the
     * list.
     */
    public void AddObject(int obj, int px, int py) {
    	objectList[numUsedObjects][0] = obj;
    	objectList[numUsedObjects][1] = (objectOffsets[obj][0] << 16) + px;
    	tempStart[0] = px;
    	tempStart[1] = py;
    	int h = GameObj.world.getGroundHeight(tempStart, CollRequest.cReqMapGroundHeight, -1, -1);
    	int i = h > 0 ? h : py;
    	objectList[numUsedObjects][2] = (objectOffsets[obj][1] << 16) + i;
    	numUsedObjects++;
    	objectAdded = true;
    }

}

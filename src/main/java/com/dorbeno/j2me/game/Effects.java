/*
 * Runs a fixed pool of 400 short-lived sprite effects such as explosions, smoke, sparks, flames
 * and muzzle flashes, stored as parallel static arrays indexed by slot. The constructor loads the
 * effect sheets, resolves one image sequence per effect ID and clears the pool. create draws
 * random values from one row of the preset table to fill free slots. process advances each active
 * slot once per frame, and paint draws the slots of one layer at a time. All sizes, positions,
 * speeds, times and angles are 16.16 fixed point (65536 is 1.0), and angles wrap to the 24-bit
 * range 0..0x00FFFFFF.
 */
package com.dorbeno.j2me.game;

import android.graphics.Bitmap;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ImageLoader;

//============================================================================================================
// Effects Manager
//============================================================================================================
class Effects
{
	// Static Singleton
	public static final int cMaxEffects = 400;											// Maximum Total Number of Active Effects at a Time
	/**
	 * Set by the constructor before any sheet is loaded, so the manager can be reached statically;
	 * a second construction replaces it.
	 */
	public static Effects instance = null;												// Single FX Manager Instance
	/**
	 * Indexed by the eEffect IDs below, so the order must match them one for one; the constructor
	 * looks up each name in the image set, so the count must equal eNumEffects (17).
	 */
	private static String[] effectNames = {												// Graphic Names for each Effect Type
											"dust-explosion", "small-explosion", "large-explosion",
											"cloud-particle", "dust-particle", "gib-explode", "gib-explode-wide", "onfire",
											"fx-ring", "spark", "strobe-flare", "flame", "smoke", "muzzle-flash", "saucer-arc", "headlights", "brakelight",
											};
	
	// Effect IDs
	public static final int eEffectDustExplosion  		= 0;			// Dust Explosion
	public static final int eEffectSmallExplosion  		= 1;			// Small Transparent Explosion Animation
	public static final int eEffectLargeExplosion   	= 2;			// Large Explosion
	public static final int eEffectCloudParticle  		= 3;			// Small loopable Cloud Animation
	public static final int eEffectDustParticle  		= 4;			// Dust Particle
	public static final int eEffectBloodSplatter  		= 5;			// Alien Blood Splatter Gib
	public static final int eEffectBloodSquash  		= 6;			// Alien Blood Squashed Gib
	public static final int eEffectOnFire				= 7;			// On Fire
	public static final int eEffectRing 				= 8;			// Ring Blast
	public static final int eEffectSpark 				= 9;			// Sparks
	public static final int eEffectStrobe 				= 10;			// Strobe Flare
	public static final int eEffectFlame 				= 11;			// Flame 
	public static final int eEffectSmoke 				= 12;			// Smoke				
	public static final int eEffectMuzzleFlash 			= 13;			//  MuzzleFlash
	public static final int eEffectShipSpark 			= 14;			//  Ship Spark
	public static final int eEffectHeadLight			= 15;			//  Head Light
	public static final int eEffectTailLight			= 16;			//  Tail Light
	/**
	 * Sizes the gfxEffects array and bounds the constructor's lookup loop over effectNames.
	 */
	public static final int eNumEffects 				= 17;
	
	// Effect Preset IDs
	public static final int ePresetDustExplosion  		= 0;			// Dust Explosion
	public static final int ePresetSmallExplosion  		= 1;			// Small Transparent Explosion Animation
	public static final int ePresetLargeExplosion   	= 2;			// Large Explosion
	public static final int ePresetSmokeCloud  			= 3;			// Smoke Cloud
	public static final int ePresetBlackSmokeCloud  	= 4;			// Black Smoke Cloud
	public static final int ePresetElectricitySmokeCloud= 5;
	public static final int ePresetShortSmokeTrail  	= 6;
	public static final int ePresetLongSmokeTrail  		= 7;
	public static final int ePresetBlackSmokeTrail  	= 8;
	public static final int ePresetExhaustSmoke			= 9;
	public static final int ePresetRocketSmokeTrail		= 10;
	public static final int ePresetTankShellSmokeTrail	= 11;
	public static final int ePresetLowHealthSmokeTrail	= 12;
	public static final int ePresetCarBlackSmoke		= 13;
	public static final int ePresetBuildingBlackSmoke	= 14;
	public static final int ePresetRubbleBlackSmoke		= 15;
	public static final int ePresetPowerStationSmoke	= 16;
	public static final int ePresetPowerStationThinSmoke= 17;
	public static final int ePresetBloodSplatter 		= 18;
	public static final int ePresetBloodSquash 			= 19;
	public static final int ePresetFlame				= 20;
	public static final int ePresetRing					= 21;
	public static final int ePresetNeonSpark			= 22;
	public static final int ePresetFireySpark			= 23;
	public static final int ePresetBlobFire				= 24;
	public static final int ePresetRubbleFire			= 25;
	public static final int ePresetMuzzleFlash			= 26;
	public static final int ePresetGroundDust			= 27;
	
	/**
	 * Each preset ID is a row index into presetTable, so this count must match the number of rows
	 * there.
	 */
	public static final int eNumPresets					= 28;
	
	// Flags
	public static final int eFlagScaleAnimToFitLifeTime = 0x01;			// Scale Animation to play back over duration of effect life
	public static final int eFlagPointInMoveDir			= 0x02;			// Point in direction of start move vector
	public static final int eFlagFireColors				= 0x04;			// Random Color near-red
	
	// Preset Parameter Indices
	public static final int eParamEffectMin 		= 0;				// Minimum Effect used when creating effect
	public static final int eParamEffectMax 		= 1;				// Maximum Effect used when creating effect
	public static final int eParamSize0Min			= 2;
	public static final int eParamSize0Max			= 3;
	public static final int eParamSize1Min			= 4;
	public static final int eParamSize1Max			= 5;
	public static final int eParamBlendMode			= 6;
	public static final int eParamColor0			= 7;
	public static final int eParamColor1			= 8;
	public static final int eParamColorBlendDelay	= 9;
	public static final int eParamSpawnRadiusX		= 10;
	public static final int eParamSpawnRadiusY		= 11;
	public static final int eParamSpreadMin			= 12;
	public static final int eParamSpreadMax			= 13;
	public static final int eParamSpeedMin			= 14;
	public static final int eParamSpeedMax			= 15;
	public static final int eParamLifeMin			= 16;
	public static final int eParamLifeMax			= 17;
	public static final int eParamRotSpeedMin		= 18;
	public static final int eParamRotSpeedMax		= 19;
	public static final int eParamSpawnRotRange		= 20;
	/**
	 * 0x00010000 plays the animation at its normal speed; eFlagScaleAnimToFitLifeTime replaces
	 * this value in create.
	 */
	public static final int eParamAnimRate			= 21;				//	default anim rate in FP
	public static final int eParamFlags				= 22;
	public static final int eNumParams 				= 23;
																		
	// Effect Arrays
	public static AnimSprite[] animSprite 					= new AnimSprite[cMaxEffects];
	/**
	 * Slot i of each of these arrays describes one effect, and a slot is in use only while
	 * active[i] is true. Because the arrays are static, every Effects instance shares the same
	 * pool.
	 */
	public static boolean[] active         					= new boolean[cMaxEffects];
	public static int[] presetID         					= new int[cMaxEffects];
	public static int[] fpPosX								= new int[cMaxEffects];
	public static int[] fpPosY      						= new int[cMaxEffects];
	public static int[] fpVelX								= new int[cMaxEffects];
	public static int[] fpVelY								= new int[cMaxEffects];
	public static int[] fpRot					 			= new int[cMaxEffects];
	public static int[] fpRotSpeed							= new int[cMaxEffects];
	public static int[] fpLifeTime							= new int[cMaxEffects];
	public static int[] fpLifeTimeMax						= new int[cMaxEffects];
	public static int[] color0     							= new int[cMaxEffects];
	public static int[] color1     							= new int[cMaxEffects];
	public static int[] fpColorBlendStartTime				= new int[cMaxEffects];
	public static int[] fpSize0								= new int[cMaxEffects];
	public static int[] fpSize1								= new int[cMaxEffects];
	public static int[] fpSize	 							= new int[cMaxEffects];
	public static int[] flags								= new int[cMaxEffects];
	/**
	 * paint draws only the slots whose layer equals its argument, so the caller picks the order of
	 * back, middle and front against other drawing.
	 */
	public static int[] drawLayer							= new int[cMaxEffects];				// Draw Layer (0=back,1=middle,2=front)
	public static final int eDrawLayerBack 					= 0;
	public static final int eDrawLayerMiddle 				= 1;
	public static final int eDrawLayerFront 				= 2;
	public static final int eDrawLayerDefault 				= eDrawLayerFront;
	public static final int eBlendNormal	 				= 0;
	public static final int eBlendAdd	 					= 1;
	
	/**
	 * One row per preset, with columns in eParam order, each read as a min/max pair that create
	 * feeds to GameLogic.randRange. Size1 values multiply the chosen size0 rather than being
	 * absolute sizes: 98304 means 1.5 times. The colour blend delay is a fraction of life:
	 * 0x0000C000 holds colour0 for the first 75%. A spread of 0x00010000 becomes a quarter of the
	 * angle range once shifted. Colours are ARGB, so a colour1 with alpha 00 fades the sprite out.
	 */
	private static int[][] presetTable = {
			// { effectMin, effectMax, size0min, size0max, size1min, size1max, blendmode, color0, color1, colorBlendDelay, spawnRadiusX, spawnRadiusY, spreadmin, spreadmax, speedmin, speedmax, lifemin, lifemax, rotspeedmin, rotspeedmax, spawnRotRange, animRate, flags, }
			{ eEffectDustExplosion, eEffectDustExplosion,			98304, 98304,			65536,	65536,			eBlendNormal, 0xFFFFFFFF,0xFFFFFFFF,0x00000000,	0x00000000,0x00000000,	 	0x00000000,0x00000000,	0x00000000,0x00000000,		0x00010000,0x00018000,	0x00000000,0x00000000, 	0x00800000, 0x00010000, (int)1 },			// ePresetDustExplosion
			{ eEffectSmallExplosion, eEffectSmallExplosion,			65536, 65536,			65536,	65536,			eBlendAdd, 0xFF807F80,0xFF807F80,0x00000000,	0x00010000,0x00010000,	 	0x00000000,0x00000000,	0x00000000,0x00000000,		0x00010000,0x00018000,	0x00000000,0x00000000, 	0x00000000, 0x00010000, (int)1 },			// ePresetSmallExplosion
			{ eEffectLargeExplosion, eEffectLargeExplosion,			114688,131072,			65536,	65536,			eBlendNormal, 0xFFFFFFFF,0xFFFFFFFF,0x00000000,	0x00000000,0x00000000,	 	0x00000000,0x00000000,	0x00000000,0x00000000,		0x0000C000,0x00010000,	0x00000000,0x00000000, 	0x00800000, 0x00010000, (int)1 },			// ePresetLargeExplosion
			{ eEffectCloudParticle, eEffectCloudParticle, 			16384, 32768,			98304,	131072,			eBlendNormal, 0xFF807F80,0x00808080,0x0000C000,	0x00040000,0x00008000,	 	0x00010000,0x00008000,	0x00010000,0x00018000,		0x00020000,0x00028000,	0xFFE00000,0x00200000, 	0x00800000, 0x00010000, (int)0 },			// ePresetSmokeCloud
			{ eEffectCloudParticle, eEffectCloudParticle, 			16384, 32768,			98304,	131072,			eBlendNormal, 0xFF404040,0x00404040,0x0000C000,	0x00040000,0x00008000,	 	0x00010000,0x00008000,	0x00010000,0x00018000,		0x00020000,0x00028000,	0xFFE00000,0x00200000, 	0x00800000, 0x00010000, (int)0 },			// ePresetBlackSmokeCloud
			{ eEffectCloudParticle, eEffectCloudParticle, 			16384, 32768,			98304,	131072,			eBlendNormal, 0xFF404040,0x00404040,0x0000C000,	0x00040000,0x00008000,	 	0x00010000,0x00008000,	0x00010000,0x00018000,		0x00010000,0x00014000,	0xFFE00000,0x00200000, 	0x00800000, 0x00010000, (int)0 },			// ePresetElectricitySmokeCloud
			{ eEffectCloudParticle, eEffectCloudParticle, 			8192, 10922,			98304,	131072,			eBlendNormal, 0xFF606060,0x00606060,0x0000C000,	0x00008000,0x00008000,	 	0xFFFF0000,0x00010000,	0x00000000,0x00008000,		0x00008000,0x0000C000,	0xFFE00000,0x00200000, 	0x00800000, 0x00010000, (int)0 },			// ePresetShortSmokeTrail
			{ eEffectCloudParticle, eEffectCloudParticle, 			8192, 10922,			98304,	131072,			eBlendNormal, 0xFF606060,0x00606060,0x0000C000,	0x00008000,0x00008000,	 	0xFFFF0000,0x00010000,	0x00000000,0x00008000,		0x00020000,0x00028000,	0xFFE00000,0x00200000, 	0x00800000, 0x00010000, (int)0 },			// ePresetLongSmokeTrail
			{ eEffectCloudParticle, eEffectCloudParticle, 			8192, 10922,			98304,	131072,			eBlendNormal, 0xFF101010,0x00101010,0x0000C000,	0x00008000,0x00008000,	 	0xFFFF0000,0x00010000,	0x00000000,0x00008000,		0x00020000,0x00028000,	0xFFE00000,0x00200000, 	0x00800000, 0x00010000, (int)0 },			// ePresetBlackSmokeTrail
			{ eEffectSmoke, eEffectSmoke, 							8192, 16384,			0,		0,				eBlendAdd, 0xFFFFFFFF,0xFF000000,0x0000C000,	0x00000000,0x00000000,	 	0xFFFF0000,0x00010000,	0x00000000,0x00008000,		0x00002000,0x00004000,	0xFFE00000,0x00200000, 	0x00800000, 0x00010000, (int)0 },			// ePresetExhaustSmoke
			{ eEffectSmoke, eEffectSmoke, 							16384, 21845,			131072,	196608,			eBlendAdd, 0xFFFFFFFF,0xFF000000,0x00008000,	0x00004000,0x00004000,	 	0xFFFF0000,0x00010000,	0x00000000,0x00004000,		FixedPoint.stringToFP("0.4"),FixedPoint.stringToFP("0.5"),	0xFFE00000,0x00200000, 	0x00800000, 0x00010000, (int)0 },			// ePresetRocketSmokeTrail
			{ eEffectSmoke, eEffectSmoke, 							21845, 32768,			98304,	131072,			eBlendAdd, 0xFFC0C0C0,0xFF000000,0x00008000,	0x00008000,0x00010000,	 	0xFFFF0000,0x00010000,	0x00004000,0x00008000,		FixedPoint.stringToFP("0.8"),FixedPoint.stringToFP("1.0"),	0xFFE00000,0x00200000, 	0x00800000, 0x00010000, (int)0 },			// ePresetTankShellSmokeTrail
			{ eEffectCloudParticle, eEffectCloudParticle, 			8192, 10922,			98304,	131072,			eBlendNormal, 0x50606060,0x00606060,0x0000C000,	0x00008000,0x00008000,	 	0xFFFF0000,0x00010000,	0x00000000,0x00008000,		0x00008000,0x0000C000,	0xFFE00000,0x00200000, 	0x00800000, 0x00010000, (int)0 },			// ePresetLowHealthSmokeTrail
			{ eEffectCloudParticle, eEffectCloudParticle, 			16384, 32768,			98304,	131072,			eBlendNormal, 0xFF404040,0x00404040,0x0000C000,	0x00040000,0x00008000,	 	0x0000C000,0x00010000,	0x000A0000,0x000C0000,		0x00014000,0x00018000,	0xFFE00000,0x00200000, 	0x00800000, 0x00010000, (int)0 },			// ePresetCarBlackSmoke
			{ eEffectCloudParticle, eEffectCloudParticle, 			16384, 32768,			98304,	131072,			eBlendNormal, 0xFF404040,0x00404040,0x0000C000,	0x00040000,0x00008000,	 	0x0000C000,0x00010000,	0x00050000,0x00060000,		0x00028000,0x00030000,	0xFFE00000,0x00200000, 	0x00800000, 0x00010000, (int)0 },			// ePresetBuildingBlackSmoke
			{ eEffectCloudParticle, eEffectCloudParticle, 			16384, 32768,			98304,	131072,			eBlendNormal, 0xFF404040,0x00404040,0x0000C000,	0x000A0000,0x00008000,	 	0x0000C000,0x00010000,	0x00010000,0x00014000,		0x00028000,0x00030000,	0xFFF00000,0x00100000, 	0x00800000, 0x00010000, (int)0 },			// ePresetRubbleBlackSmoke
			{ eEffectSmoke, eEffectSmoke, 							65536, 131072,			163840,	196608,			eBlendAdd, 0xFF807F80,0xFF000000,0x0000C000,	0x00040000,0x00008000,	 	FixedPoint.stringToFP("0.9"),0x00010000,	0x00070000,0x00080000,		0x00028000,0x00030000,	0xFFE00000,0x00200000, 	0x00800000, 0x00010000, (int)0 },			// ePresetPowerStationSmoke
			{ eEffectSmoke, eEffectSmoke, 							65536, 131072,			163840,	196608,			eBlendAdd, 0xFF807F80,0xFF000000,0x0000C000,	0x00040000,0x00008000,	 	FixedPoint.stringToFP("0.9"),0x00010000,	0x000F0000,0x00100000,		0x00028000,0x00030000,	0xFFE00000,0x00200000, 	0x00800000, 0x00010000, (int)0 },			// ePresetPowerStationThinSmoke
			{ eEffectBloodSplatter, eEffectBloodSplatter,       	65536, 98304,			65536,	65536,			eBlendNormal, 0xFFFFFFFF,0xFFFFFFFF,0x00000000,	0x00000000,0x00000000,	 	0x00000000,0x00000000,	0x00000000,0x00000000,		0x0000C000,0x00010000,	0x00000000,0x00000000, 	0x00800000, 0x00010000, (int)1 },			// ePresetBloodSplatter
			{ eEffectBloodSquash, eEffectBloodSquash,       		262144, 327680,			65536,	65536,			eBlendNormal, 0xFFFFFFFF,0xFFFFFFFF,0x00000000,	0x00000000,0x00000000,	 	0x00000000,0x00000000,	0x00000000,0x00000000,		0x0000C000,0x00010000,	0x00000000,0x00000000, 	0x00800000, 0x00010000, (int)1 },			// ePresetBloodSquash
			{ eEffectOnFire, eEffectOnFire,       					65536, 98304,			65536,	65536,			eBlendAdd, 0xFFFFFFFF,0xFFFFFFFF,0x00000000,	0x00000000,0x00000000,	 	0x00000000,0x00000000,	0x00000000,0x00000000,		0x00020000,0x00030000,	0x00000000,0x00000000, 	0x00000000, 0x00010000, (int)0 },			// ePresetFlame
			{ eEffectRing, eEffectRing,       						32768, 32768,			131072,	131072,			eBlendAdd, 0xFF80FF80,0xFF000000,0x00000000,	0x00020000,0x00020000,	 	0x00000000,0x00000000,	0x00000000,0x00000000,		0x00008000,0x0000C000,	0xFF800000,0x00800000, 	0x00800000, 0x00010000, (int)0 },			// ePresetRing
			{ eEffectSpark, eEffectSpark,       					65536, 65536,			65536,	65536,			eBlendAdd, 0xFF4080FF,0xFF000000,0x00000000,	0x00000000,0x00000000,	 	0xFFFF0000,0x00010000,	0x000C0000,0x00140000,		FixedPoint.stringToFP("0.1"),FixedPoint.stringToFP("0.15"),	0x00000000,0x00000000, 	0x00000000, 0x00010000, (int)2 },			// ePresetNeonSpark
			{ eEffectSpark, eEffectSpark,       					65536, 65536,			65536,	65536,			eBlendAdd, 0xFFFF8040,0xFF000000,0x00000000,	0x00000000,0x00000000,	 	0xFFFF0000,0x00010000,	0x000C0000,0x00140000,		FixedPoint.stringToFP("0.1"),FixedPoint.stringToFP("0.15"),	0x00000000,0x00000000, 	0x00000000, 0x00010000, (int)2 },			// ePresetFireySpark
			{ eEffectFlame, eEffectFlame,       					65536, 65536,			65536,	65536,			eBlendAdd, 0xFFFF8040,0xFF800000,0x0000C000,	0x00008000,0x00008000,	 	0x0000C000,0x00010000,	0x00080000,0x000A0000,		0x00010000,0x00014000,	0xFFE00000,0x00200000, 	0x00800000, 0x00010000, (int)4 },			// ePresetBlobFire
			{ eEffectFlame, eEffectFlame,       					65536, 65536,			65536,	65536,			eBlendAdd, 0xFFFF4020,0xFF000000,0x0000C000,	0x00030000,0x00000000,	 	0x0000C000,0x00010000,	0x00020000,0x00028000,		0x00020000,0x00028000,	0xFFE00000,0x00200000, 	0x00800000, 0x00010000, (int)4 },			// ePresetRubbleFire
			{ eEffectMuzzleFlash, eEffectMuzzleFlash,       		65536, 65536,			65536,	65536,			eBlendAdd, 0xFFFF8040,0xFFFF8040,0x00000000,	0x00000000,0x00000000,	 	0x00000000,0x00000000,	0x00000000,0x00000000,		0x00001000,0x00001000,	0x00000000,0x00000000, 	0x00000000, 0x00010000, (int)1 },			// ePresetMuzzleFlash
			{ eEffectDustParticle, eEffectDustParticle,       		16384, 32768,			98304,	131072,			eBlendNormal, 0xFFFFFFFF,0x00FFFFFF,0x00000000,	0x00008000,0x00008000,	 	0x00010000,0x00008000,	0x00080000,0x00018000,		0x00008000,0x0000C000,	0xFFE00000,0x00200000, 	0x00800000, 0x00010000, (int)0 },			// ePresetGroundDust
	};
	
	// Effect Sheet Instance
	private ImageSequence[] gfxEffects = new ImageSequence[eNumEffects];
	/**
	 * Owns the loaded sheet bitmaps; reload and unload pass straight through to it, while the
	 * sequences cached in gfxEffects stay referenced.
	 */
	private ImageSet isEffects;
	
	/**
	 * Sets the pixel format of the three sheets before the ImageSet reads them, so each loads as
	 * 32-bit ARGB for tinting and additive blending. It fills gfxEffects by name, hands one extra
	 * sequence to GameOverScreen, and finally calls reset so the pool starts empty.
	 */
	public Effects()
	{
		// Load Effect Sheets as 32bit ARGB
		ImageLoader.setImagePixelFormat("/effects_00.png",Bitmap.Config.ARGB_8888);
		ImageLoader.setImagePixelFormat("/effects_01.png",Bitmap.Config.ARGB_8888);
		ImageLoader.setImagePixelFormat("/effects_02.png",Bitmap.Config.ARGB_8888);		

		instance = this;
		isEffects = new ImageSet("/effects.is",false);
		for (int i = 0; i < eNumEffects; i+=1)	gfxEffects[i] = isEffects.getImageSequence(effectNames[i]);
		// HACK: Get direct ref
		GameOverScreen.gfxHangingClaw = isEffects.getImageSequence("hookingsaucer");  // Single Animation for Claw on End of Cable
		reset();																	  // Clear Effects Queues
	}
	
	/**
	 * Allocates an AnimSprite only for slots that have none, so later calls reuse the existing
	 * objects and just mark every slot inactive.
	 */
	public void reset()
	{
		for (int i = 0; i < cMaxEffects; i+=1) 
		{
			if (animSprite[i] == null)	animSprite[i] = new AnimSprite();
			active[i] = false;
		}
	}
	
	public void reload()
	{
		isEffects.reloadImages();
	}
	
	public void unload()
	{
		isEffects.unloadImages();
	}

	//-------------------------------------------------------------------------------------------------------------
	// Create
	//-------------------------------------------------------------------------------------------------------------
	public int create(
			int preset,
			int numSpawn,
			int[] pos,
			int fpLocalScale)
	{
		// Uses the front layer, the same as eDrawLayerDefault.
		return create(preset,numSpawn,pos,fpLocalScale,eDrawLayerDefault);
	}
	
	/**
	 * Scans the pool from slot 0 and fills the first numSpawn inactive slots from the preset row.
	 * It returns the last slot filled, or -1 if none was free. If the pool fills first, it returns
	 * the last slot made even though fewer were spawned. A numSpawn of zero or less never reaches
	 * zero when decremented, so every free slot gets filled.
	 */
	public int create(
			int preset,
			int numSpawn,
			int[] pos,
			int fpLocalScale,					// Local Transform Scale (65536=No Transform, 131072=Double in Size)
			int _drawLayer)
	{
		int lastCreatedIndex = -1;
		for (int i = 0; i < cMaxEffects; i+=1)
		{
			if (!active[i])
			{
				presetID[i] = preset;
				int[] table = presetTable[preset];
				// Picks which image sequence to play; every shown row has equal min and max, so
				// the choice is fixed per preset.
				int id = GameLogic.randRange(table[eParamEffectMin],table[eParamEffectMax]);
				fpSize0[i] 	= GameLogic.randRange(table[eParamSize0Min],table[eParamSize0Max]);
				// Size1 is size0 times a random factor. Smoke cloud example: size0 16384 (0.25)
				// times 98304 (1.5) gives 24576 (0.375), so the puff grows by half over its life.
				fpSize1[i] 	= (int)(((long)fpSize0[i] * GameLogic.randRange(table[eParamSize1Min],table[eParamSize1Max])) >> 16);
				// Skipped at 65536 because multiplying by 1.0 and shifting by 16 leaves the value
				// unchanged.
				if (fpLocalScale != 65536) 
					{
					fpSize0[i] 	=  (int)(((long)fpSize0[i] *fpLocalScale) >> 16);
					fpSize1[i] 	=  (int)(((long)fpSize1[i] *fpLocalScale) >> 16);
					}
				// process only rewrites fpSize when size0 and size1 differ, so this initial value
				// is what fixed-size effects keep.
				fpSize[i] = fpSize0[i];													// Init Current Size for Effects that DONT change size over time;
				fpLifeTime[i] = 0;
				fpLifeTimeMax[i] = GameLogic.randRange(table[eParamLifeMin],table[eParamLifeMax]);
				// With a lifetime of 0x00020000 (2.0 s) and a delay of 0x0000C000 (0.75), colour
				// blending starts at 0x00018000 (1.5 s).
				fpColorBlendStartTime[i] = (int)(((long)fpLifeTimeMax[i]*table[eParamColorBlendDelay])>>16);
				
				int spawnRX = table[eParamSpawnRadiusX];
				int spawnRY = table[eParamSpawnRadiusY];
				// The spawn jitter scales with the local scale, so a double-size effect also
				// scatters its particles twice as far around pos.
				if (fpLocalScale != 65536) { spawnRX = (int)(((long)spawnRX *fpLocalScale) >> 16); spawnRY = (int)(((long)spawnRY *fpLocalScale) >> 16); }
				// pos is read as a two-element {x, y} array in 16.16 world units.
				fpPosX[i] = pos[0] + GameLogic.randRange(-spawnRX,spawnRX);
				fpPosY[i] = pos[1] + GameLogic.randRange(-spawnRY,spawnRY);
				
				// Speed and spread are each drawn on their own; the spread is turned into an angle
				// just below.
				int speed = GameLogic.randRange(table[eParamSpeedMin],table[eParamSpeedMax]);
				int spread = GameLogic.randRange(table[eParamSpreadMin],table[eParamSpreadMax]);
				
				// Randomly mirror the spread angle
				int ang = (spread << 6);
				// A coin flip reflects the spread angle about half the angle range, so effects
				// spray to either side without needing a separate negative spread. The shift by 6
				// maps 16.16 spread to angle units: 0x00010000 becomes 0x00400000, a quarter of
				// the range.
				boolean randomMirror = GameLogic.randBoolean();
				if (randomMirror) ang=0x00800000-ang;
				// Keeps the angle in 0..0x00FFFFFF: a spread of 0xFFFF0000 (-1.0) gives 0xFFC00000
				// and masks to 0x00C00000.
				ang &= 0x00FFFFFF;
				// Unlike size and radius, speed is multiplied even at scale 65536, which is
				// harmless because that is 1.0.
				speed =  (int)(((long)speed *fpLocalScale) >> 16);
				// The X component uses the sine table offset by a quarter of the range, and Y is
				// negated, so a positive angle moves up on a screen whose Y axis points down.
				fpVelX[i] = (int)(((long)speed*FixedPoint.sinLut(0x00400000+ang))>>16);		// Init Move Vector
				fpVelY[i] = (int)(((long)speed*-FixedPoint.sinLut(ang))>>16);
				
				// Copied per slot so that process and any caller can read or change them without
				// touching the shared preset row.
				flags[i] = table[eParamFlags];
				drawLayer[i] = _drawLayer;

				// Init Rotation and Rot Speed (override for static PointInMoveDir)
				int fpRotRange = table[eParamSpawnRotRange];
				// A range of 0x00800000 draws from minus to plus half the angle range, so any
				// starting rotation is possible; a range of 0 skips the random call.
				fpRot[i] = (fpRotRange == 0)?0:(GameLogic.randRange(-fpRotRange,fpRotRange) & 0x00FFFFFF);
				int fpRotSpeedMin = table[eParamRotSpeedMin];
				int fpRotSpeedMax = table[eParamRotSpeedMax];
				// Presets with both limits at zero skip the random draw and get no spin.
				fpRotSpeed[i] = (fpRotSpeedMin == 0 && fpRotSpeedMax == 0)?0:(GameLogic.randRange(fpRotSpeedMin, fpRotSpeedMax));
				// Pointed effects such as sparks override the random rotation: the sprite faces
				// along the velocity angle chosen above and does not spin.
				if ((flags[i] & eFlagPointInMoveDir)!=0) { fpRot[i] = (0x00400000-ang)&0x00FFFFFF; fpRotSpeed[i] = 0; }

				// Init Colours
				color0[i] = table[eParamColor0];
				color1[i] = table[eParamColor1];
				// Fire presets replace the table colours with a random mix between two reds and
				// fade to opaque black.
				if ((flags[i] & eFlagFireColors) != 0)
					{
					// Random colors [redder-yellow] to black
					int t = GameLogic.randRange(0, 65536);
					// t is a 16.16 fraction from 0 to 65536, so 65536 gives the second colour
					// exactly.
					color0[i] = GfxUtils.lerpColourWithAlpha(t,0xFFFF1010,0xFFFF8020);
					color1[i] = 0xFF000000;
					}
				
				// Marked active before the animation setup; the rest of this slot is filled before
				// the method returns or moves on.
				active[i] = true;
				
				// Init Animation (and Playback Speed)
				int fpRateScale = table[eParamAnimRate];
				// Timed effects loop their animation and are removed by their timer in process,
				// while effects with no positive lifetime play once.
				boolean loop = (fpLifeTimeMax[i] > 0)?true:false;
				if ((flags[i] & eFlagScaleAnimToFitLifeTime)!=0)
					{
					// 0x00001999 is 0.1 in 16.16. Ten frames give 0xFFFA, about 1.0 s of default
					// playback.
					int defaultAnimTime = gfxEffects[id].numFrames * 0x00001999;		// Num Frames * 0.1 secs/frame
					// Rate is default time divided by lifetime. Ten frames over a life of
					// 0x00018000 (1.5 s) give 43686, about 0.67, so the animation slows to fill
					// the whole life.
					fpRateScale = (fpLifeTimeMax[i]>0)?((int)((((long)defaultAnimTime<<16)/fpLifeTimeMax[i]))):0x00010000;
					loop = false;
					}
				// The sequence index id is passed alongside the sequence itself.
				animSprite[i].startAnim(gfxEffects[id],id,loop,false,false,fpRateScale);
				// Set now so the sprite has a size before its first paint; paint recomputes it
				// every frame from the current size and camera zoom.
				animSprite[i].fpScale = (int)(((long)fpSize[i] * TiledLevel.fpCameraZoomScale) >> 16);
				animSprite[i].tintColor = color0[i];
				animSprite[i].blendMode = table[eParamBlendMode];
				// Updated for each slot filled, so the caller gets the most recent slot for later
				// changes, as createMuzzleFlash does.
				lastCreatedIndex = i;
				
				// All created?
				if (--numSpawn == 0) return lastCreatedIndex;
			}
		}
		// Reached when the scan ends before numSpawn slots were filled: -1 if none were free,
		// otherwise the last one made.
		return lastCreatedIndex;			// Max Effects Reached
	}
	
	//-------------------------------------------------------------------------------------------------------------
	// Create an Directional Dual MuzzleFlash 
	//-------------------------------------------------------------------------------------------------------------
	public void createMuzzleFlash(int[] muzzlePos,int[] dir,int fpLocalScale)
	{
		// Spawns two flashes, the second 1.25 times larger. Each is rotated to dir and pushed
		// forward from muzzlePos by half its own size, so the flashes start at the muzzle instead
		// of centring on it.
		int w,i;
		
		// MuzzleFlash: Two MuzzleFlashes of increasing scale
		for (int j = 0; j < 2; j+=1)
			{
			 // Draws in the front layer whatever the default layer is.
			 i = create(ePresetMuzzleFlash,1,
					muzzlePos,
					fpLocalScale,
					eDrawLayerFront);			// sprite centered at firepoint
			 // create returns -1 when the pool is full, so slot fields are written only when a
			 // flash exists.
			 if (i >= 0)				// only logically create if visually created
				 {
				 fpRot[i] = GameObj.getRotFromDirection(dir);
		 		 // dir is treated as a 16.16 direction vector. A flash of size 0x00010000 with dir
		 		 // (0x00010000, 0) moves 0x8000 (half a unit) along X.
		 		 w = fpSize[i] >> 1;
				 fpPosX[i] += (int)(((long)w * dir[0]) >> 16);
				 fpPosY[i] += (int)(((long)w * dir[1]) >> 16);
				 }
			 // Scale 65536 becomes 81920 for the second flash, and the larger flash is pushed out
			 // further by its larger half-size.
			 fpLocalScale += (fpLocalScale>>2);		// increase scale by a 1.25 progressively
			}
	}
	
	//-------------------------------------------------------------------------------------------------------------
	// Process
	//-------------------------------------------------------------------------------------------------------------
	public void process()
	{
		// Steps every active slot by the frame time: animation, size and colour over life,
		// lifetime, then position and rotation. It should be called once per frame, since all
		// motion is rates multiplied by dt.
		boolean deleteUsingTimer;
		int t;
		// Frame time in 16.16 seconds, matching the units of velocity, rotation speed and
		// lifetime.
		int dt = GameApp.fp_deltatime;
		int[] table;
		int size0,size1,col0,col1,startTime,lifeTime,lifeTimeMax;
		
		for (int i = 0; i < cMaxEffects; i+=1)
			{
			if (active[i])
				{
				animSprite[i].animate(dt);
				
				// Slots with a positive lifetime end on their timer; the rest end only when their
				// one-shot animation reports finishing, which is checked next.
				deleteUsingTimer = fpLifeTimeMax[i] > 0;
				// Reached only by slots with no positive lifetime, so a timed explosion ends on
				// its timer without playing this sound.
				if (!deleteUsingTimer && (animSprite[i].playFlags & 0x10)!=0)
					{
					// Play explosion sound when an explosion animation finishes
					if((presetID[i]==ePresetSmallExplosion)||
					   (presetID[i]==ePresetLargeExplosion))
					   {
						// Fires once per finished explosion slot because the slot is deactivated
						// straight after.
						GameSoundManager.playShipVox(171,false);
					   }
					active[i] = false;			// Disable one shot animations
					}
				else
					{
					// Process Changes to Effect
					// 1. Dynamic size based on life time
					// 2. Dynamic tint colour based on life time
					
					if (presetID[i] >= 0)
						{
						// Copied to locals so the life ratio and the colour blend below use the
						// same values.
						lifeTime 		= fpLifeTime[i];
						lifeTimeMax 	= fpLifeTimeMax[i];
						// Life ratio in 16.16: 0x8000 elapsed of 0x00010000 gives t = 32768,
						// halfway from size0 to size1.
						t = (int)(((long)lifeTime << 16)/lifeTimeMax);							// Calc Life time ratio
						size0 = fpSize0[i];
						size1 = fpSize1[i];
						// Skipped for effects whose size does not change, which keep the size set
						// in create.
						if (size0 != size1)	fpSize[i] = FixedPoint.linearInterpolate(t,size0,size1);
						
						table = presetTable[presetID[i]];
						col0 = color0[i];
						col1 = color1[i];
						// Only effects whose two colours differ retint each frame; otherwise the
						// tint set in create stays.
						if (col0 != col1)
	 						{
							// When the preset has a blend delay, t is rebuilt over the remaining
							// part of life. With life 2.0 s and start 1.5 s, a lifetime of 1.75 s
							// gives t = 32768, halfway through the fade.
							startTime = fpColorBlendStartTime[i];
							
							// Catch Preset Blend Speed Override
							if (startTime > 0)
								{
								if (lifeTime <= startTime)	t = 0;												// Hold 1st Colour until timer started
								else t = (int)(((long)(lifeTime-startTime)<<16)/(lifeTimeMax-startTime));	// Recalc between start and end time
								}
	 						// A ratio of zero returns the first colour without interpolating,
	 						// which covers the hold time before blending starts.
	 						animSprite[i].tintColor = (t==0)?col0:((t==1)?col1:GfxUtils.lerpColourWithAlpha(t,col0,col1));
	 						}
						}
						
					// Process Livetime Timer, and Disable Effect if Run Out	
					if (deleteUsingTimer)
						{
						// The timer runs after the size and colour updates, so the final frame is
						// drawn with a ratio just below 1.0 rather than past it.
						fpLifeTime[i] += dt;
						// A freed slot can be reused by the next create call even though its
						// position still moves this frame; the slot's other arrays are rewritten
						// on reuse.
						if (fpLifeTime[i] >= fpLifeTimeMax[i]) active[i] = false;
						}
					
					// Velocity is units per second, so position grows by vel × dt: 0x00080000
					// (8.0) over dt 0x1000 (1/16 s) moves 0x8000, half a unit.
					fpPosX[i] += (int)(((long)fpVelX[i]*dt)>>16);
					fpPosY[i] += (int)(((long)fpVelY[i]*dt)>>16);
					fpRot[i] += (int)(((long)fpRotSpeed[i]*dt)>>16);
					// Masks the rotation back into the 24-bit angle range after it is advanced.
					fpRot[i] &= 0x00FFFFFF;		// wrap rotation
					}
				} // active
			} // for
	}
	
	//-------------------------------------------------------------------------------------------------------------
	// Paint 
	//-------------------------------------------------------------------------------------------------------------
	public void paint(Graphics g,int layer)
	{
		// Draws the active slots of one layer, converting each world position to pixels relative
		// to the camera centre.
		int sx,sy,wx,wy;
		// Slots are drawn in index order, so within a layer a higher-numbered slot draws over a
		// lower one.
		for (int i = 0; i < cMaxEffects; i+=1)
			{
			// Only slots in the given layer are drawn, so the caller paints each layer with its
			// own call.
			if (active[i] && (drawLayer[i]==layer))
				{
				wx = fpPosX[i]; wy = fpPosY[i];
				// The camera-relative offset times the camera scale is still 16.16, and the second
				// shift turns it into whole pixels. An offset of 0x000A0000 (10.0) at scale
				// 0x00020000 (2.0) gives 20 pixels.
				sx = (int)(((long)(wx-TiledLevel.fpGameCameraX) * TiledLevel.fpGameCameraScaleX)>>16) >> 16;
				sy = (int)(((long)(wy-TiledLevel.fpGameCameraY) * TiledLevel.fpGameCameraScaleY)>>16) >> 16;
				// Puts the camera position at the centre of the display.
				sx += BaseScreen.displayWidth >> 1;
				sy += BaseScreen.displayHeight >> 1;
				// Recomputed each paint because fpSize changes in process and the camera zoom can
				// change between frames.
				animSprite[i].fpScale = (int)(((long)fpSize[i] * TiledLevel.fpCameraZoomScale) >> 16);
				animSprite[i].fpRot = fpRot[i];
				// Rotation is copied from the slot array every paint because process updates only
				// fpRot, not the sprite.
				animSprite[i].paint(g,sx,sy);
				}
			}
	}
	
	//-------------------------------------------------------------------------------------------------------------
	// Accessors
	//-------------------------------------------------------------------------------------------------------------
	public ImageSequence getImageSequence(int effectID) { return gfxEffects[effectID]; }
	/**
	 * Returns the internal array itself, so writes by the caller replace the sequences create will
	 * use.
	 */
	public ImageSequence[] getGfxTable() { return gfxEffects; }
	

}

// EOF

package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ImageSequence;

/**
 * Builds and holds the collision primitives for each anim set from the integer table below.
 * Everything is static and is built once by initAllData.
 */
public class CollData {
	//order of elements corresponds to element number in AnimData
	public static CollPrimitive[][][] collData = new CollPrimitive[148][][];	//needs to be initialised before use

	public static int[] tempPos = new int[2];;
	public static int[] tempPos2 = new int[2];
	public static int[] tempPos3 = new int[2];;
	/**
	 * Centre offset used by every autofit primitive, so that primitive sits on the frame centre.
	 */
	public static int[] zeroPos = {0, 0};
	
	/**
	 * These codes are the primitive type values read from animSetData rows.
	 */
	public static final int eAABB = 0;		//axis-aligned bounding box
	public static final int eOBB = 1;		//oriented bounding box - rectangle that can rotate
	public static final int eCircle = 2;
	public static final int eTriangle = 3;
	
	// one entry per anim set, one row per damage state
	// each row: anim, frame, number of primitives, autofit flag (non-zero = a single primitive fitted to the frame rect),
	// then for each primitive its type followed by left, top, right, bottom in sprite pixels
	// (triangles take three x, y points instead)
	public static int animSetData[][][] =
	{
		{{0, 0, 2, 	0, 3, 4, 39, 45, 8, 84, 39, 2, 28, 7, 62, 42}},					// 0
		{{0, 0, 1, 	0, 2, 6, 16, 45, 48}},										// 1
		{},																			// 2 Unused
		{{0, 0, 1, 	0, 0, 9, 2, 17, 28}},										// 3
		{{0, 0, 1,  0, 0, 5, 2, 118, 48}},										// 4
		{},																			// 5 Unused
		{{0, 0, 1, 	0, 1, 2, 2, 37, 16}},										// 6 Berzerker cage

		// Bike Stuff
		{{0, 0, 2, 	0, 1, 6, 14, 86, 28, 1, 32, 3, 58, 14},						// 7 Bike stand (1st is down, 2nd is up)
		 {0, 1, 2, 	0, 1, 3, 12, 85, 26, 1, 32, 5, 57, 12}},

		{{0, 0, 1, 	0, 2, 4, 4, 57, 57}},										// 8 knock packin pulley coll
		{},																			// 9 Unused
		{},																			// 10 Unused
		{},																			// 11 Unused
		{{0, 0, 2, 	0, 1, 7, 17, 85, 32, 1, 30, 7, 57, 17},						// 12 Orc Bridge
		 {0, 1, 2, 	0, 1, 4, 16, 89, 31, 1, 30, 10, 57, 16}},
		{{0, 0, 2, 	0, 1, 22, 43, 151, 70, 1, 46, 28, 126, 43},					// 13 Bus
		 {5, 0, 1, 	0, 1, 4, 12, 133, 39}},

		{{0, 0, 2, 	0, 0, 14, 11, 161, 49, 0, 25, 2, 144, 11}},					// 14 Exploding Barrel
		{{0, 0, 3, 	0, 0, 11, 19, 193, 70, 3, 142, 2, 142, 19, 86, 19, 3, 192, 2, 192, 19, 136, 19},							// 15 Car
		 {0, 1, 1, 	0, 0, 9, 20, 191, 70}},										// driver box
		{{0, 0, 2, 	0, 0, 3, 21, 225, 86, 0, 41, 6, 187, 21}},					// 16 Trunk
		{{0, 0, 3, 	0, 0, 2, 78, 238, 120, 0, 15, 34, 222, 78, 0, 20, 15, 217, 34}},	// 17 Ramp
		{{0, 0, 1, 	0, 0, 8, 1, 130, 80}, 										// 18 Street Pack
		{0, 1, 1, 	0, 0, 8, 6, 130, 80}},
		{{0, 0, 2, 	0, 0, 10, 16, 53, 129, 3, 31, 1, 10, 16, 53, 16}},			// 19 Streetlights
		{{0, 0, 3, 	0, 0, 4, 2, 194, 86, 0, 194, 20, 238, 86, 3, 194, 2, 194, 20, 238, 20}},	// 20 Sign Post
		{{0, 0, 1, 	0, 0, 30, 49, 35, 64}},										// 21 Drums (half-submerged) West
		{{0, 0, 1, 	0, 0, 30, 69, 36, 88}},										// 22 Drums (half-submerged) East

		{},{},{},{},{},{},{},{},												// 23 - 30 Unused
		{{0, 0, 1, 	0, 0, 9, 2, 17, 28}},										// 31 farmer 1

		{{0, 0, 2, 	0, 0, 79, 23, 152, 63, 3, 152, -11, 152, 23, 79, 23}},		// 32 Bulldozer
		{{0, 0, 1, 	0, 0, 7, 2, 17, 28}},										// 33 Pulley
		{{0, 0, 1, 	0, 0, 9, 2, 17, 28}},										// 34 soldier
		{{0, 0, 1, 	0, 0, 9, 2, 17, 28}},										// 35 cop
		{{0, 0, 1, 	0, 0, 7, 2, 17, 28}},										// 36 Knock weights
		{{0, 0, 1, 	0, 0, 7, 2, 17, 28}},										// 37 long pulley piece coll
		{{0, 0, 2, 	0, 0, -12, 63, 127, 84, 3, 0, 84, 127, 84, 56, 127}},		// 38 Ladder
		{{0, 0, 1, 	0, 0, 0, 63, 127, 84}},										// 39 PackIn Ladder
		{},							  												// 40 Unused
		{{0, 0, 1, 	1, 0}},										// 41 A51 building
		{{0, 0, 1, 	1, 0}},										// 42 A51 com dish
		{{0, 0, 4, 	0, 0, 25, 6, 162, 28, 0, 2, 28, 186, 42, 3, 25, 6, 25, 28, 2, 28, 3, 162, 6, 186, 28, 162, 28}},		// 43 fence brick piece (Start Frame)
		{{0, 0, 4, 	0, 0, 2, 151, 111, 177, 0, 38, 121, 104, 151, 0, 54, 73, 86, 121, 3, 57, 0, 155, 95, 52, 95}, 			// 44 shop roof (Start Frame)
		 {0, 1, 3, 	0, 0, 2, 132, 106, 158, 0, 33, 29, 102, 132, 0, 102, 43, 142, 80}},								   			// middle bit
		{{0, 0, 3, 	0, 0, 8, 12, 44, 131, 0, 176, 12, 212, 131, 0, 44, 75, 176, 131}, 														   			// 45 fence (Start Frame)
		 {0, 1, 3, 	0, 0, 2, 8, 38, 126, 0, 176, 14, 210, 126, 0, 38, 71, 174, 126}},								   			// middle bit
		{{0, 0, 3, 	0, 0, 35, 2, 365, 97, 3, 35, 2, 35, 97, 0, 97, 3, 365, 2, 399, 97, 365, 97}, 			 		   			// 46 gate (Start Frame)
		 {0, 1, 2, 	0, 0, 32, 32, 380, 91, 0, 46, 17, 305, 32}},												   			// middle bit
		{{0, 0, 2, 	0, 0, 10, 24, 77, 276, 0, 77, 256, 139, 276}, 		 					   						// 47 drum (standing, half-submerged)
		 {0, 1, 3, 	0, 0, 23, 170, 138, 192, 0, 23, 78, 81, 170, 3, 87, 11, 124, 54, 46, 106}},
		{{0, 0, 3, 	0, 0, 30, 1, 50, 30, 3, 30, 1, 30, 30, 2, 30, 3, 50, 1, 74, 30, 50, 30}, 						// 48 Playground Ladder
		 {0, 1, 2, 	0, 3, 11, 22, 76, 22, 30, 0, 0, 1, 22, 78, 26}},						// 48 for prone
		{{0, 0, 1, 	0, 1, 8, 12, 147, 47}},																			// 49 Climbing Pipe (low strut)
		 {{0, 0, 1, 	0, 1, 4, 5, 129, 42}},																		// 50 tire tower plinth
		 {{0, 0, 1, 	0, 1, 10, 6, 79, 39}},																		// 51 ladder
		 {{0, 0, 1, 	0, 2, 2, 2, 105, 105}},																	// 52 Water Barrel coll box (PackIn)
		 {{0, 0, 1, 	0, 2, 2, 2, 49, 49}},																		// 53 Bandstand
		 {{0, 0, 2, 	0, 1, 6, 14, 47, 35, 1, 36, 1, 41, 14},		// 54 Push Cart (1st is down, 2nd is up)
			{0, 1, 2, 	0, 1, 16, 14, 50, 34, 1, 4, 23, 16, 34}},
		 {},							  												//55 Unused
		 {{0, 0, 2, 	0, 1, 4, 17, 166, 56, 1, 166, 27, 194, 56},		// 56 Car 1A
			{0, 1, 2, 	0, 1, 10, 19, 158, 56, 1, 158, 32, 187, 56}},
		 {},							  												//57 Unused
		 {{0, 0, 1, 	0, 1, 2, 2, 26, 38}},																		// 58 Crow Bush
		 {{0, 0, 1, 	0, 0, 36, 19, 59, 71}},																		// 59 Dog
		 {{0, 0, 1, 	0, 0, 6, 24, 301, 133},		// 60 car
			{0, 1, 3, 	0, 0, 8, 44, 300, 133, 3, 8, 44, 300, 44, 164, 21, 0, 230, 23, 300, 57}},
		 {{0, 0, 3, 	0, 0, 11, 103, 291, 158, 0, 18, 28, 260, 103, 3, 1, 9, 39, 9, 39, 158},				// 61 left side of car
			{0, 0, 3, 	0, 0, 11, 97, 291, 152, 0, 18, 22, 260, 97, 3, 1, 3, 39, 3, 39, 152}},						// right side of car
		 {{0, 0, 1, 	0, 1, 10, 7, 108, 52}},																		// 62 Playground Plinth
		 {{0, 0, 1, 	0, 2, 2, 1, 80, 81}},																		// 63 Grave Stone
		 {{0, 0, 4, 	0, 0, 7, 56, 228, 128, 3, 15, 56, 98, 28, 96, 56, 3, 138, 28, 224, 56, 138, 56, 0, 98, 28, 138, 56}},				// 64 Playground 2 People - horizontal
		 {},																		// 65
		 {},																		// 66
		 {{0, 0, 1, 	1, 0}},										// 67 barn
		 {{0, 0, 1, 	1, 0}},										// 68 windmill
		 {{0, 0, 3, 	0, 0, 7, 69, 97, 109, 0, 13, 50, 92, 69, 3, 56, 29, 92, 50, 13, 50},								// 69 Playground Trike
			{0, 1, 2, 	0, 0, 6, 76, 94, 109, 3, 56, 27, 6, 76, 94, 76}},
		 {{0, 0, 2, 	0, 3, 25, 19, 7, 111, 42, 111, 2, 7, 3, 41, 39}, // 70 monkey bars coll box for Hero - vertical
			{0, 0, 2, 	0, 3, 25, 19, 7, 111, 42, 111, 2, 5, 18, 35, 46}},  	 // monkey bars coll box for Horrors - vertical

		 {{0, 0, 1, 	0, 1, 8, 7, 129, 62}},																		// 71 Playground Bars
		 {{0, 0, 1, 	0, 0, 7, 8, 23, 23}},																		// 72 Bubble
		 {{0, 0, 1, 	0, 0, 3, 4, 29, 22}},																		// 73 Trash Brazier
		 {{0, 0, 1, 	0, 0, 8, 9, 26, 24}},																		// 74 Petrol Canister
		 {{0, 0, 1, 	0, 0, 5, 10, 24, 23}},																		// 75 Oil Keg
		 {{0, 0, 1, 	0, 0, 4, 4, 15, 34}},																		// 76 Water Barrel
		 {{0, 0, 1, 	0, 0, 7, 2, 17, 28}},																		// 77 Main Kestrel
		 {{0, 0, 1, 	0, 0, 9, 2, 17, 28}},										// 78 civilian in a suit
		 {{0, 0, 1, 	0, 1, 1, 4, 101, 22}},																		// 79 Plank Across Gap
		 {{0, 0, 1, 	0, 0, 9, 1, 17, 29}},																		// 80 Heart Pill
		 {{0, 0, 1, 	0, 0, 9, 1, 17, 29}},																		// 81 Extra Heart
		 {{0, 0, 1, 	0, 0, 7, 2, 17, 28}},																		// 82 Hope Pill
		 {{0, 0, 1, 	0, 0, 7, 2, 17, 28}},																		// 83 Track Kestrel

		 {},{},																								// 84 - 85 Unused
		 {{0, 0, 1, 	1, 0}},										// 86 sign: area 51
		 {{0, 0, 1, 	1, 0}},										// 87 sign: boom town

		 {{0, 0, 1, 	0, 0, 0, 0, 80, 110}},																		// 88 Hurdle
		 {{0, 0, 1, 	0, 0, 0, 0, 121, 125}},																		// 89 Sea Trash
		 {{0, 0, 1, 	0, 0, 0, 0, 150, 110}},																		// 90 All other train cars
		 {{0, 0, 1, 	0, 0, 0, 0, 150, 110}},																		// 91
		 {{0, 0, 1, 	0, 0, 0, 0, 150, 110}},																		// 92
		 {{0, 0, 3, 	0, 0, 24, 14, 169, 91, 0, 8, 60, 24, 91, 0, 169, 60, 183, 91}, // 93 boxes specific to NewKestrel Intact frame
			{0, 1, 3, 	0, 0, 24, 32, 169, 91, 0, 8, 60, 24, 91, 0, 169, 60, 183, 91}},  						// NewKestrel rear wing Intact frame
		 {{0, 0, 4, 0, 0, 3, 19, 124, 81, 0, 124, 50, 144, 81, 0, 31, 2, 124, 50, 3, 32, 2, 32, 19, 3, 19}},		// 94 boxes specific to kester Frame
		 {{0, 0, 5,	0, 0, 105, 1, 115, 183, 0, 198, 1, 208, 183, 0, 115, 163, 198, 183, 3, 208, 88, 236, 183, 208, 183, 3, 105, 88, 105, 183, 77, 183},	// 95
			{0, 1, 5,	0, 0, 110, 1, 120, 183, 0, 203, 6, 213, 183, 0, 120, 163, 203, 183, 3, 213, 88, 236, 183, 213, 183, 3, 110, 88, 110, 183, 77, 183}},
		 {{0, 0, 5,	0, 0, 0, 144, 277, 198, 0, 14, 107, 211, 144, 0, 211, 2, 260, 144, 0, 36, 75, 102, 107, 0, 132, 75, 198, 107},	// 96
			{0, 1, 5,	0, 0, 0, 144, 277, 198, 0, 14, 107, 211, 144, 0, 211, 67, 260, 144, 0, 36, 75, 102, 107, 0, 132, 75, 198, 107}},
		 {{0, 0, 1,	0, 0, 4, 25, 50, 61}},																		// 97
		 {{0, 0, 4,	0, 0, 10, 31, 154, 103, 0, 0, 52, 10, 103, 0, 154, 63, 213, 83, 0, 213, 53, 260, 103}},		// 98
		 {{0, 0, 2,	0, 1, 5, 11, 53, 29, 1, 8, 2, 34, 11},							// 99
			{0, 1, 2,	0, 1, 3, 17, 56, 29, 1, 6, 6, 37, 17}},
		 {{0, 0, 3,	0, 1, 6, 2, 57, 45, 1, 57, 9, 78, 45, 1, 78, 17, 96, 45},		// 100
			{0, 1, 3,	0, 1, 4, 8, 57, 44, 1, 57, 15, 77, 44, 1, 77, 20, 96, 44}},
		 {{0, 0, 2,	0, 1, 8, 3, 76, 36, 1, 76, 11, 94, 36},							// 101
			{0, 1, 2,	0, 1, 6, 6, 80, 35, 1, 80, 12, 97, 35}},
		 {{0, 0, 3,	0, 1, 5, 8, 75, 24, 1, 4, 4, 28, 8, 3, 50, 0, 58, 8, 47, 8},	// 102
			{0, 1, 1,	0, 1, 4, 12, 77, 24}},
		 {{0, 0, 2,	0, 1, 4, 11, 75, 30, 1, 38, 2, 54, 11},							// 103
			{0, 1, 2,	0, 1, 2, 14, 76, 29, 1, 38, 5, 53, 14}},
		 {{0, 0, 2,	0, 1, 4, 10, 81, 27, 1, 27, 2, 57, 10},							// 104
			{0, 1, 2,	0, 1, 4, 11, 81, 27, 1, 28, 6, 57, 11}},
		 {{0, 0, 2,	0, 1, 4, 11, 72, 27, 1, 23, 2, 50, 11},							// 105
			{0, 1, 2,	0, 1, 5, 12, 72, 26, 1, 24, 6, 50, 12}},
		 {{0, 0, 2,	0, 1, 3, 10, 94, 28, 1, 36, 3, 65, 10},							// 106
			{0, 1, 2,	0, 1, 4, 14, 94, 28, 1, 35, 6, 65, 14}},
		 {{0, 0, 3,	0, 3, 144, 34, 187, 59, 135, 70, 3, 25, 47, 144, 34, 135, 70, 3, 25, 47, 22, 15, 49, 45}},	// 107
		 {{0, 0, 1,	0, 0, 22, 12, 64, 65},											// 108
			{0, 1, 1,	0, 0, 26, 13, 55, 65}},											// damaged sign: anim 0 (its only anim), frame 1
		 {{0, 0, 3,	0, 0, 2, 28, 139, 61, 0, 2, 22, 149, 28, 0, 2, 17, 92, 22}},	// 109
		 {{0, 0, 1,	0, 2, 1, 1, 81, 81}},											// 110

		 {},{},{},{},{},{},{},{},{},{},{},{},{},{},									// 111 - 124: the numbers below are two too high

		 {{0, 0, 1, 	0, 0, 9, 2, 17, 28}},											// 127
		 {{0, 0, 1, 	0, 0, 9, 2, 17, 28}},											// 128
		 {{0, 0, 1, 	0, 0, 9, 2, 17, 28}},											// 129
		 {{0, 0, 1, 	0, 0, 9, 2, 17, 28}},											// 130
		 {{0, 0, 1, 	0, 0, 9, 2, 17, 28}},											// 131
		 {{0, 0, 1, 	0, 0, 9, 2, 17, 28}},											// 132
		 {{0, 0, 1, 	0, 0, 9, 2, 17, 28}},											// 133
		 {{0, 0, 1, 	0, 0, 9, 2, 17, 28}},											// 134
		 {},																		// 135
		 {{0, 0, 1, 		1, 1}},																							// 136 bleed gfx
		 {{0, 0, 1, 		1, 0}, 																							// 137 Gun & bullet fire
			{0, 0, 1, 	0, 0, 0, 64, 128, 128}, 
			{0, 4, 1, 	0, 0, 0, 0, 128, 64}},
		 {{0, 0, 1, 		1, 0}},																							// 138 current node
		 {{0, 0, 1, 		1, 2}},																							// 139 REGION_GFX_SELECTED
		 {{0, 0, 1, 		1, 0}},																							// 140 current door
		 {{0, 0, 1, 		1, 0}},																							// 141 visible
		 {{0, 0, 1, 		1, 0}},																							// 142 particles
		 {{0, 0, 1, 		1, 0}},																							// 143 shader
		 {{0, 0, 1, 		1, 1}},																							// 144 cursor
	 	{{0, 0, 2,	0, 3, 4, 39, 45, 8, 84, 39, 2, 28, 7, 62, 42}},				// 145 coll box lines
		 {{0, 0, 1, 		1, 0}},																							// 146 ownership graphic
		 {{0, 0, 1,	0, 0, 0, 0, 77, 111}},																			// 147
		 {{0, 0, 1,	0, 0, 0, 0, 76, 110}},																			// 148
		 {{0, 0, 1,	1, 0}},																							// 149
	};
	
	/**
	 * Returns the primitives for one damage state of an anim set. Returns null when the set has no
	 * rows or that state's row had zero primitives. damageState must be non-negative, because only
	 * values above the last state are clamped: with 2 states, a damageState of 5 returns row 1.
	 * animSet must be a valid index into collData. initAllData must have run first, or every set
	 * reads as null.
	 */
	public static CollPrimitive[] get(int animSet, int damageState) {
		CollPrimitive[][] c = collData[animSet];
		
		// it's possible that we don't have coll data for this frame, just return null
		final int numStates = c == null ? 0 : c.length;
		if (numStates == 0)
			return null;

		// use last frame if we've exceeded available damage states
		return c[(damageState < numStates - 1 ? damageState : numStates - 1)];
	}
		
	public static void initAllData() {
				
		// Walks the first 148 anim set rows, the same count collData holds, so animSetData must
		// have at least that many entries.
		for (int i=0; i<148; i++) {
			int[][] c = animSetData[i];
			int numStates = c.length;
			// Unused sets stay null so that get returns null for them.
			if (numStates == 0)
				collData[i] = null;
			else {
				// One primitive array per damage state, in table order, so row j is what get
				// returns for damage state j.
				collData[i] = new CollPrimitive[numStates][];
				for (int j=0; j<numStates; j++)
					collData[i][j] = createCollData(i, animSetData[i][j]);
			}
		}
	}

	
	/**
	 * Converts one table row into primitives whose positions are relative to the centre of the
	 * referenced frame rect. Values are consumed strictly in order through p, so a missing or
	 * extra value in a row shifts every later primitive in that row.
	 */
	private static CollPrimitive[] createCollData(int animSet, int[] data) {
		
		int p = 0;
		final int anim = data[p++];
		final int frame = data[p++];
		
		// A row at collData index animSet reads AnimData.animSets at that same index. The row's
		// anim and frame choose which frame rect the coordinates are measured against.
		ImageSequence gfx = AnimData.animSets[animSet][anim];
		
		// 16.16 fixed point metres/pixel at current screen res
		int resXRatio = (BaseScreen.fp_sx >> 16);
		// Integer part of the 16.16 screen scale. It must be at least 1, since it feeds shift
		// counts of ratio minus 1.
		int resYRatio = (BaseScreen.fp_sy >> 16);
		// Scales metres per pixel by a power of two. Ratio 2 doubles it and ratio 1 leaves it
		// unchanged.
		int mpPerPixelX = TiledLevel.cfpMetresPerScreenPixelX << (resXRatio-1);
		int mpPerPixelY = TiledLevel.cfpMetresPerScreenPixelY << (resYRatio-1);

		int rectWidth = (gfx.getRectWidth(frame) * mpPerPixelX);
		int rectHeight = (gfx.getRectHeight(frame) * mpPerPixelY);
        // Undoes the shift, so the frame rect is measured with the unscaled metres per pixel: with
        // ratio 2 and a 40-pixel frame, 40 * 2M >> 1 = 40M. Table coordinates further down keep
        // the shifted value, so 10 table pixels become 20M.
        rectWidth = rectWidth >> (resXRatio-1);
        rectHeight = rectHeight >> (resYRatio-1);

		// Taken before the loop because rectWidth and rectHeight are reused per primitive below.
		// These halves must keep the frame values for every offset.
		int rectHalfWidth = rectWidth >> 1;
		int rectHalfHeight = rectHeight >> 1;
		
		// A row with zero primitives yields null without reading the autofit flag.
		int numPrim = data[p++];
		if (numPrim == 0)
			return null;
		
		// An autofit row is exactly anim, frame, count, flag, type. The count is ignored and no
		// coordinates follow.
		boolean autofit = (data[p++] != 0 ? true : false);
		if (autofit)
			numPrim = 1;
		CollPrimitive[] cp = new CollPrimitive[numPrim];
		for (int i=0; i<numPrim; i++) {
			cp[i] = new CollPrimitive();
			
			// Must be 0 to 3. Any other value leaves the primitive at its defaults and reads no
			// coordinates, so the rest of the row is read from the wrong positions.
			int type = data[p++];
			
			switch (type) {
			case eAABB:
				if (autofit) {
					cp[i].initAABB(zeroPos, rectHalfWidth, rectHalfHeight);
				} else {
					int left = data[p++];
					int top = data[p++];
					int right = data[p++];
					int bottom = data[p++];
					
					rectWidth = (right - left) * mpPerPixelX;
					rectHeight = (bottom - top) * mpPerPixelY;
					// The box centre minus the frame half size gives an offset from the frame
					// centre. For example, left 3 and right 39 in a 42-pixel frame at ratio 1 give
					// (42M >> 1) - 21M = 0.
					tempPos[0] = (((left+right)*mpPerPixelX)>>1) - rectHalfWidth;
					tempPos[1] = (((bottom+top)*mpPerPixelY)>>1) - rectHalfHeight;
					
					cp[i].initAABB(tempPos, rectWidth>>1, rectHeight>>1);
				}
				break;
			case eOBB:
				if (autofit) {
					cp[i].initOBB(zeroPos, rectHalfWidth, rectHalfHeight, 0);
				} else {
					int left = data[p++];
					int top = data[p++];
					int right = data[p++];
					int bottom = data[p++];
					
					rectWidth = (right - left) * mpPerPixelX;
					rectHeight = (bottom - top) * mpPerPixelY;
					tempPos[0] = (((left+right)*mpPerPixelX)>>1) - rectHalfWidth;
					tempPos[1] = (((bottom+top)*mpPerPixelY)>>1) - rectHalfHeight;
					
					cp[i].initOBB(tempPos, rectWidth>>1, rectHeight>>1, 0);
				}
				break;
			case eCircle:
				if (autofit) {
					// The radius is the larger half extent, so the circle spans the frame rect's
					// longer side.
					int radius = (rectHalfWidth > rectHalfHeight ? rectHalfWidth : rectHalfHeight);
					cp[i].initCircle(zeroPos, radius);
				} else {
					int left = data[p++];
					int top = data[p++];
					int right = data[p++];
					int bottom = data[p++];
					
					rectWidth = (right - left) * mpPerPixelX;
					rectHeight = (bottom - top) * mpPerPixelY;
					
					// The radius is half the longer side of the table box, e.g. a 10 by 6 pixel
					// box gives a radius of 5 pixels converted to metres.
					int radius = (rectWidth > rectHeight ? rectWidth : rectHeight);
					tempPos[0] = (((left+right)*mpPerPixelX)>>1) - rectHalfWidth;
					tempPos[1] = (((bottom+top)*mpPerPixelY)>>1) - rectHalfHeight;
					
					cp[i].initCircle(tempPos, radius>>1);
				}
				break;
			case eTriangle:
				// Apex at the top centre, base along the bottom edge of the frame rect.
				if (autofit) {
					tempPos[0] = 0;
					tempPos[1] = -rectHalfHeight;
					tempPos2[0] = rectHalfWidth;
					tempPos2[1] = rectHalfHeight;
					tempPos3[0] = -rectHalfWidth;
					tempPos3[1] = rectHalfHeight;
					
					cp[i].initTriangle(tempPos, tempPos2, tempPos3, true);
				} else {
					int x0 = data[p++];
					int y0 = data[p++];
					int x1 = data[p++];
					int y1 = data[p++];
					int x2 = data[p++];
					int y2 = data[p++];

					// Triangle points are single pixel positions from the frame's top-left, moved
					// to be relative to its centre. Unlike box coordinates, they are not averaged
					// and halved.
					tempPos[0] = (x0 * mpPerPixelX) - rectHalfWidth;
					tempPos[1] = (y0 * mpPerPixelY) - rectHalfHeight;
					tempPos2[0] = (x1 * mpPerPixelX) - rectHalfWidth;
					tempPos2[1] = (y1 * mpPerPixelY) - rectHalfHeight;
					tempPos3[0] = (x2 * mpPerPixelX) - rectHalfWidth;
					tempPos3[1] = (y2 * mpPerPixelY) - rectHalfHeight;
					
					cp[i].initTriangle(tempPos, tempPos2, tempPos3, true);
				}
				break;
			}
		}

		return cp;
	}
	
}

/*
 * Runs the per-frame game simulation in 16.16 fixed point: a state machine for the intro drop,
 * gameplay and dying; tilt and pointer-drag input sampling; a damped follow camera with zoom and
 * shake; and scoring through kill-chain, combo and streak multipliers. process() is the per-frame
 * entry. It samples input, then advances the state machine, which drives spawners, player movement
 * and object updates. After that it drops stale references and recentres the camera and the
 * visible and cull rectangles. Collaborators live in static fields shared with other classes.
 * saveState and loadState must handle the same fields in the same order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;
import com.dorbeno.j2me.lib.util.Rand;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Values named fp or cfp are 16.16 fixed point, so 1 << 16 is 1.0. The player field is never
 * assigned in this class, so it must be set before newGame or process run.
 */
class GameLogic{

	/**
	 * Top-level values of gameState. nextGameState switches between them and restarts
	 * fpGameStateTime.
	 */
	public static final int eStateNone = 0;

	public static final int eStateIntro = 1;

	public static final int eStateGameplay = 2;

	public static final int eStateDying = 3;

	/**
	 * Sub-states kept in gameSubState. They reuse the same numbers as eStateIntroScrollDown, so
	 * gameSubState only means something together with gameState.
	 */
	public static final int eStateDyingSaucerCrashing = 0;

	public static final int eStateDyingGameOverMenu = 1;

	public static final int eStateIntroScrollDown = 0;

	/**
	 * Mask for the 32-entry score ring buffer. Indices wrap with & instead of %, so the size must
	 * stay a power of two.
	 */
	public static final int cScoreTimeMask = 31;

	/**
	 * updateCamera pulls the camera up once the bottom of the view would pass more than this
	 * margin beyond the lowest visible floor.
	 */
	public static final int cfpCameraFloorClampMargin = 8 << 16;

	/**
	 * getDesiredCameraZoomScale subtracts this from the distance to the highest visible floor when
	 * nothing is grabbed.
	 */
	public static final int cfpCameraZoomOutHeightMargin = 8 << 16;

	/**
	 * With a value of 0, the dead-zone tests in refreshControlTilt leave every reading unchanged.
	 */
	public static final int cfpControlTiltDeadZone = 0;


	/**
	 * updateComboChain restarts fpComboKillChainTimer to this one-second window on every kill.
	 */
	public static final int cfpKillChainComboBonusTimeLimit = 1 << 16;

	/**
	 * Number of kills inside the combo window that switches comboMultiplier to 2. It is also the
	 * number of lastPointsFromKills slots, which are indexed modulo this value.
	 */
	public static final int cKillChainComboBonusLimit = 4;

	public static final int cKillChainComboMultiplier = 2;

	/**
	 * Cap on scoreMultiplier * comboMultiplier when combo points are recorded; for example 8 * 2 =
	 * 16 is stored as 12.
	 */
	public static final int cMaxScoreMultiplier = 12;

	/**
	 * Multipliers reached at cKillChainLevel1..3 chained kills. updateKillChain switches on these
	 * values, so they must stay distinct.
	 */
	public static final int cKillChainMultiplier1 = 2;

	public static final int cKillChainMultiplier2 = 4;

	public static final int cKillChainMultiplier3 = 8;

	public static final int cKillChainLevel1 = 8;

	public static final int cKillChainLevel2 = 16;

	public static final int cKillChainLevel3 = 24;

	/**
	 * Damage multiplier ceiling. incProgress raises fpDamageMultiplier from 1.0 toward this value
	 * as progress goes from cProgressHard to cProgressMax.
	 */
	public static final int cfpMaxDamageMultiplier = 3 << 16;

	/**
	 * refreshControlTouch clamps fpSwipeSpeed to this length and keeps the swipe direction.
	 */
	public static final int cfpMaxSwipeSpeed = FixedPoint.stringToFP("100");

	/**
	 * Base window of 3 seconds before the kill chain resets. updateKillChain scales it by 1 + 2 *
	 * fpDifficulty, so full difficulty gives 3 * 3 = 9 seconds.
	 */
	public static final int cfpKillChainTimeLimit =
	FixedPoint.stringToFP("3");

	/**
	 * Because this is 0, the game-over sub-state only raises fpGameFade when it is negative, and
	 * then only up to 0.
	 */
	public static final int cfpGameOverFadeAmount = FixedPoint.stringToFP("0"); 

	/**
	 * Lives given by newGame. Each finished crash takes one, and reaching 0 ends the game.
	 */
	public static final int cInitLives = 3;

	public static final int cMaxLives = 5;

	/**
	 * refreshControlTouch scales each frame's drag velocity by this before smoothing.
	 */
	public static final int cfpSwipeSensitivity = FixedPoint.stringToFP("0.75");

	/**
	 * updateScoreStreak sums scores stamped within this many units of gameTime. It succeeds when
	 * the sum exceeds cStreakMinScore and more than cStreakMinKills entries contributed, which
	 * means at least 6 entries.
	 */
	public static final int cStreakTimeLimitMillis = 3000;

	public static final int cStreakMinScore = 1500;

	public static final int cStreakMinScoreForShipVox = 1000;

	public static final int cStreakMinKills = 5;

	/**
	 * Streak totals paired by index with cStreakSfx. Only the sound of the highest threshold
	 * reached is played.
	 */
	public static final int[] cStreakSfxLimits = new int[] {
		500, 1000, 2000
	};

	public static final int[] cStreakSfx = new int[] {
		174,
		175,
		176
	};

	/**
	 * Length of the fpLastControlTilt ring buffers.
	 */
	public static final int cNumFramesToCache = 10;


	/**
	 * vibrateAtPos ignores requests that come sooner than this after the last vibration that
	 * actually fired.
	 */
	public static final int cMinRepeatVibrateTimeMillis = 500;


	/**
	 * incProgress clamps progress to 0..cProgressMax. It maps progress to difficulty through the
	 * easy and hard thresholds, and ramps damage between cProgressDamageInc0 and
	 * cProgressDamageInc1.
	 */
	public static final int cProgressEasy = 400;
	public static final int cProgressHard = 800;
	public static final int cProgressMax = 2000;
	public static final int cProgressDamageInc0 = 800;
	public static final int cProgressDamageInc1 = 2000;

	public static final String strComboBonusX2 = "COMBO BONUS! x2";
	public static final String strStreakBonusX2 = "SUPER MULTIPLIER X2";
	public static final String strStreakBonusX4 = "MEGA MULTIPLIER X4";
	public static final String strStreakBonusX8 = "ULTRA MULTIPLIER X8";

	/**
	 * Spawner rectangles are sized as multiples of the display: the cull rectangle is 3x and the
	 * activate rectangle is 1.5x.
	 */
	public static final int cfpCullSpawnerRange = FixedPoint.stringToFP("3.0");

	public static final int cfpActivateSpawnerRange =
	FixedPoint.stringToFP("1.5");

	public static final int cfpIntroFadeTime = FixedPoint.stringToFP("0.7");

	/**
	 * Reciprocal of the 0.7 s fade time in 16.16, about 1.43 per second, so a full-screen fade of
	 * 1.0 reaches 0 in 0.7 s.
	 */
	public static final int cfpIntroFadeRate =
	(int) ((1L << 32) / cfpIntroFadeTime);

	/**
	 * The intro places the player at this height and drops it at cfpIntroDropSpeed per second. The
	 * drop is damped within cfpIntroSlowDownRange of the end.
	 */
	public static final int cfpIntroDropStartHeight =
	FixedPoint.stringToFP("-20");

	public static final int cfpIntroDropSpeed =
	FixedPoint.stringToFP("25");

	public static final int cfpIntroSlowDownRange =
	FixedPoint.stringToFP("8");

	/**
	 * Time after the explosion before respawn. On the last life the longer
	 * cfpGameOverMenuAppearTime is used instead.
	 */
	public static final int cfpGameOverRespawnTime =
	FixedPoint.stringToFP("1.5");
    
	public static final int cfpGameOverMenuAppearTime =
	FixedPoint.stringToFP("4.0");

	/**
	 * updateCamera applies this rate per second to the reciprocal of the zoom scale, not to the
	 * scale itself.
	 */
	public static final int cfpCameraZoomRate = FixedPoint.stringToFP("0.5");

	/**
	 * Zoom targets chosen by getDesiredCameraZoomScale. Values below 1.0 show more of the world.
	 */
	public static final int cfpCameraZoomDefault = FixedPoint.stringToFP("1");


	public static final int cfpCameraZoomAbduction =
	FixedPoint.stringToFP("1.67");

	public static final int cfpCameraZoomGrabbed =
	FixedPoint.stringToFP("0.75");

	public static final int cfpCameraZoomHelicopter =
	FixedPoint.stringToFP("0.85");

	public static final int cfpCameraZoomForcedTurn =
	FixedPoint.stringToFP("1.25");

	public static final int cfpCameraZoomDropped = FixedPoint.stringToFP("0.65");

	public static final int cfpCameraZoomShowGround =
	FixedPoint.stringToFP("0.8");

	/**
	 * Limits on the camera focus offset, applied only while updateCameraForHelicopter is set.
	 */
	public static final int cfpCameraMaxXOffset = FixedPoint.stringToFP("20");

	public static final int cfpCameraMaxYOffset = FixedPoint.stringToFP("12");


	/**
	 * Current tilt in 16.16, taken from GameApp.sensorTilt each frame.
	 */
	public int fpControlTiltX = 0;

	public int fpControlTiltY = 0;

	/**
	 * Tilt readings from earlier frames, written at numControlCaches % cNumFramesToCache before
	 * each new sample.
	 */
	public int[] fpLastControlTiltX = new int[cNumFramesToCache];

	public int[] fpLastControlTiltY = new int[cNumFramesToCache];

	public int numControlCaches = 0;

	public int fpControlSensitivity = FixedPoint.stringToFP("0.75");

	public int playerScore;


	/**
	 * Set once the last life is lost.
	 */
	public boolean scoringLocked;

	public int numLives;

	public int progress;

	public int fpDifficulty;

	public int fpDamageMultiplier;

	public int scoreMultiplier;

	/**
	 * Kill-chain state. The count is capped at cKillChainLevel3, and the timer resets the chain
	 * when it runs out.
	 */
	public int playerKillChain;

	public int fpPlayerKillChainTimer;

	/**
	 * Combo state. The count is capped at 100, and the timer gives each new kill one second.
	 */
	public int comboMultiplier;

	public int comboKillChain;

	public int fpComboKillChainTimer;

	/**
	 * Ring buffer parallel to scoreStreak, holding the gameTime of each score. A timestamp of 0
	 * marks an empty slot and is skipped.
	 */
	public int[] scoreTimeStamps = new int[cScoreTimeMask + 1];

	public int[] scoreStreak = new int[cScoreTimeMask + 1];

	public int nextScoreStreakIndex;

	/**
	 * Last seen BaseScreen.numPointerDragUpdates. refreshControlTouch returns early while this
	 * nonzero counter has not changed.
	 */
	public int touchLastDragUpdate;

	/**
	 * Drag start and current pointer position in screen pixels. Both are zeroed while the pointer
	 * is up.
	 */
	public static int[] initialDragPosition = new int[2];

	public static int[] currentDragPosition = new int[2];

	public int lastVibrateTime;

	public int gameState;

	public int gameSubState;

	/**
	 * Time spent in the current gameState. nextGameState resets it, and updateGameState adds
	 * fp_deltatime to it.
	 */
	public int fpGameStateTime;

	/**
	 * Sum of GameApp.lastFrameTime values. It is compared with cStreakTimeLimitMillis and
	 * cMinRepeatVibrateTimeMillis, so it uses the same units.
	 */
	public int gameTime;

	public int gameFrames;

	private int[] fpDebugCamInitPos = new int[2];

	private int[] fpDebugCamFlyPos = new int[2];

	private int[] fpDebugCamFlyVel = new int[2];

	private int[] debugSelectedTile = new int[2];

	/**
	 * Rectangles stored as {left, top, width, height} in world units. updateCamera centres them on
	 * the camera each frame.
	 */
	public int[] rectDebugMenu = new int[4];

	public int[] rectVisible = new int[4];

	public int[] rectCullSpawner = new int[4];

	public int[] rectActivateSpawner = new int[4];

	public int[] rectVisibleActual = new int[4];

	/**
	 * Only lasts one frame: updateCamera reads it and then clears it, so it must be set again
	 * every frame to keep the helicopter framing.
	 */
	public static boolean updateCameraForHelicopter = false;

	public static int[] helicopterPosition = new int[2];

	/**
	 * Upward correction that stops the camera from showing too far past the lowest visible floor.
	 * It eases toward its target.
	 */
	private int fpCameraClampYOffset;

	private boolean reqSnapCamera;

	/**
	 * Bit n set means objClass n, so classes must lie in 0..63.
	 */
	public long forceAbductClasses;

	public long forceKillClasses;

	public long forceKillSubTypes;


	/**
	 * Largest current shake radius. It decays by cfpScreenShakeDecayRate per second.
	 */
	public static int fpScreenShakeAmount = 0;

	private static final int cfpScreenShakeDecayRate =
	FixedPoint.stringToFP("8.0");

	/**
	 * Points of the most recent kills in the combo, already multiplied, indexed by comboKillChain
	 * % 4.
	 */
	public int[] lastPointsFromKills = new int[4];
	public static boolean firstTimeCalibrate = true;


	/**
	 * Scratch arrays shared by several methods. Their contents do not survive from one call to the
	 * next.
	 */
	public static int[] tempPos  = new int[2];

	public static int[] tempPos2  = new int[2];

	public static int[] tempRect  = new int[4];

	/**
	 * Inverse frame time in 16.16. The defaults describe 60 fps: 65536 / 60 is about 1092.
	 */
	public static int fpInvDeltaTime = 60 << 16;

	public static int fpLastDeltaTime = 1092;

	public static int fpLastInvDeltaTime = 60 << 16;

	public static World world = null;

	public static Rand random = null;

	public static ParallaxObjects parallaxObjects = null;

	public static ObjPlayer player = null;
	public static SpawnerManager spawnerManager = null;
	public static RoadManager roadManager = null;
	public static PlaneManager planeManager = null;

	public static GameSoundManager gameSoundManager = null;


	/**
	 * Pointer position in world units. It is only updated while the pointer is held.
	 */
	public int[] fpTouchPos = new int[2];

	/**
	 * Pointer position in screen pixels from the previous call, used for the per-frame drag delta.
	 */
	public int[] fpOldScreenTouchPos = new int[2];

	/**
	 * Smoothed swipe velocity in world units per second, with its direction and length kept in the
	 * next two fields.
	 */
	public int[] fpSwipeVel = new int[2];

	public int[] fpSwipeDir = new int[2];

	public int fpSwipeSpeed;

	/**
	 * Seeds the shared Rand from the clock and builds the world and spawner managers. It then
	 * points World, GameObj, Spawner and planeManager back at this instance so they can reach the
	 * game state.
	 */
	public GameLogic(){

		random = new Rand();

		parallaxObjects = ParallaxObjects.instance;
		// Casting the millisecond clock to int keeps only the low 32 bits, which is enough to vary
		// the seed between runs.
		int seed = (int) java.lang.System.currentTimeMillis();

		random.setSeed(seed);

		world = new World();
		world.game = this;
		GameObj.game = this;
		Spawner.game = this;

		spawnerManager = new SpawnerManager();
		roadManager = spawnerManager.roadManager;
		planeManager = spawnerManager.planeManager;
		planeManager.game = this;

		gameSoundManager = new GameSoundManager();

		initScreenRects();

		gameState = eStateNone;
	}

	/**
	 * Clears the chosen tilt histories and restarts the write position at slot 0.
	 */
	public void resetCachedTilts( boolean resetX, boolean resetY ){
		numControlCaches = 0;
		for( int i = 0; i < cNumFramesToCache; i ++ ){
			if( resetX )
				fpLastControlTiltX[i] = 0;
			if( resetY )
				fpLastControlTiltY[i] = 0;
		}
	}

	/**
	 * Returns a value in [min, max], both ends included, and assumes max >= min. For example,
	 * randRange(-3, 3) takes |val| % 7, which gives 0..6, then adds -3.
	 */
	public static int randRange( int min, int max ){
		return Math.abs( random.val() ) % ((max - min) + 1) + min;
	}

	public static boolean randBoolean(){
		return (random.val() & 1) == 1;
	}

	/**
	 * Returns a 24-bit angle in 0..0xffffff, the same full-circle range that moveAngle wraps to.
	 */
	public static int randAngle(){
		return random.val() & 0xffffff;
	}

	/**
	 * Resets everything for a new level. Objects, scoring and missions are reset first, then
	 * spawners are built, the player is placed at the level start, the camera is primed on it, and
	 * the intro state is entered.
	 */
	public void newGame(){

		world.resetGameObjs( FrontEnd.level );

		SoundBank.sfxClearSavedLoops();

		gameState = eStateNone;

		fpGameStateTime = 0;
		gameTime = 0;
		gameFrames = 0;


		playerScore = 0;

		scoringLocked = false;

		scoreMultiplier = 1;
		playerKillChain = 0;
		fpPlayerKillChainTimer = 0;

		numLives = cInitLives;

		progress = 0;

		fpDifficulty = 0;
		fpDamageMultiplier = FixedPoint.cfpOne;

		// With cheat 1 on, the game starts at cProgressHard with full difficulty.
		// fpDamageMultiplier stays 1.0 until incProgress next runs.
		if( FrontEnd.instance.isCheatEnabled( 1 ) ){
			progress = cProgressHard;
			fpDifficulty = FixedPoint.cfpOne;
		}

		comboMultiplier = 1;
		comboKillChain = 0;
		fpComboKillChainTimer = 0;

		resetScoreTimeStamps();


		lastVibrateTime = 0;


		fpSwipeVel[0] = fpSwipeVel[1] = 0;
		fpSwipeDir[0] = fpSwipeDir[1] = 0;
		fpSwipeSpeed = 0;
		touchLastDragUpdate = 0;

		forceAbductClasses = 0;
		forceKillClasses = 0;
		forceKillSubTypes = 0;

		MissionManager.get().reset();

		TiledLevel tl = GameScreen.tiledLevel;
		// Spawners are created after MissionManager.reset so that mission interest can be
		// re-evaluated against the new spawners.
		tl.createSpawners();
		MissionManager.get().revisitMissionInterestInSpawners();

		tempPos[0] = tl.fpPlayerStartX;
		tempPos[1] = tl.fpPlayerStartY;
		player.initNewObj( tempPos, null, 0 );

		initScreenRects();

		fpCameraFocusYOffset = 0;
		fpCameraClampYOffset = 0;

		oldCameraX = player.fpPos[0];
		oldCameraY = player.fpPos[1];
		reqSnapCamera = true;
		updateCameraForHelicopter = false;

		// Runs the camera once so that the rectangles match the start position before the first
		// frame.
		updateCamera();

		ObjPlayer.refreshHealthBarSize();


		// Entering the intro moves the player up to cfpIntroDropStartHeight and requests a camera
		// snap.
		nextGameState( eStateIntro );

		resetCachedTilts( true, true );

		AbducteeManager.get().reset();
		ObjDebris.initLevel();
		ObjPowerUp.initLevel();
	}

	public void notifyEndGame(){
		gameState = eStateNone;
	}

	public void initGame(){
    }

	/**
	 * Sizes the rectangles from the fixed display constants and sets their origins to 0.
	 * updateCamera later resizes and centres them on the camera. For example, the cull width is
	 * display width * 3.0.
	 */
	public void initScreenRects(){
		rectVisible[0] = 0;
		rectVisible[1] = 0;
		rectVisible[2] = TiledLevel.cfpDisplayWidthMetres;
		rectVisible[3] = TiledLevel.cfpDisplayHeightMetres;

		rectCullSpawner[0] = 0;
		rectCullSpawner[1] = 0;
		rectCullSpawner[2] = (int) (( (long)TiledLevel.cfpDisplayWidthMetres *
			(long)cfpCullSpawnerRange ) >> 16);
		rectCullSpawner[3] = (int) (( (long)TiledLevel.cfpDisplayHeightMetres *
			(long)cfpCullSpawnerRange ) >> 16);

		rectActivateSpawner[0] = 0;
		rectActivateSpawner[1] = 0;
		rectActivateSpawner[2] =(int) (( (long)TiledLevel.cfpDisplayWidthMetres
			* (long)cfpActivateSpawnerRange ) >> 16);
		rectActivateSpawner[3] = (int) (( (long)TiledLevel.cfpDisplayHeightMetres *
			(long)cfpActivateSpawnerRange ) >> 16);

		for( int i = 0; i < 4; i ++ ){
			rectVisibleActual[i] = rectVisible[i];
		}
	}

	/**
	 * Per-frame step. Input is read before the state update so movement uses this frame's
	 * controls. The camera follows the objects after they have moved.
	 */
	public void process(){

		gameTime += GameApp.lastFrameTime;
		gameFrames ++;

		// Computes 1 / dt in 16.16, so GameApp.fp_deltatime must be nonzero. A dt of 1092 gives
		// about 60.
		fpInvDeltaTime = (int) ( (1L << 32) / GameApp.fp_deltatime );

		refreshControlTilt();
		refreshControlTouch();
		updateGameState();

		checkDeletedObjs();
		updateCamera();
		world.refreshGameObjList();

		MissionManager.get().process();

		// Saved last so that other code can compare this frame's timing with the previous frame's.
		fpLastDeltaTime = GameApp.fp_deltatime;
		fpLastInvDeltaTime = fpInvDeltaTime;
	}

	/**
	 * Pushes the previous tilt into the history before reading the new sample. Landscape
	 * orientation swaps the sensor axes and negates Y so that tilt directions match portrait.
	 */
	public void refreshControlTilt(){
		fpLastControlTiltX[ numControlCaches % cNumFramesToCache ] =
		fpControlTiltX;

		fpLastControlTiltY[ numControlCaches % cNumFramesToCache ] =
		fpControlTiltY;

		numControlCaches ++;

		if( Application.defaultOrientation == Application.ePortrait ){
			fpControlTiltX = (int) ( GameApp.sensorTilt[0] * FixedPoint.cfpOne );
			fpControlTiltY = (int) ( GameApp.sensorTilt[1] * FixedPoint.cfpOne );
		}
		else{
			fpControlTiltX = (int) ( GameApp.sensorTilt[1] * FixedPoint.cfpOne );
			fpControlTiltY = -(int) ( GameApp.sensorTilt[0] * FixedPoint.cfpOne );
		}

		if( fpControlTiltX > 0 &&
		fpControlTiltX < cfpControlTiltDeadZone )
			fpControlTiltX = 0;
		else if( fpControlTiltX < 0 &&
		fpControlTiltX >-cfpControlTiltDeadZone )
			fpControlTiltX = 0;

		if( fpControlTiltY > 0 &&
		fpControlTiltY < cfpControlTiltDeadZone )
			fpControlTiltY = 0;
		else if( fpControlTiltY < 0 &&
		fpControlTiltY >-cfpControlTiltDeadZone )
			fpControlTiltY = 0;
	}

	private int oldCameraX, oldCameraY;
	/**
	 * Turns pointer drags into a smoothed swipe velocity. The first sample of a drag, when the
	 * counter is 0, only records the start point. Later samples convert the pixel delta since the
	 * last call into world units per second.
	 */
	private void refreshControlTouch(){
		int numDragUpdates = BaseScreen.numPointerDragUpdates;

		if( numDragUpdates > 0 && numDragUpdates == touchLastDragUpdate )
			return;

		touchLastDragUpdate = numDragUpdates;

		if( BaseScreen.keysDown( 2048 ) ){

			tempPos[0] = BaseScreen.pointerX;
			tempPos[1] = BaseScreen.pointerY;

			currentDragPosition[0] = tempPos[0];
			currentDragPosition[1] = tempPos[1];

			if( numDragUpdates == 0 ){
				tempPos2[1] = tempPos2[0] = 0;

				initialDragPosition[0] = currentDragPosition[0];
				initialDragPosition[1] = currentDragPosition[1];
			}
			else{
				tempPos2[0] = tempPos[0] - fpOldScreenTouchPos[0];
				tempPos2[1] = tempPos[1] - fpOldScreenTouchPos[1];

				// Pixel delta times world-units-per-pixel gives distance, and multiplying by
				// fpInvDeltaTime turns that into speed. For example, 4 px at 0.1 per px and 60 fps
				// gives 0.4 * 60 = 24 per second.
				tempPos2[0] *= TiledLevel.cfpMetresPerScreenPixelX;
				tempPos2[1] *= TiledLevel.cfpMetresPerScreenPixelY;

				tempPos2[0] = (int) ( ( (long) tempPos2[0] * (long) fpInvDeltaTime ) >> 16 );
				tempPos2[1] = (int) ( ( (long) tempPos2[1] * (long) fpInvDeltaTime ) >> 16 );
			}

			TiledLevel.screenToWorldPos( fpTouchPos, tempPos );

		}
		else{
			tempPos2[1] = tempPos2[0] = 0;

			currentDragPosition[0] =
			currentDragPosition[1] = 0;

			initialDragPosition[0] =
			initialDragPosition[1] = 0;

		}

		// Applies sensitivity and then smooths 70 old / 30 new. Continuing the example, 24 * 0.75
		// = 18, and from rest the velocity becomes 0.3 * 18 = 5.4. Integer division truncates
		// toward zero.
		tempPos2[0] = (int) ( ( (long)tempPos2[0] * (long)cfpSwipeSensitivity ) >> 16 );
		tempPos2[1] = (int) ( ( (long)tempPos2[1] * (long)cfpSwipeSensitivity ) >> 16 );

		fpSwipeVel[0] = ( (fpSwipeVel[0] * 7 ) + ( tempPos2[0] * 3 ) ) / 10;
		fpSwipeVel[1] = ( (fpSwipeVel[1] * 7 ) + ( tempPos2[1] * 3 ) ) / 10;

		// a tiny swipe velocity counts as no swipe at all
		if( fpSwipeVel[0] > -16 &&
		    fpSwipeVel[0] < 16 &&
		    fpSwipeVel[1] > -16 &&
		    fpSwipeVel[1] < 16 ){
			fpSwipeDir[0] = fpSwipeDir[1] = 0;
			fpSwipeSpeed = 0;
		}
		else{
			// The clamp below rebuilds the velocity as fpSwipeDir times the speed, so fpSwipeDir
			// serves as the unit direction here.
			fpSwipeSpeed = VecMath.norm2d( fpSwipeDir, fpSwipeVel );
		}

		// Stored even while the pointer is up. The first sample of the next drag ignores it
		// because that sample has a zero delta.
		fpOldScreenTouchPos[0] = BaseScreen.pointerX;
		fpOldScreenTouchPos[1] = BaseScreen.pointerY;

		if( fpSwipeSpeed > cfpMaxSwipeSpeed ){
			fpSwipeSpeed = cfpMaxSwipeSpeed;

			fpSwipeVel[0] = (int) ( ( (long) fpSwipeDir[0] * (long) fpSwipeSpeed ) >> 16 );
			fpSwipeVel[1] = (int) ( ( (long) fpSwipeDir[1] * (long) fpSwipeSpeed ) >> 16 );
		}
	}

	private void updatePlayerMovement(){
		player.updateMovementControl();
	}

	private void updatePlayerCrashing(){
		player.updateMovementCrashing();
	}

	/**
	 * Runs world movement and collision first, then each object's own process. n is read once, so
	 * the loop only visits objects that were listed when it started, and deleted ones are skipped.
	 */
	private void updateGameObjects(){

		world.updateObjectMovementAndCollision();

		Vector v = world.vecObjectList;
		int n = v.size();

		for( int i = 0; i < n; i ++ ){
			GameObj obj = (GameObj) v.elementAt( i );
			if( obj.deleted )
				continue;

			obj.process();
		}
	}

	/**
	 * Drops references to deleted objects before updateCamera and getDesiredCameraZoomScale read
	 * them.
	 */
	private void checkDeletedObjs(){

		if( player.lastGrabbedObj != null &&
		    player.lastGrabbedObj.deleted ){
			player.lastGrabbedObj = null;
		}

		world.clearTempObjectRefs();
		planeManager.checkDeletedObjs();
	}

	private int fpCameraFocusXOffset, fpCameraFocusYOffset;
	private void updateCamera(){

		int fpDesiredXOffset, fpDesiredYOffset;
		int fpMoveRate;

		int dt = GameApp.fp_deltatime;



		// Vertical focus target. It is one chain length from the player, halved while the chain is
		// up, and 0 while dying.
		if( gameState == eStateDying ){
			fpDesiredYOffset = 0;
		}
		else{
			fpDesiredYOffset = ObjPlayer.cfpChainLength;
			if( player.chainState == ObjPlayer.eChainStateUp )
				fpDesiredYOffset >>= 1;
		}

		int helicopterCameraTargetYOffset = 0;
		int helicopterCameraTargetXOffset = 0;

		// Offsets the focus by half the player-to-helicopter gap so the camera sits midway between
		// them. For example, player x = 100 and helicopter x = 120 gives an offset of +10, putting
		// the camera at 110.
		if( updateCameraForHelicopter ){
			helicopterCameraTargetXOffset = -( ( player.fpPos[0] - helicopterPosition[0] ) / 2 );
			helicopterCameraTargetYOffset = -( ( player.fpPos[1] - helicopterPosition[1] ) / 2 );

			fpDesiredYOffset += helicopterCameraTargetYOffset;
		}

		if( updateCameraForHelicopter ){
			if( fpDesiredYOffset < -cfpCameraMaxYOffset )
				fpDesiredYOffset = -cfpCameraMaxYOffset;
			else if( fpDesiredYOffset > cfpCameraMaxYOffset )
				fpDesiredYOffset = cfpCameraMaxYOffset;
		}

		// 524288 is 8.0, so the vertical focus moves at up to 8 units per second. Within 1.0 of
		// the target the step shrinks, but not below 0x2000 (0.125) of its size.
		fpMoveRate = (int) ( ( 524288L * (long)dt ) >> 16 );

		fpCameraFocusYOffset = moveValueWithDamping(
		fpCameraFocusYOffset,
		fpDesiredYOffset,
		fpMoveRate,
		FixedPoint.cfpOne,
		0x2000 );

		fpDesiredXOffset = 0;

		if( updateCameraForHelicopter ){
			fpDesiredXOffset = helicopterCameraTargetXOffset;

			if( fpDesiredXOffset < -cfpCameraMaxXOffset )
				fpDesiredXOffset = -cfpCameraMaxXOffset;
			else if( fpDesiredXOffset > cfpCameraMaxXOffset )
				fpDesiredXOffset = cfpCameraMaxXOffset;
		}
		else{
			// Horizontal look-ahead once |vx| exceeds 5.0 (327680): the offset is vx / 50 * 10.
			// For example, vx = 20 gives 0.4 * 10 = 4 units ahead.
			if( gameState != eStateDying ){
				int absVelX = ( player.fpVel[0] < 0 ? -player.fpVel[0] : player.fpVel[0] );
				if( absVelX > 327680 ){
					fpDesiredXOffset = (int)
					( ( (long) player.fpVel[0] << 16 )/3276800L );
					fpDesiredXOffset = (int)
					( ( (long) fpDesiredXOffset * 655360L ) >> 16 );
				}
			}
		}

		// 1048576 is 16.0, so the horizontal focus eases twice as fast as the vertical one.
		fpMoveRate = (int) ( ( 1048576L * (long)dt ) >> 16 );

		fpCameraFocusXOffset = moveValueWithDamping(
		fpCameraFocusXOffset,
		fpDesiredXOffset,
		fpMoveRate,
		FixedPoint.cfpOne,
		0x2000 );

		int fpDesiredScale = getDesiredCameraZoomScale();

		// Eases the reciprocal of the scale so that steps are even in visible size. For example,
		// going from 1.0 to a 0.8 target moves the reciprocal from 1.0 toward 1.25.
		int invDesired = (int) ( (1L << 32) / fpDesiredScale );
		int invActual = (int) ( (1L << 32) / TiledLevel.fpCameraZoomScale );

		fpMoveRate = cfpCameraZoomRate;
		// Below a scale of 0.75, the zoom rate is raised by half.
		if( TiledLevel.fpCameraZoomScale < ( (cfpCameraZoomDefault >> 1) + (cfpCameraZoomDefault >> 2) ) )
			fpMoveRate += (fpMoveRate >> 1);
		invActual = moveValueWithDamping(
			invActual,
			invDesired, 
			(int) ( ( (long) fpMoveRate * (long) dt ) >> 16 ),
			FixedPoint.cfpOne >> 2,
			0x2000 );

		TiledLevel.fpCameraZoomScale = (int) ( (1L << 32) / invActual );
		
		int fpCamShakeX = 0, fpCamShakeY = 0;
		// Picks a random offset within ±amount on each axis and decays the amount. The Y shake is
		// added after the floor clamp so the clamp does not absorb it.
		if( fpScreenShakeAmount != 0 ){
			fpCamShakeX = randRange( -fpScreenShakeAmount, fpScreenShakeAmount );
			fpCamShakeY = randRange( -fpScreenShakeAmount, fpScreenShakeAmount );
            
			fpScreenShakeAmount -= (int)( ( (long)cfpScreenShakeDecayRate * (long)dt ) >> 16 );

			if( fpScreenShakeAmount < 0 )
				fpScreenShakeAmount = 0;
		}

		int fpNewCamX = player.fpPos[0] + fpCameraFocusXOffset + fpCamShakeX;
		int fpNewCamY = player.fpPos[1] + fpCameraFocusYOffset;


		// Distance by which the bottom of the view passes the lowest visible floor plus its
		// margin. A result of zero or less means no correction. For example, camera y 50, half
		// height 10, floor 52 and margin 8 gives 60 - 60 = 0.
		int fpDesiredClampYOffset;
		fpDesiredClampYOffset =
		( fpNewCamY + (TiledLevel.fpDisplayHeightMetres >> 1) )-
		(TiledLevel.fpLowestVisibleFloor + cfpCameraFloorClampMargin);

		if( fpDesiredClampYOffset <= 0 )
			fpDesiredClampYOffset = 0;


		// The clamp offset eases at 16.0 per second with a damping range of 4.0, then is
		// subtracted from the camera Y.
		fpMoveRate = (int) ( ( 1048576L * (long)dt ) >> 16 );
		fpCameraClampYOffset = moveValueWithDamping(
		fpCameraClampYOffset,
		fpDesiredClampYOffset,
		fpMoveRate,
		4 << 16,
		0x2000 );

		fpNewCamY -= fpCameraClampYOffset;

		fpNewCamY += fpCamShakeY;

		TiledLevel.fpGameCameraX = fpNewCamX;
		TiledLevel.fpGameCameraY = fpNewCamY;

		// Visible and cull rectangles are recentred on the new camera position. The cull size
		// follows the current display size.
		rectVisible[2] = TiledLevel.fpDisplayWidthMetres;
		rectVisible[3] = TiledLevel.fpDisplayHeightMetres;
		rectVisible[0] = TiledLevel.fpGameCameraX - ( rectVisible[2] >> 1 );
		rectVisible[1] = TiledLevel.fpGameCameraY - ( rectVisible[3] >> 1 );

		rectCullSpawner[2] = (int) (( (long)TiledLevel.fpDisplayWidthMetres *
			(long)cfpCullSpawnerRange ) >> 16);
		rectCullSpawner[3] = (int) (( (long)TiledLevel.fpDisplayHeightMetres *
			(long)cfpCullSpawnerRange ) >> 16);

		rectCullSpawner[0] = TiledLevel.fpGameCameraX - ( rectCullSpawner[2] >> 1 );
		rectCullSpawner[1] = TiledLevel.fpGameCameraY - ( rectCullSpawner[3] >> 1 );

		rectVisibleActual[2] = rectVisible[2];
		rectVisibleActual[3] = rectVisible[3];

		rectVisibleActual[0] = TiledLevel.fpGameCameraX - ( rectVisibleActual[2] >> 1 );
		rectVisibleActual[1] = TiledLevel.fpGameCameraY - ( rectVisibleActual[3] >> 1 );

		// Cleared here so that a helicopter must ask for the framing again next frame.
		updateCameraForHelicopter = false;
	}

	public void snapCamera(){
		reqSnapCamera = true;
	}

	/**
	 * Keeps the larger of the current and requested amounts, so a weaker request never cuts an
	 * ongoing shake short.
	 */
	public void requestScreenShake( int fpAmount ){
		fpScreenShakeAmount = fpScreenShakeAmount > fpAmount ? fpScreenShakeAmount : fpAmount;
	}

	/**
	 * Chooses a zoom target by priority: forced turn, abduction pause, a grabbed non-target
	 * object, smart bomb, then a recently dropped object. It then caps the target for a helicopter
	 * and limits it so the highest visible floor stays in view. It clears player.lastGrabbedObj
	 * once that object is deleted, or slow and under 15 units above the ground.
	 */
	private int getDesiredCameraZoomScale(){
		int fpDesiredZoom;
		int fpMinZoom;

		fpDesiredZoom = cfpCameraZoomDefault;

		if( player.inForcedTurn ){
			if( player.grabbedObj != null )
				fpDesiredZoom = FixedPoint.cfpOne;
			else
				fpDesiredZoom = cfpCameraZoomForcedTurn;
		}
		else if( player.fpAbductPauseTimer > 0 )
			fpDesiredZoom = cfpCameraZoomAbduction;
		else
		if( player.grabbedObj != null &&
		   !player.grabbedObj.isAbductionTarget ){
			fpDesiredZoom = cfpCameraZoomGrabbed;
		}
		else if( player.smartBombTimer > 0 ){
			fpDesiredZoom = cfpCameraZoomForcedTurn;
		}
		else if( player.lastGrabbedObj != null ){
			if( player.lastGrabbedObj.deleted )
				player.lastGrabbedObj = null;
			else{
				if( (player.lastGrabbedObj.fpVel[0] < 0 ?
				-player.lastGrabbedObj.fpVel[0] :
				player.lastGrabbedObj.fpVel[0]) < (FixedPoint.cfpOne * 16) &&
				(player.lastGrabbedObj.fpVel[1] < 0 ?
				-player.lastGrabbedObj.fpVel[1] :
				player.lastGrabbedObj.fpVel[1]) < (FixedPoint.cfpOne * 16) ){
					// Reuses fpMinZoom to hold the object's height above the ground before it is
					// used for the zoom limit.
					fpMinZoom = player.lastGrabbedObj.getHeightAboveGround( true, false, false );

					if( fpMinZoom < (FixedPoint.cfpOne * 15) )
						player.lastGrabbedObj = null;
					else
						fpDesiredZoom = cfpCameraZoomDropped;
				}
				else
					fpDesiredZoom = cfpCameraZoomDropped;
			}
		}

		if( updateCameraForHelicopter ){
			if( fpDesiredZoom > cfpCameraZoomHelicopter )
				fpDesiredZoom = cfpCameraZoomHelicopter;
		}

		// When the floor is farther than half the display height, the zoom is set to halfHeight /
		// distance so the floor fits in view. For example, 10 / 12.5 = 0.8. The result is kept
		// between cfpCameraZoomShowGround (or cfpCameraZoomDropped when carrying) and 1.0, and it
		// can only lower the target.
		fpMinZoom = TiledLevel.fpHighestVisibleFloor - TiledLevel.fpGameCameraY;

		if( player.grabbedObj == null )
			fpMinZoom -= cfpCameraZoomOutHeightMargin;

		int fpHalfDisplayHeight = TiledLevel.cfpDisplayHeightMetres >> 1;

		if( fpMinZoom > fpHalfDisplayHeight ){
			fpMinZoom = (int) ( ( (long) fpHalfDisplayHeight << 16 ) / (long) fpMinZoom );

			if( fpMinZoom < ( player.grabbedObj == null ?
			cfpCameraZoomShowGround : cfpCameraZoomDropped ) ){
				fpMinZoom = ( player.grabbedObj == null ?
				cfpCameraZoomShowGround : cfpCameraZoomDropped );
			}
			else if( fpMinZoom > FixedPoint.cfpOne ){
				fpMinZoom = FixedPoint.cfpOne;
			}

			if( fpDesiredZoom >= fpMinZoom ){
				fpDesiredZoom = fpMinZoom;
			}
		}

		return fpDesiredZoom;
	}

	/**
	 * Steps val toward dst by at most diff without overshooting. For example, moveValue(0, 10, 3)
	 * = 3 and moveValue(9, 10, 3) = 10. diff is expected to be non-negative.
	 */
	public static int moveValue( int val, int dst, int diff ){
		if( dst > val )
			return val + diff < dst ? val + diff : dst;
		else
			return val - diff > dst ? val - diff : dst;
	}

	/**
	 * Works like moveValue, except that within dampingRange of dst the step is scaled by distance
	 * / range, clamped to [fpMinScale, 1.0]. For example, range 1.0, distance 0.5 and diff 0.8
	 * give a step of 0.4. The minimum scale keeps the approach from stalling near dst. Equal
	 * values are returned unchanged.
	 */
	public static int moveValueWithDamping( int val, int dst, int diff,
	int dampingRange, int fpMinScale ){

		int invDampingRange;
		if( dst > val ){
			if( dst - val < dampingRange ){

				invDampingRange = (int) ( ( (long) ( dst - val ) << 16 ) /
				(long) dampingRange );

				if( invDampingRange < fpMinScale )
					invDampingRange = fpMinScale;
				else if( invDampingRange > FixedPoint.cfpOne )
					invDampingRange = FixedPoint.cfpOne;

				diff = (int) ( ( (long) diff * (long) invDampingRange ) >> 16 );
			}

			if( val + diff < dst )
				return val + diff;
			else
				return dst;
		}
		else if( dst < val ){
			if( val - dst < dampingRange ){

				invDampingRange = (int) ( ( (long)( val - dst ) << 16 ) /
				(long)dampingRange );

				if( invDampingRange < fpMinScale )
					invDampingRange = fpMinScale;
				else if( invDampingRange > FixedPoint.cfpOne )
					invDampingRange = FixedPoint.cfpOne;

				diff = (int) ( ( (long) diff * (long) invDampingRange ) >> 16 );
			}

			if( val - diff > dst )
				return val - diff;
			else
				return dst;
		}

		return val;
	}

	public static int moveAngle( int val, int dst, int diff ){

		// shortest signed difference between two 24-bit angles
		int d = ( (dst - val + 0x800000) & 0xffffff ) - 0x800000;

		// Moves from 0 toward the signed difference, then wraps. For example, val 0xfffff0 and dst
		// 0x10 give d = 0x20, so the angle steps forward across zero.
		int s = moveValue( 0, d, diff );
		return ( val + s ) & 0xffffff;
	}

	public static int moveAngleWithDamping( int val, int dst, int diff,
	int dampingRange, int fpMinScale ){

		// Same wrapping as moveAngle, with moveValueWithDamping applied to the signed difference.
		int d = ( (dst - val + 0x800000) & 0xffffff ) - 0x800000;

		int s = moveValueWithDamping(
			0, d, diff, dampingRange, fpMinScale );

		return ( val + s ) & 0xffffff;
	}

	/**
	 * Records each kill's points at the capped multiplier. On exactly the 4th kill within
	 * one-second gaps, it pays the four recorded amounts again through awardPointsOnly and sets
	 * the combo to x2. Later kills keep x2. For example, four kills worth 200 each add an extra
	 * 800.
	 */
	public void updateComboChain( int basePoints ){

		int prevComboMultiplier = comboMultiplier;

		// Recording stops at 100 kills, so the counter stays bounded during long combos.
		if( comboKillChain < 100 ){

			int multiplier = scoreMultiplier * comboMultiplier;
			if( multiplier > cMaxScoreMultiplier )
				multiplier = cMaxScoreMultiplier;
			lastPointsFromKills[ comboKillChain % cKillChainComboBonusLimit ] =
			basePoints * multiplier;
			
			comboKillChain ++;
		}

		fpComboKillChainTimer = cfpKillChainComboBonusTimeLimit;

		if( comboKillChain == cKillChainComboBonusLimit ){
			comboMultiplier = cKillChainComboMultiplier;

			for( int i = 0; i < cKillChainComboBonusLimit; i ++ ){
				player.awardPointsOnly(
				lastPointsFromKills[i] );
				lastPointsFromKills[i] = 0;
			}
		}
		else if( comboKillChain > cKillChainComboBonusLimit ){
			comboMultiplier = cKillChainComboMultiplier;
		}
		else{
			comboMultiplier = 1;
		}

		// The message only appears when the combo multiplier rises to x2, not on every later kill.
		if( comboMultiplier != prevComboMultiplier &&
		comboMultiplier > 1 ){

			GameApp.gameScreen.addWorldTextMessageFixed( strComboBonusX2,
			-6883003, true );
		}
	}

	/**
	 * Lengthens the chain window with difficulty: 0.5 gives 3 * 2 = 6 seconds. It raises the
	 * multiplier at 8, 16 and 24 kills. Because the chain only grows here, a multiplier change is
	 * always a rise, and each rise shows its banner and sound.
	 */
	public void updateKillChain(){

		int prevMultiplier = scoreMultiplier;

		int killChainLimit = cKillChainLevel3;
		int killChainTimeLimit = cfpKillChainTimeLimit;

		if( fpDifficulty > 0 ){
			killChainTimeLimit = (int) ( ( (long) killChainTimeLimit *
			(long)( FixedPoint.cfpOne + (2 * fpDifficulty) ) ) >> 16 );
		}

		if( playerKillChain < killChainLimit )
			playerKillChain ++;

		fpPlayerKillChainTimer = killChainTimeLimit;

		if( playerKillChain >= cKillChainLevel3 )
			scoreMultiplier = cKillChainMultiplier3;
		else if( playerKillChain >= cKillChainLevel2 )
			scoreMultiplier = cKillChainMultiplier2;
		else if( playerKillChain >= cKillChainLevel1 )
			scoreMultiplier = cKillChainMultiplier1;
		else
			scoreMultiplier = 1;

		if( scoreMultiplier != prevMultiplier ){

			String str = null;
			int sfx = -1;
			switch( scoreMultiplier ){
				case cKillChainMultiplier1:
					str = strStreakBonusX2;
					sfx = 181;
				break;

				case cKillChainMultiplier2:
					str = strStreakBonusX4;
					sfx = 182;
				break;

				case cKillChainMultiplier3:
					str = strStreakBonusX8;
					sfx = 183;
				break;
			}

			if( scoreMultiplier > 1 ){

				GameApp.gameScreen.addWorldTextMessageFixed( str,
				-395451, true );
			}

			if( sfx != -1 ){
				SoundBank.sfxPlay( sfx, false, 100, 0 );
			}
		}
	}

	/**
	 * Resets without any message. updateKillChainTimer calls it when the window expires.
	 */
	public void resetKillChain(){

		fpPlayerKillChainTimer = 0;
		playerKillChain = 0;
		scoreMultiplier = 1;
	}

	/**
	 * Counts down by the frame time and drops the whole chain once the window is used up.
	 */
	public void updateKillChainTimer(){

		fpPlayerKillChainTimer -= GameApp.fp_deltatime;

		if( fpPlayerKillChainTimer <= 0 )
			resetKillChain();
	}

	public void resetComboChain(){

		fpComboKillChainTimer = 0;
		comboKillChain = 0;
		comboMultiplier = 1;
	}

	/**
	 * Same countdown for the one-second combo window.
	 */
	public void updateComboKillChainTimer(){

		fpComboKillChainTimer -= GameApp.fp_deltatime;

		if( fpComboKillChainTimer <= 0 )
			resetComboChain();
	}

	/**
	 * Adds the score to the ring and sums the positive scores stamped within the time limit,
	 * starting from the newest. Success needs total > 1500 (3000 with cheat 1) and more than 5
	 * entries, and it clears the buffer so the same scores cannot trigger again. For example, six
	 * scores of 300 give 1800, which succeeds and plays cStreakSfx[1].
	 */
	public boolean updateScoreStreak( int scoreGained ){

		int timeDiff;
		int t, i, s;
		int initCount = nextScoreStreakIndex;
		int count = initCount;
		int total = 0;
		int streakCount = 0;

		scoreTimeStamps[ count ] = gameTime;
		scoreStreak[ count ] = scoreGained;

		// The index is advanced before the walk, but the walk starts at count, the entry just
		// written.
		nextScoreStreakIndex = (count + 1) & cScoreTimeMask;

		// walk back through the ring buffer from the newest entry
		while( true ){

			t = scoreTimeStamps[count];

			if( t > 0 ){

				timeDiff = gameTime - t;

				// Newer entries come first, so the first one older than the limit ends the walk.
				if( timeDiff > cStreakTimeLimitMillis )
					break;
				else{
					s = scoreStreak[count];
					if( s > 0 ){
						total += s;
						streakCount ++;
					}
				}
			}

			count = (count - 1) & cScoreTimeMask;

			// Stops after visiting all 32 slots once.
			if( count == initCount )
				break;
		}

		// Sounds only play during gameplay. The success check below runs in every state.
		if( gameState == eStateGameplay ){
			if( total > cStreakMinScoreForShipVox )
				GameSoundManager.playRandomShipStreakVox();

			for( i = (cStreakSfxLimits.length - 1); i >= 0; i -- ){
				if( total >= cStreakSfxLimits[i] ){
					GameSoundManager.sfxPlay( cStreakSfx[i] );
					break;
				}
			}
		}

		int scoreLimit = cStreakMinScore;
		if( FrontEnd.instance.isCheatEnabled( 1 ) ){
			scoreLimit = 3000;
		}

		boolean success = false;
		if( total > scoreLimit && streakCount > cStreakMinKills ){
			resetScoreTimeStamps();
			success = true;
		}

		return success;
	}

	public void resetScoreTimeStamps(){

		for( int i = 0; i <= cScoreTimeMask; i ++ ){
			scoreTimeStamps[i] = 0;
			scoreStreak[i] = 0;
		}

		nextScoreStreakIndex = 0;
	}

	/**
	 * Does nothing if the state is unchanged, so fpGameStateTime is not restarted. The intro
	 * starts fully faded with the player lifted, and dying starts the crash and notifies missions.
	 */
	public void nextGameState( int newState ){
		if( newState == gameState )
			return;

		gameState = newState;
		fpGameStateTime = 0;

		switch( newState ){
			case eStateIntro:
				GameScreen.fpFullScreenFade = FixedPoint.cfpOne;
				GameScreen.fpGameFade = 0;

				gameSubState = eStateIntroScrollDown;

				player.fpPos[1] = cfpIntroDropStartHeight;
				snapCamera();
			break;

			case eStateDying:
				GameScreen.fpGameFade = 0;

				gameSubState = eStateDyingSaucerCrashing;
				player.startCrashing();

				MissionManager.get().onPlayerDeath();
			break;
		}
	}

	/**
	 * Advances the current state. The intro runs spawners and objects but gives no player control.
	 * Gameplay adds player movement and sound. Dying runs the crash and then respawn or game over.
	 */
	public void updateGameState(){

		int dt = GameApp.fp_deltatime;
		fpGameStateTime += dt;

		switch( gameState ){
			case eStateIntro:

				switch( gameSubState ){
					case eStateIntroScrollDown:
						// The full-screen fade drops at cfpIntroFadeRate and stops at 0.
						GameScreen.fpFullScreenFade -= (int)
						( ( (long)cfpIntroFadeRate * (long)dt ) >> 16 );

						if( GameScreen.fpFullScreenFade <= 0 )
							GameScreen.fpFullScreenFade = 0;

						int endH = GameScreen.tiledLevel.fpPlayerStartY +
						(18 << 16);

						// Eases toward endH with damping over the last 8 units. A constant drop of
						// 25 per second is then added on top, so the player always reaches endH
						// instead of slowing to a crawl.
						player.fpPos[1] = moveValueWithDamping(
						player.fpPos[1],
						endH,
						(int) ( ( cfpIntroDropSpeed *
						(long) dt ) >> 16 ),
						cfpIntroSlowDownRange,
						0x2000 );

						player.fpPos[1] += (int)
						( ( (long)cfpIntroDropSpeed * (long)dt ) >> 16 );

						if( player.fpPos[1] >= endH ){
							GameScreen.fpFullScreenFade = 0;
							nextGameState( eStateGameplay );
							GameSoundManager.playShipVox( 51, true );
						}
					break;
				}

				spawnerManager.process();
				updateGameObjects();

			break;

			case eStateGameplay:

				spawnerManager.process();
				updatePlayerMovement();
				updateGameObjects();

				GameLogic.gameSoundManager.process();

			break;

			case eStateDying:
				switch( gameSubState ){
					case eStateDyingSaucerCrashing:

						updatePlayerCrashing();
						updateGameObjects();

						// Waits fpDelay after the explosion: 1.5 s normally, 4 s on the last life.
						// It then takes a life and either revives the player or, at 0 lives, locks
						// scoring, stops audio, submits the score and shows the game-over dialog.
						int fpDelay = cfpGameOverRespawnTime;
						if( numLives <= 1 )
							fpDelay = cfpGameOverMenuAppearTime;

						if( player.crashState == ObjPlayer.eCrashExploded ){

							if( TiledLevel.fpCameraZoomScale > 32768 ){
							}

							if( player.fpCrashStateTime >= fpDelay ){

								numLives --;
								GameApp.gameScreen.refreshLifeCounter();

								if( numLives == 0 ){
									gameSubState = eStateDyingGameOverMenu;
									scoringLocked = true;

									GameLogic.gameSoundManager.musicStop();
									GameLogic.gameSoundManager.sfxStopAll( 32768 );

									GameApp.ofm.submitScore(
									FrontEnd.level, playerScore );
									GameScreen.pushGameOverDialog();
									GameScreen.fpFullScreenFade = 1 << 16;
								}
								else{
									GameScreen.fpFullScreenFade = 0;
									GameScreen.fpGameFade = 0;

									player.comeBackToLife();
									nextGameState( eStateGameplay );
								}
							}
							else if( player.fpCrashStateTime >=
							(fpDelay - (1 << 17)) ){

								if( numLives == 1 ){
									GameScreen.fpGameFade = (player.fpCrashStateTime -
									(fpDelay - (1 << 17))) >> 1;
								}
								else{
									GameScreen.fpGameFade = 0;
								}
							}
						}
					break;

					case eStateDyingGameOverMenu:
						// The game-over menu eases fpGameFade up to cfpGameOverFadeAmount. While
						// GameScreen.isGameOverSeq is set, it also lowers the full-screen fade
						// toward 0.
						if( GameScreen.fpGameFade < cfpGameOverFadeAmount ){
							GameScreen.fpGameFade += dt;

							GameScreen.fpGameFade = GameScreen.fpGameFade <
							cfpGameOverFadeAmount ? GameScreen.fpGameFade :
							cfpGameOverFadeAmount;
						}

						if( GameScreen.isGameOverSeq ){
							GameScreen.fpFullScreenFade -= dt;
							GameScreen.fpFullScreenFade = GameScreen.fpFullScreenFade < 0 ?
							0 : GameScreen.fpFullScreenFade;
						}
					break;
				}//end switch( gameSubState )
			break;//case eStateDying
		}//end switch( gameState )
	}

	/**
	 * Clamps progress to 0..2000 and steps the difficulty: 0 up to 400, 0.25 below 600, 0.5 below
	 * 800, and 1.0 from 800. Damage is only recomputed from 800 upward, so falling back below 800
	 * keeps the last value.
	 */
	public void incProgress( int inc ){

		progress += inc;

		progress = progress < 0 ? 0 :
		( progress > cProgressMax ? cProgressMax : progress );


		if( progress <= cProgressEasy )
			fpDifficulty = 0;
		else if( progress >= cProgressHard )
			fpDifficulty = FixedPoint.cfpOne;
		else{

			int diff = cProgressHard - cProgressEasy;

			int cappedProgress =
			progress < cProgressHard ? progress : cProgressHard;

			if( cappedProgress < (cProgressEasy + (diff >> 1)) )
				fpDifficulty = FixedPoint.cfpOne >> 2;
			else
				fpDifficulty = FixedPoint.cfpOne >> 1;
		}

		if( progress >= cProgressHard ){

			int diff = progress - cProgressHard;

			// Fraction of the damage ramp reached. For example, progress 1400 gives 600 / 1200 =
			// 0.5, halfway between 1.0 and cfpMaxDamageMultiplier.
			int t = (diff << 16) / (cProgressDamageInc1 - cProgressDamageInc0);

			if( t < 0 )
				t = 0;
			else if( t > (1 << 16) )
				t = (1 << 16);


			fpDamageMultiplier = FixedPoint.linearInterpolate(
			t, FixedPoint.cfpOne, cfpMaxDamageMultiplier );
		}
	}

	/**
	 * Scales vibration by distance from the camera: full strength at 0, none at 64 units. For
	 * example, 16 units away gives 0.75 * amount. Requests out of range do not update
	 * lastVibrateTime, so they do not use up the throttle.
	 */
	public void vibrateAtPos( int[] fpWorldPos, int amount ){

		int distRange = 64 << 16;

		if( (gameTime - lastVibrateTime) >= cMinRepeatVibrateTimeMillis ){

			tempPos[0] = TiledLevel.fpGameCameraX;
			tempPos[1] = TiledLevel.fpGameCameraY;

			int d = VecMath.dist2d( fpWorldPos, tempPos );

			if( d < distRange ){

				int s = FixedPoint.cfpOne -
				(int) ( ( (long) d << 16 ) / (long) distRange );

				amount = ( amount * s ) >> 16;

				FrontEnd.vibrate( amount );

				lastVibrateTime = gameTime;
			}
		}
	}

	public boolean isGameOverPaused(){
		return false;
	}

	/**
	 * Tests bit objClass of the mask. A long shift uses only the low 6 bits, so classes must be in
	 * 0..63.
	 */
	public boolean isForcedAbductionEnabled( int objClass ){
		long flag = (1L << objClass);
		return ( forceAbductClasses & flag ) != 0;
	}

	/**
	 * An all-ones mask (~0, which widens to -1L) is ignored completely. Otherwise it replaces or
	 * clears the forced set. It toggles temporary abductability on matching objects and aborts a
	 * carry of a non-target object unless the chain is down.
	 */
	public void setForcedAbduction( long forceFlags, boolean on ){

		if( forceFlags == ~0 )
			return;

		if( on )
			forceAbductClasses = forceFlags;
		else
			forceAbductClasses = 0;

		Vector v = world.vecObjectList;
		int n = v.size();
		for( int i = 0; i < n; i ++ ){
			GameObj obj = (GameObj) v.elementAt( i );
			long flag = (1L << obj.objClass);

			if( ( flag & forceFlags ) != 0 ){
				obj.setTempAbductable( on );
			}
		}

		if( player.grabbedObj != null &&
		    player.chainState != ObjPlayer.eChainStateDown &&
			!player.grabbedObj.isAbductionTarget ){
				player.abductAbort();
			}
	}

	/**
	 * Both the class bit and the subtype bit must be set. An all-ones subtype mask accepts any
	 * subtype.
	 */
	public boolean isForcedKillEnabled( int objClass, int objSubType ){

		long flag = (1L << objClass);
		boolean classVal = ( forceKillClasses & flag ) != 0;

		flag = (1L << objSubType);
		boolean subTypeVal;
		if( forceKillSubTypes == ~0 )
			subTypeVal = true;
		else
			subTypeVal = ( forceKillSubTypes & flag ) != 0;

		return ( classVal && subTypeVal );
	}

	/**
	 * Returns early on an all-ones class mask. Otherwise it stores the masks, marks matching
	 * objects as kill targets (or clears that mark), and calls setAbductionTarget(-1) on each of
	 * them.
	 */
	public void setForcedKill( long forceClassFlags, long forceSubTypeFlags,
	boolean on ){

		if( forceClassFlags == ~0 )
			return;

		if( on )
			forceKillClasses = forceClassFlags;
		else
			forceKillClasses = 0;

		if( forceSubTypeFlags == ~0 )
			forceKillSubTypes = ~0;
		else{
			if( on )
				forceKillSubTypes = forceSubTypeFlags;
			else
				forceKillSubTypes = 0;
		}

		Vector v = world.vecObjectList;
		int n = v.size();

		for( int i = 0; i < n; i ++ ){
			GameObj obj = (GameObj) v.elementAt( i );
			long classFlag = (1L << obj.objClass);
			boolean classVal;
			if( forceClassFlags == ~0 )
				classVal = true;
			else
				classVal = ( classFlag & forceClassFlags ) != 0;

			long subTypeFlag = (1L << obj.subType);
			boolean subTypeVal;
			if( forceSubTypeFlags == ~0 )
				subTypeVal = true;
			else
				subTypeVal = ( subTypeFlag & forceSubTypeFlags ) != 0;

			if( classVal && subTypeVal ){
				obj.setKillTarget( on );
				obj.setAbductionTarget( -1 );
			}
		}
	}

	/**
	 * Only clears the mask. Objects keep any flags set earlier through setForcedAbduction.
	 */
	public void clearAllForcedAbduction(){
		forceAbductClasses = 0;
	}

	public void clearAllForcedKill(){
		forceKillClasses = 0;
		forceKillSubTypes = 0;
	}

	/**
	 * -1 stands for null, and getObjFromSaveIndex maps it back to null.
	 */
	public static int getObjSaveIndex( GameObj obj ){
		return obj == null ? -1 : obj.allocIndex;
	}

	public static GameObj getObjFromSaveIndex( int idx ){
		if( idx < 0 )
			return null;

		return (GameObj) world.vecObjectList.elementAt( idx );
	}

	/**
	 * The write order defines the save format, and loadState reads it back in the same order. Any
	 * exception stops writing and is swallowed, so callers get no error.
	 */
	public void saveState( DataOutputStream outputStream ){
		try{
			outputStream.writeInt( gameFrames );
			outputStream.writeInt( playerScore );

			outputStream.writeInt( scoringLocked ? 1 : 0 );
			outputStream.writeInt( scoreMultiplier );
			outputStream.writeInt( playerKillChain );
			outputStream.writeInt( fpPlayerKillChainTimer );

			outputStream.writeInt( numLives );
			outputStream.writeInt( progress );
			outputStream.writeInt( fpDifficulty );
			outputStream.writeInt( fpDamageMultiplier );
			outputStream.writeInt( comboMultiplier );
			outputStream.writeInt( comboKillChain );
			outputStream.writeInt( fpComboKillChainTimer );

			//currentDragPosition, initialDragPosition
			//are recalculated dynamically, so not saved
			//tempPos, tempPos2 - same as above

			GameApp.outputStreamWriteIntArray( outputStream, rectVisible );
			GameApp.outputStreamWriteIntArray( outputStream, rectCullSpawner );
			GameApp.outputStreamWriteIntArray( outputStream, rectActivateSpawner );
			GameApp.outputStreamWriteIntArray( outputStream, rectVisibleActual );

			outputStream.writeInt( fpCameraFocusXOffset );
			outputStream.writeInt( fpCameraFocusYOffset );
			outputStream.writeInt( fpCameraClampYOffset );
			outputStream.writeInt( fpScreenShakeAmount );

			outputStream.writeInt( gameState );
			outputStream.writeInt( gameSubState );
			outputStream.writeInt( fpGameStateTime );

			outputStream.writeLong( forceAbductClasses );

			outputStream.writeInt( updateCameraForHelicopter ? 1 : 0 );
			GameApp.outputStreamWriteIntArray( outputStream, helicopterPosition );

			// The object list is refreshed and save indices are assigned before any object or
			// manager state is written.
			world.refreshGameObjList();
			world.setSaveIndices();

			world.saveObjectsFirstPass( outputStream );

			spawnerManager.saveState( outputStream );
			roadManager.saveState( outputStream );
			planeManager.saveState( outputStream );
			world.saveState( outputStream );
			MissionManager.get().saveState( outputStream );
		}
		catch( Exception e ){
		}
	}

	/**
	 * Reads fields in exactly the order saveState wrote them. It then refreshes the score display,
	 * since the HUD is not part of the stream.
	 */
	public void loadState( DataInputStream inputStream ){
		try{
			gameFrames = inputStream.readInt();
			playerScore = inputStream.readInt();

			scoringLocked = ( inputStream.readInt() != 0 );
			scoreMultiplier = inputStream.readInt();

			playerKillChain = inputStream.readInt();
			fpPlayerKillChainTimer = inputStream.readInt();

			numLives = inputStream.readInt();
			progress = inputStream.readInt();
			fpDifficulty = inputStream.readInt();
			fpDamageMultiplier = inputStream.readInt();
			comboMultiplier = inputStream.readInt();
			comboKillChain = inputStream.readInt();
			fpComboKillChainTimer = inputStream.readInt();

			GameApp.inputStreamReadIntArray( inputStream, rectVisible );
			GameApp.inputStreamReadIntArray( inputStream, rectCullSpawner );
			GameApp.inputStreamReadIntArray( inputStream, rectActivateSpawner );
			GameApp.inputStreamReadIntArray( inputStream, rectVisibleActual );

			fpCameraFocusXOffset = inputStream.readInt();
			fpCameraFocusYOffset = inputStream.readInt();
			fpCameraClampYOffset = inputStream.readInt();
			fpScreenShakeAmount = inputStream.readInt();

			gameState = inputStream.readInt();
			gameSubState = inputStream.readInt();
			fpGameStateTime = inputStream.readInt();

			forceAbductClasses = inputStream.readLong();

			updateCameraForHelicopter = ( inputStream.readInt() != 0 );
			GameApp.inputStreamReadIntArray( inputStream, helicopterPosition );

			world.loadObjectsFirstPass( inputStream );

			spawnerManager.loadState( inputStream );
			roadManager.loadState( inputStream );
			planeManager.loadState( inputStream );
			world.loadState( inputStream );
			MissionManager.get().loadState( inputStream );

			GameApp.gameScreen.setScoreText( playerScore );
		}
		catch( Exception e ){
		}
	}

	/**
	 * Formats the number with comma thousands separators. Each group below the top one goes
	 * through GameApp.formatNumber with width 3 and '0'. For example, 1234567 builds ",567", then
	 * ",234,567", then "1,234,567". Zero gives "0" and negative numbers give an empty string.
	 */
	public static String formatNumber( int n ){

		String str;

		if( n == 0 ){
			str = "0";
		}
		else{
			int r;
			str = "";

			while( n > 0 ){
				r = ( n % 1000 );
				if( n >= 1000 ){
					str = "," + GameApp.formatNumber(
						r, 3, '0' ) + str;
				}
				else{
					str = "" + r + str;
				}

				n = ( n - r ) / 1000;
			}
		}

		return str;
	}

	/**
	 * Saving is allowed during gameplay and during the crash, but not in the intro, the game-over
	 * menu or before a game starts.
	 */
	public boolean canSave(){

		return( 
			gameState == eStateGameplay ||
			( ( gameState == eStateDying ) &&
			( gameSubState != eStateDyingGameOverMenu ) ) );
	}
}

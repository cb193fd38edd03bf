/*
 * Runs rocket, shell and missile projectiles whose per-subType settings come from a static table
 * indexed by the eData constants. spawn passes a direction and an object ID to ignore through
 * static fields into initNewObj, which scales speed and burn time by difficulty and sets flame,
 * smoke and heat-seeking behaviour. During the propelled phase each frame trails smoke, can steer
 * toward the player, and tests the ray it travelled for hits, which explode and delete it. After
 * the burn runs out it falls under gravity, stops colliding, fades and is deleted. Rendering adds
 * an additive flame sprite behind the body while it is propelled.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ObjRocket extends GameObj {

	public static final int
		eFlagHasFlame = 0x1,
		eFlagIsHeatSeeking = 0x2,

		cfpRocketMass = FixedPoint.stringToFP( "0.01" ),
		cfpFlameScale = FixedPoint.stringToFP( "0.3" ),
		cfpFlameOffset = FixedPoint.stringToFP( "2.2" ),

		cfpHeatSeekingRotSpeedFast = 33554432,
		cfpHeatSeekingRotSpeedSlow = 8388608,
		cfpHeatSeekingRotDecellRate = 134217728,


		eDataAnimSet = 0,
		eDataScale = 1,
		eDataSpeed = 2,
		eDataPropelTime = 3,
		eDataDamage = 4,
		eDataSmokeFX = 5,
		eDataSmokeSpawnRate = 6,
		eDataSmokeSpawnOffset = 7,
		eDataFlags = 8,
		eDataBlastType = 9,
		eDataSFXMin = 10,
		eDataSFXMax = 11,

		eTypeRocketLauncher = 0,
		eTypeTank = 1,
		eTypeHeli = 2,
		eTypeMissile = 3,
		eTypeFighterJet = 4,
		eTypeMissileSpecial = 5,
		eTypeHeliWeak = 6,
		eNumTypes = 7
	;

	/**
	 * One row per eType subtype, read with the eData column constants, so column order must match
	 * those indices; fixed-point values use 65536 as 1.0.
	 */
	public static int[][] data = {
		{
			33, // animset
			65536/2, // scale
			65536*30, // launch speed
			65536*2, // propel time (2 seconds)
			65536*8, // damage
			10, // smoke fx
			65536*30,
			65536*2,
			eFlagHasFlame, // flags
			8,
			25,
			25
		}, {
			40, // animset
			65536, // scale
			65536*60, // launch speed
			65536, // propel time ( one second )
			65536*16, // damage
			11, // smoke fx
			65536*60,
			65536*4,
			0, // flags
			3,
			21,
			21
		}, {
			33, // animset
			65536, // scale
			65536*50, // launch speed
			65536*2, // propel time ( 2 seconds )
			65536*8, // damage
			10, // smoke fx
			65536*30,
			65536*2,
			eFlagHasFlame | eFlagIsHeatSeeking, // flags
			4,
			25,
			25
		}, {
			33, // animset
			65536, // scale
			65536*40, // launch speed
			65536*2, // propel time ( 2 seconds )
			65536*8, // damage
			10, // smoke fx
			65536*30,
			65536*2,
			eFlagHasFlame | eFlagIsHeatSeeking, // flags
			8,
			21,
			21
		}, {
			33, // animset
			65536, // scale
			65536*75, // launch speed
			65536, // propel time ( one second )
			65536*10, // damage
			10, // smoke fx
			65536*30,
			65536*2,
			eFlagHasFlame | eFlagIsHeatSeeking, // flags
			4,
			25,
			25
		}, {
			33, // animset
			65536*2, // scale
			65536*100, // launch speed
			65536*2, // propel time ( 2 seconds )
			65536*100, // damage
			10, // smoke fx
			65536*30,
			65536*2,
			eFlagHasFlame | eFlagIsHeatSeeking, // flags
			4,
			21,
			21
		}, {
			33, // animset
			65536, // scale
			65536*50, // launch speed
			65536*2, // propel time ( 2 seconds )
			65536*8, // damage
			10, // smoke fx
			65536*30,
			65536*2,
			eFlagHasFlame | eFlagIsHeatSeeking, // flags
			7,
			25,
			25
		}
	};


	/**
	 * Taken from the row's flags at init and saved, so a loaded rocket keeps them.
	 */
	public boolean
		doFlame,
		isHeatSeeking;

	public int
		ignoreObjID,
		fpPropelTime,
		smokeFX,
		fpSmokeSpawnTimer,
		fpSmokeSpawnTime,
		fpSmokeSpawnOffset,
		fpDamage,
		fpHeatSeekingRotSpeed;

	// visual effects
	public AnimSprite sprFlame = new AnimSprite();

	public void reset() {
		super.reset();
		fpSmokeSpawnTimer = 0;
	}

	public void removeRefs( boolean pool ) {
		super.removeRefs( pool );
		// attempt to let garbage collection do its job:
		if ( pool == false ){
			sprFlame = null;
		}
	}

	public void initNewObj() {

		int[] data = ObjRocket.data[ subType ];
		objType = eTypeProjectile;
		animSet = data[ eDataAnimSet ];
		animState = eAnimStateNone;
		setAnimState( eAnimStateIdle );
		initExtents( false );
		setAIState( eAIStateIdle );
		fpScale = data[ eDataScale ];

		int speed = data[ eDataSpeed ];
		// Difficulty scales speed up and propel time down by the same factor, so burn distance
		// stays about the same: with difficulty 0.5 a speed of 30 becomes 45 and a 2 second burn
		// becomes about 1.33 seconds.
		int fpDifficultyScale = ( 65536 + game.fpDifficulty );
		speed = (int)( ((long)speed*(long)fpDifficultyScale) >> 16 );
		fpVel[ 0 ] = (int)( ((long)spawnDir[ 0 ]*(long)speed) >> 16 );
		fpVel[ 1 ] = (int)( ((long)spawnDir[ 1 ]*(long)speed) >> 16 );
		fpPropelTime = data[ eDataPropelTime ];
		fpPropelTime = (int)( ((long)fpPropelTime<<16)/(long)( fpDifficultyScale ) );
		fpDamage = data[ eDataDamage ];
		fpSmokeSpawnOffset = data[ eDataSmokeSpawnOffset ];
		smokeFX = data[ eDataSmokeFX ];
		// Converts a spawn rate per second into a fixed-point interval: 2^32 divided by 30 in
		// fixed point gives 65536/30, about 2184, which is roughly 0.033 seconds between smoke
		// puffs.
		fpSmokeSpawnTime = (int)( ( 0x100000000L )/(long)data[ eDataSmokeSpawnRate ] );
		// spawnDir must already hold the launch direction, which spawn sets before calling
		// initNewObj.
		setRotToPointInDirection( spawnDir );

		int flags = data[ eDataFlags ];
		doFlame = ( ( flags&eFlagHasFlame ) != 0 );
		isHeatSeeking = ( ( flags&eFlagIsHeatSeeking ) != 0 );
		fpHeatSeekingRotSpeed = cfpHeatSeekingRotSpeedFast;
		ignoreObjID = spawnIgnoreObjID;

		// visual effects
		if ( doFlame ) {
			ImageSequence gfxFlame = GameScreen.effects.getImageSequence( Effects.eEffectOnFire );
			sprFlame.startAnim( gfxFlame, 0, true, false, false, 65536 );
		}

		// Clears bits 0x300 of the collision mask for the fighter jet and both helicopter rocket
		// types.
		if ( subType == eTypeFighterJet || subType == eTypeHeli || subType == eTypeHeliWeak ) { // hack - exclude flags
			collideTypeFlags &= ~0x300;
		}

	}

	/**
	 * Static hand-off from spawn to initNewObj; only valid during that call and overwritten by the
	 * next spawn.
	 */
	private static int[] spawnDir;
	private static int spawnIgnoreObjID;
	public static ObjRocket spawn( int _subType, int[] fpPos, int[] fpDir, int ignoreObjID ) {
		GameObj obj = world.allocateGameObj( eObjRocket );
		spawnDir = fpDir;
		spawnIgnoreObjID = ignoreObjID;
		obj.initNewObj( fpPos, null, _subType );
		if ( obj != null ) {
			int sfxMin = data[ _subType ][ eDataSFXMin ];
			int sfxMax = data[ _subType ][ eDataSFXMax ];
			// A minimum sound ID of -1 means no launch sound; otherwise a random ID from the
			// inclusive min to max range is played at the rocket.
			if ( sfxMin != -1 ) {
				int sfx = GameLogic.randRange( sfxMin, sfxMax );
				GameSoundManager.sfxPlayObject( obj, sfx );
			}
		}
		return (ObjRocket)obj;
	}

	protected void aiUpdateStateIdle() {

		int dt = GameApp.fp_deltatime;

		// accelerate only if we have more time
		if ( fpPropelTime > 0 ) {
			fpPropelTime -= dt;
			fpPropelTime = ( fpPropelTime > 0 ? fpPropelTime : 0 );

			updateFX();

			if ( isHeatSeeking ) { updateHeatSeeking(); }

		} else {
			int fpGravity = 65536*50;
			// Unpropelled fall: 50 units per second squared of downward velocity, with the sprite
			// rotated to follow its velocity.
			fpVel[ 1 ] += (int)( ((long)fpGravity*(long)dt) >> 16 );
			applyDrag();
			setRotToPointInVelDirection();
			// The fade drops by 1.0 per second and the rocket is deleted when it reaches zero.
			fpFadeAlpha -= dt;
			if ( fpFadeAlpha <= 0 ) {
				requestDelete();
			}
		}

	}

	private void updateFX() {
		int dt = GameApp.fp_deltatime;

		fpSmokeSpawnTimer -= dt;
		if ( fpSmokeSpawnTimer <= 0 ) {
			fpSmokeSpawnTimer = fpSmokeSpawnTime;
			int[] offsetPos = tempPos;
			VecMath.norm2d( offsetPos, fpVel );
			// Places the puff behind the rocket along its velocity: moving right with an offset of
			// 2 puts the smoke 2 units to the left of fpPos.
			offsetPos[ 0 ] = fpPos[ 0 ] + (int)( ((long)offsetPos[ 0 ]*(long)-fpSmokeSpawnOffset) >> 16 );
			offsetPos[ 1 ] = fpPos[ 1 ] + (int)( ((long)offsetPos[ 1 ]*(long)-fpSmokeSpawnOffset) >> 16 );
			GameScreen.effects.create( smokeFX, 1, offsetPos, 65536 );
		}
	}

	public void process() {
		// Collisions are tested only while propelled, and before the base update, so a spent
		// rocket falls through everything.
		if ( fpPropelTime > 0 ) {
			if ( testCollision() ) {
				doExplosionFX();
				requestDelete();
				return;
			}
		}
		super.process();
	}

	private boolean testCollision() {

		CollRequest req = tempReq;
		req.set( CollRequest.cReqBullet, collideTypeFlags, ignoreObjID );
		// Tests the segment from the last position to the current one, so fast rockets cannot skip
		// past thin targets; ignoreObjID keeps the launcher from being hit.
		boolean ret = world.testRay( req, fpLastPos, fpPos );

		GameObj hitObj = req.hitObj;
		if ( hitObj != null ) {
			// Both objects record each other as the last thing they collided with.
			storeLastCollidedObjDetails( hitObj );
			hitObj.storeLastCollidedObjDetails( this );
		}

		return ret;
	}

	protected void updateAnimation() {
		super.updateAnimation();

		// do flame animation
		if ( !hidden && sprFlame != null && doFlame ) {

			int dt = GameApp.fp_deltatime;
			// The flame animation follows the same animation speed scaling as the body.
			if ( fpAnimScaleRate != 65536 ) {
				dt = (int)( ((long)dt * (long)fpAnimScaleRate) >> 16 );
			}

			sprFlame.animate( dt );
		}

	}

	public void paint( Graphics g ) {
		TiledLevel.worldToScreenPos( tempPos, fpPos );
		animSprite.flipped = !facingRight;
		animSprite.fpRot = fpRot;
		animSprite.fpScale = (int)( ((long)fpScale*(long)TiledLevel.fpCameraZoomScale) >> 16 );
		// Alpha goes into the top byte of the tint: full opacity at 1.0 or more, otherwise a fade
		// of 0.5 gives about 127.
		animSprite.tintColor = tintColor|( fpFadeAlpha >= 65536 ? 0xFF000000 : ( (fpFadeAlpha*255) >> 16 )<<24 );
		animSprite.blendMode = Effects.eBlendNormal;

		animSprite.paint( g, tempPos[ 0 ], tempPos[ 1 ] );

		// see if we need to draw any fx
		if ( doFlame ) {
			if ( fpPropelTime > 0 ) {
				// The flame sits 2.2 units behind the rocket's centre along its rotated axis, is
				// turned a quarter turn back from the body and drawn additively, and only while
				// propelled.
				transformPointX( tempPos2, -cfpFlameOffset );
				TiledLevel.worldToScreenPos( tempPos, tempPos2 );

				sprFlame.flipped = animSprite.flipped;
				sprFlame.fpRot = ( animSprite.fpRot-4194304 )&0xffffff;
				sprFlame.fpScale = (int)( ((long)cfpFlameScale*(long)TiledLevel.fpCameraZoomScale) >> 16 );
				sprFlame.tintColor = -1;
				sprFlame.blendMode = Effects.eBlendAdd;

				sprFlame.paint( g, tempPos[ 0 ], tempPos[ 1 ] );
			}
		}
	}

	private void doExplosionFX() {

		// Tank shells get black smoke and a smaller 0.75-scale blast; other subtypes share the
		// default look.
		if ( subType == eTypeTank ) { // tank shell explosion
			// bang fx
			GameScreen.effects.create( Effects.ePresetBlackSmokeCloud, 4, fpPos, 65536*2 );
			GameScreen.effects.create( Effects.ePresetLargeExplosion, 1, fpPos, 3*65536/4 );
		} else { // default explosion
			// bang fx
			GameScreen.effects.create( Effects.ePresetSmokeCloud, 4, fpPos, 65536*2 );
			GameScreen.effects.create( Effects.ePresetLargeExplosion, 1, fpPos, 65536 );
		}

		// The blast type comes from the subtype's table row, and the launcher stays excluded from
		// the damage area.
		ObjBlastRadius.spawn( data[subType][ eDataBlastType ], fpPos, ignoreObjID );

		// play sounds
		int sfx = GameLogic.randRange( 1, 3 );
		SoundBank.sfxPlay( sfx, false, 100, 0 );

	}

	/**
	 * Uses the same difficulty scaling as initNewObj, so callers can aim using the speed the
	 * rocket will actually launch at.
	 */
	public static int getLaunchSpeed( int subType ) {
		int speed = data[ subType ][ eDataSpeed ];
		return (int)( ((long)speed*(long)( 65536 + game.fpDifficulty )) >> 16 );
	}

	public void updateHeatSeeking() {
		int dt = GameApp.fp_deltatime;
		int speed = data[ subType ][ eDataSpeed ];

		// Turn rate drops from the fast value by DecellRate per second and stops at the slow
		// value, so the rocket steers hard just after launch and wider later.
		fpHeatSeekingRotSpeed -= (int)( ((long)cfpHeatSeekingRotDecellRate*(long)dt) >> 16 );
		fpHeatSeekingRotSpeed = ( fpHeatSeekingRotSpeed > cfpHeatSeekingRotSpeedSlow ? fpHeatSeekingRotSpeed : cfpHeatSeekingRotSpeedSlow );

		// get player direction
		if ( subType != eTypeMissileSpecial && fpAIStateTime >= 65536/2 ) {
			tempPos[ 0 ] = game.player.fpPos[ 0 ] - fpPos[ 0 ];
			tempPos[ 1 ] = game.player.fpPos[ 1 ] - fpPos[ 1 ];
			VecMath.norm2d( tempPos, tempPos );
		} else {
			getInterceptDirection( tempPos, fpPos, speed, game.player.fpPos, game.player.fpVel );
		}
		// asin gives an angle on the right half; for a leftward x it is mirrored across a half
		// turn, and the mask wraps the result into the 0x1000000 angle range.
		int dirRot = FixedPoint.asinLut( tempPos[ 1 ] );
		if ( tempPos[ 0 ] < 0 ) {
			dirRot = 8388608 - dirRot;
		}
		dirRot = dirRot&0xffffff;

		// get max rotation speed for this frame
		int rotSpeed = (int)( ((long)fpHeatSeekingRotSpeed*(long)dt) >> 16 );

		// rotate towards player
		fpRot = GameLogic.moveAngle( fpRot, dirRot, rotSpeed );

		// get direction
		int dirY = FixedPoint.sinLut( fpRot );
		// Adding a quarter turn to sinLut gives the cosine, so the velocity is the table speed
		// along the new heading.
		int dirX = FixedPoint.sinLut( fpRot+4194304 );

		// apply direction
		fpVel[ 0 ] = (int)( ((long)speed*(long)dirX) >> 16 );
		fpVel[ 1 ] = (int)( ((long)speed*(long)dirY) >> 16 );
	}

	// save rocket state
	public void saveState( DataOutputStream outputStream ) throws IOException {
		super.saveState( outputStream );
		// Written in the same order loadState reads them back, after the base data.
		outputStream.writeInt( fpPropelTime );
		outputStream.writeInt( fpDamage );
		outputStream.writeInt( smokeFX );
		outputStream.writeInt( fpSmokeSpawnTimer );
		outputStream.writeInt( fpSmokeSpawnTime );
		outputStream.writeInt( fpSmokeSpawnOffset );
		outputStream.writeInt( doFlame ? 1 : 0 );
		outputStream.writeInt( isHeatSeeking ? 1 : 0 );
		outputStream.writeInt( fpHeatSeekingRotSpeed );
		outputStream.writeInt( ignoreObjID );
	}
	// load rocket state
	public void loadState( DataInputStream inputStream ) throws IOException {
		super.loadState( inputStream );
		fpPropelTime = inputStream.readInt();
		fpDamage = inputStream.readInt();
		smokeFX = inputStream.readInt();
		fpSmokeSpawnTimer = inputStream.readInt();
		fpSmokeSpawnTime = inputStream.readInt();
		fpSmokeSpawnOffset = inputStream.readInt();
		doFlame = ( inputStream.readInt() != 0 );
		isHeatSeeking = ( inputStream.readInt() != 0 );
		fpHeatSeekingRotSpeed = inputStream.readInt();
		ignoreObjID = inputStream.readInt();
	}

}

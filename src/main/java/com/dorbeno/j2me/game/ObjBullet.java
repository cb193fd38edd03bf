/*
 * Implements short-lived bullets. spawn stores the direction in a static, allocates a bullet and
 * initialises it; initNewObj reads that static and the subtype's row of data to set velocity,
 * lifetime and damage. Each idle update counts the lifetime down, fades the bullet over the last
 * quarter, and casts a ray from the last position to the current one. An object hit takes damage
 * scaled one way for the player and another for everything else. A level hit spawns sparks or
 * debris by material, with a sound. Any hit or expiry deletes the bullet.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ObjBullet extends GameObj
{
	/**
	 * Multipliers applied to fpDamage at impact: 0.38 when the target is the player and 4 for any
	 * other object.
	 */
	public final static int cfpGlobalPlayerDamageScale = FixedPoint.stringToFP("0.38");
	public final static int cfpGlobalObjDamageScale = FixedPoint.stringToFP("4");

	public static final int eTypeShotgun = 0;
	public static final int eTypePistol = 1;
	public static final int eTypeHeli = 2;

	public static final int eDataAnimSet = 0;
	public static final int eDataSpeedMin = 1;
	public static final int eDataSpeedMax = 2;
	public static final int eDataLifeTime = 3;
	public static final int eDataDamage = 4;

	/**
	 * One row per subtype, indexed by the eData constants. The speeds come from stringToFP, and
	 * lifetime and damage are raw values in the same fixed-point format.
	 */
	public static int data[][] =
	{
		{ 32, FixedPoint.stringToFP("45"), FixedPoint.stringToFP("55"), 32768, 327680},
		{ 32, FixedPoint.stringToFP("60"), FixedPoint.stringToFP("60"), 65536, 983040},
		{ 32, FixedPoint.stringToFP("120"), FixedPoint.stringToFP("120"), 65536, 327680}, // heli
	};

	public int fpLifeTime;
	public int fpDamage;
	
	/**
	 * Hand-off from spawn to initNewObj, shared by all bullets; it is only meaningful during a
	 * spawn call.
	 */
	private static int[] spawnDir;
	
	public ObjBullet()
	{
		super();
	}
	
	public void reset()
	{
		super.reset();
	}

	// this gets called after the object properties are set
	public void initNewObj()
	{
		int[] d = data[subType];
		
		objType = eTypeProjectile;
		animSet = d[eDataAnimSet];
		
		animState = eAnimStateNone;
		setAnimState(eAnimStateIdle);
		initExtents(false);
		setAIState(eAIStateIdle);

		// A difficulty of 0.5 in fixed point gives a scale of 1.5.
		int gameSpeedScale = game.fpDifficulty + 65536;
		int speed = GameLogic.randRange(d[eDataSpeedMin], d[eDataSpeedMax]);
		// For example, a pistol speed of 60 at scale 1.5 becomes 90.
		speed = (int)(((long)speed * gameSpeedScale) >> 16);
		
		// The direction is multiplied per component, so a unit vector (ObjCop normalises its aim
		// first) yields a velocity whose magnitude is the speed.
		fpVel[0] = (int)(((long)spawnDir[0] * speed) >> 16);
		fpVel[1] = (int)(((long)spawnDir[1] * speed) >> 16);
		
		fpLifeTime = d[eDataLifeTime];
		// Dividing by the same scale that raised the speed keeps the travel distance roughly
		// constant. For example, 65536 at scale 1.5 becomes 43690.
		fpLifeTime = (int)(((long)fpLifeTime << 16) / gameSpeedScale);
																																											
		fpDamage = d[eDataDamage];
		
		setRotToPointInDirection(spawnDir);
		
		tintColor = 5263440;
	}

	public static ObjBullet spawn(int type, int[] pos, int[] dir)
	{
		GameObj obj = world.allocateGameObj(eObjBullet);
		
		// Must be assigned before initNewObj runs below, because initNewObj reads it.
		spawnDir = dir;
		
		obj.initNewObj(pos, null, type);
		// The cast relies on the allocator returning an ObjBullet for eObjBullet.
		return (ObjBullet)obj;
	}
	
	public void paint(Graphics g)
	{
		TiledLevel.worldToScreenPos(tempPos, fpPos);
		
		animSprite.flipped = !facingRight;
		animSprite.fpRot = fpRot;
		
		// The sprite scale follows the camera zoom, so bullets shrink and grow with the view.
		animSprite.fpScale = (int)(((long)fpScale * TiledLevel.fpCameraZoomScale) >> 16);
		
		// Full fade or above gives an opaque top byte. Otherwise alpha is fade×255 shifted down 16
		// bits: a fade of 32768 gives 127 (0x7F).
		animSprite.tintColor = tintColor | (fpFadeAlpha >= 65536 ? 0xFF000000 : (((((fpFadeAlpha * 255) >> 16)) << 24)));
		// Additive blending makes the tinted sprite brighten what lies under it.
		animSprite.blendMode = Effects.eBlendAdd;
		animSprite.paint(g, tempPos[0], tempPos[1]);
	}

	protected void aiUpdateStateIdle()
	{
		// Frame-time countdown; reaching zero or below deletes the bullet before any ray test.
		fpLifeTime -= GameApp.fp_deltatime;
		
		if (fpLifeTime <= 0)
		{
			requestDelete();
		}
		else
		{
			final int cFadeTime = 16384; // 25%
			if (fpLifeTime < cFadeTime)
				fpFadeAlpha = fpLifeTime << 2;
			
			// The shared request object is reset for each test and not kept beyond this update.
			CollRequest amCollReq = tempReq;
			amCollReq.set(CollRequest.cReqBullet, -1, uid);
			
			int[] pt = null;
			boolean removeSelf = false;
			boolean temp;
			
			// Testing the whole segment travelled this frame keeps fast bullets from passing
			// through thin objects.
			temp = world.testRay(amCollReq, fpLastPos, fpPos);
			
			if (temp)
			{
				removeSelf = true;
				
				if (amCollReq.inSolidSpace)
					pt = fpPos;
				else
					pt = amCollReq.fpHitPos;

				GameObj obj = amCollReq.hitObj;

				if (obj != null)
				{
					int type = obj.objClass;

					// the player and other objects use different damage scales
					int damage = (type == eObjPlayer) ? (int)(((long)fpDamage * cfpGlobalPlayerDamageScale) >> 16) : (int)(((long)fpDamage * cfpGlobalObjDamageScale) >> 16);

					obj.inflictPointDamage(damage, true, false, false, amCollReq.fpHitPos);

					// Both sides record the collision, each naming the other.
					storeLastCollidedObjDetails(obj);
					obj.storeLastCollidedObjDetails(this);
				}
				else
				{
					// The material at the hit point picks the effect. Every branch picks sound 10
					// or 11; tarmac gives sparks (neon about one time in four), and every other
					// material gives boulder debris.
					int tile = TiledLevel.getMaterial(amCollReq.fpHitPos);
					int soundID;
					
					switch(tile)
					{
						case eMaterialTarmac:
						{
							soundID = GameLogic.randRange(10, 11);

							boolean pick = ((GameLogic.randRange(0, 3) == 0));

							GameScreen.effects.create(pick ? Effects.ePresetNeonSpark : Effects.ePresetFireySpark, 4, amCollReq.fpHitPos, 65536);
							
							break;
						}
						case eMaterialGrass:
						case eMaterialDesert:
						{
							soundID = GameLogic.randRange(10, 11);
							
							ObjDebris.spawn(ObjDebris.eTypeBoulder, 4, amCollReq.fpHitPos, 0, 0, 21845, -1);
							
							break;
						}
						default:
						{
							soundID = GameLogic.randRange(10, 11);
							
							ObjDebris.spawn(ObjDebris.eTypeBoulder, 4, amCollReq.fpHitPos, 0, 0, 21845, -1);
							
							break;
						}
					}

					SoundBank.sfxPlay(soundID, false, 100, 0);
					// Every level hit, whatever the material, ends with the sound and a small dust
					// burst.
					GameScreen.effects.create(Effects.ePresetDustExplosion, 1, amCollReq.fpHitPos, 21845);
				}
			}

			if (removeSelf)
			{
				requestDelete();
			}
		}
	}
	
	public void saveState(DataOutputStream out) throws IOException
	{
		super.saveState(out);

		// The write order must match loadState: lifetime, then damage.
		out.writeInt(fpLifeTime);
		out.writeInt(fpDamage);
	}
	
	public void loadState(DataInputStream in) throws IOException
	{
		super.loadState(in);

		fpLifeTime = in.readInt();
		fpDamage = in.readInt();
	}
}

package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.openfeint.api.R;

// The game's sounds on top of SoundBank: the id table, sounds placed by the
// objects' positions, looping sounds requested every frame, the music wanted
// in game, the saucer's voice and the people's voices.
public class GameSoundManager
{
	// music tracks, by SoundBank music index
	private static final int cMusicGame = 1;
	private static final int[] cMusicFiles =
	{
		R.raw.menumusic,		// 0 front end
		R.raw.gamemusic,		// 1 in game
		R.raw.gameover,			// 2 game over
	};
	private static final int[] cMusicVolume = { 100, 75, 100 };		// the game music sits under the effects and voices

	// sound ids are the SoundBank sfx indices, also used directly by the game
	private static final int cNumSfx = 184;
	private static final int[][] cSfxFiles =
	{
		{ 0, R.raw.button },
		{ 1, R.raw.explosion_small },
		{ 2, R.raw.explosion_medium },
		{ 3, R.raw.explosion_large },
		{ 4, R.raw.impact_building_knock_01 },			// object destroyed
		{ 5, R.raw.fire_loop },							// loop: burning rubble
		{ 6, R.raw.impact_bodycrush_01 },				// body crushed / bullet in flesh
		{ 10, R.raw.impact_stone_01 },					// stone or ground hit
		{ 11, R.raw.impact_stone_02 },
		{ 12, R.raw.impact_rockonground_medium },		// boulder breaks
		{ 13, R.raw.impact_rockonground_large },
		{ 15, R.raw.impact_building_collapse_01 },		// bridge segment falls
		{ 17, R.raw.impact_vehiclecrashbuilding_01 },	// vehicle wrecked
		{ 19, R.raw.impact_vehicledroponvehicle_01 },	// metal dented
		{ 21, R.raw.tank_01 },							// tank shell / missile launch
		{ 23, R.raw.pistol_01 },
		{ 25, R.raw.rocketlauncher_01 },
		{ 27, R.raw.ship_claw_extend_start },
		{ 28, R.raw.ship_claw_extend_stop },
		{ 29, R.raw.ship_claw_retract_start },
		{ 30, R.raw.ship_claw_retract_stop },
		{ 31, R.raw.ship_clawgrab_metal_01 },
		{ 33, R.raw.ship_clawgrab_stone_01 },
		{ 35, R.raw.ship_explode_01 },
		{ 41, R.raw.powerup_pickup },
		{ 47, R.raw.ship_vox_death },
		{ 48, R.raw.ship_vox_hurt_01 },
		{ 51, R.raw.ship_vox_readyprobe },
		{ 55, R.raw.shotgun_01 },
		{ 59, R.raw.billboard_rip },
		{ 60, R.raw.bullet_impact_01 },					// bullet on metal
		{ 61, R.raw.bullet_impact_02 },
		{ 63, R.raw.casino },							// loop
		{ 64, R.raw.cow_01 },
		{ 66, R.raw.electric_shock_loop },				// neon sign sparks
		{ 67, R.raw.generic_vehicle_01 },				// loop: car engine
		{ 70, R.raw.glass_bottle_smash_01 },
		{ 72, R.raw.goat_01 },
		{ 74, R.raw.helicopter },						// loop
		{ 75, R.raw.impact_softobject_metal_01 },		// small metal clank
		{ 80, R.raw.neon_rip },
		{ 81, R.raw.pig_01 },
		{ 84, R.raw.power_station },					// loop
		{ 85, R.raw.ship_clawgrab_soft_01 },
		{ 87, R.raw.impact_softobject_stone_01 },		// hay bail bursts
		{ 89, R.raw.tank_drive },						// loop
		{ 90, R.raw.tank_turret },
		{ 91, R.raw.civilian_male_falling_01 },
		{ 92, R.raw.civilian_male_lookingup_01 },
		{ 93, R.raw.civilian_male_lookingup_02 },
		{ 94, R.raw.civilian_male_run_01 },
		{ 95, R.raw.civilian_male_run_02 },
		{ 96, R.raw.civilian_male_pickedup_01 },
		{ 97, R.raw.civilian_male_pickedup_02 },
		{ 98, R.raw.civilian_male_run_aargh01 },
		{ 104, R.raw.civilian_female_falling_01 },
		{ 105, R.raw.civilian_female_lookingup_01 },
		{ 106, R.raw.civilian_female_lookingup_02 },
		{ 107, R.raw.civilian_female_run_01 },
		{ 108, R.raw.civilian_female_pickedup_01 },
		{ 109, R.raw.civilian_female_pickedup_02 },
		{ 111, R.raw.police_into_radio_01 },
		{ 112, R.raw.police_into_radio_02 },
		{ 113, R.raw.police_shooting_01 },
		{ 114, R.raw.police_shooting_02 },
		{ 115, R.raw.army_shooting_01 },
		{ 116, R.raw.army_shooting_02 },
		{ 117, R.raw.army_shooting_03 },
		{ 118, R.raw.army_successful_hit01 },
		{ 119, R.raw.army_successful_hit02 },
		{ 126, R.raw.ship_suction },
		{ 127, R.raw.ship_energy_regain },
		{ 129, R.raw.impact_building_damage_01 },
		{ 132, R.raw.impact_building_collapse_01 },
		{ 134, R.raw.farmer_pickedup_by_ufo },
		{ 135, R.raw.farmer_shooting_01 },
		{ 136, R.raw.farmer_shooting_02 },
		{ 137, R.raw.farmer_shooting_03 },
		{ 138, R.raw.redneck_pickedup_by_ufo },
		{ 139, R.raw.redneck_taunt },
		{ 140, R.raw.redneck_confused },
		{ 141, R.raw.redneck_run },
		{ 143, R.raw.ship_hardobject_crash_01 },
		{ 144, R.raw.scrape_01 },						// loop
		{ 146, R.raw.cow_thrown },
		{ 147, R.raw.goat_thrown },
		{ 148, R.raw.pig_thrown },
		{ 149, R.raw.splat },							// animal dies
		{ 150, R.raw.ship_vox_victory_01 },
		{ 151, R.raw.ship_vox_victory_02 },
		{ 152, R.raw.ship_vox_victory_03 },
		{ 153, R.raw.ship_vox_victory_04 },
		{ 154, R.raw.ship_vox_laughter_01 },
		{ 155, R.raw.ship_vox_anothervictim },
		{ 156, R.raw.ship_vox_ihunger },
		{ 157, R.raw.ship_vox_run },
		{ 158, R.raw.ship_vox_submit },
		{ 162, R.raw.ship_vox_donut },
		{ 163, R.raw.ship_vox_bacon },
		{ 164, R.raw.ship_vox_burn },
		{ 165, R.raw.ship_vox_grabatron },
		{ 166, R.raw.ship_vox_crush },
		{ 167, R.raw.ship_vox_fools },					// soldier abducted
		{ 169, R.raw.ship_vox_brains },					// scientist abducted
		{ 171, R.raw.ship_vox_boom },
		{ 174, R.raw.score_big },
		{ 175, R.raw.score_massive },
		{ 176, R.raw.score_mega },
		{ 178, R.raw.vehicle_fighterjet },				// loop
		{ 179, R.raw.pickup_armour },
		{ 180, R.raw.pickup_powerclaw },
		{ 181, R.raw.multiplier_01 },
		{ 182, R.raw.multiplier_02 },
		{ 183, R.raw.multiplier_03 },
	};

	// sounds the objects request every frame while they last; each plays as one loop
	private static final int[] cLoopSfx = { 5, 63, 67, 74, 84, 89, 144, 178 };
	private static final int cfpLoopFadeTime = 0x2000;

	private static final int[] cStreakVox = { 150, 151, 152, 153, 154 };
	private static final int[] cAbductionVox = { 155, 156, 157, 158 };

	// stereo: a sound half a screen or more to one side keeps 40% on the other speaker
	private static final int cfpPanDepth = 0x9999;

	private static final int cRetriggerMillis = 60;		// the same one-shot only restarts within this time when louder
	private static final int cShipVoxGapMillis = 4000;	// the saucer's remarks are at least this far apart
	private static final int cVoiceGapMillis = 2000;	// people's voices are at least this far apart

	private static boolean paused = false;

	private static int musicTrack = cMusicGame;

	// loudest request of each loop this frame, and the volumes it plays at
	private static int[] loopReqVolL = new int[cLoopSfx.length];
	private static int[] loopReqVolR = new int[cLoopSfx.length];
	private static int[] loopVolL = new int[cLoopSfx.length];
	private static int[] loopVolR = new int[cLoopSfx.length];

	// who started each one-shot, when, and how loud
	private static GameObj[] sfxOwner = new GameObj[cNumSfx];
	private static long[] sfxStartTime = new long[cNumSfx];
	private static int[] sfxStartVol = new int[cNumSfx];

	private static int shipVox = -1;
	private static long shipVoxTime;
	private static int lastStreakVox = -1;
	private static int lastAbductionVox = -1;

	private static int voice = -1;
	private static long voiceNextTime;
	private static GameObj lastSpotter;

	// set by calcVolumes()
	private static int volL;
	private static int volR;

	public static void load()
	{
		SoundBank.musicSetFiles(cMusicFiles);

		int[] files = new int[cNumSfx];
		for (int i = 0; i < cSfxFiles.length; i++)
		{
			files[cSfxFiles[i][0]] = cSfxFiles[i][1];
		}
		SoundBank.sfxSetFiles(files);
		SoundBank.sfxGetDurations(Application.instance);
	}

	// the app goes to the background: silence everything and take no new sounds until unpause().
	// Music comes back through FrontEnd.processMusic, loops through their requesters.
	public static void pause()
	{
		paused = true;
		SoundBank.musicStop();
		sfxStopAll(0);
	}

	public static void unpause()
	{
		paused = false;
	}

	public static void shutDown()
	{
		paused = true;
		SoundBank.shutdown();
	}

	///////////////////////////////////////////////////////////////////////////
	// music

	// the in-game track wanted from now on (-1 = none)
	public static void musicPlay(int track)
	{
		musicTrack = track;
	}

	public static void musicStop()
	{
		SoundBank.musicStop();
	}

	// music switched off in game: stop, and want nothing more until the next game
	public static void stopMusicAndKillQueue()
	{
		SoundBank.musicStop();
		musicTrack = -1;
	}

	// the track FrontEnd.processMusic should be playing on the game screen
	public static int getCurrentMusicPlaying()
	{
		if (paused || !FrontEnd.gameMusic)
		{
			return -1;
		}

		// every new game starts with the game music
		if (GameScreen.game.gameState == GameLogic.eStateIntro)
		{
			musicTrack = cMusicGame;
		}

		return musicTrack;
	}

	public static int getCurrentMusicVolume()
	{
		return getMusicVolume(musicTrack);
	}

	public static int getMusicVolume(int track)
	{
		return cMusicVolume[track];
	}

	///////////////////////////////////////////////////////////////////////////
	// sound effects

	public static void sfxPlay(int id)
	{
		if (!paused)
		{
			SoundBank.sfxPlay(id, false, 100, 0);
		}
	}

	// a sound made by an object, quieter and panned by its distance from the player.
	// Loop sounds are only requested here; process() plays the nearest request.
	public static void sfxPlayObject(GameObj o, int id)
	{
		if (paused || !calcVolumes(o))
		{
			return;
		}

		for (int i = 0; i < cLoopSfx.length; i++)
		{
			if (cLoopSfx[i] == id)
			{
				if (volL + volR > loopReqVolL[i] + loopReqVolR[i])
				{
					loopReqVolL[i] = volL;
					loopReqVolR[i] = volR;
				}
				return;
			}
		}

		int vol = volL > volR ? volL : volR;
		long now = Application.timeLastFrame;

		// a burst of the same sound (bullets, debris) would keep cutting itself off
		if (now - sfxStartTime[id] < cRetriggerMillis && vol <= sfxStartVol[id])
		{
			return;
		}

		SoundBank.sfxPlayStereo(id, false, volL, volR, 0);
		sfxOwner[id] = o;
		sfxStartTime[id] = now;
		sfxStartVol[id] = vol;
	}

	// stop a sound if it is still the one this object started
	public static void sfxStopObject(GameObj o, int id)
	{
		if (sfxOwner[id] == o)
		{
			SoundBank.sfxStop(id, 0);
			sfxOwner[id] = null;
		}
	}

	public static void sfxStopAll(int fpFadeTime)
	{
		if (fpFadeTime > 0)
		{
			for (int i = 0; i < cNumSfx; i++)
			{
				SoundBank.sfxStop(i, fpFadeTime);
			}
		}
		else
		{
			SoundBank.sfxStopAll();
		}

		for (int i = 0; i < cLoopSfx.length; i++)
		{
			loopReqVolL[i] = loopReqVolR[i] = 0;
		}
		for (int i = 0; i < cNumSfx; i++)
		{
			sfxOwner[i] = null;
		}
		shipVox = -1;
		voice = -1;
	}

	// once per gameplay frame, after the objects: start, move or stop the loops
	public static void process()
	{
		if (paused)
		{
			return;
		}

		for (int i = 0; i < cLoopSfx.length; i++)
		{
			int id = cLoopSfx[i];
			int l = loopReqVolL[i];
			int r = loopReqVolR[i];

			if (l + r > 0)
			{
				if (!SoundBank.sfxIsLooping(id) || SoundBank.sfxIsFadingOut(id))
				{
					SoundBank.sfxPlayStereo(id, true, l, r, 0);
				}
				else if (l != loopVolL[i] || r != loopVolR[i])
				{
					SoundBank.sfxSetVolumeStereo(id, l, r);
				}
				loopVolL[i] = l;
				loopVolR[i] = r;
			}
			else if (SoundBank.sfxIsLooping(id) && !SoundBank.sfxIsFadingOut(id))
			{
				SoundBank.sfxStop(id, cfpLoopFadeTime);
			}

			loopReqVolL[i] = loopReqVolR[i] = 0;
		}
	}

	// volL/volR (0..100) for a sound at the object (null: full volume, centred); false when out of earshot
	private static boolean calcVolumes(GameObj o)
	{
		volL = volR = 100;

		ObjPlayer player = GameLogic.player;
		if (o == null || player == null || o == player)
		{
			return true;
		}

		// full volume within a quarter of the screen width, silent a screen width away
		int fpFar = TiledLevel.fpDisplayWidthMetres;
		int fpNear = fpFar >> 2;
		int fpDx = o.fpPos[0] - player.fpPos[0];
		int fpDy = o.fpPos[1] - player.fpPos[1];

		if (fpDx >= fpFar || fpDx <= -fpFar || fpDy >= fpFar || fpDy <= -fpFar)
		{
			return false;
		}

		int fpDist = FixedPoint.sqrt_bits(((long)fpDx * fpDx + (long)fpDy * fpDy) >> 16);
		int vol = (fpDist <= fpNear) ? 100 : (int)(100L * (fpFar - fpDist) / (fpFar - fpNear));
		if (vol <= 0)
		{
			return false;
		}

		int fpPan = (int)(((long)fpDx << 16) / (fpFar >> 1));
		fpPan = (fpPan < -65536) ? -65536 : (fpPan > 65536) ? 65536 : fpPan;
		int fpSide = (int)(((long)(fpPan < 0 ? -fpPan : fpPan) * cfpPanDepth) >> 16);
		int volOtherSide = (int)(((long)vol * (65536 - fpSide)) >> 16);

		volL = (fpPan > 0) ? volOtherSide : vol;
		volR = (fpPan < 0) ? volOtherSide : vol;
		return true;
	}

	///////////////////////////////////////////////////////////////////////////
	// the saucer's voice: one line at a time; unforced lines wait for a gap, forced ones cut in

	public static void playShipVox(int id, boolean force)
	{
		if (paused)
		{
			return;
		}

		long now = Application.timeLastFrame;

		if (shipVox >= 0)
		{
			if (force)
			{
				SoundBank.sfxStop(shipVox, 0);
			}
			else if (SoundBank.sfxIsPlaying(shipVox) || now - shipVoxTime < cShipVoxGapMillis)
			{
				return;
			}
		}

		SoundBank.sfxPlay(id, false, 100, 0);
		shipVox = id;
		shipVoxTime = now;
	}

	public static void playRandomShipStreakVox()
	{
		lastStreakVox = pickOther(cStreakVox.length, lastStreakVox);
		playShipVox(cStreakVox[lastStreakVox], false);
	}

	public static void playRandomShipAbductionVox()
	{
		lastAbductionVox = pickOther(cAbductionVox.length, lastAbductionVox);
		playShipVox(cAbductionVox[lastAbductionVox], false);
	}

	// random index below count, not the last one picked
	private static int pickOther(int count, int last)
	{
		int i = GameLogic.randRange(0, count - 2);
		if (last >= 0 && i >= last)
		{
			i++;
		}
		return i;
	}

	///////////////////////////////////////////////////////////////////////////
	// people's voices: one at a time with a gap between them, so the helpers
	// called every frame (spotting) or on every shot do not restart their lines

	private static boolean voiceFree()
	{
		return !paused && Application.timeLastFrame >= voiceNextTime && (voice < 0 || !SoundBank.sfxIsPlaying(voice));
	}

	private static boolean playVoice(GameObj o, int id)
	{
		if (!calcVolumes(o))
		{
			return false;
		}

		SoundBank.sfxPlayStereo(id, false, volL, volR, 0);
		voice = id;
		voiceNextTime = Application.timeLastFrame + cVoiceGapMillis;
		return true;
	}

	// someone sees the saucer coming; the same person does not say it twice in a row
	private static void spotting(GameObj o, int idMin, int idMax)
	{
		if (o != lastSpotter && voiceFree() && playVoice(o, GameLogic.randRange(idMin, idMax)))
		{
			lastSpotter = o;
		}
	}

	public static void civilianSpotting(GameObj o)
	{
		if (((ObjHuman)o).isMale)
			spotting(o, 92, 93);
		else
			spotting(o, 105, 106);
	}

	public static void civilianRunning(GameObj o, boolean fearClaw)
	{
		if (voiceFree())
		{
			if (((ObjHuman)o).isMale)
				playVoice(o, fearClaw ? 98 : GameLogic.randRange(94, 95));
			else
				playVoice(o, 107);
		}
	}

	public static void copSpotting(GameObj o)
	{
		spotting(o, 111, 112);
	}

	public static void copShooting(GameObj o)
	{
		if (voiceFree()) playVoice(o, GameLogic.randRange(113, 114));
	}

	public static void farmerShooting(GameObj o)
	{
		if (voiceFree()) playVoice(o, GameLogic.randRange(135, 137));
	}

	public static void soldierShooting(GameObj o)
	{
		if (voiceFree()) playVoice(o, GameLogic.randRange(115, 117));
	}

	// o may be null (a blast hit the saucer): heard at full volume
	public static void soldierSuccess(GameObj o)
	{
		if (voiceFree()) playVoice(o, GameLogic.randRange(118, 119));
	}

	public static void redneckSpotting(GameObj o)
	{
		spotting(o, 139, 140);
	}

	public static void redneckRunning(GameObj o)
	{
		if (voiceFree()) playVoice(o, 141);
	}

	public static void energyBallCollected()
	{
		sfxPlay(127);
	}
}

package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.dorbeno.j2me.lib.snd.SoundBank;
import com.elvalia.grabatron.GrabatronHost;
import com.elvalia.grabatron.GrabatronTestRunner;
import com.openfeint.api.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/*
 * GameSoundManager over the real SoundBank and Robolectric's SoundPool, which records
 * every sound started: a voice asked for every frame, and a loop asked for by two objects.
 */
@RunWith(GrabatronTestRunner.class)
public class GameSoundManagerTest
{
	@Test
	public void aVoiceAskedEveryFrameStartsOnceAndALoopPlaysTheNearestRequest()
	{
		GrabatronHost host = GamePlay.toMainMenu();
		// SoundBank keeps its pool in a private static field. Its shadow records every play, so a
		// count of playbacks is a count of starts, not of requests.
		ShadowSoundPool pool = shadowOf((SoundPool)ReflectionHelpers.getStaticField(SoundBank.class, "sfxPool"));

		// a soldier's cheer asked for every frame for a second (its line lasts half of it): one start
		for (int i = 0; i < 100; i++)
		{
			GameSoundManager.soldierSuccess(null);
			host.frames(1);
		}
		// Either of the two cheer lines may be picked, so the starts of both are summed and must
		// come to exactly one.
		assertEquals(1, pool.getResourcePlaybacks(R.raw.army_successful_hit01).size()
				+ pool.getResourcePlaybacks(R.raw.army_successful_hit02).size());

		// the fire loop asked for by a far and a near object: one loop, at the near one's full volume
		GamePlay.play(host);
		int fpWidth = TiledLevel.fpDisplayWidthMetres;
		// The near object is an eighth of the display width right of the saucer, the far one three
		// quarters of it.
		GameObj near = at(fpWidth / 8);
		GameObj far = at(fpWidth * 3 / 4);
		for (int i = 0; i < 20; i++)
		{
			GameSoundManager.sfxPlayObject(near, 5);
			GameSoundManager.sfxPlayObject(far, 5);
			host.frames(1);
		}
		List<ShadowSoundPool.Playback> fire = pool.getResourcePlaybacks(R.raw.fire_loop);
		assertEquals(1, fire.size());
		// A loop count of -1 makes SoundPool repeat the sound until it is stopped.
		assertEquals(-1, fire.get(0).loop);
		// The louder of the two channels is compared, so how the volume is split between left and
		// right does not matter.
		assertEquals(1f, Math.max(fire.get(0).leftVolume, fire.get(0).rightVolume), 0.001f);
		assertTrue(SoundBank.sfxIsLooping(5));

		// no one asks any more: it fades out and stops
		host.frames(30);
		assertFalse(SoundBank.sfxIsLooping(5));
		// Still a single playback: fading out and stopping started nothing new.
		assertEquals(1, pool.getResourcePlaybacks(R.raw.fire_loop).size());
	}

	// an object dx to the right of the saucer
	private static GameObj at(int fpDx)
	{
		GameObj o = GameObj.newObj(GameObj.eObjTree);
		o.fpPos[0] = GameLogic.player.fpPos[0] + fpDx;
		o.fpPos[1] = GameLogic.player.fpPos[1];
		return o;
	}
}

/*
 * Starts a game, then checks through Robolectric's shadows what SoundBank and the vibrator were
 * asked to do: the music playing, the saucer's voice, and the claw sound after a touch. A blast 40
 * metres below the saucer has to start the vibrator. Once the buzz runs out, the Vibration setting
 * is turned off and a second blast must not buzz.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;

import com.dorbeno.j2me.lib.snd.SoundBank;
import com.elvalia.grabatron.GrabatronHost;
import com.elvalia.grabatron.GrabatronTestRunner;
import com.openfeint.api.R;

import java.time.Duration;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/*
 * What a game asks of SoundBank and the vibrator: the game music, the saucer's voice and
 * the claw's sounds, and a buzz for a nearby explosion while Vibration is on.
 */
@RunWith(GrabatronTestRunner.class)
public class SoundTest
{
	@Test
	public void aGamePlaysMusicAndEffectsAndVibratesWhenVibrationIsOn()
	{
		GrabatronHost host = GamePlay.start();
		// SoundBank keeps its pool and player in private static fields, read by reflection.
		SoundPool sfx = ReflectionHelpers.getStaticField(SoundBank.class, "sfxPool");
		MediaPlayer music = ReflectionHelpers.getStaticField(SoundBank.class, "musicPlayer");
		assertEquals("the game music", 1, SoundBank.musicGetCurrent());
		assertTrue(music.isPlaying());
		assertTrue("ready to probe", shadowOf(sfx).wasResourcePlayed(R.raw.ship_vox_readyprobe));
		// A touch held down for three frames should send the claw down.
		host.touch(MotionEvent.ACTION_DOWN, 240, 200);
		host.frames(3);
		assertTrue("the claw goes down", shadowOf(sfx).wasResourcePlayed(R.raw.ship_claw_extend_start));

		ShadowVibrator vibrator = shadowOf(MIDlet.vibrator);
		int[] fpBelow = GameScreen.game.player.fpPos.clone();
		// 40 << 16 is 40 metres in 16.16 fixed point, added to y for a point below the saucer.
		fpBelow[1] += 40 << 16;
		ObjBlastRadius.spawn(ObjBlastRadius.eTypeDefault, fpBelow, -1);
		assertTrue(host.framesUntil(30, () -> vibrator.isVibrating()));
		assertTrue(vibrator.getMilliseconds() > 0);

		// Runs the main looper on by one second so that the timed buzz ends before the setting
		// changes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(vibrator.isVibrating());
		FrontEnd.vibration = false;
		host.frames(60);
		ObjBlastRadius.spawn(ObjBlastRadius.eTypeDefault, fpBelow, -1);
		host.frames(30);
		assertFalse("Vibration off", vibrator.isVibrating());
	}
}

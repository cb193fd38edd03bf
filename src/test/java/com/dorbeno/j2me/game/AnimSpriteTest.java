package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.elvalia.grabatron.GrabatronHost;
import com.elvalia.grabatron.GrabatronTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;

/*
 * AnimSprite plays the game's own image sequences at 10 frames a second: looping, once
 * through, backwards, and on from where it was after a save.
 */
@RunWith(GrabatronTestRunner.class)
public class AnimSpriteTest
{
	/**
	 * At 10 frames a second, one animation frame lasts ten of these steps. All the step counts
	 * below rely on that.
	 */
	private static final int cfpStep = 10 * 66;		// one 10 ms game frame, as GameApp.fp_deltatime

	@Test
	public void playsLoopingOnceAndBackwardsAndGoesOnAfterASave() throws IOException
	{
		GrabatronHost.start();
		ImageSequence[] table = AnimData.animSets[AnimData.eAnimSetPowerUp];
		ImageSequence gfx = table[0];
		int last = gfx.numFrames - 1;
		// At least four frames are needed so that frames 2, 3 and last-1 below are all distinct
		// and in range.
		assertTrue(last >= 3);
		AnimSprite spr = new AnimSprite();

		// looping: a frame every 0.1 s, back to the first after the last, flagged on that step
		spr.startAnim(gfx, 0, true, false, false, 1 << 16);
		for (int i = 1; i <= 10 * (last + 1); i++)
		{
			spr.animate(cfpStep);
			// Example: step 25 shows frame 2. The step 10 * (last + 1) wraps back to frame 0.
			assertEquals(i / 10 % (last + 1), spr.frame);
			// The wrap flag (8) is set only on the step that wraps.
			assertEquals(i == 10 * (last + 1), (spr.playFlags & 8) != 0);
		}

		// once through: stops on the last frame, finished
		spr.startAnim(gfx, 0, false, false, false, 1 << 16);
		// One step short of reaching the last frame.
		steps(spr, 10 * last - 1);
		assertEquals(last - 1, spr.frame);
		assertEquals(0, spr.playFlags & 0x10);
		steps(spr, 100);
		assertEquals(last, spr.frame);
		assertTrue((spr.playFlags & 0x10) != 0);

		// backwards at double rate: from the last frame down to the first, finished
		spr.startAnim(gfx, 0, false, false, true, 2 << 16);
		assertEquals(last, spr.frame);
		steps(spr, 5);
		assertEquals(last - 1, spr.frame);
		steps(spr, 100);
		assertEquals(0, spr.frame);
		assertTrue((spr.playFlags & 0x10) != 0);

		// saved a quarter of the way into frame 2, reloaded through the table: same frame, turns at the same step
		spr.startAnim(gfx, 0, true, false, false, 1 << 16);
		// 25 steps is frame 2 with 5 steps of it left, so the reloaded sprite stays for 4 steps
		// and turns on the fifth.
		steps(spr, 25);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		spr.saveState(new DataOutputStream(bytes));
		AnimSprite loaded = new AnimSprite();
		loaded.loadState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), table);
		// Passing the table lets the loaded sprite refer to the very same sequence object.
		assertTrue(loaded.gfx == gfx);
		assertEquals(2, loaded.frame);
		steps(loaded, 4);
		assertEquals(2, loaded.frame);
		steps(loaded, 1);
		assertEquals(3, loaded.frame);
	}

	private static void steps(AnimSprite spr, int n)
	{
		for (int i = 0; i < n; i++)
		{
			spr.animate(cfpStep);
		}
	}
}

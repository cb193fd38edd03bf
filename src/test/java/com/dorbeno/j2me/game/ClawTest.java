/*
 * Drives the claw by touch on a started game. The first test flies the saucer above an existing
 * object, holds a touch until it is grabbed, and checks that a plain lift keeps it while a swipe
 * throws it. The second grabs a spawned abduction target and follows it until it is pulled in,
 * deleted, scored and recorded by AbducteeManager. Both step the game a frame at a time through
 * GrabatronHost and wait on conditions with framesUntil.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.elvalia.grabatron.GrabatronHost;
import com.elvalia.grabatron.GrabatronTestRunner;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/*
 * The claw in play: grabbing and throwing, and abducting.
 */
@RunWith(GrabatronTestRunner.class)
public class ClawTest
{
	@Test
	public void theClawGrabsWhatIsInReachAndTheNextReleaseThrowsIt()
	{
		GrabatronHost host = GamePlay.start();
		ObjPlayer player = GameScreen.game.player;
		GameObj tractor = GamePlay.find(ObjInteractive.class, 17);
		// Positions are 16.16 fixed point, so the saucer is sent to 12 units above the target.
		assertTrue(GamePlay.flyTo(host, tractor.fpPos[0], tractor.fpPos[1] - (12 << 16), 300));

		host.touch(MotionEvent.ACTION_DOWN, 240, 200);
		assertTrue("grabbed", host.framesUntil(100, () -> player.grabbedObj == tractor));
		host.touch(MotionEvent.ACTION_UP, 240, 200);
		host.frames(20);
		// The lift that ends the grabbing touch does not throw.
		assertSame("the release after the launch keeps it", tractor, player.grabbedObj);

		// a swipe to the right as the finger lifts
		host.touch(MotionEvent.ACTION_DOWN, 240, 200);
		host.frames(2);
		host.touch(MotionEvent.ACTION_MOVE, 300, 200);
		host.frames(1);
		host.touch(MotionEvent.ACTION_MOVE, 360, 200);
		host.frames(1);
		host.touch(MotionEvent.ACTION_UP, 360, 200);
		host.frames(2);
		assertNull(player.grabbedObj);
		// The swipe leaves the object with a horizontal velocity above 10 << 16.
		assertTrue("thrown to the right", tractor.fpVel[0] > (10 << 16));
		assertTrue("the chain comes up", host.framesUntil(200, () -> player.chainState == ObjPlayer.eChainStateUp));
	}

	@Test
	public void anAbductionPullsTheTargetInScoresAndKeepsItForGameOver()
	{
		GrabatronHost host = GamePlay.start();
		ObjPlayer player = GameScreen.game.player;
		GameObj cow = GamePlay.spawnBeside(19, 1, -30);
		assertTrue(GamePlay.flyTo(host, cow.fpPos[0], cow.fpPos[1] - (12 << 16), 300));

		host.touch(MotionEvent.ACTION_DOWN, 240, 200);
		assertTrue("grabbed", host.framesUntil(100, () -> player.grabbedObj != null));
		GameObj abductee = player.grabbedObj;
		int animSet = abductee.animSet;
		assertTrue("an abduction target", abductee.isAbductionTarget);
		host.touch(MotionEvent.ACTION_UP, 240, 200);
		assertTrue("pulled in", host.framesUntil(300, () -> player.fpAbductPauseTimer > 0));
		assertTrue("abducted", host.framesUntil(300, () -> abductee.deleted));
		assertTrue(GameScreen.game.playerScore > 0);
		// abductees is private; each entry is an int[] whose first element is the anim set of what
		// was taken.
		Vector abductees = ReflectionHelpers.getField(AbducteeManager.get(), "abductees");
		assertEquals(1, abductees.size());
		assertEquals(animSet, ((int[])abductees.elementAt(0))[0]);
	}
}

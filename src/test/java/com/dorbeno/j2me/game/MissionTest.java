package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elvalia.grabatron.GrabatronHost;
import com.elvalia.grabatron.GrabatronTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/*
 * Missions in play at the farm where the saucer starts: "ABDUCT PIGS" and "ABDUCT COWS"
 * (8 in 45 s each), which the first abduction of their kind starts.
 */
@RunWith(GrabatronTestRunner.class)
public class MissionTest
{
	@Test
	public void eightPigsAccomplishTheMissionASheepDoesNotAndTheCowsRunOutOfTime()
	{
		GrabatronHost host = GamePlay.start();
		MissionManager mm = MissionManager.get();
		Mission pigs = mm.getMissionByEnum(MissionManager.eAbductPigs);
		Mission cows = mm.getMissionByEnum(MissionManager.eAbductCows);

		abduct(host, GameObj.eObjPig);
		assertSame(pigs, mm.getActiveMission());
		assertEquals(1, pigs.goalNumberCounter);

		// a sheep is not a pig
		abduct(host, GameObj.eObjSheep);
		assertEquals(1, pigs.goalNumberCounter);

		int points = 0;
		for (int i = 2; i <= 7; i++)
		{
			points = abduct(host, GameObj.eObjPig);
			assertEquals(i, pigs.goalNumberCounter);
		}
		assertSame(pigs, mm.getActiveMission());
		assertFalse(GameApp.ofm.achUnlocked[MissionManager.eAbductPigs]);

		// the eighth: accomplished, its 2500 points on top of the abduction's, the achievement unlocked
		assertEquals(points + 2500, abduct(host, GameObj.eObjPig));
		assertEquals(0, pigs.status);
		assertNull(mm.getActiveMission());
		assertEquals(1, mm.numMissionsCompleted);
		assertTrue(GameApp.ofm.achUnlocked[MissionManager.eAbductPigs]);

		// a cow starts the cow mission, which fails when its 45 s are up
		int start = GameScreen.game.gameTime;
		abduct(host, GameObj.eObjCow);
		assertSame(cows, mm.getActiveMission());
		host.framesUntil(6000, () -> cows.status != 3);
		int took = GameScreen.game.gameTime - start;
		assertTrue("failed after " + took + " ms", took > 44000 && took < 46000);
		assertEquals(1, cows.status);
		assertNull(mm.getActiveMission());
		assertFalse(GameApp.ofm.achUnlocked[MissionManager.eAbductCows]);
	}

	// an abduction target of the class appears under the saucer and is abducted; returns the points it brought
	private static int abduct(GrabatronHost host, int objClass)
	{
		int[] fpPos = GameLogic.player.fpPos;
		GameObj o = GamePlay.spawn(objClass, 1, fpPos[0], fpPos[1]);
		host.frames(2);
		int score = GameScreen.game.playerScore;
		o.notifyAbductKill();
		int points = GameScreen.game.playerScore - score;
		int t = GameScreen.game.gameTime;
		host.framesUntil(1000, () -> GameScreen.game.gameTime - t >= 3500);	// past the kill chain time: no multiplier builds up
		return points;
	}
}

package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elvalia.grabatron.GrabatronHost;
import com.elvalia.grabatron.GrabatronTestRunner;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/*
 * Missions in play at the farm where the saucer starts. "ABDUCT PIGS" (8 in 45 s), which
 * the first pig abducted starts; and with a windmill in sight "destroy the windmills" is
 * offered, wrecking one starts it on the HUD, it runs out of time, comes back, and is
 * then done, paid and kept as an achievement.
 */
@RunWith(GrabatronTestRunner.class)
public class MissionTest
{
	@Test
	public void eightPigsAccomplishTheMissionAndASheepDoesNotCount()
	{
		GrabatronHost host = GamePlay.start();
		MissionManager mm = MissionManager.get();
		Mission pigs = mm.getMissionByEnum(MissionManager.eAbductPigs);

		// Abducting the first pig is what makes the pig mission the active one.
		abduct(host, GameObj.eObjPig);
		assertSame(pigs, mm.getActiveMission());
		assertEquals(1, pigs.goalNumberCounter);

		// a sheep is not a pig
		abduct(host, GameObj.eObjSheep);
		assertEquals(1, pigs.goalNumberCounter);

		// Keeps the points of the last ordinary pig, so the mission bonus on the eighth can be
		// told apart. If a pig brings 100, the eighth brings 2600.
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
		// Status 0 is what an accomplished mission holds, and it is also what is saved for it.
		assertEquals(0, pigs.status);
		assertNull(mm.getActiveMission());
		assertEquals(1, mm.numMissionsCompleted);
		assertTrue(GameApp.ofm.achUnlocked[MissionManager.eAbductPigs]);
	}

	@Test
	public void aMissionIsOfferedShownFailsOnTimeThenIsCompletedScoredAndSaved() throws Exception
	{
		GrabatronHost host = GamePlay.start();
		GameLogic game = GameScreen.game;
		MissionManager missions = MissionManager.get();
		Mission windmills = missions.getMissionByEnum(MissionManager.eDestroyWindmills);

		GameObj windmill = GamePlay.spawnBeside(2, ObjObstacle.eTypeWindmill, 40);
		// The mission must be offered within ten frames of the windmill appearing.
		assertTrue("offered", host.framesUntil(10, () -> Arrays.asList(missions.missionsAvailable).contains(windmills)));
		GamePlay.blast(host, windmill);
		assertSame(windmills, missions.getActiveMission());
		assertTrue("on the HUD", GameApp.gameScreen.controlList.contains(GameScreen.cellMissionInfo));
		assertEquals("DESTROY", GameScreen.textMissionType.text);
		assertEquals("1 OF 2", GameScreen.textMissionProgress.text);
		// The "0:4" prefix matches any time from 0:40 to 0:49, so the frames spent wrecking do not
		// break it.
		assertTrue("45 s to go", GameScreen.textMissionTime.text.startsWith("0:4"));

		// The second windmill is left standing, so the mission ends only when its time limit runs
		// out.
		assertTrue(host.framesUntil(10000, () -> missions.getActiveMission() == null));
		assertTrue("out of time", windmills.fpGoalTimer >= windmills.mfpGoalTimeLimit);
		assertFalse(GameApp.gameScreen.controlList.contains(GameScreen.cellMissionInfo));

		// Two windmills are spawned because the wreck from the failed run does not carry over, and
		// "1 OF 2" shows the goal is two.
		GameObj[] two = { GamePlay.spawnBeside(2, ObjObstacle.eTypeWindmill, 40), GamePlay.spawnBeside(2, ObjObstacle.eTypeWindmill, -40) };
		assertTrue("offered again", host.framesUntil(3000, () -> Arrays.asList(missions.missionsAvailable).contains(windmills)));
		int score = game.playerScore;
		GamePlay.blast(host, two[0]);
		GamePlay.blast(host, two[1]);
		assertEquals("completed", 0, windmills.status);
		assertEquals(1, missions.numMissionsCompleted);
		// The check is ">=" because the wrecks score on their own, on top of the mission's 3250.
		assertTrue("paid", game.playerScore >= score + 3250);
		assertTrue(GameApp.ofm.achUnlocked[MissionManager.eDestroyWindmills]);

		// Pausing writes missions.bin: an int with the number of missions, then one int per
		// mission in enum order.
		host.pause();
		DataInputStream in = new DataInputStream(host.activity.openFileInput("missions.bin"));
		assertEquals(MissionManager.eNumMissions, in.readInt());
		in.skipBytes(4 * MissionManager.eDestroyWindmills);
		assertEquals("achieved", 0, in.readInt());
	}

	// an abduction target of the class appears under the saucer and is abducted; returns the points it brought
	private static int abduct(GrabatronHost host, int objClass)
	{
		int[] fpPos = GameLogic.player.fpPos;
		// The target is placed at the saucer's position, and two frames put it in the world before
		// the kill.
		GameObj o = GamePlay.spawn(objClass, 1, fpPos[0], fpPos[1]);
		host.frames(2);
		int score = GameScreen.game.playerScore;
		// The abduction is completed directly, without flying the claw.
		o.notifyAbductKill();
		int points = GameScreen.game.playerScore - score;
		int t = GameScreen.game.gameTime;
		host.framesUntil(1000, () -> GameScreen.game.gameTime - t >= 3500);	// past the kill chain time: no multiplier builds up
		return points;
	}
}

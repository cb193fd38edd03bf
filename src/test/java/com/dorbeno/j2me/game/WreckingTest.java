/*
 * Drives the running game through GrabatronHost frames and reads the game's static state
 * (GameScreen.game and its GameLogic fields) to check scoring with multipliers, the score streak,
 * power-up pickup and a bought nuke. Each test starts the program through GamePlay, places objects
 * beside the player, then runs frames until the expected state holds. Positions and health are
 * fixed-point values shifted by 16 bits.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elvalia.grabatron.GrabatronHost;
import com.elvalia.grabatron.GrabatronTestRunner;
import com.elvalia.iap.Consts;
import com.elvalia.iap.ResponseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;

/*
 * Wrecking in play: kills and buildings scored with chains and combos, the power-ups
 * they leave, and a bought nuke.
 */
@RunWith(GrabatronTestRunner.class)
public class WreckingTest
{
	@Test
	public void wreckingScoresWithKillChainsAndCombosAndLeavesRubbleAndPowerUps()
	{
		GrabatronHost host = GamePlay.start();
		GameLogic game = GameScreen.game;
		GameObj farmhouse = GamePlay.spawnBeside(2, ObjObstacle.eTypeFarmhouse, 40);
		for (int i = 0; i < 8; i++)
		{
			GamePlay.spawnBeside(1, 0, 36 + i);
		}
		host.frames(2);

		ObjBlastRadius.spawn(ObjBlastRadius.eTypeDefault, farmhouse.fpPos.clone(), -1);
		// framesUntil checks the condition before each frame and gives up after 100 frames, so the
		// assertion fails rather than hangs.
		assertTrue("eight kills at once: kill chain x2 and combo x2",
				host.framesUntil(100, () -> game.scoreMultiplier == 2 && game.comboMultiplier == 2));
		GamePlay.blast(host, farmhouse);
		assertTrue(farmhouse.deleted);
		// The bound is eight civilians at base points plus 750, so only multiplied kills pass it.
		assertTrue("more than the base points", game.playerScore > 8 * ObjCivilian.cPointsNormal + 750);
		assertNotNull("rubble", GamePlay.find(ObjRubble.class, -1));
		assertNotNull("a power-up", GamePlay.find(ObjPowerUp.class, -1));
	}

	@Test
	public void aStreakTakesMoreThanFiveKillsWorthEnoughWithinThreeSeconds()
	{
		GamePlay.start();
		GameLogic game = GameScreen.game;
		// A single kill worth more than cStreakMinScore is still not a streak.
		assertFalse("one big kill", game.updateScoreStreak(GameLogic.cStreakMinScore + 1));
		// The loop runs kills 2 through cStreakMinKills, so the call after it is kill
		// cStreakMinKills + 1.
		for (int i = 2; i <= GameLogic.cStreakMinKills; i++)
		{
			assertFalse(game.updateScoreStreak(1));
		}
		assertTrue("the sixth kill", game.updateScoreStreak(1));
	}

	@Test
	public void flyingThroughPowerUpsPicksThemUp()
	{
		GrabatronHost host = GamePlay.start();
		GameLogic game = GameScreen.game;
		ObjPlayer player = game.player;
		// Taking 50 units of health first means the health power-up's effect shows in fpHealth.
		player.inflictDamage(50 << 16);
		int[] fpAt = player.fpPos.clone();
		for (int i = 0; i < 3; i++)
		{
			// Each power-up goes 12 units further along x.
			fpAt[0] += 12 << 16;
			// Only the middle power-up, the points one, carries a value of 2000.
			ObjPowerUp.spawn(fpAt, new int[] { ObjPowerUp.eTypeShield, ObjPowerUp.eTypePoints, ObjPowerUp.eTypeHealth }[i], i == 1 ? 2000 : 0);
		}
		// The target is 8 units past the last power-up, so the flight crosses all three.
		assertTrue(GamePlay.flyTo(host, fpAt[0] + (8 << 16), fpAt[1], 300));
		host.frames(10);
		assertEquals("health", 150 << 16, player.fpHealth);
		assertEquals("points", 2000, game.playerScore);
		assertTrue("shield", player.fpPowerUpTime > 0);
		// With the shield active, the same damage leaves health unchanged.
		player.inflictDamage(50 << 16);
		assertEquals("shielded", 150 << 16, player.fpHealth);
	}

	@Test
	public void aBoughtNukeWrecksEverythingAroundAndIsUsedUp()
	{
		GrabatronHost host = GamePlay.toMainMenu();
		// ResponseHandler drops the response while no observer is registered, so the purchase is
		// reported only once the main menu is up.
		ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, GameApp.iapKeyNames[FrontEnd.eCheatMap], null);
		GamePlay.play(host);
		assertFalse(GameScreen.ctrlBomb.hidden);
		assertEquals("10", GameScreen.textBombs.text);
		GameObj farmhouse = GamePlay.spawnBeside(2, ObjObstacle.eTypeFarmhouse, 20);
		GameObj civilian = GamePlay.spawnBeside(1, 0, -20);
		// The player keeps its x and flies to 20 units short of the farmhouse's y.
		assertTrue(GamePlay.flyTo(host, GameScreen.game.player.fpPos[0], farmhouse.fpPos[1] - (20 << 16), 300));

		host.tap(GameScreen.ctrlBomb);
		// One tap uses one nuke, taking the count from 10 to 9.
		assertEquals(9, FrontEnd.totalNumberOfNukes);
		assertEquals("9", GameScreen.textBombs.text);
		assertTrue(host.framesUntil(100, () -> farmhouse.deleted && civilian.deleted));
		// The game stays in gameplay after the nuke.
		assertEquals(GameLogic.eStateGameplay, GameScreen.game.gameState);
	}
}

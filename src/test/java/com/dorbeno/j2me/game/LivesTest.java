/*
 * Starts a game and drives it by spawning blasts at the saucer, checking lost lives, the respawn's
 * full health and power-up, and, after the third loss, the game-over dialog with the score
 * submitted and shown as best. Replay then resets lives and score, and Menu goes back to the main
 * menu. Every lost life goes through loseALife, which needs the saucer in play with no power-up
 * running.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elvalia.grabatron.GrabatronHost;
import com.elvalia.grabatron.GrabatronTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/*
 * Damage, lives, respawning and game over, with its Replay and Menu.
 */
@RunWith(GrabatronTestRunner.class)
public class LivesTest
{
	@Test
	public void damageCostsLivesUntilGameOverThenReplayOrMenu()
	{
		GrabatronHost host = GamePlay.start();
		GameLogic game = GameScreen.game;
		// A known amount of points, so that the final score is at least 1234.
		game.player.awardPointsOnly(1234);
		loseALife(host);
		assertEquals(2, game.numLives);
		// 150 << 16 is 150 in 16.16 fixed point, the health checked after a respawn.
		assertEquals("respawned", 150 << 16, game.player.fpHealth);
		assertTrue("with a shield", game.player.fpPowerUpTime > 0);
		loseALife(host);
		loseALife(host);
		assertSame(GameScreen.cellGameOver, GameScreen.currentDialog);
		int score = game.playerScore;
		assertTrue(score >= 1234);
		assertArrayEquals(new int[] { 0, score }, (int[])GameApp.ofm.submittedScores.lastElement());
		assertEquals("the best score", score, FrontEnd.bestScore);
		assertEquals(GameApp.formatNumber(score, 5, '0'), GameScreen.textBestScore.text);

		host.frames(30);
		host.tap(GameOverScreen.ctrlGameOverReplay);
		assertNull(GameScreen.currentDialog);
		assertEquals(GameLogic.eStateIntro, game.gameState);
		assertEquals(3, game.numLives);
		assertEquals(0, game.playerScore);

		// The result is not asserted here; loseALife fails if play has not started.
		host.framesUntil(600, () -> game.gameState == GameLogic.eStateGameplay);
		loseALife(host);
		loseALife(host);
		loseALife(host);
		host.frames(30);
		host.tap(GameOverScreen.ctrlGameOverReturnToMenu);
		assertTrue(host.framesUntil(300, () -> GamePlay.opened(GamePlay.field("menuMain"))));
		assertEquals(GameLogic.eStateNone, game.gameState);
	}

	@Test
	public void energyDrainsWhileNoPowerUpIsOn()
	{
		GrabatronHost host = GamePlay.start();
		ObjPlayer player = GameScreen.game.player;
		assertTrue(host.framesUntil(1000, () -> player.fpPowerUpTime == 0));
		int fpHealth = player.fpHealth;
		host.frames(30);
		assertTrue("drained", player.fpHealth < fpHealth);
	}

	@Test
	public void aShotIsGoneWithinItsLifeTime()
	{
		GrabatronHost host = GamePlay.start();
		int[] fpAbove = GameScreen.game.player.fpPos.clone();
		// 5 << 16 moves the shot 5 metres up from the saucer, and { 0, -65536 } gives it a speed
		// of -1.0 in y.
		fpAbove[1] -= 5 << 16;
		ObjBullet shot = ObjBullet.spawn(ObjBullet.eTypePistol, fpAbove, new int[] { 0, -65536 });
		assertTrue("a second at most", host.framesUntil(150, () -> shot.deleted));
	}

	// explosions at the saucer until it crashes, then the crash and a respawn or game over
	private static void loseALife(GrabatronHost host)
	{
		GameLogic game = GameScreen.game;
		ObjPlayer player = game.player;
		// A power-up still running after a respawn could stop the blast from doing damage, so this
		// waits for it to end.
		assertTrue(host.framesUntil(1000, () -> player.fpPowerUpTime == 0));
		int lives = game.numLives;
		ObjBlastRadius.spawn(ObjBlastRadius.eTypeDefault, player.fpPos.clone(), -1);
		host.frames(10);
		assertTrue("damaged", player.fpHealth < (150 << 16));
		// Up to ten more blasts, ten frames apart, stopping as soon as the game leaves gameplay.
		for (int i = 0; i < 10 && game.gameState == GameLogic.eStateGameplay; i++)
		{
			ObjBlastRadius.spawn(ObjBlastRadius.eTypeDefault, player.fpPos.clone(), -1);
			host.frames(10);
		}
		assertEquals(GameLogic.eStateDying, game.gameState);
		// Dying must end with exactly one life fewer.
		assertTrue(host.framesUntil(1000, () -> game.numLives == lives - 1));
		host.frames(2);
	}
}

/*
 * Follows the main menu's Play through the loading tip and the calibrate screen into the intro of
 * a new game, then flies the saucer by tilt. GamePlay helpers bring the app to a known point, and
 * GrabatronHost steps frames, taps and holds sensor readings.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvalia.grabatron.GrabatronHost;
import com.elvalia.grabatron.GrabatronTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/*
 * A new game from the main menu's Play, and the saucer flown by tilting the device.
 */
@RunWith(GrabatronTestRunner.class)
public class FlightTest
{
	@Test
	public void playStartsANewGameWithTheSaucerDroppingIn()
	{
		GrabatronHost host = GamePlay.toMainMenu();
		host.tap(GamePlay.field("controlPlay"));
		assertTrue("the loading tip", host.framesUntil(300, () -> FrontEnd.currentContainer == GamePlay.field("textInitialGameLoading")));
		assertTrue("the calibrate screen", host.framesUntil(600, () -> GamePlay.opened(GamePlay.field("textInitialCalibrate"))));
		host.tap(GamePlay.field("controlCalibrate"));
		assertTrue(host.framesUntil(300, () -> FrontEnd.currentContainer == GameApp.gameScreen));

		GameLogic game = GameScreen.game;
		assertEquals(GameLogic.eStateIntro, game.gameState);
		assertEquals(0, game.playerScore);
		assertEquals(3, game.numLives);
		int fpY = game.player.fpPos[1];
		host.frames(5);
		assertTrue("dropping in", game.player.fpPos[1] > fpY);
		assertTrue(host.framesUntil(600, () -> game.gameState == GameLogic.eStateGameplay));
		// The intro ends with the saucer 18 units below the level's start height, to within one
		// unit.
		assertEquals(GameScreen.tiledLevel.fpPlayerStartY + (18 << 16), game.player.fpPos[1], 1 << 16);
		assertTrue(host.spritesDrawn() > 10);
	}

	@Test
	public void tiltingFliesTheSaucer()
	{
		GrabatronHost host = GamePlay.start();
		// fpPos is the player's own array, so reads after each hold see the moved saucer.
		int[] fpPos = GameScreen.game.player.fpPos;
		int fpX = fpPos[0];
		int fpY = fpPos[1];
		host.hold(0, 3, 9.3f, 15);
		// Each check asks for more than five units of travel (5 << 16 in 16.16); the left check
		// starts from where the right hold ended.
		assertTrue("right", fpPos[0] > fpX + (5 << 16));
		fpX = fpPos[0];
		host.hold(0, -3, 9.3f, 30);
		assertTrue("left", fpPos[0] < fpX - (5 << 16));
		host.hold(3, 0, 9.3f, 15);
		assertTrue("down", fpPos[1] > fpY + (5 << 16));
	}
}

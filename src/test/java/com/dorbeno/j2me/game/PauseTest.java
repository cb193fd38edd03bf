/*
 * Opens the pause menu in a started game and checks that game frames stop while it is up and go on
 * after Resume. Options and Controls each open their own screen, and the right soft key leads back
 * to the game screen. End Game asks for a confirmation: No returns to play, and Yes ends the game
 * and opens the main menu.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.elvalia.grabatron.GrabatronHost;
import com.elvalia.grabatron.GrabatronTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/*
 * The pause menu in a game: Resume, Options, Controls and End Game with its confirmation.
 */
@RunWith(GrabatronTestRunner.class)
public class PauseTest
{
	@Test
	public void thePauseMenuResumesOpensOptionsAndControlsAndEndsTheGame()
	{
		GrabatronHost host = GamePlay.start();
		GameLogic game = GameScreen.game;
		host.tap(GameScreen.ctrlMenu);
		assertSame(GameScreen.menuPause, GameScreen.currentDialog);
		int frames = game.gameFrames;
		host.frames(30);
		// gameFrames staying the same over 30 frames shows that game logic does not run under the
		// pause menu.
		assertEquals("frozen", frames, game.gameFrames);
		host.tap(GameScreen.ctrlPauseResume);
		assertTrue(host.framesUntil(60, () -> GameScreen.currentDialog == null));
		// Two frames after the dialog closes, so gameFrames can advance.
		host.frames(2);
		assertTrue("running", game.gameFrames > frames);

		host.tap(GameScreen.ctrlMenu);
		host.tap(GameScreen.ctrlPauseOptions);
		assertTrue(host.framesUntil(300, () -> GamePlay.opened(FrontEnd.screenOptions)));
		host.tap(ScreenStack.ctrlRightSoftKey);
		assertTrue(host.framesUntil(300, () -> GamePlay.opened(GameApp.gameScreen)));
		// The game screen comes back with the pause menu still showing, so Controls can be tapped
		// next.
		assertSame(GameScreen.menuPause, GameScreen.currentDialog);
		host.tap(GameScreen.ctrlPauseControls);
		assertTrue(host.framesUntil(300, () -> GamePlay.opened(FrontEnd.screenTips)));
		host.tap(ScreenStack.ctrlRightSoftKey);
		assertTrue(host.framesUntil(300, () -> GamePlay.opened(GameApp.gameScreen)));

		// The confirmation screen is a private field of the game screen, read by reflection to
		// reach its Yes and No controls.
		ConfirmScreen confirm = ReflectionHelpers.getField(GameApp.gameScreen, "screenConfirm");
		host.tap(GameScreen.ctrlPauseEndGame);
		assertSame(confirm, GameScreen.currentDialog);
		host.tap(confirm.ctrlNo);
		assertTrue(host.framesUntil(60, () -> GameScreen.currentDialog == null));
		assertEquals(GameLogic.eStateGameplay, game.gameState);
		host.tap(GameScreen.ctrlMenu);
		host.tap(GameScreen.ctrlPauseEndGame);
		host.tap(confirm.ctrlYes);
		// Checked with no frames run, so the tap on Yes itself ends the game.
		assertEquals(GameLogic.eStateNone, game.gameState);
		assertTrue(host.framesUntil(300, () -> GamePlay.opened(GamePlay.field("menuMain"))));
	}
}

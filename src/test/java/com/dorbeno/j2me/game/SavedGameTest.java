package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.elvalia.grabatron.GrabatronHost;
import com.elvalia.grabatron.GrabatronTestRunner;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/*
 * A game saved as the app goes to the background is offered at the next start: No goes
 * to the main menu and leaves the save; Yes continues it, and the mission under way, the
 * spawners, the abductees and the objects' animations come back as they were.
 */
@RunWith(GrabatronTestRunner.class)
public class SavedGameTest
{
	@Test
	public void aSavedGameIsOfferedNoGoesToTheMenuAndYesContinuesTheGameThatWasSaved() throws Throwable
	{
		GrabatronHost host = GamePlay.start();

		// the pigs of the spawner by the start abducted: the pig mission under way, the spawner waiting to respawn
		for (Object o : GameLogic.world.vecObjectList.toArray())
		{
			if (o instanceof ObjPig)
			{
				((GameObj)o).notifyAbductKill();
				host.frames(100);
			}
		}
		Mission pigs = MissionManager.get().getActiveMission();
		assertSame(MissionManager.get().getMissionByEnum(MissionManager.eAbductPigs), pigs);
		assertTrue(pigs.goalNumberCounter > 0);

		// The state is described before the pause saves it, so the text can be compared after the
		// restart.
		String saved = describe();
		host.pause();
		// A system property outlives the fresh class loader of the next start, because the JVM's
		// properties are not reloaded with the program's classes.
		System.setProperty("grabatron.saved", saved);
		// Each start has fresh static state. The save must still be there after answering No, so
		// that the second start can continue it.
		GrabatronHost.nextStart(SavedGameTest.class, "answerNo");
		GrabatronHost.nextStart(SavedGameTest.class, "continueTheSavedGame");
	}

	private static ConfirmScreen toPrompt(GrabatronHost host)
	{
		host.frames(2);
		// A tap in the middle of the 480x320 screen passes the title, which brings up the continue
		// prompt.
		host.tap(240, 160);
		return GamePlay.field("screenConfirm");
	}

	public static void answerNo()
	{
		GrabatronHost host = GrabatronHost.start();
		ConfirmScreen confirm = toPrompt(host);
		GamePlay.tap(host, confirm, confirm.ctrlNo);
		assertTrue(host.framesUntil(600, () -> FrontEnd.currentContainer == GamePlay.field("menuMain")));
		assertFalse(GameApp.continueGameAvailable);
	}

	public static void continueTheSavedGame()
	{
		GrabatronHost host = GrabatronHost.start();
		ConfirmScreen confirm = toPrompt(host);
		GamePlay.tap(host, confirm, confirm.ctrlYes);
		// A continued game goes through calibration first; tapping its control lets play start.
		GamePlay.tap(host, GamePlay.field("textInitialCalibrate"), GamePlay.field("controlCalibrate"));
		assertTrue(host.framesUntil(600, () -> FrontEnd.currentContainer == GameApp.gameScreen && ScreenStack.screenState == ScreenStack.eScreenOpen));
		// The saved game comes back paused, with the pause menu open.
		assertSame(GameScreen.menuPause, GameScreen.currentDialog);
		// clearProperty returns the text saved before the pause and removes it, so later runs do
		// not see it.
		assertEquals(System.clearProperty("grabatron.saved"), describe());

		// Resume plays on
		host.tap(GameScreen.ctrlPauseResume);
		assertTrue(host.framesUntil(60, () -> GameScreen.currentDialog == null));
		int frames = GameScreen.game.gameFrames;
		host.frames(10);
		// Exactly ten: once resumed, the game runs one step per frame.
		assertEquals(frames + 10, GameScreen.game.gameFrames);
	}

	// the saved state the test follows, as text
	private static String describe()
	{
		StringBuilder b = new StringBuilder();
		GameLogic game = GameScreen.game;
		// Only the whole part of the 16.16 x position is written.
		b.append("score ").append(game.playerScore).append(" lives ").append(game.numLives).append(" at ").append(GameLogic.player.fpPos[0] >> 16).append('\n');
		Mission m = MissionManager.get().getActiveMission();
		b.append("mission ").append(m.mEnum).append(' ').append(m.status).append(' ').append(m.goalNumberCounter).append(' ').append(m.fpGoalTimer);
		b.append("\nabductees ").append(((Vector)ReflectionHelpers.getField(AbducteeManager.get(), "abductees")).size());
		Spawner s;
		for (int i = 0; (s = GamePlay.spawner(i)) != null; i++)
		{
			b.append("\nspawner ").append(s.id).append(' ').append(s.state).append(' ').append(s.numActive).append(' ').append(s.numSleeping).append(' ').append(s.fpRespawnTime);
		}
		for (Object o : GameLogic.world.vecObjectList)
		{
			AnimSprite spr = ((GameObj)o).animSprite;
			b.append("\nobject ").append(o.getClass().getSimpleName()).append(' ').append(spr.gfxSaveIndex).append(' ').append(spr.frame);
			// Objects without graphics have no clip rectangle to add.
			if (spr.gfx != null)
				b.append(' ').append(spr.gfx.getClipRectX(spr.frame)).append(',').append(spr.gfx.getClipRectY(spr.frame));
		}
		return b.toString();
	}
}

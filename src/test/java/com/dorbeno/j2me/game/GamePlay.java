package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.elvalia.grabatron.GrabatronHost;

import org.robolectric.util.ReflectionHelpers;

/*
 * The way a player gets around: from the title to the main menu, and into a game with
 * Play on the main menu, the loading screen, the calibrate button, then the saucer's
 * drop-in until play starts.
 */
class GamePlay
{
	static GrabatronHost toMainMenu()
	{
		GrabatronHost host = GrabatronHost.start();
		host.frames(2);
		host.tap(240, 160);
		reach(host, field("menuMain"));
		return host;
	}

	static GrabatronHost start()
	{
		return play(toMainMenu());
	}

	static GrabatronHost play(GrabatronHost host)
	{
		tap(host, field("menuMain"), field("controlPlay"));
		tap(host, field("textInitialCalibrate"), field("controlCalibrate"));
		assertTrue("the game starts", host.framesUntil(3000, () -> GameScreen.game.gameState == GameLogic.eStateGameplay));
		return host;
	}

	// waits for the front end to show a screen, open
	static void reach(GrabatronHost host, Object screen)
	{
		assertTrue("screen open", host.framesUntil(600, () -> FrontEnd.currentContainer == screen && ScreenStack.screenState == ScreenStack.eScreenOpen));
	}

	// taps a control once the front end shows the screen it is on
	static void tap(GrabatronHost host, Object screen, GuiControl c)
	{
		reach(host, screen);
		host.tap(c);
	}

	static <T> T field(String name)
	{
		return ReflectionHelpers.getStaticField(FrontEnd.class, name);
	}

	// the level's spawners by index, null past the last
	static Spawner spawner(int i)
	{
		try
		{
			return GameLogic.spawnerManager.getSpawnerByIndex(i);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			return null;
		}
	}

	// a new object of the world, the way spawners make them
	static GameObj spawn(int objClass, int subType, int fpX, int fpY)
	{
		GameObj o = GameLogic.world.allocateGameObj(objClass);
		o.initNewObj(new int[] { fpX, fpY }, null, subType);
		return o;
	}
}

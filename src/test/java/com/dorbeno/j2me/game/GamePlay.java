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
		// The tap moves past the title screen.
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
		// Allows up to 3000 frames for loading, calibration and the drop-in.
		assertTrue("the game starts", host.framesUntil(3000, () -> GameScreen.game.gameState == GameLogic.eStateGameplay));
		return host;
	}

	static boolean opened(Object screen)
	{
		return FrontEnd.currentContainer == screen && ScreenStack.screenState == ScreenStack.eScreenOpen;
	}

	// waits for the front end to show a screen, open
	static void reach(GrabatronHost host, Object screen)
	{
		assertTrue("screen open", host.framesUntil(600, () -> opened(screen)));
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
			// Indexing past the last spawner throws, and that exception marks the end.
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

	// an object of the level's kinds, as a spawner makes one, some metres across from the saucer
	static GameObj spawnBeside(int objClass, int subType, int metres)
	{
		int[] fpPos = GameLogic.player.fpPos;
		return spawn(objClass, subType, fpPos[0] + (metres << 16), fpPos[1]);
	}

	// tilts until the saucer hovers at the point (world, 16.16 metres): the device's y axis moves it across, x up and down
	static boolean flyTo(GrabatronHost host, int fpX, int fpY, int readings)
	{
		ObjPlayer player = GameLogic.player;
		for (int i = 0; i < readings; i++)
		{
			float dx = (fpX - player.fpPos[0]) / 65536f;
			float dy = (fpY - player.fpPos[1]) / 65536f;
			// Within a metre on both axes the device is held level for 3 readings so the saucer
			// can settle.
			if (Math.abs(dx) < 1 && Math.abs(dy) < 1)
			{
				host.hold(0, 0, 9.8f, 3);
				return true;
			}
			// Tilt is a third of the distance, capped at 3. Example: 6 metres away tilts 2, and 9
			// metres or more tilts the full 3.
			host.hold(Math.max(-3, Math.min(3, dy / 3)), Math.max(-3, Math.min(3, dx / 3)), 9.3f, 1);
		}
		return false;
	}

	// explosions at an object, as a burst oil drum or a tank shell makes them, until it is gone
	static void blast(GrabatronHost host, GameObj obj)
	{
		// At most 10 blasts, 20 frames apart.
		for (int i = 0; i < 10 && !obj.deleted; i++)
		{
			// A copy, so the blast keeps its place if the object moves.
			ObjBlastRadius.spawn(ObjBlastRadius.eTypeDefault, obj.fpPos.clone(), -1);
			host.frames(20);
		}
	}

	// the first of the level's objects of a kind (and sub-type, or -1 for any)
	static GameObj find(Class<?> kind, int subType)
	{
		for (Object o : GameLogic.world.vecObjectList)
		{
			GameObj obj = (GameObj)o;
			// A subType of -1 matches any. Deleted objects still in the list are skipped.
			if (kind.isInstance(obj) && !obj.deleted && (subType < 0 || obj.subType == subType))
			{
				return obj;
			}
		}
		return null;
	}
}

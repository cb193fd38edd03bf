package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.elvalia.grabatron.GrabatronTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/*
 * The game's data as the game's own loaders read it, once a game has started: the sine
 * and arcsine tables of math.bin, the sequences of the image sets, and level1.bin.
 */
@RunWith(GrabatronTestRunner.class)
public class GameDataTest
{
	private static final int cfpMetre = 1 << 16;

	// declared by the game but never looked up
	private static final List<String> cUnused = Arrays.asList("gfxProgressBar", "testIS", "gfxSky");

	@Test
	public void theGameReadsItsMathTablesImageSetsAndLevel() throws IllegalAccessException
	{
		GamePlay.start();

		// angles: 256 units a turn; fixed point 16.16
		for (int a = -512; a <= 512; a++)
		{
			double radians = a * Math.PI / 256;
			// sinLut takes 16.16 angles at 256 units a turn, so a << 15 is a/2 units. Example: a =
			// 128 is 64 units, a quarter turn, sin 1. The loop spans one turn either way.
			assertEquals("sin " + a, Math.sin(radians), FixedPoint.sinLut(a << 15) / 65536.0, 0.0005);
		}
		for (int x = -100; x <= 100; x++)
		{
			// The input is 16.16 in [-1, 1]. The result, in units, times pi/128 gives radians.
			double radians = FixedPoint.asinLut(x * 65536 / 100) / 65536.0 * Math.PI / 128;
			// The tolerance is looser near plus or minus 1, where asin is steepest.
			assertEquals("asin " + x, Math.asin(x / 100.0), radians, Math.abs(x) < 99 ? 0.001 : 0.02);
		}
		// asin(1) is 64 units, a quarter turn.
		assertEquals(64 << 16, FixedPoint.asinLut(65536));

		// every sequence the screens, effects, backgrounds, fonts and animation sets look up
		List<Object> holders = new ArrayList<Object>();
		for (Class<?> c : new Class<?>[] { FrontEnd.class, GameScreen.class, GameOverScreen.class, Effects.class, ParallaxObjects.class, Background.class })
		{
			checkSequences(c, null, holders);
		}
		// holders grows inside this loop. The index loop also checks objects added on the way, and
		// contains() stops cycles.
		for (int i = 0; i < holders.size(); i++)
		{
			checkSequences(holders.get(i).getClass(), holders.get(i), holders);
		}
		for (int[] sets : AnimData.imageSetAnimList)
		{
			for (int set : sets)
			{
				for (int i = 0; i < AnimData.animNames[set].length; i++)
					assertNotNull(AnimData.animNames[set][i], AnimData.animSets[set][i]);
			}
		}

		// the level: the saucer starts at the player start, in the farm, away from the level's ends
		TiledLevel level = GameScreen.tiledLevel;
		assertEquals(level.fpPlayerStartX, GameLogic.player.fpPos[0]);
		assertEquals(2, MissionManager.get().getPlaceFromPos(level.fpPlayerStartX, level.fpPlayerStartY));
		// The start is more than 64 metres from either end of the world.
		assertTrue(level.fpPlayerStartX > 64 * cfpMetre && level.fpPlayerStartX < TiledLevel.fpWorldMaxX - 64 * cfpMetre);

		// and the spawners of its map codes, at tile centres from left to right, the farm animals by the start
		int n = 0;
		int fpLastX = 0;
		boolean pigs = false;
		for (Spawner s; (s = GamePlay.spawner(n)) != null; n++)
		{
			assertNotNull(SpawnerManager.spawnTable[s.id]);
			// Tiles are 16 metres, so a tile centre is 8 metres past a multiple of 16.
			assertEquals(8 * cfpMetre, s.fpPos[0] % (16 * cfpMetre));
			assertTrue(s.fpPos[0] >= fpLastX && s.fpPos[0] < TiledLevel.fpWorldMaxX);
			fpLastX = s.fpPos[0];
			// Requires a spawner with id 52 within 64 metres of the start.
			pigs |= s.id == 52 && Math.abs(s.fpPos[0] - level.fpPlayerStartX) < 64 * cfpMetre;
		}
		assertTrue(n > 100 && pigs);
	}

	// the ImageSequence fields of a class (statics) or of an object: none missing; the game's other objects they hold are collected
	private static void checkSequences(Class<?> c, Object o, List<Object> holders) throws IllegalAccessException
	{
		// The walk goes up through superclasses only while they are in the game's packages.
		for (; c != null && c.getName().startsWith("com.dorbeno."); c = c.getSuperclass())
		{
			for (Field f : c.getDeclaredFields())
			{
				// Statics are checked when given a class, instance fields when given an object.
				if (Modifier.isStatic(f.getModifiers()) != (o == null) || cUnused.contains(f.getName()))
					continue;
				f.setAccessible(true);
				Object v = f.get(o);
				String name = c.getSimpleName() + "." + f.getName();
				if (f.getType() == ImageSequence.class)
					assertNotNull(name, v);
				else if (f.getType() == ImageSequence[].class)
					assertTrue(name, !Arrays.asList((Object[])v).contains(null));
				else if (v != null && v.getClass().getName().startsWith("com.dorbeno.") && !(v instanceof AnimSprite) && !holders.contains(v))
					holders.add(v);
			}
		}
	}
}

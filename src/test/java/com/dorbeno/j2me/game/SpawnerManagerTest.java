package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvalia.grabatron.GrabatronHost;
import com.elvalia.grabatron.GrabatronTestRunner;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/*
 * The spawner of the cows just right of the saucer's start (map code 44, "cow (abduct
 * target)"), as the saucer flies by tilt: the camera brings it and takes it away, and
 * once its cows are abducted it comes back as getRespawnID says.
 */
@RunWith(GrabatronTestRunner.class)
public class SpawnerManagerTest
{
	// the farthest the saucer flies in a frame: 56 m/s for at most 67 ms
	private static final int cfpStep = 4 << 16;

	@Test
	public void theCowsComeWithTheCameraGoWithItAndComeBackWhenAbducted()
	{
		GrabatronHost host = GamePlay.start();
		GameLogic game = GameScreen.game;
		Spawner cows = null;
		// Takes the first spawner with map code 44 that lies right of the saucer.
		for (int i = 0; cows == null; i++)
		{
			Spawner s = GamePlay.spawner(i);
			if (s.id == 44 && s.fpPos[0] > GameLogic.player.fpPos[0])
				cows = s;
		}
		Spawner spawner = cows;
		assertEquals(Spawner.eStateWaiting, spawner.state);
		assertTrue(objects(spawner).isEmpty());

		// flying right: it spawns its cows as the activation area reaches it
		assertTrue(fly(host, 3, () -> spawner.state == Spawner.eStateActive));
		int fpRight = game.rectActivateSpawner[0] + game.rectActivateSpawner[2];
		// The activation area's right edge must have reached the spawner within one frame of
		// flight, so it lies at most cfpStep past it.
		assertTrue(fpRight >= spawner.fpPos[0] && fpRight < spawner.fpPos[0] + cfpStep);
		int numCows = objects(spawner).size();
		assertTrue(numCows >= 1 && objects(spawner).get(0) instanceof ObjCow);

		// flying back left: it sleeps as the area leaves it, and its cows go once out of the culling range
		assertTrue(fly(host, -3, () -> spawner.state == Spawner.eStateSleeping));
		fpRight = game.rectActivateSpawner[0] + game.rectActivateSpawner[2];
		// On the way back, the edge must have left the spawner within one frame of flight.
		assertTrue(fpRight < spawner.fpPos[0] && fpRight > spawner.fpPos[0] - cfpStep);
		// The cows are removed later than the spawner sleeps, only once they are out of the
		// culling range.
		assertTrue(fly(host, -3, () -> objects(spawner).isEmpty()));
		// Every cow removed counts as sleeping, so the same cows can wake up again.
		assertEquals(numCows, spawner.numSleeping);

		// back again: the same cows wake up; abducted, the spawner waits as its respawn id, then spawns anew
		assertTrue(fly(host, 3, () -> spawner.state == Spawner.eStateActive));
		assertEquals(numCows, objects(spawner).size());
		for (GameObj o : objects(spawner))
		{
			o.notifyAbductKill();
		}
		// One frame lets the spawner find itself empty and go back to waiting.
		host.frames(1);
		assertEquals(Spawner.eStateWaiting, spawner.state);
		assertEquals(44, spawner.id);
		assertTrue(objects(spawner).isEmpty());
		int emptied = game.gameTime;
		// over the spawner, so that it stays in the activation area while the saucer hovers
		assertTrue(fly(host, 3, () -> TiledLevel.fpGameCameraX >= spawner.fpPos[0]));
		// Zero tilt is sent until the game's tilt reads zero, so the saucer hovers instead of
		// drifting off.
		assertTrue(fly(host, 0, () -> game.fpControlTiltX == 0 && game.fpControlTiltY == 0));
		assertTrue(host.framesUntil(20000, () -> spawner.state == Spawner.eStateActive));
		// The respawn came more than 59000 of gameTime after the cows were emptied.
		assertTrue(game.gameTime - emptied > 59000);
		assertTrue(objects(spawner).get(0) instanceof ObjCow);
	}

	// tilts the device to fly right (+), left (-) or hover (0) until the condition holds
	private static boolean fly(GrabatronHost host, float tilt, java.util.function.BooleanSupplier condition)
	{
		// At most 10000 readings, each followed by a frame.
		for (int i = 0; i < 10000 && !condition.getAsBoolean(); i++)
		{
			// The tilt is along the device's y axis, with gravity on z.
			host.hold(0, tilt, GrabatronHost.cGravity, 1);
		}
		return condition.getAsBoolean();
	}

	// the spawner's objects in the world
	private static Vector<GameObj> objects(Spawner s)
	{
		Vector<GameObj> v = new Vector<GameObj>();
		for (Object o : GameLogic.world.vecObjectList)
		{
			// Objects already deleted but still in the list are not counted.
			if (((GameObj)o).spawner == s && !((GameObj)o).deleted)
				v.add((GameObj)o);
		}
		return v;
	}
}

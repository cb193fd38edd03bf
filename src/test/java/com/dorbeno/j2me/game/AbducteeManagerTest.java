package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.elvalia.grabatron.GrabatronHost;
import com.elvalia.grabatron.GrabatronTestRunner;

import javax.microedition.lcdui.glGraphics;
import javax.microedition.lcdui.game.SpriteEx;

import org.junit.Test;
import org.junit.runner.RunWith;

/*
 * What the saucer abducted hangs from the claw on the game over screen, although the
 * abducted object itself was deleted long before.
 */
@RunWith(GrabatronTestRunner.class)
public class AbducteeManagerTest
{
	@Test
	public void anAbductedCivilianHangsFromTheClawAtGameOver()
	{
		GrabatronHost host = GamePlay.start();
		GameLogic game = GameScreen.game;
		int[] fpPos = GameLogic.player.fpPos;
		GameObj civilian = GamePlay.spawn(GameObj.eObjCivilian, 1, fpPos[0], fpPos[1]);
		// The anim set is read now because the object itself is gone when the game over screen
		// draws.
		int animSet = civilian.animSet;
		host.frames(2);
		// The civilian is abducted directly rather than with the claw. Two frames later it is
		// deleted and out of the world's list.
		civilian.notifyAbductKill();
		host.frames(2);
		assertTrue(civilian.deleted && !GameLogic.world.vecObjectList.contains(civilian));

		// the saucer loses its three lives
		assertTrue(host.framesUntil(20000, () ->
		{
			// A huge hit each gameplay frame. The states between lives are left to play out until
			// the dialog shows.
			if (game.gameState == GameLogic.eStateGameplay)
				GameLogic.player.inflictDamage(1 << 30);
			return GameScreen.currentDialog == GameScreen.cellGameOver;
		}));
		host.frames(2);

		ImageSequence grabbed = AnimData.animSets[animSet][AnimData.findAnim(animSet, AnimData.eAnimGrabbed)];
		assertTrue("the civilian is drawn", drawn(grabbed));
	}

	// a frame of the sequence is in the last frame's draw list
	private static boolean drawn(ImageSequence gfx)
	{
		for (Object o : glGraphics.drawList)
		{
			for (int f = 0; f < gfx.numFrames; f++)
			{
				// A sprite counts when its image and its u, v and w match any one frame of the
				// sequence.
				if (o instanceof SpriteEx && ((SpriteEx)o).image == gfx.getImage(f) && ((SpriteEx)o).u == gfx.getClipRectX(f)
						&& ((SpriteEx)o).v == gfx.getClipRectY(f) && ((SpriteEx)o).w == gfx.getClipRectWidth(f))
					return true;
			}
		}
		return false;
	}
}

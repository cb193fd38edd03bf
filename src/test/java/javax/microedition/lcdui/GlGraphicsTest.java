/*
 * Checks that glGraphics draw calls turn into renderer elements in glGraphics.drawList, and that
 * j2meImage reuses the texture slots of run-time images that are let go. The first test drives one
 * frame through glGraphics and reads back the recorded elements. The second creates and deletes
 * images to exercise the free-slot list in j2meImage.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.BlendMode;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.SpriteEx;
import javax.microedition.lcdui.game.Triangle2D;
import javax.microedition.midlet.SimpleGLRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.elvalia.grabatron.GrabatronTestRunner;
import com.openfeint.api.R;

@RunWith(GrabatronTestRunner.class)
public class GlGraphicsTest
{
	@Test
	public void drawCallsBecomeRendererElementsOfOneFrame()
	{
		j2meImage img = j2meImage.createImage(16, 16);
		glGraphics g = new glGraphics();
		glGraphics.drawList.addElement("last frame");
		glGraphics.setCanvas(null);

		g.setColor(0xffff0000);
		g.fillRect(0, 0, 10, 10);
		g.setBlendColor(0x80ffffff);
		g.drawRegion(img, 2, 3, 4, 5, 1, 10, 20, 0);
		g.setBlendMode(1);
		// The rotation and scale values are checked unchanged in the SpriteEx, not interpreted.
		g.drawSpriteRotated(img, 0, 0, 8, 8, 0, 50, 60, 0x400000, 0x20000);

		assertEquals(5, glGraphics.drawList.size());
		Triangle2D t = (Triangle2D)glGraphics.drawList.elementAt(1);
		assertEquals(0xffff0000, t.colour);
		Sprite s = (Sprite)glGraphics.drawList.elementAt(2);
		assertSame(img, s.image);
		assertEquals(4, s.dw);
		assertEquals(5, s.dh);
		assertEquals(20, s.y);
		assertEquals(0x80ffffff, s.c);
		assertEquals(1, s.trans);
		assertEquals(1, ((BlendMode)glGraphics.drawList.elementAt(3)).blendMode);
		SpriteEx r = (SpriteEx)glGraphics.drawList.elementAt(4);
		assertEquals(0x400000, r.r);
		assertEquals(50, r.x);
		// 16 is already a power of two, but getWidth reports origWidth, not the padded bitmap
		// size.
		assertTrue(img.getWidth() == 16 && img.getHeight() == 16);

		glGraphics.setCanvas(null);
		assertEquals(0, glGraphics.drawList.size());
	}

	@Test
	public void runTimeImagesThatAreLetGoLeaveTheirTextureSlotsToNewOnes()
	{
		j2meImage kept = j2meImage.createImage(8, 8);
		// Each delete puts its id on the free list and the next create takes it back. The loop
		// therefore keeps reusing slot cMaxResID - 2 instead of counting down into the resource
		// slots.
		for (int i = 0; i < SimpleGLRenderer.cMaxResID; i++)
		{
			j2meImage.createImage(8, 8).deleteFromGraphicsMemory();
		}
		j2meImage img = j2meImage.createImage(8, 8);
		assertTrue(img.resourceID != kept.resourceID);
		// resources hold the slots from 0 up to their count
		assertTrue(img.resourceID >= R.raw.class.getFields().length && img.resourceID < SimpleGLRenderer.cMaxResID);

		// a slot let go twice is still given once
		img.deleteFromGraphicsMemory();
		// The second delete is skipped because the id is already listed, so of the two creates
		// below only the first gets it and the second takes a new slot.
		img.deleteFromGraphicsMemory();
		assertTrue(j2meImage.createImage(8, 8).resourceID != j2meImage.createImage(8, 8).resourceID);
	}
}

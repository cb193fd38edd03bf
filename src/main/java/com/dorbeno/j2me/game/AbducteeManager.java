package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Remembers everything abducted during a game and shows it on the game over screen: the abductees
// hang from the swinging claw one at a time and are dropped off it one by one.
class AbducteeManager
{
	/**
	 * The one shared instance, created on the first get() and kept across games.
	 */
	private static AbducteeManager instance = null;

	// the claw hangs from this screen point (GameOverScreen.paint)
	private static final int cClawPivotX = 40;

	// screen pixels per second squared (30 m/s/s at 8 pixels a metre)
	private static final int cfpGravity = 240 << 16;

	// released abductees spin up to half a turn a second either way
	private static final int cfpMaxSpinSpeed = 1 << 23;

	// per abductee: { anim set, scale } (the object itself is deleted and recycled)
	private Vector abductees = new Vector();

	// the game over show
	private AnimSprite[] sprites;
	/**
	 * These parallel arrays, and sprites, are indexed like abductees, and initShow always rebuilds
	 * them together.
	 */
	private int[] fpPosX;
	private int[] fpPosY;
	private int[] fpVelY;
	private int[] fpRot;
	private int[] fpRotSpeed;

	private AbducteeManager()
	{
		// Zero-length arrays make update() and paint() loop zero times until createAbductees()
		// sizes them.
		initShow(0);
	}

	public static AbducteeManager get()
	{
		if (instance == null)
		{
			instance = new AbducteeManager();
		}
		return instance;
	}

	public void reset()
	{
		abductees.removeAllElements();

		// the game over screen may still update this frame after a replay
		initShow(0);
	}

	public void addAbductee(GameObj o)
	{
		abductees.addElement(new int[] { o.animSet, o.fpScale });
	}

	public void createAbductees()
	{
		initShow(abductees.size());

		for (int i = 0; i < sprites.length; i++)
		{
			sprites[i] = new AnimSprite();
		}

		GameOverScreen.currentReleasedAbductee = 0;
	}

	// every abductee starts held by the claw
	public void startAnims()
	{
		for (int i = 0; i < sprites.length; i++)
		{
			playAnim(i, AnimData.eAnimGrabbed);
		}
	}

	public void update()
	{
		int dt = GameApp.fp_deltatime;
		int fpBottom = BaseScreen.displayHeight << 16;

		for (int i = 0; i < sprites.length; i++)
		{
			// dropped ones fall until they leave the screen
			if (i < GameOverScreen.currentReleasedAbductee)
			{
				// Once its top is below the bottom edge, an abductee is neither moved nor drawn
				// again.
				if (fpPosY[i] - getHalfHeight(i) > fpBottom)
				{
					continue;
				}

				// 16.16 products go through long to avoid overflow. For example, dt of 1/30 s adds
				// 8 px/s of fall speed.
				fpVelY[i] += (int)(((long)cfpGravity * dt) >> 16);
				fpPosY[i] += (int)(((long)fpVelY[i] * dt) >> 16);
				// A full turn is 1 << 24 (a quarter is 1 << 22), so the mask keeps the angle
				// within one turn.
				fpRot[i] = (fpRot[i] + (int)(((long)fpRotSpeed[i] * dt) >> 16)) & 0xFFFFFF;
			}

			sprites[i].animate(dt);
		}
	}

	// drop the abductee held by the claw, which is at angle fpClawRot
	public void releaseAbductee(int fpClawRot)
	{
		int i = GameOverScreen.currentReleasedAbductee;

		// Once every abductee has been dropped, further releases do nothing.
		if (i >= sprites.length)
		{
			return;
		}

		getHangingPos(i, fpClawRot);
		fpVelY[i] = 0;
		// The abductee starts falling at the claw's angle and position, so it does not jump on
		// release.
		fpRot[i] = fpClawRot & 0xFFFFFF;
		fpRotSpeed[i] = GameLogic.randRange(-cfpMaxSpinSpeed, cfpMaxSpinSpeed);

		playAnim(i, AnimData.eAnimFall);

		GameOverScreen.currentReleasedAbductee = i + 1;
	}

	public void paint(Graphics g)
	{
		int fpBottom = BaseScreen.displayHeight << 16;
		// Abductees below this index have been dropped, this one hangs, and later ones are not
		// drawn yet.
		int held = GameOverScreen.currentReleasedAbductee;

		for (int i = 0; i < sprites.length; i++)
		{
			int rot;

			if (i < held)
			{
				if (fpPosY[i] - getHalfHeight(i) > fpBottom)
				{
					continue;
				}
				rot = fpRot[i];
			}
			else if (i == held)
			{
				// swings with the claw
				rot = GameOverScreen.hangingClawSprite.fpRot;
				// The hanging position is recomputed every frame, and releaseAbductee() uses the
				// same formula.
				getHangingPos(i, rot);
			}
			else
			{
				continue;
			}

			AnimSprite spr = sprites[i];
			spr.fpRot = rot;
			spr.fpScale = ((int[])abductees.elementAt(i))[1];
			spr.tintColor = 0xFFFFFFFF;
			spr.blendMode = Effects.eBlendNormal;
			spr.paint(g, fpPosX[i] >> 16, fpPosY[i] >> 16);
		}
	}

	public void saveState(DataOutputStream outputStream) throws IOException
	{
		int n = abductees.size();
		// The format is a count and then { anim set, scale } pairs, in the order loadState() reads
		// them.
		outputStream.writeInt(n);

		for (int i = 0; i < n; i++)
		{
			int[] a = (int[])abductees.elementAt(i);
			outputStream.writeInt(a[0]);
			outputStream.writeInt(a[1]);
		}
	}

	public void loadState(DataInputStream inputStream) throws IOException
	{
		abductees.removeAllElements();

		int n = inputStream.readInt();

		for (int i = 0; i < n; i++)
		{
			int animSet = inputStream.readInt();
			int fpScale = inputStream.readInt();
			abductees.addElement(new int[] { animSet, fpScale });
		}
	}

	private void initShow(int n)
	{
		sprites = new AnimSprite[n];
		fpPosX = new int[n];
		fpPosY = new int[n];
		fpVelY = new int[n];
		fpRot = new int[n];
		fpRotSpeed = new int[n];
	}

	private void playAnim(int i, int animID)
	{
		int animSet = ((int[])abductees.elementAt(i))[0];
		int index = AnimData.findAnim(animSet, animID);

		sprites[i].startAnim(AnimData.animSets[animSet][index], index, true, false, false, 1 << 16);
	}

	// half the sprite height in 16.16 screen pixels
	private int getHalfHeight(int i)
	{
		AnimSprite spr = sprites[i];
		int h = spr.gfx.getClipRectHeight(spr.frame) << 16;

		// This is h * scale >> 16, then halved. For example, a 20 pixel frame at scale 1.0 gives
		// 10 << 16.
		return (int)(((long)h * ((int[])abductees.elementAt(i))[1]) >> 17);
	}

	// hanging under the tip of the claw, which pivots at (cClawPivotX, 0)
	private void getHangingPos(int i, int fpClawRot)
	{
		int fpLength = (GameOverScreen.gfxHangingClaw.getClipRectHeight(0) << 16) + getHalfHeight(i);
		int fpSin = FixedPoint.sinLut(fpClawRot);
		// Cosine is taken as sine a quarter turn on.
		int fpCos = FixedPoint.sinLut(fpClawRot + (1 << 22));

		// At angle 0 the abductee hangs straight below the pivot at (40, fpLength). y is measured
		// down from the top of the screen.
		fpPosX[i] = (cClawPivotX << 16) - (int)(((long)fpLength * fpSin) >> 16);
		fpPosY[i] = (int)(((long)fpLength * fpCos) >> 16);
	}
}

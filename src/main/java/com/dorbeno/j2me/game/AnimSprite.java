package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.j2meImage;

import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.sys.FixedPoint;

// Plays one ImageSequence for one object (frame timing, looping, ping-pong)
// and draws its current frame centred, rotated, scaled, flipped and tinted.
public class AnimSprite
{
	// time each frame is shown at rate 1.0 (0.1 secs)
	private static final int cfpFrameTime		= 0x1999;

	// playFlags bits
	private static final int cFlagLoop			= 0x01;
	private static final int cFlagPingPong		= 0x02;
	private static final int cFlagReverse		= 0x04;		// started at the last frame, playing backwards
	private static final int cFlagLooped		= 0x08;		// wrapped (or turned round) during the last animate()
	private static final int cFlagFinished		= 0x10;		// a non-looping animation has played its last frame
	private static final int cFlagPaused		= 0x20;
	private static final int cFlagBackwards		= 0x40;		// current play direction

	// blend mode last sent to the Graphics (callers that set it themselves update this too)
	public static int lastBlendMode = Effects.eBlendNormal;

	public ImageSequence gfx;
	public int gfxSaveIndex;
	public int frame;
	public int playFlags;

	public int fpScale;
	public int fpRot;
	public boolean flipped;
	public int tintColor;
	public int blendMode;

	private int fpFrameTime;		// time spent on the current frame
	/**
	 * A 16.16 multiplier on elapsed time, where 1 << 16 is normal speed.
	 */
	private int fpRateScale;

	public AnimSprite()
	{
		reset();
	}

	public void reset()
	{
		gfx = null;
		gfxSaveIndex = -1;
		frame = 0;
		playFlags = 0;
		fpFrameTime = 0;
		fpRateScale = 1 << 16;

		fpScale = 1 << 16;
		fpRot = 0;
		flipped = false;
		tintColor = 0xFFFFFFFF;
		blendMode = Effects.eBlendNormal;
	}

	public void startAnim(ImageSequence gfx, int saveIndex, boolean loop, boolean pingPong, boolean reverse, int fpRateScale)
	{
		this.gfx = gfx;
		gfxSaveIndex = saveIndex;
		this.fpRateScale = fpRateScale;
		fpFrameTime = 0;

		playFlags = 0;
		if (loop) playFlags |= cFlagLoop;
		if (pingPong) playFlags |= cFlagPingPong;
		if (reverse) playFlags |= cFlagReverse | cFlagBackwards;

		// A reverse animation starts on its last frame. With no gfx the frame stays 0.
		frame = (reverse && gfx != null) ? gfx.numFrames - 1 : 0;
	}

	public void animate(int fpDeltaTime)
	{
		// Looped only reports a wrap during this call, so it is cleared first even when nothing
		// plays.
		playFlags &= ~cFlagLooped;

		if (gfx == null || (playFlags & (cFlagPaused | cFlagFinished)) != 0)
		{
			return;
		}

		// For example, rate 2.0 with a dt of 0.05 s adds 0.1 s, which is one frame.
		fpFrameTime += (int)(((long)fpDeltaTime * fpRateScale) >> 16);

		// A long dt can step several frames. Stepping stops as soon as a non-looping animation
		// finishes.
		while (fpFrameTime >= cfpFrameTime && (playFlags & cFlagFinished) == 0)
		{
			fpFrameTime -= cfpFrameTime;
			nextFrame();
		}
	}

	// step one frame in the play direction, handling the ends of the sequence
	private void nextFrame()
	{
		int last = gfx.numFrames - 1;
		boolean backwards = (playFlags & cFlagBackwards) != 0;
		boolean loop = (playFlags & cFlagLoop) != 0;
		int next = backwards ? frame - 1 : frame + 1;

		if (next >= 0 && next <= last)
		{
			frame = next;
			return;
		}

		// ping-pong turns round at both ends when looping, otherwise only at the far end
		if ((playFlags & cFlagPingPong) != 0 && (loop || backwards == ((playFlags & cFlagReverse) != 0)))
		{
			playFlags ^= cFlagBackwards;
			if (loop) playFlags |= cFlagLooped;

			// Step back one frame from the end. The clamp keeps a one-frame sequence on frame 0.
			next = backwards ? frame + 1 : frame - 1;
			frame = (next < 0) ? 0 : (next > last) ? last : next;
		}
		else if (loop)
		{
			frame = backwards ? last : 0;
			playFlags |= cFlagLooped;
		}
		else
		{
			// The animation holds its end frame. The Finished flag makes animate() return early
			// until startAnim() is called again.
			frame = backwards ? 0 : last;
			playFlags |= cFlagFinished;
		}
	}

	public void pause(boolean paused)
	{
		if (paused)
			playFlags |= cFlagPaused;
		else
			playFlags &= ~cFlagPaused;
	}

	public void setFrame(int frame)
	{
		this.frame = frame;
		// Play flags are left alone, so a finished or paused animation stays that way.
		fpFrameTime = 0;
	}

	public boolean isPlayingForwards()
	{
		return (playFlags & cFlagBackwards) == 0;
	}

	public void setPlayDirection(boolean forwards)
	{
		if (forwards)
			playFlags &= ~cFlagBackwards;
		else
			playFlags |= cFlagBackwards;
	}

	// x,y: screen position of the sprite centre
	public void paint(Graphics g, int x, int y)
	{
		if (gfx == null || frame < 0 || frame >= gfx.numFrames)
		{
			return;
		}

		j2meImage image = gfx.getImage(frame);
		if (image == null)
		{
			return;
		}

		// setBlendMode is sent only when the mode changes, via the cache shared by all sprites.
		// The tint is sent on every draw.
		if (blendMode != lastBlendMode)
		{
			g.setBlendMode(blendMode);
			lastBlendMode = blendMode;
		}
		g.setBlendColor(tintColor);

		// a frame cropped out of a larger one: move the centre by the crop offset,
		// mirrored and rotated along with the sprite
		if (gfx.clipRectsStride == ImageSequence.IS_MAX)
		{
			int i = frame * ImageSequence.IS_MAX;
			short[] rects = gfx.clipRects;
			// twice the distance (pixels) from the full frame's centre to the cropped rectangle's centre
			int offsetX2 = (rects[i + ImageSequence.IS_OFFSETX] << 1) + rects[i + ImageSequence.IS_WIDTH] - rects[i + ImageSequence.IS_ORIGWIDTH];
			int offsetY2 = (rects[i + ImageSequence.IS_OFFSETY] << 1) + rects[i + ImageSequence.IS_HEIGHT] - rects[i + ImageSequence.IS_ORIGHEIGHT];
			// Multiplying by the 16.16 scale and halving gives a 16.16 pixel offset.
			int fpOffsetX = (int)(((long)offsetX2 * fpScale) >> 1);
			int fpOffsetY = (int)(((long)offsetY2 * fpScale) >> 1);

			if (flipped) fpOffsetX = -fpOffsetX;

			int fpSin = FixedPoint.sinLut(fpRot);
			int fpCos = FixedPoint.sinLut(fpRot + 0x400000);
			// This rotates the offset by fpRot. Two 16.16 factors shifted by 32 give whole pixels.
			x += (int)(((long)fpOffsetX * fpCos - (long)fpOffsetY * fpSin) >> 32);
			y += (int)(((long)fpOffsetX * fpSin + (long)fpOffsetY * fpCos) >> 32);
		}

		g.drawSpriteRotated(image, gfx.getClipRectX(frame), gfx.getClipRectY(frame), gfx.getClipRectWidth(frame), gfx.getClipRectHeight(frame),
				flipped ? 1 : 0, x, y, fpRot, fpScale);
	}

	// back to an untinted, normally blended state before drawing overlays and tiles
	public static void resetTintColor(Graphics g)
	{
		g.setBlendColor(0xFFFFFFFF);

		if (lastBlendMode != Effects.eBlendNormal)
		{
			g.setBlendMode(Effects.eBlendNormal);
			lastBlendMode = Effects.eBlendNormal;
		}
	}

	public void saveState(DataOutputStream outputStream) throws IOException
	{
		// The field order must match loadState().
		outputStream.writeInt(gfxSaveIndex);
		outputStream.writeInt(frame);
		outputStream.writeInt(playFlags);
		outputStream.writeInt(fpFrameTime);
		outputStream.writeInt(fpRateScale);
	}

	// gfx is found again by its save index in the table it came from
	public void loadState(DataInputStream inputStream, ImageSequence[] table) throws IOException
	{
		gfxSaveIndex = inputStream.readInt();
		frame = inputStream.readInt();
		playFlags = inputStream.readInt();
		fpFrameTime = inputStream.readInt();
		fpRateScale = inputStream.readInt();

		// An index outside the table leaves gfx null, and then paint() draws nothing.
		gfx = (gfxSaveIndex >= 0 && gfxSaveIndex < table.length) ? table[gfxSaveIndex] : null;
	}
}

/*
 * Holds one blend setting per instance, starting as normal blending; additive is the other defined
 * value.
 */
package javax.microedition.lcdui.game;

public class BlendMode 
{	
	public static final int BLEND_NORMAL = 0;
	public static final int BLEND_ADDITIVE = 1;
	
	public int blendMode;
	
	public BlendMode()
	{
		blendMode = BLEND_NORMAL;
	}
}

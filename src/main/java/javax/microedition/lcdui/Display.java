/*
 * Keeps one static current screen shared by every Display, hiding the old screen before showing
 * the new.
 */
package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

public class Display
{
	// the screen GLGameView paints and sends input to
	public static j2meCanvas screen;
	
	public static Display getDisplay(MIDlet m)
	{
		// A fresh object each call suffices, since the screen is static.
		return new Display();
	}
	
	public void setCurrent(j2meCanvas canvas)
	{
		if (screen != null)
			screen.hideNotify();
		screen = canvas;
		screen.showNotify();
	}
	
	public void vibrate(int millis)
	{
		MIDlet.vibrator.vibrate(millis);
	}
}

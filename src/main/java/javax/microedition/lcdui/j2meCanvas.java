package javax.microedition.lcdui;

/*
 * Base of the game's screens (BaseScreen). Input arrives from GLGameView on the
 * UI thread with key codes already mapped; painting is driven by GLGameView on
 * the GL thread, once per frame.
 */
public abstract class j2meCanvas
{
	public abstract void paint(Graphics g);
	
	public void keyPressed(int keyCode)
	{
	}
	
	public void keyReleased(int keyCode)
	{
	}
	
	public void pointerPressed(int x, int y)
	{
	}
	
	public void pointerDragged(int x, int y)
	{
	}
	
	public void pointerReleased(int x, int y)
	{
	}
	
	public void hideNotify()
	{
	}
	
	public void showNotify()
	{
	}
	
	// GLGameView passes the action codes themselves (up 21, down 1, left 19, right 20, fire 2)
	public int getGameAction(int keyCode)
	{
		return keyCode;
	}
	
	// GLGameView paints every frame itself, so there is nothing to schedule
	public void repaint()
	{
	}
	
	public void serviceRepaints()
	{
	}
}

package com.dorbeno.j2me.lib.sys;

import android.os.Build;
import android.util.DisplayMetrics;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.snd.SoundBank;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class Application extends MIDlet {

	public abstract void load();
	public abstract void process();
	@Override
	public abstract void pauseApp();
	@Override
	public abstract void startApp();

	@Override
	public void checkCrapDevice()
	{
		if (Integer.parseInt(Build.VERSION.SDK) >= 8)
		{
			System.out.println("API LEVEL 8 or above detected");

			// getRotation() needs API level 8, so it is kept inside its own class
			class API8Class
			{
				public API8Class()
				{
					defaultOrientation = Orientation.getInstance().getDefaultOrientation(Application.this);
				}
			}
			new API8Class();
		}
		else
		{
			System.out.println("API LEVEL 7 or below detected");
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int resX = metrics.widthPixels;
		int resY = metrics.heightPixels;

		// Screens measured in their current orientation set this when at least 1280x800 or at most
		// 320 pixels high: 1280x800 and 480x320 both do, 800x480 does not.
		crapDevice = (resX >= 1280 && resY >= 800) || resY <= 320;
	}
	
	// The current instance of the application.
	public static Application instance = null;
	
	// The display to draw onto.
	public static Display display = null;
	
	// Resource package for this app.
	public static String strResourcePackage = null; 
	
	
	public static boolean loaded = false;
	public static boolean applicationPaused = false;
	public static boolean isLoading = false;
	public static long startingMemory = Runtime.getRuntime().freeMemory();

	public Application() {
		super();
		instance = this;
		display = Display.getDisplay(this);
		printMemoryStatus();
	}

	public static boolean hasFocus = false;
	
	public static void printMemoryStatus()
	{
		gc();
		Runtime.getRuntime().freeMemory();
	}

	protected final void backgroundLoad()
	{
		load();
		loaded = true;
		timeLastFrame = System.currentTimeMillis();
	}

	
	public static void setAppLoading()
	{
		isLoading = true;
	}
	
	public void processInternal()
	{
		// The frame clock keeps moving while paused, so the first frame after resuming does not
		// count the whole pause as its delta.
		if (applicationPaused)
		{
			timeLastFrame = System.currentTimeMillis();
		}
		else
		{
			long timeNow = System.currentTimeMillis();
			
			// After setAppLoading the next delta is 0, then raised to 10 ms, so time spent loading
			// never reaches the game logic.
			if (isLoading)
			{
				isLoading = false;
				timeLastFrame = timeNow;
			}
			
			lastFrameTime = (int)(timeNow - timeLastFrame);
			timeLastFrame = timeNow;
					
			// Clamp the frame time used by the game logic to 10..67 ms
			lastFrameTime = lastFrameTime < 10 ? 10 : lastFrameTime > 67 ? 67 : lastFrameTime;
			// 65536 / 1000 is about 66, so this is roughly the delta in seconds as 16.16. 20 ms
			// gives 1320, about 0.02 s, and the clamp keeps it within 660..4422.
			fp_deltatime = lastFrameTime * 66;
				
			// Process the sound bank
			SoundBank.process();

			// Actual processing
			if (hasFocus)
			{
				BaseScreen.beginInputProcessing();
				// An exception from process() is printed and dropped, so endInputProcessing and
				// forcePaint still run for this frame.
				try
				{
					process();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				BaseScreen.endInputProcessing();

				BaseScreen.forcePaint();
			}
		}
	}
	
	public final static void quit()
	{
		// instance must be set on entry and is null afterwards. destroyApp failures are printed so
		// that notifyDestroyed is still reached.
		try
		{
			instance.destroyApp(true);
		}
		catch (Exception e) { e.printStackTrace();}
				
		instance.notifyDestroyed();
				
		instance = null;
	}

	// File system access...
					
	// resource strings
	public final static String GFX_DEFAULT_EXTENSION = "_16b";
	public final static String GFX_PVR_EXTENSION = "_pvr";
	public final static String GFX_ATI_EXTENSION = "_ati";
	public final static String GFX_DXT_EXTENSION = "_dxt";
	public final static String GFX_16B_EXTENSION = "_16b";
	

	public static String GFX_EXTENSION = GFX_16B_EXTENSION;

	public static boolean isPVR = false;
	public static boolean isATI = false;
	public static boolean isDXT = false;
	
	public static boolean crapDevice = false;
	public static final int eLandscape = 0;
	public static final int ePortrait = 1;
	public static int defaultOrientation = ePortrait;
	
	// Get a stream for the given resource filename.  Returns null if
	// no resource exists with the given name.
	public static InputStream openResourceAsStream(String name)
	{

		// Everything from the first '.' is dropped, so "/math.bin" looks up "raw/math". Names are
		// tried bare, then with GFX_EXTENSION, then with "_16b".
		int i = name.indexOf(".");
		if (i == -1) // if it doesn't have an extension
			i = name.length(); // set the index to the end of the string
		
		name = name.substring(0, i); // chop off extension if there is one

		int resid;

		resid = instance.getResources().getIdentifier(strResourcePackage + ":raw" + name, null, null);
		if (resid == 0)
		{
			resid = instance.getResources().getIdentifier(strResourcePackage + ":raw" + name + Application.GFX_EXTENSION, null, null);
			
			if(resid == 0)
			{
				resid = instance.getResources().getIdentifier(strResourcePackage + ":raw" + name + "_16b", null, null);
			}
		}

		// If no name matched, resid stays 0, openRawResource throws and null is returned.
		InputStream is = null;
		try
		{
			is = instance.getResources().openRawResource(resid);
		}
		catch (Exception e) { }
		return is;
	}

	// general functions
	public final static void gc() { System.gc(); }

	public static long timeLastFrame = System.currentTimeMillis();

	// Frame time - This is the time taken since the last processed and rendered frame
	public static int lastFrameTime = 20;		// ms
	public static int fp_deltatime = 0;			// seconds in fixed point (lastFrameTime in ms times 66)
			
	/**
	 * Left-pads n with f to length characters: (42, 5, '0') gives "00042". For n equal to 0 only
	 * fill characters come back, so (0, 3, ' ') gives three spaces.
	 */
	public final static String formatNumber(int n, int length, char f)
	{
		String s = "";
		int m = 1;

		for (int i = 1; i < length; i++)
		{
			if (n/m < 10)
				s += f;				// add the fill
			
			m *= 10;
		}

		return (n == 0) ? s+f : s+n;	// special case to show number 0
	}
}

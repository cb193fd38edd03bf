package com.dorbeno.j2me.lib.sys;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Surface;

public class Orientation{

	  // Static inner class initialises on first reference
	  private static class SingletonHolder {
	    private final static Orientation INSTANCE = new Orientation();
	  }

	  // Don't allow anyone else to instantiate
	  private Orientation() {
	  }
	  
	  // Provide global access point to our singleton object
	  public static Orientation getInstance() {
	    return SingletonHolder.INSTANCE;
	  }

	  
	  /**
	   * Returns the natural orientation, not the current one. At rotation 90 or 270 width and
	   * height are swapped, so the test flips. A square display gives ePortrait.
	   */
	  public int getDefaultOrientation(Activity parent)
	  {
		    DisplayMetrics m = new DisplayMetrics();
		    parent.getWindowManager().getDefaultDisplay().getMetrics(m);
		    
		    // Portrait unless the natural layout is found to be landscape
		    int defaultOrientation = ePortrait;
		    
		    int currentOrientation =  parent.getWindowManager().getDefaultDisplay().getRotation();

		    // Rotation 0 or 180 means the current layout is the natural one
		    if (currentOrientation == Surface.ROTATION_0 || currentOrientation == Surface.ROTATION_180) {
		        defaultOrientation = (m.widthPixels > m.heightPixels) ? eLandscape : ePortrait;
		    } else {
		        defaultOrientation = (m.heightPixels > m.widthPixels) ? eLandscape : ePortrait;
		    }
		    
		    return defaultOrientation;
	  }
	  
    /**
     * These must keep Application's values, since Application.defaultOrientation stores this
     * result.
     */
    public static final int eLandscape = 0;
    public static final int ePortrait = 1;


}

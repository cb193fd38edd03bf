/*
 * Subclasses GameApp only to set the inherited strResourcePackage when this class loads.
 */
package com.elvalia.grabatron;

import com.dorbeno.j2me.game.GameApp;

public class Grabatron extends GameApp
{
	static {
		// This value differs from this class's own package name.
		strResourcePackage = "com.fgolgol.grabatron";
	}	
}

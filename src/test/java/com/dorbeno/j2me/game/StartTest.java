/*
 * Starts the app, runs two frames and checks that the splash screen is shown with sprites drawn. A
 * tap then has to open the main menu. Each stage is printed before it is asserted, so the output
 * shows how far the start got even when an assertion fails.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.elvalia.grabatron.GrabatronHost;
import com.elvalia.grabatron.GrabatronTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/*
 * The start: Grabatron from its Activity through the splash and the loading to the
 * title, then the main menu. `mvn -B test -Dtest=StartTest` prints what it reaches.
 */
@RunWith(GrabatronTestRunner.class)
public class StartTest
{
	@Test
	public void startReachesTheTitleThenTheMainMenu()
	{
		GrabatronHost host = GrabatronHost.start();
		host.frames(2);
		report("title", host);
		assertSame(FrontEnd.splashScreen, FrontEnd.currentContainer);
		assertTrue(host.spritesDrawn() > 0);

		host.tap(240, 160);
		Object menuMain = ReflectionHelpers.getStaticField(FrontEnd.class, "menuMain");
		// The wait is not asserted itself: report prints first and the assertSame below fails
		// afterwards.
		host.framesUntil(300, () -> FrontEnd.currentContainer == menuMain && ScreenStack.screenState == ScreenStack.eScreenOpen);
		report("main menu", host);
		assertSame(menuMain, FrontEnd.currentContainer);
		assertTrue(host.spritesDrawn() > 0);
	}

	private static void report(String what, GrabatronHost host)
	{
		// The host's screen, the front end's current container and the number of sprites drawn.
		System.out.println("Grabatron reached the " + what + ": screen " + host.screen().getClass().getSimpleName()
				+ " showing " + FrontEnd.currentContainer.getClass().getSimpleName() + ", " + host.spritesDrawn()
				+ " sprites handed to the renderer");
	}
}

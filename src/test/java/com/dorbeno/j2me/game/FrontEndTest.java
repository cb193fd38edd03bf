/*
 * Tests the front-end menus one path each: help tips, the about and credits texts, the hiscores
 * dashboard, the external link, the upgrades screen with its purchase and error dialogs, and the
 * options screen. Every test starts from the main menu through GamePlay.toMainMenu and moves on
 * with taps, frames and GamePlay.reach. The options test spans two app starts: it pauses to write
 * options.bin, then names optionsReadAtStart through GrabatronHost.nextStart so the settings are
 * checked after a fresh start. text and toUpgrades are shared by several tests.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.os.Vibrator;

import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.elvalia.grabatron.GrabatronHost;
import com.elvalia.grabatron.GrabatronTestRunner;
import com.elvalia.iap.Consts;
import com.elvalia.iap.ResponseHandler;
import com.flurry.android.FlurryAgent;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(GrabatronTestRunner.class)
public class FrontEndTest
{
	@Test
	public void helpShowsTheTipsAndNextTurnsThemThenBackReturns()
	{
		GrabatronHost host = GamePlay.toMainMenu();
		host.tap(GamePlay.field("controlHelp"));
		GamePlay.reach(host, FrontEnd.screenTips);
		// The index before Next; one tap must raise it by exactly one.
		int first = FrontEnd.screenTips.index;
		host.tap(FrontEnd.screenTips.ctrlNext);
		assertEquals(first + 1, FrontEnd.screenTips.index);
		assertTrue(host.spritesDrawn() > 0);
		// The right soft key acts as back, returning to the main menu.
		host.tap(ScreenStack.ctrlRightSoftKey);
		GamePlay.reach(host, GamePlay.field("menuMain"));
	}

	@Test
	public void aboutShowsTheVersionAndItsCreditsScrollToTheirEnd()
	{
		GrabatronHost host = GamePlay.toMainMenu();
		host.tap(GamePlay.field("controlAbout"));
		GamePlay.reach(host, FrontEnd.textAbout);
		assertTrue(text(FrontEnd.textAbout).contains("v1.0"));
		assertFalse(GamePlay.<GuiControl>field("controlCredits").hidden);
		host.tap(GamePlay.field("controlCredits"));
		GamePlay.reach(host, FrontEnd.textCredits);
		// the credits scroll by themselves and close at their end
		host.framesUntil(20000, () -> FrontEnd.currentContainer != FrontEnd.textCredits);
		GamePlay.reach(host, FrontEnd.textAbout);
	}

	@Test
	public void hiScoresOpenTheDashboard()
	{
		GrabatronHost host = GamePlay.toMainMenu();
		host.tap(GamePlay.field("controlHiScores"));
		// One tap opens the dashboard once.
		assertEquals(1, GameApp.ofm.numDashboardOpens);
	}

	@Test
	public void theFgolLinkOpensTheBrowserAndLogsTheEvent()
	{
		GrabatronHost host = GamePlay.toMainMenu();
		host.tap(GamePlay.field("controlFGOL"));
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The tap must start a view intent; its link is also recorded among the analytics events.
		assertEquals("https://market.android.com/developer?pub=Northwind+Studio", intent.getDataString());
		assertTrue(FlurryAgent.events.contains(intent.getDataString()));
	}

	/**
	 * Joins the text of each TextImage in controlList order and skips every other control; a
	 * layout without any gives an empty string.
	 */
	static String text(ScreenLayout layout)
	{
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < layout.controlList.size(); i++)
		{
			if (layout.controlList.elementAt(i) instanceof TextImage)
				b.append(((TextImage)layout.controlList.elementAt(i)).text);
		}
		return b.toString();
	}

	static void toUpgrades(GrabatronHost host)
	{
		// The achievements control is the way into the upgrades screen.
		host.tap(GamePlay.field("controlAchievements"));
		GamePlay.reach(host, FrontEnd.screenIAP);
	}

	@Test
	public void upgradesUnpaidLeavesTheItemUnboughtAndTheScreenUsableAndAPurchaseEnablesIt()
	{
		GrabatronHost host = GamePlay.toMainMenu();
		toUpgrades(host);
		host.tap(IAPScreen.ctrlIAPBlood);
		assertSame(IAPScreen.buyDialog, ScreenStack.currentDialog);
		host.tap(IAPScreen.ctrlBuy);
		host.frames(30);
		// With no purchase response arriving, the item stays unbought and the dialog closes by
		// itself within 30 frames.
		assertFalse(FrontEnd.instance.isCheatBought(FrontEnd.eCheatArmour));
		assertNull(ScreenStack.currentDialog);

		host.tap(IAPScreen.ctrlIAPBlood);
		assertSame(IAPScreen.buyDialog, ScreenStack.currentDialog);
		host.tap(IAPScreen.ctrlBack);
		assertNull(ScreenStack.currentDialog);
		// A PURCHASED response for the armour key marks it bought and enabled, as if it came from
		// the store.
		ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, GameApp.iapKeyNames[FrontEnd.eCheatArmour], null);
		host.frames(30);
		assertTrue(FrontEnd.instance.isCheatBought(FrontEnd.eCheatArmour));
		assertTrue(FrontEnd.instance.isCheatEnabled(FrontEnd.eCheatArmour));
		// a bought upgrade is switched off and on from its card
		host.tap(IAPScreen.ctrlIAPBlood);
		assertFalse(FrontEnd.instance.isCheatEnabled(FrontEnd.eCheatArmour));
	}

	@Test
	public void upgradesShowTheMarketVersionAndAirplaneModeErrors()
	{
		// Set before start, so the upgrades screen sees airplane mode at once.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		GrabatronHost host = GamePlay.toMainMenu();
		toUpgrades(host);
		host.tap(IAPScreen.ctrlIAPMap);
		host.tap(IAPScreen.ctrlBuy);
		host.frames(30);
		assertSame(IAPScreen.errorDialog, ScreenStack.currentDialog);
		assertTrue(text(IAPScreen.errorDialog).contains("Airplane mode is enabled, please disable!"));
		host.tap(IAPScreen.ctrlOk);
		host.frames(30);
		assertNull(ScreenStack.currentDialog);

		// a Market older than 1.0.0
		MIDlet.marketVersion = "0.9.9";
		// The same buy, now failing on the store app's version instead.
		host.tap(IAPScreen.ctrlIAPMap);
		host.tap(IAPScreen.ctrlBuy);
		host.frames(30);
		assertTrue(text(IAPScreen.errorDialog).contains("Market app needs to be at least version 2.3.4"));
	}

	@Test
	public void optionsAreSetAndWrittenOnPauseThenReadAtTheNextStart() throws Throwable
	{
		GrabatronHost host = GamePlay.toMainMenu();
		host.tap(GamePlay.field("controlOptions"));
		GamePlay.reach(host, FrontEnd.screenOptions);

		host.tap(OptionsScreen.ctrlSound);
		host.tap(OptionsScreen.ctrlMusic);
		host.tap(OptionsScreen.ctrlVibrate);
		// Each tap switches one option off; turning sound off also disables SoundBank.
		assertFalse(FrontEnd.sound || FrontEnd.gameMusic || FrontEnd.vibration);
		assertFalse(SoundBank.soundEnabled);
		host.tap(OptionsScreen.ctrlVibrate);
		assertTrue(FrontEnd.vibration);
		Vibrator vibrator = (Vibrator)host.activity.getSystemService(Context.VIBRATOR_SERVICE);
		// Switching vibration back on buzzes once for 100 ms.
		assertEquals(100, shadowOf(vibrator).getMilliseconds());

		// held at a new angle, calibrate makes that angle level
		host.hold(3, 4, 9, 10);
		// Before calibration this angle reads more than 0.05 off level.
		assertTrue(Math.abs(MIDlet.sensorTilt[0]) > 0.05f);
		host.tap(OptionsScreen.ctrlCalibrate);
		host.hold(3, 4, 9, 10);
		assertEquals(0, MIDlet.sensorTilt[0], 0.01f);
		assertEquals(0, MIDlet.sensorTilt[1], 0.01f);

		// sensitivity: the slider's button, dragged to a quarter of its rail, sets 0.25
		SliderControl slider = OptionsScreen.ctrlSensitivity;
		int x = slider.buttonImage.getAbsoluteXCentre();
		int y = slider.buttonImage.getAbsoluteYCentre();
		// fp_value is the slider's 16.16 fraction of its rail, so subtracting it times w moves to
		// the rail start and w / 4 adds a quarter: with w 200 and fp_value 0x8000, x1 is x - 100 +
		// 50.
		int x1 = x - (slider.fp_value * slider.clipRect.w >> 16) + slider.clipRect.w / 4;
		host.press(x, y);
		host.frames(2);
		host.touch(android.view.MotionEvent.ACTION_MOVE, x1, y);
		host.frames(2);
		host.release(x1, y);
		// 0x4000 is 0.25 in 16.16; the tolerance 0x800 is 1/32.
		assertEquals(0x4000, GameScreen.game.fpControlSensitivity, 0x800);

		host.pause();
		DataInputStream in = new DataInputStream(host.activity.openFileInput("options.bin"));
		// Pausing writes options.bin, which begins with the int 1 and then a false boolean.
		assertEquals(1, in.readInt());
		assertFalse(in.readBoolean());
		in.close();
		GrabatronHost.nextStart(FrontEndTest.class, "optionsReadAtStart");
	}

	/**
	 * Runs after the next start; it sees only what options.bin kept, so each setting must match
	 * what the first run left.
	 */
	public static void optionsReadAtStart()
	{
		GrabatronHost.start();
		assertFalse(FrontEnd.sound || FrontEnd.gameMusic);
		assertTrue(FrontEnd.vibration);
		assertFalse(SoundBank.soundEnabled);
		assertEquals(0x4000, GameScreen.game.fpControlSensitivity, 0x800);
	}
}

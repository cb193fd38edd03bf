package com.flurry.android;

import android.content.Context;

import java.util.Map;
import java.util.Vector;

/*
 * Stand-in for the Flurry analytics service (com.flurry.android.FlurryAgent), which no
 * registry here serves. It keeps and prints what it is told instead of sending it.
 */
public class FlurryAgent
{
	public static boolean inSession = false;
	public static Vector events = new Vector();

	public static void onStartSession(Context context, String apiKey)
	{
		inSession = true;
	}

	public static void onEndSession(Context context)
	{
		inSession = false;
	}

	public static void onEvent(String eventId, Map parameters)
	{
		events.addElement(eventId);
		System.out.println("FlurryAgent event: " + eventId);
	}
}

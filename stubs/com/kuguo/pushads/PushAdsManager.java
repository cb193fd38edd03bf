package com.kuguo.pushads;

import android.content.Context;

/*
 * Stand-in for the Kuguo push-ad service. The service is not rebuilt: receiving
 * push messages does nothing.
 */
public class PushAdsManager
{
	public static void receivePushMessage(Context context)
	{
	}
}

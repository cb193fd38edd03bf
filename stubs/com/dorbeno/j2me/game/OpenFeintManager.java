package com.dorbeno.j2me.game;

import android.app.Activity;

import java.util.Vector;

/*
 * Stand-in for the OpenFeint social service (sign-in, leaderboards, achievements and
 * the game feed), which is gone and is not rebuilt. It keeps locally what the game
 * tells it: the achievements unlocked, the scores submitted and the dashboard opened.
 */
public class OpenFeintManager
{
	public boolean[] achUnlocked = new boolean[0];
	public Vector submittedScores = new Vector();
	public int numDashboardOpens = 0;

	public static OpenFeintManager create()
	{
		return new OpenFeintManager();
	}

	public void init(Activity activity)
	{
	}

	public void login()
	{
	}

	public void onPauseApp()
	{
	}

	public void onResumeApp()
	{
	}

	public void initGameFeed(Activity activity)
	{
	}

	public void updateGameFeed()
	{
	}

	public void openDashboard()
	{
		numDashboardOpens++;
	}

	public void submitScore(int level, int score)
	{
		submittedScores.addElement(new int[] { level, score });
	}

	public void initAchs(int count)
	{
		achUnlocked = new boolean[count];
	}

	public void initAch(int index, String achievementId, boolean unlocked)
	{
		if (index >= 0 && index < achUnlocked.length)
		{
			achUnlocked[index] = unlocked;
		}
	}

	public void unlockAch(int index)
	{
		if (index >= 0 && index < achUnlocked.length)
		{
			achUnlocked[index] = true;
		}
	}
}

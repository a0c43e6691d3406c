/*
 * A plain stand-in for the puzzle engine, another app that is not here, under Robolectric (which
 * stands in for Android). It plays only the engine's side: it can count as installed (the package
 * manager resolves its PLAY action), sends the hello request and action requests as broadcasts that
 * the add-on's ActionRequestReceiver takes, runs the ActionRequestService that the receiver asked for
 * (the part of Android that Robolectric leaves out), waits for the add-on's worker threads and
 * collects what the add-on broadcasts back. Where the add-on ends its process with System.exit, it
 * records that the process ended instead of letting the JVM end.
 */
package com.cydazo.puzzlebox.addon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.security.Permission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class StandInEngine
{
	private final Application m_hApp = RuntimeEnvironment.getApplication();
	private volatile boolean  m_bProcessEnded;
	private int               m_iIntentId;

	public StandInEngine(final boolean bInstalled)
	{
		if (bInstalled)
		{
			final ResolveInfo hInfo = new ResolveInfo();
			hInfo.activityInfo = new ActivityInfo();
			hInfo.activityInfo.packageName = ActionConstants.getPackageName();
			hInfo.activityInfo.name = ActionConstants.getPackageName() + ".Play";
			shadowOf(m_hApp.getPackageManager()).addResolveInfoForIntent(new Intent(ActionConstants.ENGINE_ACTION_PLAY), hInfo);
		}
	}

	// the user's tap on the launcher icon
	public ActivityStartGame tapLauncher()
	{
		return Robolectric.buildActivity(ActivityStartGame.class).setup().get();
	}

	public Intent helloRequest()
	{
		return AddonHelper.getIntentToAddonBase(ActionConstants.HELLO_REQUEST, "hello_" + (++m_iIntentId), false);
	}

	// an action request goes to the add-on's receiver by name; its params are set by the caller
	public Intent actionRequest(final int iActionId)
	{
		final Intent hIntent = AddonHelper.getIntentToAddonBase(null, "action_" + (++m_iIntentId), false);
		hIntent.setClassName(m_hApp, ActionRequestReceiver.class.getName());
		hIntent.putExtra(ActionConstants.ACTION_ID_KEY, iActionId);
		return hIntent;
	}

	// true when the last request ended the add-on's process
	public boolean processEnded()
	{
		return m_bProcessEnded;
	}

	// sends the request and returns the add-on's answers to it
	public List<Intent> send(final Intent hRequest)
	{
		final List<Intent> arrSent = shadowOf(m_hApp).getBroadcastIntents();
		final int iSentBefore = arrSent.size();
		final Set<Thread> hThreadsBefore = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		m_bProcessEnded = false;

		// A real System.exit never returns; here the exit call throws SecurityException instead,
		// so the add-on's code around that call, its own catch blocks included, keeps running, and
		// an exit on a worker thread ends only that thread.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(final Permission hPermission) {}

			@Override
			public void checkExit(final int iStatus)
			{
				m_bProcessEnded = true;
				throw new SecurityException("process ended: " + iStatus);
			}
		});
		try
		{
			m_hApp.sendBroadcast(hRequest);
			shadowOf(Looper.getMainLooper()).idle();
			final Intent hServiceIntent = shadowOf(m_hApp).getNextStartedService();
			if (hServiceIntent != null)
			{
				// Android keeps a started service alive and calls onStartCommand on that same
				// instance with a rising start id; here every send builds a new service, never
				// destroyed, and always passes start id 1.
				Robolectric.buildService(ActionRequestService.class, hServiceIntent).create().startCommand(0, 1);
			}
			joinNewThreads(hThreadsBefore);
			shadowOf(Looper.getMainLooper()).idle();
		}
		catch (final RuntimeException e)
		{
			if (!m_bProcessEnded) throw e;
		}
		finally
		{
			System.setSecurityManager(null);
		}

		final String sResponse = AddonHelper.getAddonResponseAction(AddonHelper.getAddonId(m_hApp));
		final List<Intent> arrAnswers = new ArrayList<Intent>();
		for (final Intent hIntent : arrSent.subList(iSentBefore, arrSent.size()))
		{
			if (ActionConstants.HELLO_RESPONSE_OLD.equals(hIntent.getAction()) || sResponse.equals(hIntent.getAction()))
			{
				arrAnswers.add(hIntent);
			}
		}
		return arrAnswers;
	}

	// the add-on answers from its own unnamed threads, which may start others; Android's threads have names
	private static void joinNewThreads(final Set<Thread> hThreadsBefore)
	{
		boolean bJoined = true;
		while (bJoined)
		{
			bJoined = false;
			for (final Thread hThread : Thread.getAllStackTraces().keySet())
			{
				if (!hThreadsBefore.contains(hThread) && hThread.getName().startsWith("Thread-") && hThread.isAlive())
				{
					try
					{
						hThread.join(10000);
					}
					catch (final InterruptedException e)
					{
						throw new RuntimeException(e);
					}
					hThreadsBefore.add(hThread);
					bJoined = true;
				}
			}
		}
	}
}

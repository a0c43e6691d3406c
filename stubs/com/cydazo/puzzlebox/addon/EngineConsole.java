/*
 * The README's start command, part of the stand-in engine: runs the add-on under Robolectric with
 * StandInEngine, taps the launcher and prints what it started, or the dialog (and taps -Dtap=YES|NO);
 * then sends each request of -Drequests and prints each answer's action and extras.
 *   mvn -q test -Dtest=EngineConsole [-Dengine=missing] [-Dtap=YES|NO] -Drequests="hello; 1 0 64; 3 0 ann 5000 40"
 * A request is "hello" or an action id, then its params in order; KEY=N puts an int extra, e.g. LIB_VERSION_KEY=2.
 */
package com.cydazo.puzzlebox.addon;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public final class EngineConsole
{
	@Test
	public void run()
	{
		final StandInEngine hEngine = new StandInEngine(!"missing".equals(System.getProperty("engine")));

		final ActivityStartGame hActivity = hEngine.tapLauncher();
		final AlertDialog hDialog = ShadowAlertDialog.getLatestAlertDialog();
		if (hDialog != null)
		{
			System.out.println("launcher dialog: " + shadowOf(hDialog).getTitle() + "\n" + shadowOf(hDialog).getMessage());
			final String sTap = System.getProperty("tap");
			if (sTap != null)
			{
				hDialog.getButton(sTap.equals("YES") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
				// Under Robolectric's paused main looper the button's posted handling runs only on
				// idle(), where a device's main looper would run it by itself.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		final Intent hStarted = shadowOf(hActivity).getNextStartedActivity();
		if (hStarted != null) print("launcher started: ", "    ", hStarted);
		System.out.println("launcher finished: " + hActivity.isFinishing());

		for (final String sRequest : System.getProperty("requests", "").split(";"))
		{
			if (sRequest.isBlank()) continue;
			System.out.println("> " + sRequest.trim());
			final List<Intent> arrAnswers = hEngine.send(parse(hEngine, sRequest.trim().split("\\s+")));
			if (arrAnswers.isEmpty()) System.out.println("no answer");
			for (final Intent hAnswer : arrAnswers)
			{
				print("answer: ", "    ", hAnswer);
			}
			if (hEngine.processEnded()) System.out.println("process ended");
		}
	}

	private static Intent parse(final StandInEngine hEngine, final String[] arrWords)
	{
		final boolean bHello = arrWords[0].equals("hello");
		final int iActionId = bHello ? ActionConstants.ACTION_ID_VALUE_INVALID : Integer.parseInt(arrWords[0]);
		final Intent hIntent = bHello ? hEngine.helloRequest() : hEngine.actionRequest(iActionId);

		// param types as ActionConstants lists them
		final String sTypes = iActionId == ActionConstants.ACTION_ID_VALUE_PUZZLE_SOLVED ? "isli"
				: iActionId == ActionConstants.ACTION_ID_VALUE_SET_LAUNCHER_STATE ? "b" : "";
		int iParam = 0;
		for (final String sWord : Arrays.copyOfRange(arrWords, 1, arrWords.length))
		{
			final String[] arrKeyValue = sWord.split("=", 2);
			if (arrKeyValue.length == 2)
			{
				hIntent.putExtra(arrKeyValue[0], Integer.parseInt(arrKeyValue[1]));
				continue;
			}
			final String sKey = ActionConstants.param(++iParam);
			switch (iParam <= sTypes.length() ? sTypes.charAt(iParam - 1) : 'i')
			{
			case 's': hIntent.putExtra(sKey, sWord); break;
			case 'l': hIntent.putExtra(sKey, Long.parseLong(sWord)); break;
			case 'b': hIntent.putExtra(sKey, Boolean.parseBoolean(sWord)); break;
			default:  hIntent.putExtra(sKey, Integer.parseInt(sWord)); break;
			}
		}
		return hIntent;
	}

	private static void print(final String sHead, final String sIndent, final Intent hIntent)
	{
		System.out.println(sHead + hIntent.getAction() + (hIntent.getData() == null ? "" : " " + hIntent.getData()));
		final Bundle hExtras = hIntent.getExtras();
		if (hExtras == null) return;
		for (final String sKey : new TreeSet<String>(hExtras.keySet()))
		{
			final Object hValue = hExtras.get(sKey);
			final String sLine = sIndent + sKey + " = ";
			if (hValue instanceof Intent) print(sLine, sIndent + "    ", (Intent) hValue);
			else if (hValue instanceof Bitmap) System.out.println(sLine + "bitmap " + ((Bitmap) hValue).getWidth() + "x" + ((Bitmap) hValue).getHeight());
			else if (hValue instanceof long[]) System.out.println(sLine + Arrays.toString((long[]) hValue));
			else if (hValue instanceof int[]) System.out.println(sLine + Arrays.toString((int[]) hValue));
			else if (hValue instanceof Object[]) System.out.println(sLine + Arrays.toString((Object[]) hValue));
			else System.out.println(sLine + hValue);
		}
	}
}

/*
 * Robolectric tests of a launcher tap with the engine installed and not: installed, the add-on
 * starts the engine's PLAY activity and finishes; missing, an install dialog appears whose yes
 * opens the market page and whose no only closes the screen.
 */
package com.cydazo.puzzlebox.addon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// the launcher screen
@RunWith(RobolectricTestRunner.class)
public class StartGameTest
{
	@Test
	public void engineInstalledIsStartedWithHelloAndImageData()
	{
		final ActivityStartGame hActivity = new StandInEngine(true).tapLauncher();

		// getNextStartedActivity pops the oldest recorded start, so this is the first activity the
		// launcher started.
		final Intent hPlay = shadowOf(hActivity).getNextStartedActivity();
		assertEquals(ActionConstants.ENGINE_ACTION_PLAY, hPlay.getAction());
		assertEquals("com.cydazo.puzzlebox.addon", hPlay.getStringExtra(ActionConstants.ADDON_ID));
		// The PLAY intent carries the hello answer nested under the HELLO_RESPONSE_OLD key and the
		// image-data answer under param(1), so the engine gets both without asking; with no solves
		// yet the next unsolved image is 0.
		final Intent hHello = hPlay.getParcelableExtra(ActionConstants.HELLO_RESPONSE_OLD);
		assertEquals("Sample Addon", hHello.getStringExtra(ActionConstants.param(1)));
		final Intent hImageData = hPlay.getParcelableExtra(ActionConstants.param(1));
		assertEquals(0, hImageData.getIntExtra(ActionConstants.param(1), -1));
		assertTrue(hActivity.isFinishing());
	}

	@Test
	public void engineMissingYesOpensTheMarket()
	{
		final ActivityStartGame hActivity = new StandInEngine(false).tapLauncher();

		final AlertDialog hDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("PuzzleBox not installed!", shadowOf(hDialog).getTitle().toString());
		hDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Robolectric's main looper is paused, so the work the click posts runs only on idle();
		// without it the market start and the finish would not have happened yet.
		shadowOf(Looper.getMainLooper()).idle();

		final Intent hMarket = shadowOf(hActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, hMarket.getAction());
		// The market link names the engine's package, not the add-on's.
		assertEquals("market://details?id=com.cydazo.puzzlebox", hMarket.getDataString());
		assertTrue(hActivity.isFinishing());
	}

	@Test
	public void engineMissingNoCloses()
	{
		final ActivityStartGame hActivity = new StandInEngine(false).tapLauncher();

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// No starts nothing, yet the activity still finishes.
		assertNull(shadowOf(hActivity).getNextStartedActivity());
		assertTrue(hActivity.isFinishing());
	}
}

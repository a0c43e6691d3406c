/*
 * Robolectric tests that drive the add-on as the engine would: each test builds request intents
 * through StandInEngine, sends them, and checks the broadcasts that come back and whether the
 * add-on ended its process. Params travel as extras under ActionConstants.param(1), param(2) and
 * so on, in the order each action expects, and answers reuse the same numbered keys. Solved-puzzle
 * requests build up the stored bests that later image-data answers report, so the order of sends
 * within a test matters. Each test gets its own StandInEngine.
 */
package com.cydazo.puzzlebox.addon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// the engine's broadcasts, through ActionRequestReceiver and ActionRequestService
@RunWith(RobolectricTestRunner.class)
public class ActionRequestTest
{
	/**
	 * Created with true, so the package manager resolves the engine's PLAY action; JUnit makes a
	 * new instance, and with it a new engine, for each test.
	 */
	private final StandInEngine m_hEngine = new StandInEngine(true);

	/**
	 * Each param goes under param(i + 1), typed by its runtime class, so 5000L becomes a long
	 * extra and 40 an int; anything not Integer, Long or Boolean is cast to String, and a value of
	 * another type throws ClassCastException here.
	 */
	private Intent request(final int iActionId, final Object... arrParams)
	{
		final Intent hIntent = m_hEngine.actionRequest(iActionId);
		for (int i = 0; i < arrParams.length; i++)
		{
			final String sKey = ActionConstants.param(i + 1);
			if (arrParams[i] instanceof Integer) hIntent.putExtra(sKey, (Integer) arrParams[i]);
			else if (arrParams[i] instanceof Long) hIntent.putExtra(sKey, (Long) arrParams[i]);
			else if (arrParams[i] instanceof Boolean) hIntent.putExtra(sKey, (Boolean) arrParams[i]);
			else hIntent.putExtra(sKey, (String) arrParams[i]);
		}
		return hIntent;
	}

	/**
	 * Fails unless the request drew exactly one answer broadcast; requests that expect silence
	 * call m_hEngine.send directly and check for an empty list.
	 */
	private Intent answer(final Intent hRequest)
	{
		final List<Intent> arrAnswers = m_hEngine.send(hRequest);
		assertEquals(1, arrAnswers.size());
		return arrAnswers.get(0);
	}

	/**
	 * Param order is image index, user name, time in milliseconds and move count; the answer has
	 * the image-data layout under the PUZZLE_SOLVED action id.
	 */
	private Intent solve(final int iImageIndex, final String sUser, final long lTimeInMS, final int iMoves)
	{
		return answer(request(ActionConstants.ACTION_ID_VALUE_PUZZLE_SOLVED, iImageIndex, sUser, lTimeInMS, iMoves));
	}

	@Test
	public void helloIsAnsweredAndEndsTheProcess()
	{
		// Params 4, 6 and 10 are not checked here; param 4 stays empty until an ad key was
		// fetched, as adKeyFromConfigIsStoredForLaterHellos shows.
		final Intent hHello = answer(m_hEngine.helloRequest());

		assertEquals(ActionConstants.HELLO_RESPONSE_OLD, hHello.getAction());
		assertEquals("com.cydazo.puzzlebox.addon", hHello.getStringExtra(ActionConstants.ADDON_ID));
		assertEquals("Sample Addon", hHello.getStringExtra(ActionConstants.param(1)));
		assertNotNull(hHello.getParcelableExtra(ActionConstants.param(2)));
		assertEquals(1, hHello.getIntExtra(ActionConstants.param(3), -1));
		assertEquals(2, hHello.getIntExtra(ActionConstants.param(5), -1));
		assertEquals(0, hHello.getIntExtra(ActionConstants.param(7), -1));
		// Read as Serializable and compared with Integer.valueOf(6), so the extra must be stored
		// as a boxed int; a long or string of the same number would fail.
		assertEquals(Integer.valueOf(6), hHello.getSerializableExtra(ActionConstants.param(8)));
		assertEquals("YOUR_SCORE_SAMURAI_ID", hHello.getStringExtra(ActionConstants.param(9)));
		assertEquals("Sample Developer", hHello.getStringExtra(ActionConstants.param(11)));
		// Even a hello ends the add-on's process once it is answered.
		assertTrue(m_hEngine.processEnded());
	}

	@Test
	public void helloIsAnsweredOnNewerPlatformLevels()
	{
		// With targetSdkVersion raised to 24 the answer still uses HELLO_RESPONSE_OLD.
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 24;

		assertEquals(ActionConstants.HELLO_RESPONSE_OLD, answer(m_hEngine.helloRequest()).getAction());
	}

	@Test
	public void matureEngineAndOtherLibVersionGetNoAnswer()
	{
		final Intent hMature = m_hEngine.helloRequest();
		// A hello with ENGINE_ID_KEY set to ENGINE_MATURE gets no broadcast back, yet the process
		// still ends.
		hMature.putExtra(ActionConstants.ENGINE_ID_KEY, EngineSettings.ENGINE_MATURE);
		assertTrue(m_hEngine.send(hMature).isEmpty());
		assertTrue(m_hEngine.processEnded());

		final Intent hOtherLib = request(ActionConstants.ACTION_ID_VALUE_GET_IMAGE_DATA_OLD);
		// A LIB_VERSION_KEY one above LIB_VERSION_VALUE is turned away the same way: no answer and
		// an ended process.
		hOtherLib.putExtra(ActionConstants.LIB_VERSION_KEY, ActionConstants.LIB_VERSION_VALUE + 1);
		assertTrue(m_hEngine.send(hOtherLib).isEmpty());
		assertTrue(m_hEngine.processEnded());
	}

	@Test
	public void imageDataCarriesNextUnsolvedAndBests()
	{
		// Solving image 0 first gives the store one best, so the data answer has something to
		// report.
		solve(0, "ann", 5000L, 40);

		final Intent hData = answer(request(ActionConstants.ACTION_ID_VALUE_GET_IMAGE_DATA_OLD));
		assertEquals(ActionConstants.ACTION_ID_VALUE_GET_IMAGE_DATA_OLD, hData.getIntExtra(ActionConstants.ACTION_ID_KEY, -1));
		// Param 1 is the next unsolved image: 0 is solved, so 1. Params 2 to 5 are best times,
		// their players, best move counts and their players; in both traces in this class these
		// arrays are as long as param 1's value.
		assertEquals(1, hData.getIntExtra(ActionConstants.param(1), -1));
		assertArrayEquals(new long[] {5000}, hData.getLongArrayExtra(ActionConstants.param(2)));
		assertArrayEquals(new String[] {"ann"}, hData.getStringArrayExtra(ActionConstants.param(3)));
		assertArrayEquals(new int[] {40}, hData.getIntArrayExtra(ActionConstants.param(4)));
		assertArrayEquals(new String[] {"ann"}, hData.getStringArrayExtra(ActionConstants.param(5)));
	}

	@Test
	public void solvedPuzzleKeepsEachBestWithItsPlayer()
	{
		// The first solve of image 0 is answered under the PUZZLE_SOLVED action id with the next
		// unsolved image, 1, in param 1.
		final Intent hFirst = solve(0, "ann", 5000L, 40);
		assertEquals(ActionConstants.ACTION_ID_VALUE_PUZZLE_SOLVED, hFirst.getIntExtra(ActionConstants.ACTION_ID_KEY, -1));
		assertEquals(1, hFirst.getIntExtra(ActionConstants.param(1), -1));

		// bob is slower (6000 > 5000 ms) and uses more moves (50 > 40), so neither best changes
		// and ann keeps both.
		final Intent hSlower = solve(0, "bob", 6000L, 50);
		assertArrayEquals(new long[] {5000}, hSlower.getLongArrayExtra(ActionConstants.param(2)));
		assertArrayEquals(new String[] {"ann"}, hSlower.getStringArrayExtra(ActionConstants.param(5)));

		// cy beats the time (4000 < 5000) but not the moves (60 > 40), so only the time best and
		// its player change: times [4000] with cy, moves still [40] with ann.
		final Intent hFasterMoreMoves = solve(0, "cy", 4000L, 60);
		assertArrayEquals(new long[] {4000}, hFasterMoreMoves.getLongArrayExtra(ActionConstants.param(2)));
		assertArrayEquals(new String[] {"cy"}, hFasterMoreMoves.getStringArrayExtra(ActionConstants.param(3)));
		assertArrayEquals(new int[] {40}, hFasterMoreMoves.getIntArrayExtra(ActionConstants.param(4)));
		assertArrayEquals(new String[] {"ann"}, hFasterMoreMoves.getStringArrayExtra(ActionConstants.param(5)));
	}

	@Test
	public void missingBestMovesNextUnsolvedBackToIt()
	{
		// Solving image 1 while image 0 has no best sends param 1 back to 0, and the best arrays
		// come back empty, so image 1's result is not among them.
		final Intent hData = solve(1, "ann", 5000L, 40);

		assertEquals(0, hData.getIntExtra(ActionConstants.param(1), -1));
		assertEquals(0, hData.getLongArrayExtra(ActionConstants.param(2)).length);
	}

	@Test
	public void thumbnailIsScaledToTheSize()
	{
		// Params are image index 0 and size 64: the width becomes 64 and the height follows the
		// landscape image's aspect, 42 here.
		final Intent hThumbnail = answer(request(ActionConstants.ACTION_ID_VALUE_GET_THUMBNAIL_OLD, 0, 64));

		final Bitmap hBitmap = hThumbnail.getParcelableExtra(ActionConstants.param(2));
		assertEquals(64, hBitmap.getWidth());
		assertEquals(42, hBitmap.getHeight());
	}

	@Test
	public void imageIsScaledToTheScreenWidthWithItsDescription()
	{
		// Image 1 is a portrait scaled so its height equals the display width while its width
		// keeps the 150 to 240 ratio; a display 480 pixels wide would give 300 by 480. Its
		// description rides along in param 3.
		final Intent hImage = answer(request(ActionConstants.ACTION_ID_VALUE_GET_IMAGE_OLD, 1));

		final int iScreenWidth = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
		final Bitmap hBitmap = hImage.getParcelableExtra(ActionConstants.param(2));
		assertEquals(iScreenWidth, hBitmap.getHeight());
		assertEquals(iScreenWidth * 150 / 240, hBitmap.getWidth());
		assertEquals("Blue portrait, higher than wide.", hImage.getStringExtra(ActionConstants.param(3)));
	}

	@Test
	public void descriptionIsItsLineWithoutHtml()
	{
		// Param 1 echoes the requested index and param 2 holds that image's description text.
		final Intent hInfo = answer(request(ActionConstants.ACTION_ID_VALUE_GET_IMAGE_DESCRIPTION_OLD, 0));

		assertEquals(0, hInfo.getIntExtra(ActionConstants.param(1), -1));
		assertEquals("Red landscape, wider than high.", hInfo.getStringExtra(ActionConstants.param(2)));
	}

	@Test
	public void savedImageIsAJpegInTheEngineFolder() throws Exception
	{
		// Saving answers nothing; the file lands under PuzzleBox/<add-on id>/<index>.jpg on
		// external storage, starts with the JPEG start-of-image bytes FF D8 and decodes 240 pixels
		// wide.
		assertTrue(m_hEngine.send(request(ActionConstants.ACTION_ID_VALUE_SAVE_IMAGE_OLD, 0)).isEmpty());

		final File hFile = new File(Environment.getExternalStorageDirectory(), "PuzzleBox/com.cydazo.puzzlebox.addon/0.jpg");
		final byte[] arrJpeg = Files.readAllBytes(hFile.toPath());
		assertEquals((byte) 0xFF, arrJpeg[0]);
		assertEquals((byte) 0xD8, arrJpeg[1]);
		assertEquals(240, BitmapFactory.decodeFile(hFile.getPath()).getWidth());
	}

	@Test
	public void exitEndsTheProcess()
	{
		// An exit request draws no answer and ends the process.
		assertTrue(m_hEngine.send(request(ActionConstants.ACTION_ID_VALUE_SYSTEM_EXIT_REQUEST)).isEmpty());
		assertTrue(m_hEngine.processEnded());
	}

	@Test
	public void launcherStateDisablesAndEnablesTheLauncher()
	{
		final PackageManager hPackageManager = RuntimeEnvironment.getApplication().getPackageManager();
		final ComponentName hLauncher = new ComponentName(RuntimeEnvironment.getApplication(), ActivityStartGame.class);

		// false disables the ActivityStartGame component; the answer echoes the SET_LAUNCHER_STATE
		// action id and the process ends afterwards.
		final Intent hAnswer = answer(request(ActionConstants.ACTION_ID_VALUE_SET_LAUNCHER_STATE, false));
		assertEquals(ActionConstants.ACTION_ID_VALUE_SET_LAUNCHER_STATE, hAnswer.getIntExtra(ActionConstants.ACTION_ID_KEY, -1));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, hPackageManager.getComponentEnabledSetting(hLauncher));
		assertTrue(m_hEngine.processEnded());

		// send resets the ended flag, so this second request still runs; true sets the component
		// back to DEFAULT, where the manifest decides, rather than to ENABLED.
		answer(request(ActionConstants.ACTION_ID_VALUE_SET_LAUNCHER_STATE, true));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, hPackageManager.getComponentEnabledSetting(hLauncher));
	}

	@Test
	public void adKeyFromConfigIsStoredForLaterHellos()
	{
		// Before any update the hello carries no ad key in param 4.
		assertNull(answer(m_hEngine.helloRequest()).getStringExtra(ActionConstants.param(4)));

		// The update draws no answer and, unlike most requests here, leaves the process running.
		assertTrue(m_hEngine.send(request(ActionConstants.ACTION_ID_VALUE_UPDATE_AD_WHIRL_KEY)).isEmpty());
		assertFalse(m_hEngine.processEnded());

		// The next hello carries one of two configured keys; which one is not fixed, so both pass,
		// and the assert's message prints the key on failure.
		final String sKey = answer(m_hEngine.helloRequest()).getStringExtra(ActionConstants.param(4));
		assertTrue(sKey, sKey.equals("YOUR_ADWHIRL_KEY_1") || sKey.equals("YOUR_ADWHIRL_KEY_2"));
	}

	@Test
	public void missingParamAnswersForceCloseWithTheCrashLog()
	{
		// A thumbnail request with only its index lacks the size param, so the add-on answers with
		// FORCE_CLOSE, param 1 holding the exception text that names the params, and then ends the
		// process.
		final Intent hCrash = answer(request(ActionConstants.ACTION_ID_VALUE_GET_THUMBNAIL_OLD, 0));

		assertEquals(ActionConstants.ACTION_ID_VALUE_FORCE_CLOSE, hCrash.getIntExtra(ActionConstants.ACTION_ID_KEY, -1));
		assertTrue(hCrash.getStringExtra(ActionConstants.param(1)).startsWith("java.lang.RuntimeException: Invalid param 1 || 2"));
		assertTrue(m_hEngine.processEnded());
	}
}

/*
 * Robolectric tests for BitmapHelper: one round-trips a bitmap through its byte-array file, the
 * other loads a PNG scaled down to a size limit.
 */
package com.cydazo.puzzlebox.addon;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// BitmapHelper's public calls
@RunWith(RobolectricTestRunner.class)
public class BitmapHelperTest
{
	@Rule
	public final TemporaryFolder m_hFolder = new TemporaryFolder();

	@Test
	public void bitmapSavedAsByteArrayLoadsBack() throws Exception
	{
		final File hFile = m_hFolder.newFile("image.bin");
		// A 30 by 20 bitmap saved this way loads back at the same size.
		BitmapHelper.saveBitmapAsByteArray(hFile, Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888));

		final Bitmap hLoaded = BitmapHelper.loadBitmapFromByteArrayFile(hFile);
		assertEquals(30, hLoaded.getWidth());
		assertEquals(20, hLoaded.getHeight());
	}

	@Test
	public void imageFileLoadsScaledKeepingItsAspect() throws Exception
	{
		final File hFile = m_hFolder.newFile("image.png");
		try (FileOutputStream hOut = new FileOutputStream(hFile))
		{
			Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, hOut);
		}

		// A 60 by 90 PNG with limit 30: the longer side, the height, becomes 30 and the width
		// shrinks by the same third to 20.
		final Bitmap hScaled = BitmapHelper.createBitmapFromImageFile(hFile.getPath(), 30);
		assertEquals(20, hScaled.getWidth());
		assertEquals(30, hScaled.getHeight());
	}
}

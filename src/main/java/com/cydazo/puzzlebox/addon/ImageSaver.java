/*
 * Saves a bitmap as a JPEG file named after its index, inside a per-add-on folder under the engine
 * folder on external storage. getImageFilePath builds the same path without touching the disk, so
 * callers can find a saved image. For example, add-on "abc" with index 3 maps to the external
 * storage directory plus the engine folder, then "/abc/3.jpg".
 */
package com.cydazo.puzzlebox.addon;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class ImageSaver {
	private static final String ROOT_DIR = "/" + ActionConstants.getEngineFolderName() + "/";
	private static final String IMAGE_EXT = ".jpg";
	
	/**
	 * A null image throws. Returns true only when compression reports success; any exception is
	 * logged and turns into false.
	 */
	public static synchronized boolean save(Context hContext, String sAddonId, int iImageIndex, Bitmap hImage) {
		if (hImage == null) {
			throw new RuntimeException("Invalid image");
		}
		
		File hFileImage = getImageFile(sAddonId, iImageIndex);
		
		BufferedOutputStream hBuffOut = null;
      
		try {
			hFileImage.createNewFile();
			
			hBuffOut = new BufferedOutputStream(new FileOutputStream(hFileImage), 8192);
			
			boolean bResult = hImage.compress(Bitmap.CompressFormat.JPEG, 100, hBuffOut);
			
			if (bResult) {
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (hBuffOut != null) {
				try {
					// Closing flushes the buffered bytes to the file.
					hBuffOut.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		return false;
	}
	
	private static synchronized File getImageFile(String sAddonId, int iImageIndex) {
		File hFileRoot = new File(Environment.getExternalStorageDirectory() + getDirectory(sAddonId));
		
		// Creates any missing parent folders before the file itself is created.
		hFileRoot.mkdirs();
		
		return new File(hFileRoot, getFileName(iImageIndex));
	}
	
	private static synchronized String getDirectory(String sAddonId) {
		return ROOT_DIR + sAddonId;
	}
	
	private static synchronized String getFileName(int iImageIndex) {
		return iImageIndex + IMAGE_EXT;
	}
	
	public static synchronized String getImageFilePath(String sAddonId, int iImageIndex) {
		return Environment.getExternalStorageDirectory() + getDirectory(sAddonId) + "/" + getFileName(iImageIndex);
	}
}

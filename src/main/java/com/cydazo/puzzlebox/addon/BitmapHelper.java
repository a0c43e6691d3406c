/*
 * Converts bitmaps to and from JPEG bytes, files and content URIs, and scales them to a target
 * size. saveBitmapAsByteArray writes one serialized byte[] built by getByteArray, and
 * loadBitmapFromByteArrayFile reads it back and decodes it through loadBitmap. Every decoding or
 * scaling method makes up to four attempts, catching OutOfMemoryError and requesting garbage
 * collection before the next try. All methods are static and synchronized on the class, so calls
 * from different threads run one at a time.
 */
package com.cydazo.puzzlebox.addon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public final class BitmapHelper {
	/**
	 * Returns null if the file is missing or cannot be read as a serialized object; otherwise the
	 * stored byte[] is decoded.
	 */
	public static synchronized Bitmap loadBitmapFromByteArrayFile(File hFile) {
		if (!hFile.exists()) {
			return null;
		}
		
		byte[] arrImage = null;
		FileInputStream hFileIn = null;
		ObjectInputStream hObjectIn = null;
		
		try {
			hFileIn = new FileInputStream(hFile);
			hObjectIn = new ObjectInputStream(hFileIn);
			arrImage = (byte[])hObjectIn.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// The object stream is closed first, then the file stream under it, and both closes
			// tolerate null.
			closeInputStream(hObjectIn);
			closeInputStream(hFileIn);
		}
		
		return loadBitmap(arrImage);
	}
	
	public static synchronized Bitmap loadBitmap(byte[] arrImage) {
		Bitmap hImage = null;
		
		for (int i = 0; i < 4; i++) {
			try {
				// arrImage must be non-null, since its length is read. A null result from decoding
				// is retried in the same way as a memory failure.
				hImage = BitmapFactory.decodeByteArray(arrImage, 0, arrImage.length);
			
				if (hImage != null) {
					break;
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();
			}
		}
		
		return hImage;
	}
	
	/**
	 * IOExceptions reach the caller, and the stream is closed in any case.
	 */
	public static synchronized void saveBitmapAsByteArray(File hFile, Bitmap hImage) throws IOException {
		ObjectOutputStream hObjectOut = null;
		
		try {
			hFile.createNewFile();
			
			hObjectOut = new ObjectOutputStream(new FileOutputStream(hFile));
			hObjectOut.writeObject(getByteArray(hImage));
		} finally {
			closeOutputStream(hObjectOut);
		}
	}
	
	public static synchronized byte[] getByteArray(Bitmap hImage) {
		ByteArrayOutputStream hByteArrayOut = null;
		
		try {
			hByteArrayOut = new ByteArrayOutputStream();
			// Quality 100 is the highest JPEG setting. Any exception from compression is rethrown
			// unchecked.
			hImage.compress(Bitmap.CompressFormat.JPEG, 100, hByteArrayOut);
			return hByteArrayOut.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeOutputStream(hByteArrayOut);
		}
	}
	
	public static synchronized Bitmap createBitmapFromUri(Context hContext, Uri hUri) {
		// Passing null for both size and options decodes at full size with default options.
		return createBitmapFromUri(hContext, hUri, null, null);
	}
	
	public static synchronized Bitmap createBitmapFromUri(Context hContext, Uri hUri, Integer iImageSize, BitmapFactory.Options hOptions) {
		Bitmap hImage = null;
		InputStream hInputStream = null;
		
		for (int i = 0; i < 4; i++) {
			try {
				// The stream is reopened on each attempt, because a failed decode may have
				// consumed it.
				hInputStream = hContext.getContentResolver().openInputStream(hUri);
				
				if (hOptions == null) {
					hImage = BitmapFactory.decodeStream(hInputStream);
				} else {
					hImage = BitmapFactory.decodeStream(hInputStream, null, hOptions);
				}
	
				if (hImage != null) {
					if (iImageSize == null) {
						break;
					}
					
					hImage = scaleBitmap(hImage, iImageSize);
					
					break;
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			    System.gc();
			} catch (Exception e) {
				e.printStackTrace();
				
				return null;
			} finally {
				// Runs after every attempt, so each opened stream is closed before the next one is
				// opened.
				closeInputStream(hInputStream);
			}
		}
		
		return hImage;
	}
	
	public static synchronized Bitmap createBitmapFromImageFile(String sImageFilePath, int iImageSize) {
		Bitmap hImage = null;
		
		for (int i = 0; i < 4; i++) {
			try {
				hImage = BitmapFactory.decodeFile(sImageFilePath);
				
				if (hImage != null) {
					// Only a successful decode is scaled. If all four attempts fail, hImage is
					// still null and null is returned.
					return scaleBitmap(hImage, iImageSize);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			    System.gc();
			}
		}
		
		return hImage;
	}
	
	/**
	 * Returns the same instance when the image is already iImageSize square, or null if all four
	 * attempts run out of memory.
	 */
	public static synchronized Bitmap scaleBitmap(Bitmap hImage, int iImageSize) {
		Bitmap hImageNew = null;
		
		for (int i = 0; i < 4; i++) {
			try {
				int iHeight = hImage.getHeight();
				int iWidth = hImage.getWidth();
				
				if (iHeight != iImageSize || iWidth != iImageSize) {
					// Keep the aspect ratio, fitting the longer side to iImageSize
					if (iHeight > iWidth) {
						double dScalePercent = iImageSize * 100.0 / iHeight;
						int iWidthNew = (int)(iWidth * dScalePercent / 100);
						hImageNew = Bitmap.createScaledBitmap(hImage, iWidthNew, iImageSize, true);
					} else if (iHeight < iWidth) {
						// Example: width 400, height 200, size 100 gives 25 percent, so the result
						// is 100x50. The int cast truncates fractions.
						double dScalePercent = iImageSize * 100.0 / iWidth;
						int iHeightNew = (int)(iHeight * dScalePercent / 100);
						hImageNew = Bitmap.createScaledBitmap(hImage, iImageSize, iHeightNew, true);
					} else {
						hImageNew = Bitmap.createScaledBitmap(hImage, iImageSize, iImageSize, true);
					}
				} else {
					hImageNew = hImage;
				}
			
				if (hImageNew != null) {
					break;
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			    System.gc();
			}
		}
		
		return hImageNew;
	}
	
	/**
	 * Null-safe, and errors from close are only logged.
	 */
	public static synchronized void closeInputStream(InputStream hInputStream) {
		if (hInputStream != null) {
			try {
				hInputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static synchronized void closeOutputStream(OutputStream hOutputStream) {
		if (hOutputStream != null) {
			try {
				hOutputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Builds the intents an addon package exchanges with a separate engine app, and keeps the addon's
 * puzzle progress in shared preferences. startGame is the entry point. It checks that some
 * activity resolves the play intent and, if none does, offers the engine's market page. Otherwise
 * it attaches a hello-response intent and an image-data intent as extras and starts the engine.
 * Addon metadata is read from string resources looked up by name in the addon's own package. The
 * image count is found by probing raw resources image_0, image_1, … and is cached per version
 * code. Every method is static synchronized, so calls from different threads are serialized on
 * AddonHelper.class.
 */
package com.cydazo.puzzlebox.addon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import main.Config;

final class AddonHelper {
	
	/**
	 * PREF_IMAGE_DATA holds the cached version code, the image count, the next unsolved index and
	 * the per-image records. PREF_ADDON_DATA holds only the stored key written by
	 * updateAdWhirlKey.
	 */
	private static final String PREF_IMAGE_DATA = "PREF_IMAGE_DATA";

    private static final String PREF_ADDON_DATA = "PREF_ADDON_DATA";
    
    private static final String PREF_KEY_VERSION_CODE = "PREF_KEY_VERSION_CODE";

	private static final String PREF_KEY_IMAGE_COUNT = "PREF_KEY_IMAGE_COUNT";
	
	private static final String PREF_KEY_IMAGE_INDEX_NEXT_UNSOLVED = "PREF_KEY_IMAGE_INDEX_NEXT_UNSOLVED";
	
	private static final String PREF_KEY_AD_WHIRL_KEY = "PREF_KEY_AD_WHIRL_KEY";
	
	/**
	 * These are prefixes with the image index appended, so image 3 gives keys such as
	 * PREF_KEY_SOLVED_3 and PREF_KEY_BEST_MOVES3. The index is all digits, so PREF_KEY_BEST_MOVES
	 * + 3 cannot collide with PREF_KEY_BEST_MOVES_USER + 3.
	 */
	private static final String PREF_KEY_SOLVED_ = "PREF_KEY_SOLVED_";
	
	private static final String PREF_KEY_BEST_TIME_IN_MS = "PREF_KEY_BEST_TIME_IN_MS";
	
	private static final String PREF_KEY_BEST_TIME_IN_MS_USER = "PREF_KEY_BEST_TIME_IN_MS_USER";	
	
	private static final String PREF_KEY_BEST_MOVES = "PREF_KEY_BEST_MOVES";	
	
	private static final String PREF_KEY_BEST_MOVES_USER = "PREF_KEY_BEST_MOVES_USER";		
	
	/**
	 * The addon id is simply the package name. It is later used as the authority of
	 * android.resource URIs and as the suffix of the response action.
	 */
	public static synchronized String getAddonId(final Context hContext) {
		return hContext.getPackageName();
	}
	
	public static synchronized String getAddonResponseAction(final String sAddonId) {
		// For addon id a.b the action is RESPONSE_a.b, so every addon gets its own response
		// action.
		return "RESPONSE_" + sAddonId;
	}
	
	public static synchronized Intent getStartEngineIntent(final String sAddonId) {
		final Intent hIntent = new Intent(ActionConstants.ENGINE_ACTION_PLAY);
		// The addon id travels with the play intent so the engine knows which addon started it.
		hIntent.putExtra(ActionConstants.ADDON_ID, sAddonId);
		return hIntent;
	}
	
	/****************************************************************************************************
	 * BaseIntent
	 ****************************************************************************************************/
	
	private static synchronized Intent getBaseIntent(final String sAction, final String sIntentId) {
		final Intent hIntent = new Intent(sAction);
		// Every intent built here carries an intent id and this library's version, which
		// compareLibVersion reads on the receiving side.
		hIntent.putExtra(ActionConstants.INTENT_KEY_INTENT_ID, sIntentId);
		hIntent.putExtra(ActionConstants.LIB_VERSION_KEY, ActionConstants.LIB_VERSION_VALUE);
		return hIntent;
	}
	
	/****************************************************************************************************
	 * Hello Response
	 ****************************************************************************************************/
	
	public static final synchronized Intent getHelloResponseIntent(final Context hContext, final String sAddonId) {
		final String sDeveloperName = getDeveloperName(hContext);
		if (TextUtils.isEmpty(sDeveloperName)) {
			throw new RuntimeException("Invalid developer name");
		}
		
		final String sAddonName = getAddonName(hContext);
		if (TextUtils.isEmpty(sAddonName)) {
			throw new RuntimeException("Invalid addon name");
		}
		
		final Resources hRes = hContext.getResources();
		// Looks up a drawable named icon inside the addon's own package, the same resource
		// getIconUri points to.
		final int iIconDrawableResId = hRes.getIdentifier("icon", "drawable", hContext.getPackageName());
		final Bitmap hIcon = BitmapFactory.decodeResource(hRes, iIconDrawableResId);
		
		// The intent id passed is the constant INTENT_KEY_INTENT_ID itself, the same fixed id
		// startGame uses for the image-data intent.
		final Intent hIntentResponse = getBaseIntent(ActionConstants.HELLO_RESPONSE_OLD, ActionConstants.INTENT_KEY_INTENT_ID);
		hIntentResponse.putExtra(ActionConstants.ADDON_ID, sAddonId);
		// Values are stored under positional keys ActionConstants.param(n). Renumbering a line
		// moves that value to a different key.
		hIntentResponse.putExtra(ActionConstants.param(1), sAddonName);
		hIntentResponse.putExtra(ActionConstants.param(2), hIcon);
		hIntentResponse.putExtra(ActionConstants.param(3), getVersionCode(hContext));
		hIntentResponse.putExtra(ActionConstants.param(4), getAdWhirlKey(hContext));
		// On the first call after a version change this probes resources and writes preferences.
		hIntentResponse.putExtra(ActionConstants.param(5), getImageCount(hContext));
		hIntentResponse.putExtra(ActionConstants.param(6), getInfo(hContext));
		hIntentResponse.putExtra(ActionConstants.param(7), getImageIndexNextUnsolved(hContext));
		// getGridSizeMax returns Integer, so Java picks putExtra(String, Serializable) without
		// unboxing. A missing grid_size_max is therefore sent as null instead of throwing.
		hIntentResponse.putExtra(ActionConstants.param(8), getGridSizeMax(hContext));
		hIntentResponse.putExtra(ActionConstants.param(9), getScoreSamuraiId(hContext));
		hIntentResponse.putExtra(ActionConstants.param(10), getScoreSamuraiPassword(hContext));
		hIntentResponse.putExtra(ActionConstants.param(11), sDeveloperName);
		
		return hIntentResponse;
	}
	
	/****************************************************************************************************
	 * ToEngine
	 ****************************************************************************************************/
	
	public static final synchronized Intent getIntentToEngineBase(
			final String sAddonId, final int iActionId, final String sIntentId) {
		
		// A null id is rejected here. An empty id is accepted.
		if (sIntentId == null) {
			throw new RuntimeException("Invalid intent id");
		}
		
		// Intents toward the engine use the addon's own response action, plus the numeric action
		// id.
		final Intent hIntentToEngine = getBaseIntent(getAddonResponseAction(sAddonId), sIntentId);
		hIntentToEngine.putExtra(ActionConstants.ACTION_ID_KEY, iActionId);
		return hIntentToEngine;
	}
	
	/****************************************************************************************************
	 * ToAddon
	 ****************************************************************************************************/
	
	public static final synchronized Intent getIntentToAddonBase(final String sAction, final String sIntentId, final boolean bDebug) {
		// Intents toward an addon additionally carry the debug flag and ENGINE_NORMAL as engine
		// id.
		final Intent hIntent = getBaseIntent(sAction, sIntentId);
		hIntent.putExtra(ActionConstants.DEBUG_KEY, bDebug);
		hIntent.putExtra(ActionConstants.ENGINE_ID_KEY, EngineSettings.ENGINE_NORMAL);
		return hIntent;
	}
	
	/****************************************************************************************************
	 * App Data
	 ****************************************************************************************************/
	
	public static synchronized String getDeveloperName(final Context hAddonContext) {
		return getString(hAddonContext, "dev_name");
	}
	
	public static synchronized String getAddonName(final Context hAddonContext) {
		return getString(hAddonContext, "app_name");
	}
	
	public static synchronized String getInfo(final Context hAddonContext) {
		return getString(hAddonContext, "info");
	}
	
	public static synchronized String getScoreSamuraiId(final Context hAddonContext) {
		return getString(hAddonContext, "score_samurai_id");
	}
	
	public static synchronized String getScoreSamuraiPassword(final Context hAddonContext) {
		return getString(hAddonContext, "score_samurai_password");
	}
	
	public static synchronized Integer getGridSizeMin(final Context hAddonContext) {
		return getInt(hAddonContext, "grid_size_min");
	}
	
	public static synchronized Integer getGridSizeMax(final Context hAddonContext) {
		return getInt(hAddonContext, "grid_size_max");
	}
	
	private static synchronized String getString(final Context hAddonContext, final String sStringResName) {
		final Resources hRes = hAddonContext.getResources();
		// getIdentifier returns 0 when no string of that name exists in the package. Returning
		// null then avoids the exception Context.getString would raise.
		final int iStringResId = hRes.getIdentifier(sStringResName, "string", hAddonContext.getPackageName());
		if (iStringResId == 0) {
			return null;
		}
		
		return hAddonContext.getString(iStringResId);
	}
	
	/**
	 * Returns null for a missing, empty, whitespace-only or non-numeric value. For example " 6 "
	 * trims to 6, while "six" prints a stack trace and yields null.
	 */
	private static synchronized Integer getInt(final Context hAddonContext, final String sStringResName) {
		try {
			String sValue = getString(hAddonContext, sStringResName);
			if (TextUtils.isEmpty(sValue)) {
				return null;
			}

			sValue = sValue.trim();
			if (TextUtils.isEmpty(sValue)) {
				return null;
			}
			
			return Integer.parseInt(sValue);
		}
		catch (NumberFormatException hEx) {
			hEx.printStackTrace();
			return null;
		}
	}
	
	/****************************************************************************************************
	 * Ad Whirl Key
	 ****************************************************************************************************/
	
	public static synchronized String getAdWhirlKey(final Context hAddonContext) {
		// The resource value wins. Preferences are consulted only when the resource is absent or
		// empty, and null results when neither has a value.
		String sAdWhirlKey = getString(hAddonContext, "ad_whirl_key");
		if (TextUtils.isEmpty(sAdWhirlKey)) {
			// try to get the ad whirl key from the app data
			final SharedPreferences hPref = getAddonDataSharedPref(hAddonContext);
			sAdWhirlKey = hPref.getString(PREF_KEY_AD_WHIRL_KEY, null);
		}
		return sAdWhirlKey;
	}
	
	/**
	 * Unlike getAdWhirlKey, this falls back to Config and persists whatever it finds. It returns
	 * null when no key exists or the commit fails, so the preferences fallback only has data after
	 * this has run.
	 */
	public static synchronized String updateAdWhirlKey(final Context hAddonContext) {
		String sAdWhirlKey = getString(hAddonContext, "ad_whirl_key");
		if (TextUtils.isEmpty(sAdWhirlKey)) {
			final Config hConfig = new Config();
			sAdWhirlKey = hConfig.getAdWhirlKey();
		}
		
		if (TextUtils.isEmpty(sAdWhirlKey)) {
			return null;
		}
		
		final SharedPreferences hPref = getAddonDataSharedPref(hAddonContext);
		if (hPref.edit().putString(PREF_KEY_AD_WHIRL_KEY, sAdWhirlKey).commit()) {
			return sAdWhirlKey;
		}
		return null;
	}
	
	/****************************************************************************************************
	 * Version Code
	 ****************************************************************************************************/
	
	public static synchronized int getVersionCode(final Context hAddonContext) {
		try {
			// This is the installed versionCode of the addon's own package, which getImageCount
			// compares against its cached value.
			return hAddonContext.getPackageManager().getPackageInfo(hAddonContext.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException hNameEx) {
			hNameEx.printStackTrace();
			// -1 is also the default for the saved version in getImageCount. If both are -1 the
			// cache check passes and the stored count (default 0) is returned.
			return -1;
		}
	}
	
	/****************************************************************************************************
	 * ImageUri
	 ****************************************************************************************************/
	
	public static synchronized Uri getImageUri(final String sAddonId, final int iImageIndex) {
		final Uri.Builder hBuilder = new Uri.Builder();
		hBuilder.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE);
		hBuilder.authority(sAddonId);
		hBuilder.encodedPath("raw/" + "image_" + iImageIndex);
		return hBuilder.build();
	}
	
	public static synchronized Uri getIconUri(final String sAddonId) {
		final Uri.Builder hBuilder = new Uri.Builder();
		hBuilder.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE);
		hBuilder.authority(sAddonId);
		hBuilder.encodedPath("drawable/" + "icon");
		return hBuilder.build();
	}
	
	/****************************************************************************************************
	 * Image-Count
	 ****************************************************************************************************/
	
	private static final synchronized SharedPreferences getImageDataSharedPref(final Context hAddonContext) {
		return hAddonContext.getSharedPreferences(PREF_IMAGE_DATA, Context.MODE_PRIVATE);
	}

	private static final synchronized SharedPreferences getAddonDataSharedPref(final Context hAddonContext) {
		return hAddonContext.getSharedPreferences(PREF_ADDON_DATA, Context.MODE_PRIVATE);
	}
	
	public static synchronized int getImageCount(final Context hAddonContext) {
		final SharedPreferences hPref = getImageDataSharedPref(hAddonContext);
		
        final int iVersionCodeSaved = hPref.getInt(PREF_KEY_VERSION_CODE, -1);
        final int iVersionCodeCurrent = getVersionCode(hAddonContext);
        // A saved version that differs, or is absent, means a new install or update that may add
        // or drop images, so the count is rebuilt.
        if (iVersionCodeCurrent != iVersionCodeSaved) {
        	// no valid image count saved, we have to count it
        	InputStream hInputStream = null;
    		int i = 0;
	    	// Opens image_0, image_1, … until one fails. If image_0 to image_2 exist, indexes 0–2
	    	// open, index 3 throws, and the count is 3.
	    	while (true) {
	    		try {
		    		final Uri hUri = getImageUri(hAddonContext.getPackageName(), i);
		    		hInputStream = hAddonContext.getContentResolver().openInputStream(hUri);
		    		// Only existence matters, so the stream is closed at once. Setting it to null
		    		// keeps the finally block from closing it a second time.
		    		BitmapHelper.closeInputStream(hInputStream);
		    		hInputStream = null;
	    		}
	    		catch (Exception hEx) {
					break;
				}
	    		finally {
	    			BitmapHelper.closeInputStream(hInputStream);
	    		}
	    		i++;
	    		// The probe stops at 200. With 200 or more images the count is 200, and image_200
	    		// is never checked.
	    		if (i == 200) {
	    			break;
	    		}
	    	}
	    	
	    	final SharedPreferences.Editor hEditor = hPref.edit();
	    	// The version code is saved only after the count commit succeeds. A failed write
	    	// therefore triggers a recount on the next call.
	    	if (hEditor.putInt(PREF_KEY_IMAGE_COUNT, i).commit()) {
	    		hEditor.putInt(PREF_KEY_VERSION_CODE, iVersionCodeCurrent).commit();
	    	}
	    	
	    	// The freshly counted value is returned even if persisting it failed.
	    	return i;
        }
		
		return hPref.getInt(PREF_KEY_IMAGE_COUNT, 0);
	}
	
	/**
	 * The stored index is clamped into [0, count], where count itself means every image is solved.
	 * A stored 12 with 10 images returns 10, and -2 returns 0.
	 */
	public static final synchronized int getImageIndexNextUnsolved(final Context hAddonContext) {
		final SharedPreferences hPref = getImageDataSharedPref(hAddonContext);
		int iImageIndexNextUnsolved = hPref.getInt(PREF_KEY_IMAGE_INDEX_NEXT_UNSOLVED, 0);
		final int iImageCount = getImageCount(hAddonContext);
		if (iImageIndexNextUnsolved < 0) {
			iImageIndexNextUnsolved = 0;
		}
		else if (iImageIndexNextUnsolved > iImageCount) {
			iImageIndexNextUnsolved = iImageCount;
		}
		return iImageIndexNextUnsolved;
	}
	
	public static final synchronized void setPuzzleSolved(
			final Context hAddonContext, final int iImageIndexSolved, 
			final String sUser, final long lTimeInMS, final int iMoves) {
		
		final SharedPreferences hPref = getImageDataSharedPref(hAddonContext);
		// All changes go through one editor and are committed together at the end.
		final SharedPreferences.Editor hEditor = hPref.edit();

		// save that the puzzle is solved
		hEditor.putBoolean(PREF_KEY_SOLVED_ + iImageIndexSolved, true);
		
		// set the next unsolved puzzle id
		final int iIndexNextUnsolved = hPref.getInt(PREF_KEY_IMAGE_INDEX_NEXT_UNSOLVED, 0);
		// The stored index only moves forward, to one past the highest image solved. Solving 5
		// with 3 stored writes 6; solving 1 with 6 stored keeps 6, even if earlier images are
		// unsolved.
		if (iIndexNextUnsolved < (iImageIndexSolved + 1)) {
			hEditor.putInt(PREF_KEY_IMAGE_INDEX_NEXT_UNSOLVED, (iImageIndexSolved + 1));
		}
		
		// save best time
		final long lBestTimeInMs = hPref.getLong(PREF_KEY_BEST_TIME_IN_MS + iImageIndexSolved, Integer.MAX_VALUE);
		if ((lTimeInMS < lBestTimeInMs) || (lBestTimeInMs <= 0)) {
			hEditor.putLong(PREF_KEY_BEST_TIME_IN_MS + iImageIndexSolved, lTimeInMS);
			hEditor.putString(PREF_KEY_BEST_TIME_IN_MS_USER + iImageIndexSolved, sUser);
		}
		
		// save best moves
		final int iBestMoves = hPref.getInt(PREF_KEY_BEST_MOVES + iImageIndexSolved, Integer.MAX_VALUE);
		if ((iMoves < iBestMoves) || (iBestMoves <= 0)) {
			hEditor.putInt(PREF_KEY_BEST_MOVES + iImageIndexSolved, iMoves);
			hEditor.putString(PREF_KEY_BEST_MOVES_USER + iImageIndexSolved, sUser);
		}
		
		hEditor.commit();
	}
	
	/**
	 * Holds parallel arrays for images 0 to n-1, where n is the next unsolved index given at
	 * construction.
	 */
	static class AddonImageData {
		
		private long[] arrBestTimeInMs;
		
		private String[] arrBestTimeInMsPlayer;
		
		private int[] arrBestMoves;
		
		private String[] arrBestMovesPlayer;
		
		public AddonImageData(final Context hAddonContext, final int iImageIndexNextUnsolved) {
			loadData(hAddonContext, iImageIndexNextUnsolved);
		}

		public long[] getBestTimeInMs() {
			return arrBestTimeInMs;
		}

		public String[] getBestTimeInMsPlayer() {
			return arrBestTimeInMsPlayer;
		}

		public int[] getBestMoves() {
			return arrBestMoves;
		}

		public String[] getBestMovesPlayer() {
			return arrBestMovesPlayer;
		}
		
		/**
		 * An image lacking either its time or its moves record (both default to -1) is a gap. The
		 * gap lowers the stored next-unsolved index to that image and reloads with the shorter
		 * length. For example, n = 5 with no record for image 3 writes 3 and yields arrays of
		 * length 3.
		 */
		private final void loadData(final Context hAddonContext, final int iImageIndexNextUnsolved) {
			final SharedPreferences hPref = getImageDataSharedPref(hAddonContext);
			
			arrBestTimeInMs = new long[iImageIndexNextUnsolved];
			arrBestTimeInMsPlayer = new String[iImageIndexNextUnsolved];
			arrBestMoves = new int[iImageIndexNextUnsolved];
			arrBestMovesPlayer = new String[iImageIndexNextUnsolved];
			
			for (int i = 0; i < iImageIndexNextUnsolved; i++) {
				final long lBestTimeInMS = hPref.getLong(PREF_KEY_BEST_TIME_IN_MS + i, -1);
				final String sBestTimeInMSUser = hPref.getString(PREF_KEY_BEST_TIME_IN_MS_USER + i, null);
				final int iBestMove = hPref.getInt(PREF_KEY_BEST_MOVES + i, -1);
				final String sBestMoveUser = hPref.getString(PREF_KEY_BEST_MOVES_USER + i, null);
				if ((lBestTimeInMS != -1) && (iBestMove != -1)) {
					arrBestTimeInMs[i] = lBestTimeInMS;
					arrBestTimeInMsPlayer[i] = sBestTimeInMSUser;
					arrBestMoves[i] = iBestMove;
					arrBestMovesPlayer[i] = sBestMoveUser;
				}
				else {
					if (hPref.edit().putInt(PREF_KEY_IMAGE_INDEX_NEXT_UNSOLVED, i).commit()) {
						// The inner call reallocates the arrays at length i. The break is required
						// because the outer loop would otherwise keep indexing those shorter
						// arrays.
						loadData(hAddonContext, i);
						break;
					}
					// This is reached only when the corrected index could not be committed.
					throw new RuntimeException("Invalid image data");
				}
			}
		}
	}
	
	public static final synchronized Intent getImageDataIntentOld(
			final Context hAddonContext, final String sAddonId, final int iActionId, final String sIntentId) {
		// The first read only sizes AddonImageData. The value actually sent is read again
		// afterwards.
		final int iImageIndexNextUnsolved = getImageIndexNextUnsolved(hAddonContext);
		final AddonImageData hAddonImageData = new AddonImageData(hAddonContext, iImageIndexNextUnsolved);
		
		final Intent hIntentToEngine = getIntentToEngineBase(sAddonId, iActionId, sIntentId);
		// loading the data may have moved the next unsolved image back
		hIntentToEngine.putExtra(ActionConstants.param(1), getImageIndexNextUnsolved(hAddonContext));
		hIntentToEngine.putExtra(ActionConstants.param(2), hAddonImageData.getBestTimeInMs());
		hIntentToEngine.putExtra(ActionConstants.param(3), hAddonImageData.getBestTimeInMsPlayer());
		hIntentToEngine.putExtra(ActionConstants.param(4), hAddonImageData.getBestMoves());
		hIntentToEngine.putExtra(ActionConstants.param(5), hAddonImageData.getBestMovesPlayer());
		return hIntentToEngine;
	}
	
	/**
	 * Reads the raw resource image_info in the given package, treating line k as the info for
	 * image k. It returns "" when the file has too few lines and null when opening or reading
	 * throws.
	 */
	public static synchronized String getImageInfo(final Context hContext, final String sAddonId, final int iImageIndex) {
		final Uri.Builder hBuilder = new Uri.Builder();
		hBuilder.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE);
		hBuilder.authority(sAddonId);
		// Unlike getImageUri, this path starts with a slash.
		hBuilder.encodedPath("/raw/" + "image_info");
		final Uri hUri = hBuilder.build();
		
		BufferedReader hReader = null;
		try {
			final InputStream hInput = hContext.getContentResolver().openInputStream(hUri);
			final InputStreamReader hInputReader = new InputStreamReader(hInput);
			hReader = new BufferedReader(hInputReader, 8 * 1024);
			
			// A negative index never equals the counter, so lines are skipped to the end of the
			// file and "" is returned.
			for (int iLoopIndex = 0; iLoopIndex != iImageIndex; iLoopIndex++) {
				final String sSkip = hReader.readLine();
				if (sSkip == null) {
					return "";
				}
			}
			
			final String sImageInfo = hReader.readLine();
			// Html.fromHtml strips markup and decodes entities, so "<b>Lake</b> &amp; hills"
			// becomes "Lake & hills".
			return sImageInfo == null ? "" : Html.fromHtml(sImageInfo).toString();
		}
		catch (Exception hEx) {
			hEx.printStackTrace();
		}
		finally {
			// Closing the reader also closes the wrapped stream. It is null only if opening the
			// resource threw.
			if (hReader != null) {
				try {
					hReader.close();
				}
				catch (Exception hEx) {
					hEx.printStackTrace();
				}
			}
		}
		
		return null;
	}
	
	/****************************************************************************************************
	 * Compare Library Version
	 ****************************************************************************************************/
	
	public static synchronized int compareLibVersion(final Intent hIntent) {
		// A missing extra reads as LIB_VERSION_VALUE_INVALID and goes through the same comparison.
		// When this library's value is greater than the intent's the result is
		// ENGINE_LIB_GREATER_ADDON_LIB, when smaller ENGINE_LIB_SMALLER_ADDON_LIB.
		final int iVersionFromIntent = hIntent.getIntExtra(ActionConstants.LIB_VERSION_KEY, ActionConstants.LIB_VERSION_VALUE_INVALID);
		return ((ActionConstants.LIB_VERSION_VALUE == iVersionFromIntent) 
				? ActionConstants.ENGINE_LIB_SAME_AS_ADDON_LIB 
				: ((ActionConstants.LIB_VERSION_VALUE > iVersionFromIntent) ? ActionConstants.ENGINE_LIB_GREATER_ADDON_LIB : ActionConstants.ENGINE_LIB_SMALLER_ADDON_LIB));
	}
	
	/****************************************************************************************************
	 * Start Engine
	 ****************************************************************************************************/
	
	public static synchronized boolean startGame(final Activity hActivity) {
		// Returns false after showing the install dialog, and true after starting the engine.
		final String sAddonId = getAddonId(hActivity);
		final Intent hIntentStartEngine = getStartEngineIntent(sAddonId);
		if (!isEngineInstalled(hActivity, hIntentStartEngine)) {
			// Both buttons dismiss the dialog and finish the activity. Yes first opens the market
			// details page for the engine package.
			final DialogInterface.OnClickListener hOnClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE: 
						final Intent hMarketIntent = new Intent(
								Intent.ACTION_VIEW, 
								Uri.parse("market://details?id=" + ActionConstants.getPackageName()));
						hActivity.startActivity(hMarketIntent);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						break;
					}
					dialog.dismiss();
					hActivity.finish();
				}
			};
			
			final AlertDialog.Builder hDialogBuilder = new AlertDialog.Builder(hActivity);
			// The dialog cannot be cancelled, so the activity is always finished through this
			// listener.
			hDialogBuilder.setCancelable(false);
			hDialogBuilder.setTitle(getEngineNotInstalledDialogTitle());
			hDialogBuilder.setMessage(getEngineNotInstalledDialogMessage());
			hDialogBuilder.setPositiveButton(getButtonLabelYes(), hOnClick);
			hDialogBuilder.setNegativeButton(getButtonLabelNo(), hOnClick);
			hDialogBuilder.create().show();
			
			return false;
		}
		
		// Engine is installed, start the game
		final Intent hIntentHelloResponse = getHelloResponseIntent(hActivity, sAddonId);
		// The hello response rides under the HELLO_RESPONSE_OLD key, and the image data under
		// param(1) of the start intent.
		hIntentStartEngine.putExtra(ActionConstants.HELLO_RESPONSE_OLD, hIntentHelloResponse);
		final Intent hIntentImageData = getImageDataIntentOld(hActivity, sAddonId, ActionConstants.ACTION_ID_VALUE_GET_IMAGE_DATA_OLD, ActionConstants.INTENT_KEY_INTENT_ID);
		hIntentStartEngine.putExtra(ActionConstants.param(1), hIntentImageData);
		hActivity.startActivity(hIntentStartEngine);
		
		return true;
	}
	
	private static synchronized boolean isEngineInstalled(final Context hContext, final Intent hIntent) {
		// The engine counts as installed when at least one activity on the device resolves the
		// play intent.
		final List<ResolveInfo> arr = hContext.getPackageManager().queryIntentActivities(hIntent, PackageManager.GET_INTENT_FILTERS);
		// installed if at least one activity handles the play intent
		return (arr.size() > 0);
	}
	
	private static synchronized String getEngineNotInstalledDialogTitle() {
		// The dialog title, message and button labels are fixed English strings, not resources.
		return (ActionConstants.getEngineDisplayName() + " not installed!");
	}
	
	private static synchronized String getEngineNotInstalledDialogMessage() {
		return "To play this addon, " + ActionConstants.getEngineDisplayName() + " has to be installed on your phone.\n\n" +
				"Do you want to install " + ActionConstants.getEngineDisplayName() + " from the market?";
	}

	private static synchronized String getButtonLabelYes() {
		return "YES";
	}
	
	private static synchronized String getButtonLabelNo() {
		return "NO";
	}
}

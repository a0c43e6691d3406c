/*
 * Holds the shared vocabulary of the intent protocol between this add-on and the puzzle engine:
 * integer action ids, extra key names, library-version comparison results, and the engine's
 * package, display and folder names. A request carries an action id under ACTION_ID_KEY and its
 * arguments under keys built by param(n), numbered from 1. Replies reuse the same key names. Both
 * sides must agree on every string and number here, so changing a value breaks matching with a
 * peer that still uses the old one. The engine identity comes from a switch over EngineSettings
 * constants, and the action strings are derived from that choice when the class is initialized.
 */
package com.cydazo.puzzlebox.addon;

final class ActionConstants
{
//=====================================================================================================
// action ids
//=====================================================================================================
	public static final int    ACTION_ID_VALUE_INVALID                = -1;

	/**
	 * Ids 0 to 9 are wire values read from ACTION_ID_KEY and used as case labels in the service's
	 * switch, so each must stay distinct; -1 marks a missing or unknown id.
	 */
	public static final int    ACTION_ID_VALUE_GET_IMAGE_DATA_OLD             = 0;
	public static final int    ACTION_ID_VALUE_GET_THUMBNAIL_OLD              = 1;
	public static final int    ACTION_ID_VALUE_GET_IMAGE_OLD                  = 2;

	/**
	 * PUZZLE_SOLVED is handled by first recording the result and then falling through to the same
	 * reply that GET_IMAGE_DATA_OLD produces.
	 */
	public static final int    ACTION_ID_VALUE_PUZZLE_SOLVED          = 3;
	public static final int    ACTION_ID_VALUE_GET_IMAGE_DESCRIPTION_OLD      = 4;
	public static final int    ACTION_ID_VALUE_FORCE_CLOSE                    = 5;
	public static final int    ACTION_ID_VALUE_SAVE_IMAGE_OLD                 = 6;

	/**
	 * SYSTEM_EXIT_REQUEST and SET_LAUNCHER_STATE end with the add-on process exiting, not with the
	 * delayed stop the other actions schedule.
	 */
	public static final int    ACTION_ID_VALUE_SYSTEM_EXIT_REQUEST    = 7;
	public static final int    ACTION_ID_VALUE_SET_LAUNCHER_STATE     = 8;
	public static final int    ACTION_ID_VALUE_UPDATE_AD_WHIRL_KEY    = 9;

//=====================================================================================================
// intent extra keys
// 參數的 index 由 1 開始 !!
//=====================================================================================================
	public static final String DEBUG_KEY               = "DEBUG_KEY";
	public static final String ADDON_ID                = "ADDON_ID";
	public static final String ACTION_ID_KEY           = "ACTION_ID_KEY";
	public static final String LIB_VERSION_KEY         = "LIB_VERSION_KEY";
	public static final String ENGINE_ID_KEY           = "ENGINE_ID_KEY";
	/**
	 * Only the key's text reaches the other side, and that text differs from the constant's name.
	 * Renaming the constant is harmless, but changing the text breaks the exchange.
	 */
	public static final String INTENT_KEY_INTENT_ID    = "INTENT_KEY_INTEND_ID";                     // intent id of intent/broadcasting
	/**
	 * Private so that argument keys can only be built through param().
	 */
	private static final String PARAM_KEY               = "PARAM_KEY";

	/**
	 * Concatenates the index onto the prefix: param(1) gives "PARAM_KEY1" and param(3) gives
	 * "PARAM_KEY3". The index is not range-checked, so param(0) also yields a key, although the
	 * protocol numbers arguments from 1.
	 */
	public static String param(int iKeyIndex) {return PARAM_KEY + iKeyIndex;}
// -----------------------------------------------------------------------------------------------------
// received from engine
// param 1: int, image index                -> action id: thumbnail old
// param 2: int, thumbnail size             -> action id: thumbnail old
// param 1: int, image index                -> action id: image old; image info old
// param 1: int, image index                -> action id: puzzle solved
// param 2: String, user name               -> action id: puzzle solved
// param 3: long, time cost in ms           -> action id: puzzle solved
// param 4: int, move count                 -> action id: puzzle solved
// param 1: int, image index                -> action id: save image old
// param 1: boolean, enable/disable         -> action id: set launcher state
// -----------------------------------------------------------------------------------------------------
// sent to engine
// param 1: string, crash log               -> action id: force close
// param 1: int, image index                -> action id: thumbnail old; image old; image info old
// param 2: bitmap thumbnail                -> action id: thumbnail old
// param 2: bitmap image                    -> action id: image old
// param 3: string image info               -> action id: image old
// param 2: string image info               -> action id: image info old
// -----------------------------------------------------------------------------------------------------
	public static final int    ENGINE_LIB_SAME_AS_ADDON_LIB       = 0;
	/**
	 * These are the results of AddonHelper.compareLibVersion. The service serves a request only
	 * when the result is ENGINE_LIB_SAME_AS_ADDON_LIB and exits the process on any other value.
	 */
	public static final int    ENGINE_LIB_GREATER_ADDON_LIB       = 1;
	public static final int    ENGINE_LIB_SMALLER_ADDON_LIB       = 2;

//=====================================================================================================
//=====================================================================================================
	public static final int    LIB_VERSION_VALUE_INVALID          = -1;
	public static final int    LIB_VERSION_VALUE                  = 1; // don't allow negative number (-1 == invalid)

//=====================================================================================================
// engine intent actions
//=====================================================================================================
	public static final String ENGINE_ACTION_PLAY                 = getPackageName() + ".intent.action.PLAY";
	/**
	 * Built during class initialization from getPackageName(); for the normal engine this gives
	 * "com.cydazo.puzzlebox.intent.action.HELLO_REQUEST". The service compares each incoming
	 * action against HELLO_REQUEST.
	 */
	public static final String HELLO_REQUEST                      = getPackageName() + ".intent.action.HELLO_REQUEST";
	public static final String HELLO_RESPONSE_OLD                 = getPackageName() + ".intent.action.HELLO_RESPONSE";

//=====================================================================================================
// the engine type is fixed at build time
//=====================================================================================================
	public static final String getPackageName()
	{
		String sPackageName = null;
		// The switch is on the constant ENGINE_NORMAL, so the ENGINE_NORMAL case is always taken.
		// The same selector appears in the two methods below, so all three must change together to
		// keep the package, display and folder names consistent.
		switch (EngineSettings.ENGINE_NORMAL)
		{
		case EngineSettings.ENGINE_NORMAL: sPackageName = ENGINE_PACKAGE_NAME_NORMAL; break;
		case EngineSettings.ENGINE_MATURE: sPackageName = ENGINE_PACKAGE_NAME_MATURE; break;
		default: throw new RuntimeException("Invalid engine type");
		}
		return sPackageName;
	};
	/**
	 * These are compile-time constants, so getPackageName() can return them during static
	 * initialization of the action strings above even though they are declared later. A
	 * non-constant initializer here would still be null at that point.
	 */
	private static final String ENGINE_PACKAGE_NAME_NORMAL = "com.cydazo.puzzlebox";
	private static final String ENGINE_PACKAGE_NAME_MATURE = "com.cydazo.puzzlebox.adult";

//=====================================================================================================
//
//=====================================================================================================
	public static final String getEngineDisplayName()
	{
		String sName = null;
		switch (EngineSettings.ENGINE_NORMAL)
		{
		case EngineSettings.ENGINE_NORMAL: sName = ENGINE_DISPLAY_NAME_NORMAL; break;
		case EngineSettings.ENGINE_MATURE: sName = ENGINE_DISPLAY_NAME_MATURE; break;
		default: throw new RuntimeException("Invalid engine type");
		}
		return sName;
	};
	/**
	 * Human-readable engine names, kept separate from the package names used to build intent
	 * actions.
	 */
	private static final String ENGINE_DISPLAY_NAME_NORMAL = "PuzzleBox";
	private static final String ENGINE_DISPLAY_NAME_MATURE = "PuzzleBox (Mature)";

//=====================================================================================================
//
//=====================================================================================================
	public static final String getEngineFolderName()
	{
		String sPackageFolderName = null;
		switch (EngineSettings.ENGINE_NORMAL)
		{
		case EngineSettings.ENGINE_NORMAL: sPackageFolderName = ENGINE_FOLDER_NAME_NORMAL; break;
		case EngineSettings.ENGINE_MATURE: sPackageFolderName = ENGINE_FOLDER_NAME_MATURE; break;
		default: throw new RuntimeException("Invalid engine type");
		}
		return sPackageFolderName;
	};
	/**
	 * Returned by getEngineFolderName(). Unlike the display name, the mature form contains no
	 * space or parentheses.
	 */
	private static final String ENGINE_FOLDER_NAME_NORMAL = "PuzzleBox";
	private static final String ENGINE_FOLDER_NAME_MATURE = "PuzzleBoxMature";
}

/*
 * Launcher activity that passes its whole start to AddonHelper.startGame and finishes at once when
 * that call returns true; on false it stays open beneath the install dialog.
 */
package com.cydazo.puzzlebox.addon;

import android.app.Activity;
import android.os.Bundle;

public final class ActivityStartGame extends Activity
{
//=====================================================================================================
// the launcher screen: starts the engine, or asks to install it (the dialog's buttons finish it)
//=====================================================================================================
	@Override
	protected final void onCreate(final Bundle hSavedInstanceState)
	{
		super.onCreate(hSavedInstanceState);

		if (AddonHelper.startGame(this))
		{
			finish();
		}
	}
}

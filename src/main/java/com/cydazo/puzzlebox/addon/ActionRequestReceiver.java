/*
 * Forwards every broadcast it receives to ActionRequestService as a start request, copying the
 * action and all extras so the service sees the same request and does the work outside the
 * receiver.
 */
package com.cydazo.puzzlebox.addon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ActionRequestReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive(final Context hContext, final Intent hIntentFromEngine)
	{
		final Intent hIntentService = new Intent(hContext, ActionRequestService.class);
		hIntentService.setAction(hIntentFromEngine.getAction());
		hIntentService.putExtras(hIntentFromEngine);
		hContext.startService(hIntentService);
	}
}

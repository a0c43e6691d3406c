package com.cydazo.puzzlebox.addon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ActionRequestReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive(final Context hContext, final Intent hIntentFromEngine)
	{
		final Intent hIntentServiceOld = new Intent(hContext, ActionRequestService.class);
		hIntentServiceOld.setAction(hIntentFromEngine.getAction());
		hIntentServiceOld.putExtras(hIntentFromEngine);
		hContext.startService(hIntentServiceOld);
	}
}

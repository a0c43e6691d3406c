/*
 * Serves the engine's requests for this add-on: each start intent is checked, dispatched on its
 * action or action id, worked off on a new background thread, and answered by broadcast. Every
 * request first installs a process-wide crash handler, so an exception on any of those threads is
 * reported to the engine as a force-close message and ends the process. A version mismatch, a
 * hello request, an exit request or a launcher-state change ends with the main-thread Handler
 * calling stopSelf and then System.exit. Other actions instead post a stop message delayed by five
 * seconds, which each later action pushes back. The methods are synchronized on the service
 * instance, so dispatch and reply building for concurrent requests do not interleave.
 */
package com.cydazo.puzzlebox.addon;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

public final class ActionRequestService extends Service
{
//=====================================================================================================
//
//=====================================================================================================
	private static final int       DELAY_SEND_MSG_STOP_SELF    = 5000;
	/**
	 * Message ids for m_hHandler: SYSTEM_EXIT stops the service and kills the process, while
	 * STOP_SELF only stops the service.
	 */
	private static final int       MSG_ID_SYSTEM_EXIT          = 0;
	private static final int       MSG_ID_STOP_SELF            = 1;

//=====================================================================================================
// reports the crash log to the engine, then exits
//=====================================================================================================
	private Thread.UncaughtExceptionHandler m_hExceptionHandler = new Thread.UncaughtExceptionHandler() 
	{
		@Override
		public final void uncaughtException(final Thread thread, final Throwable hThrowable) 
		{
			hThrowable.printStackTrace();

			// The broadcast action is derived from this add-on's id through AddonHelper, and the
			// crash report travels on it as action FORCE_CLOSE with the log as param 1.
			final Intent hIntent = new Intent(AddonHelper.getAddonResponseAction(AddonHelper.getAddonId(ActionRequestService.this)));

			// The log is the throwable's text followed by one frame per line, then the same for
			// the direct cause only; deeper causes are left out. For example, an exception with
			// two frames gives three lines before any "Caused by" block.
			final StringBuilder sbCrashLog = new StringBuilder(hThrowable.toString());
			for (final StackTraceElement hElementLoop : hThrowable.getStackTrace())
			{
				sbCrashLog.append("\n").append(hElementLoop.toString());
			}

			Throwable hThrowableCause = hThrowable.getCause();
			if (hThrowableCause != null)
			{
				sbCrashLog.append("\n\nCaused by: " + hThrowableCause.toString());
				for (final StackTraceElement hElementLoop : hThrowableCause.getStackTrace())
				{
					sbCrashLog.append("\n").append(hElementLoop.toString());
				}
			}

			hIntent.putExtra(ActionConstants.ACTION_ID_KEY, ActionConstants.ACTION_ID_VALUE_FORCE_CLOSE);
			hIntent.putExtra(ActionConstants.param(1), sbCrashLog.toString());
			ActionRequestService.this.sendBroadcast(hIntent);

			// Ends the add-on process right after the report is broadcast, so the process does not
			// keep running after a failure on any thread.
			System.exit(-1);
		}
	};

//=====================================================================================================
//
//=====================================================================================================
	@Override
	public final IBinder onBind(final Intent hIntent)
	{
		// Binding is refused; requests arrive as start intents, for example from
		// ActionRequestReceiver.
		return null;
	}

//=====================================================================================================
//
//=====================================================================================================
	@Override
	public final void onStart(final Intent hIntentFromEngine, final int iStartId)
	{
		// Legacy start callback. onStartCommand below does not call super, so where the platform
		// routes starts through onStartCommand this method is not reached, and each start is
		// handled once.
		super.onStart(hIntentFromEngine, iStartId);

		handleIntentFromEngine(hIntentFromEngine);
	}

//=====================================================================================================
//
//=====================================================================================================
	@Override
	public final int onStartCommand(final Intent hIntentFromEngine, final int iFlags, final int iStartId)
	{
		handleIntentFromEngine(hIntentFromEngine);
		// After a kill, START_STICKY lets the system recreate the service with a null intent, and
		// handleIntentFromEngine treats that null as a request to exit the process.
		return START_STICKY; // Keep running until called stopSelf or the system kill the service
	}

//=====================================================================================================
//
//=====================================================================================================
	private final synchronized void handleIntentFromEngine(final Intent hIntentFromEngine)
	{
		// Reinstalled on every request, so it is in place before any worker thread started below
		// can throw. It becomes the default handler for every thread in the process.
		Thread.setDefaultUncaughtExceptionHandler(m_hExceptionHandler);

		// With no request to serve, the process is ended through the handler.
		if (hIntentFromEngine == null)
		{
			Log.v(this.getClass().getSimpleName(), "exit");
			m_hHandler.sendEmptyMessage(MSG_ID_SYSTEM_EXIT);
		}

		else
		{
			final boolean bDebug = hIntentFromEngine.getBooleanExtra(ActionConstants.DEBUG_KEY, false);
			// Any version result other than an exact match ends the process without a reply; the
			// debug flag only controls logging.
			if (AddonHelper.compareLibVersion(hIntentFromEngine) != ActionConstants.ENGINE_LIB_SAME_AS_ADDON_LIB)
			{
				if (bDebug) Log.v(this.getClass().getSimpleName(), this.getString(this.getResources().getIdentifier("app_name", "string", this.getPackageName())) +  ":request with obsolete lib version");
				m_hHandler.sendEmptyMessage(MSG_ID_SYSTEM_EXIT);
				return;
			}

			final String sAddonId = AddonHelper.getAddonId(this);

			final String sAction = hIntentFromEngine.getAction();
			// Hello requests are recognised by the intent action; everything else is dispatched on
			// the integer action-id extra.
			if (!TextUtils.isEmpty(sAction) && sAction.equals(ActionConstants.HELLO_REQUEST))
			{
				// a hello request from the mature engine is not answered
				final int iEngineId = hIntentFromEngine.getIntExtra(ActionConstants.ENGINE_ID_KEY, ActionConstants.LIB_VERSION_VALUE_INVALID);
				// The process exits after a hello either way. Only the non-mature branch
				// broadcasts a response first, from its own thread.
				if (iEngineId == EngineSettings.ENGINE_MATURE)
				{
					m_hHandler.sendEmptyMessage(MSG_ID_SYSTEM_EXIT);
				}

				else
				{
					new Thread(new Runnable()
					{
						@Override
						public void run() 
						{
							if (bDebug) Log.v(this.getClass().getSimpleName(), getString(getResources().getIdentifier("app_name", "string", getPackageName())) + ":hello request received");

							ActionRequestService.this.sendBroadcast(AddonHelper.getHelloResponseIntent(ActionRequestService.this, sAddonId));

							m_hHandler.sendEmptyMessage(MSG_ID_SYSTEM_EXIT);
						}
					}).start();
				}
			}

			else
			{
				// A missing id reads as ACTION_ID_VALUE_INVALID (-1), which matches no case and
				// only leads to the delayed stop.
				final int iActionId = hIntentFromEngine.getIntExtra(ActionConstants.ACTION_ID_KEY, ActionConstants.ACTION_ID_VALUE_INVALID);

				if (bDebug) Log.v(this.getClass().getSimpleName(), this.getString(this.getResources().getIdentifier("app_name", "string", this.getPackageName())) + ":action request received:" + iActionId);

				new Thread(new Runnable()
				{
					@Override
					public void run() 
					{
						// Lowers this worker's priority so image decoding and broadcasting run at
						// background priority.
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

						switch (iActionId)
						{
							case ActionConstants.ACTION_ID_VALUE_PUZZLE_SOLVED:
							{
								// The fall-through means the solved puzzle is recorded before the
								// image-data reply is sent. That reply still carries PUZZLE_SOLVED
								// as its action id, because iActionId is passed on unchanged.
								setPuzzleSolved(hIntentFromEngine);
								// falls through: the image data is sent back as well
							}

							case ActionConstants.ACTION_ID_VALUE_GET_IMAGE_DATA_OLD:
							{
								// The request's intent id is echoed back in the reply.
								final String sIntentId = hIntentFromEngine.getStringExtra(ActionConstants.INTENT_KEY_INTENT_ID);
								ActionRequestService.this.sendBroadcast(AddonHelper.getImageDataIntentOld(ActionRequestService.this, sAddonId, iActionId, sIntentId));
								break;
							}

							case ActionConstants.ACTION_ID_VALUE_GET_THUMBNAIL_OLD:
							{
								ActionRequestService.this.sendBroadcast(createIntentThumbnailOld(sAddonId, iActionId, hIntentFromEngine));
								break;
							}

							case ActionConstants.ACTION_ID_VALUE_GET_IMAGE_OLD:
							{
								ActionRequestService.this.sendBroadcast(createIntentImageOld(sAddonId, iActionId, hIntentFromEngine));
								break;
							}

							case ActionConstants.ACTION_ID_VALUE_GET_IMAGE_DESCRIPTION_OLD:
							{
								ActionRequestService.this.sendBroadcast(createIntentImageInfoOld(sAddonId, iActionId, hIntentFromEngine));
								break;
							}

							case ActionConstants.ACTION_ID_VALUE_SAVE_IMAGE_OLD:
							{
								saveImageOld(sAddonId, hIntentFromEngine);
								break;
							}

							case ActionConstants.ACTION_ID_VALUE_SYSTEM_EXIT_REQUEST:
							{
								m_hHandler.sendEmptyMessage(MSG_ID_SYSTEM_EXIT);
								// Returns rather than breaks, so the gc call and the delayed stop
								// after the switch are skipped while the process exits.
								return;
							}

							case ActionConstants.ACTION_ID_VALUE_SET_LAUNCHER_STATE:
							{
								// The reply is broadcast before the exit message is posted, so it
								// goes out even though the process ends right after.
								ActionRequestService.this.sendBroadcast(setLauncherState(sAddonId, iActionId, hIntentFromEngine, bDebug));
								m_hHandler.sendEmptyMessage(MSG_ID_SYSTEM_EXIT);
								return;
							}

							case ActionConstants.ACTION_ID_VALUE_UPDATE_AD_WHIRL_KEY:
							{
								// updateAdWhirlKey starts its own thread and returns at once, so
								// the delayed stop below is scheduled without waiting for the key
								// update to finish.
								updateAdWhirlKey(bDebug);
								break;
							}

							default:
							{
								break;
							}
						} // end of switch

						// Reached by every action that breaks out of the switch. requestStopSelf
						// then restarts the five-second stop timer.
						System.gc();
						requestStopSelf();
					}
				}).start();
			}
		}
	}
	
//=====================================================================================================
// 
//=====================================================================================================
	private final synchronized void requestStopSelf()
	{
		// Removing the pending message first makes the stop a debounce: if actions finish at 0 s
		// and 3 s, the service stops at 8 s, not at 5 s.
		m_hHandler.removeMessages(MSG_ID_STOP_SELF);
		m_hHandler.sendEmptyMessageDelayed(MSG_ID_STOP_SELF, DELAY_SEND_MSG_STOP_SELF);
	}
		
//=====================================================================================================
// 
//=====================================================================================================
	private final Handler m_hHandler = new Handler()
	{
		@Override
		public final void handleMessage(final Message msg)
		{
			super.handleMessage(msg);

			// The Handler is built without an explicit Looper, so it runs on the thread that
			// created the service, and stopSelf is always called from that thread.
			switch (msg.what)
			{
			// stopSelf alone would leave the process alive. System.exit(1) then ends it,
			// discarding any other request still queued or in progress.
			case MSG_ID_SYSTEM_EXIT: { ActionRequestService.this.stopSelf(); System.exit(1); break; }
			case MSG_ID_STOP_SELF  : { ActionRequestService.this.stopSelf(); break; }
			// Only the two ids above are posted in this class, so reaching this throw means a
			// wrong message id was sent.
			default: throw new RuntimeException("Invalid msg id");
			}
		}
	};
	
//=====================================================================================================
// 
//=====================================================================================================
	private final synchronized void updateAdWhirlKey(final boolean bDebug)
	{
		new Thread(new Runnable()
		{
			@Override
			public final void run() 
			{
				// Runs off the calling thread; the returned key is only logged, and only in debug
				// mode.
				final String sAdWhirlKey = AddonHelper.updateAdWhirlKey(ActionRequestService.this); 
				if (bDebug) Log.v(this.getClass().getSimpleName(), "Update adwhirlkey: " + sAdWhirlKey);
			}
		}).start();
	}
	
//=====================================================================================================
//
//=====================================================================================================
	private final synchronized Intent createIntentThumbnailOld(final String sAddonId, final int iActionId, final Intent hIntentFromEngine)
	{
		// Every reply starts from the same base, built from the add-on id, the action id and the
		// request's intent id.
		final String sIntentId = hIntentFromEngine.getStringExtra(ActionConstants.INTENT_KEY_INTENT_ID);
		final Intent hIntentToEngine = AddonHelper.getIntentToEngineBase(sAddonId, iActionId, sIntentId);

		// -1 is the sentinel for a missing extra, so a request that really sends index -1 or size
		// -1 is rejected the same way. The thrown exception goes to the crash handler.
		final int iImageIndex  = hIntentFromEngine.getIntExtra(ActionConstants.param(1), -1);
		final int iThumbnailSize = hIntentFromEngine.getIntExtra(ActionConstants.param(2), -1);
		if (iImageIndex == -1 || iThumbnailSize == -1) throw new RuntimeException("Invalid param 1 || 2");

		hIntentToEngine.putExtra(ActionConstants.param(1), iImageIndex);
		final Uri hUri = AddonHelper.getImageUri(sAddonId, iImageIndex);

		final BitmapFactory.Options hOptions = new BitmapFactory.Options();
		// Asks the decoder to subsample by 4, which gives a quarter of each side and a sixteenth
		// of the pixels.
		hOptions.inSampleSize = 4;

		final Bitmap hThumbnail = BitmapHelper.createBitmapFromUri(this, hUri, iThumbnailSize, hOptions);
		// A null bitmap throws, so the crash handler reports it and the engine receives no
		// thumbnail reply.
		if (hThumbnail == null) throw new RuntimeException("Unable to create thumbnail: " + iImageIndex);

		hIntentToEngine.putExtra(ActionConstants.param(2), hThumbnail);

		return hIntentToEngine;
	}

//=====================================================================================================
//
//=====================================================================================================
	private final synchronized Intent createIntentImageInfoOld(final String sAddonId, final int iActionId, final Intent hIntentFromEngine)
	{
		final String sIntentId = hIntentFromEngine.getStringExtra(ActionConstants.INTENT_KEY_INTENT_ID);
		final Intent hIntentToEngine = AddonHelper.getIntentToEngineBase(sAddonId, iActionId, sIntentId);

		// Reply layout: param 1 is the image index and param 2 the description text.
		final int iImageIndex = hIntentFromEngine.getIntExtra(ActionConstants.param(1), -1);
		if (iImageIndex == -1) throw new RuntimeException("Invalid param 1");

		final String sImageInfo = AddonHelper.getImageInfo(this, sAddonId, iImageIndex);

		hIntentToEngine.putExtra(ActionConstants.param(1), iImageIndex);
		hIntentToEngine.putExtra(ActionConstants.param(2), sImageInfo);

		return hIntentToEngine;
	}

//=====================================================================================================
//
//=====================================================================================================
	private final synchronized Intent createIntentImageOld(final String sAddonId, final int iActionId, final Intent hIntentFromEngine)
	{
		final String sIntentId = hIntentFromEngine.getStringExtra(ActionConstants.INTENT_KEY_INTENT_ID);
		final Intent hIntentToEngine = AddonHelper.getIntentToEngineBase(sAddonId, iActionId, sIntentId);

		final int iImageIndex = hIntentFromEngine.getIntExtra(ActionConstants.param(1), -1);
		if (iImageIndex == -1) throw new RuntimeException("Invalid param 1");

		hIntentToEngine.putExtra(ActionConstants.param(1), iImageIndex);
		// The screen width in pixels is the size passed for the full image, with no sampling
		// options, unlike the thumbnail path.
		final DisplayMetrics hMetrics = getResources().getDisplayMetrics();
		final Uri hUri = AddonHelper.getImageUri(sAddonId, iImageIndex);

		final Bitmap hImage = BitmapHelper.createBitmapFromUri(this, hUri, hMetrics.widthPixels, null);
		if (hImage == null) throw new RuntimeException("Unable to create image: " + iImageIndex);

		hIntentToEngine.putExtra(ActionConstants.param(2), hImage);

		// Reply layout: param 1 is the index, param 2 the bitmap and param 3 the description text.
		final String sImageInfo = AddonHelper.getImageInfo(ActionRequestService.this, sAddonId, iImageIndex);
		hIntentToEngine.putExtra(ActionConstants.param(3), sImageInfo);

		return hIntentToEngine;
	}

//=====================================================================================================
//
//=====================================================================================================
	private final synchronized void setPuzzleSolved(final Intent hIntentFromEngine)
	{
		// All four arguments are required. A missing one reads as -1 or null and throws, and an
		// empty user name is rejected just like an absent one.
		final int iImageIndexSolved   = hIntentFromEngine.getIntExtra(   ActionConstants.param(1), -1);
		final String sUser            = hIntentFromEngine.getStringExtra(ActionConstants.param(2));
		final long lTimeInMS          = hIntentFromEngine.getLongExtra(  ActionConstants.param(3), -1);
		final int iMoves              = hIntentFromEngine.getIntExtra(   ActionConstants.param(4), -1);

		if (iImageIndexSolved == -1) throw new RuntimeException("Invalid param 1");
		if (TextUtils.isEmpty(sUser)) throw new RuntimeException("Invalid param 2");
		if (lTimeInMS == -1) throw new RuntimeException("Invalid param 3");
		if (iMoves == -1) throw new RuntimeException("Invalid param 4");

		AddonHelper.setPuzzleSolved(this, iImageIndexSolved, sUser, lTimeInMS, iMoves);
	}

//=====================================================================================================
// enables or disables the launcher activity
//=====================================================================================================
	private final synchronized Intent setLauncherState(final String sAddonId, final int iActionId, final Intent hIntentFromEngine, final boolean bDebug)
	{
		final String sIntentId = hIntentFromEngine.getStringExtra(ActionConstants.INTENT_KEY_INTENT_ID);
		final Intent hIntentToEngine = AddonHelper.getIntentToEngineBase(sAddonId, iActionId, sIntentId);

		// hasExtra is checked because getBooleanExtra would silently return its default for an
		// absent key.
		if (!hIntentFromEngine.hasExtra(ActionConstants.param(1))) throw new RuntimeException("Invalid param 1");
		final boolean bEnable = hIntentFromEngine.getBooleanExtra(ActionConstants.param(1), true);

		// Enabling restores the manifest default rather than forcing the component on; disabling
		// turns off ActivityStartGame.
		final int iState = bEnable ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

		final String sPackageName         = ActivityStartGame.class.getPackage().getName();
		final String sClassName           = ActivityStartGame.class.getName();
		final ComponentName hComponentName = new ComponentName(sPackageName, sClassName);

		try
		{
			final PackageManager hPackageManager = this.getPackageManager();
			final int iStateOld = hPackageManager.getComponentEnabledSetting(hComponentName);

			// Writes only when the state changes, so repeated requests with the same value leave
			// the package manager untouched.
			if (iState != iStateOld)
			{
				hPackageManager.setComponentEnabledSetting(hComponentName, iState, 0);
			}

		} catch (final Exception e) {if (bDebug) e.printStackTrace();}

		// The reply carries no outcome: it is returned whether or not the state change threw, and
		// the exception is printed only in debug mode.
		return hIntentToEngine;
	}

//=====================================================================================================
//
//=====================================================================================================
	private final synchronized void saveImageOld(final String sAddonId, final Intent hIntentFromEngine)
	{
		// Index -1 marks a missing argument and throws. Otherwise the image is decoded with the
		// two-argument helper and handed to ImageSaver together with the add-on id and index.
		final int iImageIndex = hIntentFromEngine.getIntExtra(ActionConstants.param(1), -1);
		if (iImageIndex == -1) throw new RuntimeException("Invalid param 1");

		final Uri hUri = AddonHelper.getImageUri(sAddonId, iImageIndex);
		final Bitmap hImage = BitmapHelper.createBitmapFromUri(this, hUri);
		ImageSaver.save(this, sAddonId, iImageIndex, hImage);
	}
}

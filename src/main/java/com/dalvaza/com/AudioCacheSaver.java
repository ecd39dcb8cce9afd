/*
 * Saves a registered audio cache to the file named in each request on the IntentService worker
 * thread, then reports SAVED, CANCELLED or ERROR by local broadcast carrying the request's extras.
 * onStartCommand runs on the main thread. It counts each request in pendingRequests and, on
 * Android O and later, puts the service in the foreground with a quiet notification. The end of
 * onHandleIntent lowers the count and drops the foreground state at zero. A CANCEL request sets
 * the running save's flag through saveTask and stops the service, and onDestroy cancels any save
 * still running.
 */
package com.dalvaza.com;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

public class AudioCacheSaver extends IntentService
{
	private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
	
	private static String CHANNEL_ID = "audio_cache";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
	private boolean isForeground;
	
	/**
	 * Volatile because the worker thread sets it while onStartCommand and onDestroy read it on the
	 * main thread.
	 */
	private volatile CacheTask saveTask;

	// Requests started and not yet handled; guarded by this service's lock, as isForeground is.
	private int pendingRequests;



	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}





	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Channels exist only from Android O on, and the foreground notification built in
		// onStartCommand names this channel.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel =
			new NotificationChannel(CHANNEL_ID,
									getString(R.string.audio_manager_notification_channel),
									NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			nm.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy()
	{
		if (saveTask != null)
		{
			saveTask.cancel();
			saveTask = null;
		}

		if (isForeground)
		{
			stopForeground(true);
			isForeground = false;
		}

		super.onDestroy();
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			// Counted before the intent is queued, so the worker's decrement in onHandleIntent
			// cannot drop the foreground state while this request still waits.
			pendingRequests++;

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				Notification notification =
				new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
										.setContentTitle(getString(R.string.audio_notification_saving))
										.setContentText("")
										.setCategory(NotificationCompat.CATEGORY_SERVICE)
										.setSmallIcon(R.drawable.ic_save_white_24dp)
										.setShowWhen(false)
										.build();

				isForeground = true;
				startForeground(NOTIFICATION_ID, notification);
			}

			String action = intent.getAction();
			if(action != null)
			{
				// Acts at once on the main thread instead of waiting in the queue behind the save
				// it is meant to stop.
				if(action.equals("com.dalvaza.com.AudioCacheSaver.action.CANCEL"))
				{

					if (saveTask != null)
					{
						saveTask.cancel();
					}

					stopForeground(true);
					isForeground = false;

					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}






	@Override
	protected void onHandleIntent(Intent workIntent)
	{
        Intent nextIntent = null;

		boolean ok = true;

		String fileName = workIntent.getStringExtra("com.dalvaza.com.extra.FILENAME");

		AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);

		if("com.dalvaza.com.AudioCacheSaver.action.CANCEL".equals(workIntent.getAction()))
		{
			// cancellation is handled in onStartCommand; the queued intent has nothing to save
		}
		else if(cache == null || fileName == null || fileName.length() <= 0)
		{
			// A missing or empty name, or no cache registered under it, is reported as ERROR
			// below.
			ok = false;
		}
		else
		{
			// Kept in a field so that onStartCommand on the main thread and onDestroy can cancel
			// the save while it runs. onDestroy also clears the field, so the flag is read from task.
			CacheTask task = saveTask = new CancelFlag();

			try
			{
				cache.save(this, fileName, task);

				// The flag decides between CANCELLED and SAVED once save returns without throwing.
				if(task.isCancelled())
				{
					nextIntent = new Intent();
					nextIntent.setAction("com.dalvaza.com.AudioCacheSaver.broadcast.CANCELLED");
					nextIntent.addCategory(Intent.CATEGORY_DEFAULT);

					if (workIntent != null)
					{
						// Copies the request's extras, including the file name, so receivers can
						// tell which save the broadcast is about.
						nextIntent.putExtras(workIntent.getExtras());
					}

					broadcastManager.sendBroadcast(nextIntent);
				}
				else
				{
					nextIntent = new Intent();
					nextIntent.setAction("com.dalvaza.com.AudioCacheSaver.broadcast.SAVED");
					nextIntent.addCategory(Intent.CATEGORY_DEFAULT);

					if (workIntent != null)
					{
						nextIntent.putExtras(workIntent.getExtras());
					}

					broadcastManager.sendBroadcast(nextIntent);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				ok = false;
			}
		}

		// Each request other than CANCEL ends in exactly one broadcast: SAVED, CANCELLED, or ERROR
		// from here.
		if (!ok)
		{
			nextIntent = new Intent();
			nextIntent.setAction("com.dalvaza.com.AudioCacheSaver.broadcast.ERROR");
			nextIntent.addCategory(Intent.CATEGORY_DEFAULT);

			if (workIntent != null)
			{
				nextIntent.putExtras(workIntent.getExtras());
			}

			broadcastManager.sendBroadcast(nextIntent);
		}

		// Removes the notification, whatever the outcome, once no other request waits behind this one.
		synchronized (this)
		{
			// Example: two saves started give a count of 2; the first to finish leaves 1 and the
			// notification stays, and the second brings it to 0 so stopForeground runs.
			if (--pendingRequests <= 0 && isForeground)
			{
				stopForeground(true);
				isForeground = false;
			}
		}
	}
}

/*
 * Marks one entry of a cache file as downloaded. A SET_DOWNLOADED request loads the file into a
 * new AudioCacheMap, sets the entry under the key extra to the path extra, available and
 * DOWNLOADED, saves it back and broadcasts SAVED. The load and the save each run under a cancel
 * flag kept in updateTask, so a CANCEL handled in onStartCommand, or onDestroy, can stop them;
 * that is reported as CANCELLED, and failures as ERROR. Each start raises pendingRequests and the
 * end of onHandleIntent lowers it, as in AudioCacheSaver.
 */
package com.dalvaza.com;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
	private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
	
	private static String CHANNEL_ID = "audio_cache";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
	private boolean isForeground;
	
	/**
	 * Volatile: written on the worker thread, read by onStartCommand and onDestroy on the main
	 * thread.
	 */
	private volatile CacheTask updateTask;

	// Requests started and not yet handled; guarded by this service's lock, as isForeground is.
	private int pendingRequests;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}



	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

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
		if (updateTask != null)
		{
			updateTask.cancel();
			updateTask = null;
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
			// Raised before queuing so the worker's decrement cannot drop the notification while
			// this request still waits.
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
				// Handled here because the queue would only deliver it after the update it is
				// meant to stop.
				if(action.equals("com.dalvaza.com.AudioCacheUpdater.action.CANCEL"))
				{
					if (updateTask != null)
					{
						updateTask.cancel();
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
		final String action = workIntent != null ? workIntent.getAction() : null;

		// Labelled so each outcome can break out to the count decrement at the end after sending
		// its broadcast.
		handled:
		if(action != null)
		{
			if("com.dalvaza.com.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action))
			{
				final String fileName = workIntent.getStringExtra("com.dalvaza.com.extra.AUDIO_CACHE_FILENAME");

				// A missing or empty file name, key or path sends ERROR without touching any
				// cache.
				if(fileName != null && fileName.length() > 0)
				{
					boolean ok;

					final String key = workIntent.getStringExtra("com.dalvaza.com.extra.KEY");

					String filePath = null;

					if(key != null && key.length() > 0)
					{
						ok = true;

						filePath = workIntent.getStringExtra("com.dalvaza.com.extra.PATH");

						if(filePath != null && filePath.length() > 0)
						{
							ok = true;
						}
						else
						{
							ok = false;
						}
					}
					else
					{
						ok = false;
					}

					if(ok)
					{
						// A new map per request, filled from the file by load, so the entry is set
						// on the stored contents.
						AudioCacheMap cache = new AudioCacheMap();

						// onDestroy clears the field when a CANCEL stops the service, so the flag is
						// read from task.
						CacheTask task = updateTask = new CancelFlag();

						// FileNotFoundException is caught ahead of IOException, its superclass, so
						// a missing file continues instead of reporting ERROR.
						try
						{
							cache.load(this, fileName, task);

							if(task.isCancelled())
							{
								handleTaskCancellation(workIntent);
								updateTask = null;
								break handled;
							}
							updateTask = null;
						}
						catch (FileNotFoundException e)
						{
							// a missing cache file is not an error here
						}
						catch(IOException e)
						{
							e.printStackTrace();

							handleTaskError(workIntent);
							updateTask = null;
							break handled;
						}

						// Reached after a completed load or a missing file; the entry then gets
						// the path and is marked available and downloaded.
						cache.setFileName(key, filePath);
						cache.setAvailable(key, true);
						cache.setStatus(key, CacheItem.Status.DOWNLOADED);

						if(fileName != null && fileName.length() > 0)
						{
							// A new flag for the save; the load's flag was not cancelled, or the
							// code would have left above.
							task = updateTask = new CancelFlag();

							try
							{
								cache.save(this, fileName, task);

								if(task.isCancelled())
								{
									handleTaskCancellation(workIntent);
									break handled;
								}

								updateTask = null;

								Intent nextIntent = new Intent();
								nextIntent.setAction("com.dalvaza.com.AudioCacheUpdater.broadcast.SAVED");
								nextIntent.addCategory(Intent.CATEGORY_DEFAULT);

								if (workIntent != null)
								{
									nextIntent.putExtras(workIntent.getExtras());
								}

								broadcastManager.sendBroadcast(nextIntent);

								break handled;
							}
							catch (IOException e)
							{
								e.printStackTrace();

							}
						}

						// Reached only when the save threw IOException; every other path in this
						// branch leaves through break handled.
						handleTaskError(workIntent);
					}
					else
					{
						handleTaskError(workIntent);

					}
				}
				else
				{
					handleTaskError(workIntent);
				}
			}
			else if("com.dalvaza.com.AudioCacheUpdater.action.CANCEL".equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}

		// The notification goes once no other request waits behind this one.
		synchronized (this)
		{
			// Example: three requests queued give 3; the notification stays at 2 and 1 and goes
			// only when the third finishes and the count reaches 0.
			if (--pendingRequests <= 0 && isForeground)
			{
				stopForeground(true);
				isForeground = false;
			}
		}
	}
	/**
	 * Broadcasts CANCELLED with the request's extras so receivers can match it to the request.
	 */
	private void handleTaskCancellation(Intent workIntent)
	{
		Intent nextIntent = new Intent();
		nextIntent.setAction("com.dalvaza.com.AudioCacheUpdater.broadcast.CANCELLED");
		nextIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (workIntent != null)
		{
			nextIntent.putExtras(workIntent.getExtras());
		}

		broadcastManager.sendBroadcast(nextIntent);
	}
	/**
	 * Broadcasts ERROR with the request's extras; used for invalid extras and failed loads or
	 * saves.
	 */
	private void handleTaskError(Intent workIntent)
	{
		Intent nextIntent = new Intent();
		nextIntent.setAction("com.dalvaza.com.AudioCacheUpdater.broadcast.ERROR");
		nextIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (workIntent != null)
		{
			nextIntent.putExtras(workIntent.getExtras());
		}

		broadcastManager.sendBroadcast(nextIntent);
	}
}
